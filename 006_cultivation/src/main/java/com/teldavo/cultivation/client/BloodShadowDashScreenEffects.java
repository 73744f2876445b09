package com.teldavo.cultivation.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModClientConfig;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Radial screen blur and field-of-view boost for the local player's own
 * first-person view while a cruise dash (blood-shadow, flame or thunder) is
 * active.
 * <p>
 * The blur is a full-screen PostChain
 * ({@code shaders/post/blood_dash_radial_blur.json}) rendered on
 * {@link RenderLevelStageEvent.Stage#AFTER_LEVEL}. Both the FOV boost and the
 * blur strength follow an eased activation envelope and are scaled by the
 * smoothed actual travel speed, so a just-cast dash starts near zero and ramps
 * up as the player accelerates.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodShadowDashScreenEffects {
    private static final ResourceLocation BLUR_CHAIN = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "shaders/post/blood_dash_radial_blur.json");

    /** Fractional FOV increase at full strength. */
    private static final float FOV_BOOST = 0.11f;
    /** Peak radial-blur strength fed into the blur shader. */
    private static final float BLUR_MAX_STRENGTH = 0.08f;
    /**
     * Envelope rises 0 to 1 in 140 ms while active and falls 1 to 0 in 240 ms when not.
     */
    private static final long RAMP_IN_MS = 140;
    private static final long RAMP_OUT_MS = 240;
    private static final double TICKS_PER_SECOND = 20.0D;
    /**
     * Ratio to 24 blocks/s. The effect starts at 0.30 (7.2 b/s) and is full at 0.85 (20.4 b/s).
     */
    private static final double CRUISE_SPEED_BLOCKS_PER_SECOND = 24.0D;
    private static final double SPEED_RESPONSE_START = 0.30D;
    private static final double SPEED_RESPONSE_FULL = 0.85D;

    @Nullable
    private static PostChain blurChain;
    @Nullable
    private static Uniform strengthUniform;
    private static boolean chainLoadFailed;
    /**
     * -1 means no sized chain, so any real window size counts as changed.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;

    /** 0 = inactive, 1 = full boost. Eased toward {@link #isLocalCruiseActive()} every rendered frame. */
    private static float envelope;
    /**
     * -1 means no frame seen yet, so the first frame gets dt 0.
     */
    private static long lastFrameMs = -1L;

    private BloodShadowDashScreenEffects() {
    }

    private static boolean isLocalCruiseActive() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return false;
        if (!mc.f_91066_.m_92176_().m_90612_()) return false;
        // driven by the locally predicted cruise-dash flags of each ability
        boolean casting = BloodShadowDashVisualHandler.isLocalPlayerCruiseDashing(player)
                || FlameDashVisualHandler.isLocalPlayerCruiseDashing(player)
                || ThunderCruiseClientState.isLocalPlayerCruising(player);
        if (!casting) return false;
        // a visually frozen player gets no boost
        if (TimeStasisClientEffects.isEntityVisuallyFrozen(player)) return false;
        return true;
    }

    /** Option slider scale, or 0 when the effect is disabled in the client config. */
    private static float effectScale() {
        Minecraft mc = Minecraft.m_91087_();
        float slider = mc.f_91066_.m_231924_().m_231551_().floatValue();
        return ModClientConfig.bloodShadowDashSpeedFx() ? slider : 0.0f;
    }

    /** Smooths {@link #envelope} toward the active/inactive target once per rendered frame. */
    private static void advanceEnvelope() {
        long now = Util.m_137550_();
        if (lastFrameMs < 0L) {
            lastFrameMs = now;
        }
        // Capped at 200 ms, so after a stall one frame lowers the envelope by at most 200/240 ≈
        // 0.83. Rising, that same cap still reaches full in one frame.
        float dt = Math.min(200L, now - lastFrameMs);
        lastFrameMs = now;
        boolean active = isLocalCruiseActive();
        if (active) {
            envelope = Math.min(1.0f, envelope + dt / (float) RAMP_IN_MS);
        } else {
            envelope = Math.max(0.0f, envelope - dt / (float) RAMP_OUT_MS);
        }
    }

    /**
     * Smoothstep of the smoothed local travel speed relative to the cruise
     * speed, so the effect ramps with actual movement rather than with
     * activation alone.
     */
    private static float speedResponse() {
        double speed = EscapeDashCameraSmoother.smoothedSpeedBlocksPerSecond();
        double ratio = speed / CRUISE_SPEED_BLOCKS_PER_SECOND;
        // E.g. 15 b/s gives ratio 0.625, t = (0.625 − 0.3) / 0.55 ≈ 0.59, and smoothstep ≈ 0.35 ×
        // 1.82 ≈ 0.64.
        float t = (float) Mth.m_14008_((ratio - SPEED_RESPONSE_START) / (SPEED_RESPONSE_FULL - SPEED_RESPONSE_START), 0.0D, 1.0D);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float easedStrength() {
        float t = Mth.m_14036_(envelope, 0.0f, 1.0f);
        // Smoothstep of the envelope, then scaled by the slider and by the speed response.
        float base = t * t * (3.0f - 2.0f * t);
        return base * effectScale() * speedResponse();
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The envelope advances only in the render-stage handler, so this uses the value from the
        // last rendered frame.
        if (envelope <= 0.0f) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.f_91066_.m_92176_().m_90612_()) return;
        float strength = easedStrength();
        // E.g. full strength turns 70 into 70 × 1.11 = 77.7.
        event.setFOV(event.getFOV() * (1.0 + FOV_BOOST * strength));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Advance before the strength check, so the envelope still decays on frames where strength
        // is zero.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        advanceEnvelope();
        Minecraft mc = Minecraft.m_91087_();
        float strength = easedStrength();
        // The chain is kept while the envelope is above 0, even at near-zero strength, so a brief
        // dip doesn't rebuild it; it closes only once the envelope reaches 0.
        if (strength <= 0.001f || mc.f_91073_ == null || !mc.f_91066_.m_92176_().m_90612_()) {
            if (blurChain != null && envelope <= 0.0f) {
                closeChain();
            }
            return;
        }
        // A true result implies strengthUniform is set, since ensureChain closes and fails when
        // the uniform is missing.
        if (!ensureChain(mc)) return;
        strengthUniform.m_5985_(BLUR_MAX_STRENGTH * strength);
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        // any failure while running the blur pass disables it for the rest of
        // the session; the main target and render state are restored either way
        try {
            blurChain.m_110023_(event.getPartialTick());
        } catch (Throwable t) {
            TeldavoCultivationMod.LOGGER.error("Blood Shadow Dash radial blur failed; disabling for this session", t);
            chainLoadFailed = true;
            closeChain();
        } finally {
            mc.m_91385_().m_83947_(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // No level: reset everything, including the failure flag, so the next world retries
        // building the chain.
        if (mc.f_91073_ == null) {
            envelope = 0.0f;
            lastFrameMs = -1L;
            closeChain();
            chainLoadFailed = false;
        }
    }

    /** Drops the chain and clears the failure flag so it is rebuilt on next use. */
    public static void onResourceReload() {
        closeChain();
        chainLoadFailed = false;
    }

    private static boolean ensureChain(Minecraft mc) {
        // After a failure there is no retry until a level unload or onResourceReload clears the
        // flag.
        if (chainLoadFailed) return false;
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        if (blurChain == null) {
            PostChain chain = null;
            try {
                // Held in a local so it can still be closed if sizing or the uniform lookup
                // throws.
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), BLUR_CHAIN);
                chain.m_110025_(width, height);
                strengthUniform = findStrengthUniform(chain);
                // Without the uniform the strength can't be set, so the chain is closed and the
                // blur disabled.
                if (strengthUniform == null) {
                    TeldavoCultivationMod.LOGGER.warn("Blood Shadow Dash blur strength uniform unavailable; blur disabled");
                    chain.close();
                    chainLoadFailed = true;
                    return false;
                }
                blurChain = chain;
                chainWidth = width;
                chainHeight = height;
            } catch (Exception ex) {
                TeldavoCultivationMod.LOGGER.error("Blood Shadow Dash radial blur unavailable", ex);
                chainLoadFailed = true;
                if (chain != null) chain.close();
                blurChain = null;
                strengthUniform = null;
                return false;
            }
        } else if (width != chainWidth || height != chainHeight) {
            // a failed resize disables the blur for the rest of the session
            try {
                blurChain.m_110025_(width, height);
                chainWidth = width;
                chainHeight = height;
            } catch (Throwable t) {
                TeldavoCultivationMod.LOGGER.error("Blood Shadow Dash radial blur resize failed; disabling", t);
                chainLoadFailed = true;
                closeChain();
                return false;
            }
        }
        return blurChain != null;
    }

    /** Finds the first pass uniform named "Strength" on the loaded chain, or null if it cannot be reached. */
    @Nullable
    private static Uniform findStrengthUniform(PostChain chain) {
        try {
            java.lang.reflect.Field field =
                    ObfuscationReflectionHelper.findField(PostChain.class, "f_110009_");
            List<?> passes = (List<?>) field.get(chain);
            for (Object pass : passes) {
                if (pass instanceof PostPass postPass) {
                    // The first pass exposing a Strength uniform wins.
                    Uniform uniform = postPass.m_110074_().m_108952_("Strength");
                    if (uniform != null) return uniform;
                }
            }
        } catch (Throwable t) {
            TeldavoCultivationMod.LOGGER.debug("Blood Shadow Dash blur strength uniform unreachable; using threshold gate", t);
        }
        return null;
    }

    private static void closeChain() {
        if (blurChain != null) {
            blurChain.close();
            blurChain = null;
        }
        // Uniform and sizes are reset even when no chain exists, so the next ensureChain rebuilds
        // from scratch.
        strengthUniform = null;
        chainWidth = -1;
        chainHeight = -1;
    }
}
