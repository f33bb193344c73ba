package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for BlueMap's web app: its web root, and the styles and scripts its page loads. */
public class WebApp {
    private final Path webRoot;
    private final Set<String> styles = new CopyOnWriteArraySet<>();
    private final Set<String> scripts = new CopyOnWriteArraySet<>();

    public WebApp(Path webRoot) {
        this.webRoot = webRoot;
    }

    public Path getWebRoot() {
        return webRoot;
    }

    public void registerStyle(String url) {
        styles.add(url);
    }

    public void registerScript(String url) {
        scripts.add(url);
    }

    public Set<String> getStyles() {
        return styles;
    }

    public Set<String> getScripts() {
        return scripts;
    }
}
