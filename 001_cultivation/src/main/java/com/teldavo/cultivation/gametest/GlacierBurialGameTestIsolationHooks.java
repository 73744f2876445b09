/*
 * Brackets fourteen named GameTest batches with identical before and after hooks that all call
 * purge, so each batch both starts and ends on a level stripped of leftover Glacier Burial scenes.
 * purge first restores arena blocks recorded by GlacierBurialGameTestFixtures, then clears the
 * spell, shield and sect dome handlers, and finally sweeps every loaded entity through
 * purgeFixture, which decides per entity type what to clear.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.GlacierBurialHandler;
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
 * Forge GameTest holder that runs Glacial Burial cleanup in the
 * {@link BeforeBatch}/{@link AfterBatch} hooks of every Glacial Burial batch.
 *
 * <p>Each hook clears the prepared arenas and handler state, removes every
 * {@link GlacierBurialEntity}, and removes entities tagged with
 * {@link GlacierBurialGameTestFixtures#FIXTURE_TAG}.</p>
 */
@GameTestHolder("teldavo_cultivation")
public final class GlacierBurialGameTestIsolationHooks {

    /**
     * Batch names; a hook runs only for tests whose batch string equals the constant named in its
     * annotation, so a renamed constant or a mismatched string in a test leaves that batch
     * unpurged.
     */
    public static final String DEFINITION_BATCH = "glacierBurialDefinitionBatch";
    public static final String TERRAIN_BATCH = "glacierBurialTerrainBatch";
    public static final String COVERAGE_BATCH = "glacierBurialCoverageBatch";
    public static final String DECORATION_BATCH = "glacierBurialDecorationBatch";
    public static final String DEEP_WATER_BATCH = "glacierBurialDeepWaterBatch";
    public static final String SHIELD_BATCH = "glacierBurialShieldBatch";
    public static final String QI_BATCH = "glacierBurialQiBatch";
    public static final String RESTORE_BATCH = "glacierBurialRestoreBatch";
    public static final String FREEZE_BATCH = "glacierBurialFreezeBatch";
    public static final String SUSPENSION_BATCH = "glacierBurialSuspensionBatch";
    public static final String SLOWNESS_LOCK_BATCH = "glacierBurialSlownessLockBatch";
    public static final String PROJECTILE_BATCH = "glacierBurialProjectileBatch";
    public static final String NPC_BATCH = "glacierBurialNpcBatch";
    public static final String RELOAD_BATCH = "glacierBurialReloadBatch";

    private GlacierBurialGameTestIsolationHooks() {
    }

    /**
     * Purging both before and after each batch means a batch that ended without its after hook
     * still hands the next batch a purged level at that batch's before hook.
     */
    @BeforeBatch(m_177037_ = DEFINITION_BATCH)
    public static void beforeDefinition(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = DEFINITION_BATCH)
    public static void afterDefinition(ServerLevel level) {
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

    @BeforeBatch(m_177037_ = COVERAGE_BATCH)
    public static void beforeCoverage(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = COVERAGE_BATCH)
    public static void afterCoverage(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = DECORATION_BATCH)
    public static void beforeDecoration(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = DECORATION_BATCH)
    public static void afterDecoration(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = DEEP_WATER_BATCH)
    public static void beforeDeepWater(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = DEEP_WATER_BATCH)
    public static void afterDeepWater(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = SHIELD_BATCH)
    public static void beforeShield(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = SHIELD_BATCH)
    public static void afterShield(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = QI_BATCH)
    public static void beforeQi(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = QI_BATCH)
    public static void afterQi(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = RESTORE_BATCH)
    public static void beforeRestore(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = RESTORE_BATCH)
    public static void afterRestore(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = FREEZE_BATCH)
    public static void beforeFreeze(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = FREEZE_BATCH)
    public static void afterFreeze(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = SUSPENSION_BATCH)
    public static void beforeSuspension(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = SUSPENSION_BATCH)
    public static void afterSuspension(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = SLOWNESS_LOCK_BATCH)
    public static void beforeSlownessLock(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = SLOWNESS_LOCK_BATCH)
    public static void afterSlownessLock(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = PROJECTILE_BATCH)
    public static void beforeProjectile(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = PROJECTILE_BATCH)
    public static void afterProjectile(ServerLevel level) {
        purge(level);
    }

    @BeforeBatch(m_177037_ = NPC_BATCH)
    public static void beforeNpc(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = NPC_BATCH)
    public static void afterNpc(ServerLevel level) {
        purge(level);
    }

    /**
     * RELOAD_BATCH gets the same purge as every other batch; none of these hooks adds
     * batch-specific steps.
     */
    @BeforeBatch(m_177037_ = RELOAD_BATCH)
    public static void beforeReload(ServerLevel level) {
        purge(level);
    }

    @AfterBatch(m_177036_ = RELOAD_BATCH)
    public static void afterReload(ServerLevel level) {
        purge(level);
    }

    private static void purge(ServerLevel level) {
        // Wipe prepared arenas, then handler state, then fixture entities.
        GlacierBurialGameTestFixtures.strikeArenas(level);
        // Unlike the fixture's own cleanup, the batch purge also clears active sect domes.
        GlacierBurialHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        // Entities are copied out first, so discarding them does not happen while the level's own
        // entity collection is being iterated.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            purgeFixture(level, entity);
        }
    }

    /**
     * Handles one entity; the return after each branch keeps the branches exclusive, so a storm
     * entity is never tag-checked and a fake player never reaches the sect step.
     */
    private static void purgeFixture(ServerLevel level, Entity entity) {
        // Storm entities are discarded whether or not they carry the fixture tag, so a storm
        // created by any test in the batch is removed.
        if (entity instanceof GlacierBurialEntity glacier) {
            if (!glacier.m_213877_()) {
                glacier.m_146870_();
            }
            return;
        }
        // Any other entity without FIXTURE_TAG is left alone.
        if (!entity.m_19880_().contains(GlacierBurialGameTestFixtures.FIXTURE_TAG)) {
            return;
        }
        // Runtime state held by the spell handlers is cleared before removal; the lock and glacier
        // target entries apply only to living entities.
        TimeStasisHandler.clearEntityRuntime(entity);
        if (entity instanceof LivingEntity living) {
            SpiritLockHandler.clearEntityLock(living);
            GlacierBurialHandler.clearTargetRuntime(living);
        }
        // Fake players take their own route and return early, skipping the sect and generic
        // removal steps below.
        if (entity instanceof FakePlayer fakePlayer) {
            try {
                GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } catch (RuntimeException ignored) {
                // Best effort; the fake player is discarded below regardless.
            }
            if (!fakePlayer.m_213877_()) {
                fakePlayer.m_146870_();
            }
            return;
        }
        // Tagged NPCs are dropped from the sect data, where sectNpc registers them, before being
        // discarded.
        if (entity instanceof WanderingCultivatorEntity npc) {
            SectSavedData.get(level).removeNpcMember(npc);
        }
        // Tagged real players are never discarded here; fake players have already returned above.
        if (!(entity instanceof Player) && !entity.m_213877_()) {
            entity.m_146870_();
        }
    }
}
