/*
 * Syncs an entity's current shield value and shield maximum from the server to clients. The values
 * travel as an int id and two doubles, in the same order in encode and decode. handle forwards
 * them to PersonalSpiritShieldStatusClient.onSync on the main thread, on clients only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 向客户端同步实体护盾的当前值与上限。 */
public class PersonalSpiritShieldStatusPacket {
    private final int entityId;
    /**
     * No ordering between value and maximum is enforced here; both are sent as given.
     */
    private final double shieldValue;
    private final double shieldMaximum;

    public PersonalSpiritShieldStatusPacket(int entityId, double shieldValue, double shieldMaximum) {
        this.entityId = entityId;
        this.shieldValue = shieldValue;
        this.shieldMaximum = shieldMaximum;
    }

    public static void encode(PersonalSpiritShieldStatusPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeDouble(msg.shieldValue);
        buf.writeDouble(msg.shieldMaximum);
    }

    public static PersonalSpiritShieldStatusPacket decode(FriendlyByteBuf buf) {
        return new PersonalSpiritShieldStatusPacket(buf.m_130242_(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(PersonalSpiritShieldStatusPacket msg,
            Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PersonalSpiritShieldStatusClient
                        .onSync(msg.entityId, msg.shieldValue, msg.shieldMaximum)));
        ctx.setPacketHandled(true);
    }
}
