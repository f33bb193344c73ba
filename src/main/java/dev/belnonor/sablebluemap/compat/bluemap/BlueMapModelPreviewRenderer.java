package dev.belnonor.sablebluemap.compat.bluemap;

import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.core.map.BmMap;

import dev.belnonor.sablebluemap.vessel.VesselPreviewRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Draws four isometric views of a sublevel coloured from a BlueMap map's textures. Blocks are
 * captured on the server thread, so the preview worker that draws them never reads the world.
 */
public final class BlueMapModelPreviewRenderer {
    /** The bridge anchors a multi-view icon at 128,128, the centre of this size. */
    private static final int VIEW_SIZE = 256;
    private static final int VIEW_COUNT = 4;
    /** The grey VesselPreviewRenderer gives blocks without a map colour. */
    private static final int UNTEXTURED_COLOR = 0x697783;

    private BlueMapModelPreviewRenderer() {
    }

    /**
     * Returns null for inverted bounds, a non-iterable chunk list, or when no non-air block is
     * found, so the bridge falls back to VesselPreviewRenderer. Reflection failures propagate.
     */
    public static PreviewData capture(final Object sublevel) throws ReflectiveOperationException {
        final Object plot = invoke(sublevel, "getPlot");
        final Object bounds = invoke(plot, "getBoundingBox");
        final int[] min = {integer(bounds, "minX"), integer(bounds, "minY"), integer(bounds, "minZ")};
        final int[] max = {integer(bounds, "maxX"), integer(bounds, "maxY"), integer(bounds, "maxZ")};
        if (max[0] < min[0] || max[1] < min[1] || max[2] < min[2]) {
            return null;
        }
        if (!(invoke(plot, "getLoadedChunks") instanceof Iterable<?> chunks)) {
            return null;
        }

        // Positions are kept relative to the bounds' minimum, so a vessel that only moved keeps
        // equal data.
        final Map<BlockPos, ResourceLocation> blocks = new HashMap<>();
        final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (final Object holder : chunks) {
            if (!(invoke(holder, "getChunk") instanceof LevelChunk chunk)) {
                continue;
            }
            final ChunkPos chunkPos = chunk.getPos();
            for (int x = Math.max(min[0], chunkPos.getMinBlockX()); x <= Math.min(max[0], chunkPos.getMaxBlockX()); x++) {
                for (int z = Math.max(min[2], chunkPos.getMinBlockZ()); z <= Math.min(max[2], chunkPos.getMaxBlockZ()); z++) {
                    for (int y = min[1]; y <= max[1]; y++) {
                        final BlockState state = chunk.getBlockState(position.set(x, y, z));
                        if (!state.isAir()) {
                            blocks.put(new BlockPos(x - min[0], y - min[1], z - min[2]),
                                    BuiltInRegistries.BLOCK.getKey(state.getBlock()));
                        }
                    }
                }
            }
        }
        if (blocks.isEmpty()) {
            return null;
        }
        return new PreviewData(max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1, blocks);
    }

    /**
     * Returns one 256x256 PNG per view, each turned a further quarter around the vertical axis.
     * A block takes the average colour of the opaque pixels of its texture in the map's resource
     * pack, or grey when the pack has none.
     */
    public static byte[][] renderViews(final BlueMapMap map, final PreviewData preview)
            throws ReflectiveOperationException, IOException {
        // The core map is only reachable through a reflective accessor on the API map.
        final BmMap coreMap = (BmMap) map.getClass().getMethod("map").invoke(map);
        final Map<String, BufferedImage> textures = coreMap.getResourcePack().getTextures();
        final Map<ResourceLocation, Integer> colors = new HashMap<>();
        final byte[][] views = new byte[VIEW_COUNT][];
        for (int view = 0; view < VIEW_COUNT; view++) {
            // Every quarter turn swaps the x and z extents.
            final int width = view % 2 == 0 ? preview.width() : preview.depth();
            final int depth = view % 2 == 0 ? preview.depth() : preview.width();
            final boolean[][][] occupied = new boolean[width][preview.height()][depth];
            final List<VesselPreviewRenderer.Voxel> voxels = new ArrayList<>();
            for (final Map.Entry<BlockPos, ResourceLocation> block : preview.blocks().entrySet()) {
                // A quarter turn maps (x, z) in a width x depth grid to (depth - 1 - z, x); these
                // are one, two and three of them.
                final int blockX = block.getKey().getX();
                final int blockZ = block.getKey().getZ();
                final int x = switch (view) {
                    case 0 -> blockX;
                    case 1 -> preview.depth() - 1 - blockZ;
                    case 2 -> preview.width() - 1 - blockX;
                    default -> blockZ;
                };
                final int z = switch (view) {
                    case 0 -> blockZ;
                    case 1 -> blockX;
                    case 2 -> preview.depth() - 1 - blockZ;
                    default -> preview.width() - 1 - blockX;
                };
                final int y = block.getKey().getY();
                final int color = colors.computeIfAbsent(block.getValue(),
                        id -> averageColor(textures.get(id.getNamespace() + ":block/" + id.getPath())));
                occupied[x][y][z] = true;
                voxels.add(new VesselPreviewRenderer.Voxel(x, y, z, color));
            }
            views[view] = VesselPreviewRenderer.renderVoxels(voxels, occupied, width, preview.height(), depth, VIEW_SIZE);
        }
        return views;
    }

    /**
     * Fully transparent and translucent pixels are left out, so cut-out edges do not darken the
     * colour.
     */
    private static int averageColor(final BufferedImage texture) {
        if (texture == null) {
            return UNTEXTURED_COLOR;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        int count = 0;
        for (int y = 0; y < texture.getHeight(); y++) {
            for (int x = 0; x < texture.getWidth(); x++) {
                final int argb = texture.getRGB(x, y);
                if (argb >>> 24 == 0xff) {
                    red += (argb >>> 16) & 0xff;
                    green += (argb >>> 8) & 0xff;
                    blue += argb & 0xff;
                    count++;
                }
            }
        }
        if (count == 0) {
            return UNTEXTURED_COLOR;
        }
        return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
    }

    private static int integer(final Object owner, final String method) throws ReflectiveOperationException {
        return ((Number) invoke(owner, method)).intValue();
    }

    /**
     * getMethod finds only public no-argument methods.
     */
    private static Object invoke(final Object instance, final String name) throws ReflectiveOperationException {
        final Method method = instance.getClass().getMethod(name);
        return method.invoke(instance);
    }

    /**
     * The grid's size and every block by its position in the grid; equal when the blocks are
     * unchanged, so the bridge can skip drawing them again.
     */
    public record PreviewData(int width, int height, int depth, Map<BlockPos, ResourceLocation> blocks) {
    }
}
