// Stand-in for Fabric Loader's client entrypoint type: the launcher calls it once per start.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
