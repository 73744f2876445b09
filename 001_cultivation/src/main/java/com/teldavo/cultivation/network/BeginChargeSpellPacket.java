/*
 * Starts charging, channeling or instantly casting a spell when a key is pressed. The empty packet
 * handler uses the selected spell from the player's capability and treats the press as the main
 * spell key. tryBeginCharge is public and takes a fromEscapeKey flag, so it can also serve the
 * escape key. It applies lock checks, void-escape and charging state, ownership and key/spell
 * pairing, then spell-specific gates. Finally it either hands off to a handler or deducts qi and
 * records the charging state, syncing the capability to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BeginChargeSpellPacket {

    public BeginChargeSpellPacket() {}

    // 编码：空方法即可
    public static void encode(BeginChargeSpellPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    // 解码：实例化
    public static BeginChargeSpellPacket decode(FriendlyByteBuf buf) {
        return new BeginChargeSpellPacket();
    }

    // 处理
    public static void handle(BeginChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            tryBeginSelectedSpell(player);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * 尝试开始当前选中神通的蓄力/施法（按主神通键处理）。
     *
     * @return true=已开始蓄力或完成瞬发施放；false=条件不足/正在蓄力/非法
     */
    private static boolean tryBeginSelectedSpell(ServerPlayer player) {
        // Missing data gives a null spell. tryBeginCharge still runs its lock checks and messages
        // before rejecting it.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Spell selected = data == null ? null : Spell.byId(data.getSelectedSpellId());
        return tryBeginCharge(player, selected, false);
    }

    /**
     * 尝试开始蓄力或施放 {@code spell}；{@code fromEscapeKey} 表示请求来自逃遁键。
     */
    public static boolean tryBeginCharge(ServerPlayer player, Spell spell, boolean fromEscapeKey) {
        if (player == null) return false;

        // These three lock checks run before the capability lookup, so a locked player always gets
        // a message, even without data.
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
        // While void escape is active, the escape key paired with VOID_ESCAPE is the only input
        // that does anything.
        if (data.isVoidEscapeActive()) {
            // 虚空遁期间继续复用逃遁键关闭能力；主神通键不能引发其他神通。
            if (fromEscapeKey && spell == Spell.VOID_ESCAPE) {
                VoidEscapeHandler.tryManualExitIfActive(player);
                return true;
            }
            return false;
        }
        // A charge already in progress blocks any new start, including a repeat press of the same
        // key.
        if (data.isCharging()) return false;

        // 空神通或未习得的神通一律拒绝。
        if (spell == null || !data.hasSpell(spell)) return false;

        // 两个独立入口故意保持对称，避免逃遁键偷偷变成主神通或主神通键偷偷释放逃遁。
        if (fromEscapeKey != spell.isEscapeTechnique()) return false;
        // 逃遁键只能释放当前装备的逃遁技。
        if (fromEscapeKey && !spell.id().equals(data.getEquippedEscapeTechniqueId())) return false;

        // 需要充能的神通：扣除 qiCost 灵气并标记蓄力中，等待 release 触发
        if (spell.type() == SpellType.ACTIVE && spell.chargeable()) {
            // Spells that are passive or not chargeable skip this whole block and end at the final
            // return false.
            if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) return false;
            // 渡劫或内景试炼期间禁止虚空遁。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.VOID_ESCAPE
                    && (data.isInTribulation()
                    || com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.isTrialSessionActive(player))) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.blocked_tribulation"), true);
                return false;
            }
            if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                return false;
            }
            // 经脉冻结时禁止施法。
            if (player.m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get())) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
                return false;
            }
            if (SpiritLockHandler.isEntityLocked(player)) {
                // 灵锁中不能蓄力或施放，唯一例外是自我解锁。
                if (SpiritLockHandler.tryCastSelfUnlock(player, data)) return true;
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.caster_locked"), true);
                return false;
            }
            // 剑类神通须手持剑，在蓄力前就拦下。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.SWORD_CONVERGENCE
                    && !(player.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sword_convergence.no_sword"), true);
                return false;
            }
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.SKY_SPLITTING_SWORD_AURA
                    && !(player.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
                return false;
            }
            // 冰川葬是瞬时法阵：提前检查灵气，避免玩家处于 0 灵气时按键却毫无反馈。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.GLACIER_BURIAL) {
                // Glacier burial bypasses the actualCost check below, so its only qi gate is this
                // check that current qi is above zero.
                if (data.getCurrentQi() <= 0) {
                    player.m_5661_(Component.m_237110_("message.teldavo_cultivation.cast.no_qi",
                            spell.displayNameForRealm(data.getRealm())), true);
                    return false;
                }
                GlacierBurialHandler.CastResult result = GlacierBurialHandler.castPlayer(player);
                if (!result.success()) return false;
                // 冰川葬是瞬时施放，先清除旧的蓄力状态。
                data.clearCharging();
                data.setChargingSpellId(spell.id());
                data.setChargingFromEscapeKey(fromEscapeKey);
                data.setChargedQi(0);
                CapabilityEvents.syncToClient(player);
                return true;
            }
            // 万法化身在进入具体神通逻辑前触发。
            DharmaBodyManifestationHandler.trigger(player);
            // 引导型神通由各自的处理器开始引导。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.SEA_OF_OVERWHELMING_BLOOD) {
                com.teldavo.cultivation.event.Blood07FormationHandler.beginChannel(player, data);
                // The return value follows isCharging, so true means the handler really entered a
                // channel. The escape-key source is recorded only in that case.
                markChannelSourceAndSync(player, data, fromEscapeKey);
                return data.isCharging();
            }
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.TAISHANG_LIFE_BALANCE) {
                com.teldavo.cultivation.event.LifeBalanceHandler.beginChannel(player, data);
                markChannelSourceAndSync(player, data, fromEscapeKey);
                return data.isCharging();
            }
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.PALM_THUNDER) {
                com.teldavo.cultivation.event.PalmThunderHandler.beginChannel(player, data);
                markChannelSourceAndSync(player, data, fromEscapeKey);
                return data.isCharging();
            }

            // Current qi drops by the adjusted cost, but chargedQi (set below) records the base
            // qiCost. If the multiplier turned 100 into 80, the player pays 80 while 100 is
            // stored.
            long actualCost = com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper.applySpellQiCostMultiplier(player, spell, spell.qiCost());
            if (data.getCurrentQi() < actualCost) {
                // Only time stasis on a stopped player reports the shortfall; every other
                // shortfall fails silently.
                if (spell == com.teldavo.cultivation.cultivation.spell.Spell.TIME_STASIS
                        && com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(player)) {
                    player.m_5661_(Component.m_237110_("message.teldavo_cultivation.cast.no_qi",
                            spell.displayNameForRealm(data.getRealm())), true);
                }
                return false;
            }

            // 法术反射须施放成功才继续。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.SPELL_REFLECTION
                    && !com.teldavo.cultivation.event.SpellReflectionHandler.castPlayer(player).success()) {
                return false;
            }

            // 时间暂停再次按下时不开始新蓄力，而是恢复被本神通定住的实体。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.TIME_STASIS
                    && com.teldavo.cultivation.event.TimeStasisHandler.releaseStoppedEntity(player)) {
                // Releasing a stopped entity costs qi but does not start charging.
                data.setCurrentQi(data.getCurrentQi() - actualCost);
                CapabilityEvents.syncToClient(player);
                return true;
            }

            // 扣除灵气并进入蓄力状态。
            data.setCurrentQi(data.getCurrentQi() - actualCost);
            data.setChargingSpellId(spell.id());
            data.setChargingFromEscapeKey(fromEscapeKey);
            data.setChargedQi(spell.qiCost());
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.REALM_PRESSURE) {
                com.teldavo.cultivation.event.RealmPressureHandler.beginExpansion(player, data);
            }
            // 时间静止开始蓄力时通知处理器。
            if (spell == com.teldavo.cultivation.cultivation.spell.Spell.TIME_STASIS) {
                com.teldavo.cultivation.event.TimeStasisHandler.onChargeStarted(player);
            }
            CapabilityEvents.syncToClient(player);
            return true;
        }
        return false;
    }

    // 引导型神通只在确实进入蓄力时记录逃遁来源并同步。
    private static void markChannelSourceAndSync(ServerPlayer player, CultivationData data, boolean fromEscapeKey) {
        // If the handler did not enter charging, nothing is recorded or synced.
        if (!data.isCharging()) return;
        data.setChargingFromEscapeKey(fromEscapeKey);
        CapabilityEvents.syncToClient(player);
    }
}
