/*
 * Every 20 ticks on the server, a player who is not spirit-locked and has CLEAR_MIND_INCANTATION
 * enabled spends qi to strip harmful effects. The effects are gathered first and then removed one
 * by one while qi lasts. The new qi total and the client sync are written once at the end, and
 * only if something was removed.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ClearMindIncantationHandler {

    public static final long QI_PER_EFFECT = 100;
    private static final int CHECK_INTERVAL_TICKS = 20;

    private ClearMindIncantationHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // The modulo gate limits the work to one pass every 20 ticks.
        if (sp.f_19797_ % CHECK_INTERVAL_TICKS != 0) return;

        CultivationData data = CultivationCapability.get(sp).orElse(null);
        if (data == null) return;
        if (SpiritLockHandler.isEntityLocked(sp)) return;
        if (!data.isSpellEnabled(Spell.CLEAR_MIND_INCANTATION)) return;

        // Collecting first keeps the effect collection from changing while it is being iterated.
        List<MobEffect> harmful = new ArrayList<>();
        for (MobEffectInstance eff : sp.m_21220_()) {
            // BLEEDING can be stripped only when the player owns no domain or the domain has an
            // external backup; otherwise bleeding from the player's own domain stays.
            if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    && (eff.m_19544_() != ModEffects.BLEEDING.get()
                            || BleedingHelper.ownedDomainId(sp) == null
                            || BleedingHelper.hasDomainExternalBackup(sp))) {
                harmful.add(eff.m_19544_());
            }
        }
        if (harmful.isEmpty()) return;

        long curQi = data.getCurrentQi();
        boolean changed = false;
        for (MobEffect e : harmful) {
            // The cost is recomputed for each effect through the technique multiplier, and the
            // loop stops at the first effect it cannot afford. With 250 qi and an unmodified cost
            // of 100, two effects are removed and 50 qi remains.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                sp, Spell.CLEAR_MIND_INCANTATION, QI_PER_EFFECT);
            if (curQi < cost) break;
            curQi -= cost;
            sp.m_21195_(e);
            changed = true;
        }
        // Nothing is written when even the first effect was unaffordable.
        if (changed) {
            data.setCurrentQi(curQi);
            CapabilityEvents.syncToClient(sp);
        }
    }
}
