/*
 * Lets a client switch a passive spell on or off. handle resolves the id with Spell.byId and
 * passes it to applyToggle, which server code can also call directly and which reports whether the
 * spell state changed. Toggling demon transformation also flips human form, sets a toggle
 * deadline, plays form-change effects and syncs beast form. The personal spirit shield notifies
 * its own handler.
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

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ToggleSpellPacket {

    /**
     * Spell id, capped at 64 characters both when written and when read.
     */
    private final String spellId;
    private final boolean enable;

    public ToggleSpellPacket(String spellId, boolean enable) {
        this.spellId = spellId;
        this.enable = enable;
    }

    public static void encode(ToggleSpellPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.spellId, 64);
        buf.writeBoolean(msg.enable);
    }

    public static ToggleSpellPacket decode(FriendlyByteBuf buf) {
        return new ToggleSpellPacket(buf.m_130136_(64), buf.readBoolean());
    }

    public static void handle(ToggleSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender();
            if (p == null) return;
            Spell spell = Spell.byId(msg.spellId);
            applyToggle(p, spell, msg.enable);
        });
        ctx.setPacketHandled(true);
    }

    public static boolean applyToggle(ServerPlayer p, Spell spell, boolean enable) {
        // A null spell or a non-passive one returns false without reading capability data.
        if (p == null || spell == null || spell.type() != SpellType.PASSIVE) return false;
        // A one-element array lets the lambda record a change, since captured locals must be
        // effectively final. It stays false if the capability is absent or any check returns
        // early.
        boolean[] changed = {false};
        CultivationCapability.get(p).ifPresent(d -> {
            if (!d.hasSpell(spell)) return;
            if (enable) {
                // Prerequisites gate only enabling; disabling skips this check.
                var blocker = SpellPrerequisites.castBlocker(d, spell);
                if (blocker.isPresent()) {
                    p.m_5661_(blocker.get(), true);
                    return;
                }
            }
            long now = p.m_9236_().m_46467_();
            if (spell == Spell.DEMON_TRANSFORMATION) {
                // Enabling while already human, or disabling while not, is a no-op and reports no
                // change.
                if (d.isHumanForm() == enable) return;
                var refusal = DemonFormRules.toggleRefusal(d, enable, now);
                if (refusal.isPresent()) {
                    p.m_5661_(refusal.get(), true);
                    return;
                }
            }
            // The spell flag and form fields are all set before syncToClient, so the client
            // receives them together.
            d.setSpellEnabled(spell, enable);
            changed[0] = true;

            if (spell == Spell.DEMON_TRANSFORMATION) {
                d.setHumanForm(enable);
                d.setFormToggleReadyAt(DemonFormRules.toggleDeadline(now));
                p.m_5661_(Component.m_237115_(enable
                        ? "message.teldavo_cultivation.demon_transformation.human_form"
                        : "message.teldavo_cultivation.demon_transformation.beast_form"), false);

                // The health refresh and effects need a ServerLevel; otherwise only the flags and
                // the message change.
                if (p.m_9236_() instanceof ServerLevel sl) {
                    TechniqueEffectHandler.refreshRaceFormMaxHealth(p);
                    DemonBurstHandler.playFormChangeFx(sl, p);
                }
            }
            CapabilityEvents.syncToClient(p);
            if (spell == Spell.DEMON_TRANSFORMATION) BeastFormSyncHandler.sync(p);
            if (spell == Spell.PERSONAL_SPIRIT_SHIELD) PersonalSpiritShieldHandler.onDharmaBodyStateChanged(p);
            // Every successful enable, including demon transformation, is reported to the beast
            // combat handler as a cast.
            if (enable) BeastPlayerCombatHandler.onPlayerSpellCast(p, spell);
        });
        return changed[0];
    }
}
