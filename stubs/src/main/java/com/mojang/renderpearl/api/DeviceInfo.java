// Stand-in for the host's DeviceInfo (host interface): only the member this mod uses.
package com.mojang.renderpearl.api;

public interface DeviceInfo {
    /** True only when clip-space depth runs 0..1 (never on the plain GL backend here). */
    boolean isZZeroToOne();
}
