/*
 * Copies one entity's natural sedimentation count and five-slot allocation to the client. The
 * entity constructor reads both values, and encode always writes exactly five slots. On the
 * client, handle rebuilds the NaturalSedimentation232 compound on the matching entity, replacing
 * whatever was stored there.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.NaturalSedimentation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Synchronizes one entity's natural sedimentation total and allocation to clients. */
public record NaturalSedimentationPacket(int id, UUID uuid, int count, int[] allocated) {

    public NaturalSedimentationPacket(Entity entity) {
        // Count comes from NaturalSedimentation.total, and Allocated is read from the entity's
        // NaturalSedimentation232 compound.
        this(entity.m_19879_(), entity.m_20148_(), NaturalSedimentation.total(entity),
                entity.getPersistentData().m_128469_("NaturalSedimentation232").m_128465_("Allocated"));
    }

    public static void encode(NaturalSedimentationPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.id);
        b.m_130077_(p.uuid);
        b.m_130130_(p.count);
        // Any other array length, including an empty array, is sent as five zeros, so decode can
        // always read five values.
        for (int i = 0; i < 5; i++) b.m_130130_(p.allocated.length == 5 ? p.allocated[i] : 0);
    }

    public static NaturalSedimentationPacket decode(FriendlyByteBuf b) {
        int id = b.m_130242_();
        UUID uuid = b.m_130259_();
        int count = b.m_130242_();
        int[] allocated = new int[5];
        for (int i = 0; i < 5; i++) allocated[i] = b.m_130242_();
        return new NaturalSedimentationPacket(id, uuid, count, allocated);
    }

    public static void handle(NaturalSedimentationPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity entity = level.m_6815_(p.id);
            // Checks the UUID as well as the numeric id, so an id that now belongs to a different
            // entity is left alone.
            if (entity == null || !entity.m_20148_().equals(p.uuid)) return;
            // A fresh compound replaces the stored one, so no keys other than Count and Allocated
            // survive.
            CompoundTag storage = new CompoundTag();
            storage.m_128405_("Count", p.count);
            storage.m_128385_("Allocated", p.allocated);
            entity.getPersistentData().m_128365_("NaturalSedimentation232", storage);
        });
        context.setPacketHandled(true);
    }
}
