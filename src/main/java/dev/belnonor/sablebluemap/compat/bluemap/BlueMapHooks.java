/*
 * Forwards each call to the bridge class, looked up by name, whenever BlueMap is loaded, so
 * callers can use these methods whether or not BlueMap is installed. Without BlueMap every call
 * does nothing, and queuePreview returns false. A reflection or linkage failure is logged as an
 * error and swallowed, and queuePreview then also returns false.
 */
package dev.belnonor.sablebluemap.compat.bluemap;

import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional-dependency boundary. These methods do not reference BlueMap API types,
 * preventing the JVM from resolving BlueMap classes unless the mod is present.
 */
public final class BlueMapHooks {
    private static final String BRIDGE = "dev.belnonor.sablebluemap.compat.bluemap.BlueMapBridge";
    private static final Logger LOGGER = LoggerFactory.getLogger("SableBlueMap");

    private BlueMapHooks() {
    }

    public static void registerIfAvailable() {
        if (ModList.get().isLoaded("bluemap")) {
            // An empty parameter array selects the bridge's no-argument method.
            invoke("registerListeners", new Class<?>[]{});
        }
    }

    public static void publish(final VesselSnapshot snapshot) {
        if (ModList.get().isLoaded("bluemap")) {
            // getMethod finds only public methods, so these exact types pick the matching public
            // publish overload.
            invoke("publish", new Class<?>[]{VesselSnapshot.class}, snapshot);
        }
    }

    public static void publish(final VesselSnapshot snapshot, final byte[] iconPng) {
        if (ModList.get().isLoaded("bluemap")) {
            invoke("publish", new Class<?>[]{VesselSnapshot.class, byte[].class}, snapshot, iconPng);
        }
    }

    public static void remove(final UUID id) {
        if (ModList.get().isLoaded("bluemap")) {
            invoke("remove", new Class<?>[]{UUID.class}, id);
        }
    }

    public static boolean queuePreview(
            final Object sublevel,
            final VesselSnapshot vessel,
            final ServerLevel parentLevel
    ) {
        if (!ModList.get().isLoaded("bluemap")) {
            return false;
        }
        try {
            // Loaded with initialization, so the bridge's static state, including its executor
            // thread pool, is created on the first call that gets here.
            final Class<?> bridgeType = Class.forName(BRIDGE, true, BlueMapHooks.class.getClassLoader());
            final Method method = bridgeType.getMethod(
                    "queuePreview", Object.class, VesselSnapshot.class, ServerLevel.class);
            // An exception thrown inside the bridge arrives as InvocationTargetException and ends
            // up in the catch below; the Boolean result is unboxed.
            return (Boolean) method.invoke(null, sublevel, vessel, parentLevel);
        } catch (final ReflectiveOperationException | LinkageError exception) {
            LOGGER.error("BlueMap bridge call failed: queuePreview", exception);
            return false;
        }
    }

    private static void invoke(
            final String methodName,
            final Class<?>[] parameterTypes,
            final Object... arguments
    ) {
        try {
            final Class<?> bridgeType = Class.forName(BRIDGE, true, BlueMapHooks.class.getClassLoader());
            final Method method = bridgeType.getMethod(methodName, parameterTypes);
            // The bridge methods are static, so the receiver is null.
            method.invoke(null, arguments);
        } catch (final ReflectiveOperationException | LinkageError exception) {
            LOGGER.error("BlueMap bridge call failed: {}", methodName, exception);
        }
    }
}
