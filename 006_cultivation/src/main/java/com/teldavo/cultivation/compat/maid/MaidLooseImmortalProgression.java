/*
 * Runs a maid's loose-immortal path on top of its CultivationData. A qualifying death is cancelled
 * and turned into a pending choice. tickChoice holds the maid in place each tick while that choice
 * is pending, and resolve applies the picked route. After the maid becomes a loose immortal,
 * tickSchedule watches the tribulation timer and starts a tribulation when it runs out, and
 * complete and failed settle the result and set the next timer. Each step writes a "status" string
 * into the intent tag from MaidCultivationProgression and pushes changes through
 * CompanionCultivationAccess. Attacks are cancelled while the choice is pending, so the maid
 * cannot die before resolve runs.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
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

/** 仙使专属散仙渡劫，独立于玩家渡劫运行。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidLooseImmortalProgression {
	private MaidLooseImmortalProgression() {}

	/**
	 * Returns false at once when no choice is pending. Otherwise it applies the hold again on
	 * every call (the m_ calls, plus navigation stop and one memory erase for a Mob) and returns
	 * true to report that it handled the tick.
	 */
	public static boolean tickChoice(LivingEntity maid, MaidCultivationState state) {
		if (!state.data().isLooseImmortalChoicePending()) return false;
		maid.m_21153_(Math.max(1f, maid.m_21233_()));
		maid.m_20095_();
		maid.f_19789_ = 0f;
		maid.m_20256_(Vec3.f_82478_);
		if (maid instanceof Mob mob) {
			mob.m_21573_().m_26573_();
			mob.m_6274_().m_21936_(MemoryModuleType.f_26370_);
		}
		CompoundTag intent = MaidCultivationProgression.intent(state);
		intent.m_128359_("status", "loose_choice");
		// The view refresh and periodic sync run only when the game time is a multiple of 20, such
		// as 40 or 60 but not 41.
		if (maid.m_9236_().m_46467_() % 20L == 0L) {
			MaidCultivationProgression.refreshView(maid, state);
			CompanionCultivationAccess.syncPeriodic(maid);
		}
		return true;
	}

	/**
	 * Returns false only for maids that are not loose immortals. Loose immortals always get true,
	 * including while the realm rules pause the timer.
	 */
	public static boolean tickSchedule(LivingEntity maid, MaidCultivationState state) {
		CultivationData data = state.data();
		if (!data.isLooseImmortal()) return false;
		// 散仙仍保留定时渡劫。被位面规则禁止时只暂停，不推进计时。
		if (!WorldRealmRules.mayAdvance(maid.m_9236_().m_46472_(), data.getRealm(),
				data.getSubStage(), Realm.LOOSE_IMMORTAL, data.getSubStage())) {
			return true;
		}
		long now = maid.m_9236_().m_46467_();
		// Normalizing may rewrite the stored next tick; a sync is sent only when it reports a
		// change.
		if (LooseImmortalBonusHelper.normalizeNextTribulationTick(data, now)) {
			CompanionCultivationAccess.sync(maid);
		}
		// A tribulation starts only while fewer than MAX_TRIBULATIONS have been counted and the
		// remaining ticks are zero or below. Once the count reaches the cap, the timer never
		// triggers again.
		if (data.getLooseImmortalTribulations() < LooseImmortalBonusHelper.MAX_TRIBULATIONS &&
				data.getLooseImmortalTribulationRemainingTicks(now) <= 0L) {
			MaidSpellService.cancel(maid);
			MaidOrdinarySpellCaster.cancel(maid);
			// The count before starting drives the waves, strike damage and bolts per wave, and
			// the start message shows it.
			int current = data.getLooseImmortalTribulations();
			data.startLooseImmortalTribulation(
					LooseImmortalBonusHelper.wavesForCurrentLevel(current),
					LooseImmortalBonusHelper.strikeDamageForCurrentLevel(current),
					LooseImmortalBonusHelper.boltsPerWaveForCurrentLevel(current));
			CompoundTag intent = MaidCultivationProgression.intent(state);
			intent.m_128359_("status", "tribulation");
			intent.m_128359_("dimension",
					maid.m_9236_().m_46472_().m_135782_().toString());
			MaidHeartTrial.message(maid, Component.m_237110_(
					"message.teldavo_cultivation.loose_immortal.tribulation_start",
					current, Realm.formatTribulationCount(data.getTribulationStrikesRemaining(),
							data.getTribulationBoltsPerWave()),
					data.getCurrentTribulationStrikeDamage()), false);
			CompanionCultivationAccess.sync(maid);
		}
		if (now % 20L == 0L) {
			MaidCultivationProgression.refreshView(maid, state);
			CompanionCultivationAccess.syncPeriodic(maid);
		}
		return true;
	}

	/**
	 * Any call that fails the checks returns the prompt text and changes nothing. The pending flag
	 * is cleared before either branch runs, so a valid route is applied only once.
	 */
	static Component resolve(LivingEntity maid, MaidCultivationState state, String route) {
		CultivationData data = state.data();
		if (!data.isLooseImmortalChoicePending() ||
				data.getRealm() != Realm.TRIBULATION_TRANSCENDENCE ||
				(!route.equals("loose_accept") && !route.equals("loose_decline"))) {
			return text("loose_choose");
		}
		data.setLooseImmortalChoicePending(false);
		if (route.equals("loose_accept")) {
			data.becomeLooseImmortal(LooseImmortalBonusHelper.nextTribulationTick(
					maid.m_9236_().m_46467_()));
			MaidKnowledge.afterSuccess(state, maid.m_217043_());
			MaidCultivationStats.update(maid, state);
			// Clamps m_21223_ between 1 and m_21233_. For example, 30 with a maximum of 20 becomes
			// 20, and 0.5 becomes 1.
			maid.m_21153_(Math.max(1f, Math.min(maid.m_21223_(), maid.m_21233_())));
			MaidCultivationProgression.intent(state).m_128359_("status", "success");
			MaidCultivationProgression.refreshView(maid, state);
			CompanionCultivationAccess.sync(maid);
			return text("loose_became");
		}
		// Declining demotes the maid and syncs before the two lethal calls below, which use a
		// tribulation damage source.
		data.demoteOnFailure();
		MaidCultivationStats.update(maid, state);
		MaidCultivationProgression.intent(state).m_128359_("status", "failed");
		CompanionCultivationAccess.sync(maid);
		maid.m_21153_(0f);
		maid.m_6667_(TribulationHandler.createTribulationSource((ServerLevel) maid.m_9236_()));
		return text("loose_declined");
	}

	/**
	 * Returns false without further effects when promoteLooseImmortal reports no promotion. The
	 * next tick passed in is computed from the current game time either way.
	 */
	static boolean complete(LivingEntity maid, MaidCultivationState state) {
		CultivationData.LooseImmortalPromotionResult promotion = state.data()
				.promoteLooseImmortal(LooseImmortalBonusHelper
						.nextTribulationTick(maid.m_9236_().m_46467_()));
		if (!promotion.promoted()) return false;
		MaidKnowledge.afterSuccess(state, maid.m_217043_());
		MaidCultivationStats.update(maid, state);
		maid.m_21153_(maid.m_21233_());
		MaidHeartTrial.message(maid, Component.m_237110_(
				"message.teldavo_cultivation.loose_immortal.tribulation_success",
				promotion.fromLevel(), promotion.toLevel()), false);
		return true;
	}

	/**
	 * Clears the active tribulation and sets a fresh timer counted from the current game time.
	 */
	static void failed(LivingEntity maid, MaidCultivationState state) {
		state.data().clearTribulation();
		state.data().setNextLooseImmortalTribulationTick(
				LooseImmortalBonusHelper.nextTribulationTick(maid.m_9236_().m_46467_()));
	}


	/**
	 * Runs at HIGH priority on the server only and skips deaths that are already cancelled.
	 * canOfferDeathChoice decides from the data and whether the killing source is tribulation
	 * damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDeath(LivingDeathEvent event) {
		if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
		LivingEntity maid = event.getEntity();
		MaidCultivationState state = CompanionCultivationAccess.find(maid);
		// 可提供散仙抉择时拦下这次死亡，改为定身等待抉择。
		if (state == null || !LooseImmortalBonusHelper.canOfferDeathChoice(state.data(),
				TribulationHandler.isTribulationDamage(event.getSource()))) return;
		event.setCanceled(true);
		maid.m_21153_(Math.max(1f, maid.m_21233_()));
		maid.m_20095_();
		maid.f_19802_ = 20;
		state.data().setLooseImmortalChoicePending(true);
		// Clearing the tribulation and cancelling spells stops any running strikes while the maid
		// waits.
		state.data().clearTribulation();
		MaidSpellService.cancel(maid);
		MaidOrdinarySpellCaster.cancel(maid);
		TribulationSkyHandler.clear(maid);
		MaidCultivationProgression.intent(state).m_128359_("status", "loose_choice");
		MaidCultivationProgression.refreshView(maid, state);
		CompanionCultivationAccess.sync(maid);
		MaidHeartTrial.message(maid, text("loose_choose"), false);
	}

	/**
	 * Runs at HIGHEST priority, so every attack on a maid with a pending choice is cancelled
	 * before other handlers see it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preservePendingChoice(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;
		MaidCultivationState state = CompanionCultivationAccess.find(event.getEntity());
		if (state != null && state.data().isLooseImmortalChoicePending())
			event.setCanceled(true);
	}

	/**
	 * For example, "loose_choose" becomes "maid.teldavo_cultivation.progression.loose_choose".
	 */
	private static Component text(String key) {
		return Component.m_237115_("maid.teldavo_cultivation.progression." + key);
	}
}
