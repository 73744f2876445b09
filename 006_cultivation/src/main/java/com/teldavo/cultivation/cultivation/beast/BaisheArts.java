/*
 * Catalogue of Baishe arts and the rules for when they unlock and who may use them. ACTIVE holds
 * each art's spell, unlocking realm, animation clip and timing. of, isArt and unlock look spells
 * up there, with the half form handled separately because it has no entry. learnedAt lists what a
 * realm grants, and blocker returns the first reason a cultivator may not use an art.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public final class BaisheArts {
    /**
     * clip must equal an art clip name in BaisheAnimations, or the animation lookup for that spell
     * throws. available is false for a null realm; otherwise any realm whose power index is at or
     * above the unlock realm's qualifies.
     */
    public record Art(Spell spell, Realm unlock, String clip, int releaseTick, int durationTicks,
                      double range, int aiIntervalTicks) {
        public boolean available(Realm realm) {
            return realm != null && realm.powerIndex() >= unlock.powerIndex();
        }
    }

    public static final List<Art> ACTIVE = List.of(
            new Art(Spell.BAISHE_AQUA_BURST, Realm.QI_REFINING, "aqua_burst", 22, 80, 32, 60),
            new Art(Spell.BAISHE_TIDAL_SURGE, Realm.GOLDEN_CORE, "tidal_surge", 23, 152, 32, 120),
            new Art(Spell.BAISHE_VORTEX_ORB, Realm.NASCENT_SOUL, "vortex_orb", 36, 160, 48, 180),
            new Art(Spell.BAISHE_HOMING_RAIN, Realm.SOUL_FORMATION, "homing_rain", 63, 180, 48, 200),
            new Art(Spell.BAISHE_WATERSPOUT, Realm.BODY_INTEGRATION, "waterspout", 40, 240, 32, 260),
            new Art(Spell.BAISHE_TEMPEST, Realm.TRIBULATION_TRANSCENDENCE, "tempest", 60, 1300, 48, 1320),
            new Art(Spell.BAISHE_FROST_PRISON, Realm.FOUNDATION_BUILDING, "frost_prison", 40, 240, 24, 200),
            new Art(Spell.BAISHE_FROST_TIDE, Realm.VOID_REFINING, "frost_tide", 40, 240, 30, 260),
            new Art(Spell.BAISHE_FROSTFALL, Realm.MAHAYANA, "frostfall", 40, 320, 40, 360),
            new Art(Spell.BAISHE_ICE_LANCE, Realm.NASCENT_SOUL, "ice_lance", 48, 160, 48, 180),
            new Art(Spell.BAISHE_FROST_WARD, Realm.GOLDEN_CORE, "frost_ward", 36, 240, 0, 240));

    private BaisheArts() {}

    /**
     * Linear search; returns null for any spell without an entry, BAISHE_HALF_FORM included.
     */
    public static Art of(Spell spell) {
        for (Art art : ACTIVE) if (art.spell() == spell) return art;
        return null;
    }

    public static boolean isArt(Spell spell) { return spell == Spell.BAISHE_HALF_FORM || of(spell) != null; }

    /**
     * The half form unlocks at NASCENT_SOUL; non-art spells give null.
     */
    public static Realm unlock(Spell spell) {
        if (spell == Spell.BAISHE_HALF_FORM) return Realm.NASCENT_SOUL;
        Art art = of(spell);
        return art == null ? null : art.unlock();
    }

    /**
     * Tempest is never granted here, even once its realm is reached, while the half form is added
     * at NASCENT_SOUL or above. A null realm yields an empty list.
     */
    public static List<Spell> learnedAt(Realm realm) {
        ArrayList<Spell> result = new ArrayList<>();
        for (Art art : ACTIVE) if (art.spell() != Spell.BAISHE_TEMPEST && art.available(realm)) result.add(art.spell());
        if (realm != null && realm.powerIndex() >= Realm.NASCENT_SOUL.powerIndex()) result.add(Spell.BAISHE_HALF_FORM);
        return List.copyOf(result);
    }

    /**
     * Checks run in order and the first failure wins. Non-art spells pass, and missing data counts
     * as exclusive. The half form needs a beast-bloodline race with the Baishe bloodline. Every
     * art must pass the demon-blood check for its tier. Only the half form is checked against the
     * realm here.
     */
    public static Optional<Component> blocker(CultivationData data, Spell spell) {
        if (!isArt(spell)) return Optional.empty();
        if (data == null) return Optional.of(Component.m_237115_("message.teldavo_cultivation.baishe.exclusive"));
        if (spell == Spell.BAISHE_HALF_FORM && (!data.getRace().hasBeastBloodline()
                || data.getBloodline() != BeastLineage.BAISHE))
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.baishe.exclusive"));
        if (!SpellPrerequisites.isDemonBloodedFor(data, spell.tier()))
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_blood_locked", spell.displayName()));
        Realm required = unlock(spell);
        if (spell == Spell.BAISHE_HALF_FORM && data.getRealm().powerIndex() < required.powerIndex())
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.baishe.realm", required.displayName()));
        return Optional.empty();
    }
}
