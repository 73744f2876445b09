/*
 * A drinkable blood essence in three tiers whose index selects its id, its dose limit (15, 10 or
 * 5) and its permanent attribute points (1, 2 or 5). Use passes through VoraciousGulp first, then
 * refuses players who cannot consume essence; finishing the drink suppresses the Hungry Ghost
 * curse, applies permanent benefits and unlocks, grants age cultivation and breakthrough chance,
 * shrinks the stack, syncs to the client and reports the results. The static helpers are shared
 * with GulpBenefits, which predicts the same benefits without applying them.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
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

public final class HumanBloodEssenceItem extends Item {
    private final int tier;
    public HumanBloodEssenceItem(Properties properties, int tier) { super(properties); this.tier = tier; }
    public int rank() { return tier; }
    /**
     * Tier 0 maps to grade 0, tier 1 to grade 1, and any other tier to grade 4.
     */
    public int suppressionGrade() { return tier == 0 ? 0 : tier == 1 ? 1 : 4; }
    /**
     * Only tiers 0 to 2 index this array; any other tier throws.
     */
    public static String id(int tier) { return new String[]{"human_blood_essence", "cultivator_blood_essence", "immortal_blood_essence"}[tier]; }
    /**
     * Stacks without a BloodAge tag count as age 1, and a negative stored age is raised to 0.
     */
    public static int age(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128441_("BloodAge") ? Math.max(0, stack.m_41783_().m_128451_("BloodAge")) : 1; }
    @Override public Component m_7626_(ItemStack stack) { return Component.m_237110_("progression.teldavo_cultivation.blood_name", age(stack), super.m_7626_(stack)); }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        InteractionResultHolder<ItemStack> instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) return instant;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Refused players keep the stack, and the wrong-race message is sent only on the server
        // and only when race itself is the reason.
        if (data != null && !BloodEssenceRules.canConsume(data, true)) {
            if (!level.f_46443_ && !BloodEssenceRules.raceCanConsume(data.getRace(), true))
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.essence.wrong_race"), true);
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }
    /**
     * Consumption is re-checked here because state may have changed while the player was drinking;
     * if the check fails, nothing is applied and the stack comes back unchanged.
     */
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (!BloodEssenceRules.canConsume(data, true)) return stack;
        HungryGhostCurseHandler.suppress(player, suppressionGrade());
        int[] limits = {15, 10, 5};
        String dose = "dose_" + id(tier);
        applyPermanentBenefits(data, tier);
        long cultivationGain = BloodEssenceRules.grantAgeCultivation(data, stack);
        int chanceBonus = BloodEssenceRules.grantChance(data, tier);
        // The age is read before the stack shrinks, so the reported age comes from the essence
        // that was just drunk.
        int bloodAge = age(stack);
        // Creative-style instabuild players keep the item.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.cultivation", cultivationGain), false);
        // Reports this tier's dose credit against its limit, with limits indexed by tier as in
        // permanentDoseLimit.
        player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.blood_used", bloodAge, data.progression().credit(dose), limits[tier]), false);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.chance", chanceBonus, String.format(Locale.ROOT, "%.1f", BreakthroughChance.displayTotal(data))), false);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8F, 1.0F);
        return stack;
    }

    /** Permanent free attributes are granted only until the tier's dose limit is reached. */
    public static boolean hasPermanentBenefit(CultivationData data, int tier) {
        // For example, tier 1 with 9 recorded doses still grants (9 < 10), but at 10 doses it
        // returns false; tiers outside 0 to 2 always return false.
        return tier >= 0 && tier <= 2
                && data.progression().credit("dose_" + id(tier)) < permanentDoseLimit(tier);
    }

    private static int permanentDoseLimit(int tier) {
        return new int[] {15, 10, 5}[tier];
    }

    /**
     * The dose credit rises only while the permanent benefit is still granted, but the credit
     * under the plain id and the human-arts unlock are applied on every valid call, so route
     * credit keeps counting after the attribute limit is reached.
     */
    public static void applyPermanentBenefits(CultivationData data, int tier) {
        if (!BloodEssenceRules.canConsume(data, true) || tier < 0 || tier > 2) return;
        int[] points = {1, 2, 5};
        String dose = "dose_" + id(tier);
        if (hasPermanentBenefit(data, tier)) {
            data.grantPermanentFreeAttributes(points[tier]);
            data.progression().addCredit(dose, 1L);
        }
        data.progression().addCredit(id(tier), 1L);
        BloodEssenceRules.unlockHumanArts(data, tier);
    }
    /**
     * The dose count comes from a client-only hook; on the dedicated server the call yields null,
     * which is shown as 0 against the tier's limit.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        lines.add(Component.m_237115_("progression.teldavo_cultivation.item." + id(tier)));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.source_" + tier));
        lines.add(BloodEssenceRules.chanceTooltip(tier));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.chance_limit"));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.human_consumers"));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.essence.cultivation", age(stack)));
        Integer doses = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> ClientPillTooltipHooks.localHumanEssenceDoses(id(tier)));
        lines.add(Component.m_237110_("progression.teldavo_cultivation.blood_tolerance", doses == null ? 0 : doses, new int[]{15, 10, 5}[tier]));
    }
}
