/*
 * Builds and observes talisman projectile scenarios for GameTests: plans are compiled into
 * carriers, carriers are spawned into cleared lanes or aimed at targets, and a Probe on the Forge
 * event bus records which projectiles and lightning bolts of one owner join the level.
 * Legacy-cutoff carriers are saved to NBT, have their lifetime, travel and expiry overwritten, and
 * are reloaded before they enter the level. Tests open a Probe before casting, read its counters,
 * and end through finishOnce or failOnce, which share an AtomicBoolean so that only the first
 * outcome runs. Both outcome paths run the cleanup, which closes the Probe and removes fixture
 * entities.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.util.ControlledLightningHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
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
 * GameTest fixtures for long-range, obstruction, and legacy-lifetime projectile carriers.
 */
final class TalismanLongRangeProjectileGameTestSupport {

    static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch names for the test groups that use these fixtures; the four strings are distinct, so
     * each group forms its own batch.
     */
    static final String LIFETIME_BATCH = "talismanLongRangeProjectileLifetimeBatch";
    static final String MOVING_TARGET_BATCH = "talismanLongRangeProjectileMovingBatch";
    static final String WALL_BATCH = "talismanLongRangeProjectileWallBatch";
    static final String ARC_VISUAL_BATCH = "talismanLongRangeProjectileArcVisualBatch";

    /**
     * Time budget for each scenario, in game ticks.
     */
    static final int TIMEOUT_TICKS = 120;
    /**
     * Written into each legacy carrier's saved "Lifetime" and also subtracted from its expiry
     * tick, so both fields describe a carrier that has already lived this many ticks.
     */
    static final int LEGACY_LIFETIME_CUTOFF = 160;
    /**
     * Distance written into each legacy carrier's saved "Travelled" field.
     */
    static final double LEGACY_TRAVEL_CUTOFF = 64.0D;
    static final int TERMINAL_SPLIT_COUNT = 9;

    /**
     * Added to every carrier this class creates and to every projectile or bolt the Probe accepts,
     * so that isolation hooks and cleanup can recognise them.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:talisman_long_range_projectile_fixture";
    /**
     * Margin added on every side of the target's bounding box when deciding whether a bolt landed
     * on the target, so a strike within 0.35 blocks of the hitbox still counts.
     */
    private static final double TARGET_CONTACT_MARGIN = 0.35D;

    private TalismanLongRangeProjectileGameTestSupport() {}

    static TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player(
            GameTestHelper helper, String identity, BlockPos localPos) {
        return TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, identity, localPos);
    }

    /**
     * The effect has amplifier 255 and lasts 160 ticks, with all three visibility flags off; the
     * assertion fails the test if the cow rejects the effect.
     */
    static Cow resistantCow(GameTestHelper helper, BlockPos localPos, String label) {
        Cow cow = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20557_, localPos, label);
        helper.m_246336_(
                cow.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 160, 255, false, false, false)),
                label + " must accept the damage-isolating resistance fixture");
        return cow;
    }

    /**
     * The manifestation glyph always comes first, followed by the evolution glyphs in the order
     * given; for example, plan(A, B, C) yields [A, B, C] in ACTIVE mode.
     */
    static TalismanPlan plan(ResourceLocation manifestation, ResourceLocation... evolution) {
        List<ResourceLocation> glyphs = new ArrayList<>(1 + evolution.length);
        glyphs.add(manifestation);
        glyphs.addAll(List.of(evolution));
        return TalismanPlan.current(TalismanUseMode.ACTIVE, glyphs);
    }

    static ItemStack activeStack(GameTestHelper helper, TalismanPlan plan) {
        ItemStack stack = InscribedTalismanItem.create(plan);
        // An empty stack means the plan could not be inscribed, so the test stops here instead of
        // later, when the stack is used.
        helper.m_246336_(!stack.m_41619_(), "Canonical active talisman fixture must be creatable");
        return stack;
    }

    static void aimAt(LivingEntity owner, LivingEntity target) {
        // Turns the owner's eyes toward the centre of the target's bounding box, so a cast from
        // the owner's look direction points at the middle of the target's body.
        owner.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
    }

    static void assertLoadedPath(
            GameTestHelper helper, Vec3 from, Vec3 to, String label) {
        // Only the ray from the start point to the end point is checked; the scenario fails if any
        // part of it lies in a chunk that is not loaded.
        helper.m_246336_(
                TalismanProjectileSupport.isRayPathLoaded(helper.m_177100_(), from, to),
                label + " must remain entirely inside already-loaded chunks");
    }

    /**
     * Seeds one carrier per manifestation type with its saved lifetime and travel distance set to
     * the legacy cutoffs, each in its own cleared ENTITY_TICKING lane.
     */
    static List<TalismanProjectileEntity> spawnLegacyThresholdCarriers(
            GameTestHelper helper, LivingEntity owner) {
        // There are four fixtures, one per manifestation type, and each fixture takes one lane
        // from entityTickingLegacyLaneOrigins in list order.
        List<ManifestationGlyph> fixtures = List.of(
                new ManifestationGlyph(TalismanManifestationType.FIREBALL, TalismanGlyphCatalog.FIREBALL),
                new ManifestationGlyph(
                        TalismanManifestationType.LIGHTNING_ARC,
                        TalismanGlyphCatalog.LIGHTNING_ARC),
                new ManifestationGlyph(
                        TalismanManifestationType.LIGHTNING_STRIKE,
                        TalismanGlyphCatalog.LIGHTNING_STRIKE),
                new ManifestationGlyph(
                        TalismanManifestationType.ICE_SWORD,
                        TalismanGlyphCatalog.ICE_SWORD));
        List<BlockPos> localOrigins = entityTickingLegacyLaneOrigins(helper, fixtures.size());

        List<TalismanProjectileEntity> carriers = new ArrayList<>(fixtures.size());
        for (int index = 0; index < fixtures.size(); index++) {
            ManifestationGlyph fixture = fixtures.get(index);
            TalismanPlan plan = plan(fixture.glyph());
            ProjectileProgram program = compileProjectile(helper, plan, fixture.type());
            BlockPos localOrigin = localOrigins.get(index);
            prepareLegacyThresholdLane(helper, owner, localOrigin, fixture.type());
            // The carrier starts at the centre of the lane's base block and flies straight up;
            // only the first 4 blocks of that path are checked for loaded chunks, inside the
            // 8-block-tall cleared column.
            Vec3 origin = Vec3.m_82512_(helper.m_177449_(localOrigin));
            Vec3 direction = new Vec3(0.0D, 1.0D, 0.0D);
            assertLoadedPath(
                    helper,
                    origin,
                    origin.m_82549_(direction.m_82490_(4.0D)),
                    fixture.type() + " legacy-cutoff lane");

            TalismanProjectileEntity carrier = createCarrier(helper);
            // Speed 0.25 with a root execution context and no target UUID, so only lifetime and
            // travel limits can end the flight.
            carrier.configureManifestation(
                    owner,
                    TalismanPlanCodec.encode(plan),
                    program.cursor(),
                    fixture.type(),
                    program.modifiers(),
                    origin,
                    direction,
                    0.25D,
                    TalismanExecutionGuard.Context.root(),
                    null);
            // Round-trips through NBT so the overwritten fields reach the entity through its
            // normal load path. With game time 1000, the expiry becomes 1000 + 600 - 160 = 1440.
            CompoundTag saved = carrier.m_20240_(new CompoundTag());
            saved.m_128405_("Lifetime", LEGACY_LIFETIME_CUTOFF);
            saved.m_128347_("Travelled", LEGACY_TRAVEL_CUTOFF);
            saved.m_128356_(
                    "ExpiresAtGameTime",
                    helper.m_177100_().m_46467_() + 600L - LEGACY_LIFETIME_CUTOFF);
            carrier.m_20258_(saved);
            helper.m_246336_(
                    helper.m_177100_().m_7967_(carrier),
                    fixture.type() + " legacy-cutoff carrier must enter the level");
            // Checked after spawning, at the carrier's actual block position, so the failure
            // message shows both the local and the absolute coordinates.
            helper.m_246336_(
                    helper.m_177100_().m_143340_(carrier.m_20183_()),
                    fixture.type() + " legacy-cutoff lane must be ENTITY_TICKING before observation; local="
                            + localOrigin + ", absolute=" + carrier.m_20183_());
            carriers.add(carrier);
        }
        // Returns an immutable copy whose order matches the fixtures list.
        return List.copyOf(carriers);
    }

    /**
     * Scans local x and z over 5, 9, …, 29 at y = 6, with z in the outer loop, and stops once
     * enough origins pass the ENTITY_TICKING check. The 4-block step keeps each 3-wide lane
     * (origin ±1) apart from its neighbours by one untouched block. There are at most 49
     * candidates.
     */
    private static List<BlockPos> entityTickingLegacyLaneOrigins(
            GameTestHelper helper, int required) {
        List<BlockPos> origins = new ArrayList<>(required);
        for (int z = 5; z <= 29 && origins.size() < required; z += 4) {
            for (int x = 5; x <= 29 && origins.size() < required; x += 4) {
                BlockPos local = new BlockPos(x, 6, z);
                BlockPos absolute = helper.m_177449_(local);
                if (helper.m_177100_().m_143340_(absolute)) {
                    origins.add(local);
                }
            }
        }
        // If too few candidates tick entities, the test fails with the count and lanes found,
        // rather than placing a carrier in a chunk where it would never update.
        helper.m_246336_(origins.size() == required,
                "Long-range lifetime regression needs " + required
                        + " non-overlapping ENTITY_TICKING lanes inside its own GameTest cell; found="
                        + origins.size() + ", lanes=" + origins);
        return List.copyOf(origins);
    }

    private static void prepareLegacyThresholdLane(
            GameTestHelper helper,
            LivingEntity owner,
            BlockPos localOrigin,
            TalismanManifestationType type) {
        // First clears a 3×8×3 column (x and z ±1, y from -1 to +6) to air. Blocks are cleared
        // before the entity sweep.
        for (int x = localOrigin.m_123341_() - 1; x <= localOrigin.m_123341_() + 1; x++) {
            for (int y = localOrigin.m_123342_() - 1; y <= localOrigin.m_123342_() + 6; y++) {
                for (int z = localOrigin.m_123343_() - 1; z <= localOrigin.m_123343_() + 1; z++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
        // The far corner uses +2 and +7 so the box covers the whole volume of the last cleared
        // blocks. The corners are sorted afterwards because converting to absolute coordinates can
        // swap axes under the structure's rotation.
        BlockPos absoluteMin = helper.m_177449_(localOrigin.m_7918_(-1, -1, -1));
        BlockPos absoluteMax = helper.m_177449_(localOrigin.m_7918_(2, 7, 2));
        AABB lane = new AABB(
                Math.min(absoluteMin.m_123341_(), absoluteMax.m_123341_()),
                Math.min(absoluteMin.m_123342_(), absoluteMax.m_123342_()),
                Math.min(absoluteMin.m_123343_(), absoluteMax.m_123343_()),
                Math.max(absoluteMin.m_123341_(), absoluteMax.m_123341_()),
                Math.max(absoluteMin.m_123342_(), absoluteMax.m_123342_()),
                Math.max(absoluteMin.m_123343_(), absoluteMax.m_123343_()));
        // Removed entities and the owner are excluded, so the owner can stand inside a lane and
        // leftovers that are already removed are not counted.
        List<Entity> residue = helper.m_177100_().m_6443_(
                Entity.class, lane, entity -> entity != owner && !entity.m_213877_());
        if (!residue.isEmpty()) {
            TalismanExpandedRuntimeGameTestSupport.cleanup(
                    helper.m_177100_(), residue.toArray(Entity[]::new));
        }
        // The query is repeated after cleanup to show the sweep worked; any survivors are listed
        // by entity type in the failure message.
        List<Entity> remaining = helper.m_177100_().m_6443_(
                Entity.class, lane, entity -> entity != owner && !entity.m_213877_());
        helper.m_246336_(remaining.isEmpty(),
                type + " legacy-cutoff lane must start entity-free; remaining="
                        + remaining.stream()
                        .map(entity -> entity.m_6095_().toString())
                        .toList());
        // Checks every cleared position again, so a block placed by leftover behaviour fails the
        // test before the carrier spawns.
        for (int x = localOrigin.m_123341_() - 1; x <= localOrigin.m_123341_() + 1; x++) {
            for (int y = localOrigin.m_123342_() - 1; y <= localOrigin.m_123342_() + 6; y++) {
                for (int z = localOrigin.m_123343_() - 1; z <= localOrigin.m_123343_() + 1; z++) {
                    helper.m_246336_(
                            helper.m_177232_(new BlockPos(x, y, z)).m_60795_(),
                            type + " legacy-cutoff lane must start block-free at local "
                                    + new BlockPos(x, y, z));
                }
            }
        }
    }

    /**
     * Spawns a lightning-strike carrier at the given origin heading along +X, with the target's
     * UUID supplied as its target.
     */
    static TalismanProjectileEntity spawnExactSplitEndpointCarrier(
            GameTestHelper helper,
            LivingEntity owner,
            LivingEntity target,
            TalismanPlan plan,
            Vec3 origin) {
        // The plan must compile to a lightning-strike projectile, or compileProjectile fails the
        // test.
        ProjectileProgram program = compileProjectile(
                helper, plan, TalismanManifestationType.LIGHTNING_STRIKE);
        TalismanProjectileEntity carrier = createCarrier(helper);
        // Flies along +X at speed 1.35 with the target's UUID, so split children can inherit that
        // target, which the Probe counts as terminalTargetAssignments.
        carrier.configureManifestation(
                owner,
                TalismanPlanCodec.encode(plan),
                program.cursor(),
                program.type(),
                program.modifiers(),
                origin,
                new Vec3(1.0D, 0.0D, 0.0D),
                1.35D,
                TalismanExecutionGuard.Context.root(),
                target.m_20148_());
        helper.m_246336_(helper.m_177100_().m_7967_(carrier),
                "Exact-endpoint lightning-strike carrier must enter the level");
        return carrier;
    }

    /** Builds a solid wall in the GameTest coordinate space, not around world origin. */
    static void buildWall(GameTestHelper helper, int localX, int thickness) {
        // Fills the local x range [localX, localX + thickness) over y 1–13 and z 1–30; for
        // example, localX 10 and thickness 2 fill x 10 and 11, which is 780 blocks.
        for (int x = localX; x < localX + thickness; x++) {
            for (int y = 1; y <= 13; y++) {
                for (int z = 1; z <= 30; z++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50080_);
                }
            }
        }
    }

    static void clearWall(GameTestHelper helper, int localX, int thickness) {
        // Sets the same volume as buildWall to air, so it only undoes a wall built with the same
        // arguments.
        for (int x = localX; x < localX + thickness; x++) {
            for (int y = 1; y <= 13; y++) {
                for (int z = 1; z <= 30; z++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /**
     * Moves the target back and forth along Z with a 40-tick period, setting its velocity to the
     * per-tick step.
     */
    static void moveTargetLaterally(Cow target, Vec3 center, int tick) {
        // floorMod keeps the phase in 0–39 even for tick 0, whose previous phase becomes 39 rather
        // than -1.
        double phase = Math.floorMod(tick, 40);
        double offset = lateralOffset(phase);
        double previousPhase = Math.floorMod(tick - 1, 40);
        double previousOffset = lateralOffset(previousPhase);
        // The velocity is the change in offset since the previous tick. At tick 15 the offset is
        // 0.5 and was 0.6, giving z velocity -0.1; at tick 0 it is 0 minus -0.1, giving +0.1.
        target.m_20334_(0.0D, 0.0D, offset - previousOffset);
        // Teleports to the new position while keeping the current yaw and pitch, so only the Z
        // offset changes.
        target.m_7678_(
                center.f_82479_, center.f_82480_, center.f_82481_ + offset,
                target.m_146908_(), target.m_146909_());
    }

    /**
     * Triangle wave with amplitude 1.0 block. It rises 0 → 1.0 over phases 0–10, falls to -1.0 by
     * phase 30, and climbs back to 0 at 40. The pieces meet at 10 and 30, so each tick moves the
     * target by exactly 0.1.
     */
    private static double lateralOffset(double phase) {
        if (phase <= 10.0D) {
            return phase * 0.10D;
        }
        if (phase <= 30.0D) {
            return (20.0D - phase) * 0.10D;
        }
        return (phase - 40.0D) * 0.10D;
    }

    /**
     * Registers at once, so the probe sees joins from the very next spawn; it stays registered
     * until close, which cleanup triggers.
     */
    static Probe openProbe(LivingEntity owner, @Nullable LivingEntity target) {
        Probe probe = new Probe(owner, target);
        MinecraftForge.EVENT_BUS.register(probe);
        return probe;
    }

    static void finishOnce(
            AtomicBoolean finished,
            Runnable assertions,
            Runnable cleanup,
            GameTestHelper helper) {
        // The first caller of finishOnce or failOnce wins; every later call returns without
        // running assertions or cleanup a second time.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        try {
            assertions.run();
            // Success is reported only if every assertion returns. A throwing assertion skips
            // success but still reaches cleanup through finally, and the exception then
            // propagates.
            helper.m_177412_();
        } finally {
            cleanup.run();
        }
    }

    static void failOnce(
            AtomicBoolean finished,
            String message,
            Runnable cleanup,
            GameTestHelper helper) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        try {
            // This assertion is always false, so it raises the failure; cleanup still runs through
            // finally.
            helper.m_246336_(false, message);
        } finally {
            cleanup.run();
        }
    }

    static void cleanup(ServerLevel level, Probe probe, Entity... entities) {
        // The probe is closed first, which unregisters it, so removing the entities cannot feed
        // joins into it.
        if (probe != null) {
            probe.close();
        }
        TalismanExpandedRuntimeGameTestSupport.cleanup(level, entities);
    }

    private static TalismanProjectileEntity createCarrier(GameTestHelper helper) {
        TalismanProjectileEntity carrier =
                ModEntities.TALISMAN_PROJECTILE.get().m_20615_(helper.m_177100_());
        // The explicit throw stops execution if the assertion returned, guaranteeing a non-null
        // carrier to callers.
        helper.m_246336_(carrier != null, "Talisman projectile carrier must be creatable");
        if (carrier == null) {
            throw new IllegalStateException("Missing talisman projectile");
        }
        GameTestEntityIsolationHooks.markFixture(helper, carrier, FIXTURE_TAG);
        return carrier;
    }

    private static ProjectileProgram compileProjectile(
            GameTestHelper helper, TalismanPlan plan, TalismanManifestationType expected) {
        // Compile failures are reported with their issues. Only the first compiled operation is
        // inspected; its slot index plus one becomes the carrier's cursor.
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(
                result.isSuccess(),
                "Projectile fixture must compile: " + result.issues());
        CompiledTalismanOperation operation =
                result.compiledPlan().orElseThrow().operations().get(0);
        ProjectileProgram program;
        // Fireball operations carry no type of their own, so the type is fixed to FIREBALL here;
        // generic projectile operations supply theirs. Any other operation is not a carrier and
        // ends the fixture.
        if (operation instanceof CompiledTalismanOperation.Fireball fireball) {
            program = new ProjectileProgram(
                    fireball.slotIndex() + 1,
                    TalismanManifestationType.FIREBALL,
                    fireball.modifiers());
        } else if (operation instanceof CompiledTalismanOperation.Projectile projectile) {
            program = new ProjectileProgram(
                    projectile.slotIndex() + 1,
                    projectile.type(),
                    projectile.modifiers());
        } else {
            throw new IllegalStateException(
                    "Fixture did not compile to a projectile carrier");
        }
        // The plan might compile to a different projectile type, so it is checked against the
        // caller's expectation.
        helper.m_246336_(
                program.type() == expected,
                "Compiled projectile type must remain " + expected);
        return program;
    }

    /**
     * Carrier settings taken from one compiled operation: the cursor to resume at, the
     * manifestation type, and the evolution modifiers.
     */
    private record ProjectileProgram(
            int cursor,
            TalismanManifestationType type,
            TalismanEvolutionBundle modifiers) {
    }

    /**
     * Pairs a manifestation type with the glyph whose one-glyph plan should compile to that type.
     */
    private record ManifestationGlyph(
            TalismanManifestationType type, ResourceLocation glyph) {
    }

    /** Event-bus observer of the owner's projectile and lightning joins; closing is idempotent. */
    static final class Probe implements AutoCloseable {
        private final LivingEntity owner;
        @Nullable private final LivingEntity target;
        /**
         * UUID sets ignore a second join by the same entity, so each entity is counted once.
         */
        private final Set<UUID> projectileUuids = new HashSet<>();
        private final Set<UUID> lightningUuids = new HashSet<>();
        private final List<TalismanProjectileEntity> projectiles = new ArrayList<>();
        private final List<LightningBolt> lightnings = new ArrayList<>();
        private final List<LightningContact> lightningContacts = new ArrayList<>();
        /**
         * Number of accepted joins for each manifestation type; a missing key reads as zero.
         */
        private final Map<TalismanManifestationType, Integer> typeJoins =
                new EnumMap<>(TalismanManifestationType.class);
        /**
         * Counters for split generations 0–3; joins from any other generation are not counted
         * here.
         */
        private final int[] generationJoins = new int[4];
        /**
         * Number of generation-2 projectiles that joined carrying the target's UUID.
         */
        private int terminalTargetAssignments;
        private boolean closed;

        private Probe(LivingEntity owner, @Nullable LivingEntity target) {
            this.owner = owner;
            this.target = target;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Other entity joins are ignored.
            if (event.getEntity() instanceof TalismanProjectileEntity projectile) {
                recordProjectile(projectile);
            } else if (event.getEntity() instanceof LightningBolt bolt) {
                recordLightning(bolt);
            }
        }

        private void recordProjectile(TalismanProjectileEntity projectile) {
            LivingEntity projectileOwner = projectile.ownerLiving();
            // Accepts only projectiles whose living owner has the probe owner's UUID; the set's
            // add fails for a UUID already seen, which filters out duplicates.
            if (projectileOwner == null
                    || !owner.m_20148_().equals(projectileOwner.m_20148_())
                    || !projectileUuids.add(projectile.m_20148_())) {
                return;
            }
            // Accepted projectiles join the fixture so that close and the isolation hooks can
            // later reach them.
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(owner, projectile);
            projectile.m_20049_(FIXTURE_TAG);
            projectiles.add(projectile);
            typeJoins.merge(projectile.manifestationType(), 1, Integer::sum);
            int generation = projectile.splitGeneration();
            if (generation >= 0 && generation < generationJoins.length) {
                generationJoins[generation]++;
            }
            // Generation 2 is checked against the target's UUID; with a null target, nothing is
            // counted.
            if (generation == 2 && target != null
                    && target.m_20148_().equals(projectile.targetUuid())) {
                terminalTargetAssignments++;
            }
        }

        private void recordLightning(LightningBolt bolt) {
            // Accepts only zero-damage controlled bolts whose cause has the owner's UUID, and each
            // bolt's UUID only once; the null check guards the cause lookup.
            if (Float.compare(bolt.getDamage(), 0.0F) != 0
                    || !ControlledLightningHelper.isControlled(bolt)
                    || bolt.m_147158_() == null
                    || !owner.m_20148_().equals(bolt.m_147158_().m_20148_())
                    || !lightningUuids.add(bolt.m_20148_())) {
                return;
            }
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(owner, bolt);
            bolt.m_20049_(FIXTURE_TAG);
            lightnings.add(bolt);
            // Contact is judged once, at join time, against where the target's bounding box is at
            // that moment, inflated by TARGET_CONTACT_MARGIN; a target that moves afterwards does
            // not change the result.
            boolean targetContact = target != null
                    && target.m_20191_().m_82400_(TARGET_CONTACT_MARGIN)
                            .m_82390_(bolt.m_20182_());
            lightningContacts.add(new LightningContact(bolt.m_20182_(), targetContact));
        }

        int projectileJoins(TalismanManifestationType type) {
            return typeJoins.getOrDefault(type, 0);
        }

        int generationJoins(int generation) {
            // Out-of-range generations read as zero instead of throwing.
            return generation >= 0 && generation < generationJoins.length
                    ? generationJoins[generation]
                    : 0;
        }

        int terminalTargetAssignments() {
            return terminalTargetAssignments;
        }

        /**
         * Throws if zero or several generation-0 carriers joined, so callers can rely on exactly
         * one root.
         */
        TalismanProjectileEntity onlyRootCarrier() {
            List<TalismanProjectileEntity> roots = projectiles.stream()
                    .filter(projectile -> projectile.splitGeneration() == 0)
                    .toList();
            if (roots.size() != 1) {
                throw new IllegalStateException(
                        "Expected exactly one root talisman carrier, found " + roots.size());
            }
            return roots.get(0);
        }

        int lightningCount() {
            // Counts the entries in lightningContacts, which close clears, so read this before
            // closing.
            return lightningContacts.size();
        }

        long targetContactCount() {
            return lightningContacts.stream()
                    .filter(LightningContact::targetContact)
                    .count();
        }

        /**
         * Strictly greater than the given absolute X; a bolt exactly at that X is not counted.
         */
        long lightningBeyondX(double absoluteX) {
            return lightningContacts.stream()
                    .filter(contact -> contact.position().f_82479_ > absoluteX)
                    .count();
        }

        @Override
        public void close() {
            // The flag makes repeated calls do nothing, so both the test's cleanup and a direct
            // close are harmless.
            if (closed) {
                return;
            }
            closed = true;
            // Unregisters before discarding, so these removals cannot reach the handlers, and
            // entities already removed are skipped. The type and generation counters and the
            // entity lists are kept.
            MinecraftForge.EVENT_BUS.unregister(this);
            projectiles.forEach(projectile -> {
                if (!projectile.m_213877_()) {
                    projectile.m_146870_();
                }
            });
            lightnings.forEach(lightning -> {
                if (!lightning.m_213877_()) {
                    lightning.m_146870_();
                }
            });
            lightningContacts.clear();
            projectileUuids.clear();
            lightningUuids.clear();
        }
    }

    /**
     * Position of an accepted bolt at join time, with whether it fell within the inflated target
     * box.
     */
    private record LightningContact(Vec3 position, boolean targetContact) {
    }
}
