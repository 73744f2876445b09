/*
 * Draws a talisman projectile as an animated core with a tapering trail, spinning seal discs and
 * three fading echoes behind it. render is the only entry point. It first rotates the pose so
 * local +Z points along the motion, using the facing when the projectile is nearly still. It then
 * writes the trail, the cores and the seals into three buffers in a fixed order. Every shape ends
 * in emitDoubleSidedQuad, and FrameUv picks one column of the eight-frame core atlas.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Materialised rune-core projectile with a Dao-ink streak trail and rotating seal pairs. */
@Deprecated(forRemoval = false)
final class SpellAuraProjectileRenderer {
    static final ResourceLocation CORE_ATLAS = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/talisman/spell_aura_core_atlas.png");
    private static final ResourceLocation DAO_SEAL = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/talisman/spell_aura_dao_seal.png");
    private static final ResourceLocation TRAIL = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/talisman/spell_aura_trail.png");
    /**
     * FRAME_COUNT times FRAME_WIDTH must equal ATLAS_WIDTH (8 × 64 = 512), or FrameUv.of would
     * sample past the atlas edge or skip frames; ATLAS_HEIGHT is one frame tall, so each frame
     * spans the whole V range.
     */
    private static final int FRAME_COUNT = 8;
    private static final float ATLAS_WIDTH = 512.0F;
    private static final float FRAME_WIDTH = 64.0F;
    private static final float ATLAS_HEIGHT = 64.0F;

    private SpellAuraProjectileRenderer() {
    }

    /**
     * The rotation from orientAlongDirection stays on the pose when this returns, so the caller
     * must push and pop around the call.
     */
    static void render(TalismanProjectileEntity projectile, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        orientAlongDirection(pose, renderDirection(projectile));
        float age = projectile.f_19797_ + partialTick;
        // The frame advances every two ticks and is offset by the projectile's m_19879_ value so
        // neighbours are out of step; for example, ticks 9 and value 20 give floorMod(4 + 20, 8) =
        // 0.
        int frame = Math.floorMod((projectile.f_19797_ >> 1) + projectile.m_19879_(), FRAME_COUNT);
        // The trail is written first and into its own buffer, so it never shares a batch with the
        // core quads that follow.
        VertexConsumer trailConsumer = buffers.m_6299_(RenderType.m_234338_(TRAIL));
        renderMaterializedTrail(pose, trailConsumer, age, projectile.m_19879_());
        VertexConsumer coreConsumer = buffers.m_6299_(RenderType.m_234338_(CORE_ATLAS));
        renderOrbCross(coreConsumer, pose.m_85850_(), FrameUv.of(frame), 0.35F, 255);

        // Three trailing echoes sit behind the core at distances 0.46, 0.85 and 1.24, scales 0.76,
        // 0.61 and 0.46, and alphas 142, 108 and 74. Each one shows an older frame and a seal
        // angle 2.6 ticks further back per step. The echoes' cores are written in the first pass,
        // before the seal buffer is fetched, since fetching another render type's buffer ends the
        // core batch; the seals follow in the second pass.
        VertexConsumer glyphConsumer = null;
        // The same three echo transforms are walked twice, once per buffer; pass 1 also draws the
        // full-size seal pair on the core before its echoes.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                glyphConsumer = buffers.m_6299_(RenderType.m_234338_(DAO_SEAL));
                renderSealPair(pose, glyphConsumer, age, 1.0F, 232);
            }
            for (int index = 0; index < 3; index++) {
                float distance = 0.46F + index * 0.39F;
                float scale = 0.76F - index * 0.15F;
                int alpha = 142 - index * 34;
                pose.m_85836_();
                pose.m_85837_(0.0D, 0.0D, -distance);
                pose.m_85841_(scale, scale, scale);
                if (pass == 0) {
                    // frame - index - 1 can go negative and FrameUv.of wraps it: frame 0 with
                    // index 0 asks for -1 and gets frame 7.
                    renderOrbCross(coreConsumer, pose.m_85850_(), FrameUv.of(frame - index - 1), 0.31F, alpha);
                } else {
                    // Outer seal alphas come out as 124, 90 and 56, and renderSealPair lowers the
                    // inner disc further, to 62, 28 and 0.
                    renderSealPair(pose, glyphConsumer, age - index * 2.6F, 0.72F, alpha - 18);
                }
                // Popping here undoes this echo's translate and scale, so each distance is
                // measured from the core and not from the previous echo.
                pose.m_85849_();
            }
        }
    }

    /**
     * Two crossed fins stretch from z = -0.12 back to the tail. pulse stays within 0.84..1.0, so
     * the half-width at the front is 0.2016..0.24. The tail swings between -1.84 and -1.60. seed
     * shifts the pulse phase per projectile.
     */
    private static void renderMaterializedTrail(PoseStack pose, VertexConsumer consumer, float age, int seed) {
        float pulse = 0.92F + Mth.m_14031_(age * 0.34F + seed * 0.07F) * 0.08F;
        float width = 0.24F * pulse;
        float tail = -1.72F - Mth.m_14031_(age * 0.21F) * 0.12F;
        PoseStack.Pose last = pose.m_85850_();
        // Horizontal fin with a +Y normal; it narrows from ±width at the front to ±0.025 at the
        // tail.
        emitDoubleSidedQuad(consumer, last,
                -width, 0.0F, -0.12F, width, 0.0F, -0.12F,
                0.025F, 0.0F, tail, -0.025F, 0.0F, tail,
                0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, 188);
        // Vertical fin, the same shape turned a quarter turn so the trail reads as a cross from
        // any side.
        emitDoubleSidedQuad(consumer, last,
                0.0F, -width, -0.12F, 0.0F, width, -0.12F,
                0.0F, 0.025F, tail, 0.0F, -0.025F, tail,
                0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 188);
    }

    /**
     * Three perpendicular quads through the centre; the two side planes use 0.88 of the radius, so
     * for 0.35 they reach 0.308.
     */
    private static void renderOrbCross(VertexConsumer consumer, PoseStack.Pose pose, FrameUv uv, float radius, int alpha) {
        emitPlaneXY(consumer, pose, uv, radius, 0.0F, alpha);
        emitPlaneXZ(consumer, pose, uv, radius * 0.88F, 0.0F, alpha);
        emitPlaneYZ(consumer, pose, uv, radius * 0.88F, 0.0F, alpha);
    }

    /**
     * Two discs turn in opposite directions, +8.5 and -5.25 degrees per tick with a 22.5-degree
     * offset. They sit 0.055 in front of and 0.045 behind the centre so they do not overlap in
     * depth. Each has its own push/pop so its spin stays off the shared pose.
     */
    private static void renderSealPair(PoseStack pose, VertexConsumer consumer, float age, float scale, int alpha) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(age * 8.5F));
        emitPlaneXY(consumer, pose.m_85850_(), FrameUv.FULL, 0.54F * scale, 0.055F, alpha);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(-age * 5.25F + 22.5F));
        // Math.max keeps the inner disc's alpha at or above 0, so weak echoes simply drop it.
        emitPlaneXY(consumer, pose.m_85850_(), FrameUv.FULL, 0.42F * scale, -0.045F, Math.max(0, alpha - 62));
        pose.m_85849_();
    }

    /**
     * A square of side 2r centred on the axis at depth z; emitPlaneXZ and emitPlaneYZ are the same
     * square in the other two planes.
     */
    private static void emitPlaneXY(VertexConsumer consumer, PoseStack.Pose pose, FrameUv uv, float r, float z, int alpha) {
        emitDoubleSidedQuad(consumer, pose,
                -r, -r, z, r, -r, z, r, r, z, -r, r, z,
                uv.u0, uv.v0, uv.u1, uv.v1, 0.0F, 0.0F, 1.0F, alpha);
    }

    private static void emitPlaneXZ(VertexConsumer consumer, PoseStack.Pose pose, FrameUv uv, float r, float y, int alpha) {
        emitDoubleSidedQuad(consumer, pose,
                -r, y, -r, r, y, -r, r, y, r, -r, y, r,
                uv.u0, uv.v0, uv.u1, uv.v1, 0.0F, 1.0F, 0.0F, alpha);
    }

    private static void emitPlaneYZ(VertexConsumer consumer, PoseStack.Pose pose, FrameUv uv, float r, float x, int alpha) {
        emitDoubleSidedQuad(consumer, pose,
                x, -r, -r, x, r, -r, x, r, r, x, -r, r,
                uv.u0, uv.v0, uv.u1, uv.v1, 1.0F, 0.0F, 0.0F, alpha);
    }

    /**
     * Vertices go to the texture corners (u0,v0), (u1,v0), (u1,v1), (u0,v1), so corner 0 must be
     * the one that takes u0/v0.
     */
    private static void emitDoubleSidedQuad(VertexConsumer consumer, PoseStack.Pose pose,
                                            float x0, float y0, float z0, float x1, float y1, float z1,
                                            float x2, float y2, float z2, float x3, float y3, float z3,
                                            float u0, float v0, float u1, float v1,
                                            float normalX, float normalY, float normalZ, int alpha) {
        emitVertex(consumer, pose, x0, y0, z0, u0, v0, normalX, normalY, normalZ, alpha);
        emitVertex(consumer, pose, x1, y1, z1, u1, v0, normalX, normalY, normalZ, alpha);
        emitVertex(consumer, pose, x2, y2, z2, u1, v1, normalX, normalY, normalZ, alpha);
        emitVertex(consumer, pose, x3, y3, z3, u0, v1, normalX, normalY, normalZ, alpha);
        // The back face repeats the corners in reverse winding with the normal flipped, so each
        // quad shows from both sides whatever the culling.
        emitVertex(consumer, pose, x3, y3, z3, u0, v1, -normalX, -normalY, -normalZ, alpha);
        emitVertex(consumer, pose, x2, y2, z2, u1, v1, -normalX, -normalY, -normalZ, alpha);
        emitVertex(consumer, pose, x1, y1, z1, u1, v0, -normalX, -normalY, -normalZ, alpha);
        emitVertex(consumer, pose, x0, y0, z0, u0, v0, -normalX, -normalY, -normalZ, alpha);
    }

    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                                   float u, float v, float normalX, float normalY, float normalZ, int alpha) {
        // Colour is always white and alpha is clamped to 0..255. Tint comes only from the texture,
        // and the light is a fixed value, not taken from the world.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * The squared-length test of 1e-6 treats speeds below 0.001 as still and falls back to the
     * rotation-derived look vector, then to +Z.
     */
    private static Vec3 renderDirection(TalismanProjectileEntity projectile) {
        Vec3 velocity = projectile.m_20184_();
        if (velocity.m_82556_() > 1.0e-6D) {
            return velocity.m_82541_();
        }
        Vec3 look = Vec3.m_82498_(projectile.m_146909_(), projectile.m_146908_());
        return look.m_82556_() > 1.0e-6D ? look.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * direction is normalised again, so any non-zero vector works. Yaw about Y comes from atan2(x,
     * z), then pitch about X from atan2(-y, horizontal). Both are turned from radians to degrees,
     * and yaw is applied first. Example: (1, 0, 0) gives yaw 90 and pitch 0. Straight down, (0,
     * -1, 0), gives yaw 0 and pitch 90.
     */
    private static void orientAlongDirection(PoseStack pose, Vec3 direction) {
        Vec3 safe = direction.m_82556_() > 1.0e-6D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        float yaw = (float)(Mth.m_14136_(safe.f_82479_, safe.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(safe.f_82479_ * safe.f_82479_ + safe.f_82481_ * safe.f_82481_);
        float pitch = (float)(Mth.m_14136_(-safe.f_82480_, horizontal) * 57.2957763671875D);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    /**
     * The component order is u0, u1, v0, v1, which differs from the u0, v0, u1, v1 argument order
     * of emitDoubleSidedQuad, so reorder with care.
     */
    private record FrameUv(float u0, float u1, float v0, float v1) {
        private static final FrameUv FULL = new FrameUv(0.0F, 1.0F, 0.0F, 1.0F);

        /**
         * Each frame is inset half a texel on every side so filtering does not pick up the next
         * frame. Frame 3 gives u 192.5/512 to 255.5/512 (about 0.376..0.499) and v 0.5/64 to
         * 63.5/64.
         */
        private static FrameUv of(int frame) {
            int safe = Math.floorMod(frame, FRAME_COUNT);
            float u0 = (safe * FRAME_WIDTH + 0.5F) / ATLAS_WIDTH;
            float u1 = ((safe + 1) * FRAME_WIDTH - 0.5F) / ATLAS_WIDTH;
            return new FrameUv(u0, u1, 0.5F / ATLAS_HEIGHT, (ATLAS_HEIGHT - 0.5F) / ATLAS_HEIGHT);
        }
    }
}
