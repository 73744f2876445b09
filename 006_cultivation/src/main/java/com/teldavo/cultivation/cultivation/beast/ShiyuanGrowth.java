/*
 * Maps a cultivation realm and qi layer count to a Shiyuan growth stage from 0 to 3, and looks
 * these up for players and wandering cultivators.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ShiyuanGrowth {
    private ShiyuanGrowth() {}
    public static int stage(Realm realm, long qiLayers) {
        if (realm == null) return 0;
        if (realm == Realm.LOOSE_IMMORTAL) return 3;
        // Qi refining is ranked by Tianji score, so enough qi layers reach the stages that later
        // realms give; below those thresholds, 14 or more layers give stage 1.
        if (realm == Realm.QI_REFINING) {
            double score = TianjiCultivationRank.score(realm, 0, qiLayers);
            if (score >= TianjiCultivationRank.score(Realm.MAHAYANA, 0, 0L)) return 3;
            if (score >= TianjiCultivationRank.score(Realm.NASCENT_SOUL, 0, 0L)) return 2;
            return qiLayers >= 14 ? 1 : 0;
        }
        // Other realms go by major rank, e.g. rank 5 gives 2 and rank 1 gives 0.
        return realm.majorRank() >= 8 ? 3 : realm.majorRank() >= 4 ? 2 : realm.majorRank() >= 2 ? 1 : 0;
    }
    public static int stage(LivingEntity entity) {
        // Players count only with the Shiyuan bloodline, while wandering cultivators are staged
        // with no bloodline check.
        if (entity instanceof Player player) return CultivationCapability.get(player).map(d -> d.getBloodline() == BeastLineage.SHIYUAN_GUYAN ? stage(d.getRealm(), d.getQiLayer()) : 0).orElse(0);
        return entity instanceof WanderingCultivatorEntity npc ? stage(npc.getRealm(), npc.qiLayer()) : 0;
    }
    /** Clamps a stage id to the valid 0..3 range. */
    public static int safeStage(int stage) { return Math.max(0, Math.min(3, stage)); }
}
