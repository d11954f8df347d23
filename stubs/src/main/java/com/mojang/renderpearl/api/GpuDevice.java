// Stand-in for the host's GpuDevice (host interface): only the members this mod uses.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.commands.CommandEncoder;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();

    CommandEncoder createCommandEncoder();
}
