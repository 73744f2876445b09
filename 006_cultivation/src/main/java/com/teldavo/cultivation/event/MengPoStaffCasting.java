/*
 * Runs the timed Meng Po staff cast: begin checks the player, held staff, cooldown, deployment
 * rules and qi, then records a Cast per player UUID, starts the staff cooldown and broadcasts the
 * state. Each server player tick, tick advances the cast's age and cancels it if the player,
 * dimension, selected slot, held stack or permission checks change. At the release tick it charges
 * qi and spawns the power, refunding if the spawn fails. Clients follow the cast through
 * MengPoStaffStatePacket, sent at begin, every fifth tick, to new trackers, and on cancel with age
 * -1.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.network.MengPoStaffStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoStaffCasting {
    /**
     * One entry per player UUID, so a player has at most one cast; busy reads membership here.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private MengPoStaffCasting() {}

    /**
     * Snapshot taken at begin; tick compares each field with the live player to decide whether the
     * cast still holds.
     */
    private static final class Cast {
        final ServerPlayer player;
        final ItemStack stack;
        final int slot;
        final boolean ground;
        final ResourceKey<Level> dimension;
        int age;

        Cast(ServerPlayer player, boolean ground) {
            this.player = player;
            // Kept by reference: tick uses !=, so moving to a different stack object cancels even
            // if it holds the same item.
            this.stack = player.m_21205_();
            this.slot = player.m_150109_().f_35977_;
            this.ground = ground;
            this.dimension = player.m_9236_().m_46472_();
        }
    }

    public static boolean busy(ServerPlayer player) {
        return CASTS.containsKey(player.m_20148_());
    }

    public static boolean allowed(ServerPlayer player) {
        return TreasureAbilityService.canBeginActivation(player)
                && !player.m_5833_()
                && !NascentSoulOutOfBodyHandler.blocksCombat(player)
                && !MengPoForceHandler.isControlled(player)
                && !TimeStasisHandler.isEntityStopped(player)
                && !IceShellRestraintHandler.isRestrained(player)
                && !WaterPrisonHandler.isImprisoned(player)
                && !SoulHookHandler.isActionLocked(player)
                && !SpiritLockHandler.isEntityLocked(player)
                && !QingqiuDivineArts.busy(player);
    }

    /**
     * Qi is only checked against the quote here, not spent; the charge happens at the release
     * tick, so qi spent in between makes that tick cancel.
     */
    public static boolean begin(ServerPlayer player, boolean ground) {
        if (!allowed(player) || busy(player)
                || !player.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get())
                || player.m_36335_().m_41519_(ModItems.MENG_PO_STAFF.get())) return false;
        // Ground casts use EARTH_UPHEAVAL and the other variant POWER_LAW, both for deployment
        // rules and for the qi quote.
        Spell spell = ground ? Spell.EARTH_UPHEAVAL : Spell.POWER_LAW;
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, spell)) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()) return false;
        if (!ImmortalForce.canUse(player, player.m_21205_())) {
            player.m_5661_(ImmortalForce.itemRefusal(player.m_21205_()), true);
            return false;
        }
        long cost = TechniqueBonusHelper.quoteTreasureSpellQiCost(
                player, spell, MengPoStaffRules.castBaseQi(ground)).finalCost();
        if (data.getCurrentQi() < cost) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.meng_po_staff.qi"), true);
            return false;
        }
        Cast cast = new Cast(player, ground);
        CASTS.put(player.m_20148_(), cast);
        // The cooldown equals the full cast length, 57 ticks for ground and 72 otherwise, so a new
        // cast cannot begin before the animation would finish.
        player.m_36335_().m_41524_(ModItems.MENG_PO_STAFF.get(), end(ground));
        send(cast);
        return true;
    }

    /**
     * Total cast length in ticks; tick cancels once age reaches this.
     */
    public static int end(boolean ground) {
        return ground ? 57 : 72;
    }

    private static void send(Cast cast) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> cast.player),
                packet(cast));
    }

    private static MengPoStaffStatePacket packet(Cast cast) {
        return new MengPoStaffStatePacket(cast.player.m_19879_(), cast.player.m_20148_(),
                cast.dimension.m_135782_(), cast.ground, cast.age);
    }

    /**
     * Removing before sending makes cancel a no-op for a player with no cast and prevents a second
     * end packet.
     */
    public static void cancel(ServerPlayer player) {
        Cast cast = CASTS.remove(player.m_20148_());
        if (cast != null) {
            // A negative age tells clients the cast has ended.
            cast.age = -1;
            send(cast);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        Cast cast = CASTS.get(player.m_20148_());
        if (cast == null) return;
        // Any change from the snapshot, or losing permission to act, ends the cast before age
        // advances.
        if (cast.player != player || cast.dimension != player.m_9236_().m_46472_()
                || cast.slot != player.m_150109_().f_35977_
                || cast.stack != player.m_21205_()
                || !cast.stack.m_150930_(ModItems.MENG_PO_STAFF.get())
                || !allowed(player)) {
            cancel(player);
            return;
        }
        cast.age++;
        // Release tick of the animation: pay qi and spawn the power.
        if (cast.age == (cast.ground ? 25 : 37)) {
            Spell spell = cast.ground ? Spell.EARTH_UPHEAVAL : Spell.POWER_LAW;
            CultivationData data = CultivationCapability.get(player).orElse(null);
            TechniqueBonusHelper.SpellQiCostQuote quote =
                    TechniqueBonusHelper.quoteTreasureSpellQiCost(
                            player, spell, MengPoStaffRules.castBaseQi(cast.ground));
            long cost = quote.finalCost();
            // Failing to pay cancels without spawning, so nothing needs refunding.
            if (data == null || data.isSoulState() || !data.consumeQi(cost)) {
                cancel(player);
                return;
            }
            // Direction comes from yaw alone, so pitch never tilts the offsets; the side vector is
            // the forward-cross-up direction scaled by 0.35, negated when the arm is not RIGHT.
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            Vec3 side = forward.m_82537_(new Vec3(0, 1, 0))
                    .m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? 0.35 : -0.35);
            // Example: a ground cast starts 0.7 blocks along the flat facing plus 0.35 to the
            // side, while the punch starts at the other position lowered by 0.28.
            Vec3 origin = cast.ground
                    ? player.m_20182_().m_82549_(forward.m_82490_(0.7)).m_82549_(side)
                    : player.m_146892_().m_82520_(0, -0.28, 0);
            float damage = cast.ground
                    ? SpellScalingHelper.scaledDamageFloat(player, spell, spell.damage())
                    : MengPoCombatHooks.physicalDamage(player);
            if (!MengPoCombatHooks.spawn(player,
                    cast.ground ? MengPoPowerEntity.Kind.UPHEAVAL : MengPoPowerEntity.Kind.PUNCH,
                    origin, player.m_20154_(), damage, true)) {
                // A failed spawn returns the exact cost, skips the after-cast hooks and lets the
                // cast keep aging to its end.
                data.restoreQi(cost);
            } else {
                PhysiqueBonusHelper.onSpellCast(player, spell);
                TalismanTriggerEventRuntime.offerSpellcast(player);
                WorldRealmPressure.paidPlayerCast(player, cost);
                EquipmentSetEffectService.onElementalResonanceApplied(player, null, QiElement.WATER,
                        quote.beforeWater(), cost);
            }
            // Synced on success and on refund so the client's qi matches either outcome.
            CapabilityEvents.syncToClient(player);
        }
        // Example for a ground cast: state packets go out at ages 5, 10 and so on up to 55, and at
        // 57 cancel sends the end packet.
        if (cast.age >= end(cast.ground)) cancel(player);
        else if (cast.age % 5 == 0) send(cast);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Players who begin tracking a caster mid-cast get the current age at once instead of
        // waiting for the next fifth-tick update.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer player) {
            Cast cast = CASTS.get(player.m_20148_());
            if (cast != null) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    packet(cast));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends the cast, so trackers receive the end packet and the map entry is
        // removed.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops all casts with no packets, since no clients remain after the server stops.
        CASTS.clear();
    }
}
