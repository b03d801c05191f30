/*
 * Fabric client entry point: sets up cube networking, then the client profiler.
 */
package dev.mc3.client;

import net.fabricmc.api.ClientModInitializer;

public class Mc3Client implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Mc3ClientCubes.init();
        Mc3ClientProfiler.init();
    }
}
