/*
 * Holds the latest snapshot for each vessel id in a concurrent map. put replaces any earlier
 * snapshot for the same id, and all() returns an unmodifiable copy that later changes do not
 * affect.
 */
package dev.belnonor.sablebluemap.vessel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VesselRegistry {
    private final Map<UUID, VesselSnapshot> vessels = new ConcurrentHashMap<>();

    public VesselSnapshot get(UUID id) {
        return vessels.get(id);
    }

    public Collection<VesselSnapshot> all() {
        return List.copyOf(vessels.values());
    }

    public void put(VesselSnapshot snapshot) {
        vessels.put(snapshot.id(), snapshot);
    }

    public VesselSnapshot remove(UUID id) {
        return vessels.remove(id);
    }

    public void clear() {
        vessels.clear();
    }
}
