// Stand-in for Forge's NetworkHooks: entity spawn packets and opening a server-side menu for a player.
package net.minecraftforge.network;

import net.minecraftforge.common.MinecraftForge;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public final class NetworkHooks {
    private static int nextContainerId;

    private NetworkHooks() {
    }

    /** The spawn packet of an entity: the entity and, for IEntityAdditionalSpawnData, its written spawn data. */
    public record SpawnEntity(Entity entity, FriendlyByteBuf extra) implements Packet<ClientGamePacketListener> {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        if (entity instanceof IEntityAdditionalSpawnData data) {
            data.writeSpawnData(extra);
        }
        return new SpawnEntity(entity, extra);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /** Builds the menu on the server side, makes it the player's open menu and writes the extra data, which the client's menu is built from. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(nextContainerId, player.m_150109_(), player);
        if (menu != null) {
            player.f_36096_ = menu;
            player.containerMenu = menu;
            // With a client in this process, the open-screen packet reaches it with the extra data.
            host.HostClient.openMenu(menu, extra, provider.m_5446_());
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(player, menu));
        }
    }
}
