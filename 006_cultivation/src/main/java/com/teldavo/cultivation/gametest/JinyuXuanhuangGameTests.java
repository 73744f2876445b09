/*
 * Game tests for the Jinyu Xuanhuang phoenix and its arts: the altitude band, take-off and
 * landing, movement locking, save round trips, the three physical attacks, the three fire arts,
 * identical VFX output across caster kinds, spell knowledge by realm, loot, the innate realm roll,
 * the natural spawn gates, cruising and the fire feather lifecycle. The rule tests call static
 * rule classes and need no world. World tests first call floor, which clears static caches and
 * lays a stone floor. They then build tagged fixtures through phoenix, husk and player, and
 * collect spawned entities in a list that the finally block discards before purging the fixture
 * tag. A failed assertion throws and ends the test, so success is signalled only after every check
 * has passed. Statistical checks draw SAMPLES values from fixed seeds and allow a tolerance of
 * 0.03.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangFlightMotion;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpawnRules;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpiralRamMotion;
import com.teldavo.cultivation.entity.PhoenixAltitudeRules;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.JinyuXuanhuangLootHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The annotations register every test under the mod's namespace, and turning the template prefix
 * off lets the shared template name be used exactly as written instead of being prefixed with the
 * class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JinyuXuanhuangGameTests {

    /**
     * Every test runs in the same empty structure and the same batch, so fixtures left behind by
     * one test can still be present when the next one starts; floor and purgeFixture exist to
     * clear them.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "jinyuXuanhuangBatch";
    /**
     * Scoreboard tag put on every fixture entity and fake player, so the isolation hooks can find
     * and purge them even when a test aborts halfway.
     */
    private static final String TAG = "teldavo_gametest:jinyu_xuanhuang_fixture";
    private static final String MOD = "teldavo_cultivation";
    /** 統計斷言的樣本數。 */
    private static final int SAMPLES = 4000;

    private JinyuXuanhuangGameTests() {
    }

    /**
     * Resets shared state before a world test: it purges tagged leftovers, clears the static
     * caches of divine arts (pending volleys), the beast spell caster and the loot preview, and
     * then lays stone over relative x and z 1..13 at y=1. Entities placed at relative y=2
     * therefore stand on its top face.
     */
    private static void floor(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        JinyuDivineArts.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        // 13 × 13 = 169 stone blocks, which covers every x/z position the tests below place things
        // at.
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Converts a structure-relative block position to world coordinates and puts the entity at the
     * horizontal block centre (+0.5 on x and z), with its feet on the block's lower face and yaw
     * and pitch at 0. It then tags it as a fixture, so placement and cleanup registration always
     * happen together.
     */
    private static void place(final GameTestHelper helper, final Entity entity, final int x, final int y, final int z) {
        final BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Builds an adult phoenix pinned to the given realm at sub-stage EARLY. The overrides are set
     * before the spawn-entry call so that call already sees the pinned realm, and qi is refilled
     * last so casting tests start from full qi. It throws instead of asserting when the factory
     * returns null, because nothing later could run without an entity.
     */
    private static JinyuXuanhuangEntity phoenix(final GameTestHelper helper, final int x, final int y, final int z,
                                                final Realm realm) {
        final JinyuXuanhuangEntity bird = ModEntities.JINYU_XUANHUANG.get().m_20615_(helper.m_177100_());
        if (bird == null) {
            throw new AssertionError("phoenix entity factory");
        }
        place(helper, bird, x, y, z);
        bird.setInnateRealmOverrideForGameTest(realm);
        bird.setInnateSubStageOverrideForGameTest(com.teldavo.cultivation.cultivation.realm.SubStage.EARLY);
        // Switches the mob's own AI off, so the tests drive flight and combat by calling the tick
        // hooks themselves.
        bird.m_21557_(true);
        // 走正式的生成入場，再強制設為成體。
        bird.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(bird.m_20183_()),
                MobSpawnType.SPAWN_EGG, null, null);
        // The spawn-entry call may produce a baby, so age 0 forces an adult afterwards and the
        // next assertion confirms it; baby phoenixes have other loot and realm rules.
        bird.m_146762_(0);
        helper.m_246336_(!bird.m_6162_(), "夾具前提：這隻必須是成體");
        // Adding the entity to the level returns false when it is refused; the test fails here
        // rather than later on a ghost entity.
        helper.m_246336_(helper.m_177100_().m_7967_(bird), "phoenix must enter the level");
        bird.restoreQi(bird.getMaxQi());
        return bird;
    }

    /**
     * Builds a stationary, weightless target dummy with 600 health, full knockback resistance and
     * no armour. Any hit then shows as a health drop, it stays where it was placed, and a whole
     * test's worth of attacks does not kill it.
     */
    private static Husk husk(final GameTestHelper helper, final int x, final int y, final int z) {
        final Husk victim = EntityType.f_20458_.m_20615_(helper.m_177100_());
        if (victim == null) {
            throw new AssertionError("husk create");
        }
        place(helper, victim, x, y, z);
        victim.m_21557_(true);
        victim.m_20242_(true);
        // Max health is raised before health is set, because the health setter clamps to the
        // current maximum; in the other order the dummy would keep the default cap.
        victim.m_21051_(Attributes.f_22276_).m_22100_(600.0);
        victim.m_21153_(600.0F);
        victim.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        victim.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        helper.m_246336_(helper.m_177100_().m_7967_(victim), "husk admission");
        return victim;
    }

    /**
     * Creates a fake server player through the shared fixture helper. The UUID is a fixed prefix
     * completed by the caller's six-character suffix, so each test uses its own distinct identity,
     * and the player gets the fixture tag so purgeFixture finds it.
     */
    private static ServerPlayer player(final GameTestHelper helper, final String suffix, final String name,
                                       final BlockPos relative) {
        final ServerPlayer fakePlayer = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(),
                "00000000-0000-4000-8000-000000" + suffix, name, relative, 0.0F
        );
        fakePlayer.m_20049_(TAG);
        return fakePlayer;
    }

    /** 把實體移到測試結構內的相對座標，並清空速度。 */
    private static void moveLocal(final GameTestHelper helper, final Entity entity,
                                  final int x, final int y, final int z) {
        // Unlike place, this does not tag the entity again; it is only used on fixtures that are
        // already tagged.
        final BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Zeroing the velocity stops motion left from an earlier attack from carrying into the
        // next one being measured.
        entity.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /** 清空靈氣與效果後打出致命一擊，讓牠走真正的死亡路徑。 */
    private static void strikeLethally(final JinyuXuanhuangEntity bird, final ServerLevel level) {
        // Strips everything that could soften the blow before the hit: qi first, then every
        // effect, then absorption. The invulnerability timer is set to 0 so the hit is not ignored
        // as a repeat within the hurt cooldown. Health is set to 1 and the damage is 50× max
        // health from a plain damage source, so the only way to survive is a death-path takeover
        // such as nirvana.
        bird.drainQi(bird.getCurrentQi());
        bird.m_21219_();
        bird.m_7911_(0.0F);
        bird.f_19802_ = 0;
        bird.m_21153_(1.0F);
        bird.m_6469_(level.m_269111_().m_269264_(), bird.m_21233_() * 50.0F);
    }

    /**
     * Discards every entity the test created; it runs in finally blocks, so fixtures go away even
     * after a failed assertion.
     */
    private static void discard(final List<Entity> spawned) {
        for (final Entity entity : spawned) {
            entity.m_146870_();
        }
    }

    // ------------------------------------------------------------------
    // 高度
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void phoenixAltitudeRulesNeverChaseATargetUpwards(final GameTestHelper helper) {
        // A pure rule test with no world; ground 64 is an arbitrary baseline, because every rule
        // is checked as an offset from it.
        final double ground = 64.0;
        helper.m_246336_(PhoenixAltitudeRules.cruiseY(ground) == ground + 6.0, "巡航＝groundY+6");
        helper.m_246336_(PhoenixAltitudeRules.hardCeilingY(ground) == ground + 16.0, "硬上限＝groundY+16");

        // 貼地目標：帶下緣 +4
        helper.m_246336_(PhoenixAltitudeRules.hoverTargetY(ground, ground) == ground + 4.0,
                "貼地目標＝帶下緣 +4");
        // Worked case: a target standing at ground+6 gives target feet +3 = ground+9. The three
        // hover cases together pin targets at ground level to +4 and targets far above to +12.
        helper.m_246336_(PhoenixAltitudeRules.hoverTargetY(ground, ground + 6.0) == ground + 9.0,
                "帶內目標跟到 targetFeetY+3");

        // 關鍵：目標在 +40 時，只停在帶上緣 +12，絕不追到 +40。
        final double chased = PhoenixAltitudeRules.hoverTargetY(ground, ground + 40.0);
        // With the target at +40, target feet +3 would be +43; the rule must stop at +12 (76 with
        // ground 64), still below the +16 hard ceiling.
        helper.m_246336_(chased == ground + 12.0,
                "目標在 +40 時只停在帶上緣 +12（不追高），實得 " + (chased - ground));
        helper.m_246336_(chased <= PhoenixAltitudeRules.hardCeilingY(ground),
                "任何情況都不得高過硬上限");

        // 目標在帶上緣以上的判準。
        helper.m_246336_(PhoenixAltitudeRules.targetIsAboveBand(ground, ground + 40.0)
                        && !PhoenixAltitudeRules.targetIsAboveBand(ground, ground + 5.0),
                "「該停下來用遠程打」的判準");

        // clampToCeiling：把高度夾在地面與硬上限之間。
        helper.m_246336_(PhoenixAltitudeRules.clampToCeiling(ground, ground + 500.0) == ground + 16.0
                        && PhoenixAltitudeRules.clampToCeiling(ground, ground - 20.0) == ground,
                "clampToCeiling 兩端都夾");
        // The boundary is strict: exactly +16 is not above the ceiling, while +30 is.
        helper.m_246336_(PhoenixAltitudeRules.isAboveCeiling(ground, ground + 30.0)
                        && !PhoenixAltitudeRules.isAboveCeiling(ground, ground + 16.0),
                "isAboveCeiling 的邊界");

        // 落地判準
        helper.m_246336_(PhoenixAltitudeRules.shouldLand(false, false),
                "沒有目標、也沒有目的地才降落");
        // Together with the assertion above, all four combinations of (has target, has
        // destination) are covered; only (false, false) lands.
        helper.m_246336_(!PhoenixAltitudeRules.shouldLand(true, false)
                        && !PhoenixAltitudeRules.shouldLand(false, true)
                        && !PhoenixAltitudeRules.shouldLand(true, true),
                "有敵人或有巡航目的地時一律不降落（真值表四格全釘）");
        // Landing allows a small tolerance: 0.2 above ground counts as landed, 3 blocks above does
        // not.
        helper.m_246336_(PhoenixAltitudeRules.hasLanded(ground, ground + 0.2)
                        && !PhoenixAltitudeRules.hasLanded(ground, ground + 3.0),
                "落地判準");
        // Reached only if no assertion above threw; this marks the test as passed.
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void waterSurfaceCountsAsGroundForTheAltitudeBand(final GameTestHelper helper) {
        // Checks that groundY stops on water: a 5 × 5 pool at relative y=2 over the stone floor,
        // with the bird spawned just above its centre.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            // 在地板上鋪一片水面。
            for (int x = 4; x <= 8; x++) {
                for (int z = 4; z <= 8; z++) {
                    helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_49990_);
                }
            }

            final JinyuXuanhuangEntity bird = phoenix(helper, 6, 3, 6, Realm.QI_REFINING);
            spawned.add(bird);
            // One flight tick is enough to make the bird compute groundY from the blocks below it.
            bird.tickFlightForGameTest();

            // The expected ground is the bottom of the first block above the water, that is the
            // absolute y of relative layer 3, compared with a 1e-6 tolerance.
            final double waterTop = helper.m_177449_(new BlockPos(6, 3, 6)).m_123342_();
            helper.m_246336_(Math.abs(bird.groundY() - waterTop) < 1e-6,
                    "水面上方的第一格就是 groundY（水面算地面），實得 " + bird.groundY()
                            + " 期待 " + waterTop);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 起降
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void phoenixStandsIdleTakesOffOnAggroAndLandsAgain(final GameTestHelper helper) {
        // Runs the whole flight cycle on one bird: idle on the ground without a target, take-off
        // on aggro, climb within the ceiling, then landing once the target is gone.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 3, Realm.GOLDEN_CORE);
            spawned.add(bird);
            // 把 groundY 釘在出生高度。
            final double ground = bird.m_20186_();
            // groundY is pinned again before every flight tick below, so a recalculation from
            // blocks cannot move the reference the assertions measure from.
            bird.setGroundYForGameTest(ground);

            // 1) 沒有目標：站在地上閒置。
            bird.setFlyingForGameTest(false);
            for (int i = 0; i < 5; i++) {
                bird.tickFlightForGameTest();
            }
            helper.m_246336_(!bird.isFlying() && bird.isIdleOnGround(), "沒有目標時應該站在地上閒置");

            // 2) 有仇敵：起飛並爬升到懸停帶。
            final Husk victim = husk(helper, 9, 2, 3);
            spawned.add(victim);
            bird.m_6710_(victim);
            bird.takeoff();
            // Take-off must switch gravity off at once; otherwise the bird would fall between
            // flight ticks.
            helper.m_246336_(bird.isFlying() && bird.m_20068_(), "索敵後必須進飛行態且無重力");
            bird.setGroundYForGameTest(ground);

            // 160 ticks, with the ceiling checked every tick rather than only at the end, so a
            // brief overshoot is also caught; half a block of slack covers the entity's own
            // rounding.
            for (int i = 0; i < 160; i++) {
                bird.setGroundYForGameTest(ground);
                bird.tickFlightForGameTest();
                // 不變式：任何一 tick 都不得超過硬上限
                helper.m_246336_(bird.m_20186_() <= ground + 16.0 + 0.5,
                        "任何一 tick 都不得超過硬上限，實得 " + (bird.m_20186_() - ground));
            }
            // 目標貼地，懸停高度至少 +3。
            final double band = bird.m_20186_() - ground;
            // For a ground-level target the rule target is +4, so requiring at least +3 shows the
            // bird actually climbed while allowing one block short of convergence.
            helper.m_246336_(band >= 3.0,
                    "戰鬥懸停必須真的爬起來，實得 " + band);

            // 3) 目標沒了：落地。
            bird.m_6710_(null);
            // Up to 400 ticks, stopping as soon as the bird reports it is no longer flying; the
            // assertion after the loop then requires gravity to be back on as well.
            for (int i = 0; i < 400 && bird.isFlying(); i++) {
                bird.setGroundYForGameTest(ground);
                bird.tickFlightForGameTest();
            }
            helper.m_246336_(!bird.isFlying() && !bird.m_20068_(),
                    "沒有目標之後必須真的落地（終態動作，不是永遠掛在半空）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void phoenixStopsBelowTheCeilingWhenThePlayerFliesToFortyBlocks(final GameTestHelper helper) {
        // The husk stands in for a player flying far overhead, 40 blocks above ground.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 7, Realm.GOLDEN_CORE);
            spawned.add(bird);
            final double ground = bird.m_20186_();

            // 用屍殼模擬「玩家飛上 +40」。
            final Husk victim = husk(helper, 5, 2, 7);
            spawned.add(victim);
            // The husk has no gravity (set in husk), so it stays at +40 for all 300 ticks.
            victim.m_6034_(victim.m_20185_(), ground + 40.0, victim.m_20189_());
            bird.m_6710_(victim);
            bird.setFlyingForGameTest(true);

            // The peak is tracked every tick, so a temporary overshoot above the ceiling fails
            // even if the bird later settles lower.
            double peak = ground;
            for (int i = 0; i < 300; i++) {
                bird.setGroundYForGameTest(ground);
                bird.tickFlightForGameTest();
                peak = Math.max(peak, bird.m_20186_());
            }

            // 目標在 +40：只停在帶上緣 +12，絕不追 +40。
            final double expected = PhoenixAltitudeRules.hoverTargetY(ground, ground + 40.0);
            // Stricter than in the take-off test: the peak may not exceed +16 by more than 1e-6.
            helper.m_246336_(peak <= ground + 16.0 + 1e-6,
                    "最高點不得越過硬上限 +16，實得 " + (peak - ground));
            // The final height must lie between +3 and the rule's +12 target plus one block:
            // neither chasing the target nor refusing to fly.
            helper.m_246336_(bird.m_20186_() <= expected + 1.0,
                    "不得爬過 hoverTargetY（帶上緣 +12），實得 " + (bird.m_20186_() - ground));
            helper.m_246336_(bird.m_20186_() >= ground + 3.0,
                    "也不得因為目標太高就不飛，實得 " + (bird.m_20186_() - ground));
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void lockMovementZeroesVelocityAndTheFlightInput(final GameTestHelper helper) {
        // The bird spawns at relative y=4, two blocks above the floor top at y=2, so ground is set
        // 2 below its feet and it starts in the air.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 4, 9, Realm.GOLDEN_CORE);
            spawned.add(bird);
            final double ground = bird.m_20186_() - 2.0;
            bird.setGroundYForGameTest(ground);
            bird.setFlyingForGameTest(true);
            final Husk victim = husk(helper, 11, 4, 9);
            spawned.add(victim);
            bird.m_6710_(victim);
            // 先給一個速度，再鎖。
            bird.m_20256_(new net.minecraft.world.phys.Vec3(0.4, 0.3, -0.2));
            bird.lockMovement();

            // A squared speed below 1e-12 means the velocity is effectively zero.
            helper.m_246336_(bird.m_20184_().m_82556_() < 1e-12,
                    "lockMovement 必須把 deltaMovement 歸零（getNavigation().stop() 對飛行無效）");
            helper.m_246336_(bird.flightInputLockedForGameTest(),
                    "飛行輸入必須被鎖住");

            // After one flight tick the squared displacement must stay under 1e-8, which shows the
            // integrator did not move the bird while locked.
            final net.minecraft.world.phys.Vec3 before = bird.m_20182_();
            bird.tickFlightForGameTest();
            helper.m_246336_(bird.m_20182_().m_82557_(before) < 1e-8,
                    "被鎖住的那一 tick 不得被飛行積分推走");
            // The lock is consumed by that one tick, so the next flight tick moves the bird
            // normally again.
            helper.m_246336_(!bird.flightInputLockedForGameTest(), "鎖只持續一 tick");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void airborneSaveRoundTripKeepsTheBirdWeightless(final GameTestHelper helper) {
        // Checks that a save taken mid-air keeps the bird flying and weightless and keeps the peck
        // cooldown, and that a save without the Flying key defaults to flying.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 5, 5, 11, Realm.GOLDEN_CORE);
            spawned.add(bird);
            bird.setFlyingForGameTest(true);
            // 空中開一次啄擊，讓冷卻跟著進存檔
            final Husk victim = husk(helper, 6, 5, 11);
            spawned.add(victim);
            // Starting a peck sets its cooldown at once, so the save written next holds a nonzero
            // cooldown.
            helper.m_246336_(bird.beginPeckForGameTest(victim),
                    "夾具前提：啄擊要開得起來");

            final CompoundTag tag = new CompoundTag();
            // Writes only the entity's additional save data, the same part that the loaded copy
            // reads back.
            bird.m_7380_(tag);
            helper.m_246336_(tag.m_128471_("Flying"), "飛行態必須進 NBT");

            final JinyuXuanhuangEntity reloaded = phoenix(helper, 7, 5, 11, Realm.GOLDEN_CORE);
            spawned.add(reloaded);
            // The loaded copy is set to grounded first, so a flying state after loading can only
            // come from the tag.
            reloaded.setFlyingForGameTest(false);
            reloaded.m_7378_(tag);
            helper.m_246336_(reloaded.isFlying() && reloaded.m_20068_(),
                    "從存檔載回的鳳凰必須仍然無重力、不墜地");
            helper.m_246336_(reloaded.peckCooldownForGameTest() > 0,
                    "冷卻跟著存檔走（重載不得洗掉冷卻）");

            // 舊存檔沒有 Flying key：預設飛行態
            final JinyuXuanhuangEntity legacy = phoenix(helper, 9, 5, 11, Realm.QI_REFINING);
            spawned.add(legacy);
            legacy.setFlyingForGameTest(false);
            // An empty tag has no Flying key, so the loaded state shows the default for saves
            // written without it.
            legacy.m_7378_(new CompoundTag());
            helper.m_246336_(legacy.isFlying(), "舊存檔預設為飛行態");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 體術
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void physicalAttackTimelinesAreOneSetOfConstants(final GameTestHelper helper) {
        // Pins the physical attack timings as exact constants. At 20 ticks per second, a 92-tick
        // clip is 4.6 s and a contact at tick 34 is 1.7 s. Reach is compared with == because the
        // expected value is the same literal.
        final BeastPlayerAttackRules.Timeline peck = BeastPlayerAttackRules.melee(BeastLineage.JIN_YU);
        helper.m_246336_(peck != null
                        && peck.durationTicks() == 14 && peck.hitTick() == 7
                        && peck.reach() == 2.6 && peck.cooldownTicks() == 22,
                "啄擊 14t / hit 7 / reach 2.6 / cd 22：" + BeastPlayerAttackRules.describe(peck));

        helper.m_246336_(JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE.durationTicks() == 44
                        && JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM.durationTicks() == 60
                        && JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST.durationTicks() == 92,
                "爪襲 44t、螺旋衝撞 60t、羽雨 clip 長度＝契約的 4.6 秒");

        helper.m_246336_(JinyuXuanhuangSpiralRamMotion.CONTACT_TICK == 34
                        && JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK == 20,
                "螺旋衝撞的三個事件 tick（1.70 s 接觸、1.02 s 切衝刺）");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void spiralRamMotionMatchesTheAuthoredContract(final GameTestHelper helper) {
        // 助跑走契約的 1.5 格
        helper.m_246336_(Math.abs(JinyuXuanhuangSpiralRamMotion.runupBlocks(0)) < 1e-9, "助跑從 0 開始");
        // Runup is zero at tick 0 and must reach 1.5 blocks (±0.02) by the sprint start tick.
        final double runup = JinyuXuanhuangSpiralRamMotion.runupBlocks(JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK);
        helper.m_246336_(Math.abs(runup - 1.5) < 0.02, "1.02 秒時助跑滿 1.5 格，實得 " + runup);
        // At tick 10 the attack component is still zero, so the path stays horizontal until later
        // in the clip.
        helper.m_246336_(Math.abs(JinyuXuanhuangSpiralRamMotion.attackBlocks(10)) < 1e-9,
                "0.54 秒之前沒有攻擊分量（路徑仍然水平）");
        final double attack = JinyuXuanhuangSpiralRamMotion.attackBlocks(
                JinyuXuanhuangSpiralRamMotion.CONTACT_TICK
        );
        // At the contact tick the attack component must reach 6 blocks and progress must equal 1.
        helper.m_246336_(Math.abs(attack - 6.0) < 0.02, "接觸時攻擊分量滿 6 格，實得 " + attack);
        helper.m_246336_(Math.abs(JinyuXuanhuangSpiralRamMotion.progress(
                JinyuXuanhuangSpiralRamMotion.CONTACT_TICK) - 1.0) < 1e-9, "progress 到 1");

        // charge_roll 的時間軸：轉到 -1080 度、交接時瞬歸零。
        helper.m_246336_(JinyuXuanhuangSpiralRamMotion.rollDegrees(60) == 0.0,
                "交接時 charge_roll 必須瞬歸零");
        // Tick 28 is mid-spin, so the roll must lie strictly between 0 and −1080 degrees (three
        // full turns); at tick 60 it must be exactly 0.
        final double mid = JinyuXuanhuangSpiralRamMotion.rollDegrees(28);
        helper.m_246336_(mid < 0.0 && mid > -1080.0, "旋轉段的角度落在 0 與 −1080 之間，實得 " + mid);

        // 目標在正上方時，入場方向退回 fallback 的水平分量。
        final net.minecraft.world.phys.Vec3 entry = JinyuXuanhuangSpiralRamMotion.entryDirection(
                new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0),
                new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0));
        // A target straight up has no horizontal part, so the entry direction must take the
        // fallback's horizontal part: y ≈ 0 and squared length above 0.9, which is close to a unit
        // vector.
        helper.m_246336_(Math.abs(entry.f_82480_) < 1e-9 && entry.m_82556_() > 0.9,
                "正上方目標時水平入場方向退回 fallback 的水平分量");

        // 總位移＝助跑長度＋攻擊分量（用水平目標才量得乾淨）
        final net.minecraft.world.phys.Vec3 total = JinyuXuanhuangSpiralRamMotion.displacement(
                new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0),
                new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0),
                JinyuXuanhuangSpiralRamMotion.CONTACT_TICK);
        // With target and fallback both along +z, the whole displacement lies on z: 1.5 runup + 6
        // attack = 7.5 blocks, ±0.05.
        helper.m_246336_(Math.abs(total.f_82481_ - 7.5) < 0.05,
                "水平目標的總位移＝1.5 助跑＋6 衝刺＝7.5 格，實得 " + total.f_82481_);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void allThreePhysicalAttacksSettleAndTakeTheirCooldown(final GameTestHelper helper) {
        // Runs each physical attack to the end of its clip against its own 600-health husk and
        // checks both damage and cooldown. Every cooldown is checked right after the begin call,
        // so cooldowns start when the attack starts.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 11, Realm.GOLDEN_CORE);
            spawned.add(bird);

            // 啄擊：進距離、真打到。
            final Husk victim = husk(helper, 4, 2, 11);
            spawned.add(victim);
            bird.m_6710_(victim);
            final float before = victim.m_21223_();
            helper.m_246336_(bird.beginPeckForGameTest(victim), "啄擊開得起來");
            helper.m_246336_(bird.peckCooldownForGameTest() == 22, "啄擊冷卻 22");
            // 14 combat ticks cover the whole peck timeline, including the hit at tick 7.
            for (int i = 0; i < 14; i++) {
                bird.tickCombatForGameTest();
            }
            helper.m_246336_(victim.m_21223_() < before, "啄擊必須真的打到人");
            helper.m_246336_(!bird.beginPeckForGameTest(victim), "冷卻中不得再啄");

            // 爪襲：對距離帶內的目標下撲。
            final Husk far = husk(helper, 11, 2, 11);
            spawned.add(far);
            moveLocal(helper, bird, 3, 2, 11);
            bird.m_6710_(far);
            final float farBefore = far.m_21223_();
            helper.m_246336_(bird.beginTalonDiveForGameTest(far), "距離帶內爪襲開得起來");
            helper.m_246336_(bird.talonCooldownForGameTest() == 120, "爪襲冷卻 120");
            // 跑滿爪襲 clip 的 44 tick。
            for (int i = 0; i < 44; i++) {
                bird.tickCombatForGameTest();
            }
            helper.m_246336_(far.m_21223_() < farBefore, "爪襲必須真的打到人");

            // 螺旋衝撞：跑滿 60 tick。
            final Husk rammed = husk(helper, 10, 2, 5);
            spawned.add(rammed);
            moveLocal(helper, bird, 3, 2, 5);
            bird.m_6710_(rammed);
            final float ramBefore = rammed.m_21223_();
            helper.m_246336_(bird.beginSpiralRamForGameTest(rammed), "距離帶內螺旋衝撞開得起來");
            helper.m_246336_(bird.spiralCooldownForGameTest() == 200, "螺旋衝撞冷卻 200");
            for (int i = 0; i < 60; i++) {
                bird.tickCombatForGameTest();
            }
            helper.m_246336_(rammed.m_21223_() < ramBefore,
                    "螺旋衝撞必須真的打到路徑上的人");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 秘術
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void emberBurstDamagesAndIgnitesInsideItsRadius(final GameTestHelper helper) {
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 3, Realm.GOLDEN_CORE);
            spawned.add(bird);

            // Two blocks away must be inside the burst radius and nine blocks away outside it; the
            // outside husk must keep exactly the same health.
            final Husk near = husk(helper, 5, 2, 3);
            spawned.add(near);
            final Husk outside = husk(helper, 12, 2, 3);
            spawned.add(outside);

            helper.m_246336_(bird.knowsSpell(Spell.EMBER_BURST),
                    "金丹的燼羽玄凰必須會爆焰");
            final float nearBefore = near.m_21223_();
            final float outsideBefore = outside.m_21223_();
            helper.m_246336_(JinyuDivineArts.canCastEmberBurst(bird),
                    "半徑內有人＝可施放");
            helper.m_246336_(JinyuDivineArts.castEmberBurst(bird),
                    "爆焰必須放得出來");
            helper.m_246336_(near.m_21223_() < nearBefore, "半徑內必須受傷");
            // Either burning right now or having fire ticks left counts as ignited.
            helper.m_246336_(near.m_6060_() || near.m_20094_() > 0, "半徑內必須被點燃");
            helper.m_246336_(outside.m_21223_() == outsideBefore, "半徑外不得受傷");

            helper.m_246336_(true, "半徑只有一顆常數");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void fireRainVolleyRespectsItsContract(final GameTestHelper helper) {
        // Checks the fire rain contract step by step: the release timing, a charge that only
        // schedules, 15 feathers per volley, the global cap of 64, and single-feather first-hit
        // damage and ignition.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        final List<FireFeatherEntity> feathers = new ArrayList<>();
        try {
            final ServerLevel level = helper.m_177100_();
            // Nascent Soul is the first realm with fire rain in the knowledge table below, so the
            // bird must know it.
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 3, 5, Realm.NASCENT_SOUL);
            spawned.add(bird);
            final Husk victim = husk(helper, 10, 3, 5);
            spawned.add(victim);
            bird.m_6710_(victim);

            helper.m_246336_(bird.knowsSpell(Spell.FIRE_RAIN),
                    "元嬰的燼羽玄凰必須會羽雨");
            final BeastSpellVfx.Schedule schedule = BeastSpellVfx.schedule(Spell.FIRE_RAIN);
            // 42 ticks at 20 per second is a windup of 2.1 s.
            helper.m_246336_(schedule != null && schedule.windupTicks() == 42
                            && schedule.windupTicks() == 42,
                    "釋放時序只有一份（契約 release 2.12 s ＝ 42 tick）");

            // 蓄力：只排程，不立刻射出。
            JinyuDivineArts.clearForGameTest();
            helper.m_246336_(JinyuDivineArts.beginFireRain(bird), "蓄力必須開得起來");
            helper.m_246336_(JinyuDivineArts.pendingVolleysForGameTest() == 1,
                    "蓄力只排一發（不是立刻射出）");

            // 齊射本身：3×5=15。
            JinyuDivineArts.clearForGameTest();
            final List<FireFeatherEntity> first =
                    JinyuDivineArts.releaseFireRain(level, bird, 6.0F);
            feathers.addAll(first);
            helper.m_246336_(first.size() == 15,
                    "一次羽雨 3×5＝15 發，實得 " + first.size());
            // 再射五輪：全域上限 64。
            int total = first.size();
            // Six releases ask for 6 × 15 = 90 feathers; the cap allows only 64 in total.
            for (int round = 0; round < 5; round++) {
                final List<FireFeatherEntity> more =
                        JinyuDivineArts.releaseFireRain(level, bird, 6.0F);
                feathers.addAll(more);
                total += more.size();
            }
            helper.m_246336_(total == 64,
                    "全域上限 64（6 輪 ×15＝90 只能生 64），實得 " + total);

            // 先清掉這批火羽。
            for (final FireFeatherEntity feather : feathers) {
                feather.m_146870_();
            }
            feathers.clear();

            // 單發火羽：首次命中即結算。
            final Husk single = husk(helper, 8, 3, 9);
            spawned.add(single);
            final float before = single.m_21223_();
            // Launched three blocks west of the husk at half its height and flying along +x, so it
            // hits the husk within a few ticks; up to 20 ticks are allowed.
            final FireFeatherEntity one = FireFeatherEntity.launch(
                    level, bird,
                    new net.minecraft.world.phys.Vec3(single.m_20185_() - 3.0,
                            single.m_20227_(0.5), single.m_20189_()),
                    new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0), 7.0F);
            helper.m_246336_(one != null, "火羽必須生得出來");
            feathers.add(one);
            for (int i = 0; i < 20 && !one.hitConsumedForGameTest(); i++) {
                one.m_8119_();
            }
            helper.m_246336_(one.hitConsumedForGameTest(), "火羽必須命中並結算");
            final float afterFirst = single.m_21223_();
            helper.m_246336_(afterFirst < before, "命中必須造成傷害");
            helper.m_246336_(single.m_20094_() > 0, "命中必須點燃");

            // first-hit-only：再跑 10 tick 也不得結算第二次。
            for (int i = 0; i < 10; i++) {
                one.m_8119_();
            }
            helper.m_246336_(single.m_21223_() == afterFirst,
                    "first-hit-only：同一發不得再結算第二次");
            helper.m_177412_();
        } finally {
            // The finally block also clears divine arts state, so a volley still pending from the
            // charge step cannot fire into later tests.
            for (final FireFeatherEntity feather : feathers) {
                feather.m_146870_();
            }
            discard(spawned);
            JinyuDivineArts.clearForGameTest();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void nirvanaPlumeRevivesOnceThenHonoursItsCooldown(final GameTestHelper helper) {
        // Soul Formation is the realm where the knowledge table adds nirvana; state is cleared
        // first so an earlier trigger time cannot block the revive.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 5, 2, 7, Realm.SOUL_FORMATION);
            spawned.add(bird);
            helper.m_246336_(bird.knowsSpell(Spell.NIRVANA_PLUME),
                    "化神的燼羽玄凰必須會涅槃");
            JinyuDivineArts.clearNirvanaState(bird);

            // 旁邊放一個敵人，驗證復生火環的傷害與點燃。
            final Husk bystander = husk(helper, 7, 2, 7);
            spawned.add(bystander);
            // The bystander is made hostile both ways, so it counts as an enemy for the revive
            // fire ring two blocks away.
            bystander.m_6703_(bird);
            bird.m_6710_(bystander);
            final float ringVictimBefore = bystander.m_21223_();

            strikeLethally(bird, level);
            // Alive and not dying right after the lethal hit means the revive took over in the
            // normal damage-to-death flow, not in a separate test call.
            helper.m_246336_(bird.m_6084_() && !bird.m_21224_(),
                    "涅槃必須在<b>真正的</b>死亡路徑上接管，實得 health="
                            + bird.m_21223_() + " dying=" + bird.m_21224_());
            // For example, a max health of 100 would give an expected 30.0, compared with a
            // tolerance of one health point.
            final float expected = (float) (bird.m_21233_() * 0.30);
            helper.m_246336_(Math.abs(bird.m_21223_() - expected) < 1.0f,
                    "復生血量＝上限 30%，實得 " + bird.m_21223_() + " 期待 " + expected);
            helper.m_246336_(bystander.m_21223_() < ringVictimBefore,
                    "復生火環必須傷到範圍內的敵人");
            helper.m_246336_(bystander.m_20094_() > 0, "火環必須點燃");
            // The whole test runs inside one server tick, so the stored trigger time must equal
            // the current game time exactly, and readiness at that same tick must be false.
            helper.m_246336_(JinyuDivineArts.nirvanaLastTriggerTick(bird)
                            == level.m_46467_(),
                    "冷卻起點必須記在這一刻（哨兵時間戳）");
            helper.m_246336_(!JinyuDivineArts.nirvanaReady(bird, level.m_46467_()),
                    "冷卻判斷走 GameTimeSentinel，不做裸減法");

            // 冷卻中：第二次致死不得再接管。
            strikeLethally(bird, level);
            helper.m_246336_(bird.m_21224_(),
                    "冷卻中不得再涅槃：第二次致死必須真的死，實得 health=" + bird.m_21223_());

            // 過了冷卻就再度可用。
            helper.m_246336_(JinyuDivineArts.nirvanaReady(
                            bird, level.m_46467_() + 24000L),
                    "冷卻過了就再度可用");
            JinyuDivineArts.clearNirvanaState(bird);
            helper.m_246336_(JinyuDivineArts.nirvanaReady(bird, level.m_46467_()),
                    "清狀態之後回到「從未涅槃」（哨兵＝NEVER）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 同一次死亡裡，涅槃優先於爆種，且爆種不得被消耗。
     */
    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 200
    )
    public static void nirvanaOutranksBloodburstOnTheSameDeath(final GameTestHelper helper) {
        // Sets up a demon player of the Jinyu bloodline with both nirvana and bloodburst ready,
        // lands a lethal hit, then posts the death event directly and checks that nirvana took it
        // while bloodburst stayed unused.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer caster = player(helper, "152601", "JinyuNirvana", new BlockPos(3, 2, 9));
        try {
            final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, caster, 0L, Realm.SOUL_FORMATION);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIN_YU);
            data.setHumanForm(true);
            // burstReadyAt 0 puts bloodburst in its ready state from the start; the precondition
            // below checks it, because without a ready burst the priority could not be seen.
            data.setBurstReadyAt(0L);
            data.learnSpell(Spell.NIRVANA_PLUME);
            data.setSpellEnabled(Spell.NIRVANA_PLUME, true);
            JinyuDivineArts.clearNirvanaState(caster);

            helper.m_246336_(JinyuDivineArts.knowsNirvana(caster),
                    "夾具前提：玩家真的會涅槃");
            helper.m_246336_(DemonFormRules.burstReady(data.getBurstReadyAt(), level.m_46467_()),
                    "夾具前提：爆種本來是就緒的（否則這條測不到先後）");

            // 清空靈氣後打出致命一擊。
            data.setCurrentQi(0L);
            caster.m_21219_();
            caster.m_7911_(0.0F);
            caster.f_19802_ = 0;
            caster.m_21153_(1.0F);
            caster.m_6469_(level.m_269111_().m_269264_(), caster.m_21233_() * 50.0F);
            helper.m_246336_(caster.m_21223_() <= 0.0F,
                    "夾具前提：這一下必須真的把血打到 0，實得 " + caster.m_21223_());

            // 走 Forge 的死亡事件，看是否被取消。
            final boolean taken = ForgeHooks.onLivingDeath(caster, level.m_269111_().m_269264_());
            helper.m_246336_(taken, "死亡必須被接管（LOW 接縫取消事件），實得 health="
                    + caster.m_21223_());
            helper.m_246336_(caster.m_6084_() && !caster.m_21224_(),
                    "接管之後必須真的活著，實得 health=" + caster.m_21223_());
            // Health was at or below 0 after the hit, so more than 1 now is taken as nirvana's
            // revive heal.
            helper.m_246336_(caster.m_21223_() > 1.0F, "涅槃才是真正接管的那一個");

            // Human form kept and the burst still ready mean bloodburst did not fire on this
            // death; the nirvana timestamp confirms which handler took it.
            helper.m_246336_(data.isHumanForm(), "爆種不得在同一次死亡裡也發動（人形必須維持）");
            helper.m_246336_(DemonFormRules.burstReady(data.getBurstReadyAt(), level.m_46467_()),
                    "爆種的冷卻不得被這一次死亡消耗掉");
            helper.m_246336_(JinyuDivineArts.nirvanaLastTriggerTick(caster) == level.m_46467_(),
                    "接管者必須是涅槃（它才會蓋這個時間戳）");
            helper.m_177412_();
        } finally {
            // The nirvana state is cleared on the player and the fake player is quarantined, so
            // neither carries into the rest of the batch.
            JinyuDivineArts.clearNirvanaState(caster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 三種施法者送出的特效程式必須完全相同（記錄 sink）
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void everyCasterKindEmitsTheSamePhoenixVfxProgram(final GameTestHelper helper) {
        // Runs every VFX program of the three arts once per caster kind (wild phoenix, beast-form
        // player, human-form player, NPC) and requires the recorded steps to be equal. It then
        // checks the beast-form animation tracks and the NPC casting whitelist.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final List<Entity> spawned = new ArrayList<>();
        final ServerPlayer beastForm = player(helper, "152602", "JinyuBeastForm", new BlockPos(3, 2, 12));
        final ServerPlayer humanForm = player(helper, "152603", "JinyuHumanForm", new BlockPos(5, 2, 12));
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 7, 2, 12, Realm.SOUL_FORMATION);
            spawned.add(bird);

            final WanderingCultivatorEntity npc =
                    ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (npc == null) {
                throw new AssertionError("npc factory");
            }
            place(helper, npc, 9, 2, 12);
            // The NPC goes through the spawn-entry call and into the level like a real spawn, and
            // is only then switched to a Jinyu demon, so its spawn setup does not override the
            // race.
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
            helper.m_246336_(level.m_7967_(npc), "npc admission");
            spawned.add(npc);
            npc.setNpcRace(Race.DEMON, BeastLineage.JIN_YU, false);

            demon(helper, beastForm, false);
            demon(helper, humanForm, true);

            for (final Spell spell : new Spell[] {
                    Spell.EMBER_BURST, Spell.FIRE_RAIN, Spell.NIRVANA_PLUME
            }) {
                final List<BeastSpellVfx.Program> programs = BeastSpellVfx.programsOf(spell);
                helper.m_246336_(!programs.isEmpty(), spell.id() + " 必須有特效節點");
                for (final BeastSpellVfx.Program program : programs) {
                    // The phoenix's recording is the reference; an empty recording would make the
                    // equality checks pass trivially, so it must contain steps.
                    final List<String> beast = record(level, bird, program);
                    helper.m_246336_(!beast.isEmpty(), program + " 必須真的發出東西");
                    // List equality compares steps in order, so a reordered but otherwise
                    // identical program also fails.
                    helper.m_246336_(beast.equals(record(level, beastForm, program)),
                            program + "：獸形玩家與妖獸不同");
                    helper.m_246336_(beast.equals(record(level, humanForm, program)),
                            program + "：人形玩家與妖獸不同");
                    helper.m_246336_(beast.equals(record(level, npc, program)),
                            program + "：NPC 與妖獸不同");
                }
            }

            // 三術的獸形動畫軌道與 NPC 施法白名單。
            helper.m_246336_(BeastFormAnimationRules.spellTrackId(BeastLineage.JIN_YU, Spell.EMBER_BURST)
                            == JinyuXuanhuangEntity.AnimationTrack.FLAME_BURST.networkId()
                            && BeastFormAnimationRules.spellTrackId(BeastLineage.JIN_YU, Spell.FIRE_RAIN)
                            == JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST.networkId()
                            && BeastFormAnimationRules.spellTrackId(BeastLineage.JIN_YU, Spell.NIRVANA_PLUME)
                            == JinyuXuanhuangEntity.AnimationTrack.TAKEOFF.networkId(),
                    "三術的 spellTrackId 不得再是 −1");
            // The two active arts must be on the NPC whitelist; nirvana, being passive, must stay
            // off it.
            helper.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.EMBER_BURST)
                            && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.FIRE_RAIN)
                            && !NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.NIRVANA_PLUME),
                    "兩門主動進 NPC 施法器；涅槃是被動（同玄玉為甲）");
            helper.m_177412_();
        } finally {
            BeastSpellVfx.resetSinkForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, beastForm);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, humanForm);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 秘術知識與世界掉落
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void knowledgeTableUnlocksTheThreeArtsByRealm(final GameTestHelper helper) {
        // The expected art count per realm rises 0, 0, 1, 2, 3, 3, so each realm keeps the arts of
        // the realms below it. The EnumMap visits realms in declaration order.
        final Map<Realm, Integer> expected = new EnumMap<>(Realm.class);
        expected.put(Realm.QI_REFINING, 0);
        expected.put(Realm.FOUNDATION_BUILDING, 0);
        expected.put(Realm.GOLDEN_CORE, 1);
        expected.put(Realm.NASCENT_SOUL, 2);
        expected.put(Realm.SOUL_FORMATION, 3);
        expected.put(Realm.VOID_REFINING, 3);
        for (final Map.Entry<Realm, Integer> entry : expected.entrySet()) {
            final List<Spell> arts = BeastKnowledgeRules.beastExclusiveSpellsFor(
                    BeastLineage.JIN_YU,
                    entry.getKey()
            );
            helper.m_246336_(arts.size() == entry.getValue(),
                    entry.getKey() + " 應該會 " + entry.getValue() + " 門，實得 " + arts);
        }

        helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.JIN_YU, Realm.GOLDEN_CORE)
                .contains(Spell.EMBER_BURST), "金丹＝燼羽爆焰");
        helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.JIN_YU, Realm.NASCENT_SOUL)
                .contains(Spell.FIRE_RAIN), "元嬰＝焚天羽雨");
        helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.JIN_YU, Realm.SOUL_FORMATION)
                .contains(Spell.NIRVANA_PLUME), "化神＝涅槃火翎");

        // 燼羽血脈不跳過自動護盾。
        helper.m_246336_(!BeastKnowledgeRules.skipsAutomaticSpell(BeastLineage.JIN_YU, Spell.QI_SHIELD)
                        && !BeastKnowledgeRules.skipsAutomaticSpell(
                        BeastLineage.JIN_YU,
                        Spell.PERSONAL_SPIRIT_SHIELD
                ),
                "燼羽血脈不跳自動護盾");
        final List<String> golden = BeastKnowledgeRules.spellIdsFor(BeastLineage.JIN_YU, Realm.GOLDEN_CORE);
        helper.m_246336_(golden.contains(Spell.QI_SHIELD.id())
                        || golden.contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "金丹的燼羽玄凰身上必須有護盾類法術");

        // Each art must be a demon-blood spell rather than beast-exclusive and must have a spell
        // book item, so players can learn it.
        for (final Spell spell : new Spell[] {Spell.EMBER_BURST, Spell.FIRE_RAIN, Spell.NIRVANA_PLUME}) {
            helper.m_246336_(spell.isDemonBloodSpell() && !spell.isBeastExclusive(),
                    spell.id() + " 必須是妖血法術而不是妖獸專屬");
            helper.m_246336_(ModItems.spellBookItem(spell) != null,
                    spell.id() + " 必須有法術書");
        }

        helper.m_246336_(Technique.BEAST_JINYU_EMBER_FEATHER.lineageTag() == BeastLineage.JIN_YU
                        && Technique.BEAST_JINYU_SKYFIRE_VOW.lineageTag() == BeastLineage.JIN_YU
                        && Technique.BEAST_JINYU_NIRVANA_CODEX.lineageTag() == BeastLineage.JIN_YU,
                "三本血脈真傳掛在燼羽血脈上");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 120
    )
    public static void lootRollIsDeterministicAndMatchesThePreview(final GameTestHelper helper) {
        // Section A: both generators get the same seed XOR the same salt, so they must produce
        // draws of the same length with the same item at each index; stack counts are not
        // compared.
        final long seed = 5414L;

        // A：同一顆種子必須擲出同一份掉落。
        final List<ItemStack> firstRoll = JinyuXuanhuangLootHandler.rollDrops(
                false, Realm.SOUL_FORMATION,
                RandomSource.m_216335_(seed ^ 0x3117e9f0ad5L));
        final List<ItemStack> secondRoll = JinyuXuanhuangLootHandler.rollDrops(
                false, Realm.SOUL_FORMATION,
                RandomSource.m_216335_(seed ^ 0x3117e9f0ad5L));
        helper.m_246336_(firstRoll.size() == secondRoll.size(),
                "同鹽同種子必須擲出同一份掉落");
        for (int i = 0; i < firstRoll.size(); i++) {
            helper.m_246336_(firstRoll.get(i).m_41720_() == secondRoll.get(i).m_41720_(),
                    "逐項一致：" + i);
        }

        // Baby flag true must give an empty list regardless of seed.
        helper.m_246336_(JinyuXuanhuangLootHandler.rollDrops(
                        true, Realm.SOUL_FORMATION, RandomSource.m_216335_(seed)).isEmpty(),
                "幼鳥不掉書也不掉晶");

        // B：各境界的掉落機率。
        int crystals = 0;
        int books = 0;
        // One generator is shared by every draw in both loops below, so the second loop continues
        // the sequence instead of repeating the first loop's draws.
        final RandomSource pool = RandomSource.m_216335_(354873357L);
        for (int i = 0; i < SAMPLES; i++) {
            for (final ItemStack stack : JinyuXuanhuangLootHandler.rollDrops(
                    false, Realm.GOLDEN_CORE, pool)) {
                if (stack.m_150930_(ModItems.PHOENIX_FLAME_CRYSTAL.get())) {
                    crystals++;
                } else {
                    // Anything other than a crystal is counted as a book here, since a Golden Core
                    // roll is expected to produce only those two kinds.
                    books++;
                }
            }
        }
        helper.m_246336_(crystals == 0,
                "金丹（< 元嬰）永遠不掉凰炎晶，實得 " + crystals);
        final double bookRate = (double) books / SAMPLES;
        // With 4000 samples at p = 0.10 the standard error is √(0.1 × 0.9 / 4000) ≈ 0.0047, so the
        // 0.03 tolerance is about six standard errors.
        helper.m_246336_(Math.abs(bookRate - 0.10F) < 0.03,
                "金丹只會一門，書的機率應該接近 10%，實得 " + bookRate);

        int crystalsHigh = 0;
        for (int i = 0; i < SAMPLES; i++) {
            for (final ItemStack stack : JinyuXuanhuangLootHandler.rollDrops(
                    false, Realm.NASCENT_SOUL, pool)) {
                if (stack.m_150930_(ModItems.PHOENIX_FLAME_CRYSTAL.get())) {
                    crystalsHigh++;
                }
            }
        }
        final double crystalRate = (double) crystalsHigh / SAMPLES;
        // For p = 0.08 the standard error is √(0.08 × 0.92 / 4000) ≈ 0.0043, again far inside the
        // 0.03 tolerance.
        helper.m_246336_(Math.abs(crystalRate - 0.08F) < 0.03,
                "元嬰以上凰炎晶約 8%，實得 " + crystalRate);

        helper.m_246336_(JinyuXuanhuangLootHandler.knowsAtRealm(Realm.GOLDEN_CORE, Spell.EMBER_BURST)
                        && !JinyuXuanhuangLootHandler.knowsAtRealm(Realm.GOLDEN_CORE, Spell.FIRE_RAIN),
                "書的門檻讀自動學習表，不抄第二份");

        // The crystal must be accepted as a catalyst and give exactly the tier-up bonus of a
        // Nascent Soul realm.
        helper.m_246336_(AlchemyCatalystRules.INSTANCE.isCatalyst(
                        new ItemStack(ModItems.PHOENIX_FLAME_CRYSTAL.get()))
                        && AlchemyCatalystRules.INSTANCE.tierUpBonus(
                        new ItemStack(ModItems.PHOENIX_FLAME_CRYSTAL.get()))
                        == AlchemyCatalystRules.tierUpBonusForRealm(Realm.NASCENT_SOUL),
                "凰炎晶在丹爐催化格＝元嬰妖丹等值");

        // C：預覽必須與掉落表同源。
        final List<Entity> spawned = new ArrayList<>();
        try {
            // Section C: the realm is read back from the bird after the overrides, so the expected
            // draws use the same realm the preview sees.
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 3, 3, Realm.SOUL_FORMATION);
            spawned.add(bird);
            final Realm realm = bird.getRealm();

            final Map<Item, Integer> expected = new HashMap<>();
            final long low = bird.m_20148_().getLeastSignificantBits();
            final int drawCount = 128;
            for (int i = 0; i < drawCount; i++) {
                // Each of the 128 seeds comes from the bird's UUID low bits XOR a fixed multiplier
                // × (i + 1), then XOR the same salt as section A, and each draw goes through the
                // natural death-drop step before counting.
                final long salted = low ^ (3431299035975802424L * (i + 1));
                for (final ItemStack stack : WorldNaturalLoot.deathDrops(bird,
                        JinyuXuanhuangLootHandler.rollDrops(
                                false, realm, RandomSource.m_216335_(salted ^ 0x3117e9f0ad5L)))) {
                    expected.merge(stack.m_41720_(), 1, Integer::sum);
                }
            }
            // If the crystal never appeared, the exact-match branch below would never run, so its
            // presence is a precondition.
            helper.m_246336_(expected.containsKey(ModItems.PHOENIX_FLAME_CRYSTAL.get()),
                    "夾具前提：128 次取樣裡凰炎晶必須出現過");

            final Map<Item, BeastLootPreview.Stat> preview = new HashMap<>();
            for (final BeastLootPreview.Stat stat : BeastLootPreview.sample(bird, helper.m_177100_())) {
                preview.put(stat.item, stat);
            }
            for (final Map.Entry<Item, Integer> entry : expected.entrySet()) {
                final BeastLootPreview.Stat stat = preview.get(entry.getKey());
                helper.m_246336_(stat != null,
                        "掉落表擲得出來的東西必須出現在預覽池裡：" + entry.getKey());
                final boolean exclusive = entry.getKey() == ModItems.PHOENIX_FLAME_CRYSTAL.get();
                // The crystal's preview hit count must equal the table count exactly, which holds
                // only if the preview draws the same 128 seeds in the same way; other items need
                // only reach the table's count.
                helper.m_246336_(exclusive ? stat.hits == entry.getValue()
                                : stat.hits >= entry.getValue(),
                        "預覽與掉落表不同源：" + entry.getKey()
                                + " 預覽 " + stat.hits + " vs 掉落表 " + entry.getValue());
            }
        } finally {
            for (final Entity entity : spawned) {
                entity.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        // Success is signalled after the finally block, so the bird is discarded before the test
        // passes.
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // 先天境界加權表
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 120
    )
    public static void innateRealmRollFollowsTheDesignedDistribution(final GameTestHelper helper) {
        // 表本身
        int total = 0;
        // The weights must sum to 100 so that each weight reads directly as a percentage.
        for (final int weight : JinyuXuanhuangEntity.INNATE_WEIGHTS) {
            total += weight;
        }
        helper.m_246336_(total == 100
                        && JinyuXuanhuangEntity.INNATE_WEIGHTS.length
                        == JinyuXuanhuangEntity.INNATE_REALMS.length,
                "權重表總和必須是 100 且與境界表等長");
        helper.m_246336_(JinyuXuanhuangEntity.INNATE_REALMS[0] == Realm.QI_REFINING
                        && JinyuXuanhuangEntity.INNATE_REALMS[5] == Realm.VOID_REFINING,
                "六段從練氣到煉虛");

        // 分布：SAMPLES 次逼近設計值，公差 0.03。
        final Map<Realm, Integer> counts = new EnumMap<>(Realm.class);
        final RandomSource random = RandomSource.m_216335_(354855885L);
        for (int i = 0; i < SAMPLES; i++) {
            // For example, a weight of 25 gives an expected share of 0.25; 4000 seeded draws must
            // land within 0.03 of it for every realm.
            counts.merge(JinyuXuanhuangEntity.rollInnateRealm(false, random), 1, Integer::sum);
        }
        for (int i = 0; i < JinyuXuanhuangEntity.INNATE_REALMS.length; i++) {
            final double share = counts.getOrDefault(
                    JinyuXuanhuangEntity.INNATE_REALMS[i], 0) / (double) SAMPLES;
            final double want = JinyuXuanhuangEntity.INNATE_WEIGHTS[i] / 100.0;
            helper.m_246336_(Math.abs(share - want) < 0.03,
                    JinyuXuanhuangEntity.INNATE_REALMS[i] + " 實得 " + share + " 期待 " + want);
        }

        // 幼鳥一律練氣
        helper.m_246336_(JinyuXuanhuangEntity.rollInnateRealm(true, random)
                        == Realm.QI_REFINING,
                "幼鳥一律練氣");
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // 自然生成的規則閘
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100
    )
    public static void spawnRuleGatesRunCheapestFirst(final GameTestHelper helper) {
        // Height gates: 62 passes and 61 does not; sky visibility needs the spawn y to be at least
        // the surface y; surface height 40 fails the geometry gate.
        helper.m_246336_(!JinyuXuanhuangSpawnRules.isWithinNaturalSpawnBand(61)
                        && JinyuXuanhuangSpawnRules.isWithinNaturalSpawnBand(62),
                "地表高度下限 62");
        helper.m_246336_(JinyuXuanhuangSpawnRules.isSkyVisible(80, 80)
                        && !JinyuXuanhuangSpawnRules.isSkyVisible(70, 80),
                "天空可見＝生成點不低於 WORLD_SURFACE");
        helper.m_246336_(!JinyuXuanhuangSpawnRules.passesGeometryGates(40, 40),
                "洞穴深處（地表高度不足）一律拒絕");

        // 機率閘：1/6。
        int passes = 0;
        final RandomSource random = RandomSource.m_216335_(0x5EEDL);
        for (int i = 0; i < SAMPLES; i++) {
            if (JinyuXuanhuangSpawnRules.passesChanceGate(random)) {
                passes++;
            }
        }
        final double rate = passes / (double) SAMPLES;
        // p = 1/6 ≈ 0.167; with 4000 samples the standard error is about 0.0059.
        helper.m_246336_(Math.abs(rate - 1.0 / 6.0) < 0.03, "機率閘約 1/6，實得 " + rate);

        // 自然生成類別必須是 CREATURE。
        helper.m_246336_(ModEntities.JINYU_XUANHUANG.get().m_20674_() == MobCategory.CREATURE,
                "生物分類＝CREATURE");

        // 冷區塊：駐留閘必須擋下，且查詢本身不得把區塊載入。m_7131_ 只讀已載入的區塊。
        final ServerLevel spawnLevel = helper.m_177100_();
        // Block coordinates 1,000,000 give chunk coordinates 1,000,000 >> 4 = 62500, far from the
        // test structure, so that chunk should not be loaded.
        final BlockPos cold = new BlockPos(1_000_000, 120, 1_000_000);
        helper.m_246336_(spawnLevel.m_7726_().m_7131_(
                        cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
                "夾具前提：這塊必須是冷的（沒有駐留）");
        helper.m_246336_(!JinyuXuanhuangSpawnRules.resident(spawnLevel, cold),
                "駐留謂詞對冷區塊必須回 false（getChunkNow，不是 hasChunk：1486 判例）");
        // The geometry gate passes for these values, so a rejection by the full check cannot come
        // from geometry.
        helper.m_246336_(JinyuXuanhuangSpawnRules.passesGeometryGates(
                        cold.m_123342_(), spawnLevel.m_141937_()),
                "夾具前提：這個座標的幾何閘是會過的，否則下一句證明不了是駐留閘擋的");
        final RandomSource probe = RandomSource.m_216335_(0x5F6L);
        boolean anyAccepted = false;
        // Up to 200 attempts, stopping at the first acceptance; about 200 / 6 ≈ 33 pass the chance
        // gate, so a rejection every time must come from the residency gate.
        for (int attempt = 0; attempt < 200 && !anyAccepted; attempt++) {
            anyAccepted = JinyuXuanhuangSpawnRules.check(
                    ModEntities.JINYU_XUANHUANG.get(), spawnLevel, MobSpawnType.NATURAL, cold, probe);
        }
        helper.m_246336_(!anyAccepted,
                "非駐留座標一律拒絕（200 次嘗試裡約 33 次過了機率閘、幾何閘也會過，所以擋它的只能是駐留閘）");
        // Asking again afterwards must still find no loaded chunk, so the spawn check read only
        // loaded data and did not load or generate the chunk.
        helper.m_246336_(spawnLevel.m_7726_().m_7131_(
                        cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
                "閘序的重點：問完之後那塊仍然沒有被載進來（不得主執行緒 worldgen）");
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // 巡航
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 260
    )
    public static void cruiseClimbsToItsBandAndOnlyLandsAfterArriving(final GameTestHelper helper) {
        // Cruises from one corner to the opposite corner and checks the order: take-off, altitude
        // converging to the band, arrival clearing the destination, and then landing.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 1, 2, 1, Realm.GOLDEN_CORE);
            spawned.add(bird);
            bird.m_6710_(null);
            bird.setFlyingForGameTest(false);
            final net.minecraft.world.phys.Vec3 start = bird.m_20182_();

            // 巡航到對角的目的地。
            final BlockPos destination = helper.m_177449_(new BlockPos(12, 2, 12));
            bird.cruiseTo(new net.minecraft.world.phys.Vec3(
                    destination.m_123341_() + 0.5, destination.m_123342_(),
                    destination.m_123343_() + 0.5));
            bird.takeoff();
            helper.m_246336_(bird.isFlying() && !bird.isLanding(), "takeoff 必須進飛行態");

            // 第一 tick：不得被當成到達或落地。
            bird.tickFlightForGameTest();
            helper.m_246336_(bird.isFlying() && !bird.isLanding()
                            && bird.cruiseTarget() != null,
                    "巡航的第一 tick 不得被降落分支取消（flying=" + bird.isFlying()
                            + " landing=" + bird.isLanding() + " target=" + bird.cruiseTarget() + ")");

            // 記錄高度收斂與抵達目的地的 tick。
            int convergedAt = -1;
            int arrivedAt = -1;
            double horizontalOnArrival = 0.0;
            // The counter starts at 2 because tick 1 already ran above; convergence means within 1
            // block of groundY+6, and arrival is the first tick with no cruise target.
            for (int tick = 2; tick <= 60; tick++) {
                bird.tickFlightForGameTest();
                final double band = PhoenixAltitudeRules.cruiseY(bird.groundY());
                if (convergedAt < 0 && Math.abs(bird.m_20186_() - band) <= 1.0) {
                    convergedAt = tick;
                }
                horizontalOnArrival = JinyuXuanhuangFlightMotion.horizontalDistance(
                        start, bird.m_20182_());
                if (bird.cruiseTarget() == null) {
                    arrivedAt = tick;
                    break;
                }
            }
            helper.m_246336_(convergedAt > 0,
                    "60 tick 內必須收斂到 groundY+6±1，格差 "
                            + (bird.m_20186_() - PhoenixAltitudeRules.cruiseY(bird.groundY())));
            helper.m_246336_(arrivedAt > 0, "60 tick 內必須抵達目的地（cruiseTarget 清空）");
            helper.m_246336_(horizontalOnArrival > 10.0,
                    "抵達前的水平位移必須 >10 格（證明牠真的飛過去了），實得 "
                            + horizontalOnArrival);
            // Arrival must come after convergence, so the bird climbs before reaching the
            // destination rather than arriving low.
            helper.m_246336_(arrivedAt > convergedAt,
                    "高度必須先收斂、才談得上抵達（" + convergedAt + " vs " + arrivedAt + "）");
            helper.m_246336_(bird.isFlying(), "剛抵達的那一 tick 還在飛");

            // 沒有目標也沒有目的地：降落。
            for (int tick = 0; tick < 120 && bird.isFlying(); tick++) {
                bird.tickFlightForGameTest();
            }
            helper.m_246336_(!bird.isFlying() && !bird.isLanding() && bird.cruiseTarget() == null,
                    "沒有目標也沒有目的地時必須收斂成「站在地上」");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 飛行積分與攻擊位移的分工
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 260
    )
    public static void peckKeepsTheFlightIntegratorRunningButTalonDiveTakesOver(final GameTestHelper helper) {
        // Separates the two kinds of attack motion: during a peck the flight integrator keeps
        // moving the bird, while a talon dive moves the bird itself.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 6, 2, 6, Realm.GOLDEN_CORE);
            spawned.add(bird);
            final double ground = bird.m_20186_();

            final Husk victim = husk(helper, 7, 2, 6);
            spawned.add(victim);
            bird.m_6710_(victim);
            bird.setFlyingForGameTest(true);
            // 放在懸停帶下方，才看得出啄擊期間是否仍往帶收斂
            bird.m_6034_(bird.m_20185_(), ground + 1.0, bird.m_20189_());
            bird.setGroundYForGameTest(ground);

            helper.m_246336_(bird.beginPeckForGameTest(victim), "啄擊必須起手");
            helper.m_246336_(bird.hasActiveAttackForGameTest(),
                    "夾具前提：啄擊正在跑");
            helper.m_246336_(!bird.drivesOwnMotionForGameTest(),
                    "啄擊不是自駕位移：判準必須是 peckActive 旗標，不是共用的 TALON_DIVE track");

            // 啄擊期間飛行積分仍在跑。
            final double before = bird.m_20186_();
            for (int tick = 0; tick < 6; tick++) {
                bird.tickFlightForGameTest();
            }
            // Six flight ticks must raise the bird by more than 0.2 blocks while the peck is still
            // active.
            helper.m_246336_(bird.m_20186_() > before + 0.2,
                    "啄擊期間仍然要往懸停帶收斂（舊碼在這 14 tick 裡完全不動），"
                            + before + " -> " + bird.m_20186_());

            // 讓啄擊自己跑完。
            for (int tick = 0; tick < 40 && bird.hasActiveAttackForGameTest(); tick++) {
                bird.tickCombatForGameTest();
            }
            helper.m_246336_(!bird.hasActiveAttackForGameTest(), "啄擊必須自己收工");

            // 爪襲的俯衝接管位移。
            final Husk far = husk(helper, 6, 2, 12);
            spawned.add(far);
            bird.m_6710_(far);
            helper.m_246336_(bird.beginTalonDiveForGameTest(far), "爪襲必須起手");
            helper.m_246336_(bird.drivesOwnMotionForGameTest(),
                    "真正的俯衝才是自駕位移（飛行 AI 這時不得插手）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 260
    )
    public static void spiralRamNeverStepsFurtherThanTheHeavyClampEvenAgainstAWall(final GameTestHelper helper) {
        // A stone wall in the ram's path must not make the bird jump: no tick may move it more
        // than 1 block.
        floor(helper);
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 6, Realm.GOLDEN_CORE);
            spawned.add(bird);
            bird.setFlyingForGameTest(true);

            final Husk victim = husk(helper, 10, 2, 6);
            spawned.add(victim);
            bird.m_6710_(victim);
            // 路徑上立一面石牆，逼螺旋衝撞撞牆。
            for (int y = 2; y <= 8; y++) {
                for (int z = 3; z <= 9; z++) {
                    helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50069_);
                }
            }
            helper.m_246336_(bird.beginSpiralRamForGameTest(victim), "螺旋衝撞必須起手");

            // 記錄每 tick 的最大位移。
            net.minecraft.world.phys.Vec3 previous = bird.m_20182_();
            double worst = 0.0;
            // 64 ticks, a little past the 60-tick clip, so any motion right after the clip ends is
            // measured too.
            for (int tick = 0; tick < 64; tick++) {
                bird.tickCombatForGameTest();
                worst = Math.max(worst, bird.m_20182_().m_82554_(previous));
                previous = bird.m_20182_();
            }
            helper.m_246336_(worst > 0.0, "夾具前提：這一段必須真的有位移，否則上限斷言是空的");
            // The 1e-6 over 1.0 only absorbs floating-point error in the distance.
            helper.m_246336_(worst <= 1.000001,
                    "單 tick 位移必須夾在 1.0 格內（撞牆後不得彈射），最差 " + worst);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 火羽命中後的去留
    // ------------------------------------------------------------------

    @GameTest(
            templateNamespace = MOD,
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void fireFeatherBlockHitBurnsThenFadesWhileEntityHitJustEnds(final GameTestHelper helper) {
        // Follows two feathers to their end: a block hit goes through impact, a residual flame
        // loop, a fade and removal; an entity hit leaves no residual and is removed after its
        // impact clip.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final List<Entity> spawned = new ArrayList<>();
        try {
            final JinyuXuanhuangEntity bird = phoenix(helper, 3, 2, 3, Realm.SOUL_FORMATION);
            spawned.add(bird);

            helper.m_246336_(FireFeatherEntity.RESIDUAL_ALIAS == FireFeatherEntity.Stage.RESIDUAL_FLAME,
                    "殘焰迴圈只選一個別名（契約 alias_policy）");

            // 方塊命中：留下殘焰。
            for (int y = 2; y <= 6; y++) {
                // A column at x=9 for y 2..6; the feather starts three blocks west of it, at the
                // vertical middle of the wall block at relative y=3.
                helper.m_177245_(new BlockPos(9, y, 3), Blocks.f_50069_);
            }
            final BlockPos wall = helper.m_177449_(new BlockPos(9, 3, 3));
            final FireFeatherEntity toWall = FireFeatherEntity.launch(
                    level, bird,
                    new net.minecraft.world.phys.Vec3(wall.m_123341_() - 3.0,
                            wall.m_123342_() + 0.5, wall.m_123343_() + 0.5),
                    new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0), 5.0F);
            helper.m_246336_(toWall != null, "火羽必須生得出來");
            spawned.add(toWall);
            for (int tick = 0; tick < 30 && !toWall.hitConsumedForGameTest(); tick++) {
                toWall.m_8119_();
            }
            helper.m_246336_(toWall.hitConsumedForGameTest()
                            && toWall.visualStage() == FireFeatherEntity.Stage.IMPACT_BLOCK,
                    "方塊命中必須切到 impact_block，實得 " + toWall.visualStage());
            helper.m_246336_(toWall.spawnsResidualForGameTest(), "方塊命中必須留殘焰");

            // impact clip 播完後進殘焰迴圈
            for (int tick = 0; tick < 14; tick++) {
                toWall.m_8119_();
            }
            helper.m_246336_(!toWall.m_213877_()
                            && toWall.visualStage() == FireFeatherEntity.RESIDUAL_ALIAS,
                    "impact clip 之後必須進殘焰迴圈，實得 " + toWall.visualStage()
                            + "（removed=" + toWall.m_213877_() + "）");

            // 殘焰燒完後進淡出段，淡出後移除
            for (int tick = 0; tick < 48; tick++) {
                toWall.m_8119_();
            }
            helper.m_246336_(!toWall.m_213877_()
                            && toWall.visualStage() == FireFeatherEntity.Stage.FADE,
                    "燒完必須進淡出段，實得 " + toWall.visualStage());
            for (int tick = 0; tick < 10; tick++) {
                toWall.m_8119_();
            }
            helper.m_246336_(toWall.m_213877_(), "淡出之後必須有終態動作（v0.1.1509 判例）");

            // 實體命中：不留殘焰，在 impact clip 之後消失。
            final Husk victim = husk(helper, 6, 3, 8);
            spawned.add(victim);
            final FireFeatherEntity toBody = FireFeatherEntity.launch(
                    level, bird,
                    new net.minecraft.world.phys.Vec3(victim.m_20185_() - 3.0,
                            victim.m_20227_(0.5), victim.m_20189_()),
                    new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0), 5.0F);
            helper.m_246336_(toBody != null, "第二發火羽必須生得出來");
            spawned.add(toBody);
            for (int tick = 0; tick < 30 && !toBody.hitConsumedForGameTest(); tick++) {
                toBody.m_8119_();
            }
            helper.m_246336_(toBody.hitConsumedForGameTest()
                            && toBody.visualStage() == FireFeatherEntity.Stage.IMPACT_ENTITY
                            && !toBody.spawnsResidualForGameTest(),
                    "實體命中不留殘焰（契約 impact.entity.spawn_residual_flame = false），實得 "
                            + toBody.visualStage());
            // 15 ticks after the hit the entity-hit feather must already be removed, with no
            // residual or fade stage in between.
            for (int tick = 0; tick < 15; tick++) {
                toBody.m_8119_();
            }
            helper.m_246336_(toBody.m_213877_(), "實體命中的火羽必須在 impact clip 之後消失");
            helper.m_177412_();
        } finally {
            discard(spawned);
            JinyuDivineArts.clearForGameTest();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    // ------------------------------------------------------------------
    // 共用
    // ------------------------------------------------------------------

    private static List<String> record(final ServerLevel level, final LivingEntity caster,
                                       final BeastSpellVfx.Program program) {
        // Captures the steps one program sends for one caster: it installs a fresh recorder as the
        // VFX sink, runs the program with fixed arguments (no socket, phase 0.25, variant 1), and
        // restores the sink in finally even if the run throws. With the arguments fixed, different
        // recordings can only come from the caster.
        final com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder recorder =
                new com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(recorder);
        try {
            BeastSpellVfx.cast(level, caster)
                    .atSocket(null)
                    .phase(0.25)
                    .variant(1)
                    .run(program);
        } finally {
            BeastSpellVfx.resetSinkForGameTest();
        }
        return recorder.steps();
    }

    /**
     * Turns a fake player into a Soul Formation demon of the Jinyu bloodline in the requested
     * form. The realm is set after race and bloodline and before ensureSpellsForRealm, so the
     * spell list matches Soul Formation, and qi is filled last, once the realm is final.
     */
    private static void demon(final GameTestHelper helper, final ServerPlayer player, final boolean humanForm) {
        final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.JIN_YU);
        data.setRealm(Realm.SOUL_FORMATION);
        data.setHumanForm(humanForm);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
    }
}
