/*
 * Builds the ice-armor visuals for one carrier from two snapshots: Facts (position, motion, ages,
 * hit state, seed and phase) and View (camera vectors and first-person state). renderBodyArmor
 * attaches fourteen faceted plates to model parts. renderWorldCutout and renderWorldGlow pick the
 * world-space effects by phase. Every random-looking choice comes from hashing visualSeed, so
 * shapes stay fixed from frame to frame while activeAge and releaseAge drive the timing. All
 * geometry goes through quad or triangle into vertex, and world effects ask View.crosshairSafe to
 * drop pieces that would sit over the local player's own first-person crosshair.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the Frost Armor plates on the body model and its world-space effects. */
public final class FrostMirrorArmorVisualRenderer {
    public static final int MAX_ACTIVE_VISUALS = 64;
    /**
     * Distance thresholds are stored squared, for example 32 * 32 = 1024, so they compare directly
     * with squared distances.
     */
    public static final double NEAR_LOD_DISTANCE_SQR = 32.0 * 32.0;
    public static final double MID_LOD_DISTANCE_SQR = 64.0 * 64.0;
    public static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;

    public static final float PLAYER_HEIGHT_BLOCKS = 2.0F;
    /**
     * Full width of the cast ring; renderCastRing uses half of it, 1.5 blocks, as the radius the
     * ring grows toward.
     */
    public static final float CAST_RING_SPAN_BLOCKS = 3.0F;
    /**
     * Farthest reach of break fragments and the final radius of the break flash ring and ground
     * band.
     */
    public static final float BREAK_BLAST_RADIUS_BLOCKS = 3.5F;
    /**
     * Number of body plates, indexed 0 to 13; also the modulus that maps hitSequence to the single
     * plate that shows hit cracks.
     */
    public static final int ARMOR_PIECES = 14;
    public static final int ASSEMBLY_TICKS = 14;
    /**
     * Length of the sublimation effect: renderSublimation reaches full progress, and zero size, at
     * releaseAge 28.
     */
    public static final int RELEASE_VISUAL_TICKS = 28;

    /**
     * Both render types sample this one texture; vertex derives texture coordinates from
     * positions, so it tiles across any geometry.
     */
    private static final ResourceLocation ARMOR_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft",
            "textures/block/ice.png");
    /**
     * Plate bodies go to CUTOUT_TYPE; glint streaks and crack lines go to GLOW_TYPE.
     */
    public static final RenderType CUTOUT_TYPE = RenderType.m_110458_(ARMOR_TEXTURE);
    public static final RenderType GLOW_TYPE = RenderType.m_234338_(ARMOR_TEXTURE);

    /**
     * Packed 0xRRGGBB values; vertex, mixColor and shade unpack them with shifts of 16 and 8.
     */
    private static final int ICE_DEEP = 0x3E8FD6;
    private static final int ICE_SHADOW = 0x559DBF;
    private static final int ICE_BODY = 0x8EDBFF;
    private static final int ICE_MID = 0xB5EAF6;
    private static final int ICE_EDGE = 0xDCF6FF;
    private static final int ICE_BRIGHT = 0xECFFFF;
    private static final int ICE_CORE = 0xF7FEFF;
    private static final int CRACK = 0xFFFFFF;

    /**
     * Read by View.crosshairSafe: inside 14.5 blocks, any point whose direction from the camera
     * has a dot product of 0.90 or more with the look vector is skipped.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.90F;
    private static final double FIRST_PERSON_GATE_DISTANCE = 14.5D;

    /**
     * ACTIVE drives assembly and ambient effects, BROKEN drives the shatter effects, and every
     * other phase takes the else branches: piece-by-piece release and sublimation.
     */
    public enum Phase {
        ACTIVE,
        BROKEN,
        EXPIRED
    }

    private FrostMirrorArmorVisualRenderer() {
    }

    /**
     * Draws all fourteen plates relative to the model's parts, so they follow the current pose; a
     * null model or facts draws nothing.
     */
    public static void renderBodyArmor(
            PoseStack poseStack,
            MultiBufferSource buffers,
            HumanoidModel<?> model,
            Facts facts,
            int packedLight
    ) {
        // pieceVisibility already returns 0 for BROKEN, so this early return only saves fetching
        // buffers and computing transforms.
        if (model == null || facts == null || facts.phase() == Phase.BROKEN) {
            return;
        }
        // The plates are drawn in two passes so each buffer is fetched once and filled completely
        // before the other one is requested.
        for (int pass = 0; pass < 2; pass++) {
            // Exactly one consumer is non-null per pass: pass 0 emits only plate bodies and pass 1
            // only glints and cracks, and renderPlateOnPart tests each for null.
            VertexConsumer cutout = pass == 0 ? buffers.m_6299_(CUTOUT_TYPE) : null;
            VertexConsumer glow = pass == 1 ? buffers.m_6299_(GLOW_TYPE) : null;

            // Each call gives the model part, the plate index (which sets assembly order and the
            // seed), the plate centre and half sizes in that part's space, its thickness and a
            // yaw; 180 degrees mirrors the same plate to the opposite side of the part.
            renderPlateOnPart(poseStack, cutout, glow, model.f_102813_, facts, packedLight, 0,
                    0F, 0.430F, -0.145F, 0.155F, 0.300F, 0.095F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102814_, facts, packedLight, 1,
                    0F, 0.430F, -0.145F, 0.155F, 0.300F, 0.095F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102813_, facts, packedLight, 2,
                    0F, 0.430F, -0.145F, 0.145F, 0.270F, 0.080F, 180F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102814_, facts, packedLight, 3,
                    0F, 0.430F, -0.145F, 0.145F, 0.270F, 0.080F, 180F);

            // Plates 4 to 7 share one part at two heights, 0.200 and 0.520, each height once at
            // yaw 0 and once at 180.
            renderPlateOnPart(poseStack, cutout, glow, model.f_102810_, facts, packedLight, 4,
                    0F, 0.200F, -0.155F, 0.305F, 0.220F, 0.115F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102810_, facts, packedLight, 5,
                    0F, 0.520F, -0.150F, 0.275F, 0.220F, 0.100F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102810_, facts, packedLight, 6,
                    0F, 0.200F, -0.155F, 0.300F, 0.220F, 0.105F, 180F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102810_, facts, packedLight, 7,
                    0F, 0.520F, -0.150F, 0.270F, 0.220F, 0.095F, 180F);

            // Plates 8 to 11 pair up across two parts at heights 0.080 and 0.430; plates 12 and 13
            // are one plate on a single part, front and mirrored.
            renderPlateOnPart(poseStack, cutout, glow, model.f_102811_, facts, packedLight, 8,
                    0F, 0.080F, -0.035F, 0.380F, 0.190F, 0.150F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102812_, facts, packedLight, 9,
                    0F, 0.080F, -0.035F, 0.380F, 0.190F, 0.150F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102811_, facts, packedLight, 10,
                    0F, 0.430F, -0.050F, 0.200F, 0.230F, 0.105F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102812_, facts, packedLight, 11,
                    0F, 0.430F, -0.050F, 0.200F, 0.230F, 0.105F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102808_, facts, packedLight, 12,
                    0F, -0.050F, -0.115F, 0.250F, 0.180F, 0.105F, 0F);
            renderPlateOnPart(poseStack, cutout, glow, model.f_102808_, facts, packedLight, 13,
                    0F, -0.050F, -0.115F, 0.250F, 0.180F, 0.105F, 180F);
        }
    }

    /**
     * Only BROKEN has cutout world geometry; other phases emit nothing into this consumer.
     */
    public static void renderWorldCutout(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        if (facts.phase() == Phase.BROKEN) {
            renderBreakFragments(consumer, matrix, normal, facts, view, lod);
        }
    }

    /**
     * Each ACTIVE effect decides for itself whether it has anything to draw, by age, lod or speed,
     * so all five are called every frame.
     */
    public static void renderWorldGlow(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        if (facts.phase() == Phase.ACTIVE) {
            renderCastRing(consumer, matrix, normal, facts, view, lod);
            renderCompletionFlash(consumer, matrix, normal, facts, view, lod);
            renderColdMist(consumer, matrix, normal, facts, view, lod);
            renderBreath(consumer, matrix, normal, facts, view, lod);
            renderFootprints(consumer, matrix, normal, facts, view);
        } else if (facts.phase() == Phase.BROKEN) {
            renderBreakFlash(consumer, matrix, normal, facts, view, lod);
        } else {
            renderSublimation(consumer, matrix, normal, facts, view, lod);
        }
    }

    /**
     * Emits one plate, its glint and its cracks inside the part's transform, with index selecting
     * its timing and seed.
     */
    private static void renderPlateOnPart(
            PoseStack poseStack,
            VertexConsumer cutout,
            VertexConsumer glow,
            ModelPart part,
            Facts facts,
            int packedLight,
            int index,
            float centerX,
            float centerY,
            float centerZ,
            float halfX,
            float halfY,
            float thickness,
            float yawDegrees
    ) {
        // Below 0.005 the plate would not show, so the push, the transform and all geometry are
        // skipped.
        float visibility = pieceVisibility(facts, index);
        if (visibility <= 0.005F) {
            return;
        }
        // Same ramp as pieceVisibility uses in ACTIVE: plate 5 at activeAge 5.5 gives smooth(0.5)
        // = 0.5, so the plate still sits 0.5 * 0.24 = 0.12 above its rest position.
        float arrive = smooth(Mth.m_14036_(facts.activeAge() - index, 0F, 1F));
        float riseOffset = facts.phase() == Phase.ACTIVE ? (1F - arrive) * 0.24F : 0F;
        // A fully visible plate gets opacity 246 rather than 255, leaving it slightly translucent.
        int opacity = Mth.m_14045_(Math.round(246F * visibility), 0, 246);

        // Balanced by the pop at the end, so the part transform and the optional yaw affect only
        // this plate.
        poseStack.m_85836_();
        part.m_104299_(poseStack);
        if (yawDegrees != 0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yawDegrees));
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // The seed depends only on visualSeed and index, so each plate keeps the same jag and
        // colours every frame.
        int seed = facts.visualSeed() ^ (index * 0x6D2B79F5);
        if (cutout != null) {
            // Height shrinks with visibility but never below 12% of halfY, so a releasing plate
            // flattens before it disappears.
            emitFacetedPlate(cutout, matrix, normal, centerX, centerY + riseOffset, centerZ,
                    halfX, halfY * Math.max(0.12F, visibility), thickness,
                    seed, opacity, packedLight);
        }

        // The phase advances 0.025 per tick from a per-plate offset, so the streak sweeps from
        // centerY - halfY to centerY + halfY once every 40 ticks.
        float glintPhase = fractional(hash01(seed ^ 0x1F) + facts.activeAge() * 0.025F);
        float glintY = centerY - halfY + glintPhase * halfY * 2F + riseOffset;
        if (glow != null) {
            // Drawn 0.006 past the plate's back plane as a slanted streak; cracks sit a little
            // further out at 0.008.
            emitLineRibbon(glow, matrix, normal,
                    centerX - halfX * 0.72F, glintY, centerZ - thickness - 0.006F,
                    centerX + halfX * 0.52F, glintY - halfY * 0.34F, centerZ - thickness - 0.006F,
                    0.010F, ICE_CORE, Math.round(132F * visibility));
        }

        // At poolFraction 0.50 or below every plate shows cracks; above it, only the plate chosen
        // by the latest hit shows them, for 5 ticks.
        boolean persistentCracks = facts.poolFraction() <= 0.50F;
        // A negative lastHitActiveAge means no hit is recorded; infinity keeps hitAge out of the 0
        // to 5 window.
        float hitAge = facts.lastHitActiveAge() < 0F
                ? Float.POSITIVE_INFINITY
                : facts.activeAge() - facts.lastHitActiveAge();
        // floorMod keeps negative sequences in range: hitSequence 17 picks plate 3, and -1 picks
        // plate 13.
        boolean hitPlate = Math.floorMod(facts.hitSequence(), ARMOR_PIECES) == index
                && hitAge >= 0F && hitAge < 5F;
        if (glow != null && (persistentCracks || hitPlate)) {
            // At full visibility, persistent cracks use 0.72, enough for 3 branches; a hit at
            // hitAge 2 gives 1 - 2 / 5 = 0.6, so 2 branches that fade out by hitAge 5.
            float strength = persistentCracks ? 0.72F : 1F - hitAge / 5F;
            emitPlateCracks(glow, matrix, normal, centerX, centerY + riseOffset,
                    centerZ - thickness - 0.008F, halfX, halfY, seed, strength * visibility);
        }
        poseStack.m_85849_();
    }

    /**
     * In ACTIVE, plate i fades in between activeAge i and i + 1, so the plates assemble in index
     * order; other phases multiply that by a release fade that runs in reverse order.
     */
    private static float pieceVisibility(Facts facts, int index) {
        if (facts.phase() == Phase.BROKEN) {
            return 0F;
        }
        float assembled = smooth(Mth.m_14036_(facts.activeAge() - index, 0F, 1F));
        if (facts.phase() == Phase.ACTIVE) {
            return assembled;
        }
        // Plate 13 releases first (delay 0) and plate 0 last (delay 13 * 0.72 = 9.36), each over
        // 10 ticks; plate 10 has delay 2.16, so at releaseAge 7.16 release is smooth(0.5) = 0.5
        // and visibility halves.
        float delay = (ARMOR_PIECES - 1 - index) * 0.72F;
        float release = smooth(Mth.m_14036_((facts.releaseAge() - delay) / 10F, 0F, 1F));
        return assembled * (1F - release);
    }

    /**
     * Builds a double-sided diamond crystal: four rim points near the back plane, a ridge apex
     * pushed out past it, and a rear apex on the other side, joined by eight triangles.
     */
    private static void emitFacetedPlate(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float centerX,
            float centerY,
            float centerZ,
            float halfX,
            float halfY,
            float thickness,
            int seed,
            int opacity,
            int packedLight
    ) {
        // jag moves the two vertical tips in opposite x directions by up to 8% of halfX, giving
        // each plate its own skew.
        float jag = signedHash(seed ^ 0x11) * halfX * 0.08F;
        // back and front bound the thickness; the rear apex sits at front, 0.32 * thickness on the
        // positive-z side of centerZ.
        float front = centerZ + thickness * 0.32F;
        float back = centerZ - thickness;
        Vec3 top = new Vec3(centerX + jag, centerY - halfY, back + thickness * 0.18F);
        Vec3 right = new Vec3(centerX + halfX, centerY, back + thickness * 0.10F);
        Vec3 bottom = new Vec3(centerX - jag, centerY + halfY, back + thickness * 0.20F);
        Vec3 left = new Vec3(centerX - halfX, centerY, back + thickness * 0.08F);
        // The ridge is jittered by up to 12% of halfX and 10% of halfY, and sits 0.34 * thickness
        // beyond back.
        Vec3 ridge = new Vec3(
                centerX + signedHash(seed ^ 0x17) * halfX * 0.12F,
                centerY + signedHash(seed ^ 0x1D) * halfY * 0.10F,
                back - thickness * 0.34F);
        Vec3 rear = new Vec3(centerX, centerY, front);

        // Four face colours, each placed at a seeded point between two palette entries, so
        // neighbouring facets differ in tone.
        int a = mixColor(ICE_BODY, ICE_BRIGHT, 0.42F + hash01(seed ^ 0x25) * 0.42F);
        int b = mixColor(ICE_DEEP, ICE_MID, 0.30F + hash01(seed ^ 0x29) * 0.48F);
        int c = mixColor(ICE_SHADOW, ICE_BODY, 0.36F + hash01(seed ^ 0x2B) * 0.46F);
        int d = mixColor(ICE_MID, ICE_EDGE, 0.30F + hash01(seed ^ 0x2F) * 0.52F);
        // The first four faces meet at the ridge and the last four at the rear apex; each rear
        // face lists its rim pair in reverse order, so its normal points the other way, and is
        // darkened to 70 to 76%.
        triangle(consumer, matrix, normal, top, right, ridge, a, opacity, packedLight);
        triangle(consumer, matrix, normal, right, bottom, ridge, b, opacity, packedLight);
        triangle(consumer, matrix, normal, bottom, left, ridge, c, opacity, packedLight);
        triangle(consumer, matrix, normal, left, top, ridge, d, opacity, packedLight);
        triangle(consumer, matrix, normal, right, top, rear, shade(a, 0.750F), opacity, packedLight);
        triangle(consumer, matrix, normal, bottom, right, rear, shade(b, 0.720F), opacity, packedLight);
        triangle(consumer, matrix, normal, left, bottom, rear, shade(c, 0.700F), opacity, packedLight);
        triangle(consumer, matrix, normal, top, left, rear, shade(d, 0.760F), opacity, packedLight);
    }

    /**
     * Draws 2 or 3 crack branches of 3 jagged segments each, all kept inside the plate outline.
     */
    private static void emitPlateCracks(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float centerX,
            float centerY,
            float z,
            float halfX,
            float halfY,
            int seed,
            float strength
    ) {
        int opacity = Mth.m_14045_(Math.round(242F * strength), 0, 242);
        // Stronger cracks branch more: above 0.70 there are 3 branches, otherwise 2.
        int branches = strength > 0.70F ? 3 : 2;
        for (int branch = 0; branch < branches; branch++) {
            // Each branch starts near the plate centre, within 18% of halfX and 16% of halfY.
            float x = centerX + signedHash(seed ^ branch * 0x35) * halfX * 0.18F;
            float y = centerY + signedHash(seed ^ branch * 0x3B) * halfY * 0.16F;
            for (int step = 0; step < 3; step++) {
                // Each step moves up to 46% of halfX sideways and 22 to 50% of halfY toward +y, so
                // every branch runs the same way; the next two lines hold it inside 82% of halfX
                // and between -78% and +84% of halfY.
                float nextX = x + signedHash(seed ^ (branch * 0x47) ^ (step * 0x11))
                        * halfX * 0.46F;
                float nextY = y + (0.22F + hash01(seed ^ (branch * 0x4F) ^ (step * 0x13)) * 0.28F)
                        * halfY;
                nextX = Mth.m_14036_(nextX, centerX - halfX * 0.82F, centerX + halfX * 0.82F);
                nextY = Mth.m_14036_(nextY, centerY - halfY * 0.78F, centerY + halfY * 0.84F);
                // Width grows with strength, from 0.008 up to 0.013 at strength 1.
                emitLineRibbon(consumer, matrix, normal, x, y, z, nextX, nextY, z,
                        0.008F + strength * 0.005F, CRACK, opacity);
                x = nextX;
                y = nextY;
            }
        }
    }

    /**
     * Ground ring shown at the start of ACTIVE: it expands over 3 ticks, holds until tick 5, and
     * fades out by tick 10.
     */
    private static void renderCastRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // Beyond 16 ticks the fade is already zero, so this only skips work.
        if (facts.activeAge() >= 16F) {
            return;
        }
        float progress = smooth(Mth.m_14036_(facts.activeAge() / 3F, 0F, 1F));
        // fade is 1 up to activeAge 5 and reaches 0 at activeAge 10, since smooth stays at 1 for
        // inputs past 1.
        float fade = 1F - smooth(Mth.m_14036_((facts.activeAge() - 5F) / 5F, 0F, 1F));
        float radius = Mth.m_14179_(progress, 0.18F, CAST_RING_SPAN_BLOCKS * 0.5F);
        // lod 0 uses the most segments and lod 1 fewer; any other value uses 16.
        int segments = lod == 0 ? 36 : lod == 1 ? 24 : 16;
        emitHorizontalBand(consumer, matrix, normal, facts.position().m_82520_(0D, 0.018D, 0D),
                radius, 0.070F, ICE_BRIGHT, Math.round(224F * fade), segments, view, facts.ownerId());
        // The inner band keeps at least 12 segments, so lod 2's 16 / 2 = 8 is raised to 12.
        emitHorizontalBand(consumer, matrix, normal, facts.position().m_82520_(0D, 0.024D, 0D),
                radius * 0.70F, 0.028F, ICE_BODY, Math.round(178F * fade),
                Math.max(12, segments / 2), view, facts.ownerId());
    }

    /**
     * Flash ring facing the camera, centred on the owner's chest, peaking at activeAge 14 and
     * visible only from 12 to 16.
     */
    private static void renderCompletionFlash(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // At activeAge 13, distance is 1, so energy = smooth(0.5) = 0.5 and opacity is 113.
        float distance = Math.abs(facts.activeAge() - 14F);
        if (distance >= 2F) {
            return;
        }
        float energy = smooth(1F - distance / 2F);
        float radius = Mth.m_14179_(1.05F - energy, 0.55F, 1.75F);
        // Centre at 0.53 of ownerHeight, so it tracks the owner's size.
        Vec3 center = facts.position().m_82520_(0D, facts.ownerHeight() * 0.53D, 0D);
        emitBillboardRing(consumer, matrix, normal, center, view.right(), view.up(),
                radius, 0.055F, ICE_CORE, Math.round(226F * energy), lod == 0 ? 36 : 22,
                view, facts.ownerId());
    }

    /**
     * Small billboards circling the owner and drifting downward; lod sets how many.
     */
    private static void renderColdMist(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        int count = lod == 0 ? 16 : lod == 1 ? 9 : 5;
        for (int index = 0; index < count; index++) {
            // Each mote gets its own seed, which fixes its start offset, its speed of 0.018 to
            // 0.029 cycles per tick, its angle and its radius of 0.30 to 0.94.
            int seed = facts.visualSeed() ^ (index * 0x45D9F3B);
            float cycle = fractional(hash01(seed ^ 0x0D)
                    + facts.activeAge() * (0.018F + hash01(seed ^ 0x11) * 0.011F));
            float angle = hash01(seed ^ 0x17) * 6.2831855F + facts.activeAge() * 0.010F;
            float radius = 0.30F + hash01(seed ^ 0x1D) * 0.64F;
            // Height falls from 0.22 + 0.82 * ownerHeight at cycle 0 to 0.22 at cycle 1, then the
            // mote jumps back to the top.
            Vec3 position = facts.position().m_82520_(
                    Mth.m_14089_(angle) * radius,
                    0.22D + (1D - cycle) * facts.ownerHeight() * 0.82D,
                    Mth.m_14031_(angle) * radius);
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            float size = 0.020F + hash01(seed ^ 0x1F) * 0.040F;
            // Opacity peaks at cycle 0.5 and is zero at both ends: at cycle 0.25, 1 - |0.5 - 1| =
            // 0.5 gives 63.
            int opacity = Math.round((1F - Math.abs(cycle * 2F - 1F)) * 126F);
            emitBillboard(consumer, matrix, normal, position, view.right(), view.up(),
                    size, size * 1.55F, index % 4 == 0 ? ICE_CORE : ICE_BODY, opacity);
        }
    }

    /**
     * Four motes puffing forward from head height in a 24-tick cycle; skipped at lod above 1.
     */
    private static void renderBreath(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        if (lod > 1) {
            return;
        }
        // The seeded offset keeps different carriers from breathing in step.
        float cycle = fractional(facts.activeAge() / 24F + hash01(
                facts.visualSeed() ^ 0x1B873593));
        float fade = 1F - smooth(cycle);
        // Start point at 0.88 of ownerHeight and 0.24 ahead along forward.
        Vec3 start = facts.position().m_82520_(0D, facts.ownerHeight() * 0.88D, 0D)
                .m_82549_(facts.forward().m_82490_(0.24D));
        for (int mote = 0; mote < 4; mote++) {
            int seed = facts.visualSeed() ^ (mote * 0x27D4EB2D);
            // Each mote trails the previous one by 0.08 of the cycle, and cycle * 1.22 lets the
            // motes finish before the cycle wraps.
            float local = Mth.m_14036_(cycle * 1.22F - mote * 0.08F, 0F, 1F);
            Vec3 position = start
                    .m_82549_(facts.forward().m_82490_(local * (0.34D + mote * 0.05D)))
                    .m_82549_(view.right().m_82490_(signedHash(seed) * local * 0.09D))
                    .m_82520_(0D, local * 0.12D, 0D);
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            float size = 0.035F + local * 0.055F;
            // Motes flatten to 0.64 of their width, and their opacity steps down from 112 to 76 by
            // 12 per mote.
            emitBillboard(consumer, matrix, normal, position, view.right(), view.up(),
                    size, size * 0.64F, ICE_BRIGHT, Math.round(fade * (112F - mote * 12F)));
        }
    }

    /**
     * Two fading ice prints left behind the owner while moving horizontally, alternating sides
     * every 8 ticks.
     */
    private static void renderFootprints(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view
    ) {
        Vec3 horizontalVelocity = new Vec3(facts.velocity().f_82479_, 0D, facts.velocity().f_82481_);
        // Only horizontal velocity counts, so jumping or falling alone leaves no prints.
        if (horizontalVelocity.m_82556_() < 0.0016D) {
            return;
        }
        Vec3 direction = horizontalVelocity.m_82541_();
        // lateral is direction turned a quarter turn in the horizontal plane, used to offset
        // prints left or right.
        Vec3 lateral = new Vec3(-direction.f_82481_, 0D, direction.f_82479_);
        float cycle = fractional(facts.activeAge() / 8F);
        // step counts whole 8-tick periods; its parity, plus the print index, flips the side so
        // the two prints sit on opposite sides.
        int step = Mth.m_14143_(facts.activeAge() / 8F);
        for (int print = 0; print < 2; print++) {
            float side = ((step + print) & 1) == 0 ? -1F : 1F;
            // The second print is 0.46 further through its fade, so it sits further back and is
            // fainter.
            float age = Mth.m_14036_(cycle + print * 0.46F, 0F, 1F);
            // Prints trail 0.22 to 0.68 behind the owner, 0.15 to the side, and 0.015 above the
            // feet so they do not sit exactly on the ground plane.
            Vec3 center = facts.position()
                    .m_82546_(direction.m_82490_(0.22D + age * 0.46D))
                    .m_82549_(lateral.m_82490_(side * 0.15D))
                    .m_82520_(0D, 0.015D, 0D);
            if (!view.crosshairSafe(center, facts.ownerId())) {
                continue;
            }
            float alpha = 1F - smooth(age);
            Vec3 forward = direction.m_82490_(0.15D);
            Vec3 across = lateral.m_82490_(0.075D);
            // A diamond 0.30 long along the motion and 0.15 wide across it.
            quad(consumer, matrix, normal,
                    center.m_82549_(forward), center.m_82549_(across),
                    center.m_82546_(forward), center.m_82546_(across),
                    ICE_BRIGHT, Math.round(alpha * 132F), 0xF000F0);
        }
    }

    /**
     * Ice shards flying outward from mid-body when broken: they travel for 8 ticks, then shrink
     * and fade between releaseAge 8 and 22.
     */
    private static void renderBreakFragments(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float travel = smooth(Mth.m_14036_(facts.releaseAge() / 8F, 0F, 1F));
        float fade = 1F - smooth(Mth.m_14036_((facts.releaseAge() - 8F) / 14F, 0F, 1F));
        int count = lod == 0 ? 32 : lod == 1 ? 19 : 10;
        Vec3 center = facts.position().m_82520_(0D, facts.ownerHeight() * 0.5D, 0D);
        for (int index = 0; index < count; index++) {
            int seed = facts.visualSeed() ^ (index * 0x7F4A7C15);
            Vec3 direction = directionFromSeed(seed);
            // Each shard reaches 62 to 100% of the 3.5-block radius; the lowering term grows with
            // travel squared to mimic falling, by up to 0.62.
            float distance = BREAK_BLAST_RADIUS_BLOCKS * travel * (0.62F + hash01(seed ^ 0x11) * 0.38F);
            Vec3 position = center.m_82549_(direction.m_82490_(distance))
                    .m_82520_(0D, -travel * travel * hash01(seed ^ 0x13) * 0.62D, 0D);
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            // Size is multiplied by fade, so shards shrink as well as fade.
            float size = (0.045F + hash01(seed ^ 0x17) * 0.105F) * fade;
            emitDiamond(consumer, matrix, normal, position, size,
                    index % 4 == 0 ? ICE_CORE : ICE_BODY, Math.round(fade * 238F));
        }
    }

    /**
     * Break shockwave: a camera-facing ring and a ground band, both growing to 3.5 blocks over 8
     * ticks and fading between releaseAge 5 and 16.
     */
    private static void renderBreakFlash(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float progress = smooth(Mth.m_14036_(facts.releaseAge() / 8F, 0F, 1F));
        float fade = 1F - smooth(Mth.m_14036_((facts.releaseAge() - 5F) / 11F, 0F, 1F));
        Vec3 center = facts.position().m_82520_(0D, facts.ownerHeight() * 0.48D, 0D);
        float radius = BREAK_BLAST_RADIUS_BLOCKS * progress;
        emitBillboardRing(consumer, matrix, normal, center, view.right(), view.up(),
                radius, 0.075F, ICE_CORE, Math.round(fade * 205F), lod == 0 ? 44 : lod == 1 ? 28 : 18,
                view, facts.ownerId());
        emitHorizontalBand(consumer, matrix, normal, facts.position().m_82520_(0D, 0.025D, 0D),
                radius, 0.055F, ICE_BODY, Math.round(fade * 152F), lod == 0 ? 40 : 24, view,
                facts.ownerId());
    }

    /**
     * Motes rising and spiralling slowly away from the owner as the armor releases, vanishing over
     * RELEASE_VISUAL_TICKS.
     */
    private static void renderSublimation(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float progress = smooth(Mth.m_14036_(facts.releaseAge() / RELEASE_VISUAL_TICKS, 0F, 1F));
        float fade = 1F - progress;
        int count = lod == 0 ? 18 : lod == 1 ? 10 : 6;
        for (int index = 0; index < count; index++) {
            int seed = facts.visualSeed() ^ (index * 0x51D7348D);
            // The angle turns only 0.42 over the whole effect, a slow twist.
            float angle = hash01(seed) * 6.2831855F + progress * 0.42F;
            float radius = 0.24F + hash01(seed ^ 0x0D) * 0.66F;
            // Each mote starts at a seeded height within the lower 0.78 of ownerHeight and rises
            // by 0.40 to 1.45 as progress reaches 1.
            Vec3 position = facts.position().m_82520_(
                    Mth.m_14089_(angle) * radius,
                    0.18D + hash01(seed ^ 0x11) * facts.ownerHeight() * 0.78D
                            + progress * (0.40D + hash01(seed ^ 0x13) * 1.05D),
                    Mth.m_14031_(angle) * radius);
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            // Size and opacity both scale by fade, so every mote is gone at releaseAge 28.
            float size = (0.035F + hash01(seed ^ 0x17) * 0.075F) * fade;
            emitBillboard(consumer, matrix, normal, position, view.right(), view.up(),
                    size, size, index % 3 == 0 ? ICE_CORE : ICE_MID,
                    Math.round(fade * 166F));
        }
    }

    /**
     * Flat ring on the horizontal plane through center, built from segments quads; each segment is
     * kept or dropped on its own.
     */
    private static void emitHorizontalBand(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            float radius,
            float halfWidth,
            int color,
            int opacity,
            int segments,
            View view,
            int ownerId
    ) {
        // Tiny or fully transparent rings emit nothing; the ramps pass radius 0 and opacity 0 at
        // the start and end of each effect.
        if (radius <= 0.005F || opacity <= 0) {
            return;
        }
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            Vec3 middle = center.m_82520_(
                    Mth.m_14089_((a0 + a1) * 0.5F) * radius,
                    0D,
                    Mth.m_14031_((a0 + a1) * 0.5F) * radius);
            // Only the segment's midpoint is tested, so near the crosshair whole segments drop out
            // while the rest of the ring stays.
            if (!view.crosshairSafe(middle, ownerId)) {
                continue;
            }
            // The inner radius does not go below 0: a radius of 0.18 with halfWidth 0.07 spans
            // 0.11 to 0.25, while radius 0.05 starts at the centre.
            Vec3 in0 = center.m_82520_(
                    Mth.m_14089_(a0) * Math.max(0F, radius - halfWidth),
                    0D,
                    Mth.m_14031_(a0) * Math.max(0F, radius - halfWidth));
            Vec3 in1 = center.m_82520_(
                    Mth.m_14089_(a1) * Math.max(0F, radius - halfWidth),
                    0D,
                    Mth.m_14031_(a1) * Math.max(0F, radius - halfWidth));
            Vec3 out1 = center.m_82520_(
                    Mth.m_14089_(a1) * (radius + halfWidth),
                    0D,
                    Mth.m_14031_(a1) * (radius + halfWidth));
            Vec3 out0 = center.m_82520_(
                    Mth.m_14089_(a0) * (radius + halfWidth),
                    0D,
                    Mth.m_14031_(a0) * (radius + halfWidth));
            quad(consumer, matrix, normal, in0, in1, out1, out0, color, opacity, 0xF000F0);
        }
    }

    /**
     * Ring in the plane spanned by right and up, so passing the view's vectors makes it face the
     * camera; each segment is a ribbon widened along its radial direction.
     */
    private static void emitBillboardRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            float halfWidth,
            int color,
            int opacity,
            int segments,
            View view,
            int ownerId
    ) {
        if (radius <= 0.005F || opacity <= 0) {
            return;
        }
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            Vec3 startPoint = center.m_82549_(
                    right.m_82490_(Mth.m_14089_(a0) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a0) * radius));
            Vec3 endPoint = center.m_82549_(
                    right.m_82490_(Mth.m_14089_(a1) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a1) * radius));
            // As in emitHorizontalBand, each segment is kept or dropped by its midpoint alone.
            Vec3 middle = startPoint.m_82549_(endPoint).m_82490_(0.5D);
            if (!view.crosshairSafe(middle, ownerId)) {
                continue;
            }
            // A point at the centre has no radial direction, so the width falls back to the right
            // vector.
            Vec3 r0 = normalizedOr(startPoint.m_82546_(center), right).m_82490_(halfWidth);
            Vec3 r1 = normalizedOr(endPoint.m_82546_(center), right).m_82490_(halfWidth);
            quad(consumer, matrix, normal,
                    startPoint.m_82546_(r0), endPoint.m_82546_(r1),
                    endPoint.m_82549_(r1), startPoint.m_82549_(r0), color, opacity, 0xF000F0);
        }
    }

    /**
     * Rectangle centred on center, spanning 2 * halfWidth along right and 2 * halfHeight along up.
     */
    private static void emitBillboard(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float halfWidth,
            float halfHeight,
            int color,
            int opacity
    ) {
        Vec3 r = right.m_82490_(halfWidth);
        Vec3 u = up.m_82490_(halfHeight);
        // Corners in order: top left, top right, bottom right, bottom left.
        quad(consumer, matrix, normal,
                center.m_82546_(r).m_82549_(u), center.m_82549_(r).m_82549_(u),
                center.m_82549_(r).m_82546_(u), center.m_82546_(r).m_82546_(u),
                color, opacity, 0xF000F0);
    }

    /**
     * Two quads crossing on the vertical axis, one across x and one across z, so the shard shows
     * from any horizontal viewpoint; its width is 0.72 of its height.
     */
    private static void emitDiamond(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            float size,
            int color,
            int opacity
    ) {
        quad(consumer, matrix, normal,
                center.m_82520_(0D, size, 0D), center.m_82520_(size * 0.72D, 0D, 0D),
                center.m_82520_(0D, -size, 0D), center.m_82520_(-size * 0.72D, 0D, 0D),
                color, opacity, 0xF000F0);
        quad(consumer, matrix, normal,
                center.m_82520_(0D, size, 0D), center.m_82520_(0D, 0D, size * 0.72D),
                center.m_82520_(0D, -size, 0D), center.m_82520_(0D, 0D, -size * 0.72D),
                color, opacity, 0xF000F0);
    }

    /**
     * Thin quad between two points, widened only within the x-y plane by width on each side, so
     * its total width is 2 * width; z is carried through unchanged.
     */
    private static void emitLineRibbon(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float width,
            int color,
            int opacity
    ) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // A near-zero length would divide by zero when building the side offset, so such segments
        // emit nothing.
        if (length < 1.0E-5F) {
            return;
        }
        // (-dy, dx) is perpendicular to the segment; dividing by length and multiplying by width
        // sets how far each edge sits from the line.
        float ox = -dy / length * width;
        float oy = dx / length * width;
        quad(consumer, matrix, normal,
                new Vec3(x0 + ox, y0 + oy, z0), new Vec3(x1 + ox, y1 + oy, z1),
                new Vec3(x1 - ox, y1 - oy, z1), new Vec3(x0 - ox, y0 - oy, z0),
                color, opacity, 0xF000F0);
    }

    /**
     * Emits one triangle into a quad buffer with a flat normal taken from its winding.
     */
    private static void triangle(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int color,
            int opacity,
            int packedLight
    ) {
        // Degenerate triangles get an up normal instead of normalizing a zero vector.
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        if (faceNormal.m_82556_() < 1.0E-8D) {
            faceNormal = new Vec3(0D, 1D, 0D);
        } else {
            faceNormal = faceNormal.m_82541_();
        }
        // Quad buffers take four vertices; the last one repeats to form a triangle.
        vertex(consumer, matrix, normal, a, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, b, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, c, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, c, color, opacity, packedLight, faceNormal);
    }

    /**
     * Emits four corners in the order given; the shared normal comes from the first three only, so
     * the corners should lie in one plane.
     */
    private static void quad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int opacity,
            int packedLight
    ) {
        // Same degenerate fallback as triangle: a zero-area corner set gets an up normal.
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        if (faceNormal.m_82556_() < 1.0E-8D) {
            faceNormal = new Vec3(0D, 1D, 0D);
        } else {
            faceNormal = faceNormal.m_82541_();
        }
        vertex(consumer, matrix, normal, a, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, b, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, c, color, opacity, packedLight, faceNormal);
        vertex(consumer, matrix, normal, d, color, opacity, packedLight, faceNormal);
    }

    /**
     * Writes one full vertex: position, colour with opacity, texture coordinates, overlay, light
     * and normal, in that order.
     */
    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 point,
            int color,
            int opacity,
            int packedLight,
            Vec3 faceNormal
    ) {
        // Texture coordinates come from the point's own coordinates, so no per-shape mapping is
        // needed; fractional wraps them into 0 to 1.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                        Mth.m_14045_(opacity, 0, 255))
                .m_7421_(fractional((float) point.f_82479_ * 1.73F + (float) point.f_82481_ * 0.61F + 0.5F),
                        fractional((float) point.f_82480_ * 1.37F - (float) point.f_82481_ * 0.29F + 0.5F))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_,
                        (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * Seeded outward direction whose vertical part stays within ±0.72, so shards spread sideways
     * rather than straight up or down; the horizontal part is scaled by sqrt(1 - y * y).
     */
    private static Vec3 directionFromSeed(int seed) {
        float angle = hash01(seed) * 6.2831855F;
        double y = signedHash(seed ^ 0x51D7348D) * 0.72D;
        double horizontal = Math.sqrt(Math.max(0D, 1D - y * y));
        return new Vec3(Mth.m_14089_(angle) * horizontal, y, Mth.m_14031_(angle) * horizontal);
    }

    /**
     * Returns fallback, not a normalized zero vector, when value is too short to have a direction.
     */
    private static Vec3 normalizedOr(Vec3 value, Vec3 fallback) {
        return value.m_82556_() < 1.0E-8D ? fallback : value.m_82541_();
    }

    /**
     * Smoothstep curve 3x² - 2x³ on the input limited to 0 to 1: flat at both ends, 0.5 at 0.5,
     * and 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0F, 1F);
        return clamped * clamped * (3F - 2F * clamped);
    }

    /**
     * Keeps only the part of value after its whole-number part, so 2.3 gives 0.3; the animation
     * cycles use it to wrap.
     */
    private static float fractional(float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Blends each 8-bit channel on its own and repacks them; amount is held to 0 to 1 so channels
     * stay in range.
     */
    private static int mixColor(int from, int to, float amount) {
        float value = Mth.m_14036_(amount, 0F, 1F);
        int red = Math.round(Mth.m_14179_(value, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int green = Math.round(Mth.m_14179_(value, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int blue = Math.round(Mth.m_14179_(value, from & 0xFF, to & 0xFF));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Scales each channel by factor and repacks, so 0.75 turns a channel of 128 into 96.
     */
    private static int shade(int color, float factor) {
        int red = Mth.m_14045_(Math.round(((color >> 16) & 0xFF) * factor), 0, 255);
        int green = Mth.m_14045_(Math.round(((color >> 8) & 0xFF) * factor), 0, 255);
        int blue = Mth.m_14045_(Math.round((color & 0xFF) * factor), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Integer hash by alternating xor-shifts and multiplications, so nearby seeds such as
     * index-based ones give unrelated outputs.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * The low 16 bits divided by 65535, so the result runs from 0 to 1 inclusive.
     */
    private static float hash01(int value) {
        return (mix32(value) & 0xFFFF) / 65535F;
    }

    /**
     * hash01 mapped onto -1 to 1, for symmetric jitter.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2F - 1F;
    }

    /**
     * Per-frame snapshot of one carrier: activeAge drives assembly and ACTIVE effects, releaseAge
     * drives BROKEN and release effects, and lastHitActiveAge with hitSequence select hit cracks.
     */
    public record Facts(
            int carrierId,
            int ownerId,
            Vec3 position,
            Vec3 velocity,
            Vec3 forward,
            float ownerWidth,
            float ownerHeight,
            float activeAge,
            float releaseAge,
            float poolFraction,
            float lastHitActiveAge,
            int hitSequence,
            int visualSeed,
            Phase phase
    ) {
    }

    /**
     * Camera description for one frame; right and up orient billboards, and look, firstPerson and
     * localPlayerId feed crosshairSafe.
     */
    public record View(
            Vec3 cameraPosition,
            Vec3 look,
            Vec3 right,
            Vec3 up,
            boolean firstPerson,
            int localPlayerId
    ) {
        public boolean localFirstPerson(int ownerId) {
            return firstPerson && localPlayerId == ownerId;
        }

        /**
         * Returns false only for the local owner in first person, when the point is between 1.0E-5
         * and 14.5 blocks from the camera and within the cone around look.
         */
        public boolean crosshairSafe(Vec3 point, int ownerId) {
            if (!localFirstPerson(ownerId)) {
                return true;
            }
            Vec3 offset = point.m_82546_(cameraPosition);
            double distance = offset.m_82553_();
            // Far points cannot crowd the crosshair, and a point at the camera has no direction to
            // test, so both are allowed.
            if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 1.0E-5D) {
                return true;
            }
            // The offset divided by its distance is compared with look: a point 5 blocks straight
            // ahead gives 1.0 and is dropped, while one off to the side falls below 0.90 and is
            // kept.
            return offset.m_82490_(1D / distance)
                    .m_82526_(look) < FIRST_PERSON_CROSSHAIR_DOT;
        }
    }
}
