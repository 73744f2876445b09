package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Owns every action state of one jiaoren: the three physical attacks (strike, tail sweep,
 * dash) and the animation channel of its divine arts.
 */
public final class JiaorenCombatController {

    /** Melee reach of the strike, measured from the melee origin to the target's bounding box. */
    public static final double STRIKE_REACH = 2.6;

    /** Radial reach of the tail sweep. */
    public static final double TAIL_SWEEP_REACH = 3.5;

    /** Knockback delivered by one tail lash. */
    public static final double TAIL_SWEEP_KNOCKBACK = 0.9;

    /** Knockback delivered by the forward dash. */
    public static final double DASH_KNOCKBACK = 0.7;

    /** How far the body box grows on each side when the dash looks for contacts. */
    public static final double DASH_CONTACT_INFLATE = 0.6;

    /** The tail sweep moves no one; it only knocks back. */
    public static final double TAIL_SWEEP_APPLIES_NO_DISPLACEMENT = 0.0;

    private static final String NBT_STRIKE_COOLDOWN = "JiaorenStrikeCooldown";
    private static final String NBT_SWEEP_COOLDOWN = "JiaorenSweepCooldown";
    private static final String NBT_DASH_COOLDOWN = "JiaorenDashCooldown";

    private final JiaorenEntity entity;

    // ---- cooldowns, in ticks ----
    private int strikeCooldown;
    private int sweepCooldown;
    private int dashCooldown;

    // ---- one-shot reaction track (hurt flinch) ----
    private int transientTicks;
    @Nullable private JiaorenEntity.AnimationTrack transientTrack;

    // ---- the active physical attack ----
    @Nullable private JiaorenEntity.AnimationTrack activeAttack;
    private int activeAttackTicks;
    private int activeAttackDuration;
    /** Tail sweep / dash: the entity ids this window already hit. */
    private final Set<Integer> windowHits = new HashSet<>();

    /** Whether the strike has already been settled. */
    private boolean activeAttackLanded;

    /** The melee target the swing was opened on - it is re-checked when the strike lands. */
    @Nullable private LivingEntity attackTarget;

    /** Number of hits that dealt damage. */
    private int settledHits;

    // ---- dash ----
    private Vec3 dashDirection = Vec3.f_82478_;

    /** Farthest {@code activeAttackTicks} the dash displacement has been applied through. */
    private int dashAppliedTick;

    private int channelElapsed;

    // ---- divine art channel ----
    @Nullable private JiaorenEntity.AnimationTrack channel;
    @Nullable private Spell channelSpell;
    private int channelTicks;

    JiaorenCombatController(JiaorenEntity entity) {
        this.entity = entity;
    }

    // ------------------------------------------------------------------------------------
    // Tick.
    // ------------------------------------------------------------------------------------

    void tickServer() {
        // A runtime human body is not an action-state owner.
        if (entity.humanForm()) {
            interrupt();
            return;
        }
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        // Cooldowns count down before the restraint check, so a restrained body still recovers;
        // time stasis returns earlier and freezes them as well.
        if (strikeCooldown > 0) strikeCooldown--;
        if (sweepCooldown > 0) sweepCooldown--;
        if (dashCooldown > 0) dashCooldown--;

        // A restrained body drops whatever it was doing and stays locked.
        if (BeastSpellCaster.isRestrained(entity)) {
            interrupt();
            entity.lockMovement();
            return;
        }
        if (!entity.m_6084_()) return;

        // A channel takes precedence over an attack, and a flinch only counts down while neither
        // runs.
        if (channel != null) {
            tickChannel();
            return;
        }
        if (activeAttack != null) {
            tickAttack();
            return;
        }
        if (transientTicks > 0) {
            transientTicks--;
            if (transientTicks == 0) {
                transientTrack = null;
                if (entity.m_6084_()) entity.refreshLocomotionTrack();
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Physical attacks.
    // ------------------------------------------------------------------------------------

    /**
     * The physical-attack realm gate: the strike opens at {@link Realm#QI_REFINING}, the sweep
     * at {@link Realm#FOUNDATION_BUILDING} and the dash at {@link Realm#GOLDEN_CORE}.
     */
    public static Realm physicalRealmGate(@Nullable JiaorenEntity.AnimationTrack track) {
        // A null or non-physical track maps to the highest gate, so it cannot pass the
        // physical-attack realm check like a real attack.
        if (track == null) return Realm.SOUL_FORMATION;
        return switch (track) {
            case STRIKE -> Realm.QI_REFINING;
            case TAIL_SWEEP -> Realm.FOUNDATION_BUILDING;
            case DASH -> Realm.GOLDEN_CORE;
            default -> Realm.SOUL_FORMATION;
        };
    }

    @Nullable
    static JiaorenAquaticRules.Attack attackOf(@Nullable JiaorenEntity.AnimationTrack track) {
        if (track == null) return null;
        return switch (track) {
            case STRIKE -> JiaorenAquaticRules.Attack.STRIKE;
            case TAIL_SWEEP -> JiaorenAquaticRules.Attack.TAIL_SWEEP;
            case DASH -> JiaorenAquaticRules.Attack.DASH;
            default -> null;
        };
    }

    /** Open a strike against a target within reach. */
    boolean beginStrike(@Nullable LivingEntity target) {
        if (!canOpenAttack(JiaorenEntity.AnimationTrack.STRIKE, target)
                || strikeCooldown > 0
                || !withinStrikeReach(target)) {
            return false;
        }
        JiaorenAquaticRules.Timeline timeline = timeline(JiaorenAquaticRules.Attack.STRIKE);
        openAttack(JiaorenEntity.AnimationTrack.STRIKE, target, timeline.durationTicks(), true);
        // The cooldown starts when the swing opens, not when it lands, so it runs down during the
        // swing itself.
        strikeCooldown = timeline.cooldownTicks();
        return true;
    }

    /** Open one radial tail sweep. */
    boolean beginTailSweep(@Nullable LivingEntity target) {
        if (!canOpenAttack(JiaorenEntity.AnimationTrack.TAIL_SWEEP, target) || sweepCooldown > 0) {
            return false;
        }
        JiaorenAquaticRules.Timeline timeline = timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP);
        openAttack(JiaorenEntity.AnimationTrack.TAIL_SWEEP, target, timeline.durationTicks(),
                false);
        sweepCooldown = timeline.cooldownTicks();
        windowHits.clear();
        return true;
    }

    /**
     * Open the forward dash toward the target. Only a jiaoren in water, with water ahead in the
     * direction of the target, can dash.
     */
    boolean beginDash(@Nullable LivingEntity target) {
        if (!canOpenAttack(JiaorenEntity.AnimationTrack.DASH, target) || dashCooldown > 0) {
            return false;
        }
        if (!(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel server)) return false;
        if (!entity.m_20069_()) return false;

        Vec3 toward = target.m_20182_().m_82546_(entity.m_20182_());
        // A target at the same position gives no direction to normalize; a squared length under
        // 1e-6 means the two are less than 0.001 blocks apart.
        if (toward.m_82556_() < 1.0e-6) return false;
        Vec3 direction = toward.m_82541_();

        if (!waterAhead(server, direction)) return false;

        JiaorenAquaticRules.Timeline timeline = timeline(JiaorenAquaticRules.Attack.DASH);
        openAttack(JiaorenEntity.AnimationTrack.DASH, target, timeline.durationTicks(), true);
        dashCooldown = timeline.cooldownTicks();
        dashDirection = direction;
        dashAppliedTick = 0;
        dashAppliedBlocks = 0.0;
        // Captured once so the whole dash follows one displacement curve and one damage kind.
        dashMale = entity.isGenderMale();
        windowHits.clear();
        return true;
    }

    /**
     * Instance form of the static check below, sampling from this jiaoren's own eyes.
     */
    boolean waterAhead(net.minecraft.server.level.ServerLevel server, Vec3 direction) {
        return waterAhead(server, entity, direction);
    }

    /**
     * Samples four blocks out from the eyes along {@code direction}; every sample must be in a
     * loaded chunk and hold water.
     */
    public static boolean waterAhead(net.minecraft.server.level.ServerLevel server,
            LivingEntity body, Vec3 direction) {
        if (server == null || body == null || direction == null
                || direction.m_82556_() < 1.0e-8) return false;
        Vec3 unit = direction.m_82541_();
        Vec3 origin = body.m_146892_();
        // Samples sit 1, 2, 3 and 4 blocks out along the unit direction, so a far target still
        // needs only four blocks of water. The first dry or non-resident cell fails the whole
        // check.
        for (int ahead = 1; ahead <= 4; ahead++) {
            BlockPos cell = BlockPos.m_274446_(origin.m_82549_(unit.m_82490_(ahead)));
            // Residency is checked before the fluid read so the probe never reads a block in a
            // chunk that is not loaded.
            if (!ChunkResidency.isResident(server, cell)) {
                return false;
            }
            if (!server.m_6425_(cell).m_205070_(FluidTags.f_13131_)) {
                return false;
            }
        }
        return true;
    }

    /** Gender captured when the dash opened; selects the dash displacement curve. */
    private boolean dashMale;

    private JiaorenAquaticRules.Timeline timeline(JiaorenAquaticRules.Attack attack) {
        return JiaorenAquaticRules.timeline(attack, entity.isGenderMale());
    }

    private boolean canOpenAttack(@Nullable JiaorenEntity.AnimationTrack track,
            @Nullable LivingEntity target) {
        // The realm check compares enum ordinals, so it relies on realms being declared from
        // lowest to highest.
        return !entity.m_9236_().f_46443_
                && entity.m_6084_()
                && !entity.m_6162_()
                && entity.isValidThreat(target)
                && activeAttack == null
                && channel == null
                && entity.getRealm().ordinal() >= physicalRealmGate(track).ordinal()
                && !BeastSpellCaster.isRestrained(entity)
                && !TimeStasisHandler.isEntityStopped(entity);
    }

    private void openAttack(JiaorenEntity.AnimationTrack track, LivingEntity target,
            int durationTicks, boolean turnToFace) {
        entity.m_6710_(target);
        attackTarget = target;
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackDuration = durationTicks;
        activeAttackLanded = false;
        // Opening an attack drops any flinch, so the flinch does not resume after the attack ends.
        transientTicks = 0;
        transientTrack = null;
        if (turnToFace) faceTarget(target);
        entity.setPrimaryTrack(track);
    }

    /** Advance the active attack by one tick. */
    private void tickAttack() {
        // The tick is raised before any check, so the first attack tick is 1, and window starts
        // and ends are counted from 1.
        activeAttackTicks++;
        JiaorenEntity.AnimationTrack track = activeAttack;
        if (track == JiaorenEntity.AnimationTrack.STRIKE) {
            JiaorenAquaticRules.Timeline timeline = timeline(JiaorenAquaticRules.Attack.STRIKE);
            // The strike settles once, on the first tick of its hit window.
            if (activeAttackTicks == timeline.windowStart() && !activeAttackLanded) {
                activeAttackLanded = true;
                settleStrike(timeline);
            }
        } else if (track == JiaorenEntity.AnimationTrack.TAIL_SWEEP) {
            JiaorenAquaticRules.Timeline timeline =
                    timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP);
            if (timeline.inWindow(activeAttackTicks)) settleTailSweep(timeline);
        } else if (track == JiaorenEntity.AnimationTrack.DASH) {
            tickDash();
        }

        // A duration of zero or one still runs one tick before finishing.
        if (activeAttackTicks >= activeAttackDuration) finishAttack();
    }

    private boolean withinStrikeReach(@Nullable LivingEntity target) {
        if (target == null) return false;
        return distanceToBody(target.m_20191_(), meleeOrigin()) <= STRIKE_REACH;
    }

    private Vec3 meleeOrigin() {
        return new Vec3(entity.m_20185_(),
                entity.m_20227_(0.6),
                entity.m_20189_());
    }

    /** The strike: the target must still be valid and within reach when the window opens. */
    private void settleStrike(JiaorenAquaticRules.Timeline timeline) {
        // Range and validity are checked again here because the target may have moved or stopped
        // being a threat since the swing opened.
        if (attackTarget == null || !entity.isValidThreat(attackTarget)) return;
        if (!withinStrikeReach(attackTarget)) return;

        float damage = attackDamage((float) timeline.damageMultiplier());
        if (!attackTarget.m_6469_(BeastStrikeKinds.mobStrike(entity, !entity.isGenderMale()), damage)) return;
        settledHits++;

        entity.m_5496_(net.minecraft.sounds.SoundEvents.f_12317_, 0.9f,
                1.15f);
    }

    /** Hits every valid target the sweep covers, once per window. */
    private void settleTailSweep(JiaorenAquaticRules.Timeline timeline) {
        if (!(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel server)) return;
        float damage = attackDamage((float) timeline.damageMultiplier());
        float facing = entity.m_146908_();
        Vec3 body = entity.m_20191_().m_82399_();

        // The inflated box only narrows the search; the ring test uses centre offsets on x and z
        // alone, relative to facing and reach.
        var inRing = server.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(timeline.reach()),
                target -> !windowHits.contains(target.m_19879_())
                        && JiaorenAquaticRules.tailSweepHits(
                                target.m_20191_().m_82399_().f_82479_ - body.f_82479_,
                                target.m_20191_().m_82399_().f_82481_ - body.f_82481_,
                                facing, timeline.reach())
                        && entity.isValidThreat(target));

        for (LivingEntity victim : inRing) {
            // An id is recorded before damage is tried, so a victim that refuses the hit is not
            // tried again in the same window.
            windowHits.add(victim.m_19879_());
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, true), damage)) continue;
            settledHits++;
            knockback(victim, TAIL_SWEEP_KNOCKBACK);
        }
    }

    /** Real forward motion of the dash, followed by contact checks. */
    private void tickDash() {
        if (!(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel server)) return;

        // Only the displacement not yet applied up to this tick is moved.
        double delta = JiaorenAquaticRules.dashDisplacementDelta(dashAppliedTick,
                activeAttackTicks, dashMale);
        // Max keeps the applied tick from moving backwards, so no stretch of the curve is applied
        // twice.
        dashAppliedTick = Math.max(dashAppliedTick, activeAttackTicks);

        if (delta > 1.0e-10) {
            Vec3 step = dashDirection.m_82490_(delta);
            // The step is limited to 1.6 blocks, and the body moves only if the shifted box is
            // free of collisions.
            step = BeastPlayerAttackRules.clampStep(step, 1.6);
            if (step.m_82556_() > 1.0e-10 && server.m_45756_(entity, entity.m_20191_().m_82383_(step))) {
                Vec3 before = entity.m_20182_();
                entity.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
                dashAppliedBlocks += entity.m_20182_().m_82554_(before);
            }
            // Velocity is cleared so the dash position comes only from the curve, not from
            // leftover momentum.
            entity.m_20256_(Vec3.f_82478_);
            // Contacts are checked only on ticks that moved the body.
            settleDashContacts(server);
        }
    }

    private void settleDashContacts(net.minecraft.server.level.ServerLevel server) {
        float damage = attackDamage((float) timeline(JiaorenAquaticRules.Attack.DASH)
                .damageMultiplier());
        AABB hull = entity.m_20191_().m_82400_(DASH_CONTACT_INFLATE);
        var hit = server.m_6443_(LivingEntity.class, hull,
                target -> !windowHits.contains(target.m_19879_()) && entity.isValidThreat(target));
        for (LivingEntity victim : hit) {
            windowHits.add(victim.m_19879_());
            victim.f_19802_ = 0;
            if (!victim.m_6469_(BeastStrikeKinds.mobStrike(entity, !dashMale), damage)) continue;
            settledHits++;
            knockback(victim, DASH_KNOCKBACK);
        }
    }

    /** Knockback away from the jiaoren, unless the victim is immune to forced movement. */
    private void knockback(LivingEntity victim, double strength) {
        if (DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity)) return;
        Vec3 away = victim.m_20182_().m_82546_(entity.m_20182_());
        // The offset is negated because this knockback call pushes the victim away from the
        // direction it is given.
        victim.m_147240_((float) strength, -away.f_82479_, -away.f_82481_);
    }

    /** Distance from a point to the nearest point of a box; zero when the point is inside. */
    private static double distanceToBody(AABB box, Vec3 point) {
        // On each axis the gap is zero inside the box's span. Example: box x from 0 to 1 and point
        // x 2.5 give dx = 1.5.
        double dx = Math.max(0.0, Math.max(box.f_82288_ - point.f_82479_,
                point.f_82479_ - box.f_82291_));
        double dy = Math.max(0.0, Math.max(box.f_82289_ - point.f_82480_,
                point.f_82480_ - box.f_82292_));
        double dz = Math.max(0.0, Math.max(box.f_82290_ - point.f_82481_,
                point.f_82481_ - box.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private float attackDamage(float multiplier) {
        // Only the base attribute is scaled; the bonus is added after. Example: base 6, multiplier
        // 1.5, bonus 2 gives 11.
        return (float) entity.m_21133_(Attributes.f_22281_) * multiplier
                + entity.beastAttackBonus();
    }

    /**
     * Cooldowns and the settled-hit count are kept; only the per-attack state is reset.
     */
    private void finishAttack() {
        activeAttack = null;
        attackTarget = null;
        activeAttackTicks = 0;
        activeAttackDuration = 0;
        windowHits.clear();
        dashDirection = Vec3.f_82478_;
        dashAppliedTick = 0;
        if (entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    // ------------------------------------------------------------------------------------
    // Divine arts.
    // ------------------------------------------------------------------------------------

    /**
     * Open the animation channel of a jiaoren divine art. Any running attack is closed first;
     * movement stays locked for the length of the channel.
     */
    boolean beginDivineArt(Spell spell) {
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || channel != null) return false;
        if (BeastSpellCaster.isRestrained(entity) || TimeStasisHandler.isEntityStopped(entity)) {
            return false;
        }
        JiaorenEntity.AnimationTrack track = channelTrackFor(spell);
        if (track == null) return false;
        // A running attack is closed first so the channel never overlaps an attack.
        if (activeAttack != null) finishAttack();
        transientTicks = 0;
        transientTrack = null;
        channel = track;
        channelSpell = spell;
        // The channel length depends on gender at the time of the cast.
        channelTicks = track.durationTicks(entity.isGenderMale());
        channelElapsed = 0;
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    /** The animation channel each jiaoren divine art plays. */
    @Nullable
    static JiaorenEntity.AnimationTrack channelTrackFor(@Nullable Spell spell) {
        if (spell == null) return null;
        return switch (spell) {
            case CANGLAN_TORRENT, MOONTIDE_VEIL, JIAOZHU_TEARS ->
                    JiaorenEntity.AnimationTrack.TIDAL_CAST;
            default -> null;
        };
    }

    private void tickChannel() {
        channelElapsed++;
        channelTicks--;
        entity.lockMovement();
        // A track length of zero or one ends the channel on its first tick.
        if (channelTicks <= 0) {
            finishChannel();
        }
    }

    private void finishChannel() {
        channel = null;
        channelSpell = null;
        channelTicks = 0;
        channelElapsed = 0;
        if (entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    // ------------------------------------------------------------------------------------
    // Reactions and interruption.
    // ------------------------------------------------------------------------------------

    /** A hurt flinch plays only while no attack or channel is running. */
    void playHurt() {
        // A flinch never overrides an attack or a channel; it is simply dropped.
        if (activeAttack == null && channel == null && entity.m_6084_()) {
            transientTicks = JiaorenEntity.AnimationTrack.HURT.durationTicks(entity.isGenderMale());
            transientTrack = JiaorenEntity.AnimationTrack.HURT;
            entity.setPrimaryTrack(JiaorenEntity.AnimationTrack.HURT);
        }
    }

    /**
     * Cancel any attack, channel or flinch; if something was cancelled on a living body, its
     * locomotion track is refreshed.
     */
    void interrupt() {
        // This is worked out before anything is cleared, so locomotion is refreshed only when
        // something was actually running.
        boolean actionCancelled = activeAttack != null || channel != null || transientTicks > 0;
        if (activeAttack != null) finishAttack();
        if (channel != null) finishChannel();
        transientTicks = 0;
        transientTrack = null;
        if (actionCancelled && entity.m_6084_()) entity.refreshLocomotionTrack();
    }

    void onDeath() {
        interrupt();
        entity.setPrimaryTrack(JiaorenEntity.AnimationTrack.DEATH);
    }

    // ------------------------------------------------------------------------------------
    // Save data.
    // ------------------------------------------------------------------------------------

    void writeNbt(CompoundTag tag) {
        // Only cooldowns are saved; attack, channel and flinch state never outlive a save.
        tag.m_128405_(NBT_STRIKE_COOLDOWN, strikeCooldown);
        tag.m_128405_(NBT_SWEEP_COOLDOWN, sweepCooldown);
        tag.m_128405_(NBT_DASH_COOLDOWN, dashCooldown);
    }

    void readNbt(CompoundTag tag) {
        boolean male = entity.isGenderMale();
        // Saved values are clamped to 0 through the current gender's full cooldown, so a negative
        // or overlong value cannot stall an attack. A missing key reads as 0.
        strikeCooldown = Mth.m_14045_(tag.m_128451_(NBT_STRIKE_COOLDOWN), 0,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, male)
                        .cooldownTicks());
        sweepCooldown = Mth.m_14045_(tag.m_128451_(NBT_SWEEP_COOLDOWN), 0,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, male)
                        .cooldownTicks());
        dashCooldown = Mth.m_14045_(tag.m_128451_(NBT_DASH_COOLDOWN), 0,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, male)
                        .cooldownTicks());

        // Any half-played action is cleared after loading, since its state was never saved.
        interrupt();
        // A body that is already dying resumes the death track at its counter, clamped to the
        // track's length.
        if (entity.m_21224_() || entity.f_20919_ > 0) {
            entity.setPrimaryTrack(JiaorenEntity.AnimationTrack.DEATH,
                    Mth.m_14045_(entity.f_20919_, 0,
                            JiaorenEntity.AnimationTrack.DEATH.durationTicks(male)));
        }
    }

    // ------------------------------------------------------------------------------------
    // Small reads.
    // ------------------------------------------------------------------------------------

    private void faceTarget(LivingEntity target) {
        Vec3 delta = target.m_20182_().m_82546_(entity.m_20182_());
        if (delta.m_165925_() < 1.0e-8) return;
        // Converts atan2 to the game's yaw, where 0 faces +z. Example: an offset of (0, 0, 1)
        // gives 90 - 90 = 0.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_)
                * 180.0 / Math.PI) - 90.0f;
        entity.m_146922_(yaw);
        // Body and head yaw are set too, so the model does not turn toward the target over later
        // ticks.
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    boolean isMovementLocked() {
        if (activeAttack == JiaorenEntity.AnimationTrack.DASH) {
            // During a dash, movement is locked only through the hit window; after it, locomotion
            // may resume while the attack finishes its animation.
            return channel != null || transientTicks > 0 || inDashWindow();
        }
        return activeAttack != null || channel != null || transientTicks > 0;
    }

    boolean drivesOwnMotion() {
        // Only while inside its window does the dash move the body itself through the curve.
        return activeAttack == JiaorenEntity.AnimationTrack.DASH && inDashWindow();
    }

    /** Whether the dash is still at or before the end of its hit window. */
    private boolean inDashWindow() {
        return activeAttackTicks <= timeline(JiaorenAquaticRules.Attack.DASH).windowEnd();
    }

    boolean hasActiveAttack() {
        return activeAttack != null;
    }

    boolean isChanneling() {
        return channel != null;
    }

    @Nullable
    Spell channelSpell() {
        return channelSpell;
    }

    int channelElapsed() {
        return channelElapsed;
    }

    int activeAttackTicks() {
        return activeAttackTicks;
    }

    @Nullable
    JiaorenEntity.AnimationTrack activeAttack() {
        return activeAttack;
    }

    int strikeCooldown() {
        return strikeCooldown;
    }

    int tailSweepCooldown() {
        return sweepCooldown;
    }

    int dashCooldown() {
        return dashCooldown;
    }

    int settledHits() {
        return settledHits;
    }

    double dashAppliedBlocks() {
        return dashAppliedBlocks;
    }

    /** Distance the dash has actually carried the body since it opened. */
    private double dashAppliedBlocks;
}
