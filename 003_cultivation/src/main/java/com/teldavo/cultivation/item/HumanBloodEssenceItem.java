/*
 * Defines one blood essence item per tier index, and each of its stacks carries a BloodAge tag
 * that age reads. When a server player finishes using it, the hungry ghost curse is suppressed
 * first, and humans stop there. Other races go on to gain free attributes, capped per tier by a
 * dose credit, plus cultivation progress equal to the age, human arts and a breakthrough chance
 * credit, followed by a sync and two chat lines. On the client the tooltip reads the local dose
 * count to show tolerance against the same caps.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Blood essence in three tiers (mortal, cultivator, immortal). Non-humans gain free attributes up to a
 * per-tier dose limit (15/10/5), cultivation progress and breakthrough chance; for humans it only counts
 * against the hungry ghost curse.
 */
public final class HumanBloodEssenceItem extends Item {
    /**
     * Must be 0, 1 or 2, because id, limits and bonuses are all indexed by it; any other value
     * throws ArrayIndexOutOfBoundsException on first use.
     */
    private final int tier;

    public HumanBloodEssenceItem(Properties properties, int tier) {
        super(properties);
        this.tier = tier;
    }

    public int rank() { return tier; }
    /**
     * The returned string is also the progression credit key for total uses of the tier, and with
     * a "dose_" prefix it keys the capped dose counter.
     */
    public static String id(int tier) {
        return (new String[]{"human_blood_essence", "cultivator_blood_essence", "immortal_blood_essence"})[tier];
    }
    /**
     * A stack without a BloodAge tag counts as age 1, and a stored negative age is raised to 0.
     */
    public static int age(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("BloodAge")
                ? Math.max(0, stack.m_41783_().m_128451_("BloodAge")) : 1;
    }

    @Override public Component m_7626_(ItemStack stack) {
        // Wraps the age and the base name in the blood_name translation.
        return Component.m_237110_("progression.teldavo_cultivation.blood_name", age(stack), super.m_7626_(stack));
    }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand); return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) return stack;
        var data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState() || data.isInTribulation()) return stack;
        // Suppression strength is 0, 1 and 4 for tiers 0, 1 and 2, and the call runs for every
        // race before the human check.
        boolean suppressed = HungryGhostCurseHandler.suppress(player, tier == 0 ? 0 : tier == 1 ? 1 : 4);
        if (data.getRace() == Race.HUMAN) {
            // Humans gain nothing else, and the stack change runs only when suppress returned
            // true.
            if (suppressed && !player.m_150110_().f_35937_) stack.m_41774_(1);
            return stack;
        }

        int[] limits = {15, 10, 5}, bonuses = {1, 2, 5};
        String doseKey = "dose_" + id(tier);
        // The cap counts only doses that granted attributes. For example, at tier 1 with a credit
        // of 9, the dose grants 2 attributes and raises the credit to 10, so later tier 1 doses
        // skip this block but still give the effects below.
        if (data.progression().credit(doseKey) < limits[tier]) {
            data.grantPermanentFreeAttributes(bonuses[tier]);
            data.progression().addCredit(doseKey, 1L);
        }
        // Counts every use of this tier, including doses past the cap.
        data.progression().addCredit(id(tier), 1L);
        // Progress grows by the age but is clamped to the room left. For example, with progress
        // 95, max 100 and age 8, it adds min(8, 5) = 5 and ends at exactly 100.
        data.setCultivationProgress(data.getCultivationProgress()
                + Math.min(age(stack), data.getMaxCultivation() - data.getCultivationProgress()));
        BloodEssenceRules.unlockHumanArts(data, tier);
        data.progression().addCredit("essence_chance", BloodEssenceRules.chanceBonus(tier));
        // Captured before the stack changes, so the chat line reports the age of the dose just
        // taken.
        int age = age(stack);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.blood_used",
                age, data.progression().credit(doseKey), limits[tier]), false);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.chance",
                BloodEssenceRules.chanceBonus(tier), String.format(Locale.ROOT, "%.1f",
                        BreakthroughChance.total(data))), false);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8F, 1.0F);
        return stack;
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag advanced) {
        tooltip.add(Component.m_237115_("progression.teldavo_cultivation.item." + id(tier)));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.source_" + tier));
        // DistExecutor runs the hook only on the client; on any other side it yields null, which
        // is shown as 0 doses.
        Integer own = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () ->
                ClientPillTooltipHooks.localHumanEssenceDoses(id(tier)));
        tooltip.add(Component.m_237110_("progression.teldavo_cultivation.blood_tolerance",
                own == null ? 0 : own, (new int[]{15, 10, 5})[tier]));
    }
}
