/*
 * Reads cultivation facts about any living entity, so callers need not tell players, maids and
 * cultivator NPCs apart. Most methods first try data, which uses the player capability for players
 * and maid state otherwise. They fall back to CultivatorLike fields when no data exists.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class CompanionActors {
    private CompanionActors() {
    }

    /**
     * Null when a player lacks the capability, or when a non-player has no maid cultivation state.
     */
    @Nullable
    public static CultivationData data(LivingEntity actor) {
        if (actor instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(actor);
        return maid == null ? null : maid.data();
    }

    /**
     * Entities with neither data nor CultivatorLike count as MORTAL, so this method never returns
     * null.
     */
    public static Realm realm(LivingEntity actor) {
        CultivationData data = data(actor);
        return data != null ? data.getRealm()
                : actor instanceof CultivatorLike npc ? npc.getRealm() : Realm.MORTAL;
    }

    public static boolean humanoid(LivingEntity actor) {
        CultivationData data = data(actor);
        return data != null ? data.isHumanForm()
                : actor instanceof CultivatorLike npc && npc.humanForm();
    }

    /**
     * Anything with cultivation data qualifies, players included; CultivatorLike NPCs qualify only
     * when not a manufactured summon.
     */
    public static boolean supported(LivingEntity actor) {
        return data(actor) != null || actor instanceof CultivatorLike npc && !npc.isManufacturedSummon();
    }

    /**
     * A blank custom name is ignored in favour of the NPC's cultivator name or the entity's own
     * name.
     */
    public static Component name(LivingEntity actor) {
        CultivationData data = data(actor);
        if (data != null && !data.getCustomName().isBlank()) {
            return Component.m_237113_(data.getCustomName());
        }
        return actor instanceof CultivatorLike npc
                ? npc.getCultivatorName()
                : actor.m_7755_();
    }

    public static String kind(LivingEntity actor) {
        return actor instanceof Player ? "player"
                : MaidCultivationAccess.find(actor) != null ? "maid" : "npc";
    }
}
