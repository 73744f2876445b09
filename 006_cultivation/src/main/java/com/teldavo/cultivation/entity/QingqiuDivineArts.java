/*
 * Runs timed Qingqiu fire-art casts on the server, at most one per entity, tracked by UUID in a
 * static map. begin checks canCast, snapshots a Cast, fires the opening foxfire or starts a player
 * rain channel, and only then registers the cast and starts the beast animation track. The
 * living-tick handler advances each cast's age and drives guard phases, the rain flight path and
 * its volleys until an end condition calls finish. finish is the one teardown path: it closes the
 * channel, clears the NPC sync, restores any saved gravity flag and resets the track. The hurt,
 * leave and stop handlers read or end casts through the same map.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Finite Qingqiu fire-arts mode. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuDivineArts {
    /**
     * Length of the guard's hold phase between its enter and exit animations; protect reduces
     * damage only inside this window.
     */
    public static final int GUARD_HOLD_TICKS = 180;
    /**
     * Persistent-data key for the owner's pre-cast gravity flag, written only by non-player beast
     * rain; while the key exists, the value under it is what gets restored.
     */
    private static final String GRAVITY_RECEIPT = "teldavo_cultivation:qingqiu_art_gravity";
    /**
     * Static map shared by every handler here; busy() rejects a second cast while an entry exists.
     */
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();

    /**
     * Per-cast snapshot built once in begin; only age and rain change afterward.
     */
    private static final class Cast {
        final LivingEntity owner;
        final Spell spell;
        final Vec3 heading;
        final Vec3 origin;
        final Vec3 aim;
        final int tails;
        final boolean beast;
        final boolean oldGravity;
        final boolean siege;
        final boolean playerRain;
        int age;
        QingqiuRainChannel rain;

        /**
         * Heading starts from the owner's look, is replaced by the direction to a mob's target
         * eyes, and a siege aim overrides both.
         */
        Cast(LivingEntity owner, Spell spell, Vec3 siegeAim) {
            this.owner = owner;
            this.spell = spell;
            this.tails = QingqiuFoxRules.tails(owner);
            this.siege = siegeAim != null;
            this.playerRain = owner instanceof ServerPlayer && spell == Spell.QINGQIU_FIRE_RAIN;
            this.beast = isBeastShape(owner);
            // Captured before begin may change gravity, so finish restores the pre-cast value
            // rather than the current one.
            this.oldGravity = owner.m_20068_();
            this.origin = owner.m_20182_();
            Vec3 look = owner.m_20154_();
            if (owner instanceof Mob mob && mob.m_5448_() != null) {
                look = mob.m_5448_().m_146892_().m_82546_(owner.m_146892_()).m_82541_();
            }
            if (siegeAim != null) {
                look = siegeAim.m_82546_(owner.m_146892_()).m_82541_();
            }
            // Drops the vertical part before normalizing, so a downward look of (0.6, -0.8, 0)
            // gives a flat heading of (1, 0, 0).
            this.heading = new Vec3(look.f_82479_, 0.0d, look.f_82481_).m_82541_();
            // Without a siege aim, the target point is 12 blocks along the (possibly
            // target-adjusted) look from the eyes.
            this.aim = siegeAim == null
                ? owner.m_146892_().m_82549_(look.m_82490_(12.0d))
                : siegeAim;
        }
    }

    private QingqiuDivineArts() {
    }

    /**
     * For CultivatorLike owners the humanForm() flag decides; players read the capability and
     * count as not beast when it is absent; any other entity is not beast.
     */
    private static boolean isBeastShape(LivingEntity owner) {
        return QingqiuFoxRules.isFox(owner)
            && (owner instanceof CultivatorLike c
                ? !c.humanForm()
                : owner instanceof ServerPlayer p && CultivationCapability.get(p)
                    .map(d -> !d.isHumanForm()).orElse(false));
    }

    public static boolean isArt(Spell spell) {
        return spell == Spell.QINGQIU_FOXFIRE || spell == Spell.QINGQIU_TAIL_GUARD
            || spell == Spell.QINGQIU_FIRE_RAIN;
    }

    public static boolean busy(LivingEntity owner) {
        return ACTIVE.containsKey(owner.m_20148_());
    }

    public static void cancel(LivingEntity owner) {
        Cast cast = ACTIVE.get(owner.m_20148_());
        if (cast != null) {
            finish(cast);
        }
    }

    /**
     * Tail guard skips the foxfire cap; a fox needs at least one bit in its tail mask, while
     * non-foxes may always guard. The other arts are refused once the owner has 32 live foxfire in
     * the level.
     */
    public static boolean canCast(LivingEntity owner, Spell spell) {
        if (!isArt(spell) || !owner.m_6084_()
            || !(owner.m_9236_() instanceof ServerLevel level)
            || busy(owner) || TimeStasisHandler.isEntityStopped(owner)) {
            return false;
        }
        if (spell == Spell.QINGQIU_TAIL_GUARD) {
            return !QingqiuFoxRules.isFox(owner) || QingqiuTailState.mask(owner) != 0;
        }
        return QingqiuFoxfireEntity.countLive(level, owner) < 32;
    }

    public static boolean begin(LivingEntity owner, Spell spell) {
        return begin(owner, spell, null);
    }

    /** Siege variant aimed at a fixed point. */
    static boolean begin(LivingEntity owner, Spell spell, Vec3 siegeAim) {
        if (!canCast(owner, spell)) {
            return false;
        }
        // Registration in ACTIVE waits until the opening shot and the rain channel have both
        // succeeded, so a failed start leaves no entry to clean up.
        Cast cast = new Cast(owner, spell, siegeAim);
        if (spell == Spell.QINGQIU_FOXFIRE) {
            Vec3 muzzle = siegeAim == null
                ? owner.m_20154_()
                : siegeAim.m_82546_(owner.m_146892_()).m_82541_();
            // Spawn offset from the eyes is 0.55 of the owner's width, never below 0.6; a width of
            // 2.0 gives 1.1.
            double start = Math.max(0.6d, owner.m_20205_() * 0.55d);
            Vec3 origin = owner.m_146892_().m_82549_(muzzle.m_82490_(start));
            if (QingqiuFoxfireEntity.launch((ServerLevel) owner.m_9236_(), owner, origin,
                cast.aim.m_82546_(origin), BeastArtRules.damage(owner, spell), 0.4F) == null) {
                return false;
            }
        }
        if (cast.playerRain) {
            cast.rain = QingqiuRainChannel.start((ServerPlayer) owner);
            if (cast.rain == null) {
                return false;
            }
        }
        ACTIVE.put(owner.m_20148_(), cast);
        if (owner instanceof WanderingCultivatorEntity npc) {
            npc.syncNpcCombatChannel(spell, 0);
        }
        // Only non-player beast rain saves the old gravity flag under the receipt key before
        // changing it.
        if (cast.beast && spell == Spell.QINGQIU_FIRE_RAIN && !cast.playerRain) {
            owner.getPersistentData().m_128379_(GRAVITY_RECEIPT, cast.oldGravity);
            owner.m_20242_(true);
        }
        // Track 9 opens the guard, 12 is non-player rain and 5 covers foxfire and player rain;
        // track() does nothing unless the cast began in beast shape.
        track(cast, spell == Spell.QINGQIU_TAIL_GUARD ? 9
            : spell == Spell.QINGQIU_FIRE_RAIN && !cast.playerRain ? 12 : 5);
        owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_,
            SoundSource.PLAYERS, 0.8f, 1.15f);
        return true;
    }

    private static void track(Cast cast, int track) {
        if (!cast.beast) {
            return;
        }
        if (cast.owner instanceof QingqiuFoxEntity fox) {
            fox.setTrack(track);
        } else {
            BeastFormSyncHandler.startAnimation(cast.owner, track);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Cast cast = ACTIVE.get(owner.m_20148_());
        if (cast == null) {
            // An entity that still carries the receipt key but has no cast gets its saved flag
            // back and the key removed.
            if (owner.getPersistentData().m_128441_(GRAVITY_RECEIPT)) {
                owner.m_20242_(owner.getPersistentData().m_128471_(GRAVITY_RECEIPT));
                owner.getPersistentData().m_128473_(GRAVITY_RECEIPT);
            }
            return;
        }
        // Leaving beast shape mid-cast, or the reverse, ends it because the animation and motion
        // were chosen for the shape at begin.
        if (!owner.m_6084_() || owner.m_213877_()
            || SpiritLockHandler.isEntityLocked(owner)
            || IceShellRestraintHandler.isRestrained(owner)
            || cast.beast != isBeastShape(owner)) {
            finish(cast);
            return;
        }
        if (cast.siege && owner instanceof WanderingCultivatorEntity npc
            && (npc.isCombatActionSuppressedByControl() || npc.isNpcSoulState()
                || npc.isTradingFreeze() || npc.isNpcBreakingThrough())) {
            finish(cast);
            return;
        }
        // Time stasis freezes the age without ending the cast, so every phase resumes where it
        // stopped.
        if (TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }
        int age = ++cast.age;
        if (owner instanceof WanderingCultivatorEntity npc) {
            // Progress in thousandths, capped at 999: at age 2 of a 4-tick foxfire it sends 500.
            npc.syncNpcCombatChannel(cast.spell,
                Math.min(999, age * 1000 / Math.max(1, totalTicks(cast))));
        }
        if (owner instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        // Foxfire already fired its shot in begin; this only holds the cast for 4 ticks, matching
        // totalTicks.
        if (cast.spell == Spell.QINGQIU_FOXFIRE) {
            if (age >= 4) {
                finish(cast);
            }
            return;
        }
        if (cast.spell == Spell.QINGQIU_TAIL_GUARD) {
            // With an enter duration of 20, the hold track starts at age 20, the exit track at
            // 200, and the cast ends once the exit animation's length has also passed.
            int enter = QingqiuFoxAnimations.duration(cast.tails, 9);
            int exit = enter + GUARD_HOLD_TICKS;
            if (age == enter) {
                track(cast, 10);
            }
            if (age == exit) {
                track(cast, 11);
            }
            if (age >= exit + QingqiuFoxAnimations.duration(cast.tails, 11)) {
                finish(cast);
            }
            return;
        }
        if (cast.playerRain) {
            if (!cast.rain.tick(age)) {
                finish(cast);
            }
            return;
        }
        // Rain motion curves use at least 7 tails, so weaker casters still get the full flight
        // path.
        int tails = Math.max(7, cast.tails);
        int motion = QingqiuRainMotion.duration(tails);
        if (cast.beast && !cast.siege) {
            // Horizontal step is the change in the forward curve between this age and the last;
            // vertical step is the gap between the target height above the start and the current
            // y, so height errors are corrected rather than accumulated.
            Vec3 step = cast.heading
                .m_82490_(QingqiuRainMotion.forward(tails, age)
                    - QingqiuRainMotion.forward(tails, age - 1))
                .m_82520_(0.0d, cast.origin.f_82480_
                    + QingqiuRainMotion.height(tails, age) - owner.m_20186_(), 0.0d);
            // Ends the cast rather than moving into columns that are not resident, checked around
            // the destination with half the width plus one.
            if (!ChunkResidency.areaColumnsResident(level, owner.m_20182_().m_82549_(step),
                owner.m_20205_() * 0.5d + 1.0d)) {
                finish(cast);
                return;
            }
            owner.m_6478_(MoverType.SELF, BeastPlayerAttackRules.clampStep(step, 1.0d));
            if (owner instanceof ServerPlayer player) {
                // Player position is pushed to the connection after the move.
                player.f_8906_.m_9774_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    owner.m_146908_(), owner.m_146909_());
            }
            // Velocity and the fall-distance field are zeroed after each scripted step.
            owner.m_20256_(Vec3.f_82478_);
            owner.f_19789_ = 0.0f;
        }
        // Free flight releases at motion × 6.18 / 15.5 ticks, so a 31-tick motion releases at
        // round(12.36) = 12; siege always uses 12. Waves 0, 1 and 2 follow 12 ticks apart.
        int release = cast.siege ? 12 : (int) Math.round(motion * 6.18d / 15.5d);
        if (age == release || age == release + 12 || age == release + 24) {
            volley(level, cast, (age - release) / 12);
        }
        if (age >= (cast.siege ? 48 : motion)) {
            finish(cast);
        }
    }

    /**
     * Count follows tails clamped to 4–6. Shots start on a radius-2 ring around the eyes that
     * rises 0.35 per wave and land on a radius-3 ring one block below the aim; each wave turns the
     * ring by a third of a slot.
     */
    private static void volley(ServerLevel level, Cast cast, int wave) {
        int count = Math.max(4, Math.min(6, cast.tails));
        for (int i = 0; i < count; i++) {
            double angle = (i + wave * 0.33) * Math.PI * 2.0 / count;
            Vec3 destination = cast.aim.m_82520_(
                Math.cos(angle) * 3.0, -1.0, Math.sin(angle) * 3.0);
            Vec3 origin = cast.owner.m_146892_().m_82520_(
                Math.cos(angle) * 2.0, 1.0 + wave * 0.35, Math.sin(angle) * 2.0);
            QingqiuFoxfireEntity.launch(level, cast.owner, origin,
                destination.m_82546_(origin), BeastArtRules.damage(cast.owner, cast.spell), 0.55F);
        }
    }

    /**
     * Runs at LOW priority, after normal-priority listeners have set the amount. Sources carrying
     * the tested damage-type tag pass unreduced.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void protect(LivingHurtEvent event) {
        Cast cast = ACTIVE.get(event.getEntity().m_20148_());
        if (cast == null || cast.spell != Spell.QINGQIU_TAIL_GUARD
            || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        int enter = QingqiuFoxAnimations.duration(cast.tails, 9);
        if (cast.age < enter || cast.age >= enter + GUARD_HOLD_TICKS) {
            return;
        }
        // Reduction is 35% plus 5% per tail bit, capped at 80%: one tail gives 40%, nine give 80%.
        // A non-fox counts as one tail.
        int available = QingqiuFoxRules.isFox(cast.owner)
            ? Integer.bitCount(QingqiuTailState.mask(cast.owner)) : 1;
        if (available == 0) {
            return;
        }
        float reduction = Math.min(0.80f, 0.35f + available * 0.05f);
        event.setAmount(event.getAmount() * (1.0f - reduction));
        cast.owner.m_9236_().m_5594_(null, cast.owner.m_20183_(), SoundEvents.f_12346_,
            SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    /**
     * Removes the map entry first, so busy() is already false for anything the later steps
     * trigger.
     */
    private static void finish(Cast cast) {
        ACTIVE.remove(cast.owner.m_20148_());
        if (cast.rain != null) {
            cast.rain.close();
        }
        if (cast.owner instanceof WanderingCultivatorEntity npc) {
            npc.syncNpcCombatChannel(null, 0);
        }
        if (cast.owner.getPersistentData().m_128441_(GRAVITY_RECEIPT)) {
            cast.owner.m_20242_(cast.oldGravity);
            cast.owner.getPersistentData().m_128473_(GRAVITY_RECEIPT);
        }
        if (cast.owner.m_6084_()) {
            track(cast, 0);
        }
    }

    /**
     * Mirrors the end ages in tick; it feeds only the NPC progress value.
     */
    private static int totalTicks(Cast cast) {
        if (cast.spell == Spell.QINGQIU_FOXFIRE) {
            return 4;
        }
        if (cast.playerRain) {
            return QingqiuRainChannel.DURATION;
        }
        if (cast.spell == Spell.QINGQIU_FIRE_RAIN) {
            return cast.siege ? 48 : QingqiuRainMotion.duration(Math.max(7, cast.tails));
        }
        return GUARD_HOLD_TICKS
            + QingqiuFoxAnimations.duration(cast.tails, 9)
            + QingqiuFoxAnimations.duration(cast.tails, 11);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Acts only when the level's flag is false; the map is filled only for server levels.
        if (!event.getLevel().f_46443_) {
            Cast cast = ACTIVE.get(event.getEntity().m_20148_());
            if (cast != null) {
                finish(cast);
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Iterates a copy because finish removes entries from the map.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            finish(cast);
        }
    }
}
