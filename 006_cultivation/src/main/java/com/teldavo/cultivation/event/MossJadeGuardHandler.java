/*
 * Cuts incoming damage to 70% while a moss jade guard is up, and opens the guard when a hit leaves
 * a caster alive but below 40% of m_21233_. The HIGHEST-priority LivingDamageEvent listener scales
 * the amount. The LOWEST-priority listener reads the settled amount and tries to trigger. Tai Bei
 * beasts keep their window and cooldown on the BeastCombatant itself. Players, wandering
 * cultivators and other spell-knowing beasts share PLAYER_SESSIONS, keyed by UUID, which the tick
 * handlers use for healing pulses and rings, and which death, NPC level leave and server stop
 * clear.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MossJadeGuardHandler {

    /**
     * The trigger is tested against after, not the pre-hit value: with m_21233_ 20 the threshold
     * is 8, so a hit leaving 7.5 triggers and one leaving exactly 8 does not, because the checks
     * use >=.
     */
    public static final double TRIGGER_HEALTH_FRACTION = 0.4;
    /**
     * Share of max qi spent per trigger, rounded up: max qi 10 costs 2 and max qi 50 costs 8. A
     * max of 0 gives cost 0, and every path refuses that trigger.
     */
    public static final double QI_FRACTION = 0.15;
    /**
     * A guarded 10-point hit comes out at about 7.
     */
    public static final float DAMAGE_MULTIPLIER = 0.7f;
    /**
     * Half-open window: a session started at tick 1000 is active on ticks 1000 through 1059.
     */
    public static final int ACTIVE_TICKS = 60;
    /**
     * Counted from the trigger, not from the window's end, so the next trigger is allowed at
     * startedAt + 700, which is 640 ticks after the window closes.
     */
    public static final int COOLDOWN_TICKS = 700;
    /** 2% of max health per second. */
    public static final double HEAL_FRACTION_PER_SECOND = 0.02;

    /**
     * Static, so entries outlive any single level until death, NPC level leave, cooldown expiry in
     * a tick handler, or server stop removes them. One map serves players, NPCs and non-Tai-Bei
     * beasts alike.
     */
    private static final Map<UUID, Session> PLAYER_SESSIONS = new HashMap<>();

    private MossJadeGuardHandler() {}

    /**
     * startedAt is the trigger tick; cooldownReadyAt is the first tick at which a new trigger is
     * allowed.
     */
    private record Session(long startedAt, long cooldownReadyAt) {

        boolean active(long now) {
            return now >= startedAt && now < startedAt + ACTIVE_TICKS;
        }
    }

    /**
     * Applies the 70% multiplier at HIGHEST priority while a guard is active.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardedDamage(LivingDamageEvent event) {
        // Damage that JiangshiDrainDamage.bypasses accepts, and events already canceled, pass
        // through unscaled.
        if (JiangshiDrainDamage.bypasses(event.getSource())
                || event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        float amount = event.getAmount();
        // NaN, infinite, zero and negative amounts are left untouched.
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        // Tai Bei beasts are judged only by their own guard window and never fall through to the
        // session map.
        BeastCombatant guarded = mossJadeBeast(victim);
        if (guarded != null) {
            if (guarded.isGuardWindowActive()) {
                event.setAmount(amount * DAMAGE_MULTIPLIER);
            }
            return;
        }
        // This listener runs before the LOWEST one, so the hit that opens a guard is not itself
        // reduced. Only later hits are.
        if (isHumanoidGuardActive(victim)) {
            event.setAmount(amount * DAMAGE_MULTIPLIER);
        }
    }

    /**
     * Runs at LOWEST priority, once the damage amount is settled, and triggers the
     * guard when the blow leaves the body alive but under 40% health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPostDamageTrigger(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        // after is m_21223_ minus the settled amount. A hit taking it to 0 or below never
        // triggers, so the guard cannot answer a lethal blow.
        float after = victim.m_21223_() - amount;
        if (after <= 0f) {
            return;
        }
        // Tai Bei bodies take the beast-owned path. Other BeastCombatant bodies use the shared
        // map, as players and NPCs do.
        BeastCombatant guarded = mossJadeBeast(victim);
        if (guarded != null) {
            tryTriggerBeast(server, guarded, after);
        } else if (victim instanceof BeastCombatant beast) {
            if (!beast.knowsSpell(Spell.MOSS_JADE_GUARD)) {
                return;
            }
            if (after >= victim.m_21233_() * TRIGGER_HEALTH_FRACTION) {
                return;
            }
            long now = server.m_46467_();
            Session session = PLAYER_SESSIONS.get(victim.m_20148_());
            // Refused while the window runs or before cooldownReadyAt. A leftover entry whose
            // cooldown has passed does not block.
            if (session != null && (session.active(now) || now < session.cooldownReadyAt())) {
                return;
            }
            // tryConsumeQi both checks and spends, unlike the separate check and drain in
            // tryTriggerBeast.
            int cost = (int) Math.ceil(beast.getMaxQi() * QI_FRACTION);
            if (cost <= 0 || !beast.tryConsumeQi(cost)) {
                return;
            }
            // Overwrites any leftover entry for this UUID.
            PLAYER_SESSIONS.put(victim.m_20148_(), new Session(now, now + COOLDOWN_TICKS));
            activationFx(server, victim);
        } else if (victim instanceof ServerPlayer player) {
            tryTriggerPlayer(server, player, after);
        } else if (victim instanceof WanderingCultivatorEntity npc) {
            tryTriggerNpc(server, npc, after);
        }
    }

    /**
     * Null means the body is not a Tai Bei combatant and should be handled through the session
     * map.
     */
    private static BeastCombatant mossJadeBeast(LivingEntity victim) {
        BeastCombatant beast = BeastCombatant.of(victim);
        return beast != null && beast.beastLineage() == BeastLineage.TAI_BEI ? beast : null;
    }

    private static void tryTriggerBeast(ServerLevel server, BeastCombatant beast, float after) {
        LivingEntity linghe = beast.asEntity();
        // The cooldown lives on the beast via guardCooldown, so PLAYER_SESSIONS is never touched
        // on this path.
        if (!linghe.m_6084_() || !beast.knowsSpell(Spell.MOSS_JADE_GUARD)
                || beast.guardCooldown() > 0) {
            return;
        }
        // Measured against effectiveMaxHealth rather than m_21233_.
        if (after >= beast.effectiveMaxHealth() * TRIGGER_HEALTH_FRACTION) {
            return;
        }
        int cost = (int) Math.ceil(beast.getMaxQi() * QI_FRACTION);
        // Qi is only checked here and is drained after tryBeginGuard succeeds, so a refused guard
        // costs nothing.
        if (cost <= 0 || beast.getCurrentQi() < cost) {
            return;
        }
        if (!beast.tryBeginGuard()) {
            return;
        }
        beast.drainQi(cost);
        activationFx(server, linghe);
    }

    private static void tryTriggerPlayer(ServerLevel server, ServerPlayer player, float after) {
        // Players without the capability attached are skipped.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !player.m_6084_()) {
            return;
        }
        // The spell must be learned, enabled and pass SpellPrerequisites.canCast.
        if (!data.hasSpell(Spell.MOSS_JADE_GUARD)
                || !data.isSpellEnabled(Spell.MOSS_JADE_GUARD)
                || !SpellPrerequisites.canCast(data, Spell.MOSS_JADE_GUARD)) {
            return;
        }
        if (after >= player.m_21233_() * TRIGGER_HEALTH_FRACTION) {
            return;
        }
        long now = server.m_46467_();
        Session session = PLAYER_SESSIONS.get(player.m_20148_());
        if (session != null && (session.active(now) || now < session.cooldownReadyAt())) {
            return;
        }
        long cost = (long) Math.ceil(data.getMaxQi() * QI_FRACTION);
        if (cost <= 0 || data.getCurrentQi() < cost) {
            return;
        }
        // Spend the qi, then sync so the client sees the reduced value.
        data.setCurrentQi(data.getCurrentQi() - cost);
        CapabilityEvents.syncToClient(player);
        PLAYER_SESSIONS.put(player.m_20148_(), new Session(now, now + COOLDOWN_TICKS));
        activationFx(server, player);
        player.m_5661_(
                Component.m_237115_("message.teldavo_cultivation.moss_jade_guard.triggered"), true);
    }

    private static void tryTriggerNpc(ServerLevel server, WanderingCultivatorEntity npc, float after) {
        // Mirrors the player path but has no capability, enable or prerequisite checks, no sync
        // and no message.
        if (!npc.m_6084_() || !NpcSpellCaster.knows(npc, Spell.MOSS_JADE_GUARD)) {
            return;
        }
        if (after >= npc.m_21233_() * TRIGGER_HEALTH_FRACTION) {
            return;
        }
        long now = server.m_46467_();
        Session session = PLAYER_SESSIONS.get(npc.m_20148_());
        if (session != null && (session.active(now) || now < session.cooldownReadyAt())) {
            return;
        }
        long cost = (long) Math.ceil(npc.getMaxQi() * QI_FRACTION);
        if (cost <= 0 || npc.getCurrentQi() < cost) {
            return;
        }
        npc.deductQi(cost);
        PLAYER_SESSIONS.put(npc.m_20148_(), new Session(now, now + COOLDOWN_TICKS));
        activationFx(server, npc);
    }

    /**
     * True while the body carries a live moss_jade_guard session. Tai Bei beasts
     * use their own guard window instead.
     */
    public static boolean isHumanoidGuardActive(LivingEntity body) {
        // A null body, or one whose m_9236_ is not a ServerLevel, is never guarded. Time comes
        // from that level's m_46467_.
        if (body == null || !(body.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        Session session = PLAYER_SESSIONS.get(body.m_20148_());
        return session != null && session.active(server.m_46467_());
    }

    /**
     * Player-typed variant of isHumanoidGuardActive with the same session test.
     */
    public static boolean isPlayerGuardActive(ServerPlayer player) {
        Session session = PLAYER_SESSIONS.get(player.m_20148_());
        return session != null && player.m_9236_() instanceof ServerLevel server
                && session.active(server.m_46467_());
    }

    /** GameTest seam: the end of a session's cooldown, or Long.MIN_VALUE when there is none. */
    public static long playerCooldownReadyAtForGameTest(UUID id) {
        Session session = PLAYER_SESSIONS.get(id);
        return session == null ? Long.MIN_VALUE : session.cooldownReadyAt();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and only ServerPlayer bodies on a ServerLevel.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Session session = PLAYER_SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        long now = server.m_46467_();
        if (!session.active(now)) {
            // Announce the end of the active window on the tick it closes; the
            // session itself is dropped once the cooldown is over.
            if (now == session.startedAt() + ACTIVE_TICKS) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.moss_jade_guard.expired"),
                        true);
            }
            // Until this tick the entry stays, so re-triggers are still refused during the
            // cooldown.
            if (now >= session.cooldownReadyAt()) {
                PLAYER_SESSIONS.remove(player.m_20148_());
            }
            return;
        }
        // elapsed runs 0 to 59 while the window is active.
        int elapsed = (int) (now - session.startedAt());
        // Heals 2% of m_21233_ at elapsed 20 and 40. Elapsed 0 is skipped and 60 falls outside the
        // window, so each window gives two pulses, for example 0.4 each with m_21233_ 20.
        if (elapsed > 0 && elapsed % 20 == 0) {
            player.m_5634_((float) (player.m_21233_() * HEAL_FRACTION_PER_SECOND));
        }
        // A ring every 4 ticks, starting at elapsed 0.
        if (elapsed % 4 == 0) {
            ringFx(server, player, elapsed);
        }
    }

    @SubscribeEvent
    public static void onNpcTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Proceeds only for wandering cultivators and for BeastCombatant bodies that are not Tai
        // Bei. Tai Bei rings come from tickBeastVisuals.
        if (!(entity instanceof WanderingCultivatorEntity)
                && (!(entity instanceof BeastCombatant) || mossJadeBeast(entity) != null)) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Session session = PLAYER_SESSIONS.get(entity.m_20148_());
        if (session == null) {
            return;
        }
        long now = server.m_46467_();
        // Same cleanup as onPlayerTick, but without the expiry message.
        if (!session.active(now)) {
            if (now >= session.cooldownReadyAt()) {
                PLAYER_SESSIONS.remove(entity.m_20148_());
            }
            return;
        }
        int elapsed = (int) (now - session.startedAt());
        // Same two-pulse schedule as players.
        if (elapsed > 0 && elapsed % 20 == 0) {
            entity.m_5634_((float) (entity.m_21233_() * HEAL_FRACTION_PER_SECOND));
        }
        if (elapsed % 4 == 0) {
            ringFx(server, entity, elapsed);
        }
    }

    /** Visual-only ring hook for Tai Bei; the NPC tick handler skips this body. */
    public static void tickBeastVisuals(TaibeiLingheEntity linghe, int elapsed) {
        if (!(linghe.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Gated on the beast's own window. elapsed is supplied by the caller.
        if (elapsed % 4 == 0 && linghe.isGuardWindowActive()) {
            ringFx(server, linghe, elapsed);
        }
    }

    /**
     * Activation VFX at body centre, then the cast animation, which only ServerPlayer bodies
     * receive.
     */
    private static void activationFx(ServerLevel server, LivingEntity body) {
        BeastSpellVfx.cast(server, body).atBodyCentre()
                .run(BeastSpellVfx.Program.MOSS_JADE_GUARD_ACTIVATE);
        // The cast animation plays once, here, at the trigger, not on the ring below.
        playGuardAnimation(body);
    }

    private static void playGuardAnimation(LivingEntity body) {
        if (body instanceof ServerPlayer player) {
            BeastPlayerCombatHandler.onPlayerSpellCast(player, Spell.MOSS_JADE_GUARD);
        }
    }

    /**
     * phase cycles every 40 ticks: elapsed 0, 4 and 36 give 0.0, 0.1 and 0.9, and elapsed 40
     * returns to 0.0.
     */
    private static void ringFx(ServerLevel server, LivingEntity body, int elapsed) {
        BeastSpellVfx.cast(server, body).atFeet()
                .phase((elapsed % 40) / 40.0)
                .run(BeastSpellVfx.Program.MOSS_JADE_GUARD_RING);
    }

    public static void clearForGameTest() {
        PLAYER_SESSIONS.clear();
    }

    @SubscribeEvent
    public static void onOwnerDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Removing the entry also ends its cooldown, so a body that later returns with the same
        // UUID can trigger at once.
        PLAYER_SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onNpcLeaveLevel(EntityLeaveLevelEvent event) {
        // Only wandering cultivators are cleared on leaving a level. Players and other beasts keep
        // their entry.
        if (event.getEntity() instanceof WanderingCultivatorEntity npc && !npc.m_9236_().f_46443_) {
            PLAYER_SESSIONS.remove(npc.m_20148_());
        }
    }

    public static boolean hasSessionForGameTest(UUID id) {
        return PLAYER_SESSIONS.containsKey(id);
    }

    public static void openSessionForGameTest(UUID id, long now) {
        PLAYER_SESSIONS.put(id, new Session(now, now + COOLDOWN_TICKS));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and would otherwise carry sessions into a later server started in the
        // same JVM.
        PLAYER_SESSIONS.clear();
    }
}
