// Stand-in for the host's DefaultVertexFormat (host class): the stock vertex layouts.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * Element names are the GLSL attribute names. BLOCK is 28 bytes here; the mod's mixin replaces it
 * at the end of static init with a 32-byte layout (Normal at 28).
 */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .build();
    public static final VertexFormat POSITION_TEX = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .build();
    /** Terrain: 12 + 4 + 8 + 4 = 28 bytes. */
    public static final VertexFormat BLOCK = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .build();
    /** Entities: 12 + 4 + 8 + 4 + 4 + 4 (normal padded to 4) = 36 bytes. */
    public static final VertexFormat ENTITY = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Normal", 4, GpuFormat.RGB8_SNORM)
            .build();

    private DefaultVertexFormat() {
    }
}
