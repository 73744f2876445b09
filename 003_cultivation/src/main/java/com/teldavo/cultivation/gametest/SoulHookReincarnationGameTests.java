/*
 * Game tests for the soul-and-reincarnation flow. They check that reincarnation resolves only from
 * Difu, and that the Difu death queue keeps one job per UUID. They also check that legacy reaper
 * fields are cleared and that an intact return restores flight, Qi and realm. The last case covers
 * how Soul Hook writes and restores flying speed. Every test builds its player with `soulPlayer`
 * from a fixed UUID and reads its data through `capability`. `cleanup` is always called once the
 * test is over, whether it passed or threw. Tests that finish later through a scheduled callback
 * clean up in `catch` on the direct path and in the callback's `finally`.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.PassiveSpellHandler;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SoulHookReincarnationGameTests {
    private static final String BATCH = "soulHookReincarnationBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance used by `closeSpeed`. The speeds under test are small values such as 0.0155, so
     * exact float equality is avoided.
     */
    private static final float SPEED_EPSILON = 1.0E-6F;

    private SoulHookReincarnationGameTests() {
    }

    /** Reincarnation is rejected while the soul is still outside Difu. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void reincarnation_rejected_outside_difu(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fixed UUID ending `c001` to `c005`, so queue or runtime state
        // keyed by UUID cannot carry over between tests.
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c001",
                "OutsideDifuReborn");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);
            // The player stays in the test's own level and never enters Difu, so resolving must
            // leave both pending and soul flags set and must not move it.
            ReincarnationManager.resolve(player, true);
            helper.m_246336_(data.isReincarnationPending() && data.isSoulState(),
                    "Reincarnation must be rejected until the soul has reached Difu");
            helper.m_246336_(player.m_284548_() == level,
                    "Rejected reincarnation must not teleport an overworld soul");
            helper.m_177412_();
        } finally {
            cleanup(player, level, null, List.of());
        }
    }

    /** Duplicate death delivery cannot enqueue more than one job for a UUID. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void direct_death_queue_is_uuid_idempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c002",
                "QueuedSoul");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            // Clearing the queue first makes the count of one reflect only this test's two calls.
            // The `finally` clears it again so later tests start with an empty queue.
            DifuDeathTransferQueue.clearForTest();
            helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(player),
                    "A dead cultivator soul must enter the direct Difu queue");
            // The second call must also return true: a repeat for the same UUID counts as
            // accepted, but adds no second job.
            helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(player),
                    "Re-enqueueing the same UUID must be accepted idempotently");
            helper.m_246336_(DifuDeathTransferQueue.pendingPlayerCountForTest() == 1,
                    "The direct Difu queue must contain exactly one job per player UUID");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            cleanup(player, level, null, List.of());
        }
    }

    /** Old death-choice state is retired and leaves no per-tick handlers behind. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 100)
    public static void legacy_reaper_state_is_retired(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c003",
                "LegacyReaperState");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setSoulDeathChoicePending(true);
            data.setSoulReaperPursuitEnabled(true);
            // A non-default reaper tick shows that clearing resets it to -1 rather than merely
            // leaving it unchanged.
            data.setNextReaperTick(12345);
            DifuDeathTransferQueue.clearLegacyDeathState(data);
            helper.m_246336_(!data.isSoulDeathChoicePending() && !data.isSoulReaperPursuitEnabled()
                            && data.getNextReaperTick() == -1,
                    "Loading an old death must retire every obsolete choice/reaper field");
            helper.m_246336_(SoulReaperOrderHandler.retiredPerTickHandlerCountForTest() == 0,
                    "The removed soul-reaper mechanism must leave zero per-tick handlers");
            helper.m_177412_();
        } finally {
            cleanup(player, level, null, List.of());
        }
    }

    /**
     * A reincarnation resolved from Difu with many loaded Difu entities must return
     * the soul intact to the overworld, and Difu must still be present after the
     * later chunk downgrade.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 220)
    public static void reincarnate_from_difu_mass_unload(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel difu = requireDifu(helper, origin);
        TestFakePlayer player = soulPlayer(helper, origin, "00000000-0000-0000-0000-00000050c004",
                "DifuMassUnload");
        List<Entity> difuMobs = new ArrayList<>();
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(100);
            // The reserve is captured before soul state is set, so the later exact-equality check
            // compares against the true pre-death amount.
            long reserveBeforeSoul = data.getCurrentQi();
            helper.m_246336_(reserveBeforeSoul == 100L,
                    "The intact-return fixture starts with a concrete usable Qi reserve");
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);

            // Difu position 64, 64 sits eight blocks above the height returned by
            // `difu.m_5736_()`. The grid of entities below is placed relative to this point.
            BlockPos difuPos = new BlockPos(64, difu.m_5736_() + 8, 64);
            player.m_8999_(difu, difuPos.m_123341_() + 0.5, difuPos.m_123342_(),
                    difuPos.m_123343_() + 0.5, 0, 0);
            helper.m_246336_(player.m_284548_() == difu,
                    "The mass-unload fixture must place the soul inside Difu");
            helper.m_246336_(data.isSpellEnabled(Spell.GHOST_FLIGHT)
                            && !data.isSpellEnabled(Spell.QI_FLIGHT)
                            && player.m_150110_().f_35936_
                            && player.m_150110_().f_35935_,
                    "Difu arrival must immediately use Ghost Flight while Qi Flight stays disabled");

            // Spawn a grid of Difu entities around the soul before requesting
            // intact reincarnation.
            for (int dx = -16; dx <= 16; dx += 8) {
                for (int dz = -16; dz <= 16; dz += 8) {
                    Entity mob = EntityType.f_20529_.m_20615_(difu);
                    if (mob == null) continue;
                    mob.m_7678_(difuPos.m_123341_() + dx + 0.5, difuPos.m_123342_(),
                            difuPos.m_123343_() + dz + 0.5, 0, 0);
                    if (difu.m_7967_(mob)) {
                        difuMobs.add(mob);
                    }
                }
            }
            helper.m_246336_(!difuMobs.isEmpty(),
                    "The fixture must load at least some Difu entities to unload");
            // Clear the flight abilities and send them, so the landing reconciler
            // has to force its own abilities update afterwards.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();

            // Intact return is a cross-dimension landing; the probe records the
            // abilities resyncs, filtered to this fixture's own UUID.
            List<PassiveSpellHandler.AbilitiesResync> landingResyncs;
            // The probe is closed right after `resolve`, so it records only resyncs caused by the
            // landing. `resyncsFor` keeps only this player's UUID.
            try (PassiveSpellHandler.AbilitiesResyncProbe probe =
                         PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
                ReincarnationManager.resolve(player, false);
                landingResyncs = probe.resyncsFor(player.m_20148_());
            }

            helper.m_246336_(landingResyncs.stream()
                            .anyMatch(PassiveSpellHandler.AbilitiesResync::forced),
                    "Intact return landing must still force an abilities resend "
                            + "through PassiveSpellHandler.reconcilePassiveFlightNow; a "
                            + "cross-dimension landing that skips it leaves the client "
                            + "unable to fly later");
            helper.m_246336_(player.m_284548_() == origin,
                    "Intact return from Difu must return the soul to the overworld");
            helper.m_246336_(!data.isReincarnationPending() && !data.isSoulState(),
                    "Intact return from Difu must clear soul state and the pending flag");
            helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT)
                            && data.isSpellEnabled(Spell.QI_FLIGHT)
                            && data.getCurrentQi() > 0L,
                    "Intact return preserves enabled Qi Flight and its usable reserve");
            helper.m_246336_(data.getCurrentQi() == reserveBeforeSoul,
                    "Intact return preserves the exact pre-soul Qi reserve; "
                            + "expected " + reserveBeforeSoul
                            + " but was " + data.getCurrentQi());
            helper.m_246336_(!data.hasSpell(Spell.GHOST_FLIGHT),
                    "Intact return retires soul-only Ghost Flight");
            helper.m_246336_(data.getRealm() == Realm.GOLDEN_CORE,
                    "Intact return must preserve the pre-death cultivation realm");
            // The flight toggle survives the return, yet the flight flags stay off, because Golden
            // Core is below the realm that flight needs.
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "Golden Core cannot use the Nascent Soul flight art "
                            + "merely because its toggle survives");

            // Regaining the qualifying realm later re-derives the ordinary passive
            // flight from the preserved toggle.
            data.setRealm(Realm.NASCENT_SOUL);
            // Raising the realm and reconciling directly shows that the preserved toggle alone
            // restores flight, with no relearn step.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, true, true);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "Regaining Nascent Soul must restore flight from the "
                            + "preserved toggle without relearning or re-enabling Qi Flight");
        } catch (RuntimeException | Error crash) {
            cleanup(player, origin, null, difuMobs);
            throw crash;
        }

        // After 100 ticks, check that Difu is still loaded, then clean up.
        helper.m_177425_().m_177546_(100, () -> {
            try {
                helper.m_246336_(origin.m_7654_().m_129880_(ModDimensions.DIFU) != null,
                        "Difu must survive the staggered post-reincarnation chunk downgrade");
            } finally {
                cleanup(player, origin, null, difuMobs);
            }
        }).m_177543_();
    }

    /**
     * Soul Hook's flying-speed CAS must not overwrite a speed written externally
     * after its own last write.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2, m_177042_ = 120)
    public static void soul_hook_speed_cas_preserves_latest_external_owner(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level,
                "00000000-0000-0000-0000-00000050c005", "SoulHookSpeedCas");
        WanderingCultivatorEntity fixtureCaster = null;
        try {
            // Adds the player to the level's player list only if it is absent, so the entity-id
            // lookup asserted next resolves to this exact object.
            if (!level.m_6907_().contains(player)) {
                level.m_8834_(player);
            }
            helper.m_246336_(level.m_6815_(player.m_19879_()) == player,
                    "The Soul Hook CAS target must be registered in the authoritative entity index");
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            // Soul Hook halves the speed it finds: 0.031 becomes 0.0155 here, and 0.041 becomes
            // 0.0205 later. Each base value is chosen so its half is easy to check.
            player.m_150110_().m_35943_(0.031F);
            fixtureCaster = hookCaster(helper, level, new BlockPos(2, 3, 1));
            helper.m_246336_(SoulHookHandler.start(fixtureCaster, player, false),
                    "The first Soul Hook speed-CAS fixture must start");
            helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.0155F),
                    "Soul Hook must project its initial movement suppression speed");
            // An outside write after the hook's own write. The hook must notice this drift on its
            // next tick.
            player.m_150110_().m_35943_(0.077F);
        } catch (RuntimeException | Error failure) {
            cleanup(player, level, fixtureCaster, List.of());
            throw failure;
        }
        // `fixtureCaster` is reassigned above, so the lambda captures this effectively final copy
        // instead.
        WanderingCultivatorEntity caster = fixtureCaster;
        // Waiting two ticks lets the hook run at least once after the external 0.077 write.
        helper.m_177306_(2, () -> {
            try {
                helper.m_246336_(SoulHookHandler.hasActiveTarget(player)
                                && !closeSpeed(player.m_150110_().m_35942_(), 0.077F),
                        "The next Soul Hook tick must reassert suppression after observing external drift");
                // Teardown after reassertion must give back the last external value, 0.077, not
                // the base value from before the hook started.
                SoulHookHandler.clearEntityRuntime(player);
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.077F),
                        "Cancelling after reassertion must restore the latest external speed");

                player.m_150110_().m_35943_(0.041F);
                helper.m_246336_(SoulHookHandler.start(caster, player, false),
                        "The second Soul Hook speed-CAS fixture must start");
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.0205F),
                        "The second Soul Hook fixture must establish a known last-written speed");
                // This write lands after the hook's last write, with no hook tick in between.
                // Immediate teardown must therefore see the mismatch and leave 0.089 in place.
                player.m_150110_().m_35943_(0.089F);
                SoulHookHandler.clearEntityRuntime(player);
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.089F),
                        "Immediate Soul Hook teardown must not overwrite a newer external speed");
            } finally {
                cleanup(player, level, caster, List.of());
            }
            helper.m_177412_();
        });
    }

    /**
     * Marks the test failed and then throws, so callers never get a null Difu level.
     */
    private static ServerLevel requireDifu(GameTestHelper helper, ServerLevel origin) {
        ServerLevel difu = origin.m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded on the GameTest server");
            throw new IllegalStateException("Missing Difu dimension");
        }
        return difu;
    }

    /**
     * Resets the fresh fake player's inventory, effects and motion, then centres it on relative
     * block (1, 3, 1). Tests therefore start from the same baseline.
     */
    private static TestFakePlayer soulPlayer(GameTestHelper helper, ServerLevel level, String uuid, String name) {
        TestFakePlayer player = new TestFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        // Clear any active effects.
        player.m_21219_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        var start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0, 0);
        return player;
    }

    /**
     * Builds a Nascent Soul wandering cultivator at a relative position to act as the hook caster.
     * It is made ephemeral for the test, and the test fails if the level refuses to add it.
     */
    private static WanderingCultivatorEntity hookCaster(
            GameTestHelper helper, ServerLevel level, BlockPos localPos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("The soul-hook caster NPC must be creatable");
            throw new IllegalStateException("Missing wandering cultivator entity type");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(level.m_7967_(npc),
                "The soul-hook caster NPC must enter the level");
        return npc;
    }

    /**
     * Turns an absent capability into a test failure plus an exception, so callers can use the
     * returned data without null checks.
     */
    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The soul fixture player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        return data;
    }

    private static boolean closeSpeed(float actual, float expected) {
        return Math.abs(actual - expected) <= SPEED_EPSILON;
    }

    /**
     * Clears Soul Hook runtime first, then discards the caster and any Difu entities not already
     * removed. It removes the player from its current level, and also from `origin` when that
     * differs and still lists the player. This covers a player left in Difu or returned to the
     * overworld. `caster` may be null and `difuMobs` may be empty.
     */
    private static void cleanup(TestFakePlayer player, ServerLevel origin,
                                WanderingCultivatorEntity caster, List<Entity> difuMobs) {
        SoulHookHandler.clearEntityRuntime(player);
        if (caster != null && !caster.m_213877_()) {
            caster.m_146870_();
        }
        for (Entity mob : difuMobs) {
            if (mob != null && !mob.m_213877_()) {
                mob.m_146870_();
            }
        }
        ServerLevel current = player.m_284548_();
        if (current.m_6907_().contains(player)) {
            current.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        if (origin != current && origin.m_6907_().contains(player)) {
            origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Fake player used by every test in this class. It routes the three-coordinate positioning
     * call through `m_7678_`, keeping its current `m_146908_` and `m_146909_` values.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }
}
