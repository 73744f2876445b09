package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceKey;
import java.util.function.Function;
import java.util.ArrayList;
import com.teldavo.cultivation.cultivation.spell.Spell;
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
            sendVisual(target);
        }
        return true;
    }

    /** The clients tracking the entity (and the entity itself) see its life balance shift. */
    static void sendVisual(LivingEntity entity) {
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new com.teldavo.cultivation.network.LifeBalanceVisualPacket(entity.m_19879_()));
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
        if (data != null) data.setChargingSpellId(Spell.TAISHANG_LIFE_BALANCE.id());
    }

    public static boolean hasTargetControl(@Nullable LivingEntity target) {
        return target != null && (MARKS.containsKey(target.m_20148_()) || controlOn(target.m_20148_()) != null);
    }

    /** Lifts the mark and any channel's hold on the target; true when there was one. */
    public static boolean clearTargetControl(@Nullable LivingEntity target) {
        if (target == null) return false;
        boolean lifted = MARKS.remove(target.m_20148_()) != null;
        for (Control control : CONTROLS.values()) {
            if (!control.released && control.targetId.equals(target.m_20148_())) {
                control.target = target;
                releaseControl(control);
                lifted = true;
            }
        }
        return lifted;
    }

    /** Forgets the entity both as target and as caster. */
    public static void clearEntityRuntime(@Nullable LivingEntity entity) {
        if (entity == null) return;
        UUID id = entity.m_20148_();
        MARKS.remove(id);
        CHANNELS.remove(id);
        MARKS.values().removeIf(mark -> mark.caster().equals(id));
        Control own = CONTROLS.remove(id);
        if (own != null) releaseControl(own);
        for (Control control : CONTROLS.values()) {
            if (!control.released && control.targetId.equals(id)) {
                control.target = entity;
                releaseControl(control);
            }
        }
    }

    /** Moves both health shares a step toward their average. */
    static void balance(LivingEntity caster, LivingEntity target) {
        float casterShare = caster.m_21223_() / caster.m_21233_();
        float targetShare = target.m_21223_() / target.m_21233_();
        float average = (casterShare + targetShare) * 0.5F;
        caster.m_21153_(caster.m_21233_() * (casterShare + (average - casterShare) * STEP_SHARE));
        target.m_21153_(Math.max(0.5F, target.m_21233_() * (targetShare + (average - targetShare) * STEP_SHARE)));
        sendVisual(target);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || MARKS.isEmpty()) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            long now = level.m_46467_();
            if (now % 20 != 0) continue;
            for (Map.Entry<UUID, Mark> entry : MARKS.entrySet()) {
                if (now >= entry.getValue().until()) {
                    MARKS.remove(entry.getKey());
                    continue;
                }
                Entity target = level.m_8791_(entry.getKey());
                Entity caster = level.m_8791_(entry.getValue().caster());
                if (!(target instanceof LivingEntity t) || !(caster instanceof LivingEntity c)) continue;
                if (!t.m_6084_() || !c.m_6084_()) {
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

    // ---------------------------------------------------------------------------------------
    // The channel's hold on its target
    // ---------------------------------------------------------------------------------------

    /**
     * While the caster channels the balance on a target, the target is held: a mob is NoAI. The
     * NoAI it had before any control took it is written to the target as a receipt (so a save
     * made during the hold can be put right after an unclean stop) and handed back on release.
     */
    public static final String PREV_NO_AI_KEY = "teldavo_life_balance_prev_no_ai";

    private static final class Control {
        final UUID targetId;
        LivingEntity target;
        ResourceKey<Level> dimension;
        /** Lifted by a cleanse: the channel goes on but no longer holds the target. */
        boolean released;

        Control(LivingEntity target) {
            this.targetId = target.m_20148_();
            this.target = target;
            this.dimension = target.m_9236_().m_46472_();
        }
    }

    /** Caster → its channel's hold. */
    private static final Map<UUID, Control> CONTROLS = new ConcurrentHashMap<>();

    @Nullable
    private static Control controlOn(UUID targetId) {
        for (Control control : CONTROLS.values()) {
            if (!control.released && control.targetId.equals(targetId)) return control;
        }
        return null;
    }

    /**
     * The NoAI the mob had before the controls that hold it now: a stasis snapshot, an ice
     * shell's or a water prison's recorded value, or this channel's own receipt, else its flag.
     */
    static boolean baselineNoAi(Mob mob) {
        if (TimeStasisHandler.isEntityStopped(mob)) return TimeStasisHandler.mobNoAiRestoreState(mob);
        Boolean shell = IceShellRestraintHandler.restraintBaselineNoAi(mob);
        if (shell != null) return shell;
        if (WaterPrisonHandler.isImprisoned(mob)) {
            Boolean prison = WaterPrisonHandler.persistedOriginalNoAi(mob);
            if (prison != null) return prison;
        }
        if (mob.getPersistentData().m_128441_(PREV_NO_AI_KEY)) return mob.getPersistentData().m_128471_(PREV_NO_AI_KEY);
        return mob.m_21525_();
    }

    /** The receipt this channel left on a body, when there is one (null otherwise). */
    @Nullable
    public static Boolean receiptNoAi(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_(PREV_NO_AI_KEY)
                ? entity.getPersistentData().m_128471_(PREV_NO_AI_KEY) : null;
    }

    private static void acquire(Control control) {
        if (control.target instanceof Mob mob) {
            mob.getPersistentData().m_128379_(PREV_NO_AI_KEY, baselineNoAi(mob));
            mob.m_21557_(true);
        }
    }

    /**
     * Hands the target its baseline back: into the stasis snapshot while it is frozen, not at all
     * while an ice shell or a water prison still holds it (they hand it back themselves).
     */
    private static void releaseControl(Control control) {
        control.released = true;
        if (!(control.target instanceof Mob mob)) return;
        Boolean baseline = receiptNoAi(mob);
        mob.getPersistentData().m_128473_(PREV_NO_AI_KEY);
        if (baseline == null) return;
        if (TimeStasisHandler.isEntityStopped(mob)) {
            TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, baseline);
        } else if (!IceShellRestraintHandler.isRestrained(mob) && !WaterPrisonHandler.isImprisoned(mob)) {
            mob.m_21557_(baseline);
        }
    }

    /** Starts the caster's channel holding the target, as the spell does once the target is chosen. */
    public static void beginTargetControl(ServerPlayer caster, LivingEntity target) {
        CultivationData data = com.teldavo.cultivation.cultivation.CultivationCapability.get(caster).orElse(null);
        Control old = CONTROLS.remove(caster.m_20148_());
        if (old != null && !old.released) releaseControl(old);
        if (data != null) {
            data.setChargingSpellId(Spell.TAISHANG_LIFE_BALANCE.id());
            beginChannel(caster, data);
        } else {
            CHANNELS.put(caster.m_20148_(), caster.m_9236_().m_46467_());
        }
        Control control = new Control(target);
        CONTROLS.put(caster.m_20148_(), control);
        acquire(control);
    }

    public static void beginTargetControlForGameTest(ServerPlayer caster, LivingEntity target) {
        beginTargetControl(caster, target);
    }

    /** One beat of the hold: a target the channel still holds is NoAI again (another control may have let go). */
    static void maintainTargetControl(ServerPlayer caster, LivingEntity target) {
        Control control = CONTROLS.get(caster.m_20148_());
        if (control == null || control.released || !control.targetId.equals(target.m_20148_())) return;
        control.target = target;
        if (target instanceof Mob mob) {
            if (!mob.getPersistentData().m_128441_(PREV_NO_AI_KEY)) acquire(control);
            else if (!mob.m_21525_()) mob.m_21557_(true);
        }
    }

    public static void maintainTargetControlForGameTest(ServerPlayer caster, LivingEntity target) {
        maintainTargetControl(caster, target);
    }

    /** Ends the caster's channel: the target is handed back and the charge of the balance ends. */
    public static void cancelChannel(ServerPlayer caster, @Nullable CultivationData data) {
        if (caster == null) return;
        CHANNELS.remove(caster.m_20148_());
        Control control = CONTROLS.remove(caster.m_20148_());
        if (control != null && !control.released) releaseControl(control);
        if (data != null && Spell.TAISHANG_LIFE_BALANCE.id().equals(data.getChargingSpellId())) {
            data.clearCharging();
        }
    }

    public static boolean hasChannelForGameTest(ServerPlayer caster) {
        return caster != null && (CHANNELS.containsKey(caster.m_20148_()) || CONTROLS.containsKey(caster.m_20148_()));
    }

    /** Drops the caster's channel without handing anything back: what an unclean stop leaves. */
    public static void simulateCrashForGameTest(ServerPlayer caster) {
        if (caster == null) return;
        CHANNELS.remove(caster.m_20148_());
        CONTROLS.remove(caster.m_20148_());
    }

    /**
     * Releases every channel whose caster is gone or no longer charging the balance (its charge
     * was cleared or replaced by another spell's, which is left alone). Returns how many.
     */
    public static int releaseDetachedChannels(Function<UUID, ServerPlayer> resolver) {
        int released = 0;
        for (UUID casterId : new ArrayList<>(CONTROLS.keySet())) {
            ServerPlayer caster = resolver.apply(casterId);
            CultivationData data = caster == null ? null
                    : com.teldavo.cultivation.cultivation.CultivationCapability.get(caster).orElse(null);
            if (data != null && Spell.TAISHANG_LIFE_BALANCE.id().equals(data.getChargingSpellId())) continue;
            Control control = CONTROLS.remove(casterId);
            CHANNELS.remove(casterId);
            if (control != null && !control.released) releaseControl(control);
            released++;
        }
        return released;
    }

    /**
     * A body loaded with a receipt that no live channel stands for (it was saved held and the
     * server went down): its NoAI goes back to the receipt. When something else already gave it
     * its AI back, the stale receipt is only dropped, so it never turns a later NoAI off. True
     * when the receipt was honoured.
     */
    public static boolean restoreOrphanedTargetReceipt(Mob mob) {
        if (mob == null || controlOn(mob.m_20148_()) != null) return false;
        Boolean baseline = receiptNoAi(mob);
        if (baseline == null) return false;
        mob.getPersistentData().m_128473_(PREV_NO_AI_KEY);
        if (!mob.m_21525_()) return false;
        mob.m_21557_(baseline);
        return true;
    }

    /** Runs after the stasis receipt has been honoured on join. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob) {
            restoreOrphanedTargetReceipt(mob);
        }
    }

    /** A caster leaving the dimension lets go of its target there. */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer caster) {
            cancelChannel(caster, com.teldavo.cultivation.cultivation.CultivationCapability.get(caster).orElse(null));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer caster) {
            cancelChannel(caster, com.teldavo.cultivation.cultivation.CultivationCapability.get(caster).orElse(null));
        }
    }

    /** Each second, held targets stay held and channels whose caster let go are released. */
    @SubscribeEvent
    public static void onServerTickHolds(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CONTROLS.isEmpty()
                || event.getServer().m_129921_() % 20 != 0) return;
        releaseDetachedChannels(id -> event.getServer().m_6846_().m_11259_(id));
        for (Map.Entry<UUID, Control> entry : CONTROLS.entrySet()) {
            ServerPlayer caster = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (caster != null && entry.getValue().target != null) maintainTargetControl(caster, entry.getValue().target);
        }
    }

    /** Before the final save every held target is handed back, so none is written NoAI. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        for (UUID casterId : new ArrayList<>(CONTROLS.keySet())) {
            Control control = CONTROLS.remove(casterId);
            if (control != null && !control.released) releaseControl(control);
        }
        CHANNELS.clear();
    }

    /** What one life payment of the balance cost: the potency it buys and the health actually paid. */
    public record LifePayment(float potency, float actualPaid) {}

    /**
     * The caster pays life for the balance. The health cost goes through the blood-path rules (an
     * equipped Blood Ignition Art halves it), while the potency stays what was asked. A positive
     * floor keeps the payment from taking health below it; with no floor the sacrifice is raw: a
     * payment that uses up the last health is a death, answered by the death fallback (the held
     * blade's blood first, then the body) before the caster really dies.
     */
    static LifePayment drainCasterLife(ServerPlayer caster, float requested, float floorHealth) {
        float cost = com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper.healthCost(
                caster, Spell.TAISHANG_LIFE_BALANCE, Math.max(0.0F, requested));
        float health = caster.m_21223_();
        if (floorHealth > 0.0F) {
            cost = Math.max(0.0F, Math.min(cost, health - floorHealth));
        }
        float after = health - cost;
        if (after > 0.0F) {
            caster.m_21153_(after);
        } else {
            caster.m_21153_(0.0F);
            net.minecraft.world.damagesource.DamageSource source = caster.m_269291_().m_269425_();
            LivingDeathEvent death = new LivingDeathEvent(caster, source);
            FinalHealthDamageHandler.onLivingDeathFallback(death);
            if (!death.isCanceled() && caster.m_21223_() <= 0.0F) {
                caster.m_6667_(source);
            }
        }
        return new LifePayment(Math.max(0.0F, requested), cost);
    }

    public static LifePayment drainCasterLifeForGameTest(ServerPlayer caster, float requested, float floorHealth) {
        return drainCasterLife(caster, requested, floorHealth);
    }
}
