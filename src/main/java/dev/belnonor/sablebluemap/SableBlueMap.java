/*
 * Mod entry point that registers the server config spec, hooks the vessel tracker's server-start
 * and per-tick handlers onto the game event bus, and starts the BlueMap integration only when that
 * mod is loaded.
 */
package dev.belnonor.sablebluemap;

import dev.belnonor.sablebluemap.compat.bluemap.BlueMapHooks;
import dev.belnonor.sablebluemap.compat.sable.SableSubLevelTracker;
import dev.belnonor.sablebluemap.config.SableBlueMapConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

@Mod(SableBlueMap.MOD_ID)
public final class SableBlueMap {
    public static final String MOD_ID = "sablebluemap";

    public SableBlueMap(final IEventBus modEventBus, final ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, SableBlueMapConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(SableSubLevelTracker::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SableSubLevelTracker::onServerTick);
        // Calls go through the reflective hook class, so BlueMap types are only resolved when
        // BlueMap is present.
        BlueMapHooks.registerIfAvailable();
    }
}
