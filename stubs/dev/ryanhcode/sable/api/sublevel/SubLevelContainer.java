package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

/**
 * Stand-in for Sable's sublevel container: the sublevels of one level, and the observers that
 * it tells when the host adds or removes one.
 */
public class SubLevelContainer {
    private final List<SubLevel> subLevels = new ArrayList<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();

    /**
     * The container is kept on a public field of this stub's Level, a field that vanilla
     * Minecraft's Level does not have.
     */
    public static synchronized SubLevelContainer getContainer(Level level) {
        if (level.sableContainer == null) {
            level.sableContainer = new SubLevelContainer();
        }
        return (SubLevelContainer) level.sableContainer;
    }

    public List<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public void add(SubLevel subLevel) {
        subLevels.add(subLevel);
        observers.forEach(observer -> observer.onSubLevelAdded(subLevel));
    }

    public void remove(SubLevel subLevel, SubLevelRemovalReason reason) {
        subLevels.remove(subLevel);
        subLevel.markRemoved();
        observers.forEach(observer -> observer.onSubLevelRemoved(subLevel, reason));
    }
}
