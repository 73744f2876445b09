/*
 * Forge event handlers that connect a sealed tower mode to the server. They attach a beast
 * capability to eligible animals, reload a tower template, refresh the beast generation pool,
 * drive the tower runtime on each server tick, and reset it when the server starts and stops.
 * Inside tower levels they cancel damage and interaction that crosses session ownership, defer
 * death handling through the committed-death ledger, and filter or tag entities joining a tower
 * level by session. Ownership is kept in persistent NBT under "SealedTower274" and
 * "SealedTowerLoot274", each holding Owner and Session UUIDs that are compared against
 * SealedTowerData.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.SoulStateHandler;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SealedTowerEvents {
    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> e) {
        Entity body = e.getObject();
        // An entity qualifies only if it is both an Animal and a BeastCombatant; anything else
        // returns before the registry lookup.
        if (!(body instanceof Animal) || !(body instanceof BeastCombatant)) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(body.m_6095_());
        // Only types from other namespaces that are in the SealedBeastPool.INCLUDED tag get the
        // capability, so this mod's own entities are skipped. The containsKey check stops a second
        // provider being added under the same id.
        if (id != null && !id.m_135827_().equals("teldavo_cultivation") && body.m_6095_().m_204039_(SealedBeastPool.INCLUDED)
                && !e.getCapabilities().containsKey(BeastCapability.ID)) {
            e.addCapability(BeastCapability.ID, BeastCapability.createProvider());
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<CompoundTag>() {
            @Override
            protected CompoundTag m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                try {
                    return TowerTemplateBatchPlacer.read(manager);
                } catch (IOException | RuntimeException ex) {
                    TeldavoCultivationMod.LOGGER.error("Cannot read sealed realm template {}", TowerTemplateBatchPlacer.RESOURCE, ex);
                    return null;
                }
            }

            @Override
            protected void m_5787_(CompoundTag data, ResourceManager manager, ProfilerFiller profiler) {
                if (data != null) {
                    try {
                        TowerTemplateBatchPlacer.install(data);
                    } catch (RuntimeException ex) {
                        TeldavoCultivationMod.LOGGER.error("Invalid sealed realm template {}", TowerTemplateBatchPlacer.RESOURCE, ex);
                    }
                }
                // No server may exist yet during the first data load. In that case the level load
                // and server start handlers refresh the pool instead.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null && server.m_129783_() != null) SealedBeastPool.refreshGenerationPool(server.m_129783_());
            }
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Acting only in the END phase makes the runtime advance once per server tick.
        if (e.phase == TickEvent.Phase.END) SealedTowerRuntime.tick(e.getServer());
    }

    @SubscribeEvent
    public static void level(LevelEvent.Load e) {
        // Only the server level equal to Level.f_46428_ triggers a refresh; loads of other
        // dimensions are ignored.
        if (e.getLevel() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) SealedBeastPool.refreshGenerationPool(level);
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent e) {
        SealedBeastPool.refreshGenerationPool(e.getServer().m_129783_());
        // The pool is refreshed before the runtime restarts.
        SealedTowerRuntime.restart(e.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Clears static runtime and pool state so that a later server in the same process starts
        // empty.
        SealedTowerRuntime.clear();
        SealedBeastPool.clearGenerationPool();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dialog state is dropped for every player who logs out, before the ownership check.
        SealedTowerRuntime.forgetDialog(e.getEntity().m_20148_());
        if (e.getEntity() instanceof ServerPlayer p && SealedTowerRuntime.owns(p)) {
            CompoundTag n = SealedTowerData.get(p.f_8924_).session(p.m_20148_());
            // A player who logs out while outside a tower level has their session flagged
            // PlayerReturned before it is aborted.
            if (!TowerRuntime.isTower(p.m_9236_())) n.m_128379_("PlayerReturned", true);
            SealedTowerRuntime.abort(p.f_8924_, p.m_20148_(), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent e) {
        LivingEntity target = e.getEntity();
        Entity cause = e.getSource().m_7639_();
        // Handles only attacks where the target or the causing entity is in a tower level.
        if (!TowerRuntime.isTower(target.m_9236_()) && (cause == null || !TowerRuntime.isTower(cause.m_9236_()))) return;
        // A frozen participant cancels the attack, but the checks go on; later steps can only
        // cancel, never restore.
        if (SealedTowerRuntime.frozen(target) || cause != null && SealedTowerRuntime.frozen(cause)) e.setCanceled(true);
        Entity actor = SoulStateHandler.resolveDamageActor(e.getSource());
        // The damage actor is resolved to its ruling actor, so a summon's hit is judged as its
        // owner's.
        if (target.m_9236_() instanceof ServerLevel level) actor = SummonOwnerRules.rulingActor(actor, level);
        if (SealedBeastFactory.marked(target)) {
            CompoundTag n = target.getPersistentData().m_128469_("SealedTower274");
            // A marked beast with an Owner takes damage only from that owner or when no actor
            // resolves. For example, a beast owned by player A and hit by player B is canceled.
            if (n.m_128403_("Owner") && actor != null && !n.m_128342_("Owner").equals(actor.m_20148_())) e.setCanceled(true);
        }
        if (SealedBeastFactory.marked(actor)) {
            CompoundTag source = actor.getPersistentData().m_128469_("SealedTower274");
            // A marked beast acting as attacker may hit only its own owner.
            if (source.m_128403_("Owner") && !source.m_128342_("Owner").equals(target.m_20148_())) e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent e) {
        LivingEntity body = e.getEntity();
        // With LOWEST priority and receiveCanceled, this handler sees the final state of the
        // event. mayStillCommit then decides whether the death counts.
        if (!TowerRuntime.isTower(body.m_9236_())) return;
        if ((SealedBeastFactory.marked(body) || body instanceof ServerPlayer p && SealedTowerRuntime.owns(p))
                && CommittedDeathLedger.mayStillCommit(e)) {
            // SealedTowerRuntime.died is not run here; it is handed to the ledger to run as a
            // deferred reward.
            CommittedDeathLedger.deferReward(e, body, () -> SealedTowerRuntime.died(body, true));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (TowerRuntime.isTower(e.getTarget().m_9236_()) && SealedBeastFactory.marked(e.getTarget())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (TowerRuntime.isTower(e.getTarget().m_9236_()) && SealedBeastFactory.marked(e.getTarget())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        // Players are never filtered, and entities outside tower levels are left alone.
        if (!(e.getLevel() instanceof ServerLevel l) || !TowerRuntime.isTower(l) || e.getEntity() instanceof ServerPlayer) return;
        SealedTowerData data = SealedTowerData.get(l.m_7654_());
        Entity entity = e.getEntity();
        CompoundTag n = entity.getPersistentData().m_128469_("SealedTower274");
        // An owner-tagged entity is refused if its owner has no active session, if it lacks a
        // Session, or if its Session differs from the owner's current one, such as a beast left
        // over from an aborted run.
        if (n.m_128403_("Owner") && (!data.active(n.m_128342_("Owner")) || !n.m_128403_("Session")
                || !n.m_128342_("Session").equals(data.session(n.m_128342_("Owner")).m_128342_("Session")))) {
            e.setCanceled(true);
            return;
        }
        // Owner-tagged mobs that are allowed to join get the approach goal.
        if (n.m_128403_("Owner") && entity instanceof Mob mob) SealedTowerApproachGoal.attach(mob);
        // Unmarked living entities stop here. Non-living entities and marked beasts go on to the
        // loot checks.
        if (entity instanceof LivingEntity && !SealedBeastFactory.marked(entity)) return;
        CompoundTag loot = entity.getPersistentData().m_128469_("SealedTowerLoot274");
        // An entity that already carries a loot tag joins only if its session still matches the
        // owner's; otherwise it is canceled.
        if (loot.m_128403_("Owner")) {
            CompoundTag session = data.session(loot.m_128342_("Owner"));
            if (!session.m_128403_("Session") || !session.m_128342_("Session").equals(loot.m_128342_("Session"))) e.setCanceled(true);
            return;
        }
        // An untagged entity is tagged for the first session, in data.players() order, whose
        // bounds contain its position. If no session contains it, it stays untagged.
        for (UUID id : data.players()) {
            CompoundTag session = data.session(id);
            if (!SealedTowerRuntime.within(session, entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) continue;
            CompoundTag marker = new CompoundTag();
            marker.m_128362_("Owner", id);
            marker.m_128362_("Session", session.m_128342_("Session"));
            entity.getPersistentData().m_128365_("SealedTowerLoot274", marker);
            return;
        }
    }
}
