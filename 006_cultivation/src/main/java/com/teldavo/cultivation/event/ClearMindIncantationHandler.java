/*
 * Every 20 ticks, while the spell is enabled and the player isn't spirit-locked, it collects
 * harmful effects and removes them one by one, paying a per-effect qi cost. Bleeding from the
 * player's own domain is skipped unless that domain has an external backup. Qi is spent on a local
 * copy and written back, with a client sync, only if at least one effect was removed.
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

/**
 * 通用术法 {@link Spell#CLEAR_MIND_INCANTATION}：修士身上每有一种有害药水效果，就消耗
 * {@link #QI_PER_EFFECT}点（经功法倍率调整后）当前真气清除一种。
 *
 * <p>法术启用后每 20 tick（1 秒）轮询一次。自身领域造成的流血效果，除非领域有外部备份，否则保留。</p>
 *
 * <p>真气不足以支付一种效果时，剩余有害效果保留，扫描直接结束，下次轮询再继续清除。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ClearMindIncantationHandler {

    /** 清除一种有害药水效果的基础真气代价。 */
    public static final long QI_PER_EFFECT = 4L;

    /** 轮询间隔（tick），20 tick = 1 秒。 */
    private static final int CHECK_INTERVAL_TICKS = 20;

    private ClearMindIncantationHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer sp)) {
            return;
        }
        // Uses the player's tick counter, so each player polls on ticks divisible by 20.
        if (sp.f_19797_ % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        CultivationData data = CultivationCapability.get(sp).orElse(null);
        if (data == null) {
            return;
        }
        // 神识锁定时法术无效
        if (SpiritLockHandler.isEntityLocked(sp)) {
            return;
        }
        if (!data.isSpellEnabled(Spell.CLEAR_MIND_INCANTATION)) {
            return;
        }

        List<MobEffect> harmful = new ArrayList<>();
        // Effects are gathered first and removed afterwards, keeping removal out of the loop over
        // the active effects.
        for (MobEffectInstance eff : sp.m_21220_()) {
            if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    && (eff.m_19544_() != ModEffects.BLEEDING.get()
                    || BleedingHelper.ownedDomainId(sp) == null
                    || BleedingHelper.hasDomainExternalBackup(sp))) {
                harmful.add(eff.m_19544_());
            }
        }
        if (harmful.isEmpty()) {
            return;
        }

        long curQi = data.getCurrentQi();
        boolean changed = false;
        for (MobEffect e : harmful) {
            // Cost is recomputed through the technique multiplier for each effect; with base 4 and
            // current qi 10, two effects are removed, leaving 2.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    sp, Spell.CLEAR_MIND_INCANTATION, QI_PER_EFFECT);
            // Stops at the first unaffordable effect; the rest stay for a later poll.
            if (curQi < cost) {
                break;   // 真气不足，下次轮询再清除
            }
            curQi -= cost;
            sp.m_21195_(e);
            changed = true;
        }

        // Nothing is written or synced when nothing was removed.
        if (changed) {
            data.setCurrentQi(curQi);
            CapabilityEvents.syncToClient(sp);
        }
    }
}
