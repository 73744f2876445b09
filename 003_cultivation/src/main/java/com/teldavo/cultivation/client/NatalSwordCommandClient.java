/*
 * Turns the command key and attack/use input into command packets for the server, and keeps the
 * last command state the server synced so the HUD can read it. The `accept` method installs or
 * clears that state from sync packets. Both `accept` and `state()` first compare the current
 * client level with the stored one, and a new level resets everything. At the end of each client
 * tick, queued toggle presses are sent. While the mode is active, holding attack (without use)
 * sends one LOCK per press plus repeated ATTACK_HELD packets, and each change in the use key sends
 * GUARD_START or GUARD_STOP. A highest-priority interaction handler cancels vanilla attacks and
 * non-block item use, so those inputs drive command mode instead.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.NatalSwordCommandPacket;
import com.teldavo.cultivation.network.NatalSwordCommandSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only owner of command-mode input and the server-synced HUD state.
 * The state is cleared when the level changes or the player leaves the world.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class NatalSwordCommandClient {
    /**
     * Holds the fields copied from an active sync packet; no instance exists while the server
     * reports the mode as inactive.
     */
    public record State(boolean dashing, boolean locked, boolean guard, boolean riposteArmed,
            int upkeepPerSecond, int blades) {}

    /**
     * A null value means command mode is off, and `active()` reports exactly that.
     */
    @Nullable private static State state;
    /**
     * Holds the level reference seen last; it is compared by identity, not equality.
     */
    private static Object levelIdentity;
    /**
     * Holds the use-key state from the previous tick, so guard packets go out only on transitions.
     */
    private static boolean useWasDown;
    /**
     * Set once a LOCK has been sent for the current attack press, and cleared on release, so each
     * press locks only once.
     */
    private static boolean attackConsumed;
    private static int attackTicks;
    /**
     * Records whether any ATTACK_HELD was sent, so ATTACK_RELEASE is sent only in that case.
     */
    private static boolean attackHeldSent;

    private NatalSwordCommandClient() {}

    public static void accept(NatalSwordCommandSyncPacket message) {
        // Refreshing before assigning means a packet that arrives right after a level change sets
        // the new identity, so the next `state()` call does not wipe it.
        refreshWorldBoundary();
        state = message != null && message.active()
                ? new State(message.dashing(), message.locked(), message.guard(), message.riposteArmed(),
                message.upkeepPerSecond(), message.blades())
                : null;
        // Clearing here resets local input tracking without sending GUARD_STOP or ATTACK_RELEASE.
        if (state == null) {
            useWasDown = false;
            attackConsumed = false;
            attackTicks = 0;
            attackHeldSent = false;
        }
    }

    @Nullable public static State state() {
        refreshWorldBoundary();
        return state;
    }

    public static boolean active() {
        return state() != null;
    }

    private static void refreshWorldBoundary() {
        // Only a change of the client level invalidates the synced command state.
        Object current = Minecraft.m_91087_().f_91073_;
        if (current != levelIdentity) {
            state = null;
            levelIdentity = current;
            useWasDown = false;
            attackConsumed = false;
            attackTicks = 0;
            attackHeldSent = false;
        }
    }

    private static void send(NatalSwordCommandHandler.Action action, int target) {
        ModNetwork.CHANNEL.sendToServer(new NatalSwordCommandPacket(action, target));
    }

    /**
     * A tap shorter than four ticks sends only LOCK and never ATTACK_RELEASE.
     */
    private static void releaseAttack() {
        if (attackHeldSent) {
            send(NatalSwordCommandHandler.Action.ATTACK_RELEASE, 0);
        }
        attackConsumed = false;
        attackTicks = 0;
        attackHeldSent = false;
    }

    private static void click(Minecraft mc) {
        if (attackConsumed) {
            return;
        }
        attackConsumed = true;
        Entity picked = mc.f_91076_;
        // Sends the picked entity's id when it is a LivingEntity, or -1 for no target, so the
        // server can tell an empty click apart.
        send(NatalSwordCommandHandler.Action.LOCK, picked instanceof LivingEntity ? picked.m_19879_() : -1);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Clear local state when no player or level is present.
            accept(null);
            return;
        }
        // Drains every queued press; presses made while a screen is open are discarded, not
        // deferred.
        while (ClientKeybindings.NATAL_SWORD_COMMAND.m_90859_()) {
            if (mc.f_91080_ == null) {
                send(NatalSwordCommandHandler.Action.TOGGLE, 0);
            }
        }
        if (!active()) {
            // Resetting here means use still held when the mode turns on sends GUARD_START on the
            // first active tick.
            useWasDown = false;
            return;
        }

        boolean controls = mc.f_91080_ == null && mc.m_91302_();
        boolean useDown = controls && mc.f_91066_.f_92095_.m_90857_();
        // Holding use together with attack counts as guarding, not attacking, and releases any
        // held attack.
        if (controls && mc.f_91066_.f_92096_.m_90857_() && !useDown) {
            click(mc);
            // With attack held, ticks 1 to 3 send nothing, tick 4 sends ATTACK_HELD, and then
            // ticks 10, 20, 30 and so on send it again.
            if (++attackTicks >= 4 && (attackTicks == 4 || attackTicks % 10 == 0)) {
                send(NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
                attackHeldSent = true;
            }
        } else {
            releaseAttack();
        }
        if (useDown != useWasDown) {
            send(useDown ? NatalSwordCommandHandler.Action.GUARD_START
                    : NatalSwordCommandHandler.Action.GUARD_STOP, 0);
            useWasDown = useDown;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // While the mode is inactive or a screen is open, vanilla input passes through unchanged.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91073_ == null || !active()) {
            return;
        }
        // Consume vanilla attack/use input while command mode is active.
        if (event.isAttack()) {
            event.setCanceled(true);
            // Cancelling alone leaves the arm swing, so the swing is turned off explicitly.
            event.setSwingHand(false);
            click(mc);
        } else if (event.isUseItem()) {
            // Let block interactions through; cancel any other item use.
            if (mc.f_91077_ == null || mc.f_91077_.m_6662_() != HitResult.Type.BLOCK) {
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }
    }
}
