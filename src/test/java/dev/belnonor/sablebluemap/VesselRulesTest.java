/*
 * Tests the label, movement and visibility rules on snapshots that one helper builds around a
 * fixed id. The visibility test tightens static config settings one after another, so each
 * assertion runs with every earlier restriction still in force. A finally block then puts the
 * settings back.
 */
package dev.belnonor.sablebluemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnonor.sablebluemap.config.SableBlueMapConfig;
import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules that markers rest on: labels, movement and what the config lets show. */
class VesselRulesTest {
    /**
     * The first eight hex digits, 12345678, are what the fallback label and the listed-id case
     * rely on.
     */
    private static final UUID ID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");

    @Test
    void markerLabelFallsBackToTheIdPrefixForBlankNames() {
        assertEquals("Skiff", at("Skiff", 0.0, 0.0, true).markerLabel());
        // Two spaces count as blank.
        assertEquals("Unnamed Sable Vessel 12345678", at("  ", 0.0, 0.0, true).markerLabel());
    }

    @Test
    void movementCountsOnlyStrictlyPastEpsilonOnAnyAxis() {
        VesselSnapshot origin = at("Skiff", 0.0, 0.0, true);
        // A change of exactly 0.5 with epsilon 0.5 is not movement, so the comparison is strict;
        // the next case shows z is checked as well as x.
        assertFalse(at("Skiff", 0.5, 0.0, true).movedFrom(origin, 0.5));
        assertTrue(at("Skiff", 0.0, 0.6, true).movedFrom(origin, 0.5));
        assertTrue(at("Skiff", 0.0, 0.001, true).movedFrom(origin, 0.0));
        assertFalse(origin.movedFrom(origin, 0.0));
    }

    @Test
    void shouldShowHidesUnloadedBlankNamedAndUnlistedVessels() {
        try {
            assertTrue(SableBlueMapConfig.shouldShow(at(null, 0.0, 0.0, false)));
            SableBlueMapConfig.SHOW_UNLOADED.set(false);
            assertFalse(SableBlueMapConfig.shouldShow(at("Skiff", 0.0, 0.0, false)));
            SableBlueMapConfig.SHOW_UNNAMED.set(false);
            assertFalse(SableBlueMapConfig.shouldShow(at(" ", 0.0, 0.0, true)));
            // The list holds only the id's first eight characters, and the vessel is still
            // expected to be hidden.
            SableBlueMapConfig.VISIBLE_SUBLEVEL_IDS.set(List.of("12345678"));
            assertFalse(SableBlueMapConfig.shouldShow(at("Skiff", 0.0, 0.0, true)));
        } finally {
            // These run even when an assertion fails, since every other test sees the same static
            // settings.
            SableBlueMapConfig.SHOW_UNLOADED.set(true);
            SableBlueMapConfig.SHOW_UNNAMED.set(true);
            SableBlueMapConfig.VISIBLE_SUBLEVEL_IDS.set(List.of());
        }
    }

    /**
     * Only name, x, z and loaded vary between cases; y is 64 and the six values after z span one
     * unit either side of the point.
     */
    private static VesselSnapshot at(String name, double x, double z, boolean loaded) {
        return new VesselSnapshot(ID, "minecraft:overworld", name, x, 64.0, z,
                x - 1.0, 63.0, z - 1.0, x + 1.0, 65.0, z + 1.0, loaded, 0L);
    }
}
