/*
 * Keeps a client-side table of shield snapshots per entity id and turns it into an overhead label
 * and a HUD orb. onSync stores the value and maximum clamped, together with wall-clock time.
 * Snapshots older than STALE_MS are treated as absent by every reader, removed at the end of each
 * client tick, and dropped when their entity leaves a client level. renderLocalHudOrb draws the
 * local player's orb in steps: a cached per-size circle and outline, a dark track on each row,
 * fill rows from the bottom in proportion to the ratio (gold while DharmaBodyClientEffects reports
 * active), and a scaled value label centred in the orb.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.util.CompactNumberFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PersonalSpiritShieldStatusClient {

    /**
     * 状态快照超时阈值（毫秒）。
     *
     * <p>超时后立即从视觉层移除。
     */
    private static final long STALE_MS = 2500;

    /**
     * The negative gap makes the orb overlap the backdrop edge by 2 pixels.
     */
    private static final int ORB_GAP = -2;
    private static final int ORB_SHELL = 0xD8050403; // 半透明深色外壳
    private static final int ORB_TRACK = 0xFF1F1915; // 背景灵带
    private static final int ORB_FILL_OUTER = 0xFFEAF4FF; // 淡冰蓝
    private static final int ORB_FILL_INNER = 0xFFB9D4E8; // 浅蓝
    private static final int ORB_DHARMA_FILL_OUTER = 0xFFFFF1B3; // 法身激活时的暖金色晕
    private static final int ORB_DHARMA_FILL_INNER = 0xFFE3B64D; // 法身激活时的金色主灵带
    private static final int ORB_WATERLINE = 0x66FFFFFF;
    private static final int ORB_FOOT_SHADE = 0x33000000;
    private static final int ORB_LABEL_LIGHT = 0xFFFFFFFF;
    private static final int ORB_LABEL_DARK = 0xFF141C26;

    /**
     * Size for which cachedOrbSpans and cachedOrbShell were built; −1 forces a build on the first
     * draw, and any new size replaces both arrays.
     */
    private static int cachedOrbSize = -1;
    private static int[][] cachedOrbSpans;
    private static int[][] cachedOrbShell;

    /**
     * Keyed by entity id. ConcurrentHashMap allows concurrent access, and its iterators never
     * throw ConcurrentModificationException while entries are removed.
     */
    private static final Map<Integer, ShieldStatus> STATUSES = new ConcurrentHashMap<>();

    private PersonalSpiritShieldStatusClient() {
    }

    public static void onSync(int entityId, double shieldValue, double shieldMaximum) {
        // A negative maximum becomes 0, so it removes the entry just as a zero maximum or an id of
        // 0 or less does.
        double safeMaximum = Math.max(0.0, shieldMaximum);
        if (entityId <= 0 || safeMaximum <= 0.0) {
            STATUSES.remove(entityId);
            return;
        }
        long now = System.currentTimeMillis();
        // Value is clamped into [0, maximum], e.g. 150 with maximum 100 is stored as 100.
        double safeValue = Math.min(Math.max(0.0, shieldValue), safeMaximum);
        STATUSES.put(entityId, new ShieldStatus(safeValue, safeMaximum, now));
    }

    public static boolean hasActiveStatus(int entityId) {
        ShieldStatus status = STATUSES.get(entityId);
        // Unlike liveStatus, this leaves a stale entry in place; an age of exactly 2500 ms still
        // counts as active.
        return status != null
                && System.currentTimeMillis() - status.lastSyncMs <= STALE_MS;
    }

    /** 头顶短标签与填充比例；无有效状态时为 null。 */
    @Nullable
    public static OverheadStatus overheadStatus(int entityId) {
        ShieldStatus status = liveStatus(entityId);
        if (status == null) {
            return null;
        }
        return new OverheadStatus(
                Component.m_237110_(
                        "hud.teldavo_cultivation.personal_spirit_shield.short",
                        formatShieldValue(status.value)),
                fillRatio(status));
    }

    /**
     * 在 HUD 背板旁绘制本地玩家的灵盾球体；无有效状态时不绘制。
     */
    public static void renderLocalHudOrb(GuiGraphics graphics, Minecraft mc, Player player,
            int backdropLeft, int backdropWidth, int orbTop, int orbSize, boolean mirror) {
        // Orbs smaller than 5 pixels are not drawn.
        if (player == null || orbSize < 5) return;
        ShieldStatus status = liveStatus(player.m_19879_());
        if (status == null) return;

        ensureOrbGeometry(orbSize);
        // Example with backdropLeft 10, width 100, orbSize 20: non-mirrored x0 = 10 + 100 − 2 =
        // 108; mirrored x0 = 10 − 20 + 2 = −8.
        int x0 = mirror ? backdropLeft - orbSize - ORB_GAP : backdropLeft + backdropWidth + ORB_GAP;
        int y0 = orbTop;

        // 外壳逐像素描边。
        for (int[] pixel : cachedOrbShell) {
            graphics.m_280509_(x0 + pixel[0], y0 + pixel[1],
                    x0 + pixel[0] + 1, y0 + pixel[1] + 1, ORB_SHELL);
        }

        float ratio = fillRatio(status);
        boolean dharmaBody = DharmaBodyClientEffects.isActive(player.m_19879_());
        int fillOuter = dharmaBody ? ORB_DHARMA_FILL_OUTER : ORB_FILL_OUTER;
        int fillInner = dharmaBody ? ORB_DHARMA_FILL_INNER : ORB_FILL_INNER;
        // Example: orbSize 20 and ratio 0.33 give round(6.6) = 7 filled rows, so rows 13 to 19 are
        // filled from the bottom up.
        int filledRows = Math.round(orbSize * ratio);
        int firstFilled = orbSize - filledRows;

        for (int localY = 0; localY < orbSize; localY++) {
            int start = cachedOrbSpans[localY][0];
            int end = cachedOrbSpans[localY][1];
            // Rows with no pixel inside the circle keep the default span [0, 0].
            if (end <= start) continue;
            int yy = y0 + localY;

            // 空容器底色
            graphics.m_280509_(x0 + start, yy, x0 + end, yy + 1, ORB_TRACK);
            if (localY < firstFilled) continue;

            // 填充：外缘一侧用 fillOuter，另一侧用 fillInner
            int thickness = end - start;
            // The outer colour always gets the rounded-down half and faces away from the backdrop;
            // for a thickness of 7, the outer colour gets 3 pixels and the inner 4.
            int half = thickness / 2;
            if (mirror) {
                graphics.m_280509_(x0 + start, yy, x0 + start + half, yy + 1, fillOuter);
                graphics.m_280509_(x0 + start + half, yy, x0 + end, yy + 1, fillInner);
            } else {
                graphics.m_280509_(x0 + start, yy, x0 + start + (thickness - half), yy + 1, fillInner);
                graphics.m_280509_(x0 + start + (thickness - half), yy, x0 + end, yy + 1, fillOuter);
            }

            // 水线与底部阴影。
            if (localY == firstFilled) {
                graphics.m_280509_(x0 + start, yy, x0 + end, yy + 1, ORB_WATERLINE);
            }
            // Reached only when the bottom row is filled, because unfilled rows skip ahead at the
            // earlier continue.
            if (localY == orbSize - 1) {
                graphics.m_280509_(x0 + start, yy, x0 + end, yy + 1, ORB_FOOT_SHADE);
            }
        }
        // 数值标签：按宽度缩放以塞进球心。
        Component label = formatShieldValue(status.value);
        int rawWidth = Math.max(1, mc.f_91062_.m_92852_(label));
        // Example: orbSize 20 and rawWidth 30 give 17/30 ≈ 0.57, which is clamped to 0.55.
        float scale = Mth.m_14036_(
                (float) (orbSize - 3) / (float) rawWidth, 0.30f, 0.55f);
        float labelW = rawWidth * scale;
        float labelH = mc.f_91062_.f_92710_ * scale;
        int labelX = Math.round(x0 + (orbSize - labelW) / 2F);
        int labelY = Math.round(y0 + (orbSize - labelH) / 2F + 0.5F);
        // 填充过半时用深色无阴影文字，否则用浅色带阴影文字。
        boolean darkText = ratio >= 0.5F;
        drawScaled(graphics, mc, label, labelX, labelY,
                scale, darkText ? ORB_LABEL_DARK : ORB_LABEL_LIGHT, !darkText);
    }

    /** 按尺寸惰性缓存球体栅格与外壳。 */
    private static void ensureOrbGeometry(int size) {
        // Geometry is rebuilt only when the size changes, not on every frame.
        if (size == cachedOrbSize) return;
        cachedOrbSize = size;
        cachedOrbSpans = orbSpans(size);
        cachedOrbShell = shellOf(cachedOrbSpans, size, size);
    }

    /** size×size 圆内每行 [最左x, 右开端) */
    private static int[][] orbSpans(int size) {
        // Pixel indices are tested against a centre of (size−1)/2 and a radius of size/2. For size
        // 5: centre 2, r 2.5; row 0 has dy = −2, so dx² ≤ 2.25 keeps dx −1..1 and the span is [1,
        // 4).
        double center = (size - 1) / 2.0;
        double r = size / 2.0;
        int[][] spans = new int[size][2];
        for (int localY = 0; localY < size; localY++) {
            double dy = localY - center;
            int low = -1;
            int high = -1;
            for (int localX = 0; localX < size; localX++) {
                double dx = localX - center;
                if (dx * dx + dy * dy > r * r) continue;
                if (low < 0) low = localX;
                high = localX + 1;
            }
            if (low >= 0) {
                spans[localY][0] = low;
                spans[localY][1] = high;
            }
        }
        return spans;
    }

    /** 外壳栅格：圆外且八邻域内有圆内格子的像素 = 球体外缘像素 */
    private static int[][] shellOf(int[][] spans, int width, int height) {
        // Padding lets outline pixels one step outside the size×size grid be found; stored offsets
        // can therefore be −1 or size.
        int pad = 2;
        boolean[][] meat = new boolean[height + pad * 2][width + pad * 2];
        for (int localY = 0; localY < height; localY++) {
            for (int localX = spans[localY][0]; localX < spans[localY][1]; localX++) {
                meat[localY + pad][localX + pad] = true;
            }
        }
        List<int[]> shell = new ArrayList<>();
        for (int yy = 0; yy < meat.length; yy++) {
            for (int xx = 0; xx < meat[yy].length; xx++) {
                if (meat[yy][xx]) continue;
                if (touchesMeat(meat, xx, yy)) {
                    shell.add(new int[]{xx - pad, yy - pad});
                }
            }
        }
        return shell.toArray(new int[0][]);
    }

    /**
     * Checks the 3×3 block around the pixel; the caller already skips circle pixels, so the centre
     * itself never matches.
     */
    private static boolean touchesMeat(boolean[][] meat, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            int ny = y + dy;
            if (ny < 0 || ny >= meat.length) continue;
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                if (nx < 0 || nx >= meat[ny].length) continue;
                if (meat[ny][nx]) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Prunes once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, ShieldStatus>> iterator = STATUSES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().lastSyncMs > STALE_MS) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Acts only when m_5776_ is true for the level.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        int entityId = event.getEntity().m_19879_();
        STATUSES.remove(entityId);
    }

    private static ShieldStatus liveStatus(int entityId) {
        ShieldStatus status = STATUSES.get(entityId);
        if (status == null) {
            return null;
        }
        // Removing here means overheadStatus and the HUD orb stop showing a snapshot as soon as it
        // ages out, without waiting for the tick cleanup.
        if (System.currentTimeMillis() - status.lastSyncMs > STALE_MS) {
            // 快照已过期：移除并视为无状态。
            STATUSES.remove(entityId);
            return null;
        }
        return status;
    }

    private static float fillRatio(ShieldStatus status) {
        // onSync never stores a maximum of 0 or less, but the guard keeps the division safe
        // anyway.
        return status.maximum <= 0.0
                ? 0f
                : Mth.m_14036_((float) (status.value / status.maximum), 0f, 1f);
    }

    /** 十亿以下显示完整数字，更大时使用紧凑格式。 */
    public static String formatOverheadNumber(long value) {
        // Negatives print as 0; 999,999,999 prints in full, while 1,000,000,000 goes to
        // CompactNumberFormat.
        long safeValue = Math.max(0L, value);
        return safeValue < 1_000_000_000L
                ? Long.toString(safeValue) : CompactNumberFormat.format(safeValue);
    }

    /**
     * 按比例缩放绘制文本。
     *
     * <p>{@code x} / {@code y} 是最终屏幕像素；绘制前换算到同一缩放空间。
     */
    private static void drawScaled(GuiGraphics graphics, Minecraft mc, Component text,
            int x, int y, float scale, int color, boolean shadow) {
        // Push, scale, draw, pop, so the scale does not affect later drawing. Coordinates are
        // divided by scale, so x = 100 at scale 0.5 is drawn at 200 in scaled space and lands at
        // 100 on screen.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        graphics.m_280614_(mc.f_91062_, text, Math.round(x / scale), Math.round(y / scale),
                color, shadow);
        graphics.m_280168_().m_85849_();
    }

    private static Component formatShieldValue(double value) {
        // Examples: 9,999 prints whole; 12,345 gives "12" with the thousand key; 2,500,000 gives
        // "2" with the million key, since integer division truncates.
        long rounded = Math.max(0L, Math.round(value));

        // 盾值按本地化资源以 M/K 缩写。
        if (rounded >= 1_000_000_000L) {
            return Component.m_237110_(
                    "hud.teldavo_cultivation.personal_spirit_shield.value.million",
                    Long.toString(rounded / 1_000_000L));
        }
        if (rounded >= 1_000_000L) {
            return Component.m_237110_(
                    "hud.teldavo_cultivation.personal_spirit_shield.value.million",
                    Long.toString(rounded / 1_000_000L));
        }
        if (rounded >= 10_000L) {
            return Component.m_237110_(
                    "hud.teldavo_cultivation.personal_spirit_shield.value.thousand",
                    Long.toString(rounded / 1_000L));
        }
        return Component.m_237113_(Long.toString(rounded));
    }

    /**
     * Immutable snapshot; onSync clamps the value and maximum before they are stored here.
     */
    private static final class ShieldStatus {
        private final double value;
        private final double maximum;
        private final long lastSyncMs;

        private ShieldStatus(double value, double maximum, long lastSyncMs) {
            this.value = value;
            this.maximum = maximum;
            this.lastSyncMs = lastSyncMs;
        }
    }

    /** 头顶短标签文本与填充比例。 */
    public record OverheadStatus(Component text, float fillRatio) {
    }
}
