/*
 * Asks the server to start refining a chosen recipe at the refining core behind the player's open
 * RefiningMenu. handle first checks the sender, the menu type and mode, and the menu's m_6875_
 * test. It also checks that the menu's block entity is still the one at its core position. The
 * requested recipe must then equal the recipe that the current materials match. Only after that
 * does handle read the player's cultivation data and call tryStartRefining with a craftable count
 * and a tier-rolling supplier, then report the result on the action bar.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteRefiningPacket {

    /**
     * Recipe id chosen by the client. encode and decode both cap it at 256 characters, so the two
     * limits must stay equal.
     */
    private final String recipeId;

    public ExecuteRefiningPacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(ExecuteRefiningPacket msg, FriendlyByteBuf buf) {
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

            if (!(player.f_36096_ instanceof RefiningMenu menu)) return;
            // 装备精炼模式下不接受配方精炼请求。
            if (menu.isEquipmentRefinement()) return;
            if (!menu.m_6875_(player)) return;

            RefiningCoreBlockEntity be = menu.getBlockEntity();
            // A missing block entity, or one whose m_58901_ is true, ends the request silently.
            if (be == null || be.m_58901_()) return;
            // The menu's block entity must be the same instance the level now holds at the core
            // position, so a menu that points at a replaced core is refused.
            if (player.m_9236_().m_7702_(menu.getCorePos()) != be) return;

            RefiningRecipe recipe = RefiningRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);

            // 校验输入材料仍然满足所选配方
            RefiningRecipe matchingRecipe = recipe == null ? null : menu.findRecipeByMaterials();
            // A failed id lookup and a mismatch both give the insufficient message. For example, a
            // request for recipe A stops here while the materials now match recipe B.
            if (matchingRecipe == null || !recipe.id().equals(matchingRecipe.id())) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.refining.insufficient").m_130940_(ChatFormatting.RED), true);
                return;
            }

            // If the capability is absent, nothing starts and no message is sent, but the menu
            // update at the end still runs.
            CultivationCapability.get(player).ifPresent(data -> {
                // 按当前材料可制作的数量启动精炼。
                int possibleCount = menu.countPossibleItemsForRecipe(recipe);
                // 成品品阶由服务端掷定，-1 表示没有结果。
                RefiningCoreBlockEntity.StartRefiningResult result =
                        be.tryStartRefining(recipe, possibleCount, () -> {
                    // This body runs only when tryStartRefining invokes the supplier, so a failed
                    // start never rolls a tier.
                    ItemTier tier;
                    // An upgrade recipe with a target tier either reaches exactly that tier or
                    // gets null. The roll uses the refining rank, the technique bonus chance and
                    // the player's m_217043_ value. Every other recipe lets the rank roll a tier
                    // from the player.
                    if (recipe.isUpgradeRecipe() && recipe.upgradeTargetTier() != null) {
                        boolean success = RefiningUpgradeRules.roll(
                                recipe.upgradeTargetTier(),
                                data.getRefiningRank(),
                                TechniqueBonusHelper.refiningTierUpChance(player),
                                player.m_217043_());
                        tier = success ? recipe.upgradeTargetTier() : null;
                    } else {
                        tier = data.getRefiningRank().rollItemResult(player);
                    }
                    return tier == null ? -1 : tier.ordinal();
                }, player.m_20148_());
                if (result == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS) {
                    player.m_5661_(
                            Component.m_237110_("message.teldavo_cultivation.refining.started",
                                    possibleCount, recipe.displayName())
                                    .m_130940_(ChatFormatting.GOLD), true);
                } else {
                    displayStartFailure(player, result);
                }
            });
            // Runs for every request that passed the recipe check, whether refining started,
            // failed or never began.
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }

    private static void displayStartFailure(ServerPlayer player,
                                            RefiningCoreBlockEntity.StartRefiningResult result) {
        String key;
        ChatFormatting color;
        // ALREADY_CRAFTING and OUTPUT_NOT_EMPTY show in gold and the other named results in red.
        // Any unlisted result falls back to the red insufficient message.
        switch (result) {
            case SPIRIT_LOCKED -> {
                key = "message.teldavo_cultivation.refining.spirit_locked";
                color = ChatFormatting.RED;
            }
            case ALREADY_CRAFTING -> {
                key = "message.teldavo_cultivation.refining.already_crafting";
                color = ChatFormatting.GOLD;
            }
            case OUTPUT_NOT_EMPTY -> {
                key = "message.teldavo_cultivation.refining.output_not_empty";
                color = ChatFormatting.GOLD;
            }
            case INSUFFICIENT_RANK -> {
                key = "message.teldavo_cultivation.refining.rank_locked";
                color = ChatFormatting.RED;
            }
            case RECIPE_LOCKED -> {
                key = "message.teldavo_cultivation.refining.recipe_locked";
                color = ChatFormatting.RED;
            }
            default -> {
                key = "message.teldavo_cultivation.refining.insufficient";
                color = ChatFormatting.RED;
            }
        }
        player.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }
}
