/*
 * Persists vessel snapshots in the overworld's saved-data storage under one fixed name, keeping at
 * most one entry per id. put replaces any entry with the same id, stores it as not loaded and
 * always marks the data dirty. remove marks the data dirty only when something was removed. load
 * and save map each snapshot to a compound in a "vessels" list; the loaded flag is not written and
 * always reads back as false.
 */
package dev.belnonor.sablebluemap.compat.sable;

import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the last-known vessel positions so BlueMap markers survive restarts. */
public final class VesselSavedData extends SavedData {
    private static final String DATA_NAME = "sable_bluemap_vessels";
    /**
     * Pairs the constructor, used when nothing is saved yet, with load, used for an existing file.
     */
    private static final Factory<VesselSavedData> FACTORY =
            new Factory<>(VesselSavedData::new, VesselSavedData::load);

    private final List<VesselSnapshot> snapshots = new ArrayList<>();

    public static VesselSavedData get(MinecraftServer server) {
        // All vessels share the overworld's storage, whatever dimension they are in; the first
        // call with no saved file creates empty data.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public List<VesselSnapshot> snapshots() {
        // Callers get an unmodifiable copy, so they cannot alter the stored list.
        return List.copyOf(snapshots);
    }

    public void put(VesselSnapshot snapshot) {
        // Removing any entry with the same id first keeps at most one entry per id.
        snapshots.removeIf(existing -> existing.id().equals(snapshot.id()));
        // Stored as not loaded so the in-memory list matches what load produces after a restart.
        snapshots.add(snapshot.withLoaded(false));
        setDirty();
    }

    public void remove(UUID id) {
        if (snapshots.removeIf(snapshot -> snapshot.id().equals(id))) {
            setDirty();
        }
    }

    private static VesselSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        VesselSavedData data = new VesselSavedData();
        // A missing or differently typed "vessels" key gives an empty list, and therefore empty
        // data.
        var entries = tag.getList("vessels", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            try {
                // An entry whose reads or constructor throw a runtime exception is skipped, and
                // the remaining entries still load.
                data.snapshots.add(new VesselSnapshot(entry.getUUID("id"), entry.getString("dimension"),
                        entry.getString("name"), entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"),
                        entry.getDouble("minX"), entry.getDouble("minY"), entry.getDouble("minZ"),
                        entry.getDouble("maxX"), entry.getDouble("maxY"), entry.getDouble("maxZ"),
                        false, entry.getLong("timestamp")));
            } catch (RuntimeException ignored) {
                // Skip malformed entries instead of failing the whole load.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var entries = new ListTag();
        for (VesselSnapshot vessel : snapshots) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", vessel.id());
            entry.putString("dimension", vessel.dimension());
            // A null name is written as an empty string, so after a reload the name is "" rather
            // than null.
            entry.putString("name", vessel.name() == null ? "" : vessel.name());
            entry.putDouble("x", vessel.x());
            entry.putDouble("y", vessel.y());
            entry.putDouble("z", vessel.z());
            entry.putDouble("minX", vessel.minX());
            entry.putDouble("minY", vessel.minY());
            entry.putDouble("minZ", vessel.minZ());
            entry.putDouble("maxX", vessel.maxX());
            entry.putDouble("maxY", vessel.maxY());
            entry.putDouble("maxZ", vessel.maxZ());
            // The loaded flag is not written, which is why load always passes false.
            entry.putLong("timestamp", vessel.timestamp());
            entries.add(entry);
        }
        tag.put("vessels", entries);
        return tag;
    }
}
