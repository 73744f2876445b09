/*
 * Runs Forge game tests that push talisman projectiles through reflection, damage scaling, shield
 * and sect-dome handlers, owner loss, NBT reload and split cascades, checking exact numbers. Most
 * tests purge the fixture, spawn husk owners, build a projectile through
 * TalismanRuntimeGameTestSupport, act inside a try block and release every spawned entity in
 * finally. The damage tests open a TalismanFireballDamageMarker scope carrying damageMultiplier
 * times inheritedReflectionMultiplier, feed plain 24-point Forge events to the handlers, and
 * expect them to see 120 (24 x 4 x 1.25) exactly once. Markers left on hurt events are cleared
 * before cleanup. The split test instead hands its cleanup to a guarded, scheduled assertion
 * chain.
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
 * A holder of static game tests only; the private constructor blocks instances. The helpers at the
 * bottom build reflected projectiles, shielded players, marker scopes and tolerant float
 * comparisons.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanProjectileRuntimeGameTests {
    /**
     * Absolute tolerance for close(). It is enough to absorb float rounding in products such as 24
     * x 4 x 1.25.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * The raw amount put into every Forge attack and hurt event. Handlers that honour the marker
     * must treat it as 120, while handlers that ignore it would see 24.
     */
    private static final float BASE_EVENT_DAMAGE = 24.0F;
    /**
     * The value damageMultiplier() is expected to report for projectiles from the support factory.
     * Reflection must leave it untouched.
     */
    private static final float COMPILED_DAMAGE_MULTIPLIER = 4.0F;
    /**
     * The inherited reflection multiplier expected after one release and still after a second, so
     * successive reflections do not compound it.
     */
    private static final float TWICE_REFLECTED_MULTIPLIER = 1.25F;

    private TalismanProjectileRuntimeGameTests() {
    }

    /**
     * Reflects one projectile twice. Each release must hand over ownership, set velocity to the
     * normalised direction times speed, and keep the generic and compiled multipliers apart from
     * the inherited one.
     */
    @GameTest(
            m_177043_ = "talismanEvolutionPersistenceRuntimeBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160,
            m_177047_ = 2
    )
    public static void dedicatedReflectionKeepsOwnerVelocityAndMultipliers(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie original = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "original talisman owner"
        );
        Zombie first = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(8, 3, 4), "first reflection owner"
        );
        Zombie second = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(12, 3, 4), "second reflection owner"
        );
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, original, 4
        );
        try {
            // Direction (3,4,0) has length 5, so the expected velocity is (0.6,0.8,0) x 2 =
            // (1.2,1.6,0). The inherited multiplier is already 1.25 after this first release.
            assertReflection(helper, projectile, first, new Vec3(3.0D, 4.0D, 0.0D), 2.0D,
                    TWICE_REFLECTED_MULTIPLIER);
            // The second release sends the projectile along -Z: (0,0,-2) normalises to (0,0,-1),
            // times 1.25 gives (0,0,-1.25). The inherited multiplier must stay 1.25 rather than
            // rise again.
            assertReflection(helper, projectile, second, new Vec3(0.0D, 0.0D, -2.0D), 1.25D,
                    TWICE_REFLECTED_MULTIPLIER);
            // A reading of 1.0 is taken as the untouched generic tag, showing the dedicated
            // talisman path did not also write the generic one.
            helper.m_246336_(
                    close(ProjectileReflectionSupport.genericDamageMultiplier(projectile), 1.0D),
                    "Dedicated talisman reflection must never write the generic damage tag"
            );
            helper.m_246336_(close(projectile.damageMultiplier(), COMPILED_DAMAGE_MULTIPLIER),
                    "Reflection must not mutate the compiler-owned damage multiplier");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so the husks and projectile do not remain in the
            // shared structure for later tests.
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, second, first, original);
        }
    }

    /**
     * Two ensureScaled calls and the personal-shield preparation on one LivingHurtEvent must
     * together apply the 5x factor once, giving 120 rather than 600 or more.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void exactDamageMarkerScalesOneHurtEventOnlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "damage marker owner"
        );
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(8, 3, 4), "damage marker target"
        );
        // The owner reflects its own projectile once, so inheritedReflectionMultiplier becomes
        // 1.25 and the scope below carries 4 x 1.25 = 5.
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        // The event starts at the raw 24, and every scaling call below works on this same
        // instance.
        LivingHurtEvent event = new LivingHurtEvent(target, source, BASE_EVENT_DAMAGE);
        // Try-with-resources closes the scope once the checks end, so the marked multiplier is
        // active only for these calls.
        try (TalismanFireballDamageMarker.Scope ignored = exactDamageScope(projectile)) {
            TalismanFireballDamageMarker.ensureScaled(event);
            TalismanFireballDamageMarker.ensureScaled(event);
            // This call also runs on the already scaled event and must not multiply it again.
            ProjectileReflectionSupport.preparePersonalShieldDamage(event);
            helper.m_246336_(close(event.getAmount(), expectedExactDamage()),
                    "The same LivingHurtEvent must receive x4 plus inherited reflection exactly once");
        } finally {
            // Clears any marker left on this event so it does not outlive the test.
            TalismanFireballDamageMarker.clearMarker(event);
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, target, owner);
        }
        // Success is reported only after the finally block, so cleanup has already run.
        helper.m_177412_();
    }

    /**
     * Primes a 100-point personal spirit shield with zero Qi left. Then both the attack preview
     * and the hurt handling must judge the marked fireball at 120, not 24.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void personalShieldUsesExactAttackPreviewAndHurtAmount(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // A Loose Immortal fake player holding 70 Qi, prepared with the personal spirit shield
        // spell.
        ServerPlayer shielded = shieldPlayer(
                helper, "00000000-0000-0000-0000-000000011501", "talisman personal shield",
                Spell.PERSONAL_SPIRIT_SHIELD, Realm.LOOSE_IMMORTAL, 70L
        );
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "personal shield fireball owner"
        );
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        CultivationData data = CultivationCapability.get(shielded).orElseThrow();
        // Priming runs before the marker scope opens.
        primePersonalShield(helper, shielded, source, data);
        try (TalismanFireballDamageMarker.Scope ignored = exactDamageScope(projectile)) {
            // With the scope open, the 24 in this attack counts as 120, which the 100-point shield
            // cannot fully cover. The attack must therefore pass uncancelled with Qi and shield
            // left unchanged.
            LivingAttackEvent attack = new LivingAttackEvent(shielded, source, BASE_EVENT_DAMAGE);
            PersonalSpiritShieldHandler.onLivingAttack(attack);
            helper.m_246336_(!attack.isCanceled() && data.getCurrentQi() == 0L
                            && close(PersonalSpiritShieldHandler.shieldValueForTest(shielded), 100.0D),
                    "Attack preview must reject 120 damage that a 100-point shield cannot cover");
            LivingHurtEvent hurt = new LivingHurtEvent(shielded, source, BASE_EVENT_DAMAGE);
            PersonalSpiritShieldHandler.onLivingHurt(hurt);
            // 120 scaled once, minus the 100 absorbed, leaves 20. A raw 24 would fit entirely
            // inside a 100 shield, so a remainder of 20 shows the scaled value was used.
            boolean exactRemainder = !hurt.isCanceled() && close(hurt.getAmount(), 20.0D)
                    && data.getCurrentQi() == 0L;
            // Cleared before the assertion, so the marker is removed even when the assertion
            // fails.
            TalismanFireballDamageMarker.clearMarker(hurt);
            helper.m_246336_(exactRemainder,
                    "Hurt stage must scale to 120 once, absorb the existing 100 shield, and leave 20 damage");
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, owner, shielded);
        }
    }

    /**
     * Delegates the whole impact scenario to
     * TalismanProjectilePersonalShieldImpactGameTestSupport, in its own batch.
     */
    @GameTest(
            m_177043_ = "talismanProjectilePersonalShieldImpactBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160,
            m_177047_ = 2
    )
    public static void personalShieldSurfaceConsumesFireballWithoutGameplayPayload(GameTestHelper helper) {
        TalismanProjectilePersonalShieldImpactGameTestSupport.run(helper);
    }

    /**
     * At 100 Qi the Qi shield must let the marked hit through. At exactly 120 Qi it must block the
     * hit and spend all 120.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void qiShieldThresholdAndCostUseExactReflectedDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer shielded = shieldPlayer(
                helper, "00000000-0000-0000-0000-000000011502", "talisman qi shield",
            Spell.QI_SHIELD, Realm.LOOSE_IMMORTAL, 100L
        );
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "qi shield fireball owner"
        );
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        CultivationData data = CultivationCapability.get(shielded).orElseThrow();
        try (TalismanFireballDamageMarker.Scope ignored = exactDamageScope(projectile)) {
            // Resets Dharma Body state so the activation below starts from nothing.
            DharmaBodyManifestationHandler.clearForGameTest(shielded);
            // Qi is overwritten with fixed amounts after activation and dismissal, so whatever
            // those steps spend does not leak into the measured cost.
            data.setCurrentQi(data.getMaxQi());
            helper.m_246336_(DharmaBodyManifestationHandler.activate(shielded),
                    "Qi shield fixture must explicitly activate the realm-granted Dharma Body");
            // Dharma must be dismissed before the measurement, so only the plain Qi shield cost is
            // observed.
            helper.m_246336_(DharmaBodyManifestationHandler.deactivate(shielded, false),
                    "Qi shield fixture must explicitly dismiss Dharma before measuring the base cost");
            // Disabling the personal spirit shield and clearing its value leaves the Qi shield as
            // the only handler that could absorb the hit.
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            data.setCurrentQi(100L);
            // 100 Qi could pay for the raw 24 but not for the scaled 120, so the attack must pass
            // and Qi must stay at 100.
            LivingAttackEvent insufficient = new LivingAttackEvent(shielded, source, BASE_EVENT_DAMAGE);
            QiShieldHandler.onLivingAttack(insufficient);
            helper.m_246336_(!insufficient.isCanceled() && data.getCurrentQi() == 100L,
                    "100 Qi covers vanilla 24 damage but must not cover exact 120 damage");
            // 120 Qi pays exactly 120 damage at 1 Qi each, so the attack must be cancelled and Qi
            // drained to 0.
            data.setCurrentQi(120L);
            LivingAttackEvent exact = new LivingAttackEvent(shielded, source, BASE_EVENT_DAMAGE);
            QiShieldHandler.onLivingAttack(exact);
            helper.m_246336_(exact.isCanceled() && data.getCurrentQi() == 0L,
                    "A full qi shield must spend exactly 120 x 1 Qi after talisman scaling");
            helper.m_177412_();
        } finally {
            // Dharma state is reset again before cleanup, even when an assertion failed.
            DharmaBodyManifestationHandler.clearForGameTest(shielded);
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, owner, shielded);
        }
    }

    /**
     * Builds a real sect protection dome and places a cow inside it. The dome's Qi pool must be
     * judged against the scaled 120 in both the attack and hurt stages.
     */
    @GameTest(
            m_177043_ = "talismanRuntimeDomeBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160,
            m_177047_ = 2
    )
    public static void sectDomeUsesExactDamageInAttackAndHurtOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Clears dome registrations left in this level before building a new dome.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        FormationCorePlateBlockEntity core = SpiritAltarGameTestFixtures.prepareProtectionDome(
                helper, level, new BlockPos(8, 3, 8), new BlockPos(8, 3, 6), 4
        );
        // The owner is placed farther from the dome core than the target, which the test names as
        // external.
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(15, 3, 8), "external talisman dome owner"
        );
        Cow target = spawnCow(helper, new BlockPos(10, 3, 8));
        TalismanProjectileEntity projectile = reflectedProjectile(helper, owner, owner);
        DamageSource source = SpellDamageSourceHelper.indirectSpell(projectile, owner);
        try (TalismanFireballDamageMarker.Scope ignored = exactDamageScope(projectile)) {
            assertSectDomeScaling(helper, core, target, source);
            helper.m_177412_();
        } finally {
            // Deactivates the core and clears registrations so no active dome outlives this test.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            TalismanRuntimeGameTestSupport.cleanup(level, projectile, target, owner);
        }
    }

    /**
     * Projectiles must end when their owner is absent or in soul state. A far fireball impact must
     * be refused without loading its chunk.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void missingAndSoulOwnersFailClosed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Built with a null owner, so this projectile has no owner from the start.
        TalismanProjectileEntity missing = TalismanRuntimeGameTestSupport.projectile(helper, null, 4);
        WanderingCultivatorEntity soul = TalismanRuntimeGameTestSupport.spawnCultivator(
                helper, new BlockPos(6, 3, 6), "soul-state talisman owner"
        );
        // Soul state is entered before the projectile is built around this cultivator.
        soul.enterNpcSoulState();
        TalismanProjectileEntity soulOwned = TalismanRuntimeGameTestSupport.projectile(
                helper, soul, 4
        );
        try {
            assertUnloadedImpactFootprintFailsClosed(helper, level, missing);
            // Ticks 101 times (0 through 100), past the bounded grace period for a missing owner.
            for (int tick = 0; tick <= 100; tick++) {
                missing.m_8119_();
            }
            // One tick must suffice for a soul-state owner.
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
     * Picks a chunk 2048 chunks away on both axes; from chunk (0,0) that is (2048,2048), whose
     * centre block is x = z = 32776. It checks that this chunk is unloaded before and after asking
     * the executor about an impact there.
     */
    private static void assertUnloadedImpactFootprintFailsClosed(
            GameTestHelper helper,
            ServerLevel level,
            TalismanProjectileEntity projectile
    ) {
        int farChunkX = projectile.m_146902_().f_45578_ + 2_048;
        int farChunkZ = projectile.m_146902_().f_45579_ + 2_048;
        Vec3 farImpact = new Vec3(
                (farChunkX << 4) + 8.0D, projectile.m_20186_(), (farChunkZ << 4) + 8.0D
        );
        // The chunk-source lookup returns null for a chunk that is not loaded, and does not load
        // it, so it can safely be asked twice.
        helper.m_246336_(level.m_7726_().m_7131_(farChunkX, farChunkZ) == null,
                "Footprint fixture must begin outside every loaded chunk");
        // Re-checking the chunk after the call shows the refusal did not come with a synchronous
        // load.
        helper.m_246336_(!TalismanExecutor.canResolveFireballImpact(projectile, farImpact)
                        && level.m_7726_().m_7131_(farChunkX, farChunkZ) == null,
                "Fireball footprint admission must fail closed without synchronously loading the remote chunk");
    }

    /**
     * Saves a live projectile and reloads three copies: one unchanged, one with a tampered hash
     * and one with a forged generation. All must keep the sound group, and all must end on their
     * first tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void expiredAndTamperedProjectileNbtFailClosed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "reload talisman owner"
        );
        TalismanProjectileEntity source = TalismanRuntimeGameTestSupport.projectile(
                helper, owner, 4
        );
        // Each restored projectile gets its own copy of the saved tag, so an edit to one copy
        // never reaches the others.
        CompoundTag saved = source.m_20240_(new CompoundTag());
        TalismanProjectileEntity expired = restoredProjectile(helper, saved.m_6426_());
        CompoundTag tamperedTag = saved.m_6426_();
        // Overwrites the stored plan hash in the nested Plan compound with a fixed 64-character
        // string.
        tamperedTag.m_128469_("Plan").m_128359_("PlanHash", "0".repeat(64));
        TalismanProjectileEntity tampered = restoredProjectile(helper, tamperedTag);
        CompoundTag forgedGenerationTag = saved.m_6426_();
        // Sets SplitGeneration to 1, which the check below expects to exceed what the saved plan
        // allows.
        forgedGenerationTag.m_128405_("SplitGeneration", 1);
        TalismanProjectileEntity forgedGeneration = restoredProjectile(helper, forgedGenerationTag);
        try {
            // All three copies must match the source's sound group id, including those that fail
            // on load.
            helper.m_246336_(expired.soundGroupId().equals(source.soundGroupId())
                            && tampered.soundGroupId().equals(source.soundGroupId())
                            && forgedGeneration.soundGroupId().equals(source.soundGroupId()),
                    "One manifestation sound group must survive every projectile NBT reload");
            CompoundTag expiredTag = saved.m_6426_();
            // Moves the absolute expiry to the current game time and reloads, so the deadline has
            // already been reached when the next tick runs.
            expiredTag.m_128356_("ExpiresAtGameTime", level.m_46467_());
            expired.m_20258_(expiredTag);
            // A single tick per projectile must remove each of the three.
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
                    level, forgedGeneration, tampered, expired, source, owner
            );
        }
    }

    /**
     * Launches a fireball plan with three split glyphs. Counting is left to a scheduled assertion
     * chain that expects 1, 3, 9, then 27 projectiles.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void threeSplitGlyphsCascadeOneToThreeToNineToTwentySeven(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(2, 3, 2), "triple-split owner"
        );
        // The owner is made invulnerable and stays present throughout the cascade.
        owner.m_20331_(true);
        TalismanProjectileEntity root = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level);
        helper.m_246336_(root != null, "Triple-split root projectile must be creatable");
        // Stops here on a null entity if the assertion did not already end the test.
        if (root == null) {
            return;
        }
        TalismanRuntimeGameTestSupport.mark(helper, root);
        // The lineage id of this root context is what the probe uses, together with the owner
        // UUID, to observe joining projectiles.
        TalismanExecutionGuard.Context context = TalismanExecutionGuard.Context.root();
        TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe probe =
                new TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe(
                        owner.m_20148_(), context.lineageId()
                );
        // Unregisters the probe, discards the projectiles it observed, then the root and owner. It
        // is handed both to the guard and to the scheduled assertions.
        Runnable cleanup = () -> {
            TalismanExpandedRuntimeGameTestSupport.unregisterProbe(probe);
            probe.discardObserved();
            TalismanRuntimeGameTestSupport.cleanup(level, root, owner);
        };
        TalismanExpandedRuntimeGameTestSupport.registerProbe(probe);
        TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            // Reserves 67 slots: 40 carriers (1 + 3 + 9 + 27) plus 27 terminal fireballs.
            helper.m_246336_(TalismanExecutionGuard.tryClaim(level, context, 67),
                    "The complete 40-carrier plus 27-terminal cascade must fit its reservation");
            // An active-mode plan of one fireball glyph followed by three splits, encoded to NBT
            // for configure.
            CompoundTag plan = TalismanPlanCodec.encode(TalismanPlan.current(
                    TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.SPLIT,
                            TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.SPLIT)
            ));
            // The root starts at the centre of local block (2,5,2), moves straight up, and is
            // bound to the reserved context.
            root.configure(
                    owner, plan, 1, 1.0F, 1.0F, 3,
                    Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 5, 2))),
                    new Vec3(0.0D, 1.0D, 0.0D), 0.4D, context
            );
            // Adding the root to the level starts the cascade that the probe observes.
            helper.m_246336_(level.m_7967_(root),
                    "Triple-split root must enter the level");
            // The scheduled assertions decide the outcome from here, and cleanup is passed on to
            // them.
            TalismanExpandedRuntimeGameTestSupport.scheduleSplitCascadeAssertions(
                    helper, owner, probe, cleanup
            );
        }, cleanup);
    }

    /**
     * Builds a projectile for owner and reflects it once to reflector along +Z at speed 1. That
     * gives the 1.25 inherited multiplier the damage tests rely on.
     */
    private static TalismanProjectileEntity reflectedProjectile(
            GameTestHelper helper, LivingEntity owner, LivingEntity reflector
    ) {
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, owner, 4
        );
        boolean reflected = ProjectileReflectionSupport.release(
                projectile, reflector, new Vec3(0.0D, 0.0D, 1.0D), 1.0D, 0.0D
        );
        helper.m_246336_(reflected, "Talisman projectile reflection fixture must succeed");
        return projectile;
    }

    /**
     * Spawns a no-AI cow centred on the given local block. A null entity both fails the assertion
     * and throws, so callers never receive null.
     */
    private static Cow spawnCow(GameTestHelper helper, BlockPos localPos) {
        ServerLevel level = helper.m_177100_();
        Cow cow = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(cow != null, "Dome-protected cow must be creatable");
        if (cow == null) {
            throw new IllegalStateException("Missing dome target cow");
        }
        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 on x and z puts the cow in the middle of the block.
        cow.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // AI is off so the target stays where the dome test placed it.
        cow.m_21557_(true);
        TalismanRuntimeGameTestSupport.mark(helper, cow);
        helper.m_246336_(level.m_7967_(cow), "Dome-protected cow must enter the level");
        return cow;
    }

    /**
     * Fills the dome with exactly enough Qi for 24 raw damage. The attack must not be fully
     * covered, and the hurt stage must spend that pool once while leaving 96 of the scaled 120.
     */
    private static void assertSectDomeScaling(
            GameTestHelper helper, FormationCorePlateBlockEntity core, Cow target, DamageSource source
    ) {
        ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
        // -1 marks a missing flag tier and fails the positivity check below.
        long qiPerDamage = tier == null ? -1L
                : FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier);
        helper.m_246336_(tier == ItemTier.IMMORTAL && qiPerDamage > 0L,
                "Sect dome multiplier fixture must expose a positive immortal Qi tariff");
        // The pool is sized for the raw 24 only; a tariff of 3 Qi per damage, for example, gives
        // 72. ceil rounds up any fractional product.
        long basePool = (long) Math.ceil(BASE_EVENT_DAMAGE * qiPerDamage);
        // Drains whatever Qi the fixture left before adding the exact pool.
        core.consumeQi(core.getCurrentQi());
        core.addQi(basePool);
        LivingAttackEvent attack = new LivingAttackEvent(target, source, BASE_EVENT_DAMAGE);
        // The pool covers 24 but not 120, so the attack must not be cancelled and no Qi may be
        // spent.
        SectProtectionDomeHandler.onLivingAttack(attack);
        helper.m_246336_(
                !attack.isCanceled() && core.getCurrentQi() == basePool,
                "Qi sufficient only for vanilla base damage must not full-cover DAMAGE x4"
        );
        LivingHurtEvent hurt = new LivingHurtEvent(target, source, BASE_EVENT_DAMAGE);
        try {
            // Called twice on the same event; the second call must neither rescale nor spend
            // again.
            SectProtectionDomeHandler.onLivingHurt(hurt);
            SectProtectionDomeHandler.onLivingHurt(hurt);
            // 120 minus the 24 the pool could pay for leaves 96, and the pool must end empty.
            helper.m_246336_(
                    !hurt.isCanceled() && core.getCurrentQi() == 0L
                            && close(hurt.getAmount(), expectedExactDamage() - BASE_EVENT_DAMAGE),
                    "Hurt must scale x4 plus reflection once, spend only the base-sized pool, and leave 96 damage even if the same event is observed twice"
            );
        } finally {
            TalismanFireballDamageMarker.clearMarker(hurt);
        }
    }

    /**
     * Marks the projectile with damageMultiplier x inheritedReflectionMultiplier, 4 x 1.25 = 5 for
     * the reflected fixtures. Callers hold the scope in try-with-resources.
     */
    private static TalismanFireballDamageMarker.Scope exactDamageScope(
            TalismanProjectileEntity projectile
    ) {
        return TalismanFireballDamageMarker.mark(
                projectile,
                projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier()
        );
    }

    /**
     * Builds the shield through seven real hurt events: five 4-point and two 10-point hits, 40 raw
     * damage in all. They must end with a 100-point shield and no Qi left.
     */
    private static void primePersonalShield(
            GameTestHelper helper,
            ServerPlayer shielded,
            DamageSource source,
            CultivationData data
    ) {
        float[] primingHits = {4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 10.0F, 10.0F};
        for (float amount : primingHits) {
            LivingHurtEvent priming = new LivingHurtEvent(shielded, source, amount);
            PersonalSpiritShieldHandler.onLivingHurt(priming);
            // Each priming event's marker is cleared so none carries over.
            TalismanFireballDamageMarker.clearMarker(priming);
        }
        helper.m_246336_(
                data.getCurrentQi() == 0L
                        && close(PersonalSpiritShieldHandler.shieldValueForTest(shielded), 100.0D),
                "Seven real shield payments must prime exactly 100 shield with no Qi remaining"
        );
    }

    /**
     * Releases the projectile to a new owner. One assertion then checks that owner, living owner,
     * velocity and inherited multiplier all changed together.
     */
    private static void assertReflection(
            GameTestHelper helper,
            TalismanProjectileEntity projectile,
            LivingEntity owner,
            Vec3 direction,
            double speed,
            float inheritedMultiplier
    ) {
        helper.m_246336_(
                ProjectileReflectionSupport.release(projectile, owner, direction, speed, 0.0D),
                "Dedicated talisman reflection must accept a valid living owner and velocity"
        );
        // The unit direction is scaled by speed. A squared-distance bound of 1e-8 allows about
        // 1e-4 of positional error.
        Vec3 expectedVelocity = direction.m_82541_().m_82490_(speed);
        helper.m_246336_(projectile.m_19749_() == owner
                        && projectile.ownerLiving() == owner
                        && projectile.m_20184_().m_82557_(expectedVelocity) < 0.00000001D
                        && close(projectile.inheritedReflectionMultiplier(), inheritedMultiplier),
                "Reflection must atomically update owner, velocity, and inherited multiplier");
    }

    /**
     * Creates a fake player at local (8,3,8), prepared with one spell and the given realm.
     */
    private static ServerPlayer shieldPlayer(
            GameTestHelper helper,
            String uuid,
            String name,
            Spell spell,
            Realm realm,
            long currentQi
    ) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), uuid, name, new BlockPos(8, 3, 8), 0.0F
        );
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, player, currentQi, spell
        );
        data.setRealm(realm);
        // Only the Loose Immortal realm gets a tribulation count set, here 81.
        if (realm == Realm.LOOSE_IMMORTAL) {
            data.setLooseImmortalTribulations(81);
        }
        // Qi is set again after the realm change, so the player starts from exactly currentQi.
        data.setCurrentQi(currentQi);
        return player;
    }

    /**
     * Loads a saved tag over a fresh projectile built with no owner. Each caller passes its own
     * copy of the tag.
     */
    private static TalismanProjectileEntity restoredProjectile(
            GameTestHelper helper, CompoundTag saved
    ) {
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, null, 4
        );
        projectile.m_20258_(saved);
        return projectile;
    }

    /**
     * 24 x 4 x 1.25 = 120, the amount every handler must see under the marker scope.
     */
    private static float expectedExactDamage() {
        return BASE_EVENT_DAMAGE * COMPILED_DAMAGE_MULTIPLIER * TWICE_REFLECTED_MULTIPLIER;
    }

    /**
     * Absolute comparison within EPSILON, used for float event amounts and double multipliers
     * alike.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }
}
