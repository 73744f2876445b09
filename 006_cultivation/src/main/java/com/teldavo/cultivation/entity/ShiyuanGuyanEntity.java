/*
 * Runs a huge stationary boss whose position is never moved by physics or pathfinding: each server
 * tick zeroes velocity and only explicit setPos calls in moveRoot and returnHome relocate it,
 * following the clip named by a synced track id. The tick checks time stasis first, then home
 * recovery, then serverBrain, which moves between dormant, awaken, alert, attack and burrow clips
 * by elapsed game time and cooldowns. The server writes tribulations, qi, phase, clip id,
 * sequence, start time, aim and root pitch into synced data, which clients read back. Every tick
 * ends by rebuilding the pose and placing the 84 hitbox parts on their bones.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.beast.ShiyuanAnimations;
import com.teldavo.cultivation.cultivation.beast.ShiyuanMotion;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stationary Loose Immortal encounter whose root moves through authored
 * animations rather than ordinary navigation.
 */
public final class ShiyuanGuyanEntity extends Animal implements BeastCombatant, BeastAnimationSource {
    /**
     * Registers a synced data key owned by this class; every key below is created through it.
     */
    private static <T> EntityDataAccessor<T> data(EntityDataSerializer<T> s) {
        return SynchedEntityData.m_135353_(ShiyuanGuyanEntity.class, s);
    }

    /**
     * The first three hold the tribulation count, current qi and clip id; SEQ and START let
     * clients restart a clip and work out how far into it they are.
     */
    private static final EntityDataAccessor<Integer> TRIB = data(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> QI = data(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TRACK = data(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SEQ = data(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = data(EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> PHASE2 = data(EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Vector3f> AIM = data(EntityDataSerializers.f_268676_);
    /**
     * Hitbox parts, index-aligned with partBones, which holds each part's bone index in
     * ShiyuanPose.BONES.
     */
    private final ShiyuanPart[] parts;
    private final int[] partBones;
    private boolean initialized;
    private Vec3 home;
    private boolean recoverHome;
    /**
     * Start point for dive motion; track sets it 8 blocks below the current position when a burrow
     * clip begins.
     */
    private Vec3 motionAnchor;
    private UUID encounter;
    private int quietTicks;
    private Vec3 burrowExit;
    private int cooldown;
    private int surfaceUntil;
    private int burrowTicks;
    private UUID biteTarget;
    private boolean biteHit;
    /**
     * Game time when time stasis began, or -1 while not frozen; used to shift the clip start time
     * when the entity resumes.
     */
    private long frozenAt = -1L;
    private static final EntityDataAccessor<Float> ROOT_PITCH = data(EntityDataSerializers.f_135029_);
    private ShiyuanPose currentPose;

    public ShiyuanGuyanEntity(EntityType<? extends ShiyuanGuyanEntity> type, Level level) {
        super(type, level);
        // Marks the mob persistent and turns gravity off, since the root is only moved by explicit
        // setPos calls.
        m_21530_();
        m_20242_(true);
        List<String> names = new ArrayList<>();
        names.add("body");
        // Builds 84 names: the body, 35 segments, then 8 arms with 6 slots each. Their order fixes
        // which part index follows which bone.
        for (int i = 0; i < 35; i++) names.add(String.format(Locale.ROOT, "body_segment_%02d", i));
        for (int i = 0; i < 8; i++) {
            for (int slot = 0; slot < 6; slot++) names.add(String.format(Locale.ROOT, "arm_%02d_%d", i, slot));
        }
        parts = new ShiyuanPart[names.size()];
        partBones = new int[names.size()];
        for (int i = 0; i < parts.length; i++) {
            String name = names.get(i);
            partBones[i] = ShiyuanPose.index(name);
            // The first part (the body) is built with 52 and 38; all others with 8 and 8.
            parts[i] = new ShiyuanPart(this, i == 0 ? 52.0f : 8.0f, i == 0 ? 38.0f : 8.0f);
        }
        // Reserves parts.length + 1 = 85 consecutive entity ids, one for the root and one for each
        // part, which the setId override below hands out.
        m_20234_(f_19843_.getAndAdd(parts.length + 1));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 54000.0)
            .m_22268_(Attributes.f_22281_, 220.0)
            .m_22268_(Attributes.f_22279_, 0.0)
            .m_22268_(Attributes.f_22277_, 192.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TRIB, 81); f_19804_.m_135372_(QI, 18000);
        f_19804_.m_135372_(TRACK, 0); f_19804_.m_135372_(SEQ, 0); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(PHASE2, false); f_19804_.m_135372_(ROOT_PITCH, 0.0f);
        f_19804_.m_135372_(AIM, new Vector3f(0.0f, 1.0f, 0.0f));
    }
    @Override protected void m_8099_() { }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public ShiyuanPart[] getParts() { return parts; }
    /**
     * Parts take ids id+1 to id+84 so they stay paired with the reserved block; the null check
     * covers any call made before the constructor assigns parts.
     */
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity entity) { }
    /**
     * Travel input is ignored and velocity cleared, so movement speed 0 and no AI goals leave the
     * root where moveRoot puts it.
     */
    @Override public void m_7023_(Vec3 travel) { m_20256_(Vec3.f_82478_); }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    /**
     * Culling box reaches 100 blocks sideways and 200 up and down, so the far-reaching body is not
     * culled while its origin is off-screen.
     */
    @Override public AABB m_6921_() { return new AABB(m_20182_().m_82520_(-100, -200, -100), m_20182_().m_82520_(100, 200, 100)); }

    /**
     * Scale runs linearly with tribulations: 72 gives 0.88 and 81 gives 0.88 + 9 × 0.013333 = 1.0.
     */
    public float bodyScale() { return 0.88f + (getLooseImmortalTribulations() - 72) * 0.013333333f; }
    public boolean secondPhase() { return f_19804_.m_135370_(PHASE2); }
    public UUID encounterId() { return encounter; }
    public void bindEncounter(UUID id) { encounter = id; }
    public Vec3 home() { return home == null ? m_20182_() : home; }
    public String clip() { return ShiyuanAnimations.name(animationTrackNetworkId()); }
    /**
     * Clamped at zero so a start time later than the current game time reads as 0 rather than a
     * negative value.
     */
    public int elapsed() { return (int) Math.max(0L, m_9236_().m_46467_() - animationStartGameTime()); }
    public Vec3 aimDirection() { Vector3f v = f_19804_.m_135370_(AIM); return new Vec3(v.x, v.y, v.z); }

    /**
     * Increments SEQ even when the same clip is chosen again, so a repeated clip counts as a fresh
     * start; the start time is the current game time.
     */
    public void track(String name) {
        if (name.equals("burrow_enter") || name.equals("burrow_dive")) motionAnchor = m_20182_().m_82520_(0, -8, 0);
        f_19804_.m_135381_(TRACK, ShiyuanAnimations.id(name));
        f_19804_.m_135381_(SEQ, animationSequence() + 1);
        f_19804_.m_135381_(START, m_9236_().m_46467_());
    }

    /** Clamps the tribulation count to 72..81 and scales health and qi from it. */
    public void initializeAncient(int tribulations) {
        if (m_9236_().f_46443_) return;
        // Worked example: 81 tribulations gives max health 43200 + 9 × 1200 = 54000, equal to the
        // default attribute, and 72 gives 43200.
        f_19804_.m_135381_(TRIB, Math.max(72, Math.min(81, tribulations)));
        m_21051_(Attributes.f_22276_).m_22100_(43200 + (getLooseImmortalTribulations() - 72) * 1200);
        BeastCapability.get(this).ifPresent(c -> c.promoteInnateRealm(Realm.LOOSE_IMMORTAL));
        initialized = true;
        home = m_20182_();
        // Health and qi are filled only after the max values are set, so both start full at the
        // new caps.
        m_21153_(m_21233_());
        f_19804_.m_135381_(QI, getMaxQi());
        track("dormant");
    }

    @Override public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
                                            @Nullable SpawnGroupData group, @Nullable CompoundTag tag) {
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(world, difficulty, reason, group, tag);
        // Natural spawns get 72 + nextInt(10), so a tribulation count from 72 to 81 inclusive.
        initializeAncient(72 + f_19796_.m_188503_(10));
        return result;
    }

    @Override public void m_8119_() {
        // Burrow clips pass through terrain.
        f_19794_ = clip().startsWith("burrow_");
        super.m_8119_();
        // Gravity and velocity are reset after the vanilla tick so nothing that tick did can drift
        // the root.
        m_20242_(true); m_20256_(Vec3.f_82478_);
        if (!m_9236_().f_46443_) {
            // An entity that never went through spawn finalization or loading is initialized at
            // the maximum of 81 tribulations.
            if (!initialized) initializeAncient(81);
            if (TimeStasisHandler.isEntityStopped(this)) {
                // While stopped the server returns before serverBrain and before updateParts, so
                // the hitbox parts stay where they were.
                if (frozenAt < 0L) frozenAt = m_9236_().m_46467_();
                return;
            }
            // Shifts the start time forward by the frozen span so elapsed() resumes where it
            // stopped: start 1000, frozen at 1050, resumed at 1100 gives start 1050 and elapsed
            // 50.
            if (frozenAt >= 0L) { f_19804_.m_135381_(START, animationStartGameTime() + m_9236_().m_46467_() - frozenAt); frozenAt = -1L; }
            // A pending home recovery is retried each tick until returnHome succeeds; only then
            // does the brain run again, and only while alive and AI is enabled.
            if (recoverHome) { if (returnHome()) recoverHome = false; }
            else if (!m_6084_() || m_21525_()) ; else serverBrain();
        }
        updateParts(0.0f);
    }

    public ShiyuanPose pose(float partial) {
        // Pose time includes the partial tick so client interpolation between ticks stays smooth.
        ShiyuanPose pose = new ShiyuanPose(clip(), Math.max(0f, m_9236_().m_46467_() - animationStartGameTime() + partial));
        if (clip().startsWith("abyss_")) {
            // Abyss clips turn the aim bone from local +Y toward the synced aim direction, after
            // it is converted into the entity's yaw frame.
            Vec3 local = ShiyuanPose.local(aimDirection().m_82549_(m_20182_()), m_20182_(), m_146908_(), 1f);
            pose.aim(new Quaternionf().rotationTo(0, 1, 0, (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_));
        }
        ShiyuanArts.applyArms(this, pose, partial);
        pose.rootPitch(f_19804_.m_135370_(ROOT_PITCH));
        return pose;
    }

    private void updateParts(float partial) {
        currentPose = pose(partial);
        for (int i = 0; i < parts.length; i++) {
            String bone = ShiyuanPose.BONES.get(partBones[i]).name();
            // The body part is placed 3.5 units above its bone origin and all other parts on their
            // bone origin, then converted to world space with yaw and body scale.
            Vec3 p = ShiyuanPose.world(currentPose.point(bone, i == 0 ? new Vec3(0, 3.5, 0) : Vec3.f_82478_),
                m_20182_(), m_146908_(), bodyScale());
            parts[i].update(p, bodyScale());
        }
    }

    /**
     * Mouth point, 6.5 units above the body bone in the current pose; the bite range check
     * measures from here.
     */
    public Vec3 mouth() { return ShiyuanPose.world(pose(0).point("body", new Vec3(0, 6.5, 0)), m_20182_(), m_146908_(), bodyScale()); }
    public boolean moveRoot(Vec3 anchor, ShiyuanMotion.Sample sample) {
        if (BeastRiding.manual(this)) return false;
        // Sample forward and y offsets are turned by the current yaw around the anchor at scale 1,
        // then y is kept at least 8 blocks above the world's minimum build height.
        Vec3 p = ShiyuanPose.world(new Vec3(0, sample.y(), sample.forward()), anchor, m_146908_(), 1f);
        p = new Vec3(p.f_82479_, Math.max(m_9236_().m_141937_() + 8, p.f_82480_), p.f_82481_);
        // Refuses to move unless chunk columns within 64 blocks of the destination are resident
        // and the destination is inside the world border.
        if (!(m_9236_() instanceof ServerLevel level) || !ChunkResidency.areaColumnsResident(level, p, 64.0) || !level.m_6857_().m_61937_(BlockPos.m_274446_(p)))
            return false;
        // A sect dome barrier on the path, checked with a radius of 28 × body scale, also blocks
        // the move; on failure the root and pitch stay as they were.
        if (SectProtectionDomeHandler.findLivingMovementBarrier(level, this, m_20182_(), p, 28f * bodyScale()) != null) return false;
        m_146884_(p);
        f_19804_.m_135381_(ROOT_PITCH, sample.pitch()); return true;
    }

    /**
     * Teleports to home, cancels active arts, levels the pitch and plays resettle; it fails while
     * manually ridden or when home's chunks are not resident.
     */
    public boolean returnHome() {
        if (BeastRiding.manual(this)) return false;
        if (!(m_9236_() instanceof ServerLevel level) || !ChunkResidency.areaColumnsResident(level, home(), 64.0)) return false;
        ShiyuanArts.cancel(this); m_146884_(home()); f_19804_.m_135381_(ROOT_PITCH, 0f); track("resettle"); return true;
    }

    public Vec3 prepareBreach(LivingEntity target) {
        // Cleared first so any failed path leaves breachAnchor falling back to home.
        burrowExit = null;
        if (!(m_9236_() instanceof ServerLevel level) || !ChunkResidency.areaColumnsResident(level, target.m_20182_(), 64.0)) return null;
        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.m_146903_(), target.m_146907_());
        Vec3 horizontal = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (horizontal.m_82556_() < .1) horizontal = new Vec3(0, 0, 1);
        // Yaw faces the target horizontally, using atan2(x, -z) in degrees; a near-vertical offset
        // falls back to +Z first so the direction is never a zero vector.
        m_146922_((float) Math.toDegrees(Math.atan2(horizontal.f_82479_, -horizontal.f_82481_)));
        m_5618_(m_146908_());
        double targetHeight = target.m_20186_() - ground;
        // Lead depends on the target's height above ground: up to 6 gives 20 blocks, above 6 to 72
        // gives 43, higher gives 0. The exit point is pulled back that far toward this entity.
        double lead = targetHeight > 6.0 && targetHeight <= 72.0 ? 43.0 : targetHeight <= 6.0 ? 20.0 : 0.0;
        Vec3 candidate = new Vec3(target.m_20185_() - horizontal.f_82479_ * lead, ground,
                target.m_20189_() - horizontal.f_82481_ * lead);
        // Rejects a point whose swim endpoint, 54 blocks below ground, would fall under the
        // minimum build height plus 8, or whose path a dome barrier blocks.
        if (candidate.f_82480_ - 54 < level.m_141937_() + 8
                || SectProtectionDomeHandler.findLivingMovementBarrier(level, this, m_20182_(), candidate, 28f * bodyScale()) != null)
            return null;
        return burrowExit = candidate;
    }
    public Vec3 breachAnchor() { return burrowExit == null ? home() : burrowExit; }
    /**
     * After surfacing, phase two waits 160 ticks before burrowing again.
     */
    public void surfaceRecovery() { f_19804_.m_135381_(ROOT_PITCH, 0f); surfaceUntil = f_19797_ + 160; track("alert"); }
    public boolean beginBurrow() {
        // Burrowing is refused when ridden manually, on the client, when dead, frozen or
        // restrained, or when a burrow clip is already playing.
        if (BeastRiding.manual(this) || m_9236_().f_46443_ || !m_6084_() || TimeStasisHandler.isEntityStopped(this)
            || BeastSpellCaster.isRestrained(this) || clip().startsWith("burrow_")) return false;
        ShiyuanArts.cancel(this); track("burrow_enter"); cooldown = 0; return true;
    }
    public void finishBreach() { f_19804_.m_135381_(ROOT_PITCH, 0f); track("burrow_swim"); burrowTicks = 0; }

    /** Server-only combat and burrow brain. */
    private void serverBrain() {
        // Cooldown counts down one per tick; attacks below only start once it reaches 0.
        if (cooldown > 0) cooldown--;
        if (clip().equals("burrow_enter") || clip().equals("burrow_dive")) {
            if (motionAnchor == null) motionAnchor = m_20182_().m_82520_(0, -8, 0);
            // If the dive cannot move, the burrow is aborted back to alert, level, with an 80-tick
            // cooldown.
            if (!moveRoot(motionAnchor, ShiyuanMotion.dive(elapsed() / 20.0))) { track("alert"); f_19804_.m_135381_(ROOT_PITCH, 0f); cooldown = 80; }
        }
        if (f_19797_ % 20 == 0) {
            restoreQi(25);
            // Every 20 ticks restores 25 qi; health regenerates 18 with no target, otherwise 0.25%
            // of max health, which is 135 at 54000.
            m_5634_(m_5448_() == null ? 18f : m_21233_() * 0.0025f);
        }
        // The bite resolves once per strike, 10 ticks into the clip, and only if the stored target
        // is still valid, within 26 blocks of the mouth and in line of sight.
        if (clip().equals("strike") && !biteHit && elapsed() >= 10) {
            biteHit = true;
            if (biteTarget != null && ((ServerLevel) m_9236_()).m_8791_(biteTarget) instanceof LivingEntity living
                && isValidThreat(living) && mouth().m_82554_(living.m_20191_().m_82399_()) < 26 && m_142582_(living))
                ShiyuanArts.bite(this, living);
        }
        // Phase two starts once, at half health or below, and begins a burrow at once.
        if (m_21223_() <= m_21233_() * .5f && !secondPhase()) { f_19804_.m_135381_(PHASE2, true); beginBurrow(); }
        // Drops a target that becomes invalid, moves more than 192 blocks horizontally from home
        // (compared squared) or rises more than 256 blocks above home.
        if (m_5448_() != null && (!isValidThreat(m_5448_()) || m_5448_().m_20182_().m_82546_(home()).m_82542_(1, 0, 1).m_82556_() > 192L * 192L
            || m_5448_().m_20186_() > home().f_82480_ + 256)) m_6710_(null);
        // Every 20 ticks without a target, picks the nearest valid threat in a box 96 blocks
        // around home, from 24 below to 224 above.
        if (m_5448_() == null && f_19797_ % 20 == 0) m_6710_(m_9236_().m_6443_(LivingEntity.class,
            new AABB(home().m_82520_(-96, -24, -96), home().m_82520_(96, 224, 96)), this::isValidThreat)
            .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null));
        if (m_5448_() == null) {
            quietTicks++;
            // After more than 400 quiet ticks it goes home; if returnHome fails the counter keeps
            // rising and it retries every tick.
            if (quietTicks > 400 && !clip().equals("dormant") && returnHome()) quietTicks = 0;
            if (clip().equals("resettle") && elapsed() >= 120) track("dormant");
            return;
        }
        quietTicks = 0;
        // While bound or restrained it only tries a self-rescue every 10 ticks and does nothing
        // else.
        if (SpiritUnbindingHandler.hasAnyBinding(this) || BeastSpellCaster.isRestrained(this)) {
            if (f_19797_ % 10 == 0) BeastSpellCaster.trySelfRescue(this); return; }
        // Wake-up takes 120 ticks of awaken before alert; the burrow entry clips switch to
        // swimming after 80 ticks.
        if (clip().equals("dormant") || clip().equals("resettle")) { track("awaken"); return; }
        if (clip().equals("awaken")) { if (elapsed() >= 120) track("alert"); return; }
        if (clip().equals("burrow_enter") || clip().equals("burrow_dive")) {
            if (elapsed() >= 80) { track("burrow_swim"); burrowTicks = 0; } return;
        }
        if (clip().equals("burrow_swim")) {
            // On the first swim tick the breach point is chosen; a failure returns home with an
            // 80-tick cooldown.
            boolean first = ++burrowTicks == 1;
            if (first && prepareBreach(m_5448_()) == null) { returnHome(); cooldown = 80; return; }
            if (burrowExit != null) {
                Vec3 end = burrowExit.m_82520_(0, -54, 0), delta = end.m_82546_(m_20182_());
                // Swims toward a point 54 blocks under the exit at most 3 blocks per tick, so a
                // 30-block gap takes 10 ticks.
                Vec3 next = m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(3.0, delta.m_82553_())));
                if (!moveRoot(next, new ShiyuanMotion.Sample(0, 0, 0))) { returnHome(); cooldown = 80; return; }
            }
            // Breach is attempted after 120 swim ticks; a failed breach goes home with a 40-tick
            // cooldown.
            if (burrowTicks < 120) return;
            if (ShiyuanArts.beginBreach(this, m_5448_())) { burrowTicks = 0; cooldown = 60; }
            else { returnHome(); cooldown = 40; }
            return;
        }
        if (ShiyuanArts.majorActive(this)) return;
        // Any non-alert clip that has run its full duration falls back to alert, and new actions
        // start only from alert with no cooldown.
        if (!clip().equals("alert") && elapsed() >= ShiyuanAnimations.duration(animationTrackNetworkId())) { track("alert"); return; }
        if (!clip().equals("alert") || cooldown != 0) return;
        if (secondPhase() && f_19797_ >= surfaceUntil) { beginBurrow(); return; }
        double d = m_20270_(m_5448_());
        // Under 24 blocks it strikes if it can pay the grasp qi cost; from 24 to 40 blocks against
        // an unwarded target it whips one time in four, otherwise grasps.
        if (d < 24) {
            if (tryConsumeQi(Spell.SHIYUAN_GRASP.qiCost())) { biteTarget = m_5448_().m_20148_(); biteHit = false; track("strike"); cooldown = 35; }
        } else if (!(d > 40) && !SpiritUnbindingHandler.isWarded(m_5448_())) {
            if (f_19796_.m_188503_(4) == 0) {
                if (ShiyuanArts.cast(this, Spell.SHIYUAN_WHIP, m_5448_(), true)) cooldown = 100;
            } else if (ShiyuanArts.cast(this, Spell.SHIYUAN_GRASP, m_5448_(), true)) cooldown = 30;
        } else if (ShiyuanArts.cast(this, Spell.SHIYUAN_BEAM, m_5448_(), true)) cooldown = 140;
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // A valid living attacker becomes the target and wakes a dormant entity, even if the hit
        // is then reduced.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity living && isValidThreat(living)) {
            m_6710_(living); if (clip().equals("dormant")) track("awaken");
        }
        // Damage is cut to 10% unless drain damage bypasses that or the source carries the given
        // damage type tag; 1000 damage becomes 100.
        return super.m_6469_(source, JiangshiDrainDamage.bypasses(source) || source.m_269533_(DamageTypeTags.f_268738_)
            ? amount : amount * 0.10f);
    }

    @Override public void m_6667_(DamageSource source) { ShiyuanArts.cancel(this); if (!m_9236_().f_46443_) track("death"); super.m_6667_(source); }
    /**
     * Replaces vanilla death timing: the body is removed on the server after 120 death ticks,
     * leaving time for the death clip.
     */
    @Override protected void m_6153_() { f_20919_++; if (f_20919_ >= 120 && !m_9236_().f_46443_) m_142687_(Entity.RemovalReason.KILLED); }
    @Override public void m_142687_(Entity.RemovalReason reason) { if (!m_9236_().f_46443_) ShiyuanArts.cancel(this); super.m_142687_(reason); }

    @Override public boolean isValidThreat(@Nullable LivingEntity target) {
        // Rejects other entities of this same class, allies, spectators and players whose ability
        // flag is set, and defers soul-state and sect rules to their handlers.
        return target != null && target != this && target.m_6084_() && !target.m_5833_()
            && !(target instanceof ShiyuanGuyanEntity) && !(target instanceof Player player && player.m_150110_().f_35937_)
            && !m_7307_(target) && SoulStateHandler.canOrdinaryAffect(this, target)
            && SectCombatHandler.canApplyOffensiveEffect(this, target);
    }

    @Override public boolean isRealmLocked() { return true; }
    @Override public boolean supportsTrade() { return false; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return null; }
    @Override public Realm getRealm() { return Realm.LOOSE_IMMORTAL; }
    @Override public SubStage getSubStage() { return SubStage.LATE; }
    @Override public int getLooseImmortalTribulations() { return f_19804_.m_135370_(TRIB); }
    @Override public BeastLineage beastLineage() { return BeastLineage.SHIYUAN_GUYAN; }
    @Override public LivingEntity asEntity() { return this; }
    @Override public boolean isGenderMale() { return true; }
    @Override public int getCurrentQi() { return f_19804_.m_135370_(QI); }
    /**
     * Base qi capacity grows 400 per tribulation above 72: 81 gives 14400 + 3600 = 18000, matching
     * the synced default, before the lineage bonus and InfernoWorld adjustment.
     */
    @Override public int getMaxQi() { return InfernoWorld.capacity(this, 14_400 + (getLooseImmortalTribulations() - 72) * 400
        + BeastZhenyuanRules.maxQiBonus(NaturalSedimentation.augment(this, new int[5]))); }
    @Override public long currentQi() { return getCurrentQi(); }
    @Override public long maxQi() { return getMaxQi(); }
    /**
     * Non-positive costs succeed without spending; a cost above current qi fails and leaves qi
     * unchanged.
     */
    @Override public boolean tryConsumeQi(int n) { if (n <= 0) return true; if (n > getCurrentQi()) return false; f_19804_.m_135381_(QI, getCurrentQi() - n); return true; }
    /**
     * Both drain and restore clamp to what is available, so negative amounts change nothing and
     * return 0.
     */
    @Override public int drainQi(int n) { int x = Math.max(0, Math.min(n, getCurrentQi())); f_19804_.m_135381_(QI, getCurrentQi() - x); return x; }
    @Override public int restoreQi(int n) { int x = Math.max(0, Math.min(n, getMaxQi() - getCurrentQi())); f_19804_.m_135381_(QI, getCurrentQi() + x); return x; }
    @Override public int getBodyDefense() { return 75; }
    @Override public int beastAttackBonus() { return 140; }
    @Override public float effectiveMaxHealth() { return m_21233_(); }
    /**
     * Any clip other than alert counts as a posture that blocks casting.
     */
    @Override public boolean isCastingPostureBlocked() { return !clip().equals("alert"); }
    @Override public boolean knowsSpell(Spell s) { return s == Spell.BEAST_BASIC_ATTACK || BeastLearnedArts.knows(this, s)
        || s == Spell.SHIYUAN_BURROW || s == Spell.SPIRIT_UNLOCK || ShiyuanArts.isArt(s); }
    @Override public List<String> getSpellIds() { return BeastLearnedArts.union(this, BeastBasicAttack.withInnate(List.of(
        Spell.SHIYUAN_BURROW.id(), Spell.SHIYUAN_GRASP.id(), Spell.SHIYUAN_WHIP.id(), Spell.SHIYUAN_BREACH.id(),
        Spell.SHIYUAN_BEAM.id(), Spell.SPIRIT_UNLOCK.id()))); }
    @Override public void notifyShieldedHit(@Nullable Entity e) {
        if (e instanceof LivingEntity living && isValidThreat(living)) { m_6710_(living); if (clip().equals("dormant")) track("awaken"); }
    }
    // Clips are driven by the synced track id, not by vanilla animation states.
    @Override public AnimationState animationStateForNetworkId(int id) { return null; }
    @Override public int animationTrackNetworkId() { return f_19804_.m_135370_(TRACK); }
    @Override public int animationSequence() { return f_19804_.m_135370_(SEQ); }
    @Override public long animationStartGameTime() { return f_19804_.m_135370_(START); }
    @Override public Entity animationOwner() { return this; }
    public void setAim(Vec3 direction) { f_19804_.m_135381_(AIM, new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_)); }

    @Override public void m_7380_(CompoundTag tag) {
        // An entity saved mid-burrow is flagged to recover home on load, so it does not resume
        // underground.
        super.m_7380_(tag); tag.m_128379_("RecoverHome", clip().startsWith("burrow_") || recoverHome);
        tag.m_128405_("AncientSchema", 1); tag.m_128405_("Tribulations", getLooseImmortalTribulations());
        tag.m_128405_("AncientQi", getCurrentQi()); tag.m_128379_("SecondPhase", secondPhase());
        tag.m_128347_("HomeX", home().f_82479_); tag.m_128347_("HomeY", home().f_82480_); tag.m_128347_("HomeZ", home().f_82481_);
        if (encounter != null) tag.m_128362_("Encounter", encounter);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Tribulations are set before qi is read back because the qi clamp uses getMaxQi, which
        // depends on the tribulation count.
        f_19804_.m_135381_(TRIB, Math.max(72, Math.min(81, tag.m_128451_("Tribulations"))));
        f_19804_.m_135381_(QI, Math.max(0, Math.min(getMaxQi(), tag.m_128451_("AncientQi"))));
        f_19804_.m_135381_(PHASE2, tag.m_128471_("SecondPhase"));
        home = new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ"));
        encounter = tag.m_128403_("Encounter") ? tag.m_128342_("Encounter") : null;
        // Loaded entities skip the first-tick initialize, restart dormant and wait an 80-tick
        // cooldown before acting.
        initialized = true; recoverHome = tag.m_128471_("RecoverHome"); track("dormant"); cooldown = 80;
    }
}
