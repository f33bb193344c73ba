package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3d;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for BlueMap's point marker: a label at a position, with an HTML detail, an icon whose
 * anchor pixel sits on the position, and style classes.
 */
public class POIMarker {
    /**
     * Label and position are fixed here; BlueMap's marker lets both be set again later.
     */
    private final String label;
    private final Vector3d position;
    private final Set<String> styleClasses = new LinkedHashSet<>();
    private String detail;
    private String iconAddress;
    private Vector2i anchor;

    public POIMarker(String label, Vector3d position) {
        this.label = label;
        this.position = position;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIcon(String iconAddress, int anchorX, int anchorY) {
        this.iconAddress = iconAddress;
        this.anchor = new Vector2i(anchorX, anchorY);
    }

    public void addStyleClasses(Collection<String> classes) {
        styleClasses.addAll(classes);
    }

    public String getLabel() {
        return label;
    }

    public Vector3d getPosition() {
        return position;
    }

    public String getDetail() {
        return detail;
    }

    public String getIconAddress() {
        return iconAddress;
    }

    public Vector2i getAnchor() {
        return anchor;
    }

    public Set<String> getStyleClasses() {
        return styleClasses;
    }
}
