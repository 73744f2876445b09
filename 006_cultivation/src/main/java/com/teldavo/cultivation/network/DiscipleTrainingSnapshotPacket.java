/*
 * Sends a disciple training snapshot to the client, where DiscipleTrainingScreen.receive takes it.
 * It holds a nonce, revision, NPC UUID, name, an NBT compound of data and an open flag.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.DiscipleTrainingScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DiscipleTrainingSnapshotPacket(UUID nonce, int revision, UUID npc,
        Component name, CompoundTag data, boolean open) {
    /**
     * The compact constructor stores data.m_6426_() instead of the tag it was given, so passing a
     * null tag throws here.
     */
    public DiscipleTrainingSnapshotPacket {
        data = data.m_6426_();
    }

    public static void encode(DiscipleTrainingSnapshotPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.nonce); b.m_130130_(m.revision); b.m_130077_(m.npc);
        b.m_130083_(m.name); b.m_130079_(m.data); b.writeBoolean(m.open);
    }
    public static DiscipleTrainingSnapshotPacket decode(FriendlyByteBuf b) {
        UUID nonce = b.m_130259_(); int revision = b.m_130242_(); UUID npc = b.m_130259_();
        Component name = b.m_130238_(); CompoundTag data = b.m_130260_();
        // decode replaces a null tag from the buffer with an empty one so the constructor does not
        // throw. open is read last, matching its position in encode.
        return new DiscipleTrainingSnapshotPacket(nonce, revision, npc, name,
                data == null ? new CompoundTag() : data, b.readBoolean());
    }
    public static void handle(DiscipleTrainingSnapshotPacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DiscipleTrainingScreen.receive(m)));
        ctx.setPacketHandled(true);
    }
}
