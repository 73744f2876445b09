/*
 * Stops bonemeal from working on a bonemealable block whose block below is a SpiritFieldBlock, by
 * cancelling the BonemealEvent at highest priority.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.SpiritFieldBlock;

import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels bonemeal on growable blocks standing on a Spirit Field. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritFieldBonemealHandler {

    private SpiritFieldBonemealHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBonemeal(BonemealEvent event) {
        // Blocks that are not BonemealableBlock are left to normal handling.
        if (!(event.getBlock().m_60734_() instanceof BonemealableBlock)) return;
        // Reads the state at the position that m_7495_() gives for the event position, treated
        // here as the block underneath.
        BlockState below = event.getLevel().m_8055_(event.getPos().m_7495_());
        if (!(below.m_60734_() instanceof SpiritFieldBlock)) return;
        // Cancelling the event is what prevents the growth.
        event.setCanceled(true);
    }
}
