/*
 * Starts a spell charge on the server when the client asks, with no payload sent. The sender's
 * selected loadout entry decides which spell is used. tryBeginCharge is also public for escape-key
 * use. It runs rejection checks in a fixed order: player locks, capability data, void escape, any
 * existing charge, ownership and type, realm, stasis, casting locks and weapon needs. It then
 * either hands off to a spell-specific handler or deducts the quoted Qi and records the charge in
 * CultivationData, syncing it to the client. Only a committed request triggers the talisman
 * spellcast offer.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.event.Blood07FormationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CorpseChannelHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.network.NetworkEvent;

/**
 * 无负载的数据包；服务端按当前选中的普通法术转调 {@link #tryBeginCharge}。
 */
public class BeginChargeSpellPacket {

	/**
	 * The packet carries no fields, so encode writes no bytes and decode reads none. Any field
	 * added later needs a matching write and read order in both.
	 */
	public static void encode(BeginChargeSpellPacket msg, FriendlyByteBuf buf) {
	}

	public static BeginChargeSpellPacket decode(FriendlyByteBuf buf) {
		return new BeginChargeSpellPacket();
	}

	/**
	 * enqueueWork defers the lambda to the server thread. setPacketHandled(true) runs at once,
	 * before that queued work executes.
	 */
	public static void handle(BeginChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			// With no sender attached to the context there is no player to charge, so the request
			// is dropped.
			if (player == null) return;
			tryBeginSelectedSpell(player);
		});
		ctx.setPacketHandled(true);
	}

	/**
	 * Only an ORDINARY loadout entry supplies a spell. Any other kind passes null, which still
	 * goes through the lock checks (and their messages) before being rejected at the spell null
	 * check. fromEscapeKey is false here, so escape techniques are always refused on this path.
	 */
	private static boolean tryBeginSelectedSpell(ServerPlayer player) {
		CultivationData data = CultivationCapability.get(player).orElse(null);
		UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.selected(data);
		Spell selected = entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY ? entry.ordinary() : null;
		return tryBeginCharge(player, selected, false);
	}

	public static boolean tryBeginCharge(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
		boolean committed = tryBeginChargeInternal(player, spell, fromEscapeKey);
		// Commits include the void-escape manual exit and the spirit-lock self-unlock, not only a
		// charge that has started.
		if (committed) {
			TalismanTriggerEventRuntime.offerSpellcast(player);
		}
		return committed;
	}

	private static boolean tryBeginChargeInternal(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
		if (player == null) return false;
		// These three locks are checked before the capability lookup, so a locked player gets the
		// message even with no data. Each message is sent with the overlay flag true.
		if (IceShellRestraintHandler.isRestrained(player)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.ice_shell.action_locked"), true);
			return false;
		}
		if (WaterPrisonHandler.isImprisoned(player)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.water_prison.caster_locked"), true);
			return false;
		}
		if (SoulHookHandler.isActionLocked(player)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
			return false;
		}
		CultivationData data = CultivationCapability.get(player).orElse(null);
		if (data == null) return false;
		// While void escape is active, every request fails except the escape key pressing
		// VOID_ESCAPE again. That case attempts a manual exit and counts as committed whatever the
		// exit call does.
		if (data.isVoidEscapeActive()) {
			if (fromEscapeKey && spell == Spell.VOID_ESCAPE) {
				VoidEscapeHandler.tryManualExitIfActive(player);
				return true;
			}
			return false;
		}
		if (data.isCharging()) return false;
		if (spell == null || !data.hasSpell(spell)) return false;
		// Escape techniques start only from the escape key, and other spells never start from it.
		// The escape key also needs the spell id to equal the equipped escape technique id. For
		// example, an owned but unequipped escape technique is refused silently.
		if (fromEscapeKey != spell.isEscapeTechnique()) return false;
		if (fromEscapeKey && !spell.id().equals(data.getEquippedEscapeTechniqueId())) return false;
		// Only ACTIVE hold-channel spells can charge. This check and the ones above it reject
		// without sending any message.
		if (spell.type() != SpellType.ACTIVE || !spell.usesHoldChannel()) return false;
		if (!Spell.canCastFor(spell, data)) {
			player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spell.realm_locked",
				spell.displayNameForRealm(data.getRealm()),
				Spell.requiredCastRealmName(spell)), true);
			return false;
		}
		if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) {
			return false;
		}
		if (spell == Spell.TIME_STASIS && !TimeStasisHandler.checkCooldown(player)) {
			return false;
		}
		if (spell == Spell.VOID_ESCAPE && (data.isInTribulation() || InnerWorldTrialManager.isTrialSessionActive(player))) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.blocked_tribulation"), true);
			return false;
		}
		if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
			return false;
		}
		if (player.m_21023_((MobEffect) ModEffects.MERIDIAN_FROZEN.get())) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
			return false;
		}
		// If the self-unlock succeeds, the request counts as committed even though no charge
		// starts. Otherwise the caster-locked message is shown.
		if (SpiritLockHandler.isEntityLocked(player)) {
			if (SpiritLockHandler.tryCastSelfUnlock(player, data)) {
				return true;
			}
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.caster_locked"), true);
			return false;
		}
		// The item from m_21205_() must be a SwordItem for either sword spell; any other item is
		// refused with a no_sword message.
		if (spell == Spell.SWORD_CONVERGENCE && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sword_convergence.no_sword"), true);
			return false;
		}
		if (spell == Spell.SKY_SPLITTING_SWORD_AURA && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
			player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
			return false;
		}
		// This admission check runs before the Qi check. The actual dharma charge starts later,
		// with the quoted cost.
		if (spell == Spell.NATAL_SWORD_DHARMA && !NatalSwordArtHandler.admitDharmaCharge(player, data)) {
			return false;
		}
		// InkSealHandler's result is the commit result. No Qi is deducted and no charging fields
		// are set here.
		if (spell == Spell.INK_SEAL) {
			return InkSealHandler.beginPlayer(player);
		}
		if (spell == Spell.GLACIER_BURIAL) {
			// Only positive Qi is required, and no cost is deducted. For example, currentQi 0
			// shows no_qi.
			if (data.getCurrentQi() <= 0L) {
				player.m_5661_(Component.m_237110_("message.teldavo_cultivation.cast.no_qi",
					spell.displayNameForRealm(data.getRealm())), true);
				return false;
			}
			GlacierBurialHandler.CastResult result = GlacierBurialHandler.castPlayer(player);
			if (!result.success()) {
				return false;
			}
			// clearCharging resets leftover charge fields before the new id and source are stored.
			// chargedQi is 0 because nothing was paid.
			data.clearCharging();
			data.setChargingSpellId(spell.id());
			data.setChargingFromEscapeKey(fromEscapeKey);
			data.setChargedQi(0L);
			CapabilityEvents.syncToClient(player);
			return true;
		}
		// The handler decides whether a channel started and no Qi is deducted here. The return
		// value reflects whether charging is now active.
		if (spell.isCorpseChannelSpell()) {
			CorpseChannelHandler.beginChannel(player, data, spell);
			markChannelSourceAndSync(player, data, fromEscapeKey);
			return data.isCharging();
		}
		if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) {
			Blood07FormationHandler.beginChannel(player, data);
			markChannelSourceAndSync(player, data, fromEscapeKey);
			return data.isCharging();
		}
		if (spell == Spell.TAISHANG_LIFE_BALANCE) {
			LifeBalanceHandler.beginChannel(player, data);
			markChannelSourceAndSync(player, data, fromEscapeKey);
			return data.isCharging();
		}
		if (spell == Spell.PALM_THUNDER) {
			PalmThunderHandler.beginChannel(player, data);
			markChannelSourceAndSync(player, data, fromEscapeKey);
			return data.isCharging();
		}

		// The quote adjusts the spell's base qiCost. finalCost is what gets deducted and stored,
		// and beforeWater feeds the resonance report.
		TechniqueBonusHelper.SpellQiCostQuote costQuote = TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost());
		long actualCost = costQuote.finalCost();
		// Because && binds tighter than ||, the message shows for (TIME_STASIS while the player is
		// stopped) or for NATAL_SWORD_DHARMA; other spells fail silently. For example, currentQi
		// 40 with cost 50 fails.
		if (data.getCurrentQi() < actualCost) {
			if (spell == Spell.TIME_STASIS && TimeStasisHandler.isEntityStopped(player)
				|| spell == Spell.NATAL_SWORD_DHARMA) {
				player.m_5661_(Component.m_237110_("message.teldavo_cultivation.cast.no_qi",
					spell.displayNameForRealm(data.getRealm())), true);
			}
			return false;
		}
		// Reflection is cast before any deduction, so if it fails no Qi is spent.
		if (spell == Spell.SPELL_REFLECTION
			&& !SpellReflectionHandler.castPlayer(player).success()) {
			return false;
		}
		if (spell == Spell.NATAL_SWORD_DHARMA
			&& !NatalSwordArtHandler.beginDharmaCharge(player, data, actualCost)) {
			return false;
		}
		// Releasing a stopped entity costs Qi but records no charge; it is an instant action.
		if (spell == Spell.TIME_STASIS && TimeStasisHandler.releaseStoppedEntity(player)) {
			data.setCurrentQi(data.getCurrentQi() - actualCost);
			CapabilityEvents.syncToClient(player);
			showWaterCostProc(player, costQuote, actualCost);
			return true;
		}
		// For example, currentQi 120 with finalCost 50 leaves 70 and sets chargedQi to 50. The
		// realm-pressure and stasis hooks run after the charge fields are set and before the sync.
		data.setCurrentQi(data.getCurrentQi() - actualCost);
		data.setChargingSpellId(spell.id());
		data.setChargingFromEscapeKey(fromEscapeKey);
		data.setChargedQi(actualCost);
		if (spell == Spell.REALM_PRESSURE) {
			RealmPressureHandler.beginExpansion(player, data);
		}
		if (spell == Spell.TIME_STASIS) {
			TimeStasisHandler.onChargeStarted(player);
		}
		CapabilityEvents.syncToClient(player);
		showWaterCostProc(player, costQuote, actualCost);
		return true;
	}

	/**
	 * Called on both paid paths. It reports a WATER resonance with a null second argument, the
	 * pre-water cost and the final cost.
	 */
	private static void showWaterCostProc(ServerPlayer player, TechniqueBonusHelper.SpellQiCostQuote quote, long actualCost) {
		EquipmentSetEffectService.onElementalResonanceApplied(
			player, null, QiElement.WATER, quote.beforeWater(), actualCost);
	}

	private static void markChannelSourceAndSync(ServerPlayer player, CultivationData data, boolean fromEscapeKey) {
		// If the handler did not start charging, the escape-key flag is not set and no sync is
		// sent.
		if (!data.isCharging()) return;
		data.setChargingFromEscapeKey(fromEscapeKey);
		CapabilityEvents.syncToClient(player);
	}
}
