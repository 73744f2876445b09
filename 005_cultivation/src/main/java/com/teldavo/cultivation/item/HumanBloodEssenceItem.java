/*
 * Consumable blood essence in three tiers, eaten over a 32-tick use. Starting a use only checks
 * the rules. Finishing it on a server player re-checks them, then suppresses the curse, grants
 * capped permanent attributes, grants age-based cultivation and breakthrough chance, shrinks the
 * stack, syncs and reports. Dose credits stored in the player's progression link the finish step,
 * the public static benefit helper and the tooltip's client-side dose count.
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
    /**
     * Indexes the three-entry arrays used below, so it must be 0, 1 or 2.
     */
    private final int tier;

    public HumanBloodEssenceItem(Properties properties, int tier) {
        super(properties);
        this.tier = tier;
    }

    public int rank() {
        return tier;
    }

    /**
     * A tier outside 0..2 throws ArrayIndexOutOfBoundsException; the result is both the total-use
     * credit key and, prefixed with "dose_", the capped-dose key.
     */
    public static String id(int tier) {
        return new String[]{"human_blood_essence", "cultivator_blood_essence", "immortal_blood_essence"}[tier];
    }

    /**
     * A stack with no tag or no "BloodAge" entry counts as age 1; a stored negative value such as
     * -3 is clamped to 0.
     */
    public static int age(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("BloodAge") ? Math.max(0, stack.m_41783_().m_128451_("BloodAge")) : 1;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237110_("progression.teldavo_cultivation.blood_name", age(stack), super.m_7626_(stack));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    /**
     * Use starts when there is no data or the rules allow it; otherwise it fails, and the
     * wrong-race message is sent only when f_46443_ is false and the race check itself is what
     * fails.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || BloodEssenceRules.canConsume(data, true)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }
        if (!level.f_46443_ && !BloodEssenceRules.raceCanConsume(data.getRace(), true)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.essence.wrong_race"), true);
        }
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server player with f_46443_ false is processed; in any other case the stack is
        // returned untouched.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The rules are checked again at finish, so nothing is granted or consumed if they now
        // refuse.
        if (!BloodEssenceRules.canConsume(data, true)) {
            return stack;
        }
        // The suppression amount maps tier 0 to 0, tier 1 to 1 and tier 2 to 4.
        HungryGhostCurseHandler.suppress(player, tier == 0 ? 0 : tier == 1 ? 1 : 4);
        // These caps must match those in applyPermanentBenefits and the tooltip.
        int[] caps = {15, 10, 5};
        String doseId = "dose_" + id(tier);
        // Benefits run before the message reads the dose credit, so the shown count includes this
        // use: a credit of 14 out of 15 grants a bonus and then reports 15/15.
        applyPermanentBenefits(data, tier);
        long cultivation = BloodEssenceRules.grantAgeCultivation(data, stack);
        int chance = BloodEssenceRules.grantChance(data, tier);
        // Read before the stack is shrunk
        int age = age(stack);
        // When the f_35937_ ability flag is set, the stack is not shrunk.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.cultivation", cultivation), false);
        player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.blood_used", age, data.progression().credit(doseId), caps[tier]), false);
        // Locale.ROOT keeps the decimal point as '.' in every client locale.
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.essence.chance", chance, String.format(Locale.ROOT, "%.1f", BreakthroughChance.total(data))), false);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8f, 1f);
        return stack;
    }

    /**
     * Each tier grants its bonus (1, 2 or 5 attributes) only while its dose credit is below its
     * cap (15, 10 or 5). For example, tier 1 yields at most 10 × 2 = 20 attributes. The total-use
     * credit and the arts unlock still run on every call past the cap.
     */
    public static void applyPermanentBenefits(CultivationData data, int tier) {
        if (!BloodEssenceRules.canConsume(data, true) || tier < 0 || tier > 2) {
            return;
        }
        int[] caps = {15, 10, 5};
        int[] bonuses = {1, 2, 5};
        String doseId = "dose_" + id(tier);
        if (data.progression().credit(doseId) < caps[tier]) {
            data.grantPermanentFreeAttributes(bonuses[tier]);
            data.progression().addCredit(doseId, 1L);
        }
        data.progression().addCredit(id(tier), 1L);
        BloodEssenceRules.unlockHumanArts(data, tier);
    }

    /**
     * DistExecutor returns null off the client, so the dose count then shows as 0 out of the cap.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flags) {
        tooltip.add(Component.m_237115_("progression.teldavo_cultivation.item." + id(tier)));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.source_" + tier));
        tooltip.add(BloodEssenceRules.chanceTooltip(tier));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.chance_limit"));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.essence.human_consumers"));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.essence.cultivation", age(stack)));
        Integer doses = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                () -> ClientPillTooltipHooks.localHumanEssenceDoses(id(tier)));
        int[] caps = {15, 10, 5};
        tooltip.add(Component.m_237110_("progression.teldavo_cultivation.blood_tolerance",
                doses == null ? 0 : doses, caps[tier]));
    }
}
