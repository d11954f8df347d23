// Stand-in for the host's GpuSampler (host class): appears only in mixin target descriptors.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
