/*
 * Carries a corpse aptitude snapshot as an NBT compound to the client, where the handler opens a
 * CorpseAptitudeScreen built from it.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.CorpseAptitudeScreen;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CoffinInfoPacket(CompoundTag snapshot) {
    public static void encode(CoffinInfoPacket message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.snapshot);
    }

    public static CoffinInfoPacket decode(FriendlyByteBuf buffer) {
        return new CoffinInfoPacket(buffer.m_130260_());
    }

    public static void handle(CoffinInfoPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the opener only on the client. The nested Client class keeps the
        // Minecraft and screen references in code that is reached only there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Client.open(message)));
        context.setPacketHandled(true);
    }

    private static final class Client {
        static void open(CoffinInfoPacket message) {
            // The screen gets null, -1 and the snapshot rebuilt from the received tag by
            // CorpseAptitudeSnapshot.fromNbt.
            Minecraft.m_91087_().m_91152_(new CorpseAptitudeScreen(null, -1,
                    CorpseAptitudeSnapshot.fromNbt(message.snapshot)));
        }
    }
}
