/*
 * Drives BeastFormAnimState with explicit game times to check how animations sent by the server
 * take over from locomotion on the client. One test plays a non-looping melee clip from its
 * scheduled start to its last tick, checks that idle comes back, and checks that the once-per-tick
 * guard reports work only once in a single owner tick. The other sends a basic leap, which plays
 * as its pounce clip sped up or slowed to fit 24 ticks, and then clears the lineage so nothing
 * plays. Each test builds its own state on a fresh Xuan Gui entity from the host's level.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules.FormTrack;
import com.teldavo.cultivation.registry.ModEntities;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class BeastFormAnimStateTest {
    @Test
    void aServerOneShotPlaysForItsClipThenLocomotionResumes() {
        net.minecraft.server.level.ServerLevel level = TestHost.get().level;
        Entity owner = ModEntities.XUAN_GUI.get().m_20615_(level);
        BeastFormAnimState state = new BeastFormAnimState(owner, BeastLineage.XUAN_WU);
        int melee = BeastFormAnimationRules.trackId(BeastLineage.XUAN_WU, FormTrack.MELEE);
        int idle = BeastFormAnimationRules.trackId(BeastLineage.XUAN_WU, FormTrack.IDLE);
        // The clip must not loop, or it would never hand back to idle and the end-of-clip checks
        // would prove nothing.
        assertFalse(BeastFormAnimationRules.looping(BeastLineage.XUAN_WU, melee));
        int duration = BeastFormAnimationRules.durationTicks(BeastLineage.XUAN_WU, melee, true);

        // Sequence 1 is scheduled to start at tick 100, so the tick at 99 must still show idle.
        state.acceptServerAnimation(melee, 1, 100L);
        state.tickClient(99L);
        assertEquals(idle, state.activeTrack(), "a start still ahead does not play yet");
        state.tickClient(100L);
        assertEquals(melee, state.activeTrack());
        // The clip covers ticks 100 to 100 + duration - 1; with a 20-tick clip, melee shows
        // through 119 and idle through 120 onward.
        state.tickClient(100L + duration - 1);
        assertEquals(melee, state.activeTrack());
        state.tickClient(100L + duration);
        assertEquals(idle, state.activeTrack());

        // The owner's field is pinned to 7 so both guarded calls fall in the same owner tick: the
        // first reports work, and the second, in that same tick, reports none.
        owner.f_19797_ = 7;
        assertTrue(state.tickClientOncePerTick(200L));
        assertFalse(state.tickClientOncePerTick(200L), "once per owner tick");
    }

    @Test
    void aBasicLeapIsFittedIntoTwentyFourTicks() {
        net.minecraft.server.level.ServerLevel level = TestHost.get().level;
        Entity owner = ModEntities.XUAN_GUI.get().m_20615_(level);
        BeastFormAnimState state = new BeastFormAnimState(owner, BeastLineage.XUAN_WU);
        int leap = BeastFormAnimationRules.basicLeapTrack(BeastLineage.XUAN_WU);
        // A leap request is played as the pounce track, which lies BASIC_LEAP_OFFSET below the
        // leap id.
        int pounce = leap - BeastFormAnimationRules.BASIC_LEAP_OFFSET;
        state.acceptServerAnimation(leap, 3, 50L);
        state.tickClient(50L);
        assertEquals(pounce, state.activeTrack());
        // Speed is the pounce clip's length over 24, so a 36-tick pounce plays at 1.5 and a
        // 12-tick one at 0.5, and either ends 24 ticks after it starts.
        assertEquals(BeastFormAnimationRules.durationTicks(BeastLineage.XUAN_WU, pounce, true) / 24.0F,
                state.animationSpeed(), 1.0E-6F);
        // Started at 50, the fitted leap ends at 50 + 24 = 74, where idle must already be back.
        state.tickClient(74L);
        assertEquals(BeastFormAnimationRules.trackId(BeastLineage.XUAN_WU, FormTrack.IDLE), state.activeTrack());
        state.setFoxTails(0);
        // With no lineage there is no track to play, and the state reports -1.
        state.setLineage(null);
        state.tickClient(80L);
        assertEquals(-1, state.activeTrack());
    }
}
