/*
 * Carries a client request to fill the open menu from a storage network using one recipe, and
 * reports the outcome back as a translated message. The packet holds a container id, a recipe id
 * and a max-transfer flag. encode and decode must keep one field order. On the server, handle
 * queues its work on the main thread, checks that the sender's f_36096_ is still the matching
 * StorageNetworkMenu, and asks the menu for a transfer slot keyed on the level's m_46467_ value.
 * Only then does it call StorageNetworkRecipeTransferService and map the resulting status to a
 * message key.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class TransferStorageNetworkRecipePacket {
    private static final String MESSAGE_PREFIX = "message.teldavo_cultivation.storage_network.recipe_transfer_";

    private final int containerId;
    private final ResourceLocation recipeId;
    private final boolean maxTransfer;

    public TransferStorageNetworkRecipePacket(int containerId, ResourceLocation recipeId, boolean maxTransfer) {
        this.containerId = containerId;
        this.recipeId = recipeId;
        this.maxTransfer = maxTransfer;
    }

    public int containerId() {
        return containerId;
    }

    public ResourceLocation recipeId() {
        return recipeId;
    }

    public boolean maxTransfer() {
        return maxTransfer;
    }

    /**
     * Writes containerId, then recipeId, then maxTransfer; decode reads them in exactly this
     * order, so the two methods must change together.
     */
    public static void encode(TransferStorageNetworkRecipePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130085_(message.recipeId);
        buffer.writeBoolean(message.maxTransfer);
    }

    public static TransferStorageNetworkRecipePacket decode(FriendlyByteBuf buffer) {
        return new TransferStorageNetworkRecipePacket(
            buffer.m_130242_(),
            buffer.m_130281_(),
            buffer.readBoolean()
        );
    }

    public static void handle(TransferStorageNetworkRecipePacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A request for a menu the player has since closed or replaced is dropped without any
            // reply: the id must equal f_38840_ and the menu must be a StorageNetworkMenu.
            if (player == null || player.f_36096_.f_38840_ != message.containerId
                || !(player.f_36096_ instanceof StorageNetworkMenu menu)) {
                return;
            }
            StorageNetworkRecipeTransferService.Result result;
            // When the menu refuses to begin another transfer at this m_46467_ value, the service
            // is never called and the reply is a RATE_LIMITED result with count 0, which maps to
            // the generic failed message.
            if (!menu.tryBeginRecipeTransfer(player.m_9236_().m_46467_())) {
                result = new StorageNetworkRecipeTransferService.Result(
                    StorageNetworkRecipeTransferService.Status.RATE_LIMITED,
                    0
                );
            } else {
                try {
                    // Any RuntimeException or LinkageError from the transfer is reported to the
                    // player as STALE_SOURCE with count 0 instead of escaping the queued task.
                    result = StorageNetworkRecipeTransferService.transfer(
                        menu,
                        player,
                        message.recipeId,
                        message.maxTransfer
                    );
                } catch (RuntimeException | LinkageError exception) {
                    // A failure here must not turn untrusted client input into a server crash.
                    result = new StorageNetworkRecipeTransferService.Result(
                        StorageNetworkRecipeTransferService.Status.STALE_SOURCE,
                        0
                    );
                }
            }
            // As a switch expression over the enum with no default, this must cover every Status
            // constant, so adding a constant without a case breaks compilation; five statuses
            // share the failed key.
            String key = switch (result.status()) {
                case SUCCESS -> MESSAGE_PREFIX + "success";
                case MISSING_INGREDIENTS -> MESSAGE_PREFIX + "missing";
                case NOT_LINKED -> "message.teldavo_cultivation.storage_network.jei_not_linked";
                case RATE_LIMITED, INVALID_RECIPE, NO_SPACE, STALE_SOURCE, ROLLED_BACK ->
                    MESSAGE_PREFIX + "failed";
            };
            player.m_5661_(Component.m_237115_(key), result.success());
        });
        // Set right away; the queued lambda runs later, so its result has no bearing on this flag.
        context.setPacketHandled(true);
    }
}
