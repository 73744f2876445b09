/*
 * Draws the client-side visuals for the surging wave projectile: a short cast effect near the
 * caster's hand, particle spray from live wave projectiles, and fading wet patches on the ground
 * behind travelling waves. onCast stores a cast keyed by caster id. onClientTick ages casts and
 * wet traces, refills a per-tick particle budget and walks the level's projectile entities,
 * sending each one to the travel, impact or dissipate emitter for its state. onRenderLevelStage
 * draws casts and traces in world space after translucent blocks. All state sits in static
 * collections shared by these three entry points, and it is wiped whenever the level is gone or
 * the dimension key changes.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.SurgingWaveProjectileModel;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SurgingWaveVisualHandler {

    /**
     * The three textures are taken from the projectile model, so cast visuals and the flying
     * projectile share the same images.
     */
    private static final ResourceLocation BODY_TEXTURE = SurgingWaveProjectileModel.BODY_TEXTURE;
    private static final ResourceLocation FOAM_TEXTURE = SurgingWaveProjectileModel.FOAM_TEXTURE;
    private static final ResourceLocation CAST_SIGIL_TEXTURE = SurgingWaveProjectileModel.CAST_SIGIL_TEXTURE;

    /**
     * Water and foam are built by the same RenderType factory and differ only in texture; the
     * sigil uses a second factory. Each render type is finished separately in onRenderLevelStage.
     */
    private static final RenderType WATER_RENDER_TYPE =
            RenderType.m_110458_(BODY_TEXTURE);
    private static final RenderType FOAM_RENDER_TYPE =
            RenderType.m_110458_(FOAM_TEXTURE);

    private static final RenderType SIGIL_RENDER_TYPE =
            RenderType.m_234338_(CAST_SIGIL_TEXTURE);

    /**
     * Cast lifetime in ticks. A cast is removed once it has aged this many unfrozen ticks, and its
     * animation progress is age divided by this value, so progress runs from 0 to 1 over 8 ticks.
     */
    private static final int CAST_DURATION_TICKS = 8;
    /**
     * Wet traces are removed after aging 30 ticks; renderWetTraces fades their alpha by age over
     * the same span.
     */
    private static final int TRACE_LIFETIME_TICKS = 30;
    /**
     * Upper bound on ACTIVE_CASTS; onCast evicts the oldest entries so that an insert never pushes
     * the map past it.
     */
    private static final int MAX_ACTIVE_CASTS = 32;
    /**
     * Per-tick cap on projectiles that count as emitters within particle range. Frozen projectiles
     * use a slot too, even though they spawn nothing.
     */
    private static final int MAX_ACTIVE_WAVE_EMITTERS = 32;
    /**
     * Value loaded into particleBudget at each END tick; every successful spawn call spends one,
     * across all projectiles and states together.
     */
    private static final int MAX_PARTICLES_PER_TICK = 64;
    /**
     * Cap on WET_TRACES; addWetTrace drops entries from the front, the oldest, to make room.
     */
    private static final int MAX_WATER_TRACES = 192;
    /**
     * Number of angular slices in each broken ring, each spanning 2π/28 radians, about 0.224.
     */
    private static final int RING_SEGMENTS = 28;

    /**
     * Distances are kept squared so the checks compare against squared distances without a square
     * root: casts farther than 96 blocks from the local player are not drawn.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Projectiles farther than 56 blocks from the main camera emit no particles and take no
     * emitter slot.
     */
    private static final double PARTICLE_DISTANCE_SQR = 56.0 * 56.0;
    /**
     * Within 32 blocks particles use full density; between 32 and 56 blocks density drops to 0.28.
     */
    private static final double FULL_PARTICLE_DISTANCE_SQR = 32.0 * 32.0;

    /**
     * Colours are packed as 0xRRGGBB ints; castVertex and mix pull the channels out with shifts of
     * 16 and 8 and a 255 mask.
     */
    private static final int WATER_DEEP = 0x126E88;
    private static final int WATER_MID = 0x249BB8;
    private static final int WATER_LIGHT = 0x8BDCE8;
    private static final int FOAM_WHITE = 0xF4FBFD;

    /**
     * Insertion-ordered map keyed by caster entity id, holding at most one visual per caster.
     * Because iteration follows insertion order, the first entry is always the oldest cast, which
     * is what onCast evicts.
     */
    private static final Map<Integer, CastVisual> ACTIVE_CASTS =
            new LinkedHashMap<>();

    /**
     * Wet traces in creation order: the oldest sit at index 0 and new ones are appended, so front
     * removal evicts the oldest.
     */
    private static final List<WetTrace> WET_TRACES =
            new ArrayList<>();

    /**
     * Dimension key the stored visuals belong to; null until ensureDimension first runs and again
     * after clear.
     */
    private static ResourceKey<Level> currentDimension;
    /**
     * Particle spawns still allowed in the current tick. onClientTick resets it, spawn decrements
     * it, and clear sets it to 0 so nothing spawns until the next END tick.
     */
    private static int particleBudget;

    private SurgingWaveVisualHandler() {
    }

    /**
     * Starts or restarts the cast visual for casterId. A null or non-finite origin is dropped; the
     * direction is normalised, or replaced with +Z by safeDirection. Removing any existing entry
     * before the put moves a repeat caster to the newest position in insertion order, so eviction
     * does not take it first.
     */
    public static void onCast(
            int casterId,
            Vec3 origin,
            Vec3 direction,
            int visualSeed
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        ClientLevel level = minecraft.f_91073_;
        // Without a loaded level there is no dimension to attach the visual to, so the cast is
        // ignored.
        if (level == null) {
            return;
        }

        if (!isFinite(origin)) {
            return;
        }

        // Checking the dimension first means a cast arriving after a dimension change wipes the
        // old dimension's visuals before this one is stored.
        ensureDimension(level.m_46472_());
        ACTIVE_CASTS.remove(casterId);

        // Evicts from the front of the insertion-ordered map until there is room. With 32 entries
        // present, one oldest entry is removed, leaving 31 before the put brings the count back to
        // 32.
        while (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
            Iterator<Map.Entry<Integer, CastVisual>> iterator =
                    ACTIVE_CASTS.entrySet().iterator();

            // The iterator has to be advanced with next before remove can be called; this pair
            // drops exactly the eldest entry.
            iterator.next();
            iterator.remove();
        }

        ACTIVE_CASTS.put(
                casterId,
                new CastVisual(
                        casterId,
                        origin,
                        safeDirection(direction),
                        visualSeed
                )
        );
    }

    /**
     * Per-tick driver. Level-null handling and dimension tracking run in every tick phase, while
     * aging, trace ticking and particle emission run only in the END phase, so each of them
     * happens once per client tick.
     */
    @SubscribeEvent
    public static void onClientTick(
            TickEvent.ClientTickEvent event
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;

        if (level == null) {
            // Losing the level also nulls the dimension and zeroes the budget, so the next level
            // starts with empty collections.
            clear();
            return;
        }

        ensureDimension(level.m_46472_());

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Each cast looks up its caster by id and records whether the caster is visually frozen. A
        // frozen cast keeps its age, and renderCasts reads the same flag to stop partial-tick
        // interpolation.
        ACTIVE_CASTS.values()
                .forEach(visual -> {
                    Entity caster =
                            level.m_6815_(
                                    visual.casterId
                            );

                    visual.frozen =
                            TimeStasisClientEffects
                                    .isEntityVisuallyFrozen(
                                            caster
                                    );

                    if (!visual.frozen) {
                        visual.ageTicks++;
                    }
                });

        // Removal runs after aging, so a cast at age 7 that ages this tick reaches 8 and is
        // dropped in the same tick. A caster that stays frozen keeps its cast alive until it
        // unfreezes, is replaced by a new cast, evicted, or cleared.
        ACTIVE_CASTS.values()
                .removeIf(
                        visual ->
                                visual.ageTicks
                                        >= CAST_DURATION_TICKS
                );

        // Existing traces age before any new ones are added further down, so a trace created this
        // tick starts at age 0 and is aged for the first time on the next tick.
        tickWetTraces(level);

        // The budget is shared by all projectiles this tick, so projectiles earlier in the level's
        // entity iteration get first claim on the 64 spawns.
        particleBudget =
                MAX_PARTICLES_PER_TICK;

        // Counts projectiles that passed the liveness, cap and distance tests this tick.
        int activeWaveEmitters = 0;

        // Walks the level's entity list (m_104735_); only live SurgingWaveProjectileEntity
        // instances are considered.
        for (Entity entity : level.m_104735_()) {
            if (
                    !(entity instanceof
                            SurgingWaveProjectileEntity projectile)
            ) {
                continue;
            }

            if (!projectile.m_6084_()) {
                continue;
            }

            // continue rather than break: once 32 emitters are counted, each remaining entity is
            // still visited but skipped.
            if (activeWaveEmitters
                    >= MAX_ACTIVE_WAVE_EMITTERS) {
                continue;
            }

            // Squared distance from the main camera to the projectile, compared against the
            // 56-block particle range.
            if (
                    minecraft.f_91063_
                            .m_109153_()
                            .m_90583_()
                            .m_82557_(
                                    projectile.m_20182_()
                            ) > PARTICLE_DISTANCE_SQR
            ) {
                continue;
            }

            // The slot is claimed before the frozen check, so a frozen projectile near the camera
            // still counts toward the 32-emitter cap while spawning nothing.
            activeWaveEmitters++;

            if (
                    TimeStasisClientEffects
                            .isEntityVisuallyFrozen(
                                    projectile
                            )
            ) {
                continue;
            }

            // The per-projectile budget check lives in emitWaveParticles and spawn, so a
            // projectile reached after the budget runs out produces nothing.
            emitWaveParticles(
                    minecraft,
                    projectile
            );
        }
    }

    /**
     * Draws casts and wet traces once per frame at the stage after translucent blocks, and only
     * when at least one collection is non-empty and both the level and the local player exist.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(
            RenderLevelStageEvent event
    ) {
        // Every other render stage returns immediately, so the geometry is emitted once per frame.
        if (
                event.getStage()
                        != RenderLevelStageEvent
                        .Stage
                        .AFTER_TRANSLUCENT_BLOCKS
        ) {
            return;
        }

        // Cheap early exit before touching the client or the buffers when there is nothing stored.
        if (
                ACTIVE_CASTS.isEmpty()
                        && WET_TRACES.isEmpty()
        ) {
            return;
        }

        Minecraft minecraft =
                Minecraft.m_91087_();

        ClientLevel level =
                minecraft.f_91073_;

        if (level == null) {
            return;
        }

        // renderCasts measures each cast's distance from the local player, so it needs one to
        // exist.
        if (minecraft.f_91074_ == null) {
            return;
        }

        Camera camera =
                event.getCamera();

        Vec3 cameraPosition =
                camera.m_90583_();

        PoseStack pose =
                event.getPoseStack();

        // Both passes write into the client's shared buffer source, and the batches are finished
        // below.
        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_()
                        .m_110104_();

        // The pose is saved, then offset by the negated camera position so both passes can emit
        // world coordinates directly; it is restored before the batches are finished.
        pose.m_85836_();

        pose.m_85837_(
                -cameraPosition.f_82479_,
                -cameraPosition.f_82480_,
                -cameraPosition.f_82481_
        );

        // Both passes run even when the first draws nothing; each returns whether it wrote any
        // geometry, and that decides which batches are finished.
        boolean castRendered =
                renderCasts(
                        minecraft,
                        camera,
                        pose,
                        buffers,
                        event.getPartialTick()
                );

        boolean tracesRendered =
                renderWetTraces(
                        level,
                        pose,
                        buffers
                );

        // Restoring here, before the buffers are finished, returns the event's pose stack to the
        // state it was handed in.
        pose.m_85849_();

        // Only the render types that received vertices are finished: sigil, then water, then foam
        // for casts, and the wet trace type for traces.
        if (castRendered) {
            buffers.m_109912_(
                    SIGIL_RENDER_TYPE
            );
            buffers.m_109912_(
                    WATER_RENDER_TYPE
            );
            buffers.m_109912_(
                    FOAM_RENDER_TYPE
            );
        }

        if (tracesRendered) {
            buffers.m_109912_(
                    SurgingWaveProjectileModel
                            .WET_TRACE_RENDER_TYPE
            );
        }
    }

    /**
     * Draws every cast whose anchor is within 96 blocks of the local player and whose energy is
     * above 0.005, and returns true if at least one was drawn. Each visual gets its own pose push
     * and pop, so transforms never leak from one cast to the next.
     */
    private static boolean renderCasts(
            Minecraft minecraft,
            Camera camera,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        boolean rendered = false;

        for (CastVisual visual : ACTIVE_CASTS.values()) {
            // The anchor is owned by the visual and overwritten each frame by resolveAnchor;
            // nothing reads it outside this loop.
            RenderAnchor anchor =
                    visual.anchor;

            if (
                    !resolveAnchor(
                            minecraft,
                            camera,
                            visual,
                            partialTick,
                            anchor
                    )
            ) {
                continue;
            }

            // Squared distance from the local player to the resolved anchor, compared with the
            // 96-block render range.
            if (
                    minecraft.f_91074_
                            .m_20275_(
                                    anchor.x,
                                    anchor.y,
                                    anchor.z
                            ) > MAX_RENDER_DISTANCE_SQR
            ) {
                continue;
            }

            // A frozen cast ignores partialTick so it holds still within the frame instead of
            // creeping forward. Example: ageTicks 3 and partialTick 0.4 give 3.4 when unfrozen and
            // 3.0 when frozen.
            float age =
                    visual.ageTicks
                            + (visual.frozen
                            ? 0.0F
                            : partialTick);

            // Progress is age over 8, clamped to 0..1; age 3.4 gives 0.425.
            float progress =
                    Mth.m_14036_(
                            age
                                    / CAST_DURATION_TICKS,
                            0.0F,
                            1.0F
                    );

            // grow eases in over the first 22% of progress: progress 0.11 gives smooth(0.5) = 0.5,
            // and from 0.22 onward it stays at 1.
            float grow =
                    smooth(progress / 0.22F);

            // fade stays at 1 until progress 0.58, then eases to 0 at progress 1. At progress 0.79
            // the ratio is 0.21 / 0.42 = 0.5, so fade is 1 − 0.5 = 0.5.
            float fade =
                    1.0F
                            - smooth(
                            (
                                    progress
                                            - 0.58F
                            ) / 0.42F
                    );

            // Energy is the product, so it is 1 in the middle of the cast; at progress 0.425 both
            // factors are 1.
            float energy =
                    grow * fade;

            // Near-zero energy at the very start or end is skipped. It also means
            // opaqueAlpha(energy) is 255 for every ring and droplet drawn below.
            if (energy <= 0.005F) {
                continue;
            }

            // The per-cast transform is built in order: move to the anchor, rotate by
            // orientAlongDirection, then scale uniformly by anchor.scale (0.72 in the
            // camera-relative case, 1 otherwise). The geometry coordinates below are in this local
            // frame.
            pose.m_85836_();

            pose.m_85837_(
                    anchor.x,
                    anchor.y,
                    anchor.z
            );

            orientAlongDirection(
                    pose,
                    anchor.directionX,
                    anchor.directionY,
                    anchor.directionZ
            );

            pose.m_85841_(
                    anchor.scale,
                    anchor.scale,
                    anchor.scale
            );

            // Light is sampled at the block containing the anchor and shared by the rings and
            // droplets; the sigil uses its own fixed light value.
            int packedLight =
                    LevelRenderer.m_109541_(
                            minecraft.f_91073_,
                            BlockPos.m_274561_(
                                    anchor.x,
                                    anchor.y,
                                    anchor.z
                            )
                    );

            renderCastGeometry(
                    pose,
                    buffers,
                    visual,
                    age,
                    progress,
                    energy,
                    packedLight
            );

            // Popping after each visual keeps the outer camera offset intact for the next cast.
            pose.m_85849_();

            rendered = true;
        }

        return rendered;
    }

    /**
     * Emits one cast in its local frame: a translucent sigil square, then a water ring with water
     * droplets, then a foam ring with foam droplets. The water consumer is fetched once for both
     * water draws and the foam consumer once for both foam draws, so each ring and its droplets
     * land in the same render type.
     */
    private static void renderCastGeometry(
            PoseStack pose,
            MultiBufferSource buffers,
            CastVisual visual,
            float age,
            float progress,
            float energy,
            int packedLight
    ) {
        // Both matrices are read from the current pose entry, so they already hold the anchor,
        // rotation and scale applied in renderCasts.
        Matrix4f matrix =
                pose.m_85850_()
                        .m_252922_();

        Matrix3f normal =
                pose.m_85850_()
                        .m_252943_();

        // Contraction starts at 1.0 and ends at 0.66 as smoothed progress goes from 0 to 1,
        // shrinking the sigil and both rings over the cast; at progress 0.5 smooth gives 0.5 and
        // contraction is 0.83.
        float contraction =
                Mth.m_14179_(
                        smooth(progress),
                        1.0F,
                        0.66F
                );

        // Sigil square of half-size 0.22 × contraction at z 0.066, turning 0.08 radians per tick
        // from the seed phase. Its alpha peaks at round(0.27 × 255) = 69 when energy is 1.
        emitSigil(
                buffers.m_6299_(
                        SIGIL_RENDER_TYPE
                ),
                matrix,
                normal,
                0.22F * contraction,
                0.066F,
                visual.seedPhase
                        + age * 0.08F,
                alpha(energy * 0.27F)
        );

        VertexConsumer water =
                buffers.m_6299_(
                        WATER_RENDER_TYPE
                );

        // Water ring: an ellipse 0.34 by 0.25 scaled by contraction, band thickness 0.04, at z
        // 0.1, turning 0.22 radians per tick, coloured WATER_MID.
        emitBrokenWaterRing(
                water,
                matrix,
                normal,
                0.34F * contraction,
                0.25F * contraction,
                0.040F,
                0.100F,
                visual.seedPhase
                        + age * 0.22F,
                WATER_MID,
                opaqueAlpha(energy),
                visual.visualSeed,
                packedLight
        );

        // The foamPass false call draws only the non-foam droplets into the water consumer.
        emitConvergingDroplets(
                water,
                false,
                matrix,
                normal,
                visual,
                age,
                progress,
                energy,
                packedLight
        );

        VertexConsumer foam =
                buffers.m_6299_(
                        FOAM_RENDER_TYPE
                );

        // Foam ring: a smaller, thinner ellipse at z 0.115 that turns the opposite way at 0.18
        // radians per tick. XORing the seed gives a different gap pattern from the water ring.
        emitBrokenWaterRing(
                foam,
                matrix,
                normal,
                0.27F * contraction,
                0.20F * contraction,
                0.025F,
                0.115F,
                -visual.seedPhase
                        - age * 0.18F,
                FOAM_WHITE,
                opaqueAlpha(energy),
                visual.visualSeed
                        ^ 0x531A,
                packedLight
        );

        // The foamPass true call draws the remaining droplets into the foam consumer.
        emitConvergingDroplets(
                foam,
                true,
                matrix,
                normal,
                visual,
                age,
                progress,
                energy,
                packedLight
        );
    }

    /**
     * Places 11 droplets that orbit the cast axis and are pulled inward and forward as progress
     * rises. Called twice per cast: foamPass false draws droplets 1–3, 5–7, 9 and 10 (eight), and
     * foamPass true draws 0, 4 and 8 (three), so each droplet is emitted exactly once across the
     * two calls.
     */
    private static void emitConvergingDroplets(
            VertexConsumer consumer,
            boolean foamPass,
            Matrix4f matrix,
            Matrix3f normal,
            CastVisual visual,
            float age,
            float progress,
            float energy,
            int packedLight
    ) {
        int droplets = 11;

        for (int droplet = 0; droplet < droplets; droplet++) {
            boolean foamDroplet =
                    droplet % 4 == 0;

            if (foamDroplet != foamPass) {
                continue;
            }

            // Start angle for each droplet, taken from the seed so it stays the same from frame to
            // frame for one cast.
            float phaseOffset =
                    hash01(
                            visual.visualSeed
                                    + droplet * 97
                    ) * 6.2831855F;

            // Angular speed grows slightly with index: droplet 0 turns 0.20 radians per tick and
            // droplet 10 turns 0.26.
            float orbit =
                    visual.seedPhase
                            + phaseOffset
                            + age * (0.20F + droplet * 0.006F);

            // Per-droplet value in 0..1, reused for pull delay, start radius, depth offset, size
            // and colour.
            float stagger =
                    hash01(
                            visual.visualSeed
                                    ^ (droplet * 131)
                    );

            // A higher stagger delays the pull. Example: progress 0.5 and stagger 0.5 give 0.625 −
            // 0.09 = 0.535, which smooths to about 0.55. The pull reaches 1 at progress 0.8 for
            // stagger 0 and at about 0.944 for stagger 1.
            float pull =
                    smooth(
                            Mth.m_14036_(
                                    progress
                                            * 1.25F
                                            - stagger
                                            * 0.18F,
                                    0.0F,
                                    1.0F
                            )
                    );

            // Radius starts at 0.35 to 0.43, depending on stagger, and closes to 0.035 as pull
            // reaches 1.
            float radius =
                    Mth.m_14179_(
                            pull,
                            0.35F
                                    + stagger
                                    * 0.08F,
                            0.035F
                    );

            // The orbit is an ellipse: y is scaled by 0.72 relative to x.
            float x =
                    Mth.m_14089_(orbit)
                            * radius;

            float y =
                    Mth.m_14031_(orbit)
                            * radius
                            * 0.72F;

            // Depth moves from −0.27 to +0.22 as pull goes from 0 to 1, plus up to 0.05 from
            // stagger, so droplets travel from behind the sigil (z 0.066) out to the rings (z 0.1
            // and 0.115).
            float z =
                    -0.270F
                            + pull
                            * 0.490F
                            + stagger
                            * 0.050F;

            // Droplet half-size ranges from 0.024 to 0.052.
            float size =
                    0.024F
                            + stagger
                            * 0.028F;

            // Foam droplets are always FOAM_WHITE; water droplets blend from WATER_MID to
            // WATER_LIGHT by stagger.
            int color =
                    foamDroplet
                            ? FOAM_WHITE
                            : mix(
                            WATER_MID,
                            WATER_LIGHT,
                            stagger
                    );

            emitPlaneDrop(
                    consumer,
                    matrix,
                    normal,
                    x,
                    y,
                    z,
                    size,
                    color,
                    opaqueAlpha(energy),
                    packedLight
            );
        }
    }

    /**
     * Works out a density factor for one projectile and hands it, with a resolved frame, to the
     * emitter for the projectile's state. Density is the level-of-detail factor (1 within 32
     * blocks, 0.28 beyond), halved when the projectile's owner is the local player. Example: a
     * wave 40 blocks away is 1600 squared, above 1024, so lod is 0.28.
     */
    private static void emitWaveParticles(
            Minecraft minecraft,
            SurgingWaveProjectileEntity projectile
    ) {
        if (minecraft.f_91073_ == null) {
            return;
        }

        // Once earlier projectiles have used up the budget this tick, the frame is not resolved at
        // all.
        if (particleBudget <= 0) {
            return;
        }

        double distanceSqr =
                minecraft.f_91063_
                        .m_109153_()
                        .m_90583_()
                        .m_82557_(
                                projectile.m_20182_()
                        );

        float lod =
                distanceSqr
                        <= FULL_PARTICLE_DISTANCE_SQR
                        ? 1.0F
                        : 0.28F;

        // Reference comparison of the projectile's m_19749_ value with the local player field;
        // when they match, the thinning rules for the player's own wave apply.
        boolean ownWave =
                projectile.m_19749_()
                        == minecraft.f_91074_;

        float density =
                lod
                        * (ownWave
                        ? 0.50F
                        : 1.0F);

        // One frame is resolved per projectile per tick at stateAge(0.0F) and the current
        // position, and every wave sample in the emitters comes from it.
        SurgingWaveVisualResolver.Frame frame =
                SurgingWaveVisualResolver.resolveFrame(
                        projectile,
                        projectile.stateAge(0.0F),
                        projectile.m_20182_()
                );

        // States other than TRAVEL, IMPACT and DISSIPATE emit nothing.
        switch (projectile.state()) {
            case TRAVEL -> emitTravelParticles(
                    minecraft,
                    projectile,
                    density,
                    ownWave,
                    frame
            );
            case IMPACT -> emitImpactParticles(
                    minecraft,
                    projectile,
                    density,
                    ownWave,
                    frame
            );
            case DISSIPATE -> emitDissipateParticles(
                    minecraft,
                    projectile,
                    density,
                    ownWave,
                    frame
            );
            default -> {
            }
        }
    }

    /**
     * For each of the four waves that the resolver reports visible, spawns crest spray once rise
     * passes 0.42. Once rise passes 0.72 it also adds skirt foam, occasional mist and periodic wet
     * traces. The player's own wave skips half the waves each tick instead of lowering per-wave
     * counts.
     */
    private static void emitTravelParticles(
            Minecraft minecraft,
            SurgingWaveProjectileEntity projectile,
            float density,
            boolean ownWave,
            SurgingWaveVisualResolver.Frame frame
    ) {
        ClientLevel level =
                minecraft.f_91073_;

        if (level == null) {
            return;
        }

        float age =
                frame.stateAge();

        // Own-wave density is doubled and capped at 1, cancelling the halving from
        // emitWaveParticles: near own waves go 0.5 to 1.0, far ones 0.14 to 0.28.
        float particleDensity =
                ownWave
                        ? Math.min(
                        1.0F,
                        density * 2.0F
                )
                        : density;

        // The launch direction is flattened so spray spreads horizontally even for a tilted
        // launch.
        Vec3 forward =
                horizontalDirection(
                        projectile.launchDirection()
                );

        // Horizontal perpendicular to forward: forward (0, 0, 1) gives lateral (−1, 0, 0).
        Vec3 lateral =
                new Vec3(
                        -forward.f_82481_,
                        0.0,
                        forward.f_82479_
                );

        for (int wave = 0; wave < 4; wave++) {
            // For the own wave, only waves where tick count plus index is even emit: tick 10 runs
            // waves 0 and 2, tick 11 runs waves 1 and 3.
            if (
                    ownWave
                            && ((
                            projectile.f_19797_
                                    + wave
                    ) & 1) != 0
            ) {
                continue;
            }

            if (
                    !SurgingWaveVisualResolver
                            .visibleForCamera(
                                    projectile,
                                    wave,
                                    frame
                            )
            ) {
                continue;
            }

            SurgingWaveVisualResolver
                    .WaveSample sample =
                    frame.wave(wave);

            // Rise comes from the timeline for this wave's age. Width and height scale by it, and
            // it is compared with 0.42 and 0.72 to turn the emitters on.
            float rise =
                    SurgingWaveVfxTimeline
                            .riseProgress(
                                    age,
                                    wave
                            );

            Vec3 center =
                    sample.carrier();

            // Ground is taken as 0.96 below the carrier. The y offsets below are written as ground
            // − center.y + k, which puts each point at ground + k whatever the carrier height.
            double ground =
                    center.f_82480_
                            - 0.96;

            float width =
                    SurgingWaveVfxTimeline
                            .width(
                                    wave
                            )
                            * rise;

            float height =
                    SurgingWaveVfxTimeline
                            .height(
                                    wave
                            )
                            * rise;

            // Salt base differs per tick and per wave, so hashed offsets change every tick. The
            // products wrap in int arithmetic, and the hash functions take any int.
            int saltBase =
                    projectile.f_19797_
                            * 977
                            + wave
                            * 1013;

            if (rise > 0.42F) {
                // Crest drop count is at least 1. Wave 3 at density 1 gives round(2.35) = 2; at
                // 0.28 it gives round(0.658) = 1.
                int crestDrops =
                        Math.max(
                                1,
                                Math.round(
                                        (
                                                1.0F
                                                        + wave
                                                        * 0.45F
                                        )
                                                * particleDensity
                                )
                        );

                for (
                        int drop = 0;
                        drop < crestDrops;
                        drop++
                ) {
                    // Signed value in −1..1 that picks how far to which side of the crest the drop
                    // sits, and the sign of its outward push.
                    float side =
                            hashSigned(
                                    projectile
                                            .visualSeed(),
                                    saltBase
                                            + drop
                                            * 43
                            );

                    // Drop position: sideways up to 0.44 of the risen width, vertically at 0.90 to
                    // 1.02 of the risen height above ground, and 0.18 ahead of the carrier.
                    Vec3 point =
                            center.m_82549_(
                                            lateral.m_82490_(
                                                    side
                                                            * width
                                                            * 0.44
                                            )
                                    )
                                    .m_82520_(
                                            0.0,
                                            ground
                                                    - center.f_82480_
                                                    + height
                                                    * (
                                                    0.90
                                                            + hash01(
                                                            projectile
                                                                    .visualSeed()
                                                                    + saltBase
                                                                    + drop
                                                    )
                                                    * 0.12
                                            ),
                                            0.0
                                    )
                                    .m_82549_(
                                            forward.m_82490_(
                                                    0.18
                                            )
                                    );

                    // Points that fall in the player's view close to the crosshair are dropped for
                    // the own wave, and the rest are kept.
                    if (
                            !crosshairSafe(
                                    minecraft,
                                    point,
                                    ownWave
                            )
                    ) {
                        continue;
                    }

                    double outward =
                            side
                                    * 0.035;

                    // Velocity: sideways up to ±0.035 in the drop's own direction, 0.025 forward,
                    // and 0.100 + 0.014 × wave upward.
                    spawn(
                            level,
                            ParticleTypes
                                    .f_123769_,
                            point,
                            lateral.m_82490_(
                                            outward
                                    )
                                    .m_82549_(
                                            forward.m_82490_(
                                                    0.025
                                            )
                                    )
                                    .m_82520_(
                                            0.0,
                                            0.100
                                                    + wave
                                                    * 0.014,
                                            0.0
                                    )
                    );

                    // A foam fleck joins on alternate combinations of drop, tick and wave, pushed
                    // sideways 1.4 times as far and rising a little slower.
                    if (
                            (
                                    drop
                                            + projectile.f_19797_
                                            + wave
                            ) % 2 == 0
                    ) {
                        spawn(
                                level,
                                ModParticles
                                        .WAVE_FOAM_FLECK
                                        .get(),
                                point,
                                lateral.m_82490_(
                                                outward
                                                        * 1.40
                                        )
                                        .m_82520_(
                                                0.0,
                                                0.075
                                                        + wave
                                                        * 0.012,
                                                0.0
                                        )
                        );
                    }
                }
            }

            if (rise > 0.72F) {
                // One skirt point per wave per tick, salted with +307 so it does not repeat the
                // crest drops' hashes.
                float side =
                        hashSigned(
                                projectile
                                        .visualSeed(),
                                saltBase + 307
                        );

                // Skirt point sits 0.06 above ground, 0.46 of the width out to one side and 0.24
                // ahead of the carrier.
                Vec3 skirt =
                        center.m_82549_(
                                        lateral.m_82490_(
                                                side
                                                        * width
                                                        * 0.46
                                        )
                                )
                                .m_82520_(
                                        0.0,
                                        ground
                                                - center.f_82480_
                                                + 0.060,
                                        0.0
                                )
                                .m_82549_(
                                        forward.m_82490_(
                                                0.24
                                        )
                                );

                if (
                        crosshairSafe(
                                minecraft,
                                skirt,
                                ownWave
                        )
                ) {
                    spawn(
                            level,
                            ParticleTypes
                                    .f_123769_,
                            skirt,
                            lateral.m_82490_(
                                            side
                                                    * 0.018
                                    )
                                    .m_82520_(
                                            0.0,
                                            0.070,
                                            0.0
                                    )
                    );

                    spawn(
                            level,
                            ModParticles
                                    .WAVE_FOAM_FLECK
                                    .get(),
                            skirt,
                            forward.m_82490_(
                                            0.025
                                    )
                                    .m_82520_(
                                            0.0,
                                            0.045,
                                            0.0
                                    )
                    );
                }

                // Mist is emitted every 4th tick per wave, or every 8th for the own wave.
                int mistInterval =
                        ownWave
                                ? 8
                                : 4;

                // Requiring density above 0.35 means far waves (0.28) never emit mist. Example:
                // tick 12, wave 0 gives 12 % 4 == 0, so a near non-own wave emits mist.
                if (
                        (
                                projectile.f_19797_
                                        + wave
                        ) % mistInterval == 0
                                && particleDensity
                                > 0.35F
                ) {
                    // Mist starts 0.2 behind the carrier and 0.2 above ground, drifting slightly
                    // backward and upward.
                    Vec3 mist =
                            center.m_82549_(
                                    forward.m_82490_(
                                            -0.20
                                    )
                            ).m_82520_(
                                    0.0,
                                    ground
                                            - center.f_82480_
                                            + 0.20,
                                    0.0
                            );

                    if (
                            crosshairSafe(
                                    minecraft,
                                    mist,
                                    ownWave
                            )
                    ) {
                        spawn(
                                level,
                                ModParticles
                                        .WAVE_MIST
                                        .get(),
                                mist,
                                forward.m_82490_(
                                                -0.008
                                        )
                                        .m_82520_(
                                                0.0,
                                                0.012,
                                                0.0
                                        )
                        );
                    }
                }

                // A wet trace is added every third tick per wave. It bypasses the particle budget
                // and the crosshair filter, so trace creation does not depend on how many
                // particles were allowed.
                if (
                        (
                                projectile.f_19797_
                                        + wave
                        ) % 3 == 0
                ) {
                    addWetTrace(
                            level,
                            projectile,
                            center,
                            forward,
                            lateral,
                            width,
                            ground,
                            wave
                    );
                }
            }
        }
    }

    /**
     * Bursts foam flecks and mist out of a disc around the projectile, in the plane across the
     * impact normal. Each wave fires after its own delay and keeps firing for up to three
     * whole-tick steps, with the repeats thinner than the first burst.
     */
    private static void emitImpactParticles(
            Minecraft minecraft,
            SurgingWaveProjectileEntity projectile,
            float density,
            boolean ownWave,
            SurgingWaveVisualResolver.Frame frame
    ) {
        ClientLevel level =
                minecraft.f_91073_;

        if (level == null) {
            return;
        }

        float age =
                frame.stateAge();

        Vec3 normal =
                projectile.impactNormal();

        // The tangent follows the launch direction projected into the impact plane, and the
        // bitangent is normal × tangent, normalised, completing a frame for placing points around
        // the impact.
        Vec3 tangent =
                impactTangent(
                        projectile
                                .launchDirection(),
                        normal
                );

        Vec3 bitangent =
                normal
                        .m_82537_(
                                tangent
                        )
                        .m_82541_();

        for (int wave = 0; wave < 4; wave++) {
            if (
                    !SurgingWaveVisualResolver
                            .visibleForCamera(
                                    projectile,
                                    wave,
                                    frame
                            )
            ) {
                continue;
            }

            // Time since this wave's own impact delay.
            float local =
                    age
                            - projectile
                            .impactWaveDelayTicks(
                                    wave
                            );

            // Window is 0 ≤ local < 2.05, so burst ticks are 0, 1 and 2; a local of 2.03 still
            // counts as burst 2.
            if (
                    local < 0.0F
                            || local >= 2.050F
            ) {
                continue;
            }

            int burstTick =
                    Mth.m_14143_(
                            local
                    );

            // The first burst tick uses full strength; the two repeats use 0.65.
            float repeatScale =
                    burstTick == 0
                            ? 1.0F
                            : 0.65F;

            // Example: wave 3, density 1, burst 0 gives 10 + 15 + 12 = 37 flecks; on a repeat it
            // is round(24.05) = 24. The own wave floor is 2 and the others 4, and the 64-spawn
            // budget can cut a burst short.
            int desired =
                    Math.max(
                            ownWave
                                    ? 2
                                    : 4,
                            Math.round(
                                    (
                                            10
                                                    + wave
                                                    * 5
                                                    + (
                                                    wave == 3
                                                            ? 12
                                                            : 0
                                            )
                                    )
                                            * density
                                            * repeatScale
                            )
                    );

            // The loop also ends once the budget is spent, so earlier waves in the same tick can
            // starve later ones.
            for (
                    int particle = 0;
                    particle < desired
                            && particleBudget > 0;
                    particle++
            ) {
                // burstTick is part of the salt, so repeat bursts pick different angles and radii
                // from the first.
                int salt =
                        wave
                                * 419
                                + particle
                                * 31
                                + burstTick
                                * 1601;

                // A hashed angle in 0..2π around the normal.
                float angle =
                        6.2831855F
                                * hash01(
                                projectile
                                        .visualSeed()
                                        + salt
                        );

                // Radial start distance from 0.05 up to 0.05 + 0.1 + 0.035 × wave; wave 3 reaches
                // 0.255.
                float radial =
                        0.050F
                                + hash01(
                                projectile
                                        .visualSeed()
                                        + wave
                                        * 811
                                        + particle
                                        * 71
                                        + burstTick
                                        * 1297
                        )
                                * (
                                0.100F
                                        + wave
                                        * 0.035F
                        );

                // Unit vector in the impact plane at the chosen angle, built from the orthonormal
                // tangent and bitangent.
                Vec3 plane =
                        tangent
                                .m_82490_(
                                        Mth.m_14089_(
                                                angle
                                        )
                                )
                                .m_82549_(
                                        bitangent
                                                .m_82490_(
                                                        Mth.m_14031_(
                                                                angle
                                                        )
                                                )
                                );

                Vec3 point =
                        projectile
                                .m_20182_()
                                .m_82549_(
                                        plane.m_82490_(
                                                radial
                                        )
                                );

                if (
                        !crosshairSafe(
                                minecraft,
                                point,
                                ownWave
                        )
                ) {
                    continue;
                }

                // Speed multiplier from 0.62 to 1.40.
                double speedScale =
                        0.62
                                + hash01(
                                projectile
                                        .visualSeed()
                                        + wave
                                        * 1877
                                        + particle
                                        * 101
                                        + burstTick
                                        * 2137
                        )
                                * 0.78;

                // Velocity: outward in the plane at (0.08 + 0.018 × wave) × speedScale, plus 0.055
                // + 0.018 × wave along the normal; wave 3's normal part is 0.109.
                Vec3 velocity =
                        plane.m_82490_(
                                        (
                                                0.080
                                                        + wave
                                                        * 0.018
                                        )
                                                * speedScale
                                )
                                .m_82549_(
                                        normal.m_82490_(
                                                0.055
                                                        + wave
                                                        * 0.018
                                        )
                                );

                spawn(
                        level,
                        ModParticles
                                .WAVE_FOAM_FLECK
                                .get(),
                        point,
                        velocity
                );
            }

            // Mist count: wave 3 gets at least 4 (12 at density 1 on the first burst), the other
            // waves at least 1 (2 at density 1).
            int mistCount =
                    wave == 3
                            ? Math.max(
                            4,
                            Math.round(
                                    12.0F
                                            * density
                                            * repeatScale
                            )
                    )
                            : Math.max(
                            1,
                            Math.round(
                                    2.0F
                                            * density
                            )
                    );

            for (
                    int mist = 0;
                    mist < mistCount
                            && particleBudget > 0;
                    mist++
            ) {
                // The plane offset comes from two independent signed hashes and is not normalised,
                // so mist fills a square of half-size 0.2 + 0.08 × wave rather than a ring; for
                // wave 3 that is up to 0.44 along each axis.
                Vec3 plane =
                        tangent
                                .m_82490_(
                                        hashSigned(
                                                projectile
                                                        .visualSeed(),
                                                wave
                                                        * 991
                                                        + mist
                                                        * 53
                                                        + burstTick
                                                        * 1181
                                        )
                                )
                                .m_82549_(
                                        bitangent
                                                .m_82490_(
                                                        hashSigned(
                                                                projectile
                                                                        .visualSeed(),
                                                                wave
                                                                        * 1291
                                                                        + mist
                                                                        * 67
                                                                        + burstTick
                                                                        * 1427
                                                        )
                                                )
                                );

                Vec3 point =
                        projectile
                                .m_20182_()
                                .m_82549_(
                                        plane.m_82490_(
                                                0.200
                                                        + wave
                                                        * 0.080
                                        )
                                );

                if (
                        !crosshairSafe(
                                minecraft,
                                point,
                                ownWave
                        )
                ) {
                    continue;
                }

                // Mist drifts 0.018 along the normal plus a slight outward push in the plane.
                spawn(
                        level,
                        ModParticles
                                .WAVE_MIST
                                .get(),
                        point,
                        normal.m_82490_(
                                        0.018
                                )
                                .m_82549_(
                                        plane.m_82490_(
                                                0.006
                                        )
                                )
                );
            }
        }
    }

    /**
     * Leaves sparse foam flecks along the collapsing waves: at most one per visible wave per
     * qualifying tick, and only while dissipation progress is between 0 and 0.8 exclusive.
     */
    private static void emitDissipateParticles(
            Minecraft minecraft,
            SurgingWaveProjectileEntity projectile,
            float density,
            boolean ownWave,
            SurgingWaveVisualResolver.Frame frame
    ) {
        ClientLevel level =
                minecraft.f_91073_;

        // A density below 0.25 ends here: a far own wave at 0.14 emits nothing, while a far
        // non-own wave at 0.28 continues.
        if (
                level == null
                        || density
                        < 0.25F
        ) {
            return;
        }

        float age =
                frame.stateAge();

        Vec3 forward =
                horizontalDirection(
                        projectile
                                .launchDirection()
                );

        Vec3 lateral =
                new Vec3(
                        -forward.f_82481_,
                        0.0,
                        forward.f_82479_
                );

        for (int wave = 0; wave < 4; wave++) {
            if (
                    !SurgingWaveVisualResolver
                            .visibleForCamera(
                                    projectile,
                                    wave,
                                    frame
                            )
            ) {
                continue;
            }

            SurgingWaveVisualResolver
                    .WaveSample sample =
                    frame.wave(wave);

            // Progress comes from the timeline for this wave; flecks appear only while it is
            // strictly between 0 and 0.8.
            float progress =
                    SurgingWaveVfxTimeline
                            .dissipateProgress(
                                    age,
                                    wave
                            );

            if (
                    progress <= 0.0F
                            || progress
                            >= 0.80F
            ) {
                continue;
            }

            // Only waves where tick count plus index is even emit, so two of the four waves per
            // tick.
            if (
                    (
                            projectile.f_19797_
                                    + wave
                    ) % 2 != 0
            ) {
                continue;
            }

            // The own wave also needs tick/2 + wave to be even. Example: tick 4 lets waves 0 and 2
            // through (2 + 0 and 2 + 2 are even); tick 6 blocks wave 0 because 3 + 0 is odd.
            if (
                    ownWave
                            && (
                            (
                                    projectile.f_19797_
                                            / 2
                                            + wave
                            ) & 1
                    ) != 0
            ) {
                continue;
            }

            Vec3 center =
                    sample.carrier();

            double ground =
                    center.f_82480_
                            - 0.96;

            // Side in −1..1, salted by tick and wave.
            float side =
                    hashSigned(
                            projectile
                                    .visualSeed(),
                            projectile.f_19797_
                                    * 47
                                    + wave
                                    * 211
                    );

            // Uses the full timeline width, not scaled by any progress, at 0.42 of it sideways and
            // 0.05 above ground.
            Vec3 point =
                    center.m_82549_(
                                    lateral.m_82490_(
                                            side
                                                    * SurgingWaveVfxTimeline
                                                    .width(
                                                            wave
                                                    )
                                                    * 0.42
                                    )
                            )
                            .m_82520_(
                                    0.0,
                                    ground
                                            - center.f_82480_
                                            + 0.050,
                                    0.0
                            );

            if (
                    !crosshairSafe(
                            minecraft,
                            point,
                            ownWave
                    )
            ) {
                continue;
            }

            spawn(
                    level,
                    ModParticles
                            .WAVE_FOAM_FLECK
                            .get(),
                    point,
                    forward.m_82490_(
                                    0.025
                            )
                            .m_82520_(
                                    0.0,
                                    0.035,
                                    0.0
                            )
            );
        }
    }

    /**
     * Records a ground-hugging quad behind a travelling wave. The four corners are taken from a
     * rectangle around the wave's ground point and each is snapped to the surface by its own
     * raycast, so the quad follows uneven ground.
     */
    private static void addWetTrace(
            ClientLevel level,
            SurgingWaveProjectileEntity source,
            Vec3 center,
            Vec3 forward,
            Vec3 lateral,
            float width,
            double ground,
            int wave
    ) {
        // Half-width has a floor of 0.16: a width of 0.2 gives 0.084, raised to 0.16.
        float halfWidth =
                Math.max(
                        0.16F,
                        width
                                * 0.42F
                );

        // Half-length grows with wave index, from 0.28 for wave 0 to 0.385 for wave 3.
        float halfLength =
                0.28F
                        + wave
                        * 0.035F;

        // Rectangle centre sits 0.021 above the estimated ground and 0.12 behind the carrier.
        Vec3 traceCenter =
                new Vec3(
                        center.f_82479_,
                        ground
                                + 0.021,
                        center.f_82481_
                )
                        .m_82549_(
                                forward.m_82490_(
                                        -0.12
                                )
                        );

        // Corners a and b lie on the rear edge and c and d on the front edge. The order a, b, c, d
        // goes around the rectangle, which is the order traceQuad emits them in.
        Vec3 a =
                groundCorner(
                        level,
                        traceCenter
                                .m_82549_(
                                        lateral.m_82490_(
                                                -halfWidth
                                        )
                                )
                                .m_82549_(
                                        forward.m_82490_(
                                                -halfLength
                                        )
                                )
                );

        Vec3 b =
                groundCorner(
                        level,
                        traceCenter
                                .m_82549_(
                                        lateral.m_82490_(
                                                halfWidth
                                        )
                                )
                                .m_82549_(
                                        forward.m_82490_(
                                                -halfLength
                                        )
                                )
                );

        Vec3 c =
                groundCorner(
                        level,
                        traceCenter
                                .m_82549_(
                                        lateral.m_82490_(
                                                halfWidth
                                        )
                                )
                                .m_82549_(
                                        forward.m_82490_(
                                                halfLength
                                        )
                                )
                );

        Vec3 d =
                groundCorner(
                        level,
                        traceCenter
                                .m_82549_(
                                        lateral.m_82490_(
                                                -halfWidth
                                        )
                                )
                                .m_82549_(
                                        forward.m_82490_(
                                                halfLength
                                        )
                                )
                );

        // Front removal on an ArrayList shifts every remaining entry; the loop keeps the size
        // below 192 before the append.
        while (
                WET_TRACES.size()
                        >= MAX_WATER_TRACES
        ) {
            WET_TRACES.remove(0);
        }

        // New traces start at age 0 and record the projectile id and seed, for freeze checks and
        // texture offset.
        WET_TRACES.add(
                new WetTrace(
                        a,
                        b,
                        c,
                        d,
                        source.m_19879_(),
                        source.visualSeed(),
                        0
                )
        );
    }

    /**
     * Raycasts down through this corner and places the corner 0.022 above whatever it hits; on a
     * miss it keeps the corner's own y, then adds the same lift.
     */
    private static Vec3 groundCorner(
            ClientLevel level,
            Vec3 point
    ) {
        double y =
                findGroundY(
                        level,
                        point,
                        point.f_82480_
                );

        return new Vec3(
                point.f_82479_,
                y + 0.022,
                point.f_82481_
        );
    }

    /**
     * Ages each trace by one tick unless its source projectile is visually frozen, and removes
     * traces once they reach 30 ticks.
     */
    private static void tickWetTraces(
            ClientLevel level
    ) {
        Iterator<WetTrace> iterator =
                WET_TRACES.iterator();

        while (iterator.hasNext()) {
            WetTrace trace =
                    iterator.next();

            // The source is looked up by id every tick, so the freeze check follows the
            // projectile's current state.
            Entity source =
                    level.m_6815_(
                            trace.sourceEntityId
                    );

            if (
                    !TimeStasisClientEffects
                            .isEntityVisuallyFrozen(
                                    source
                            )
            ) {
                // A trace from a frozen projectile keeps its age and stays visible until the
                // freeze ends.
                trace.ageTicks++;
            }

            if (
                    trace.ageTicks
                            >= TRACE_LIFETIME_TICKS
            ) {
                iterator.remove();
            }
        }
    }

    /**
     * Draws every stored trace as one quad into the wet trace render type and returns whether any
     * were drawn. Positions are world coordinates; the camera offset in the caller's pose turns
     * them into view-relative ones.
     */
    private static boolean renderWetTraces(
            ClientLevel level,
            PoseStack pose,
            MultiBufferSource buffers
    ) {
        if (WET_TRACES.isEmpty()) {
            return false;
        }

        VertexConsumer consumer =
                buffers.m_6299_(
                        SurgingWaveProjectileModel
                                .WET_TRACE_RENDER_TYPE
                );

        Matrix4f matrix =
                pose.m_85850_()
                        .m_252922_();

        Matrix3f normal =
                pose.m_85850_()
                        .m_252943_();

        for (WetTrace trace : WET_TRACES) {
            // Fraction of lifetime used, from 0 at creation toward 1 at removal.
            float progress =
                    (float) trace.ageTicks
                            / TRACE_LIFETIME_TICKS;

            // Eased fade: age 15 gives progress 0.5, smooth(0.5) = 0.5, and alpha round(0.5 × 0.82
            // × 255) = 105; a new trace gets 209.
            float fade =
                    smooth(
                            1.0F
                                    - progress
                    );

            // Light is sampled at the block containing the average of the four corners.
            int light =
                    LevelRenderer.m_109541_(
                            level,
                            BlockPos
                                    .m_274446_(
                                            trace
                                                    .center()
                                    )
                    );

            // The U offset is hashed from seed XOR source id and scaled to 0..0.45, so the texture
            // shifts per projectile while all traces from one projectile share the same shift.
            traceQuad(
                    consumer,
                    matrix,
                    normal,
                    trace,
                    alpha(
                            fade * 0.82F
                    ),
                    light,
                    hash01(
                            trace.visualSeed
                                    ^ trace.sourceEntityId
                    ) * 0.45F
            );
        }

        return true;
    }

    /**
     * Emits the four corners in stored order with UVs (0,1), (1,1), (1,0) and (0,0), each U
     * shifted by uOffset.
     */
    private static void traceQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            WetTrace trace,
            int alpha,
            int light,
            float uOffset
    ) {
        traceVertex(
                consumer,
                matrix,
                normal,
                trace.a,
                0.0F + uOffset,
                1.0F,
                alpha,
                light
        );

        traceVertex(
                consumer,
                matrix,
                normal,
                trace.b,
                1.0F + uOffset,
                1.0F,
                alpha,
                light
        );

        traceVertex(
                consumer,
                matrix,
                normal,
                trace.c,
                1.0F + uOffset,
                0.0F,
                alpha,
                light
        );

        traceVertex(
                consumer,
                matrix,
                normal,
                trace.d,
                0.0F + uOffset,
                0.0F,
                alpha,
                light
        );
    }

    /**
     * Writes one trace vertex: world position through the pose matrix, a fixed RGB with the given
     * alpha, UV, the default overlay, light and an up normal through the normal matrix; the vertex
     * is finished by the last chained call.
     */
    private static void traceVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 point,
            float u,
            float v,
            int alpha,
            int light
    ) {
        consumer.m_252986_(
                        matrix,
                        (float) point.f_82479_,
                        (float) point.f_82480_,
                        (float) point.f_82481_
                )
                .m_6122_(
                        244,
                        251,
                        253,
                        alpha
                )
                .m_7421_(
                        u,
                        v
                )
                .m_86008_(
                        OverlayTexture.f_118083_
                )
                .m_85969_(
                        light
                )
                .m_252939_(
                        normal,
                        0.0F,
                        1.0F,
                        0.0F
                )
                .m_5752_();
    }

    /**
     * Spends one unit of the tick's budget and passes the particle with position and velocity to
     * the level. Once the budget is 0 the call does nothing, which bounds the emitters whose loops
     * do not check it themselves.
     */
    private static void spawn(
            ClientLevel level,
            ParticleOptions type,
            Vec3 position,
            Vec3 velocity
    ) {
        if (particleBudget <= 0) {
            return;
        }

        particleBudget--;

        level.m_7106_(
                type,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_
        );
    }

    /**
     * Says whether a particle may spawn at point. Filtering applies only to the own wave when the
     * camera entity is the local player and the options camera-type check holds; in every other
     * case the point is accepted.
     */
    private static boolean crosshairSafe(
            Minecraft minecraft,
            Vec3 point,
            boolean ownWave
    ) {
        if (
                !ownWave
                        || minecraft
                        .m_91288_()
                        != minecraft.f_91074_
                        || !minecraft.f_91066_
                        .m_92176_()
                        .m_90612_()
        ) {
            return true;
        }

        Camera camera =
                minecraft.f_91063_
                        .m_109153_();

        Vec3 offset =
                point.m_82546_(
                        camera.m_90583_()
                );

        double distance =
                offset.m_82553_();

        // Points 4 blocks or more away, or essentially at the camera, are accepted.
        if (
                distance >= 4.0
                        || distance < 0.00001
        ) {
            return true;
        }

        Vec3 look =
                toVec3(
                        camera
                                .m_253058_()
                )
                        .m_82541_();

        // Cosine between the camera look vector and the direction to the point. At 0.94 or more
        // the point is within about 20 degrees of the view centre and is rejected; a point
        // straight ahead 2 blocks out has a cosine of 1.
        double dot =
                offset
                        .m_82490_(
                                1.0
                                        / distance
                        )
                        .m_82526_(look);

        return dot < 0.94;
    }

    /**
     * Raycasts from 2 above to 8 below the point, against block colliders and any fluid, and
     * returns the hit height; on a miss it returns fallback.
     */
    private static double findGroundY(
            ClientLevel level,
            Vec3 center,
            double fallback
    ) {
        BlockHitResult hit =
                level.m_45547_(
                        new ClipContext(
                                center.m_82520_(
                                        0.0,
                                        2.0,
                                        0.0
                                ),
                                center.m_82520_(
                                        0.0,
                                        -8.0,
                                        0.0
                                ),
                                ClipContext.Block
                                        .COLLIDER,
                                ClipContext.Fluid.ANY,
                                null
                        )
                );

        return hit.m_6662_()
                == HitResult.Type.MISS
                ? fallback
                : hit.m_82450_().f_82480_;
    }

    /**
     * Returns a unit vector lying in the plane across normal, preferring the launch direction. For
     * a unit normal, subtracting the normal component projects launch into the plane: launch
     * (0,0,1) with normal (0,1,0) stays (0,0,1).
     */
    private static Vec3 impactTangent(
            Vec3 launch,
            Vec3 normal
    ) {
        Vec3 tangent =
                launch.m_82546_(
                        normal.m_82490_(
                                launch.m_82526_(
                                        normal
                                )
                        )
                );

        // A launch parallel to the normal leaves almost nothing after projection, so a reference
        // axis is crossed with the normal instead. Straight-up Y is the reference unless the
        // normal's y magnitude is 0.92 or more, in which case X is used so the cross product is
        // not degenerate.
        if (
                tangent.m_82556_()
                        < 1.0e-8
        ) {
            Vec3 reference =
                    Math.abs(normal.f_82480_)
                            < 0.92
                            ? new Vec3(
                            0.0,
                            1.0,
                            0.0
                    )
                            : new Vec3(
                            1.0,
                            0.0,
                            0.0
                    );

            tangent =
                    reference.m_82537_(
                            normal
                    );
        }

        return tangent.m_82541_();
    }

    /**
     * Drops the vertical part and normalises; a direction within 1e-8 squared of vertical, such as
     * (0,1,0), falls back to +Z.
     */
    private static Vec3 horizontalDirection(
            Vec3 direction
    ) {
        Vec3 horizontal =
                new Vec3(
                        direction.f_82479_,
                        0.0,
                        direction.f_82481_
                );

        return horizontal.m_82556_()
                < 1.0e-8
                ? new Vec3(
                0.0,
                0.0,
                1.0
        )
                : horizontal.m_82541_();
    }

    /**
     * Fills output with the cast's centre, facing and scale, choosing among three placements: in
     * front of the camera for the player's own first-person view, at the hand side of a living
     * caster, or behind the stored origin when the caster is missing or not living. Every path
     * returns true.
     */
    private static boolean resolveAnchor(
            Minecraft minecraft,
            Camera camera,
            CastVisual visual,
            float partialTick,
            RenderAnchor output
    ) {
        Entity entity =
                minecraft.f_91073_ == null
                        ? null
                        : minecraft.f_91073_
                        .m_6815_(
                                visual.casterId
                        );

        // The camera-relative placement applies only when the caster is the local player, the
        // camera entity is that player and the options camera-type check holds.
        if (
                entity == minecraft.f_91074_
                        && minecraft.m_91288_()
                        == minecraft.f_91074_
                        && minecraft.f_91066_
                        .m_92176_()
                        .m_90612_()
        ) {
            // Camera look, up and side vectors are converted and normalised so the offsets below
            // are in blocks.
            Vec3 forward =
                    toVec3(
                            camera
                                    .m_253058_()
                    )
                            .m_82541_();

            Vec3 up =
                    toVec3(
                            camera
                                    .m_253028_()
                    )
                            .m_82541_();

            // The camera's side vector is negated before use as the right axis.
            Vec3 right =
                    toVec3(
                            camera
                                    .m_252775_()
                    )
                            .m_82490_(
                                    -1.0
                            )
                            .m_82541_();

            // A left main arm mirrors the sideways offset to −1.
            double handSide =
                    minecraft
                            .f_91074_
                            .m_5737_()
                            == HumanoidArm.LEFT
                            ? -1.0
                            : 1.0;

            // Centre is 0.68 ahead, 0.31 to the hand side and 0.29 below the camera; scale 0.72
            // makes this close-up cast smaller.
            Vec3 center =
                    camera
                            .m_90583_()
                            .m_82549_(
                                    forward.m_82490_(
                                            0.68
                                    )
                            )
                            .m_82549_(
                                    right.m_82490_(
                                            0.31
                                                    * handSide
                                    )
                            )
                            .m_82546_(
                                    up.m_82490_(
                                            0.29
                                    )
                            );

            output.set(
                    center,
                    forward,
                    0.72F
            );

            return true;
        }

        // Any other living caster is placed from its position at partialTick, so the cast follows
        // the moving entity smoothly, using the direction stored at cast time rather than its
        // current facing.
        if (
                entity instanceof
                        LivingEntity caster
        ) {
            Vec3 direction =
                    visual.direction;

            // Horizontal right from the stored direction, with its own fallback for a vertical
            // direction.
            Vec3 right =
                    horizontalRight(
                            direction
                    );

            double handSide =
                    caster.m_5737_()
                            == HumanoidArm.LEFT
                            ? -1.0
                            : 1.0;

            // Centre is 0.48 along the direction, 0.27 to the hand side and 0.23 down.
            Vec3 center =
                    caster
                            .m_20299_(
                                    partialTick
                            )
                            .m_82549_(
                                    direction.m_82490_(
                                            0.48
                                    )
                            )
                            .m_82549_(
                                    right.m_82490_(
                                            0.27
                                                    * handSide
                                    )
                            )
                            .m_82520_(
                                    0.0,
                                    -0.230,
                                    0.0
                            );

            output.set(
                    center,
                    direction,
                    1.0F
            );

            return true;
        }

        // With no living caster, the cast stays at the stored origin pulled back 0.42 along the
        // stored direction.
        output.set(
                visual.origin
                        .m_82546_(
                                visual.direction
                                        .m_82490_(
                                                0.42
                                        )
                        ),
                visual.direction,
                1.0F
        );

        return true;
    }

    /**
     * Emits a square of half-size radius at depth z, rotated in its plane by rotation, tinted
     * FOAM_WHITE with the given alpha and a fixed light value.
     */
    private static void emitSigil(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float radius,
            float z,
            float rotation,
            int alpha
    ) {
        float cos =
                Mth.m_14089_(rotation);

        float sin =
                Mth.m_14031_(rotation);

        // Each corner is (±radius, ±radius) rotated by the angle. Corner 0 is (−r, −r): x = −r·cos
        // + r·sin and y = −r·sin − r·cos, and the rest go around the square in order.
        float x0 =
                -radius * cos
                        + radius * sin;

        float y0 =
                -radius * sin
                        - radius * cos;

        float x1 =
                radius * cos
                        + radius * sin;

        float y1 =
                radius * sin
                        - radius * cos;

        float x2 =
                radius * cos
                        - radius * sin;

        float y2 =
                radius * sin
                        + radius * cos;

        float x3 =
                -radius * cos
                        - radius * sin;

        float y3 =
                -radius * sin
                        + radius * cos;

        // The full 0..1 U range spans the square, and castQuad supplies V 1 then 0.
        castQuad(
                consumer,
                matrix,
                normal,
                x0,
                y0,
                z,
                x1,
                y1,
                z,
                x2,
                y2,
                z,
                x3,
                y3,
                z,
                0.0F,
                1.0F,
                FOAM_WHITE,
                alpha,
                15728880
        );
    }

    /**
     * Emits an elliptical band split into 28 segments, skipping the segments whose seed hash is
     * below 0.16 and varying each kept segment's thickness. The whole ellipse is rotated in its
     * plane by rotation, and every segment is drawn at depth z.
     */
    private static void emitBrokenWaterRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float radiusX,
            float radiusY,
            float thickness,
            float z,
            float rotation,
            int color,
            int alpha,
            int seed,
            int packedLight
    ) {
        // The rotation is computed once and shared by every segment's corner calculation.
        float rotationCos =
                Mth.m_14089_(rotation);

        float rotationSin =
                Mth.m_14031_(rotation);

        for (
                int segment = 0;
                segment < RING_SEGMENTS;
                segment++
        ) {
            // Per-segment hash, stable for a given seed, that drives both the skip test and the
            // band thickness.
            float noise =
                    hash01(
                            seed
                                    + segment
                                    * 73
                    );

            // Skip some segments so the ring looks broken
            if (noise < 0.16F) {
                continue;
            }

            // Segment start and end angles; each segment spans 2π/28.
            float angle0 =
                    6.2831855F
                            * segment
                            / RING_SEGMENTS;

            float angle1 =
                    6.2831855F
                            * (segment + 1)
                            / RING_SEGMENTS;

            // Half-thickness ranges from 0.72 to 1.34 times thickness; kept segments start at 0.72
            // + 0.16 × 0.62 ≈ 0.82.
            float width =
                    thickness
                            * (
                            0.72F
                                    + noise
                                    * 0.62F
                    );

            // Corners go inner at the start angle, outer at the start, outer at the end, then
            // inner at the end, forming one quad of the band.
            float x0 =
                    ellipseX(
                            angle0,
                            radiusX
                                    - width,
                            radiusY
                                    - width,
                            rotationCos,
                            rotationSin
                    );

            float y0 =
                    ellipseY(
                            angle0,
                            radiusX
                                    - width,
                            radiusY
                                    - width,
                            rotationCos,
                            rotationSin
                    );

            float x1 =
                    ellipseX(
                            angle0,
                            radiusX
                                    + width,
                            radiusY
                                    + width,
                            rotationCos,
                            rotationSin
                    );

            float y1 =
                    ellipseY(
                            angle0,
                            radiusX
                                    + width,
                            radiusY
                                    + width,
                            rotationCos,
                            rotationSin
                    );

            float x2 =
                    ellipseX(
                            angle1,
                            radiusX
                                    + width,
                            radiusY
                                    + width,
                            rotationCos,
                            rotationSin
                    );

            float y2 =
                    ellipseY(
                            angle1,
                            radiusX
                                    + width,
                            radiusY
                                    + width,
                            rotationCos,
                            rotationSin
                    );

            float x3 =
                    ellipseX(
                            angle1,
                            radiusX
                                    - width,
                            radiusY
                                    - width,
                            rotationCos,
                            rotationSin
                    );

            float y3 =
                    ellipseY(
                            angle1,
                            radiusX
                                    - width,
                            radiusY
                                    - width,
                            rotationCos,
                            rotationSin
                    );

            // U runs along the ring, segment/28 to (segment+1)/28, so the texture wraps once
            // around the full ring.
            castQuad(
                    consumer,
                    matrix,
                    normal,
                    x0,
                    y0,
                    z,
                    x1,
                    y1,
                    z,
                    x2,
                    y2,
                    z,
                    x3,
                    y3,
                    z,
                    segment
                            / (float) RING_SEGMENTS,
                    (segment + 1)
                            / (float) RING_SEGMENTS,
                    color,
                    alpha,
                    packedLight
            );
        }
    }

    /**
     * Emits a diamond centred at (x, y): left and right points at ±size, top and bottom at ±1.45 ×
     * size, so it stands taller than it is wide.
     */
    private static void emitPlaneDrop(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float size,
            int color,
            int alpha,
            int packedLight
    ) {
        castQuad(
                consumer,
                matrix,
                normal,
                x - size,
                y,
                z,
                x,
                y + size * 1.45F,
                z,
                x + size,
                y,
                z,
                x,
                y - size * 1.45F,
                z,
                0.0F,
                1.0F,
                color,
                alpha,
                packedLight
        );
    }

    /**
     * Emits the four corners in order as one quad, with U going from u0 to u1 and V set to 1 on
     * the first two corners and 0 on the last two.
     */
    private static void castQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float u0,
            float u1,
            int color,
            int alpha,
            int light
    ) {
        castVertex(
                consumer,
                matrix,
                normal,
                x0,
                y0,
                z0,
                u0,
                1.0F,
                color,
                alpha,
                light
        );

        castVertex(
                consumer,
                matrix,
                normal,
                x1,
                y1,
                z1,
                u1,
                1.0F,
                color,
                alpha,
                light
        );

        castVertex(
                consumer,
                matrix,
                normal,
                x2,
                y2,
                z2,
                u1,
                0.0F,
                color,
                alpha,
                light
        );

        castVertex(
                consumer,
                matrix,
                normal,
                x3,
                y3,
                z3,
                u0,
                0.0F,
                color,
                alpha,
                light
        );
    }

    /**
     * Writes one cast vertex: position through the pose matrix, colour split from 0xRRGGBB with
     * the given alpha, UV, the default overlay, light, and a local +Z normal through the normal
     * matrix; the vertex is finished by the last chained call.
     */
    private static void castVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            int color,
            int alpha,
            int light
    ) {
        consumer.m_252986_(
                        matrix,
                        x,
                        y,
                        z
                )
                .m_6122_(
                        color >> 16 & 255,
                        color >> 8 & 255,
                        color & 255,
                        alpha
                )
                .m_7421_(
                        u,
                        v
                )
                .m_86008_(
                        OverlayTexture.f_118083_
                )
                .m_85969_(
                        light
                )
                .m_252939_(
                        normal,
                        0.0F,
                        0.0F,
                        1.0F
                )
                .m_5752_();
    }

    /**
     * Normalises the direction and applies two rotations to the pose: one from the angle of x
     * against z, then one from the angle of −y against the horizontal length. Example: direction
     * (1,0,0) gives 90 degrees for the first and 0 for the second.
     */
    private static void orientAlongDirection(
            PoseStack pose,
            double x,
            double y,
            double z
    ) {
        double length =
                Math.sqrt(
                        x * x
                                + y * y
                                + z * z
                );

        // A zero-length direction falls back to (0, 0, 1), which gives 0 for both angles.
        double safeX =
                length < 1.0e-8
                        ? 0.0
                        : x / length;

        double safeY =
                length < 1.0e-8
                        ? 0.0
                        : y / length;

        double safeZ =
                length < 1.0e-8
                        ? 1.0
                        : z / length;

        // Yaw then pitch, converted from radians to degrees
        pose.m_252781_(
                Axis.f_252436_.m_252977_(
                        (float)
                                (
                                        Mth.m_14136_(
                                                safeX,
                                                safeZ
                                        )
                                                * 57.2957763671875
                                )
                )
        );

        // The second angle is 0 for a level direction; (0, 1, 0) gives −90 degrees.
        pose.m_252781_(
                Axis.f_252529_.m_252977_(
                        (float)
                                (
                                        Mth.m_14136_(
                                                -safeY,
                                                Math.sqrt(
                                                        safeX
                                                                * safeX
                                                                + safeZ
                                                                * safeZ
                                                )
                                        )
                                                * 57.2957763671875
                                )
                )
        );
    }

    /**
     * X of the ellipse point at angle with radii radiusX and radiusY, rotated by the angle whose
     * cos and sin are passed in. At angle 0 with no rotation it is radiusX.
     */
    private static float ellipseX(
            float angle,
            float radiusX,
            float radiusY,
            float rotationCos,
            float rotationSin
    ) {
        float x =
                Mth.m_14089_(angle)
                        * radiusX;

        float y =
                Mth.m_14031_(angle)
                        * radiusY;

        return x * rotationCos
                - y * rotationSin;
    }

    /**
     * Y of the same rotated ellipse point; together with ellipseX it forms the standard 2D
     * rotation of (cos·rx, sin·ry).
     */
    private static float ellipseY(
            float angle,
            float radiusX,
            float radiusY,
            float rotationCos,
            float rotationSin
    ) {
        float x =
                Mth.m_14089_(angle)
                        * radiusX;

        float y =
                Mth.m_14031_(angle)
                        * radiusY;

        return x * rotationSin
                + y * rotationCos;
    }

    /**
     * Horizontal perpendicular (−z, 0, x), normalised: direction (1, 0, 0) gives (0, 0, 1). A
     * vertical or zero direction falls back to +X.
     */
    private static Vec3 horizontalRight(
            Vec3 direction
    ) {
        Vec3 right =
                new Vec3(
                        -direction.f_82481_,
                        0.0,
                        direction.f_82479_
                );

        return right.m_82556_()
                < 1.0e-8
                ? new Vec3(
                1.0,
                0.0,
                0.0
        )
                : right.m_82541_();
    }

    /**
     * Returns a unit copy of direction, or +Z when it is null, non-finite or shorter than 1e-4, so
     * later normalising and angle maths never see NaN.
     */
    private static Vec3 safeDirection(
            Vec3 direction
    ) {
        if (
                !isFinite(direction)
                        || direction.m_82556_()
                        < 1.0e-8
        ) {
            return new Vec3(
                    0.0,
                    0.0,
                    1.0
            );
        }

        return direction.m_82541_();
    }

    /**
     * Widens a float JOML vector into a double Vec3 so camera axes can be combined with world
     * positions.
     */
    private static Vec3 toVec3(
            Vector3f value
    ) {
        return new Vec3(
                value.x(),
                value.y(),
                value.z()
        );
    }

    /**
     * False for null or when any component is NaN or infinite.
     */
    private static boolean isFinite(
            Vec3 value
    ) {
        return value != null
                && Double.isFinite(
                value.f_82479_
        )
                && Double.isFinite(
                value.f_82480_
        )
                && Double.isFinite(
                value.f_82481_
        );
    }

    /**
     * Clamps to 0..1, then applies the cubic ease 3v² − 2v³: 0 and 1 are fixed points, 0.5 maps to
     * 0.5, and 0.25 maps to about 0.156.
     */
    private static float smooth(
            float value
    ) {
        float v =
                Mth.m_14036_(
                        value,
                        0.0F,
                        1.0F
                );

        return v * v
                * (
                3.0F
                        - 2.0F * v
        );
    }

    /**
     * Scales 0..1 to an 8-bit alpha by rounding, clamped to 0..255: 0.27 gives 69.
     */
    private static int alpha(
            float value
    ) {
        return Mth.m_14045_(
                Math.round(
                        value * 255.0F
                ),
                0,
                255
        );
    }

    /**
     * All-or-nothing alpha: 255 above 0.005 and 0 otherwise.
     */
    private static int opaqueAlpha(
            float value
    ) {
        return value > 0.005F
                ? 255
                : 0;
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel by the clamped progress t and repacks them; t
     * 0 returns first and t 1 returns second.
     */
    private static int mix(
            int first,
            int second,
            float progress
    ) {
        float t =
                Mth.m_14036_(
                        progress,
                        0.0F,
                        1.0F
                );

        int red =
                Mth.m_269140_(
                        t,
                        first >> 16 & 255,
                        second >> 16 & 255
                );

        int green =
                Mth.m_269140_(
                        t,
                        first >> 8 & 255,
                        second >> 8 & 255
                );

        int blue =
                Mth.m_269140_(
                        t,
                        first & 255,
                        second & 255
                );

        return red << 16
                | green << 8
                | blue;
    }

    // Integer hash mapped to the range [0, 1]
    private static float hash01(
            int value
    ) {
        // Mixes the input with alternating xor-shifts and multiplications, so nearby inputs such
        // as seed + 1 and seed + 2 give unrelated outputs; int multiplication wraps.
        int hash =
                value;

        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;

        // Keeps the low 16 bits, so there are 65536 possible outputs, and dividing by 65535 puts 0
        // and 1 in the range.
        return (
                hash & 0xFFFF
        )
                / 65535.0F;
    }

    /**
     * Multiplies the salt by a fixed odd constant, XORs it with the seed and maps the hash to
     * −1..1; the same seed with different salts gives independent values.
     */
    private static float hashSigned(
            int seed,
            int salt
    ) {
        return hash01(
                seed
                        ^ (
                        salt
                                * 0x9E3779B9
                )
        )
                * 2.0F
                - 1.0F;
    }

    /**
     * Records the first dimension seen; on a later change it clears all visuals, then records the
     * new key. The same key does nothing.
     */
    private static void ensureDimension(
            ResourceKey<Level> dimension
    ) {
        if (currentDimension == null) {
            currentDimension =
                    dimension;

            return;
        }

        if (
                !currentDimension.equals(
                        dimension
                )
        ) {
            // clear nulls currentDimension, so the new key has to be assigned after it.
            clear();
            currentDimension =
                    dimension;
        }
    }

    /**
     * Empties both collections, forgets the dimension and zeroes the budget; no particles spawn
     * until the next END tick refills it.
     */
    private static void clear() {
        ACTIVE_CASTS.clear();
        WET_TRACES.clear();

        currentDimension =
                null;

        particleBudget = 0;
    }

    /**
     * One cast effect: the inputs given to onCast plus the age and freeze flag that onClientTick
     * updates each tick.
     */
    private static final class CastVisual {

        private final int casterId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final int visualSeed;
        private final float seedPhase;
        /**
         * Scratch anchor owned by this visual, overwritten by resolveAnchor every frame before it
         * is read.
         */
        private final RenderAnchor anchor =
                new RenderAnchor();

        /**
         * Ticks aged while unfrozen; the cast is removed at CAST_DURATION_TICKS.
         */
        private int ageTicks;
        /**
         * Whether the caster was visually frozen at the last END tick; renderCasts then drops
         * partialTick from age.
         */
        private boolean frozen;

        private CastVisual(
                int casterId,
                Vec3 origin,
                Vec3 direction,
                int visualSeed
        ) {
            this.casterId = casterId;
            this.origin = origin;
            this.direction = direction;
            this.visualSeed = visualSeed;

            // Seed-derived start angle in 0..2π that offsets the sigil, ring and droplet rotations
            // so casts with different seeds do not look identical.
            this.seedPhase =
                    hash01(
                            visualSeed
                    )
                            * 6.2831855F;
        }
    }

    /**
     * Mutable centre, direction and scale filled by resolveAnchor and read by renderCasts for
     * translation, rotation, scale and light sampling.
     */
    private static final class RenderAnchor {

        private double x;
        private double y;
        private double z;
        private double directionX;
        private double directionY;
        private double directionZ;
        private float scale;

        private void set(
                Vec3 center,
                Vec3 direction,
                float scale
        ) {
            this.x = center.f_82479_;
            this.y = center.f_82480_;
            this.z = center.f_82481_;

            this.directionX =
                    direction.f_82479_;

            this.directionY =
                    direction.f_82480_;

            this.directionZ =
                    direction.f_82481_;

            this.scale = scale;
        }
    }

    /**
     * A wet patch quad with corners a, b, c and d already snapped to the ground, the source
     * projectile id for freeze checks, and its seed for the texture offset.
     */
    private static final class WetTrace {

        private final Vec3 a;
        private final Vec3 b;
        private final Vec3 c;
        private final Vec3 d;
        private final int sourceEntityId;
        private final int visualSeed;

        /**
         * Ticks aged while the source was not frozen; removed at TRACE_LIFETIME_TICKS.
         */
        private int ageTicks;

        private WetTrace(
                Vec3 a,
                Vec3 b,
                Vec3 c,
                Vec3 d,
                int sourceEntityId,
                int visualSeed,
                int ageTicks
        ) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.sourceEntityId =
                    sourceEntityId;

            this.visualSeed =
                    visualSeed;

            this.ageTicks =
                    ageTicks;
        }

        /**
         * Average of the four corners, used to pick the block for light sampling.
         */
        private Vec3 center() {
            return a
                    .m_82549_(b)
                    .m_82549_(c)
                    .m_82549_(d)
                    .m_82490_(0.25);
        }
    }
}
