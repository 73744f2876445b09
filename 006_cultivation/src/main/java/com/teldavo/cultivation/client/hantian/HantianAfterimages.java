/*
 * Records and draws ghost copies of players who are performing dodge or dash-type actions. On each
 * client tick it reads each player's action state from HantianClient. At fixed moments of the
 * action it stores the player's position, yaw, model type and HantianPose bone frames in a
 * per-player trail. After translucent blocks render, it replays every still-visible snapshot
 * through the dodge or flashdash renderer. Both handlers share one UUID-keyed trail map, which is
 * pruned by the m_46467_ clock; clear drops it together with the lazily built player models.
 */
package com.teldavo.cultivation.client.hantian;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.animation.dodge.DodgeAfterimageRenderer;
import com.teldavo.cultivation.client.animation.dodge.DodgeAfterimages;
import com.teldavo.cultivation.client.animation.flashdash.FlashdashAfterimageRenderer;
import com.teldavo.cultivation.client.animation.flashdash.FlashdashAfterimages;
import com.teldavo.cultivation.hantian.HantianAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HantianAfterimages {

    /**
     * Capture progress for one player. samples counts how many capture times have already fired,
     * and cast holds the cast value of the action being sampled (-1 before any). touched is the
     * clock value of the last tick the player was in a trail-producing action.
     */
    private static final class Trail {

        final DodgeAfterimages dodge = new DodgeAfterimages();

        final FlashdashAfterimages dash = new FlashdashAfterimages();

        int samples;

        long cast = -1L;

        long touched;
    }

    /**
     * Holds at most 64 players, and an entry untouched for more than 40 ticks is dropped at the
     * start of the next tick.
     */
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    /**
     * Built on the first render that has trails, and rebuilt after clear resets both to null; slim
     * is the one built with the constructor flag set.
     */
    private static PlayerModel<AbstractClientPlayer> classic;

    private static PlayerModel<AbstractClientPlayer> slim;

    private HantianAfterimages() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, all trails and models are dropped.
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        TRAILS.entrySet().removeIf(entry -> now - entry.getValue().touched > 40);
        // The decrement comes before the test, so the first 32 players are examined and the loop
        // stops at the 33rd.
        int budget = 32;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (--budget < 0) {
                break;
            }
            HantianClient.State state = HantianClient.state(player);
            if (state == null) {
                continue;
            }
            HantianAction action = state.action();
            if (action != HantianAction.DODGE
                    && action != HantianAction.DASH
                    && action != HantianAction.GRAB
                    && action != HantianAction.CARRY_DASH
                    && action != HantianAction.AIR_DASH) {
                continue;
            }
            // When the map is full, players without a trail are skipped, while players already
            // tracked keep sampling.
            if (TRAILS.size() >= 64 && !TRAILS.containsKey(player.m_20148_())) {
                continue;
            }
            Trail trail = TRAILS.computeIfAbsent(player.m_20148_(), key -> new Trail());
            trail.touched = now;
            // A different cast value means a new action, so sampling restarts from the first
            // capture time.
            if (trail.cast != state.packet.cast()) {
                trail.cast = state.packet.cast();
                trail.samples = 0;
            }
            float age = state.age(0.0F);
            boolean dodge = action == HantianAction.DODGE;
            double[] times = dodge ? DodgeAfterimages.CAPTURE_TIMES : FlashdashAfterimages.CAPTURE_TIMES;
            if (action == HantianAction.AIR_DASH) {
                times = new double[] {0.0D, 0.15D, 0.30D};
            }
            // Age is in ticks and capture times are in seconds. For AIR_DASH, captures fire at
            // ages 0, 3 and 6 ticks. At most one capture happens per player per tick, and none
            // once all times are used.
            if (trail.samples >= times.length || age / 20.0F < times[trail.samples]) {
                continue;
            }
            trail.samples++;
            Matrix4f[] frames = HantianPose.frames(player, state, 0.0F);
            // Any model name other than "slim" uses the classic model.
            boolean slim = player.m_108564_().equals("slim");
            // Only DODGE feeds the dodge store; the four dash-like actions share the flashdash
            // store. The time passed is the clock in seconds, the same scale render uses for
            // visible().
            if (dodge) {
                trail.dodge.capture(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.f_20883_,
                        now / 20.0D, slim, player.m_108560_(), frames);
            } else {
                trail.dash.capture(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.f_20883_,
                        now / 20.0D, slim, player.m_108560_(), frames);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || TRAILS.isEmpty()) {
            return;
        }
        if (classic == null) {
            classic = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171162_), false);
            slim = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171166_), true);
        }
        // Includes the partial tick so fading moves smoothly between ticks, on the same seconds
        // scale as the captures.
        double now = (mc.f_91073_.m_46467_() + event.getPartialTick()) / 20.0D;
        PoseStack p = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        // One budget covers all trails. Once it goes negative, each remaining inner loop breaks on
        // its first snapshot, so at most 96 snapshots are drawn per frame.
        int budget = 96;
        for (Trail trail : TRAILS.values()) {
            for (DodgeAfterimages.Snapshot shot : trail.dodge.visible(now)) {
                if (--budget < 0) {
                    break;
                }
                p.m_85836_();
                // Snapshots hold world positions and are drawn relative to the camera. The model
                // is then turned by the stored yaw, mirrored on X and Y and scaled by 0.9375, and
                // moved by -1.501 in that flipped space.
                p.m_85837_(shot.x - camera.f_82479_, shot.y - camera.f_82480_, shot.z - camera.f_82481_);
                p.m_252781_(Axis.f_252436_.m_252977_(180.0F - shot.yaw));
                p.m_85841_(-0.9375F, -0.9375F, 0.9375F);
                p.m_85837_(0.0D, -1.501D, 0.0D);
                DodgeAfterimageRenderer.emit(shot.slim ? slim : classic, p, buffers, shot, now, 0x00C000C0);
                p.m_85849_();
            }
            for (FlashdashAfterimages.Snapshot shot : trail.dash.visible(now)) {
                if (--budget < 0) {
                    break;
                }
                p.m_85836_();
                p.m_85837_(shot.x - camera.f_82479_, shot.y - camera.f_82480_, shot.z - camera.f_82481_);
                p.m_252781_(Axis.f_252436_.m_252977_(180.0F - shot.yaw));
                p.m_85841_(-0.9375F, -0.9375F, 0.9375F);
                p.m_85837_(0.0D, -1.501D, 0.0D);
                FlashdashAfterimageRenderer.emit(shot.slim ? slim : classic, p, buffers, shot, now, 0x00C000C0);
                p.m_85849_();
            }
        }
        // Called once after both loops, so every snapshot's geometry is submitted together in this
        // stage.
        buffers.m_109911_();
    }

    /**
     * Also reached from HantianClient.clear on logout and on level change.
     */
    public static void clear() {
        TRAILS.clear();
        classic = null;
        slim = null;
    }
}
