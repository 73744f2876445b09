/*
 * Draws a see-through preview of a sect construction plan in the world. The plan comes from the
 * open ConstructionPlacementScreen editor, or from the structure core block entity picked by show.
 * The static fields core, identity, dimension and layer hold that one shown target. Both edit and
 * show call clear first, so a new target always replaces the old one. The render handler picks its
 * stage based on whether a shader pack is active, then calls draw. draw collects plan cells,
 * renders them as ghost blocks, flushes those, and adds outline boxes on top. In the editor every
 * filled cell of the whole plan is drawn; otherwise only the cells in one layer that do not yet
 * match the world are drawn.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.client.screen.ConstructionPlacementScreen;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SectConstructionGhostRenderer {
    /**
     * Buffer source used only on the shader-pack path, starting at 1 << 18 = 262144 bytes. draw
     * flushes each render type it writes, so nothing is left pending between frames.
     */
    private static final MultiBufferSource.BufferSource LATE_BUFFERS =
        MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));
    /**
     * A null core means nothing is shown outside the editor. show sets core and identity together,
     * so identity is non-null whenever draw reads it.
     */
    private static BlockPos core;
    private static UUID identity;
    /**
     * The level's dimension key as a string, stored at show time. draw clears the target when the
     * current level's key differs.
     */
    private static String dimension;
    /**
     * clear does not reset this. draw clamps it to the plan's height on each frame.
     */
    private static int layer;

    /**
     * Drops any shown core before opening the editor, so the editor's preview is the only one
     * drawn.
     */
    public static void edit(CompoundTag data, SectConstructionPlan.Kind kind, int builders) {
        clear();
        Minecraft.m_91087_().m_91152_(new ConstructionPlacementScreen(data, kind));
    }

    /**
     * Returns false when no placement screen is open, so the data is only taken by an editor that
     * exists.
     */
    public static boolean receive(CompoundTag data) {
        return Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen editor
            && editor.receive(data);
    }

    public static boolean editing() {
        return Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen;
    }

    /**
     * clear runs before the level check. If there is no level, the call leaves nothing shown
     * instead of keeping the previous target.
     */
    public static void show(BlockPos pos, UUID sectIdentity, int shown) {
        clear();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        core = pos;
        identity = sectIdentity;
        layer = shown;
        dimension = level.m_46472_().m_135782_().toString();
    }

    public static void clear() {
        core = null;
        identity = null;
        dimension = null;
    }

    public static RenderType projectionType() {
        // Ghost block render type; a shader pack gets a block-atlas entity type instead.
        return ShaderPackState.active()
            ? RenderType.m_110470_(TextureAtlas.f_118259_)
            : RenderType.m_110466_();
    }

    /**
     * Listens to every level stage but draws in only one of them per frame.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        boolean shader = ShaderPackState.active();
        // Without a shader pack the preview draws after translucent blocks. With one, it waits
        // until AFTER_LEVEL.
        RenderLevelStageEvent.Stage translucent =
            shader ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        // Shadow passes are skipped. The method also returns early when there is neither a shown
        // core nor an open editor.
        if (ShaderRenderPass.isShadowPass() || event.getStage() != translucent
            || (core == null && !editing())) return;

        Minecraft client = Minecraft.m_91087_();
        if (!shader) {
            // On the vanilla path the event's own pose stack and the client's buffer source are
            // used, and no render state is swapped.
            draw(event, event.getPoseStack(), client.m_91269_().m_110104_());
            return;
        }

        // With a shader pack, rebuild the camera rotation and world projection from the event
        // instead of relying on the current render state.
        PoseStack pose = new PoseStack();
        // The pose is built only from the camera's two angles, the second offset by 180 degrees;
        // draw adds the camera translation itself.
        pose.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        // The current projection and vertex sorting are saved here and restored in the finally
        // block. The model-view stack is pushed, set to identity, and popped there too.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting verticalSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(
            event.getProjectionMatrix(), VertexSorting.f_276450_);
        // Same target and depth set-up as ShiyuanWorldEffects.render, inside a
        // LateEffectRenderState scope that closes before the matrices are restored.
        try (LateEffectRenderState ignored = new LateEffectRenderState()) {
            LateEffectRenderState.prepareTarget();
            if (Minecraft.m_91085_() && client.f_91060_.m_109828_() != null) {
                client.m_91385_().m_83945_(client.f_91060_.m_109828_());
            }
            client.m_91385_().m_83947_(false);
            draw(event, pose, LATE_BUFFERS);
        } finally {
            RenderSystem.setProjectionMatrix(projection, verticalSorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void draw(
        RenderLevelStageEvent event, PoseStack pose, MultiBufferSource.BufferSource buffers
    ) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        // Outside the editor, a missing level or a dimension change wipes the target. In the
        // editor the dimension is not checked.
        if (level == null || (!editing()
            && !level.m_46472_().m_135782_().toString().equals(dimension))) {
            clear();
            return;
        }
        ConstructionPlacementScreen editor = client.f_91080_ instanceof ConstructionPlacementScreen active ? active : null;

        SectConstructionPlan plan;
        BlockPos site;
        Direction facing;
        if (editor != null) {
            plan = editor.plan();
            site = editor.site();
            facing = editor.facing();
        } else {
            // When this check on core fails the method returns without clearing, so the target is
            // kept for later frames.
            if (!level.m_46805_(core)) return;
            // The target is cleared when the block entity at core is not a structure core, belongs
            // to another identity, or has a null kind.
            if (!(level.m_7702_(core) instanceof SectStructureCoreBlockEntity structure)
                || !identity.equals(structure.identity()) || structure.kind() == null) {
                clear();
                return;
            }
            plan = structure.plan();
            site = structure.site();
            facing = structure.facing();
        }
        // Editor plans above 32768 cells, for example 40 x 40 x 21 = 33600, use the editor's
        // prebuilt mesh. The loop condition below then stops before the first pass, so candidates
        // stays empty and only the outlines follow.
        boolean largePlanningPreview = editor != null && plan.size() > 32_768;
        if (largePlanningPreview) {
            editor.previewMesh.render(plan, site, facing, pose, event.getCamera().m_90583_());
        }
        // Clamps the layer into 0 .. height-1: layer 9 with height 5 gives 4, and -3 gives 0. A
        // height of 0 also gives 0.
        int current = Math.max(0, Math.min(plan.height - 1, layer));
        ArrayList<Integer> candidates = new ArrayList<>();
        // The editor scans every y from 0 to height-1. A shown core scans only the single layer
        // current.
        int firstY = editor == null ? current : 0;
        for (int y = firstY; !largePlanningPreview && y <= (editor == null ? current : plan.height - 1); y++)
            for (int z = 0; z < plan.depth; z++)
                for (int x = 0; x < plan.width; x++) {
                    int index = plan.index(x, y, z);
                    // The editor skips cells whose NORTH-facing state fails the same test that
                    // later drops a state, before any world lookup.
                    if (editor != null && plan.state(index, Direction.NORTH).m_60795_()) continue;
                    BlockPos world = plan.world(site, facing, index);
                    // Cells that fail the level check at their world position, or whose block box
                    // lies outside the view frustum, are skipped.
                    if (!level.m_46805_(world) || !event.getFrustum().m_113029_(new AABB(world))) continue;
                    // Outside the editor, only cells whose world block does not match the plan
                    // become candidates. The editor keeps them all.
                    if (editor != null || !plan.matchesAt(index, facing, level.m_8055_(world))) {
                        candidates.add(index);
                    }
                }
        Vec3 cameraPos = event.getCamera().m_90583_();
        GhostBufferSource ghosts = new GhostBufferSource(buffers, 80, projectionType());
        // Pushes a translation by minus the camera position, so each later block translation lands
        // relative to the camera. The finally block pops it.
        pose.m_85836_();
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        try {
            for (int index : candidates) {
                BlockState state = plan.state(index, facing);
                // The state is read again with the real facing and can still be dropped here, even
                // after the earlier NORTH check.
                if (state.m_60795_()) continue;
                BlockPos world = plan.world(site, facing, index);
                pose.m_85836_();
                pose.m_252880_(world.m_123341_(), world.m_123342_(), world.m_123343_());
                client.m_91289_().renderSingleBlock(
                    state, pose, ghosts, 15728880,
                    OverlayTexture.f_118083_, ModelData.EMPTY, null);
                pose.m_85849_();
            }
            // Flush the ghost blocks before drawing the outlines.
            buffers.m_109912_(projectionType());
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            // The plan's bounds box takes one colour set when the editor reports a valid site and
            // a different one otherwise.
            if (editor != null) {
                LevelRenderer.m_109646_(pose, lines, plan.bounds(site, facing),
                    editor.validSite() ? 0.35f : 1.0f, editor.validSite() ? 0.92f : 0.35f,
                    editor.validSite() ? 0.85f : 0.25f, 0.8f);
                // Marks the cell at the middle of the width, at y 1 and z 0. For width 7 that is x
                // 3. The box is grown by 0.05 so it sits just outside a block outline.
                BlockPos gate = plan.world(site, facing, plan.index(plan.width / 2, 1, 0));
                LevelRenderer.m_109646_(pose, lines, new AABB(gate).m_82400_(0.05), 1.0f, 0.74f, 0.2f, 1.0f);
            }
            // Outside the editor, each candidate cell gets a box. Its colour depends on whether
            // the world block at the cell fails the same state test used to skip plan states.
            if (editor == null) for (int index : candidates) {
                BlockPos world = plan.world(site, facing, index);
                boolean cleanup = !level.m_8055_(world).m_60795_();
                LevelRenderer.m_109646_(pose, lines,
                    new AABB(world), cleanup ? 1.0f : 0.30f,
                    cleanup ? 0.35f : 0.90f, cleanup ? 0.25f : 1.0f, 0.65f);
            }
            // Flushes the lines before the pose is popped, so the outlines are drawn with this
            // frame's transforms.
            buffers.m_109912_(RenderType.m_110504_());
        } finally {
            pose.m_85849_();
        }
    }
}
