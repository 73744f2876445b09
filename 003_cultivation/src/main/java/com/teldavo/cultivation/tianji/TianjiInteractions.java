/*
 * The server side of envoy deliveries. The tray geometry maps a player's look ray onto six
 * offering slots laid out in front of the npc. The dialogue sends the npc's Tianji state as a
 * kind-1 snapshot. Every dialogue or action first passes a check that the npc's state and the
 * ledger's delivery page agree on recipient, envoy and page id. Action 2 claims the slot the
 * player is looking at, and action 3 refuses the page.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class TianjiInteractions {
    /**
     * This is the distance from the npc to the tray centre along its facing.
     */
    public static final double TRAY_FORWARD = 0.68D;
    /** Distance between neighbouring tray slots. */
    public static final double SLOT_SPACING = 0.24D;

    /**
     * Slots 0 to 2 sit in the near row at 0.56, and slots 3 to 5 in the far row at 0.80.
     */
    public static double itemForward(int slot) {
        return TRAY_FORWARD + (slot < 3 ? -0.5D : 0.5D) * SLOT_SPACING;
    }

    private TianjiInteractions() {
    }

    /** Returns the tray slot 0-5 hit by the ray at tray height 1.02, or -1: x across the body,
     *  forward along the body's facing; the far row adds 3. */
    public static int traySlot(Vec3 eye, Vec3 direction, WanderingCultivatorEntity npc) {
        // A nearly horizontal ray is rejected before the division below can blow up.
        if (!npc.tianjiState().m_128471_("Offering") || Math.abs(direction.f_82480_) < 0.00001D) {
            return -1;
        }
        // This is the ray parameter at which the look ray reaches the tray plane; hits behind the
        // eye or beyond 5 are rejected.
        double distance = (npc.m_20186_() + 1.02D - eye.f_82480_) / direction.f_82480_;
        if (distance <= 0.0D || distance > 5.0D) {
            return -1;
        }
        Vec3 hit = eye.m_82549_(direction.m_82490_(distance)).m_82546_(npc.m_20182_());
        // The hit point is rotated into the npc's body frame using its yaw.
        double yaw = Math.toRadians(npc.f_20883_);
        double right = hit.f_82479_ * Math.cos(yaw) + hit.f_82481_ * Math.sin(yaw);
        double forward = -hit.f_82479_ * Math.sin(yaw) + hit.f_82481_ * Math.cos(yaw);
        // The tray is 0.72 wide and two rows deep.
        if (right < -0.36D || right > 0.36D
                || forward < TRAY_FORWARD - SLOT_SPACING / 2.0D - 0.12D
                || forward > TRAY_FORWARD + SLOT_SPACING / 2.0D + 0.12D) {
            return -1;
        }
        // A right offset of 0.1 gives 0.46 / 0.24, which truncates to column 1. A right offset of
        // exactly 0.36 would give 3, so it is clamped to 2. A forward value of 0.75 lies past 0.68
        // and adds 3, giving slot 4.
        return Math.min(2, (int) ((right + 0.36D) / SLOT_SPACING)) + (forward > TRAY_FORWARD ? 3 : 0);
    }

    public static void dialogue(ServerPlayer player, WanderingCultivatorEntity npc) {
        if (!npc.tianjiState().m_128403_("PageId")) {
            return;
        }
        // The npc's own page id serves as the nonce, so this checks recipient, distance, sight and
        // the ledger page.
        if (!valid(player, npc, npc.tianjiState().m_128342_("PageId"))) {
            return;
        }
        CompoundTag payload = npc.tianjiState();
        payload.m_128405_("Entity", npc.m_19879_());
        payload.m_128359_("Name", Component.Serializer.m_130703_(npc.getCultivatorName()));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TianjiSnapshotPacket(1, payload));
    }

    /**
     * The npc's state and the player's ledger delivery page must name the same envoy and the same
     * page id. This makes a page that was replaced or refused on either side fail.
     */
    private static boolean valid(ServerPlayer player, WanderingCultivatorEntity npc, UUID nonce) {
        CompoundTag state = npc.tianjiState();
        if (state.m_128451_("Role") != 2 || !state.m_128403_("Recipient") || !state.m_128342_("Recipient").equals(player.m_20148_())
                || !state.m_128403_("PageId") || !state.m_128342_("PageId").equals(nonce)
                || npc.m_20280_(player) > 36.0D || !npc.m_142582_(player)) {
            return false;
        }
        CompoundTag page = TianjiSavedData.get(player.f_8924_).deliveries().get(player.m_20148_());
        return page != null && page.m_128403_("Envoy") && page.m_128342_("Envoy").equals(npc.m_20148_())
                && page.m_128403_("PageId") && page.m_128342_("PageId").equals(nonce);
    }

    public static void action(ServerPlayer player, TianjiActionPacket packet) {
        if (!(player.m_284548_().m_6815_(packet.entity()) instanceof WanderingCultivatorEntity npc)
                || !valid(player, npc, packet.nonce())) {
            return;
        }
        TianjiSavedData data = TianjiSavedData.get(player.f_8924_);
        // The slot is recomputed on the server from the player's eye and look direction, and must
        // equal the slot the client sent.
        if (packet.action() == 2) {
            int slot = traySlot(player.m_146892_(), player.m_20154_(), npc);
            if (slot < 0 || slot != packet.value()) {
                return;
            }
            // When take returns false, the player only sees the tianji.full message.
            if (TianjiRewards.take(data, player.m_20148_(), slot, player, null)) {
                player.f_36096_.m_38946_();
                player.m_213846_(Component.m_237115_("tianji.claimed"));
                player.m_284548_().m_5594_(null, npc.m_20183_(),
                        SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6F, 1.0F);
            } else {
                player.m_213846_(Component.m_237115_("tianji.full"));
            }
        } else if (packet.action() == 3) {
            // Any action value other than 2 or 3 is ignored.
            TianjiRewards.refusePage(data, player.m_20148_());
            player.m_213846_(Component.m_237115_("tianji.refused"));
        }
    }
}
