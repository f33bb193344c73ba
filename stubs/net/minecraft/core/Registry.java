package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for a Minecraft registry: the id each registered value is known by. */
public final class Registry<T> {
    private final Map<T, ResourceLocation> keys = new ConcurrentHashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.keys.put(value, id);
        return value;
    }

    /** Gives null for a value that was never registered. */
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
