/*
 * Runs the mod end to end without a test framework. It registers three mods, constructs the mod,
 * and builds a server whose overworld holds two vessels made from newly registered blocks. It then
 * posts the started event and enables BlueMap with one map per level, all sharing one web root.
 * Next it posts 100 tick events, waits up to ten seconds for every vessel marker to get an icon,
 * and saves the server. Last, it prints each map's vessel markers and every regular file under the
 * web root.
 */
package example;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import dev.belnonor.sablebluemap.SableBlueMap;
import dev.ryanhcode.sable.api.sublevel.SubLevel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Does the host's part on the stand-ins: loads the mod as NeoForge does, starts a world with two
 * Sable vessels in the overworld, lets BlueMap map it, ticks past one icon refresh and prints what
 * BlueMap shows. Its world and BlueMap's web root are under target/example.
 */
public final class ExampleServer {
    /**
     * Resolved against the working directory, so the output lands wherever the program is launched
     * from.
     */
    private static final Path ROOT = Path.of("target", "example");

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // The mod ids are registered before the mod is constructed. Only create gets a resource
        // folder; the other two are registered with null.
        ModList.get().add("sablebluemap", null);
        ModList.get().add("bluemap", null);
        ModList.get().add("create", Path.of("example", "create"));
        // The instance is not kept.
        new SableBlueMap(BusBuilder.builder().build(), new ModContainer());

        MinecraftServer server = new MinecraftServer(ROOT.resolve("world"));
        // Blocks are registered before any vessel is built, because the plots are filled with
        // their states.
        BlockState andesite = block("create", "andesite_casing", 0x999999);
        BlockState brass = block("create", "brass_casing", 0xd8af48);
        BlockState planks = block("minecraft", "oak_planks", 0x8f7748);
        // Fixed ids, so a second run finds the first run's vessels in the saved data.
        SubLevel skiff = new SubLevel(UUID.fromString("6f1c1c9e-0d7e-4f4b-9a55-3d2a1b0c9e01"), "Brass Skiff");
        // Skiff hull: a 4 by 2 layer of andesite at y 0, covering x 0 to 3 and z 0 to 1. Two brass
        // blocks stand on it at (1,1,0) and (1,2,0).
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 2; z++) {
                skiff.getPlot().setBlock(new BlockPos(x, 0, z), andesite);
            }
        }
        skiff.getPlot().setBlock(new BlockPos(1, 1, 0), brass);
        skiff.getPlot().setBlock(new BlockPos(1, 2, 0), brass);
        skiff.moveTo(120.0, 72.0, -36.0);
        // A null name makes this vessel unnamed. By the test's expectations, it is then labelled
        // "Unnamed Sable Vessel" plus the first eight characters of its UUID.
        SubLevel raft = new SubLevel(UUID.fromString("0b7d5f2a-8c41-4e3a-b6f0-5a9e2c7d4f12"), null);
        // A 3 by 2 raft of planks at y 0.
        for (int x = 0; x < 3; x++) {
            raft.getPlot().setBlock(new BlockPos(x, 0, 0), planks);
            raft.getPlot().setBlock(new BlockPos(x, 0, 1), planks);
        }
        raft.moveTo(-18.5, 63.0, 40.0);
        // Both vessels join the overworld's container before the started event is posted.
        SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
        container.add(skiff);
        container.add(raft);

        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // BlueMap starts once the server has: one map per world, all in one web root.
        WebApp webApp = new WebApp(ROOT.resolve("web"));
        List<BlueMapWorld> worlds = new ArrayList<>();
        // Map ids come from the dimension path and world ids from the full location. For example,
        // the overworld gives map overworld in world minecraft:overworld.
        for (ServerLevel level : server.getAllLevels()) {
            BlueMapMap map = new BlueMapMap(level.dimension().location().getPath(), webApp);
            worlds.add(new BlueMapWorld(level.dimension().location().toString(), List.of(map)));
        }
        BlueMapAPI api = new BlueMapAPI(webApp, worlds);
        BlueMapAPI.enable(api);

        // One hundred posts is the count at which the test's comments place the first icon
        // refresh; scans come every four ticks.
        for (int tick = 0; tick < 100; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        // Icons are drawn by a background worker, so the ticks alone do not make them ready before
        // saving and printing.
        awaitIcons(api);
        // Saving writes the vessel data under the world folder, where a later run reads it back.
        server.save();

        for (BlueMapWorld world : api.getWorlds()) {
            for (BlueMapMap map : world.getMaps()) {
                MarkerSet markers = map.getMarkerSets().get("sable-vessels");
                System.out.println("Map " + map.getId() + " of " + world.getId() + ": " + markers.getLabel());
                // Marker ids are "sable-" followed by the vessel's UUID.
                markers.getMarkers().forEach((id, marker) -> System.out.println("  " + id + ": " + marker.getLabel()
                        + " at " + marker.getPosition() + "\n    icon " + marker.getIconAddress()
                        + " anchored at " + marker.getAnchor() + ", classes " + marker.getStyleClasses()
                        + "\n    " + marker.getDetail()));
            }
        }
        System.out.println("Web root " + webApp.getWebRoot() + ", styles " + webApp.getStyles()
                + ", scripts " + webApp.getScripts() + ":");
        // Files.walk holds directory handles until closed, hence the try-with-resources. Sorting
        // keeps the listing order the same across runs.
        try (Stream<Path> files = Files.walk(webApp.getWebRoot())) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(file -> System.out.println("  " + webApp.getWebRoot().relativize(file)));
        }
    }

    /**
     * Registers a block under namespace:path with the given map colour and returns its default
     * state.
     */
    private static BlockState block(String namespace, String path, int mapColor) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path),
                new Block(new MapColor(mapColor)));
        return block.defaultBlockState();
    }

    /** The preview worker draws in the background; its pictures end up as the markers' icons. */
    private static void awaitIcons(BlueMapAPI api) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds until no marker in any map's vessel set has a
        // null icon address. On timeout it returns quietly, and the printout then shows null for
        // the missing icons.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && api.getWorlds().stream()
                .flatMap(world -> world.getMaps().stream())
                .flatMap(map -> map.getMarkerSets().get("sable-vessels").getMarkers().values().stream())
                .map(POIMarker::getIconAddress).anyMatch(icon -> icon == null)) {
            Thread.sleep(50);
        }
    }
}
