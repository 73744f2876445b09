/*
 * Directs siege units to cast spells at a sect protection dome so they wear its barrier down. tick
 * is called per unit with the dome found during movement. It keeps an Order per NPC in ORDERS,
 * keyed by entity id, and rechecks line of sight with validBarrier. It then rotates through the
 * usable spells, strongest first. A shared per-level counter in BUDGETS limits how many casts can
 * begin in one tick. Both maps are static, so entries are removed by cancel or when the server
 * stops.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FrostHowl;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 攻城单位对护宗大阵的法术轰击调度：校验可见的阵壁命中，
 * 按伤害选择可施放的法术，并限制每刻的施法次数。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeBombardment {
    /**
     * Minimum gap in level time between successful casts by one NPC.
     */
    public static final int CAST_INTERVAL = 4;
    /**
     * Caps how many barrier casts may start per level in one game tick.
     */
    private static final int CAST_STARTS_PER_LEVEL_TICK = 8;

    /**
     * Per-NPC bombardment state: the level, battle and dome core the order is bound to. next is
     * the earliest time for the next cast, and cursor is the list position the next rotation
     * starts from.
     */
    private static final class Order {
        final net.minecraft.server.level.ServerLevel level;
        final UUID battle;
        net.minecraft.core.BlockPos core;
        long next;
        int cursor;

        Order(
            net.minecraft.server.level.ServerLevel level, UUID battle,
            net.minecraft.core.BlockPos core
        ) {
            this.level = level;
            this.battle = battle;
            this.core = core;
        }
    }

    private static final Map<UUID, Order> ORDERS = new HashMap<>();
    /**
     * Per level, slot 0 holds the time the count belongs to and slot 1 the number of casts started
     * then.
     */
    private static final Map<ServerLevel, long[]> BUDGETS = new HashMap<>();

    private DemonSiegeBombardment() {}

    public static boolean channeling(WanderingCultivatorEntity npc) {
        // Only NPCs holding an order count as channeling, even when one of the busy checks is
        // true.
        return ORDERS.containsKey(npc.m_20148_()) && (npc.isNpcSiegeCombatChanneling()
            || com.teldavo.cultivation.entity.QingqiuDivineArts.busy(npc)
            || com.teldavo.cultivation.event.FrostHowlHandler.siegeBusy(npc));
    }

    /**
     * The NPC must be in a usable state, be a non-retreating unit of an active campaign's current
     * battle, and target an active dome in a resident chunk.
     */
    public static boolean validBarrier(
        WanderingCultivatorEntity npc, SectProtectionDomeHandler.BarrierHit hit
    ) {
        if (!(npc != null && npc.m_9236_() instanceof ServerLevel level
            && hit != null && hit.dome() != null && npc.m_6084_()
            && !npc.isNpcSoulState() && !npc.isCombatActionSuppressedByControl()
            && !npc.isTradingFreeze() && !npc.isNpcBreakingThrough()
            && hit.dome().isActive()
            && ChunkResidency.isResident(level, hit.dome().m_58899_()))) return false;
        var data = DemonSiegeData.get(level.m_7654_());
        var unit = data.units.get(npc.m_20148_());
        var campaign = unit == null ? null : data.campaigns.get(unit.leaderId);
        if (unit == null || unit.retreat || campaign == null || !campaign.active()
            || !unit.battleId.equals(campaign.battleId)) return false;
        var eye = npc.m_146892_();
        // A fresh trace from the eye must reach the same dome, inside the 1_024.0 bound and no
        // closer than 0.25.
        var actual = SectProtectionDomeHandler.findSpellBarrier(
            level, npc, eye, Vec3.m_82512_(hit.dome().m_58899_()));
        if (actual == null || actual.dome() != hit.dome() || eye.m_82557_(actual.hitPos()) > 1_024.0
            || eye.m_82554_(actual.hitPos()) < 0.25) return false;
        // The line of sight must reach the dome hit, or stop on a shell block owned by the same dome.
        BlockHitResult terrain = ChunkResidency.residentClip(level, eye, actual.hitPos(),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc);
        // && binds before ||. The check passes if no block is hit and the clip ends within 1e-06
        // of the dome hit, or if the blocking block belongs to this same dome.
        return terrain.m_6662_() != HitResult.Type.BLOCK
            && terrain.m_82450_().m_82557_(actual.hitPos()) < 1e-06
            || terrain.m_6662_() == HitResult.Type.BLOCK
            && SectProtectionDomeHandler.domeOwningProtectedShell(level, terrain.m_82425_()) == hit.dome();
    }

    public static boolean tick(
        WanderingCultivatorEntity npc, DemonSiegeData.Unit unit,
        SectProtectionDomeHandler.BarrierHit movementHit
    ) {
        if (!(npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        var order = ORDERS.get(npc.m_20148_());
        // An order bound to another level, battle or dome core is cancelled, which also stops any
        // of its in-progress casts.
        if (order != null && (order.level != level
            || !order.battle.equals(unit.battleId)
            || !order.core.equals(movementHit.dome().m_58899_()))) {
            cancel(npc);
            order = null;
        }
        // A cast already in progress keeps its order; hold position.
        if (order != null && channeling(npc)) {
            npc.m_21573_().m_26573_();
            return true;
        }
        // Returns false, so the caller keeps control, whenever the dome cannot be validly targeted
        // from here.
        var hit = SectProtectionDomeHandler.findSpellBarrier(
            level, npc, npc.m_146892_(), Vec3.m_82512_(movementHit.dome().m_58899_()));
        if (!validBarrier(npc, hit)) {
            return false;
        }
        if (order == null) {
            // Starting a new order drops any siege combat target so it does not compete with the
            // barrier.
            npc.clearSiegeCombatTarget();
            order = new Order(level, unit.battleId, hit.dome().m_58899_());
            ORDERS.put(npc.m_20148_(), order);
        }

        if (level.m_46467_() < order.next) {
            // Wait out the interval between casts.
            npc.m_21573_().m_26573_();
            return true;
        }

        var barrierOrder = new ArrayList<Spell>();
        // Beast-form NPCs get only the three fox and frost spells.
        if (!npc.isBeastFormCombat()) {
            barrierOrder.addAll(NpcSpellCaster.siegeBarrierSpells());
        }
        barrierOrder.add(Spell.QINGQIU_FIRE_RAIN);
        barrierOrder.add(Spell.QINGQIU_FOXFIRE);
        barrierOrder.add(Spell.FROST_HOWL);
        // Strongest first; ties broken by name for a stable order.
        barrierOrder.sort(Comparator.<Spell>comparingDouble(Spell::damage)
            .reversed().thenComparing(Enum::name));
        for (int step = 0; step < barrierOrder.size(); step++) {
            // The rotation begins at the cursor and wraps around. With 5 spells and cursor 4, step
            // 0 tries index 4. A success sets cursor to 5, and the next call starts at 5 % 5 = 0.
            int index = (order.cursor + step) % barrierOrder.size();
            var spell = barrierOrder.get(index);
            boolean foxSpell = spell == Spell.QINGQIU_FIRE_RAIN
                || spell == Spell.QINGQIU_FOXFIRE
                || spell == Spell.FROST_HOWL;
            if (spell == Spell.FROST_HOWL && npc.m_146892_().m_82554_(hit.hitPos())
                > FrostHowl.playerRange(npc.getRealm())) continue;
            if (foxSpell
                ? !BeastSpellCaster.canCastAtSiegeBarrier(npc, spell, hit)
                : !NpcSpellCaster.canCastAtSiegeBarrier(npc, spell, hit)
            ) continue;
            // The budget is checked only once a castable spell is found, so NPCs with nothing to
            // cast use none. When the budget runs out the cursor does not move, so the same spell
            // is tried first next time.
            if (!budget(level)) {
                // This level's cast budget for the tick is spent; hold position.
                npc.m_21573_().m_26573_();
                return true;
            }
            aim(npc, hit.hitPos());
            npc.m_21573_().m_26573_();
            boolean cast = foxSpell
                ? BeastSpellCaster.castAtSiegeBarrier(npc, spell, hit)
                : NpcSpellCaster.castAtSiegeBarrier(npc, spell, hit).success();
            // Failed casts fall through to the next spell. If every spell fails, false is returned
            // and next is left unchanged.
            if (cast) {
                order.cursor = index + 1;
                order.next = level.m_46467_() + CAST_INTERVAL;
                return true;
            }
        }
        return false;
    }

    private static boolean budget(net.minecraft.server.level.ServerLevel level) {
        // Long.MIN_VALUE makes the first call for a level reset the count. Because of the
        // post-increment, counts 0 through 7 pass, allowing 8 starts, and the ninth returns false
        // until the level's time changes.
        var slot = BUDGETS.computeIfAbsent(level, ignored -> new long[]{Long.MIN_VALUE, 0});
        if (slot[0] != level.m_46467_()) {
            slot[0] = level.m_46467_();
            slot[1] = 0;
        }
        return slot[1]++ < CAST_STARTS_PER_LEVEL_TICK;
    }

    private static void aim(WanderingCultivatorEntity npc, net.minecraft.world.phys.Vec3 target) {
        var direction = target.m_82546_(npc.m_146892_());
        // Yaw comes from atan2(-dx, dz) in degrees. A target straight along +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        npc.m_146922_(yaw);
        npc.m_5616_(yaw);
        npc.f_20883_ = yaw;
        npc.m_146926_(
            (float) -Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
        npc.m_21563_().m_24950_(target.f_82479_, target.f_82480_, target.f_82481_, 180, 180);
    }

    public static void cancel(WanderingCultivatorEntity npc) {
        if (ORDERS.remove(npc.m_20148_()) == null) return;
        // Does nothing for NPCs without an order. The combat target is cleared only when the NPC
        // was channeling, and fox and frost casts are always cancelled.
        if (npc.isNpcSiegeCombatChanneling()) npc.clearSiegeCombatTarget();
        QingqiuDivineArts.cancel(npc);
        com.teldavo.cultivation.event.FrostHowlHandler.cancelSiege(npc);
    }

    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Removes every order and budget tied to the stopped server's levels, so the static maps
        // do not hold levels into the next server run.
        ORDERS.entrySet().removeIf(entry -> entry.getValue().level.m_7654_() == event.getServer());
        BUDGETS.keySet().removeIf(level -> level.m_7654_() == event.getServer());
    }
}
