/*
 * Answers breakthrough and tribulation questions for wandering cultivators by reusing the player
 * rules. chance builds a throwaway CultivationData from the NPC and scores it with
 * BreakthroughChance. tribulation chooses a strike profile from the target realm and stage.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

public final class NpcCultivationRules {
    private NpcCultivationRules() {}

    public static CultivationData chanceSnapshot(WanderingCultivatorEntity npc) {
        CultivationData data = new CultivationData();
        data.setRace(npc.race());
        data.setSpiritRoot(npc.getSpiritRoot());
        data.setInnateOrigin(npc.getInnateOrigin());
        data.setPhysique(npc.getPhysique());
        data.setRealm(npc.getRealm());
        data.setSubStage(npc.getSubStage());
        // Loads the NPC's progression with its current sub-stage, matching the stage just set.
        data.progression().load(npc.progressionSnapshot(), npc.getSubStage());
        data.setQiLayer(npc.qiLayer());
        for (int i = 0; i < 8; i++) {
            // Accessory slot i goes to equipment slot 4 + i, filling slots 4 to 11.
            data.setEquipmentSlot(4 + i,
                    npc.getCultivationAccessorySlot(i).m_41777_());
        }
        data.setCultivationDifficulty(CultivationDifficulty.byId(
                ModCommonConfig.forcedCultivationDifficulty()));
        return data;
    }

    public static double chance(WanderingCultivatorEntity npc) {
        // Peak of tribulation transcendence always succeeds without building the snapshot.
        if (npc.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                && npc.getSubStage() == SubStage.PEAK) return 100.0D;
        // The flag is true only for qi refining past layer 13.
        return BreakthroughChance.total(chanceSnapshot(npc),
                npc.getRealm() == Realm.QI_REFINING && npc.qiLayer() > 13L);
    }

    public static CultivationProgressionRules.TribulationProfile tribulation(
            Realm nextRealm, SubStage nextSubStage, long nextQiLayer,
            Race race, FoundationDao foundation, GoldenCoreDao core) {
        // Qi refining counts as major from layer 13; other realms only when the target stage is
        // PEAK. For example, qi refining layer 12 is minor and gets the empty profile.
        boolean major = nextRealm == Realm.QI_REFINING
                ? nextQiLayer >= 13L
                : nextSubStage == SubStage.PEAK;
        if (!major || nextRealm == Realm.MORTAL || nextRealm == Realm.NASCENT_SOUL
                || nextRealm == Realm.TRUE_IMMORTAL || nextRealm == Realm.LOOSE_IMMORTAL) {
            // No strikes: zero waves, one bolt per wave, zero damage.
            return new CultivationProgressionRules.TribulationProfile(0, 1, 0);
        }
        if (race == Race.DEMON && nextRealm == Realm.GOLDEN_CORE) {
            // Demon cultivators face deeper, harsher tribulation cycles per golden-core attempt.
            return new CultivationProgressionRules.TribulationProfile(
                    18, 6, nextRealm.tribulationStrikeDamage() * 2);
        }
        // Other major breakthroughs use the PEAK profile of the target realm.
        return CultivationProgressionRules.tribulationProfile(nextRealm, SubStage.PEAK, foundation, core);
    }
}
