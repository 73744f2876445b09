/*
 * Enforces sect territory rules on a Forge server by cancelling or denying player and world events
 * aimed at territory the actor may not use. The rules themselves come from SectSavedData,
 * SectGardenCare and SectMiningLabor. Container menus are tracked in two steps: a right-click
 * records the clicked block and tick, and a container opened on that same tick is bound to that
 * block. The menu can then be rechecked on every player tick and after territory changes. Hopper
 * and piston helpers compare territory owners at the source and destination, and refuse when the
 * owners differ or when a chunk that decides the answer is not resident.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTerritoryProtection {
    /**
     * The tick is the game time of the right-click, so opened() can accept only a container opened
     * in the same tick as the click.
     */
    private record MenuTarget(String dimension, BlockPos pos, long tick) {}
    /**
     * Holds the exact menu instance, so guardMenu ignores any other menu the player later has.
     */
    private record OpenTarget(MenuTarget target, AbstractContainerMenu menu) {}
    /**
     * Weak keys drop entries once a player object is unreachable; logout and server stop also
     * clear them explicitly.
     */
    private static final Map<ServerPlayer, MenuTarget> PENDING_MENUS = new WeakHashMap<>();
    private static final Map<ServerPlayer, OpenTarget> OPEN_MENUS = new WeakHashMap<>();

    /**
     * LOWEST priority makes this run after the HIGHEST handlers such as right(), so a click they
     * cancelled is never recorded as a menu source.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void observeBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p)
            PENDING_MENUS.put(p, new MenuTarget(p.m_284548_().m_46472_().m_135782_().toString(), e.getPos().m_7949_(), p.m_284548_().m_46467_()));
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Removing the entry means a click is matched at most once, and a later open cannot reuse
        // an old click.
        MenuTarget target = PENDING_MENUS.remove(p);
        // Example: a click at tick 1200 followed by an open at tick 1200 is tracked. An open at
        // tick 1201, or one with no click, gets no entry, and guardMenu then lets it through.
        if (target != null && target.tick == p.m_284548_().m_46467_()) OPEN_MENUS.put(p, new OpenTarget(target, e.getContainer()));
        else OPEN_MENUS.remove(p);
    }

    @SubscribeEvent
    public static void closed(PlayerContainerEvent.Close e) { OPEN_MENUS.remove(e.getEntity()); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        PENDING_MENUS.remove(e.getEntity());
        OPEN_MENUS.remove(e.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        PENDING_MENUS.clear();
        OPEN_MENUS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the END phase and only server players are checked, once per tick, against whatever
        // menu f_36096_ holds at that moment.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) guardMenu(p, p.f_36096_);
    }

    /**
     * Returns true for f_36095_ and for any menu not bound in OPEN_MENUS. Otherwise the player
     * state, the dimension string and containerAllows at the recorded block must all pass. On
     * failure, m_6915_ is called only if the menu is still the player's f_36096_, the token
     * message is shown, and false is returned.
     */
    public static boolean guardMenu(ServerPlayer player, AbstractContainerMenu menu) {
        if (menu == player.f_36095_) return true;
        OpenTarget open = OPEN_MENUS.get(player);
        if (open == null || open.menu != menu) return true;
        MenuTarget target = open.target;
        if (!player.m_6084_() || !target.dimension.equals(player.m_284548_().m_46472_().m_135782_().toString())
                || !containerAllows(player.m_284548_(), target.pos, player)) {
            if (player.f_36096_ == menu) player.m_6915_();
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect_token.required"), true);
            return false;
        }
        return true;
    }

    /**
     * Only players whose f_36096_ differs from f_36095_ are rechecked. Tracked menus are tested
     * against their recorded block. Untracked menus are tested only for players near the changed
     * chunk, and then against that chunk's corner column rather than the player's own position.
     */
    public static void revalidateMenus(ServerLevel level, int changedX, int changedZ) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.f_36096_ == player.f_36095_) continue;
            OpenTarget open = OPEN_MENUS.get(player);
            MenuTarget target = open == null ? null : open.target;
            if (target != null) {
                if (target.dimension.equals(level.m_46472_().m_135782_().toString()) && !containerAllows(level, target.pos, player))
                    player.m_6915_();
                // A tracked menu never reaches the proximity test, even when its recorded
                // dimension differs from this level.
                continue;
            }
            // The window is the chunk widened by 8 blocks on each side. For changedX = 2 it
            // accepts x from 24 up to but not including 56, while the chunk itself spans 32 to 47.
            if (player.m_20185_() < changedX * 16 - 8 || player.m_20185_() >= changedX * 16 + 24
                    || player.m_20189_() < changedZ * 16 - 8 || player.m_20189_() >= changedZ * 16 + 24) continue;
            if (!allows(level, new BlockPos(changedX * 16, player.m_146904_(), changedZ * 16), player))
                player.m_6915_();
        }
    }

    /**
     * Always false off the server, since only a ServerLevel has SectSavedData.
     */
    public static boolean protectedAt(Level level, BlockPos pos) {
        return level instanceof ServerLevel s && SectSavedData.get(s).territoryProtected(
                s.m_46472_().m_135782_().toString(), pos);
    }

    /**
     * Off the server this always allows, so any denial is decided by server-side data only.
     */
    public static boolean allows(Level level, BlockPos pos, Entity actor) {
        return !(level instanceof ServerLevel s) || SectSavedData.get(s).territoryAllows(
                s.m_46472_().m_135782_().toString(), pos, actor);
    }

    /**
     * A garden-harvest or mining-labor permit short-circuits before the general territory build
     * rule is consulted.
     */
    public static boolean allowsBuild(Level level, BlockPos pos, Entity actor) {
        return !(level instanceof ServerLevel s) || SectGardenCare.permitsHarvest(s, pos, actor)
                || SectMiningLabor.permitsExcavation(s, pos, actor)
                || SectSavedData.get(s).territoryAllowsBuild(s.m_46472_().m_135782_().toString(), pos, actor);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tool(BlockEvent.BlockToolModificationEvent e) {
        // Tool modifications of a block are judged by the same build rule as placing and breaking.
        if (e.getLevel() instanceof Level l && !allowsBuild(l, e.getPos(), e.getPlayer())) e.setCanceled(true);
    }

    /**
     * A double chest is allowed only when both halves are. The second half is looked up only when
     * ChunkResidency reports the position resident; otherwise the single-position result stands.
     */
    public static boolean containerAllows(Level level, BlockPos pos, Entity actor) {
        if (!allows(level, pos, actor)) return false;
        if (level instanceof ServerLevel server && ChunkResidency.isResident(server, pos)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof ChestBlock && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) return allows(
                    level, pos.m_121945_(ChestBlock.m_51584_(state)), actor);
        }
        return true;
    }

    /**
     * Returns true when either end is marked "!conflict" or when the two owner strings differ. Two
     * positions with equal owner strings never cross.
     */
    public static boolean crosses(Level level, BlockPos from, BlockPos to) {
        if (!(level instanceof ServerLevel s)) return false;
        SectSavedData saved = SectSavedData.get(s);
        String dim = s.m_46472_().m_135782_().toString();
        String fromOwner = saved.territoryOwner(dim, from), toOwner = saved.territoryOwner(dim, to);
        return fromOwner.equals("!conflict") || toOwner.equals("!conflict") || !fromOwner.equals(toOwner);
    }

    /**
     * Checks run from cheapest to costliest: a direct owner crossing, then whether the container
     * or any of its four horizontal neighbours is protected. The cast below is sound because
     * nearby can only be true after protectedAt saw a ServerLevel. A container in a non-resident
     * chunk is refused because its block state cannot be inspected.
     */
    public static boolean blocksTransfer(Level level, BlockPos from, BlockPos container) {
        if (crosses(level, from, container)) return true;
        boolean nearby = protectedAt(level, container);
        for (Direction direction : Direction.Plane.HORIZONTAL) nearby |= protectedAt(level, container.m_121945_(direction));
        if (!nearby) return false;
        if (!ChunkResidency.isResident((ServerLevel) level, container)) return true;
        BlockState state = level.m_8055_(container);
        // Only a connected chest half can reach across a boundary; any other block, or a chest
        // without the chest type property, passes here.
        if (!(state.m_60734_() instanceof ChestBlock) || !state.m_61138_(ChestBlock.f_51479_)) return false;
        if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) return false;
        BlockPos other = container.m_121945_(ChestBlock.m_51584_(state));
        return crosses(level, from, other);
    }

    /**
     * A hopper that is not a HopperBlockEntity is refused whenever any block column in the 3x3
     * area around it, at its own height, is protected. Every hopper is then judged by
     * blocksTransfer against the position m_7494_ gives.
     */
    public static boolean blocksHopper(Level level, Hopper hopper) {
        if (!(level instanceof ServerLevel)) return false;
        BlockPos p = BlockPos.m_274561_(hopper.m_6343_(), hopper.m_6358_(), hopper.m_6446_());
        if (!(hopper instanceof HopperBlockEntity))
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                if (protectedAt(level, p.m_7918_(x, 0, z))) return true;
        return blocksTransfer(level, p, p.m_7494_());
    }

    /**
     * The destination is the neighbour in the direction stored in the state's HopperBlock.f_54021_
     * property.
     */
    public static boolean blocksOutput(Level level, BlockPos pos, BlockState state) {
        return level instanceof ServerLevel && blocksTransfer(level, pos, pos.m_121945_(state.m_61143_(HopperBlock.f_54021_)));
    }

    /**
     * Breaking is cancelled only when mayBreakCore and allowsBuild both refuse, so a diplomacy
     * permit overrides the build rule.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent e) { if (e.getLevel() instanceof ServerLevel l && !SectSavedData.get(l).diplomacy.mayBreakCore(l, e.getPos(), e.getPlayer()) && !allowsBuild(l, e.getPos(), e.getPlayer())) e.setCanceled(true); }
    /**
     * The same two-part rule as breakBlock, applied at the left click so block breaking is stopped
     * from its start.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void left(PlayerInteractEvent.LeftClickBlock e) { if (e.getLevel() instanceof ServerLevel l && !SectSavedData.get(l).diplomacy.mayBreakCore(l, e.getPos(), e.getEntity()) && !allowsBuild(l, e.getPos(), e.getEntity())) e.setCanceled(true); }
    /**
     * There are two tiers. A build denial on the clicked block, or on the neighbour at the clicked
     * face, denies only item use, so the block can still be used. A use denial cancels the whole
     * interaction with FAIL.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void right(PlayerInteractEvent.RightClickBlock e) {
        if (!allowsBuild(e.getLevel(), e.getPos(), e.getEntity()) || (e.getFace() != null && !allowsBuild(
                e.getLevel(), e.getPos().m_121945_(e.getFace()), e.getEntity())))
            e.setUseItem(Event.Result.DENY);
        // The clicked block goes through containerAllows so both double-chest halves count; the
        // face neighbour uses plain allows. The face may be null, in which case only the clicked
        // block is checked.
        if (!containerAllows(e.getLevel(), e.getPos(), e.getEntity()) || (e.getFace() != null && !allows(
                e.getLevel(), e.getPos().m_121945_(e.getFace()), e.getEntity()))) {
            e.setUseBlock(Event.Result.DENY);
            e.setUseItem(Event.Result.DENY);
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level l)) return;
        // For a multi-block placement, one refused replaced position cancels the entire placement.
        if (!allowsBuild(l, e.getPos(), e.getEntity())) e.setCanceled(true);
        else if (e instanceof BlockEvent.EntityMultiPlaceEvent multi)
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots())
                if (!allowsBuild(l, snap.getPos(), e.getEntity())) {e.setCanceled(true); return;}
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bucket(FillBucketEvent e) {
        Level l = e.getLevel();
        // Both the hit block and its neighbour on the hit face must be buildable, since the bucket
        // may act on either.
        if (e.getTarget() instanceof BlockHitResult hit && (!allowsBuild(l, hit.m_82425_(), e.getEntity())
                || !allowsBuild(l, hit.m_82425_().m_121945_(hit.m_82434_()), e.getEntity()))) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract e) { if (!allows(e.getLevel(), e.getTarget().m_20183_(), e.getEntity())) {
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
    } }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityAt(PlayerInteractEvent.EntityInteractSpecific e) { if (!allows(e.getLevel(), e.getTarget().m_20183_(), e.getEntity())) {
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
    } }

    /**
     * Only attacks on non-living entities are gated, and those use the build rule; attacks on
     * living targets are never cancelled here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) { if (!(e.getTarget() instanceof LivingEntity)
            && !allowsBuild(e.getEntity().m_9236_(), e.getTarget().m_20183_(), e.getEntity())) e.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate e) {
        // Protected blocks are removed from the destruction list. Non-living entities standing in
        // protected territory are spared, while living ones are still affected.
        e.getAffectedBlocks().removeIf(p -> protectedAt(e.getLevel(), p));
        e.getAffectedEntities().removeIf(entity -> !(entity instanceof LivingEntity)
                && protectedAt(e.getLevel(), entity.m_20183_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void trample(BlockEvent.FarmlandTrampleEvent e) { if (e.getLevel() instanceof Level l && !allows(l, e.getPos(), e.getEntity())) e.setCanceled(true); }

    /**
     * Fluid-created blocks are cancelled whenever the spot is protected, whatever caused the
     * fluid.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fluid(BlockEvent.FluidPlaceBlockEvent e) { if (e.getLevel() instanceof Level l && protectedAt(l, e.getPos())) e.setCanceled(true); }

    /**
     * 弹射物命中受保护领地内的方块时，取消整个命中判定。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectile(ProjectileImpactEvent e) {
        // Only block hits are filtered; entity hits pass unchanged.
        if (e.getRayTraceResult() instanceof BlockHitResult hit && protectedAt(e.getEntity().m_9236_(), hit.m_82425_()))
            e.setCanceled(true);
    }

    /**
     * 生物破坏：以实体所在位置为中心，在 9x9 范围内每隔 4 格取一个点（共 3x3 个）检查领地权限，
     * 任一点不允许即拒绝。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void grief(EntityMobGriefingEvent e) {
        Entity entity = e.getEntity();
        for (int x = -4; x <= 4; x += 4) for (int z = -4; z <= 4; z += 4)
            if (!allows(entity.m_9236_(), entity.m_20183_().m_7918_(x, 0, z), entity)) {
                // The first failing sample sets DENY and stops, so later samples are never
                // evaluated.
                e.setResult(Event.Result.DENY);
                return;
            }
    }

    /**
     * 活塞推拉方块时，若会使方块跨越宗门领地边界，则取消。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void piston(PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof Level l)) return;
        BlockPos origin = e.getPos();
        // 粗筛：在活塞周围 13 格处取 3x3 个点，附近没有受保护领地则直接放行。
        boolean nearby = false;
        for (int x = -13; x <= 13; x += 13) for (int z = -13; z <= 13; z += 13)
            nearby |= protectedAt(l, origin.m_7918_(x, 0, z));
        if (!nearby) return;
        // 活塞朝向前方一格跨越领地。
        if (crosses(l, origin, e.getFaceOffsetPos())) {
            e.setCanceled(true);
            return;
        }
        // 周边区块未全部常驻时无法可靠判定，一律拒绝。
        if (l instanceof ServerLevel server && !ChunkResidency.isHaloResident(server, origin, 13)) {
            e.setCanceled(true);
            return;
        }
        // 逐一检查将被破坏与被推动的方块。
        PistonStructureResolver resolver = e.getStructureHelper();
        // The destroyed and moved lists are consulted only when m_60422_ returns true. Otherwise
        // the event passes on the face and halo checks alone.
        if (resolver != null && resolver.m_60422_()) {
            // Blocks that would be destroyed stay in place, so only their current position is
            // compared with the piston's.
            for (BlockPos p : resolver.m_60437_()) {
                if (crosses(l, origin, p)) {
                    e.setCanceled(true);
                    return;
                }
            }
            for (BlockPos p : resolver.m_60436_()) {
                // 方块原位置或推动后的位置跨越领地都不允许。
                if (crosses(l, origin, p) || crosses(l, origin, p.m_121945_(resolver.m_155942_()))) {
                    e.setCanceled(true);
                    return;
                }
            }
        }
    }
}
