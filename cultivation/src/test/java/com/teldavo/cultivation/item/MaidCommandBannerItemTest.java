/*
 * Checks that using the maid command banner from the main hand sets a MaidCommandScreen as the
 * Minecraft client's f_91080_, while the off hand leaves it null. So the item can reach client
 * code, the test installs a fresh ClientLevel and a LocalPlayer holding a banner, and sets
 * FMLEnvironment.dist to CLIENT, saving each original value first. The finally block clears the
 * screen and puts dist, level and player back.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.MaidCommandScreen;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** Raising the maid command banner opens the command panel on its holder's client; the off hand does nothing. */
class MaidCommandBannerItemTest {
    @Test
    void theBannerInTheMainHandOpensTheCommandPanelAndInTheOffHandNothing() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        // The viewer gets its own banner in the main hand, separate from host.player, which is the
        // one that actually uses the item.
        mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAID_COMMAND_BANNER.get()));
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // Starts from no screen, so the null check after the off-hand use cannot pass on a
            // leftover screen.
            mc.m_91152_(null);
            host.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.MAID_COMMAND_BANNER.get()));
            // The off-hand case calls m_7203_ directly with OFF_HAND, while the main-hand case
            // below goes through host.use.
            ModItems.MAID_COMMAND_BANNER.get().m_7203_(host.level, host.player, InteractionHand.OFF_HAND);
            assertNull(mc.f_91080_, "only the main hand opens the commands");
            host.use("teldavo_cultivation:maid_command_banner");
            assertInstanceOf(MaidCommandScreen.class, mc.f_91080_);
        } finally {
            // Clears any opened screen before the throwaway level and player are swapped back out.
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
        }
    }
}
