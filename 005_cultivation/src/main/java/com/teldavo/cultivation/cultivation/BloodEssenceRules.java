/*
 * Reduces blood-essence sources to a rank of 0, 1 or 2, and derives from it the essence item, its
 * equivalent pill count, chance bonus, unlock tier and slot colour. forBody picks the essence a
 * body yields by entity kind and builds it through create, which stores the source's bone age on
 * the stack. On consumption, canConsume gates use, while grantAgeCultivation, grantChance and
 * unlockHumanArts write into the consumer's CultivationData and progression credits. nativeAge
 * keeps a tick clock in entity persistent data for bodies without their own age.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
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
import net.minecraft.world.level.ItemLike;

public final class BloodEssenceRules {
    /**
     * Persistent-data key holding elapsed ticks; nativeAge divides it by 24000 to get years.
     */
    public static final String AGE_TICKS = "teldavo_cultivation:essence_bone_age_ticks";

    private BloodEssenceRules() {
    }

    /**
     * TRUE_IMMORTAL and LOOSE_IMMORTAL give 2, MORTAL gives 0, and every other realm gives 1.
     */
    public static int rank(Realm realm) {
        if (realm == Realm.MORTAL) return 0;
        return realm == Realm.TRUE_IMMORTAL || realm == Realm.LOOSE_IMMORTAL ? 2 : 1;
    }

    /**
     * Depends on ItemTier declaration order: tiers ordered at or after HIGH rank 1, except
     * IMMORTAL which ranks 2, and all earlier tiers rank 0.
     */
    public static int rank(ItemTier tier) {
        return tier == ItemTier.IMMORTAL ? 2 : tier.ordinal() >= ItemTier.HIGH.ordinal() ? 1 : 0;
    }

    /**
     * For example HIGH gives rank 1 and maps back to HIGH; every tier ends up as LOW, HIGH or
     * IMMORTAL.
     */
    public static ItemTier canonicalTier(ItemTier tier) {
        return new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL}[rank(tier)];
    }

    /**
     * rank must be 0..2; any other value throws ArrayIndexOutOfBoundsException, as do
     * equivalentPills and slotColor's table.
     */
    public static ItemTier unlockTier(int rank) {
        return new ItemTier[]{ItemTier.MID, ItemTier.SUPREME, ItemTier.IMMORTAL}[rank];
    }

    public static int equivalentPills(int rank) {
        return new int[]{1, 2, 10}[rank];
    }

    /**
     * For example rank 2 is worth 10 pills, so the bonus is 10 × the difficulty's bonusPerStep.
     */
    public static int chanceBonus(int rank, CultivationDifficulty difficulty) {
        return equivalentPills(rank) * difficulty.bonusPerStep();
    }

    /**
     * Human essence is barred to HUMAN and beast essence to DEMON; a null race can consume
     * neither.
     */
    public static boolean raceCanConsume(Race race, boolean humanSource) {
        return race != null && (humanSource ? race != Race.HUMAN : race != Race.DEMON);
    }

    /**
     * Adds the stack's age as progress but only up to the room left below the maximum, and returns
     * the gain actually recorded. For example with max 1000, progress 900 and age 250, progress
     * becomes 1000 and 100 is returned; at or above max the gain is 0.
     */
    public static long grantAgeCultivation(CultivationData data, ItemStack stack) {
        long before = data.getCultivationProgress();
        long room = Math.max(0L, data.getMaxCultivation() - before);
        data.setCultivationProgress(before + Math.min(room, HumanBloodEssenceItem.age(stack)));
        return Math.max(0L, data.getCultivationProgress() - before);
    }

    public static boolean canConsume(CultivationData data, boolean humanSource) {
        return data != null && !data.isSoulState() && !data.isInTribulation()
                && raceCanConsume(data.getRace(), humanSource);
    }

    /**
     * Stored as the "essence_chance" credit, which BreakthroughChance.total adds to the
     * breakthrough chance.
     */
    public static int grantChance(CultivationData data, int rank) {
        int bonus = chanceBonus(rank, data.getCultivationDifficulty());
        data.progression().addCredit("essence_chance", bonus);
        return bonus;
    }

    /**
     * Arguments follow the translation's order: pill count, then the bonus for EASY, NORMAL, HARD
     * and INFERNO.
     */
    public static Component chanceTooltip(int rank) {
        return Component.m_237110_("tooltip.teldavo_cultivation.essence.chance_table",
                new Object[]{equivalentPills(rank),
                chanceBonus(rank, CultivationDifficulty.EASY),
                chanceBonus(rank, CultivationDifficulty.NORMAL),
                chanceBonus(rank, CultivationDifficulty.HARD),
                chanceBonus(rank, CultivationDifficulty.INFERNO)});
    }

    /**
     * DEMON bodies yield beast essence of the canonical tier for the rank; every other race yields
     * human, cultivator or immortal essence for rank 0, 1 or 2.
     */
    public static ItemStack create(Race race, Realm realm, int age) {
        int rank = rank(realm);
        ItemStack stack = new ItemStack(race == Race.DEMON
                ? ModItems.beastBloodEssenceItem(new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL}[rank])
                : rank == 0 ? (ItemLike) ModItems.HUMAN_BLOOD_ESSENCE.get()
                : rank == 1 ? (ItemLike) ModItems.CULTIVATOR_BLOOD_ESSENCE.get()
                : (ItemLike) ModItems.IMMORTAL_BLOOD_ESSENCE.get());
        // Negative ages are stored as 0 under BloodAge.
        stack.m_41784_().m_128405_("BloodAge", Math.max(0, age));
        return stack;
    }

    public static ItemStack forBody(LivingEntity body) {
        // Bodies in a level whose id path contains inner_world yield nothing, whatever their kind.
        if (body.m_9236_().m_46472_().m_135782_().m_135815_().contains("inner_world"))
            return ItemStack.f_41583_;
        // A player with no capability data or in soul state yields nothing; otherwise the
        // displayed bone age becomes the essence age.
        if (body instanceof Player player) {
            CultivationData data = (CultivationData) CultivationCapability.get(player).orElse(null);
            return data == null || data.isSoulState() ? ItemStack.f_41583_
                    : create(data.getRace(), data.getRealm(), LifespanHelper.displayBoneAge(data));
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            // Soul-state, heart-demon trial and Difu reaper NPCs leave no essence.
            return npc.isNpcSoulState() || npc.isHeartDemonTrial() || npc.isDifuReaper()
                    ? ItemStack.f_41583_
                    : create(npc.race(), npc.getRealm(), SectSavedData.npcBoneAgeYears(npc));
        }
        // Beasts always count as DEMON, so they yield beast essence of their realm's tier.
        if (body instanceof BeastCombatant beast)
            return create(Race.DEMON, beast.getRealm(), nativeAge(body));
        // Villagers yield mortal human essence.
        if (body instanceof Villager)
            return create(Race.HUMAN, Realm.MORTAL, nativeAge(body));
        // Any other entity yields an empty stack.
        return ItemStack.f_41583_;
    }

    /** Bone age in years from the entity's persistent clock, initialized server-side on first use. */
    public static int nativeAge(LivingEntity body) {
        // The clock is seeded only when absent and only off the client, so a client call never
        // writes the tag.
        CompoundTag tag = body.getPersistentData();
        if (!tag.m_128441_(AGE_TICKS) && !body.m_9236_().f_46443_)
            tag.m_128356_(AGE_TICKS, InitialBoneAgeRules.initialTicks(body));
        // Whole years are floored and capped to int range; for example 60000 ticks gives 2.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, tag.m_128454_(AGE_TICKS)) / 24000L);
    }

    /**
     * The credit stores the tier ordinal plus one, so 0 means nothing is unlocked and a higher
     * unlock also satisfies every lower tier.
     */
    public static boolean humanArtsUnlocked(CultivationData data, ItemTier tier) {
        return data != null
                && data.progression().credit("human_arts_unlock") >= tier.ordinal() + 1L;
    }

    /**
     * Adds only the shortfall to the target, so the credit never drops and a repeat or lower
     * unlock adds 0; for example a credit of 5 against a target of 3 adds nothing.
     */
    public static void unlockHumanArts(CultivationData data, int rank) {
        long target = unlockTier(rank).ordinal() + 1L;
        data.progression().addCredit("human_arts_unlock",
                Math.max(0L, target - data.progression().credit("human_arts_unlock")));
    }

    public static int slotColor(ItemStack stack) {
        // Human essence supplies its own rank, beast essence ranks by tier, and any other item
        // gets -1, which returns colour 0.
        int rank = stack.m_41720_() instanceof HumanBloodEssenceItem human ? human.rank()
                : stack.m_41720_() instanceof BeastBloodEssenceItem beast ? rank(beast.tier()) : -1;
        return rank < 0 ? 0 : new int[]{0xCCCCCC, 0x82C6EE, 0xE34A4A}[rank];
    }
}
