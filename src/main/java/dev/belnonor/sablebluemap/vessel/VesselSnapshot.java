/*
 * Immutable record of one vessel's id, dimension, name, position, bounds, loaded flag and
 * timestamp, with helpers for copying, labelling and movement checks.
 */
package dev.belnonor.sablebluemap.vessel;

import java.util.UUID;

public record VesselSnapshot(UUID id, String dimension, String name, double x, double y, double z,
                             double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                             boolean loaded, long timestamp) {
    public VesselSnapshot withLoaded(boolean value) {
        return new VesselSnapshot(id, dimension, name, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, value, timestamp);
    }

    /**
     * A null or blank name falls back to a label built from the first 8 characters of the UUID
     * string.
     */
    public String markerLabel() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        return "Unnamed Sable Vessel " + id.toString().substring(0, 8);
    }

    /**
     * Compares position only, axis by axis, using strict greater-than. A 0.05 shift with epsilon
     * 0.05 does not count as movement, and an epsilon of 0 counts any change.
     */
    public boolean movedFrom(VesselSnapshot other, double epsilon) {
        return Math.abs(x - other.x) > epsilon || Math.abs(y - other.y) > epsilon || Math.abs(z - other.z) > epsilon;
    }
}
