/*
 * Lets a client ask the server to move ingredients for an alchemy recipe, named by id, from the
 * player's inventory into the first six slots of the open alchemy menu's IO container. The handler
 * runs on the server's main thread. It does nothing unless the sender has an AlchemyMenu open, the
 * recipe id resolves and the menu's block entity has no active NPC work.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.inventory.AlchemyMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class AutoFillRecipePacket {
    private final String recipeId;

    public AutoFillRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRecipePacket msg, FriendlyByteBuf buf) {
        // The 256 limit must match the one decode reads with, or longer ids would fail to decode.
        buf.m_130072_(msg.recipeId, 256);
    }

    public static AutoFillRecipePacket decode(FriendlyByteBuf buf) {
        return new AutoFillRecipePacket(buf.m_130136_(256));
    }

    public static void handle(AutoFillRecipePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            if (player.f_36096_ instanceof AlchemyMenu menu) {
                AlchemyRecipe recipe =
                        AlchemyRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
                if (recipe == null) return;
                if (menu.getBlockEntity() != null && menu.getBlockEntity().npcWork().active()) {
                    return;
                }

                SimpleContainer io = menu.getIoContainer();
                Inventory pInv = player.m_150109_();

                // For each ingredient, every matching inventory stack is moved as far as the six
                // slots allow, so the amount moved is not limited to what the recipe asks for.
                for (AlchemyRecipe.IngredientEntry ing : recipe.ingredientList()) {
                    for (int i = 0; i < pInv.m_6643_(); ++i) {
                        ItemStack pStack = pInv.m_8020_(i);
                        if (pStack.m_41619_() || !ing.test(pStack)) continue;

                        int remaining = pStack.m_41613_();
                        // Try to fit into IO slots 0..5
                        for (int j = 0; j < 6 && remaining > 0; ++j) {
                            ItemStack target = io.m_8020_(j);
                            if (target.m_41619_()) {
                                // An empty slot receives a copy of the player's stack with its
                                // count set to take, which is at most one full stack.
                                int take = Math.min(remaining, pStack.m_41741_());
                                ItemStack moved = pStack.m_41777_();
                                moved.m_41764_(take);
                                io.m_6836_(j, moved);
                                remaining -= take;
                            } else if (ItemStack.m_150942_(target, pStack) && target.m_41613_() < target.m_41741_()) {
                                int space = target.m_41741_() - target.m_41613_();
                                int take = Math.min(remaining, space);
                                target.m_41769_(take);
                                io.m_6596_();
                                remaining -= take;
                            }
                        }
                        // Shrinks the player's stack by what was placed. With 10 items and only 4
                        // free spaces in the slots, remaining ends at 6 and the stack shrinks by
                        // 4.
                        pStack.m_41774_(pStack.m_41613_() - remaining);
                    }
                }
                menu.m_38946_();
            }
        });
        ctx.setPacketHandled(true);
    }
}
