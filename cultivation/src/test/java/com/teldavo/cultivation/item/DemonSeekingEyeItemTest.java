/*
 * Moves the player to the spawn point, uses the demon-seeking eye and gathers the host's printed
 * output until an eye message appears. It then checks the tower position the eye reports and that
 * a sealed statue block entity stands at the tower. The player's position and held stack are
 * restored afterwards.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.tower.SealedStatueBlockEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The demon-seeking eye at the spawn points at the tower the world generated near it (world seed 0). */
class DemonSeekingEyeItemTest {
    @Test
    void theEyeAtTheSpawnFindsTheGeneratedTowerAndItsStatueStandsThere() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            host.player.m_6034_(0.5, 64.0, 0.5);
            // Reading the output once first drains any earlier text, so the answer holds only what
            // the eye prints.
            TestHost.output();
            host.use("teldavo_cultivation:demon_seeking_eye");
            String answer = TestHost.output();
            // The eye may answer on a later tick, so up to 100 single ticks are run, each
            // appending output, until the text contains an eye_ key.
            for (int i = 0; i < 100 && !answer.contains("eye_"); i++) {
                host.tick(1);
                answer += TestHost.output();
            }
            // The translation key and leading coordinates must match the tower the seed generates.
            // Because this is a contains check, the rest of the message is free to vary.
            assertTrue(answer.contains("tower.teldavo_cultivation.eye_found[120, 64, 88"), answer);
            // The tower's first-floor statue, 8 blocks before the point the eye names.
            assertInstanceOf(SealedStatueBlockEntity.class,
                    host.level.m_7702_(new BlockPos(120, 65, 80)));
        } finally {
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
