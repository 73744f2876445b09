/*
 * Spawns forty Jiaoren pairs from fixed seeds and checks how a pair's sexes and ages come out. The
 * first member's spawn call returns group data, and that data is handed to the second member's
 * call. That hand-off is what ties the two into one group.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import org.junit.jupiter.api.Test;

/** A Jiaoren pair spawns as one man and one woman; the first is always grown, the second young at the group's chance. */
class JiaorenGroupDataTest {
    @Test
    void aPairIsOneOfEachSexAndOnlyTheSecondMayBeYoung() {
        Launcher host = TestHost.get();
        int young = 0;
        // The seeds are fixed, so the count of young second members is the same on every run.
        for (long seed = 0; seed < 40; seed++) {
            JiaorenEntity first = ModEntities.JIAOREN.get().m_20615_(host.level);
            JiaorenEntity second = ModEntities.JIAOREN.get().m_20615_(host.level);
            first.m_6034_(90_400.5, 70, 60.5);
            second.m_6034_(90_400.5, 70, 60.5);
            // Each seed is scaled by a fixed multiplier to spread the random states. The second
            // member adds 1, so the two members never share a state.
            first.m_217043_().m_188584_(seed * 0x9E3779B97F4A7C15L);
            second.m_217043_().m_188584_(seed * 0x9E3779B97F4A7C15L + 1L);
            SpawnGroupData group = first.m_6518_(host.level, host.level.m_6436_(first.m_20183_()), MobSpawnType.NATURAL, null, null);
            // Passing the first member's returned group data is what makes this a second member
            // rather than a new group's first.
            second.m_6518_(host.level, host.level.m_6436_(second.m_20183_()), MobSpawnType.NATURAL, group, null);
            assertNotEquals(first.isGenderMale(), second.isGenderMale(), "one of each sex");
            assertFalse(first.m_6162_(), "the first of a group is grown");
            if (second.m_6162_()) young++;
            first.m_146870_();
            second.m_146870_();
        }
        // Both bounds are strict. Across the 40 pairs, at least one second member must be young
        // and at least one grown.
        assertTrue(young > 0 && young < 40, "some second members are young, not all: " + young);
    }
}
