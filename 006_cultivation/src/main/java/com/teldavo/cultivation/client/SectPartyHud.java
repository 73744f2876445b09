/*
 * Shows a paged party panel on the right of the HUD. Each row has a name, optional health and qi
 * bars, and a status line. receive replaces rows with the payload's "Rows" list and stamps the
 * arrival time. render hides the panel once 5 seconds pass without a new payload, or while a
 * screen is open. logout empties the list, so nothing from the last session is drawn.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.SectMemberCommandScreen;
import com.teldavo.cultivation.entity.npc.CultivatorNames;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SectPartyHud {
    private static ListTag rows = new ListTag();
    private static long received;

    public static void receive(CompoundTag payload) {
        // Type 10 is the NBT compound tag id, so only compound entries are read from "Rows".
        rows = payload.m_128437_("Rows", 10).m_6426_();
        received = System.nanoTime();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        rows = new ListTag();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null || client.f_91066_.f_92062_ || client.f_91080_ != null
            || rows.isEmpty() || System.nanoTime() - received > 5_000_000_000L) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = client.m_91268_().m_85445_();
        int height = client.m_91268_().m_85446_();
        // Each row takes 33 pixels, with 86 reserved. A height of 240 gives (240 - 86) / 33 = 4
        // visible rows, and never fewer than 1.
        int visible = Math.max(1, Math.min(rows.size(), (height - 86) / 33));
        // Ceiling division: 9 rows with 4 visible gives 3 pages.
        int pages = (rows.size() + visible - 1) / visible;
        // The page advances each time the level's value passes a multiple of 100. A value of 250
        // with 3 pages gives page 2, start 8, and count min(4, 9 - 8) = 1.
        int start = rows.size() > visible ? (int)((client.f_91073_.m_46467_() / 100L) % pages) * visible : 0;
        int count = Math.min(visible, rows.size() - start);
        int right = width - 5;
        int left = width - 156;
        // Centres the rows vertically but keeps the top at 20 or lower down, leaving room for the
        // 16-pixel header above it.
        int top = Math.max(20, (height - count * 33) / 2);
        int bottom = top + count * 33;
        graphics.m_280509_(left - 5, top - 16, right, bottom, 0x99302929);
        graphics.m_280614_(client.f_91062_, SectMemberCommandScreen.tr("party", rows.size()),
            left, top - 12, 0xFFE9D39D, false);
        for (int index = 0; index < count; ++index) {
            CompoundTag row = rows.m_128728_(start + index);
            int y = top + index * 33;
            graphics.m_280056_(client.f_91062_, client.f_91062_.m_92834_(
                CultivatorNames.displayStored(row.m_128461_("Name")).getString(), 138),
                left, y, 0xFFF2EADB, false);
            if (row.m_128471_("Loaded")) {
                double hp = row.m_128457_("Hp"), hpMax = row.m_128457_("MaxHp");
                long qi = row.m_128454_("Qi"), qiMax = row.m_128454_("MaxQi");
                graphics.m_280509_(left, y + 11, left + 138, y + 14, 0xFF423B39);
                // The fill fraction is clamped to 0..1, and the maximum is floored at 1 to avoid
                // dividing by zero. Health 15 of 20 fills 138 * 0.75 = 103 pixels.
                graphics.m_280509_(left, y + 11,
                    left + (int)(138 * Math.max(0.0, Math.min(1.0, hp / Math.max(1.0, hpMax)))),
                    y + 14, 0xFFD76561);
                graphics.m_280509_(left, y + 16, left + 138, y + 18, 0xFF423B39);
                // The qi bar uses the same clamp with a long floor of 1. Its colour switches when
                // the row's Immortal flag is set.
                graphics.m_280509_(left, y + 16,
                    left + (int)(138 * Math.max(0.0, Math.min(1.0, qi / (double)Math.max(1L, qiMax)))),
                    y + 18, row.m_128471_("Immortal") ? 0xFFE3C36C : 0xFF6EACC7);
            }
            graphics.m_280614_(client.f_91062_, SectMemberCommandScreen.tr("status." + row.m_128461_("State")),
                left, y + 21, 0xFFCEC5B3, false);
        }
    }
}
