/*
 * Drives the frost wolf's behaviour. registerGoals adds movement goals (floating, combat, a young
 * wolf following an adult, breeding, strolling, looking) and target goals (retaliation, an
 * occasional prey pick); lower priority numbers win when goals claim the same flags. CombatGoal
 * runs every tick while the target is a valid threat within 32 blocks and picks one action per
 * tick: frost howl, bite, lunge bite or pathing. PackParentGoal makes a young wolf follow the
 * nearest adult of its pack within 16 blocks. GuardianState handles each pack guard scan once: it
 * picks the longest-dwelling valid intruder, growls once at WARN_TICKS and targets it at
 * AGGRO_TICKS, and the stroll and prey goals stand down while isGuarding is set.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.player.Player;

final class ShuangyaXuelangAi {
    private ShuangyaXuelangAi() {
    }

    /**
     * Used by the prey target goal and by the guard logic when it decides whether to drop a hunt;
     * a null candidate fails every instanceof, so isPrey(null) is false.
     */
    private static boolean isPrey(LivingEntity candidate) {
        return candidate instanceof Rabbit
                || candidate instanceof Sheep
                || candidate instanceof Chicken
                || candidate instanceof Fox;
    }

    /**
     * Each anonymous subclass below captures wolf, so its gates read live entity state on every
     * check rather than a snapshot.
     */
    static void registerGoals(ShuangyaXuelangEntity wolf, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(0, new FloatGoal(wolf));
        goals.m_25352_(1, new CombatGoal(wolf));
        goals.m_25352_(2, new PackParentGoal(wolf));
        goals.m_25352_(3, new BreedGoal(wolf, 0.85D));
        // Wander only while idle: not locked, not guarding, no target and not resting.
        goals.m_25352_(5, new WaterAvoidingRandomStrollGoal(wolf, 0.8D, 0.001F) {
            @Override
            public boolean m_8036_() {
                return !wolf.isMovementLocked() && !wolf.isGuarding()
                        && wolf.m_5448_() == null
                        && wolf.primaryAnimationTrack() != ShuangyaXuelangEntity.AnimationTrack.REST
                        && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                // Unlike the start check, continuing does not test for the REST track, so a stroll
                // already under way is not cut off when the rest track begins.
                return !wolf.isMovementLocked() && !wolf.isGuarding()
                        && wolf.m_5448_() == null && super.m_8045_();
            }
        });
        goals.m_25352_(6, new LookAtPlayerGoal(wolf, Player.class, 8.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(wolf));

        // Adults retaliate against valid attackers.
        targets.m_25352_(1, new HurtByTargetGoal(wolf) {
            @Override
            public boolean m_8036_() {
                // Only adults retaliate, and only when the last attacker passes isValidThreat.
                return !wolf.m_6162_() && wolf.isValidThreat(wolf.m_21188_()) && super.m_8036_();
            }
        });
        targets.m_25352_(3, new NearestAttackableTargetGoal<>(
                wolf, LivingEntity.class, 1, true, false, ShuangyaXuelangAi::isPrey) {
            @Override
            public boolean m_8036_() {
                // The cheap checks run first and && short-circuits, so the costly entity search in
                // super runs only for an untargeted, non-guarding adult and only on about one
                // check in 200.
                return !wolf.m_6162_() && wolf.m_5448_() == null && !wolf.isGuarding()
                        && wolf.m_217043_().m_188503_(200) == 0 && super.m_8036_();
            }
        });
    }

    /**
     * Claims MOVE and LOOK, so while it runs it blocks the stroll and look goals, which sit at
     * lower priority.
     */
    private static final class CombatGoal extends Goal {
        private final ShuangyaXuelangEntity wolf;

        CombatGoal(ShuangyaXuelangEntity wolf) {
            this.wolf = wolf;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Distances are compared squared: 32 blocks becomes 1024, so a target 33 blocks away
            // (1089) fails.
            return !wolf.m_6162_() && wolf.isValidThreat(wolf.m_5448_())
                    && wolf.m_20280_(wolf.m_5448_()) <= 32.0D * 32.0D;
        }

        @Override
        public boolean m_8045_() {
            // Continuing uses the same test, so combat drops as soon as the target becomes
            // invalid, leaves the 32-block range, or the wolf is young.
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            // Movement locks and spell readiness are checked every tick.
            return true;
        }

        @Override
        public void m_8041_() {
            wolf.m_21573_().m_26573_();
            wolf.m_6858_(false);
            // The target is cleared only when the goal stopped because the target failed the
            // check; if a higher-priority goal pre-empted combat, the target is kept and combat
            // can resume.
            if (!m_8036_()) wolf.m_6710_(null);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = wolf.m_5448_();
            if (target == null || !wolf.isValidThreat(target)) return;
            wolf.m_21563_().m_24960_(target, 40.0F, 30.0F);
            // While locked or restrained, the wolf still turns to face the target (done above) but
            // starts no howl, attack or path; lockMovement is reapplied every tick.
            if (wolf.isMovementLocked() || BeastSpellCaster.isRestrained(wolf)) {
                wolf.lockMovement();
                return;
            }
            // The thresholds below are squared: 3→9, 10→100, 2.2→4.84. For a target 5 blocks away
            // (25), the howl is tried on ticks divisible by 10; if the cast fails, control falls
            // through to the bite attempts.
            double distanceSq = wolf.m_20280_(target);
            // Every ten ticks, try a frost howl at mid range (3 to 10 blocks).
            if (wolf.f_19797_ % 10 == 0 && distanceSq >= 3.0D * 3.0D
                    && distanceSq <= 10.0D * 10.0D
                    && BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL)) {
                return;
            }
            // 2.2-block melee threshold for the plain bite.
            if (distanceSq <= 2.2D * 2.2D
                    && wolf.tryBeginAttack(ShuangyaXuelangEntity.AnimationTrack.BITE, target)) return;
            // There is no distance check here, so the lunge bite is tried whenever neither the
            // howl nor the plain bite started; the wolf paths in only if this also declines.
            if (wolf.tryBeginAttack(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, target)) return;
            // Only path toward a target whose chunk is resident.
            if (wolf.m_9236_() instanceof ServerLevel level
                    && ChunkResidency.isResident(level, target.m_20183_())) {
                wolf.m_6858_(true);
                // Sprinting at speed 1.25, repathed every tick; unlike PackParentGoal there is no
                // repath interval.
                wolf.m_21573_().m_5624_(target, 1.25D);
            }
        }
    }

    /**
     * Overrides the start, continue, start-up, stop and tick methods with its own parent search;
     * the base class gets only the wolf and speed 1.1.
     */
    private static final class PackParentGoal extends FollowParentGoal {
        private final ShuangyaXuelangEntity wolf;
        private ShuangyaXuelangEntity parent;
        private int repathTicks;

        PackParentGoal(ShuangyaXuelangEntity wolf) {
            super(wolf, 1.1D);
            this.wolf = wolf;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (!wolf.m_6162_() || BeastSpellCaster.isRestrained(wolf)) return false;
            // The box inflated by 16 on every side is a cube, so the squared-distance filter trims
            // it to a 16-block sphere; the nearest match by squared distance wins, and with no
            // match parent is null.
            parent = wolf.m_9236_().m_6443_(
                    ShuangyaXuelangEntity.class,
                    wolf.m_20191_().m_82400_(16.0D),
                    candidate -> candidate.m_6084_() && !candidate.m_6162_()
                            && wolf.samePack(candidate)
                            && wolf.m_20280_(candidate) <= 16.0D * 16.0D)
                    .stream()
                    .min(Comparator.comparingDouble(wolf::m_20280_))
                    .orElse(null);
            // Follow the nearest adult of the pack once 3 blocks away, or while fleeing.
            return parent != null && (wolf.m_20280_(parent) >= 9.0D || fleeing());
        }

        /**
         * True for 100 ticks after being hurt, measured on the wolf's tick counter against the
         * stored timestamp: hurt at 500 and now at 580 gives 80, which is fleeing; at 601 it is
         * not.
         */
        private boolean fleeing() {
            return wolf.m_21188_() != null
                    && wolf.f_19797_ - wolf.m_21213_() <= 100;
        }

        @Override
        public boolean m_8045_() {
            // Keeps the same parent while it stays in range and does not search again for a nearer
            // adult; the 9.0 threshold is 3 blocks squared.
            return wolf.m_6162_() && parent != null && parent.m_6084_()
                    && wolf.samePack(parent)
                    && wolf.m_20280_(parent) <= 16.0D * 16.0D
                    && !BeastSpellCaster.isRestrained(wolf)
                    && (wolf.m_20280_(parent) >= 9.0D || fleeing());
        }

        @Override
        public void m_8056_() {
            // Starting at zero means the first tick decrements to -1 and paths at once.
            repathTicks = 0;
        }

        @Override
        public void m_8041_() {
            parent = null;
            wolf.m_21573_().m_26573_();
            wolf.m_6858_(false);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (parent == null || !(wolf.m_9236_() instanceof ServerLevel level)) return;
            // After a reset to 10, the next nine ticks decrement to 9 down to 1 and return, so a
            // new path is issued every tenth tick.
            if (--repathTicks > 0) return;
            repathTicks = 10;
            if (ChunkResidency.isResident(level, parent.m_20183_())) {
                // While fleeing, the wolf sprints at 1.4; otherwise it moves at 1.1 without
                // sprinting. fleeing is re-evaluated at each repath.
                wolf.m_6858_(fleeing());
                wolf.m_21573_().m_5624_(parent, fleeing() ? 1.4D : 1.1D);
            }
        }
    }

    /** Per-adult guarding state, fed by the pack guard scan. */
    static final class GuardianState {
        static final int WARN_TICKS = 60;
        static final int AGGRO_TICKS = 120;

        private final ShuangyaXuelangEntity wolf;
        /**
         * Starting at -1 means the first scan is handled unless it reports tick -1.
         */
        private long consumedScan = -1L;
        /**
         * Advanced only by tickForGameTest, independent of level time.
         */
        private long testTick;
        private int greatestDwell;
        private ShuangyaXuelangPackGuard.GuardWitness witness;
        private boolean witnessWarned;

        GuardianState(ShuangyaXuelangEntity wolf) {
            this.wolf = wolf;
        }

        void reset() {
            ShuangyaXuelangPackGuard.leave(wolf);
            consumedScan = -1L;
            greatestDwell = 0;
            witness = null;
            witnessWarned = false;
            wolf.setGuarding(false);
        }

        int dwellTicks() {
            return greatestDwell;
        }

        void tick() {
            tickAt(wolf.m_9236_().m_46467_());
        }

        void tickForGameTest() {
            // Uses a private clock instead of the level's game time.
            tickAt(++testTick);
        }

        private void tickAt(long tick) {
            // Under time stasis the guard state is frozen, not reset.
            if (TimeStasisHandler.isEntityStopped(wolf)) return;
            // A young, dead or restrained wolf leaves the pack guard and drops all witness state
            // through reset.
            if (wolf.m_6162_() || !wolf.m_6084_() || BeastSpellCaster.isRestrained(wolf)) {
                reset();
                return;
            }
            if (!(wolf.m_9236_() instanceof ServerLevel level)) return;
            ShuangyaXuelangPackGuard.Scan scan = ShuangyaXuelangPackGuard.tick(wolf, tick);
            // Scans can repeat their tick; each scan tick is consumed once per wolf even if tick
            // is called more often.
            if (scan.tick() == consumedScan) return;
            consumedScan = scan.tick();

            // Seeded with the continuing witness; a presence replaces it only with strictly more
            // ticks, so with 70 held, a 70 is skipped and a 90 wins.
            ShuangyaXuelangPackGuard.GuardPresence chosen =
                    ShuangyaXuelangPackGuard.continueGuard(wolf, witness);
            for (ShuangyaXuelangPackGuard.Presence presence : scan.present()) {
                if (chosen != null && chosen.ticks() >= presence.ticks()) continue;
                // Presences whose id does not resolve to a living entity in this level are
                // skipped.
                if (!(level.m_8791_(presence.entityId()) instanceof LivingEntity intruder)) continue;
                if (!wolf.isValidThreat(intruder)
                        || !ShuangyaXuelangPackGuard.adultCanGuard(wolf, presence)) continue;
                // The witness pairs the intruder id with this wolf's own entry from the presence's
                // guards map, keyed by the wolf's UUID.
                chosen = new ShuangyaXuelangPackGuard.GuardPresence(
                        new ShuangyaXuelangPackGuard.GuardWitness(
                                presence.entityId(),
                                presence.guards().get(wolf.m_20148_())),
                        intruder,
                        presence.ticks());
            }
            // Unlike reset, this keeps the wolf in the pack guard and clears only the witness.
            if (chosen == null) {
                witness = null;
                witnessWarned = false;
                greatestDwell = 0;
                wolf.setGuarding(false);
                return;
            }

            if (witness == null || !witness.intruder().equals(chosen.witness().intruder())
                    || chosen.ticks() < WARN_TICKS) {
                // A different intruder, or one still below the warning
                // threshold, re-arms the one-time growl.
                witnessWarned = false;
            }
            witness = chosen.witness();
            greatestDwell = chosen.ticks();
            LivingEntity intruder = chosen.intruder();
            // For example, a dwell of 60 warns; at 120 it also targets the intruder below.
            boolean warning = greatestDwell >= WARN_TICKS;
            if (warning) {
                // Once warning, drop a prey hunt (but not retaliation) and
                // growl at the intruder once.
                LivingEntity current = wolf.m_5448_();
                // The hunt is kept if the prey is also the last attacker or has itself been
                // confirmed for AGGRO_TICKS or more; with no current target, isPrey is false and
                // nothing is interrupted.
                if (isPrey(current) && current != wolf.m_21188_()
                        && ShuangyaXuelangPackGuard.confirmedTicks(wolf, current.m_20148_())
                        < AGGRO_TICKS) {
                    wolf.interruptPreyForGuarding();
                }
                if (!witnessWarned) {
                    double dx = intruder.m_20185_() - wolf.m_20185_();
                    double dz = intruder.m_20189_() - wolf.m_20189_();
                    // Body, head and facing all get this one yaw, and navigation stops, so the
                    // growl faces the intruder at once.
                    float yaw = (float) (Mth.m_14136_(dz, dx) * 180.0D / Math.PI) - 90.0F;
                    wolf.m_146922_(yaw);
                    wolf.f_20883_ = yaw;
                    wolf.f_20885_ = yaw;
                    wolf.m_21573_().m_26573_();
                    wolf.m_6858_(false);
                    // Played once per intruder, at volume 1.0 and pitch 0.75.
                    wolf.m_5496_(SoundEvents.f_12619_, 1.0F, 0.75F);
                    witnessWarned = true;
                }
            }
            // An existing target is never replaced, so an ongoing fight or hunt continues.
            if (greatestDwell >= AGGRO_TICKS && wolf.m_5448_() == null) wolf.m_6710_(intruder);
            // Guarding holds the wolf in place only until it has a target.
            wolf.setGuarding(warning && wolf.m_5448_() == null);
        }
    }
}
