/*
 * Creates and drives Tianji NPCs on top of the wandering cultivator entity: role 1 is a disciple
 * stocked once with slips, and role 2 is an envoy that carries a recipient's queued deliveries.
 * tryDelivery reads the recipient's inbox tag from the server-wide saved data, spawns an envoy
 * near the recipient, and records the envoy's UUID, a Seen tick and the current page in that
 * inbox. EnvoyGoal then runs on the envoy every tick. It checks that the inbox still names this
 * envoy, walks to the recipient, mirrors the page into the NPC's own state and hands items over
 * while in contact. Both sides read and write the inbox's Seen, Retry, Page, PageId and
 * PageStarted keys, all timed in overworld game ticks.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.RegistryObject;

/** Spawning and behaviour of Tianji NPCs: disciples (role 1) and delivery envoys (role 2). */
public final class TianjiNpc {

    private TianjiNpc() {}

    /**
     * Null-safe. An NPC whose state has no Role reads as 0, so it is not an envoy.
     */
    public static boolean isEnvoy(WanderingCultivatorEntity npc) {
        return npc != null && npc.tianjiState().m_128451_("Role") == 2;
    }

    /**
     * The Stocked flag makes this run once per NPC: a repeat call returns before role, morality or
     * inventory change, so slips are never added twice.
     */
    public static void disciple(WanderingCultivatorEntity npc) {
        CompoundTag state = npc.tianjiState();
        if (state.m_128471_("Stocked")) return;
        state.m_128405_("Role", 1);
        npc.setMorality(0);
        npc.setTianjiState(state);
        // The role is saved before the inventory is extended and filled. regenerateOffers runs
        // last, after every slip is in the inventory and Stocked is saved.
        npc.extendTianjiInventory();
        for (RegistryObject<Item> slip : TianjiContent.SLIPS.values()) {
            npc.m_35311_().m_19173_(new ItemStack(slip.get()));
        }
        state.m_128379_("Stocked", true);
        npc.setTianjiState(state);
        npc.regenerateOffers();
    }

    public static WanderingCultivatorEntity spawn(ServerLevel level, LivingEntity target, int role) {
        // Makes up to 12 placement tries, each at a random angle and a radius of 2 + attempt
        // blocks, truncated to int. Attempt 0 at angle 0 gives offset (2, 0, 0); the last attempt
        // reaches 13 blocks.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            BlockPos column = target.m_20183_().m_7918_(
                    (int) (Math.cos(angle) * (2 + attempt)), 0,
                    (int) (Math.sin(angle) * (2 + attempt)));
            if (!ChunkResidency.isResident(level, column)) continue;
            // Starts from the surface height of the column, ignoring leaves.
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // If the surface is far above or below the target, try the target's own height instead.
            if (Math.abs(pos.m_123342_() - target.m_20186_()) > 8.0) {
                pos = column.m_175288_(target.m_20183_().m_123342_());
            }
            // The chosen position must itself be in a resident chunk, and the block under it must
            // be solid.
            if (!ChunkResidency.isResident(level, pos) || !level.m_8055_(pos.m_7495_()).m_280296_()) {
                continue;
            }
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            // A null from the entity factory ends every remaining try at once; the other failures
            // only skip to the next attempt.
            if (npc == null) return null;
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
            // Skips the spot if the new entity would be obstructed or its box touches liquid.
            if (!level.m_45786_(npc) || level.m_46855_(npc.m_20191_())) continue;

            CompoundTag spawn = new CompoundTag();
            // Tianji NPCs are always spawned as humans.
            spawn.m_128359_("forcedRaceId", "human");
            npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, spawn);
            // A fresh state tag replaces any Tianji state the entity got during spawn
            // finalisation, so only Role, Born and Recipient are set here.
            CompoundTag state = new CompoundTag();
            state.m_128405_("Role", role);
            state.m_128356_("Born", level.m_7654_().m_129783_().m_46467_());
            // Only envoys store a recipient. EnvoyGoal discards an envoy that has none.
            if (role == 2) state.m_128362_("Recipient", target.m_20148_());
            npc.setMorality(0);
            npc.setTianjiState(state);
            // The new state has no Stocked flag, so a role 1 NPC is always stocked here.
            if (role == 1) disciple(npc);
            npc.equipFactionUniform(com.teldavo.cultivation.cultivation.equipment.EquipmentSet.TIANJI,
                    NpcEquipmentRules.rollNaturalQualityTier(npc.getRealm(), level.f_46441_));
            // If adding the entity to the level fails, the loop moves on to the next attempt after
            // releasing its reservations.
            if (level.m_7967_(npc)) return npc;
            // The entity was not added; release the name reservations made for it.
            CultivatorNameSavedData.get(level).releaseProvisionalReservations(
                    level.m_7654_(), CultivatorNameSavedData.reservationKeysSnapshot(npc));
        }
        // Reached after 12 failed attempts.
        return null;
    }

    /** Spawns an envoy for the recipient's undelivered inbox unless one is already present or a retry is pending. */
    public static void tryDelivery(LivingEntity recipient) {
        if (!(recipient.m_9236_() instanceof ServerLevel level) || !recipient.m_6084_()) return;
        TianjiSavedData data = TianjiSavedData.get(level.m_7654_());
        CompoundTag inbox = data.deliveries().get(recipient.m_20148_());
        // Nothing happens without an inbox holding at least one compound entry under Items.
        if (inbox == null || inbox.m_128437_("Items", 10).isEmpty()) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        // If the envoy is loaded in this level, nothing happens. If it is loaded in another level,
        // it is discarded and replaced here. If it is unloaded and was seen within 400 ticks, the
        // call waits; once that window passes, a new envoy may be spawned.
        if (inbox.m_128403_("Envoy")) {
            Entity existing = loadedEnvoy(level.m_7654_(), inbox.m_128342_("Envoy"));
            if (existing != null && existing.m_9236_() == level) return;
            if (existing != null) {
                existing.m_146870_();
            } else if (now - inbox.m_128454_("Seen") < 400) {
                // The envoy was seen recently and may only be unloaded; give it time to return.
                return;
            }
        }
        // Retry is pushed 400 ticks ahead before spawning, so a failed spawn is throttled too. At
        // now = 1000, Retry becomes 1400, and calls until tick 1399 return here.
        if (now < inbox.m_128454_("Retry")) return;
        inbox.m_128356_("Retry", now + 400);
        data.changed();
        WanderingCultivatorEntity envoy = spawn(level, recipient, 2);
        if (envoy == null) return;
        inbox.m_128362_("Envoy", envoy.m_20148_());
        inbox.m_128356_("Seen", now);
        // A new page is built only when none exists or the current one has been emptied.
        // PageStarted is reset on every spawn, so each envoy gets a full visit window.
        if (!inbox.m_128403_("PageId") || TianjiRewards.pageEmpty(inbox)) nextPage(inbox, now);
        inbox.m_128356_("PageStarted", now);
        data.changed();
        // A new envoy starts out not offering.
        updateView(envoy, inbox, false, now);
    }

    private static Entity loadedEnvoy(net.minecraft.server.MinecraftServer server, UUID envoyId) {
        // Searches every server level, because the envoy may sit in a different level from the
        // recipient.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(envoyId);
            // Entities already marked as removed do not count.
            if (entity != null && !entity.m_213877_()) return entity;
        }
        return null;
    }

    /**
     * A random PageId marks each page change, and PageStarted restarts the visit clock for
     * EnvoyGoal.
     */
    private static void nextPage(CompoundTag inbox, long now) {
        inbox.m_128365_("Page", TianjiRewards.page(inbox));
        inbox.m_128362_("PageId", UUID.randomUUID());
        inbox.m_128356_("PageStarted", now);
    }

    private static void updateView(WanderingCultivatorEntity npc, CompoundTag inbox, boolean offering, long now) {
        CompoundTag state = npc.tianjiState();
        boolean was = state.m_128471_("Offering");
        state.m_128379_("Offering", offering);
        // OfferAt is stamped only on the switch from not offering to offering, so it keeps the
        // start of the current contact.
        if (offering && !was) state.m_128356_("OfferAt", now);
        state.m_128365_("Page", inbox.m_128437_("Page", 10).m_6426_());
        state.m_128362_("PageId", inbox.m_128342_("PageId"));
        // setTianjiState is called only when the rebuilt tag differs from the current state.
        if (!state.equals(npc.tianjiState())) npc.setTianjiState(state);
    }

    /** Contact within 2.5 blocks and an unobstructed eye ray through resident chunks. */
    private static boolean canOffer(WanderingCultivatorEntity envoy, LivingEntity recipient) {
        // Players use a plain squared distance of at most 6.25 (2.5 blocks) and a line-of-sight
        // check.
        if (recipient instanceof ServerPlayer) {
            return envoy.m_20280_(recipient) <= 6.25 && envoy.m_142582_(recipient);
        }
        net.minecraft.world.phys.AABB box = recipient.m_20191_();
        net.minecraft.world.phys.Vec3 feet = envoy.m_20182_();
        // Clamping the envoy's feet into the recipient's box gives the nearest point of that box.
        // With feet at x = 10 and a box spanning x 11 to 12, x becomes 11.
        double x = net.minecraft.util.Mth.m_14008_(feet.f_82479_, box.f_82288_, box.f_82291_);
        double y = net.minecraft.util.Mth.m_14008_(feet.f_82480_, box.f_82289_, box.f_82292_);
        double z = net.minecraft.util.Mth.m_14008_(feet.f_82481_, box.f_82290_, box.f_82293_);
        if (feet.m_82557_(new net.minecraft.world.phys.Vec3(x, y, z)) > 6.25) return false;
        net.minecraft.world.phys.Vec3 eye = envoy.m_146892_();
        // The ray runs from the envoy's eye to the contact point, taken at eye height clamped into
        // the box. The whole ray must lie in resident chunks, and the block clip must miss.
        net.minecraft.world.phys.Vec3 contact = new net.minecraft.world.phys.Vec3(
                x, net.minecraft.util.Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_), z);
        return ChunkResidency.isResident((ServerLevel) envoy.m_9236_(), recipient.m_20183_())
                && ChunkResidency.residentRayPrefixEnd((ServerLevel) envoy.m_9236_(), eye, contact)
                .equals(contact)
                && ChunkResidency.residentClip((ServerLevel) envoy.m_9236_(), eye, contact,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, envoy)
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Claims movement, look and jump while the NPC holds role 2, and asks to be ticked every game
     * tick.
     */
    public static final class EnvoyGoal extends Goal {
        /**
         * Squared distance, 96 blocks, past which the recipient counts as lost.
         */
        public static final double FAR_AWAY_DISTANCE_SQR = 96.0 * 96.0;
        private final WanderingCultivatorEntity npc;

        public EnvoyGoal(WanderingCultivatorEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            return npc.tianjiState().m_128451_("Role") == 2;
        }

        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            if (!(npc.m_9236_() instanceof ServerLevel level)) return;
            CompoundTag state = npc.tianjiState();
            if (!state.m_128403_("Recipient")) {
                npc.m_146870_();
                return;
            }
            TianjiSavedData data = TianjiSavedData.get(level.m_7654_());
            UUID recipientId = state.m_128342_("Recipient");
            CompoundTag inbox = data.deliveries().get(recipientId);
            long now = level.m_7654_().m_129783_().m_46467_();
            // The inbox is the single owner record. Any envoy it does not name, including a stale
            // or duplicate one, discards itself here.
            if (inbox == null || !inbox.m_128403_("Envoy")
                    || !inbox.m_128342_("Envoy").equals(npc.m_20148_())) {
                npc.m_146870_();
                return;
            }
            // Once leaving has started, it takes priority over all delivery behaviour.
            if (state.m_128441_("Leaving")) {
                leave(level, state, now);
                return;
            }
            Entity target = level.m_8791_(recipientId);
            if (!(target instanceof LivingEntity recipient) || !recipient.m_6084_()
                    || npc.m_20280_(recipient) > FAR_AWAY_DISTANCE_SQR) {
                npc.m_21573_().m_26573_();
                if (now - inbox.m_128454_("Seen") > 200) npc.m_146870_();
                return;
            }
            inbox.m_128356_("Seen", now);
            // Each page gets 6000 ticks. With PageStarted = 10000, the envoy leaves at tick 16000
            // and sets Retry to 256000, so tryDelivery sends no new envoy before then.
            if (now - inbox.m_128454_("PageStarted") >= 6000) {
                state.m_128356_("Leaving", now);
                state.m_128379_("Offering", false);
                npc.setTianjiState(state);
                // Start the cooldown before the next visit right away, while the envoy is still leaving.
                inbox.m_128356_("Retry", now + 240000);
                data.changed();
                return;
            }
            // Once the recipient has taken everything on the page, the next page is built. If that
            // page is empty, the envoy leaves without the long retry cooldown.
            if (TianjiRewards.pageEmpty(inbox)) {
                nextPage(inbox, now);
                data.changed();
                if (inbox.m_128437_("Page", 10).isEmpty()) {
                    state.m_128356_("Leaving", now);
                    state.m_128379_("Offering", false);
                    npc.setTianjiState(state);
                    return;
                }
            }
            // Clears any attack target so that facing and pathing stay on the recipient.
            npc.m_6710_(null);
            npc.m_21563_().m_24960_(recipient, 30, 30);
            boolean close = canOffer(npc, recipient);
            if (!close) {
                // Re-paths only every 10 ticks at speed 1.05, and stops as soon as contact holds.
                if (npc.f_19797_ % 10 == 0) npc.m_21573_().m_5624_(recipient, 1.05);
            } else {
                npc.m_21573_().m_26573_();
            }
            updateView(npc, inbox, close, now);
            // While in contact, hand items over once a second.
            if (close && npc.f_19797_ % 20 == 0) TianjiRewards.autoTake(data, recipient);
        }

        private void leave(ServerLevel level, CompoundTag state, long now) {
            if (npc.f_19797_ % 20 == 0) {
                // Every 20 ticks, head 8 blocks away from the recipient, horizontally only; with no
                // recipient in this level, keep heading along the current facing.
                Entity recipient = level.m_8791_(state.m_128342_("Recipient"));
                net.minecraft.world.phys.Vec3 direction = recipient != null
                        ? npc.m_20182_().m_82546_(recipient.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(8)
                        : npc.m_20154_().m_82490_(8);
                // The destination keeps the envoy's current height, and offsets are truncated to
                // whole blocks. No path is set into a chunk that is not resident.
                BlockPos dest = npc.m_20183_().m_7918_((int) direction.f_82479_, 0, (int) direction.f_82481_);
                if (ChunkResidency.isResident(level, dest)) npc.m_21573_().m_26519_(
                        dest.m_123341_(), dest.m_123342_(), dest.m_123343_(), 1.0);
            }
            // Despawn after 160 ticks of walking away.
            if (now - state.m_128454_("Leaving") > 160) npc.m_146870_();
        }
    }
}
