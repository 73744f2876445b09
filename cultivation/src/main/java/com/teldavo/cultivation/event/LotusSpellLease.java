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
}
