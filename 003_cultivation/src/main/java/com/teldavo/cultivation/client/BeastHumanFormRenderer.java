/*
 * Takes over rendering of beast combatants once ClientRaceFormCache has an entry for them, timing
 * a change of form from the cached animation start. In beast form, ages 180 to 240 redraw the
 * beast model shrinking from full size; in human form, one shared wandering cultivator proxy is
 * loaded with the beast's UUID, bloodline, gender, position, rotations, name and walk animation
 * and drawn in its place, growing between ages 240 and 300. renderingOriginal stops the event this
 * class triggers when redrawing the beast from being handled again. The proxy is recreated when
 * the level changes and dropped on logout.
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
 * Renders synced beasts in human form through a wandering cultivator proxy,
 * and shrinks the beast model while it changes into human form.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastHumanFormRenderer {
    private static WanderingCultivatorEntity proxy;
    private static boolean renderingOriginal;

    private BeastHumanFormRenderer() {}

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        proxy = null;
    }

    @SubscribeEvent public static void render(RenderLivingEvent.Pre<?, ?> raw) {
        if (renderingOriginal || !(raw.getEntity() instanceof BeastCombatant beast)) return;
        var state = ClientRaceFormCache.get(raw.getEntity().m_20148_());
        if (state == null) return;                       // before sync: render exactly as before.
        // A negative start time means no animation is running; age -1 falls outside every window
        // and leaves full size.
        double age = state.animStartGameTime() < 0 ? -1
                : raw.getEntity().m_9236_().m_46467_() - state.animStartGameTime() + raw.getPartialTick();
        if (!state.humanForm()) {
            if (age < 180 || age >= 240) return;         // normal beast model outside the shrink window
            raw.setCanceled(true);
            raw.getPoseStack().m_85836_();
            // Age 210 gives scale 0.5; the floor of 0.06 keeps the model from vanishing entirely.
            float s = (float) Math.max(0.06, 1.0 - (age - 180) / 60.0);
            raw.getPoseStack().m_85841_(s, s, s);
            renderingOriginal = true;
            // The finally block resets the guard and pops the pose even if rendering throws, so
            // later frames are unaffected.
            try { renderOriginal(raw); } finally { renderingOriginal = false; raw.getPoseStack().m_85849_(); }
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // A single proxy serves every beast, reloaded each frame; it is rebuilt only when its
        // level is not the current one.
        if (proxy == null || proxy.m_9236_() != mc.f_91073_) {
            proxy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(mc.f_91073_);
        }
        if (proxy == null) return;

        LivingEntity live = (LivingEntity) raw.getEntity();
        // Giving the proxy the beast's UUID makes UUID-keyed client data, such as animation states
        // and the race cache, resolve to the beast's own entries.
        proxy.m_20084_(live.m_20148_()); proxy.setNpcRace(Race.DEMON, beast.bloodline(), true);
        proxy.setMetamorphosisPresentation(state.male(), live.m_20148_().getLeastSignificantBits());
        // Current and previous positions and rotations are both copied so the proxy interpolates
        // with the partial tick just as the beast would.
        proxy.m_20219_(live.m_20182_()); proxy.f_19854_ = live.f_19854_; proxy.f_19855_ = live.f_19855_; proxy.f_19856_ = live.f_19856_;
        proxy.m_146922_(live.m_146908_()); proxy.f_19859_ = live.f_19859_; proxy.m_146926_(live.m_146909_()); proxy.f_19860_ = live.f_19860_;
        proxy.f_20883_ = live.f_20883_; proxy.f_20884_ = live.f_20884_;
        proxy.f_20885_ = live.f_20885_; proxy.f_20886_ = live.f_20886_;
        proxy.f_19797_ = live.f_19797_; proxy.f_20916_ = live.f_20916_; proxy.f_20919_ = live.f_20919_;
        proxy.m_6593_(live.m_5446_()); proxy.m_6842_(live.m_20145_());
        proxy.f_267362_.m_267566_(live.f_267362_.m_267731_(), 1.0F);

        raw.setCanceled(true);
        raw.getPoseStack().m_85836_();
        // Age 270 gives 0.15 + 0.85 × 0.5 = 0.575; outside 240 to 300 the proxy is drawn at full
        // size.
        float s = age < 240 || age >= 300 ? 1F : (float) (0.15 + 0.85 * (age - 240) / 60.0);
        raw.getPoseStack().m_85841_(s, s, s);
        mc.m_91290_().m_114382_(proxy).m_7392_(proxy, live.m_146908_(), raw.getPartialTick(),
                raw.getPoseStack(), raw.getMultiBufferSource(), raw.getPackedLight());
        raw.getPoseStack().m_85849_();
    }

    private static <T extends LivingEntity, M extends EntityModel<T>> void renderOriginal(RenderLivingEvent.Pre<T, M> event) {
        event.getRenderer().m_7392_(event.getEntity(), event.getEntity().m_146908_(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }
}
