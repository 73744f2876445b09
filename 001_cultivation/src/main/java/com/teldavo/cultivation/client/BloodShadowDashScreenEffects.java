/*
 * Drives a client-side speed effect for the local player's cruise dashes: a widened FOV and a
 * radial-blur post pass whose strength eases in and out. Each rendered frame, onRenderLevelStage
 * advances a shared envelope and combines it with a speed response and a user scale. It then
 * builds, resizes or tears down one PostChain, and writes the strength into the chain's Strength
 * uniform before running it. onComputeFov reads the same envelope and strength. Failures set a
 * sticky flag that keeps blur off until onClientTick sees no world loaded or onResourceReload
 * runs.
 */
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
 * 血影冲刺的屏幕速度效果：FOV 抬高 + 径向模糊缓入缓出。
 *
 * <p>{@link #isLocalCruiseActive} 为真时包络淡入、为假时淡出；最终强度再乘以速度响应
 * 和 {@link #effectScale()}。模糊在 {@link #onRenderLevelStage} 里直接调用
 * {@code PostChain} 处理，每帧处理前把当前强度写进 {@code Strength} uniform。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodShadowDashScreenEffects {
    /**
     * Post-chain definition loaded by ensureChain; if it fails to load, blur stays off until the
     * failure flag is cleared.
     */
    private static final ResourceLocation BLUR_CHAIN = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "shaders/post/blood_dash_radial_blur.json");

    /** 满强度时 FOV 放大比例。 */
    private static final float FOV_BOOST = 0.11F;

    /** 模糊层满强度。 */
    private static final float BLUR_MAX_STRENGTH = 0.08F;

    /** 淡入/淡出时长。 */
    private static final long RAMP_IN_MS = 140L;
    private static final long RAMP_OUT_MS = 240L;

    private static final double TICKS_PER_SECOND = 20.0;
    /** 速度归一化基准——巡航速度（方块/秒）。 */
    private static final double CRUISE_SPEED_BLOCKS_PER_SECOND = 24.0;
    /** 速度响应的起点与满值，按相对巡航速度的比例计。 */
    private static final double SPEED_RESPONSE_START = 0.3;
    /**
     * The response ramps between START and FULL: below 0.3 × 24 = 7.2 blocks/s there is none, and
     * from 0.85 × 24 = 20.4 blocks/s it is full.
     */
    private static final double SPEED_RESPONSE_FULL = 0.85;

    /**
     * Non-null only between a successful ensureChain and the next closeChain; strengthUniform is
     * set and cleared together with it.
     */
    @Nullable
    private static PostChain blurChain;

    @Nullable
    private static Uniform strengthUniform;
    /**
     * Sticky: once set, ensureChain refuses to rebuild until onClientTick sees no world or
     * onResourceReload clears it.
     */
    private static boolean chainLoadFailed;
    /**
     * Window size the chain was last built or resized for; -1 means no chain, so any real window
     * size differs.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;

    /**
     * Fade progress in 0..1, changed only by advanceEnvelope; its smoothstepped value feeds
     * easedStrength.
     */
    private static float envelope;
    /**
     * Wall-clock time of the previous envelope step; -1 makes the next step use a zero interval.
     */
    private static long lastFrameMs = -1L;

    private BloodShadowDashScreenEffects() {
    }

    /**
     * 本地玩家处于第一人称、正在血影/烈焰冲刺巡航或雷遁巡航，且未被时停冻结时为真。
     */
    private static boolean isLocalCruiseActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        return player != null
                && minecraft.f_91073_ != null
                && minecraft.f_91066_.m_92176_().m_90612_()
                && (BloodShadowDashVisualHandler.isLocalPlayerCruiseDashing(player)
                    || FlameDashVisualHandler.isLocalPlayerCruiseDashing(player)
                    || ThunderCruiseClientState.isLocalPlayerCruising(player))
                && !TimeStasisClientEffects.isEntityVisuallyFrozen(player);
    }

    /** 画面速度效果开关 × 辅助功能设置中的效果缩放倍率。 */
    private static float effectScale() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The accessibility value only applies while the mod's config switch is on; otherwise the
        // result is 0 and both effects drop out.
        float accessibility = ((Double) minecraft.f_91066_.m_231924_().m_231551_()).floatValue();
        return ModClientConfig.bloodShadowDashSpeedFx() ? accessibility : 0.0F;
    }

    /**
     * 按帧间隔推进淡入淡出包络；单帧间隔最多按 200ms 计。
     */
    private static void advanceEnvelope() {
        long now = Util.m_137550_();
        if (lastFrameMs < 0L) lastFrameMs = now;
        // A long stall cannot jump the envelope by more than 200 ms, which already exceeds the
        // whole 140 ms fade-in. At 60 fps (about 16.7 ms), one step adds about 0.12, so full
        // strength takes roughly nine frames.
        float deltaMs = Math.min(200L, now - lastFrameMs);
        lastFrameMs = now;

        boolean active = isLocalCruiseActive();
        if (active) {
            envelope = Math.min(1.0F, envelope + deltaMs / (float) RAMP_IN_MS);
        } else {
            // Fade-out uses the longer 240 ms ramp, so leaving a cruise at full envelope takes
            // about 15 frames at 60 fps to reach 0.
            envelope = Math.max(0.0F, envelope - deltaMs / (float) RAMP_OUT_MS);
        }
    }

    /**
     * 速度响应因子——0 到 1，写进 {@link #easedStrength}。
     * 速度在巡航速度的 {@link #SPEED_RESPONSE_START} 到 {@link #SPEED_RESPONSE_FULL} 倍之间平滑过渡。
     */
    private static float speedResponse() {
        double speed = EscapeDashCameraSmoother.smoothedSpeedBlocksPerSecond();
        double ratio = speed / CRUISE_SPEED_BLOCKS_PER_SECOND;
        // Worked example: 13.8 blocks/s gives ratio 0.575, so t = (0.575 - 0.3) / 0.55 = 0.5, and
        // the smoothstep below returns 0.5.
        float t = (float) Mth.m_14008_((ratio - SPEED_RESPONSE_START)
                / (SPEED_RESPONSE_FULL - SPEED_RESPONSE_START), 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    /** 统一出口：包络 × 速度响应 × {@link #effectScale()}。 */
    private static float easedStrength() {
        float t = Mth.m_14036_(envelope, 0.0F, 1.0F);
        // The envelope goes through the same smoothstep so the fade starts and ends gently; an
        // envelope of 0.25 gives 0.15625.
        float eased = t * t * (3.0F - 2.0F * t);
        return eased * effectScale() * speedResponse();
    }

    // ------------------------------------------------------------------
    // FOV 放大：仅在包络大于 0 时生效。
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The envelope is only advanced in onRenderLevelStage, so this reads whatever value that
        // handler last left; at 0 the FOV is untouched.
        if (envelope <= 0.0F) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Same options check as isLocalCruiseActive, so the boost stops as soon as it fails, even
        // in the middle of a fade.
        if (!minecraft.f_91066_.m_92176_().m_90612_()) return;
        // fov ← fov × (1 + 0.11 × strength)，strength 已含速度响应与效果缩放。
        event.setFOV(event.getFOV() * (1.0 + FOV_BOOST * easedStrength()));
    }

    // ------------------------------------------------------------------
    // 径向模糊：每帧在世界渲染完成后调 PostChain.process(partialTick)。
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Advancing here ties the envelope to rendered world frames; the FOV handler only reads
        // it.
        advanceEnvelope();

        Minecraft minecraft = Minecraft.m_91087_();
        float strength = easedStrength();
        // Below 0.001 the blur is skipped, but the chain is kept while the envelope is still above
        // 0, so a brief dip during a fade does not rebuild it. It is closed once the fade has
        // fully ended.
        if (strength <= 0.001F || minecraft.f_91073_ == null || !minecraft.f_91066_.m_92176_().m_90612_()) {
            if (blurChain != null && envelope <= 0.0F) {
                closeChain();
            }
            return;
        }
        // A true result guarantees that both blurChain and strengthUniform are non-null past this
        // point; at full strength the uniform then receives 0.08, and at strength 0.5 it receives
        // 0.04.
        if (!ensureChain(minecraft)) return;

        // 把当前强度写进 'Strength' uniform。
        strengthUniform.m_5985_(BLUR_MAX_STRENGTH * strength);

        // 后处理期间关闭深度写入、混合与深度测试。
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        try {
            // Runs the chain with this frame's partial tick after the uniform was written; the
            // finally block undoes the state changes above whether or not this throws.
            blurChain.m_110023_(event.getPartialTick());
        } catch (Throwable throwable) {
            TeldavoCultivationMod.LOGGER.error(
                    "Blood Shadow Dash radial blur failed; disabling for this session", throwable);
            // Setting the flag before closing makes ensureChain return false on later frames
            // instead of rebuilding a chain that just threw.
            chainLoadFailed = true;
            closeChain();
        } finally {
            // 重新绑定主 render target 作为写入目标。
            minecraft.m_91385_().m_83947_(true);
            // 恢复深度写入、深度测试与混合。
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled; the reset below runs whenever no world is loaded.
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            // Clearing the failure flag lets the next world retry loading the chain, and
            // lastFrameMs = -1 makes its first envelope step zero.
            envelope = 0.0F;
            lastFrameMs = -1L;
            closeChain();
            chainLoadFailed = false;
        }
    }

    /**
     * Drops the chain and the failure flag so the next frame that needs blur rebuilds it from the
     * reloaded resources.
     */
    public static void onResourceReload() {
        closeChain();
        chainLoadFailed = false;
    }

    private static boolean ensureChain(Minecraft minecraft) {
        if (chainLoadFailed) return false;
        // The window size is read on every call, so a resize is noticed on the next frame that
        // needs blur.
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        if (blurChain == null) {
            PostChain chain = null;
            try {
                chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(),
                        minecraft.m_91385_(), BLUR_CHAIN);
                // The new chain is sized before the uniform lookup and is kept only if a Strength
                // uniform exists; otherwise it is closed and blur is disabled.
                chain.m_110025_(width, height);
                strengthUniform = findStrengthUniform(chain);
                if (strengthUniform == null) {
                    // Safe gate: no working Strength uniform, no blur.
                    TeldavoCultivationMod.LOGGER.warn(
                            "Blood Shadow Dash blur strength uniform unavailable; blur disabled");
                    chain.close();
                    chainLoadFailed = true;
                    return false;
                }
                blurChain = chain;
                chainWidth = width;
                chainHeight = height;
            } catch (Exception exception) {
                TeldavoCultivationMod.LOGGER.warn("Blood Shadow Dash radial blur unavailable", exception);
                // Any exception during construction, sizing or lookup leaves no chain and no
                // uniform, and blocks retries through chainLoadFailed.
                chainLoadFailed = true;
                if (chain != null) chain.close();
                blurChain = null;
                strengthUniform = null;
                return false;
            }
        } else if (width != chainWidth || height != chainHeight) {
            try {
                // Only a changed window size triggers a resize; a failure here disables blur the
                // same way a load failure does.
                blurChain.m_110025_(width, height);
                chainWidth = width;
                chainHeight = height;
            } catch (Throwable throwable) {
                TeldavoCultivationMod.LOGGER.error(
                        "Blood Shadow Dash radial blur resize failed; disabling", throwable);
                chainLoadFailed = true;
                closeChain();
                return false;
            }
        }
        // True only when a chain exists, which on every path here also means its uniform was
        // found.
        return blurChain != null;
    }

    /**
     * 在 PostChain 里找 blur pass 的 'Strength' uniform,用于逐帧写入强度。
     * <br/>
     * PostChain 的 passes 字段是私有的,通过反射读取。
     * 找不到 uniform 时返回 null,调用方据此不启用 blur。
     */
    @Nullable
    private static Uniform findStrengthUniform(PostChain chain) {
        // Reads the chain's pass list through the named private field; the first pass that has a
        // Strength uniform wins, and later passes are ignored.
        try {
            java.lang.reflect.Field field = ObfuscationReflectionHelper.findField(
                    PostChain.class, "f_110009_");
            List<?> passes = (List<?>) field.get(chain);
            for (Object entry : passes) {
                if (entry instanceof PostPass postPass) {
                    Uniform strength = postPass.m_110074_().m_108952_("Strength");
                    if (strength != null) return strength;
                }
            }
            return null;
        } catch (Throwable throwable) {
            // Any failure, including a missing field, yields null, which ensureChain treats as
            // blur disabled.
            TeldavoCultivationMod.LOGGER.debug(
                    "Blood Shadow Dash blur strength uniform unreachable; using threshold gate", throwable);
            return null;
        }
    }

    private static void closeChain() {
        // Resetting the size to -1 forces a full build rather than a resize the next time
        // ensureChain runs.
        if (blurChain != null) blurChain.close();
        blurChain = null;
        strengthUniform = null;
        chainWidth = -1;
        chainHeight = -1;
    }
}
