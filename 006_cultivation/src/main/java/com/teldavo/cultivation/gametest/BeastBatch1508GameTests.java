/*
 * Game tests for the boss beast, the beast-technique manuals and the rules classes behind them.
 * Entity tests lay a stone floor and spawn fixtures through shared helpers that tag each entity
 * for isolation. They advance the boss by hand with tickOnce, check derived numbers against
 * formulas recomputed here from the boss's live inputs, and remove every fixture in a finally
 * block. The rule-only tests call static rules classes directly, with seeded RandomSource
 * instances so each roll sequence repeats from run to run.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.event.BeastTechniqueBookDropHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.network.XuantingRoarWavePacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 玄霆狻猊 game tests: spawn health and cultivation, Zhenyuan allocation, self-rescue,
 * beast technique manuals and boss loot preview.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastBatch1508GameTests {
    /**
     * Every test in this class uses this one template and one batch name, so they all start from
     * the same empty structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuantingSuanniBatch";

    /**
     * Tolerance for double comparisons; the checks on float health values use a looser 0.01
     * instead.
     */
    private static final double EPSILON = 1.0E-6D;

    /**
     * Static holder for the test methods; it is never instantiated.
     */
    private BeastBatch1508GameTests() {}

    /**
     * Bumps the entity's tick counter field before running one update, so logic keyed on that
     * counter sees successive values; the qi test below depends on this to line up with the
     * once-per-second tick.
     */
    private static void tickOnce(Entity entity) {
        entity.f_19797_++;
        entity.m_8119_();
    }

    /**
     * Bounds are inclusive on both axes, so (0,0)-(12,12) places 13 × 13 = 169 blocks at relative
     * y = 1; fixtures are placed at y = 2 so they stand on this floor.
     */
    private static void layFloor(GameTestHelper helper, int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /**
     * Centres the entity on the block by adding 0.5 to x and z, keeps y, and zeroes both rotation
     * angles; the fixture tag is what lets purgeFixture find and remove it later.
     */
    private static void place(GameTestHelper helper, Entity entity, BlockPos relative) {
        BlockPos absolute = helper.m_177449_(relative);
        entity.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:xuanting_suanni_fixture");
    }

    /** Spawns a finalized, AI-less boss at the given relative position. */
    private static XuantingSuanniEntity freshBoss(GameTestHelper helper, BlockPos relative) {
        // Fails the test at once when the entity type cannot create an instance, rather than
        // letting a null reach the later checks.
        ServerLevel level = helper.m_177100_();
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) {
            throw new AssertionError("Could not create 玄霆狻猊");
        }
        place(helper, boss, relative);
        // The spawn is finalized at the boss's own position with the SPAWN_EGG reason before the
        // boss is added, because the spawn test checks birth-time state such as full health and
        // the innate realm right after this helper returns.
        boss.m_6518_(level, level.m_6436_(boss.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        helper.m_246336_(level.m_7967_(boss), "boss must enter the level");
        boss.m_21557_(true);
        return boss;
    }

    /** A fresh boss that has already run its first 21 ticks. */
    private static XuantingSuanniEntity boss(GameTestHelper helper, BlockPos relative) {
        // Runs 21 manual ticks so the boss has gone through its early updates before a test reads
        // qi, realm or knowledge from it.
        XuantingSuanniEntity boss = freshBoss(helper, relative);
        for (int tick = 0; tick < 21; tick++) {
            tickOnce(boss);
        }
        return boss;
    }

    /**
     * A non-positive maxHealth leaves the type's default health. Otherwise the attribute base is
     * set first and current health second, so the mob starts full at the new maximum; e.g. 4000
     * gives a zombie that survives the boss's attacks.
     */
    private static <T extends Mob> T mob(GameTestHelper helper, EntityType<T> type, BlockPos relative, double maxHealth) {
        ServerLevel level = helper.m_177100_();
        T mob = type.m_20615_(level);
        if (mob == null) {
            throw new AssertionError("Could not create " + type);
        }
        place(helper, mob, relative);
        mob.m_21557_(true);
        if (maxHealth > 0.0D) {
            mob.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
            mob.m_21153_((float) maxHealth);
        }
        helper.m_246336_(level.m_7967_(mob), type + " must enter the level");
        return mob;
    }

    /** Hits the boss from the attacker so it retaliates, then refills its qi. */
    private static void provoke(GameTestHelper helper, XuantingSuanniEntity boss, LivingEntity attacker) {
        // Qi and health are captured before the hit so the check below can tell whether a 30-point
        // hit was absorbed by qi or taken as damage.
        int qiBefore = boss.getCurrentQi();
        float healthBefore = boss.m_21223_();
        boolean landed = boss.m_6469_(boss.m_269291_().m_269333_(attacker), 30.0F);
        // A hit that did not land still counts when qi went down, which covers the boss's qi
        // shield taking the damage instead of health.
        boolean absorbed = !landed && boss.getCurrentQi() < qiBefore;
        helper.m_246336_(landed || absorbed || boss.m_21223_() < healthBefore,
                "provoking hit must land or be absorbed by the innate qi shield");
        // The attacker must be the boss's target right after the hit, before any tick runs.
        helper.m_246336_(boss.m_5448_() == attacker, "the attacker must become the retaliation target");
        for (int tick = 0; tick < 12; tick++) {
            tickOnce(boss);
        }
        // Refills qi after the 12 ticks so callers can cast at once without the cost of the hit
        // getting in the way.
        boss.restoreQi(boss.getMaxQi());
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 80)
    public static void bossSpawnsAtFullEffectiveHealthWithRealmMultiplierAndDeterministicZhenyuan(GameTestHelper helper) {
        // Purges first so fixtures left over from an earlier test in the batch cannot change this
        // boss's numbers.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 12, 12, 1);
        XuantingSuanniEntity boss = freshBoss(helper, new BlockPos(4, 2, 4));
        XuantingSuanniEntity reloaded = null;
        try {
        // 生命: base attribute stays 320.
        double base = boss.m_21051_(Attributes.f_22276_).m_22115_();
        helper.m_246336_(Math.abs(base - 320.0D) < EPSILON,
                "base MAX_HEALTH stays 320, got " + base);
        // allocated is the stored point split; attrs is the effective split used for bonuses,
        // which the checks below expect to differ only by the bloodline constitution on axis 0.
        float max = boss.m_21233_();
        int[] allocated = boss.getZhenyuanAttrs();
        int[] attrs = boss.getEffectiveZhenyuanAttrs();
        // Effective max health is base 320 + technique HP + constitution bonus, computed from live inputs.
        double rawMax = 320.0D + boss.getAggregatedTechniqueBonus().maxHp
                + BeastZhenyuanRules.maxHealthBonus(attrs);
        double expectedMax = rawMax;
        helper.m_246336_(Math.abs(max - expectedMax) < 0.01F,
                "effective max health must be 基礎320+功法+體質×10 (vanilla ceiling lifted by " +
                        "AttributeLimitLifter, v0.1.1526): expected " + expectedMax + " (raw " + rawMax + ", realm "
                        + boss.getRealm() + "/" + boss.getSubStage() + "), got " + max);
        // Bounds: automatic floor alone versus the floor plus every earned point.
        int automaticFloor = CultivationData.computeAutomaticZhenyuanAttrPerStat(
                boss.getRealm(), boss.getSubStage());
        // Free points for the boss's realm and sub-stage; with the automatic floor they bound what
        // one axis can hold.
        int freePoints = CultivationData.computeTotalZhenyuanEarned(
                boss.getRealm(), boss.getSubStage(), 0);
        int bloodlineConstitution = boss.beastLineage().profile().body();
        int techniqueHp = boss.getAggregatedTechniqueBonus().maxHp;
        // Lowest and highest HP the allocation can yield: constitution at the floor plus bloodline
        // versus the floor plus every free point plus bloodline, each through body114 × 4; e.g.
        // 200 effective constitution gives 100 × 4 = 400 bonus HP.
        double minimumRaw = 320.0D + techniqueHp
                + body114(automaticFloor + bloodlineConstitution) * 4.0D;
        double maximumRaw = 320.0D + techniqueHp
                + body114(automaticFloor + freePoints + bloodlineConstitution) * 4.0D;
        // Shared context string appended to each birth check's message, so a failure shows the
        // realm, both point arrays, the bloodline and the technique HP together.
        String birthDiagnostic = "realm=" + boss.getRealm() + "/" + boss.getSubStage()
                + ", allocated=" + Arrays.toString(allocated)
                + ", effective=" + Arrays.toString(attrs)
                + ", bloodline=" + boss.beastLineage() + "/constitution=" + bloodlineConstitution
                + ", techniques=" + boss.getTechniqueIds() + "/hp=" + techniqueHp
                + ", auto=" + automaticFloor + ", free=" + freePoints
                + ", raw=" + rawMax;
        // The bloodline constitution read here must be 4; the check also pins the race to DEMON
        // and the lineage to XUAN_TING.
        helper.m_246336_(boss.race() == Race.DEMON
                        && boss.beastLineage() == BeastLineage.XUAN_TING
                        && bloodlineConstitution == 4,
                "The natural boss keeps its fixed demon species and Xuan Ting bloodline: "
                        + birthDiagnostic);
        // Axis 0 of the effective array must be exactly the allocated value plus the bloodline
        // constitution, e.g. 30 allocated + 4 = 34.
        helper.m_246336_(attrs[0] == allocated[0] + bloodlineConstitution,
                "Effective constitution contains exactly its allocation plus full demon bloodline: "
                        + birthDiagnostic);
        // Recomputes HP with body114 directly from effective constitution, independently of
        // maxHealthBonus, and requires both routes to agree within EPSILON.
        helper.m_246336_(Math.abs(rawMax - (320.0D + techniqueHp + body114(attrs[0]) * 4.0D))
                        < EPSILON,
                "Independent HP formula remains base 320 + technique HP + effective constitution * 4: "
                        + birthDiagnostic);
        // The actual HP must fall inside the bounds computed above, so HP can never be more than
        // the realm's points allow.
        helper.m_246336_(rawMax >= minimumRaw && rawMax <= maximumRaw,
                "Boss HP must stay inside the actual realm/substage allocation support ["
                        + minimumRaw + ", " + maximumRaw + "]: " + birthDiagnostic);
        // Current health must equal the effective maximum within 0.01, so a newborn boss is not
        // left at the old 320 base after its bonuses apply.
        helper.m_246336_(Math.abs(boss.m_21223_() - max) < 0.01F,
                "a fresh boss must be born at full effective health, got " + boss.m_21223_()
                        + "/" + max);

        // 境界: born already at the innate realm.
        helper.m_246336_(XuantingSuanniEntity.isInnateRealm(boss.getRealm())
                        && boss.getRealm() == boss.innateRealm(),
                "mirror realm must already be the innate 合體～渡劫 realm at birth, got "
                        + boss.getRealm());

        // 真元: the realm's point total, conserved, every axis at/above the automatic floor.
        int expectedTotal = BeastZhenyuanRules.expectedTotal(boss.getRealm(), boss.getSubStage());
        // The sum of all axes must equal the realm/sub-stage total exactly; too few or too many
        // points both fail here.
        helper.m_246336_(BeastZhenyuanRules.sum(allocated) == expectedTotal,
                "zhenyuan allocation must conserve the realm total " + expectedTotal
                        + ", got " + BeastZhenyuanRules.sum(allocated));
        // The same floor as automaticFloor, recomputed for the per-axis loop; no axis may fall
        // below it.
        int auto = CultivationData.computeAutomaticZhenyuanAttrPerStat(boss.getRealm(), boss.getSubStage());
        for (int i = 0; i < allocated.length; i++) {
            helper.m_246336_(allocated[i] >= auto,
                    "every axis carries the automatic floor " + auto + ", axis " + i + " = " + allocated[i]);
        }

        // 筋骨 feeds ATTACK_DAMAGE.
        double attack = boss.m_21133_(Attributes.f_22281_);
        // Expected attack is a base of 26 plus a bonus that depends on the effective points, the
        // realm and the boss's loose-immortal tribulation count.
        double expectedAttack = 26.0D + BeastZhenyuanRules.attackBonus(
                attrs, boss.getRealm(), boss.getLooseImmortalTribulations());
        helper.m_246336_(Math.abs(attack - expectedAttack) < 0.01D,
                "筋骨 must feed ATTACK_DAMAGE at the demon per-point rate: expected "
                        + expectedAttack + ", got " + attack);

        // 氣海: maxQi survives two mirror ticks without a re-roll.
        for (int tick = 0; tick < 41; tick++) {
            tickOnce(boss);
        }
        // Expected maxQi is derived from effective points, so a bloodline or allocation change
        // would show up here too.
        int expectedMaxQi = BeastZhenyuanRules.maxQiFor(boss.getRealm(), boss.getSubStage(), attrs);
        helper.m_246336_(boss.getMaxQi() == expectedMaxQi,
                "氣海 must survive two mirror ticks inside maxQi: expected "
                        + expectedMaxQi + ", got " + boss.getMaxQi());
        // Compares against the array captured at birth, so any re-roll during the 41 ticks fails
        // even if the new split keeps the same total.
        helper.m_246336_(Arrays.equals(boss.getZhenyuanAttrs(), allocated),
                "the allocation must not re-roll on ordinary mirror ticks");

        // Save and reload: allocation, maxQi and effective max health must round-trip.
        CompoundTag tag = new CompoundTag();
        // Serializes the boss into a fresh tag; the copy loaded from it below must rebuild
        // allocation, maxQi and health modifiers on its own.
        boss.m_20240_(tag);
        reloaded = ModEntities.XUANTING_SUANNI.get().m_20615_(helper.m_177100_());
        if (reloaded == null) {
            throw new AssertionError("Could not create reload fixture");
        }
        // Placed four blocks from the original, which is still alive, so the two bosses do not
        // overlap.
        place(helper, reloaded, new BlockPos(8, 2, 4));
        reloaded.m_20258_(tag);
        // The loaded tag carries the original boss's identity, so the copy gets a random UUID
        // before it joins the same level as the original.
        reloaded.m_20084_(UUID.randomUUID());
        helper.m_246336_(helper.m_177100_().m_7967_(reloaded), "reloaded boss must enter the level");
        reloaded.m_21557_(true);
        // The copy gets the same 41 ticks as the original, so any re-roll or re-application on
        // tick would surface in the checks below.
        for (int tick = 0; tick < 41; tick++) {
            tickOnce(reloaded);
        }
        // Equality with the birth array rules out both a re-roll and points being added on top of
        // the saved ones during load.
        helper.m_246336_(Arrays.equals(reloaded.getZhenyuanAttrs(), allocated),
                "zhenyuan CSV must round-trip through NBT without inflating on reload");
        // The reloaded boss's effective max health must equal the formula for its saved values.
        double reloadedRaw = 320.0D + reloaded.getAggregatedTechniqueBonus().maxHp
                + BeastZhenyuanRules.maxHealthBonus(reloaded.getEffectiveZhenyuanAttrs());
        double reloadedExpected = reloadedRaw;
        helper.m_246336_(Math.abs(reloaded.m_21233_() - reloadedExpected) < 0.01F,
                "effective max health must round-trip through NBT (modifiers are permanent): expected "
                        + reloadedExpected + " (raw " + reloadedRaw + "), got " + reloaded.m_21233_()
                        + "; birth value was " + max);
        // A value above 320.01 proves the constitution bonus was applied again after loading, not
        // just that the formula matches a bare 320 base.
        helper.m_246336_(reloaded.m_21233_() > 320.01F,
                "the 體質 modifier must actually be re-applied after the reload, got " + reloaded.m_21233_());
        // Compares with the original boss's expected maxQi, so the qi bonus from points must
        // survive the save and load.
        helper.m_246336_(reloaded.getMaxQi() == expectedMaxQi, "maxQi incl. 氣海 must round-trip");
        helper.m_177412_();
        } finally {
            // Cleanup runs even when a check throws, so neither boss nor any tagged fixture leaks
            // into the next test of the batch.
            boss.m_146870_();
            if (reloaded != null) {
                reloaded.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** Diminishing constitution curve: 200 * points / (200 + points). */
    private static double body114(int points) {
        // Grows with diminishing returns toward 200: 4 points give 800/204 ≈ 3.92, 200 points give
        // exactly 100, and 5000 points give about 192.3. With the × 4 used above, HP from
        // constitution stays under 800.
        return 200.0D * points / (200.0D + points);
    }

    /**
     * The panel's 回氣 number and the boss's actual regeneration are the same number,
     * read from {@link BeastQiRecoveryRules}.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 80)
    public static void bossQiRegenIsTheSameNumberThePanelShows(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 12, 12, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(4, 2, 4));
        try {
            // The number the panel shows; the checks below require it to be positive, equal to
            // BeastQiRecoveryRules.perSecond, and equal to the formula rebuilt here.
            long panel = boss.getNaturalQiRecoveryPerSecond();
            helper.m_246336_(panel > 0 && panel == BeastQiRecoveryRules.perSecond(boss),
                    "the panel 回氣 must be the BeastQiRecoveryRules number and positive, got " + panel);
            // Integer division with a floor of 1: maxQi 15000 gives 100, while maxQi 100 gives 0,
            // raised to 1, before the bonus from points is added.
            long expectedBase = Math.max(1L, boss.getMaxQi() / 150L)
                    + BeastZhenyuanRules.qiRecoveryBonus(boss.getEffectiveZhenyuanAttrs());
            helper.m_246336_(panel == expectedBase,
                    "回氣 = maxQi/150 + 氣海×0.1, expected " + expectedBase + " got " + panel);

            // Drain to zero, then give the boss exactly one full mirror second.
            boss.drainQi(boss.getCurrentQi());
            // Recovery must start from zero, so the qi after one second equals the recovery amount
            // alone.
            helper.m_246336_(boss.getCurrentQi() == 0, "qi drained");
            // Ticks until the counter's remainder mod 20 is 19; e.g. from counter 45 it stops at
            // 59, so the next tick reaches 60.
            while (boss.f_19797_ % 20 != 19) {
                tickOnce(boss);
            }
            tickOnce(boss); // lands on the once-per-second tick
            // Capped at maxQi because recovery cannot go past the pool; for any boss whose
            // recovery is below maxQi this is exactly the panel number.
            helper.m_246336_(boss.getCurrentQi() == Math.min(boss.getMaxQi(), panel),
                    "one mirror second must restore exactly the panel number: expected "
                            + panel + " got " + boss.getCurrentQi());
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 解靈術 clears a spirit lock once the boss has qi, and a restraint ailment
     * interrupts an open divine-art channel.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 160)
    public static void bossSelfDispelsSpiritLockAndRestraintInterruptsChannels(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // The floor is 31 blocks wide on x so the zombie at x = 16 stands on it as well as the
        // boss.
        layFloor(helper, 0, 0, 30, 12, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(4, 2, 6));
        // 4000 health keeps the zombie alive through the boss's retaliation for the rest of the
        // test.
        Zombie zombie = mob(helper, EntityType.f_20501_, new BlockPos(16, 2, 6), 4000.0D);
        try {
            // 知識: knows 解靈術 from 元嬰 upward.
            helper.m_246336_(boss.knowsSpell(Spell.SPIRIT_UNLOCK),
                    "a 合體～渡劫 boss knows 解靈術 by default");
            // The common beast spell list must be empty at GOLDEN_CORE and contain SPIRIT_UNLOCK
            // at NASCENT_SOUL, which pins the unlock to that realm boundary.
            helper.m_246336_(BeastKnowledgeRules.beastCommonSpellsFor(Realm.GOLDEN_CORE).isEmpty()
                            && BeastKnowledgeRules.beastCommonSpellsFor(Realm.NASCENT_SOUL)
                            .contains(Spell.SPIRIT_UNLOCK),
                    "解靈術 unlocks for every beast at 元嬰, not below");
            // SPIRIT_UNLOCK is not beast-exclusive and must still map to a registered spell book
            // item.
            helper.m_246336_(!Spell.SPIRIT_UNLOCK.isBeastExclusive()
                            && ModItems.spellBookItem(Spell.SPIRIT_UNLOCK) != null,
                    "解靈術 must keep its spell book (not routed through the beast-exclusive table)");

            // Out of qi: the lock holds and casting is refused.
            boss.drainQi(boss.getCurrentQi());
            // lockEntity reports whether the lock took hold; the boss has 0 qi at this point.
            helper.m_246336_(SpiritLockHandler.lockEntity(boss), "spirit lock must apply to the boss");
            // Twelve ticks at 0 qi give the self-rescue time to fire if it wrongly ignored the qi
            // cost.
            for (int tick = 0; tick < 12; tick++) {
                tickOnce(boss);
            }
            helper.m_246336_(SpiritLockHandler.isEntityLocked(boss), "with 0 qi the boss must stay locked");
            // While locked the boss counts as restrained, so this cast attempt must return false.
            helper.m_246336_(!BeastSpellCaster.tryCast(boss, Spell.QUAKE_ROAR),
                    "restrained boss must refuse to cast");

            // Give it qi: within a few ticks it self-dispels.
            boss.restoreQi(boss.getMaxQi());
            // Captured after the refill so the difference after the dispel is the spell's cost
            // alone.
            int qiBefore = boss.getCurrentQi();
            for (int tick = 0; tick < 6; tick++) {
                tickOnce(boss);
            }
            helper.m_246336_(!SpiritLockHandler.isEntityLocked(boss),
                    "the boss must dispel the spirit lock within 5 ticks");
            // A successful dispel must leave the boss warded according to SpiritUnbindingHandler.
            helper.m_246336_(SpiritUnbindingHandler.isWarded(boss), "a successful dispel grants the 60 s ward");
            // The boss must spend exactly SPIRIT_UNLOCK's cost; a dispel that fires twice, or for
            // free, fails this.
            helper.m_246336_(boss.getCurrentQi() == qiBefore - Spell.SPIRIT_UNLOCK.qiCost(),
                    "self-rescue must cost exactly 解靈術 qi, got "
                            + (qiBefore - boss.getCurrentQi()));

            // A restraint ailment cuts an open channel.
            provoke(helper, boss, zombie);
            // provoke left the boss with full qi and a target, so this channelled spell must
            // start.
            helper.m_246336_(BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL),
                    "thunder call must cast before the lock");
            helper.m_246336_(boss.hasDivineArtSessionForGameTest(), "channel session must be open");
            // Qi is emptied, then MERIDIAN_FROZEN is applied for 200 ticks at amplifier 0; one
            // tick after that must tear down the open channel.
            boss.drainQi(boss.getCurrentQi());
            boss.m_7292_(new MobEffectInstance(
                    ModEffects.MERIDIAN_FROZEN.get(), 200, 0));
            helper.m_246336_(BeastSpellCaster.isRestrained(boss), "MERIDIAN_FROZEN counts as a restraint");
            tickOnce(boss);
            helper.m_246336_(!boss.hasDivineArtSessionForGameTest(), "restraint must close the divine-art session");
            helper.m_246336_(!boss.movementLockedForGameTest(), "restraint must release the channel movement lock");
            // Besides closing the session and lifting the movement lock, an interrupt must put the
            // primary animation track back to IDLE.
            helper.m_246336_(boss.primaryAnimationTrack() == XuantingSuanniEntity.AnimationTrack.IDLE,
                    "interrupted channel returns to IDLE");
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            zombie.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** Beast techniques own their manuals, share one icon and are gated by demon blood. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 40)
    public static void thirtyFiveBeastTechniquesOwnManualsSharedIconAndDemonBloodGates(GameTestHelper helper) {
        // Collects every technique flagged as beast dao; the later loops check manuals, icon and
        // gating for each.
        List<Technique> beast = new ArrayList<>();
        for (Technique technique : Technique.values()) {
            if (technique.isBeastDao()) {
                beast.add(technique);
            }
        }
        // The total of 74 must split as 50 generic arts plus 3 lineage arts for each lineage
        // below.
        helper.m_246336_(beast.size() == 74,
                "74 beast_dao techniques after the v0.1.1530 QINGXIAO_YULIN family (35 + 15 generic + 24 lineage), got " + beast.size());
        // 50 generic arts plus 3 lineage arts per lineage.
        Map<BeastLineage, Integer> perLineage = new EnumMap<>(BeastLineage.class);
        int generic = 0;
        // Lineage arts are counted by their lineage tag with merge, starting at 1; all others
        // count as generic.
        for (Technique technique : beast) {
            if (technique.isLineageArt()) {
                perLineage.merge(technique.lineageTag(), 1, Integer::sum);
            } else {
                generic++;
            }
        }
        helper.m_246336_(generic == 50,
                "50 generic beast arts (35 legacy + 15 new), got " + generic);
        // getOrDefault makes a lineage with no arts read 0 and fail. Together with 74 total and 50
        // generic, this only passes when BeastLineage has 8 values.
        for (BeastLineage lineage : BeastLineage.values()) {
            helper.m_246336_(perLineage.getOrDefault(lineage, 0) == 3,
                    lineage.id() + " must own exactly 3 lineage arts, got "
                            + perLineage.getOrDefault(lineage, 0));
        }
        // Set.add returns false on a repeat, which is how the loop catches two techniques sharing
        // a manual id.
        Set<String> ids = new HashSet<>();
        for (Technique technique : beast) {
            Item item = ModItems.techniqueBookItem(technique);
            // The registry key is only looked up for a non-null item; a missing item leaves key
            // null and fails the check below.
            ResourceLocation key = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
            // The manual must be a TechniqueBookItem bound back to this exact technique,
            // registered under the path that beastManualId returns.
            helper.m_246336_(item instanceof TechniqueBookItem book
                            && book.technique() == technique
                            && key != null
                            && key.m_135815_().equals(ModItems.beastManualId(technique)),
                    technique.id() + " must register beast_manual_* (got " + key + ")");
            helper.m_246336_(ids.add(ModItems.beastManualId(technique)), "manual ids must be unique");
            helper.m_246336_(technique.iconTexture().equals(Technique.BEAST_DAO_ICON),
                    technique.id() + " must use the shared beast GUI icon");
            helper.m_246336_(TechniquePrerequisites.requiresDemonBlood(technique),
                    technique.id() + " requires demon blood");
        }
        // The converse check: no technique outside beast dao may carry the demon-blood
        // requirement.
        for (Technique technique : Technique.values()) {
            if (!technique.isBeastDao()) {
                helper.m_246336_(!TechniquePrerequisites.requiresDemonBlood(technique),
                        technique.id() + " must not be gated by demon blood");
            }
        }
        // Chest/loot separation: a beast manual can only come from the natural beast-manual
        // pool, and natural human pools are unaware of techniques that demand demon blood.
        Set<Item> beastPool = new HashSet<>();
        // For every tier, the human technique list and human book list must hold no beast
        // technique, while the beast-manual items of that tier are gathered into one pool.
        for (ItemTier tier : ItemTier.values()) {
            for (Technique technique : CultivationRandomPools.techniquesForTier(tier)) {
                helper.m_246336_(!technique.isBeastDao(),
                        "the human technique pool must not mix in beast techniques: " + technique.id());
            }
            for (Item item : CultivationRandomPools.techniqueBookItemsForTier(tier)) {
                helper.m_246336_(!(item instanceof TechniqueBookItem book) || !book.technique().isBeastDao(),
                        "the human book pool must not mix in beast manuals");
            }
            beastPool.addAll(CultivationRandomPools.beastManualItemsForTier(tier));
        }
        // Each beast technique's manual must appear in the beast pool of at least one tier, so
        // none is unobtainable from loot.
        for (Technique technique : beast) {
            helper.m_246336_(beastPool.contains(ModItems.techniqueBookItem(technique)),
                    "every beast manual must be reachable from the natural beast-manual pool: "
                            + technique.id());
        }
        // Caps the beast-manual loot group at a quarter of the human technique-book group's
        // weight.
        helper.m_246336_(CultivationChestLoot.BEAST_MANUAL_GROUP_WEIGHT
                        <= CultivationChestLoot.TECHNIQUE_BOOK_GROUP_WEIGHT / 4,
                "the beast-manual chest group must weigh at most a quarter of the human technique group");

        // Eligibility gate: mortal body cannot learn or equip a beast technique; half-demon can.
        Technique godStride = Technique.BEAST_XUANTING_THUNDER_JADE;
        // Mortal body is the case without demon blood; it must be blocked from both learning and
        // equipping, including through TechniqueLoadoutHelper.
        CultivationData mortal = new CultivationData();
        mortal.setPhysique(Physique.MORTAL_BODY);
        // A present learnBlocker result means learning is refused; an empty one means it is
        // allowed.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(mortal, godStride).isPresent()
                        && !TechniquePrerequisites.canEquip(mortal, godStride)
                        && !TechniqueLoadoutHelper.canEquipForCurrentState(mortal, godStride),
                "a mortal-body player can neither learn nor equip a beast technique");
        // BASIC_BODY serves as the human control: the same mortal data must be allowed to learn
        // and equip it.
        helper.m_246336_(TechniquePrerequisites.learnBlocker(mortal, Technique.BASIC_BODY).isEmpty()
                        && TechniquePrerequisites.canEquip(mortal, Technique.BASIC_BODY),
                "human techniques are untouched by the demon-blood gate");

        // HALF_DEMON_FAINT counts as demon-blooded, so the same beast technique passes both gates.
        CultivationData halfDemon = new CultivationData();
        halfDemon.setPhysique(Physique.HALF_DEMON_FAINT);
        helper.m_246336_(TechniquePrerequisites.learnBlocker(halfDemon, godStride).isEmpty()
                        && TechniquePrerequisites.canEquip(halfDemon, godStride),
                "a half-demon player can learn and equip a beast technique");
        // The technique is learned first and then equipped; the equip result must be EQUIPPED.
        halfDemon.learnTechnique(godStride.id());
        helper.m_246336_(halfDemon.equipTechnique(godStride.id())
                        == CultivationData.TechniqueEquipResult.EQUIPPED,
                "half-demon equips the beast technique into a fixed slot");
        // While demon-blooded, the technique must be active, be the main technique, and add
        // positive attack to the aggregated bonus.
        helper.m_246336_(halfDemon.activeTechniques().contains(godStride)
                        && halfDemon.getMainTechnique() == godStride
                        && halfDemon.getAggregatedTechniqueBonus().attack > 0,
                "equipped beast technique must contribute (incl. the main slot) while demon-blooded");

        // Losing demon blood keeps the slot but zeroes the bonus.
        halfDemon.setPhysique(Physique.MORTAL_BODY);
        // Switching the physique to mortal must leave the technique id in the equipped slots.
        helper.m_246336_(halfDemon.getEquippedTechniqueSlots().contains(godStride.id()),
                "losing demon blood keeps the technique in its slot (decision ⑦ analogue)");
        // The same technique must now be inactive, the main slot must read null, and attack and
        // crit from the aggregate must be zero.
        helper.m_246336_(!halfDemon.activeTechniques().contains(godStride)
                        && halfDemon.getMainTechnique() == null
                        && halfDemon.getAggregatedTechniqueBonus().attack == 0
                        && halfDemon.getAggregatedTechniqueBonus().critRate == 0,
                "losing demon blood zeroes the beast technique bonus (main slot included) without unequipping it");
        // pruneUnlearnedTechniques must report no change and keep the slot, because the technique
        // is still learned and only the blood requirement fails.
        helper.m_246336_(!halfDemon.pruneUnlearnedTechniques()
                        && halfDemon.getEquippedTechniqueSlots().contains(godStride.id()),
                "the loadout prune (death / reincarnation path) must not strip a beast technique "
                        + "that only lacks demon blood");
        helper.m_177412_();
    }

    /**
     * Seeded drop rolls: a known technique drops its manual at the configured chance, and
     * manuals never drop for techniques the beast does not know.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 40)
    public static void beastManualDropsOnlyKnownTechniquesAtTheConfiguredChance(GameTestHelper helper) {
        // The beast knows exactly these three techniques; any other manual in the rolls fails the
        // check.
        List<Technique> known = List.of(Technique.BEAST_GOD_STRIDE,
                Technique.BEAST_UNDYING_PHYSIQUE, Technique.BEAST_WILD_INTAKE);
        // 4000 rolls over 3 techniques is 12000 chances; at 3% that is about 360 hits, and the
        // allowed window of 0.02 to 0.04 means 240 to 480 hits.
        int trials = 4000;
        int hits = 0;
        // A fixed seed makes the whole roll sequence repeat on every run, so the rate check cannot
        // flicker.
        RandomSource random = RandomSource.m_216335_(5384L);
        for (int seed = 0; seed < trials; seed++) {
            // One RandomSource is shared across all iterations; the loop variable only counts
            // trials and is never used as a seed.
            List<ItemStack> rolled = BeastTechniqueBookDropHandler.rollManuals(known, 0.03D, random);
            for (ItemStack stack : rolled) {
                helper.m_246336_(stack.m_41720_() instanceof TechniqueBookItem book
                                && known.contains(book.technique()),
                        "only manuals of techniques the beast actually knows may drop");
                hits++;
            }
        }
        // Hits are divided by trials × technique count, giving the rate per technique per roll
        // rather than per kill.
        double rate = (double) hits / (trials * known.size());
        helper.m_246336_(rate > 0.02D && rate < 0.04D,
                "per-technique drop rate must sit near 3%, got " + rate);
        // Edge cases: a chance of 0.0 with known techniques, and a chance of 1.0 with an empty
        // known list, must both return empty lists.
        helper.m_246336_(BeastTechniqueBookDropHandler.rollManuals(known, 0.0D, RandomSource.m_216335_(1L)).isEmpty()
                        && BeastTechniqueBookDropHandler.rollManuals(List.of(), 1.0D, RandomSource.m_216335_(1L)).isEmpty(),
                "zero chance or no knowledge must drop nothing");

        // The boss uses a raised manual drop chance.
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get()
                .m_20615_(helper.m_177100_());
        // The boss is created but never added to the level; only its drop chance is read, which
        // must be exactly 0.35.
        helper.m_246336_(boss != null
                        && BeastTechniqueBookDropHandler.dropChanceFor(boss) == 0.35D,
                "the one-per-world boss uses the raised manual chance");
        // Removes the unspawned boss whenever creation succeeded.
        if (boss != null) {
            boss.m_146870_();
        }
        helper.m_177412_();
    }

    /** The loot preview lists only reachable drops, and its lore is chance + count. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 80)
    public static void lootPreviewListsOnlyReachableDropsWithChanceAndCountLore(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        layFloor(helper, 0, 0, 12, 12, 1);
        XuantingSuanniEntity boss = boss(helper, new BlockPos(4, 2, 4));
        try {
            // The preview is sampled from the ticked boss in the test level, which the realm check
            // below treats as the overworld case.
            List<BeastLootPreview.Stat> stats = BeastLootPreview.sample(boss, helper.m_177100_());
            helper.m_246336_(!stats.isEmpty(), "the boss preview must not be empty");

            // Items the boss can actually drop in the overworld.
            Set<Item> reachable = new HashSet<>();
            // The set of items the boss can drop: fixed materials, the realm's demon core, both
            // divine spell books, the essence for its realm tier, and a manual for each technique
            // it knows.
            reachable.add(ModItems.XUAN_JADE_PLATE.get());
            reachable.add(ModItems.DEMON_BONE.get());
            reachable.add(ModItems.HIGH_SPIRIT_STONE.get());
            reachable.add(ModItems.XUAN_ARMOR_SHARD.get());
            reachable.add(DemonMaterialDropRules.demonCoreForRealm(boss.getRealm()).m_41720_());
            reachable.add(ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL));
            reachable.add(ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR));
            Item essence = BeastBloodEssenceRules.essenceItem(
                    BeastBloodEssenceRules.tierFor(boss.getRealm()));
            // A null essence means the boss's realm has no essence tier, which the rest of the
            // test cannot handle.
            helper.m_246336_(essence != null, "a cultivated boss must map to an essence tier");
            reachable.add(essence);
            // Manuals are reachable only for techniques the boss knows, matching the drop
            // handler's own rule.
            for (Technique technique : BeastTechniqueBookDropHandler.knownTechniques(boss)) {
                reachable.add(ModItems.techniqueBookItem(technique));
            }

            // Flags for the three drops that must each appear at least once in the preview.
            boolean jade = false;
            boolean core = false;
            boolean book = false;
            for (BeastLootPreview.Stat stat : stats) {
                // Any preview entry outside the reachable set fails at once, naming the item.
                helper.m_246336_(reachable.contains(stat.item),
                        "preview names an unreachable item: " + stat.item);
                if (stat.item == ModItems.XUAN_JADE_PLATE.get()) {
                    jade = true;
                    // The jade plate must read as a certain drop with a count range of 2 to 4.
                    helper.m_246336_(stat.chancePercent(128) == 100
                                    && stat.minCount == 2 && stat.maxCount == 4,
                            "玄玉甲 preview must read guaranteed 2–4 (loot table), got "
                                    + stat.minCount + "-" + stat.maxCount);
                }
                if (DemonMaterialDropRules.isDemonCore(stat.item)) {
                    core = true;
                    helper.m_246336_(stat.chancePercent(128) == 100,
                            "the intact demon core is guaranteed");
                }
                if (stat.item == ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL)
                        || stat.item == ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR)) {
                    book = true;
                }
            }
            // The boss must rank above SOUL_FORMATION, and all three flagged drops must have been
            // seen.
            helper.m_246336_(boss.getRealm().majorRank() > Realm.SOUL_FORMATION.majorRank()
                            && jade && core && book,
                    "a high-realm visitor's overworld preview keeps the jade plate, intact core "
                            + "and divine book");

            // The same boss sampled in Lingjie must still show its authored drops.
            ServerLevel spiritWorld = helper.m_177100_().m_7654_().m_129880_(
                    LingjieContent.WORLD);
            // The Lingjie level must exist on this server; otherwise the cross-world check cannot
            // run.
            helper.m_246336_(spiritWorld != null, "Lingjie available");
            XuantingSuanniEntity localBoss = ModEntities
                    .XUANTING_SUANNI.get().m_20615_(spiritWorld);
            // The copy takes the original's UUID and its saved NBT, so it is the same boss sampled
            // in the other world.
            localBoss.m_20084_(boss.m_20148_());
            localBoss.m_20258_(boss.m_20240_(new CompoundTag()));
            List<BeastLootPreview.Stat> spiritDrops = BeastLootPreview.sample(
                    localBoss, spiritWorld);
            // In Lingjie the preview must still list the 2–4 jade plate and a demon core.
            helper.m_246336_(spiritDrops.stream().anyMatch(stat -> stat.item
                            == ModItems.XUAN_JADE_PLATE.get() && stat.minCount == 2
                            && stat.maxCount == 4)
                            && spiritDrops.stream().anyMatch(stat -> DemonMaterialDropRules
                            .isDemonCore(stat.item)),
                    "Lingjie retains the authored plate and core drops");
            helper.m_246336_(spiritDrops.stream().anyMatch(stat -> stat.item
                            == ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL)
                            || stat.item == ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR)),
                    "the same boss can show its high-tier book in Lingjie");
            // The Lingjie copy is removed here because the finally block only handles the
            // overworld boss.
            localBoss.m_146870_();

            // Every display stack carries two lore lines: chance and count.
            List<ItemStack> display = BeastLootPreview.displayStacks(stats);
            // The display list is the sample truncated to 27 entries; e.g. 30 stats yield 27
            // stacks and 12 yield 12.
            helper.m_246336_(display.size() <= 27
                            && display.size() == Math.min(stats.size(), 27),
                    "display stacks are bounded by the 27 cells");
            for (ItemStack stack : display) {
                // Each stack's display compound must hold a Lore list of exactly two string
                // entries.
                CompoundTag displayTag = stack.m_41737_("display");
                // 8 = string tag type
                helper.m_246336_(displayTag != null
                                && displayTag.m_128437_("Lore", 8).size() == 2,
                        "every preview stack carries two lore lines (chance + count)");
            }
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1,
            m_177042_ = 40)
    public static void roarWavePacketRoundTripsAndZhenyuanRulesAreCappedAndConserved(GameTestHelper helper) {
        // Payload round-trip.
        XuantingRoarWavePacket packet = new XuantingRoarWavePacket(12.5D, 70.25D, -8.0D, 11.0F, 8, 2);
        // An unpooled heap buffer; encode writes into it and decode reads back from the start of
        // the same buffer, so both must use the same field order.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        XuantingRoarWavePacket.encode(packet, buf);
        XuantingRoarWavePacket decoded = XuantingRoarWavePacket.decode(buf);
        // Exact equality works here because every test value fits exactly in a double or a float.
        helper.m_246336_(decoded.x() == 12.5D && decoded.y() == 70.25D && decoded.z() == -8.0D
                        && decoded.radius() == 11.0F && decoded.expandTicks() == 8 && decoded.wave() == 2,
                "roar wave packet must round-trip every field");

        // Spell damage multiplier for raw spell points.
        int[] fifty = {0, 0, 0, 50, 0};
        // 50 raw points on axis 3, the spell axis, must give about 1.0882 within EPSILON.
        helper.m_246336_(Math.abs(BeastZhenyuanRules.spellDamageMultiplier(fifty)
                        - 1.088235294117647D) < EPSILON,
                "50 raw spell points use the v0.3.114 source growth curve");
        int[] huge = {0, 0, 0, 5000, 0};
        // 5000 points must not be clamped away: the curve still gives about 1.2930, above the
        // 50-point value yet far below linear growth.
        helper.m_246336_(Math.abs(BeastZhenyuanRules.spellDamageMultiplier(huge) - 1.29296875D)
                        < EPSILON,
                "5000 raw points retain their allocation and contribute through the v0.3.114 curve, got "
                        + BeastZhenyuanRules.spellDamageMultiplier(huge));
        // A null allocation is allowed and means no scaling at all, a multiplier of 1.0.
        helper.m_246336_(BeastZhenyuanRules.spellDamageMultiplier(null) == 1.0D,
                "no allocation = ×1.0");

        // Allocation transitions across sub-stage and realm changes.
        RandomSource random = RandomSource.m_216335_(77L);
        // The initial split must hold exactly QI_REFINING/EARLY's total.
        int[] start = BeastZhenyuanRules.initial(Realm.QI_REFINING, SubStage.EARLY, random);
        helper.m_246336_(BeastZhenyuanRules.sum(start)
                        == BeastZhenyuanRules.expectedTotal(Realm.QI_REFINING, SubStage.EARLY),
                "initial allocation conserves the realm total");
        // EARLY to PEAK in the same realm; the new sum must equal PEAK's total exactly.
        int[] peak = BeastZhenyuanRules.transition(start, Realm.QI_REFINING, SubStage.EARLY,
                Realm.QI_REFINING, SubStage.PEAK, random);
        helper.m_246336_(BeastZhenyuanRules.sum(peak)
                        == BeastZhenyuanRules.expectedTotal(Realm.QI_REFINING, SubStage.PEAK),
                "sub-stage promotion allocates exactly the delta");
        // No axis may lose points on promotion; only the added points are spread out.
        for (int i = 0; i < 5; i++) {
            helper.m_246336_(peak[i] >= start[i], "promotion never removes points");
        }
        // Crossing into FOUNDATION_BUILDING must again land on that realm's total exactly.
        int[] foundation = BeastZhenyuanRules.transition(peak, Realm.QI_REFINING, SubStage.PEAK,
                Realm.FOUNDATION_BUILDING, SubStage.EARLY, random);
        helper.m_246336_(BeastZhenyuanRules.sum(foundation)
                        == BeastZhenyuanRules.expectedTotal(Realm.FOUNDATION_BUILDING, SubStage.EARLY),
                "realm promotion conserves the new total");
        // A transition whose source and target match must return the same values unchanged.
        int[] same = BeastZhenyuanRules.transition(foundation, Realm.FOUNDATION_BUILDING, SubStage.EARLY,
                Realm.FOUNDATION_BUILDING, SubStage.EARLY, random);
        helper.m_246336_(Arrays.equals(same, foundation), "no change = identical allocation");
        // Demotion preserves free points while re-anchoring the floor.
        int[] demoted = BeastZhenyuanRules.transition(foundation, Realm.FOUNDATION_BUILDING,
                SubStage.EARLY, Realm.QI_REFINING, SubStage.EARLY, random);
        // Floors for the old and new stage, used to split each axis into floor points and free
        // points.
        int oldAuto = CultivationData.computeAutomaticZhenyuanAttrPerStat(
                Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        int newAuto = CultivationData.computeAutomaticZhenyuanAttrPerStat(
                Realm.QI_REFINING, SubStage.EARLY);
        for (int i = 0; i < 5; i++) {
            // Each demoted axis is the new floor plus the old free points; e.g. an axis 7 above
            // the old floor ends 7 above the new one, while an axis below the old floor drops to
            // the new floor alone.
            helper.m_246336_(demoted[i] == newAuto + Math.max(0, foundation[i] - oldAuto),
                    "demotion keeps free points, swaps the floor");
        }

        // Fail-safe CSV parsing.
        helper.m_246336_(BeastZhenyuanRules.toCsv(BeastZhenyuanRules.parseCsv("3, 4,x,-1,9"))
                        .equals("3,4,0,0,9"),
                "csv parsing is fail-safe");
        // Reached only after the CSV check, where a blank before 4 is tolerated and both the
        // non-numeric x and the -1 must come back as 0.
        helper.m_177412_();
    }
}
