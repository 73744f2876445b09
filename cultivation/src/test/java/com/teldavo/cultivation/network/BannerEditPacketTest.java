/*
 * Runs a full banner edit on the shared host. A banner is placed from an item whose BannerText is
 * "Old". A fresh ClientLevel and LocalPlayer are installed in Minecraft, with the environment
 * marked as client, so using the block opens a BannerEditScreen in this process. Typing "New" and
 * pressing Done must write the text to the block entity of every piece. A second press writes
 * nothing, and applying with a random token is refused. Cleanup closes the screen, restores the
 * client fields, dist and player position, and turns twelve piece positions to air.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.QingqiuBannerBlock;
import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;
import com.teldavo.cultivation.client.screen.BannerEditScreen;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** Inscribing a Qingqiu banner: the server opens an edit session, the screen's Done sends the text back once. */
class BannerEditPacketTest {
    /**
     * Finds the first EditBox among the screen's children; orElseThrow fails the test if there is
     * none.
     */
    private static EditBox input(BannerEditScreen screen) {
        return (EditBox) screen.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    /**
     * Takes the first Button child as Done, so this relies on Done coming before any other button
     * in the children.
     */
    private static Button done(BannerEditScreen screen) {
        return (Button) screen.m_6702_().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void theScreensDoneWritesTheTextToEveryPieceAndTheTokenWorksOnce() {
        Launcher host = TestHost.get();
        QingqiuBannerBlock block = ModBlocks.QINGQIU_BANNER.get();
        BlockPos base = new BlockPos(7000, 70, 300);
        BlockState state = block.m_49966_();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        Vec3 home = host.player.m_20182_();
        // The current level and local player are replaced so the screen has a client context; the
        // values saved above are put back in finally.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        try {
            ItemStack item = new ItemStack(block);
            // This tag is where the placed banner gets its starting text, which the screen must
            // then show as "Old".
            item.m_41784_().m_128359_("BannerText", "Old");
            host.level.m_7731_(base, state, 3);
            // Calls the block's hook with the item and a null placer; this is the step that
            // carries "Old" into the banner before the screen reads it.
            block.m_6402_(host.level, base, state, null, item);
            host.player.m_6034_(7002.5, 70.0, 300.5);
            // With dist set to CLIENT, the use call below can open the screen here; the old value
            // is restored in finally.
            FMLEnvironment.dist = Dist.CLIENT;
            block.m_6227_(state, host.level, base, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(base), Direction.NORTH, base, false));
            BannerEditScreen screen = assertInstanceOf(BannerEditScreen.class, mc.f_91080_);
            assertEquals("Old", input(screen).m_94155_());
            input(screen).m_94144_("New");
            Button done = done(screen);
            done.onPress();
            // pieces(state) is how many positions the banner spans, and piece() maps each index
            // from the base along the state's facing.
            for (int part = 0; part < QingqiuBannerBlock.pieces(state); part++) {
                BlockPos piece = QingqiuBannerBlock.piece(base, state.m_61143_(QingqiuBannerBlock.f_54117_), part);
                assertEquals("New", ((QingqiuBannerBlockEntity) host.level.m_7702_(piece)).text());
            }
            // The token is spent: the same screen cannot write again.
            input(screen).m_94144_("Again");
            done.onPress();
            assertEquals("New", ((QingqiuBannerBlockEntity) host.level.m_7702_(base)).text());
            // A random UUID was never issued as a token, so apply returns false.
            assertFalse(BannerEditPacket.apply(host.player, UUID.randomUUID(), "Forged"));
        } finally {
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            // Clears a fixed twelve indices rather than pieces(state), which covers every piece as
            // long as the banner spans at most twelve.
            for (int part = 0; part < 12; part++) {
                host.level.m_7731_(QingqiuBannerBlock.piece(base, state.m_61143_(QingqiuBannerBlock.f_54117_), part),
                        Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
