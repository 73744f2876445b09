/*
 * Moves the dragon every server tick through one of several phases. It may chase a target with
 * melee and spells, or follow its pact owner. Otherwise it runs a wild cycle: timed flight, a
 * spiral search for a landing spot, a gated descent, a ground rest, an optional short walk or
 * swim, and then takeoff. Per-phase counters in fields carry state between ticks, and the tick
 * method checks them in a fixed priority order, returning once a phase has acted. All motion goes
 * through travel and moveStep, and a blocked sweep cancels the current destination and landing.
 * save and load persist the wild cycle, and the first tick after loading replays the matching
 * animation.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.BaisheSpellCollision;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class QinglongWanderGoal extends Goal {
    private final QinglongEntity dragon;
    /**
     * Current target for cruising, swimming, walking or landing; null makes the tick pick a new
     * one or take off.
     */
    private Vec3 destination;
    /**
     * Tick budget for the current leg. When it runs out, a cruise leg is re-chosen or a landing is
     * abandoned.
     */
    private int legTicks;
    /**
     * Remaining rest ticks. While it is nonzero the flight countdown and the landing search are
     * paused.
     */
    private int restTicks;
    private int groundTicks;
    private int swimTicks;
    private int takeoffTicks;
    private boolean landing;
    /**
     * Intermediate point flown to before the final descent. land() clears it once the dragon is
     * within 0.35 blocks of it.
     */
    private Vec3 approachGate;
    private float landingYaw;
    /**
     * flightTicks counts down cruising time before the search starts; searchTicks counts search
     * time, capped at 1200; searchIndex is the position along the square spiral around
     * searchOrigin.
     */
    private int flightTicks, searchTicks, searchIndex;
    /**
     * Consecutive ticks with a provoking player nearby; see disturbed().
     */
    private int harassmentTicks;
    /**
     * Set by load so the first tick restarts the rest or land animation.
     */
    private boolean restored;
    /**
     * Ensures resetFlight runs on the first tick of a dragon without saved data, without
     * overwriting loaded timers.
     */
    private boolean cycleInitialized;
    private BlockPos searchOrigin;
    private static final String SAVE = "QinglongWander327";

    /**
     * Stores only the wild-cycle state. Walk, swim and harassment counters are not written, so a
     * walk, a swim or a harassment streak does not survive a reload.
     */
    public void save(CompoundTag parent) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Flight", flightTicks);
        tag.m_128405_("Rest", restTicks);
        tag.m_128405_("Search", searchTicks);
        tag.m_128379_("Landing", landing);
        tag.m_128405_("Takeoff", takeoffTicks);
        tag.m_128405_("Leg", legTicks);
        tag.m_128405_("Index", searchIndex);
        // The search origin is stored as one packed long.
        if (searchOrigin != null) tag.m_128356_("Origin", searchOrigin.m_121878_());
        if (destination != null) {
            tag.m_128347_("X", destination.f_82479_);
            tag.m_128347_("Y", destination.f_82480_);
            tag.m_128347_("Z", destination.f_82481_);
        }
        if (approachGate != null) {
            tag.m_128347_("GateX", approachGate.f_82479_);
            tag.m_128347_("GateY", approachGate.f_82480_);
            tag.m_128347_("GateZ", approachGate.f_82481_);
        }
        tag.m_128350_("LandingYaw", landingYaw);
        parent.m_128365_(SAVE, tag);
    }

    public void load(CompoundTag parent) {
        CompoundTag tag = parent.m_128469_(SAVE);
        // Each clamp matches the largest value the code can produce. Flight is at most 1200 + 2400
        // = 3600, rest at most 1000 + 600 = 1600, takeoff is set to 22, and a leg is at most 1200.
        flightTicks = Mth.m_14045_(tag.m_128451_("Flight"), 0, 3600);
        restTicks = Mth.m_14045_(tag.m_128451_("Rest"), 0, 1600);
        searchTicks = Mth.m_14045_(tag.m_128451_("Search"), 0, 1200);
        takeoffTicks = Mth.m_14045_(tag.m_128451_("Takeoff"), 0, 22);
        landing = tag.m_128471_("Landing");
        destination = tag.m_128441_("X")
                ? new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"))
                : null;
        if (destination != null && (!Double.isFinite(destination.f_82479_)
                || !Double.isFinite(destination.f_82480_)
                || !Double.isFinite(destination.f_82481_)))
            destination = null;
        // A missing key yields an empty tag, so every counter reads as zero; restored stays false
        // and the first tick draws a fresh flight timer.
        restored = parent.m_128441_(SAVE);
        cycleInitialized = restored;
        legTicks = Mth.m_14045_(tag.m_128451_("Leg"), 0, 1200);
        // 16641 is (2·64+1)², the first spiral index outside radius 64, so it is the largest index
        // findLanding can leave behind.
        searchIndex = Mth.m_14045_(tag.m_128451_("Index"), 0, 16641);
        searchOrigin = tag.m_128441_("Origin") ? BlockPos.m_122022_(tag.m_128454_("Origin")) : null;

        landingYaw = tag.m_128457_("LandingYaw");
        approachGate = tag.m_128441_("GateX")
            ? new Vec3(tag.m_128459_("GateX"), tag.m_128459_("GateY"), tag.m_128459_("GateZ")) : null;
        if (!Float.isFinite(landingYaw)) landingYaw = 0.0f;
        if (approachGate != null && (!Double.isFinite(approachGate.f_82479_)
                || !Double.isFinite(approachGate.f_82480_) || !Double.isFinite(approachGate.f_82481_)))
            approachGate = null;
        // land() needs both the point and the yaw, so a landing saved without either is dropped.
        if (landing && (destination == null || !tag.m_128441_("LandingYaw"))) {
            landing = false;
            destination = null;
        }
    }

    private void resetFlight() {
        // nextInt(2401) adds 0 to 2400, giving 1200 to 3600 ticks of flight. The search fields are
        // cleared so the next search starts from wherever the dragon is then.
        flightTicks =
                1200 + dragon.m_217043_().m_188503_(2401);
        searchTicks = 0;
        searchIndex = 0;
        searchOrigin = null;
    }

    /**
     * Cancels rest and landing together and replaces any sleeping action with an empty one, so the
     * dragon is never left lying in a sleep pose.
     */
    private void clearWildRest() {
        restTicks = 0;
        landing = false;
        destination = null;
        approachGate = null;
        harassmentTicks = 0;
        if (QinglongActions.sleeping(dragon)) QinglongActions.start(dragon, "", 0);
    }

    private boolean disturbed(ServerLevel level) {
        // A player counts only when not a spectator, not in creative mode, within 4 blocks (16
        // squared), sprinting or swinging, and not holding this dragon's menu open.
        boolean player = level.m_6907_().stream().anyMatch(p -> !p.m_5833_() && !p.m_7500_()
            && p.m_20280_(dragon) <= 16.0
            && (p.m_20142_() || p.f_20911_)
            && !(p.f_36096_ instanceof WanderingCultivatorMenu w
                 && w.getEntityId() == dragon.m_19879_()));
        harassmentTicks = player ? harassmentTicks + 1 : 0;
        // Any recent hurt, 60 consecutive provoking ticks, or any mob within 32 blocks that
        // targets the dragon counts as a disturbance.
        return dragon.f_20916_ > 0 || harassmentTicks >= 60 || !level.m_6443_(Mob.class,
            dragon.m_20191_().m_82400_(32.0), m -> m.m_5448_() == dragon).isEmpty();
    }

    private void findLanding(ServerLevel level) {
        if (searchOrigin == null) searchOrigin = dragon.m_20183_();
        // The search probes 8 columns per tick within ring 32, then 32 columns per tick within
        // ring 64 once searchTicks reaches 1200.
        int radius = searchTicks >= 1200 ? 64 : 32;
        for (int i = 0; i < (searchTicks >= 1200 ? 32 : 8); i++) {
            int n = searchIndex++;
            // Ring r starts at index (2r-1)² and holds 8r cells, four sides of 2r each. Example:
            // n=10 gives sqrt(11)≈3.32, so r=ceil(1.16)=2; rem=10-9=1, seg 0, t 1, giving x=-1,
            // z=-2.
            int r = (int) Math.ceil((Math.sqrt(n + 1) - 1) / 2);
            // Once past the outer ring, the spiral restarts around the current position and this
            // tick's probing stops.
            if (r > radius) {
                searchIndex = 0;
                searchOrigin = dragon.m_20183_();
                return;
            }
            int x = 0;
            int z = 0;
            if (r > 0) {
                int side = r * 2;
                int rem = n - (2 * r - 1) * (2 * r - 1);
                int seg = rem / side, t = rem % side;
                switch (seg) {
                    case 0 -> { x = -r + t; z = -r; }
                    case 1 -> { x = r; z = -r + t; }
                    case 2 -> { x = r - t; z = r; }
                    default -> { x = -r; z = r - t; }
                }
            }
            Vec3 spot = QinglongLanding.find(level, dragon, searchOrigin.m_7918_(x, 0, z));
            if (spot == null) continue;
            QinglongLanding.Approach plan = QinglongLanding.approach(level, dragon, spot);
            // A spot counts only when an approach plan exists. The leg budget of 1200 ticks bounds
            // the whole descent, and motion is zeroed before the land animation starts.
            if (plan != null) {
                destination = spot;
                approachGate = plan.gate();
                landingYaw = plan.yaw();
                landing = true;
                legTicks = 1200;
                dragon.m_20256_(Vec3.f_82478_);
                QinglongActions.start(dragon, "land", 36);
                return;
            }
        }
    }

    /** Landing point currently claimed by this dragon, or null when not landing. */
    public Vec3 reservedLanding() { return landing ? destination : null; }

    /** Oriented body box at the claimed landing point, or null when not landing. */
    public AABB reservedBody() {
        return landing && destination != null
                ? QinglongLanding.bodyBox(destination, landingYaw, QinglongPose.scale(dragon))
                : null;
    }

    public QinglongWanderGoal(QinglongEntity dragon) {
        this.dragon = dragon;
        // Claiming both flags keeps other goals that need movement or looking from running
        // alongside this one.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Runs only in beast form, while alive, unmounted, not sleeping, not merged, not riding
        // anything and not time-stopped.
        return !dragon.humanForm() && dragon.m_6084_() && !BeastRiding.mounted(dragon)
            && !BeastCare.sleeping(dragon) && !YulingArts.merged(dragon)
            && !dragon.m_20159_() && !TimeStasisHandler.isEntityStopped(dragon);
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8041_() {
        // Only a mounted or owned dragon loses its rest here; a wild dragon keeps its rest or
        // landing across interruptions.
        if (BeastRiding.mounted(dragon) || BeastPacts.owner(dragon) != null) clearWildRest();
        groundTicks = 0;
        swimTicks = 0;
        if (!BeastRiding.mounted(dragon)) dragon.m_20242_(false);
        dragon.m_20256_(Vec3.f_82478_);
    }

    /**
     * Clears rest, starts a new flight timer and gives 22 ticks of climbing before any other
     * movement.
     */
    private void takeOff() {
        clearWildRest();
        resetFlight();
        takeoffTicks = 22;
        dragon.m_20242_(true);
        QinglongActions.start(dragon, "takeoff", 36);
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) dragon.m_9236_();
        LivingEntity target = dragon.m_5448_();
        // Runs once after load so the visual state matches the restored rest or landing.
        if (restored) {
            restored = false;
            if (restTicks > 0) QinglongActions.start(dragon, "rest", restTicks);
            else if (landing && destination != null) QinglongActions.start(dragon, "land", 36);
        }
        if (!cycleInitialized) {
            cycleInitialized = true;
            resetFlight();
        }
        // While restrained the dragon stays still and none of the counters advance.
        if (BeastSpellCaster.isRestrained(dragon)) {
            dragon.m_20256_(Vec3.f_82478_);
            return;
        }
        if (target != null && !dragon.isValidThreat(target)) {
            dragon.m_6710_(null);
            target = null;
        }
        if (target != null) {
            // Combat cancels any rest or landing; the takeoff climb finishes before the dragon
            // attacks or chases.
            if (restTicks > 0 || landing) takeOff();
            if (takeoffTicks > 0) {
                takeoffTicks--;
                travel(level, dragon.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.37);
                return;
            }
            double distance = dragon.m_20270_(target);
            dragon.m_21563_().m_24960_(target, 20.0f, 15.0f);
            // Within 5 blocks it attacks every 8 ticks, biting one time in four and clawing
            // otherwise. Within 38 blocks it tries one random exclusive spell every 32 ticks.
            if (distance < 5.0 && dragon.f_19797_ % 8 == 0)
                QinglongActions.attack(dragon, dragon.m_217043_().m_188503_(4) == 0 ? "bite" : "claw");
            if (distance < 38.0 && dragon.f_19797_ % 32 == 0) {
                List<Spell> spells = BeastKnowledgeRules
                        .beastExclusiveSpellsFor(dragon.beastLineage(), dragon.getRealm());
                if (!spells.isEmpty()) BeastSpellCaster.tryCast(dragon,
                        spells.get(dragon.m_217043_().m_188503_(spells.size())));
            }
            if (distance > 4.0) travel(level, target.m_146892_(), 0.30);
            return;
        }

        UUID owner = BeastPacts.owner(dragon);
        if (owner != null) {
            if (restTicks > 0 || landing || QinglongActions.sleeping(dragon)) clearWildRest();
            Entity ownerEntity = level.m_8791_(owner);
            // It follows only between 12 and 96 blocks (squared 144 and 9216). It aims 3 blocks
            // above a grounded owner and 1 above an airborne one, and hovers still otherwise.
            if (ownerEntity != null && ownerEntity.m_6084_()
                    && dragon.m_20280_(ownerEntity) > 144.0
                    && dragon.m_20280_(ownerEntity) < 9216.0)
                travel(level, ownerEntity.m_20182_().m_82520_(
                    0.0, ownerEntity.m_20096_() ? 3.0 : 1.0, 0.0), 0.28);
            else dragon.m_20256_(Vec3.f_82478_);
            return;
        }

        // The disturbance check runs only while resting or landing, so the harassment count is not
        // updated in flight.
        if ((restTicks > 0 || landing) && disturbed(level)) takeOff();
        if (restTicks == 0 && takeoffTicks == 0) {
            if (flightTicks > 0) flightTicks--;
            else {
                // On the tick the search reaches 1200, the spiral restarts from the current spot,
                // now with the wider radius and more probes.
                if (searchTicks == 1199) {
                    searchOrigin = dragon.m_20183_();
                    searchIndex = 0;
                }
                searchTicks = Math.min(1200, searchTicks + 1);
                if (!landing) {
                    swimTicks = 0;
                    groundTicks = 0;
                    // After 1200 search ticks the dragon hovers in place, and it skips cruising on
                    // any tick that finds no spot.
                    if (searchTicks >= 1200) {
                        destination = null;
                        dragon.m_20242_(true);
                        dragon.m_20256_(Vec3.f_82478_);
                    }
                    findLanding(level);
                    if (!landing && searchTicks >= 1200) return;
                }
            }
        }
        // Because of short-circuiting, the leg budget drains only while landing. Once a second the
        // spot and the body box are rechecked, and a failure cancels the landing.
        if (landing && (--legTicks <= 0 || destination != null && dragon.f_19797_ % 20 == 0
                && (!QinglongLanding.safe(level, dragon, BlockPos.m_274446_(destination))
                    || !QinglongLanding.bodySafe(level, dragon, destination, landingYaw)))) {
            landing = false;
            destination = null;
            dragon.m_20256_(Vec3.f_82478_);
            return;
        }

        if (swimTicks > 0 && dragon.m_20069_()) {
            swimTicks--;
            // Each swim point lies 9 blocks ahead horizontally. It must be in loaded chunks and
            // hold water, or the swim ends.
            if (destination == null || dragon.m_20238_(destination) < 3.0) {
                Vec3 point = dragon.m_20182_().m_82549_(
                    dragon.m_20154_().m_82542_(1.0, 0, 1.0).m_82541_().m_82490_(9.0));
                BlockPos en = BlockPos.m_274446_(point);
                if (ChunkResidency.isHaloResident(level, en, 3)
                    && level.m_6425_(en).m_205070_(FluidTags.f_13131_)) {
                    destination = Vec3.m_82512_(en);
                } else swimTicks = 0;
            }
            if (swimTicks > 0 && destination != null) {
                travel(level, destination, 0.27);
                return;
            }
            destination = null;
        }
        // A walk lasts at most 55 ticks at speed 0.14. Running out or arriving within 1 block
        // (squared) ends in takeoff.
        if (groundTicks > 0 && dragon.m_20096_()) {
            groundTicks--;
            dragon.m_20242_(false);
            if (groundTicks > 0 && destination != null && dragon.m_20238_(destination) > 1.0) {
                travel(level, destination, 0.14);
                dragon.m_20242_(false);
                return;
            }
            groundTicks = 0;
            takeOff();
        }
        if (restTicks > 0) {
            // A thin box just below the feet also counts support that the on-ground flag misses.
            AABB feet = dragon.m_20191_();
            AABB footSearch = new AABB(feet.f_82288_ + 0.03, feet.f_82289_ - 0.06,
                    feet.f_82290_ + 0.03, feet.f_82291_ - 0.03,
                    feet.f_82289_, feet.f_82293_ - 0.03);
            boolean onSolid = dragon.m_20096_() || level.m_186434_(dragon, footSearch).iterator().hasNext();
            // Rest counts down only while supported, so losing support or reaching zero ends it.
            // The small downward push keeps the body pressed to the ground.
            if (onSolid && --restTicks != 0) {
                dragon.m_20242_(false);
                dragon.m_146926_(0.0f);
                dragon.m_5616_(dragon.f_20883_);
                dragon.m_21573_().m_26573_();
                dragon.m_20334_(0.0, -0.05, 0.0);
                return;
            }
            restTicks = 0;
            landing = false;
            destination = null;
            // One time in three, a grounded dragon walks to a point 6 blocks ahead, but only if
            // the floor there is within one block of its own height.
            if (dragon.m_20096_() && dragon.m_217043_().m_188503_(3) == 0) {
                Vec3 point = dragon.m_20182_().m_82549_(
                    dragon.m_20154_().m_82542_(1.0, 0, 1.0).m_82541_().m_82490_(6.0));
                BlockPos en = BlockPos.m_274446_(point);
                if (ChunkResidency.isHaloResident(level, en, 2)
                    && Math.abs(QinglongPopulation.floor(level, en)
                        - dragon.m_146904_()) <= 1) {
                    groundTicks = 55;
                    destination = new Vec3(point.f_82479_,
                        QinglongPopulation.floor(level, en), point.f_82481_);
                    return;
                }
            }
            takeOff();
        }
        // A grounded dragon out of water with no plan and no landing takes off instead of idling.
        if (!landing && destination == null && takeoffTicks == 0
                && dragon.m_20096_() && !dragon.m_20069_()) takeOff();
        if (takeoffTicks > 0) {
            takeoffTicks--;
            Vec3 forward = dragon.m_20154_().m_82542_(1.0, 0, 1.0).m_82541_();
            // The climb aims 0.35 blocks forward and 1 block up, so it rises along its facing.
            travel(level, dragon.m_20182_().m_82549_(forward.m_82490_(0.35))
                    .m_82520_(0.0, 1.0, 0.0), 0.37);
            return;
        }

        boolean reached = destination != null
                && dragon.m_20182_().m_82557_(destination) < 5.0;
        if (landing && destination != null) {
            land(level);
            return;
        }
        // A swim target set below the water counts as reached before the dragon enters water, so
        // the target is kept rather than re-chosen.
        boolean swimBlocked = swimTicks > 0 && !dragon.m_20069_();
        // A new leg is chosen when there is no destination, the leg budget runs out, or the
        // destination is reached.
        if (!landing && (destination == null || --legTicks <= 0
                || reached && !swimBlocked)) choose(level);
        if (destination != null)
            travel(level, destination, landing ? 0.18
                : dragon.m_20069_() ? 0.26 : 0.34);
    }

    private void land(ServerLevel level) {
        dragon.m_21573_().m_26573_();
        dragon.m_20242_(true);
        // The pitch is clamped to ±10 degrees while landing so the body stays nearly level.
        dragon.m_146926_(Mth.m_14036_(dragon.m_146909_(), -10.0f, 10.0f));
        if (approachGate != null) {
            Vec3 beforeGate = approachGate.m_82546_(dragon.m_20182_());
            // The gate must be reached first; within 0.35 blocks it is dropped and motion is
            // zeroed so the descent starts from rest.
            if (beforeGate.m_82553_() < 0.35) {
                approachGate = null;
                dragon.m_20256_(Vec3.f_82478_);
            } else { travel(level, approachGate, 0.28); return; }
        }

        Vec3 toTarget = destination.m_82546_(dragon.m_20182_());
        // Touchdown needs ground contact, less than 0.65 blocks of horizontal gap and less than
        // 0.15 of vertical gap. It then snaps every rotation to the planned yaw and starts a rest
        // of 1000 to 1600 ticks.
        if (dragon.m_20096_() && toTarget.m_165924_() < 0.65
                && Math.abs(toTarget.f_82480_) < 0.15) {
            dragon.m_146926_(0.0f);
            dragon.m_146922_(landingYaw);
            dragon.f_20883_ = landingYaw;
            dragon.m_5616_(landingYaw);
            restTicks = 1000 + dragon.m_217043_().m_188503_(601);
            landing = false;
            searchTicks = 0;
            resetFlight();
            QinglongActions.start(dragon, "rest", restTicks);
            destination = null;
            dragon.m_20242_(false);
            dragon.m_20334_(0.0, -0.05, 0.0);
            return;
        }

        double horizontal = toTarget.m_165924_();
        // Speed follows the horizontal gap, clamped to 0.025–0.22. When nearly overhead, the
        // dragon heads along the landing yaw.
        double speed = Math.min(0.22, Math.max(0.025, horizontal));
        double yawRadians = Math.toRadians(landingYaw);
        Vec3 heading = horizontal > 0.025
            ? new Vec3(toTarget.f_82479_ / horizontal, 0.0, toTarget.f_82481_ / horizontal)
            : new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        // Descent is at least 0.012 and at most half the speed. Example: a gap of 1.0 across and
        // 2.0 down gives speed 0.22 and descent min(0.11, 2.0)=0.11.
        double descent = Math.min(speed * 0.50, Math.max(0.012, -toTarget.f_82480_));
        Vec3 step = heading.m_82490_(speed).m_82520_(0.0, -descent, 0.0);
        // A target more than 0.15 above means the dragon has sunk below it, so the landing is
        // abandoned.
        if (toTarget.f_82480_ > 0.15) {
            landing = false;
            destination = null;
            dragon.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!moveStep(level, step)) return;
        // atan2(0.11, 0.22) is about 26.6 degrees, so the pitch is capped at 10.
        dragon.m_146926_((float) Math.min(10.0, Math.toDegrees(Math.atan2(descent, speed))));
    }

    private void choose(ServerLevel level) {
        destination = null;
        landing = false;
        swimTicks = 0;
        // A cruise leg lasts 180 to 319 ticks.
        legTicks = 180 + dragon.m_217043_().m_188503_(140);
        for (int i = 0; i < 5; i++) {
            // Each try lies 42 blocks away, along the facing plus a Gaussian jitter with a spread
            // of 28 degrees. Tries 3 and 4 turn a further 90 degrees to get around blocked
            // directions.
            double yaw = Math.toRadians(dragon.m_146908_()
                    + dragon.m_217043_().m_188583_() * 28.0 + (i > 2 ? 90 : 0));
            Vec3 point = dragon.m_20182_().m_82520_(-Math.sin(yaw) * 42.0, 0.0, Math.cos(yaw) * 42.0);
            BlockPos en = BlockPos.m_274446_(point);
            if (!ChunkResidency.isHaloResident(level, en, 4)) continue;
            int floor = QinglongPopulation.floor(level, en);
            if (floor == Integer.MIN_VALUE) continue;
            RandomSource random = dragon.m_217043_();
            // Only the first try, with a 1-in-8 chance and no player within 48 blocks, can become
            // a swim. It needs water below the floor and aims two blocks under the floor.
            if (i == 0 && random.m_188503_(8) == 0
                    && level.m_45924_(point.f_82479_, floor, point.f_82481_, 48.0, false) == null) {
                BlockPos low = new BlockPos(en.m_123341_(), floor, en.m_123343_());
                if (!level.m_6425_(low.m_7495_()).m_205070_(FluidTags.f_13131_)) continue;
                point = Vec3.m_82539_(low.m_6625_(2));
                swimTicks = 100 + random.m_188503_(140);
            } else {
                point = new Vec3(point.f_82479_,
                    Math.min(QinglongPopulation.ceiling(level, en) - 6, floor + 27 + random.m_188503_(30)),
                    point.f_82481_);
            }
            if (level.m_6857_().m_61937_(BlockPos.m_274446_(point))) {
                // A swim leg gets enough ticks to cover the distance at 0.1 per tick. Example: 42
                // blocks gives 40 + 420 = 460.
                if (landing || swimTicks > 0) legTicks = Math.max(legTicks,
                    40 + (int) Math.ceil(dragon.m_20182_().m_82554_(point) / 0.1));
                destination = point;
                return;
            }
        }
        // If no try succeeds the destination stays null, so the next tick tries again.
        dragon.m_20256_(Vec3.f_82478_);
    }

    private void travel(ServerLevel level, Vec3 target, double speed) {
        Vec3 delta = target.m_82546_(dragon.m_20182_());
        // Within about 0.245 blocks (0.06 squared) no new step is made.
        if (delta.m_82556_() < 0.06) {
            return;
        }
        // Blends 67% of the current motion with a 33% push toward the target. At a steady state v
        // = 0.67v + 0.33·speed, so the motion settles at the given speed.
        Vec3 step = dragon.m_20184_().m_82490_(0.67).m_82549_(delta.m_82541_().m_82490_(speed * 0.33));
        // While landing, the sink rate is limited to half the horizontal speed.
        if (landing && step.f_82480_ < 0.0) step = new Vec3(step.f_82479_,
            Math.max(step.f_82480_, -step.m_165924_() * 0.5), step.f_82481_);
        moveStep(level, step);
    }

    private boolean moveStep(ServerLevel level, Vec3 step) {
        // The swept box is padded by 0.16 and must lie in resident chunks and inside the world
        // border.
        AABB sweep = dragon.m_20191_().m_82369_(step).m_82400_(0.16);
        if (!BaisheSpellCollision.resident(level, sweep)
            || !level.m_6857_().m_61935_(sweep)
            || !level.m_45756_(dragon, dragon.m_20191_().m_82383_(step))
                && (!landing || approachGate != null || destination == null
                    || dragon.m_20186_() - destination.f_82480_ >= 0.15)
            || SectProtectionDomeHandler.findLivingMovementBarrier(level, dragon,
                dragon.m_20182_(), dragon.m_20182_().m_82549_(step),
                dragon.m_20205_() * 0.5) != null) {
            // Any blocked step cancels the destination, the landing and the gate, so the tick
            // logic must plan again.
            destination = null;
            landing = false;
            approachGate = null;
            dragon.m_20256_(Vec3.f_82478_);
            return false;
        }
        dragon.m_20242_(true);
        dragon.m_20256_(step);
        // The yaw turns at most 8 degrees per step toward the step's heading, and the body and
        // head follow. The fall distance is reset every step.
        dragon.m_146922_(Mth.m_14148_(dragon.m_146908_(),
            (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_)), 8.0f));
        dragon.f_20883_ = dragon.m_146908_();
        dragon.m_5616_(dragon.m_146908_());
        dragon.f_19789_ = 0.0f;
        return true;
    }
}
