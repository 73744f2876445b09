/*
 * Client-side renderer for the sky effect of natal swords in the dharma mode. It picks at most
 * four of the nearest swords within 256 blocks that are in a qualifying phase, tints fog by a
 * local sky weight, and in the after-level stage draws atmosphere, cloud layers, blade, canopy
 * swarm and landing effects before handing off to the other client effect renderers. frame() turns
 * each sword's synced stage points into a camera-relative Frame, and draw() consumes it. render()
 * saves the projection and model-view state and restores it in a finally block.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.maidspell.MaidArtClientEffects;
import com.teldavo.cultivation.client.renderer.DharmaCloudShader;
import com.teldavo.cultivation.client.renderer.DharmaItemCore;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.DharmaSwarmPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaSkyEffects {
    /**
     * Fallback passed to normalizeOr whenever a stage direction is taken from point data.
     */
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);
    /**
     * Cap on how many swords active() returns; only the nearest ones are kept.
     */
    private static final int MAX_VISIBLE_CASTS = 4;
    /**
     * Visibility radius; active() compares it squared against the sword's m_20238_ value.
     */
    private static final double VISIBLE_DISTANCE = 256.0;

    private DharmaSkyEffects() {
    }

    /**
     * Public test that is true only for DHARMA mode in one of the four dharma phases; active()
     * uses it to decide which swords this class draws.
     */
    public static boolean ownsVisual(NatalSwordEntity entity) {
        if (entity.mode() != NatalSwordEntity.Mode.DHARMA) {
            return false;
        }
        return switch (entity.phase()) {
            case DHARMA_CHARGE, DHARMA_PREVIEW, DHARMA_FALL, DHARMA_HOLD -> true;
            default -> false;
        };
    }

    /**
     * Returns an empty list when there is no level. Otherwise it filters, sorts by m_20238_ and
     * truncates. A truncated result is a subList view of the local list.
     */
    private static List<NatalSwordEntity> active(Minecraft minecraft, Vec3 camera) {
        List<NatalSwordEntity> visible = new ArrayList<>();
        if (minecraft.f_91073_ == null) {
            return visible;
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof NatalSwordEntity sword
                    && !sword.m_213877_()
                    && ownsVisual(sword)
                    && sword.m_20238_(camera) < VISIBLE_DISTANCE * VISIBLE_DISTANCE) {
                visible.add(sword);
            }
        }
        // Ascending order puts the nearest first, so truncation keeps the nearest casts; render()
        // then walks the list backwards.
        visible.sort(Comparator.comparingDouble(entity -> entity.m_20238_(camera)));
        return visible.size() > MAX_VISIBLE_CASTS ? visible.subList(0, MAX_VISIBLE_CASTS) : visible;
    }

    /**
     * Fade-in on one timeline that spans the phases, each phase adding the elapsed time of the
     * earlier ones. points[9].x holds the release time and points[10].x the fall time, with a
     * fixed 64 counted for the preview. For example, a preview with release 20 and age 8 gives
     * smoothstep(28 / 56), i.e. smoothstep(0.5).
     */
    private static float weight(NatalSwordEntity sword, double age) {
        var stage = NatalSwordClientState.stage(sword.m_19879_());
        // Defaults to 0 when there is no stage or it has ten points or fewer, so the timeline then
        // starts from the phase's own age.
        double released = stage != null && stage.points().size() > 9 ? stage.points().get(9).f_82479_ : 0.0;
        return switch (sword.phase()) {
            case DHARMA_CHARGE -> (float) NatalSwordSteering.smoothstep(age / 56.0);
            case DHARMA_PREVIEW -> (float) NatalSwordSteering.smoothstep((released + age) / 56.0);
            case DHARMA_FALL -> (float) NatalSwordSteering.smoothstep((released + 64.0 + age) / 56.0);
            case DHARMA_HOLD -> {
                double fallen = stage != null && stage.points().size() > 10 ? stage.points().get(10).f_82479_ : 0.0;
                // Hold also multiplies by the impact alpha, so the sky weight can fall again after
                // the impact.
                yield (float) (NatalSwordSteering.smoothstep((released + 64.0 + fallen + age) / 56.0) * NatalSwordChoreography.dharmaImpactAlpha(age, NatalSwordChoreography.dharmaLength(sword.renderScale())));
            }
            default -> 1.0F;
        };
    }

    /**
     * Leaves the fog untouched when no source is active. Otherwise each channel goes to the helper
     * with its current value, a fixed dark target, and the strength scaled by 0.78 (0.68 for
     * blue).
     */
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        Vec3 camera = event.getCamera().m_90583_();
        float strength = localSkyWeight(camera, (float) event.getPartialTick());
        if (strength <= 0.0F) {
            return;
        }
        event.setRed(Mth.m_14179_(strength * 0.78F, event.getRed(), 0.035F));
        event.setGreen(Mth.m_14179_(strength * 0.78F, event.getGreen(), 0.070F));
        event.setBlue(Mth.m_14179_(strength * 0.68F, event.getBlue(), 0.130F));
    }

    /**
     * Takes the largest of the tribulation weight, the maid-art weight and each active sword's
     * weight times a distance falloff, so overlapping sources never add up.
     */
    public static float localSkyWeight(Vec3 camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        float local = Math.max(TribulationCloudClientEffects.localSkyWeight(camera, partialTick),
                MaidArtClientEffects.localSkyWeight(camera, partialTick));
        for (NatalSwordEntity sword : active(minecraft, camera)) {
            double sourceDistance = sword.anchorData().m_82546_(camera).m_165924_();
            // The helper is given (180 − distance) / 80 with bounds 0 and 1. A source 140 away
            // gives 0.5, and anything 100 or nearer gives the full weight.
            float sourceWeight = (float) Mth.m_14008_((180.0 - sourceDistance) / 80.0, 0.0, 1.0);
            local = Math.max(local, weight(sword, sword.stageTick(partialTick)) * sourceWeight);
        }
        return local;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn only once per frame, at the after-level stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Skipped during the shader pack's shadow pass so the sky effects never land in shadow
        // maps.
        if (ShaderRenderPass.isShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        List<NatalSwordEntity> visible = active(minecraft, camera);
        // Exits before any render state is changed when neither the swords nor any delegated
        // renderer has something to show.
        if (visible.isEmpty()
                && !DharmaBodyClientEffects.hasAnyActiveShell()
                && !DharmaImpactEffects.hasVisuals()
                && !TribulationCloudClientEffects.hasVisuals()
                && !MaidArtClientEffects.hasVisuals()
                && !QingxiaoYulinArtClientEffects.hasHaloVisuals()) {
            return;
        }
        // The pose holds only the camera pitch and yaw, because every position handed to the
        // meshes is already relative to the camera.
        PoseStack effectPose = new PoseStack();
        effectPose.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        effectPose.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        Matrix4f matrix = effectPose.m_85850_().m_252922_();
        // Projection and vertex sorting are saved here and restored in finally, so later world
        // rendering is not affected.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Pushes the model-view and resets it to identity. The matching pop in finally must stay
        // paired with this push.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Created before try so its close() in finally always runs, even if the target preparation
        // throws.
        var targetRestore = new LateEffectRenderState();
        try {
            LateEffectRenderState.prepareTarget();
            // When the condition holds and the level renderer's target exists, the main target
            // first takes state from it.
            if (Minecraft.m_91085_() && minecraft.f_91060_.m_109828_() != null) {
                minecraft.m_91385_().m_83945_(minecraft.f_91060_.m_109828_());
            }
            minecraft.m_91385_().m_83947_(false);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            // The same weight that tints the fog also drives the atmosphere dome, so sky and fog
            // darken together.
            float deepDarkness = localSkyWeight(camera, event.getPartialTick());
            if (deepDarkness > 0.0F) {
                DharmaSkyMesh.atmosphere(buffers.m_6299_(DharmaSkyMesh.SKY), matrix, deepDarkness);
                buffers.m_109912_(DharmaSkyMesh.SKY);
            }
            ShaderInstance cloudShader = DharmaCloudShader.get();
            // Uniforms shared by every sword are set once here. DharmaInvView is the inverse of
            // the rotation-only view matrix.
            if (cloudShader != null) {
                Matrix3f inverse = new Matrix3f(matrix).invert();
                cloudShader.m_173356_("DharmaInvView").m_200759_(inverse);
                cloudShader.m_173356_("CloudScale").m_5985_(1.0F);
                cloudShader.m_173356_("CloudKind").m_5985_(0.0F);
                cloudShader.m_173356_("CloudFeather").m_5985_(0.0F);
            }
            // Runs from farthest to nearest because active() returns nearest first, so nearer
            // casts are drawn over farther ones.
            for (int index = visible.size() - 1; index >= 0; --index) {
                NatalSwordEntity sword = visible.get(index);
                Frame frame = frame(minecraft, sword, event.getPartialTick(), camera);
                // frame() returns null while the synced stage data is not yet complete enough;
                // that sword is skipped for this frame.
                if (frame == null) {
                    continue;
                }
                draw(minecraft, effectPose, buffers, matrix, sword, frame);
            }
            // The delegated renderers run even when no sword is visible, which is why the early
            // exit above checks them too.
            TribulationCloudClientEffects.render(matrix, camera, event.getPartialTick(), buffers);
            MaidArtClientEffects.render(matrix, camera, event.getPartialTick(), buffers);
            DharmaImpactEffects.render(event, effectPose);
            DharmaBodyClientEffects.renderRestoredAura(event, effectPose, buffers);
            QingxiaoYulinArtClientEffects.renderRestoredHalos(event, effectPose, buffers);
        } finally {
            targetRestore.close();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Per-sword snapshot for one frame. Positions are camera-relative, surfaceNormal is not, and a
     * surfaceAge of −1 means there is no landing to draw.
     */
    private record Frame(DharmaSkyMesh.Blade blade, DharmaItemCore.Prepared core, List<DharmaSkyMesh.CanopySword> canopy,
                         Vec3 cloud, Vec3 seal, Vec3 surface, Vec3 surfaceNormal, Vec3 clientSurfaceTip,
                         double surfaceAge, double surfaceTravel,
                         double t, double clock, double canopyClock, float weight, float bladeAlpha) {
    }

    /**
     * Stage point roles as used here: 0 is the charge direction, 1→2 and 3→4 are the west and
     * south axes, 6 is the rift, 8 and 11 are portal points, 9.x and 10.x hold phase durations,
     * and 12–14 hold landing data.
     */
    private static Frame frame(Minecraft minecraft, NatalSwordEntity sword, float partialTick, Vec3 camera) {
        double t = sword.stageTick(partialTick);
        double scale = sword.renderScale();
        double length = NatalSwordChoreography.dharmaLength(scale);
        var stage = NatalSwordClientState.stage(sword.m_19879_());
        Vec3 tip;
        Vec3 direction;
        Vec3 cloud;
        Vec3 surface = Vec3.f_82478_;
        Vec3 surfaceNormal = Vec3.f_82478_;
        Vec3 clientSurfaceTip = Vec3.f_82478_;
        double surfaceAge = -1.0;
        double surfaceTravel = 0.0;
        if (sword.phase() == NatalSwordEntity.Phase.DHARMA_CHARGE) {
            // Charge data carries exactly one point; any other count means a different stage
            // layout.
            if (stage == null || stage.points().size() != 1) {
                return null;
            }
            direction = NatalSwordSteering.normalizeOr(stage.points().get(0), DOWN);
            tip = NatalSwordChoreography.dharmaEmergingTip(stage.anchor(), direction, t);
            // The cloud sits 37 blocks back from the anchor, against the blade direction.
            cloud = stage.anchor().m_82546_(direction.m_82490_(37.0));
        } else {
            // Every later phase needs at least nine points, which covers each index read below
            // except the guarded ones.
            if (stage == null || stage.points().size() < 9) {
                return null;
            }
            List<Vec3> points = stage.points();
            Vec3 west = NatalSwordSteering.normalizeOr(points.get(2).m_82546_(points.get(1)), DOWN);
            Vec3 south = NatalSwordSteering.normalizeOr(points.get(4).m_82546_(points.get(3)), DOWN);
            direction = south;
            Vec3 portal = points.size() > 11 ? points.get(11) : points.get(8);
            // Growth falls back to 32 when point 9 is absent. Climb shrinks from 24 toward 0 as
            // growth approaches 64.
            double growth = points.size() > 9 ? points.get(9).f_82479_ : 32.0;
            double climb = 24.0 * (1.0 - NatalSwordSteering.smoothstep(growth / 64.0));
            // Across the preview, eastTravel moves the cloud from the portal toward point 8 over
            // 64 ticks; in later phases it is 1.
            double eastTravel = sword.phase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    ? NatalSwordSteering.smoothstep(t / 64.0) : 1.0;
            // The cloud is the portal raised by climb along west, slid toward point 8 by
            // eastTravel, then set 37 back along west.
            cloud = portal.m_82549_(west.m_82490_(climb))
                    .m_82549_(points.get(8).m_82546_(portal).m_82490_(eastTravel))
                    .m_82546_(west.m_82490_(37.0));
            if (sword.phase() == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                // Projection of point 3 minus point 6 onto south, floored at 0.
                double braceLead = Math.max(0.0, points.get(3).m_82546_(points.get(6)).m_82526_(south));
                direction = NatalSwordChoreography.dharmaBraceDir(west, south, t);
                Vec3 hub = NatalSwordChoreography.dharmaBraceCenter(
                        points.size() > 11 ? points.get(11) : points.get(8), points.get(8),
                        west, south, scale, braceLead, t);
                // The hub is the blade's centre, so the tip lies half the length ahead of it.
                tip = hub.m_82549_(direction.m_82490_(length * 0.5));
            } else if (sword.phase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                tip = sword.m_20318_(partialTick).m_82549_(direction.m_82490_(length * 0.5));
                // Landing data is used only with sixteen or more points, a non-negative landing
                // tick in 14.z, and point 13 passing the magnitude test.
                if (points.size() >= 16 && points.get(14).f_82481_ >= 0.0 && points.get(13).m_82556_() > 0.5) {
                    surface = stage.anchor().m_82549_(points.get(12));
                    surfaceNormal = points.get(13).m_82541_();
                    surfaceAge = Math.max(0.0, t - points.get(14).f_82481_);
                    // How far the tip has passed the surface point along the blade, floored at 0.
                    surfaceTravel = Math.max(0.0, tip.m_82546_(surface).m_82526_(direction));
                    // The tip projected onto the surface plane by removing its offset along the
                    // normal.
                    clientSurfaceTip = tip.m_82546_(surfaceNormal.m_82490_(
                            tip.m_82546_(surface).m_82526_(surfaceNormal)));
                }
            } else {
                tip = sword.m_20318_(partialTick).m_82549_(direction.m_82490_(length * 0.5));
            }
        }

        float weight = weight(sword, t);

        double release = stage != null && stage.points().size() > 9 ? stage.points().get(9).f_82479_ : 0.0;
        double hold = stage != null && stage.points().size() > 10 ? stage.points().get(10).f_82479_ : 0.0;
        // Follows the same timeline as weight() but starts 5 ticks later and ramps over 44 ticks.
        // For example, a charge at t = 27 gives smoothstep(0.5).
        float bladeAlpha = switch (sword.phase()) {
            case DHARMA_CHARGE -> (float) NatalSwordSteering.smoothstep((t - 5.0) / 44.0);
            case DHARMA_PREVIEW -> (float) NatalSwordSteering.smoothstep((release + t - 5.0) / 44.0);
            case DHARMA_FALL -> (float) NatalSwordSteering.smoothstep((release + 64.0 + t - 5.0) / 44.0);
            case DHARMA_HOLD -> (float) (NatalSwordSteering.smoothstep((release + 64.0 + hold + t - 5.0) / 44.0)
                    * NatalSwordChoreography.dharmaImpactAlpha(t, length));
            default -> 1.0F;
        };
        // Continuous age across phases, used for shader Phase values and engravings; hold and
        // anything later add the fall duration.
        double clock = switch (sword.phase()) {
            case DHARMA_CHARGE -> t;
            case DHARMA_PREVIEW -> release + t;
            case DHARMA_FALL -> release + 64.0 + t;
            default -> release + 64.0 + hold + t;
        };
        // Scale is bounded to 6..14, so the base width runs from 2.78 to 3.62. Scale 10 gives 3.2,
        // and a 20-long blade halves that to 1.6.
        double width = (2.15 + 0.105 * Mth.m_14008_(scale, 6.0, 14.0)) * Math.min(1.0, length / 40.0);
        DharmaItemCore.Prepared core = DharmaItemCore.prepare(minecraft, sword, length);
        DharmaSkyMesh.Blade blade = new DharmaSkyMesh.Blade(tip.m_82546_(camera), direction, length, width,
                core == null ? null : core.hull());
        boolean detached = sword.phase() == NatalSwordEntity.Phase.DHARMA_FALL
                || sword.phase() == NatalSwordEntity.Phase.DHARMA_HOLD;
        // Once detached, the canopy clock freezes at the end of the preview while the swarm
        // follows its flight path instead.
        double canopyClock = detached ? release + 64.0 : clock;
        Vec3 seal = cloud.m_82549_(direction.m_82490_(32.0));
        double sealTravel = 0.0;
        // Only fall and hold can be detached, and both passed the check that the stage exists with
        // nine points, so reading point 6 here is covered.
        if (detached) {
            Vec3 riftTip = stage.points().get(6).m_82549_(direction.m_82490_(length * 0.5));
            sealTravel = Math.max(0.0, tip.m_82546_(riftTip).m_82526_(direction));
        }
        List<DharmaSkyMesh.CanopySword> swarm = new ArrayList<>(NatalSwordChoreography.dharmaCanopyCount());
        for (int index = 0; index < NatalSwordChoreography.dharmaCanopyCount(); ++index) {
            Vec3 base = detached
                    ? NatalSwordChoreography.dharmaCanopyFlightTip(seal, direction, canopyClock, index, stage.seed(), sealTravel)
                    : NatalSwordChoreography.dharmaCanopyTip(seal, direction, canopyClock, index);
            float fade = 1.0F;
            // Only detached swords look up per-index stop records. A stopped sword settles 0.65
            // along the direction and fades out over 10 ticks.
            DharmaSwarmPacket.Stop stop = detached ? DharmaSwarmClientState.stopFor(sword, index) : null;
            if (stop != null) {
                // Age is game time (truncated to int) minus the stop tick plus the partial tick,
                // floored at 0.
                double age = Math.max(0.0F, (int) minecraft.f_91073_.m_46467_() - stop.gameTick() + partialTick);
                double settle = NatalSwordSteering.smoothstep(age / 10.0);
                base = stop.point().m_82549_(direction.m_82490_(0.65 * settle));
                fade = (float) (1.0 - NatalSwordSteering.smoothstep(age / 10.0));
            }
            swarm.add(new DharmaSkyMesh.CanopySword(new DharmaSkyMesh.Blade(base.m_82546_(camera), direction,
                    NatalSwordChoreography.dharmaCanopyLength(index), NatalSwordChoreography.dharmaCanopyWidth()), fade));
        }
        // Sorted in descending order of m_82556_ of the camera-relative tip.
        swarm.sort(Comparator.comparingDouble((DharmaSkyMesh.CanopySword value) -> value.blade().tip().m_82556_()).reversed());
        // The seal moves by sealTravel only after the canopy is built, so the canopy positions use
        // the unshifted seal.
        seal = seal.m_82549_(direction.m_82490_(sealTravel));
        return new Frame(blade, core, List.copyOf(swarm), cloud.m_82546_(camera), seal.m_82546_(camera),
                surface.m_82546_(camera), surfaceNormal, clientSurfaceTip.m_82546_(camera), surfaceAge, surfaceTravel,
                t, clock, canopyClock, weight, bladeAlpha);
    }

    private static void draw(Minecraft minecraft, PoseStack pose, MultiBufferSource.BufferSource buffers,
                             Matrix4f matrix, NatalSwordEntity sword, Frame frame) {
        // The swarm, the seal and the cloud passes all scale with the sky weight, not with the
        // blade alpha.
        float swarmFade = frame.weight();
        ShaderInstance auxiliary = DharmaCloudShader.jade();
        // Below 0.995 the blade counts as fading, which moves both the core and the jade pass
        // behind the mist.
        boolean proceduralFading = frame.bladeAlpha() < 0.995F;
        // A fully opaque core is drawn before the clouds; a fading one is drawn after the mist.
        if (frame.core() != null && !proceduralFading) {
            DharmaItemCore.render(minecraft, pose, frame.core(), frame.blade(), frame.bladeAlpha());
        }
        ShaderInstance cloud = DharmaCloudShader.get();
        if (cloud != null && frame.weight() > 0.005) {
            // Layer 1 is drawn before layer 0, first as a solid pass and later as a mist pass,
            // each flushed straight away.
            for (int layer = 1; layer >= 0; --layer) {
                cloud.m_173356_("Phase").m_5985_((float) (frame.clock() / 20.0));
                cloud.m_173356_("Layer").m_5985_(layer);
                cloud.m_173356_("SolidPass").m_5985_(1.0F);
                DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD), matrix, frame.cloud(), frame.weight(), layer);
                buffers.m_109912_(DharmaSkyMesh.CLOUD);
            }
        }
        // An opaque blade goes between the solid clouds and the mist, so the mist blends over it.
        if (!proceduralFading && frame.bladeAlpha() > 0.005F) {
            drawMain(buffers, matrix, frame, auxiliary);
        }
        if (cloud != null && frame.weight() > 0.005) {
            for (int layer = 1; layer >= 0; --layer) {
                cloud.m_173356_("Phase").m_5985_((float) (frame.clock() / 20.0));
                cloud.m_173356_("Layer").m_5985_(layer);
                cloud.m_173356_("SolidPass").m_5985_(0.0F);
                DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD_MIST), matrix, frame.cloud(), frame.weight(), layer);
                buffers.m_109912_(DharmaSkyMesh.CLOUD_MIST);
            }
        }
        // A fading core and blade are drawn after the mist.
        if (proceduralFading) {
            if (frame.core() != null) {
                DharmaItemCore.render(minecraft, pose, frame.core(), frame.blade(), frame.bladeAlpha());
            }
            if (frame.bladeAlpha() > 0.005F) {
                drawMain(buffers, matrix, frame, auxiliary);
            }
        }
        // One BODY_FADE buffer collects the canopy bodies, the water and the path shock, and is
        // flushed once after them.
        VertexConsumer body = buffers.m_6299_(DharmaSkyMesh.BODY_FADE);
        if (swarmFade > 0.005F) {
            DharmaSkyMesh.stoppedCanopy(body, matrix, frame.canopy(), swarmFade, false);
        }
        boolean landed = frame.surfaceAge() >= 0.0;
        // Ground landing needs a landing and a normal whose y component is above 0.5; other
        // surfaces get only the path shock.
        boolean groundLanding = landed && frame.surfaceNormal().f_82480_ > 0.5;
        // Wave fade equals bladeAlpha until age 10 and then falls over the next 14 ticks; the
        // waves stop being drawn at age 24.
        float waveFade = frame.bladeAlpha() * (float) (1.0 - NatalSwordSteering.smoothstep((frame.surfaceAge() - 10.0) / 14.0));
        if (groundLanding && frame.surfaceAge() < 24.0) {
            DharmaSkyMesh.water(body, matrix, frame.surface(), frame.surfaceAge(), waveFade);
        }
        if (landed) {
            DharmaSkyMesh.pathShock(body, matrix, frame.clientSurfaceTip(), frame.surfaceNormal(), frame.blade().direction(),
                    frame.surfaceAge(), frame.surfaceTravel(), frame.bladeAlpha(), false);
        }
        buffers.m_109912_(DharmaSkyMesh.BODY_FADE);
        // The water sheet uses the jade shader with Material 1 and is drawn at 70% of the wave
        // fade.
        if (auxiliary != null && groundLanding && frame.surfaceAge() < 24.0) {
            auxiliary.m_173356_("Phase").m_5985_((float) (frame.clock() / 20.0));
            auxiliary.m_173356_("Material").m_5985_(1.0F);
            DharmaSkyMesh.waterSheet(buffers.m_6299_(DharmaSkyMesh.WATER), matrix, frame.surface(), frame.surfaceAge(), waveFade * 0.70F);
            buffers.m_109912_(DharmaSkyMesh.WATER);
        }
        // The glow buffer gathers the engravings, the seal, the canopy glow, the path shock and
        // the impact flash, and is flushed at the end.
        VertexConsumer glow = buffers.m_6299_(DharmaSkyMesh.GLOW);
        if (frame.bladeAlpha() > 0.005F) {
            DharmaSkyMesh.engravings(glow, matrix, frame.blade(), frame.bladeAlpha() * 0.22F, frame.clock());
        }
        if (swarmFade > 0.005F) {
            DharmaSkyMesh.seal(glow, matrix, frame.blade(), frame.seal(), frame.canopyClock(), swarmFade);
            DharmaSkyMesh.stoppedCanopy(glow, matrix, frame.canopy(), swarmFade, true);
        }
        if (landed) {
            DharmaSkyMesh.pathShock(glow, matrix, frame.clientSurfaceTip(), frame.surfaceNormal(), frame.blade().direction(),
                    frame.surfaceAge(), frame.surfaceTravel(), frame.bladeAlpha(), true);
        }
        if (groundLanding && frame.surfaceAge() < 24.0) {
            DharmaSkyMesh.impact(glow, matrix, frame.surface(), frame.surfaceAge(), waveFade * 0.65F);
        }
        buffers.m_109912_(DharmaSkyMesh.GLOW);
    }

    /**
     * Jade blade pass at 16% of bladeAlpha with Material 0; nothing is drawn when the shader is
     * unavailable.
     */
    private static void drawMain(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Frame frame, ShaderInstance jade) {
        if (jade != null) {
            jade.m_173356_("Phase").m_5985_((float) (frame.clock() / 20.0));
            jade.m_173356_("Material").m_5985_(0.0F);
            DharmaSkyMesh.jade(buffers.m_6299_(DharmaSkyMesh.JADE_FADE), matrix, frame.blade(), frame.bladeAlpha() * 0.16F);
            buffers.m_109912_(DharmaSkyMesh.JADE_FADE);
        }
    }

}
