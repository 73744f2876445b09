/*
 * Renders MowuAcidEntity as a textured triangle mesh that the constructor reads once from a JSON
 * resource into a position table and an index table. Each frame the renderer turns the mesh to
 * follow the entity's velocity and scales it. It then streams every triangle into one buffer as a
 * quad with a flat face normal.
 */
package com.teldavo.cultivation.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.MowuAcidEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MowuAcidRenderer extends EntityRenderer<MowuAcidEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/mowu/acid.png");
    /**
     * Each row holds x, y, z; each row of triangles holds three indices into this table.
     */
    private final float[][] positions;
    private final int[][] triangles;
    public MowuAcidRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Reads the "vertices" and "faces" arrays from mowu_fx/acid_mesh.json, using only the
        // first three numbers of each entry. An IOException becomes an IllegalStateException, so
        // the renderer cannot be built without its mesh.
        try (InputStreamReader reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mowu_fx/acid_mesh.json")).m_215507_(),
                StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray positionArray = root.getAsJsonArray("vertices");
            JsonArray triangleArray = root.getAsJsonArray("faces");
            positions = new float[positionArray.size()][3];
            triangles = new int[triangleArray.size()][3];
            for (int i = 0; i < positionArray.size(); i++) {
                for (int j = 0; j < 3; j++) {
                    positions[i][j] = positionArray.get(i).getAsJsonArray().get(j).getAsFloat();
                }
            }
            for (int i = 0; i < triangleArray.size(); i++) {
                for (int j = 0; j < 3; j++) {
                    // Indices must lie within the position table, because rendering looks them up
                    // directly.
                    triangles[i][j] = triangleArray.get(i).getAsJsonArray().get(j).getAsInt();
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
    @Override
    public ResourceLocation m_5478_(MowuAcidEntity entity) {
        return TEXTURE;
    }
    @Override
    public void m_7392_(MowuAcidEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        double dx = entity.m_20184_().f_82479_;
        double dz = entity.m_20184_().f_82481_;
        double horizontalSpeed = entity.m_20184_().m_165924_();
        // Two rotations come from velocity: a heading from atan2(dx, dz), then a negated pitch
        // from atan2 of the vertical component over horizontal speed.
        pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(dx, dz))));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) -Math.toDegrees(Math.atan2(entity.m_20184_().f_82480_, horizontalSpeed))));
        // The third axis is stretched 1.5 times relative to the entity's scale on the other two.
        pose.m_85841_(entity.scale(), entity.scale(), entity.scale() * 1.5F);
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();
        for (int[] triangle : triangles) {
            float[] a = positions[triangle[0]], b = positions[triangle[1]], c = positions[triangle[2]];
            // The face normal is the cross product of two edges. Near-degenerate triangles, with
            // squared length under 1e-4, get a fixed (0, 1, 0) normal instead of a normalised
            // near-zero vector.
            Vector3f normal = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]).cross(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
            if (normal.lengthSquared() < 0.0001F) {
                normal.set(0.0F, 1.0F, 0.0F);
            } else {
                normal.normalize();
            }
            // Each triangle is emitted as a quad with the last vertex repeated.
            for (int i = 0; i < 4; i++) {
                float[] position = positions[triangle[Math.min(i, 2)]];
                // Texture coordinates are x and y shifted by 0.5, which projects the texture along
                // the third axis.
                buffer.m_252986_(matrix, position[0], position[1], position[2]).m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                        .m_7421_(position[0] + 0.5F, position[1] + 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                        .m_252939_(normalMatrix, normal.x, normal.y, normal.z).m_5752_();
            }
        }
        // Popping before the superclass call hands it the pose exactly as it was on entry.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }
}
