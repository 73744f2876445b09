/*
 * Builds a block-by-block preview of a construction plan, turned to a given facing, into one
 * static vertex buffer and draws it at a site. Each call to render checks whether the plan,
 * facing, projection render type or shared resource epoch changed, and if so discards the old mesh
 * and starts a new builder. Building then goes on across frames from a cursor into the plan's
 * visible cells, limited by a cell count and a time limit. Once every cell is written, the
 * builder's output is uploaded and later frames only draw the buffer, translated relative to the
 * camera.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/** Caches a rotated placement preview as one static world mesh, built over several frames. */
public final class ConstructionPreviewMesh {
    /**
     * Shared by all instances; reload() bumps it so every existing mesh sees a mismatch on its
     * next render and rebuilds.
     */
    private static long resourceEpoch;

    /**
     * Starts at -1 while resourceEpoch starts at 0 and only grows, so the first render always
     * takes the rebuild branch.
     */
    private long epoch = -1;
    private SectConstructionPlan plan;
    private Direction facing;
    private RenderType type;
    /**
     * Index of the next entry in plan.visibleCells() to write; it only advances while builder is
     * non-null.
     */
    private int cursor;
    private BufferBuilder builder;
    private VertexBuffer mesh;

    public static void reload() {
        resourceEpoch++;
    }

    /**
     * Leaves facing, type and epoch as they are; nulling plan is enough to force a rebuild on the
     * next render with a non-null plan.
     */
    public void close() {
        if (mesh != null) mesh.close();
        mesh = null;
        builder = null;
        plan = null;
        cursor = 0;
    }

    public void render(
            SectConstructionPlan next,
            BlockPos site,
            Direction turn,
            PoseStack pose,
            Vec3 camera) {
        var nextType = SectConstructionGhostRenderer.projectionType();
        // Plans are compared by reference, so a new plan object with equal content still triggers
        // a full rebuild.
        if (plan != next || facing != turn || epoch != resourceEpoch
                || type != nextType) {
            close();
            plan = next;
            facing = turn;
            epoch = resourceEpoch;
            type = nextType;
            builder = new BufferBuilder(262_144);
            builder.m_166779_(
                    VertexFormat.Mode.QUADS, type.m_110508_());
        }

        if (builder != null) {
            var cells = plan.visibleCells();
            // Bound the per-frame work by both a cell budget and a time budget.
            long deadline = System.nanoTime() + 2_000_000L;
            // With 512 cells per frame, a plan with 1,300 visible cells needs at least three
            // frames (512, 512, 276), and more if the 2 ms deadline ends a frame first.
            int budget = 512;
            // The lambda ignores the requested type, so every block's geometry goes into the one
            // builder.
            var ghost = new GhostBufferSource(ignored -> builder, 80, type);
            var local = new PoseStack();
            while (cursor < cells.length && budget-- > 0
                    && System.nanoTime() < deadline) {
                int index = cells[cursor++];
                // Cells are placed relative to a fixed base position, not the site, so the
                // finished mesh stays valid when only the site moves; the site offset is applied
                // at draw time.
                BlockPos pos = plan.world(BlockPos.f_121853_, facing, index);
                local.m_85836_();
                local.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                Minecraft.m_91087_().m_91289_().renderSingleBlock(
                        plan.state(index, facing), local, ghost, 0xf000f0,
                        OverlayTexture.f_118083_, ModelData.EMPTY, null);
                local.m_85849_();
            }
            // Also true in the same frame as the rebuild when the plan has no visible cells,
            // giving an empty mesh.
            if (cursor == cells.length) {
                mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
                mesh.m_85921_();
                mesh.m_231221_(builder.m_231175_());
                VertexBuffer.m_85931_();
                // Nulling the builder ends the build phase, so later frames skip straight to
                // drawing.
                builder = null;
            }
        }
        // Nothing is drawn while a build is still under way, so a changed plan shows no preview
        // until it is complete.
        if (mesh == null) return;

        pose.m_85836_();
        // Subtracting the camera position makes the translation camera-relative, matching how the
        // world is drawn around the camera.
        pose.m_85837_(
                site.m_123341_() - camera.f_82479_,
                site.m_123342_() - camera.f_82480_,
                site.m_123343_() - camera.f_82481_);
        type.m_110185_();
        try {
            mesh.m_85921_();
            mesh.m_253207_(
                    pose.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(),
                    RenderSystem.getShader());
            VertexBuffer.m_85931_();
        } finally {
            type.m_110188_();
            pose.m_85849_();
        }
    }
}
