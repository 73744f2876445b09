/*
 * Casts Spirit Altar directly through CastSpellPacket.tryExecuteActiveSpell on the shared player.
 * withCaster lays a 7 by 7 floor, teaches and enables the spell, sets the realm and a starting Qi,
 * and stands the player by the floor before running the body. Afterwards it finishes any altar
 * still active, clears the floor and restores position, facing and cultivation data. One test
 * tracks Qi and altar identity over two casts; the other has a wandering cultivator strike the
 * altar.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Spirit Altar cast costs thirty Qi each time, and a cultivator's melee strike hits the altar with its attack damage. */
class SpiritAltarCastTest {
    /**
     * Floor height for ground. The player is put one block above it, at 70, and 1.5 short of its
     * center on the last axis.
     */
    private static final BlockPos CENTER = new BlockPos(138_100, 69, 100);

    @Test
    void eachCastPaysThirtyQiAndARecastReplacesTheAltar() {
        withCaster(60L, data -> {
            Launcher host = TestHost.get();
            assertTrue(CastSpellPacket.tryExecuteActiveSpell(host.player, Spell.SPIRIT_ALTAR));
            // Trace: withCaster starts at 60, the first cast leaves 30 and the second 0, so each
            // cast takes exactly 30 even when it replaces a live altar.
            assertEquals(30L, data.getCurrentQi());
            SpiritAltarEntity first = SpiritAltarHandler.activeAltar(host.player);
            assertTrue(CastSpellPacket.tryExecuteActiveSpell(host.player, Spell.SPIRIT_ALTAR));
            assertEquals(0L, data.getCurrentQi());
            assertNotSame(first, SpiritAltarHandler.activeAltar(host.player));
        });
    }

    @Test
    void aCultivatorsStrikeOfTheAltarsHealthDestroysIt() {
        withCaster(100L, data -> {
            Launcher host = TestHost.get();
            assertTrue(CastSpellPacket.tryExecuteActiveSpell(host.player, Spell.SPIRIT_ALTAR));
            SpiritAltarEntity altar = SpiritAltarHandler.activeAltar(host.player);
            assertNotNull(altar);
            WanderingCultivatorEntity attacker = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            try {
                attacker.m_7678_(altar.m_20185_() + 1.5, altar.m_20186_(), altar.m_20189_(), 0.0F, 0.0F);
                attacker.setRealmForGameTest(Realm.QI_REFINING);
                attacker.m_21557_(true);
                host.level.m_7967_(attacker);
                // The attacker's Attributes.f_22281_ base is set to the altar's current health, so
                // a single m_7327_ call must be enough to reach DESTROYED.
                attacker.m_21051_(Attributes.f_22281_).m_22100_(altar.health());
                assertTrue(attacker.m_7327_(altar));
                assertEquals(SpiritAltarEntity.ReleaseReason.DESTROYED, altar.releaseReason());
            } finally {
                // Only the attacker is removed here; the altar is left to withCaster's cleanup,
                // which finishes it if it is still active.
                attacker.m_146870_();
            }
        });
    }

    private static void withCaster(long qi, java.util.function.Consumer<CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        try {
            ground(Blocks.f_50069_);
            data.setRealm(Realm.MORTAL);
            data.learnSpell(Spell.SPIRIT_ALTAR);
            data.setSpellEnabled(Spell.SPIRIT_ALTAR, true);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            host.player.m_6034_(138_100.5, 70, 98.5);
            host.player.m_146922_(0.0F);
            host.player.m_146926_(50.0F);
            body.accept(data);
        } finally {
            // Any altar still registered for the player is ended with TEST_CLEANUP before the
            // floor under it is removed.
            SpiritAltarEntity left = SpiritAltarHandler.activeAltar(host.player);
            if (left != null) {
                SpiritAltarHandler.finish(left, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            }
            ground(Blocks.f_50016_);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Writes the default state of the given block to the 49 positions of a 7 by 7 square at
     * CENTER's height.
     */
    private static void ground(Block block) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                TestHost.get().level.m_7731_(CENTER.m_7918_(dx, 0, dz), block.m_49966_(), 3);
            }
        }
    }
}
