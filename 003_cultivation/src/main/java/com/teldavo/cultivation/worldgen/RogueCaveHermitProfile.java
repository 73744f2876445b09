package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceDrawRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * The identity a rogue-cave hermit carries: how far it has cultivated and what it is.
 * Deterministic from the cave key, so every caller derives the same answer.
 */
public final class RogueCaveHermitProfile {

    /** Realms a hermit can hold, paired index by index with {@link #WEIGHTS}. */
    static final Realm[] REALMS = {
            Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.VOID_REFINING,
            Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRIBULATION_TRANSCENDENCE,
            Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL
    };
    /**
     * Weights for REALMS, index by index, so both arrays must keep the same length and order. With
     * no realm filtered out, they total 1010, which gives Golden Core a chance of 260/1010.
     */
    static final int[] WEIGHTS = {260, 230, 180, 130, 90, 60, 30, 20, 10};

    public static final Realm DEFAULT_FLOOR = Realm.QI_REFINING;

    public static final Realm CAVERN_FLOOR = Realm.QI_REFINING;

    /** Template path suffix that marks a cavern template. */
    static final String CAVERN_TEMPLATE_SUFFIX = "xuanyuan_cavern_v2";

    private RogueCaveHermitProfile() {}

    public static boolean isCavernTemplate(ResourceLocation templateId) {
        // A null id is never a cavern. Otherwise only the end of the path is compared, so any
        // namespace or folder prefix matches.
        return templateId != null && templateId.m_135815_().endsWith(CAVERN_TEMPLATE_SUFFIX);
    }

    /**
     * Realm, sub-stage, tribulations and qi layer come from the shared {@link NaturalCultivatorRolls}
     * table seeded by the cave key; race and bloodline come from {@link #roll} on the same cave key.
     */
    public static Profile forCave(long caveKey, ResourceLocation templateId) {
        // The same cave key always seeds the same table draw, so every caller gets the same realm,
        // stage, tribulations and qi layer for a cave.
        var tableRandom = RandomSource.m_216335_(caveKey);
        var roll = NaturalCultivatorRolls.roll(tableRandom);
        // Only the race/bloodline half of roll(...) is used; the realm half comes from the table above.
        Profile identity = roll(caveKey, Realm.GOLDEN_CORE);
        return new Profile(roll.realm(), roll.stage(), roll.tribulations(),
                identity.race(), identity.bloodline(), roll.qiLayer());
    }

    public static Profile roll(long caveKey, Realm floor) {
        // The weights of realms below the floor are left out, so the draw is spread only over the
        // realms that remain.
        int floorIndex = floor.ordinal();
        int totalWeight = 0;
        for (int i = 0; i < REALMS.length; i++) {
            if (REALMS[i].ordinal() >= floorIndex) totalWeight += WEIGHTS[i];
        }
        // Each field uses its own salt on the cave key. Changing a salt changes that field for
        // every existing cave. max(1, …) keeps the bound positive when the floor excludes every
        // listed realm.
        int pick = RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(caveKey, 5216701557624820273L), Math.max(1, totalWeight));
        // Fallback when no realm passes the floor: the loop then assigns nothing, and the last
        // listed realm is used.
        Realm realm = REALMS[REALMS.length - 1];
        int acc = 0;
        for (int i = 0; i < REALMS.length; i++) {
            if (REALMS[i].ordinal() < floorIndex) continue;
            acc += WEIGHTS[i];
            // Cumulative pick. With no realm filtered out, 0–259 gives Golden Core, 260–489 gives
            // Nascent Soul, and so on up to 1009.
            if (pick < acc) { realm = REALMS[i]; break; }
        }
        SubStage subStage = SubStage.values()[RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(caveKey, 5216701557624820530L), SubStage.values().length)];
        int tribulations = 0;
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Only Loose Immortals get tribulations, from 1 to 9. Every other realm keeps 0.
            tribulations = 1 + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(caveKey, 5216701557624820787L), 9);
        }
        // Race and bloodline are drawn from the same cave key with the cave/ruins race table.
        var src = RaceDrawRules.Source.CAVE_OR_RUINS;
        Race race = src.fromRoll(RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(caveKey, 5216701557624820276L), src.totalWeight()));
        // Races without a bloodline always get a null bloodline.
        BeastLineage bloodline = race.hasBloodline()
                ? BeastLineage.values()[RogueCaveKeys.boundedInt(
                        RogueCaveKeys.derive(caveKey, 5216701557624818741L), BeastLineage.values().length)]
                : null;
        return new Profile(realm, subStage, tribulations, race, bloodline);
    }

    public record Profile(Realm realm, SubStage subStage, int looseImmortalTribulations,
                          Race race, BeastLineage bloodline, int qiLayer) {

        public Profile(Realm realm, SubStage subStage, int looseImmortalTribulations,
                       Race race, BeastLineage bloodline) {
            // When no qi layer is given, it is derived from the sub-stage.
            this(realm, subStage, looseImmortalTribulations, race, bloodline,
                    (int) ProgressionState.legacyLayer(subStage));
        }

        /** Spawn data that forces this profile onto the spawned hermit. */
        public CompoundTag toSpawnDataTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("forcedRealmId", realm.id());
            tag.m_128359_("forcedSubStageId", subStage.id());
            tag.m_128405_("forcedQiLayer", qiLayer);
            // The tribulation key is written only for Loose Immortals, matching the rule in
            // roll(...).
            if (realm == Realm.LOOSE_IMMORTAL) {
                tag.m_128405_("forcedLooseImmortalTribulations", looseImmortalTribulations);
            }
            tag.m_128359_("raceSpawnSource", RaceDrawRules.Source.CAVE_OR_RUINS.name());
            tag.m_128359_("forcedRaceId", race.id());
            // The bloodline key is left out entirely when there is no bloodline.
            if (bloodline != null) {
                tag.m_128359_("forcedBloodlineId", bloodline.id());
            }
            tag.m_128379_("forcedHumanForm", true);
            return tag;
        }
    }
}
