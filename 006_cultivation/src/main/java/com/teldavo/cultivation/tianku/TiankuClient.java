/*
 * Sets up client rendering for the Tianku entities. On the mod bus it registers renderers for the
 * boss, disciple, cast and soul types, queues TiankuFx.warm during client setup, and adds the
 * TiankuSkinArms layer to every player skin renderer and to the wandering cultivator renderer.
 * Body animates from the first owned cast whose controlsBody is true, so that cast's synced age
 * drives the skeleton in step with the server timeline. Cast hands all drawing to TiankuFx. Soul
 * draws a cached look-alike entity of the type that each banner names.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DunGuangClientState;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.client.renderer.CultivatorOverheadRenderer;
import com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** 天骷相关实体的客户端渲染与图层注册。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TiankuClient {
    public static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "tianku/body.png");

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Boss and disciple share one renderer, which branches on leader() to choose rig and arms.
        event.registerEntityRenderer(TiankuContent.BOSS.get(), Body::new);
        event.registerEntityRenderer(TiankuContent.DISCIPLE.get(), Body::new);
        event.registerEntityRenderer(TiankuContent.CAST.get(), Cast::new);
        event.registerEntityRenderer(TiankuContent.SOUL.get(), Soul::new);
    }

    /**
     * enqueueWork runs the warm-up on the main thread, after the parallel setup phase.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent event) { event.enqueueWork(TiankuFx::warm); }

    @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers event) {
        // Skins without a renderer are skipped, and the NPC renderer gets the same arm layer only
        // if it is registered.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new TiankuSkinArms.Layer<>((RenderLayerParent) renderer));
        }
        WanderingCultivatorRenderer npc = event.getRenderer(ModEntities.WANDERING_CULTIVATOR.get());
        if (npc != null) npc.m_115326_(new TiankuSkinArms.Layer<>(npc));
    }

    /** 返回当前驱动该实体骨架动画的施放实体，没有则为 null。 */
    public static TiankuCast animation(LivingEntity entity) {
        // Avatar casts return false from controlsBody, so an avatar alone leaves the body on walk
        // or idle.
        return TiankuCombat.owned(entity).stream().filter(TiankuCast::controlsBody)
                .findFirst().orElse(null);
    }

    public static class Body extends EntityRenderer<TiankuEntity> {
        /**
         * The 0.5 is the shadow radius inherited from EntityRenderer.
         */
        public Body(EntityRendererProvider.Context context) { super(context); f_114477_ = 0.5f; }
        @Override public ResourceLocation m_5478_(TiankuEntity entity) { return BODY; }

        @Override
        public void m_7392_(TiankuEntity entity, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            // Nothing is drawn while the entity is invisible or while its DunGuang state is
            // active, and the overhead renderer is skipped too.
            if (entity.m_20145_() || DunGuangClientState.isActive(entity.m_19879_())) return;
            TiankuCast cast = animation(entity);
            // 没有施放实体时按移动速度在行走与待机动画之间选择。
            String clip = cast == null ? entity.f_267362_.m_267731_() > 0.03f ? "walk" : "idle"
                    : TiankuRules.clip(cast.originatingSpell());
            // Using the cast's age plus partial keeps the clip aligned with the cast's timeline;
            // without a cast, the entity's own tick count drives walk or idle.
            float time = cast == null ? entity.f_19797_ + partial : cast.age() + partial;
            // Death overrides every other clip and restarts its timing from the death counter.
            if (entity.f_20919_ > 0) { clip = "death"; time = entity.f_20919_ + partial; }
            pose.m_85836_();
            // The model faces the opposite way, so yaw is 180 minus the interpolated body
            // rotation.
            pose.m_252781_(Axis.f_252436_.m_252977_(180 - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)));
            // Leaders use the full body rig with the banner or the unarmed rig without it; members
            // use the member rig.
            var rig = entity.leader() ? entity.showsBanner() ? TiankuRig.body() : TiankuRig.unarmed() : TiankuRig.member();
            var bones = MoyuanPose.sample(rig, clip, time);
            // Members are drawn without lower arms because TiankuSkinArms draws those separately
            // below. Soul state switches to a second render type built from the same texture and
            // draws at 0.35 alpha instead of 1.
            MoyuanMesh.draw(entity.leader() ? rig : TiankuSkinArms.withoutLowerArms(rig), bones, pose,
                    buffer.m_6299_(entity.isNpcSoulState() ? RenderType.m_110473_(BODY)
                            : RenderType.m_110458_(BODY)), light, OverlayTexture.f_118083_,
                    entity.isNpcSoulState() ? 0.35f : 1f);
            if (!entity.leader()) {
                TiankuSkinArms.draw(entity, bones, false, pose, buffer, light,
                        entity.isNpcSoulState() ? 0.35f : 1f);
                pose.m_85836_();
                // The held item is placed at the hand_r bone's matrix and turned -90 degrees,
                // inside its own push and pop so the rotation does not leak into the outer pose.
                pose.m_252931_(bones[TiankuRig.bone("hand_r")]);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90));
                Minecraft.m_91087_().m_91291_().m_269128_(entity.m_21205_(),
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_,
                        pose, buffer, entity.m_9236_(), entity.m_19879_());
                pose.m_85849_();
            }
            pose.m_85849_();
            CultivatorOverheadRenderer.render(entity, pose, buffer);
        }
    }

    public static class Cast extends EntityRenderer<TiankuCast> {
        public Cast(EntityRendererProvider.Context context) { super(context); }
        @Override public ResourceLocation m_5478_(TiankuCast cast) { return BODY; }
        /**
         * Culling ignores the frustum and defers entirely to the cast's own distance check.
         */
        @Override public boolean m_5523_(TiankuCast cast, Frustum frustum,
                                              double x, double y, double z) { return cast.m_6000_(x, y, z); }

        @Override
        public void m_7392_(TiankuCast cast, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            TiankuFx.draw(cast, partial, pose, buffer);
        }
    }

    public static class Soul extends EntityRenderer<BannerSoul> {
        /**
         * The weak keys let a banner's visual be dropped once the banner itself is no longer
         * referenced; each banner builds its visual only once.
         */
        private final Map<BannerSoul, Entity> cache = new WeakHashMap<>();
        public Soul(EntityRendererProvider.Context context) { super(context); f_114477_ = .3f; }
        @Override public ResourceLocation m_5478_(BannerSoul banner) { return BODY; }

        @Override
        public void m_7392_(BannerSoul banner, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            Entity visual = cache.computeIfAbsent(banner, key -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                        ResourceLocation.m_135820_(key.visualType()));
                // For the player type, a RemotePlayer is built from the saved profile. Without a
                // saved profile, it gets a UUID derived from the banner's UUID string, so the same
                // banner always yields the same identity, and the name BannerSoul. Its skin comes
                // from the client skin manager.
                if (type == EntityType.f_20532_) {
                    GameProfile profile = NbtUtils.m_129228_(key.visualProfile());
                    if (profile == null) profile = new GameProfile(
                            UUID.nameUUIDFromBytes(key.m_20148_().toString()
                                    .getBytes(StandardCharsets.UTF_8)), "BannerSoul");
                    GameProfile saved = profile;
                    return new RemotePlayer((ClientLevel) key.m_9236_(), saved) {
                        @Override public ResourceLocation m_108560_() {
                            return Minecraft.m_91087_().m_91109_().m_240306_(saved);
                        }
                    };
                }
                // An unknown type, or the soul type itself, falls back to a fixed type so the
                // renderer never tries to draw a soul as a soul.
                if (type == null || type == TiankuContent.SOUL.get()) type = EntityType.f_20524_;
                Entity created = type.m_20615_(key.m_9236_());
                if (created instanceof Mob mob) mob.m_21557_(true);
                return created;
            });
            // If creation yields null, computeIfAbsent stores nothing, so the next frame tries
            // again.
            if (visual == null) return;
            // Tick count, rotations, position and body and head angles are copied every frame, so
            // the visual animates and interpolates like the banner.
            visual.f_19797_ = banner.f_19797_;
            visual.m_146922_(banner.m_146908_());
            visual.f_19859_ = banner.f_19859_;
            visual.m_146926_(banner.m_146909_());
            visual.m_146884_(banner.m_20182_());
            if (visual instanceof LivingEntity living) {
                living.f_20883_ = banner.f_20883_;
                living.f_20884_ = banner.f_20884_;
                living.f_20885_ = banner.f_20885_;
                living.f_20886_ = banner.f_20886_;
            }
            pose.m_85836_();
            // Tall visuals are shrunk to about 2.4 blocks and short ones are capped at 1.2: a
            // height of 1.8 gives 1.33, clamped to 1.2, while a height of 4 gives 0.6.
            float scale = Math.min(1.2f, 2.4f / Math.max(1, visual.m_20206_()));
            pose.m_85841_(scale, scale, scale);
            Minecraft.m_91087_().m_91290_().m_114382_(visual)
                    .m_7392_(visual, yaw, partial, pose, buffer, 15728880);
            pose.m_85849_();
        }
    }
}
