package net.minecraft.core;

/** Stand-in for Minecraft's registry lookup, handed to saved data; nothing here reads it. */
public interface HolderLookup {
    interface Provider {
    }
}
