// Stand-in for Minecraft's Language (host class): the translation table Component looks keys up in.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    /**
     * There is one global table here, while Minecraft swaps whole Language instances.
     */
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    private Language() {
    }

    /** The text for {@code key}, or the key itself when it has none. */
    public static String getOrDefault(String key) {
        return TABLE.getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return TABLE.containsKey(key);
    }

    public static void put(String key, String text) {
        TABLE.put(key, text);
    }

    /** Adds every string entry of a lang JSON file ({"key": "text", ...}). */
    public static void load(InputStream json) throws IOException {
        try (var reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (e.getValue().isJsonPrimitive()) TABLE.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad lang file", e);
        }
    }
}
