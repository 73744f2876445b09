/*
 * Keeps the client's copy of per-set proc cooldowns and draws them as a row of round badges on the
 * HUD. Sync packets fill a map from set to its ready-at time, and the map is emptied on each login
 * and logout. During rendering, expired entries are pruned, badges the rules mark visible are laid
 * out left or right within the HUD box, and each badge is drawn as a medallion texture with a dark
 * rim ring, a dark centre disc and a whole-second countdown scaled to fit. All state sits in
 * static maps, so every caller shares it.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.SetProcCooldownRules;
import com.teldavo.cultivation.network.SetProcCooldownSyncPacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SetProcCooldownClient {
    private static final int BADGE_SIZE = 18;
    private static final int BADGE_GAP = 3;
    /**
     * Widest the countdown text may be in pixels before it is scaled down to fit.
     */
    private static final int BADGE_TEXT_BUDGET = 16;
    /**
     * Horizontal step between badges and the vertical height the row takes: 18 + 3 = 21.
     */
    private static final int BADGE_ROW_ADVANCE = BADGE_SIZE + BADGE_GAP;
    private static final int BADGE_INSET = 8;
    /**
     * Countdowns above this many seconds show the overflow label instead of a number.
     */
    private static final int MAX_DISPLAY_SECONDS = 99;
    // Rim ring: pixels whose distance from the badge centre lies between the inner and outer radius.
    private static final double SHELL_OUTER_RADIUS = 9.0D;
    private static final double SHELL_INNER_RADIUS = 8.0D;
    // Dark scrim that keeps digits readable over a light medallion footprint.
    private static final double SCRIM_RADIUS = 6.4D;
    private static final int BADGE_SHELL = 0xD8050403;
    private static final int BADGE_SCRIM = 0x99000000;
    private static final int BADGE_TEXT = 0xFFFFFFFF;
    private static final String MEDALLION_PREFIX = "textures/gui/set_medallion/";
    /**
     * Ready-at time per set, as last synced; an absent entry means no known cooldown.
     */
    private static final Map<EquipmentSet, Long> COOLDOWNS = new EnumMap<>(EquipmentSet.class);
    /**
     * Filled once in the static block, and only for the sets returned by the cooldown rules; sets
     * without an entry draw no badge.
     */
    private static final Map<EquipmentSet, ResourceLocation> MEDALLIONS = new EnumMap<>(EquipmentSet.class);

    static {
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            MEDALLIONS.put(set, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                    MEDALLION_PREFIX + set.id() + ".png"));
        }
    }

    private SetProcCooldownClient() {
    }

    public static void onSync(SetProcCooldownSyncPacket packet) {
        if (packet == null || packet.set() == null) {
            return;
        }
        // A newer sync for the same set replaces the older ready-at time.
        COOLDOWNS.put(packet.set(), packet.readyAtGameTime());
    }

    public static long readyAt(EquipmentSet set) {
        Long readyAt = set == null ? null : COOLDOWNS.get(set);
        // Unknown sets, and a null set, read as 0.
        return readyAt == null ? 0L : readyAt;
    }

    /**
     * Called on login and logout so cooldowns from an earlier session never show on the next one.
     */
    public static void clear() {
        COOLDOWNS.clear();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Uses the same visibility test as the badge row but never removes expired entries.
     */
    public static boolean hasVisibleBadge(LocalPlayer player) {
        if (player == null || COOLDOWNS.isEmpty()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            Long readyAt = COOLDOWNS.get(set);
            if (readyAt != null && readyAt > now && SetProcCooldownRules.badgeVisible(set, readyAt, now,
                    ClientSetBonusHooks.localPieceCount(set))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws visible badges in a row aligned to the HUD box (left or right) and returns
     * the first y below the badge row.
     */
    public static int renderBadgeRow(GuiGraphics graphics,
                                     Minecraft minecraft,
                                     LocalPlayer player,
                                     int hudX,
                                     int hudWidth,
                                     int statusY,
                                     boolean rightAligned) {
        if (player == null || COOLDOWNS.isEmpty()) {
            return statusY;
        }
        // An expired entry (ready-at at or before now) is removed while looping over the rule
        // sets, not over the map itself, so the removal is safe during iteration.
        long now = player.m_9236_().m_46467_();
        List<EquipmentSet> visible = new ArrayList<>(COOLDOWNS.size());
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            Long readyAt = COOLDOWNS.get(set);
            if (readyAt == null) {
                continue;
            }
            if (readyAt <= now) {
                COOLDOWNS.remove(set);
                continue;
            }
            if (SetProcCooldownRules.badgeVisible(set, readyAt, now, ClientSetBonusHooks.localPieceCount(set))) {
                visible.add(set);
            }
        }
        if (visible.isEmpty()) {
            return statusY;
        }
        // Row width: three badges give 3 * 18 + 2 * 3 = 60, and right alignment then starts at
        // hudX + hudWidth - 8 - 60.
        int total = visible.size() * BADGE_SIZE + (visible.size() - 1) * BADGE_GAP;
        int x = rightAligned ? hudX + hudWidth - BADGE_INSET - total : hudX + BADGE_INSET;
        for (EquipmentSet set : visible) {
            long remaining = COOLDOWNS.get(set) - now;
            // Ticks are rounded up to whole seconds at 20 per second: 21 ticks left gives (21 +
            // 19) / 20 = 2, 20 ticks gives 1.
            int seconds = (int) Math.min(Integer.MAX_VALUE, (remaining + 19L) / 20L);
            drawBadge(graphics, minecraft, set, x, statusY, seconds);
            x += BADGE_ROW_ADVANCE;
        }
        // The row always takes one full advance below statusY once any badge is drawn.
        return statusY + BADGE_ROW_ADVANCE;
    }

    private static void drawBadge(GuiGraphics graphics,
                                  Minecraft minecraft,
                                  EquipmentSet set,
                                  int x,
                                  int y,
                                  int seconds) {
        ResourceLocation medallion = MEDALLIONS.get(set);
        if (medallion == null) {
            return;
        }
        RenderSystem.enableBlend();
        // The finally block turns blending back off even if the texture draw throws, so later HUD
        // draws are not left blended.
        try {
            graphics.m_280411_(medallion, x, y, BADGE_SIZE, BADGE_SIZE,
                    0.0F, 0.0F, 18, 18, 18, 18);
        } finally {
            RenderSystem.disableBlend();
        }
        // The rim ring is drawn first, then the scrim disc, both over the medallion, so the digits
        // sit on the scrim.
        fillDiscBand(graphics, x, y, SHELL_INNER_RADIUS, SHELL_OUTER_RADIUS, BADGE_SHELL);
        fillDiscBand(graphics, x, y, 0.0D, SCRIM_RADIUS, BADGE_SCRIM);
        Component label = seconds > MAX_DISPLAY_SECONDS
                ? Component.m_237115_("hud.teldavo_cultivation.set_cooldown.overflow")
                : Component.m_237110_("hud.teldavo_cultivation.set_cooldown.seconds", Integer.toString(Math.max(0, seconds)));
        // The width is clamped to at least 1 so the scale division below cannot divide by zero.
        int textWidth = Math.max(1, minecraft.f_91062_.m_92852_(label));
        // Text wider than the budget shrinks: a 24-pixel label gives scale 16 / 24 ≈ 0.67, while
        // narrower text keeps scale 1.
        float scale = Math.min(1.0F, (float) BADGE_TEXT_BUDGET / textWidth);
        float scaledW = textWidth * scale;
        float scaledH = minecraft.f_91062_.f_92710_ * scale;
        // The scaled label is centred inside the 18-pixel badge on both axes.
        drawScaled(graphics, minecraft, label, Math.round(x + (BADGE_SIZE - scaledW) / 2F),
                Math.round(y + (BADGE_SIZE - scaledH) / 2F), scale, BADGE_TEXT);
    }

    /** Fills the annular band between two radii using one span fill per row instead of per-pixel draws. */
    private static void fillDiscBand(GuiGraphics graphics,
                                     int x,
                                     int y,
                                     double minRadius,
                                     double maxRadius,
                                     int color) {
        // Distances are measured from the middle of the 18 pixel grid, 8.5 on each axis. In the
        // rim, row 0 has dy = -8.5 and dy² = 72.25, so dx² may be at most 81 - 72.25 = 8.75, which
        // accepts columns 6 to 11 and fills the one span [6, 12).
        double center = (BADGE_SIZE - 1) / 2.0D;
        double minSqr = minRadius * minRadius;
        double maxSqr = maxRadius * maxRadius;
        for (int localY = 0; localY < BADGE_SIZE; localY++) {
            double dy = localY - center;
            int spanStart = -1;
            for (int localX = 0; localX < BADGE_SIZE; localX++) {
                double dx = localX - center;
                double distanceSqr = dx * dx + dy * dy;
                if (distanceSqr >= minSqr && distanceSqr <= maxSqr) {
                    if (spanStart < 0) {
                        spanStart = localX;
                    }
                } else if (spanStart >= 0) {
                    graphics.m_280509_(x + spanStart, y + localY, x + localX, y + localY + 1, color);
                    spanStart = -1;
                }
            }
            // A span still open at the row's end runs to the badge's right edge.
            if (spanStart >= 0) {
                graphics.m_280509_(x + spanStart, y + localY, x + BADGE_SIZE, y + localY + 1, color);
            }
        }
    }

    private static void drawScaled(GuiGraphics graphics,
                                   Minecraft minecraft,
                                   Component text,
                                   int x,
                                   int y,
                                   float scale,
                                   int color) {
        // The scale applies to both x and y, so the target position is divided by the scale first,
        // which lands the text at x, y on screen once scaled; the first and last calls here
        // bracket that scale so it does not carry into later draws.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(minecraft.f_91062_, text,
                Math.round(x / scale),
                Math.round(y / scale),
                color,
                true);
        graphics.m_280168_().m_85849_();
    }
}
