/*
 * Swaps vanilla texture ids for the mod's own textures while EndEnvironment reports the camera as
 * eligible. reload() rebuilds the lookup from a JSON object in the resources, and substitutions
 * counts each swap made.
 */
package dev.brimevo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class EndArt {
    private static final Map<Identifier,Identifier> textures=new HashMap<>(); public static long substitutions;

    public static void reload(ResourceProvider resources) throws Exception {
        textures.clear();
        // The map is cleared first, so a missing resource or bad JSON throws and leaves it empty.
        try (InputStream in=resources.getResource(Identifier.fromNamespaceAndPath("brimevo","end_art.json")).orElseThrow().open();
                InputStreamReader reader=new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject j=JsonParser.parseReader(reader).getAsJsonObject();
            // E.g. {"a":"b"} maps minecraft:a to brimevo:b; a non-string value throws.
            for (Map.Entry<String,JsonElement> e:j.entrySet())
                textures.put(Identifier.fromNamespaceAndPath("minecraft",e.getKey()), Identifier.fromNamespaceAndPath("brimevo",e.getValue().getAsString()));
        }
    }

    public static Identifier texture(Identifier original) {
        if (!EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera())) return original;
        // Ids without an entry pass through unchanged.
        Identifier own=textures.get(original); if (own==null) return original; substitutions++; return own;
    }
}
