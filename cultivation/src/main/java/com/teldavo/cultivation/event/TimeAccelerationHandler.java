package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.util.FairExtraTickBudget;
import com.teldavo.cultivation.util.TimeAccelerated;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Seated time acceleration. A player who meditates on a seat with acceleration running is a
 * source of x{@code multiplier} time: every server END tick, each entity within
 * {@link #RADIUS} blocks of a source gets {@code multiplier - 1} extra ticks (with several sources
 * the largest count wins; counts never add up). Things with their own accelerated progress
 * (cultivator NPCs, beasts, beast capability progress) run it directly; other bodies ask a
 * server-wide fair budget for whole extra ticks, capped per entity and in total (the common config's
 * timeAcceleration caps). Logout and a dimension change end a player's acceleration at once; the
 * budget dies with its server.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class TimeAccelerationHandler {
    /** Reach of a source, in blocks. */
    public static final double RADIUS = 10.0D;

    /** The fairness credit of each running server (read by the game tests by name). */
    private static final Map<MinecraftServer, FairExtraTickBudget> ENTITY_BUDGETS = new HashMap<>();

    private TimeAccelerationHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        FairExtraTickBudget budget;
        synchronized (ENTITY_BUDGETS) {
            budget = ENTITY_BUDGETS.computeIfAbsent(server, s -> new FairExtraTickBudget());
        }
        List<ServerPlayer> sources = new ArrayList<>(server.m_6846_().m_11314_());
        accelerate(sources, budget, ModCommonConfig.TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP.get(),
                ModCommonConfig.TIME_ACCELERATION_GLOBAL_ENTITY_EXTRA_TICK_BUDGET.get());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (ENTITY_BUDGETS) {
            ENTITY_BUDGETS.remove(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        stop(event.getEntity());
    }

    /** One END tick of accelerated progress for the given sources, with explicit caps. */
    public static void accelerateEntityProgressForGameTest(List<ServerPlayer> sources, FairExtraTickBudget budget,
                                                           int perEntityCap, int globalBudget) {
        accelerate(sources, budget, perEntityCap, globalBudget);
    }

    private static void stop(Player player) {
        if (player == null) return;
        CultivationCapability.get(player).ifPresent(CultivationData::stopTimeAcceleration);
    }

    /** Whether the player grants accelerated time now, and at what multiplier (0 = not a source). */
    private static int sourceMultiplier(ServerPlayer player) {
        if (player == null || player.m_213877_() || player.m_21224_()) return 0;
        if (!(player.m_20202_() instanceof SeatEntity)) return 0;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isTimeAccelerationActive() || !data.canUseTimeAcceleration()) return 0;
        int multiplier = data.getTimeAccelerationMultiplier();
        return multiplier > 1 ? multiplier : 0;
    }

    private static void accelerate(List<ServerPlayer> sources, FairExtraTickBudget budget,
                                   int perEntityCap, int globalBudget) {
        // Extra ticks each entity is owed this tick: the largest among the sources reaching it.
        Map<Entity, Integer> owed = new LinkedHashMap<>();
        if (sources != null) {
            for (ServerPlayer source : sources) {
                int multiplier = sourceMultiplier(source);
                if (multiplier <= 1) continue;
                int extra = multiplier - 1;
                CultivationCapability.get(source).ifPresent(data -> data.addTimeAccelerationElapsedTicks(multiplier));
                ServerLevel level = source.m_284548_();
                List<Entity> near = level.m_6249_((Entity) null,
                        new AABB(source.m_20183_()).m_82400_(RADIUS),
                        entity -> !(entity instanceof Player)
                                && !entity.m_213877_()
                                && entity.m_20280_(source) <= RADIUS * RADIUS
                                && !(entity instanceof QiOrbEntity));
                for (Entity entity : near) owed.merge(entity, extra, Math::max);
            }
        }
        Map<UUID, Integer> requests = new LinkedHashMap<>();
        Map<UUID, Entity> bodies = new HashMap<>();
        for (Map.Entry<Entity, Integer> entry : owed.entrySet()) {
            Entity entity = entry.getKey();
            TimeAccelerated progress = entity instanceof TimeAccelerated own ? own
                    : entity instanceof LivingEntity living ? BeastCultivationHandler.acceleratedProgress(living) : null;
            if (progress != null) {
                progress.advanceAcceleratedTicks(entry.getValue());
            } else {
                requests.put(entity.m_20148_(), entry.getValue());
                bodies.put(entity.m_20148_(), entity);
            }
        }
        if (budget == null) return;
        Map<UUID, Integer> grants = budget.allocate(requests, perEntityCap, globalBudget);
        for (Map.Entry<UUID, Integer> grant : grants.entrySet()) {
            Entity body = bodies.get(grant.getKey());
            if (body == null) continue;
            for (int i = 0; i < grant.getValue() && !body.m_213877_(); i++) body.m_8119_();
        }
    }
}
