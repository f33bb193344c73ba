package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's loaded chunk: block states by position, air where none is set. */
public class LevelChunk {
    private final ChunkPos pos;
    /**
     * Keyed by whole position; Minecraft's chunk masks x and z to local coordinates.
     */
    private final Map<BlockPos, BlockState> states = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        states.put(pos.immutable(), state);
    }
}
