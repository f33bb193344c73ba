package de.bluecolored.bluemap.core.map;

import de.bluecolored.bluemap.core.resources.pack.resourcepack.ResourcePack;

/** Stand-in for BlueMap's core map: the resource pack it renders with and its texture gallery. */
public class BmMap {
    private final ResourcePack resourcePack = new ResourcePack();
    private final TextureGallery textureGallery = new TextureGallery();

    public ResourcePack getResourcePack() {
        return resourcePack;
    }

    public TextureGallery getTextureGallery() {
        return textureGallery;
    }
}
