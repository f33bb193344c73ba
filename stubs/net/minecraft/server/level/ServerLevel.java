package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Stand-in for Minecraft's server-side level: a dimension with its saved-data store. */
public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    /**
     * Minecraft's ServerLevel constructor also needs the server and more, but this one takes just
     * these two.
     */
    public ServerLevel(ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension);
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
