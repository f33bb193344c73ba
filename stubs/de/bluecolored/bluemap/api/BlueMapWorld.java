package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

/** Stand-in for a world that BlueMap renders, with its maps. */
public class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps;

    public BlueMapWorld(String id, List<BlueMapMap> maps) {
        this.id = id;
        this.maps = List.copyOf(maps);
    }

    public String getId() {
        return id;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
