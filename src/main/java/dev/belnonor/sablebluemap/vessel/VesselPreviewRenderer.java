/*
 * Draws a small isometric icon of a vessel and returns it as PNG bytes. render reads the vessel's
 * plot, bounding box and loaded chunks through public no-argument methods found by reflection. It
 * samples non-air blocks on a coarse grid into occupancy and colour arrays and passes the filled
 * cells to renderVoxels. renderVoxels sorts the cells, projects their exposed top, +x and +z faces
 * onto an image and hands it to toPng, which adds a drop shadow and encodes it. Each call builds
 * its own arrays and images, so calls share no state.
 */
package dev.belnonor.sablebluemap.vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class VesselPreviewRenderer {
    private static final int PREVIEW_SIZE = 96;
    private static final int CONTENT_SIZE = 78;
    private static final int MAX_AXIS_SAMPLES = 40;

    private VesselPreviewRenderer() {
    }

    /**
     * Returns null when the bounds are inverted, when the loaded chunks are not an Iterable, or
     * when every sampled block is air. Exceptions from the reflective calls propagate to the
     * caller.
     */
    public static byte[] render(Object sublevel, ServerLevel parentLevel) throws ReflectiveOperationException, IOException {
        Object plot = invoke(sublevel, "getPlot");
        Object bounds = invoke(plot, "getBoundingBox");
        int minX = integer(bounds, "minX");
        int minY = integer(bounds, "minY");
        int minZ = integer(bounds, "minZ");
        int maxX = integer(bounds, "maxX");
        int maxY = integer(bounds, "maxY");
        int maxZ = integer(bounds, "maxZ");
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            return null;
        }

        int worldWidth = maxX - minX + 1;
        int worldHeight = maxY - minY + 1;
        int worldDepth = maxZ - minZ + 1;
        // The step keeps the longest axis at no more than 40 samples. A vessel 100 blocks long
        // gives step ceilDiv(100, 40) = 3 and ceilDiv(100, 3) = 34 samples, while anything up to
        // 40 blocks keeps step 1.
        int step = Math.max(1, ceilDiv(Math.max(worldWidth, Math.max(worldHeight, worldDepth)), MAX_AXIS_SAMPLES));
        int width = ceilDiv(worldWidth, step);
        int height = ceilDiv(worldHeight, step);
        int depth = ceilDiv(worldDepth, step);
        boolean[][][] occupied = new boolean[width][height][depth];
        int[][][] colors = new int[width][height][depth];
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

        Object chunks = invoke(plot, "getLoadedChunks");
        if (!(chunks instanceof Iterable<?> iterable)) {
            return null;
        }
        for (Object holder : iterable) {
            Object chunk = invoke(holder, "getChunk");
            if (!(chunk instanceof LevelChunk levelChunk)) {
                continue;
            }
            ChunkPos chunkPos = levelChunk.getPos();
            // Clips the chunk's column range to the bounding box, and chunks lying wholly outside
            // it are skipped.
            int startX = Math.max(minX, chunkPos.getMinBlockX());
            int endX = Math.min(maxX, chunkPos.getMaxBlockX());
            int startZ = Math.max(minZ, chunkPos.getMinBlockZ());
            int endZ = Math.min(maxZ, chunkPos.getMaxBlockZ());
            if (startX > endX || startZ > endZ) {
                continue;
            }

            // Starting on the step grid anchored at minX, minY and minZ means each sample cell is
            // read from exactly one block, its lowest corner. A cell counts as filled only if that
            // block is not air, and no two chunks can ever write the same cell.
            for (int x = alignUp(startX, minX, step); x <= endX; x += step) {
                for (int z = alignUp(startZ, minZ, step); z <= endZ; z += step) {
                    for (int y = minY; y <= maxY; y += step) {
                        position.set(x, y, z);
                        BlockState state = levelChunk.getBlockState(position);
                        if (state.isAir()) {
                            continue;
                        }
                        // A map colour of 0 is replaced with a fixed fallback colour so such
                        // blocks still appear in the icon.
                        int color = state.getMapColor(parentLevel, position).col;
                        int sampleX = (x - minX) / step;
                        int sampleY = (y - minY) / step;
                        int sampleZ = (z - minZ) / step;
                        occupied[sampleX][sampleY][sampleZ] = true;
                        colors[sampleX][sampleY][sampleZ] = color == 0 ? 0x697783 : color;
                    }
                }
            }
        }

        // Collects the filled cells in x, y, z order; renderVoxels re-sorts them, so this order
        // has no effect on the picture.
        List<Voxel> voxels = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    if (occupied[x][y][z]) {
                        voxels.add(new Voxel(x, y, z, colors[x][y][z]));
                    }
                }
            }
        }
        if (voxels.isEmpty()) {
            return null;
        }
        return renderVoxels(voxels, occupied, width, height, depth, PREVIEW_SIZE);
    }

    /**
     * Paints the voxels into a size x size PNG with the vessel centred; the BlueMap model preview
     * draws each of its views with it too. The list is sorted in place.
     */
    public static byte[] renderVoxels(List<Voxel> voxels, boolean[][][] occupied, int width, int height, int depth,
                                      int size) throws IOException {
        // Back-to-front order so nearer faces are painted over farther ones.
        voxels.sort(Comparator.comparingInt((Voxel voxel) -> voxel.x + voxel.y + voxel.z).thenComparingInt(voxel -> voxel.x + voxel.z));
        // Projected extents are measured in cell units. Each unit of x or z moves half a cell
        // sideways and a quarter of a cell down, and each unit of y moves 0.70 up, matching halfW,
        // halfH and vertical below.
        double projectedWidth = (width + depth) * 0.5;
        double projectedHeight = (width + depth) * 0.25 + height * 0.70;
        // Fits the larger extent into 78/96 of the image, a 9-pixel margin on each side of a
        // 96-pixel one.
        double scale = size * CONTENT_SIZE / (double) PREVIEW_SIZE / Math.max(projectedWidth, projectedHeight);
        // For a 10x10x10 grid at size 96, projectedWidth is 10 and projectedHeight is 5 + 7 = 12,
        // so scale is 78 / 12 = 6.5 pixels per cell.
        double halfW = scale * 0.5;
        double halfH = scale * 0.25;
        double vertical = scale * 0.70;
        // The projected horizontal span runs from -depth*halfW to width*halfW, and originX centres
        // it. originY places the top of the projected height at the margin, then drops by the full
        // height so that y = 0 sits at the base. For the 10-cube, originX is 48 and originY is 9 +
        // 45.5 = 54.5.
        double originX = size * 0.5 - (width - depth) * scale * 0.25;
        double originY = (size - projectedHeight * scale) * 0.5 + height * vertical;

        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // occupied must cover width x height x depth and every voxel must lie inside it, or
            // the array lookups throw.
            for (Voxel voxel : voxels) {
                double x = voxel.x;
                double y = voxel.y;
                double z = voxel.z;
                // Only the three faces seen from this viewpoint are drawn, and each one only when
                // the neighbouring cell on that side is empty or outside the grid. Top faces keep
                // full brightness, +x faces get 0.68 and +z faces get 0.82, so the three sides
                // read as different tones.
                if (voxel.y + 1 >= height || !occupied[voxel.x][voxel.y + 1][voxel.z]) {
                    face(graphics, originX, originY, halfW, halfH, vertical, new double[][] {
                            {x, y + 1, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}
                    }, voxel.color, 1.0);
                }
                if (voxel.x + 1 >= width || !occupied[voxel.x + 1][voxel.y][voxel.z]) {
                    face(graphics, originX, originY, halfW, halfH, vertical, new double[][] {
                            {x + 1, y, z}, {x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y + 1, z}
                    }, voxel.color, 0.68);
                }
                if (voxel.z + 1 >= depth || !occupied[voxel.x][voxel.y][voxel.z + 1]) {
                    face(graphics, originX, originY, halfW, halfH, vertical, new double[][] {
                            {x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}
                    }, voxel.color, 0.82);
                }
            }
        } finally {
            graphics.dispose();
        }
        return toPng(image);
    }

    /**
     * Projects the four corners with the same isometric formula used for the origin and extents,
     * then rounds them to whole pixels. It fills the polygon opaque in the shaded colour and
     * outlines it in translucent black, so adjacent faces of the same colour stay distinguishable.
     */
    private static void face(Graphics2D graphics, double originX, double originY, double halfW, double halfH,
                             double vertical, double[][] points, int rgb, double shade) {
        int[] xPoints = new int[points.length];
        int[] yPoints = new int[points.length];
        for (int index = 0; index < points.length; index++) {
            double x = points[index][0];
            double y = points[index][1];
            double z = points[index][2];
            xPoints[index] = (int) Math.round(originX + (x - z) * halfW);
            yPoints[index] = (int) Math.round(originY + (x + z) * halfH - y * vertical);
        }
        Polygon polygon = new Polygon(xPoints, yPoints, points.length);
        graphics.setColor(new Color(0xff000000 | shade(rgb, shade), true));
        graphics.fillPolygon(polygon);
        graphics.setColor(new Color(0x44000000, true));
        graphics.drawPolygon(polygon);
    }

    /**
     * Scales each channel and truncates the result: 0x808080 at 0.68 gives 128 * 0.68 = 87.04, so
     * 87 per channel. Alpha is dropped, and face sets it back to opaque.
     */
    private static int shade(int rgb, double amount) {
        int red = (int) (((rgb >>> 16) & 0xff) * amount);
        int green = (int) (((rgb >>> 8) & 0xff) * amount);
        int blue = (int) ((rgb & 0xff) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Copies the image onto a fresh canvas with a shadow under it. Every non-transparent source
     * pixel becomes semi-transparent black in a mask drawn 2 pixels right and down, and the source
     * is then drawn on top. The shadow therefore shows only past the shape's edges and is clipped
     * at the canvas border.
     */
    private static byte[] toPng(BufferedImage source) throws IOException {
        BufferedImage icon = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = icon.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            BufferedImage shadow = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    if ((source.getRGB(x, y) >>> 24) != 0) {
                        shadow.setRGB(x, y, 0x88000000);
                    }
                }
            }
            graphics.drawImage(shadow, 2, 2, null);
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no writer handles the format, and that case becomes
            // an exception instead of an empty byte array.
            if (!ImageIO.write(icon, "png", output)) {
                throw new IOException("PNG encoder is unavailable");
            }
            return output.toByteArray();
        }
    }

    /**
     * Rounds value up to the next origin + k*step: alignUp(17, 10, 3) has remainder floorMod(7, 3)
     * = 1 and returns 19. floorMod keeps the result right even when value is below origin.
     */
    private static int alignUp(int value, int origin, int step) {
        int remainder = Math.floorMod(value - origin, step);
        return remainder == 0 ? value : value + step - remainder;
    }

    /**
     * Ceiling division for positive values: ceilDiv(100, 40) = 139 / 40 = 3.
     */
    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /**
     * Throws a ClassCastException if the method does not return a Number.
     */
    private static int integer(Object owner, String method) throws ReflectiveOperationException {
        return ((Number) invoke(owner, method)).intValue();
    }

    /**
     * getMethod finds only public methods with no parameters, inherited ones included. A missing
     * method throws NoSuchMethodException, and an exception thrown inside the target arrives
     * wrapped in InvocationTargetException.
     */
    private static Object invoke(Object instance, String name) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(name);
        return method.invoke(instance);
    }

    /**
     * One filled sample cell, with grid coordinates in step units rather than blocks, plus its RGB
     * colour.
     */
    public record Voxel(int x, int y, int z, int color) {
    }
}
