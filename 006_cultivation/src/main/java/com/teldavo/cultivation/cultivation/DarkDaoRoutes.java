/*
 * Applies the rules for the special dao stages 5 and 6, where stage 5 pairs with demonic-path
 * spells and the demonic materials and stage 6 pairs with soul-path spells and the soul materials.
 * Before either stage is taken, its material costs must already be held as progression credit:
 * ready checks them and settle spends them. Combat helpers scale spell damage and cost, add the
 * dao stat bonuses (demons only profit from special stages), and read dao ordinals from maids,
 * players or wandering cultivators. When a wandering cultivator dies, the same demonic and soul
 * materials are rolled as drops.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class DarkDaoRoutes {
    /**
     * Death-drop chances checked by roll; the reaper pair replaces the common pair only for the
     * soul materials of a Difu reaper.
     */
    public static final float COMMON_DEATH_CHANCE = 0.30F;
    public static final float RARE_DEATH_CHANCE = 0.08F;
    public static final float REAPER_COMMON_CHANCE = 0.2F;
    public static final float REAPER_RARE_CHANCE = 0.05F;

    private DarkDaoRoutes() {}

    /**
     * Only stages 5 and 6 have route costs, spell bonuses and full stat bonuses for the demon
     * race; every other stage is treated as ordinary.
     */
    public static boolean special(int stage) {
        return stage == 5 || stage == 6;
    }

    /**
     * The amounts come out as, for example, stage 5 golden needing 9 demonic_marrow and 3
     * fiend_heart, and stage 6 non-golden needing 3 soul_residue and 1 nether_soul_jade; an
     * ordinary stage costs nothing.
     */
    public static List<BeastDaoRules.Cost> costs(int stage, boolean golden) {
        if (!special(stage)) {
            return List.of();
        }
        return List.of(
                new BeastDaoRules.Cost(stage == 5 ? "demonic_marrow" : "soul_residue", golden ? 9L : 3L),
                new BeastDaoRules.Cost(stage == 5 ? "fiend_heart" : "nether_soul_jade", golden ? 3L : 1L)
        );
    }

    public static boolean ready(CultivationData data, int stage, boolean golden) {
        // A golden-core route also needs a foundation dao other than NONE; a non-golden route
        // skips this check.
        boolean basePrepared = !golden || data.getFoundationDao() != FoundationDao.NONE;
        return special(stage) && basePrepared
                && costs(stage, golden).stream()
                .allMatch(cost -> data.progression().credit(cost.id()) >= cost.count());
    }

    public static void settle(CultivationData data, int stage, boolean golden) {
        if (!special(stage)) {
            return;
        }
        // The full readiness check runs before any credit is spent, so spending only begins once
        // every cost is covered.
        if (!ready(data, stage, golden)) {
            throw new IllegalStateException("Missing prepared dark-route credit");
        }
        for (BeastDaoRules.Cost cost : costs(stage, golden)) {
            data.progression().spendCredit(cost.id(), cost.count());
        }
    }

    /**
     * Gives a damage multiplier: 1.40 on the golden route and 1.25 otherwise, but only for a spell
     * matching the stage; everything else gets the neutral 1.0.
     */
    public static double damage(int stage, boolean golden, Spell spell) {
        if (!matches(stage, spell)) {
            return 1.0D;
        }
        return golden ? 1.40D : 1.25D;
    }

    /**
     * Gives a cost multiplier that is the counterpart of damage: 0.75 golden, 0.85 otherwise, and
     * 1.0 for spells that do not match.
     */
    public static double cost(int stage, boolean golden, Spell spell) {
        if (!matches(stage, spell)) {
            return 1.0D;
        }
        return golden ? 0.75D : 0.85D;
    }

    /**
     * A null spell never matches, and stages other than 5 and 6 match nothing.
     */
    public static boolean matches(int stage, Spell spell) {
        return spell != null && (stage == 5 && spell.hasPath(SpellPath.DEMONIC_PATH)
                || stage == 6 && spell.hasPath(SpellPath.SOUL_PATH));
    }

    /**
     * Compares the enum constants directly rather than ordinals; null data counts as not soul.
     */
    public static boolean soul(CultivationData data) {
        return data != null && (data.getFoundationDao() == FoundationDao.SOUL
                || data.getGoldenCoreDao() == GoldenCoreDao.SOUL);
    }

    public static boolean soulTechnique(Technique technique) {
        return technique == Technique.TAIXUAN_EXTINCTION
                || technique == Technique.YINLUO_DEMON_CANON;
    }

    /**
     * For a demon, a non-special foundation adds nothing and a non-special core gives
     * BeastDaoBonuses.protection of its ordinal instead of its own bonus; other races, and demons
     * at stages 5 or 6, use the daos' own bonuses.
     */
    public static int defense(Race race, FoundationDao foundation, GoldenCoreDao core) {
        int foundationBonus = race == Race.DEMON && !special(foundation.ordinal())
                ? 0 : foundation.bodyDefenseBonus();
        int coreBonus = race == Race.DEMON && !special(core.ordinal())
                ? BeastDaoBonuses.protection(core.ordinal()) : core.bodyDefenseBonus();
        return foundationBonus + coreBonus;
    }

    /**
     * Uses the same demon rule as defense, and the non-special core branch also takes
     * BeastDaoBonuses.protection.
     */
    public static int efficiency(Race race, FoundationDao foundation, GoldenCoreDao core) {
        int foundationBonus = race == Race.DEMON && !special(foundation.ordinal())
                ? 0 : foundation.cultivationEfficiencyBonus();
        int coreBonus = race == Race.DEMON && !special(core.ordinal())
                ? BeastDaoBonuses.protection(core.ordinal())
                : core.cultivationEfficiencyBonus();
        return foundationBonus + coreBonus;
    }

    /**
     * Here a demon's non-special foundation and non-special core both give zero.
     */
    public static int recovery(Race race, FoundationDao foundation, GoldenCoreDao core) {
        int foundationBonus = race == Race.DEMON && !special(foundation.ordinal())
                ? 0 : foundation.qiRecoveryPerSecondBonus();
        int coreBonus = race == Race.DEMON && !special(core.ordinal())
                ? 0 : core.qiRecoveryPerSecondBonus();
        return foundationBonus + coreBonus;
    }

    public static int melee(Race race, FoundationDao foundation, GoldenCoreDao core) {
        int foundationBonus = race == Race.DEMON && !special(foundation.ordinal())
                ? 0 : foundation.meleeDamageBonus();
        int coreBonus = race == Race.DEMON && !special(core.ordinal())
                ? 0 : core.meleeDamageBonus();
        return foundationBonus + coreBonus;
    }

    /** Cultivation data of a maid or a player; null for other entities. */
    public static CultivationData data(LivingEntity entity) {
        // Maid state is checked before the player test; a player whose capability is absent yields
        // null, the same as any other entity.
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) {
            return maid.data();
        }
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        return null;
    }

    public static int foundation(LivingEntity entity) {
        // Wandering cultivators carry their own daos; any entity without cultivation data reports
        // ordinal 0, which is never special.
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getFoundationDao().ordinal();
        }
        CultivationData data = data(entity);
        return data == null ? 0 : data.getFoundationDao().ordinal();
    }

    public static int core(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getGoldenCoreDao().ordinal();
        }
        CultivationData data = data(entity);
        return data == null ? 0 : data.getGoldenCoreDao().ordinal();
    }

    public static boolean demonic(LivingEntity entity) {
        return foundation(entity) == 5 || core(entity) == 5;
    }

    /**
     * The factors multiply: a stage-6 foundation gives 0.85, a stage-6 core gives 0.75, and both
     * together give 0.6375.
     */
    public static double soulResistance(LivingEntity entity) {
        double base = foundation(entity) == 6 ? 0.85D : 1.0D;
        return base * (core(entity) == 6 ? 0.75D : 1.0D);
    }

    public static void appendDeathMaterials(WanderingCultivatorEntity entity, List<ItemStack> drops) {
        // Soul-state and heart-demon-trial cultivators drop no materials at all.
        if (entity.isNpcSoulState() || entity.isHeartDemonTrial()) {
            return;
        }
        boolean soul = entity.isDifuReaper()
                || entity.getEquippedTechniqueIds().stream().map(Technique::byId).anyMatch(DarkDaoRoutes::soulTechnique)
                || foundation(entity) == 6
                || core(entity) == 6;
        // A soul technique sets the demon flag as well, so such a cultivator can roll both
        // material pairs.
        boolean demon = MoralityHelper.isEvil(entity.getMorality()) || demonic(entity)
                || entity.getEquippedTechniqueIds().stream()
                .map(Technique::byId)
                .anyMatch(technique -> soulTechnique(technique)
                        || technique == Technique.BLOODTHIRST_DEMON_ART);
        // The rolled stacks are appended to the caller's drop list, using the RandomSource
        // returned by m_217043_.
        drops.addAll(rollDeathMaterials(demon, soul, entity.isDifuReaper(),
                entity.m_217043_()));
    }

    /**
     * The demonic and soul rolls are independent, so the result can hold zero to four stacks.
     */
    public static List<ItemStack> rollDeathMaterials(boolean demon, boolean soul,
                                                     boolean reaper, RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (demon) {
            roll(random, drops, "demonic_marrow", "fiend_heart",
                    COMMON_DEATH_CHANCE, RARE_DEATH_CHANCE);
        }
        if (soul) {
            roll(random, drops, "soul_residue", "nether_soul_jade",
                    reaper ? REAPER_COMMON_CHANCE : COMMON_DEATH_CHANCE,
                    reaper ? REAPER_RARE_CHANCE : RARE_DEATH_CHANCE);
        }
        return drops;
    }

    private static void roll(RandomSource random, List<ItemStack> drops, String common,
                             String rare, float commonChance, float rareChance) {
        // The common material comes in a stack of 1 + m_188503_(2); the rare one comes in a single
        // item.
        if (random.m_188501_() < commonChance) {
            drops.add(stack(common, 1 + random.m_188503_(2)));
        }
        if (random.m_188501_() < rareChance) {
            drops.add(stack(rare, 1));
        }
    }

    public static ItemStack stack(String id, int count) {
        // Ids are looked up by path in the teldavo_cultivation namespace.
        Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("teldavo_cultivation", id));
        return new ItemStack(item, count);
    }
}
