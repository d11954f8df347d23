/*
 * Extends the shared block vertex format once, at the end of its class's static initialization, by
 * adding a four-byte signed normal after the existing attributes. If the system property
 * nahr.referenceTerrainFormat is set to true, the original format is kept.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DefaultVertexFormat.class)
public class TerrainFormat263Mixin {
    @Shadow @Final @Mutable public static VertexFormat BLOCK;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void normals(final CallbackInfo ci) {
        if (Boolean.getBoolean("nahr.referenceTerrainFormat")) return;
        final VertexFormat.Builder builder = VertexFormat.builder(0);
        for (final VertexFormatElement element : BLOCK.getElements()) {
            builder.addAttribute(element.name(), element.format());
        }
        builder.addAttribute("Normal", 4, GpuFormat.RGB8_SNORM);
        BLOCK = builder.build();
        // The check passes only if the original attributes total 28 bytes. Normal then starts at
        // offset 28, and the vertex is 28 + 4 = 32 bytes. A 24-byte layout would give offset 24
        // and size 28, and the throw would fail class initialization.
        if (BLOCK.getVertexSize() != 32 || BLOCK.getElement("Normal").offset() != 28) {
            throw new IllegalStateException("Unexpected native terrain layout " + BLOCK);
        }
    }
}
