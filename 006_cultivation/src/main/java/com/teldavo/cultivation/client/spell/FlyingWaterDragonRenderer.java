/*
 * Turns a 348-float control array into the flying dragon's mesh and draws it in three passes with
 * FlyingWaterDragonMaterial; it also computes a bounding box for the same controls. render flushes
 * pending geometry and lets the material capture the scene and set its uniforms. It then builds
 * the mesh in a reused workspace and sends each pass's vertices.
 */
package com.teldavo.cultivation.client.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.spell.water.FlyingWaterDragonMesh;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;

public final class FlyingWaterDragonRenderer {
    /**
     * Shared by every renderer instance and created on the first render.
     */
    private static FlyingWaterDragonMesh.Workspace WORKSPACE;

    /**
     * The first 204 values form 51 groups of four, and the first three of each are a position
     * divided by 16, so an x of 32 gives 2.0. These required points keep the box finite.
     */
    public AABB bounds(float[] controls) {
        double minX = 1.0E9, minY = 1.0E9, minZ = 1.0E9;
        double maxX = -1.0E9, maxY = -1.0E9, maxZ = -1.0E9;
        for (int index = 0; index < 204; index += 4) {
            minX = Math.min(minX, controls[index] / 16.0F);
            minY = Math.min(minY, controls[index + 1] / 16.0F);
            minZ = Math.min(minZ, controls[index + 2] / 16.0F);
            maxX = Math.max(maxX, controls[index] / 16.0F);
            maxY = Math.max(maxY, controls[index + 1] / 16.0F);
            maxZ = Math.max(maxZ, controls[index + 2] / 16.0F);
        }
        // The remaining values form groups of eight, counted only when the eighth value is above
        // zero, which also skips NaN.
        for (int index = 204; index < controls.length; index += 8) {
            if (!(controls[index + 7] > 0.0F)) continue;
            minX = Math.min(minX, controls[index] / 16.0F);
            minY = Math.min(minY, controls[index + 1] / 16.0F);
            minZ = Math.min(minZ, controls[index + 2] / 16.0F);
            maxX = Math.max(maxX, controls[index] / 16.0F);
            maxY = Math.max(maxY, controls[index + 1] / 16.0F);
            maxZ = Math.max(maxZ, controls[index + 2] / 16.0F);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82400_(9.0);
    }

    public void render(PoseStack target, MultiBufferSource.BufferSource source, float controlTime,
            float[] controls) {
        // Draws nothing outside the open 0 to 13 second window or for any other array length.
        if (controlTime <= 0.0F || controlTime >= 13.0F
                || controls.length != 348) return;
        // Flush pending geometry before the scene is captured for the shader.
        source.m_109911_();
        if (!FlyingWaterDragonMaterial.prepare(target, controlTime)) return;
        if (WORKSPACE == null) WORKSPACE = new FlyingWaterDragonMesh.Workspace();
        FlyingWaterDragonMesh.Mesh mesh = FlyingWaterDragonMesh.build(controls, controlTime, WORKSPACE);
        for (int pass = 0; pass < 3; pass++) {
            // Passes 0 and 1 draw the body indices [0, bodyIndices) as depth and then water; pass
            // 2 draws the remaining spray indices. Empty ranges are skipped.
            int start = pass == 2 ? mesh.bodyIndices() : 0;
            int end = pass == 2 ? mesh.indexCount() : mesh.bodyIndices();
            if (start == end) continue;
            FlyingWaterDragonMaterial.pass(pass == 0);
            RenderType type = pass == 0 ? FlyingWaterDragonMaterial.DEPTH
                    : pass == 1 ? FlyingWaterDragonMaterial.WATER : FlyingWaterDragonMaterial.SPRAY;
            VertexConsumer out = source.m_6299_(type);
            float[] vertices = mesh.vertices();
            for (int index = start; index < end; index++) {
                // Each mesh vertex is 14 floats. Floats 12 and 13 are scaled by 16 and rounded,
                // then packed with 12 in the low 16 bits and 13 in the high bits. For example, 1.5
                // and 0.25 give 24 | 4 << 16 = 0x00040018.
                int base = mesh.indices()[index] * 14;
                int packedFlow = (Math.round(vertices[base + 12] * 16.0F) &
                        0xFFFF) | (Math.round(vertices[base + 13] * 16.0F)
                        << 16);
                // Position is divided by 16, float 6 by 3 and float 7 by 2; floats 8-11 pass
                // unchanged, and floats 3-5 go last.
                out.m_5954_(vertices[base] / 16.0F,
                        vertices[base + 1] / 16.0F,
                        vertices[base + 2] / 16.0F,
                        vertices[base + 6] / 3.0F,
                        vertices[base + 7] / 2.0F,
                        vertices[base + 8], vertices[base + 9], vertices[base + 10],
                        vertices[base + 11], packedFlow, 15728880,
                        vertices[base + 3], vertices[base + 4], vertices[base + 5]);
            }
            // Called once per pass, before the next pass changes the DepthPass uniform.
            source.m_109912_(type);
        }
    }
}
