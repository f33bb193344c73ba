package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.core.map.BmMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for one of BlueMap's maps: its marker sets, its assets under the web root, and the
 * core map behind it, reached through map().
 */
public class BlueMapMap {
    private final String id;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();
    private final AssetStorage assetStorage;
    private final BmMap map = new BmMap();

    public BlueMapMap(String id, WebApp webApp) {
        this.id = id;
        this.assetStorage = new AssetStorage(webApp.getWebRoot(), "maps/" + id + "/assets/");
    }

    public String getId() {
        return id;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }

    public AssetStorage getAssetStorage() {
        return assetStorage;
    }

    public BmMap map() {
        return map;
    }
}
