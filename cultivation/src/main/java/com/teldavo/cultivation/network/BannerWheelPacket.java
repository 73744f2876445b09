package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.BannerWheelScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: opens the soul banner's wheel with the banner's souls (the "Souls" list and
 * the rest of the preview the server put in the tag).
 */
public record BannerWheelPacket(CompoundTag data) {

    public static void encode(BannerWheelPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.data);
    }

    public static BannerWheelPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new BannerWheelPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(BannerWheelPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Minecraft.m_91087_().m_91152_(new BannerWheelScreen(msg.data))));
        ctx.setPacketHandled(true);
    }
}
