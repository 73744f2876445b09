package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.network.BeastHitMarkPacket;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles bare-handed vanilla attacks by beast-form players: plays the melee animation and marks targets hit in the same tick.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastVanillaAttackHandler {

    /** A target attacked by a player and the tick of the attack. */
    private record Hit(LivingEntity target, long tick) {
    }

    /** Attacks made this server tick by beast-form players. */
    private static final Map<ServerPlayer, Hit> HITS = new WeakHashMap<>();

    /** The game time of each player's last accepted swing. */
    private static final Map<ServerPlayer, Long> SWINGS = new WeakHashMap<>();

    /**
     * Not instantiated; all state is static and keyed by player.
     */
    private BeastVanillaAttackHandler() {
    }

    /**
     * Starts a beast melee swing, used by the vanilla attack and the swing packet. Returns false when the swing is refused: not a
     * beast able to melee, holding an item, busy, or still on cooldown.
     */
    public static boolean swing(ServerPlayer player, String declaredLineage) {
        // Refused outright for a null player, on the other two player checks, with a non-empty
        // main hand, or while busy.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || !player.m_21205_().m_41619_()
                || BeastPlayerCombatHandler.isActionBusy(player)) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()
                || !BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                        data.getBloodline(), data.getRealm())) {
            return false;
        }
        // A declared lineage must match the player's current bloodline.
        if (declaredLineage != null && !declaredLineage.equals(data.getBloodline().id())) {
            return false;
        }

        long now = player.m_9236_().m_46467_();
        Long last = SWINGS.get(player);
        // 4-tick cooldown: after a swing at tick 100, ticks 101 to 103 are refused and tick 104 is
        // accepted. If game time is behind the recorded swing, the swing is allowed and resets the
        // record.
        if (last != null && now >= last && now - last < 4L) {
            return false;
        }
        // Only accepted swings start the cooldown.
        SWINGS.put(player, now);

        BeastFormSyncHandler.startAnimation(player, BeastFormAnimationRules.FormTrack.MELEE);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Any earlier hit is dropped first, so a refused attack leaves no stale target behind.
        HITS.remove(player);

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()) {
            return;
        }
        if (!player.m_21205_().m_41619_()) {
            return;
        }
        if (!BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                data.getBloodline(), data.getRealm())) {
            return;
        }

        // The result is ignored: the hit is still recorded when the swing is refused, for example
        // on cooldown. Only the animation depends on it.
        swing(player, null);
        if (event.getTarget() instanceof LivingEntity target) {
            // The tick is stored so the damage handler can insist on the same tick.
            HITS.put(player, new Hit(target, player.m_9236_().m_46467_()));
        }
    }

    /**
     * Sends a hit mark when player attack damage lands on the target attacked in the same tick, unless it is dedicated damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        // Only positive damage of the checked type whose direct source is a server player.
        if (event.getAmount() <= 0.0F
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(event.getSource().m_7640_() instanceof ServerPlayer player)) {
            return;
        }

        // Removing consumes the hit, so one attack sends at most one mark.
        Hit hit = HITS.remove(player);
        if (hit != null && hit.target() == event.getEntity()
                && hit.tick() == player.m_9236_().m_46467_()
                && !BeastPlayerCombatHandler.isDedicatedDamage(player)) {
            BeastHitMarkPacket.send(event.getEntity(), false);
        }
    }

    /** Recorded hits only count within the tick they were made. */
    @SubscribeEvent
    public static void endTick(TickEvent.ServerTickEvent event) {
        // Cleared at the end of every server tick, so no hit outlives its tick.
        if (event.phase == TickEvent.Phase.END) {
            HITS.clear();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops both records at logout rather than waiting for the weak keys to be collected.
        if (event.getEntity() instanceof ServerPlayer player) {
            HITS.remove(player);
            SWINGS.remove(player);
        }
    }
}
