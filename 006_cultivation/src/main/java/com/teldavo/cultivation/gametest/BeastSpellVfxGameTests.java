/*
 * Game tests that pin the beast spell VFX layer from several sides. They replay each covered
 * program for a beast, a beast-form player, a human-form player and a demon NPC, then compare the
 * recorded step lists. They also check cast-origin sockets, scan the VFX package's reflected
 * signatures and compiled class bytes for names that must or must not appear, and round-trip the
 * network packet. Recording works by putting a BeastVfxRecorder in place with
 * installSinkForGameTest and restoring the production sink with resetSinkForGameTest in a finally
 * block, so a failed check does not leave the recorder installed. World tests share one fixture
 * flow: floor() purges old fixtures and lays a floor, spawn() and fixturePlayer() tag every entity
 * with TAG, and cleanup() discards, quarantines and purges them. Several handlers keep static
 * state, so tests clear it before casts, between iterations and in finally blocks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.MossJadeGuardHandler;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 妖獸神通特效（{@link BeastSpellVfx}）的 GameTest：妖獸、獸形／人形玩家與 NPC 施放同一門神通時
 * 必須跑同一份特效程式，特效層不得認識具體妖獸型別，封包與廣播名單也在這裡釘住。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastSpellVfxGameTests {

    /**
     * Every test names the same structure template and the same batch. The world tests then lay
     * their own floor on top of it with floor() before spawning anything.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "beastSpellVfxBatch";
    /**
     * Marker passed to GameTestEntityIsolationHooks.markFixture for every spawned entity and both
     * kinds of fixture player. It ties them to this class's fixture so purgeFixture can find them
     * again.
     */
    private static final String TAG = "teldavo_gametest:beast_spell_vfx_fixture";

    /**
     * Package that vfxPackageClasses lists. Only direct members are returned; classes in
     * subpackages are never scanned.
     */
    private static final String VFX_PACKAGE = "com.teldavo.cultivation.entity.beastvfx";

    /** 特效層簽章裡不得出現的具體妖獸實體型別。 */
    private static final Class<?>[] CONCRETE_BEASTS = {
            XuanGuiEntity.class,
            XuantingSuanniEntity.class,
            ShuangyaXuelangEntity.class,
            TaibeiLingheEntity.class,
            JinyuXuanhuangEntity.class,
            XuanyuanLongguiEntity.class,
            JiaorenEntity.class,
            QingxiaoYulinEntity.class
    };

    /**
     * Private constructor: the class only holds static test methods and static fixture helpers.
     */
    private BeastSpellVfxGameTests() {
    }

    /**
     * 不管施法的是獸體、獸形玩家、人形玩家還是 NPC，同一個神通的特效必須是同一份程式。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void beastAndPlayerAndNpcCastsEmitTheSameVfxProgram(GameTestHelper helper) {
        // Purges leftovers from earlier tests and lays the floor before any spawn, so every entity
        // below lands on the prepared layer.
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Two fixture players with distinct id suffixes and positions. One stays in beast form and
        // the other in human form, and both are prepared again for each spell's lineage inside the
        // loop.
        ServerPlayer beastFormPlayer = fixturePlayer(helper, level, "1525a1", "VfxBeastForm", new BlockPos(3, 2, 3));
        ServerPlayer humanFormPlayer = fixturePlayer(helper, level, "1525a2", "VfxHumanForm", new BlockPos(5, 2, 3));
        try {
            // The covered list drives the loop. The fixed count of 24 pins it, so adding or
            // removing a covered spell fails here until the number is changed as well.
            List<Spell> covered = BeastSpellVfx.coveredSpells();
            helper.m_246336_(covered.size() == 24,
                    "特效層必須恰好涵蓋 24 門妖獸／妖血神通，實際 " + covered.size() + "：" + covered);
            for (Spell spell : covered) {
                // owningLineage picks the bloodline whose beast, NPC and players are compared. A
                // spell missing from its switch falls to XUAN_TING.
                BeastLineage lineage = owningLineage(spell);
                // A fresh beast and a fresh NPC are spawned for each spell, two blocks apart, and
                // both are discarded at the end of the iteration.
                LivingEntity beast = spawnBeast(helper, level, lineage, new BlockPos(7, 2, 3), spawned);
                WanderingCultivatorEntity npc = spawnNpc(helper, level, lineage, new BlockPos(9, 2, 3), spawned);
                // demon() rebuilds each player's cultivation data for this lineage, so the
                // player's bloodline always matches the beast it is compared with.
                demon(helper, beastFormPlayer, lineage, /* humanForm */ false);
                demon(helper, humanFormPlayer, lineage, /* humanForm */ true);

                // A spell may map to several programs. Each one is recorded once per caster kind
                // with identical parameters from recordProgram, so any difference between the four
                // lists comes from the caster alone.
                for (BeastSpellVfx.Program program : BeastSpellVfx.programsOf(spell)) {
                    List<String> beastSteps = recordProgram(level, beast, program);
                    List<String> beastFormSteps = recordProgram(level, beastFormPlayer, program);
                    List<String> humanFormSteps = recordProgram(level, humanFormPlayer, program);
                    List<String> npcSteps = recordProgram(level, npc, program);

                    helper.m_246336_(beastSteps.equals(beastFormSteps),
                            spell.id() + "/" + program + "：獸形玩家與妖獸的特效程式不同\n"
                                    + "妖獸 " + beastSteps + "\n玩家 " + beastFormSteps);
                    helper.m_246336_(beastSteps.equals(humanFormSteps),
                            spell.id() + "/" + program + "：人形玩家與妖獸的特效程式不同\n"
                                    + "妖獸 " + beastSteps + "\n人形 " + humanFormSteps);
                    helper.m_246336_(beastSteps.equals(npcSteps),
                            spell.id() + "/" + program + "：NPC 與妖獸的特效程式不同\n"
                                    + "妖獸 " + beastSteps + "\nNPC  " + npcSteps);
                    // Four empty lists would also be equal to each other, so an empty beast list
                    // is rejected separately.
                    helper.m_246336_(!beastSteps.isEmpty(),
                            spell.id() + "/" + program + " 必須真的發出東西（空程式＝沒有特效）");
                }

                // After m_146870_, the beast and NPC are taken out of the tracking list so cleanup
                // does not visit them again. If a check throws mid-loop, they stay in the list and
                // cleanup handles them.
                beast.m_146870_();
                npc.m_146870_();
                spawned.remove(beast);
                spawned.remove(npc);
            }
            // Reached only after the loop has run through every covered spell without an
            // exception.
            helper.m_177412_();
        } finally {
            // Runs on every exit path, a failed check included. It discards the tracked entities
            // and quarantines both fixture players.
            cleanup(helper, level, spawned, beastFormPlayer, humanFormPlayer);
        }
    }

    /**
     * 發射點是唯一隨施法者而變的項：人形一律走通用 socket，獸形各有自己的 socket，
     * 而且同一狀態下查值是純函式。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void castOriginIsTheOnlyCasterDependentTerm(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        ServerPlayer player = fixturePlayer(helper, level, "1525b1", "VfxOrigin", new BlockPos(3, 2, 5));
        try {
            // For every lineage, including those with no dedicated beast in owningLineage,
            // socket(lineage, false) must return the shared HUMAN_FORM constant and
            // socket(lineage, true) must return anything else.
            for (BeastLineage lineage : BeastLineage.values()) {
                BeastCastGeometry.Socket beastForm = BeastCastGeometry.socket(lineage, true);
                BeastCastGeometry.Socket humanForm = BeastCastGeometry.socket(lineage, false);
                // The comparison is by reference, so a distinct Socket with equal values would
                // still fail this check.
                helper.m_246336_(humanForm == BeastCastGeometry.HUMAN_FORM,
                        lineage + " 的人形一律走通用嘴前 socket");
                helper.m_246336_(beastForm != BeastCastGeometry.HUMAN_FORM,
                        lineage + " 的獸形必須有自己的 socket（否則所有獸的嘴都在同一個地方）");
            }

            // The boss is posed with a yaw of 37.5, a pitch of -18 and the same 37.5 in f_20885_.
            // The socket math therefore runs on a turned, tilted body and not on the zero pose.
            XuantingSuanniEntity boss = spawn(helper, level, ModEntities.XUANTING_SUANNI.get(), new BlockPos(7, 2, 5), spawned);
            boss.m_146922_(37.5F);
            boss.m_146926_(-18.0F);
            boss.f_20885_ = 37.5F;
            // castOrigin for QUAKE_ROAR must give exactly the same vector as mouthPosition. equals
            // is used here, with no tolerance.
            Vec3 mouth = boss.mouthPosition();
            Vec3 geometry = BeastCastGeometry.castOrigin(boss, Spell.QUAKE_ROAR);
            helper.m_246336_(mouth.equals(geometry),
                    "狻猊的嘴必須仍然是同一個點：" + mouth + " vs " + geometry);

            // 嘴的高度不隨俯仰角變化。
            double flatY = geometry.f_82480_;
            // Pitch moves from -18 to -80 degrees. Only the Y component is compared, within 1e-9,
            // so any horizontal change caused by pitch is not checked here.
            boss.m_146926_(-80.0F);
            helper.m_246336_(Math.abs(BeastCastGeometry.castOrigin(boss, Spell.QUAKE_ROAR).f_82480_ - flatY) < 1e-9,
                    "狻猊的嘴高度不吃俯仰（壓平的 socket）");

            // 玩家：同一狀態下兩次查值必須一樣。
            demon(helper, player, BeastLineage.TAI_BEI, /* humanForm */ false);
            // Two calls with no state change in between must give equal vectors, so an origin that
            // varies from call to call fails here.
            Vec3 first = BeastCastGeometry.castOrigin(player, Spell.MOSS_SEED_ENTANGLE);
            Vec3 second = BeastCastGeometry.castOrigin(player, Spell.MOSS_SEED_ENTANGLE);
            helper.m_246336_(first.equals(second), "發射點必須是純函式：" + first + " vs " + second);

            // 獸形與人形的額頭花苞是兩個不同的點。
            Vec3 beastFormOrigin = BeastCastGeometry.castOrigin(player, Spell.MOSS_SEED_ENTANGLE);
            // The second demon() call repeats the first one with only the form flag changed. A
            // different origin therefore shows that the form alone picks the socket.
            demon(helper, player, BeastLineage.TAI_BEI, /* humanForm */ true);
            Vec3 humanFormOrigin = BeastCastGeometry.castOrigin(player, Spell.MOSS_SEED_ENTANGLE);
            helper.m_246336_(!beastFormOrigin.equals(humanFormOrigin),
                    "化形前後的額頭花苞不可能在同一個點：" + beastFormOrigin);
            helper.m_177412_();
        } finally {
            // Only the one fixture player exists here, so it is the only player passed to cleanup.
            cleanup(helper, level, spawned, player);
        }
    }

    /**
     * 掃整套特效簽章（方法／建構子／欄位的參數與回傳型別，含陣列元素型別）——
     * 任一處出現具體妖獸實體型別就判失敗。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void noBeastSpellVfxSignatureTakesAConcreteBeastType(GameTestHelper helper) {
        // The minimum of three classes guards the scan itself. A scan that found nothing would let
        // the violation loop pass with nothing checked.
        Set<String> classes = vfxPackageClasses();
        helper.m_246336_(classes.size() >= 3,
                "特效套件掃描必須找到至少三個類別（實際 " + classes.size() + "）：" + classes);

        // Banned types are matched by their binary names taken from CONCRETE_BEASTS, not by Class
        // identity.
        Set<String> banned = new HashSet<>();
        for (Class<?> beast : CONCRETE_BEASTS) {
            banned.add(beast.getName());
        }
        List<String> violations = new ArrayList<>();
        for (String name : classes) {
            Class<?> type;
            try {
                // Passing false for initialize loads each class without running its static
                // initializers, so the scan itself does not trigger static setup.
                type = Class.forName(name, /* initialize */ false, BeastSpellVfx.class.getClassLoader());
            } catch (ClassNotFoundException exception) {
                // A class that the scan listed but that cannot be loaded fails the test instead of
                // being skipped.
                throw new AssertionError("特效套件裡有載不起來的類別：" + name, exception);
            }
            // The getDeclared accessors include private members but not inherited ones. Return
            // types, method and constructor parameters and field types all go through check.
            for (Method method : type.getDeclaredMethods()) {
                check(violations, banned, name + "#" + method.getName(), method.getReturnType());
                for (Class<?> parameter : method.getParameterTypes()) {
                    check(violations, banned, name + "#" + method.getName(), parameter);
                }
            }
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                for (Class<?> parameter : constructor.getParameterTypes()) {
                    check(violations, banned, name + "#<init>", parameter);
                }
            }
            for (Field field : type.getDeclaredFields()) {
                check(violations, banned, name + "." + field.getName(), field.getType());
            }
        }
        // Every violation is collected first and then reported together, joined in a single
        // message.
        helper.m_246336_(violations.isEmpty(),
                "特效層不得認識任何具體妖獸實體型別：" + String.join(", ", violations));
        helper.m_177412_();
    }

    /**
     * 人形的妖血施法者放霜嗥時，仍要跑完整的蓄力特效程式並有看得見的動作。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void humanFormDemonBloodCasterStillGetsFullVfx(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        ServerPlayer player = fixturePlayer(helper, level, "1525d1", "VfxHumanHowl", new BlockPos(3, 2, 7));
        // FrostHowlHandler keeps static state. It is cleared here and again in the finally block,
        // so this test neither inherits state from other tests nor leaves any behind.
        FrostHowlHandler.clearForGameTest();
        try {
            // The player is a human-form SHUANG_YA demon. FROST_HOWL is then learned and enabled,
            // and qi is refilled after ensureSpellsForRealm, to set up the cast's preconditions.
            CultivationData data = demon(helper, player, BeastLineage.SHUANG_YA, /* humanForm */ true);
            data.learnSpell(Spell.FROST_HOWL);
            data.setSpellEnabled(Spell.FROST_HOWL, true);
            data.setCurrentQi(data.getMaxQi());

            // 人形施放：錄下實際發出的步驟，而不只是看回傳值。
            BeastVfxRecorder recorder = new BeastVfxRecorder();
            // The recorder is installed only around startPlayer, so only the steps emitted by that
            // call are captured. The finally block restores the production sink even if the call
            // throws.
            BeastSpellVfx.installSinkForGameTest(recorder);
            boolean started;
            try {
                started = FrostHowlHandler.startPlayer(player);
            } finally {
                BeastSpellVfx.resetSinkForGameTest();
            }
            helper.m_246336_(started, "人形的半妖必須放得出霜嗥（妖血法術，人形也能放）");

            // The expected list is built from the program table itself. Each SHUANG_YA step is
            // described with 0 as the last argument, then a trailing broadcast marker is added,
            // because FROST_HOWL_CHARGE is one of the broadcasting programs.
            List<String> humanSteps = recorder.steps();
            List<String> expected = new ArrayList<>();
            for (BeastSpellVfx.Step step : BeastSpellVfx.steps(BeastSpellVfx.Program.FROST_HOWL_CHARGE, BeastLineage.SHUANG_YA)) {
                expected.add(BeastSpellVfx.describe(BeastSpellVfx.Program.FROST_HOWL_CHARGE, step, 0));
            }
            expected.add(BeastSpellVfx.Program.FROST_HOWL_CHARGE.name() + "|broadcast");
            helper.m_246336_(humanSteps.equals(expected),
                    "人形施放必須跑完整的蓄力程式：\n實際 " + humanSteps + "\n期待 " + expected);

            // 人形施放要觸發原版揮手。
            BeastPlayerCombatHandler.onPlayerSpellCast(player, Spell.FROST_HOWL);
            // Either f_20911_ being set or a positive f_20913_ counts as a visible action, so the
            // check accepts whichever one the combat handler leaves.
            helper.m_246336_(player.f_20911_ || player.f_20913_ > 0,
                    "人形施放要有一個看得見的動作（原版揮手）");
            helper.m_177412_();
        } finally {
            // The handler is cleared and the sink is reset here once more, so a failed check
            // partway through does not leak state into later tests.
            FrostHowlHandler.clearForGameTest();
            BeastSpellVfx.resetSinkForGameTest();
            cleanup(helper, level, spawned, player);
        }
    }

    /**
     * NPC 透過共用的施法器放每一門妖血主動神通：名單、血脈閘、成本由交易層扣、冷卻。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void npcCastsEveryDemonBloodArtThroughTheSharedCaster(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Shared caster cooldowns and the per-lineage static state are cleared first, so the
        // cooldown row count starts from a known baseline.
        BeastSpellCaster.clearForGameTest();
        FrostHowlHandler.clearForGameTest();
        JinyuDivineArts.clearForGameTest();
        XuanyuanDivineArts.clearForGameTest();
        JiaorenDivineArts.clearForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        try {
            // EnumMap iterates in Spell declaration order, so the loop runs in a fixed order. Its
            // key set must equal BEAST_ART_SUPPORTED exactly, so any missing or extra entry fails.
            Map<Spell, BeastLineage> arts = new EnumMap<>(Spell.class);
            arts.put(Spell.FROST_HOWL, BeastLineage.SHUANG_YA);
            arts.put(Spell.MOSS_SEED_ENTANGLE, BeastLineage.TAI_BEI);
            arts.put(Spell.XUANYU_THUNDER_CALL, BeastLineage.XUAN_TING);
            arts.put(Spell.EMBER_BURST, BeastLineage.JIN_YU);
            arts.put(Spell.FIRE_RAIN, BeastLineage.JIN_YU);
            arts.put(Spell.TIDAL_BURST, BeastLineage.XUAN_YUAN);
            arts.put(Spell.MOUNTAIN_SEAL, BeastLineage.XUAN_YUAN);
            arts.put(Spell.JADE_LANCES, BeastLineage.XUAN_YUAN);
            arts.put(Spell.CANGLAN_TORRENT, BeastLineage.JIAO_REN);
            arts.put(Spell.MOONTIDE_VEIL, BeastLineage.JIAO_REN);
            arts.put(Spell.JIAOZHU_TEARS, BeastLineage.JIAO_REN);
            arts.put(Spell.QINGXIAO_HOWL, BeastLineage.QINGXIAO_YULIN);
            arts.put(Spell.YULIN_HALO, BeastLineage.QINGXIAO_YULIN);
            arts.put(Spell.TAYUN_QUAKE, BeastLineage.QINGXIAO_YULIN);
            helper.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED.equals(arts.keySet()),
                    "NPC 可施放的妖血主動神通表漂移了：" + NpcSpellCaster.BEAST_ART_SUPPORTED);

            for (Map.Entry<Spell, BeastLineage> entry : arts.entrySet()) {
                Spell spell = entry.getKey();
                // Each art is checked against three separate lists: SUPPORTED, its
                // NpcCombatCoverage mode, and the learnability gate for DEMON against HUMAN, with
                // true as the third argument.
                helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(spell),
                        spell.id() + " 必須進 SUPPORTED，否則 AI 永遠選不到它");
                helper.m_246336_(NpcCombatCoverage.spellRegistration(spell).mode()
                        == NpcCombatCoverage.SpellMode.SUPPORTED, spell.id() + " 的 NpcCombatCoverage 分類必須是 SUPPORTED（已同構）");
                helper.m_246336_(NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true),
                        spell.id() + " 必須是妖族 NPC 學得到的（血脈閘）");
                helper.m_246336_(!NpcSpellCaster.isLearnableByNpc(spell, Race.HUMAN, true),
                        spell.id() + " 人族 NPC 永遠學不到（血脈閘 fail-closed）");

                // A new NPC of the art's lineage and a zombie victim are spawned for each spell,
                // and both are removed at the end of the iteration.
                WanderingCultivatorEntity npc = spawnNpc(helper, level, entry.getValue(), new BlockPos(5, 2, 9), spawned);
                Zombie victim = spawn(
                        helper, level, EntityType.f_20501_, new BlockPos(9, 2, 9), spawned);
                // 受害者先打 NPC 一下，再把它設成 NPC 的目標。
                npc.m_6469_(level.m_269111_().m_269333_(victim), 1.0F);
                npc.m_6710_(victim);
                // Fixture precondition: if the target did not stick, a later cast failure would
                // say nothing about the caster.
                helper.m_246336_(npc.m_5448_() == victim,
                        spell.id() + "：夾具前提——NPC 必須真的鎖得住這個目標");
                npc.forceLearnSpellForGameTest(spell);
                helper.m_246336_(NpcSpellCaster.knows(npc, spell),
                        spell.id() + " 的知識必須寫進 NPC 的法術欄");

                // NpcBeastCombatant.of wraps the NPC. The wrapper's lineage must match the map
                // entry, and its known spells and qi must come from the NPC itself.
                NpcBeastCombatant beast = NpcBeastCombatant.of(npc);
                helper.m_246336_(beast != null && beast.beastLineage() == entry.getValue(),
                        spell.id() + "：有血脈的散修必須包得起 NpcBeastCombatant");
                // The wrapper's qi is compared with the NPC's qi cast to int.
                helper.m_246336_(beast.knowsSpell(spell) && beast.getCurrentQi() == (int) npc.getCurrentQi(),
                        "適配器讀的是 NPC 自己的知識與靈氣，不是另一份快照");

                // Qi is topped up by its maximum before the baseline is read, so the check that
                // nothing was deducted starts from a full pool.
                npc.addQi(npc.getMaxQi());
                long qiBefore = npc.getCurrentQi();
                // Cooldown rows are counted before the cast. A larger count afterwards shows the
                // cast registered a cooldown entry.
                int cooldownRowsBefore = BeastSpellCaster.cooldownEntriesForGameTest();
                // The NPC's own cost goes into castBeastArt. Qi must stay unchanged, because
                // deduction belongs to the transaction layer, yet the cost must be above zero so
                // that layer has something to take.
                long npcCost = NpcSpellCaster.spellCostForCast(npc, spell);
                helper.m_246336_(qiBefore >= npcCost,
                        spell.id() + "：夾具前提——NPC 的靈氣必須付得起自己的折價成本（" + qiBefore + " < " + npcCost + "）");
                helper.m_246336_(NpcSpellCaster.castBeastArt(npc, spell, npcCost),
                        spell.id() + "：妖族散修必須真的放得出來");
                helper.m_246336_(npc.getCurrentQi() == qiBefore,
                        spell.id() + "：效果層不得自己扣氣（" + qiBefore + " → " + npc.getCurrentQi()
                                + "），扣氣是交易層的事");
                helper.m_246336_(npcCost > 0L,
                        spell.id() + " 的 NPC 目錄成本必須 > 0，交易層才有東西可扣：" + npcCost);
                helper.m_246336_(BeastSpellCaster.cooldownEntriesForGameTest() > cooldownRowsBefore,
                        spell.id() + "：NPC 有冷卻（服主鐵律：只有玩家沒有）");
                // An immediate second cast at the same cost must return false, blocked by the
                // cooldown just recorded.
                helper.m_246336_(!NpcSpellCaster.castBeastArt(npc, spell, npcCost),
                        spell.id() + "：同一 tick 的第二發必須被冷卻擋下");

                npc.m_146870_();
                victim.m_146870_();
                spawned.remove(npc);
                spawned.remove(victim);
                // Clearing here resets cooldowns, so the next spell's first cast is not blocked
                // and its row count starts fresh.
                BeastSpellCaster.clearForGameTest();
                FrostHowlHandler.clearForGameTest();
                JinyuDivineArts.clearForGameTest();
                XuanyuanDivineArts.clearForGameTest();
                JiaorenDivineArts.clearForGameTest();
            }
            helper.m_177412_();
        } finally {
            BeastSpellCaster.clearForGameTest();
            FrostHowlHandler.clearForGameTest();
            JinyuDivineArts.clearForGameTest();
            XuanyuanDivineArts.clearForGameTest();
            JiaorenDivineArts.clearForGameTest();
            cleanup(helper, level, spawned);
        }
    }

    /**
     * 每一門妖獸神通恰好宣告一次自己的特效節點，涵蓋範圍對得上 Spell 的旗標，
     * 時序等於 BOSS 的常數。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void everyBeastArtDeclaresItsVfxProgramExactlyOnce(GameTestHelper helper) {
        // LinkedHashSet keeps claim order for the message. add returns false on a repeat, which
        // flags a program claimed by two spells.
        Set<BeastSpellVfx.Program> claimed = new LinkedHashSet<>();
        List<Spell> covered = BeastSpellVfx.coveredSpells();
        for (Spell spell : covered) {
            List<BeastSpellVfx.Program> programs = BeastSpellVfx.programsOf(spell);
            helper.m_246336_(!programs.isEmpty(), spell.id() + " 必須至少有一個特效節點");
            for (BeastSpellVfx.Program program : programs) {
                helper.m_246336_(claimed.add(program),
                        program + " 被兩門神通同時宣告：" + spell.id());
            }
        }
        // Together with the duplicate check, a matching size means each Program constant is
        // claimed by exactly one covered spell.
        helper.m_246336_(claimed.size() == BeastSpellVfx.Program.values().length,
                "每個節點都必須屬於某一門神通，未認領的：" + leftOver(claimed));

        // 反向：涵蓋範圍必須正好等於妖獸／妖血旗標（變身除外）。
        for (Spell spell : Spell.values()) {
            // DEMON_TRANSFORMATION is left out of the expected coverage. Every other flagged spell
            // must be covered, and no unflagged spell may be.
            boolean beastArt = spell.isBeastOrDemonBloodExclusive() && spell != Spell.DEMON_TRANSFORMATION;
            helper.m_246336_(beastArt == covered.contains(spell),
                    spell.id() + "：特效層的涵蓋範圍與 Spell 的妖獸／妖血旗標對不上");
        }

        // 時序必須等於 BOSS 的常數。
        BeastSpellVfx.Schedule thunder = BeastSpellVfx.schedule(Spell.XUANYU_THUNDER_CALL);
        // A null Schedule counts as a failure. The three numbers pinned are windup ticks, interval
        // ticks and shot count.
        helper.m_246336_(thunder != null
                        && thunder.windupTicks() == 10 && thunder.intervalTicks() == 3 && thunder.shots() == 12,
                "玄玉引雷的時序必須等於 BOSS 的常數（12 道／間隔 3／前搖 10）：" + thunder);
        BeastSpellVfx.Schedule roar = BeastSpellVfx.schedule(Spell.QUAKE_ROAR);
        helper.m_246336_(roar != null && roar.windupTicks() == 6 && roar.intervalTicks() == 12 && roar.shots() == 3,
                "震吼的時序必須等於 BOSS 的常數：" + roar);
        BeastSpellVfx.Schedule seed = BeastSpellVfx.schedule(Spell.MOSS_SEED_ENTANGLE);
        // Only the windup of MOSS_SEED_ENTANGLE is pinned; its interval and shot count are left
        // unchecked.
        helper.m_246336_(seed != null && seed.windupTicks() == 12,
                "苔種的 12 tick 前搖是玩家與 NPC 現在也要走的那一段：" + seed);
        helper.m_177412_();
    }

    /**
     * 每個音符宣告自己的音量條與發聲位置；玩家版不多出粒子；
     * LevelSink 不用 isSilent 早退。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void beastVfxNotesDeclareTheirOwnSoundSourceAndDropTheExtraPuffs(GameTestHelper helper) {
        // 1. 每個音符都清楚說自己的音量條，而且就是下面列的那一條。
        Map<BeastSpellVfx.Program, SoundSource> expected = new EnumMap<>(BeastSpellVfx.Program.class);
        // Every program defaults to NEUTRAL, and then the six listed programs are overridden to
        // HOSTILE. The map thus states the expected source for every program.
        for (BeastSpellVfx.Program program : BeastSpellVfx.Program.values()) {
            expected.put(program, SoundSource.NEUTRAL);
        }
        for (BeastSpellVfx.Program program : List.of(
                BeastSpellVfx.Program.FROST_HOWL_CHARGE,
                BeastSpellVfx.Program.FROST_HOWL_RELEASE,
                BeastSpellVfx.Program.XUANYU_THUNDER_CALL_OPEN,
                BeastSpellVfx.Program.XUANYU_JADE_ARMOR_TRIGGER,
                BeastSpellVfx.Program.XUANYU_JADE_ARMOR_END,
                BeastSpellVfx.Program.QUAKE_ROAR_WAVE)) {
            expected.put(program, SoundSource.HOSTILE); // 只有這幾條走敵意聲道。
        }
        // Notes are checked for every pairing of program and lineage, because steps() takes a
        // lineage and its result may differ by bloodline.
        int notes = 0;
        for (BeastSpellVfx.Program program : BeastSpellVfx.Program.values()) {
            for (BeastLineage lineage : BeastLineage.values()) {
                for (BeastSpellVfx.Step step : BeastSpellVfx.steps(program, lineage)) {
                    if (step instanceof BeastSpellVfx.Note note) {
                        notes++;
                        helper.m_246336_(note.source() == expected.get(program),
                                program + " 的音量條必須沿用舊值 " + expected.get(program) + "，實際 " + note.source());
                    }
                }
            }
        }
        // A count of zero would mean the loop checked nothing, so that case fails instead of
        // passing with nothing scanned.
        helper.m_246336_(notes > 0, "程式表必須真的有音（掃不到音＝這條 gate 是空的）");

        // 2. 發聲位置：施法者、施法者所在方塊中心，或程式自己的位置。
        for (BeastSpellVfx.Program program : BeastSpellVfx.Program.values()) {
            // Origins are checked only on XUAN_TING steps. Programs not named in this switch
            // default to PROGRAM.
            BeastSpellVfx.NoteOrigin origin = switch (program) {
                case RIVING_PEAK_HIT, THUNDER_POUNCE_HIT -> BeastSpellVfx.NoteOrigin.CASTER;
                case FROST_HOWL_CHARGE, FROST_HOWL_RELEASE ->
                        BeastSpellVfx.NoteOrigin.CASTER_BLOCK_CENTRE;
                default -> BeastSpellVfx.NoteOrigin.PROGRAM;
            };
            for (BeastSpellVfx.Step step : BeastSpellVfx.steps(program, BeastLineage.XUAN_TING)) {
                if (step instanceof BeastSpellVfx.Note note) {
                    helper.m_246336_(note.at() == origin,
                            program + " 的發聲位置必須是 " + origin + "，實際 " + note.at());
                }
            }
        }

        // 3. 撲擊起跳只剩一顆音，琥瞳覓息只剩一團粒子。
        List<BeastSpellVfx.Step> leap = BeastSpellVfx.steps(BeastSpellVfx.Program.THUNDER_POUNCE_LEAP, BeastLineage.XUAN_TING);
        // THUNDER_POUNCE_LEAP must consist of a single Note and nothing else.
        helper.m_246336_(leap.size() == 1 && leap.get(0) instanceof BeastSpellVfx.Note,
                "撲擊起跳只能有一顆音（14 顆 CLOUD 是玩家版多出來的）：" + leap);
        List<BeastSpellVfx.Step> forage = BeastSpellVfx.steps(BeastSpellVfx.Program.AMBER_EYE_SEEK_FORAGE, BeastLineage.TAI_BEI);
        // Only Puff steps are counted here; other step kinds in the forage program are allowed.
        long puffs = forage.stream().filter(s -> s instanceof BeastSpellVfx.Puff).count();
        helper.m_246336_(puffs == 1, "琥瞳覓息只能有一團粒子（琥珀塵是玩家版多出來的）：" + forage);
        for (BeastSpellVfx.Step step : forage) {
            if (step instanceof BeastSpellVfx.Puff puff) {
                // particleId must give the registry id string. The single puff must be the
                // composter particle with a count of 10.
                helper.m_246336_(BeastSpellVfx.particleId(puff.particle()).equals("minecraft:composter") && puff.count() == 10,
                        "琥瞳覓息留下的那一團必須逐位元等於妖獸舊值（COMPOSTER 10）：" + puff);
            }
        }

        // 4. 摘要裡要看得到音量條與發聲位置。
        String described = BeastSpellVfx.describe(
                BeastSpellVfx.Program.FROST_HOWL_RELEASE,
                BeastSpellVfx.steps(BeastSpellVfx.Program.FROST_HOWL_RELEASE, BeastLineage.SHUANG_YA).get(0), 0);
        // The expected texts match what sections 1 and 2 require for FROST_HOWL_RELEASE: HOSTILE
        // as source and CASTER_BLOCK_CENTRE as origin.
        helper.m_246336_(described.contains("HOSTILE") && described.contains("CASTER_BLOCK_CENTRE"),
                "describe() 必須把音量條與發聲位置寫進摘要：" + described);

        // 5. LevelSink 的位元組裡不得再引用 isSilent。
        helper.m_246336_(!classBytes(BeastSpellVfx.class.getName() + "$LevelSink").contains("isSilent"),
                "LevelSink 不得再用 isSilent 早退（原版 level.playSound 本來就不看它）");
        helper.m_177412_();
    }

    /**
     * 只有 client 端有消費者在讀的節點才廣播；ServerStopped 會把注入的 sink 換回 production。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void beastVfxBroadcastsOnlyWhereAClientConsumerReadsThem(GameTestHelper helper)
            throws ReflectiveOperationException {
        // 鎖住實際廣播的節點集合。
        Set<BeastSpellVfx.Program> broadcasting = new LinkedHashSet<>();
        // Broadcasting programs are gathered from each Program's broadcast() flag. The set must
        // equal the listed nine exactly, so an extra or missing one fails.
        for (BeastSpellVfx.Program program : BeastSpellVfx.Program.values()) {
            if (program.broadcast()) {
                broadcasting.add(program);
            }
        }
        helper.m_246336_(broadcasting.equals(Set.of(
                BeastSpellVfx.Program.FROST_HOWL_CHARGE,
                BeastSpellVfx.Program.FROST_HOWL_RELEASE,
                BeastSpellVfx.Program.TIDAL_BURST_CAST,
                BeastSpellVfx.Program.MOUNTAIN_SEAL_CAST,
                BeastSpellVfx.Program.CANGLAN_TORRENT_CAST,
                BeastSpellVfx.Program.MOONTIDE_VEIL_CAST,
                BeastSpellVfx.Program.QINGXIAO_HOWL_CAST,
                BeastSpellVfx.Program.YULIN_HALO_CAST,
                BeastSpellVfx.Program.TAYUN_QUAKE_CAST)),
                "每一個廣播的節點都必須有 client 消費者，其餘一律不廣播："
                        + broadcasting);

        // 青霄：client 播放器要呼叫 renderer，封包要指到播放器。
        String yulinClient = classBytes(
                "com.teldavo.cultivation.client.QingxiaoYulinArtClientEffects");
        // classBytes gives the class file as Latin-1 text, so contains finds names in the constant
        // pool. A simple renderer name also matches inside a longer qualified name.
        helper.m_246336_(yulinClient.contains("QingxiaoYulinArtEffectRenderer"),
                "青霄的 client 播放器必須真的呼叫本批自製的 renderer");
        // Packet references are matched in slash form, because class files store class references
        // as internal names with slashes.
        helper.m_246336_(classBytes(
                        "com.teldavo.cultivation.network.BeastSpellVfxPacket")
                        .contains("com/teldavo/cultivation/client/QingxiaoYulinArtClientEffects"),
                "封包必須透過 DistExecutor 指到青霄的 client 消費者");

        // 鮫人：兩支 renderer。
        String jiaorenClient = classBytes(
                "com.teldavo.cultivation.client.JiaorenArtClientEffects");
        helper.m_246336_(jiaorenClient.contains("CanglanTorrentEffectRenderer")
                        && jiaorenClient.contains("MoontideVeilEffectRenderer"),
                "鮫人的 client 播放器必須真的呼叫本批自製的兩支 renderer");
        helper.m_246336_(classBytes(
                        "com.teldavo.cultivation.network.BeastSpellVfxPacket")
                        .contains("com/teldavo/cultivation/client/JiaorenArtClientEffects"),
                "封包必須透過 DistExecutor 指到鮫人的 client 消費者");

        // 玄淵：兩支 renderer。
        String longguiClient = classBytes(
                "com.teldavo.cultivation.client.XuanyuanArtClientEffects");
        helper.m_246336_(longguiClient.contains("TidalBurstEffectRenderer")
                        && longguiClient.contains("MountainSealEffectRenderer"),
                "玄淵的 client 播放器必須真的呼叫 L1 那兩支 renderer");
        helper.m_246336_(classBytes(
                        "com.teldavo.cultivation.network.BeastSpellVfxPacket")
                        .contains("com/teldavo/cultivation/client/XuanyuanArtClientEffects"),
                "封包必須透過 DistExecutor 指到那個 client 消費者");

        // 霜嗥視覺從共用的 socket 表取嘴。
        String frostClient = classBytes(
                "com.teldavo.cultivation.client.FrostHowlClientEffects");
        // The frost howl client must reference the shared socket registry class by its internal
        // name.
        helper.m_246336_(frostClient.contains("com/teldavo/cultivation/client/BeastCastSocketRegistry"),
                "霜嗥視覺必須從共用的 socket 表取嘴，不得自己再存一份 MOUTHS");

        String registry = classBytes(
                "com.teldavo.cultivation.client.BeastCastSocketRegistry");
        // This check is the reverse: the registry's class bytes must not contain the text
        // lastProgram anywhere.
        helper.m_246336_(!registry.contains("lastProgram"),
                "沒有 client 消費者的 lastProgram 必須整個移除，而不是留著假裝在用");

        // The static sink field is read by reflection to see which sink is really installed.
        // get(null) works because the field is static.
        Field sinkField = BeastSpellVfx.class.getDeclaredField("sink");
        sinkField.setAccessible(true);
        BeastVfxRecorder recorder = new BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(recorder);
        try {
            // Fixture check: installSinkForGameTest must really have replaced the field before the
            // reset path is tested.
            helper.m_246336_(sinkField.get(null) == recorder,
                    "夾具前提：recorder 真的裝上去了");
            // onServerStopped is called directly with a null event. Afterwards the field must hold
            // the very instance that levelSink() returns.
            BeastSpellVfx.onServerStopped(null);
            helper.m_246336_(sinkField.get(null) == BeastSpellVfx.levelSink(),
                    "ServerStopped 必須把注入的 recorder 換回 production 發射器，實際 " + sinkField.get(null));
        } finally {
            // The sink is reset whatever happens, so a failed check does not leave the recorder
            // installed.
            BeastSpellVfx.resetSinkForGameTest();
        }
        helper.m_177412_();
    }

    /**
     * 封包往返後，正常欄位原樣保留；非有限的發射點、方向與純量，以及零長度方向，
     * 都被清成安全預設值；未知節點 ordinal 解析成 null。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 120
    )
    public static void beastSpellVfxPacketRejectsNonFiniteFieldsAndZeroDirections(GameTestHelper helper) {
        // 正常值必須原樣往返。
        BeastSpellVfxPacket good = roundTripVfx(new BeastSpellVfxPacket(
                7, BeastSpellVfx.Program.FROST_HOWL_RELEASE.ordinal(),
                new Vec3(1.0, 2.0, 3.0), new Vec3(0, 0, 2), 4.5F, 2));
        // Caster id, origin and variant must come back unchanged, and the float scalar must match
        // within 1e-6.
        helper.m_246336_(good.casterId() == 7 && good.origin().equals(new Vec3(1, 2, 3))
                        && good.variant() == 2 && Math.abs(good.scalar() - 4.5F) < 1.0e-6F,
                "正常欄位必須原樣往返：" + good);
        // The direction is sent as (0, 0, 2) and must come back with m_82553_ equal to 1 within
        // 1e-6, so the wire format normalises it to (0, 0, 1).
        helper.m_246336_(Math.abs(good.direction().m_82553_() - 1.0) < 1.0e-6,
                "方向必須是單位向量：" + good.direction());

        // NaN／Infinity 鋪滿所有浮點欄位。
        BeastSpellVfxPacket poisoned = roundTripVfx(new BeastSpellVfxPacket(
                7, 0, new Vec3(Double.NaN, 2, Double.POSITIVE_INFINITY),
                new Vec3(Double.NaN, 0, 0), Float.NaN, 0));
        // One NaN and one infinite component must reset the whole origin to Vec3.f_82478_, not
        // only the bad components.
        helper.m_246336_(poisoned.origin().equals(Vec3.f_82478_),
                "非有限的發射點必須被夾成原點：" + poisoned.origin());
        // A direction with a NaN component must fall back to (0, 0, 1).
        helper.m_246336_(poisoned.direction().equals(new Vec3(0, 0, 1)),
                "非有限的方向必須退回 +Z：" + poisoned.direction());
        helper.m_246336_(poisoned.scalar() == 0.0F, "非有限的純量必須夾成 0：" + poisoned.scalar());

        // 零長度方向無法正規化，必須有保底值。
        BeastSpellVfxPacket zeroed = roundTripVfx(new BeastSpellVfxPacket(
                7, 0, Vec3.f_82478_, Vec3.f_82478_, 0.0F, 0));
        // Both origin and direction are sent as Vec3.f_82478_. Only the direction is checked here,
        // and it must come back as (0, 0, 1).
        helper.m_246336_(zeroed.direction().equals(new Vec3(0, 0, 1)),
                "零長度的方向必須退回 +Z，不得留下一個不能正規化的向量：" + zeroed.direction());

        // 未知 ordinal 解析成 null，不丟例外。
        helper.m_246336_(new BeastSpellVfxPacket(1, 9999, Vec3.f_82478_,
                new Vec3(0, 0, 1), 0.0F, 0).resolveProgram() == null,
                "未知節點 ordinal 必須回 null 而不是丟例外");
        helper.m_177412_();
    }

    /**
     * 妖獸端開施種頻道時跑共用的 MOSS_SEED_WINDUP；玄龜不覆寫 playSpellAnimation，
     * 其控制器也沒有 playSpellTrack。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void beastSeedCastPlaysTheSharedWindupAndTheTurtleCastsWithoutAnAnimation(GameTestHelper helper)
            throws ReflectiveOperationException {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            // spawnBeast returns a LivingEntity. The cast holds because TAI_BEI maps to
            // TAIBEI_LINGHE.
            TaibeiLingheEntity linghe = (TaibeiLingheEntity) spawnBeast(helper, level, BeastLineage.TAI_BEI, new BlockPos(3, 2, 3), spawned);
            LivingEntity victim = spawn(helper, level, EntityType.f_20501_, new BlockPos(6, 2, 3), spawned);
            // The victim is set as the target before the seed cast begins.
            linghe.m_6710_(victim);

            BeastVfxRecorder recorder = new BeastVfxRecorder();
            // Recording covers only beginSeedCastForGameTest. The expected list is just
            // MOSS_SEED_WINDUP's steps with no broadcast marker, and MOSS_SEED_WINDUP is not in
            // the broadcasting set.
            BeastSpellVfx.installSinkForGameTest(recorder);
            boolean opened;
            try {
                opened = linghe.beginSeedCastForGameTest(victim);
            } finally {
                BeastSpellVfx.resetSinkForGameTest();
            }
            helper.m_246336_(opened, "靈貉必須開得起施種頻道（夾具前提）");
            // 妖獸端開頻道那一刻必須跑同一個 MOSS_SEED_WINDUP。
            List<String> expected = new ArrayList<>();
            for (BeastSpellVfx.Step step : BeastSpellVfx.steps(BeastSpellVfx.Program.MOSS_SEED_WINDUP, BeastLineage.TAI_BEI)) {
                expected.add(BeastSpellVfx.describe(BeastSpellVfx.Program.MOSS_SEED_WINDUP, step, 0));
            }
            helper.m_246336_(recorder.steps().equals(expected),
                    "妖獸端開頻道那一刻必須跑同一個 MOSS_SEED_WINDUP：期望 " + expected + "，實際 " + recorder.steps());

            // 玄龜不得宣告自己的 playSpellAnimation。
            boolean overridden;
            // getDeclaredMethod only finds methods declared on XuanGuiEntity itself, so an
            // inherited playSpellAnimation does not count. NoSuchMethodException means there is no
            // override.
            try {
                XuanGuiEntity.class.getDeclaredMethod("playSpellAnimation", Spell.class);
                overridden = true;
            } catch (NoSuchMethodException expectedMissing) {
                overridden = false;
            }
            helper.m_246336_(!overridden, "玄龜不得覆寫 playSpellAnimation（縮殼／出殼＝免傷姿態，借來當施法動畫會誤導）");
            // 玄龜的控制器不得有 playSpellTrack。
            for (Method method : Class.forName(
                    "com.teldavo.cultivation.entity.XuanGuiCombatController").getDeclaredMethods()) {
                // The controller is looked up by name through Class.forName, which loads and
                // initializes it and throws if it is absent. The test method declares
                // ReflectiveOperationException for that case.
                helper.m_246336_(!method.getName().equals("playSpellTrack"),
                        "玄龜的控制器不得留著 playSpellTrack 這條入口");
            }
            helper.m_177412_();
        } finally {
            // The sink is reset again in the finally block, so it ends up on the production sink
            // even if an earlier step threw.
            BeastSpellVfx.resetSinkForGameTest();
            cleanup(helper, level, spawned);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void beastBloodPassiveSessionsEndWithTheirOwner(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            MossJadeGuardHandler.clearForGameTest();
            WanderingCultivatorEntity npc = spawnNpc(helper, level, BeastLineage.TAI_BEI, new BlockPos(3, 2, 3), spawned);
            // The session is keyed by the NPC's m_20148_ and opened with the level's current time
            // from m_46467_.
            long now = level.m_46467_();
            MossJadeGuardHandler.openSessionForGameTest(npc.m_20148_(), now);
            helper.m_246336_(MossJadeGuardHandler.hasSessionForGameTest(npc.m_20148_()), "夾具前提：session 真的開起來了");

            // The death and leave handlers are called directly with events built here, not through
            // the event bus. That is why the annotation is checked separately below.
            MossJadeGuardHandler.onOwnerDeath(new LivingDeathEvent(npc, level.m_269111_().m_269264_()));
            helper.m_246336_(!MossJadeGuardHandler.hasSessionForGameTest(npc.m_20148_()), "死亡必須帶走那一列 session（否則被殺的 NPC 永遠留在表裡）");

            // The session is opened again, so the leave path is tested independently of the death
            // path.
            MossJadeGuardHandler.openSessionForGameTest(npc.m_20148_(), now);
            MossJadeGuardHandler.onNpcLeaveLevel(new EntityLeaveLevelEvent(npc, level));
            helper.m_246336_(!MossJadeGuardHandler.hasSessionForGameTest(npc.m_20148_()), "NPC 離開世界也必須帶走那一列 session");

            // 兩個清理入口都必須掛上 @SubscribeEvent。
            for (String name : new String[] {"onOwnerDeath", "onNpcLeaveLevel"}) {
                boolean subscribed = false;
                // Any declared method with the right name and the annotation counts, so overloads
                // pass as long as one of them is annotated.
                for (Method method : MossJadeGuardHandler.class.getDeclaredMethods()) {
                    if (method.getName().equals(name)
                            && method.isAnnotationPresent(SubscribeEvent.class)) {
                        subscribed = true;
                    }
                }
                helper.m_246336_(subscribed, name + " 必須帶 @SubscribeEvent，否則清理永遠不會跑");
            }

            // 雷甲效果被驅散後，END_TICK 仍在。
            WanderingCultivatorEntity armored = spawnNpc(helper, level, BeastLineage.XUAN_TING, new BlockPos(5, 2, 3), spawned);
            armored.forceLearnSpellForGameTest(Spell.XUANYU_JADE_ARMOR);
            // Precondition before the trigger: no jade armor is running yet.
            helper.m_246336_(!XuantingDivineArts.hasRunningJadeArmor(armored), "夾具前提：還沒觸發時沒有未結清的雷甲");
            helper.m_246336_(XuantingDivineArts.tryTriggerHumanoidJadeArmor(armored, level.m_269111_().m_269264_()),
                    "夾具前提：妖族散修必須觸發得起雷甲");
            helper.m_246336_(XuantingDivineArts.hasRunningJadeArmor(armored) && armored.m_21023_(ModEffects.JADE_ARMOR_BODY.get()),
                    "觸發後兩個判準都應成立");
            // Removing the body effect stands in for a dispel. hasRunningJadeArmor must still
            // report true, showing that it tracks an end tick separately from the effect.
            armored.m_21195_(ModEffects.JADE_ARMOR_BODY.get());
            helper.m_246336_(XuantingDivineArts.hasRunningJadeArmor(armored),
                    "效果被驅散後 END_TICK 仍在——upkeep 的前閘不得只看 hasEffect");
            // 靜態檢查：玩家與 NPC 的 upkeep 前閘都必須是「hasEffect 或 END_TICK 還在」。
            String handler = classBytes("com.teldavo.cultivation.event.XuantingJadeArmorHandler");
            // Only the presence of both names in the handler's class bytes is checked, not how
            // they are combined.
            helper.m_246336_(handler.contains("hasEffect") && handler.contains("hasRunningJadeArmor"),
                    "玩家與 NPC 的 upkeep 前閘都必須是「hasEffect 或 END_TICK 還在」");
            // The jade armor state is cleared directly, so nothing remains from the triggered
            // armor once the test ends.
            XuantingDivineArts.clearJadeArmorState(armored);
            helper.m_177412_();
        } finally {
            MossJadeGuardHandler.clearForGameTest();
            cleanup(helper, level, spawned);
        }
    }

    // ---- 夾具 -------------------------------------------------------------------------

    private static BeastSpellVfxPacket roundTripVfx(BeastSpellVfxPacket packet) {
        // Encodes into a fresh unpooled buffer and decodes from that same buffer. The result shows
        // exactly what survives the wire format, including any sanitising done during encode or
        // decode.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        BeastSpellVfxPacket.encode(packet, buffer);
        return BeastSpellVfxPacket.decode(buffer);
    }

    /** 讀出類別檔的位元組（ISO-8859-1），用來比對其中引用的字串。 */
    private static String classBytes(String className) {
        // Class resources use slashes and a .class suffix. Nested classes keep their $, so
        // BeastSpellVfx$LevelSink resolves to its own class file.
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BeastSpellVfxGameTests.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps each byte to exactly one char, so no byte is lost, and ASCII names
            // in the constant pool can be found with contains.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }

    /**
     * Lists the Program names missing from claimed, in declaration order, for the failure message.
     * It returns an empty string when every program is claimed.
     */
    private static String leftOver(Set<BeastSpellVfx.Program> claimed) {
        List<String> missing = new ArrayList<>();
        for (BeastSpellVfx.Program program : BeastSpellVfx.Program.values()) {
            if (!claimed.contains(program)) {
                missing.add(program.name());
            }
        }
        return String.join(", ", missing);
    }

    /**
     * Arrays are unwrapped down to their innermost component, so a two-dimensional array of a
     * beast type is checked as that type. A violation records the location and the simple name.
     */
    private static void check(List<String> violations, Set<String> banned, String where, Class<?> type) {
        Class<?> component = type;
        while (component.isArray()) {
            component = component.getComponentType();
        }
        if (banned.contains(component.getName())) {
            violations.add(where + " -> " + component.getSimpleName());
        }
    }

    /** 列出 beast VFX 套件（不含子套件）裡的類別；CodeSource 可以是目錄或 jar。 */
    private static Set<String> vfxPackageClasses() {
        // LinkedHashSet keeps discovery order for the failure message.
        Set<String> names = new LinkedHashSet<>();
        // The catch below turns any exception during the scan, such as a missing package
        // directory, into an AssertionError. A broken scan therefore fails instead of reporting
        // zero classes.
        try {
            // The code source of BeastSpellVfx is either an exploded class directory or a jar.
            // Files.list in the directory branch is not recursive and keeps only .class files, so
            // subpackages are already excluded there.
            URI source = BeastSpellVfx.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path root = Path.of(source);
            String prefix = VFX_PACKAGE.replace('.', '/');
            if (Files.isDirectory(root)) {
                Path packageDir = root.resolve(prefix);
                try (Stream<Path> stream = Files.list(packageDir)) {
                    stream.filter(path -> path.getFileName().toString().endsWith(".class"))
                            .forEach(path -> names.add(VFX_PACKAGE + "." + path.getFileName().toString().replace(".class", "")));
                }
            } else {
                // Any location that is not a directory is opened as a zip archive.
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // The slash check keeps only direct members of the package. For the prefix
                        // com/teldavo/cultivation/entity/beastvfx, the entry
                        // beastvfx/BeastSpellVfx$Step.class is kept, because no further slash
                        // follows the prefix. The entry beastvfx/sub/X.class is dropped.
                        if (name.startsWith(prefix + "/") && name.endsWith(".class")
                                && name.indexOf('/', prefix.length() + 1) < 0) {
                            // The entry path becomes a binary name: slashes turn into dots and the
                            // suffix is dropped, while nested classes keep their $.
                            names.add(name.replace('/', '.').replace(".class", ""));
                        }
                    }
                }
            }
            return names;
        } catch (Exception exception) {
            // 掃描失敗不能靜默通過。
            throw new AssertionError("特效套件掃描失敗（gate 自己壞掉了，不是被測的碼）", exception);
        }
    }

    /**
     * Runs one program for one caster with fixed parameters under a fresh recorder: no socket,
     * phase 0.25 and variant 1. It returns the recorded step descriptions, and the production sink
     * is restored even if run throws.
     */
    private static List<String> recordProgram(ServerLevel level, LivingEntity caster, BeastSpellVfx.Program program) {
        BeastVfxRecorder recorder = new BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(recorder);
        try {
            BeastSpellVfx.cast(level, caster).atSocket(null).phase(0.25).variant(1).run(program);
        } finally {
            BeastSpellVfx.resetSinkForGameTest();
        }
        return recorder.steps();
    }

    /**
     * Maps each covered spell to the bloodline whose beast casts it. Any spell not listed falls to
     * the XUAN_TING default.
     */
    private static BeastLineage owningLineage(Spell spell) {
        return switch (spell) {
            case FROST_HOWL ->
                    BeastLineage.SHUANG_YA;
            case MOSS_SEED_ENTANGLE, MOSS_JADE_GUARD, AMBER_EYE_SEEK ->
                    BeastLineage.TAI_BEI;
            case MYSTIC_SHELL_GUARD, DEMON_BLOOD_SURGE, TIDAL_SHOCKWAVE ->
                    BeastLineage.XUAN_WU;
            case TIDAL_BURST, MOUNTAIN_SEAL, JADE_LANCES ->
                    BeastLineage.XUAN_YUAN;
            case EMBER_BURST, FIRE_RAIN, NIRVANA_PLUME ->
                    BeastLineage.JIN_YU;
            case CANGLAN_TORRENT, MOONTIDE_VEIL, JIAOZHU_TEARS ->
                    BeastLineage.JIAO_REN;
            case QINGXIAO_HOWL, YULIN_HALO, TAYUN_QUAKE ->
                    BeastLineage.QINGXIAO_YULIN;
            default -> BeastLineage.XUAN_TING;
        };
    }

    /**
     * This is a switch expression over BeastLineage with no default, so a new lineage constant
     * fails to compile here until it gets a case. Several lineages share one entity type.
     */
    private static LivingEntity spawnBeast(GameTestHelper helper, ServerLevel level, BeastLineage lineage, BlockPos at, List<Entity> spawned) {
        return switch (lineage) {
            case XUAN_WU -> spawn(helper, level, ModEntities.XUAN_GUI.get(), at, spawned);
            case SHUANG_YA -> spawn(helper, level, ModEntities.SHUANGYA_XUELANG.get(), at, spawned);
            case TAI_BEI -> spawn(helper, level, ModEntities.TAIBEI_LINGHE.get(), at, spawned);
            case XUAN_TING -> spawn(helper, level, ModEntities.XUANTING_SUANNI.get(), at, spawned);
            case JIN_YU -> spawn(helper, level, ModEntities.JINYU_XUANHUANG.get(), at, spawned);
            case XUAN_YUAN -> spawn(helper, level, ModEntities.XUANYUAN_LONGGUI.get(), at, spawned);
            case JIAO_REN -> spawn(helper, level, ModEntities.JIAOREN.get(), at, spawned);
            case QINGXIAO_YULIN -> spawn(helper, level, ModEntities.QINGXIAO_YULIN.get(), at, spawned);
            case MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA, MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    spawn(helper, level, ModEntities.MOWU.get(), at, spawned);
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU ->
                    spawn(helper, level, ModEntities.JIANGSHI.get(), at, spawned);
            case SHIYUAN_GUYAN -> spawn(helper, level, ModEntities.SHIYUAN_GUYAN.get(), at, spawned);
            case QINGQIU_FOX -> spawn(helper, level, ModEntities.QINGQIU_FOX.get(), at, spawned);
            case QINGLONG -> spawn(helper, level, ModEntities.QINGLONG.get(), at, spawned);
            case BAISHE -> spawn(helper, level, ModEntities.BAISHE.get(), at, spawned);
            case MAOYAO -> spawn(helper, level, ModEntities.MAOYAO.get(), at, spawned);
            case TAOTIE, TAOTIE_KING -> spawn(helper, level, ModEntities.TAOTIE.get(), at, spawned);
            case HUANGSHULANG -> spawn(helper, level, ModEntities.HUANGSHULANG.get(), at, spawned);
        };
    }

    private static WanderingCultivatorEntity spawnNpc(
            GameTestHelper helper,
            ServerLevel level,
            BeastLineage lineage,
            BlockPos at,
            List<Entity> spawned
    ) {
        // The NPC is set to DEMON of the given lineage at MAHAYANA, with 20,000 of 20,000 combat
        // qi. Every test thus starts its NPCs from the same high-realm, full-qi state.
        WanderingCultivatorEntity npc = spawn(helper, level, ModEntities.WANDERING_CULTIVATOR.get(), at, spawned);
        npc.setNpcRace(Race.DEMON, lineage, false);
        npc.setRealmForGameTest(Realm.MAHAYANA);
        npc.setCombatQiForGameTest(20_000L, 20_000L);
        return npc;
    }

    private static <T extends Entity> T spawn(GameTestHelper helper, ServerLevel level, EntityType<T> type, BlockPos relative, List<Entity> spawned) {
        // The given position is passed through the helper before placement, and the result is used
        // as the absolute world position.
        BlockPos absolute = helper.m_177449_(relative);
        T entity = type.m_20615_(level);
        if (entity == null) {
            throw new AssertionError("could not create " + type);
        }
        // Entities are centred on the block by adding 0.5 to X and Z, with zero yaw and pitch.
        entity.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Only WanderingCultivatorEntity gets m_6518_ with MobSpawnType.COMMAND before being
        // added; every other type is added without it.
        if (entity instanceof WanderingCultivatorEntity mob) {
            mob.m_6518_(level, level.m_6436_(absolute), MobSpawnType.COMMAND, null, null);
        }
        // If the level refuses the entity, the test fails at once instead of going on with a
        // missing fixture.
        if (!level.m_7967_(entity)) {
            throw new AssertionError("could not add " + type);
        }
        // Entities are tagged and tracked only after a successful add, so cleanup sees only
        // entities that actually entered the level.
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
        spawned.add(entity);
        return entity;
    }

    private static ServerPlayer fixturePlayer(GameTestHelper helper, ServerLevel level, String suffix, String name, BlockPos localPos) {
        // The id string is a fixed prefix plus the caller's suffix, so each test's players get
        // distinct, repeatable ids.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-4000-8000-0000" + suffix,
                name,
                localPos,
                0.0F
        );
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        return player;
    }

    private static CultivationData demon(GameTestHelper helper, ServerPlayer player, BeastLineage lineage, boolean humanForm) {
        // preparePlayer is called with 0L and MORTAL first. Race, bloodline, realm and form are
        // then set in that order, ensureSpellsForRealm runs after the realm change, and qi is
        // refilled last.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(Realm.MAHAYANA);
        data.setHumanForm(humanForm);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
        return data;
    }

    private static void floor(GameTestHelper helper) {
        // Purging first removes entities still tagged from an earlier test before any new ones
        // spawn.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // x and z both run from 1 to 13 at y 1, a 13 by 13 layer of 169 blocks that covers every
        // spawn position used above.
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    private static void cleanup(GameTestHelper helper, ServerLevel level, List<Entity> spawned, ServerPlayer... players) {
        // Every tracked entity gets m_146870_. Players are not in the list; they go through
        // quarantineFakePlayer instead.
        for (Entity entity : spawned) {
            entity.m_146870_();
        }
        for (ServerPlayer player : players) {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
        // A final purge catches any entity still carrying the fixture tag that the list did not
        // reach.
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }
}
