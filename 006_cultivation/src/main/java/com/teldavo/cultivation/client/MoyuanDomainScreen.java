/*
 * Runs a full-screen post-process shader over the finished level for Moyuan domain and heaven
 * casts. Each AFTER_LEVEL, non-shadow frame, render sets a strength from nearby domain casts and
 * finds the nearest heaven cast in its active age window. With neither, the chain is closed.
 * Otherwise ready lazily builds the chain and finds its uniforms, then render fills them and runs
 * the chain. Every field is static and shared. Any load or run failure sets failed, which blocks
 * rendering until reload runs on a client tick with no level loaded.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MoyuanDomainScreen {
    private static PostChain chain;
    private static Uniform strength;
    private static EffectInstance effect;
    private static int width;
    private static int height;
    /**
     * Once set, render stops early each frame until reload clears it.
     */
    private static boolean failed;
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "shaders/post/moyuan_domain.json");

    private static void close() {
        if (chain != null) chain.close();
        chain = null;
        strength = null;
        effect = null;
    }

    public static void reload() {
        close();
        failed = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Resetting only while no level is loaded gives a failed shader another try after leaving
        // a world.
        if (event.phase == TickEvent.Phase.END
                && Minecraft.m_91087_().f_91073_ == null) {
            reload();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || ShaderRenderPass.isShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || failed) return;
        RenderTarget target = minecraft.m_91385_();
        float amount = 0.0F;
        Vec3 camera = event.getCamera().m_90583_();
        // The 49-block box covers a domain at its full 48-block radius plus margin.
        AABB union = new AABB(camera, camera).m_82400_(49.0D);
        for (MoyuanCastEntity cast : minecraft.f_91073_.m_6443_(MoyuanCastEntity.class, union,
                candidate -> candidate.originatingSpell() == Spell.MOYUAN_DOMAIN)) {
            // The radius grows linearly from age 11 to 33: at age 22 it is (22 - 11) / 22 * 48 =
            // 24, clamped to [0, 48].
            double radius = Math.min(48.0F, Math.max(0.0F,
                    (cast.age() + event.getPartialTick() - 11.0F) / 22.0F * 48.0F));
            double distance = camera.m_82554_(cast.m_20182_().m_82520_(0.0D, 1.125D, 0.0D));
            // Strength ramps over the 4 blocks inside the edge, measured from a point 1.125 above
            // the cast: radius 48 at distance 46 gives 0.5. The strongest cast wins.
            amount = Math.max(amount, (float) Mth.m_14008_((radius - distance) / 4.0D, 0.0D, 1.0D));
        }
        // Only heaven casts aged 33 to 201 count, and the one nearest the camera by squared
        // distance is used.
        MoyuanCastEntity heaven = minecraft.f_91073_.m_6443_(MoyuanCastEntity.class,
                new AABB(camera, camera).m_82400_(160.0D), candidate ->
                        candidate.originatingSpell() == Spell.MOYUAN_HEAVEN
                                && candidate.age() >= 33 && candidate.age() < 202).stream()
                .min(Comparator.comparingDouble(candidate ->
                        candidate.m_20182_().m_82557_(camera))).orElse(null);
        // Closing frees the chain when nothing is visible, so the next effect rebuilds it.
        if (amount < 0.001 && heaven == null) {
            close();
            return;
        }
        try (LateEffectRenderState state = new LateEffectRenderState()) {
            LateEffectRenderState.prepareTarget();
            // m_83947_(false) here is paired with m_83947_(true) on both exit paths below.
            target.m_83947_(false);
            if (!ready(minecraft)) {
                target.m_83947_(true);
                return;
            }
            strength.m_5985_(amount);
            // Cast time in seconds: age 40 with no partial tick gives 2.0.
            double heavenTime = heaven == null ? 0.0D : (heaven.age() + event.getPartialTick()) / 20.0D;
            effect.m_108960_("Refraction").m_5985_(heaven == null ? 0.0F
                    : (float) MoyuanHeaven.fade(heavenTime));
            effect.m_108960_("CastTime").m_5985_((float) heavenTime);
            for (int index = 0; index < 3; index++) {
                AbstractUniform uniform = effect.m_108960_("Shell" + index);
                // Off-screen placeholder until a visible shell is projected
                uniform.m_5805_(-10.0F, -10.0F, 0.001F, 0.001F);
                if (heaven == null) continue;
                double grow = MoyuanHeaven.grow(heavenTime) * 2.0D;
                // Shells 0, 1 and 2 use radii 27, 31, 35 and centre offsets -8 + 17 = 9, 30 + 16 =
                // 46 and 68 + 17 = 85, all scaled by grow.
                double shellRadius = index == 0 ? 27.0D : index == 1 ? 31.0D : 35.0D;
                double thickness = index == 1 ? 32.0D : 34.0D;
                double z = (index == 0 ? -8.0D : index == 1 ? 30.0D : 68.0D)
                        + thickness * 0.5D;
                Vec3 local = MoyuanHeaven.tip(heavenTime)
                        .m_82520_(0.0D, 0.0D, z * grow);
                Vec3 worldPoint = MoyuanHeaven.world(local, heaven.m_20182_(),
                        heaven.m_146908_());
                Vec3 relative = worldPoint.m_82546_(camera);
                // The camera-relative point is turned into view space by the conjugate of the
                // camera rotation, then projected.
                Vector3f point = new Vector3f((float) relative.f_82479_,
                        (float) relative.f_82480_, (float) relative.f_82481_)
                        .rotate(new Quaternionf(event.getCamera().m_253121_()).conjugate());
                Vector4f view = new Vector4f(point, 1.0F).mul(event.getProjectionMatrix());
                // Behind the camera: keep the placeholder
                if (view.w <= 0.01F) continue;
                // The screen radius comes from projecting points offset by this amount; shell 1
                // with grow 1 gives (31 + 7) / 16 = 2.375.
                float radius = (float) ((shellRadius + 7.0D) * grow / 16.0D);
                Vector4f xPoint = new Vector4f(point.x + radius, point.y, point.z, 1.0F)
                        .mul(event.getProjectionMatrix());
                Vector4f yPoint = new Vector4f(point.x, point.y + radius, point.z, 1.0F)
                        .mul(event.getProjectionMatrix());
                // The centre goes from clip space to 0..1 screen coordinates; the half extents are
                // the projected offset distances, kept at least 0.0001.
                uniform.m_5805_(view.x / view.w * 0.5F + 0.5F,
                        view.y / view.w * 0.5F + 0.5F,
                        Math.max(0.0001F, Math.abs(xPoint.x / xPoint.w - view.x / view.w) * 0.5F),
                        Math.max(0.0001F, Math.abs(yPoint.y / yPoint.w - view.y / view.w) * 0.5F));
            }
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            try {
                // A throw here disables the effect through failed instead of propagating into the
                // frame.
                chain.m_110023_(event.getPartialTick());
            } catch (Throwable throwable) {
                failed = true;
                close();
                TeldavoCultivationMod.LOGGER.error("Moyuan domain cosmetic post-process disabled", throwable);
            } finally {
                // Runs on success or failure, restoring the target setting and applying a new
                // BlendMode.
                target.m_83947_(true);
                new BlendMode().m_85526_();
            }
        }
    }

    /**
     * Builds the chain at the current target size on first use, keeping the first pass effect that
     * has a Strength uniform, and throws if none does. Later calls only resize when the target
     * size has changed. Any throwable marks the effect failed, releases it, logs and returns
     * false.
     */
    private static boolean ready(Minecraft minecraft) {
        try {
            int targetWidth = minecraft.m_91385_().f_83915_;
            int targetHeight = minecraft.m_91385_().f_83916_;
            if (chain == null) {
                chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(),
                        minecraft.m_91385_(), RESOURCE);
                chain.m_110025_(targetWidth, targetHeight);
                width = targetWidth;
                height = targetHeight;
                // PostChain's pass list is private
                Field field = ObfuscationReflectionHelper.findField(PostChain.class, "f_110009_");
                for (Object item : (List<?>) field.get(chain)) {
                    if (!(item instanceof PostPass pass)) continue;
                    Uniform uniform = pass.m_110074_().m_108952_("Strength");
                    if (uniform != null) {
                        strength = uniform;
                        effect = pass.m_110074_();
                        break;
                    }
                }
                if (strength == null) throw new IllegalStateException("Domain strength uniform missing");
            } else if (targetWidth != width || targetHeight != height) {
                chain.m_110025_(targetWidth, targetHeight);
                width = targetWidth;
                height = targetHeight;
            }
            return true;
        } catch (Throwable throwable) {
            failed = true;
            close();
            TeldavoCultivationMod.LOGGER.error("Moyuan domain cosmetic shader unavailable", throwable);
            return false;
        }
    }
}
