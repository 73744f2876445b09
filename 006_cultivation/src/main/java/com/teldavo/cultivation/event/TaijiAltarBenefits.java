/*
 * Applies a spirit-altar blessing to players, wandering cultivators and maids that pass
 * eligibility and are covered by SpiritAltarHandler. Active actors get +5 defense, 5% more damage
 * and 5% lower cost. restore heals health and qi on a 20-tick gate, and tryPreventDeath grants a
 * lethal save on a SAVE_COOLDOWN_TICKS cooldown. Both keep their timers and qi remainder in one
 * compound under TAG, which save writes back, and both push changes out through sync.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TaijiAltarBenefits {
	private static final String TAG = "TeldavoTaijiBlessing";
	/**
	 * 20 × 60 = 1200 ticks, which is one minute at 20 ticks per second.
	 */
	public static final int SAVE_COOLDOWN_TICKS = 20 * 60;

	private TaijiAltarBenefits() {
	}

	public static boolean eligible(LivingEntity actor) {
		return actor != null && !actor.m_213877_() && !actor.m_5833_()
				&& (actor instanceof Player || actor instanceof WanderingCultivatorEntity
						|| MaidCultivationAccess.find(actor) != null)
				&& !SoulStateHandler.isSoulRealmEntity(actor)
				&& !SpiritLockHandler.isEntityLocked(actor);
	}

	public static boolean active(LivingEntity actor) {
		return eligible(actor) && SpiritAltarHandler.covers(actor);
	}

	public static int defenseBonus(LivingEntity actor) {
		return active(actor) ? 5 : 0;
	}

	public static double damageMultiplier(LivingEntity actor) {
		return active(actor) ? 1.05 : 1.0;
	}

	public static double costMultiplier(LivingEntity actor) {
		return active(actor) ? 0.95 : 1.0;
	}

	/**
	 * Players keep the state under Forge's persisted subtag; other actors keep it directly in
	 * their persistent data.
	 */
	private static CompoundTag root(LivingEntity actor) {
		return actor instanceof Player ? actor.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG)
				: actor.getPersistentData();
	}

	/**
	 * The state goes back into the root. For players, the subtag is also put back into persistent
	 * data, so a subtag that was newly created when read is actually stored.
	 */
	private static void save(LivingEntity actor, CompoundTag state) {
		CompoundTag root = root(actor);
		root.m_128365_(TAG, state);
		if (actor instanceof Player)
			actor.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
	}

	/** 每 20 tick 回复 5% 生命与 1/20 灵力；除不尽的灵力余数累计到下一次。 */
	public static long restore(LivingEntity actor) {
		// Returns -1 when no regeneration happens on this call; otherwise it returns the qi
		// actually gained, which can be 0.
		if (!(actor.m_9236_() instanceof ServerLevel) || !actor.m_6084_() || !active(actor))
			return -1;
		long now = WuCultivationRules.serverTime(actor);
		CompoundTag state = root(actor).m_128469_(TAG);
		if (now < state.m_128454_("RegenReadyAt"))
			return -1;
		state.m_128356_("RegenReadyAt", now + 20);
		actor.m_5634_(actor.m_21233_() * .05f);
		CultivationData data = WuCultivationRules.data(actor);
		long max = data != null ? data.getMaxQi() : actor instanceof WanderingCultivatorEntity npc ? npc.getMaxQi() : 0;
		long current = data != null ? data.getCurrentQi()
				: actor instanceof WanderingCultivatorEntity npc ? npc.getCurrentQi() : 0;
		long carry = state.m_128454_("QiRemainder");
		// Example: with max 1030, current 0 and carry 0, remainder is 0 + 10 = 10 and amount is 51
		// + 0 = 51, and 10 is stored. On the next pass, remainder is 10 + 10 = 20, giving 52, and
		// 0 is stored.
		long remainder = Math.floorMod(carry, 20) + max % 20;
		long amount = Math.min(Math.max(0, max - current), max / 20 + remainder / 20);
		// At full qi the carry resets to 0, and amount is already clamped to 0 by max - current.
		state.m_128356_("QiRemainder", current >= max ? 0 : remainder % 20);
		long gained = data != null ? data.restoreQi(amount)
				: actor instanceof WanderingCultivatorEntity npc ? npc.addQi(amount) : 0;
		save(actor, state);
		sync(actor);
		return gained;
	}

	public static long saveReadyAt(LivingEntity actor) {
		return root(actor).m_128469_(TAG).m_128454_("SaveReadyAt");
	}

	/** 致命伤害时保留至多 1 点生命，之后进入 SAVE_COOLDOWN_TICKS 冷却。 */
	public static boolean tryPreventDeath(LivingEntity actor, DamageSource source) {
		if (!(actor.m_9236_() instanceof ServerLevel level) || !LethalSaveDamageRules.canPrevent(source)
				|| !active(actor))
			return false;
		long now = WuCultivationRules.serverTime(actor);
		// A save is refused until the stored ready tick; a missing key reads as 0, so the first
		// save is always allowed.
		if (now < saveReadyAt(actor))
			return false;
		CompoundTag state = root(actor).m_128469_(TAG);
		state.m_128356_("SaveReadyAt", now + SAVE_COOLDOWN_TICKS);
		save(actor, state);
		// Min keeps health at or below the maximum when the maximum is under 1.
		actor.m_21153_(Math.min(1, actor.m_21233_()));
		level.m_7605_(actor, (byte) 35);
		if (actor instanceof ServerPlayer player)
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_altar.saved"), true);
		sync(actor);
		return true;
	}

	/**
	 * Players sync through CapabilityEvents and maids through MaidCultivationAccess; wandering
	 * cultivators get no sync here.
	 */
	private static void sync(LivingEntity actor) {
		if (actor instanceof ServerPlayer player)
			CapabilityEvents.syncToClient(player);
		else if (MaidCultivationAccess.find(actor) != null)
			MaidCultivationAccess.sync(actor);
	}
}
