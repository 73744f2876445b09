/*
 * Menu for a fortune astrolabe block that holds no item slots and pushes faction fortune data to
 * its viewer. On each change broadcast the server compares the world's fortune revision with the
 * last one it sent, and sends a fresh board packet only when the two differ.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.network.FortuneBoardPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class FortuneAstrolabeMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final BlockPos base;
    /**
     * Starts at -1 so the first broadcast sends the board, unless the stored revision is itself
     * -1.
     */
    private long sentRevision = -1;
    public FortuneBoardPacket board;

    public FortuneAstrolabeMenu(int id, Inventory inventory, BlockPos base) {
        super(ModMenuTypes.FORTUNE_ASTROLABE.get(), id);
        this.inventory = inventory;
        this.base = base;
    }

    @Override public boolean m_6875_(Player viewer) {
        // Squared distance 64 keeps the viewer within 8 blocks of the top centre of the block; the
        // menu also stops being valid once that position holds a different block.
        return viewer.m_9236_().m_8055_(base).m_60713_(ModBlocks.FORTUNE_ASTROLABE.get()) && viewer.m_20275_(base.m_123341_()+.5, base.m_123342_()+1, base.m_123343_()+.5) <= 64;
    }
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    @Override public void m_38946_() {
        super.m_38946_();
        if (inventory.f_35978_ instanceof ServerPlayer player && player.f_36096_ == this) {
            FactionFortune data = FactionFortune.world(player.m_284548_());
            if (sentRevision == data.revision()) return;
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), data.board(f_38840_));
            sentRevision = data.revision();
        }
    }
}
