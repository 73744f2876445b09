/*
 * Sends escape technique input from client to server: an action, a direction mask and, optionally,
 * a yaw and pitch. The constructors turn a null action into RELEASE and sanitize the mask. Decode
 * goes back through the same constructors, so the server holds normalized values whatever the
 * client sent. On the server thread, a look is applied first; if it is rejected, any action except
 * RELEASE is dropped.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.event.EscapeMotionHandler;
import com.teldavo.cultivation.event.EscapeTechniqueInputHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 逃遁术输入：动作、方向掩码以及可选的视角。
 */
public final class EscapeTechniqueInputPacket {
    private final EscapeTechniqueInput.Action action;
    private final byte directionMask;
    private final float yaw;
    private final float pitch;
    /**
     * When false, yaw and pitch are zero and are not written to the wire.
     */
    private final boolean hasLook;

    public EscapeTechniqueInputPacket(EscapeTechniqueInput.Action action, byte directionMask) {
        this(action, directionMask, 0f, 0f, false);
    }

    public EscapeTechniqueInputPacket(
            EscapeTechniqueInput.Action action,
            byte directionMask,
            float yaw,
            float pitch
    ) {
        this(action, directionMask, yaw, pitch, true);
    }

    private EscapeTechniqueInputPacket(
            EscapeTechniqueInput.Action action,
            byte directionMask,
            float yaw,
            float pitch,
            boolean hasLook
    ) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.hasLook = hasLook;
        // Defaulting to RELEASE keeps encode from calling ordinal on null, and also covers a null
        // from byNetworkId during decode.
        this.action = action == null ? EscapeTechniqueInput.Action.RELEASE : action;
        // Sanitizing in the constructor applies to both client-built and decoded packets.
        this.directionMask = EscapeTechniqueInput.sanitize(directionMask);
    }

    public static void encode(EscapeTechniqueInputPacket message, FriendlyByteBuf buffer) {
        buffer.writeByte(message.action.ordinal());
        buffer.writeByte(message.directionMask);
        buffer.writeBoolean(message.hasLook);
        // The flag is written before the floats so decode knows whether to read them.
        if (message.hasLook) {
            buffer.writeFloat(message.yaw);
            buffer.writeFloat(message.pitch);
        }
    }

    public static EscapeTechniqueInputPacket decode(FriendlyByteBuf buffer) {
        // Read as an unsigned byte to match the single byte encode writes for the ordinal.
        EscapeTechniqueInput.Action action = EscapeTechniqueInput.Action.byNetworkId(buffer.readUnsignedByte());
        byte mask = buffer.readByte();
        return buffer.readBoolean()
                ? new EscapeTechniqueInputPacket(action, mask, buffer.readFloat(), buffer.readFloat())
                : new EscapeTechniqueInputPacket(action, mask);
    }

    public static void handle(EscapeTechniqueInputPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // A rejected look blocks every action except RELEASE, so a release still gets
                // through even when its look is refused.
                if (message.hasLook && !EscapeMotionHandler.applyLook(player, message.yaw, message.pitch)
                        && message.action != EscapeTechniqueInput.Action.RELEASE) {
                    return;
                }
                EscapeTechniqueInputHandler.handle(player, message.action, message.directionMask);
            }
        });
        context.setPacketHandled(true);
    }
}
