/*
 * Carries a recipe id from client to server and starts an alchemy batch at the alchemy core behind
 * the player's open menu. On the server thread the handler runs a chain of checks: an AlchemyMenu
 * is open, the core has no NPC work and no craft running, the id resolves, and the menu's current
 * materials match that same recipe. It then requires enough qi and materials for at least one
 * batch and room for the outcome, and answers each failure with a translated message. Only after
 * all of these pass does it roll the batch outcome, price the qi with calculateQiCost and hand
 * everything to tryBeginCrafting, which decides last.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutputCapacity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.inventory.AlchemyMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteAlchemyPacket {

    /**
     * Recipe id as sent by the client; the handler does not act on it alone and re-derives the
     * recipe from the menu's materials.
     */
    private final String recipeId;

    public ExecuteAlchemyPacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(ExecuteAlchemyPacket msg, FriendlyByteBuf buf) {
        // The string is bounded at 256 on both encode and decode; the two limits must stay equal
        // or longer ids fail to read back.
        buf.m_130072_(msg.recipeId, 256);
    }

    public static ExecuteAlchemyPacket decode(FriendlyByteBuf buf) {
        return new ExecuteAlchemyPacket(buf.m_130136_(256));
    }

    public static void handle(ExecuteAlchemyPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // All world and menu access is deferred onto the server's work queue, while the packet is
        // marked handled right away below, before that work runs.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            AbstractContainerMenu container = player.f_36096_;
            if (!(container instanceof AlchemyMenu menu)) return;
            AlchemyCoreBlockEntity be = menu.getBlockEntity();
            // A core busy with NPC work is skipped silently, with no message, unlike the
            // already-crafting case just below.
            if (be == null || be.npcWork().active()) return;
            if (be.isCrafting()) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.alchemy.already_crafting")
                        .m_130940_(ChatFormatting.GOLD), true);
                return;
            }

            AlchemyRecipe recipe = AlchemyRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
            if (recipe == null) return;
            // The client-chosen id must agree with the recipe the menu's current materials match;
            // no match or a different match is reported as insufficient.
            AlchemyRecipe live = menu.findRecipeByMaterials();
            if (live == null || !live.id().equals(recipe.id())) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.alchemy.insufficient")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            double qiMultiplier = PhysiqueBonusHelper.alchemyQiCostMultiplier(player);
            // Stored qi is divided by the physique multiplier so the pill count reflects the
            // scaled cost; e.g. 1000 qi at multiplier 1.5 gives floor(666.67) = 666, and a
            // multiplier of zero or below leaves the stored qi unscaled.
            long effectiveQiCapacity = qiMultiplier <= 0 ? be.getCurrentQi()
                    : (long) Math.floor(be.getCurrentQi() / qiMultiplier);
            int batches = recipe.countPossiblePills(menu.getIoContainer(), effectiveQiCapacity, 6);
            if (batches <= 0) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.alchemy.insufficient")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            // Checked with the batch count found above, so the output slots must fit at least one
            // possible outcome of that many batches before the craft is started.
            if (!AlchemyOutputCapacity.canFitAnyOutcome(menu.getIoContainer(), 6, 6, recipe, batches)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.alchemy.output_capacity")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // If the player has no cultivation capability, nothing starts and no message is sent,
            // but the menu update below still runs.
            CultivationCapability.get(player).ifPresent(data -> {
                double catalystMarginalChance = menu.serverCatalystMarginalChance();
                // The outcome is rolled here with the player's random source and passed into the
                // block entity, so the result is fixed when the craft starts.
                AlchemyBatchResult batchResult =
                        menu.outcomeProfile(recipe).rollBatch(batches, player.m_217043_());
                long qiCost = calculateQiCost(recipe.qiCostPerPill(), batches, qiMultiplier);
                // tryBeginCrafting has the final say; a false return is reported as insufficient
                // even though every earlier check passed.
                if (be.tryBeginCrafting(recipe, batches, batchResult, qiCost, player.m_20148_(), catalystMarginalChance)) {
                    player.m_5661_(Component.m_237110_(
                                    "message.teldavo_cultivation.alchemy.started",
                                    batches, recipe.displayName())
                            .m_130940_(ChatFormatting.GOLD), true);
                    // Sent only after a successful start, as an extra note when the catalyst slot
                    // holds a catalyst but its marginal chance is zero or below.
                    if (catalystMarginalChance <= 0
                            && AlchemyCatalystRules.INSTANCE.isCatalyst(menu.getCatalystStack())) {
                        player.m_5661_(Component.m_237115_(
                                        "message.teldavo_cultivation.alchemy.catalyst_saturated")
                                .m_130940_(ChatFormatting.GRAY), false);
                    }
                } else {
                    player.m_5661_(Component.m_237115_(
                                    "message.teldavo_cultivation.alchemy.insufficient")
                            .m_130940_(ChatFormatting.RED), true);
                }
            });
            // Reached by every path that passed the checks above, so the menu update follows both
            // a start and a refused start.
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Total qi for a run is cost per pill times batches times multiplier, rounded up. Negative
     * counts or a negative or non-finite multiplier return Long.MAX_VALUE; any zero factor returns
     * 0. E.g. 7 per pill, 3 batches and multiplier 0.5 give 10.5, charged as 11.
     */
    public static long calculateQiCost(int qiCostPerPill, int batches, double qiMultiplier) {
        if (qiCostPerPill < 0 || batches < 0 || !Double.isFinite(qiMultiplier) || qiMultiplier < 0) {
            return Long.MAX_VALUE;
        }
        if (qiCostPerPill == 0 || batches == 0 || qiMultiplier == 0) {
            return 0;
        }
        double cost = (double) qiCostPerPill * batches * qiMultiplier;
        // A product that is infinite or at least Long.MAX_VALUE is clamped to Long.MAX_VALUE
        // instead of being rounded and cast.
        if (!Double.isFinite(cost) || cost >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, (long) Math.ceil(cost));
    }
}
