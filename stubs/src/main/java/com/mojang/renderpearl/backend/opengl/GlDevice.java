// Stand-in for the host's OpenGL device: plain GL clip space, one shared command encoder.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.DeviceInfo;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

public final class GlDevice implements GpuDevice {
    // glClipControl is never called, so clip-space depth stays -1..1.
    private final DeviceInfo info = () -> false;
    private final FrontendCommandEncoder encoder = new FrontendCommandEncoder(new GlCommandEncoder());

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** Always the same encoder, whose backend is the GlCommandEncoder. */
    @Override
    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
