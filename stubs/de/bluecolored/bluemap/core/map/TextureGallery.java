package de.bluecolored.bluemap.core.map;

import de.bluecolored.bluemap.core.resources.pack.resourcepack.ResourcePack;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for BlueMap's texture gallery: a lasting index for every texture of the packs put in. */
public class TextureGallery {
    private final Map<String, Integer> ordinals = new HashMap<>();

    public synchronized void put(ResourcePack resourcePack) {
        for (String texture : resourcePack.getTextures().keySet()) {
            ordinals.putIfAbsent(texture, ordinals.size());
        }
    }
}
