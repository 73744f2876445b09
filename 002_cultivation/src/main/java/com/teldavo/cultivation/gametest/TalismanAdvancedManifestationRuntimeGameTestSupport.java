/*
 * Runs twenty talisman manifestations one after another inside a single game test and checks that
 * each leaves owned entities in the world. For each fixture it creates an owner player and a cow
 * target and aims the owner at the cow. It then executes an ACTIVE talisman inscribed with that
 * fixture's one glyph. It gathers evidence entities from two sources, merged without duplicates: a
 * Forge event-bus probe that records matching entities as they join the level, and a box query run
 * after execution. Each fixture checks ownership, plus handler state for three types. Cleanup then
 * discards evidence, resets owner handlers and clears saved execution data. runFixture schedules
 * the next index through the helper, so fixtures never overlap and only the last step calls
 * m_177412_.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.gametest.TalismanExpandedRuntimeGameTestSupport.RuntimePlayer;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and immutable constants; mutable state lives in per-execution probes
 * and Execution records.
 */
final class TalismanAdvancedManifestationRuntimeGameTestSupport {
    /**
     * Package-visible; neither constant is read inside this class.
     */
    static final String TEMPLATE = "sect_cleanup_empty";
    static final int TIMEOUT_TICKS = 160;

    /**
     * Positions are relative to the test structure and converted with m_177449_ before use; owner
     * and target share x and y and sit 8 blocks apart along z.
     */
    private static final BlockPos OWNER_POS = new BlockPos(16, 3, 8);
    private static final BlockPos TARGET_POS = new BlockPos(16, 3, 16);
    /**
     * Inclusive relative x and z bounds of the floor laid at y=2, giving a 31 by 31 square that
     * lies under both OWNER_POS and TARGET_POS.
     */
    private static final int GROUND_MIN = 1;
    private static final int GROUND_MAX = 31;

    /**
     * Each entry pairs a glyph with its manifestation type, the entity class whose presence proves
     * the manifestation ran, and the minimum count of such entities. Frost wall expects 3 segments
     * and five peaks seal 5; every other entry expects 1. List order is run order, and
     * runAllTwenty checks that the size is 20.
     */
    private static final List<ManifestationFixture> FIXTURES = List.of(
            fixture(TalismanGlyphCatalog.STONE_ORB, TalismanManifestationType.STONE_ORB, StoneBulletEntity.class, 1),
            fixture(TalismanGlyphCatalog.HEAVEN_DRILL, TalismanManifestationType.HEAVEN_DRILL, HeavenPiercingConeEntity.class, 1),
            fixture(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN, TalismanManifestationType.CRIMSON_LOTUS_DOMAIN, BuddhaFireLotusEntity.class, 1),
            fixture(TalismanGlyphCatalog.THUNDER_ORB, TalismanManifestationType.THUNDER_ORB, PalmThunderOrbEntity.class, 1),
            fixture(TalismanGlyphCatalog.STARFALL, TalismanManifestationType.STARFALL, MeteorEntity.class, 1),
            fixture(TalismanGlyphCatalog.SWORDMARK, TalismanManifestationType.SWORDMARK, SwordAuraEntity.class, 1),
            fixture(TalismanGlyphCatalog.SURGING_TIDE, TalismanManifestationType.SURGING_TIDE, SurgingWaveProjectileEntity.class, 1),
            fixture(TalismanGlyphCatalog.VERDANT_SEED, TalismanManifestationType.VERDANT_SEED, VerdantBindEntity.class, 1),
            fixture(TalismanGlyphCatalog.WATER_PRISON, TalismanManifestationType.WATER_PRISON, WaterPrisonEntity.class, 1),
            fixture(TalismanGlyphCatalog.FROST_WALL, TalismanManifestationType.FROST_WALL, GlacialWallSegmentEntity.class, 3),
            fixture(TalismanGlyphCatalog.POLARITY_FIELD, TalismanManifestationType.POLARITY_FIELD, MagneticReversalFieldEntity.class, 1),
            fixture(TalismanGlyphCatalog.SPELLRETURN_MIRROR, TalismanManifestationType.SPELLRETURN_MIRROR, SpellReflectionFieldEntity.class, 1),
            fixture(TalismanGlyphCatalog.FLAME_STEP, TalismanManifestationType.FLAME_STEP, FlameDashEntity.class, 1),
            fixture(TalismanGlyphCatalog.BLOOD_SPIKE, TalismanManifestationType.BLOOD_SPIKE, BloodSpikeEntity.class, 1),
            fixture(TalismanGlyphCatalog.THUNDERSTEP, TalismanManifestationType.THUNDERSTEP, ThunderBlinkStrikeEntity.class, 1),
            fixture(TalismanGlyphCatalog.MIRRORWATER_CLONE, TalismanManifestationType.MIRRORWATER_CLONE, MirrorWaterCloneEntity.class, 1),
            fixture(TalismanGlyphCatalog.FROSTMIRROR_AEGIS, TalismanManifestationType.FROSTMIRROR_AEGIS, FrostMirrorArmorEntity.class, 1),
            fixture(TalismanGlyphCatalog.WOODEN_DAO_SOLDIER, TalismanManifestationType.WOODEN_DAO_SOLDIER, WoodenGuardianEntity.class, 1),
            fixture(TalismanGlyphCatalog.REJUVENATION_ALTAR, TalismanManifestationType.REJUVENATION_ALTAR, SpiritAltarEntity.class, 1),
            fixture(TalismanGlyphCatalog.FIVE_PEAKS_SEAL, TalismanManifestationType.FIVE_PEAKS_SEAL, FivePeaksSealEntity.class, 5)
    );

    private TalismanAdvancedManifestationRuntimeGameTestSupport() {
    }

    /**
     * Purges, lays the floor, checks the fixture count, then starts the chain at index 0;
     * completion is signalled only from runFixture after the last index.
     */
    static void runAllTwenty(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        prepareGround(helper);
        helper.m_246336_(FIXTURES.size() == 20, "The runtime oracle must contain all twenty new manifestations");
        runFixture(helper, 0);
    }

    /**
     * Index equal to the list size ends the chain with a final purge and the helper's m_177412_
     * call; any smaller index runs that fixture.
     */
    private static void runFixture(GameTestHelper helper, int index) {
        if (index >= FIXTURES.size()) {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            helper.m_177412_();
            return;
        }

        // Purging before each fixture keeps entities left by the previous fixture out of this
        // fixture's box query.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ManifestationFixture fixture = FIXTURES.get(index);
        // Always targeted, so every fixture gets a cow to aim at. The identity string, e.g.
        // "manifestation-3", goes to player creation and, with " target" appended, to the cow.
        Execution<? extends Entity> execution = executeCaptured(
                helper,
                "manifestation-" + index,
                List.of(fixture.glyph()),
                fixture.evidenceClass(),
                fixture.minimumEvidence(),
                true
        );
        // Cleanup runs in finally, so a failed check still discards evidence and resets handlers
        // before the exception leaves; in that case the next fixture is never scheduled.
        try {
            assertOwnedEvidence(helper, execution);
            assertHandlerEvidence(helper, fixture.type(), execution);
        } finally {
            cleanup(execution);
        }
        // The next index goes through m_177306_ with a delay of 1 instead of a direct call, so
        // each fixture starts in a later helper callback.
        helper.m_177306_(1L, () -> runFixture(helper, index + 1));
    }

    /**
     * Places one block state at relative y=2 for x and z from 1 to 31 with flag 3. It then checks
     * that the chunk holding the owner's ground position is present and that the block there is
     * sturdy on its top face.
     */
    static void prepareGround(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (int x = GROUND_MIN; x <= GROUND_MAX; x++) {
            for (int z = GROUND_MIN; z <= GROUND_MAX; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        BlockPos ownerGround = helper.m_177449_(OWNER_POS.m_7495_());
        // Shifting block x and z right by 4 gives chunk coordinates, e.g. absolute x 37 falls in
        // chunk 2.
        helper.m_246336_(
                level.m_7726_().m_7131_(ownerGround.m_123341_() >> 4, ownerGround.m_123343_() >> 4) != null
                        && level.m_8055_(ownerGround).m_60783_(level, ownerGround, Direction.UP),
                "The ACTIVE fixture must be loaded and have sturdy ground"
        );
    }

    /**
     * Executes one ACTIVE talisman built from glyphs in the given order for a fresh owner and
     * returns an Execution that the caller must pass to cleanup. With targeted false no cow is
     * spawned and aim sets fixed zero rotations. The probe is unregistered on every path, and any
     * unchecked failure removes the owner and target before it is rethrown.
     */
    static <T extends Entity> Execution<T> executeCaptured(
            GameTestHelper helper,
            String identity,
            List<ResourceLocation> glyphs,
            Class<T> evidenceClass,
            int minimumEvidence,
            boolean targeted
    ) {
        ServerLevel level = helper.m_177100_();
        RuntimePlayer owner = TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, identity, OWNER_POS);
        // Clearing saved execution data for the owner UUID before running keeps entries stored
        // under that UUID by an earlier run from affecting this one.
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
        Cow target = targeted ? TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20557_, TARGET_POS, identity + " target") : null;
        if (target != null) {
            // Raising maximumHealth to 1024 and then healing to the new maximum keeps the cow
            // alive through damaging manifestations, so it stays a valid target for the checks. A
            // null attribute skips the raise, but the heal still runs.
            AttributeInstance maximumHealth = target.m_21051_(Attributes.f_22276_);
            if (maximumHealth != null) {
                maximumHealth.m_22100_(1024.0D);
            }
            target.m_21153_(target.m_21233_());
        }
        // ownerStart is captured before execution so callers can compare the owner's later
        // position against where it stood.
        Vec3 ownerStart = owner.m_20182_();
        // Registering before aim and execution lets entities that join during executeActive be
        // recorded even if they are gone by the time the box query runs.
        JoinEvidenceProbe<T> probe = new JoinEvidenceProbe<>(level, owner.m_20148_(), evidenceClass);
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            aim(owner, target);
            // The emptiness test short-circuits, so an empty stack never reaches executeActive and
            // the check reports failure instead.
            ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE, glyphs));
            helper.m_246336_(
                    !stack.m_41619_() && TalismanExecutor.executeActive(owner, stack),
                    "Production ACTIVE execution failed for " + glyphs
            );
            // Probe entities come first, and queried entities are added only when not already
            // present. For example, 3 frost wall segments seen by both the probe and the query
            // yield a list of 3, not 6.
            List<T> evidence = new ArrayList<>(probe.observed());
            level.m_6443_(
                    evidenceClass,
                    fixtureEvidenceBounds(helper),
                    entity -> !entity.m_213877_() && ownedBy(entity, owner.m_20148_(), level)
            ).forEach(entity -> {
                if (!evidence.contains(entity)) {
                    evidence.add(entity);
                }
            });
            // Counted as a lower bound, so extra entities pass. Five peaks seal with four found
            // produces "expected >= 5, found 4".
            helper.m_246336_(
                    evidence.size() >= minimumEvidence,
                    "Missing world evidence for " + glyphs + ": expected >= " + minimumEvidence + ", found " + evidence.size()
            );
            // List.copyOf gives the record an unmodifiable snapshot that later list changes cannot
            // alter.
            return new Execution<>(level, owner, target, ownerStart, List.copyOf(evidence));
        } catch (RuntimeException | Error failure) {
            cleanupPartial(level, owner, target);
            throw failure;
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
        }
    }

    /**
     * With a target, turns the owner's eyes toward the center of the target's bounding box.
     * Without one, it zeroes the three rotation values so the facing is fixed and repeatable.
     */
    static void aim(RuntimePlayer owner, @Nullable Entity target) {
        if (target != null) {
            owner.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
            return;
        }
        owner.m_146922_(0.0F);
        owner.m_5616_(0.0F);
        owner.m_146926_(0.0F);
    }

    /**
     * Box from relative x -2 and z -3 to relative x 34 and z 34, spanning vertically between the
     * two level height bounds, so height is never a limit on the query.
     */
    static AABB fixtureBounds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos min = helper.m_177449_(new BlockPos(-2, 0, -3));
        BlockPos max = helper.m_177449_(new BlockPos(34, 0, 34));
        return new AABB(min.m_123341_(), level.m_141937_(), min.m_123343_(), max.m_123341_(), level.m_151558_(), max.m_123343_());
    }

    /**
     * Widening by 24 blocks on x and z only lets manifestations that travel beyond the structure
     * still be found; height is already fully covered.
     */
    private static AABB fixtureEvidenceBounds(GameTestHelper helper) {
        return fixtureBounds(helper).m_82377_(24.0D, 0.0D, 24.0D);
    }

    /**
     * Resets owner handlers first, then discards live evidence and sweeps stray owned projectile
     * kinds, then clears saved data, target and owner. Null returns at once, so callers may pass
     * an Execution that was never created.
     */
    static void cleanup(Execution<? extends Entity> execution) {
        if (execution == null) {
            return;
        }
        cleanupOwnerHandlers(execution.owner());
        execution.evidence().forEach(entity -> {
            if (!entity.m_213877_()) {
                entity.m_146870_();
            }
        });
        sweepOwnedManifestations(execution.level(), execution.owner());
        ThunderBlinkHandler.activeEffect(execution.owner());
        cleanupPartial(execution.level(), execution.owner(), execution.target());
    }

    /**
     * Discards live entities of the listed kinds owned by this owner within 192 blocks
     * horizontally and 96 vertically of the owner's box. This catches entities that left the
     * evidence box or whose class differs from the fixture's evidence class.
     */
    private static void sweepOwnedManifestations(ServerLevel level, Entity owner) {
        UUID ownerId = owner.m_20148_();
        AABB sweep = owner.m_20191_().m_82377_(192.0D, 96.0D, 192.0D);
        level.m_6443_(
                Entity.class,
                sweep,
                entity -> !entity.m_213877_()
                        && ownedBy(entity, ownerId, level)
                        && (entity instanceof SurgingWaveProjectileEntity
                        || entity instanceof HeavenPiercingConeEntity
                        || entity instanceof BuddhaFireLotusEntity
                        || entity instanceof PalmThunderOrbEntity
                        || entity instanceof StoneBulletEntity
                        || entity instanceof BloodSpikeEntity
                        || entity instanceof SwordAuraEntity
                        || entity instanceof TalismanProjectileEntity)
        ).forEach(Entity::m_146870_);
    }

    /**
     * allMatch is true on an empty list, so this check depends on executeCaptured having already
     * required at least minimumEvidence entities.
     */
    private static void assertOwnedEvidence(GameTestHelper helper, Execution<? extends Entity> execution) {
        UUID ownerId = execution.owner().m_20148_();
        helper.m_246336_(
                execution.evidence().stream().allMatch(entity -> ownedBy(entity, ownerId, execution.level())),
                "Every manifestation controller must retain the ACTIVE talisman owner"
        );
    }

    /**
     * Only thunderstep, mirrorwater clone and frostmirror aegis get handler checks; the other
     * types pass on ownership alone.
     */
    private static void assertHandlerEvidence(
            GameTestHelper helper,
            TalismanManifestationType type,
            Execution<? extends Entity> execution
    ) {
        RuntimePlayer owner = execution.owner();
        if (type == TalismanManifestationType.THUNDERSTEP) {
            // Takes the first strike in evidence order. The handler must return that exact
            // instance by reference, and the strike must be non-null, active and have a non-zero
            // visual seed.
            ThunderBlinkStrikeEntity strike = execution.evidence().stream()
                    .filter(ThunderBlinkStrikeEntity.class::isInstance)
                    .map(ThunderBlinkStrikeEntity.class::cast)
                    .findFirst()
                    .orElse(null);
            helper.m_246336_(
                    ThunderBlinkHandler.activeEffect(owner) == strike
                            && strike != null
                            && strike.isEffectActive()
                            && strike.visualSeed() != 0,
                    "Thunderstep must register a live, authoritative visual controller"
            );
        } else if (type == TalismanManifestationType.MIRRORWATER_CLONE) {
            helper.m_246336_(MirrorWaterCloneHandler.activeEffect(owner) != null, "Mirrorwater Clone must register an active owner controller");
        } else if (type == TalismanManifestationType.FROSTMIRROR_AEGIS) {
            // Absorption is compared exactly to 60.0F, so any drain between execution and this
            // check fails it.
            helper.m_246336_(
                    FrostMirrorArmorHandler.activeEffect(owner) != null
                            && FrostMirrorArmorHandler.remainingAbsorption(owner) == 60.0F,
                    "Frostmirror Aegis must expose its full authoritative absorption pool"
            );
        }
    }

    /**
     * Each manifestation class exposes its owner differently: some store a UUID, some resolve an
     * owner entity through the level, and the stone bullet uses m_19749_. The first matching
     * instanceof wins, and any class not listed returns false, so unexpected evidence fails the
     * ownership check.
     */
    private static boolean ownedBy(Entity entity, UUID owner, ServerLevel level) {
        if (entity instanceof StoneBulletEntity stoneBullet) {
            // A null result from m_19749_ counts as not owned instead of throwing.
            return stoneBullet.m_19749_() != null && owner.equals(stoneBullet.m_19749_().m_20148_());
        }
        if (entity instanceof HeavenPiercingConeEntity heavenCone) {
            // UUID.equals returns false for a null argument, so an entity with no stored owner is
            // rejected rather than throwing.
            return owner.equals(heavenCone.getOwnerUuid());
        }
        if (entity instanceof BuddhaFireLotusEntity lotus) {
            // These branches return false when the owner entity cannot be resolved in this level.
            return ownerEntity(lotus.getOwnerEntity(level), owner);
        }
        if (entity instanceof PalmThunderOrbEntity thunderOrb) {
            return ownerEntity(thunderOrb.getOwnerEntity(level), owner);
        }
        if (entity instanceof MeteorEntity meteor) {
            return ownerEntity(meteor.getOwnerEntity(level), owner);
        }
        if (entity instanceof SwordAuraEntity sword) {
            return ownerEntity(sword.getOwnerEntity(level), owner);
        }
        if (entity instanceof SurgingWaveProjectileEntity wave) {
            return ownerEntity(wave.getOwnerEntity(level), owner);
        }
        if (entity instanceof VerdantBindEntity verdant) {
            return owner.equals(verdant.casterUuid());
        }
        if (entity instanceof WaterPrisonEntity prison) {
            return owner.equals(prison.casterUuid());
        }
        if (entity instanceof GlacialWallSegmentEntity wall) {
            return owner.equals(wall.ownerUuid());
        }
        if (entity instanceof MagneticReversalFieldEntity reversal) {
            return owner.equals(reversal.ownerUuid());
        }
        if (entity instanceof SpellReflectionFieldEntity reflection) {
            return owner.equals(reflection.ownerUuid());
        }
        if (entity instanceof FlameDashEntity dash) {
            return owner.equals(dash.ownerUuid());
        }
        if (entity instanceof BloodSpikeEntity spike) {
            return owner.equals(spike.ownerUuid());
        }
        if (entity instanceof ThunderBlinkStrikeEntity blink) {
            return owner.equals(blink.ownerUuid());
        }
        if (entity instanceof MirrorWaterCloneEntity cloneEntity) {
            return owner.equals(cloneEntity.ownerUuid());
        }
        if (entity instanceof FrostMirrorArmorEntity armor) {
            return owner.equals(armor.ownerUuid());
        }
        if (entity instanceof WoodenGuardianEntity guardian) {
            return owner.equals(guardian.ownerUuid());
        }
        if (entity instanceof SpiritAltarEntity altar) {
            return owner.equals(altar.ownerUuid());
        }
        // The pattern binding inside the return makes any other class fall through to false.
        return entity instanceof FivePeaksSealEntity seal && owner.equals(seal.ownerUuid());
    }

    /**
     * Owners that are not LivingEntity skip every handler reset.
     */
    private static void cleanupOwnerHandlers(Entity owner) {
        if (owner instanceof LivingEntity living) {
            MirrorWaterCloneHandler.resetOwnerForGameTest(living);
            FrostMirrorArmorHandler.resetOwnerForGameTest(living);
            SpellReflectionHandler.resetOwnerForGameTest(living);
            SpiritAltarHandler.clearOwnerForGameTest(living);
            WoodenGuardianHandler.resetOwnerForGameTest(living);
        }
    }

    /**
     * Runs both on failure and as the last cleanup step; it clears saved data again because the
     * talisman run may have stored entries for this owner.
     */
    private static void cleanupPartial(ServerLevel level, Entity owner, @Nullable Entity target) {
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
        TalismanExpandedRuntimeGameTestSupport.cleanup(level, target, owner);
    }

    /**
     * Null, meaning no resolvable owner, counts as not owned.
     */
    private static boolean ownerEntity(@Nullable Entity entity, UUID owner) {
        return entity != null && owner.equals(entity.m_20148_());
    }

    private static ManifestationFixture fixture(
            ResourceLocation glyph,
            TalismanManifestationType type,
            Class<? extends Entity> evidenceClass,
            int minimumEvidence
    ) {
        return new ManifestationFixture(glyph, type, evidenceClass, minimumEvidence);
    }

    /**
     * One row of FIXTURES; minimumEvidence is a lower bound on entities of evidenceClass found
     * after execution.
     */
    private record ManifestationFixture(
            ResourceLocation glyph,
            TalismanManifestationType type,
            Class<? extends Entity> evidenceClass,
            int minimumEvidence
    ) {
    }

    /**
     * Forge listener created per execution. It records join events only from the given level whose
     * entity is an instance of evidenceClass and, at join time, is not removed and is owned by
     * ownerId.
     */
    private static final class JoinEvidenceProbe<T extends Entity> {
        private final ServerLevel level;
        private final UUID ownerId;
        private final Class<T> evidenceClass;
        private final List<T> observed = new ArrayList<>();

        private JoinEvidenceProbe(ServerLevel level, UUID ownerId, Class<T> evidenceClass) {
            this.level = level;
            this.ownerId = ownerId;
            this.evidenceClass = evidenceClass;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Level identity is compared by reference, so joins in any other level are ignored.
            if (event.getLevel() != level || !evidenceClass.isInstance(event.getEntity())) {
                return;
            }
            // The class check above makes this cast always succeed.
            T entity = evidenceClass.cast(event.getEntity());
            if (!entity.m_213877_() && TalismanAdvancedManifestationRuntimeGameTestSupport.ownedBy(entity, ownerId, level)) {
                observed.add(entity);
            }
        }

        /**
         * Returns a copy so the caller's merge works on a fixed list, independent of later
         * additions.
         */
        private List<T> observed() {
            return List.copyOf(observed);
        }
    }

    /**
     * Created by executeCaptured and consumed by cleanup; evidence is the merged unmodifiable
     * list, and target is null when the run was not targeted.
     */
    record Execution<T extends Entity>(
            ServerLevel level,
            RuntimePlayer owner,
            @Nullable Cow target,
            Vec3 ownerStart,
            List<T> evidence
    ) {
        @Nullable
        public Cow target() {
            return target;
        }
    }
}
