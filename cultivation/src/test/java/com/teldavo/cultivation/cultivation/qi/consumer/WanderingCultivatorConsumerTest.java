/*
 * Gives a wandering cultivator and the host player the same loadout (Qi Refining early, no spirit
 * root, mortal body, Basic Mind) with zero progress. Each is then fed forty single PURE orbs
 * through its consumer wrapper. After the cultivator's first orb, its banked remainder must be
 * positive and survive a copy through its saved tag into a new cultivator. After forty orbs, its
 * progress must equal its maximum and match the player's, and both paid totals must agree. The
 * player's data starts from a fresh CultivationData and is restored from the snapshot in finally.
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
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Qi orbs handed to a player and to a cultivator of the same loadout pay alike, to a full bar, and the cultivator banks its fraction. */
class WanderingCultivatorConsumerTest {
    @Test
    void aPlayerAndACultivatorTakeTheSameOrbsAlikeAndTheCultivatorKeepsItsFractionOverASave() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            CompoundTag identity = npc.m_20240_(new CompoundTag());
            identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
            identity.m_128359_("physique", Physique.MORTAL_BODY.id());
            npc.m_20258_(identity);
            npc.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0, 0L, FoundationDao.NONE, GoldenCoreDao.NONE);
            npc.saturateTechniquesForGameTest(List.of(Technique.BASIC_MIND));
            npc.setCultivationProgress(0L);
            // Starts the player from the serialized state of a new CultivationData, so settings
            // left by earlier tests do not carry in before the setters below.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.QI_REFINING);
            data.setSpiritRoot(SpiritRoot.NONE);
            data.setPhysique(Physique.MORTAL_BODY);
            data.learnTechnique(Technique.BASIC_MIND.id());
            data.equipTechnique(Technique.BASIC_MIND.id());
            PlayerQiConsumer player = PlayerQiConsumer.wrap(host.player);
            WanderingCultivatorConsumer cultivator = WanderingCultivatorConsumer.wrap(npc);

            // The cultivator's first orb is taken alone before the reload check; the player's
            // first orb comes after it, so each side still gets one plus 39 loop orbs.
            int npcPaid = cultivator.receiveQi(QiElement.PURE, 1);
            long banked = npc.getQiAbsorptionRemainderUnits();
            // A positive remainder after one orb shows that the per-orb rate has a fractional
            // part.
            assertTrue(banked > 0L, "a fractional rate leaves a banked remainder");
            // This copy is only checked for its remainder; the orb loop goes on with the original
            // npc.
            WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            reloaded.m_20258_(npc.m_20240_(new CompoundTag()));
            assertEquals(banked, reloaded.getQiAbsorptionRemainderUnits(), "the remainder survives the save");

            int playerPaid = player.receiveQi(QiElement.PURE, 1);
            // i runs from 1 to 39, giving 39 passes, which with the first orbs makes forty for
            // each side.
            for (int i = 1; i < 40; i++) {
                npcPaid += cultivator.receiveQi(QiElement.PURE, 1);
                playerPaid += player.receiveQi(QiElement.PURE, 1);
            }
            // Forty orbs reach the cap at this loadout. Orbs after the cap must pay zero on both
            // sides for the paid totals below to stay equal.
            assertEquals(npc.getMaxCultivation(), npc.getCultivationProgress(), "forty orbs fill the bar");
            assertEquals(npc.getCultivationProgress(), data.getCultivationProgress());
            assertEquals(npcPaid, playerPaid, "a full bar takes nothing more, for either");
        } finally {
            npc.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
