/*
 * BlueMap's AssetStorage is an interface; this stub is a class that writes plain files under the
 * web root.
 */
package de.bluecolored.bluemap.api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for a map's asset storage: files under the web root, addressed by their path from it. */
public class AssetStorage {
    private final Path webRoot;
    private final String prefix;

    public AssetStorage(Path webRoot, String prefix) {
        this.webRoot = webRoot;
        this.prefix = prefix;
    }

    public OutputStream writeAsset(String name) throws IOException {
        Path file = file(name);
        Files.createDirectories(file.getParent());
        return Files.newOutputStream(file);
    }

    public boolean assetExists(String name) {
        return Files.exists(file(name));
    }

    public String getAssetUrl(String name) {
        return prefix + name;
    }

    public void deleteAsset(String name) throws IOException {
        Files.deleteIfExists(file(name));
    }

    private Path file(String name) {
        return webRoot.resolve(prefix + name);
    }
}
