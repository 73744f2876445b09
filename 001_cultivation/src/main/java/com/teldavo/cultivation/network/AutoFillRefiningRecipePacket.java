/*
 * Fills the open refining menu's six I/O slots from the sender's inventory with items that match a
 * chosen refining recipe. It follows the same path as AutoFillRecipePacket. The id is written and
 * read with a 256-character cap. The server acts only when the sender has a RefiningMenu open and
 * RefiningRecipes resolves the id. Each ingredient triggers a scan of the whole inventory, which
 * fills empty slots or tops up matching ones. The source stack then shrinks by the amount placed.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: 器锻炉处「自动填充」——从玩家背包中提取符合所选配方成分的物品装入 IO 槽位（6 格）。
 */
public class AutoFillRefiningRecipePacket {

    private final String recipeId;

    public AutoFillRefiningRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRefiningRecipePacket msg, FriendlyByteBuf buf) {
        // The limit here must match the 256 used in decode, or longer ids fail when read.
        buf.m_130072_(msg.recipeId, 256);
    }

    public static AutoFillRefiningRecipePacket decode(FriendlyByteBuf buf) {
        return new AutoFillRefiningRecipePacket(buf.m_130136_(256));
    }

    public static void handle(AutoFillRefiningRecipePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            var container = player.f_36096_;
            // Requests that arrive after the refining menu was closed or replaced do nothing.
            if (!(container instanceof RefiningMenu)) return;
            var menu = (RefiningMenu) container;
            var recipe = RefiningRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
            if (recipe == null) return;

            SimpleContainer io = menu.getIoContainer();
            Inventory pInv = player.m_150109_();

            // Inventory slots are rescanned for each ingredient, so a stack matching several
            // entries can feed the I/O slots more than once until it runs out.
            for (var ing : recipe.ingredientList()) {
                for (int i = 0; i < pInv.m_6643_(); i++) {
                    ItemStack pStack = pInv.m_8020_(i);
                    if (pStack.m_41619_()) continue;
                    if (!ing.ingredient().test(pStack)) continue;

                    // remaining starts at the whole source stack; it drops as I/O slots take
                    // items, and the slot loop exits as soon as it reaches zero.
                    int remaining = pStack.m_41613_();
                    for (int j = 0; j < 6 && remaining > 0; j++) {
                        ItemStack target = io.m_8020_(j);
                        if (target.m_41619_()) {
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
                    // The source shrinks by exactly what was placed, so items that did not fit
                    // stay in the inventory.
                    int taken = pStack.m_41613_() - remaining;
                    pStack.m_41774_(taken);
                }
            }

            // The final call on the menu comes after all moves, once per request.
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }
}
