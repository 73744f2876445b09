/*
 * Turns a passive spell on or off for the sending player on the server. The spell id travels as a
 * string of at most 64 characters. handle looks it up and calls applyToggle, which works inside
 * the player's cultivation capability and returns whether the stored state changed. Enabling is
 * gated by cast prerequisites and realm. The demon transformation spell also switches between
 * human form (enabled) and beast form (disabled), subject to a room check and form rules. After a
 * change, player data is synced to the client, and the form spells get an extra size sync.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DemonBurstHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TechniqueEffectHandler;
import com.teldavo.cultivation.qinglong.QinglongBody;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 -> 服务端：切换某个被动神通的启停状态。
 * 非被动神通不经本包切换。
 */
public class ToggleSpellPacket {
    private final String spellId;
    private final boolean enable;

    public ToggleSpellPacket(String spellId, boolean enable) {
        this.spellId = spellId;
        this.enable = enable;
    }

    public static void encode(ToggleSpellPacket msg, FriendlyByteBuf buf) {
        // The 64-character cap here must equal the one in decode, or an id that one side writes
        // can fail to read on the other.
        buf.m_130072_(msg.spellId, 64);
        buf.writeBoolean(msg.enable);
    }

    public static ToggleSpellPacket decode(FriendlyByteBuf buf) {
        return new ToggleSpellPacket(buf.m_130136_(64), buf.readBoolean());
    }

    public static void handle(ToggleSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The lookup result is passed on unchecked, and applyToggle returns false for a null
            // spell.
            Spell spell = Spell.byId(msg.spellId);
            applyToggle(player, spell, msg.enable);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * 切换被动神通的启停；妖化神通同时切换人形/妖形。
     * 返回本次是否真正改变了启停状态。
     */
    public static boolean applyToggle(ServerPlayer player, Spell spell, boolean enable) {
        // Non-passive spells are refused here, so this packet never changes their state.
        if (player == null || spell == null || spell.type() != SpellType.PASSIVE) {
            return false;
        }
        // lambda 内无法直接改写局部变量，借数组回传结果。
        boolean[] changed = {false};
        // When the capability is absent the lambda never runs, and the method returns false.
        CultivationCapability.get(player).ifPresent(data -> {
            // 未习得的神通不可切换。
            if (!data.hasSpell(spell)) {
                return;
            }
            // 开启前复审施展前提与境界要求；关闭不受限。
            if (enable) {
                Optional<Component> blocker = SpellPrerequisites.castBlocker(data, spell);
                if (blocker.isPresent()) {
                    // True shows the blocker on the action bar instead of in chat.
                    player.m_5661_(blocker.get(), true);
                    return;
                }
                if (spell.requiresImmortalSpellRealm() && !Spell.canCastFor(spell, data)) {
                    player.m_5661_(Spell.castLockedMessage(spell, data.getRealm()), true);
                    return;
                }
            }
            // The game time is read once, so the refusal check and the stored deadline use the
            // same instant.
            long now = player.m_9236_().m_46467_();
            if (spell == Spell.DEMON_TRANSFORMATION) {
                // Enabled means human form, as set below, so a request for the form already held
                // is ignored and reports no change.
                if (data.isHumanForm() == enable) {
                    return;
                }
                // 青龙血脉现出原形前须确认周围空间容得下龙躯。
                if (!enable && data.getBloodline() == BeastLineage.QINGLONG
                        && !QinglongBody.fits(player)) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.qinglong.no_room"
                    ), true);
                    return;
                }
                // 形态切换规则（如冷却）拒绝时提示原因。
                Optional<Component> refusal = DemonFormRules.toggleRefusal(data, enable, now);
                if (refusal.isPresent()) {
                    player.m_5661_(refusal.get(), true);
                    return;
                }
            }
            // This is reached only after every refusal check has passed, so changed is true
            // exactly when the enabled state is written.
            data.setSpellEnabled(spell, enable);
            changed[0] = true;
            if (spell == Spell.DEMON_TRANSFORMATION) {
                data.setHumanForm(enable);
                // Stores, in the player data, the deadline that toggleDeadline derives from this
                // toggle's time.
                data.setFormToggleReadyAt(DemonFormRules.toggleDeadline(now));
                player.m_5661_(Component.m_237115_(
                        enable
                                ? "message.teldavo_cultivation.demon_transformation.human_form"
                                : "message.teldavo_cultivation.demon_transformation.beast_form"),
                        false);
                // 形态改变后刷新最大生命值并播放变身特效。
                if (player.m_9236_() instanceof ServerLevel level) {
                    TechniqueEffectHandler.refreshRaceFormMaxHealth(player);
                    DemonBurstHandler.playFormChangeFx(level, player);
                }
            }
            if (spell == Spell.BAISHE_HALF_FORM) {
                player.m_6210_(); // 立即刷新服务器侧体型。
            }
            // The sync comes after all the state writes above, so the client receives the final
            // form and enabled flags together.
            CapabilityEvents.syncToClient(player); // 同步天赋数据
            if (spell == Spell.DEMON_TRANSFORMATION || spell == Spell.BAISHE_HALF_FORM) {
                BeastFormSyncHandler.sync(player); // tracker 体型同步
            }
            if (spell == Spell.PERSONAL_SPIRIT_SHIELD) {
                PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
            }
            if (enable) {
                // 开启视为一次施展，通知妖族战斗处理。
                BeastPlayerCombatHandler.onPlayerSpellCast(player, spell);
            }
        });
        return changed[0];
    }
}
