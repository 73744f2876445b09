/*
 * Starts charging or channelling a spell on the server when a client asks. The packet has no
 * payload: `handle` takes the sender on the server thread and `tryBeginSelectedSpell` picks the
 * ordinary spell selected in the loadout. `tryBeginCharge` is also public for the escape-technique
 * key path. It runs restraint, ownership, realm, effect and equipment gates in order, then routes
 * some spells to their own handlers. Otherwise it deducts the qi cost up front and records the
 * charging state in `CultivationData`. Only a committed result offers the spellcast trigger to the
 * talisman runtime.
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
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries no fields; the request means only "begin the currently selected spell".
 */
public class BeginChargeSpellPacket {

    /**
     * Nothing is written, and `decode` reads nothing, so the pair stays symmetric.
     */
    public static void encode(BeginChargeSpellPacket msg, FriendlyByteBuf buf) {
    }

    public static BeginChargeSpellPacket decode(FriendlyByteBuf buf) {
        return new BeginChargeSpellPacket();
    }

    public static void handle(BeginChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Work runs only for a packet sent by a player; without a sender it is dropped.
            if (player != null) tryBeginSelectedSpell(player);
        });
        ctx.setPacketHandled(true);
    }

    private static boolean tryBeginSelectedSpell(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.selected(data);
        // Non-ordinary loadout entries give a null spell, which the internal method refuses at its
        // `spell != null` check after the restraint gates.
        Spell selected = entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY ? entry.ordinary() : null;
        return tryBeginCharge(player, selected, false);
    }

    /**
     * True means the request was acted on. Besides a started charge, that includes a manual
     * void-escape exit, a spirit-lock self-unlock and an ink seal start, and each of these also
     * fires the talisman spellcast offer.
     */
    public static boolean tryBeginCharge(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
        boolean committed = tryBeginChargeInternal(player, spell, fromEscapeKey);
        if (committed) {
            TalismanTriggerEventRuntime.offerSpellcast(player);
        }
        return committed;
    }

    private static boolean tryBeginChargeInternal(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
        if (player == null) {
            return false;
        }
        // The three restraint checks come before the capability lookup; each shows the player a
        // reason and refuses.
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
        if (data == null) {
            return false;
        }
        // While void escape is active the only accepted action is pressing `VOID_ESCAPE` again on
        // the escape key, which exits and counts as committed; anything else is refused.
        if (data.isVoidEscapeActive()) {
            if (fromEscapeKey && spell == Spell.VOID_ESCAPE) {
                VoidEscapeHandler.tryManualExitIfActive(player);
                return true;
            }
            return false;
        }
        // 已在蓄力
        if (data.isCharging()) return false;

        if (spell != null && data.hasSpell(spell)) {
            // Escape techniques only start from the escape key and other spells only from this
            // packet, e.g. an escape technique sent through `BeginChargeSpellPacket` is refused.
            if (fromEscapeKey != spell.isEscapeTechnique()) return false;
            // From the escape key, the spell must also be the one currently equipped as the escape
            // technique.
            if (fromEscapeKey && !spell.id().equals(data.getEquippedEscapeTechniqueId())) return false;
            // 只有 active 且使用 hold-channel 的法术才走蓄力
            if (spell.type() != SpellType.ACTIVE) return false;
            if (!spell.usesHoldChannel()) return false;
            // The realm-lock message names both the spell as shown at the player's realm and the
            // realm required to cast it.
            if (!Spell.canCastAtRealm(spell, data.getRealm())) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spell.realm_locked",
                        spell.displayNameForRealm(data.getRealm()),
                        Spell.requiredCastRealmName(spell)), true);
                return false;
            }
            if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) return false;
            if (spell == Spell.TIME_STASIS && !TimeStasisHandler.checkCooldown(player)) return false;
            // Void escape cannot start during tribulation or an inner-world trial session.
            if (spell == Spell.VOID_ESCAPE && (data.isInTribulation() || InnerWorldTrialManager.isTrialSessionActive(player))) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.blocked_tribulation"), true);
                return false;
            }
            if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                return false;
            }
            // 经脉冻结期间不能开始蓄力
            if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
                return false;
            }
            if (SpiritLockHandler.isEntityLocked(player)) {
                // When spirit-locked, casting tries a self-unlock instead; success counts as
                // committed even though no charge begins.
                if (SpiritLockHandler.tryCastSelfUnlock(player, data)) {
                    return true;
                }
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.caster_locked"), true);
                return false;
            }
            // Both sword arts require the checked item to be a `SwordItem`, and each has its own
            // message.
            if (spell == Spell.SWORD_CONVERGENCE && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sword_convergence.no_sword"), true);
                return false;
            }
            if (spell == Spell.SKY_SPLITTING_SWORD_AURA && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
                return false;
            }

            // This admission check runs before any qi is quoted; the charge itself starts later
            // through `beginDharmaCharge` with the final cost.
            if (spell == Spell.NATAL_SWORD_DHARMA
                    && !NatalSwordArtHandler.admitDharmaCharge(player, data)) {
                return false;
            }

            if (spell == Spell.INK_SEAL) {
                // Ink seal skips qi cost and charging state here; its handler's result is returned
                // as is.
                return InkSealHandler.beginPlayer(player);
            }

            // 冰缚斩：施法成功后以零蓄力真气记录蓄力状态
            if (spell == Spell.GLACIER_BURIAL) {
                // At least some qi is required even though the recorded charge is zero.
                if (data.getCurrentQi() <= 0) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                            spell.displayNameForRealm(data.getRealm())), true);
                    return false;
                }
                GlacierBurialHandler.CastResult result = GlacierBurialHandler.castPlayer(player);
                if (!result.success()) return false;
                // The old charging state is cleared before the new spell id, key source and zero
                // charged qi are written, then synced.
                data.clearCharging();
                data.setChargingSpellId(spell.id());
                data.setChargingFromEscapeKey(fromEscapeKey);
                data.setChargedQi(0);
                CapabilityEvents.syncToClient(player);
                return true;
            }

            // 尸体控制类法术：由 CorpseChannelHandler 进入引导施法
            if (spell.isCorpseChannelSpell()) {
                // Channel handlers decide whether charging actually began; the return value
                // reflects that, and the escape-key flag is stamped only in that case.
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

            // The cost is quoted with technique bonuses applied, and `finalCost` is what is
            // checked and deducted.
            TechniqueBonusHelper.SpellQiCostQuote costQuote =
                    TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost());
            long actualCost = costQuote.finalCost();
            if (data.getCurrentQi() < actualCost) {
                // Lack of qi is reported only for time stasis while the player is stopped and for
                // natal sword dharma; other spells fail silently.
                if ((spell == Spell.TIME_STASIS && TimeStasisHandler.isEntityStopped(player))
                        || spell == Spell.NATAL_SWORD_DHARMA) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                            spell.displayNameForRealm(data.getRealm())), true);
                }
                return false;
            }
            // The reflection cast happens before qi is deducted; if it succeeds, the default path
            // below still deducts and records the charge.
            if (spell == Spell.SPELL_REFLECTION && !SpellReflectionHandler.castPlayer(player).success()) {
                return false;
            }

            // 本命剑法相：由 NatalSwordArtHandler 按本次真气消耗开始蓄力
            if (spell == Spell.NATAL_SWORD_DHARMA
                    && !NatalSwordArtHandler.beginDharmaCharge(player, data, actualCost)) {
                return false;
            }

            // 定渊时间停止再释放：解除已有定身，但本次释放必须消耗真气。
            if (spell == Spell.TIME_STASIS && TimeStasisHandler.releaseStoppedEntity(player)) {
                // Releasing a stopped entity deducts qi and syncs, but records no charging state.
                data.setCurrentQi(data.getCurrentQi() - actualCost);
                CapabilityEvents.syncToClient(player);
                showWaterCostProc(player, costQuote, actualCost);
                return true;
            }

            // Qi is paid up front and `chargedQi` records the amount, e.g. 100 qi and a cost of 30
            // leave 70 current and 30 charged.
            data.setCurrentQi(data.getCurrentQi() - actualCost);
            data.setChargingSpellId(spell.id());
            data.setChargingFromEscapeKey(fromEscapeKey);
            data.setChargedQi(actualCost);
            // Spell-specific start hooks run after the charge state is set and before the sync, so
            // the client sees their changes too.
            if (spell == Spell.REALM_PRESSURE) RealmPressureHandler.beginExpansion(player, data);
            if (spell == Spell.TIME_STASIS) TimeStasisHandler.onChargeStarted(player);
            CapabilityEvents.syncToClient(player);
            showWaterCostProc(player, costQuote, actualCost);
            return true;
        }
        // Reached when the spell is null or the player does not have it.
        return false;
    }

    private static void showWaterCostProc(ServerPlayer player,
                                          TechniqueBonusHelper.SpellQiCostQuote quote,
                                          long actualCost) {
        // Reports water-element resonance with the pre-water cost from the quote and the actual
        // cost paid, passing null as the second argument.
        EquipmentSetEffectService.onElementalResonanceApplied(
                player, null, QiElement.WATER, quote.beforeWater(), actualCost);
    }

    private static void markChannelSourceAndSync(ServerPlayer player,
                                                 CultivationData data,
                                                 boolean fromEscapeKey) {
        // Does nothing when the channel handler did not start charging, so a failed channel leaves
        // no stale flag.
        if (!data.isCharging()) return;
        data.setChargingFromEscapeKey(fromEscapeKey);
        CapabilityEvents.syncToClient(player);
    }
}
