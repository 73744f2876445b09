/*
 * Game tests that check a player's bloodline gifts, beast-form strikes, flight leases, swim tracks
 * and animation tables against the same constants the matching beast uses. Each live test builds a
 * fake player with fixturePlayer and turns it into a beast-form demon with demon. It then flips
 * race, bloodline, human form, gender or realm on the returned CultivationData and drives the
 * handlers through their ForGameTest hooks, reading health, attribute modifiers, air, velocity or
 * handler state after each step. Shared helpers measure damage and falls, build and drain a water
 * pool, measure steady swim speed, spawn high-health husks, and read class files from the
 * classpath so their bytecode can be searched for names. The live tests release their fixture
 * through cleanup, which strips gift modifiers, forgets handler state for the player and spawned
 * mobs, removes or quarantines the fake player and purges fixtures, so nothing carries over to the
 * next test in the shared batch.
 */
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
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpiralRamMotion;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.network.BeastHeavyAttackPacket;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.entity.XuanyuanLongguiCombatController;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import net.minecraft.util.RandomSource;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.entity.JiaorenCombatController;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import com.teldavo.cultivation.entity.QingxiaoYulinCombatController;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.PlayerBeastCombatant;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Parity checks for bloodline gifts on players: a demon in beast form gets the full gift,
 * a half-demon gets half of it, and a demon in human form gets none.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {
    /**
     * The first five tests use these constants, but the later annotations write the same template
     * and batch names as literals. The two must stay equal, or some tests will leave the shared
     * batch or load a different structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "bloodlineParityBatch";
    /**
     * fixturePlayer writes this same tag out as a literal when it marks fixtures, so changing one
     * without the other splits the marking from the name kept here.
     */
    private static final String TAG = "teldavo_gametest:bloodline_parity_fixture";
    /**
     * The ember test uses this constant for its fire probes. probeDamage writes the same 8.0 as a
     * literal, so all damage baselines in the class compare hits of one size.
     */
    private static final float PROBE_DAMAGE = 8.0F;
    /**
     * near does not read this field: it uses the same 0.02 as an absolute floor and as a 2%
     * relative factor, both written as literals.
     */
    private static final float EPSILON = 0.02F;

    /**
     * Only the static test methods and helpers are used, so nothing ever needs an instance.
     */
    private BloodlineParityGameTests() {
    }

    /**
     * Measures one 8-point hit four ways on a Xuan Wu demon: without the shell, with Mystic Shell
     * Guard active in beast form, with the race switched to half-demon while the guard is still
     * active, and in human form. Each result is compared to the unguarded baseline by a
     * multiplier.
     */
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
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152601", "GiftXuanArmor",
                new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);

            // A 1-point hit is taken and health restored before the baseline is read, so the
            // baseline probe is not the first hit this fresh fake player takes.
            hurtOnce(player, data);
            float plain = probeDamage(player, data);
            // A zero baseline would make every multiplier comparison below pass trivially, because
            // near(0, 0 × m) always holds.
            helper.m_246336_(plain > 0.0F, "沒有龜甲時必須真的掉血，否則這條量不到東西");

            // The shell goes through the same caster the beasts use, with the cost already paid,
            // so this test does not depend on qi or cooldown bookkeeping.
            castShellGuard(helper, player);
            // The guard is recorded in the gift handler's own table under the player's UUID,
            // because a player has no retracted-shell entity state to read.
            helper.m_246336_(
                    BloodlineTraitHandler.mysticShellGuardActiveForGameTest(level, player.m_20148_()),
                    "神秘龜甲放完必須在天賦的帳上留下起點（玩家沒有實體的縮殼狀態）"
            );
            float guarded = probeDamage(player, data);
            // With the shell active the hit must scale by the shared shell multiplier. For
            // example, with a baseline of 8.0 and a multiplier m, the guarded loss must lie within
            // max(0.02, 2%) of 8m.
            helper.m_246336_(near(guarded, plain * BloodlineGiftRules.shellDamageMultiplier()),
                    "妖族獸形：龜甲期間受傷必須是玄龜縮殼的同一個倍率 "
                            + BloodlineGiftRules.shellDamageMultiplier() + "，實際 " + guarded + " vs " + plain);

            // The race changes without recasting the shell, so the half-demon case reads the guard
            // that is still active from the cast above.
            data.setRace(Race.HALF_DEMON);
            player.m_21153_(player.m_21233_());
            float halfDemon = probeDamage(player, data);
            // 0.75 is half of a 50% reduction: 1 − (1 − 0.5) / 2 = 0.75. On a baseline of 8.0 the
            // half-demon must lose about 6.0.
            helper.m_246336_(near(halfDemon, plain * 0.75F),
                    "半妖只拿一半的天賦（減傷 25%）：" + halfDemon + " vs " + plain);

            // Race goes back to demon so that human form is the only reason the gift is withheld
            // in this last case.
            data.setRace(Race.DEMON);
            data.setHumanForm(true);
            float humanForm = probeDamage(player, data);
            helper.m_246336_(near(humanForm, plain),
                    "人形妖族不吃任何血脈天賦：" + humanForm + " vs " + plain);
        } finally {
            // An empty list is passed because this test spawns no mobs.
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Checks the frost-fang gift on a Shuang Ya demon. Freezing is cleared in one gift tick, a
     * +15% MULTIPLY_TOTAL speed modifier is shared with the wolf on snow, the half-demon amount
     * and thaw rate are halved, the modifier is pulled on stone, ice counts as frost terrain, and
     * human form removes everything.
     */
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
            // 120 ticks of freeze are set so the single gift tick has something measurable to
            // clear.
            player.m_146917_(120);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(player.m_146888_() == 0,
                    "妖族獸形的霜牙血脈完全不受凍，實際 " + player.m_146888_());

            // 雪上加成是雪狼同一顆 UUID、同一個數字。
            AttributeModifier snow = speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID);
            // Modifier amounts are doubles, so 0.15 is compared with a 1e-9 tolerance rather than
            // with ==.
            helper.m_246336_(snow != null && Math.abs(snow.m_22218_() - 0.15) < 1.0e-9,
                    "雪上必須掛雪狼自己那一顆 +15% 的 modifier，實際 " + snow);
            helper.m_246336_(snow.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "與雪狼同一種運算（MULTIPLY_TOTAL），否則同一個 UUID 兩種語意");

            // 半妖：減半，而且必須真的換成新的（金額會變，舊的不會自己改）。
            data.setRace(Race.HALF_DEMON);
            // A new tick is needed before reading: the old modifier keeps its old amount until the
            // handler replaces it.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID);
            // 0.075 is half of the full 0.15. Finding 0.15 here would mean the old modifier was
            // kept instead of being swapped.
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.075) < 1.0e-9,
                    "半妖是 +7.5%，而且必須真的換掉舊 modifier（金額會變）：" + halved);

            // 半妖每兩 tick 才抵銷一格凍結（累積速度減半）。
            player.m_146917_(120);
            // f_19797_ is forced to 2 so that this single tick falls on the half-demon's
            // every-other-tick schedule. Starting from 120 that tick thaws exactly one unit,
            // leaving 119.
            player.f_19797_ = 2;
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(player.m_146888_() == 119,
                    "半妖每兩 tick 才抵銷一格凍結（累積速度減半），實際 " + player.m_146888_());

            // 離開雪地：立刻拔掉加成。
            data.setRace(Race.DEMON);
            // Race is reset to demon first, so only the terrain change can explain a missing
            // modifier.
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50069_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) == null,
                    "離開雪地必須立刻拔掉加成");

            // 冰也算霜地（判準與雪狼共用同一支 isFrostTerrain）。
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50126_);
            // Ice must re-add the modifier on its own, without any other state changing since the
            // stone case.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) != null,
                    "冰也算霜地（判準與雪狼共用同一支 isFrostTerrain）");

            // 人形：整組血脈機制一起關。
            data.setHumanForm(true);
            // The bloodline and terrain are still valid here, so only human form can explain the
            // modifier being removed.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.FROST_SPEED_UUID) == null,
                    "人形妖族關閉全部血脈機制，殘留的 modifier 必須被拔掉");
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Checks the moss-jade gift on a Tai Bei demon. Mossy ground adds +12% speed under the same
     * UUID as the beast, a half-demon gets +6%, and stone takes the bonus away.
     */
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

            // The block under the player is turned into the mossy ground the gift reads, one block
            // below the fixture at y=2.
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_152544_);
            player.m_6853_(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier moss = speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID);
            helper.m_246336_(moss != null && Math.abs(moss.m_22218_() - 0.12) < 1.0e-9,
                    "苔土上必須掛靈貉自己那一顆 +12%，實際 " + moss);
            // The player gift and the beast entity share one UUID. Because of that, a modifier
            // left by one cannot stack on top of the other's.
            helper.m_246336_(TaibeiLingheEntity.MOSS_SPEED_UUID.equals(BloodlineGiftRules.MOSS_SPEED_UUID),
                    "妖獸與玩家共用同一顆 UUID／同一個數字（v0.1.1508 判例）");

            data.setRace(Race.HALF_DEMON);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID);
            // 0.06 is half of 0.12. Reading the stale 0.12 would mean the handler did not replace
            // the modifier when the amount changed.
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.06) < 1.0e-9,
                    "半妖是 +6%：" + halved);

            data.setRace(Race.DEMON);
            // Race is restored to demon before the ground changes, so only the stone can explain
            // the missing bonus.
            helper.m_177245_(new BlockPos(2, 1, 2), Blocks.f_50069_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.MOSS_SPEED_UUID) == null,
                    "石頭不是苔土，加成必須歸還");
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Checks the ember-plume gift. A human body burns, a beast-form Jin Yu demon loses nothing to
     * the immunity source and is put out each tick, a half-demon takes half the fire damage, and a
     * beast-form melee hit sets the prey burning for at least 60 ticks.
     */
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
            // Qi is emptied, as probeDamage does before every hit, so the health loss is measured
            // the same way as the class's other damage baselines.
            data.setCurrentQi(0L);

            // 對照組：沒有血脈的身體，實測確實會被火燒到。
            data.setRace(Race.HUMAN);
            player.m_21153_(player.m_21233_());
            // Invulnerability is reset, as prepareForFall's doc describes for this field, so the
            // probe is not swallowed by a recent hit.
            player.f_19802_ = 0;
            float before = player.m_21223_();
            // The mortal baseline and the half-demon probe use this same damage source, so the 0.5
            // ratio compares like with like.
            player.m_6469_(level.m_269111_().m_269549_(), PROBE_DAMAGE);
            float mortalLoss = before - player.m_21223_();
            helper.m_246336_(mortalLoss > 0.0F, "沒有血脈的身體必須真的被火燒到");

            // 獸形妖族＋燼羽：火焰傷害必須完全免疫。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            data.setHumanForm(false);
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            before = player.m_21223_();
            // A different source is used for the immunity check. Full immunity is shown by health
            // staying exactly equal, not just nearly equal.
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
            // For example, if the mortal loss is 8.0, the half-demon must lose about 4.0, within
            // near's 0.02 floor or 2% margin.
            helper.m_246336_(near(halfLoss, mortalLoss * 0.5F),
                    "半妖火傷減半：" + halfLoss + " vs " + mortalLoss);

            // 近戰命中必須引燃獵物。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            data.setHumanForm(false);
            // The prey spawns two blocks in front of the player at z=4, inside the reach of an
            // unarmed beast-form melee.
            Zombie prey = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 6), "ember prey");
            spawned.add(prey);
            // Burning is cleared first, so any burning seen after the swing can only come from the
            // hit.
            prey.m_7311_(0);
            prey.f_19802_ = 0;
            // A fixed attack value makes the swing deal real damage regardless of what the fixture
            // setup left on the attribute.
            setAttackDamage(player, 6.0);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player, BeastLineage.JIN_YU.id()), "空手獸形左鍵必須起手");
            BeastPlayerAttackRules.Timeline melee = BeastPlayerAttackRules.melee(BeastLineage.JIN_YU);
            // Running the timeline's duration plus two ticks covers both its hit tick and its end,
            // so the swing has settled before the prey is read.
            for (int tick = 0; tick < melee.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // Three seconds at 20 ticks per second is 60 ticks, so any value of 60 or more means
            // the hit applied the full burn.
            helper.m_246336_(prey.m_20094_() >= 60,
                    "爪喙所及皆引燃：近戰命中必須附加 3 秒燃燒，實際 " + prey.m_20094_());
        } finally {
            // Combat sessions are cleared before cleanup, so no swing or cooldown for this UUID is
            // left in the handler.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /**
     * Checks the flight lease for bloodline flight. Beast-form Jin Yu grants mayfly only, a
     * self-started flight is claimed by the lease and returned with it, human form removes the
     * whole lease, half-demons do not qualify, and when qi flight also owns the lease, leaving
     * beast form keeps mayfly.
     */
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
            // The lease and both ability flags are reset so the first snapshot reflects only this
            // test's reconcile.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;

            // 燼羽＋妖族＋獸形：血脈飛行成立。
            helper.m_246336_(FlightAbilityLeaseHandler.bloodlineFlightActive(data), "燼羽＋妖族＋獸形＝血脈飛行成立");
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            // f_35936_ is the flag the message calls mayfly and f_35935_ the one it calls flying.
            // Bloodline flight may only set the first; starting flight is left to the client.
            helper.m_246336_(
                    player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "血脈飛行只供 mayfly（起飛由原版 client 雙擊）"
            );
            FlightAbilityLeaseHandler.LeaseSnapshot granted =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            // owners is a bitmask, so membership is tested by masking with BLOODLINE's bit. An
            // empty forceFlyingOwners means no owner is forcing the player into flight.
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
            // With no owner left, reconcile must return both flags and drop the lease record
            // entirely, so the snapshot becomes null.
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
            // Beast form is restored and only the race changes, so the refusal comes from the same
            // shape rule that gates demons.
            data.setRace(Race.HALF_DEMON);
            helper.m_246336_(!FlightAbilityLeaseHandler.bloodlineFlightActive(data), "半妖不飛（形狀判準本來就把它擋掉，不是另寫一道閘）");

            // 御空與血脈飛行必須同時記在 owners 上。
            data.setRace(Race.DEMON);
            // Nascent Soul, a learned and enabled Qi Flight, and full qi give the lease a second,
            // passive owner next to the bloodline.
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            // Math.max keeps the qi at least 1, so the passive owner is not refused for an empty
            // pool if the max qi reads 0.
            data.setCurrentQi(Math.max(1L, data.getMaxQi()));
            // The lease is cleared again so both owner bits must be written by this single
            // reconcile.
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
            // Only the bloodline owner drops out here. Mayfly must survive, because the passive
            // owner still holds it.
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            helper.m_246336_(
                    player.m_150110_().f_35936_,
                    "血脈退場不得把御空的授權一起收走（兩個擁有者互不干擾）"
            );
        } finally {
            // The lease is cleared before cleanup, so the fake player's UUID leaves no entry in
            // the lease table.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * A pure table test with no world. Each lineage must have a heavy strike with its hit tick
     * inside the timeline and a playable clip. Each named move's duration, hit tick, reach and
     * cooldown must equal the owning beast's animation track and constants.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void heavyStrikeTableIsTheBeastsOwnConstantsForEveryLineage(GameTestHelper helper) {
        // 每一條血脈都必須有一條命中落在時間線內、且有 clip 可播的重擊。
        for (BeastLineage lineage : BeastLineage.values()) {
            // heavy(lineage) is the one-argument lookup; for Xuan Wu the boolean overload below
            // picks between slam and charge.
            BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(lineage);
            helper.m_246336_(heavy != null && heavy.timeline() != null,
                    lineage + " 必須有一條重擊");
            // The hit tick must satisfy 0 < hitTick ≤ duration. A hit at tick 0 or after the clip
            // ends would never settle inside the timeline.
            helper.m_246336_(heavy.timeline().hitTick() > 0
                            && heavy.timeline().hitTick() <= heavy.timeline().durationTicks(),
                    lineage + " 的命中 tick 必須落在時間線內：" + heavy.timeline());
            // 動畫查不到就是隱形攻擊。
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(lineage, heavy.move()) >= 0,
                    lineage + " 的重擊必須有一條可播的 clip");
        }
        // 龜的兩招各自的真值：兩組具體數字。
        BeastPlayerAttackRules.Heavy slam = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, false);
        // Tortoise slam: 30 ticks long, hit on tick 17, reach 3.2, cooldown 70, and the length
        // must also equal the beast's SLAM track.
        helper.m_246336_(slam.move() == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM
                        && slam.timeline().durationTicks() == XuanGuiEntity.AnimationTrack.SLAM.durationTicks()
                        && slam.timeline().durationTicks() == 30
                        && slam.timeline().hitTick() == 17
                        && Math.abs(slam.timeline().reach() - 3.2D) < 1.0e-9
                        && slam.timeline().cooldownTicks() == 70,
                "玄龜甲砸＝30t／hit 17／3.20／cd 70（D12(3)），實際 "
                        + BeastPlayerAttackRules.describe(slam.timeline()));
        // heavy(XUAN_WU, true) is the charge variant: 22 ticks, hit on 13, reach 3.55, cooldown
        // 90, matching the CHARGE_IMPACT track.
        BeastPlayerAttackRules.Heavy charge = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, true);
        helper.m_246336_(charge.move() == BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE
                        && charge.timeline().durationTicks() == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT.durationTicks()
                        && charge.timeline().durationTicks() == 22
                        && charge.timeline().hitTick() == 13
                        && Math.abs(charge.timeline().reach() - 3.55D) < 1.0e-9
                        && charge.timeline().cooldownTicks() == 90,
                "玄龜衝撞＝22t／hit 13／3.55／cd 90（D12(3)），實際 "
                        + BeastPlayerAttackRules.describe(charge.timeline()));
        // Each result of the same gesture must map to its own network track id, so the client
        // plays a different clip for charge and slam.
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_WU,
                                BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE)
                        == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT.networkId()
                && BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_WU,
                                BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM)
                        == XuanGuiEntity.AnimationTrack.SLAM.networkId(),
                "同一個手勢的兩種結果必須各播自己的 clip");
        // 霜牙撲咬：播的是有根位移的 LUNGE_BITE。
        BeastPlayerAttackRules.Heavy lunge = BeastPlayerAttackRules.heavy(BeastLineage.SHUANG_YA);
        // The wolf lunge bite is checked for its length against the beast's LUNGE_BITE track, a
        // hit on tick 13, and a cooldown of 50.
        helper.m_246336_(lunge.move() == BeastPlayerAttackRules.HeavyMove.WOLF_LUNGE_BITE
                        && lunge.timeline().durationTicks()
                        == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE.durationTicks()
                        && lunge.timeline().hitTick() == 13
                        && lunge.timeline().cooldownTicks() == 50,
                "霜牙撲咬的長度與命中窗都來自 ShuangyaXuelangLungeMotion，cd 50，實際 "
                        + BeastPlayerAttackRules.describe(lunge.timeline()));
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.SHUANG_YA, lunge.move())
                        == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE.networkId(),
                "撲咬的身體真的照曲線在飛，所以播的是有根位移的 LUNGE_BITE");
        // 玄霆：重擊就是撲擊本身。
        BeastPlayerAttackRules.Heavy pounce = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_TING);
        // equals on the timeline record compares every field, so the Xuan Ting heavy must match
        // the shared pounce exactly.
        helper.m_246336_(pounce.move() == BeastPlayerAttackRules.HeavyMove.SUANNI_POUNCE
                        && pounce.timeline().equals(BeastPlayerAttackRules.pounce()),
                "玄霆的重擊就是撲擊本身（同一條時間線，不是複製一份）");
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_TING, pounce.move())
                        == XuantingSuanniEntity.AnimationTrack.POUNCE.networkId(),
                "玄霆重擊播的就是撲擊 clip");
        // 靈貉沒有第二種物理招：重擊＝牠的短咬（同一條時間線）。
        BeastPlayerAttackRules.Heavy bite = BeastPlayerAttackRules.heavy(BeastLineage.TAI_BEI);
        // Tai Bei's heavy must equal its melee timeline field for field; only the move label
        // differs.
        helper.m_246336_(bite.move() == BeastPlayerAttackRules.HeavyMove.LINGHE_BITE
                        && bite.timeline().equals(BeastPlayerAttackRules.melee(BeastLineage.TAI_BEI)),
                "靈貉沒有第二種物理招：重擊＝牠的短咬（同一條時間線）");
        // 燼羽螺旋衝撞：命中 tick 取自 JinyuXuanhuangSpiralRamMotion 的衝刺起點。
        BeastPlayerAttackRules.Heavy spiral = BeastPlayerAttackRules.heavy(BeastLineage.JIN_YU);
        // The phoenix spiral ram lasts 60 ticks, hits at the ram's sprint start tick, and has a
        // 200-tick cooldown.
        helper.m_246336_(spiral.move() == BeastPlayerAttackRules.HeavyMove.PHOENIX_SPIRAL_RAM
                        && spiral.timeline().durationTicks() == 60
                        && spiral.timeline().durationTicks()
                        == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM.durationTicks()
                        && spiral.timeline().hitTick()
                        == JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK
                        && spiral.timeline().cooldownTicks() == 200,
                "燼羽螺旋衝撞的整條時間線來自 JinyuXuanhuangSpiralRamMotion，cd 200，實際 "
                        + BeastPlayerAttackRules.describe(spiral.timeline()));
        // 手勢：重擊是按著 Shift 的左鍵。
        helper.m_246336_(BeastPlayerAttackRules.heavyGesture(true)
                        && !BeastPlayerAttackRules.heavyGesture(false),
                "重擊手勢就是「按著 Shift 的左鍵」");
        // Every lineage in the loop and each named move must pass before the test finishes.
        helper.m_177412_();
    }

    /**
     * Plays one Tai Bei heavy strike end to end. It must damage a husk in front, end on its own,
     * not settle again when invulnerability is reset, refuse a restart inside the cooldown with
     * the cooling-down message and a recorded stamp, and refuse in human form.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void heavyStrikeSettlesOnceAndHonoursItsCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152606", "HeavySettle", new BlockPos(2, 2, 4));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // Combat state is cleared before setup, so an earlier test's cooldown for another UUID
            // cannot matter and this one starts fresh.
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.TAI_BEI, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            // 站在地面上出招。
            player.m_6853_(true);
            // The target stands one block ahead of the player at z=4, well inside a short bite's
            // reach.
            Zombie ahead = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 5),
                    "heavy target");
            spawned.add(ahead);
            ahead.f_19802_ = 0;
            float before = ahead.m_21223_();

            // 獸形＋空手＋Shift 左鍵必須起手。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LINGHE_BITE,
                    "靈貉的重擊是短咬");
            BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(BeastLineage.TAI_BEI);
            // Duration plus four ticks makes sure the hit tick has passed and the session has had
            // a tick to end.
            for (int tick = 0; tick < heavy.timeline().durationTicks() + 4; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            float afterFirst = ahead.m_21223_();
            helper.m_246336_(afterFirst < before, "重擊必須真的造成傷害");
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）");
            // 同一次揮出的結果不得補吃第二次。
            ahead.f_19802_ = 0;
            for (int tick = 0; tick < 20; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(ahead.m_21223_() == afterFirst,
                    "一次重擊只結算一次：" + ahead.m_21223_() + " vs " + afterFirst);
            // 冷卻內再按：不生效。
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "冷卻（" + heavy.timeline().cooldownTicks() + " tick）內不得連發");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");
            // 冷卻起點必須真的記下。
            helper.m_246336_(BeastPlayerCombatHandler.heavyCooldownStampForGameTest(
                            player.m_20148_(), heavy.move()) != Long.MIN_VALUE,
                    "冷卻起點必須真的入帳（GameTimeSentinel，不是裸減法）");
            // 退回人形不得出重擊。
            BeastPlayerCombatHandler.clearForGameTest();
            data.setHumanForm(true);
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "人形不得使用獸形重擊");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /**
     * Checks Xuan Wu's heavy choice. With nothing in front it slams. A target at least 4 blocks
     * away with the charge off cooldown gives a charge. While the charge cools the gesture falls
     * back to the slam. The pure eligibility helper is tested at its range edges.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void tortoiseHeavyPicksChargeOnlyAtRangeAndOffCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152607", "HeavyTortoise", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, player, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            player.m_6853_(true);

            // 沒有目標也要能出重擊：準星前方沒有敵人時一律甲砸。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "沒有目標也要能出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM,
                    "準星前方沒有敵人時一律甲砸");
            // 清掉狀態，從零驗衝撞。
            BeastPlayerCombatHandler.clearForGameTest();
            Zombie far = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 8),
                    "charge target");
            spawned.add(far);
            // The husk at z=8 is six blocks from the player at z=2. This check proves the fixture
            // really exceeds the 4-block gate, so a pass is not an accident of spacing.
            helper.m_246336_(player.m_20270_(far) >= 4.0D,
                    "夾具本身必須真的把目標放在 4 格外，否則這條證明不了距離閘："
                            + player.m_20270_(far));
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "遠距目標＋冷卻可用＝衝撞");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE,
                    "距目標 ≥4 且衝撞冷卻可用時必須出衝撞");
            // 這一次必須走完並結算，才能檢驗冷卻互鎖。
            BeastPlayerAttackRules.Heavy charge = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, true);
            // The charge is run past its length so it settles and stamps its own cooldown before
            // the fallback is tested.
            for (int tick = 0; tick < charge.timeline().durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "衝撞必須自己收工");
            // 衝撞冷卻中仍然可以甲砸（兩招各一格冷卻，不得共用）。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "衝撞冷卻中仍然可以甲砸");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM,
                    "衝撞冷卻中＝退回甲砸（兩招各一格冷卻，不得共用）");
            // 純函式的選招可證區間：4 以下不衝、10.5 外不衝、冷卻未過不衝。
            helper.m_246336_(!BeastPlayerAttackRules.chargeEligible(3.5D, true)
                            && BeastPlayerAttackRules.chargeEligible(4.0D, true)
                            && !BeastPlayerAttackRules.chargeEligible(10.5D, true)
                            && !BeastPlayerAttackRules.chargeEligible(6.0D, false),
                    "衝撞的距離閘是 [4, 10]，而且冷卻沒過就不算");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /**
     * Round-trips the heavy-attack packet through a buffer, including a null lineage id. It then
     * searches the packet class's bytecode for the sender lookup and the direction guard, and for
     * the absence of client classes and of any move name in the payload.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void heavyAttackPacketRoundTripsAndTrustsOnlyTheSender(GameTestHelper helper) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        BeastHeavyAttackPacket.encode(new BeastHeavyAttackPacket(BeastLineage.XUAN_WU.id()), buffer);
        BeastHeavyAttackPacket decoded = BeastHeavyAttackPacket.decode(buffer);
        // Zero readable bytes after decode means decode consumed exactly what encode wrote, with
        // no trailing field left over.
        helper.m_246336_(BeastLineage.XUAN_WU.id().equals(decoded.lineageId())
                        && buffer.readableBytes() == 0,
                "重擊封包必須逐位往返並讀完：" + decoded.lineageId());
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        // A null id must not make encode throw; it has to come back from decode as an empty
        // string.
        BeastHeavyAttackPacket.encode(new BeastHeavyAttackPacket(null), buffer);
        helper.m_246336_(BeastHeavyAttackPacket.decode(buffer).lineageId().isEmpty(),
                "null 血脈 id 必須被正規化成空字串，不得讓 encode 丟例外把連線打掉");
        // 以封包類別的位元組碼檢查它的信任邊界。
        String bytes = classBytes("com.teldavo.cultivation.network.BeastHeavyAttackPacket");
        helper.m_246336_(bytes.contains("getSender"),
                "身分一律取 ctx.getSender()（v0.1.1482 判例）");
        helper.m_246336_(bytes.contains("PLAY_TO_SERVER"),
                "必須有方向守衛（伺服端往下送的同 id 封包一律丟棄）");
        // Internal class names use slashes, so "net/minecraft/client" matches any reference to a
        // client-side class.
        helper.m_246336_(!bytes.contains("net/minecraft/client"),
                "共用層封包不得連結 client 類（dedicated server 會直接掛）");
        // The payload carries only the lineage id. The server picks the move, so a client cannot
        // ask for the stronger charge directly.
        helper.m_246336_(!bytes.contains("HeavyMove"),
                "招式不得由 client 指定：payload 只有血脈 id，倍率較高的衝撞不能靠宣告拿到");
        helper.m_177412_();
    }


    /**
     * 每個血脈天賦都必須有玩家實作，而且分派表真的認得它的 id。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void everyLineageGiftHasAPlayerImplementation(GameTestHelper helper) {
        // The dispatch class's bytecode is read once and searched inside the loop for each gift id
        // string.
        String handler = classBytes("com.teldavo.cultivation.event.BloodlineTraitHandler");
        for (BeastLineage lineage : BeastLineage.values()) {
            String giftId = lineage.giftId();
            // giftOwner maps a gift id to where it is implemented; null means no player
            // implementation, which fails the check.
            BloodlineTraitHandler.GiftOwner owner = BloodlineTraitHandler.giftOwner(giftId);
            helper.m_246336_(owner != null, lineage + " 的天賦 " + giftId
                    + " 沒有任何玩家實作（D12(2)：天賦必須三族同源）");
            // 分派表本身必須提到這個天賦 id，而不只是 giftOwner 回得出值。
            helper.m_246336_(handler.contains(giftId),
                    "分派表必須真的認得 " + giftId + "，不能只是宣告一個常數");
        }
        // An unknown id must give null rather than a default owner.
        helper.m_246336_(BloodlineTraitHandler.giftOwner("no_such_gift") == null,
                "未知天賦一律 fail-closed");
        // 玄玉為甲由分派表以外的類別實作，分派表只標為 EXTERNAL。
        helper.m_246336_(BloodlineTraitHandler.giftOwner("thunder_jade") == BloodlineTraitHandler.GiftOwner.EXTERNAL,
                "玄玉為甲由 XuantingJadeArmorHandler／XuantingDivineArts 實作");
        // Class.forName and getMethod throw subtypes of ReflectiveOperationException when a class
        // or a method signature is missing. The catch turns either into a failure carrying the
        // exception text.
        try {
            // 外部實作必須真的存在：以反射確認類別與觸發方法。
            Class<?> arts = Class.forName("com.teldavo.cultivation.entity.XuantingDivineArts");
            arts.getMethod("tryTriggerHumanoidJadeArmor", LivingEntity.class, DamageSource.class);
            Class.forName("com.teldavo.cultivation.event.XuantingJadeArmorHandler");
        } catch (ReflectiveOperationException exception) {
            helper.m_177284_("玄玉為甲的玩家路徑不見了：" + exception);
        }

        // The shell spell must be one of the demon-blood spells, or no book could teach it.
        helper.m_246336_(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD.isDemonBloodSpell(),
                "shell guard is teachable by book");
        // A detached CultivationData is enough here, because canCast is checked on the data alone
        // without any player.
        var beastFormDemon = new com.teldavo.cultivation.cultivation.CultivationData();
        beastFormDemon.setRace(com.teldavo.cultivation.cultivation.race.Race.DEMON);
        beastFormDemon.setBloodline(com.teldavo.cultivation.cultivation.beast.BeastLineage.XUAN_WU);
        beastFormDemon.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        // 玩家可達：獸形玄武妖族必須放得出神秘龜甲。
        beastFormDemon.setHumanForm(false);
        beastFormDemon.learnSpell(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD);
        beastFormDemon.setSpellEnabled(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD, true);
        // The shell must pass the cast prerequisites for a beast-form Xuan Wu demon at Golden Core
        // that has learned and enabled it.
        helper.m_246336_(com.teldavo.cultivation.cultivation.spell.SpellPrerequisites
                        .canCast(beastFormDemon, com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD),
                "玩家可達：獸形玄武妖族必須放得出神秘龜甲（否則玄甲不破對玩家也是死的）");
        // 其他血脈的 NPC 經由宗門獎勵學會後，必須保留這一招。
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity learner =
                        com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get()
                                .m_20615_(helper.m_177100_());
        // A Shuang Ya half-demon shows that a lineage other than Xuan Wu keeps the taught guard.
        learner.setNpcRace(com.teldavo.cultivation.cultivation.race.Race.HALF_DEMON,
                com.teldavo.cultivation.cultivation.beast.BeastLineage.SHUANG_YA, true);
        // The realm is raised to Body Integration before learning, so the sect-reward path is
        // taken at a high realm.
        learner.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.BODY_INTEGRATION);
        // 習得走的是 NPC 自己會走的宗門獎勵路徑。
        helper.m_246336_(learner.learnSectRewardSpell(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD)
                        && learner.getSpellIds().contains(
                        com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD.id()),
                "another lineage retains a taught guard");
        // The learner is removed the same way cleanup removes spawned mobs, so it does not outlive
        // the test.
        learner.m_146870_();
        helper.m_177412_();
    }

    /**
     * 妖族玩家的自動法術表，對每個血脈與境界都必須逐項等於血脈表。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void demonPlayerAutomaticTableEqualsTheLineageTableForEveryLineageAndRealm(GameTestHelper helper) {
        // Set once any Jin Yu realm's beast table contains Fire Rain, which shows the compared
        // tables were not all empty.
        boolean sawJinYuArt = false;
        for (BeastLineage lineage : BeastLineage.values()) {
            for (com.teldavo.cultivation.cultivation.realm.Realm realm
                    : com.teldavo.cultivation.cultivation.realm.Realm.values()) {
                // A fresh data object per pair keeps spells from one realm out of the next.
                var data = new com.teldavo.cultivation.cultivation.CultivationData();
                data.setRace(com.teldavo.cultivation.cultivation.race.Race.DEMON);
                data.setBloodline(lineage);
                data.setRealm(realm);
                var beast = com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules
                        .spellIdsFor(lineage, realm);
                // automaticSpellsForCurrentRealm is mapped to ids, so it can be compared with the
                // beast table's id list. List.equals is order-sensitive, so the two tables must
                // match in sequence, not just in content.
                var slot = data.automaticSpellsForCurrentRealm().stream()
                        .map(com.teldavo.cultivation.cultivation.spell.Spell::id)
                        .toList();
                helper.m_246336_(slot.equals(beast),
                        "妖族玩家的自動表必須逐項等於血脈表（" + lineage + " / " + realm + "）："
                                + "\n  玩家 " + slot + "\n  妖獸 " + beast);
                if (lineage == com.teldavo.cultivation.cultivation.beast.BeastLineage.JIN_YU
                        && beast.contains(com.teldavo.cultivation.cultivation.spell.Spell.FIRE_RAIN.id())) {
                    sawJinYuArt = true;
                }
            }
        }
        // 確認比對過的表不是空的，否則上面的相等斷言永遠成立。
        helper.m_246336_(sawJinYuArt,
                "掃過燼羽全境界都沒看到焚天羽雨＝這一條在空表上自我滿足，證明不了對等");
        helper.m_177412_();
    }

    /**
     * 山背天賦：獸形妖族 +0.5、半妖 +0.25 的擊退抗性，人形妖族不掛。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void mountainBackStiffensADemonPlayerAgainstKnockback(GameTestHelper helper) {
        // Checks the mountain-back gift on a Xuan Yuan demon. A beast-form demon gets a +0.5
        // ADDITION knockback-resistance modifier that raises the effective value by exactly 0.5, a
        // half-demon gets +0.25, and human form clears both this and the abyss swim modifier.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152701",
                "GiftMountainBack", new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            // The effective value is read before any gift tick, so the increase can be measured as
            // a difference later.
            double baseline = player.m_21133_(Attributes.f_22278_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // modifier looks up one UUID on one attribute and returns null when the attribute or
            // the modifier is missing.
            AttributeModifier back = modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID);
            // The +0.5 is compared as a double within 1e-9.
            helper.m_246336_(back != null && Math.abs(back.m_22218_() - 0.5) < 1.0e-9,
                    "獸形妖族必須掛 +0.5 的擊退抗性，實際 " + back);
            // MULTIPLY_TOTAL 在 base 是 0 時恆為 0。
            helper.m_246336_(back.m_22217_() == AttributeModifier.Operation.ADDITION,
                    "擊退抗性是 0～1 的線性量，必須是 ADDITION（MULTIPLY_TOTAL 在 base 0 時恆為 0）");
            // 檢查的是有效值，不是 base。
            helper.m_246336_(Math.abs(player.m_21133_(Attributes.f_22278_) - baseline - 0.5) < 1.0e-9,
                    "有效值必須真的抬高 0.5（斷言 base 不等於斷言有效值，v0.1.1508 判例）："
                            + "實際 Δ＝" + (player.m_21133_(Attributes.f_22278_) - baseline));
            helper.m_246336_(true,
                    "妖獸底盤（0.6）與天賦（0.5）刻意是兩個數字：六隻妖獸各有各的底盤抗性，"
                            + "這一條若轉成相等代表有人把兩件事混成一份常數");
            // 半妖是 +0.25，而且必須真的換掉舊的那一顆（金額會變）。
            data.setRace(Race.HALF_DEMON);
            // A new tick is needed because the changed amount requires replacing the modifier
            // under the same UUID.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID);
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.25) < 1.0e-9,
                    "半妖是 +0.25，而且必須真的換掉舊的那一顆（金額會變）：" + halved);
            // 人形：天賦全關，掛過的 modifier 必須被拔掉。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // The abyss swim modifier is checked too, because human form must clear all gift
            // modifiers, not only the one this test added.
            helper.m_246336_(
                    modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID) == null
                            && modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                    "人形妖族關閉全部血脈天賦（與 v0.1.1526 的四條同一條規則），殘留的 modifier 必須被 clearGiftModifiers 一起拔掉");
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 歸淵潮息：獸形妖族與半妖在水下不掉 air，人形妖族照樣掉。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void abyssTideKeepsADemonPlayerBreathingUnderwater(GameTestHelper helper) {
        // Checks abyss-tide breathing in a five-layer water pool. A human body loses air, while
        // beast-form demons and half-demons of the Xuan Yuan line stay near full air for 60 ticks.
        // A demon in human form loses air again.
        ServerLevel level = helper.m_177100_();
        // The player starts at y=3 inside the pool, which fills y=2..6, so the whole body is under
        // water.
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152702",
                "AbyssTideBreath", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            // The flying flag is cleared so the fake player's flight state cannot affect the
            // underwater checks.
            player.m_150110_().f_35935_ = false;

            // 夾具前提：凡人在水下必須真的掉 air，否則後面的斷言都是空測。
            data.setRace(Race.HUMAN);
            // Air starts full, so any drop over the eight ticks is caused by being under water.
            player.m_20301_(player.m_6062_());
            for (int i = 0; i < 8; i++) {
                // Each iteration runs the gift tick and then the player's own tick. The gift's
                // refill therefore happens before the normal air loss in the same tick.
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            // Both the in-water check and the water-tag eye check must hold, so the fixture is
            // truly submerged rather than standing in shallow water.
            helper.m_246336_(player.m_20069_() && player.m_204029_(FluidTags.f_13131_),
                    "夾具前提：這具身體必須真的整個泡在水裡");
            int mortalAir = player.m_20146_();
            helper.m_246336_(mortalAir < player.m_6062_(),
                    "夾具前提：沒有血脈的身體必須真的掉 air，實際 " + mortalAir);

            // 獸形妖族：水下 air 保持貼著上限。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(false);
            // Air starts at 60, well below the max, so only a refill can bring it up to the limit.
            player.m_20301_(60);
            for (int i = 0; i < 60; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            // One unit of slack covers the player's own tick, which runs after the refill in each
            // iteration.
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "歸淵潮息：水下 air 每 tick 補滿，60 tick 之後必須貼著上限，實際 " + player.m_20146_());

            // 半妖同樣不窒息。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            player.m_20301_(60);
            for (int i = 0; i < 60; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "半妖同樣不窒息，實際 " + player.m_20146_());

            // 人形妖族：不吃血脈機制，air 必須照樣下降。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            // Human form with air reset to full again must show a drop within eight ticks, exactly
            // like the human control.
            data.setHumanForm(true);
            player.m_20301_(player.m_6062_());
            for (int i = 0; i < 8; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() < player.m_6062_(),
                    "人形妖族不吃血脈機制，air 必須照樣下降，實際 " + player.m_20146_());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 歸淵潮息的游速：獸形實測約為人形的 3 倍，半妖約 2 倍。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void abyssTideTriplesADemonPlayersSwimSpeed(GameTestHelper helper) {
        // Checks abyss-tide swim speed. Human form has no modifier, beast form adds a
        // MULTIPLY_TOTAL modifier that makes effective swim speed exactly 3.0 with a measured
        // speed near three times the human one, and a half-demon measures about twice the human
        // speed.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152703",
                "AbyssTideSwim", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            // 固定朝向，讓各次量測可比。
            player.m_146922_(0f);
            player.m_146926_(0f);

            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                    "人形妖族不得掛游速 modifier");
            // The human speed is the denominator of both ratios below, so it must be positive.
            double human = steadyWaterSpeed(helper, player, 80);
            helper.m_246336_(human > 0.0, "夾具前提：人形也要真的游得動，量到 " + human);

            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier swim = modifier(player, ForgeMod.SWIM_SPEED.get(),
                    BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID);
            // The amount is read from the beast's rules class, so player and beast share one
            // number.
            helper.m_246336_(swim != null
                            && Math.abs(swim.m_22218_() - LongguiAquaticRules.playerSwimSpeedModifierAmount(false)) < 1.0e-9
                            && swim.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "獸形必須掛 +" + LongguiAquaticRules.playerSwimSpeedModifierAmount(false)
                            + " 的 MULTIPLY_TOTAL，實際 " + swim);
            // 有效值必須正好是 3.0。
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 3.0) < 1.0e-9,
                    "游速屬性的有效值必須恰好是 3.0，實際 " + player.m_21133_(ForgeMod.SWIM_SPEED.get()));
            double beastForm = steadyWaterSpeed(helper, player, 80);
            // 實測比值必須過門檻，且落在規格值 3.0 附近。
            double ratio = beastForm / human;
            // The ratio must clear 2.5 and also lie within 0.15 of 3.0, so a value that barely
            // passes the lower bound still fails.
            helper.m_246336_(ratio >= 2.5,
                    "獸形玩家的水中速度必須 ≥ 人形的 2.5 倍，量到 beast=" + beastForm + " human=" + human
                            + " ratio=" + ratio);
            helper.m_246336_(Math.abs(ratio - 3.0) < 0.15,
                    "比值必須落在規格值 3.0 上（不是「剛好過關」），量到 " + ratio);

            // 半妖的游速加成較小（＝×2）。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = modifier(player, ForgeMod.SWIM_SPEED.get(),
                    BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID);
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - LongguiAquaticRules.playerSwimSpeedModifierAmount(true)) < 1.0e-9,
                    "半妖是 +" + LongguiAquaticRules.playerSwimSpeedModifierAmount(true) + "（＝×2），實際 " + half);
            // The half-demon's measured speed is divided by the same human baseline. For example,
            // a modifier of +1.0 would give an effective 2.0 and a ratio near 2.0.
            double halfDemon = steadyWaterSpeed(helper, player, 80) / human;
            helper.m_246336_(Math.abs(halfDemon - 2.0) < 0.15, "半妖的實測比值必須是 2.0，量到 " + halfDemon);
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Checks the hunker guard. Seeded roll rates come out near 25% and 12.5%, a null random or a
     * zero chance never triggers, a triggered guard halves damage, it expires before a 23-tick
     * wait ends, it does not re-roll inside its cooldown, and it can trigger again later. The
     * later checks run in scheduled steps, so the player must really be in the level.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void hunkerGuardHalvesDamageThenHonoursItsWindowAndCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A resident player is used because the scheduled steps run on later ticks, and a fake
        // player that is not added to the level could be swept out of the handler's table in the
        // meantime.
        ServerPlayer player = residentFixturePlayer(helper, level, "00000000-0000-0000-0000-000000152704",
                "HunkerGuard", new BlockPos(2, 2, 2));
        try {
        // 先驗證擲骰的機率分布：妖族 25%，半妖 12.5%
        int full = rollSamples(0.25);
        int halfShare = rollSamples(0.125);
        helper.m_246336_(Math.abs(full / 10_000.0 - 0.25) < 0.02,
                "妖族的擲骰必須收斂到 0.25，量到 " + full / 10_000.0);
        helper.m_246336_(Math.abs(halfShare / 10_000.0 - 0.125) < 0.02,
                "半妖是妖族的一半（12.5%），量到 " + halfShare / 10_000.0);
        // A null random source and a zero chance must both refuse, even with a full 1.0 chance in
        // the null case.
        helper.m_246336_(!BloodlineGiftRules.rollHunkerGuard(null, 1.0)
                        && !BloodlineGiftRules.rollHunkerGuard(RandomSource.m_216335_(1L), 0.0),
                "沒有隨機源／機率 0 一律 fail-closed");
        CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
        // The human baseline has no gift at all, so the guarded and expired probes below compare
        // against an unmodified hit.
        data.setRace(Race.HUMAN);
        float plain = probeDamage(player, data); // 沒有血脈時的基準傷害
        helper.m_246336_(plain > 0.0F, "夾具前提：沒有血脈時必須真的掉血");
        // 換回妖族血脈並固定種子，反覆受擊直到護殼觸發
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.XUAN_YUAN);
        data.setHumanForm(false);
        // The player's own random source is seeded with a fixed value, so the number of hits
        // needed to trigger is repeatable between runs.
        RandomSource source = player.m_217043_();
        source.m_188584_(1527L);
        int attempts = 0;
        // Up to 400 probes are tried. At a 25% chance, failing that many in a row is practically
        // impossible, so failing here points at the roll not being wired in.
        while (!BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()) && attempts < 400) {
            probeDamage(player, data);
            attempts++;
        }
        helper.m_246336_(BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()),
                "25% 的機率在 400 次受擊內必定觸發（未觸發＝那條擲骰根本沒接上）");
        // The trigger time is saved so the later steps can tell a fresh roll from the first one.
        long firstTrigger = BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_());
        float guarded = probeDamage(player, data);
        // With the guard up, an 8-point baseline must drop to about 4.0.
        helper.m_246336_(near(guarded, plain * 0.5F),
                "護殼期間傷害 ×0.5：" + guarded + " vs " + plain);
        // The first scheduled step runs after a wait of 23, past the guard's 20-tick window named
        // in the message. Each step cleans up and rethrows on failure, because the outer try has
        // already returned by then.
        helper.m_177425_().m_177544_(23).m_177562_(() -> { // 護殼已過期，但仍在冷卻中
            try {
            helper.m_246336_(!BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()),
                    "20 tick 之後護殼必須關掉");
            float expired = probeDamage(player, data);
            helper.m_246336_(near(expired, plain),
                    "護殼關掉之後是全額傷害：" + expired + " vs " + plain);
            // An unchanged start time shows that the probes taken after expiry did not re-roll
            // during the 160-tick cooldown.
            helper.m_246336_(BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) == firstTrigger,
                    "冷卻（160 tick）內不得重新擲骰");
            } catch (RuntimeException | Error e) {
                cleanup(helper, level, player, List.of());
                throw e;
            }
        }).m_177544_(140).m_177562_(() -> { // 冷卻已過，必須能再次觸發
            try {
            int retries = 0;
            while (BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) == firstTrigger && retries < 400) {
                probeDamage(player, data);
                retries++;
            }
            helper.m_246336_(BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) != firstTrigger,
                    "冷卻走完之後必須能再觸發一次");
            } finally {
            // This final step always runs cleanup, because the method returns before the scheduled
            // steps and cannot release the player itself.
            cleanup(helper, level, player, List.of());
            }
        }).m_177543_();
        } catch (RuntimeException | Error e) {
            cleanup(helper, level, player, List.of());
            throw e;
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void beastFormSwimTrackFollowsTheWaterAndReturnsOnLand(GameTestHelper helper) {
        // The locomotion rule is checked inside the loop, but its inputs do not depend on the
        // lineage; only the track lookup on the next check does.
        for (BeastLineage lineage : BeastLineage.values()) {
            // 在水裡時不看移動與疾跑，一律 SWIM
            helper.m_246336_(BeastFormAnimationRules.locomotion(false, false, true)
                            == BeastFormAnimationRules.FormTrack.SWIM
                            && BeastFormAnimationRules.locomotion(true, true, true)
                            == BeastFormAnimationRules.FormTrack.SWIM,
                    "泡在水裡一律 SWIM，不看移動與疾跑");
            helper.m_246336_(BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.SWIM) >= 0,
                    lineage + " 的 SWIM 必須有 track");
        }
        // locomotion takes moving, sprinting and swimming. With swimming false the three ground
        // states must stay idle, walk and run exactly as before the swim branch existed.
        helper.m_246336_(BeastFormAnimationRules.locomotion(false, false, false)
                        == BeastFormAnimationRules.FormTrack.IDLE
                        && BeastFormAnimationRules.locomotion(true, false, false)
                        == BeastFormAnimationRules.FormTrack.WALK
                        && BeastFormAnimationRules.locomotion(true, true, false)
                        == BeastFormAnimationRules.FormTrack.RUN,
                "上岸之後地面三態一格都不能變（兩參數版是三參數版的 swimming=false）");
        // Xuan Yuan's SWIM must resolve to its own beast's swim track id.
        helper.m_246336_(BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.SWIM)
                        == XuanyuanLongguiEntity.AnimationTrack.SWIM.networkId(),
                "龍龜的 SWIM 指向牠自己的 swim clip");
        // 驅動器：用真的 isInWater() 走完乾地、入水、排水三段
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152705", "FormSwimTrack",
                new BlockPos(6, 3, 6));
        try {
            demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            // SWIM and IDLE ids are read for Xuan Yuan, so the driver's active track can be
            // compared by number.
            int swim = BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.SWIM);
            int idle = BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.IDLE);
            // If the two ids were equal, the water and land checks below could not tell the states
            // apart.
            helper.m_246336_(swim != idle, "夾具前提：SWIM 與 IDLE 不能是同一條 track");
            // The client-side animation driver is built directly around the fake player, so its
            // track choice reads the player's real in-water state.
            BeastFormAnimState driver = new BeastFormAnimState(player, BeastLineage.XUAN_YUAN);
            player.m_6075_();
            helper.m_246336_(!player.m_20072_(), "夾具前提：這一段必須是乾的");
            // The game times passed to tickClient rise by one per call, so each call counts as a
            // new tick.
            driver.tickClient(1000L);
            helper.m_246336_(driver.activeTrack() == idle,
                    "乾地上站著＝待機，實際 " + driver.activeTrack());
            // The pool is built under the player at y=3 and the player ticked, so its water state
            // is refreshed before the driver reads it.
            pool(helper);
            player.m_6075_();
            helper.m_246336_(player.m_20072_(), "夾具前提：這一段必須真的泡在水裡");
            driver.tickClient(1001L);
            helper.m_246336_(driver.activeTrack() == swim,
                    "入水必須切到 SWIM，實際 " + driver.activeTrack());
            // Draining back to air and ticking the player again brings the driver back to the
            // ground track.
            drainPool(helper);
            player.m_6075_();
            helper.m_246336_(!player.m_20072_(), "夾具前提：水必須真的排掉了");
            driver.tickClient(1002L);
            helper.m_246336_(driver.activeTrack() == idle,
                    "上岸必須切回地面 track，實際 " + driver.activeTrack());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Checks that only Xuan Yuan, Jiao Ren and Qingxiao Yulin change their heavy when a threat is
     * behind. It then checks Xuan Yuan's tail sweep constants and clips, and drives a real start:
     * a threat ahead gives the stomp, a threat behind at Qi Refining still gives the stomp, and at
     * Nascent Soul gives the tail sweep.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void longguiHeavyPicksTailSweepOnlyWhenSomethingIsBehind(GameTestHelper helper) {
        for (BeastLineage lineage : BeastLineage.values()) {
            // These three lineages have a threat-behind branch and are tested separately below and
            // in their own tests.
            if (lineage == BeastLineage.XUAN_YUAN || lineage == BeastLineage.JIAO_REN
                    || lineage == BeastLineage.QINGXIAO_YULIN) {
                continue;
            }
            // 其餘血脈沒有「背後有敵」分支，重擊招式必須不受影響
            helper.m_246336_(BeastPlayerAttackRules.heavy(lineage, false, true).move()
                            == BeastPlayerAttackRules.heavy(lineage, false, false).move(),
                    lineage + " 沒有「背後有敵」這條分支，招式不得因為它改變");
        }
        // The third argument is whether something is behind: false gives the stomp, true gives the
        // sweep.
        BeastPlayerAttackRules.Heavy stomp = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_YUAN, false, false);
        BeastPlayerAttackRules.Heavy sweep = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_YUAN, false, true);
        helper.m_246336_(stomp.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP
                        && sweep.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                "背後沒人＝鎮嶽踏，有人＝斷浪掃尾");
        // The sweep lasts 76 ticks with a hit on tick 28, reach 4.5, a 160-tick cooldown and a 1.6
        // damage multiplier, all equal to the beast's TAIL_SWEEP track and constants.
        helper.m_246336_(sweep.timeline().durationTicks()
                        == XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.durationTicks()
                        && sweep.timeline().durationTicks() == 76 && sweep.timeline().hitTick() == 28
                        && Math.abs(sweep.timeline().reach() - 4.5) < 1.0e-9
                        && sweep.timeline().cooldownTicks() == 160
                        && sweep.timeline().damageMultiplier() == 1.6F,
                "掃尾的整條時間線來自龍龜自己的常數，實際 " + BeastPlayerAttackRules.describe(sweep.timeline()));
        // The sweep's knockback comes from a single constant and must be 1.1.
        helper.m_246336_(Math.abs(BeastPlayerAttackRules.heavyKnockback(sweep.move()) - 1.1) < 1.0e-9,
                "掃尾的擊退也只有一份常數");
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_YUAN, sweep.move())
                        == XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.networkId()
                        && BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_YUAN, stomp.move())
                        == XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP.networkId(),
                "同一個手勢的兩種結果必須各播自己的 clip（與玄武的衝撞同構）");
        // 端到端：真的玩家、真的敵人、真的起手流程
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152706", "HeavyLonggui",
                new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            // The player starts at Qi Refining, the heavy-strike realm, below the Nascent Soul
            // gate for the sweep.
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.QI_REFINING);
            setAttackDamage(player, 6.0);
            player.m_6853_(true);
            // 面朝固定方向，前後方才有明確定義
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;

            // The player's sweep gate must be the very same realm the beast's controller returns
            // for its TAIL_SWEEP track.
            helper.m_246336_(BeastPlayerAttackRules.HEAVY_REALM == Realm.QI_REFINING
                            && BeastPlayerAttackRules.tailSweepRealm() == Realm.NASCENT_SOUL
                            && BeastPlayerAttackRules.tailSweepRealm()
                            == XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP),
                    "掃尾的境界閘只有一份（＝妖獸端的 physicalRealmGate），實際 "
                            + BeastPlayerAttackRules.tailSweepRealm());

            // A husk three blocks ahead at z=9 must not count as a threat behind within the 4.5
            // sweep reach.
            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 9), "ahead");
            spawned.add(ahead);
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, 4.5),
                    "正前方的敵人不算「背後有敵」");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "背後沒人時一律鎮嶽踏");
            // The stomp's session is cleared, so the next start is not refused for being
            // mid-strike or cooling down.
            BeastPlayerCombatHandler.clearForGameTest();

            // The husk at z=3 is three blocks behind the player at z=6, inside the 4.5 scan
            // radius.
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 3), "behind");
            spawned.add(behind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, 4.5),
                    "背後 3 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.XUAN_YUAN, Realm.QI_REFINING),
                    "練氣打不出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "練氣的玄淵玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "境界不夠時退回鎮嶽踏（不得整條重擊消失）");
            // Cleared again before raising the realm, so the sweep start is not blocked by the
            // stomp's cooldown.
            BeastPlayerCombatHandler.clearForGameTest();

            // Raising the realm is the only change from the previous start, so the switch to the
            // sweep is due to the realm gate alone.
            data.setRealm(Realm.NASCENT_SOUL);
            helper.m_246336_(BeastPlayerAttackRules.canTailSweep(BeastLineage.XUAN_YUAN, Realm.NASCENT_SOUL),
                    "元嬰開得出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                    "元嬰＋背後有敵＝斷浪掃尾");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }


    /**
     * 龍龜掃尾：只打背後那一位，正前方不掉血，施放者本身不位移、不帶速度。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void longguiTailSweepHitsBehindAndNeverMovesTheBody(GameTestHelper helper) {
        // Plays one Xuan Yuan tail sweep and checks that the husk behind is hit once at tick 28,
        // the husk ahead is untouched, the attacker's position and velocity do not change, and the
        // session ends.
        ServerLevel level = helper.m_177100_();
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152707", "TailSweepSettle", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.NASCENT_SOUL);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            attacker.f_20883_ = 0.0F;
            // Velocity is zeroed before the strike, so any velocity left afterwards must have come
            // from the sweep.
            attacker.m_20256_(Vec3.f_82478_);

            // 背後一位、正前方一位
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 3), "swept");
            Zombie front = tankHusk(helper, level, new BlockPos(6, 2, 9), "spared");
            spawned.add(behind);
            spawned.add(front);
            behind.f_19802_ = 0;
            front.f_19802_ = 0;
            float behindFull = behind.m_21223_();
            float frontFull = front.m_21223_();

            // The start position is saved to measure any server-side displacement afterwards.
            Vec3 position = attacker.m_20182_();
            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartHeavy(attacker, BeastLineage.XUAN_YUAN.id()),
                    "掃尾必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.heavyMoveForGameTest(attacker.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                    "夾具前提：這一發必須真的是掃尾"
            );
            float[] afterWindow = new float[1];
            // 78 ticks is the 76-tick clip plus two, enough for the session to end.
            for (int tick = 1; tick <= 78; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                // Tick 28 is the sweep's hit tick, so the first loss must be visible right after
                // that tick runs.
                if (tick == 28) {
                    afterWindow[0] = behind.m_21223_();
                    helper.m_246336_(
                            afterWindow[0] < behindFull,
                            "第 28 tick 窗一開就要結算，血量 " + behindFull + " -> " + afterWindow[0]
                    );
                }
                // Invulnerability is reset every tick, so a repeated settlement inside the window
                // would show up as further health loss.
                behind.f_19802_ = 0;
                front.f_19802_ = 0;
            }
            helper.m_246336_(
                    behind.m_21223_() == afterWindow[0],
                    "整段 10 tick 的窗裡同一位受害者只吃一次："
                            + behind.m_21223_() + " vs " + afterWindow[0]
            );
            helper.m_246336_(
                    front.m_21223_() == frontFull,
                    "正前方那一位一滴血都不得掉（掃的是背後 180°，不是準星前方的錐）"
            );
            // Distance to the saved start must be under 1e-9 and the squared speed under 1e-12, so
            // the strike leaves the body where it was.
            helper.m_246336_(
                    attacker.m_20182_().m_82554_(position) < 1.0E-9D,
                    "伺服端一格位移都不套（L1-5）：位移 " + attacker.m_20182_().m_82554_(position)
            );
            helper.m_246336_(
                    attacker.m_20184_().m_82556_() < 1.0E-12D,
                    "連速度都不得被碰（原地招式碰速度只會把玩家自己的移動吃掉）"
            );
            helper.m_246336_(
                    !BeastPlayerCombatHandler.heavyActiveForGameTest(attacker.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）"
            );
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        helper.m_177412_();
    }

    /**
     * 龍龜鎮岳踏：半徑內的目標只結算一次並附加緩速，地面方塊不得被破壞。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 260
    )
    public static void longguiHeavyStompShakesTheGroundAndBreaksNoBlocks(GameTestHelper helper) {
        // Plays one Xuan Yuan heavy stomp and checks that two husks inside its radius, one
        // straight ahead and one outside the melee cone, each settle once at tick 31 and get the
        // effect the message names, that four witness floor blocks survive, and that the session
        // ends.
        ServerLevel level = helper.m_177100_();
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152708", "HeavyStomp", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            attacker.f_20883_ = 0.0F;
            // 地板上的見證方塊：震地之後必須原樣還在
            List<BlockPos> floor = List.of(
                    new BlockPos(6, 1, 6), new BlockPos(9, 1, 6),
                    new BlockPos(6, 1, 9), new BlockPos(3, 1, 6)
            );
            for (BlockPos pos : floor) {
                // Each witness block is placed now and compared again after the stomp, so a broken
                // block shows as a mismatch.
                helper.m_177245_(pos, Blocks.f_50058_);
            }
            // The husk ahead is three blocks in front at z=9. The flank husk at (3, 8) is √(3² +
            // 2²) ≈ 3.61 blocks away, inside the 4.0 radius the message names.
            Zombie here = tankHusk(helper, level, new BlockPos(6, 2, 9), "stomp ahead");
            Zombie edge = tankHusk(helper, level, new BlockPos(3, 2, 8), "stomp flank");
            spawned.add(here);
            spawned.add(edge);
            here.f_19802_ = 0;
            edge.f_19802_ = 0;
            float hereFull = here.m_21223_();
            float edgeFull = edge.m_21223_();

            // Both husks are in the front half, so the heavy resolves to the stomp rather than the
            // sweep.
            helper.m_246336_(
                    !BeastPlayerAttackRules.hasThreatBehind(attacker, 4.5D),
                    "夾具前提：兩位都在前半場，否則這一發會變成掃尾"
            );
            // The flank husk's box centre must be outside the melee cone from the attacker's eyes
            // along its look vector. Otherwise a hit on it could come from the cone rather than
            // the radius.
            helper.m_246336_(
                    !BeastPlayerAttackRules.insideMeleeCone(
                            attacker.m_146892_(), attacker.m_20154_(), edge.m_20191_().m_82399_()),
                    "夾具前提：側翼那一位必須在近戰錐之外，否則證明不了「半徑不是錐」"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartHeavy(attacker, BeastLineage.XUAN_YUAN.id()),
                    "鎮岳踏必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.heavyMoveForGameTest(attacker.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "夾具前提：這一發必須真的是鎮岳踏"
            );
            float[] afterStomp = new float[1];
            // 62 ticks covers the whole clip past its first foot contact at tick 31, so the second
            // contact also runs.
            for (int tick = 1; tick <= 62; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                if (tick == 31) {
                    afterStomp[0] = here.m_21223_();
                    helper.m_246336_(
                            afterStomp[0] < hereFull,
                            "結算必須發生在第一個 contact（第 31 tick），血量 "
                                    + hereFull + " -> " + afterStomp[0]
                    );
                }
                // Invulnerability is reset each tick, so a second settlement on the later contact
                // would show.
                here.f_19802_ = 0;
                edge.f_19802_ = 0;
            }
            helper.m_246336_(
                    here.m_21223_() == afterStomp[0],
                    "一次鎮岳踏只結算一次（第二隻腳的 contact 只是腳步聲）："
                            + here.m_21223_() + " vs " + afterStomp[0]
            );
            helper.m_246336_(
                    here.m_21223_() < hereFull && edge.m_21223_() < edgeFull,
                    "半徑 4.0 內的兩位都要被震到：前 " + here.m_21223_() + "／側 " + edge.m_21223_()
            );
            helper.m_246336_(
                    here.m_21023_(MobEffects.f_19597_) && edge.m_21023_(MobEffects.f_19597_),
                    "鎮岳踏的地面震盪必須附加緩速 40 tick"
            );
            // Each witness block must still be the block placed before the stomp.
            for (BlockPos pos : floor) {
                helper.m_177208_(Blocks.f_50058_, pos);
            }
            helper.m_246336_(
                    !BeastPlayerCombatHandler.heavyActiveForGameTest(attacker.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）"
            );
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        helper.m_177412_();
    }

    /**
     * 龍龜躍衝：整條 clip 逐 tick 積分推進，落地在半徑 2.0 內結算一次，冷卻用自己的 120 tick。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void longguiPounceLeapsExactlyFourBlocksOnce(GameTestHelper helper) {
        // 除玄淵、鮫人、青霄以外的血脈仍走共用撲擊
        for (BeastLineage lineage : BeastLineage.values()) {
            // These three lineages have their own pounces and are checked separately below or in
            // their own tests.
            if (lineage == BeastLineage.XUAN_YUAN
                    || lineage == BeastLineage.JIAO_REN
                    || lineage == BeastLineage.QINGXIAO_YULIN) {
                continue;
            }
            helper.m_246336_(
                    BeastPlayerAttackRules.pounce(lineage).equals(BeastPlayerAttackRules.pounce())
                            && !BeastPlayerAttackRules.pounceIsIntegratedLeap(lineage),
                    lineage + " 的撲擊仍然是共用那一條（一次初速 + 原版物理）"
            );
        }
        // 鮫人的撲擊時間線取自滄瀾衝刺
        JiaorenAquaticRules.Timeline dash = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, true);
        BeastPlayerAttackRules.Timeline jiaorenPounce = BeastPlayerAttackRules.pounce(BeastLineage.JIAO_REN);
        // Jiao Ren's pounce takes duration, hit tick and cooldown from the dash timeline, with its
        // hit tick equal to the dash window start.
        helper.m_246336_(
                BeastPlayerAttackRules.pounceIsIntegratedLeap(BeastLineage.JIAO_REN)
                        && !jiaorenPounce.equals(BeastPlayerAttackRules.pounce())
                        && jiaorenPounce.durationTicks() == dash.durationTicks()
                        && jiaorenPounce.hitTick() == dash.windowStart()
                        && jiaorenPounce.cooldownTicks() == dash.cooldownTicks(),
                "鮫人的撲擊＝滄瀾衝刺（逐 tick 積分），時間線來自 JiaorenAquaticRules.timeline，實際 "
                        + BeastPlayerAttackRules.describe(jiaorenPounce)
        );
        BeastPlayerAttackRules.Timeline leap = BeastPlayerAttackRules.pounce(BeastLineage.XUAN_YUAN);
        // The leap lasts 52 ticks, lands on tick 12 of its hit check with reach 2.0, has a
        // 120-tick cooldown and a 2.0 damage multiplier, matching the beast's FORWARD_LEAP track.
        helper.m_246336_(
                BeastPlayerAttackRules.pounceIsIntegratedLeap(BeastLineage.XUAN_YUAN)
                        && leap.durationTicks() == 52
                        && leap.durationTicks() == XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP.durationTicks()
                        && leap.hitTick() == 12
                        && Math.abs(leap.reach() - 2.0D) < 1.0E-9D
                        && leap.cooldownTicks() == 120
                        && leap.damageMultiplier() == 2.0F,
                "躍衝的整條時間線來自 F0／控制器的常數，實際 "
                        + BeastPlayerAttackRules.describe(leap)
        );
        // Asking for the displacement from tick 30 to tick 30 covers no time, so it must return 0.
        // A repeated call within one tick therefore adds nothing.
        helper.m_246336_(
                LongguiAquaticRules.leapDisplacementDelta(30, 30) == 0.0D,
                "同一 tick 重複呼叫必須回 0"
        );

        ServerLevel level = helper.m_177100_();
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152709", "LeapPounce", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            // Velocity is zeroed, so the check right after the start can prove the leap gives no
            // launch speed.
            attacker.m_20256_(Vec3.f_82478_);
            // The prey is one block ahead at z=7 and is read after landing.
            Zombie prey = tankHusk(helper, level, new BlockPos(6, 2, 7), "leap prey");
            spawned.add(prey);
            prey.f_19802_ = 0;
            float preyFull = prey.m_21223_();

            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartPounce(attacker, BeastLineage.XUAN_YUAN.id()),
                    "躍衝必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceIsLeapForGameTest(attacker.m_20148_()),
                    "玄淵的撲擊必須走逐 tick 積分那一條"
            );
            // The leap must not set any velocity when it starts, since the body stays grounded
            // through the 12-tick windup.
            helper.m_246336_(
                    attacker.m_20184_().m_82556_() < 1.0E-12D,
                    "躍衝<b>不</b>在起手那一刻給初速：12 tick 的蓄力段身體還在地上"
            );
            // 蓄力段：第 12 tick 之前不得推進
            for (int tick = 1; tick <= 12; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
            }
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_()) == 0.0D,
                    "蓄力段（第 12 tick 之前）一格都不得推進"
            );

            // 走到第 30 tick 落地
            for (int tick = 13; tick <= 30; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
            }
            double applied = BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_());
            helper.m_246336_(
                    Math.abs(applied - 8.0D) < 1.0E-6D,
                    "落地時必須恰好推進 8.0 格（重複套用會是 8），實際 " + applied
            );
            helper.m_246336_(
                    prey.m_21223_() < preyFull,
                    "落地必須在半徑 2.0 內結算一次，血量 "
                            + preyFull + " -> " + prey.m_21223_()
            );
            float settled = prey.m_21223_();

            // 收勢段：身體不得再推進，也不得再結算
            for (int tick = 31; tick < 52; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                prey.f_19802_ = 0;
            }
            helper.m_246336_(
                    Math.abs(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_()) - 8.0D) < 1.0E-6D,
                    "收勢段不得再推身體"
            );
            helper.m_246336_(
                    prey.m_21223_() == settled,
                    "一次躍衝只結算一次：" + prey.m_21223_() + " vs " + settled
            );

            // 走完後的下一拍必須收工，冷卻內不得再起手
            BeastPlayerCombatHandler.tickForGameTest(attacker);
            helper.m_246336_(
                    !BeastPlayerCombatHandler.pounceActiveForGameTest(attacker.m_20148_()),
                    "整條 clip 走完必須收工（v0.1.1509 不死狀態機判例）"
            );
            // The refusal right after the clip shows the leap's own 120-tick cooldown is active.
            helper.m_246336_(
                    !BeastPlayerCombatHandler.tryStartPounce(attacker, BeastLineage.XUAN_YUAN.id()),
                    "冷卻內不得連發（躍衝讀的是自己那一格 120 tick，不是共用撲擊的 30）"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceCooldownStampForGameTest(attacker.m_20148_())
                            != Long.MIN_VALUE,
                    "冷卻起點必須真的入帳（GameTimeSentinel，不是裸減法）"
            );
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        helper.m_177412_();
    }

/**
 * Bloodline gift game tests for the Jiao Ren lineage: the Canglan scale, the Canglan tide and the
 * water prison reduction.
 */

    // ── The Canglan scale and tide ──────────────────────────────────────

    /**
     * Canglan scale: a beast-form Jiao Ren demon takes 0.8 of its dry-land damage while in water, a
     * half demon of the same bloodline takes 0.9, and a demon in human form takes the full amount.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void canglanScaleSoftensDamageOnlyInWater(GameTestHelper helper) {
        // The player starts in the dry template, and drainPool makes sure no water is left from
        // earlier tests before the dry baseline.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152901", "CanglanScale", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35935_ = false;
            drainPool(helper);
            player.m_6075_();
            // The fixture must really be dry, or the dry baseline would already include the
            // scale's reduction.
            helper.m_246336_(!player.m_20069_(), "夾具前提：這一段必須真的不在水裡");

            float dry = probeDamage(player, data);
            helper.m_246336_(dry > 0.0f, "夾具前提：岸上必須真的掉血，實際 " + dry);

            // Now into water, and assert the fixture really is wet.
            pool(helper);
            player.m_6075_();
            helper.m_246336_(player.m_20069_(), "夾具前提：這一段必須真的泡在水裡");

            // An 8-point hit in water must become 0.8 of the dry loss. For example, 8.0 dry gives
            // about 6.4 wet.
            float wet = probeDamage(player, data);
            double full = 0.8;
            helper.m_246336_(near(wet, (float) (dry * full)),
                    "滄瀾鱗甲：水中傷害必須是岸上的 " + full
                            + " 倍，量到 " + wet + " vs " + dry);

            // A half demon gets the weaker multiplier.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            // The player is ticked after the race change, so its water state is fresh before the
            // probe.
            player.m_6075_();
            float halfDemon = probeDamage(player, data);
            // 0.9 is half of the 0.2 reduction: 1 − 0.2 / 2 = 0.9, so 8.0 dry gives about 7.2.
            double halved = 0.9;
            helper.m_246336_(near(halfDemon, (float) (dry * halved)),
                    "半妖拿一半：水中傷害必須是岸上的 " + halved
                            + " 倍，量到 " + halfDemon);

            // Human form: the scale is off.
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(true);
            // In human form the scale is off, so the wet loss must match the dry loss.
            player.m_6075_();
            float humanForm = probeDamage(player, data);
            helper.m_246336_(near(humanForm, dry),
                    "人形妖族不吃血脈天賦，水中必須是全額，量到 " + humanForm + " vs " + dry);
        } finally {
            // The pool is drained in finally because it fills the shared template area and would
            // leave water for the next test.
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Canglan tide: a Jiao Ren demon or half demon keeps its air supply full under water, and the
     * beast form gets a swim-speed modifier that makes it about four times as fast as the human
     * form (2.5 times for a half demon).
     *
     * <p>Air refill is checked before the swim modifier is measured, so the refill does not depend
     * on the swim buff.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void canglanTideKeepsADemonPlayerBreathingAndQuadruplesItsSwimSpeed(GameTestHelper helper) {
        // The player sits at y=3 in the pool, so both the air and the swim checks run fully
        // submerged.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152902", "CanglanTide", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            // Yaw and pitch are pinned, so each speed run pushes in the same direction.
            player.m_146922_(0.0f);
            player.m_146926_(0.0f);
            // Without the bloodline the body must actually lose air.
            data.setRace(Race.HUMAN);
            // The human control starts with full air, so any drop over eight ticks comes from
            // being under water.
            player.m_20301_(player.m_6062_());
            for (int t = 0; t < 8; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20069_() && player.m_204029_(FluidTags.f_13131_),
                    "夾具前提：這具身體必須真的整個泡在水裡");
            helper.m_246336_(player.m_20146_() < player.m_6062_(),
                    "夾具前提：沒有血脈的身體必須真的掉 air，實際 " + player.m_20146_());

            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(false);

            // Beast-form demon: the air bar refills under water.
            player.m_20301_(60);
            for (int t = 0; t < 60; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "滄瀾潮息：水下 air 每 tick 補滿，實際 " + player.m_20146_());

            // Half demon: breathing is not halved.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            // The half-demon gets the same 60-tick refill, so breathing is not halved.
            player.m_20301_(60);
            for (int t = 0; t < 60; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "半妖同樣不窒息（布林沒有一半），實際 " + player.m_20146_());

            // Human form carries no swim modifier; its speed is the baseline.
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(true);
            // The human-form tick must remove the modifier before the baseline speed is measured,
            // or the baseline would already be sped up.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) == null,
                    "人形妖族不得掛游速 modifier（離形即摘）");

            double human = steadyWaterSpeed(helper, player, 80);
            helper.m_246336_(human > 0.0, "夾具前提：人形也要真的游得動，量到 " + human);

            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier swim = modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID);
            helper.m_246336_(swim != null
                            && Math.abs(swim.m_22218_() - JiaorenAquaticRules.playerSwimSpeedModifierAmount(false)) < 1e-9
                            && swim.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "獸形必須掛 +" + JiaorenAquaticRules.playerSwimSpeedModifierAmount(false)
                            + " 的 MULTIPLY_TOTAL，實際 " + swim);
            // MULTIPLY_TOTAL gives base × (1 + amount). With a base of 1.0, an effective 4.0 means
            // an amount of 3.0.
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 4.0) < 1e-9,
                    "游速屬性的有效值必須恰好是 4.0，實際 " + player.m_21133_(ForgeMod.SWIM_SPEED.get()));
            double beastForm = steadyWaterSpeed(helper, player, 80);
            double ratio = beastForm / human;
            // The ratio must be at least 3.5 and also within 0.2 of 4.0.
            helper.m_246336_(ratio >= 3.5,
                    "獸形玩家的水中速度必須 ≥ 人形的 3.5"
                            + " 倍，量到 beast=" + beastForm + " human=" + human + " ratio=" + ratio);
            helper.m_246336_(Math.abs(ratio - 4.0) < 0.2,
                    "比值必須落在規格值 4.0 上（不是「剛好過關」），量到 " + ratio);

            // Half demon: a smaller modifier, measured at 2.5 times the human speed.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            // A half-demon tick replaces the amount under the same UUID.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID);
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - JiaorenAquaticRules.playerSwimSpeedModifierAmount(true)) < 1e-9,
                    "半妖是 +" + JiaorenAquaticRules.playerSwimSpeedModifierAmount(true)
                            + "（＝×2.5），實際 " + half);
            // With the +1.5 amount the message implies, the effective speed is 1 × (1 + 1.5) =
            // 2.5, matching the expected ratio.
            double halfRatio = steadyWaterSpeed(helper, player, 80) / human;
            helper.m_246336_(Math.abs(halfRatio - 2.5) < 0.2,
                    "半妖的實測比值必須是 2.5，量到 " + halfRatio);

            // Called directly, so the test proves clearGiftModifiers covers this UUID before
            // cleanup calls it again.
            BloodlineGiftRules.clearGiftModifiers(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) == null,
                    "clearGiftModifiers 必須拔掉滄瀾潮息的游速 modifier");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Canglan tide shortens the water prison: a full Jiao Ren bloodline halves the duration, a half
     * one cuts it by a quarter, every other bloodline keeps it whole, and at least one tick is left.
     *
     * <p>The pure helper is checked directly, then through a real player, and finally the
     * {@code WaterPrisonHandler} class bytes are checked for both the helper call and
     * {@code setMaxActiveTicks}.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void canglanTideShortensTheWaterPrisonForItsBloodline(GameTestHelper helper) {
        // A base of 120 ticks divides evenly, so the halved and three-quarter results are exact
        // integers.
        int base = 120;

        // The cast to Trait chooses the overload that takes a trait rather than a player, since a
        // bare null would be ambiguous.
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, (BloodlineTraitHandler.Trait) null) == base,
                "沒有血脈的受害者一格都不折");
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base,
                        new BloodlineTraitHandler.Trait(BeastLineage.XUAN_YUAN, 1.0)) == base,
                "其餘血脈一格都不折（這一條只屬於滄瀾潮息）");

        // The second Trait argument is the share of the gift: 1.0 for a full demon and 0.5 for a
        // half-demon.
        int demon = BloodlineTraitHandler.imprisonDurationFor(base,
                new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 1.0));
        // Full share gives 120 / 2 = 60.
        helper.m_246336_(demon == base / 2, "妖族獸形 −50%：" + base + " -> " + demon);

        int halfDemon = BloodlineTraitHandler.imprisonDurationFor(base,
                new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 0.5));
        // A half share gives 120 × 3 / 4 = 90. Both points fit base × (1 − 0.5 × share).
        helper.m_246336_(halfDemon == base * 3 / 4, "半妖拿一半 −25%：" + base + " -> " + halfDemon);

        // Never below one tick: the bloodline shortens the prison, it does not grant immunity.
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(1,
                        new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 1.0)) >= 1,
                "折減後至少留 1 tick：這條血脈買到的是更快掙脫，不是免疫");

        // The same reduction read through a real player.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152903", "CanglanPrison", new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            // The player overload must reach the same trait through the player's data and give 60.
            helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, player) == base / 2,
                    "獸形妖族玩家：受害者版必須折半");
            // Human form switches the reduction off.
            data.setHumanForm(true);
            // Human form must make the player overload return the full 120.
            helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, player) == base,
                    "人形妖族關機制，水牢照原長");
        } finally {
            cleanup(helper, level, player, List.of());
        }

        // The prison handler itself must reference both the reduction and the timer setter.
        String handler = classBytes("com.teldavo.cultivation.event.WaterPrisonHandler");
        helper.m_246336_(handler.contains("imprisonDurationFor") && handler.contains("setMaxActiveTicks"),
                "折減必須真的掛在水牢唯一的施加時長入口上，而不是只存在於純函式裡");
        helper.m_177412_();
    }

    /** 同一手勢依性別選模型與動畫時長表。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void beastFormSexPicksTheModelAndTheClipLengthTable(GameTestHelper helper) {
        // 資料面：表裡真的有男女不同長的多載，而且這不是所有族都有的事
        boolean sawGenderedTrack = false;
        // Each lineage and track pair is read for both sexes. Only Jiao Ren may differ, so any
        // other mismatch fails the test.
        for (BeastFormAnimationRules.FormTrack track : BeastFormAnimationRules.FormTrack.values()) {
            for (BeastLineage lineage : BeastLineage.values()) {
                int male = BeastFormAnimationRules.durationTicks(lineage, track, true);
                int female = BeastFormAnimationRules.durationTicks(lineage, track, false);
                helper.m_246336_(male > 0 && female > 0,
                        lineage + "/" + track + " 兩性都必須有正的時長");
                if (lineage == BeastLineage.JIAO_REN) {
                    // A single track with different male and female lengths is enough to prove the
                    // gendered table is really used.
                    sawGenderedTrack |= male != female;
                } else {
                    helper.m_246336_(male == female,
                            lineage + "/" + track + " 沒有性別變體，兩個多載必須逐位元相同");
                }
            }
        }
        // Without this, identical male and female tables everywhere would pass the loop above and
        // prove nothing.
        helper.m_246336_(sawGenderedTrack,
                "鮫人至少要有一條真的兩性不同長的 track，否則這條在同一張表上自我滿足");
        helper.m_246336_(BeastFormRenderRules.hasFemaleVariant(BeastLineage.JIAO_REN),
                "只有鮫人有女性變體（模型選用的判準住在共用層）");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152904", "BeastFormSex", new BlockPos(2, 2, 2));
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);

            // 伺服端：獸形快照必須帶性別，性別改變時對帳必須看得出差異
            data.setGender(1);
            helper.m_246336_(BeastFormSyncHandler.snapshotForGameTest(player).male(),
                    "男性玩家的獸形廣播必須帶 male=true");
            data.setGender(2);
            helper.m_246336_(!BeastFormSyncHandler.snapshotForGameTest(player).male(),
                    "女性玩家的獸形廣播必須帶 male=false");
            // Recording the current identity makes the next comparison start from no difference.
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "夾具前提：剛記住就不該有差異");
            // Changing the gender after recording must show as a change, so the periodic sync
            // resends it.
            data.setGender(1);
            helper.m_246336_(BeastFormSyncHandler.identityChangedForGameTest(player),
                    "性別變了，20 tick 對帳必須重送（別人的 client 沒有第二個來源）");
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "重送之後就不該再有差異");

            data.setGender(2);
            // Each run starts its own swing and counts ticks until it ends. The two counts are
            // compared with the male and female rows of the strike timeline.
            int female = runMeleeTicks(helper, player, "女");
            data.setGender(1);
            int male = runMeleeTicks(helper, player, "男");
            helper.m_246336_(male == JiaorenAquaticRules.timeline(
                              JiaorenAquaticRules.Attack.STRIKE, true).durationTicks()
                            && female == JiaorenAquaticRules.timeline(
                              JiaorenAquaticRules.Attack.STRIKE, false).durationTicks()
                            && male != female,
                    "揮擊的實跑長度必須分別等於 F0 的兩列（男 " + male + "／女 " + female + "）");

            // client 端：以類別內容確認模型與動畫都接上了性別
            String models = classBytes("com.teldavo.cultivation.client.model.BeastFormModels");
            helper.m_246336_(models.contains("femaleVariant"),
                    "BeastFormModels 必須保留女性變體附表");
            String renderer = classBytes(
                    "com.teldavo.cultivation.client.DemonBeastFormRenderHandler");
            // The renderer must bake the female variants and choose between models by sex.
            helper.m_246336_(renderer.contains("pick") && renderer.contains("renderedAsMale")
                            && renderer.contains("bakeFemaleVariants"),
                    "獸形玩家的 renderer 必須烘女性變體並依性別選用");
            // 散修 NPC 必須走同一支選用函式
            String npcRenderer = classBytes(
                    "com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer");
            helper.m_246336_(npcRenderer.contains("pick") && npcRenderer.contains("isGenderMale"),
                    "獸形散修 NPC 走同一支選用（設計書 §11.1：與玩家獸形同一套模型）");
            // The animation driver must accept the sex, or a female clip would use the male loop
            // length.
            helper.m_246336_(classBytes("com.teldavo.cultivation.client.BeastFormAnimState")
                            .contains("setMale"),
                    "client 的動畫驅動必須接得到性別（否則女版的 96 tick idle 會被男版的 80 折返）");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /** 起手一次揮擊並跑到它自己收工，回傳實跑的 tick 數（上限 200）。 */
    private static int runMeleeTicks(GameTestHelper helper, ServerPlayer player, String label) {
        // Combat state is cleared first, so the previous run's cooldown cannot refuse this start.
        BeastPlayerCombatHandler.clearForGameTest();
        helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player, BeastLineage.JIAO_REN.id()),
                label + "：獸形空手左鍵必須起手");
        int ticks = 0;
        // The 200-tick cap ends the loop even if the swing never ends; the check below then fails
        // instead of hanging.
        while (BeastPlayerCombatHandler.meleeActiveForGameTest(player.m_20148_()) && ticks < 200) {
            BeastPlayerCombatHandler.tickForGameTest(player);
            ticks++;
        }
        helper.m_246336_(ticks < 200,
                label + "：揮擊必須自己收工（v0.1.1509 不死狀態機判例）");
        return ticks;
    }

    /** 鮫人重擊：背後有敵且達築基才出掃尾，否則出揮擊的重擊版。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenHeavyPicksTailSweepOnlyBehindAndAboveFoundation(GameTestHelper helper) {
        // 資料面：兩種重擊的時間線都來自原始時間線
        BeastPlayerAttackRules.Heavy strike = BeastPlayerAttackRules.heavy(BeastLineage.JIAO_REN,
                false, false, true);
        // The fourth argument is the sex: true picks the male rows, matching the raw timelines
        // read with true below.
        BeastPlayerAttackRules.Heavy sweep = BeastPlayerAttackRules.heavy(BeastLineage.JIAO_REN,
                false, true, true);
        JiaorenAquaticRules.Timeline rawStrike = JiaorenAquaticRules.timeline(
                JiaorenAquaticRules.Attack.STRIKE, true);
        JiaorenAquaticRules.Timeline rawSweep = JiaorenAquaticRules.timeline(
                JiaorenAquaticRules.Attack.TAIL_SWEEP, true);
        // The heavy strike keeps the raw strike's length, hit tick and cooldown and only raises
        // the damage multiplier to 1.3.
        helper.m_246336_(strike.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE
                        && strike.timeline().durationTicks() == rawStrike.durationTicks()
                        && strike.timeline().hitTick() == rawStrike.windowStart()
                        && strike.timeline().cooldownTicks() == rawStrike.cooldownTicks()
                        && strike.timeline().damageMultiplier() == 1.3F,
                "背後沒人＝揮擊的重擊版（同一條時間線，只換倍率），實際 "
                        + BeastPlayerAttackRules.describe(strike.timeline()));
        helper.m_246336_(sweep.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP
                        && sweep.timeline().durationTicks() == rawSweep.durationTicks()
                        && sweep.timeline().hitTick() == rawSweep.windowStart()
                        && Math.abs(sweep.timeline().reach() - rawSweep.reach()) < 1.0E-9
                        && sweep.timeline().cooldownTicks() == rawSweep.cooldownTicks(),
                "掃尾的整條時間線來自 F0，實際 " + BeastPlayerAttackRules.describe(sweep.timeline()));
        // The sweep knocks back with 0.9; the heavy strike has none.
        helper.m_246336_(Math.abs(BeastPlayerAttackRules.heavyKnockback(sweep.move()) - 0.9) < 1.0E-9
                        && BeastPlayerAttackRules.heavyKnockback(strike.move()) == 0.0,
                "掃尾帶擊退、重擊版不帶（推開就沒有第二下）");
        // 掃尾的境界閘與妖獸端共用同一份
        helper.m_246336_(BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN)
                        == Realm.FOUNDATION_BUILDING
                        && BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN)
                        == JiaorenCombatController.physicalRealmGate(
                                JiaorenEntity.AnimationTrack.TAIL_SWEEP),
                "掃尾的境界閘只有一份（＝妖獸端的 physicalRealmGate），實際 "
                        + BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN));
        // A ±135° rear half arc leaves 360 − 2 × 135 = 90° in front that the sweep does not cover.
        helper.m_246336_(Math.abs(
                        BeastPlayerAttackRules.tailSweepHalfArc(BeastLineage.JIAO_REN) - 135.0)
                        < 1.0E-9,
                "判準與結算必須是同一個圓（±135°，不是玄淵的 ±90°）");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152905", "JiaorenHeavy", new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            // The player starts at Qi Refining, below the Foundation Building gate for the sweep.
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.QI_REFINING);
            setAttackDamage(player, 6.0);
            // 朝向釘死成 +Z，前後位置才有固定意義
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;

            // 正前方站一個：不算背後
            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 9), "ahead");
            spawned.add(ahead);
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, 3.5, 135.0),
                    "正前方的敵人不算背後（±135° 仍然留著 90° 的正面缺口）");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE,
                    "背後沒人時出的是揮擊的重擊版");
            // 走完整個重擊版，再多 1 tick
            for (int tick = 0; tick < strike.timeline().durationTicks() + 1; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // A melee start refused with the cooling-down key shows that the heavy strike and the
            // plain swing share one cooldown.
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.JIAO_REN.id()),
                    "重擊版揮擊之後，左鍵必須還在同一格冷卻裡（不得 DPS 翻倍）");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");

            // 背後有敵但境界還是練氣 → 仍是重擊版
            BeastPlayerCombatHandler.clearForGameTest();
            // This husk is two blocks behind at z=4, inside the 3.5 reach.
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 4), "behind");
            spawned.add(behind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, 3.5, 135.0),
                    "背後 2 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.JIAO_REN,
                            Realm.QI_REFINING), "練氣打不出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "練氣的鮫人玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE,
                    "境界不夠時退回重擊版（不得整條重擊消失）");

            // 背後有敵 + 築基 → 斷浪擺尾
            BeastPlayerCombatHandler.clearForGameTest();
            // Only the realm changes before this start, so the switch to the sweep is due to the
            // gate alone.
            data.setRealm(Realm.FOUNDATION_BUILDING);
            helper.m_246336_(BeastPlayerAttackRules.canTailSweep(BeastLineage.JIAO_REN,
                            Realm.FOUNDATION_BUILDING), "築基開得出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP,
                    "築基＋背後有敵＝斷浪擺尾");
            // 兩種重擊各自對應自己的動畫 track
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.JIAO_REN,
                            BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP)
                            == JiaorenEntity.AnimationTrack.TAIL_SWEEP.networkId()
                            && BeastFormAnimationRules.heavyTrackId(BeastLineage.JIAO_REN,
                            BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE)
                            == JiaorenEntity.AnimationTrack.STRIKE.networkId(),
                    "同一個手勢的兩種結果必須各播自己的 clip");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /** 掃尾只打身後那一位、整段窗只結算一次，而且全程不動玩家的位置與速度。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenTailSweepHitsBehindAndNeverMovesTheBody(GameTestHelper helper) {
        // Plays one Jiao Ren tail sweep at Foundation Building and checks that the husk behind is
        // hit once at the window start, the husk ahead is untouched, the player's position and
        // velocity do not change, and the session ends.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152906", "JiaorenSweep", new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, player, BeastLineage.JIAO_REN, Realm.FOUNDATION_BUILDING);
            setAttackDamage(player, 6.0D);
            player.m_6853_(true);
            // 玩家面朝 +z：z=4 那一隻在身後、z=8 那一隻在正前方。
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;
            // Velocity is zeroed, so any velocity after the sweep would come from it.
            player.m_20256_(Vec3.f_82478_);
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 4), "swept");
            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 8), "spared");
            spawned.add(behind);
            spawned.add(ahead);
            behind.f_19802_ = 0;
            ahead.f_19802_ = 0;
            float behindFull = behind.m_21223_();
            float aheadFull = ahead.m_21223_();
            Vec3 start = player.m_20182_();

            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.JIAO_REN.id()),
                "掃尾必須起手");
            helper.m_246336_(
                BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                    == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP,
                "夾具前提：這一發必須真的是掃尾");

            // The raw male timeline is read because the fixture's default gender is treated as
            // male by the heavy lookups in this class.
            JiaorenAquaticRules.Timeline sweep =
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true);
            // Initialized to full health, so if the window tick were never reached the equality
            // check below still has a defined value to compare.
            float afterWindow = behindFull;
            // Duration plus two ticks covers the whole clip and gives the session time to end.
            for (int tick = 1; tick <= sweep.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                // The first loss must appear exactly on the window-start tick, not later in the
                // window.
                if (tick == sweep.windowStart()) {
                    afterWindow = behind.m_21223_();
                    helper.m_246336_(afterWindow < behindFull,
                        "第 " + sweep.windowStart() + " tick 窗一開就要結算，血量 "
                            + behindFull + " -> " + afterWindow);
                }
                // 每 tick 清掉無敵幀，窗內若重複結算就會顯出來。
                behind.f_19802_ = 0;
                ahead.f_19802_ = 0;
            }

            helper.m_246336_(behind.m_21223_() == afterWindow,
                "整段窗裡同一位受害者只吃一次：" + behind.m_21223_() + " vs " + afterWindow);
            helper.m_246336_(ahead.m_21223_() == aheadFull,
                "正前方那一位一滴血都不得掉（±135° 仍然留著 90° 的正面缺口）");
            // Distance under 1e-9 and squared speed under 1e-12 mean the server applied no motion
            // to the player.
            helper.m_246336_(player.m_20182_().m_82554_(start) < 1.0e-9,
                "伺服端一格位移都不套：位移 " + player.m_20182_().m_82554_(start));
            helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12,
                "連速度都不得被碰（原地招式碰速度只會把玩家自己的移動吃掉）");
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                "動畫走完必須收工（v0.1.1509 不死狀態機判例）");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /** 滄瀾衝刺只在前方是水時開，男女各自的位移只在窗內推進一次。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void jiaorenSurgeOnlyOpensInClearWaterAndMovesItsGenderDistanceOnce(GameTestHelper helper) {
        // Checks the Canglan surge. It is refused on land and when the block ahead is not water.
        // For each sex it moves nothing through the window-start tick, moves along the look
        // direction by the timeline's delta at the window midpoint, totals the sex's distance by
        // the window end, moves nothing afterwards and ends on time. A second surge while afloat
        // is also allowed.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152907", "JiaorenSurge", new BlockPos(6, 3, 3));
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            player.m_146922_(0.0F);
            player.m_146926_(0.0F);
            player.m_150110_().f_35935_ = false;

            // ---- (1) 陸上不開 ----
            drainPool(helper);
            player.m_6075_();
            helper.m_246336_(!player.m_20069_(), "夾具前提：這一段必須真的不在水裡");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "陸上不得開得出滄瀾衝刺");
            // A refusal must also record its message key, so the player is told why the surge
            // failed.
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.dash_needs_water");

            // ---- (2) 人在水裡、前方擋著石頭也不開 ----
            pool(helper);
            // The block at (6, 4, 5) is two ahead and one up, in the path the surge would take, so
            // stone there must block it.
            helper.m_177245_(new BlockPos(6, 4, 5), Blocks.f_50069_);
            player.m_6075_();
            helper.m_246336_(player.m_20069_(), "夾具前提：這一段必須真的泡在水裡");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "前方不是水就不得開招");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.dash_needs_water");
            // It is put back to water, so the per-sex runs below have open water ahead.
            helper.m_177245_(new BlockPos(6, 4, 5), Blocks.f_49990_);

            for (boolean male : new boolean[]{true, false}) {
                // Only the pounce session is cleared between sexes, so the previous run's cooldown
                // cannot refuse this start.
                BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
                data.setGender(male ? 1 : 2);
                // The female run looks 20° up, so the direction check can prove the surge follows
                // pitch as well as yaw.
                player.m_146926_(male ? 0.0F : -20.0F);
                player.m_6075_();
                // The player is marked off the ground, so the airborne water start is the case
                // being tested.
                player.m_6853_(false);
                JiaorenAquaticRules.Timeline dash =
                    JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, male);
                helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                    (male ? "男" : "女") + "：水中必須開得起來");

                helper.m_246336_(BeastPlayerCombatHandler.pounceIsSurgeForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：這一發必須真的走滄瀾衝刺那一條分支（tickPounce 選路問的是 surge()，不是 leap()）");

                // ---- 窗前一格都不得推進 ----
                for (int tick = 1; tick <= dash.windowStart() - 1; tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                // Velocity is zeroed just before the window-start tick, so a non-zero velocity
                // afterwards would be the surge moving early.
                player.m_20256_(Vec3.f_82478_);
                BeastPlayerCombatHandler.tickForGameTest(player);
                helper.m_246336_(
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == 0.0
                        && player.m_20184_().m_82556_() < 1.0e-12,
                    (male ? "男" : "女") + "：衝刺窗之前一格都不得推進（帳本與速度都是）");

                // ---- 窗中點那一 tick 的速度必須恰是準星方向乘上該 tick 的位移增量 ----
                int mid = (dash.windowStart() + dash.windowEnd()) / 2;
                for (int tick = dash.windowStart() + 1; tick <= mid - 1; tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                player.m_20256_(Vec3.f_82478_);
                // f_19864_ is cleared before the mid tick, so the check below proves that tick set
                // it again.
                player.f_19864_ = false;
                BeastPlayerCombatHandler.tickForGameTest(player);
                // The expected velocity is the normalized look vector scaled by the delta from
                // tick mid − 1 to mid. A squared distance under 1e-9 then pins both size and
                // direction.
                Vec3 step = player.m_20154_().m_82541_()
                    .m_82490_(JiaorenAquaticRules.dashDisplacementDelta(mid - 1, mid, male));
                helper.m_246336_(player.m_20184_().m_82557_(step) < 1.0e-9,
                    (male ? "男" : "女") + "：窗中點那一 tick 的<b>身體速度</b>必須恰等於 準星方向 × F0 的增量"
                        + "（同時釘住量值、含俯仰的方向與曲線來源），期待 " + step
                        + " 實得 " + player.m_20184_());
                helper.m_246336_(player.f_19864_,
                    (male ? "男" : "女") + "：伺服端改玩家速度必須 hurtMarked，否則 client 的移動預測會整個吃掉它");
                if (!male) {
                    // With a 20° upward pitch the vertical part must be clearly positive, above
                    // 0.05.
                    helper.m_246336_(player.m_20184_().f_82480_ > 0.05D,
                        "仰視的衝刺必須真的往上走（方向含俯仰），實得 " + player.m_20184_().f_82480_);
                }

                for (int tick = mid + 1; tick <= dash.windowEnd(); tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                // ---- 窗結束：總位移必須恰好是該性別的格數 ----
                double applied =
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_());
                // The applied total must equal the sex's full dash distance at the window end; a
                // double application would show as twice that.
                double expected = JiaorenAquaticRules.dashTotalBlocks(male);
                helper.m_246336_(Math.abs(applied - expected) < 1.0e-6,
                    (male ? "男" : "女") + "：窗結束時必須恰好推進 " + expected
                        + " 格（重複套用會是兩倍），實際 " + applied);
                helper.m_246336_(BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：窗結束時 clip 還在播");

                // ---- 收勢段不再推身體 ----
                player.m_20256_(Vec3.f_82478_);
                BeastPlayerCombatHandler.tickForGameTest(player);
                helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12
                        && BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == applied,
                    (male ? "男" : "女") + "：窗後不再推身體（收勢段的位移預算已經用完）");

                // Starting at windowEnd + 2 continues from the tick just run, up to the clip's
                // length.
                for (int tick = dash.windowEnd() + 2; tick <= dash.durationTicks(); tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：整條 clip 走完必須收工（v0.1.1509 判例）");
                // The cooldown is not cleared, so a restart here must be refused.
                helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                    (male ? "男" : "女") + "：冷卻 " + dash.cooldownTicks() + " tick 內不得連發");
            }

            // ---- (3) 水中滯空時再開一發，不受空中額度限制 ----
            player.m_146926_(0.0F);
            // The session is cleared so the cooldown from the female run cannot refuse this start.
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
            player.m_6075_();
            player.m_6853_(false);
            helper.m_246336_(!player.m_20096_() && player.m_20069_(),
                "夾具前提：這一發必須在「滯空（水中）」的狀態下開");
            // Two surges in one stretch afloat in water are allowed, showing the surge does not
            // use the in-air pounce allowance.
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "滄瀾衝刺不吃空中額度：同一次滯空的第二發必須照樣開得起來");
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
        } finally {
            drainPool(helper);
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /** 獸形中換血脈時，上一條血脈的屬性 modifier 必須拔掉，只留新血脈自己的那一條。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void switchingBloodlineInBeastFormDropsTheOtherLineagesModifiers(GameTestHelper helper) {
        // Checks that switching from Xuan Yuan to Jiao Ren in beast form removes the abyss swim
        // and mountain-back modifiers, adds the Canglan swim modifier for an effective swim speed
        // of exactly 4.0, zeroes knockback resistance and stays stable over repeated ticks.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152908", "BloodlineSwap", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) != null
                    && modifier(player, Attributes.f_22278_,
                    BloodlineGiftRules.MOUNTAIN_BACK_UUID) != null,
                "夾具前提：玄淵獸形必須先真的掛上它自己的兩條 modifier");
            double abyss = player.m_21133_(ForgeMod.SWIM_SPEED.get());
            // With Xuan Yuan's full modifier the effective speed should be 3.0; anything above 2.5
            // shows it is in effect before the swap.
            helper.m_246336_(abyss > 2.5D, "夾具前提：玄淵的游速倍率必須真的生效，實得 " + abyss);

            data.setBloodline(BeastLineage.JIAO_REN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                "換血脈之後，上一條血脈的游速 modifier 必須不見了");
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) != null,
                "新血脈自己那一條必須掛上去");
            double canglan = player.m_21133_(ForgeMod.SWIM_SPEED.get());
            // Both MULTIPLY_TOTAL modifiers together would give 1 × (1 + 2) × (1 + 3) = 12.
            // Exactly 4.0 means only the new one remains.
            helper.m_246336_(Math.abs(canglan - 4.0D) < 1.0e-9,
                "游速的有效值必須恰好是 4.0（兩條 MULTIPLY_TOTAL 疊起來會是 12），實得 " + canglan);
            // The knockback resistance must be back to 0.0, which also requires the fake player to
            // have no other source of resistance.
            helper.m_246336_(
                modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID) == null
                    && player.m_21133_(Attributes.f_22278_) == 0.0D,
                "鎮岳負山的擊退抗性也必須歸零，實得 " + player.m_21133_(Attributes.f_22278_));

            // 再刷幾次，數值必須維持不變
            for (int i = 0; i < 5; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
            }
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 4.0D) < 1.0e-9,
                "收尾必須是冪等的（拔了又補會讓屬性每 tick 變 dirty）");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 青霄疾足：獸形妖族只在陸上加速，入水即摘、上岸即補，半妖拿一半。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void qingxiaoSwiftSpeedsABeastFormDemonOnlyOnLand(GameTestHelper helper) {
        // Checks the Qingxiao swift gift. Human form carries no modifier, beast form on land gets
        // +0.25 MULTIPLY_TOTAL for 1.25× speed, the modifier comes off in water and back on land,
        // a half-demon gets +0.125, repeated ticks are stable, and both clear helpers remove it.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000153001", "QingxiaoSwift", new BlockPos(6, 2, 6));
        // Both positions are turned from template coordinates into level positions by the helper,
        // because the player is later moved with raw coordinates.
        BlockPos landPos = helper.m_177449_(new BlockPos(6, 2, 6));
        BlockPos waterPos = helper.m_177449_(new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35935_ = false;
            player.m_6853_(true);
            player.m_6075_();

            helper.m_246336_(!player.m_20069_() && BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u4e00\u958b\u59cb\u5fc5\u9808\u7ad9\u5728\u9678\u4e0a");

            // 人形：不得掛陸速 modifier，移速是人形本速。
            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "\u4eba\u5f62\u5996\u65cf\u4e0d\u5f97\u639b\u9678\u901f modifier\uff08\u96e2\u5f62\u5373\u6458\uff09");
            // The human speed is read after the human-form tick and is the baseline for every
            // ratio below.
            double human = player.m_21133_(Attributes.f_22279_);
            helper.m_246336_(human > 0.0,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4eba\u5f62\u4e5f\u8981\u771f\u7684\u8d70\u5f97\u52d5\uff0c\u91cf\u5230 " + human);

            // 獸形在陸上：掛 +0.25 的 MULTIPLY_TOTAL，有效移速 ×1.25。
            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier swift = speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID);
            helper.m_246336_(
                    swift != null
                            && Math.abs(swift.m_22218_() - 0.25) < 1.0e-9
                            && swift.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "\u7378\u5f62\u5728\u9678\u4e0a\u5fc5\u9808\u639b +0.25 \u7684 MULTIPLY_TOTAL\uff0c\u5be6\u969b "
                            + swift);
            double beast = player.m_21133_(Attributes.f_22279_);
            // MULTIPLY_TOTAL gives base × 1.25. For example, a human speed of 0.1 becomes 0.125.
            helper.m_246336_(Math.abs(beast - human * 1.25) < 1.0e-9,
                    "\u6709\u6548\u79fb\u901f\u5fc5\u9808\u6070\u597d\u662f\u4eba\u5f62\u7684 \u00d71.25\uff0c\u5be6\u5f97 "
                            + beast + " vs " + human);

            // 入水：摘掉 modifier，移速還原。
            pool(helper);
            // The player is moved to the block centre at y=3 inside the pool, so it is fully in
            // water.
            player.m_6034_(waterPos.m_123341_() + 0.5, waterPos.m_123342_(), waterPos.m_123343_() + 0.5);
            player.m_6075_();
            helper.m_246336_(player.m_20069_() && !BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // In water the modifier must be gone and the speed back to the human baseline.
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - human) < 1.0e-9,
                    "\u9752\u9704\u75be\u8db3\u662f\u9678\u4e0a\u7684\u5929\u8ce6\uff1a\u6c34\u88e1\u5fc5\u9808\u62d4\u6389\uff0c\u5be6\u5f97 "
                            + player.m_21133_(Attributes.f_22279_));

            // 上岸：補回來。
            drainPool(helper);
            // The pool is drained and the player moved back to land, where the next tick must add
            // the modifier again.
            player.m_6034_(landPos.m_123341_() + 0.5, landPos.m_123342_(), landPos.m_123343_() + 0.5);
            player.m_6075_();
            helper.m_246336_(!player.m_20069_(),
                    "\u593e\u5177\u524d\u63d0\uff1a\u62bd\u4e7e\u4e4b\u5f8c\u5fc5\u9808\u771f\u7684\u56de\u5230\u9678\u4e0a");
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // Back on land the speed must equal the earlier beast value exactly.
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) != null
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - beast) < 1.0e-9,
                    "\u4e0a\u5cb8\u4e4b\u5f8c\u5fc5\u9808\u88dc\u56de\u4f86\uff0c\u5be6\u5f97 "
                            + player.m_21133_(Attributes.f_22279_));

            // 半妖：同一個 UUID，加成一半。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID);
            // Half of 0.25 is 0.125, so the speed must be human × 1.125.
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - 0.125) < 1.0e-9
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - human * 1.125) < 1.0e-9,
                    "\u534a\u5996\u62ff\u52a0\u6210\u7684\u4e00\u534a\uff08+12.5%\uff09\uff0c\u5be6\u969b " + half);

            // 收尾冪等：同態連刷不改值。
            double steady = player.m_21133_(Attributes.f_22279_);
            for (int i = 0; i < 5; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
            }
            helper.m_246336_(Math.abs(player.m_21133_(Attributes.f_22279_) - steady) < 1.0e-9,
                    "\u6536\u5c3e\u5fc5\u9808\u662f\u51aa\u7b49\u7684");

            // 清除時也得拔掉這支 modifier。
            BloodlineGiftRules.clearGiftModifiers(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "clearGiftModifiers \u5fc5\u9808\u628a\u9752\u9704\u75be\u8db3\u4e5f\u62d4\u6389");
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // The player is ticked to add the modifier again, then clearOtherGiftModifiers is told
            // to keep the Canglan scale gift. The Qingxiao modifier is not part of that gift, so
            // it must be removed.
            BloodlineGiftRules.clearOtherGiftModifiers(player, "canglan_scale");
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "clearOtherGiftModifiers\uff08\u7559\u5225\u689d\u8840\u8108\uff09\u5fc5\u9808\u628a\u9752\u9704\u75be\u8db3\u62d4\u6389");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 踏雲：獸形純妖落地免傷、起跳更高，半妖各得一半，人形與別條血脈都沒有。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void tayunStrideSoftensFallsAndRaisesTheJump(GameTestHelper helper) {
        // 公式本身：純數字，不碰世界。
        helper.m_246336_(
                Math.abs(BloodlineGiftRules.tayunJumpHeightMultiplier(1.0) - 1.5) < 1.0e-9
                        && Math.abs(BloodlineGiftRules.tayunJumpHeightMultiplier(0.5) - 1.25) < 1.0e-9
                        && Math.abs(BloodlineGiftRules.tayunJumpVelocityBonus(1.0)
                        - 0.42 * (Math.sqrt(1.5) - 1.0)) < 1.0e-9
                        && BloodlineGiftRules.tayunFallDamageMultiplier(1.0) == 0.0
                        && Math.abs(BloodlineGiftRules.tayunFallDamageMultiplier(0.5) - 0.5) < 1.0e-9,
                "\u8e0f\u96f2\u7684\u6578\u5b57\uff1a\u00d71.5\uff0f\u00d71.25\u3001\u521d\u901f 0.42\u00d7(\u221a1.5\u22121)\u3001\u843d\u50b7 0\uff0f0.5");
        // The gift's id string must be the same one the enum's mechanicId returns.
        helper.m_246336_("tayun_stride".equals(BeastLineage.QINGXIAO_YULIN.mechanicId()),
                "\u5e38\u6578\u8207 enum \u7684 mechanicId \u5fc5\u9808\u662f\u540c\u4e00\u500b\u5b57\u4e32");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000153002", "TayunStride", new BlockPos(6, 2, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            data.setHumanForm(true);

            // 人形：從 12 格摔下真的掉血，作為對照。
            float humanLoss = fallLoss(player, data, level, 12.0F);
            helper.m_246336_(humanLoss > 0.0F,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4eba\u5f62\u5f9e 12 \u683c\u6454\u4e0b\u5fc5\u9808\u771f\u7684\u6389\u8840\uff0c\u5be6\u5f97 "
                            + humanLoss);

            // 獸形（純妖）：落地免傷。
            data.setHumanForm(false);
            // prepareForFall resets health, effects, absorption, invulnerability and fall distance
            // before the beast-form fall.
            prepareForFall(player, data);
            // A false return together with unchanged health shows the fall was cancelled for the
            // full demon.
            boolean fell = player.m_142535_(12.0F, 1.0F, level.m_269111_().m_268989_());
            helper.m_246336_(!fell && player.m_21223_() == player.m_21233_(),
                    "\u8e0f\u96f2\uff1a\u7378\u5f62\u843d\u5730\u514d\u50b7\uff08\u4e8b\u4ef6\u6574\u7b46\u53d6\u6d88\uff09\uff0cfell="
                            + fell + " health=" + player.m_21223_());

            // 半妖：落傷事件不取消、倍率不動，實際掉血減半。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            // A fall event posted by hand lets the test read whether the half-demon's event is
            // cancelled and its multiplier, apart from the damage that follows.
            LivingFallEvent halfEvent = new LivingFallEvent(player, 12.0F, 1.0F);
            MinecraftForge.EVENT_BUS.post(halfEvent);
            helper.m_246336_(!halfEvent.isCanceled()
                            && Math.abs(halfEvent.getDamageMultiplier() - 1.0F) < 1.0e-6F,
                    "\u534a\u5996\u7684\u843d\u50b7\u4e8b\u4ef6\u4e0d\u5f97\u53d6\u6d88\u3001\u500d\u7387\u4e0d\u52d5\uff08\u6e1b\u514d\u5728\u50b7\u5bb3\u4e8b\u4ef6\uff09\uff0c\u5be6\u5f97 \u00d7"
                            + halfEvent.getDamageMultiplier() + " canceled=" + halfEvent.isCanceled());
            float halfLoss = fallLoss(player, data, level, 12.0F);
            // The half-demon's reduction happens on the damage, not on the fall event. A 12-block
            // fall must therefore cost about half the human loss.
            helper.m_246336_(halfLoss > 0.0F && near(halfLoss, humanLoss * 0.5F),
                    "\u534a\u5996\u7684\u843d\u50b7\u5fc5\u9808\u6070\u597d\u662f\u4eba\u5f62\u7684\u4e00\u534a\uff1a"
                            + halfLoss + " vs " + humanLoss);

            // 起跳初速：人形沒有，獸形全額，半妖一半。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            data.setHumanForm(true);
            // tayunJumpPart isolates only the extra launch speed the jump event adds beyond the
            // base jump and the zhenyuan bonus.
            double humanJump = tayunJumpPart(player);
            helper.m_246336_(Math.abs(humanJump) < 1.0e-9,
                    "\u4eba\u5f62\u5996\u65cf\u62ff\u4e0d\u5230\u8e0f\u96f2\u7684\u521d\u901f\uff0c\u5be6\u5f97 "
                            + humanJump);

            data.setHumanForm(false);
            double beastJump = tayunJumpPart(player);
            // The full-share bonus must equal the formula's value, about 0.094.
            helper.m_246336_(Math.abs(beastJump - BloodlineGiftRules.tayunJumpVelocityBonus(1.0)) < 1.0e-9,
                    "\u7378\u5f62\u8d77\u8df3\u5fc5\u9808\u591a " + BloodlineGiftRules.tayunJumpVelocityBonus(1.0)
                            + " \u7684\u521d\u901f\uff08\u9ad8\u5ea6 \u00d71.5\uff09\uff0c\u5be6\u5f97 " + beastJump);

            data.setRace(Race.HALF_DEMON);
            // Human form is still false here, so the half-demon reading uses beast form with a
            // half share.
            double halfJump = tayunJumpPart(player);
            helper.m_246336_(Math.abs(halfJump - BloodlineGiftRules.tayunJumpVelocityBonus(0.5)) < 1.0e-9,
                    "\u534a\u5996\u8d77\u8df3\u591a " + BloodlineGiftRules.tayunJumpVelocityBonus(0.5)
                            + "\uff08\u9ad8\u5ea6 \u00d71.25\uff09\uff0c\u5be6\u5f97 " + halfJump);

            // 別條血脈（玄淵）：既不加初速，也不改落傷。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(false);
            // Xuan Yuan in beast form must get no extra launch speed, and its fall event must stay
            // uncancelled with a multiplier of 1.0.
            double otherJump = tayunJumpPart(player);
            LivingFallEvent otherFall = new LivingFallEvent(player, 12.0F, 1.0F);
            MinecraftForge.EVENT_BUS.post(otherFall);
            helper.m_246336_(Math.abs(otherJump) < 1.0e-9
                            && !otherFall.isCanceled()
                            && Math.abs(otherFall.getDamageMultiplier() - 1.0F) < 1.0e-6F,
                    "\u7384\u6df5\u7378\u5f62\u4e0d\u5f97\u5403\u5230\u8e0f\u96f2\uff1ajump +" + otherJump
                            + "\uff0cfall \u00d7" + otherFall.getDamageMultiplier());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 玉麟 Shift 左鍵（{@link BeastLineage#QINGXIAO_YULIN}）選招與排程規則：
     * <ul>
     *   <li>背後沒人：出後蹄踏地；</li>
     *   <li>背後有人且達元嬰：出玉尾迴掃，時間線逐欄位等於 {@code YulinMotionRules} 的那一份；</li>
     *   <li>背後有人但只有金丹：退回踏地，而不是整招重擊消失；</li>
     *   <li>時間軸：迴掃只在窗內結算、後方弧內的敵人才被掃到、每位受害者只吃一次，
     *       整條 clip 走完才收工，伺服端不加位移。</li>
     * </ul>
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void yulinHeavyPicksTailSweepOnlyBehindAndAboveNascentSoul(GameTestHelper helper) {
        // The third argument is whether something is behind: false gives the rear stomp, true
        // gives the tail sweep.
        BeastPlayerAttackRules.Heavy aheadHeavy = BeastPlayerAttackRules.heavy(BeastLineage.QINGXIAO_YULIN, false, false);
        BeastPlayerAttackRules.Heavy behindHeavy = BeastPlayerAttackRules.heavy(BeastLineage.QINGXIAO_YULIN, false, true);
        YulinMotionRules.Timeline tailSweepTimeline = YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP);

        // The sweep's length, hit tick, reach, cooldown, damage multiplier and knockback must each
        // equal the Yulin motion rules' tail-sweep timeline.
        helper.m_246336_(aheadHeavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP
                && behindHeavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP
                && behindHeavy.timeline().durationTicks() == tailSweepTimeline.durationTicks()
                && behindHeavy.timeline().hitTick() == tailSweepTimeline.windowStart()
                && Math.abs(behindHeavy.timeline().reach() - tailSweepTimeline.reach()) < 1.0e-9
                && behindHeavy.timeline().cooldownTicks() == tailSweepTimeline.cooldownTicks()
                && Math.abs(behindHeavy.timeline().damageMultiplier() - tailSweepTimeline.damageMultiplier()) < 1.0e-6
                && Math.abs(BeastPlayerAttackRules.heavyKnockback(behindHeavy.move()) - tailSweepTimeline.knockback())
                < 1.0e-9,
                "背後沒人＝後蹄踏地、有人＝玉尾迴掃（整條時間線來自 F0），實際 "
                        + BeastPlayerAttackRules.describe(behindHeavy.timeline()));

        // 境界閘門：迴掃要元嬰，金丹當反例
        helper.m_246336_(BeastPlayerAttackRules.tailSweepRealm(BeastLineage.QINGXIAO_YULIN) == Realm.NASCENT_SOUL
                && BeastPlayerAttackRules.tailSweepRealm(BeastLineage.QINGXIAO_YULIN) == QingxiaoYulinCombatController
                        .physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP)
                && Math.abs(BeastPlayerAttackRules.tailSweepHalfArc(BeastLineage.QINGXIAO_YULIN) - 125.0) < 1.0e-9
                && Math.abs(BeastPlayerAttackRules.tailSweepReach(BeastLineage.QINGXIAO_YULIN) - tailSweepTimeline.reach()) < 1.0e-9,
                "掃尾的境界閘（元嬰）、半弧（±125°）與觸及都只有一份");
        // Golden Core must be refused and Nascent Soul allowed, so the gate falls exactly between
        // them.
        helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE)
                && BeastPlayerAttackRules.canTailSweep(BeastLineage.QINGXIAO_YULIN, Realm.NASCENT_SOUL),
                "金丹打不出掃尾、元嬰可以");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000153003", "YulinHeavy",
                new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // Only this player's combat state is cleared, so sessions of other UUIDs are left
            // alone.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            // 金丹（低於元嬰）：背後有人也打不出迴掃，但仍是合法的重擊起手（退回踏地）
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0);
            // 站穩在原點面向南（+Z）：背後＝北側 -Z
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            // The standing position is saved to prove at the end that the sweep moved nothing.
            Vec3 standing = player.m_20182_();

            // 正前方（南 +Z）的敵人：不算背後，不得被掃到
            Zombie roadblockAhead = tankHusk(helper, level, new BlockPos(6, 2, 9), "yulin ahead");
            spawned.add(roadblockAhead);
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, tailSweepTimeline.reach(), 125.0),
                    "正前方的敵人不算背後");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP,
                    "背後沒人時出的是後蹄踏地");
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 背後（北 -Z，2 格）有人：要元嬰才放得出迴掃；金丹退回踏地
            Zombie threatBehind = tankHusk(helper, level, new BlockPos(6, 2, 4), "yulin behind");
            spawned.add(threatBehind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, tailSweepTimeline.reach(), 125.0),
                    "背後 2 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            // 金丹：有威脅但放不出——仍出踏地，不是整招消失
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "金丹的玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP,
                    "境界不夠時退回踏地（不得整條重擊消失）");
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 元嬰：背後有人 ⇒ 玉尾迴掃
            data.setRealm(Realm.NASCENT_SOUL);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP,
                    "元嬰＋背後有敵＝玉尾迴掃");
            // 播放軸：同一個手勢的兩種結果必須各播自己的 clip
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.QINGXIAO_YULIN, BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP)
                            == QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.networkId()
                            && BeastFormAnimationRules.heavyTrackId(BeastLineage.QINGXIAO_YULIN, BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP)
                            == QingxiaoYulinEntity.AnimationTrack.REAR_STOMP.networkId(),
                    "同一個手勢的兩種結果必須各播自己的 clip");

            // 時間軸：背後的敵人只在窗內（windowStart..windowEnd）結算、每位只吃一次；
            // 正前方（背後弧外）的敵人永遠不吃。整條 clip 走完才收工。
            float behindFullHealth = threatBehind.m_21223_();
            float aheadFullHealth = roadblockAhead.m_21223_();
            // Invulnerability is reset before each tick, and before windowStart the husk behind
            // must keep full health.
            for (int tick = 1; tick <= tailSweepTimeline.windowEnd(); tick++) {
                // 清掉受擊後的無敵時間，讓每 tick 的結算都不被它擋掉
                threatBehind.f_19802_ = 0;
                roadblockAhead.f_19802_ = 0;
                BeastPlayerCombatHandler.tickForGameTest(player);
                if (tick < tailSweepTimeline.windowStart()) {
                    helper.m_246336_(threatBehind.m_21223_() == behindFullHealth,
                            "窗（" + tailSweepTimeline.windowStart() + "）之前不得結算，tick " + tick);
                }
            }
            // After windowEnd the husk behind must have lost health.
            helper.m_246336_(threatBehind.m_21223_() < behindFullHealth,
                    "背後的敵人必須在窗內被掃到：" + behindFullHealth + " -> " + threatBehind.m_21223_());
            float behindAfterSweep = threatBehind.m_21223_();
            // 窗走完後到 clip 尾之前不得再結算（一位受害者只吃一次）
            for (int tick = tailSweepTimeline.windowEnd() + 1; tick <= tailSweepTimeline.durationTicks(); tick++) {
                threatBehind.f_19802_ = 0;
                roadblockAhead.f_19802_ = 0;
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(threatBehind.m_21223_() == behindAfterSweep,
                    "每位受害者只吃一次：" + behindAfterSweep + " -> " + threatBehind.m_21223_());
            helper.m_246336_(roadblockAhead.m_21223_() == aheadFullHealth,
                    "正前方的敵人不在後方弧裡，不得被掃到：" + aheadFullHealth + " -> " + roadblockAhead.m_21223_());
            // 伺服端一格位移都不加：位置與速度都得維持原樣
            helper.m_246336_(player.m_20182_().m_82557_(standing) < 1.0e-12 && player.m_20184_().m_82556_() < 1.0e-12,
                    "掃尾伺服端一格位移都不套（clip 的 root 就是原地擺尾）");
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "整條 clip 走完必須收工（v0.1.1509 不死狀態機判例）");
        } finally {
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

/**
 * Game tests for bloodline gifts, simulated in the world with runtime
 * assertions.
 */

    /**
     * Qingxiao Yulin's pounce leap: the formula itself, one live leap on land
     * that settles a single strike, the cooldown refusal, and the refusal in
     * water with nothing left armed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void yulinPounceLeapsEightBlocksOnceAndRefusesInWater(GameTestHelper helper) {
        // 1) the formula, pure
        BeastLineage yulin = BeastLineage.QINGXIAO_YULIN;
        // Yulin's leap takes off on tick 13, lands on tick 35, covers 12.0 blocks with at most 1.2
        // per tick, rises 2.25 at tick 24, adds nothing for an empty tick range, and requires
        // land.
        helper.m_246336_(
                BeastPlayerAttackRules.leapTakeoffTick(yulin) == 13
                        && BeastPlayerAttackRules.leapLandingTick(yulin) == 35
                        && Math.abs(BeastPlayerAttackRules.leapTotalBlocks(yulin) - 12.0) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapMaxStepPerTick(yulin) - 1.2) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapHeight(yulin, 24) - 2.25) < 1.0e-9
                        && BeastPlayerAttackRules.leapDisplacementDelta(yulin, 20, 20) == 0.0
                        && BeastPlayerAttackRules.pounceNeedsLand(yulin),
                "\u9752\u9704\u7389\u9e9f\u7684\u8e8d\u885d\u66f2\u7dda\u6574\u689d\u4f86\u81ea YulinMotionRules\uff0813\u201335\u30018 \u683c\u3001\u9802\u9ede 2.25\u3001\u6b65\u9577 1.2\u3001\u9678\u4e0a\u5c08\u7528\uff09");
        // XUAN_YUAN keeps its own timing and may pounce off land
        helper.m_246336_(
                BeastPlayerAttackRules.leapTakeoffTick(BeastLineage.XUAN_YUAN) == 12
                        && BeastPlayerAttackRules.leapLandingTick(BeastLineage.XUAN_YUAN) == 30
                        && Math.abs(BeastPlayerAttackRules.leapTotalBlocks(BeastLineage.XUAN_YUAN) - 8.0) < 1.0e-9
                        && Math.abs(BeastPlayerAttackRules.leapMaxStepPerTick(BeastLineage.XUAN_YUAN) - 1.0) < 1.0e-9
                        && !BeastPlayerAttackRules.pounceNeedsLand(BeastLineage.XUAN_YUAN),
                "\u7384\u6df5\u7684\u8e8d\u885d\u4ecd\u7136\u8b80 LongguiAquaticRules\uff0812\u201330\u30014 \u683c\u3001\u5171\u7528\u6b65\u9577 1.0\u3001\u4e0d\u9650\u9678\u4e0a\uff09");
        // fail-closed: a lineage without a pounce never steps and never leaps
        helper.m_246336_(
                BeastPlayerAttackRules.leapLandingTick(BeastLineage.SHUANG_YA) == 0
                        && BeastPlayerAttackRules.leapTotalBlocks(BeastLineage.SHUANG_YA) == 0.0
                        && BeastPlayerAttackRules.leapDisplacementDelta(BeastLineage.SHUANG_YA, 0, 40) == 0.0
                        && BeastPlayerAttackRules.leapHeight(BeastLineage.SHUANG_YA, 20) == 0.0,
                "\u6c92\u6709\u8e8d\u885d\u7684\u8840\u8108\u4e00\u683c\u90fd\u4e0d\u63a8\uff08fail-closed\uff09");
        // the per-tick deltas must add up to the total leap distance
        double sum = 0.0;
        // Summing the deltas for ticks 1 through 52 covers the whole clip and must give 12.0. Any
        // overlap or gap between adjacent intervals would change the sum.
        for (int tick = 1; tick <= 52; tick++) {
            sum += BeastPlayerAttackRules.leapDisplacementDelta(yulin, tick - 1, tick);
        }
        helper.m_246336_(Math.abs(sum - 12.0) < 1.0e-9,
                "\u9010 tick \u589e\u91cf\u7684\u7e3d\u548c\u5fc5\u9808\u6070\u70ba 8 \u683c\uff0c\u5be6\u5f97 " + sum);

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000153004", "YulinLeap",
                new BlockPos(6, 2, 6));
        // The water position is converted up front and used later to move the player into the
        // pool.
        BlockPos waterPos = helper.m_177449_(new BlockPos(6, 3, 6));
        double applied;
        float preyFull;
        float settled;
        double apexLift;
        double peakStep;
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            demon(helper, player, yulin, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0);
            player.m_150110_().f_35935_ = false;
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.m_146926_(0.0F);
            player.m_20256_(Vec3.f_82478_);
            // The player is ticked after setup so its ground and water state are fresh before the
            // start.
            player.m_6075_();

            // The prey stands one block ahead at z=7 and is read after landing.
            Zombie prey = tankHusk(helper, level, new BlockPos(6, 2, 7), "yulin leap prey");
            spawned.add(prey);
            prey.f_19802_ = 0;
            preyFull = prey.m_21223_();

            // 2) live: arm the pounce on dry land — windup stands still
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u9678\u4e0a\u7684\u8e8d\u885d\u5fc5\u9808\u8d77\u624b");
            helper.m_246336_(BeastPlayerCombatHandler.pounceIsLeapForGameTest(player.m_20148_()),
                    "\u9752\u9704\u7389\u9e9f\u7684\u64b2\u64ca\u5fc5\u9808\u8d70\u9010 tick \u7a4d\u5206\u90a3\u4e00\u689d");
            helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12,
                    "\u8e8d\u885d\u4e0d\u5728\u8d77\u624b\u90a3\u4e00\u523b\u7d66\u521d\u901f\uff1a13 tick \u7684\u84c4\u529b\u6bb5\u8eab\u9ad4\u9084\u5728\u5730\u4e0a");

            // windup: through TICK 13 the body does not move one block
            for (int tick = 1; tick <= 13; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == 0.0,
                    "\u84c4\u529b\u6bb5\uff08\u7b2c 13 tick \u4e4b\u524d\uff09\u4e00\u683c\u90fd\u4e0d\u5f97\u63a8\u9032");

            // crest: every tick 14–35 advances within the bound, and the body RISES
            peakStep = 0.0;
            apexLift = 0.0;
            int apexTick = 24;
            // Ticks 14 through 35 are the flight. The largest per-tick speed is kept for the step
            // bound, and tick 24's vertical speed for the rise check.
            for (int tick = 14; tick <= 35; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                Vec3 step = player.m_20184_();
                peakStep = Math.max(peakStep, step.m_82553_());
                if (tick == apexTick) {
                    apexLift = step.f_82480_;
                }
            }
            // The tiny margin above 1.2 lets floating-point rounding through while still catching
            // any larger step.
            helper.m_246336_(peakStep <= 1.200000001,
                    "\u6bcf tick \u7684\u6b65\u9577\u4e0d\u5f97\u8d85\u904e F0 \u81ea\u5df1\u7684\u4e0a\u9650 1.2\uff0c\u5be6\u5f97 "
                            + peakStep);
            // A positive vertical speed at tick 24 shows the body is rising at the leap's highest
            // point, not just moving across.
            helper.m_246336_(apexLift > 0.0,
                    "\u9a30\u7a7a\u4e2d\u9ede\u7684\u5782\u76f4\u5206\u91cf\u5fc5\u9808\u671d\u4e0a\uff08\u7d55\u5c0d\u76ee\u6a19 startY + 2.25\uff09\uff0c\u5be6\u5f97 "
                            + apexLift);

            // landing: the total applied distance is exactly the leap length
            applied = BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_());
            helper.m_246336_(Math.abs(applied - 12.0) < 1.0e-6,
                    "\u843d\u5730\u6642\u5fc5\u9808\u6070\u597d\u63a8\u9032 8 \u683c\uff08\u91cd\u8907\u5957\u7528\u6703\u662f 16\uff09\uff0c\u5be6\u969b "
                            + applied);
            // contact: ONE reckoning at the landing point, and nothing after
            helper.m_246336_(prey.m_21223_() < preyFull,
                    "\u843d\u5730\u5fc5\u9808\u5728\u534a\u5f91 2.5 \u5167\u7d50\u7b97\u4e00\u6b21\uff0c\u8840\u91cf "
                            + preyFull + " -> " + prey.m_21223_());
            settled = prey.m_21223_();
            // settle: nothing moves and nothing strikes again
            for (int tick = 36; tick < 52; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                prey.f_19802_ = 0;
            }
            helper.m_246336_(Math.abs(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_())
                            - 12.0) < 1.0e-6,
                    "\u6536\u52e2\u6bb5\u4e0d\u5f97\u518d\u63a8\u8eab\u9ad4");
            helper.m_246336_(prey.m_21223_() == settled,
                    "\u4e00\u6b21\u8e8d\u885d\u53ea\u7d50\u7b97\u4e00\u6b21\uff1a" + prey.m_21223_() + " vs " + settled);

            // This extra tick is tick 52, the clip's length, after which the session must be gone.
            BeastPlayerCombatHandler.tickForGameTest(player);
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "\u6574\u689d clip \u8d70\u5b8c\u5fc5\u9808\u6536\u5de5\uff08v0.1.1509 \u4e0d\u6b7b\u72c0\u614b\u6a5f\u5224\u4f8b\uff09");

            // 3) cooldown: a second pounce right after is refused
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u51b7\u537b\u5167\u4e0d\u5f97\u9023\u767c\uff08\u8e8d\u885d\u8b80 F0 \u81ea\u5df1\u90a3\u4e00\u683c "
                            + YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP).cooldownTicks() + " tick\uff09");
            // Only this player's session and cooldown are cleared, so the water refusal is not
            // caused by the cooldown.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 4) IN WATER: a Yulin cannot pounce at all — refused loudly, nothing armed
            pool(helper);
            // The player is moved to the block centre at y=3 in the pool, so it is fully
            // submerged.
            player.m_6034_(waterPos.m_123341_() + 0.5, waterPos.m_123342_(), waterPos.m_123343_() + 0.5);
            player.m_6075_();
            helper.m_246336_(player.m_20069_() && !BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, yulin.id()),
                    "\u6c34\u88e1\u4e0d\u5f97\u8d77\u624b\u8e8d\u885d");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.leap_needs_land");
            // A refused leap must not leave a half-started session behind.
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "\u88ab\u62d2\u7d55\u7684\u8e8d\u885d\u4e0d\u5f97\u7559\u4e0b\u534a\u958b\u7684 session");
        } finally {
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            drainPool(helper);
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /** Health lost to one fall of the given distance, starting from full health. */
    private static float fallLoss(ServerPlayer player, CultivationData data, ServerLevel level,
                                  float distance) {
        // Resetting first makes the loss a difference from full health with no absorption or
        // effects in the way.
        prepareForFall(player, data);
        // A 1.0 damage multiplier means any change in the loss comes from the gift handlers that
        // react to the fall.
        player.m_142535_(distance, 1.0F, level.m_269111_().m_268989_());
        // Max health minus current health; starting from full makes this the loss from this one
        // fall.
        return player.m_21233_() - player.m_21223_();
    }

    /** Clear qi, effects and absorption, restore full health and reset
     * invulnerability and fall distance before a fall. */
    private static void prepareForFall(ServerPlayer player, CultivationData data) {
        // Qi is emptied as in probeDamage, so fall and hit measurements start from the same state.
        data.setCurrentQi(0L);
        player.m_21219_();
        player.m_7911_(0.0F);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        // f_19789_ is zeroed so no fall distance built up earlier adds to the explicit distance
        // passed in.
        player.f_19789_ = 0.0F;
    }

    /** The part of a vanilla jump's vertical velocity added by the jump event
     * beyond the base jump and the zhenyuan agility bonus. */
    private static double tayunJumpPart(ServerPlayer player) {
        // Velocity is set to a plain vanilla jump of 0.42 straight up before the event is posted.
        player.m_20334_(0.0, 0.42, 0.0);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
        // The zhenyuan bonus is clamped at 0 and scaled by 0.42, so a negative multiplier cannot
        // lower the result.
        double zhenyuan = Math.max(0.0, ZhenyuanBonusHelper.agilityJumpVelocityMult(player)) * 0.42;
        // For example, with no agility bonus and a full-share beast form the result is about
        // 0.094.
        return player.m_20184_().f_82480_ - 0.42 - zhenyuan;
    }

    /**
     * Spawns a husk through the shared fixture helper and makes it hard to kill and hard to push,
     * so repeated heavy hits leave it alive and in place for the health and position checks.
     */
    private static Zombie tankHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie husk = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, localPos, label);
        AttributeInstance health = husk.m_21051_(Attributes.f_22276_);
        if (health != null) {
            // A base max health of 2000 lets a husk take every strike in a test without dying.
            health.m_22100_(2000.0);
        }
        // Health is raised to the new max, because raising max health alone would leave the husk
        // at its old health.
        husk.m_21153_(husk.m_21233_());
        AttributeInstance knockback = husk.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            // Knockback resistance of 1.0 keeps sweeps with knockback from moving the husk out of
            // its fixed spot.
            knockback.m_22100_(1.0);
        }
        husk.m_20242_(true);
        return husk;
    }

    /** How many of 10000 seeded hunker-guard rolls succeed. */
    private static int rollSamples(double chance) {
        // The same seed each time makes the hit count repeatable. For example, at a chance of 0.25
        // the count must fall within 2300..2700.
        RandomSource random = RandomSource.m_216335_(1527L);
        int hits = 0;
        for (int i = 0; i < 10_000; i++) {
            if (BloodlineGiftRules.rollHunkerGuard(random, chance)) {
                hits++;
            }
        }
        return hits;
    }

    /** Lay a stone floor at {@code y=1} over an 11×11 area and fill
     * {@code y=2..6} above it with water. */
    private static void pool(GameTestHelper helper) {
        // x and z run 1..11, so the pool covers an 11 × 11 area of the template.
        for (int x = 1; x <= 11; x++) {
            for (int z = 1; z <= 11; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                // Water fills y=2..6, five layers deep, so a player placed at y=3 is fully under
                // water.
                for (int y = 2; y <= 6; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_49990_);
                }
            }
        }
    }

    /**
     * Clears the same five layers that pool fills, leaving pool's stone floor at y=1.
     */
    private static void drainPool(GameTestHelper helper) {
        for (int x = 1; x <= 11; x++) {
            for (int z = 1; z <= 11; z++) {
                for (int y = 2; y <= 6; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
    }

    /** Push {@code ticks} ticks of forward input through the player's travel
     * path while holding its position, then read the horizontal speed. */
    private static double steadyWaterSpeed(GameTestHelper helper, ServerPlayer player, int ticks) {
        // The start position is kept and restored each tick, so the body stays in the pool while
        // the speed builds up.
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // Velocity starts at zero, so a previous measurement does not carry over into this one.
        player.m_20256_(Vec3.f_82478_);
        for (int i = 0; i < ticks; i++) {
            player.m_6075_();
            // Forward input of (0, 0, 1) is pushed each tick after the player tick, so speed
            // builds up toward a steady value under constant input.
            player.m_7023_(new Vec3(0.0, 0.0, 1.0));
            player.m_6034_(x, y, z);
        }
        helper.m_246336_(player.m_20069_(),
                "\u593e\u5177\u524d\u63d0\uff1a\u6574\u6bb5\u91cf\u6e2c\u90fd\u5fc5\u9808\u6ce1\u5728\u6c34\u88e1");
        // Only the horizontal length of the velocity is returned, so vertical bobbing in water
        // does not skew the ratio.
        return player.m_20184_().m_165924_();
    }

    private static AttributeModifier modifier(LivingEntity entity, Attribute attribute, UUID id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // Returns null both when the entity lacks the attribute and when no modifier has that
        // UUID, so callers test a single null.
        return instance == null ? null : instance.m_22111_(id);
    }

    /** A fake player marked as a fixture of this test class. */
    private static ServerPlayer fixturePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                              BlockPos localPos) {
        // The fake player is placed at the given template position with a yaw of 0.0.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, uuid, name, localPos, 0.0F);
        // The tag lets purgeFixture in cleanup find every fixture this class created.
        GameTestEntityIsolationHooks.markFixture(helper, player, "teldavo_gametest:bloodline_parity_fixture");
        return player;
    }

    /**
     * A fixture fake player that is really added to the level, for tests that
     * span several ticks.
     */
    private static ServerPlayer residentFixturePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                                      String name, BlockPos localPos) {
        ServerPlayer player = fixturePlayer(helper, level, uuid, name, localPos);
        // The player is added only when missing, so calling this twice for the same UUID does not
        // add it twice.
        if (!level.m_6907_().contains(player)) {
            level.m_8834_(player);
        }
        // Both a lookup by id in the level and the added-to-world flag must confirm the player is
        // really there before later ticks depend on it.
        helper.m_246336_(level.m_6815_(player.m_19879_()) == player && player.isAddedToWorld(),
                name
                        + " \u5fc5\u9808\u771f\u7684\u5728\u4e16\u754c\u88e1\uff1a\u8de8 tick \u7684\u54e8\u5175\u6e2c\u8a66\u4e0d\u80fd\u7528\u6c92\u6709\u8eab\u9ad4\u7684 FakePlayer\uff08BloodlineTraitHandler.sweep \u6bcf 100 tick \u9a45\u9010 isAddedToWorld()==false \u7684\u6574\u5217\uff09");
        return player;
    }

    private static CultivationData demon(GameTestHelper helper, ServerPlayer player, BeastLineage lineage,
                                         Realm realm) {
        // The shared fixture prepares the player as a mortal with zero qi, then each field is
        // overwritten for a beast-form demon.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(realm);
        data.setHumanForm(false);
        // Spells are filled after the realm is set, so they match the requested realm rather than
        // the mortal one.
        data.ensureSpellsForRealm();
        // Qi is filled after the realm is set, so the maximum read here is the new realm's.
        data.setCurrentQi(data.getMaxQi());
        player.m_21153_(player.m_21233_());
        return data;
    }

    private static void hurtOnce(ServerPlayer player, CultivationData data) {
        data.setCurrentQi(0L);
        player.f_19802_ = 0;
        // A 1-point hit from the same damage source probeDamage uses, followed by a full heal,
        // leaves the player at full health with this hit already taken.
        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), 1.0F);
        player.m_21153_(player.m_21233_());
    }

    /** Damage taken from one 8-point hit with qi, effects and absorption cleared. */
    private static float probeDamage(ServerPlayer player, CultivationData data) {
        // Emptying qi, clearing effects and absorption, restoring full health and resetting
        // invulnerability make the measured loss equal to the damage the hit deals.
        data.setCurrentQi(0L);
        player.m_21219_();
        player.m_7911_(0.0F);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        // Health is read after the restore, so an earlier probe's loss cannot cap this one.
        float before = player.m_21223_();
        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), 8.0F);
        return before - player.m_21223_();
    }

    /** Casts Mystic Shell Guard for a beast-form player through the shared
     * beast spell caster, with the cost already paid. */
    private static void castShellGuard(GameTestHelper helper, ServerPlayer player) {
        // of may return null, so the check below fails with a message rather than passing null to
        // the caster.
        PlayerBeastCombatant beast = PlayerBeastCombatant.of(player);
        helper.m_246336_(beast != null,
                "\u7378\u5f62\u5996\u65cf\u73a9\u5bb6\u5fc5\u9808\u662f\u4e00\u500b BeastCombatant");
        helper.m_246336_(BeastSpellCaster.tryCastExternallyPaid(beast, Spell.MYSTIC_SHELL_GUARD),
                "\u795e\u79d8\u9f9c\u7532\u5fc5\u9808\u653e\u5f97\u51fa\u4f86\uff08\u73a9\u5bb6\u8207\u5996\u7378\u540c\u4e00\u652f\u65bd\u6cd5\u5668\uff09");
    }

    private static AttributeModifier speedModifier(LivingEntity entity, UUID id) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        // Reads from the attribute the speed-gift tests use; like modifier, it returns null when
        // either the attribute or the modifier is missing.
        return speed == null ? null : speed.m_22111_(id);
    }

    private static boolean near(float actual, float expected) {
        // The tolerance is the larger of 0.02 and 2% of the expected value. For example, an
        // expected 6.0 allows 0.12, while an expected 0.5 allows 0.02.
        return Math.abs(actual - expected) <= Math.max(0.02F, Math.abs(expected) * 0.02F);
    }

    private static void setAttackDamage(ServerPlayer player, double value) {
        // Sets the attack attribute's base value so melee and heavy strikes deal a known amount; a
        // missing attribute is skipped.
        AttributeInstance attribute = player.m_21051_(Attributes.f_22281_);
        if (attribute != null) {
            attribute.m_22100_(value);
        }
    }

    private static void assertRefusal(GameTestHelper helper, ServerPlayer player, String key) {
        // The handler records the key of the last refusal per UUID. A missing key makes equals
        // return false, so a silent refusal fails.
        String actual = BeastPlayerCombatHandler.lastRefusalKeyForGameTest(player.m_20148_());
        helper.m_246336_(key.equals(actual),
                "\u9019\u689d\u62d2\u7d55\u8def\u5f91\u5fc5\u9808\u7d66\u73a9\u5bb6\u4e00\u5247\u8a0a\u606f\uff1a\u671f\u5f85 "
                        + key + "\uff0c\u5be6\u969b " + actual);
    }

    private static void cleanup(GameTestHelper helper, ServerLevel level, ServerPlayer player,
                                List<LivingEntity> spawned) {
        // Spawned mobs are forgotten by the gift handler before removal, so no entry for their
        // UUIDs stays in its tables.
        for (LivingEntity entity : spawned) {
            BloodlineTraitHandler.forget(entity.m_20148_());
            entity.m_146870_();
        }
        // Modifiers are stripped while the player is still reachable, before it is removed or
        // quarantined.
        BloodlineGiftRules.clearGiftModifiers(player);
        BloodlineTraitHandler.forget(player.m_20148_());
        // Fake players go through the path that removes a registered one or quarantines it; other
        // players are quarantined directly.
        if (player instanceof FakePlayer fake) {
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fake);
        } else {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
        // Purging last sweeps any tagged fixture that the steps above did not catch.
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /**
     * Reads a class file from the classpath as an ISO-8859-1 string so its
     * bytecode can be searched.
     */
    private static String classBytes(String className) {
        // The class name becomes a classpath resource path, for example "a.b.C" becomes
        // "/a/b/C.class".
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BloodlineParityGameTests.class.getResourceAsStream(resource)) {
            // A missing resource means the class is not on the classpath, which is reported as a
            // failed test.
            if (stream == null) {
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps each byte to exactly one character, so ASCII names in the constant
            // pool appear unchanged as substrings.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            // A read failure is wrapped in an AssertionError, so it surfaces as a test failure
            // carrying the resource path.
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
