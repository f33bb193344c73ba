/*
 * Shows tracked vessels as POI markers on every BlueMap map of their dimension, optionally with
 * rendered model preview images stored as map assets. When BlueMap enables, its callback clears
 * the marker, URL, asset and preview caches but keeps stored icon bytes. It then loads extra mod
 * assets into each map's resource pack, installs the bundled web CSS/JS and republishes every
 * registry snapshot. Disable clears the same caches and bumps every preview generation. Previews
 * render on one daemon thread, and a result re-enters under the class lock and is published only
 * while the same API instance and generation are still current. Shared maps are touched only from
 * synchronized methods, from private helpers they call, or from the render task's block
 * synchronized on the class.
 */
package dev.belnonor.sablebluemap.compat.bluemap;

import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.AssetStorage;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.core.map.BmMap;
import de.bluecolored.bluemap.core.resources.pack.resourcepack.ResourcePack;

import dev.belnonor.sablebluemap.compat.sable.SableSubLevelTracker;
import dev.belnonor.sablebluemap.config.SableBlueMapConfig;
import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlueMapBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("SableBlueMap");
    private static final String MARKER_SET_ID = "sable-vessels";
    private static final String ASSET_PREFIX = "sablebluemap/vessels/";
    private static final String PREVIEW_SCALE_CLASS = "sable-vessel-preview";
    private static final String SINGLE_PREVIEW_CLASS = "sable-vessel-preview-single";
    private static final String WEB_ASSET_DIR = "sablebluemap";

    /**
     * One marker set per "world/map" key, reused so that markers already put into it stay attached
     * to the map.
     */
    private static final Map<String, MarkerSet> SETS_BY_MAP = new HashMap<>();
    /**
     * Last PNG views per vessel. This map survives enable and disable, so a republish restores the
     * icon, and only remove drops an entry.
     */
    private static final Map<UUID, byte[][]> ICONS_BY_VESSEL = new HashMap<>();
    /**
     * Asset URL cache keyed by "world/map/asset", which lets repeat publishes skip the storage
     * existence check.
     */
    private static final Map<String, String> ICON_URLS_BY_MAP_AND_ASSET = new HashMap<>();
    /**
     * Asset names currently attached to each "world/map/vesselId", used to delete images that are
     * superseded or removed.
     */
    private static final Map<String, List<String>> ACTIVE_ASSETS_BY_MAP_AND_VESSEL = new HashMap<>();
    /**
     * Vessels with a render queued or running; queuePreview reports success for them without
     * queuing another.
     */
    private static final Set<UUID> PREVIEWS_IN_FLIGHT = new HashSet<>();
    /**
     * Counter per vessel. A finished render is dropped unless its captured generation still
     * matches, so remove and disable invalidate pending work.
     */
    private static final Map<UUID, Long> PREVIEW_GENERATIONS = new HashMap<>();
    /**
     * Captured block data of the last preview that published on every map, letting an unchanged
     * vessel skip re-rendering.
     */
    private static final Map<UUID, BlueMapModelPreviewRenderer.PreviewData> RENDERED_PREVIEWS = new HashMap<>();
    /**
     * A single worker thread, so renders run one at a time in submission order.
     */
    private static final ExecutorService PREVIEW_RENDERER = Executors.newSingleThreadExecutor(new PreviewThreadFactory());

    /**
     * Null while BlueMap is disabled, and both publishing and preview queuing return early in that
     * case.
     */
    private static BlueMapAPI api;
    private static final Consumer<BlueMapAPI> ENABLE_LISTENER = BlueMapBridge::onEnable;
    private static final Consumer<BlueMapAPI> DISABLE_LISTENER = ignored -> onDisable();

    private BlueMapBridge() {
    }

    /**
     * Repeats the mod check, so a direct call without BlueMap loaded does nothing.
     */
    public static void registerListeners() {
        if (!ModList.get().isLoaded("bluemap")) {
            return;
        }

        BlueMapAPI.onEnable(ENABLE_LISTENER);
        BlueMapAPI.onDisable(DISABLE_LISTENER);
    }

    private static synchronized void onEnable(final BlueMapAPI enabledApi) {
        // Set before anything else, because the publish calls below return early while api is
        // null.
        api = enabledApi;
        SETS_BY_MAP.clear();
        ICON_URLS_BY_MAP_AND_ASSET.clear();
        ACTIVE_ASSETS_BY_MAP_AND_VESSEL.clear();
        PREVIEWS_IN_FLIGHT.clear();
        PREVIEW_GENERATIONS.clear();
        RENDERED_PREVIEWS.clear();
        // Both steps catch and log their own failures, so markers are still created when assets
        // cannot be installed.
        registerPreviewScaling(enabledApi);
        loadAeronauticsResources(enabledApi);

        for (final BlueMapWorld world : enabledApi.getWorlds()) {
            for (final BlueMapMap map : world.getMaps()) {
                ensureMarkerSet(world, map);
            }
        }

        // Each snapshot is published without icons, so publish reattaches any images still kept in
        // ICONS_BY_VESSEL.
        for (final VesselSnapshot snapshot : SableSubLevelTracker.registry().all()) {
            publish(snapshot);
        }

        LOGGER.info("BlueMap integration enabled (BlueMap {}, API {}).",
                enabledApi.getBlueMapVersion(), enabledApi.getAPIVersion());
    }

    /**
     * Collects the resource root of each listed mod id that is loaded and has an "assets"
     * directory, skipping absent or failing ones. It then loads those roots once into each
     * distinct resource pack and hands the pack to every map's texture gallery; any failure is
     * only logged.
     */
    private static void loadAeronauticsResources(final BlueMapAPI enabledApi) {
        final List<Path> roots = new ArrayList<>();
        final List<String> loadedMods = new ArrayList<>();

        for (final String modId : List.of("aeronautics", "create", "simulated")) {
            if (!ModList.get().isLoaded(modId)) {
                continue;
            }

            try {
                final Path assets = ModList.get().getModFileById(modId)
                        .getFile()
                        .findResource("assets");
                if (!Files.isDirectory(assets)) {
                    LOGGER.warn("{} assets were not found at {}", modId, assets);
                    continue;
                }

                // The directory containing "assets" is stored, not "assets" itself.
                roots.add(assets.getParent());
                loadedMods.add(modId);
            } catch (final RuntimeException exception) {
                LOGGER.warn("Could not locate {} assets for BlueMap", modId, exception);
            }
        }
        if (roots.isEmpty()) {
            return;
        }

        try {
            // Several maps may share one pack instance, so deduplicate by identity.
            final Set<ResourcePack> loadedPacks = Collections.newSetFromMap(new IdentityHashMap<>());
            for (final BlueMapWorld world : enabledApi.getWorlds()) {
                for (final BlueMapMap map : world.getMaps()) {
                    // The core map is only reachable through a reflective accessor on the API map.
                    final BmMap coreMap = (BmMap) map.getClass().getMethod("map").invoke(map);
                    final ResourcePack resourcePack = coreMap.getResourcePack();

                    // add returns false for a pack already seen, so loadResources runs only on its
                    // first map.
                    if (loadedPacks.add(resourcePack)) {
                        resourcePack.loadResources(roots);
                        LOGGER.info("Loaded {} assets into BlueMap resource pack ({} total textures)",
                                loadedMods, resourcePack.getTextures().size());
                    }

                    // Every map's texture gallery gets the updated pack.
                    coreMap.getTextureGallery().put(resourcePack);
                }
            }
        } catch (final ReflectiveOperationException | IOException | InterruptedException
                | RuntimeException exception) {
            // Restores the interrupt flag so the thread still reports the interruption after it is
            // logged.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn("Could not load Aeronautics vessel dependency assets into BlueMap's "
                    + "model resource pack", exception);
        }
    }

    private static synchronized void onDisable() {
        SETS_BY_MAP.clear();
        ICON_URLS_BY_MAP_AND_ASSET.clear();
        ACTIVE_ASSETS_BY_MAP_AND_VESSEL.clear();
        PREVIEWS_IN_FLIGHT.clear();
        // Generations are incremented rather than cleared. A render still running then fails the
        // equality check, whereas clearing would let a later queue start again at 1 and match the
        // old task's number.
        PREVIEW_GENERATIONS.replaceAll((ignored, generation) -> generation + 1);
        RENDERED_PREVIEWS.clear();
        api = null;
    }

    /**
     * Without new icons, any images stored earlier for this vessel are reused.
     */
    public static synchronized void publish(final VesselSnapshot vessel) {
        publish(vessel, (byte[][]) null);
    }

    /**
     * A single image is wrapped as a one-element set, which publish shows as a 48×48 icon.
     */
    public static synchronized void publish(final VesselSnapshot vessel, final byte[] iconPng) {
        publish(vessel, iconPng == null ? null : new byte[][]{iconPng});
    }

    /**
     * Returns true only if every map of the vessel's dimension stored its preview images, and a
     * vessel with no stored icon gets a plain marker and also counts as true. Returns false when
     * BlueMap is off, config hides the vessel or no BlueMap world matches its dimension string.
     */
    private static synchronized boolean publish(final VesselSnapshot vessel, final byte[][] iconPngs) {
        if (api == null || !SableBlueMapConfig.shouldShow(vessel)) {
            return false;
        }
        if (iconPngs != null && iconPngs.length > 0) {
            // The outer array is cloned; the image arrays inside are shared. Icons are stored even
            // if no world matches below.
            ICONS_BY_VESSEL.put(vessel.id(), iconPngs.clone());
        }

        // Uses the snapshot's dimension string as the BlueMap world id.
        final BlueMapWorld world = api.getWorld(vessel.dimension()).orElse(null);
        if (world == null) {
            if (SableBlueMapConfig.DEBUG_LOGGING.get()) {
                LOGGER.debug("No BlueMap world for dimension {}", vessel.dimension());
            }
            return false;
        }

        boolean allPublished = true;
        for (final BlueMapMap map : world.getMaps()) {
            final String mapKey = mapKey(world, map);
            final MarkerSet markerSet = ensureMarkerSet(world, map);
            // The same id is used on every map, so put replaces this vessel's previous marker
            // instead of adding another.
            final String markerId = "sable-" + vessel.id();
            final POIMarker poi = new POIMarker(
                    vessel.markerLabel(),
                    new Vector3d(vessel.x(), vessel.y(), vessel.z()));
            poi.setDetail(detail(vessel));

            final byte[][] preview = ICONS_BY_VESSEL.get(vessel.id());
            if (preview != null) {
                final String iconUrl = publishIcons(map, mapKey, vessel.id(), preview);
                if (iconUrl != null) {
                    // One image gives a 48×48 icon with both style classes; several views give
                    // 128×128 with only the scale class.
                    poi.setIcon(iconUrl, preview.length == 1 ? 48 : 128, preview.length == 1 ? 48 : 128);
                    poi.addStyleClasses(List.of(PREVIEW_SCALE_CLASS));
                    if (preview.length == 1) {
                        poi.addStyleClasses(List.of(SINGLE_PREVIEW_CLASS));
                    }
                } else {
                    // The marker is still put without an icon, but false tells the render task not
                    // to record this preview as rendered.
                    allPublished = false;
                }
                if (SableBlueMapConfig.DEBUG_LOGGING.get()) {
                    LOGGER.debug("Publishing BlueMap marker {} on map {} with preview {}",
                            vessel.id(), map.getId(), iconUrl);
                }
            }
            markerSet.getMarkers().put(markerId, poi);
        }
        return allPublished;
    }

    /**
     * Captures the sublevel's blocks on the calling thread, then renders the views off-thread with
     * the first map of the parent level's world. Returns true when a render is queued or already
     * in flight, or when the capture equals the last fully published one. Returns false when
     * BlueMap is off, the vessel is hidden, no world or map exists, or the capture fails or yields
     * null.
     */
    public static synchronized boolean queuePreview(
            final Object sublevel,
            final VesselSnapshot vessel,
            final ServerLevel parentLevel
    ) {
        if (api == null || !SableBlueMapConfig.shouldShow(vessel)) {
            return false;
        }
        // The pending render will publish, so no second capture is taken; a call after it finishes
        // captures again.
        if (PREVIEWS_IN_FLIGHT.contains(vessel.id())) {
            return true;
        }

        final BlueMapWorld world = api.getWorld(parentLevel.dimension().location().toString()).orElse(null);
        if (world == null) {
            return false;
        }
        // Only this map renders the views, and publish then stores the same images on every map of
        // the vessel's dimension.
        final BlueMapMap map = world.getMaps().stream().findFirst().orElse(null);
        if (map == null) {
            return false;
        }

        final BlueMapModelPreviewRenderer.PreviewData preview;
        try {
            preview = BlueMapModelPreviewRenderer.capture(sublevel);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LOGGER.warn("Could not capture Sable blocks for BlueMap model rendering: {}",
                    vessel.id(), exception);
            return false;
        }
        if (preview == null) {
            return false;
        }
        // An unchanged capture skips rendering, and the marker keeps its current images.
        if (preview.equals(RENDERED_PREVIEWS.get(vessel.id()))) {
            return true;
        }

        // The API and generation are captured here for the staleness check inside the task.
        final BlueMapAPI expectedApi = api;
        // Example: with a stored 3, this render is 4. A remove or disable before it finishes
        // raises the stored value to 5, so the result is discarded.
        final long generation = PREVIEW_GENERATIONS.getOrDefault(vessel.id(), 0L) + 1L;
        PREVIEW_GENERATIONS.put(vessel.id(), generation);
        PREVIEWS_IN_FLIGHT.add(vessel.id());
        PREVIEW_RENDERER.execute(() -> {
            byte[][] pngs = null;
            Throwable renderFailure = null;
            try {
                pngs = BlueMapModelPreviewRenderer.renderViews(map, preview);
            } catch (final ReflectiveOperationException | IOException | RuntimeException | LinkageError exception) {
                renderFailure = exception;
            }

            synchronized (BlueMapBridge.class) {
                // Cleared before the staleness checks, so a discarded or failed render still
                // unblocks the next queuePreview.
                PREVIEWS_IN_FLIGHT.remove(vessel.id());
                // Discarded if BlueMap was disabled or re-enabled in the meantime, or if the
                // generation moved on.
                if (api != expectedApi
                        || PREVIEW_GENERATIONS.getOrDefault(vessel.id(), -1L) != generation) {
                    return;
                }
                // A null or empty result is logged only when an exception was caught; otherwise it
                // is silently dropped.
                if (pngs == null || pngs.length == 0) {
                    if (renderFailure != null) {
                        LOGGER.warn("BlueMap model preview failed for vessel {} on map {}",
                                vessel.id(), map.getId(), renderFailure);
                    }
                    return;
                }
                // Only remember the preview once every map accepted the images. The marker takes
                // the vessel's latest snapshot, as it may have moved while this render ran.
                final VesselSnapshot latest = SableSubLevelTracker.registry().get(vessel.id());
                if (publish(latest != null ? latest : vessel, pngs)) {
                    RENDERED_PREVIEWS.put(vessel.id(), preview);
                }
                LOGGER.debug("Rendered {} BlueMap model preview views for vessel {} on map {}",
                        pngs.length, vessel.id(), map.getId());
            }
        });
        return true;
    }

    /**
     * Icon, rendered-preview and generation state is cleared even while BlueMap is off, so a
     * render in flight is discarded; merge starts an absent generation at 1. Marker and asset
     * cleanup needs a live API.
     */
    public static synchronized void remove(final UUID id) {
        ICONS_BY_VESSEL.remove(id);
        RENDERED_PREVIEWS.remove(id);
        PREVIEW_GENERATIONS.merge(id, 1L, Long::sum);
        if (api == null) {
            return;
        }

        final String markerId = "sable-" + id;
        // Each map's set holds at most one marker for this id.
        for (final MarkerSet markerSet : SETS_BY_MAP.values()) {
            markerSet.getMarkers().remove(markerId);
        }

        final String suffix = "/" + id;
        // Every world is scanned because the id alone carries no dimension.
        for (final BlueMapWorld world : api.getWorlds()) {
            for (final BlueMapMap map : world.getMaps()) {
                final String activeKey = mapKey(world, map) + suffix;
                final List<String> assets = ACTIVE_ASSETS_BY_MAP_AND_VESSEL.remove(activeKey);
                if (assets == null) {
                    continue;
                }

                for (final String asset : assets) {
                    ICON_URLS_BY_MAP_AND_ASSET.remove(mapKey(world, map) + "/" + asset);
                    try {
                        // A failed deletion is logged at debug level and does not stop removal of
                        // the remaining assets.
                        map.getAssetStorage().deleteAsset(asset);
                    } catch (final IOException | RuntimeException exception) {
                        LOGGER.debug("Could not remove vessel preview asset {}", asset, exception);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached set for this map, creating it on first use. Each call puts it under
     * MARKER_SET_ID again and refreshes the label from config, so a changed label applies on the
     * next publish.
     */
    private static MarkerSet ensureMarkerSet(final BlueMapWorld world, final BlueMapMap map) {
        final String key = mapKey(world, map);
        final MarkerSet markerSet = SETS_BY_MAP.computeIfAbsent(
                key,
                ignored -> new MarkerSet(SableBlueMapConfig.MARKER_SET_LABEL.get(), true, false));
        map.getMarkerSets().put(MARKER_SET_ID, markerSet);
        markerSet.setLabel(SableBlueMapConfig.MARKER_SET_LABEL.get());
        return markerSet;
    }

    /**
     * Copies the two bundled files from the classpath into "sablebluemap" under the web root,
     * overwriting older copies, then registers them by paths relative to that root. A missing
     * resource throws IOException, which skips the remaining copies and both registrations; the
     * failure is only logged.
     */
    private static void registerPreviewScaling(final BlueMapAPI enabledApi) {
        try {
            final Path directory = enabledApi.getWebApp().getWebRoot().resolve(WEB_ASSET_DIR);
            Files.createDirectories(directory);
            for (final String file : List.of("preview-views.css", "preview-views.js")) {
                final String resource = "/assets/" + WEB_ASSET_DIR + "/web/" + file;
                try (var input = BlueMapBridge.class.getResourceAsStream(resource)) {
                    if (input == null) {
                        throw new IOException("Missing bundled BlueMap web asset " + resource);
                    }
                    Files.copy(input, directory.resolve(file), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            enabledApi.getWebApp().registerStyle(
                    WEB_ASSET_DIR + "/preview-views.css");
            enabledApi.getWebApp().registerScript(
                    WEB_ASSET_DIR + "/preview-views.js");
        } catch (final IOException | RuntimeException exception) {
            LOGGER.warn("Could not register BlueMap ship preview controls", exception);
        }
    }

    /**
     * Names each asset by vessel id plus the first 16 hex chars of a SHA-256 over all images, so
     * an identical set reuses names and any change yields new ones. Returns the first image's URL,
     * or null on any storage error.
     */
    private static String publishIcons(
            final BlueMapMap map,
            final String mapKey,
            final UUID vesselId,
            final byte[][] pngs
    ) {
        final String hash = sha256(pngs).substring(0, 16);
        final String activeKey = mapKey + "/" + vesselId;
        final List<String> assets = new ArrayList<>(pngs.length);
        String firstUrl = null;
        try {
            final AssetStorage storage = map.getAssetStorage();
            for (int i = 0; i < pngs.length; i++) {
                // Example: one image gives "sablebluemap/vessels/<id>-<hash>.png", and three give
                // names ending "-a0", "-a1" and "-a2".
                final String suffix = pngs.length == 1 ? "" : "-a" + i;
                final String asset = ASSET_PREFIX + vesselId + "-" + hash + suffix + ".png";
                final String cacheKey = mapKey + "/" + asset;
                String url = ICON_URLS_BY_MAP_AND_ASSET.get(cacheKey);
                if (url == null) {
                    // An existing asset is not rewritten, since the same name implies the same
                    // image set.
                    if (!storage.assetExists(asset)) {
                        try (final var output = storage.writeAsset(asset)) {
                            output.write(pngs[i]);
                        }
                    }
                    url = storage.getAssetUrl(asset);
                    ICON_URLS_BY_MAP_AND_ASSET.put(cacheKey, url);
                }
                assets.add(asset);
                if (i == 0) {
                    firstUrl = url;
                }
            }
            // The active list is recorded only after every image was stored; remove deletes
            // exactly these names, and the images of the list it replaces are deleted here.
            final List<String> replaced = ACTIVE_ASSETS_BY_MAP_AND_VESSEL.put(activeKey, List.copyOf(assets));
            for (final String asset : replaced == null ? List.<String>of() : replaced) {
                if (!assets.contains(asset)) {
                    ICON_URLS_BY_MAP_AND_ASSET.remove(mapKey + "/" + asset);
                    try {
                        storage.deleteAsset(asset);
                    } catch (final IOException | RuntimeException exception) {
                        LOGGER.debug("Could not remove vessel preview asset {}", asset, exception);
                    }
                }
            }
            // On failure the previous active list stays as it was, and the null result makes
            // publish leave the marker without an icon.
            return firstUrl;
        } catch (final IOException | RuntimeException exception) {
            LOGGER.warn("Could not publish BlueMap preview image for vessel {} on map {}",
                    vesselId, map.getId(), exception);
            return null;
        }
    }

    private static String mapKey(final BlueMapWorld world, final BlueMapMap map) {
        return world.getId() + "/" + map.getId();
    }

    /**
     * Images are fed to the digest in order, so the same images in another order hash differently.
     * The result has 64 hex chars.
     */
    private static String sha256(final byte[][] images) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final byte[] image : images) {
                digest.update(image);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this exception is not expected.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Builds the marker popup HTML. Label and dimension are escaped, while the UUID and the
     * formatted numbers hold only hex digits, dashes, digits, signs and dots. Locale.ROOT keeps
     * "." as the decimal separator, so 12.3456 becomes "12.35".
     */
    private static String detail(final VesselSnapshot vessel) {
        final String state = vessel.loaded() ? "Loaded" : "Last known";
        return "<b>" + escape(vessel.markerLabel()) + "</b>"
                + "<br>UUID: " + vessel.id()
                + "<br>" + String.format(
                        Locale.ROOT,
                        "X: %.2f / Y: %.2f / Z: %.2f<br>",
                        vessel.x(), vessel.y(), vessel.z())
                + "Dimension: " + escape(vessel.dimension())
                + "<br>Status: " + state;
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice; for example
     * "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escape(final String value) {
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Worker threads are daemons, so the JVM can exit without waiting for a pending render.
     */
    private static final class PreviewThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable task) {
            final Thread thread = new Thread(task, "SableBlueMap-Preview");
            thread.setDaemon(true);
            return thread;
        }
    }
}
