package net.minecraft.resources;

/** Stand-in for Minecraft's typed registry key; only the location is kept. */
public record ResourceKey<T>(ResourceLocation location) {
}
