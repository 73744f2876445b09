/*
 * Exercises BeastCultivationData on its own, without a world. Qi added in one lump is turned into
 * realms by advance, which stops at Golden Core until completeMetamorphosis moves the beast on.
 * The serialized form is read into a new instance, and a hand-built legacy tag is checked against
 * the qi it holds. The second test also pins BeastProgressionRules: legacy beast ids, sub-stages
 * by progress within Qi Refining, and the top realm.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A beast cultivates by gathering qi: it climbs realms by their entry costs, waits at the Golden Core for its metamorphosis, and keeps all of it in its save. */
class BeastCultivationDataTest {
    @Test
    void gatheredQiClimbsSeveralRealmsAndStopsAtTheMetamorphosisGate() {
        BeastCultivationData data = new BeastCultivationData();
        // 600,000 qi passes several entry costs in one advance, which halts at Golden Core with
        // the metamorphosis still owed.
        data.addQi(600_000L);
        data.advance();
        assertEquals(Realm.GOLDEN_CORE, data.getRealm());
        assertTrue(data.needsMetamorphosis());
        data.completeMetamorphosis();
        assertEquals(Realm.NASCENT_SOUL, data.getRealm());
        assertFalse(data.needsMetamorphosis());
        // Spending Long.MAX_VALUE returns only the qi above the Nascent Soul entry cost, which is
        // 600,000 minus that cost, and leaves stage progress at 0.
        assertEquals(600_000L - BeastProgressionRules.advanceCost(Realm.NASCENT_SOUL), data.spendCultivation(Long.MAX_VALUE));
        assertEquals(0L, data.currentStageProgress(), "spending never crosses the stage start");

        BeastCultivationData loaded = new BeastCultivationData();
        loaded.deserializeNBT(data.serializeNBT());
        assertEquals(Realm.NASCENT_SOUL, loaded.getRealm());
        assertEquals(data.getQiAccumulated(), loaded.getQiAccumulated());
    }

    @Test
    void aLoadedRealmFollowsTheQiAndOldBeastRanksStillRead() {
        CompoundTag save = new CompoundTag();
        // The save names spirit_king, a legacy id that maps to Nascent Soul, but holds only 60,000
        // qi with no metamorphosis, so loading settles at Golden Core.
        save.m_128359_("realm", "spirit_king");
        save.m_128356_("qiAccumulated", 60_000L);
        save.m_128379_("MetamorphosisComplete", false);
        BeastCultivationData data = new BeastCultivationData();
        data.deserializeNBT(save);
        assertEquals(Realm.GOLDEN_CORE, data.getRealm(), "qi short of the nascent soul and no metamorphosis");
        assertEquals(Realm.NASCENT_SOUL, BeastProgressionRules.fromLegacyBeastId("spirit_king"));
        assertEquals(Realm.MORTAL, BeastProgressionRules.fromLegacyBeastId(null));

        // Within Qi Refining, progress of 100 reads Early, 2,000 reads Middle and 4,999 reads
        // Peak.
        assertEquals(SubStage.EARLY, BeastProgressionRules.subStageFor(Realm.QI_REFINING, 100L));
        assertEquals(SubStage.MIDDLE, BeastProgressionRules.subStageFor(Realm.QI_REFINING, 2_000L));
        assertEquals(SubStage.PEAK, BeastProgressionRules.subStageFor(Realm.QI_REFINING, 4_999L));
        // True Immortal is the end: nextBeastRealm returns it unchanged, and even Long.MAX_VALUE
        // progress reads Early.
        assertEquals(SubStage.EARLY, BeastProgressionRules.subStageFor(Realm.TRUE_IMMORTAL, Long.MAX_VALUE));
        assertEquals(Realm.TRUE_IMMORTAL, BeastProgressionRules.nextBeastRealm(Realm.TRUE_IMMORTAL));
    }
}
