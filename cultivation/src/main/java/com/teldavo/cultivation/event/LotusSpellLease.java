package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.world.entity.Entity;

/**
 * A lotus can lend a spell for a while to one who does not know it: the lease is the game tick
 * it runs out, kept in the holder's persistent data under {@link #key(Spell)}.
 */
public final class LotusSpellLease {
    private LotusSpellLease() {}

    public static String key(Spell spell) {
        return "TeldavoLotusLease_" + spell.name();
    }

    /** Grants the spell to the holder for the given ticks from now. */
    public static void grant(Entity holder, Spell spell, long ticks) {
        holder.getPersistentData().m_128356_(key(spell), holder.m_9236_().m_46467_() + Math.max(0L, ticks));
    }

    /** Whether the holder's lease on the spell is still running. */
    public static boolean active(Entity holder, Spell spell) {
        return holder != null && spell != null
                && holder.getPersistentData().m_128454_(key(spell)) > holder.m_9236_().m_46467_();
    }

    /**
     * Casts a lotus spell through a lease: the caster need not know it. The lease lasts the given
     * ticks. Fire Lotus Protection also starts at once for that many ticks; while it is active or
     * cooling down the cast is refused and nothing is extended or reset. Server side only.
     */
    public static boolean cast(net.minecraft.world.entity.LivingEntity caster, Spell spell, int durationTicks) {
        if (caster == null || spell == null || durationTicks <= 0 || caster.m_9236_().f_46443_) return false;
        if (spell == Spell.FIRE_LOTUS_PROTECTION) {
            net.minecraft.nbt.CompoundTag data = caster.getPersistentData();
            if (FireLotusProtectionHandler.active(caster)
                    || data.m_128451_(FireLotusProtectionHandler.COOLDOWN) > 0) return false;
            long previous = data.m_128454_(key(spell));
            grant(caster, spell, durationTicks);
            if (!FireLotusProtectionHandler.activate(caster)) {
                if (previous > 0L) data.m_128356_(key(spell), previous); else data.m_128473_(key(spell));
                return false;
            }
            data.m_128405_(FireLotusProtectionHandler.ACTIVE, durationTicks);
            data.m_128405_(FireLotusProtectionHandler.ACTIVE + "_total", durationTicks);
            return true;
        }
        if (active(caster, spell)) return false;
        grant(caster, spell, durationTicks);
        return true;
    }
}
