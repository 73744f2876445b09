package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A right click on Meng Po opens her reincarnation dialogue, in place of the game's own use. */
class MengPoDialogueClientJobTest {
    @Test
    void aRightClickOnMengPoOpensHerDialogue() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        Vec3 was = host.player.m_20182_();
        BlockPos at = host.player.m_20183_();
        mc.m_91152_(null);
        try {
            host.run("/summon teldavo_cultivation:meng_po " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 3.5));
            // Looking away from her (and from any coffin), the game's own use goes on.
            host.run("/tp Dev " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 0.5) + " 180 0");
            TestHost.output();
            host.run("rightclick");
            assertTrue(TestHost.output().contains("no handler took it"));
            assertNull(mc.f_91080_);
            // Looking straight at her (her back: the bowl she holds out is hidden behind her).
            host.run("/tp Dev " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 0.5) + " 0 0");
            host.run("rightclick");
            assertTrue(TestHost.output().contains("taken by the mod's use-key handler"), "the game's own use does not run as well");
            assertInstanceOf(SectJoinDialogueScreen.class, mc.f_91080_);
        } finally {
            host.level.m_6443_(MengPoEntity.class, new AABB(at).m_82400_(6.0D), e -> true).forEach(MengPoEntity::m_146870_);
            host.player.m_6034_(was.f_82479_, was.f_82480_, was.f_82481_);
            mc.m_91152_(null);
        }
    }
}
