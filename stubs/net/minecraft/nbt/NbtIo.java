package net.minecraft.nbt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Minecraft's tag file I/O; the file holds the compound in Java serialisation. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (ObjectOutputStream output = new ObjectOutputStream(Files.newOutputStream(file))) {
            output.writeObject(tag);
        }
    }

    /**
     * Only reads this stub's own files; a real NBT file throws IOException.
     */
    public static CompoundTag read(Path file) throws IOException {
        try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(file))) {
            return (CompoundTag) input.readObject();
        } catch (ClassNotFoundException failure) {
            throw new IOException(failure);
        }
    }
}
