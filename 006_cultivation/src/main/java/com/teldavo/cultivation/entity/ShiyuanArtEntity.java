/*
 * Runs one cast of the Shiyuan spells as a gravity-free projectile that the server ticks and
 * clients only read through synced fields. start fixes the caster, spell kind, slot row, target
 * and damage. Each server tick then checks the caster and target and dispatches on the synced kind
 * to grasp, whip, breach or beam, which advance a shared age counter and discard the entity when
 * done. Damage goes through trace, which sweeps a thickened segment and uses the struck set to
 * limit repeat hits. Grasp holds its target through DharmaTargetLock, which is released on
 * removal, and casts read from a save discard themselves on their next tick.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.ShiyuanBloodline;
import com.teldavo.cultivation.cultivation.beast.ShiyuanMotion;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ShiyuanArtEntity extends Projectile implements SpellOriginCarrier {
    /**
     * Spell kind as an int: 0 grasp, 1 whip, 2 breach, 3 beam; start writes it and
     * originatingSpell maps it back on either side.
     */
    private static final EntityDataAccessor<Integer> ART = SynchedEntityData.m_135353_(ShiyuanArtEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.m_135353_(ShiyuanArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Network id of the target, or -1 when there is none, so clients can resolve target() without
     * the UUID.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(ShiyuanArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Copy of the server-side age counter for clients.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(ShiyuanArtEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Offset from the entity's position to where the beam stops, rewritten on every beam tick.
     */
    private static final EntityDataAccessor<Vector3f> RAY = SynchedEntityData.m_135353_(ShiyuanArtEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Ticks since start on the server; grasp resets it to 40 on capture.
     */
    private int age;
    /**
     * Set once grasp holds the target's lock, switching grasp from chasing to pulling.
     */
    private boolean captured;
    /**
     * Set when the entity is read from a save, so the next server tick discards it.
     */
    private boolean loaded;
    /**
     * Kept so the target can be found again by UUID while liveTarget is null.
     */
    private UUID targetUuid;
    private LivingEntity liveTarget;
    /**
     * Start point of the grasp pull: the spawn point at first, then the target's position at
     * capture.
     */
    private Vec3 initial = Vec3.f_82478_;
    /**
     * Current beam direction; for a ShiyuanGuyanEntity caster it turns gradually toward the aim.
     */
    private Vec3 heading = new Vec3(0, 1, 0);
    private float damage;
    /**
     * Breach fields are set only when a ShiyuanGuyanEntity casts breach; the motion samples are
     * played relative to this anchor.
     */
    private Vec3 breachAnchor;
    private double breachHeight;
    private int breachMode;
    /**
     * UUIDs already hit. Cleared before each whip lash and beam pulse, but never during breach, so
     * the breach window hits each entity once.
     */
    private final Set<UUID> struck = new HashSet<>();

    /**
     * Gravity is off so the entity stays exactly where the tick code places it.
     */
    public ShiyuanArtEntity(EntityType<? extends ShiyuanArtEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * Defaults: grasp kind, slot 0, no target (-1), age 0 and a zero beam vector.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ART, 0); this.f_19804_.m_135372_(SLOT, 0); this.f_19804_.m_135372_(TARGET, -1); this.f_19804_.m_135372_(AGE, 0); this.f_19804_.m_135372_(RAY, new Vector3f());
    }

    @Override
    public Spell originatingSpell() {
        return switch (this.f_19804_.m_135370_(ART)) { case 1 -> Spell.SHIYUAN_WHIP; case 2 -> Spell.SHIYUAN_BREACH; case 3 -> Spell.SHIYUAN_BEAM; default -> Spell.SHIYUAN_GRASP; };
    }

    public int slot() { return this.f_19804_.m_135370_(SLOT); }
    public int age() { return this.f_19804_.m_135370_(AGE); }
    public LivingEntity owner() { return this.m_19749_() instanceof LivingEntity living ? living : null; }
    /**
     * Clients look up the synced entity id and get null if that entity is not loaded there; the
     * server returns its cached live target.
     */
    public LivingEntity target() { return this.m_9236_().f_46443_ ? this.m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET)) instanceof LivingEntity living ? living : null : this.liveTarget; }
    public Vec3 beamVector() { Vector3f vec = this.f_19804_.m_135370_(RAY); return new Vec3(vec.x, vec.y, vec.z); }

    /**
     * Must run on the server before the first tick; without an owner that tick discards the cast.
     * The row is only stored as the synced slot.
     */
    public void start(LivingEntity caster, Spell spell, LivingEntity tgt, int row) {
        this.m_5602_(caster);
        // Any spell not listed falls back to 0 and ticks as grasp.
        this.f_19804_.m_135381_(ART, spell == Spell.SHIYUAN_WHIP ? 1 : spell == Spell.SHIYUAN_BREACH ? 2 : spell == Spell.SHIYUAN_BEAM ? 3 : 0);
        this.f_19804_.m_135381_(SLOT, row); this.liveTarget = tgt; this.targetUuid = tgt == null ? null : tgt.m_20148_(); this.f_19804_.m_135381_(TARGET, tgt == null ? -1 : tgt.m_19879_());
        this.damage = ShiyuanArts.damage(caster, spell); this.m_146884_(mouth(caster)); this.initial = this.m_20182_();
        // Example: a target 10 blocks above the anchor gives breachHeight 10 and mode 1 (leap), 80
        // gives mode 2 (rise then beam), and 3 gives mode 0 (bite); with no target the height is
        // 0.
        if (spell == Spell.SHIYUAN_BREACH && caster instanceof ShiyuanGuyanEntity boss) { this.breachAnchor = boss.breachAnchor(); this.breachHeight = tgt == null ? 0 : tgt.m_20186_() - this.breachAnchor.f_82480_; this.breachMode = this.breachHeight > 72 ? 2 : this.breachHeight > 6 ? 1 : 0; }
    }

    /**
     * A ShiyuanGuyanEntity supplies its own mouth point; other casters use their eye position.
     */
    public static Vec3 mouth(LivingEntity caster) { return caster instanceof ShiyuanGuyanEntity boss ? boss.mouth() : caster.m_146892_(); }

    @Override
    public void m_8119_() {
        // Casts restored from a save are transient and vanish on their first tick.
        super.m_8119_(); if (this.m_9236_().f_46443_) return; if (this.loaded) { this.m_146870_(); return; }
        // The cast ends as soon as the caster is missing, dead, in another level or time-stopped.
        LivingEntity caster = this.owner(); if (caster == null || !caster.m_6084_() || caster.m_9236_() != this.m_9236_() || TimeStasisHandler.isEntityStopped(caster)) { this.m_146870_(); return; }
        // Relinks a target whose live reference is null by looking up its UUID, then republishes
        // its id.
        if (this.liveTarget == null && this.targetUuid != null && this.m_9236_() instanceof ServerLevel level && level.m_8791_(this.targetUuid) instanceof LivingEntity found) { this.liveTarget = found; this.f_19804_.m_135381_(TARGET, found.m_19879_()); }
        // A target that fails ShiyuanArts.hits or changes level is dropped, and each mode handles
        // the missing target in its own way.
        if (this.liveTarget != null && (!ShiyuanArts.hits(caster, this.liveTarget) || this.liveTarget.m_9236_() != this.m_9236_())) { this.liveTarget = null; this.f_19804_.m_135381_(TARGET, -1); }
        // Age is incremented before dispatch, so the first mode call sees age 1.
        this.f_19804_.m_135381_(AGE, ++this.age);
        switch (this.originatingSpell()) { case SHIYUAN_GRASP -> grasp(caster); case SHIYUAN_WHIP -> whip(caster); case SHIYUAN_BREACH -> breach(caster); case SHIYUAN_BEAM -> beam(caster); default -> this.m_146870_(); }
    }

    /**
     * A point counts only on the server, with every chunk column within radius resident and its
     * block inside the world border.
     */
    private boolean resident(Vec3 point, double radius) { return this.m_9236_() instanceof ServerLevel level && ChunkResidency.areaColumnsResident(level, point, radius) && level.m_6857_().m_61937_(BlockPos.m_274446_(point)); }
    /**
     * Samples every 8 blocks along the segment so no stretch crosses an unloaded chunk, then needs
     * a block-collider raycast to miss. The len < .01 guard avoids dividing by zero on a near-zero
     * segment.
     */
    private boolean clear(Vec3 from, Vec3 to, LivingEntity caster) { double len = from.m_82554_(to); for (double d = 0; d <= len; d += 8) if (!resident(from.m_165921_(to, len < .01 ? 0 : d / len), 1)) return false; return resident(to, 1) && this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS; }

    /**
     * Two phases: the entity chases the target until within 2 blocks, then drags the locked target
     * along an eased path to the caster's mouth.
     */
    private void grasp(LivingEntity caster) {
        if (this.liveTarget == null || this.age > 370 || SpiritUnbindingHandler.isWarded(this.liveTarget)) { this.m_146870_(); return; }
        // Each step moves at most 2.0 blocks for a ShiyuanGuyanEntity caster or 0.8 otherwise,
        // clamped to the remaining distance so it never overshoots. Capture needs a squared
        // distance under 4, and it resets age to 40 so the pull starts at t = 0. A chase still
        // uncaptured at age 40 ends.
        if (!this.captured) { Vec3 center = this.liveTarget.m_20191_().m_82399_(); double speed = caster instanceof ShiyuanGuyanEntity ? 2.0 : .8; Vec3 move = this.m_20182_().m_82549_(center.m_82546_(this.m_20182_()).m_82541_().m_82490_(Math.min(speed, center.m_82554_(this.m_20182_())))); if (!clear(this.m_20182_(), move, caster)) { this.m_146870_(); return; } this.m_146884_(move); if (this.m_20182_().m_82557_(center) < 4) { DharmaTargetLock.acquire(this, this.liveTarget, this.liveTarget.m_20182_()); this.captured = DharmaTargetLock.ownedBy(this); this.initial = this.liveTarget.m_20182_(); this.age = 40; if (!this.captured) this.m_146870_(); } else if (this.age >= 40) this.m_146870_(); return; }
        // If another holder takes the lock, this pull ends.
        if (!DharmaTargetLock.ownedBy(this)) { this.m_146870_(); return; }
        // Smootherstep easing of the pull toward the caster's mouth.
        float t = Math.min(1, (this.age - 40) / 280F), eased = t * t * t * (t * (t * 6 - 15) + 10); Vec3 dest = this.initial.m_165921_(mouth(caster), eased);
        if (!resident(dest, 1) || !clear(this.liveTarget.m_20182_().m_82520_(0, .2, 0), dest.m_82520_(0, .2, 0), caster)) { this.m_146870_(); return; }
        // Small strikes of 0.18 × damage land at ages 80, 120, and so on up to 320, seven in all;
        // the entity sits at the target's mid-height.
        DharmaTargetLock.move(this, dest); this.m_146884_(dest.m_82520_(0, this.liveTarget.m_20206_() * .5, 0)); if (this.age % 40 == 0) ShiyuanArts.strike(this, caster, this.liveTarget, this.damage * .18F);
        // t reaches 1 at age 320, where a final blow of 3 × damage lands after that tick's small
        // strike. The health it removes, never below 0, feeds the bloodline; for example, 20 down
        // to 8 feeds 12.
        if (this.age >= 320) { float before = this.liveTarget.m_21223_(); ShiyuanArts.strike(this, caster, this.liveTarget, this.damage * 3); ShiyuanBloodline.feed(caster, Math.max(0, before - this.liveTarget.m_21223_())); this.m_146870_(); }
    }

    /**
     * Two lashes, arm 0 at age 38 and arm 1 at age 71, each tracing arm segments 2 to 5; the
     * entity stays at the mouth and ends after age 128.
     */
    private void whip(LivingEntity caster) {
        this.m_146884_(mouth(caster)); if (this.age > 128) { this.m_146870_(); return; }
        // Casters other than ShiyuanGuyanEntity build a tentacle_whip pose at the current age,
        // rooted 1.2 above their feet, turned 180 degrees and scaled .3, and hit with a 1.2
        // radius.
        if (this.age != 38 && this.age != 71) return; this.struck.clear(); boolean civilian = !(caster instanceof ShiyuanGuyanEntity);
        // Each segment runs from its bone origin along its arm axis for 6 units (segments 2 and
        // 3), 5 (segment 4) or 4 (segment 5), and is placed in the world by the caster's pose, yaw
        // and body scale, with radius 3. The struck set spans all four segments, so one lash hits
        // each entity once.
        if (!civilian) { ShiyuanPose pose = ((ShiyuanGuyanEntity) caster).pose(0); int arm = this.age == 38 ? 0 : 1; for (int seg = 2; seg < 6; seg++) { String bone = String.format(Locale.ROOT, "arm_%02d_%d", arm, seg); Vec3 a = ShiyuanPose.world(pose.point(bone, Vec3.f_82478_), caster.m_20182_(), caster.m_146908_(), ((ShiyuanGuyanEntity) caster).bodyScale()), b = ShiyuanPose.world(pose.point(bone, ShiyuanPose.armAxis(arm, seg).m_82490_(seg == 5 ? 4 : seg == 4 ? 5 : 6)), caster.m_20182_(), caster.m_146908_(), ((ShiyuanGuyanEntity) caster).bodyScale()); trace(caster, a, b, 3, this.damage); } }
        else { ShiyuanPose pose = new ShiyuanPose("tentacle_whip", this.age); int arm = this.age == 38 ? 0 : 1; Vec3 root = caster.m_20182_().m_82520_(0, 1.2, 0); for (int seg = 2; seg < 6; seg++) { String bone = String.format(Locale.ROOT, "arm_%02d_%d", arm, seg); Vec3 a = ShiyuanPose.world(pose.point(bone, Vec3.f_82478_), root, caster.m_146908_() + 180, .3F), b = ShiyuanPose.world(pose.point(bone, ShiyuanPose.armAxis(arm, seg).m_82490_(seg == 5 ? 4 : seg == 4 ? 5 : 6)), root, caster.m_146908_() + 180, .3F); trace(caster, a, b, 1.2, this.damage); } }
    }

    private void breach(LivingEntity caster) {
        // For a ShiyuanGuyanEntity caster, the cast moves that caster's body through motion
        // samples around breachAnchor.
        if (caster instanceof ShiyuanGuyanEntity boss) {
            // Without a target or anchor, the caster plays burrow_dive and the cast ends.
            if (this.liveTarget == null || this.breachAnchor == null) { boss.track("burrow_dive"); this.m_146870_(); return; }
            // The animation clip is started once, on age 1.
            String clip = this.breachMode == 2 ? "burrow_breach_cast" : this.breachMode == 1 ? "burrow_breach_leap" : "burrow_breach_bite"; if (this.age == 1) boss.track(clip);
            // Samples are taken in seconds (age / 20); if moveRoot rejects one, the breach is
            // finished early.
            double t = this.age / 20.0; ShiyuanMotion.Sample s = this.breachMode == 1 ? ShiyuanMotion.leap(t, this.breachHeight) : this.breachMode == 2 ? ShiyuanMotion.rise(t) : ShiyuanMotion.bite(t); if (!boss.moveRoot(this.breachAnchor, s)) { boss.finishBreach(); this.m_146870_(); return; }
            // Mode 2 never reaches the normal end: at age 80 it hands over to a new beam cast at
            // the same target.
            this.m_146884_(boss.mouth()); if (this.breachMode == 2 && this.age >= 80) { boss.track("alert"); this.m_146870_(); ShiyuanArts.cast(boss, Spell.SHIYUAN_BEAM, this.liveTarget, true); return; }
            // The bite hits over a seven-tick window centred on 57 for leap and 54 otherwise (for
            // example ages 51 to 57), along a one-block segment from the mouth with radius 12 and
            // double damage.
            int hit = this.breachMode == 1 ? 57 : 54; if (this.age >= hit - 3 && this.age <= hit + 3) { Vec3 mouth = boss.mouth(); trace(caster, mouth, mouth.m_82549_(boss.m_20154_()), 12, this.damage * 2); }
            // Leap ends at 160 through finishBreach; bite ends at 100 through surfaceRecovery.
            if (this.age >= (this.breachMode == 1 ? 160 : 100)) { if (this.breachMode == 1) boss.finishBreach(); else boss.surfaceRecovery(); this.m_146870_(); }
            return;
        }
        // Other casters stay in place and strike once at age 57, at a point 14 blocks ahead along
        // the horizontal look direction and 1 up, with radius 5 and double damage.
        this.m_146884_(caster.m_20182_()); if (this.age == 57) { Vec3 front = caster.m_20182_().m_82549_(caster.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(14)).m_82520_(0, 1, 0); trace(caster, front, front.m_82549_(caster.m_20154_()), 5, this.damage * 2); }
        if (this.age > 160) this.m_146870_();
    }

    private void beam(LivingEntity caster) {
        // Aim and ray are refreshed on every tick, but damage lands only from age 160 to 219.
        if (this.age > 320) { this.m_146870_(); return; }
        // Aims at the target's box centre, or along the caster's look when there is no target. For
        // ShiyuanGuyanEntity, the dot product is clamped before acos to keep rounding inside its
        // domain, and the lerp by turn / angle is renormalised because it only approximates a
        // fixed-angle step.
        Vec3 origin = caster instanceof ShiyuanGuyanEntity ? caster.m_20182_() : mouth(caster), aim = this.liveTarget == null ? caster.m_20154_() : this.liveTarget.m_20191_().m_82399_().m_82546_(origin).m_82541_();
        // The boss turns its beam at most 3 degrees per tick.
        if (caster instanceof ShiyuanGuyanEntity boss) { double angle = Math.acos(Math.max(-1, Math.min(1, this.heading.m_82526_(aim)))), turn = Math.PI / 60; this.heading = angle < turn ? aim : this.heading.m_165921_(aim, turn / angle).m_82541_(); boss.setAim(this.heading); } else this.heading = aim;
        // The beam starts 32 blocks out for ShiyuanGuyanEntity and 2 otherwise, and can extend 220
        // or 96 blocks beyond that.
        this.m_146884_(origin.m_82549_(this.heading.m_82490_(caster instanceof ShiyuanGuyanEntity ? 32 : 2))); double max = caster instanceof ShiyuanGuyanEntity ? 220 : 96, safe = 0;
        // Walks out in 4-block steps while each point has resident chunks within 8 and keeps the
        // last good distance; if the first point fails, safe stays 0 and the beam has no length.
        for (double d = 0; d <= max && resident(this.m_20182_().m_82549_(this.heading.m_82490_(d)), 8); d += 4) safe = d;
        // A block hit cuts the beam short at the impact point.
        Vec3 end = this.m_20182_().m_82549_(this.heading.m_82490_(safe)); if (safe > 0) { BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)); if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_(); }
        Vec3 ray = end.m_82546_(this.m_20182_()); this.f_19804_.m_135381_(RAY, new Vector3f((float) ray.f_82479_, (float) ray.f_82480_, (float) ray.f_82481_));
        if (caster instanceof ShiyuanGuyanEntity boss) { if (this.age == 160) boss.track("abyss_fire"); if (this.age == 220) boss.track("abyss_recover"); }
        // Pulses at ages 160, 170 and so on up to 210, six in all, clearing struck first so each
        // entity can be hit once per pulse.
        if (this.age >= 160 && this.age < 220 && this.age % 10 == 0) { this.struck.clear(); trace(caster, this.m_20182_(), end, caster instanceof ShiyuanGuyanEntity ? 6.8 : 1.2, this.damage); }
    }

    /**
     * Both ends must be resident before any search. Candidates are living entities that
     * ShiyuanArts.hits accepts, limited to the first 32 returned. A candidate is hit if its box,
     * grown by radius, crosses the segment or contains its start, and the line from the start to
     * its centre is clear. Each hit records its UUID in struck.
     */
    private void trace(LivingEntity caster, Vec3 from, Vec3 to, double radius, float amount) {
        if (!resident(from, radius) || !resident(to, radius)) return;
        for (LivingEntity candidate : this.m_9236_().m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(radius), living -> ShiyuanArts.hits(caster, living)).stream().limit(32).toList()) if (!this.struck.contains(candidate.m_20148_()) && (!candidate.m_20191_().m_82400_(radius).m_82371_(from, to).isEmpty() || candidate.m_20191_().m_82400_(radius).m_82390_(from)) && clear(from, candidate.m_20191_().m_82399_(), caster)) { this.struck.add(candidate.m_20148_()); ShiyuanArts.strike(this, caster, candidate, amount); }
    }

    /**
     * Gives up any DharmaTargetLock hold whenever the entity is removed, for any reason.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) { DharmaTargetLock.release(this); super.m_142687_(reason); }
    /**
     * Saved casts are tagged as transient; loading sets loaded whether or not the tag is present.
     */
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("TransientShiyuanCast", true); }
    /**
     * Any load makes the next server tick discard the cast.
     */
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.loaded = true; }
}
