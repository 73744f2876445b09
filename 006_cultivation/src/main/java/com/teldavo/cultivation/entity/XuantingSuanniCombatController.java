/*
 * Runs the beast's combat on the server, one tick at a time. It keeps cooldown counters for two
 * attacks (riving peak and pounce) and two channels (roar and thunder call), plus a jade armor
 * timer with its own cooldown. tickServer is the per-tick entry point: human form or restraint
 * drops any running attack or channel, otherwise cooldowns count down and then the channel, the
 * attack and the armor advance in that order. beginAttack, beginChannel and beginDivineArt start
 * an action only when their guards pass, and they spend the matching cooldown at once. A pounce
 * carries the entity along a scripted arc from a stored origin to a destination, and every hit
 * resolves through settleAttackHit. Cooldowns and armor timers go through NBT, while attack and
 * channel state is reset on load.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-owned combat authority for {@link XuantingSuanniEntity}.
 */
final class XuantingSuanniCombatController {
    /**
     * Length of the death animation; readNbt clamps a restored death timer into 0..40 when it
     * replays DEATH.
     */
    static final int DEATH_DURATION_TICKS = 40;

    static final int ROAR_DURATION_TICKS = 56;
    static final int THUNDER_CALL_DURATION_TICKS = 60;
    static final int RIVING_PEAK_DURATION_TICKS = 26;
    /**
     * Tick on which a non-pounce attack resolves its single hit in tickAttackState; the attack
     * itself ends at its track's own duration.
     */
    static final int RIVING_PEAK_HIT_TICK = 12;
    static final int RIVING_PEAK_COOLDOWN_TICKS = 30;
    static final double RIVING_PEAK_REACH = 4.5D;
    static final float RIVING_PEAK_DAMAGE_MULTIPLIER = 1.0F;
    static final double RIVING_PEAK_KNOCKBACK = 0.60D;

    static final int POUNCE_COOLDOWN_TICKS = 200;
    /**
     * Horizontal range checked only when a pounce starts; a target 2.5 or 51 blocks away is
     * rejected and no cooldown is spent.
     */
    static final double POUNCE_MIN_DISTANCE = 3.0D;
    static final double POUNCE_MAX_DISTANCE = 50.0D;
    static final double POUNCE_REACH = 4.0D;
    static final float POUNCE_DAMAGE_MULTIPLIER = 1.60F;
    static final double POUNCE_KNOCKBACK = 1.20D;
    /**
     * Upper clamp for the arc height scale in advancePounce: the scale is distance / 8 clamped to
     * 1..3, so a 40-block leap gets 3 rather than 5.
     */
    static final double POUNCE_MAX_HEIGHT_SCALE = 3.0D;

    static final int ROAR_COOLDOWN_TICKS = 160;
    static final int THUNDER_CALL_COOLDOWN_TICKS = 240;

    /**
     * Keys for the only values that persist: the four cooldowns and the two jade armor timers.
     */
    private static final String NBT_RIVING_PEAK_COOLDOWN = "RivingPeakCooldown";
    private static final String NBT_POUNCE_COOLDOWN = "PounceCooldown";
    private static final String NBT_ROAR_COOLDOWN = "RoarCooldown";
    private static final String NBT_THUNDER_CALL_COOLDOWN = "ThunderCallCooldown";

    private static final String NBT_JADE_ARMOR_TICKS = "JadeArmorTicks";
    private static final String NBT_JADE_ARMOR_COOLDOWN = "JadeArmorCooldown";

    private final XuantingSuanniEntity entity;

    private int rivingPeakCooldown;
    private int pounceCooldown;
    private int roarCooldown;
    private int thunderCallCooldown;

    /**
     * Channel state; remaining ticks count down from the track duration, and track and session are
     * cleared together when it reaches zero or is interrupted. The session is set only by
     * beginDivineArt.
     */
    private int channelTicksRemaining;
    private XuantingSuanniEntity.AnimationTrack channelTrack;
    private XuantingDivineArts.Session channelSession;

    private int jadeArmorTicks;
    private int jadeArmorCooldown;

    /**
     * At most one attack runs at a time, and null means none; activeAttackLanded keeps each attack
     * to a single damaging hit.
     */
    private XuantingSuanniEntity.AnimationTrack activeAttack;
    private int activeAttackTicks;
    private boolean activeAttackLanded;

    /**
     * Pounce path endpoints and phase flags: airborne runs from the launch on tick 7 until
     * landing, and grounded blocks further advancePounce calls for the rest of the attack.
     */
    private Vec3 pounceOrigin = Vec3.f_82478_;
    private Vec3 pounceDestination = Vec3.f_82478_;
    private boolean pounceAirborne;
    private boolean pounceGrounded;

    XuantingSuanniCombatController(XuantingSuanniEntity entity) {
        this.entity = entity;
    }

    /**
     * Cooldowns tick before the restraint check, so a restrained beast still recovers them, and
     * jade armor keeps counting while restrained. In human form nothing ticks, not even cooldowns
     * or armor.
     */
    void tickServer() {
        if (entity.humanForm()) {
            interruptForRestraint();
            return;
        }
        tickCooldowns();
        if (BeastSpellCaster.isRestrained(entity)) {
            interruptForRestraint();
            tickJadeArmor();
            return;
        }
        tickChannel();
        tickAttackState();
        tickJadeArmor();
    }

    /**
     * The animation returns to IDLE only if something was running and the entity passes the
     * liveness check, so calling this every tick while restrained does not keep resetting the
     * track. Spent cooldowns stay spent.
     */
    void interruptForRestraint() {
        boolean wasBusy = activeAttack != null || channelTicksRemaining > 0;
        cancelActiveAttack();
        channelTicksRemaining = 0;
        channelTrack = null;
        channelSession = null;
        if (wasBusy && entity.m_6084_()) {
            entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.IDLE);
        }
    }

    /**
     * Fails on the client, when either side fails the liveness check, while movement is locked by
     * a channel or a flight, while another attack runs, or when the track is not an attack track
     * or is cooling down. Non-attack tracks report an Integer.MAX_VALUE cooldown, so that check
     * rejects them as well.
     */
    boolean beginAttack(XuantingSuanniEntity.AnimationTrack track, @Nullable LivingEntity target) {
        if (entity.m_9236_().f_46443_ || target == null || !target.m_6084_() || !entity.m_6084_()
            || isMovementLocked() || activeAttack != null || !isAttackTrack(track)
            || attackCooldown(track) > 0) {
            return false;
        }
        if (track == XuantingSuanniEntity.AnimationTrack.POUNCE) {
            // The pounce range check runs before any state changes. Origin and destination are
            // snapshots, and the destination keeps following the target during the windup ticks.
            double horizontal = horizontalDistance(entity.m_20182_(), target.m_20182_());
            if (horizontal < POUNCE_MIN_DISTANCE || horizontal > POUNCE_MAX_DISTANCE) {
                return false;
            }
            pounceOrigin = entity.m_20182_();
            pounceDestination = target.m_20182_();
            pounceAirborne = false;
            pounceGrounded = false;
        }

        entity.m_6710_(target);
        activeAttack = track;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        // The cooldown is spent at the start rather than on a hit, so a missed attack still costs
        // the full cooldown.
        setAttackCooldown(track);
        entity.setPrimaryTrack(track);
        entity.m_21573_().m_26573_();
        entity.m_6858_(false);
        if (track == XuantingSuanniEntity.AnimationTrack.RIVING_PEAK
            && entity.m_9236_() instanceof ServerLevel level) {
            BeastSpellVfx.cast(level, entity)
                .atSocket(Spell.RIVING_PEAK)
                .run(BeastSpellVfx.Program.RIVING_PEAK_SWING);
        }
        return true;
    }

    boolean canBeginChannel(XuantingSuanniEntity.AnimationTrack track) {
        // Restraint and human form are not checked here; tickServer cancels the channel on its
        // next tick if either applies.
        return !entity.m_9236_().f_46443_
            && entity.m_6084_()
            && activeAttack == null
            && channelTicksRemaining <= 0
            && isChannelTrack(track)
            && channelCooldown(track) <= 0;
    }

    /**
     * Movement locks at once, and tickChannel locks it again every tick until the count reaches
     * zero. The session is cleared so that a plain channel never ticks an earlier session.
     */
    boolean beginChannel(XuantingSuanniEntity.AnimationTrack track) {
        if (!canBeginChannel(track)) {
            return false;
        }
        channelTrack = track;
        channelTicksRemaining = track.durationTicks();
        channelSession = null;
        setChannelCooldown(track);
        entity.setPrimaryTrack(track);
        entity.lockMovement();
        return true;
    }

    /**
     * A session opens only after beginChannel succeeds, so a start refused by cooldown or a busy
     * state opens nothing. A spell with no channel track returns false.
     */
    boolean beginDivineArt(Spell spell) {
        XuantingSuanniEntity.AnimationTrack track = XuantingDivineArts.channelTrackFor(spell);
        if (track == null || !beginChannel(track)) {
            return false;
        }
        channelSession = XuantingDivineArts.openSession(entity, spell);
        return true;
    }

    /**
     * Refused while the armor is up or cooling down; the cooldown starts only when the armor
     * expires in tickJadeArmor, not at activation.
     */
    boolean activateJadeArmor() {
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || jadeArmorTicks > 0 || jadeArmorCooldown > 0) {
            return false;
        }
        jadeArmorTicks = XuantingSuanniEntity.JADE_ARMOR_DURATION_TICKS;
        entity.syncJadeArmor(true, jadeArmorTicks);
        return true;
    }

    /**
     * The state is synced to the entity on multiples of ten and at zero, not on every tick. For
     * example, with 25 ticks left it syncs at 20, 10 and 0. The cooldown counts down only while
     * the armor is down.
     */
    private void tickJadeArmor() {
        if (jadeArmorTicks > 0) {
            jadeArmorTicks--;
            XuantingDivineArts.tickJadeArmor(entity, jadeArmorTicks);
            if (jadeArmorTicks == 0 || jadeArmorTicks % 10 == 0) {
                entity.syncJadeArmor(jadeArmorTicks > 0, jadeArmorTicks);
            }
            if (jadeArmorTicks == 0) {
                jadeArmorCooldown = XuantingDivineArts.JADE_ARMOR_COOLDOWN_TICKS;
                XuantingDivineArts.onJadeArmorEnd(entity);
            }
        } else if (jadeArmorCooldown > 0) {
            jadeArmorCooldown--;
        }
    }

    void onHurt(@Nullable Player player) {
    }

    /**
     * Clears attack, channel and armor state and syncs the armor off; cooldowns keep their values.
     */
    void onDeath() {
        cancelActiveAttack();
        channelTicksRemaining = 0;
        channelTrack = null;
        channelSession = null;
        jadeArmorTicks = 0;
        entity.syncJadeArmor(false, 0);
        entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.DEATH);
    }

    void writeNbt(CompoundTag tag) {
        tag.m_128405_(NBT_RIVING_PEAK_COOLDOWN, rivingPeakCooldown);
        tag.m_128405_(NBT_POUNCE_COOLDOWN, pounceCooldown);
        tag.m_128405_(NBT_ROAR_COOLDOWN, roarCooldown);
        tag.m_128405_(NBT_THUNDER_CALL_COOLDOWN, thunderCallCooldown);

        tag.m_128405_(NBT_JADE_ARMOR_TICKS, jadeArmorTicks);
        tag.m_128405_(NBT_JADE_ARMOR_COOLDOWN, jadeArmorCooldown);
    }

    /**
     * Each stored value is clamped to 0..its own maximum, so a stored pounce cooldown of 500 comes
     * back as 200. Transient attack and channel state is then reset. A living entity goes to IDLE;
     * one that is dying resumes DEATH at its clamped death time.
     */
    void readNbt(CompoundTag tag) {
        rivingPeakCooldown = Mth.m_14045_(tag.m_128451_(NBT_RIVING_PEAK_COOLDOWN), 0, RIVING_PEAK_COOLDOWN_TICKS);
        pounceCooldown = Mth.m_14045_(tag.m_128451_(NBT_POUNCE_COOLDOWN), 0, POUNCE_COOLDOWN_TICKS);
        roarCooldown = Mth.m_14045_(tag.m_128451_(NBT_ROAR_COOLDOWN), 0, ROAR_COOLDOWN_TICKS);
        thunderCallCooldown = Mth.m_14045_(tag.m_128451_(NBT_THUNDER_CALL_COOLDOWN), 0, THUNDER_CALL_COOLDOWN_TICKS);

        jadeArmorTicks = Mth.m_14045_(tag.m_128451_(NBT_JADE_ARMOR_TICKS), 0, XuantingSuanniEntity.JADE_ARMOR_DURATION_TICKS);
        jadeArmorCooldown = Mth.m_14045_(tag.m_128451_(NBT_JADE_ARMOR_COOLDOWN), 0, XuantingDivineArts.JADE_ARMOR_COOLDOWN_TICKS);

        entity.syncJadeArmor(jadeArmorTicks > 0, jadeArmorTicks);
        cancelActiveAttack();
        channelTicksRemaining = 0;
        channelTrack = null;
        channelSession = null;
        if (!entity.m_21224_() && entity.f_20919_ <= 0) {
            entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.IDLE);
        } else {
            entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.DEATH,
                Mth.m_14045_(entity.f_20919_, 0, DEATH_DURATION_TICKS));
        }
    }

    private void tickCooldowns() {
        if (rivingPeakCooldown > 0) {
            rivingPeakCooldown--;
        }
        if (pounceCooldown > 0) {
            pounceCooldown--;
        }
        if (roarCooldown > 0) {
            roarCooldown--;
        }
        if (thunderCallCooldown > 0) {
            thunderCallCooldown--;
        }
    }

    /**
     * elapsed is measured after the decrement, so the first tick passes 1 and the last tick passes
     * the full duration. With a duration of 60, the first tick leaves 59 and passes elapsed 1.
     */
    private void tickChannel() {
        if (channelTicksRemaining <= 0) {
            return;
        }
        channelTicksRemaining--;
        entity.lockMovement();
        if (channelSession != null && channelTrack != null) {
            int elapsed = channelTrack.durationTicks() - channelTicksRemaining;
            XuantingDivineArts.tickSession(entity, channelSession, elapsed);
        }
        if (channelTicksRemaining == 0) {
            channelTrack = null;
            channelSession = null;
            // Stay in the current animation if an attack has taken over the primary track
            // meanwhile.
            if (activeAttack == null && entity.m_6084_()) {
                entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.IDLE);
            }
        }
    }

    /**
     * activeAttackTicks is incremented first, so an attack's first tick is 1. Pounce follows its
     * own timeline. Any other attack sets landed before settleAttackHit, so a swing that is out of
     * reach on tick 12 is not retried.
     */
    private void tickAttackState() {
        if (activeAttack == null || !entity.m_6084_()) {
            return;
        }
        activeAttackTicks++;
        LivingEntity target = entity.m_5448_();
        if (activeAttack == XuantingSuanniEntity.AnimationTrack.POUNCE) {
            tickPounce(target);
        } else if (!activeAttackLanded && activeAttackTicks >= RIVING_PEAK_HIT_TICK) {
            activeAttackLanded = true;
            settleAttackHit(activeAttack, target);
        }
        if (activeAttackTicks >= activeAttack.durationTicks()) {
            finishActiveAttack();
        }
    }

    /**
     * Timeline: ticks 1 to 6 are windup, tracking the target and holding velocity at zero; tick 7
     * launches; ticks 17 to 20 are the hit window; tick 20 forces a landing if the beast is still
     * airborne.
     */
    private void tickPounce(@Nullable LivingEntity target) {
        int tick = activeAttackTicks;
        if (tick < 7) {
            if (target != null && target.m_6084_()) {
                pounceDestination = target.m_20182_();
                entity.m_21563_().m_24960_(target, 60.0F, 60.0F);
                faceDestination();
            }
            entity.m_20256_(Vec3.f_82478_);
            return;
        }
        if (tick == 7) {
            pounceAirborne = true;
            if (entity.m_9236_() instanceof ServerLevel level) {
                BeastSpellVfx.cast(level, entity)
                    .atFeet()
                    .run(BeastSpellVfx.Program.THUNDER_POUNCE_LEAP);
            }
        }
        if (pounceAirborne && !pounceGrounded) {
            advancePounce(tick);
        }
        // Reach is measured after this tick's movement. Here landed is set only on a hit attempt
        // within reach, so the check repeats each tick of the window until one lands.
        if (!activeAttackLanded && tick >= 17 && tick <= 20 && target != null && target.m_6084_()
            && withinReach(POUNCE_REACH, target)) {
            activeAttackLanded = true;
            settleAttackHit(XuantingSuanniEntity.AnimationTrack.POUNCE, target);
        }
        if (tick >= 20 && pounceAirborne) {
            landPounce();
        }
    }

    private void advancePounce(int tick) {
        // Each tick the position is computed from the origin rather than added up step by step, so
        // a blocked or shortened move does not carry error into later ticks.
        Vec3 flat = new Vec3(pounceDestination.f_82479_ - pounceOrigin.f_82479_, 0.0D,
            pounceDestination.f_82481_ - pounceOrigin.f_82481_);
        double distance = flat.m_82553_();
        Vec3 direction = distance < 1.0E-6D ? Vec3.f_82478_ : flat.m_82490_(1.0D / distance);
        // For example, a 16-block flat leap gives heightScale 2, so the arc height from
        // XuantingPounceMotion is doubled. A zero-length leap has no direction and only rises and
        // falls in place.
        double heightScale = Mth.m_14008_(distance / 8.0D, 1.0D, POUNCE_MAX_HEIGHT_SCALE);
        double forward = XuantingPounceMotion.forwardFraction(tick);
        double arc = XuantingPounceMotion.heightBlocks(tick) * heightScale;
        // The height change between origin and destination is spread linearly by the forward
        // fraction, and the arc is added on top.
        double dy = (pounceDestination.f_82480_ - pounceOrigin.f_82480_) * forward;
        Vec3 desired = pounceOrigin.m_82549_(direction.m_82490_(forward * distance))
            .m_82520_(0.0D, dy + arc, 0.0D);
        Vec3 step = desired.m_82546_(entity.m_20182_());
        if (step.m_82556_() < 1.0E-8D) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Take the full step when free; if blocked, only a rising vertical step is retried before landing.
        if (level.m_45756_(entity, entity.m_20191_().m_82383_(step))) {
            entity.m_6478_(MoverType.SELF, step);
        } else {
            Vec3 verticalOnly = new Vec3(0.0D, step.f_82480_, 0.0D);
            if (step.f_82480_ > 0.0D && level.m_45756_(
                entity, entity.m_20191_().m_82383_(verticalOnly))) {
                entity.m_6478_(MoverType.SELF, verticalOnly);
            } else {
                // Any other blocked step, such as a blocked horizontal or falling move, ends the
                // flight early; grounded then stops further advancement for this attack.
                landPounce();
                return;
            }
        }
        // Velocity is zeroed after each scripted move, so only advancePounce positions the beast
        // during flight.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        faceDestination();
    }

    private void landPounce() {
        pounceAirborne = false;
        pounceGrounded = true;
        entity.f_19789_ = 0.0F;
        entity.m_20256_(Vec3.f_82478_);
        if (entity.m_9236_() instanceof ServerLevel level) {
            BeastSpellVfx.cast(level, entity)
                .atFeet()
                .run(BeastSpellVfx.Program.THUNDER_POUNCE_LAND);
        }
    }

    /**
     * yaw = atan2(dz, dx) in degrees minus 90. A destination straight along +z gives 90 − 90 = 0.
     * Tiny offsets are skipped so the facing does not jump when the beast stands on its target
     * point.
     */
    private void faceDestination() {
        double dx = pounceDestination.f_82479_ - entity.m_20185_();
        double dz = pounceDestination.f_82481_ - entity.m_20189_();
        if (dx * dx + dz * dz < 1.0E-6D) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.f_20885_ = yaw;
    }

    private void finishActiveAttack() {
        // The pounce flag is read before cancelActiveAttack clears activeAttack.
        boolean pounce = activeAttack == XuantingSuanniEntity.AnimationTrack.POUNCE;
        cancelActiveAttack();
        if (pounce) {
            entity.f_19789_ = 0.0F;
        }
        entity.setPrimaryTrack(XuantingSuanniEntity.AnimationTrack.IDLE);
    }

    private void cancelActiveAttack() {
        activeAttack = null;
        activeAttackTicks = 0;
        activeAttackLanded = false;
        pounceAirborne = false;
        pounceGrounded = false;
    }

    /**
     * Reach is checked again at hit time. Damage is the attack attribute times the track
     * multiplier plus the beast bonus; with attack 10, a pounce deals 16 plus the bonus. If the
     * hurt call returns false, there is no combat note, knockback or effect.
     */
    private void settleAttackHit(XuantingSuanniEntity.AnimationTrack track, @Nullable LivingEntity target) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()) {
            return;
        }
        if (!withinReach(attackReach(track), target)) {
            return;
        }
        float damage = (float) entity.m_21133_(Attributes.f_22281_)
            * attackDamageMultiplier(track) + entity.beastAttackBonus();
        if (!target.m_6469_(BeastStrikeKinds.mobStrike(
                entity, track == XuantingSuanniEntity.AnimationTrack.RIVING_PEAK), damage)) {
            return;
        }
        entity.noteCombatWith(target);
        // The knockback call takes the negated attacker-to-target vector, pushing the target away
        // from the beast. Targets immune to forced movement skip it but still take the damage.
        Vec3 away = target.m_20182_().m_82546_(entity.m_20182_());
        double knockback = track == XuantingSuanniEntity.AnimationTrack.POUNCE
            ? POUNCE_KNOCKBACK : RIVING_PEAK_KNOCKBACK;
        if (!DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, entity)) {
            target.m_147240_(knockback, -away.f_82479_, -away.f_82481_);
        }
        BeastSpellVfx.cast(level, entity)
            .at(target.m_20191_().m_82399_())
            .body(target)
            .run(track == XuantingSuanniEntity.AnimationTrack.POUNCE
                ? BeastSpellVfx.Program.THUNDER_POUNCE_HIT
                : BeastSpellVfx.Program.RIVING_PEAK_HIT);
    }

    private boolean withinReach(double reach, LivingEntity target) {
        return BeastPlayerAttackRules.withinReach(entity, target, reach);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Locked during a channel and during pounce flight only; pounce windup and the grounded tail
     * leave movement free.
     */
    boolean isMovementLocked() {
        return channelTicksRemaining > 0 || pounceAirborne;
    }

    boolean isAirborne() {
        return pounceAirborne;
    }

    boolean hasActiveAttack() {
        return activeAttack != null;
    }

    int activeAttackTicks() {
        return activeAttackTicks;
    }

    @Nullable
    XuantingSuanniEntity.AnimationTrack activeAttack() {
        return activeAttack;
    }

    @Nullable
    XuantingSuanniEntity.AnimationTrack channelTrack() {
        return channelTrack;
    }

    @Nullable
    XuantingDivineArts.Session channelSession() {
        return channelSession;
    }

    int jadeArmorTicks() {
        return jadeArmorTicks;
    }

    int jadeArmorCooldown() {
        return jadeArmorCooldown;
    }

    int rivingPeakCooldown() {
        return rivingPeakCooldown;
    }

    int pounceCooldown() {
        return pounceCooldown;
    }

    int roarCooldown() {
        return roarCooldown;
    }

    int thunderCallCooldown() {
        return thunderCallCooldown;
    }

    /**
     * Tracks that are not attacks report Integer.MAX_VALUE so beginAttack refuses them;
     * setAttackCooldown ignores them.
     */
    private int attackCooldown(XuantingSuanniEntity.AnimationTrack track) {
        return switch (track) {
            case RIVING_PEAK -> rivingPeakCooldown;
            case POUNCE -> pounceCooldown;
            default -> Integer.MAX_VALUE;
        };
    }

    private void setAttackCooldown(XuantingSuanniEntity.AnimationTrack track) {
        switch (track) {
            case RIVING_PEAK -> rivingPeakCooldown = RIVING_PEAK_COOLDOWN_TICKS;
            case POUNCE -> pounceCooldown = POUNCE_COOLDOWN_TICKS;
            default -> { }
        }
    }

    /**
     * The same scheme for channels: tracks that are not channels never pass canBeginChannel.
     */
    private int channelCooldown(XuantingSuanniEntity.AnimationTrack track) {
        return switch (track) {
            case ROAR -> roarCooldown;
            case THUNDER_CALL -> thunderCallCooldown;
            default -> Integer.MAX_VALUE;
        };
    }

    private void setChannelCooldown(XuantingSuanniEntity.AnimationTrack track) {
        switch (track) {
            case ROAR -> roarCooldown = ROAR_COOLDOWN_TICKS;
            case THUNDER_CALL -> thunderCallCooldown = THUNDER_CALL_COOLDOWN_TICKS;
            default -> { }
        }
    }

    static boolean isAttackTrack(XuantingSuanniEntity.AnimationTrack track) {
        return track == XuantingSuanniEntity.AnimationTrack.RIVING_PEAK
            || track == XuantingSuanniEntity.AnimationTrack.POUNCE;
    }

    static boolean isChannelTrack(XuantingSuanniEntity.AnimationTrack track) {
        return track == XuantingSuanniEntity.AnimationTrack.ROAR
            || track == XuantingSuanniEntity.AnimationTrack.THUNDER_CALL;
    }

    /**
     * Reach 0 for any other track.
     */
    static double attackReach(XuantingSuanniEntity.AnimationTrack track) {
        return switch (track) {
            case RIVING_PEAK -> RIVING_PEAK_REACH;
            case POUNCE -> POUNCE_REACH;
            default -> 0.0D;
        };
    }

    /**
     * Every track other than POUNCE uses the riving peak multiplier.
     */
    private static float attackDamageMultiplier(XuantingSuanniEntity.AnimationTrack track) {
        return track == XuantingSuanniEntity.AnimationTrack.POUNCE
            ? POUNCE_DAMAGE_MULTIPLIER : RIVING_PEAK_DAMAGE_MULTIPLIER;
    }
}
