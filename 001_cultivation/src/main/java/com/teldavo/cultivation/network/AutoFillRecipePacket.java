/*
 * Fills the open alchemy menu's six I/O slots from the sender's inventory with items that match a
 * chosen recipe's ingredients. The recipe id travels as a string capped at 256 characters. The
 * server acts only if the sender's open container is an AlchemyMenu and the id resolves through
 * AlchemyRecipes. For each ingredient it scans every inventory slot, moves matching items into
 * empty or partly filled I/O slots, shrinks the source stack by what it placed, and lastly calls
 * m_38946_ on the menu.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.inventory.AlchemyMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** C→S：丹炉处「自动填充」——从玩家背包中提取符合配方成分的物品装入丹炉IO槽位（6 格） */
public class AutoFillRecipePacket {

    private final String recipeId;

    public AutoFillRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRecipePacket msg, FriendlyByteBuf buf) {
        // Decode reads with the same 256 limit, so both sides must keep these numbers equal.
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
            var container = player.f_36096_;
            // A request that arrives after the player closed or switched menus is dropped here.
            if (!(container instanceof AlchemyMenu)) return;
            var menu = (AlchemyMenu) container;
            var recipe = AlchemyRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
            if (recipe == null) return;

            SimpleContainer io = menu.getIoContainer();
            Inventory pInv = player.m_150109_();

            // 只填充成分
            for (var ing : recipe.ingredientList()) {
                for (int i = 0; i < pInv.m_6643_(); i++) {
                    ItemStack pStack = pInv.m_8020_(i);
                    if (pStack.m_41619_()) continue;
                    if (!ing.ingredient().test(pStack)) continue;

                    // remaining counts down as items are placed; the inner loop stops at the sixth
                    // slot or when nothing is left.
                    int remaining = pStack.m_41613_();
                    // 装入 I/O 槽
                    for (int j = 0; j < 6 && remaining > 0; j++) {
                        ItemStack target = io.m_8020_(j);
                        if (target.m_41619_()) {
                            // An empty slot receives a copy sized to the smaller of remaining and
                            // the m_41741_ value of the source stack.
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
                    // taken is how many items were actually placed. A stack of 20 with 5 unplaced
                    // shrinks by 15, leaving 5 in the inventory.
                    int taken = pStack.m_41613_() - remaining;
                    pStack.m_41774_(taken);
                }
            }

            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }
}
