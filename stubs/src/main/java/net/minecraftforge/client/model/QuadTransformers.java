// Stand-in for Forge's QuadTransformers: ready-made quad transformers; applying(transform) moves each vertex position by the transform.
package net.minecraftforge.client.model;

import com.mojang.math.Transformation;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class QuadTransformers {
    private QuadTransformers() {
    }

    /** applying(transform): vertex positions (the first three values of each vertex, as float bits) go through the transform */
    public static IQuadTransformer applying(Transformation transform) {
        Matrix4f matrix = transform.matrix();
        return quad -> {
            int[] vertices = quad.m_111303_().clone();
            int stride = vertices.length / 4;
            for (int v = 0; v < 4 && stride >= 3; v++) {
                int at = v * stride;
                Vector4f p = new Vector4f(Float.intBitsToFloat(vertices[at]), Float.intBitsToFloat(vertices[at + 1]),
                        Float.intBitsToFloat(vertices[at + 2]), 1.0F);
                matrix.transform(p);
                vertices[at] = Float.floatToRawIntBits(p.x());
                vertices[at + 1] = Float.floatToRawIntBits(p.y());
                vertices[at + 2] = Float.floatToRawIntBits(p.z());
            }
            return quad.withVertices(vertices);
        };
    }
}
