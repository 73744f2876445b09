/*
 * Charges qi upkeep to domain owners and keeps an owner from sustaining a permafrost domain and a
 * myriad blood reversion at the same time. Payment works only for players, through the cultivation
 * capability, and for wandering cultivators, through their own qi. When one domain kind is
 * admitted, the owner's domain of the other kind is finished as REPLACED. reconcileLoaded applies
 * the same exclusion when both already exist, keeping the newer one.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Handles post-activation qi upkeep and mixed-domain replacement.
 */
public final class SustainedDomainCoordinator {
    private SustainedDomainCoordinator() {
    }

    /** Payments are all-or-nothing. */
    public static boolean payExactUpkeep(@Nullable LivingEntity owner, long amount) {
        if (owner == null || amount <= 0L) {
            return amount <= 0L;
        }
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Sync is sent only after a successful deduction, so a failed payment leaves the
            // client view unchanged.
            if (data == null || !data.consumeQi(amount)) {
                return false;
            }
            CapabilityEvents.syncToClient(player);
            return true;
        }
        if (owner instanceof WanderingCultivatorEntity cultivator) {
            // Checked before deducting, since deductQi itself is not shown to refuse a shortfall.
            if (cultivator.getCurrentQi() < amount) {
                return false;
            }
            cultivator.deductQi(amount);
            cultivator.syncCombatQiNow();
            return true;
        }
        // Entities that are neither players nor wandering cultivators can never pay a positive
        // upkeep.
        return false;
    }

    /** True while the owner sustains either conflicting domain. */
    public static boolean blocksNaturalQiRecovery(@Nullable Entity owner) {
        if (owner == null) {
            return false;
        }
        // Queries both handlers by the owner entity; having either domain active is enough.
        return PermafrostDomainHandler.activeDomain(owner) != null
                || Blood03DomainHandler.activeMyriad(owner) != null;
    }

    public static void onPermafrostAdmitted(@Nullable PermafrostDomainEntity admitted) {
        // A null admitted domain becomes a null owner id, which is passed on to the handler lookup
        // unchanged.
        UUID ownerId = admitted == null ? null : admitted.ownerUuid();
        MyriadBloodReversionEntity blood = Blood03DomainHandler.activeMyriad(ownerId);
        if (blood != null) {
            Blood03DomainHandler.finishMyriad(blood, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        }
    }

    public static void onMyriadAdmitted(@Nullable MyriadBloodReversionEntity admitted) {
        UUID ownerId = admitted == null ? null : admitted.ownerUuid();
        PermafrostDomainEntity ice = PermafrostDomainHandler.activeDomain(ownerId);
        if (ice != null) {
            PermafrostDomainHandler.finish(ice, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
    }

    /** Newest active generation wins; the entity UUID breaks ties. */
    public static void reconcileLoaded(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        PermafrostDomainEntity ice = PermafrostDomainHandler.activeDomain(ownerId);
        MyriadBloodReversionEntity blood = Blood03DomainHandler.activeMyriad(ownerId);
        if (ice == null || blood == null) {
            return;
        }
        // A positive order means the permafrost domain is newer: ice at generation 7 against blood
        // at 5 finishes the blood domain.
        int order = Long.compare(ice.generation(), blood.generation());
        if (order == 0) {
            // On equal generations, the permafrost domain survives only if its entity UUID
            // compares greater.
            order = ice.m_20148_().compareTo(blood.m_20148_());
        }
        if (order > 0) {
            Blood03DomainHandler.finishMyriad(blood, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        } else {
            PermafrostDomainHandler.finish(ice, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
    }
}
