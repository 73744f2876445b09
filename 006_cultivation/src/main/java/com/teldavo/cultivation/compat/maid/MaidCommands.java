/*
 * Serves the maid command banner. It finds the holder's owned maids in range and sends the client
 * a snapshot of them, each with her stored order, together with the banner's current selection. It
 * also relays orders to the selected maid or to all of them. The selection lives on the held
 * banner's tag under SelectedMaid, where ALL means every maid. Each public entry point that acts
 * checks holding first, so a player without the banner in the main hand changes nothing.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.MaidCommandBannerItem;
import com.teldavo.cultivation.network.MaidCommandSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.network.PacketDistributor;

/**
 * Search: 女仆 指令 | maid command | order
 *
 * 女仆指令旗：收集持有人名下范围内的女仆，向客户端发送快照，并向选中的女仆下达指令。
 */
public final class MaidCommands {
    private MaidCommands() {
    }

    /** 指令的作用范围（格）。 */
    public static final int RANGE = 96;

    /**
     * The zero UUID is the select-all marker. It stays valid even when no maid is in range.
     */
    public static final UUID ALL = new UUID(0L, 0L);

    public enum Order {
        NATIVE, STAY, FOLLOW, PATROL, MEDITATE, RAMPAGE;

        public Component title() {
            return Component.m_237115_("maid.command." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A null state, or a stored name that is empty or unknown, falls back to NATIVE because
     * valueOf throws for those.
     */
    public static Order order(MaidCultivationState state) {
        if (state == null) {
            return Order.NATIVE;
        }
        try {
            return Order.valueOf(state.command().m_128461_("Order"));
        } catch (IllegalArgumentException ignored) {
            return Order.NATIVE;
        }
    }

    /**
     * Requires a living player holding a MaidCommandBannerItem in the main hand.
     */
    public static boolean holding(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_5833_()
                && player.m_21205_().m_41720_() instanceof MaidCommandBannerItem;
    }

    /** 持有人名下的女仆，按距离由近到远，指令面板的排序也据此稳定下来。 */
    public static List<? extends LivingEntity> owned(ServerPlayer player) {
        // The box query is inflated by RANGE and then trimmed to a sphere by squared distance
        // (96*96 = 9216) plus ownership and liveness. Only the nearest 64 are kept.
        return MaidCultivationAccess.nearby(player.m_284548_(), player.m_20191_().m_82400_(RANGE)).stream()
                .filter(entity -> entity.m_6084_()
                        && entity.m_20280_(player) <= (double) RANGE * RANGE
                        && entity instanceof TamableAnimal pet && pet.m_21830_(player))
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(64L)
                .toList();
    }

    public static void open(ServerPlayer player) {
        if (!holding(player)) {
            return;
        }
        List<MaidCommandSnapshotPacket.Entry> entries = owned(player).stream()
                .map(entity -> new MaidCommandSnapshotPacket.Entry(
                        entity.m_20148_(), entity.m_5446_(), order(MaidCultivationAccess.find(entity))))
                .toList();
        CompoundTag tag = player.m_21205_().m_41783_();
        // A missing tag or key means ALL.
        UUID selected = tag != null && tag.m_128403_("SelectedMaid") ? tag.m_128342_("SelectedMaid") : ALL;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MaidCommandSnapshotPacket(entries, selected));
    }

    public static void select(ServerPlayer player, UUID selected) {
        // ALL 总是可以选择，即使范围内没有女仆。
        if (holding(player) && (ALL.equals(selected)
                || owned(player).stream().anyMatch(entity -> entity.m_20148_().equals(selected)))) {
            // The choice is stored only if it is ALL or an owned maid currently in range;
            // otherwise it is ignored.
            player.m_21205_().m_41784_().m_128362_("SelectedMaid", selected);
        }
    }

    public static void issue(ServerPlayer player, UUID selected, Order order, boolean attack) {
        // Also does nothing while the banner item is on cooldown or when no provider is
        // registered.
        if (!holding(player) || MaidCultivationAccess.provider() == null
                || player.m_36335_().m_41519_(player.m_21205_().m_41720_())) {
            return;
        }
        if (attack) {
            // 攻击沿用旗上已保存的选择。
            CompoundTag tag = player.m_21205_().m_41783_();
            selected = tag != null && tag.m_128403_("SelectedMaid") ? tag.m_128342_("SelectedMaid") : ALL;
        }
        LivingEntity target = attack ? CommandBannerItem.target(player) : null;
        // An attack needs a living target other than the player.
        if (attack && (target == null || target == player || !target.m_6084_())) {
            return;
        }
        // Counts only the maids whose provider accepted the command.
        int accepted = 0;
        for (LivingEntity maid : owned(player)) {
            if ((ALL.equals(selected) || selected.equals(maid.m_20148_()))
                    && MaidCultivationAccess.provider().command(maid, player, order, target)) {
                accepted++;
            }
        }
        // 攻击不改写已保存的选择。
        if (!attack && (accepted > 0 || ALL.equals(selected))) {
            player.m_21205_().m_41784_().m_128362_("SelectedMaid", selected);
        }
        // Every issued order starts a 5-tick cooldown, even if no maid accepted it, then reports
        // the accepted count as an overlay message.
        player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 5);
        player.m_5661_(Component.m_237110_("maid.command.result",
                attack ? Component.m_237115_("maid.command.attack") : order.title(), accepted), true);
        if (!attack) {
            // Reopening resends the snapshot so the panel shows the new orders.
            open(player);
        }
    }
}
