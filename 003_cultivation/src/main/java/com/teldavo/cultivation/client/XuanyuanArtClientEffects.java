/*
 * Queues Tidal Burst and Mountain Seal cast visuals from spell VFX packets and plays each one for
 * a fixed clip length at its cast origin. accept keeps only these two programs, picks a size by
 * whether the caster is in beast form, and stamps the game time. The render hook advances each
 * clip from game ticks plus the partial tick, then passes a pose placed and turned toward the cast
 * direction to the matching renderer. Both paths empty the queue when the client level changes, so
 * effects do not carry over between worlds.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.MountainSealEffectRenderer;
import com.teldavo.cultivation.client.renderer.TidalBurstEffectRenderer;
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
public final class XuanyuanArtClientEffects {
    public static final float BEAST_PROFILE_SCALE = 1.0F;
    public static final float PLAYER_PROFILE_SCALE = 0.69F;
    /**
     * Cap on queued effects; accept drops the oldest entry when the queue is full.
     */
    public static final int MAX_ACTIVE = 16;
    public static final double MAX_RENDER_DISTANCE = 96.0D;

    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Level the queued effects belong to; a mismatch with the current client level empties the
     * queue.
     */
    private static ClientLevel world;

    private record Active(int casterId, BeastSpellVfx.Program program, Vec3 origin, Vec3 direction,
                          float profileScale, long startGameTime) {
    }

    private XuanyuanArtClientEffects() {
    }

    public static boolean handles(BeastSpellVfx.Program program) {
        return program == BeastSpellVfx.Program.TIDAL_BURST_CAST || program == BeastSpellVfx.Program.MOUNTAIN_SEAL_CAST;
    }

    /**
     * The level check runs before the null checks, so leaving a world, where the level is null,
     * also clears the queue.
     */
    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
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
        // A missing or non-living caster gets the smaller player scale.
        float scale = caster instanceof LivingEntity living && BeastCastGeometry.inBeastForm(living)
            ? BEAST_PROFILE_SCALE
            : PLAYER_PROFILE_SCALE;
        // One removal is enough, because each call adds at most one entry.
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new Active(
            packet.casterId(),
            program,
            packet.origin(),
            packet.direction(),
            scale,
            level.m_46467_()
        ));
    }

    /**
     * Clip length in seconds; other programs get 0, and accept never stores them.
     */
    public static float clipSeconds(BeastSpellVfx.Program program) {
        if (program == BeastSpellVfx.Program.TIDAL_BURST_CAST) {
            return 3.4F;
        }
        if (program == BeastSpellVfx.Program.MOUNTAIN_SEAL_CAST) {
            return 4.0F;
        }
        return 0.0F;
    }

    public static void clear() {
        ACTIVE.clear();
        world = null;
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        if (world != level) {
            ACTIVE.clear();
            world = level;
            // After a level change, this frame draws nothing and drawing resumes on the next
            // frame.
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }

        long now = level.m_46467_();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();

        // Expiry is counted in whole ticks with one to spare. Tidal Burst's 3.4 s is 68 ticks, so
        // it is dropped once it is more than 69 ticks old; the seconds check below has already
        // hidden it by then.
        ACTIVE.removeIf(active -> now - active.startGameTime() > (long) Math.ceil(clipSeconds(active.program()) * 20.0F) + 1L);
        for (Active active : List.copyOf(ACTIVE)) {
            Entity caster = level.m_6815_(active.casterId());
            boolean frozen = caster != null && TimeStasisClientEffects.isEntityVisuallyFrozen(caster);
            // A visually frozen caster drops the partial tick, so its clip moves only in whole
            // ticks instead of smoothly between them.
            float partial = frozen ? 0.0F : event.getPartialTick();
            float seconds = (now - active.startGameTime() + partial) / 20.0F;
            float clip = clipSeconds(active.program());
            if (seconds < 0.0F || seconds > clip) {
                continue;
            }
            // Comparing squared distance against 96² = 9216 avoids a square root.
            if (cameraPosition.m_82557_(active.origin()) > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                continue;
            }
            // The light level at the block holding the origin is used for the whole effect in this
            // frame.
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274446_(active.origin()));
            pose.m_85836_();
            pose.m_85837_(
                active.origin().f_82479_ - cameraPosition.f_82479_,
                active.origin().f_82480_ - cameraPosition.f_82480_,
                active.origin().f_82481_ - cameraPosition.f_82481_
            );

            // 朝向施法方向。
            float yaw = (float) (Mth.m_14136_(active.direction().f_82479_, active.direction().f_82481_) * 57.2957763671875D);
            // atan2 of x over z, times the radians-to-degrees factor, gives the horizontal
            // heading. The pose then turns by that plus 180 degrees and flips 180 degrees about a
            // second axis before the renderer draws.
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

            if (active.program() == BeastSpellVfx.Program.TIDAL_BURST_CAST) {
                TidalBurstEffectRenderer.render(pose, buffers, seconds, active.profileScale(), light);
            } else {
                MountainSealEffectRenderer.render(pose, buffers, seconds, active.profileScale(), light);
            }
            pose.m_85849_();
        }
        // Flushes every buffered layer once, after all effects have been drawn.
        buffers.m_109911_();
    }
}
