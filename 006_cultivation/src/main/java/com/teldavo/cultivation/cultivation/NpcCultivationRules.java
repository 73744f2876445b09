/*
 * Lets wandering cultivator NPCs reuse the player cultivation rules. It builds a throwaway
 * CultivationData from the NPC's race, roots, origin, physique, realm, progression, qi layer,
 * bloodline, taotie state and accessories, and hands it to the breakthrough-chance calculation.
 * tribulation separately picks the profile an NPC faces at a major breakthrough.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.companion.CompanionPractice;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

public final class NpcCultivationRules {
    private NpcCultivationRules() {}

    public static CultivationData chanceSnapshot(WanderingCultivatorEntity npc) {
        // Capacity is overridden to 8, matching the eight NPC accessory slots written below into
        // equipment slots 4 through 11.
        CultivationData data=new CultivationData(){ @Override public int accessoryCapacity(){ return 8; } };
        data.companionPractice().m_128391_(CompanionPractice.state(npc).m_6426_());
        data.setRace(npc.race()); data.setSpiritRoot(npc.getSpiritRoot()); data.setInnateOrigin(npc.getInnateOrigin());
        data.setPhysique(npc.getPhysique()); data.setRealm(npc.getRealm()); data.setSubStage(npc.getSubStage());
        data.progression().load(npc.progressionSnapshot(),npc.getSubStage()); data.setQiLayer(npc.qiLayer()); data.setBloodline(npc.bloodline());
        data.taotie.load(npc.taotieState.save());
        for(int i=0;i<8;i++) data.setEquipmentSlot(4+i,npc.getCultivationAccessorySlot(i).m_41777_());
        data.setCultivationDifficulty(CultivationDifficulty.byId(ModCommonConfig.forcedCultivationDifficulty()));
        return data;
    }
    public static double chance(WanderingCultivatorEntity npc) {
        // Peak tribulation transcendence returns a fixed 100 without building a snapshot; the flag
        // passed below is true only for qi refining past layer 13.
        if(npc.getRealm()==Realm.TRIBULATION_TRANSCENDENCE && npc.getSubStage()==SubStage.PEAK) return 100.0;
        return BreakthroughChance.total(chanceSnapshot(npc),npc.getRealm()==Realm.QI_REFINING && npc.qiLayer()>13);
    }

    public static CultivationProgressionRules.TribulationProfile tribulation(Realm realm, SubStage stage, long qiLayer, Race race, FoundationDao foundation, GoldenCoreDao core) {
        // A breakthrough is major at qi-refining layer 13 or above, or at peak sub stage
        // elsewhere; minor steps and the listed realms get the fixed (0, 1, 0) profile, and demon
        // golden cores get 18, 6 and double the realm's strike damage.
        boolean major=realm==Realm.QI_REFINING ? qiLayer>=13 : stage==SubStage.PEAK;
        if(!major || realm==Realm.MORTAL || realm==Realm.NASCENT_SOUL || realm==Realm.TRUE_IMMORTAL || realm==Realm.LOOSE_IMMORTAL) return new CultivationProgressionRules.TribulationProfile(0,1,0);
        if(race==Race.DEMON && realm==Realm.GOLDEN_CORE) return new CultivationProgressionRules.TribulationProfile(18,6,realm.tribulationStrikeDamage()*2);
        return CultivationProgressionRules.tribulationProfile(realm,SubStage.PEAK,foundation,core);
    }
}
