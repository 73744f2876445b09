package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the five divine arts of 玄霆狻猊: the lineage table, the
 * {@code isXuantingDivineArt} badges, the NPC combat coverage contract, and
 * the thunder call, quake roar and jade armor casts, each run through
 * {@code BeastSpellCaster.tryCast} or the damage path on an isolated fixture.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuantingDivineArtsGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuantingSuanniBatch";

    /** The five divine arts a 合體 boss must know. */
    private static final List<Spell> FIVE = List.of(
        Spell.XUANYU_THUNDER_CALL,
        Spell.RIVING_PEAK,
        Spell.QUAKE_ROAR,
        Spell.THUNDER_POUNCE,
        Spell.XUANYU_JADE_ARMOR
    );

    private XuantingDivineArtsGameTests() {
    }

    private static void layFloor(GameTestHelper helper, int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /**
     * A 玄霆狻猊 at {@code relative}, pinned at early 合體 with its AI off,
     * ticked in, and checked to know all five divine arts.
     */
    private static XuantingSuanniEntity boss(GameTestHelper helper, BlockPos relative) {
        ServerLevel level = helper.m_177100_();
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) throw new AssertionError("Could not create 玄霆狻猊");
        place(helper, boss, relative);
        // Pinned before the spawn-time call so the realm check below sees 合體 rather than another
        // innate realm.
        boss.setInnateRealmOverrideForGameTest(Realm.BODY_INTEGRATION, SubStage.EARLY);
        boss.m_6518_(level, level.m_6436_(boss.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        helper.m_246336_(level.m_7967_(boss), "boss must enter the level");
        helper.m_246336_(boss.getRealm() == Realm.BODY_INTEGRATION, "the divine-arts fixture must be pinned at 合體");
        boss.m_21557_(true);
        for (int i = 0; i < 21; i++) {
            boss.m_8119_();
        }
        // Knowledge is checked only after the ticks above, so a boss that loses or lacks an art
        // fails here in every test that uses it.
        for (Spell spell : FIVE) {
            helper.m_246336_(boss.knowsSpell(spell), "a fresh 合體 boss must know " + spell);
        }
        return boss;
    }

    private static <T extends Mob> T mob(GameTestHelper helper, EntityType<T> type, BlockPos relative, double maxHealth) {
        ServerLevel level = helper.m_177100_();
        T mob = type.m_20615_(level);
        if (mob == null) throw new AssertionError("Could not create " + type);
        place(helper, mob, relative);
        mob.m_21557_(true);
        // A value of 0 or less keeps the type's default health; the pig is passed 0.0 for that
        // reason.
        if (maxHealth > 0.0) {
            mob.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
            mob.m_21153_((float) maxHealth);
        }
        helper.m_246336_(level.m_7967_(mob), type + " must enter the level");
        return mob;
    }

    private static void place(GameTestHelper helper, LivingEntity entity, BlockPos relative) {
        BlockPos absolute = helper.m_177449_(relative);
        entity.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0f, 0.0f);
        // The marker lets purgeFixture find and remove this entity at test start and in finally
        // blocks.
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:xuanting_suanni_fixture");
    }

    /**
     * Hits the boss from {@code attacker}: the hit must land or be absorbed by
     * the qi shield, and the attacker must become the retaliation target. Then
     * lets the boss tick and refills its qi.
     */
    private static void provoke(GameTestHelper helper, XuantingSuanniEntity boss, LivingEntity attacker) {
        int qiBefore = boss.getCurrentQi();
        float healthBefore = boss.m_21223_();
        boolean landed = boss.m_6469_(boss.m_269291_().m_269333_(attacker), 30.0f);
        // A hit that did not land but lowered qi counts as absorbed by the shield. The assertion
        // below also accepts a health drop, so any one of the three outcomes passes.
        boolean absorbed = !landed && boss.getCurrentQi() < qiBefore;
        helper.m_246336_(landed || absorbed || boss.m_21223_() < healthBefore,
            "provoking hit must land or be absorbed by the innate qi shield");
        // Later casts need a target, and this provoked attacker supplies it.
        helper.m_246336_(boss.m_5448_() == attacker, "the attacker must become the retaliation target");
        // Let the hit settle before the test casts.
        for (int i = 0; i < 12; i++) {
            boss.m_8119_();
        }
        // Refilled after the hit so tests casting next start from a full pool, whatever the shield
        // spent.
        boss.restoreQi(boss.getMaxQi());
    }

    private static boolean linesContain(List<Component> lines, String translationKey) {
        String rendered = Component.m_237115_(translationKey).getString();
        for (Component line : lines) {
            String text = line.getString();
            // Matches either the rendered text or the raw translation key.
            if (text.contains(rendered) || text.contains(translationKey)) return true;
        }
        return false;
    }

    /**
     * The knowledge half: lineage/realm gates hold for the five arts, each
     * carries the badge and stays out of the plain human NPC pool, 玄武's
     * lineage is untouched, and the NPC combat matrix leaves nothing
     * unclassified.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void fiveDivineArtsKnowledgeBadgesAndCoverageContracts(GameTestHelper helper) {
        // Clears fixtures left by other tests in the same batch so they cannot act as targets or
        // threats here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // 240 is 228 earlier spells plus 12 white-snake arts. Adding or removing any Spell
        // constant fails this check until the number is updated.
        helper.m_246336_(Spell.values().length == 240, "0.3.277 spell registry (228 previous, 12 white-snake arts)");

        List<Spell> xuanTing = BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
        helper.m_246336_(xuanTing.size() == 5 && xuanTing.containsAll(FIVE),
            "玄霆血脈 at 合體 must know exactly the five divine arts, got " + xuanTing);
        // Every innate realm gates the five alike.
        for (Realm innate : XuantingSuanniEntity.INNATE_REALMS) {
            List<Spell> known = BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_TING, innate);
            helper.m_246336_(known.size() == 5 && known.containsAll(FIVE),
                "every innate realm (合體／大乘／渡劫) must know all five divine arts, " + innate + " got " + known);
        }
        List<Spell> soulFormation = BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_TING, Realm.SOUL_FORMATION);
        // Only the count and the absence of the two arcane arts are checked, not which three
        // physical arts appear.
        helper.m_246336_(soulFormation.size() == 3
                && !soulFormation.contains(Spell.XUANYU_THUNDER_CALL) && !soulFormation.contains(Spell.XUANYU_JADE_ARMOR),
            "化神 玄霆 knows the three physical arts only, got " + soulFormation);
        List<Spell> xuanWu = BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_WU, Realm.BODY_INTEGRATION);
        // 玄武 at 合體 keeps exactly three spells, none of them from FIVE.
        helper.m_246336_(xuanWu.size() == 3 && FIVE.stream().noneMatch(xuanWu::contains),
            "玄武 lineage must be untouched by the suanni arts, got " + xuanWu);

        for (Spell spell : FIVE) {
            helper.m_246336_(spell.isXuantingDivineArt(), spell + " must carry the 玄霆狻猊 badge");
            helper.m_246336_(linesContain(spell.tooltipLines(false), "spell.teldavo_cultivation.tag.xuanting_divine_art"),
                spell + " tooltip must show the divine-art badge");
            // None of the five is learnable by a plain human NPC.
            helper.m_246336_(!NpcSpellCaster.isLearnableByNpc(spell) && spell.isBeastOrDemonBloodExclusive(),
                spell + " cannot spawn in the plain human knowledge pool");
        }
        // The three physical arts are demon-blood spells, not beast-exclusive.
        for (Spell spell : List.of(Spell.RIVING_PEAK, Spell.QUAKE_ROAR, Spell.THUNDER_POUNCE)) {
            helper.m_246336_(!spell.isBeastExclusive() && spell.isDemonBloodSpell(),
                spell + " has shared book classification");
            helper.m_246336_(linesContain(spell.tooltipLines(false), "spell.teldavo_cultivation.cast.demon_blood_only"),
                spell + " tooltip must explain blood eligibility");
        }
        // Thunder call and jade armor are demon-blood spells as well.
        for (Spell spell : List.of(Spell.XUANYU_THUNDER_CALL, Spell.XUANYU_JADE_ARMOR)) {
            helper.m_246336_(spell.isDemonBloodSpell() && !spell.isBeastExclusive(),
                spell + " is a demon-blood spell (book exists, half-demon/demon race only)");
            helper.m_246336_(linesContain(spell.tooltipLines(false), "spell.teldavo_cultivation.cast.demon_blood_only"),
                spell + " tooltip must state the demon-blood cast restriction");
        }

        // Every NPC combat path must be classified.
        List<String> coverage = NpcCombatCoverage.audit();
        helper.m_246336_(coverage.isEmpty(), "Unclassified NPC combat paths: " + coverage);
        helper.m_177412_();
    }

    /**
     * 雷霆万钧 — refuses without a target; once cast, the first bolt lands at
     * tick 10 and hurts the target, all 12 bolts land, the session closes with
     * the channel, and the cooldown blocks a re-cast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void thunderCallFansTwelveBoltsPinsTheTargetAndRespectsCooldown(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 30, 12, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(4, 2, 6));
        // 40000 health keeps the zombie alive through all twelve bolts, so each bolt can still be
        // observed.
        Zombie zombie = mob(helper, EntityType.f_20501_, new BlockPos(16, 2, 6), 40000.0);
        try {
            // With nothing provoked yet the boss has no target, so the cast must fail and qi stays
            // full for the real cast.
            helper.m_246336_(!BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL),
                "no target → thunder call must refuse before spending qi");
            provoke(helper, boss, zombie);
            int qiBefore = boss.getCurrentQi();
            helper.m_246336_(qiBefore >= Spell.XUANYU_THUNDER_CALL.qiCost(), "boss needs qi for the test");
            float zombieBefore = zombie.m_21223_();
            helper.m_246336_(BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL),
                "thunder call must cast");
            helper.m_246336_(boss.getCurrentQi() == qiBefore - Spell.XUANYU_THUNDER_CALL.qiCost(),
                "casting must spend exactly the spell's qi cost");
            helper.m_246336_(boss.primaryAnimationTrack() == XuantingSuanniEntity.AnimationTrack.THUNDER_CALL,
                "channel must play the THUNDER_CALL track");
            helper.m_246336_(boss.hasDivineArtSessionForGameTest(), "a channel session must be open");
            // An open channel refuses a second cast even though provoke just refilled qi.
            helper.m_246336_(!BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL),
                "re-cast during the channel must be refused");

            // The first bolt lands at tick 10; all twelve are down by lastTick.
            int lastTick = 43;
            for (int tick = 1; tick <= lastTick; tick++) {
                boss.m_8119_();
                if (tick == 10) {
                    // Exactly one bolt by tick 10, so an early second bolt also fails.
                    helper.m_246336_(boss.divineArtBoltsFiredForGameTest() == 1,
                        "the first bolt lands at tick " + tick);
                    helper.m_246336_(zombie.m_21223_() < zombieBefore,
                        "the first bolt must pin the target (zombie hurt at tick " + tick + ")");
                }
            }
            helper.m_246336_(boss.divineArtBoltsFiredForGameTest() == 12,
                "all 12 bolts must land on the resident test floor, got " + boss.divineArtBoltsFiredForGameTest());

            // The session closes with the clip.
            int duration = XuantingSuanniEntity.AnimationTrack.THUNDER_CALL.durationTicks();
            // The loop above ran ticks 1 through 43, so starting here at 43 adds duration minus 43
            // more ticks. The boss has then been ticked exactly duration times since the cast, and
            // the session must be closed by that point.
            for (int tick = lastTick; tick < duration; tick++) {
                boss.m_8119_();
            }
            helper.m_246336_(!boss.hasDivineArtSessionForGameTest(), "the session must close with the channel");
            helper.m_246336_(boss.primaryAnimationTrack() == XuantingSuanniEntity.AnimationTrack.IDLE,
                "channel end returns to IDLE");
            // The 240-tick cooldown per the message outlasts the channel, so a cast right after
            // IDLE must still fail.
            helper.m_246336_(!BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL),
                "the 240-tick cooldown must still block a re-cast right after the channel");
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            zombie.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 巍动咆哮 — three waves: the threat takes exactly one hit per wave, the
     * bystander pig takes none, and the session ends back at IDLE.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void quakeRoarThreeWavesHitEachThreatOncePerWaveAndSpareBystanders(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 24, 24, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(12, 2, 12));
        Pig pig = mob(helper, EntityType.f_20510_, new BlockPos(12, 2, 15), 0.0);
        // The zombie is created only after the refusal check, so the pig is the sole nearby mob
        // when the roar is first tried. The finally block must null-check it.
        Zombie zombie = null;
        try {
            // Cast-time audit: a bystander pig is no qualifying threat.
            helper.m_246336_(!BeastSpellCaster.tryCast(boss, Spell.QUAKE_ROAR),
                "a lone bystander pig is no qualifying threat → roar must refuse before spending qi");
            // 40000 health lets the zombie survive all three waves, so each one shows as a health
            // drop.
            zombie = mob(helper, EntityType.f_20501_, new BlockPos(15, 2, 12), 40000.0);
            provoke(helper, boss, zombie);
            int qiBefore = boss.getCurrentQi();
            float pigBefore = pig.m_21223_();
            helper.m_246336_(BeastSpellCaster.tryCast(boss, Spell.QUAKE_ROAR), "roar must cast with a threat in range");
            helper.m_246336_(boss.getCurrentQi() == qiBefore - Spell.QUAKE_ROAR.qiCost(), "roar spends its qi cost");
            helper.m_246336_(boss.primaryAnimationTrack() == XuantingSuanniEntity.AnimationTrack.ROAR,
                "roar plays the ROAR track");

            // A hit is counted as any drop in zombie health between ticks, so three distinct drops
            // mean three waves each landed once. A wave landing twice, or one wave missing,
            // changes the count.
            int hits = 0;
            float last = zombie.m_21223_();
            int duration = XuantingSuanniEntity.AnimationTrack.ROAR.durationTicks();
            for (int tick = 1; tick <= duration; tick++) {
                boss.m_8119_();
                // Without ticking the zombie, later waves could fall inside its hurt window and
                // not lower health.
                zombie.m_8119_(); // let the zombie's hurt cooldown run between waves
                float now = zombie.m_21223_();
                if (now < last) hits++;
                last = now;
            }
            helper.m_246336_(hits == 3, "each of the three waves must hit the threat exactly once, got " + hits);
            // The pig is in roar range at three blocks but never qualifies as a threat, so its
            // health must be unchanged.
            helper.m_246336_(Math.abs(pig.m_21223_() - pigBefore) < 0.001f,
                "a bystander pig (not a qualifying threat) must never be hit by the roar");
            helper.m_246336_(!boss.hasDivineArtSessionForGameTest()
                    && boss.primaryAnimationTrack() == XuantingSuanniEntity.AnimationTrack.IDLE,
                "roar session must close and return to IDLE");
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            if (zombie != null) zombie.m_146870_();
            pig.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 玄玉為甲 — a lethal blow on an empty qi pool is cancelled and raises the
     * armor for 600 ticks; armored, the boss takes a fraction of incoming
     * damage, its melee carries a lightning rider that roots, each second
     * restores 5% of max qi, expiry starts the cooldown, and the cooldown
     * survives NBT.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void jadeArmorIsTheLastLethalSaveDrainsAllQiRidesLightningRegeneratesAndCoolsDown(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 16, 8, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(4, 2, 4));
        Zombie zombie = mob(helper, EntityType.f_20501_, new BlockPos(8, 2, 4), 40000.0);
        try {
            // Baseline: an unarmoured hit carries no lightning rider, no root.
            provoke(helper, boss, zombie);
            // Reset before both measured hits, so plainLost and armoredLost are taken under the
            // same conditions and can be compared.
            zombie.f_19802_ = 0;
            float plainBefore = zombie.m_21223_();
            helper.m_246336_(zombie.m_6469_(zombie.m_269291_().m_269333_(boss), 10.0f), "baseline hit must land");
            float plainLost = plainBefore - zombie.m_21223_();
            helper.m_246336_(plainLost > 0.0f && !zombie.m_21023_(ModEffects.ROOTED.get()),
                "an unarmoured boss hit carries no rider and no root, lost " + plainLost);

            // The save must trigger on an empty pool, so qi is forced to 0 before the lethal blow.
            boss.drainQi(boss.getCurrentQi());
            helper.m_246336_(boss.getCurrentQi() == 0, "test starts with an empty qi pool (服主：0 靈氣也要能開甲)");

            float healthBefore = boss.m_21223_();
            DamageSource lethal = boss.m_269291_().m_269333_(zombie);
            // Far above any health pool, so without the save this blow would kill. Health must
            // stay unchanged, not merely reduced.
            boss.m_6469_(lethal, 100000.0f);
            helper.m_246336_(boss.m_6084_() && Math.abs(boss.m_21223_() - healthBefore) < 0.001f,
                "the lethal blow must be fully cancelled by 玄玉為甲, health " + boss.m_21223_() + " vs " + healthBefore);
            helper.m_246336_(boss.isJadeArmorActive() && boss.jadeArmorTicksRemaining() == 600,
                "jade armor must be active for 600 ticks after the save");
            helper.m_246336_(boss.getCurrentQi() == 0, "all remaining qi (0) is consumed");

            // Let the save settle, then check the armor cuts a follow-up hit.
            for (int i = 0; i < 12; i++) {
                boss.m_8119_();
            }
            // Ticks since the save may have refilled some qi. Draining it again keeps the qi
            // shield from absorbing the follow-up hit, so the health lost reflects the armor
            // alone.
            boss.drainQi(boss.getCurrentQi()); // drop any qi regained meanwhile
            float before = boss.m_21223_();
            helper.m_246336_(boss.m_6469_(boss.m_269291_().m_269333_(zombie), 100.0f), "a follow-up hit must land");
            float lost = before - boss.m_21223_();
            // A 100 hit must cost between 0 and 2 health. That allows roughly 1% after armor
            // adjustment while still proving the hit landed.
            helper.m_246336_(lost > 0.0f && lost < 2.0f,
                "armored boss must lose ~1% of a 100 hit (armor-adjusted), lost " + lost);

            // While armored, the boss's melee carries a lightning rider that roots.
            zombie.f_19802_ = 0;
            float zombieBefore = zombie.m_21223_();
            helper.m_246336_(zombie.m_6469_(zombie.m_269291_().m_269333_(boss), 10.0f), "boss melee must land");
            float armoredLost = zombieBefore - zombie.m_21223_();
            // The rider is 50% per the message. A 1.3 factor leaves margin for armor and rounding,
            // e.g. plain 10 gives an armored loss above 13.
            helper.m_246336_(armoredLost > plainLost * 1.3f,
                "the 50% lightning rider must add to the host hit: plain " + plainLost + " vs armored " + armoredLost);
            helper.m_246336_(zombie.m_21023_(ModEffects.ROOTED.get()),
                "the rider must root the victim for the 1 s stagger");

            // One second of armor restores at least 5% of max qi.
            for (int i = 0; i < 20; i++) {
                boss.m_8119_();
            }
            // Ceiling of 5% of max qi, e.g. a max of 1000 expects at least 50 and a max of 1010
            // expects at least 51. The check is a lower bound, so extra regen still passes.
            int expectedQi = (int) Math.ceil(boss.getMaxQi() * 0.05);
            helper.m_246336_(boss.getCurrentQi() >= expectedQi,
                "one second of armor must restore ≥5% qi, got " + boss.getCurrentQi() + " expected ≥ " + expectedQi);

            // The 30 s window expires and starts the 60 s cooldown.
            for (int i = 0; i < 600; i++) {
                boss.m_8119_();
            }
            helper.m_246336_(!boss.isJadeArmorActive(), "armor must expire after 600 ticks");
            helper.m_246336_(boss.jadeArmorCooldownTicks() > 0 && boss.jadeArmorCooldownTicks() <= 1200,
                "expiry must start the 60 s cooldown, got " + boss.jadeArmorCooldownTicks());
            // Calls the save directly with the original lethal source, bypassing the damage path.
            helper.m_246336_(!XuantingDivineArts.tryTriggerJadeArmor(boss, lethal),
                "a second lethal save during cooldown must be refused");

            // The cooldown survives an NBT round trip.
            CompoundTag tag = new CompoundTag();
            boss.m_20240_(tag);
            // The reload copy is never added to the level and is discarded right after the
            // comparison.
            XuantingSuanniEntity reloaded = ModEntities.XUANTING_SUANNI.get().m_20615_(helper.m_177100_());
            if (reloaded == null) throw new AssertionError("Could not create reload fixture");
            reloaded.m_20258_(tag);
            helper.m_246336_(reloaded.jadeArmorCooldownTicks() == boss.jadeArmorCooldownTicks(),
                "jade armor cooldown must survive NBT, got " + reloaded.jadeArmorCooldownTicks());
            // Only the cooldown round-trips; the armor had expired before saving, so it must load
            // as inactive.
            helper.m_246336_(!reloaded.isJadeArmorActive(), "reloaded boss must not think the armor is up");
            reloaded.m_146870_();
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            zombie.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
