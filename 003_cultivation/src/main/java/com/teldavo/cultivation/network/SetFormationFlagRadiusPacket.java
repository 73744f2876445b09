/*
 * Lets a player set the effect radius of one formation flag through the formation menu they have
 * open. trySetFlagRadius clamps the requested radius and asks the menu's core plate block entity
 * to store it for the given flag position. It then tells the player the result, and on success
 * pushes menu and flag updates back to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.inventory.FormationMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Updates the effect radius of one flag in the formation open in the player's menu. */
public class SetFormationFlagRadiusPacket {
    private final BlockPos flagPos;
    private final int radius;

    public SetFormationFlagRadiusPacket(BlockPos flagPos, int radius) {
        // The position passes through m_7949_ in the constructor, so packets built by decode and
        // packets built locally get the same treatment.
        this.flagPos = flagPos.m_7949_();
        this.radius = radius;
    }

    public static void encode(SetFormationFlagRadiusPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.flagPos);
        buf.m_130130_(msg.radius);
    }

    public static SetFormationFlagRadiusPacket decode(FriendlyByteBuf buf) {
        return new SetFormationFlagRadiusPacket(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(SetFormationFlagRadiusPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> trySetFlagRadius(ctx.getSender(), msg.flagPos, msg.radius));
        ctx.setPacketHandled(true);
    }

    /**
     * Returns false when the request is dropped before touching the formation: no player,
     * refuseCombatAction refuses, the open f_36096_ is not a FormationMenu, or the menu has no
     * block entity. Once those pass it returns true even if the block entity rejects the flag. In
     * that case only the red invalid message is sent.
     */
    public static boolean trySetFlagRadius(ServerPlayer player, BlockPos flagPos, int radius) {
        if (player == null) return false;
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        if (!(player.f_36096_ instanceof FormationMenu m)) return false;
        FormationCorePlateBlockEntity be = m.getBlockEntity();
        if (be == null) return false;
        // The clamped value, not the requested one, is what gets stored and what the saved message
        // shows.
        int clamped = FormationCorePlateBlockEntity.clampFlagEffectRadius(radius);
        boolean ok = be.setFlagEffectRadius(flagPos, clamped);
        if (ok) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.formation.flag_radius_saved", clamped)
                    .m_130940_(ChatFormatting.GOLD), true);
            // Both updates run only after a successful save, so nothing is pushed when the flag is
            // rejected.
            m.m_38946_();
            m.sendFlagSync();
        } else {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.formation.flag_invalid")
                    .m_130940_(ChatFormatting.RED), true);
        }
        return true;
    }
}
