/*
 * Checks that a Moyuan finalized as a structure spawn is persistent and at full health. It then
 * walks MoyuanEntity.isCultivator through the player's cultivation states and an unspawned second
 * Moyuan. The player's CultivationData is rewritten several times, so its serialized form and the
 * player's health are saved first and restored in the finally block. Both Moyuans are only
 * created, never added to the level, and are discarded at the end.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class MoyuanEntityTest {
    @Test
    void theMoyuanStaysForGoodAndHuntsOnlyRealCultivators() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // A snapshot of the player's real cultivation data, put back by deserializeNBT in the
        // finally block.
        CompoundTag saved = data.serializeNBT();
        float health = host.player.m_21223_();
        MoyuanEntity moyuan = ModEntities.MOYUAN.get().m_20615_(host.level);
        MoyuanEntity other = ModEntities.MOYUAN.get().m_20615_(host.level);
        try {
            moyuan.m_6034_(12250.5D, 70.0D, 260.5D);
            moyuan.m_6518_(host.level, host.level.m_6436_(moyuan.m_20183_()), MobSpawnType.STRUCTURE, null, null);
            assertTrue(moyuan.m_21532_(), "the Moyuan never despawns");
            // Full health is read right after finalization, comparing the current value against
            // the maximum the entity reports.
            assertEquals(moyuan.m_21233_(), moyuan.m_21223_(), "it starts at full health");

            host.player.m_21153_(host.player.m_21233_());
            // Loading the tag of a fresh CultivationData wipes any technique the player had, so
            // the first check starts from a player with nothing learned.
            data.deserializeNBT(new CultivationData().serializeNBT());
            assertFalse(MoyuanEntity.isCultivator(host.player), "a player with no technique is no prey");
            // BASIC_BODY is enough by itself: one learned technique turns the player into prey.
            data.learnTechnique(Technique.BASIC_BODY.id());
            assertTrue(MoyuanEntity.isCultivator(host.player));
            // The technique stays learned, so the false result that follows comes from the soul
            // state alone.
            data.setSoulState(true);
            assertFalse(MoyuanEntity.isCultivator(host.player), "nor is a soul");
            other.m_6034_(12254.5D, 70.0D, 260.5D);
            // The second Moyuan is only positioned, not spawned, yet isCultivator still answers
            // false for it.
            assertFalse(MoyuanEntity.isCultivator(other), "a Moyuan never hunts a Moyuan");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21153_(health);
            moyuan.m_146870_();
            other.m_146870_();
        }
    }
}
