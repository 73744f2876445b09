/*
 * Client-side setup for the Qingyuan art: it registers the cast and blade entity renderers, loads
 * models and other assets on a background thread while textures preload through the texture
 * manager, registers two optional shaders, and draws the weapon item. The two loading paths meet
 * in ready(), and the weapon and cast drawing paths check it, so neither draws until the asset
 * future has succeeded and the texture flag has flipped. The shader fields are cleared and
 * refilled on each shader registration. Client setup turns QingyuanVertices off when any of three
 * listed mods is present.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.OptionalShaders;
import com.teldavo.cultivation.client.renderer.FixedSwordFrame;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.util.ModThreads;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class QingyuanClient {
    private QingyuanClient() {}

    /**
     * Builds an id in the mod namespace under the qingyuan folder, so "weapon.png" becomes
     * teldavo_cultivation:qingyuan/weapon.png.
     */
    public static ResourceLocation asset(String file) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingyuan/" + file);
    }

    /** Rigs loaded lazily on first access. */
    private static final class Models {
        /**
         * The rig loads when this holder class is first touched, and ASSETS touches it on the
         * background thread.
         */
        static final MoyuanPose.Rig WEAPON = MoyuanPose.loadResource(
                "/assets/teldavo_cultivation/qingyuan/weapon.json");
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(QingyuanContent.CAST.get(), CastRenderer::new);
        event.registerEntityRenderer(QingyuanContent.BLADE.get(), QingyuanBladeRenderer::new);
    }

    /**
     * Starts as soon as QingyuanClient is initialized and runs on ModThreads.BACKGROUND. Any
     * exception in the chain is logged and turns the result into false, so ready() stays false
     * instead of the failure propagating.
     */
    private static final CompletableFuture<Boolean> ASSETS = CompletableFuture.supplyAsync(() -> {
        // The call exists only to force Models to initialize and load the rig.
        Models.WEAPON.hashCode();
        MoyuanPose.body();
        for (int configuration : new int[]{0, 1, 2, 3, 5, 6, 7}) QingyuanPose.host(configuration);
        QingyuanEffects.preload();
        QingyuanBladeRenderer.preload();
        return true;
    }, ModThreads.BACKGROUND).exceptionally(error -> {
        LogUtils.getLogger().warn("Cannot load Qingyuan models", error);
        return false;
    });
    /**
     * Set once, from a render call, after texture preloading finishes; it is volatile so any
     * thread calling ready() sees the write.
     */
    private static volatile boolean texturesReady;

    /**
     * getNow(false) yields false while the asset future is still running, so this check never
     * blocks.
     */
    public static boolean ready() { return texturesReady && ASSETS.getNow(false); }

    private static void preloadTextures() {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        ArrayList<CompletableFuture<Void>> jobs = new ArrayList<>();
        // Each name becomes a .png under the qingyuan folder and is preloaded on the shared
        // background executor. The futures are collected so they can be waited on together.
        for (String name : new String[]{"core_atlas", "escape_atlas", "flow_atlas", "flying_sword", "puppet", "twin_atlas", "ward_atlas", "ward_jade", "weapon", "wheel_jade", "white", "wings", "wings_emissive", "wings_surface"}) jobs.add(textures.m_118501_(asset(name + ".png"), Util.m_183991_()));
        CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new)).whenComplete((unused, error) -> {
            if (error != null) LogUtils.getLogger().warn("Cannot preload Qingyuan textures", error);
            // The flag is set even when a texture failed, so a bad file is logged but does not
            // hold back rendering. The hop to the client thread and then into a render call makes
            // the flag flip on the render thread.
            Minecraft.m_91087_().execute(() -> com.mojang.blaze3d.systems.RenderSystem.recordRenderCall(() -> texturesReady = true));
        });
    }

    @SubscribeEvent
    public static void setup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
        QingyuanFields.preload();
        // Texture preloading goes through enqueueWork so it runs on the main thread rather than
        // the parallel setup thread, while fields preload directly here.
        event.enqueueWork(QingyuanClient::preloadTextures);
        net.minecraftforge.fml.ModList mods = net.minecraftforge.fml.ModList.get();
        // Custom vertex output is turned off when any of the three listed mods is loaded.
        QingyuanVertices.enabled = !mods.isLoaded("oculus")
                && !mods.isLoaded("embeddium") && !mods.isLoaded("rubidium");
    }

    @SubscribeEvent
    public static void shaders(net.minecraftforge.client.event.RegisterShadersEvent event) {
        // Both fields are cleared first, so if OptionalShaders does not deliver a shader on this
        // registration they hold null rather than a shader from an earlier load.
        QingyuanFxMaterial.shader = null;
        QingyuanFxMaterial.lightShader = null;
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "qingyuan_flow"),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_,
                shader -> QingyuanFxMaterial.shader = shader);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "qingyuan_light"),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_,
                shader -> QingyuanFxMaterial.lightShader = shader);
    }

    public static void drawWeapon(PoseStack pose, MultiBufferSource buffers, int light) {
        // Nothing is drawn until assets and textures are ready. The weapon's idle animation is
        // sampled at time zero, so it always appears in the same pose.
        if (!ready()) return;
        QingyuanMesh.draw(Models.WEAPON, MoyuanPose.sample(Models.WEAPON, "idle", 0f),
                pose, buffers.m_6299_(RenderType.m_110458_(asset("weapon.png"))),
                light, OverlayTexture.f_118083_, 1f);
    }

    public static final class WeaponRenderer extends BlockEntityWithoutLevelRenderer {
        public WeaponRenderer() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        @Override
        public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay) {
            // Item frames get their own placement through FixedSwordFrame and return early. Every
            // other context shares the centred translate below, and each path pops exactly what it
            // pushed.
            if (context == ItemDisplayContext.FIXED) {
                pose.m_85836_();
                FixedSwordFrame.fromPositiveY(pose, -0.244375f, 1.9875f);
                drawWeapon(pose, buffers, light);
                pose.m_85849_();
                return;
            }
            pose.m_85836_();
            pose.m_85837_(0.5, 0.25, 0.5);
            // GUI icons are rotated by -35 degrees, shrunk to 0.38 and moved down 0.65 in scaled
            // units. Dropped items use a scale of 0.45 and all other contexts 0.8.
            if (context == ItemDisplayContext.GUI) {
                pose.m_252781_(Axis.f_252403_.m_252977_(-35f));
                pose.m_85841_(0.38f, 0.38f, 0.38f);
                pose.m_85837_(0, -0.65, 0);
            } else if (context == ItemDisplayContext.GROUND) {
                pose.m_85841_(0.45f, 0.45f, 0.45f);
            } else {
                pose.m_85841_(0.8f, 0.8f, 0.8f);
            }
            drawWeapon(pose, buffers, light);
            pose.m_85849_();
        }
    }

    public static final class CastRenderer extends EntityRenderer<QingyuanCast> {
        public CastRenderer(EntityRendererProvider.Context context) { super(context); }
        @Override public ResourceLocation m_5478_(QingyuanCast cast) {
            return QingyuanClient.asset("flying_sword.png");
        }
        /**
         * Visibility rests only on the cast's own distance check with the given offsets; the
         * frustum is not consulted.
         */
        @Override public boolean m_5523_(QingyuanCast cast, Frustum frustum, double x, double y, double z) {
            return cast.m_6000_(x, y, z);
        }
        @Override public void m_7392_(QingyuanCast cast, float yaw, float partial, PoseStack pose,
                                      MultiBufferSource buffers, int light) {
            // A cast whose owner is not resolved, or one seen before assets are ready, is skipped.
            if (cast.owner() == null || !QingyuanClient.ready()) return;
            QingyuanEffects.draw(cast, partial, pose, buffers, light);
        }
    }
}
