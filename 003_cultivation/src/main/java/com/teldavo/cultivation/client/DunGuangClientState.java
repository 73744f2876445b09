/*
 * Tracks which entities the client sees in DunGuang flight, keyed by entity id in two concurrent
 * maps: ACTIVE holds live flights and REFORMING holds the fading afterimage left after a flight
 * ends. Server syncs arrive through onSync, which creates, updates or ends an entry; ending with
 * fadeOut moves the trail into a Reform. onClientTick adds head positions to each trail, ages old
 * samples out, and drops entries whose entity vanished, died, was replaced or stopped syncing.
 * onMovementInput overrides the local player's input and velocity from the entry's phase, and
 * every accessor calls ensureLevel first, so a level change wipes both maps.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.spell.DunGuangRules;
import com.teldavo.cultivation.event.DunGuangHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 客户端可见的「驭剑·遁光」状态：局部速度预测、拖尾采样，以及结束后的回落残影。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DunGuangClientState {
    /**
     * Maximum samples kept per trail; new samples go at the head, so any overflow is trimmed from
     * the oldest end.
     */
    public static final int TRAIL_CAPACITY = 96;
    /**
     * Squared distance (0.05 blocks) the head must move from the newest sample before a new one is
     * added, so a still entity does not fill its trail with duplicates.
     */
    private static final double TRAIL_MIN_STEP_SQR = 0.05D * 0.05D;

    /**
     * One trail point: the entity's mid-height position and the game time it was recorded, which
     * pruneExpired uses to age it out.
     */
    public record Sample(Vec3 position, long tick) {
    }

    /**
     * Mutable per-entity flight state: onSync writes phase, speed, scale, target and lastSyncTick,
     * and the tick and input handlers write trail, direction, lastHead and owner.
     */
    public static final class Entry {
        public final int entityId;
        public DunGuangHandler.Phase phase = DunGuangHandler.Phase.DASH;
        public float speed;
        public float scale = 1F;
        @Nullable
        public Vec3 target;
        /**
         * Unit heading: DASH and CRUISE velocity update it for the local player, and movement
         * between samples updates it for other entities; HOVER keeps the last value.
         */
        public Vec3 direction = new Vec3(0, 0, 1);
        public final ArrayDeque<Sample> trail = new ArrayDeque<>();
        public Vec3 lastHead = Vec3.f_82478_;
        /** 激活时的游戏时间。 */
        public long startedTick;
        /** 最近一次服务端同步到达时的游戏时间（用于异常超时判定）。 */
        long lastSyncTick;
        @Nullable
        Entity owner;

        Entry(int entityId, long now) {
            this.entityId = entityId;
            this.startedTick = now;
            this.lastSyncTick = now;
        }
    }

    /**
     * Afterimage left when a flight ends with fadeOut: it follows its owner for REFORM_TICKS
     * ticks, then stays only until every trail sample has aged out.
     */
    public static final class Reform {
        public final int entityId;
        public final Entity owner;
        public Vec3 position;
        public final float scale;
        public final ArrayDeque<Sample> trail;
        public int ticksLeft;

        Reform(Entity owner, Vec3 position, float scale, ArrayDeque<Sample> trail) {
            this.entityId = owner.m_19879_();
            this.owner = owner;
            this.position = position;
            this.scale = scale;
            this.trail = trail;
            this.ticksLeft = DunGuangRules.REFORM_TICKS;
        }

        public float remaining(float partialTick) {
            // Fade factor clamped to [0, 1], counted against a fixed 30 ticks; e.g. ticksLeft 15
            // at partialTick 0.5 gives 14.5 / 30 ≈ 0.48.
            return Mth.m_14036_((ticksLeft - partialTick) / 30.0F, 0F, 1F);
        }
    }

    private static final Map<Integer, Entry> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<Integer, Reform> REFORMING = new ConcurrentHashMap<>();
    /**
     * Level the two maps belong to; ensureLevel compares it by identity.
     */
    private static ClientLevel currentLevel;

    /**
     * Clears both maps whenever the client level object differs from the one last seen, including
     * a switch to or from null, so ids from another world cannot match new entities.
     */
    private static void ensureLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != currentLevel) {
            ACTIVE.clear();
            REFORMING.clear();
            currentLevel = level;
        }
    }

    private DunGuangClientState() {
    }

    public static void onSync(int entityId, boolean active, DunGuangHandler.Phase phase, float speed, float scale,
                              @Nullable Vec3 target, boolean fadeOut) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // ensureLevel runs before the null check so that a level change still wipes state; with no
        // level at all, the sync is dropped.
        ensureLevel();
        if (level == null) {
            ACTIVE.clear();
            REFORMING.clear();
            return;
        }
        long now = level.m_46467_();

        // An inactive sync ends both the flight and any afterimage already running for this id.
        if (!active) {
            Entry removed = ACTIVE.remove(entityId);
            REFORMING.remove(entityId);
            LocalPlayer localPlayer = mc.f_91074_;
            // When the local player's own flight ends, its motion is set to zero so the predicted
            // flight velocity does not carry on.
            if (removed != null && localPlayer != null && localPlayer.m_19879_() == entityId) {
                localPlayer.m_20256_(Vec3.f_82478_);
            }
            Entity ghostOwner = level.m_6815_(entityId);
            // An afterimage starts only if this id was really flying and is now a living, alive
            // entity that is the same one the entry tracked.
            if (removed != null && fadeOut && ghostOwner instanceof LivingEntity living && living.m_6084_()
                    && (removed.owner == null || removed.owner == ghostOwner)) {
                Vec3 at = removed.lastHead;
                Entity e = level.m_6815_(entityId);
                if (e != null) {
                    at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5D, 0);
                }
                // The afterimage takes a copy of the flight trail plus a fresh sample at the
                // current mid-height, so its streak continues from where the entity is now.
                ArrayDeque<Sample> trail = new ArrayDeque<>(removed.trail);
                trail.addFirst(new Sample(at, now));
                REFORMING.put(entityId, new Reform(ghostOwner, at, removed.scale, trail));
            }
            return;
        }

        Entity eOwner = level.m_6815_(entityId);
        Entry oldEntry = ACTIVE.get(entityId);
        // An id that now resolves to a different entity means the old entry is stale; removing it
        // lets computeIfAbsent start a fresh entry with a new start tick and an empty trail.
        if (oldEntry != null && oldEntry.owner != null && eOwner != null && oldEntry.owner != eOwner) {
            ACTIVE.remove(entityId);
        }
        Entry entry = ACTIVE.computeIfAbsent(entityId, id -> new Entry(id, now));
        if (eOwner != null) {
            entry.owner = eOwner;
        }
        // The phase change is detected before the overwrite, so the heading below is seeded only
        // on entering CRUISE.
        boolean phaseChanged = entry.phase != phase;
        entry.phase = phase;
        entry.speed = speed;
        entry.scale = scale;
        entry.target = target;
        // Refreshing lastSyncTick keeps the entry alive against the expiry check in onClientTick.
        entry.lastSyncTick = now;
        // On entering CRUISE, the heading is seeded from the entity's look vector, so steering
        // starts from where it faces rather than from the last dash direction.
        if (phaseChanged && phase == DunGuangHandler.Phase.CRUISE) {
            Entity e = level.m_6815_(entityId);
            if (e != null) {
                Vec3 look = DunGuangRules.safeNormalize(e.m_20154_());
                if (look != null) {
                    entry.direction = look;
                }
            }
        }
        // A live sync cancels any afterimage left over from an earlier flight with the same id.
        REFORMING.remove(entityId);
    }

    public static boolean isActive(int entityId) {
        ensureLevel();
        return ACTIVE.containsKey(entityId);
    }

    @Nullable
    public static Entry get(int entityId) {
        ensureLevel();
        return ACTIVE.get(entityId);
    }

    /**
     * Returns the live map view, not a snapshot, so entries removed later also disappear from it.
     */
    public static Collection<Entry> activeEntries() {
        ensureLevel();
        return ACTIVE.values();
    }

    public static Collection<Reform> reforming() {
        ensureLevel();
        return REFORMING.values();
    }

    @Nullable
    public static Entry localEntry() {
        ensureLevel();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : ACTIVE.get(player.m_19879_());
    }

    @Nullable
    public static Reform localReform() {
        ensureLevel();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : REFORMING.get(player.m_19879_());
    }

    public static boolean isLocalPlayerActive() {
        return localEntry() != null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        Entry entry = get(player.m_19879_());
        if (entry == null) {
            return;
        }
        // While the local player flies, both movement axes and every key flag are cleared so that
        // walking, jumping and sneaking cannot fight the flight velocity.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        // Sprinting is stopped and fall distance is reset on every input update, so the height
        // gained in flight does not build up into a fall.
        player.m_6858_(false);
        player.f_19789_ = 0.0F;
        // While time stasis shows the player as frozen, the player is held still instead of
        // following the flight.
        if (TimeStasisClientEffects.isEntityVisuallyFrozen(player)) {
            player.m_20256_(Vec3.f_82478_);
            return;
        }
        Vec3 velocity = localVelocity(player, entry);
        player.m_20256_(velocity);
    }

    /** 根据遁光 Phase 决定本帧 LocalPlayer 的速度 */
    static Vec3 localVelocity(LocalPlayer player, Entry entry) {
        // DASH moves toward the target through dashStep and records that direction, or stands
        // still if there is no target. CRUISE turns the stored heading toward the look vector
        // through steer and moves at speed along it. HOVER and any other phase give zero, and
        // because direction is written here, the heading is changed as a side effect.
        return switch (entry.phase) {
            case DASH -> {
                if (entry.target == null) {
                    yield Vec3.f_82478_;
                }
                Vec3 step = DunGuangRules.dashStep(player.m_20182_(), entry.target, entry.speed);
                Vec3 unit = DunGuangRules.safeNormalize(step);
                if (unit != null) {
                    entry.direction = unit;
                }
                yield step;
            }
            case HOVER -> Vec3.f_82478_;
            case CRUISE -> {
                entry.direction = DunGuangRules.steer(entry.direction, player.m_20154_());
                yield entry.direction.m_82490_(entry.speed);
            }
            default -> Vec3.f_82478_;
        };
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        ensureLevel();
        if (level == null) {
            ACTIVE.clear();
            REFORMING.clear();
            return;
        }
        // While the game is paused, nothing is sampled or aged, so trails freeze instead of
        // expiring.
        if (mc.m_91104_()) {
            return;
        }

        long now = level.m_46467_();
        List<Integer> expired = new ArrayList<>();
        for (Entry entry : ACTIVE.values()) {
            Entity entity = level.m_6815_(entry.entityId);
            // An entry expires if its entity is gone, is not living or is dead, or was replaced
            // under the same id, or if its last sync lies in the future or is older than
            // CLIENT_EXPIRY_TICKS.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || (entry.owner != null && entry.owner != entity)
                    // 异常超时：60 tick 内无服务端同步即收尾
                    || now < entry.lastSyncTick || (now - entry.lastSyncTick) > DunGuangRules.CLIENT_EXPIRY_TICKS) {
                expired.add(entry.entityId);
                continue;
            }
            entry.owner = entity;
            Vec3 head = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5D, 0);
            Sample samp0 = entry.trail.peekFirst();
            // A move of 0.04 blocks (0.0016 squared) is under the 0.0025 threshold and adds
            // nothing, while 0.06 blocks (0.0036) adds a sample.
            if (samp0 == null || samp0.position().m_82557_(head) > TRAIL_MIN_STEP_SQR) {
                entry.trail.addFirst(new Sample(head, now));
                while (entry.trail.size() > TRAIL_CAPACITY) {
                    entry.trail.removeLast();
                }
            }
            // Pruning runs on every tick even when no sample was added, so a stationary entity's
            // trail still shrinks.
            pruneExpired(entry.trail, now);
            // 悬停时不更新拖尾朝向，保留上一个朝向
            if (entry.phase != DunGuangHandler.Phase.HOVER && samp0 != null) {
                Vec3 moved = DunGuangRules.safeNormalize(head.m_82546_(samp0.position()));
                // Other entities take their heading from the actual movement between samples; the
                // local player's heading belongs to localVelocity and is left alone here.
                if (moved != null && entry.entityId != (mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_())) {
                    entry.direction = moved;
                }
            }
            entry.lastHead = head;
        }
        for (Integer id : expired) {
            ACTIVE.remove(id);
        }

        // Each afterimage counts down and ages its trail, and it is dropped at once if its owner
        // is gone, replaced or dead. While ticks remain, it follows the owner and keeps sampling;
        // after ticksLeft reaches 0, it lingers only until its trail is empty.
        REFORMING.entrySet().removeIf(e -> {
            Reform reform = e.getValue();
            reform.ticksLeft--;
            pruneExpired(reform.trail, now);
            Entity entity = level.m_6815_(reform.entityId);
            if (entity != reform.owner || !(entity instanceof LivingEntity living) || !living.m_6084_()) {
                return true;
            }
            if (reform.ticksLeft > 0) {
                reform.position = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5D, 0);
                Sample p = reform.trail.peekFirst();
                if (p == null || p.position().m_82557_(reform.position) > TRAIL_MIN_STEP_SQR) {
                    reform.trail.addFirst(new Sample(reform.position, now));
                    while (reform.trail.size() > TRAIL_CAPACITY) {
                        reform.trail.removeLast();
                    }
                }
            }
            return reform.ticksLeft <= 0 && reform.trail.isEmpty();
        });
    }

    /**
     * Removes samples from the oldest end while they are older than TRAIL_LIFETIME_TICKS; because
     * samples are added newest-first, stopping at the first young one leaves only younger samples.
     */
    static void pruneExpired(ArrayDeque<Sample> trail, long now) {
        while (!trail.isEmpty()) {
            Sample last = trail.peekLast();
            if (now - last.tick() <= DunGuangRules.TRAIL_LIFETIME_TICKS) {
                break;
            }
            trail.removeLast();
        }
    }

    /**
     * 退出时清空本地遁光残影与激活状态，避免残留过期数据。
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        REFORMING.clear();
    }
}
