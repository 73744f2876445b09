/*
 * Decides how sect guards react to whoever acts inside a sect. classify sorts an actor into elder,
 * member or outsider by sect role. outsider records the intrusion, may raise diplomatic hostility,
 * and engages the responders through engage. Engagements live in a static map with an expiry tick
 * that responds consults, releasing expired ones lazily before falling back to the discipline
 * rule. notice throttles repeated red messages per player, and clear wipes both static maps.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** 宗门守卫对来者的分类、应战登记与提示节流。 */
public final class SectGuardResponse274 {
    public enum Actor { ELDER, MEMBER, OUTSIDER }

    /** 守卫锁定目标的持续刻数。 */
    public static final long ENGAGE_TICKS = 6000;
    /** 同一玩家的同一提示至少间隔的刻数。 */
    public static final long NOTICE_TICKS = 40;

    /**
     * Maps each responder's UUID to its engaged targets and the tick at which each engagement
     * ends. The map is static, so it spans every level until clear is called.
     */
    private static final Map<UUID, Map<UUID, Long>> ENGAGED = new HashMap<>();
    /**
     * Keys join the player UUID and the message text, so different messages are throttled
     * independently; each value is the tick before which that message stays hidden.
     */
    private static final Map<String, Long> NOTICES = new HashMap<>();

    private SectGuardResponse274() {}

    public static Actor classify(SectSavedData data, String sectId, Entity actor) {
        if (actor == null) return Actor.OUTSIDER;
        SectRole role = data.memberRole(sectId, actor.m_20148_());
        if (role == SectRole.NONE) return Actor.OUTSIDER;
        // ELDER and every role at or above it count as elders.
        return role.sameOrHigherThan(SectRole.ELDER) ? Actor.ELDER : Actor.MEMBER;
    }

    public static void outsider(ServerLevel level, SectSavedData data, String sectId, LivingEntity actor,
            boolean towerGate, Collection<WanderingCultivatorEntity> responders) {
        if (towerGate) data.markTowerGateIntruder(level, sectId, actor);
        else data.markUnauthorizedDisarm(level, sectId, actor);
        String own = data.registeredSect(actor);
        // Hostility is raised only when the actor is registered to a different sect; an actor with
        // no registered sect is only marked.
        if (own != null && !own.equals(sectId)) data.diplomacy.hostileAction(actor, sectId);
        engage(level, responders, actor);
    }

    public static void engage(ServerLevel level, Collection<WanderingCultivatorEntity> responders, LivingEntity target) {
        // Expiry is measured on the same server clock that responds and notice read. Engaging an
        // already engaged pair overwrites its expiry, which extends it by ENGAGE_TICKS.
        long until = level.m_7654_().m_129783_().m_46467_() + ENGAGE_TICKS;
        for (WanderingCultivatorEntity npc : responders) {
            if (npc == null || !npc.m_6084_() || npc == target) continue;
            ENGAGED.computeIfAbsent(npc.m_20148_(), k -> new HashMap<>()).put(target.m_20148_(), until);
            npc.m_6710_(target);
        }
    }

    public static void release(UUID responder, UUID target) {
        Map<UUID, Long> targets = ENGAGED.get(responder);
        if (targets == null) return;
        targets.remove(target);
        // Dropping empty inner maps keeps the outer map from holding responders with no targets.
        if (targets.isEmpty()) ENGAGED.remove(responder);
    }

    public static List<WanderingCultivatorEntity> sectGuards(ServerLevel level, SectSavedData data, String sectId) {
        BlockPos center = data.sectCenterFor(sectId);
        if (center == null || !level.m_46472_().m_135782_().toString().equals(data.sectDimension(sectId))) return List.of();
        // Example: a sect radius of 20 gives the 96 floor and a radius of 50 gives 114. The
        // vertical reach is always 96.
        double radius = Math.max(96.0, data.sectRadius(sectId) + 64.0);
        AABB scan = new AABB(center).m_82377_(radius, 96.0, radius);
        return level.m_6443_(WanderingCultivatorEntity.class, scan, e -> e.m_6084_() && !e.isNpcSoulState()
                && sectId.equals(e.getSectId()) && (e.getSectRole() == SectRole.GUARD_DISCIPLE
                || data.towerClaims.guardOf(e.m_20148_(), sectId)));
    }

    public static boolean responds(SectSavedData data, Entity responder, Entity target) {
        if (!(responder instanceof WanderingCultivatorEntity npc) || target == null || responder == target) return false;
        Map<UUID, Long> targets = ENGAGED.get(npc.m_20148_());
        if (targets != null) {
            Long until = targets.get(target.m_20148_());
            if (until != null) {
                MinecraftServer server = npc.m_20194_();
                // An expired engagement, or one checked while the server is null, is released
                // here, and the discipline rule still gets a chance below.
                if (server != null && until > server.m_129783_().m_46467_()) return true;
                release(npc.m_20148_(), target.m_20148_());
            }
        }
        return disciplineResponder(data, npc, target);
    }

    private static boolean disciplineResponder(SectSavedData data, Entity responder, Entity target) {
        if (!(responder instanceof WanderingCultivatorEntity npc) || target == null || responder == target) return false;
        String sect = npc.getSectId();
        // A responder with a blank sect never qualifies. Otherwise the target must be disciplined
        // in that sect, and the responder must be a guard disciple or a claimed tower guard.
        return !sect.isBlank() && data.arrayGuard.disciplined(sect, target.m_20148_())
                && (npc.getSectRole() == SectRole.GUARD_DISCIPLE || data.towerClaims.guardOf(npc.m_20148_(), sect));
    }

    public static boolean disciplinePair(SectSavedData data, Entity first, Entity second) {
        // Checked in both directions, so a pair qualifies when either side is a guard disciplining
        // the other.
        return disciplineResponder(data, first, second) || disciplineResponder(data, second, first);
    }

    public static void notice(ServerPlayer player, Component message) {
        if (player == null) return;
        String key = player.m_20148_() + "|" + message.getString();
        long now = player.f_8924_.m_129783_().m_46467_();
        Long next = NOTICES.get(key);
        if (next != null && next > now) return;
        // Expired entries are pruned only once the map exceeds 4096 entries, and only just before
        // a new entry is inserted.
        if (NOTICES.size() > 4096) NOTICES.entrySet().removeIf(e -> e.getValue() <= now);
        NOTICES.put(key, now + NOTICE_TICKS);
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.RED), true);
    }

    public static void clear() { ENGAGED.clear(); NOTICES.clear(); }
    public static int engagedForGameTest(UUID responder) { Map<UUID, Long> targets = ENGAGED.get(responder); return targets == null ? 0 : targets.size(); }
}
