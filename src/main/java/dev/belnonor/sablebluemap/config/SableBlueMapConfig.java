/*
 * Declares the mod's server settings as a NeoForge config spec built once in a static block, and
 * decides from them whether a vessel snapshot gets a marker. All values sit under one section that
 * is pushed before the definitions and popped after them, and SPEC is built after the pop so it
 * holds the whole section. Callers read each value through get() at the moment of use, so
 * shouldShow always reflects the currently loaded config.
 */
package dev.belnonor.sablebluemap.config;

import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.util.List;
import java.util.UUID;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SableBlueMapConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue MARKER_UPDATE_TICKS;
    public static final ModConfigSpec.IntValue ICON_REFRESH_TICKS;
    public static final ModConfigSpec.DoubleValue POSITION_EPSILON;
    public static final ModConfigSpec.BooleanValue SHOW_UNLOADED;
    public static final ModConfigSpec.BooleanValue SHOW_UNNAMED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VISIBLE_SUBLEVEL_IDS;
    public static final ModConfigSpec.ConfigValue<String> MARKER_SET_LABEL;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;
    public static final ModConfigSpec SPEC;

    static {
        BUILDER.push("sablebluemap");
        ENABLED = BUILDER.comment("Enable live Sable sublevel markers.").define("enabled", true);
        MARKER_UPDATE_TICKS = BUILDER.comment("Ticks between scans; 4 ticks is 5 updates per second.").defineInRange("markerUpdateTicks", 4, 1, 1200);
        ICON_REFRESH_TICKS = BUILDER.comment("Ticks between vessel image refreshes; 100 ticks is five seconds.")
                .defineInRange("iconRefreshTicks", 100, 20, 72000);
        POSITION_EPSILON = BUILDER.comment("Minimum marker movement in blocks before publishing an update.")
                .defineInRange("positionEpsilon", 0.05, 0.0, 16.0);
        SHOW_UNLOADED = BUILDER.comment("Keep markers at their last known position after a sublevel unloads.").define("showUnloadedVessels", true);
        SHOW_UNNAMED = BUILDER.comment("Include sublevels without an explicit Sable name.").define("showUnnamedSublevels", true);
        VISIBLE_SUBLEVEL_IDS = BUILDER
                .comment("Optional UUID allowlist. Empty shows every sublevel allowed by the other visibility settings.",
                        "Copy a sublevel UUID from its BlueMap marker details. Example: visibleSublevelIds = [\"uuid-here\"]")
                .defineListAllowEmpty("visibleSublevelIds", List.of(), () -> "", value -> value instanceof String);
        MARKER_SET_LABEL = BUILDER.define("markerSetLabel", "Sable Vessels");
        DEBUG_LOGGING = BUILDER.define("debugLogging", false);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private SableBlueMapConfig() {
    }

    /**
     * Checks run in this order: the mod is disabled, or the vessel is unloaded while unloaded
     * markers are off; then a null or blank name while unnamed vessels are off; then the
     * allowlist. An empty allowlist admits everything that passed the earlier checks.
     */
    public static boolean shouldShow(VesselSnapshot sublevel) {
        if (!ENABLED.get() || (!sublevel.loaded() && !SHOW_UNLOADED.get())) {
            return false;
        }
        if (!SHOW_UNNAMED.get() && (sublevel.name() == null || sublevel.name().isBlank())) {
            return false;
        }
        List<? extends String> allowed = VISIBLE_SUBLEVEL_IDS.get();
        if (allowed.isEmpty()) {
            return true;
        }
        UUID id = sublevel.id();
        for (String configured : allowed) {
            // Each entry is trimmed and parsed separately, and an entry that is not a valid UUID
            // is skipped instead of failing the whole list. A list made only of bad entries
            // therefore hides every vessel.
            try {
                if (id.equals(UUID.fromString(configured.trim()))) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }
}
