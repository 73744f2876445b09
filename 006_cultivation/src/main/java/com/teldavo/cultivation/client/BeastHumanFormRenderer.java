/*
 * Replaces how a BeastCombatant is drawn around a transformation, timed from the cached animation
 * start. While the cached form is not human, the beast is redrawn shrinking for ages 180 to 240
 * ticks. Once human, one reusable wandering-cultivator proxy copies the beast's identity, pose and
 * movement fields and is rendered in its place, growing in from age 240 to 300. The
 * renderingOriginal flag keeps the nested render from being intercepted again.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 化形羽化可见部分：仅在形变中段把兽身缩放渐隐，并渲染同一 UUID 的人形代理皮肤。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastHumanFormRenderer {
    /**
     * One proxy shared by all beasts, overwritten from whichever beast is being drawn; logout and
     * a level change replace it.
     */
    private static WanderingCultivatorEntity proxy;
    /**
     * True only around renderOriginal, so the nested Pre event it fires returns at once.
     */
    private static boolean renderingOriginal;

    private BeastHumanFormRenderer() {
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        proxy = null;
    }

    @SubscribeEvent
    public static void render(RenderLivingEvent.Pre<?, ?> event) {
        if (renderingOriginal || !(event.getEntity() instanceof BeastCombatant beast)) return;
        ClientRaceFormCache.Entry state = ClientRaceFormCache.get(event.getEntity().m_20148_());
        if (state == null) return;
        // Age in ticks plus the partial tick, for example start 1000, game time 1200 and partial
        // 0.5 give 200.5; a negative start gives -1, which matches no window.
        double age = state.animStartGameTime() < 0L
                ? -1D
                : event.getEntity().m_9236_().m_46467_()
                        - state.animStartGameTime() + event.getPartialTick();
        if (!state.humanForm()) {
            // Outside 180..240 the beast renders normally; inside it, the event is cancelled and
            // the beast is redrawn scaled.
            if (age < 180D || age >= 240D) return;
            event.setCanceled(true);
            event.getPoseStack().m_85836_();
            // Falls linearly from 1 at age 180 toward the 0.06 floor, for example 0.5 at age 210.
            float scale = (float) Math.max(0.06D, 1D - (age - 180D) / 60D);
            event.getPoseStack().m_85841_(scale, scale, scale);
            renderingOriginal = true;
            // The finally block clears the flag and pops the pose even if rendering throws, so the
            // pose stack stays balanced.
            try {
                renderOriginal(event);
            } finally {
                renderingOriginal = false;
                event.getPoseStack().m_85849_();
            }
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Rebuilt when absent or tied to another level; m_20615_ can yield null, which is checked
        // next.
        if (proxy == null || proxy.m_9236_() != mc.f_91073_) {
            proxy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(mc.f_91073_);
        }
        if (proxy == null) return;

        LivingEntity entity = event.getEntity();
        // UUID, id, position, rotations and the other copied fields are overwritten every frame,
        // so the proxy mirrors the beast being drawn now.
        proxy.m_20084_(entity.m_20148_());
        proxy.m_20234_(entity.m_19879_());
        proxy.setNpcRace(Race.DEMON, beast.bloodline(), true);
        // A negative humanSkin uses a presentation seeded from the UUID's low bits; otherwise that
        // skin index is used.
        if (state.humanSkin() < 0) {
            proxy.setMetamorphosisPresentation(
                    state.male(), entity.m_20148_().getLeastSignificantBits());
        } else {
            proxy.setMetamorphosisSkin(state.male(), state.humanSkin());
        }
        proxy.m_20219_(entity.m_20182_());
        proxy.f_19854_ = entity.f_19854_;
        proxy.f_19855_ = entity.f_19855_;
        proxy.f_19856_ = entity.f_19856_;
        proxy.m_146922_(entity.m_146908_());
        proxy.f_19859_ = entity.f_19859_;
        proxy.m_146926_(entity.m_146909_());
        proxy.f_19860_ = entity.f_19860_;
        proxy.f_20883_ = entity.f_20883_;
        proxy.f_20884_ = entity.f_20884_;
        proxy.f_20885_ = entity.f_20885_;
        proxy.f_20886_ = entity.f_20886_;
        proxy.f_19797_ = entity.f_19797_;
        proxy.f_20916_ = entity.f_20916_;
        proxy.f_20919_ = entity.f_20919_;
        proxy.m_6593_(entity.m_5446_());
        proxy.m_6842_(entity.m_20145_());
        proxy.f_267362_.m_267566_(entity.f_267362_.m_267731_(), 1F);

        event.setCanceled(true);
        event.getPoseStack().m_85836_();
        // Grows from 0.15 at age 240 to full size at 300, for example 0.575 at age 270; any other
        // age, including -1, uses 1.
        float scale = age >= 240D && age < 300D
                ? (float) (0.15D + 0.85D * (age - 240D) / 60D) : 1F;
        event.getPoseStack().m_85841_(scale, scale, scale);
        mc.m_91290_().m_114382_(proxy).m_7392_(
                proxy, entity.m_146908_(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        event.getPoseStack().m_85849_();
    }

    /**
     * 形变中段时恢复被取消的原生 renderer。
     */
    private static <T extends LivingEntity, M extends EntityModel<T>> void renderOriginal(RenderLivingEvent.Pre<T, M> event) {
        event.getRenderer().m_7392_(event.getEntity(),
                event.getEntity().m_146908_(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight());
    }
}
