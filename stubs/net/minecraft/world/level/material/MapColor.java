package net.minecraft.world.level.material;

/** Stand-in for Minecraft's map colour: an RGB value, 0 for none. */
public final class MapColor {
    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
