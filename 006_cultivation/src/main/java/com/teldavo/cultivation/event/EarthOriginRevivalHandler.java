/*
 * Revives entities with the Earth origin through their corpse: when a soul-state owner's corpse
 * rests against solid blocks, the owner is moved beside it, brought back to life and handed back
 * the corpse's loot. State lives in persistent data, inside the PlayerPersisted compound for
 * players: the remembered corpse UUID, a lifespan-death flag and a queue of returned items.
 * tickCorpse runs the per-corpse checks, finds a landing spot and requests travel through
 * MengPoTravelHandler, whose arrival callback calls complete. complete moves the loot into the
 * queue, marks the NPC death receipt and ends soul state. drain empties the queue into the
 * inventory, and the living tick also calls it every 20 ticks.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class EarthOriginRevivalHandler {
    /**
     * Persistent-data keys: the first three are kept on the owner through persisted, while CLAIMED
     * is kept on the corpse itself.
     */
    private static final String LIFESPAN_DEATH = "TeldavoEarthLifespanDeath";
    private static final String ITEMS = "TeldavoEarthReturnItems";
    private static final String BODY = "TeldavoEarthDeathCorpse";
    private static final String CLAIMED = "TeldavoEarthReanimated";

    private EarthOriginRevivalHandler() {
    }

    // Players keep their data under PlayerPersisted so it survives respawn
    private static CompoundTag persisted(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (!(entity instanceof Player)) return tag;
        // Creates the nested compound on first use, so callers can write into the returned tag and
        // have the write stored.
        if (!tag.m_128425_("PlayerPersisted", 10)) {
            tag.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return tag.m_128469_("PlayerPersisted");
    }

    /**
     * Removes the queued items, the remembered corpse and the lifespan flag together, resetting
     * every per-life key kept through persisted.
     */
    public static void clearLife(LivingEntity entity) {
        persisted(entity).m_128473_(ITEMS);
        persisted(entity).m_128473_(BODY);
        persisted(entity).m_128473_(LIFESPAN_DEATH);
    }

    /**
     * Records a lifespan death only if the lifespan is exhausted at the time of the call; the flag
     * stays until clearLife removes it.
     */
    public static void rememberLifespanDeath(ServerPlayer player, CultivationData data) {
        if (LifespanHelper.isExhausted(data)) {
            persisted(player).m_128379_(LIFESPAN_DEATH, true);
        }
    }

    /**
     * Only players with cultivation data can be blocked; it holds if the lifespan is exhausted now
     * or a lifespan death was remembered earlier.
     */
    public static boolean lifespanBlocksRevival(LivingEntity entity, CultivationData data) {
        return entity instanceof ServerPlayer && data != null
                && (LifespanHelper.isExhausted(data)
                || persisted(entity).m_128471_(LIFESPAN_DEATH));
    }

    /**
     * Stores the corpse UUID only for Earth-origin players; currentSoul later requires this UUID
     * to match the corpse being ticked.
     */
    public static void rememberPlayerCorpse(ServerPlayer player, CorpseEntity corpse) {
        if (WuCultivationRules.hasEarthOrigin(player)) {
            persisted(player).m_128362_(BODY, corpse.m_20148_());
        }
    }

    /**
     * True when an Earth-origin NPC in soul state holds a receipt for a corpse death that is
     * neither in conflict nor already reanimated; a receipt missing from the saved data also
     * yields false.
     */
    public static boolean awaitsCorpse(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!npc.isNpcSoulState() || !WuCultivationRules.hasEarthOrigin(npc)
                || npc.getPendingNpcDeathReceiptId() == null) {
            return false;
        }
        NpcDeathReceiptSavedData.Receipt receipt = NpcDeathReceiptSavedData.get(level.m_7654_())
                .find(npc.getPendingNpcDeathReceiptId());
        return receipt != null
                && receipt.kind() == NpcDeathReceiptSavedData.Kind.CORPSE
                && receipt.state() != NpcDeathReceiptSavedData.State.CONFLICT
                && receipt.state() != NpcDeathReceiptSavedData.State.REANIMATED;
    }

    public static boolean hasEarthRemains(CorpseEntity corpse) {
        CorpseAptitudeSnapshot snapshot = corpse.snapshot();
        // Requires a known snapshot of an unstolen Wu Earth Saint origin; tickCorpse ignores any
        // other corpse and complete refuses it.
        return snapshot.known()
                && snapshot.race() == Race.WU
                && !snapshot.stolenOrigin()
                && snapshot.innateOrigin() == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE;
    }

    public static boolean touchesSolid(CorpseEntity corpse) {
        if (!(corpse.m_9236_() instanceof ServerLevel level)) return false;
        // Inflates the bounding box slightly, so a corpse resting on or against a block counts as
        // touching it.
        AABB area = corpse.m_20191_().m_82400_(0.03D);
        // Refuses while the nearby chunk columns are not resident. The radius is half the wider
        // horizontal side plus one; for example, a box 0.72 wide gives 1.36.
        if (!ChunkResidency.areaColumnsResident(level, area.m_82399_(),
                Math.max(area.m_82362_(), area.m_82385_()) * 0.5D + 1.0D)) {
            return false;
        }
        // Any non-empty collision shape inside the inflated box counts as solid.
        for (VoxelShape shape : level.m_186434_(corpse, area)) {
            if (!shape.m_83281_()) return true;
        }
        return false;
    }

    /**
     * Resolves the corpse owner, trying online players first and then a UUID lookup in every
     * server level; returns null when the owner is not found or is not living.
     */
    private static LivingEntity owner(CorpseEntity corpse) {
        if (!(corpse.m_9236_() instanceof ServerLevel level) || corpse.getOwnerUuid() == null) return null;
        UUID id = corpse.getOwnerUuid();
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
        if (player != null) return player;
        for (ServerLevel candidate : level.m_7654_().m_129785_()) {
            Entity entity = candidate.m_8791_(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * The owner must be present, alive and of Earth origin. A player must also be in soul state,
     * not lifespan-blocked, and have this corpse's UUID remembered; an NPC must be in soul state
     * with a pending receipt equal to the corpse's receipt.
     */
    private static boolean currentSoul(CorpseEntity corpse, LivingEntity entity) {
        if (entity == null || entity.m_213877_() || !entity.m_6084_()
                || !WuCultivationRules.hasEarthOrigin(entity)) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(data -> data.isSoulState() && !lifespanBlocksRevival(player, data))
                    .orElse(false)
                    && persisted(player).m_128403_(BODY)
                    && persisted(player).m_128342_(BODY).equals(corpse.m_20148_());
        }
        return entity instanceof WanderingCultivatorEntity npc
                && npc.isNpcSoulState()
                && corpse.hasNpcDeathReceipt()
                && corpse.getNpcDeathReceiptId().equals(npc.getPendingNpcDeathReceiptId());
    }

    /**
     * Returns false only when the corpse is not on a server level or lacks Earth remains; every
     * other path returns true, including throttled and waiting ticks.
     */
    public static boolean tickCorpse(CorpseEntity corpse) {
        if (!(corpse.m_9236_() instanceof ServerLevel level)) return false;
        if (!hasEarthRemains(corpse)) return false;
        // A corpse that is already claimed, or whose receipt is already reanimated, is discarded
        // without further work.
        if (corpse.getPersistentData().m_128471_(CLAIMED)) {
            corpse.m_146870_();
            return true;
        }
        if (corpse.hasNpcDeathReceipt()) {
            NpcDeathReceiptSavedData.Receipt receipt = NpcDeathReceiptSavedData.get(level.m_7654_())
                    .find(corpse.getNpcDeathReceiptId());
            if (receipt != null && receipt.state() == NpcDeathReceiptSavedData.State.REANIMATED) {
                corpse.m_146870_();
                return true;
            }
        }
        // The landing search runs only every fifth tick, and only while the corpse touches a solid
        // block and is not time-stopped.
        if (corpse.f_19797_ % 5 != 0 || !touchesSolid(corpse)
                || TimeStasisHandler.isEntityStopped(corpse)) {
            return true;
        }
        LivingEntity entity = owner(corpse);
        // Waits while the owner is not this corpse's current soul or while a Meng Po travel is
        // already pending for it.
        if (!currentSoul(corpse, entity) || MengPoTravelHandler.isPending(entity)) return true;
        // Try the corpse position, then eight points on a 1.5-block ring, rising up to two blocks
        Vec3 landing = null;
        for (int y = 0; y <= 2 && landing == null; y++) {
            // Ring index 0 is the corpse position, and index k from 1 to 8 sits at angle
            // (k-1)·45°; for example, k=3 gives an offset of (0, y, 1.5). All nine points at one
            // height are checked before rising, and the first safe one wins, so at most 27 points
            // are tried.
            for (int ring = 0; ring < 9; ring++) {
                Vec3 option = corpse.m_20182_().m_82520_(ring == 0 ? 0.0D :
                        Math.cos((ring - 1) * Math.PI / 4.0D) * 1.5D,
                        y,
                        ring == 0 ? 0.0D :
                                Math.sin((ring - 1) * Math.PI / 4.0D) * 1.5D);
                if (MengPoTravelHandler.safeExact(level, entity, option, false)) {
                    landing = option;
                    break;
                }
            }
        }
        if (landing == null) return true;
        // Any queued Difu transfer for the player is cancelled before travel is requested.
        if (entity instanceof ServerPlayer player) {
            DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
        }
        if (MengPoTravelHandler.requestExactAir(entity, level, landing, false)) {
            // The first check repeats the corpse and soul conditions. On arrival, the owner is
            // looked up again and complete performs the revival, running its own checks.
            MengPoTravelHandler.settlePending(entity,
                    () -> !corpse.m_213877_() && touchesSolid(corpse)
                            && currentSoul(corpse, entity),
                    () -> { },
                    () -> {
                        LivingEntity arrived = owner(corpse);
                        if (arrived != null) complete(corpse, arrived);
                    });
        }
        return true;
    }

    public static boolean complete(CorpseEntity corpse, LivingEntity entity) {
        // Refuses unless the corpse is still present with Earth remains on solid ground, the owner
        // is its current soul, and both share the level within 4 blocks (squared distance at most
        // 16).
        if (!(corpse.m_9236_() instanceof ServerLevel level) || corpse.m_213877_()
                || !hasEarthRemains(corpse) || !touchesSolid(corpse)
                || !currentSoul(corpse, entity) || entity.m_9236_() != level
                || entity.m_20182_().m_82557_(corpse.m_20182_()) > 16.0D) {
            return false;
        }
        // NPCs are checked for restorability before any loot or receipt is touched.
        if (entity instanceof WanderingCultivatorEntity npc
                && !npc.canRestoreEarthOriginBody()) {
            return false;
        }
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        UUID receipt = corpse.getNpcDeathReceiptId();
        // With no receipt, the claim counts as done from the start. Otherwise the loot callback
        // marks the receipt reanimated first and refuses the transfer if that mark fails, so loot
        // moves only once per receipt.
        boolean[] claimed = new boolean[] { receipt == null };
        boolean moved = corpse.transferLootForRecovery(items -> {
            if (receipt != null && !journal.markReanimated(level.m_7654_(), receipt)) {
                return false;
            }
            claimed[0] = true;
            // Appends to a copy of the items already queued, so loot from several revivals
            // accumulates.
            ListTag list = persisted(entity).m_128437_(ITEMS, 10).m_6426_();
            for (ItemStack item : items) list.add(item.m_41739_(new CompoundTag()));
            persisted(entity).m_128365_(ITEMS, list);
            return true;
        });
        if (!moved) return false;
        // If the loot moved without the callback claiming the receipt, the receipt is marked here,
        // and a failed mark stops the revival.
        if (!claimed[0] && !journal.markReanimated(level.m_7654_(), receipt)) return false;
        // The player leaves soul state: soul, Difu and reincarnation counters and flags are reset
        // and runtime hooks cleared. Physics and gravity are restored, health is set to 1 and
        // death time zeroed. Flight, client data and the soul broadcast are then resynced, and the
        // corpse link is removed.
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
            data.setSoulState(false);
            data.setSoulTicks(0);
            data.setDifuTicks(0);
            data.setReincarnationReady(false);
            data.setReincarnationPending(false);
            SoulHookHandler.clearEntityRuntime(player);
            MengPoForceHandler.clear(player);
            player.f_19794_ = false;
            player.m_20242_(false);
            player.m_21153_(1.0F);
            player.f_20919_ = 0;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            CapabilityEvents.syncToClient(player);
            SoulStateHandler.broadcastSouls(player.m_20194_());
            persisted(player).m_128473_(BODY);
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.wu.revive.earth"), false);
        } else if (entity instanceof WanderingCultivatorEntity npc
                && !npc.restoreEarthOriginBody()) {
            return false;
        }
        // Sets the flag that tickCorpse checks first, removes the corpse, then returns the queued
        // loot at once.
        corpse.getPersistentData().m_128379_(CLAIMED, true);
        corpse.m_146870_();
        drain(entity);
        level.m_7605_(entity, (byte) 35);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_,
                SoundSource.NEUTRAL, 1.0F, 0.8F);
        return true;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs server-side only, once every 20 ticks of the entity.
        if (entity.m_9236_().f_46443_ || entity.f_19797_ % 20 != 0) return;
        drain(entity);
    }

    // Returns stored corpse loot to the revived owner; whatever does not fit stays queued
    private static void drain(LivingEntity entity) {
        // Nothing is returned while the owner is still a soul, so the queue waits until revival.
        if (entity instanceof ServerPlayer player
                && CultivationCapability.get(player).map(CultivationData::isSoulState)
                .orElse(false)) {
            return;
        }
        if (entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()) return;
        CompoundTag tag = persisted(entity);
        // Skips unless the key holds a list tag (type 9), whose entries are read as compounds
        // (type 10).
        if (!tag.m_128425_(ITEMS, 9)) return;
        ListTag remaining = new ListTag();
        for (Tag raw : tag.m_128437_(ITEMS, 10)) {
            ItemStack item = ItemStack.m_41712_((CompoundTag) raw);
            if (item.m_41619_()) continue;
            // Player insertion shrinks the stack in place, while NPC insertion returns the
            // leftover. Either way, a non-empty remainder is requeued, and an empty queue removes
            // the key.
            if (entity instanceof ServerPlayer player) {
                player.m_150109_().m_36054_(item);
            } else if (entity instanceof WanderingCultivatorEntity npc) {
                item = npc.m_35311_().m_19173_(item);
            }
            if (!item.m_41619_()) remaining.add(item.m_41739_(new CompoundTag()));
        }
        if (remaining.isEmpty()) tag.m_128473_(ITEMS);
        else tag.m_128365_(ITEMS, remaining);
        // Marks the player inventory as changed and pushes the open menu's contents to the client.
        if (entity instanceof ServerPlayer player) {
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        }
    }
}
