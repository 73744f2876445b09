/*
 * A jade slip item that, when used on the server, opens a Tianji board session for the scope fixed
 * at construction. Its tooltip names that board through the key tianji.board.<scope>.
 */
package com.teldavo.cultivation.tianji;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A jade slip that opens the Tianji board of its scope. */
public final class TianjiJadeItem extends Item {
    private final String scope;

    public TianjiJadeItem(String scope) {
        super(new Item.Properties().m_41487_(1));
        this.scope = scope;
    }

    public String scope() {
        return scope;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The session is opened only for a server player; client-side use just returns the
            // held stack.
            TianjiSessions.open(serverPlayer, scope, null);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tianji.jade_hint", Component.m_237115_("tianji.board." + scope)));
    }
}
