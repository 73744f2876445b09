/*
 * Runs Forge GameTests for two peach-sword lightning abilities, the strike 桃木引雷 and the pursuit
 * 雷霆追獵, and the sword-stored storm imbue that can boost them. The tests cover the pursuit's visual
 * packet codec, which lightning damage scaling applies, the imbue's bonus and expiry, the tick
 * timing of delayed pursuit hits, the sixteen-block aim reach, and the order of pursuit targets.
 * Most tests build an air corridor, a caster and high-health cows through
 * TreasureDualAbilityGameTests, and work out expected damage before calling
 * TreasureAbilityService.activate. They then compare health loss against SPELL_DAMAGE_EPSILON.
 * Multi-tick tests run as helper sequences, with fixture records or captured arrays carrying state
 * between steps and runWithFailureCleanup removing entities when a step throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.AzureFanGustHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.network.StormRiftVisualPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Every method here is a static test entry point, and all of them load the same template from the
 * mod's own namespace.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureStormRiftTargetingGameTests {
    /**
     * Only the storm-rift scaling sequence uses this logger, to record its pass line once all its
     * steps have finished.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Each test loads this structure template and builds its own floor and air corridor inside it
     * through the shared corridor helper.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch shared by the codec, NPC imbue, unrelated-treasure, reach, off-axis and ordering
     * tests.
     */
    private static final String BATCH = "treasureDualAbilityBatch";
    /**
     * The two player-scaling groups have batch names of their own, so their cases are grouped
     * apart from the larger shared batch.
     */
    private static final String PEACH_SWORD_PLAYER_SCALING_BATCH =
            "peachSwordPlayerScalingBatch";
    private static final String STORM_RIFT_PLAYER_SCALING_BATCH =
            "stormRiftPlayerScalingBatch";
    /**
     * Tolerance for float health comparisons. For example, an expected 7.20 passes against an
     * actual 7.23 and fails against 7.26, so a doubled or missing bonus cannot slip through.
     */
    private static final float SPELL_DAMAGE_EPSILON = 0.05F;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TreasureStormRiftTargetingGameTests() {
    }

    /**
     * A pure codec test that spawns no entities, which is why it needs no fixture purge or
     * cleanup.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177042_ = 40
    )
    public static void stormRiftVisualPacketRoundTripsAndRejectsMalformedGeometry(
            GameTestHelper helper
    ) {
        // Fractional components in all three axes make the exact Vec3 equality check below prove
        // that the doubles survive encoding without rounding. The span from start to end is about
        // 6.42 blocks, well under the 20.01-block span that a later rejection case uses.
        Vec3 start = new Vec3(2.25D, 4.5D, -3.75D);
        Vec3 end = new Vec3(8.0D, 5.25D, -1.0D);
        // The arguments are, in order, caster id 73, start at caster hand, fallback start,
        // endpoint, hop index 0, visual seed, start game time 912, core colour, glow colour and
        // barrier contact. The decoded accessors below are checked in the same order.
        StormRiftVisualPacket original = new StormRiftVisualPacket(
                73,
                true,
                start,
                end,
                0,
                0x13572468,
                912L,
                0x00F7FBFF,
                0x0066BFFF,
                true
        );
        // A fresh unpooled buffer carries one encode-then-decode round trip, and the finally block
        // releases it even when the assertion throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            StormRiftVisualPacket.encode(original, buffer);
            // Decoding reads from the same buffer just written, so every field must be read back
            // in the order encode wrote it or the values would shift.
            StormRiftVisualPacket decoded = StormRiftVisualPacket.decode(buffer);
            // A single combined check compares every field. Vec3.equals compares components
            // exactly, so any lossy encoding of the points fails here.
            helper.m_246336_(
                    decoded.casterId() == 73
                            && decoded.startAtCasterHand()
                            && decoded.fallbackStart().equals(start)
                            && decoded.endpoint().equals(end)
                            && decoded.hopIndex() == 0
                            && decoded.visualSeed() == 0x13572468
                            && decoded.startGameTime() == 912L
                            && decoded.coreRgb() == 0x00F7FBFF
                            && decoded.glowRgb() == 0x0066BFFF
                            && decoded.barrierContact(),
                    "The 雷霆追獵 visual codec must retain start/end, hop, clock, palette and barrier-contact state exactly"
            );
        } finally {
            buffer.release();
        }
        // Five rejection cases, in the order the failure message lists them: a NaN start, an
        // endpoint 20.01 blocks out on X, hop index 4, a hand-anchored start on hop 1, and colour
        // 0x01000000, one above the largest 24-bit value 0x00FFFFFF. The && chain stops at the
        // first case that is not rejected.
        helper.m_246336_(
                TreasureStormRiftGameTestSupport.stormVisualDecodeRejected(
                        true,
                        new Vec3(Double.NaN, 0.0D, 0.0D),
                        end,
                        0,
                        0x00FFFFFF,
                        0
                )
                        && TreasureStormRiftGameTestSupport.stormVisualDecodeRejected(
                        false,
                        Vec3.f_82478_,
                        new Vec3(20.01D, 0.0D, 0.0D),
                        1,
                        0x00FFFFFF,
                        0
                )
                        && TreasureStormRiftGameTestSupport.stormVisualDecodeRejected(
                        false,
                        Vec3.f_82478_,
                        new Vec3(1.0D, 0.0D, 0.0D),
                        4,
                        0x00FFFFFF,
                        0
                )
                        && TreasureStormRiftGameTestSupport.stormVisualDecodeRejected(
                        true,
                        Vec3.f_82478_,
                        new Vec3(1.0D, 0.0D, 0.0D),
                        1,
                        0x00FFFFFF,
                        0
                )
                        && TreasureStormRiftGameTestSupport.stormVisualDecodeRejected(
                        false,
                        Vec3.f_82478_,
                        new Vec3(1.0D, 0.0D, 0.0D),
                        1,
                        0x01000000,
                        0
                ),
                "The visual decoder must reject non-finite points, oversized spans, invalid hops, hand-anchored later hops and out-of-range RGB values"
        );
        // Reached only if both checks above held, since a failed helper assertion throws out of
        // the method.
        helper.m_177412_();
    }

    /**
     * Checks that the peach-sword strike against a player-chosen target uses full Lightning Arc
     * spell scaling and not the realm-only flat formula.
     */
    @GameTest(
            m_177043_ = PEACH_SWORD_PLAYER_SCALING_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void peachSwordThunderPlayerDamageUsesFullLightningSpellScaling(
            GameTestHelper helper
    ) {
        // Purges leftover fixture entities first so that earlier tests in the batch cannot absorb
        // hits or change targeting.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                10,
                5,
                7
        );
        // The caster is a player prepared by the shared helper and tagged below, so a later purge
        // can find it if cleanup is skipped.
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "peach-scaling"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:peach_sword_scaling_player"
        );
        Cow target = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(8, 3, 6),
                "teldavo_gametest:peach_sword_scaling_target"
        );
        // Returns the caster's CultivationData, which is kept here so the Qi balance can be read
        // before and after activation.
        CultivationData data =
                TreasureDualAbilityGameTests.prepareLightningScalingPlayer(
                        helper,
                        caster
                );
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        // Selecting hotbar slot 0 and putting the sword there makes the main-hand read passed to
        // activate below return this sword.
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        TreasureDualAbilityGameTests.face(caster, target);
        // Expected damage uses full Lightning Arc scaling from base 4. The realm-only value from
        // the same base is the baseline that the path must beat.
        float expected = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.LIGHTNING_ARC,
                4.0F
        );
        float realmOnly = SpellBalanceTable.realmScaledFlatDamage(
                caster,
                4.0F
        );
        // Health and Qi are captured before activation so both deltas can be checked afterwards.
        float healthBefore = target.m_21223_();
        long qiBefore = data.getCurrentQi();
        try {
            // A precondition on the fixture: if full and realm-only damage differed by less than
            // the epsilon, the damage check could not tell which formula the ability used.
            helper.m_246336_(
                    expected > realmOnly + SPELL_DAMAGE_EPSILON,
                    "The peach-sword fixture must make full lightning scaling exceed " +
                            "realm-only: full=" + expected + ", realmOnly=" + realmOnly
            );
            // The four-argument activate names the target directly, so no aim assist is involved
            // in this case.
            TreasureAbilityService.ActivationResult result =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.PEACH_SWORD_THUNDER,
                            caster.m_21205_(),
                            target
                    );
            helper.m_246336_(
                    result.success(),
                    "桃木引雷 must activate for the prepared player target; message=" +
                            result.messageKey()
            );
            // The shared exact-spell-damage assertion compares this cow's health loss with the
            // full-scaling value.
            TreasureDualAbilityGameTests.assertExactSpellDamage(
                    helper,
                    target,
                    healthBefore,
                    expected,
                    "桃木引雷 base 4 player hit"
            );
            // Qi must fall by exactly the ability's own qiCost, so a repeated or skipped charge
            // shows up as a mismatch.
            helper.m_246336_(
                    data.getCurrentQi() ==
                            qiBefore - TreasureAbility.PEACH_SWORD_THUNDER.qiCost(),
                    "桃木引雷 must still charge exactly one six-Qi activation"
            );
            helper.m_177412_();
        } finally {
            // Runs on success and on failure so the cow and player never leak into later tests in
            // the batch.
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Checks that an active imbue adds one capped bonus and Slowness to each body in a 桃木引雷
     * volley, and that an expired imbue adds neither.
     */
    @GameTest(
            m_177043_ = PEACH_SWORD_PLAYER_SCALING_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 120
    )
    public static void peachSwordImbueAddsOnceToEveryVolleyHitAndExpiredAddsNothing(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                12,
                3,
                9
        );
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "peach-own-imbue"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:peach_own_imbue_player"
        );
        // Three cows stand side by side at x = 9, z = 5, 6 and 7, with the caster aimed at the
        // centre one, so a single volley can reach all three.
        Cow left = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(9, 3, 5),
                "teldavo_gametest:peach_own_imbue_left"
        );
        Cow centre = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(9, 3, 6),
                "teldavo_gametest:peach_own_imbue_centre"
        );
        Cow right = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(9, 3, 7),
                "teldavo_gametest:peach_own_imbue_right"
        );
        // Stays null until the second phase spawns it, which lets the finally block tell whether
        // there is anything to discard.
        Cow expired = null;
        TreasureDualAbilityGameTests.prepareLightningScalingPlayer(helper, caster);
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        // Aims at the centre cow's mid-height rather than its feet, since the three-argument
        // activate below passes no explicit target.
        aimAtBodyCenter(caster, centre);
        float scaledBase = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.LIGHTNING_ARC,
                4.0F
        );
        // The imbued amount is the fully scaled base plus the realm-capped final-damage bonus
        // computed from that same base with the two 3.0 arguments. Each volley target must lose
        // exactly this sum.
        float expectedImbued = scaledBase +
                SpellBalanceTable.realmCappedFinalDamageBonus(caster, scaledBase, 3.0D, 3.0D);
        float[] before = {left.m_21223_(), centre.m_21223_(), right.m_21223_()};
        // Reading the clock through the handler's shared game time keeps the expiry on the same
        // time base the ability checks. Expiry 80 ticks ahead keeps the imbue active for this
        // activation.
        long now = PeachSwordStormImbueHandler.sharedGameTime(caster);
        StormImbueState.setImbueExpiry(sword, now + 80L);
        try {
            TreasureAbilityService.ActivationResult imbued =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.PEACH_SWORD_THUNDER,
                            sword
                    );
            helper.m_246336_(
                    imbued.success(),
                    "An imbued 桃木引雷 volley must activate; message=" +
                            imbued.messageKey()
            );
            Cow[] targets = {left, centre, right};
            // Each target is checked against its own captured health, so one cow taking two hits
            // or missing the bonus fails only for its own index.
            for (int index = 0; index < targets.length; index++) {
                assertExactDamage(
                        helper,
                        targets[index],
                        before[index],
                        expectedImbued,
                        "雷引附身 桃木引雷 target " + index
                );
                // An amplifier of 4 is Slowness V, because effect amplifiers count from zero.
                helper.m_246336_(
                        targets[index].m_21023_(MobEffects.f_19597_)
                                && targets[index]
                                .m_21124_(MobEffects.f_19597_)
                                .m_19564_() == 4,
                        "Every admitted volley body must receive exactly the imbue's " +
                                "Slowness V"
                );
            }

            // Removing the volley cows leaves a single fresh body in the centre spot for the
            // expired-imbue cast, so no stale target can take that hit.
            left.m_146870_();
            centre.m_146870_();
            right.m_146870_();
            expired = TreasureDualAbilityGameTests.highHealthCow(
                    helper,
                    level,
                    new BlockPos(9, 3, 6),
                    "teldavo_gametest:peach_expired_own_imbue"
            );
            aimAtBodyCenter(caster, expired);
            // Expire the imbue by setting its expiry to the current shared game time.
            StormImbueState.setImbueExpiry(
                    sword,
                    PeachSwordStormImbueHandler.sharedGameTime(caster)
            );
            // Health is captured after the cow spawns and just before the lapsed cast, so only
            // that cast's damage is measured.
            float expiredBefore = expired.m_21223_();
            TreasureAbilityService.ActivationResult lapsed =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.PEACH_SWORD_THUNDER,
                            sword
                    );
            helper.m_246336_(
                    lapsed.success(),
                    "桃木引雷 itself remains usable after the imbue expires"
            );
            // With the imbue lapsed, the expected loss falls back to the plain scaled base with no
            // bonus added.
            assertExactDamage(
                    helper,
                    expired,
                    expiredBefore,
                    scaledBase,
                    "Expired 雷引附身 桃木引雷"
            );
            // No Slowness at all proves the expired imbue applied neither its bonus nor its
            // paralysis.
            helper.m_246336_(
                    !expired.m_21023_(MobEffects.f_19597_),
                    "An expired imbue must add neither damage nor paralysis to " +
                            "its own ability"
            );
            helper.m_177412_();
        } finally {
            // Discards every cow again, including ones already removed above, because a failed
            // assertion may have left the first three alive.
            left.m_146870_();
            centre.m_146870_();
            right.m_146870_();
            if (expired != null) {
                expired.m_146870_();
            }
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Checks that the delayed second pursuit hit still uses the damage computed at cast time after
     * the caster's stats and held sword have been stripped.
     */
    @GameTest(
            m_177043_ = STORM_RIFT_PLAYER_SCALING_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void stormRiftPlayerDamageUsesCastTimeFullLightningSpellScaling(
            GameTestHelper helper
    ) {
        // The fixture is built before the sequence starts, so its spawned entities and expected
        // values exist when the first step runs.
        StormScalingFixture fixture = prepareStormScalingFixture(helper);
        // The sequence casts and strips the caster on the first step, waits three ticks, checks
        // the deferred hit on the second cow, then cleans up and logs. Each checking step wraps
        // its assertion so the fixture is still removed if that assertion fails.
        helper.m_177425_()
                .m_177562_(() -> runWithFailureCleanup(() -> castStormScalingAtTickZero(helper, fixture), fixture::cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> TreasureDualAbilityGameTests.assertExactSpellDamage(
                        helper,
                        fixture.secondTarget(),
                        fixture.secondHealthBefore(),
                        fixture.castTimeExpected(),
                        "雷霆附身 雷霆追獵 player deferred snapshot"
                ), fixture::cleanup))
                .m_177562_(fixture::cleanup)
                .m_177562_(() -> LOGGER.info(
                        "Q4 GameTest PASS: stormriftplayerdamageusescasttimefulllightningspellscaling"
                ))
                .m_177543_();
    }

    /**
     * An NPC version of the pursuit. It checks that every one of four hits carries the imbue bonus
     * taken at cast time, leaves the floor untouched and sends no extra Lightning Arc visual, and
     * that an expired cast stays plain.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 140
    )
    public static void stormRiftImbueAddsOnceToEveryNpcPursuitHitWithoutTerrainDamage(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                19,
                4,
                8
        );
        // The caster is a wandering-cultivator NPC at x = 5. The four cows sit at x = 8, 11, 14
        // and 17, three blocks apart in one row, so each pursuit hop has one obvious next body.
        WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(
                helper,
                level,
                new BlockPos(5, 3, 6)
        );
        Cow first = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(8, 3, 6),
                "teldavo_gametest:storm_own_imbue_first"
        );
        Cow second = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(11, 3, 6),
                "teldavo_gametest:storm_own_imbue_second"
        );
        Cow third = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(14, 3, 6),
                "teldavo_gametest:storm_own_imbue_third"
        );
        Cow fourth = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(17, 3, 6),
                "teldavo_gametest:storm_own_imbue_fourth"
        );
        // The plain peach sword is a second, cross-tier source that is imbued too. Holding it
        // later tests that a live imbue on a different sword cannot feed an in-flight or unimbued
        // pursuit.
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        ItemStack crossTierSword = new ItemStack(ModItems.PEACH_SWORD.get());
        owner.m_8061_(EquipmentSlot.MAINHAND, sword);
        // Gives the NPC a large combat Qi pool so that cost never blocks either activation in this
        // test.
        owner.setCombatQiForGameTest(2_000L, 2_000L);
        TreasureDualAbilityGameTests.face(owner, first);
        StormImbueState.setImbueExpiry(
                sword,
                PeachSwordStormImbueHandler.sharedGameTime(owner) + 100L
        );
        StormImbueState.setImbueExpiry(
                crossTierSword,
                PeachSwordStormImbueHandler.sharedGameTime(owner) + 100L
        );

        // Opens a probe that counts Lightning Arc visual emissions for the owner. It must be
        // closed through cleanup, which every exit path runs.
        LightningArcVisualPacket.DeliveryProbe flourishVisuals =
                LightningArcVisualPacket.openDeliveryProbeForGameTest(owner);
        // Pursuit hits use base 5 with full Lightning Arc scaling plus the realm-capped bonus with
        // arguments 4.0 and 4.0, unlike the peach strike's base 4 and 3.0 arguments.
        float scaledBase = SpellScalingHelper.scaledDamageFloat(
                owner,
                Spell.LIGHTNING_ARC,
                5.0F
        );
        float expected = scaledBase + SpellBalanceTable.realmCappedFinalDamageBonus(
                owner,
                scaledBase,
                4.0D,
                4.0D
        );
        Cow[] targets = {first, second, third, fourth};
        // Arrays are used here because the sequence lambdas can only capture effectively final
        // locals, and these slots are filled in a later step.
        Cow[] expiredTargets = new Cow[2];
        float[] expiredBefore = new float[2];
        float[] before = {
                first.m_21223_(),
                second.m_21223_(),
                third.m_21223_(),
                fourth.m_21223_()
        };
        // Positions one block below each cow are turned into absolute coordinates now so the final
        // step can check that those blocks have not been changed.
        BlockPos[] floors = {
                helper.m_177449_(new BlockPos(8, 2, 6)),
                helper.m_177449_(new BlockPos(11, 2, 6)),
                helper.m_177449_(new BlockPos(14, 2, 6)),
                helper.m_177449_(new BlockPos(17, 2, 6))
        };
        // Shared cleanup closes the probe and discards the owner, the original cows and any
        // expired-phase cows that were spawned. It runs on a failure in any step and always on the
        // last step.
        Runnable cleanup = () -> {
            flourishVisuals.close();
            owner.m_146870_();
            for (Cow target : targets) {
                target.m_146870_();
            }
            for (Cow target : expiredTargets) {
                if (target != null) {
                    target.m_146870_();
                }
            }
        };
        // The pursuit lands its hits three ticks apart, at ticks 0, 3, 6 and 9. Each step checks
        // that tick's target and then that every later target is still untouched.
        helper.m_177425_()
                .m_177562_(() -> runWithFailureCleanup(() -> {
                    TreasureAbilityService.ActivationResult result =
                            TreasureAbilityService.activate(
                                    owner,
                                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                                    sword,
                                    first
                            );
                    helper.m_246336_(
                            result.success(),
                            "An NPC's imbued 雷霆追獵 must activate; message=" +
                                    result.messageKey()
                    );
                    // The primary is hit on the cast tick itself, which is why its damage can be
                    // checked in the same step as the activation.
                    assertExactDamage(
                            helper,
                            first,
                            before[0],
                            expected,
                            "雷霆附身 雷霆追獵 primary"
                    );
                    // Index 1 onwards covers the three delayed targets, none of which may be hit
                    // yet on the cast tick.
                    assertStillUntouched(helper, targets, before, 1);
                    // Expire and swap out the source sword before the delayed hits land;
                    // they must still use the snapshot taken at cast time.
                    StormImbueState.setImbueExpiry(
                            sword,
                            PeachSwordStormImbueHandler.sharedGameTime(owner)
                    );
                    // The swap happens after the expiry above, so the delayed hits see both an
                    // expired source sword and a different, still-imbued sword in hand.
                    owner.m_8061_(EquipmentSlot.MAINHAND, crossTierSword);
                }, cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> {
                    assertExactDamage(
                            helper,
                            second,
                            before[1],
                            expected,
                            "雷霆附身 雷霆追獵 delayed hit 1"
                    );
                    // After the second hit, only indices 2 and 3 must still be untouched.
                    assertStillUntouched(helper, targets, before, 2);
                }, cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> {
                    assertExactDamage(
                            helper,
                            third,
                            before[2],
                            expected,
                            "雷霆附身 雷霆追獵 delayed hit 2"
                    );
                    assertStillUntouched(helper, targets, before, 3);
                }, cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> {
                    assertExactDamage(
                            helper,
                            fourth,
                            before[3],
                            expected,
                            "雷霆附身 雷霆追獵 delayed hit 3"
                    );
                    // Every pursuit body must carry exactly one Slowness V, and the block under
                    // each body must still be the one the corridor placed there.
                    for (int index = 0; index < targets.length; index++) {
                        helper.m_246336_(
                                targets[index].m_21023_(MobEffects.f_19597_)
                                        && targets[index]
                                        .m_21124_(MobEffects.f_19597_)
                                        .m_19564_() == 4,
                                "Every pursuit body must receive the shared " +
                                        "Slowness V once"
                        );
                        helper.m_246336_(
                                level.m_8055_(floors[index]).m_60713_(Blocks.f_50069_),
                                "Imbued 雷霆追獵 must never invoke the true-spell " +
                                        "terrain flourish"
                        );
                    }
                    // A count of zero means the imbued pursuit sent none of the separate Lightning
                    // Arc visuals the probe counts.
                    helper.m_246336_(
                            flourishVisuals.emissionCount() == 0,
                            "Imbued 雷霆追獵 must emit no extra Lightning Arc flourish; " +
                                    "its four authoritative Storm Rift segments are " +
                                    "the only visuals"
                    );

                    // Clears the first four cows so the expired cast can only find the two fresh
                    // bodies spawned at the first two spots.
                    for (Cow target : targets) {
                        target.m_146870_();
                    }
                    expiredTargets[0] = TreasureDualAbilityGameTests.highHealthCow(
                            helper,
                            level,
                            new BlockPos(8, 3, 6),
                            "teldavo_gametest:storm_unimbued_snapshot_primary"
                    );
                    expiredTargets[1] = TreasureDualAbilityGameTests.highHealthCow(
                            helper,
                            level,
                            new BlockPos(11, 3, 6),
                            "teldavo_gametest:storm_unimbued_snapshot_delayed"
                    );
                    // Health is captured before the expired cast so the loss of each fresh cow can
                    // be measured against it.
                    expiredBefore[0] = expiredTargets[0].m_21223_();
                    expiredBefore[1] = expiredTargets[1].m_21223_();
                    // The NPC faces the new primary and holds the thunderstruck sword again. The
                    // expiry is then set to the current shared time, which counts as lapsed, as in
                    // the earlier expired phase.
                    TreasureDualAbilityGameTests.face(owner, expiredTargets[0]);
                    owner.m_8061_(EquipmentSlot.MAINHAND, sword);
                    StormImbueState.setImbueExpiry(
                            sword,
                            PeachSwordStormImbueHandler.sharedGameTime(owner)
                    );
                    // The plain cast must still succeed. Its primary loses only the scaled base,
                    // with no bonus and no Slowness, and no flourish is emitted.
                    TreasureAbilityService.ActivationResult expired =
                            TreasureAbilityService.activate(
                                    owner,
                                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                                    sword,
                                    expiredTargets[0]
                            );
                    helper.m_246336_(
                            expired.success(),
                            "雷霆追獵 itself must remain usable after 雷霆附身 expires"
                    );
                    assertExactDamage(
                            helper,
                            expiredTargets[0],
                            expiredBefore[0],
                            scaledBase,
                            "Expired 雷霆附身 雷霆追獵"
                    );
                    helper.m_246336_(
                            !expiredTargets[0].m_21023_(MobEffects.f_19597_),
                            "An expired 雷霆附身 must add neither damage nor paralysis"
                    );
                    helper.m_246336_(
                            flourishVisuals.emissionCount() == 0,
                            "An expired 雷霆附身 must not emit a Lightning Arc flourish"
                    );
                    // Hold the still-imbued peach sword while the delayed hit of the
                    // unimbued cast lands.
                    owner.m_8061_(EquipmentSlot.MAINHAND, crossTierSword);
                }, cleanup))
                .m_177544_(3)
                .m_177562_(() -> {
                    // This last step uses try/finally rather than runWithFailureCleanup because
                    // cleanup must run whether its checks pass or fail.
                    try {
                        // Though the still-imbued peach sword is in hand when this delayed hit
                        // lands, the hit must match the unimbued cast-time value, the plain scaled
                        // base.
                        assertExactDamage(
                                helper,
                                expiredTargets[1],
                                expiredBefore[1],
                                scaledBase,
                                "Unimbued-at-cast 雷霆追獵 delayed snapshot"
                        );
                        helper.m_246336_(
                                !expiredTargets[1].m_21023_(MobEffects.f_19597_),
                                "A later imbued 桃木劍 swap must donate neither +3% nor paralysis"
                        );
                        helper.m_246336_(
                                flourishVisuals.emissionCount() == 0,
                                "The unimbued cast must remain free of Lightning Arc flourishes"
                        );
                    } finally {
                        cleanup.run();
                    }
                })
                .m_177543_();
    }

    /**
     * Checks that an active storm imbue on the held peach sword adds nothing to a different
     * treasure's attack.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void stormImbueNeverLeaksIntoUnrelatedTreasureDamage(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                12,
                4,
                8
        );
        WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(
                helper,
                level,
                new BlockPos(5, 3, 6)
        );
        Cow target = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(9, 3, 6),
                "teldavo_gametest:storm_unrelated_treasure_target"
        );
        // The peach sword in the main hand carries an active 100-tick imbue, while the fan item
        // passed to activate is a separate stack.
        ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
        ItemStack unrelated = new ItemStack(ModItems.AZURE_WIND_FAN.get());
        owner.m_8061_(EquipmentSlot.MAINHAND, sword);
        owner.setCombatQiForGameTest(2_000L, 2_000L);
        TreasureDualAbilityGameTests.face(owner, target);
        StormImbueState.setImbueExpiry(
                sword,
                PeachSwordStormImbueHandler.sharedGameTime(owner) + 100L
        );
        // The fan's expected damage is the realm-only flat value from base 4. Any storm bonus or
        // lightning scaling would push the loss past the epsilon.
        float expected = SpellBalanceTable.realmScaledFlatDamage(
                owner,
                4.0F
        );
        float healthBefore = target.m_21223_();
        try {
            TreasureAbilityService.ActivationResult result =
                    TreasureAbilityService.activate(
                            owner,
                            TreasureAbility.AZURE_WIND_FAN,
                            unrelated,
                            target
                    );
            helper.m_246336_(
                    result.success(),
                    "The unrelated carried treasure fixture must genuinely activate; " +
                            "message=" + result.messageKey()
            );
            assertExactDamage(
                    helper,
                    target,
                    healthBefore,
                    expected,
                    "Imbued-sword holder's unrelated 青風寶扇"
            );
            helper.m_246336_(
                    !target.m_21023_(MobEffects.f_19597_),
                    "An unrelated treasure must receive neither storm bonus nor paralysis"
            );
            helper.m_177412_();
        } finally {
            // Resets the fan handler's state before discarding the entities, so no leftover gust
            // state carries into later tests.
            AzureFanGustHandler.clearForGameTest();
            owner.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Checks that aim assist reaches a body at the sixteen-block limit, and that when no body is
     * in reach the cast fails without spending Qi.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void stormRiftPlayerAimAssistUsesSixteenBlockReachAndEmptyCastIsFree(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                23,
                5,
                7
        );
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "storm-hunt-sixteen-block-cone"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:storm_hunt_range_player"
        );
        // The in-range cow sits at x = 21. After it is discarded, the out-of-range cow goes one
        // block further along the same row at x = 22.
        Cow inRange = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(21, 3, 6),
                "teldavo_gametest:storm_hunt_range_inside"
        );
        Cow outsideRange = null;
        CultivationData data =
                TreasureDualAbilityGameTests.prepareLightningScalingPlayer(
                        helper,
                        caster
                );
        // The thunderstruck sword is not imbued here, so the expected hit is the plain fully
        // scaled base 5.
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        TreasureDualAbilityGameTests.face(caster, inRange);
        float expected = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.LIGHTNING_ARC,
                5.0F
        );
        float inRangeHealth = inRange.m_21223_();
        long qiBefore = data.getCurrentQi();
        try {
            // The three-argument activate relies on aim assist to pick the cow, so success proves
            // the sixteen-block acquisition.
            TreasureAbilityService.ActivationResult landed =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                            sword
                    );
            helper.m_246336_(
                    landed.success(),
                    "雷霆追獵 must aim-assist a body at the sixteen-block reach; message=" +
                            landed.messageKey()
            );
            TreasureDualAbilityGameTests.assertExactSpellDamage(
                    helper,
                    inRange,
                    inRangeHealth,
                    expected,
                    "雷霆追獵 sixteen-block primary"
            );
            helper.m_246336_(
                    data.getCurrentQi() ==
                            qiBefore - TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                    "The assisted cast must pay exactly one ten-Qi activation"
            );
            // Removing the first cow ensures the second cast has no body left in reach.
            inRange.m_146870_();

            outsideRange = TreasureDualAbilityGameTests.highHealthCow(
                    helper,
                    level,
                    new BlockPos(22, 3, 6),
                    "teldavo_gametest:storm_hunt_range_outside"
            );
            TreasureDualAbilityGameTests.face(caster, outsideRange);
            // Qi is read again after the successful cast so the failed cast's cost is measured on
            // its own.
            long qiAfterHit = data.getCurrentQi();
            float outsideHealth = outsideRange.m_21223_();
            TreasureAbilityService.ActivationResult empty =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                            sword
                    );
            // A failure, the no_target key, unchanged Qi and unchanged health must all hold
            // together. This shows an empty cone costs nothing and hits nothing.
            helper.m_246336_(
                    !empty.success()
                            && "message.teldavo_cultivation.treasure.no_target"
                            .equals(empty.messageKey())
                            && data.getCurrentQi() == qiAfterHit
                            && outsideRange.m_21223_() == outsideHealth,
                    "A body beyond sixteen blocks must leave the cone empty, " +
                            "spend zero Qi and deal zero damage; message=" +
                            empty.messageKey()
            );
            helper.m_177412_();
        } finally {
            inRange.m_146870_();
            if (outsideRange != null) {
                outsideRange.m_146870_();
            }
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Checks that a body whose box touches the sixteen-block sphere, while lying off the aim axis
     * and beyond reach, is neither acquired nor charged for.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void stormRiftRejectsOffAxisContactBeyondSixteenBlocks(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                24,
                5,
                10
        );
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "storm-hunt-contact-range"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:storm_hunt_contact_player"
        );
        Cow probe = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(8, 3, 6),
                "teldavo_gametest:storm_hunt_contact_probe"
        );
        CultivationData data =
                TreasureDualAbilityGameTests.prepareLightningScalingPlayer(
                        helper,
                        caster
                );
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        // Face +X and place the probe off-axis so one bounding-box corner lies
        // within sixteen blocks of the eye while the body itself lies beyond reach.
        caster.m_146922_(-90.0F);
        caster.m_5616_(-90.0F);
        caster.m_146926_(0.0F);
        Vec3 eye = caster.m_146892_();
        // The offset is 16.3 on X and 2.5 on Z at eye height. The horizontal distance to the
        // probe's position alone is about 16.49, beyond 16, while the nearest point of its box can
        // still fall inside.
        probe.m_7678_(eye.f_82479_ + 16.3D, eye.f_82480_, eye.f_82481_ + 2.5D, 0.0F, 0.0F);
        float healthBefore = probe.m_21223_();
        long qiBefore = data.getCurrentQi();
        try {
            // 256 is 16 squared, so this precondition confirms that the nearest point of the
            // bounding box lies inside the sixteen-block sphere. Without it the test would not
            // exercise the off-axis case.
            helper.m_246336_(
                    probe.m_20191_().m_272282_(eye) < 256.0D,
                    "The regression requires one AABB corner inside the cheap " +
                            "range sphere"
            );
            // Calls the acquisition directly, with a filter that admits only the probe, so a null
            // result isolates the reach rule from any other nearby entity.
            LightningArcHandler.AimAssistTarget acquired =
                    LightningArcHandler.acquireAimAssistTarget(
                            level,
                            caster,
                            16.0D,
                            candidate -> candidate == probe
                    );
            TreasureAbilityService.ActivationResult result =
                    TreasureAbilityService.activate(
                            caster,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                            sword
                    );
            // Null acquisition, a failed cast with no_target, unchanged Qi and unchanged health
            // must all hold together.
            helper.m_246336_(
                    acquired == null
                            && !result.success()
                            && "message.teldavo_cultivation.treasure.no_target"
                            .equals(result.messageKey())
                            && data.getCurrentQi() == qiBefore
                            && probe.m_21223_() == healthBefore,
                    "An off-axis selected contact beyond sixteen blocks must not " +
                            "acquire, pay or deal damage; message=" +
                            result.messageKey()
            );
            helper.m_177412_();
        } finally {
            probe.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Checks that pursuit hops go to the nearest unhit body, break distance ties by ascending
     * entity id, never revisit a body and stop after four contacts.
     */
    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 120
    )
    public static void stormRiftPursuitOrderIsNearestStableUniqueAndCappedAtFour(
            GameTestHelper helper
    ) {
        // The fixture places the primary at (9, 6) and two cows at (12, 4) and (12, 8), each √13 ≈
        // 3.61 from the primary. The fourth sits at (16, 4), four blocks from the lower-id cow, as
        // is the higher-id cow. A fifth cow at (19, 4) must never be hit.
        StormOrderFixture fixture = prepareStormOrderFixture(helper);
        // The cast happens on tick 0. Tick 2 confirms the first hop is still pending, and the hops
        // then land on ticks 3, 6 and 9, in id order through each distance tie, ending with the
        // cap check.
        helper.m_177425_()
                .m_177562_(() -> runWithFailureCleanup(() -> beginStormOrder(helper, fixture), fixture::cleanup))
                .m_177544_(2)
                .m_177562_(() -> runWithFailureCleanup(() -> helper.m_246336_(
                        fixture.lowerId().m_21223_() == fixture.health()[1],
                        "The first pursuit hop must remain pending through tick two"
                ), fixture::cleanup))
                .m_177544_(1)
                .m_177562_(() -> runWithFailureCleanup(() -> TreasureDualAbilityGameTests.assertExactSpellDamage(
                        helper,
                        fixture.lowerId(),
                        fixture.health()[1],
                        fixture.expected(),
                        "雷霆追獵 tick-3 lower-id nearest tie"
                ), fixture::cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> TreasureDualAbilityGameTests.assertExactSpellDamage(
                        helper,
                        fixture.higherId(),
                        fixture.health()[2],
                        fixture.expected(),
                        "雷霆追獵 tick-6 stable-id tie successor"
                ), fixture::cleanup))
                .m_177544_(3)
                .m_177562_(() -> runWithFailureCleanup(() -> assertStormOrderFinal(helper, fixture), fixture::cleanup))
                .m_177562_(fixture::cleanup)
                .m_177543_();
    }

    /**
     * Builds the scaling fixture: a player with an imbued thunderstruck sword aimed at the first
     * of two cows three blocks apart, plus expected values captured before any cast.
     */
    private static StormScalingFixture prepareStormScalingFixture(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                18,
                5,
                7
        );
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "storm-rift-scaling"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:storm_rift_scaling_player"
        );
        Cow first = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(8, 3, 6),
                "teldavo_gametest:storm_rift_scaling_first"
        );
        Cow second = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(11, 3, 6),
                "teldavo_gametest:storm_rift_scaling_second"
        );
        CultivationData data =
                TreasureDualAbilityGameTests.prepareLightningScalingPlayer(
                        helper,
                        caster
                );
        // Slot 0 is selected before the sword is stored, so the main-hand read in
        // castStormScalingAtTickZero returns this stack.
        caster.m_150109_().f_35977_ = 0;
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        caster.m_150109_().m_6836_(0, sword);
        // The imbue is 100 ticks ahead, so the cast-time expected value includes the realm-capped
        // bonus with arguments 4.0 and 4.0 on top of the scaled base 5.
        StormImbueState.setImbueExpiry(
                sword,
                PeachSwordStormImbueHandler.sharedGameTime(caster) + 100L
        );
        aimAtBodyCenter(caster, first);
        float scaledBase = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.LIGHTNING_ARC,
                5.0F
        );
        float expected = scaledBase + SpellBalanceTable.realmCappedFinalDamageBonus(
                caster,
                scaledBase,
                4.0D,
                4.0D
        );
        // The realm-only value from the same base 5 is the baseline that shows full lightning
        // scaling is in effect.
        float realmOnly = SpellBalanceTable.realmScaledFlatDamage(
                caster,
                5.0F
        );
        // Health and Qi are captured here so that later sequence steps can compare against values
        // from before the cast.
        return new StormScalingFixture(
                level,
                caster,
                first,
                second,
                data,
                expected,
                scaledBase,
                realmOnly,
                first.m_21223_(),
                second.m_21223_(),
                data.getCurrentQi()
        );
    }

    /**
     * Runs on tick 0. It casts, checks the primary hit and the single Qi charge, then strips the
     * caster so the deferred hit checked three ticks later must use the cast-time value.
     */
    private static void castStormScalingAtTickZero(
            GameTestHelper helper,
            StormScalingFixture fixture
    ) {
        // The precondition compares the scaled base rather than the bonus-inclusive total, so it
        // holds from lightning scaling alone.
        helper.m_246336_(
                fixture.scaledBase() > fixture.realmOnly() + SPELL_DAMAGE_EPSILON,
                "The storm-hunt fixture must make full lightning scaling exceed " +
                        "realm-only: full=" + fixture.castTimeExpected() +
                        ", realmOnly=" + fixture.realmOnly()
        );
        TreasureAbilityService.ActivationResult result =
                TreasureAbilityService.activate(
                        fixture.caster(),
                        TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                        fixture.caster().m_21205_()
                );
        helper.m_246336_(
                result.success(),
                "雷霆追獵 must activate for the prepared player; message=" +
                        result.messageKey()
        );
        TreasureDualAbilityGameTests.assertExactSpellDamage(
                helper,
                fixture.firstTarget(),
                fixture.firstHealthBefore(),
                fixture.castTimeExpected(),
                "雷霆附身 雷霆追獵 player first target"
        );
        // Uses the epsilon rather than exact equality, matching how the later damage check
        // measures the same cow.
        helper.m_246336_(
                Math.abs(
                        fixture.secondHealthBefore() -
                                fixture.secondTarget().m_21223_()
                ) < SPELL_DAMAGE_EPSILON,
                "The second pursuit contact must remain deferred on the cast tick"
        );
        helper.m_246336_(
                fixture.data().getCurrentQi() ==
                        fixture.qiBefore() -
                                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                "The whole 雷霆追獵 chain must charge exactly one ten-Qi activation"
        );

        // Mortal realm, no spirit root, zero spell power and an empty slot 0 together remove every
        // input that full scaling and the imbue could draw on live.
        fixture.data().setRealm(Realm.MORTAL);
        fixture.data().setSpiritRoot(SpiritRoot.NONE);
        fixture.data().setAttrSpellPower(0);
        fixture.caster().m_150109_().m_6836_(0, ItemStack.f_41583_);
        float liveAfterCast = SpellScalingHelper.scaledDamageFloat(
                fixture.caster(),
                Spell.LIGHTNING_ARC,
                5.0F
        );
        // Proves the stripping actually lowered the live value. Without it, a deferred hit
        // matching castTimeExpected would not show that a snapshot was used.
        helper.m_246336_(
                liveAfterCast < fixture.castTimeExpected() - SPELL_DAMAGE_EPSILON,
                "The post-cast mutation must lower the live value: castTime=" +
                        fixture.castTimeExpected() + ", live=" + liveAfterCast
        );
    }

    /**
     * Builds the ordering fixture. Its sword is not imbued, so each of the four hits should equal
     * the plain fully scaled base 5.
     */
    private static StormOrderFixture prepareStormOrderFixture(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(
                helper,
                level,
                3,
                21,
                3,
                9
        );
        ServerPlayer caster = TreasureDualAbilityGameTests.player(
                helper,
                level,
                "storm-hunt-stable-order"
        );
        GameTestEntityIsolationHooks.markFixture(
                helper,
                caster,
                "teldavo_gametest:storm_hunt_order_player"
        );
        Cow primary = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(9, 3, 6),
                "teldavo_gametest:storm_hunt_order_primary"
        );
        Cow lowerId = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(12, 3, 4),
                "teldavo_gametest:storm_hunt_order_lower_id"
        );
        Cow higherId = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(12, 3, 8),
                "teldavo_gametest:storm_hunt_order_higher_id"
        );
        Cow fourth = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(16, 3, 4),
                "teldavo_gametest:storm_hunt_order_fourth"
        );
        Cow cappedOut = TreasureDualAbilityGameTests.highHealthCow(
                helper,
                level,
                new BlockPos(19, 3, 4),
                "teldavo_gametest:storm_hunt_order_capped_out"
        );
        CultivationData data =
                TreasureDualAbilityGameTests.prepareLightningScalingPlayer(
                        helper,
                        caster
                );
        ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        TreasureDualAbilityGameTests.face(caster, primary);
        float expected = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.LIGHTNING_ARC,
                5.0F
        );
        // Indices 0 to 4 hold primary, lowerId, higherId, fourth and cappedOut, and the steps
        // index this array in that order.
        float[] health = {
                primary.m_21223_(),
                lowerId.m_21223_(),
                higherId.m_21223_(),
                fourth.m_21223_(),
                cappedOut.m_21223_()
        };
        return new StormOrderFixture(
                level,
                caster,
                primary,
                lowerId,
                higherId,
                fourth,
                cappedOut,
                data,
                sword,
                expected,
                health,
                data.getCurrentQi()
        );
    }

    private static void beginStormOrder(
            GameTestHelper helper,
            StormOrderFixture fixture
    ) {
        // Entity ids come from spawn order, so this guards the assumption that lowerId, higherId
        // and fourth rank in that order. The tie-break checks depend on it.
        helper.m_246336_(
                fixture.lowerId().m_19879_() < fixture.higherId().m_19879_()
                        && fixture.higherId().m_19879_() < fixture.fourth().m_19879_(),
                "The equal-distance fixtures must expose ascending stable entity ids"
        );
        TreasureAbilityService.ActivationResult result =
                TreasureAbilityService.activate(
                        fixture.caster(),
                        TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                        fixture.sword()
                );
        helper.m_246336_(
                result.success(),
                "The deterministic pursuit fixture must activate; message=" +
                        result.messageKey()
        );
        TreasureDualAbilityGameTests.assertExactSpellDamage(
                helper,
                fixture.primary(),
                fixture.health()[0],
                fixture.expected(),
                "雷霆追獵 tick-0 primary"
        );
        // On the cast tick only the primary may lose health. The others are compared exactly
        // against their captured values.
        helper.m_246336_(
                fixture.lowerId().m_21223_() == fixture.health()[1] &&
                        fixture.higherId().m_21223_() == fixture.health()[2] &&
                        fixture.fourth().m_21223_() == fixture.health()[3] &&
                        fixture.cappedOut().m_21223_() == fixture.health()[4],
                "Only the primary may be hit on the cast tick"
        );
    }

    /**
     * Final step at tick 9: the fourth unique body is hit, the fifth stays untouched because of
     * the four-contact cap, and the whole chain cost one activation.
     */
    private static void assertStormOrderFinal(
            GameTestHelper helper,
            StormOrderFixture fixture
    ) {
        TreasureDualAbilityGameTests.assertExactSpellDamage(
                helper,
                fixture.fourth(),
                fixture.health()[3],
                fixture.expected(),
                "雷霆追獵 tick-9 fourth unique target"
        );
        helper.m_246336_(
                fixture.cappedOut().m_21223_() == fixture.health()[4],
                "A fifth eligible enemy must remain untouched by the four-target cap"
        );
        helper.m_246336_(
                fixture.data().getCurrentQi() ==
                        fixture.qiBefore() -
                                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                "Four pursuit contacts must still cost exactly one activation"
        );
    }

    /**
     * Points the owner's eye at the target's vertical midpoint. The yaw is atan2(dz, dx) in
     * degrees minus 90, so a target straight along +X (dx > 0, dz = 0) gives yaw -90. The pitch is
     * negated, so a target above the eye gives a negative pitch.
     */
    private static void aimAtBodyCenter(
            LivingEntity owner,
            LivingEntity target
    ) {
        // Target position plus half its height gives the body centre, and subtracting the owner's
        // eye position gives the aim vector.
        Vec3 delta = target.m_20182_()
                .m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D)
                .m_82546_(owner.m_146892_());
        // Uses only the horizontal length for the pitch angle, so pitch depends on the height
        // difference over ground distance.
        double horizontal = Math.sqrt(
                delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_
        );
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal));
        // Applies the yaw through both yaw setters before the pitch, so body and head point the
        // same way.
        owner.m_146922_(yaw);
        owner.m_5616_(yaw);
        owner.m_146926_(pitch);
    }

    /**
     * Damage is the health drop since the snapshot. For example, with expected 6.0, one hit leaves
     * about 6.0 and passes, while a double hit leaves about 12.0 and fails, which is why the
     * message says exactly once.
     */
    private static void assertExactDamage(
            GameTestHelper helper,
            LivingEntity target,
            float healthBefore,
            float expectedDamage,
            String label
    ) {
        float actualDamage = healthBefore - target.m_21223_();
        helper.m_246336_(
                Math.abs(actualDamage - expectedDamage) < SPELL_DAMAGE_EPSILON,
                label + " must apply the expected amount exactly once; expected=" +
                        expectedDamage + ", actual=" + actualDamage
        );
    }

    /**
     * Checks every target from firstUntouched to the end of the array. For example, 2 checks
     * indices 2 and 3 of a four-cow row while skipping those already hit.
     */
    private static void assertStillUntouched(
            GameTestHelper helper,
            Cow[] targets,
            float[] before,
            int firstUntouched
    ) {
        for (int index = firstUntouched; index < targets.length; index++) {
            helper.m_246336_(
                    Math.abs(targets[index].m_21223_() - before[index]) <
                            SPELL_DAMAGE_EPSILON,
                    "A delayed pursuit target must remain untouched before its " +
                            "scheduled tick: " + index
            );
        }
    }

    /**
     * Runs the cleanup only when the assertion throws, then rethrows the same failure so the
     * sequence still fails. On success nothing is cleaned, so a later step must run the cleanup.
     */
    private static void runWithFailureCleanup(
            Runnable assertion,
            Runnable cleanup
    ) {
        try {
            assertion.run();
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Carries the storm scaling test's entities, data handle and pre-cast values across its
     * sequence steps. castTimeExpected includes the imbue bonus, while scaledBase and realmOnly
     * exist only for the precondition.
     */
    private record StormScalingFixture(
            ServerLevel level,
            ServerPlayer caster,
            Cow firstTarget,
            Cow secondTarget,
            CultivationData data,
            float castTimeExpected,
            float scaledBase,
            float realmOnly,
            float firstHealthBefore,
            float secondHealthBefore,
            long qiBefore
    ) {
        /**
         * Called from the final step of the scaling sequence, or when an earlier step fails.
         */
        private void cleanup() {
            firstTarget.m_146870_();
            secondTarget.m_146870_();
            // Player cleanup goes through the shared helper after both cows are discarded.
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Carries the ordering test's five cows, caster, sword, expected per-hit damage and pre-cast
     * health and Qi. The health array is only read after construction, in the index order primary
     * through cappedOut.
     */
    private record StormOrderFixture(
            ServerLevel level,
            ServerPlayer caster,
            Cow primary,
            Cow lowerId,
            Cow higherId,
            Cow fourth,
            Cow cappedOut,
            CultivationData data,
            ItemStack sword,
            float expected,
            float[] health,
            long qiBefore
    ) {
        /**
         * Removes all five cows and the caster once the order sequence has finished or a step fails.
         */
        private void cleanup() {
            primary.m_146870_();
            lowerId.m_146870_();
            higherId.m_146870_();
            fourth.m_146870_();
            cappedOut.m_146870_();
            // Runs for the ordering fixture on the final step or from runWithFailureCleanup. It
            // discards every cow whether or not the cow was hit.
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }
}
