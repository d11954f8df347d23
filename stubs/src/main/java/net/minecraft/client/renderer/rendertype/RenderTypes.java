// Stand-in for Minecraft's RenderTypes (host class): the render-type factories, one cached instance per texture.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderPipeline> PIPELINES = new HashMap<>();
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private RenderTypes() {}

    /** Emissive, unlit entity parts (eyes, glows); additively blended. */
    public static RenderType eyes(Identifier texture) { return entity("eyes", texture); }

    public static RenderType entityTranslucent(Identifier texture) { return entity("entity_translucent", texture); }

    public static RenderType entityCutoutNoCull(Identifier texture) { return entity("entity_cutout_no_cull", texture); }

    public static RenderType entitySolid(Identifier texture) { return entity("entity_solid", texture); }

    /** The end portal's surface: positions only, the end sky as Sampler0 and the portal pattern as Sampler1. */
    public static synchronized RenderType endPortal() {
        return TYPES.computeIfAbsent("end_portal", key -> {
            Map<String, RenderSetup.TextureBinding> textures = new LinkedHashMap<>();
            textures.put("Sampler0", new RenderSetup.TextureBinding(Identifier.withDefaultNamespace("textures/environment/end_sky.png")));
            textures.put("Sampler1", new RenderSetup.TextureBinding(Identifier.withDefaultNamespace("textures/entity/end_portal.png")));
            return new RenderType(key, PIPELINES.computeIfAbsent(key, n -> new RenderPipeline(
                    Identifier.withDefaultNamespace("pipeline/" + n), DefaultVertexFormat.POSITION)), PrimitiveTopology.QUADS, new RenderSetup(textures));
        });
    }

    /** The entity pipeline of that name: location minecraft:pipeline/<name>, DefaultVertexFormat.ENTITY. */
    public static synchronized RenderPipeline pipeline(String name) {
        return PIPELINES.computeIfAbsent(name, n -> new RenderPipeline(
                Identifier.withDefaultNamespace("pipeline/" + n), DefaultVertexFormat.ENTITY));
    }

    private static synchronized RenderType entity(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, pipeline(name),
                PrimitiveTopology.QUADS, new RenderSetup(Map.of("Sampler0", new RenderSetup.TextureBinding(texture)))));
    }
}
