/*
 * Checks the blood spike when cast through the network's cast request. asCaster builds a floor,
 * places the player facing along x with the spell selected, and restores everything after. The
 * first test places a cow 6 blocks ahead, sets 10 health and casts, expecting the health and qi
 * costs at once. It then ticks until the cow is hurt, checks that it bleeds, and expects the
 * caster healed by LIFESTEAL_RATIO of the damage dealt, within 0.05. The second test sets health
 * exactly at the exclusive minimum and expects the cast to take neither health nor qi.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.registry.ModEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The blood spike, cast by the player through the channel's cast request. */
class BloodSpikeHandlerTest {
    /**
     * Floor centre for this test; its x keeps this floor apart from the other spell tests' floors.
     */
    private static final BlockPos CENTER = new BlockPos(3000, 63, 100);

    /**
     * Lays or clears the 25 by 25 square around the centre, one block at a time.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** The player stands on a stone floor in this test's region with the spell selected; all is put back after. */
    private static void asCaster(Spell spell, long qi, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The data, position, view and health are snapshotted first, so the finally block returns
        // the player exactly as found.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    /**
     * The assertions that follow expect this request to have been handled before the call returns.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void aSpikeCostsBloodAndQiAndWoundsWhatItHitsWithBleeding() {
        asCaster(Spell.BLOOD_SPIKE, 100L, (host, data) -> {
            Cow cow = EntityType.f_20557_.m_20615_(host.level);
            // Same y and z as the player, 6 blocks further along x, in the direction the player
            // faces.
            cow.m_6034_(CENTER.m_123341_() + 6.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.level.m_7967_(cow);
            try {
                host.player.m_21153_(10.0F);
                // Read after setting health to 10, so the cost and lifesteal are measured from a
                // known value.
                float health = host.player.m_21223_();
                float cowHealth = cow.m_21223_();
                cast();
                assertEquals(health - BloodSpikeHandler.HEALTH_COST, host.player.m_21223_(), 1.0E-4F);
                assertEquals(100L - Spell.BLOOD_SPIKE.qiCost(), data.getCurrentQi());
                // Ticks one at a time, up to 20 ticks, until the cow loses health, so the spike's
                // travel time does not matter.
                for (int tick = 0; tick < 20 && cow.m_21223_() >= cowHealth; tick++) {
                    host.tick(1);
                }
                assertTrue(cow.m_21223_() < cowHealth, "the spike strikes the cow ahead");
                assertTrue(cow.m_21023_(ModEffects.BLEEDING.get()));
                float drawn = cowHealth - cow.m_21223_();
                // For example, if the cow lost 4 health and LIFESTEAL_RATIO were 0.25, the player
                // would end at 10 - HEALTH_COST + 1.
                assertEquals(health - BloodSpikeHandler.HEALTH_COST + drawn * BloodSpikeHandler.LIFESTEAL_RATIO,
                        host.player.m_21223_(), 0.05F, "the caster drinks a quarter of the blood drawn");
            } finally {
                cow.m_146870_();
            }
        });
    }

    @Test
    void aCasterAtTheBloodThresholdCannotPayAndLosesNothing() {
        asCaster(Spell.BLOOD_SPIKE, 100L, (host, data) -> {
            // The caster's health must stay above this value, so setting health exactly to it
            // makes the cost unpayable.
            float floor = BloodSpikeHandler.minimumHealthExclusive(host.player);
            host.player.m_21153_(floor);
            cast();
            // Both health and qi are unchanged, so a refused cast takes nothing.
            assertEquals(floor, host.player.m_21223_(), 1.0E-4F);
            assertEquals(100L, data.getCurrentQi());
        });
    }
}
