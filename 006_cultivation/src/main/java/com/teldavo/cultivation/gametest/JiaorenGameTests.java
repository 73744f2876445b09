package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.ai.ResidentWaterBoundPathNavigation;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the jiaoren lineage and entity, all on the empty sect_cleanup_empty template.
 * Spawned entities are marked as fixtures so floor() and purgeFixture can remove them between
 * tests in a batch.
 */
@GameTestHolder(JiaorenGameTests.MOD)
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "jiaorenBatch";
    private static final String DOME_BATCH = "jiaorenDomeBatch";

    private static final String TAG = "teldavo_gametest:jiaoren_fixture";
    static final String MOD = "teldavo_cultivation";
    private static final int SAMPLES = 4000;

    private JiaorenGameTests() {}

    /**
     * Fixtures and the static caster and loot-preview caches are cleared first so state from an
     * earlier test in the same batch cannot leak in. Then a 13 × 13 floor is laid at relative y =
     * 1, with x and z running 1..13 inclusive.
     */
    private static void floor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    private static JiaorenEntity jiaoren(GameTestHelper helper, int x, int y, int z, boolean male) {
        return jiaoren(helper, x, y, z, male, null);
    }

    private static JiaorenEntity jiaoren(
            GameTestHelper helper, int x, int y, int z, boolean male, Realm realm) {
        return jiaoren(helper, x, y, z, male, realm, null);
    }

    /**
     * Spawns a jiaoren fixture centred on the given relative block. A null realm skips the
     * override, the re-sync and the qi refill; a null uuid keeps the generated one.
     */
    private static JiaorenEntity jiaoren(
            GameTestHelper helper, int x, int y, int z, boolean male, Realm realm, UUID uuid) {
        ServerLevel level = helper.m_177100_();
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(level);
        helper.m_246336_(beast != null, "jiaoren entity type must be registered");
        if (uuid != null) {
            // The UUID is assigned before the entity is added to the level.
            beast.m_20084_(uuid);
        }
        beast.m_21557_(true);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        beast.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, beast, TAG);
        if (realm != null) beast.setInnateRealmOverrideForGameTest(realm);
        // Age is reset before admission; gender is set afterwards.
        beast.m_146762_(0);
        helper.m_246336_(level.m_7967_(beast), "jiaoren must enter the level");
        beast.setGenderForGameTest(male);
        if (realm != null) {
            // Re-sync cultivation after the realm override, then fill the qi pool.
            beast.syncCultivationForGameTest();
            // getMaxQi is read after the sync, so the pool is filled to the maximum for the
            // overridden realm.
            beast.restoreQi(beast.getMaxQi());
        }
        return beast;
    }

    /**
     * Spawns a husk target that survives repeated hits and stays put: 2000 health, full knockback
     * resistance, zero armour so damage is not reduced, and no gravity.
     */
    private static Husk husk(GameTestHelper helper, int x, int y, int z) {
        Husk victim = EntityType.f_20458_.m_20615_(helper.m_177100_());
        if (victim == null) throw new AssertionError("husk create");
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        victim.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, victim, TAG);
        victim.m_21557_(true);
        victim.m_20242_(true);
        // Max health is raised before health is set, because setting health clamps it to the
        // current maximum. Swapping these two lines would leave the husk at its default cap
        // instead of 2000.
        victim.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        victim.m_21153_(2000.0f);
        victim.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        victim.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        helper.m_246336_(helper.m_177100_().m_7967_(victim), "husk admission");
        return victim;
    }

    private static ServerPlayer player(GameTestHelper helper, String suffix, String name, BlockPos relative) {
        ServerPlayer fakePlayer = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), "00000000-0000-4000-8000-000000" + suffix, name, relative, 0.0f);
        fakePlayer.m_20049_(TAG);
        return fakePlayer;
    }

    /**
     * Prepares the player as a JIAO_REN demon at soul formation, in human or beast form,
     * with its realm spells and a full qi pool.
     */
    private static void demon(GameTestHelper helper, ServerPlayer player, boolean humanForm) {
        // The player is prepared at MORTAL and raised afterwards. ensureSpellsForRealm runs only
        // after both the realm and the form are set, and qi is filled last so it uses the
        // soul-formation maximum.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.JIAO_REN);
        data.setRealm(Realm.SOUL_FORMATION);
        data.setHumanForm(humanForm);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
    }

    private static void face(LivingEntity entity, LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        // Minecraft yaw 0 faces +Z and -90 faces +X, hence the -90 offset on atan2(dz, dx). A
        // target one block along +Z gives atan2(1, 0) = 90°, so yaw 0. A target one block along +X
        // gives atan2(0, 1) = 0°, so yaw -90.
        float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0f;
        entity.m_146922_(yaw);
        // All three rotations get the same value so body and head face the target along with the
        // entity.
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    /**
     * Fills the box with water; every bound is inclusive, so pool(h, 2, 4, 2, 4, 2, 3) places 3 ×
     * 3 × 2 = 18 blocks.
     */
    private static void pool(GameTestHelper helper, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) helper.m_177245_(new BlockPos(x, y, z), Blocks.f_49990_);
            }
        }
    }

    /** Discards the given entities without killing them. */
    private static void discard(List<Entity> spawned) {
        for (Entity entity : spawned) entity.m_146870_();
    }

    /**
     * Runs the program once against a fresh recorder with no socket, phase 0.25 and variant 1, and
     * returns the steps it captured.
     */
    private static List<String> record(ServerLevel level, LivingEntity caster, BeastSpellVfx.Program program) {
        BeastVfxRecorder recorder = new BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(recorder);
        try {
            BeastSpellVfx.cast(level, caster).atSocket(null).phase(0.25).variant(1).run(program);
        } finally {
            BeastSpellVfx.resetSinkForGameTest();
        }
        return recorder.steps();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void jiaorenBloodlineAppendsAtOrdinalSixWithItsWaterProfile(GameTestHelper helper) {
        BeastLineage[] lineages = BeastLineage.values();
        // The length check guards the index, so a shorter enum fails the assertion instead of
        // throwing ArrayIndexOutOfBoundsException.
        helper.m_246336_(lineages.length >= 7 && lineages[6] == BeastLineage.JIAO_REN,
                "JIAO_REN must stay at ordinal 6 (append-only lineages), got " + Arrays.toString(lineages));
        BeastLineage lineage = BeastLineage.JIAO_REN;
        helper.m_246336_("jiao_ren".equals(lineage.id())
                && "canglan_scale".equals(lineage.giftId())
                && "canglan_tide".equals(lineage.mechanicId()),
                "identifiers: " + lineage.id() + "/" + lineage.giftId() + "/" + lineage.mechanicId());
        helper.m_246336_(BeastLineage.byId("jiao_ren") == lineage && BeastLineage.byId("jin_yu") == BeastLineage.JIN_YU,
                "byId must not confuse 鮫人 with 燼羽");
        helper.m_246336_(lineage.element() == QiElement.WATER
                        && lineage.profile().element() == QiElement.WATER
                        && "canglan_tide".equals(lineage.profile().mechanicId()),
                "profile must agree with the accessors");
        // D1 五圍
        helper.m_246336_(lineage.profile().body() == 4
                        && lineage.profile().bone() == 2
                        && lineage.profile().agility() == 8
                        && lineage.profile().spell() == 6
                        && lineage.profile().qiSea() == 5,
                "D1 五圍：體 +4／骨 +2／敏 +8／法 +6／氣海 +5");
        // Two asset packs, one lineage id
        List<String> ids = new ArrayList<>();
        for (BeastLineage each : lineages) ids.add(each.id());
        helper.m_246336_(!ids.contains("jiao_ren_male") && !ids.contains("jiao_ren_female"),
                "the two asset packs are one lineage, not two: " + ids);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void jiaorenResolvesEveryFormTrackAndSwimIsNotWalk(GameTestHelper helper) {
        BeastLineage lineage = BeastLineage.JIAO_REN;
        for (BeastFormAnimationRules.FormTrack track : BeastFormAnimationRules.FormTrack.values()) {
            int id = BeastFormAnimationRules.trackId(lineage, track);
            helper.m_246336_(id >= 0, track + ": trackId must resolve, got " + id);
            helper.m_246336_(BeastFormAnimationRules.durationTicks(lineage, id) > 0,
                    track + ": duration must be positive");
            String name = BeastFormAnimationRules.trackName(lineage, id);
            helper.m_246336_(name != null && !name.isEmpty(), track + ": name");
            // The result is discarded; the call only has to return without throwing for every
            // resolved id.
            BeastFormAnimationRules.looping(lineage, id);
        }
        // There is no walk clip: the body has a fish tail
        int swim = BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.SWIM);
        int walk = BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.WALK);
        helper.m_246336_(swim != walk,
                "JIAO_REN owns a real swim clip; SWIM must not borrow WALK");
        helper.m_246336_(swim == JiaorenEntity.AnimationTrack.SWIM.networkId()
                        && walk == JiaorenEntity.AnimationTrack.GLIDE.networkId(),
                "SWIM -> swim, WALK/RUN -> glide (there is no walk clip: it has a fish tail)");
        // D5: POUNCE and HEAVY use different clips
        helper.m_246336_(BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.POUNCE)
                        != BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.HEAVY),
                "D5 gives it three physical moves: POUNCE and HEAVY are different clips");
        // Only the three jiaoren arts map to tidal_cast; every other spell maps to -1
        Set<Spell> arts = Set.of(Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL, Spell.JIAOZHU_TEARS);
        for (Spell spell : Spell.values()) {
            int track = BeastFormAnimationRules.spellTrackId(lineage, spell);
            if (arts.contains(spell)) {
                helper.m_246336_(track == JiaorenEntity.AnimationTrack.TIDAL_CAST.networkId(),
                        spell.id() + " must map to tidal_cast, got " + track);
            } else {
                // -1 marks a spell with no jiaoren clip.
                helper.m_246336_(track == -1, "no other spell may claim a jiaoren clip: " + spell);
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void jiaorenTrackDurationsAreGenderedAndMatchTheClipTables(GameTestHelper helper) {
        // Expected durations per track: {male, female}
        Map<JiaorenEntity.AnimationTrack, int[]> table = new EnumMap<>(JiaorenEntity.AnimationTrack.class);
        table.put(JiaorenEntity.AnimationTrack.IDLE, new int[]{80, 96});
        table.put(JiaorenEntity.AnimationTrack.SWIM, new int[]{32, 36});
        table.put(JiaorenEntity.AnimationTrack.SWIM_FAST, new int[]{20, 20});
        table.put(JiaorenEntity.AnimationTrack.GLIDE, new int[]{64, 64});
        table.put(JiaorenEntity.AnimationTrack.STRIKE, new int[]{25, 27});
        table.put(JiaorenEntity.AnimationTrack.TAIL_SWEEP, new int[]{36, 38});
        table.put(JiaorenEntity.AnimationTrack.TIDAL_CAST, new int[]{80, 84});
        table.put(JiaorenEntity.AnimationTrack.HURT, new int[]{13, 14});
        table.put(JiaorenEntity.AnimationTrack.DEATH, new int[]{56, 60});
        table.put(JiaorenEntity.AnimationTrack.GREET, new int[]{52, 56});
        // The male STRIKE length (25) and the female DASH length (56) are also checked against
        // JiaorenAquaticRules.timeline further down.
        table.put(JiaorenEntity.AnimationTrack.DASH, new int[]{128, 56});
        int gendered = 0;
        for (JiaorenEntity.AnimationTrack track : JiaorenEntity.AnimationTrack.values()) {
            int[] row = table.get(track);
            helper.m_246336_(row != null, "every track needs a clip row: " + track);
            helper.m_246336_(track.durationTicks(true) == row[0] && track.durationTicks(false) == row[1],
                    track + ": expected " + Arrays.toString(row) + ", got " + track.durationTicks(true) + "/"
                            + track.durationTicks(false));
            helper.m_246336_(track.durationTicks() == row[0], track + ": legacy overload is male");
            if (row[0] != row[1]) gendered++;
            int id = track.networkId();
            helper.m_246336_(BeastFormAnimationRules.durationTicks(BeastLineage.JIAO_REN, id, true) == row[0]
                            && BeastFormAnimationRules.durationTicks(BeastLineage.JIAO_REN, id, false) == row[1],
                    track + ": the gendered overload must read the same table");
        }
        // Nine of the eleven rows differ by sex; only SWIM_FAST and GLIDE match. The floor of 8
        // tolerates one more row converging but fails if the female column is replaced by the male
        // one.
        helper.m_246336_(gendered >= 8,
                "the two packs really are different lengths; a table where every row matches means someone collapsed the second sex, got "
                        + gendered);
        helper.m_246336_(JiaorenEntity.AnimationTrack.STRIKE.durationTicks(true)
                        == JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).durationTicks()
                        && JiaorenEntity.AnimationTrack.DASH.durationTicks(false)
                        == JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, false).durationTicks(),
                "attack track lengths must come straight from JiaorenAquaticRules.timeline");
        helper.m_246336_(JiaorenDivineArts.torrentReleaseTick(true) == 48
                        && JiaorenDivineArts.torrentReleaseTick(false) == 50
                        && JiaorenDivineArts.torrentReleaseTick(true) == 48
                        && JiaorenDivineArts.torrentReleaseTick(false) == 50,
                "神通釋放時刻：男 48／女 50，got "
                        + JiaorenDivineArts.torrentReleaseTick(true) + "/" + JiaorenDivineArts.torrentReleaseTick(false));
        helper.m_246336_(JiaorenDivineArts.castDurationTicks(true)
                        == JiaorenEntity.AnimationTrack.TIDAL_CAST.durationTicks(true)
                        && JiaorenDivineArts.castDurationTicks(false)
                        == JiaorenEntity.AnimationTrack.TIDAL_CAST.durationTicks(false)
                        && JiaorenDivineArts.castDurationTicks(false) == 84,
                "施法姿態的長度讀同一張 clip 表（女 84 tick），got "
                        + JiaorenDivineArts.castDurationTicks(false));
        // Every other lineage: the gendered overload must match the plain one
        for (BeastLineage lineage : BeastLineage.values()) {
            if (lineage == BeastLineage.JIAO_REN) continue;
            for (BeastFormAnimationRules.FormTrack track : BeastFormAnimationRules.FormTrack.values()) {
                int id = BeastFormAnimationRules.trackId(lineage, track);
                helper.m_246336_(BeastFormAnimationRules.durationTicks(lineage, id, true)
                                == BeastFormAnimationRules.durationTicks(lineage, id)
                                && BeastFormAnimationRules.durationTicks(lineage, id, false)
                                == BeastFormAnimationRules.durationTicks(lineage, id),
                        lineage + "/" + track + ": the gendered overload must delegate unchanged");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
    public static void jiaorenEntityIsAPureWaterDwellerWithTheDesignedHitbox(GameTestHelper helper) {
        floor(helper);
        JiaorenEntity beast = jiaoren(helper, 3, 2, 3, true);
        try {
            // D11: 碰撞箱 0.9 × 3.2
            helper.m_246336_(Math.abs(beast.m_20205_() - 0.9f) < 1.0e-5f
                            && Math.abs(beast.m_20206_() - 3.2f) < 1.0e-5f,
                    "D11 碰撞箱 0.9 x 3.2，got " + beast.m_20205_() + " x " + beast.m_20206_());
            // 只能在水
            helper.m_246336_(beast.m_6336_() == MobType.f_21644_, "MobType.WATER");
            helper.m_246336_(beast.m_6040_(), "canBreatheUnderwater");
            helper.m_246336_(!beast.m_6063_(), "isPushedByFluid must be false");
            helper.m_246336_(Math.abs(beast.m_21439_(BlockPathTypes.WATER)) < 1.0e-6f,
                    "WATER malus must be 0, got " + beast.m_21439_(BlockPathTypes.WATER));
            helper.m_246336_(beast.m_21573_() instanceof ResidentWaterBoundPathNavigation,
                    "navigation must be ResidentWaterBoundPathNavigation, got "
                            + beast.m_21573_().getClass().getName());
            // 水生走游泳屬性的基礎值推，不是硬數字
            double swim = beast.m_21051_(ForgeMod.SWIM_SPEED.get()).m_22115_();
            helper.m_246336_(Math.abs(swim - JiaorenAquaticRules.beastSwimSpeedAttributeBase()) < 1.0e-9
                            && swim > 4.0,
                    "SWIM_SPEED base must be the derived value, got " + swim);
            // landMovementSpeed() must reach the MOVEMENT_SPEED attribute base
            double land = beast.m_21051_(Attributes.f_22279_).m_22115_();
            helper.m_246336_(Math.abs(land - JiaorenAquaticRules.landMovementSpeed()) < 1.0e-9,
                    "MOVEMENT_SPEED base must be the crawl value, got " + land);
            helper.m_246336_(beast.beastLineage() == BeastLineage.JIAO_REN, "lineage");
            // The gender must be settable and must not be rerolled on load
            helper.m_246336_(beast.isGenderMale(), "gender seam");
            beast.setGenderForGameTest(false);
            helper.m_246336_(!beast.isGenderMale(), "gender seam flips");
            // …and it must survive the NBT round trip
            CompoundTag tag = new CompoundTag();
            beast.m_7380_(tag);
            // The tag was written while female. Flipping to male before reading means the next
            // assertion only passes if the loaded value overwrites the live one rather than being
            // rerolled or ignored.
            beast.setGenderForGameTest(true);
            beast.m_7378_(tag);
            helper.m_246336_(!beast.isGenderMale(), "gender must survive the NBT round trip");
        } finally {
            beast.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

}
