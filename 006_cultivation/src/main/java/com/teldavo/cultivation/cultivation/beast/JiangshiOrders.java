/*
 * Saved data holding the latest order for each owner, keyed by player UUID and kept in overworld
 * storage, so every dimension reads the same table. `issue` writes an order from a player's
 * command and interrupts that player's bodies. `tick`, run for each body, turns the order into a
 * target or a movement goal, and `validTarget` filters candidate targets against the same order.
 * Modes range from 0 to 5: 3 holds still, 5 leaves the body alone, 1 and 2 work around an aimed
 * point or entity, and 0 and 4 stay near the owner.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class JiangshiOrders extends SavedData {
    public static final String OWNER = "JiangshiOwner173";
    public static final String PAPER = "JiangshiPaper173";
    public static final String SEAL = "JiangshiSealed173";
    private final Map<UUID, CompoundTag> orders = new HashMap<>();
    /**
     * The data is always taken from the overworld's storage, whatever level is passed in, and is
     * created empty on first use.
     */
    public static JiangshiOrders get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(JiangshiOrders::load, JiangshiOrders::new, "teldavo_jiangshi_orders173");
    }
    private static JiangshiOrders load(CompoundTag tag) {
        JiangshiOrders orders = new JiangshiOrders();
        // Keys that do not parse as UUIDs are skipped silently.
        for (String key : tag.m_128431_()) {
            try {
                orders.orders.put(UUID.fromString(key), tag.m_128469_(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return orders;
    }
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes a copy of each order, so later changes to the live map do not alter the written
        // tag.
        orders.forEach((id, value) -> tag.m_128365_(id.toString(), value.m_6426_()));
        return tag;
    }
    public static UUID owner(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(OWNER) ? data.m_128342_(OWNER) : null;
    }
    public static boolean controlled(Entity entity) {
        return owner(entity) != null || entity.getPersistentData().m_128471_(SEAL);
    }
    public static CompoundTag order(Entity entity) {
        // Returns an empty tag, which reads as mode 0, on a client level, for an unowned body, or
        // when the owner never issued an order.
        if (!(entity.m_9236_() instanceof ServerLevel level) || owner(entity) == null) return new CompoundTag();
        return get(level).orders.getOrDefault(owner(entity), new CompoundTag());
    }
    public static boolean issue(ServerPlayer player, int mode) {
        if (mode < 0 || mode > 5) return false;
        // Modes 1 and 2 need an aimed point or target.
        MowuOrders.Aim aim = mode == 1 || mode == 2 ? MowuOrders.aim(player) : null;
        if ((mode == 1 || mode == 2) && aim == null) return false;
        CompoundTag order = new CompoundTag();
        order.m_128405_("Mode", mode);
        order.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        // Point is the aimed point, or the player's own position, packed as a block position into
        // a long.
        order.m_128356_("Point", BlockPos.m_274446_(aim == null ? player.m_20182_() : aim.point()).m_121878_());
        if (aim != null && aim.target() != null) order.m_128362_("Target", aim.target().m_20148_());
        // Revision stores the game time at which the order was issued.
        order.m_128356_("Revision", player.m_9236_().m_46467_());
        JiangshiOrders data = get(player.m_284548_());
        data.orders.put(player.m_20148_(), order); data.m_77762_();
        // Scans every loaded entity in all levels. It stops arts, targeting and pathing for each
        // of this owner's bodies, so the new order decides their next move.
        for (ServerLevel level : player.f_8924_.m_129785_()) for (Entity entity : level.m_8583_()) {
            if (entity instanceof JiangshiEntity body && player.m_20148_().equals(owner(body))) {
                JiangshiArts.stop(body, true); body.m_6710_(null); body.m_21573_().m_26573_();
            }
        }
        return true;
    }
    public static boolean validTarget(JiangshiEntity body, LivingEntity target) {
        if (target == null || target == body || !target.m_6084_()) return false;
        if (target instanceof Player live && (live.m_7500_() || live.m_5833_())) return false;
        CompoundTag order = order(body);
        // In mode 1 the aimed target is accepted without the living-food test.
        boolean explicit = order.m_128451_("Mode") == 1 && order.m_128403_("Target")
                && order.m_128342_("Target").equals(target.m_20148_());
        if (explicit) return true;
        if (!JiangshiArts.livingFood(target)) return false;
        // Outside mode 5, an owned body never picks its own owner as a target.
        return owner(body) == null || order.m_128451_("Mode") == 5 || !owner(body).equals(target.m_20148_());
    }
    /**
     * Returns false without changing anything when the body is unowned or in mode 5. Otherwise it
     * returns true after setting or clearing the target and pathing. A sealed body is frozen
     * before ownership is even checked.
     */
    public static boolean tick(JiangshiEntity body) {
        if (body.getPersistentData().m_128471_(SEAL)) {
            body.m_6710_(null); body.m_21573_().m_26573_(); body.m_20256_(Vec3.f_82478_);
            return true;
        }
        UUID owner = owner(body); if (owner == null) return false;
        CompoundTag order = order(body); int mode = order.m_128451_("Mode");
        if (mode == 5) return false;
        ServerLevel level = (ServerLevel) body.m_9236_();
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        // An owner who is offline, dead or in another dimension leaves the body standing idle.
        if (player == null || player.m_9236_() != level || !player.m_6084_()) {
            body.m_6710_(null); body.m_21573_().m_26573_(); return true;
        }
        if (mode == 3) { body.m_6710_(null); body.m_21573_().m_26573_(); body.m_20256_(Vec3.f_82478_); return true; }
        Entity target = order.m_128403_("Target") ? level.m_8791_(order.m_128342_("Target")) : null;
        // Modes 1 and 2 anchor on the ordered target if it is loaded, otherwise on the centre of
        // the stored block. All other modes anchor on the owner.
        Vec3 anchor = mode == 1 || mode == 2 ? target != null ? target.m_20182_()
                : Vec3.m_82539_(BlockPos.m_122022_(order.m_128454_("Point"))) : player.m_20182_();
        if ((mode == 1 || mode == 2) && !order.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
            body.m_6710_(null); body.m_21573_().m_26573_(); return true;
        }
        if (mode == 1 && target instanceof LivingEntity live && body.isValidThreat(live)) {
            body.m_6710_(live); return true;
        }
        LivingEntity enemy = body.m_5448_();
        // Drops the current enemy if it is no longer a valid threat or is more than 24 blocks from
        // the anchor (squared 576). In mode 2 it also drops the enemy when it is the ordered
        // target, which is guarded, not attacked.
        if (enemy != null && (!body.isValidThreat(enemy) || enemy.m_20238_(anchor) > 576 || (enemy == target && mode == 2))) body.m_6710_(null);
        // Prefer whoever recently hurt or was hurt by the owner, then nearby foes around the anchor.
        if (body.m_5448_() == null) {
            // Recent means within 200 ticks of the owner's own tick count.
            if (player.m_21188_() != null && player.f_19797_ - player.m_21213_() < 200 && body.isValidThreat(player.m_21188_())) body.m_6710_(player.m_21188_());
            else if (player.m_21214_() != null && player.f_19797_ - player.m_21215_() < 200 && body.isValidThreat(player.m_21214_())) body.m_6710_(player.m_21214_());
            else if (mode != 0) level.m_6443_(LivingEntity.class, new AABB(anchor, anchor).m_82400_(16), foe -> foe != target && body.isValidThreat(foe) && (mode == 1 || foe instanceof Mob mob && mob.m_5448_() != null && (mob.m_5448_() == player || mob.m_5448_() == target || mob.m_5448_() == body))).stream().min(Comparator.comparingDouble(body::m_20280_)).ifPresent(body::m_6710_);
        }
        // With no target, the body walks back once it is more than 3 blocks from the anchor
        // (squared 9).
        if (body.m_5448_() == null && body.m_20238_(anchor) > 9) move(body, anchor);
        return true;
    }
    public static void move(JiangshiEntity body, Vec3 pos) {
        // Pathing starts only when the destination chunk passes the residency check with radius 2.
        // Otherwise the body simply stays put.
        if (ChunkResidency.isHaloResident((ServerLevel) body.m_9236_(), BlockPos.m_274446_(pos), 2))
            body.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 1);
    }
}
