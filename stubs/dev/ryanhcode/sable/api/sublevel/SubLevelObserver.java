package dev.ryanhcode.sable.api.sublevel;

/** Stand-in for Sable's listener on a container's sublevels. */
public interface SubLevelObserver {
    void onSubLevelAdded(SubLevel subLevel);

    void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason);
}
