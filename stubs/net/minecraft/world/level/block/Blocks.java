package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for Minecraft's block list; only air, which fills every unset position. */
public final class Blocks {
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("minecraft", "air"), new Block(new MapColor(0)));

    private Blocks() {
    }
}
