/*
 * Turns a slain living entity into a kill value and a realm label. snapshot screens out
 * client-side calls and NPCs that do not qualify, then asks forRealm for a price based on the
 * realm: the qi layer, the shared cultivation cap, or tribulations. label builds the display text
 * from the realm and stage.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.tianji.TianjiNpc;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class KillRealmValue {

    /** Qi refining is worth 100 per layer, with the layer capped at 13. */
    public static final long QI_REFINING_LAYER_CAP = 13;
    /** Value added per recorded Loose Immortal tribulation. */
    public static final long LOOSE_IMMORTAL_PER_TRIBULATION = 1_000L;
    /**
     * Upper bound on the tribulations forRealm counts for a Loose Immortal, so at most 81,000 is
     * added to the bar.
     */
    public static final int MAX_TRIBULATIONS = 81;

    /**
     * Pairs a kill value with its label; a value of zero or below means the kill does not qualify.
     */
    public record Snapshot(long value, Component realmLabel) {
        public static final Snapshot NONE = new Snapshot(0L, Component.m_237119_());

        public boolean eligible() {
            return value > 0L;
        }
    }

    private KillRealmValue() {
    }

    /** Returns no value on the client, for non-cultivators, summons, heart demon trials, Tianji envoys, or mortals. */
    public static Snapshot snapshot(@Nullable LivingEntity victim) {
        if (victim == null || victim.m_9236_().f_46443_) return Snapshot.NONE;
        if (!(victim instanceof WanderingCultivatorEntity npc) || victim instanceof OwnedSummon
                || npc.isManufacturedSummon() || npc.isHeartDemonTrial()
                || TianjiNpc.isEnvoy(npc)) return Snapshot.NONE;
        long value = forRealm(npc.getRealm(), npc.getSubStage(), npc.qiLayer(),
                npc.getLooseImmortalTribulations());
        // A non-positive value returns the shared NONE instance rather than a labelled zero.
        return value <= 0L ? Snapshot.NONE : new Snapshot(value,
                label(npc.realmDisplayName(), npc.stageDisplayName()));
    }

    public static long forRealm(@Nullable Realm realm, @Nullable SubStage subStage,
                                long qiLayer, int tribulations) {
        if (realm == null || realm == Realm.MORTAL) return 0L;
        SubStage stage = subStage == null ? SubStage.EARLY : subStage;
        // Qi Refining ignores the sub-stage. Layer 20 gives 13 × 100 = 1,300, and layer 0 or below
        // gives 1 × 100 = 100.
        if (realm == Realm.QI_REFINING) return Math.max(1L, Math.min(QI_REFINING_LAYER_CAP, qiLayer)) * 100L;
        // Other realms use the progression cap for a mortal-body physique, so the victim's own
        // physique never changes the value.
        long bar = CultivationProgressionRules.maxCultivation(realm, stage, Physique.MORTAL_BODY);
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Tribulations are clamped to 1..81, so 0 recorded adds 1,000 and 100 recorded adds
            // 81,000 on top of the bar.
            int counted = Math.max(1, Math.min(MAX_TRIBULATIONS, tribulations));
            return bar + counted * LOOSE_IMMORTAL_PER_TRIBULATION;
        }
        return Math.max(0L, bar);
    }

    private static Component label(Component realm, Component stage) {
        Component safeRealm = realm == null ? Component.m_237119_() : realm;
        // A null stage, or one whose text is empty, leaves only the realm in the label.
        if (stage == null || stage.getString().isEmpty()) return safeRealm.m_6881_();
        return safeRealm.m_6881_().m_7220_(stage);
    }
}
