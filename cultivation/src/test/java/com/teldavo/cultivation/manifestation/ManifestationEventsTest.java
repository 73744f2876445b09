/*
 * Drives one overworld manifestation from creation to claim. A stone floor is laid around the
 * site, the player stands 30 blocks off, and the server ticks up to 400 times until the event
 * opens; a claim from there must fail, while one from 2.5 blocks with a cleared bag must succeed,
 * moving the reward into the bag, removing the anchor and dropping the event from the active set.
 * The finally block restores position, bag, blocks and the server's ManifestationData, which
 * outlasts the test.
 */
package com.teldavo.cultivation.manifestation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ManifestationEventsTest {
    @Test
    void aWitnessedManifestationRisesOpensAndGivesItsTreasureToTheClaimer() {
        Launcher host = TestHost.get();
        BlockPos site = new BlockPos(16150, 65, 100);
        Vec3 home = host.player.m_20182_();
        List<ItemStack> saved = new ArrayList<>();
        // saved keeps one entry per slot, written back by index in finally.
        host.player.m_150109_().f_35974_.forEach(s -> saved.add(s.m_41777_()));
        // A 7 × 7 layer from (-3, -1, -3) to (3, -1, 3) around the site, one block below it.
        for (BlockPos p : BlockPos.m_121940_(site.m_7918_(-3, -1, -3), site.m_7918_(3, -1, 3))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 3);
        }
        ManifestationData data = ManifestationData.get(host.server);
        ManifestationData.Event event = null;
        try {
            host.player.m_6021_(site.m_123341_() + 30.5, 65, site.m_123343_() + 0.5); // a witness, clear of the lightning
            event = ManifestationEvents.create(host.level, site, false, SecretGrade.HUMAN, 40L);
            assertEquals(ManifestationData.Phase.WARNING, event.phase);
            assertFalse(event.reward.m_41619_(), "an overworld manifestation holds a treasure");
            // A copy is kept because the later check compares the bag's contents against it after
            // the claim.
            ItemStack reward = event.reward.m_41777_();
            // 400 ticks bounds the wait; the loop stops once the phase is OPEN, so a timeout shows
            // up as the phase mismatch below.
            for (int i = 0; i < 400 && event.phase != ManifestationData.Phase.OPEN; i++) {
                host.tick(1);
            }
            assertTrue(event.visited, "the witness found the site");
            assertEquals(ManifestationData.Phase.OPEN, event.phase, "the treasure rose and opened");
            ManifestationEntity anchor = ManifestationEvents.anchor(host.level, event);
            assertNotNull(anchor);
            // At 30.5 blocks along x the claim must be refused; 2.5 blocks is close enough.
            assertFalse(ManifestationEvents.claim(anchor, host.player), "too far away to claim");
            host.player.m_6021_(site.m_123341_() + 2.5, 65, site.m_123343_() + 0.5);
            host.player.m_150109_().m_6211_();
            assertTrue(ManifestationEvents.claim(anchor, host.player));
            assertEquals(ManifestationData.Phase.CLAIMED, event.phase);
            assertTrue(host.player.m_150109_().f_35974_.stream().anyMatch(s -> ItemStack.m_150942_(s, reward)), "the treasure is in the claimer's bag");
            assertTrue(anchor.m_213877_());
            assertFalse(data.active.contains(event.id));
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (int i = 0; i < saved.size(); i++) {
                host.player.m_150109_().m_6836_(i, saved.get(i));
            }
            // event is still null if create threw, so cleanup is skipped then; the anchor is
            // removed only if the level still finds it, and the id leaves both the events map and
            // the active set.
            if (event != null) {
                if (event.anchor != null && host.level.m_8791_(event.anchor) != null) host.level.m_8791_(event.anchor).m_146870_();
                data.events.remove(event.id);
                data.active.remove(event.id);
            }
            for (BlockPos p : BlockPos.m_121940_(site.m_7918_(-3, -1, -3), site.m_7918_(3, -1, 3))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
