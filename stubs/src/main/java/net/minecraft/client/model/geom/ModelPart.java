// Stand-in for Minecraft's ModelPart: a baked part (boxes, pose, scale, visibility, named children); drawing emits its box faces.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    /** x (pivot) */
    public float f_104200_;
    /** y (pivot) */
    public float f_104201_;
    /** z (pivot) */
    public float f_104202_;
    /** xRot (radians) */
    public float f_104203_;
    /** yRot (radians) */
    public float f_104204_;
    /** zRot (radians) */
    public float f_104205_;
    /** xScale */
    public float f_233553_ = 1.0F;
    /** yScale */
    public float f_233554_ = 1.0F;
    /** zScale */
    public float f_233555_ = 1.0F;
    /** visible: false hides the part and its children. */
    public boolean f_104207_ = true;
    /** skipDraw: true skips this part's own boxes but still draws its children. */
    public boolean f_233556_;

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Sets the pose this part was built with and puts the part in it (used when baking). */
    public void applyBakedPose(PartPose pose) {
        this.initialPose = pose;
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
    }

    /** getInitialPose: the pose the part was built with. */
    public PartPose m_233566_() {
        return initialPose;
    }

    /** resetPose: back to the built pose, unscaled. */
    public void m_233569_() {
        applyBakedPose(initialPose);
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    /** copyFrom: takes the other part's pose and scale. */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    /** getChild: the named child; throws when there is none. */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** The first part of that name anywhere below this one (breadth first), or empty. */
    public java.util.Optional<ModelPart> descendantNamed(String name) {
        java.util.ArrayDeque<ModelPart> queue = new java.util.ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            ModelPart part = queue.poll();
            ModelPart hit = part.children.get(name);
            if (hit != null) {
                return java.util.Optional.of(hit);
            }
            queue.addAll(part.children.values());
        }
        return java.util.Optional.empty();
    }

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    /** setRotation */
    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    /** getAllParts: this part and every descendant. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** translateAndRotate: moves the pose to this part's pivot (1/16 units), rotation and scale. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** render: emits every visible box face to the consumer, tinted by the colour. */
    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                          float red, float green, float blue, float alpha) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normalMatrix = pose.m_85850_().m_252943_();
            for (Cube cube : cubes) {
                for (Polygon polygon : cube.polygons) {
                    Vector3f n = normalMatrix.transform(new Vector3f(polygon.normal));
                    for (Vertex vertex : polygon.vertices) {
                        Vector4f p = matrix.transform(new Vector4f(vertex.pos.x() / 16.0F,
                                vertex.pos.y() / 16.0F, vertex.pos.z() / 16.0F, 1.0F));
                        consumer.m_5954_(p.x(), p.y(), p.z(), red, green, blue, alpha, vertex.u, vertex.v,
                                overlay, light, n.x(), n.y(), n.z());
                    }
                }
            }
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }

    /** One baked box: six textured faces. */
    public static class Cube {
        private final Polygon[] polygons;
        /** minX, minY, minZ: the box's low corner (grown) */
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        /** maxX, maxY, maxZ: the box's high corner (grown) */
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this(texU, texV, x, y, z, width, height, depth, growX, growY, growZ, mirror, texWidth, texHeight,
                    java.util.EnumSet.allOf(net.minecraft.core.Direction.class));
        }

        /** A box with only the listed faces (down, up, west, north, east, south by their Direction). */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    java.util.Set<net.minecraft.core.Direction> visibleFaces) {
            float minX = x - growX, minY = y - growY, minZ = z - growZ;
            float maxX = x + width + growX, maxY = y + height + growY, maxZ = z + depth + growZ;
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = maxX;
            this.f_104339_ = maxY;
            this.f_104340_ = maxZ;
            if (mirror) {
                float swap = maxX;
                maxX = minX;
                minX = swap;
            }
            Vertex p0 = new Vertex(new Vector3f(minX, minY, minZ), 0.0F, 0.0F);
            Vertex p1 = new Vertex(new Vector3f(maxX, minY, minZ), 0.0F, 0.0F);
            Vertex p2 = new Vertex(new Vector3f(maxX, maxY, minZ), 0.0F, 0.0F);
            Vertex p3 = new Vertex(new Vector3f(minX, maxY, minZ), 0.0F, 0.0F);
            Vertex p4 = new Vertex(new Vector3f(minX, minY, maxZ), 0.0F, 0.0F);
            Vertex p5 = new Vertex(new Vector3f(maxX, minY, maxZ), 0.0F, 0.0F);
            Vertex p6 = new Vertex(new Vector3f(maxX, maxY, maxZ), 0.0F, 0.0F);
            Vertex p7 = new Vertex(new Vector3f(minX, maxY, maxZ), 0.0F, 0.0F);
            // Box texture layout: a depth-wide strip, then width, depth, width along u.
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + width, u4 = u2 + depth, u5 = u4 + width;
            float v0 = texV, v1 = texV + depth, v2 = v1 + height;
            java.util.List<Polygon> faces = new java.util.ArrayList<>();
            if (visibleFaces.contains(net.minecraft.core.Direction.DOWN)) {
                faces.add(new Polygon(new Vertex[] {p5, p4, p0, p1}, u1, v0, u2, v1, texWidth, texHeight, mirror, new Vector3f(0, -1, 0)));
            }
            if (visibleFaces.contains(net.minecraft.core.Direction.UP)) {
                faces.add(new Polygon(new Vertex[] {p2, p3, p7, p6}, u2, v1, u3, v0, texWidth, texHeight, mirror, new Vector3f(0, 1, 0)));
            }
            if (visibleFaces.contains(net.minecraft.core.Direction.WEST)) {
                faces.add(new Polygon(new Vertex[] {p0, p4, p7, p3}, u0, v1, u1, v2, texWidth, texHeight, mirror, new Vector3f(-1, 0, 0)));
            }
            if (visibleFaces.contains(net.minecraft.core.Direction.NORTH)) {
                faces.add(new Polygon(new Vertex[] {p1, p0, p3, p2}, u1, v1, u2, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, -1)));
            }
            if (visibleFaces.contains(net.minecraft.core.Direction.EAST)) {
                faces.add(new Polygon(new Vertex[] {p5, p1, p2, p6}, u2, v1, u4, v2, texWidth, texHeight, mirror, new Vector3f(1, 0, 0)));
            }
            if (visibleFaces.contains(net.minecraft.core.Direction.SOUTH)) {
                faces.add(new Polygon(new Vertex[] {p4, p5, p6, p7}, u4, v1, u5, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, 1)));
            }
            polygons = faces.toArray(new Polygon[0]);
        }

        /** compile: emits this box's faces to the consumer under the pose, tinted by the colour */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                              float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (Polygon polygon : polygons) {
                Vector3f n = normalMatrix.transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f p = matrix.transform(new Vector4f(vertex.pos.x() / 16.0F,
                            vertex.pos.y() / 16.0F, vertex.pos.z() / 16.0F, 1.0F));
                    consumer.m_5954_(p.x(), p.y(), p.z(), red, green, blue, alpha, vertex.u, vertex.v,
                            overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }

    /** One face of a box: four vertices and a normal. */
    public static class Polygon {
        private final Vertex[] vertices;
        private final Vector3f normal;

        Polygon(Vertex[] corners, float u1, float v1, float u2, float v2, float texWidth, float texHeight,
                boolean mirror, Vector3f normal) {
            vertices = new Vertex[] {
                    new Vertex(corners[0].pos, u2 / texWidth, v1 / texHeight),
                    new Vertex(corners[1].pos, u1 / texWidth, v1 / texHeight),
                    new Vertex(corners[2].pos, u1 / texWidth, v2 / texHeight),
                    new Vertex(corners[3].pos, u2 / texWidth, v2 / texHeight),
            };
            if (mirror) {
                for (int i = 0; i < 2; i++) {
                    Vertex swap = vertices[i];
                    vertices[i] = vertices[3 - i];
                    vertices[3 - i] = swap;
                }
                normal.mul(-1.0F, 1.0F, 1.0F);
            }
            this.normal = normal;
        }
    }

    /** One corner of a face: position (model units) and texture coordinates (0..1). */
    public static class Vertex {
        private final Vector3f pos;
        private final float u;
        private final float v;

        Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }
    }

    /** storePose: the current offset and rotation as a pose */
    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    /** loadPose: puts the part in the given offset and rotation */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
    }

    /** visit: hands every box of this part and its descendants to the visitor, with the pose at that part
     *  and its path ("" for this part, "/child/grandchild" below it). */
    public void m_171309_(PoseStack pose, Visitor visitor) {
        visitPath(pose, visitor, "");
    }

    private void visitPath(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.m_171341_(pose.m_85850_(), path, i, cubes.get(i));
        }
        for (Map.Entry<String, ModelPart> child : children.entrySet()) {
            child.getValue().visitPath(pose, visitor, path + "/" + child.getKey());
        }
        pose.m_85849_();
    }

    /** Visitor: receives each box with the pose of its part, the part's path and the box's index. */
    @FunctionalInterface
    public interface Visitor {
        /** visit */
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** setInitialPose: the pose resetPose returns to (the part is not moved) */
    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    /** hasChild */
    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    /** render(pose, consumer, light, overlay): untinted */
    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        m_104306_(pose, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** storePose (readable name) */
    public PartPose storePose() {
        return m_171308_();
    }

    /** loadPose (readable name) */
    public void loadPose(PartPose pose) {
        m_171322_(pose);
    }

    /** setRotation (readable name) */
    public void setRotation(float xRot, float yRot, float zRot) {
        m_171327_(xRot, yRot, zRot);
    }

    /** y (readable name; a separate field from f_104201_) */
    public float y;

    /** xRot (readable name; a separate field from f_104203_) */
    public float xRot;
    /** zRot (readable name; a separate field from f_104205_) */
    public float zRot;

    /** copyFrom (readable name) */
    public void copyFrom(ModelPart other) {
        m_104315_(other);
    }
}
