package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Parity checks for bloodline gifts on players: a demon in beast form gets the full gift,
 * a half-demon gets half of it, and a demon in human form gets none.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "bloodlineParityBatch";
    private static final String TAG = "teldavo_gametest:bloodline_parity_fixture";
    /**
     * The probe damage is large enough that a half-demon's reduced loss stays well above EPSILON.
     */
    private static final float PROBE_DAMAGE = 8.0F;
    /**
     * Absolute tolerance for damage comparisons. It absorbs float rounding in the multiplied
     * health values.
     */
    private static final float EPSILON = 0.02F;

    private BloodlineParityGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void mysticShellGuardHalvesDamageForDemonPlayersAndQuartersItForHalfDemons(
            GameTestHelper helper
    ) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fixed UUID and name, so per-player state in the handlers never
        // overlaps between tests.
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152601", "GiftXuanArmor",
                new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);

            hurtOnce(player, data);
            // This baseline must be positive. With zero damage, every later ratio check would pass
            // for any multiplier, since 0 times anything is 0.
            float plain = probeDamage(player, data);
            helper.m_246336_(plain > 0.0F, "沒有龜甲時必須真的掉血，否則這條量不到東西");

            castShellGuard(helper, player);
            helper.m_246336_(
                    BloodlineTraitHandler.mysticShellGuardActiveForGameTest(level, player.m_20148_()),
                    "神秘龜甲放完必須在天賦的帳上留下起點（玩家沒有實體的縮殼狀態）"
            );
            float guarded = probeDamage(player, data);
            helper.m_246336_(near(guarded, plain * BloodlineGiftRules.shellDamageMultiplier()),
                    "妖族獸形：龜甲期間受傷必須是玄龜縮殼的同一個倍率 "
                            + BloodlineGiftRules.shellDamageMultiplier() + "，實際 " + guarded + " vs " + plain);

            data.setRace(Race.HALF_DEMON);
            // Health is refilled before the half-demon probe, so that measurement does not start
            // from whatever the earlier probes left.
            player.m_21153_(player.m_21233_());
            float halfDemon = probeDamage(player, data);
            // The 0.75 is fixed rather than taken from shellDamageMultiplier(). It equals half the
            // gift only when the full multiplier is 0.5. If that multiplier changes, this
            // expectation has to change with it.
            helper.m_246336_(near(halfDemon, plain * 0.75F),
                    "半妖只拿一半的天賦（減傷 25%）：" + halfDemon + " vs " + plain);

            data.setRace(Race.DEMON);
            data.setHumanForm(true);
            float humanForm = probeDamage(player, data);
            // The human-form result is compared with the unguarded baseline, not the guarded one.
            // Any leftover reduction fails here.
            helper.m_246336_(near(humanForm, plain),
                    "人形妖族不吃任何血脈天賦：" + humanForm + " vs " + plain);
        } finally {
            cleanup(helper, level, player, List.of());
        }
        // Completion is reached only when no check above threw. The finally block has already
        // removed the fixtures.
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void frostFangKeepsAPlayerUnfrozenAndFastOnSnow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152602", "GiftFrostFang",
                new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.SHUANG_YA, Realm.GOLDEN_CORE);

            // 站在雪上、身上結霜：霜牙血脈必須一個 tick 就把凍結清掉。
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50127_);
            player.m_6853_(true);
            // Frozen time is set well above zero, so reaching zero in one tick proves the full
            // clear rather than gradual thawing.
            player.m_146917_(120);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(player.m_146888_() == 0,
                    "妖族獸形的霜牙血脈完全不受凍，實際 " + player.m_146888_());

            // 雪上加成是雪狼同一顆 UUID、同一個數字。
            AttributeModifier snow = speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID);
            helper.m_246336_(snow != null && Math.abs(snow.m_22218_() - 0.15) < 1.0e-9,
                    "雪上必須掛雪狼自己那一顆 +15% 的 modifier，實際 " + snow);
            // A shared UUID with a different operation would give one modifier two meanings.
            helper.m_246336_(snow.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "與雪狼同一種運算（MULTIPLY_TOTAL），否則同一個 UUID 兩種語意");

            // 半妖：減半，而且必須真的換成新的（金額會變，舊的不會自己改）。
            data.setRace(Race.HALF_DEMON);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID);
            // 0.075 is half of the demon's 0.15. An unchanged 0.15 here means the old modifier was
            // left in place.
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.075) < 1.0e-9,
                    "半妖是 +7.5%，而且必須真的換掉舊 modifier（金額會變）：" + halved);

            // 半妖每兩 tick 才抵銷一格凍結（累積速度減半）。
            player.m_146917_(120);
            // The tick count is fixed at an even value so the every-other-tick thaw runs on this
            // call. The 120 frozen ticks must drop by exactly one, to 119.
            player.f_19797_ = 2;
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(player.m_146888_() == 119,
                    "半妖每兩 tick 才抵銷一格凍結（累積速度減半），實際 " + player.m_146888_());

            // 離開雪地：立刻拔掉加成。
            data.setRace(Race.DEMON);
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50069_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) == null,
                    "離開雪地必須立刻拔掉加成");

            // 冰也算霜地（判準與雪狼共用同一支 isFrostTerrain）。
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50126_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) != null,
                    "冰也算霜地（判準與雪狼共用同一支 isFrostTerrain）");

            // 人形：整組血脈機制一起關。
            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) == null,
                    "人形妖族關閉全部血脈機制，殘留的 modifier 必須被拔掉");
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void mossJadeSpeedsAPlayerOnMossyGround(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152603", "GiftMossJade",
                new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.TAI_BEI, Realm.GOLDEN_CORE);

            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_152544_);
            player.m_6853_(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier moss = speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID);
            helper.m_246336_(moss != null && Math.abs(moss.m_22218_() - 0.12) < 1.0e-9,
                    "苔土上必須掛靈貉自己那一顆 +12%，實際 " + moss);
            // Entity and player read the same UUID constant, so applying one replaces the other
            // rather than stacking.
            helper.m_246336_(TaibeiLingheEntity.MOSS_SPEED_UUID.equals(BloodlineGiftRules.MOSS_SPEED_UUID),
                    "妖獸與玩家共用同一顆 UUID／同一個數字（v0.1.1508 判例）");

            data.setRace(Race.HALF_DEMON);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID);
            // 0.06 is half of the demon's 0.12.
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.06) < 1.0e-9,
                    "半妖是 +6%：" + halved);

            data.setRace(Race.DEMON);
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50069_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID) == null,
                    "石頭不是苔土，加成必須歸還");
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void emberPlumeMakesADemonPlayerFireproofAndIgnitesItsPrey(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152604", "GiftEmberPlume",
                new BlockPos(2, 2, 4));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIN_YU, Realm.GOLDEN_CORE);
            data.setCurrentQi(0L);

            // 對照組：沒有血脈的身體，實測確實會被火燒到。
            data.setRace(Race.HUMAN);
            // Before every probe hit, health is refilled and this counter is zeroed. Each loss is
            // then measured from the same starting state.
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            float before = player.m_21223_();
            // The mortal and half-demon probes use the same damage source. The immunity probe uses
            // a different one, so both fire sources are covered.
            player.m_6469_(level.m_269111_().m_269549_(), PROBE_DAMAGE);
            float mortalLoss = before - player.m_21223_();
            // A positive mortal loss keeps the 0.5 comparison below meaningful. Otherwise zero
            // against zero would pass.
            helper.m_246336_(mortalLoss > 0.0F, "沒有血脈的身體必須真的被火燒到");

            // 獸形妖族＋燼羽：火焰傷害必須完全免疫。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            data.setHumanForm(false);
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            before = player.m_21223_();
            player.m_6469_(level.m_269111_().m_269233_(), PROBE_DAMAGE);
            helper.m_246336_(player.m_21223_() == before,
                    "燼羽血脈的妖族玩家對火焰／岩漿免疫，實際掉了 " + (before - player.m_21223_()));

            // 身上著火每 tick 熄掉。
            player.m_7311_(80);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(player.m_20094_() == 0,
                    "身上的火每 tick 熄掉（玩家改不了 fireImmune()）");

            // 半妖：火傷減半。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            before = player.m_21223_();
            player.m_6469_(level.m_269111_().m_269549_(), PROBE_DAMAGE);
            float halfLoss = before - player.m_21223_();
            // The halved fire loss is compared with the measured mortal loss, not with
            // PROBE_DAMAGE. Armour or other reductions then cancel out.
            helper.m_246336_(near(halfLoss, mortalLoss * 0.5F),
                    "半妖火傷減半：" + halfLoss + " vs " + mortalLoss);

            // 近戰命中必須引燃獵物。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            data.setHumanForm(false);
            // The husk is recorded at once, so cleanup removes it even if a later check throws.
            Zombie prey = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 6), "ember prey");
            spawned.add(prey);
            prey.m_7311_(0);
            prey.f_19802_ = 0;
            setAttackDamage(player, 6.0);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player, BeastLineage.JIN_YU.id()), "空手獸形左鍵必須起手");
            BeastPlayerAttackRules.Timeline melee = BeastPlayerAttackRules.melee(BeastLineage.JIN_YU);
            // The loop runs the whole melee timeline plus two spare ticks, so the hit frame is
            // reached however the timeline is laid out.
            for (int tick = 0; tick < melee.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // 60 ticks is the 3 seconds of burning at 20 ticks per second.
            helper.m_246336_(prey.m_20094_() >= 60,
                    "爪喙所及皆引燃：近戰命中必須附加 3 秒燃燒，實際 " + prey.m_20094_());
        } finally {
            // Combat state is cleared before the fixtures are removed, so no pending melee
            // outlives the test.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void bloodlineFlightGrantsMayflyInBeastFormAndLeavesNoFlyingBehind(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152605", "BloodlineFlight",
                new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIN_YU, Realm.GOLDEN_CORE);
            // The lease and both ability flags start cleared. The lease's recorded baseline is
            // then "not flying", which the claim check relies on.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;

            // 燼羽＋妖族＋獸形：血脈飛行成立。
            helper.m_246336_(FlightAbilityLeaseHandler.bloodlineFlightActive(data), "燼羽＋妖族＋獸形＝血脈飛行成立");
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            helper.m_246336_(
                    player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "血脈飛行只供 mayfly（起飛由原版 client 雙擊）"
            );
            FlightAbilityLeaseHandler.LeaseSnapshot granted =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(
                    granted != null
                            && (granted.owners() & FlightAbilityLeaseHandler.Owner.BLOODLINE.bit()) != 0
                            && granted.forceFlyingOwners() == 0,
                    "BLOODLINE 必須在 owners 上、而且不在 forceFlyingOwners 上：" + granted
            );

            // 玩家自行起飛：租約必須認領這次的 flying，歸還時才不會留下。
            player.m_150110_().f_35935_ = true;
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            FlightAbilityLeaseHandler.LeaseSnapshot claimed =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(
                    claimed != null && claimed.wroteFlying() && !claimed.baselineFlying(),
                    "自行起飛的 provenance 必須被本租約認領，否則歸還時會留下 flying：" + claimed
            );

            // 離開獸形：mayfly 與 flying 一起歸還，租約整個移除。
            data.setHumanForm(true);
            helper.m_246336_(!FlightAbilityLeaseHandler.bloodlineFlightActive(data), "人形妖族不飛");
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            helper.m_246336_(
                    !player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "離開獸形必須同時還掉 mayfly 與 flying（v0.1.1501 凡人飛行判例）"
            );
            helper.m_246336_(
                    FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "沒有任何擁有者時租約必須整個移除"
            );

            // 半妖不飛（形狀判準本來就把它擋掉，不是另寫一道閘）。
            data.setHumanForm(false);
            data.setRace(Race.HALF_DEMON);
            helper.m_246336_(!FlightAbilityLeaseHandler.bloodlineFlightActive(data), "半妖不飛（形狀判準本來就把它擋掉，不是另寫一道閘）");

            // 御空與血脈飛行必須同時記在 owners 上。
            data.setRace(Race.DEMON);
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            // Qi is at least 1, so the passive owner can hold even if the maximum is 0.
            data.setCurrentQi(Math.max(1L, data.getMaxQi()));
            // The lease is cleared again so both owners are recorded from one reconcile, not
            // carried over from the bloodline steps.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            FlightAbilityLeaseHandler.LeaseSnapshot both =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(
                    both != null
                            && (both.owners() & FlightAbilityLeaseHandler.Owner.BLOODLINE.bit()) != 0
                            && (both.owners() & FlightAbilityLeaseHandler.Owner.PASSIVE.bit()) != 0,
                    "御空與血脈飛行必須同時記在 owners 上：" + both
            );
            // 退場時必須交棒、不是一起收走。離開獸形、御空繼續有效 → mayfly 留給御空。
            data.setHumanForm(true);
            // Only the bloodline owner drops here. Mayfly must stay because the passive owner
            // still holds it.
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            helper.m_246336_(
                    player.m_150110_().f_35936_,
                    "血脈退場不得把御空的授權一起收走（兩個擁有者互不干擾）"
            );
        } finally {
            // The lease is cleared before the player fixture is removed, so no owner bits carry
            // over to the next test in the batch.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

}
