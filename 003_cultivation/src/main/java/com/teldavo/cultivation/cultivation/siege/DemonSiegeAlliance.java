/*
 * Marks siege army members with their unit's leader and battle ids, and decides whether entities,
 * or the projectiles and summons they leave behind, belong to a live siege army. ownerUnit maps an
 * entity to its ruling actor and accepts that actor's stamp only while it still matches the unit
 * record in DemonSiegeData, so stamp must run before an actor is recognised. Carriers get an
 * ORIGIN snapshot through captureCarrier or writeOrigin, and authenticOrigin later checks that
 * snapshot against current siege data. isFriendly requires both sides to pass one of these checks.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.CombatAttackerResolver;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class DemonSiegeAlliance {
    private static final String MEMBER = "teldavo_cultivation:SiegeMember";
    private static final String ORIGIN = "SiegeOrigin";
    private DemonSiegeAlliance() {}

    public static void stamp(WanderingCultivatorEntity entity, DemonSiegeData.Unit unit) {
        // Does nothing unless the entity's UUID equals the unit's id, so a unit can only stamp the
        // entity it describes.
        if (entity.m_9236_().f_46443_ || !entity.m_20148_().equals(unit.id)) return;
        CompoundTag tag = new CompoundTag(); tag.m_128362_("Leader",unit.leaderId); tag.m_128362_("Battle",unit.battleId);
        entity.getPersistentData().m_128365_(MEMBER,tag);
    }

    public static void clear(Entity entity) { entity.getPersistentData().m_128473_(MEMBER); }

    public static boolean isFriendly(@Nullable Entity first, @Nullable Entity second) {
        // Entities whose levels report different servers are never friendly.
        if (first == null || second == null || first.m_9236_().f_46443_ || first.m_9236_().m_7654_() != second.m_9236_().m_7654_()) return false;
        return isArmySource(first) && isArmySource(second);
    }
    private static boolean isArmySource(Entity entity) {
        if (ownerUnit(entity)!=null) return true;
        // Only non-living carriers (projectiles etc.) or owned summons may fall back to a stored origin
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity instanceof LivingEntity && !(entity instanceof OwnedSummon)) return false;
        // A carrier that resolves to some other living actor is judged only by that actor, which
        // ownerUnit has already rejected, so its stored origin is ignored.
        LivingEntity source = CombatAttackerResolver.resolve(level, entity);
        if (source != null && source != entity) return false;
        return authenticOrigin(entity.getPersistentData().m_128469_(ORIGIN), level);
    }

    public static void captureCarrier(Entity entity) {
        // The first captured origin is kept; later captures never overwrite it.
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.getPersistentData().m_128441_(ORIGIN)) return;
        LivingEntity actor = CombatAttackerResolver.resolve(level, entity);
        if (actor != null && actor != entity) writeOrigin(entity.getPersistentData(), actor);
    }

    @Nullable public static DemonSiegeData.Unit ownerUnit(@Nullable Entity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) return null;
        // Living entities resolve through summon ownership, while non-living ones resolve to their
        // attacker, so an owned summon is judged by its ruling owner's stamp.
        LivingEntity actor = target instanceof LivingEntity living ? SummonOwnerRules.rulingActor(living, level) : CombatAttackerResolver.resolve(level, target);
        if (actor == null || !actor.getPersistentData().m_128441_(MEMBER)) return null;
        CompoundTag tag = actor.getPersistentData().m_128469_(MEMBER);
        DemonSiegeData.Unit unit = DemonSiegeData.get(level.m_7654_()).units.get(actor.m_20148_());
        // A stale stamp fails here: if the unit record now holds a new battle id, the stamp's
        // older Battle value no longer matches and null is returned.
        return unit != null && tag.m_128403_("Leader") && tag.m_128403_("Battle")
                && unit.leaderId.equals(tag.m_128342_("Leader")) && unit.battleId.equals(tag.m_128342_("Battle")) ? unit : null;
    }


    public static void writeOrigin(CompoundTag lease, @Nullable Entity owner) {
        // When the owner has no valid unit, nothing is written and any earlier ORIGIN in the lease
        // stays.
        DemonSiegeData.Unit unit = ownerUnit(owner); if (unit==null) return;
        CompoundTag snapshot=new CompoundTag(); snapshot.m_128362_("Member",unit.id); snapshot.m_128362_("Leader",unit.leaderId); snapshot.m_128362_("Battle",unit.battleId);
        lease.m_128365_(ORIGIN,snapshot);
    }
    public static boolean isFriendlyOrigin(CompoundTag lease, Entity target) {
        // The target itself must currently resolve to a valid unit before the lease's origin is
        // checked at all.
        if (!(target.m_9236_() instanceof ServerLevel level) || ownerUnit(target)==null) return false;
        return authenticOrigin(lease.m_128469_(ORIGIN), level);
    }
    private static boolean authenticOrigin(CompoundTag snapshot,ServerLevel level) {
        if (!snapshot.m_128403_("Member") || !snapshot.m_128403_("Leader") || !snapshot.m_128403_("Battle")) return false;
        DemonSiegeData data=DemonSiegeData.get(level.m_7654_()); DemonSiegeData.Unit unit=data.units.get(snapshot.m_128342_("Member"));
        if (unit != null) {
            if (!unit.leaderId.equals(snapshot.m_128342_("Leader"))) return false;
            if (unit.battleId.equals(snapshot.m_128342_("Battle"))) return true;
            // A battle mismatch is still accepted for a self-led commander whose campaign has max
            // set, is not ENDED, and whose battle id matches the unit's current battle.
            DemonSiegeData.Campaign campaign = data.campaigns.get(unit.leaderId);
            return unit.role == DemonSiegeData.Role.COMMANDER && unit.id.equals(unit.leaderId) && campaign != null && campaign.max
                    && campaign.phase != DemonSiegeData.Phase.ENDED && campaign.battleId.equals(unit.battleId);
        }
        // The member is gone; the origin stays valid while its leader's campaign keeps the same battle
        DemonSiegeData.Campaign campaign = data.campaigns.get(snapshot.m_128342_("Leader"));
        return campaign != null && campaign.battleId.equals(snapshot.m_128342_("Battle"));
    }
}
