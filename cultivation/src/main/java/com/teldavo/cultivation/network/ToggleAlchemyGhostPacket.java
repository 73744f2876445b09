package com.teldavo.cultivation.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the player used an incomplete alchemy furnace core, so the client shows the ghost of the
 * missing structure around it, or hides it again when it was already shown. The client keeps the
 * cores whose ghost is shown; {@link #isGhostShown(BlockPos)} answers the ghost renderer.
 */
public class ToggleAlchemyGhostPacket {
    /** Client side: cores whose structure ghost is shown. */
    private static final Set<BlockPos> SHOWN = new HashSet<>();

    private final BlockPos pos;

    public ToggleAlchemyGhostPacket(BlockPos pos) {
        this.pos = pos.m_7949_();
    }

    public BlockPos pos() {
        return pos;
    }

    public static void encode(ToggleAlchemyGhostPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static ToggleAlchemyGhostPacket decode(FriendlyByteBuf buf) {
        return new ToggleAlchemyGhostPacket(buf.m_130135_());
    }

    public static void handle(ToggleAlchemyGhostPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> toggle(msg.pos)));
        ctx.setPacketHandled(true);
    }

    /** Client side: flips the ghost of this core; true when it is now shown. */
    static boolean toggle(BlockPos pos) {
        if (SHOWN.remove(pos)) return false;
        SHOWN.add(pos);
        return true;
    }

    /** Client side: whether the ghost of the core at this position is shown. */
    public static boolean isGhostShown(BlockPos pos) {
        return SHOWN.contains(pos);
    }
}
