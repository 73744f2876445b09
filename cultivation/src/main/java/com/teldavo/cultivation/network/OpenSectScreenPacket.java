package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SectScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: opens (or refreshes) the sect screen from a snapshot the server built for
 * this viewer (SectSavedData#snapshot), including the sect NPC it was opened from.
 */
public record OpenSectScreenPacket(CompoundTag snapshot) {

    public static void encode(OpenSectScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.snapshot);
    }

    public static OpenSectScreenPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new OpenSectScreenPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(OpenSectScreenPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Minecraft.m_91087_().m_91152_(new SectScreen(msg.snapshot))));
        ctx.setPacketHandled(true);
    }
}
