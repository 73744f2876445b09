/*
 * Runs server game tests of how a beast's all-target FrostHowl meets a player's materialized
 * Dharma shield shell. Each shell test builds a ShellFixture. The fixture lifts a fake player into
 * open air above the real terrain, activates a prepaid shell around it, and spawns a wolf 9.5
 * blocks away facing it. The test then queries barrier contacts, releases the howl and compares
 * shield, Qi, health and ripple counts before and after. The low-Qi test instead uses a wolf
 * subclass whose target and sight queries throw while armed, so any query made before the
 * affordability check fails the test.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FrostHowl;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DharmaBodyProtectionGeometry;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Physical Dharma-shell contract for all-target FrostHowl. A settled shell
 * blocks the entire body payload and pays exactly twenty prepared shield;
 * a real intervening wall prevents payment before the later shell is
 * reached. Insufficient Qi uses query tripwires so unaffordable attempts
 * cannot enter targeting or sight work.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangBarrierAuditGameTests {
    /**
     * Groups all three tests into one shared game-test batch.
     */
    private static final String BATCH = "shuangyaXuelangBatch";
    /**
     * Tag handed to the isolation hooks for every entity the fixtures spawn, including the fake
     * player.
     */
    private static final String TAG = "teldavo_gametest:shuangya_xuelang_fixture";
    /**
     * Tolerance for comparing double shield values and squared distances.
     */
    private static final double EPSILON = 1.0e-5;

    private ShuangyaXuelangBarrierAuditGameTests() {
    }

    /**
     * Palm Thunder first proves that the shell pays on its own. The howl is then checked twice:
     * against a full shell, and against a shell cut down to a ten-point residual that breaks on
     * the first ray.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 300)
    public static void howlDharmaContactDebitsOnceRipplesAndBlocksEveryPayload(GameTestHelper helper) {
        // Try-with-resources closes the fixture even when an assertion throws, so husks, wolf,
        // stun, Dharma and shield state never leak into later batch tests. The suffix gives this
        // test its own fake-player identity.
        try (ShellFixture fixture = new ShellFixture(helper, "151231")) {
            fixture.wolf.m_6710_(fixture.owner);
            long palmQi = fixture.data.getCurrentQi();
            float palmHealth = fixture.owner.m_21223_();
            double beforePalm = fixture.shield();
            // Resetting the ripple gate first makes the ripple count below reflect only this
            // blast.
            PersonalSpiritShieldHandler.resetRippleGateForTest(fixture.owner);
            PalmThunderHandler.explode(helper.m_177100_(), fixture.wolf, fixture.wolf,
                    fixture.owner.m_20191_().m_82399_(), 20.0F, 16.0F);
            // Positive control: the shield must fall by exactly 20 (beforePalm minus 20, within
            // EPSILON), Qi must not move, and exactly one ripple must be emitted.
            helper.m_246336_(Math.abs(fixture.shield() - (beforePalm - 20.0)) < EPSILON
                    && fixture.data.getCurrentQi() == palmQi
                    && PersonalSpiritShieldHandler.emittedRipplePacketsForTest(fixture.owner) == 1,
                    "Existing Palm Thunder independently pays this shell exactly once as a positive control");
            // No husks exist yet, so only the owner is checked here.
            fixture.assertBodiesIntact(palmHealth);

            // The husks sit just inside the shell at x offsets of -0.25 and +0.25 and z offsets of
            // +1 and +2. The wolf is at +9.5 along z, so all three target rays reach the shell
            // from the same side.
            Husk first = fixture.protectedHusk(-0.25, 1.0);
            Husk second = fixture.protectedHusk(0.25, 2.0);
            fixture.wolf.m_6710_(fixture.owner);
            // The shell cells block vanilla sight, yet beast admission must still pass. The shell
            // must be treated as a payable barrier, not as terrain.
            helper.m_246336_(!fixture.wolf.m_142582_(fixture.owner),
                    "The real outside-caster vanilla sight ray must be blocked by materialized Dharma cells");
            helper.m_246336_(FrostHowlHandler.canStartBeast(fixture.wolf),
                    "The beast admission path must allow a payable shell instead of rejecting its target as terrain");
            Vec3 origin = fixture.wolf.m_146892_();
            // One contact per target, each cast from the wolf's eye to the target's bounding-box
            // centre. All three must report the owner's UUID as the shield owner.
            List<PersonalSpiritShieldHandler.PersonalBarrierHit> contacts =
                    List.of(fixture.owner, first, second).stream().map(fixture::contact).toList();
            helper.m_246336_(contacts.stream().allMatch(hit -> hit != null
                            && hit.shieldOwnerId().equals(fixture.owner.m_20148_())),
                    "All three real target rays must meet the same physical shield before their bodies");
            // The contact nearest the wolf's eye, by squared distance, is where the single ripple
            // is expected later.
            PersonalSpiritShieldHandler.PersonalBarrierHit nearest = contacts.stream()
                    .min(Comparator.comparingDouble(hit -> hit.hitPos().m_82557_(origin))).orElseThrow();

            long qiBefore = fixture.data.getCurrentQi();
            double shieldBefore = fixture.shield();
            float healthBefore = fixture.owner.m_21223_();
            PersonalSpiritShieldHandler.resetRippleGateForTest(fixture.owner);
            // A release result of 0 means no target received the howl payload.
            helper.m_246336_(fixture.release() == 0,
                    "A settled shell blocks the entire howl body payload");
            fixture.assertBodiesIntact(healthBefore, first, second);
            // Three rays share one debit. With a shield of S before the howl, S minus 20 must
            // remain, not S minus 60, and Qi must be unchanged.
            helper.m_246336_(Math.abs(fixture.shield() - (shieldBefore - 20.0)) < EPSILON
                            && fixture.data.getCurrentQi() == qiBefore,
                    "Three rays in one howl debit exactly twenty prepaid shield, not three hits or a Qi purchase");
            // The last recorded contact must lie within EPSILON, by squared distance, of the
            // centre of the nearest hit's shell cell.
            helper.m_246336_(PersonalSpiritShieldHandler.emittedRipplePacketsForTest(fixture.owner) == 1
                            && PersonalSpiritShieldHandler.lastBarrierContactForTest(fixture.owner)
                            .m_82557_(Vec3.m_82512_(nearest.shellBlockPos())) < EPSILON,
                    "One paid shell contact emits one ripple at the closest actual contacted shell cell");

            // Consuming the current value minus 10 leaves a ten-point shell. For example, a shield
            // of 60 consumes 50 and keeps 10.
            helper.m_246336_(PersonalSpiritShieldHandler.consumePersonalBarrierHit(helper.m_177100_(),
                            fixture.contact(fixture.owner), (float) (fixture.shield() - 10.0), fixture.wolf),
                    "The real common transaction prepares a ten-point residual shell");
            PersonalSpiritShieldHandler.resetRippleGateForTest(fixture.owner);
            long qiBeforeBreak = fixture.data.getCurrentQi();
            // The next 20-point howl meets only 10 of shield, so the shell breaks on its first
            // ray. Later targets from the same release must still stay blocked, and the shield
            // ends at zero.
            helper.m_246336_(fixture.release() == 0
                            && Math.abs(fixture.shield()) < EPSILON,
                    "A breaking first ray must not expose later targets from the same howl snapshot");
            fixture.assertBodiesIntact(healthBefore, first, second);
            // The 10-point shortfall is taken from Qi exactly once for the whole howl, with one
            // ripple, instead of once per target.
            helper.m_246336_(fixture.data.getCurrentQi() == qiBeforeBreak - 10L
                            && PersonalSpiritShieldHandler.emittedRipplePacketsForTest(fixture.owner) == 1,
                    "D1 receives one ten-point overflow and one ripple for the breaking howl, never per-target overflow");
            // Success is marked only after every assertion has passed.
            helper.m_177412_();
        }
    }

    /**
     * A block placed between the wolf and the shell must stop the howl before it reaches the
     * shell.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 300)
    public static void howlRealWallBeforeDharmaDoesNotSpendShieldOrApplyControl(GameTestHelper helper) {
        try (ShellFixture fixture = new ShellFixture(helper, "151232")) {
            fixture.wolf.m_6710_(fixture.owner);
            // The contact is found before any wall exists, so its hit point can locate where the
            // wall goes.
            PersonalSpiritShieldHandler.PersonalBarrierHit shell = fixture.contact(fixture.owner);
            helper.m_246336_(shell != null,
                    "A real shell contact must exist before inserting ordinary terrain");
            // The wall goes at the midpoint between the wolf's eye and the shell hit point,
            // rounded to a block position. This guarantees it lies outside the shell on the ray.
            BlockPos wall = BlockPos.m_274446_(
                    fixture.wolf.m_146892_().m_165921_(shell.hitPos(), 0.5));
            BlockState original = helper.m_177100_().m_8055_(wall);
            // Requiring air here lets the finally block restore the exact original state.
            helper.m_246336_(original.m_60795_(),
                    "The intervening wall fixture must replace air outside the shell");
            try {
                // Flag 2 sends the change to clients without triggering neighbour updates.
                helper.m_177100_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
                long qi = fixture.data.getCurrentQi();
                double shield = fixture.shield();
                float health = fixture.owner.m_21223_();
                PersonalSpiritShieldHandler.resetRippleGateForTest(fixture.owner);
                // Earlier terrain must make admission fail even though a payable shell lies beyond
                // it.
                helper.m_246336_(!FrostHowlHandler.canStartBeast(fixture.wolf),
                        "A real wall earlier than the shell still rejects beast admission");
                // Nothing may be spent: shield and Qi stay the same and no ripple is emitted,
                // because the wall is met before the shell.
                helper.m_246336_(fixture.release() == 0
                                && Math.abs(fixture.shield() - shield) < EPSILON
                                && fixture.data.getCurrentQi() == qi
                                && PersonalSpiritShieldHandler.emittedRipplePacketsForTest(fixture.owner) == 0,
                        "Earlier ordinary terrain blocks the howl without spending or rippling the later shield");
                fixture.assertBodiesIntact(health);
            } finally {
                // The original block is restored even if an assertion throws, so later batch tests
                // see untouched terrain.
                helper.m_177100_().m_7731_(wall, original, 2);
            }
            helper.m_177412_();
        }
    }

    /**
     * An unaffordable howl must fail before it does any target or sight work.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 40)
    public static void lowQiHowlNeverEntersTargetOrSightQueries(GameTestHelper helper) {
        // A tripwire wolf is used here instead of the fixture, because a plain wolf cannot count
        // or reject queries.
        QueryTripwireWolf wolf = new QueryTripwireWolf(helper.m_177100_());
        mark(helper, wolf);
        BlockPos pos = helper.m_177449_(new BlockPos(4, 2, 4));
        // Placed at the centre of the block column.
        wolf.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        wolf.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(pos),
                MobSpawnType.SPAWN_EGG, null, null);
        wolf.m_21557_(true);
        wolf.m_20242_(true);
        // Spawning must succeed and the wolf must know Frost Howl innately, so any failure can
        // only come from its Qi.
        helper.m_246336_(helper.m_177100_().m_7967_(wolf)
                        && wolf.knowsSpell(Spell.FROST_HOWL),
                "The low-Qi tripwire must be a real adult with innate howl knowledge");
        try {
            // Draining everything and restoring 19 leaves exactly 19 Qi, which the howl must find
            // unaffordable.
            wolf.drainQi(wolf.getCurrentQi());
            wolf.restoreQi(19);
            // Arming only after setup keeps spawn and setup code from tripping the overrides.
            wolf.armed = true;
            // Ten attempts show that repeated failures neither pay nor pile up state.
            for (int attempt = 0; attempt < 10; attempt++) {
                helper.m_246336_(!BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL),
                        "An unaffordable howl must fail before any target or ray work");
            }
            // The counters still catch a query whose AssertionError was swallowed inside the cast
            // path. A pending count of zero shows that no hidden howl session was opened.
            helper.m_246336_(wolf.getCurrentQi() == 19
                            && wolf.targetQueries == 0
                            && wolf.sightQueries == 0
                            && FrostHowlHandler.pendingForGameTest(wolf) == 0L,
                    "Repeated low-Qi attempts have zero target/sight queries, payment, or hidden sessions");
            // Disarming before success and again in finally keeps discard and cleanup from
            // tripping the overrides.
            wolf.armed = false;
            helper.m_177412_();
        } finally {
            wolf.armed = false;
            wolf.m_146870_();
        }
    }

    /**
     * Registers the entity with the game-test isolation hooks under the shared fixture tag.
     */
    private static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Frost-howl wolf whose target getter and sight check count and throw while armed, and
     * otherwise defer to the normal behaviour.
     */
    private static final class QueryTripwireWolf extends ShuangyaXuelangEntity {
        boolean armed;
        int targetQueries;
        int sightQueries;

        QueryTripwireWolf(net.minecraft.server.level.ServerLevel level) {
            super(ModEntities.SHUANGYA_XUELANG.get(), level);
        }

        /**
         * Target query: counted, then rejected, while armed.
         */
        @Override
        public LivingEntity m_5448_() {
            if (armed) {
                targetQueries++;
                throw new AssertionError("Low-Qi target query tripwire");
            }
            return super.m_5448_();
        }

        /**
         * Sight query: counted, then rejected, while armed.
         */
        @Override
        public boolean m_142582_(Entity target) {
            if (armed) {
                sightQueries++;
                throw new AssertionError("Low-Qi sight query tripwire");
            }
            return super.m_142582_(target);
        }
    }

    /**
     * Builds a shielded player in open air with a wolf facing it, and owns every entity it spawns.
     * The constructor cleans up after itself on failure; otherwise the caller's close removes
     * everything.
     */
    private static final class ShellFixture implements AutoCloseable {
        final GameTestHelper helper;
        final ServerPlayer owner;
        final CultivationData data;
        ShuangyaXuelangEntity wolf;
        final List<Husk> husks = new ArrayList<>();

        ShellFixture(GameTestHelper helper, String suffix) {
            this.helper = helper;
            ServerLevel level = helper.m_177100_();
            // Fake player at relative (16, 2, 16). The suffix keeps both its UUID and its name
            // unique per test.
            owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                    "00000000-0000-4000-8000-000000" + suffix, "HowlShell" + suffix,
                    new BlockPos(16, 2, 16), 0.0F);
            mark(helper, owner);
            data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 0L,
                    Realm.BODY_INTEGRATION);
            try {
                // Loads and scans a 37 by 37 column area around the structure, from -2 to 34 on x
                // and z, to find the highest motion-blocking surface. The scan starts from the
                // level's minimum height.
                int highest = level.m_141937_();
                for (int x = -2; x <= 34; x++) {
                    for (int z = -2; z <= 34; z++) {
                        BlockPos column = helper.m_177449_(new BlockPos(x, 0, z));
                        level.m_46745_(column);
                        highest = Math.max(highest, level.m_6924_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                column.m_123341_(), column.m_123343_()));
                    }
                }
                // The owner floats 32 blocks above the tallest column, and at least 40 more blocks
                // must fit below the build limit for the full shell.
                int airY = highest + 32;
                helper.m_246336_(airY + 40 < level.m_151558_(),
                        "The actual terrain must leave room for the full Dharma shell");
                owner.m_7678_(owner.m_20185_(), airY, owner.m_20189_(), 0.0F, 0.0F);
                owner.m_20242_(true);
                // Adds the owner to the level, then checks that lookup by entity id returns this
                // same player.
                level.m_8834_(owner);
                helper.m_246336_(level.m_6815_(owner.m_19879_()) == owner,
                        "The shield owner must be present in the real target index");
                // Full Qi and realm spells are set up before activation.
                data.ensureSpellsForRealm();
                data.setCurrentQi(data.getMaxQi());
                DharmaBodyManifestationHandler.clearForGameTest(owner);
                PersonalSpiritShieldHandler.clearShieldForTest(owner);
                // Barrier blocks left unclaimed at any cell of either the intro or the non-intro
                // shell geometry are removed first, so they cannot be mistaken for this shell.
                for (boolean intro : new boolean[]{true, false}) {
                    DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(owner,
                            DharmaBodyManifestationHandler.presentationScale(owner), 0.0F, intro);
                    for (BlockPos cell : geometry.shellBlocks(owner)) {
                        level.m_46745_(cell);
                        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(level.m_8055_(cell))
                                && !PersonalSpiritShieldHandler.isPersonalBarrierClaimed(level, cell)) {
                            PersonalSpiritShieldHandler.removeOrphanPersonalBarrier(level, cell);
                        }
                    }
                }
                helper.m_246336_(DharmaBodyManifestationHandler.activate(owner),
                        "The fixture must activate real prepaid Dharma authority");
                // Ages the presentation to 160 ticks before the shell is refreshed, so the
                // materialized cells are the later, settled shell.
                DharmaBodyManifestationHandler.setPresentationAgeForGameTest(owner, 160);
                // More than 100 active cells proves a real multi-cell shell rather than a stub.
                helper.m_246336_(PersonalSpiritShieldHandler.refreshBarrierForGameTest(owner) != null
                                && PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner).size() > 100,
                        "The upright fixture must materialize a real multi-cell physical shell");

                wolf = ModEntities.SHUANGYA_XUELANG.get()
                        .m_20615_(level);
                if (wolf == null) {
                    throw new AssertionError("Wolf registry create");
                }
                mark(helper, wolf);
                // The wolf stands 9.5 blocks along +z with yaw 180, which faces -z back toward the
                // owner, outside the shell.
                wolf.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 9.5,
                        180.0F, 0.0F);
                wolf.m_6518_(level, level.m_6436_(wolf.m_20183_()),
                        MobSpawnType.SPAWN_EGG, null, null);
                wolf.m_21557_(true);
                wolf.m_20242_(true);
                // Full Qi keeps the howl cost from ever limiting the shell tests.
                wolf.restoreQi(wolf.getMaxQi());
                helper.m_246336_(level.m_7967_(wolf),
                        "The outside wolf must enter the real entity index");
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Spawns a floating husk at an offset from the owner and records it for close. Health is
         * pinned to 400 so the intact check can compare exactly.
         */
        Husk protectedHusk(double x, double z) {
            Husk husk = EntityType.f_20458_.m_20615_(helper.m_177100_());
            if (husk == null) {
                throw new AssertionError("Husk registry create");
            }
            mark(helper, husk);
            husk.m_7678_(owner.m_20185_() + x, owner.m_20186_(), owner.m_20189_() + z,
                    0.0F, 0.0F);
            husk.m_21557_(true);
            husk.m_20242_(true);
            husk.m_21051_(Attributes.f_22276_).m_22100_(400.0);
            husk.m_21153_(400.0F);
            husk.m_21051_(Attributes.f_22284_).m_22100_(0.0);
            helper.m_246336_(helper.m_177100_().m_7967_(husk),
                    "The shielded hostile target must enter the real index");
            husks.add(husk);
            return husk;
        }

        /**
         * Ray from the wolf's eye to the target's bounding-box centre, with zero extra margin. It
         * returns null when no personal barrier is met.
         */
        PersonalSpiritShieldHandler.PersonalBarrierHit contact(LivingEntity target) {
            return PersonalSpiritShieldHandler.findPersonalBarrier(helper.m_177100_(), wolf,
                    wolf.m_146892_(), target.m_20191_().m_82399_(), wolf, 0.0);
        }

        double shield() {
            return PersonalSpiritShieldHandler.shieldValueForTest(owner);
        }

        /**
         * Howls from the wolf along the unit vector from its eye to the owner's centre, with the
         * fixed arguments 12.0 and 20.0F.
         */
        int release() {
            return FrostHowl.release(wolf, owner.m_20191_().m_82399_()
                    .m_82546_(wolf.m_146892_()).m_82541_(), 12.0, 20.0F);
        }

        /**
         * The owner must keep its given health with no freeze, slowness or stun. Each listed husk
         * must stay at 400 health, and its squared velocity must stay below EPSILON, ruling out
         * knockback.
         */
        void assertBodiesIntact(float ownerHealth, Husk... targets) {
            helper.m_246336_(owner.m_21223_() == ownerHealth
                            && owner.m_146888_() == 0
                            && !owner.m_21023_(MobEffects.f_19597_)
                            && !PalmThunderHandler.hasStunRuntimeForGameTest(owner),
                    "The shield owner must receive no body payload");
            for (Husk target : targets) {
                helper.m_246336_(target.m_21223_() == 400.0F
                                && target.m_146888_() == 0
                                && !target.m_21023_(MobEffects.f_19597_)
                                && target.m_20184_().m_82556_() < EPSILON,
                        "Protected bystanders must receive neither damage, freezing, slowness, nor knockback");
            }
        }

        /**
         * Removes husks and the wolf before clearing the owner's stun, Dharma and shield state.
         * The player is then removed from the level if still listed, otherwise quarantined by the
         * isolation hooks.
         */
        @Override
        public void close() {
            for (Husk husk : husks) {
                husk.m_146870_();
            }
            if (wolf != null) {
                wolf.m_146870_();
            }
            PalmThunderHandler.clearStunRuntime(owner);
            DharmaBodyManifestationHandler.clearForGameTest(owner);
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            if (helper.m_177100_().m_6907_().contains(owner)) {
                helper.m_177100_().m_143261_(owner, Entity.RemovalReason.DISCARDED);
            } else {
                GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), owner);
            }
        }
    }
}
