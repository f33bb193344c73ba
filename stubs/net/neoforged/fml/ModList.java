package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for NeoForge's list of loaded mods; the host adds each mod with its files' folder. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModFileInfo> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Marks the mod loaded; its files are the folder given, or none when it is null. */
    public void add(String modId, Path root) {
        mods.put(modId, new ModFileInfo(new ModFile(root)));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public ModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }

    /** A loaded mod's entry, leading to its file. */
    public static final class ModFileInfo {
        private final ModFile file;

        ModFileInfo(ModFile file) {
            this.file = file;
        }

        public ModFile getFile() {
            return file;
        }
    }

    /** A mod's files, here a folder laid out as its jar would be. */
    public static final class ModFile {
        private final Path root;

        ModFile(Path root) {
            this.root = root;
        }

        public Path findResource(String... path) {
            return root.resolve(String.join("/", path));
        }
    }
}
