/*
 * Charges rogue-cave owners' favorability toward players who loot generated containers, break
 * containers or formation blocks, or blow up formation blocks inside a cave, and stops pistons
 * from shifting a cave's formation blocks. Every charge funnels into applyDebit, which either
 * changes the loaded owner's favorability at once or queues the amount in the per-level
 * RogueCaveSavedData. Queued debits are paid out later by drainPendingDebits, which runs when the
 * owning hermit joins a level. The saved data is the shared state throughout: it supplies cave
 * records, formation block sets, open-charge windows, saboteur lists and pending debits.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RogueCaveOwnershipHandler {
    public static final String MSG_OPENED = "message.teldavo_cultivation.rogue_cave.favor.opened";
    public static final String MSG_BROKE_CONTAINER = "message.teldavo_cultivation.rogue_cave.favor.broke_container";
    public static final String MSG_BROKE_FORMATION = "message.teldavo_cultivation.rogue_cave.favor.broke_formation";
    private static final String MSG_THEFT = "message.teldavo_cultivation.npc_favorability.theft";
    private static final String MSG_HOSTILE = "message.teldavo_cultivation.npc_favorability.hostile";

    private RogueCaveOwnershipHandler() {}

    /**
     * Looks up the block entity at pos only through a resident chunk and gives up when that chunk
     * is not resident, so it never loads a chunk just to settle a session.
     */
    public static void settleContainerSession(ServerPlayer player, long caveKey, BlockPos pos, int removed) {
        if (player == null || player.m_7500_() || pos == null) return;
        LevelChunk chunk = ChunkResidency.residentChunk(player.m_284548_(), pos);
        if (chunk == null) return;
        settleContainerSession(player, caveKey, pos, removed, chunk.m_7702_(pos));
    }

    /**
     * Charges the cave owner's favorability for opening a generated container (once per
     * charge window) and for each item removed from it.
     */
    public static void settleContainerSession(ServerPlayer player, long caveKey, BlockPos pos,
                                              int removed, @Nullable BlockEntity source) {
        // Players for whom m_7500_ is true are never charged, and the source must be a Container.
        if (player == null || player.m_7500_() || pos == null || !(source instanceof Container)) return;
        ServerLevel level = player.m_284548_();
        // The source must belong to the player's level, sit exactly at pos, and be a generated
        // container that is not a ruin container.
        if (source.m_58904_() != level || !source.m_58899_().equals(pos)
            || !RogueCaveLoot.isGeneratedContainer(source)
            || RogueCaveLoot.isRuinContainer(source)) return;
        // When the chunk is not resident, the caller's source object is trusted as is; when it is
        // resident, the live block entity must be the very same object.
        LevelChunk chunk = ChunkResidency.residentChunk(level, pos);
        if (chunk != null) {
            BlockEntity live = chunk.m_7702_(pos);
            // Skip when the loaded block entity is a ruin container or no longer the session's source.
            if (RogueCaveLoot.isRuinContainer(live) || live != source) return;
        }
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        RogueCaveSavedData.CaveRecord cave = data.peek(caveKey);
        // The cave must still exist, have a living owner, contain pos within its bounds, and be
        // recorded under the same dimension id string as this level.
        if (cave == null || !cave.hasLivingOwner() || !cave.bounds.m_71051_(pos)
            || !cave.dimension.equals(level.m_46472_().m_135782_().toString())) return;
        int delta = 0;
        // The open fee of 2 is charged only when the saved data accepts a new charge for this
        // cave, player and position at the current game time with a 6000-tick window. For example,
        // opening a chest in a fresh window and removing 3 items gives -2-3 = -5. Reopening it
        // within the window and taking nothing gives 0, so the method returns with no message.
        if (data.tryChargeOpen(caveKey, player.m_20148_(), pos, level.m_46467_(), 6_000L))
            delta -= 2;
        // Negative removed counts are clamped to zero, so they can never raise the delta.
        delta -= Math.max(0, removed);
        if (delta == 0) return;
        applyDebit(level, data, cave, player, delta, MSG_OPENED, false);
    }

    /**
     * Runs at LOWEST priority and skips events already canceled, so a break stopped by an earlier
     * handler is not charged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()
            || !(event.getLevel() instanceof ServerLevel level)
            || !(event.getPlayer() instanceof ServerPlayer player)
            || player.m_7500_()) return;
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        RogueCaveSavedData.CaveRecord cave = data.ownerAt(level, event.getPos());
        if (cave == null) return;
        BlockState state = event.getState();
        // Formation block types are handled first and always end the method. A formation-type
        // block that is not registered as one of this cave's formation blocks costs nothing and is
        // not tested as a container either.
        int formationPenalty = formationPenalty(state);
        if (formationPenalty > 0) {
            if (cave.isFormationBlock(event.getPos()))
                applyFormationSabotage(level, data, cave, player, state, formationPenalty);
            return;
        }
        // The block entity is still present at this point, because the handler runs before the
        // block is removed.
        BlockEntity blockEntity = level.m_7702_(event.getPos());
        if (blockEntity instanceof Container && RogueCaveLoot.isGeneratedContainer(blockEntity)
            && !RogueCaveLoot.isRuinContainer(blockEntity)) {
            applyDebit(level, data, cave, player, -5, MSG_BROKE_CONTAINER, false);
        }
    }

    /**
     * The checks run in order and yield 40 for a core plate, 25 for a spirit vein core, 15 for a
     * flag and 0 for any other block; callers treat 0 as "not a formation block".
     */
    public static int formationPenalty(BlockState state) {
        Block block = state.m_60734_();
        if (block instanceof FormationCorePlateBlock) return 40;
        if (block instanceof SpiritVeinCoreBlock) return 25;
        if (block instanceof FormationFlagBlock) return 15;
        return 0;
    }

    private static void applyFormationSabotage(ServerLevel level, RogueCaveSavedData data,
        RogueCaveSavedData.CaveRecord cave, ServerPlayer player, BlockState state, int penalty) {
        // Only core plates add the player to the cave's saboteurs and force permanent hostility.
        boolean plate = state.m_60734_() instanceof FormationCorePlateBlock;
        if (plate) data.addFormationSaboteur(cave.caveKey, player.m_20148_());
        applyDebit(level, data, cave, player, -penalty, MSG_BROKE_FORMATION, plate);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) return;
        // Attribution takes the explosion's m_252906_ living entity first, falls back to m_253049_
        // when that is a LivingEntity, and ignores the blast unless the result is a ServerPlayer.
        LivingEntity source = event.getExplosion().m_252906_();
        if (source == null && event.getExplosion().m_253049_() instanceof LivingEntity living) source = living;
        if (!(source instanceof ServerPlayer player) || player.m_7500_()) return;
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        if (data.size() == 0) return;
        String dimension = level.m_46472_().m_135782_().toString();
        BoundingBox blast = null;
        // Grows one bounding box around all affected positions so each cave's bounds can be
        // pre-tested against it before any per-block work.
        for (BlockPos pos : event.getAffectedBlocks())
            blast = blast == null ? new BoundingBox(pos) : blast.m_162371_(pos);
        if (blast == null) return;
        LongOpenHashSet set = null;
        // Caves in other dimensions, caves without a living owner, caves with no formation blocks,
        // and caves whose bounds fail the m_71049_ test against the blast box are skipped.
        for (RogueCaveSavedData.CaveRecord cave : data.records()) {
            if (!cave.dimension.equals(dimension) || !cave.hasLivingOwner()
                || cave.formationBlocks().isEmpty() || !cave.bounds.m_71049_(blast)) continue;
            // The set of packed-long affected positions is built lazily once, then shared by every
            // cave that passes the pre-test.
            if (set == null) {
                set = new LongOpenHashSet(event.getAffectedBlocks().size());
                for (BlockPos pos : event.getAffectedBlocks()) set.add(pos.m_121878_());
            }
            int penalty = 0;
            boolean plate = false;
            // Penalties are summed per cave from block states read before the blast removes them.
            // A plate plus a flag gives 55 with plate set, and each cave hit is debited
            // separately.
            for (BlockPos pos : cave.formationBlocks()) {
                if (!set.contains(pos.m_121878_())) continue;
                BlockState state = level.m_8055_(pos);
                int each = formationPenalty(state);
                if (each == 0) continue;
                penalty += each;
                plate |= state.m_60734_() instanceof FormationCorePlateBlock;
            }
            if (penalty == 0) continue;
            if (plate) data.addFormationSaboteur(cave.caveKey, player.m_20148_());
            applyDebit(level, data, cave, player, -penalty, MSG_BROKE_FORMATION, plate);
        }
    }

    /**
     * Runs at HIGHEST priority so the move is canceled before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPistonMove(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        if (data.size() == 0) return;
        // Only the cave that contains the face offset position is consulted; its formation blocks
        // are the only ones protected here.
        RogueCaveSavedData.CaveRecord faceCave = data.caveAt(level, event.getFaceOffsetPos());
        if (faceCave == null || faceCave.formationBlocks().isEmpty()) return;
        // Owner formation blocks cannot be moved by pistons.
        Set<BlockPos> affected = new LinkedHashSet<>();
        affected.add(event.getFaceOffsetPos());
        PistonStructureResolver resolver = event.getStructureHelper();
        // Blocks to push and to destroy are added only when m_60422_ returns true; otherwise only
        // the face position is checked.
        if (resolver != null && resolver.m_60422_()) {
            affected.addAll(resolver.m_60436_());
            affected.addAll(resolver.m_60437_());
        }
        for (BlockPos pos : affected) if (faceCave.isFormationBlock(pos)) {
            event.setCanceled(true);
            return;
        }
    }

    /**
     * Delivers debits queued while the owner was not loaded, once the owning hermit joins the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only rogue hermits that are not in soul state can receive queued debits.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof WanderingCultivatorEntity npc)
            || !npc.isRogueHermit() || npc.isNpcSoulState()) return;
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        RogueCaveSavedData.CaveRecord cave = data.peek(npc.hermitCaveKey());
        // The joining hermit must be the recorded owner of its cave; a different hermit pointing
        // at the same cave key is ignored.
        if (cave == null || !cave.hasLivingOwner() || !npc.m_20148_().equals(cave.ownerId)) return;
        drainPendingDebits(level, data, cave, npc);
    }

    public static void drainPendingDebits(ServerLevel level, RogueCaveSavedData data,
        RogueCaveSavedData.CaveRecord cave, WanderingCultivatorEntity owner) {
        if (owner == null || !owner.m_6084_() || owner.isNpcSoulState()) return;
        // Players not currently online are skipped without calling takePendingDebit, so their
        // queued debits stay in the saved data for a later drain.
        for (UUID playerId : data.pendingDebitPlayers(cave.caveKey)) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null) continue;
            applyPendingDebit(data, cave, owner, player);
        }
    }

    private static void applyPendingDebit(RogueCaveSavedData data,
        RogueCaveSavedData.CaveRecord cave, WanderingCultivatorEntity owner, ServerPlayer player) {
        // A zero result means nothing was queued for this player, so favorability is left
        // untouched.
        int delta = data.takePendingDebit(cave.caveKey, player.m_20148_());
        if (delta == 0) return;
        int next = owner.addFavorabilityToward(player, delta);
        owner.refreshViewerFavorability(player);
        // Uses the same below -10 hostility threshold as applyDebit, but sends the player no
        // messages.
        if (next < -10) owner.rememberCombatThreat(player);
    }

    /** Same drain kernel for GameTests without requiring a server-level entity join. */
    public static void drainPendingDebitForGameTest(RogueCaveSavedData data,
        RogueCaveSavedData.CaveRecord cave, WanderingCultivatorEntity owner, ServerPlayer player) {
        // Applies the same guards as drainPendingDebits, plus a null player check, because the
        // player is passed in directly rather than looked up.
        if (owner == null || !owner.m_6084_() || owner.isNpcSoulState() || player == null) return;
        applyPendingDebit(data, cave, owner, player);
    }

    /**
     * Applies a negative favorability change toward the cave owner, queuing it when the owner is not loaded.
     */
    public static void applyDebit(ServerLevel level, RogueCaveSavedData data,
        RogueCaveSavedData.CaveRecord cave, ServerPlayer player, int delta,
        @Nullable String contextKey, boolean permanentHostility) {
        // Only negative deltas are applied; zero or positive values and caves without a living
        // owner are ignored.
        if (player == null || cave == null || delta >= 0 || !cave.hasLivingOwner()) return;
        WanderingCultivatorEntity owner = loadedOwner(level, cave);
        Component ownerName = StoredNameResolver.display(cave.ownerName);
        // The context message is sent whether or not the owner is loaded, before the delta
        // message.
        if (contextKey != null)
            player.m_213846_(Component.m_237110_(contextKey, ownerName));
        if (owner == null) {
            // With no loaded owner, the delta is stored for onEntityJoinLevel to drain later, and
            // the player is told the owner is away instead of seeing a resulting favorability.
            data.queuePendingDebit(cave.caveKey, player.m_20148_(), delta);
            player.m_5661_(Component.m_237110_(MSG_THEFT, ownerName, delta,
                Component.m_237115_("message.teldavo_cultivation.rogue_cave.favor.owner_away")), true);
            return;
        }
        int next = owner.addFavorabilityToward(player, delta);
        owner.refreshViewerFavorability(player);
        player.m_5661_(Component.m_237110_(MSG_THEFT, ownerName, delta, next), true);
        // Hostility starts when the new favorability drops below -10, for example to -12, or
        // always when a core plate was involved.
        if (permanentHostility || next < -10) {
            owner.rememberCombatThreat(player);
            player.m_5661_(Component.m_237110_(MSG_HOSTILE, owner.getCultivatorName()), true);
        }
    }

    @Nullable
    public static WanderingCultivatorEntity loadedOwner(ServerLevel level, RogueCaveSavedData.CaveRecord cave) {
        // The owner is found by UUID in this level only. A dead or soul-state owner counts as not
        // loaded, which makes applyDebit queue the debit.
        if (cave.ownerId == null) return null;
        Entity entity = level.m_8791_(cave.ownerId);
        return entity instanceof WanderingCultivatorEntity npc && npc.m_6084_()
            && !npc.isNpcSoulState() ? npc : null;
    }
}
