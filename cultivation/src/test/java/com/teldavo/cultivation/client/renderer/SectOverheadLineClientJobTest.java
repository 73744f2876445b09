/*
 * Spawns a wandering cultivator three blocks east of the player and renders it one frame at a time
 * through frame, reading back the text it drew from the list hung on Font.drawnText. The first
 * test makes it an outer disciple of a generated sect and waits for a line. It then checks the
 * line against distance, and against its time window after the member leaves the sect. The second
 * test checks that a beast-formed cultivator still draws its health bar panel. Each finally block
 * unhooks the list and removes the cultivator; the first also drops the sect records and moves the
 * player back.
 */
package com.teldavo.cultivation.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A sect member's overhead line is drawn over its panel only while its window is open and the player is within 8 blocks. */
class SectOverheadLineClientJobTest {
    @Test
    void theLineIsDrawnInsideItsWindowAndDistance() {
        Launcher host = TestHost.get();
        Vec3 was = host.player.m_20182_();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos at = host.player.m_20183_().m_7918_(3, 0, 0);
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 162_012L, at, false, 8);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        List<String> drawn = new ArrayList<>();
        Font.drawnText = drawn;
        try {
            npc.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, at, null, null, null, false);
            // Keeps the cultivator's AI off, so it stays three blocks away.
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, at, null, null, null));
            // Twenty ticks give the member time to be handed its first line, read just below.
            host.tick(20);
            String first = SectNpcOverheadBubbleRules.translationKey(npc.getSectOverheadBubbleLineId());
            // The window closes at game tick start plus duration.
            long end = npc.getSectOverheadBubbleStart() + npc.getSectOverheadBubbleDuration();
            frame(npc, drawn);
            assertTrue(drawn.contains(first), "3 blocks away, in its window: " + drawn);

            // 12 blocks away the panel is still drawn, the line is not.
            host.run("/tp Dev " + (was.f_82479_ + 15) + " " + was.f_82480_ + " " + was.f_82481_);
            // One tick lets the client player, whose position frame measures from, follow the
            // teleport.
            host.tick(1);
            frame(npc, drawn);
            assertTrue(drawn.stream().anyMatch(text -> text.startsWith("hud.teldavo_cultivation.npc_overhead.health_bar")),
                    drawn.toString());
            // The player stands 15 blocks east of where he was and the cultivator 3, so they are
            // 12 apart, past the 8-block reach.
            assertFalse(drawn.contains(first), "12 blocks away: " + drawn);

            // Back near, a member who leaves the sect keeps his last line (no next one is drawn): shown until its
            // window runs out, then no more.
            host.run("/tp Dev " + was.f_82479_ + " " + was.f_82480_ + " " + was.f_82481_);
            npc.clearSectMembership();
            data.removeMember(npc.m_20148_());
            host.tick(1);
            frame(npc, drawn);
            assertTrue(drawn.contains(first), "in its window: " + drawn);
            // Ticks exactly up to the window's end, measured from the current game time.
            host.tick((int) (end - host.level.m_46467_()));
            frame(npc, drawn);
            // The line id is unchanged, so the line's absence comes from its window closing, not
            // from a newer line.
            assertEquals(first, SectNpcOverheadBubbleRules.translationKey(npc.getSectOverheadBubbleLineId()));
            assertFalse(drawn.contains(first), "after its window: " + drawn);
        } finally {
            // Font.drawnText is static, so it is nulled to stop capturing text for later tests.
            Font.drawnText = null;
            npc.m_146870_();
            data.removeMember(npc.m_20148_());
            data.removeGeneratedSectRecordForGameTest(sect.id);
            host.player.m_6034_(was.f_82479_, was.f_82480_, was.f_82481_);
        }
    }

    @Test
    void aCultivatorInBeastFormKeepsItsPanel() {
        Launcher host = TestHost.get();
        BlockPos at = host.player.m_20183_().m_7918_(3, 0, 0);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        List<String> drawn = new ArrayList<>();
        Font.drawnText = drawn;
        try {
            npc.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
            // A demon of the Taotie lineage, so it is in beast form.
            npc.setNpcRace(Race.DEMON, BeastLineage.TAOTIE, false);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            host.tick(1);
            frame(npc, drawn);
            assertTrue(drawn.stream().anyMatch(text -> text.startsWith("hud.teldavo_cultivation.npc_overhead.health_bar")),
                    drawn.toString());
        } finally {
            Font.drawnText = null;
            npc.m_146870_();
        }
    }

    /** One frame of the member, as the game draws each entity: its registered renderer at its place from the camera. */
    private static void frame(WanderingCultivatorEntity npc, List<String> drawn) {
        Minecraft mc = Minecraft.m_91087_();
        // Cleared first, so the list holds only this frame's text.
        drawn.clear();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        float partialTick = mc.m_91296_();
        // The cultivator is drawn at its offset from the client player's position, as from the
        // camera.
        Vec3 eye = mc.f_91074_.m_20182_();
        mc.m_91290_().m_114384_(npc, npc.m_20185_() - eye.f_82479_, npc.m_20186_() - eye.f_82480_,
                npc.m_20189_() - eye.f_82481_, npc.m_146908_(), partialTick, new PoseStack(), buffers,
                mc.m_91290_().m_114394_(npc, partialTick));
        // Ending the batch completes every queued draw before the caller reads the list.
        buffers.m_109911_();
    }
}
