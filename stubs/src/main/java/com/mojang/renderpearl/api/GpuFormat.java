// Stand-in for the host's GpuFormat (host enum): vertex-attribute and texture formats this mod and the stand-in use.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(ComponentType.UNORM_8, 4),
    RGB8_SNORM(ComponentType.SNORM_8, 3),
    RG16_SINT(ComponentType.SINT_16, 2),
    R32_FLOAT(ComponentType.FLOAT_32, 1),
    RG32_FLOAT(ComponentType.FLOAT_32, 2),
    RGB32_FLOAT(ComponentType.FLOAT_32, 3),
    RGBA16_FLOAT(ComponentType.FLOAT_16, 4),
    D32_FLOAT(ComponentType.FLOAT_32, 1);

    private final ComponentType componentType;
    private final int componentCount;

    GpuFormat(ComponentType componentType, int componentCount) {
        this.componentType = componentType;
        this.componentCount = componentCount;
    }

    public ComponentType componentType() {
        return componentType;
    }

    public int componentCount() {
        return componentCount;
    }

    /** Bytes of one packed value: components times component size. */
    public int byteSize() {
        return componentCount * componentType.byteSize();
    }

    /** Names are FAMILY_BITS; the mod reads the family before the underscore. */
    public enum ComponentType {
        UNORM_8(1), SNORM_8(1), SINT_16(2), FLOAT_16(2), FLOAT_32(4);

        private final int byteSize;

        ComponentType(int byteSize) {
            this.byteSize = byteSize;
        }

        public int byteSize() {
            return byteSize;
        }
    }
}
