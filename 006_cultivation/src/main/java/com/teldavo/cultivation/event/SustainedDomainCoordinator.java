/*
 * Coordinates the three sustained techniques one owner can hold: permafrost domain, myriad blood
 * reversion and the Zhen Yue ward. Admitting one ends the others, and the class also pays their
 * upkeep from whichever qi store the owner has. Each admit hook looks up the owner's other active
 * entities by UUID and finishes them with reason REPLACED, while reconcileLoaded settles conflicts
 * among already-loaded entities. payExactUpkeep tries a maid state, then a player capability, then
 * a wandering cultivator, and fails for any other owner.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.hantian.HantianLastStand;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Keeps an owner's sustained domains (permafrost, myriad blood reversion, Zhen Yue ward) mutually exclusive. */
public final class SustainedDomainCoordinator {
    private SustainedDomainCoordinator() {}

    /**
     * Pays the exact upkeep from the owner's qi, all or nothing. Fails while the Hantian last
     * stand is active; a non-positive amount always succeeds.
     */
    public static boolean payExactUpkeep(@Nullable LivingEntity owner, long amount) {
        // A null owner succeeds only for a non-positive amount: null with 0 returns true, and null
        // with 5 returns false.
        if (owner == null || amount <= 0L) {
            return amount <= 0L;
        }
        if (HantianLastStand.active(owner)) {
            return false;
        }
        // The maid lookup runs first, so a maid owner is charged from its own data with no client
        // sync here.
        MaidCultivationState maidState = MaidCultivationAccess.find(owner);
        if (maidState != null) {
            return maidState.data().consumeQi(amount);
        }
        if (owner instanceof ServerPlayer player) {
            // A missing capability counts as failure. A successful charge is then synced to the
            // client.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || !data.consumeQi(amount)) {
                return false;
            }
            CapabilityEvents.syncToClient(player);
            return true;
        }
        if (owner instanceof WanderingCultivatorEntity npc) {
            // Checked before deducting so the NPC is never charged partially: 30 qi against 50
            // returns false and leaves 30.
            if (npc.getCurrentQi() < amount) {
                return false;
            }
            npc.deductQi(amount);
            npc.syncCombatQiNow();
            return true;
        }
        // Any other entity type cannot pay.
        return false;
    }

    /** True while the owner holds an active permafrost or myriad blood domain. */
    public static boolean blocksNaturalQiRecovery(@Nullable Entity owner) {
        if (owner == null) {
            return false;
        }
        return PermafrostDomainHandler.activeDomain(owner) != null
            || Blood03DomainHandler.activeMyriad(owner) != null;
    }

    /** Admitting a permafrost domain ends the owner's ward and myriad blood domain. */
    public static void onPermafrostAdmitted(@Nullable PermafrostDomainEntity admitted) {
        // A null admitted domain passes a null owner id on to the lookups instead of returning
        // early.
        UUID ownerId = admitted == null ? null : admitted.ownerUuid();
        ZhenYueJinZhangHandler.finish(ZhenYueJinZhangHandler.active(ownerId));
        MyriadBloodReversionEntity blood = Blood03DomainHandler.activeMyriad(ownerId);
        if (blood != null) {
            Blood03DomainHandler.finishMyriad(blood, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        }
    }

    /**
     * Ends the owner's permafrost and myriad blood domains, each only if present. The admitted
     * ward itself is not null-checked.
     */
    public static void onWardAdmitted(ZhenYueJinZhangEntity admitted) {
        UUID owner = admitted.ownerUuid();
        PermafrostDomainEntity ice = PermafrostDomainHandler.activeDomain(owner);
        if (ice != null) {
            PermafrostDomainHandler.finish(ice, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
        MyriadBloodReversionEntity blood = Blood03DomainHandler.activeMyriad(owner);
        if (blood != null) {
            Blood03DomainHandler.finishMyriad(blood, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        }
    }

    public static void onMyriadAdmitted(@Nullable MyriadBloodReversionEntity admitted) {
        if (admitted != null) {
            // The ward finish runs only for a non-null entity, but the permafrost lookup below
            // still runs with a possibly null owner id.
            ZhenYueJinZhangHandler.finish(ZhenYueJinZhangHandler.active(admitted.ownerUuid()));
        }
        UUID ownerId = admitted == null ? null : admitted.ownerUuid();
        PermafrostDomainEntity ice = PermafrostDomainHandler.activeDomain(ownerId);
        if (ice != null) {
            PermafrostDomainHandler.finish(ice, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
    }

    /**
     * Resolves conflicting loaded domains of one owner: the ward yields to either domain, and
     * between permafrost and myriad blood the higher generation (then UUID) stays.
     */
    public static void reconcileLoaded(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        PermafrostDomainEntity ice = PermafrostDomainHandler.activeDomain(ownerId);
        MyriadBloodReversionEntity blood = Blood03DomainHandler.activeMyriad(ownerId);
        if (ice != null || blood != null) {
            // The ward never survives alongside either domain, even when only one of them is
            // loaded.
            ZhenYueJinZhangHandler.finish(ZhenYueJinZhangHandler.active(ownerId));
        }
        if (ice == null || blood == null) {
            return;
        }
        // The higher generation wins. Ice generation 4 against blood 3 gives order 1 and ends the
        // blood domain. On a generation tie, the entity with the larger UUID keeps its domain. An
        // order of zero or less ends the permafrost.
        int order = Long.compare(ice.generation(), blood.generation());
        if (order == 0) {
            order = ice.m_20148_().compareTo(blood.m_20148_());
        }
        if (order > 0) {
            Blood03DomainHandler.finishMyriad(blood, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        } else {
            PermafrostDomainHandler.finish(ice, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
    }
}
