package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for BlueMap's API: its worlds, each known by its dimension id, and its web app. The
 * host enables and disables it; listeners hear of both, and an enable listener added while BlueMap
 * is enabled is called at once.
 */
public class BlueMapAPI {
    private static final Set<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new LinkedHashSet<>();
    private static final Set<Consumer<BlueMapAPI>> DISABLE_LISTENERS = new LinkedHashSet<>();
    private static BlueMapAPI instance;

    private final WebApp webApp;
    private final Map<String, BlueMapWorld> worlds = new LinkedHashMap<>();

    public BlueMapAPI(WebApp webApp, Collection<BlueMapWorld> worlds) {
        this.webApp = webApp;
        worlds.forEach(world -> this.worlds.put(world.getId(), world));
    }

    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        if (instance != null) {
            listener.accept(instance);
        }
    }

    public static synchronized void onDisable(Consumer<BlueMapAPI> listener) {
        DISABLE_LISTENERS.add(listener);
    }

    public static synchronized void enable(BlueMapAPI api) {
        disable();
        instance = api;
        ENABLE_LISTENERS.forEach(listener -> listener.accept(api));
    }

    public static synchronized void disable() {
        if (instance != null) {
            DISABLE_LISTENERS.forEach(listener -> listener.accept(instance));
            instance = null;
        }
    }

    public Collection<BlueMapWorld> getWorlds() {
        return worlds.values();
    }

    /**
     * Matches only the argument's string form against world ids; BlueMap also accepts a platform
     * world object.
     */
    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(String.valueOf(world)));
    }

    public WebApp getWebApp() {
        return webApp;
    }

    /**
     * Fixed text here, where BlueMap reports its running version.
     */
    public String getBlueMapVersion() {
        return "stand-in";
    }

    public String getAPIVersion() {
        return "stand-in";
    }
}
