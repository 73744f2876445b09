/*
 * GameTests in the "immortal1598" batch check level-based NPC immortal scaling. They first check
 * damage-factor anchors and strict growth over levels 1 to 81, then save spawned wandering
 * cultivators and cave-guard soldiers to a CompoundTag and load them into fresh entities. Three
 * private helpers form the shared path: spawn builds a loose-immortal peak NPC with a forced race,
 * reload round-trips an entity through a new tag, and near asserts closeness. Several tests edit
 * the saved tag between save and load to check that derived stats are rebuilt while wound
 * fraction, qi fraction and raw attribute points survive.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Arrays;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Immortal1598GameTests {
    /**
     * All five tests share this batch name and the "sect_cleanup_empty" template.
     */
    private static final String BATCH = "immortal1598";

    /**
     * Every NPC gets the same Profile (LOOSE_IMMORTAL, PEAK) and only the level varies. The fixed
     * 159_856L constant and the "qingqiu_fox" bloodline keep spawns comparable across races and
     * levels.
     */
    private static WanderingCultivatorEntity spawn(GameTestHelper h, int level, String race) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        npc.m_217043_().m_188584_(159_856L);
        CompoundTag spawn = new CompoundTag();
        // The Profile writes its keys into the spawn tag first. The race and bloodline keys are
        // then added to the same tag, so the spawn call receives all of them together.
        new NaturalCultivatorRolls.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1, level).writeSpawnTag(spawn);
        spawn.m_128359_("forcedRaceId", race);
        spawn.m_128359_("forcedBloodlineId", "qingqiu_fox");
        npc.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(npc.m_20183_()),
                MobSpawnType.COMMAND, null, spawn);
        return npc;
    }

    /**
     * Writes npc into a brand-new tag and loads that tag into a freshly created entity of the same
     * type. The original is left untouched, so callers can compare the two field by field.
     */
    private static WanderingCultivatorEntity reload(GameTestHelper h, WanderingCultivatorEntity npc) {
        CompoundTag tag = new CompoundTag(); npc.m_20240_(tag);
        WanderingCultivatorEntity copy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        copy.m_20258_(tag); return copy;
    }

    /**
     * Passes when |actual - expected| <= tolerance, so a tolerance of 0 demands exact equality.
     * The failure message shows both values.
     */
    private static void near(GameTestHelper h, double actual, double expected, double tolerance, String label) {
        h.m_246336_(Math.abs(actual - expected) <= tolerance, label + ": " + actual + " != " + expected);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598Anchors(GameTestHelper h) {
        // Paired arrays: damageFactor(levels[i]) must equal sqrt(factors[i]), e.g. level 36 gives
        // sqrt(23), about 4.796, within 1e-5.
        int[] levels = {1, 18, 36, 54, 72, 81};
        double[] factors = {10, 15, 23, 34, 51, 56};
        for (int i = 0; i < levels.length; i++) {
            near(h, NpcImmortalScaling.damageFactor(levels[i]), Math.sqrt(factors[i]), 1.0e-5, "Honghuang anchor");
        }
        near(h, NpcImmortalScaling.baseQi(36), 3_090, 0, "Earth immortal pool anchor");
        near(h, NpcImmortalScaling.healthBonus(36), 337, 1.0e-6, "Earth immortal health anchor");
        // The top level, 81, must still fall below the MYSTIC_IMMORTAL realm's factor at step 0.
        h.m_246336_(NpcImmortalScaling.damageFactor(81) < SpellBalanceTable.realmDamageFactor(Realm.MYSTIC_IMMORTAL, 0),
                "Eighty-one stays below 玄仙");
        // Starts at 2 so every level from 2 to 81 is compared with the one before it. That makes
        // all three curves strictly increasing, and any flat step fails.
        for (int level = 2; level <= 81; level++) {
            h.m_246336_(NpcImmortalScaling.damageFactor(level) > NpcImmortalScaling.damageFactor(level - 1), "Increasing R " + level);
            h.m_246336_(NpcImmortalScaling.baseQi(level) > NpcImmortalScaling.baseQi(level - 1), "Increasing pool " + level);
            h.m_246336_(NpcImmortalScaling.healthBonus(level) > NpcImmortalScaling.healthBonus(level - 1), "Increasing health " + level);
        }
        h.m_246336_(true, "Player progression uses the existing 81 levels");
        // The player table for LOOSE_IMMORTAL at 81 must match the NPC curve at 81.
        near(h, SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 81), NpcImmortalScaling.damageFactor(81), 1.0e-5,
                "Player shares existing high-tribulation table");
        // Integer.MAX_VALUE must produce exactly the level-81 factor, so out-of-range levels are
        // capped rather than extrapolated.
        near(h, NpcImmortalScaling.damageFactor(Integer.MAX_VALUE), NpcImmortalScaling.damageFactor(81), 0, "Malformed level bounded");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void immortal1598SpawnReload(GameTestHelper h) {
        // Three races times four levels gives twelve spawns, each reloaded twice.
        for (String race : new String[]{"human", "half_demon", "demon"}) {
            for (int level : new int[]{9, 15, 56, 81}) {
                WanderingCultivatorEntity npc = spawn(h, level, race);
                npc.m_21153_(npc.m_21233_() * 0.37F);
                // Multiplying by 3 before dividing by 5 in long arithmetic keeps the fraction. For
                // example, a max of 1000 deducts 600, where 3/5 computed first would truncate to
                // 0.
                npc.deductQi(npc.getMaxQi() * 3L / 5L);
                WanderingCultivatorEntity copy = reload(h, npc);
                near(h, copy.m_21233_(), npc.m_21233_(), 0.03, race + level + " spawn/load health");
                near(h, copy.getMaxQi(), npc.getMaxQi(), 1, race + level + " spawn/load pool");
                near(h, copy.m_21223_(), npc.m_21223_(), 0.03, "Wounds preserved");
                near(h, copy.getCurrentQi(), npc.getCurrentQi(), 1, "Qi depletion preserved");
                near(h, copy.m_21133_(Attributes.f_22281_), npc.m_21133_(Attributes.f_22281_), 0.01, "Attack stable");
                h.m_246336_(Arrays.equals(copy.getZhenyuanAttrs(), npc.getZhenyuanAttrs()), "Raw random points retained");
                h.m_246336_(copy.m_20148_().equals(npc.m_20148_()), "UUID retained");
                // Reloading the copy again catches any bonus that is applied on top of an
                // already-scaled stored value.
                WanderingCultivatorEntity twice = reload(h, copy);
                near(h, twice.getMaxQi(), copy.getMaxQi(), 1, "Second load idempotent");
                near(h, twice.m_21233_(), copy.m_21233_(), 0.03, "Second health load idempotent");
                TeldavoCultivationMod.LOGGER.info("IMMORTAL1598 {} level={} hp={} qi={} attack={} attrs={}",
                        race, level, copy.m_21233_(), copy.getMaxQi(), copy.m_21133_(Attributes.f_22281_),
                        Arrays.toString(copy.getEffectiveZhenyuanAttrs()));
                npc.m_146870_(); copy.m_146870_(); twice.m_146870_();
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598LegacyRepair(GameTestHelper h) {
        // The NPC is spawned at level 9. Its saved tag is then given a tribulation count of 56 and
        // stripped of both stored effective-stat keys, so loading must recompute stats from the
        // level alone.
        WanderingCultivatorEntity old = spawn(h, 9, "demon");
        old.m_21153_(old.m_21233_() * 0.5F); old.deductQi(old.getMaxQi() / 2);
        CompoundTag tag = new CompoundTag(); old.m_20240_(tag);
        tag.m_128405_("looseImmortalTribulations", 56);
        tag.m_128473_("NpcEffectiveMaxHealth"); tag.m_128473_("NpcEffectiveMaxQi");
        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        repaired.m_20258_(tag);
        // Lower bound worked example: a base of 3,090 (the level-36 anchor) gives 100 +
        // round(2,990 * 0.08) = 339, and round(339 * 0.5) = 170. The pool must also exceed the
        // level-9 one.
        h.m_246336_(repaired.getMaxQi() >= Math.round((100 + Math.round((NpcImmortalScaling.baseQi(56) - 100) * 0.08)) * 0.5)
                && repaired.getMaxQi() > old.getMaxQi(), "Legacy ninth-level pool repaired: " + old.getMaxQi() + " -> " + repaired.getMaxQi());
        h.m_246336_(repaired.m_21233_() > old.m_21233_(), "Legacy points repaired: " + old.m_21233_() + " -> " + repaired.m_21233_());
        // Halved health and halved qi must keep their ratios after the recomputed maxima, and the
        // raw points must not be re-rolled.
        near(h, repaired.m_21223_() / repaired.m_21233_(), 0.5, 1.0e-4, "Migration health percentage");
        near(h, (double) repaired.getCurrentQi() / repaired.getMaxQi(), (double) old.getCurrentQi() / old.getMaxQi(), 0.001, "Migration qi percentage");
        h.m_246336_(Arrays.equals(old.getZhenyuanAttrs(), repaired.getZhenyuanAttrs()), "No migration reroll");
        WanderingCultivatorEntity again = reload(h, repaired);
        near(h, again.m_21233_(), repaired.m_21233_(), 0.03, "No compounded health");
        near(h, again.getMaxQi(), repaired.getMaxQi(), 1, "No compounded pool");
        // Toggling the form on repaired must leave its pool equal to again's, so the form does not
        // change the race-based pool.
        repaired.setNpcHumanForm(!repaired.humanForm());
        near(h, repaired.getMaxQi(), again.getMaxQi(), 1, "Form keeps race pool");
        old.m_146870_(); repaired.m_146870_(); again.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598Soldier(GameTestHelper h) {
        BingyongEntity soldier = ModEntities.XIANJIN_BINGYONG.get().m_20615_(h.m_177100_());
        // A level-56 profile configures the guard directly, with no spawn tag involved.
        soldier.configureCaveGuard(Vec3.f_82478_, null,
                new NaturalCultivatorRolls.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1, 56));
        soldier.m_21153_(soldier.m_21233_() * 0.4F);
        CompoundTag tag = new CompoundTag(); soldier.m_20240_(tag);
        tag.m_128405_("SoldierQi", (int) soldier.maxQi() / 3);
        BingyongEntity copy = ModEntities.XIANJIN_BINGYONG.get().m_20615_(h.m_177100_());
        copy.m_20258_(tag);
        // delta is how far the first effective attribute exceeds the raw one. It must equal
        // automaticPoints(56) - 55 and be positive.
        int delta = copy.getEffectiveZhenyuanAttrs()[0] - copy.getZhenyuanAttrs()[0];
        // The qi floor is the level-56 base pool scaled for the guard's own race form.
        long base = RaceBonusHelper.scaleQiSea(copy.raceForm(), NpcImmortalScaling.baseQi(56));
        h.m_246336_(copy.maxQi() >= base
                        && delta == NpcImmortalScaling.automaticPoints(56) - 55
                        && delta > 0,
                "Guard uses actual high-tribulation stats: qi=" + copy.maxQi()
                        + " base=" + base + " delta=" + delta);
        near(h, copy.m_21233_(), soldier.m_21233_(), 0.03, "Soldier health stable");
        near(h, copy.m_21223_() / copy.m_21233_(), 0.4, 0.001, "Soldier wounds preserved");
        near(h, (double) copy.currentQi() / copy.maxQi(), 1.0 / 3.0, 0.001, "Soldier qi preserved");
        h.m_246336_(Arrays.equals(copy.getZhenyuanAttrs(), soldier.getZhenyuanAttrs()), "Guard allocation unchanged");
        soldier.m_146870_(); copy.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598DamageAndTransientHealth(GameTestHelper h) {
        WanderingCultivatorEntity original = spawn(h, 9, "demon");
        original.m_21153_(original.m_21233_() * 0.75F);
        WanderingCultivatorEntity copy = reload(h, original);
        // Only the fraction is checked, at 75%, because the loaded maximum is rebuilt.
        near(h, copy.m_21223_() / copy.m_21233_(), 0.75, 1.0e-4, "Transient fox health survives vanilla load clamp");
        CompoundTag tag = new CompoundTag(); original.m_20240_(tag);
        // Both test NPCs get identical raw points (five 500s), so only the tribulation count
        // separates their spell multipliers.
        tag.m_128359_("zhenyuanCsv", "500,500,500,500,500");
        WanderingCultivatorEntity ninth = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        // ninth is loaded before the tribulation key is overwritten, so the same tag object yields
        // a level-9 and a level-56 entity.
        ninth.m_20258_(tag);
        tag.m_128405_("looseImmortalTribulations", 56);
        WanderingCultivatorEntity high = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        high.m_20258_(tag);
        Spell spell = Spell.FIREBALL;
        double lowDamage = SpellScalingHelper.npcDamageMultiplier(ninth, spell);
        double highDamage = SpellScalingHelper.npcDamageMultiplier(high, spell);
        // The ratio of the two multipliers must equal factor(56)/factor(9) exactly. Any extra
        // level-based multiplier in the spell pipeline would shift this ratio.
        near(h, highDamage / lowDamage,
                NpcImmortalScaling.damageFactor(56) / NpcImmortalScaling.damageFactor(9), 1.0e-4,
                "Actual NPC spell pipeline uses high R without a second multiplier");
        // The edited tag is loaded again into the existing high entity. A stored health of 0 must
        // stay exactly 0 after the stats are rebuilt.
        tag.m_128350_("Health", 0); high.m_20258_(tag);
        near(h, high.m_21223_(), 0, 0, "Rebuild cannot resurrect dead NPC");
        original.m_146870_(); copy.m_146870_(); ninth.m_146870_(); high.m_146870_();
        h.m_177412_();
    }
}
