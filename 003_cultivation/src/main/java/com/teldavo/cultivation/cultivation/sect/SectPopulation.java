/*
 * Picks a sect's population type from the world seed and writes race and realm data onto NPC spawn
 * tags. choose and race each seed a RandomSource from a mixed copy of the seed XORed with its own
 * constant, so the two draws differ from each other but repeat for the same world. load falls back
 * to LEGACY for unknown names, and apply leaves spawn tags untouched for LEGACY.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * Population type of a sect, which determines the race of its NPCs.
 * Selection is derived from the seed, so the same seed always gives the same result.
 */
public enum SectPopulation {
    LEGACY,
    HUMAN,
    MIXED,
    HALF_DEMON,
    DEMON;

    private static long mix(long seed) {
        seed = (seed ^ (seed >>> 30)) * 0xbf58476d1ce4e5b9L;
        seed = (seed ^ (seed >>> 27)) * 0x94d049bb133111ebL;
        return seed ^ (seed >>> 31);
    }

    public static SectPopulation choose(long worldSeed) {
        var rng = RandomSource.m_216335_(mix(worldSeed ^ 0x504f_5055_4c41_544cL));
        // Adding 1 skips index 0, which is LEGACY, so for any non-negative roll a new sect gets
        // one of the four other types.
        return values()[1 + rng.m_188503_(4)];
    }

    public static SectPopulation load(String raw) {
        for (var value : values()) if (value.name().equals(raw)) return value;
        return LEGACY;
    }

    /** Race for this population; MIXED and LEGACY roll one from the seed. */
    public Race race(long worldSeed) {
        return switch (this) {
            case HUMAN -> Race.HUMAN;
            case HALF_DEMON -> Race.HALF_DEMON;
            case DEMON -> Race.DEMON;
            case MIXED, LEGACY -> {
                int roll = RandomSource.m_216335_(mix(worldSeed ^ 0x5241_4345L)).m_188503_(100);
                // A roll of 90 is not below 85 but is below 95, so it yields HALF_DEMON, while 97
                // yields DEMON.
                yield roll < 85 ? Race.HUMAN : roll < 95 ? Race.HALF_DEMON : Race.DEMON;
            }
        };
    }

    public boolean accepts(Race race) {
        // The fixed-race types ignore the seed in race, so 0L works for any world. LEGACY and
        // MIXED accept every race and never reach that call.
        return this == LEGACY || this == MIXED || race == race(0L);
    }

    public void apply(CompoundTag spawn, long worldSeed) {
        apply(spawn, worldSeed, SectRole.SERVANT);
    }

    /** Apply the race and, for demon sects, the role's minimum realm and sub-stage. */
    public void apply(CompoundTag spawn, long worldSeed, SectRole role) {
        if (this == LEGACY) return;
        spawn.m_128359_("forcedRaceId", race(worldSeed).id());
        spawn.m_128379_("forcedHumanForm", true);
        if (this == DEMON) {
            int slot = switch (role) {
                case GUARD_DISCIPLE -> 1;
                case OUTER_DISCIPLE -> 2;
                case INNER_DISCIPLE -> 3;
                case DIRECT_DISCIPLE -> 4;
                case ELDER -> 5;
                case GRAND_ELDER -> 6;
                case MASTER -> 7;
                case ANCESTOR -> 8;
                default -> 0;
            };
            // Every four slots raise the minimum realm one step past NASCENT_SOUL, and the
            // remainder picks the sub-stage. ELDER (slot 5) needs one realm past it at sub-stage
            // index 1, and ANCESTOR (slot 8) needs two past it at index 0.
            var minimum = Realm.values()[Realm.NASCENT_SOUL.ordinal() + slot / 4];
            var stage = SubStage.values()[slot % 4];
            var currentRealm = Realm.byId(spawn.m_128461_("forcedRealmId"));
            var currentStage = SubStage.byId(spawn.m_128461_("forcedSubStageId"));
            // This only raises the tags, so a spawn already at or above the minimum keeps its
            // realm and sub-stage.
            if (currentRealm.ordinal() < minimum.ordinal()
                    || currentRealm == minimum && currentStage.ordinal() < stage.ordinal()) {
                spawn.m_128359_("forcedRealmId", minimum.id());
                spawn.m_128359_("forcedSubStageId", stage.id());
            }
        }
    }
}
