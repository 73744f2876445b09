/*
 * Deforms armour model parts so they follow a posed body. The first emit for a part reads its cube
 * polygons by reflection into cached Face records. Every emit then splits each face at the cut
 * height with clip, maps each half through one bone frame from the binding, and writes the result
 * as quads. The cache is a WeakHashMap keyed by part, so an entry can vanish once its part is no
 * longer referenced elsewhere, and clear empties it.
 */
package com.teldavo.cultivation.client.hantian;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Body-shape skinning for armour parts.
 *
 * <p>Each face of a part is clipped at a cut height (3 pixels for arms, 6 otherwise); the upper
 * and lower portions are transformed by separate pose bones, with their normals transformed
 * alongside.
 */
public final class HantianArmorMeshes {

    private record Vertex(Vector3f p, float u, float v) {
        /**
         * Linear interpolation of both position and UV: t = 0 gives a copy of this vertex, t = 1
         * gives one equal to b, and t = 0.5 gives the midpoint.
         */
        Vertex mix(Vertex b, float t) {
            return new Vertex(new Vector3f(p).lerp(b.p, t), u + (b.u - u) * t, v + (b.v - v) * t);
        }
    }

    private record Face(List<Vertex> vertices, Vector3f normal) {}

    private static final Map<ModelPart, List<Face>> CACHE = new WeakHashMap<>();
    /**
     * Resolved while the class initialises. If neither name exists, field throws and the class
     * fails to load, rather than failing during rendering.
     */
    private static final Field CUBES = field(ModelPart.class, "cubes", "f_104212_");
    private static final Field POLYGONS = field(ModelPart.Cube.class, "polygons", "f_104341_");
    private HantianArmorMeshes() {}

    /**
     * Tries the readable name first and falls back to the second name; the field is made
     * accessible before it is returned.
     */
    private static Field field(Class<?> owner, String named, String srg) {
        try {
            Field field;
            try {
                field = owner.getDeclaredField(named);
            } catch (NoSuchFieldException missingNamed) {
                field = owner.getDeclaredField(srg);
            }
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Body armor mesh contract: " + owner.getName() + "." + named, ex);
        }
    }

    /**
     * Copies each polygon's vertex positions, UVs and normal into new vectors, so later clipping
     * never writes to the model's own data. Null polygon slots are skipped. The polygon and vertex
     * fields are looked up from each object's runtime class.
     */
    private static List<Face> read(ModelPart part) {
        List<Face> result = new ArrayList<>();
        try {
            for (Object cube : (List<?>) CUBES.get(part)) {
                for (Object poly : (Object[]) POLYGONS.get(cube)) {
                    if (poly == null) {
                        continue;
                    }
                    Class<?> polyType = poly.getClass();
                    List<Vertex> vertices = new ArrayList<>();
                    for (Object corner : (Object[]) field(polyType, "vertices", "f_104359_").get(poly)) {
                        Class<?> cornerType = corner.getClass();
                        vertices.add(new Vertex(
                                new Vector3f((Vector3f) field(cornerType, "pos", "f_104371_").get(corner)),
                                field(cornerType, "u", "f_104372_").getFloat(corner),
                                field(cornerType, "v", "f_104373_").getFloat(corner)));
                    }
                    result.add(new Face(List.copyOf(vertices),
                            new Vector3f((Vector3f) field(polyType, "normal", "f_104360_").get(poly))));
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot read armor mesh", ex);
        }
        return List.copyOf(result);
    }

    public static void emit(
            ModelPart part,
            HantianPose.Binding binding,
            boolean arms,
            boolean right,
            PoseStack pose,
            VertexConsumer out,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        float cut = arms ? 3.0F : 6.0F;
        // computeIfAbsent calls read only for a part that is not cached yet.
        for (Face face : CACHE.computeIfAbsent(part, HantianArmorMeshes::read)) {
            for (int half = 0; half < 2; half++) {
                // Half 0 keeps vertices with y at or below the cut, and half 1 keeps those at or
                // above it. A face lying wholly on one side yields fewer than three vertices for
                // the other half, so that half is skipped.
                List<Vertex> clipped = clip(face.vertices, cut, half == 0);
                if (clipped.size() < 3) {
                    continue;
                }
                // Above the cut, arms use bone 3 (right) or 4 (left) and other parts use 5 or 6.
                // Below the cut, every part uses 7 (right) or 8 (left).
                int bone = half == 0
                        ? arms ? (right ? 3 : 4) : (right ? 5 : 6)
                        : (right ? 7 : 8);
                Matrix4f frame = binding.frames()[bone];
                // Y and Z are negated before the frame transform and again when written out, the
                // same flips that positions get.
                Vector3f normal = frame.transformDirection(new Vector3f(
                        face.normal.x, -face.normal.y, -face.normal.z)).normalize();
                // Fan triangulation: each triangle (0, i, i+1) is written as a quad whose last
                // vertex repeats. A five-vertex clipped face therefore produces three quads, or
                // twelve vertices.
                for (int i = 1; i < clipped.size() - 1; i++) {
                    for (int index : new int[] {0, i, i + 1, i + 1}) {
                        Vertex vertex = clipped.get(index);
                        // Pixel height in the bone's frame. Upper halves use the negated y,
                        // shifted by -2 for arms. Lower halves are measured from the cut: a body
                        // vertex at y = 9 with cut 6 gives -3 pixels, or -3/16 after the division.
                        float yPixel = half == 0 ? -vertex.p.y - (arms ? 2 : 0) : -vertex.p.y + cut;
                        Vector3f pixel = new Vector3f(vertex.p.x / 16.0F, yPixel / 16.0F,
                                -vertex.p.z / 16.0F);
                        pixel = frame.transformPosition(pixel);
                        // Non-arm parts get an x offset of 0.1 pixel after the transform, positive
                        // for the right side and negative for the left.
                        if (!arms) {
                            pixel.x += (right ? 0.1F : -0.1F) / 16.0F;
                        }
                        // Written with y as 1.5 minus the transformed y and with z negated,
                        // through the current pose stack matrices.
                        out.m_252986_(pose.m_85850_().m_252922_(), pixel.x, 1.5F - pixel.y,
                                        -pixel.z)
                                .m_85950_(red, green, blue, alpha)
                                .m_7421_(vertex.u, vertex.v)
                                .m_86008_(overlay)
                                .m_85969_(light)
                                .m_252939_(pose.m_85850_().m_252943_(), normal.x, -normal.y,
                                        -normal.z)
                                .m_5752_();
                    }
                }
            }
        }
    }

    /**
     * Clips a polygon against the plane y = cut, walking each edge from the previous vertex; a
     * vertex exactly on the cut counts as inside for both halves. Where an edge crosses, the
     * crossing point is inserted: from y = 4 to y = 10 with cut 6, t = 2/6 and the new vertex sits
     * at y = 6. The divisor cannot be zero, because a crossing needs one end on each side.
     */
    private static List<Vertex> clip(List<Vertex> polygon, float cut, boolean upper) {
        List<Vertex> result = new ArrayList<>();
        Vertex previous = polygon.get(polygon.size() - 1);
        boolean insideBefore = upper ? previous.p.y <= cut : previous.p.y >= cut;
        for (Vertex current : polygon) {
            boolean inside = upper ? current.p.y <= cut : current.p.y >= cut;
            if (inside != insideBefore) {
                float t = (cut - previous.p.y) / (current.p.y - previous.p.y);
                result.add(previous.mix(current, t));
            }
            if (inside) {
                result.add(current);
            }
            previous = current;
            insideBefore = inside;
        }
        return result;
    }

    /**
     * Forces every part to be read again on its next emit.
     */
    public static void clear() {
        CACHE.clear();
    }
}
