/*
 * Drives the loose-immortal phase of a maid's cultivation: the choice offered instead of a
 * qualifying death, the scheduled tribulations afterwards, and their outcomes. onDeath cancels the
 * death and marks the choice pending, preservePendingChoice cancels attacks while it stays
 * pending, and tickChoice keeps her held until resolve receives an accept or decline route. Once
 * she is a loose immortal, tickSchedule starts a tribulation when the scheduled tick arrives and
 * fewer than 81 have been passed. complete and failed handle the outcome, and each reschedules the
 * next tribulation.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.TribulationSkyHandler;
import com.teldavo.cultivation.maidspell.MaidSpellService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidLooseImmortalProgression {
    private MaidLooseImmortalProgression() {
    }

    /**
     * Returns true while the choice is pending so the caller treats the tick as handled. The calls
     * below repeat on every such tick.
     */
    public static boolean tickChoice(LivingEntity maid, MaidCultivationState state) {
        if (!state.data().isLooseImmortalChoicePending()) {
            return false;
        }
        maid.m_21153_(Math.max(1.0F, maid.m_21233_()));
        maid.m_20095_();
        maid.f_19789_ = 0.0F;
        maid.m_20256_(Vec3.f_82478_);
        if (maid instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        }
        MaidCultivationProgression.intent(state).m_128359_("status", "loose_choice");
        // Throttles view refresh and sync to ticks where the level time is a multiple of 20.
        if (maid.m_9236_().m_46467_() % 20L == 0L) {
            MaidCultivationProgression.refreshView(maid, state);
            MaidCultivationAccess.sync(maid);
        }
        return true;
    }

    /**
     * Returns false for maids that are not loose immortals, so the caller goes on to its other
     * progression handling.
     */
    public static boolean tickSchedule(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        if (!data.isLooseImmortal()) {
            return false;
        }
        long now = maid.m_9236_().m_46467_();
        // Sync is sent only when normalizing reports that the scheduled tick changed.
        if (LooseImmortalBonusHelper.normalizeNextTribulationTick(data, now)) {
            MaidCultivationAccess.sync(maid);
        }
        if (data.getLooseImmortalTribulations() < 81
                && data.getLooseImmortalTribulationRemainingTicks(now) <= 0L) {
            // Running spell casts are cancelled before the tribulation begins.
            MaidSpellService.cancel(maid);
            MaidOrdinarySpellCaster.cancel(maid);
            // The current count is captured first and drives waves, damage and bolts for this
            // level, plus the start message.
            int current = data.getLooseImmortalTribulations();
            data.startLooseImmortalTribulation(
                    LooseImmortalBonusHelper.wavesForCurrentLevel(current),
                    LooseImmortalBonusHelper.strikeDamageForCurrentLevel(current),
                    LooseImmortalBonusHelper.boltsPerWaveForCurrentLevel(current)
            );
            CompoundTag intent = MaidCultivationProgression.intent(state);
            intent.m_128359_("status", "tribulation");
            // The dimension is stored alongside the status in the intent tag.
            intent.m_128359_("dimension", maid.m_9236_().m_46472_().m_135782_().toString());
            MaidHeartTrial.message(maid, Component.m_237110_(
                    "message.teldavo_cultivation.loose_immortal.tribulation_start",
                    current,
                    Realm.formatTribulationCount(data.getTribulationStrikesRemaining(), data.getTribulationBoltsPerWave()),
                    data.getCurrentTribulationStrikeDamage()
            ), false);
            MaidCultivationAccess.sync(maid);
        }
        if (now % 20L == 0L) {
            MaidCultivationProgression.refreshView(maid, state);
            MaidCultivationAccess.sync(maid);
        }
        return true;
    }

    static Component resolve(LivingEntity maid, MaidCultivationState state, String route) {
        CultivationData data = state.data();
        // Acts only on a pending choice at TRIBULATION_TRANSCENDENCE with one of the two routes.
        // Anything else returns the prompt again and leaves the choice pending.
        if (data.isLooseImmortalChoicePending()
                && data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                && (route.equals("loose_accept") || route.equals("loose_decline"))) {
            // Pending is cleared before either branch, so preservePendingChoice stops cancelling
            // attacks before the decline path applies tribulation damage.
            data.setLooseImmortalChoicePending(false);
            if (route.equals("loose_accept")) {
                data.becomeLooseImmortal(LooseImmortalBonusHelper
                        .nextTribulationTick(maid.m_9236_().m_46467_()));
                // Rewards run after becoming a loose immortal, so afterSuccess already sees the
                // loose-immortal realm.
                MaidKnowledge.afterSuccess(state, maid.m_217043_());
                MaidCultivationStats.update(maid, state);
                maid.m_21153_(Math.max(1.0F, Math.min(
                        maid.m_21223_(),
                        maid.m_21233_()
                )));
                MaidCultivationProgression.intent(state).m_128359_("status", "success");
                MaidCultivationProgression.refreshView(maid, state);
                MaidCultivationAccess.sync(maid);
                return text("loose_became");
            }
            // Declining demotes the maid, sets her health to 0 and passes a tribulation damage
            // source to her. The cast to ServerLevel requires this to run server-side.
            data.demoteOnFailure();
            MaidCultivationStats.update(maid, state);
            MaidCultivationProgression.intent(state).m_128359_("status", "failed");
            MaidCultivationAccess.sync(maid);
            maid.m_21153_(0.0F);
            maid.m_6667_(TribulationHandler.createTribulationSource((ServerLevel) maid.m_9236_()));
            return text("loose_declined");
        }
        return text("loose_choose");
    }

    static boolean complete(LivingEntity maid, MaidCultivationState state) {
        // A promotion that does not happen returns false and leaves rewards, stats and health
        // untouched.
        CultivationData.LooseImmortalPromotionResult promotion = state.data().promoteLooseImmortal(
                LooseImmortalBonusHelper.nextTribulationTick(maid.m_9236_().m_46467_())
        );
        if (!promotion.promoted()) {
            return false;
        }
        MaidKnowledge.afterSuccess(state, maid.m_217043_());
        MaidCultivationStats.update(maid, state);
        maid.m_21153_(maid.m_21233_());
        MaidHeartTrial.message(maid, Component.m_237110_(
                "message.teldavo_cultivation.loose_immortal.tribulation_success",
                promotion.fromLevel(),
                promotion.toLevel()
        ), false);
        return true;
    }

    static void failed(LivingEntity maid, MaidCultivationState state) {
        // A failed tribulation is cleared and the next one is rescheduled from the current time,
        // with no other penalty applied here.
        state.data().clearTribulation();
        state.data().setNextLooseImmortalTribulationTick(
                LooseImmortalBonusHelper.nextTribulationTick(maid.m_9236_().m_46467_())
        );
    }

    /**
     * Already-cancelled deaths and the client side are ignored. A death is cancelled only when
     * canOfferDeathChoice allows it for this damage source.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity maid = event.getEntity();
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || !LooseImmortalBonusHelper.canOfferDeathChoice(
                state.data(),
                TribulationHandler.isTribulationDamage(event.getSource())
        )) {
            return;
        }
        event.setCanceled(true);
        maid.m_21153_(Math.max(1.0F, maid.m_21233_()));
        maid.m_20095_();
        maid.f_19802_ = 20;
        // The choice is marked pending before the tribulation is cleared and casts are stopped, so
        // tickChoice and preservePendingChoice take over from the next tick.
        state.data().setLooseImmortalChoicePending(true);
        state.data().clearTribulation();
        MaidSpellService.cancel(maid);
        MaidOrdinarySpellCaster.cancel(maid);
        TribulationSkyHandler.clear(maid);
        MaidCultivationProgression.intent(state).m_128359_("status", "loose_choice");
        MaidCultivationProgression.refreshView(maid, state);
        MaidCultivationAccess.sync(maid);
        MaidHeartTrial.message(maid, text("loose_choose"), false);
    }

    /**
     * Runs at HIGHEST priority so attacks on a maid with a pending choice are cancelled before
     * other handlers see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preservePendingChoice(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        MaidCultivationState state = MaidCultivationAccess.find(event.getEntity());
        if (state != null && state.data().isLooseImmortalChoicePending()) {
            event.setCanceled(true);
        }
    }

    private static Component text(String key) {
        // Every message key shares this prefix, for example "loose_choose".
        return Component.m_237115_("maid.teldavo_cultivation.progression." + key);
    }
}
