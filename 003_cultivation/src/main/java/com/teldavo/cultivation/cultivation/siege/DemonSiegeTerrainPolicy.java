/*
 * Stops active siege units, and spell entities cast under siege protection, from changing terrain
 * while their campaign's shield is up. suppresses decides for each source entity. join tags
 * projectiles fired by such units, grief denies their mob griefing, and explosion empties the
 * block list of their blasts. A tagged cast passes suppresses at once, so it stays protected even
 * if the campaign checks would later fail.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.MeteorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps active siege units and their protected casts from griefing or blasting
 *  terrain while the campaign's siege shield is active. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeTerrainPolicy {
    /**
     * Boolean flag in the entity's Forge persistent data, set by protectCast and read by
     * castProtected.
     */
    private static final String PROTECTED_CAST = "teldavo_cultivation:SiegeNoTerrain";

    private DemonSiegeTerrainPolicy() {}

    public static boolean suppresses(ServerLevel level, Entity source) {
        if (source == null) return false;
        if (castProtected(source)) return true;
        // Projectiles are judged by their owner, so a shot from a siege unit counts as that unit.
        if (source instanceof Projectile projectile && projectile.m_19749_() != null)
            source = projectile.m_19749_();
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        DemonSiegeData.Unit unit = data.units.get(source.m_20148_());
        // Unknown or retreating units get no protection.
        if (unit == null || unit.retreat) return false;
        DemonSiegeData.Campaign campaign = data.campaigns.get(unit.leaderId);
        // All must hold: the unit belongs to the campaign's current battle, the campaign's target
        // names this level's dimension, and the breach shield is still active.
        return campaign != null && campaign.active() && campaign.battleId.equals(unit.battleId)
                && campaign.target.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && DemonSiegeBreach.hasActiveShield(level, campaign);
    }

    /** Marks the entity as a protected cast and tells terrain-breaking spell entities to preserve terrain. */
    public static void protectCast(Entity entity) {
        entity.getPersistentData().m_128379_(PROTECTED_CAST, true);
        if (entity instanceof HeavenPiercingConeEntity cone) cone.setPreserveTerrain(true);
        if (entity instanceof MeteorEntity meteor) meteor.setPreserveTerrain(true);
        if (entity instanceof BuddhaFireLotusEntity lotus) lotus.setPreserveTerrain(true);
    }

    public static boolean castProtected(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(PROTECTED_CAST);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Tagging at spawn lets later grief and explosion checks on this projectile pass at once,
        // without a campaign lookup.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Projectile projectile
                && suppresses(level, projectile.m_19749_())) protectCast(projectile);
    }

    @SubscribeEvent
    public static void grief(EntityMobGriefingEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level && suppresses(level, event.getEntity()))
            event.setResult(Event.Result.DENY);
    }

    /** Clears the affected block list for suppressed blasts so no terrain is removed. */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Either the direct or the indirect source of the blast can suppress it; only the block
        // list is cleared, so the blast's effect on entities is left as is.
        if (event.getLevel() instanceof ServerLevel level && (suppresses(level,
                event.getExplosion().m_253049_()) || suppresses(level,
                event.getExplosion().m_252906_()))) {
            event.getAffectedBlocks().clear();
        }
    }
}
