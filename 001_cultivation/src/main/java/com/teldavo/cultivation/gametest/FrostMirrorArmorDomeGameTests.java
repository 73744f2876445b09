/*
 * Game tests that spawn one Frost Mirror shard by hand, tie it to a live armor controller, and
 * wait until the shard is removed before checking the result. One test aims the shard at a
 * same-sect NPC ally and expects no health change and no Slowness. The other aims it at a cow
 * guarded by a real sect protection dome and expects the dome core to lose Qi while the cow keeps
 * its health. Both pass runUntil a cleanup lambda that removes the sect membership or the dome,
 * the shard, the controller and the spawned entities.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies shard same-sect filtering and real sect protection dome enforcement.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrostMirrorArmorDomeGameTests {
    private FrostMirrorArmorDomeGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorDomeBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void sameSectShardPassesWithoutDamageOrSlowness(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // A generated sect with both NPCs registered as members gives sameSect a real record to
        // check against.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 114301L,
                helper.m_177449_(new BlockPos(6, 3, 7)), false, 32);
        WanderingCultivatorEntity owner = FrostMirrorArmorGameTestFixtures.createSectNpc(helper, level, sects, sect,
                SectRole.MASTER, new BlockPos(4, 3, 7), "frost shard sect owner");
        WanderingCultivatorEntity ally = FrostMirrorArmorGameTestFixtures.createSectNpc(helper, level, sects, sect,
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 7), "frost shard sect ally");
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        // A single index-0 shard is aimed straight at the ally's center.
        FrostMirrorShardEntity shard = spawnShard(helper, level, owner, armor, ally, 0);
        float healthBefore = ally.m_21223_();
        boolean[] finished = {false};
        // Sect membership is removed and the handler's owner state is reset before the entities
        // are discarded, so nothing stays registered to a dead NPC.
        Runnable cleanup = () -> {
            sects.removeNpcMember(ally);
            sects.removeNpcMember(owner);
            FrostMirrorArmorHandler.resetOwnerForGameTest(owner);
            if (!shard.m_213877_()) shard.m_146870_();
            if (!armor.m_213877_()) armor.m_146870_();
            ally.m_146870_();
            owner.m_146870_();
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // Waits until the shard is gone, so the check sees the result of its whole flight and
            // not a midway state.
            if (!shard.m_213877_()) return false;
            helper.m_246336_(sects.sameSect(owner, ally)
                            && Math.abs(ally.m_21223_() - healthBefore) < 0.04F
                            && !ally.m_21023_(MobEffects.f_19597_),
                    "A retaliation shard must honor registered same-sect immunity without Slowness");
            return true;
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorDomeBatch", m_177047_ = 2L, m_177042_ = 75)
    public static void shardTouchesRealProtectionDomeBeforeProtectedTarget(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        // Clearing registered domes first keeps a dome left by another test from taking the
        // shard's hit.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011458", "FrostDomeOwner", new BlockPos(3, 3, 10), 0F);
        Cow protectedTarget = FrostMirrorArmorGameTestFixtures.spawnCow(helper, level, new BlockPos(12, 3, 10),
                "dome-protected shard target");
        FormationCorePlateBlockEntity core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(helper, level,
                new BlockPos(12, 3, 8), new BlockPos(12, 3, 6), 4);
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        FrostMirrorShardEntity shard = spawnShard(helper, level, owner, armor, protectedTarget, 0);
        float healthBefore = protectedTarget.m_21223_();
        // The core's Qi is taken as a baseline. A drop shows that the barrier paid for the shard
        // before the cow could be hurt.
        long qiBefore = core.getCurrentQi();
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            // Deactivating the core and clearing the dome registry keeps this dome from affecting
            // later tests.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            if (!shard.m_213877_()) shard.m_146870_();
            protectedTarget.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) armor.m_146870_();
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!shard.m_213877_()) return false;
            // Requiring the dome to still be registered makes sure that the Qi drop came from a
            // live barrier.
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core)
                            && Math.abs(protectedTarget.m_21223_() - healthBefore) < 0.04F
                            && core.getCurrentQi() < qiBefore,
                    "The swept shard path must spend the real dome barrier before it can damage "
                            + "the protected target; qi=" + core.getCurrentQi() + "/" + qiBefore);
            return true;
        });
    }

    /**
     * Builds and spawns a shard aimed from the owner toward the target, tied to the given
     * controller, and registers it with the support helper for tracking.
     */
    private static FrostMirrorShardEntity spawnShard(GameTestHelper helper, ServerLevel level, LivingEntity owner,
            FrostMirrorArmorEntity controller, LivingEntity target, int index) {
        FrostMirrorShardEntity shard = new FrostMirrorShardEntity(level);
        // The launch point is the owner's position raised by 52 percent of its height.
        Vec3 launch = owner.m_20182_().m_82520_(0D, owner.m_20206_() * 0.52D, 0D);
        // A unit vector from the launch point to the center of the target's bounding box.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(launch).m_82541_();
        // The damage of 10 matches the spell damage asserted in the core tests. The seed is offset
        // by index, so shards with different indices get different seeds.
        shard.configure(owner, controller, 10F, direction, index, 289607680 + index);
        FrostMirrorArmorGameTestSupport.mark(helper, shard);
        // Fails the test if the level refuses to add the shard.
        helper.m_246336_(level.m_7967_(shard), "The dome/friendly Frost Mirror shard fixture must enter the level");
        return shard;
    }
}
