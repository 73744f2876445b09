/*
 * Uses one refining scroll twice through the test host and checks the player's refining knowledge,
 * the main-hand stack and the host output after each use. The finally block removes the learned
 * set from the player's refining knowledge, so the host player is left without it whether or not
 * an assertion failed.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** A refining scroll studied alone teaches its set to the player and is used up; a set already known keeps the scroll. */
class RefiningBlueprintItemTest {
    @Test
    void studyingAScrollTeachesItsSetOnceAndConsumesOnlyOnSuccess() {
        Launcher host = TestHost.get();
        try {
            host.use("teldavo_cultivation:wushuang_refining_scroll");
            assertTrue(CultivationCapability.get(host.player).map(d -> d.hasRefiningKnowledge(RefiningKnowledgeService.WUSHUANG)).orElse(false));
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the studied scroll is used up");
            assertTrue(RefiningKnowledgeService.playerKnows(host.player, RefiningKnowledgeService.WUSHUANG));
            // The second use runs with the set already known, so the scroll should stay in hand
            // with its count still at one. The host output should then carry the already-known
            // message key.
            host.use("teldavo_cultivation:wushuang_refining_scroll");
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "a known set keeps the scroll");
            assertTrue(TestHost.output().contains("refining_scroll.personal_already_known"));
        } finally {
            CultivationCapability.get(host.player).ifPresent(d -> d.getRefiningKnowledge().remove(RefiningKnowledgeService.WUSHUANG.toString()));
        }
    }
}
