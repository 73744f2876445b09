/*
 * An item that binds to an owner through a UUID stored in its tag and opens dongtian features.
 * Use, entity interaction and use-on-block all send one case (the player passes m_6144_ inside a
 * dongtian level) to the climate runtime. Otherwise, use starts a DongtianService channel that
 * m_5551_ cancels. Interacting with another player opens a grant. Whether the stack is bound, as
 * read by owner(), decides droppability, m_5812_ and the tooltip text.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class DongXuLingJianItem extends Item implements TreasureEquipment {
    /**
     * Read as a UUID by owner(); OWNER_NAME supplies the text for the bound tooltip line.
     */
    public static final String OWNER = "DongtianOwner";
    public static final String OWNER_NAME = "DongtianOwnerName";

    public DongXuLingJianItem(Item.Properties properties) {
        // Chains three settings, including Rarity.UNCOMMON, onto the caller's properties before
        // passing them up.
        super(properties.m_41487_(1).m_41497_(Rarity.UNCOMMON).m_41486_());
    }

    public static UUID owner(ItemStack stack) {
        // Gives null unless the stack's item is this class and both tag checks find OWNER. bound()
        // and the tooltip rely on that null.
        return stack.m_41720_() instanceof DongXuLingJianItem && stack.m_41782_() && stack.m_41783_().m_128403_(OWNER)
                ? stack.m_41783_().m_128342_(OWNER) : null;
    }

    public static boolean bound(ItemStack stack) { return owner(stack) != null; }
    /**
     * Tier and grade are fixed at LOW for every stack, and m_7626_ decorates the name with that
     * grade.
     */
    @Override public ItemTier equipmentTier() { return ItemTier.LOW; }
    @Override public CultivationGrade equipmentGrade(ItemStack stack) { return CultivationGrade.LOW; }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TooltipUtils.tieredName(super.m_7626_(stack), equipmentGrade(stack));
    }

    @Override public int m_8105_(ItemStack stack) { return 72_000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    /**
     * Bound stacks return true whatever the superclass says.
     */
    @Override public boolean m_5812_(ItemStack stack) { return bound(stack) || super.m_5812_(stack); }

    /**
     * A bound stack returns false, which stops the player from dropping it; an unbound one can be
     * dropped.
     */
    @Override public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return !bound(stack);
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The climate runtime opens only on the server side. Both sides return the same holder,
        // with level.f_46443_ as the flag.
        if (player.m_6144_() && DongtianRules.isDongtian(level)) {
            if (player instanceof ServerPlayer owner) DongtianClimateRuntime.open(owner, hand);
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        // If begin reports false on the server, the use ends here and m_6672_ is never reached.
        // The client skips this check.
        if (player instanceof ServerPlayer owner && !DongtianService.begin(owner, hand, stack))
            return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override public InteractionResult m_6880_(ItemStack stack, Player player,
                                               LivingEntity target, InteractionHand hand) {
        // Sends the dongtian case to m_7203_, so all three entry points share one branch.
        if (player.m_6144_() && DongtianRules.isDongtian(player.m_9236_()))
            return m_7203_(player.m_9236_(), player, hand).m_19089_();
        if (target instanceof Player) {
            // The grant opens only when both players are ServerPlayers. The client still returns
            // the m_19078_ result so both sides agree.
            if (player instanceof ServerPlayer owner && target instanceof ServerPlayer guest)
                DongtianService.openGrant(owner, guest, hand);
            return InteractionResult.m_19078_(player.m_9236_().f_46443_);
        }
        // Non-player targets fall through so other handlers can act.
        return InteractionResult.PASS;
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // The context player may be null, and that case always goes to the superclass.
        if (player != null && player.m_6144_() && DongtianRules.isDongtian(context.m_43725_()))
            return m_7203_(context.m_43725_(), player, context.m_43724_()).m_19089_();
        return super.m_6225_(context);
    }

    @Override public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Passes false to cancelChannel and does nothing for non-server users.
        if (user instanceof ServerPlayer player) DongtianService.cancelChannel(player, false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                        TooltipFlag flag) {
        lines.add(TooltipUtils.tierElementLine(equipmentGrade(stack), SpellElement.SPACE));
        lines.add(Component.m_237115_("dongtian.mirror.lore"));
        // The owner name is read from the tag only when bound, because bound() has already
        // confirmed the tag exists.
        lines.add(Component.m_237110_(bound(stack) ? "dongtian.mirror.bound" : "dongtian.mirror.unbound",
                bound(stack) ? stack.m_41783_().m_128461_(OWNER_NAME) : ""));
        lines.add(Component.m_237115_("dongtian.mirror.climate"));
        lines.add(Component.m_237115_("dongtian.mirror.rebind"));
        lines.add(Component.m_237115_("dongtian.mirror.development"));
        lines.add(Component.m_237115_("dongtian.mirror.use"));
        lines.add(Component.m_237115_("dongtian.mirror.grant"));
    }
}
