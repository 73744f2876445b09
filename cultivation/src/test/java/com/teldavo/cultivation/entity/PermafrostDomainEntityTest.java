/*
 * Casts the permafrost domain as the host player and checks its freeze and upkeep. asCaster lays a
 * 25 × 25 stone floor around CENTER, places the player there and equips the spell in slot 0 at
 * Tribulation Transcendence with the given qi. It then runs the test body and restores everything
 * afterwards. Inside, one cast must cost exactly the spell's qi. After 2 × CHILL_INTERVAL_TICKS +
 * 1 ticks, the zombie inside must be frozen while the caster is not, and at least one second of
 * upkeep must have come out of qi. Cleanup finishes the domain and ticks until its thaw is done,
 * before the floor is removed.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.event.PermafrostDomainHandler;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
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

/** The permafrost domain, cast by the player through the channel's cast request. */
class PermafrostDomainEntityTest {
    /**
     * The test uses its own stretch of the world, apart from the other tests.
     */
    private static final BlockPos CENTER = new BlockPos(3500, 63, 100);

    /**
     * The loop covers dx and dz from −12 to 12, a 25 × 25 square at y 63 under the player's feet
     * at y 64.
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
        // The data, position, facing and health are all captured before any change, so the finally
        // block can put each one back.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        // The floor is laid before the try, so the finally block always has a floor to clear.
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(30.0F);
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
            // Health is restored as well, since the body may leave the player's health changed.
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Each call sends one cast request for whatever spell sits in the selected slot.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void theDomainFreezesAnEnemyInsideWhileItsUpkeepDrainsTheCastersQi() {
        asCaster(Spell.PERMAFROST_DOMAIN, 200L, (host, data) -> {
            Zombie enemy = EntityType.f_20501_.m_20615_(host.level);
            // The enemy stands 6 blocks east of the caster, well inside the floor.
            enemy.m_6034_(CENTER.m_123341_() + 6.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.level.m_7967_(enemy);
            // The domain stays null if the cast fails before the lookup, and the finally block
            // passes it to finish as it is.
            PermafrostDomainEntity domain = null;
            try {
                cast();
                domain = PermafrostDomainHandler.activeDomain(host.player);
                assertNotNull(domain);
                long afterCast = data.getCurrentQi();
                assertEquals(200L - Spell.PERMAFROST_DOMAIN.qiCost(), afterCast);
                // Two chill intervals plus one tick give the domain at least two chill passes.
                host.tick(2 * PermafrostDomainHandler.CHILL_INTERVAL_TICKS + 1);
                assertTrue(PermafrostDomainHandler.freezeRemainingTicks(enemy) > 0, "the enemy inside is frozen");
                assertEquals(0, PermafrostDomainHandler.freezeRemainingTicks(host.player), "the caster is spared");
                // The check is at most the post-cast amount minus one second of upkeep, so more
                // upkeep may have been paid.
                assertTrue(data.getCurrentQi() <= afterCast - PermafrostDomainHandler.UPKEEP_QI_PER_SECOND, "upkeep is paid each second");
            } finally {
                enemy.m_146870_();
                PermafrostDomainHandler.finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
                // The released domain gives back the ground it froze before the floor is taken away.
                host.tick(PermafrostDomainEntity.RELEASE_THAW_TARGET_TICK + 10);
                // This clears the handler's record of the player as the domain's owner, so the
                // next cast starts fresh.
                PermafrostDomainHandler.clearOwnerForGameTest(host.player);
            }
        });
    }
}
