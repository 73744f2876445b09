/*
 * Draws foxfire entities as colored quads taken from a cached FoxfireMesh frame, in a translucent
 * render type at full brightness. Alpha and scale follow the entity's phase: fading in during
 * flight, fading out over the impact life, and for rain also fading as the camera nears its shell.
 * A charging shot whose caster is the camera entity in first-person view is moved five blocks
 * ahead of the camera with fixed alpha. flightRotation turns non-impact shots along their
 * velocity.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Foxfire wisps, rain and cannon shots; the caster's own charge is drawn in front of the first-person camera. */
public final class QingqiuFoxfireRenderer extends EntityRenderer<QingqiuFoxfireEntity> {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell_solid_white.png");
    /**
     * Per-renderer cache; frames are requested by age in seconds and by the impact flag.
     */
    private final FoxfireMesh.Cache mesh = new FoxfireMesh.Cache();

    @SuppressWarnings("null") public QingqiuFoxfireRenderer(EntityRendererProvider.Context c) {
        super(c);
    }

    @Override
    public boolean m_5523_(QingqiuFoxfireEntity entity, Frustum frustum, double x, double y, double z) {
        // Uses the entity's own distance check, then tests the box grown by 24 blocks for cannon
        // shots and 6 otherwise.
        return entity.m_6783_(entity.m_20275_(x, y, z))
                && frustum.m_113029_(entity.m_20191_().m_82400_(entity.isCannon() ? 24D : 6D));
    }
    @Override @SuppressWarnings("null")
    public ResourceLocation m_5478_(QingqiuFoxfireEntity entity) {
        return WHITE;
    }

    @Override
    public void m_7392_(QingqiuFoxfireEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float age = entity.phaseAge() + partial;
        // Impact fades linearly: with impactLife 10, age 5 gives 0.5 and age 10 gives 0. Flight
        // fades in: age 0 gives 0.25 and age 3 reaches 1.
        float alpha = entity.isImpact()
                ? Math.max(0F, 1F - age / entity.impactLife())
                : Math.min(1F, (age + 1F) / 4F);
        float scale = entity.visualScale();
        Minecraft mc = Minecraft.m_91087_();
        boolean charged = entity.isCharging() && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() != null
                && mc.m_91288_().m_19879_() == entity.casterId();
        if (charged) {
            // A visual scale of 2 becomes 0.12 + 0.44 = 0.56 for the first-person preview.
            scale = 0.12F + scale * 0.22F;
            alpha = 0.68F;
        }
        if (entity.isRain() && !charged) {
            if (!entity.isImpact() && !entity.isCannon()) {
                // Rain in flight starts small: age 0 gives a factor of 0.12 + 0.88*0.125 = 0.23,
                // and the full scale is reached at age 7.
                scale *= 0.12F + 0.88F * Mth.m_14036_((age + 1F) / 8F, 0F, 1F);
            }
            // Fade the rain out as the camera gets inside it.
            double eye = entity.m_20318_(partial).m_82554_(f_114476_.f_114358_.m_90583_());
            // Shell radius is 2.3 times the scale in flight; on impact it grows with age, from 0.4
            // times the scale at age 0.
            double shell = scale * (entity.isImpact() ? 0.4 + age / 20F * 2.5 : 2.3);
            // Alpha goes from 0 with the eye at 0.65 of the shell to 1 at 1.35 of it; with shell
            // 2.3 that is 0 inside 1.495 blocks and full beyond 3.105.
            alpha *= Mth.m_14036_((float) ((eye - shell * 0.65) / Math.max(0.1, shell * 0.7)), 0F, 1F);
        }
        // Fully faded shots skip the pose and mesh work.
        if (alpha <= 0F) return;
        pose.m_85836_();
        if (charged) {
            Camera camera = f_114476_.f_114358_;
            // The target is five blocks along the local player's view vector from the camera;
            // subtracting the entity's interpolated position turns it into an offset from where
            // the pose already stands.
            Vec3 focus = camera.m_90583_().m_82549_(mc.f_91074_.m_20252_(partial).m_82490_(5D));
            Vec3 base = focus.m_82546_(entity.m_20318_(partial));
            pose.m_85837_(base.f_82479_, base.f_82480_, base.f_82481_);
        }
        // Impact meshes keep the world orientation; only flying shots face their motion.
        if (!entity.isImpact()) {
            pose.m_252781_(flightRotation(
                    entity.m_20184_(), entity.m_146908_(), entity.m_146909_()));
        }
        pose.m_85841_(scale, scale, scale);
        VertexConsumer out = buffers.m_6299_(RenderType.m_234338_(WHITE));
        PoseStack.Pose last = pose.m_85850_();
        FoxfireMesh.Frame frame = mesh.frame(age / 20F, entity.isImpact());
        for (int face = 0; face < frame.faceCount(); face++) {
            int rgb = frame.color(face);
            // Combines the frame's per-face alpha with the phase alpha into a 0..255 value.
            int faceAlpha = (int) (255F * frame.alpha(face) * alpha);
            for (int corner = 0; corner < 4; corner++) {
                // Each face holds 4 corners of 3 floats, so face 2 corner 1 starts at index 2*12 +
                // 1*3 = 27.
                int i = face * 12 + corner * 3;
                // Every vertex uses the texture center, full-bright light 0xf000f0 and an upward
                // normal, so color and alpha come only from the frame.
                out.m_252986_(last.m_252922_(), frame.position(i), frame.position(i + 1), frame.position(i + 2))
                        .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, faceAlpha)
                        .m_7421_(.5F, .5F).m_86008_(OverlayTexture.f_118083_).m_85969_(0xf000f0)
                        .m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
            }
        }
        pose.m_85849_();
    }

    /**
     * Builds a rotation about Y by 180 plus yaw, then about X by pitch; a finite velocity with
     * squared length above 1e-10 replaces the given yaw and pitch, otherwise they are used as
     * passed.
     */
    public static Quaternionf flightRotation(
            Vec3 velocity, float currentYaw, float currentPitch) {
        float yaw = currentYaw;
        float pitch = currentPitch;
        if (velocity.m_82556_() > 1.0E-10D && Double.isFinite(velocity.m_82556_())) {
            // Face along the velocity when it is usable.
            yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
            pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_()));
        }
        return new Quaternionf().rotationY((float) Math.toRadians(180F + yaw))
                .rotateX((float) Math.toRadians(pitch));
    }
}
