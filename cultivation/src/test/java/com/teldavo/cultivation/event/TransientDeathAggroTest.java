/*
 * Builds a generated sect with one guard disciple and opens a defense incident against a fake
 * player through handleSectMemberEmergency. A second cultivator gets a saved combat-target memory
 * of that player but joins the level only after the death handling has run.
 * SoulStateHandler.clearTransientDeathAggro must then close the incident but keep the enemy mark.
 * The late-joining cultivator must drop its memory within one tick. The finally removes the
 * player's hostility from the shared SectSavedData, which lives on the level, so later tests do
 * not inherit the enemy mark asserted here.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import org.junit.jupiter.api.Test;

/** A player's death closes the sects' defense incidents against him and voids what any cultivator remembered of him before it. */
class TransientDeathAggroTest {
    @Test
    void deathClosesDefenseIncidentsAndVoidsEarlierTargetMemoryEvenOfAnNpcNotLoaded() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(132_300, 64, 100);
        // Seed, center, flag and 32 are passed as given; the sect record returned is the one whose
        // incidents and enemy list the assertions read.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1_320_001L, center, false, 32);
        ServerPlayer slain = FakePlayerFactory.get(level, new GameProfile(new UUID(132_000L, 1L), "Slain"));
        slain.m_7678_(center.m_123341_() + 6.5, 64, center.m_123343_() + 0.5, 0.0F, 0.0F);
        WanderingCultivatorEntity victim = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity hunter = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        try {
            victim.m_7678_(center.m_123341_() + 1.5, 64, center.m_123343_() + 0.5, 0.0F, 0.0F);
            victim.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, center, null, null, null, false);
            victim.m_21557_(true);
            level.m_7967_(victim);
            data.registerNpcMember(victim, sect.id, SectRole.GUARD_DISCIPLE, center, null, null, null);
            // The victim is already registered as a guard member, so this emergency is what opens
            // the single incident counted next.
            data.handleSectMemberEmergency(level, victim, slain, false);
            assertEquals(1, data.defenseIncidentCountForGameTest(sect.id));
            // A cultivator not loaded at the death has remembered the player since 10 ticks before it.
            CompoundTag memory = hunter.m_20240_(new CompoundTag());
            memory.m_128362_("RetainedCombatTarget", slain.m_20148_());
            memory.m_128356_("RetainedCombatTargetExpiresAt",
                    level.m_46467_() - 10L + WanderingCultivatorEntity.COMBAT_TARGET_MEMORY_TICKS);
            // Loading the tag gives the hunter its memory without adding it to the level, so it is
            // not loaded when the clear runs.
            hunter.m_20258_(memory);

            // Called directly instead of through a death event, so the test covers the clear
            // itself and not the death path around it.
            SoulStateHandler.clearTransientDeathAggro(slain);
            assertEquals(0, data.defenseIncidentCountForGameTest(sect.id));
            assertTrue(data.isEnemyOfSect(sect.id, slain), "the enemy mark stays");
            // Placed 300 blocks along x from the sect center and added only now, after the clear,
            // so the earlier memory has to be rejected when the hunter next ticks.
            hunter.m_7678_(132_600.5, 64, 100.5, 0.0F, 0.0F);
            hunter.m_21557_(true);
            level.m_7967_(hunter);
            // One server tick is enough for the hunter to check its memory against the death and
            // drop it.
            host.tick(1);
            assertFalse(hunter.m_20240_(new CompoundTag()).m_128403_("RetainedCombatTarget"));
        } finally {
            victim.m_146870_();
            hunter.m_146870_();
            // Undoes the enemy mark that the assertion above proves survives the clear.
            data.clearPlayerHostility(slain.m_20148_());
        }
    }
}
