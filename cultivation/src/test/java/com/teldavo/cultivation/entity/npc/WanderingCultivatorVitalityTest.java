/*
 * Drives a WanderingCultivatorEntity through spawn data and through a sect snapshot, then checks
 * its qi pool and its m_21233_ and m_21223_ values. The hermit helper turns a loose-immortal
 * RogueCaveHermitProfile into a spawn tag and hands it to m_6518_. The first test compares hermits
 * at 9 and 56 tribulations and round-trips the higher one through m_20240_ and m_20258_. The
 * second adds a fresh entity, ticks it once, applies a Golden Core snapshot and checks that the
 * health share is unchanged.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.RogueCaveHermitProfile;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A cultivator's pool and vitality follow the realm and tribulations its spawn data forces, through saves and breakthroughs. */
class WanderingCultivatorVitalityTest {
    /** A loose immortal hermit as the rogue cave's spawn data forces it (realm, stage, qi layer, tribulations, race). */
    private static WanderingCultivatorEntity hermit(Launcher host, int tribulations) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The profile takes realm, sub-stage, tribulation count, race, a null lineage and the
        // final 1; toSpawnDataTag turns them into the tag the entity reads.
        CompoundTag spawn = new RogueCaveHermitProfile.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, tribulations,
                Race.HUMAN, null, 1).toSpawnDataTag();
        // The spawn type is STRUCTURE and the profile tag goes in last; the helper never adds the
        // entity to the level.
        npc.m_6518_(host.level, null, MobSpawnType.STRUCTURE, null, spawn);
        return npc;
    }

    @Test
    void aForcedLooseImmortalGrowsWithItsTribulationsAndKeepsItsWoundsThroughASave() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity ninth = hermit(host, 9), high = hermit(host, 56);
        assertEquals(56, high.getLooseImmortalTribulations());
        // The pool must equal NpcImmortalScaling.baseQi for the same count, so the tribulation
        // number read back feeds qi directly.
        assertEquals(NpcImmortalScaling.baseQi(56), high.getMaxQi());
        assertTrue(high.getMaxQi() > ninth.getMaxQi(), "more tribulations, a larger pool");
        // 20.0F is the floor the ninth-tribulation hermit must pass, and the 56-tribulation hermit
        // must pass that in turn.
        assertTrue(ninth.m_21233_() > 20.0F && high.m_21233_() > ninth.m_21233_(), "the realm's vitality, growing with tribulations");
        assertEquals(high.m_21233_(), high.m_21223_(), "a fresh spawn stands at full health");

        // At 40% the value is neither full nor zero, so the round trip proves wounds persist
        // rather than reset; a maximum of 500 would give 200.
        high.m_21153_(high.m_21233_() * 0.4F);
        WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        loaded.m_20258_(high.m_20240_(new CompoundTag()));
        // The 1.0e-3F tolerance absorbs float rounding through the tag.
        assertEquals(high.m_21233_(), loaded.m_21233_(), 1.0e-3F);
        assertEquals(high.m_21223_(), loaded.m_21223_(), 1.0e-3F);
        assertEquals(high.getMaxQi(), loaded.getMaxQi());
    }

    @Test
    void aBreakthroughRaisesTheMaximumAtOnceAndKeepsTheHealthShare() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(98_010.5D, 64.0D, 10.5D);
        npc.m_21557_(true);
        host.level.m_7967_(npc);
        try {
            // The mortal maximum is read after one tick of the live entity, and the value is then
            // set to half of it.
            host.tick(1);
            float mortal = npc.m_21233_();
            npc.m_21153_(mortal * 0.5F);
            npc.applySectCultivationSnapshot(Realm.GOLDEN_CORE, SubStage.EARLY, 0L);
            assertTrue(npc.m_21233_() > mortal, "a Golden Core body holds more than a mortal one");
            // The ratio must still be 0.5 within 1.0e-4F: if the maximum rose from 20 to 80, the
            // value must go from 10 to 40 rather than stay at 10.
            assertEquals(0.5F, npc.m_21223_() / npc.m_21233_(), 1.0e-4F);
        } finally {
            npc.m_146870_();
        }
    }
}
