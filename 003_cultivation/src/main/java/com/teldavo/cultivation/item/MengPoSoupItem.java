/*
 * Implements a drinkable soup with a 32-tick drink animation. Once a server player finishes
 * drinking, it hands off to MengPoReincarnationHandler.drinkSoup. Finishing always yields an empty
 * stack, whichever side runs it, whoever drinks, and in any game mode.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.event.MengPoReincarnationHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 孟婆汤：右键饮用，饮用完成时触发转世流程（见 {@link MengPoReincarnationHandler#drinkSoup}）。
 */
public final class MengPoSoupItem extends Item {

    public MengPoSoupItem(Properties props) {
        super(props);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Starts the drink and returns the held stack unchanged; the effect and the consumption
        // wait until the drink finishes.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server-side player triggers reincarnation; the client side and non-player
        // entities still get the empty stack back.
        if (entity instanceof ServerPlayer sp) {
            MengPoReincarnationHandler.drinkSoup(sp);
        }
        return ItemStack.f_41583_; // 一次性消耗
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The red warning is listed before the plain description.
        tooltip.add(Component.m_237115_("mengpo.soup.warning").m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("mengpo.soup.description"));
    }
}
