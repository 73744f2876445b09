/*
 * Defines a pill item that raises one cultivation attribute by a fixed amount, limited by a dose
 * tolerance that CultivationData tracks per attribute and per tier. The m_7203_ override asks
 * canApplyAttributePill first and returns the m_19100_ result with a tolerance message rather than
 * reaching PillItem. The m_5922_ override then calls tryApplyAttributePill on the ServerPlayer
 * path, syncs the capability, reports the gain and dose count, and shrinks the stack. The tooltip
 * reads the local dose count through a client-only hook.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributePillItem extends PillItem {
    /**
     * Each constant pairs the id spliced into the pill translation keys with the ZhenyuanAttr that
     * pills of this family raise and count doses against.
     */
    public enum Family {
        BODY_FORGING("body_forging", CultivationData.ZhenyuanAttr.CONSTITUTION),
        SINEW("sinew", CultivationData.ZhenyuanAttr.PHYSIQUE),
        LIGHTNESS("lightness", CultivationData.ZhenyuanAttr.AGILITY),
        SPELL_NURTURE("spell_nurture", CultivationData.ZhenyuanAttr.SPELL_POWER),
        SEA_EXPANSION("sea_expansion", CultivationData.ZhenyuanAttr.QI_SEA);

        private final String id;
        private final CultivationData.ZhenyuanAttr attribute;

        Family(String id, CultivationData.ZhenyuanAttr attribute) {
            this.id = id;
            this.attribute = attribute;
        }

        public String id() {
            return id;
        }

        public CultivationData.ZhenyuanAttr attribute() {
            return attribute;
        }
    }

    private final Family family;
    private final int effectAmount;

    public AttributePillItem(Properties properties, PillTier tier, Family family, int effectAmount) {
        // The third superclass argument is fixed at 0; the amount this class applies and displays
        // comes from effectAmount.
        super(properties, tier, 0);
        // A null family or an effectAmount of zero or less throws IllegalArgumentException, so
        // both fields are always usable later.
        if (family == null) {
            throw new IllegalArgumentException("Attribute pill family is required");
        }
        if (effectAmount <= 0) {
            throw new IllegalArgumentException("Attribute pill effect must be positive");
        }
        this.family = family;
        this.effectAmount = effectAmount;
    }

    public Family family() {
        return family;
    }

    public int effectAmount() {
        return effectAmount;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // A missing capability skips the tolerance check and falls through to the superclass, so
        // only present data can block the pill.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && !data.canApplyAttributePill(family.attribute(), tier())) {
            // The message goes out only when f_46443_ is false and the player is a ServerPlayer,
            // but the m_19100_ result is returned either way.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                showToleranceMax(serverPlayer, player.m_21120_(hand));
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // On the f_46443_ side or for a non-ServerPlayer user the stack comes back unchanged and
        // no dose is applied.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return stack;
        }
        // The tolerance check is repeated here through tryApplyAttributePill; on false the stack
        // is kept whole and only the tolerance message is shown.
        if (!data.tryApplyAttributePill(family.attribute(), tier(), effectAmount)) {
            showToleranceMax(player, stack);
            return stack;
        }
        // Read after the apply call, so the message shows the count as it stands once this pill
        // has gone through.
        int doses = data.getAttributePillDoses(family.attribute(), tier());
        // Keeps the client's copy in step, which liveDoseCount reads for the tooltip.
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.pill." + family.id() + ".consumed",
                stack.m_41786_(),
                effectAmount,
                doses
        ).m_130940_(ChatFormatting.GREEN), true);
        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.35f);
        // One pill is consumed unless the f_35937_ ability flag is set.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id()).m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill." + family.id() + ".effect", effectAmount
        )));
        // The tolerance line shows the live count against the literal 5 passed here.
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill.tolerance", liveDoseCount(), 5
        )));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }

    private int liveDoseCount() {
        // DistExecutor runs the nested supplier only on the CLIENT dist and yields null elsewhere;
        // the double lambda keeps ClientPillTooltipHooks from being loaded on a server.
        Integer count = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                () -> ClientPillTooltipHooks.localAttributePillDoses(family.attribute(), tier())
        );
        // Null (non-client) and negative counts both show as 0.
        return count == null ? 0 : Math.max(0, count);
    }

    /**
     * Shared by both refusal paths so the yellow tolerance message names the stack the same way.
     */
    private static void showToleranceMax(ServerPlayer player, ItemStack stack) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.pill.tolerance_max",
                stack.m_41786_()
        ).m_130940_(ChatFormatting.YELLOW), true);
    }
}
