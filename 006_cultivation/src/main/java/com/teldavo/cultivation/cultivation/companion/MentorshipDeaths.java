/*
 * Ends mentorships whose master died and delivers pending master-death notices, reacting to
 * deaths, level joins, ticks and logins of players and wandering cultivators. A master's death is
 * passed to CommittedDeathLedger.deferReward, so links are removed only once the death is
 * committed. Wandering cultivators joining a server level are held in JOINED until their first
 * living tick, which removes them, treats one already in soul state as a dead master and delivers
 * any pending notice. Players receive theirs at login.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CommittedDeathLedger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cleans mentorship relationships after a master's death and retries pending teacher-death notices. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MentorshipDeaths {
    /**
     * Weak keys let unloaded NPCs fall out without explicit removal; the set is also cleared when
     * the server stops.
     */
    private static final Set<WanderingCultivatorEntity> JOINED = Collections.newSetFromMap(new WeakHashMap<>());
    private MentorshipDeaths() { }

    /**
     * Highest priority with cancelled events included, leaving the decision whether the death
     * counts to CommittedDeathLedger.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        LivingEntity actor = event.getEntity();
        if (!(actor.m_9236_() instanceof ServerLevel level) || (!(actor instanceof ServerPlayer)
                && !(actor instanceof WanderingCultivatorEntity))) return;
        // Only actors with pupils are handled; an actor that is only a pupil keeps its link.
        if (Mentorship.get(level.m_7654_()).pupils(actor.m_20148_()).isEmpty()) return;
        // Links are only removed once the death is committed.
        CommittedDeathLedger.deferReward(event, actor, () -> {
            // A player in soul state is not treated as a dead master.
            CultivationData data = CompanionActors.data(actor);
            if (actor instanceof ServerPlayer && data != null && data.isSoulState()) return;
            Mentorship.get(level.m_7654_()).masterDied(level.m_7654_(), actor.m_20148_());
        });
    }

    /** Remembers wandering cultivators joining a server level so their first tick can settle mentorship state. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel
                && event.getEntity() instanceof WanderingCultivatorEntity npc) JOINED.add(npc);
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        // JOINED.remove makes the rest run once per join, on the first tick after it.
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level) || !JOINED.remove(npc)) return;
        Mentorship links = Mentorship.get(level.m_7654_());
        // An NPC that loads already in soul state counts as a dead master.
        if (npc.isNpcSoulState() && !links.pupils(npc.m_20148_()).isEmpty()) {
            links.masterDied(level.m_7654_(), npc.m_20148_());
        }
        links.deliverMasterDeathNotice(npc);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ignored) { JOINED.clear(); }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Delivers a notice queued while the player was offline.
            Mentorship.get(player.f_8924_).deliverMasterDeathNotice(player);
        }
    }
}
