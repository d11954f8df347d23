package dev.brimevo.platform;

import dev.brimevo.BrimeVo;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-only entry point; all setup is handed to BrimeVo.
 */
public final class FabricEntrypoint implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        BrimeVo.initializeClient();
    }
}
