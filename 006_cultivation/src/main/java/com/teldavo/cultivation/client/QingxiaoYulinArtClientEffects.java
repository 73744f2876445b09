/*
 * Keeps a client-side list of active beast-art cast effects and draws them each frame. Cast
 * packets arrive through accept, which records the caster, program, origin, direction, a size
 * scale and the start game time. The stage handler expires old entries and draws howl and quake
 * clips at their recorded spot and facing. Halo entries follow their caster and are drawn only by
 * renderRestoredHalos. The list and the world field are shared static state, and any change of
 * client level clears the list before it is used.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.QingxiaoYulinHowlEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinQuakeEffectModel;
import com.teldavo.cultivation.client.renderer.QingxiaoYulinArtEffectRenderer;
import com.teldavo.cultivation.client.renderer.YulinHaloRenderer;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class QingxiaoYulinArtClientEffects {
    /**
     * One queued effect: startGameTime is in level game ticks, and origin and direction are copied
     * from the packet when it arrives.
     */
    private record Active(int casterId, BeastSpellVfx.Program program, Vec3 origin, Vec3 direction,
                          float profileScale, long startGameTime) {}

    /**
     * Size multiplier passed to the renderers when the caster is a living entity in beast form,
     * which is the full-size profile.
     */
    public static final float BEAST_PROFILE_SCALE = 1.00F;
    /**
     * Size multiplier used in every other case, including a caster id that no longer resolves to
     * an entity.
     */
    public static final float PLAYER_PROFILE_SCALE = 0.69F;
    /**
     * Cap on queued effects; accept evicts the oldest entry first, so the list never grows past
     * 16.
     */
    public static final int MAX_ACTIVE = 16;
    /**
     * Compared against squared camera distance, so effects more than 96 blocks away (9216 squared)
     * are skipped.
     */
    public static final double MAX_RENDER_DISTANCE = 96.0;
    /**
     * Kept in arrival order, so index 0 is always the oldest entry and the one evicted first.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * The level the entries in ACTIVE belong to; a mismatch with the current client level means
     * those entries are stale.
     */
    private static ClientLevel world;

    private QingxiaoYulinArtClientEffects() {}

    public static boolean handles(BeastSpellVfx.Program program) {
        return program == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST
                || program == BeastSpellVfx.Program.YULIN_HALO_CAST
                || program == BeastSpellVfx.Program.TAYUN_QUAKE_CAST;
    }

    /**
     * Ignores a null packet, a missing level, and any program that does not resolve or is not one
     * of the three handled casts. For example, a caster found in beast form gets scale 1.00, and a
     * caster that is not loaded gets 0.69.
     */
    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Any level change clears the list first, so queued effects never carry over to another
        // level.
        if (world != level) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null || packet == null) {
            return;
        }
        BeastSpellVfx.Program program = packet.resolveProgram();
        if (program == null || !handles(program)) {
            return;
        }
        Entity caster = level.m_6815_(packet.casterId());
        float scale = caster instanceof LivingEntity living
                && BeastCastGeometry.inBeastForm(living)
                ? BEAST_PROFILE_SCALE : PLAYER_PROFILE_SCALE;
        // With 16 entries queued, a 17th cast evicts the oldest one and leaves the count at 16.
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new Active(
                packet.casterId(),
                program,
                packet.origin(),
                packet.direction(),
                scale,
                level.m_46467_()));
    }

    /**
     * Clip length in seconds, used both to hide effects after they finish and to decide when they
     * expire. The halo uses a fixed 7.90 seconds, and unhandled programs get 0.
     */
    public static float clipSeconds(BeastSpellVfx.Program program) {
        if (program == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
            return QingxiaoYulinHowlEffectModel.CLIP_SECONDS;
        }
        if (program == BeastSpellVfx.Program.YULIN_HALO_CAST) {
            return 7.90F;
        }
        if (program == BeastSpellVfx.Program.TAYUN_QUAKE_CAST) {
            return QingxiaoYulinQuakeEffectModel.CLIP_SECONDS;
        }
        return 0.0F;
    }

    /**
     * Only halos track the caster, using its interpolated position at the given partial tick.
     * Every other program stays at its packet origin, and a halo whose caster cannot be found also
     * falls back to that origin.
     */
    private static Vec3 originOf(Active active,
                                 ClientLevel level,
                                 float partial) {
        if (active.program() != BeastSpellVfx.Program.YULIN_HALO_CAST) {
            return active.origin();
        }
        Entity caster = level.m_6815_(active.casterId());
        return caster == null ? active.origin()
                : caster.m_20318_(partial);
    }

    /**
     * Resetting world to null makes the next accept or stage callback treat the current level as
     * new and start from an empty list.
     */
    public static void clear() {
        ACTIVE.clear();
        world = null;
    }

    public static boolean hasHaloVisuals() {
        return ACTIVE.stream()
                .anyMatch(active -> active.program() == BeastSpellVfx
                        .Program.YULIN_HALO_CAST);
    }

    /**
     * Draws every halo entry whose caster is still a living entity passing the m_6084_ check,
     * within range of the camera. No clip-length check happens here, so halos stop only when
     * onRenderLevelStage removes them. For example, with a start at tick 100, now at tick 130 and
     * a partial of 0.5, seconds is 30.5 / 20 = 1.525. The halo gets half of the caster's m_20206_
     * value.
     */
    public static void renderRestoredHalos(RenderLevelStageEvent event,
                                           PoseStack pose,
                                           MultiBufferSource
                                                   .BufferSource buffers) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Skips drawing until the list has been bound to the current level, so entries from a
        // previous level are never drawn.
        if (level == null || level != world) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        for (Active active : ACTIVE) {
            if (active.program() != BeastSpellVfx.Program
                    .YULIN_HALO_CAST) {
                continue;
            }
            Entity caster = level.m_6815_(active.casterId());
            if (!(caster instanceof LivingEntity living)
                    || !living.m_6084_()) {
                continue;
            }
            // A visually frozen caster uses partial 0, so its halo does not drift between ticks
            // while it stands still.
            float partial = TimeStasisClientEffects
                    .isEntityVisuallyFrozen(caster)
                    ? 0.0F : event.getPartialTick();
            Vec3 origin = originOf(active, level, partial);
            if (camera.m_82557_(origin)
                    > MAX_RENDER_DISTANCE
                    * MAX_RENDER_DISTANCE) {
                continue;
            }
            float seconds = (level.m_46467_()
                    - active.startGameTime()
                    + partial) / 20.0F;
            pose.m_85836_();
            pose.m_85837_(origin.f_82479_ - camera.f_82479_,
                    origin.f_82480_ - camera.f_82480_,
                    origin.f_82481_ - camera.f_82481_);
            YulinHaloRenderer.render(pose, buffers,
                    seconds,
                    caster.m_20206_() * 0.5F);
            pose.m_85849_();
        }
        // Finished once after the loop rather than once per halo.
        buffers.m_109911_();
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs only at this one stage, so effects are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage
                .AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // On a level change the list is cleared and nothing is drawn this frame.
        if (world != level) {
            ACTIVE.clear();
            world = level;
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft
                .m_91269_()
                .m_110104_();
        PoseStack pose = event.getPoseStack();

        // Expiry runs before drawing. Halos go as soon as their caster is gone or fails the
        // m_6084_ check. Every entry is removed once more than ceil(clip × 20) + 1 ticks have
        // passed. For example, a 2.0-second clip gives ceil(40) + 1 = 41, so the entry is removed
        // once 42 ticks have elapsed.
        ACTIVE.removeIf(activeVfx -> {
            if (activeVfx.program()
                    == BeastSpellVfx.Program.YULIN_HALO_CAST) {
                Entity casterEntity = level.m_6815_(
                        activeVfx.casterId());
                if (!(casterEntity instanceof LivingEntity living)
                        || !living.m_6084_()) {
                    return true;
                }
            }
            long ended = now - activeVfx.startGameTime();
            return ended > (long) Math.ceil(
                    clipSeconds(activeVfx.program()) * 20.0F) + 1L;
        });

        // Iterates over a snapshot, so any change to ACTIVE during rendering cannot disturb the
        // loop. Halos are skipped here because renderRestoredHalos draws them.
        for (Active active : List.copyOf(ACTIVE)) {
            if (active.program()
                    == BeastSpellVfx.Program.YULIN_HALO_CAST) {
                continue;
            }
            Entity caster = level.m_6815_(active.casterId());
            // A caster that is not loaded simply counts as not frozen.
            boolean frozen = caster != null
                    && TimeStasisClientEffects
                    .isEntityVisuallyFrozen(caster);
            float partial = frozen
                    ? 0.0F
                    : event.getPartialTick();
            float seconds = (now - active.startGameTime()
                    + partial) / 20.0F;
            float clip = clipSeconds(active.program());
            // Negative times occur when the stored start tick is ahead of the level clock. Past
            // the clip length the entry is kept but not drawn until the expiry margin removes it.
            if (seconds < 0.0F || seconds > clip) {
                continue;
            }
            Vec3 origin = originOf(active, level, partial);
            if (cameraPosition.m_82557_(origin)
                    > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                continue;
            }
            // Light is sampled at the block containing the origin, so the clip is lit like its
            // surroundings.
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274446_(origin));
            pose.m_85836_();
            pose.m_85837_(
                    origin.f_82479_ - cameraPosition.f_82479_,
                    origin.f_82480_ - cameraPosition.f_82480_,
                    origin.f_82481_ - cameraPosition.f_82481_);
            // The heading comes from the direction's x and z parts. The 57.2957… factor converts
            // radians to degrees, and the extra 180° turns the model to face that heading.
            float yaw = (float) (Mth.m_14136_(
                    active.direction().f_82479_,
                    active.direction().f_82481_) * 57.2957763671875);
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
            if (active.program()
                    == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
                // The clamp keeps asin within its domain when the vertical component drifts
                // slightly past ±1. For example, a direction y of −0.5 gives asin(0.5) = 30°,
                // applied as a −30° tilt on the howl only.
                float pitch = (float) Math.toDegrees(
                        Math.asin(Mth.m_14008_(
                                -active.direction().f_82480_,
                                -1.0,
                                1.0)));
                pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
            }
            // Applied to both programs after the heading and tilt, as the final turn before the
            // model is drawn.
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            if (active.program()
                    == BeastSpellVfx.Program.QINGXIAO_HOWL_CAST) {
                QingxiaoYulinArtEffectRenderer.renderHowl(pose,
                        buffers,
                        seconds,
                        active.profileScale(),
                        light);
            } else {
                QingxiaoYulinArtEffectRenderer.renderQuake(pose,
                        buffers,
                        seconds,
                        active.profileScale(),
                        light);
            }
            pose.m_85849_();
        }
        buffers.m_109911_();
    }
}
