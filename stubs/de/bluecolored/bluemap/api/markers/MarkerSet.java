package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a labelled set of BlueMap markers by id. Toggling and hiding the set by default
 * only matter to BlueMap's web page, which this stand-in does not serve.
 */
public class MarkerSet {
    private final Map<String, POIMarker> markers = new ConcurrentHashMap<>();
    private volatile String label;

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Map<String, POIMarker> getMarkers() {
        return markers;
    }
}
