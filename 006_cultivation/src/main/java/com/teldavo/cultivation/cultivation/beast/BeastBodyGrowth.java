/*
 * Turns a beast-bloodline player's growth stage into a height multiplier relative to the stage-9
 * body. The two serpentine lineages take their stage from QingqiuFoxRules.tails on the realm,
 * SHIYUAN_GUYAN takes it from ShiyuanGrowth, and any other bloodline gets 0.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.client.ClientRaceFormCache;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import net.minecraft.world.entity.player.Player;

public final class BeastBodyGrowth {
  private BeastBodyGrowth() {}
  private static boolean serpentine(String lineage) {
    return "qinglong".equals(lineage) || "baishe".equals(lineage);
  }

  public static int stage(CultivationData data) {
    if (serpentine(data.getBloodlineId())) return QingqiuFoxRules.tails(data.getRealm());
    return data.getBloodline() == BeastLineage.SHIYUAN_GUYAN
        ? ShiyuanGrowth.stage(data.getRealm(), data.getQiLayer()) : 0;
  }

  public static int safeStage(String lineage, int stage) {
    // Serpentine stages are clamped to 1–9, so 12 becomes 9 and 0 becomes 1.
    return serpentine(lineage) ? Math.max(1, Math.min(9, stage)) : ShiyuanGrowth.safeStage(stage);
  }

  /** 兽身阶段相对九阶体型的高度倍率；白蛇人形时为 1。 */
  public static float scale(Player player, BeastLineage lineage) {
    // When this flag is set, a client race-form cache entry with a matching bloodline wins over
    // the capability data.
    if (player.m_9236_().f_46443_) {
      ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(player.m_20148_());
      if (entry != null && lineage.id().equals(entry.bloodlineId())) {
        if (lineage == BeastLineage.BAISHE && entry.humanForm()) return 1.0F;
        return relativeHeight(entry.growthStage());
      }
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    // With no data or a different bloodline, the result is the stage-1 ratio rather than full
    // size.
    if (data == null || data.getBloodline() != lineage) return relativeHeight(1);
    if (lineage == BeastLineage.BAISHE && data.isHumanForm()) return 1.0F;
    return relativeHeight(stage(data));
  }

  private static float relativeHeight(int stage) {
    // Stage 9 gives exactly 1.0, and lower stages give their fraction of the stage-9 height.
    return QingqiuBodySize.height(stage) / QingqiuBodySize.height(9);
  }
}
