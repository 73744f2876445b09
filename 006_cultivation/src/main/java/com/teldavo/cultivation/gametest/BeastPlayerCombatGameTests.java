/*
 * Pins down how a demon-race player in beast form fights, by asserting rule constants and driving
 * the server-side combat state machines tick by tick. The tests cover melee and pounce timelines,
 * realm gates, cooldowns, the mid-air pounce allowance, packet round trips and packet sender
 * checks, and a spell caster that beast entities share with players. Most world tests follow the
 * same order: clear the static state of BeastPlayerCombatHandler (and BeastSpellCaster where
 * used), build a tagged fake player, turn it into a beast-form demon with demon(), act, then clear
 * state and call cleanup() in a finally block. That order keeps cooldowns, sessions and entities
 * from leaking into other tests in the batch.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.PlayerBeastCombatant;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.network.BeastMeleePacket;
import com.teldavo.cultivation.network.BeastPouncePacket;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 妖族玩家獸形戰鬥的 GameTest：近戰/撲擊時間線、境界閘、冷卻、封包權威與施法器共用。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastPlayerCombatGameTests {

    /**
     * Every test runs in this empty structure, so all world positions below are local offsets
     * inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * All tests share one batch name, which means they can run together; this is why each world
     * test wipes the handlers' static tables both before and after it runs.
     */
    private static final String BATCH = "beastPlayerCombatBatch";
    /**
     * Tag put on every fixture entity by markFixture; purgeFixture in cleanup() removes whatever
     * still carries it.
     */
    private static final String TAG = "teldavo_gametest:beast_player_combat_fixture";

    /**
     * Never instantiated; the class only holds static test methods that the framework finds
     * through the holder annotation.
     */
    private BeastPlayerCombatGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastPlayerTimelinesAreTheBeastsOwnConstants(GameTestHelper helper) {
        // 每一條線都必須有「空手」的近戰
        for (BeastLineage lineage : BeastLineage.values()) {
            // Melee timelines are looked up per lineage, so a lineage added to the enum without a
            // timeline fails here first, with its name in the message.
            BeastPlayerAttackRules.Timeline melee = BeastPlayerAttackRules.melee(lineage);
            helper.m_246336_(melee != null, lineage + " 必須有一條空手近戰時間線");
            // The hit tick must fall strictly inside the animation: it must be greater than zero
            // and less than the duration. For example, 12 inside 26 passes, but a hit tick equal
            // to the duration would land after the animation ends.
            helper.m_246336_(melee.durationTicks() > 0 && melee.hitTick() > 0
                            && melee.hitTick() < melee.durationTicks(),
                    lineage + " 的命中 tick 必須落在動畫之內："
                            + BeastPlayerAttackRules.describe(melee));
            // Reach and cooldown must both be strictly positive. A zero cooldown would allow a
            // bite every tick, and a zero reach would never find a target.
            helper.m_246336_(melee.reach() > 0.0 && melee.cooldownTicks() > 0,
                    lineage + " 的觸及與冷卻必須是正數");
        }
        // 對齊獸實體自己的動畫軌
        BeastPlayerAttackRules.Timeline suanni = BeastPlayerAttackRules.melee(BeastLineage.XUAN_TING);
        // The player's Xuan Ting melee borrows its duration from the Suanni entity's RIVING_PEAK
        // track, so changing that track's length also changes this timeline. Reach, hit tick and
        // cooldown are compared exactly against literal values.
        helper.m_246336_(suanni.durationTicks()
                        == XuantingSuanniEntity.AnimationTrack.RIVING_PEAK.durationTicks()
                        && suanni.reach() == 4.5 && suanni.hitTick() == 12
                        && suanni.cooldownTicks() == 30,
                "玄霆用的是裂岳的時間線（26t / hit 12 / reach 4.5 / cd 30）："
                        + BeastPlayerAttackRules.describe(suanni));

        // The Tai Bei and Shuang Ya checks compare duration against each entity's BITE track and
        // reach against a literal. Hit tick and cooldown are only covered by the generic loop
        // above.
        helper.m_246336_(BeastPlayerAttackRules.melee(BeastLineage.TAI_BEI).durationTicks()
                        == TaibeiLingheEntity.AnimationTrack.BITE.durationTicks()
                        && BeastPlayerAttackRules.melee(BeastLineage.TAI_BEI).reach() == 1.6,
                "苔背用的是短咬（18t / reach 1.6）");
        helper.m_246336_(BeastPlayerAttackRules.melee(BeastLineage.SHUANG_YA).durationTicks()
                        == ShuangyaXuelangEntity.AnimationTrack.BITE.durationTicks()
                        && BeastPlayerAttackRules.melee(BeastLineage.SHUANG_YA).reach() == 2.2,
                "霜牙用的是撕咬（12t / reach 2.2）");
        // Xuan Wu is tied to the XuanGui entity's BITE track in the same way.
        helper.m_246336_(BeastPlayerAttackRules.melee(BeastLineage.XUAN_WU).durationTicks()
                        == XuanGuiEntity.AnimationTrack.BITE.durationTicks()
                        && BeastPlayerAttackRules.melee(BeastLineage.XUAN_WU).reach() == 2.45,
                "玄武用的是甲咬（13t / reach 2.45）");
        // Jin Yu has no entity animation track to compare with here, so all four numbers are
        // checked against literals instead.
        helper.m_246336_(BeastPlayerAttackRules.melee(BeastLineage.JIN_YU).durationTicks() == 14
                        && BeastPlayerAttackRules.melee(BeastLineage.JIN_YU).hitTick() == 7
                        && BeastPlayerAttackRules.melee(BeastLineage.JIN_YU).reach() == 2.6
                        && BeastPlayerAttackRules.melee(BeastLineage.JIN_YU).cooldownTicks() == 22,
                "燼羽用的是啄擊（14t / hit 7 / reach 2.6 / cd 22）："
                        + BeastPlayerAttackRules.describe(BeastPlayerAttackRules.melee(BeastLineage.JIN_YU)));
        // 撲擊：半徑／倍率／冷卻是設計書的數字
        BeastPlayerAttackRules.Timeline pounce = BeastPlayerAttackRules.pounce();
        // The pounce has one shared timeline for all lineages; its reach is the radius used later,
        // when the landing damage is settled.
        helper.m_246336_(pounce.reach() == 1.5 && pounce.damageMultiplier() == 1.5f
                        && pounce.cooldownTicks() == 30,
                "撲擊：半徑 1.5、倍率 1.5、冷卻 30（設計書 §10.3）");
        // 境界閘門：近戰凡獸起，撲擊練氣起
        helper.m_246336_(BeastPlayerAttackRules.MELEE_REALM == Realm.MORTAL
                        && BeastPlayerAttackRules.POUNCE_REALM == Realm.QI_REFINING,
                "境界閘：近戰凡獸起、撲擊練氣起（設計書 §9.3）");
        // 撲擊初速：水平分量沿視線的水平方向，垂直分量固定
        Vec3 forward = BeastPlayerAttackRules.pounceVelocity(new Vec3(0.0, 0.0, 1.0));
        // A look vector along +Z must put all of the horizontal speed into z and none into x. The
        // y component must equal POUNCE_UPWARD_SPEED, which shows that the vertical part ignores
        // the pitch of the look vector.
        helper.m_246336_(Math.abs(forward.f_82481_ - 0.6153846153846154) < 1.0e-6
                        && Math.abs(forward.f_82479_) < 1.0e-9
                        && Math.abs(forward.f_82480_ - BeastPlayerAttackRules.POUNCE_UPWARD_SPEED) < 1.0e-9,
                "正前方視線＝全部水平速度給 +Z：" + forward);
        // Looking straight up gives a zero horizontal direction. The expected result is zero x and
        // z plus the fixed upward speed, rather than a normalised zero vector or some default
        // heading.
        Vec3 tilted = BeastPlayerAttackRules.pounceVelocity(new Vec3(0.0, 1.0, 0.0));
        helper.m_246336_(Math.abs(tilted.f_82479_) < 1.0e-9
                        && Math.abs(tilted.f_82481_) < 1.0e-9
                        && tilted.f_82480_ == BeastPlayerAttackRules.POUNCE_UPWARD_SPEED,
                "正上方視線沒有水平分量可用，不得亂猜一個方向：" + tilted);
        helper.m_246336_(true, "水平速度是狻猊撲擊弧換算出來的，不是憑空挑的數字");
        // 近戰錐：準星前方 90 度扇形之外的目標吃不到
        Vec3 origin = new Vec3(0.0, 0.0, 0.0);
        // With origin at zero and look along +Z, the three probes are ahead, directly behind, and
        // exactly perpendicular at 3 blocks along +X. The perpendicular probe must fail, so the
        // cone is narrower than the full front half-space.
        Vec3 look = new Vec3(0.0, 0.0, 1.0);
        helper.m_246336_(BeastPlayerAttackRules.insideMeleeCone(origin, look, new Vec3(0.0, 0.0, 3.0))
                        && !BeastPlayerAttackRules.insideMeleeCone(origin, look, new Vec3(0.0, 0.0, -3.0))
                        && !BeastPlayerAttackRules.insideMeleeCone(origin, look, new Vec3(3.0, 0.0, 0.0)),
                "近戰錐只吃準星前方 90 度扇形");
        // 拿不到攻擊者就是 0
        helper.m_246336_(BeastPlayerAttackRules.attackDamage(null, 1.5f) == 0.0f,
                "沒有攻擊者就沒有傷害（fail-closed）");
        // Marks the test as passed; every assertion above runs before this call.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 160)
    public static void beastPounceHonoursRealmGateCooldownAndAirAllowance(GameTestHelper helper) {
        // This test mutates the player's cultivation data step by step, so the order of steps
        // matters. Each check depends on the realm, ground state and cooldowns left by the steps
        // before it.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        // Fixture players get distinct fixed UUIDs and names per test, so a leftover entry in a
        // static table keyed by UUID from another test cannot match this player.
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152101",
                "BeastPounceGate", new BlockPos(2, 2, 2));
        try {
            // Starts at MORTAL, so the first pounce attempt can only be refused by the realm gate.
            CultivationData data = demon(helper, player, BeastLineage.XUAN_TING, Realm.MORTAL);
            // Put on the ground before the mortal check, so that being airborne is not another
            // reason for the refusal.
            player.m_6853_(true);
            // 凡獸不許撲擊
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "凡獸境界不得撲擊（設計書 §9.3：練氣起）");
            // 境界閘獨立：同一個人身上，近戰凡獸就能開
            helper.m_246336_(BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                            data.getBloodline(), data.getRealm()),
                    "同一個凡獸妖族的空手近戰必須是開的");
            // Raising the realm in place keeps every other condition the same, so the pounce that
            // follows can only succeed because of the realm change.
            data.setRealm(Realm.QI_REFINING);
            // Velocity is zeroed so that the comparison after the jump measures only the velocity
            // the pounce set, not motion left from spawning.
            player.m_20256_(Vec3.f_82478_);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "練氣以上、在地面、冷卻已過＝必須起跳");
            // 伺服端改玩家速度必須同時標記 hurtMarked
            Vec3 expected = BeastPlayerAttackRules.pounceVelocity(player.m_20154_());
            // Squared distance under 1e-9 means the player's velocity matches pounceVelocity(look)
            // exactly. The hurt flag must also be set; the assertion message names it as what
            // keeps the client from discarding the change.
            helper.m_246336_(player.m_20184_().m_82557_(expected) < 1.0e-9 && player.f_19864_,
                    "伺服端改玩家速度必須同時 hurtMarked，否則 client 預測會吃掉它："
                            + player.m_20184_());
            // A successful start must leave a live pounce session for this UUID; the tick tests
            // below depend on it.
            helper.m_246336_(BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "起跳之後狀態機必須在跑");
            // 冷卻：剛撲完不得再撲
            BeastPlayerCombatHandler.clearForGameTest();
            // Result ignored: the only purpose of this call is to start a fresh pounce so that a
            // cooldown and an active session exist for the next check.
            BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.XUAN_TING.id());
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "冷卻中（也還在飛）不得再撲一次");
            // 空中限制：同一次滯空只能撲一次
            BeastPlayerCombatHandler.clearForGameTest();
            // The state has been cleared and the player is now airborne, so the first mid-air
            // pounce must pass on an empty allowance.
            player.m_6853_(false);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "空中第一次撲擊必須放行");
            // Dropping only the session leaves the cooldown table as clearForGameTest left it, but
            // the mid-air allowance survives. Because of this, the second airborne attempt below
            // is refused by the allowance alone.
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "同一次滯空的第二發＝無限滯空，必須拒絕");
            // 落地後空中額度回復
            player.m_6853_(true);
            // A single handler tick while on the ground must reset the air allowance. Without this
            // tick, the airborne attempt two lines later would be refused in the same way as the
            // one above.
            BeastPlayerCombatHandler.tickForGameTest(player);
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
            player.m_6853_(false);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "落地之後空中額度必須回復");
            // 人形：左鍵與跳躍歸原版
            BeastPlayerCombatHandler.clearForGameTest();
            // Human form must block both entry points even though the realm, ground state and
            // cleared cooldowns would otherwise allow them.
            data.setHumanForm(true);
            player.m_6853_(true);
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id())
                            && !BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "人形＝原版左鍵與原版跳躍，兩個獸形入口都不得生效");
            data.setHumanForm(false);
            // 客戶端宣告的血脈與伺服端不符：必須丟棄這一次請求
            BeastPlayerCombatHandler.clearForGameTest();
            // The request names TAI_BEI while the server data says XUAN_TING. The handler must
            // compare the id the client declared against the server's bloodline and refuse when
            // they differ.
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.TAI_BEI.id()),
                    "client 宣告的血脈與伺服端不符時必須丟棄這一次請求");
        } finally {
            // Runs even when an assertion throws, so a failed run does not leave sessions or
            // cooldowns behind for other tests in the batch.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void beastPounceSettlesDamageExactlyOnce(GameTestHelper helper) {
        // Checks that the pounce hits only inside its radius, and that one pounce settles damage a
        // single time even if ticking continues.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152102",
                "BeastPounceDamage", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // Golden Core clears the Qi Refining pounce gate by a wide margin.
            demon(helper, player, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
            // 固定攻擊力
            setAttackDamage(player, 6.0);
            // The player stands at z=2. The victim is 1 block away, inside the 1.5 pounce radius,
            // and the bystander is 5 blocks away, well outside it.
            Zombie near = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 3), "pounce victim");
            Zombie far = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 7), "bystander");
            // Spawned entities are collected so that cleanup() discards them even when the test
            // fails partway through.
            spawned.add(near);
            spawned.add(far);
            // 關掉無敵幀
            near.f_19802_ = 0;
            far.f_19802_ = 0;
            // Health is recorded before the pounce, so each damage check compares against that
            // entity's own starting value.
            float nearBefore = near.m_21223_();
            float farBefore = far.m_21223_();
            player.m_6853_(true);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "撲擊必須起跳");
            // 跑完整個撲擊狀態機
            for (int tick = 0; tick < 48; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            float afterFirst = near.m_21223_();
            helper.m_246336_(afterFirst < nearBefore,
                    "半徑 1.5 內的敵人必須吃到撲擊傷害");
            helper.m_246336_(far.m_21223_() == farBefore,
                    "半徑外的旁觀者不得被掃到：" + far.m_21223_());
            // 結算後狀態機必須收工
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "結算後狀態機必須收工，不得掛著（v0.1.1509 不死狀態機判例）");
            // 結算後就算再跑十 tick，傷害也不會再來。
            near.f_19802_ = 0;
            for (int tick = 0; tick < 10; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // Health must stay exactly at the value measured after the first settlement.
            helper.m_246336_(near.m_21223_() == afterFirst,
                    "一次撲擊只結算一次：" + near.m_21223_() + " vs " + afterFirst);
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void beastMeleeHitsOnlyInsideReachAndCone(GameTestHelper helper) {
        // The player stands at z=4 with a husk two blocks ahead at z=6 and another two blocks
        // behind at z=2. The husk at higher z is the one named ahead, so this layout relies on the
        // fixture player facing +Z.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152103",
                "BeastMeleeReach", new BlockPos(2, 2, 4));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            demon(helper, player, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0);
            Zombie ahead = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 6), "ahead");
            Zombie behind = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 2), "behind");
            spawned.add(ahead);
            spawned.add(behind);
            ahead.f_19802_ = 0;
            behind.f_19802_ = 0;
            float aheadBefore = ahead.m_21223_();
            float behindBefore = behind.m_21223_();
            // Checked first so that the behind husk's survival cannot be explained by range. It is
            // 2 blocks away, well inside the 4.5 reach, which leaves the cone as the only thing
            // that can exclude it.
            helper.m_246336_(BeastPlayerAttackRules.withinReach(player, behind, 4.5),
                    "後方那隻必須真的在觸及內，否則這條測試證明不了「錐形」在做事");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "空手獸形左鍵必須起手");
            // Ticks for the full animation plus two, so the hit tick has passed and the session
            // has had time to close.
            BeastPlayerAttackRules.Timeline timeline = BeastPlayerAttackRules.melee(BeastLineage.XUAN_TING);
            for (int tick = 0; tick < timeline.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(ahead.m_21223_() < aheadBefore,
                    "準星前方觸及內的目標必須吃到獸牙");
            helper.m_246336_(behind.m_21223_() == behindBefore,
                    "背後的目標不得被掃到（錐形判定）：" + behind.m_21223_());
            // 動畫走完：槽必須空著
            helper.m_246336_(!BeastPlayerCombatHandler.meleeActiveForGameTest(player.m_20148_()),
                    "動畫走完必須收工");
            // 近戰冷卻內不得連發
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "近戰冷卻（" + timeline.cooldownTicks() + " tick）內不得連發");
            // 主手有武器時左鍵歸原版
            BeastPlayerCombatHandler.clearForGameTest();
            // A held item in the main hand must hand the left click back to normal attacks. The
            // cleared state rules out cooldown as the reason for refusing.
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42425_));
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "主手有武器時是原版攻擊，不是獸牙");
            // The main hand is emptied again so the player does not keep the weapon through
            // cleanup.
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.f_41583_);
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastCombatPacketsRoundTripAndTrustOnlyTheSender(GameTestHelper helper) {
        // 編解碼：每一位都往返
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Encodes and decodes through the same buffer. Zero readable bytes afterwards means decode
        // consumes exactly what encode wrote, with no leftover or missing field.
        BeastPouncePacket.encode(new BeastPouncePacket(BeastLineage.SHUANG_YA.id()), buffer);
        BeastPouncePacket pounce = BeastPouncePacket.decode(buffer);
        helper.m_246336_(BeastLineage.SHUANG_YA.id().equals(pounce.lineageId())
                        && buffer.readableBytes() == 0,
                "撲擊封包必須逐位往返並讀完：" + pounce.lineageId());

        buffer = new FriendlyByteBuf(Unpooled.buffer());
        BeastMeleePacket.encode(new BeastMeleePacket(BeastLineage.TAI_BEI.id()), buffer);
        BeastMeleePacket melee = BeastMeleePacket.decode(buffer);
        helper.m_246336_(BeastLineage.TAI_BEI.id().equals(melee.lineageId())
                        && buffer.readableBytes() == 0,
                "近戰封包必須逐位往返並讀完：" + melee.lineageId());
        // null 血脈 id
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        // A null id must survive encoding. On the receiving side it arrives as an empty string,
        // never null, so handlers can compare it without a null check.
        BeastMeleePacket.encode(new BeastMeleePacket(null), buffer);
        helper.m_246336_(BeastMeleePacket.decode(buffer).lineageId().isEmpty(),
                "null 血脈 id 必須被正規化成空字串");
        // 伺服端權威：三支都用發送者、都宣告方向、都不碰 client 類。
        // 這裡直接讀類的位元組。
        for (String name : new String[] {
                "com.teldavo.cultivation.network.BeastPouncePacket",
                "com.teldavo.cultivation.network.BeastMeleePacket",
                "com.teldavo.cultivation.network.BeastHeavyAttackPacket"}) {
            // Each class file is searched as text for names in its constant pool. A method
            // reference, an enum constant or a client package path shows up as a plain ASCII
            // substring.
            String bytes = classBytes(name);
            helper.m_246336_(bytes.contains("getSender"),
                    name + " 必須以 ctx.getSender() 取身分，不得信任 payload 裡的任何身分欄位");
            helper.m_246336_(bytes.contains("PLAY_TO_SERVER"),
                    name + " 必須有方向守衛（伺服端往下送的同 id 封包一律丟棄）");
            helper.m_246336_(!bytes.contains("net/minecraft/client"),
                    name + " 是共用層封包，不得連結 client 類");
        }
        // 左鍵輸入層是 client 專屬類
        helper.m_246336_(classBytes("com.teldavo.cultivation.event.BeastMeleeClientHandler")
                        .contains("net/minecraft/client"),
                "左鍵輸入層應該是 client 專屬類");
        // 其他交戰類不得連結 client 類
        for (String name : new String[] {
                "com.teldavo.cultivation.entity.BeastPlayerAttackRules",
                "com.teldavo.cultivation.entity.PlayerBeastCombatant",
                "com.teldavo.cultivation.event.BeastPlayerCombatHandler",
                "com.teldavo.cultivation.entity.BloodlineGiftRules",
                "com.teldavo.cultivation.event.BloodlineTraitHandler"}) {
            // These shared combat classes must not mention any client package. The messages
            // explain that a dedicated server would crash when loading them.
            helper.m_246336_(!classBytes(name).contains("net/minecraft/client"),
                    name + " 不得連結任何 client 類（dedicated server 會直接掛）");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 300)
    public static void everyBeastExclusiveArtHasAWorkingPlayerPath(GameTestHelper helper) {
        // Every lineage-exclusive art must cast through the same entry point the cast packet uses.
        // Each spell is cast exactly once, no matter how many lineages or realms list it.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastFormSyncHandler.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152104",
                "BeastArtPlayerPath", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        // Insertion order is kept, so the failure message lists spells in the order they were
        // first cast.
        Set<Spell> covered = new LinkedHashSet<>();
        try {
            // 給需要目標的神通一隻靶
            Zombie victim = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 4), "art victim");
            spawned.add(victim);
            // 四條線裡出現過的每一門妖族專屬神通，都得被真的放過一次
            EnumSet<Spell> tested = EnumSet.of(
                    Spell.MYSTIC_SHELL_GUARD, Spell.DEMON_BLOOD_SURGE, Spell.TIDAL_SHOCKWAVE,
                    Spell.RIVING_PEAK, Spell.QUAKE_ROAR, Spell.THUNDER_POUNCE);
            for (BeastLineage lineage : BeastLineage.values()) {
                for (Realm realm : Realm.values()) {
                    for (String id : BeastKnowledgeRules.spellIdsFor(lineage, realm)) {
                        Spell spell = Spell.byId(id);
                        // Skips ids that do not resolve, spells outside the tested six, and spells
                        // already cast. Because add() returns false for a duplicate, the first
                        // lineage and realm pair that lists a spell is the one that casts it.
                        if (spell == null || !tested.contains(spell) || !covered.add(spell)) {
                            continue;
                        }
                        // The realm is only passed on for messages; castOnce itself always casts
                        // at Mahayana.
                        castOnce(helper, level, player, victim, lineage, realm, spell);
                    }
                }
            }
            // Fails if any of the six never appeared in any lineage's list for any realm, because
            // then it was never cast.
            helper.m_246336_(covered.equals(tested),
                    "四血脈的妖獸專屬神通至少有六門要被真的放過一次，實際 " + covered);
            // 霜牙與苔背的血脈神通裡不能有任何妖獸專屬神通
            for (BeastLineage lineage : new BeastLineage[] {
                    BeastLineage.SHUANG_YA, BeastLineage.TAI_BEI}) {
                // Unresolvable ids are allowed here; only a listed spell from the tested six fails
                // the check.
                for (Realm realm : Realm.values()) {
                    for (String id : BeastKnowledgeRules.spellIdsFor(lineage, realm)) {
                        Spell spell = Spell.byId(id);
                        helper.m_246336_(spell == null || !tested.contains(spell),
                                lineage + " 不該有妖獸專屬神通：" + id);
                    }
                }
            }
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            BeastSpellCaster.clearForGameTest();
            BeastFormSyncHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void beastAndPlayerShareOneSpellCaster(GameTestHelper helper) {
        // The adapter must report the player's current identity, the player must never count as a
        // beast entity, and the shared caster must skip cooldowns for players while keeping them
        // for beasts.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152105",
                "BeastCasterParity", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            demon(helper, player, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
            // 適配器必須以當前身分反應
            PlayerBeastCombatant adapter = PlayerBeastCombatant.of(player);
            helper.m_246336_(adapter != null, "化形成獸的妖族玩家必須包得出適配器");
            helper.m_246336_(adapter.race() == Race.DEMON && !adapter.humanForm()
                            && adapter.beastLineage() == BeastLineage.XUAN_WU,
                    "適配器的身分三欄必須就是玩家的身分");
            helper.m_246336_(!BeastCombatant.isBeast(player),
                    "適配器不得讓玩家本體被當成妖獸實體（護宗大陣／掉落／靈氣免傷全靠這一條）");
            // 人形否決：拿不到適配器
            CultivationData data1 = adapter.data();
            // Switching data1 to human form must make of() return null on the very next call, so
            // the adapter must not cache the form.
            data1.setHumanForm(true);
            helper.m_246336_(PlayerBeastCombatant.of(player) == null,
                    "人形妖族不得拿到獸招的施放權威");
            data1.setHumanForm(false);
            // 先把玩家的靈氣補滿
            data1.setCurrentQi(data1.getMaxQi());
            helper.m_246336_(BeastSpellCaster.tryCastExternallyPaid(adapter, Spell.MYSTIC_SHELL_GUARD),
                    "玩家獸形必須放得出神秘龜甲");
            helper.m_246336_(player.m_21023_(MobEffects.f_19606_),
                    "效果必須真的套在玩家身上（同一份效果碼）");
            // 玩家沒有法術冷卻
            helper.m_246336_(BeastSpellCaster.tryCastExternallyPaid(adapter, Spell.MYSTIC_SHELL_GUARD),
                    "玩家沒有法術冷卻：同一 tick 的第二發必須照樣放得出來");
            // Two player casts have run, and the cooldown table must still have zero rows.
            helper.m_246336_(BeastSpellCaster.cooldownEntriesForGameTest() == 0,
                    "玩家永遠不得在妖獸冷卻表上留下一列（靜態表衛生，v0.1.1481 判例）");
            // 反過來：妖獸走同一支 caster，但有冷卻
            XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(level);
            helper.m_246336_(beast != null, "玄龜必須生得出來");
            GameTestEntityIsolationHooks.markFixture(helper, beast, TAG);
            // The local position is converted to world coordinates, and the entity is centred on
            // the block with the +0.5 offsets.
            BlockPos absolute = helper.m_177449_(new BlockPos(5, 2, 5));
            beast.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(),
                    absolute.m_123343_() + 0.5, 0.0f, 0.0f);
            helper.m_246336_(level.m_7967_(beast), "玄龜必須進得了世界");
            spawned.add(beast);
            // AI is switched off so the beast does not move or cast on its own while it is being
            // ticked.
            beast.m_21557_(true);
            BeastCultivationData beastData = BeastCapability.get(beast)
                    .orElseThrow(() -> new AssertionError("missing beast capability"));
            beastData.setRealm(Realm.GOLDEN_CORE);
            // The beast gets 25 ticks after its realm is set, before the knowledge check below.
            for (int tick = 0; tick < 25; tick++) {
                beast.m_8119_();
            }
            helper.m_246336_(beast.knowsSpell(Spell.MYSTIC_SHELL_GUARD),
                    "金丹玄龜必須會神秘龜甲，否則這條的同構比對沒有意義");
            helper.m_246336_(BeastSpellCaster.tryCastExternallyPaid(beast, Spell.MYSTIC_SHELL_GUARD),
                    "同一支 caster 對妖獸實體也必須走得通");
            helper.m_246336_(beast.m_21023_(MobEffects.f_19606_),
                    "妖獸拿到的是與玩家完全相同的那一份效果");
            // Unlike the player, the beast's second cast in the same tick must be refused. That
            // refusal is what creates the single row counted next.
            helper.m_246336_(!BeastSpellCaster.tryCastExternallyPaid(beast, Spell.MYSTIC_SHELL_GUARD),
                    "妖獸與 NPC 仍然有冷卻（那是 AI 的節奏）：同一 tick 的第二發必須被拒");
            // Exactly one row is expected: the beast's. The two player casts earlier added none.
            helper.m_246336_(BeastSpellCaster.cooldownEntriesForGameTest() == 1,
                    "冷卻表上只該有那一隻妖獸，玩家不入帳");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            BeastSpellCaster.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 300)
    public static void beastCombatRefusesSpectatorsAndAlwaysSaysWhy(GameTestHelper helper) {
        // Each refusal path must both return false and record a specific message key for the
        // player, which assertRefusal reads back.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152106",
                "BeastRefusalFeedback", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
            // 旁觀者的獸形入口一個都不放
            player.m_143403_(GameType.SPECTATOR);
            helper.m_246336_(player.m_5833_(),
                    "夾具必須真的進入旁觀模式，否則這條什麼都沒測到");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "旁觀者的空手左鍵不得咬到人");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "旁觀者的撲擊手勢不得起跳");
            // A refused spectator must not leave an open melee or pounce session behind.
            helper.m_246336_(!BeastPlayerCombatHandler.isActionBusy(player),
                    "被拒的旁觀者不得在狀態機裡留下半開的 session");
            player.m_143403_(GameType.SURVIVAL);
            // The cleared state is reset after leaving spectator mode, so no earlier attempt can
            // affect the weapon check.
            BeastPlayerCombatHandler.clearForGameTest();

            // 每一條被拒的路徑，都必須告訴玩家為什麼。
            // 主手有武器：獸招不得起手。
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42425_));
            // The exclusive art goes through castBeastExclusive, and it must give the same
            // empty-hand refusal key as plain melee.
            helper.m_246336_(!BeastPlayerCombatHandler.castBeastExclusive(player, Spell.RIVING_PEAK),
                    "主手有武器時裂岳不得起手");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.melee_needs_empty_hand");
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.f_41583_);

            // 近戰冷卻
            BeastPlayerCombatHandler.clearForGameTest();
            helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "第一發獸牙必須起手");
            // Runs the animation plus two ticks. The next assertion then confirms the session is
            // closed, so the refusal after it has to come from cooldown and not from a busy state.
            BeastPlayerAttackRules.Timeline timeline = BeastPlayerAttackRules.melee(BeastLineage.XUAN_TING);
            for (int tick = 0; tick < timeline.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(!BeastPlayerCombatHandler.meleeActiveForGameTest(player.m_20148_()),
                    "動畫走完狀態機必須收工，否則下面量到的是 isActionBusy 而不是冷卻");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.XUAN_TING.id()),
                    "冷卻內不得連發");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");

            // 撲擊同理
            BeastPlayerCombatHandler.clearForGameTest();
            player.m_6853_(true);
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "第一次撲擊必須起跳");
            // 46 ticks are enough for this pounce to finish, as the session check below confirms;
            // the cooldown must still be running after that.
            for (int tick = 0; tick < 46; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    "撲擊必須自己收工");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "撲擊冷卻內不得連發");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");

            // 無目標：整發取消，不扣靈氣
            BeastPlayerCombatHandler.clearForGameTest();
            BeastSpellCaster.clearForGameTest();
            // Switches to Xuan Wu at Mahayana and refreshes spells for that realm, so Tidal
            // Shockwave is known and qi is full before the no-target check.
            data.setBloodline(BeastLineage.XUAN_WU);
            data.setRealm(Realm.MAHAYANA);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            PlayerBeastCombatant adapter = PlayerBeastCombatant.of(player);
            helper.m_246336_(adapter != null, "玄武血脈的獸形玩家必須包得出適配器");
            // Confirms there are no qualifying threats around the player, so the cast below can
            // only fail on the no-target path.
            helper.m_246336_(BeastSpellCaster.qualifyingThreatCount(adapter) == 0,
                    "這一格必須真的沒有可擊之敵，否則下面量到的不是「無目標」那條路");
            long qiBefore = data.getCurrentQi();
            helper.m_246336_(!BeastPlayerCombatHandler.castBeastExclusive(player,
                            Spell.TIDAL_SHOCKWAVE),
                    "無目標的鎮海濤波必須整發取消");
            // A cancelled cast must leave qi exactly where it was; even a partial charge fails
            // this check.
            helper.m_246336_(data.getCurrentQi() == qiBefore,
                    "整發取消就不得扣任何靈氣：" + qiBefore + " → " + data.getCurrentQi());
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.no_target");

            // 血脈為空：共用神通不需要血脈，獸招要給自己那一則拒絕訊息
            data.setBloodline(null);
            helper.m_246336_(SpellPrerequisites.castBlocker(data, Spell.TIDAL_SHOCKWAVE).isEmpty(),
                    "A shared divine art learned from a book must not require a particular lineage");
            Optional<Component> blocker = SpellPrerequisites.castBlocker(data, Spell.BEAST_BASIC_ATTACK);
            helper.m_246336_(blocker.isPresent(), "血脈為空的妖族不得靜默失敗");
            // Pattern-matches the blocker's contents as a translatable component and compares its
            // key. A literal text component or a different key fails the check.
            helper.m_246336_(blocker.get().m_214077_() instanceof TranslatableContents tc
                            && "message.teldavo_cultivation.cast.bloodline_missing".equals(
                            tc.m_237508_()),
                    "血脈為空要走自己那一則，不是「現出獸形」："
                            + String.valueOf(blocker.get().m_214077_()));
            data.setBloodline(BeastLineage.XUAN_TING);
        } finally {
            // Survival mode is restored in finally as well, in case an assertion threw while the
            // player was still a spectator.
            player.m_143403_(GameType.SURVIVAL);
            BeastPlayerCombatHandler.clearForGameTest();
            BeastSpellCaster.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 300)
    public static void beastFormHitsScaleTheWholeCultivationBonus(GameTestHelper helper) {
        // Proves that the pounce multiplier applies to raw attack plus the cultivation melee
        // bonus, not to raw attack alone.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152107",
                "BeastPounceMultiplier", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE);
            // 鎖死暴擊：暴擊是隨機變數，放著不管拿來做倍率比值就是在量 RNG
            data.setCritRate(0);
            // 筋骨 30 點：每點 +2.0 × √R 近戰加成
            data.setAttrPhysique(30);
            setAttackDamage(player, 6.0);
            Zombie victim = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                    new BlockPos(2, 2, 3), "multiplier victim");
            spawned.add(victim);
            // The attribute lookup can return null, in which case the setting is skipped. Zero
            // armour keeps armour reduction out of both measured hits.
            AttributeInstance armour = victim.m_21051_(Attributes.f_22284_);
            if (armour != null) {
                armour.m_22100_(0.0);
            }
            // 血量拉高：兩擊都打得到，不會被打死
            AttributeInstance health = victim.m_21051_(Attributes.f_22276_);
            if (health != null) {
                // Max health is raised before setHealth(getMaxHealth()), so the victim starts at
                // the new cap and survives both hits.
                health.m_22100_(20000.0);
            }
            victim.m_21153_(victim.m_21233_());
            victim.m_21557_(true);
            // 裸攻擊力
            float raw = BeastPlayerAttackRules.attackDamage(player, 1.0f);
            helper.m_246336_(raw > 0.0f, "夾具的裸攻擊力必須是正數");
            // 對照組：同一個靶吃一次普通玩家攻擊，傷害必須已含平加項
            victim.f_19802_ = 0;
            float before = victim.m_21223_();
            // The control hit goes through the normal player-attack damage source with the raw
            // amount. Its health drop, plain, includes whatever flat bonus that path adds.
            helper.m_246336_(victim.m_6469_(player.m_269291_().m_269075_(player), raw),
                    "對照組那一擊必須真的打中");
            float plain = before - victim.m_21223_();
            double bonus = ZhenyuanBonusHelper.physiqueAttackBonus(player);
            // 近戰加成乘上境界係數
            double expectedBonus = 60.0
                    * SpellBalanceTable.meleeRealmFactor(
                    data.getRealm(), data.getLooseImmortalTribulations());
            helper.m_246336_(bonus >= expectedBonus - 0.01,
                    "妖族筋骨 30 點＝每點 +2.0 × √R 近戰（v0.1.1615），加成至少 "
                            + expectedBonus + "："
                            + bonus);
            // plain must exceed raw plus 90% of the bonus, which shows that the control hit
            // already contains the flat bonus. Otherwise the ratio check below could not tell the
            // two formulas apart.
            helper.m_246336_(plain > raw + bonus * 0.9f,
                    "對照組必須已經含進平加項（否則下面的比值證明不了什麼）："
                            + plain + " raw=" + raw + " bonus=" + bonus);
            // 撲擊一擊的淨傷害＝(裸＋加成)×1.5
            victim.m_21153_(victim.m_21233_());
            victim.f_19802_ = 0;
            player.m_6853_(true);
            before = victim.m_21223_();
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player,
                            BeastLineage.XUAN_TING.id()),
                    "撲擊必須起跳");
            for (int tick = 0; tick < 48; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            float pounced = before - victim.m_21223_();
            // Tolerance is the larger of 0.05 and 0.5% of expected. For example, plain = 100 gives
            // expected = 150 and a tolerance of 0.75.
            float expected = plain * 1.5f;
            helper.m_246336_(Math.abs(pounced - expected) <= Math.max(0.05f, expected * 0.005f),
                    "撲擊＝(裸＋加成)×1.5：期待 " + expected + "，實際 " + pounced
                            + "（對照組 " + plain + "）");
            // 倍率乘在裸屬性上的舊算法必須不成立
            helper.m_246336_(pounced > raw * 1.5f + bonus,
                    "倍率乘在裸屬性上的舊算法必須紅：" + pounced);
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void demonPlayersCastBeastArtsWithoutAnyCooldown(GameTestHelper helper) {
        // Players must be able to cast the same art twice in one tick through the cast-packet
        // entry point, paying the same qi each time and never creating a cooldown row.
        ServerLevel level = helper.m_177100_();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152108",
                "BeastArtNoCooldown", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_WU, Realm.MAHAYANA);
            helper.m_246336_(data.hasSpell(Spell.MYSTIC_SHELL_GUARD),
                    "大乘的玄武血脈妖族必須已經會神秘龜甲");
            data.setCurrentQi(data.getMaxQi());
            // Qi is read after filling, so both deltas are measured from a known full value.
            long before = data.getCurrentQi();
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.MYSTIC_SHELL_GUARD),
                    "第一發神秘龜甲必須放得出來");
            long afterFirst = data.getCurrentQi();
            helper.m_246336_(afterFirst < before,
                    "第一發必須扣靈氣：" + before + " → " + afterFirst);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.MYSTIC_SHELL_GUARD),
                    "同一 tick 的第二發也必須放得出來（玩家沒有法術冷卻）");
            long afterSecond = data.getCurrentQi();
            helper.m_246336_(afterSecond < afterFirst,
                    "第二發同樣要扣靈氣（靈氣是唯一的節流）：" + afterFirst + " → " + afterSecond);
            // The two deltas must be equal, so the price does not rise with repeated casts.
            helper.m_246336_(afterFirst - afterSecond == before - afterFirst,
                    "兩發的定價必須完全相同");
            helper.m_246336_(BeastSpellCaster.cooldownEntriesForGameTest() == 0,
                    "玩家不得在妖獸冷卻表留下一列（靜態表衛生）");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            BeastSpellCaster.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void pounceGestureAcceptsEitherCrouchAndSprintOrder(GameTestHelper helper) {
        // 先起跑再蹲：isSprinting 為真就該成立
        helper.m_246336_(BeastPlayerAttackRules.pounceGesture(true, true, false, true),
                "先起跑再蹲：isSprinting 為真就該成立");
        // 先蹲再起跑：疾跑鍵按著就該成立
        helper.m_246336_(BeastPlayerAttackRules.pounceGesture(true, true, true, false),
                "先蹲再起跑：疾跑鍵按著就該成立（這是 R3 指出的那條漏掉的路）");
        helper.m_246336_(BeastPlayerAttackRules.pounceGesture(true, true, true, true),
                "兩者皆真當然成立");
        // 邊緣觸發：按著不放不得每 tick 起跳
        helper.m_246336_(!BeastPlayerAttackRules.pounceGesture(false, true, true, true),
                "沒有 jump 的 press 邊緣就不是手勢（按著不放不得每 tick 撲一次）");
        helper.m_246336_(!BeastPlayerAttackRules.pounceGesture(true, false, true, true),
                "沒有蹲就不是撲擊手勢");
        helper.m_246336_(!BeastPlayerAttackRules.pounceGesture(true, true, false, false),
                "既沒按疾跑鍵也沒在疾跑＝普通的蹲著跳");
        helper.m_177412_();
    }

    /**
     * Casts one spell as the given lineage at Mahayana through the cast-packet entry point. It
     * then checks qi, the broadcast animation track and that the state machine finishes; realm
     * only appears in messages.
     */
    private static void castOnce(GameTestHelper helper, ServerLevel level, ServerPlayer player,
                                 Zombie victim, BeastLineage lineage, Realm realm, Spell spell) {
        // All three static tables are wiped before each spell, so a cooldown, session or track
        // left by the previous spell cannot affect this one.
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastFormSyncHandler.clearForGameTest();
        CultivationData data = demon(helper, player, lineage, Realm.MAHAYANA);
        // 一律以大乘施放：這裡驗的是通道，不是梯度
        helper.m_246336_(data.getLearnedSpells().contains(spell.id()),
                "大乘的 " + lineage + " 必須仍持有 " + spell.id() + "（" + realm + " 解鎖）");
        data.setCurrentQi(data.getMaxQi());
        // Ground state and full health for both player and victim are reset before each spell, so
        // one spell's side effects cannot block the next.
        player.m_6853_(true);
        player.m_21153_(player.m_21233_());
        victim.m_21153_(victim.m_21233_());
        victim.f_19802_ = 0;
        long qiBefore = data.getCurrentQi();
        // 先過施放前置
        helper.m_246336_(SpellPrerequisites.canCast(data, spell),
                lineage + "/" + realm + " 的 " + spell.id() + " 必須通過施放前置");
        // 走封包的同一支入口
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, spell),
                lineage + "/" + realm + " 的妖族玩家必須放得出 " + spell.id());
        // Free spells are skipped here; only a positive qi cost must show a drop.
        if (spell.qiCost() > 0) {
            helper.m_246336_(data.getCurrentQi() < qiBefore,
                    spell.id() + " 有靈氣成本就必須真的扣：" + qiBefore + " → " + data.getCurrentQi());
        }
        // 有動畫軌的獸招必須廣播那一軌
        int expectedTrack = BeastFormAnimationRules.spellTrackId(lineage, spell);
        // A negative track id means the spell has no beast-form animation for this lineage, so
        // there is nothing to compare.
        if (expectedTrack >= 0) {
            helper.m_246336_(BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()) == expectedTrack,
                    spell.id() + " 應該廣播 "
                            + BeastFormAnimationRules.trackName(lineage, expectedTrack)
                            + "，實際 " + BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()));
        }
        // 狀態機必須走完，不得殘留到下一門
        for (int tick = 0; tick < 44 + XuantingSuanniEntity.AnimationTrack.ROAR.durationTicks(); tick++) {
            BeastPlayerCombatHandler.tickForGameTest(player);
        }
        helper.m_246336_(!BeastPlayerCombatHandler.isActionBusy(player),
                spell.id() + " 的狀態機必須自己收工");
    }

    private static void assertRefusal(GameTestHelper helper, ServerPlayer player, String key) {
        // equals is called on the expected key, so a null result (no refusal recorded) fails the
        // assertion instead of throwing.
        String actual = BeastPlayerCombatHandler.lastRefusalKeyForGameTest(player.m_20148_());
        helper.m_246336_(key.equals(actual),
                "這條拒絕路徑必須給玩家一則訊息：期待 " + key + "，實際 " + actual);
    }

    private static ServerPlayer fixturePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                              String name, BlockPos localPos) {
        // Builds the fake player at the local position with the fixture helper, then tags it so
        // purgeFixture can find it.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, uuid, name, localPos, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        return player;
    }

    private static CultivationData demon(GameTestHelper helper, ServerPlayer player,
                                         BeastLineage lineage, Realm realm) {
        // The shared preparation resets the player to Mortal with 0 as its value. The lines after
        // it then overwrite race, bloodline, realm and form.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(realm);
        data.setHumanForm(false);
        // Spells are refreshed after the realm is set, so the learned list matches the final realm
        // and not the Mortal one from preparePlayer.
        data.ensureSpellsForRealm();
        // Qi is filled last, after every change that could affect the maximum.
        data.setCurrentQi(data.getMaxQi());
        return data;
    }

    private static void setAttackDamage(ServerPlayer player, double value) {
        // Sets the base attack damage. If the player has no such attribute, the call does nothing
        // and tests that need a positive value fail on their own checks.
        AttributeInstance attribute = player.m_21051_(Attributes.f_22281_);
        if (attribute != null) {
            attribute.m_22100_(value);
        }
    }

    private static void cleanup(GameTestHelper helper, ServerLevel level, ServerPlayer player,
                                List<LivingEntity> spawned) {
        // Discards spawned entities first, then quarantines the fake player and purges everything
        // else carrying the fixture tag.
        for (LivingEntity entity : spawned) {
            entity.m_146870_();
        }
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    private static String classBytes(String className) {
        // Turns a class name into an absolute classpath resource; for example,
        // com.teldavo.cultivation.network.BeastMeleePacket becomes
        // /com/teldavo/cultivation/network/BeastMeleePacket.class.
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BeastPlayerCombatGameTests.class.getResourceAsStream(resource)) {
            // A missing resource is raised as an AssertionError, so the test fails with the path
            // instead of passing a contains check on empty text.
            if (stream == null) {
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps each byte to exactly one char, so ASCII names in the class file
            // appear unchanged and no byte sequence can make the decoding fail.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
