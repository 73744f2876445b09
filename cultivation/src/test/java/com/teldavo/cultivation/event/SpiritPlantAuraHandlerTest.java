/*
 * Drives two spirit-plant auras. The first test posts a mob retarget event on the Forge event bus:
 * a zombie aims at a fake player standing beside a Netherworld Bloom, and the test reads back the
 * event's new target. That target must be null while the bloom is at age 3 and the player again at
 * age 2. The second test sets a Snow Soul Lotus at age 3 with a zombie two blocks away, calls the
 * freeze step ten times directly, then runs 40 ticks and expects the zombie's health to drop. Both
 * tests place soil under the plant and clear plant and soil afterward.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.api.Test;

/**
 * A wild, mature Netherworld Bloom in the overworld keeps the undead from taking a player beside it as their target;
 * a wild Snow Soul Lotus freezes a body beside it until the cold hurts.
 */
class SpiritPlantAuraHandlerTest {
    /**
     * Posts a mob-target change and returns the same event, so callers read whatever new target
     * the listeners left; the zombie here is never added to the level.
     */
    private static LivingChangeTargetEvent retarget(Zombie zombie, ServerPlayer player) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(zombie, player, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void aWildMatureBloomTurnsTheUndeadAwayFromAPlayerBesideIt() {
        Launcher host = TestHost.get();
        BlockPos plant = new BlockPos(120_010, 70, 100);
        ServerPlayer player = FakePlayerFactory.get(host.level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000120010"), "BloomNeighbour"));
        // X plus 1.5 from the plant's block corner is the centre of the neighbouring block, so the
        // player stands directly beside the bloom at its height.
        player.m_7678_(plant.m_123341_() + 1.5D, plant.m_123342_(), plant.m_123343_() + 0.5D, 0.0F, 0.0F);
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        try {
            host.level.m_7731_(plant.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            // The bloom is placed at age 3, the case the test treats as mature.
            host.level.m_7731_(plant, ModBlocks.NETHERWORLD_BLOOM.get().m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
            assertNull(retarget(zombie, player).getNewTarget(), "the bloom beside the player turns the zombie away");

            // Rewriting the same block at age 2 keeps everything else equal, so only ripeness
            // differs between the two assertions.
            host.level.m_7731_(plant, ModBlocks.NETHERWORLD_BLOOM.get().m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 2), 3);
            assertSame(player, retarget(zombie, player).getNewTarget(), "an unripe bloom guards no one");
        } finally {
            host.level.m_7731_(plant, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(plant.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }
    @Test
    void aWildSnowLotusFreezesAZombieBesideItUntilTheColdHurtsIt() {
        Launcher host = TestHost.get();
        BlockPos plant = new BlockPos(204_010, 70, 100);
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        // X plus 2.5 from the plant's corner is the centre of the block two over, still beside the
        // lotus.
        zombie.m_7678_(plant.m_123341_() + 2.5D, plant.m_123342_(), plant.m_123343_() + 0.5D, 0.0F, 0.0F);
        zombie.m_21557_(true);
        try {
            host.level.m_7731_(plant.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            host.level.m_7731_(plant, ModBlocks.SNOW_SOUL_LOTUS.get().m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
            // The zombie joins the level only after the lotus exists, so the ticks below update
            // it.
            host.level.m_7967_(zombie);
            // Ten freeze steps are applied directly, so the build-up does not depend on when the
            // aura would fire on its own.
            for (int step = 0; step < 10; step++) {
                SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(host.level, plant);
            }
            // Forty ticks of normal updates let the built-up freeze act on the zombie's health.
            host.tick(40);
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "a fully frozen zombie takes freeze damage");
        } finally {
            zombie.m_146870_();
            host.level.m_7731_(plant, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(plant.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
