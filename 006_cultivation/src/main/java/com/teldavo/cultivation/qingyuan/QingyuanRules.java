/*
 * Static per-spell rule tables for the Qingyuan spells. They give the realm that unlocks each
 * spell and whether a realm meets it, plus upkeep, phase timings and lifetimes. They also flag
 * which spells are held, persistent or defensive, map sword animation time between real and visual
 * ticks, and schedule projectile launches. The checks on whether an owner may travel are routed to
 * BeastFlightRules. Spells missing from a switch fall to its default: MORTAL for unlocks and 0 for
 * duration.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianku.TiankuRules;

import net.minecraft.world.entity.LivingEntity;

public final class QingyuanRules {
    private QingyuanRules() {
    }

    /**
     * Offset from QINGYUAN_SWORD in Spell's declaration order, so the sword gives 0 and each spell
     * declared after it counts up from there.
     */
    public static int index(Spell spell) {
        return spell.ordinal() - Spell.QINGYUAN_SWORD.ordinal();
    }

    public static Realm unlock(Spell spell) {
        return switch (spell) {
            case QINGYUAN_SWORD -> Realm.QI_REFINING;
            case QINGYUAN_PUPPETS -> Realm.FOUNDATION_BUILDING;
            case QINGYUAN_WARD -> Realm.GOLDEN_CORE;
            case QINGYUAN_ESCAPE, QINGYUAN_WINGS -> Realm.NASCENT_SOUL;
            case QINGYUAN_THUNDER -> Realm.SOUL_FORMATION;
            case QINGYUAN_TWIN_WARD -> Realm.VOID_REFINING;
            case QINGYUAN_WHEEL -> Realm.BODY_INTEGRATION;
            default -> Realm.MORTAL;
        };
    }

    /**
     * A null realm is never eligible; otherwise the two realms are compared by powerIndex, so any
     * realm at or above the unlock realm passes.
     */
    public static boolean eligible(Realm realm, Spell spell) {
        return realm != null && realm.powerIndex() >= unlock(spell).powerIndex();
    }

    /**
     * Wandering cultivator NPCs are checked by blocksNpc; every other owner is checked through its
     * Tianku data.
     */
    public static boolean travelAllowed(LivingEntity owner) {
        return owner instanceof WanderingCultivatorEntity npc
                ? !BeastFlightRules.blocksNpc(npc)
                : !BeastFlightRules.blocksCultivatedFlight(TiankuRules.data(owner));
    }

    public static boolean held(Spell spell) {
        return spell == Spell.QINGYUAN_WARD || spell == Spell.QINGYUAN_THUNDER || spell == Spell.QINGYUAN_WHEEL;
    }

    public static int upkeep(Spell spell) {
        // Only the ward costs 1; thunder and every other spell, including the wheel, cost 2.
        return spell == Spell.QINGYUAN_WARD ? 1 : spell == Spell.QINGYUAN_THUNDER ? 2 : 2;
    }

    public static int sustainStart(Spell spell) {
        // Ward and thunder have their own phase values; any other spell, such as the wheel, takes
        // the last branch, and these three methods share that layout.
        return spell == Spell.QINGYUAN_WARD ? 34 : spell == Spell.QINGYUAN_THUNDER ? 62 : 60;
    }

    public static int sustainEnd(Spell spell) {
        return spell == Spell.QINGYUAN_WARD ? 54 : spell == Spell.QINGYUAN_THUNDER ? 98 : 110;
    }

    public static int outro(Spell spell) {
        return spell == Spell.QINGYUAN_WARD ? 61 : spell == Spell.QINGYUAN_THUNDER ? 115 : 121;
    }

    public static boolean persistent(Spell spell) {
        return spell == Spell.QINGYUAN_PUPPETS || spell == Spell.QINGYUAN_WINGS;
    }

    public static int duration(Spell spell) {
        return switch (spell) {
            case QINGYUAN_SWORD -> 76;
            case QINGYUAN_WINGS -> 12000;
            case QINGYUAN_PUPPETS -> 12000;
            case QINGYUAN_ESCAPE -> 96;
            case QINGYUAN_WARD -> 84;
            case QINGYUAN_THUNDER -> 144;
            case QINGYUAN_TWIN_WARD -> 136;
            case QINGYUAN_WHEEL -> 144;
            default -> 0;
        };
    }

    /** Maps real ticks to visual ticks: triple speed for the first 11 ticks, then offset by 22. */
    public static float swordVisualTicks(float tick) {
        return tick < 11 ? tick * 3 : tick + 22;
    }

    /**
     * Inverse of swordVisualTicks, and the two branches meet at visual 33 because real 11 maps to
     * both 11*3 and 11+22; for example, real 5 gives visual 15, which gives real 5 again.
     */
    public static float swordRealTicks(float tick) {
        return tick < 33 ? tick / 3 : tick - 22;
    }

    public static int bodyDuration(Spell spell) {
        // Sword, puppets and wings use their own body lengths; every other spell reuses duration.
        return spell == Spell.QINGYUAN_SWORD ? 24 : spell == Spell.QINGYUAN_PUPPETS ? 132 : spell == Spell.QINGYUAN_WINGS ? 18 : duration(spell);
    }

    /** Launch schedule: 2.48 s, +0.16 s per group of 9, +0.01 s within each group. */
    public static int launchTick(int projectile) {
        // Integer division picks the group of 9 and the remainder picks the slot in it; adding 0.5
        // before floor rounds to the nearest tick, so projectile 10 gives (2.48+0.16+0.01)*20 = 53
        // and projectile 0 gives floor(49.6+0.5) = 50.
        return (int) Math.floor((2.48 + projectile / 9 * 0.16 + projectile % 9 * 0.01) * 20.0 + 0.5);
    }

    public static boolean defensive(Spell spell) {
        return spell == Spell.QINGYUAN_WARD || spell == Spell.QINGYUAN_TWIN_WARD
                || spell == Spell.QINGYUAN_WINGS || spell == Spell.QINGYUAN_ESCAPE;
    }
}
