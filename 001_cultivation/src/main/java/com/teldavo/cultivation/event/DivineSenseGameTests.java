/*
 * Game test for DivineSenseHandler.collectReachedLivingEntities. It places three zombies at
 * growing distances along x from one center. It checks that a small radius reveals only the
 * nearest, that a large radius returns all three sorted nearest first, and that entries already in
 * the revealed set are left out.
 */
package com.teldavo.cultivation.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DivineSenseGameTests {

    private DivineSenseGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void divineSenseServerSweepRevealsByLiveRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(8, 3, 8));
        Vec3 center = new Vec3(
                origin.m_123341_() + 0.5,
                origin.m_123342_() + 1.0,
                origin.m_123343_() + 0.5);

        // The offsets 4.5, 9.5 and 15.5 are checked against radii 5 and 20. The 5-block sweep
        // should take only near, and the 20-block sweeps cover all three.
        Zombie near = spawnZombie(helper, level, center, 4.5);
        Zombie middle = spawnZombie(helper, level, center, 9.5);
        Zombie far = spawnZombie(helper, level, center, 15.5);

        Set<Integer> revealed = new HashSet<>();
        List<LivingEntity> early = DivineSenseHandler.collectReachedLivingEntities(
                level, null, center, 5.0, revealed);
        helper.m_246336_(early.contains(near), "Early sweep should reveal the near entity");
        helper.m_246336_(!early.contains(middle), "Early sweep should not reveal middle entity yet");
        helper.m_246336_(!early.contains(far), "Early sweep should not reveal far entity yet");

        List<LivingEntity> full = DivineSenseHandler.collectReachedLivingEntities(
                level, null, center, 20.0, revealed);
        // Order is checked with indexOf, so each zombie must be present in full for the comparison
        // to be meaningful.
        helper.m_246336_(full.indexOf(near) < full.indexOf(middle),
                "Full sweep should sort near before middle");
        helper.m_246336_(full.indexOf(middle) < full.indexOf(far),
                "Full sweep should sort middle before far");

        // Once near's value is in revealed, near must be excluded while middle and far stay
        // eligible.
        revealed.add(near.m_19879_());
        List<LivingEntity> afterNear = DivineSenseHandler.collectReachedLivingEntities(
                level, null, center, 20.0, revealed);
        helper.m_246336_(!afterNear.contains(near),
                "Already revealed entity should not be sent again in the same scan");
        helper.m_246336_(afterNear.contains(middle) && afterNear.contains(far),
                "Unrevealed entities should still be eligible after one target was sent");

        helper.m_177412_();
    }

    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level,
                                      Vec3 center, double xOffset) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie test target to be creatable");
        // center is origin plus 1.0 on y, so y minus 0.95 gives origin.y plus 0.05. z equals
        // center's, so the three zombies differ only by xOffset on x.
        zombie.m_7678_(center.f_82479_ + xOffset, center.f_82480_ - 0.95, center.f_82481_, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(zombie), "Expected zombie test target to enter the level");
        return zombie;
    }
}
