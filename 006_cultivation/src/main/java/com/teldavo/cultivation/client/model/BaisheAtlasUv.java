/*
 * Rewrites the UVs of a ModelPart's cubes in place through reflection, reaching the cube list,
 * polygon arrays and vertex fields by name with a fallback name. part scales and shifts each
 * vertex's U and V by one row of the caller's table. It then builds a replacement vertex through
 * the (Vector3f, float, float) constructor and stores it back into the polygon's array. A weak set
 * of finished cubes and lazily cached reflective handles are shared by all calls.
 */
package com.teldavo.cultivation.client.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

public final class BaisheAtlasUv {
    // Cubes whose UVs have already been remapped, so a cube is never remapped twice.
    private static final Set<ModelPart.Cube> DONE =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Resolved during class initialization, so a missing field fails on first use of the class
     * rather than inside part.
     */
    private static final Field CUBES = field(ModelPart.class, "cubes", "f_104212_");
    private static final Field POLYGONS = field(ModelPart.Cube.class, "polygons", "f_104341_");
    /**
     * Filled from the runtime classes of the first polygon and vertex seen; later polygons and
     * vertices are read with those same handles.
     */
    private static Field verticesField, posField, uField, vField;
    /**
     * Its null check also gates setup of posField, uField and vField.
     */
    private static Constructor<?> vertexConstructor;

    private BaisheAtlasUv() {}

    /**
     * Tries the first name, then the second on NoSuchFieldException. Any reflective failure,
     * including a missing second name, is wrapped in IllegalStateException carrying the first
     * name.
     */
    private static Field field(Class<?> type, String named, String srg) {
        try {
            Field f;
            try {
                f = type.getDeclaredField(named);
            } catch (NoSuchFieldException ignored) {
                f = type.getDeclaredField(srg);
            }
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Baishe atlas contract: " + named, e);
        }
    }

    public static void part(ModelPart part, int width, int height, float[][] atlas) {
        try {
            List<?> cubes = (List<?>) CUBES.get(part);
            // Rows are matched to cubes by index, so a different count throws before any cube is
            // touched.
            if (cubes.size() != atlas.length) {
                throw new IllegalStateException("Baishe atlas cube count changed");
            }
            for (int i = 0; i < atlas.length; i++) {
                var cube = (ModelPart.Cube) cubes.get(i);
                // add returns false for a cube already in the set, which skips it.
                if (!DONE.add(cube)) {
                    continue;
                }
                var uv = atlas[i];
                for (Object polygon : (Object[]) POLYGONS.get(cube)) {
                    if (polygon == null) {
                        continue;
                    }
                    if (verticesField == null) {
                        verticesField = field(polygon.getClass(), "vertices", "f_104359_");
                    }
                    Object[] vertices = (Object[]) verticesField.get(polygon);
                    for (int v = 0; v < vertices.length; v++) {
                        var vertex = vertices[v];
                        if (vertexConstructor == null) {
                            var type = vertex.getClass();
                            posField = field(type, "pos", "f_104371_");
                            uField = field(type, "u", "f_104372_");
                            vField = field(type, "v", "f_104373_");
                            vertexConstructor = type.getDeclaredConstructor(
                                    Vector3f.class, float.class, float.class);
                            vertexConstructor.setAccessible(true);
                        }
                        // Vertices are immutable, so each one is rebuilt with its remapped UV.
                        float u = uField.getFloat(vertex) * uv[2] * uv[2]
                                - (uv[2] - 1f) * uv[0] / width;
                        // uv[3] and uv[1] play the same part for V that uv[2] and uv[0] play for
                        // U, with height in place of width.
                        float tv = vField.getFloat(vertex) * uv[3] * uv[3]
                                - (uv[3] - 1f) * uv[1] / height;
                        // A 1e-4 margin on each side is allowed. Anything further throws, leaving
                        // vertices and cubes already rewritten in this call as they are.
                        if (u < -1e-4 || u > 1f + 1e-4 || tv < -1e-4 || tv > 1f + 1e-4) {
                            throw new IllegalStateException("Baishe UV outside original atlas");
                        }
                        // pos is passed through unchanged; only the two UV floats differ from the
                        // old vertex.
                        vertices[v] = vertexConstructor.newInstance(posField.get(vertex), u, tv);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception inside the vertex constructor, is
            // rethrown unchecked.
            throw new IllegalStateException("Cannot bind authored Baishe atlas", e);
        }
    }
}
