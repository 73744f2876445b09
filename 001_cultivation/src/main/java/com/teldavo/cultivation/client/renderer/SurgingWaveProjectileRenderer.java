/*
 * Draws a grounded wave projectile for its TRAVEL, IMPACT and DISSIPATE states. Each call resolves
 * one SurgingWaveVisualResolver frame and passes it, with a camera-distance detail level and a
 * boosted light value, to the matching SurgingWaveProjectileModel routine. Wave bodies are turned
 * to face the horizontal launch direction, while impact pulses and terrain splashes are aligned to
 * a surface normal by orientImpactPlane. Per-wave camera visibility becomes 0/1 arrays that the
 * model uses to skip hidden waves. m_5523_ culls by distance to the trailing wave chain rather
 * than to the head alone.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.SurgingWaveVisualResolver;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.SurgingWaveProjectileModel;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SurgingWaveProjectileRenderer extends EntityRenderer<SurgingWaveProjectileEntity> {
    /**
     * Squared thresholds for the detail level, compared against squared camera distance so no
     * square root is needed: 32 blocks gives 1024 and 56 blocks gives 3136.
     */
    private static final double HIGH_DETAIL_DISTANCE_SQR = 32.0 * 32.0;
    private static final double MEDIUM_DETAIL_DISTANCE_SQR = 56.0 * 56.0;
    /**
     * Length in blocks of the segment behind the head that m_5523_ treats as part of the wave
     * chain.
     */
    private static final double CHAIN_BACKTRACK = 12.5;
    private static final double CHAIN_RADIUS = 4.5;
    /**
     * Squared cull distance, equal to 100.5 * 100.5, compared against the squared distance to the
     * nearest point on the chain.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 10100.25;

    public SurgingWaveProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull SurgingWaveProjectileEntity e, float yaw, float partialTick,
                       @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The age, interpolated position and frame are resolved once here and shared by every
        // state branch, so all parts of one draw agree on timing and placement.
        float age = resolveAnimationAge(e, partialTick);
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Vec3 position = interpolatedPosition(e, partialTick);
        SurgingWaveVisualResolver.Frame frame = SurgingWaveVisualResolver.resolveFrame(e, age, position);
        int visualLight = resolveSceneLight(e, position, packedLight);
        double distanceSqr = camera.m_82557_(position);
        // Example: a camera 30 blocks away gives 900, which is at most 1024, so level 0; at 50
        // blocks, 2500 is at most 3136, so level 1; at 70 blocks, 4900 gives level 2.
        int detailLevel = distanceSqr <= HIGH_DETAIL_DISTANCE_SQR
                ? 0
                : distanceSqr <= MEDIUM_DETAIL_DISTANCE_SQR ? 1 : 2;

        pose.m_85836_();
        switch (e.state()) {
            case TRAVEL -> renderTravel(e, age, pose, buffers, visualLight, detailLevel, frame);
            case IMPACT -> {
                renderImpact(e, age, pose, buffers, visualLight, detailLevel, frame);
                // TRAVEL draws terrain splashes inside renderTravel, IMPACT adds them here, and
                // DISSIPATE draws none.
                renderTrailingTerrainImpacts(e, pose, buffers, visualLight, frame);
            }
            case DISSIPATE -> renderDissipate(e, age, pose, buffers, visualLight, detailLevel, frame);
        }
        pose.m_85849_();
        super.m_7392_(e, yaw, partialTick, pose, buffers, packedLight);
    }

    private void renderTravel(SurgingWaveProjectileEntity entity, float age, PoseStack pose,
                              MultiBufferSource buffers, int light, int detailLevel, SurgingWaveVisualResolver.Frame frame) {
        // The grounded rotation is enclosed in its own m_85836_/m_85849_ pair because
        // renderTrailingTerrainImpacts, called after it, applies world-axis contact offsets that
        // must not be turned by the launch yaw.
        pose.m_85836_();
        orientGrounded(pose, entity.launchDirection());
        SurgingWaveProjectileModel.renderTravel(
                pose,
                buffers,
                age,
                1.0F,
                light,
                entity.visualSeed(),
                detailLevel,
                frame.groundOffsets(),
                waveVisibility(entity, frame),
                frame.localZs()
        );
        pose.m_85849_();
        renderTrailingTerrainImpacts(entity, pose, buffers, light, frame);
    }

    private void renderDissipate(SurgingWaveProjectileEntity entity, float age, PoseStack pose,
                                 MultiBufferSource buffers, int light, int detailLevel, SurgingWaveVisualResolver.Frame frame) {
        // Unlike the other two states, no inner pair is opened here, so this rotation relies on
        // the pair opened by the caller around the state switch.
        orientGrounded(pose, entity.launchDirection());
        SurgingWaveProjectileModel.renderDissipate(pose, buffers, age, light, entity.visualSeed(), detailLevel, frame.groundOffsets(), waveVisibility(entity, frame));
    }

    private void renderImpact(SurgingWaveProjectileEntity entity, float age, PoseStack pose,
                              MultiBufferSource buffers, int light, int detailLevel, SurgingWaveVisualResolver.Frame frame) {
        // One delay per wave; the arrays here and in waveVisibility are all sized for four waves,
        // indexed 0 to 3.
        float[] delays = new float[4];
        for (int i = 0; i < delays.length; i += 1) {
            delays[i] = entity.impactWaveDelayTicks(i);
        }
        float[] visibleCounts = waveVisibility(entity, frame);

        pose.m_85836_();
        orientGrounded(pose, entity.launchDirection());
        SurgingWaveProjectileModel.renderImpactApproaches(
                pose,
                buffers,
                entity.travelTicksAtImpact(),
                age,
                light,
                entity.visualSeed(),
                detailLevel,
                delays,
                frame.groundOffsets(),
                visibleCounts,
                frame.localZs()
        );
        pose.m_85849_();

        // Hidden waves get an infinite delay so their impact pulse never starts.
        float[] pulseDelays = delays.clone();
        // Example: visibility {1, 0, 0, 1} gives pulse delays {d0, infinity, infinity, d3}, and
        // because at least one wave is visible the pulse is still drawn.
        boolean visiblePulse = false;
        for (int i = 0; i < pulseDelays.length; i += 1) {
            if (visibleCounts[i] <= 0.0F) {
                pulseDelays[i] = Float.POSITIVE_INFINITY;
            } else {
                visiblePulse = true;
            }
        }
        // When every wave is hidden, the pulse is skipped entirely instead of being drawn with
        // four infinite delays.
        if (!visiblePulse) {
            return;
        }

        pose.m_85836_();
        orientImpactPlane(pose, entity.impactNormal(), entity.launchDirection(), entity.visualSeed());
        // Lifts the pulse 0.012 along the surface normal, since the plane rotation has already
        // made local Y the normal.
        pose.m_85837_(0.0, 0.012, 0.0);
        SurgingWaveProjectileModel.renderImpact(pose, buffers, age, entity.isEntityImpact(), entity.visualSeed(), 1.0F, light, pulseDelays);
        pose.m_85849_();
    }

    private static float[] waveVisibility(SurgingWaveProjectileEntity entity, SurgingWaveVisualResolver.Frame frame) {
        float[] visible = new float[4];
        for (int i = 0; i < visible.length; i += 1) {
            // Visibility is encoded as 1.0 or 0.0 per wave rather than as booleans, in the form
            // the model methods take.
            visible[i] = SurgingWaveVisualResolver.visibleForCamera(entity, i, frame) ? 1.0F : 0.0F;
        }
        return visible;
    }

    private static void renderTrailingTerrainImpacts(SurgingWaveProjectileEntity entity, PoseStack pose,
                                                     MultiBufferSource buffers, int light,
                                                     SurgingWaveVisualResolver.Frame frame) {
        // Starts at wave 1, so wave 0 never produces a terrain splash here.
        for (int waveIndex = 1; waveIndex < 4; waveIndex += 1) {
            SurgingWaveVisualResolver.WaveSample wave = frame.wave(waveIndex);
            SurgingWaveVisualResolver.Collision collision = wave.collision();
            if (collision == null
                    || !wave.collided(frame.unifiedAge())
                    || !SurgingWaveVisualResolver.terrainImpactVisibleForCamera(entity, waveIndex, collision)) {
                continue;
            }

            // Splashes only show for 6 units of unified age after their collision; a negative
            // value means the collision lies in the frame's future and is also skipped.
            float localAge = frame.unifiedAge() - collision.unifiedAge();
            if (localAge < 0.0F || localAge > 6.0F) {
                continue;
            }

            var renderPose = pose;
            renderPose.m_85836_();
            // The contact is made relative to frame.entityPosition because the pose origin sits at
            // the entity, so translating by this offset places the splash at the world contact
            // point.
            var offset = collision.contact().m_82546_(frame.entityPosition());
            renderPose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            // A different seed offset per wave gives each splash its own fallback angle when the
            // flow runs along the normal.
            orientImpactPlane(renderPose, collision.normal(), entity.launchDirection(), entity.visualSeed() + waveIndex * 9973);
            // Later waves get larger splashes: wave 1 gives 0.655, wave 2 gives 0.73 and wave 3
            // gives 0.805.
            float scale = 0.58F + waveIndex * 0.075F;
            renderPose.m_85841_(scale, scale, scale);
            SurgingWaveProjectileModel.renderTerrainImpact(
                    renderPose,
                    buffers,
                    localAge,
                    waveIndex,
                    entity.visualSeed() + waveIndex * 1217,
                    light
            );
            renderPose.m_85849_();
        }
    }

    /**
     * Takes the per-channel maximum of the given packed light and three nearby samples (1.25 above
     * the wave, 0.72 behind it along the launch and 0.82 up, and 0.68 out along the impact normal
     * and 0.72 up), so the wave is never darker than the brightest of these points.
     */
    private static int resolveSceneLight(SurgingWaveProjectileEntity entity, Vec3 position, int packedLight) {
        int block = LightTexture.m_109883_(packedLight);
        int sky = LightTexture.m_109894_(packedLight);
        Vec3 launch = horizontalDirection(entity.launchDirection());
        Vec3 impactNormal = entity.impactNormal();
        Vec3[] samples = {
                position.m_82520_(0.0, 1.25, 0.0),
                position.m_82546_(launch.m_82490_(0.72)).m_82520_(0.0, 0.82, 0.0),
                position.m_82549_(impactNormal.m_82490_(0.68)).m_82520_(0.0, 0.72, 0.0)
        };
        for (Vec3 sample : samples) {
            int sampledLight = LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274446_(sample));
            // Block and sky channels are maximised independently, so the result may combine block
            // light from one point with sky light from another.
            block = Math.max(block, LightTexture.m_109883_(sampledLight));
            sky = Math.max(sky, LightTexture.m_109894_(sampledLight));
        }
        return LightTexture.m_109885_(block, sky);
    }

    private static void orientGrounded(PoseStack pose, Vec3 direction) {
        Vec3 horizontal = horizontalDirection(direction);
        // The yaw is the angle of x over z converted from radians to degrees; for example, a
        // launch along +X gives 90 degrees, and along +Z gives 0.
        float yaw = (float) (Mth.m_14136_(horizontal.f_82479_, horizontal.f_82481_) * 57.29578F);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
    }

    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        // A vertical or zero direction has no horizontal part, so +Z is used instead of
        // normalising a near-zero vector.
        return horizontal.m_82556_() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : horizontal.m_82541_();
    }

    // Aligns local Y with the surface normal and local X with the flow direction projected onto the surface.
    private static void orientImpactPlane(PoseStack pose, Vec3 normalVector, Vec3 forwardVector, int seed) {
        // Degenerate inputs fall back to world up and +Z so the normalisation below never divides
        // by near zero.
        Vec3 up = normalVector.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : normalVector.m_82541_();
        Vec3 forward = forwardVector.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : forwardVector.m_82541_();
        // Projects forward onto the surface plane by removing its component along the normal; for
        // a normal (0,1,0) and forward (0,0,1) the result stays (0,0,1).
        Vec3 flowAxis = forward.m_82546_(up.m_82490_(forward.m_82526_(up)));
        if (flowAxis.m_82556_() < 1.0E-6) {
            // Flow runs along the normal: pick a seeded in-plane direction instead.
            Vec3 fallback = Math.abs(up.f_82480_) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            flowAxis = fallback.m_82537_(up).m_82541_();
            // The seed picks an angle in whole degrees turned into radians; floorMod keeps
            // negative seeds in range, so -30 maps to 330 degrees, and seed 90 turns flowAxis
            // fully onto side.
            float phase = Math.floorMod(seed, 360) * 6.2831855F / 360.0F;
            Vec3 side = up.m_82537_(flowAxis);
            flowAxis = flowAxis.m_82490_(Mth.m_14089_(phase)).m_82549_(side.m_82490_(Mth.m_14031_(phase)));
        } else {
            flowAxis = flowAxis.m_82541_();
        }

        Quaternionf planeOrientation = new Quaternionf().rotationTo(
                new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f((float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_)
        );
        Vector3f currentFlowAxis = planeOrientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        // These three terms are the cross product of the rotated X axis and the target flow axis;
        // its dot with the normal gives the sine of the signed angle between them about that
        // normal.
        double crossX = currentFlowAxis.y() * flowAxis.f_82481_ - currentFlowAxis.z() * flowAxis.f_82480_;
        double crossY = currentFlowAxis.z() * flowAxis.f_82479_ - currentFlowAxis.x() * flowAxis.f_82481_;
        double crossZ = currentFlowAxis.x() * flowAxis.f_82480_ - currentFlowAxis.y() * flowAxis.f_82479_;
        double sin = up.f_82479_ * crossX + up.f_82480_ * crossY + up.f_82481_ * crossZ;
        double cos = currentFlowAxis.x() * flowAxis.f_82479_
                + currentFlowAxis.y() * flowAxis.f_82480_
                + currentFlowAxis.z() * flowAxis.f_82481_;
        pose.m_252781_(planeOrientation);
        // Example: a normal (0,1,0) leaves X as (1,0,0), and flow (0,0,1) gives a cross of
        // (0,-1,0), so sin is -1 and cos is 0, and the extra rotation is atan2(-1, 0), minus a
        // quarter turn about Y.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Mth.m_14136_(sin, cos)));
    }

    // Distance check against the whole wave chain trailing behind the head, not just the entity position.
    @Override
    public boolean m_5523_(@NotNull SurgingWaveProjectileEntity entity, @NotNull Frustum frustum,
                                double camX, double camY, double camZ) {
        Vec3 head = entity.m_20182_();
        Vec3 chain = horizontalDirection(entity.launchDirection()).m_82490_(-CHAIN_BACKTRACK);
        Vec3 camera = new Vec3(camX, camY, camZ);
        // Finds the parameter of the camera's nearest point on the chain segment and clamps it to
        // 0 to 1; with launch along +X the chain is (-12.5,0,0), so a camera offset (-5,0,3) from
        // the head gives 62.5 / 156.25 = 0.4, while a camera ahead of the head clamps to 0.
        double projection = Mth.m_14008_(
                camera.m_82546_(head).m_82526_(chain) / chain.m_82556_(),
                0.0,
                1.0
        );
        Vec3 closestPoint = head.m_82549_(chain.m_82490_(projection));
        return camera.m_82557_(closestPoint) <= MAX_RENDER_DISTANCE_SQR;
    }

    private static float resolveAnimationAge(SurgingWaveProjectileEntity entity, float partialTick) {
        // While the entity is visually frozen the partial tick is forced to 0, so the animation
        // age stops advancing between ticks.
        return entity.stateAge(TimeStasisClientEffects.isEntityVisuallyFrozen(entity) ? 0.0F : partialTick);
    }

    private static Vec3 interpolatedPosition(SurgingWaveProjectileEntity entity, float partialTick) {
        // Each axis is interpolated by partialTick from f_19790_, f_19791_ and f_19792_ towards
        // m_20185_, m_20186_ and m_20189_; 0 yields the first set and 1 the second.
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SurgingWaveProjectileEntity entity) {
        return SurgingWaveProjectileModel.BODY_TEXTURE;
    }
}
