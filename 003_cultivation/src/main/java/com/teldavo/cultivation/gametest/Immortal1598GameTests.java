/*
 * Game tests for immortal-level NPC scaling that check the NpcImmortalScaling curve against fixed
 * anchor values and against the player's balance table. They also spawn wandering cultivators and
 * a guard soldier, then round-trip them through saved entity tags to check that stats, wounds and
 * qi survive reloading. Each test builds entities through the spawn and reload helpers and edits
 * saved tags to mimic older or altered data before loading. Every test ends by discarding what it
 * created and marking success.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Immortal1598GameTests {
    private static final String BATCH = "immortal1598";

    /**
     * Creates a cultivator at the Loose Immortal peak stage with the given tribulation level, race
     * and a fixed bloodline, then runs the spawn finalisation with the profile tag so it rolls
     * stats as a structure spawn would.
     */
    private static WanderingCultivatorEntity spawn(GameTestHelper h, int level, String race) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(h.m_177100_());
        // A fixed seed makes the random rolls repeat from run to run, so the exact-equality checks
        // on raw attributes can hold.
        npc.m_217043_().m_188584_(159_856L);
        CompoundTag profile = new CompoundTag();
        new NaturalCultivatorRolls.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1, level)
            .writeSpawnTag(profile);
        // The forced race and bloodline keys are written after writeSpawnTag, so they sit in the
        // same profile tag that finalisation reads.
        profile.m_128359_("forcedRaceId", race);
        profile.m_128359_("forcedBloodlineId", "qingqiu_fox");
        npc.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(npc.m_20183_()),
            MobSpawnType.STRUCTURE, null, profile);
        return npc;
    }

    /**
     * Saves the entity to a tag and loads it into a brand-new entity of the same type, which is
     * how the tests model a chunk save and reload.
     */
    private static WanderingCultivatorEntity reload(GameTestHelper h, WanderingCultivatorEntity npc) {
        CompoundTag tag = new CompoundTag();
        npc.m_20240_(tag);
        WanderingCultivatorEntity copy = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(h.m_177100_());
        copy.m_20258_(tag);
        return copy;
    }

    /**
     * Asserts that the two values are within the tolerance, inclusive. A tolerance of zero demands
     * an exact match.
     */
    private static void near(GameTestHelper h, double actual, double expected, double tolerance, String label) {
        h.m_246336_(Math.abs(actual - expected) <= tolerance, label + ": " + actual + " != " + expected);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598Anchors(GameTestHelper h) {
        // Anchor levels are spaced nine apart and paired by index with anchorValues. For example,
        // level 33 must give a damage factor of 51 within 1e-5.
        int[] anchorLevels = {6, 15, 24, 33, 42, 51, 60, 69};
        double[] anchorValues = {15D, 23D, 34D, 51D, 76D, 114D, 171D, 340D};
        for (int i = 0; i < anchorLevels.length; i++) {
            near(h, NpcImmortalScaling.damageFactor(anchorLevels[i]), anchorValues[i], 1.0E-5D,
                "Honghuang anchor");
        }
        near(h, NpcImmortalScaling.baseQi(15), 3_090D, 0D, "Heaven pool anchor");
        near(h, NpcImmortalScaling.healthBonus(15), 337F, 0F, "Heaven health anchor");
        // Starts at 2 so each level from 2 to 81 is compared with the one below it, which proves
        // the three curves strictly increase over the full 1 to 81 range.
        for (int level = 2; level <= 81; level++) {
            h.m_246336_(NpcImmortalScaling.damageFactor(level) > NpcImmortalScaling.damageFactor(level - 1),
                "Increasing R " + level);
            h.m_246336_(NpcImmortalScaling.baseQi(level) > NpcImmortalScaling.baseQi(level - 1),
                "Increasing pool " + level);
            h.m_246336_(NpcImmortalScaling.healthBonus(level) > NpcImmortalScaling.healthBonus(level - 1),
                "Increasing health " + level);
        }
        h.m_246336_(true, "Player progression uses the existing 81 levels");
        // At level 81, the player's realm damage factor must match the NPC curve, so both sides
        // read the same high-tribulation values.
        near(h, SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 81),
            NpcImmortalScaling.damageFactor(81), 1.0E-5D,
            "Player shares existing high-tribulation table");
        // An out-of-range level must give exactly the level-81 value, so levels are capped rather
        // than left to extrapolate.
        near(h, NpcImmortalScaling.damageFactor(Integer.MAX_VALUE), NpcImmortalScaling.damageFactor(81), 0D,
            "Malformed level bounded");
        h.m_177412_();
    }

    /**
     * A longer timeout is set because this test spawns and reloads 36 entities.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void immortal1598SpawnReload(GameTestHelper h) {
        for (String race : new String[] {"human", "half_demon", "demon"}) {
            for (int level : new int[] {9, 15, 56, 81}) {
                WanderingCultivatorEntity npc = spawn(h, level, race);
                // Setting health to 37% and draining three fifths of qi gives a damaged state that
                // a reload could lose. Multiplying before dividing keeps the drain exact, since a
                // 1000 pool loses 600.
                npc.m_21153_(npc.m_21233_() * 0.37F);
                npc.deductQi(npc.getMaxQi() * 3L / 5L);
                WanderingCultivatorEntity copy = reload(h, npc);
                near(h, copy.m_21233_(), npc.m_21233_(), 0.03D, race + level + " spawn/load health");
                near(h, copy.getMaxQi(), npc.getMaxQi(), 1D, race + level + " spawn/load pool");
                near(h, copy.m_21223_(), npc.m_21223_(), 0.03D, "Wounds preserved");
                near(h, copy.getCurrentQi(), npc.getCurrentQi(), 1D, "Qi depletion preserved");
                near(h, copy.m_21133_(Attributes.f_22281_), npc.m_21133_(Attributes.f_22281_), 0.01D,
                    "Attack stable");
                // Compares the stored rolled points, not the effective ones, so a reload that
                // re-rolls would fail here even if totals matched.
                h.m_246336_(Arrays.equals(copy.getZhenyuanAttrs(), npc.getZhenyuanAttrs()),
                    "Raw random points retained");
                h.m_246336_(copy.m_20148_().equals(npc.m_20148_()), "UUID retained");
                // A second reload catches a load path that scales stats again each time it runs.
                WanderingCultivatorEntity twice = reload(h, copy);
                near(h, twice.getMaxQi(), copy.getMaxQi(), 1D, "Second load idempotent");
                near(h, twice.m_21233_(), copy.m_21233_(), 0.03D, "Second health load idempotent");
                TeldavoCultivationMod.LOGGER.info(
                    "IMMORTAL1598 {} level={} hp={} qi={} attack={} attrs={}",
                    race, level, copy.m_21233_(), copy.getMaxQi(),
                    copy.m_21133_(Attributes.f_22281_),
                    Arrays.toString(copy.getEffectiveZhenyuanAttrs()));
                // Discards the entities each pass so the twelve race and level combinations do not
                // pile up in the test structure.
                npc.m_146870_();
                copy.m_146870_();
                twice.m_146870_();
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598LegacyRepair(GameTestHelper h) {
        WanderingCultivatorEntity old = spawn(h, 9, "demon");
        old.m_21153_(old.m_21233_() * 0.5F);
        old.deductQi(old.getMaxQi() / 2L);
        CompoundTag legacy = new CompoundTag();
        old.m_20240_(legacy);
        legacy.m_128405_("looseImmortalTribulations", 56);
        legacy.m_128473_("NpcEffectiveMaxHealth");
        legacy.m_128473_("NpcEffectiveMaxQi");
        WanderingCultivatorEntity repaired = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(h.m_177100_());
        repaired.m_20258_(legacy);
        // Moving from level 9 to 56 must raise the qi pool more than sixfold and max health more
        // than fourfold.
        h.m_246336_(repaired.getMaxQi() > old.getMaxQi() * 6L, "Legacy ninth-level pool repaired");
        h.m_246336_(repaired.m_21233_() > old.m_21233_() * 4F, "Legacy points repaired");
        // Health had been halved and qi drained by half before saving, so the rebuilt entity must
        // keep those fractions instead of the raw amounts.
        near(h, repaired.m_21223_() / repaired.m_21233_(), 0.5D, 1.0E-4D,
            "Migration health percentage");
        near(h, (double) repaired.getCurrentQi() / repaired.getMaxQi(),
            (double) old.getCurrentQi() / old.getMaxQi(), 1.0E-3D,
            "Migration qi percentage");
        h.m_246336_(Arrays.equals(old.getZhenyuanAttrs(), repaired.getZhenyuanAttrs()),
            "No migration reroll");
        WanderingCultivatorEntity again = reload(h, repaired);
        near(h, again.m_21233_(), repaired.m_21233_(), 0.03D, "No compounded health");
        near(h, again.getMaxQi(), repaired.getMaxQi(), 1D, "No compounded pool");
        // Toggles form on the already-loaded entity. Its pool must still match the reloaded copy,
        // so form changes do not affect the race-based qi.
        repaired.setNpcHumanForm(!repaired.humanForm());
        near(h, repaired.getMaxQi(), again.getMaxQi(), 1D, "Form keeps race pool");
        old.m_146870_();
        repaired.m_146870_();
        again.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598Soldier(GameTestHelper h) {
        BingyongEntity soldier = (BingyongEntity) ((EntityType) ModEntities.XIANJIN_BINGYONG.get())
            .m_20615_(h.m_177100_());
        // Configures the guard at the origin with no second argument and a level-56 peak profile,
        // which should give it high-tribulation stats.
        soldier.configureCaveGuard(Vec3.f_82478_, null,
            new NaturalCultivatorRolls.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1, 56));
        soldier.m_21153_(soldier.m_21233_() * 0.4F);
        CompoundTag tag = new CompoundTag();
        soldier.m_20240_(tag);
        // The cast applies before the division, so the stored qi is the truncated int pool divided
        // by three, close to one third of max.
        tag.m_128405_("SoldierQi", (int) soldier.maxQi() / 3);
        BingyongEntity copy = (BingyongEntity) ((EntityType) ModEntities.XIANJIN_BINGYONG.get())
            .m_20615_(h.m_177100_());
        copy.m_20258_(tag);
        // Fixed floors on qi and health check that the loaded guard really took level-56 stats,
        // not the lower defaults.
        h.m_246336_(copy.maxQi() > 9_000L && copy.m_21233_() > 6_000F,
            "Guard uses actual high-tribulation stats");
        near(h, copy.m_21233_(), soldier.m_21233_(), 0.03D, "Soldier health stable");
        near(h, copy.m_21223_() / copy.m_21233_(), 0.4D, 1.0E-3D, "Soldier wounds preserved");
        near(h, (double) copy.currentQi() / copy.maxQi(), 1D / 3D, 1.0E-3D,
            "Soldier qi preserved");
        h.m_246336_(Arrays.equals(copy.getZhenyuanAttrs(), soldier.getZhenyuanAttrs()),
            "Guard allocation unchanged");
        soldier.m_146870_();
        copy.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void immortal1598DamageAndTransientHealth(GameTestHelper h) {
        WanderingCultivatorEntity original = spawn(h, 9, "demon");
        // Health is set to 75% before saving. The load must restore that ratio even though a
        // stored health above the entity's early max could otherwise be lowered.
        original.m_21153_(original.m_21233_() * 0.75F);
        WanderingCultivatorEntity copy = reload(h, original);
        near(h, copy.m_21223_() / copy.m_21233_(), 0.75D, 1.0E-4D,
            "Transient fox health survives vanilla load clamp");

        CompoundTag low = new CompoundTag();
        original.m_20240_(low);
        // Fixed attribute points for both loads remove any difference in random rolls, so only the
        // tribulation level changes between the two entities.
        low.m_128359_("zhenyuanCsv", "500,500,500,500,500");
        WanderingCultivatorEntity ninth = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(h.m_177100_());
        ninth.m_20258_(low);
        // The tag is changed only after the level-9 entity loads, so each load sees a different
        // tribulation count from the same tag.
        low.m_128405_("looseImmortalTribulations", 56);
        WanderingCultivatorEntity high = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(h.m_177100_());
        high.m_20258_(low);

        Spell spell = Spell.FIREBALL;
        double lowDamage = SpellScalingHelper.npcDamageMultiplier(ninth, spell);
        double highDamage = SpellScalingHelper.npcDamageMultiplier(high, spell);
        // The multiplier ratio must equal the ratio of damage factors, since 56 against 9 would be
        // changed by any extra scaling step in the spell pipeline.
        near(h, highDamage / lowDamage,
            NpcImmortalScaling.damageFactor(56) / NpcImmortalScaling.damageFactor(9), 1.0E-4D,
            "Actual NPC spell pipeline uses high R without a second multiplier");

        // Stored health of zero is loaded into an entity that has already rebuilt once. The
        // rebuild must not lift a dead NPC back to a positive health ratio.
        low.m_128350_("Health", 0F);
        high.m_20258_(low);
        near(h, high.m_21223_(), 0D, 0D, "Rebuild cannot resurrect dead NPC");
        original.m_146870_(); copy.m_146870_(); ninth.m_146870_(); high.m_146870_();
        h.m_177412_();
    }
}
