/*
 * Makes live ink seals act as a physical barrier and a redirect target. Join and leave events keep
 * a per-level set of barrier projectiles, which is dropped on level unload or server stop. At the
 * start of each server level tick, every projectile's predicted sweeps are tested against the seal
 * boxes in that level. The nearest valid seal claims the projectile, takes its damage, and stops
 * it at the contact point. Separately, spell damage from a sealed caster is redirected into the
 * seal unless the victim stands inside it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.InkSealEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InkSealProjectileHandler {
    /**
     * Levels are keyed by identity, and only entities the dome handler reports as barrier
     * projectiles are stored.
     */
    private static final Map<ServerLevel, Set<Entity>> PROJECTILES = new IdentityHashMap<>();

    private InkSealProjectileHandler() {
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && SectProtectionDomeHandler.isBarrierProjectile(event.getEntity())) {
            PROJECTILES.computeIfAbsent(level, key -> new HashSet<>()).add(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        Set<Entity> set = PROJECTILES.get(event.getLevel());
        if (set != null) {
            set.remove(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        PROJECTILES.remove(event.getLevel());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        PROJECTILES.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.LevelTickEvent event) {
        // Lowest priority and the START phase, so the test runs before the tick moves projectiles.
        // The early return when a level has no seals or no tracked projectiles skips the sweep
        // work.
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        List<InkSealEntity> seals = InkSealHandler.controllers(level);
        Set<Entity> projectiles = PROJECTILES.get(level);
        if (seals.isEmpty() || projectiles == null) {
            return;
        }
        // Iterates a copy, because stopping a projectile can change the live set through the leave
        // handler while the loop runs.
        for (Entity projectile : List.copyOf(projectiles)) {
            if (projectile.m_213877_() || TimeStasisHandler.isEntityStopped(projectile)
                    || ProjectileCountermeasureRules.isProcessed(projectile)) {
                continue;
            }
            for (ProjectileCountermeasureRules.PredictedSweep sweep
                    : ProjectileCountermeasureRules.predictedSweeps(level, projectile)) {
                InkSealEntity nearest = null;
                Vec3 contact = null;
                double nearestDistance = Double.MAX_VALUE;
                // Over all seals, keeps the one whose first contact lies nearest the sweep start.
                for (InkSealEntity seal : seals) {
                    if (seal.m_213877_()) {
                        continue;
                    }
                    Entity owner = SectProtectionDomeHandler.barrierProjectileOwner(projectile, level);
                    // A seal never blocks projectiles fired by its own owner.
                    if (owner != null && owner.m_20148_().equals(seal.ownerUuid())) {
                        continue;
                    }
                    AABB box = seal.m_20191_();
                    Vec3 hit;
                    // When the sweep starts inside a box, it clips from the end back to the start
                    // to find the exit point. A sweep that both starts and ends inside counts as
                    // no contact.
                    if (box.m_82390_(sweep.start())) {
                        hit = box.m_82390_(sweep.end()) ? null : box.m_82371_(sweep.end(), sweep.start()).orElse(null);
                    } else {
                        hit = box.m_82371_(sweep.start(), sweep.end()).orElse(null);
                    }
                    if (hit == null) {
                        continue;
                    }
                    double distance = hit.m_82557_(sweep.start());
                    // Gives how far along the sweep the contact lies. A contact 1 block from the
                    // start of a 4-block move gives 1 / 16, whose square root is 0.25. The 1e-12
                    // floor stops a zero-length move from dividing by zero.
                    double fraction = Math.sqrt(distance / Math.max(1.0e-12, sweep.movement().m_82556_()));
                    if (distance < nearestDistance && ProjectileCountermeasureRules.isFirstTerminalContact(
                            level, projectile, sweep.start(), sweep.end(), fraction)) {
                        nearest = seal;
                        nearestDistance = distance;
                        contact = hit;
                    }
                }
                // The claim under the "ink_seal" key is taken only once a seal is chosen. If
                // another countermeasure already holds the projectile, this sweep is skipped.
                if (nearest == null || !ProjectileCountermeasureRules.tryClaim(projectile, "ink_seal")) {
                    continue;
                }
                Entity owner = SectProtectionDomeHandler.barrierProjectileOwner(projectile, level);
                nearest.m_6469_(SpellDamageSourceHelper.indirectSpell(projectile,
                        owner instanceof LivingEntity living ? living : null),
                        SectProtectionDomeHandler.barrierProjectileDamage(projectile));
                SectProtectionDomeHandler.finishProjectileAtBarrier(projectile, contact);
                // Once a seal has taken the projectile, its remaining sweeps are not tested.
                break;
            }
        }
    }

    /**
     * Runs at high priority on the server for mod spell damage whose source entity is a living
     * caster that is itself the target of a seal.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void outgoing(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !SpellDamageSourceHelper.isModSpell(event.getSource())
                || !(event.getSource().m_7639_() instanceof LivingEntity caster)) {
            return;
        }
        InkSealEntity seal = InkSealHandler.sealFor(caster);
        // A victim whose box center lies inside the seal's box is hit normally, and the seal only
        // intercepts spells aimed outward.
        if (seal == null || seal.m_20191_().m_82390_(event.getEntity().m_20191_().m_82399_())) {
            return;
        }
        // The original attack is cancelled only if the seal accepted the damage, so a hit the seal
        // refuses still lands on the victim.
        if (seal.m_6469_(event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
