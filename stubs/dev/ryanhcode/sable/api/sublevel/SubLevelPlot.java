package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Sable's plot: the chunks that hold a sublevel's blocks, and the box around them. */
public class SubLevelPlot {
    private final Map<ChunkPos, ChunkHolder> chunks = new LinkedHashMap<>();
    /** Inverted while the plot holds no block. */
    private PlotBox bounds = new PlotBox(0, 0, 0, -1, -1, -1);

    public void setBlock(BlockPos pos, BlockState state) {
        // Minecraft's LevelChunk constructor also takes the level, but here a chunk is built from
        // its position alone.
        chunks.computeIfAbsent(new ChunkPos(pos), chunkPos -> new ChunkHolder(new LevelChunk(chunkPos)))
                .getChunk().setBlockState(pos, state);
        bounds = bounds.maxX() < bounds.minX()
                ? new PlotBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                : new PlotBox(Math.min(bounds.minX(), pos.getX()), Math.min(bounds.minY(), pos.getY()),
                        Math.min(bounds.minZ(), pos.getZ()), Math.max(bounds.maxX(), pos.getX()),
                        Math.max(bounds.maxY(), pos.getY()), Math.max(bounds.maxZ(), pos.getZ()));
    }

    public PlotBox getBoundingBox() {
        return bounds;
    }

    public List<ChunkHolder> getLoadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    public record PlotBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** A loaded chunk of the plot. */
    public static final class ChunkHolder {
        private final LevelChunk chunk;

        ChunkHolder(LevelChunk chunk) {
            this.chunk = chunk;
        }

        public LevelChunk getChunk() {
            return chunk;
        }
    }
}
