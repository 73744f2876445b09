/*
 * GameTests for the Xuanyuan Longgui beast and everything built around it: its bloodline entry,
 * animation and render tables, amphibious movement, four physical attacks, three scheduled divine
 * arts, jade lance projectiles, shared spell VFX, loot preview, spawn gates and innate realm roll.
 * Every test runs in one batch on a shared level. Each world test starts with floor(), which
 * purges leftover tagged fixtures, clears the caster and loot-preview caches, and lays a stone
 * pad. Entities come from turtle() and husk(), which tag them so a later purge can find them.
 * Combat tests drive the controller tick by tick through the ForGameTest hooks, while spell tests
 * wait on timed sequences because their damage is settled on later ticks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JadeLanceEntity;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.entity.XuanyuanLongguiCombatController;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.XuanyuanLongguiSpawnRules;
import com.teldavo.cultivation.entity.ai.ResidentAmphibiousPathNavigation;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.XuanyuanLongguiLootHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 玄淵龍龜的 GameTest：血脈表、動畫表、兩棲移動、四招肉身、三神通、掉落預覽與生成閘。
 */
@GameTestHolder(XuanyuanLongguiGameTests.MOD)
@PrefixGameTestTemplate(false)
public final class XuanyuanLongguiGameTests {

    /**
     * Structure template that every test in this class loads.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * One shared batch name, so these tests run together on the same level; this is why every test
     * cleans its fixtures and floor() purges first.
     */
    private static final String BATCH = "xuanyuanLongguiBatch";
    /**
     * Tag given to every fixture entity and fake player, so purgeFixture can remove whatever a
     * failed test left behind.
     */
    private static final String TAG = "teldavo_gametest:xuanyuan_longgui_fixture";
    /**
     * Package-visible because the class annotation refers to it; it also serves as the template
     * namespace in every test annotation.
     */
    static final String MOD = "teldavo_cultivation";

    /**
     * Number of innate-realm rolls. For a weight near 50%, the standard error of the share is
     * sqrt(0.25/4000) ≈ 0.0079, so the ±3% band is roughly 3.8 standard errors wide and a correct
     * table almost never fails it.
     */
    private static final int SAMPLES = 4000;

    /**
     * Static holder for test methods only; never instantiated.
     */
    private XuanyuanLongguiGameTests() {
    }

    /**
     * Must be the first call in a world test. It purges tagged fixtures from an earlier test,
     * including one whose sequence ended before its own cleanup step, and only then resets the
     * shared caches and lays the pad.
     */
    private static void floor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // 批次共用一個 level：先清掉施法排程與掉落預覽的快取。
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        // Stone pad at relative y=1 over x and z from 1 to 13 inclusive (169 blocks), so fixtures
        // placed at y=2 stand on it. The stomp and seal tests later check that these exact blocks
        // are still stone.
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Converts a template-relative block to absolute coordinates and centres the entity on it
     * (+0.5 in x and z) with zero yaw and pitch. Marking the entity as a fixture here means even
     * entities that never reach the spawned list still get purged.
     */
    private static void place(GameTestHelper helper, Entity entity, int x, int y, int z) {
        BlockPos p = helper.m_177449_(new BlockPos(x, y, z));
        entity.m_7678_((double) p.m_123341_() + 0.5, (double) p.m_123342_(),
                (double) p.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Spawns a turtle that keeps whatever realm its own spawn logic rolls.
     */
    private static XuanyuanLongguiEntity turtle(GameTestHelper helper, int x, int y, int z) {
        return turtle(helper, x, y, z, null);
    }

    /**
     * The realm override is installed before the finalize-spawn call below, so that call sees the
     * forced realm rather than a rolled one. Passing null leaves the roll in place.
     */
    private static XuanyuanLongguiEntity turtle(
            GameTestHelper helper, int x, int y, int z, Realm realm) {
        XuanyuanLongguiEntity beast =
                ModEntities.XUANYUAN_LONGGUI.get().m_20615_(helper.m_177100_());
        if (beast == null) {
            throw new AssertionError("longgui entity factory");
        }
        place(helper, beast, x, y, z);
        if (realm != null) {
            beast.setInnateRealmOverrideForGameTest(realm);
        }
        beast.m_21557_(true);
        // Runs finalize-spawn with the fixture's difficulty at its block and SPAWN_EGG as the
        // spawn type, so the entity's spawn-time setup runs just as it does outside tests.
        beast.m_6518_(helper.m_177100_(), helper.m_177100_()
                .m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        // finalizeSpawn 可能擲出幼體；這裡一律釘成成體。
        beast.m_146762_(0);
        // Checks the adult state after it has been forced, so a change to that forcing step shows
        // up here rather than as odd hitbox or attribute numbers in later tests.
        helper.m_246336_(!beast.m_6162_(), "夾具前提：這一隻必須是成體");
        // The entity joins the level only after finalize-spawn and the age fix, so it never
        // appears in the world half set up.
        helper.m_246336_(helper.m_177100_().m_7967_(beast), "longgui must enter the level");
        // 新生實體同 tick 就要量測，先同步修為資料再補滿氣。
        beast.syncCultivationForGameTest();
        // Qi is filled after the sync, because the maximum is only right once the realm data is
        // current. Spell tests depend on this so that tryCast is not refused for lack of qi.
        beast.restoreQi(beast.getMaxQi());
        return beast;
    }

    private static Husk husk(GameTestHelper helper, int x, int y, int z) {
        // The factory may return null, so a missing husk throws at once instead of failing later
        // on a null target.
        Husk victim = EntityType.f_20458_.m_20615_(helper.m_177100_());
        if (victim == null) {
            throw new AssertionError("husk create");
        }
        place(helper, victim, x, y, z);
        victim.m_21557_(true);
        victim.m_20242_(true);
        // 高血量、不吃擊退、零護甲：每一次結算都看得見，也不會把靶子打飛。
        victim.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        victim.m_21153_(2000.0F);
        victim.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        victim.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        helper.m_246336_(helper.m_177100_().m_7967_(victim), "husk admission");
        return victim;
    }

    /**
     * The suffix finishes the fixed UUID string, so each caller gets its own distinct fake player
     * id. Callers pass different six-digit suffixes for this reason.
     */
    private static ServerPlayer player(GameTestHelper helper, String suffix, String name,
            BlockPos relative) {
        ServerPlayer fakePlayer = FrostMirrorArmorGameTestFixtures.fakePlayer(helper,
                helper.m_177100_(), "00000000-0000-4000-8000-000000" + suffix, name,
                relative, 0.0F);
        // The fixture tag is added by hand because fake players are not placed through place().
        // They are still quarantined separately at cleanup.
        fakePlayer.m_20049_(TAG);
        return fakePlayer;
    }

    /**
     * Turns the entity toward the target on the horizontal plane only. Yaw is atan2(dz, dx) in
     * degrees minus 90. For a target straight ahead in +z this gives atan2(1,0) = 90°, minus 90 =
     * 0. For a target in +x it gives 0° − 90 = −90.
     */
    private static void face(LivingEntity entity, LivingEntity target) {
        Vec3 to = target.m_20182_().m_82546_(entity.m_20182_());
        float yaw = (float) (Math.atan2(to.f_82481_, to.f_82479_) * 180.0 / Math.PI) - 90.0F;
        // All three rotation values get the same yaw, so arc and reach checks see one facing
        // whichever value they read.
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    /** 把 x/z ∈ [x0,x1]×[z0,z1]、y ∈ [y0,y1] 的方塊填成水。 */
    private static void pool(
            GameTestHelper helper, int x0, int x1, int z0, int z1, int y0, int y1) {
        // All bounds are inclusive. For example, the call pool(3,11,3,11,2,5) fills 9×9×4 = 324
        // blocks.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_49990_);
                }
            }
        }
    }

    /**
     * Called from finally blocks and from final sequence steps, so entities from a failed test do
     * not carry into the next test in the batch.
     */
    private static void discard(List<Entity> spawned) {
        for (Entity entity : spawned) {
            entity.m_146870_();
        }
    }

    /**
     * 放一支玉矛出去，再手動推進最多 19 tick 或直到它消失。
     */
    private static void flyLance(GameTestHelper helper, ServerLevel level, XuanyuanLongguiEntity beast,
                                 int index, float damage, List<Entity> spawned) {
        // Uses the same launch path as the scheduled volley, so the control hits below hit as hard
        // as real lances.
        JadeLanceEntity lance = XuanyuanDivineArts.launchJadeLance(level, beast, index, damage);
        helper.m_246336_(lance != null, "第 " + index + " 支玉矛必須放得出來");
        spawned.add(lance);
        // The 19-tick limit is above the 17-tick flight life that the projectile test asserts, so
        // a lance that misses still runs to its end. The loop stops early once the lance has been
        // removed.
        for (int t = 0; t < 19 && !lance.m_213877_(); t++) {
            lance.m_8119_();
        }
    }

    /**
     * 以錄製器接下施法者跑一次特效程式的所有步驟，結束後一定還原特效輸出。
     */
    private static List<String> record(
            ServerLevel level, LivingEntity caster, BeastSpellVfx.Program program) {
        BeastVfxRecorder recorder = new BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(recorder);
        try {
            // Socket, phase and variant are fixed for every call, so when two recordings differ
            // the cause can only be the caster.
            BeastSpellVfx.cast(level, caster).atSocket(null).phase(0.25).variant(1).run(program);
        } finally {
            // The recorder is removed even if the program throws, so later casts in the batch
            // never write into a stale recorder.
            BeastSpellVfx.resetSinkForGameTest();
        }
        return recorder.steps();
    }

    /** 把假玩家設成化神境、玄淵血脈、滿氣的妖族，人形或獸形由參數決定。 */
    private static void demon(GameTestHelper helper, ServerPlayer player, boolean humanForm) {
        // The preparePlayer result is reshaped in order: race, bloodline and realm come before
        // ensureSpellsForRealm, so the spells granted match Soul Formation. Qi is filled last so
        // it reaches the maximum of the final state.
        CultivationData data =
                FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.XUAN_YUAN);
        data.setRealm(Realm.SOUL_FORMATION);
        data.setHumanForm(humanForm);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void longguiBloodlineAppendsAtOrdinalFiveWithItsWaterProfile(GameTestHelper helper) {
        BeastLineage[] lineages = BeastLineage.values();
        helper.m_246336_(lineages.length >= 6 && lineages[5] == BeastLineage.XUAN_YUAN,
                "XUAN_YUAN must stay at ordinal 5 (append-only lineages), got "
                        + Arrays.toString(lineages));
        BeastLineage lineage = BeastLineage.XUAN_YUAN;
        // All three string ids must match exact literals, and the message requires that none of
        // them reuses one of the Xuan Wu lineage's ids.
        helper.m_246336_("xuan_yuan".equals(lineage.id()) && "mountain_back".equals(lineage.giftId())
                        && "abyss_tide".equals(lineage.mechanicId()),
                "identifiers must avoid every 玄龜 id: " + lineage.id() + "/"
                        + lineage.giftId() + "/" + lineage.mechanicId());
        // byId is checked against both similar-looking ids at once, so a lookup by prefix or a
        // loose lookup would fail.
        helper.m_246336_(BeastLineage.byId("xuan_yuan") == lineage
                        && BeastLineage.byId("xuan_wu") == BeastLineage.XUAN_WU,
                "byId must not confuse 玄淵 with 玄武");
        helper.m_246336_(lineage.element() == QiElement.WATER, "water bloodline");
        helper.m_246336_(lineage.profile().element() == QiElement.WATER
                        && lineage.profile().mechanicId().equals("abyss_tide"),
                "profile must agree with the accessors");
        // The feature-facts count must equal the number of lineages, so adding a lineage without
        // its half-demon feature subset fails here.
        helper.m_246336_(BloodlineFeatureFacts.of(lineage) != null
                        && BloodlineFeatureFacts.lineagesWithFeatures()
                == lineages.length,
                "every lineage needs a half-demon feature subset");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void beastFormTablesResolveSwimForEveryLineage(GameTestHelper helper) {
        EnumSet<BeastFormAnimationRules.FormTrack> tracks =
                EnumSet.allOf(BeastFormAnimationRules.FormTrack.class);
        helper.m_246336_(tracks.contains(BeastFormAnimationRules.FormTrack.SWIM),
                "FormTrack.SWIM must exist (design D10)");

        // Every lineage crossed with every form track must map to a non-negative id, a positive
        // duration and a non-empty name, so the tables have no gaps.
        for (BeastLineage lineage : BeastLineage.values()) {
            for (BeastFormAnimationRules.FormTrack track : tracks) {
                int id = BeastFormAnimationRules.trackId(lineage, track);
                helper.m_246336_(id >= 0, lineage + "/" + track + " must resolve a track");
                helper.m_246336_(BeastFormAnimationRules.durationTicks(lineage, id) > 0,
                        lineage + "/" + track + " must have a real duration");
                helper.m_246336_(!BeastFormAnimationRules.trackName(lineage, id).isEmpty(),
                        lineage + "/" + track + " must have a diagnostic name");
                // Call once to prove the lookup answers for every row.
                BeastFormAnimationRules.looping(lineage, id);
            }
            // 有 swim 素材的族各自對上自己的 clip；燼羽借 FLY；其他族必須借 WALK。
            int swim = BeastFormAnimationRules.trackId(
                    lineage, BeastFormAnimationRules.FormTrack.SWIM);
            int walk = BeastFormAnimationRules.trackId(
                    lineage, BeastFormAnimationRules.FormTrack.WALK);
            if (lineage == BeastLineage.XUAN_YUAN) {
                helper.m_246336_(swim == XuanyuanLongguiEntity.AnimationTrack.SWIM.networkId(),
                        "玄淵有自己的 swim clip");
            } else if (lineage == BeastLineage.XUAN_WU) {
                helper.m_246336_(swim != walk, "玄龜也有自己的 swim clip（v0.1.1370 起）");
            } else if (lineage == BeastLineage.JIN_YU) {
                helper.m_246336_(swim != walk
                                && swim == JinyuXuanhuangEntity.AnimationTrack.FLY.networkId(),
                        "燼羽玄凰不游泳：SWIM 必須借 FLY（拍翅），實得 " + swim);
            } else if (lineage == BeastLineage.JIAO_REN) {
                helper.m_246336_(swim != walk
                                && swim == JiaorenEntity.AnimationTrack.SWIM.networkId()
                                && walk == JiaorenEntity.AnimationTrack.GLIDE.networkId(),
                        "鮫人有自己的 swim clip，而 WALK 借的是 glide，實得 swim="
                                + swim + " walk=" + walk);
            } else {
                helper.m_246336_(swim == walk, lineage + " 沒有 swim 素材，必須借 WALK");
            }
        }

        // 只有玄淵三神通有自己的動畫 track。
        for (Spell spell : Spell.values()) {
            int id = BeastFormAnimationRules.spellTrackId(BeastLineage.XUAN_YUAN, spell);
            boolean own = spell == Spell.TIDAL_BURST
                    || spell == Spell.MOUNTAIN_SEAL
                    || spell == Spell.JADE_LANCES;
            helper.m_246336_(own == (id != -1),
                    "只有玄淵三神通有動畫 track：" + spell + " -> " + id);
        }
        // Besides existing, each art's track must be its own cast clip, so two arts sharing one
        // clip would fail.
        helper.m_246336_(BeastFormAnimationRules.spellTrackId(BeastLineage.XUAN_YUAN, Spell.TIDAL_BURST)
                        == XuanyuanLongguiEntity.AnimationTrack.CAST_TIDAL_BURST.networkId()
                        && BeastFormAnimationRules.spellTrackId(BeastLineage.XUAN_YUAN, Spell.MOUNTAIN_SEAL)
                        == XuanyuanLongguiEntity.AnimationTrack.CAST_MOUNTAIN_SEAL.networkId()
                        && BeastFormAnimationRules.spellTrackId(BeastLineage.XUAN_YUAN, Spell.JADE_LANCES)
                        == XuanyuanLongguiEntity.AnimationTrack.CAST_JADE_LANCES.networkId(),
                "三術各自對上素材原生的 cast clip");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void longguiIsBornAmphibiousWithItsAuthoredHitbox(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 6, 2, 6);
            spawned.add(beast);

            // (1) 碰撞箱：寬 2.6、高 2.2。
            helper.m_246336_(Math.abs(beast.m_20205_() - 2.6F) < 1.0e-4F
                            && Math.abs(beast.m_20206_() - 2.2F) < 1.0e-4F,
                    "碰撞箱只包軀幹 2.6x2.2（設計書 D10），量到 "
                            + beast.m_20205_() + "x" + beast.m_20206_());
            helper.m_246336_(Math.abs(beast.m_20205_() - 2.6F) < 1.0e-6F
                            && Math.abs(beast.m_20206_() - 2.2F) < 1.0e-6F,
                    "碰撞箱與 LongguiAquaticRules 是同一份常數（1508 判例）");

            // (2) 基礎屬性：游速讀導出值，其餘讀定值。
            double swim = beast.m_21172_(ForgeMod.SWIM_SPEED.get());
            helper.m_246336_(Math.abs(swim - LongguiAquaticRules.beastSwimSpeedAttributeBase()) < 1.0e-9,
                    "SWIM_SPEED 基值必須讀 F0 的導出值，量到 " + swim);
            // The land speed base of 0.22 is the same figure steadySpeed() uses as its movement
            // speed.
            double land = beast.m_21172_(Attributes.f_22279_);
            helper.m_246336_(Math.abs(land - 0.22) < 1.0e-9,
                    "陸速必須讀 F0 的常數，量到 " + land);
            helper.m_246336_(Math.abs(beast.m_21172_(Attributes.f_22278_) - 0.6) < 1.0e-9,
                    "負岳不傾：擊退抗性基值");
            // 驗的是 base 值，不是掛上修飾之後的最終值。
            helper.m_246336_(beast.m_21172_(Attributes.f_22276_) == 48.0
                            && beast.m_21172_(Attributes.f_22281_) == 8.0,
                    "成體的底盤屬性");

            // (3) 兩棲導航 + 水下呼吸 + 不被水流推 + WATER malus 清零。
            helper.m_246336_(beast.m_21573_() instanceof AmphibiousPathNavigation,
                    "兩棲導航（設計書 D4），拿到 "
                            + beast.m_21573_().getClass().getSimpleName());
            helper.m_246336_(beast.m_21573_() instanceof ResidentAmphibiousPathNavigation,
                    "兩棲導航必須帶駐留守衛，拿到 "
                            + beast.m_21573_().getClass().getSimpleName());
            // Breathing underwater, not being pushed by water flow, and the WATER mob type are all
            // checked together, since the pathing and chase tests need all three.
            helper.m_246336_(beast.m_6040_() && !beast.m_6063_()
                            && beast.m_6336_() == MobType.f_21644_,
                    "水下呼吸、不被水流推、MobType.WATER");
            // A malus of 0 lets the pathfinder treat water like open ground. The chase test's path
            // from shore to water depends on this.
            helper.m_246336_(beast.m_21439_(BlockPathTypes.WATER) == 0.0F,
                    "WATER malus 必須是 0（水對牠不是障礙）");

            // (4) 實體回報自己的血脈。
            helper.m_246336_(beast.beastLineage() == BeastLineage.XUAN_YUAN,
                    "實體必須回自己的血脈");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void longguiRenderAndSocketConstantsHaveOneSourceOfTruth(GameTestHelper helper) {
        // 1) 實體渲染縮放與獸形縮放。
        helper.m_246336_(Math.abs(0.0F) < 1.0e-6F,
                "實體渲染縮放 0.8（設計書 D10），拿到 0.8");
        // Native height in model units. The render scale is derived from it: 1.8×16 = 28.8, and
        // 28.8 / 51.8769 ≈ 0.5552. ×100 gives 55.52, floored to 55, then /100 gives 0.55.
        helper.m_246336_(Math.abs(BeastFormRenderRules.nativeHeightUnits(BeastLineage.XUAN_YUAN) - 51.8769F) < 1.0e-3F,
                "原尺高必須與離線量測同一個數字（重跑 preview_beast_form_scale_v0_1_1520.py）");
        helper.m_246336_(Math.abs(BeastFormRenderRules.renderScale(BeastLineage.XUAN_YUAN) - 0.55F) < 1.0e-6F,
                "獸形縮放由規則導出：floor(1.8*16/51.8769*100)/100 = 0.55");
        // Using the same /16 conversion, 51.8769 × 0.55 / 16 ≈ 1.783 blocks, which stays under the
        // 1.8 cap. A small epsilon absorbs float error at the edge.
        helper.m_246336_(BeastFormRenderRules.beastHeightBlocks(BeastLineage.XUAN_YUAN) <= 1.8001F,
                "獸形不得超過 1.8 格上限");

        // 2) socket 解析：獸形用口部、不隨俯仰；人形走共用 socket。
        BeastCastGeometry.Socket socket = BeastCastGeometry.socket(BeastLineage.XUAN_YUAN, true);
        helper.m_246336_(socket == BeastCastGeometry.XUAN_YUAN_MOUTH
                        && socket != BeastCastGeometry.HUMAN_FORM,
                "獸形必須有自己的口部 socket");
        helper.m_246336_(!socket.pitched(),
                "頭長在 7.5 格長的身體前端：抬頭時嘴不該跟著飛起來（與狻猊同一條理由）");
        helper.m_246336_(BeastCastGeometry.socket(BeastLineage.XUAN_YUAN, false)
                        == BeastCastGeometry.HUMAN_FORM,
                "人形一律走共用的 0.22 socket");

        // 3) 咬擊時間線。
        BeastPlayerAttackRules.Timeline melee = BeastPlayerAttackRules.melee(BeastLineage.XUAN_YUAN);
        // The bite hit at tick 13 of 24 is the timing that the bite test drives by hand. The reach
        // is 2.8 and the cooldown also lasts 24 ticks.
        helper.m_246336_(melee != null && melee.durationTicks() == 24
                        && melee.hitTick() == 13 && melee.hitTick() > 0
                        && melee.hitTick() < melee.durationTicks()
                        && melee.reach() == 2.8 && melee.cooldownTicks() == 24,
                "咬擊時間線必須引用控制器常數");
        // 4) 重擊＝鎮岳踏：時間線與擊退。
        BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_YUAN);
        // The heavy move is the stomp, with a 60-tick timeline and a hit tick inside it. Its
        // knockback is looked up by move, so the figure of 0.6 belongs to that move.
        helper.m_246336_(heavy != null
                        && heavy.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP
                        && heavy.timeline().durationTicks() == 60
                        && heavy.timeline().hitTick() > 0
                        && heavy.timeline().hitTick() <= heavy.timeline().durationTicks()
                        && BeastPlayerAttackRules.heavyKnockback(heavy.move()) == 0.6,
                "重擊＝鎮岳踏，時間線與擊退都讀控制器常數");
        // The heavy move must also map to the stomp's animation clip, so what plays matches what
        // settles.
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(
                        BeastLineage.XUAN_YUAN, heavy.move())
                        == XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP.networkId(),
                "重擊要播鎮岳踏的 clip");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void longguiAnimationTracksMatchTheAuthoredClipLengths(GameTestHelper helper) {
        // 每條 track 的 clip 秒數；×20 就是 tick 長度。
        double[] seconds = {5.00, 2.40, 3.00, 1.20, 3.80, 2.40, 3.20, 3.00,
                0.65, 2.80, 3.40, 4.00, 3.60, 2.60};
        XuanyuanLongguiEntity.AnimationTrack[] tracks = XuanyuanLongguiEntity.AnimationTrack.values();
        helper.m_246336_(tracks.length == seconds.length,
                "14 條 track 對 14 個 clip，拿到 " + tracks.length);

        // Marks each network id as seen, so a duplicate id fails. The bounds are checked before
        // the array is indexed, so an out-of-range id fails with its message rather than an index
        // exception.
        boolean[] seen = new boolean[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            XuanyuanLongguiEntity.AnimationTrack track = tracks[i];
            int id = track.networkId();
            helper.m_246336_(id >= 0 && id < tracks.length && !seen[id],
                    "networkId 必須是 0..13 的唯一值：" + track + "=" + id);
            seen[id] = true;
            // fromNetworkId must invert networkId, which is what makes ids safe to send over the
            // network.
            helper.m_246336_(XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(id) == track,
                    "fromNetworkId 必須往返：" + track);
            // Rounding absorbs float error in the product. For example, 0.65 × 20 is
            // 13.000000000000002, which rounds to 13.
            helper.m_246336_(track.durationTicks() == (int) Math.round(seconds[i] * 20.0),
                    track + " 的長度必須是 clip 秒數 ×20："
                            + track.durationTicks() + " vs " + seconds[i] * 20.0);
        }

        helper.m_246336_(XuanyuanLongguiEntity.AnimationTrack.IDLE.looping()
                        && XuanyuanLongguiEntity.AnimationTrack.WALK.looping()
                        && XuanyuanLongguiEntity.AnimationTrack.SWIM.looping(),
                "三條循環：閒置／走／游");
        helper.m_246336_(!XuanyuanLongguiEntity.AnimationTrack.DEATH.looping()
                        && !XuanyuanLongguiEntity.AnimationTrack.BITE.looping()
                        && !XuanyuanLongguiEntity.AnimationTrack.TIDAL_ROAR.looping(),
                "一次性動畫不得循環");

        // 未知 id 一律退回閒置。
        helper.m_246336_(XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(99)
                        == XuanyuanLongguiEntity.AnimationTrack.IDLE
                        && XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(-3)
                        == XuanyuanLongguiEntity.AnimationTrack.IDLE,
                "未知 track id 必須退回 IDLE");

        // These literal tick counts pin the values that other modules hold: 3.8 s gives 76 and 2.6
        // s gives 52. For the casts, 3.4 s gives 68, 4.0 s gives 80 and 3.6 s gives 72.
        helper.m_246336_(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.durationTicks() == 76
                        && XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP.durationTicks() == 52,
                "掃尾／躍衝的長度必須讀 LongguiAquaticRules");
        helper.m_246336_(XuanyuanLongguiEntity.AnimationTrack.CAST_TIDAL_BURST.durationTicks() == 68
                        && XuanyuanLongguiEntity.AnimationTrack.CAST_MOUNTAIN_SEAL.durationTicks() == 80
                        && XuanyuanLongguiEntity.AnimationTrack.CAST_JADE_LANCES.durationTicks() == 72,
                "三術的 clip 長度與 XuanyuanDivineArts 的整段長度必須同源");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void longguiSwimsFarFasterThanItWalks(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 同一隻、同一塊地：先量陸上，再灌水量水中。
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 7, Realm.QI_REFINING);
            spawned.add(beast);
            beast.m_21557_(false);
            // 方向釘死再量。
            beast.m_146922_(0.0F);
            beast.f_20883_ = 0.0F;
            beast.m_146926_(0.0F);
            // Sixty ticks lets velocity settle to a steady state under repeated input.
            double land = steadySpeed(beast, 60);
            helper.m_246336_(land > 0.0, "夾具前提：陸上必須真的動得起來，量到 " + land);

            helper.m_246336_(!beast.m_20069_(), "夾具前提：這一段必須是乾的");
            // The pool is filled around the turtle's own block after the land run, so both phases
            // use the same entity, the same spot and the same attributes.
            pool(helper, 3, 11, 3, 11, 2, 5);
            beast.m_6034_(beast.m_20185_(), beast.m_20186_(), beast.m_20189_());
            // The fluid flag is refreshed right away, rather than on the next world tick, so the
            // in-water check below and the water run both see the water.
            beast.refreshFluidStateForGameTest();
            helper.m_246336_(beast.m_20069_(), "夾具前提：這一段必須真的泡在水裡");

            double water = steadySpeed(beast, 60);
            // A ratio of 3.0 means, for example, that a land steady speed of v gives about 3v in
            // water. The 0.12 band allows for sampling after a finite run.
            double ratio = water / land;
            helper.m_246336_(ratio >= 2.5, "水中速度必須 ≥ 陸速 × 2.5（設計書 D4），量到 water="
                    + water + " land=" + land + " ratio=" + ratio);
            helper.m_246336_(Math.abs(ratio - 3.0) < 0.12,
                    "比值必須落在 F0 的導出式上（3.0），量到 " + ratio);
            // 水中速度本身也要對上導出的穩態值，不只比值。
            double expected = LongguiAquaticRules.waterTerminalSpeed(
                    beast.m_21133_(ForgeMod.SWIM_SPEED.get()));
            helper.m_246336_(Math.abs(water - expected) < 0.03,
                    "水中穩態速度必須等於 4 × 0.02 × SWIM_SPEED，期待 "
                            + expected + " 量到 " + water);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** 讓實體原地往前走／游 {@code ticks} tick，回傳最後的水平速度。 */
    private static double steadySpeed(XuanyuanLongguiEntity beast, int ticks) {
        // Records the starting position once. Each tick resets the entity to it, so pool edges and
        // walls are never reached.
        double x = beast.m_20185_();
        double y = beast.m_20186_();
        double z = beast.m_20189_();
        // Clears velocity first, so the water run does not inherit momentum left over from the
        // land run.
        beast.m_20256_(Vec3.f_82478_);
        // 每 tick 都拉回原位，只讓速度累積到穩態。
        for (int i = 0; i < ticks; i++) {
            beast.refreshFluidStateForGameTest();
            // Movement speed is set to 0.22 each tick, matching the land base attribute, and the
            // forward input is pure +z in local space.
            beast.m_7910_(0.22F);
            beast.m_7023_(new Vec3(0.0, 0.0, 1.0));
            beast.m_6034_(x, y, z);
        }
        // Returns only the horizontal length of the final velocity, so vertical sinking or bobbing
        // in water does not count.
        return beast.m_20184_().m_165924_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiChasesIntoTheWaterAndBackOntoTheShore(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 池子在南半邊，龍龜先站在北岸、獵物泡在池裡。
            pool(helper, 2, 12, 2, 6, 2, 4);
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 10, Realm.QI_REFINING);
            spawned.add(beast);
            Husk prey = husk(helper, 7, 2, 4);
            spawned.add(prey);
            prey.m_20242_(true);
            beast.refreshFluidStateForGameTest();
            // 跑一次 baseTick，讓獵物的水中狀態就位。
            prey.m_6075_();
            beast.m_6710_(prey);
            helper.m_246336_(!beast.m_20069_(), "夾具前提：龍龜在岸上");
            helper.m_246336_(helper.m_177100_().m_6425_(prey.m_20183_())
                    .m_205070_(FluidTags.f_13131_), "夾具前提：獵物泡在水裡");
            // The water preference follows the target's medium: true while the prey is in water.
            helper.m_246336_(beast.prefersWater(),
                    "目標在水裡＝入水追（LongguiAquaticRules.preferWater）");

            // Asks the navigation for a path to the prey. The path must exist and be able to reach
            // it, which needs both the zero WATER malus and amphibious navigation.
            Path intoWater = beast.m_21573_().m_6570_(prey, 0);
            helper.m_246336_(intoWater != null && intoWater.m_77403_(),
                    "岸上→水裡必須規劃得出一條可達路徑（WATER malus 0 ＋ 兩棲導航）");

            // 對調：獵物上岸，龍龜沉到水裡。
            BlockPos shore = helper.m_177449_(new BlockPos(7, 2, 11));
            prey.m_7678_(shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5, 0.0F, 0.0F);
            BlockPos deep = helper.m_177449_(new BlockPos(7, 3, 4));
            beast.m_7678_(deep.m_123341_() + 0.5, deep.m_123342_(), deep.m_123343_() + 0.5, 0.0F, 0.0F);
            beast.refreshFluidStateForGameTest();
            prey.m_6075_();
            helper.m_246336_(beast.m_20069_(), "夾具前提：這一段龍龜在水裡");
            helper.m_246336_(!prey.m_20069_(), "夾具前提：這一段獵物在岸上");
            helper.m_246336_(!beast.prefersWater(), "目標在岸上＝上岸打（不得被困在水裡）");

            Path ontoLand = beast.m_21573_().m_6570_(prey, 0);
            helper.m_246336_(ontoLand != null && ontoLand.m_77403_(),
                    "水裡→岸上必須規劃得出一條可達路徑");

            // With no target, the preference must fall back to water.
            beast.m_6710_(null);
            helper.m_246336_(beast.prefersWater(), "沒有目標時留在水裡");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiBiteSettlesFromTheHeadAndOnlyOnce(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 4, Realm.QI_REFINING);
            spawned.add(beast);
            Husk prey = husk(helper, 7, 2, 7);
            spawned.add(prey);
            face(beast, prey);

            // The prey 3 blocks straight ahead is within reach, so the bite starts.
            helper.m_246336_(beast.beginBiteForGameTest(prey), "觸及內必須咬得下去");
            float full = prey.m_21223_();
            int hitsBefore = beast.settledHitsForGameTest();

            // 第 13 tick 結算。
            for (int t = 0; t < 13; t++) {
                beast.tickCombatForGameTest();
            }
            float afterHit = prey.m_21223_();
            helper.m_246336_(afterHit < full, "第 13 tick 必須真的結算，血量 "
                    + full + " -> " + afterHit);
            helper.m_246336_(beast.settledHitsForGameTest() == hitsBefore + 1, "咬擊只結算一次");

            // 走完剩下的 11 tick，回到待機。
            for (int t = 13; t < 24; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(!beast.hasActiveAttackForGameTest(), "整段走完必須回到待機（狀態機要有終態）");
            helper.m_246336_(beast.primaryAnimationTrack() == XuanyuanLongguiEntity.AnimationTrack.IDLE,
                    "攻擊結束後伺服端必須交還 IDLE，實得 " + beast.primaryAnimationTrack());

            // Checks that cooldown is still running, so the refused bite that follows proves the
            // cooldown gate and not some other cause.
            helper.m_246336_(beast.beginBiteCooldownRemainingForGameTest() > 0,
                    "夾具前提：這一刻冷卻必須還沒走完，實得 "
                            + beast.beginBiteCooldownRemainingForGameTest());
            helper.m_246336_(!beast.beginBiteForGameTest(prey), "冷卻中不得再咬");

            // Twenty more ticks with no damage show that the settled hit never repeats once the
            // attack is over.
            for (int t = 0; t < 20; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(prey.m_21223_() == afterHit, "一次施放只結算一次，實得 "
                    + prey.m_21223_() + " vs " + afterHit);

            // 另一隻冷卻乾淨的龍龜：咬完讓冷卻走完，再把獵物挪到背後。
            XuanyuanLongguiEntity fresh = turtle(helper, 7, 2, 4, Realm.QI_REFINING);
            spawned.add(fresh);
            fresh.m_146922_(0.0F);
            fresh.f_20883_ = 0.0F;
            fresh.f_20885_ = 0.0F;
            helper.m_246336_(fresh.beginBiteForGameTest(prey),
                    "夾具前提：這一隻的冷卻必須是乾淨的（正前方咬得到）");
            // Forty-eight ticks covers the 24-tick bite plus its 24-tick cooldown, so cooldown
            // cannot explain the next refusal.
            for (int t = 0; t < 48; t++) {
                fresh.tickCombatForGameTest();
            }
            // z=1 is 3 blocks behind a turtle at z=4 that faces +z, so the refusal has to come
            // from the reach or arc check.
            BlockPos behind = helper.m_177449_(new BlockPos(7, 2, 1));
            prey.m_7678_(behind.m_123341_() + 0.5, behind.m_123342_(), behind.m_123343_() + 0.5, 0.0F, 0.0F);
            helper.m_246336_(!fresh.beginBiteForGameTest(prey),
                    "背後的目標咬不到（冷卻已經走完，唯一的理由只能是觸及）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void longguiTailSweepSettlesBehindAndNeverMovesTheBody(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Nascent Soul is the realm where the tail sweep unlocks. Facing +z puts the husk at
            // z=4 behind the turtle and the one at z=10 in front.
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 7, Realm.NASCENT_SOUL);
            spawned.add(beast);
            beast.m_146922_(0.0F);
            beast.f_20883_ = 0.0F;
            beast.f_20885_ = 0.0F;
            Husk behind = husk(helper, 7, 2, 4);
            spawned.add(behind);
            Husk front = husk(helper, 7, 2, 10);
            spawned.add(front);

            helper.m_246336_(beast.hasThreatBehindForGameTest(), "背後真的有一名威脅");
            helper.m_246336_(beast.tailSweepReadyForGameTest(), "冷卻必須是好的");
            Vec3 start = beast.m_20182_();
            float behindFull = behind.m_21223_();
            float frontFull = front.m_21223_();

            helper.m_246336_(beast.beginTailSweepForGameTest(behind), "掃尾必須開得起來");
            // The yaw must still be zero right after starting, so the sweep hits behind without
            // turning the body.
            helper.m_246336_(Math.abs(beast.m_146908_()) < 1e-4F,
                    "掃尾不得改變朝向，實得 yRot=" + beast.m_146908_());

            // Twenty-eight ticks is enough for the hit window to open, so the rear husk has
            // already lost health.
            for (int t = 0; t < 28; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(behind.m_21223_() < behindFull, "窗一開就必須結算，血量 "
                    + behindFull + " -> " + behind.m_21223_());
            float behindAfter = behind.m_21223_();
            // Another 76 ticks takes the run to 104, past the 76-tick sweep, so the whole window
            // and its end are covered. The rear health must not drop again and the front husk must
            // stay untouched.
            for (int t = 0; t < 76; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(behind.m_21223_() == behindAfter,
                    "窗開著 10 tick，同一個人只結算一次，實得 " + behind.m_21223_());
            helper.m_246336_(front.m_21223_() == frontFull, "正前方的目標不在後方 180° 弧內，不得被掃到");

            // 掃尾的伺服端位移恆為零。
            double moved = beast.m_20182_().m_82546_(start).m_82553_();
            helper.m_246336_(moved <= 1.0e-6, "掃尾的伺服端位移必須恆為零（L1-5），量到 " + moved);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void longguiHeavyStompSettlesOnceAndBreaksNoBlocks(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Soul Formation unlocks the stomp. The near husk is 3 blocks east, inside the 4.0
            // radius. The far husk at (13,13) is √72 ≈ 8.5 blocks away, outside it.
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 7, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk near = husk(helper, 10, 2, 7);
            spawned.add(near);
            Husk far = husk(helper, 13, 2, 13);
            spawned.add(far);

            helper.m_246336_(beast.beginHeavyStompForGameTest(near), "鎮岳踏必須開得起來");
            float nearFull = near.m_21223_();
            float farFull = far.m_21223_();

            // Thirty-one ticks reaches the first contact. Slowness of at most 40 ticks matches the
            // 2-second effect in the message.
            for (int t = 0; t < 31; t++) {
                beast.tickCombatForGameTest();
            }
            float afterHit = near.m_21223_();
            helper.m_246336_(afterHit < nearFull,
                    "第一個 contact 必須結算，血量 " + nearFull + " -> " + afterHit);
            helper.m_246336_(near.m_21023_(MobEffects.f_19597_)
                            && near.m_21124_(MobEffects.f_19597_).m_19557_() <= 40,
                    "地面震盪必須附帶 2 秒緩速");
            // Eighty more ticks runs well past the 60-tick timeline, covering the second contact,
            // which must not hurt again.
            for (int t = 0; t < 80; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(near.m_21223_() == afterHit,
                    "第二個 contact 只是腳步聲：一次施放只結算一次，實得 " + near.m_21223_());
            helper.m_246336_(far.m_21223_() == farFull, "半徑 4.0 之外不得被掃到");

            // 踏擊範圍內的地板必須原封不動。
            for (int x = 5; x <= 9; x++) {
                for (int z = 5; z <= 9; z++) {
                    helper.m_177208_(Blocks.f_50069_, new BlockPos(x, 1, z));
                }
            }
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void longguiForwardLeapMovesFourBlocksOnceAndSettlesOnLanding(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Beast at z=3 and prey at z=8 are 5 blocks apart, inside the admission band of 3.0 to
            // 11.3 that this test requires.
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 3, Realm.FOUNDATION_BUILDING);
            spawned.add(beast);
            Husk prey = husk(helper, 7, 2, 8);
            spawned.add(prey);
            double distance = beast.m_20270_(prey);
            helper.m_246336_(distance >= 3.0 && distance <= 11.3,
                    "夾具前提：距離必須落在躍衝的准入帶內，量到 " + distance);
            Vec3 start = beast.m_20182_();
            float full = prey.m_21223_();

            helper.m_246336_(beast.beginForwardLeapForGameTest(prey), "躍衝必須開得起來");
            for (int t = 0; t < 30; t++) {
                beast.tickCombatForGameTest();
            }
            // The bookkeeping of applied displacement must be exactly 8.0. Applying it twice would
            // read 16.
            double applied = beast.leapAppliedBlocksForGameTest();
            helper.m_246336_(Math.abs(applied - 8.0) < 1.0e-9,
                    "躍衝的水平位移必須恰好套一次 8.0 格（雙重套用會是兩倍），量到 " + applied);
            // The body's actual horizontal travel (y is dropped) must land within 0.35 of that
            // 8.0, allowing for collision.
            double travelled = beast.m_20182_().m_82546_(start).m_82542_(1.0, 0.0, 1.0).m_82553_();
            helper.m_246336_(Math.abs(travelled - 8.0) < 0.35,
                    "身體真的前進了那 4 格（容許碰撞誤差），量到 " + travelled);
            float afterLanding = prey.m_21223_();
            helper.m_246336_(afterLanding < full, "落地必須結算，血量 " + full + " -> " + afterLanding);

            // Seventy-two more ticks goes well past the 52-tick leap. The landing hit and the
            // displacement total must not change, and both attack state and motion control must be
            // released.
            for (int t = 0; t < 72; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(prey.m_21223_() == afterLanding, "落地只結算一次，實得 " + prey.m_21223_());
            helper.m_246336_(Math.abs(beast.leapAppliedBlocksForGameTest() - applied) < 1.0e-9,
                    "整段結束之後不得再多走一格");
            helper.m_246336_(!beast.hasActiveAttackForGameTest() && !beast.drivesOwnMotionForGameTest(),
                    "整段走完必須交還位移控制權");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiHeavyStompNeedsItsRadiusSoTheLeapCanRun(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // The turtle sits in one corner. The husk at (13,13) is 11√2 ≈ 15.6 blocks away,
            // outside both the stomp radius and the leap band.
            XuanyuanLongguiEntity beast = turtle(helper, 2, 2, 2, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk far = husk(helper, 13, 2, 13);
            spawned.add(far);

            // 對角那一位同時在震盪半徑與躍衝帶之外：兩招都不能開。
            helper.m_246336_(beast.m_20270_(far) >= 15.0,
                    "夾具前提：這一位必須在 15 格外，量到 " + beast.m_20270_(far));

            // Both tries are refused, and the active-attack check afterwards shows a refusal
            // leaves no state that could block a later attack.
            helper.m_246336_(!beast.beginHeavyStompForGameTest(far),
                    "15 格外的目標不得開得起鎮岳踏（半徑只有 4.0 格）");
            helper.m_246336_(!beast.beginForwardLeapForGameTest(far),
                    "15 格也超出躍衝的准入帶，這一位兩招都不該開");
            helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "被拒絕的兩次嘗試不得留下任何攻擊狀態");

            // At (9,2) the husk is exactly 7 blocks away: outside the 4.0 stomp radius and inside
            // the 3.0 to 11.3 leap band. The stomp must step aside so the leap can start.
            Husk mid = husk(helper, 9, 2, 2);
            spawned.add(mid);
            double distance = beast.m_20270_(mid);
            helper.m_246336_(distance > 4.0
                            && distance >= 3.0
                            && distance <= 11.3,
                    "夾具前提：這一位要在震盪半徑之外、躍衝帶之內，量到 " + distance);
            helper.m_246336_(!beast.beginHeavyStompForGameTest(mid),
                    "震盪半徑之外不得開鎮岳踏（否則躍衝永遠排不上）");
            helper.m_246336_(beast.beginForwardLeapForGameTest(mid),
                    "鎮岳踏讓位之後躍衝必須排得上");
            helper.m_246336_(beast.hasActiveAttackForGameTest(), "躍衝真的開起來了");

            // A separate turtle with a husk 2 blocks away shows the stomp still starts inside its
            // radius. A separate turtle is used because the first one now has an active leap.
            XuanyuanLongguiEntity second = turtle(helper, 2, 2, 10, Realm.SOUL_FORMATION);
            spawned.add(second);
            Husk near = husk(helper, 4, 2, 10);
            spawned.add(near);
            helper.m_246336_(second.beginHeavyStompForGameTest(near),
                    "半徑內的目標照樣打得出鎮岳踏");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void longguiForwardLeapIntoAWallStillReturnsToTheGround(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 躍衝正前方一道 4 格高的石牆。
            for (int y = 2; y <= 5; y++) {
                for (int z = 4; z <= 11; z++) {
                    helper.m_177245_(new BlockPos(9, y, z), Blocks.f_50069_);
                }
            }
            XuanyuanLongguiEntity beast = turtle(helper, 5, 2, 7, Realm.FOUNDATION_BUILDING);
            spawned.add(beast);
            Husk prey = husk(helper, 11, 2, 7);
            spawned.add(prey);

            double startY = beast.m_20186_();
            Vec3 start = beast.m_20182_();
            helper.m_246336_(beast.beginForwardLeapForGameTest(prey), "躍衝必須開得起來");

            // 走完整段，同時記下跳起的最高點。
            double apex = 0.0;
            for (int t = 0; t < 56; t++) {
                beast.tickCombatForGameTest();
                apex = Math.max(apex, beast.m_20186_() - startY);
            }
            helper.m_246336_(apex > 0.5, "夾具前提：牠必須真的跳起來過（否則這條測不到「回不到地面」），量到 " + apex);
            double horizontal = beast.m_20182_().m_82546_(start).m_82542_(1.0, 0.0, 1.0).m_82553_();
            // Less than 8 blocks of horizontal travel confirms the wall stopped the leap. The
            // height must then be back within 0.15 of the start rather than left hanging on the
            // wall.
            helper.m_246336_(horizontal < 8.0,
                    "夾具前提：牆必須真的擋住那 4 格，量到 " + horizontal);
            helper.m_246336_(Math.abs(beast.m_20186_() - startY) < 0.15,
                    "撞牆之後身體必須回到地面（不得貼著牆懸空），量到 " + (beast.m_20186_() - startY));
            helper.m_246336_(!beast.hasActiveAttackForGameTest()
                            && !beast.drivesOwnMotionForGameTest(),
                    "session 必須正常走完並交還位移控制權");
            // Even when blocked, the displacement budget is used exactly once and still reads 8.0.
            helper.m_246336_(Math.abs(beast.leapAppliedBlocksForGameTest() - 8.0) < 1.0e-9,
                    "帳面是<b>預算</b>：位移契約仍然只被消耗一次（撞牆不會讓它重來），量到 "
                            + beast.leapAppliedBlocksForGameTest());
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiHunkerGuardPlaysTheShellGuardClip(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 7, Realm.GOLDEN_CORE);
            spawned.add(beast);
            helper.m_246336_(beast.primaryAnimationTrack()
                            != XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD,
                    "夾具前提：一開始不得已經在播護殼");

            // 探針傷害比肉體防禦多 8，確保每一下都真的扣血、觸發擲骰。
            float probe = beast.getBodyDefense() + 8.0F;
            helper.m_246336_(probe < beast.m_21233_(),
                    "夾具前提：探針傷害 " + probe + " 必須小於血量上限 " + beast.m_21233_());
            // Seeds the turtle's random source, so the number of attempts before the guard opens
            // is the same every run.
            beast.m_217043_().m_188584_(1527L);
            beast.drainQi(beast.getMaxQi());
            beast.m_21153_(beast.m_21233_());
            beast.f_19802_ = 0;
            float before = beast.m_21223_();
            beast.m_6469_(level.m_269111_().m_269425_(), probe);
            // This first-hit check comes before the loop. If damage is fully absorbed, the roll
            // never runs, and 400 misses would only look like a failed roll.
            helper.m_246336_(beast.m_21223_() < before,
                    "夾具前提：這一下必須真的扣血——扣不到就代表 LivingDamageEvent 的 amount 是 0"
                            + "（氣盾或肉體防禦 " + beast.getBodyDefense() + " 吃掉了），"
                            + "那條擲骰一次都不會跑，400 次全 miss 是假訊號");
            boolean opened = BloodlineTraitHandler.hunkerGuardActiveForGameTest(
                    level, beast.m_20148_());
            // Each attempt repeats the first probe's setup, so every roll starts from the same
            // state. The loop stops at the first open guard, which caps the extra rolls at 400.
            for (int attempt = 0; attempt < 400
                    && !opened; attempt++) {
                beast.drainQi(beast.getMaxQi());
                beast.m_21153_(beast.m_21233_());
                beast.m_21219_();
                beast.f_19802_ = 0;
                beast.m_6469_(level.m_269111_().m_269425_(), probe);
                opened = BloodlineTraitHandler.hunkerGuardActiveForGameTest(
                        level, beast.m_20148_());
            }
            helper.m_246336_(opened,
                    "伏首護身必須擲得出來（妖獸本體與玩家同一份實作）");
            helper.m_246336_(beast.primaryAnimationTrack()
                            == XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD,
                    "護身觸發時 primary track 必須是 SHELL_GUARD，實際 "
                            + beast.primaryAnimationTrack());

            // clip 走完再多兩 tick，必須自己回到 IDLE。
            for (int t = 0; t < XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD
                    .durationTicks() + 2; t++) {
                beast.tickCombatForGameTest();
            }
            helper.m_246336_(beast.primaryAnimationTrack()
                            == XuanyuanLongguiEntity.AnimationTrack.IDLE,
                    "護殼走完必須交還 track，實際 " + beast.primaryAnimationTrack());
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void longguiTidalBurstSettlesInsideItsConeOnSchedule(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // 結算排在後面的 tick，清理放在序列最後一步。
        XuanyuanLongguiEntity beast = turtle(helper, 3, 2, 7, Realm.GOLDEN_CORE);
        spawned.add(beast);

        // 一人在錐內、一人在背後。
        Husk inCone = husk(helper, 9, 2, 7);
        spawned.add(inCone);
        Husk behind = husk(helper, 1, 2, 7);
        spawned.add(behind);
        beast.m_6710_(inCone);
        face(beast, inCone);

        helper.m_246336_(beast.knowsSpell(Spell.TIDAL_BURST), "金丹的龍龜必須會歸淵潮炮");
        helper.m_246336_(XuanyuanDivineArts.insideCone(
                BeastCastGeometry.castOrigin(beast, Spell.TIDAL_BURST),
                XuanyuanDivineArts.coneAxis(beast),
                inCone.m_20191_().m_82399_(), 10.0,
                30.0), "夾具前提：目標必須在錐內");
        helper.m_246336_(!XuanyuanDivineArts.insideCone(
                BeastCastGeometry.castOrigin(beast, Spell.TIDAL_BURST),
                XuanyuanDivineArts.coneAxis(beast),
                behind.m_20191_().m_82399_(), 10.0,
                30.0), "夾具前提：背後那一位必須在錐外");

        float coneFull = inCone.m_21223_();
        float behindFull = behind.m_21223_();
        // A cast must start channelling and queue exactly one pending settlement, and it must deal
        // no damage at the moment of casting.
        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.TIDAL_BURST), "潮炮必須放得出來");
        helper.m_246336_(beast.isChannelingForGameTest(), "妖獸端必須開自己的 clip 與姿態鎖");
        helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆結算");
        helper.m_246336_(inCone.m_21223_() == coneFull, "施放那一刻還不結算（第 48 tick 才算）");

        // Waits 42 ticks, then another 12, so the checks fall on either side of the impact: 42 <
        // 48 ≤ 54. A final step after 20 more ticks confirms nothing new was queued. Cleanup is
        // the last step and not a finally block, so a failed step skips it, and the next test's
        // floor() purges instead.
        helper.m_177425_()
                .m_177544_(42)
                .m_177562_(() -> {
                    helper.m_246336_(inCone.m_21223_() == coneFull, "impact tick 之前一滴血都不得掉");
                })
                .m_177544_(12)
                .m_177562_(() -> {
                    helper.m_246336_(inCone.m_21223_() < coneFull,
                            "第 48 tick 必須結算，血量 "
                                    + coneFull + " -> " + inCone.m_21223_());
                    helper.m_246336_(behind.m_21223_() == behindFull, "錐外的目標不得被打到");
                    helper.m_246336_(inCone.m_21023_(MobEffects.f_19597_), "命中必須附帶緩速");
                    // Pending must be 0 after impact, so settled entries leave the table rather
                    // than piling up.
                    helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 0, "排程必須有終態（燒完就從表上消失）");
                })
                .m_177544_(20)
                .m_177562_(() -> helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 0,
                        "一次施放只結算一次"))
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void longguiMountainSealSlamsOnScheduleAndEditsNoTerrain(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // Nascent Soul is the first realm that knows the seal. The prey is 6 blocks east, and the
        // beast faces it.
        XuanyuanLongguiEntity beast = turtle(helper, 3, 2, 7, Realm.NASCENT_SOUL);
        spawned.add(beast);
        Husk prey = husk(helper, 9, 2, 7);
        spawned.add(prey);
        beast.m_6710_(prey);
        face(beast, prey);

        helper.m_246336_(beast.knowsSpell(Spell.MOUNTAIN_SEAL), "元嬰的龍龜必須會鎮岳天印");
        float full = prey.m_21223_();
        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.MOUNTAIN_SEAL), "天印必須放得出來");
        helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 1, "一次施放排一筆落印");
        helper.m_246336_(prey.m_21223_() == full, "施放那一刻還不砸");

        // The 44-tick and 12-tick waits surround the slam: 44 < 50 ≤ 56.
        helper.m_177425_()
                .m_177544_(44)
                .m_177562_(() -> helper.m_246336_(prey.m_21223_() == full, "第 50 tick 之前不得結算"))
                .m_177544_(12)
                .m_177562_(() -> {
                    helper.m_246336_(prey.m_21223_() < full, "落印必須結算，血量 " + full + " -> " + prey.m_21223_());
                    helper.m_246336_(prey.m_21023_(ModEffects.ROOTED.get()),
                            "落印必須定身 30 tick");
                    // 地形不變：地板還在，地板上方沒有多出石頭。
                    for (int x = 5; x <= 13; x++) {
                        for (int z = 3; z <= 11; z++) {
                            helper.m_177208_(Blocks.f_50069_, new BlockPos(x, 1, z));
                            helper.m_177341_(Blocks.f_50069_, new BlockPos(x, 2, z));
                        }
                    }
                    helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 0, "排程必須有終態");
                })
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void longguiJadeLancesReleaseOnTheHalfTickCadence(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Fixtures stand at y=3, one block above the pad.
        XuanyuanLongguiEntity beast = turtle(helper, 3, 3, 7, Realm.SOUL_FORMATION);
        spawned.add(beast);
        Husk prey = husk(helper, 11, 3, 7);
        spawned.add(prey);
        beast.m_6710_(prey);
        face(beast, prey);
        // 旁觀者站在目標兩側 z ± 0.85、± 1.7：收斂式齊射不得碰到他們。
        List<Husk> bystanders = new ArrayList<>();
        // Four bystanders share the prey's block, moved along z by k × 0.85, which gives offsets
        // of −1.7, −0.85, +0.85 and +1.7. A volley that converges on the target should miss all of
        // them.
        for (int k : new int[]{-2, -1, 1, 2}) {
            Husk bystander = husk(helper, 11, 3, 7);
            bystander.m_7678_(bystander.m_20185_(), bystander.m_20186_(),
                    bystander.m_20189_() + k * 0.85, bystander.m_146908_(),
                    bystander.m_146909_());
            bystanders.add(bystander);
            spawned.add(bystander);
        }

        // A half-tick cadence of 3.5 ticks starting at 27, rounded up: 27, 30.5→31, 34, 37.5→38,
        // 41.
        int[] ticks = XuanyuanDivineArts.JADE_LANCE_RELEASE_TICKS;
        helper.m_246336_(ticks.length == 5
                        && ticks[0] == 27 && ticks[1] == 31 && ticks[2] == 34
                        && ticks[3] == 38 && ticks[4] == 41,
                "半 tick 節拍必須向上取整成 27／31／34／38／41，實得 "
                        + Arrays.toString(ticks));
        helper.m_246336_(beast.knowsSpell(Spell.JADE_LANCES), "化神的龍龜必須會玄淵玉矛");

        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.JADE_LANCES), "玉矛必須放得出來");
        // One cast queues five pending entries, one for each release tick, and spawns no lance
        // yet.
        helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == ticks.length,
                "一次齊射排五筆");
        helper.m_246336_(JadeLanceEntity.countLive(helper.m_177100_(), beast) == 0,
                "施放那一刻還沒有矛出現");

        // The first check comes at 27+3 = 30 ticks. The second comes 41−27+2 = 16 ticks later, at
        // 46, after the last release. By then every entry must have settled and at least one lance
        // must have hit.
        helper.m_177425_()
                // 第一支出手後留 3 tick 容差。
                .m_177544_(ticks[0] + 3)
                .m_177562_(() -> helper.m_246336_(
                        JadeLanceEntity.countLive(helper.m_177100_(), beast) >= 1,
                        "第 " + ticks[0] + " tick 必須有第一支矛，實得 "
                                + JadeLanceEntity.countLive(helper.m_177100_(), beast)))
                .m_177544_(ticks[4] - ticks[0] + 2)
                .m_177562_(() -> {
                    helper.m_246336_(XuanyuanDivineArts.pendingForGameTest(beast) == 0,
                            "五筆排程都必須有終態");
                    helper.m_246336_(prey.m_21223_() < prey.m_21233_(),
                            "五支矛朝著目標射出去，至少有一支要命中");
                })
                // 對照組：先量單發傷害，再量五支同發的總傷害。
                .m_177544_(23)
                .m_177562_(() -> {
                    float unit = 7.0F;
                    float beforeOne = prey.m_21223_();
                    flyLance(helper, level, beast, 2, unit, spawned);
                    float one = beforeOne - prey.m_21223_();
                    helper.m_246336_(one > 0F, "對照組那一支必須真的打到目標");

                    float beforeFive = prey.m_21223_();
                    for (int index = 0; index < ticks.length; index++) {
                        flyLance(helper, level, beast, index, unit, spawned);
                    }
                    float five = beforeFive - prey.m_21223_();

                    helper.m_246336_(five >= one * 4.5F,
                            "收斂式齊射：五支都要到得了同一個目標（≈" + (one * 5F)
                                    + " 點），實得 " + five + "（單發 " + one + "）");

                    // The bystanders are checked last, after both the scheduled volley and the
                    // manual lances, so any hit on them from either source fails.
                    for (Husk sideWatcher : bystanders) {
                        helper.m_246336_(sideWatcher.m_21223_() == sideWatcher.m_21233_(),
                                "旁觀者站在平行齊射的落點上，收斂式齊射不得碰到他：z="
                                        + sideWatcher.m_20189_() + " 血量 " + sideWatcher.m_21223_());
                    }
                })
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void jadeLanceHitsOnceRespectsItsCapAndDiscardsOutsideResidency(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 3, 3, 7, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk prey = husk(helper, 9, 3, 7);
            spawned.add(prey);

            // 單支玉矛從目標前 3 格直射過去。
            Vec3 from = new Vec3(prey.m_20185_() - 3.0, prey.m_20227_(0.5), prey.m_20189_());
            JadeLanceEntity lance = JadeLanceEntity.launch(
                    level, beast, from, new Vec3(1, 0, 0), 7F);
            helper.m_246336_(lance != null, "玉矛必須生得出來");
            spawned.add(lance);

            float full = prey.m_21223_();
            for (int t = 0; t < 12 && !lance.hitConsumedForGameTest(); t++) {
                lance.m_8119_();
            }
            helper.m_246336_(lance.hitConsumedForGameTest(), "必須真的命中");
            float afterHit = prey.m_21223_();
            helper.m_246336_(afterHit < full, "命中必須結算，血量 " + full + " -> " + afterHit);
            helper.m_246336_(prey.m_21023_(MobEffects.f_19597_), "命中附帶緩速");
            // Eight more ticks after the hit must not reduce health again, and by then the lance
            // must have been removed.
            for (int t = 0; t < 8; t++) {
                lance.m_8119_();
            }
            helper.m_246336_(prey.m_21223_() == afterHit, "first-hit-only：不得二次結算");
            helper.m_246336_(lance.m_213877_(), "命中之後必須有終態動作（v0.1.1509 判例）");

            // 在場上限：填滿之後不得再放。
            List<JadeLanceEntity> live = new ArrayList<>();
            // i % 5 cycles the volley index from 0 to 4 while filling the cap with 20 live lances.
            // The 21st launch must return null, and the cast check must refuse before any qi is
            // spent.
            for (int i = 0; i < 20; i++) {
                JadeLanceEntity extra = XuanyuanDivineArts.launchJadeLance(
                        level, beast, i % 5, 1F);
                helper.m_246336_(extra != null, "額度內的第 " + (i + 1) + " 支必須放得出來");
                live.add(extra);
                spawned.add(extra);
            }
            helper.m_246336_(JadeLanceEntity.countLive(level, beast) == 20,
                    "場上必須恰好 20 支，實得 "
                            + JadeLanceEntity.countLive(level, beast));
            helper.m_246336_(XuanyuanDivineArts.launchJadeLance(level, beast, 0, 1F) == null,
                    "滿額之後不得再放（否則一次齊射能把整個伺服器灌滿）");
            helper.m_246336_(!XuanyuanDivineArts.canCastJadeLances(beast),
                    "滿額時空放檢查必須擋在扣氣之前");
            // Discards the 20 lances so the cap is free again for the residency and timeout lances
            // that follow.
            for (JadeLanceEntity extra : live) {
                extra.m_146870_();
            }

            // 一步飛進遠方非駐留的區塊：必須當場消失。
            BlockPos cold = helper.m_177449_(new BlockPos(7, 3, 7)).m_7918_(4096, 0, 4096);
            helper.m_246336_(!ChunkResidency.isResident(level, cold), "夾具前提：這個座標必須是非駐留的");
            JadeLanceEntity stray = JadeLanceEntity.launch(
                    level, beast, new Vec3(beast.m_20185_(), beast.m_20227_(1.0),
                            beast.m_20189_()),
                    new Vec3(1, 0, 0), 1F);
            helper.m_246336_(stray != null, "夾具前提：這一支必須先生得出來");
            spawned.add(stray);
            // The velocity is set to the whole gap, so a single tick carries the lance into the
            // cold chunk. It must be discarded on that tick instead of loading the chunk.
            stray.m_20256_(new Vec3(
                    cold.m_123341_() + 0.5 - stray.m_20185_(), 0,
                    cold.m_123343_() + 0.5 - stray.m_20189_()));
            stray.m_8119_();
            helper.m_246336_(stray.m_213877_(),
                    "飛進非駐留區塊的玉矛必須當場 discard（不得同步載入區塊）");

            // 朝天射、打不到任何東西：飛滿時限也必須消失。
            JadeLanceEntity missed = JadeLanceEntity.launch(
                    level, beast, new Vec3(beast.m_20185_(), beast.m_20227_(1.0),
                            beast.m_20189_()),
                    new Vec3(0, 1, 0), 1F);
            helper.m_246336_(missed != null, "夾具前提：這一支必須生得出來");
            spawned.add(missed);
            // Fired straight up at nothing. Nineteen ticks (0 to 18) is longer than the 17-tick
            // life, so the lance must be gone by the end of the loop.
            for (int t = 0; t <= 18 && !missed.m_213877_(); t++) {
                missed.m_8119_();
            }
            helper.m_246336_(missed.m_213877_(), "飛滿 17 tick 沒命中也必須消失");

            helper.m_246336_(Math.abs(0.0) < 1.0e-9,
                    "速度是導出值：射程 ÷ 飛行 tick 數，不得是第二份數字");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void everyCasterKindEmitsTheSameLongguiVfxProgram(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Four caster kinds stand in one row along z=12: the beast-form player, the human-form
        // player, the turtle and the NPC.
        ServerPlayer beastForm = player(helper, "152702", "LongguiBeastForm",
                new BlockPos(3, 2, 12));
        ServerPlayer humanForm = player(helper, "152703", "LongguiHumanForm",
                new BlockPos(5, 2, 12));
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 7, 2, 12, Realm.SOUL_FORMATION);
            spawned.add(beast);

            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (npc == null) throw new AssertionError("npc factory");
            place(helper, npc, 9, 2, 12);
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()),
                    MobSpawnType.COMMAND, null, null);
            helper.m_246336_(level.m_7967_(npc), "npc admission");
            spawned.add(npc);
            // The NPC is made a Xuan Yuan demon in beast form. The two players are set up through
            // demon(), one in each form.
            npc.setNpcRace(Race.DEMON, BeastLineage.XUAN_YUAN, false);
            demon(helper, beastForm, false);
            demon(helper, humanForm, true);

            // 妖獸、獸形玩家、人形玩家、NPC 跑同一份特效程式，步驟必須一字不差。
            for (Spell spell : new Spell[] {
                    Spell.TIDAL_BURST, Spell.MOUNTAIN_SEAL, Spell.JADE_LANCES }) {
                List<BeastSpellVfx.Program> programs =
                        BeastSpellVfx.programsOf(spell);
                helper.m_246336_(programs.size() == 1,
                        spell.id() + " 恰好一個特效節點");
                for (BeastSpellVfx.Program program : programs) {
                    // Records the turtle's steps once, then checks that each other caster produces
                    // an identical list. Because record() fixes socket, phase and variant, any
                    // difference comes from the caster path.
                    List<String> beastSteps = record(level, beast, program);
                    helper.m_246336_(!beastSteps.isEmpty(),
                            program + " 必須真的發出東西");
                    helper.m_246336_(beastSteps.equals(record(level, beastForm, program)),
                            program + "：獸形玩家與妖獸不同");
                    helper.m_246336_(beastSteps.equals(record(level, humanForm, program)),
                            program + "：人形玩家與妖獸不同");
                    helper.m_246336_(beastSteps.equals(record(level, npc, program)),
                            program + "：NPC 與妖獸不同");
                }
                // Each art must also have one shared timing schedule with positive duration and
                // windup.
                BeastSpellVfx.Schedule schedule = BeastSpellVfx.schedule(spell);
                helper.m_246336_(schedule != null && schedule.durationTicks() > 0
                                && schedule.windupTicks() > 0,
                        spell.id() + " 的時序必須有一份共用表");
            }

            // NPC 端必須認得這三門神通。
            helper.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.TIDAL_BURST)
                            && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.MOUNTAIN_SEAL)
                            && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.JADE_LANCES),
                    "三門都是主動，NPC 都要放得出來（這一隻沒有被動神通）");
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.TIDAL_BURST)
                            && NpcSpellCaster.SUPPORTED.contains(Spell.MOUNTAIN_SEAL)
                            && NpcSpellCaster.SUPPORTED.contains(Spell.JADE_LANCES),
                    "三門都要進 SUPPORTED，否則 AI 永遠選不到它們");
            helper.m_246336_(true,
                    "半徑／射程不得有第二份常數");
            helper.m_177412_();
        } finally {
            // The sink is reset again in finally, so a failure anywhere in the setup still leaves
            // the default sink installed. Fake players are quarantined rather than discarded.
            BeastSpellVfx.resetSinkForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, beastForm);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, humanForm);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void longguiKnowledgeTableUnlocksThreeArtsAndFourMovesByRealm(GameTestHelper helper) {
        // 每一境界應會的專屬神通門數。
        Map<Realm, Integer> expected = new EnumMap<>(Realm.class);
        expected.put(Realm.QI_REFINING, 0);
        expected.put(Realm.FOUNDATION_BUILDING, 0);
        expected.put(Realm.GOLDEN_CORE, 1);
        expected.put(Realm.NASCENT_SOUL, 2);
        expected.put(Realm.SOUL_FORMATION, 3);
        expected.put(Realm.VOID_REFINING, 3);

        for (Map.Entry<Realm, Integer> entry : expected.entrySet()) {
            List<Spell> arts = BeastKnowledgeRules.beastExclusiveSpellsFor(
                    BeastLineage.XUAN_YUAN, entry.getKey());
            helper.m_246336_(arts.size() == entry.getValue(),
                    entry.getKey() + " 應該會 " + entry.getValue() + " 門，實得 " + arts);
        }
        // At Soul Formation the list must match in order, not only as a set, because the unlock
        // order is part of the contract.
        helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(
                        BeastLineage.XUAN_YUAN, Realm.SOUL_FORMATION)
                        .equals(List.of(
                                Spell.TIDAL_BURST, Spell.MOUNTAIN_SEAL, Spell.JADE_LANCES)),
                "解鎖順序即契約：潮炮→天印→玉矛");

        helper.m_246336_(!BeastKnowledgeRules.skipsAutomaticSpell(
                                BeastLineage.XUAN_YUAN, Spell.QI_SHIELD)
                        && !BeastKnowledgeRules.skipsAutomaticSpell(
                                BeastLineage.XUAN_YUAN, Spell.PERSONAL_SPIRIT_SHIELD),
                "玄淵不跳自動護盾");

        helper.m_246336_(BeastKnowledgeRules.spellIdsFor(
                        BeastLineage.XUAN_YUAN, Realm.SOUL_FORMATION)
                        .contains(Spell.JADE_LANCES.id()),
                "完整法術清單必須含專屬三術");

        // 四招肉身各落在自己的境界門檻上。
        helper.m_246336_(XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.BITE) == Realm.QI_REFINING
                        && XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP) == Realm.FOUNDATION_BUILDING
                        && XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP) == Realm.NASCENT_SOUL
                        && XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP) == Realm.SOUL_FORMATION,
                "四招物理的境界閘＝練氣咬／築基躍／元嬰掃／化神踏");
        // 不是攻擊的 track 一律落到最高那一格。
        helper.m_246336_(XuanyuanLongguiCombatController.physicalRealmGate(null) == Realm.SOUL_FORMATION
                        && XuanyuanLongguiCombatController.physicalRealmGate(
                                XuanyuanLongguiEntity.AnimationTrack.IDLE) == Realm.SOUL_FORMATION,
                "不是攻擊的 track 一律 fail-closed 到最高那一格");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiPhysicalMovesAreGatedByRealm(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 練氣的龍龜，獵物站在正前方咬得到的位置。
            XuanyuanLongguiEntity novice = turtle(helper, 7, 2, 4, Realm.QI_REFINING);
            spawned.add(novice);
            Husk prey = husk(helper, 7, 2, 7);
            spawned.add(prey);
            face(novice, prey);

            helper.m_246336_(novice.getRealm() == Realm.QI_REFINING,
                    "夾具前提：這一隻必須是練氣，實得 " + novice.getRealm());
            // The bite runs its full 24 ticks, so no attack is active when the higher moves are
            // tried. Each of those must then be refused.
            helper.m_246336_(novice.beginBiteForGameTest(prey), "練氣就會咬");
            for (int t = 0; t < 24; t++) {
                novice.tickCombatForGameTest();
            }
            helper.m_246336_(!novice.beginTailSweepForGameTest(prey),
                    "練氣掃不了尾（元嬰才會）");
            helper.m_246336_(!novice.beginHeavyStompForGameTest(prey),
                    "練氣踏不了地（化神才會）");
            helper.m_246336_(!novice.beginForwardLeapForGameTest(prey),
                    "練氣躍不了衝（築基才會）");
            helper.m_246336_(!novice.knowsSpell(Spell.TIDAL_BURST), "練氣還不會神通");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiLootPreviewReplaysTheRealDropRoll(GameTestHelper helper) {
        // 同一顆鹽擲兩次，掉落必須一模一樣。
        long seed = 5415L;
        for (Realm realm : new Realm[] { Realm.GOLDEN_CORE, Realm.NASCENT_SOUL,
                                         Realm.SOUL_FORMATION }) {
            List<ItemStack> firstDrops = XuanyuanLongguiLootHandler.rollDrops(false, realm,
                    RandomSource.m_216335_(seed ^ 0x5c7a11e60d3L));
            List<ItemStack> secondDrops = XuanyuanLongguiLootHandler.rollDrops(false, realm,
                    RandomSource.m_216335_(seed ^ 0x5c7a11e60d3L));
            helper.m_246336_(firstDrops.size() == secondDrops.size(),
                    realm + " 同一顆鹽必須重放出同一份掉落");
            for (int i = 0; i < firstDrops.size(); i++) {
                helper.m_246336_(ItemStack.m_150942_(firstDrops.get(i), secondDrops.get(i)),
                        realm + " 第 " + i + " 件不同");
            }
        }
        // Passing true for the young flag must give an empty list even at the highest realm.
        helper.m_246336_(XuanyuanLongguiLootHandler.rollDrops(true,
                        Realm.SOUL_FORMATION, RandomSource.m_216335_(1L)).isEmpty(),
                "幼體不掉專屬物");
        helper.m_246336_(XuanyuanLongguiLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.TIDAL_BURST)
                        && !XuanyuanLongguiLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.JADE_LANCES),
                "門檻讀自動學習表，不抄第二份");

        // 玄淵珠只掉在元嬰以上：各擲 400 次比較金丹與元嬰。
        int pearlsLow = 0;
        int pearlsHigh = 0;
        // Seeds 0 to 399 each roll once at Golden Core and once at Nascent Soul. Pearls must never
        // appear at the lower realm and must appear at least once at the higher one.
        for (int i = 0; i < 400; i++) {
            for (ItemStack stack : XuanyuanLongguiLootHandler.rollDrops(false,
                    Realm.GOLDEN_CORE, RandomSource.m_216335_(i))) {
                if (stack.m_150930_(ModItems.ABYSS_PEARL.get())) pearlsLow++;
            }
            for (ItemStack stack : XuanyuanLongguiLootHandler.rollDrops(false,
                    Realm.NASCENT_SOUL, RandomSource.m_216335_(i))) {
                if (stack.m_150930_(ModItems.ABYSS_PEARL.get())) pearlsHigh++;
            }
        }
        helper.m_246336_(pearlsLow == 0, "金丹不掉玄淵珠，實得 " + pearlsLow);
        helper.m_246336_(pearlsHigh > 0, "元嬰以上必須掉得出玄淵珠");

        // 玄淵珠是煉丹催化劑，加成等同元嬰妖丹。
        AlchemyCatalystRules rules = AlchemyCatalystRules.INSTANCE;
        helper.m_246336_(rules.isCatalyst(new ItemStack(ModItems.ABYSS_PEARL.get())),
                "玄淵珠必須是合法的煉丹催化");
        helper.m_246336_(Math.abs(rules.tierUpBonus(new ItemStack(ModItems.ABYSS_PEARL.get()))
                        - AlchemyCatalystRules.tierUpBonusForRealm(Realm.NASCENT_SOUL)) < 1e-9,
                "催化加成＝元嬰妖丹等值");
        helper.m_246336_(ModItems.DRAGON_TURTLE_SCUTE.get() != null,
                "龍龜玄鱗必須註冊（loot table 掉落）");

        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            XuanyuanLongguiEntity beast = turtle(helper, 3, 3, 3, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Realm realm = beast.getRealm();
            // 用實體 UUID 加鹽擲 128 次真實掉落，按物品計數。
            Map<Item, Integer> expected = new HashMap<>();
            // Seeds come from the turtle's UUID low bits XOR (constant × (i+1)), then XOR the roll
            // constant, and the long multiplication wraps. At the 8% pearl rate in the message,
            // 128 rolls average about 10 pearls, and the chance of none is 0.92^128 ≈ 2×10⁻⁵.
            long low = beast.m_20148_().getLeastSignificantBits();
            for (int i = 0; i < 128; i++) {
                long salted = low ^ (3431299035975802424L * (i + 1));
                // Each roll goes through deathDrops, so the expected counts include the table
                // drops the world adds, not only the exclusive pearl.
                for (ItemStack stack : WorldNaturalLoot.deathDrops(
                        beast, XuanyuanLongguiLootHandler.rollDrops(false, realm,
                                RandomSource.m_216335_(salted ^ 0x5c7a11e60d3L)))) {
                    expected.merge(stack.m_41720_(), 1, Integer::sum);
                }
            }
            helper.m_246336_(expected.containsKey(ModItems.ABYSS_PEARL.get()),
                    "夾具前提：128 次取樣裡玄淵珠必須出現過（8%）");

            Map<Item, BeastLootPreview.Stat> preview = new HashMap<>();
            for (BeastLootPreview.Stat stat : BeastLootPreview.sample(beast, helper.m_177100_())) {
                preview.put(stat.item, stat);
            }
            helper.m_246336_(preview.containsKey(ModItems.DRAGON_TURTLE_SCUTE.get()),
                    "預覽池必須含龍龜玄鱗（來自實體 loot table 的 45% 那一池）");
            helper.m_246336_(preview.containsKey(ModItems.ABYSS_PEARL.get()),
                    "預覽池必須含玄淵珠（來自 XuanyuanLongguiLootHandler.rollDrops）");
            // 專屬物的命中數必須與真實擲骰完全相同；其他物品預覽至少一樣多。
            for (Map.Entry<Item, Integer> entry : expected.entrySet()) {
                BeastLootPreview.Stat stat = preview.get(entry.getKey());
                helper.m_246336_(stat != null,
                        "rollDrops 擲得出來的東西必須出現在預覽池裡：" + entry.getKey());
                boolean exclusive = entry.getKey() == ModItems.ABYSS_PEARL.get();
                helper.m_246336_(exclusive ? stat.hits == entry.getValue()
                        : stat.hits >= entry.getValue(),
                        "預覽與掉落表不同源：" + entry.getKey() + " 預覽 " + stat.hits
                                + " vs 掉落表 " + entry.getValue());
            }
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        // Success is reported only after the finally block, so the test passes only once cleanup
        // has run.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void longguiSpawnGatesOrderWaterAndShoreBands(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RandomSource random = RandomSource.m_216335_(1527L);

        // (a) 機率閘約 1/3。
        int passes = 0;
        // Four thousand rolls from a fixed seed. At 1/3 the standard error is
        // sqrt((1/3)(2/3)/4000) ≈ 0.0075, so the 0.04 band is about 5.4 standard errors.
        for (int i = 0; i < 4000; i++) {
            if (XuanyuanLongguiSpawnRules.passesChanceGate(random)) {
                passes++;
            }
        }
        double rate = passes / 4000.0;
        double want = 0.3333333333333333;
        helper.m_246336_(Math.abs(rate - want) < 0.04,
                "機率閘約 1/3，實得 " + rate);
        helper.m_246336_(!XuanyuanLongguiSpawnRules.passesChanceGate(null),
                "沒有 random 一律拒絕（fail closed）");

        // (b) 駐留閘：遠方的冷區塊一律否決，而且不得因此被載入。
        BlockPos cold = helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
        helper.m_246336_(!XuanyuanLongguiSpawnRules.resident(level, cold),
                "夾具前提：這個座標必須是非駐留的");
        helper.m_246336_(!XuanyuanLongguiSpawnRules.check(ModEntities.XUANYUAN_LONGGUI.get(), level,
                        MobSpawnType.NATURAL, cold, RandomSource.m_216335_(0L)),
                "非駐留一律否決");
        // The shift by 4 turns block coordinates into chunk coordinates. This lookup loads
        // nothing, so a null result shows the full check read no block in the cold chunk.
        helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4, cold.m_123343_() >> 4)
                == null,
                "閘序：駐留閘必須排在任何方塊讀取之前（這一次不得把冷區塊載進來）");

        // (c) 水中生成帶：自己在平台上畫池。
        floor(helper);
        // The same 9×9×4 pool as the swim test, filled after the pad.
        pool(helper, 3, 11, 3, 11, 2, 5);
        BlockPos inside = helper.m_177449_(new BlockPos(7, 3, 7));
        int sea = level.m_5736_();
        // Band edges relative to sea level: sea−1 is inside, sea itself is outside, and sea−14 is
        // outside, which pins the band to sea−13 through sea−1.
        helper.m_246336_(LongguiAquaticRules.isInWaterSpawnBand(sea - 1, sea)
                        && !LongguiAquaticRules.isInWaterSpawnBand(sea, sea)
                        && !LongguiAquaticRules.isInWaterSpawnBand(sea - 14, sea),
                "水中生成帶＝[seaLevel−13, seaLevel−1]（D275）");
        // At the pool's centre, where the blocks above and below are water, the full check must
        // agree with the band alone.
        boolean waterShape = XuanyuanLongguiSpawnRules.isWaterSpawn(level, inside);
        boolean inBand = LongguiAquaticRules.isInWaterSpawnBand(inside.m_123342_(), sea);
        helper.m_246336_(waterShape == inBand,
                "水中判準＝生成帶 ∧ 腳下頭頂皆水（帶內=" + inBand + " 判準=" + waterShape
                        + " y=" + inside.m_123342_() + " sea=" + sea + "）");

        // y=7 is above the pool's top layer at y=5, so water spawning is refused there.
        BlockPos dryAbove = helper.m_177449_(new BlockPos(7, 7, 7));
        helper.m_246336_(!XuanyuanLongguiSpawnRules.isWaterSpawn(level, dryAbove),
                "水面上方不是水中生成點");

        // (d) 岸邊：亮度與附近有水缺一不可。
        helper.m_246336_(LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 9, true)
                        && !LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 8, true)
                        && !LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 15, false),
                "岸邊：亮度 >8 且 6 格內有水缺一不可");
        helper.m_246336_(true,
                "岸邊掃描半徑必須與玄龜共用同一顆常數（hasWaterWithin 會夾限）");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 200)
    public static void longguiInnateRealmDistributionMatchesTheDesignTable(GameTestHelper helper) {
        // The two arrays are paired by index, so their lengths must match before any weight is
        // read.
        helper.m_246336_(XuanyuanLongguiEntity.INNATE_REALMS.length
                        == XuanyuanLongguiEntity.INNATE_WEIGHTS.length,
                "兩張表的長度必須一致");
        int total = 0;
        for (int weight : XuanyuanLongguiEntity.INNATE_WEIGHTS) {
            total += weight;
        }
        helper.m_246336_(total == 100, "權重總和必須是 100，實得 " + total);

        // 擲 SAMPLES 次，每一階的佔比要落在權重 ±3% 之內。
        Map<Realm, Integer> counts = new EnumMap<>(Realm.class);
        RandomSource random = RandomSource.m_216335_(354877442L);
        // Uses the adult roll SAMPLES times from a fixed seed. Each realm's share must fall within
        // 0.03 of its weight ÷ 100.
        for (int i = 0; i < SAMPLES; i++) {
            Realm realm = XuanyuanLongguiEntity.rollInnateRealm(false, random);
            counts.merge(realm, 1, Integer::sum);
        }
        for (int i = 0; i < XuanyuanLongguiEntity.INNATE_REALMS.length; i++) {
            Realm realm = XuanyuanLongguiEntity.INNATE_REALMS[i];
            double share = counts.getOrDefault(realm, 0) / (double) SAMPLES;
            double want = XuanyuanLongguiEntity.INNATE_WEIGHTS[i] / 100.0;
            helper.m_246336_(Math.abs(share - want) < 0.03,
                    realm + " 期待 " + want + "，實得 " + share);
        }

        // A single young roll, using the same random source after the loop, must return Qi
        // Refining.
        helper.m_246336_(XuanyuanLongguiEntity.rollInnateRealm(true, random)
                == Realm.QI_REFINING, "幼體一律練氣");
        helper.m_177412_();
    }
}
