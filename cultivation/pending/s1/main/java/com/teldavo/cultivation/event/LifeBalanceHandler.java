package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * Taishang Life Balance: the caster marks a target and, while the mark holds, the two lives are
 * weighed against each other once a second: both move toward the average share of health, so
 * the healthier one gives and the weaker one receives. The mark is a control on the target that
 * cleansing can lift; it lasts {@link #MARK_TICKS} or until either side dies or leaves.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class LifeBalanceHandler {
    private LifeBalanceHandler() {}

    static final int MARK_TICKS = 100;
    static final double RANGE = 16.0D;
    /** Share of the gap to the average closed each second. */
    static final float STEP_SHARE = 0.25F;

    private record Mark(UUID caster, long until) {}

    /** Marked target → its mark. */
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();
    /** Casters channelling the balance → tick the channel began. */
    private static final Map<UUID, Long> CHANNELS = new ConcurrentHashMap<>();

    public static boolean castMark(LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || target == caster || !target.m_6084_()) return false;
        MARKS.put(target.m_20148_(), new Mark(caster.m_20148_(), caster.m_9236_().m_46467_() + MARK_TICKS));
        if (caster.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                    target.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.0D);
        }
        return true;
    }

    public static boolean hasTapTarget(ServerPlayer player) {
        return RealmPressureHandler.lookedAt(player, RANGE) != null;
    }

    public static boolean castTap(ServerPlayer player) {
        LivingEntity target = RealmPressureHandler.lookedAt(player, RANGE);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.life_balance.no_target"), true);
            return false;
        }
        return castMark(player, target);
    }

    public static void beginChannel(ServerPlayer player, CultivationData data) {
        CHANNELS.put(player.m_20148_(), player.m_9236_().m_46467_());
    }

    public static boolean hasTargetControl(@Nullable LivingEntity target) {
        return target != null && MARKS.containsKey(target.m_20148_());
    }

    /** Lifts the mark on the target; true when there was one. */
    public static boolean clearTargetControl(@Nullable LivingEntity target) {
        return target != null && MARKS.remove(target.m_20148_()) != null;
    }

    /** Forgets the entity both as target and as caster. */
    public static void clearEntityRuntime(@Nullable LivingEntity entity) {
        if (entity == null) return;
        UUID id = entity.m_20148_();
        MARKS.remove(id);
        CHANNELS.remove(id);
        MARKS.values().removeIf(mark -> mark.caster().equals(id));
    }

    /** Moves both health shares a step toward their average. */
    static void balance(LivingEntity caster, LivingEntity target) {
        float casterShare = caster.m_21223_() / caster.m_21233_();
        float targetShare = target.m_21223_() / target.m_21233_();
        float average = (casterShare + targetShare) * 0.5F;
        caster.m_21153_(caster.m_21233_() * (casterShare + (average - casterShare) * STEP_SHARE));
        target.m_21153_(Math.max(0.5F, target.m_21233_() * (targetShare + (average - targetShare) * STEP_SHARE)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || MARKS.isEmpty()) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            long now = level.m_46467_();
            if (now % 20 != 0) continue;
            for (Map.Entry<UUID, Mark> entry : MARKS.entrySet()) {
                Entity target = level.m_8791_(entry.getKey());
                Entity caster = level.m_8791_(entry.getValue().caster());
                if (!(target instanceof LivingEntity t) || !(caster instanceof LivingEntity c)) continue;
                if (now >= entry.getValue().until() || !t.m_6084_() || !c.m_6084_()) {
                    MARKS.remove(entry.getKey());
                    continue;
                }
                balance(c, t);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clearEntityRuntime(event.getEntity());
    }
}
