/*
 * Lets a client switch the realm learning restriction on its own cultivation data. The packet
 * holds one boolean, which encode and decode move with writeBoolean and readBoolean. handle runs
 * the change on the server's main thread and ignores packets with no sending player. Otherwise it
 * stores the flag through CultivationCapability, shows a coloured status line to the player and
 * then resyncs the capability to that client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SetRealmLearningRestrictionsPacket {
    private final boolean enabled;

    public SetRealmLearningRestrictionsPacket(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }

    public static void encode(SetRealmLearningRestrictionsPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.enabled);
    }

    public static SetRealmLearningRestrictionsPacket decode(FriendlyByteBuf buffer) {
        return new SetRealmLearningRestrictionsPacket(buffer.readBoolean());
    }

    public static void handle(SetRealmLearningRestrictionsPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender there is no player data to change, so the packet has no effect.
            if (player == null) {
                return;
            }

            CultivationCapability.get(player).ifPresent(data -> {
                data.setRealmLearningRestrictionsEnabled(message.enabled);
                // The translation key and the colour both follow the new value: green when
                // enabled, gold when disabled.
                player.m_5661_(Component.m_237115_(message.enabled
                        ? "screen.teldavo_cultivation.realm_learning_restrictions.enabled"
                        : "screen.teldavo_cultivation.realm_learning_restrictions.disabled")
                        .m_130940_(message.enabled ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
                // The sync runs after the flag is stored, so the client receives the new value. If
                // the capability is absent, neither the message nor the sync happens.
                CapabilityEvents.syncToClient(player);
            });
        });
        context.setPacketHandled(true);
    }
}
