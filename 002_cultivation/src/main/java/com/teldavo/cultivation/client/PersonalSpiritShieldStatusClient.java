/*
 * Caches synced spirit shield and qi values per entity id on the client and draws them, as a round
 * HUD orb for the local player and as a floating panel of bars above other nearby players. The
 * sync handlers store a timestamped snapshot for each id. Every reader goes through an expiry
 * check, and a client tick sweep drops any entry older than 2.5 seconds, so bars vanish on their
 * own once syncs stop. Orb pixel geometry is computed once per orb size and reused across frames.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.util.CompactNumberFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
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
 * Client-side cache for personal spirit shield HUD status.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PersonalSpiritShieldStatusClient {
   /**
    * Lifetime of a cached entry in milliseconds; the expiry checks in hasActiveStatus,
    * onClientTick, liveStatus and livePlayerVitals compare against the same 2500.
    */
   private static final long STALE_MS = 2500L;
   /**
    * Horizontal overlap of the orb with its backdrop; renderLocalHudOrb shifts the orb 2 pixels
    * back over the backdrop edge on either side.
    */
   private static final int ORB_GAP = -2;
   private static final int ORB_SHELL = -670759933;
   private static final int ORB_TRACK = -14739179;
   private static final int ORB_FILL_OUTER = -1379073;
   private static final int ORB_FILL_INNER = -4598552;
   private static final int ORB_DHARMA_FILL_OUTER = -3661;
   private static final int ORB_DHARMA_FILL_INNER = -1853875;
   private static final int ORB_WATERLINE = 1728053247;
   private static final int ORB_FOOT_SHADE = 855638016;
   private static final int ORB_LABEL_LIGHT = -1;
   private static final int ORB_LABEL_DARK = -15459290;
   /**
    * Size the cached spans and shell were built for; -1 means nothing is cached yet, so the first
    * call always builds the geometry.
    */
   private static int cachedOrbSize = -1;
   private static int[][] cachedOrbSpans;
   private static int[][] cachedOrbShell;
   /**
    * Panel layout in overhead units before the 0.018 world scale: a 124-wide bar plus padding fits
    * inside the 132-wide panel, and a row advances 7.5 plus a 2 gap.
    */
   private static final float PLAYER_PANEL_WIDTH = 132.0F;
   private static final float PLAYER_PANEL_PADDING = 2.0F;
   private static final float PLAYER_BAR_WIDTH = 124.0F;
   private static final float PLAYER_BAR_HEIGHT = 7.5F;
   private static final float PLAYER_ROW_GAP = 2.0F;
   private static final float PLAYER_OVERHEAD_SCALE = 0.018F;
   private static final double PLAYER_OVERHEAD_Y_OFFSET = 0.82D;
   private static final float PLAYER_BAR_TEXT_SCALE = 0.8F;
   private static final int PLAYER_PANEL_BG = -1459617792;
   private static final int PLAYER_PANEL_SHADOW = 1375731712;
   private static final int PLAYER_PANEL_EDGE = 1224736767;
   private static final int PLAYER_PANEL_EDGE_DARK = 2046820352;
   private static final int PLAYER_BAR_TRACK = -938208236;
   private static final int PLAYER_BAR_TRACK_EDGE = 1342177280;
   private static final int PLAYER_SHIELD_FILL = -167772161;
   private static final int PLAYER_SHIELD_TEXT_DARK = -15656928;
   private static final int PLAYER_SHIELD_TEXT_OUTLINE = -1;
   private static final int PLAYER_QI_FILL = -12212008;
   private static final int PLAYER_HEALTH_FILL = -2074793;
   /**
    * Each panel layer gets its own depth, from shadow down to text, so overlapping quads in the
    * same plane keep a fixed stacking order.
    */
   private static final float PLAYER_Z_SHADOW = 0.0F;
   private static final float PLAYER_Z_PANEL = -0.5F;
   private static final float PLAYER_Z_EDGE = -1.0F;
   private static final float PLAYER_Z_BAR = -1.5F;
   private static final float PLAYER_Z_BAR_EDGE = -1.75F;
   private static final float PLAYER_Z_FILL = -2.0F;
   private static final float PLAYER_Z_TEXT = -2.5F;
   /**
    * Concurrent maps let the tick sweep remove entries through its iterators while other code
    * reads and writes by id.
    */
   private static final Map<Integer, PersonalSpiritShieldStatusClient.ShieldStatus> STATUSES = new ConcurrentHashMap();
   private static final Map<Integer, PersonalSpiritShieldStatusClient.PlayerVitalsStatus> PLAYER_VITALS = new ConcurrentHashMap();

   private PersonalSpiritShieldStatusClient() {
   }

   /**
    * Clamps the maximum to at least 0 and the value into [0, maximum]; a shield value of 150 with
    * a maximum of 100 is stored as 100. A non-positive id or a zero maximum removes the entry
    * instead, which is how a shield is cleared.
    */
   public static void onSync(int entityId, double shieldValue, double shieldMaximum) {
      double maximum = Math.max(0.0D, shieldMaximum);
      if (entityId <= 0 || maximum <= 0.0D) {
         STATUSES.remove(entityId);
         return;
      }

      long now = System.currentTimeMillis();
      double value = Math.min(Math.max(0.0D, shieldValue), maximum);
      STATUSES.put(entityId, new PersonalSpiritShieldStatusClient.ShieldStatus(value, maximum, now));
   }

   /**
    * An invisible or non-positive id removes the entry. Otherwise current qi is clamped to [0,
    * max], so 500 of 300 is stored as 300, and a negative max becomes 0.
    */
   public static void onPlayerVitalsSync(int entityId, boolean visible, long currentQi, long maxQi) {
      if (entityId <= 0 || !visible) {
         PLAYER_VITALS.remove(entityId);
         return;
      }

      long safeMaxQi = Math.max(0L, maxQi);
      long safeCurrentQi = Math.max(0L, Math.min(currentQi, safeMaxQi));
      PLAYER_VITALS.put(entityId, new PersonalSpiritShieldStatusClient.PlayerVitalsStatus(safeCurrentQi, safeMaxQi, System.currentTimeMillis()));
   }

   /**
    * Applies the same 2.5 second window as liveStatus but leaves a stale entry in place for the
    * tick sweep to remove.
    */
   public static boolean hasActiveStatus(int entityId) {
      PersonalSpiritShieldStatusClient.ShieldStatus status = STATUSES.get(entityId);
      return status != null && System.currentTimeMillis() - status.lastSyncMs <= 2500L;
   }

   /**
    * Returns null when no live shield exists; otherwise returns the localized short label and the
    * 0..1 fill ratio for callers that draw their own bar.
    */
   @Nullable
   public static PersonalSpiritShieldStatusClient.OverheadStatus overheadStatus(int entityId) {
      PersonalSpiritShieldStatusClient.ShieldStatus status = liveStatus(entityId);
      if (status == null) {
         return null;
      }

      Component text = Component.m_237110_(
         "hud.teldavo_cultivation.personal_spirit_shield.short",
         new Object[]{formatShieldValue(status.value)}
      );
      return new PersonalSpiritShieldStatusClient.OverheadStatus(text, fillRatio(status));
   }

   /**
    * Draws nothing for a missing player, an orb smaller than 5 pixels, or an expired status.
    */
   public static void renderLocalHudOrb(
      GuiGraphics graphics, Minecraft mc, Player player, int backdropLeft, int backdropWidth, int orbTop, int orbSize, boolean mirror
   ) {
      if (player == null || orbSize < 5) {
         return;
      }

      PersonalSpiritShieldStatusClient.ShieldStatus status = liveStatus(player.m_19879_());
      if (status == null) {
         return;
      }

      ensureOrbGeometry(orbSize);
      // Mirror places the orb to the left of the backdrop, overlapping it by 2 pixels; otherwise
      // it starts 2 pixels inside the backdrop's right edge.
      int left = mirror
         ? backdropLeft - orbSize - -2
         : backdropLeft + backdropWidth - 2;
      int top = orbTop;
      // The shell is a one-pixel outline around the circle, with offsets that may be -1 or
      // orbSize, so it frames the disc from outside.
      for (int[] px : cachedOrbShell) {
         graphics.m_280509_(left + px[0], top + px[1], left + px[0] + 1, top + px[1] + 1, -670759933);
      }

      float ratio = fillRatio(status);
      boolean dharmaBody = DharmaBodyClientEffects.isActive(player.m_19879_());
      int fillOuter = dharmaBody ? -3661 : -1379073;
      int fillInner = dharmaBody ? -1853875 : -4598552;
      // Fill rises from the bottom. With orbSize 20 and ratio 0.37, 7.4 rounds to 7 rows, so rows
      // 13 to 19 are filled; a ratio of 0 leaves firstFilled at orbSize and nothing filled.
      int filledRows = Math.round((float)orbSize * ratio);
      int firstFilled = orbSize - filledRows;
      for (int yy = 0; yy < orbSize; yy++) {
         int lo = cachedOrbSpans[yy][0];
         int hi = cachedOrbSpans[yy][1];
         if (hi <= lo) {
            continue;
         }

         int py = top + yy;
         // Every row first gets the dark track so the unfilled part of the disc still reads as a
         // circle; rows with an empty span are skipped.
         graphics.m_280509_(left + lo, py, left + hi, py + 1, -14739179);
         if (yy >= firstFilled) {
            int width = hi - lo;
            int half = width / 2;
            // Each filled row is split into two shades, with the outer shade always on the side
            // away from the backdrop. A width of 9 gives 4 outer and 5 inner pixels.
            if (mirror) {
               graphics.m_280509_(left + lo, py, left + lo + half, py + 1, fillOuter);
               graphics.m_280509_(left + lo + half, py, left + hi, py + 1, fillInner);
            } else {
               graphics.m_280509_(left + lo, py, left + lo + (width - half), py + 1, fillInner);
               graphics.m_280509_(left + lo + (width - half), py, left + hi, py + 1, fillOuter);
            }

            // A translucent line over the topmost filled row marks the fluid surface; it is drawn
            // after the fill so it tints it.
            if (yy == firstFilled) {
               graphics.m_280509_(left + lo, py, left + hi, py + 1, 1728053247);
            }

            // Shade over the bottom row, drawn only when that row is filled.
            if (yy == orbSize - 1) {
               graphics.m_280509_(left + lo, py, left + hi, py + 1, 855638016);
            }
         }
      }

      Component label = formatShieldValue(status.value);
      int naturalWidth = Math.max(1, mc.f_91062_.m_92852_(label));
      // Shrinks the label to fit within orbSize minus 3 pixels, clamped to 0.3..0.55. For orbSize
      // 20 and a 24-pixel label, 17/24 is about 0.71, so the scale becomes 0.55.
      float scale = Mth.m_14036_((float)(orbSize - 3) / (float)naturalWidth, 0.3F, 0.55F);
      float lw = naturalWidth * scale;
      Objects.requireNonNull(mc.f_91062_);
      // 9 is the font line height used to center the scaled label vertically.
      float lh = 9.0F * scale;
      int tx = Math.round((float)left + ((float)orbSize - lw) / 2.0F);
      int ty = Math.round((float)top + ((float)orbSize - lh) / 2.0F + 0.5F);
      // Once the fill reaches the centered label, dark text without shadow is used; over the dark
      // track, light text with a shadow is used.
      boolean darkText = ratio >= 0.5F;
      drawScaled(graphics, mc, label, tx, ty, scale, darkText ? -15459290 : -1, !darkText);
   }

   /**
    * Only one size is cached, so alternating between two orb sizes rebuilds the spans and shell on
    * every switch.
    */
   private static void ensureOrbGeometry(int size) {
      if (size == cachedOrbSize) {
         return;
      }

      cachedOrbSize = size;
      cachedOrbSpans = orbSpans(size);
      cachedOrbShell = shellOf(cachedOrbSpans, size, size);
   }

   /**
    * Builds a filled circle of diameter size as per-row half-open spans [lo, hi). For size 5 the
    * center is 2 and the radius 2.5. Row 0 has dy -2, so only dx in -1..1 passes, giving [1, 4). A
    * row with no pixels keeps [0, 0], which callers skip.
    */
   private static int[][] orbSpans(int size) {
      double center = (double)(size - 1) / 2.0D;
      double r = (double)size / 2.0D;
      int[][] spans = new int[size][2];

      for (int yy = 0; yy < size; yy++) {
         double dy = (double)yy - center;
         int lo = -1;
         int hi = -1;

         for (int xx = 0; xx < size; xx++) {
            double dx = (double)xx - center;
            if (!(dx * dx + dy * dy > r * r)) {
               if (lo < 0) {
                  lo = xx;
               }

               hi = xx + 1;
            }
         }

         if (lo >= 0) {
            spans[yy][0] = lo;
            spans[yy][1] = hi;
         }
      }

      return spans;
   }

   /**
    * Paints the spans into a grid padded by rim cells on every side. It then collects each empty
    * cell that touches a filled cell, so the result is a one-pixel ring outside the disc. Offsets
    * are shifted back by rim, so they can be negative.
    */
   private static int[][] shellOf(int[][] spans, int width, int height) {
      int rim = 2;
      boolean[][] meat = new boolean[height + rim * 2][width + rim * 2];

      for (int yy = 0; yy < height; yy++) {
         for (int xx = spans[yy][0]; xx < spans[yy][1]; xx++) {
            meat[yy + rim][xx + rim] = true;
         }
      }

      List<int[]> shell = new ArrayList<>();
      for (int yy = 0; yy < meat.length; yy++) {
         for (int xx = 0; xx < meat[yy].length; xx++) {
            if (!meat[yy][xx] && touchesMeat(meat, xx, yy)) {
               shell.add(new int[]{xx - rim, yy - rim});
            }
         }
      }

      return shell.toArray(new int[0][]);
   }

   /**
    * Tests the 3x3 neighbourhood, diagonals included, with bounds checks so cells on the grid
    * border don't index outside the array.
    */
   private static boolean touchesMeat(boolean[][] meat, int x, int y) {
      for (int dy = -1; dy <= 1; dy++) {
         int yy = y + dy;
         if (yy >= 0 && yy < meat.length) {
            for (int dx = -1; dx <= 1; dx++) {
               int xx = x + dx;
               if (xx >= 0 && xx < meat[yy].length && meat[yy][xx]) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Runs once per tick, at the END phase only, and removes every shield and vitals entry older
    * than 2500 ms from both maps.
    */
   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }

      long now = System.currentTimeMillis();
      Iterator<Map.Entry<Integer, PersonalSpiritShieldStatusClient.ShieldStatus>> iterator = STATUSES.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<Integer, PersonalSpiritShieldStatusClient.ShieldStatus> entry = iterator.next();
         if (now - entry.getValue().lastSyncMs > 2500L) {
            iterator.remove();
         }
      }

      Iterator<Map.Entry<Integer, PersonalSpiritShieldStatusClient.PlayerVitalsStatus>> vitalsIterator = PLAYER_VITALS.entrySet().iterator();

      while (vitalsIterator.hasNext()) {
         Map.Entry<Integer, PersonalSpiritShieldStatusClient.PlayerVitalsStatus> entry = vitalsIterator.next();
         if (now - entry.getValue().lastSyncMs > 2500L) {
            vitalsIterator.remove();
         }
      }
   }

   /**
    * Drops both cached entries for the entity's id when it leaves a level that passes the side
    * check, so its bars don't linger until expiry.
    */
   @SubscribeEvent
   public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
      if (!event.getLevel().m_5776_()) {
         return;
      }

      int entityId = event.getEntity().m_19879_();
      STATUSES.remove(entityId);
      PLAYER_VITALS.remove(entityId);
   }

   /**
    * Draws the overhead panel only for players other than the local player, and only when at least
    * one live shield or vitals entry exists.
    */
   @SubscribeEvent
   public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
      LivingEntity entity = event.getEntity();
      if (!(entity instanceof Player)) {
         return;
      }

      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || entity == mc.f_91074_ || entity.m_5833_() || entity.m_20177_(mc.f_91074_)) {
         return;
      }

      PersonalSpiritShieldStatusClient.ShieldStatus shield = liveStatus(entity.m_19879_());
      PersonalSpiritShieldStatusClient.PlayerVitalsStatus vitals = livePlayerVitals(entity.m_19879_());
      if (shield == null && vitals == null) {
         return;
      }

      double distanceSq = mc.f_91074_.m_20280_(entity);
      // Squared distance over 4096 means farther than 64 blocks, beyond which no panel is drawn.
      if (distanceSq > 4096.0D) {
         return;
      }

      PoseStack pose = event.getPoseStack();
      pose.m_85836_();
      // Anchors the panel 0.82 blocks above the entity's height, then faces it along the render
      // dispatcher's rotation.
      double yOffset = (double)entity.m_20206_() + 0.82D;
      pose.m_85837_(0.0D, yOffset, 0.0D);
      pose.m_252781_(mc.m_91290_().m_253208_());
      // Negative x and y scaling flips into screen-like units where y grows downward, so one unit
      // is 0.018 blocks and text reads upright.
      pose.m_85841_(-0.018F, -0.018F, 0.018F);
      Matrix4f mat = pose.m_85850_().m_252922_();
      MultiBufferSource buffers = event.getMultiBufferSource();
      Font font = mc.f_91062_;
      // Shield adds one bar and vitals add two, qi and health. With both, bars is 3 and the height
      // is 4 + 3*7.5 + 2*2 = 30.5.
      int bars = (shield == null ? 0 : 1) + (vitals == null ? 0 : 2);
      float panelHeight = 4.0F + (float)bars * 7.5F + (float)Math.max(0, bars - 1) * 2.0F;
      // Gives a panel 132 units wide centered on x = 0; it extends upward from y = 0 to
      // -panelHeight.
      float left = -33.0F * 2.0F;
      float right = -left;
      float top = -panelHeight;
      // Drop shadow offset by 1.2 in x and y, followed by the body, a light top edge and a dark
      // bottom edge one unit tall.
      drawRect(buffers, mat, left + 1.2F, top + 1.2F, right + 1.2F, 1.2F, 0.0F, 1375731712);
      drawRect(buffers, mat, left, top, right, 0.0F, -0.5F, -1459617792);
      drawRect(buffers, mat, left, top, right, top + 1.0F, -1.0F, 1224736767);
      drawRect(buffers, mat, left, -1.0F, right, 0.0F, -1.0F, 2046820352);
      // Rows start below the 2-unit padding and advance 9.5, the bar height plus the row gap, in
      // the same order the height was counted.
      float rowY = top + 2.0F;
      if (shield != null) {
         float ratio = fillRatio(shield);
         Component shieldText = Component.m_237110_(
            "hud.teldavo_cultivation.personal_spirit_shield.short",
            new Object[]{formatShieldValue(shield.value)}
         );
         drawPlayerBar(pose, buffers, font, rowY, ratio, -167772161, shieldText, -15656928, -1);
         rowY += 9.5F;
      }

      if (vitals != null) {
         // A max of 0 yields an empty qi bar instead of dividing by zero.
         float qiRatio = vitals.maxQi <= 0L ? 0.0F : Mth.m_14036_((float)vitals.currentQi / (float)vitals.maxQi, 0.0F, 1.0F);
         Component qiText = Component.m_237110_(
            "hud.teldavo_cultivation.npc_overhead.qi_bar",
            new Object[]{formatOverheadNumber(vitals.currentQi), formatOverheadNumber(vitals.maxQi)}
         );
         drawPlayerBar(pose, buffers, font, rowY, qiRatio, -12212008, qiText, -1, null);
         rowY += 9.5F;
         int health = Math.max(0, Math.round(entity.m_21223_()));
         // Maximum health is rounded and kept at least 1, so the health ratio never divides by
         // zero.
         int maxHealth = Math.max(1, Math.round(entity.m_21233_()));
         float healthRatio = Mth.m_14036_((float)health / (float)maxHealth, 0.0F, 1.0F);
         Component healthText = Component.m_237110_(
            "hud.teldavo_cultivation.npc_overhead.health_bar",
            new Object[]{Integer.toString(health), Integer.toString(maxHealth)}
         );
         drawPlayerBar(pose, buffers, font, rowY, healthRatio, -2074793, healthText, -1, null);
      }

      // Pops the matrix pushed above; every path past the push reaches this pop.
      pose.m_85849_();
   }

   /**
    * Returns the shield only while it is younger than 2500 ms, and removes an expired entry on the
    * spot so later lookups miss at once.
    */
   @Nullable
   private static PersonalSpiritShieldStatusClient.ShieldStatus liveStatus(int entityId) {
      PersonalSpiritShieldStatusClient.ShieldStatus status = STATUSES.get(entityId);
      if (status == null) {
         return null;
      }

      if (System.currentTimeMillis() - status.lastSyncMs > 2500L) {
         STATUSES.remove(entityId);
         return null;
      }

      return status;
   }

   @Nullable
   private static PersonalSpiritShieldStatusClient.PlayerVitalsStatus livePlayerVitals(int entityId) {
      PersonalSpiritShieldStatusClient.PlayerVitalsStatus status = PLAYER_VITALS.get(entityId);
      if (status == null) {
         return null;
      }

      if (System.currentTimeMillis() - status.lastSyncMs > 2500L) {
         PLAYER_VITALS.remove(entityId);
         return null;
      }

      return status;
   }

   /**
    * Ratio of value to maximum clamped to 0..1, or 0 when the maximum is not positive.
    */
   private static float fillRatio(PersonalSpiritShieldStatusClient.ShieldStatus status) {
      return status.maximum <= 0.0D ? 0.0F : Mth.m_14036_((float)(status.value / status.maximum), 0.0F, 1.0F);
   }

   /**
    * Values below one billion are shown in full; larger ones go through CompactNumberFormat.
    * Negative input shows as 0.
    */
   public static String formatOverheadNumber(long value) {
      long safeValue = Math.max(0L, value);
      return safeValue < 1_000_000_000L ? Long.toString(safeValue) : CompactNumberFormat.format(safeValue);
   }

   /**
    * Bars are 124 wide centered on x = 0, starting at -62. The fill is inset 1 unit on every side,
    * so a ratio of 0.5 fills 61 of the 122 inner units. A zero-width fill is skipped.
    */
   private static void drawPlayerBar(
      PoseStack pose,
      MultiBufferSource buffers,
      Font font,
      float y,
      float ratio,
      int fillColor,
      Component text,
      int textColor,
      @Nullable Integer textOutlineColor
   ) {
      Matrix4f mat = pose.m_85850_().m_252922_();
      float left = -62.0F;
      drawRect(buffers, mat, left, y, left + 124.0F, y + 7.5F, -1.5F, -938208236);
      // Thin darker strip along the top 0.8 units of the track.
      drawRect(buffers, mat, left, y, left + 124.0F, y + 0.8F, -1.75F, 1342177280);
      float fillWidth = Mth.m_14036_((124.0F - 2.0F) * ratio, 0.0F, 124.0F - 2.0F);
      if (fillWidth > 0.0F) {
         drawRect(buffers, mat, left + 1.0F, y + 1.0F, left + 1.0F + fillWidth, y + 7.5F - 1.0F, -2.0F, fillColor);
      }

      // Text starts 0.2 units above the bar top and may use up to 120 of the 124 units of width.
      drawPlayerTextFit(pose, buffers, font, text, y - 0.2F, 120.0F, textColor, textOutlineColor);
   }

   private static void drawPlayerTextFit(
      PoseStack pose, MultiBufferSource buffers, Font font, Component text, float centerY, float maxWidthUnits, int textColor, @Nullable Integer outlineColor
   ) {
      // Bolds a copy of the text, then scales it to fit the width, clamped to 0.6..0.8. A 100-wide
      // string gets 0.8; a 180-wide string gets 120/180, about 0.67.
      Component styledText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
      int rawWidth = Math.max(1, font.m_92852_(styledText));
      float fittedScale = Math.min(0.8F, Math.max(0.6F, maxWidthUnits / (float)rawWidth));
      pose.m_85836_();
      // Shifts left by half the scaled width to center the text on x = 0, and sets the text depth
      // in front of the fill layer.
      pose.m_252880_(-((float)rawWidth) * fittedScale / 2.0F, centerY, -2.5F);
      pose.m_85841_(fittedScale, fittedScale, 1.0F);
      // Without an outline colour the plain batched draw is used; otherwise the outlined draw path
      // takes both colours.
      if (outlineColor == null) {
         font.m_272077_(styledText, 0.0F, 0.0F, textColor, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
      } else {
         font.m_168645_(styledText.m_7532_(), 0.0F, 0.0F, textColor, outlineColor, pose.m_85850_().m_252922_(), buffers, 15728880);
      }
      pose.m_85849_();
   }

   /**
    * Unpacks an ARGB int and emits one quad with four vertices at a fixed depth. The unsigned
    * shift keeps alpha in 0..255 for colours whose top bit is set.
    */
   private static void drawRect(MultiBufferSource buffers, Matrix4f mat, float minX, float minY, float maxX, float maxY, float z, int color) {
      VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
      int a = color >>> 24;
      int r = color >> 16 & 0xFF;
      int g = color >> 8 & 0xFF;
      int b = color & 0xFF;
      vc.m_252986_(mat, minX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
      vc.m_252986_(mat, maxX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
      vc.m_252986_(mat, maxX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
      vc.m_252986_(mat, minX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
   }

   /**
    * Divides the target position by the scale before drawing inside the scaled pose, so the text
    * lands at x, y on screen. At scale 0.5, x = 100 is drawn at 200.
    */
   private static void drawScaled(GuiGraphics graphics, Minecraft mc, Component text, int x, int y, float scale, int color, boolean shadow) {
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_85841_(scale, scale, 1.0F);
      graphics.m_280614_(
         mc.f_91062_, text, Math.round((float)x / scale), Math.round((float)y / scale), color, shadow
      );
      graphics.m_280168_().m_85849_();
   }

   /**
    * Rounds to a non-negative whole number. Values of at least one million are shown in whole
    * millions, values from 10,000 in whole thousands, and smaller ones exactly; 12,345 becomes the
    * thousand form with 12.
    */
   private static Component formatShieldValue(double value) {
      long rounded = Math.max(0L, Math.round(value));
      if (rounded >= 1_000_000_000L) {
         return Component.m_237110_(
            "hud.teldavo_cultivation.personal_spirit_shield.value.million",
            new Object[]{Long.toString(rounded / 1_000_000L)}
         );
      }

      if (rounded >= 1_000_000L) {
         return Component.m_237110_(
            "hud.teldavo_cultivation.personal_spirit_shield.value.million",
            new Object[]{Long.toString(rounded / 1_000_000L)}
         );
      }

      return rounded >= 10_000L
         ? Component.m_237110_(
            "hud.teldavo_cultivation.personal_spirit_shield.value.thousand",
            new Object[]{Long.toString(rounded / 1_000L)}
         )
         : Component.m_237113_(Long.toString(rounded));
   }

   /**
    * Label and fill ratio that overheadStatus hands to callers drawing their own shield bar.
    */
   public record OverheadStatus(Component text, float fillRatio) {
   }

   /**
    * Immutable snapshot of a player's qi as last synced, already clamped to current in [0, max].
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

   /**
    * Immutable shield snapshot; onSync guarantees 0 <= value <= maximum and maximum > 0.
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
}
