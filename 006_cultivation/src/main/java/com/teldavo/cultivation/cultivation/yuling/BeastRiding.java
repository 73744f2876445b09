/*
 * Lets the owner ride a beast-form body and steer it manually while its AI keeps running.
 * Sneak+use by the owner mounts the beast and stores a Control in CONTROLS under the beast's UUID.
 * Each accepted input packet refreshes that control. At the end of every server tick, tick() drops
 * controls that are no longer valid and calls move(), or moveSerpent() for the serpent bloodline,
 * which applies one collided step per tick. manual() and suppressMove() let other code block AI
 * self-movement while the rider steers; the thread-local MOVING lets this class's own step
 * through. Knockback is stored in the control, logout and level-leave events end sneak
 * suppression, and server stop empties the map.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.beast.BaishePlayerLeap;
import com.teldavo.cultivation.cultivation.beast.BaishePlayerSteering;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;
import com.teldavo.cultivation.network.BeastRideInputPacket;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongBody;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Player-side direct control of owned beasts without replacing their AI. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastRiding {
    /**
     * One control per ridden beast, keyed by the beast's UUID. mount, input and the living tick
     * create entries; only tick (when a control turns invalid) and stop remove them.
     */
    private static final Map<UUID, Control> CONTROLS = new HashMap<>();
    /**
     * Set only around the move call in move and moveSerpent, so suppressMove lets that one
     * self-move pass while blocking the AI's own moves.
     */
    private static final ThreadLocal<Mob> MOVING = new ThreadLocal<>();

    private BeastRiding() {
    }

    /** Tracks rider-authored movement for one ridden beast. */
    private static final class Control {
        final Mob pet;
        final UUID rider;
        /**
         * Latest accepted packet; tick clears it once until has passed.
         */
        BeastRideInputPacket input;
        /**
         * Game time of the last accepted packet plus 10. A packet at time 100 keeps the input live
         * through 110, and at 111 tick drops it.
         */
        long until;
        /**
         * Game time of the last accepted packet. The initial -1 means none yet, and a second
         * packet in the same tick is rejected.
         */
        long lastPacket = -1;
        /**
         * -1 when not leaping, otherwise the tick index 0..19 within the leap parabola.
         */
        int leap = -1;
        /**
         * Jump state from the previous step, so only a fresh press (false to true) starts a leap,
         * serpent launch or dragon flight.
         */
        boolean jumpDown;
        /**
         * Vertical speed carried between ticks for gravity, leaps and swimming.
         */
        double vertical;
        double leapDistance;
        double leapHeight;
        Vec3 leapDirection = Vec3.f_82478_;
        /**
         * Pending knockback added to the next steps, decaying by 0.6 each time it is applied.
         */
        Vec3 knockback = Vec3.f_82478_;
        /**
         * Serpent steering state, seeded from the beast's yaw converted to negated radians.
         */
        final BaishePlayerSteering serpent;
        /**
         * True from a serpent launch until the body lands, touches ground without launching or
         * enters water.
         */
        boolean serpentAir;
        Vec3 serpentVelocity = Vec3.f_82478_;
        /** Ignores the sneak that was still held when the player mounted. */
        boolean waitForSneakRelease;
        /**
         * Server tick count at mounting, used for the 200-tick sneak window in
         * suppressInitialSneakDismount.
         */
        int mountedAt;

        Control(Mob pet, Player p) {
            this.pet = pet;
            this.rider = p.m_20148_();
            this.serpent = new BaishePlayerSteering(-Math.toRadians(pet.m_146908_()));
        }
    }

    /** Beast bodies in beast form that may be ridden. */
    public static boolean body(Entity e) {
        // Requires both Mob and CultivatorLike, a non-null bloodline, beast form and not a
        // manufactured summon. Any other entity is never ridden here.
        return e instanceof Mob && e instanceof CultivatorLike c
                && c.bloodline() != null && !c.humanForm() && !c.isManufacturedSummon();
    }

    /** Whether a rideable body currently carries a living rider. */
    public static boolean mounted(Entity e) {
        // True only for rideable bodies whose controlling passenger is a LivingEntity.
        return body(e) && e.m_146895_() instanceof LivingEntity;
    }

    /**
     * The rider must be a different entity and the owner recorded by BeastPacts. Both must be
     * alive and in the same level, neither may already ride something, and the beast carries no
     * one and is neither sleeping nor merged.
     */
    public static boolean canMount(LivingEntity rider, Mob pet) {
        return rider != pet && rider.m_6084_() && pet.m_6084_() && rider.m_9236_() == pet.m_9236_()
                && body(pet) && rider.m_20148_().equals(BeastPacts.owner(pet))
                && !rider.m_20159_() && !pet.m_20159_() && !pet.m_20160_()
                && !BeastCare.sleeping(pet) && !YulingArts.merged(pet);
    }

    public static boolean mount(LivingEntity rider, Mob pet) {
        // Forced mounting; if it fails nothing else changes and false is returned.
        if (!canMount(rider, pet) || !rider.m_7998_(pet, true)) {
            return false;
        }
        // Non-player riders get sneaking cleared because they have no Control or sneak-release
        // tracking.
        if (!(rider instanceof ServerPlayer)) {
            rider.m_20260_(false);
        }
        // A dragon mounted in mid-air is switched to flight when it is off ground and out of water
        // and its box shifted 0.12 down is collision free, so it does not drop.
        if (QinglongPose.beast(pet) && !pet.m_20096_() && !pet.m_20072_()
                && pet.m_9236_().m_45756_(pet, pet.m_20191_().m_82386_(0.0, -0.12, 0.0))) {
            QinglongActions.setFlight(pet, true);
        }
        // Only server players get a Control; other riders are carried but not steered by this
        // class.
        if (rider instanceof ServerPlayer p) {
            Control control = new Control(pet, p);
            // Sneaking is still held right after the sneak+use that mounted the player.
            control.waitForSneakRelease = true;
            control.mountedAt = p.f_8924_.m_129921_();
            // Replaces any control already stored for this beast, resetting its leap, knockback
            // and serpent state.
            CONTROLS.put(pet.m_20148_(), control);
            p.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_ride.mounted"), true);
        }
        return true;
    }

    /** Consumes the initial held sneak that mounted the player before real dismount intent exists. */
    public static boolean suppressInitialSneakDismount(Player rider) {
        // Returns true to tell the caller to ignore this sneak; false lets the normal dismount
        // proceed.
        if (!(rider instanceof ServerPlayer p) || p.m_20202_() == null) {
            return false;
        }
        Control control = CONTROLS.get(p.m_20202_().m_20148_());
        if (control == null || !control.rider.equals(p.m_20148_()) || !control.waitForSneakRelease) {
            return false;
        }
        // Suppression lasts while the control is valid, the player still sneaks and fewer than 200
        // ticks have passed. Mounted at tick 1000, sneaking at 1199 is ignored; at 1200 the flag
        // clears for good, so every later sneak dismounts.
        if (valid(control) && p.m_6144_() && p.f_8924_.m_129921_() - control.mountedAt < 200) {
            return true;
        }
        control.waitForSneakRelease = false;
        return false;
    }

    /** Clears sneak suppression for a player who logs out. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Scans every control because the map is keyed by beast, not by rider.
        for (Control control : CONTROLS.values()) {
            if (control.rider.equals(e.getEntity().m_20148_())) {
                control.waitForSneakRelease = false;
            }
        }
    }

    /** Clears sneak suppression when a beast or its rider leaves the level. */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        // Controls exist only on the server side.
        if (e.getLevel().f_46443_) {
            return;
        }
        // The leaving entity may be the beast, found by key, or a rider, found by the scan below.
        Control control = CONTROLS.get(e.getEntity().m_20148_());
        if (control != null) {
            control.waitForSneakRelease = false;
        }
        if (e.getEntity() instanceof Player) {
            for (Control riding : CONTROLS.values()) {
                if (riding.rider.equals(e.getEntity().m_20148_())) {
                    riding.waitForSneakRelease = false;
                }
            }
        }
    }

    /**
     * Shared logic for EntityInteract. Talisman and coffin uses return early without cancelling,
     * so their own handlers still run.
     */
    private static void interact(PlayerInteractEvent.EntityInteract e) {
        if (e.getItemStack().m_41720_() instanceof BeastTalismanItem
                || e.getTarget() instanceof JiangshiEntity
                && e.getItemStack().m_41720_() instanceof JiangshiCoffinItem) {
            // Talisman use and sealing a jiangshi in a coffin keep priority.
            return;
        }
        // Only a sneaking player targeting a rideable Mob body is handled.
        if (!e.getEntity().m_6144_() || !body(e.getTarget()) || !(e.getTarget() instanceof Mob pet)) {
            return;
        }
        if (e.getLevel().f_46443_) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The player's box grown by 5 must overlap the beast's box, and the player must be the
        // owner.
        if (!p.m_20191_().m_82400_(5).m_82381_(pet.m_20191_())
                || !p.m_20148_().equals(BeastPacts.owner(pet))) {
            return;
        }
        // Already riding this beast counts as success. The event is cancelled either way so
        // sneak+use does nothing else on an owned body, and a failure shows a message.
        boolean ok = p.m_20202_() == pet || mount(p, pet);
        e.setCancellationResult(ok ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        e.setCanceled(true);
        if (!ok) p.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_ride.unavailable"), true);
    }

    /** Sneak+use by the owner mounts the beast. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteractSpecific e) {
        if (e.getItemStack().m_41720_() instanceof BeastTalismanItem
                || e.getTarget() instanceof JiangshiEntity
                && e.getItemStack().m_41720_() instanceof JiangshiCoffinItem) {
            // Talisman use and sealing a jiangshi in a coffin keep priority.
            return;
        }
        // Same rules as the private interact, checked in a different order; the resulting outcome
        // for each input is the same.
        if (!e.getEntity().m_6144_() || !body(e.getTarget())) {
            return;
        }
        if (e.getLevel().f_46443_) {
            return;
        }
        if (!(e.getTarget() instanceof Mob pet)) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Ownership is checked before reach here; both must hold.
        if (!p.m_20148_().equals(BeastPacts.owner(pet))
                || !p.m_20191_().m_82400_(5).m_82381_(pet.m_20191_())) {
            return;
        }
        boolean ok = p.m_20202_() == pet || mount(p, pet);
        e.setCancellationResult(ok ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        e.setCanceled(true);
        if (!ok) p.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_ride.unavailable"), true);
    }

    /** Sneak+use on the body without a specific hit point also mounts the beast. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ordinaryInteract(PlayerInteractEvent.EntityInteract e) {
        // Runs at highest priority so mounting wins over other interaction handlers.
        interact(e);
    }

    /** Applies only the one exact, live, owned mount named by the server-synced rider entity. */
    public static boolean input(ServerPlayer p, BeastRideInputPacket in) {
        // Every identity check must match: the player's vehicle is this beast, the beast's
        // controlling passenger is the player, and both the packet's entity id and UUID match.
        // Ownership, body, sleep, merge and the packet's own validity are also required.
        if (p == null || !p.m_6084_() || !(p.m_20202_() instanceof Mob pet)
                || pet.m_146895_() != p || pet.m_19879_() != in.entityId()
                || !pet.m_20148_().equals(in.pet()) || !p.m_20148_().equals(BeastPacts.owner(pet))
                || !body(pet) || BeastCare.sleeping(pet) || YulingArts.merged(pet) || !in.valid()) {
            return false;
        }
        // Only a dragon with hold held dismounts through a packet. Any other dismount packet
        // returns false and changes nothing.
        if (in.dismount()) {
            if (QinglongPose.beast(pet) && in.hold()) {
                p.m_8127_();
                return true;
            }
            return false;
        }
        // Recreates a control if none exists, for example when the ride began outside mount.
        Control control = CONTROLS.computeIfAbsent(pet.m_20148_(), id -> new Control(pet, p));
        long now = pet.m_9236_().m_46467_();
        // Never let two fixed-rate movement packets move the beast twice in one authoritative tick.
        if (control.lastPacket == now) return false;
        control.lastPacket = now;
        control.input = in;
        // Input stays live for 10 ticks after the packet, so occasional missed packets do not let
        // the AI take over.
        control.until = now + 10;
        return true;
    }

    /** Whether the rider is steering, flying or leaping, so AI movement must be suppressed. */
    public static boolean manual(Entity entity) {
        // Client-side entities are never manual. Otherwise a valid control counts as manual while
        // the dragon flies for the rider, a leap or serpent launch is in progress, or live input
        // reports activity.
        if (!(entity instanceof Mob pet) || pet.m_9236_().f_46443_) return false;
        Control control = CONTROLS.get(pet.m_20148_());
        return control != null && valid(control) && (QinglongActions.riderFlying(control.pet) || control.leap >= 0
                || control.serpentAir
                || control.input != null && control.until >= pet.m_9236_().m_46467_() && control.input.active());
    }

    /** Blocks AI self-movement while the rider steers, except for this class's own moves. */
    public static boolean suppressMove(Entity entity, MoverType type) {
        // Blocks only SELF moves, and never the one this class is making for that same entity.
        return type == MoverType.SELF && MOVING.get() != entity && manual(entity);
    }

    private static boolean valid(Control c) {
        // Besides the body checks, the controlling passenger must still be the recorded rider,
        // alive, and still the owner.
        return c.pet.m_6084_() && !c.pet.m_213877_() && body(c.pet)
                && c.pet.m_146895_() instanceof ServerPlayer p && p.m_6084_()
                && p.m_20148_().equals(c.rider) && c.rider.equals(BeastPacts.owner(c.pet))
                && !BeastCare.sleeping(c.pet) && !YulingArts.merged(c.pet);
    }

    /** Ejects riders that may no longer ride and makes sure an owner's ride is tracked. */
    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent e) {
        // Runs only on the server for mobs that carry passengers and have an owner.
        if (!(e.getEntity() instanceof Mob pet) || !(pet.m_9236_() instanceof ServerLevel)) {
            return;
        }
        if (!pet.m_20160_() || BeastPacts.owner(pet) == null) {
            return;
        }
        if (!body(pet)) {
            // A body that is no longer rideable, such as one back in human form, ejects all its
            // passengers.
            pet.m_20153_();
            return;
        }
        if (BeastCare.sleeping(pet) || YulingArts.merged(pet)) {
            pet.m_20153_();
            return;
        }
        // A non-owner player in the rider seat is dismounted; the owner gets a control if one is
        // missing.
        if (pet.m_146895_() instanceof ServerPlayer p) {
            if (!p.m_20148_().equals(BeastPacts.owner(pet))) {
                p.m_8127_();
            } else {
                CONTROLS.computeIfAbsent(pet.m_20148_(), id -> new Control(pet, p));
            }
        }
    }

    /** Drops invalid controls and applies rider movement each server tick. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per tick, after the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Iterator<Control> it = CONTROLS.values().iterator();
        while (it.hasNext()) {
            Control c = it.next();
            // Invalid controls end sprint and rider flight before removal, so the beast is not
            // left in those states. Removing through the iterator avoids a
            // ConcurrentModificationException.
            if (!valid(c)) {
                c.pet.m_6858_(false);
                if (QinglongActions.riderFlying(c.pet)) QinglongActions.setFlight(c.pet, false);
                it.remove();
                continue;
            }
            // Input older than until is discarded, and the jump edge resets with it.
            if (c.until < c.pet.m_9236_().m_46467_()) {
                c.input = null;
                c.jumpDown = false;
            }
            if (!manual(c.pet)) {
                // While the AI moves the beast, vertical follows the current velocity so a later
                // manual step continues from it.
                c.vertical = c.pet.m_20184_().f_82480_;
                c.jumpDown = false;
                c.pet.m_6858_(false);
                continue;
            }
            move(c);
        }
    }

    private static void move(Control c) {
        Mob pet = c.pet;
        ServerPlayer rider = (ServerPlayer) pet.m_146895_();
        BeastRideInputPacket in = c.input;
        // Resolves a combatant view from the entity itself or a wandering-cultivator adapter; null
        // means no agility, restraint or lock checks.
        BeastCombatant beast = pet instanceof BeastCombatant b ? b
                : pet instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc
                ? NpcBeastCombatant.of(npc) : null;
        // Time stasis, a soul-hook lock on the rider or restraint cancels the leap and vertical
        // speed and skips movement this tick.
        if (TimeStasisHandler.isEntityStopped(pet) || SoulHookHandler.isActionLocked(rider)
                || beast != null && BeastSpellCaster.isRestrained(beast)) {
            c.leap = -1; c.vertical = 0; return;
        }
        if (((CultivatorLike) pet).bloodline() == BeastLineage.BAISHE) {
            // Serpent bodies use their own steering and leap model.
            moveSerpent(c, beast); return;
        }
        boolean hold = in != null && in.hold();
        boolean jump = in != null && in.jump();
        boolean sprint = in != null && in.sprint();
        // With no live input, the beast uses the rider's yaw and zero strafe and forward.
        float yaw = in == null ? rider.m_146908_() : in.yaw();
        float strafe = hold ? 0F : in == null ? 0F : in.strafe();
        float forward = hold ? 0F : in == null ? 0F : in.forward();
        // Rotates the input by the yaw. Forward 1 at yaw 0 gives +Z, and at yaw 90 gives -X.
        Vec3 heading = new Vec3(strafe, 0D, forward).m_82524_((float) -Math.toRadians(yaw));
        // Normalizes diagonals: strafe 1 plus forward 1 has length about 1.41, which becomes 1.
        if (heading.m_82556_() > 1D) heading = heading.m_82541_();
        boolean fly = BeastFlightRules.canBodyFly(((CultivatorLike) pet).bloodline());
        // Counts as grounded if on ground or if the box shifted 0.06 down would collide.
        boolean grounded = pet.m_20096_() || !pet.m_9236_().m_45756_(pet, pet.m_20191_().m_82386_(0D, -0.06D, 0D));
        boolean dragon = ((CultivatorLike) pet).bloodline() == BeastLineage.QINGLONG;
        boolean swimming = dragon && pet.m_20072_();
        boolean rising = jump && !c.jumpDown;
        if (dragon) {
            // Swimming or standing without jumping ends flight; a fresh jump press starts it.
            if (swimming || grounded && !jump) QinglongActions.setFlight(pet, false);
            else if (rising && !hold) QinglongActions.setFlight(pet, true);
            fly = swimming || QinglongActions.riderFlying(pet);
            if (heading.m_82556_() > 1.0E-3D) {
                // Turns the heading back into a yaw. Vec3.directionFromRotation(0, yaw) then
                // rebuilds the heading along the limited yaw with the original magnitude.
                float target = (float) Math.toDegrees(Math.atan2(-heading.f_82479_, heading.f_82481_));
                // Limit how far the dragon turns per tick toward the steering direction.
                float maxTurn = fly ? 10F : 13F;
                yaw = Mth.m_14148_(pet.m_146908_(), target, maxTurn);
                heading = Vec3.m_82498_(0F, yaw).m_82490_(heading.m_82553_());
            }
            // Gravity is off only while flying out of water.
            pet.m_20242_(fly && !swimming);
        }
        // A leap needs a fresh jump press while grounded, not flying and not holding.
        if (!hold && jump && !c.jumpDown && grounded && !fly) {
            // Uses the effective attribute at index 2 as agility; a beast with no combatant view
            // uses 0.
            int agility = beast == null ? 0 : beast.getEffectiveZhenyuanAttrs()[2];
            // A standing jump (heading nearly zero) leaps straight up. Otherwise it covers the
            // full distance when sprinting and 65% when not.
            c.leap = 0; c.leapDistance = heading.m_82556_() < 1e-2D ? 0 : BeastPlayerAttackRules.basicLeapDistance(agility) * (sprint ? 1 : 0.65D);
            c.leapHeight = BeastPlayerAttackRules.basicLeapHeight(agility); c.leapDirection = heading.m_82541_();
            // Show the leap animation to tracking clients.
            com.teldavo.cultivation.network.ModNetwork.TAOTIE_CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> pet),
                    new com.teldavo.cultivation.network.BeastRideAnimationPacket(pet.m_19879_(), pet.m_20148_(), pet.m_9236_().m_46467_()));
        }
        c.jumpDown = jump;
        // Movement speed is clamped to 0.08..1.2, then sprint multiplies it by 1.5. An attribute
        // of 0.3 gives 0.3 or 0.45; 2.0 clamps to 1.2, or 1.8 sprinting.
        double speed = Math.max(0.08, Math.min(1.2, pet.m_21133_(Attributes.f_22279_))) * (sprint ? 1.5 : 1.0);
        Vec3 step = heading.m_82490_(speed);
        // Hold cancels any leap and all horizontal motion.
        if (hold) { c.leap = -1; step = Vec3.f_82478_; }
        if (fly) {
            boolean descend = dragon && in != null && in.descend();
            // Descend and jump together hover. Descend alone sinks 0.3, jump alone climbs 0.3, and
            // moving forward follows the pitch: pitch 30 at full forward gives -0.15. in is
            // non-null whenever forward is non-zero.
            double dy = hold ? 0 : (jump && descend) ? 0 : descend ? -0.3 : jump ? 0.3 : forward != 0 ? -Math.sin(Math.toRadians(in.pitch())) * 0.3 * Math.abs(forward) : 0;
            // Flight clears carried vertical speed and fall distance.
            step = step.m_82520_(0, dy, 0); c.vertical = 0; pet.f_19789_ = 0;
            if (jump && pet instanceof com.teldavo.cultivation.entity.JinyuXuanhuangEntity phoenix) {
                phoenix.takeoff();
            }
        } else if (c.leap >= 0) {
            // Leaps follow a parabola spread over 20 ticks.
            double t0 = c.leap / 20D, t1 = (c.leap + 1) / 20D;
            // Height follows 4h·t(1-t), so each tick adds the difference between successive
            // samples. With h = 2 the first tick rises 0.38, the peak at t = 0.5 is h, and the
            // total after 20 ticks is zero.
            double y = 4D * c.leapHeight * (t1 * (1D - t1) - t0 * (1D - t0));
            step = c.leapDirection.m_82490_(c.leapDistance / 20D).m_82520_(0, y, 0); c.vertical = step.f_82480_; c.leap++; pet.f_19789_ = 0;
            if (c.leap >= 20) c.leap = -1;
        } else {
            // On ground a constant -0.08 keeps the body pressed down. In air, 0.08 gravity and
            // 0.98 drag apply, capped at -2: from 0 this gives -0.0784, then about -0.155.
            c.vertical = grounded ? -0.08 : Math.max(-2.0, (c.vertical - 0.08) * 0.98);
            // In water a jump rises at 0.12; otherwise sinking is limited to 0.08 per tick.
            if (pet.m_20072_()) c.vertical = jump ? 0.12 : Math.max(-0.08, c.vertical);
            step = step.m_82520_(0, c.vertical, 0);
        }
        // When the dragon body rejects the step, no movement happens this tick.
        if (dragon && !QinglongBody.safeRideStep((ServerLevel) pet.m_9236_(), pet, rider, step)) {
            return;
        }
        if (pet instanceof TaotieEntity taotie) {
            // A climb step from the taotie replaces the computed step and ends any leap.
            Vec3 climb = taotie.ridingClimbStep(heading, hold);
            if (climb != null) { step = climb; c.leap = -1; c.vertical = 0; }
        }
        // Knockback is added once, then decays: 0.5 becomes 0.3, then 0.18, and is zeroed when its
        // squared length is below 1e-5.
        step = step.m_82549_(c.knockback);
        c.knockback = c.knockback.m_82490_(0.6);
        if (c.knockback.m_82556_() < 1e-5) c.knockback = Vec3.f_82478_;
        // The body turns to the yaw only while the rider is actually moving.
        if (!hold && (forward != 0 || strafe != 0)) {
            pet.m_146922_(yaw); pet.m_5618_(yaw); pet.m_5616_(yaw);
        }
        pet.m_6858_(!hold && sprint);
        // Stops pathfinding and clears velocity so the AI and normal physics do not add motion on
        // top of the manual step.
        pet.m_21573_().m_26573_();
        pet.m_20256_(Vec3.f_82478_);
        ServerLevel level = (ServerLevel) pet.m_9236_();
        // The box swept by the step must lie in loaded chunks within build height and inside the
        // world border, and no sect dome may block the line. Otherwise the whole step is skipped.
        AABB area = pet.m_20191_().m_82369_(step);
        if (!resident(level, area) || !level.m_6857_().m_61935_(area)
                || SectProtectionDomeHandler.findLivingMovementBarrier(
                        level, pet, pet.m_20182_(), pet.m_20182_().m_82549_(step),
                        pet.m_20205_() * 0.5D) != null) return;
        // Collide the manual step even if the body normally ignores physics.
        boolean noPhysics = pet.f_19794_; pet.f_19794_ = false;
        // Marks this move as the class's own so suppressMove lets it through.
        MOVING.set(pet);
        try { pet.m_6478_(MoverType.SELF, step); } finally { MOVING.remove(); pet.f_19794_ = noPhysics; }
        // Collisions end a leap; landing also clears vertical speed.
        if (pet.f_19862_ || pet.f_19863_) {
            if (pet.f_19862_) c.leap = -1;
            if (pet.f_19863_ && step.f_82480_ <= 0) { c.leap = -1; c.vertical = 0; }
        }
        // Clears velocity again and flags the entity so the new position is sent to clients, then
        // repositions passengers on the moved body.
        pet.m_20256_(Vec3.f_82478_);
        pet.f_19812_ = true;
        for (Entity passenger : pet.m_20197_()) pet.m_7332_(passenger);
    }

    /** Moves a white-serpent body through its own steering and leap model. */
    private static void moveSerpent(Control c, BeastCombatant beast) {
        Mob pet = c.pet;
        BeastRideInputPacket in = c.input;
        boolean hold = in != null && in.hold();
        boolean jump = in != null && in.jump();
        boolean sprint = in != null && in.sprint();
        boolean locked = beast != null && beast.isMovementLocked();
        // Hold or a movement lock zeroes the steering input.
        double forward = hold || locked ? 0 : in == null ? 0 : in.forward();
        double left = hold || locked ? 0 : in == null ? 0 : in.strafe();
        double view = -Math.toRadians(in == null ? pet.m_146908_() : in.yaw());
        double speed = Math.max(0.08, Math.min(1.2, pet.m_21133_(Attributes.f_22279_))) * (sprint ? 1.5 : 1);
        // The steering model works in per-second units, so speed is multiplied by 20 and time
        // steps by 0.05. Its output is divided by 20 and negated back into per-tick Minecraft
        // axes.
        BaishePlayerSteering.Output motion = c.serpent.step(forward, -left, view, speed * 20, 0.05);
        Vec3 heading = new Vec3(-motion.vx() / 20D, 0, -motion.vz() / 20D);
        boolean grounded = pet.m_20096_() || !pet.m_9236_().m_45756_(pet, pet.m_20191_().m_82386_(0D, -0.06D, 0D));
        // A launch also needs the body out of water, unlike the ordinary leap.
        boolean launch = !hold && !locked && jump && !c.jumpDown && grounded && !pet.m_20072_();
        if (launch) {
            // Below steering speed 0.15 the launch follows the view yaw instead of the current
            // motion.
            BaishePlayerLeap.Impulse leapImpulse = BaishePlayerLeap.launch(motion.speed() < 0.15 ? view : motion.yaw(),
                    motion.speed(), sprint);
            c.serpentVelocity = new Vec3(leapImpulse.minecraftXPerTick(), 0D, leapImpulse.minecraftZPerTick());
            c.vertical = leapImpulse.minecraftYPerTick(); c.serpentAir = true;
        }
        c.jumpDown = jump;
        // Grounded without launching resets airborne state and presses down at -0.08.
        if (!launch && grounded) { c.vertical = -0.08; c.serpentAir = false; }
        if (pet.m_20072_()) { c.serpentAir = false; c.vertical = jump ? 0.12 : Math.max(-0.08, c.vertical); }
        // In the air the launch velocity drives horizontal motion instead of fresh steering.
        Vec3 horizontal = c.serpentAir ? c.serpentVelocity : heading;
        if (hold || locked) horizontal = Vec3.f_82478_;
        Vec3 step = horizontal.m_82520_(0, c.vertical, 0).m_82549_(c.knockback);
        c.knockback = c.knockback.m_82490_(0.6);
        if (c.knockback.m_82556_() < 1E-5D) c.knockback = Vec3.f_82478_;
        if (forward != 0 || left != 0) {
            float yaw = (float) -Math.toDegrees(motion.yaw());
            pet.m_146922_(yaw); pet.m_5618_(yaw); pet.m_5616_(yaw);
        }
        pet.m_6858_(sprint && !hold && !locked);
        pet.m_21573_().m_26573_(); pet.m_20256_(Vec3.f_82478_);
        ServerLevel level = (ServerLevel) pet.m_9236_();
        AABB area = pet.m_20191_().m_82369_(step);
        if (!resident(level, area) || !level.m_6857_().m_61935_(area)
                || SectProtectionDomeHandler.findLivingMovementBarrier(level, pet, pet.m_20182_(), pet.m_20182_().m_82549_(step), pet.m_20205_() * 0.5D) != null) return;
        boolean noPhysics = pet.f_19794_; pet.f_19794_ = false;
        MOVING.set(pet);
        try { pet.m_6478_(MoverType.SELF, step); } finally { MOVING.remove(); pet.f_19794_ = noPhysics; }
        // A wall hit kills airborne momentum. Landing ends the airborne state only when the step
        // was not rising; otherwise gravity is applied for the next tick.
        if (pet.f_19862_) c.serpentVelocity = Vec3.f_82478_;
        if (pet.f_19863_) { c.vertical = 0; if (step.f_82480_ <= 0) c.serpentAir = false; }
        else c.vertical = Math.max(-2.0, (c.vertical - 0.08) * 0.98);
        // Airborne momentum decays by 0.91 per tick, plus a 0.02 nudge toward the steering heading
        // while input is held.
        if (c.serpentAir) {
            c.serpentVelocity = c.serpentVelocity.m_82490_(0.91)
                    .m_82549_(heading.m_82541_().m_82490_(forward == 0 && left == 0 ? 0 : 0.02));
        }
        pet.m_20256_(Vec3.f_82478_); pet.f_19812_ = true;
        for (Entity passenger : pet.m_20197_()) pet.m_7332_(passenger);
    }

    /** Folds knockback into the manual movement of a steered beast. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent e) {
        // Runs last and ignores cancelled events and beasts not under manual control.
        if (e.isCanceled() || !manual(e.getEntity())) return;
        Control c = CONTROLS.get(e.getEntity().m_20148_());
        double len = Math.hypot(e.getRatioX(), e.getRatioZ());
        if (c != null && len > 1e-6D) {
            // Pushes against the ratio direction, normalized and scaled by strength, with lift
            // capped at 0.4 only on ground. Ratio (3,4) at strength 0.5 adds (-0.3, 0.4, -0.4) on
            // ground.
            c.knockback = c.knockback.m_82520_(-e.getRatioX() / len * e.getStrength(),
                    e.getEntity().m_20096_() ? Math.min(0.4, e.getStrength()) : 0D,
                    -e.getRatioZ() / len * e.getStrength());
        }
    }

    /**
     * Returns false as soon as any covered chunk is not loaded.
     */
    public static boolean resident(ServerLevel level, AABB area) {
        // Only allow movement through already loaded chunks and within build height.
        int minX = Mth.m_14107_(area.f_82288_) >> 4;
        // Block coordinates are floored, then shifted by 4 into chunk coordinates, so x -0.5 falls
        // in chunk -1.
        int maxX = Mth.m_14107_(area.f_82291_) >> 4;
        int minZ = Mth.m_14107_(area.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(area.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) return false;
            }
        }
        // The box bottom must be at or above the minimum build height and its top below the
        // maximum.
        return area.f_82289_ >= level.m_141937_() && area.f_82292_ < level.m_151558_();
    }

    /**
     * Drops all controls so none carry over to the next server start.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        CONTROLS.clear();
        // Clears the marker only on the thread that handles this event.
        MOVING.remove();
    }
}
