package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's list tag: tags in order. */
public class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public int getId() {
        return TAG_LIST;
    }

    public boolean add(Tag tag) {
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    /** Gives an empty compound where the element is not one. */
    public CompoundTag getCompound(int index) {
        return tags.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    boolean holds(int elementType) {
        return tags.stream().allMatch(tag -> tag.getId() == elementType);
    }
}
