package com.teldavo.cultivation.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/** True only while an Iris shader pack is in use. */
public final class ShaderPackState {
    private ShaderPackState() {}

    /**
     * Resolved once when the class loads. Null means no supported API was found, and active then
     * always returns false.
     */
    private static MethodHandle shaderPackQuery = findShaderPackQuery();

    private static MethodHandle findShaderPackQuery() {
        // Tried in order, and the first name that resolves is used.
        String[] apiClassNames = {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"};
        for (String name : apiClassNames) {
            try {
                Class<?> api = Class.forName(name);
                // Binds the query to the singleton, so the handle takes no arguments.
                return MethodHandles.publicLookup()
                    .unreflect(api.getMethod("isShaderPackInUse"))
                    .bindTo(api.getMethod("getInstance").invoke(null));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Not present under this package name; try the next one.
            }
        }
        return null;
    }

    public static boolean active() {
        if (shaderPackQuery == null) return false;
        try {
            // The boolean cast gives invokeExact the handle's exact return type.
            return (boolean) shaderPackQuery.invokeExact();
        } catch (Throwable unavailable) {
            // Stop querying after a failure and fall back to the vanilla path.
            shaderPackQuery = null;
            return false;
        }
    }
}
