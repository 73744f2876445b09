package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nascent Soul Out of Body: the player's soul leaves the body and roams while the body stays
 * where it stood. While projected the soul can neither fight nor cast; ending the projection
 * returns the soul to the body. A void-trial projection is the same state started by the inner
 * world trial at a given cell, and a trial shadow can snare the soul in place for a while.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class NascentSoulOutOfBodyHandler {
    private NascentSoulOutOfBodyHandler() {}

    /** Where the body was left, whether this is a trial projection, and any snare deadline. */
    private static final class Projection {
        final Vec3 bodyPos;
        final float bodyYaw;
        final float bodyPitch;
        final boolean trial;
        long snaredUntil;
        Vec3 snarePos;

        Projection(Vec3 bodyPos, float bodyYaw, float bodyPitch, boolean trial) {
            this.bodyPos = bodyPos;
            this.bodyYaw = bodyYaw;
            this.bodyPitch = bodyPitch;
            this.trial = trial;
        }
    }

    private static final Map<UUID, Projection> ACTIVE = new ConcurrentHashMap<>();

    public static boolean isActive(Entity entity) {
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    public static boolean isTrialProjection(Entity entity) {
        Projection projection = entity == null ? null : ACTIVE.get(entity.m_20148_());
        return projection != null && projection.trial;
    }

    /** An ordinary projection (started by the spell, not by the void trial). */
    public static boolean isStandardProjection(Entity entity) {
        Projection projection = entity == null ? null : ACTIVE.get(entity.m_20148_());
        return projection != null && !projection.trial;
    }

    /** A projected soul cannot cast spells. */
    public static boolean blocksSpellCasting(Entity entity) {
        return isActive(entity);
    }

    /** A projected soul cannot attack or use combat items. */
    public static boolean blocksCombat(Entity entity) {
        return isActive(entity);
    }

    /** Refuses a combat action of a projected soul, telling the player why. */
    public static boolean refuseCombatAction(Player player) {
        if (!blocksCombat(player)) return false;
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.combat_blocked"), true);
        return true;
    }

    /** Starts the projection, or ends it when active. Returns whether the state changed. */
    public static boolean toggle(ServerPlayer player) {
        if (player == null) return false;
        if (isActive(player)) return stopIfActive(player, true);
        ACTIVE.put(player.m_20148_(), new Projection(player.m_20182_(), player.m_146908_(), player.m_146909_(), false));
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.out"), true);
        return true;
    }

    /**
     * The inner world trial projects the soul to a cell: the body stays, the soul appears at pos
     * facing yaw/pitch. Fails when a projection is already running.
     */
    public static boolean startTrialProjection(ServerPlayer player, Vec3 pos, float yaw, float pitch) {
        if (player == null || pos == null || isActive(player)) return false;
        ACTIVE.put(player.m_20148_(), new Projection(player.m_20182_(), player.m_146908_(), player.m_146909_(), true));
        player.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        return true;
    }

    /** Holds the projected soul where it is for the given ticks. */
    public static void applyTrialSnare(Player player, int ticks) {
        Projection projection = player == null ? null : ACTIVE.get(player.m_20148_());
        if (projection == null || ticks <= 0) return;
        projection.snaredUntil = player.m_9236_().m_46467_() + ticks;
        projection.snarePos = player.m_20182_();
    }

    /**
     * Ends a running projection and returns the soul to the body. announce tells the player.
     * Returns whether a projection was running.
     */
    public static boolean stopIfActive(Player player, boolean announce) {
        if (player == null) return false;
        Projection projection = ACTIVE.remove(player.m_20148_());
        if (projection == null) return false;
        player.m_7678_(projection.bodyPos.f_82479_, projection.bodyPos.f_82480_, projection.bodyPos.f_82481_,
                projection.bodyYaw, projection.bodyPitch);
        player.m_20256_(Vec3.f_82478_);
        if (announce) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.returned"), true);
        }
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        Projection projection = ACTIVE.get(event.player.m_20148_());
        if (projection == null || projection.snarePos == null) return;
        if (event.player.m_9236_().m_46467_() >= projection.snaredUntil) {
            projection.snarePos = null;
            return;
        }
        Vec3 at = projection.snarePos;
        event.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        event.player.m_20256_(Vec3.f_82478_);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        stopIfActive(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) ACTIVE.remove(player.m_20148_());
    }
}
