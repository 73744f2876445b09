package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.inventory.FormationMenu;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client to server: the preview toggle next to a flag's radius in the formation menu (it shares
 * SetFormationFlagRadiusPacket's comment in ModNetwork). On, the server answers with a
 * SyncFormationPreviewPacket holding the flag's position and effect radius, the sphere the client
 * draws; off, with an empty snapshot, which clears it. Like the radius message it acts only on the
 * formation open in the player's menu.
 */
public class SetFormationFlagPreviewPacket {
    private final BlockPos flagPos;
    private final boolean enabled;

    public SetFormationFlagPreviewPacket(BlockPos flagPos, boolean enabled) {
        this.flagPos = flagPos.m_7949_();
        this.enabled = enabled;
    }

    public static void encode(SetFormationFlagPreviewPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.flagPos);
        buf.writeBoolean(msg.enabled);
    }

    public static SetFormationFlagPreviewPacket decode(FriendlyByteBuf buf) {
        return new SetFormationFlagPreviewPacket(buf.m_130135_(), buf.readBoolean());
    }

    public static void handle(SetFormationFlagPreviewPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> trySetPreview(ctx.getSender(), msg.flagPos, msg.enabled));
        ctx.setPacketHandled(true);
    }

    /** Returns whether a preview snapshot was sent. */
    public static boolean trySetPreview(ServerPlayer player, BlockPos flagPos, boolean enabled) {
        if (player == null) return false;
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        if (!(player.f_36096_ instanceof FormationMenu m)) return false;
        FormationCorePlateBlockEntity be = m.getBlockEntity();
        if (be == null) return false;
        CompoundTag snapshot = new CompoundTag();
        if (enabled) {
            snapshot.m_128356_("Flag", flagPos.m_121878_());
            snapshot.m_128405_("Radius", be.getFlagEffectRadius(flagPos));
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncFormationPreviewPacket(snapshot));
        return true;
    }
}
