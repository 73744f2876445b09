package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SectClientHooks;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: opens the join dialogue with a sect cultivator (from the sect screen's join
 * button or the companion dialogue), with the sect's name, the cultivator's name and the sect
 * screen snapshot to return to.
 */
public record OpenSectJoinDialoguePacket(int entityId, String sectName, String cultivatorName, CompoundTag snapshot) {
    static final int MAX_NAME_LENGTH = 128;

    public OpenSectJoinDialoguePacket {
        sectName = sectName == null ? "" : sectName;
        cultivatorName = cultivatorName == null ? "" : cultivatorName;
        snapshot = snapshot == null ? new CompoundTag() : snapshot;
    }

    public static void encode(OpenSectJoinDialoguePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130072_(msg.sectName, MAX_NAME_LENGTH);
        buf.m_130072_(msg.cultivatorName, MAX_NAME_LENGTH);
        buf.m_130079_(msg.snapshot);
    }

    public static OpenSectJoinDialoguePacket decode(FriendlyByteBuf buf) {
        return new OpenSectJoinDialoguePacket(buf.m_130242_(), buf.m_130136_(MAX_NAME_LENGTH),
                buf.m_130136_(MAX_NAME_LENGTH), buf.m_130260_());
    }

    public static void handle(OpenSectJoinDialoguePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SectClientHooks.openJoinDialogue(msg.entityId, msg.sectName, msg.cultivatorName, msg.snapshot)));
        ctx.setPacketHandled(true);
    }
}
