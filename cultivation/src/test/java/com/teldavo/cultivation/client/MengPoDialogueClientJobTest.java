package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** A right click on Meng Po opens her reincarnation dialogue, in place of the game's own use. */
class MengPoDialogueClientJobTest {
    @Test
    void aRightClickOnMengPoOpensHerDialogue() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        try {
            BlockPos at = host.player.m_20183_().m_7918_(0, 0, 3);
            mengPo.m_20219_(at.m_252807_());
            mengPo.m_6518_(host.level, host.level.m_6436_(at), MobSpawnType.STRUCTURE, null, null);
            host.level.m_7967_(mengPo);
            host.run("tick 1");
            InputEvent.InteractionKeyMappingTriggered elsewhere =
                    new InputEvent.InteractionKeyMappingTriggered(1, mc.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(elsewhere);
            assertFalse(elsewhere.isCanceled(), "aimed at nothing of hers (nor a coffin), the game's use goes on");
            assertNull(mc.f_91080_);
            // The game picks the crosshair's entity every frame; the host picks none, so it is set here.
            mc.f_91077_ = new EntityHitResult(mengPo);
            InputEvent.InteractionKeyMappingTriggered use =
                    new InputEvent.InteractionKeyMappingTriggered(1, mc.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(use);
            assertTrue(use.isCanceled(), "the game's own use does not run as well");
            assertInstanceOf(SectJoinDialogueScreen.class, mc.f_91080_);
        } finally {
            mc.f_91077_ = null;
            mc.m_91152_(null);
            mengPo.m_146870_();
        }
    }
}
