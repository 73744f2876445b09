/*
 * Forge event hooks that drive the spar system on the server. Each server tick end advances
 * SparRuntime, and deaths in lethal matches are deferred through CommittedDeathLedger. Entity
 * joins can be refused or report arriving corpses. Living entities settle SparRelations about once
 * a second, and shutdown checkpoints the runtime.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.CommittedDeathLedger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SparEvents {
    private SparEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase == TickEvent.Phase.END) {
            SparRuntime.tick(e.getServer());
        }
    }

    /**
     * receiveCanceled lets this handler see the death even when another handler has cancelled the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void death(LivingDeathEvent e) {
        LivingEntity victim = e.getEntity();
        SparLedger.Match match = SparRuntime.match(victim);
        // Only deaths inside a lethal match on a server level are handled.
        if (match == null || !match.lethal || !(victim.m_9236_() instanceof ServerLevel l)) {
            return;
        }

        // Relatives and killer are captured now, when the death fires, and the deferred callback
        // uses these captured values.
        var relatives = SparRelations.relatives(l.m_7654_(), victim.m_20148_());
        LivingEntity killer = CombatAttackerResolver.resolve(l, e.getSource());
        CommittedDeathLedger.deferReward(e, victim, () ->
                SparRuntime.committedDeath(victim, killer, relatives));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        // A rejected entity is cancelled outright and gets no corpse handling.
        if (SparRuntime.rejectJoin(e.getEntity())) {
            e.setCanceled(true);
            return;
        }
        if (e.getEntity() instanceof CorpseEntity corpse && e.getLevel() instanceof ServerLevel level) {
            // A corpse joining off the server thread is handed to the server's executor and
            // skipped if it has been removed by the time the task runs.
            if (level.m_7654_().m_18695_()) {
                SparRuntime.corpseJoined(corpse);
            } else {
                level.m_7654_().execute(() -> {
                    if (!corpse.m_213877_()) {
                        SparRuntime.corpseJoined(corpse);
                    }
                });
            }
        }
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent e) {
        LivingEntity actor = e.getEntity();
        // Keyed on each entity's own tick count, so settling runs every 20 of its ticks and
        // different entities land on different server ticks.
        if (actor.m_9236_() instanceof ServerLevel && actor.f_19797_ % 20 == 0) {
            SparRelations.settle(actor);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        SparRuntime.checkpoint(e.getServer());
    }
}
