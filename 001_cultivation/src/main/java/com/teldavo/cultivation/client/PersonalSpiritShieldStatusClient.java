/*
 * Caches shield values and qi vitals per entity id, fed by onSync and onPlayerVitalsSync, and
 * draws them in two places: a compact panel on the local HUD and a billboard panel above other
 * players. Each entry stores the wall-clock time of its last sync. Entries older than STALE_MS
 * count as absent: liveStatus and livePlayerVitals evict them on read, onClientTick purges them
 * every tick, and onEntityLeaveLevel drops them when their entity leaves a level whose m_5776_ is
 * true. A display therefore stays up only while syncs keep arriving at least every 2.5 seconds.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.util.CompactNumberFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * 个人灵壁状态——服务端同步 + outlined text 渲染
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PersonalSpiritShieldStatusClient {

	/**
	 * Age limit in milliseconds. An entry exactly 2500 ms old is still live; only a strictly
	 * greater age expires it.
	 */
	private static final long STALE_MS = 2500L;
	private static final int LOCAL_PANEL_WIDTH = 104;
	private static final int LOCAL_PANEL_HEIGHT = 14;
	private static final float PLAYER_PANEL_WIDTH = 132.0F;
	private static final float PLAYER_PANEL_PADDING = 2.0F;
	private static final float PLAYER_BAR_WIDTH = 124.0F;
	private static final float PLAYER_BAR_HEIGHT = 7.5F;
	private static final float PLAYER_ROW_GAP = 2.0F;
	/**
	 * Converts panel units to world units. Example: the 132-unit panel spans 132 * 0.018 = 2.376
	 * in the world.
	 */
	private static final float PLAYER_OVERHEAD_SCALE = 0.018F;
	private static final double PLAYER_OVERHEAD_Y_OFFSET = 0.82D;
	private static final float PLAYER_BAR_TEXT_SCALE = 0.8F;
	private static final int PLAYER_PANEL_BG = 0xA9000000;
	private static final int PLAYER_PANEL_SHADOW = 0x52000000;
	private static final int PLAYER_PANEL_EDGE = 0x48FFFFFF;
	private static final int PLAYER_PANEL_EDGE_DARK = 0x7A000000;
	private static final int PLAYER_BAR_TRACK = 0xC8141414;
	private static final int PLAYER_BAR_TRACK_EDGE = 0x50000000;
	private static final int PLAYER_SHIELD_FILL = 0xF5FFFFFF;
	private static final int PLAYER_SHIELD_TEXT_DARK = 0xFF111820;
	private static final int PLAYER_SHIELD_TEXT_OUTLINE = 0xFFFFFFFF;
	private static final int PLAYER_QI_FILL = 0xFF45A8D8;
	private static final int PLAYER_HEALTH_FILL = 0xFFE05757;
	/**
	 * Each later layer gets a more negative z, so the shadow, panel, edges, bar track, fill and
	 * text sit at separate depths in that order instead of sharing one plane.
	 */
	private static final float PLAYER_Z_SHADOW = 0.0F;
	private static final float PLAYER_Z_PANEL = -0.5F;
	private static final float PLAYER_Z_EDGE = -1.0F;
	private static final float PLAYER_Z_BAR = -1.5F;
	private static final float PLAYER_Z_BAR_EDGE = -1.75F;
	private static final float PLAYER_Z_FILL = -2.0F;
	private static final float PLAYER_Z_TEXT = -2.5F;

	/**
	 * A missing key means nothing is shown for that entity. Writers always replace the whole value
	 * object.
	 */
	private static final Map<Integer, ShieldStatus> STATUSES = new ConcurrentHashMap<>();
	private static final Map<Integer, PlayerVitalsStatus> PLAYER_VITALS = new ConcurrentHashMap<>();

	private PersonalSpiritShieldStatusClient() {}

	/**
	 * A non-positive id, value or maximum removes the entry, so a zero shield clears the display
	 * at once. Otherwise the value is clamped into [0, max]. Example: value 150 with maximum 100
	 * is stored as 100.
	 */
	public static void onSync(int entityId, double value, double maximum) {
		double max = Math.max(0.0D, maximum);
		if (entityId <= 0 || value <= 0.0D || max <= 0.0D) {
			STATUSES.remove(entityId);
			return;
		}
		long now = System.currentTimeMillis();
		double clampedVal = Math.min(Math.max(0.0D, value), max);
		STATUSES.put(entityId, new ShieldStatus(clampedVal, max, now));
	}

	/**
	 * A hidden flag or non-positive id clears the entry. A negative maximum becomes 0 and current
	 * is clamped into [0, max]. Example: 500 of 300 is stored as 300. A 0/0 entry is still kept,
	 * and its qi bar then draws empty.
	 */
	public static void onPlayerVitalsSync(int entityId, boolean visible, long currentQi, long maxQi) {
		if (entityId <= 0 || !visible) {
			PLAYER_VITALS.remove(entityId);
			return;
		}
		long max = Math.max(0L, maxQi);
		long current = Math.max(0L, Math.min(currentQi, max));
		PLAYER_VITALS.put(entityId, new PlayerVitalsStatus(current, max, System.currentTimeMillis()));
	}

	/**
	 * Unlike liveStatus, this checks freshness without evicting a stale entry.
	 */
	public static boolean hasActiveStatus(int entityId) {
		ShieldStatus state = STATUSES.get(entityId);
		return state != null && System.currentTimeMillis() - state.lastSyncMs <= STALE_MS;
	}

	@Nullable
	public static OverheadStatus overheadStatus(int entityId) {
		ShieldStatus state = liveStatus(entityId);
		if (state == null) return null;
		Component text = Component.m_237110_("hud.teldavo_cultivation.personal_spirit_shield.short", formatShieldValue(state.value));
		return new OverheadStatus(text, fillRatio(state));
	}

	/**
	 * Returns the next free y so callers can stack panels. y is unchanged when nothing is drawn;
	 * otherwise it is y + 14 + 2. Example: y 40 yields 56. Panel width is the smaller of width and
	 * 104.
	 */
	public static int renderLocalHudStatus(GuiGraphics graphics, Minecraft mc, Player player, int x, int y, int width) {
		if (player == null) return y;
		ShieldStatus state = liveStatus(player.m_19879_());
		if (state == null) return y;
		int panelW = Math.min(width, LOCAL_PANEL_WIDTH);
		int panelH = LOCAL_PANEL_HEIGHT;
		graphics.m_280509_(x + 1, y + 1, x + panelW + 1, y + panelH + 1, 0x50000000);
		graphics.m_280509_(x, y, x + panelW, y + panelH, 0xA5090C0E);
		graphics.m_280509_(x + 1, y + 1, x + panelW - 1, y + 2, 0x66FFFFFF);
		graphics.m_280509_(x + 1, y + panelH - 2, x + panelW - 1, y + panelH - 1, 0x33000000);

		// The bar is inset 4 pixels on each side, 9 below the top and 3 high, which leaves the
		// rows above it for text scaled to 0.58.
		int barX = x + 4;
		int barY = y + 9;
		int barW = panelW - 8;
		drawHudBar(graphics, barX, barY, barW, 3, fillRatio(state));

		Component text = Component.m_237110_("hud.teldavo_cultivation.personal_spirit_shield", formatShieldValue(state.value));
		drawCenteredScaled(graphics, mc, text, x + 4, y + 2, panelW - 8, 0.58F, 0xFFFFFFFF, true);
		return y + panelH + 2;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Purges only in the END phase, so the sweep runs once per tick and not twice.
		if (event.phase != TickEvent.Phase.END) return;
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<Integer, ShieldStatus>> it = STATUSES.entrySet().iterator();
		while (it.hasNext()) {
			if (now - it.next().getValue().lastSyncMs > STALE_MS) {
				it.remove();
			}
		}
		Iterator<Map.Entry<Integer, PlayerVitalsStatus>> vit = PLAYER_VITALS.entrySet().iterator();
		while (vit.hasNext()) {
			if (now - vit.next().getValue().lastSyncMs > STALE_MS) {
				vit.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
		// Drops both cached entries for the departing entity right away instead of waiting for
		// them to expire.
		if (!event.getLevel().m_5776_()) return;
		int id = event.getEntity().m_19879_();
		STATUSES.remove(id);
		PLAYER_VITALS.remove(id);
	}

	@SubscribeEvent
	public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
		// Only Player entities other than f_91074_ get a panel. Further checks skip it when the
		// f_92062_ option flag is set, when m_5833_ or m_20177_ is true, when neither cache has a
		// live entry, or when m_20280_ exceeds 4096 (64 squared).
		if (!(event.getEntity() instanceof Player player)) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || player == mc.f_91074_ || player.m_5833_() || player.m_20177_(mc.f_91074_)) {
			return;
		}
		ShieldStatus state = liveStatus(player.m_19879_());
		PlayerVitalsStatus vitals = livePlayerVitals(player.m_19879_());
		if (state == null && vitals == null) return;
		if (mc.f_91074_.m_20280_(player) > 64.0D * 64.0D) return;

		PoseStack pose = event.getPoseStack();
		// This push and the pop at the end keep the translation, rotation and mirrored scale local
		// to this panel. The negative x and y scale flips the axes, so y grows downward as it does
		// in GUI drawing.
		pose.m_85836_();
		double yOff = player.m_20206_() + PLAYER_OVERHEAD_Y_OFFSET;
		pose.m_85837_(0.0D, yOff, 0.0D);
		pose.m_252781_(mc.m_91290_().m_253208_());
		pose.m_85841_(-PLAYER_OVERHEAD_SCALE, -PLAYER_OVERHEAD_SCALE, PLAYER_OVERHEAD_SCALE);
		Matrix4f mat = pose.m_85850_().m_252922_();
		MultiBufferSource buffers = event.getMultiBufferSource();
		Font font = mc.f_91062_;
		// A shield adds one row and vitals add two (qi and health). Example: with both, height = 2
		// * 2 + 3 * 7.5 + 2 * 2 = 30.5; with the shield alone it is 4 + 7.5 = 11.5.
		int rowCount = (state == null ? 0 : 1) + (vitals == null ? 0 : 2);
		float panelHeight = PLAYER_PANEL_PADDING * 2.0F + rowCount * PLAYER_BAR_HEIGHT + Math.max(0, rowCount - 1) * PLAYER_ROW_GAP;
		float panelLeft = -PLAYER_PANEL_WIDTH / 2.0F;
		float panelRight = PLAYER_PANEL_WIDTH / 2.0F;
		// The panel runs from -panelHeight to 0, so extra rows extend it away from the anchor
		// point while its bottom edge stays fixed.
		float panelTop = -panelHeight;
		drawRect(buffers, mat, panelLeft + 1.2F, panelTop + 1.2F, panelRight + 1.2F, 1.2F, PLAYER_Z_SHADOW, PLAYER_PANEL_SHADOW);
		drawRect(buffers, mat, panelLeft, panelTop, panelRight, 0.0F, PLAYER_Z_PANEL, PLAYER_PANEL_BG);
		drawRect(buffers, mat, panelLeft, panelTop, panelRight, panelTop + 1.0F, PLAYER_Z_EDGE, PLAYER_PANEL_EDGE);
		drawRect(buffers, mat, panelLeft, -1.0F, panelRight, 0.0F, PLAYER_Z_EDGE, PLAYER_PANEL_EDGE_DARK);
		// Rows are laid out from the top padding downward, each advancing by the bar height plus
		// the gap.
		float rowY = panelTop + PLAYER_PANEL_PADDING;
		if (state != null) {
			float ratio = fillRatio(state);
			drawPlayerBar(pose, buffers, font, rowY, ratio, PLAYER_SHIELD_FILL, Component.m_237110_(
					"hud.teldavo_cultivation.personal_spirit_shield.short", formatShieldValue(state.value)), PLAYER_SHIELD_TEXT_DARK, PLAYER_SHIELD_TEXT_OUTLINE);
			rowY += PLAYER_BAR_HEIGHT + PLAYER_ROW_GAP;
		}
		if (vitals != null) {
			// A zero maximum gives an empty bar instead of dividing by zero. Example: 250 of 1000
			// gives 0.25.
			float qiRatio = vitals.maxQi <= 0L ? 0.0F : Mth.m_14036_(vitals.currentQi / (float) vitals.maxQi, 0.0F, 1.0F);
			drawPlayerBar(pose, buffers, font, rowY, qiRatio, PLAYER_QI_FILL, Component.m_237110_(
					"hud.teldavo_cultivation.npc_overhead.qi_bar", formatOverheadNumber(vitals.currentQi), formatOverheadNumber(vitals.maxQi)),
					0xFFFFFFFF, null);
			rowY += PLAYER_BAR_HEIGHT + PLAYER_ROW_GAP;
			// Health is read from the rendered player itself, not from the synced vitals.
			// maxHealth is at least 1 to keep the division safe. Example: 7.4 of 20 shows "7" and
			// "20" with a ratio of 0.35.
			int health = Math.max(0, Math.round(player.m_21223_()));
			int maxHealth = Math.max(1, Math.round(player.m_21233_()));
			drawPlayerBar(pose, buffers, font, rowY, Mth.m_14036_(health / (float) maxHealth, 0.0F, 1.0F), PLAYER_HEALTH_FILL, Component.m_237110_(
					"hud.teldavo_cultivation.npc_overhead.health_bar", Integer.toString(health), Integer.toString(maxHealth)), 0xFFFFFFFF, null);
		}
		pose.m_85849_();
	}

	@Nullable
	private static ShieldStatus liveStatus(int entityId) {
		ShieldStatus state = STATUSES.get(entityId);
		if (state == null) return null;
		if (System.currentTimeMillis() - state.lastSyncMs > STALE_MS) {
			STATUSES.remove(entityId);
			return null;
		}
		return state;
	}

	@Nullable
	private static PlayerVitalsStatus livePlayerVitals(int entityId) {
		PlayerVitalsStatus state = PLAYER_VITALS.get(entityId);
		if (state == null) return null;
		if (System.currentTimeMillis() - state.lastSyncMs > STALE_MS) {
			PLAYER_VITALS.remove(entityId);
			return null;
		}
		return state;
	}

	/**
	 * A non-positive maximum yields 0; otherwise the ratio is clamped into [0, 1].
	 */
	private static float fillRatio(ShieldStatus state) {
		return state.maximum <= 0.0D ? 0.0F : Mth.m_14036_((float) (state.value / state.maximum), 0.0F, 1.0F);
	}

	/**
	 * Negatives print as 0. Values below one billion print every digit, and larger ones are handed
	 * to CompactNumberFormat.format.
	 */
	public static String formatOverheadNumber(long value) {
		long sanitized = Math.max(0L, value);
		return sanitized < 1_000_000_000L ? Long.toString(sanitized) : CompactNumberFormat.format(sanitized);
	}

	/**
	 * Draws the dark track at full size, then the fill inset by 1 pixel with a tinted bottom row.
	 * Example: width 96 at ratio 0.5 gives fillW 48, so the fill runs from x + 1 to x + 47.
	 */
	private static void drawHudBar(GuiGraphics graphics, int x, int y, int width, int height, float ratio) {
		graphics.m_280509_(x, y, x + width, y + height, 0xD0070A0D);
		int fillW = Mth.m_14045_(Math.round(width * ratio), 0, width);
		if (fillW > 0) {
			graphics.m_280509_(x + 1, y + 1, x + Math.max(1, fillW - 1), y + height - 1, 0xEFFFFFFF);
			graphics.m_280509_(x + 1, y + height - 1, x + Math.max(1, fillW - 1), y + height, 0xB0BFD6FF);
		}
	}

	/**
	 * Draws a 124-unit track centred on x = 0, then the fill inside a 1-unit border, up to 122
	 * units wide. Example: ratio 0.5 fills 61 units. The label is fitted into 120 units, starting
	 * 0.2 above the bar top.
	 */
	private static void drawPlayerBar(PoseStack pose, MultiBufferSource buffers, Font font, float y, float ratio, int fillColor, Component text, int textColor,
			@Nullable Integer textOutline) {
		Matrix4f mat = pose.m_85850_().m_252922_();
		float left = -PLAYER_BAR_WIDTH / 2.0F;
		float right = left + PLAYER_BAR_WIDTH;
		drawRect(buffers, mat, left, y, right, y + PLAYER_BAR_HEIGHT, PLAYER_Z_BAR, PLAYER_BAR_TRACK);
		drawRect(buffers, mat, left, y, right, y + 0.8F, PLAYER_Z_BAR_EDGE, PLAYER_BAR_TRACK_EDGE);
		float fillWidth = Mth.m_14036_((PLAYER_BAR_WIDTH - 2.0F) * ratio, 0.0F, PLAYER_BAR_WIDTH - 2.0F);
		if (fillWidth > 0.0F) {
			drawRect(buffers, mat, left + 1.0F, y + 1.0F, left + 1.0F + fillWidth, y + PLAYER_BAR_HEIGHT - 1.0F, PLAYER_Z_FILL, fillColor);
		}
		drawPlayerTextFit(pose, buffers, font, text, y - 0.2F, PLAYER_BAR_WIDTH - 4.0F, textColor, textOutline);
	}

	/**
	 * Draws a bold copy of the text, centred on x = 0. The scale is min(0.8, max(0.6, maxWidth /
	 * textWidth)). Example: a 100-wide text scales to 0.8; a 200-wide text scales to 0.6. Text
	 * needing less than 0.6 stays at 0.6 and can spill past the bar. A null outline selects plain
	 * drawing; otherwise outlined drawing is used.
	 */
	private static void drawPlayerTextFit(PoseStack pose, MultiBufferSource buffers, Font font, Component text, float y, float maxWidth, int textColor,
			@Nullable Integer outlineColor) {
		// 玩家血条/护盾文字使用粗体。
		Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
		// The floor of 1 keeps the fit division defined for empty text.
		int textWidth = Math.max(1, font.m_92852_(boldText));
		float fitScale = Math.min(PLAYER_BAR_TEXT_SCALE, Math.max(0.6F, maxWidth / textWidth));
		pose.m_85836_();
		pose.m_252880_(-textWidth * fitScale / 2.0F, y, PLAYER_Z_TEXT);
		pose.m_85841_(fitScale, fitScale, 1.0F);
		if (outlineColor == null) {
			font.m_272077_(boldText, 0.0F, 0.0F, textColor, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
		} else {
			font.m_168645_(boldText.m_7532_(), 0.0F, 0.0F, textColor, outlineColor, pose.m_85850_().m_252922_(), buffers, 15728880);
		}
		pose.m_85849_();
	}

	/**
	 * Splits ARGB into channels; the unsigned shift keeps alpha in 0..255 even when the top bit is
	 * set. The four vertices go around the rectangle's corners to form one quad.
	 */
	private static void drawRect(MultiBufferSource buffers, Matrix4f mat, float minX, float minY, float maxX, float maxY, float z, int color) {
		VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
		int a = color >>> 24;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		vc.m_252986_(mat, minX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
		vc.m_252986_(mat, maxX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
		vc.m_252986_(mat, maxX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
		vc.m_252986_(mat, minX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
	}

	/**
	 * The scale shrinks to fit the width, never above the requested scale and never below 0.4. The
	 * position is computed in unscaled units and then divided by the scale, because the pose is
	 * scaled. Example: text 200 wide in 96 at scale 0.58 gives 0.48, and drawX = x.
	 */
	private static void drawCenteredScaled(GuiGraphics graphics, Minecraft mc, Component text, int x, int y, int width,
			float scale, int color, boolean shadow) {
		int textWidth = mc.f_91062_.m_92852_(text);
		float targetScale = textWidth <= 0 ? scale : Math.min(scale, Math.max(0.4F, width / (float) textWidth));
		int drawX = x + (width - (int) (textWidth * targetScale)) / 2;
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85841_(targetScale, targetScale, 1.0F);
		graphics.m_280614_(mc.f_91062_, text, Math.round(drawX / targetScale), Math.round(y / targetScale), color, shadow);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Works on the rounded value with truncating division. Example: 2,500,000 gives "2" under the
	 * millions key, 12,345 gives "12" under the thousands key, and 9,999 prints as is.
	 */
	private static Component formatShieldValue(double value) {
		long rounded = Math.max(0L, Math.round(value));
		if (rounded >= 1_000_000_000L) {
			return Component.m_237110_("hud.teldavo_cultivation.personal_spirit_shield.value.million", Long.toString(rounded / 1_000_000L));
		}
		if (rounded >= 1_000_000L) {
			return Component.m_237110_("hud.teldavo_cultivation.personal_spirit_shield.value.million", Long.toString(rounded / 1_000_000L));
		}
		if (rounded >= 10_000L) {
			return Component.m_237110_("hud.teldavo_cultivation.personal_spirit_shield.value.thousand", Long.toString(rounded / 1_000L));
		}
		return Component.m_237113_(Long.toString(rounded));
	}

	/**
	 * An immutable snapshot; each sync swaps in a new object, so the value, maximum and timestamp
	 * are always read together.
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

	/**
	 * Result of overheadStatus: the short shield label and its fill ratio in [0, 1].
	 */
	public record OverheadStatus(Component text, float fillRatio) {}

	/**
	 * Same snapshot pattern as ShieldStatus, holding the clamped qi pair from the latest vitals
	 * sync.
	 */
	private static final class PlayerVitalsStatus {
		private final long currentQi;
		private final long maxQi;
		private final long lastSyncMs;

		private PlayerVitalsStatus(long currentQi, long maxQi, long lastSyncMs) {
			this.currentQi = currentQi;
			this.maxQi = maxQi;
			this.lastSyncMs = lastSyncMs;
		}
	}
}
