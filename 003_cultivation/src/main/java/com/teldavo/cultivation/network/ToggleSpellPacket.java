/*
 * Carries a client request to switch one passive spell on or off for the sender. handle resolves
 * the id and hands off to applyToggle, which other code can also call and which reports whether
 * the change was stored. applyToggle rejects non-passive spells, beast basic arts, spells the
 * player lacks and, when enabling, spells whose prerequisites fail. Demon transformation also
 * passes through DemonFormRules, and when applied it switches the body form, sets the next toggle
 * time and refreshes health and effects. Each applied toggle is synced to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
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

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class ToggleSpellPacket {
    private final String spellId;
    private final boolean enable;

    public ToggleSpellPacket(String spellId, boolean enable) {
        this.spellId = spellId;
        this.enable = enable;
    }

    public static void encode(ToggleSpellPacket msg, FriendlyByteBuf buf) {
        // The id is capped at 64 on both the write and the read side.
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
            // applyToggle rejects a null spell, so the lookup result is passed on without a check.
            Spell spell = Spell.byId(msg.spellId);
            applyToggle(player, spell, msg.enable);
        });
        ctx.setPacketHandled(true);
    }

    /** 切换被动术法开关。返回是否成功应用（false = 被拒绝或未变化）。 */
    public static boolean applyToggle(ServerPlayer player, Spell spell, boolean enable) {
        if (player == null || spell == null || spell.isBeastBasicArt() || spell.type() != SpellType.PASSIVE) {
            return false;
        }
        // A one-element array lets the capability lambda report success, since a plain local can't
        // be assigned inside it; it stays false if the capability is absent.
        final boolean[] applied = {false};
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.hasSpell(spell)) return;
            // 开启时先校验前置条件，不满足就拒绝。
            if (enable) {
                Optional<Component> block = SpellPrerequisites.castBlocker(data, spell);
                if (block.isPresent()) {
                    player.m_5661_(block.get(), true);
                    return;
                }
            }
            // Game time is read once, so the refusal check and the new deadline use the same
            // value.
            long now = player.m_9236_().m_46467_();
            if (spell == Spell.DEMON_TRANSFORMATION) {
                // 已经处于目标形态时直接返回，不刷 CD、也不重复反馈。
                if (data.isHumanForm() == enable) return;
                // 由 DemonFormRules 判断此时是否拒绝切换。
                Optional<Component> refusal =
                        DemonFormRules.toggleRefusal(data, enable, now);
                if (refusal.isPresent()) {
                    player.m_5661_(refusal.get(), true);
                    return;
                }
            }
            data.setSpellEnabled(spell, enable);
            applied[0] = true;
            // 天妖变：同步切换形态并设置下次可切换时间。
            if (spell == Spell.DEMON_TRANSFORMATION) {
                // Enabled means human form and disabled means beast form, matching the isHumanForm
                // check above.
                data.setHumanForm(enable);
                data.setFormToggleReadyAt(DemonFormRules.toggleDeadline(now));
                player.m_5661_(Component.m_237115_(enable
                        ? "message.teldavo_cultivation.demon_transformation.human_form"
                        : "message.teldavo_cultivation.demon_transformation.beast_form"), false);
                // 立即刷新形态最大生命并播放变身特效。
                Level level = player.m_9236_();
                // Health refresh and effects run only on a server level; the data changes above
                // happen either way.
                if (level instanceof ServerLevel serverLevel) {
                    TechniqueEffectHandler.refreshRaceFormMaxHealth(player);
                    DemonBurstHandler.playFormChangeFx(serverLevel, player);
                }
            }
            // Runs for each applied toggle; the beast-form sync below is added only for demon
            // transformation.
            CapabilityEvents.syncToClient(player);
            if (spell == Spell.DEMON_TRANSFORMATION) BeastFormSyncHandler.sync(player);
            // 护体灵盾状态变化时通知处理器。
            if (spell == Spell.PERSONAL_SPIRIT_SHIELD) {
                PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
            }
            // 开启术法时通知战斗处理器（关闭不触发）。
            if (enable) BeastPlayerCombatHandler.onPlayerSpellCast(player, spell);
        });
        // False both when the toggle was refused and when the capability is missing.
        return applied[0];
    }
}
