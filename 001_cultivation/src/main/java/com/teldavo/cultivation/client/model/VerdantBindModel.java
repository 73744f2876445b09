/*
 * Builds every vertex of a vine-binding spell effect, and of a short cast gesture, from a Frame
 * snapshot and seeded hashing, so one seed gives the same vine layout on every frame. render turns
 * the phase and ages into a visible height. It then adds a shake after hits and draws vine
 * ribbons, a leaf crown, leaf bursts and embers, each only in the states that need it. All shapes
 * reduce to four-vertex quads that pass through emitGradientQuad and then vertex. The phases
 * change only how this geometry ages: timeout shrinks it, broken splits each vine at a seeded
 * point and throws the upper pieces, and burned darkens and collapses it while embers rise.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class VerdantBindModel {
    public static final ResourceLocation VINE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell/verdant_bind/vine_stem.png");
    public static final ResourceLocation LEAF_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell/verdant_bind/leaf_cluster.png");
    public static final ResourceLocation EMBER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell/verdant_bind/ember_glow.png");

    /**
     * Vines and leaves share one render type factory; embers use a different one.
     */
    private static final RenderType VINE_TYPE = RenderType.m_110458_(VINE_TEXTURE);
    private static final RenderType LEAF_TYPE = RenderType.m_110458_(LEAF_TEXTURE);
    private static final RenderType EMBER_TYPE = RenderType.m_234338_(EMBER_TEXTURE);

    /**
     * Tick counts that scale the smooth curves in visibleHeight, and BURNED_TICKS also sets how
     * long embers last; burned collapse uses its own literal 7 and 8 instead.
     */
    private static final int GROWTH_TICKS = 4;
    private static final int TIMEOUT_TICKS = 12;
    private static final int BROKEN_TICKS = 14;
    private static final int BURNED_TICKS = 16;

    private VerdantBindModel() {
    }

    /**
     * Draws one frame of the spell in the caller's pose space. Everything up to m_85849_ is drawn
     * with the shake offset applied, and the embers are emitted after that call.
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, Frame frame, int packedLight) {
        float visibleHeight = visibleHeight(frame);
        // Skips drawing when almost nothing has grown. BROKEN is exempt so the falling pieces and
        // the scatter stay visible while the stump shrinks.
        if (visibleHeight <= 0.015F && frame.phase() != Phase.BROKEN) {
            return;
        }
        // The shake is full strength at hitAge 0 and gone from hitAge 4 onward; at hitAge 2 it is
        // 1 - smooth(0.5) = 0.5, so the offset is at most 0.026.
        float shake = 1.0F - smooth(frame.hitAge() / 4.0F);
        pose.m_85836_();
        if (shake > 0.001F) {
            // Mixing hitSequence into the angle gives each hit its own shake direction.
            float angle = frame.hitSequence() * 2.17F + frame.hitAge() * 2.85F;
            pose.m_252880_(Mth.m_14089_(angle) * 0.052F * shake, 0.0F, Mth.m_14031_(angle) * 0.052F * shake);
        }

        VertexConsumer vines = buffers.m_6299_(VINE_TYPE);
        renderVineBundle(vines, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), frame, visibleHeight,
                packedLight);

        VertexConsumer leaves = buffers.m_6299_(LEAF_TYPE);
        // The crown appears only while the vines are standing or shrinking; a broken or burned
        // bind loses it.
        if (frame.phase() == Phase.ACTIVE || frame.phase() == Phase.TIMEOUT) {
            renderCrown(leaves, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), frame, visibleHeight,
                    packedLight);
        }
        // Each hit throws a burst for its first 7 ticks: 5 charred leaves for a fire hit and 9
        // normal ones otherwise, and the salt changes with hitSequence so consecutive hits scatter
        // differently.
        if (frame.hitAge() < 7.0F) {
            renderLeafScatter(leaves, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), frame,
                    frame.hitAge(), frame.hitSequence() * 1831565813, frame.fireHit() ? 5 : 9, packedLight,
                    frame.fireHit());
        }
        // A fixed salt keeps the 15 break leaves on the same paths for the whole break.
        if (frame.phase() == Phase.BROKEN) {
            renderLeafScatter(leaves, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), frame,
                    frame.phaseAge(), 836201001, 15, packedLight, false);
        }
        pose.m_85849_();

        // Embers show for the whole burned phase, or for 7 ticks after a fire hit; emberAge picks
        // the clock that matches.
        if (frame.phase() == Phase.BURNED || frame.fireHit() && frame.hitAge() < 7.0F) {
            VertexConsumer embers = buffers.m_6299_(EMBER_TYPE);
            float emberAge = frame.phase() == Phase.BURNED ? frame.phaseAge() : frame.hitAge();
            renderEmbers(embers, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), frame, emberAge,
                    packedLight);
        }
    }

    /**
     * 施法手势专用的轻量藤影。它不读取持续法术的命中序号、着火或断裂状态，
     * 只用局部随机种子生长并快速消散。
     */
    public static void renderCastFlourish(PoseStack pose, MultiBufferSource buffers, float age, int visualSeed,
            int packedLight) {
        // Growth is complete after 1.5 ticks. Fade starts at age 4.5 and reaches zero at 8, so at
        // age 6.25 fade is 1 - smooth(0.5) = 0.5 and the length is 0.44.
        float grow = smooth(Mth.m_14036_(age / 1.5F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((age - 4.5F) / 3.5F, 0.0F, 1.0F));
        float length = 0.88F * grow * fade;
        if (length <= 0.015F) {
            return;
        }

        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        VertexConsumer vines = buffers.m_6299_(VINE_TYPE);
        // Three strands spiral along local z, each 0.72 of a turn over 9 segments, with evenly
        // spaced phases nudged by up to 0.42 from the seed.
        for (int strand = 0; strand < 3; strand++) {
            float phase = strand * 6.2831855F / 3.0F + hash01(visualSeed, strand * 47) * 0.42F;
            for (int segment = 0; segment < 9; segment++) {
                float t0 = segment / 9.0F;
                float t1 = (segment + 1) / 9.0F;
                Vec3 p0 = castPoint(t0, length, phase, age, strand);
                Vec3 p1 = castPoint(t1, length, phase, age, strand);
                float middle = (t0 + t1) * 0.5F;
                float angle = phase + middle * 6.2831855F * 0.72F;
                Vec3 side = new Vec3(Mth.m_14089_(angle), Mth.m_14031_(angle), 0.0D).m_82490_(0.024D);
                emitRibbon(vines, matrix, normal, p0, p1, side, t0, t1,
                        0xD9FFD0, 0xF0FFD6, 255, packedLight);
            }
        }

        VertexConsumer leaves = buffers.m_6299_(LEAF_TYPE);
        // A single cross leaf sits at the strand tips, circling slowly with age and shrinking with
        // fade.
        float tipPhase = age * 0.26F + hash01(visualSeed, 991) * 6.2831855F;
        Vec3 tip = new Vec3(Mth.m_14089_(tipPhase) * 0.045F, Mth.m_14031_(tipPhase) * 0.045F, length);
        emitCrossLeaf(leaves, matrix, normal, tip, 0.105F * fade, 0.140F * fade,
                tipPhase, 0xE7FFD6, 255, packedLight);
    }

    /**
     * Passes only the two render types that renderCastFlourish writes to; it draws no embers, so
     * EMBER_TYPE is left out.
     */
    public static void endCastBatches(MultiBufferSource.BufferSource buffers) {
        buffers.m_109912_(VINE_TYPE);
        buffers.m_109912_(LEAF_TYPE);
    }

    private static void renderVineBundle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Frame frame,
            float visibleHeight, int light) {
        // The seed picks 3 or 4 vines. Each vine gets its own phase jitter, a twist of 1.08 to
        // 1.42 turns and a break point between 0.43 and 0.61 of its height.
        int vineCount = 3 + (hash01(frame.visualSeed(), 19) >= 0.50F ? 1 : 0);
        int segments = 18;
        for (int vine = 0; vine < vineCount; vine++) {
            float phase = vine * 6.2831855F / vineCount + hashSigned(frame.visualSeed(), vine * 103 + 7) * 0.24F;
            float turns = 1.08F + hash01(frame.visualSeed(), vine * 151 + 23) * 0.34F;
            float breakAt = 0.43F + hash01(frame.visualSeed(), vine * 211 + 31) * 0.18F;
            for (int segment = 0; segment < segments; segment++) {
                float t0 = (float) segment / segments;
                float t1 = (float) (segment + 1) / segments;
                // In BROKEN the one segment that straddles breakAt is left out, leaving a visible
                // gap between the stump and the detached part.
                if (frame.phase() == Phase.BROKEN && t0 < breakAt && t1 > breakAt) {
                    continue;
                }
                Vec3 p0 = vinePoint(frame, vine, t0, visibleHeight, phase, turns, breakAt);
                Vec3 p1 = vinePoint(frame, vine, t1, visibleHeight, phase, turns, breakAt);
                float middle = (t0 + t1) * 0.5F;
                float angle = phase + middle * turns * 6.2831855F;
                // Ribbons taper from 0.057 at the base to 0.040 at the top; a segment centred at
                // 0.5 is 0.0485 wide.
                float width = 0.040F + 0.017F * (1.0F - middle);
                Vec3 tangentSide = new Vec3(-Mth.m_14031_(angle), 0.0D, Mth.m_14089_(angle)).m_82490_(width);
                Vec3 radialSide = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle)).m_82490_(width * 0.68F);
                int lowerColor = vineColor(frame, t0);
                int upperColor = vineColor(frame, t1);
                // Each segment gets two ribbons, one across the spiral and one along the radius at
                // 0.68 width, so the vine still has width when seen edge-on.
                emitRibbon(consumer, matrix, normal, p0, p1, tangentSide, t0, t1,
                        lowerColor, upperColor, 255, light);
                emitRibbon(consumer, matrix, normal, p0, p1, radialSide, t0, t1,
                        lowerColor, upperColor, 255, light);
            }
        }
    }

    private static Vec3 vinePoint(Frame frame, int vine, float t, float height, float phase, float turns,
            float breakAt) {
        // A small sine wobble on activeAge, offset per vine, keeps the standing vines from looking
        // frozen.
        float angle = phase + t * turns * 6.2831855F + Mth.m_14031_(frame.activeAge() * 0.12F + vine) * 0.025F;
        // The radius widens from 76% of frame.radius at the base to 100% at the top, and each vine
        // is scaled by 0.85 to 0.97 from the seed.
        float radius = frame.radius() * (0.76F + t * 0.24F)
                * (0.91F + hashSigned(frame.visualSeed(), vine * 307 + 67) * 0.06F);
        Vec3 point = new Vec3(Mth.m_14089_(angle) * radius, t * height, Mth.m_14031_(angle) * radius);
        // Points above breakAt drift outward and spin, faster the further they sit above the
        // break. Vertically they rise as 0.05·age − 0.012·age², peaking near age 2.1; at age 14
        // they are about 1.65 below their start.
        if (frame.phase() == Phase.BROKEN && t > breakAt) {
            float age = frame.phaseAge();
            float detached = (t - breakAt) / Math.max(0.01F, 1.0F - breakAt);
            float outward = age * (0.035F + detached * 0.022F);
            float gravity = age * 0.050F - age * age * 0.012F;
            float spin = age * (0.22F + vine * 0.025F);
            return point.m_82520_(Mth.m_14089_(angle + spin) * outward, gravity,
                    Mth.m_14031_(angle + spin) * outward);
        }
        return point;
    }

    private static void renderCrown(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Frame frame,
            float height, int light) {
        // The crown waits until the vines reach 16% of full height, so it never floats on a stub.
        if (height < frame.height() * 0.16F) {
            return;
        }
        int leaves = 7;
        // The tint is a hard switch rather than a gradient: it turns fully to the weakened colour
        // once healthFraction is 0.5 or less.
        float healthTint = frame.healthFraction() <= 0.50F ? 1.0F : 0.0F;
        int color = lerpColor(0xE2FFD8, 0xF3EE89, healthTint);
        for (int leaf = 0; leaf < leaves; leaf++) {
            float base = leaf * 6.2831855F / leaves
                    + hashSigned(frame.visualSeed(), leaf * 79 + 17) * 0.18F;
            float sway = Mth.m_14031_(frame.activeAge() * 0.22F + base) * 0.10F;
            float angle = base + sway;
            // Odd-numbered leaves sit at 0.88 of the radius and even ones at 0.76, staggering the
            // ring.
            float distance = frame.radius() * (0.76F + (leaf & 1) * 0.12F);
            Vec3 center = new Vec3(Mth.m_14089_(angle) * distance,
                    height - 0.030F + Mth.m_14031_(frame.activeAge() * 0.18F + leaf) * 0.025F,
                    Mth.m_14031_(angle) * distance);
            emitCrossLeaf(consumer, matrix, normal, center, 0.130F, 0.170F, angle,
                    color, 255, light);
        }
    }

    private static void renderLeafScatter(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Frame frame,
            float age, int salt, int count, int light, boolean charred) {
        // Charred leaves last 5.5 ticks, leaves during the break phase last 14 and hit leaves
        // otherwise last 7. Ages outside that window draw nothing.
        float life = charred ? 5.50F : frame.phase() == Phase.BROKEN ? 14.00F : 7.00F;
        if (age < 0.0F || age >= life) {
            return;
        }
        for (int index = 0; index < count; index++) {
            // Every leaf hashes its own seed from the visual seed, the salt and its index, so each
            // property below is a separate stable draw.
            int seed = frame.visualSeed() ^ salt ^ (index * 1663821227);
            float angle = hash01(seed, 11) * 6.2831855F;
            float speed = 0.035F + hash01(seed, 19) * 0.060F;
            float startY = frame.height() * (0.35F + hash01(seed, 29) * 0.58F);
            float radius = frame.radius() * (0.72F + hash01(seed, 37) * 0.32F);
            float horizontal = radius + age * speed;
            // Leaves pop up at 0.055 to 0.11 per tick and are pulled down by 0.014·age², giving a
            // short arc before falling.
            float y = startY + age * (0.055F + hash01(seed, 43) * 0.055F) - age * age * 0.014F;
            Vec3 center = new Vec3(Mth.m_14089_(angle) * horizontal, y, Mth.m_14031_(angle) * horizontal);
            float size = 0.045F + hash01(seed, 53) * 0.035F;
            int color = charred ? 0x746A55 : (frame.healthFraction() <= 0.50F ? 0xF2EA79 : 0xDEFFD0);
            emitCrossLeaf(consumer, matrix, normal, center, size, size * 1.25F,
                    angle + age * (0.25F + hash01(seed, 61) * 0.22F), color, 255, light);
        }
    }

    private static void renderEmbers(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Frame frame,
            float age, int light) {
        // Embers last 16 ticks in BURNED and 7 after a fire hit; their count is 12 or 6, and they
        // fade by smooth(age / duration).
        float duration = frame.phase() == Phase.BURNED ? BURNED_TICKS : 7.00F;
        if (age < 0.0F || age >= duration) {
            return;
        }
        int count = frame.phase() == Phase.BURNED ? 12 : 6;
        float fade = 1.0F - smooth(age / duration);
        for (int ember = 0; ember < count; ember++) {
            int seed = frame.visualSeed() ^ (ember * 1327217885);
            float angle = hash01(seed, 71) * 6.2831855F;
            // The per-ember hash offset staggers the repeating 6-tick cycle, so embers drift up
            // and out out of step with one another.
            float cycle = Mth.m_14091_(
                    age + hash01(seed, 79) * 3.0F, 6.0F);
            float radius = frame.radius() * (0.45F + hash01(seed, 83) * 0.62F)
                    + cycle * 0.018F;
            float y = hash01(seed, 89) * frame.height() * 0.82F + cycle * 0.075F;
            Vec3 center = new Vec3(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius);
            float size = 0.035F + hash01(seed, 97) * 0.035F;
            int color = (ember % 3) == 0 ? 0xFFF0A0 : 0xFF7A24;
            // Alpha combines the shared fade with a per-ember strength of 70% to 100%, clamped to
            // 0..255.
            int alpha = Mth.m_14045_(Math.round(fade * (0.70F + hash01(seed, 101) * 0.30F) * 255.0F),
                    0, 255);
            emitCameraCross(consumer, matrix, normal, center, size, color, alpha, light);
        }
        // From burned age 11, a rising, growing puff fades in over 2 ticks and out from age 13. At
        // age 12 its strength is 0.5, so alpha is 65; past age 16 the early return stops it.
        if (frame.phase() == Phase.BURNED && age >= 11.0F) {
            float extinguish = smooth((age - 11.0F) / 2.0F)
                    * (1.0F - smooth((age - 13.0F) / 3.0F));
            emitCameraCross(consumer, matrix, normal, new Vec3(0.0D, 0.12D + (age - 11.0F) * 0.035D, 0.0D),
                    0.15F + (age - 11.0F) * 0.025F, 0xA9BEC0,
                    Mth.m_14045_(Math.round(extinguish * 130.0F), 0, 255), light);
        }
    }

    private static float visibleHeight(Frame frame) {
        float height = frame.height();
        // Growth follows activeAge over GROWTH_TICKS; at activeAge 2 it is smooth(0.5) = 0.5 of
        // full height.
        float grownHeight = height * smooth(frame.activeAge() / GROWTH_TICKS);
        return switch (frame.phase()) {
            case ACTIVE -> grownHeight;
            case TIMEOUT -> grownHeight * (1.0F - smooth(frame.phaseAge() / TIMEOUT_TICKS));
            // Broken vines sink only to 22% of their grown height; the rest of the break is shown
            // by the detached pieces.
            case BROKEN -> grownHeight * (1.0F - 0.78F * smooth(frame.phaseAge() / BROKEN_TICKS));
            // Burned vines keep full height for 7 ticks (smooth clamps the negative input to 0)
            // and then collapse to zero at phaseAge 15.
            case BURNED -> grownHeight * (1.0F - smooth((frame.phaseAge() - 7.0F) / 8.0F));
        };
    }

    private static int vineColor(Frame frame, float vertical) {
        // The colour runs from base to tip through the vertical fraction, and the weakened palette
        // replaces the healthy one entirely at half health or less.
        int healthy = lerpColor(0xB7D4B2, 0xE5FFD8, vertical);
        int weakened = lerpColor(0xC6C66E, 0xF0ED91, vertical);
        int color = lerpColor(healthy, weakened, frame.healthFraction() <= 0.50F ? 1.0F : 0.0F);
        if (frame.phase() == Phase.BURNED) {
            // Burning blends toward the charred colour over the first 7 ticks of the phase.
            color = lerpColor(color, 0x605A4C, smooth(frame.phaseAge() / 7.0F));
        }
        return color;
    }

    private static Vec3 castPoint(float t, float length, float phase, float age, int strand) {
        float angle = phase + t * 6.2831855F * 0.72F + age * 0.08F;
        // The strand radius grows from 0.028 to 0.073 along its length, scaled by 0.92, 0.96 or
        // 1.00 per strand.
        float radius = (0.028F + t * 0.045F) * (0.92F + strand * 0.04F);
        return new Vec3(Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, t * length);
    }

    /**
     * Two upright quads through one centre, the second turned a quarter turn and 82% as wide, so
     * the leaf has volume from any horizontal direction.
     */
    private static void emitCrossLeaf(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 center,
            float halfWidth, float halfHeight, float angle, int color, int alpha, int light) {
        Vec3 horizontal = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle)).m_82490_(halfWidth);
        Vec3 vertical = new Vec3(0.0D, halfHeight, 0.0D);
        emitTexturedQuad(consumer, matrix, normal,
                center.m_82546_(horizontal).m_82549_(vertical), center.m_82549_(horizontal).m_82549_(vertical),
                center.m_82549_(horizontal).m_82546_(vertical), center.m_82546_(horizontal).m_82546_(vertical),
                color, alpha, light);
        Vec3 second = new Vec3(-Mth.m_14031_(angle), 0.0D, Mth.m_14089_(angle)).m_82490_(halfWidth * 0.82F);
        emitTexturedQuad(consumer, matrix, normal,
                center.m_82546_(second).m_82549_(vertical), center.m_82549_(second).m_82549_(vertical),
                center.m_82549_(second).m_82546_(vertical), center.m_82546_(second).m_82546_(vertical),
                color, alpha, light);
    }

    /**
     * Two upright quads on the fixed x and z axes; they do not follow the view direction.
     */
    private static void emitCameraCross(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 center,
            float size, int color, int alpha, int light) {
        Vec3 x = new Vec3(size, 0.0D, 0.0D);
        Vec3 y = new Vec3(0.0D, size, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, size);
        emitTexturedQuad(consumer, matrix, normal,
                center.m_82546_(x).m_82549_(y), center.m_82549_(x).m_82549_(y),
                center.m_82549_(x).m_82546_(y), center.m_82546_(x).m_82546_(y),
                color, alpha, light);
        emitTexturedQuad(consumer, matrix, normal,
                center.m_82546_(z).m_82549_(y), center.m_82549_(z).m_82549_(y),
                center.m_82549_(z).m_82546_(y), center.m_82546_(z).m_82546_(y),
                color, alpha, light);
    }

    /**
     * The ribbon spans start to end, with side as its half-width. V follows the segment's t
     * values, so the vine texture runs along the full length, and colour blends from start to end.
     */
    private static void emitRibbon(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            Vec3 start, Vec3 end, Vec3 side, float v0, float v1,
            int startColor, int endColor, int alpha, int light) {
        emitGradientQuad(consumer, matrix, normal,
                start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side),
                0.0F, v0, 1.0F, v1, startColor, endColor, endColor, startColor,
                alpha, light);
    }

    private static void emitTexturedQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha, int light) {
        emitGradientQuad(consumer, matrix, normal, a, b, c, d,
                0.0F, 0.0F, 1.0F, 1.0F, color, color, color, color, alpha, light);
    }

    /**
     * Vertices go in a, b, c, d order with (u0,v0), (u0,v1), (u1,v1), (u1,v0); both callers pass
     * corners in a matching loop, which keeps the texture upright.
     */
    private static void emitGradientQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1,
            int colorA, int colorB, int colorC, int colorD, int alpha, int light) {
        vertex(consumer, matrix, normal, a, u0, v0, colorA, alpha, light);
        vertex(consumer, matrix, normal, b, u0, v1, colorB, alpha, light);
        vertex(consumer, matrix, normal, c, u1, v1, colorC, alpha, light);
        vertex(consumer, matrix, normal, d, u1, v0, colorD, alpha, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 point,
            float u, float v, int color, int alpha, int light) {
        // Splits the packed colour into channels and clamps alpha. Every vertex uses the same
        // up-facing normal, transformed by the normal matrix.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Clamps amount to 0..1 and interpolates each channel separately. Only the low 24 bits are
     * read and returned, so any alpha byte is dropped.
     */
    private static int lerpColor(int start, int end, float amount) {
        float t = Mth.m_14036_(amount, 0.0F, 1.0F);
        int red = Mth.m_269140_(t, start >> 16 & 0xFF, end >> 16 & 0xFF);
        int green = Mth.m_269140_(t, start >> 8 & 0xFF, end >> 8 & 0xFF);
        int blue = Mth.m_269140_(t, start & 0xFF, end & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep on the clamped input: 0 → 0, 0.25 → 0.15625, 0.5 → 0.5, 1 → 1, with zero
        // slope at both ends.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Mixes seed and salt into a stable value with shift-xor-multiply rounds, then maps the low 16
     * bits to 0..1 inclusive. Equal inputs always give the same value.
     */
    private static float hash01(int seed, int salt) {
        int hash = seed ^ (salt * 0x9E3779B9);
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        return (hash & 0xFFFF) / 65535.0F;
    }

    /**
     * Rescales hash01 to the range −1..1.
     */
    private static float hashSigned(int seed, int salt) {
        return hash01(seed, salt) * 2.0F - 1.0F;
    }

    public enum Phase {
        ACTIVE,
        TIMEOUT,
        BROKEN,
        BURNED;

        /**
         * The match is exact and case-sensitive; null or any other text yields ACTIVE.
         */
        public static Phase fromReasonName(String reasonName) {
            if (reasonName == null) {
                return ACTIVE;
            }
            return switch (reasonName) {
                case "TIMEOUT" -> TIMEOUT;
                case "BROKEN" -> BROKEN;
                case "BURNED" -> BURNED;
                default -> ACTIVE;
            };
        }
    }

    /**
     * activeAge is the time since the bind began, and phaseAge the time since its current phase
     * began; hitAge and hitSequence describe the latest hit. height and radius set the size of the
     * bind, while visualSeed fixes its random layout.
     */
    public record Frame(Phase phase, float activeAge, float phaseAge, float healthFraction,
            float height, float radius, int visualSeed, float hitAge, int hitSequence,
            boolean fireHit) {
    }
}
