/*
 * Game tests for the 遁光 escape spell that check its spell definition, its pure scaling and vector
 * rules, and its runtime behaviour for players and NPCs. Most world tests follow the same order:
 * purge earlier fixtures, lay flat ground and a target column, create a tagged fake player or NPC,
 * then reset its cultivation data with prepare. Input goes in through EscapeTechniqueInputHandler.
 * DunGuangHandler is then stepped by hand one tick at a time, and the tests read back its state,
 * stop reason, qi and flight lease. Each passing test logs a VERIFIED_TEST_PASS line whose suffix
 * appears in verifiedTestNames.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.DunGuangRules;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.EscapeTechniqueInputHandler;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DunGuangGameTests {

    /**
     * Tag that every player, NPC and mob created here is marked with. It is package-private, so
     * other code in this package can refer to the same value.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:dun_guang_fixture";
    /**
     * Every test here uses this one template, so the fixture build in each test
     * (prepareFlatGround, placeColumn) supplies the whole layout.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for exact float checks such as the base speed of 1.0 and the base range of 32.
     * Coarser position checks use their own wider tolerances.
     */
    private static final double EPSILON = 1.0E-6D;
    // 逐 tick 推進遁光狀態機的上限
    private static final int MAX_SEAM_TICKS = 80;

    /**
     * Not instantiable; every test and helper here is static.
     */
    private DunGuangGameTests() {
    }

    // ── 遁光定義、境界解鎖與遁術輪盤上架 ─────────────────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void dunGuangDefinitionUnlockAndWheelPlacementAreExact(final GameTestHelper helper) {
        // Removes tagged entities left by earlier runs so they cannot affect this test's results.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        // Starts at local block (3,3,8) with yaw -90 and pitch 0. The world tests use the same
        // start and facing, so the +X columns placed at x=15, 18 or 19 lie straight along the line
        // of sight.
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016141",
                "DunGuangDefinition",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        // The finally block quarantines the player even when a check throws, so the fixture does
        // not leak into other tests in the batch.
        try {
            final Spell spell = Spell.DUN_GUANG;
            // The ordinal is pinned to 128, so inserting or reordering Spell constants before
            // DUN_GUANG fails this check. qiCost 12 is the take-off charge that later tests
            // subtract once per flight.
            helper.m_246336_(
                    Spell.byId("dun_guang") == spell
                            && spell.ordinal() == 128
                            && Spell.values()[128] == spell
                            && spell.type() == SpellType.ACTIVE
                            && spell.element() == SpellElement.NONE
                            && spell.tier() == ItemTier.SUPREME
                            && spell.damage() == 0
                            && spell.qiCost() == 12
                            && !spell.chargeable()
                            && !spell.supportsHoldRepeat(),
                    "遁光必須維持列舉 ordinal 128 的極品／無屬性／主動、起飛費＝DunGuangRules.TAP_QI_COST、不可蓄力");

            // Checks both the position and the full order of the escape list. Adding a technique
            // anywhere except the end, or reordering the existing ones, fails the equals check.
            helper.m_246336_(
                    spell.isEscapeTechnique()
                            && Spell.escapeTechniques().get(4) == spell
                            && Spell.escapeTechniques().equals(List.of(
                                    Spell.FLAME_DASH,
                                    Spell.BLOOD_SHADOW_DASH,
                                    Spell.THUNDER_BLINK,
                                    Spell.VOID_ESCAPE,
                                    Spell.DUN_GUANG,
                                    Spell.SHRINK_EARTH)),
                    "遁光必須維持遁術索引 4；v0.1.1642 僅在原五招尾端追加縮地成寸，精確清單為六招");

            // Checks both sides of the boundary: the spell is unlocked automatically at
            // NASCENT_SOUL and is neither auto-learned nor castable one realm below, at
            // GOLDEN_CORE.
            helper.m_246336_(
                    spell.realmUnlockRealm() == Realm.NASCENT_SOUL
                            && spell.isRealmSpell()
                            && Spell.realmAutomaticSpellsFor(Realm.NASCENT_SOUL).contains(spell)
                            && !Spell.realmAutomaticSpellsFor(Realm.GOLDEN_CORE).contains(spell)
                            && Spell.canCastAtRealm(spell, Realm.NASCENT_SOUL)
                            && !Spell.canCastAtRealm(spell, Realm.GOLDEN_CORE),
                    "遁光必須在元嬰自動學會、金丹不可施放");

            // The NPC must have a cast path for the spell, the spell must stay out of the combat
            // pool, and the coverage audit must come back empty.
            helper.m_246336_(
                    NpcSpellCaster.SUPPORTED.contains(spell)
                            && !NpcSpellCaster.isCombatSpell(spell)
                            && NpcCombatCoverage.audit().isEmpty(),
                    "NPC 戰鬥同構：遁光有產品施放路徑、不進攻擊池、全庫分類審計為空");

            // prepare only learns the spell at NASCENT_SOUL or above, so a GOLDEN_CORE fixture
            // starts without it and the negative check below is meaningful.
            final CultivationData data = prepare(helper, player, Realm.GOLDEN_CORE, 1000L);
            helper.m_246336_(
                    !data.hasSpell(spell),
                    "金丹夾具一開始不該會遁光");
            // Learned while still at GOLDEN_CORE, so the wheel check below tests the first-learn
            // placement itself and not a realm-driven grant.
            data.learnSpell(spell);
            helper.m_246336_(
                    data.hasSpell(spell)
                            && Arrays.asList(data.getEscapeWheelLayout()).contains(spell.id()),
                    "learnSpell 必須把遁光自動放上遁術輪盤（首次學會）");

            // Raises the realm after the spell is already known, which checks that the realm
            // change keeps the spell and does not drop it.
            data.setRealm(Realm.NASCENT_SOUL);
            helper.m_246336_(
                    data.hasSpell(spell),
                    "升到元嬰後（ensureSpellsForRealm）仍保有遁光");
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangdefinitionunlockandwheelplacementareexact");
            helper.m_177412_();
        } finally {
            // Runs on both pass and failure, so the fake player is set aside after every outcome.
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    // ── 純規則（無世界）：逐境界「速度／尺寸／射程」單調遞增 ────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void dunGuangRulesScaleMonotonicallyWithRealm(final GameTestHelper helper) {
        // The six realms from NASCENT_SOUL to TRIBULATION_TRANSCENDENCE, in ascending order. The
        // loop compares each adjacent pair, which gives five strict comparisons for each of the
        // three quantities.
        final Realm[] ladder = {
                Realm.NASCENT_SOUL,
                Realm.SOUL_FORMATION,
                Realm.VOID_REFINING,
                Realm.BODY_INTEGRATION,
                Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE
        };
        // Uses strict > for every pair, so two adjacent realms with equal speed, scale or range
        // fail the test. The realm named in the message is the higher one of the failing pair.
        for (int i = 1; i < ladder.length; i++) {
            helper.m_246336_(
                    DunGuangRules.speedPerTick(ladder[i], 0) > DunGuangRules.speedPerTick(ladder[i - 1], 0)
                            && DunGuangRules.presentationScale(ladder[i], 0)
                                    > DunGuangRules.presentationScale(ladder[i - 1], 0)
                            && DunGuangRules.range(ladder[i], 0) > DunGuangRules.range(ladder[i - 1], 0),
                    "每升一境速度／大小／射程都要上升：" + ladder[i]);
        }
        // 元嬰是基準值；元嬰以下沿用元嬰數值（不會比元嬰還慢）
        helper.m_246336_(
                Math.abs(DunGuangRules.speedPerTick(Realm.NASCENT_SOUL, 0) - 1.0D) < EPSILON
                        && Math.abs(DunGuangRules.speedPerTick(Realm.GOLDEN_CORE, 0) - 1.0D) < EPSILON
                        && Math.abs(DunGuangRules.range(Realm.NASCENT_SOUL, 0) - 32.0D) < EPSILON,
                "元嬰＝基準值；元嬰以下當元嬰算（不會更慢）");
        // 散仙依劫數插值：一劫＞渡劫、地仙＞一劫、九劫≥地仙、永不超過上限
        final double tribulation = DunGuangRules.speedPerTick(Realm.TRIBULATION_TRANSCENDENCE, 0);
        // LOOSE_IMMORTAL is the only realm here that is called with a non-zero second argument.
        // The 1, 9 and 81 cases check ordering against its neighbours and a cap of 3.4, with a
        // small float allowance in 3.400001. The 81 case checks that a large count still stays
        // under the cap.
        final double loose1 = DunGuangRules.speedPerTick(Realm.LOOSE_IMMORTAL, 1);
        final double loose9 = DunGuangRules.speedPerTick(Realm.LOOSE_IMMORTAL, 9);
        final double trueImmortal = DunGuangRules.speedPerTick(Realm.TRUE_IMMORTAL, 0);
        helper.m_246336_(
                loose1 > tribulation
                        && trueImmortal > loose1
                        && loose9 >= trueImmortal
                        && loose9 <= 3.400001D
                        && DunGuangRules.speedPerTick(Realm.LOOSE_IMMORTAL, 81) <= 3.400001D,
                "散仙依劫數插值：一劫＞渡劫、地仙＞一劫、九劫≥地仙，且永不超過上限");

        // 純向量：超速一跳不溢過頭；改向回單位向量且往視線靠攏
        final Vec3 step = DunGuangRules.dashStep(new Vec3(0.0D, 0.0D, 0.0D), new Vec3(0.4D, 0.0D, 0.0D), 1.0D);
        // The step toward (0.4,0,0) from the origin at speed 1.0 must have length 0.4, so the move
        // stops at the target and does not travel the full speed. Steering from (0,0,1) toward
        // (1,0,0) must give a unit vector with x close to 1 and z close to 0.
        final Vec3 steer = DunGuangRules.steer(new Vec3(0.0D, 0.0D, 1.0D), new Vec3(1.0D, 0.0D, 0.0D));
        helper.m_246336_(
                Math.abs(step.m_82553_() - 0.4D) < EPSILON
                        && Math.abs(steer.m_82553_() - 1.0D) < 1.0E-9D
                        && Math.abs(steer.f_82479_ - 1.0D) < EPSILON
                        && Math.abs(steer.f_82481_) < EPSILON,
                "dashStep 最後一步不衝過頭；steer 回單位向量且往視線靠攏");

        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS dunguangrulesscalemonotonicallywithrealm");
        helper.m_177412_();
    }

    // ── 點按：飛到準星方塊前的落點並在落點現形 ──────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void dunGuangTapFliesToCrosshairBlockAndReforms(final GameTestHelper helper) {
        // A world test with a single fake player; the try/finally below releases it.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        // Flat ground lets the dash run level at foot height. The target check later expects y to
        // match the start within 0.05.
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        placeColumn(helper, level, 15, 8); // 玩家視線（+X）上的準星方塊
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016142",
                "DunGuangTap",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        try {
            // 1000 qi pays the 12-point take-off charge with plenty left over, so qi never limits
            // this flight.
            final CultivationData data = prepare(helper, player, Realm.NASCENT_SOUL, 1000L);
            final long qiBefore = data.getCurrentQi();
            // Records the start position so the target's y and z can be compared against where the
            // player stood.
            final Vec3 start = player.m_20182_();

            // A single PRESS must already compute the target and charge qi. The RELEASE comes
            // later, so this state is checked before any release.
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            final DunGuangHandler.State state = DunGuangHandler.stateOf(player);
            helper.m_246336_(
                    state != null
                            && state.phase() == DunGuangHandler.Phase.DASH
                            && state.target() != null,
                    "X 鍵 PRESS 必須進入 DASH 並帶有落點");

            // Expected x is the column block's world x minus 0.75. From a start at x+3.5 in local
            // coordinates to a column at local x 15, this gives a target about 10.75 blocks ahead,
            // at local x 14.25.
            final double expectedX = helper.m_177449_(new BlockPos(15, 3, 8)).m_123341_() - 0.75D;
            helper.m_246336_(
                    Math.abs(state.target().f_82479_ - expectedX) < 0.05D
                            && Math.abs(state.target().f_82480_ - start.f_82480_) < 0.05D
                            && Math.abs(state.target().f_82481_ - start.f_82481_) < 0.05D,
                    "落點＝準星方塊面往回退 0.75 格、腳底高度不變："
                            + state.target() + " vs x=" + expectedX);
            // With qi 1000 and cost 12 this must read 988, which proves the PRESS charged exactly
            // one take-off fee.
            helper.m_246336_(
                    data.getCurrentQi() == qiBefore - Spell.DUN_GUANG.qiCost(),
                    "點按只扣一次起飛費：" + (qiBefore - data.getCurrentQi()));

            // Three conditions: the player's flight-permission flag is on, the lease lists
            // DUN_GUANG as an owner, and the lease does not force flying for that owner.
            helper.m_246336_(
                    player.m_150110_().f_35936_
                            && FlightAbilityLeaseHandler.leaseHasOwner(player, FlightAbilityLeaseHandler.Owner.DUN_GUANG)
                            && !FlightAbilityLeaseHandler.leaseForcesFlyingFor(
                                    player,
                                    FlightAbilityLeaseHandler.Owner.DUN_GUANG),
                    "飛行中租約必須以 DUN_GUANG 擁有者供 mayfly（否則原版 80 tick 離地踢出），且從不強制 flying");

            // A RELEASE straight after the PRESS, with no HOLD steps in between, is what makes
            // this a tap and not an armed hold.
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
            // Steps the handler until it goes inactive. A result of 80 means the cap was hit and
            // the flight never ended, which fails the tick-count check.
            final int ticks = runSeamUntilInactive(player);
            helper.m_246336_(
                    ticks < MAX_SEAM_TICKS
                            && DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.ARRIVED,
                    "點按必須在抵達時自動現形（ARRIVED），而不是逾時／撞牆："
                            + DunGuangHandler.lastStopReason(player));
            // The final x must be within 0.4 of the computed target and still below the column's
            // x. The first condition checks the stopping accuracy and the second checks that the
            // player is not inside the block.
            helper.m_246336_(
                    Math.abs(player.m_20185_() - expectedX) < 0.39999999999999997D
                            && player.m_20185_() < helper.m_177449_(new BlockPos(15, 3, 8)).m_123341_(),
                    "必須停在準星方塊前、沒有鑽進方塊：x=" + player.m_20185_());
            helper.m_246336_(
                    !FlightAbilityLeaseHandler.leaseHasOwner(player, FlightAbilityLeaseHandler.Owner.DUN_GUANG),
                    "停止後 DUN_GUANG 擁有者必須離開租約（靈氣飛行等其他擁有者不受影響）");
            // Still 988 after the whole flight, so a tap must never charge the per-second cruise
            // upkeep.
            helper.m_246336_(
                    data.getCurrentQi() == qiBefore - Spell.DUN_GUANG.qiCost(),
                    "點按路徑不得有巡航扣費");

            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangtapfliestocrosshairblockandreforms");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    // ── 前置條件：靈氣不足／境界不足都不開狀態機、不扣氣、不租約 ───────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void dunGuangRefusesWithoutQiOrRealmAndLeavesNoSideEffect(final GameTestHelper helper) {
        // Two refusals in one test: first too little qi at the right realm, then enough qi at the
        // wrong realm.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016143",
                "DunGuangNoQi",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        try {
            // 10 qi is below the 12-point take-off cost, so the PRESS must be refused without any
            // side effect.
            final CultivationData data = prepare(helper, player, Realm.NASCENT_SOUL, 10L);
            final Vec3 start = player.m_20182_();

            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            helper.m_246336_(
                    !DunGuangHandler.isActive(player)
                            && data.getCurrentQi() == 10L
                            && player.m_20182_().m_82557_(start) < EPSILON
                            && !DunGuangHandler.isHoldingForGameTest(player),
                    "靈氣不足：不進狀態、不扣氣、不開租約");

            // The spell is learned and equipped directly at GOLDEN_CORE here, because prepare
            // would skip both steps below NASCENT_SOUL. This makes the refusal below come from the
            // realm alone.
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.DUN_GUANG);
            data.setEquippedEscapeTechniqueId(Spell.DUN_GUANG.id());
            // Qi is refilled to the maximum, and the check below confirms the maximum covers the
            // cost. Without that, this second refusal could come from low qi instead of the realm.
            data.setCurrentQi(data.getMaxQi());
            final long goldenQi = data.getCurrentQi();
            helper.m_246336_(
                    goldenQi >= Spell.DUN_GUANG.qiCost(),
                    "金丹夾具靈氣必須足以支付起飛費才有意義");
            // Qi must be left exactly at goldenQi, so a refused cast must not charge even a
            // partial fee.
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            helper.m_246336_(
                    !DunGuangHandler.isActive(player)
                            && data.getCurrentQi() == goldenQi,
                    "金丹（境界不足）：不進狀態、不扣氣："
                            + goldenQi
                            + " -> "
                            + data.getCurrentQi());

            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangrefuseswithoutqiorrealmandleavesnosideeffect");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    // ── 長按：按滿 HOLD_ARM_TICKS 武裝 → 放開進巡航 → 巡航中再按一次「立刻不飛、現形」 ──
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void dunGuangHoldArmsCruiseAndSecondPressStopsInstantly(final GameTestHelper helper) {
        // Unlike the try/finally tests, this test runs inside a repeated callback. Cleanup happens
        // in the t==31 branch on success and in the catch on failure.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        placeColumn(helper, level, 15, 8);
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016144",
                "DunGuangHold",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        // At NASCENT_SOUL with 1000 qi. qiBefore is used later to check the take-off fee plus the
        // prepaid upkeep.
        final CultivationData data = prepare(helper, player, Realm.NASCENT_SOUL, 1000L);
        final long qiBefore = data.getCurrentQi();
        // Single-element arrays act as mutable holders that the lambda can update across calls.
        // tick counts calls, finished stops later calls once the test has ended, and cruiseStartX
        // stays NaN until CRUISE is first seen.
        final int[] tick = {0};
        final boolean[] finished = {false};
        final double[] cruiseStartX = {Double.NaN};
        // The lambda is called again and again, and t is its call count, not the world tick. Each
        // call feeds at most one input and advances the handler by exactly one step, except the
        // t==0 and t>=30 branches, which return or end before stepping.
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            // Post-increment: the first call sees t=0, the second t=1, and so on.
            final int t = tick[0]++;
            try {
                // The t==0 call only presses and returns, so the handler is not stepped on this
                // call. Handler steps therefore begin at t=1.
                if (t == 0) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
                    helper.m_246336_(DunGuangHandler.isActive(player), "PRESS 必須起飛");
                    return;
                }
                // HOLD is sent on calls 1 through 8, eight calls in total, and the armed flag is
                // checked on the eighth. Changing the hold-arm threshold in the handler would move
                // the call on which this check passes or fails.
                if (t <= 8) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                } else if (t == 9) {
                    // 放開的同時改變視線俯仰：巡航必須照原方向繼續前進
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                    player.m_146926_(-80.0F);
                }
                // Steps the handler once on every call from t=1 to t=29. Calls t=30 and t=31
                // return or end before this line.
                DunGuangHandler.tickPlayerForGameTest(player);

                final DunGuangHandler.State state = DunGuangHandler.stateOf(player);
                // Checked right after the eighth HOLD and its handler step.
                if (t == 8) {
                    helper.m_246336_(
                            state != null && state.armed(),
                            "按住達 HOLD_ARM_TICKS 後必須武裝（長按）");
                }
                // For calls 1–29 the state must never disappear. The first time CRUISE is seen,
                // that call records the x where cruise began and checks the upkeep charge.
                if (t < 30) {
                    // 巡航中：直線不停，狀態不得自己消失（除非撞牆／逾時，這裡不該發生）
                    helper.m_246336_(
                            state != null,
                            "武裝後放開不得停止：t=" + t);
                    // The NaN check makes this block run only on the first CRUISE call. Expected
                    // qi is 1000 − 12 − 5 = 983: the take-off fee plus the first second of upkeep
                    // charged up front.
                    if (state.phase() == DunGuangHandler.Phase.CRUISE
                            && Double.isNaN(cruiseStartX[0])) {
                        cruiseStartX[0] = player.m_20185_();
                        helper.m_246336_(
                                data.getCurrentQi() == qiBefore
                                        - Spell.DUN_GUANG.qiCost()
                                        - 5L,
                                "進入巡航時預付第一秒維持費："
                                        + (qiBefore - data.getCurrentQi()));
                    }
                    return;
                }
                // By t=30 the pitch has been at -80 since t=9, yet x must have grown by more than
                // 2 since cruise began. This shows cruise keeps its original heading and does not
                // follow the new pitch.
                if (t == 30) {
                    helper.m_246336_(
                            state != null
                                    && state.phase() == DunGuangHandler.Phase.CRUISE
                                    && !Double.isNaN(cruiseStartX[0])
                                    && player.m_20185_() > cruiseStartX[0] + 2.0D,
                            "抵達後持續沿視線疾馳（CRUISE）且真的在前進："
                                    + "x=" + player.m_20185_() + " cruiseStart=" + cruiseStartX[0]);
                    // 巡航中再按一次：立刻不飛、當場現形
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
                    helper.m_246336_(
                            !DunGuangHandler.isActive(player)
                                    && DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.MANUAL
                                    && player.m_20184_().m_82556_() < EPSILON
                                    && !DunGuangHandler.isHoldingForGameTest(player),
                            "巡航中再按一次＝極停現形（MANUAL、速度歸零、租約清空）");
                    return;
                }
                // RELEASE on the call after the stop. It must not start a new flight, because the
                // PRESS that began this hold has already been used.
                if (t == 31) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                    helper.m_246336_(
                            !DunGuangHandler.isActive(player),
                            "極停後的 RELEASE 不得重新起飛");
                    // Set before cleanup, so any call still made after this one returns at the top
                    // without touching the quarantined player.
                    finished[0] = true;
                    TeldavoCultivationMod.LOGGER.info(
                            "VERIFIED_TEST_PASS dunguangholdarmscruiseandsecondpressstopsinstantly");
                    // Done here instead of in a finally, because the lambda runs again on later
                    // calls. A finally would release the player after the first call.
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                    helper.m_177412_();
                }
            } catch (final RuntimeException failure) {
                // The failure path stops any live flight with LIFECYCLE and quarantines the player
                // before rethrowing. finished also makes later calls do nothing.
                finished[0] = true;
                DunGuangHandler.stop(player, DunGuangHandler.StopReason.LIFECYCLE);
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                throw failure;
            }
        });
    }

    // ── 武裝前放開仍是點按：不武裝、不巡航，60 tick 內抵達即現形 ────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void dunGuangReleaseBeforeArmingStaysATap(final GameTestHelper helper) {
        // Same callback layout as the hold test, but the key is released after only one HOLD, so
        // the flight must never arm.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        placeColumn(helper, level, 15, 8);
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016145",
                "DunGuangShortHold",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        final CultivationData data = prepare(helper, player, Realm.NASCENT_SOUL, 1000L);
        final long qiBefore = data.getCurrentQi();
        // Call counter and end flag shared across lambda calls, as in the hold test.
        final int[] tick = {0};
        final boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            final int t = tick[0]++;
            try {
                // The press-only call also returns before the handler is stepped. The first
                // handler step is therefore the t=1 call, which comes right after the single HOLD.
                if (t == 0) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
                    return;
                }
                // One HOLD, then RELEASE on the next call. That is too short to arm, since the
                // hold test needed eight HOLD calls.
                if (t == 1) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                }
                // RELEASE before arming must leave a plain tap: the DASH continues toward the
                // target instead of stopping.
                if (t == 2) {
                    EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                }
                // Steps the handler on every call from t=1 onward until the flight ends.
                DunGuangHandler.tickPlayerForGameTest(player);
                final DunGuangHandler.State state = DunGuangHandler.stateOf(player);
                // While the flight is live, each step must show DASH and not armed. Once the state
                // is gone, the code falls through to the arrival checks.
                if (state != null) {
                    helper.m_246336_(
                            !state.armed() && state.phase() == DunGuangHandler.Phase.DASH,
                            "兩 tick 內放開＝點按：永不武裝、永不巡航");
                    // Keeps waiting until call 59. If the state is still live on call 60, the test
                    // fails there, with 100 ticks available to the test in total.
                    if (t < 60) {
                        return;
                    }
                    helper.m_177284_("點按必須在 60 tick 內抵達並現形");
                }
                // Reached on the first call after the state clears. The flight must end as ARRIVED
                // with qi at 988, only the 12-point take-off fee.
                helper.m_246336_(
                        DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.ARRIVED
                                && data.getCurrentQi() == qiBefore - Spell.DUN_GUANG.qiCost(),
                        "點按抵達即現形、只付起飛費：" + DunGuangHandler.lastStopReason(player));
                finished[0] = true;
                TeldavoCultivationMod.LOGGER.info(
                        "VERIFIED_TEST_PASS dunguangreleasebeforearmingstaysatap");
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                helper.m_177412_();
            } catch (final RuntimeException failure) {
                // Failure path: stop with LIFECYCLE and quarantine before rethrowing, and mark the
                // test finished so later calls return at once.
                finished[0] = true;
                DunGuangHandler.stop(player, DunGuangHandler.StopReason.LIFECYCLE);
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                throw failure;
            }
        });
    }

    // ── 飛行中撞牆必須停在牆前，不得把身體 clip 進方塊 ───────────────────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void dunGuangWallStopsFlightWithoutClipping(final GameTestHelper helper) {
        // The wall is placed after take-off, so the target is computed with a clear path to x=19.
        // The wall then lands across the flight path while the player is in the air.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        placeColumn(helper, level, 19, 8); // 遠處的準星方塊
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016146",
                "DunGuangWall",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        try {
            // The returned data is not needed. prepare is called here only for its setup of realm,
            // spell, equipped escape technique and qi.
            prepare(helper, player, Realm.NASCENT_SOUL, 1000L);
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            // PRESS and RELEASE with no handler step between them, so a plain tap dash has started
            // before the wall appears.
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
            helper.m_246336_(
                    DunGuangHandler.isActive(player),
                    "起飛必須成功");
            // 起飛後才在航線上築牆
            for (int y = 3; y <= 6; y++) {
                // A 1-wide, 4-high, 5-deep wall at local x=10 spanning z 6–10. It covers the
                // player's lane at z=8 with two blocks of margin on each side.
                for (int z = 6; z <= 10; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(10, y, z)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // The wall's near face in world x. The player must finish between wallX−2 and wallX:
            // short of the wall, but not stopped absurdly early.
            final double wallX = helper.m_177449_(new BlockPos(10, 3, 8)).m_123341_();
            final int ticks = runSeamUntilInactive(player);
            // BLOCKED is the required reason. ARRIVED here would mean the flight passed the wall,
            // and a timeout would mean it stalled in front of it.
            helper.m_246336_(
                    ticks < MAX_SEAM_TICKS
                            && DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.BLOCKED
                            && player.m_20185_() < wallX
                            && player.m_20185_() > wallX - 2.0D,
                    "撞牆必須以 BLOCKED 停在牆前、不得穿牆："
                            + "x=" + player.m_20185_()
                            + " wall=" + wallX
                            + " reason=" + DunGuangHandler.lastStopReason(player));
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangwallstopsflightwithoutclipping");
            helper.m_177412_();
        } finally {
            // Stops any flight still running, so a failed check cannot leave the player mid-flight
            // with its lease held.
            DunGuangHandler.stop(player, DunGuangHandler.StopReason.LIFECYCLE);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    // ── 死亡／境界跌落必須中止飛行 ─────────────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void dunGuangDeathAndRealmLossAbortFlight(final GameTestHelper helper) {
        // Covers two separate abort causes on the same player. The first flight ends on a realm
        // drop, the second on a death event.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        placeColumn(helper, level, 18, 8);
        final ServerPlayer player = fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000016147",
                "DunGuangAbort",
                new BlockPos(3, 3, 8),
                -90.0F,
                0.0F);
        try {
            final CultivationData data = prepare(helper, player, Realm.NASCENT_SOUL, 1000L);
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            helper.m_246336_(DunGuangHandler.isActive(player), "起飛必須成功");

            // 境界跌落：下一個 tick 就停
            data.setRealm(Realm.GOLDEN_CORE);
            // A single handler step after the realm drop must be enough to stop the flight with
            // REALM_LOST.
            DunGuangHandler.tickPlayerForGameTest(player);
            helper.m_246336_(
                    !DunGuangHandler.isActive(player)
                            && DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.REALM_LOST
                            && !DunGuangHandler.isHoldingForGameTest(player),
                    "境界跌到金丹的下一 tick 必須中止（REALM_LOST）");

            // Restores the realm and qi and moves the player back to the start. The second
            // take-off then starts from the same conditions as the first.
            data.setRealm(Realm.NASCENT_SOUL);
            data.setCurrentQi(1000L);
            // Puts the player back at the block centre with the original yaw -90 and pitch 0, so
            // the second PRESS aims at the same column.
            player.m_7678_(
                    helper.m_177449_(new BlockPos(3, 3, 8)).m_123341_() + 0.5D,
                    helper.m_177449_(new BlockPos(3, 3, 8)).m_123342_(),
                    helper.m_177449_(new BlockPos(3, 3, 8)).m_123343_() + 0.5D,
                    -90.0F,
                    0.0F);

            // No handler step follows this PRESS. The death event alone has to end the flight.
            EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            helper.m_246336_(DunGuangHandler.isActive(player), "第二次起飛必須成功");

            // 死亡：以 LIFECYCLE 立刻清空狀態與租約
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    player,
                    player.m_269291_().m_269264_()));
            // Checked right after the event is posted, with no handler step in between. The
            // handler must therefore react to the death event itself, not on its next step.
            helper.m_246336_(
                    !DunGuangHandler.isActive(player)
                            && DunGuangHandler.lastStopReason(player) == DunGuangHandler.StopReason.LIFECYCLE
                            && !DunGuangHandler.isHoldingForGameTest(player),
                    "死亡必須清掉狀態與租約（LIFECYCLE）");
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangdeathandrealmlossabortflight");
            helper.m_177412_();
        } finally {
            // Stops the player first and then quarantines it, on every outcome.
            DunGuangHandler.stop(player, DunGuangHandler.StopReason.LIFECYCLE);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    // ── NPC 戰鬥複用：化光追擊逼近目標後現形 ────────────────────────
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "dunGuangBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void dunGuangNpcPursuitClosesGapAndReforms(final GameTestHelper helper) {
        // NPC variant: the spell is cast through NpcSpellCaster and stepped with
        // tickNpcForGameTest, not through player input.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        ThunderBlinkGameTestFixtures.prepareFlatGround(helper, level);
        // The NPC starts at local x=3 facing -90. The target is at x=19, 16 blocks away, and the
        // near mob is at x=6, 3 blocks away. This puts the two mobs on opposite sides of the
        // minimum pursuit distance the check below probes.
        final WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 8), "DunGuang NPC");
        final Zombie target = spawnHusk(helper, level, new BlockPos(19, 3, 8), "DunGuang NPC target");
        final Zombie near = spawnHusk(helper, level, new BlockPos(6, 3, 8), "DunGuang near target");
        try {
            // The same spell must be allowed against the far mob and refused against the near one.
            // The NPC's spell list must also contain the spell.
            helper.m_246336_(
                    npc.getSpellIds().contains(Spell.DUN_GUANG.id())
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.DUN_GUANG, target)
                            && !NpcSpellCaster.canCastAtTarget(npc, Spell.DUN_GUANG, near),
                    "NPC 只在目標夠遠（≥6 格）時才化光追擊");
            final long qiBefore = npc.getCurrentQi();
            // The fee comes from the caster's own cost calculation, not from the 12 used in the
            // player tests, and must be greater than zero.
            final long cost = NpcSpellCaster.spellCostForCast(npc, Spell.DUN_GUANG);
            helper.m_246336_(
                    NpcSpellCaster.cast(npc, Spell.DUN_GUANG, target),
                    "NPC 產品施放路徑必須成功");
            DunGuangHandler.State state = DunGuangHandler.stateOf(npc);
            helper.m_246336_(
                    state != null
                            && state.phase() == DunGuangHandler.Phase.DASH
                            && npc.getCurrentQi() == qiBefore - cost
                            && cost > 0L,
                    "NPC 起飛：DASH、付一次起飛費："
                            + (qiBefore - npc.getCurrentQi()) + " vs " + cost);

            // Same stepping loop as runSeamUntilInactive, but using the NPC tick entry point.
            // Reaching 80 steps counts as failure.
            int ticks = 0;
            while (DunGuangHandler.isActive(npc) && ticks < MAX_SEAM_TICKS) {
                DunGuangHandler.tickNpcForGameTest(npc);
                ticks++;
            }
            // Measured after the flight ends. It must lie between 1.0 and 3.45, close to the
            // target but not overlapping it.
            final double distance = npc.m_20270_(target);
            helper.m_246336_(
                    ticks < MAX_SEAM_TICKS
                            && DunGuangHandler.lastStopReason(npc) == DunGuangHandler.StopReason.ARRIVED
                            && distance <= 3.45D
                            && distance >= 1.0D,
                    "NPC 必須停在目標前方約 2.5 格並現形：distance="
                            + distance + " reason=" + DunGuangHandler.lastStopReason(npc));
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS dunguangnpcpursuitclosesgapandreforms");
            helper.m_177412_();
        } finally {
            // Stops any remaining flight on the NPC before the three entities are cleaned up.
            DunGuangHandler.stop(npc, DunGuangHandler.StopReason.LIFECYCLE);
            npc.m_146870_();
            target.m_146870_();
            near.m_146870_();
        }
    }

    // ── 測試輔助 ────────────────────────────────────────────────────────────────
    private static int runSeamUntilInactive(final ServerPlayer player) {
        // Steps the player's flight at most 80 times and returns the number of steps taken. A
        // return of 80 means the flight was still active when the cap was hit.
        int ticks = 0;
        while (DunGuangHandler.isActive(player) && ticks < MAX_SEAM_TICKS) {
            DunGuangHandler.tickPlayerForGameTest(player);
            ticks++;
        }
        // Callers compare this count against MAX_SEAM_TICKS to tell a finished flight from one
        // that ran out of steps.
        return ticks;
    }

    /**
     * Places a 4-block-high column of the same block at local (x, 3..6, z). The tests use it as
     * the crosshair target ahead of the start.
     */
    private static void placeColumn(
            final GameTestHelper helper,
            final ServerLevel level,
            final int x,
            final int z) {
        for (int y = 3; y <= 6; y++) {
            level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 2);
        }
    }

    /**
     * Builds a fake player at the centre of a local block with a given facing. Its inventory,
     * effects and velocity are cleared and its health is set to its maximum.
     */
    private static ServerPlayer fakePlayer(
            final GameTestHelper helper,
            final ServerLevel level,
            final String uuid,
            final String name,
            final BlockPos localPos,
            final float yaw,
            final float pitch) {
        // Forge's FakePlayerFactory can return an existing player for the same profile and level,
        // so the reset calls below run every time the method is called.
        final ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19789_ = 0.0F;
        // Ends any flight state left on this player object before the test uses it.
        DunGuangHandler.stop(player, DunGuangHandler.StopReason.LIFECYCLE);
        // Tagged before positioning, so the purge and quarantine hooks can find this player.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        final BlockPos pos = helper.m_177449_(localPos);
        // +0.5 centres the player on the block in x and z, and the y stays at the block's floor.
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Resets the player's cultivation data for this test: no spirit root, mortal body and all
     * attributes at zero. Realm-scaled behaviour then depends only on the realm and qi passed in.
     */
    private static CultivationData prepare(
            final GameTestHelper helper,
            final ServerPlayer player,
            final Realm realm,
            final long qi) {
        // A missing capability fails the test and also throws, so callers never receive null.
        final CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake DunGuang player should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
        // Zeroes every attribute and stat that might change the spell's numbers, so results do not
        // depend on data from an earlier use of the fake player.
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(0);
        data.setSoulState(false);
        // 元嬰以上顯式學會並裝備遁光
        data.setRealm(realm);
        // Learns and equips the spell only at NASCENT_SOUL or above. Below that the caller gets
        // data without it, which the definition and refusal tests rely on.
        if (realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) {
            data.learnSpell(Spell.DUN_GUANG);
            data.setEquippedEscapeTechniqueId(Spell.DUN_GUANG.id());
        }
        // Qi is written last, after the realm and spell changes, so the returned data holds
        // exactly the requested qi.
        data.setCurrentQi(qi);
        return data;
    }

    /**
     * Creates a NASCENT_SOUL wandering cultivator that knows the spell and has 5000 combat qi. It
     * is tagged as a fixture and marked ephemeral for game tests. The checks below then confirm it
     * is not persistent and was added to the level.
     */
    private static WanderingCultivatorEntity createNpc(
            final GameTestHelper helper,
            final ServerLevel level,
            final BlockPos localPos,
            final String label) {
        final WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        final BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, -90.0F, 0.0F);
        // The realm, forced spell and qi are set before the entity joins the level, so its first
        // state already meets the spell's requirements.
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.DUN_GUANG);
        npc.setCombatQiForGameTest(5000L, 5000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        // Both checks include the label. The NPC must not be persistent and must actually be added
        // to the level; otherwise the test fails here.
        helper.m_246336_(!npc.m_21532_(), label + " must remain non-persistent");
        helper.m_246336_(level.m_7967_(npc), label + " must enter the server level");
        return npc;
    }

    /**
     * Creates a mob of the given entity type at a block centre facing yaw 0, tags it as a fixture
     * and adds it to the level. The NPC test uses these mobs as its far and near targets.
     */
    private static Zombie spawnHusk(
            final GameTestHelper helper,
            final ServerLevel level,
            final BlockPos localPos,
            final String label) {
        final Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        // Centred on the block like the players and the NPC, so distances to the NPC are measured
        // between block centres.
        final BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the server level");
        return zombie;
    }

    /**
     * One entry for each of the nine tests, matching the suffix of its VERIFIED_TEST_PASS log
     * line. A renamed test or changed log string must be updated here too, or the two will no
     * longer match.
     */
    static List<String> verifiedTestNames() {
        return List.of(
                "dunguangdefinitionunlockandwheelplacementareexact",
                "dunguangrulesscalemonotonicallywithrealm",
                "dunguangtapfliestocrosshairblockandreforms",
                "dunguangrefuseswithoutqiorrealmandleavesnosideeffect",
                "dunguangholdarmscruiseandsecondpressstopsinstantly",
                "dunguangreleasebeforearmingstaysatap",
                "dunguangwallstopsflightwithoutclipping",
                "dunguangdeathandrealmlossabortflight",
                "dunguangnpcpursuitclosesgapandreforms");
    }
}
