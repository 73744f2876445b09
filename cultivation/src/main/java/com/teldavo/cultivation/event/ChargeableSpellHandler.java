package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chargeable spells are held while Qi gathers and go off on release. Each tick of a charge
 * moves Qi from the caster's pool into the charge (a twentieth of the spell's cost, at least 1),
 * up to the dimension's cap for that spell; firing takes the spell being charged, ends the
 * charge and casts it. A target chosen while charging (by entity id; -1 for none) aims the
 * release at that target.
 */
@Mod.EventBusSubscriber(modid = com.teldavo.cultivation.TeldavoCultivationMod.MODID)
public final class ChargeableSpellHandler {
    private ChargeableSpellHandler() {}

    /** Charge caps in the Overworld; 0 (or a spell not listed, or another dimension) means no cap. */
    private static final Map<Spell, Long> OVERWORLD_CAPS = Map.of(
            Spell.SKY_SPLITTING_SWORD_AURA, 1000L,
            Spell.BUDDHA_FIRE_LOTUS, 1000L,
            Spell.GREAT_FIREBALL, 100L,
            Spell.SWORD_CONVERGENCE, 100L,
            Spell.HEAVEN_PIERCING_CONE, 100L);

    public static long chargedQiCapForDimension(ResourceKey<Level> dimension, Spell spell) {
        return Level.f_46428_.equals(dimension) ? OVERWORLD_CAPS.getOrDefault(spell, 0L) : 0L;
    }

    /** Qi one tick of charging moves into the charge. */
    public static long chargePerTick(Spell spell) {
        return Math.max(1L, spell.qiCost() / 20L);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging()) return;
        if (!enforceChargingRealm(player, data)) return;
        Spell spell = Spell.byId(data.getChargingSpellId());
        if (spell == null) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        // Glacier Burial's channel is its own: each tick the storm takes its rising Qi cost
        // through the handler, which also ends the channel when the caster is locked or spent.
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.tickPlayerChannel(player, data);
            return;
        }
        data.incrementChargingTicks();
        long step = Math.min(chargePerTick(spell), Math.max(0L, data.getCurrentQi()));
        long cap = chargedQiCapForDimension(player.m_9236_().m_46472_(), spell);
        if (cap > 0L) step = Math.min(step, Math.max(0L, cap - data.getChargedQi()));
        if (step > 0L) {
            data.setCurrentQi(data.getCurrentQi() - step);
            data.addChargedQi(step);
        }
        if (data.getChargingTicks() % 10 == 0) CapabilityEvents.syncToClient(player);
    }

    /** Releases the player's charge; true when a charged spell was cast. */
    public static boolean fireChargedSpell(ServerPlayer player) {
        return fireChargedSpell(player, -1);
    }

    public static boolean fireChargedSpell(ServerPlayer player, int targetEntityId) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging()) return false;
        if (!enforceChargingRealm(player, data)) return false;
        Spell spell = Spell.byId(data.getChargingSpellId());
        // Letting go ends these two channels through their own handlers, with no second cast:
        // the storm settles as released, and the curtain lets its held shot fly (or closes empty).
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.releasePlayerChannel(player, data);
            return true;
        }
        if (spell == Spell.SPELL_REFLECTION) {
            boolean released = SpellReflectionHandler.releasePlayerChannel(player);
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return released;
        }
        data.clearCharging();
        Vec3 direction = null;
        Entity target = targetEntityId < 0 ? null : player.m_9236_().m_6815_(targetEntityId);
        if (target != null && target != player) {
            Vec3 toward = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
            if (toward.m_82556_() > 1.0E-8D) direction = toward.m_82541_();
        }
        boolean cast = spell != null && CastSpellPacket.tryExecuteActiveSpell(player, spell, direction);
        CapabilityEvents.syncToClient(player);
        return cast;
    }

    /**
     * A charge holds only while the caster's current realm may still cast the spell: after a
     * demotion the charge is dropped at once (nothing more is taken from the pool) and false is
     * returned.
     */
    static boolean enforceChargingRealm(ServerPlayer player, CultivationData data) {
        if (data == null || !data.isCharging()) return false;
        Spell spell = Spell.byId(data.getChargingSpellId());
        if (spell != null && Spell.canCastAtRealm(spell, data.getRealm())) return true;
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        return false;
    }

    public static boolean enforceChargingRealmForGameTest(ServerPlayer player) {
        return enforceChargingRealm(player, CultivationCapability.get(player).orElse(null));
    }
}
