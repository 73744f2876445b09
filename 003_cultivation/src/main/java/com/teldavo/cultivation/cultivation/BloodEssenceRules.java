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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Blood-essence ranks and tiers, and the essence a living body yields. */
public final class BloodEssenceRules {
    public static final String AGE_TICKS = "teldavo_cultivation:essence_bone_age_ticks";

    private BloodEssenceRules() {
    }

    public static int rank(Realm realm) {
        // MORTAL is rank 0, true and loose immortals are rank 2, and every other realm is rank 1.
        // Ranks index the three-element arrays below, so they must stay within 0–2.
        return realm == Realm.MORTAL ? 0
                : realm == Realm.TRUE_IMMORTAL || realm == Realm.LOOSE_IMMORTAL ? 2 : 1;
    }

    public static int rank(ItemTier tier) {
        // Depends on ItemTier declaration order: HIGH and every tier after it, except IMMORTAL,
        // are rank 1.
        return tier == ItemTier.IMMORTAL ? 2 : tier.ordinal() >= ItemTier.HIGH.ordinal() ? 1 : 0;
    }

    public static ItemTier canonicalTier(ItemTier tier) {
        // Collapses any tier to its rank's representative: LOW, HIGH or IMMORTAL.
        return (new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL})[rank(tier)];
    }

    /** Human-arts tier unlocked by an essence of the given rank. */
    public static ItemTier unlockTier(int rank) {
        // Any rank outside 0–2 throws ArrayIndexOutOfBoundsException.
        return (new ItemTier[]{ItemTier.MID, ItemTier.SUPREME, ItemTier.IMMORTAL})[rank];
    }

    public static int chanceBonus(int rank) {
        // Rank 0 gives 5, rank 1 gives 10, rank 2 gives 50.
        return (new int[]{5, 10, 50})[rank];
    }

    /** Beasts yield a tiered beast essence; others yield human, cultivator or immortal essence. */
    public static ItemStack create(Race race, Realm realm, int age) {
        int rank = rank(realm);
        ItemStack stack = new ItemStack(race == Race.DEMON
                ? ModItems.beastBloodEssenceItem((new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL})[rank])
                : rank == 0 ? ModItems.HUMAN_BLOOD_ESSENCE.get() : rank == 1
                ? ModItems.CULTIVATOR_BLOOD_ESSENCE.get() : ModItems.IMMORTAL_BLOOD_ESSENCE.get());
        // Negative ages are stored as 0.
        stack.m_41784_().m_128405_("BloodAge", Math.max(0, age));
        return stack;
    }

    /** Returns the blood essence a living body yields, or an empty stack. */
    public static ItemStack forBody(LivingEntity body) {
        // Matches any dimension whose path contains inner_world.
        if (body.m_9236_().m_46472_().m_135782_().m_135815_().contains("inner_world")) {
            return ItemStack.f_41583_; // Bodies inside an inner world yield nothing.
        }
        if (body instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // A player with no data, or in soul state, yields nothing.
            return data == null || data.isSoulState() ? ItemStack.f_41583_
                    : create(data.getRace(), data.getRealm(), LifespanHelper.displayBoneAge(data));
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            return npc.isNpcSoulState() || npc.isHeartDemonTrial() || npc.isDifuReaper() ? ItemStack.f_41583_
                    : create(npc.race(), npc.getRealm(), SectSavedData.npcBoneAgeYears(npc));
        }
        if (body instanceof BeastCombatant beast) {
            // Beasts always yield beast essence.
            return create(Race.DEMON, beast.getRealm(), nativeAge(body));
        }
        // Villagers yield mortal human essence. Every other entity yields nothing.
        return body instanceof Villager ? create(Race.HUMAN, Realm.MORTAL, nativeAge(body)) : ItemStack.f_41583_;
    }

    /** Bone age in years of a non-player body, kept as ticks in its persistent data. */
    public static int nativeAge(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        // Only the server seeds the age. On the client an unseeded body reads as 0 ticks.
        if (!data.m_128441_(AGE_TICKS) && !body.m_9236_().f_46443_) {
            data.m_128356_(AGE_TICKS, InitialBoneAgeRules.initialTicks(body));
        }
        // 24000 ticks make one year, so 48000 ticks read as 2 years. Negative values clamp to 0
        // and large ones cap at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, data.m_128454_(AGE_TICKS)) / 24000L);
    }

    public static boolean humanArtsUnlocked(CultivationData data, ItemTier tier) {
        // The credit stores the highest unlocked tier's ordinal + 1, so 0 unlocks nothing and each
        // tier at or below that level is unlocked.
        return data != null && data.progression().credit("human_arts_unlock") >= tier.ordinal() + 1L;
    }

    /** Raises the human-arts unlock credit to the rank's tier; never lowers it. */
    public static void unlockHumanArts(CultivationData data, int rank) {
        // Adds only the shortfall. With target 3 and credit 1 it adds 2. With credit 5 it adds 0.
        long target = unlockTier(rank).ordinal() + 1L;
        data.progression().addCredit("human_arts_unlock",
                Math.max(0, target - data.progression().credit("human_arts_unlock")));
    }

    /** Slot tint for a blood essence stack, or 0 for other items. */
    public static int slotColor(ItemStack stack) {
        int rank = stack.m_41720_() instanceof HumanBloodEssenceItem human ? human.rank()
                : stack.m_41720_() instanceof BeastBloodEssenceItem beast
                ? rank(beast.tier()) : -1;
        // Non-essence items give -1 and are left untinted. Ranks 0–2 map to grey, blue and red.
        return rank < 0 ? 0 : (new int[]{0xcccccc, 0x82c6ee, 0xe34a4a})[rank];
    }
}
