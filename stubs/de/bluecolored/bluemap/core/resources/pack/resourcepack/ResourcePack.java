package de.bluecolored.bluemap.core.resources.pack.resourcepack;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Stand-in for BlueMap's resource pack; it holds only textures, each keyed by namespace and path
 * below textures/ without ".png", such as "create:block/andesite_casing".
 */
public class ResourcePack {
    private final Map<String, BufferedImage> textures = new ConcurrentHashMap<>();

    /** Reads the PNG textures under each root's assets/<namespace>/textures/. */
    public void loadResources(Iterable<Path> roots) throws IOException, InterruptedException {
        for (Path root : roots) {
            Path assets = root.resolve("assets");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(assets)) {
                files = walk.filter(file -> file.toString().endsWith(".png")).toList();
            }
            for (Path file : files) {
                Path relative = assets.relativize(file);
                if (relative.getNameCount() > 2 && relative.getName(1).toString().equals("textures")) {
                    String path = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
                    textures.put(relative.getName(0) + ":" + path.substring(0, path.length() - 4), ImageIO.read(file.toFile()));
                }
            }
        }
    }

    public Map<String, BufferedImage> getTextures() {
        return textures;
    }
}
