/*
 * Exercises the cultivation difficulty setting as one batch of game tests. It covers real pill use
 * and pity bonuses for every race and difficulty, zero-chance and guaranteed breakthrough rolls,
 * NBT persistence through clone and reincarnation, the difficulty packet under a server-forced
 * config, and scaling of ordinary and tribulation damage. Each test builds fresh players through
 * the player fixture and changes their CultivationData through the mod's own entry points.
 * Conditions go to m_246336_ with a message, and each test ends by calling pass. The packet test
 * overrides shared config and clears the override in a finally block, so later tests in the batch
 * run without a forced difficulty.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.network.SetCultivationDifficultyPacket;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the cultivation difficulty invariants through the real item, breakthrough,
 * attack-hook, packet, persistence and final health-mutation seams.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Difficulty1573GameTests {
    /**
     * Builds a standalone ServerPlayer in the test's level, so each call yields a separate player
     * with its own cultivation capability.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A random UUID per call keeps players distinct when one test creates several, as the
        // loops and the isolation test do.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "Difficulty1573"));
        // Gives the player a ServerGamePacketListenerImpl over a new serverbound Connection,
        // stored in f_8906_.
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(),
                new Connection(PacketFlow.SERVERBOUND), player);
        try {
            // The field is looked up reflectively by its runtime name and set to zero, so the
            // fixture has no spawn protection; the hurt-pipeline checks depend on damage landing
            // at once.
            Field spawnInvulnerableTime = ObfuscationReflectionHelper.findField(
                    ServerPlayer.class, "f_8921_");
            spawnInvulnerableTime.setInt(player, 0);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Cannot clear fixture spawn protection", exception);
        }
        return player;
    }

    /**
     * Logs the test name and then calls m_177412_; every test calls this as its last step.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("Difficulty1573 PASS {}", name);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "difficulty1573Batch")
    public static void allRacesActualPillsAndPity(GameTestHelper helper) {
        for (Race race : Race.values()) {
            for (CultivationDifficulty difficulty : CultivationDifficulty.values()) {
                ServerPlayer player = player(helper);
                CultivationData data = CultivationCapability.get(player).orElseThrow();
                data.setRace(race);
                data.setRealm(Realm.QI_REFINING);
                data.setQiLayer(25L);
                data.progression().selectRoutes("endless_qi", "human");
                data.setCultivationDifficulty(difficulty);
                // Per-pill and per-failure bonus expected for each difficulty; for example, on
                // HARD each of the three attempts adds 5, giving 5, 10 and 15.
                int step = switch (difficulty) {
                    case EASY -> 0;
                    case NORMAL -> 10;
                    case HARD -> 5;
                    case INFERNO -> 1;
                };

                // Each attempt uses one real pill and records one failed roll, so after attempt n
                // both bonuses must equal n times step.
                for (int attempt = 1; attempt <= 3; ++attempt) {
                    // A fresh stack of two is made each time, so a count of 1 afterwards proves
                    // the item use consumed exactly one pill.
                    ItemStack stack = new ItemStack((ItemLike) ModItems.QI_GATHERING_PILL.get(), 2);
                    stack.m_41720_().m_5922_(stack, helper.m_177100_(), player);
                    helper.m_246336_(stack.m_41613_() == 1
                            && BreakthroughChance.pillBonus(data) == attempt * step,
                            "Real pill consumes once and follows selected difficulty");
                    data.progression().failedRoll();
                    helper.m_246336_(BreakthroughChance.failureBonus(data) == attempt * step,
                            "Pity follows same step");
                }
                // Three pills plus three failures add 6 steps to the base; for NORMAL that is base
                // plus 60, and 15 more is added before clamping.
                double expected = BreakthroughChance.base(data, true) + 6 * step;
                if (difficulty == CultivationDifficulty.EASY) {
                    expected = 100.0D;
                } else {
                    // NORMAL adds 15, INFERNO subtracts 15 and HARD adds nothing, then the sum is
                    // clamped to 0..95; for example, INFERNO gives base + 6 - 15, and 0 if that is
                    // negative.
                    expected = Math.max(0.0D, Math.min(95.0D, expected
                            + (difficulty == CultivationDifficulty.NORMAL ? 15
                            : difficulty == CultivationDifficulty.INFERNO ? -15 : 0)));
                }
                helper.m_246336_(BreakthroughChance.total(data) == expected,
                        "Saved endless route uses difficulty chance");
                // 150 extra pills push every non-Easy total far past the cap, so the next check
                // sees only the clamp.
                for (int pill = 0; pill < 150; ++pill) {
                    data.progression().addPill();
                }
                // Compared with exact equality, so the cap must come out as exactly 100 for EASY
                // and 95 for every other difficulty.
                helper.m_246336_(BreakthroughChance.total(data) == (
                        difficulty == CultivationDifficulty.EASY ? 100 : 95),
                        "Exact difficulty cap");
            }
        }
        pass(helper, "allRacesActualPillsAndPity");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "difficulty1573Batch")
    public static void zeroChanceStillEarnsPityAndEasyOnlyGuaranteesRoll(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setQiLayer(1000L);
        data.setCultivationDifficulty(CultivationDifficulty.INFERNO);
        // A high qi layer on INFERNO drives the computed chance down to exactly zero.
        helper.m_246336_(BreakthroughChance.total(data, true) == 0.0D,
                "Inferno can start at zero");
        // A failed roll must not credit a failure at once; the pity credit is expected only after
        // the breakthrough animation runs.
        helper.m_246336_(!BreakthroughAdmission.roll(player, data, true)
                && data.progression().failures() == 0,
                "Zero-chance failure is deferred");
        // Sixty END-phase player ticks are fed to the animation handler, after which exactly one
        // failure must have been recorded.
        for (int tick = 0; tick < 60; ++tick) {
            BreakthroughAnimationHandler.tick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
        }
        helper.m_246336_(data.progression().failures() == 1,
                "Failure credit arrives after animation");

        data.setCultivationDifficulty(CultivationDifficulty.EASY);
        // On EASY, roll is repeated 100 times and must succeed on every attempt.
        for (int attempt = 0; attempt < 100; ++attempt) {
            helper.m_246336_(BreakthroughAdmission.roll(player, data, true),
                    "Easy always wins actual random roll");
        }
        // The fixture player carries no breakthrough materials, so ready must stay false even on
        // EASY; the guarantee covers only the roll.
        data.setRealm(Realm.SOUL_FORMATION);
        data.setSubStage(SubStage.PEAK);
        helper.m_246336_(!BreakthroughAdmission.ready(player, data),
                "Easy still requires breakthrough materials");
        pass(helper, "zeroChanceStillEarnsPityAndEasyOnlyGuaranteesRoll");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "difficulty1573Batch")
    public static void persistenceCloneReincarnationAndOldSaves(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // A freshly constructed CultivationData must default to HARD.
        helper.m_246336_(data.getCultivationDifficulty() == CultivationDifficulty.HARD,
                "Old/new default Hard");
        data.setCultivationDifficulty(CultivationDifficulty.NORMAL);
        // Sets a personal preference of NORMAL and a forced difficulty of inferno, so the two
        // values can be told apart after each step.
        data.setForcedCultivationDifficulty("inferno");

        CultivationData loaded = new CultivationData();
        // Round-trips through NBT, then copyFrom, then resetForNewLifePreservingPreferences; the
        // forced INFERNO must survive all three.
        loaded.deserializeNBT(data.serializeNBT());
        CultivationData clone = new CultivationData();
        clone.copyFrom(loaded);
        clone.resetForNewLifePreservingPreferences();
        helper.m_246336_(clone.getCultivationDifficulty() == CultivationDifficulty.INFERNO
                && clone.isCultivationDifficultyForced(), "Lock survives sync/clone/reincarnation");
        // An empty forced id lifts the lock, and the stored NORMAL preference must come back.
        clone.setForcedCultivationDifficulty("");
        helper.m_246336_(clone.getCultivationDifficulty() == CultivationDifficulty.NORMAL,
                "Personal preference survives lock");

        // The reused instance still holds NORMAL and a forced INFERNO; an empty tag must reset
        // both to the defaults rather than keep them.
        loaded.deserializeNBT(new CompoundTag());
        helper.m_246336_(loaded.getCultivationDifficulty() == CultivationDifficulty.HARD
                && !loaded.isCultivationDifficultyForced(), "Legacy save has no accidental Easy mode");
        CompoundTag bad = data.serializeNBT();
        // Unknown ids under both keys must fall back to HARD with no force, the same result as a
        // tag missing both keys.
        bad.m_128359_("CultivationDifficulty", "invalid");
        bad.m_128359_("ForcedCultivationDifficulty", "invalid");
        loaded.deserializeNBT(bad);
        helper.m_246336_(loaded.getCultivationDifficulty() == CultivationDifficulty.HARD
                && !loaded.isCultivationDifficultyForced(), "Invalid persisted id fails to Hard");
        pass(helper, "persistenceCloneReincarnationAndOldSaves");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "difficulty1573Batch")
    public static void packetAuthorityAndPlayerIsolation(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        ServerPlayer other = player(helper);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            // An empty force value means no server lock, so personal requests go through apply.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE, "");
            helper.m_246336_(SetCultivationDifficultyPacket.apply(player, "normal"),
                    "Personal request accepted");
            // An unrecognised difficulty name must be rejected and leave the earlier NORMAL choice
            // in place.
            helper.m_246336_(!SetCultivationDifficultyPacket.apply(player, "forged")
                    && data.getCultivationDifficulty() == CultivationDifficulty.NORMAL,
                    "Invalid request cannot mutate");
            // The second fixture player must still be at the HARD default after the first player's
            // changes.
            helper.m_246336_(CultivationCapability.get(other).orElseThrow()
                    .getCultivationDifficulty() == CultivationDifficulty.HARD,
                    "No cross-player write");

            // With the server forcing inferno, a request for easy must return false, and the
            // player's effective difficulty must read INFERNO.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE, "inferno");
            helper.m_246336_(!SetCultivationDifficultyPacket.apply(player, "easy")
                    && data.getCultivationDifficulty() == CultivationDifficulty.INFERNO,
                    "Server override rejects forged lower difficulty");
            ModCommonConfig.overrideForGameTest(ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE, "");
            // Clearing the config alone is not checked; this snapshot call reapplies the config to
            // data, after which the NORMAL preference and unforced state must show.
            CapabilityEvents.applySpellTerrainRuleSnapshot(data);
            helper.m_246336_(data.getCultivationDifficulty() == CultivationDifficulty.NORMAL
                    && !data.isCultivationDifficultyForced(), "Unlock restores personal preference");

            // Encodes and decodes one packet through a heap buffer; finally releases the buffer
            // even when a check throws.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SetCultivationDifficultyPacket.encode(new SetCultivationDifficultyPacket("easy"), buffer);
                helper.m_246336_(SetCultivationDifficultyPacket.decode(buffer)
                        .difficulty().equals("easy"), "Packet codec");
            } finally {
                buffer.release();
            }
        } finally {
            // Passing null drops the test override for the next tests, whether or not a check
            // inside the try failed.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE, null);
        }
        pass(helper, "packetAuthorityAndPlayerIsolation");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "difficulty1573Batch")
    public static void actualDamageAndTribulationNeverDoubleScale(GameTestHelper helper) {
        for (CultivationDifficulty difficulty : CultivationDifficulty.values()) {
            for (boolean thunder : new boolean[] {false, true}) {
                ServerPlayer player = player(helper);
                CultivationData data = CultivationCapability.get(player).orElseThrow();
                data.setCultivationDifficulty(difficulty);
                // Qi, identity and body defense are set to the same values for every case, so only
                // difficulty and damage source vary between iterations.
                data.setCurrentQi(0L);
                data.setIdentityId("farmer");
                data.setBodyDefenseEnabled(false);
                DamageSource source = thunder
                        ? TribulationHandler.createTribulationSource(helper.m_177100_())
                        : player.m_269291_().m_269264_();
                // Tribulation damage scales 0.25, 0.5, 1.0 or 1.5 from EASY to INFERNO; other
                // damage is halved on EASY only; INFERNO thunder turns 4 into 6.
                float scale = thunder
                        ? (difficulty == CultivationDifficulty.EASY ? 0.25F
                        : difficulty == CultivationDifficulty.NORMAL ? 0.5F
                        : difficulty == CultivationDifficulty.HARD ? 1.0F : 1.5F)
                        : (difficulty == CultivationDifficulty.EASY ? 0.5F : 1.0F);
                LivingDamageEvent event = new LivingDamageEvent(player, source, 4.0F);
                // Calling the handler directly checks the scale in isolation before the full hurt
                // path is exercised.
                FinalHealthDamageHandler.onLivingDamage(event);
                helper.m_246336_(Math.abs(event.getAmount() - 4.0F * scale) < 0.001F,
                        "Ordered final-health seam scales exactly once");
                // Full health and a zeroed f_19802_ let each case start at 20 with a fresh hit
                // landing.
                player.m_21153_(20.0F);
                player.f_19802_ = 0;
                player.m_6469_(source, 4.0F);
                // Health must drop by exactly one scaled amount; for INFERNO thunder, 20 - 6 = 14,
                // while scaling twice would leave 20 - 9 = 11.
                helper.m_246336_(Math.abs(player.m_21223_() - (20.0F - 4.0F * scale)) < 0.01F,
                        "Actual hurt pipeline damage " + difficulty + " thunder="
                        + thunder + " health=" + player.m_21223_());
            }
        }
        // A pig hit with the same kind of source checks that the handler leaves damage to
        // non-player entities at the unscaled 4.
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        LivingDamageEvent mobEvent = new LivingDamageEvent(pig, pig.m_269291_().m_269264_(), 4.0F);
        FinalHealthDamageHandler.onLivingDamage(mobEvent);
        helper.m_246336_(mobEvent.getAmount() == 4.0F, "Non-player entities unaffected");
        pass(helper, "actualDamageAndTribulationNeverDoubleScale");
    }
}
