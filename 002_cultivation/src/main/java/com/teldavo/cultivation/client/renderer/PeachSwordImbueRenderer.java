/*
 * Renders a storm-charge effect on a held imbuable sword, made of a pulsing enlarged copy of the
 * item model plus thin jittering light filaments that wrap and spark along the blade. The age from
 * age() drives one 12-tick blink envelope, and from that envelope come the blade glow strength,
 * the per-strand brightness and the filament alpha. Filament shapes come from integer hashes
 * seeded by entity id, strand or spark index and a frame number that changes every two ticks. So
 * the shapes hold still inside a frame and then jump to new ones. The sword's BladeProfile maps
 * blade-space coordinates to model positions, and its core and glow colours tint the filaments.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.item.weapon.BladeProfile;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PeachSwordImbueRenderer {
    /**
     * A plain white texture means each filament's colour and transparency come only from the
     * vertex RGB and alpha.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png"));
    private static final int WRAP_STRANDS = 4;
    private static final int WRAP_SEGMENTS = 5;
    private static final int SPARKS = 2;
    private static final int SPARK_SEGMENTS = 3;
    private static final float GLOW_HALF_WIDTH = 0.0175F;
    private static final float CORE_HALF_WIDTH = 0.0054F;
    private static final float BEND_AMPLITUDE = 0.036F;
    /**
     * A new frame number, and with it new filament shapes, starts every this many ticks.
     */
    private static final int RESHAPE_TICKS = 2;
    private static final int BLINK_CYCLE_TICKS = 12;
    private static final float BLADE_GLOW_GATE = 0.52F;
    /**
     * The game time is wrapped to this period so the float age stays small and precise. 24000 is a
     * multiple of both 12 and 2, so the blink phase and the frame step carry on smoothly across
     * the wrap.
     */
    private static final long AGE_WRAP_TICKS = 24000L;

    private PeachSwordImbueRenderer() {}

    /**
     * The entity id modulo 12 shifts each holder's blink phase, so nearby holders do not pulse
     * together. For example, game time 24005, partial tick 0.5 and id 25 give 5 + 0.5 + 1 = 6.5.
     */
    public static float age(long gameTime, float partialTick, LivingEntity holder) {
        return Math.floorMod(gameTime, AGE_WRAP_TICKS) + partialTick + Math.floorMod(holder.m_19879_(), BLINK_CYCLE_TICKS);
    }

    /**
     * The charged-blade copies use the incoming pose. The filaments are drawn after the model's
     * display transform, so they sit in item-model space, where the BladeProfile coordinates
     * apply.
     */
    public static void render(Minecraft minecraft, PoseStack poseStack, MultiBufferSource buffer,
                              LivingEntity holder, ItemStack stack, ItemDisplayContext displayContext,
                              boolean leftHand, float age) {
        if (stack.m_41619_()) {
            return;
        }
        StormImbuableSword sword = StormImbueState.swordOf(stack);
        if (sword == null) {
            return;
        }

        // The same seed goes to both the model lookup and the item draws, so every pass resolves
        // the same model variant.
        int vanillaSeed = holder.m_19879_() + displayContext.ordinal();
        BakedModel bakedModel = minecraft.m_91291_().m_174264_(stack, holder.m_9236_(), holder, vanillaSeed);
        if (bakedModel == null) {
            return;
        }

        renderChargedBlade(minecraft, poseStack, buffer, holder, stack, displayContext, leftHand, vanillaSeed,
                bladeGlow(age));
        poseStack.m_85836_();
        bakedModel.applyTransform(displayContext, poseStack, leftHand);
        // Multiplying the entity id, with int overflow allowed, spreads nearby ids into very
        // different filament seeds.
        renderFilaments(poseStack, buffer, age, holder.m_19879_() * -1640531527, sword.bladeProfile(),
                sword.coreRgb(), sword.glowRgb());
        poseStack.m_85849_();
    }

    private static void renderChargedBlade(Minecraft minecraft, PoseStack poseStack, MultiBufferSource buffer,
                                           LivingEntity holder, ItemStack stack,
                                           ItemDisplayContext displayContext, boolean leftHand, int vanillaSeed,
                                           float glow) {
        // Glow is zero for most of the blink cycle, so the extra model passes are skipped then.
        if (glow <= 0.0F) {
            return;
        }

        // The first pass grows by up to 4.5% at full glow, giving a pulsing halo. The second,
        // fixed at 1.006, sits just over the normal model. Both use full-bright packed light.
        float expansion = 1.0F + 0.045F * glow;
        poseStack.m_85836_();
        poseStack.m_85841_(expansion, expansion, expansion);
        minecraft.m_91291_().m_269491_(holder, stack, displayContext, leftHand, poseStack, buffer,
                holder.m_9236_(), 15728880, OverlayTexture.f_118083_, vanillaSeed);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        minecraft.m_91291_().m_269491_(holder, stack, displayContext, leftHand, poseStack, buffer,
                holder.m_9236_(), 15728880, OverlayTexture.f_118083_, vanillaSeed);
        poseStack.m_85849_();
    }

    private static void renderFilaments(PoseStack poseStack, MultiBufferSource buffer, float age, int seed,
                                        BladeProfile profile, int coreRgb, int glowRgb) {
        VertexConsumer consumer = buffer.m_6299_(RENDER_TYPE);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Example: age 7.3 gives frame 3, and that frame holds until age 8.0.
        int frame = Mth.m_14143_(age / RESHAPE_TICKS);
        float envelope = blink(age);

        for (int i = 0; i < WRAP_STRANDS; i++) {
            float energy = envelope * strandBlink(age, i);
            // Strands whose combined brightness is near zero are skipped instead of being drawn
            // invisible.
            if (energy <= 0.02F) {
                continue;
            }
            renderWrapStrand(consumer, pose, normal, seed ^ ((i + 1) * -1640531527) ^ (frame * 1663821227),
                    i, energy, profile, coreRgb, glowRgb);
        }

        for (int i = 0; i < SPARKS; i++) {
            int sparkSeed = seed ^ ((i + 11) * -2048144789) ^ (frame * 668265263);
            // Each spark appears only when its frame hash is at least 0.45, so it flickers on and
            // off from frame to frame.
            if (hash01(sparkSeed) < 0.45F) {
                continue;
            }
            renderEdgeSpark(consumer, pose, normal, sparkSeed, envelope, profile, coreRgb, glowRgb);
        }
    }

    private static void renderWrapStrand(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                         int strandSeed, int strandIndex, float energy,
                                         BladeProfile profile, int coreRgb, int glowRgb) {
        // A strand winds between 0.55 and 1.4 turns. The base angles are a quarter circle apart,
        // with up to ±0.9 rad of random shift.
        float turns = 0.55F + hash01(strandSeed + 3) * 0.85F;
        float baseAngle = strandIndex * 6.2831855F / WRAP_STRANDS + signedHash(strandSeed + 7) * 0.9F;
        float span = profile.span();
        Vec3 previous = null;

        // Six points make five segments, and the first point only seeds previous.
        for (int segment = 0; segment <= WRAP_SEGMENTS; segment++) {
            float t = segment / (float) WRAP_SEGMENTS;
            // The sine taper is zero at both ends, so the strand ends lie on the clean helix and
            // the random bending is strongest in the middle.
            float endTaper = Mth.m_14031_(3.1415927F * t);
            float angle = baseAngle + t * 6.2831855F * turns;
            // Along the axis, the strand runs from -overhangBase to -overhangBase + span. The edge
            // and face offsets below trace an ellipse with radii radiusEdge and radiusFace.
            float along = -profile.overhangBase() + t * span
                    + signedHash(strandSeed + segment * 521288629) * BEND_AMPLITUDE * 0.55F * endTaper;
            float edge = Mth.m_14089_(angle) * profile.radiusEdge()
                    + signedHash(strandSeed + segment * 1013904223) * BEND_AMPLITUDE * endTaper;
            float face = Mth.m_14031_(angle) * profile.radiusFace()
                    + signedHash(strandSeed + segment * 1540483477) * BEND_AMPLITUDE * 0.62F * endTaper;
            Vec3 current = profile.bladePoint(along, edge, face);
            if (previous != null) {
                emitFilament(consumer, pose, normal, previous, current, energy, coreRgb, glowRgb);
            }
            previous = current;
        }
    }

    private static void renderEdgeSpark(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                        int sparkSeed, float energy, BladeProfile profile,
                                        int coreRgb, int glowRgb) {
        // A spark roots between 15% and 95% of the blade axis, on a random edge side at 72% of the
        // edge radius. It reaches outward 0.055 to 0.13.
        float along = (0.15F + hash01(sparkSeed + 5) * 0.8F) * profile.axisLength();
        float side = hash01(sparkSeed + 9) < 0.5F ? -1.0F : 1.0F;
        float rootEdge = side * profile.radiusEdge() * 0.72F;
        float reach = 0.055F + hash01(sparkSeed + 17) * 0.075F;
        Vec3 previous = profile.bladePoint(along, rootEdge, signedHash(sparkSeed + 13) * profile.radiusFace() * 0.5F);

        // Three segments step outward from the root, and energy fades to 65% at the tip.
        for (int segment = 1; segment <= SPARK_SEGMENTS; segment++) {
            float t = segment / (float) SPARK_SEGMENTS;
            Vec3 current = profile.bladePoint(
                    along + signedHash(sparkSeed + segment * 73244475) * 0.03F,
                    rootEdge + side * reach * t,
                    signedHash(sparkSeed + segment * 295559667) * 0.034F);
            emitFilament(consumer, pose, normal, previous, current, energy * (1.0F - 0.35F * t), coreRgb, glowRgb);
            previous = current;
        }
    }

    private static void emitFilament(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                     Vec3 start, Vec3 end, float energy, int coreRgb, int glowRgb) {
        // A wide faint glow ribbon (42% of energy) lies under a thin bright core (96%), both
        // following the same segment.
        emitRibbonCross(consumer, pose, normal, start, end, GLOW_HALF_WIDTH, glowRgb, alpha(energy * 0.42F));
        emitRibbonCross(consumer, pose, normal, start, end, CORE_HALF_WIDTH, coreRgb, alpha(energy * 0.96F));
    }

    /**
     * Two crossed quads, the second at 72% width, let a segment read as a line from most view
     * angles. Near-zero-length segments are skipped, because normalising them would fail.
     */
    private static void emitRibbonCross(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                        Vec3 start, Vec3 end, float halfWidth, int rgb, int alpha) {
        if (alpha <= 0 || halfWidth <= 0.0F) {
            return;
        }
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 first = perpendicular(forward).m_82490_(halfWidth);
        Vec3 second = forward.m_82537_(first.m_82541_()).m_82541_().m_82490_(halfWidth * 0.72F);
        emitQuad(consumer, pose, normal, start.m_82549_(first), end.m_82549_(first), end.m_82546_(first),
                start.m_82546_(first), rgb, alpha);
        // The second quad is dimmer, for example alpha 200 becomes round(200/255 × 0.78 × 255) =
        // 156.
        emitQuad(consumer, pose, normal, start.m_82549_(second), end.m_82549_(second), end.m_82546_(second),
                start.m_82546_(second), rgb, alpha(alpha / 255.0F * 0.78F));
    }

    private static void emitQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                 Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
        // The UVs span the whole quad, and on the white texture they only affect sampling, not
        // colour.
        emitVertex(consumer, pose, normal, a, 0.0F, 0.0F, rgb, alpha);
        emitVertex(consumer, pose, normal, b, 1.0F, 0.0F, rgb, alpha);
        emitVertex(consumer, pose, normal, c, 1.0F, 1.0F, rgb, alpha);
        emitVertex(consumer, pose, normal, d, 0.0F, 1.0F, rgb, alpha);
    }

    private static void emitVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                                   Vec3 position, float u, float v, int rgb, int alpha) {
        // Colour is unpacked from 0xRRGGBB and alpha is clamped. Light is full-bright and the
        // normal is a fixed up vector passed through the normal matrix.
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * The result runs from 1.0 at phase 0 down to 0.2 at half a cycle. For example, age 3 gives
     * phase 0.25, wave 0.5 and a result of 0.2 + 0.8 × 0.25 = 0.4.
     */
    private static float blink(float age) {
        float phase = positiveModulo(age, BLINK_CYCLE_TICKS) / BLINK_CYCLE_TICKS;
        float wave = 0.5F + 0.5F * Mth.m_14089_(phase * 6.2831855F);
        return 0.2F + 0.8F * wave * wave;
    }

    /**
     * This remaps the envelope from the range 0.52–1 onto 0–1. For example, an envelope of 0.76
     * gives 0.24 / 0.48 = 0.5.
     */
    private static float bladeGlow(float age) {
        float envelope = blink(age);
        return envelope <= BLADE_GLOW_GATE ? 0.0F : (envelope - BLADE_GLOW_GATE) / (1.0F - BLADE_GLOW_GATE);
    }

    /**
     * Each strand is offset by 3 ticks, so the four peak a quarter cycle apart. Cubing makes the
     * peaks sharp, and values under 0.06 become zero. For example, strand 1 at age 0 has phase
     * 0.25, wave 0.5 and 0.125.
     */
    private static float strandBlink(float age, int strand) {
        float offset = strand * BLINK_CYCLE_TICKS / (float) WRAP_STRANDS;
        float phase = positiveModulo(age + offset, BLINK_CYCLE_TICKS) / BLINK_CYCLE_TICKS;
        float wave = 0.5F + 0.5F * Mth.m_14089_(phase * 6.2831855F);
        float sharp = wave * wave * wave;
        return sharp < 0.06F ? 0.0F : sharp;
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // World up is crossed unless the direction is close to vertical (|y| ≥ 0.86), where X is
        // used to avoid a near-zero cross product.
        Vec3 reference = Math.abs(direction.f_82480_) < 0.86 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 result = direction.m_82537_(reference);
        return result.m_82556_() < 1.0E-10 ? new Vec3(1.0, 0.0, 0.0) : result.m_82541_();
    }

    /**
     * Java's % keeps the dividend's sign, so -1 % 12 is -1, and this returns 11.
     */
    private static float positiveModulo(float value, float modulus) {
        float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }

    /**
     * This maps 0–1 to 0–255 with rounding and clamps values out of range.
     */
    private static int alpha(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * Deterministic integer mixing, so the same seed always gives the same shape. The low 16 bits
     * are scaled into [0, 1].
     */
    private static float hash01(int value) {
        int hashed = value;
        hashed ^= hashed >>> 16;
        hashed *= 0x7FEB352D;
        hashed ^= hashed >>> 15;
        hashed *= 0x846CA68B;
        hashed ^= hashed >>> 16;
        return (hashed & 0xFFFF) / 65535.0F;
    }

    /**
     * This maps hash01 into [-1, 1], for jitter that goes both ways.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }
}
