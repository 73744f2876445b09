/*
 * Seats a wandering cultivator on a cushion block and checks that it counts as meditating. It then
 * gives the host player the same loadout (Qi Refining early, no spirit root, mortal body, Basic
 * Mind, meditating). Both consumers' average per-particle efficiency for PURE Qi must then match
 * within 1.0E-9. The player's data is serialized first and restored in finally, where the block,
 * seat and cultivator are also undone.
 */
package com.teldavo.cultivation.cultivation.qi.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * A cultivator seated on a cushion meditates, and a player and a cultivator of the same loadout
 * (both untouched by companion practice) draw the same cultivation from each Qi particle.
 */
class CushionMeditationParityTest {
    @Test
    void aCushionSeatedCultivatorAndAMeditatingPlayerCultivateAlike() {
        Launcher host = TestHost.get();
        BlockPos cushion = new BlockPos(144_050, 70, 50);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // Stays null until created, so finally acts on the seat only if setup got that far.
        SeatEntity seat = null;
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Snapshot of the player's whole cultivation state, reloaded in finally so the edits below
        // do not outlast this test.
        CompoundTag saved = data.serializeNBT();
        try {
            // Root and physique are changed by writing them into the cultivator's own saved tag
            // and loading it back, not through setters.
            CompoundTag identity = npc.m_20240_(new CompoundTag());
            identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
            identity.m_128359_("physique", Physique.MORTAL_BODY.id());
            npc.m_20258_(identity);
            // Realm and sub-stage match the player's, with zero numeric values and no Foundation
            // or Golden Core dao, so neither side carries extra progress.
            npc.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0, 0L, FoundationDao.NONE, GoldenCoreDao.NONE);
            npc.saturateTechniquesForGameTest(List.of(Technique.BASIC_MIND));
            npc.m_7678_(144_050.5, 70, 50.5, 0.0F, 0.0F);
            host.level.m_7967_(npc);
            host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
            seat = new SeatEntity(host.level, cushion);
            host.level.m_7967_(seat);
            // The cushion block is placed and the seat spawned at its position first; mounting
            // must succeed before isMeditatingOnCushion can hold.
            assertTrue(npc.m_7998_(seat, true), "the cultivator sits on the cushion");
            assertTrue(npc.isMeditatingOnCushion(), "seated on its cushion, it meditates");

            data.setRealm(Realm.QI_REFINING);
            data.setSubStage(SubStage.EARLY);
            data.setSpiritRoot(SpiritRoot.NONE);
            data.setPhysique(Physique.MORTAL_BODY);
            data.learnTechnique(Technique.BASIC_MIND.id());
            data.equipTechnique(Technique.BASIC_MIND.id());
            data.setMeditating(true);
            // Both sides give an average per particle, not a single random orb, so an exact match
            // to 1.0E-9 is expected. Any difference in root, physique, technique or meditation
            // between the two would pull the values apart.
            assertEquals(PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(host.player, data, QiElement.PURE),
                    WanderingCultivatorConsumer.cultivationEfficiencyPerParticleAverage(npc, QiElement.PURE), 1.0E-9);
        } finally {
            // Cleanup runs on the cultivator before the seat. The cushion position is then set to
            // Blocks.f_50016_, and the player data is reloaded from the snapshot.
            npc.m_8127_();
            npc.m_146870_();
            if (seat != null) seat.m_146870_();
            host.level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3);
            data.deserializeNBT(saved);
        }
    }
}
