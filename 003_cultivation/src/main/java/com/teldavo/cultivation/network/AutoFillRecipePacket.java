/*
 * Fills the open alchemy furnace for a recipe chosen by id, moving matching stacks from the
 * sender's inventory into the first six slots of the AlchemyMenu I/O container. It stops quietly
 * when there is no sender, when the open menu is not an AlchemyMenu, or when AlchemyRecipes.byId
 * finds nothing for the player's level. Each ingredient scans every inventory slot, and each
 * matching stack is moved as far as the six slots allow; no amount from the ingredient entry
 * limits the move.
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * 自动填材料：根据指定的丹方，
 * 从玩家背包自动取出对应的材料填入炼丹炉输入槽。
 */
public class AutoFillRecipePacket {
    private final String recipeId;

    public AutoFillRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRecipePacket msg, FriendlyByteBuf buf) {
        // The 256-character limit must match the one decode uses.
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

            AbstractContainerMenu container = player.f_36096_;
            if (!(container instanceof AlchemyMenu menu)) return;

            AlchemyRecipe recipe = AlchemyRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
            if (recipe == null) return;

            // 逐槽式填充：遍历配方中的每种材料，把背包中匹配的堆栈填入 I/O 槽
            // 先并入同种物品的槽或填入空槽，直到无剩余或槽用完
            SimpleContainer io = menu.getIoContainer();
            Inventory pInv = player.m_150109_();

            for (AlchemyRecipe.IngredientEntry ing : recipe.ingredientList()) {
                // 在玩家 inventory 中找所有符合该 predicate 的堆栈（可能多格）
                for (int i = 0; i < pInv.m_6643_(); i++) {
                    ItemStack pStack = pInv.m_8020_(i);
                    if (pStack.m_41619_()) continue;
                    if (!ing.test(pStack)) continue;
                    int remaining = pStack.m_41613_();

                    // 逐槽把该堆物品填入 I/O 槽中（从 slot 0 到 5）
                    for (int j = 0; j < 6 && remaining > 0; j++) {
                        ItemStack target = io.m_8020_(j);
                        if (target.m_41619_()) {
                            // An empty slot takes at most m_41741_ of the source stack; for
                            // example, 20 items with a cap of 16 puts 16 here and carries 4 to the
                            // next slot.
                            int take = Math.min(remaining, pStack.m_41741_());
                            ItemStack moved = pStack.m_41777_();
                            moved.m_41764_(take);
                            io.m_6836_(j, moved);
                            remaining -= take;
                        } else if (ItemStack.m_150942_(target, pStack)) {
                            // This is the free room in a matching slot; a full slot gives 0 and is
                            // skipped without marking the container changed.
                            int space = target.m_41741_() - target.m_41613_();
                            int take = Math.min(remaining, space);
                            if (take > 0) {
                                target.m_41769_(take);
                                io.m_6596_();
                                remaining -= take;
                            }
                        }
                    }
                    // 实际填入的数量 = 原始数量 - 剩余
                    int taken = pStack.m_41613_() - remaining;
                    // 从 inventory 槽中扣除已放入 IO 的数量
                    pStack.m_41774_(taken);
                }
            }
            // Called once after all moves are finished, not once per slot.
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }
}
