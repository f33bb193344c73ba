package dev.ryanhcode.sable.api.sublevel;

/** Stand-in for why Sable removes a sublevel: destroyed for good, or only unloaded. */
public enum SubLevelRemovalReason {
    REMOVED,
    UNLOADED
}
