/*
 * Derives a hermit's realm, stage, race and bloodline from a cave key alone, so the same cave
 * always gives the same hermit, and turns the result into spawn data. forCave combines a natural
 * cultivator roll seeded by the key with the race and bloodline from roll. roll draws each part
 * from its own value derived from the key.
 */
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

/** Deterministic identity of the hermit cultivator living in a rogue cave, derived from the cave key. */
public final class RogueCaveHermitProfile
{
    static final Realm[] REALMS = {Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION,
            Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
            Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL};
    /**
     * Weights pair with REALMS by index and sum to 1010, so an unfiltered draw gives GOLDEN_CORE a
     * chance of 260 in 1010.
     */
    static final int[] WEIGHTS = {260, 230, 180, 130, 90, 60, 30, 20, 10};
    public static final Realm DEFAULT_FLOOR = Realm.QI_REFINING;
    public static final Realm CAVERN_FLOOR = Realm.QI_REFINING;
    static final String CAVERN_TEMPLATE_SUFFIX = "xuanyuan_cavern_v2";

    public record Profile(Realm realm, SubStage subStage, int looseImmortalTribulations,
                          Race race, BeastLineage bloodline, int qiLayer)
    {
        public Profile(Realm realm, SubStage subStage, int looseImmortalTribulations,
                       Race race, BeastLineage bloodline)
        {
            // The qi layer defaults to the legacy layer of the sub-stage.
            this(realm, subStage, looseImmortalTribulations, race, bloodline,
                    (int) ProgressionState.legacyLayer(subStage));
        }

        public CompoundTag toSpawnDataTag()
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("forcedRealmId", realm.id());
            tag.m_128359_("forcedSubStageId", subStage.id());
            tag.m_128405_("forcedQiLayer", qiLayer);
            // The tribulation count is written only for loose immortals, and the bloodline only
            // when one exists; human form is always forced.
            if (realm == Realm.LOOSE_IMMORTAL)
                tag.m_128405_("forcedLooseImmortalTribulations", looseImmortalTribulations);
            tag.m_128359_("raceSpawnSource", RaceDrawRules.Source.CAVE_OR_RUINS.name());
            tag.m_128359_("forcedRaceId", race.id());
            if (bloodline != null) tag.m_128359_("forcedBloodlineId", bloodline.id());
            tag.m_128379_("forcedHumanForm", true);
            return tag;
        }
    }

    private RogueCaveHermitProfile() {}

    public static boolean isCavernTemplate(ResourceLocation templateId)
    {
        return templateId != null && templateId.m_135815_().endsWith(CAVERN_TEMPLATE_SUFFIX);
    }

    public static Profile forCave(long caveKey, ResourceLocation templateId)
    {
        RandomSource random = RandomSource.m_216335_(caveKey);
        NaturalCultivatorRolls.Profile natural = NaturalCultivatorRolls.roll(random);
        // Only race and bloodline are taken from this roll; realm, stage, tribulations and qi
        // layer come from the natural roll.
        Profile identity = roll(caveKey, Realm.GOLDEN_CORE);
        return new Profile(natural.realm(), natural.stage(), natural.tribulations(),
                identity.race(), identity.bloodline(), natural.qiLayer());
    }

    public static Profile roll(long caveKey, Realm floor)
    {
        int total = 0;
        for (int i = 0; i < REALMS.length; i++) if (REALMS[i].ordinal() >= floor.ordinal())
            total += WEIGHTS[i];
        // Realms below the floor's ordinal are left out of the total, and Math.max keeps the bound
        // at least 1. If no realm qualifies, the loop below picks none and LOOSE_IMMORTAL stands.
        int pick = RogueCaveKeys.boundedInt(RogueCaveKeys.derive(caveKey,
                5216701557624820273L), Math.max(1, total));
        Realm realm = REALMS[REALMS.length - 1];
        int acc = 0;
        for (int i = 0; i < REALMS.length; i++) if (REALMS[i].ordinal() >= floor.ordinal())
        {
            // Walks the running weight sum: with all nine qualifying, pick 300 passes GOLDEN_CORE
            // at 260 and stops at NASCENT_SOUL at 490.
            acc += WEIGHTS[i]; if (pick < acc) { realm = REALMS[i]; break; }
        }
        SubStage sub = SubStage.values()[RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(caveKey, 5216701557624820530L), SubStage.values().length)];
        // Only a loose immortal gets tribulations, one plus a draw bounded by 9.
        int tribulations = realm == Realm.LOOSE_IMMORTAL
                ? 1 + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(caveKey,
                5216701557624820787L), 9) : 0;
        RaceDrawRules.Source source = RaceDrawRules.Source.CAVE_OR_RUINS;
        Race race = source.fromRoll(RogueCaveKeys.boundedInt(RogueCaveKeys.derive(caveKey,
                5216701557624820276L), source.totalWeight()));
        // A bloodline is drawn only for races that have one; otherwise it stays null.
        BeastLineage bloodline = race.hasBloodline() ? BeastLineage.initialValues()[
                RogueCaveKeys.boundedInt(RogueCaveKeys.derive(caveKey, 5216701557624818741L),
                        BeastLineage.initialValues().length)] : null;
        return new Profile(realm, sub, tribulations, race, bloodline);
    }
}
