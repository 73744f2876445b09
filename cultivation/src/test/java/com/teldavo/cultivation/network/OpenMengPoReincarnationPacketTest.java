/*
 * Spawns Meng Po on the server level, sends the dialogue request from two distances and checks the
 * client's current screen after each. A fresh client level and local player are installed, the
 * dist is set to CLIENT and the screen is cleared, so any screen present afterwards must come from
 * her answer. The finally block clears the screen, restores the client fields, the dist and the
 * player's position, and removes her from the level.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** Asking Meng Po to talk: within eight blocks her reincarnation dialogue opens on the player's screen, farther away nothing answers. */
class OpenMengPoReincarnationPacketTest {
    @Test
    void mengPoAnswersANearbyPlayerWithHerReincarnationDialogue() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        // Saved so the finally block can return the player to the place other tests expect.
        Vec3 home = host.player.m_20182_();
        BlockPos bridge = new BlockPos(40_200, 70, 200);
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        try {
            mengPo.m_20219_(bridge.m_252807_());
            // Set up with MobSpawnType.STRUCTURE at the bridge position before she joins the
            // level.
            mengPo.m_6518_(host.level, host.level.m_6436_(bridge), MobSpawnType.STRUCTURE, null, null);
            host.level.m_7967_(mengPo);
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
            FMLEnvironment.dist = Dist.CLIENT;
            // Cleared first, so a screen left over from earlier cannot affect the null check
            // below.
            mc.m_91152_(null);
            // With the bridge at x 40_200, x 40_220.5 on the same row leaves the player about
            // twenty blocks away.
            host.player.m_6034_(40_220.5, 70, 200.5);
            ModNetwork.CHANNEL.sendToServer(new RequestMengPoDialoguePacket(mengPo.m_19879_()));
            assertNull(mc.f_91080_, "twenty blocks away she does not answer");
            // x 40_204.5 is about four blocks from her, within reach, so this request opens the
            // dialogue.
            host.player.m_6034_(40_204.5, 70, 200.5);
            ModNetwork.CHANNEL.sendToServer(new RequestMengPoDialoguePacket(mengPo.m_19879_()));
            assertInstanceOf(SectJoinDialogueScreen.class, mc.f_91080_);
        } finally {
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            mengPo.m_146870_();
            host.level.entities().remove(mengPo);
        }
    }
}
