/*
 * Client side of the action system. It holds the latest server-sent action state for each entity,
 * turns key presses into input packets for the server, and steers the local player during an
 * action. accept stores or updates a State per UUID. state and restrained read that map and ignore
 * entries past their action's duration plus six ticks, which tick later removes. click and tick
 * turn input into HantianInputPacket messages, movement applies HantianMovement motion, and clear
 * resets this class along with the pose, effects and afterimage caches.
 */
package com.teldavo.cultivation.client.hantian;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.hantian.HantianAction;
import com.teldavo.cultivation.hantian.HantianMovement;
import com.teldavo.cultivation.hantian.HantianRules;
import com.teldavo.cultivation.hantian.HantianSockets;
import com.teldavo.cultivation.network.HantianInputPacket;
import com.teldavo.cultivation.network.HantianStatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HantianClient {
    /**
     * One entity's current action. received is the local player's f_19797_ when the packet
     * arrived, and physicsAge counts movement updates starting from the packet's age. guardHit
     * starts at -1000 and takes the state's age when a kind 2 event arrives. previous and
     * previousRig hold pose data taken from the state this one replaced.
     */
    public static final class State {
        public HantianStatePacket packet;
        public long received;
        public int target;
        public boolean gripped;
        public int physicsAge;
        public float guardHit = -1000.0F;
        public Matrix4f[] previous;
        public MoyuanPose.Rig previousRig;

        State(HantianStatePacket packet, long received) {
            this.packet = packet;
            this.received = received;
            target = packet.target();
            physicsAge = packet.age();
        }

        public HantianAction action() {
            // accept rejects action ordinals outside the enum, so stored states always index
            // within range.
            return HantianAction.values()[packet.action()];
        }

        /**
         * Ticks since the server started the action: local ticks since receipt, plus the packet's
         * age, plus the partial tick. Received at 100 with age 3, at tick 105 with partial 0.5,
         * this gives 8.5. With no local player it is 0.
         */
        public float age(float partialTicks) {
            return Minecraft.m_91087_().f_91074_ == null
                    ? 0.0F
                    : Minecraft.m_91087_().f_91074_.f_19797_ - received
                    + packet.age() + partialTicks;
        }
    }

    /**
     * accept caps this at 128 entries, and tick removes expired ones.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static boolean jump;
    private static boolean sneak;
    private static boolean sprint;
    /**
     * Key states from the previous tick, used for edge detection; tapped holds the tick of each
     * direction key's last fresh press.
     */
    private static final boolean[] directions = new boolean[4];
    private static final long[] tapped = {-100, -100, -100, -100};

    /**
     * The level seen on the previous tick; a different level object triggers clear.
     */
    private static Object level;

    private HantianClient() {
    }

    /**
     * Returns null once the state is more than six ticks past its action's duration, even before
     * tick removes it.
     */
    public static State state(LivingEntity entity) {
        State state = STATES.get(entity.m_20148_());
        return state != null && state.age(0.0F) <= state.action().duration + 6
                ? state
                : null;
    }

    public static void accept(HantianStatePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets are dropped when there is no level or local player, when the action ordinal is
        // outside the enum, or when the age is outside 0..200.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || packet.action() >= HantianAction.values().length
                || packet.age() < 0 || packet.age() > 200) {
            return;
        }
        Entity entity = mc.f_91073_.m_6815_(packet.entity());
        // The network id must resolve to an entity whose UUID matches the packet.
        if (entity == null || !entity.m_20148_().equals(packet.uuid())) {
            return;
        }
        State old = STATES.get(packet.uuid());
        // A lower cast than the stored one is stale and is ignored; an equal cast passes.
        if (old != null && old.packet.cast() > packet.cast()) {
            return;
        }
        // Nonzero kinds are events within the current action: 4 grips the packet's target, 5
        // releases the grip, and 2 stamps the guard-hit age. They never replace the state and
        // always reach HantianEffects, even when no state is stored.
        if (packet.kind() != 0) {
            if (old != null) {
                if (packet.kind() == 4) {
                    old.target = packet.target();
                    old.gripped = true;
                }
                if (packet.kind() == 5) {
                    old.target = 0;
                    old.gripped = false;
                }
                if (packet.kind() == 2) {
                    old.guardHit = old.age(0.0F);
                }
            }
            HantianEffects.accept(packet);
            return;
        }

        // NONE ends the action. If the local player was in DASH, GRAB or CARRY_DASH, its
        // horizontal velocity is zeroed and its vertical velocity is kept.
        if (packet.action() == HantianAction.NONE.ordinal()) {
            if (entity == mc.f_91074_
                    && old != null
                    && (old.action() == HantianAction.DASH
                    || old.action() == HantianAction.GRAB
                    || old.action() == HantianAction.CARRY_DASH)) {
                entity.m_20334_(0.0D, entity.m_20184_().f_82480_, 0.0D);
            }
            STATES.remove(packet.uuid());
            HantianPose.finish(entity);
            return;
        }
        // New entities are refused while 128 are tracked, but tracked ones still update.
        if (STATES.size() >= 128 && !STATES.containsKey(packet.uuid())) {
            return;
        }

        State next = new State(packet, mc.f_91074_.f_19797_);
        // Pose frames are taken from the old state before it is replaced. A continuation or HOLD
        // keeps the old target and grip; otherwise the target comes from the packet and the grip
        // starts cleared.
        if (old != null && entity instanceof LivingEntity living) {
            next.previous = HantianPose.authoredFrames(living, old, 0.0F);
            next.previousRig = HantianSockets.rig(old.action());
            if (next.action().continuation() || next.action() == HantianAction.HOLD) {
                next.target = old.target;
                next.gripped = old.gripped;
            }
        }
        STATES.put(packet.uuid(), next);
        HantianEffects.started(packet);
    }

    /**
     * Requires a local player, a null f_91080_, and HantianRules.eligible.
     */
    private static boolean usable() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null
                && mc.f_91080_ == null
                && HantianRules.eligible(mc.f_91074_);
    }

    /**
     * True while any unexpired state grips the entity whose id equals the local player's.
     */
    private static boolean restrained() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null
                && STATES.values().stream()
                .anyMatch(state -> state.gripped
                        && state.target == player.m_19879_()
                        && state.age(0.0F) <= state.action().duration + 6);
    }

    /**
     * Bit value 1 reflects f_92095_ and 2 reflects f_92089_, so the result ranges from 0 to 3.
     */
    private static int held() {
        Options o = Minecraft.m_91087_().f_91066_;
        return (o.f_92095_.m_90857_() ? 1 : 0) | (o.f_92089_.m_90857_() ? 2 : 0);
    }

    private static void send(HantianAction action, int direction) {
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new HantianInputPacket(action.ordinal(), direction, held()));
    }

    /**
     * HIGHEST priority lets this cancel the interaction before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        // A gripped player cannot attack or use items while restrained.
        if (restrained()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        if (!usable()) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        State state = state(player);
        boolean grip = state != null && state.gripped;
        boolean modifier = player.m_20142_()
                || Minecraft.m_91087_().f_91066_.f_92091_.m_90857_();
        // Attack becomes THROW while gripping, else KICK with the modifier (sprinting or f_92091_
        // held), else PUNCH. Use becomes GRAB with the modifier, else GUARD. Any other trigger
        // maps to NONE and is left uncancelled.
        HantianAction action = event.isAttack()
                ? (grip ? HantianAction.THROW
                : modifier ? HantianAction.KICK : HantianAction.PUNCH)
                : event.isUseItem()
                ? (modifier ? HantianAction.GRAB : HantianAction.GUARD)
                : HantianAction.NONE;
        if (action == HantianAction.NONE || !HantianRules.enabled(player, action)) {
            return;
        }
        // Cancelled only when an action is sent, so disabled actions keep their normal behaviour.
        event.setCanceled(true);
        event.setSwingHand(false);
        send(action, 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // level starts null, so this fires on the first tick with a level and again whenever the
        // level becomes null or changes.
        if (mc.f_91073_ != level) {
            clear();
            level = mc.f_91073_;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        HantianEffects.tick();
        // Drops states that are more than six ticks past their action's duration.
        STATES.entrySet().removeIf(entry ->
                entry.getValue().age(0.0F) > entry.getValue().action().duration + 6);
        // When input stops being usable, a held state is cancelled on the server with a held value
        // of 4, which held() cannot produce. The edge flags reset, so a key still down counts as a
        // new press once input is usable again.
        if (!usable()) {
            if (STATES.containsKey(mc.f_91074_.m_20148_())) {
                ModNetwork.TAOTIE_CHANNEL.sendToServer(new HantianInputPacket(0, 0, 4));
                STATES.remove(mc.f_91074_.m_20148_());
                HantianPose.finish(mc.f_91074_);
            }
            sprint = sneak = jump = false;
            return;
        }
        Options o = mc.f_91066_;
        LocalPlayer p = mc.f_91074_;
        State state = state(p);
        boolean grip = state != null && state.gripped;
        boolean down = o.f_92089_.m_90857_();
        boolean crouch = o.f_92090_.m_90857_();
        boolean sprintDown = o.f_92091_.m_90857_() && o.f_92085_.m_90857_();
        // Jump, crouch and sprint act only on the press edge. Jump is skipped while f_35935_ is
        // set unless gripping, which sends SKY; otherwise it sends JUMP on the ground and AIR_JUMP
        // in the air.
        if (down && !jump && (grip || !p.m_150110_().f_35935_)) {
            send(grip ? HantianAction.SKY : p.m_20096_() ? HantianAction.JUMP : HantianAction.AIR_JUMP, 0);
        }
        // Crouch sends STOMP on the ground and PLUNGE in the air.
        if (crouch && !sneak && !p.m_150110_().f_35935_) {
            send(p.m_20096_() ? HantianAction.STOMP : HantianAction.PLUNGE, 0);
        }
        // Sprint needs f_92091_ together with f_92085_. It sends CARRY_DASH while gripping,
        // otherwise DASH or AIR_DASH depending on ground contact.
        if (sprintDown && !sprint && o.f_92085_.m_90857_()) {
            send(grip ? HantianAction.CARRY_DASH : p.m_20096_()
                    ? HantianAction.DASH : HantianAction.AIR_DASH, 0);
        }
        // GLIDE is not edge-triggered: it is sent every tick the key is held while airborne and
        // not rising. It is only sent with no state or a jump state, so it stops once a different
        // action is stored.
        if (down && !p.m_150110_().f_35935_ && !p.m_20096_()
                && p.m_20184_().f_82480_ <= 0.0D
                && (state == null || state.action() == HantianAction.JUMP
                || state.action() == HantianAction.AIR_JUMP)) {
            send(HantianAction.GLIDE, 0);
        }
        // A NONE packet goes out every 5 ticks, and on every tick once f_92095_ is released during
        // GUARD.
        if (p.f_19797_ % 5 == 0
                || (!o.f_92095_.m_90857_() && state != null
                && state.action() == HantianAction.GUARD)) {
            send(HantianAction.NONE, 0);
        }
        boolean[] pressed = {
                o.f_92085_.m_90857_(), o.f_92088_.m_90857_(),
                o.f_92087_.m_90857_(), o.f_92086_.m_90857_()
        };
        // A double tap of a direction key within 7 ticks triggers a dodge that way.
        for (int i = 0; i < 4; i++) {
            // Index order is f_92085_, f_92088_, f_92087_, f_92086_, and the index is the
            // direction sent with DODGE. Presses at ticks 50 and 56 dodge (6 ≤ 7). A third press
            // at 60 dodges again, since every fresh press updates tapped.
            if (pressed[i] && !directions[i]) {
                if (p.f_19797_ - tapped[i] <= 7) {
                    send(HantianAction.DODGE, i);
                }
                tapped[i] = p.f_19797_;
            }
            directions[i] = pressed[i];
        }
        sprint = sprintDown;
        sneak = crouch;
        jump = down;
    }

    /**
     * LOWEST priority runs this after other listeners, so its input changes stand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) {
            return;
        }
        // A restrained player loses the f_108572_ flag, both f_108567_ and f_108566_ values, and
        // all velocity.
        if (restrained()) {
            event.getInput().f_108572_ = false;
            event.getInput().f_108567_ = 0.0F;
            event.getInput().f_108566_ = 0.0F;
            mc.f_91074_.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!usable()) {
            return;
        }
        State state = state(mc.f_91074_);
        // While f_35935_ is clear and JUMP is enabled, the key's f_108572_ flag is always cleared;
        // jumping instead comes from the packets tick sends.
        if (!mc.f_91074_.m_150110_().f_35935_ && HantianRules.enabled(mc.f_91074_, HantianAction.JUMP)) {
            event.getInput().f_108572_ = false;
        }
        if (state == null) {
            return;
        }
        HantianAction action = state.action();
        if (action == HantianAction.STOMP || action == HantianAction.PLUNGE) {
            event.getInput().f_108573_ = false;
        }
        // physicsAge advances once per input update, starting from the packet age, and motion
        // stops at the action's duration.
        int age = state.physicsAge++;
        if (age >= action.duration) {
            return;
        }
        // Opponent-tracking actions and GLIDE re-aim on every update; other actions keep the
        // direction from the packet.
        Vec3 direction = action.tracksOpponent() || action == HantianAction.GLIDE
                ? HantianMovement.aim(mc.f_91074_, action)
                : state.packet.direction();
        Vec3 motion = HantianMovement.motion(
                action, age, direction, mc.f_91074_.m_20184_(), state.packet.distance());
        // Before the grip lands, for updates 0 to 26, GRAB steers toward a living target with
        // grabStep in place of the plain motion.
        if (action == HantianAction.GRAB
                && !state.gripped && age <= 26
                && mc.f_91073_.m_6815_(state.target) instanceof LivingEntity pursuit) {
            motion = HantianMovement.grabStep(mc.f_91074_, pursuit, state.packet.point(),
                    age, state.packet.handHeight());
        }
        // If m_46805_ fails for the block the player would move into, nothing further is applied
        // this update.
        if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(
                mc.f_91074_.m_20182_().m_82549_(motion)))) {
            return;
        }
        mc.f_91074_.m_20256_(motion);
        // PLUNGE and SKY reset f_19789_ on every update.
        if (action == HantianAction.PLUNGE || action == HantianAction.SKY) {
            mc.f_91074_.f_19789_ = 0.0F;
        }
        // Outside the action's free-movement window, f_108567_ and f_108566_ are zeroed.
        if (!HantianMovement.freeMovement(action, age)) {
            event.getInput().f_108567_ = 0.0F;
            event.getInput().f_108566_ = 0.0F;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        STATES.clear();
        HantianPose.clear();
        HantianEffects.clear();
        HantianAfterimages.clear();
        sprint = sneak = jump = false;
        Arrays.fill(directions, false);
        // Setting tapped to -100 means the first press after a reset is never read as a double
        // tap.
        Arrays.fill(tapped, -100);
    }
}
