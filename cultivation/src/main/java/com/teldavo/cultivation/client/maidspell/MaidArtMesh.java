/*
 * Builds fixed unit meshes once, when the class loads, and streams them as quads into a vertex
 * consumer. Each generator collects corners as six-float arrays, a position then a normal, and
 * hands them to Mesh, which splits them into parallel position and normal arrays. draw then walks
 * the corners in order, transforms positions and normals by the caller's matrix, and adds a tint
 * and a texture coordinate for each corner. The two render types share one shader and differ only
 * in the translucent flag. Every generator adds corners four at a time, which the QUADS mode
 * needs.
 */
package com.teldavo.cultivation.client.maidspell;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Unit meshes for the maid art visuals, drawn as quads with the maid art shader. Each mesh sits
 * around the origin with radius 1 (the quad spans -1..1 in x and y), so callers place it with the
 * matrix. Solid materials write depth; translucent ones blend and do not.
 */
public final class MaidArtMesh extends RenderType {
    /** Opaque materials (0, 1 and 6). */
    public static final RenderType SOLID = type("teldavo_maid_art_solid", false);
    /** Blended materials. */
    public static final RenderType TRANSLUCENT = type("teldavo_maid_art_translucent", true);

    /**
     * 16 slices by 12 stacks gives 192 quads (768 corners); SPHERE_SMALL at 8 by 6 gives 48 quads.
     */
    public static final Mesh SPHERE = sphere(16, 12);
    public static final Mesh SPHERE_SMALL = sphere(8, 6);
    /**
     * With tube 0.25 the tube's centre circle has radius 0.75, so the surface spans 0.5 to 1.0
     * from the y axis and -0.25 to 0.25 in y; 24 segments by 8 sides gives 192 quads.
     */
    public static final Mesh TORUS = torus(24, 8, 0.25F);
    public static final Mesh QUAD = quad();
    /** An octahedron stretched along y: the ice crystal. */
    public static final Mesh CRYSTAL = spindle(6, 1.0F, 0.45F);
    /** A long thin spindle: the icicle. */
    public static final Mesh ICICLE = spindle(6, 1.6F, 0.25F);
    /** The storm's unit box (x and z -0.5..0.5, y -0.5..0.5), faces turned inward. */
    private static final Mesh BOX = box();

    /**
     * Extending RenderType lets type() call the inherited static factory and use the transparency
     * shards unqualified; this constructor only passes its arguments up.
     */
    private MaidArtMesh(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumble,
            boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumble, sort, setup, clear);
    }

    /**
     * Both types use QUADS with a buffer size of 8192 and the maid art shader; the translucent
     * flag is passed as the sorting argument and also picks which of the two inherited
     * transparency shards applies.
     */
    private static RenderType type(String name, boolean translucent) {
        return m_173215_(name, DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 8192, false, translucent,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(MaidArtShader::get))
                        .m_110685_(translucent ? f_110139_ : f_110134_)
                        .m_110691_(false));
    }

    /** A mesh: quads of four corners, each corner a position and a normal. */
    public static final class Mesh {
        /**
         * Three floats per corner, x y z, in corner order; normals uses the same layout and the
         * same index.
         */
        final float[] positions;
        final float[] normals;

        /**
         * Each corner array must hold at least six floats: indices 0 to 2 go to positions and 3 to
         * 5 to normals, both at offset i * 3. An empty list gives an empty mesh, which draw emits
         * nothing for.
         */
        Mesh(List<float[]> corners) {
            positions = new float[corners.size() * 3];
            normals = new float[corners.size() * 3];
            for (int i = 0; i < corners.size(); i++) {
                float[] c = corners.get(i);
                System.arraycopy(c, 0, positions, i * 3, 3);
                System.arraycopy(c, 3, normals, i * 3, 3);
            }
        }

        /** Number of corners (four per quad). */
        public int corners() {
            return positions.length / 3;
        }
    }

    /** Emits the mesh under the matrix, tinted by the colour. */
    public static void draw(VertexConsumer buffer, Matrix4f matrix, Mesh mesh, float red, float green, float blue,
            float alpha) {
        // One vector is reused for every corner, since transformDirection writes its result into
        // it.
        Vector3f normal = new Vector3f();
        for (int i = 0; i < mesh.corners(); i++) {
            int p = i * 3;
            // The normal is transformed as a direction, so translation is ignored. It is then
            // renormalized because the matrix may scale and spindle normals are stored
            // unnormalized; a zero-length result is left as is rather than divided by zero.
            matrix.transformDirection(mesh.normals[p], mesh.normals[p + 1], mesh.normals[p + 2], normal);
            if (normal.lengthSquared() > 0.0F) {
                normal.normalize();
            }
            // The position goes in with the matrix so the consumer applies the full transform,
            // translation included; the calls run position, colour, texture coordinate, normal,
            // end of vertex, and that order must keep matching the vertex format chosen in type.
            buffer.m_252986_(matrix, mesh.positions[p], mesh.positions[p + 1], mesh.positions[p + 2]);
            buffer.m_85950_(red, green, blue, alpha);
            // The texture coordinate depends only on the corner index: i = 0, 1, 2, 3 give (0,0),
            // (0,1), (1,1), (1,0), and the pattern repeats every four corners, matching QUAD's
            // corner order.
            buffer.m_7421_((i & 2) == 0 ? 0.0F : 1.0F, ((i + 1) & 2) == 0 ? 0.0F : 1.0F);
            buffer.m_5601_(normal.x, normal.y, normal.z);
            buffer.m_5752_();
        }
    }

    /** The storm's bounding box, seen from inside; weight is its opacity. */
    public static void stormBounds(VertexConsumer buffer, Matrix4f matrix, float weight) {
        // BOX is private, so this is the only way it is drawn: tinted white, with weight as alpha.
        draw(buffer, matrix, BOX, 1.0F, 1.0F, 1.0F, weight);
    }

    private static float[] corner(float x, float y, float z, float nx, float ny, float nz) {
        return new float[] {x, y, z, nx, ny, nz};
    }

    /**
     * phi is measured from +y, so phi 0 is the top pole (0, 1, 0) and phi PI the bottom; on a unit
     * sphere the point is its own outward normal.
     */
    private static float[] onSphere(double theta, double phi) {
        float x = (float) (Math.sin(phi) * Math.cos(theta));
        float y = (float) Math.cos(phi);
        float z = (float) (Math.sin(phi) * Math.sin(theta));
        return corner(x, y, z, x, y, z);
    }

    private static Mesh sphere(int slices, int stacks) {
        List<float[]> corners = new ArrayList<>();
        // Each stack and slice pair adds one quad; in the first and last stack two of its corners
        // land on the same pole, so those quads collapse to triangles.
        for (int j = 0; j < stacks; j++) {
            double phi0 = Math.PI * j / stacks;
            double phi1 = Math.PI * (j + 1) / stacks;
            for (int i = 0; i < slices; i++) {
                double theta0 = 2.0 * Math.PI * i / slices;
                double theta1 = 2.0 * Math.PI * (i + 1) / slices;
                corners.add(onSphere(theta0, phi0));
                corners.add(onSphere(theta0, phi1));
                corners.add(onSphere(theta1, phi1));
                corners.add(onSphere(theta1, phi0));
            }
        }
        return new Mesh(corners);
    }

    private static float[] onTorus(double u, double v, float tube) {
        // The tube's centre circle has radius 1 - tube so the outer edge reaches exactly 1; the
        // normal is the unit direction from the tube centre, and the surface point is that centre
        // plus tube times the normal.
        float ring = 1.0F - tube;
        float nx = (float) (Math.cos(v) * Math.cos(u));
        float ny = (float) Math.sin(v);
        float nz = (float) (Math.cos(v) * Math.sin(u));
        float cx = (float) (ring * Math.cos(u));
        float cz = (float) (ring * Math.sin(u));
        return corner(cx + tube * nx, tube * ny, cz + tube * nz, nx, ny, nz);
    }

    private static Mesh torus(int segments, int sides, float tube) {
        List<float[]> corners = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double u0 = 2.0 * Math.PI * i / segments;
            double u1 = 2.0 * Math.PI * (i + 1) / segments;
            for (int j = 0; j < sides; j++) {
                double v0 = 2.0 * Math.PI * j / sides;
                double v1 = 2.0 * Math.PI * (j + 1) / sides;
                corners.add(onTorus(u0, v0, tube));
                corners.add(onTorus(u0, v1, tube));
                corners.add(onTorus(u1, v1, tube));
                corners.add(onTorus(u1, v0, tube));
            }
        }
        return new Mesh(corners);
    }

    private static Mesh quad() {
        List<float[]> corners = new ArrayList<>();
        corners.add(corner(-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        corners.add(corner(-1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        corners.add(corner(1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        corners.add(corner(1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        return new Mesh(corners);
    }

    /** A double cone along y: tips at +-height, a ring of the given radius at y 0. */
    private static Mesh spindle(int sides, float height, float radius) {
        List<float[]> corners = new ArrayList<>();
        for (int i = 0; i < sides; i++) {
            double a0 = 2.0 * Math.PI * i / sides;
            double a1 = 2.0 * Math.PI * (i + 1) / sides;
            // Ring corners are scaled by radius; mx and mz are the unit direction of the side's
            // middle angle and give the flat normal shared by both faces of this side.
            float x0 = (float) Math.cos(a0) * radius, z0 = (float) Math.sin(a0) * radius;
            float x1 = (float) Math.cos(a1) * radius, z1 = (float) Math.sin(a1) * radius;
            float mx = (float) Math.cos((a0 + a1) / 2.0), mz = (float) Math.sin((a0 + a1) / 2.0);
            // Each face is a quad with its first two corners both at the tip.
            for (float tip : new float[] {height, -height}) {
                // ny = radius / height tilts the normal to stand perpendicular to the slanted
                // face, which rises height over a run of radius; for ICICLE 0.25 / 1.6 = 0.15625.
                // The sign points it up for the top tip and down for the bottom, and draw
                // normalizes it.
                float ny = Math.signum(tip) * radius / height;
                corners.add(corner(0.0F, tip, 0.0F, mx, ny, mz));
                corners.add(corner(0.0F, tip, 0.0F, mx, ny, mz));
                // For the lower tip the two ring corners are swapped, because mirroring in y
                // reverses the corners' order as seen from outside.
                corners.add(corner(tip > 0.0F ? x0 : x1, 0.0F, tip > 0.0F ? z0 : z1, mx, ny, mz));
                corners.add(corner(tip > 0.0F ? x1 : x0, 0.0F, tip > 0.0F ? z1 : z0, mx, ny, mz));
            }
        }
        return new Mesh(corners);
    }

    private static Mesh box() {
        List<float[]> corners = new ArrayList<>();
        float h = 0.5F;
        // Each face's normal points inward.
        float[][][] faces = {
            {{-h, -h, -h}, {h, -h, -h}, {h, -h, h}, {-h, -h, h}, {0, 1, 0}},
            {{-h, h, -h}, {-h, h, h}, {h, h, h}, {h, h, -h}, {0, -1, 0}},
            {{-h, -h, -h}, {-h, h, -h}, {h, h, -h}, {h, -h, -h}, {0, 0, 1}},
            {{-h, -h, h}, {h, -h, h}, {h, h, h}, {-h, h, h}, {0, 0, -1}},
            {{-h, -h, -h}, {-h, -h, h}, {-h, h, h}, {-h, h, -h}, {1, 0, 0}},
            {{h, -h, -h}, {h, h, -h}, {h, h, h}, {h, -h, h}, {-1, 0, 0}},
        };
        // Each face row holds four corners and then, at index 4, the inward normal that all four
        // corners take.
        for (float[][] face : faces) {
            float[] n = face[4];
            for (int i = 0; i < 4; i++) {
                corners.add(corner(face[i][0], face[i][1], face[i][2], n[0], n[1], n[2]));
            }
        }
        return new Mesh(corners);
    }
}
