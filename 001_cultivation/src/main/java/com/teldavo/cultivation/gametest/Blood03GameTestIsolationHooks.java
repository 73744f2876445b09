/*
 * Clears leftover blood-domain and fixture state from the server level before and after each of
 * four named GameTest batches. Every hook delegates to purge. Purge first resets level-wide state
 * held by the domain, shield and dome handlers, then walks a snapshot of the level's entities and
 * passes each one to purgeFixture. Blood domain entities are removed whatever their tags. Other
 * entities are touched only if they carry the Blood03GameTestSupport fixture tag.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * GameTest 批次隔离钩子。
 */
@GameTestHolder("teldavo_cultivation")
public final class Blood03GameTestIsolationHooks {

    /**
     * These hooks run only for tests that declare the same batch string, so a test outside these
     * four batches gets no automatic purge.
     */
    public static final String CORE_BATCH = "blood03CoreBatch";
    public static final String RULING_BATCH = "blood03RulingBatch";
    public static final String LIFECYCLE_BATCH = "blood03LifecycleBatch";
    public static final String TERRAIN_BATCH = "blood03TerrainBatch";

    private Blood03GameTestIsolationHooks() {}

    /**
     * Purge runs on both sides of a batch, so each batch starts clean and leaves nothing for the
     * next.
     */
    @BeforeBatch(m_177037_ = CORE_BATCH)
    public static void beforeCore(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = CORE_BATCH)
    public static void afterCore(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = RULING_BATCH)
    public static void beforeRuling(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = RULING_BATCH)
    public static void afterRuling(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = LIFECYCLE_BATCH)
    public static void beforeLifecycle(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = LIFECYCLE_BATCH)
    public static void afterLifecycle(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = TERRAIN_BATCH)
    public static void beforeTerrain(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = TERRAIN_BATCH)
    public static void afterTerrain(ServerLevel level) {
        purge(level);
    }

    private static void purge(ServerLevel level) {
        Blood03DomainHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        // The entities are copied into a list first because purgeFixture discards entities, and
        // doing that while walking the level's own collection would change what is being iterated.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) purgeFixture(level, entity);
    }

    private static void purgeFixture(ServerLevel level, Entity entity) {
        // Any blood domain entity is removed, tagged or not, and then returned from, so none of
        // the per-entity clearing below runs on it.
        if (entity instanceof AbstractBloodDomainEntity domain) {
            if (!domain.m_213877_()) domain.discardImmediately();
            return;
        }
        if (!entity.m_19880_().contains(Blood03GameTestSupport.FIXTURE_TAG)) return;
        TimeStasisHandler.clearEntityRuntime(entity);
        // Living fixtures have their manifestation, lock and shield state cleared through the
        // handlers before removal.
        if (entity instanceof LivingEntity living) {
            DharmaBodyManifestationHandler.clearForGameTest(living);
            SpiritLockHandler.clearEntityLock(living);
            PersonalSpiritShieldHandler.clearShieldForTest(living);
            living.m_21219_();
        }
        // Fake players are quarantined instead of discarded and return early, so they also skip
        // the sect step and the final discard.
        if (entity instanceof FakePlayer fakePlayer) {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, fakePlayer);
            return;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            // NPC fixtures are dropped from the sect saved data before the entity itself is
            // discarded.
            SectSavedData.get(level).removeNpcMember(npc);
        }
        // Players are never discarded here, and the removed check avoids discarding an entity a
        // second time.
        if (!(entity instanceof Player) && !entity.m_213877_()) entity.m_146870_();
    }
}
