package net.minecraft.resources;

/** Stand-in for Minecraft's namespaced id, written "namespace:path". */
public record ResourceLocation(String namespace, String path) {
    /**
     * Accepts any text; Minecraft throws on invalid characters.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
