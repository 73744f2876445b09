/*
 * Binds Forge events to the tower logic. Server ticks drive TowerRuntime and then TowerCombat, and
 * login, logout, clone and stop events are passed to TowerRuntime. Other handlers keep the tower
 * level unchanged: no breaking, placing, buckets or explosion damage to blocks, and only the gate
 * block can be used. Bodies marked by TowerEnemyRules drop nothing, refuse interaction, are
 * rejected or removed once TowerCombat.valid fails, and hand their deaths to TowerCombat through
 * CommittedDeathLedger. Player teleports in the tower are held within the arena.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerEvents {
    /**
     * Runs once per tick in the END phase, with runtime sessions advanced before combat.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        TowerRuntime.tick(event.getServer());
        TowerCombat.tick(event.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        TowerRuntime.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) TowerRuntime.logout(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) TowerRuntime.login(player);
    }

    /**
     * Hands TowerRuntime both the old and the new player object when Forge clones a player.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        TowerRuntime.clone(event.getOriginal(), event.getEntity());
    }

    /**
     * HIGHEST priority lets the tower cancel before lower-priority handlers see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (TowerRuntime.isTower(event.getPlayer().m_9236_())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && TowerRuntime.isTower(level)) {
            event.setCanceled(true);
        }
    }

    /**
     * Item use is always denied here. Block use is also denied, and the click fails, unless the
     * block is the DEMON_TOWER_GATE.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!TowerRuntime.isTower(event.getLevel())) return;
        event.setUseItem(Event.Result.DENY);
        if (!event.getLevel().m_8055_(event.getPos())
                .m_60713_(ModBlocks.DEMON_TOWER_GATE.get())) {
            event.setUseBlock(Event.Result.DENY);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bucket(FillBucketEvent event) {
        if (TowerRuntime.isTower(event.getLevel())) event.setCanceled(true);
    }

    /**
     * Only the affected block list is emptied, so explosions leave the tower's blocks in place.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explode(ExplosionEvent.Detonate event) {
        if (TowerRuntime.isTower(event.getLevel())) event.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public static void grief(EntityMobGriefingEvent event) {
        if (TowerRuntime.isTower(event.getEntity().m_9236_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * TowerCombat.damageAllowed decides first. After that, one player hitting a different player
     * is cancelled, while self-inflicted or non-player damage goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent event) {
        if (!TowerRuntime.isTower(event.getEntity().m_9236_())) return;
        if (!TowerCombat.damageAllowed(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        Entity source = event.getSource().m_7639_();
        if (event.getEntity() instanceof ServerPlayer victim
                && source instanceof ServerPlayer other && victim != other) {
            event.setCanceled(true);
        }
    }

    /**
     * Only cancelable teleports of players already inside the tower are checked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !TowerRuntime.isTower(player.m_9236_()) || !event.isCancelable()) {
            return;
        }
        // A sealed tower owner may teleport only within its sealed session, and not at all while
        // frozen.
        if (SealedTowerRuntime.owns(player)) {
            CompoundTag sealed = SealedTowerData.get(player.f_8924_)
                    .session(player.m_20148_());
            if (SealedTowerRuntime.frozen(player)
                    || !SealedTowerRuntime.within(sealed, event.getTargetX(),
                    event.getTargetY(), event.getTargetZ())) {
                event.setCanceled(true);
            }
            return;
        }
        CompoundTag session = TowerRuntime.ledger(player.f_8924_)
                .session(player.m_20148_());
        // With no session, or a ledger schema that is not recognised, every teleport is refused.
        if (session.m_128456_() || !TowerRuntime.ledger(player.f_8924_).knownSchema()) {
            event.setCanceled(true);
            return;
        }
        // 传送目标必须留在该会话竞技场的范围内。
        BlockPos center = TowerRuntime.ledger(player.f_8924_)
                .center(player.m_20148_());
        // Example: with center x 100, a target x of 131 passes but 131.5 is cancelled; the target
        // height must lie between 80 and 192.
        if (Math.abs(event.getTargetX() - center.m_123341_()) > 31.0
                || Math.abs(event.getTargetZ() - center.m_123343_()) > 31.0
                || event.getTargetY() < 80.0
                || event.getTargetY() > 192.0) {
            event.setCanceled(true);
        }
    }

    /**
     * Registers /demontower leave, which returns 1 when TowerRuntime.leave succeeds and 0
     * otherwise.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("demontower")
                .then(Commands.m_82127_("leave").executes(context ->
                        TowerRuntime.leave(context.getSource().m_81375_())
                                ? 1 : 0)));
    }

    /**
     * LOWEST priority with receiveCanceled sees the death after every other handler, cancelled
     * ones included. Only marked bodies whose death may still commit go on, and TowerCombat.died
     * runs through CommittedDeathLedger's deferred reward.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (!TowerEnemyRules.marked(event.getEntity())
                || !CommittedDeathLedger.mayStillCommit(event)) {
            return;
        }
        CommittedDeathLedger.deferReward(event, event.getEntity(),
                () -> TowerCombat.died(event.getEntity(), event.getSource()));
    }

    /**
     * Marked bodies drop no items here and no experience in the handler below.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        if (TowerEnemyRules.marked(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        if (TowerEnemyRules.marked(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    /**
     * Both entity interaction events are cancelled with FAIL for marked bodies.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (TowerEnemyRules.marked(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (TowerEnemyRules.marked(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Server side only; a marked body that TowerCombat no longer accepts is refused when it joins.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && TowerEnemyRules.marked(event.getEntity())
                && !TowerCombat.valid(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Catches bodies that become invalid after joining, on their next server tick.
     */
    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_
                && TowerEnemyRules.marked(event.getEntity())
                && !TowerCombat.valid(event.getEntity())) {
            event.getEntity().m_146870_();
        }
    }
}
