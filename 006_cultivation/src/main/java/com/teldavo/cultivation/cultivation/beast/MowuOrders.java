/*
 * Commands Mowu entities through an order compound kept in each Mowu's persistent data, next to an
 * optional owner UUID. cast is the entry point: a non-player issues orders straight at its current
 * target, while a player either gets a command screen sent over the network or issues the mode
 * saved in its cultivation data at the spot aim finds. issue writes the order onto each
 * commandable Mowu within 100 blocks. tick, called for a single Mowu, rereads that order, drops it
 * once the issuer can no longer command, picks threats around an anchor, and otherwise walks the
 * Mowu to a ring slot through move. isProtected reports which entities the order shields.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.MowuCommandOpenPacket;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class MowuOrders {
    /**
     * Keys under which the order compound and the owner UUID live in each Mowu's persistent data.
     */
    public static final String ORDER = "MowuOrder171", OWNER = "MowuOwner171";

    /**
     * Protects the owner, the issuer of the current order, and, only in guard mode 1, the named
     * target. When no order is stored, the order lookups find nothing.
     */
    public static boolean isProtected(MowuEntity m, LivingEntity e) {
        UUID owner = owner(m); CompoundTag o = m.getPersistentData().m_128469_(ORDER);
        return owner != null && owner.equals(e.m_20148_())
            || o.m_128403_("Issuer") && o.m_128342_("Issuer").equals(e.m_20148_())
            || o.m_128451_("Mode") == 1 && o.m_128403_("Target") && o.m_128342_("Target").equals(e.m_20148_());
    }
    public static UUID owner(MowuEntity m) { CompoundTag t = m.getPersistentData(); return t.m_128403_(OWNER) ? t.m_128342_(OWNER) : null; }
    /**
     * An unowned Mowu answers to any source; an owned one answers only to its owner. It never
     * answers to itself.
     */
    public static boolean canCommand(LivingEntity source, MowuEntity m) {
        return m != source && m.m_6084_() && (owner(m) == null || owner(m).equals(source.m_20148_()));
    }

    /** 潜行或尚未选定模式时打开指令界面；否则服务端按当前准星下达命令。 */
    public static boolean cast(LivingEntity user) {
        // A non-player with an attack target orders a kill (mode 0) on it; otherwise it orders
        // mode 2 around itself. The result is true only when at least one Mowu took the order.
        if (!(user instanceof ServerPlayer player)) {
            LivingEntity target = user instanceof Mob mob ? mob.m_5448_() : null;
            return issue(user, target == null ? 2 : 0, target == null ? user.m_20182_() : target.m_20182_(), target) > 0;
        }
        CultivationData d = CultivationCapability.get(player).orElse(null);
        if (d == null) return false;
        // A negative stored mode means none has been chosen yet. Sneaking always falls through to
        // opening the screen.
        if (d.mowu.mode() >= 0 && !player.m_6144_()) {
            int mode = d.mowu.mode(); Aim aim = aim(player);
            // Kill and guard orders need something under the crosshair, either a block or an
            // entity.
            if ((mode == 0 || mode == 1) && aim == null) return false;
            Vec3 point = aim == null ? player.m_20182_() : aim.point();
            LivingEntity target = aim == null ? null : aim.target();
            // A kill order is refused when the aimed target is one MowuRules applies to.
            if (mode == 0 && target != null && MowuRules.applies(target)) return false;
            // Modes 2 and above ignore `point`; the others may only aim into resident chunks.
            if ((mode == 0 || mode == 1) && !ChunkResidency.isResident(
                player.m_284548_(), BlockPos.m_274446_(point))) return false;
            int count = issue(player, mode, point, target);
            // The count is shown to the player even when it is 0.
            player.m_5661_(Component.m_237110_("mowu.teldavo_cultivation.ordered", count), true);
            return count > 0;
        }
        // Stores the current game time plus 1200 under MowuOrderWindow171 before the screen is
        // opened, with the current mode as its initial selection.
        player.getPersistentData().m_128356_("MowuOrderWindow171", player.m_9236_().m_46467_() + 24 * 50);
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new MowuCommandOpenPacket(d.mowu.mode()));
        return true;
    }

    /** 0击杀点名目标,1守护点名目标,2、3以使用者为中心,
     * 4驻守下令时的位置且不主动索敌,5取消命令。 */
    public static int issue(LivingEntity source, int mode, Vec3 point, LivingEntity target) {
        // Returns 0 off the server, when the source has not learned MOWU_COMMAND, or when the mode
        // falls outside 0 to 5.
        if (!(source.m_9236_() instanceof ServerLevel level) || !BeastDivineAccess.learned(source, Spell.MOWU_COMMAND) || mode < 0 || mode > 5) return 0;
        int count = 0;
        // The box inflated by 100 is then narrowed by squared distance 10000, so only Mowu within
        // a 100-block radius that the source can command are reached.
        for (MowuEntity m : level.m_6443_(MowuEntity.class, source.m_20191_().m_82400_(100), m -> canCommand(source, m) && m.m_20280_(source) <= 10000)) {
            // Mode 5 removes the order, clears the current target and still counts the Mowu.
            if (mode == 5) { m.getPersistentData().m_128473_(ORDER); m.m_6710_(null); count++; continue; }
            CompoundTag order = new CompoundTag(); order.m_128362_("Issuer", source.m_20148_());
            // Modes 2 to 5 store the issuer's own position instead of the aimed point, packed into
            // a long block position.
            order.m_128405_("Mode", mode); order.m_128356_("Point", BlockPos.m_274446_(mode >= 2 ? source.m_20182_() : point).m_121878_());
            if ((mode == 0 || mode == 1) && target != null) order.m_128362_("Target", target.m_20148_());
            // Any previous order is replaced, and the target is cleared so that tick picks a fresh
            // one.
            m.getPersistentData().m_128365_(ORDER, order); m.m_6710_(null); count++;
        }
        return count;
    }

    public record Aim(Vec3 point, LivingEntity target) {}
    public static Aim aim(Player player) {
        // Casts a 96-block ray from the eyes along the look direction.
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(96));
        // On the server, only clip through resident chunks.
        BlockHitResult block = player.m_9236_() instanceof ServerLevel level
            ? ChunkResidency.residentClip(level,
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
            : player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // best starts at the squared distance to the block hit, so an entity wins only if its box,
        // inflated by 0.4, is crossed closer than that block. The aim point then moves to the
        // entity's position.
        Vec3 point = block.m_82450_(); LivingEntity target = null; double best = eye.m_82557_(point);
        for (LivingEntity c : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1),
            e -> e != player && e.m_6084_())) {
            Optional<Vec3> h = c.m_20191_().m_82400_(.4).m_82371_(eye, end);
            if (h.isPresent() && eye.m_82557_(h.get()) < best) { best = eye.m_82557_(h.get()); target = c; point = c.m_20182_(); }
        }
        // Returns null only when no entity was crossed and the ray hit no block. A block miss
        // still yields the ray's end point when an entity was found.
        return target == null && block.m_6662_() == HitResult.Type.MISS ? null : new Aim(point, target);
    }

    /**
     * Tag type 10 is a compound, so this is true only when an order compound is stored.
     */
    public static boolean ordered(MowuEntity m) { return m.getPersistentData().m_128425_(ORDER, 10); }
    public static boolean tick(MowuEntity m) {
        // Returns false when there is no order, and true when this method has steered the Mowu
        // this tick.
        CompoundTag o = m.getPersistentData().m_128469_(ORDER); if (!o.m_128403_("Issuer")) return false;
        ServerLevel l = (ServerLevel) m.m_9236_(); Entity raw = l.m_8791_(o.m_128342_("Issuer"));
        // When the issuer is not found or is dead, the Mowu stops and drops its target but keeps
        // the order.
        if (!(raw instanceof LivingEntity source) || !source.m_6084_()) { m.m_6710_(null); m.m_21573_().m_26573_(); return true; }
        // When the issuer lost the spell or is no longer the owner, the order is deleted.
        if (!BeastDivineAccess.learned(source, Spell.MOWU_COMMAND) || owner(m) != null && !owner(m).equals(source.m_20148_())) {
            m.getPersistentData().m_128473_(ORDER); return false;
        }
        int mode = o.m_128451_("Mode"); Entity target = o.m_128403_("Target") ? l.m_8791_(o.m_128342_("Target")) : null;
        // Modes 2 and 3 follow the issuer as it moves. The other modes use the named target while
        // it is alive, and otherwise the stored point; for mode 4 that point is where the order
        // was given.
        Vec3 anchor = mode == 2 || mode == 3 ? source.m_20182_() : target != null && target.m_6084_() ? target.m_20182_()
            : Vec3.m_82539_(BlockPos.m_122022_(o.m_128454_("Point")));
        // 击杀命令：点名目标仍是有效威胁时直接锁定。
        if (mode == 0 && target instanceof LivingEntity live && m.isValidThreat(live)) { m.m_6710_(live); return true; }
        LivingEntity current = m.m_5448_();
        // Drops the current target when it is no longer a valid threat, when it is the entity
        // being guarded, when it is more than 32 blocks from the anchor (1024 squared), or when
        // the Mowu itself strays more than 40 blocks from the anchor (1600 squared).
        if (current != null && (!m.isValidThreat(current) || mode == 1 && current == target || current.m_20238_(anchor) > 1024 || m.m_20238_(anchor) > 1600)) m.m_6710_(null);
        // Mode 4 never acquires targets by itself. Other modes search 24 blocks around the anchor
        // and skip the issuer and the guarded entity. Mode 0 takes any valid threat; other modes
        // take only threats hostile to the issuer, or, in mode 1, hostile to the guarded entity.
        // The threat nearest the Mowu is chosen.
        if (m.m_5448_() == null && mode != 4) {
            List<LivingEntity> hits = l.m_6443_(LivingEntity.class, new AABB(anchor, anchor).m_82400_(24),
                v -> m.isValidThreat(v) && !v.m_20148_().equals(source.m_20148_()) && (mode != 1 || v != target)
                    && (mode == 0 || hostileToKing(v, source) || mode == 1
                        && target instanceof LivingEntity defended && hostileToKing(v, defended)));
            hits.stream().min(Comparator.comparingDouble(m::m_20280_)).ifPresent(m::m_6710_);
        }
        if (m.m_5448_() == null) {
            // Spreads idle Mowu over 12 slots, 30 degrees apart, on a 6-block ring around the
            // anchor. For example, an index of 15 gives 15 % 12 = 3, which is 90 degrees, placing
            // the slot at the anchor plus (0, 0, 6).
            double angle = (m.m_19879_() % 12) * Math.PI / 6;
            Vec3 slot = anchor.m_82520_(Math.cos(angle) * 6, 0, Math.sin(angle) * 6);
            // The Mowu walks only when it is more than 3 blocks (9 squared) from its slot;
            // otherwise navigation stops.
            if (m.m_20238_(slot) > 9) move(m, slot); else m.m_21573_().m_26573_();
        }
        return true;
    }
    /**
     * A victim counts as hostile when it is a mob targeting the source, or targeting something
     * MowuRules applies to. It also counts when it is one of the source's two recorded combat
     * partners and that record is less than 200 ticks old.
     */
    private static boolean hostileToKing(LivingEntity victim, LivingEntity source) {
        return victim instanceof Mob mob && mob.m_5448_() != null && (mob.m_5448_() == source || MowuRules.applies(mob.m_5448_()))
            || source.m_21188_() == victim && source.f_19797_ - source.m_21213_() < 200
            || source.m_21214_() == victim && source.f_19797_ - source.m_21215_() < 200;
    }
    public static void move(MowuEntity m, Vec3 target) {
        // Moves at most 10 blocks toward the target in each call, so long trips are covered over
        // repeated calls.
        Vec3 d = target.m_82546_(m.m_20182_()); Vec3 goal = m.m_20182_().m_82549_(d.m_82541_().m_82490_(Math.min(10, m.m_20182_().m_82554_(target))));
        // Navigation starts only when the goal block lies in a resident chunk with a 3-chunk halo;
        // otherwise the Mowu does not move.
        if (ChunkResidency.isHaloResident((ServerLevel) m.m_9236_(),
            BlockPos.m_274446_(goal), 3)) m.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.1);
    }
}
