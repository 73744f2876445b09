package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientDomeRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the sect protection domes of the player's level, in the dome index's save form
 * (a "Domes" list of Core, Owner and Spheres). The client records each in ClientDomeRegistry, which
 * the barrier's collision, the shell checks and the sect map read, and forgets the domes the last
 * snapshot held that this one does not.
 */
public record SyncDomePacket(CompoundTag snapshot) {
    /** Client side: the last snapshot received (empty before the first). */
    private static CompoundTag latest = new CompoundTag();

    public static void encode(SyncDomePacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.snapshot);
    }

    public static SyncDomePacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new SyncDomePacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncDomePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> apply(msg.snapshot)));
        ctx.setPacketHandled(true);
    }

    /** Client side: records the snapshot's domes and forgets those only the last snapshot held. */
    private static void apply(CompoundTag snapshot) {
        Set<BlockPos> kept = new HashSet<>();
        ListTag domes = snapshot.m_128437_("Domes", 10);
        for (int i = 0; i < domes.size(); i++) {
            CompoundTag dome = domes.m_128728_(i);
            BlockPos core = BlockPos.m_122022_(dome.m_128454_("Core"));
            List<ClientDomeRegistry.Sphere> spheres = new ArrayList<>();
            ListTag list = dome.m_128437_("Spheres", 10);
            for (int j = 0; j < list.size(); j++) {
                CompoundTag sphere = list.m_128728_(j);
                spheres.add(new ClientDomeRegistry.Sphere(BlockPos.m_122022_(sphere.m_128454_("Center")),
                        sphere.m_128451_("Radius")));
            }
            ClientDomeRegistry.put(core, dome.m_128403_("Owner") ? dome.m_128342_("Owner") : null, spheres);
            kept.add(core);
        }
        ListTag before = latest.m_128437_("Domes", 10);
        for (int i = 0; i < before.size(); i++) {
            BlockPos core = BlockPos.m_122022_(before.m_128728_(i).m_128454_("Core"));
            if (!kept.contains(core)) ClientDomeRegistry.remove(core);
        }
        latest = snapshot;
    }

    /** Client side: the last snapshot received. */
    public static CompoundTag latest() {
        return latest;
    }
}
