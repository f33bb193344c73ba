package net.neoforged.fml.config;

/** Stand-in for NeoForge's config kinds; a SERVER config lives with each world. */
public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        SERVER
    }
}
