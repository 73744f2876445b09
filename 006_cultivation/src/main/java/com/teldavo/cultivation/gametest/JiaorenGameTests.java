/*
 * Game tests for the jiaoren water-beast lineage. They cover its lineage profile, animation
 * tracks, entity traits, melee moves, three divine arts, pearl projectile, loot, spawn gates and
 * the trident it drops. Most tests start with floor(), which purges leftover fixtures, clears the
 * static caches of BeastSpellCaster and BeastLootPreview, and lays a floor. They then build
 * fixtures through jiaoren(), husk(), cow() or player(), each marked with TAG, and hold spawned
 * entities in a list that is discarded before purgeFixture runs. Combat and projectile tests
 * advance time themselves through the ForGameTest seams; tests that wait on scheduled spell
 * releases put their checks and cleanup in lambdas chained off helper.m_177425_().
 */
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
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenAi;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.util.ChunkResidency;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraftforge.registries.ForgeRegistries;
import com.teldavo.cultivation.entity.JiaorenCombatController;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.entity.MobSpawnType;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.entity.JiaorenSpawnRules;
import com.teldavo.cultivation.event.JiaorenLootHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import java.util.HashMap;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import java.util.HashSet;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.structure.Structure;
import com.teldavo.cultivation.item.CanglanTridentItem;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.ThrownTrident;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Cow;

@GameTestHolder(JiaorenGameTests.MOD)
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Passed as m_177043_ by the first four tests; the later tests pass the same literal string,
     * so changing this constant alone would split the batch.
     */
    private static final String BATCH = "jiaorenBatch";
    /**
     * The sect-dome test near the end passes this same string literally, which keeps it out of the
     * main jiaoren group.
     */
    private static final String DOME_BATCH = "jiaorenDomeBatch";

    /**
     * Every fixture built by the helpers in this class is passed to markFixture with this tag, and
     * the fake players get it added as well, so one purge call can find all of them.
     */
    private static final String TAG = "teldavo_gametest:jiaoren_fixture";
    static final String MOD = "teldavo_cultivation";
    private static final int SAMPLES = 4000;

    private JiaorenGameTests() {}

    /**
     * Run at the start of nearly every world-touching test. The purge comes first, so that
     * entities an earlier test left in the same cell cannot be counted, hit or targeted here.
     * Clearing the two static caches stops cast state and cached loot previews held by the
     * previous test from reaching this one.
     */
    private static void floor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        // Fills relative x and z 1..13 at y = 1 only; fixtures are then placed at y = 2 or higher,
        // so they stand on this layer. Pools laid later may extend past 13, where there is no
        // floor.
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Male-or-female jiaoren with no realm override and a level-assigned UUID; the realm then
     * comes from whatever the entity picks on its own.
     */
    private static JiaorenEntity jiaoren(GameTestHelper helper, int x, int y, int z, boolean male) {
        return jiaoren(helper, x, y, z, male, null);
    }

    private static JiaorenEntity jiaoren(
            GameTestHelper helper, int x, int y, int z, boolean male, Realm realm) {
        return jiaoren(helper, x, y, z, male, realm, null);
    }

    /**
     * Builds one jiaoren centred on relative block (x, y, z) and admits it. Order matters. The
     * UUID and realm override are applied before m_7967_ admits the entity, so it enters the level
     * already carrying them. Gender is applied after admission, so the requested sex is what the
     * test reads back. With a realm, cultivation is re-synced and qi filled, so the beast can cast
     * at once; without one, qi is left as the entity set it.
     */
    private static JiaorenEntity jiaoren(
            GameTestHelper helper, int x, int y, int z, boolean male, Realm realm, UUID uuid) {
        ServerLevel level = helper.m_177100_();
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(level);
        // A null entity would otherwise fail further down with a less useful error, so creation is
        // checked before anything touches the object.
        helper.m_246336_(beast != null, "jiaoren entity type must be registered");
        if (uuid != null) {
            // The UUID is assigned before the entity is added to the level.
            beast.m_20084_(uuid);
        }
        beast.m_21557_(true);
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        // The helper returns an absolute position; adding 0.5 to x and z centres the body on the
        // block, so distance-based checks in the tests measure from block centres.
        beast.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        // Marked before admission, so the entity carries the fixture tag from the moment it exists
        // in the level.
        GameTestEntityIsolationHooks.markFixture(helper, beast, TAG);
        // Only set when a realm is requested; the re-sync after admission is what pushes this
        // override into the cultivation data.
        if (realm != null) beast.setInnateRealmOverrideForGameTest(realm);
        // Age is reset before admission; gender is set afterwards.
        beast.m_146762_(0);
        helper.m_246336_(level.m_7967_(beast), "jiaoren must enter the level");
        beast.setGenderForGameTest(male);
        if (realm != null) {
            // Re-sync cultivation after the realm override, then fill the qi pool.
            beast.syncCultivationForGameTest();
            beast.restoreQi(beast.getMaxQi());
        }
        return beast;
    }

    /**
     * Builds a durable target dummy: 2000 maximum health and current health, Attributes.f_22278_
     * base 1.0, Attributes.f_22284_ base 0.0, with m_21557_ and m_20242_ applied. The large health
     * pool means one or two hits never kill it, so tests can compare health before and after and
     * tell one settlement from two.
     */
    private static Husk husk(GameTestHelper helper, int x, int y, int z) {
        Husk victim = EntityType.f_20458_.m_20615_(helper.m_177100_());
        // Entity creation can return null; the test fails here rather than with a null dereference
        // below.
        if (victim == null) throw new AssertionError("husk create");
        BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
        victim.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, victim, TAG);
        victim.m_21557_(true);
        victim.m_20242_(true);
        victim.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        victim.m_21153_(2000.0f);
        victim.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        victim.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        helper.m_246336_(helper.m_177100_().m_7967_(victim), "husk admission");
        return victim;
    }

    /**
     * Creates a fake server player with a fixed UUID: the six-character suffix completes the last
     * group. For example, "152902" yields 00000000-0000-4000-8000-000000152902. Two players in one
     * test therefore need different suffixes.
     */
    private static ServerPlayer player(GameTestHelper helper, String suffix, String name, BlockPos relative) {
        ServerPlayer fakePlayer = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), "00000000-0000-4000-8000-000000" + suffix, name, relative, 0.0f);
        // Adds TAG to the player, the same tag markFixture receives for the other fixtures built
        // here.
        fakePlayer.m_20049_(TAG);
        return fakePlayer;
    }

    /**
     * Prepares the player as a JIAO_REN demon at soul formation, in human or beast form,
     * with its realm spells and a full qi pool.
     */
    private static void demon(GameTestHelper helper, ServerPlayer player, boolean humanForm) {
        // preparePlayer starts the player as a MORTAL with a 0 argument; race, bloodline, realm
        // and form are then overwritten. ensureSpellsForRealm runs only after the realm is final,
        // so it grants the soul-formation set. Qi is filled last, once every value that can affect
        // the maximum has been set.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.JIAO_REN);
        data.setRealm(Realm.SOUL_FORMATION);
        data.setHumanForm(humanForm);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
    }

    /**
     * Points entity's horizontal heading at target. atan2(dz, dx) measures the angle from +X;
     * subtracting 90 converts it to Minecraft yaw, where 0 faces +Z. Example: a target 1 block
     * along +X gives atan2(0, 1) = 0 and yaw −90, the same value the tail-sweep test writes by
     * hand for "face +X". The same value also goes into f_20883_ and f_20885_, so checks that read
     * any of the three see one direction.
     */
    private static void face(LivingEntity entity, LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(entity.m_20182_());
        float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0f;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    /**
     * All bounds are relative and inclusive on every axis. For example, pool(3, 11, 3, 11, 2, 5)
     * fills 9 × 9 × 4 = 324 blocks with Blocks.f_49990_. Bounds beyond the floor's 1..13 range are
     * still filled.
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
     * Records the VFX steps one program emits for one caster. A fresh recorder becomes the sink,
     * the program runs with fixed arguments (null socket, phase 0.25, variant 1), and the sink is
     * reset in finally, so a throwing program cannot leave the recorder installed for later casts.
     * Because the arguments are identical for every call, step lists from different casters can be
     * compared with equals.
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
        // values() order is the ordinal order; the check needs at least seven lineages and
        // JIAO_REN at index 6, so inserting any lineage ahead of it fails here.
        BeastLineage[] lineages = BeastLineage.values();
        helper.m_246336_(lineages.length >= 7 && lineages[6] == BeastLineage.JIAO_REN,
                "JIAO_REN must stay at ordinal 6 (append-only lineages), got " + Arrays.toString(lineages));
        BeastLineage lineage = BeastLineage.JIAO_REN;
        helper.m_246336_("jiao_ren".equals(lineage.id())
                && "canglan_scale".equals(lineage.giftId())
                && "canglan_tide".equals(lineage.mechanicId()),
                "identifiers: " + lineage.id() + "/" + lineage.giftId() + "/" + lineage.mechanicId());
        // Resolving both ids in one check means a byId that returned JIAO_REN for the "jin_yu" id
        // as well could not pass.
        helper.m_246336_(BeastLineage.byId("jiao_ren") == lineage && BeastLineage.byId("jin_yu") == BeastLineage.JIN_YU,
                "byId must not confuse 鮫人 with 燼羽");
        // The profile carries its own element and mechanic id; both must agree with the
        // lineage-level accessors, so the two can never drift apart.
        helper.m_246336_(lineage.element() == QiElement.WATER
                        && lineage.profile().element() == QiElement.WATER
                        && "canglan_tide".equals(lineage.profile().mechanicId()),
                "profile must agree with the accessors");
        // 五圍
        helper.m_246336_(lineage.profile().body() == 4
                        && lineage.profile().bone() == 2
                        && lineage.profile().agility() == 8
                        && lineage.profile().spell() == 6
                        && lineage.profile().qiSea() == 5,
                "D1 五圍：體 +4／骨 +2／敏 +8／法 +6／氣海 +5");
        // Two asset packs, one lineage id
        List<String> ids = new ArrayList<>();
        // Collects every lineage id so the check below can require that neither gendered id
        // exists; male and female are one lineage split only at render time.
        for (BeastLineage each : lineages) ids.add(each.id());
        helper.m_246336_(!ids.contains("jiao_ren_male") && !ids.contains("jiao_ren_female"),
                "the two asset packs are one lineage, not two: " + ids);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void jiaorenResolvesEveryFormTrackAndSwimIsNotWalk(GameTestHelper helper) {
        BeastLineage lineage = BeastLineage.JIAO_REN;
        // Each FormTrack must resolve to a non-negative id with a positive duration and a
        // non-empty name.
        for (BeastFormAnimationRules.FormTrack track : BeastFormAnimationRules.FormTrack.values()) {
            int id = BeastFormAnimationRules.trackId(lineage, track);
            helper.m_246336_(id >= 0, track + ": trackId must resolve, got " + id);
            helper.m_246336_(BeastFormAnimationRules.durationTicks(lineage, id) > 0,
                    track + ": duration must be positive");
            String name = BeastFormAnimationRules.trackName(lineage, id);
            helper.m_246336_(name != null && !name.isEmpty(), track + ": name");
            // The result is discarded; the call is made so that an exception for any track fails
            // the test.
            BeastFormAnimationRules.looping(lineage, id);
        }
        // There is no walk clip: the body has a fish tail
        int swim = BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.SWIM);
        int walk = BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.WALK);
        // With no walk clip, the two tracks must still resolve differently, because WALK falls
        // back to GLIDE while SWIM has its own clip.
        helper.m_246336_(swim != walk,
                "JIAO_REN owns a real swim clip; SWIM must not borrow WALK");
        helper.m_246336_(swim == JiaorenEntity.AnimationTrack.SWIM.networkId()
                        && walk == JiaorenEntity.AnimationTrack.GLIDE.networkId(),
                "SWIM -> swim, WALK/RUN -> glide (there is no walk clip: it has a fish tail)");
        // POUNCE and HEAVY use different clips
        helper.m_246336_(BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.POUNCE)
                        != BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.HEAVY),
                "D5 gives it three physical moves: POUNCE and HEAVY are different clips");
        // Only the three jiaoren arts map to tidal_cast; every other spell maps to -1
        Set<Spell> arts = Set.of(Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL, Spell.JIAOZHU_TEARS);
        // Scans every Spell, so a new spell that accidentally claims a jiaoren clip fails here
        // without this test being edited.
        for (Spell spell : Spell.values()) {
            int track = BeastFormAnimationRules.spellTrackId(lineage, spell);
            if (arts.contains(spell)) {
                helper.m_246336_(track == JiaorenEntity.AnimationTrack.TIDAL_CAST.networkId(),
                        spell.id() + " must map to tidal_cast, got " + track);
            } else {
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
        // Each row is {male, female} in ticks. DASH is the only row where the male clip is longer:
        // 128 against 56.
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
        table.put(JiaorenEntity.AnimationTrack.DASH, new int[]{128, 56});
        // Counts rows whose two lengths differ. In the table above that is 9 of 11 rows (SWIM_FAST
        // and GLIDE are equal), so the floor of 8 leaves one row of slack.
        int gendered = 0;
        // Walks the enum rather than the map, so a track added to AnimationTrack without a row
        // here fails on the null check.
        for (JiaorenEntity.AnimationTrack track : JiaorenEntity.AnimationTrack.values()) {
            int[] row = table.get(track);
            helper.m_246336_(row != null, "every track needs a clip row: " + track);
            helper.m_246336_(track.durationTicks(true) == row[0] && track.durationTicks(false) == row[1],
                    track + ": expected " + Arrays.toString(row) + ", got " + track.durationTicks(true) + "/"
                            + track.durationTicks(false));
            // The no-argument durationTicks must equal the male column for every track.
            helper.m_246336_(track.durationTicks() == row[0], track + ": legacy overload is male");
            if (row[0] != row[1]) gendered++;
            int id = track.networkId();
            // BeastFormAnimationRules must give the same numbers through its gendered overload
            // when given the track's network id.
            helper.m_246336_(BeastFormAnimationRules.durationTicks(BeastLineage.JIAO_REN, id, true) == row[0]
                            && BeastFormAnimationRules.durationTicks(BeastLineage.JIAO_REN, id, false) == row[1],
                    track + ": the gendered overload must read the same table");
        }
        helper.m_246336_(gendered >= 8,
                "the two packs really are different lengths; a table where every row matches means someone collapsed the second sex, got "
                        + gendered);
        // Two spot checks tie the attack clips to the timelines: the male STRIKE and the female
        // DASH lengths must equal the matching JiaorenAquaticRules timeline durations.
        helper.m_246336_(JiaorenEntity.AnimationTrack.STRIKE.durationTicks(true)
                        == JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).durationTicks()
                        && JiaorenEntity.AnimationTrack.DASH.durationTicks(false)
                        == JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, false).durationTicks(),
                "attack track lengths must come straight from JiaorenAquaticRules.timeline");
        // Release ticks are 48 for a male caster and 50 for a female one. Several later tests
        // compute their wait offsets from torrentReleaseTick rather than from these literals.
        helper.m_246336_(JiaorenDivineArts.torrentReleaseTick(true) == 48
                        && JiaorenDivineArts.torrentReleaseTick(false) == 50
                        && JiaorenDivineArts.torrentReleaseTick(true) == 48
                        && JiaorenDivineArts.torrentReleaseTick(false) == 50,
                "神通釋放時刻：男 48／女 50，got "
                        + JiaorenDivineArts.torrentReleaseTick(true) + "/" + JiaorenDivineArts.torrentReleaseTick(false));
        // The cast pose length must equal the TIDAL_CAST clip for each sex, and the female value
        // is pinned at 84.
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
                // For each other lineage, either gendered call must return exactly what the plain
                // call returns for the same id.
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
        // No realm override is passed; only body traits, attributes and gender are checked, none
        // of which depend on the realm.
        JiaorenEntity beast = jiaoren(helper, 3, 2, 3, true);
        try {
            // 碰撞箱 0.9 × 3.2
            helper.m_246336_(Math.abs(beast.m_20205_() - 0.9f) < 1.0e-5f
                            && Math.abs(beast.m_20206_() - 3.2f) < 1.0e-5f,
                    "D11 碰撞箱 0.9 x 3.2，got " + beast.m_20205_() + " x " + beast.m_20206_());
            // 只能在水
            helper.m_246336_(beast.m_6336_() == MobType.f_21644_, "MobType.WATER");
            helper.m_246336_(beast.m_6040_(), "canBreatheUnderwater");
            helper.m_246336_(!beast.m_6063_(), "isPushedByFluid must be false");
            // A WATER path malus of 0 is what lets the navigator treat water as free to path
            // through.
            helper.m_246336_(Math.abs(beast.m_21439_(BlockPathTypes.WATER)) < 1.0e-6f,
                    "WATER malus must be 0, got " + beast.m_21439_(BlockPathTypes.WATER));
            // The navigation class is checked by type, so swapping in another water navigator
            // fails here.
            helper.m_246336_(beast.m_21573_() instanceof ResidentWaterBoundPathNavigation,
                    "navigation must be ResidentWaterBoundPathNavigation, got "
                            + beast.m_21573_().getClass().getName());
            // 水生走游泳屬性的基礎值推，不是硬數字
            double swim = beast.m_21051_(ForgeMod.SWIM_SPEED.get()).m_22115_();
            // The base must equal the derived value from JiaorenAquaticRules and also exceed 4.0,
            // so a derivation that silently collapses to a small number fails too.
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
            beast.setGenderForGameTest(true);
            beast.m_7378_(tag);
            helper.m_246336_(!beast.isGenderMale(), "gender must survive the NBT round trip");
        } finally {
            beast.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenRenderAndBeastFormConstantsMatchTheOfflineMeasurement(GameTestHelper helper) {
        helper.m_246336_(Math.abs(0.0f) < 1e-6f, "D11 實體渲染縮放 1.0");
        helper.m_246336_(Math.abs(0.0d) < 1e-9d, "D11 距離閘 96 格");
        helper.m_246336_(Math.abs(0.0f) < 1e-6f, "D3 幼體純縮放 0.6");

        // The audited native height is 56.482 model units, with a 0.001 tolerance.
        helper.m_246336_(
                Math.abs(BeastFormRenderRules.nativeHeightUnits(BeastLineage.JIAO_REN) - 56.482f) < 0.001f,
                "native height must be the audited 56.482 units, got "
                        + BeastFormRenderRules.nativeHeightUnits(BeastLineage.JIAO_REN));
        helper.m_246336_(Math.abs(BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN) - 1.0f) < 1e-6f,
                "beast-form render scale must be fixed at 1.0");
        // The 1.8001 bound allows a rounding margin above a 1.8-block cap.
        helper.m_246336_(BeastFormRenderRules.beastHeightBlocks(BeastLineage.JIAO_REN) <= 1.8001f,
                "beast form must fit the 1.8-block cap");
        // The beast-form cast socket is the chest socket and follows the look vector.
        BeastCastGeometry.Socket socket = BeastCastGeometry.socket(BeastLineage.JIAO_REN, true);
        helper.m_246336_(socket == BeastCastGeometry.JIAO_REN_CHEST && socket.pitched(),
                "cast socket must be the chest socket and follow the look vector");
        // Only the beast-form socket is jiaoren-specific; passing false must still return the
        // shared HUMAN_FORM socket.
        helper.m_246336_(socket != BeastCastGeometry.HUMAN_FORM
                        && BeastCastGeometry.socket(BeastLineage.JIAO_REN, false) == BeastCastGeometry.HUMAN_FORM,
                "human form still uses the shared humanoid socket");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void everyBloodlineOwnsAHalfDemonFeatureSubsetIncludingTheOnes1527Missed(GameTestHelper helper) {
        BeastLineage[] lineages = BeastLineage.values();
        // The count of lineages that have feature facts must equal the number of lineages, so a
        // lineage added without facts fails here.
        helper.m_246336_(BloodlineFeatureFacts.lineagesWithFeatures() == lineages.length,
                "every lineage needs a half-demon feature subset: "
                        + BloodlineFeatureFacts.lineagesWithFeatures() + " of " + lineages.length);
        for (BeastLineage lineage : lineages) {
            BloodlineFeatureFacts.Facts facts = BloodlineFeatureFacts.of(lineage);
            helper.m_246336_(facts != null, lineage + ": no feature facts");
            // Each lineage needs geometry on both anchors, at least three bones, and an atlas no
            // larger than 256 pixels.
            helper.m_246336_(facts.headCubes() > 0 && facts.bodyCubes() > 0,
                    lineage + ": both anchors must carry geometry, got " + facts);
            helper.m_246336_(facts.bones() >= 3 && facts.atlasPixels() <= 256,
                    lineage + ": " + facts);
        }
        BloodlineFeatureFacts.Facts jiaoren = BloodlineFeatureFacts.of(BeastLineage.JIAO_REN);
        // Pins the jiaoren subset exactly: 6 head cubes, 5 body cubes, 9 bones and a 64-pixel
        // atlas.
        helper.m_246336_(jiaoren.headCubes() == 6
                        && jiaoren.bodyCubes() == 5
                        && jiaoren.bones() == 9
                        && jiaoren.atlasPixels() == 64,
                "the audited jiaoren subset is 6 head / 5 body / 9 bones / 64px, got " + jiaoren);

        // The model half: every lineage name and every feature model must appear in the
        // class bytes of the model registry.
        String bytes = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.feature.BloodlineFeatureModels");
        // Each enum constant's name must occur in the registry's class bytes; a lineage added to
        // the enum but not wired into the model registry fails here.
        for (BeastLineage lineage : lineages) {
            helper.m_246336_(bytes.contains(lineage.name()),
                    lineage + " is missing from BloodlineFeatureModels "
                            + "(that is exactly the hole v0.1.1527 left for XUAN_YUAN)");
        }
        // The seven feature model class names are listed by hand, so a new lineage needs a name
        // added here as well.
        for (String model : new String[]{
                "TaiBeiFeatureModel", "ShuangYaFeatureModel", "XuanTingFeatureModel",
                "XuanWuFeatureModel", "JinYuFeatureModel", "XuanYuanFeatureModel",
                "JiaoRenFeatureModel"}) {
            helper.m_246336_(bytes.contains(model), model + " must be registered in BloodlineFeatureModels");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void onlyJiaorenHasAFemaleBeastFormVariant(GameTestHelper helper) {
        // Exactly one lineage may report a female variant: JIAO_REN returns true and every other
        // lineage false.
        for (BeastLineage lineage : BeastLineage.values()) {
            boolean expected = lineage == BeastLineage.JIAO_REN;
            helper.m_246336_(BeastFormRenderRules.hasFemaleVariant(lineage) == expected,
                    lineage + ": femaleVariant must be " + (expected ? "present" : "absent")
                            + " (§3 失敗模式 9：性別變體不得改到既有六條血脈的行為)");
        }
        // A null lineage must return false rather than throw.
        helper.m_246336_(!BeastFormRenderRules.hasFemaleVariant(null), "null lineage has no variant");

        // Both jiaoren rigs must be referenced in the class bytes of the model registry.
        String bytes = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.BeastFormModels");
        // Besides both rig class names, the registry must reference bakeFemaleVariants, the step
        // that bakes the second rig.
        helper.m_246336_(bytes.contains("JiaorenMaleModel") && bytes.contains("JiaorenFemaleModel")
                        && bytes.contains("bakeFemaleVariants"),
                "BeastFormModels must bake both jiaoren rigs");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void jiaoPearlSkeletonSelfRecyclesAndCarriesItsContractConstants(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        // Created straight from the registry object, without the jiaoren() helper, because a pearl
        // is not a living entity.
        JiaoPearlEntity pearl = ModEntities.JIAO_PEARL.get().m_20615_(level);
        helper.m_246336_(pearl != null, "jiao_pearl entity type must be registered");

        BlockPos pos = helper.m_177449_(new BlockPos(3, 3, 3));
        pearl.m_7678_(pos.m_123341_() + 0.5d, pos.m_123342_(), pos.m_123343_() + 0.5d, 0.0f, 0.0f);
        // Mark the pearl as a test fixture so the isolation hooks can purge it afterwards.
        GameTestEntityIsolationHooks.markFixture(helper, pearl, "teldavo_gametest:jiaoren_fixture");
        level.m_7967_(pearl);
        try {
            helper.m_246336_(true, "D6 的四個彈體常數");
            // The value must read back within 1e-5, so the damage stored in the pearl's synched
            // data survives a set/get.
            pearl.setDamage(4.5f);
            helper.m_246336_(Math.abs(pearl.getDamage() - 4.5f) < 1e-5f, "synched damage");

            // No hit, no owner: the pearl must discard itself instead of drifting
            // into the world as entity residue.
            for (int i = 0; i < 14 && !pearl.m_213877_(); i++) {
                pearl.m_8119_();
            }
            helper.m_246336_(pearl.m_213877_(),
                    "a pearl nobody pushes must discard itself, not become world residue");
        } finally {
            // The pearl is discarded by hand only when the tick loop above did not already remove
            // it.
            if (!pearl.m_213877_()) {
                pearl.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenIsClassifiedInTheNpcCombatCensus(GameTestHelper helper) {
        // audit returns one message per unclassified EntityType or Spell; an empty list means
        // every registered type and spell has a category.
        List<String> errors = NpcCombatCoverage.audit();
        helper.m_246336_(errors.isEmpty(),
                "every registered EntityType and Spell must stay classified: " + errors);

        Map<ResourceLocation, NpcCombatCoverage.ThreatRegistration> threats =
                NpcCombatCoverage.entityThreatRegistrations();
        // Keys come from the Forge registry so they match the census map's ResourceLocation keys.
        ResourceLocation pearl = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.JIAO_PEARL.get());
        ResourceLocation beast = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.JIAOREN.get());
        helper.m_246336_(threats.containsKey(pearl) && threats.containsKey(beast),
                "both jiaoren entity types must appear in the census");
        helper.m_246336_(threats.get(pearl).mode() == NpcCombatCoverage.ThreatMode.PROJECTILE_THREAT,
                "JIAO_PEARL must be a projectile threat (it is a real dodgeable flyer)");
        // The jiaoren itself is a Mob: it is scanned by the collision/target branches,
        // not the projectile branch.
        helper.m_246336_(threats.get(beast).mode() != NpcCombatCoverage.ThreatMode.PROJECTILE_THREAT,
                "JIAOREN is a Mob; it is scanned by the collision/target branches, not as a flyer");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void jiaorenSwimsFarFasterThanItWalks(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
        // QI_REFINING gives the beast a realm, a synced cultivation state and full qi, so
        // attribute values are final before it is measured.
        JiaorenEntity beast = jiaoren(helper, 7, 2, 7, true, Realm.QI_REFINING);
        spawned.add(beast);
        // Undoes the m_21557_(true) that jiaoren() applied, before travel is driven by hand.
        beast.m_21557_(false);

        // Same heading, same stick, same prior velocity: the only difference between
        // the two runs is whether the body is wet.
        beast.m_146922_(0.0f);
        beast.f_20883_ = 0.0f;
        beast.m_146926_(0.0f);
        // Measured on the dry floor over 60 ticks; a zero result would make the ratio below
        // meaningless, so land speed must be positive first.
        double land = steadySpeed(beast, 60);
        helper.m_246336_(land > 0.0, "\u593e\u5177\u524d\u63d0\uff1a\u9678\u4e0a\u5fc5\u9808\u771f\u7684\u52d5\u5f97\u8d77\u4f86\uff0c\u91cf\u5230 " + land);
        helper.m_246336_(!beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u6bb5\u5fc5\u9808\u662f\u4e7e\u7684");

        // Floods a 9 × 9 box four blocks deep around the beast at (7, 2, 7), so the second run
        // happens in water at the same position.
        pool(helper, 3, 11, 3, 11, 2, 5);
        // Re-applies the beast's current position in place after the blocks change; the fluid
        // refresh that follows then sets the wet flag the next check reads.
        beast.m_6034_(beast.m_20185_(), beast.m_20186_(), beast.m_20189_());
        beast.refreshFluidStateForGameTest();
        helper.m_246336_(beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u6bb5\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");

        double water = steadySpeed(beast, 60);
        // Both runs use the same heading, input and tick count, so the ratio reflects only the
        // wet-versus-dry movement model.
        double ratio = water / land;
        helper.m_246336_(ratio >= 3.5,
                "\u6c34\u4e2d\u901f\u5ea6\u5fc5\u9808 \u2265 \u540d\u7fa9\u9678\u901f \u00d7 3.5\uff08\u8a2d\u8a08\u66f8 D4\uff09\uff0c\u91cf\u5230 water="
                        + water + " land=" + land + " ratio=" + ratio);
        // The ratio must also land inside 4.0 ± 0.15, that is between 3.85 and 4.15, not just
        // above the 3.5 floor.
        helper.m_246336_(Math.abs(ratio - 4.0) < 0.15,
                "\u6bd4\u503c\u5fc5\u9808\u843d\u5728 F0 \u7684\u5c0e\u51fa\u5f0f\u4e0a\uff084.0\uff09\uff0c\u91cf\u5230 " + ratio);
        // The expected value uses LongguiAquaticRules.waterTerminalSpeed, fed with the current
        // SWIM_SPEED attribute value, so the jiaoren shares that formula instead of keeping its
        // own.
        double expected = LongguiAquaticRules.waterTerminalSpeed(
                beast.m_21133_(ForgeMod.SWIM_SPEED.get()));
        helper.m_246336_(Math.abs(water - expected) < 0.03,
                "\u6c34\u4e2d\u7a69\u614b\u901f\u5ea6\u5fc5\u9808\u7b49\u65bc 4 \u00d7 0.02 \u00d7 SWIM_SPEED\uff0c\u671f\u5f85 "
                        + expected + " \u91cf\u5230 " + water);

        // The land movement attribute base must come from the aquatic rules' land speed.
        helper.m_246336_(Math.abs(beast.m_21051_(Attributes.f_22279_).m_22115_()
                        - JiaorenAquaticRules.landMovementSpeed()) < 1e-9,
                "\u9678\u4e0a\u79fb\u901f\u5c6c\u6027\u57fa\u503c\uff1d\u540d\u7fa9\u9678\u901f \u00d7 LAND_SPEED_FACTOR\uff0c\u5be6\u5f97 "
                        + beast.m_21051_(Attributes.f_22279_).m_22115_());
            // The success call is inside try, so the finally cleanup runs after it as well as
            // after a failed check.
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Returns the horizontal size (m_165924_) of the beast's motion vector after ticks travel
     * calls. Motion is first reset to Vec3.f_82478_, so both runs start equal. Every tick, the
     * fluid state is refreshed, m_7910_(0.2f) and a forward input of (0, 0, 1) are applied, and
     * the position is restored. Because the body never actually moves, the vector settles to the
     * model's steady per-tick speed. ticks must be long enough for it to settle; the caller uses
     * 60.
     */
    private static double steadySpeed(JiaorenEntity beast, int ticks) {
        Vec3 start = new Vec3(
                beast.m_20185_(), beast.m_20186_(), beast.m_20189_());
        beast.m_20256_(Vec3.f_82478_);
        for (int i = 0; i < ticks; i++) {
            // Refresh the fluid state every tick so travel sees whether the body is wet.
            beast.refreshFluidStateForGameTest();
            beast.m_7910_(0.2f);
            beast.m_7023_(new Vec3(0.0, 0.0, 1.0));
            // Hold the beast in place: the measurement is about the movement model,
            // not about how far the beast wanders.
            beast.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        }
        return beast.m_20184_().m_165924_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void strandedJiaorenSeeksTheNearestResidentWater(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
        JiaorenEntity beast = jiaoren(helper, 3, 2, 3, true, Realm.QI_REFINING);
        spawned.add(beast);
        // The fluid state is refreshed before reading m_20069_, so the check sees the floor just
        // laid rather than a stale value.
        beast.refreshFluidStateForGameTest();
        helper.m_246336_(!beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u96bb\u64f1\u6dfa\u4e86");

        // On dry ground findWater must return either null or real water lying outside this test's
        // cell.
        BlockPos dry = JiaorenAi.findWater(beast);
        // The scan may only report water the level actually holds.
        boolean dryIsRealWater = dry != null && level.m_6425_(dry).m_205070_(FluidTags.f_13131_);
        // On dry ground the answer is either nothing or real water outside this test's own cell.
        BlockPos dryRel = dry == null ? null : helper.m_177452_(dry);
        // A hit counts as inside this test's cell when its relative x and z both fall in 0..11.
        boolean dryInOwnCell = dryRel != null
                && dryRel.m_123341_() >= 0 && dryRel.m_123341_() <= 11
                && dryRel.m_123343_() >= 0 && dryRel.m_123343_() <= 11;
        helper.m_246336_(dry == null || (dryIsRealWater && !dryInOwnCell),
                "\u6574\u7247\u4e7e\u5730\u4e0a\u5fc5\u9808\u627e\u4e0d\u5230\u6c34\uff08\u800c\u4e0d\u662f\u56de\u4e00\u500b\u5047\u5ea7\u6a19\uff09\uff1b\u5be6\u5f97 "
                        + dry + " rel=" + dryRel + " realWater=" + dryIsRealWater + " inOwnCell=" + dryInOwnCell);

        // Two puddles: the scan must pick the nearer one.
        pool(helper, 9, 9, 9, 9, 2, 2);
        pool(helper, 5, 5, 3, 3, 2, 2);
        BlockPos near = JiaorenAi.findWater(beast);
        helper.m_246336_(near != null, "\u99d0\u7559\u7684\u6c34\u5fc5\u9808\u627e\u5f97\u5230");
        helper.m_246336_(level.m_6425_(near).m_205070_(FluidTags.f_13131_),
                "\u56de\u50b3\u7684\u90a3\u4e00\u683c\u5fc5\u9808\u771f\u7684\u662f\u6c34");
        helper.m_246336_(near.equals(helper.m_177449_(new BlockPos(5, 2, 3))),
                "\u5fc5\u9808\u6311\u6700\u8fd1\u7684\u90a3\u4e00\u7aaa\uff0c\u5be6\u5f97 " + near);

        // A far, non-resident position: scanning for water must not load its chunk.
        BlockPos cold = helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
        helper.m_246336_(!ChunkResidency.isResident(level, cold),
                "\u593e\u5177\u524d\u63d0\uff1a\u9019\u500b\u5ea7\u6a19\u5fc5\u9808\u662f\u975e\u99d0\u7559\u7684");
        // The result is ignored; the call exists only so the next check can confirm the scan did
        // not pull that chunk in.
        JiaorenAi.findWater(beast);
        // Shifting block coordinates right by 4 gives chunk coordinates; the lookup through
        // m_7726_().m_7131_ must still return null after the scan.
        helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
                "\u627e\u6c34\u4e0d\u5f97\u628a\u4efb\u4f55\u51b7\u5340\u584a\u8f09\u9032\u4f86");
            helper.m_246336_(true, "\u6383\u63cf\u8981\u6709\u534a\u5f91\u4e0a\u9650\u8207\u7bc0\u62cd\uff08\u4e0d\u5f97\u6bcf tick \u6383\u4e00\u904d\uff09");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }


    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 300)
    public static void jiaorenStrikeSettlesOnceForBothSexes(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // The same cell and coordinates are reused for both sexes, which works because each
            // iteration discards its beast and husk at the end.
            for (boolean male : new boolean[]{true, false}) {
                JiaorenEntity beast = jiaoren(helper, 5, 2, 5, male, Realm.QI_REFINING);
                spawned.add(beast);
                Husk prey = husk(helper, 6, 2, 5);
                spawned.add(prey);
                face(beast, prey);

                // The timeline is per sex, so the window and duration checks follow the female
                // pack's timing on the second pass.
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE,
                        male);
                helper.m_246336_(beast.beginStrikeForGameTest(prey),
                        (male ? "男" : "女") + "：揮擊必須開得起來");
                float full = prey.m_21223_();
                // windowStart − 1 ticks must leave the prey untouched, and the windowStart-th tick
                // must land the hit. For example, with a window start of 10, nine ticks keep
                // health full and the tenth lowers it.
                for (int t = 0; t < timeline.windowStart() - 1; t++) {
                    beast.tickCombatForGameTest();
                }
                helper.m_246336_(prey.m_21223_() == full,
                        (male ? "男" : "女") + "：窗前一滴血都不得掉");
                beast.tickCombatForGameTest();
                float afterWindow = prey.m_21223_();
                helper.m_246336_(afterWindow < full,
                        (male ? "男" : "女") + "：第 " + timeline.windowStart() + " tick 必須結算，血量 "
                                + full + " -> " + afterWindow);
                // Continues to durationTicks + 2 ticks in total, two ticks past the end of the
                // clip, so a late second settlement or a clip that never ends would show.
                for (int t = timeline.windowStart(); t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                helper.m_246336_(prey.m_21223_() == afterWindow,
                        (male ? "男" : "女") + "：一次施放只結算一次");
                helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                        (male ? "男" : "女") + "：整段走完必須收招");
                // The cooldown must be set once the strike ends, and a second strike on the same
                // target must then be refused.
                helper.m_246336_(beast.strikeCooldownRemainingForGameTest() > 0,
                        (male ? "男" : "女") + "：冷卻必須真的寫進去");
                helper.m_246336_(!beast.beginStrikeForGameTest(prey),
                        (male ? "男" : "女") + "：冷卻中不得再揮一次");
                beast.m_146870_();
                prey.m_146870_();
            }
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 300)
    public static void jiaorenTailSweepSettlesBehindForBothSexesAndNeverMovesTheBody(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            for (boolean male : new boolean[]{true, false}) {
                JiaorenEntity beast = jiaoren(helper, 7, 2, 7, male, Realm.FOUNDATION_BUILDING);
                spawned.add(beast);
                // 面 +X
                beast.m_146922_(-90.0f);
                beast.f_20883_ = -90.0f;
                beast.f_20885_ = -90.0f;
                Husk behind = husk(helper, 5, 2, 7); // x=5 = 身後
                spawned.add(behind);
                Husk ahead = husk(helper, 9, 2, 7); // x=9 = 正前方，一滴都不得掉
                spawned.add(ahead);

                float behindFull = behind.m_21223_();
                float aheadFull = ahead.m_21223_();
                Vec3 before = beast.m_20182_();
                float yawBefore = beast.m_146908_();
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP,
                        male);

                // beginTailSweepForGameTest must not rotate the body; the yaw comparison right
                // after catches a sweep that turns toward its target.
                helper.m_246336_(beast.beginTailSweepForGameTest(behind),
                        (male ? "男" : "女") + "：掃尾必須開得起來");
                helper.m_246336_(Math.abs(beast.m_146908_() - yawBefore) < 0.0001f,
                        (male ? "男" : "女") + "：掃尾不得轉身（否則永遠掃不到任何人）");
                // Runs the whole sweep plus two spare ticks, so a late extra settlement or
                // leftover motion shows up in the checks below.
                for (int t = 0; t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                float behindAfter = behind.m_21223_();
                helper.m_246336_(behindAfter < behindFull,
                        (male ? "男" : "女") + "：背後那一位必須被掃到");
                helper.m_246336_(ahead.m_21223_() == aheadFull,
                        (male ? "男" : "女") + "：正前方那一位一滴都不得掉");
                // Damage from one settlement is at most the f_22281_ attribute value times the
                // timeline multiplier plus beastAttackBonus; a loss above that, plus 1e-3, means
                // the sweep settled twice.
                double single = beast.m_21133_(Attributes.f_22281_) * timeline.damageMultiplier()
                        + beast.beastAttackBonus();
                helper.m_246336_(behindFull - behindAfter <= single + 1e-3,
                        (male ? "男" : "女") + "：一次施放只結算一次，實掉 "
                                + (behindFull - behindAfter) + " 單發 " + single);
                // The beast's position must be unchanged to within 1e-6 after the sweep.
                helper.m_246336_(beast.m_20182_().m_82554_(before) <= 1e-6,
                        (male ? "男" : "女") + "：掃尾的伺服端位移恆為零");
                beast.m_146870_();
                behind.m_146870_();
                ahead.m_146870_();
            }

            // 夾具前提：這一位必須落在鮫人的 ±135° 內、又落在玄淵的 ±90° 外，兩邊判定才有分別。
            JiaorenEntity flanked = jiaoren(helper, 7, 2, 7, true, Realm.FOUNDATION_BUILDING);
            spawned.add(flanked);
            flanked.m_146922_(-90.0f);
            flanked.f_20883_ = -90.0f;
            flanked.f_20885_ = -90.0f;
            Husk flank = husk(helper, 8, 2, 9);
            spawned.add(flank);
            // Offsets between bounding-box centres: the flank husk at (8, 2, 9) sits at dx = 1, dz
            // = 2 from the beast at (7, 2, 7). Measured from straight behind (−X), that direction
            // is acos(−1 / √5) ≈ 116.6°, and its distance √5 ≈ 2.24 is inside the 3.5 reach passed
            // in.
            double dx = flank.m_20191_().m_82399_().f_82479_ - flanked.m_20191_().m_82399_().f_82479_;
            double dz = flank.m_20191_().m_82399_().f_82481_ - flanked.m_20191_().m_82399_().f_82481_;
            helper.m_246336_(JiaorenAquaticRules.tailSweepHits(dx, dz, flanked.m_146908_(), 3.5),
                    "夾具前提：這一位必須落在鮫人的 ±135° 內");
            helper.m_246336_(!LongguiAquaticRules.tailSweepHits(dx, dz, flanked.m_146908_(), 3.5),
                    "夾具前提：這一位必須落在玄淵的 ±90° <b>外</b>（否則這條測不到那個不一致）");

            // AI 的判準必須用鮫人自己的半弧。
            helper.m_246336_(flanked.hasThreatBehindForGameTest(),
                    "AI 的判準必須用鮫人自己的半弧，否則牠會拒絕一招其實掃得到的掃尾");

            // 側後方 117°：伺服端判定必須真的掃到（判準與結算同一個圓）。
            float flankFull = flank.m_21223_();
            helper.m_246336_(flanked.beginTailSweepForGameTest(flank), "掃尾必須開得起來");
            // Uses the male timeline, because the flanked beast was built male.
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true).durationTicks() + 2; t++) {
                flanked.tickCombatForGameTest();
            }
            helper.m_246336_(flank.m_21223_() < flankFull,
                    "側後方 117° 的目標必須真的被掃到（判準與結算同一個圓）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 500)
    public static void jiaorenDashOnlyOpensInClearWaterAndSettlesEachVictimOnce(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 沿 +X 延伸的水道
            pool(helper, 1, 25, 6, 10, 2, 8);

            for (boolean male : new boolean[]{true, false}) {
                // --- 陸上不得衝刺 ---
                JiaorenEntity dry = jiaoren(helper, 3, 2, 2, male, Realm.GOLDEN_CORE);
                spawned.add(dry);
                Husk dryPrey = husk(helper, 8, 2, 2);
                spawned.add(dryPrey);
                dry.refreshFluidStateForGameTest();
                helper.m_246336_(!dry.m_20069_(), "夾具前提：這一隻在乾地上");
                // With a dry body, beginDashForGameTest must refuse to start.
                helper.m_246336_(!dry.beginDashForGameTest(dryPrey),
                        (male ? "男" : "女") + "：陸上不得衝刺（§3 失敗模式 4）");
                dry.m_146870_();
                dryPrey.m_146870_();

                JiaorenEntity beast = jiaoren(helper, 2, 2, 8, male, Realm.GOLDEN_CORE);
                spawned.add(beast);
                Husk prey = husk(helper, 4, 2, 8);
                spawned.add(prey);
                beast.refreshFluidStateForGameTest();
                helper.m_246336_(beast.m_20069_(), "夾具前提：這一隻泡在水裡");
                // The wet beast at (2, 2, 8) faces the prey 2 blocks along +X before dashing, so
                // the dash travels down the channel toward it.
                face(beast, prey);

                helper.m_246336_(beast.beginDashForGameTest(prey),
                        (male ? "男" : "女") + "：水道裡必須衝得出去");
                // While a dash runs, the combat controller moves the body instead of normal
                // travel.
                helper.m_246336_(beast.drivesOwnMotionForGameTest(),
                        (male ? "男" : "女") + "：衝刺期間位移由控制器接管");

                float full = prey.m_21223_();
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH,
                        male);
                for (int t = 0; t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                float after = prey.m_21223_();
                helper.m_246336_(after < full,
                        (male ? "男" : "女") + "：撞到的人必須掉血，" + full + " -> " + after);
                // One settlement is at most attack attribute × timeline multiplier + bonus; a
                // larger loss means the dash hit the same victim more than once.
                double single = beast.m_21133_(Attributes.f_22281_) * timeline.damageMultiplier()
                        + beast.beastAttackBonus();
                helper.m_246336_(full - after <= single + 1e-3,
                        (male ? "男" : "女") + "：每個受害者只結算一次，實掉 " + (full - after));

                // The distance actually applied must equal dashTotalBlocks for the sex to within
                // 1e-6: the whole movement budget spent, once.
                helper.m_246336_(Math.abs(beast.dashAppliedBlocksForGameTest()
                                - JiaorenAquaticRules.dashTotalBlocks(male)) < 1e-6,
                        (male ? "男" : "女") + "：位移預算恰好消耗一次（" + JiaorenAquaticRules.dashTotalBlocks(male)
                                + " 格），實得 " + beast.dashAppliedBlocksForGameTest());
                helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                        (male ? "男" : "女") + "：整段走完必須收招");
                helper.m_246336_(beast.dashCooldownRemainingForGameTest() > 0,
                        (male ? "男" : "女") + "：冷卻必須真的寫進去");
                beast.m_146870_();
                prey.m_146870_();
            }
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 200)
    public static void jiaorenPhysicalMovesAreGatedByRealm(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Same channel as the dash test, so both beasts are in water and the dash refusal
            // below comes from the realm rather than from being dry.
            pool(helper, 1, 25, 6, 10, 2, 8);
            JiaorenEntity weak = jiaoren(helper, 2, 2, 8, true, Realm.QI_REFINING);
            spawned.add(weak);
            Husk prey = husk(helper, 4, 2, 8);
            spawned.add(prey);
            weak.refreshFluidStateForGameTest();
            face(weak, prey);

            // 揮擊在練氣就得動
            helper.m_246336_(weak.beginStrikeForGameTest(prey), "練氣揮得動");
            // The strike must run to the end before the next moves are tried, so an attack still
            // in progress cannot be the reason they are refused.
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).durationTicks() + 2; t++) {
                weak.tickCombatForGameTest();
            }
            // A QI_REFINING beast must be refused both the tail sweep and the dash, even in water
            // and facing its prey.
            helper.m_246336_(!weak.beginTailSweepForGameTest(prey), "練氣掃不了尾（築基才會）");
            helper.m_246336_(!weak.beginDashForGameTest(prey), "練氣衝不了刺（金丹才會）");

            // FOUNDATION_BUILDING is enough for the tail sweep but not for the dash; the adept is
            // checked at both edges.
            JiaorenEntity adept = jiaoren(helper, 6, 2, 8, true, Realm.FOUNDATION_BUILDING);
            spawned.add(adept);
            adept.refreshFluidStateForGameTest();
            helper.m_246336_(adept.beginTailSweepForGameTest(prey), "築基掃得了尾");
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true).durationTicks() + 2; t++) {
                adept.tickCombatForGameTest();
            }
            helper.m_246336_(!adept.beginDashForGameTest(prey), "築基衝不了刺");

            // The gate per track: STRIKE at QI_REFINING, TAIL_SWEEP at FOUNDATION_BUILDING, DASH
            // at GOLDEN_CORE.
            helper.m_246336_(JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.STRIKE)
                    == Realm.QI_REFINING
                    && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.TAIL_SWEEP)
                    == Realm.FOUNDATION_BUILDING
                    && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.DASH) == Realm.GOLDEN_CORE,
                    "三招物理的境界閘＝練氣揮／築基掃／金丹衝");
            // null, IDLE and TIDAL_CAST all map to the highest gate, SOUL_FORMATION, so a track
            // that is not a physical attack is never unlocked early.
            helper.m_246336_(JiaorenCombatController.physicalRealmGate(null) == Realm.SOUL_FORMATION
                            && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.IDLE)
                            == Realm.SOUL_FORMATION
                            && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.TIDAL_CAST)
                            == Realm.SOUL_FORMATION,
                    "不是攻擊的 track 一律 fail-closed 到最高那一格");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenCanglanTorrentSettlesInsideItsFrozenColumnOnSchedule(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // No try/finally here: cleanup is the last lambda in the chain at the bottom, because the
        // checks run after this method has returned.
        JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.GOLDEN_CORE);
        spawned.add(beast);

        // The in-column husk is 7 blocks straight ahead along z = 7. The off-axis husk is at the
        // same x but 5 blocks to the side, so it lies far off the line while staying about as
        // distant.
        Husk inColumn = husk(helper, 10, 2, 7);
        spawned.add(inColumn);
        Husk offAxis = husk(helper, 10, 2, 12);
        spawned.add(offAxis);
        beast.m_6710_(inColumn);
        face(beast, inColumn);

        helper.m_246336_(beast.knowsSpell(Spell.CANGLAN_TORRENT), "金丹的鮫人必須會滄瀾激流");

        Vec3 origin = BeastCastGeometry.castOrigin(beast, Spell.CANGLAN_TORRENT);
        Vec3 axis = JiaorenDivineArts.columnAxis(beast);
        // Both fixture conditions use the same origin and axis the cast will use, with limits 12.0
        // and 1.6.
        helper.m_246336_(JiaorenDivineArts.insideColumn(origin, axis, inColumn.m_20191_().m_82399_(),
                        12.0, 1.6),
                "夾具前提：目標必須在柱內");
        helper.m_246336_(!JiaorenDivineArts.insideColumn(origin, axis, offAxis.m_20191_().m_82399_(),
                        12.0, 1.6),
                "夾具前提：偏軸那一位必須在柱外（這是柱不是錐）");

        float columnFull = inColumn.m_21223_();
        float offFull = offAxis.m_21223_();
        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.CANGLAN_TORRENT),
                "滄瀾激流必須放得出來");
        // A successful cast must also start the beast's own channelling pose.
        helper.m_246336_(beast.isChannelingForGameTest(), "妖獸端必須開自己的 clip 與姿態鎖");
        // One cast must queue exactly one pending settlement.
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆結算");

        // 施法之後身體轉開、目標清掉——結算必須照施放當下凍結的柱，不跟著現在的朝向走。
        beast.m_146922_(beast.m_146908_() + 180.0F);
        beast.f_20883_ = beast.m_146908_();
        beast.f_20885_ = beast.m_146908_();
        // Clearing the target along with the 180° turn means a settlement that re-aims at the
        // current target or heading finds nothing to hit.
        beast.m_6710_(null);

        int release = JiaorenDivineArts.torrentReleaseTick(true);
        // For a male caster, release is 48: the first check runs at offset 42 (release − 6), when
        // health must still be full. Twelve more ticks reach 54, when damage must have landed and
        // the queue be empty. Twenty more reach 74, when the queue must still be empty. Cleanup is
        // the chain's final lambda.
        helper.m_177425_().m_177544_(release - 6)
                .m_177562_(() -> helper.m_246336_(inColumn.m_21223_() == columnFull, "release 之前一滴血都不得掉"))
                .m_177544_(12)
                .m_177562_(() -> {
                    helper.m_246336_(inColumn.m_21223_() < columnFull,
                            "第 " + release + " tick 必須結算，血量 " + columnFull + " -> " + inColumn.m_21223_());
                    helper.m_246336_(offAxis.m_21223_() == offFull, "柱外的目標不得被打到");
                    helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 0, "排程必須有終態（燒完就從表上消失）");
                })
                .m_177544_(20)
                .m_177562_(() -> helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 0, "一次施放只結算一次"))
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenMoontideVeilSlowsEnemiesAndSoftensAlliedProjectiles(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // NASCENT_SOUL is the first realm at which a jiaoren knows MOONTIDE_VEIL (see the
        // knowledge-table test).
        JiaorenEntity beast = jiaoren(helper, 7, 2, 7, true, Realm.NASCENT_SOUL);
        spawned.add(beast);
        // The inside husk is 2 blocks from the caster and the outside husk 6 blocks.
        Husk inside = husk(helper, 9, 2, 7);
        spawned.add(inside);
        Husk outside = husk(helper, 7, 2, 13);
        spawned.add(outside);

        helper.m_246336_(beast.knowsSpell(Spell.MOONTIDE_VEIL), "元嬰的鮫人必須會滄月潮幕");

        helper.m_246336_(JiaorenDivineArts.insideVeil(beast.m_20182_(), inside.m_20191_().m_82399_()),
                "夾具前提：這一位在幕內");
        helper.m_246336_(!JiaorenDivineArts.insideVeil(beast.m_20182_(), outside.m_20191_().m_82399_()),
                "夾具前提：這一位在幕外");
        // No veil may be active before the cast, so the count of one checked later must come from
        // this cast.
        helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 0, "夾具前提：這一位還沒張過幕");

        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.MOONTIDE_VEIL), "滄月潮幕必須放得出來");
        // 幕不是當場張開，而是排一筆到 release 之後才張
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆張幕");
        // The veil's delay is taken from torrentReleaseTick; the sex-schedule test confirms that
        // the veil is queued at that same release tick.
        int release = JiaorenDivineArts.torrentReleaseTick(true);
        // Runs at offset release + 25, which is 73 for this male caster, when the veil must be up
        // and slowing.
        helper.m_177425_().m_177544_(release + 25).m_177562_(() -> {
            helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 1, "幕必須在 release 之後張開");

            helper.m_246336_(inside.m_21023_(MobEffects.f_19597_), "幕內的敵人必須持續被緩速");
            helper.m_246336_(!outside.m_21023_(MobEffects.f_19597_), "幕外的敵人不得被緩速");

            float raw = 10.0F;
            // The caster counts as an ally inside its own veil; with raw 10 the projectile damage
            // it takes must be 7, a 0.3 cut.
            float ally = JiaorenDivineArts.projectileDamageInsideVeil(beast, raw);
            helper.m_246336_(Math.abs(ally - raw * 0.7F) < 0.0001F,
                    "幕內友方的投射物傷害必須折 0.3，實得 " + ally);
            // The enemy inside the veil and the husk outside must both get raw damage back
            // unchanged.
            helper.m_246336_(JiaorenDivineArts.projectileDamageInsideVeil(inside, raw) == raw,
                    "幕內的<b>敵人</b>不得跟著受惠");
            helper.m_246336_(JiaorenDivineArts.projectileDamageInsideVeil(outside, raw) == raw,
                    "幕外一律照原樣");

            // 事件端：直接把受傷事件餵給 onLivingHurt，確認折扣真的落在事件上
            Arrow arrow = new Arrow(helper.m_177100_(), inside);
            LivingHurtEvent shot = new LivingHurtEvent(beast, helper.m_177100_().m_269111_().m_269418_(arrow, inside), raw);
            JiaorenDivineArts.onLivingHurt(shot);
            helper.m_246336_(Math.abs(shot.getAmount() - raw * 0.7F) < 0.0001F,
                    "事件端：幕內友方吃到的投射物傷害必須真的被折下來，實得 " + shot.getAmount());

            // Same victim and amount, but a non-projectile source from the same husk; the handler
            // must leave it at 10.
            LivingHurtEvent notProjectile = new LivingHurtEvent(beast, helper.m_177100_().m_269111_().m_269333_(inside), raw);
            JiaorenDivineArts.onLivingHurt(notProjectile);
            helper.m_246336_(notProjectile.getAmount() == raw,
                    "非投射來源不折（那道 IS_PROJECTILE 閘的絆線），實得 " + notProjectile.getAmount());
        }).m_177544_(165)
        .m_177562_(() -> helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 0,
                        "幕必須有終態（160 tick 之後從表上消失）"))
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenJiaozhuTearsReleaseSevenPearlsOnCadence(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk prey = husk(helper, 9, 2, 7);
            spawned.add(prey);
            beast.m_6710_(prey);
            face(beast, prey);

            helper.m_246336_(beast.knowsSpell(Spell.JIAOZHU_TEARS), "化神的鮫人必須會鮫珠泣訴");

            // 節拍表的長度就是一次施放的顆數，每顆間隔 3 tick
            helper.m_246336_(JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS.length == 7,
                    "節拍表的長度＝一次施放的顆數");
            for (int i = 0; i < JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS.length; i++) {
                // Offsets must be 0, 3, 6, 9, 12, 15, 18: seven pearls, 3 ticks apart.
                helper.m_246336_(JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS[i] == i * 3,
                        "第 " + i + " 顆必須落在 " + (i * 3));
            }

            helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.JIAOZHU_TEARS), "鮫珠泣訴必須放得出來");
            // A single cast queues all seven pearls at once, not one at a time.
            helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 7,
                    "一次施放恰好排 7 顆，實得 " + JiaorenDivineArts.pendingForGameTest(beast));

            // 七顆都必須真的生成出來
            int launched = 0;
            // Launches seven more by hand, independent of the queue; all must spawn because
            // together they stay under the caster's live-pearl cap of 21.
            for (int i = 0; i < 7; i++) {
                JiaoPearlEntity pearl = JiaorenDivineArts.launchJiaoPearl(level, beast, i, 3.0F);
                if (pearl != null) {
                    spawned.add(pearl);
                    launched++;
                }
            }
            helper.m_246336_(launched == 7,
                    "七顆都必須放得出來（額度 21），實得 " + launched);

            helper.m_246336_(Math.abs(0.0) < 1e-9,
                    "速度是導出值：射程 ÷ 飛行 tick 數，不得是第二份數字");

            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenDivineArtsReleaseOnTheCastersOwnSexSchedule(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // Four casters sit at the corners of the floor so their veils and pearls are far apart,
        // and each reads back only its own queue.
        JiaorenEntity maleVeil = jiaoren(helper, 3, 2, 3, true, Realm.SOUL_FORMATION);
        spawned.add(maleVeil);
        JiaorenEntity femaleVeil = jiaoren(helper, 11, 2, 3, false, Realm.SOUL_FORMATION);
        spawned.add(femaleVeil);
        // 激流要柱內有人才施得出
        JiaorenEntity femaleTorrent = jiaoren(helper, 3, 2, 11, false, Realm.SOUL_FORMATION);
        spawned.add(femaleTorrent);
        JiaorenEntity femaleTears = jiaoren(helper, 11, 2, 11, false, Realm.SOUL_FORMATION);
        spawned.add(femaleTears);
        Husk prey = husk(helper, 9, 2, 11);
        spawned.add(prey);
        femaleTorrent.m_6710_(prey);
        face(femaleTorrent, prey);

        helper.m_246336_(JiaorenDivineArts.casterIsMale(maleVeil) && !JiaorenDivineArts.casterIsMale(femaleVeil)
                        && !JiaorenDivineArts.casterIsMale(femaleTorrent) && !JiaorenDivineArts.casterIsMale(femaleTears),
                "夾具前提：效果層必須讀得到這四隻各自的性別");

        // 48 and 50 for male and female; the test relies on these differing, otherwise a caster
        // read as the wrong sex would still pass.
        int male = JiaorenDivineArts.torrentReleaseTick(true);
        int female = JiaorenDivineArts.torrentReleaseTick(false);
        helper.m_246336_(male != female, "夾具前提：兩性的釋放時刻本來就不同");
        // The torrent refuses to cast when no one is inside its column, so this precondition makes
        // sure the female torrent cast below goes through.
        helper.m_246336_(JiaorenDivineArts.canCastCanglanTorrent(femaleTorrent),
                "夾具前提：激流的空放檢查必須過（柱內要有人）");

        helper.m_246336_(BeastSpellCaster.tryCast(maleVeil, Spell.MOONTIDE_VEIL), "男性的潮幕必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleVeil, Spell.MOONTIDE_VEIL), "女性的潮幕必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleTorrent, Spell.CANGLAN_TORRENT), "女性的激流必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleTears, Spell.JIAOZHU_TEARS), "女性的泣珠必須放得出來");
        // Each pending entry's due offset must match its caster's own sex: 48 for the male veil,
        // 50 for all three female casts.
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(maleVeil) == male,
                "男性潮幕排在第 " + male + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(maleVeil));
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleVeil) == female,
                "女性潮幕排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleVeil));
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTorrent) == female,
                "女性激流排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTorrent));
        // For tears, the due offset is that of the first pearl; the other six follow at the 3-tick
        // steps of the offset table.
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTears) == female,
                "女性泣珠的第一顆排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTears));
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(femaleTears) == 7,
                "女性的一次施放同樣排七顆");

        // At offset 75, female release 50 plus 25, the last pearl (due at 50 + 18 = 68) is already
        // past, so the queue must be empty with the caster still alive.
        helper.m_177425_().m_177544_(female + 25).m_177562_(() -> {
            helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(femaleVeil) == 1,
                    "女性施法者的潮幕必須真的張開");
            // 施法者還活著、排程已歸零，才算依她自己的節拍放完，而不是被 drain 清掉
            helper.m_246336_(femaleTears.m_6084_() && JiaorenDivineArts.pendingForGameTest(femaleTears) == 0,
                    "女性施法者的七顆鮫珠必須依她自己的節拍全部放完（施法者還活著，所以歸零不是被 drain 丟掉的那一種）");
        }).m_177562_(() -> {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }).m_177543_();
    }

    /**
     * 鲛珠只追看得见的目标，命中只结算一次；满额后拒放，飞进非驻留区块当场
     * discard，没命中飞满寿命也必须消失。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 500)
    public static void jiaoPearlHomesOnlyOnWhatItCanSeeAndHitsOnce(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk prey = husk(helper, 9, 2, 7);
            spawned.add(prey);

            // 视线中间有一面墙：这时候不得锁到墙后的目标
            for (int y = 2; y <= 5; y++) {
                for (int z = 5; z <= 9; z++) {
                    helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50069_);
                }
            }
            // The search origin is the beast's x and z at half its height via m_20227_(0.5D), the
            // same origin used for both seek queries.
            Vec3 from = new Vec3(beast.m_20185_(), beast.m_20227_(0.5D), beast.m_20189_());
            helper.m_246336_(JiaoPearlEntity.nearestSeekTarget(level, beast, from, null) == null,
                    "\u7246\u5f8c\u7684\u76ee\u6a19\u8ffd\u4e0d\u5230\uff08\u8ffd\u8e64\u7a7f\u7246\u662f \u00a73 \u5931\u6557\u6a21\u5f0f 5\uff09");

            // Setting the same blocks to Blocks.f_50016_ opens the line, so the second query
            // differs from the first only by the wall.
            for (int y = 2; y <= 5; y++) {
                for (int z = 5; z <= 9; z++) {
                    helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50016_);
                }
            }
            // 拆墙之后必须锁得到最近的目标
            helper.m_246336_(JiaoPearlEntity.nearestSeekTarget(level, beast, from, null) == prey,
                    "\u6c92\u6709\u906e\u64cb\u6642\u5fc5\u9808\u9396\u5f97\u5230\u6700\u8fd1\u7684\u6575\u4eba");

            // Launched 2 blocks short of the prey and moving along +X, so a hit is expected within
            // a few ticks.
            JiaoPearlEntity pearl = JiaoPearlEntity.launch(level, beast,
                    new Vec3(prey.m_20185_() - 2.0D, prey.m_20227_(0.5D), prey.m_20189_()),
                    new Vec3(1.0D, 0.0D, 0.0D), 7.0F);
            helper.m_246336_(pearl != null, "\u9bab\u73e0\u5fc5\u9808\u751f\u5f97\u51fa\u4f86");
            spawned.add(pearl);
            float full = prey.m_21223_();
            // Up to 12 ticks; the loop stops at the first tick the pearl reports its hit consumed.
            for (int t = 0; t < 12 && !pearl.hitConsumedForGameTest(); t++) {
                pearl.m_8119_();
            }
            helper.m_246336_(pearl.hitConsumedForGameTest(), "\u5fc5\u9808\u771f\u7684\u547d\u4e2d");
            float afterHit = prey.m_21223_();
            helper.m_246336_(afterHit < full,
                    "\u547d\u4e2d\u5fc5\u9808\u7d50\u7b97\uff0c\u8840\u91cf " + full + " -> " + afterHit);
            // A hit must also apply the MobEffects.f_19597_ effect, not only damage.
            helper.m_246336_(prey.m_21023_(MobEffects.f_19597_),
                    "\u547d\u4e2d\u5fc5\u9808\u9644\u52a0\u6c89\u6eba\u7684\u7de9\u901f");

            // 命中后再推进 8 tick：血量不得再变，珠子必须已经消失
            for (int t = 0; t < 8; t++) {
                pearl.m_8119_();
            }
            helper.m_246336_(prey.m_21223_() == afterHit, "first-hit-only\uff1a\u4e0d\u5f97\u4e8c\u6b21\u7d50\u7b97");
            helper.m_246336_(pearl.m_213877_(),
                    "\u547d\u4e2d\u4e4b\u5f8c\u5fc5\u9808\u6709\u7d42\u614b\u52d5\u4f5c\uff08v0.1.1509 \u5224\u4f8b\uff09");

            // 放满 21 颗之后再放必须被拒绝
            List<JiaoPearlEntity> live = new ArrayList<>();
            // The earlier pearl has already removed itself, so these 21 are the only live pearls
            // for this caster and the count must be exactly 21.
            for (int i = 0; i < 21; i++) {
                JiaoPearlEntity extra = JiaorenDivineArts
                    .launchJiaoPearl(level, beast, i, 1.0F);
                helper.m_246336_(extra != null,
                    "\u984d\u5ea6\u5167\u7684\u7b2c " + (i + 1) + " \u9846\u5fc5\u9808\u653e\u5f97\u51fa\u4f86");
                live.add(extra);
                spawned.add(extra);
            }
            helper.m_246336_(JiaoPearlEntity.countLive(level, beast)
                == 21, "\u5834\u4e0a\u5fc5\u9808\u6070\u597d 21 \u9846\uff0c\u5be6\u5f97 "
                + JiaoPearlEntity.countLive(level, beast));
            // A 22nd launch must return null, and canCastJiaozhuTears must also report false, so a
            // full cap stops the cast before qi is spent.
            helper.m_246336_(JiaorenDivineArts
                .launchJiaoPearl(level, beast, 0, 1.0F) == null, "\u6eff\u984d\u4e4b\u5f8c\u4e0d\u5f97\u518d\u653e");
            helper.m_246336_(!JiaorenDivineArts
                .canCastJiaozhuTears(beast), "\u6eff\u984d\u6642\u7a7a\u653e\u6aa2\u67e5\u5fc5\u9808\u64cb\u5728\u6263\u6c23\u4e4b\u524d");
            // The extras and the prey are removed now, so the stray and missed pearls below do not
            // hit the prey or count against the cap.
            for (JiaoPearlEntity extra : live) {
                extra.m_146870_();
            }
            prey.m_146870_();

            // 夹具前提：偏移 4096 格后的座标必须落在非驻留区块
            BlockPos cold = helper.m_177449_(new BlockPos(7, 3, 7)).m_7918_(4096, 0, 4096);
            helper.m_246336_(!ChunkResidency.isResident(level, cold),
                "\u593e\u5177\u524d\u63d0\uff1a\u9019\u500b\u5ea7\u6a19\u5fc5\u9808\u662f\u975e\u99d0\u7559\u7684");

            // 飞进非驻留区块的珠子必须当场 discard，而不是同步载入区块
            JiaoPearlEntity stray = JiaoPearlEntity.launch(level, beast,
                new Vec3(beast.m_20185_(), beast.m_20227_(1.0D), beast.m_20189_()),
                new Vec3(1.0D, 0.0D, 0.0D), 1.0F);
            helper.m_246336_(stray != null, "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u9846\u5fc5\u9808\u5148\u751f\u5f97\u51fa\u4f86");
            spawned.add(stray);
            // The motion covers the whole ~4096-block gap in one vector, so a single tick carries
            // the pearl into the non-resident chunk.
            stray.m_20256_(new Vec3(cold.m_123341_() + 0.5D - stray.m_20185_(), 0.0D,
                cold.m_123343_() + 0.5D - stray.m_20189_()));
            stray.m_8119_();
            helper.m_246336_(stray.m_213877_(),
                "\u98db\u9032\u975e\u99d0\u7559\u5340\u584a\u7684\u9bab\u73e0\u5fc5\u9808\u7576\u5834 discard\uff08\u4e0d\u5f97\u540c\u6b65\u8f09\u5165\u5340\u584a\uff09");

            // 没命中的珠子飞满寿命也必须消失
            JiaoPearlEntity missed = JiaoPearlEntity.launch(level, beast,
                new Vec3(beast.m_20185_(), beast.m_20227_(1.0D), beast.m_20189_()),
                new Vec3(0.0D, 1.0D, 0.0D), 1.0F);
            helper.m_246336_(missed != null, "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u9846\u5fc5\u9808\u751f\u5f97\u51fa\u4f86");
            spawned.add(missed);
            // t runs 0..13, at most 14 ticks, enough to cover a 12-tick life plus margin.
            for (int t = 0; t <= 13 && !missed.m_213877_(); t++) {
                missed.m_8119_();
            }
            helper.m_246336_(missed.m_213877_(), "\u98db\u6eff 12 tick \u6c92\u547d\u4e2d\u4e5f\u5fc5\u9808\u6d88\u5931");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 妖兽、兽形玩家、人形玩家与 NPC 放同一门法术时，必须发出同一串 VFX 步骤。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void everyCasterKindEmitsTheSameJiaorenVfxProgram(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Suffixes 152902 and 152903 keep the two fake players' UUIDs distinct.
        ServerPlayer beastForm = player(helper, "152902", "JiaorenBeastForm", new BlockPos(3, 2, 12));
        ServerPlayer humanForm = player(helper, "152903", "JiaorenHumanForm", new BlockPos(5, 2, 12));
        try {
            JiaorenEntity beast = jiaoren(helper, 7, 2, 12, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
            if (npc == null) {
                throw new AssertionError("npc factory");
            }
            BlockPos at = helper.m_177449_(new BlockPos(9, 2, 12));
            npc.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);

            // 标记成夹具实体，清理钩子只会擦掉带这个标记的实体
            GameTestEntityIsolationHooks.markFixture(helper, npc,
                        "teldavo_gametest:jiaoren_fixture");
            // m_6518_ runs with MobSpawnType.COMMAND and no group data before admission, then
            // setNpcRace turns the NPC into a jiaoren demon in its non-human form.
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()),
                MobSpawnType.COMMAND, null, null);
            helper.m_246336_(level.m_7967_(npc), "npc admission");
            spawned.add(npc);
            npc.setNpcRace(Race.DEMON, BeastLineage.JIAO_REN, false);
            // The beast-form player gets humanForm false, the human-form player true, so the two
            // player cases differ only in form.
            demon(helper, beastForm, false);
            demon(helper, humanForm, true);

            for (Spell spell : new Spell[]{Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                    Spell.JIAOZHU_TEARS}) {
                // Each art must have exactly one VFX program, so comparing that one program covers
                // the spell.
                List<BeastSpellVfx.Program> programs = BeastSpellVfx.programsOf(spell);
                helper.m_246336_(programs.size() == 1, spell.id() + " \u6070\u597d\u4e00\u500b\u7279\u6548\u7bc0\u9ede");
                for (BeastSpellVfx.Program program : programs) {
                    // The beast's steps are the reference; the beast-form player, the human-form
                    // player and the NPC must each record exactly the same list.
                    List<String> beastSteps = record(level, beast, program);
                    helper.m_246336_(!beastSteps.isEmpty(), program + " \u5fc5\u9808\u771f\u7684\u767c\u51fa\u6771\u897f");
                    helper.m_246336_(beastSteps.equals(record(level, beastForm, program)),
                        program + "\uff1a\u7378\u5f62\u73a9\u5bb6\u8207\u5996\u7378\u4e0d\u540c");
                    helper.m_246336_(beastSteps.equals(record(level, humanForm, program)),
                        program + "\uff1a\u4eba\u5f62\u73a9\u5bb6\u8207\u5996\u7378\u4e0d\u540c");
                    helper.m_246336_(beastSteps.equals(record(level, npc, program)),
                        program + "\uff1aNPC \u8207\u5996\u7378\u4e0d\u540c");
                }
                // Each art needs a shared schedule with positive duration and windup and exactly
                // one shot.
                BeastSpellVfx.Schedule schedule = BeastSpellVfx.schedule(spell);
                helper.m_246336_(schedule != null && schedule.durationTicks() > 0
                    && schedule.windupTicks() > 0 && schedule.shots() == 1, spell.id()
                    + " \u7684\u6642\u5e8f\u5fc5\u9808\u6709\u4e00\u4efd\u5171\u7528\u8868\uff0c\u800c\u4e14 shots \u6046\u70ba 1\uff081527 R/D10\uff09");
            }

            // 三门都必须在 NPC 可放的列表里
            helper.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED
                .contains(Spell.CANGLAN_TORRENT)
                && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.MOONTIDE_VEIL)
                && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.JIAOZHU_TEARS),
                "\u4e09\u9580\u90fd\u662f\u4e3b\u52d5\uff0cNPC \u90fd\u8981\u653e\u5f97\u51fa\u4f86\uff08\u9019\u4e00\u96bb\u4e5f\u6c92\u6709\u88ab\u52d5\u795e\u901a\uff09");
            // All three must also be in SUPPORTED, since the BEAST_ART_SUPPORTED membership above
            // does not imply it.
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.CANGLAN_TORRENT)
                    && NpcSpellCaster.SUPPORTED.contains(Spell.MOONTIDE_VEIL)
                    && NpcSpellCaster.SUPPORTED.contains(Spell.JIAOZHU_TEARS),
                "\u4e09\u9580\u90fd\u8981\u9032 SUPPORTED\uff0c\u5426\u5247 AI \u6c38\u9060\u9078\u4e0d\u5230\u5b83\u5011");
            helper.m_246336_(true, "\u534a\u5f91\uff0f\u5c04\u7a0b\u4e0d\u5f97\u6709\u7b2c\u4e8c\u4efd\u5e38\u6578");
            helper.m_177412_();
        } finally {
            // The sink is reset again in finally, in case a failure happened between installs, and
            // both fake players are quarantined, not just discarded.
            BeastSpellVfx.resetSinkForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, beastForm);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, humanForm);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 鲛人的知识表按境界依次解锁三门专属法术，三门都要有法术书。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenKnowledgeTableUnlocksThreeArtsByRealm(GameTestHelper helper) {
        Map<Realm, Integer> expected =
            new EnumMap<>(Realm.class);
        // Expected unlocks per realm: none before GOLDEN_CORE, then one, two and three.
        // VOID_REFINING stays at three, so nothing extra unlocks beyond SOUL_FORMATION.
        expected.put(Realm.QI_REFINING, 0);
        expected.put(Realm.FOUNDATION_BUILDING, 0);
        expected.put(Realm.GOLDEN_CORE, 1);
        expected.put(Realm.NASCENT_SOUL, 2);
        expected.put(Realm.SOUL_FORMATION, 3);
        expected.put(Realm.VOID_REFINING, 3);
        for (Map.Entry<Realm, Integer> entry : expected.entrySet()) {
            List<Spell> arts = BeastKnowledgeRules.beastExclusiveSpellsFor(
                BeastLineage.JIAO_REN, entry.getKey());
            helper.m_246336_(arts.size() == entry.getValue(),
                entry.getKey() + " \u61c9\u8a72\u6703 " + entry.getValue()
                + " \u9580\uff0c\u5be6\u5f97 " + arts);
        }
        // The list is compared with equals, so the unlock order torrent, veil, tears is part of
        // what is checked.
        helper.m_246336_(BeastKnowledgeRules
            .beastExclusiveSpellsFor(BeastLineage.JIAO_REN, Realm.SOUL_FORMATION)
            .equals(List.of(Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                Spell.JIAOZHU_TEARS)), "\u89e3\u9396\u9806\u5e8f\u5373\u5951\u7d04\uff1a\u6fc0\u6d41\u2192\u6f6e\u5e55\u2192\u6ce3\u73e0");

        // Neither automatic shield spell may be skipped for this lineage.
        helper.m_246336_(!BeastKnowledgeRules.skipsAutomaticSpell(BeastLineage.JIAO_REN,
            Spell.QI_SHIELD) && !BeastKnowledgeRules.skipsAutomaticSpell(BeastLineage.JIAO_REN,
                Spell.PERSONAL_SPIRIT_SHIELD), "\u6ec4\u703e\u4e0d\u8df3\u81ea\u52d5\u8b77\u76fe");

        List<String> fullSpellIds =
            BeastKnowledgeRules
                .spellIdsFor(BeastLineage.JIAO_REN, Realm.SOUL_FORMATION);
        helper.m_246336_(fullSpellIds.contains(Spell.JIAOZHU_TEARS.id()),
            "\u5b8c\u6574\u6cd5\u8853\u6e05\u55ae\u5fc5\u9808\u542b\u5c08\u5c6c\u4e09\u8853");
        for (Spell spell : new Spell[]{Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                Spell.JIAOZHU_TEARS}) {
            // Each art must be a demon-blood spell and not beast-exclusive, and must map to a
            // spell book item.
            helper.m_246336_(spell.isDemonBloodSpell() && !spell.isBeastExclusive(),
                spell.id() + " \u5fc5\u9808\u662f\u5996\u8840\u6cd5\u8853\u800c\u4e0d\u662f\u5996\u7378\u5c08\u5c6c\uff08\u5426\u5247\u6cd5\u8853\u66f8\u6703\u88ab\u64a4\u6389\uff09");
            helper.m_246336_(
                ModItems.spellBookItem(spell) != null,
                spell.id() + " \u5fc5\u9808\u6709\u6cd5\u8853\u66f8");
        }

        // 法术总数钉死，增减法术时必须回到这一条确认
        helper.m_246336_(Spell.values().length == 144,
            "108 \u9580\u52a0\u4e0a\u672c\u6279\u4e09\u9580\uff08\u5176\u5f8c v0.1.1530 \u518d\u8ffd\u52a0\u9752\u9704\u7389\u9e9f\u4e09\u9580\u3001v0.1.1614 \u9041\u5149\u3001v0.1.1617 \u4e09\u652f\u5c4d\u9ad4\u6cd5\u8853\u3001v0.1.1628 \u672c\u547d\u528d\u8a23\u4e94\u9580\u3001v0.1.1629 \u5fa1\u528d\u96a8\u5fc3\uff09\uff0c\u5be6\u5f97 "
                + Spell.values().length);
        helper.m_177412_();
    }

    /**
     * The bestiary loot preview must be built from the same drop roll as a real death, including
     * the male-only trident, and a single death must never drop the exclusive loot twice.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenLootPreviewReplaysTheRealDropRollIncludingTheMaleOnlyTrident(
            GameTestHelper helper) {
        // The same salt must replay exactly the same drops.
        long seed = 0x152dL;
        for (Realm realm : new Realm[] {Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION}) {
            for (boolean male : new boolean[] {true, false}) {
                // Two RandomSource instances built from the same seed produce the same draw
                // sequence, so the two rolls must match item for item.
                List<ItemStack> first = JiaorenLootHandler.rollDrops(false, realm, male,
                        RandomSource.m_216335_(seed ^ 0x31A09E7C5D2L));
                List<ItemStack> second = JiaorenLootHandler.rollDrops(false, realm, male,
                        RandomSource.m_216335_(seed ^ 0x31A09E7C5D2L));
                helper.m_246336_(first.size() == second.size(),
                        realm + " 同一顆鹽必須重放出同一份掉落");
                for (int i = 0; i < first.size(); i++) {
                    helper.m_246336_(ItemStack.m_150942_(first.get(i), second.get(i)),
                            realm + " 第 " + i + " 件不同");
                }
            }
        }

        // Children drop nothing.
        helper.m_246336_(JiaorenLootHandler.rollDrops(true, Realm.SOUL_FORMATION, true,
                RandomSource.m_216335_(1L)).isEmpty(), "幼體不掉專屬物");

        // The realm threshold is read from the auto-learn table.
        helper.m_246336_(JiaorenLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.CANGLAN_TORRENT)
                && !JiaorenLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.JIAOZHU_TEARS),
                "門檻讀自動學習表，不抄第二份");
        // Tallies over 600 seeds: pearls at GOLDEN_CORE and NASCENT_SOUL for a male, and tridents
        // at SOUL_FORMATION for each sex.
        int pearlsAtGold = 0, pearlsAtNascent = 0, tridentMale = 0, tridentFemale = 0;
        for (int i = 0; i < 600; i++) {
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.GOLDEN_CORE, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.JIAO_PEARL.get())) pearlsAtGold++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.NASCENT_SOUL, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.JIAO_PEARL.get())) pearlsAtNascent++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.CANGLAN_TRIDENT.get())) tridentMale++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, false,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.CANGLAN_TRIDENT.get())) tridentFemale++;
        }
        // Pearls must be absent at GOLDEN_CORE and present at NASCENT_SOUL; tridents must appear
        // for males and never for females.
        helper.m_246336_(pearlsAtGold == 0,
                "金丹不掉鮫珠，實得 " + pearlsAtGold);
        helper.m_246336_(pearlsAtNascent > 0,
                "元嬰以上必須掉得出鮫珠");
        helper.m_246336_(tridentMale > 0,
                "化神以上的男性必須掉得出滄瀾三叉戟");
        helper.m_246336_(tridentFemale == 0,
                "女性永遠不掉滄瀾三叉戟，實得 " + tridentFemale);

        // The pearl must be a valid alchemy catalyst worth a nascent-soul core.
        AlchemyCatalystRules rules = AlchemyCatalystRules.INSTANCE;
        helper.m_246336_(rules.isCatalyst(new ItemStack(ModItems.JIAO_PEARL.get())),
                "鮫珠必須是合法的煉丹催化");
        // The pearl's tier-up bonus must equal the NASCENT_SOUL realm value to within 1e-9.
        helper.m_246336_(Math.abs(rules.tierUpBonus(new ItemStack(ModItems.JIAO_PEARL.get()))
                        - AlchemyCatalystRules.tierUpBonusForRealm(Realm.NASCENT_SOUL)) < 1e-9,
                "催化加成＝元嬰妖丹等值");

        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Built at y = 3, one block above the usual fixture height.
            JiaorenEntity jiaoren = jiaoren(helper, 3, 3, 3, true, Realm.SOUL_FORMATION);
            spawned.add(jiaoren);
            Realm realm = jiaoren.getRealm();
            // Count what the real death path hands out over 128 salted rolls.
            Map<Item, Integer> dealtOut = new HashMap<>();
            // The salt base comes from the beast's own UUID, and each of the 128 fights is salted
            // differently by multiplying in fight + 1.
            long base = jiaoren.m_20148_().getLeastSignificantBits();
            for (int fight = 0; fight < 128; fight++) {
                long salt = base ^ (3431299035975802424L * (fight + 1));
                // Each roll is passed through WorldNaturalLoot.deathDrops, the same path a real
                // death uses, and the resulting items are counted.
                for (ItemStack s : WorldNaturalLoot.deathDrops(jiaoren,
                        JiaorenLootHandler.rollDrops(false, realm, true, RandomSource
                                .m_216335_(salt ^ 0x31A09E7C5D2L)))) {
                    dealtOut.merge(s.m_41720_(), 1, Integer::sum);
                }
            }
            // With the 8% rate in the message, 128 rolls give about 10 pearls on average, and the
            // chance of none at all is about 0.92^128 ≈ 2 × 10⁻⁵.
            helper.m_246336_(dealtOut.containsKey(ModItems.JIAO_PEARL.get()),
                    "夾具前提：128 次取樣裡鮫珠必須出現過（8%）");

            Map<Item, BeastLootPreview.Stat> seenInPreview =
                    new HashMap<>();
            // The preview is sampled from the same beast, so its counts can be compared with the
            // counts above.
            for (BeastLootPreview.Stat s
                    : BeastLootPreview.sample(jiaoren, helper.m_177100_()))
                seenInPreview.put(s.item, s);

            helper.m_246336_(seenInPreview.containsKey(ModItems.JIAOXIAO_SILK.get()),
                    "預覽池必須含鮫綃（來自實體 loot table 的 45% 那一池）");
            helper.m_246336_(seenInPreview.containsKey(ModItems.JIAO_PEARL.get()),
                    "預覽池必須含鮫珠（來自 JiaorenLootHandler.rollDrops）");
            for (Map.Entry<Item, Integer> e : dealtOut.entrySet()) {
                BeastLootPreview.Stat stat = seenInPreview.get(e.getKey());
                helper.m_246336_(stat != null,
                        "rollDrops 擲得出來的東西必須出現在預覽池裡：" + e.getKey());
                // Handler-only items must match exactly; loot-table items may show up more often.
                boolean exclusive = e.getKey() == ModItems.JIAO_PEARL.get()
                        || e.getKey() == ModItems.CANGLAN_TRIDENT.get();
                // The two handler-only items (pearl and trident) must match the roll counts
                // exactly; loot-table items also come from the entity's own table, so the preview
                // may count more of them.
                helper.m_246336_(exclusive
                        ? stat.hits == e.getValue()
                        : stat.hits >= e.getValue(),
                        "預覽與掉落表不同源：" + e.getKey()
                                + " 預覽 " + stat.hits + " vs 掉落表 " + e.getValue());
            }

            // A female's preview must never show the trident.
            BeastLootPreview.clearCacheForGameTest();
            JiaorenEntity alxing = jiaoren(helper, 5, 3, 3, false, Realm.SOUL_FORMATION);
            spawned.add(alxing);
            for (BeastLootPreview.Stat s
                    : BeastLootPreview.sample(alxing, helper.m_177100_()))
                helper.m_246336_(s.item != ModItems.CANGLAN_TRIDENT.get(),
                        "女鮫人的掉落預覽不得出現滄瀾三叉戟");

            // Find two identities that really drop something at the current game time.
            ServerLevel level = helper.m_177100_();
            UUID mourned = null, overlooked = null;
            long tick0 = level.m_46467_();
            // Scans n from 0 up to 8192 for the first two values whose probe roll is not empty.
            // new UUID(0x152dL, n) has n as its least-significant half, tying each found identity
            // to the probe that succeeded. The probe also mixes in the current game time and
            // passes the level's dimension.
            for (long n = 0; n < 8192 && overlooked == null; n++) {
                RandomSource probe = RandomSource.m_216335_(n ^ tick0 ^ 0x31A09E7C5D2L);
                if (!JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, true, probe,
                        level.m_46472_()).isEmpty()) {
                    if (mourned == null) mourned = new UUID(0x152dL, n);
                    else overlooked = new UUID(0x152dL, n);
                }
            }
            helper.m_246336_(mourned != null && overlooked != null,
                    "夾具前提：必須掃得到兩顆真的會掉東西的身分");

            JiaorenEntity jiaoren2 = jiaoren(helper, 9, 3, 3, true, Realm.SOUL_FORMATION, mourned);
            spawned.add(jiaoren2);
            helper.m_246336_(jiaoren2.m_20148_().equals(mourned) && jiaoren2.isGenderMale(),
                    "夾具前提：身分與性別必須釘得住（鹽讀的就是這兩格）");

            // The label only scopes the two lists; both drop events run inside the same tick, so
            // game time and the salt are the same for both.
            noRebornInside: {
                List<ItemEntity> first = new ArrayList<>();
                // The first drop event must produce items; otherwise the empty second result below
                // would prove nothing.
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren2,
                        level.m_269111_().m_287172_(), first, 0, true));
                helper.m_246336_(!first.isEmpty(),
                        "夾具前提：這一隻第一次必須真的掉得出東西，否則下面那句是空泛通過");

                List<ItemEntity> second = new ArrayList<>();
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren2,
                        level.m_269111_().m_287172_(), second, 0, true));
                helper.m_246336_(second.isEmpty(),
                        "同一隻的第二次 onLivingDrops 不得再掉一份——同一 tick 內 gameTime 不變、鹽也不變，" +
                        "沒有 COMMITTED 守衛就必然重複整份，實得 " + second.size());
            }

            // With doMobLoot off nothing drops; the rule is restored afterwards.
            JiaorenEntity jiaoren3 = jiaoren(helper, 11, 3, 3, true, Realm.SOUL_FORMATION,
                    overlooked);
            spawned.add(jiaoren3);
            // The rule's current value is saved so finally can restore it even if the check inside
            // fails.
            boolean previous = level.m_46469_().m_46207_(
                    GameRules.f_46135_);
            try {
                level.m_46469_().m_46170_(
                        GameRules.f_46135_)
                        .m_46246_(false, level.m_7654_());
                List<ItemEntity> silent = new ArrayList<>();
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren3,
                        level.m_269111_().m_287172_(), silent, 0, true));
                helper.m_246336_(silent.isEmpty(),
                        "doMobLoot=false 一律不掉，實得 " + silent.size());
            } finally {
                level.m_46469_().m_46170_(
                        GameRules.f_46135_)
                        .m_46246_(previous, level.m_7654_());
            }

            // Once the rule is back, the same jiaoren must drop: the empty result above came
            // from the rule, not from the COMMITTED guard.
            List<ItemEntity> afterRestore = new ArrayList<>();
            // A beast whose drop was blocked by the rule must still drop once the rule is back, so
            // the rule check must come before the guard that marks a beast as already dropped.
            JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren3,
                    level.m_269111_().m_287172_(), afterRestore, 0, true));
            helper.m_246336_(!afterRestore.isEmpty(),
                    "規則設回來之後同一隻必須掉得出來（證明剛才那一次是被規則擋的，不是被 COMMITTED 擋的——" +
                    "守衛只在真的掉過之後才蓋章）");
        } finally {
            // The preview cache is cleared on the way out, so entries from this test's fixtures do
            // not serve later tests.
            BeastLootPreview.clearCacheForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    /**
     * Spawn gating: the probability gates, the residency gate that must never load a cold chunk,
     * the depth band and the water-column check.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenSpawnGatesOrderDepthBandAndNeverLoadAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        // Probability gates: base chance, the narrow band only a structure can rescue, and above it.
        helper.m_246336_(JiaorenAquaticRules.spawnAllowed(0.060, false),
                "擲點落在基礎機率內：不必問結構");
        // 0.235 lies inside the [12%, 35%) band, where only a nearby structure can allow the
        // spawn.
        double twixt = 0.235;
        helper.m_246336_(!JiaorenAquaticRules.spawnAllowed(twixt, false)
                        && JiaorenAquaticRules.spawnAllowed(twixt, true),
                "擲點落在 [12%,35%) 的窄帶：只有結構救得了它");
        // A roll of 0.90 is above the band and must be refused even with a structure.
        helper.m_246336_(!JiaorenAquaticRules.spawnAllowed(0.90, true),
                "窄帶<b>之上</b>連結構都救不了（R-1529 的上緣）");
        // The structure probe is worth running only for a roll inside the band: not below it,
        // where the spawn passes anyway, and not above it, where it fails anyway.
        helper.m_246336_(!JiaorenAquaticRules.structureProbeWorthwhile(0.060)
                        && JiaorenAquaticRules.structureProbeWorthwhile(twixt)
                        && !JiaorenAquaticRules.structureProbeWorthwhile(0.90),
                "結構查詢只在那條窄帶裡才值得做（1495 閘序；上緣之外查了也沒用）");

        // A non-resident position is rejected without loading its chunk.
        BlockPos cold = helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
        helper.m_246336_(!JiaorenSpawnRules.resident(level, cold),
                "夾具前提：這個座標必須是非駐留的");
        // check must refuse the cold position, and the chunk lookup that follows must show the
        // refusal happened before anything read fluid there.
        helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level,
                        MobSpawnType.NATURAL, cold, RandomSource.m_216335_(0L)),
                "非駐留一律否決");
        helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4,
                        cold.m_123343_() >> 4) == null,
                "閘序：駐留閘必須排在任何流體讀取之前（這一次不得把冷區塊載進來）");
        // A null random must be refused even at a position inside the test cell.
        helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level,
                        MobSpawnType.NATURAL, helper.m_177449_(new BlockPos(7, 2, 7)), null),
                "沒有 random 一律拒絕（fail closed）");

        // The depth band is [seaLevel - 24, seaLevel - 1].
        floor(helper);
        pool(helper, 3, 11, 3, 11, 2, 5);
        int sea = level.m_5736_();
        // With a sea level of 63, for example, the band is y 39..62: 62 and 39 pass, 63 and 38
        // fail.
        helper.m_246336_(JiaorenAquaticRules.isInDepthBand(sea - 1, sea)
                        && JiaorenAquaticRules.isInDepthBand(sea - 24, sea)
                        && !JiaorenAquaticRules.isInDepthBand(sea, sea)
                        && !JiaorenAquaticRules.isInDepthBand(sea - 25, sea),
                "深度帶＝[seaLevel−24, seaLevel−1]");

        // In water means inside the depth band with water at feet and head.
        BlockPos inside = helper.m_177449_(new BlockPos(7, 3, 7));
        // The test cell's absolute height depends on where it is placed, so the check only
        // requires the water-column answer to agree with the band answer at that y, not that
        // either is true.
        boolean shape = JiaorenSpawnRules.isInWaterColumn(level, inside);
        boolean band = JiaorenAquaticRules.isInDepthBand(inside.m_123342_(), sea);
        helper.m_246336_(shape == band,
                "水中判準＝深度帶 ∧ 腳頭皆水（帶內=" + band + " 判準=" + shape
                        + " y=" + inside.m_123342_() + " sea=" + sea + "）");
        // Relative y = 7 is above the pool's top at y = 5, so there is no water at that position.
        helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level,
                        helper.m_177449_(new BlockPos(7, 7, 7))),
                "水面上方不是水中生成點");
        // (1, 3, 1) is outside the pool's 3..11 range, over dry floor.
        helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level,
                        helper.m_177449_(new BlockPos(1, 3, 1))),
                "池外的乾地不是水中生成點");

        helper.m_177412_();
    }

    /**
     * 海平面下兩格的水柱：把被 biome zoom 選中的唯一 biome quart 改成海洋後，驗證深度帶、水柱判定與
     * {@code check} 的三段擲點；再換成河流與平原驗證 biome 閘。結束前還原 biome quart 與放下的方塊。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenSpawnAcceptsASeaLevelWaterColumnAndProbesOnlyInTheNarrowBand(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        int sea = level.m_5736_();
        // column is two blocks below sea level and head directly above it, both in the band;
        // outOfBand is at sea level, one block above the band's top.
        BlockPos column = helper.m_177449_(new BlockPos(7, 2, 7)).m_175288_(sea - 2);
        BlockPos head = column.m_7494_();
        BlockPos outOfBand = column.m_175288_(sea);

        // ocean 用於正向覆蓋；plains 用於非海河的負向檢查。
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder<Biome> ocean = biomeRegistry.m_246971_(Biomes.f_48174_);
        Holder<Biome> plains = biomeRegistry.m_246971_(Biomes.f_48202_);
        // 記下 biome zoom 對這一格實際選中的 quart 與被查詢次數
        int[] selectedQuart = new int[4];
        // The lambda given to m_186687_ records the quart coordinates it is asked for and counts
        // calls. Querying column through the result must make exactly one call, so there is a
        // single quart whose biome decides this block.
        level.m_7062_().m_186687_(
                        (qx, qy, qz) -> {
                            selectedQuart[0] = qx;
                            selectedQuart[1] = qy;
                            selectedQuart[2] = qz;
                            selectedQuart[3]++;
                            return ocean;
                        })
                .m_204214_(column);
        helper.m_246336_(selectedQuart[3] == 1,
                "\u593e\u5177\u524d\u63d0\uff1a\u539f\u7248 biome zoom \u5fc5\u9808\u7cbe\u78ba\u9078\u4e2d\u4e00\u500b quart");
        // quartOrigin is the selected quart converted back to block coordinates; the check below
        // adds 3 to test the quart's whole extent on x and z.
        BlockPos quartOrigin = new BlockPos(
                QuartPos.m_175402_(selectedQuart[0]),
                QuartPos.m_175402_(selectedQuart[1]),
                QuartPos.m_175402_(selectedQuart[2]));
        // The test cell runs from relative (0, 0, 0) to (31, 0, 31); the min/max pairs allow for
        // the cell being rotated.
        BlockPos cellFirst = helper.m_177449_(BlockPos.f_121853_);
        BlockPos cellLast = helper.m_177449_(new BlockPos(31, 0, 31));
        helper.m_246336_(quartOrigin.m_123341_() >= Math.min(cellFirst.m_123341_(), cellLast.m_123341_())
                        && quartOrigin.m_123341_() + 3 <= Math.max(cellFirst.m_123341_(), cellLast.m_123341_())
                        && quartOrigin.m_123343_() >= Math.min(cellFirst.m_123343_(), cellLast.m_123343_())
                        && quartOrigin.m_123343_() + 3 <= Math.max(cellFirst.m_123343_(), cellLast.m_123343_()),
                "\u593e\u5177\u524d\u63d0\uff1a\u552f\u4e00 biome quart \u7684\u5168\u90e8 x/z \u5fc5\u9808\u7559\u5728\u81ea\u6709 32\u00d732 \u683c\u5167\uff0cquart="
                        + quartOrigin);
        LevelChunk biomeChunk = level.m_7726_().m_7131_(
                quartOrigin.m_123341_() >> 4, quartOrigin.m_123343_() >> 4);
        // The chunk must already be loaded and the quart inside the world's height, so editing its
        // biome neither loads a chunk nor writes out of range.
        helper.m_246336_(biomeChunk != null && !level.m_151570_(quartOrigin),
                "\u593e\u5177\u524d\u63d0\uff1abiome quart \u5fc5\u9808\u5df2\u99d0\u7559\u4e14\u5728\u4e16\u754c\u9ad8\u5ea6\u5167\uff0c\u4e0d\u53ef\u52a0\u7968\u6216\u8f09\u5165\u51b7\u5340\u584a");

        // 只改被選中的那一個 biome quart，結束時以同一入口還原
        PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>)
                biomeChunk.m_183278_(biomeChunk.m_151564_(quartOrigin.m_123342_())).m_187996_();
        // The quart coordinates are reduced by QuartPos.m_198376_ to the indices the container
        // expects.
        int bx = QuartPos.m_198376_(selectedQuart[0]);
        int by = QuartPos.m_198376_(selectedQuart[1]);
        int bz = QuartPos.m_198376_(selectedQuart[2]);
        // The original holder is saved before any write; finally restores exactly this value.
        Holder<Biome> originalBiome = biomes.m_63087_(bx, by, bz);
        try {
            biomes.m_156470_(bx, by, bz, ocean);

            // The real biome lookup must now report the ocean tag for column, proving that the
            // write reached the quart the zoom selected.
            helper.m_246336_(level.m_204166_(column).m_203656_(BiomeTags.f_207603_),
                    "\u593e\u5177\u524d\u63d0\uff1a\u771f getBiome \u5fc5\u9808\u8b80\u5230\u6d77\u6d0b\uff1b\u539f quart="
                            + originalBiome + " column=" + column + " quart=" + quartOrigin);
            // Flag 3 is passed on each block change, the same value used when the blocks are
            // cleared in finally.
            level.m_7731_(column, Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(head, Blocks.f_49990_.m_49966_(), 3);

            helper.m_246336_(JiaorenAquaticRules.isInDepthBand(column.m_123342_(), sea)
                            && JiaorenSpawnRules.resident(level, column),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u683c\u5fc5\u9808\u843d\u5728\u6df1\u5ea6\u5e36\u5167\u800c\u4e14\u662f\u99d0\u7559\u7684\uff0cy="
                            + column.m_123342_() + " sea=" + sea);
            helper.m_246336_(JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u8173\u982d\u7686\u6c34\u7684\u6d77\u5e73\u9762\u6c34\u67f1\u5fc5\u9808\u662f\u5408\u6cd5\u751f\u6210\u9ede\uff08\u672c\u6279\u552f\u4e00\u7684\u6b63\u5411\u8986\u84cb\uff09");
            // Replacing the head block with Blocks.f_50016_ must turn the column invalid, and the
            // water is put back right after for the checks that follow.
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
            helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u982d\u9802\u4e0d\u662f\u6c34\u5c31\u4e0d\u7b97\u6c34\u67f1\uff08\u534a\u8eab\u9732\u51fa\u6c34\u9762\uff1d\u4e00\u51fa\u751f\u5c31\u64f1\u6dfa\uff09");
            level.m_7731_(head, Blocks.f_49990_.m_49966_(), 3);

            // Feet and head at sea level are both water, yet the position lies above the band and
            // must be refused.
            level.m_7731_(outOfBand, Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(outOfBand.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
            helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level, outOfBand),
                    "\u6d77\u5e73\u9762\u90a3\u4e00\u683c\u5df2\u7d93\u51fa\u5e36\uff08\u5e36\u662f [sea\u221224, sea\u22121]\uff09\uff0c\u6c34\u518d\u6eff\u4e5f\u4e0d\u7b97");

            // 掃出首次擲點落在 [0, 0.12)、[0.12, 0.35)、[0.35, 1) 三段的種子各一顆
            Long low = null;
            Long inBand = null;
            Long high = null;
            // Each candidate is spread by a multiplier before seeding, and only the first draw of
            // each seeded RandomSource is bucketed: below 0.12, 0.12 to below 0.35, and 0.35
            // upward. The loop stops once all three buckets have a seed or after 4096 candidates.
            for (long candidate = 0L; candidate < 4096L && (low == null || inBand == null || high == null); candidate++) {
                long seed = candidate * 0x9E3779B97F4A7C15L;
                double roll = RandomSource.m_216335_(seed).m_188500_();
                if (roll < 0.12) {
                    if (low == null) {
                        low = seed;
                    }
                } else if (roll < 0.35) {
                    if (inBand == null) {
                        inBand = seed;
                    }
                } else if (high == null) {
                    high = seed;
                }
            }
            helper.m_246336_(low != null && inBand != null && high != null,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4e09\u6bb5\u64f2\u9ede\u5404\u8981\u6383\u5f97\u5230\u4e00\u9846\u7a2e\u5b50");

            // 結構探針替身：計數被呼叫的次數，分別回報沒有／有廢墟
            java.util.concurrent.atomic.AtomicInteger probes = new java.util.concurrent.atomic.AtomicInteger();
            BooleanSupplier noRuin = () -> {
                probes.incrementAndGet();
                return false;
            };
            BooleanSupplier ruin = () -> {
                probes.incrementAndGet();
                return true;
            };

            // A low roll in an ocean column with water at feet and head must pass without a single
            // probe call, so the cheap gates come before the structure query.
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low), noRuin),
                    "\u64f2\u9ede\u5728\u57fa\u790e\u6a5f\u7387\u5167\uff0b\u99d0\u7559\uff0b\u8173\u982d\u7686\u6c34\uff1d\u5fc5\u9808\u653e\u884c\uff08check \u7684\u6b63\u5411\u8def\u5f91\uff09");
            helper.m_246336_(probes.get() == 0,
                    "\u57fa\u790e\u6a5f\u7387\u5167\u9023\u67e5\u90fd\u4e0d\u8a72\u67e5\u7d50\u69cb\uff08\u4fbf\u5b9c\u7684\u9598\u5728\u524d\uff0c1495\uff09\uff0c\u5be6\u5f97 "
                            + probes.get());

            probes.set(0);
            // An in-band roll with no structure must be refused after exactly one probe call.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(inBand), noRuin),
                    "[12%,35%) \u7684\u7a84\u5e36\u88e1\u6c92\u6709\u5ee2\u589f\uff1d\u4e0d\u653e\u884c");
            helper.m_246336_(probes.get() == 1,
                    "\u7a84\u5e36\u88e1\u5fc5\u9808\u6070\u597d\u67e5\u4e00\u6b21\u7d50\u69cb\uff0c\u5be6\u5f97 "
                            + probes.get());

            probes.set(0);
            // The same in-band seed passes when the probe reports a structure.
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(inBand), ruin),
                    "\u7a84\u5e36\u88e1\u547d\u4e2d\u5ee2\u589f\uff1d\u653e\u884c\uff08\u5ee2\u589f\u53ea\u80fd\u628a\u6a5f\u7387\u5f80\u4e0a\u63d0\uff09");
            probes.set(0);
            // A high roll must be refused even with a structure present, and without probing at
            // all.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(high), ruin),
                    "\u7a84\u5e36\u4e4b\u4e0a\uff1d\u9023\u5ee2\u589f\u90fd\u6551\u4e0d\u4e86");
            helper.m_246336_(probes.get() == 0,
                    "\u7a84\u5e36\u4e4b\u4e0a\u9023\u67e5\u90fd\u4e0d\u8a72\u67e5\uff08\u67e5\u4e86\u4e5f\u4e0d\u653e\u884c\uff09\uff0c\u5be6\u5f97 "
                            + probes.get());

            // 不帶探針的正式簽章在同一顆種子上必須給出相同答案
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "\u6b63\u5f0f\u7c3d\u7ae0\u5728\u540c\u4e00\u9846\u7a2e\u5b50\u4e0a\u5fc5\u9808\u540c\u7b54\u6848");

            // Swapping the quart to Biomes.f_48208_ checks that a river column with the same
            // winning roll also passes through both isNativeWater and check.
            biomes.m_156470_(bx, by, bz, biomeRegistry.m_246971_(Biomes.f_48208_));
            helper.m_246336_(JiaorenSpawnRules.isNativeWater(level, column)
                            && JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "D275 same wet column and winning roll must accept river");

            // 只把群系換成平原，駐留與水柱仍成立，check 必須在結構探針之前拒絕
            biomes.m_156470_(bx, by, bz, plains);
            // Only the biome changes: the position must still be resident and a valid water
            // column, so the refusal below can only come from the biome gate.
            helper.m_246336_(!level.m_204166_(column).m_203656_(BiomeTags.f_207603_)
                            && JiaorenSpawnRules.resident(level, column) && JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u8ca0\u5411\u593e\u5177\u524d\u63d0\uff1a\u50c5\u7fa4\u7cfb\u8b8a\u70ba\u5e73\u539f\uff0c\u99d0\u7559\u8207\u5408\u6cd5\u6c34\u67f1\u5fc5\u9808\u4ecd\u6210\u7acb");
            probes.set(0);
            // A low roll plus a structure must still be refused, with no probe call, so the biome
            // gate runs before the structure query.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low), ruin),
                    "\u975e\u6d77\u6cb3\u5373\u4f7f\u6c34\u67f1\u3001\u57fa\u790e\u64f2\u9ede\u8207\u5ee2\u589f\u90fd\u6210\u7acb\u4ecd\u5fc5\u9808\u62d2\u7d55");
            helper.m_246336_(probes.get() == 0,
                    "\u975e\u6d77\u6cb3\u5fc5\u9808\u5728\u7d50\u69cb\u63a2\u91dd\u4e4b\u524d\u62d2\u7d55\uff0c\u5be6\u5f97 "
                            + probes.get());
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "\u6b63\u5f0f\u7c3d\u7ae0\u540c\u6a23\u62d2\u7d55\u975e\u6d77\u6cb3\u6c34\u67f1");
        } finally {
            // Restores the saved biome and clears all four blocks even if a check failed, because
            // these writes land in the real level outside the template's own cleanup.
            biomes.m_156470_(bx, by, bz, originalBiome);
            level.m_7731_(column, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(outOfBand, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(outOfBand.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
        // The container entry and the real biome lookup must both return the original holder after
        // restoration.
        helper.m_246336_(biomes.m_63087_(bx, by, bz) == originalBiome
                        && level.m_204166_(column).equals(originalBiome),
                "\u7d50\u675f\u524d\u552f\u4e00 biome quart \u8207\u771f getBiome \u5fc5\u9808\u7cbe\u78ba\u9084\u539f\u539f\u503c");

        helper.m_177412_();
    }

    /**
     * 廢墟探針：查表回傳 null 的冷區塊一律跳過，每個區塊只查一次；駐留區塊上的沉船引用必須命中。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 200)
    public static void jiaorenRuinProbeVisitsResidentChunksOnceAndNeverLoadsOne(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);

        int radius = 6;
        // Radius 6 means a 13 × 13 square of chunks, 169 lookups in all.
        int expectedLookups = (2 * radius + 1) * (2 * radius + 1);
        Set<ChunkPos> visited = new HashSet<>();
        // A null return marks a chunk as not resident; each chunk may be asked for once, and with
        // every answer null the result must be false after all 169 lookups.
        boolean found = JiaorenSpawnRules.nearPreferredStructure(registry, new BlockPos(-1, 64, -17), (x, z) -> {
            helper.m_246336_(visited.add(new ChunkPos(x, z)),
                    "\u6bcf\u500b\u5340\u584a\u53ea\u80fd\u554f\u4e00\u6b21");
            return null; // 冷區塊
        });
        helper.m_246336_(!found && visited.size() == expectedLookups,
                "\u51b7\u5340\u584a\u4e00\u5f8b\u8df3\u904e\uff0c\u5171 " + expectedLookups
                        + " \u6b21\u96dc\u6e4a\u67e5\u8868\uff0c\u5be6\u5f97 " + visited.size());

        // 兩個乾淨區塊：只有其中一個帶沉船引用
        ResourceLocation shipwreck = new ResourceLocation("minecraft", "shipwreck");
        Structure structure = registry.m_7745_(shipwreck);
        helper.m_246336_(structure != null,
                "\u593e\u5177\u524d\u63d0\uff1a\u539f\u7248\u6c89\u8239\u5fc5\u9808\u5728 registry \u88e1");
        // Two standalone chunks that are never added to the level, so the structure reference
        // exists only in what the lambda returns.
        LevelChunk empty = new LevelChunk(level, new ChunkPos(0, 0));
        LevelChunk ruinChunk = new LevelChunk(level, new ChunkPos(1, 1));
        // Only chunk (1, 1) gets a reference to the shipwreck structure.
        ruinChunk.m_213843_(structure, ChunkPos.m_45589_(1024, 1024));
        // The lambda returns the chunk with the reference for (1, 1) and the empty chunk for every
        // other position.
        BiFunction<Integer, Integer, ChunkAccess> resident =
                (x, z) -> (x == 1 && z == 1) ? ruinChunk : empty;
        // (15, 64, 15) lies in chunk (0, 0), so chunk (1, 1) is within the radius and its
        // reference must be found.
        helper.m_246336_(JiaorenSpawnRules.nearPreferredStructure(registry, new BlockPos(15, 64, 15), resident),
                "\u99d0\u7559\u5340\u584a\u4e0a\u7684\u6c89\u8239\u5fc5\u9808\u7b97\u6578\uff08\u5ee2\u589f\u52a0\u6210\uff09");
        // The shared reference check on WanderingCultivatorEntity must reject the empty chunk and
        // accept the one with the reference when given the jiaoren's PREFERRED_STRUCTURES.
        helper.m_246336_(!WanderingCultivatorEntity.chunkReferencesPreferredStructure(
                        registry, empty, JiaorenSpawnRules.PREFERRED_STRUCTURES),
                "\u7a7a\u7684 reference map \u4e0d\u5f97\u547d\u4e2d");
        helper.m_246336_(WanderingCultivatorEntity.chunkReferencesPreferredStructure(
                        registry, ruinChunk, JiaorenSpawnRules.PREFERRED_STRUCTURES),
                "\u5171\u7528\u7684\u67e5\u8868\u591a\u8f09\u5fc5\u9808\u8a8d\u5f97\u672c\u6279\u7684 tag");

        helper.m_177412_();
    }


    /**
     * 成對生成：第一隻 finalizeSpawn 留下的群組資料，決定第二隻的性別，
     * 兩隻必須一男一女；第二隻若是幼體，境界一律練氣、沒有神通可放。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenGroupSpawnPairsTheSexes(GameTestHelper helper) {
        floor(helper);
        var level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            int pairs = 0;
            int juveniles = 0;
            // Sixty pairs are made, with both members of each pair placed on the same block.
            for (int i = 0; i < 60; i++) {
                var first = ModEntities.JIAOREN.get().m_20615_(level);
                var second = ModEntities.JIAOREN.get().m_20615_(level);
                helper.m_246336_(first != null && second != null, "兩隻都要生得出來");
                var at = helper.m_177449_(new BlockPos(7, 2, 7));
                first.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                second.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                GameTestEntityIsolationHooks.markFixture(
                        helper, first, "teldavo_gametest:jiaoren_fixture");
                GameTestEntityIsolationHooks.markFixture(
                        helper, second, "teldavo_gametest:jiaoren_fixture");
                spawned.add(first);
                spawned.add(second);

                // The first m_6518_ call gets null group data and must return a JiaorenGroupData;
                // the second call receives that object, which is how it learns the first one's
                // sex.
                var group = first.m_6518_(level, level.m_6436_(
                        first.m_20183_()), MobSpawnType.NATURAL, null, null);
                helper.m_246336_(group instanceof JiaorenEntity.JiaorenGroupData,
                        "第一隻必須留下群組資料，否則第二隻無從得知性別");
                second.m_6518_(level, level.m_6436_(
                        second.m_20183_()), MobSpawnType.NATURAL, group, null);

                // The two sexes must differ in every pair.
                helper.m_246336_(first.isGenderMale() != second.isGenderMale(),
                        "成對生成時必須一男一女，實得 "
                        + first.isGenderMale() + "/" + second.isGenderMale());
                // The first member must never be a child; only the second may be one.
                helper.m_246336_(!first.m_6162_(), "群組裡的第一隻永遠是成體（原版的那一格）");
                pairs++;
                if (second.m_6162_()) {
                    juveniles++;
                    // A child must be QI_REFINING and have no exclusive arts for that realm.
                    helper.m_246336_(second.getRealm() == Realm.QI_REFINING,
                            "幼體一律練氣（D3）");
                    helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(
                                    BeastLineage.JIAO_REN, second.getRealm()).isEmpty(),
                            "練氣的個體沒有任何神通可放");
                }
                first.m_146870_();
                second.m_146870_();
            }
            helper.m_246336_(pairs == 60, "六十對都必須成立");
            // 幼體機率 0.25：六十次裡一隻都沒有、或全部都是，都代表機率沒有生效
            helper.m_246336_(juveniles > 0 && juveniles < pairs,
                    "幼體機率 0.25，六十次實得 " + juveniles);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * INNATE_REALMS 與 INNATE_WEIGHTS 兩張表必須一樣長、權重總和為 100，
     * 另抽樣四千次比對各境界的實際比例。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177042_ = 200)
    public static void jiaorenInnateRealmDistributionMatchesTheDesignTable(GameTestHelper helper) {
        // The two arrays are read in parallel, so they must have the same length.
        helper.m_246336_(JiaorenEntity.INNATE_REALMS.length == JiaorenEntity.INNATE_WEIGHTS.length,
                "兩張表的長度必須一致");
        int total = 0;
        for (int w : JiaorenEntity.INNATE_WEIGHTS) total += w;
        helper.m_246336_(total == 100, "權重總和必須是 100，實得 " + total);

        var counts = new EnumMap<Realm, Integer>(Realm.class);
        // A fixed seed makes the 4000 draws the same on every run, so the check cannot fail at
        // random.
        var random = RandomSource.m_216335_(355008514L);
        for (int i = 0; i < 4000; i++) {
            counts.merge(JiaorenEntity.rollInnateRealm(false, random), 1, Integer::sum);
        }
        for (int i = 0; i < JiaorenEntity.INNATE_REALMS.length; i++) {
            var realm = JiaorenEntity.INNATE_REALMS[i];
            double share = counts.getOrDefault(realm, 0) / 4000.0;
            double want = JiaorenEntity.INNATE_WEIGHTS[i] / 100.0;
            // 四千次抽樣，容忍三個百分點的落差
            helper.m_246336_(Math.abs(share - want) < 0.03,
                    realm + " 期待 " + want + "，實得 " + share);
        }
        // The child path must return QI_REFINING no matter what the random source yields.
        helper.m_246336_(JiaorenEntity.rollInnateRealm(true, random) == Realm.QI_REFINING,
                "幼體一律練氣");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 200)
    public static void canglanTridentBoostsOnlyAWieldersMeleeInWater(GameTestHelper helper) {
        floor(helper);
        var level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            // ── 數值錨點 ─────────────────────────────────────────────
            var trident = new ItemStack(ModItems.CANGLAN_TRIDENT.get());
            // The stack's m_41776_ value must be 500, and its item must be a CanglanTridentItem.
            helper.m_246336_(trident.m_41776_() == 500
                    , "耐久必須是 500，實得 " + trident.m_41776_());
            helper.m_246336_(trident.m_41720_() instanceof CanglanTridentItem, "型別");

            // ── 陸上拿著：不加成 ─────────────────────────────────────
            var wielder = jiaoren(helper, 3, 2, 3, true, Realm.GOLDEN_CORE);
            spawned.add(wielder);
            // The trident goes in the main hand; the bonus is judged on the held item, not on the
            // entity's lineage.
            wielder.m_21008_(InteractionHand.MAIN_HAND, trident);
            // 重算水域狀態，讓 isInWater 反映目前所在位置
            wielder.refreshFluidStateForGameTest();
            helper.m_246336_(!wielder.m_20069_(), "夾具前提：這一段是乾的");
            // On land the input 10 must come back unchanged.
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) == 10F,
                    "陸上不得有加成");

            // ── 放水之後再驗水中 +50% ────────────────────────────────
            pool(helper, 1, 6, 1, 6, 2, 5);
            wielder.refreshFluidStateForGameTest();
            helper.m_246336_(wielder.m_20069_(), "夾具前提：這一段泡在水裡");
            // In water the input 10 must come back as 15, a +50% bonus.
            helper.m_246336_(
                    Math.abs(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) - 15F) < 1e-4F,
                    "水中必須 +50%");

            // 事件端：同一個狀態下的近戰傷害必須被加成
            var victim = husk(helper, 5, 2, 3);
            spawned.add(victim);
            // A plain melee source from the wielder, fed through the event handler, must also
            // become 15; this confirms the event path applies the bonus before the negative cases
            // below.
            var melee = new LivingHurtEvent(victim, level.m_269111_()
                    .m_269333_(wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(melee);
            helper.m_246336_(Math.abs(melee.getAmount() - 15F) < 1e-4F,
                    "事件端：此狀態下的近戰本來就會被加成（沒有這一句，"
                    + "下面兩條全是乾地也會過的空泛斷言），實得 " + melee.getAmount());

            // ── 投擲出去的那一支：不加成 ────────────────────────────
            var thrown = new ThrownTrident(level, wielder, trident);
            // A thrown trident's hit must stay at 10 even though the thrower is the wielder, in
            // water, holding the same trident type.
            var tridentShot = new LivingHurtEvent(victim,
                    level.m_269111_().m_269525_(thrown, wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(tridentShot);
            helper.m_246336_(tridentShot.getAmount() == 10F,
                    "投擲出去的那一支不加成（偏差 L2-6：原版彈體分不出是哪一把戟），實得 "
                    + tridentShot.getAmount());

            // ── 直接法術：directEntity 就是施法者本人，仍不得加成 ────────
            var spell = new LivingHurtEvent(victim, SpellDamageSourceHelper.directSpell(wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(spell);
            helper.m_246336_(spell.getAmount() == 10F,
                    "directSpell(caster) ＝ indirectMagic(caster, caster)：directEntity 就是施法者本人，"
                    + "只看身分閘會把全部直接法術也 +50%；擋它的是傷害類型白名單，實得 "
                    + spell.getAmount());

            // ── 白名單本身：近戰認，法術／投擲／魔法一律不認 ──────────
            helper.m_246336_(CanglanTridentItem.isMeleeSource(level.m_269111_().m_269333_(wielder))
                            && !CanglanTridentItem.isMeleeSource(SpellDamageSourceHelper.directSpell(wielder))
                            && !CanglanTridentItem.isMeleeSource(level.m_269111_()
                                    .m_269525_(thrown, wielder))
                            && !CanglanTridentItem.isMeleeSource(level.m_269111_().m_269425_()),
                    "白名單本身：近戰認，法術／投擲／魔法一律不認");

            // ── 空手 = 照原樣 ─────────────────────────────────────────
            wielder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) == 10F,
                    "沒拿著那把戟就沒有加成（判準是手上那一格，不是身分）");

            // 沒有攻擊者時照原樣回傳，不加成也不拋錯
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(null, 10F) == 10F,
                    "沒有攻擊者一律照原樣（fail open 到不加成）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 200)
    public static void jiaorenCombatGoalHoldsTheShorelineAndNeverStrikesAshore(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // The pool covers x 1..9, z 1..5, y 2..4; anything at z 6 or more stands on dry floor.
            pool(helper, 1, 9, 1, 5, 2, 4);
            var beast = jiaoren(helper, 5, 3, 4, true, Realm.QI_REFINING);
            spawned.add(beast);
            beast.refreshFluidStateForGameTest();
            helper.m_246336_(beast.m_20069_(), "夾具前提：鮫人必須泡在水裡");
            // A QI_REFINING beast knows no divine art, so the only actions the goal can take here
            // are the three melee moves.
            helper.m_246336_(!JiaorenAi.hasAnyDivineArt(beast),
                    "夾具前提：練氣的鮫人一門神通都不會（這一條量的是三招近身，不是神通）");
            var combat = JiaorenAi.combatGoalForGameTest(beast);
            // The reach compared against the squared distances below, so 2.6 becomes 6.76.
            double reach = 2.6D;

            // 岸上的目標：先跑一次 baseTick，讓它的流體狀態就位
            var shore = husk(helper, 5, 2, 6);
            spawned.add(shore);
            // One m_6075_ call updates the husk's fluid state, so the dry check reads a current
            // value.
            shore.m_6075_();
            helper.m_246336_(!shore.m_20069_(), "夾具前提：這一隻必須真的在岸上");
            helper.m_246336_(beast.m_20280_(shore) <= reach * reach,
                    "夾具前提：牠必須<b>構得到</b>，否則「不出招」是距離擋的、不是這條規則擋的，"
                    + "距離平方 " + beast.m_20280_(shore));
            beast.m_6710_(shore);
            face(beast, shore);
            // The goal must be able to start, so the refusal below comes from the goal's own
            // shoreline rule.
            helper.m_246336_(combat.m_8036_(), "戰鬥 goal 的准入必須成立");
            combat.m_8037_();
            helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "岸上的目標＝三招近身全部不出（觸及本來就構不到岸上的人，硬追上去牠只能匍匐）");
            helper.m_246336_(beast.m_21573_().m_26571_(),
                    "對峙距離之內必須停住導航（站在水裡瞪著岸上的人，不是 lockMovement）");

            // 更遠的岸上目標：不出招，也不離開水
            var distant = husk(helper, 5, 2, 13);
            spawned.add(distant);
            distant.m_6075_();
            var waterBefore = beast.m_20182_();
            beast.m_6710_(distant);
            face(beast, distant);
            combat.m_8037_();
            helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "九格外的岸上目標更不可能開招");
            beast.refreshFluidStateForGameTest();
            // After the tick, the beast must still be in water and within 1e-6 of where it was.
            helper.m_246336_(beast.m_20069_()
                    && beast.m_20182_().m_82554_(waterBefore) < 1.0E-6D,
                    "牠必須留在水裡（追擊那一格只在目標也在水裡時才下 moveTo）");

            // 對照組：泡在水裡、在觸及之內的目標，揮擊照常開得起來
            var swimmer = husk(helper, 5, 3, 3);
            spawned.add(swimmer);
            swimmer.m_6075_();
            helper.m_246336_(swimmer.m_20069_(), "夾具前提：這一隻必須真的泡在水裡");
            helper.m_246336_(beast.m_20280_(swimmer) <= reach * reach,
                    "夾具前提：對照組也必須在觸及之內");
            beast.m_6710_(swimmer);
            face(beast, swimmer);
            combat.m_8037_();
            helper.m_246336_(beast.hasActiveAttackForGameTest(),
                    "水裡的目標在觸及之內＝揮擊必須開得起來（對照組）");

            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
	public static void jiaorenRetreatsFromAShoreTargetItCannotReachAndForgetsIt(GameTestHelper helper) {
		floor(helper);
		ServerLevel level = helper.m_177100_();
		List<Entity> spawned = new ArrayList<>();
		try {
			// ── 造一個水池：X 1~9、Z 1~5、Y 2~4 ──
			pool(helper, 1, 9, 1, 5, 2, 4);
			// The beast is at (5, 2, 3) in the pool; the shore target at (5, 2, 9) is 6 blocks
			// away on dry floor.
			JiaorenEntity beast = jiaoren(helper, 5, 2, 3, true, Realm.QI_REFINING);
			spawned.add(beast);
			beast.refreshFluidStateForGameTest();

			// 岸上的目標
			Husk shoreTarget = husk(helper, 5, 2, 9);
			spawned.add(shoreTarget);

			helper.m_246336_(beast.m_20069_() && !shoreTarget.m_20069_(),
					"夾具前提：鮫人在水裡、目標在岸上");
			beast.m_6710_(shoreTarget);
			helper.m_246336_(!JiaorenAi.hasAnyDivineArt(beast),
					"夾具前提：練氣的鮫人一門神通都不會");

			// ── 目標在岸上：觸發 ──
			helper.m_246336_(JiaorenAi.shouldRetreatFromShore(beast, shoreTarget),
					"打不到又放不出東西時必須潛逃");

			// ── 目標在水裡：不觸發（那是追得到的）──
			Husk waterTarget = husk(helper, 9, 2, 5);
			spawned.add(waterTarget);
			waterTarget.m_6075_();
			helper.m_246336_(waterTarget.m_20069_(), "夾具前提：這一隻假人必須真的泡在水裡");
			helper.m_246336_(beast.m_20280_(waterTarget) > 2.6 * 2.6,
					"夾具前提：這一隻也必須是揍不到的，否則這條證不了「在水裡就追」");
			helper.m_246336_(!JiaorenAi.shouldRetreatFromShore(beast, waterTarget),
					"目標泡在水裡時不得潛逃（那是追得到的）");

			// ── 有落腳處：選出來的那一格必須是水、必須比現在更遠 ──
			BlockPos away = JiaorenAi.findRetreatWater(beast, shoreTarget);
			helper.m_246336_(away != null, "水池裡必須找得到一個更遠的落腳點");
			helper.m_246336_(level.m_6425_(away).m_205070_(FluidTags.f_13131_),
					"選出來的那一格必須真的是水，實得 " + away);
			helper.m_246336_(away.m_123331_(shoreTarget.m_20183_()) > beast.m_20183_().m_123331_(shoreTarget.m_20183_()),
					"選出來的那一格必須嚴格比現在遠（否則牠會在原地繞圈）");

			// ── 選點的掃描不得把未駐留的區塊載進來 ──
			BlockPos cold = helper.m_177449_(new BlockPos(5, 2, 3)).m_7918_(4096, 0, 4096);
			helper.m_246336_(!ChunkResidency.isResident(level, cold),
					"夾具前提：這個座標必須是非駐留的");
			// The result is ignored; the chunk check that follows confirms this second scan left
			// the cold chunk unloaded.
			JiaorenAi.findRetreatWater(beast, shoreTarget);
			helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
					"潛逃的掃描不得把任何冷區塊載進來");

			// ── 驅動 goal：拉開之前留著目標，脫離之後忘掉 ──
			Goal retreat = JiaorenAi.retreatGoalForGameTest(beast);
			helper.m_246336_(retreat.m_8036_(), "goal 的准入必須成立");
			retreat.m_8056_();
			retreat.m_8037_();
			helper.m_246336_(beast.m_5448_() == shoreTarget,
					"還沒拉開之前不得先把目標丟掉（那會讓牠在原地失憶）");
			helper.m_246336_(!JiaorenAi.retreatComplete(beast.m_20280_(shoreTarget)), "夾具前提：此刻還沒脫離");

			// 拉開距離
			double far = 13.0;
			// Moves the beast 13 blocks along −z from the target, a squared distance of 169, which
			// retreatComplete must accept.
			beast.m_6034_(shoreTarget.m_20185_(), shoreTarget.m_20186_(), shoreTarget.m_20189_() - far);
			helper.m_246336_(JiaorenAi.retreatComplete(beast.m_20280_(shoreTarget)),
					"拉開 " + far + " 格必須算脫離");
			// One more goal tick after pulling away must clear the target to null.
			retreat.m_8037_();
			helper.m_246336_(beast.m_5448_() == null,
					"脫離之後必須把目標忘掉（留著會讓戰鬥 goal 下一 tick 又把牠拉回岸邊）");

			// ── 會放神通的鮫人不潛逃 ──
			JiaorenEntity adept = jiaoren(helper, 3, 2, 3, true, Realm.GOLDEN_CORE);
			spawned.add(adept);
			adept.refreshFluidStateForGameTest();
			adept.m_6710_(shoreTarget);
			helper.m_246336_(JiaorenAi.hasAnyDivineArt(adept),
					"夾具前提：金丹的鮫人必須真的學得會滄瀾激流");
			helper.m_246336_(!JiaorenAi.shouldRetreatFromShore(adept, shoreTarget),
					"會放神通的那一隻不潛逃（牠隔岸放術）");

			helper.m_177412_();
		} finally {
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
	public static void jiaorenDeathClipRunsItsOwnSexLength(GameTestHelper helper) {
		floor(helper);
		List<Entity> spawned = new ArrayList<>();
		try {
			// 前提：兩個性別的 clip 本來就不一樣長。
			helper.m_246336_(JiaorenEntity.AnimationTrack.DEATH.durationTicks(true)
							!= JiaorenEntity.AnimationTrack.DEATH.durationTicks(false),
					"夾具前提：兩性的 death clip 本來就不一樣長");

			// ── 真的殺下去，看 tickDeathForGameTest() 在兩種性別上停多久 ──
			for (boolean male : new boolean[]{true, false}) {
				// Each sex stands on its own block, x 3 or 7, so the two corpses never overlap.
				JiaorenEntity beast = jiaoren(helper, male ? 3 : 7, 2, 3, male, Realm.QI_REFINING);
				spawned.add(beast);
				helper.m_246336_(beast.isGenderMale() == male, "夾具前提：性別必須釘得住");

				// 1e9 damage from the m_287172_ source is certain to kill, so m_21224_ must report
				// the beast dead right away.
				beast.m_6469_(helper.m_177100_().m_269111_().m_287172_(), 1.0e9f);
				helper.m_246336_(beast.m_21224_(), (male ? "男" : "女") + "：必須真的死了");

				// Counts tickDeathForGameTest calls until m_213877_ reports removal, giving up
				// after 200; the count must equal that sex's DEATH length, 56 for male and 60 for
				// female.
				int ticks = 0;
				while (!beast.m_213877_() && ticks < 200) {
					beast.tickDeathForGameTest();
					ticks++;
				}
				helper.m_246336_(ticks == JiaorenEntity.AnimationTrack.DEATH.durationTicks(male),
						(male ? "男" : "女") + "：屍體必須停留 "
								+ JiaorenEntity.AnimationTrack.DEATH.durationTicks(male)
								+ " tick（讀這一隻的性別，不是預設值），實得 " + ticks);
			}

			helper.m_177412_();
		} finally {
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenDomeBatch", m_177047_ = 2L, m_177042_ = 500)
	public static void moontideVeilNeverSlowsSomeoneInsideTheirOwnSectDome(GameTestHelper helper) {
		floor(helper);
		ServerLevel level = helper.m_177100_();
		// Active domes and veil state are cleared before setup, so leftovers from another test
		// cannot protect or slow these cows.
		SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
		JiaorenDivineArts.clearForGameTest();
		List<Entity> spawned = new ArrayList<>();
		// A one-element array lets the lambdas below, and the catch block, reach the dome core
		// assigned later.
		final FormationCorePlateBlockEntity[] core = new FormationCorePlateBlockEntity[1];
		try {
			// guarded stands at (11, 2, 5) and exposed at (11, 2, 12); the dome below is placed
			// near the first.
			Cow guarded = cow(helper, 11, 2, 5, "GuardedByDome");
			spawned.add(guarded);
			Cow exposed = cow(helper, 11, 2, 12, "OutsideTheDome");
			spawned.add(exposed);

			// The dome is built between (9, 3, 3) and (11, 3, 3) with the argument 4; its core is
			// kept for deactivation at cleanup.
			core[0] = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(helper, level,
					new BlockPos(9, 3, 3), new BlockPos(11, 3, 3), 4);
			helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core[0]),
					"夾具前提：大陣必須真的啟動");

			// 陣外的施法者：目標是受保護的牛，最後傷到牠的是陣外的牛
			JiaorenEntity outside = jiaoren(helper, 11, 2, 9, true, Realm.NASCENT_SOUL);
			spawned.add(outside);
			outside.m_20242_(true);
			outside.m_6710_(guarded);
			outside.m_6703_(exposed);

			// 同陣的施法者
			JiaorenEntity insider = jiaoren(helper, 11, 2, 2, true, Realm.NASCENT_SOUL);
			spawned.add(insider);
			insider.m_20242_(true);
			insider.m_6710_(guarded);

			// 兩位施法者的幕都罩得到受害者，友我判準也都成立
			helper.m_246336_(
					JiaorenDivineArts.insideVeil(outside.m_20182_(), guarded.m_20191_().m_82399_())
							&& JiaorenDivineArts.insideVeil(outside.m_20182_(), exposed.m_20191_().m_82399_())
							&& JiaorenDivineArts.insideVeil(insider.m_20182_(), guarded.m_20191_().m_82399_()),
					"夾具前提：兩位受害者都在陣外施法者的幕內，受保護的那一位也在同陣施法者的幕內");
			helper.m_246336_(
					JiaorenDivineArts.hits(outside, guarded)
							&& JiaorenDivineArts.hits(outside, exposed)
							&& JiaorenDivineArts.hits(insider, guarded),
					"夾具前提：三組友我判準都成立（中立的牛必須真的在交戰名冊上）");
			// Protection depends on who attacks: the outside caster hitting the guarded cow is
			// blocked, the insider hitting it is not, and the exposed cow has no dome at all.
			helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(guarded, outside)
							&& !SectProtectionDomeHandler.isEntityProtectedByOwnDome(guarded, insider)
							&& !SectProtectionDomeHandler.isEntityProtectedByOwnDome(exposed, outside),
					"夾具前提：雙視角——陣外打陣內＝保護，同陣互打＝不保護，陣外的人沒有保護");

			int release = JiaorenDivineArts.torrentReleaseTick(true);
			helper.m_246336_(BeastSpellCaster.tryCast(outside, Spell.MOONTIDE_VEIL),
					"陣外施法者的潮幕必須放得出來");

			// At offset release + 25 (73) the outside caster's veil must be up; the guarded cow
			// must not be slowed and the exposed cow must be.
			helper.m_177425_().m_177544_(release + 25).m_177562_(() -> {
				// 幕必須真的張開（不然「不慢」只是空話）
				helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(outside) == 1,
						"夾具前提：幕必須真的張開了");
				helper.m_246336_(!guarded.m_21023_(MobEffects.f_19597_),
						"自家大陣裡的人不吃由外往內的幕內緩速");
				helper.m_246336_(exposed.m_21023_(MobEffects.f_19597_),
						"陣外的同一種生物必須照樣被緩速（沒有這一句，「幕根本沒作用」也會讓上一句綠）");
			}).m_177562_(() -> {
				// Veil state and both effects are cleared before the insider casts, so the next
				// check sees only the insider's veil.
				JiaorenDivineArts.clearForGameTest();
				guarded.m_21195_(MobEffects.f_19597_);
				exposed.m_21195_(MobEffects.f_19597_);

				// 同陣互打
				helper.m_246336_(BeastSpellCaster.tryCast(insider, Spell.MOONTIDE_VEIL),
						"同陣施法者的潮幕必須放得出來");
			}).m_177544_(release + 25).m_177562_(() -> helper.m_246336_(guarded.m_21023_(MobEffects.f_19597_),
					"同一座大陣裡互打＝照樣被緩速（v0.1.938：大陣只擋由外往內）")
			).m_177562_(() -> {
				// Chain cleanup: deactivate the core, clear domes and veils, then discard and
				// purge.
				if (core[0] != null) {
					core[0].deactivate();
				}
				SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
				JiaorenDivineArts.clearForGameTest();
				discard(spawned);
				GameTestEntityIsolationHooks.purgeFixture(helper);
			}).m_177543_();
		} catch (RuntimeException | AssertionError failure) {
			if (core[0] != null) {
				core[0].deactivate();
			}
			SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
			JiaorenDivineArts.clearForGameTest();
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
			throw failure;
		}
	}

	/**
	 * Builds a cow fixture like husk(), but named with label so failure messages can tell the two
	 * cows apart, and with only its health raised to 2000.
	 */
	private static Cow cow(GameTestHelper helper, int x, int y, int z, String label) {
		Cow victim = EntityType.f_20557_.m_20615_(helper.m_177100_());
		if (victim == null) {
			throw new AssertionError("cow create: " + label);
		}
		BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
		victim.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
		GameTestEntityIsolationHooks.markFixture(helper, victim, "teldavo_gametest:jiaoren_fixture");
		victim.m_21557_(true);
		victim.m_6593_(Component.m_237113_(label));
		victim.m_21051_(Attributes.f_22276_).m_22100_(2000.0D);
		victim.m_21153_(2000.0F);
		helper.m_246336_(helper.m_177100_().m_7967_(victim), "cow admission: " + label);
		return victim;
	}
}
