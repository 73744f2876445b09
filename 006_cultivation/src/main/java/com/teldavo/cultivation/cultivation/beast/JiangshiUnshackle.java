/*
 * Each living tick, a Jiangshi that has learned Unshackle checks whether any spirit binding is on
 * it and, when off cooldown, dispels all of them. It then gives a short ward, resets a time-stasis
 * flow effect if stasis was among the cleared bindings, and plays a sound with particles. The
 * cooldown is kept as an absolute overworld game time in the entity's persistent data.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Unshackle: a Jiangshi that has learned the art dispels every spirit binding
 * on itself, then gains a brief ward and a stage-scaled cooldown.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiUnshackle {
    /**
     * Persistent-data key holding the overworld game tick when the art can fire again; a missing
     * key reads as 0, so the art is ready.
     */
    public static final String READY = "JiangshiUnshackleReady343";
    public static final int WARD_TICKS = 60;
    private JiangshiUnshackle() {}

    @SubscribeEvent(receiveCanceled = true)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity corpse = event.getEntity();
        // Runs once every 5 ticks, offset by the entity id so different mobs check on different
        // ticks.
        if (!(corpse.m_9236_() instanceof ServerLevel level) || !corpse.m_6084_()
                || (level.m_46467_() + corpse.m_19879_()) % 5 != 0 || !JiangshiRules.applies(corpse)
                || corpse.getPersistentData().m_128471_("JiangshiSealed173")) return;
        // The learned-art lookup comes after the cheaper checks.
        if (!BeastDivineAccess.learned(corpse, Spell.JIANGSHI_UNSHACKLE)) return;

        // Overworld time is used so the cooldown counts the same way in every dimension.
        long now = level.m_7654_().m_129783_().m_46467_();
        if (corpse.getPersistentData().m_128454_(READY) > now) return;
        if (!SpiritUnbindingHandler.hasAnyBinding(corpse)) return;

        Set<SpiritUnbindingHandler.Binding> cleared = SpiritUnbindingHandler.dispelAllBindings(level, corpse);
        // If nothing was actually cleared, no cooldown or ward is applied.
        if (cleared.isEmpty()) return;

        // A cleared time stasis is followed by a short time-flow effect.
        if (cleared.contains(SpiritUnbindingHandler.Binding.TIME_STASIS)) {
            MobEffect timeFlow = ModEffects.TIME_STASIS_FLOW.get();
            // Removing the effect first makes the new 60-tick duration start fresh instead of
            // merging with any remaining effect.
            corpse.m_21195_(timeFlow);
            corpse.m_7292_(new MobEffectInstance(timeFlow, 60, 0, false, true, true));
        }

        int stage = JiangshiRules.stage(JiangshiRules.data(corpse));
        // The cooldown is 600 minus 60 per stage, with a floor of 200 ticks: stage 3 gives 420,
        // stage 6 gives 240, and stage 7 or higher hits the floor of 200.
        corpse.getPersistentData().m_128356_(READY, now + Math.max(200, 600 - stage * 60));
        SpiritUnbindingHandler.grantWard(corpse, WARD_TICKS);

        level.m_5594_(null, corpse.m_20183_(), SoundEvents.f_11794_,
                SoundSource.HOSTILE, 0.9F, 0.7F);
        level.m_8767_(ParticleTypes.f_123809_, corpse.m_20185_(),
                corpse.m_20186_() + corpse.m_20206_() * 0.5, corpse.m_20189_(), 20, 0.4, 0.6, 0.4, 0.03);
    }
}
