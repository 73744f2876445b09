/*
 * Asks SectJourneyRules two static questions: whether one block state is a natural mine target
 * with a second argument of 0, and whether its mining priority is strictly above another block
 * state's.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** What a sect's mining journey digs for first. */
class SectJourneyRulesTest {
    @Test
    void aCoalOreIsAMiningTargetThatOutranksTheStoneAroundIt() {
        TestHost.get();
        assertTrue(SectJourneyRules.isNaturalMineTarget(Blocks.f_49997_.m_49966_(), 0));
        assertTrue(SectJourneyRules.miningPriority(Blocks.f_49997_.m_49966_()) > SectJourneyRules.miningPriority(Blocks.f_50069_.m_49966_()));
    }
}
