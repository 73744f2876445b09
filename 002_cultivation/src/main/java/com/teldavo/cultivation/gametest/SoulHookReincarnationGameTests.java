/*
 * Integration tests for Soul Hook and the Difu death and reincarnation flow. Each test builds a
 * fresh fake player with `soulPlayer`, gets its cultivation data through `capability` and sets
 * flags directly on it. It then drives the real handlers (`ReincarnationManager`,
 * `DifuDeathTransferQueue`, `SoulHookHandler`, `PassiveSpellHandler`) and checks the resulting
 * data, dimension and flight state. Every path ends in `cleanup`, which clears hook runtime state
 * and removes the player, any caster and any spawned mobs. The two longer tests split their checks
 * into deferred callbacks, so cleanup there runs inside those callbacks rather than in a plain
 * `finally`.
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

/** Integration coverage for Soul Hook and the Difu death/reincarnation data flow. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SoulHookReincarnationGameTests {
    /**
     * All tests share one batch name, so they are grouped together and can observe shared static
     * state such as the Difu queue.
     */
    private static final String BATCH = "soulHookReincarnationBatch";
    /**
     * Every test runs on this one structure template and places its entities relative to it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for comparing float walking speeds, so that a halved value such as 0.031 / 2
     * matches 0.0155 despite float rounding.
     */
    private static final float SPEED_EPSILON = 1.0E-6F;

    /**
     * Holds only static test methods, so instantiation is blocked.
     */
    private SoulHookReincarnationGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void reincarnation_rejected_outside_difu(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fixed UUID and name, so queue entries and per-player state from
        // one test cannot be mistaken for another's.
        TestFakePlayer player = soulPlayer(helper, level,
                "00000000-0000-0000-0000-00000050c001", "OutsideDifuReborn");
        try {
            var data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);

            // The player is still in the test's own level, not Difu, even though both pending and
            // ready are set; the assertions expect resolve to change nothing.
            ReincarnationManager.resolve(player, true);

            helper.m_246336_(data.isReincarnationPending() && data.isSoulState(),
                    "Reincarnation must be rejected until the soul has reached Difu");
            // Comparing the level by identity shows that no cross-dimension move happened during
            // the rejected resolve.
            helper.m_246336_(player.m_284548_() == level,
                    "Rejected reincarnation must not teleport an overworld soul");
            helper.m_177412_();
        } finally {
            cleanup(player, level, null, List.of());
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void direct_death_queue_is_uuid_idempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level,
                "00000000-0000-0000-0000-00000050c002", "QueuedSoul");
        try {
            var data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            // Clearing first keeps jobs left by other tests in the batch from inflating the count
            // checked below.
            DifuDeathTransferQueue.clearForTest();

            helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(player),
                    "A dead cultivator soul must enter the direct Difu queue");
            // The second enqueue of the same UUID must still return true rather than report a
            // failure, while adding no second job.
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

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void legacy_reaper_state_is_retired(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level,
                "00000000-0000-0000-0000-00000050c003", "LegacyReaperState");
        try {
            var data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setSoulDeathChoicePending(true);
            data.setSoulReaperPursuitEnabled(true);
            // A non-sentinel tick value makes the reset to -1 observable.
            data.setNextReaperTick(12_345);

            // One call is expected to reset all three legacy fields: choice pending, reaper
            // pursuit, and next reaper tick.
            DifuDeathTransferQueue.clearLegacyDeathState(data);

            helper.m_246336_(
                    !data.isSoulDeathChoicePending()
                            && !data.isSoulReaperPursuitEnabled()
                            && data.getNextReaperTick() == -1,
                    "Loading an old death must retire every obsolete choice/reaper field");
            // Besides the per-player fields, the reaper handler must report no registered per-tick
            // handlers at all.
            helper.m_246336_(SoulReaperOrderHandler.retiredPerTickHandlerCountForTest() == 0,
                    "The removed soul-reaper mechanism must leave zero per-tick handlers");
            helper.m_177412_();
        } finally {
            cleanup(player, level, null, List.of());
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 220)
    public static void reincarnate_from_difu_mass_unload(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        // Fails the test and throws if Difu is absent, so the rest of the method never runs with a
        // null level.
        ServerLevel difu = requireDifu(helper, origin);
        TestFakePlayer player = soulPlayer(helper, origin,
                "00000000-0000-0000-0000-00000050c004", "DifuMassUnload");
        // Collected so cleanup can discard exactly the mobs this test added, whether it passes or
        // crashes.
        List<Entity> difuMobs = new ArrayList<>();

        try {
            var data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            // Qi Flight is learned and enabled before death, so the later checks can show the
            // toggle surviving reincarnation.
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);

            BlockPos difuPos = new BlockPos(64, difu.m_5736_() + 8, 64);
            // Teleporting into Difu is the step expected to swap Qi Flight for Ghost Flight; the
            // next assertion checks that swap and both ability flags right away.
            player.m_8999_(difu, difuPos.m_123341_() + 0.5, difuPos.m_123342_(), difuPos.m_123343_() + 0.5,
                    0.0F, 0.0F);
            helper.m_246336_(player.m_284548_() == difu,
                    "The mass-unload fixture must place the soul inside Difu");
            helper.m_246336_(data.isSpellEnabled(Spell.GHOST_FLIGHT)
                            && !data.isSpellEnabled(Spell.QI_FLIGHT)
                            && player.m_150110_().f_35936_
                            && player.m_150110_().f_35935_,
                    "Difu arrival must immediately use Ghost Flight while Qi Flight stays disabled");

            // Steps of 8 from -16 to 16 give five offsets per axis, so up to 25 mobs are spread
            // around the soul to load entities across nearby chunks.
            for (int dx = -16; dx <= 16; dx += 8) {
                for (int dz = -16; dz <= 16; dz += 8) {
                    Entity mob = EntityType.f_20529_.m_20615_(difu);
                    // Creation can return null; such slots are skipped, and only mobs the level
                    // accepted are tracked.
                    if (mob == null) continue;
                    mob.m_7678_(difuPos.m_123341_() + dx + 0.5, difuPos.m_123342_(),
                            difuPos.m_123343_() + dz + 0.5, 0.0F, 0.0F);
                    if (difu.m_7967_(mob)) difuMobs.add(mob);
                }
            }
            helper.m_246336_(!difuMobs.isEmpty(),
                    "The fixture must load at least some Difu entities to unload");
            // Clearing both flight flags and pushing the change means any flight seen afterwards
            // must come from reincarnation or the reconcile call, not from the Difu state.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();

            List<PassiveSpellHandler.AbilitiesResync> landingResyncs;
            // The probe is closed right after resolve, so it records only resyncs caused by the
            // landing; the results are filtered to this player's UUID.
            try (PassiveSpellHandler.AbilitiesResyncProbe probe =
                         PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
                ReincarnationManager.resolve(player, true);
                landingResyncs = probe.resyncsFor(player.m_20148_());
            }
            helper.m_246336_(landingResyncs.stream()
                            .anyMatch(PassiveSpellHandler.AbilitiesResync::forced),
                    "Reincarnation landing must still force an abilities resend through "
                            + "PassiveSpellHandler.reconcilePassiveFlightNow; a cross-dimension "
                            + "landing that skips it leaves the client unable to fly later");
            // Identity comparison with the starting level checks the return trip from Difu.
            helper.m_246336_(player.m_284548_() == origin,
                    "Reincarnating from Difu must return the soul to the overworld");
            helper.m_246336_(!data.isReincarnationPending() && !data.isSoulState(),
                    "Reincarnating from Difu must clear soul state and the pending flag");
            // A positive Qi balance is required so the preserved Qi Flight could be paid for
            // immediately.
            helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT)
                            && data.isSpellEnabled(Spell.QI_FLIGHT)
                            && data.getCurrentQi() > 0L,
                    "True reincarnation must preserve enabled Qi Flight and fund immediate flight");
            helper.m_246336_(!data.hasSpell(Spell.GHOST_FLIGHT),
                    "True reincarnation must forget the soul-only Ghost Flight passive");
            helper.m_246336_(data.getRealm() == Realm.MORTAL,
                    "True reincarnation must reset the realm to mortal");
            // Even with Qi Flight still enabled, the reset to mortal realm must leave both flight
            // flags off.
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "A newborn mortal must not fly on a Nascent Soul realm spell, however "
                            + "faithfully the toggle was preserved");

            // Raise the realm again and reconcile: the preserved Qi Flight toggle alone
            // must bring flight back.
            data.setRealm(Realm.NASCENT_SOUL);
            // The reconcile call is made directly, so flight must come back from the preserved
            // toggle once the realm is Nascent Soul, without waiting for a passive tick.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, true, true);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "Regaining Nascent Soul must restore flight from the preserved toggle "
                            + "without relearning or re-enabling Qi Flight");
        } catch (RuntimeException | Error crash) {
            // Only failures clean up here; on success the player and mobs must stay alive until
            // the deferred Difu check below, which does its own cleanup.
            cleanup(player, origin, null, difuMobs);
            throw crash;
        }

        // Check a while after reincarnation that Difu is still loaded, then clean up.
        helper.m_177425_().m_177546_(100, () -> {
            try {
                // The server must still resolve the Difu level after the mobs and the soul have
                // left it.
                helper.m_246336_(origin.m_7654_().m_129880_(ModDimensions.DIFU) != null,
                        "Difu must survive the staggered post-reincarnation chunk downgrade");
            } finally {
                cleanup(player, origin, null, difuMobs);
            }
        }).m_177543_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void soul_hook_speed_cas_preserves_latest_external_owner(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level,
                "00000000-0000-0000-0000-00000050c005", "SoulHookSpeedCas");
        WanderingCultivatorEntity fixtureCaster = null;
        try {
            // The player is added to the level's player list only if absent, so the hook handler
            // can find it by entity id, as the next assertion checks.
            if (!level.m_6907_().contains(player)) {
                level.m_8834_(player);
            }
            helper.m_246336_(level.m_6815_(player.m_19879_()) == player,
                    "The Soul Hook CAS target must be registered in the authoritative entity index");
            var data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            // A base speed of 0.031 makes the hook's halving visible: 0.031 / 2 = 0.0155.
            player.m_150110_().m_35943_(0.031F);
            fixtureCaster = hookCaster(helper, level, new BlockPos(2, 3, 1));
            // The final argument is false in both starts here; the test relies on the call
            // returning true to confirm the hook really took hold.
            helper.m_246336_(SoulHookHandler.start(fixtureCaster, player, false),
                    "The first Soul Hook speed-CAS fixture must start");
            // Soul Hook projects half of the walking speed it found.
            helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.0155F),
                    "Soul Hook must project its initial movement suppression speed");
            // External write that the next hook tick has to observe.
            player.m_150110_().m_35943_(0.077F);
        } catch (RuntimeException | Error failure) {
            // If setup fails, the caster spawned so far is discarded along with the player before
            // rethrowing.
            cleanup(player, level, fixtureCaster, List.of());
            throw failure;
        }

        // A final copy is needed because the lambda cannot capture the reassigned `fixtureCaster`.
        WanderingCultivatorEntity caster = fixtureCaster;
        // Deferred by 2 so at least one Soul Hook tick runs after the external write of 0.077.
        helper.m_177306_(2L, () -> {
            try {
                // The hook must still be active and the speed must no longer be 0.077, showing the
                // tick overwrote the drift instead of ignoring it.
                helper.m_246336_(SoulHookHandler.hasActiveTarget(player)
                                && !closeSpeed(player.m_150110_().m_35942_(), 0.077F),
                        "The next Soul Hook tick must reassert suppression after observing external drift");
                // Cancelling now must hand back 0.077, the external value seen before the
                // reassertion, not the 0.031 that was set before the first hook started.
                SoulHookHandler.clearEntityRuntime(player);
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.077F),
                        "Cancelling after reassertion must restore the latest external speed");

                // A second hook starts from 0.041, so it writes 0.0205, a known value the teardown
                // can compare against.
                player.m_150110_().m_35943_(0.041F);
                helper.m_246336_(SoulHookHandler.start(caster, player, false),
                        "The second Soul Hook speed-CAS fixture must start");
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.0205F),
                        "The second Soul Hook fixture must establish a known last-written speed");
                // A newer external speed written after the hook's own write must survive teardown.
                player.m_150110_().m_35943_(0.089F);
                // Teardown runs straight after an external write of 0.089; since the current speed
                // no longer equals the hook's own 0.0205, restoring must leave 0.089 in place.
                SoulHookHandler.clearEntityRuntime(player);
                helper.m_246336_(closeSpeed(player.m_150110_().m_35942_(), 0.089F),
                        "Immediate Soul Hook teardown must not overwrite a newer external speed");
            } finally {
                // Cleanup runs before the final success call, so hook state and entities are
                // released even when an assertion throws.
                cleanup(player, level, caster, List.of());
            }
            helper.m_177412_();
        });
    }

    /**
     * Looks up Difu through the server of the given level and turns its absence into a test
     * failure plus an exception.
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
     * Builds a fake player with an empty inventory, no velocity and no accumulated fall value,
     * placed at the centre of local block (1, 3, 1).
     */
    private static TestFakePlayer soulPlayer(GameTestHelper helper, ServerLevel level,
                                             String uuid, String name) {
        TestFakePlayer player = new TestFakePlayer(level,
                new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(false);
        // Starting with this ability flag off keeps earlier state from leaking into each test's
        // flight checks.
        player.m_150110_().f_35934_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        // Adding 0.5 on x and z puts the player at the centre of the block, not its corner.
        player.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Spawns a Nascent Soul wandering cultivator at a test-local position to act as the Soul Hook
     * caster, failing the test if creation or level entry fails.
     */
    private static WanderingCultivatorEntity hookCaster(GameTestHelper helper, ServerLevel level,
                                                        BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("The soul-hook caster NPC must be creatable");
            throw new IllegalStateException("Missing wandering cultivator entity type");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        // Both this call and the ephemeral flag are set before the NPC enters the level, so it is
        // configured for the test from the moment it is added.
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(level.m_7967_(npc), "The soul-hook caster NPC must enter the level");
        return npc;
    }

    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        // A missing capability becomes null here, and then a test failure plus an exception, so
        // callers always get usable data.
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
     * Removal order matters: hook runtime is cleared first so the hook does not keep referencing
     * the caster or player being removed. Null casters and already-removed entities are skipped.
     */
    private static void cleanup(TestFakePlayer player, ServerLevel origin,
                                WanderingCultivatorEntity caster, List<Entity> difuMobs) {
        SoulHookHandler.clearEntityRuntime(player);
        if (caster != null && !caster.m_213877_()) {
            caster.m_146870_();
        }
        for (Entity mob : difuMobs) {
            if (mob != null && !mob.m_213877_()) mob.m_146870_();
        }
        // The player may have changed dimension during the test, so its current level is checked
        // first.
        ServerLevel current = player.m_284548_();
        if (current.m_6907_().contains(player)) {
            current.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        // The starting level is checked as well when it differs from the current one, so a player
        // listed in both is removed from both.
        if (origin != current && origin.m_6907_().contains(player)) {
            origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Fake player whose overrides keep the fixtures predictable during hook and death tests.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            // Returns false for every damage source.
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            // Returns true for any other player.
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            // Moves to the given coordinates through `m_7678_`, passing the current yaw and pitch
            // so rotation is kept.
            this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        }
    }
}
