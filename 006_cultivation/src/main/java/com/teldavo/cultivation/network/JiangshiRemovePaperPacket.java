/*
 * Sends a request naming a jiangshi body, the menu it is open in, a one-off nonce and the paper
 * item the client expects to be attached. apply checks the sender and menu, compares that paper
 * with the one stored on the body, claims the nonce and only then asks JiangshiInteraction to
 * remove the paper. Its boolean reports whether every step passed.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.cultivation.beast.JiangshiInteraction;
import com.teldavo.cultivation.entity.JiangshiEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Owner request to remove the paper seal from a jiangshi body. */
public record JiangshiRemovePaperPacket(
        int entityId,
        UUID uuid,
        int containerId,
        UUID nonce,
        ItemStack paper
) {
    public static void encode(JiangshiRemovePaperPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.entityId);
        b.m_130077_(p.uuid);
        b.m_130130_(p.containerId);
        b.m_130077_(p.nonce);
        // The paper is written last and read last; the field order must match decode.
        b.m_130055_(p.paper);
    }

    public static JiangshiRemovePaperPacket decode(FriendlyByteBuf b) {
        return new JiangshiRemovePaperPacket(
                b.m_130242_(), b.m_130259_(), b.m_130242_(),
                b.m_130259_(), b.m_130267_());
    }

    public static void handle(
            JiangshiRemovePaperPacket p,
            Supplier<NetworkEvent.Context> supplier
    ) {
        NetworkEvent.Context c = supplier.get();
        c.enqueueWork(() -> apply(c.getSender(), p));
        c.setPacketHandled(true);
    }

    /**
     * Public and returning a boolean so other callers can run the same checks; handle ignores the
     * result.
     */
    public static boolean apply(
            ServerPlayer owner,
            JiangshiRemovePaperPacket p
    ) {
        // Returns false with nothing changed if any check fails: a null sender, either player
        // check, a different menu type or container id, a menu not matching the entity id and
        // UUID, the menu's m_6875_ check failing for the owner, or a maid that is not a
        // JiangshiEntity.
        if (owner == null || !owner.m_6084_()
                || owner.m_5833_()
                || !(owner.f_36096_ instanceof MaidCultivationMenu menu)
                || menu.f_38840_ != p.containerId
                || !menu.matches(p.entityId, p.uuid)
                || !menu.m_6875_(owner)
                || !(menu.maid() instanceof JiangshiEntity body)) {
            return false;
        }
        var persisted = body.getPersistentData()
                .m_128469_("JiangshiPaper173");
        ItemStack stored = ItemStack.m_41712_(persisted);
        // An empty client paper never matches; otherwise the stored and sent stacks must pass
        // ItemStack.m_41728_.
        boolean matches = !p.paper.m_41619_()
                && ItemStack.m_41728_(stored, p.paper);
        // The short-circuit order matters: the nonce is claimed only after the paper matches, and
        // removal runs only if the claim succeeds, so a mismatched request leaves the nonce
        // unclaimed.
        return matches
                && menu.claimFeedNonce(p.nonce)
                && JiangshiInteraction.removeOwnedPaper(owner, body);
    }
}
