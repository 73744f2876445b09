/*
 * Carries a refining recipe id from client to server and starts a refining job at the refining
 * core behind the player's open menu. On the server thread the handler rejects
 * equipment-refinement mode, a menu that fails its own player check, and a core that is no longer
 * the block entity at the menu's core position. It then requires that the requested recipe match
 * what the menu's materials make. The block entity's tryStartRefining decides the rest and returns
 * a result that either produces the started message or is turned into a coloured failure message
 * by displayStartFailure.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/** 客户端 → 服务端，发动炼器任务。 */
public class ExecuteRefiningPacket {

    private final String recipeId;

    public ExecuteRefiningPacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(ExecuteRefiningPacket msg, FriendlyByteBuf buf) {
        // Both sides bound the id at 256; the two limits must stay equal.
        buf.m_130072_(msg.recipeId, 256);
    }

    public static ExecuteRefiningPacket decode(FriendlyByteBuf buf) {
        return new ExecuteRefiningPacket(buf.m_130136_(256));
    }

    public static void handle(ExecuteRefiningPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            AbstractContainerMenu container = player.f_36096_;
            if (!(container instanceof RefiningMenu menu)) return;
            // Equipment-refinement mode is ignored here entirely, with no message.
            if (menu.isEquipmentRefinement()) return;
            if (!menu.m_6875_(player)) return;
            RefiningCoreBlockEntity be = menu.getBlockEntity();
            // The world must still hold this exact block entity at the menu's core position, so a
            // menu left open on a replaced core cannot start a job there.
            if (be == null || be.m_58901_()
                    || player.m_9236_().m_7702_(menu.getCorePos()) != be) return;
            RefiningRecipe recipe = RefiningRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
            // The material lookup runs only when the id resolved; an unknown id and a mismatched
            // one both give the insufficient message.
            RefiningRecipe live = recipe != null ? menu.findRecipeByMaterials() : null;
            if (live == null || !recipe.id().equals(live.id())) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.refining.insufficient")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            CultivationCapability.get(player).ifPresent(data -> {
                // The item count comes from the menu's current materials and is reused in the
                // started message.
                int itemCount = menu.countPossibleItemsForRecipe(recipe);
                RefiningCoreBlockEntity.StartRefiningResult result = be.tryStartRefining(
                        recipe,
                        itemCount,
                        () -> {
                            // Rolled inside the supplier, so a tier is drawn only if
                            // tryStartRefining calls it; a null tier is passed as -1, otherwise
                            // the tier's ordinal.
                            var tier = menu.outcomeProfile(recipe).rollInput(player.m_217043_());
                            return tier == null ? -1 : tier.ordinal();
                        },
                        player.m_20148_()
                );
                if (result == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.refining.started",
                            itemCount, recipe.displayName()
                    ).m_130940_(net.minecraft.ChatFormatting.GOLD), true);
                } else {
                    displayStartFailure(player, result);
                }
            });
            // Runs whether the start succeeded, failed or the capability was absent, but not after
            // the early returns above.
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Maps each start result to a translation key and colour: gold when the core is busy or its
     * output is not empty, red for the rank, recipe and spirit locks, and red insufficient for
     * every other result.
     */
    private static void displayStartFailure(
            ServerPlayer player,
            RefiningCoreBlockEntity.StartRefiningResult result
    ) {
        String key;
        net.minecraft.ChatFormatting color;
        switch (result) {
            case INSUFFICIENT_RANK -> {
                key = "message.teldavo_cultivation.refining.rank_locked";
                color = net.minecraft.ChatFormatting.RED;
            }
            case RECIPE_LOCKED -> {
                key = "message.teldavo_cultivation.refining.recipe_locked";
                color = net.minecraft.ChatFormatting.RED;
            }
            case SPIRIT_LOCKED -> {
                key = "message.teldavo_cultivation.refining.spirit_locked";
                color = net.minecraft.ChatFormatting.RED;
            }
            case ALREADY_CRAFTING -> {
                key = "message.teldavo_cultivation.refining.already_crafting";
                color = net.minecraft.ChatFormatting.GOLD;
            }
            case OUTPUT_NOT_EMPTY -> {
                key = "message.teldavo_cultivation.refining.output_not_empty";
                color = net.minecraft.ChatFormatting.GOLD;
            }
            default -> {
                key = "message.teldavo_cultivation.refining.insufficient";
                color = net.minecraft.ChatFormatting.RED;
            }
        }
        player.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }
}
