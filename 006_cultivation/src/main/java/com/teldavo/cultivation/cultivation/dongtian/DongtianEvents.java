/*
 * Connects Forge server events to the dongtian subsystem. Server tick, stop and logout events
 * drive DongtianService, while handlers, mostly at HIGHEST priority, veto block breaking, placing,
 * interaction, attacks, buckets, pistons and teleports wherever DongtianService.canBuild or
 * DongtianBoundary rejects the position. Bound items stay with the player: they are copied on
 * clone, restored every 20 ticks, and their tosses are cancelled. Level-wide checks through
 * DongtianRules.isDongtian remove explosion block damage and deny mob griefing. A /dongtian leave
 * command hands the caller to DongtianService.returnFromArray.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.item.DongtianPassItem;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainConstructionHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 洞天监听入口集中注册。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DongtianEvents {

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, so the service runs exactly once per server tick instead
        // of twice.
        if (e.phase == TickEvent.Phase.END) {
            DongtianService.tick(e.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        DongtianService.clear(e.getServer());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only ServerPlayer instances are forwarded; any other Player type logging out is ignored.
        if (e.getEntity() instanceof ServerPlayer p) {
            DongtianService.logout(p);
        }
    }

    /** 玩家克隆时复制洞天绑定物品。 */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Clone fires for both death respawns and returns from the End, so the bound items pass
        // from the old entity to the new one in either case.
        DongtianBoundItems.copy(e.getOriginal(), e.getEntity());
    }

    /** 每 20 刻补齐一次绑定物品。 */
    @SubscribeEvent
    public static void restore(TickEvent.PlayerTickEvent e) {
        // The modulo gate means f_19797_ values of 0, 20 and 40 run the restore while 1 to 19 skip
        // it.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && p.f_19797_ % 20 == 0) {
            DongtianBoundItems.restore(p);
        }
    }

    /**
     * LOWEST priority together with the default receiveCanceled=false means this only sees attacks
     * that no other listener cancelled, so a blocked hit does not interrupt channeling.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingAttackEvent e) {
        // Attacks with zero amount are skipped, and any positive amount cancels the channel.
        if (e.getEntity() instanceof ServerPlayer p && e.getAmount() > 0.0f) {
            DongtianService.cancelChannel(p, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p
                && DongtianBoundItems.contains(e.getEntity().m_32055_())) {
            // Cancelling keeps the bound stack from being dropped into the world, and the same
            // stack is then passed to PlayerItemReturn.retainCancelledToss.
            e.setCanceled(true);
            PlayerItemReturn.retainCancelledToss(p, e.getEntity().m_32055_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent e) {
        // Running at HIGHEST lets the permission veto apply before lower-priority listeners react
        // to the break.
        if (!DongtianService.canBuild(e.getPlayer(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock e) {
        // The check runs only when the level's f_46443_ is false, and it refuses the click itself
        // before any breaking starts.
        if (!e.getLevel().f_46443_ && !DongtianService.canBuild(e.getEntity(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    /** 无建造权限时拒绝攻击该位置的实体。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) {
        // Permission is tested at the target's m_20183_ position, not the attacker's, so
        // protection follows where the victim stands.
        if (!e.getEntity().m_9236_().f_46443_
                && !DongtianService.canBuild(e.getEntity(), e.getTarget().m_20183_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (!e.getLevel().f_46443_
                && !DongtianService.canBuild(e.getEntity(), e.getTarget().m_20183_())) {
            e.setCanceled(true);
            // FAIL gives the cancelled interaction an explicit failed outcome instead of the
            // default result.
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent e) {
        // Players go through canBuild, while any other non-null entity placing a block in a
        // dongtian level is always refused; a null entity is not checked at all.
        if (e.getEntity() instanceof Player p) {
            if (!DongtianService.canBuild(p, e.getPos())) e.setCanceled(true);
        } else if (e.getEntity() != null && DongtianRules.isDongtian(e.getEntity().m_9236_())
                && !(e.getEntity() instanceof Player)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getLevel().f_46443_ && !DongtianService.canBuild(e.getEntity(), e.getPos())) {
            // 可用的床交给睡眠逻辑处理，只拒绝手中物品的使用。
            if (e.getEntity() instanceof ServerPlayer p && DongtianSleep.canUseBed(p, e.getPos())) {
                // Returning here leaves the event uncancelled with block use at its default, so
                // only the held item is blocked.
                e.setUseItem(Event.Result.DENY);
                return;
            }
            if (e.getItemStack().m_41720_() instanceof DongXuLingJianItem
                    || e.getItemStack().m_41720_() instanceof DongtianPassItem) {
                // These two dongtian items get item use allowed while block use is denied, so they
                // keep working where building is forbidden.
                e.setUseBlock(Event.Result.DENY);
                e.setUseItem(Event.Result.ALLOW);
                return;
            }
            // 手持阵纹刻刀时提示刻纹被拒绝。
            if (e.getItemStack().m_150930_(ModItems.FORMATION_INSCRIPTION_KNIFE.get())) {
                SpellTerrainConstructionHelper.notifyRuneDenied(e.getEntity());
            }
            // Denying both uses, cancelling, and setting FAIL together stop the block action and
            // the item action alike.
            e.setUseBlock(Event.Result.DENY);
            e.setUseItem(Event.Result.DENY);
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void item(PlayerInteractEvent.RightClickItem e) {
        // With no target block, permission is checked at the player's own m_20183_ position;
        // stacks with m_41614_ true and the two dongtian items are exempt.
        if (!e.getLevel().f_46443_
                && !DongtianService.canBuild(e.getEntity(), e.getEntity().m_20183_())
                && !e.getItemStack().m_41614_()
                && !(e.getItemStack().m_41720_() instanceof DongXuLingJianItem)
                && !(e.getItemStack().m_41720_() instanceof DongtianPassItem)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (!e.getLevel().f_46443_
                && !DongtianService.canBuild(e.getEntity(), e.getTarget().m_20183_())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bucket(FillBucketEvent e) {
        if (!e.getLevel().m_5776_() && !DongtianService.canBuild(e.getEntity(),
                e.getTarget() == null ? e.getEntity().m_20183_() : BlockPos.m_274446_(e.getTarget().m_82450_()))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explode(ExplosionEvent.Detonate e) {
        if (DongtianRules.isDongtian(e.getLevel())) {
            // Only the block list is emptied, so the explosion still runs but no block in a
            // dongtian level is destroyed.
            e.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void grief(EntityMobGriefingEvent e) {
        if (DongtianRules.isDongtian(e.getEntity().m_9236_())) {
            // A DENY result forbids griefing for every entity in a dongtian level, whatever the
            // game rule says.
            e.setResult(Event.Result.DENY);
        }
    }

    /** 无建造权限的玩家不能踩坏耕地。 */
    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent e) {
        // Tramples by non-player entities are never cancelled here.
        if (e.getEntity() instanceof Player p && !DongtianService.canBuild(p, e.getPos())) {
            e.setCanceled(true);
        }
    }

    /** 无建造权限时立即关闭打开的容器。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void menu(PlayerContainerEvent.Open e) {
        // The check uses the player's own position, not the container's, and LOWEST priority means
        // menus already cancelled elsewhere never reach it.
        if (e.getEntity() instanceof ServerPlayer p
                && !DongtianService.canBuild(p, p.m_20183_())) {
            p.m_6915_();
        }
    }

    /**
     * 洞天中的活塞移动前检查源方块、推头及所有参与位置，
     * 任一位置不可写则取消移动。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void piston(PistonEvent.Pre e) {
        // Client levels and levels outside the dongtian set are left alone.
        if (!(e.getLevel() instanceof ServerLevel level) || !DongtianRules.isDongtian(level)) return;
        // A set removes duplicates where one moved block's destination is another block's origin.
        Set<BlockPos> positions = new HashSet<>();
        positions.add(e.getPos());
        positions.add(e.getFaceOffsetPos());
        PistonStructureResolver resolver = e.getStructureHelper();
        // If the resolver is null or m_60422_ is false, only the piston position and the face
        // offset are checked.
        if (resolver != null && resolver.m_60422_()) {
            positions.addAll(resolver.m_60437_());
            for (BlockPos p : resolver.m_60436_()) {
                // 被推动的方块及其沿推动方向的目标位置都需检查。
                positions.add(p);
                positions.add(p.m_121945_(resolver.m_155942_()));
            }
        }
        for (BlockPos p : positions) {
            // The first unwritable position cancels the move, and the remaining positions are
            // skipped.
            if (!DongtianBoundary.writable(level, p)) {
                e.setCanceled(true);
                return;
            }
        }
    }

    /** 目标碰撞箱超出洞天边界的传送会被取消。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void teleport(EntityTeleportEvent e) {
        Entity entity = e.getEntity();
        // Non-cancelable teleports are skipped because calling setCanceled on them throws.
        if (!e.isCancelable() || !DongtianRules.isDongtian(entity.m_9236_())) return;
        // The current box is shifted by the target minus the current coordinates; an entity at
        // x=10 sent to x=25 has its box moved by +15 on that axis.
        AABB box = entity.m_20191_().m_82386_(
                e.getTargetX() - entity.m_20185_(),
                e.getTargetY() - entity.m_20186_(),
                e.getTargetZ() - entity.m_20189_());
        DongtianBoundary.Bounds bounds = DongtianBoundary.bounds(entity.m_9236_(), entity, box);
        // A null bounds result places no limit, so the teleport proceeds.
        if (bounds != null && !bounds.contains(box)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // The command reports 1 when returnFromArray succeeds for the source's m_81375_ player and
        // 0 otherwise.
        e.getDispatcher().register(Commands.m_82127_("dongtian")
                .then(Commands.m_82127_("leave").executes(c ->
                        DongtianService.returnFromArray(c.getSource().m_81375_()) ? 1 : 0)));
    }
}
