/*
 * Runs a shield scenario through host commands. The player gets an origin, a realm token, the
 * personal spirit shield spell book and a spirit stone. They are teleported to a fixed spot, and
 * then an arrow, a second arrow and primed TNT are summoned at them. Every block state in a box
 * around the feet is recorded first, so any blast damage can be undone. Between tick commands the
 * checks read qi, shield value, barrier blocks, live arrows and TNT, and player health. Finally
 * the shield is cleared, summoned arrows and TNT are removed, the blocks are restored and the
 * player is moved back.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * An arrow summoned with a Motion at a player whose personal spirit shield is learned, and primed TNT summoned beside
 * him, are taken by the shield: the arrow's blow raises it (paid from qi; 20 less the arrow's 4), the next arrow is
 * swallowed by its shell, and the TNT's blast when its 80-tick fuse runs out is paid by the shield; the body is not hurt.
 */
class SummonedArrowAndTntShieldTest {
    @Test
    void aSummonedArrowAndPrimedTntAreTakenByTheShield() {
        Launcher host = TestHost.get();
        BlockPos feet = new BlockPos(153_600, 64, 100);
        // The area passed here spans 8 blocks on each side, wider than the recorded box of blocks.
        TestHost.keepLoaded(host.level, feet.m_7918_(-8, 0, -8), feet.m_7918_(8, 0, 8));
        Map<BlockPos, BlockState> ground = new HashMap<>();
        // The box runs from 6 below to 7 above the feet on x, 6 on each side on z, and 5 down to 1
        // up on y; each entry keeps the state found there before the test.
        for (BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-6, -5, -6), feet.m_7918_(7, 1, 6))) {
            ground.put(pos.m_7949_(), host.level.m_8055_(pos));
        }
        Vec3 home = host.player.m_20182_();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            data.setIdentityId("farmer"); // a chosen origin ends the newcomer's protection
            host.run("use teldavo_cultivation:realm_token_body_integration");
            host.run("use teldavo_cultivation:spell_book_personal_spirit_shield");
            host.run("use teldavo_cultivation:high_spirit_stone");
            host.run("tick 40");
            // The player lands at the centre of the feet block, and both arrows and the TNT are
            // placed relative to that spot.
            host.run("/tp Dev 153600.5 64 100.5");
            float health = host.player.m_21223_();
            long qi = data.getCurrentQi();
            // The arrow starts 6 blocks back along z, one above the feet, at 2 blocks per tick, so
            // it arrives after about 3 ticks, within the 4 run next.
            host.run("/summon minecraft:arrow 153600.5 65 94.5 {Motion:[0.0d,0.0d,2.0d]}");
            host.run("tick 4");
            assertTrue(data.getCurrentQi() < qi, "the blow raised the shield, paid from qi");
            assertEquals(16.0D, PersonalSpiritShieldHandler.shieldValueForTest(host.player), 0.01D, "20 less ceil(1.98 * 2)");
            assertFalse(PersonalSpiritShieldHandler.activeBarrierBlocksForTest(host.player).isEmpty(), "the shell stands");
            // The first arrow is removed so the emptiness check below can see only the second.
            host.run("/kill @e[type=minecraft:arrow]");
            // This arrow starts 8 blocks back at 2 per tick and needs 4 ticks to reach the player,
            // yet after 3 ticks none remains, so it was taken by the shell before reaching the
            // body.
            host.run("/summon minecraft:arrow 153600.5 65 92.5 {Motion:[0.0d,0.0d,2.0d]}");
            host.run("tick 3");
            assertTrue(summoned(host, Arrow.class).isEmpty(), "the shell swallowed the arrow");
            // TNT is summoned 2 blocks along x from the player, at feet height.
            host.run("/summon minecraft:tnt 153602.5 64 100.5");
            // 79 ticks is one short of the 80-tick fuse, so the TNT must still exist, and the
            // shield value is sampled just before the last tick.
            host.run("tick 79");
            assertEquals(1, summoned(host, PrimedTnt.class).size(), "the fuse still burns");
            double shield = PersonalSpiritShieldHandler.shieldValueForTest(host.player);
            host.run("tick 1");
            assertTrue(summoned(host, PrimedTnt.class).isEmpty());
            assertTrue(PersonalSpiritShieldHandler.shieldValueForTest(host.player) < shield, "the shield paid for the blast");
            assertEquals(health, host.player.m_21223_(), "the body is not hurt");
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            // Entity as the type matches every live arrow and TNT, so all that is left of the
            // scenario is removed.
            summoned(host, Entity.class).forEach(Entity::m_146870_);
            // Every recorded position is rewritten, whether or not the blast changed it.
            ground.forEach((pos, state) -> host.level.m_7731_(pos, state, 3));
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }

    /**
     * Collects live arrows and primed TNT that are instances of the requested type; other entities
     * are skipped even when the type is Entity. The level's entities are copied first, so the loop
     * scans a fixed snapshot.
     */
    private static <T extends Entity> List<T> summoned(Launcher host, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(host.level.entities())) {
            if ((entity instanceof Arrow || entity instanceof PrimedTnt) && type.isInstance(entity) && !entity.m_213877_()) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
