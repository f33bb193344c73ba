/*
 * Reads Sable sublevels out of a server level through reflection and turns each live one into a
 * VesselSnapshot, optionally paired with a PNG preview. snapshot finds the level's container and
 * attaches one lifecycle observer per container. The observer map is static and shared by every
 * SableBridge instance. snapshot then samples each sublevel through snapshotOne. Preview work is
 * limited by a per-instance set of ids already previewed. resetPreviewCache clears both that set
 * and the observer map, and forgetPreview lets one id be previewed again. Observer callbacks
 * forward add, destroy and unload events to SableSubLevelTracker.
 */
package dev.belnonor.sablebluemap.compat.sable;

import dev.belnonor.sablebluemap.compat.bluemap.BlueMapHooks;
import dev.belnonor.sablebluemap.config.SableBlueMapConfig;
import dev.belnonor.sablebluemap.vessel.VesselPreviewRenderer;
import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains immutable vessel snapshots through Sable's public sublevel API.
 *
 * <p>All Sable types are resolved at runtime so this class can be compiled and loaded without
 * requiring Sable's classes to be present on the runtime classpath.</p>
 */
public final class SableBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("SableBlueMap");
    private static final String CONTAINER_CLASS = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    private static final String OBSERVER_CLASS = "dev.ryanhcode.sable.api.sublevel.SubLevelObserver";
    /**
     * Keyed by object identity rather than equals, so each container object gets exactly one
     * observer; every access synchronizes on the map itself.
     */
    private static final IdentityHashMap<Object, Object> ATTACHED_OBSERVERS = new IdentityHashMap<>();

    /** Preview capture is expensive; remember what has already been rendered. */
    private final Set<UUID> previewedSublevels = new HashSet<>();

    /**
     * Returns an empty list when the container class cannot be found through the level's class
     * loader, when the level has no container, or when getAllSubLevels returns something other
     * than a collection. Any other reflective failure becomes an IllegalStateException, which the
     * tracker catches per dimension. Sublevels that snapshotOne rejects are left out, and the rest
     * keep the collection's order.
     */
    public List<CapturedVessel> snapshot(ServerLevel level, boolean renderPreviews) {
        try {
            // Passing false loads the class without running its static initializer; a missing
            // class lands in the ClassNotFoundException branch below.
            Class<?> containerType = Class.forName(CONTAINER_CLASS, false, level.getClass().getClassLoader());
            Object container = invokeHandle(MethodHandles.publicLookup()
                            .findStatic(containerType, "getContainer", MethodType.methodType(containerType, Level.class)),
                    level);
            if (container == null) {
                return List.of();
            }
            // Attaching is idempotent per container, so calling it on every scan only costs a map
            // lookup after the first time.
            attachObserver(container, level);
            Object sublevels = invokeHandle(MethodHandles.publicLookup()
                    .findVirtual(containerType, "getAllSubLevels", MethodType.methodType(List.class)), container);
            // The pattern match also rejects null.
            if (!(sublevels instanceof Collection<?> collection)) {
                return List.of();
            }

            List<CapturedVessel> result = new ArrayList<>(collection.size());
            for (Object sublevel : collection) {
                VesselSnapshot snapshot = snapshotOne(sublevel, level);
                if (snapshot == null) {
                    continue;
                }

                byte[] iconPng = null;
                // A preview is attempted only for vessels the config would show, and only on a
                // refresh scan or when the id is not yet in the previewed set. For example, with
                // renderPreviews false and the id already recorded, iconPng stays null.
                if (SableBlueMapConfig.shouldShow(snapshot)
                        && (renderPreviews || !previewedSublevels.contains(snapshot.id()))) {
                    // The id is recorded before rendering, so a render that throws is not retried
                    // on every scan; it is retried only on the next refresh scan or after
                    // forgetPreview.
                    previewedSublevels.add(snapshot.id());
                    try {
                        // Fall back to rendering the preview here when BlueMap does not queue it.
                        boolean queued = BlueMapHooks.queuePreview(sublevel, snapshot, level);
                        // When BlueMap accepted the job, iconPng stays null and the vessel is
                        // returned without an inline icon.
                        if (!queued) {
                            iconPng = VesselPreviewRenderer.render(sublevel, level);
                        }
                    } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError failure) {
                        // A failed preview is only logged, and the vessel is still added below
                        // without an icon.
                        LOGGER.warn("Could not render a preview for Sable sublevel {}", snapshot.id(), failure);
                    }
                }
                result.add(new CapturedVessel(snapshot, iconPng));
            }
            return result;
        } catch (ClassNotFoundException absent) {
            return List.of();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            throw new IllegalStateException("Could not read the Sable sublevel API", failure);
        }
    }

    /**
     * Called when a server starts. The observers attached to the last server's containers hold
     * their levels, so they are dropped too; the next scan attaches to the new containers.
     */
    public void resetPreviewCache() {
        previewedSublevels.clear();
        synchronized (ATTACHED_OBSERVERS) {
            ATTACHED_OBSERVERS.clear();
        }
    }

    public void forgetPreview(UUID id) {
        // Lets the next scan render this id again if the vessel is shown.
        previewedSublevels.remove(id);
    }

    private void attachObserver(Object container, ServerLevel level) {
        // The check and the attach happen under one lock, so two threads cannot both add an
        // observer to the same container.
        synchronized (ATTACHED_OBSERVERS) {
            if (ATTACHED_OBSERVERS.containsKey(container)) {
                return;
            }
            try {
                ClassLoader sableLoader = container.getClass().getClassLoader();
                Class<?> observerType = Class.forName(OBSERVER_CLASS, false, sableLoader);
                // The observer is a dynamic proxy defined in Sable's class loader and bound to
                // this level. Each call on it goes through this handler, and any exception from a
                // callback is logged rather than thrown back into Sable.
                Object observer = Proxy.newProxyInstance(sableLoader, new Class<?>[]{observerType}, (proxy, method, args) -> {
                    try {
                        // The single argument is the new sublevel; it is sampled like a scanned
                        // one and forwarded only if snapshotOne accepts it.
                        if (method.getName().equals("onSubLevelAdded") && args != null && args.length == 1) {
                            VesselSnapshot snapshot = snapshotOne(args[0], level);
                            if (snapshot != null) SableSubLevelTracker.onSubLevelAdded(snapshot);
                        } else if (method.getName().equals("onSubLevelRemoved") && args != null && args.length == 2) {
                            // The first argument is the sublevel and the second the removal
                            // reason, which is compared by its string form.
                            UUID id = (UUID) invoke(args[0].getClass(), args[0], "getUniqueId");
                            String reason = String.valueOf(args[1]);
                            // "REMOVED" erases the vessel everywhere; any other reason keeps it as
                            // an unloaded entry.
                            if ("REMOVED".equals(reason)) SableSubLevelTracker.onSubLevelDestroyed(id);
                            else SableSubLevelTracker.onSubLevelUnloaded(id);
                        }
                    } catch (Throwable failure) {
                        LOGGER.error("Sable lifecycle callback failed for {}", level.dimension().location(), failure);
                    }
                    // Object methods are answered here so the proxy works in identity-based
                    // storage and logs; every other call gets null, which is the result for a void
                    // method.
                    if (method.getName().equals("toString")) return "SableBlueMapObserver[" + level.dimension().location() + "]";
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return null;
                });
                invokeHandle(MethodHandles.publicLookup().findVirtual(container.getClass(), "addObserver",
                        MethodType.methodType(void.class, observerType)), container, observer);
                // Recorded only after addObserver succeeds, so a failed attach is attempted again
                // on the next scan.
                ATTACHED_OBSERVERS.put(container, observer);
            } catch (ReflectiveOperationException | LinkageError failure) {
                // This is thrown inside snapshot's try block, so it reaches callers rewrapped by
                // snapshot's own catch.
                throw new IllegalStateException("Could not attach the Sable lifecycle observer", failure);
            }
        }
    }

    /**
     * Returns null for a removed sublevel, a null id or a null bounding box. The position is the
     * box midpoint, so minX 10 and maxX 20 give x 15. The snapshot is marked loaded and stamped
     * with the current time.
     */
    private VesselSnapshot snapshotOne(Object sublevel, ServerLevel level) throws ReflectiveOperationException {
        Class<?> type = sublevel.getClass();
        if ((Boolean) invoke(type, sublevel, "isRemoved")) {
            return null;
        }

        UUID id = (UUID) invoke(type, sublevel, "getUniqueId");
        if (id == null) {
            return null;
        }
        String name = (String) invoke(type, sublevel, "getName");
        Object bounds = invoke(type, sublevel, "boundingBox");
        if (bounds == null) {
            return null;
        }
        // Each bound is read through its accessor and widened from whatever Number type it returns
        // to a double.
        double minX = number(bounds, "minX"), minY = number(bounds, "minY"), minZ = number(bounds, "minZ");
        double maxX = number(bounds, "maxX"), maxY = number(bounds, "maxY"), maxZ = number(bounds, "maxZ");
        // The dimension is stored as the string form of the level's dimension key location.
        return new VesselSnapshot(id, level.dimension().location().toString(), name,
                (minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5,
                minX, minY, minZ, maxX, maxY, maxZ, true, System.currentTimeMillis());
    }

    private static Object invoke(Class<?> owner, Object instance, String name) throws ReflectiveOperationException {
        // getMethod finds public no-argument methods only, including inherited ones.
        Method method = owner.getMethod(name);
        return method.invoke(instance);
    }

    /**
     * Unchecked exceptions and errors pass through unchanged, while any checked Throwable is
     * wrapped, so callers only deal with ReflectiveOperationException.
     */
    private static Object invokeHandle(MethodHandle handle, Object... arguments) throws ReflectiveOperationException {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new ReflectiveOperationException(failure);
        }
    }

    private static double number(Object owner, String method) throws ReflectiveOperationException {
        return ((Number) invoke(owner.getClass(), owner, method)).doubleValue();
    }

    /**
     * This probe uses the thread context class loader, whereas snapshot resolves the same class
     * through the level's loader; a LinkageError also counts as unavailable.
     */
    public static boolean isAvailable() {
        try {
            Class.forName(CONTAINER_CLASS, false, Thread.currentThread().getContextClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
