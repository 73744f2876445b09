/*
 * Connects the sect arena to Forge server events. A tick handler drives the arena runtime and runs
 * cleanup every 20 ticks of the server counter. Attack events are cancelled when damageAllowed
 * rejects them, based on the ledger cell and running match. Entities joining the arena level are
 * either refused or observed, and leaving entities are forgotten. Server shutdown clears both
 * runtimes.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.registry.ModDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ArenaEvents {
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only at the end phase, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;
        ArenaRuntime.tick(event.getServer());
        if (event.getServer().m_129921_() % 20 == 0) {
            // A null result, where the arena dimension is not loaded, skips cleanup for that pass.
            ServerLevel level = event.getServer().m_129880_(ModDimensions.SECT_ARENA);
            if (level != null) ArenaRuntime.cleanup(level);
        }
    }

    /** Inside the arena only the two participants of a running match may damage each other. */
    public static boolean damageAllowed(LivingEntity victim, DamageSource source) {
        // Damage outside the arena dimension is never restricted here.
        if (!(victim.m_9236_() instanceof ServerLevel level) || !ArenaRuntime.isArena(level)) return true;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        // With no resolvable attacker, damage is allowed only if the source reports neither entity
        // through m_7639_ or m_7640_.
        if (attacker == null) return source.m_7639_() == null && source.m_7640_() == null;
        ArenaLedger ledger = ArenaRuntime.ledger(level.m_7654_());
        ArenaLedger.Entry row = ledger.at(victim.m_20183_());
        // The victim and the attacker must stand in the same ledger cell, and that cell must have
        // a match in progress.
        if (row == null || row.match == null || ledger.at(attacker.m_20183_()) != row) return false;
        // The match pair counts in either order, so each participant can hit the other. Anyone
        // else, including a third party in the same cell, is blocked.
        return (victim.m_20148_().equals(row.first) && attacker.m_20148_().equals(row.second))
                || (victim.m_20148_().equals(row.second) && attacker.m_20148_().equals(row.first));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // HIGHEST priority cancels the attack before lower-priority listeners act on it.
        if (!damageAllowed(event.getEntity(), event.getSource())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        // This runs for every living entity on every tick in every level, so ArenaTravel.walkway
        // is responsible for its own filtering.
        ArenaTravel.walkway(event.getEntity());
    }


    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ArenaRuntime.isArena(level)
                || !level.m_7654_().m_18695_()) return;
        // Stale or cleanable entities are refused entry to the arena level. Only admitted entities
        // are registered with observe.
        if (ArenaRuntime.stale(event.getEntity(), event.loadedFromDisk())
                || ArenaRuntime.cleanable(event.getEntity())) event.setCanceled(true);
        else ArenaRuntime.observe(event.getEntity());
    }
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && ArenaRuntime.isArena(level))
            ArenaRuntime.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ArenaRuntime.clear();
        TeamSparRuntime.clear(event.getServer());
    }

    private ArenaEvents() {}
}
