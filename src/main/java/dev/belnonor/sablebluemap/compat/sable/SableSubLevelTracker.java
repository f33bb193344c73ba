/*
 * Keeps a vessel registry, a saved-data copy and the set of ids published to BlueMap in step, all
 * as static state. onServerStarted resets everything and restores the saved vessels as unloaded.
 * onServerTick scans every level at the configured interval, stores changed vessels and marks
 * unseen ones unloaded. SableBridge's observer calls the package-private add, destroy and unload
 * hooks between scans. Markers are published or withdrawn through syncVisibility, which applies
 * the config's shouldShow filter.
 */
package dev.belnonor.sablebluemap.compat.sable;

import dev.belnonor.sablebluemap.compat.bluemap.BlueMapHooks;
import dev.belnonor.sablebluemap.config.SableBlueMapConfig;
import dev.belnonor.sablebluemap.vessel.VesselRegistry;
import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the Sable vessel registry and BlueMap markers synchronised. */
public final class SableSubLevelTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger("SableBlueMap");
    private static final SableBridge SABLE = new SableBridge();
    private static final VesselRegistry REGISTRY = new VesselRegistry();
    /**
     * Ids that currently have a BlueMap marker; this set is what lets markers be withdrawn when a
     * vessel becomes hidden or the integration is disabled.
     */
    private static final Set<UUID> PUBLISHED = new HashSet<>();

    /**
     * Counts enabled server ticks since the last server start and drives both the scan interval
     * and the preview interval.
     */
    private static long ticks;
    private static boolean loggedAvailable;
    /**
     * Null until the first server start; every write checks for null first.
     */
    private static VesselSavedData savedData;

    private SableSubLevelTracker() {
    }

    public static VesselRegistry registry() {
        return REGISTRY;
    }

    static void onSubLevelAdded(VesselSnapshot snapshot) {
        // Passing changed=true forces a publish whenever the config shows the vessel.
        REGISTRY.put(snapshot); if (savedData != null) savedData.put(snapshot); syncVisibility(snapshot, true, null);
    }

    static void onSubLevelDestroyed(UUID id) {
        // Destruction removes the vessel from every store and drops its marker, and its preview is
        // forgotten so the same id would render again.
        REGISTRY.remove(id); PUBLISHED.remove(id); SABLE.forgetPreview(id);
        if (savedData != null) savedData.remove(id); BlueMapHooks.remove(id);
    }

    static void onSubLevelUnloaded(UUID id) {
        // Unknown ids are ignored; known ones stay registered as unloaded and keep a marker if the
        // config still shows them.
        VesselSnapshot previous = REGISTRY.get(id); if (previous == null) return;
        VesselSnapshot unloaded = previous.withLoaded(false); REGISTRY.put(unloaded);
        if (savedData != null) savedData.put(unloaded); syncVisibility(unloaded, true, null);
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // Everything is cleared before the saved data is read, so entries from a previous server
        // in the same process do not carry over.
        ticks = 0; loggedAvailable = false; SABLE.resetPreviewCache(); REGISTRY.clear(); PUBLISHED.clear();
        savedData = VesselSavedData.get(event.getServer()); savedData.snapshots().forEach(REGISTRY::put);
        // Restore BlueMap markers for persistent entries even when their chunks stay unloaded.
        for (VesselSnapshot snapshot : REGISTRY.all()) syncVisibility(snapshot, true, null);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (!SableBlueMapConfig.ENABLED.get()) {
            // While disabled, each published marker is withdrawn, but the registry and saved data
            // are kept.
            for (UUID id : PUBLISHED) { BlueMapHooks.remove(id); SABLE.forgetPreview(id); }
            PUBLISHED.clear();
            return;
        }

        // The counter is incremented first, so with an interval of 20 the scans happen at ticks
        // 20, 40 and so on.
        if (++ticks % SableBlueMapConfig.MARKER_UPDATE_TICKS.get() != 0) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (!SableBridge.isAvailable()) {
            return;
        }
        if (!loggedAvailable) {
            LOGGER.info("Sable integration enabled; tracking loaded sublevels.");
            loggedAvailable = true;
        }

        // Previews refresh only on scans whose tick is also a multiple of the icon interval; with
        // intervals of 20 and 30, that happens at ticks 60, 120 and so on.
        boolean renderPreviews = ticks % SableBlueMapConfig.ICON_REFRESH_TICKS.get() == 0;
        Set<UUID> seen = new HashSet<>();
        int dimensionCount = 0;
        for (ServerLevel level : server.getAllLevels()) {
            dimensionCount++;
            // A failing dimension is logged and skipped; its vessels are not added to seen, so the
            // pass below treats them as unseen.
            try {
                for (CapturedVessel captured : SABLE.snapshot(level, renderPreviews)) {
                    VesselSnapshot current = captured.snapshot();
                    seen.add(current.id());
                    VesselSnapshot previous = REGISTRY.get(current.id());
                    // Detect renames, dimension changes and reloads too, not just movement.
                    boolean changed = previous == null
                            || current.movedFrom(previous, SableBlueMapConfig.POSITION_EPSILON.get())
                            || !Objects.equals(current.name(), previous.name())
                            || !current.dimension().equals(previous.dimension())
                            || !previous.loaded();
                    // Unchanged samples are not stored, so the registry keeps the earlier snapshot
                    // and its timestamp.
                    if (changed) {
                        REGISTRY.put(current);
                        if (savedData != null) savedData.put(current);
                    }
                    // This runs even when nothing changed, so a newly arrived icon or a config
                    // change still reaches BlueMap.
                    syncVisibility(current, changed, captured.iconPng());
                }
            } catch (RuntimeException failure) {
                LOGGER.warn("Unable to capture Sable sublevels in {}", level.dimension().location(), failure);
            }
        }

        // Entries not seen this scan that are still loaded are flipped to unloaded and
        // republished. Entries that were already unloaded are only rechecked against the config,
        // so their markers appear or vanish when the filter changes.
        for (VesselSnapshot known : REGISTRY.all()) {
            if (!seen.contains(known.id()) && known.loaded()) {
                VesselSnapshot unloaded = known.withLoaded(false);
                REGISTRY.put(unloaded);
                if (savedData != null) {
                    savedData.put(unloaded);
                }
                syncVisibility(unloaded, true, null);
            } else if (!seen.contains(known.id())) {
                syncVisibility(known, false, null);
            }
        }

        if (SableBlueMapConfig.DEBUG_LOGGING.get()) {
            LOGGER.debug("Scanned {} dimensions; {} loaded sublevels found", dimensionCount, seen.size());
        }
    }

    /**
     * Hidden vessels lose their marker only if one was published. Visible vessels are published
     * when changed, when newly added to PUBLISHED, or when an icon arrived, and the icon overload
     * is used when there is one.
     */
    private static void syncVisibility(VesselSnapshot snapshot, boolean changed, byte[] iconPng) {
        if (!SableBlueMapConfig.shouldShow(snapshot)) {
            if (PUBLISHED.remove(snapshot.id())) {
                BlueMapHooks.remove(snapshot.id());
                SABLE.forgetPreview(snapshot.id());
            }
            return;
        }

        boolean newlyVisible = PUBLISHED.add(snapshot.id());
        if (!changed && !newlyVisible && iconPng == null) {
            return;
        }
        if (iconPng == null) {
            BlueMapHooks.publish(snapshot);
        } else {
            BlueMapHooks.publish(snapshot, iconPng);
        }
    }
}
