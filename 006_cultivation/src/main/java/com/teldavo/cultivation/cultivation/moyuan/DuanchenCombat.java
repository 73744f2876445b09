/*
 * Turns weapon clicks into Moyuan strikes and shares the strike logic with NPC casters. enqueue
 * checks a click and buffers it in PENDING. The player-tick END handler calls drain, which replays
 * the head click through attack, and logout drops the buffer. attack stores the last strike time
 * under DuanchenClick104 and the running count under DuanchenCombo104 in the caster's persistent
 * data.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 断尘连段：每三招中的第三招为墨渊十字，其余为墨渊气；两招间隔超过 30 刻则连段重置。
 * 玩家点击先入队，每刻最多结算一招。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DuanchenCombat {
    private DuanchenCombat() {}

    /**
     * Remembers slot, the held stack object, dimension and an expiry 10 time units after queueing,
     * so drain can tell whether the player's state still matches.
     */
    private record Click(int slot, ItemStack held, ResourceKey<Level> dimension, long expires) {}
    /**
     * Weak keys let an unreferenced player object drop its queue.
     */
    private static final Map<ServerPlayer, ArrayDeque<Click>> PENDING = new WeakHashMap<>();

    public static boolean enqueue(ServerPlayer player, int slot) {
        if (slot < 0 || slot > 8 || player.m_150109_().f_35977_ != slot || !player.m_6084_() || player.m_5833_()
                || !(player.m_21205_().m_41720_() instanceof DuanchenItem) || !ImmortalForce.holds(player)
                || !MoyuanCombat.actionAllowed(player)) return false;
        var q = PENDING.computeIfAbsent(player, key -> new ArrayDeque<>());
        // At most 8 clicks wait per player; further clicks are refused.
        if (q.size() >= 8) return false;
        q.addLast(new Click(slot, player.m_21205_(), player.m_9236_().m_46472_(), player.m_9236_().m_46467_() + 10L));
        return true;
    }

    public static void drain(ServerPlayer player) {
        var q = PENDING.get(player); if (q == null || q.isEmpty()) return;
        Click c = q.peekFirst(); long now = player.m_9236_().m_46467_();
        // If the head click expired, or the dimension, slot or held stack object changed, the
        // whole queue is discarded, not just the head.
        if (c.expires() < now || player.m_9236_().m_46472_() != c.dimension() || player.m_150109_().f_35977_ != c.slot()
                || player.m_21205_() != c.held()) { PENDING.remove(player); return; }
        // When a strike already landed at this time, the click stays queued for a later tick.
        if (player.getPersistentData().m_128441_("DuanchenClick104") && player.getPersistentData().m_128454_("DuanchenClick104") == now) return;
        // A failed strike or an emptied queue removes the map entry so no stale clicks remain.
        q.removeFirst(); if (!attack(player) || q.isEmpty()) PENDING.remove(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) drain(p);
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { PENDING.remove(e.getEntity()); }

    public static boolean attack(LivingEntity caster) { return attack(caster, null); }

    public static boolean attackNpc(MoyuanEntity caster, Spell art) {
        // NPCs may only request the two Moyuan spells; anything else fails without touching combo
        // state.
        return (art == Spell.MOYUAN_QI || art == Spell.MOYUAN_CROSS) && attack(caster, art);
    }

    private static boolean attack(LivingEntity caster, Spell requested) {
        if (caster.m_9236_().f_46443_ || !caster.m_6084_() || caster.m_5833_()
                || !(caster.m_21205_().m_41720_() instanceof DuanchenItem) || !ImmortalForce.holds(caster)
                || !MoyuanCombat.actionAllowed(caster)) return false;
        CompoundTag persistent = caster.getPersistentData(); long now = caster.m_9236_().m_46467_();
        if (persistent.m_128441_("DuanchenClick104") && persistent.m_128454_("DuanchenClick104") == now) return false;
        var owned = MoyuanCombat.owned(caster);
        // Any owned non-innate cast that controls the body blocks the strike.
        if (owned.stream().anyMatch(e -> !e.innate() && e.controlsBody())) return false;
        // Counts 0, 1 and 2 give qi, qi and cross, and 3 wraps back to qi. An NPC's requested
        // spell overrides this choice but still advances the count.
        int combo = now - persistent.m_128454_("DuanchenClick104") <= 30L ? persistent.m_128451_("DuanchenCombo104") : 0;
        Spell spell = requested != null ? requested : (combo % 3 == 2 ? Spell.MOYUAN_CROSS : Spell.MOYUAN_QI);
        long cost = MoyuanCombat.cost(caster, spell, spell.qiCost());
        // An existing innate weapon cast of the same spell is extended rather than spawning
        // another; if it refuses further appends, the strike fails.
        MoyuanCastEntity mark = owned.stream().filter(e -> e.innate()
                && e.weaponCast() && e.originatingSpell() == spell).findFirst().orElse(null);
        if (mark != null && !mark.canAppendInnate()) return false;
        if (mark == null) {
            mark = new MoyuanCastEntity(ModEntities.MOYUAN_CAST.get(), caster.m_9236_());
            mark.configure(caster, spell, combo % 3);
            mark.configureWeapon();
            mark.configureInnate(caster, combo % 3);
            // A new mark enters the level before payment and is taken down again if paying fails,
            // so no unpaid cast lingers.
            if (!caster.m_9236_().m_7967_(mark)) return false;
            if (!MoyuanCastEntity.pay(caster, cost)) { mark.m_146870_(); return false; }
        } else {
            // For an existing mark, payment comes first so nothing is appended unpaid.
            if (!MoyuanCastEntity.pay(caster, cost)) return false;
            mark.appendInnate(caster, combo % 3);
        }
        // Written only after success, so failed attempts neither refresh the 30-tick window nor
        // advance the count.
        persistent.m_128356_("DuanchenClick104", now); persistent.m_128405_("DuanchenCombo104", combo + 1);
        TaixuanTechnique.practiced(caster, spell);
        if (caster instanceof ServerPlayer sp) CapabilityEvents.syncToClient(sp);
        return true;
    }
}
