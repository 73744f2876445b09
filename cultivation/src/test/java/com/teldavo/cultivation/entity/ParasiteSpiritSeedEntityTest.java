/*
 * Checks that the host player's melee hits on a zombie plant parasite spirit seed layers only
 * while the art is enabled. The zombie stands 1.5 blocks east and holds still. A hit with the art
 * learned but disabled must leave ParasiteSpiritSeedHandler with no active pool on the foe. Once
 * the art is enabled, a hit creates a pool with one layer and costs qi. A second hit raises the
 * pool to two layers. The finally block ends the pool without a bloom, cleans up the foe, and
 * restores the player's position and saved data.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** With the parasite spirit seed enabled, each melee hit plants a layer of seed in the foe for qi; disabled, a hit plants nothing. */
class ParasiteSpiritSeedEntityTest {
    @Test
    void meleeHitsPlantLayersOfSeedForQiOnlyWhileTheArtIsEnabled() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        // The pool stays null until a hit plants one, so the finally block can skip pool cleanup
        // when no seed exists.
        ParasiteSpiritSeedEntity pool = null;
        try {
            host.player.m_6034_(34_450.5, 64, 300.5);
            foe.m_6034_(34_452.0, 64, 300.5);
            foe.m_21557_(true);
            host.level.m_7967_(foe);
            data.learnSpell(Spell.PARASITE_SPIRIT_SEED);
            // The art is learned but switched off, so the first hit tests only the enabled flag.
            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, false);
            // With 100 qi, the later check can see any planting cost as a drop below 100.
            data.setCurrentQi(100L);
            host.player.m_5706_(foe);
            assertNull(ParasiteSpiritSeedHandler.activePool(host.level, foe), "a disabled art plants nothing");

            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, true);
            host.player.m_5706_(foe);
            pool = ParasiteSpiritSeedHandler.activePool(host.level, foe);
            assertNotNull(pool, "the hit plants a seed");
            assertEquals(1, pool.getLayers());
            assertTrue(data.getCurrentQi() < 100L, "the planting is paid in qi");
            // f_19802_ is zeroed between the two enabled hits. It is the only change made to the
            // foe before the layer count must reach 2.
            foe.f_19802_ = 0;
            host.player.m_5706_(foe);
            assertEquals(2, pool.getLayers(), "a second hit adds a layer");
        } finally {
            // The pool is finished as test cleanup before the final cleanup call, so tearing down
            // the pool does not go through a bloom.
            if (pool != null) ParasiteSpiritSeedHandler.finishWithoutBloom(pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
            if (pool != null) pool.m_146870_();
            foe.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
