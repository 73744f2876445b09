/*
 * Game tests checking that the temporary body changes made by the mod's features are undone before
 * the server saves, or are recovered from a persisted tag after an unclean stop. The features
 * covered are self-destruct afterglow, time stasis, life-balance channels, ice shells, water
 * prisons and origin protection. A test builds its fixtures with player, newcomer or pig and
 * drives a handler through its game-test hooks. It calls a simulateCrashForGameTest hook to drop
 * the in-memory state while the persisted tags stay on the entity, then checks what a restore
 * path, a server-stop pass or a level join does with those tags. Some tests also read subscriber
 * annotations by reflection to pin event priorities. Each test calls pass at the end of its try
 * block, and its finally block resets players, discards its entities and purges everything marked
 * with TAG.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests live in the namespace that every templateNamespace below repeats. Template prefixing is
 * switched off, so TEMPLATE is used exactly as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PersistedTransientState1620GameTests {
    /**
     * Every test shares this batch, so the tests run together and must not leave state behind for
     * one another.
     */
    private static final String BATCH = "persistedTransientState1620Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Marker put on every fixture entity, so that purgeFixture can find and remove them in each
     * finally block.
     */
    private static final String TAG = "teldavo_gametest:nascent_soul_combat_fixture";
    /**
     * Duration passed to every stasis and ice-shell call. No test waits for it to run out; each
     * one ends stasis or the shell itself with clearEntityRuntime, a thaw pass or a release.
     */
    private static final int STASIS_TICKS = 200;
    private static final long EXPIRED_PROTECTION_AGE = 10_000L;

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private PersistedTransientState1620GameTests() {
    }

    /**
     * Writes the VERIFIED_TEST_PASS marker with the test id before completing the test through the
     * helper. Every test calls this as the last statement of its try block, so its finally cleanup
     * still runs afterwards.
     */
    private static void pass(GameTestHelper helper, String testId) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", testId);
        helper.m_177412_();
    }

    /**
     * Each test passes its own fixed UUID and name. Handler state looked up by UUID, such as the
     * settle and thaw lookups, therefore never matches a fixture from another test in the batch.
     */
    private static ServerPlayer player(GameTestHelper helper, String uuid, String name) {
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(helper.m_177100_(), uuid, name);
        BlockPos at = helper.m_177449_(new BlockPos(4, 2, 4));
        // The 0.5 offsets centre the body on the block that the structure-relative (4, 2, 4)
        // resolves to.
        player.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Resetting before the fixture is marked means the test starts in survival, with gravity
        // and without tags, whatever the handlers still held for this UUID.
        resetPlayer(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        return player;
    }

    /**
     * Handler cleanups run first: pending death, the life-balance channel, charging, projection
     * and stasis runtime. The persisted keys are deleted after them so that no cleanup can leave
     * one behind. The flags and mode are forced last, which leaves the player in the baseline that
     * assertRestored expects. The finally block of every player test calls this, so a failed check
     * does not leak afterglow or invulnerability into the next test.
     */
    private static void resetPlayer(ServerPlayer player) {
        CoreSelfDestructHandler.cancelPendingDeath(player);
        LifeBalanceHandler.simulateCrashForGameTest(player);
        CultivationCapability.get(player).ifPresent(CultivationData::clearCharging);
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        TimeStasisHandler.clearEntityRuntime(player);
        player.getPersistentData().m_128473_("teldavo_core_self_destruct_afterglow");
        player.getPersistentData().m_128473_("teldavo_time_stasis_receipt");
        player.getPersistentData().m_128473_("teldavo_nascent_projection");
        player.getPersistentData().m_128473_("teldavoCultivationOriginProtectionPreviousInvulnerable");
        // The legacy-repair key sits one level down, inside the PlayerPersisted compound, so it is
        // removed there rather than from the top-level data.
        player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128473_("teldavoCultivationOriginProtectionLegacyRepaired");
        player.m_143403_(GameType.SURVIVAL);
        player.m_20242_(false);
        player.m_20331_(false);
        player.m_6842_(false);
        // Removes the slow-falling effect that a crash restore grants, so a later check on that
        // effect is not satisfied by leftovers.
        player.m_21195_(MobEffects.f_19591_);
    }

    /**
     * Reads a handler method's {@link SubscribeEvent} annotation; a missing method fails the test.
     */
    private static SubscribeEvent subscription(Class<?> owner, String method, Class<?> event) {
        try {
            return owner.getMethod(method, event).getAnnotation(SubscribeEvent.class);
        } catch (final NoSuchMethodException exception) {
            throw new IllegalStateException(owner.getSimpleName() + "." + method + " subscriber is missing", exception);
        }
    }

    /**
     * Checks the priority only. The death-listener test reads the annotation itself because it
     * must also check receiveCanceled.
     */
    private static boolean subscribedAt(Class<?> owner, String method, Class<?> event, EventPriority priority) {
        final SubscribeEvent subscription = subscription(owner, method, event);
        return subscription != null && subscription.priority() == priority;
    }

    /** One line of truth for every correctness assert below: what the body is doing. */
    private static String state(ServerPlayer player) {
        return " mode=" + player.f_8941_.m_9290_()
                + " noGravity=" + player.m_20068_()
                + " tag=" + CoreSelfDestructHandler.hasPersistentAfterglowTag(player)
                + " pending=" + CoreSelfDestructHandler.isAfterglowActive(player);
    }

    /** The afterglow spectator state must be the gameplay truth AND on disk. */
    private static void assertAfterglow(GameTestHelper helper, ServerPlayer player, String phase) {
        helper.m_246336_(CoreSelfDestructHandler.isAfterglowActive(player)
                        && player.f_8941_.m_9290_() == GameType.SPECTATOR
                        && player.m_20068_()
                        && CoreSelfDestructHandler.hasPersistentAfterglowTag(player),
                phase + "：餘暉＝旁觀者＋NoGravity＋落盤標籤（舊碼沒有標籤）；實得"
                        + state(player));
    }

    /** Settlement and restore must leave behaviour (not just state fields) intact. */
    private static void assertRestored(GameTestHelper helper, ServerPlayer player, String phase) {
        helper.m_246336_(!CoreSelfDestructHandler.isAfterglowActive(player)
                        && player.f_8941_.m_9290_() == GameType.SURVIVAL
                        && !player.m_20068_()
                        && !CoreSelfDestructHandler.hasPersistentAfterglowTag(player),
                phase + "：必須生存、有重力、標籤已刪、不在倒數；實得" + state(player));
    }

    // ---------------------------------------------------------------------
    // 自爆餘暉：結算必須發生在「存檔之前」（ServerStopping HIGHEST）
    // ---------------------------------------------------------------------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void selfDestructAfterglowSettlesBeforeSaveOnServerStopping(GameTestHelper helper) {
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162001", "SdStopping");
        try {
            // Under Forge, HIGHEST listeners run before every other priority. That ordering is
            // what lets settlement happen ahead of the save that other stop listeners trigger.
            helper.m_246336_(subscribedAt(CoreSelfDestructHandler.class, "onServerStopping",
                            ServerStoppingEvent.class, EventPriority.HIGHEST)
                            && subscribedAt(CoreSelfDestructHandler.class, "onPlayerLoggedIn",
                            PlayerEvent.PlayerLoggedInEvent.class, EventPriority.HIGH),
                    "關服結算必須掛在 ServerStopping HIGHEST（saveAll 之前）、崩潰還原掛在登入 HIGH");

            // The false argument is the non-trial case. The next test passes true and expects a
            // settlement with no fatal hit.
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            assertAfterglow(helper, player, "施放");

            // 0) FakePlayer 不在 PlayerList：不結算、不例外、狀態原封不動。
            helper.m_246336_(CoreSelfDestructHandler.settleAllForServerStopping(
                            helper.m_177100_().m_7654_()) == 0
                            && CoreSelfDestructHandler.isAfterglowActive(player),
                    "PlayerList 找不到 FakePlayer＝不結算、不例外");

            // 1) 給查找函式才是真正的結算路徑：結算 1 人、致死一擊 1 次。
            final int hitsBefore = CoreSelfDestructHandler.fatalHitsIssuedForGameTest();
            // The cast selects the UUID-lookup overload rather than the server overload used just
            // above. The lambda returns the fixture for its own UUID and null for any other.
            final int settled = CoreSelfDestructHandler.settleAllForServerStopping(
                    (Function<UUID, ServerPlayer>) uuid -> uuid.equals(player.m_20148_()) ? player : null);
            final int hits = CoreSelfDestructHandler.fatalHitsIssuedForGameTest() - hitsBefore;
            helper.m_246336_(settled == 1 && hits == 1,
                    "正常關服必須當場結算：結算 1 人、致死一擊 1 次；實得 settled="
                            + settled + " hits=" + hits);

            // 2) 存檔前必須穩定成「可救回」的身體。
            assertRestored(helper, player, "關服結算（存檔前）");
            pass(helper, "selfdestructafterglowsettlesbeforesaveonserverstopping");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void selfDestructTrialAfterglowIsCancelledOnServerStopping(GameTestHelper helper) {
        // Same settlement path as the previous test, but with the trial flag set. The player must
        // be counted as settled while receiving no fatal hit.
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162002", "SdStoppingTrial");
        try {
            // True marks a cast during a trial, which the checks below expect to be withdrawn like
            // a logout rather than resolved as a death.
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, true);
            assertAfterglow(helper, player, "試煉中施放");
            final int hitsBefore = CoreSelfDestructHandler.fatalHitsIssuedForGameTest();
            final int settled = CoreSelfDestructHandler.settleAllForServerStopping(
                    (Function<UUID, ServerPlayer>) uuid -> uuid.equals(player.m_20148_()) ? player : null);
            final int hits = CoreSelfDestructHandler.fatalHitsIssuedForGameTest() - hitsBefore;
            helper.m_246336_(settled == 1 && hits == 0,
                    "試煉中比照登出：只收回、不致死；實得 settled=" + settled + " hits=" + hits);
            assertRestored(helper, player, "試煉關服收回");
            pass(helper, "selfdestructtrialafterglowiscancelledonserverstopping");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 崩潰後還原：殘留的餘暉標籤，登入時必須把「活的身體」送回施放原點
    // ---------------------------------------------------------------------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void selfDestructAfterglowTagRestoresAliveAfterAnUncleanStop(GameTestHelper helper) {
        // Covers both restore paths for a crash leftover: the login restore and the trial clean-up
        // through cancelPendingDeath. Both must bring back a living body at the cast origin.
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162003", "SdCrash");
        try {
            // 記下施放原點，崩潰後把玩家移到鏡頭點。
            final Vec3 origin = player.m_20182_();
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            // Drops the in-memory countdown but keeps the spectator mode, the gravity flag and the
            // tag. That is the exact state the check below expects.
            CoreSelfDestructHandler.simulateCrashForGameTest(player);

            // 崩潰殘留就是這個形狀：記憶體空、旁觀者＋NoGravity還在、標籤還在。
            final BlockPos camera = helper.m_177449_(new BlockPos(20, 6, 20));
            // Moving the player 16 blocks across and 4 up, facing 90 degrees, makes the distance
            // check meaningful. If the restore left the player where they stood, the distance
            // would be far above 0.01.
            player.m_7678_(camera.m_123341_() + 0.5D, camera.m_123342_(),
                    camera.m_123343_() + 0.5D, 90.0F, 0.0F);
            helper.m_246336_(!CoreSelfDestructHandler.isAfterglowActive(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR
                            && player.m_20068_()
                            && CoreSelfDestructHandler.hasPersistentAfterglowTag(player),
                    "崩潰後的症狀：記憶體空、旁觀者＋NoGravity 還在、標籤在；實得" + state(player));

            // The baseline is taken before the restore so that the check below can prove the
            // restore issued no fatal hit of its own.
            final int hitsBefore = CoreSelfDestructHandler.fatalHitsIssuedForGameTest();
            helper.m_246336_(CoreSelfDestructHandler.restoreFromPersistentTag(player),
                    "登入還原必須觸發");

            // 還原後必須是「活的身體」：不補致死一擊、給緩降防摔。
            helper.m_246336_(CoreSelfDestructHandler.fatalHitsIssuedForGameTest() == hitsBefore
                            && player.m_21023_(MobEffects.f_19591_),
                    "崩潰殘留寬恕：不補死亡、給緩降防摔；實得 hits="
                            + (CoreSelfDestructHandler.fatalHitsIssuedForGameTest() - hitsBefore)
                            + " slowFalling=" + player.m_21023_(MobEffects.f_19591_));
            assertRestored(helper, player, "登入還原");

            // 寬恕還原必須把人送回施放原點，不得留在鏡頭點。
            helper.m_246336_(player.m_20182_().m_82554_(origin) < 0.01D,
                    "寬恕還原必須送回施放原點，不得留在鏡頭點；實得 dist=" + player.m_20182_().m_82554_(origin));
            // The first restore deleted the tag, so a second login finds nothing and must return
            // false. This makes the restore idempotent.
            helper.m_246336_(!CoreSelfDestructHandler.restoreFromPersistentTag(player),
                    "第二次登入沒有標籤＝不再還原");

            // 試煉清場（cancelPendingDeath）也必須還原崩潰殘留。
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            CoreSelfDestructHandler.simulateCrashForGameTest(player);
            helper.m_246336_(CoreSelfDestructHandler.cancelPendingDeath(player),
                    "cancelPendingDeath 對崩潰殘留標籤也必須還原");
            assertRestored(helper, player, "試煉清場還原崩潰殘留");
            pass(helper, "selfdestructafterglowtagrestoresaliveafteranuncleanstop");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void selfDestructAfterglowEndsWhenThePlayerDiesMidCountdown(GameTestHelper helper) {
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162004", "SdDiesMidway");
        try {
            // Forge only delivers cancelled events to listeners marked receiveCanceled. LOWEST
            // makes this listener run after the listeners that might cancel the death.
            final SubscribeEvent subscription = subscription(CoreSelfDestructHandler.class,
                    "onLivingDeath", LivingDeathEvent.class);
            helper.m_246336_(subscription != null
                            && subscription.priority() == EventPriority.LOWEST
                            && subscription.receiveCanceled(),
                    "死亡監聽必須 LOWEST＋receiveCanceled（試煉 HIGH／亡魂 LOWEST 取消的死亡也要結束倒數）");
            final int hitsBefore = CoreSelfDestructHandler.fatalHitsIssuedForGameTest();

            // 倒數中被 /kill（原版死亡）：餘暉結束、不得再補自爆的致死一擊。
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            // The handler is called directly instead of going through the event bus. The
            // annotation check above and this call together cover both the delivery and the
            // handler body.
            CoreSelfDestructHandler.onLivingDeath(new LivingDeathEvent(player,
                    helper.m_177100_().m_269111_().m_287172_()));
            assertRestored(helper, player, "倒數中被 /kill（原版死亡）");

            // 倒數中死亡被亡魂／試煉取消：同樣必須結束倒數。
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            final LivingDeathEvent cancelled = new LivingDeathEvent(player,
                    helper.m_177100_().m_269111_().m_287172_());
            // Cancelling the event before the direct call stands in for another listener having
            // cancelled the death. The handler body must still end the countdown rather than
            // return early on a cancelled event.
            cancelled.setCanceled(true);
            CoreSelfDestructHandler.onLivingDeath(cancelled);
            assertRestored(helper, player, "倒數中死亡被亡魂／試煉取消");
            // One baseline covers both deaths. Any fatal hit issued during either of them breaks
            // the equality.
            helper.m_246336_(CoreSelfDestructHandler.fatalHitsIssuedForGameTest() == hitsBefore,
                    "別人的死亡只交回模式，不得再補一次自爆的致死一擊");
            pass(helper, "selfdestructafterglowendswhentheplayerdiesmidcountdown");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void nascentProjectionIsRefusedDuringSelfDestructAfterglow(GameTestHelper helper) {
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162005", "SdProjection");
        try {
            // Orders the set-up: raise the realm first, then fill qi to the maximum, then read
            // that maximum as the baseline.
            final CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setRealm(Realm.NASCENT_SOUL);
            data.setCurrentQi(data.getMaxQi());
            final long qiBefore = data.getCurrentQi();
            // The cost is quoted through the same bonus helper that casting uses. finalCost
            // already includes any technique discounts, so the deduction can be compared exactly.
            final long expectedCost = TechniqueBonusHelper.quoteSpellQiCost(player,
                    Spell.NASCENT_SOUL_OUT_OF_BODY, Spell.NASCENT_SOUL_OUT_OF_BODY.qiCost()).finalCost();
            // A zero cost would let an accepted cast also leave qi unchanged. Requiring a positive
            // cost that the player can afford is what makes the refusal check conclusive.
            helper.m_246336_(expectedCost > 0L && qiBefore >= expectedCost,
                    "前提：出竅要收費、夾具靈氣付得起；qi=" + qiBefore + " cost=" + expectedCost);
            // The spell is learned, equipped in slot 0 and selected, so that handleCastRequest
            // resolves to this spell and no other.
            data.learnSpell(Spell.NASCENT_SOUL_OUT_OF_BODY);
            data.setEquippedSpellAt(0, Spell.NASCENT_SOUL_OUT_OF_BODY.id());
            data.setSelectedSpellSlot(0);

            // 倒數中按施法鍵出竅——必須被拒且不扣靈氣（否則快照記下旁觀者，死後還原成永久旁觀）。
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            // This is the server-side handling of the cast packet, invoked directly with the
            // player instead of over the network.
            CastSpellPacket.handleCastRequest(player);
            // A refusal needs three things to hold: qi unchanged, no active projection, and no
            // projection tag on disk.
            helper.m_246336_(data.getCurrentQi() == qiBefore
                            && !NascentSoulOutOfBodyHandler.isActive(player)
                            && !NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player),
                    "餘暉中按施法鍵出竅必須被拒且不扣靈氣（否則快照記下旁觀者，死後還原成永久旁觀）；"
                            + "before=" + qiBefore + " after=" + data.getCurrentQi()
                            + " active=" + NascentSoulOutOfBodyHandler.isActive(player));

            // toggle 本身也要擋（縱深防線）。
            helper.m_246336_(!NascentSoulOutOfBodyHandler.toggle(player)
                            && !NascentSoulOutOfBodyHandler.isActive(player),
                    "toggle 本身也要擋（縱深防線）");

            // 餘暉結束後恢復正常：出竅後恰好扣一次施法費。
            CoreSelfDestructHandler.cancelPendingDeath(player);
            CastSpellPacket.handleCastRequest(player);
            // The difference must equal the quote exactly. For example, with qi 1000 and a cost of
            // 120, the remaining qi must be 880; a second charge would leave 760 and fail.
            helper.m_246336_(NascentSoulOutOfBodyHandler.isActive(player)
                            && qiBefore - data.getCurrentQi() == expectedCost,
                    "餘暉結束後必須能正常出竅並恰好扣一次施法費；before=" + qiBefore
                            + " after=" + data.getCurrentQi() + " expected=" + expectedCost
                            + " active=" + NascentSoulOutOfBodyHandler.isActive(player));
            pass(helper, "nascentprojectionisrefusedduringselfdestructafterglow");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void selfDestructAfterglowNeverWritesBackATransientNoGravity(GameTestHelper helper) {
        ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162012", "SdTransientGravity");
        try {
            // 施放當下身體已是暫態 NoGravity，再進入餘暉。
            player.m_20242_(true);
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            // The returned count is not checked here. Only the resulting body and the removal of
            // the tag matter.
            CoreSelfDestructHandler.settleAllForServerStopping(
                    (Function<UUID, ServerPlayer>) uuid -> uuid.equals(player.m_20148_()) ? player : null);
            helper.m_246336_(!player.m_20068_()
                            && !CoreSelfDestructHandler.hasPersistentAfterglowTag(player),
                    "關服結算不得把施放當下的暫態 NoGravity 寫回（寫回＝沒有任何收據能還原的永久浮空）；實得"
                            + state(player));

            // 崩潰還原同樣不得寫回暫態 NoGravity。
            player.m_20242_(true);
            CoreSelfDestructHandler.beginPendingDeathForGameTest(player, false);
            CoreSelfDestructHandler.simulateCrashForGameTest(player);
            helper.m_246336_(CoreSelfDestructHandler.restoreFromPersistentTag(player)
                            && !player.m_20068_(),
                    "崩潰寬恕同樣不得寫回暫態 NoGravity；實得" + state(player));
            pass(helper, "selfdestructafterglowneverwritesbackatransientnogravity");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 時停收據：凍結的生物若不能救回，一次非正常停機就把它永遠凍死在世界裡
    // ---------------------------------------------------------------------

    /** A vanilla pig fixture placed inside the test structure. */
    private static Pig pig(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final Pig pig = EntityType.f_20510_.m_20615_(level);
        if (pig == null) {
            throw new IllegalStateException("pig fixture must be creatable");
        }
        final BlockPos at = helper.m_177449_(new BlockPos(8, 2, 8));
        pig.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        pig.m_21557_(false);
        pig.m_20242_(false);
        GameTestEntityIsolationHooks.markFixture(helper, pig, TAG);
        helper.m_246336_(level.m_7967_(pig), "pig fixture must enter the level");
        return pig;
    }

    /**
     * The noAi field is only read for Mob instances. For a player fixture it always prints false,
     * and only noGravity and the receipt carry information.
     */
    private static String body(Entity entity) {
        return " noAi=" + (entity instanceof Mob mob && mob.m_21525_())
                + " noGravity=" + entity.m_20068_()
                + " receipt=" + TimeStasisHandler.hasReceiptForGameTest(entity);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisReceiptRestoresAReloadedMobAfterAnUncleanStop(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final Pig pig = pig(helper);
        Entity reloaded = null;
        try {
            // 凍結＋落盤收據。
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(pig, STASIS_TICKS)
                            && pig.m_21525_() && pig.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(pig),
                    "凍結＝NoAI＋NoGravity＋落盤收據（舊碼沒有收據）；實得" + body(pig));

            // 凍結中的身體要真的存得回來。
            final CompoundTag saved = new CompoundTag();
            // The saved compound is what a chunk save would hold, so the rebuilt entity below
            // carries the frozen flags and the receipt.
            helper.m_246336_(pig.m_20223_(saved), "凍結中的實體必須能存檔");

            // 「非正常停機」：丟掉記憶體狀態不還原，直接從存檔重造實體。
            TimeStasisHandler.simulateCrashForGameTest(pig);
            pig.m_146870_();
            // The identity function hands back the loaded entity unchanged. That entity still
            // carries NoAI and NoGravity, which is the leftover the receipt has to undo.
            reloaded = EntityType.m_20645_(saved, level, entity -> entity);
            helper.m_246336_(reloaded instanceof Pig loaded && loaded.m_21525_() && loaded.m_20068_(),
                    "存檔裡的症狀：讀回來仍是 NoAI＋NoGravity；實得"
                            + (reloaded == null ? " null" : body(reloaded)));

            // 換新 UUID 才能與被丟棄的原實體並存。
            reloaded.m_20084_(Mth.m_216261_(level.m_213780_()));
            // The rebuilt pig is a new entity, so it needs its own fixture mark for purgeFixture
            // to find it.
            GameTestEntityIsolationHooks.markFixture(helper, reloaded, TAG);
            // Adding to the level is what fires the join handling. The check below runs straight
            // after, with no ticks in between, so the restore has to happen on join.
            helper.m_246336_(level.m_7967_(reloaded), "讀回的實體必須能重新加入世界");
            // 載入（EntityJoinLevelEvent）必須依收據還原。
            helper.m_246336_(reloaded instanceof Pig restored
                            && !restored.m_21525_() && !restored.m_20068_()
                            && !TimeStasisHandler.hasReceiptForGameTest(restored),
                    "載入（EntityJoinLevelEvent）必須依收據還原並刪收據；實得" + body(reloaded));
            pass(helper, "timestasisreceiptrestoresareloadedmobafteranuncleanstop");
        } finally {
            TimeStasisHandler.clearEntityRuntime(pig);
            if (reloaded != null) {
                TimeStasisHandler.clearEntityRuntime(reloaded);
                if (!reloaded.m_213877_()) {
                    reloaded.m_146870_();
                }
            }
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisThawsLoadedEntitiesOnServerStopping(GameTestHelper helper) {
        final Pig pig = pig(helper);
        try {
            helper.m_246336_(subscribedAt(TimeStasisHandler.class, "onServerStopping",
                            ServerStoppingEvent.class, EventPriority.HIGHEST),
                    "關服解凍必須掛在 ServerStopping HIGHEST（saveAll／saveAllChunks 之前）");

            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(pig, STASIS_TICKS)
                            && pig.m_21525_() && pig.m_20068_(),
                    "凍結前提；實得" + body(pig));

            // 解不到實體：不動它、收據留著給下次載入。
            helper.m_246336_(TimeStasisHandler.thawAllForServerStopping(uuid -> null) == 0
                            && pig.m_21525_() && TimeStasisHandler.hasReceiptForGameTest(pig),
                    "解不到實體＝不動它、收據留著給下次載入；實得" + body(pig));

            // 找得到實體：關服前解凍並還原原值。
            final int thawed = TimeStasisHandler.thawAllForServerStopping(
                    uuid -> uuid.equals(pig.m_20148_()) ? pig : null);
            helper.m_246336_(thawed == 1
                            && !pig.m_21525_() && !pig.m_20068_()
                            && !TimeStasisHandler.hasReceiptForGameTest(pig),
                    "關服前解凍：NoAI／NoGravity 回原值、收據刪除；實得 thawed=" + thawed
                            + body(pig));
            pass(helper, "timestasisthawsloadedentitiesonserverstopping");
        } finally {
            TimeStasisHandler.clearEntityRuntime(pig);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisReceiptRestoresAFrozenPlayerOnJoin(GameTestHelper helper) {
        final ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162008", "StasisPlayer");
        try {
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, STASIS_TICKS)
                            && player.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(player),
                    "凍結玩家＝NoGravity＋落盤收據；實得" + body(player));

            // 記憶體快照還在時收據不得搶權。
            helper.m_246336_(!TimeStasisHandler.restoreOrphanedReceipt(player)
                            && player.m_20068_(),
                    "記憶體快照還在時收據不得搶權");

            // 非正常停機：記憶體清空、身上留著凍結狀態。
            TimeStasisHandler.simulateCrashForGameTest(player);
            helper.m_246336_(player.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(player),
                    "崩潰後的症狀：仍浮空、收據在");

            // 孤兒還原：有收據就還原重力、刪收據。
            helper.m_246336_(TimeStasisHandler.restoreOrphanedReceipt(player)
                            && !player.m_20068_()
                            && !TimeStasisHandler.hasReceiptForGameTest(player),
                    "登入（孤兒收據）必須還原重力並刪收據；實得" + body(player));

            // 再次登入＝冪等 no-op。
            helper.m_246336_(!TimeStasisHandler.restoreOrphanedReceipt(player),
                    "第二次沒有收據＝不動作");
            pass(helper, "timestasisreceiptrestoresafrozenplayeronjoin");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisReceiptRestoresABeastThatNormalizesGravityOnLoad(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // Casting null to Mob is legal, so the null check that follows still catches a failed
        // create.
        final Mob fox = (Mob) ModEntities.QINGQIU_FOX.get().m_20615_(level);
        if (fox == null) {
            throw new IllegalStateException("qingqiu fox fixture must be creatable");
        }
        final BlockPos at = helper.m_177449_(new BlockPos(10, 2, 10));
        fox.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        fox.m_21557_(false);
        fox.m_20242_(false);
        GameTestEntityIsolationHooks.markFixture(helper, fox, TAG);
        helper.m_246336_(level.m_7967_(fox), "fox fixture must enter the level");
        Entity reloaded = null;
        try {
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(fox, STASIS_TICKS)
                            && fox.m_21525_() && fox.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(fox),
                    "凍結前提；實得" + body(fox));

            final CompoundTag saved = new CompoundTag();
            helper.m_246336_(fox.m_20223_(saved), "凍結中的青丘狐必須能存檔");

            TimeStasisHandler.simulateCrashForGameTest(fox);
            fox.m_146870_();
            reloaded = EntityType.m_20645_(saved, level, entity -> entity);
            // 症狀：青丘狐讀回時自己清掉了重力、只剩 NoAI——載入必須以 NoAI 為閘兌現收據。
            helper.m_246336_(reloaded instanceof Mob loaded && loaded.m_21525_()
                            && !loaded.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(loaded),
                    "讀回的症狀：重力已被實體自己清掉、NoAI 仍卡住、收據在；實得"
                            + (reloaded == null ? " null" : body(reloaded)));

            reloaded.m_20084_(Mth.m_216261_(level.m_213780_()));
            GameTestEntityIsolationHooks.markFixture(helper, reloaded, TAG);
            helper.m_246336_(level.m_7967_(reloaded), "讀回的青丘狐必須能重新加入世界");
            // A join handler that required both flags before acting would leave this fox stuck
            // with NoAI and its receipt in place.
            helper.m_246336_(reloaded instanceof Mob restored
                            && !restored.m_21525_() && !restored.m_20068_()
                            && !TimeStasisHandler.hasReceiptForGameTest(restored),
                    "載入必須以 NoAI 為閘兌現收據；實得" + body(reloaded));
            pass(helper, "timestasisreceiptrestoresabeastthatnormalizesgravityonload");
        } finally {
            TimeStasisHandler.clearEntityRuntime(fox);
            if (reloaded != null) {
                TimeStasisHandler.clearEntityRuntime(reloaded);
                if (!reloaded.m_213877_()) {
                    reloaded.m_146870_();
                }
            }
            if (!fox.m_213877_()) {
                fox.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisReceiptFollowsEverySameUuidInstance(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final Pig first = pig(helper);
        // The second pig is never added to the level; the stasis calls act on the object directly.
        final Pig second = EntityType.f_20510_.m_20615_(level);
        if (second == null) {
            throw new IllegalStateException("second pig instance must be creatable");
        }
        try {
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(first, STASIS_TICKS)
                            && TimeStasisHandler.hasReceiptForGameTest(first),
                    "第一個實例凍結＝快照＋收據");

            // 同一個 UUID 的新實例沿用既有快照被凍住時，也必須寫自己的收據。
            second.m_20084_(first.m_20148_());
            second.m_7678_(first.m_20185_(), first.m_20186_(), first.m_20189_(), 0.0F, 0.0F);
            helper.m_246336_(!TimeStasisHandler.hasReceiptForGameTest(second),
                    "前提：新實例不會帶著舊實例的收據");

            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(second, STASIS_TICKS)
                            && second.m_21525_() && second.m_20068_()
                            && TimeStasisHandler.hasReceiptForGameTest(second),
                    "沿用既有快照被凍住的新實例也必須寫收據（舊版只在第一次擷取快照時寫）；實得"
                            + body(second));

            // 第二個實例崩潰，必須依自己的收據救回。
            TimeStasisHandler.simulateCrashForGameTest(second);
            helper.m_246336_(TimeStasisHandler.restoreOrphanedReceipt(second)
                            && !second.m_21525_() && !second.m_20068_(),
                    "崩潰後新實例能依自己的收據還原；實得" + body(second));
            pass(helper, "timestasisreceiptfollowseverysameuuidinstance");
        } finally {
            // Runtime is cleared for both instances, since they share a UUID and either may still
            // hold stasis state.
            TimeStasisHandler.clearEntityRuntime(first);
            TimeStasisHandler.clearEntityRuntime(second);
            if (!second.m_213877_()) {
                second.m_146870_();
            }
            if (!first.m_213877_()) {
                first.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 生死兩儀：引導中寫給目標的 NoAI 也要有落盤原值收據
    // ---------------------------------------------------------------------

    private static boolean hasLifeBalanceReceipt(Entity entity) {
        return entity.getPersistentData().m_128441_("teldavo_life_balance_prev_no_ai");
    }

    private static String channel(Entity target) {
        return body(target) + " lbReceipt=" + hasLifeBalanceReceipt(target);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceReceiptRestoresTargetAfterAnUncleanStop(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162013", "LbCrash");
        final Pig pig = pig(helper);
        Entity reloaded = null;
        try {
            // Starting the channel sets NoAI on the target and must write the receipt at the same
            // moment, before the save below.
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            helper.m_246336_(pig.m_21525_() && hasLifeBalanceReceipt(pig),
                    "引導＝目標 NoAI＋落盤原值收據（舊碼原值只在記憶體）；實得" + channel(pig));

            // 被引導的目標存檔——崩潰後存檔裡就是被鎖住的身體。
            final CompoundTag saved = new CompoundTag();
            helper.m_246336_(pig.m_20223_(saved), "被引導的目標必須能存檔");

            // 施法者非正常停機：記憶體裡的引導消失，目標只剩落盤收據。
            LifeBalanceHandler.simulateCrashForGameTest(caster);
            pig.m_146870_();
            reloaded = EntityType.m_20645_(saved, level, entity -> entity);
            helper.m_246336_(reloaded instanceof Mob loaded && loaded.m_21525_()
                            && hasLifeBalanceReceipt(loaded),
                    "讀回的症狀：仍 NoAI、收據在；實得"
                            + (reloaded == null ? " null" : channel(reloaded)));
            reloaded.m_20084_(Mth.m_216261_(level.m_213780_()));
            GameTestEntityIsolationHooks.markFixture(helper, reloaded, TAG);
            helper.m_246336_(level.m_7967_(reloaded), "讀回的目標必須能重新加入世界");
            // 載入時依收據還原 AI，收據自刪。
            helper.m_246336_(reloaded instanceof Mob restored
                            && !restored.m_21525_() && !hasLifeBalanceReceipt(restored),
                    "載入必須依收據還原 AI 並刪收據；實得" + channel(reloaded));
            pass(helper, "lifebalancereceiptrestorestargetafteranuncleanstop");
        } finally {
            // resetPlayer also runs the life-balance crash hook on the caster, which drops any
            // channel still held if a check failed midway.
            resetPlayer(caster);
            if (reloaded != null && !reloaded.m_213877_()) {
                reloaded.m_146870_();
            }
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceCapturesThePreStasisBaseline(GameTestHelper helper) {
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162014", "LbAfterStasis");
        final Pig pig = pig(helper);
        try {
            // 先時停，再開始引導。
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(pig, STASIS_TICKS)
                            && pig.m_21525_(),
                    "時停前提；實得" + channel(pig));

            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            // 原值＝時停之前的原值（false）。
            helper.m_246336_(hasLifeBalanceReceipt(pig)
                            && !pig.getPersistentData().m_128471_("teldavo_life_balance_prev_no_ai"),
                    "引導量到的原值必須穿過時停快照＝false；實得" + channel(pig));
            // Ending the stasis while the channel still holds would clear NoAI. The maintain step
            // must put NoAI back on the next beat.
            TimeStasisHandler.clearEntityRuntime(pig);
            LifeBalanceHandler.maintainTargetControlForGameTest(caster, pig);
            helper.m_246336_(pig.m_21525_(),
                    "時停先結束、引導仍握著目標：下一拍重新 NoAI");

            // Releasing the channel must restore false, the value from before the stasis, and
            // delete the receipt.
            LifeBalanceHandler.cancelChannel(caster, CultivationCapability.get(caster).orElseThrow());
            helper.m_246336_(!pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "收勢必須還原成時停之前的 AI（舊碼記下凍結的 true＝永久雕像）；實得" + channel(pig));
            pass(helper, "lifebalancecapturestheprestasisbaseline");
        } finally {
            TimeStasisHandler.clearEntityRuntime(pig);
            resetPlayer(caster);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceReleaseDuringStasisRewritesTheFrozenBaseline(GameTestHelper helper) {
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162015", "LbInStasis");
        final Pig pig = pig(helper);
        try {
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            // mobNoAiRestoreState reads the value the stasis will restore. It is true here because
            // the channel had already set NoAI when the stasis took its snapshot.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(pig, STASIS_TICKS)
                            && TimeStasisHandler.mobNoAiRestoreState(pig),
                    "前提：凍結快照記下引導寫的 true；實得" + channel(pig));

            // 時停中收勢必須改寫快照——只 setNoAi(false) 而不改快照＝解凍時被快照蓋回 true。
            LifeBalanceHandler.cancelChannel(caster, CultivationCapability.get(caster).orElseThrow());
            // NoAI stays true because the stasis is still active. The snapshot, however, must now
            // read false, and the channel's receipt must be gone.
            helper.m_246336_(pig.m_21525_()
                            && !TimeStasisHandler.mobNoAiRestoreState(pig)
                            && !hasLifeBalanceReceipt(pig),
                    "凍結中收勢必須改寫時停快照（直接 setNoAi(false) 會在解凍時被快照蓋回 true）；實得"
                            + channel(pig));
            // Ending the stasis applies the rewritten snapshot, so the pig regains AI with no
            // receipt left behind.
            TimeStasisHandler.clearEntityRuntime(pig);
            helper.m_246336_(!pig.m_21525_() && !TimeStasisHandler.hasReceiptForGameTest(pig),
                    "解凍後必須恢復 AI；實得" + channel(pig));
            pass(helper, "lifebalancereleaseduringstasisrewritesthefrozenbaseline");
        } finally {
            TimeStasisHandler.clearEntityRuntime(pig);
            resetPlayer(caster);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceChannelDetachedFromItsCasterIsReleased(GameTestHelper helper) {
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162016", "LbDetached");
        final Pig pig = pig(helper);
        try {
            // Under Forge, LOW listeners on the same event run after HIGHEST ones. Per the
            // message, this orders the life-balance receipt after the stasis receipt on join.
            helper.m_246336_(subscribedAt(LifeBalanceHandler.class, "onServerStopping",
                            ServerStoppingEvent.class, EventPriority.HIGHEST)
                            && subscribedAt(LifeBalanceHandler.class, "onEntityJoinLevel",
                            EntityJoinLevelEvent.class, EventPriority.LOW),
                    "關服還原掛在 ServerStopping HIGHEST；孤兒收據兌現排在時停 HIGHEST 之後（LOW）");
            final CultivationData data = CultivationCapability.get(caster).orElseThrow();

            // 蓄力被清掉：孤兒引導必須結束，目標回到引導之前。
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            data.clearCharging();
            // The lookup only knows the caster. The count says how many channels were released;
            // here exactly one is expected.
            int released = LifeBalanceHandler.releaseDetachedChannels(
                    uuid -> uuid.equals(caster.m_20148_()) ? caster : null);
            helper.m_246336_(released == 1
                            && !LifeBalanceHandler.hasChannelForGameTest(caster)
                            && !pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "蓄力被清掉的孤兒引導必須收掉並還原目標；實得 released=" + released + channel(pig));

            // 改蓄別的法術也算孤兒，但不得清掉那個法術的蓄力。
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            // Charging a different spell also orphans the channel. The release must leave that
            // other spell's charging untouched, which the id check below confirms.
            data.setChargingSpellId(Spell.PALM_THUNDER.id());
            released = LifeBalanceHandler.releaseDetachedChannels(
                    uuid -> uuid.equals(caster.m_20148_()) ? caster : null);
            helper.m_246336_(released == 1
                            && !LifeBalanceHandler.hasChannelForGameTest(caster)
                            && !pig.m_21525_()
                            && Spell.PALM_THUNDER.id().equals(data.getChargingSpellId()),
                    "收孤兒引導不得清掉別的法術的蓄力；實得 released=" + released
                            + " charging=" + data.getChargingSpellId() + channel(pig));

            // 還在蓄兩儀＝引導存活。
            data.clearCharging();
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            released = LifeBalanceHandler.releaseDetachedChannels(
                    uuid -> uuid.equals(caster.m_20148_()) ? caster : null);
            helper.m_246336_(released == 0
                            && LifeBalanceHandler.hasChannelForGameTest(caster)
                            && pig.m_21525_(),
                    "蓄力仍是兩儀的引導必須保留；實得 released=" + released + channel(pig));

            // 換維度當下就結束，在舊維度還原目標。
            LifeBalanceHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    caster, Level.f_46428_, Level.f_46429_));
            helper.m_246336_(!LifeBalanceHandler.hasChannelForGameTest(caster)
                            && !pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "施法者換維度必須在舊維度還原目標；實得" + channel(pig));
            pass(helper, "lifebalancechanneldetachedfromitscasterisreleased");
        } finally {
            resetPlayer(caster);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 生死兩儀 × 冰殼：共用一份 NoAI 原值——後解的回寫前一個法術的 true 就是永凍
    // ---------------------------------------------------------------------

    private static IceShellEntity iceShell(GameTestHelper helper, Mob target) {
        final IceShellEntity shell = IceShellEntity.createRefinement(
                helper.m_177100_(), target, STASIS_TICKS);
        GameTestEntityIsolationHooks.markFixture(helper, shell, TAG);
        helper.m_246336_(helper.m_177100_().m_7967_(shell)
                        && IceShellRestraintHandler.isRestrained(target) && target.m_21525_(),
                "冰殼必須當場困住目標；實得" + channel(target));
        return shell;
    }

    /**
     * The null and removal guards let the finally blocks call this again for shells the test body
     * has already released.
     */
    private static void releaseIceShell(IceShellEntity shell, Mob target) {
        if (shell != null && !shell.m_213877_()) {
            IceShellRestraintHandler.release(shell, target);
            shell.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceAndIceShellShareOneNoAiBaseline(GameTestHelper helper) {
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162017", "LbIceShell");
        final Pig pig = pig(helper);
        IceShellEntity first = null;
        IceShellEntity second = null;
        try {
            final CultivationData data = CultivationCapability.get(caster).orElseThrow();

            // 冰殼先上，兩儀後接：引導的原值必須穿透冰殼，讀出 false。
            first = iceShell(helper, pig);
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            helper.m_246336_(hasLifeBalanceReceipt(pig)
                            && !pig.getPersistentData().m_128471_("teldavo_life_balance_prev_no_ai"),
                    "引導量到的原值必須穿透冰殼＝false（舊碼讀現值 true）；實得" + channel(pig));

            // 冰殼先解、引導後收：目標必須恢復 AI。
            releaseIceShell(first, pig);
            LifeBalanceHandler.maintainTargetControlForGameTest(caster, pig);
            LifeBalanceHandler.cancelChannel(caster, data);
            helper.m_246336_(!pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "冰殼先解、引導後收：目標必須恢復 AI（舊碼＝永久雕像）；實得" + channel(pig));

            // 反序：引導先接、冰殼後上——解冰殼的回寫必須穿透引導給真值 false。
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            second = iceShell(helper, pig);
            LifeBalanceHandler.cancelChannel(caster, data);
            helper.m_246336_(IceShellRestraintHandler.isRestrained(pig),
                    "引導收掉後冰殼仍握著目標");
            releaseIceShell(second, pig);
            helper.m_246336_(!pig.m_21525_(),
                    "冰殼量到的原值必須穿透引導（舊碼記下引導寫的 true）；實得" + channel(pig));
            pass(helper, "lifebalanceandiceshellshareonenoaibaseline");
        } finally {
            // Both shells go through the guarded release, so any shell still alive after a failed
            // check is released and discarded.
            releaseIceShell(first, pig);
            releaseIceShell(second, pig);
            resetPlayer(caster);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 生死兩儀 × 水牢：同一份 NoAI 原值，哪個先收都不能把目標留成雕像
    // ---------------------------------------------------------------------

    private static void imprison(GameTestHelper helper, ServerPlayer caster, Mob target) {
        final WaterPrisonEntity prison = new WaterPrisonEntity(
                helper.m_177100_(), caster, target, 1620);
        GameTestEntityIsolationHooks.markFixture(helper, prison, TAG);
        helper.m_246336_(helper.m_177100_().m_7967_(prison)
                        && WaterPrisonHandler.isImprisoned(target) && target.m_21525_(),
                "水牢必須當場困住目標；實得" + channel(target));
    }

    /** Feeds the target's living tick straight into the water prison handler. */
    private static void targetLivingTick(Mob target) {
        WaterPrisonHandler.onLivingTick(new LivingEvent.LivingTickEvent(target));
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceAndWaterPrisonShareOneNoAiBaseline(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162019", "LbWaterPrison");
        final Pig pig = pig(helper);
        try {
            final CultivationData data = CultivationCapability.get(caster).orElseThrow();

            // 水牢先鎖、引導後收：水牢仍掌管目標，下一拍要把 NoAI 補回來。
            imprison(helper, caster, pig);
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            helper.m_246336_(!pig.getPersistentData().m_128471_("teldavo_life_balance_prev_no_ai"),
                    "引導量到的原值必須穿透水牢＝false（舊碼讀現值 true）；實得" + channel(pig));
            LifeBalanceHandler.cancelChannel(caster, data);
            // Releasing the channel has just cleared NoAI. A single prison tick must set it back
            // while the target is still imprisoned.
            targetLivingTick(pig);
            helper.m_246336_(pig.m_21525_(),
                    "兩儀先收、水牢仍握著：目標下一拍 aiStep 之前必須補回 NoAI；"
                            + "實得" + channel(pig));

            // 水牢解鎖：目標回到鎖之前的 AI。
            WaterPrisonHandler.removePrisonForGameTest(level, pig.m_20148_());
            helper.m_246336_(!pig.m_21525_() && !WaterPrisonHandler.isImprisoned(pig),
                    "水牢收尾後必須恢復 AI；實得" + channel(pig));

            // 反序：引導先接、水牢後鎖——解鎖的回寫必須穿透引導給真值 false。
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            imprison(helper, caster, pig);
            LifeBalanceHandler.cancelChannel(caster, data);
            targetLivingTick(pig);
            helper.m_246336_(pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "引導先收、水牢仍握著目標");
            WaterPrisonHandler.removePrisonForGameTest(level, pig.m_20148_());
            helper.m_246336_(!pig.m_21525_(),
                    "水牢量到的原值必須穿透引導＝false；實得" + channel(pig));

            // 引導活著時水牢先解：之後引導的收勢必須得到 false。
            imprison(helper, caster, pig);
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);
            WaterPrisonHandler.removePrisonForGameTest(level, pig.m_20148_());
            LifeBalanceHandler.maintainTargetControlForGameTest(caster, pig);
            LifeBalanceHandler.cancelChannel(caster, data);
            helper.m_246336_(!pig.m_21525_() && !hasLifeBalanceReceipt(pig),
                    "水牢先解、引導後收：目標必須恢復 AI；實得" + channel(pig));
            pass(helper, "lifebalanceandwaterprisonshareonenoaibaseline");
        } finally {
            // Runs whether or not a prison is still in place, so that a failed check does not
            // leave one behind.
            WaterPrisonHandler.removePrisonForGameTest(level, pig.m_20148_());
            resetPlayer(caster);
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void lifeBalanceReceiptIsDiscardedWhenStasisRestoresFirst(GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer caster = player(helper, "00000000-0000-0000-0000-000000162018", "LbStaleReceipt");
        final Pig pig = pig(helper);
        Entity reloaded = null;
        try {
            // Stasis first, then the channel, so the saved data carries both receipts at once.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(pig, STASIS_TICKS),
                    "時停前提");
            LifeBalanceHandler.beginTargetControlForGameTest(caster, pig);

            // 時停中又被兩儀引導：兩份收據一起落盤後崩潰。
            final CompoundTag saved = new CompoundTag();
            helper.m_246336_(pig.m_20223_(saved), "存檔前提");
            // Both crash hooks run before the discard, leaving only the persisted receipts to act
            // on the reloaded body.
            TimeStasisHandler.simulateCrashForGameTest(pig);
            LifeBalanceHandler.simulateCrashForGameTest(caster);
            pig.m_146870_();
            reloaded = EntityType.m_20645_(saved, level, entity -> entity);
            helper.m_246336_(reloaded instanceof Mob loaded && loaded.m_21525_()
                            && TimeStasisHandler.hasReceiptForGameTest(loaded)
                            && hasLifeBalanceReceipt(loaded),
                    "讀回的前提：NoAI、兩份收據都在；實得"
                            + (reloaded == null ? " null" : channel(reloaded)));

            reloaded.m_20084_(Mth.m_216261_(level.m_213780_()));
            GameTestEntityIsolationHooks.markFixture(helper, reloaded, TAG);
            helper.m_246336_(level.m_7967_(reloaded), "讀回的目標必須能重新加入世界");
            // 載入：時停先還原、兩儀收據隨之作廢。
            helper.m_246336_(reloaded instanceof Mob restored
                            && !restored.m_21525_() && !TimeStasisHandler.hasReceiptForGameTest(restored)
                            && !hasLifeBalanceReceipt(restored),
                    "載入：時停先還原、兩儀收據隨之作廢（舊碼留下殘留收據）；實得"
                            + channel(reloaded));

            // 之後別的機制再寫 NoAI：不得被殘留收據翻回。
            final Mob reloadedMob = (Mob) reloaded;
            // Setting NoAI after the join stands in for another mechanism.
            // restoreOrphanedTargetReceipt must find nothing to act on and leave the flag true.
            reloadedMob.m_21557_(true);
            helper.m_246336_(!LifeBalanceHandler.restoreOrphanedTargetReceipt(reloadedMob)
                            && reloadedMob.m_21525_(),
                    "之後別的機制合法寫的 NoAI 不得被殘留收據翻回 false");
            pass(helper, "lifebalancereceiptisdiscardedwhenstasisrestoresfirst");
        } finally {
            TimeStasisHandler.clearEntityRuntime(pig);
            resetPlayer(caster);
            if (reloaded != null) {
                TimeStasisHandler.clearEntityRuntime(reloaded);
                if (!reloaded.m_213877_()) {
                    reloaded.m_146870_();
                }
            }
            if (!pig.m_213877_()) {
                pig.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ---------------------------------------------------------------------
    // 出身保護：無敵的原值要落盤收據，崩潰或關服後都不得留下永久無敵
    // ---------------------------------------------------------------------

    private static ServerPlayer newcomer(GameTestHelper helper, String uuid, String name) {
        final ServerPlayer player = player(helper, uuid, name);
        // 新玩家：沒有身份、保護從現在起算。
        CultivationCapability.get(player).orElseThrow().setIdentityId("");
        IdentityDrawHandler.setOriginProtectionStartForGameTest(player,
                helper.m_177100_().m_46467_());
        return player;
    }

    /**
     * Builds an END-phase tick event and hands it straight to the identity handler, so a single
     * call is one protection update.
     */
    private static void tick(ServerPlayer player) {
        IdentityDrawHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * This is the same key that resetPlayer deletes, so each fixture starts without a receipt.
     */
    private static boolean hasProtectionReceipt(ServerPlayer player) {
        return player.getPersistentData().m_128441_("teldavoCultivationOriginProtectionPreviousInvulnerable");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void originProtectionReceiptRestoresVulnerabilityAfterAnUncleanStop(GameTestHelper helper) {
        final ServerPlayer player = newcomer(helper, "00000000-0000-0000-0000-000000162009", "OriginCrash");
        try {
            tick(player);
            helper.m_246336_(player.m_20147_() && hasProtectionReceipt(player),
                    "保護中＝Invulnerable＋落盤原值收據（舊碼只記在記憶體）；實得 invulnerable="
                            + player.m_20147_() + " receipt=" + hasProtectionReceipt(player));

            // 崩潰重開、保護期已過：必須依收據還原。
            IdentityDrawHandler.simulateCrashForGameTest(player);
            // The start is moved 10,000 earlier than the value newcomer used, which per the
            // message puts the protection window in the past for the next tick.
            IdentityDrawHandler.setOriginProtectionStartForGameTest(player,
                    helper.m_177100_().m_46467_() - 10_000L);
            tick(player);
            helper.m_246336_(!player.m_20147_() && !hasProtectionReceipt(player),
                    "崩潰重開、保護期已過：必須依收據還原成可受傷並刪收據；實得 invulnerable="
                            + player.m_20147_() + " receipt=" + hasProtectionReceipt(player));
            pass(helper, "originprotectionreceiptrestoresvulnerabilityafteranuncleanstop");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void originProtectionIsLoweredBeforeSaveOnServerStopping(GameTestHelper helper) {
        final ServerPlayer player = newcomer(helper, "00000000-0000-0000-0000-000000162010", "OriginStopping");
        try {
            helper.m_246336_(subscribedAt(IdentityDrawHandler.class, "onServerStopping",
                            ServerStoppingEvent.class, EventPriority.HIGHEST),
                    "關服還原必須掛在 ServerStopping HIGHEST（saveAll 之前）");
            tick(player);
            helper.m_246336_(player.m_20147_(), "保護前提");

            // 保護期仍有效時關服：存檔前必須還原原值、刪收據。
            final int lowered = IdentityDrawHandler.lowerAllForServerStopping(List.of(player));
            helper.m_246336_(lowered == 1 && !player.m_20147_()
                            && !hasProtectionReceipt(player),
                    "關服前必須還原原值、刪收據；實得 lowered=" + lowered
                            + " invulnerable=" + player.m_20147_());

            // 保護期未滿：下一次 tick 重新套上。
            tick(player);
            helper.m_246336_(player.m_20147_() && hasProtectionReceipt(player),
                    "重開後保護期未滿：下一 tick 重新套上並重寫收據");
            pass(helper, "originprotectionisloweredbeforesaveonserverstopping");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void originProtectionLegacyStuckInvulnerabilityIsRepairedOnce(GameTestHelper helper) {
        final ServerPlayer player = player(helper, "00000000-0000-0000-0000-000000162011", "OriginLegacy");
        try {
            // A non-empty identity combined with a start of 0 sets up the stored shape that the
            // repair expects. resetPlayer has already removed any receipt.
            CultivationCapability.get(player).orElseThrow().setIdentityId("mortal");
            IdentityDrawHandler.setOriginProtectionStartForGameTest(player, 0L);
            player.m_20331_(true);
            // 舊存檔留下的永久無敵：有保護開始時間、無收據——登入時拿掉……
            helper.m_246336_(IdentityDrawHandler.repairLegacyStuckInvulnerability(player)
                            && !player.m_20147_(),
                    "1620 前留下的永久無敵（有保護開始時間、無收據）必須在登入時拿掉");
            // ……一次性：之後其他來源刻意設定的無敵不得再被覆寫。
            player.m_20331_(true);
            helper.m_246336_(!IdentityDrawHandler.repairLegacyStuckInvulnerability(player)
                            && player.m_20147_(),
                    "一次性：之後其他來源刻意設定的無敵不得再被覆寫");
            pass(helper, "originprotectionlegacystuckinvulnerabilityisrepairedonce");
        } finally {
            resetPlayer(player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
