/*
 * Sets the host player up as a Golden Core demon of the Taotie bloodline in beast form, syncs that
 * to the client, and presses the mod's heavy-attack key with an empty hand. A zombie with 5000
 * health stands on a short floor in front of the player, and any drop in its health counts as the
 * heavy art landing. The finally block resets the four floor positions the setup filled.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** In beast form with an empty hand, the heavy-attack key starts the bloodline's heavy art, which lands on the beast in front. */
class BeastHeavyAttackKeyClientJobTest {
    @Test
    void theKeyStartsTheHeavyArt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The floor's four positions run along z from 100 to 103, under both the player at z 100.5
        // and the victim at z 102.
        BlockPos floor = new BlockPos(136_000, 79, 100);
        try {
            data.setIdentityId("farmer");
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.TAOTIE);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setHumanForm(false);
            // The key press is read on the client, so the new race, bloodline and form are pushed
            // there before any key is used.
            CapabilityEvents.syncToClient(host.player);
            // Blocks go down at y 79, one below the feet of the player and the victim, who both
            // stand at y 80.
            for (int dz = 0; dz <= 3; dz++) host.level.m_7731_(floor.m_7918_(0, 0, dz), Blocks.f_50069_.m_49966_(), 3);
            // At yaw 0 the player faces along +z, toward the victim.
            host.player.m_7678_(136_000.5D, 80.0D, 100.5D, 0.0F, 0.0F);
            Zombie victim = new Zombie(EntityType.f_20501_, host.level);
            // The victim stands 1.5 blocks ahead along z and, at yaw 180, faces back at the
            // player.
            victim.m_7678_(136_000.5D, 80.0D, 102.0D, 180.0F, 0.0F);
            victim.m_21557_(true);
            // A 5000 health pool keeps the victim alive through the art, so the final assertion
            // can compare its health against the same 5000.
            victim.m_21051_(Attributes.f_22276_).m_22100_(5000.0D);
            victim.m_21153_(5000.0F);
            host.level.m_7967_(victim);
            host.run("tick 1");
            // The demon's first tick grants its beast manual, into the hand: the hand is emptied after it.
            host.player.m_150109_().m_6836_(host.player.m_150109_().f_35977_, ItemStack.f_41583_);
            host.run("tick 1");

            host.run("key key.teldavo_cultivation.beast_heavy_attack");
            // Twelve ticks give the art time to play out and strike before the victim's health is
            // read.
            host.run("tick 12");
            assertTrue(victim.m_21223_() < 5000.0F, "the heavy art struck");
        } finally {
            // Resets the same four positions the setup filled, so nothing is left standing at this
            // spot.
            for (int dz = 0; dz <= 3; dz++) host.level.m_7731_(floor.m_7918_(0, 0, dz), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
