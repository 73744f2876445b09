/*
 * Places a statue block, loads floor 3 into its block entity through a saved tag, and swaps the
 * client level, client player and FML dist so that using the block opens the sealed tower screen.
 * A confirm carrying a random nonce is sent before the use and another is made after it. The test
 * checks that the statue's profile matches the tower roster entry and that the prompt offers an
 * active confirm button. A second use at once opens nothing. The finally block restores every
 * piece of shared state, since later tests reuse the same host.
 */
package com.teldavo.cultivation.block.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.SealedTowerScreen;
import com.teldavo.cultivation.cultivation.tower.SealedTowerData;
import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SealedTowerConfirmPacket;
import com.teldavo.cultivation.registry.TowerContent;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** Using a sealed beast statue shows the floor's beast in the sealed tower prompt; a confirm needs that prompt's nonce. */
class SealedStatueBlockTest {
    @Test
    void aStatueOpensThePromptForItsFloorsBeastAndAForeignConfirmStartsNothing() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(38200, 64, 200);
        Minecraft mc = Minecraft.m_91087_();
        // The client level, client player, dist and home position are captured here because the
        // test overwrites each one; the finally block writes them all back.
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        Vec3 home = host.player.m_20182_();
        try {
            BlockState state = TowerContent.STATUE.get().m_49966_();
            host.level.m_7731_(pos, state, 3);
            SealedStatueBlockEntity statue = assertInstanceOf(SealedStatueBlockEntity.class, host.level.m_7702_(pos));
            CompoundTag floor = new CompoundTag();
            // Floor 3 goes in through the block entity's load path rather than a setter. The
            // roster check below reads index 2, so floors count from one while the roster list
            // counts from zero.
            floor.m_128405_("Floor", 3);
            statue.m_142466_(floor);
            host.player.m_6021_(pos.m_123341_() + 2.5, 64, pos.m_123343_() + 0.5);
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
            // Switched to CLIENT for the use below, whose screen the test then reads from the
            // client instance.
            FMLEnvironment.dist = Dist.CLIENT;
            // Clears any open screen, so the assertion after the use can only see a screen that
            // this use opened.
            mc.m_91152_(null);

            // This confirm arrives before any prompt exists. Neither it nor the direct confirm
            // further down may leave the player owning a run.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new SealedTowerConfirmPacket(UUID.randomUUID()));
            state.m_60734_().m_6227_(state, host.level, pos, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // The cast doubles as the check that the use opened exactly this screen type.
            SealedTowerScreen screen = assertInstanceOf(SealedTowerScreen.class, mc.f_91080_);
            assertEquals(3, statue.profile().floor(), "the statue holds its floor's beast");
            assertTrue(statue.hasDisplay(), "the statue took its beast's look");
            // The third roster entry for the statue's tower origin must save to the same tag as
            // the statue's own profile, tying floor 3 to list index 2.
            assertEquals(statue.profile().save(), SealedTowerData.get(host.server).roster(host.level, statue.towerOrigin(), 0L).get(2).save());
            // Needs a button whose label ends in "confirm" and whose f_93623_ flag is set; a
            // matching label alone does not pass.
            assertTrue(screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                    .anyMatch(b -> b.m_6035_().getString().endsWith("confirm") && b.f_93623_), "a ready climber may confirm");

            assertFalse(SealedTowerRuntime.confirm(host.player, UUID.randomUUID()), "another prompt's nonce is refused");
            assertFalse(SealedTowerRuntime.owns(host.player));
            // The screen is cleared and the block is used again at once. No new screen may appear,
            // which the message ties to a four-tick window after the first use.
            mc.m_91152_(null);
            state.m_60734_().m_6227_(state, host.level, pos, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            assertNull(mc.f_91080_, "a second use within four ticks is ignored");
        } finally {
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            // Drops the dialog the first use registered for this player, so a later test starts
            // with none.
            SealedTowerRuntime.forgetDialog(host.player.m_20148_());
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            // Overwrites the statue with the default state of Blocks.f_50016_, using the same flag
            // 3 as the placement.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
