/*
 * Draws a seal entity while its phase is running: spinning textured cloud decks high above the
 * seal's footprint, and a mountain rebuilt from block models of its planned shape. The render
 * method picks a level of detail by camera distance. That level caps how many blocks are drawn
 * and, past the middle range, switches to 2×2×2 coarse cells. While the seal is fusing, rows
 * before the fusion cursor are drawn only while the real block at the landing spot is still air or
 * replaceable, so virtual and placed blocks do not overlap. The deck centre and radius math is
 * repeated in the ring renderer and in the culling bounds, so the two must change together.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class FivePeaksSealRenderer extends EntityRenderer<FivePeaksSealEntity> {
    /**
     * Squared distance thresholds, compared against squared camera distance so no square root is
     * needed: up to 96 blocks is near, up to 224 is mid, up to 576 is far, and beyond that nothing
     * is drawn.
     */
    private static final double NEAR_DISTANCE_SQR = 96.0D * 96.0D;
    private static final double MID_DISTANCE_SQR = 224.0D * 224.0D;
    private static final double MAX_RENDER_DISTANCE = 576.0D;
    private static final double MAX_RENDER_DISTANCE_SQR = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    /**
     * Maximum number of blocks or coarse cells drawn per frame at each level; skipped rows do not
     * count toward the cap.
     */
    private static final LodProfile NEAR_LOD = new LodProfile(4096);
    private static final LodProfile MID_LOD = new LodProfile(2048);
    private static final LodProfile FAR_LOD = new LodProfile(576);
    private static final ResourceLocation QI_CLOUD_VORTEX_ATLAS = new ResourceLocation(
            "teldavo_cultivation",
            "textures/entity/spell/five_peaks_seal/qi_cloud_vortex_atlas.png"
    );
    private static final RenderType QI_CLOUD_VORTEX = RenderType.m_234338_(QI_CLOUD_VORTEX_ATLAS);
    /**
     * The atlas holds 8 frames side by side along U; each frame lasts 4 ticks, so one full cycle
     * takes 32 ticks.
     */
    private static final int VORTEX_ATLAS_FRAMES = 8;
    private static final float VORTEX_FRAME_TICKS = 4.0F;
    /**
     * Small insets keep texture sampling inside the chosen frame so neighbouring frames or edges
     * do not bleed in.
     */
    private static final float VORTEX_U_INSET = 1.0F / 4096.0F;
    private static final float VORTEX_V_INSET = 1.0F / 512.0F;
    /**
     * RING_MARGIN widens the deck radius past the mountain footprint; RING_SKY_CLEARANCE lifts the
     * decks above the mountain top.
     */
    private static final double RING_MARGIN = 6.0D;
    private static final double RING_SKY_CLEARANCE = 5.0D;
    /** Layered cloud decks: radius scale, vertical offset, spin speed, and alpha. */
    private static final double[][] VORTEX_DECKS = {
            {1.00D, 0.0D, 0.013D, 1.00D},
            {0.72D, 3.2D, -0.0091D, 0.62D}
    };
    /**
     * White tint, so the texture colours pass through unchanged and only the per-deck alpha
     * varies.
     */
    private static final int VORTEX_TINT = 0xFFFFFF;
    /**
     * Lowest block-light level the mountain is drawn with, so it never renders fully dark.
     */
    private static final int MIN_AMBIENT_BLOCK_LIGHT = 4;

    /**
     * Per-distance-band settings; only the draw cap is used.
     */
    private record LodProfile(int drawCap) { }

    private final BlockRenderDispatcher blockRenderer;
    /**
     * Reused for every world lookup during fusion checks, so no BlockPos is allocated per row.
     */
    private final BlockPos.MutableBlockPos fusionLookup = new BlockPos.MutableBlockPos();

    /**
     * The block dispatcher is fetched once here and reused for every block model; the shadow
     * radius is set to zero, so the base renderer draws no shadow.
     */
    public FivePeaksSealRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = Minecraft.m_91087_().m_91289_();
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull final FivePeaksSealEntity seal,
            final float yaw,
            final float partialTick,
            @NotNull final PoseStack pose,
            @NotNull final MultiBufferSource buffers,
            final int packedLight
    ) {
        // Phases that are not running fall through to the base renderer only, so no decks or
        // mountain are drawn.
        if (!seal.phase().isRunning()) {
            super.m_7392_(seal, yaw, partialTick, pose, buffers, packedLight);
            return;
        }
        // Distance is measured from the camera, not the player, so third-person and spectator
        // views choose the level of detail by what is actually seen.
        final Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        final double distanceSqr = camera.m_82557_(seal.m_20182_());
        if (distanceSqr > MAX_RENDER_DISTANCE_SQR) {
            return;
        }
        // A visually held seal drops the partial tick, so its animation freezes on whole-tick
        // values instead of interpolating.
        final float animationPartial = seal.isVisuallyHeld() ? 0.0F : partialTick;
        final float visualAge = seal.activeAge() + animationPartial;
        // Example: a camera 150 blocks away gives 22500, above 9216 and below 50176, so the mid
        // profile with a 2048 cap is used and blocks are drawn at full detail.
        final boolean farLod = distanceSqr > MID_DISTANCE_SQR;
        final LodProfile lod = distanceSqr <= NEAR_DISTANCE_SQR
                ? NEAR_LOD
                : farLod ? FAR_LOD : MID_LOD;

        final BlockPos anchor = seal.anchorBlock();
        final double visualBaseY = seal.visualBaseY(animationPartial);
        // The pose stack sits at the entity position, so the anchor is converted to an offset from
        // the entity; shape positions are then added relative to this origin.
        final double localOriginX = anchor.m_123341_() - seal.m_20185_();
        final double localOriginY = visualBaseY - seal.m_20186_();
        final double localOriginZ = anchor.m_123343_() - seal.m_20189_();

        // Rings are drawn before the mountain check so they can appear on their own while the
        // mountain is hidden.
        if (seal.isRingVisible()) {
            renderFormationRings(seal, visualAge, pose, buffers);
        }
        if (!seal.isMountainVisible()) {
            super.m_7392_(seal, yaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // Every block shares one light value, sampled above the mountain, instead of per-block
        // light from its virtual position.
        final int mountainLight = skyborneLight(seal, visualBaseY, packedLight);
        final int baseBudget = lod.drawCap();
        if (farLod) {
            renderCoarseBaseMountain(
                    seal, localOriginX, localOriginY, localOriginZ,
                    baseBudget, this.fusionLookup,
                    pose, buffers, mountainLight
            );
        } else {
            renderBaseMountain(
                    seal, localOriginX, localOriginY, localOriginZ,
                    baseBudget, this.fusionLookup,
                    pose, buffers, mountainLight
            );
        }

        // The base renderer runs last on every path that reaches it, so any name tag it draws sits
        // on top of the mountain.
        super.m_7392_(seal, yaw, partialTick, pose, buffers, packedLight);
    }

    private void renderBaseMountain(
            final FivePeaksSealEntity seal,
            final double originX,
            final double originY,
            final double originZ,
            final int budget,
            final BlockPos.MutableBlockPos fusionLookup,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight
    ) {
        // A zero or negative cap draws nothing.
        if (budget <= 0) {
            return;
        }

        final List<FivePeaksSealShape.MountainBlock> blocks = seal.shapePlan().blocks();
        // The fusion cursor matters only while fusing; rows with an index below it may already be
        // placed in the world.
        final int cursor = seal.phase() == FivePeaksSealEntity.Phase.FUSING ? seal.fusionCursor() : 0;
        int drawn = 0;
        for (int index = 0; index < blocks.size(); index++) {
            final FivePeaksSealShape.MountainBlock block = blocks.get(index);
            // Only surface blocks are drawn; interior blocks are never visible, so they are
            // skipped without using up the budget.
            if (!block.surface()) {
                continue;
            }
            if (!shouldRenderFusionRow(seal, block.localPos(), index, cursor, fusionLookup)) {
                continue;
            }
            renderBlock(block.state(), block.localPos(), originX, originY, originZ, pose, buffers, packedLight);
            // Blocks are drawn in list order, so when the cap is reached, blocks later in the plan
            // are the ones left out.
            if (++drawn >= budget) {
                return;
            }
        }
    }

    private void renderCoarseBaseMountain(
            final FivePeaksSealEntity seal,
            final double originX,
            final double originY,
            final double originZ,
            final int budget,
            final BlockPos.MutableBlockPos fusionLookup,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight
    ) {
        if (budget <= 0) {
            return;
        }

        final List<FivePeaksSealShape.MountainBlock> blocks = seal.shapePlan().blocks();
        final int cursor = seal.phase() == FivePeaksSealEntity.Phase.FUSING ? seal.fusionCursor() : 0;
        final List<FivePeaksSealShape.CoarseExteriorCell> coarseExterior = seal.shapePlan().coarseExterior2();
        int drawn = 0;
        for (int cellIndex = 0; cellIndex < coarseExterior.size(); cellIndex++) {
            final FivePeaksSealShape.CoarseExteriorCell cell = coarseExterior.get(cellIndex);
            // A coarse cell is skipped only when every row it covers has been replaced by a real
            // block.
            if (!coarseCellStillVirtual(seal, blocks, cell, cursor, fusionLookup)) {
                continue;
            }
            renderCoarseBlock(
                    cell.representativeState(), cell.cellPos(),
                    originX, originY, originZ,
                    pose, buffers, packedLight
            );
            if (++drawn >= budget) {
                return;
            }
        }
    }

    /**
     * Returns true as soon as one row of the cell still needs its virtual block; a cell with no
     * rows returns false and is never drawn.
     */
    private static boolean coarseCellStillVirtual(
            final FivePeaksSealEntity seal,
            final List<FivePeaksSealShape.MountainBlock> blocks,
            final FivePeaksSealShape.CoarseExteriorCell cell,
            final int cursor,
            final BlockPos.MutableBlockPos fusionLookup
    ) {
        final List<Integer> rows = cell.rowIndices();
        for (int index = 0; index < rows.size(); index++) {
            final int rowIndex = rows.get(index);
            final FivePeaksSealShape.MountainBlock row = blocks.get(rowIndex);
            if (shouldRenderFusionRow(seal, row.localPos(), rowIndex, cursor, fusionLookup)) {
                return true;
            }
        }
        return false;
    }

    private void renderCoarseBlock(
            final BlockState state,
            final BlockPos cell,
            final double originX,
            final double originY,
            final double originZ,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight
    ) {
        if (state == null || state.m_60795_()) {
            return;
        }

        pose.m_85836_();
        // Cell coordinates are in 2-block units: cell (3, 1, -2) is translated to (6, 2, -4) from
        // the origin and scaled by 2, so one block model fills the 2×2×2 volume.
        final int cellSize = 2;
        pose.m_85837_(
                originX + cell.m_123341_() * cellSize,
                originY + cell.m_123342_() * cellSize,
                originZ + cell.m_123343_() * cellSize
        );
        pose.m_85841_(cellSize, cellSize, cellSize);
        this.blockRenderer.m_110912_(
                state,
                pose,
                buffers,
                packedLight,
                OverlayTexture.f_118083_
        );
        // Popping restores the pose for the next cell; without it, translations and scales would
        // pile up across cells.
        pose.m_85849_();
    }

    private void renderBlock(
            final BlockState state,
            final BlockPos local,
            final double originX,
            final double originY,
            final double originZ,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight
    ) {
        // A null or air state is skipped before the pose is pushed, so push and pop always stay
        // paired.
        if (state == null || state.m_60795_()) {
            return;
        }

        pose.m_85836_();
        pose.m_85837_(
                originX + local.m_123341_(),
                originY + local.m_123342_(),
                originZ + local.m_123343_()
        );
        this.blockRenderer.m_110912_(
                state,
                pose,
                buffers,
                packedLight,
                OverlayTexture.f_118083_
        );
        pose.m_85849_();
    }

    /** Samples light just above the mountain's top and applies a minimum block light. */
    private static int skyborneLight(
            final FivePeaksSealEntity seal,
            final double visualBaseY,
            final int dispatcherLight
    ) {
        // Without a client level, the light passed in by the dispatcher is used, with the ambient
        // floor applied.
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return withAmbientFloor(dispatcherLight);
        }

        // The sample point is the horizontal centre of the shape's bounds, one block above its top
        // at the current visual height.
        final AABB local = seal.shapePlan().localBounds();
        final BlockPos sample = BlockPos.m_274561_(
                seal.anchorBlock().m_123341_() + (local.f_82288_ + local.f_82291_) * 0.5D,
                visualBaseY + local.f_82292_ + 1.0D,
                seal.anchorBlock().m_123343_() + (local.f_82290_ + local.f_82293_) * 0.5D
        );
        // If the sample lies in an unloaded chunk, the dispatcher light is used instead of reading
        // an unloaded position.
        if (!level.m_46805_(sample)) {
            return withAmbientFloor(dispatcherLight);
        }
        return withAmbientFloor(LevelRenderer.m_109541_(level, sample));
    }

    /**
     * Raises only the block-light part to at least 4 and keeps sky light; for example, block 2
     * with sky 15 becomes block 4 with sky 15.
     */
    private static int withAmbientFloor(final int packedLight) {
        final int block = Math.max(LightTexture.m_109883_(packedLight), MIN_AMBIENT_BLOCK_LIGHT);
        return LightTexture.m_109885_(block, LightTexture.m_109894_(packedLight));
    }

    private static boolean shouldRenderFusionRow(
            final FivePeaksSealEntity seal,
            final BlockPos local,
            final int rowIndex,
            final int cursor,
            final BlockPos.MutableBlockPos worldLookup
    ) {
        // Outside fusion, and for rows at or past the cursor, the virtual block is always drawn.
        if (seal.phase() != FivePeaksSealEntity.Phase.FUSING || rowIndex >= cursor) {
            return true;
        }

        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return true;
        }

        // The world position uses the landing base Y, not the animated visual Y, because placed
        // blocks sit at the landing height.
        worldLookup.m_122178_(
                seal.anchorBlock().m_123341_() + local.m_123341_(),
                seal.landingBaseY() + local.m_123342_(),
                seal.anchorBlock().m_123343_() + local.m_123343_()
        );
        if (!level.m_46805_(worldLookup)) {
            return true;
        }

        final BlockState current = level.m_8055_(worldLookup);
        // A row stays virtual while its world spot is air or replaceable, so the drawn block
        // disappears once the real one is there.
        return current.m_60795_() || current.m_247087_();
    }

    private static void renderFormationRings(
            final FivePeaksSealEntity seal,
            final float visualAge,
            final PoseStack pose,
            final MultiBufferSource buffers
    ) {
        // Centre and radius come from the shape bounds, with the centre offset from the entity
        // position so it is drawn in pose space.
        final AABB bounds = seal.shapePlan().localBounds();
        final double centerX = seal.anchorBlock().m_123341_()
                + (bounds.f_82288_ + bounds.f_82291_) * 0.5D - seal.m_20185_();
        final double centerZ = seal.anchorBlock().m_123343_()
                + (bounds.f_82290_ + bounds.f_82293_) * 0.5D - seal.m_20189_();
        // Half the larger horizontal extent plus the margin: bounds of -10..10 on X and -6..6 on Z
        // give max(20, 12) × 0.5 + 6 = 16.
        final double radius = Math.max(
                bounds.f_82291_ - bounds.f_82288_,
                bounds.f_82293_ - bounds.f_82290_
        ) * 0.5D + RING_MARGIN;
        final double vortexWorldY = seal.anchorBlock().m_123342_()
                + 52.0D
                + bounds.f_82292_ + RING_SKY_CLEARANCE;
        // Integer overflow in this product simply wraps; every later use goes through floorMod,
        // which keeps the result non-negative.
        final int vortexSalt = seal.visualSeed() + seal.peakIndex() * 1_540_483_477;
        // The breath factor swings between 0.88 and 1.00, and the salt shifts its phase so
        // different seals do not pulse in step.
        final float breath = 0.94F + 0.06F * Mth.m_14031_(
                visualAge * 0.09F + Math.floorMod(vortexSalt, 360) * Mth.f_14161_
        );
        // Example: visual age 37 and salt mod 8 equal to 3 give floor(9.25) + 3 = 12, and 12 mod 8
        // = 4.
        final int frame = Math.floorMod(
                Mth.m_14143_(visualAge / VORTEX_FRAME_TICKS)
                        + Math.floorMod(vortexSalt, VORTEX_ATLAS_FRAMES),
                VORTEX_ATLAS_FRAMES
        );
        // For frame 4, U runs from 4/8 plus the inset to 5/8 minus the inset.
        final float u0 = frame / (float) VORTEX_ATLAS_FRAMES + VORTEX_U_INSET;
        final float u1 = (frame + 1) / (float) VORTEX_ATLAS_FRAMES - VORTEX_U_INSET;
        // Both decks and both windings of each deck go into one consumer, using one shared frame
        // and matrices.
        final VertexConsumer consumer = buffers.m_6299_(QI_CLOUD_VORTEX);
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final Matrix3f normal = pose.m_85850_().m_252943_();
        final float saltYaw = Math.floorMod(vortexSalt, 720) * Mth.f_14161_;

        // Each deck is a horizontal quad emitted with both windings so it shows from above and below.
        for (final double[] deck : VORTEX_DECKS) {
            // Deck size is the ring radius times the breath factor times the deck's scale; the
            // second deck is 0.72 of the first.
            final double deckRadius = radius * breath * deck[0];
            // The spin sign comes from the deck table, so the second deck turns the other way, at
            // about 0.7 of the first deck's speed.
            final float yaw = (float) (saltYaw + visualAge * deck[2]);
            final Vec3 center = new Vec3(
                    centerX,
                    vortexWorldY + deck[1] - seal.m_20186_(),
                    centerZ
            );
            // Right and forward are perpendicular horizontal vectors of length deckRadius, so the
            // quad is a square 2 × deckRadius on each side.
            final Vec3 right = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw)).m_82490_(deckRadius);
            final Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw)).m_82490_(deckRadius);
            // Deck alpha maps to 0..255: 0.62 gives floor(158.1) = 158.
            final int alpha = Mth.m_14045_(Mth.m_14107_(255.0D * deck[3]), 0, 255);
            emitCloudDeck(consumer, matrix, normal, center, right, forward, u0, u1, alpha);
            emitCloudDeck(consumer, matrix, normal, center, forward, right, u0, u1, alpha);
        }
    }

    private static void emitCloudDeck(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normalMatrix,
            final Vec3 center,
            final Vec3 right,
            final Vec3 up,
            final float u0,
            final float u1,
            final int alpha
    ) {
        // Corners are centre ± right ± up, emitted in order top-left, bottom-left, bottom-right,
        // top-right.
        final Vec3 topLeft = center.m_82546_(right).m_82549_(up);
        final Vec3 bottomLeft = center.m_82546_(right).m_82546_(up);
        final Vec3 bottomRight = center.m_82549_(right).m_82546_(up);
        final Vec3 topRight = center.m_82549_(right).m_82549_(up);
        // Swapping right and up between the two calls flips this cross product, so each winding
        // carries the normal that matches it.
        Vec3 faceNormal = right.m_82537_(up);
        // A near-zero cross product, such as when the deck radius is zero, falls back to straight
        // up instead of normalising a zero vector.
        if (faceNormal.m_82556_() < 1.0E-8D) {
            faceNormal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            faceNormal = faceNormal.m_82541_();
        }
        // V runs over the full atlas height, inset slightly; U picks the frame column.
        texturedVertex(consumer, matrix, normalMatrix, topLeft, u0, VORTEX_V_INSET, faceNormal, alpha);
        texturedVertex(consumer, matrix, normalMatrix, bottomLeft, u0, 1.0F - VORTEX_V_INSET, faceNormal, alpha);
        texturedVertex(consumer, matrix, normalMatrix, bottomRight, u1, 1.0F - VORTEX_V_INSET, faceNormal, alpha);
        texturedVertex(consumer, matrix, normalMatrix, topRight, u1, VORTEX_V_INSET, faceNormal, alpha);
    }

    private static void texturedVertex(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normalMatrix,
            final Vec3 point,
            final float u,
            final float v,
            final Vec3 faceNormal,
            final int alpha
    ) {
        // Each element is written in the order position, colour, UV, overlay, light and normal,
        // then the vertex is ended; light is full-bright, so the decks glow regardless of world
        // light.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((VORTEX_TINT >> 16) & 0xFF, (VORTEX_TINT >> 8) & 0xFF, VORTEX_TINT & 0xFF, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LightTexture.f_109880_)
                .m_252939_(normalMatrix, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * Hashes the seed, salt and block coordinates into one int and keeps about one position in
     * every stride; a stride of 1 or less keeps every position.
     */
    private static boolean selected(
            final int seed,
            final BlockPos pos,
            final int stride,
            final int salt
    ) {
        if (stride <= 1) {
            return true;
        }

        int mixed = seed ^ salt;
        mixed ^= pos.m_123341_() * 0x632be5ab;
        mixed = Integer.rotateLeft(mixed, 13);
        mixed ^= pos.m_123342_() * 0x85157af5;
        mixed = Integer.rotateLeft(mixed, 11);
        mixed ^= pos.m_123343_() * 0x58f38ded;
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb352d;
        mixed ^= mixed >>> 15;
        // floorMod keeps the test correct for negative hashes.
        return Math.floorMod(mixed, stride) == 0;
    }

    /**
     * Rounds the quotient up and never returns less than 1; a zero or negative value or divisor
     * also gives 1.
     */
    private static int ceilDiv(final int value, final int divisor) {
        return value <= 0 || divisor <= 0 ? 1 : Math.max(1, (value + divisor - 1) / divisor);
    }

    @Override
    public boolean m_5523_(
            @NotNull final FivePeaksSealEntity seal,
            @NotNull final Frustum frustum,
            final double cameraX,
            final double cameraY,
            final double cameraZ
    ) {
        // The cheap distance check runs first, so the bounds are only built for seals within
        // range.
        if (seal.m_20275_(cameraX, cameraY, cameraZ) > MAX_RENDER_DISTANCE_SQR) {
            return false;
        }
        // The frustum test uses the combined mountain-and-decks box, because the decks sit far
        // above the entity's own box.
        return frustum.m_113029_(completeVisualBounds(seal));
    }

    /** Union of the padded mountain bounds and the vortex decks above it. */
    private static AABB completeVisualBounds(final FivePeaksSealEntity seal) {
        final AABB local = seal.shapePlan().localBounds();
        final double centerX = seal.anchorBlock().m_123341_() + (local.f_82288_ + local.f_82291_) * 0.5D;
        final double centerZ = seal.anchorBlock().m_123343_() + (local.f_82290_ + local.f_82293_) * 0.5D;
        final double radius = Math.max(
                local.f_82291_ - local.f_82288_,
                local.f_82293_ - local.f_82290_
        ) * 0.5D + RING_MARGIN;
        final double vortexY = seal.anchorBlock().m_123342_()
                + 52.0D
                + local.f_82292_ + RING_SKY_CLEARANCE;
        // The box top follows the highest deck offset, which is 3.2 with the current table.
        double topDeck = vortexY;
        for (final double[] deck : VORTEX_DECKS) {
            topDeck = Math.max(topDeck, vortexY + deck[1]);
        }

        // One block of horizontal padding and two vertical keep the deck box slightly larger than
        // the drawn quads.
        final AABB vortex = new AABB(
                centerX - radius - 1.0D, vortexY - 2.0D, centerZ - radius - 1.0D,
                centerX + radius + 1.0D, topDeck + 2.0D, centerZ + radius + 1.0D
        );
        // The virtual bounds at partial tick 0 are widened by 3 on each side and then merged with
        // the deck box.
        return seal.virtualBounds(0.0F).m_82400_(3.0D).m_82367_(vortex);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(
            @NotNull final FivePeaksSealEntity seal
    ) {
        // The vortex atlas is reported as the entity texture, but the decks are drawn with their
        // own render type.
        return QI_CLOUD_VORTEX_ATLAS;
    }
}
