/*
 * Sends a hit mark for an entity from server to clients, with a flag for whether it was a claw
 * hit. Clients pass the entity id and flag to BeastHitMarks.add on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastHitMarks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: a beast-race hit mark on the given entity. */
public record BeastHitMarkPacket(int entityId, boolean claw) {

    public static void encode(BeastHitMarkPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.entityId);
        b.writeBoolean(p.claw);
    }

    public static BeastHitMarkPacket decode(FriendlyByteBuf b) {
        return new BeastHitMarkPacket(b.m_130242_(), b.readBoolean());
    }

    public static void handle(BeastHitMarkPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BeastHitMarks.add(p.entityId, p.claw)));
        ctx.setPacketHandled(true);
    }

    /** Notify the victim and everyone tracking it of the hit. */
    public static void send(LivingEntity victim, boolean claw) {
        // Sends only when f_46443_ on the victim's level is false; otherwise the call does
        // nothing.
        if (!victim.m_9236_().f_46443_) {
            // TRACKING_ENTITY_AND_SELF reaches every client tracking the victim, plus the victim
            // itself when it is a player, with the victim named by its m_19879_ id.
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> victim),
                    new BeastHitMarkPacket(victim.m_19879_(), claw));
        }
    }
}
