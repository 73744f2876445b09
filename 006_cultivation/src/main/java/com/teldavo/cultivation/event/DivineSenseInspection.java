/*
 * Builds the chat lines shown when a divine-sense inspection targets a living entity. describe
 * chooses a data source: player capability data, replaced by maid cultivation data when an adapter
 * is found, or else the entity's own CultivatorLike values. base then adds the name/realm line and
 * the vitals line, and ancestry appends race, bloodline, origin, spirit root and physique lines as
 * the race allows. An entity with no data that is not a cultivator gets a single "ordinary" line.
 * All text comes from translation keys under one shared prefix.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DivineSenseInspection {
    private DivineSenseInspection() {}

    /**
     * Prepends the divine_sense key prefix, so text("vitals", ...) resolves to
     * hud.teldavo_cultivation.divine_sense.vitals with the given arguments filled in.
     */
    private static Component text(String key, Object... arguments) {
        return Component.m_237110_("hud.teldavo_cultivation.divine_sense." + key, arguments);
    }

    public static List<Component> describe(LivingEntity entity) {
        CultivationData data = entity instanceof ServerPlayer player
                ? CultivationCapability.get(player).orElse(null)
                : null;
        // Maid cultivation data takes precedence over player capability data
        MaidCultivationState adapter = MaidCultivationAccess.find(entity);
        if (adapter != null) data = adapter.data();
        // An entity with no data source that is not a CultivatorLike shows only its name and
        // health, so the CultivatorLike casts below run only for cultivators.
        if (data == null && !(entity instanceof CultivatorLike)) {
            return List.of(text("ordinary", entity.m_5446_(), health(entity)));
        }
        ArrayList<Component> lines = data != null
                ? base(entity, data.realmDisplayName(), data.getCurrentQi(), data.getMaxQi())
                : base(entity, ((CultivatorLike) entity).realmDisplayName(),
                        ((CultivatorLike) entity).currentQi(), ((CultivatorLike) entity).maxQi());
        if (data != null) {
            ancestry(lines, data.getRace(), data.getRealm(), data.getBloodline(), data.getWuBloodline(),
                    data.getInnateOrigin(), data.getSpiritRoot(), data.getPhysique(), data.bloodlineShare());
            // Identity is shown only for players, not for maids, even though maids also carry
            // CultivationData.
            if (entity instanceof ServerPlayer) {
                lines.add(text("identity", Component.m_237115_(Identity.byId(data.getIdentityId()).translationKey())));
            }
        } else {
            CultivatorLike cultivator = (CultivatorLike) entity;
            // Only wandering cultivators supply a Wu bloodline and innate origin; other
            // cultivators pass null, which ancestry renders as the unknown text where the race
            // needs them.
            WanderingCultivatorEntity wandering = entity instanceof WanderingCultivatorEntity value ? value : null;
            ancestry(lines, cultivator.race(), cultivator.getRealm(), cultivator.bloodline(),
                    wandering == null ? null : wandering.getWuBloodline(),
                    wandering == null ? null : wandering.getInnateOrigin(),
                    cultivator.getSpiritRoot(), cultivator.getPhysique(), cultivator.race().bloodlineShare());
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(lines);
    }

    /**
     * Returns a mutable list so that describe and ancestry can append lines after these two.
     */
    private static ArrayList<Component> base(LivingEntity entity, Component realm, long qi, long maxQi) {
        return new ArrayList<>(List.of(
                text("name_realm", entity.m_5446_(), realm),
                text("vitals", health(entity), qi, maxQi)));
    }

    private static void ancestry(List<Component> target, Race race, Realm realm, BeastLineage beast,
                                 WuBloodline wu, InnateOrigin origin, SpiritRoot root,
                                 Physique physique, double share) {
        // Humans have no bloodline, Wu use their Wu bloodline, and every other race uses the beast
        // lineage named for the current realm; a missing value shows as unknown.
        Component bloodline = race == Race.HUMAN ? text("none")
                : race == Race.WU
                ? (wu == null ? text("unknown") : wu.displayName())
                : (beast == null ? text("unknown") : beast.bloodlineName(realm));
        // Half-demons also show their bloodline share as a whole percent; for example, a share of
        // 0.25 formats as "25".
        if (race == Race.HALF_DEMON && beast != null) {
            bloodline = text("blood_share", bloodline,
                    String.format(Locale.ROOT, "%.0f", share * 100.0));
        }
        target.add(text("race_blood", Component.m_237115_(race.translationKey()), bloodline));
        if (race.hasInnateOrigin()) target.add(text("origin", origin == null ? text("unknown") : origin.displayName()));
        if (race.hasSpiritRoot()) target.add(text("root", AptitudePresentation.root(root)));
        // Physique is listed for humans only, while the origin and root lines follow the race's
        // own flags.
        if (race == Race.HUMAN) target.add(text("physique", AptitudePresentation.physique(physique)));
    }

    /**
     * Formats current over maximum health rounded to whole numbers; for example, 17.6 of 20 gives
     * "18/20". Trial bosses report their own maximum, and all other entities go through
     * effectiveMaxHealth.
     */
    private static String health(LivingEntity entity) {
        float max = entity instanceof GoldenCoreTrialBossEntity boss
                ? boss.trialMaxHealth()
                : WanderingCultivatorEntity.effectiveMaxHealth(entity);
        return String.format(Locale.ROOT, "%.0f/%.0f", entity.m_21223_(), max);
    }
}
