/*
 * Drives a two-stage exponential chase that pulls the local player's rendered position toward the
 * real position while a dash is active. Each render-tick START measures the frame time and decides
 * whether to engage, keep chasing, fade or release. While engaged, advanceChase moves stageOne
 * toward the player and smooth toward stageOne. applyRenderBaseline then rewrites the
 * interpolation-start fields so the drawn position equals smooth. All state is static and
 * client-only, and the client tick resets it whenever no level is loaded.
 */
package com.teldavo.cultivation.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Smooths the local player's render position while a Blood Shadow, Flame, or Thunder Cruise dash
 * is active.
 *
 * <p>The smoothed position is projected into the player's previous-position fields so vanilla
 * interpolation renders it. Once the dash ends, the smoothed position fades back onto the real
 * position before the player is released.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class EscapeDashCameraSmoother {
    /**
     * Time constant of each chase stage at full strength; during the fade it is multiplied by a
     * tauScale between MIN_FADE_TAU_SCALE and 1.
     */
    private static final double STAGE_TAU_SECONDS = 0.045;
    private static final double SPEED_TAU_SECONDS = 0.12;
    /**
     * Used twice: engageFrom rejects a cached render position farther than this, and advanceChase
     * teleports instead of chasing beyond it.
     */
    private static final double SNAP_DISTANCE = 10.0;
    private static final double SNAP_DISTANCE_SQR = SNAP_DISTANCE * SNAP_DISTANCE;
    /**
     * Squared threshold, so the fade releases once the smoothed position is within 0.01 blocks of
     * the player.
     */
    private static final double RELEASE_DISTANCE_SQR = 0.0001;
    private static final long RELEASE_TIMEOUT_MS = 600L;
    private static final double MIN_FADE_TAU_SCALE = 0.02;
    /**
     * Caps a measured frame so a hitch does not make one step jump too far; a 500 ms stall counts
     * as 100 ms.
     */
    private static final double MAX_FRAME_SECONDS = 0.100;

    private static boolean engaged;
    private static boolean fading;
    private static long fadeDeadlineMs;
    /**
     * stageOne follows the player and smooth follows stageOne; only smooth is ever shown on
     * screen.
     */
    private static double stageOneX;
    private static double stageOneY;
    private static double stageOneZ;
    private static double smoothX;
    private static double smoothY;
    private static double smoothZ;
    /**
     * Where the player was last drawn, whether by vanilla interpolation or by this class, so
     * engaging starts from what is already on screen.
     */
    private static double lastRenderX;
    private static double lastRenderY;
    private static double lastRenderZ;
    private static boolean lastRenderValid;
    private static double smoothedSpeed;
    /**
     * A negative value marks "no previous frame": the next frame counts as zero seconds and the
     * chase holds still for it.
     */
    private static long lastFrameNanos = -1L;

    private EscapeDashCameraSmoother() {
    }

    public static double smoothedSpeedBlocksPerSecond() {
        // Reports zero whenever no chase is running, even if smoothedSpeed still holds an older
        // value.
        return engaged ? smoothedSpeed : 0.0;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Runs at START so the rewritten fields are in place before this frame is drawn.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Without a player or level, all cached state is invalid, so the next dash must not start
        // from stale coordinates.
        if (player == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }

        if (minecraft.m_91104_()) {
            // While paused, restart frame timing and push the fade deadline forward so the fade
            // does not elapse during the pause.
            lastFrameNanos = -1L;
            if (fading) {
                fadeDeadlineMs = Util.m_137550_() + RELEASE_TIMEOUT_MS;
            }
            if (engaged) {
                // Re-applying the baseline keeps the smoothed position on screen while paused, and
                // partial-tick changes cannot reveal the real position.
                applyRenderBaseline(player, Math.max(0.0, event.renderTickTime));
            }
            return;
        }

        long now = Util.m_137569_();
        double frameSeconds = lastFrameNanos < 0L
                ? 0.0
                : Math.min(MAX_FRAME_SECONDS, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;

        // Being visually frozen counts as not dashing, so a frozen player starts the fade instead
        // of staying in the chase.
        boolean dashing = (BloodShadowDashVisualHandler.isLocalPlayerDashing(player)
                || FlameDashVisualHandler.isLocalPlayerDashing(player)
                || ThunderCruiseClientState.isLocalPlayerCruising(player))
                && !TimeStasisClientEffects.isEntityVisuallyFrozen(player);
        double partialTick = Math.max(0.0, event.renderTickTime);

        if (!engaged) {
            if (!dashing) {
                recordVanillaRenderPosition(player, partialTick);
                return;
            }
            // engageFrom runs in the same frame that first sees a dash, and the chase below then
            // advances from that seed position.
            engageFrom(player, partialTick);
        }

        // If a dash resumes during a fade, the fade is cancelled and the full time constant
        // returns.
        if (dashing) {
            fading = false;
        } else if (!fading) {
            fading = true;
            fadeDeadlineMs = Util.m_137550_() + RELEASE_TIMEOUT_MS;
        }

        // The scale shrinks as the deadline nears, so the chase tightens: with 300 ms of 600 left
        // it is 0.5 (tau 0.0225 s), and near the end it floors at 0.02 (tau 0.0009 s).
        double tauScale = 1.0;
        if (fading) {
            double remainingMs = Math.max(0.0, fadeDeadlineMs - Util.m_137550_());
            tauScale = Math.max(MIN_FADE_TAU_SCALE, remainingMs / RELEASE_TIMEOUT_MS);
        }
        double divergenceSqr = advanceChase(player, frameSeconds, STAGE_TAU_SECONDS * tauScale);

        // A fade ends when the gap drops below 0.01 blocks or the deadline passes, whichever comes
        // first.
        if (fading && (divergenceSqr <= RELEASE_DISTANCE_SQR || Util.m_137550_() >= fadeDeadlineMs)) {
            disengage(player);
            return;
        }

        applyRenderBaseline(player, partialTick);
        lastRenderX = smoothX;
        lastRenderY = smoothY;
        lastRenderZ = smoothZ;
        lastRenderValid = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            reset();
        }
    }

    private static void recordVanillaRenderPosition(LocalPlayer player, double partialTick) {
        // partialTick is clamped to 1 so interpolation never goes past the current position.
        double clamped = Math.min(1.0D, partialTick);
        lastRenderX = Mth.m_14139_(clamped, player.f_19854_, player.m_20185_());
        lastRenderY = Mth.m_14139_(clamped, player.f_19855_, player.m_20186_());
        lastRenderZ = Mth.m_14139_(clamped, player.f_19856_, player.m_20189_());
        lastRenderValid = true;
    }

    private static void engageFrom(LocalPlayer player, double partialTick) {
        double fallbackX = Mth.m_14139_(Math.min(1.0D, partialTick), player.f_19854_, player.m_20185_());
        double fallbackY = Mth.m_14139_(Math.min(1.0D, partialTick), player.f_19855_, player.m_20186_());
        double fallbackZ = Mth.m_14139_(Math.min(1.0D, partialTick), player.f_19856_, player.m_20189_());
        // The cached position is used only if it lies within SNAP_DISTANCE of the player;
        // otherwise the plain interpolated position seeds both stages.
        boolean cachePlausible = lastRenderValid
                && distanceSqr(lastRenderX - player.m_20185_(), lastRenderY - player.m_20186_(),
                lastRenderZ - player.m_20189_()) <= SNAP_DISTANCE_SQR;
        smoothX = cachePlausible ? lastRenderX : fallbackX;
        smoothY = cachePlausible ? lastRenderY : fallbackY;
        smoothZ = cachePlausible ? lastRenderZ : fallbackZ;
        stageOneX = smoothX;
        stageOneY = smoothY;
        stageOneZ = smoothZ;
        // Speed starts from zero, so the reported speed ramps up over the first frames of a dash.
        smoothedSpeed = 0.0;
        engaged = true;
        fading = false;
    }

    private static double advanceChase(LocalPlayer player, double frameSeconds, double tauSeconds) {
        double targetX = player.m_20185_();
        double targetY = player.m_20186_();
        double targetZ = player.m_20189_();
        double divergenceSqr = distanceSqr(targetX - smoothX, targetY - smoothY, targetZ - smoothZ);
        // A gap beyond 10 blocks jumps both stages to the target and returns 0, which also ends an
        // active fade at once.
        if (divergenceSqr > SNAP_DISTANCE_SQR) {
            stageOneX = targetX;
            stageOneY = targetY;
            stageOneZ = targetZ;
            smoothX = targetX;
            smoothY = targetY;
            smoothZ = targetZ;
            smoothedSpeed = 0.0;
            return 0.0;
        }
        // With no elapsed time nothing moves; the current gap is returned so release checks still
        // work.
        if (frameSeconds <= 0.0) {
            return divergenceSqr;
        }

        // Frame-rate independent blend factor: at 60 fps, 1 - exp(-0.0167 / 0.045) is about 0.31
        // of the remaining gap per stage.
        double alpha = 1.0 - Math.exp(-frameSeconds / tauSeconds);
        stageOneX += (targetX - stageOneX) * alpha;
        stageOneY += (targetY - stageOneY) * alpha;
        stageOneZ += (targetZ - stageOneZ) * alpha;
        double stepX = (stageOneX - smoothX) * alpha;
        double stepY = (stageOneY - smoothY) * alpha;
        double stepZ = (stageOneZ - smoothZ) * alpha;
        smoothX += stepX;
        smoothY += stepY;
        smoothZ += stepZ;

        // Speed is taken from the smoothed step, not the player's raw motion, and is then low-pass
        // filtered over SPEED_TAU_SECONDS.
        double frameSpeed = Math.sqrt(distanceSqr(stepX, stepY, stepZ)) / frameSeconds;
        double speedAlpha = 1.0 - Math.exp(-frameSeconds / SPEED_TAU_SECONDS);
        smoothedSpeed += (frameSpeed - smoothedSpeed) * speedAlpha;
        return distanceSqr(targetX - smoothX, targetY - smoothY, targetZ - smoothZ);
    }

    /**
     * Example: at partialTick 0.5, smooth 10 and current 12, the base is (10 - 6) / 0.5 = 8, and
     * interpolating 8 to 12 at 0.5 gives 10.
     */
    private static void applyRenderBaseline(LocalPlayer player, double partialTick) {
        // Solve for the previous position so that vanilla interpolation at partialTick yields
        // the smoothed position.
        double inverse = 1.0 - partialTick;
        // At partialTick 1 or more the current position alone is drawn, so no base can produce the
        // smoothed position and the fields are left as they are.
        if (inverse <= 0.0) {
            return;
        }
        double baseX = (smoothX - partialTick * player.m_20185_()) / inverse;
        double baseY = (smoothY - partialTick * player.m_20186_()) / inverse;
        double baseZ = (smoothZ - partialTick * player.m_20189_()) / inverse;
        player.f_19854_ = baseX;
        player.f_19855_ = baseY;
        player.f_19856_ = baseZ;
        player.f_19790_ = baseX;
        player.f_19791_ = baseY;
        player.f_19792_ = baseZ;
    }

    /**
     * Both field sets are aligned with the current position so nothing lags on release, and the
     * cache is seeded for the next engage.
     */
    private static void disengage(LocalPlayer player) {
        player.f_19854_ = player.m_20185_();
        player.f_19855_ = player.m_20186_();
        player.f_19856_ = player.m_20189_();
        player.f_19790_ = player.m_20185_();
        player.f_19791_ = player.m_20186_();
        player.f_19792_ = player.m_20189_();
        lastRenderX = player.m_20185_();
        lastRenderY = player.m_20186_();
        lastRenderZ = player.m_20189_();
        lastRenderValid = true;
        engaged = false;
        fading = false;
        smoothedSpeed = 0.0;
    }

    private static double distanceSqr(double deltaX, double deltaY, double deltaZ) {
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    /**
     * Unlike disengage, this leaves the player's fields alone and only invalidates the cache and
     * frame timing.
     */
    private static void reset() {
        engaged = false;
        fading = false;
        smoothedSpeed = 0.0;
        lastFrameNanos = -1L;
        lastRenderValid = false;
    }
}
