package dev.ryanhcode.sable.api.sublevel;

import java.util.UUID;

/**
 * Stand-in for a Sable sublevel: a named vessel whose blocks stand in its plot and that sits in
 * the world with the plot's origin at its position.
 */
public class SubLevel {
    private final UUID uniqueId;
    private final String name;
    private final SubLevelPlot plot = new SubLevelPlot();
    private double x;
    private double y;
    private double z;
    private boolean removed;

    public SubLevel(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public SubLevelPlot getPlot() {
        return plot;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Sable flags a sublevel removed before its container lets it go. */
    public void markRemoved() {
        removed = true;
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The world-space box around the plot's blocks, each block a whole unit. */
    public WorldBox boundingBox() {
        SubLevelPlot.PlotBox box = plot.getBoundingBox();
        return new WorldBox(x + box.minX(), y + box.minY(), z + box.minZ(),
                x + box.maxX() + 1, y + box.maxY() + 1, z + box.maxZ() + 1);
    }

    public record WorldBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
