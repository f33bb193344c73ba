package net.minecraft.nbt;

import java.io.Serializable;

/** Stand-in for Minecraft's tag: a value that saved data is written as. */
public interface Tag extends Serializable {
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    int getId();
}
