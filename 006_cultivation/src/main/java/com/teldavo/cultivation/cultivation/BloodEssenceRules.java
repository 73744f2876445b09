/*
 * Converts realms and item tiers into three essence ranks, 0, 1 and 2, and derives the other
 * values from the rank: the essence item made, pill equivalence, chance credit, the human-arts
 * unlock level and the slot colour. forBody decides which essence a killed body yields and reads
 * its age from player data, NPC data or a tick count that nativeAge seeds once in the entity's
 * persistent data. When essence is consumed, canConsume gates the attempt, and the grant methods
 * add cultivation capped by the essence's age plus chance credit scaled by difficulty.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Canonical blood-essence tiers, value, native age extraction and consumption checks. */
public final class BloodEssenceRules {
    /**
     * Persistent-data key holding the body's age in ticks; nativeAge writes it at most once per
     * entity and converts it to days.
     */
    public static final String AGE_TICKS = "teldavo_cultivation:essence_bone_age_ticks";

    private BloodEssenceRules() {
    }

    /**
     * MORTAL gives 0, TRUE_IMMORTAL or LOOSE_IMMORTAL gives 2, and every other realm, null
     * included, gives 1.
     */
    public static int rank(Realm realm) {
        return realm == Realm.MORTAL ? 0 : realm == Realm.TRUE_IMMORTAL || realm == Realm.LOOSE_IMMORTAL ? 2 : 1;
    }

    /**
     * IMMORTAL gives 2, any tier whose ordinal is at or after HIGH gives 1, and lower tiers give
     * 0; a null tier throws.
     */
    public static int rank(ItemTier tier) {
        return tier == ItemTier.IMMORTAL ? 2 : tier.ordinal() >= ItemTier.HIGH.ordinal() ? 1 : 0;
    }

    /**
     * Collapses any tier to the representative of its rank, so every rank-1 tier becomes HIGH.
     */
    public static ItemTier canonicalTier(ItemTier tier) {
        return (new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL})[rank(tier)];
    }

    /**
     * The rank must be 0 to 2, or the array lookup throws.
     */
    public static ItemTier unlockTier(int rank) {
        return (new ItemTier[]{ItemTier.MID, ItemTier.SUPREME, ItemTier.IMMORTAL})[rank];
    }

    public static int equivalentPills(int rank) {
        return (new int[]{1, 2, 10})[rank];
    }

    /**
     * Rank 2 is worth 10 pills, so it yields ten times the difficulty's per-step bonus.
     */
    public static int chanceBonus(int rank, CultivationDifficulty difficulty) {
        return equivalentPills(rank) * difficulty.bonusPerStep();
    }

    /**
     * Human-sourced essence is refused to HUMAN and beast essence to DEMON; a null race is always
     * refused.
     */
    public static boolean raceCanConsume(Race race, boolean humanSource) {
        return race != null && (humanSource ? race != Race.HUMAN : race != Race.DEMON);
    }

    /**
     * Credits the essence's age, but never past the gap to max cultivation. With max 100, progress
     * 70 and age 50, the gap is 30 and the credit is 30. The result is the gain left after
     * clamping, and it is 0 when progress is already at or above max.
     */
    public static long nextAgeCultivation(CultivationData data, ItemStack essence) {
        long current = data.getCultivationProgress();
        long daysToNext = Math.max(0L, data.getMaxCultivation() - current);
        long credit = Math.min(daysToNext, HumanBloodEssenceItem.age(essence));
        return Math.max(0L, data.clampCultivationProgress(current + credit) - current);
    }

    /**
     * Returns whatever grantConsumedCultivation reports for the age credit computed above.
     */
    public static long grantAgeCultivation(CultivationData data, ItemStack essence) {
        return data.grantConsumedCultivation(nextAgeCultivation(data, essence));
    }

    /**
     * Null data, soul state or an ongoing tribulation blocks consumption before the race rule is
     * checked.
     */
    public static boolean canConsume(CultivationData data, boolean humanSource) {
        return data != null && !data.isSoulState() && !data.isInTribulation()
                && raceCanConsume(data.getRace(), humanSource);
    }

    /**
     * Adds the bonus as "essence_chance" progression credit and returns the amount for feedback.
     */
    public static int grantChance(CultivationData data, int rank) {
        int amount = chanceBonus(rank, data.getCultivationDifficulty());
        data.progression().addCredit("essence_chance", amount);
        return amount;
    }

    /**
     * The tooltip's arguments are the pill equivalent, then the bonus at EASY, NORMAL, HARD and
     * INFERNO.
     */
    public static Component chanceTooltip(int rank) {
        return Component.m_237110_("tooltip.teldavo_cultivation.essence.chance_table",
                equivalentPills(rank),
                chanceBonus(rank, CultivationDifficulty.EASY),
                chanceBonus(rank, CultivationDifficulty.NORMAL),
                chanceBonus(rank, CultivationDifficulty.HARD),
                chanceBonus(rank, CultivationDifficulty.INFERNO));
    }

    /**
     * DEMON gets beast essence of tier LOW, HIGH or IMMORTAL by realm rank; every other race gets
     * the human, cultivator or immortal item. A negative age is stored as 0.
     */
    public static ItemStack create(Race race, Realm realm, int ageYears) {
        int rank = rank(realm);
        ItemStack stack = new ItemStack(race == Race.DEMON
                ? ModItems.beastBloodEssenceItem((new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL})[rank])
                : rank == 0 ? ModItems.HUMAN_BLOOD_ESSENCE.get()
                : rank == 1 ? ModItems.CULTIVATOR_BLOOD_ESSENCE.get()
                : ModItems.IMMORTAL_BLOOD_ESSENCE.get());
        stack.m_41784_().m_128405_("BloodAge", Math.max(0, ageYears));
        return stack;
    }

    /** Creates the essence a body yields, or an empty stack when it yields none. */
    public static ItemStack forBody(LivingEntity body) {
        // Bodies marked as tower enemies never drop essence.
        if (TowerEnemyRules.marked(body)) {
            return ItemStack.f_41583_;
        }
        // Bodies in a level whose identifier path contains "inner_world" drop nothing.
        if (body.m_9236_().m_46472_().m_135782_().m_135815_().contains("inner_world")) {
            return ItemStack.f_41583_;
        }
        // A player without capability data or in soul state drops nothing; otherwise the age comes
        // from the displayed bone age.
        if (body instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null || data.isSoulState() ? ItemStack.f_41583_
                    : create(data.getRace(), data.getRealm(),
                    LifespanHelper.displayBoneAge(data));
        }
        // NPC cultivators drop nothing while in soul state, a heart demon trial or the reaper
        // role.
        if (body instanceof WanderingCultivatorEntity cultivator) {
            return cultivator.isNpcSoulState() || cultivator.isHeartDemonTrial()
                    || cultivator.isDifuReaper() ? ItemStack.f_41583_
                    : create(cultivator.race(), cultivator.getRealm(),
                    SectSavedData.npcBoneAgeYears(cultivator));
        }
        // Beasts always count as DEMON, so they yield beast essence ranked by their realm.
        if (body instanceof BeastCombatant beast) {
            return create(Race.DEMON, beast.getRealm(), nativeAge(body));
        }
        // Villagers always yield rank-0 human essence.
        if (body instanceof Villager) {
            return create(Race.HUMAN, Realm.MORTAL, nativeAge(body));
        }
        return ItemStack.f_41583_;
    }

    public static int nativeAge(LivingEntity body) {
        CompoundTag persistent = body.getPersistentData();
        // The age is seeded from InitialBoneAgeRules only when the key is absent and the level
        // flag is false, so later reads see a stable value.
        if (!persistent.m_128441_(AGE_TICKS) && !body.m_9236_().f_46443_) {
            persistent.m_128356_(AGE_TICKS, InitialBoneAgeRules.initialTicks(body));
        }
        // Stored ticks converted to whole days
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, persistent.m_128454_(AGE_TICKS)) / 24000L);
    }

    /**
     * "human_arts_unlock" credit stores ordinal+1 of the highest unlocked tier, and every tier at
     * or below it counts as unlocked.
     */
    public static boolean humanArtsUnlocked(CultivationData data, ItemTier tier) {
        return data != null && data.progression().credit("human_arts_unlock") >= tier.ordinal() + 1L;
    }

    /**
     * Raises the credit to the target and never lowers it. Credit 5 and target 3 add 0, while
     * credit 1 and target 3 add 2.
     */
    public static void unlockHumanArts(CultivationData data, int rank) {
        long target = unlockTier(rank).ordinal() + 1L;
        long difference = target - data.progression().credit("human_arts_unlock");
        data.progression().addCredit("human_arts_unlock", Math.max(0L, difference));
    }

    /**
     * Human essence uses the item's own rank and beast essence the rank of its tier; any other
     * item maps to -1 and colour 0.
     */
    public static int slotColor(ItemStack stack) {
        int rank = stack.m_41720_() instanceof HumanBloodEssenceItem human ? human.rank()
                : stack.m_41720_() instanceof BeastBloodEssenceItem beast ? rank(beast.tier()) : -1;
        return rank < 0 ? 0 : (new int[]{0xCCCCCC, 0x82C6EE, 0xE34A4A})[rank];
    }
}
