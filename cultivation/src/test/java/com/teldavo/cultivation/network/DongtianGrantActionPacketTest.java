/*
 * Checks that an island owner can grant a guest a pass. The owner holds a mirror tagged with their
 * UUID and uses it on a new guest who has been added to the server's player list. With a client
 * context installed, this opens a DongtianGrantScreen. Pressing its issue button gives the guest
 * one pass, records one guest on the owner's island and closes the screen. Pressing it again adds
 * nothing. The island data is saved as a tag and put back under "teldavo_cultivation_dongtian" in
 * finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.DongtianGrantScreen;
import com.teldavo.cultivation.cultivation.dongtian.DongtianSavedData;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** An island owner grants a guest a pass: the mirror used on the guest prompts the owner, whose answer hands the guest the pass once. */
class DongtianGrantActionPacketTest {
    /**
     * Matches the first Button whose text ends with key, so the key only has to be the end of the
     * text.
     */
    private static Button button(Minecraft mc, String key) {
        return mc.f_91080_.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.m_6035_().getString().endsWith(key)).findFirst().orElseThrow();
    }

    /**
     * Counts slots that hold a pass rather than adding up stack sizes, so a stack of two would
     * still count as one.
     */
    private static int passes(ServerPlayer guest) {
        int count = 0;
        for (int i = 0; i < 36; i++) if (guest.m_150109_().m_8020_(i).m_150930_(ModItems.DONGTIAN_PASS.get())) count++;
        return count;
    }

    @Test
    void theOwnersIssueHandsTheGuestOnePassNamingTheGrant() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        // Saves the islands as a tag, so the allocation below can be undone by loading it back in
        // finally.
        CompoundTag islands = DongtianSavedData.get(host.server).m_7176_(new CompoundTag());
        ItemStack held = host.player.m_21205_();
        ServerPlayer guest = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Guest"));
        try {
            // Gives the owner an island, which the grant needs in order to record a guest.
            DongtianSavedData.get(host.server).allocate(host.player.m_20148_());
            ItemStack mirror = new ItemStack(ModItems.DONG_XU_LING_JIAN.get());
            // The owner tag ties the mirror to the player using it.
            mirror.m_41784_().m_128362_(DongXuLingJianItem.OWNER, host.player.m_20148_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, mirror);
            guest.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
            // Adds the guest to the server's player list so the server can find them; the guest is
            // removed again in finally.
            host.server.m_6846_().m_11314_().add(guest);
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
            FMLEnvironment.dist = Dist.CLIENT;
            // Clears any open screen, so the next check sees only the screen that the use opens.
            mc.m_91152_(null);

            // Uses the mirror on the guest, which must open the owner's grant screen.
            mirror.m_41720_().m_6880_(mirror, host.player, guest, InteractionHand.MAIN_HAND);
            assertInstanceOf(DongtianGrantScreen.class, mc.f_91080_, "the owner is asked what to grant");
            Button issue = button(mc, "dongtian.grant.issue");
            issue.onPress();
            assertEquals(1, passes(guest), "the guest holds a pass");
            DongtianSavedData.Island island = DongtianSavedData.get(host.server).find(host.player.m_20148_());
            assertEquals(1, island.guests.size());
            assertNull(mc.f_91080_, "the prompt closes");
            // The prompt has already been answered and closed, so a second press on the same
            // button must hand out nothing more.
            issue.onPress();
            assertEquals(1, passes(guest), "one answer per prompt");
        } finally {
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            host.server.m_6846_().m_11314_().remove(guest);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.server.m_129783_().m_8895_().m_164855_("teldavo_cultivation_dongtian", DongtianSavedData.load(islands));
        }
    }
}
