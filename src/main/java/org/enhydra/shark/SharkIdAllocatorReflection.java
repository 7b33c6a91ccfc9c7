/*
 * Exposes the private caches and cache-refresh methods of the DODS object id allocator and of the
 * DODSUtilities counter caches to this package through reflection. All Field and Method handles
 * are resolved together, made accessible, and stored in one lazily built Handles object that every
 * accessor goes through. Calling init early surfaces a missing member at startup rather than at
 * the first accessor call. Allocator accessors take the allocator instance, while counter
 * accessors read static fields.
 */
package org.enhydra.shark;

import com.lutris.appserver.server.sql.standard.StandardObjectIdAllocator;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.prinevik.commons.util.LogUtil;

public final class SharkIdAllocatorReflection {

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully built Handles. It stays
     * null until a build succeeds.
     */
    private static volatile Handles handles;

    // Private fields and methods of the id allocator and DODSUtilities, made accessible once
    private static final class Handles {
        final Field   allocNext;
        final Field   allocMax;
        final Field   allocOidMinValue;
        final Method  allocUpdateCache;
        final Field   counterMax;
        final Field   counterCurrent;
        final Field   counterNext;
        final Method  dodsUpdateCaches;

        Handles() throws ReflectiveOperationException {
            Class<?> alloc = StandardObjectIdAllocator.class;
            // Looked up by name with initialize set to false, so loading the class here does not
            // run its static initializers. A missing class makes the Handles build fail with
            // ClassNotFoundException.
            Class<?> dods  = Class.forName("org.enhydra.shark.utilities.dods.DODSUtilities",
                                        false, SharkIdAllocatorReflection.class.getClassLoader());

            // An absent member throws NoSuchFieldException or NoSuchMethodException and aborts
            // construction, so a partially filled Handles is never stored.
            allocNext        = open(alloc.getDeclaredField("next"));
            allocMax         = open(alloc.getDeclaredField("max"));
            allocOidMinValue = open(alloc.getDeclaredField("oidMinValue"));
            allocUpdateCache = open(alloc.getDeclaredMethod("updateCache", String.class));

            counterMax       = open(dods.getDeclaredField("counterCachesMax"));
            counterCurrent   = open(dods.getDeclaredField("counterCachesCurrent"));
            counterNext      = open(dods.getDeclaredField("counterCachesNext"));
            dodsUpdateCaches = open(dods.getDeclaredMethod("updateCaches", String.class));
        }

        /**
         * Returns its argument so that lookup and setAccessible fit in one assignment.
         */
        private static <T extends AccessibleObject> T open(T m) {
            m.setAccessible(true);
            return m;
        }
    }

    /**
     * Forces the one-time reflective lookup so that any failure throws here.
     */
    public static void init() throws ReflectiveOperationException {
        handles();
        LogUtil.info(SharkIdAllocatorReflection.class.getName(),
                "Shark id-allocator reflective handles initialised");
    }

    /**
     * Only the first calls take the class lock. The second check under the lock stops concurrent
     * first callers from each building and publishing their own Handles. If the constructor
     * throws, nothing is stored and the next call retries.
     */
    private static Handles handles() throws ReflectiveOperationException {
        Handles h = handles;
        if (h == null) {
            synchronized (SharkIdAllocatorReflection.class) {
                h = handles;
                if (h == null) {
                    h = new Handles();
                    handles = h;
                }
            }
        }
        return h;
    }

    static Map allocatorNext(Object allocator) throws Exception { return (Map) handles().allocNext.get(allocator); }

    static Map allocatorMax(Object allocator) throws Exception { return (Map) handles().allocMax.get(allocator); }

    static String allocatorOidMinValue(Object allocator) throws Exception { return (String) handles().allocOidMinValue.get(allocator); }

    /**
     * Passes null as the single String argument of updateCache.
     */
    static void allocatorUpdateCache(Object allocator) throws Exception { invoke(handles().allocUpdateCache, allocator, null); }

    /**
     * These are static fields, so get receives null as its target.
     */
    static Map counterCachesMax() throws Exception { return (Map) handles().counterMax.get(null); }

    static Map counterCachesCurrent() throws Exception { return (Map) handles().counterCurrent.get(null); }

    static Map counterCachesNext() throws Exception { return (Map) handles().counterNext.get(null); }

    static void dodsUpdateCaches(String objectName) throws Exception { invoke(handles().dodsUpdateCaches, null, objectName); }

    // Rethrows the invoked method's own exception instead of the reflective wrapper
    private static void invoke(Method m, Object target, Object arg) throws Exception {
        try {
            m.invoke(target, arg);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method reaches the caller as itself rather
            // than wrapped in InvocationTargetException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // Reached only when the cause is neither an Exception nor an Error.
            throw e;
        }
    }

    private SharkIdAllocatorReflection() {}
}
