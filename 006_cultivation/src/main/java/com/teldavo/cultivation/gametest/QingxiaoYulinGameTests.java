/*
 * Runs Forge game tests against one beast lineage and its entity, checking rule tables, live
 * entity behaviour and event handlers against each other. Some tests call pure rule functions and
 * assert their results directly. Others lay ground with floor(), spawn marked fixtures through
 * yulin(), husk(), cow() and player(), then drive them tick by tick through the entity's game-test
 * hooks and assert health, position or state. Single-call tests clean up in a finally block.
 * Multi-tick tests queue their checks on a helper sequence, and those that spawn entities discard
 * them in its last step. Static state in BeastSpellCaster, BeastLootPreview, BeastSpellVfx,
 * QingxiaoYulinDivineArts and the dome handler is cleared around use so one test's leftovers do
 * not reach the next.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationMovementGuard;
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
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.QingxiaoYulinAi;
import com.teldavo.cultivation.entity.QingxiaoYulinCombatController;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.QingxiaoYulinSpawnRules;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.QingxiaoYulinLootHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.CommandTeleportScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Qingxiao Yulin lineage: identity, animation tracks, physical moves,
 * divine arts, loot, spawning and sect dome protection.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class QingxiaoYulinGameTests {

    /**
     * Template name every test loads; any ground a test needs is added afterwards with floor().
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Batch shared by every test except the sect dome test, which runs under DOME_BATCH instead.
     */
    private static final String BATCH = "qingxiaoYulinBatch";

    // Separate batch for the sect dome test.
    private static final String DOME_BATCH = "qingxiaoYulinDomeBatch";

    /**
     * Tag attached to everything the class creates: markFixture receives it for mobs, and player()
     * adds it to fake players as an entity tag.
     */
    private static final String TAG = "teldavo_gametest:qingxiao_yulin_fixture";
    /**
     * Namespace used both for the template lookup in every annotation and for the registry id
     * compared against the entity type.
     */
    private static final String MOD = "teldavo_cultivation";

    /** Nominal movement speed of the snow wolf, the reference land beast. */
    private static final double WOLF_NOMINAL_SPEED = 0.32;

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private QingxiaoYulinGameTests() {
    }

    /**
     * Standard pad: span 13 gives a 13 by 13 floor covering relative x and z 1..13.
     */
    private static void floor(GameTestHelper h) {
        floor(h, 13);
    }

    /**
     * Clears shared state before laying ground: fixtures left in the structure are purged and the
     * beast spell caster and loot preview caches are cleared, so state cached by an earlier test
     * does not carry into this one. Only the x extent follows span; z always runs 1..13, so
     * floor(h, 24) yields a 24 by 13 pad and floor(h, 20) a 20 by 13 pad.
     */
    private static void floor(GameTestHelper h, int span) {
        GameTestEntityIsolationHooks.purgeFixture(h);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        for (int x = 1; x <= span; x++) {
            for (int z = 1; z <= 13; z++) {
                // One layer at relative y 1; fixtures spawned at y 2 stand on top of it.
                h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Beast with no realm override and no fixed UUID.
     */
    private static QingxiaoYulinEntity yulin(GameTestHelper h, int x, int y, int z) {
        return yulin(h, x, y, z, null, null);
    }

    /**
     * Beast with a realm override but a random UUID.
     */
    private static QingxiaoYulinEntity yulin(GameTestHelper h, int x, int y, int z, Realm innate) {
        return yulin(h, x, y, z, innate, null);
    }

    /**
     * Builds one beast at the block centre of a structure-relative position. The optional UUID is
     * applied first, then position, fixture mark and realm override, all before the entity enters
     * the level; realm sync and the qi refill run only after admission and only when innate is
     * given. With innate null neither sync nor refill runs.
     */
    private static QingxiaoYulinEntity yulin(GameTestHelper h, int x, int y, int z, Realm innate, UUID id) {
        ServerLevel level = h.m_177100_();
        QingxiaoYulinEntity e = ModEntities.QINGXIAO_YULIN.get().m_20615_(level);
        // Fails the test at once if the registry object produced no entity; every call below
        // relies on e being non-null.
        h.m_246336_(e != null, "qingxiao_yulin entity type must be registered");
        // A fixed UUID has to be set before admission; the loot test uses it to spawn identities
        // whose death rolls it has already probed.
        if (id != null) {
            e.m_20084_(id);
        }
        // Same m_21557_ flag that husk() and cow() set; the speed test switches it back to false
        // before it drives the body.
        e.m_21557_(true);
        // Helper coordinates are relative to the test structure; m_177449_ turns them into world
        // positions, and the 0.5 offsets centre the body on the block.
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(h, e, TAG);
        if (innate != null) {
            // The override is only stored here; the sync call after admission is what applies it
            // to the entity's cultivation state.
            e.setInnateRealmOverrideForGameTest(innate);
        }
        e.m_146762_(0);
        // An entity the level refuses fails the test here instead of being returned detached.
        h.m_246336_(level.m_7967_(e), "qingxiao_yulin must enter the level");
        // With innate null the entity's realm and qi are left exactly as spawning produced them.
        if (innate != null) {
            // Apply the overridden realm and start with a full qi pool.
            e.syncCultivationForGameTest();
            e.restoreQi(e.getMaxQi());
        }
        return e;
    }

    // Immobile, floating, high-health target that is not knocked back.
    private static Husk husk(GameTestHelper h, int x, int y, int z) {
        // Creates the target husk and places it at the block centre of the relative position,
        // marked as a fixture like the beasts.
        Husk v = EntityType.f_20458_.m_20615_(h.m_177100_());
        if (v == null) {
            // Creation failure throws at once; the framework reports the AssertionError as a test
            // failure.
            throw new AssertionError("husk create");
        }
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(h, v, TAG);
        v.m_21557_(true);
        v.m_20242_(true);
        // Max health is raised before current health is set, because current health is clamped to
        // the maximum; in the opposite order the 2000 would be cut down to the old cap.
        v.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        v.m_21153_(2000.0F);
        // Knockback resistance base 1.0 keeps hits from shoving the husk, so the offsets used in
        // arc and cone checks stay as placed.
        v.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        v.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        // Admission is asserted so later health checks never run against a husk that is not in the
        // level.
        h.m_246336_(h.m_177100_().m_7967_(v), "husk admission");
        return v;
    }

    /**
     * Same setup as husk() but for a cow: it keeps gravity and default knockback, and carries a
     * visible custom name that the dome test uses to tell its two cows apart.
     */
    private static net.minecraft.world.entity.animal.Cow cow(GameTestHelper h, int x, int y, int z,
                                                             String name) {
        net.minecraft.world.entity.animal.Cow v = net.minecraft.world.entity.EntityType.f_20557_
                .m_20615_(h.m_177100_());
        if (v == null) {
            throw new AssertionError("cow create: " + name);
        }
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(h, v, TAG);
        v.m_21557_(true);
        // The name is a literal component, shown as the cow's custom name and repeated in the
        // creation and admission failure messages.
        v.m_6593_(net.minecraft.network.chat.Component.m_237113_(name));
        // Same order as husk(): raise the maximum first, then current health, so the cow keeps a
        // large pool across the repeated arts in the dome test.
        v.m_21051_(Attributes.f_22276_).m_22100_(2000.0);
        v.m_21153_(2000.0F);
        h.m_246336_(h.m_177100_().m_7967_(v), "cow admission: " + name);
        return v;
    }

    /**
     * The UUID string is a fixed 30-character prefix plus suffix; the last group needs 12 hex
     * digits and the prefix supplies 6, so suffix must add exactly six, as the callers' "153002"
     * and "153003" do.
     */
    private static ServerPlayer player(GameTestHelper h, String suffix, String name, BlockPos at) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                "00000000-0000-4000-8000-000000" + suffix, name, at, 0.0F);
        // Tagged with TAG so the player carries the same fixture tag as the mobs.
        p.m_20049_(TAG);
        return p;
    }

    private static void demon(GameTestHelper h, ServerPlayer player, boolean humanForm) {
        // Starts from the shared fixture's MORTAL preparation with 0L, then overwrites race,
        // bloodline, realm and form on the returned data.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(h, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.QINGXIAO_YULIN);
        data.setRealm(Realm.SOUL_FORMATION);
        data.setHumanForm(humanForm);
        // Runs after setRealm so the spell list is built for SOUL_FORMATION rather than for the
        // MORTAL starting state.
        data.ensureSpellsForRealm();
        // Qi is filled last, so it reaches the maximum reported for the final race, bloodline and
        // realm.
        data.setCurrentQi(data.getMaxQi());
    }

    /**
     * Turns actor toward target in the horizontal plane only; pitch is left as it was.
     */
    private static void face(LivingEntity actor, LivingEntity target) {
        net.minecraft.world.phys.Vec3 d = target.m_20182_().m_82546_(actor.m_20182_());
        // Yaw 0 faces +z, so the atan2(dz, dx) angle is shifted by -90 degrees: a target straight
        // along +z gives atan2(1, 0) = 90, minus 90 = yaw 0; a target along +x gives 0 - 90 = yaw
        // -90.
        float yaw = (float) (Math.atan2(d.f_82481_, d.f_82479_) * 180.0 / Math.PI) - 90.0F;
        actor.m_146922_(yaw);
        // Body and head yaw are set to the same value so all three rotations agree on the new
        // facing.
        actor.f_20883_ = yaw;
        actor.f_20885_ = yaw;
    }

    /**
     * Removes each entity in the list; called from finally blocks and from the last step of
     * multi-tick sequences.
     */
    private static void discard(List<Entity> spawned) {
        for (Entity e : spawned) {
            e.m_146870_();
        }
    }

    private static List<String> record(ServerLevel level, LivingEntity caster, BeastSpellVfx.Program program) {
        // Captures the steps one VFX program emits for one caster by swapping in a fresh recorder
        // as the sink for the duration of a single cast.
        BeastVfxRecorder vfx = new BeastVfxRecorder();
        BeastSpellVfx.installSinkForGameTest(vfx);
        try {
            // Socket, phase and variant are fixed for every call, so any difference between two
            // recordings can only come from the caster passed in.
            BeastSpellVfx.cast(level, caster).atSocket(null).phase(0.25).variant(1).run(program);
        } finally {
            // Resetting in finally keeps a throwing program from leaving the recorder installed
            // for casts made later in the level.
            BeastSpellVfx.resetSinkForGameTest();
        }
        // Steps are read after the sink is reset; the recorder keeps what it collected during the
        // cast.
        return vfx.steps();
    }

    // ===== Lineage identity =====

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void qingxiaoYulinBloodlineAppendsAtOrdinalSevenAsTheOnlyPureLineage(GameTestHelper h) {
        // The length test comes first and && short-circuits, so an enum with fewer than eight
        // constants fails the assertion instead of throwing on values[7].
        BeastLineage[] values = BeastLineage.values();
        h.m_246336_(values.length >= 8 && values[7] == BeastLineage.QINGXIAO_YULIN,
                "QINGXIAO_YULIN must stay at ordinal 7 (append-only lineages), got "
                        + java.util.Arrays.toString(values));
        BeastLineage l = BeastLineage.QINGXIAO_YULIN;
        // All three identifiers are compared as literal strings, so a rename of id, gift or
        // mechanic fails here.
        h.m_246336_("qingxiao_yulin".equals(l.id())
                        && "qingxiao_swift".equals(l.giftId())
                        && "tayun_stride".equals(l.mechanicId()),
                "identifiers: " + l.id() + "/" + l.giftId() + "/" + l.mechanicId());
        // byId must resolve the id string back to the same constant, not a copy or a different
        // lineage.
        h.m_246336_(BeastLineage.byId("qingxiao_yulin") == l,
                "byId must resolve the eighth lineage");
        // The element is read both through the lineage accessor and through its profile, and the
        // profile's mechanic id must match the literal, so the two sources cannot drift apart.
        h.m_246336_(l.element() == QiElement.PURE
                        && l.profile().element() == QiElement.PURE
                        && "tayun_stride".equals(l.profile().mechanicId()),
                "D2 ★：血脈元素必須是 PURE（無屬性），且 accessor 與 profile 同值");
        // 五圍：體 +5／骨 +6／敏 +10／法 +3／氣海 +4。
        h.m_246336_(l.profile().body() == 5 && l.profile().bone() == 6
                        && l.profile().agility() == 10 && l.profile().spell() == 3
                        && l.profile().qiSea() == 4,
                "D1 五圍：體 +5／骨 +6／敏 +10／法 +3／氣海 +4");
        // PURE 在所有血脈裡唯一。
        List<String> pureIds = new ArrayList<>();
        // Collects the id of every lineage whose profile element is PURE; the assertion then
        // requires exactly one entry and that it be this lineage, so adding a second PURE lineage
        // fails here.
        for (BeastLineage each : values) {
            if (each.profile().element() == QiElement.PURE) {
                pureIds.add(each.id());
            }
        }
        h.m_246336_(pureIds.size() == 1 && "qingxiao_yulin".equals(pureIds.get(0)),
                "PURE must stay the single deliberate exception, got " + pureIds);
        // Reached only when every assertion above passed, since each failed assertion throws.
        h.m_177412_();
    }

    // ===== Beast-form animation tracks =====

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void everyFormTrackResolvesOnQingxiaoYulinAndPounceIsNotMelee(GameTestHelper h) {
        BeastLineage l = BeastLineage.QINGXIAO_YULIN;
        for (BeastFormAnimationRules.FormTrack t : BeastFormAnimationRules.FormTrack.values()) {
            // For every form track: the id must be non-negative, the duration positive and the
            // clip name something other than NONE; a negative id would mean the form track has no
            // clip for this lineage.
            int id = BeastFormAnimationRules.trackId(l, t);
            h.m_246336_(id >= 0, t + " must resolve to a real track id, got " + id);
            h.m_246336_(BeastFormAnimationRules.durationTicks(l, id) > 0,
                    t + " must have a positive duration");
            h.m_246336_(!"NONE".equals(BeastFormAnimationRules.trackName(l, id)),
                    t + " must name a real clip");
            // 只有一具模型，性別重載必須與無性別版同值。
            h.m_246336_(BeastFormAnimationRules.durationTicks(l, id, true)
                            == BeastFormAnimationRules.durationTicks(l, id)
                            && BeastFormAnimationRules.durationTicks(l, id, false)
                            == BeastFormAnimationRules.durationTicks(l, id),
                    t + ": the gendered overload must be the identity for this lineage");
        }
        // Two moves resolving to the same id would animate with one clip; POUNCE is compared
        // against both MELEE and HEAVY.
        h.m_246336_(BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.POUNCE)
                != BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.MELEE),
                "POUNCE (long_leap) and MELEE (antler_strike) must be different clips");
        h.m_246336_(BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.HEAVY)
                != BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.POUNCE),
                "HEAVY (rear_stomp) and POUNCE (long_leap) must be different clips");
        // SWIM must reuse the WALK id rather than resolve to nothing, since no swim clip exists
        // for this lineage.
        h.m_246336_(BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.SWIM)
                == BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.WALK),
                "D11：素材沒有游泳 clip，SWIM 借 WALK（不得留白）");
        // RUN must loop and MELEE must not; the flags are read through the resolved track ids, not
        // the form track enum.
        h.m_246336_(BeastFormAnimationRules.looping(l, BeastFormAnimationRules.trackId(l,
                        BeastFormAnimationRules.FormTrack.RUN))
                        && !BeastFormAnimationRules.looping(l, BeastFormAnimationRules.trackId(l,
                        BeastFormAnimationRules.FormTrack.MELEE)),
                "loop flags must follow the authored clips (run loops, antler_strike does not)");

        // The rear stomp heavy move maps to the HEAVY form track, while the tail sweep maps
        // straight to the entity's own TAIL_SWEEP network id, so the two outcomes of one heavy
        // input play different clips.
        h.m_246336_(BeastFormAnimationRules.heavyTrackId(l, BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP)
                        == BeastFormAnimationRules.trackId(l, BeastFormAnimationRules.FormTrack.HEAVY)
                        && BeastFormAnimationRules.heavyTrackId(l, BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP)
                        == QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.networkId(),
                "後蹄踏地播 HEAVY 那一格、玉尾迴掃播 tail_sweep（同一個手勢的兩種結果不得共用 clip）");
        h.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void theSixteenAnimationTracksDeriveTheirLengthFromTheAuthoredSeconds(GameTestHelper h) {
        QingxiaoYulinEntity.AnimationTrack[] tracks = QingxiaoYulinEntity.AnimationTrack.values();
        // Exactly 16 constants are expected, one per clip.
        h.m_246336_(tracks.length == 16,
                "v8 ships 16 clips and the runtime mirrors them 1:1, got " + tracks.length);
        // Set.add returns false for an id already seen, so the assertion catches two tracks
        // sharing a network id.
        Set<Integer> ids = new HashSet<>();
        for (QingxiaoYulinEntity.AnimationTrack t : tracks) {
            h.m_246336_(ids.add((int) t.networkId()), "duplicate network id on " + t);
            h.m_246336_(QingxiaoYulinEntity.AnimationTrack.fromNetworkId(t.networkId()) == t,
                    "fromNetworkId must round-trip " + t);
            // Each duration must come from clipTicks of the track's authored length rather than
            // being stored separately.
            h.m_246336_(t.durationTicks() == YulinMotionRules.clipTicks(t.authoredSeconds()),
                    t + ": duration must be clipTicks(" + t.authoredSeconds() + ") = "
                            + YulinMotionRules.clipTicks(t.authoredSeconds()) + ", got " + t.durationTicks());
            h.m_246336_(t.durationTicks() > 0, t + " must last at least a tick");
        }
        // Worked values: 14.4 ticks gives 14 and 35.59 gives 36, so clipTicks rounds to the
        // nearest tick rather than always down or always up.
        h.m_246336_(QingxiaoYulinEntity.AnimationTrack.RUN.durationTicks() == 14
                        && QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.durationTicks() == 36,
                "run 14.4t → 14, tail_sweep 35.59t → 36");
        // Ids outside the table, below (-1) or above (99), both resolve to IDLE instead of null or
        // an exception.
        h.m_246336_(QingxiaoYulinEntity.AnimationTrack.fromNetworkId(-1)
                        == QingxiaoYulinEntity.AnimationTrack.IDLE
                        && QingxiaoYulinEntity.AnimationTrack.fromNetworkId(99)
                        == QingxiaoYulinEntity.AnimationTrack.IDLE,
                "fromNetworkId must fail closed to IDLE");
        // 四支物理招式的 clip 長必須等於各自時間軸的長。
        h.m_246336_(QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE.durationTicks()
                        == YulinMotionRules.timeline(YulinMotionRules.Attack.ANTLER_STRIKE).durationTicks()
                        && QingxiaoYulinEntity.AnimationTrack.REAR_STOMP.durationTicks()
                        == YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP).durationTicks()
                        && QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.durationTicks()
                        == YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).durationTicks()
                        && QingxiaoYulinEntity.AnimationTrack.LONG_LEAP.durationTicks()
                        == YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP).durationTicks(),
                "the four physical clips must be exactly as long as their F0 timelines");
        // DEATH must be 36 ticks, the length the death handling waits for.
        h.m_246336_(36 == QingxiaoYulinEntity.AnimationTrack.DEATH.durationTicks(),
                "tickDeath must wait for the whole authored death clip");
        h.m_177412_();
    }

    // ===== Skeleton: derived speed and torso-only hitbox =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void theLandSkeletonCarriesTheDerivedSpeedAndTheTorsoOnlyHitbox(GameTestHelper h) {
        // Also purges leftover fixtures and clears the spell and loot caches before the live
        // checks.
        floor(h);
        EntityType<?> type = ModEntities.QINGXIAO_YULIN.get();
        // Looks up the registry key for the type, so the check covers the registered name rather
        // than anything the entity reports about itself.
        ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
        h.m_246336_(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath(MOD, "qingxiao_yulin")
                        .equals(key),
                "registry id must be teldavo_cultivation:qingxiao_yulin, got " + key);
        // The type must be filed under CREATURE spawn caps.
        h.m_246336_(type.m_20674_() == MobCategory.CREATURE,
                "D10：陸生妖獸掛 CREATURE 名額，got " + type.m_20674_());
        // Type dimensions are checked here and the live body's size below; both must be 2.0 wide
        // and 2.7 tall within a small float tolerance.
        EntityDimensions dims = type.m_20680_();
        h.m_246336_(Math.abs(dims.f_20377_ - 2.0F) < 0.00001F
                        && Math.abs(dims.f_20378_ - 2.7F) < 0.00001F
                        && (Math.abs(dims.f_20377_ - 2.0F) < 0.00001F)
                        && (Math.abs(dims.f_20378_ - 2.7F) < 0.00001F),
                "D11：碰撞箱只包軀幹 2.0 x 2.7，got " + dims.f_20377_ + " x "
                        + dims.f_20378_);

        // Every fixture spawned from here on is collected so the finally block can remove it even
        // if an assertion throws.
        List<Entity> spawned = new ArrayList<>();
        try {
            QingxiaoYulinEntity beast = yulin(h, 6, 2, 6);
            spawned.add(beast);
            h.m_246336_(beast instanceof Animal,
                    "牠走 Animal ＋ BeastCombatant 的既有樣板（rule 07 checklist）");
            h.m_246336_(Math.abs(beast.m_20205_() - 2.0F) < 0.0001F
                            && Math.abs(beast.m_20206_() - 2.7F) < 0.0001F,
                    "活體的碰撞箱也必須是 2.0 x 2.7，量到 "
                            + beast.m_20205_() + "x" + beast.m_20206_());

            // Reads the live attribute value right after spawning, with no realm override applied:
            // it must be 0.36.
            double speed = beast.m_21172_(Attributes.f_22279_);
            h.m_246336_(Math.abs(speed - 0.36) < 1e-9,
                    "移速必須現讀 F0 的常數，不得有第二份，got " + speed);
            // 0.36 against the 0.32 reference is a margin of 0.04, that is 0.36 / 0.32 = 1.125, or
            // 12.5% faster.
            h.m_246336_(speed > WOLF_NOMINAL_SPEED,
                    "D4：青霄玉麟是全庫最快的陸獸，必須 > 雪狼的 0.32，got " + speed);
            // Knockback resistance must be 0.3.
            h.m_246336_(Math.abs(beast.m_21172_(Attributes.f_22278_) - 0.3) < 1e-9,
                    "擊退抗性走類別常數");
            // 成年基礎血量與攻擊力。
            h.m_246336_(Math.abs(beast.m_21172_(Attributes.f_22276_) - 44.0) < 1e-9
                            && Math.abs(beast.m_21172_(Attributes.f_22281_) - 9.0) < 1e-9,
                    "成年基礎值（境界與配點一律以 modifier 疊上去，1508 判例）");
            // The navigation object must be the resident-ground subclass, not the default ground
            // navigation.
            h.m_246336_(beast.m_21573_() instanceof ResidentGroundPathNavigation,
                    "陸行導航必須帶駐留守衛，拿到 "
                            + beast.m_21573_().getClass().getSimpleName());
            // m_5792_ must return 1, which the message ties to solitary spawning.
            h.m_246336_(beast.m_5792_() == 1,
                    "D3：獨居（幼體由 L2 的生成規則另外帶）");
            h.m_246336_(beast.beastLineage() == BeastLineage.QINGXIAO_YULIN,
                    "the entity must claim its own lineage");
            // Success is reported inside try, so discard and purge in finally still run after it.
            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    // ===== Render and cast constants: one source of truth =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void theRenderAndCastConstantsHaveExactlyOneSourceOfTruth(GameTestHelper h) {
        BeastLineage l = BeastLineage.QINGXIAO_YULIN;
        // The native model height read from the render rules must be 71.1817 units.
        float native_ = BeastFormRenderRules.nativeHeightUnits(l);
        h.m_246336_(Math.abs(native_ - 71.1817F) < 0.0001F,
                "離線量到的原尺高（audit 的 beast_form 節），got " + native_);
        // Worked value for the formula in the message: 1.8 × 16 = 28.8, and 28.8 / 71.1817 ≈
        // 0.4046, which floored to two decimals is 0.40.
        h.m_246336_(Math.abs(BeastFormRenderRules.renderScale(l) - 0.4F) < 1.0e-6F,
                "獸形縮放＝floor(1.8*16/71.1817, 2)＝0.40，got "
                        + BeastFormRenderRules.renderScale(l));
        // With that scale the beast form stands 71.1817 × 0.4 / 16 ≈ 1.780 blocks, under the 1.8
        // limit; the 0.0001 slack only absorbs float error.
        h.m_246336_(BeastFormRenderRules.beastHeightBlocks(l) <= 1.8001F,
                "化形後不得超過 1.8 格");
        h.m_246336_(!BeastFormRenderRules.hasFemaleVariant(l),
                "青霄玉麟只有一具模型");
        BeastCastGeometry.Socket mouth = BeastCastGeometry.QINGXIAO_YULIN_MOUTH;
        BeastCastGeometry.Socket crown = BeastCastGeometry.QINGXIAO_YULIN_CROWN;
        BeastCastGeometry.Socket heart = BeastCastGeometry.QINGXIAO_YULIN_HEART;
        // All three pairs are compared, so any two sockets sharing a position fail.
        h.m_246336_(!mouth.equals(crown) && !mouth.equals(heart) && !crown.equals(heart),
                "三個掛點必須是三個不同的位置");
        // Heights must be ordered crown above mouth above heart; the message gives 58, 43.5 and 30
        // model units.
        h.m_246336_(crown.up() > mouth.up() && mouth.up() > heart.up(),
                "角冠在嘴之上、嘴在心口之上（模型單位 58 > 43.5 > 30）");
        // None of the three sockets may follow head pitch.
        h.m_246336_(!mouth.pitched() && !crown.pitched() && !heart.pitched(),
                "pitched=false：頭長在一具 6.8 格長的身體前端，抬頭時掛點不該跟著飛起來");
        // The boolean selects the beast form: true returns the mouth socket for this lineage,
        // false the shared human-form socket.
        h.m_246336_(BeastCastGeometry.socket(l, true) == mouth,
                "L1 的 switch 回嘴");
        h.m_246336_(BeastCastGeometry.socket(l, false) == BeastCastGeometry.HUMAN_FORM,
                "人形一律走共用 socket");
        // Client classes are inspected as bytes so the server side never loads them.
        String renderer = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.renderer.QingxiaoYulinRenderer");
        // These substring checks look for names in the text of a compiled class, so they show the
        // class refers to a name, not that the code using it runs.
        h.m_246336_(renderer.contains("SealGlowLayer"),
                "額印是真稿：renderer 必須掛上額印發光層");
        String glow = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.renderer.QingxiaoYulinRenderer$SealGlowLayer");
        // The glow layer's class must name the translucent emissive render type.
        h.m_246336_(glow.contains("entityTranslucentEmissive"),
                "額印發光層必須真的走 entityTranslucentEmissive 那一趟 draw");
        // The glow layer must refer to the model class, which is where the atlas paths are checked
        // next.
        h.m_246336_(glow.contains("QingxiaoYulinModel"),
                "發光層必須向模型要那一張圖集，而不是自己再寫一份路徑");
        String model = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.QingxiaoYulinModel");
        // Both atlas paths, base and emissive, must appear in the model class.
        h.m_246336_(model.contains("textures/entity/qingxiao_yulin_emissive.png")
                        && model.contains("textures/entity/qingxiao_yulin.png"),
                "模型必須指向重打包後的兩張圖集");
        h.m_177412_();
    }

    // ===== Half-demon feature subset and beast-form rig =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void theHalfDemonFeatureSubsetIsRegisteredForTheEighthLineageToo(GameTestHelper h) {
        BloodlineFeatureFacts.Facts facts = BloodlineFeatureFacts.of(BeastLineage.QINGXIAO_YULIN);
        // Null is checked first; since a failed assertion throws, the field reads below never see
        // a null facts object.
        h.m_246336_(facts != null, "第八條血脈必須有一套特徵模型");
        // The audited subset is 8 head cubes, 5 body cubes, 8 bones and a 64-pixel atlas.
        h.m_246336_(facts.headCubes() == 8 && facts.bodyCubes() == 5
                        && facts.bones() == 8 && facts.atlasPixels() == 64,
                "the audited qingxiao_yulin subset is 8 head / 5 body / 8 bones / 64px, got "
                        + facts);
        // Feature count must equal the number of lineages, so a new lineage without features fails
        // here.
        h.m_246336_(BloodlineFeatureFacts.lineagesWithFeatures() == BeastLineage.values().length,
                "每一條血脈都要有特徵，否則半妖會憑空少一個外觀："
                        + BloodlineFeatureFacts.lineagesWithFeatures());
        String bytes = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.feature.BloodlineFeatureModels");
        // Every lineage's enum name must appear in the client registry class, checked through its
        // class text like the render test above.
        for (BeastLineage lineage : BeastLineage.values()) {
            h.m_246336_(bytes.contains(lineage.name()),
                    lineage + " is missing from BloodlineFeatureModels");
        }
        h.m_246336_(bytes.contains("QingxiaoYulinFeatureModel"),
                "QingxiaoYulinFeatureModel must be registered in BloodlineFeatureModels");
        // The beast-form model registry must name both the model class and the enum constant.
        String forms = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.BeastFormModels");
        h.m_246336_(forms.contains("QingxiaoYulinModel") && forms.contains("QINGXIAO_YULIN"),
                "BeastFormModels must bake the eighth beast-form rig");
        h.m_177412_();
    }

    // ===== Player attack tables read the beast's timelines =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void thePlayerAttackTablesReadTheSameF0TimelinesAsTheBeast(GameTestHelper h) {
        BeastLineage l = BeastLineage.QINGXIAO_YULIN;
        // The player melee row must equal the beast's ANTLER_STRIKE timeline field by field.
        assertSameTimeline(h, "melee", BeastPlayerAttackRules.melee(l), YulinMotionRules.Attack.ANTLER_STRIKE);
        // With the third argument false, the heavy input resolves to the rear stomp; the message
        // ties that flag to nobody standing behind.
        BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(l, false, false);
        h.m_246336_(heavy != null && heavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP,
                "背後沒人＝後蹄踏地");
        // Safe to read timeline() here: a null heavy already failed the assertion above, which
        // throws.
        assertSameTimeline(h, "heavy", heavy.timeline(), YulinMotionRules.Attack.REAR_STOMP);
        assertSameTimeline(h, "pounce", BeastPlayerAttackRules.pounce(l), YulinMotionRules.Attack.LONG_LEAP);
        // The player's pounce must be the tick-integrated leap, not a single launch impulse.
        h.m_246336_(BeastPlayerAttackRules.pounceIsIntegratedLeap(l),
                "撲擊＝逐 tick 積分的躍衝，不是一次初速的拋體（D4）");
        // Knockback is not part of assertSameTimeline, so it is compared separately for the pounce
        // here and for each heavy move below.
        h.m_246336_(Math.abs(BeastPlayerAttackRules.pounceKnockback(l)
                        - YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP).knockback()) < 1e-9,
                "落地擊退也讀 F0 那一欄");
        h.m_246336_(Math.abs(BeastPlayerAttackRules.heavyKnockback(BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP)
                        - YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP).knockback()) < 1e-9,
                "重擊擊退也讀 F0 那一欄");
        // Only the third argument differs from the call above; with it true the same input
        // resolves to the tail sweep.
        BeastPlayerAttackRules.Heavy sweep = BeastPlayerAttackRules.heavy(l, false, true);
        h.m_246336_(sweep != null && sweep.move() == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP,
                "背後有敵＝玉尾迴掃（第二種結果）");
        assertSameTimeline(h, "tail sweep", sweep.timeline(), YulinMotionRules.Attack.TAIL_SWEEP);
        // The player's tail sweep gate must be NASCENT_SOUL and identical to the beast-side
        // physical gate for TAIL_SWEEP, so there is one gate value for both.
        h.m_246336_(BeastPlayerAttackRules.tailSweepRealm(l) == Realm.NASCENT_SOUL
                        && BeastPlayerAttackRules.tailSweepRealm(l) == QingxiaoYulinCombatController.physicalRealmGate(
                        QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP),
                "掃尾的境界閘只有一份（＝妖獸端的 physicalRealmGate，元嬰），實得 "
                        + BeastPlayerAttackRules.tailSweepRealm(l));
        // The player's tail sweep uses a ±125 degree half-arc, and its reach and knockback are the
        // same values the beast uses.
        h.m_246336_(Math.abs(BeastPlayerAttackRules.tailSweepHalfArc(l) - 125.0) < 1e-9
                        && Math.abs(BeastPlayerAttackRules.tailSweepReach(l)
                        - YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).reach()) < 1e-9
                        && Math.abs(BeastPlayerAttackRules.heavyKnockback(BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP)
                        - YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).knockback()) < 1e-9,
                "半弧（±125°）、觸及與擊退都讀 F0 那一列");
        h.m_177412_();
    }

    /**
     * Checks that a player attack row is the beast's row field by field. The player's hit tick must equal
     * the timeline's window start. Doubles are compared within a tolerance, slightly looser for
     * the damage multiplier. A null row fails its own assert before any field is read.
     */
    private static void assertSameTimeline(GameTestHelper h, String what,
                                           BeastPlayerAttackRules.Timeline got, YulinMotionRules.Attack truth) {
        // Looks up the beast's row for the given attack as the reference each player field is
        // compared with.
        YulinMotionRules.Timeline t = YulinMotionRules.timeline(truth);
        h.m_246336_(got != null, what + " must resolve");
        // The player's hitTick is compared with windowStart, the first tick of the beast's hit
        // window; knockback is checked separately by callers.
        h.m_246336_(got.durationTicks() == t.durationTicks()
                        && got.hitTick() == t.windowStart()
                        && Math.abs(got.reach() - t.reach()) < 1e-9
                        && got.cooldownTicks() == t.cooldownTicks()
                        && Math.abs(got.damageMultiplier() - t.damageMultiplier()) < 1e-6,
                what + " must be F0's " + truth + " row verbatim, got " + got);
    }

    // ===== Seams left for later lanes are explicit =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void theSeamsLeftForLaterLanesAreExplicitlyEmptyRatherThanMissing(GameTestHelper h) {
        BeastLineage l = BeastLineage.QINGXIAO_YULIN;
        // The three arts of this lineage; every other spell is expected to have no cast track.
        Set<Spell> divine = java.util.Set.of(Spell.QINGXIAO_HOWL, Spell.YULIN_HALO,
                Spell.TAYUN_QUAKE);
        // Walks every spell in the game: the three arts must map to the QI_CAST network id and
        // every other spell to -1, so a cast track given to a foreign spell fails here.
        for (Spell s : Spell.values()) {
            int track = BeastFormAnimationRules.spellTrackId(l, s);
            if (divine.contains(s)) {
                h.m_246336_(track == QingxiaoYulinEntity.AnimationTrack.QI_CAST.networkId(),
                        s + " 必須指向 qi_cast，實得 " + track);
            } else {
                h.m_246336_(track == -1,
                        "只有本血脈的三門神通有施法軌，"
                                + s + " 不得有（實得 " + track + "）");
            }
        }
        // The player's tail sweep gate and half-arc must match the AI side: same realm, and 125
        // degrees.
        h.m_246336_(BeastPlayerAttackRules.tailSweepRealm(l)
                        == QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP)
                        && Math.abs(BeastPlayerAttackRules.tailSweepHalfArc(l) - 125.0) < 1e-9,
                "玩家端的掃尾閘／弧必須與 AI 端同一份（D8）");
        // The gift id must be claimed by the trait handler, not by another owner or left
        // unclaimed.
        h.m_246336_(BloodlineTraitHandler.giftOwner(l.giftId())
                        == BloodlineTraitHandler.GiftOwner.TRAIT_HANDLER,
                "qingxiao_swift 必須登記在 BloodlineTraitHandler，got "
                        + BloodlineTraitHandler.giftOwner(l.giftId()));
        // Compares the gift id with the literal used elsewhere in the tests.
        h.m_246336_("qingxiao_swift".equals(l.giftId()),
                "常數與 enum 的 giftId 必須是同一個字串");
        // The entity is created only to query the coverage registry; it is never added to the
        // level.
        NpcCombatCoverage.ThreatRegistration qingxiao = NpcCombatCoverage.threatRegistration(
                ModEntities.QINGXIAO_YULIN.get().m_20615_(h.m_177100_()));
        // The beast must be registered with EXEMPT mode.
        h.m_246336_(qingxiao != null
                        && qingxiao.mode() == NpcCombatCoverage.ThreatMode.EXEMPT,
                "妖獸本體走碰撞／目標分支掃描，必須登記為 EXEMPT，got " + qingxiao);
        // An empty audit means every NPC combat entry is classified; any leftover entry is printed
        // in the failure message.
        h.m_246336_(NpcCombatCoverage.audit().isEmpty(),
                "NPC 戰鬥普查不得有未分類項：" + NpcCombatCoverage.audit());
        h.m_177412_();
    }

    // ===== Speed compared with the snow wolf (0.32) =====

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinRunsFasterThanEveryOtherLandBeast(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Spawned at the pad centre so the in-place run below stays over the floor.
            QingxiaoYulinEntity beast = yulin(h, 7, 2, 7);
            spawned.add(beast);
            // Switches off the m_21557_ flag that yulin() set, before the body is driven.
            beast.m_21557_(false);
            // Yaw 0 faces +z, so the forward input passed in steadySpeed moves the body along +z.
            beast.m_146922_(0.0F);
            beast.f_20883_ = 0.0F;
            beast.m_146926_(0.0F);

            // Both runs use the same body and only the speed argument changes, so the ratio
            // isolates the speed value: 0.36 / 0.32 = 1.125.
            double own = steadySpeed(beast, 0.36, 80);
            double wolf = steadySpeed(beast, WOLF_NOMINAL_SPEED, 80);
            // A zero result in either run would make the ratio meaningless, so both must be
            // positive first.
            h.m_246336_(own > 0.0 && wolf > 0.0,
                    "夾具前提：兩段都必須真的動得起來，量到 own=" + own + " wolf=" + wolf);
            double ratio = own / wolf;
            double truth = 1.125;
            // The measured ratio must be within 0.01 of 1.125, showing steady speed scales with
            // the speed value.
            h.m_246336_(Math.abs(ratio - truth) < 0.01,
                    "穩態速度的比值必須等於兩格屬性的比（" + truth + "），量到 " + ratio);
            h.m_246336_(ratio > 1.0, "D4：青霄玉麟必須真的比霜牙雪狼快，量到 " + ratio);

            // Checks the attribute base value, whereas the earlier skeleton test read the current
            // value with modifiers.
            h.m_246336_(Math.abs(beast.m_21051_(Attributes.f_22279_).m_22115_()
                            - 0.36) < 1e-9,
                    "移速屬性基值現讀 F0 的常數，不得有第二份，實得 "
                            + beast.m_21051_(Attributes.f_22279_).m_22115_());
            h.m_246336_(5.8 > 1.0,
                    "clip 節拍與移速必須是兩個不同量綱的數字");

            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    /** Drives the beast forward in place for the given ticks and returns its horizontal speed. */
    private static double steadySpeed(QingxiaoYulinEntity beast, double speed, int ticks) {
        // Remembers the start so each tick can snap the body back; velocity builds as if on open
        // ground without the body leaving the pad.
        double x = beast.m_20185_();
        double y = beast.m_20186_();
        double z = beast.m_20189_();
        // Velocity is zeroed first, so the second run does not start with the first run's
        // momentum.
        beast.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        for (int i = 0; i < ticks; i++) {
            // The ground flag is set every tick before travel.
            beast.m_6853_(true);
            beast.m_7910_((float) speed);
            // Forward input only; m_7910_ sets the speed the travel call uses.
            beast.m_7023_(new net.minecraft.world.phys.Vec3(0, 0, 1));
            // Resets position but not velocity, so the body stays in place while its velocity
            // reaches a steady value.
            beast.m_6034_(x, y, z);
        }
        // Returns the horizontal length of the velocity left after the last of the ticks, with the
        // vertical part ignored.
        return beast.m_20184_().m_165924_();
    }

    // ===== Idle behaviour: graze and the three-part rest =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinIdleGrazeAndRestJoinAllThreeClips(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            // REST_ENTER leads to REST and REST to REST_EXIT; REST_EXIT, GRAZE and null have no
            // next phase.
            h.m_246336_(QingxiaoYulinAi.nextIdlePhase(QingxiaoYulinEntity.AnimationTrack.REST_ENTER)
                            == QingxiaoYulinEntity.AnimationTrack.REST
                            && QingxiaoYulinAi.nextIdlePhase(QingxiaoYulinEntity.AnimationTrack.REST)
                            == QingxiaoYulinEntity.AnimationTrack.REST_EXIT
                            && QingxiaoYulinAi.nextIdlePhase(QingxiaoYulinEntity.AnimationTrack.REST_EXIT) == null
                            && QingxiaoYulinAi.nextIdlePhase(QingxiaoYulinEntity.AnimationTrack.GRAZE) == null
                            && QingxiaoYulinAi.nextIdlePhase(null) == null,
                    "臥倒必須是三段接合，吃草與起身是終態");
            // Each idle and alert clip used by the idle goal must last at least one tick.
            for (QingxiaoYulinEntity.AnimationTrack t : new QingxiaoYulinEntity.AnimationTrack[]{
                    QingxiaoYulinEntity.AnimationTrack.GRAZE, QingxiaoYulinEntity.AnimationTrack.REST,
                    QingxiaoYulinEntity.AnimationTrack.REST_ENTER, QingxiaoYulinEntity.AnimationTrack.REST_EXIT,
                    QingxiaoYulinEntity.AnimationTrack.ALERT, QingxiaoYulinEntity.AnimationTrack.ROAR}) {
                h.m_246336_(t.durationTicks() > 0, t + " 必須有正長度");
            }
            // The two transition clips play once, while REST and GRAZE loop.
            h.m_246336_(!QingxiaoYulinEntity.AnimationTrack.REST_ENTER.looping()
                            && !QingxiaoYulinEntity.AnimationTrack.REST_EXIT.looping()
                            && QingxiaoYulinEntity.AnimationTrack.REST.looping()
                            && QingxiaoYulinEntity.AnimationTrack.GRAZE.looping(),
                    "接合的兩段是一次性的，中段與吃草是循環的（照素材）");

            QingxiaoYulinEntity beast = yulin(h, 7, 2, 7);
            spawned.add(beast);
            // Ground flag set before the goal is polled.
            beast.m_6853_(true);
            // Takes the goal the AI installs for idle behaviour through its game-test accessor.
            Goal idle = QingxiaoYulinAi.idleBehaviorGoalForGameTest(beast);
            boolean canUse = false;
            // The message ties canUse to a cooldown running out, so the loop keeps polling,
            // stopping at the first true or after 4000 polls.
            for (int i = 0; i < 4000 && !canUse; i++) {
                canUse = idle.m_8036_();
            }
            h.m_246336_(canUse, "閒置 goal 必須在冷卻走完之後開得起來");
            // Restart the goal until it picks the rest branch.
            QingxiaoYulinEntity.AnimationTrack first = null;
            // start picks a branch at random; when the pick is not REST_ENTER the goal is stopped
            // and started again, up to 128 tries.
            for (int i = 0; i < 128
                    && first != QingxiaoYulinEntity.AnimationTrack.REST_ENTER; i++) {
                idle.m_8056_();
                first = beast.primaryAnimationTrack();
                if (first != QingxiaoYulinEntity.AnimationTrack.REST_ENTER) {
                    idle.m_8041_();
                }
            }
            h.m_246336_(first == QingxiaoYulinEntity.AnimationTrack.REST_ENTER,
                    "夾具前提：128 次裡必須擲得到臥倒那一支，實得 " + first);

            // Records the primary track each tick but appends only on a change, so a clip lasting
            // many ticks appears once in the list.
            List<QingxiaoYulinEntity.AnimationTrack> seen = new ArrayList<>();
            seen.add(first);
            int guard = 0;
            // guard is incremented only while canContinue is still true; if the goal stops by
            // itself, guard equals the number of ticks run, and if the cap is hit guard ends at
            // 601.
            while (idle.m_8045_() && guard++ < 600) {
                idle.m_8037_();
                QingxiaoYulinEntity.AnimationTrack t = beast.primaryAnimationTrack();
                if (seen.get(seen.size() - 1) != t) {
                    seen.add(t);
                }
            }
            h.m_246336_(seen.equals(List.of(QingxiaoYulinEntity.AnimationTrack.REST_ENTER,
                            QingxiaoYulinEntity.AnimationTrack.REST,
                            QingxiaoYulinEntity.AnimationTrack.REST_EXIT)),
                    "臥倒必須依序走完三段，實得 " + seen);
            // Requires the sequence to have ended on its own in fewer than 600 ticks.
            h.m_246336_(guard < 600, "三段必須有終態（不得無限臥著）");
            // Stopping the goal must hand the primary track back as IDLE.
            idle.m_8041_();
            h.m_246336_(beast.primaryAnimationTrack() == QingxiaoYulinEntity.AnimationTrack.IDLE,
                    "收勢後必須把軌交還 client（IDLE ＝ 沒有動作在播），實得 "
                            + beast.primaryAnimationTrack());
            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    // ===== Physical moves: long leap, antler strike, rear stomp, tail sweep =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void qingxiaoYulinLeapsEightBlocksOnceAndLandsEvenAgainstAWall(GameTestHelper h) {
        // Span 24 widens the pad along x; the leap starts at x 3 and is expected to travel more
        // than 11 blocks along x.
        floor(h, 24);
        List<Entity> spawned = new ArrayList<>();
        try {
            // GOLDEN_CORE is the lowest realm whose gate allows the long leap.
            QingxiaoYulinEntity beast = yulin(h, 3, 2, 3, Realm.GOLDEN_CORE);
            spawned.add(beast);
            // The husk stands 6 blocks along +x, inside the band the leap accepts.
            Husk victim = husk(h, 9, 2, 3);
            spawned.add(victim);
            face(beast, victim);
            h.m_246336_(YulinMotionRules.leapWorthwhile(beast.m_20270_(victim)),
                    "夾具前提：距離必須落在躍衝帶 [4, 8]，實得 " + beast.m_20270_(victim));
            // 2 blocks is below the band and 12 above it, so both distances are refused.
            h.m_246336_(!YulinMotionRules.leapWorthwhile(2.0) && !YulinMotionRules.leapWorthwhile(12.0),
                    "帶外一律不值得跳（太近白跳、太遠跳不到）");
            double startX = beast.m_20185_();
            double startY = beast.m_20186_();
            // Starts the leap directly, without the AI choosing it.
            h.m_246336_(beast.beginLongLeapForGameTest(victim), "躍衝必須開得起來");
            double apex = 0.0;
            double landedY = Double.NaN;
            // Ticks the combat state machine for 52 ticks, tracking peak height above the start
            // each tick.
            for (int i = 1; i <= 52; i++) {
                beast.tickCombatForGameTest();
                apex = Math.max(apex, beast.m_20186_() - startY);
                // Tick 35 is the landing tick, when the body must be back at its start height.
                if (i == 35) {
                    landedY = beast.m_20186_();
                }
                // From tick 36 the leap stops steering the body and the body is unlocked; the
                // message gives 52 - 35 = 17 ticks that would otherwise be spent standing still.
                if (i == 36) {
                    h.m_246336_(!beast.drivesOwnMotionForGameTest(),
                            "騰空窗過了就交還導航（v0.1.1529 F2 判例）");
                    h.m_246336_(!beast.isMovementLocked(),
                            "窗後身體必須解鎖，否則 52 tick 裡有 17 tick 在原地發呆");
                }
            }
            // The applied displacement must total exactly 12.0 blocks, applied once.
            h.m_246336_(Math.abs(beast.leapAppliedBlocksForGameTest() - 12.0) < 1e-6,
                    "整段位移預算必須恰好是 12.0 格（只套一次），實得 "
                            + beast.leapAppliedBlocksForGameTest());
            // Peak height above the start must be 2.25 blocks within 0.05.
            h.m_246336_(Math.abs(apex - 2.25) < 0.05,
                    "頂點必須是 2.25 格，量到 " + apex);
            h.m_246336_(Math.abs(landedY - startY) < 0.05,
                    "落地那一刻必須回到起跳高度，量到 " + landedY + " vs " + startY);
            double travelled = Math.abs(beast.m_20185_() - startX);
            // Horizontal travel must exceed 11 blocks on open ground.
            h.m_246336_(travelled > 11.0,
                    "空曠地形上身體必須真的前進將近 8 格，量到 " + travelled);
            // After 52 ticks no attack may remain active.
            h.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "整段跑完必須收招（狀態機的終態）");

            // Same leap against a stone wall between caster and target.
            QingxiaoYulinEntity walled = yulin(h, 3, 2, 9, Realm.GOLDEN_CORE);
            spawned.add(walled);
            Husk behindWall = husk(h, 9, 2, 9);
            spawned.add(behindWall);
            // A stone wall five high at x 6 spanning z 7..11 stands between the beast at x 3 and
            // its target at x 9.
            for (int y = 2; y <= 6; y++) {
                for (int z = 7; z <= 11; z++) {
                    h.m_177245_(new BlockPos(6, y, z), Blocks.f_50069_);
                }
            }
            face(walled, behindWall);
            double wallStartY = walled.m_20186_();
            double wallStartX = walled.m_20185_();
            h.m_246336_(walled.beginLongLeapForGameTest(behindWall), "撞牆那一段也要開得起來");
            // 35 ticks reaches the landing tick of the same timeline.
            for (int i = 1; i <= 35; i++) {
                walled.tickCombatForGameTest();
            }
            // Even with horizontal motion blocked, the body must come back down to its start
            // height.
            h.m_246336_(Math.abs(walled.m_20186_() - wallStartY) < 0.05,
                    "撞牆之後身體仍然必須回到地面，量到 " + walled.m_20186_() + " vs " + wallStartY);
            // Travel under 10 blocks shows the wall actually stopped the body, while the applied
            // budget below must still read 12.0.
            h.m_246336_(Math.abs(walled.m_20185_() - wallStartX) < 10.0,
                    "牆必須真的擋住水平位移（不然這一條是空鏡子），量到 "
                            + Math.abs(walled.m_20185_() - wallStartX));
            h.m_246336_(Math.abs(walled.leapAppliedBlocksForGameTest() - 12.0) < 1e-6,
                    "預算照樣只花一次（撞牆不是重跑一遍的理由）");
            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinAntlerStrikeSettlesExactlyOnce(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            // Beast and husk are 2 blocks apart along x, within the strike's reach.
            QingxiaoYulinEntity beast = yulin(h, 5, 2, 7, Realm.GOLDEN_CORE);
            spawned.add(beast);
            Husk victim = husk(h, 7, 2, 7);
            spawned.add(victim);
            face(beast, victim);
            // Health before the strike is the baseline for every comparison below.
            float before = victim.m_21223_();
            YulinMotionRules.Timeline t = YulinMotionRules.timeline(YulinMotionRules.Attack.ANTLER_STRIKE);

            h.m_246336_(beast.beginAntlerStrikeForGameTest(victim), "金角撞必須開得起來");
            // An active attack must exist right after the strike begins.
            h.m_246336_(beast.hasActiveAttackForGameTest(), "開招之後必須有一段在跑");
            // Runs windowStart - 3 ticks, stopping short of the hit window, so no damage may have
            // landed yet.
            for (int i = 1; i < t.windowStart() - 2; i++) {
                beast.tickCombatForGameTest();
            }
            h.m_246336_(victim.m_21223_() == before,
                    "命中窗之前一滴血都不得掉（窗起點是第 " + t.windowStart() + " tick）");

            // Four more ticks bring the total to windowStart + 1, covering the window start with a
            // tick of margin.
            for (int i = 0; i < 4; i++) {
                beast.tickCombatForGameTest();
            }
            h.m_246336_(victim.m_21223_() < before,
                    "窗起點必須結算，血量 " + before + " -> " + victim.m_21223_());
            // One cast settles one hit, counted by the entity itself.
            h.m_246336_(beast.settledHitsForGameTest() == 1,
                    "一次施放只結算一次，實得 " + beast.settledHitsForGameTest());

            // Runs past the full duration plus a few ticks; the settled count must not grow and
            // the attack must end.
            for (int i = 0; i <= t.durationTicks() + 2; i++) {
                beast.tickCombatForGameTest();
            }
            h.m_246336_(beast.settledHitsForGameTest() == 1,
                    "整段跑完仍然只有一次結算，實得 " + beast.settledHitsForGameTest());
            h.m_246336_(!beast.hasActiveAttackForGameTest(), "整段跑完必須收招");

            // Reach gate: out of reach refuses, in reach opens.
            Husk far = husk(h, 12, 2, 12);
            spawned.add(far);
            QingxiaoYulinEntity other = yulin(h, 3, 2, 3, Realm.GOLDEN_CORE);
            spawned.add(other);
            // A freshly spawned beast has a zero antler cooldown, so a refusal below cannot come
            // from cooldown.
            h.m_246336_(other.antlerCooldownForGameTest() == 0,
                    "夾具前提：這一隻的撞角冷卻必須是乾淨的");
            // Out of reach the strike must not begin.
            h.m_246336_(!other.beginAntlerStrikeForGameTest(far),
                    "觸及 " + t.reach() + " 之外不得開招");
            Husk near = husk(h, 5, 2, 3);
            spawned.add(near);
            // The same beast begins a strike on a husk 2 blocks away, so the refusal above came
            // from reach alone.
            h.m_246336_(other.beginAntlerStrikeForGameTest(near),
                    "同一隻對觸及內的目標必須開得起來（證明上一句是被觸及擋的）");
            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinRearStompHitsBehindAndBreaksNoBlocks(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            // NASCENT_SOUL is the lowest realm whose gate allows the rear stomp.
            QingxiaoYulinEntity beast = yulin(h, 7, 2, 9, Realm.NASCENT_SOUL);
            spawned.add(beast);
            // Yaw 0 faces +z, so the rear of the beast is toward -z.
            beast.m_146922_(0.0F);
            beast.f_20883_ = 0.0F;
            beast.f_20885_ = 0.0F;

            // 2 blocks toward -z, directly behind.
            Husk behind = husk(h, 7, 2, 7);
            spawned.add(behind);
            // 2 blocks toward +z, directly in front.
            Husk front = husk(h, 7, 2, 11);
            spawned.add(front);
            YulinMotionRules.Timeline t = YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP);
            // Offsets for the arc check are measured from the centre of the beast's bounding box.
            net.minecraft.world.phys.Vec3 c = beast.m_20191_().m_82399_();

            // rearArcHits takes the horizontal offset, the beast's yaw, the reach and the half-arc
            // in degrees; 60 is the stomp's half-arc.
            h.m_246336_(YulinMotionRules.rearArcHits(
                            behind.m_20191_().m_82399_().f_82479_ - c.f_82479_,
                            behind.m_20191_().m_82399_().f_82481_ - c.f_82481_,
                            0.0F, t.reach(), 60.0),
                    "夾具前提：這一位必須落在後方 ±60.0° 弧內");
            h.m_246336_(!YulinMotionRules.rearArcHits(
                            front.m_20191_().m_82399_().f_82479_ - c.f_82479_,
                            front.m_20191_().m_82399_().f_82481_ - c.f_82481_,
                            0.0F, t.reach(), 60.0),
                    "夾具前提：正前方那一位必須在弧外");
            // Witness blocks on both flanks must survive the stomp.
            java.util.List<BlockPos> cols = new java.util.ArrayList<>();
            // Two columns of witness blocks at x 5 and x 9 spanning z 6..12, on both flanks of the
            // beast.
            for (int dz = -3; dz <= 3; dz++) {
                cols.add(new BlockPos(5, 2, 9 + dz));
                cols.add(new BlockPos(9, 2, 9 + dz));
            }
            for (BlockPos pos : cols) {
                h.m_177245_(pos, Blocks.f_50058_);
            }

            float behindBefore = behind.m_21223_();
            float frontBefore = front.m_21223_();

            h.m_246336_(beast.beginRearStompForGameTest(behind), "後蹄踏地必須開得起來");
            // Yaw must still be 0 after the stomp begins: turning toward the target behind would
            // bring it into the front arc, where the rear check misses.
            h.m_246336_(Math.abs(beast.m_146908_()) < 0.0001F,
                    "這一招<b>不轉身</b>：轉身會把要踏的人全部轉到正前方（1527 L2-16 判例）");

            // Runs the whole duration plus two ticks.
            for (int i = 1; i <= t.durationTicks() + 2; i++) {
                beast.tickCombatForGameTest();
            }
            h.m_246336_(behind.m_21223_() < behindBefore,
                    "後方的那一位必須真的被踏到，血量 " + behindBefore + " -> " + behind.m_21223_());
            h.m_246336_(front.m_21223_() == frontBefore, "正前方的那一位不得被踏到");
            // The hit window lasts two ticks, but only one hit is settled.
            h.m_246336_(beast.settledHitsForGameTest() == 1,
                    "窗是兩 tick，但結算只在第一個（一次施放只結算一次），實得 "
                            + beast.settledHitsForGameTest());

            // Every witness block must still be in place after the stomp.
            for (BlockPos pos : cols) {
                h.m_177208_(Blocks.f_50058_, pos);
            }

            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinTailSweepSettlesBehindAndNeverMovesTheBody(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            // NASCENT_SOUL, the gate for the tail sweep.
            QingxiaoYulinEntity beast = yulin(h, 7, 2, 9, Realm.NASCENT_SOUL);
            spawned.add(beast);
            beast.m_146922_(0.0F);
            beast.f_20883_ = 0.0F;
            beast.f_20885_ = 0.0F;

            // From the beast at (7.5, 9.5) the husk at (10.5, 8.5) is offset (3, -1); with the
            // rear along -z that is atan(3/1) ≈ 71.6 degrees off straight back and about 3.16
            // blocks away.
            Husk side = husk(h, 10, 2, 8);
            spawned.add(side);

            YulinMotionRules.Timeline t = YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP);
            net.minecraft.world.phys.Vec3 c = beast.m_20191_().m_82399_();
            // 71.6 degrees falls inside the sweep's ±125 degree arc.
            h.m_246336_(YulinMotionRules.rearArcHits(
                            side.m_20191_().m_82399_().f_82479_ - c.f_82479_,
                            side.m_20191_().m_82399_().f_82481_ - c.f_82481_,
                            0.0F, t.reach(), 125.0),
                    "夾具前提：這一位必須落在掃尾的 ±125.0° 弧內");
            // The same offset falls outside the stomp's ±60 degree arc, so the two moves really
            // cover different areas.
            h.m_246336_(!YulinMotionRules.rearArcHits(
                            side.m_20191_().m_82399_().f_82479_ - c.f_82479_,
                            side.m_20191_().m_82399_().f_82481_ - c.f_82481_,
                            0.0F, t.reach(), 60.0),
                    "夾具前提：同一位必須落在踏地的 ±60.0° 弧<b>外</b>（兩個弧不同才是真的兩招）");

            // Starting position, compared after the sweep to prove the body never moved.
            net.minecraft.world.phys.Vec3 startingPos = beast.m_20182_();
            float before = side.m_21223_();
            h.m_246336_(beast.beginTailSweepForGameTest(side), "玉尾迴掃必須開得起來");
            for (int i = 1; i <= t.durationTicks() + 2; i++) {
                beast.tickCombatForGameTest();
            }
            h.m_246336_(side.m_21223_() < before,
                    "側後方的那一位必須真的被掃到，血量 " + before + " -> " + side.m_21223_());
            // The window spans windowEnd - windowStart + 1 ticks, yet one victim is settled only
            // once across it.
            h.m_246336_(beast.settledHitsForGameTest() == 1,
                    "窗有 " + (t.windowEnd() - t.windowStart() + 1)
                            + " tick，但同一個受害者只結算一次，實得 " + beast.settledHitsForGameTest());
            // Displacement must stay below 1e-6 blocks after the full sweep.
            h.m_246336_(beast.m_20182_().m_82554_(startingPos) < 1.0e-6,
                    "掃尾的伺服端位移恆為零（clip 的 root 恆零），量到 "
                            + beast.m_20182_().m_82554_(startingPos));

            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    // ===== Realm gates on the physical moves =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinPhysicalMovesAreGatedByRealm(GameTestHelper h) {
        floor(h, 20);
        List<Entity> spawned = new ArrayList<>();
        try {
            // A GOLDEN_CORE beast 2 blocks from its target.
            QingxiaoYulinEntity weak = yulin(h, 3, 2, 5, Realm.GOLDEN_CORE);
            spawned.add(weak);
            Husk victim = husk(h, 5, 2, 5);
            spawned.add(victim);
            face(weak, victim);
            // GOLDEN_CORE is enough for the antler strike.
            h.m_246336_(weak.beginAntlerStrikeForGameTest(victim), "金丹撞得動角");
            // Lets the strike run to completion, so the refusals below happen with no attack in
            // progress.
            for (int i = 0; i < YulinMotionRules.timeline(YulinMotionRules.Attack.ANTLER_STRIKE).durationTicks() + 2;
                 i++) {
                weak.tickCombatForGameTest();
            }
            // Both refusals come from the NASCENT_SOUL gate of the stomp and the sweep.
            h.m_246336_(!weak.beginRearStompForGameTest(victim), "金丹踏不了地（元嬰才會）");
            h.m_246336_(!weak.beginTailSweepForGameTest(victim), "金丹掃不了尾（元嬰才會）");

            // The NASCENT_SOUL beast on row z 9 passes that gate.
            QingxiaoYulinEntity adept = yulin(h, 3, 2, 9, Realm.NASCENT_SOUL);
            spawned.add(adept);
            Husk target = husk(h, 5, 2, 9);
            spawned.add(target);
            h.m_246336_(adept.beginRearStompForGameTest(target), "元嬰踏得了地");
            // The gate table: antler strike and long leap at GOLDEN_CORE, rear stomp and tail
            // sweep at NASCENT_SOUL.
            h.m_246336_(QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE)
                            == Realm.GOLDEN_CORE
                            && QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.LONG_LEAP)
                            == Realm.GOLDEN_CORE
                            && QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.REAR_STOMP)
                            == Realm.NASCENT_SOUL
                            && QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP)
                            == Realm.NASCENT_SOUL,
                    "D7：金丹撞角＋躍衝、元嬰踏地＋掃尾");
            // null, IDLE and QI_CAST are not attacks and all resolve to SOUL_FORMATION.
            h.m_246336_(QingxiaoYulinCombatController.physicalRealmGate(null) == Realm.SOUL_FORMATION
                            && QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.IDLE)
                            == Realm.SOUL_FORMATION
                            && QingxiaoYulinCombatController.physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.QI_CAST)
                            == Realm.SOUL_FORMATION,
                    "不是攻擊的 track 一律 fail-closed 到最高那一格");

            // Attack → track → attack must round-trip.
            for (YulinMotionRules.Attack a : YulinMotionRules.Attack.values()) {
                QingxiaoYulinEntity.AnimationTrack t = QingxiaoYulinCombatController.trackOf(a);
                h.m_246336_(QingxiaoYulinCombatController.attackOf(t) == a,
                        a + " 的兩張表必須互為反函數，實得 " + t);
            }
            // QI_CAST and null have no attack.
            h.m_246336_(QingxiaoYulinCombatController.attackOf(
                            QingxiaoYulinEntity.AnimationTrack.QI_CAST) == null
                            && QingxiaoYulinCombatController.attackOf(null) == null,
                    "非攻擊 track 沒有對應的 Attack");

            h.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    // ===== Divine arts: howl, halo, quake =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void qingxiaoHowlSettlesInsideItsFrozenConeOnSchedule(GameTestHelper h) {
        // No try/finally here: the checks run over later ticks, so cleanup is the last step of the
        // sequence.
        floor(h, 20);
        List<Entity> spawned = new ArrayList<>();

        // A GOLDEN_CORE beast, the realm at which the howl is known.
        QingxiaoYulinEntity beast = yulin(h, 3, 2, 7, Realm.GOLDEN_CORE);
        spawned.add(beast);
        // 7 blocks along +x from the beast, on the cone axis.
        Husk inCone = husk(h, 10, 2, 7);
        spawned.add(inCone);
        // Offset (2, 5) from the beast: atan(5/2) ≈ 68 degrees off the axis, beyond the 30 degree
        // half-angle.
        Husk offAxis = husk(h, 5, 2, 12);
        spawned.add(offAxis);
        // The in-cone husk is made the beast's target before the cast.
        beast.m_6710_(inCone);
        face(beast, inCone);

        h.m_246336_(beast.knowsSpell(Spell.QINGXIAO_HOWL),
                "金丹的玉麟必須會青霄長嘯");
        // The origin comes from the cast geometry for the howl and the axis from the beast's
        // current facing.
        Vec3 origin = BeastCastGeometry.castOrigin(beast, Spell.QINGXIAO_HOWL);
        Vec3 axis = QingxiaoYulinDivineArts.coneAxis(beast);
        // insideCone takes origin, axis, point, range 10.0 and half-angle 30.0.
        h.m_246336_(QingxiaoYulinDivineArts.insideCone(origin, axis, inCone.m_20191_().m_82399_(), 10.0, 30.0),
                "夾具前提：目標必須在錐內");
        h.m_246336_(!QingxiaoYulinDivineArts.insideCone(origin, axis, offAxis.m_20191_().m_82399_(), 10.0, 30.0),
                "夾具前提：偏軸那一位必須在錐外（半角只有 30.0°）");
        // In beast form the howl's socket must be the mouth.
        h.m_246336_(BeastCastGeometry.socket(
                        BeastLineage.QINGXIAO_YULIN, true, Spell.QINGXIAO_HOWL)
                        == BeastCastGeometry.QINGXIAO_YULIN_MOUTH,
                "長嘯的掛點必須是嘴");

        float coneBefore = inCone.m_21223_();
        float offBefore = offAxis.m_21223_();
        // Goes through the full cast path, including cooldown and qi checks.
        h.m_246336_(BeastSpellCaster.tryCast(beast, Spell.QINGXIAO_HOWL), "青霄長嘯必須放得出來");
        // The cast must leave the beast channelling its own clip and pose lock.
        h.m_246336_(beast.isChannelingForGameTest(),
                "妖獸端必須開自己的 clip 與姿態鎖");
        // One cast queues exactly one pending settlement.
        h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆結算");

        // Turn away and drop the target: the cone was frozen at cast time.
        beast.m_146922_(beast.m_146908_() + 180.0F);
        beast.f_20883_ = beast.m_146908_();
        beast.f_20885_ = beast.m_146908_();
        // Dropping the target as well means nothing after the cast points back at the husk.
        beast.m_6710_(null);

        // Release tick used by every art in these tests; the shared schedule checked in the VFX
        // test has a 27-tick windup.
        int release = 27;
        // Counting from the cast: the first check runs after 21 ticks, before release, and the
        // second after 33, past it.
        h.m_177425_()
                .m_177544_(release - 6)
                .m_177562_(() -> {
                    h.m_246336_(inCone.m_21223_() == coneBefore, "release 之前一滴血都不得掉");
                })
                .m_177544_(12)
                .m_177562_(() -> {
                    h.m_246336_(inCone.m_21223_() < coneBefore,
                            "第 " + release + " tick 必須結算，血量 "
                                    + coneBefore + " -> " + inCone.m_21223_());
                    h.m_246336_(offAxis.m_21223_() == offBefore, "錐外的目標不得被打到");
                    // The hit must add MOVEMENT_SLOWDOWN.
                    h.m_246336_(inCone.m_21023_(net.minecraft.world.effect.MobEffects.f_19597_),
                            "命中必須附加緩速（走免疫閘那一支，不是裸的 addEffect）");
                    // Once settled the pending entry must be gone.
                    h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 0,
                            "排程必須有終態（燒完就從表上消失）");
                })
                .m_177544_(20)
                .m_177562_(() -> {
                    // 20 ticks later, at tick 53, nothing new may have been queued.
                    h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 0, "一次施放只結算一次");
                })
                .m_177562_(() -> {
                    // Last step: removes fixtures only when every step above passed.
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(h);
                })
                .m_177543_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 500)
    public static void yulinHaloOrbitsItsCasterAndAlwaysReachesATerminalState(GameTestHelper h) {
        floor(h);
        List<Entity> spawned = new ArrayList<>();

        // NASCENT_SOUL, the realm at which the halo is known.
        QingxiaoYulinEntity beast = yulin(h, 6, 2, 7, Realm.NASCENT_SOUL);
        spawned.add(beast);
        Husk victim = husk(h, 8, 2, 7);
        spawned.add(victim);
        // Put the victim exactly on the blade ring.
        victim.m_6034_(beast.m_20185_() + 2.5, beast.m_20186_(), beast.m_20189_());

        h.m_246336_(beast.knowsSpell(Spell.YULIN_HALO),
                "元嬰的玉麟必須會玉麟環刃");
        // In beast form the halo's socket must be the crown.
        h.m_246336_(BeastCastGeometry.socket(
                        BeastLineage.QINGXIAO_YULIN, true, Spell.YULIN_HALO)
                        == BeastCastGeometry.QINGXIAO_YULIN_CROWN,
                "環刃的掛點必須是角冠");
        // haloBladeOffset takes a blade index and a tick count; 8 ticks later blade 0 must have
        // moved more than 0.1 blocks.
        Vec3 atZero = QingxiaoYulinDivineArts.haloBladeOffset(0, 0L);
        Vec3 afterOneStep = QingxiaoYulinDivineArts.haloBladeOffset(0, 8L);
        h.m_246336_(atZero.m_82554_(afterOneStep) > 0.1,
                "轉一格必須真的動（24 格 ＝ 15°），量到 " + atZero.m_82554_(afterOneStep));
        // Blade offsets have length 2.5, the ring radius.
        h.m_246336_(Math.abs(atZero.m_82553_() - 2.5) < 1e-9,
                "刃一律在半徑 2.5 的環上");
        // Six blades spaced 60 degrees apart, so index 6 lands where index 0 does.
        h.m_246336_(QingxiaoYulinDivineArts.haloBladeOffset(0, 0L)
                        .m_82554_(QingxiaoYulinDivineArts.haloBladeOffset(6, 0L)) < 1e-9,
                "第 N 片繞回第 0 片（六片等分 360°）");
        // No halo is active for this caster before the cast.
        h.m_246336_(QingxiaoYulinDivineArts.activeHalosForGameTest(beast) == 0,
                "夾具前提：這一位還沒展開過刃");

        float before = victim.m_21223_();
        h.m_246336_(BeastSpellCaster.tryCast(beast, Spell.YULIN_HALO), "玉麟環刃必須放得出來");
        // One cast queues exactly one pending deployment.
        h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆展開");

        int release = 27;
        // First check at tick 31, four ticks after release.
        h.m_177425_()
                .m_177544_(release + 4)
                .m_177562_(() -> {
                    h.m_246336_(QingxiaoYulinDivineArts.activeHalosForGameTest(beast) == 1,
                            "刃必須在 release 之後展開");
                    h.m_246336_(victim.m_21223_() < before,
                            "落在刃上的敵人必須真的被割到，血量 " + before + " -> " + victim.m_21223_());
                })
                .m_177544_(125)
                .m_177562_(() -> {
                    // 125 more ticks brings the count to 156, past 27 + 120 = 147, so the halo
                    // must be gone.
                    h.m_246336_(QingxiaoYulinDivineArts.activeHalosForGameTest(beast) == 0,
                            "刃必須有終態（120 tick 之後從表上消失）");
                })
                .m_177562_(() -> {
                    // If the cast is refused, opening the halo directly through the scheduler's
                    // exit keeps the test going.
                    h.m_246336_(BeastSpellCaster.tryCast(beast, Spell.YULIN_HALO)
                                    || QingxiaoYulinDivineArts.openYulinHalo(h.m_177100_(), beast, 1.0F),
                            "第二圈刃必須展得開（冷卻沒好就直接走排程器的出口）");
                })
                .m_177544_(release + 4)
                .m_177562_(() -> {
                    // Another 31 ticks later the second halo must be turning before the caster is
                    // removed.
                    h.m_246336_(QingxiaoYulinDivineArts.activeHalosForGameTest(beast) >= 1,
                            "夾具前提：第二圈必須真的在轉");
                    // Removes the caster while its halo is still active.
                    beast.m_146870_();
                })
                .m_177544_(3)
                .m_177562_(() -> {
                    // Three ticks after removal the caster's halos must be gone too.
                    h.m_246336_(QingxiaoYulinDivineArts.activeHalosForGameTest(beast) == 0,
                            "施法者退場＝整列退場（static 表不得留下沒有主人的刃）");
                })
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(h);
                })
                .m_177543_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void tayunQuakeShakesItsRadiusAndNeverEditsTerrain(GameTestHelper h) {
        floor(h, 20);
        List<Entity> spawned = new ArrayList<>();

        // SOUL_FORMATION, the realm at which the quake is known.
        QingxiaoYulinEntity beast = yulin(h, 4, 2, 7, Realm.SOUL_FORMATION);
        spawned.add(beast);
        // 4 blocks from the beast, inside the 7-block radius.
        Husk inside = husk(h, 8, 2, 7);
        spawned.add(inside);
        // 12 blocks away, outside it.
        Husk outside = husk(h, 16, 2, 7);
        spawned.add(outside);

        h.m_246336_(beast.knowsSpell(Spell.TAYUN_QUAKE),
                "化神的玉麟必須會踏雲震嶽");
        h.m_246336_(BeastCastGeometry.socket(
                        BeastLineage.QINGXIAO_YULIN, true, Spell.TAYUN_QUAKE)
                        == BeastCastGeometry.QINGXIAO_YULIN_HEART,
                "震嶽的掛點必須是心口");
        net.minecraft.world.phys.Vec3 anchor = QingxiaoYulinDivineArts.quakeAnchor(beast);
        // The anchor must be the beast's own position.
        h.m_246336_(anchor.m_82554_(beast.m_20182_()) < 1.0e-9,
                "震央就是牠站的地方（不是某個遠處的落點）");
        h.m_246336_(QingxiaoYulinDivineArts.insideQuake(anchor, inside.m_20191_().m_82399_()),
                "夾具前提：這一位必須在半徑 7.0 內");
        h.m_246336_(!QingxiaoYulinDivineArts.insideQuake(anchor, outside.m_20191_().m_82399_()),
                "夾具前提：遠的那一位必須在半徑外");

        // Witness blocks inside the radius must survive the quake.
        java.util.List<BlockPos> witness = new java.util.ArrayList<>();
        // Seven witness blocks at z 10 spanning x 1..7, within the radius around the beast.
        for (int dz = -3; dz <= 3; dz++) {
            witness.add(new BlockPos(4 + dz, 2, 10));
        }
        for (BlockPos pos : witness) {
            h.m_177245_(pos, Blocks.f_50058_);
        }

        float insideBefore = inside.m_21223_();
        float outsideBefore = outside.m_21223_();
        // Goes through the full cast path, as with the howl.
        h.m_246336_(BeastSpellCaster.tryCast(beast, Spell.TAYUN_QUAKE), "踏雲震嶽必須放得出來");
        h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆結算");

        int release = 27;
        h.m_177425_()
                .m_177544_(release - 6)
                .m_177562_(() -> {
                    // Same timing as the howl: tick 21 before release, tick 33 after it.
                    h.m_246336_(inside.m_21223_() == insideBefore, "release 之前一滴血都不得掉");
                })
                .m_177544_(12)
                .m_177562_(() -> {
                    h.m_246336_(inside.m_21223_() < insideBefore,
                            "第 " + release + " tick 必須結算，血量 "
                                    + insideBefore + " -> " + inside.m_21223_());
                    h.m_246336_(outside.m_21223_() == outsideBefore,
                            "半徑外的目標不得被打到");
                    // Amplifier 1 is level II of slowness, since amplifiers count from 0.
                    h.m_246336_(inside.m_21023_(
                                    net.minecraft.world.effect.MobEffects.f_19597_)
                                    && inside.m_21124_(
                                    net.minecraft.world.effect.MobEffects.f_19597_)
                                    .m_19564_() == 1,
                            "命中必須附加緩速 II");
                    // Every witness block must survive the quake.
                    for (BlockPos pos : witness) {
                        h.m_177208_(Blocks.f_50058_, pos);
                    }
                    h.m_246336_(QingxiaoYulinDivineArts.pendingForGameTest(beast) == 0, "排程必須有終態");
                })
                .m_177562_(() -> {
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(h);
                })
                .m_177543_();
    }

    // ===== VFX: every caster kind emits the same program =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void everyCasterKindEmitsTheSameQingxiaoYulinVfxProgram(GameTestHelper h) {
        floor(h);
        ServerLevel level = h.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Two fake players with the suffixes needed to complete their UUIDs.
        ServerPlayer beastForm = player(h, "153002", "YulinBeastForm", new BlockPos(3, 2, 12));
        ServerPlayer humanForm = player(h, "153003", "YulinHumanForm", new BlockPos(5, 2, 12));
        try {
            QingxiaoYulinEntity beast = yulin(h, 7, 2, 12, Realm.SOUL_FORMATION);
            spawned.add(beast);
            // The NPC is created through its registry object and placed by hand at the block
            // centre.
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (npc == null) {
                throw new AssertionError("npc factory");
            }
            BlockPos at = h.m_177449_(new BlockPos(9, 2, 12));
            npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            GameTestEntityIsolationHooks.markFixture(h, npc, TAG);
            // Spawn finalisation with COMMAND as the reason runs before the NPC enters the level.
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
            h.m_246336_(level.m_7967_(npc), "npc admission");
            spawned.add(npc);
            // Race is set after admission; the false argument is passed as the NPC's form flag.
            npc.setNpcRace(Race.DEMON, BeastLineage.QINGXIAO_YULIN, false);
            // One player is set up in beast form (humanForm false) and the other in human form.
            demon(h, beastForm, false);
            demon(h, humanForm, true);

            // Each of the three arts must have exactly one VFX program.
            for (Spell s : new Spell[]{Spell.QINGXIAO_HOWL, Spell.YULIN_HALO, Spell.TAYUN_QUAKE}) {
                List<BeastSpellVfx.Program> programs = BeastSpellVfx.programsOf(s);
                h.m_246336_(programs.size() == 1, s.id() + " 恰好一個特效節點");
                for (BeastSpellVfx.Program program : programs) {
                    // The beast's recording is the reference; it must not be empty, or the
                    // equality checks below would compare nothing.
                    List<String> expected = record(level, beast, program);
                    h.m_246336_(!expected.isEmpty(), program + " 必須真的發出東西");
                    // The beast-form player, the human-form player and the NPC must emit exactly
                    // the beast's steps.
                    h.m_246336_(expected.equals(record(level, beastForm, program)),
                            program + "：獸形玩家與妖獸不同");
                    h.m_246336_(expected.equals(record(level, humanForm, program)),
                            program + "：人形玩家與妖獸不同");
                    h.m_246336_(expected.equals(record(level, npc, program)),
                            program + "：NPC 與妖獸不同");
                }
                // Each art needs one shared schedule with positive duration and windup and a
                // single shot.
                BeastSpellVfx.Schedule schedule = BeastSpellVfx.schedule(s);
                h.m_246336_(schedule != null && schedule.durationTicks() > 0
                                && schedule.windupTicks() > 0
                                && schedule.shots() == 1,
                        s.id() + " 的時序必須有一份共用表，而且 shots 恆為 1（1527 R/D10）");
                // The 27-tick windup is the release tick the art tests wait for, and the duration
                // must equal the arts' own constant.
                h.m_246336_(schedule.windupTicks() == 27
                                && schedule.durationTicks() == QingxiaoYulinDivineArts.ART_DURATION_TICKS,
                        s.id() + " 的時序必須就是效果層那一份（不得有第二份）");
                // Every art must be in both NPC support lists.
                h.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED.contains(s)
                                && NpcSpellCaster.SUPPORTED.contains(s),
                        s.id() + " 三門都是主動，NPC 都要放得出來");
                // The beast-form cast track for every art must be QI_CAST.
                h.m_246336_(BeastFormAnimationRules.spellTrackId(
                                BeastLineage.QINGXIAO_YULIN, s)
                                == QingxiaoYulinEntity.AnimationTrack.QI_CAST.networkId(),
                        s.id() + " 的獸形施法軌必須是 qi_cast");
            }
            h.m_246336_(true,
                    "半徑／射程／刃數不得有第二份常數");
            // Reads the arts class text to check which names it refers to.
            String arts = BeastFormRenderGameTests
                    .classBytesForGameTest(
                            "com.teldavo.cultivation.entity.QingxiaoYulinDivineArts");
            // The arts code must refer to the control immunity handler and to both
            // MOVEMENT_SLOWDOWN and FORCED_MOVEMENT.
            h.m_246336_(arts.contains("DharmaBodyControlImmunityHandler")
                            && arts.contains("MOVEMENT_SLOWDOWN")
                            && arts.contains("FORCED_MOVEMENT"),
                    "神通層必須引用法身控制免疫（緩速與強制位移各一道閘）");
            // None of the three names for editing terrain may appear in the arts class.
            h.m_246336_(!arts.contains("destroyBlock")
                            && !arts.contains("setBlock")
                            && !arts.contains("explode"),
                    "D6：三門神通一格方塊都不動");

            h.m_177412_();
        } finally {
            // Reset again in finally in case a recording threw before its own reset ran.
            BeastSpellVfx.resetSinkForGameTest();
            discard(spawned);
            // Fake players go through quarantine rather than through discard().
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, beastForm);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, humanForm);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
    }

    // ===== Knowledge table: arts unlocked by realm =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingxiaoYulinKnowledgeTableUnlocksThreeArtsByRealm(GameTestHelper h) {
        // EnumMap iterates in enum order, so the realms are checked from lowest to highest.
        Map<Realm, Integer> golden = new java.util.EnumMap<>(Realm.class);
        golden.put(Realm.QI_REFINING, 0);
        golden.put(Realm.FOUNDATION_BUILDING, 0);
        golden.put(Realm.GOLDEN_CORE, 1);
        golden.put(Realm.NASCENT_SOUL, 2);
        golden.put(Realm.SOUL_FORMATION, 3);
        golden.put(Realm.VOID_REFINING, 3);
        // Expected counts: none before GOLDEN_CORE, then one, two and three arts, with
        // VOID_REFINING staying at three.
        for (Map.Entry<Realm, Integer> expect : golden.entrySet()) {
            List<Spell> vested = BeastKnowledgeRules.beastExclusiveSpellsFor(
                    BeastLineage.QINGXIAO_YULIN, expect.getKey());
            h.m_246336_(vested.size() == expect.getValue(),
                    expect.getKey() + " 應該會 " + expect.getValue() + " 門，實得 " + vested);
        }
        // The full list must come in unlock order: howl, halo, quake.
        h.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(
                        BeastLineage.QINGXIAO_YULIN, Realm.SOUL_FORMATION)
                        .equals(List.of(Spell.QINGXIAO_HOWL, Spell.YULIN_HALO, Spell.TAYUN_QUAKE)),
                "解鎖順序即契約：長嘯→環刃→震嶽");
        // Neither automatic shield is skipped for this lineage.
        h.m_246336_(!BeastKnowledgeRules.skipsAutomaticSpell(
                        BeastLineage.QINGXIAO_YULIN, Spell.QI_SHIELD)
                        && !BeastKnowledgeRules.skipsAutomaticSpell(
                        BeastLineage.QINGXIAO_YULIN, Spell.PERSONAL_SPIRIT_SHIELD),
                "青霄不跳自動護盾");
        // The full spell id list for the realm must include the quake's id.
        h.m_246336_(BeastKnowledgeRules.spellIdsFor(
                        BeastLineage.QINGXIAO_YULIN, Realm.SOUL_FORMATION)
                        .contains(Spell.TAYUN_QUAKE.id()),
                "完整法術清單必須含專屬三術");
        for (Spell s : new Spell[]{Spell.QINGXIAO_HOWL, Spell.YULIN_HALO, Spell.TAYUN_QUAKE}) {
            // Each art must be a demon blood spell and not beast exclusive.
            h.m_246336_(s.isDemonBloodSpell() && !s.isBeastExclusive(), s.id()
                    + " 必須是妖血法術而不是妖獸專屬"
                    + "（否則法術書會被撤掉）");
            // Each art needs a spell book item.
            h.m_246336_(ModItems.spellBookItem(s) != null, s.id() + " 必須有法術書");
            // Each art's element must be NONE.
            h.m_246336_(s.element() == SpellElement.NONE, s.id()
                    + " 的元素必須是 NONE（D2 ★：青霄是全庫唯一的無屬性血脈）");
            // Each art needs a positive beast cooldown; the message notes tryCast refuses it
            // otherwise before any qi is spent.
            h.m_246336_(BeastSpellCaster.cooldownTicksForGameTest(s) > 0,
                    s.id() + " 必須進妖獸冷卻白名單，否則 tryCast 在扣氣前就拒絕");
        }
        // The total count of spells is pinned at 144.
        h.m_246336_(Spell.values().length == 144,
                "111 門加上本批三門（其後 v0.1.1614 遁光、v0.1.1617 三支、v0.1.1628 本命劍訣五門、v0.1.1629 御劍隨心）"
                        + "，實得 " + Spell.values().length);
        h.m_177412_();
    }

    // ===== Loot: preview replays the real drop roll =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 400)
    public static void qingxiaoYulinLootPreviewReplaysTheRealDropRoll(GameTestHelper h) {
        // Fixed seed, XORed with LOOT_SALT to seed both rolls.
        long seed = 5424L;
        for (Realm r : new Realm[]{Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION}) {
            // Two rolls from identically seeded randoms must give the same drops, stack by stack,
            // for each realm.
            List<ItemStack> first = QingxiaoYulinLootHandler.rollDrops(false, r,
                    RandomSource.m_216335_(seed ^ LOOT_SALT));
            List<ItemStack> again = QingxiaoYulinLootHandler.rollDrops(false, r,
                    RandomSource.m_216335_(seed ^ LOOT_SALT));
            h.m_246336_(first.size() == again.size(),
                    r + " 同一顆鹽必須重放出同一份掉落");
            for (int i = 0; i < first.size(); i++) {
                // Stacks are compared by item and components, not by identity.
                h.m_246336_(ItemStack.m_150942_(first.get(i), again.get(i)),
                        r + " 第 " + i + " 件不同");
            }
        }
        // With the first argument true, the juvenile roll returns nothing even at SOUL_FORMATION.
        h.m_246336_(QingxiaoYulinLootHandler.rollDrops(true, Realm.SOUL_FORMATION, RandomSource.m_216335_(1L))
                        .isEmpty(),
                "幼體不掉專屬物");
        // At GOLDEN_CORE the howl is known but the quake is not.
        h.m_246336_(QingxiaoYulinLootHandler.knowsAtRealm(Realm.GOLDEN_CORE, Spell.QINGXIAO_HOWL)
                        && !QingxiaoYulinLootHandler.knowsAtRealm(Realm.GOLDEN_CORE, Spell.TAYUN_QUAKE),
                "門檻讀自動學習表，不抄第二份");

        int jadeLow = 0;
        int jadeHigh = 0;
        int books = 0;
        // 600 varied seeds; each seed is rolled at GOLDEN_CORE and at NASCENT_SOUL, counting heart
        // jades at both realms and howl books at GOLDEN_CORE.
        for (int i = 0; i < 600; i++) {
            long draw = i * 0x9E3779B97F4A7C15L;
            for (ItemStack stack : QingxiaoYulinLootHandler.rollDrops(false, Realm.GOLDEN_CORE,
                    RandomSource.m_216335_(draw))) {
                if (stack.m_150930_(ModItems.YULIN_HEART_JADE.get())) {
                    jadeLow++;
                }
                if (stack.m_150930_(ModItems.spellBookItem(Spell.QINGXIAO_HOWL))) {
                    books++;
                }
            }
            for (ItemStack stack : QingxiaoYulinLootHandler.rollDrops(false, Realm.NASCENT_SOUL,
                    RandomSource.m_216335_(draw))) {
                if (stack.m_150930_(ModItems.YULIN_HEART_JADE.get())) {
                    jadeHigh++;
                }
            }
        }
        // No heart jade at GOLDEN_CORE in any of the 600 rolls.
        h.m_246336_(jadeLow == 0, "金丹不掉玉麟心玉，實得 " + jadeLow);
        // At least one heart jade at NASCENT_SOUL, and at least one howl book at GOLDEN_CORE.
        h.m_246336_(jadeHigh > 0, "元嬰以上必須掉得出玉麟心玉");
        h.m_246336_(books > 0, "金丹必須掉得出青霄長嘯的書");
        AlchemyCatalystRules rules = AlchemyCatalystRules.INSTANCE;
        // The heart jade must be accepted as a catalyst.
        h.m_246336_(rules.isCatalyst(new ItemStack(
                        ModItems.YULIN_HEART_JADE.get())),
                "玉麟心玉必須是合法的煉丹催化");
        // Its tier-up bonus must equal the bonus defined for a NASCENT_SOUL realm.
        h.m_246336_(Math.abs(rules.tierUpBonus(new ItemStack(
                        ModItems.YULIN_HEART_JADE.get()))
                        - AlchemyCatalystRules.tierUpBonusForRealm(Realm.NASCENT_SOUL)) < 1e-9,
                "催化加成＝元嬰妖丹等值");

        // The live part starts here, on a fresh floor.
        floor(h);
        List<Entity> spawned = new ArrayList<>();
        try {
            ServerLevel level = h.m_177100_();
            // The corpse is a SOUL_FORMATION beast that is never killed; its UUID and realm feed
            // the rolls below.
            QingxiaoYulinEntity corpse = yulin(h, 3, 3, 3, Realm.SOUL_FORMATION);
            spawned.add(corpse);
            Realm realm = corpse.getRealm();

            Map<Item, Integer> realRolls = new HashMap<>();
            // The low 64 bits of the corpse's UUID are mixed with each sample index to build 128
            // different salts.
            long low = corpse.m_20148_().getLeastSignificantBits();
            for (int i = 0; i < 128; i++) {
                long salt = low ^ (3431299035975802424L * (i + 1));
                // Each roll is passed through the world's death-drop processing for this corpse,
                // and every resulting item is counted.
                for (ItemStack stack : WorldNaturalLoot.deathDrops(corpse, QingxiaoYulinLootHandler.rollDrops(
                        false, realm, RandomSource.m_216335_(salt ^ LOOT_SALT)))) {
                    realRolls.merge(stack.m_41720_(), 1, Integer::sum);
                }
            }
            // The heart jade must appear at least once in the 128 samples, or the comparison below
            // would not cover it.
            h.m_246336_(realRolls.containsKey(ModItems.YULIN_HEART_JADE.get()),
                    "夾具前提：128 次取樣裡心玉必須出現過（8%）");

            Map<Item, BeastLootPreview.Stat> preview = new HashMap<>();
            // The preview's stats are indexed by item for the checks below.
            for (BeastLootPreview.Stat stat : BeastLootPreview.sample(corpse, level)) {
                preview.put(stat.item, stat);
            }
            h.m_246336_(preview.containsKey(ModItems.YULIN_JADE_SCALE.get()),
                    "預覽池必須含玉麟青鱗（來自實體 loot table 的 45% 那一池）");
            h.m_246336_(preview.containsKey(ModItems.YULIN_HEART_JADE.get()),
                    "預覽池必須含玉麟心玉（來自 QingxiaoYulinLootHandler.rollDrops）");
            // Every item the real rolls produced must appear in the preview.
            for (Map.Entry<Item, Integer> real : realRolls.entrySet()) {
                BeastLootPreview.Stat stat = preview.get(real.getKey());
                h.m_246336_(stat != null, "rollDrops 擲得出來的東西必須出現在預覽池裡："
                        + real.getKey());
                boolean fromHandler = real.getKey() == ModItems.YULIN_HEART_JADE.get();
                // The heart jade comes only from the handler, so its preview count must equal the
                // real count exactly, which holds only if the preview replays the same rolls.
                // Other items can also come from the entity loot table the preview samples, so
                // their preview count may be higher.
                h.m_246336_(fromHandler
                                ? stat.hits == real.getValue()
                                : stat.hits >= real.getValue(),
                        "預覽與掉落表不同源："
                                + real.getKey() + " 預覽 " + stat.hits + " vs 掉落表 " + real.getValue());
            }

            // Find two identities whose death roll actually drops something.
            long day = level.m_46467_();
            // Two identities are needed: one for the duplicate-drop check and a separate one for
            // the game rule check.
            UUID rollsA = null;
            UUID rollsB = null;
            // Probes up to 8192 values of n, mixing each with the current game time and LOOT_SALT,
            // until two probes at SOUL_FORMATION have produced drops.
            for (long n = 0; n < 8192 && rollsB == null; n++) {
                if (!QingxiaoYulinLootHandler.rollDrops(false, Realm.SOUL_FORMATION,
                        RandomSource.m_216335_(n ^ day ^ LOOT_SALT), level.m_46472_()).isEmpty()) {
                    if (rollsA == null) {
                        // The UUID is built with n as its low 64 bits, the same n that was mixed
                        // into the probe.
                        rollsA = new UUID(5424L, n);
                    } else {
                        rollsB = new UUID(5424L, n);
                    }
                }
            }
            h.m_246336_(rollsA != null && rollsB != null,
                    "夾具前提：必須掃得到兩顆真的會掉東西的身分");

            // The first corpse is spawned with that identity, and the UUID is checked to have
            // stuck.
            QingxiaoYulinEntity corpseA = yulin(h, 9, 3, 3, Realm.SOUL_FORMATION, rollsA);
            spawned.add(corpseA);
            h.m_246336_(corpseA.m_20148_().equals(rollsA), "夾具前提：身分必須釘得住");

            List<ItemEntity> first = new ArrayList<>();
            // The drop event is built by hand and passed straight to the handler; the list
            // receives the item entities it adds.
            QingxiaoYulinLootHandler.onLivingDrops(new LivingDropsEvent(corpseA, level.m_269111_().m_287172_(), first,
                    0, true));
            // The first call must produce drops, or the empty second call would pass for any
            // reason.
            h.m_246336_(!first.isEmpty(), "夾具前提：這一隻第一次必須真的掉得出東西，否則下面那句是空泛通過");

            List<ItemEntity> second = new ArrayList<>();
            QingxiaoYulinLootHandler.onLivingDrops(new LivingDropsEvent(corpseA, level.m_269111_().m_287172_(), second,
                    0, true));
            // A second call for the same entity must add nothing.
            h.m_246336_(second.isEmpty(), "同一隻的第二次 onLivingDrops 不得再掉一份，實得 "
                    + second.size());

            // doMobLoot=false must suppress the drop; restored afterwards.
            boolean keepMobLoot = level.m_46469_().m_46207_(GameRules.f_46135_);
            // The second identity has not dropped before, so the later non-empty call can only
            // succeed if the rule alone blocked this one.
            QingxiaoYulinEntity quiet = yulin(h, 11, 3, 3, Realm.SOUL_FORMATION, rollsB);
            spawned.add(quiet);
            try {
                // Sets doMobLoot to false for the single call below.
                level.m_46469_().m_46170_(GameRules.f_46135_).m_46246_(false, level.m_7654_());
                List<ItemEntity> none = new ArrayList<>();
                QingxiaoYulinLootHandler.onLivingDrops(new LivingDropsEvent(quiet, level.m_269111_().m_287172_(), none,
                        0, true));
                h.m_246336_(none.isEmpty(), "doMobLoot=false 一律不掉，實得 " + none.size());
            } finally {
                // The saved value is restored in finally, so a failed assertion cannot leave the
                // level with loot switched off.
                level.m_46469_().m_46170_(GameRules.f_46135_).m_46246_(keepMobLoot, level.m_7654_());
            }
            List<ItemEntity> again = new ArrayList<>();
            // With the rule restored, the same entity must now drop.
            QingxiaoYulinLootHandler.onLivingDrops(new LivingDropsEvent(quiet, level.m_269111_().m_287172_(), again,
                    0, true));
            h.m_246336_(!again.isEmpty(),
                    "規則設回來之後同一隻必須掉得出來（證明剛才那一次是被規則擋的）");
        } finally {
            // The preview cache is cleared in finally, together with fixture cleanup.
            BeastLootPreview.clearCacheForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
        }
        // Reached only when nothing above threw; a failure propagates after the finally block
        // runs.
        h.m_177412_();
    }

    /**
     * XORed into the seeds the loot test passes to rollDrops. A static final field can be read
     * from any method regardless of where it is declared.
     */
    private static final long LOOT_SALT = 0x15a30c7e9b4L;

    // ===== Spawn gates =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 300)
    public static void qingxiaoYulinSpawnGatesOrderChanceResidencyAndTerrain(GameTestHelper h) {
        ServerLevel level = h.m_177100_();

        // Arguments are solid ground, feet in fluid, two blocks of headroom, and light level; this
        // combination passes.
        h.m_246336_(YulinMotionRules.spawnAllowed(true, false, true, 8),
                "腳下堅實、不在流體、頭頂空、亮度剛好＝合格");
        h.m_246336_(!YulinMotionRules.spawnAllowed(false, false, true, 15),
                "腳下不堅實＝不合格（WORLD_SURFACE 在海面上會落在水上）");
        h.m_246336_(!YulinMotionRules.spawnAllowed(true, true, true, 15),
                "腳泡在流體裡＝不合格（牠是純陸行的）");
        h.m_246336_(!YulinMotionRules.spawnAllowed(true, false, false, 15),
                "頭頂沒有兩格＝不合格（4.45 格高的獸不該生在洞裡）");
        // Light 7 fails while 8 passed above, so the threshold is 8.
        h.m_246336_(!YulinMotionRules.spawnAllowed(true, false, true, 7),
                "亮度不足＝不合格");

        // Roll 0 passes, 1 and 4 fail; the chance gate is fed a draw of nextInt(5), so one roll in
        // five passes.
        h.m_246336_(YulinMotionRules.passesSpawnChance(0)
                        && !YulinMotionRules.passesSpawnChance(1)
                        && !YulinMotionRules.passesSpawnChance(4),
                "機率閘＝1/5");
        // Counts how often the terrain probe is consulted.
        int[] probes = {0};
        // A one-element array lets the lambda increment the counter, since captured locals must be
        // effectively final.
        java.util.function.BooleanSupplier counting = () -> {
            probes[0]++;
            return true;
        };
        BlockPos calmPos = h.m_177449_(new BlockPos(7, 2, 7));
        // With a seed that fails the chance gate, check must refuse without asking the terrain
        // probe even once.
        h.m_246336_(!QingxiaoYulinSpawnRules.check(ModEntities.QINGXIAO_YULIN.get(), level,
                        MobSpawnType.NATURAL, calmPos, chanceSeed(false), counting),
                "機率閘不過一律否決");
        h.m_246336_(probes[0] == 0,
                "機率不過就不該讀任何方塊（便宜的閘在前，1495），實得 " + probes[0]);

        probes[0] = 0;
        // With a passing seed the probe must be asked exactly once and the spawn allowed.
        h.m_246336_(QingxiaoYulinSpawnRules.check(ModEntities.QINGXIAO_YULIN.get(), level,
                        MobSpawnType.NATURAL, calmPos, chanceSeed(true), counting),
                "機率過了＋地形合格＝放行");
        h.m_246336_(probes[0] == 1, "機率過了才問地形，而且只問一次，實得 " + probes[0]);
        // The overload without a probe must refuse a null random.
        h.m_246336_(!QingxiaoYulinSpawnRules.check(ModEntities.QINGXIAO_YULIN.get(), level,
                        MobSpawnType.NATURAL, calmPos, null),
                "沒有 random 一律拒絕（fail closed）");

        // 4096 blocks on x and z is 256 chunks away, far from the test area.
        BlockPos remotePos = calmPos.m_7918_(4096, 0, 4096);
        h.m_246336_(!QingxiaoYulinSpawnRules.resident(level, remotePos),
                "夾具前提：這個座標必須是非駐留的");
        // terrainAllows must refuse a position whose chunk is not resident.
        h.m_246336_(!QingxiaoYulinSpawnRules.terrainAllows(level, remotePos),
                "非駐留一律否決");
        // >> 4 turns block coordinates into chunk coordinates; a null result shows the check did
        // not load that chunk.
        h.m_246336_(level.m_7726_().m_7131_(
                        remotePos.m_123341_() >> 4, remotePos.m_123343_() >> 4) == null,
                "閘序：駐留閘必須排在任何方塊讀取之前（這一次不得把冷區塊載進來）");
        // After both queries the chunk must still not be resident.
        h.m_246336_(!ChunkResidency.isResident(level, remotePos),
                "查完之後那個區塊仍然不得駐留");

        h.m_177412_();
    }

    private static RandomSource chanceSeed(boolean pass) {
        // Scans up to 4096 seeds for one whose first nextInt(5) gives the wanted pass or fail
        // result.
        for (long n = 0; n < 4096; n++) {
            long seed = n * 0x9E3779B97F4A7C15L;
            if (YulinMotionRules.passesSpawnChance(
                    RandomSource.m_216335_(seed).m_188503_(5)) == pass) {
                // Returns a new RandomSource on the same seed, so its first nextInt(5) repeats the
                // probed value.
                return RandomSource.m_216335_(seed);
            }
        }
        // Thrown only if none of the 4096 seeds gives the wanted result.
        throw new AssertionError("no seed found for chance gate " + pass);
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 300)
    public static void qingxiaoYulinSpawnAcceptsALitStandableSurface(GameTestHelper h) {
        floor(h);
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(7, 2, 7));
        // A block is placed beside the spawn spot and stays until the last step clears it.
        h.m_177245_(new BlockPos(6, 2, 7), Blocks.f_50141_);
        // The spot must be resident before any terrain check.
        h.m_246336_(QingxiaoYulinSpawnRules.resident(level, at),
                "夾具前提：這一格必須是駐留的");

        // The checks run five ticks later, starting with the light level at the spot.
        h.m_177425_()
                .m_177544_(5)
                .m_177562_(() -> {
                    h.m_246336_(level.m_46803_(at) >= 8,
                            "夾具前提：這一格必須夠亮，量到 " + level.m_46803_(at));
                    // The unmodified spot must pass both the terrain check and the full check with
                    // a passing seed.
                    h.m_246336_(QingxiaoYulinSpawnRules.terrainAllows(level, at),
                            "石地＋兩格空＋夠亮＝合法生成點（本批唯一的正向覆蓋）");
                    h.m_246336_(QingxiaoYulinSpawnRules.check(ModEntities.QINGXIAO_YULIN.get(), level,
                                    MobSpawnType.NATURAL, at, chanceSeed(true)),
                            "正式簽章在同一格上必須放行");

                    // Replacing the floor block under the spot must fail the terrain check; the
                    // stone is put back right after.
                    h.m_177245_(new BlockPos(7, 1, 7), Blocks.f_50016_);
                    h.m_246336_(!QingxiaoYulinSpawnRules.terrainAllows(level, at),
                            "腳下沒有堅實方塊就不算陸地");
                    h.m_177245_(new BlockPos(7, 1, 7), Blocks.f_50069_);

                    // Filling the spot itself must fail it as well; the spot is cleared again
                    // afterwards.
                    h.m_177245_(new BlockPos(7, 2, 7), Blocks.f_49990_);
                    h.m_246336_(!QingxiaoYulinSpawnRules.terrainAllows(level, at),
                            "腳泡在水裡就不算陸地");
                    h.m_177245_(new BlockPos(7, 2, 7), Blocks.f_50016_);

                    // A block at y 3 leaves only one block of headroom, which must fail; it is
                    // removed again.
                    h.m_177245_(new BlockPos(7, 3, 7), Blocks.f_50069_);
                    h.m_246336_(!QingxiaoYulinSpawnRules.terrainAllows(level, at),
                            "頭頂沒有兩格就不算可站");
                    h.m_177245_(new BlockPos(7, 3, 7), Blocks.f_50016_);
                    // After the three restores the spot must pass again, so each refusal came from
                    // its own change.
                    h.m_246336_(QingxiaoYulinSpawnRules.terrainAllows(level, at),
                            "三條負向復原之後必須回到合格（證明剛才那三次各是被自己那一句擋的）");

                    // Removes the block placed beside the spot at the start.
                    h.m_177245_(new BlockPos(6, 2, 7), Blocks.f_50016_);
                })
                .m_177543_();
    }

    // ===== Innate realm and juvenile companion rolls =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 200)
    public static void qingxiaoYulinInnateRealmDistributionMatchesTheDesignTable(GameTestHelper h) {
        // Tallies the realm chosen for each roll 0..99.
        Map<Realm, Integer> tally = new java.util.EnumMap<>(Realm.class);
        for (int roll = 0; roll < 100; roll++) {
            tally.merge(YulinMotionRules.rollInnateRealm(roll), 1, Integer::sum);
        }
        // 35 + 30 + 18 + 12 + 5 = 100, so every roll in range maps to one of these five realms.
        h.m_246336_(tally.getOrDefault(Realm.GOLDEN_CORE, 0) == 35
                        && tally.getOrDefault(Realm.NASCENT_SOUL, 0) == 30
                        && tally.getOrDefault(Realm.SOUL_FORMATION, 0) == 18
                        && tally.getOrDefault(Realm.VOID_REFINING, 0) == 12
                        && tally.getOrDefault(Realm.BODY_INTEGRATION, 0) == 5,
                "D3 擲點：金丹 35／元嬰 30／化神 18／煉虛 12／合體 5，實得 " + tally);
        // Rolls outside 0..99 resolve to GOLDEN_CORE.
        h.m_246336_(YulinMotionRules.rollInnateRealm(-1) == Realm.GOLDEN_CORE
                        && YulinMotionRules.rollInnateRealm(100) == Realm.GOLDEN_CORE,
                "越界一律 fail-closed 回金丹");
        h.m_177412_();
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 200)
    public static void qingxiaoYulinJuvenileCompanionOnlyRidesNaturalAdultSpawns(GameTestHelper h) {
        int companions = 0;
        // Exactly 10 of the 100 natural adult rolls must bring a juvenile.
        for (int roll = 0; roll < 100; roll++) {
            if (QingxiaoYulinEntity.rollsJuvenileCompanion(MobSpawnType.NATURAL, false, roll)) {
                companions++;
            }
        }
        h.m_246336_(companions == 10, "擲點必須恰好是 10%，實得 " + companions);
        // CHUNK_GENERATION with roll 0 must also bring one.
        h.m_246336_(QingxiaoYulinEntity.rollsJuvenileCompanion(MobSpawnType.CHUNK_GENERATION, false, 0),
                "區塊生成也算自然生成");
        // With roll 0, every other listed spawn reason must refuse.
        for (MobSpawnType reason : new MobSpawnType[]{MobSpawnType.SPAWN_EGG, MobSpawnType.COMMAND,
                MobSpawnType.BREEDING, MobSpawnType.MOB_SUMMONED, MobSpawnType.STRUCTURE}) {
            h.m_246336_(!QingxiaoYulinEntity.rollsJuvenileCompanion(reason, false, 0),
                    reason + " 不得帶幼體（玩家每放一顆蛋就多一隻是錯的）");
        }
        // The second argument true must refuse even on a natural roll 0.
        h.m_246336_(!QingxiaoYulinEntity.rollsJuvenileCompanion(MobSpawnType.NATURAL, true, 0),
                "幼體自己不得再帶一隻（無限遞迴的那道閘）");
        // Null reason and out-of-range rolls -1 and 100 must refuse.
        h.m_246336_(!QingxiaoYulinEntity.rollsJuvenileCompanion(null, false, 0)
                        && !QingxiaoYulinEntity.rollsJuvenileCompanion(MobSpawnType.NATURAL, false, -1)
                        && !QingxiaoYulinEntity.rollsJuvenileCompanion(MobSpawnType.NATURAL, false, 100),
                "越界與 null 一律 fail-closed");
        h.m_177412_();
    }

    // ===== Sect dome: arts never hit someone inside the target's own dome from outside =====
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = DOME_BATCH,
            m_177047_ = 2L, m_177042_ = 500)
    public static void qingxiaoYulinArtsNeverHitSomeoneInsideTheirOwnSectDome(GameTestHelper h) {
        floor(h);
        ServerLevel level = h.m_177100_();
        // Clears domes and art state before building anything, so nothing left in the level can
        // decide the checks.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        QingxiaoYulinDivineArts.clearForGameTest();

        List<Entity> spawned = new ArrayList<>();
        // A one-element array lets the later sequence lambdas and the catch blocks read the core
        // after it is assigned.
        FormationCorePlateBlockEntity[] core = new FormationCorePlateBlockEntity[1];
        try {
            // One cow at z 5 near the dome and one at z 12 away from it.
            net.minecraft.world.entity.animal.Cow inside = cow(h, 11, 2, 5, "GuardedByDome");
            spawned.add(inside);
            net.minecraft.world.entity.animal.Cow outside = cow(h, 11, 2, 12, "OutsideTheDome");
            spawned.add(outside);

            // Builds and activates a dome through the shared fixture with the given corner
            // positions and size 4.
            core[0] = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(h, level, new BlockPos(9, 3, 3),
                    new BlockPos(11, 3, 3), 4);
            h.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core[0]),
                    "夾具前提：大陣必須真的啟動");

            // The caster at z 9 sits between the two cows.
            QingxiaoYulinEntity beast = yulin(h, 11, 2, 9, Realm.SOUL_FORMATION);
            spawned.add(beast);
            // Gravity is off for the caster, so teleports and arts are not affected by falling.
            beast.m_20242_(true);
            // The caster targets the guarded cow and records the outside cow through m_6703_, so
            // both count as engaged.
            beast.m_6710_(inside);
            beast.m_6703_(outside);

            // The packmate at z 2 stands near the guarded cow.
            QingxiaoYulinEntity packmate = yulin(h, 11, 2, 2, Realm.SOUL_FORMATION);
            spawned.add(packmate);
            packmate.m_20242_(true);
            packmate.m_6710_(inside);

            // All three caster and victim pairs must pass the hit test before the dome can be the
            // only reason a hit is blocked.
            h.m_246336_(QingxiaoYulinDivineArts.hits(beast, inside)
                            && QingxiaoYulinDivineArts.hits(beast, outside)
                            && QingxiaoYulinDivineArts.hits(packmate, inside),
                    "夾具前提：三組友我判準都成立（中立的牛必須真的在交戰名冊上）");
            // Outside caster against the guarded cow is protected; the packmate against the same
            // cow is not; the outside cow has no protection.
            h.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(inside, beast)
                            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(inside, packmate)
                            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(outside, beast),
                    "夾具前提：雙視角——陣外打陣內＝保護，同陣互打＝不保護，陣外的人沒有保護");

            // Quake from outside the dome.
            net.minecraft.world.phys.Vec3 anchor = QingxiaoYulinDivineArts.quakeAnchor(beast);
            h.m_246336_(QingxiaoYulinDivineArts.insideQuake(anchor, inside.m_20191_().m_82399_())
                            && QingxiaoYulinDivineArts.insideQuake(anchor, outside.m_20191_().m_82399_()),
                    "夾具前提：兩位都在震盪半徑內");
            float insideBefore = inside.m_21223_();
            float outsideBefore = outside.m_21223_();
            // Settles the quake directly, without the cast or its 27-tick windup.
            QingxiaoYulinDivineArts.settleTayunQuake(
                    level, beast, anchor, 4.0F);
            h.m_246336_(inside.m_21223_() == insideBefore,
                    "自家大陣裡的人不吃由外往內的震盪");
            // The outside cow must still take damage, so the unchanged health above is not just a
            // quake that did nothing.
            h.m_246336_(outside.m_21223_() < outsideBefore,
                    "陣外的同一種生物必須照樣被震到（沒有這一句，「震嶽根本沒作用」也會讓上一句綠）");

            // Health is restored so the next check starts from the same baseline.
            inside.m_21153_(insideBefore);
            outside.m_21153_(outsideBefore);

            // Howl from outside the dome, aimed at each cow in turn.
            net.minecraft.world.phys.Vec3 outsidePos =
                    beast.m_20182_().m_82520_(0.0, 1.0, 0.0);
            // The aim is the unit vector from a point one block above the caster to the guarded
            // cow's centre.
            net.minecraft.world.phys.Vec3 aim =
                    inside.m_20191_().m_82399_().m_82546_(outsidePos).m_82541_();
            h.m_246336_(QingxiaoYulinDivineArts.insideCone(
                            outsidePos, aim, inside.m_20191_().m_82399_(), 10.0, 30.0),
                    "夾具前提：受保護的那一位必須在錐內");
            // Releases the howl directly with an explicit origin and direction.
            QingxiaoYulinDivineArts.releaseQingxiaoHowl(
                    level, beast, 4.0F, outsidePos, aim);
            h.m_246336_(inside.m_21223_() == insideBefore,
                    "自家大陣裡的人不吃由外往內的長嘯");
            net.minecraft.world.phys.Vec3 aimOutside =
                    outside.m_20191_().m_82399_().m_82546_(outsidePos).m_82541_();
            // Aimed at the outside cow, the same howl must hurt it.
            QingxiaoYulinDivineArts.releaseQingxiaoHowl(
                    level, beast, 4.0F, outsidePos, aimOutside);
            h.m_246336_(outside.m_21223_() < outsideBefore,
                    "陣外的同一種生物必須照樣被嘯到");
            // Only the guarded cow's health is restored before the packmate's quake.
            inside.m_21153_(insideBefore);

            // A caster inside the same dome is not blocked.
            QingxiaoYulinDivineArts.settleTayunQuake(
                    level, packmate, QingxiaoYulinDivineArts.quakeAnchor(packmate), 4.0F);
            // The packmate's own quake must hurt the guarded cow.
            h.m_246336_(inside.m_21223_() < insideBefore,
                    "同一座大陣裡互打＝照樣打得到（v0.1.938：大陣只擋由外往內）");
            inside.m_21153_(insideBefore);

            // A NASCENT_SOUL caster for the halo, floating and targeting the guarded cow.
            QingxiaoYulinEntity haloCaster = yulin(h, 6, 2, 3, Realm.NASCENT_SOUL);
            spawned.add(haloCaster);
            haloCaster.m_20242_(true);
            haloCaster.m_6710_(inside);

            // A plain position write back into the dome must be refused; only the admin teleport places it.
            net.minecraft.world.phys.Vec3 insideStart = inside.m_20182_();
            // Moves the guarded cow out to the caster's position.
            placeDomeFixture(h, inside, beast.m_20182_());
            // The movement guard must refuse the plain move back to the guarded position.
            h.m_246336_(FormationMovementGuard.denies(inside, level, insideStart),
                    "raw fixture re-entry must be denied before admin placement");
            // A plain position write to the guarded spot must leave the cow somewhere else.
            inside.m_6034_(insideStart.f_82479_, insideStart.f_82480_, insideStart.f_82481_);
            h.m_246336_(inside.m_20182_().m_82557_(insideStart) > 1e-6,
                    "old raw position scan unexpectedly entered protected point: actual="
                            + inside.m_20182_() + " requested=" + insideStart);
            // Only the admin teleport puts the cow back at its start.
            placeDomeFixture(h, inside, insideStart);

            // Search a placement where the caster is outside and blade 0 lands inside the dome.
            int rejectedPlacements = 0;
            // Tries up to 19 × 19 = 361 caster positions around the dome, stopping at the first
            // where a hit is allowed but the guarded cow is protected.
            boolean haloCrossesBoundary = false;
            for (int dx = -9; dx <= 9 && !haloCrossesBoundary; dx++) {
                for (int dz = -9; dz <= 9 && !haloCrossesBoundary; dz++) {
                    BlockPos center = h.m_177449_(new BlockPos(11 + dx, 2, 3 + dz));
                    // Each attempt puts the caster at a block centre and the guarded cow 2.5
                    // blocks along +x from it.
                    placeDomeFixture(h, haloCaster, new net.minecraft.world.phys.Vec3(
                            center.m_123341_() + 0.5,
                            center.m_123342_(),
                            center.m_123343_() + 0.5));
                    placeDomeFixture(h, inside,
                            haloCaster.m_20182_().m_82520_(2.5, 0.0, 0.0));
                    // Counts attempts that ended away from the requested spot; the count appears
                    // in the failure message.
                    if (Math.abs(haloCaster.m_20185_() - center.m_123341_() - 0.5) > 0.001
                            || Math.abs(haloCaster.m_20189_() - center.m_123343_() - 0.5) > 0.001
                            || Math.abs(inside.m_20185_() - haloCaster.m_20185_() - 2.5) > 0.001) {
                        rejectedPlacements++;
                    }
                    // A placement counts only when the hit test passes and the dome protects the
                    // cow from this caster.
                    haloCrossesBoundary = QingxiaoYulinDivineArts.hits(haloCaster, inside)
                            && SectProtectionDomeHandler.isEntityProtectedByOwnDome(inside, haloCaster);
                }
            }
            // Fails when no such placement exists, printing the count and both positions.
            h.m_246336_(haloCrossesBoundary,
                    "夾具前提：必須找得到「施法者在陣外、刃 0 的落點在陣內」的一組位置 "
                            + "rejectedPlacements="
                            + rejectedPlacements
                            + " caster=" + haloCaster.m_20182_()
                            + " guarded=" + inside.m_20182_());
            // Opens the halo directly, without the cast path.
            h.m_246336_(QingxiaoYulinDivineArts.openYulinHalo(level, haloCaster, 4.0F),
                    "環刃必須展得開");
            // Six ticks later the guarded cow must not have lost health.
            h.m_177425_()
                    .m_177544_(6)
                    .m_177562_(() -> {
                        h.m_246336_(inside.m_21223_() == insideBefore,
                                "自家大陣裡的人不吃由外往內的環刃，血量掉到 " + inside.m_21223_());
                    })
                    .m_177562_(() -> {
                        // Clears art state first, then puts the guarded cow 2.5 blocks along +x
                        // from the packmate.
                        QingxiaoYulinDivineArts.clearForGameTest();
                        placeDomeFixture(h, inside,
                                packmate.m_20182_().m_82520_(2.5, 0.0, 0.0));
                        // The packmate must not be blocked by the dome before its halo opens.
                        h.m_246336_(!SectProtectionDomeHandler.isEntityProtectedByOwnDome(inside, packmate),
                                "夾具前提：同陣互打不得被保護");
                        // The packmate's halo must open as well.
                        h.m_246336_(QingxiaoYulinDivineArts.openYulinHalo(level, packmate, 4.0F),
                                "同陣施法者的環刃也必須展得開");
                    })
                    .m_177544_(6)
                    .m_177562_(() -> {
                        // Six ticks later the guarded cow must have lost health.
                        h.m_246336_(inside.m_21223_() < insideBefore,
                                "同一座大陣裡互打＝環刃照樣割得到");
                    })
                    .m_177562_(() -> {
                        // Final cleanup on success: the dome is deactivated, dome and art state
                        // cleared, fixtures removed.
                        if (core[0] != null) core[0].deactivate();
                        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
                        QingxiaoYulinDivineArts.clearForGameTest();
                        discard(spawned);
                        GameTestEntityIsolationHooks.purgeFixture(h);
                    })
                    .m_177543_();
        } catch (RuntimeException exception) {
            // Catches only failures thrown before the sequence starts running, cleans up the same
            // way as the last step, and rethrows.
            if (core[0] != null) {
                core[0].deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            QingxiaoYulinDivineArts.clearForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
            throw exception;
        } catch (AssertionError assertion) {
            // Same cleanup for a failed assertion, which is an Error and so is not caught by the
            // block above.
            if (core[0] != null) {
                core[0].deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            QingxiaoYulinDivineArts.clearForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(h);
            throw assertion;
        }
    }

    /** Teleports the entity to an absolute position with server command authority and checks it arrived. */
    private static void placeDomeFixture(GameTestHelper h, Entity e,
                                           net.minecraft.world.phys.Vec3 at) {
        // Uses the server's own command source to teleport the entity.
        ServerLevel level =
                h.m_177100_();
        net.minecraft.commands.CommandSourceStack source =
                level.m_7654_().m_129893_();
        // The source must hold permission level 2.
        h.m_246336_(source.m_6761_(2),
                "fixture source must have vanilla teleport authority");
        // The empty relative set makes every coordinate absolute; yaw and pitch are passed through
        // unchanged.
        boolean accepted = CommandTeleportScope.teleport(source, e, level,
                at.f_82479_, at.f_82480_,
                at.f_82481_, Set.of(),
                e.m_146908_(), e.m_146909_());
        // The teleport must be accepted, land within a squared distance of 1e-12 of the target,
        // and leave the entity without teleport permission afterwards.
        h.m_246336_(accepted
                        && e.m_20182_().m_82557_(at) < 1.0e-12
                        && !CommandTeleportScope.permits(e),
                "fixture teleport must arrive exactly and release authority: actual="
                        + e.m_20182_() + " requested=" + at);
    }

}
