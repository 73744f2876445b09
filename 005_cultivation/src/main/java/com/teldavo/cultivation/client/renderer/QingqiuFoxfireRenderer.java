/*
 * Draws a foxfire spell entity as a mesh of flat colored quads taken from a per-renderer
 * FoxfireMesh cache, sampled at the entity's phase age in seconds. Alpha ramps up over the first
 * ticks of flight and down over the impact life. The caster's own charging shot in first person is
 * shrunk, made partly transparent and moved onto the view ray. Rain shots also grow in and fade as
 * the camera nears them, and flying shots are turned to face their velocity. The vertex and normal
 * vectors are scratch objects reused on every frame by this renderer instance.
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

import org.joml.Quaternionf;

public final class QingqiuFoxfireRenderer extends EntityRenderer<QingqiuFoxfireEntity> {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell_solid_white.png");

    /**
     * One cache per renderer; render asks it for a frame by time in seconds and impact state.
     */
    private final FoxfireMesh.Cache mesh = new FoxfireMesh.Cache();
    private final org.joml.Vector4f vertex = new org.joml.Vector4f();
    private final org.joml.Vector3f normal = new org.joml.Vector3f();

    public QingqiuFoxfireRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(QingqiuFoxfireEntity entity) {
        return WHITE;
    }

    @Override
    public void m_7392_(QingqiuFoxfireEntity entity, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        float phaseAge = entity.phaseAge() + partial;
        // During impact, alpha falls linearly to 0 at impactLife; for example, impactLife 10 at
        // phase age 5 gives 0.5. Otherwise it rises from 0.25 at age 0 to full from age 3 on.
        float alpha = entity.isImpact()
                ? Math.max(0F, 1F - phaseAge / entity.impactLife())
                : Math.min(1F, (phaseAge + 1F) / 4F);
        float scale = entity.visualScale();
        Minecraft minecraft = Minecraft.m_91087_();
        // The caster's own charging foxfire, seen in first person.
        boolean firstPersonCharge = entity.isCharging()
                && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() != null
                && minecraft.m_91288_().m_19879_() == entity.casterId();
        if (firstPersonCharge) {
            // Example: a visual scale of 1 becomes 0.12 + 0.22 = 0.34, and alpha is fixed at 0.68
            // whatever the phase.
            scale = 0.12F + scale * 0.22F;
            alpha = 0.68F;
        }
        if (entity.isRain() && firstPersonCharge == false) {
            if (entity.isImpact() == false) {
                // Rain projectiles grow in over their first ticks; cannon shots start at full size.
                if (entity.isCannon() == false) {
                    // At age 0 fadeIn is 0.125, so the factor is 0.12 + 0.88 * 0.125 = 0.23; full
                    // size is reached from age 7.
                    float fadeIn = Mth.m_14036_((phaseAge + 1F) / 8F, 0F, 1F);
                    scale *= 0.12F + 0.88F * fadeIn;
                }
            }
            // Fade out as the camera gets close to the spell.
            double distance = entity.m_20318_(partial).m_82554_(f_114476_.f_114358_.m_90583_());
            double visibleRadius = scale * (entity.isImpact()
                    ? 0.4 + (phaseAge / 20.0F) * 2.5
                    : 2.3);
            // Example: in flight at scale 1 the radius is 2.3, so the spell is invisible within
            // 1.495 blocks and fully visible from 1.495 + 1.61 = 3.105 blocks. During impact the
            // radius grows with phase age.
            float obstruction = Mth.m_14036_((float) ((distance - visibleRadius * 0.65)
                    / Math.max(0.1, visibleRadius * 0.7)), 0F, 1F);
            alpha *= obstruction;
        }
        if (alpha <= 0F) {
            return;
        }
        pose.m_85836_();
        if (firstPersonCharge) {
            // Places the charge on the view ray five blocks ahead of the camera.
            Camera camera = f_114476_.f_114358_;
            net.minecraft.world.phys.Vec3 view = camera.m_90583_()
                    .m_82549_(minecraft.f_91074_.m_20252_(partial).m_82490_(5.0D));
            net.minecraft.world.phys.Vec3 offset = view.m_82546_(entity.m_20318_(partial));
            // The translation is the difference between the target point and the entity's
            // interpolated position, which cancels the entity's own placement in the pose.
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        }
        // Impact frames skip the rotation, so the impact mesh keeps the pose's unrotated
        // orientation.
        if (entity.isImpact() == false) {
            pose.m_252781_(flightRotation(entity.m_20184_(),
                    entity.m_146908_(), entity.m_146909_()));
        }
        pose.m_85841_(scale, scale, scale);
        VertexConsumer out = buffers.m_6299_(RenderType.m_234338_(WHITE));
        PoseStack.Pose matrix = pose.m_85850_();
        // Phase age in ticks divided by 20 gives seconds for the mesh animation.
        FoxfireMesh.Frame frame = mesh.frame(phaseAge / 20F, entity.isImpact());
        emitFrame(out, matrix, frame, alpha, vertex, normal);
        pose.m_85849_();
    }

    /**
     * Emits four vertices per face from twelve consecutive position floats. Alpha is the face
     * alpha times the spell alpha, truncated to a whole 0 to 255 step before conversion back to a
     * float. Texture coordinates stay at 0.5, 0.5, so every vertex samples one texel of the white
     * texture.
     */
    static void emitFrame(VertexConsumer out, PoseStack.Pose matrix, FoxfireMesh.Frame frame,
                          float alpha, org.joml.Vector4f vertex, org.joml.Vector3f normal) {
        // Every face uses the same upward normal.
        matrix.m_252943_().transform(normal.set(0F, 1F, 0F));
        for (int face = 0; face < frame.faceCount(); face++) {
            int packed = frame.color(face);
            int tintAlpha = (int) (255F * frame.alpha(face) * alpha);
            float red = ((packed >> 16) & 255) / 255F;
            float green = ((packed >> 8) & 255) / 255F;
            float blue = (packed & 255) / 255F;
            float entityAlpha = tintAlpha / 255F;
            for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                int positionIndex = face * 12 + vertexIndex * 3;
                matrix.m_252922_().transform(vertex.set(frame.position(positionIndex),
                        frame.position(positionIndex + 1), frame.position(positionIndex + 2), 1F));
                out.m_5954_(vertex.x(), vertex.y(), vertex.z(),
                        red, green, blue, entityAlpha, 0.5F, 0.5F,
                        OverlayTexture.f_118083_, 0xF000F0, normal.x(), normal.y(), normal.z());
            }
        }
    }

    /**
     * Faces along the velocity; falls back to the given yaw and pitch when the
     * velocity is near zero or not finite.
     */
    public static Quaternionf flightRotation(net.minecraft.world.phys.Vec3 velocity,
                                              float spawnYaw, float spawnPitch) {
        float yaw = spawnYaw;
        float pitch = spawnPitch;
        // The squared length must exceed 1e-10 and be finite, so stationary or corrupted motion
        // keeps the spawn angles.
        if (velocity.m_82556_() > 1.0e-10D && Double.isFinite(velocity.m_82556_())) {
            yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
            pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_,
                    velocity.m_165924_()));
        }
        // Example: a velocity of (0, 0, 1) gives yaw 0 and pitch 0, so the result is a 180 degree
        // turn about Y.
        return new Quaternionf()
                .rotationY((float) Math.toRadians(180F + yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    @Override
    public boolean m_5523_(QingqiuFoxfireEntity entity, Frustum frustum,
                           double x, double y, double z) {
        if (entity.m_6783_(entity.m_20275_(x, y, z)) == false) {
            return false;
        }
        // Cannon shots get a wider culling box.
        double radius = entity.isCannon() ? 24.0 : 6.0;
        return frustum.m_113029_(entity.m_20191_().m_82400_(radius));
    }
}
