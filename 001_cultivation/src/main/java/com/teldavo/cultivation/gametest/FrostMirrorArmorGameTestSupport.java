/*
 * Shared helpers for Frost Mirror Armor game tests. prepare purges earlier fixtures and rebuilds
 * the floor. The cast and effect checks assert on FrostMirrorArmorHandler results and tag the new
 * entities with the fixtures' tag. Shard queries filter the level's entities by owner UUID.
 * runUntil polls a condition every tick and ties cleanup to both success and failure.
 * LifecycleProbe records the armor entity's age and release callbacks for later assertions.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small deterministic helpers shared by the Frost Mirror Armor GameTests.
 */
final class FrostMirrorArmorGameTestSupport {

    static final float EPSILON = 0.04f;

    private FrostMirrorArmorGameTestSupport() {
    }

    /**
     * Purging runs before the floor is rebuilt, so entities tagged by an earlier test cannot
     * linger on the new ground.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FrostMirrorArmorGameTestFixtures.prepareFlatGround(helper, level);
        return level;
    }

    /**
     * Success alone is not enough; the assertion also requires a non-null effect, and only then is
     * the effect tagged for purging.
     */
    static FrostMirrorArmorEntity requireCast(GameTestHelper helper, LivingEntity owner) {
        FrostMirrorArmorHandler.CastResult result = FrostMirrorArmorHandler.cast(owner);
        helper.m_246336_(result.success() && result.effect() != null,
                "A deterministic Frost Mirror Armor cast must commit");
        FrostMirrorArmorEntity effect = result.effect();
        mark(helper, effect);
        return effect;
    }

    /**
     * Passes only when an effect exists and reports the active phase.
     */
    static FrostMirrorArmorEntity requireEffect(GameTestHelper helper, LivingEntity owner, String message) {
        FrostMirrorArmorEntity effect = FrostMirrorArmorHandler.activeEffect(owner);
        helper.m_246336_(effect != null && effect.isActivePhase(), message);
        return effect;
    }

    static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity, FrostMirrorArmorGameTestFixtures.FIXTURE_TAG);
    }

    /**
     * Entities for which m_213877_ returns true are left out.
     */
    private static List<FrostMirrorShardEntity> liveShards(ServerLevel level) {
        List<FrostMirrorShardEntity> shards = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof FrostMirrorShardEntity shard && !shard.m_213877_()) shards.add(shard);
        }
        return shards;
    }

    static List<FrostMirrorShardEntity> liveShards(ServerLevel level, LivingEntity owner) {
        // A null owner yields an empty immutable list. Shards whose owner is null never match, and
        // the result from toList cannot be modified.
        if (owner == null) return List.of();
        return liveShards(level).stream().filter(shard -> {
            Entity shardOwner = shard.m_19749_();
            return shardOwner != null && owner.m_20148_().equals(shardOwner.m_20148_());
        }).toList();
    }

    /**
     * Handler state is reset before the player is handed to quarantineFakePlayer.
     */
    static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        TimeStasisHandler.clearEntityRuntime(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        FrostMirrorArmorHandler.resetOwnerForGameTest(player);
        MirrorWaterCloneHandler.resetOwnerForGameTest(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    static void discardShards(ServerLevel level, LivingEntity owner) {
        for (FrostMirrorShardEntity shard : liveShards(level, owner)) shard.m_146870_();
    }

    @FunctionalInterface
    interface CheckedCondition {
        boolean test();
    }

    /**
     * Polls the condition every tick until it holds, then runs the cleanup once and succeeds.
     * Any failure also runs the cleanup before being rethrown.
     */
    static void runUntil(GameTestHelper helper, boolean[] finished, Runnable cleanup, CheckedCondition condition) {
        try {
            helper.m_177423_(() -> {
                if (finished[0]) return;
                try {
                    if (!condition.test()) return;
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    @FunctionalInterface
    interface AgeCallback {
        void accept(FrostMirrorArmorEntity effect, int age);
    }

    /** Records active-age transitions and the release, flagging ages that do not advance one by one. */
    static final class LifecycleProbe implements FrostMirrorArmorEntity.LifecycleListener {

        int transitionCount;
        int lastAge;
        boolean nonContiguous;
        /**
         * Stays ACTIVE until a release arrives. releaseAge and releasePool start at -1 so a test
         * can tell that no release happened, and releaseCount lets it detect more than one.
         */
        FrostMirrorArmorEntity.ReleaseReason reason = FrostMirrorArmorEntity.ReleaseReason.ACTIVE;
        int releaseCount;
        int releaseAge = -1;
        float releasePool = -1.0f;

        private final AgeCallback ageCallback;

        LifecycleProbe(AgeCallback ageCallback) {
            this.ageCallback = ageCallback;
        }

        @Override
        public void onActiveAgeAdvanced(FrostMirrorArmorEntity effect, int previousAge, int currentAge) {
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            lastAge = currentAge;
            transitionCount++;
            // The optional callback runs after the counters update, so it sees the state that
            // includes this transition.
            if (ageCallback != null) ageCallback.accept(effect, currentAge);
        }

        @Override
        public void onReleased(FrostMirrorArmorEntity effect,
                               FrostMirrorArmorEntity.ReleaseReason terminal,
                               int activeAge, float remainingAbsorption) {
            // Later releases overwrite the reason, age and pool, while releaseCount keeps the
            // total.
            releaseCount++;
            reason = terminal;
            releaseAge = activeAge;
            releasePool = remainingAbsorption;
        }
    }
}
