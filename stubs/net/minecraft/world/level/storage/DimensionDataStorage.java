package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Stand-in for Minecraft's saved-data store of a level: one tag file per name in the level's data
 * folder, read on first use and written again by save when the data is dirty.
 */
public class DimensionDataStorage {
    /**
     * An empty registry lookup goes to every deserializer and save, while Minecraft passes the
     * server's registries.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            Path file = file(name);
            try {
                return Files.exists(file)
                        ? factory.deserializer().apply(NbtIo.read(file), REGISTRIES)
                        : factory.constructor().get();
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
    }

    public void save() throws IOException {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                // Writes uncompressed NBT, while Minecraft gzips saved-data files.
                NbtIo.write(entry.getValue().save(new CompoundTag(), REGISTRIES), file(entry.getKey()));
                entry.getValue().setDirty(false);
            }
        }
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }
}
