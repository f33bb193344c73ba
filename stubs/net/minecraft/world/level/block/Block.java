package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for Minecraft's block type, with the colour it shows on maps. */
public class Block {
    private final MapColor mapColor;
    private final BlockState defaultState = new BlockState(this);

    public Block(MapColor mapColor) {
        this.mapColor = mapColor;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }
}
