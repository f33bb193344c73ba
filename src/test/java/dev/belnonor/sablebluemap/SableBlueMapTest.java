/*
 * Tests move time forward by posting tick events. scan posts four of them, the default scan
 * interval, then polls until every marker has an icon, because pictures come from a background
 * worker. Markers are read back from the overworld map's sable-vessels set under the id
 * sable-<uuid>, and pictures from that map's vessel asset folder by file name prefix. Config
 * values a test changes are put back after it, and the vessel registry is cleared before every
 * server, so state held in static fields does not leak between tests.
 */
package dev.belnonor.sablebluemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.POIMarker;

import dev.belnonor.sablebluemap.compat.sable.SableSubLevelTracker;
import dev.belnonor.sablebluemap.compat.sable.VesselSavedData;
import dev.belnonor.sablebluemap.config.SableBlueMapConfig;
import dev.belnonor.sablebluemap.vessel.VesselPreviewRenderer;
import dev.belnonor.sablebluemap.vessel.VesselSnapshot;
import dev.ryanhcode.sable.api.sublevel.SubLevel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelRemovalReason;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * One test for each thing the mod does, through the mod as its host joins it: NeoForge constructs
 * the mod once, and every test starts a fresh server on its own world folder, BlueMap enabled
 * before it starts.
 */
class SableBlueMapTest {
    /**
     * Shared by all tests; the first test checks that the mod registered its server config spec on
     * it.
     */
    private static final ModContainer CONTAINER = new ModContainer();
    /** Textured in example/create, whose opaque pixels average 0xd09050. */
    private static final BlockState CASING = block("create", "brass_casing", 0xd8af48);
    /** No texture in any loaded pack. */
    private static final BlockState HULL = block("minecraft", "oak_planks", 0x8f7748);

    static {
        // Static parts run once per JVM in text order. The two blocks above are registered first,
        // and the mod is constructed once however many tests run.
        ModList.get().add("sablebluemap", null);
        ModList.get().add("bluemap", null);
        ModList.get().add("create", Path.of("example", "create"));
        new SableBlueMap(BusBuilder.builder().build(), CONTAINER);
    }

    /**
     * JUnit gives each test a new empty folder, so worlds and web roots never carry over from
     * another test.
     */
    @TempDir
    Path folder;
    private MinecraftServer server;
    private SubLevelContainer sable;
    private BlueMapAPI blueMap;

    /** Forgets the last server's vessels first, as a new JVM would not know them. */
    @BeforeEach
    void startServer() {
        SableSubLevelTracker.registry().clear();
        // A restart inside one test reuses this folder, which is how saved vessel data is read
        // back.
        server = new MinecraftServer(folder.resolve("world"));
        sable = SubLevelContainer.getContainer(server.overworld());
        enableBlueMap();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @AfterEach
    void resetConfig() {
        // Config values are static and shared by all tests, so each test's changes are reset here
        // to the values the other tests assume.
        SableBlueMapConfig.ENABLED.set(true);
        SableBlueMapConfig.SHOW_UNLOADED.set(true);
        SableBlueMapConfig.SHOW_UNNAMED.set(true);
        SableBlueMapConfig.VISIBLE_SUBLEVEL_IDS.set(List.of());
        SableBlueMapConfig.MARKER_SET_LABEL.set("Sable Vessels");
    }

    @Test
    void startRegistersTheConfigAndAMarkerSetOnEveryMap() {
        // The spec was registered as a SERVER config on the container when the mod was
        // constructed.
        assertSame(SableBlueMapConfig.SPEC, CONTAINER.getConfig(ModConfig.Type.SERVER));
        // The label is set before BlueMap is enabled again, and the marker sets built on that
        // enable carry it.
        SableBlueMapConfig.MARKER_SET_LABEL.set("Ships");
        enableBlueMap();
        for (BlueMapWorld world : blueMap.getWorlds()) {
            assertEquals("Ships", world.getMaps().iterator().next().getMarkerSets().get("sable-vessels").getLabel());
        }
    }

    @Test
    void liveMarkersSitAtBoxCentresAndMoveOnlyPastEpsilon() throws InterruptedException {
        // One block at the plot origin moved to (10,64,20) gives a one-block box whose centre is
        // (10.5,64.5,20.5).
        SubLevel named = vessel("<Flag & Co>", HULL);
        named.moveTo(10.0, 64.0, 20.0);
        // Two blocks at x 0 and 1 in a vessel that never moved give a box spanning x 0 to 2, y 0
        // to 1 and z 0 to 1, with centre (1.0,0.5,0.5).
        SubLevel unnamed = vessel(null, HULL, HULL);
        scan();

        POIMarker marker = marker(named);
        assertEquals(new Vector3d(10.5, 64.5, 20.5), marker.getPosition());
        // The name is HTML-escaped inside bold tags, and coordinates print with two decimals.
        assertEquals("<b>&lt;Flag &amp; Co&gt;</b><br>UUID: " + named.getUniqueId()
                + "<br>X: 10.50 / Y: 64.50 / Z: 20.50<br>Dimension: minecraft:overworld<br>Status: Loaded", marker.getDetail());
        assertEquals(new Vector3d(1.0, 0.5, 0.5), marker(unnamed).getPosition());
        assertEquals("Unnamed Sable Vessel " + unnamed.getUniqueId().toString().substring(0, 8), marker(unnamed).getLabel());

        // A move of 0.04 stays under the threshold, so the marker keeps 10.5. A full block's move
        // passes it, and the marker follows to 11.5.
        named.moveTo(10.04, 64.0, 20.0);
        scan();
        assertEquals(10.5, marker(named).getPosition().getX());
        named.moveTo(11.0, 64.0, 20.0);
        scan();
        assertEquals(11.5, marker(named).getPosition().getX());
    }

    @Test
    void unseenVesselKeepsALastKnownMarkerUnlessUnloadedOnesAreHidden() throws InterruptedException {
        SubLevel drifter = vessel("Drifter", HULL);
        scan();
        // The marker outlives the vessel going out of sight; only its status line changes.
        drifter.markRemoved();
        scan();
        assertTrue(marker(drifter).getDetail().endsWith("Status: Last known"));

        // Hiding unloaded vessels takes effect on the next scan.
        SableBlueMapConfig.SHOW_UNLOADED.set(false);
        scan();
        assertNull(marker(drifter));
    }

    @Test
    void destroyingTakesMarkerPicturesAndSavedEntryWhileUnloadingKeepsTheMarker() throws Exception {
        SubLevel wreck = vessel("Wreck", CASING);
        SubLevel moored = vessel("Moored", CASING);
        scan();
        // One picture per view, each file name starting with the vessel's UUID.
        assertEquals(4, pictures(wreck).size());

        // These assertions run without a scan. REMOVED drops the marker, the pictures and the
        // saved entry at once, while UNLOADED keeps a last-known marker and its saved snapshot.
        sable.remove(wreck, SubLevelRemovalReason.REMOVED);
        sable.remove(moored, SubLevelRemovalReason.UNLOADED);
        assertNull(marker(wreck));
        assertEquals(List.of(), pictures(wreck));
        assertEquals(List.of(moored.getUniqueId()),
                VesselSavedData.get(server).snapshots().stream().map(VesselSnapshot::id).toList());
        assertTrue(marker(moored).getDetail().endsWith("Status: Last known"));
    }

    @Test
    void vesselThatSableAddsShowsBeforeTheNextScanAndTheLevelGoesAtARestart() throws InterruptedException {
        scan();
        SubLevel newcomer = vessel("Newcomer", HULL);
        // No scan ran after the add, so the marker must come from Sable's own add notification.
        assertNotNull(marker(newcomer));

        // The observer holds its level; a restart lets go of the last server's levels.
        WeakReference<ServerLevel> closed = new WeakReference<>(server.overworld());
        startServer();
        // System.gc is only a request, so it is repeated up to 50 times, 20 ms apart, before the
        // level must be unreachable.
        for (int round = 0; round < 50 && closed.get() != null; round++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(closed.get());
    }

    @Test
    void savedVesselsComeBackAsLastKnownAfterARestartSkippingMalformedEntries() throws Exception {
        SubLevel keeper = vessel("Keeper", HULL);
        keeper.moveTo(5.0, 70.0, 5.0);
        scan();
        // The registry's snapshot from before the save is what should come back after the restart,
        // with loaded set to false.
        VesselSnapshot saved = SableSubLevelTracker.registry().get(keeper.getUniqueId());
        server.save();
        Path file = folder.resolve("world/overworld/data/sable_bluemap_vessels.dat");
        CompoundTag data = NbtIo.read(file);
        // An empty compound is appended to the vessels list as a malformed entry. The restart must
        // drop it and still load the real one.
        data.getList("vessels", Tag.TAG_COMPOUND).add(new CompoundTag());
        NbtIo.write(data, file);

        startServer();
        assertEquals(List.of(saved.withLoaded(false)), VesselSavedData.get(server).snapshots());
        assertEquals(Set.of("sable-" + keeper.getUniqueId()), markers().keySet());
        // The last-known marker takes the saved box centre, (5.5,70.5,5.5), without any scan after
        // the restart.
        assertEquals(new Vector3d(5.5, 70.5, 5.5), marker(keeper).getPosition());
        assertTrue(marker(keeper).getDetail().endsWith("Status: Last known"));
    }

    @Test
    void visibilityConfigHidesUnnamedUnlistedAndEverythingWhenDisabled() throws InterruptedException {
        SubLevel listed = vessel("Listed", HULL);
        SubLevel unlisted = vessel("Unlisted", HULL);
        SubLevel unnamed = vessel(null, HULL);
        scan();
        // By default all three show: the named, the unnamed and the unlisted vessel.
        assertEquals(3, markers().size());

        SableBlueMapConfig.SHOW_UNNAMED.set(false);
        scan();
        assertNull(marker(unnamed));
        assertNotNull(marker(unlisted));

        // The invalid id is ignored and the spaces around the real one are trimmed, so only the
        // listed vessel stays. The default empty list filters nothing.
        SableBlueMapConfig.VISIBLE_SUBLEVEL_IDS.set(List.of("not-a-uuid", " " + listed.getUniqueId() + " "));
        scan();
        assertEquals(Set.of("sable-" + listed.getUniqueId()), markers().keySet());

        // Disabling removes every marker on the next scan.
        SableBlueMapConfig.ENABLED.set(false);
        scan();
        assertEquals(Map.of(), markers());
    }

    @Test
    void blueMapReenableRebuildsMarkersAndLoadsWebAssetsAndCreateTextures() throws InterruptedException {
        SubLevel survivor = vessel("Survivor", HULL);
        scan();
        // A new API instance after disabling gets markers rebuilt from the tracked vessels,
        // without a scan.
        BlueMapAPI.disable();
        enableBlueMap();

        assertNotNull(marker(survivor));
        Path webRoot = blueMap.getWebApp().getWebRoot();
        // The stylesheet and the script are copied into the web root and each is registered
        // exactly once.
        assertTrue(Files.isRegularFile(webRoot.resolve("sablebluemap/preview-views.css")));
        assertTrue(Files.isRegularFile(webRoot.resolve("sablebluemap/preview-views.js")));
        assertEquals(Set.of("sablebluemap/preview-views.css"), blueMap.getWebApp().getStyles());
        assertEquals(Set.of("sablebluemap/preview-views.js"), blueMap.getWebApp().getScripts());
        // The create textures reach the map's resource pack from the folder given to the create
        // mod.
        assertTrue(overworldMap().map().getResourcePack().getTextures().containsKey("create:block/brass_casing"));
    }

    @Test
    void modelPreviewStoresFourTexturedViewsAndSkipsUnchangedBlocks() throws Exception {
        SubLevel painted = vessel("Painted", CASING, HULL);
        scan();

        POIMarker marker = marker(painted);
        // Icon path: the map's asset folder, then the vessel UUID, a 16-hex-digit hash, and suffix
        // a0 for the first of four views.
        assertTrue(marker.getIconAddress().matches(
                "maps/overworld/assets/sablebluemap/vessels/" + painted.getUniqueId() + "-[0-9a-f]{16}-a0\\.png"));
        // 128,128 is the centre of a 256-pixel view, so the icon centres on the marker position.
        assertEquals(new Vector2i(128, 128), marker.getAnchor());
        assertEquals(Set.of("sable-vessel-preview"), marker.getStyleClasses());
        List<Path> views = pictures(painted);
        assertEquals(4, views.size());
        for (Path view : views) {
            BufferedImage image = ImageIO.read(view.toFile());
            assertEquals(256, image.getWidth());
            assertEquals(256, image.getHeight());
            // The casing's texture colour, and grey for the hull that has none.
            assertTrue(holds(image, 0xd09050, 0));
            assertTrue(holds(image, 0x697783, 0));
        }

        // The icon refresh at tick 100 finds the same blocks; the newcomer, first seen then, is
        // drawn after any drawing queued for the painted vessel.
        for (int tick = 4; tick < 99; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        SubLevel newcomer = vessel("Newcomer", HULL);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        awaitIcons();
        assertNotNull(marker(newcomer).getIconAddress());
        // Same marker object: the unchanged blocks gave equal preview data, so nothing was redrawn
        // or replaced.
        assertSame(marker, marker(painted));

        // New blocks give new pictures at the next refresh, and the old ones leave the storage.
        painted.getPlot().setBlock(new BlockPos(1, 0, 0), CASING);
        // Another hundred ticks reach the next refresh.
        for (int tick = 100; tick < 200; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        // The marker is replaced rather than edited, so a change of identity shows that the new
        // pictures arrived.
        await(() -> marker(painted) != marker);
        // Still four files, so the old set was deleted once the new one was written.
        assertEquals(4, pictures(painted).size());
        // Sorted by name, the a0 view comes first and matches the new icon's file name.
        assertTrue(pictures(painted).get(0).endsWith(Path.of(marker(painted).getIconAddress()).getFileName()));
    }

    @Test
    void fallbackPreviewDrawsTheVesselAtNinetySixPixels() throws Exception {
        // Not added to Sable; only the renderer ever sees this vessel.
        SubLevel sketch = new SubLevel(UUID.randomUUID(), "Sketch");
        sketch.getPlot().setBlock(new BlockPos(0, 0, 0), HULL);
        ServerLevel level = server.overworld();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(VesselPreviewRenderer.render(sketch, level)));

        assertEquals(96, image.getWidth());
        assertEquals(96, image.getHeight());
        // The block's plain map colour appears somewhere in the picture, since the fallback uses
        // map colours rather than textures.
        assertTrue(holds(image, 0x8f7748, 0));
        // The +z face, shaded 0.82, fills the lower left of the block.
        assertTrue(holds(image, 0x75613b, 72));
        // A vessel with no blocks gives null, not an empty picture.
        assertNull(VesselPreviewRenderer.render(new SubLevel(UUID.randomUUID(), "Empty"), level));
    }

    @Test
    void webScriptStepsAMultiViewPictureThroughItsViewsOnClick() throws IOException {
        // Rhino runs the shipped script against a minimal fake page. Context.exit sits in finally
        // so the thread's context is released even when an assertion fails.
        Context context = Context.enter();
        try {
            Scriptable page = context.initStandardObjects();
            // Just enough of a page: the document's click listeners and marker pictures.
            context.evaluateString(page, """
                    var listeners = [];
                    var document = { addEventListener: function (type, listener) { listeners.push(listener); } };
                    function HTMLImageElement(classes, src) { this.classes = classes; this.src = src; }
                    HTMLImageElement.prototype.getAttribute = function () { return this.src; };
                    HTMLImageElement.prototype.setAttribute = function (name, value) { this.src = value; };
                    HTMLImageElement.prototype.closest = function () {
                        var classes = this.classes;
                        return classes.indexOf("sable-vessel-preview") < 0 ? null
                                : { classList: { contains: function (name) { return classes.indexOf(name) >= 0; } } };
                    };
                    function click(image) { listeners.forEach(function (listener) { listener({ target: image }); }); return image.src; }
                    var multi = new HTMLImageElement(["sable-vessel-preview"], "v/id-hash-a0.png");
                    var single = new HTMLImageElement(["sable-vessel-preview", "sable-vessel-preview-single"], "v/id-a0.png");
                    """, "page", 1, null);
            // Read from the web root, where enabling BlueMap placed it.
            Path script = blueMap.getWebApp().getWebRoot().resolve("sablebluemap/preview-views.js");
            context.evaluateString(page, Files.readString(script), "preview-views.js", 1, null);

            // Four clicks on the multi-view picture step a0 through a3 and back to a0, while the
            // picture with the single class keeps its source.
            assertEquals("v/id-hash-a1.png v/id-hash-a2.png v/id-hash-a3.png v/id-hash-a0.png v/id-a0.png",
                    context.evaluateString(page, "[click(multi), click(multi), click(multi), click(multi), click(single)].join(' ')",
                            "clicks", 1, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Called only from static initialisers, so each id is registered once per JVM.
     */
    private static BlockState block(String namespace, String path, int mapColor) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path),
                new Block(new MapColor(mapColor))).defaultBlockState();
    }

    /**
     * Builds one map per level in a shared web root under the test folder and enables it. Calling
     * it again replaces the API instance the helpers read from.
     */
    private void enableBlueMap() {
        WebApp webApp = new WebApp(folder.resolve("web"));
        List<BlueMapWorld> worlds = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            BlueMapMap map = new BlueMapMap(level.dimension().location().getPath(), webApp);
            worlds.add(new BlueMapWorld(level.dimension().location().toString(), List.of(map)));
        }
        blueMap = new BlueMapAPI(webApp, worlds);
        BlueMapAPI.enable(blueMap);
    }

    /** A vessel in the overworld whose blocks stand in a row along x. */
    private SubLevel vessel(String name, BlockState... blocks) {
        // Random UUIDs keep the vessels of different tests apart, both in state held in static
        // fields and in file names.
        SubLevel subLevel = new SubLevel(UUID.randomUUID(), name);
        for (int x = 0; x < blocks.length; x++) {
            subLevel.getPlot().setBlock(new BlockPos(x, 0, 0), blocks[x]);
        }
        sable.add(subLevel);
        return subLevel;
    }

    /** One scan at the default four ticks, then the preview worker's pictures. */
    private void scan() throws InterruptedException {
        for (int tick = 0; tick < 4; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        awaitIcons();
    }

    private void awaitIcons() throws InterruptedException {
        // This holds at once when there are no markers, so tests whose vessels are hidden do not
        // wait.
        await(() -> markers().values().stream().allMatch(marker -> marker.getIconAddress() != null));
    }

    /** Waits up to ten seconds for the preview worker to make the condition hold. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // On timeout it returns without failing, and the assertions that follow report the
        // problem.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private BlueMapMap overworldMap() {
        return blueMap.getWorld("minecraft:overworld").orElseThrow().getMaps().iterator().next();
    }

    private Map<String, POIMarker> markers() {
        return overworldMap().getMarkerSets().get("sable-vessels").getMarkers();
    }

    private POIMarker marker(SubLevel subLevel) {
        return markers().get("sable-" + subLevel.getUniqueId());
    }

    private List<Path> pictures(SubLevel subLevel) throws IOException {
        // Pictures live under maps/<map id>; the overworld map's id is overworld.
        Path folder = blueMap.getWebApp().getWebRoot().resolve("maps/overworld/assets/sablebluemap/vessels");
        try (Stream<Path> files = Files.list(folder)) {
            // Matches on the UUID prefix and sorts by name, so the a0 view comes first.
            return files.filter(file -> file.getFileName().toString().startsWith(subLevel.getUniqueId().toString()))
                    .sorted().toList();
        }
    }

    /** Whether an opaque pixel of the colour lies in the rows from minY down. */
    private static boolean holds(BufferedImage image, int rgb, int minY) {
        for (int y = minY; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is forced to 0xff in the comparison, so only fully opaque pixels match.
                if (image.getRGB(x, y) == (0xff000000 | rgb)) {
                    return true;
                }
            }
        }
        return false;
    }
}
