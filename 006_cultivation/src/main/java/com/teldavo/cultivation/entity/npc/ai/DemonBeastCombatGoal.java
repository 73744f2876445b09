/*
 * Drives combat for a wandering cultivator NPC while it is in beast form or Baishe half form. Each
 * tick it first bails out on stasis, control or restraint states, then branches by bloodline.
 * QINGLONG and BAISHE hand their attacks to their own helpers. Every other bloodline tries an
 * automatic art first, then starts one timeline through beginAttack: a leap, a water surge, a
 * heavy move or plain melee. tickAttack advances that timeline until its duration ends and sets
 * the cooldown. The fields form one shared attack state, and every scripted step goes through
 * moveSafely.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpiralRamMotion;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.PhoenixAltitudeRules;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 妖化 NPC 的妖兽战斗 AI。
 *
 * <p>优先尝试释放习得的自动战法(施法期间静立);否则按血脉对应的时间轴
 * 执行普攻、跃扑/突袭或重击,在命中帧结算伤害。仅服务 {@link WanderingCultivatorEntity}。
 */
public final class DemonBeastCombatGoal extends Goal {

    /**
     * The NPC this goal controls; all state below describes this one entity.
     */
    private final WanderingCultivatorEntity npc;

    /** 当前在演出的攻击;null 表示非攻击段。 */
    private BeastPlayerAttackRules.Timeline attack;
    /**
     * Bloodline cached at start and compared each tick, so a change mid-fight resets the attack
     * instead of finishing a timeline picked for the old bloodline.
     */
    private BeastLineage lineage;
    /**
     * Ticks since beginAttack. It starts at 0 and tickAttack increments it before use, so the
     * first played tick is 1.
     */
    private int elapsed;
    /**
     * Ticks before a new timeline may start. It is set from the finished timeline's cooldownTicks,
     * or raised to the art lock length by tryArt.
     */
    private int cooldown;
    /** 功法尝试冷却,避免每 tick 重扫法术表。 */
    private int artDelay;
    /** 功法演出期间静立不动的剩余 tick。 */
    private int castLock;
    /**
     * True while the current timeline is a leap; leap movement and hit timing key off the landing
     * tick.
     */
    private boolean leap;
    /**
     * True while the current timeline is a JIAO_REN water dash; set by tick just before
     * beginAttack reads it.
     */
    private boolean surge;
    /**
     * Set on the first tick any victim is damaged. Every victim in that tick is still hit, but
     * later ticks in the window are skipped.
     */
    private boolean landedHit;
    /**
     * Chosen heavy move, or null for plain melee and for leap or surge attacks.
     */
    private BeastPlayerAttackRules.Heavy heavy;
    /** 跃搏/衔袭的水平朝向(演出期间锁定,不随目标移动改向)。 */
    private Vec3 heading = Vec3.f_82478_;
    /**
     * Y at attack start; leap height curves are measured from it, so the arc does not drift with
     * terrain under the path.
     */
    private double launchY;

    /**
     * Registers the MOVE, LOOK and JUMP flags for this goal.
     */
    public DemonBeastCombatGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Requires m_6084_ to hold, beast combat form or Baishe half form, and that the siege army
     * does not own the NPC's movement.
     */
    @Override
    public boolean m_8036_() {
        return this.npc.m_6084_()
                && (this.npc.isBeastFormCombat() || BaisheForms.half(this.npc))
                && !DemonSiegeArmy.ownsMovement(this.npc);
    }

    /**
     * Uses the same test as the start condition, so the goal ends as soon as any part of it fails.
     */
    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    /**
     * Caches the bloodline so tick can detect a later change.
     */
    @Override
    public void m_8056_() {
        this.lineage = this.npc.bloodline();
        this.npc.m_21573_().m_26573_();
    }

    /**
     * Clears only the attack-in-progress state and the m_20242_ flag set during leaps, spiral rams
     * and JIN_YU flight. cooldown, artDelay and heading are kept, and elapsed and heavy are
     * overwritten by the next beginAttack.
     */
    @Override
    public void m_8041_() {
        BaisheCombat.cancel(this.npc);
        this.attack = null;
        this.castLock = 0;
        this.leap = false;
        this.surge = false;
        this.npc.m_21573_().m_26573_();
        this.npc.m_20242_(false);
        this.npc.m_6862_(false);
    }

    @Override
    public void m_8037_() {
        // Returns before any counter changes, so cooldowns freeze during stasis.
        if (TimeStasisHandler.isEntityStopped(this.npc)) {
            return;
        }
        // Any of these states does a full reset on every tick they hold, cancelling an attack
        // mid-timeline without setting a cooldown.
        if (this.npc.isNpcBreakingThrough() || this.npc.isCombatActionSuppressedByControl()
                || this.npc.isTradingFreeze() || BeastSpellCaster.isRestrained(NpcBeastCombatant.of(this.npc))) {
            this.m_8041_();
            return;
        }
        // 血脉变化时重置当前攻击状态。
        if (this.lineage != this.npc.bloodline()) {
            this.m_8041_();
            this.lineage = this.npc.bloodline();
        }
        // Counters run down before the target check, so they keep expiring while no target is
        // pursuable.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.artDelay > 0) {
            this.artDelay--;
        }
        LivingEntity target = this.npc.m_5448_();
        // No usable target drops the attack without a cooldown. Every 80 ticks a grounded
        // non-JIAO_REN NPC wanders to a random offset: m_188503_(9) gives 0..8, minus 4, so -4..+4
        // blocks on x and z.
        if (!this.npc.canPursueCombatTarget(target)) {
            this.attack = null;
            this.npc.m_20242_(false);
            if (this.npc.f_19797_ % 80 == 0 && this.npc.m_20096_() && this.lineage != BeastLineage.JIAO_REN) {
                this.npc.m_21573_().m_26519_(this.npc.m_20185_()
                        + this.npc.m_217043_().m_188503_(9) - 4.0, this.npc.m_20186_(),
                        this.npc.m_20189_() + this.npc.m_217043_().m_188503_(9) - 4.0, 0.7);
            }
            return;
        }

        this.npc.m_21563_().m_24960_(target, 35.0F, 35.0F);

        // QINGLONG never uses the timeline path. It waits out castLock, tries an art, then claws
        // when within the 36.0 distance threshold, and otherwise chases.
        if (this.lineage == BeastLineage.QINGLONG) {
            if (this.castLock > 0) {
                this.castLock--;
                this.npc.m_21573_().m_26573_();
                return;
            }
            if (this.artDelay == 0 && tryArt()) {
                return;
            }
            // 近身用利爪,否则追击。
            if (this.npc.m_20280_(target) <= 36.0) {
                QinglongActions.attack(this.npc, "claw");
            } else {
                this.npc.m_21573_().m_5624_(target, 1.1);
            }
            return;
        }
        // BAISHE keeps its own attack state in BaisheCombat. While that is active this goal does
        // nothing, and castLock does not even count down.
        if (this.lineage == BeastLineage.BAISHE) {
            if (BaisheCombat.active(this.npc)) {
                return;
            }
            if (this.castLock > 0) {
                this.castLock--;
                this.npc.m_21573_().m_26573_();
                return;
            }
            if (this.artDelay == 0 && tryArt()) {
                return;
            }
            BaisheCombat.tickAi(this.npc);
            return;
        }

        // An attack in progress takes precedence over castLock and arts, so an art never
        // interrupts a timeline.
        if (this.attack != null) {
            tickAttack(target);
            return;
        }

        if (this.castLock > 0) {
            this.castLock--;
            this.npc.m_21573_().m_26573_();
            return;
        }
        if (this.artDelay == 0 && tryArt()) {
            return;
        }

        double distance = this.npc.m_20270_(target);
        // While cooling down, or when the target may not be attacked, the NPC only closes
        // distance.
        if (this.cooldown != 0 || !this.npc.canAttackCombatTarget(target)) {
            pursue(target);
            return;
        }
        BeastPlayerAttackRules.Timeline melee = BeastPlayerAttackRules.melee(this.lineage, this.npc.isGenderMale());
        // Leaps need at least QI_REFINING, one of three bloodlines, m_20096_ true and m_20072_
        // false. The target must also be beyond melee reach and no farther than the leap distance
        // plus 2. Example: reach 3 and leap total 6 allow leaps at distances over 3 up to 8.
        boolean canLeap = this.npc.getRealm().ordinal() >= Realm.QI_REFINING.ordinal()
                && (this.lineage == BeastLineage.QINGXIAO_YULIN
                || this.lineage == BeastLineage.XUAN_YUAN
                || this.lineage == BeastLineage.QINGQIU_FOX)
                && this.npc.m_20096_() && !this.npc.m_20072_() && distance > melee.reach()
                && distance <= BeastPlayerAttackRules.leapTotalBlocks(this.lineage) + 2.0;
        // Surge needs JIAO_REN with both entities passing m_20072_, at least QI_REFINING, and
        // distance past melee reach but under 16.
        boolean canSurge = this.lineage == BeastLineage.JIAO_REN && this.npc.m_20072_()
                && target.m_20072_()
                && this.npc.getRealm().ordinal() >= Realm.QI_REFINING.ordinal()
                && distance > melee.reach() && distance < 16.0;
        // Plain melee starts within reach plus half the target's width. Example: reach 3 and width
        // 0.6 give 3.3.
        if (canLeap || canSurge || distance <= melee.reach() + target.m_20205_() * 0.5) {
            this.surge = canSurge;
            beginAttack(target, canLeap, melee);
        } else {
            pursue(target);
        }
    }

    /** 轮流试放一个自动战法。释放成功即返回 true(同时启动施法锁定)。 */
    private boolean tryArt() {
        // Set before the scan, so a failed attempt waits 20 ticks before the spell list is scanned
        // again.
        this.artDelay = 20;
        NpcBeastCombatant beast = NpcBeastCombatant.of(this.npc);
        if (beast == null) {
            return false;
        }
        List<String> arts = this.npc.getSpellIds();
        for (int i = 0; i < arts.size(); i++) {
            // The start index rotates with f_19797_ / 20, so the first spell tried changes every
            // 20 ticks. Example: 3 arts at tick 45 try indexes 2, 0, 1. An empty list skips the
            // loop and returns false.
            Spell spell = Spell.byId(arts.get((i + this.npc.f_19797_ / 20) % arts.size()));
            if (BeastLearnedArts.automaticCombat(spell) && BeastSpellCaster.tryCast(beast, spell)) {
                // 动画时长作为静立锁定时间(至少 30 tick)。
                this.artDelay = Math.max(30, BeastFormAnimationRules.durationTicks(this.lineage,
                        BeastFormAnimationRules.spellTrackId(this.lineage, spell),
                        this.npc.isGenderMale()));
                // The cast length only raises cooldown, never shortens an existing one.
                this.cooldown = Math.max(this.cooldown, this.artDelay);
                this.castLock = this.artDelay;
                this.npc.m_21573_().m_26573_();
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up one timeline. Ground leaps and surges use the pounce timeline. Otherwise a heavy
     * move may replace melee, and the attack direction, facing, launch height and animation are
     * fixed here for the whole attack.
     */
    private void beginAttack(LivingEntity target, boolean jumping, BeastPlayerAttackRules.Timeline melee) {
        this.leap = jumping;
        this.heavy = null;
        // 身后有可攻击目标且血脉能甩尾时,改用尾扫重击。
        boolean behind = BeastPlayerAttackRules.anyThreatBehind(
                this.npc, BeastPlayerAttackRules.tailSweepReach(this.lineage),
                BeastPlayerAttackRules.tailSweepHalfArc(this.lineage), this.npc::canAttackCombatTarget)
                && BeastPlayerAttackRules.canTailSweep(this.lineage, this.npc.getRealm());
        // Heavy needs no leap or surge and at least QI_REFINING. It is then forced by a tail-sweep
        // threat behind, or chosen 1 time in 3 for bloodlines other than QINGXIAO_YULIN, since &&
        // binds tighter than ||.
        if (!this.leap && !this.surge && this.npc.getRealm().ordinal() >= Realm.QI_REFINING.ordinal()
                && (behind || this.lineage != BeastLineage.QINGXIAO_YULIN
                && this.npc.m_217043_().m_188503_(3) == 0)) {
            this.heavy = BeastPlayerAttackRules.heavy(
                    this.lineage, false, behind, this.npc.isGenderMale());
        }
        this.attack = this.leap || this.surge
                ? BeastPlayerAttackRules.pounce(this.lineage, this.npc.isGenderMale(), this.npc)
                : this.heavy == null ? melee : this.heavy.timeline();
        this.landedHit = false;
        this.elapsed = 0;
        // Horizontal direction toward the target, with y zeroed before normalizing so leaps and
        // dashes stay level.
        this.heading = target.m_20182_().m_82546_(this.npc.m_20182_())
                .m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Leap direction is scaled by distance over full leap length, capped at 1, so short leaps
        // land near the target. Example: distance 3 with leap total 6 gives 0.5.
        if (this.leap) {
            this.heading = this.heading.m_82490_(Math.min(1.0,
                    this.npc.m_20270_(target) / BeastPlayerAttackRules.leapTotalBlocks(this.lineage)));
        }
        // With a threat behind, facing is left unchanged so the tail sweep stays aimed at that
        // threat.
        if (!behind) {
            // Yaw from the heading as atan2(-x, z) in degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-this.heading.f_82479_, this.heading.f_82481_));
            // 狐尾横扫需背对目标,让尾部扇形朝向目标。
            if (this.heavy != null && this.heavy.move() == BeastPlayerAttackRules.HeavyMove.FOX_TAIL_SWEEP) {
                yaw += 180.0F;
            }
            this.npc.m_146922_(yaw);
            this.npc.f_20883_ = yaw;
            this.npc.m_5616_(yaw);
        }
        this.launchY = this.npc.m_20186_();
        this.npc.m_21573_().m_26573_();
        BeastFormSyncHandler.startAnimation(this.npc, this.heavy != null
                ? BeastFormAnimationRules.heavyTrackId(this.lineage, this.heavy.move())
                : BeastFormAnimationRules.trackId(this.lineage,
                this.leap || this.surge ? BeastFormAnimationRules.FormTrack.POUNCE
                        : BeastFormAnimationRules.FormTrack.MELEE));
    }

    /** 推进当前攻击演出。 */
    private void tickAttack(LivingEntity target) {
        // Incremented first, so hit and leap ticks compare against values starting at 1.
        this.elapsed++;
        // Between takeoff and landing ticks, each tick moves by the change in horizontal leap
        // distance from elapsed-1 to elapsed. The vertical part brings Y to launchY plus the
        // height curve, and the step is clamped to the bloodline's per-tick maximum.
        if (this.leap && this.elapsed >= BeastPlayerAttackRules.leapTakeoffTick(
                this.lineage, this.attack.durationTicks())
                && this.elapsed <= BeastPlayerAttackRules.leapLandingTick(
                this.lineage, this.attack.durationTicks())) {
            this.npc.m_20242_(true);
            Vec3 step = this.heading.m_82490_(BeastPlayerAttackRules.leapDisplacementDelta(
                            this.lineage, this.elapsed - 1, this.elapsed, this.attack.durationTicks()))
                    .m_82520_(0.0, this.launchY + BeastPlayerAttackRules.leapHeight(
                            this.lineage, this.elapsed, this.attack.durationTicks())
                            - this.npc.m_20186_(), 0.0);
            moveSafely(BeastPlayerAttackRules.clampStep(
                    step, BeastPlayerAttackRules.leapMaxStepPerTick(this.lineage)));
            // Velocity is zeroed so only the scripted step moves the NPC during the arc.
            this.npc.m_20256_(Vec3.f_82478_);
            this.npc.f_19789_ = 0.0F;
        }
        // From the landing tick on, the flag is cleared so normal physics resumes.
        if (this.leap && this.elapsed >= BeastPlayerAttackRules.leapLandingTick(
                this.lineage, this.attack.durationTicks())) {
            this.npc.m_20242_(false);
        }
        // The dash moves only while the NPC passes m_20072_ and the destination block's fluid is
        // water in a resident chunk; otherwise that tick's step is skipped.
        if (this.surge && this.npc.m_20072_()) {
            double delta = JiaorenAquaticRules.dashDisplacementDelta(
                    this.elapsed - 1, this.elapsed, this.npc.isGenderMale());
            Vec3 step = this.heading.m_82490_(delta);
            if (this.npc.m_9236_() instanceof ServerLevel server
                    && ChunkResidency.isResident(server, BlockPos.m_274446_(this.npc.m_20182_().m_82549_(step)))
                    && server.m_6425_(BlockPos.m_274446_(this.npc.m_20182_().m_82549_(step)))
                    .m_205070_(FluidTags.f_13131_)) {
                moveSafely(BeastPlayerAttackRules.clampStep(step, 1.6));
            }
        }
        if (this.heavy != null && this.heavy.move() == BeastPlayerAttackRules.HeavyMove.PHOENIX_SPIRAL_RAM) {
            // 螺旋冲撞期间保持无重力,按轨迹差分逐 tick 位移。
            this.npc.m_20242_(true);
            // Per-tick step is the spiral trajectory at elapsed minus its value at elapsed-1.
            Vec3 step = JinyuXuanhuangSpiralRamMotion.displacement(this.heading, this.heading, this.elapsed)
                    .m_82546_(JinyuXuanhuangSpiralRamMotion.displacement(this.heading, this.heading, this.elapsed - 1));
            moveSafely(BeastPlayerAttackRules.clampHeavyStep(step));
        }
        // 命中窗口内结算伤害:跃扑与重击为范围伤害,普攻只打当前目标。
        int hitTick = this.leap
                ? BeastPlayerAttackRules.leapLandingTick(this.lineage, this.attack.durationTicks())
                : this.attack.hitTick();
        if (!this.landedHit && this.elapsed >= hitTick
                && this.elapsed <= (this.surge
                || this.heavy != null && this.heavy.move() == BeastPlayerAttackRules.HeavyMove.PHOENIX_SPIRAL_RAM
                ? this.attack.durationTicks() : hitTick + 3)) {
            boolean area = this.leap || this.heavy != null;
            // Area attacks gather entities in the bounding box grown by reach; plain melee and
            // surges test only the current target.
            List<LivingEntity> victims = area ? this.npc.m_9236_().m_6443_(LivingEntity.class,
                    this.npc.m_20191_().m_82400_(this.attack.reach()), this.npc::canAttackCombatTarget)
                    : List.of(target);
            for (LivingEntity victim : victims) {
                // Each victim is rechecked against reach plus half its width, since the box
                // corners reach farther than that.
                if (!this.npc.canAttackCombatTarget(victim)
                        || this.npc.m_20270_(victim) > this.attack.reach() + victim.m_20205_() * 0.5) {
                    continue;
                }
                boolean tail = this.heavy != null && (this.heavy.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP
                        || this.heavy.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP
                        || this.heavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP
                        || this.heavy.move() == BeastPlayerAttackRules.HeavyMove.FOX_TAIL_SWEEP);
                // A fox with a tail mask of 0 cannot tail-sweep, and any tail sweep skips victims
                // outside the sweep arc measured from current yaw.
                if ((tail && this.lineage == BeastLineage.QINGQIU_FOX
                        && QingqiuTailState.mask(this.npc) == 0)
                        || (tail && !LongguiAquaticRules.tailSweepHits(
                        victim.m_20185_() - this.npc.m_20185_(),
                        victim.m_20189_() - this.npc.m_20189_(), this.npc.m_146908_(),
                        this.attack.reach(), BeastPlayerAttackRules.tailSweepHalfArc(this.lineage)))) {
                    continue;
                }
                // Damage is the attribute read by m_21133_ times the timeline's multiplier.
                float damage = (float) (this.npc.m_21133_(Attributes.f_22281_)
                        * this.attack.damageMultiplier());
                this.landedHit = true;
                boolean blunt = this.heavy != null
                        ? BeastStrikeKinds.heavyBlunt(this.heavy.move(), this.npc.isGenderMale())
                        : this.leap || this.surge
                        ? BeastStrikeKinds.pounceBlunt(this.lineage, this.npc.isGenderMale())
                        : BeastStrikeKinds.meleeBlunt(this.lineage, this.npc.isGenderMale());
                // Knockback is applied only when m_6469_ returns true; non-heavy attacks push with
                // a fixed 0.5.
                if (victim.m_6469_(BeastStrikeKinds.mobStrike(this.npc, blunt), damage)) {
                    // 重击按招式击退,普攻只轻推。
                    victim.m_147240_(this.heavy != null
                            ? BeastPlayerAttackRules.heavyKnockback(this.heavy.move()) : 0.5,
                            this.npc.m_20185_() - victim.m_20185_(),
                            this.npc.m_20189_() - victim.m_20189_());
                }
            }
        }
        // The cooldown comes from the finished timeline, and the flag is cleared in case a leap or
        // ram set it.
        if (this.elapsed >= this.attack.durationTicks()) {
            this.cooldown = this.attack.cooldownTicks();
            this.attack = null;
            this.npc.m_20242_(false);
        }
    }

    /** 普攻间隙的走位:向目标靠近。 */
    private void pursue(LivingEntity target) {
        if (this.lineage == BeastLineage.JIAO_REN && !this.npc.m_20072_()) {
            // JIAO_REN 离水时只慢速靠近。
            this.npc.m_21573_().m_5624_(target, 0.18);
        } else if (this.lineage == BeastLineage.JIN_YU
                || (this.npc.m_20072_() && (this.lineage == BeastLineage.JIAO_REN
                || this.lineage == BeastLineage.XUAN_YUAN))) {
            // JIN_YU 悬空飞行、水中的 JIAO_REN/XUAN_YUAN 游动时,不走导航而直接位移靠近。
            this.npc.m_21573_().m_26573_();
            // Only JIN_YU sets the flag; swimmers keep it off.
            this.npc.m_20242_(this.lineage == BeastLineage.JIN_YU);
            // JIN_YU aims 2 blocks above the target; swimmers aim at the target itself.
            Vec3 aim = target.m_20182_().m_82520_(0.0,
                    this.lineage == BeastLineage.JIN_YU ? 2.0 : 0.0, 0.0);
            if (this.lineage == BeastLineage.JIN_YU && this.npc.m_9236_() instanceof ServerLevel server) {
                // With no resident chunk under the NPC, JIN_YU does not move this tick.
                LevelChunk chunk = ChunkResidency.residentChunk(server, this.npc.m_20183_());
                if (chunk == null) {
                    return;
                }
                // Ground is the heightmap height of the NPC's own column plus 1, and the aim
                // height is capped by the ceiling derived from it.
                double ground = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        this.npc.m_146903_() & 15, this.npc.m_146907_() & 15) + 1;
                aim = new Vec3(aim.f_82479_, Math.min(aim.f_82480_,
                        PhoenixAltitudeRules.hardCeilingY(ground)), aim.f_82481_);
            }
            Vec3 step = aim.m_82546_(this.npc.m_20182_());
            // Direct steps of 0.3 per tick are taken only when more than 1 block away, which stops
            // jitter at the aim point.
            if (step.m_82556_() > 1.0) {
                moveSafely(step.m_82541_().m_82490_(0.3));
            }
        } else {
            this.npc.m_20242_(false);
            // Ground chase speed is 0.85 for XUAN_YUAN and 1.25 for all other bloodlines.
            this.npc.m_21573_().m_5624_(target,
                    this.lineage == BeastLineage.XUAN_YUAN ? 0.85 : 1.25);
        }
    }

    /**
     * Moves only when all columns within half width plus 1 block of the destination are resident;
     * otherwise the step is dropped with no retry.
     */
    private void moveSafely(Vec3 step) {
        if (this.npc.m_9236_() instanceof ServerLevel level
                && ChunkResidency.areaColumnsResident(level,
                this.npc.m_20182_().m_82549_(step), this.npc.m_20205_() * 0.5 + 1.0)) {
            this.npc.m_6478_(MoverType.SELF, step);
        }
    }
}
