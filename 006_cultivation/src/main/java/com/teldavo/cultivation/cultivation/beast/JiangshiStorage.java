/*
 * Keeps captured or returned mobs as full saved NBT in data held by the overworld, keyed by a
 * random or reused token UUID, alongside a second map of recall records (owner, entity, Pending,
 * Known) under the same tokens. A mob goes in through capture, storeReturned or storeUnspawned and
 * comes out through release, which spawns it again with its original UUID. Recall records outlive
 * the stored NBT, so a token can keep linking an owner to a Jiangshi while it is out in the world.
 * A viewer claim, kept only in memory, blocks release while a token is being viewed.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Storage for captured or returned Jiangshi. It keeps the complete mob NBT,
 * so the entity's full state survives the return and release cycle.
 */
public final class JiangshiStorage extends SavedData {
    public static final String TOKEN = "JiangshiPayload173";
    /**
     * Stored mob NBT by token; release removes an entry only after the entity has spawned.
     */
    private final Map<UUID, CompoundTag> held = new HashMap<>();
    /**
     * Recall records by token, saved under a separate "Recall369" child tag rather than at the
     * root.
     */
    private final Map<UUID, CompoundTag> recalls = new HashMap<>();

    /**
     * The data is taken from the overworld's storage whatever level is passed in, so every
     * dimension shares one instance.
     */
    public static JiangshiStorage get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                JiangshiStorage::load, JiangshiStorage::new, "teldavo_jiangshi_storage173");
    }
    public static JiangshiStorage load(CompoundTag tag) {
        JiangshiStorage storage = new JiangshiStorage();
        for (String token : tag.m_128431_()) {
            // The root tag also holds the "Recall369" child, whose key is not a UUID;
            // UUID.fromString throws on it and the catch skips it.
            try { storage.held.put(UUID.fromString(token), tag.m_128469_(token).m_6426_()); } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag recall = tag.m_128469_("Recall369");
        for (String token : recall.m_128431_()) {
            try { storage.recalls.put(UUID.fromString(token), recall.m_128469_(token).m_6426_()); } catch (IllegalArgumentException ignored) {}
        }
        return storage;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        held.forEach((token, entity) -> tag.m_128365_(token.toString(), entity.m_6426_()));
        CompoundTag recall = new CompoundTag();
        recalls.forEach((token, record) -> recall.m_128365_(token.toString(), record.m_6426_()));
        tag.m_128365_("Recall369", recall); return tag; }

    /**
     * Returns a copy, or an empty tag when there is no record, so callers must put the record back
     * for edits to last.
     */
    public CompoundTag recallRecord(UUID token) { CompoundTag r = recalls.get(token); return r == null ? new CompoundTag() : r.m_6426_(); }
    public void rememberReturn(UUID token, JiangshiEntity jiangshi) {
        UUID owner = JiangshiOrders.owner(jiangshi); if (owner == null) return;
        // The record counts as changed when it has no owner or a different one.
        CompoundTag record = recallRecord(token); boolean changed = !record.m_128403_("Owner") || !owner.equals(record.m_128342_("Owner"));
        if (changed || !record.m_128403_("Entity") || !jiangshi.m_20148_().equals(record.m_128342_("Entity"))) {
            // Pending carries over only for the same owner whose record either names no entity or
            // names this one. Example: requestRecall(token, null, A) followed by a return from A's
            // entity E keeps Pending; a return owned by B drops it.
            boolean pending = record.m_128471_("Pending") && record.m_128403_("Owner") && owner.equals(record.m_128342_("Owner")) && (!record.m_128403_("Entity") || jiangshi.m_20148_().equals(record.m_128342_("Entity")));
            record = new CompoundTag(); record.m_128362_("Owner", owner); record.m_128362_("Entity", jiangshi.m_20148_()); if (pending) record.m_128379_("Pending", true); recalls.put(token, record); m_77762_(); }
        // Known is set even when the record was not rebuilt; it is put back because recallRecord
        // gave a copy.
        if (!record.m_128471_("Known")) { record.m_128379_("Known", true); recalls.put(token, record); m_77762_(); }
    }
    public UUID knownReturnBond(UUID entity) {
        // Finds the first token whose Known record names this entity; returns null if none
        // matches.
        return recalls.entrySet().stream().filter(entry -> entry.getValue().m_128471_("Known") && entry.getValue().m_128403_("Entity") && entity.equals(entry.getValue().m_128342_("Entity"))).map(Map.Entry::getKey).findFirst().orElse(null);
    }
    /**
     * Merges into any existing record; a null entity keeps whatever entity was already stored.
     */
    public void requestRecall(UUID token, UUID entity, UUID owner) { CompoundTag record = recallRecord(token); record.m_128362_("Owner", owner); if (entity != null) record.m_128362_("Entity", entity); record.m_128379_("Pending", true); recalls.put(token, record); m_77762_(); }
    public UUID requestedToken(UUID entity) { return recalls.entrySet().stream().filter(entry -> entry.getValue().m_128471_("Pending") && entry.getValue().m_128403_("Entity") && entity.equals(entry.getValue().m_128342_("Entity"))).map(Map.Entry::getKey).findFirst().orElse(null); }
    /**
     * Edits the stored record in place, since recalls.get returns the live tag and not a copy.
     */
    public void clearRecall(UUID token) { CompoundTag record = recalls.get(token); if (record != null && record.m_128471_("Pending")) { record.m_128473_("Pending"); m_77762_(); } }
    public void forgetReturn(UUID token) { if (recalls.remove(token) != null) m_77762_(); }
    public boolean containsEntity(UUID entity) { return held.values().stream().anyMatch(data -> data.m_128403_("UUID") && data.m_128342_("UUID").equals(entity)); }

    private final Map<UUID, Object> viewers = new HashMap<>();
    /**
     * A token is available when nobody holds it or when the same viewer object (compared by
     * reference) already holds it.
     */
    public boolean available(UUID token, Object viewer) { return !viewers.containsKey(token) || viewers.get(token) == viewer; }
    public boolean claim(UUID token, Object viewer) { if (!available(token, viewer)) return false; viewers.put(token, viewer); return true; }
    /**
     * Removes the claim only if this viewer still holds it, so a stale viewer cannot release
     * someone else's claim.
     */
    public void unclaim(UUID token, Object viewer) { viewers.remove(token, viewer); }

    public CompoundTag peek(UUID token) { CompoundTag t = held.get(token); return t == null ? new CompoundTag() : t.m_6426_(); }
    /**
     * Searches the stored mob NBT itself (its ForgeData) rather than the recall records, and
     * returns the first match for the owner.
     */
    public UUID pendingReturn(UUID owner) {
        return held.entrySet().stream().filter(entry -> {
            CompoundTag fd = entry.getValue().m_128469_("ForgeData");
            return fd.m_128471_("JiangshiReturnPending344") && fd.m_128403_("JiangshiOwner173") && owner.equals(fd.m_128342_("JiangshiOwner173"));
        }).map(Map.Entry::getKey).findFirst().orElse(null);
    }
    /**
     * Fails without changing anything if the token is already in use or the Jiangshi cannot be
     * saved.
     */
    public boolean storeReturned(UUID token, JiangshiEntity jiangshi) {
        if (held.containsKey(token)) return false;
        CompoundTag tag = new CompoundTag(); if (!jiangshi.m_20223_(tag)) return false;
        held.put(token, tag); rememberReturn(token, jiangshi); clearRecall(token); m_77762_(); return true;
    }
    public void consumeConverted(UUID token) { if (held.remove(token) != null) m_77762_(); }

    /**
     * Only replaces an entry that already exists and stores a copy, so later edits to the caller's
     * tag do not leak in.
     */
    public void update(UUID token, CompoundTag tag) { if (held.containsKey(token)) { held.put(token, tag.m_6426_()); m_77762_(); } }

    public static boolean eligible(Entity target, ServerPlayer player, boolean jiangshi) {
        // The squared distance limit of 36 means the player must be within 6 blocks and in the
        // same level.
        if (target == null || target.m_213877_() || target.m_20159_() || target.m_20160_()
                || target.m_9236_() != player.m_9236_() || player.m_20280_(target) > 36.0) return false;
        if (target instanceof CorpseEntity) return true;
        // A zombie qualifies if it is sealed or owned by the player; a Jiangshi only when the
        // caller allows it, the player owns it and it is not busy.
        if (target instanceof Zombie) return target.getPersistentData().m_128471_("JiangshiSealed173")
                || player.m_20148_().equals(JiangshiOrders.owner(target));
        return jiangshi && target instanceof JiangshiEntity
                && player.m_20148_().equals(JiangshiOrders.owner(target))
                && !MaidCultivationProgression.busy((LivingEntity) target);
    }

    /** Captures, stores, clears arts, and discards the exact entity. */
    public UUID capture(Entity target, ServerPlayer player, boolean jiangshi) {
        if (!eligible(target, player, jiangshi)) return null;
        // Arts are stopped before saving so the stored NBT does not keep active arts.
        if (target instanceof CorpseEntity corpse) corpse.settlePortableCapture();
        if (target instanceof LivingEntity living) JiangshiArts.stop(living, true);
        CompoundTag tag = new CompoundTag();
        if (!target.m_20223_(tag)) return null;
        // A Jiangshi with a return bond reuses that token, so its existing recall record keeps
        // applying; other mobs get a fresh token.
        UUID token = target instanceof JiangshiEntity && target.getPersistentData().m_128403_("JiangshiReturnBond344") ? target.getPersistentData().m_128342_("JiangshiReturnBond344") : UUID.randomUUID();
        // A clash aborts before discard, so the mob stays in the world and nothing is stored.
        if (held.containsKey(token)) return null;
        held.put(token, tag); if (target instanceof JiangshiEntity jiangshiEntity) rememberReturn(token, jiangshiEntity); clearRecall(token); m_77762_();
        // Arts are stopped a second time right before the entity is discarded.
        if (target instanceof LivingEntity living) JiangshiArts.stop(living, true);
        target.m_146870_();
        return token;
    }

    public UUID storeUnspawned(Entity source) {
        CompoundTag tag = new CompoundTag();
        if (!source.m_20223_(tag)) return null;
        // No recall record is made; the token only points at the stored NBT.
        UUID token = UUID.randomUUID();
        held.put(token, tag); m_77762_(); return token;
    }
    /** A stored mob keeps the UUID it had in the world, so release the same
     *  identity only after checking that the original is not present in any
     *  level and that the destination is loaded. */
    public Entity release(ServerLevel level, UUID token, Vec3 pos, float yaw) {
        CompoundTag tag = held.get(token);
        // Refused while any viewer holds the token, while JiangshiRecall.remaining is positive, or
        // when the area around the target position is not resident.
        if (viewers.containsKey(token) || tag == null
                || JiangshiRecall.remaining(level, tag) > 0
                || !ChunkResidency.isHaloResident(level, BlockPos.m_274446_(pos), 1)) return null;
        if (tag.m_128403_("UUID"))
            for (ServerLevel world : level.m_7654_().m_129785_())
                if (world.m_8791_(tag.m_128342_("UUID")) != null) return null;
        // Spawns from a copy so the stored tag stays intact if the spawn fails.
        Entity entity = EntityType.m_20645_(tag.m_6426_(), level, e -> e);
        if (entity == null) return null;
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F); entity.m_20256_(Vec3.f_82478_);
        if (entity instanceof JiangshiEntity jiangshi) JiangshiRecall.released(jiangshi, token);
        // The entry is removed only after the entity has been added; on failure the mob stays
        // stored and can be released again.
        if (level.m_45786_(entity) && level.m_7967_(entity)) { held.remove(token); m_77762_(); return entity; }
        return null;
    }
}
