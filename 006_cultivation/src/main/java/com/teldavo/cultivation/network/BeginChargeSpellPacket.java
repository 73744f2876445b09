/*
 * Starts a hold-to-charge cast of a spell on the server. When the payload-free message is
 * received, handle resolves the sender, and tryBeginSelectedSpell picks the loadout entry.
 * tryBeginCharge is also reachable from the escape hotkey path and wraps tryBeginChargeInternal.
 * That method walks a fixed chain of lock, ownership, realm and equipment checks, then either
 * hands the spell to a dedicated handler or deducts the quoted qi cost and records charging state
 * in CultivationData. A successful result feeds the spent qi into channel pressure and offers a
 * spellcast to talismans. The paths that write charging fields in this class sync the capability
 * to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.world.PlayerChannelPressure;
import com.teldavo.cultivation.cultivation.yuling.BeastContract;
import com.teldavo.cultivation.event.Blood07FormationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CorpseChannelHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.ShiyuanBurrowHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.network.NetworkEvent;

/** 开始当前所选技能的长按蓄力。 */
public class BeginChargeSpellPacket {

    /**
     * The message has no fields, so encode writes nothing and decode returns a fresh instance. The
     * server reads the spell from the sender's loadout instead.
     */
    public static void encode(BeginChargeSpellPacket msg, FriendlyByteBuf buf) {}

    public static BeginChargeSpellPacket decode(FriendlyByteBuf buf) {
        return new BeginChargeSpellPacket();
    }

    public static void handle(BeginChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // getSender is null when the message did not come from a client connection, so nothing
            // is attempted then. The boolean result is ignored here.
            if (player == null) return;
            tryBeginSelectedSpell(player);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Only an ORDINARY loadout entry yields a Spell. Any other kind passes null, which
     * tryBeginChargeInternal refuses, so the message does nothing for those entries.
     */
    private static boolean tryBeginSelectedSpell(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.selected(data);
        Spell selected = entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY ? entry.ordinary() : null;
        return tryBeginCharge(player, selected, false);
    }

    /**
     * 开始蓄力（网络包和遁逃热键共用入口）。
     * fromEscapeKey=true 表示本次蓄力来自遁逃热键，仅允许已装备的遁术。
     */
    public static boolean tryBeginCharge(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
        // Qi is sampled before the attempt so the amount spent can be derived afterwards. With 500
        // qi before and 380 after, PlayerChannelPressure.started receives 120. Branches that spend
        // nothing in this class, such as the void escape exit, may report 0.
        CultivationData data = player == null ? null : CultivationCapability.get(player).orElse(null);
        long before = data == null ? 0L : data.getCurrentQi();
        boolean committed = tryBeginChargeInternal(player, spell, fromEscapeKey);
        // Pressure and the talisman spellcast trigger fire only on a true result. That includes
        // the void escape exit and spirit lock self-unlock branches, which return true without
        // starting a charge.
        if (committed && data != null) {
            PlayerChannelPressure.started(player, before - data.getCurrentQi());
            TalismanTriggerEventRuntime.offerSpellcast(player);
        }
        return committed;
    }

    private static boolean tryBeginChargeInternal(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
        // The checks run in a fixed order and the earliest refusal wins. A restrained player sees
        // the ice shell message even if later locks also apply, while the burrow check and several
        // later checks refuse without a message.
        if (player == null) return false;
        // 时渊湮隧期间不能蓄力。
        if (ShiyuanBurrowHandler.active(player)) return false;
        // 被冰壳束缚时不能蓄力。
        if (IceShellRestraintHandler.isRestrained(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.ice_shell.action_locked"), true);
            return false;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.water_prison.caster_locked"), true);
            return false;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
            return false;
        }
        // A player without the capability cannot charge. This lookup comes after the lock checks,
        // so locked players still get their message.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // While void escape is active, the escape key with VOID_ESCAPE becomes a manual exit that
        // counts as success. Every other request is refused.
        if (data.isVoidEscapeActive()) {
            if (fromEscapeKey && spell == Spell.VOID_ESCAPE) {
                VoidEscapeHandler.tryManualExitIfActive(player);
                return true;
            }
            return false;
        }
        // A charge already in progress blocks a new one, so repeated presses cannot stack charges
        // or deduct qi twice.
        if (data.isCharging()) return false;
        if (spell == null || !data.hasSpell(spell)) return false;
        // The escape key may start only escape techniques, and only the equipped one. The normal
        // path may never start an escape technique.
        if (fromEscapeKey != spell.isEscapeTechnique()) return false;
        if (fromEscapeKey && !spell.id().equals(data.getEquippedEscapeTechniqueId())) return false;
        // Only active spells that use the hold channel are charged through this method.
        if (spell.type() != SpellType.ACTIVE || !spell.usesHoldChannel()) return false;
        if (HantianTechnique.blocksPaidSpell(data, spell)) {
            player.m_5661_(HantianTechnique.qiSealMessage(), true);
            return false;
        }
        if (!Spell.canCastFor(spell, data)) {
            player.m_5661_(Spell.castLockedMessage(spell, data.getRealm()), true);
            return false;
        }
        // The stopped-time check runs for every spell. TIME_STASIS also has to pass its cooldown
        // check.
        if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) return false;
        if (spell == Spell.TIME_STASIS && !TimeStasisHandler.checkCooldown(player)) return false;
        // Void escape is refused during tribulation or while an inner world trial session is
        // active.
        if (spell == Spell.VOID_ESCAPE
                && (data.isInTribulation()
                || com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.isTrialSessionActive(player))) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.void_escape.blocked_tribulation"), true);
            return false;
        }
        if (com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
            return false;
        }
        // 经络冻结时封禁法术蓄力。
        if (player.m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get())) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
            return false;
        }
        // A spirit-locked player can still succeed through self-unlock, which returns true without
        // starting a charge. Otherwise the lock message is shown.
        if (SpiritLockHandler.isEntityLocked(player)) {
            if (SpiritLockHandler.tryCastSelfUnlock(player, data)) {
                return true;
            }
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.spirit_lock.caster_locked"), true);
            return false;
        }
        // Both sword spells require the item returned by m_21205_ to be a SwordItem, and each
        // shows its own message when it is not.
        if (spell == Spell.SWORD_CONVERGENCE && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.sword_convergence.no_sword"), true);
            return false;
        }
        if (spell == Spell.SKY_SPLITTING_SWORD_AURA
                && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
            return false;
        }
        // Natal sword dharma passes this admission check first. A separate begin step after the qi
        // check then receives the quoted cost.
        if (spell == Spell.NATAL_SWORD_DHARMA
                && !NatalSwordArtHandler.admitDharmaCharge(player, data)) {
            return false;
        }

        // Ink seal returns its handler's result directly. It skips the qi quote, the charging
        // fields and the sync below.
        if (spell == Spell.INK_SEAL) {
            return InkSealHandler.beginPlayer(player);
        }

        if (spell == Spell.GLACIER_BURIAL) {
            // Glacier burial only needs qi above zero rather than a quoted cost, so a player with
            // 0 qi gets the no-qi message.
            if (data.getCurrentQi() <= 0) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                        "message.teldavo_cultivation.cast.no_qi", spell.displayNameForRealm(data.getRealm())), true);
                return false;
            }
            GlacierBurialHandler.CastResult result = GlacierBurialHandler.castPlayer(player);
            if (!result.success()) return false;

            // 寒玄冰封不在此预扣真元，蓄力真元记为 0。
            data.clearCharging();
            data.setChargingSpellId(spell.id());
            data.setChargingFromEscapeKey(fromEscapeKey);
            data.setChargedQi(0L);
            CapabilityEvents.syncToClient(player);
            return true;
        }

        // 妖灵驭兽由 BeastContract 自行开始施法期。
        if (spell == Spell.BEAST_CONTRACT) {
            // Unlike the channel branches below, this branch returns the handler's own result
            // rather than isCharging. The escape-key flag and sync are still applied only if
            // charging began.
            boolean started = BeastContract.begin(player, data);
            markChannelSourceAndSync(player, data, fromEscapeKey);
            return started;
        }

        // These channel spells let their handlers set up charging, and success is judged by
        // whether the data is charging afterwards. markChannelSourceAndSync adds the source flag
        // and sync only in that case.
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

        // The quote applies technique bonuses to the base cost. finalCost is what is checked and
        // deducted, and the quote itself is kept for the water resonance notice.
        TechniqueBonusHelper.SpellQiCostQuote costQuote =
                TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost());
        long actualCost = costQuote.finalCost();
        // The comparison is strict less-than, so exactly enough qi passes: with 100 qi and a final
        // cost of 100, the charge starts and leaves 0. Only the two spells named below show a
        // message here; all others refuse silently.
        if (data.getCurrentQi() < actualCost) {
            // 仅时停（自身已被停时）和本命剑法相提示真元不足。
            if ((spell == Spell.TIME_STASIS && TimeStasisHandler.isEntityStopped(player))
                    || spell == Spell.NATAL_SWORD_DHARMA) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                        "message.teldavo_cultivation.cast.no_qi", spell.displayNameForRealm(data.getRealm())), true);
            }
            return false;
        }
        // Spell reflection casts before any qi is taken, so a failed cast leaves qi untouched.
        // After a successful cast, the normal deduction and charge still follow.
        if (spell == Spell.SPELL_REFLECTION) {
            if (!SpellReflectionHandler.castPlayer(player).success()) return false;
        }
        if (spell == Spell.NATAL_SWORD_DHARMA
                && !NatalSwordArtHandler.beginDharmaCharge(player, data, actualCost)) {
            return false;
        }

        // 时停解开已被停住的实体时，只扣真元，不进入蓄力。
        if (spell == Spell.TIME_STASIS && TimeStasisHandler.releaseStoppedEntity(player)) {
            data.setCurrentQi(data.getCurrentQi() - actualCost);
            CapabilityEvents.syncToClient(player);
            showWaterCostProc(player, costQuote, actualCost);
            return true;
        }

        // The deduction and the charging fields are set together. The initial charged qi is the
        // timeline's base charge for the spell, passed through applySpellQiCostMultiplier.
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        data.setChargingSpellId(spell.id());
        data.setChargingFromEscapeKey(fromEscapeKey);
        data.setChargedQi(TechniqueBonusHelper.applySpellQiCostMultiplier(player, spell,
                PlayerChargeTimeline.initialBaseCharge(spell)));
        // Realm pressure and time stasis start their side effects only after the charging fields
        // are in place.
        if (spell == Spell.REALM_PRESSURE) {
            RealmPressureHandler.beginExpansion(player, data);
        }
        if (spell == Spell.TIME_STASIS) {
            TimeStasisHandler.onChargeStarted(player);
        }

        // A single sync covers the qi deduction and the charging fields written above.
        CapabilityEvents.syncToClient(player);
        showWaterCostProc(player, costQuote, actualCost);
        return true;
    }

    /** 通知套装效果：水行共鸣影响了本次真元消耗。 */
    private static void showWaterCostProc(ServerPlayer player,
                                          TechniqueBonusHelper.SpellQiCostQuote quote, long actualCost) {
        // The second argument is null and the element passed is WATER. The notice receives the
        // cost before water resonance together with the final cost.
        EquipmentSetEffectService.onElementalResonanceApplied(
                player, null, QiElement.WATER, quote.beforeWater(), actualCost);
    }

    private static void markChannelSourceAndSync(ServerPlayer player, CultivationData data,
                                                 boolean fromEscapeKey) {
        // Nothing is written or synced when the handler did not start a charge, so a failed
        // channel leaves no escape-key flag behind.
        if (!data.isCharging()) return;
        data.setChargingFromEscapeKey(fromEscapeKey);
        CapabilityEvents.syncToClient(player);
    }
}
