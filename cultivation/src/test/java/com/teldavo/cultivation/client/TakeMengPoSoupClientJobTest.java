package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The use key aimed at the bowl Meng Po holds out takes her soup (TakeMengPoSoupPacket). */
class TakeMengPoSoupClientJobTest {
    @Test
    void theUseKeyOnHerBowlTakesHerSoup() {
        Launcher host = TestHost.get();
        Vec3 was = host.player.m_20182_();
        BlockPos at = host.player.m_20183_();
        Minecraft.m_91087_().m_91152_(null);
        try {
            // She faces south (yaw 0) with the bowl held out before her; the player stands 3 blocks south, looking
            // north and a little down at the bowl, below her face.
            host.run("/summon teldavo_cultivation:meng_po " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 0.5));
            host.run("/tp Dev " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 3.5) + " 180 10");
            host.run("tick 1");
            TestHost.output();
            host.run("rightclick");
            String out = TestHost.output();
            assertTrue(out.contains("mengpo.soup.received") && out.contains("taken by the mod's use-key handler"), out);
            assertTrue(IntStream.range(0, host.player.m_150109_().m_6643_())
                    .anyMatch(i -> host.player.m_150109_().m_8020_(i).m_150930_(ModItems.MENG_PO_SOUP.get())),
                    "the soup is in the player's inventory");
        } finally {
            host.level.m_6443_(MengPoEntity.class, new AABB(at).m_82400_(4.0D), e -> true).forEach(MengPoEntity::m_146870_);
            host.player.m_6034_(was.f_82479_, was.f_82480_, was.f_82481_);
            Minecraft.m_91087_().m_91152_(null);
        }
    }
}
