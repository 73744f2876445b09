/*
 * GameTests that drive soul-state reincarnation and the direct Difu death queue against a fake
 * player. Each test builds a `TestFakePlayer` with its own fixed UUID in the test level and pulls
 * its `CultivationData` through the capability. It then sets soul and reincarnation flags, calls
 * one handler (`ReincarnationManager`, `DifuDeathTransferQueue` or `SoulReaperOrderHandler`) and
 * checks the resulting data, dimension and flight abilities. `cleanup` must run on every exit path
 * so that entities and static queue state do not leak into the other tests of the same batch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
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
    /**
     * Every test in this class names this batch, so they are grouped and run together.
     */
    private static final String BATCH = "soulHookReincarnationBatch";
    /**
     * Every test runs inside this structure template, which is used only as a place to put the
     * fake player.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    private SoulHookReincarnationGameTests() {
    }

    /**
     * Resolving reincarnation while the soul is still in the test level must change nothing. Even
     * with pending, ready and soul state all set to true, the pending flag and soul state stay
     * set, and the player remains in `level`.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void reincarnation_rejected_outside_difu(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c001", "OutsideDifuReborn");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);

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

    /**
     * `enqueuePlayer` must return true for both the first and the repeated call for the same
     * player, while the pending count stays at 1.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void direct_death_queue_is_uuid_idempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c002", "QueuedSoul");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            // The queue is static and shared across tests, so it is emptied before the count is
            // measured; it is emptied again in the finally block for the tests that follow.
            DifuDeathTransferQueue.clearForTest();

            helper.m_246336_(DifuDeathTransferQueue.enqueuePlayer(player),
                "A dead cultivator soul must enter the direct Difu queue");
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

    /**
     * `clearLegacyDeathState` must reset the choice-pending and pursuit flags to false and the
     * next reaper tick from 12_345 to -1. The per-tick handler count must also be 0.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void legacy_reaper_state_is_retired(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = soulPlayer(helper, level, "00000000-0000-0000-0000-00000050c003", "LegacyReaperState");
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSoulState(true);
            data.setSoulDeathChoicePending(true);
            data.setSoulReaperPursuitEnabled(true);
            data.setNextReaperTick(12_345);

            DifuDeathTransferQueue.clearLegacyDeathState(data);
            helper.m_246336_(!data.isSoulDeathChoicePending()
                    && !data.isSoulReaperPursuitEnabled()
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
     * Full round trip: the soul is teleported into Difu, surrounded by entities, and then
     * reincarnated back into `origin`. The Difu level is checked again after a delay.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 220)
    public static void reincarnate_from_difu_mass_unload(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel difu = requireDifu(helper, origin);
        TestFakePlayer player = soulPlayer(helper, origin, "00000000-0000-0000-0000-00000050c004", "DifuMassUnload");
        List<Entity> difuMobs = new ArrayList<>();
        try {
            CultivationData data = capability(helper, player);
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setSoulState(true);
            data.setReincarnationPending(true);
            data.setReincarnationReady(true);

            // The anchor is x 64, z 64, with y set to `difu.m_5736_()` plus 8; the spawned mobs
            // and the teleport target are both placed relative to it.
            BlockPos difuPos = new BlockPos(64, difu.m_5736_() + 8, 64);
            player.m_8999_(difu, difuPos.m_123341_() + 0.5, difuPos.m_123342_(), difuPos.m_123343_() + 0.5, 0.0F, 0.0F);
            helper.m_246336_(player.m_284548_() == difu,
                "The mass-unload fixture must place the soul inside Difu");
            // Arrival in Difu must already have switched to Ghost Flight and set both ability
            // flags, before any further step runs.
            helper.m_246336_(data.isSpellEnabled(Spell.GHOST_FLIGHT)
                    && !data.isSpellEnabled(Spell.QI_FLIGHT)
                    && player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                "Difu arrival must immediately use Ghost Flight while Qi Flight stays disabled");

            // The offsets -16, -8, 0, 8 and 16 on each axis give 25 spawn attempts on an 8-block
            // grid. For example, dx = -16 and dz = 16 puts a mob at x 48.5, z 80.5. Only mobs the
            // level accepts are recorded for cleanup.
            for (int dx = -16; dx <= 16; dx += 8) {
                for (int dz = -16; dz <= 16; dz += 8) {
                    Entity mob = EntityType.f_20529_.m_20615_(difu);
                    if (mob != null) {
                        mob.m_7678_(difuPos.m_123341_() + dx + 0.5, difuPos.m_123342_(), difuPos.m_123343_() + dz + 0.5,
                            0.0F, 0.0F);
                        if (difu.m_7967_(mob)) {
                            difuMobs.add(mob);
                        }
                    }
                }
            }
            // The check asks only for a non-empty list, so some of the 25 attempts may fail
            // without failing the test.
            helper.m_246336_(!difuMobs.isEmpty(),
                "The fixture must load at least some Difu entities to unload");

            // Simulate a failed flight state: disabled abilities must not disable the
            // saved Qi Flight spell or the final relocation.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            // The cleared flags are pushed to the player here, so that the ability check after
            // `resolve` proves that reincarnation set them back rather than finding them
            // unchanged.
            player.m_6885_();

            ReincarnationManager.resolve(player, true);
            helper.m_246336_(player.m_284548_() == origin,
                "Reincarnating from Difu must return the soul to the overworld");
            helper.m_246336_(!data.isReincarnationPending() && !data.isSoulState(),
                "Reincarnating from Difu must clear soul state and the pending flag");
            // Qi Flight must survive reincarnation as both learned and enabled, and current qi
            // must be above 0. Ghost Flight must be gone entirely, not merely disabled.
            helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT)
                    && data.isSpellEnabled(Spell.QI_FLIGHT)
                    && data.getCurrentQi() > 0L,
                "True reincarnation must preserve enabled Qi Flight and fund immediate flight");
            helper.m_246336_(!data.hasSpell(Spell.GHOST_FLIGHT),
                "True reincarnation must forget the soul-only Ghost Flight passive");
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                "Reincarnation landing must reconcile enabled Qi Flight abilities immediately");
        } catch (RuntimeException | Error throwable) {
            cleanup(player, origin, null, difuMobs);
            throw throwable;
        }

        // Check after a delay that Difu is still present, then clean up and succeed.
        helper.m_177425_().m_177546_(100, () -> {
            // The delayed callback cleans up in its own finally, so the entities are released
            // whether the Difu lookup check passes or fails.
            try {
                helper.m_246336_(origin.m_7654_().m_129880_(ModDimensions.DIFU) != null,
                    "Difu must survive the staggered post-reincarnation chunk downgrade");
            } finally {
                cleanup(player, origin, null, difuMobs);
            }
        }).m_177543_();
    }

    /**
     * The helper is given a failure message and an exception is then thrown, so callers never
     * receive null and need no null check of their own.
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
     * The player is reset to a known state: an emptied inventory, a zero velocity vector and fall
     * distance 0. It is placed at the centre of the block at local offset (1, 3, 1), mapped
     * through `helper.m_177449_`, with 0.5 added on x and z.
     */
    private static TestFakePlayer soulPlayer(GameTestHelper helper, ServerLevel level,
        String uuid, String name) {
        TestFakePlayer player = new TestFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * The NPC is given realm `NASCENT_SOUL` and made ephemeral. If the level refuses to add it,
     * the helper check records a failure, but the NPC is still returned.
     */
    private static WanderingCultivatorEntity hookCaster(GameTestHelper helper, ServerLevel level,
        BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("The soul-hook caster NPC must be creatable");
            throw new IllegalStateException("Missing wandering cultivator entity type");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(level.m_7967_(npc), "The soul-hook caster NPC must enter the level");
        return npc;
    }

    /**
     * `orElse(null)` turns a missing capability into an immediate test failure plus an exception,
     * rather than a later `NullPointerException`.
     */
    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The soul fixture player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        return data;
    }

    /**
     * Order matters: soul-hook runtime for the player is cleared first, then any caster or mob not
     * yet removed is discarded.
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
        // Reincarnation can leave the player listed in a level other than `origin`. The current
        // level is handled first, then `origin` only if it is a different level. The `contains`
        // checks keep each removal from being attempted on a level that does not hold the player.
        ServerLevel current = player.m_284548_();
        if (current.m_6907_().contains(player)) {
            current.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        if (origin != current && origin.m_6907_().contains(player)) {
            origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * A fake player whose overrides shape how it takes damage and movement during these tests.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Returns false for every damage source.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        /**
         * Returns true for every target player.
         */
        public boolean m_7099_(Player target) {
            return true;
        }

        /**
         * The three coordinates are forwarded to `m_7678_`, with the player's current
         * `m_146908_()` and `m_146909_()` values passed as the last two arguments, so those two
         * values are carried over unchanged.
         */
        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }
}
