/*
 * Turns a commanding entity's spells into standing orders for nearby taotie and carries those
 * orders out each tick. A cast either opens the command screen or calls issue, which writes an
 * order compound under ORDER into every commandable taotie's persistent data. The per-taotie tick
 * then reads that compound to pick an anchor and a target, to regroup on a ring, or to feed the
 * issuer. An ownership UUID stored under OWNER at birth limits which issuer may command a taotie.
 * The king-feeding handshake is shared through keys in the king's own persistent data.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TaotieCommandOpenPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class TaotieOrders {
    public static final String OWNER = "TaotieOwner158", ORDER = "TaotieOrder158";

    /**
     * Returns null for a taotie born without an owner, which canCommand treats as open to any
     * commander.
     */
    public static UUID owner(TaotieEntity t) {
        CompoundTag tag = t.getPersistentData();
        return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static boolean canCommand(LivingEntity king, TaotieEntity t) {
        // A taotie that is itself a king, or the commander itself, can never be ordered.
        return t != king && t.m_6084_() && !TaotieArts.king(t) && (owner(t) == null || owner(t).equals(king.m_20148_()));
    }

    public static long progress(LivingEntity e) { return BeastArtResources.progress(e); }

    private static long spend(LivingEntity e, long needed) { return BeastArtResources.spend(e, needed); }

    /**
     * Costs one eighth of progress, rounded up, with a floor of 125: progress 2000 gives 1 +
     * 1999/8 = 250, while progress 100 gives 13 and is raised to 125, which then exceeds progress
     * and fails the check in birth.
     */
    public static long birthCost(long progress) {
        return Math.max(125L, progress <= 0L ? 0L : 1L + (progress - 1L) / 8L);
    }

    public static boolean birth(LivingEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel level)
                || !BeastDivineAccess.learned(e, Spell.TAOTIE_BIRTH) || progress(e) <= 0L) return false;
        long cost = birthCost(progress(e));
        if (progress(e) < cost) return false;
        // Refuses once 64 or more taotie that pass the given predicate are in the box grown by 100
        // around the parent.
        if (level.m_6443_(TaotieEntity.class, e.m_20191_().m_82400_(100),
                LivingEntity::m_6084_).size() >= 64) return false;
        // Try 16 spots on a ring of radius 5 around the parent
        for (int i = 0; i < 16; i++) {
            // Sixteen steps of pi/8 go once round the circle; i = 4 gives pi/2, so the offset
            // rounds to (5, 0, 0).
            double angle = i * Math.PI / 8.0;
            BlockPos pos = e.m_20183_().m_7918_((int) Math.round(Math.sin(angle) * 5.0), 0,
                    (int) Math.round(Math.cos(angle) * 5.0));
            if (!ChunkResidency.isHaloResident(level, pos, 3)
                    || !level.m_8055_(pos.m_7495_()).m_280296_()) continue;
            TaotieEntity child = ModEntities.TAOTIE.get().m_20615_(level);
            if (child == null) return false;
            child.m_7678_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5, e.m_146908_(), 0);
            child.initializeRealm(Realm.MORTAL);
            // A spot that fails placement or the world border check moves on to the next angle
            // rather than ending the attempt.
            if (!level.m_45786_(child) || !level.m_6857_().m_61935_(child.m_20191_())) continue;
            child.getPersistentData().m_128362_(OWNER, e.m_20148_());
            child.m_21530_();
            if (!level.m_7967_(child)) return false;
            // Progress is taken only after the child is in the world; if less than the full cost
            // comes back, the child is removed and the birth counts as failed.
            if (spend(e, cost) != cost) {
                child.m_146870_();
                return false;
            }
            if (e instanceof ServerPlayer player) CapabilityEvents.syncToClient(player);
            return true;
        }
        return false;
    }

    public static boolean cast(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            CultivationData data = CultivationCapability.get(serverPlayer).orElse(null);
            if (data == null) return false;
            // No mode chosen yet, or sneaking: open the command screen instead
            if (data.taotie.mode() < 0 || player.m_6144_()) {
                // Stores a deadline 1200 ticks past the current game time next to the screen
                // request.
                serverPlayer.getPersistentData().m_128356_("TaotieOrderWindow158",
                        serverPlayer.m_9236_().m_46467_() + 1200L);
                ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new TaotieCommandOpenPacket(data.taotie.mode()));
                return true;
            }
            int mode = data.taotie.mode();
            Aim aim = aim(serverPlayer);
            // Modes 0 and 1 need a looked-at point or entity; the other modes fall back to the
            // caster's position.
            if ((mode == 0 || mode == 1) && aim == null) return false;
            Vec3 point = aim == null ? serverPlayer.m_20182_() : aim.point();
            LivingEntity target = aim == null ? null : aim.target();
            // Mode 0 refuses a target for which TaotieFeeding.applies is true.
            if (mode == 0 && target != null && TaotieFeeding.applies(target)) return false;
            if ((mode == 0 || mode == 1)
                    && !ChunkResidency.isResident(serverPlayer.m_284548_(), BlockPos.m_274446_(point))) return false;
            int changed = issue(serverPlayer, mode, point, target);
            serverPlayer.m_5661_(Component.m_237110_("taotie.teldavo_cultivation.ordered", changed), true);
            return changed > 0;
        }
        // Non-player casters have no screen: a mob with a target orders mode 0 against it, and
        // otherwise orders mode 2 at its own position.
        LivingEntity target = player instanceof Mob mob ? mob.m_5448_() : null;
        return issue(player, target == null ? 2 : 0, target == null ? player.m_20182_() : target.m_20182_(), target) > 0;
    }

    public static int issue(LivingEntity player, int mode, Vec3 point, LivingEntity target) {
        // Returns 0 outside a server level, without the command spell, or for a mode outside 0..5.
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !BeastDivineAccess.learned(player, Spell.TAOTIE_COMMAND) || mode < 0 || mode > 5) return 0;
        int changed = 0;
        for (TaotieEntity t : level.m_6443_(TaotieEntity.class, player.m_20191_().m_82400_(100),
                taotie -> canCommand(player, taotie) && taotie.m_20280_(player) <= 10000)) {
            if (mode == 5) {
                // Mode 5 removes the order entirely, after which tick returns false for this
                // taotie.
                t.getPersistentData().m_128473_(ORDER);
                t.m_6710_(null);
            } else {
                CompoundTag order = new CompoundTag();
                order.m_128362_("Issuer", player.m_20148_());
                order.m_128405_("Mode", mode);
                // Modes 2 and up store the issuer's position; the point is packed into one long
                // and unpacked again in tick.
                order.m_128356_("Point", BlockPos.m_274446_(mode >= 2 ? player.m_20182_() : point).m_121878_());
                if (target != null && (mode == 0 || mode == 1)) order.m_128362_("Target", target.m_20148_());
                t.getPersistentData().m_128365_(ORDER, order);
                t.m_6710_(null);
            }
            changed++;
        }
        return changed;
    }

    public static void sovereignTick(TaotieEntity king) {
        // Acts only on ticks that are multiples of 200 and only for a king that knows the command
        // spell.
        if (!BeastDivineAccess.learned(king, Spell.TAOTIE_COMMAND) || king.f_19797_ % 200 != 0) return;
        LivingEntity target = king.m_5448_();
        int mode = target == null ? 2 : 0;
        if (issue(king, mode, target == null ? king.m_20182_() : target.m_20182_(), target) > 0) {
            WorldRealmPressure.successfulCast(king);
        }
        // Every sixth command tick (multiples of 1200) a king with progress also tries a birth,
        // but only while fewer than 8 taotie owned by it are in the box grown by 100.
        if (king.f_19797_ % 1200 == 0 && progress(king) > 0
                && king.m_9236_().m_6443_(TaotieEntity.class, king.m_20191_().m_82400_(100),
                taotie -> king.m_20148_().equals(owner(taotie))).size() < 8 && birth(king)) {
            WorldRealmPressure.successfulCast(king);
        }
    }

    public record Aim(Vec3 point, LivingEntity target) {}

    /**
     * Casts a 96-block ray from the eye and stops it at the first block collider, ignoring fluids;
     * an entity is chosen only if its box, grown by 0.4, meets the ray closer than that block or
     * ray end.
     */
    public static Aim aim(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(96.0));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 point = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
        LivingEntity target = null;
        double nearest = eye.m_82557_(point);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                entity -> entity != player && entity.m_6084_())) {
            Optional<Vec3> ray = candidate.m_20191_().m_82400_(.4).m_82371_(eye, end);
            if (ray.isPresent() && eye.m_82557_(ray.get()) < nearest) {
                nearest = eye.m_82557_(ray.get());
                target = candidate;
                // A hit entity replaces the block point with the entity's own position, so orders
                // aim at where it stands.
                point = candidate.m_20182_();
            }
        }
        // Returns null only when the ray hit neither a block nor an entity.
        return target == null && hit.m_6662_() == HitResult.Type.MISS ? null : new Aim(point, target);
    }

    public static boolean ordered(TaotieEntity taotie) {
        return taotie.getPersistentData().m_128425_(ORDER, 10);
    }

    /**
     * Returns false when there is no order with an issuer, or when the order is dropped; true
     * means the order handled this tick.
     */
    public static boolean tick(TaotieEntity taotie) {
        CompoundTag order = taotie.getPersistentData().m_128469_(ORDER);
        if (!order.m_128403_("Issuer")) return false;
        ServerLevel level = (ServerLevel) taotie.m_9236_();
        net.minecraft.world.entity.Entity rawPlayer = level.m_8791_(order.m_128342_("Issuer"));
        // An issuer that cannot be found in this level, or is not alive, leaves the order in
        // place; the taotie only drops its target and stops moving until the issuer is back.
        if (!(rawPlayer instanceof LivingEntity player) || !player.m_6084_()) {
            taotie.m_6710_(null);
            taotie.m_21573_().m_26573_();
            return true;
        }
        if (!BeastDivineAccess.learned(player, Spell.TAOTIE_COMMAND)
                || owner(taotie) != null && !owner(taotie).equals(player.m_20148_())) {
            taotie.getPersistentData().m_128473_(ORDER);
            return false;
        }
        int mode = order.m_128451_("Mode");
        net.minecraft.world.entity.Entity rawTarget = order.m_128403_("Target")
                ? level.m_8791_(order.m_128342_("Target")) : null;
        // Modes 2 and 3 follow the issuer; other modes follow a living stored target or else the
        // stored point.
        Vec3 anchor = mode == 2 || mode == 3 ? player.m_20182_()
                : rawTarget != null && rawTarget.m_6084_() ? rawTarget.m_20182_()
                : Vec3.m_82539_(BlockPos.m_122022_(order.m_128454_("Point")));
        if (mode == 0 && rawTarget instanceof LivingEntity target && taotie.isValidThreat(target)) {
            taotie.m_6710_(target);
            return true;
        }
        LivingEntity current = taotie.m_5448_();
        // Drops a target that is no longer valid, is the very entity mode 1 defends, is over 32
        // blocks from the anchor, or while the taotie itself is over 40 blocks from the anchor.
        if (current != null && (!taotie.isValidThreat(current)
                || mode == 1 && current == rawTarget
                || current.m_20238_(anchor) > 32 * 32.0
                || taotie.m_20238_(anchor) > 40 * 40.0)) taotie.m_6710_(null);
        // Mode 4 never picks new targets; other modes search 24 blocks around the anchor, never
        // choosing the issuer.
        if (taotie.m_5448_() == null && mode != 4) {
            List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                    new AABB(anchor, anchor).m_82400_(24),
                    entity -> taotie.isValidThreat(entity)
                            && !entity.m_20148_().equals(player.m_20148_())
                            && (mode != 1 || entity != rawTarget)
                            && (mode == 0 || hostileToKing(entity, player)
                            || mode == 1 && rawTarget instanceof LivingEntity defended && hostileToKing(entity, defended)));
            // Takes the candidate nearest to the taotie.
            candidates.stream().min(Comparator.comparingDouble(taotie::m_20280_)).ifPresent(taotie::m_6710_);
        }
        // Mode 2 with nothing to fight switches to feeding the issuer.
        if (mode == 2 && taotie.m_5448_() == null) {
            feed(taotie, player);
            return true;
        }
        if (taotie.m_5448_() == null) {
            // Spread idle taotie over 12 slots on a ring around the anchor
            double slot = taotie.m_19879_() % 12 * Math.PI / 6.0;
            Vec3 slotTarget = anchor.m_82520_(Math.cos(slot) * 6.0, 0.0, Math.sin(slot) * 6.0);
            // Within 3 blocks (squared 9) of its slot it stops instead of repathing.
            if (taotie.m_20238_(slotTarget) > 9.0) move(taotie, slotTarget); else taotie.m_21573_().m_26573_();
        }
        return true;
    }

    /**
     * An entity counts as hostile if it is a mob targeting the king or an entity
     * TaotieFeeding.applies to, or if it is one of the two entities the king recorded in the last
     * 200 ticks.
     */
    private static boolean hostileToKing(LivingEntity entity, LivingEntity king) {
        return entity instanceof Mob mob && mob.m_5448_() != null && (mob.m_5448_() == king
                        || TaotieFeeding.applies(mob.m_5448_()))
                || king.m_21188_() == entity && king.f_19797_ - king.m_21213_() < 200
                || king.m_21214_() == entity && king.f_19797_ - king.m_21215_() < 200;
    }

    public static void move(TaotieEntity taotie, Vec3 target) {
        Vec3 step = target.m_82546_(taotie.m_20182_());
        // Moves at most 10 blocks toward the target per call, so long trips are made in short
        // legs.
        Vec3 local = taotie.m_20182_().m_82549_(step.m_82541_().m_82490_(Math.min(10.0, taotie.m_20182_().m_82554_(target))));
        // A leg whose end is not halo-resident within 3 is skipped, leaving the taotie where it
        // is.
        if (ChunkResidency.isHaloResident((ServerLevel) taotie.m_9236_(), BlockPos.m_274446_(local), 3)) {
            taotie.m_21573_().m_26519_(local.f_82479_, local.f_82480_, local.f_82481_, 1.1);
        }
    }

    private static void feed(TaotieEntity taotie, LivingEntity king) {
        taotie.m_6710_(null);
        CompoundTag kingData = king.getPersistentData();
        long now = king.m_9236_().m_46467_();
        // A taotie with no progress, or still inside its 120-tick turn cooldown, circles the king
        // at radius 7 using its entity id as the angle in radians.
        if (progress(taotie) <= 0
                || taotie.getPersistentData().m_128454_("TaotieFeedTurn158") > now) {
            double slot = taotie.m_19879_(); move(taotie, king.m_20182_().m_82520_(
                    Math.sin(slot) * 7.0, 0.0, Math.cos(slot) * 7.0)); return;
        }
        // Only one feeder at a time; the claim expires after 200 ticks
        if (!kingData.m_128403_("TaotieFeeder158")
                || kingData.m_128454_("TaotieFeedLease158") < now) {
            kingData.m_128362_("TaotieFeeder158", taotie.m_20148_());
            kingData.m_128356_("TaotieFeedLease158", now + 200L);
        }
        // Any taotie that does not hold the claim waits on the circle.
        if (!kingData.m_128342_("TaotieFeeder158").equals(taotie.m_20148_())) {
            double angle = taotie.m_19879_(); Vec3 slot = king.m_20182_().m_82520_(
                    Math.sin(angle) * 7.0, 0.0, Math.cos(angle) * 7.0); move(taotie, slot); return;
        }
        // The holder must come within 4 blocks (squared 16) before it can feed.
        if (taotie.m_20280_(king) > 16.0) {
            move(taotie, king.m_20182_());
            return;
        }
        // Between feeds the king enforces a 40-tick gap; the holder keeps its claim while waiting.
        if (kingData.m_128454_("TaotieFeedNext158") > now) return;
        // Offers up to 100 progress; the taotie loses only what the king admitted, so a taotie
        // with 250 loses 100 if all is accepted.
        long admitted = BeastArtResources.gain(king, Math.min(100L, progress(taotie)));
        if (admitted > 0L) {
            spend(taotie, admitted);
            taotie.setTrack(7);
            king.m_9236_().m_5594_(null, taotie.m_20183_(), SoundEvents.f_11912_,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        taotie.getPersistentData().m_128356_("TaotieFeedTurn158", now + 120L);
        kingData.m_128356_("TaotieFeedNext158", now + 40L);
        // Releasing the claim after each feed lets another taotie take the next turn.
        kingData.m_128473_("TaotieFeeder158");
    }

}
