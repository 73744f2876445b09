/*
 * Drives the return of a player from a sealed-tower arena, and the restoration of that arena, a
 * little on each call. Each call removes the enemy, moves any lost-run corpse home, and teleports
 * the player back to the saved position. It then replays template blocks over changed cells in
 * budgeted batches, storing a Cursor in the session so the next call resumes where this one
 * stopped. Every change to SealedTowerData is followed by m_77762_. Once a reset pass ends with no
 * new writes and the corpse is settled, leftover non-living and marked entities are removed and
 * the session is deleted.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SealedTowerCleanup {
    private SealedTowerCleanup() {}

    // Sessions whose dirty pass has already been stepped by each running server.
    private static final Map<MinecraftServer, Set<UUID>> LIVE_PASSES = new WeakHashMap<>();

    public static void step(MinecraftServer server, UUID uuid, ServerPlayer player,
            CompoundTag n, ServerLevel arena, BlockPos origin,
            TowerTemplateBatchPlacer.Budget budget) {
        ServerLevel target = server.m_129880_(SealedTowerRuntime.dimension(n));
        // If the return dimension is not loaded, nothing happens; a later call tries again.
        if (target == null) return;
        Vec3 back = new Vec3(n.m_128459_("X"), n.m_128459_("Y"), n.m_128459_("Z"));
        SealedTowerData data = SealedTowerData.get(server);
        if (n.m_128403_("Enemy")) {
            Entity enemy = arena.m_8791_(n.m_128342_("Enemy"));
            if (enemy != null && enemy.m_6084_()) enemy.m_146870_();
        }
        transferCorpse(server, uuid, n, arena, target, origin, back);
        // A player in soul state who is still inside a tower is left alone until that state ends.
        boolean soul = player != null
                && CultivationCapability.get(player).map(CultivationData::isSoulState).orElse(false);
        if (soul && TowerRuntime.isTower(player.m_9236_())) return;
        if (player != null && player.m_6084_() && TowerRuntime.isTower(player.m_9236_())) {
            // Teleports only once the chunks at the return point are warmed and the player's box,
            // moved there, has no collision. Otherwise a later call retries.
            if (!SealedTowerRuntime.tickets(uuid).warm(target, BlockPos.m_274446_(back))) return;
            if (!target.m_45756_(player, player.m_20191_().m_82383_(back.m_82546_(player.m_20182_())))) return;
            player.m_8999_(target, back.f_82479_, back.f_82480_, back.f_82481_,
                    n.m_128457_("Yaw"), n.m_128457_("Pitch"));
            player.f_19789_ = 0.0F;
            SealedTowerRuntime.release(uuid);
        } else if (player == null && !n.m_128471_("PlayerReturned")) {
            return;
        }
        n.m_128379_("PlayerReturned", true);
        // Entering the reset phase happens once. It puts back any half-finished pass snapshot and
        // restarts the cursor.
        if (!n.m_128461_("Phase").equals("reset")) {
            n.m_128359_("Phase", "reset");
            n.m_128405_("Cursor", 0);
            data.restartResetPass(uuid);
            data.m_77762_();
        }
        // A full reset replays all 311364 cells (93 × 36 × 93) in order. Dirty tracking is cleared
        // at cursor 0 because the full pass covers every cell anyway.
        if (n.m_128471_("FullReset")) {
            int index = n.m_128451_("Cursor");
            if (index == 0) {
                data.clearDirty(uuid);
            }
            if (index < 311364) {
                if (budget.spent()) return;
                // Warms the chunk holding the next cell before placing. step returns the cursor to
                // resume from and spends the shared budget.
                if (!SealedTowerRuntime.tickets(uuid).warm(
                        arena, origin.m_121955_(TowerTemplateBatchPlacer.local(index)))) return;
                n.m_128405_("Cursor", TowerTemplateBatchPlacer.step(arena, origin, index, null, budget));
                data.m_77762_();
                return;
            }
            // After the full pass, the cursor goes back to 0 so the dirty pass below starts from
            // its beginning.
            n.m_128379_("FullReset", false);
            n.m_128405_("Cursor", 0);
            data.m_77762_();
        }
        // A pass saved mid-way by an earlier server run may face a rebuilt snapshot, so it
        // restarts at cursor 0.
        if (LIVE_PASSES.computeIfAbsent(server, s -> new HashSet<>()).add(uuid)
                && n.m_128451_("Cursor") > 0) {
            n.m_128405_("Cursor", 0);
            data.restartResetPass(uuid);
            data.m_77762_();
        }
        // The snapshot is taken once per pass, so cells written during the pass wait for the next
        // one.
        int[] dirty = data.resetCells(uuid);
        int index = n.m_128451_("Cursor");
        if (index < dirty.length) {
            if (budget.spent()) return;
            if (!SealedTowerRuntime.tickets(uuid).warm(
                    arena, origin.m_121955_(TowerTemplateBatchPlacer.local(dirty[index])))) return;
            n.m_128405_("Cursor", TowerTemplateBatchPlacer.step(arena, origin, index, dirty, budget));
            data.m_77762_();
            return;
        }
        n.m_128405_("Cursor", 0);
        // True when new writes arrived during the pass, so another pass starts on a later call
        // instead of finishing.
        if (data.finishResetPass(uuid)) {
            data.m_77762_();
            return;
        }
        SealedTowerRuntime.release(uuid);
        // The session is deleted only when no corpse is still held in it and any lost-run corpse
        // has already been returned. Otherwise it stays, so transferCorpse can finish on later
        // calls.
        if (!n.m_128425_("Corpse", 10) && (!n.m_128471_("Loss") || n.m_128471_("CorpseReturned"))) {
            for (Entity entity : arena.m_6249_((Entity) null,
                    new AABB(origin, origin.m_7918_(93, 112, 93)),
                    candidate -> !(candidate instanceof LivingEntity)
                            || SealedBeastFactory.marked(candidate))) {
                entity.m_146870_();
            }
            data.remove(uuid);
        }
    }

    /**
     * Moves the owner's corpse from the arena to the return point in two stages that can span
     * calls: first it is captured into the session's Corpse tag, then respawned. Nothing happens
     * unless the run was lost and the corpse is not yet back.
     */
    public static void transferCorpse(MinecraftServer server, UUID uuid, CompoundTag n,
            ServerLevel arena, ServerLevel target, BlockPos origin, Vec3 back) {
        if (!n.m_128471_("Loss") || n.m_128471_("CorpseReturned")) return;
        if (!n.m_128425_("Corpse", 10)) {
            // Only the first owned corpse found is captured, and its loot marker is removed from
            // the saved data before storing.
            for (CorpseEntity corpse : arena.m_6443_(CorpseEntity.class,
                    new AABB(origin, origin.m_7918_(93, 112, 93)),
                    c -> uuid.equals(c.getOwnerUuid()))) {
                corpse.settlePortableCapture();
                CompoundTag data = new CompoundTag();
                corpse.m_20223_(data);
                data.m_128469_("ForgeData").m_128473_("SealedTowerLoot274");
                n.m_128365_("Corpse", data);
                SealedTowerData.get(server).m_77762_();
                corpse.m_146870_();
                break;
            }
        }
        CompoundTag tag = n.m_128469_("Corpse");
        // Waits until the chunks within 2 of the return point are resident.
        if (tag.m_128456_() || !ChunkResidency.isHaloResident(target, BlockPos.m_274446_(back), 2)) return;
        // If an entity with the stored UUID already exists in any level, no copy is spawned. It
        // counts as returned only when it is the owner's corpse in the target level within 1 block
        // of the return point, meaning a squared distance under 1.
        if (tag.m_128403_("UUID")) {
            for (ServerLevel level : server.m_129785_()) {
                Entity existing = level.m_8791_(tag.m_128342_("UUID"));
                if (existing == null) continue;
                if (level == target
                        && existing instanceof CorpseEntity backCorpse
                        && uuid.equals(backCorpse.getOwnerUuid())
                        && existing.m_20182_().m_82557_(back) < 1.0D) {
                    n.m_128473_("Corpse");
                    n.m_128379_("CorpseReturned", true);
                    SealedTowerData.get(server).m_77762_();
                }
                return;
            }
        }
        // Spawns a new entity from a copy of the tag. The tag is cleared only if the level accepts
        // the entity, so a rejected spawn is tried again.
        Entity entity = EntityType.m_20645_(tag.m_6426_(), target, loaded -> loaded);
        if (entity == null) return;
        entity.m_7678_(back.f_82479_, back.f_82480_, back.f_82481_, n.m_128457_("Yaw"), 0.0F);
        if (target.m_7967_(entity)) {
            n.m_128473_("Corpse");
            n.m_128379_("CorpseReturned", true);
            SealedTowerData.get(server).m_77762_();
        }
    }
}
