/*
 * Sends the server's bleeding level for an entity to the client. The constructor clamps the id to
 * zero or more and the level to 1..255. decode goes through that constructor, so the client-side
 * DomainBleedingLevelClient.onSync receives only clamped values. The call is made only on the
 * client distribution.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DomainBleedingLevelClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C：同步实体的出血等级。 */
public final class DomainBleedingLevelPacket {
    private final int entityId;
    private final int level;

    public DomainBleedingLevelPacket(int entityId, int level) {
        // A negative id becomes 0 instead of being sent as is.
        this.entityId = Math.max(0, entityId);
        // 等级限制在 1..255。
        this.level = Math.max(1, Math.min(255, level));
    }

    public static void encode(DomainBleedingLevelPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130130_(message.level);
    }

    public static DomainBleedingLevelPacket decode(FriendlyByteBuf buffer) {
        // The two values are read in the order they were written: entity id first, then level.
        return new DomainBleedingLevelPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(DomainBleedingLevelPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DomainBleedingLevelClient.onSync(message.entityId, message.level)));
        context.setPacketHandled(true);
    }
}
