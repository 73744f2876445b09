/*
 * A treasure-equipment item whose use switches compass guidance on or off for the held stack
 * through SecretCompassGuidance, which also supplies its tooltip text. Its ItemTier is stored at
 * construction, returned by equipmentTier and checked by the tooltip. Use reports a fixed duration
 * of 72000 with UseAnim.NONE.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.manifestation.SecretCompassGuidance;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SecretCompassItem extends Item implements TreasureEquipment {
    private final ItemTier tier;

    public SecretCompassItem(Properties properties, ItemTier tier) {
        super(properties.m_41487_(1));
        this.tier = tier;
    }

    @Override
    public ItemTier equipmentTier() {
        return tier;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The toggle runs only for a ServerPlayer. On the client, m_6672_ and the returned holder
        // still run, so a client call only starts the use without toggling anything.
        if (player instanceof ServerPlayer serverPlayer) {
            SecretCompassGuidance.toggle(serverPlayer, stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(SecretCompassGuidance.text("tip", 10L));
        lines.add(SecretCompassGuidance.text("toggle_tip"));
        // Every tier gets the two general lines. The prize tip and cost lines are added only for
        // ItemTier.IMMORTAL.
        if (tier == ItemTier.IMMORTAL) {
            lines.add(SecretCompassGuidance.text("prize_tip"));
            lines.add(SecretCompassGuidance.text("prize_cost"));
        }
    }
}
