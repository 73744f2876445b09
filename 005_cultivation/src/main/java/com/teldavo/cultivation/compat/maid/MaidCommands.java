package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.MaidCommandBannerItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side handling of the maid command banner: listing, selecting and
 * ordering the maids a player owns.
 */
public final class MaidCommands {
    private MaidCommands() {}

    /**
     * Constants are read back by name from the stored "Order" string, so renaming one resets saved
     * orders to NATIVE.
     */
    public enum Order {
        NATIVE,
        STAY,
        FOLLOW,
        PATROL,
        MEDITATE;

        /**
         * Translation key from the lowercased name, e.g. PATROL gives "maid.command.patrol".
         */
        public net.minecraft.network.chat.Component title() {
            return net.minecraft.network.chat.Component.m_237115_(
                    "maid.command." + name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Blocks; the search box is a cube, and owned() also checks squared distance against 96 * 96 =
     * 9216, so the reach is a sphere.
     */
    public static final int RANGE = 96;
    /**
     * The all-zero UUID stands for "every owned maid" wherever a selection is stored or sent.
     */
    public static final UUID ALL = new UUID(0L, 0L);

    /** An unknown or missing order falls back to NATIVE. */
    public static Order order(MaidCultivationState state) {
        if (state == null) return Order.NATIVE;
        try {
            return Order.valueOf(state.command().m_128461_("Order"));
        } catch (IllegalArgumentException e) {
            return Order.NATIVE;
        }
    }

    public static boolean holding(net.minecraft.server.level.ServerPlayer player) {
        // Every entry point requires a living, non-spectator player with the banner in the main
        // hand.
        return player != null && player.m_6084_() && !player.m_5833_()
                && player.m_21205_().m_41720_() instanceof MaidCommandBannerItem;
    }

    /** Live maids in range that this player owns, nearest first, at most 64. */
    public static List<? extends LivingEntity> owned(net.minecraft.server.level.ServerPlayer player) {
        // The limit keeps only the 64 nearest, so farther maids can't be listed, selected or
        // ordered.
        return MaidCultivationAccess.nearby(player.m_284548_(),
                        player.m_20191_().m_82400_(RANGE)).stream()
                .filter(e -> e.m_6084_() && e.m_20280_(player) <= (double) RANGE * RANGE
                        && e instanceof net.minecraft.world.entity.TamableAnimal pet
                        && pet.m_21830_(player))
                .sorted(java.util.Comparator.comparingDouble(player::m_20280_))
                .limit(64).toList();
    }

    /** Sends the banner holder a snapshot of their maids and the current selection. */
    public static void open(net.minecraft.server.level.ServerPlayer player) {
        if (!holding(player)) return;
        List<com.teldavo.cultivation.network.MaidCommandSnapshotPacket.Entry> entries =
                owned(player).stream().map(e -> new com.teldavo.cultivation.network.MaidCommandSnapshotPacket.Entry(
                        e.m_20148_(), e.m_5446_(),
                        order(MaidCultivationAccess.find(e)))).toList();
        // A banner without a stored selection means all maids.
        UUID selected = player.m_21205_().m_41783_() != null
                && player.m_21205_().m_41783_().m_128403_("SelectedMaid")
                ? player.m_21205_().m_41783_().m_128342_("SelectedMaid") : ALL;
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.teldavo.cultivation.network.MaidCommandSnapshotPacket(entries, selected));
    }

    /** Only a selection over the caller's own set sticks. */
    public static void select(net.minecraft.server.level.ServerPlayer player, UUID selected) {
        // A UUID outside the current owned set is ignored without feedback.
        if (holding(player) && (ALL.equals(selected)
                || owned(player).stream().anyMatch(e -> e.m_20148_().equals(selected)))) {
            player.m_21205_().m_41784_().m_128362_("SelectedMaid", selected);
        }
    }

    /** Validates and carries out an order, or an attack on the banner's target, for the selected maids. */
    public static void issue(net.minecraft.server.level.ServerPlayer player,
                             UUID selected, Order order, boolean attack) {
        // Silently does nothing while the banner is on cooldown or no maid provider is installed.
        if (!holding(player) || MaidCultivationAccess.provider() == null
                || player.m_36335_().m_41519_(player.m_21205_().m_41720_())) return;
        // An attack uses the banner's stored selection and a target resolved on the server.
        if (attack) {
            // The client-sent selection is ignored here, so an attack only reaches maids already
            // chosen on the banner.
            selected = player.m_21205_().m_41783_() != null
                    && player.m_21205_().m_41783_().m_128403_("SelectedMaid")
                    ? player.m_21205_().m_41783_().m_128342_("SelectedMaid") : ALL;
        }
        var target = attack ? CommandBannerItem.target(player) : null;
        // The player, a dead entity or no target at all cancels the attack before any cooldown.
        if (attack && (target == null || target == player || !target.m_6084_())) return;
        int count = 0;
        for (LivingEntity maid : owned(player)) {
            // Counts only maids whose provider accepted the order.
            if ((ALL.equals(selected) || selected.equals(maid.m_20148_()))
                    && MaidCultivationAccess.provider().command(maid, player, order, target)) count++;
        }
        // Remember a selection that reached somebody.
        if (!attack && (count > 0 || ALL.equals(selected))) {
            player.m_21205_().m_41784_().m_128362_("SelectedMaid", selected);
        }
        // Short cooldown against repeated orders.
        player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 5);
        // Sent to the action bar, with the number of maids that accepted.
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "maid.command.result", attack
                        ? net.minecraft.network.chat.Component.m_237115_("maid.command.attack")
                        : order.title(), count), true);
        // Refresh the client's list after an order.
        if (!attack) open(player);
    }
}
