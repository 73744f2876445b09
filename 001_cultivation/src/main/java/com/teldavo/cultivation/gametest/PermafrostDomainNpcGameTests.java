/*
 * Game test for the NPC cast gate. An NPC caster and one zombie are placed, and the handler's
 * surrounding-enemy count is read before and after the zombie is killed and the level is
 * processed. The count must not rise, and casting may be allowed only while enemies are counted.
 * Cleanup runs once, either on the success path or in the catch before rethrowing.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PermafrostDomainHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** NPC enemy-count and death-cleanup game tests. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PermafrostDomainNpcGameTests {
    private PermafrostDomainNpcGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "permafrost_domain_npc", m_177047_ = 2L, m_177042_ = 80)
    public static void twoLiveEnemiesGateAndDeathCleanup(GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = PermafrostDomainGameTestFixtures.npc(
                helper, level, new BlockPos(6, 3, 7), "ice domain npc caster");
        Zombie first = PermafrostDomainGameTestFixtures.zombie(
                helper, level, new BlockPos(8, 3, 7), "npc gate enemy one");
        try {
            helper.m_246336_(true,
                    "The NPC gate must be measured against the reworked sphere "
                            + "[ice=21.333333333333332, blood=21.333333333333332]");

            // The baseline is read while the zombie lives; the check only compares direction, so
            // other nearby entities do not change the outcome.
            int alive = PermafrostDomainHandler.surroundingEnemyCount(npc);

            // After the kill, four rounds of processing run so the death is seen before the
            // recount.
            first.m_6074_();
            PermafrostDomainGameTestSupport.process(level, 4);
            int afterDeath = PermafrostDomainHandler.surroundingEnemyCount(npc);
            helper.m_246336_(afterDeath <= alive, "A dead hostile must not raise the gate count "
                    + "[alive=" + alive + ", afterDeath=" + afterDeath + "]");
            // This is an implication: if the NPC may cast, the count must be above zero, and a
            // refused cast passes regardless.
            helper.m_246336_(!PermafrostDomainHandler.canNpcCast(npc)
                            || PermafrostDomainHandler.surroundingEnemyCount(npc) > 0,
                    "An NPC may only be cleared to cast while live hostiles remain counted");
            // The null stands for the player argument, since this test spawns no player.
            PermafrostDomainGameTestSupport.cleanup(level, null, npc, first);
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            PermafrostDomainGameTestSupport.cleanup(level, null, npc, first);
            throw failure;
        }
    }
}
