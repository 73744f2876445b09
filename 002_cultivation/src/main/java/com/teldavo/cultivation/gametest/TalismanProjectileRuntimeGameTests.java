/*
 * Runs server game tests on talisman projectiles: how they pass between owners when reflected, the
 * exact damage a reflected fireball carries into hurt and attack events, and how personal, Qi and
 * sect-dome shields price that damage. Other tests cover termination when the owner is missing or
 * in soul state, a remote impact footprint, expired or altered saved NBT, and a three-level split
 * cascade. Each test clears the fixture, spawns entities through shared support classes, runs its
 * checks inside try/finally and gives every spawned entity to the support cleanup. The damage
 * tests share one fixture, a projectile reflected once by its own owner inside a fireball damage
 * marker scope.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.QiShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanFireballDamageMarker;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static game tests and helpers, registered under the mod's namespace; the template
 * names are used without a prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanProjectileRuntimeGameTests {
    /**
     * Absolute tolerance used by close for every float and double damage, shield and multiplier
     * comparison.
     */
    private static final float EPSILON = 1.0e-4F;
    /**
     * Raw amount passed to every constructed attack and hurt event; handlers are expected to
     * rescale it, for example 20 × 4 × 1.5 = 120.
     */
    private static final float BASE_EVENT_DAMAGE = 20.0F;
    /**
     * Damage multiplier expected on a projectile built by the support factory with 4; reflection
     * must leave it at this value.
     */
    private static final float COMPILED_DAMAGE_MULTIPLIER = 4.0F;
    /**
     * Equals 1.5 × 1.5, the inherited multiplier after two reflections; the second
     * assertReflection call passes 2.25F directly.
     */
    private static final float TWICE_REFLECTED_MULTIPLIER = 2.25F;

    /**
     * Private so the holder is never instantiated; the framework calls the static test methods.
     */
    private TalismanProjectileRuntimeGameTests() {
    }

    /**
     * Reflects one projectile twice, to two different owners, and checks owner, velocity and
     * inherited multiplier after each step. The inherited value compounds from 1.5 to 2.25 while
     * the compiled multiplier stays at 4.
     */
    @GameTest(m_177043_ = "talismanEvolutionPersistenceRuntimeBatch", m_177047_ = 2L,
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void dedicatedReflectionKeepsOwnerVelocityAndMultipliers(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie original = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "original talisman owner");
        Zombie first = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(8, 3, 4), "first reflection owner");
        Zombie second = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(12, 3, 4), "second reflection owner");
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, original, 4);
        try {
            // The first reflection uses direction (3, 4, 0) and speed 2.0, and must set the
            // inherited multiplier to 1.5.
            assertReflection(helper, projectile, first,
                    new Vec3(3.0D, 4.0D, 0.0D), 2.0D, 1.5F);
            // The second reflection uses a different direction and speed; the multiplier must
            // compound to 1.5 × 1.5 = 2.25 rather than reset to 1.5.
            assertReflection(helper, projectile, second,
                    new Vec3(0.0D, 0.0D, -2.0D), 1.25D, 2.25F);
            // A generic multiplier of 1.0 means the generic reflection path left no damage tag on
            // this talisman.
            helper.m_246336_(close(ProjectileReflectionSupport.genericDamageMultiplier(projectile), 1.0D),
                    "Dedicated talisman reflection must never write the generic damage tag");
            helper.m_246336_(close(projectile.damageMultiplier(), COMPILED_DAMAGE_MULTIPLIER),
                    "Reflection must not mutate the compiler-owned damage multiplier");
            helper.m_177412_();
        } finally {
            // Removes the projectile before the three owners, whatever way the checks ended.
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, second, first, original);
        }
    }

    /**
     * Checks that repeated scaling calls on one hurt event apply the talisman multiplier exactly
     * once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void exactDamageMarkerScalesOneHurtEventOnlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "damage marker owner");
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(8, 3, 4), "damage marker target");
        // The owner reflects its own projectile, so the inherited multiplier becomes 1.5 and the
        // exact damage is 20 × 4 × 1.5 = 120.
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        LivingHurtEvent event = new LivingHurtEvent(target, source, BASE_EVENT_DAMAGE);
        try (TalismanFireballDamageMarker.Scope ignored =
                exactDamageScope(projectile)) {
            // Two ensureScaled calls plus the personal-shield preparation would give 20 × 6 × 6 =
            // 720 if each one rescaled; only 120 passes.
            TalismanFireballDamageMarker.ensureScaled(event);
            TalismanFireballDamageMarker.ensureScaled(event);
            ProjectileReflectionSupport.preparePersonalShieldDamage(event);
            helper.m_246336_(close(event.getAmount(), expectedExactDamage()),
                    "The same LivingHurtEvent must receive x4 plus inherited reflection exactly once");
        } finally {
            // Clears the marker from the event before entity cleanup so no scaling state outlives
            // this test.
            TalismanFireballDamageMarker.clearMarker(event);
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, target, owner);
        }
        helper.m_177412_();
    }

    /**
     * Primes a 100-point personal shield with the player's Qi at zero, then sends 20 raw damage
     * that scales to 120. The attack stage must let the hit through untouched, and the hurt stage
     * must absorb 100 and pass on the rest.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void personalShieldUsesExactAttackPreviewAndHurtAmount(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The player starts with 70 Qi, which primePersonalShield must spend in full.
        ServerPlayer shielded = shieldPlayer(helper,
                "00000000-0000-0000-0000-000000011501", "talisman personal shield",
                Spell.PERSONAL_SPIRIT_SHIELD, Realm.TRUE_IMMORTAL, 70L);
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "personal shield fireball owner");
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        CultivationData data = CultivationCapability.get(shielded).orElseThrow();
        // Priming happens before the marker scope opens, so the priming hits are not scaled as
        // talisman damage.
        primePersonalShield(helper, shielded, source, data);
        try (TalismanFireballDamageMarker.Scope ignored =
                exactDamageScope(projectile)) {
            LivingAttackEvent attack = new LivingAttackEvent(
                    shielded, source, BASE_EVENT_DAMAGE);
            PersonalSpiritShieldHandler.onLivingAttack(attack);
            // The preview must not cancel, because 120 exceeds the 100 shield; Qi stays 0 and the
            // shield stays at 100, so nothing was spent.
            helper.m_246336_(!attack.isCanceled() && data.getCurrentQi() == 0L
                            && close(PersonalSpiritShieldHandler.shieldValueForTest(shielded), 100.0D),
                    "Attack preview must reject 120 damage that a 100-point shield cannot cover");
            LivingHurtEvent hurt = new LivingHurtEvent(
                    shielded, source, BASE_EVENT_DAMAGE);
            PersonalSpiritShieldHandler.onLivingHurt(hurt);
            // 120 scaled damage minus the 100 shield leaves 20, and no Qi is drawn to cover it.
            boolean exactRemainder = !hurt.isCanceled()
                    && close(hurt.getAmount(), expectedExactDamage() - 100.0D)
                    && data.getCurrentQi() == 0L;
            // Cleared before the check so the marker does not stay on the hurt event even if the
            // check fails.
            TalismanFireballDamageMarker.clearMarker(hurt);
            helper.m_246336_(exactRemainder,
                    "Hurt stage must scale to 120 once, absorb the existing 100 shield, and leave 20 damage");
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(
                    level, projectile, owner, shielded);
        }
    }

    /**
     * Runs in its own batch; all of its setup and checks are in the shared impact support class.
     */
    @GameTest(m_177043_ = "talismanProjectilePersonalShieldImpactBatch",
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L, m_177042_ = 160)
    public static void personalShieldSurfaceConsumesFireballWithoutGameplayPayload(
            GameTestHelper helper) {
        TalismanProjectilePersonalShieldImpactGameTestSupport.run(helper);
    }

    /**
     * Checks that the Qi shield prices reflected talisman damage at its scaled 120, not the raw
     * 20. The messages give a tariff of 4 Qi per damage point: 20 × 4 = 80 fits in 100 Qi, but 120
     * × 4 = 480 does not.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void qiShieldThresholdAndCostUseExactReflectedDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer shielded = shieldPlayer(helper,
                "00000000-0000-0000-0000-000000011502", "talisman qi shield",
                Spell.QI_SHIELD, Realm.TRUE_IMMORTAL, 100L);
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "qi shield fireball owner");
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        CultivationData data = CultivationCapability.get(shielded).orElseThrow();
        try (TalismanFireballDamageMarker.Scope ignored =
                exactDamageScope(projectile)) {
            // Dharma Body state is cleared both here and in finally, so it cannot leak into this
            // test or out of it.
            DharmaBodyManifestationHandler.clearForGameTest(shielded);
            data.setCurrentQi(data.getMaxQi());
            // Dharma Body is realm-granted; the measured cost-only fixture
            // must still explicitly establish its active state first.
            helper.m_246336_(DharmaBodyManifestationHandler.activate(shielded),
                    "Qi shield fixture must explicitly activate the realm-granted Dharma Body");
            helper.m_246336_(DharmaBodyManifestationHandler.deactivate(shielded, false),
                    "Qi shield fixture must explicitly dismiss Dharma before measuring the base cost");
            // Turning off the personal spirit shield and clearing its value leaves the Qi shield
            // as the only handler that can spend Qi or cancel.
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            // A complete vanilla cost cannot cover the compiled impact damage.
            data.setCurrentQi(100L);
            LivingAttackEvent insufficient = new LivingAttackEvent(
                    shielded, source, BASE_EVENT_DAMAGE);
            QiShieldHandler.onLivingAttack(insufficient);
            // Not cancelled and Qi still 100, so the shield neither covered the hit nor charged
            // part of it.
            helper.m_246336_(!insufficient.isCanceled() && data.getCurrentQi() == 100L,
                    "100 Qi covers vanilla 20 damage but must not cover exact 120 damage");
            // 480 is exactly 120 × 4, so a full cover must cancel the attack and leave 0 Qi.
            data.setCurrentQi(480L);
            LivingAttackEvent exact = new LivingAttackEvent(
                    shielded, source, BASE_EVENT_DAMAGE);
            QiShieldHandler.onLivingAttack(exact);
            helper.m_246336_(exact.isCanceled() && data.getCurrentQi() == 0L,
                    "A full qi shield must spend exactly 120 x 4 Qi after talisman scaling");
            helper.m_177412_();
        } finally {
            DharmaBodyManifestationHandler.clearForGameTest(shielded);
            TalismanRuntimeGameTestSupport.cleanup(
                    level, projectile, owner, shielded);
        }
    }

    /**
     * Runs in the dome batch; a protection dome core guards a cow while an owner outside the dome
     * fires a reflected projectile.
     */
    @GameTest(m_177043_ = "talismanRuntimeDomeBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 160)
    public static void sectDomeUsesExactDamageInAttackAndHurtOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Clears active domes both before setup and in finally, so a dome from another test cannot
        // take part.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        FormationCorePlateBlockEntity core = SpiritAltarGameTestFixtures
                .prepareProtectionDome(helper, level,
                        new BlockPos(8, 3, 8), new BlockPos(8, 3, 6), 4);
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(15, 3, 8), "external talisman dome owner");
        // Placed at x 10, inside the dome prepared around (8, 3, 8) with the 4 passed to
        // prepareProtectionDome; the owner stands outside, at x 15.
        Cow target = spawnCow(helper, new BlockPos(10, 3, 8));
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        try (TalismanFireballDamageMarker.Scope ignored =
                exactDamageScope(projectile)) {
            assertSectDomeScaling(helper, core, target, source);
            helper.m_177412_();
        } finally {
            // Deactivates the core before clearing the active-dome list, then removes the
            // entities.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            TalismanRuntimeGameTestSupport.cleanup(
                    level, projectile, target, owner);
        }
    }

    /**
     * Checks that a projectile with no owner stops after a bounded number of ticks, and that one
     * owned by a cultivator in soul state stops on its first tick. Also checks that a remote
     * impact point is rejected without loading its chunk.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void missingAndSoulOwnersFailClosed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanProjectileEntity missing = TalismanRuntimeGameTestSupport.projectile(
                helper, null, 4);
        WanderingCultivatorEntity soul = TalismanRuntimeGameTestSupport.spawnCultivator(
                helper, new BlockPos(6, 3, 6), "soul-state talisman owner");
        soul.enterNpcSoulState();
        TalismanProjectileEntity soulOwned = TalismanRuntimeGameTestSupport.projectile(
                helper, soul, 4);
        try {
            assertUnloadedImpactFootprintFailsClosed(helper, level, missing);
            // Ticks 101 times (0 through 100 inclusive), which must cover the whole grace period
            // for a missing owner.
            for (int tick = 0; tick <= 100; tick++) {
                missing.m_8119_();
            }
            // A single tick is enough; the soul-state owner gets no grace.
            soulOwned.m_8119_();
            helper.m_246336_(missing.m_213877_(),
                    "A projectile must terminate after its bounded owner-missing grace");
            helper.m_246336_(soulOwned.m_213877_(),
                    "An ordinary talisman projectile must terminate immediately for a soul owner");
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(level, soulOwned, missing, soul);
        }
    }

    /**
     * Builds an impact point about 2048 chunks away on each axis and checks that fireball impact
     * resolution rejects it and that the chunk is still unloaded afterwards.
     */
    private static void assertUnloadedImpactFootprintFailsClosed(GameTestHelper helper,
                                                                 ServerLevel level,
                                                                 TalismanProjectileEntity projectile) {
        // Offsets the projectile's chunk coordinates by 2048, which is 32768 blocks; e.g. chunk 0
        // becomes 2048.
        int farChunkX = projectile.m_146902_().f_45578_ + 2_048;
        int farChunkZ = projectile.m_146902_().f_45579_ + 2_048;
        // Shifting left by 4 multiplies by 16 to turn chunk coordinates into block coordinates,
        // and +8 puts the point mid-chunk; chunk 2048 becomes block 32776.
        Vec3 farImpact = new Vec3((farChunkX << 4) + 8.0D,
                projectile.m_20186_(), (farChunkZ << 4) + 8.0D);
        // The chunk lookup is made again after canResolveFireballImpact, so the check proves the
        // admission test did not load the chunk as a side effect.
        helper.m_246336_(level.m_7726_().m_7131_(farChunkX, farChunkZ) == null,
                "Footprint fixture must begin outside every loaded chunk");
        helper.m_246336_(!TalismanExecutor.canResolveFireballImpact(projectile, farImpact)
                        && level.m_7726_().m_7131_(farChunkX, farChunkZ) == null,
                "Fireball footprint admission must fail closed without synchronously loading the remote chunk");
    }

    /**
     * Saves one projectile, restores three from the saved tag (one left as saved, one with a
     * changed plan hash, one with a split generation of 1), and checks that all three stop as
     * expected on their first tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void expiredAndTamperedProjectileNbtFailClosed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "reload talisman owner");
        TalismanProjectileEntity source = TalismanRuntimeGameTestSupport.projectile(helper, owner, 4);
        net.minecraft.nbt.CompoundTag saved = source.m_20240_(new net.minecraft.nbt.CompoundTag());
        // Restored unchanged for now; its expiry is overwritten below before it ticks.
        TalismanProjectileEntity expired = restoredProjectile(helper, saved.m_6426_());
        net.minecraft.nbt.CompoundTag tamperedTag = saved.m_6426_();
        // Overwrites the plan hash inside the nested Plan compound, leaving the other plan fields
        // as saved.
        tamperedTag.m_128469_("Plan").m_128359_("PlanHash", "0".repeat(64));
        TalismanProjectileEntity tampered = restoredProjectile(helper, tamperedTag);
        net.minecraft.nbt.CompoundTag forgedGenerationTag = saved.m_6426_();
        forgedGenerationTag.m_128405_("SplitGeneration", 1);
        TalismanProjectileEntity forgedGeneration =
                restoredProjectile(helper, forgedGenerationTag);
        try {
            // Sound group identity must come from the saved tag for all three restored copies,
            // including the two altered ones.
            helper.m_246336_(expired.soundGroupId().equals(source.soundGroupId())
                            && tampered.soundGroupId().equals(source.soundGroupId())
                            && forgedGeneration.soundGroupId().equals(source.soundGroupId()),
                    "One manifestation sound group must survive every projectile NBT reload");
            net.minecraft.nbt.CompoundTag expiredTag = saved.m_6426_();
            // Sets the absolute expiry to the level's current time from m_46467_, so the next tick
            // is already at the deadline.
            expiredTag.m_128356_("ExpiresAtGameTime",
                    level.m_46467_());
            expired.m_20258_(expiredTag);
            expired.m_8119_();
            tampered.m_8119_();
            forgedGeneration.m_8119_();
            helper.m_246336_(expired.m_213877_(),
                    "Absolute projectile expiry must survive reload and terminate at the deadline");
            helper.m_246336_(tampered.m_213877_(),
                    "A projectile whose serialized plan hash was altered must fail closed on load");
            helper.m_246336_(forgedGeneration.m_213877_(),
                    "A projectile whose split generation exceeds its compiled plan must fail closed");
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(
                    level, forgedGeneration, tampered, expired, source, owner);
        }
    }

    /**
     * Builds a root projectile with a fireball plus three split glyphs and checks the cascade
     * grows 1 → 3 → 9 → 27 projectiles. A join probe watches projectiles that enter the level, and
     * the split assertions are scheduled for later ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void threeSplitGlyphsCascadeOneToThreeToNineToTwentySeven(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(2, 3, 2), "triple-split owner");
        // Called on the owner before any projectile exists, so the cascade's own fireballs do not
        // change its state during the test.
        owner.m_20331_(true);
        TalismanProjectileEntity root = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level);
        helper.m_246336_(root != null, "Triple-split root projectile must be creatable");
        // Stops right after the failed check; the later steps would use a null root.
        if (root == null) {
            return;
        }
        TalismanRuntimeGameTestSupport.mark(helper, root);
        // A root context starts a new lineage; the probe keys on the owner's id and this lineage
        // id, so it matches only this cascade's projectiles.
        TalismanExecutionGuard.Context context = TalismanExecutionGuard.Context.root();
        TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe probe =
                new TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe(
                        owner.m_20148_(), context.lineageId());
        // The same cleanup runnable goes to guarded and to scheduleSplitCascadeAssertions, and no
        // finally block follows here, so removing the probe, the observed projectiles, the root
        // and the owner is left to those two calls.
        Runnable cleanup = () -> {
            TalismanExpandedRuntimeGameTestSupport.unregisterProbe(probe);
            probe.discardObserved();
            TalismanRuntimeGameTestSupport.cleanup(level, root, owner);
        };
        // The probe is registered before the root enters the level so the first join is observed.
        TalismanExpandedRuntimeGameTestSupport.registerProbe(probe);
        TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            // Raw carrier occupancy is 1 + 3 + 9 + 27 = 40; the reservation
            // covers those 40 carriers plus 27 terminals = 67 expansions.
            helper.m_246336_(TalismanExecutionGuard.tryClaim(level, context, 67),
                    "The complete 40-carrier plus 27-terminal cascade must fit its reservation");
            // Encodes an active-mode plan whose glyph order is one fireball then three splits,
            // matching the three split levels checked later.
            net.minecraft.nbt.CompoundTag plan = TalismanPlanCodec.encode(TalismanPlan.current(
                    TalismanUseMode.ACTIVE, List.of(
                            TalismanGlyphCatalog.FIREBALL,
                            TalismanGlyphCatalog.SPLIT,
                            TalismanGlyphCatalog.SPLIT,
                            TalismanGlyphCatalog.SPLIT)));
            // Starts the root at the centre of block (2, 5, 2) moving straight up, with the
            // claimed context attached so its children draw on the same 67-expansion reservation.
            root.configure(owner, plan, 1, 1.0F, 1.0F, 3,
                    Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 5, 2))), new Vec3(0.0D, 1.0D, 0.0D),
                    0.4D, context);
            helper.m_246336_(level.m_7967_(root), "Triple-split root must enter the level");
            TalismanExpandedRuntimeGameTestSupport.scheduleSplitCascadeAssertions(
                    helper, owner, probe, cleanup);
        }, cleanup);
    }

    /**
     * Makes a projectile with 4 and reflects it once toward +z at speed 1.0, so its inherited
     * multiplier becomes 1.5 when reflector and owner are the same entity.
     */
    private static TalismanProjectileEntity reflectedProjectile(
            GameTestHelper helper, LivingEntity owner, LivingEntity reflector) {
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, owner, 4);
        boolean reflected = ProjectileReflectionSupport.release(projectile, reflector,
                new Vec3(0.0D, 0.0D, 1.0D), 1.0D, 0.0D);
        helper.m_246336_(reflected, "Talisman projectile reflection fixture must succeed");
        return projectile;
    }

    /**
     * Spawns a cow at the centre of the given local block and marks it for fixture cleanup; it
     * throws instead of returning null, because the dome test needs a live target.
     */
    private static Cow spawnCow(GameTestHelper helper, BlockPos localPos) {
        ServerLevel level = helper.m_177100_();
        Cow cow = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(cow != null, "Dome-protected cow must be creatable");
        if (cow == null) {
            throw new IllegalStateException("Missing dome target cow");
        }
        BlockPos pos = helper.m_177449_(localPos);
        // Adds 0.5 on x and z to place the cow at the centre of the block rather than on its
        // corner.
        cow.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        cow.m_21557_(true);
        TalismanRuntimeGameTestSupport.mark(helper, cow);
        helper.m_246336_(level.m_7967_(cow), "Dome-protected cow must enter the level");
        return cow;
    }

    /**
     * Fills the dome core with exactly enough Qi for 20 raw damage, then checks that the attack
     * stage does not cover the 120 scaled hit and that the hurt stage spends the pool on 20 of it.
     */
    private static void assertSectDomeScaling(GameTestHelper helper,
                                              FormationCorePlateBlockEntity core,
                                              Cow target,
                                              DamageSource source) {
        ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
        // With no active immortal tier the tariff is set to -1, which fails the check below
        // instead of throwing.
        long qiPerDamage = tier == null ? -1L
                : FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier);
        helper.m_246336_(tier == ItemTier.IMMORTAL && qiPerDamage > 0L,
                "Sect dome multiplier fixture must expose a positive immortal Qi tariff");
        // Rounds up so the pool is never less than what 20 damage costs; with a tariff of 4 it
        // would be 80.
        long basePool = (long) Math.ceil(
                BASE_EVENT_DAMAGE * qiPerDamage);
        // Draining all current Qi and then adding basePool leaves the core with exactly basePool,
        // whatever it held before.
        core.consumeQi(core.getCurrentQi());
        core.addQi(basePool);
        LivingAttackEvent attack = new LivingAttackEvent(
                target, source, BASE_EVENT_DAMAGE);
        SectProtectionDomeHandler.onLivingAttack(attack);
        // The pool still equals basePool, so the attack stage spent nothing on a hit it could not
        // fully cover.
        helper.m_246336_(!attack.isCanceled() && core.getCurrentQi() == basePool,
                "Qi sufficient only for vanilla base damage must not full-cover DAMAGE x4");
        LivingHurtEvent hurt = new LivingHurtEvent(
                target, source, BASE_EVENT_DAMAGE);
        try {
            SectProtectionDomeHandler.onLivingHurt(hurt);
            // Observing the same event again must neither rescale nor recharge it.
            SectProtectionDomeHandler.onLivingHurt(hurt);
            // The pool pays for 20 of the 120 and leaves 100 to land; a second rescale or second
            // charge would break this equality.
            helper.m_246336_(!hurt.isCanceled() && core.getCurrentQi() == 0L
                            && close(hurt.getAmount(), expectedExactDamage() - BASE_EVENT_DAMAGE),
                    "Hurt must scale x4 plus reflection once, spend only the base-sized pool, "
                            + "and leave 100 damage even if the same event is observed twice");
        } finally {
            TalismanFireballDamageMarker.clearMarker(hurt);
        }
    }

    /**
     * Opens a marker scope for the projectile whose multiplier is compiled × inherited, 4 × 1.5 =
     * 6 for the shared fixture; callers close it with try-with-resources.
     */
    private static TalismanFireballDamageMarker.Scope exactDamageScope(
            TalismanProjectileEntity projectile) {
        return TalismanFireballDamageMarker.mark(projectile,
                projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier());
    }

    /**
     * Builds the shield through real hurt events instead of setting a value directly. The seven
     * hits total 5 × 4 + 2 × 10 = 40 damage, and afterwards the 70 starting Qi must be gone and
     * the shield must read 100.
     */
    private static void primePersonalShield(GameTestHelper helper, ServerPlayer shielded,
                                            DamageSource source, CultivationData data) {
        float[] primingHits = {
                4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 10.0F, 10.0F
        };
        for (float amount : primingHits) {
            LivingHurtEvent priming = new LivingHurtEvent(shielded, source, amount);
            PersonalSpiritShieldHandler.onLivingHurt(priming);
            // Each priming event's marker is cleared right away, so no hit carries scaling into
            // the next.
            TalismanFireballDamageMarker.clearMarker(priming);
        }
        helper.m_246336_(data.getCurrentQi() == 0L
                        && close(PersonalSpiritShieldHandler.shieldValueForTest(shielded), 100.0D),
                "Seven real shield payments must prime exactly 100 shield with no Qi remaining");
    }

    /**
     * Reflects the projectile to a new owner and checks in one condition that owner, living owner,
     * velocity and inherited multiplier all changed together.
     */
    private static void assertReflection(GameTestHelper helper,
                                         TalismanProjectileEntity projectile,
                                         LivingEntity owner,
                                         Vec3 direction,
                                         double speed,
                                         float inheritedMultiplier) {
        helper.m_246336_(ProjectileReflectionSupport.release(
                        projectile, owner, direction, speed, 0.0D),
                "Dedicated talisman reflection must accept a valid living owner and velocity");
        // Velocity is expected to follow only the direction of the given vector, set to the given
        // speed, and not to keep any of the earlier motion.
        Vec3 expectedVelocity = direction.m_82541_().m_82490_(speed);
        // Velocity uses a squared-distance style tolerance of 1e-8, tighter than the EPSILON used
        // for the multiplier.
        helper.m_246336_(projectile.m_19749_() == owner
                        && projectile.ownerLiving() == owner
                        && projectile.m_20184_().m_82557_(expectedVelocity) < 1.0e-8D
                        && close(projectile.inheritedReflectionMultiplier(), inheritedMultiplier),
                "Reflection must atomically update owner, velocity, and inherited multiplier");
    }

    /**
     * Creates a fake player at (8, 3, 8) with the given spell prepared, then sets realm and Qi; Qi
     * is set again after the realm so the caller's value is the final one.
     */
    private static ServerPlayer shieldPlayer(GameTestHelper helper,
                                             String uuid,
                                             String name,
                                             Spell spell,
                                             Realm realm,
                                             long currentQi) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), uuid, name, new BlockPos(8, 3, 8), 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, player, currentQi, spell);
        data.setRealm(realm);
        data.setCurrentQi(currentQi);
        return player;
    }

    /**
     * Creates an ownerless projectile with 4 and then loads the given tag into it, so every saved
     * field, owner and plan included, comes from the tag.
     */
    private static TalismanProjectileEntity restoredProjectile(
            GameTestHelper helper, net.minecraft.nbt.CompoundTag saved) {
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, null, 4);
        projectile.m_20258_(saved);
        return projectile;
    }

    /**
     * The scaled damage for the shared fixture: 20 base × 4 compiled × 1.5 from one reflection =
     * 120.
     */
    private static float expectedExactDamage() {
        return 120.0F;
    }

    /**
     * Absolute difference within EPSILON; float arguments are widened to double before
     * subtracting.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }
}
