/*
 * Manages ward domain entities, at most one registered per owner UUID in a static map shared by
 * the whole server. cast spawns the entity, registers it, admits it to SustainedDomainCoordinator
 * and, for players, enables the WARD_DOMAIN flag and syncs it. onControllerTick is called with the
 * domain and its owner. It re-registers the domain, charges upkeep every 20 ticks and ends the
 * domain if payment fails; otherwise it buffs and restores qi for allowed targets in range. finish
 * and dismiss discard the entity, and unregister removes the map entry and disables the player's
 * flag. Login and server stop reset stale state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ZhenYueJinZhangHandler {
    /**
     * Qi charged through Spell1546Lifecycle.pay once per 20-tick pulse.
     */
    public static final long UPKEEP_PER_SECOND = 20L;
    /**
     * Entries can point at removed entities. Readers go through active, which treats those as
     * absent.
     */
    private static final Map<UUID, ZhenYueJinZhangEntity> ACTIVE = new HashMap<>();

    private ZhenYueJinZhangHandler() {}

    public static ZhenYueJinZhangEntity active(UUID owner) {
        ZhenYueJinZhangEntity entity = ACTIVE.get(owner);
        // A removed entity reads as null, but its stale entry is left in the map.
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public static ZhenYueJinZhangEntity active(Entity owner) {
        ZhenYueJinZhangEntity entity = owner == null ? null : active(owner.m_20148_());
        // A domain in a different level than the owner counts as absent for this lookup.
        return entity != null && entity.m_9236_() == owner.m_9236_() ? entity : null;
    }

    public static boolean cast(LivingEntity owner, int duration) {
        // Casting fails on a null owner, on the client, or while the owner already has an active
        // domain here.
        if (owner == null || owner.m_9236_().f_46443_ || active(owner) != null) return false;
        ZhenYueJinZhangEntity entity = new ZhenYueJinZhangEntity(owner.m_9236_(), owner);
        entity.configureLease(duration);
        // If the level rejects the spawn, nothing is registered or enabled.
        if (!owner.m_9236_().m_7967_(entity)) return false;
        ACTIVE.put(owner.m_20148_(), entity);
        SustainedDomainCoordinator.onWardAdmitted(entity);
        if (owner instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, true);
                CapabilityEvents.syncToClient(player);
            });
        }
        Spell1546Lifecycle.notice(owner, "ward_started");
        return true;
    }

    public static boolean dismiss(LivingEntity owner) {
        ZhenYueJinZhangEntity entity = active(owner);
        if (entity == null) return false;
        finish(entity);
        return true;
    }

    public static void finish(ZhenYueJinZhangEntity entity) {
        if (entity == null || entity.m_213877_()) return;
        LivingEntity owner = entity.resolveOwner();
        // The two-argument remove deletes the entry only if it still maps to this entity, so a
        // newer domain for the same owner is kept.
        ACTIVE.remove(entity.ownerUuid(), entity);
        entity.m_146870_();
        if (owner != null) Spell1546Lifecycle.notice(owner, "ward_ended");
    }

    public static boolean canBuff(LivingEntity owner, LivingEntity target) {
        // The order matters. Dead or spectating targets are refused first, and the owner always
        // qualifies. Maid friendliness in either direction wins over the hostility checks below.
        // After that, enemies, mobs holding a target, wandering cultivators hostile either way,
        // and any recorded hurt-by or hurt link between the two are refused.
        if (!target.m_6084_() || target.m_5833_()) return false;
        if (target == owner) return true;
        if (MaidCultivationAccess.find(owner) != null && MaidCultivationAccess.friendly(owner, target)) return true;
        if (MaidCultivationAccess.find(target) != null && MaidCultivationAccess.friendly(target, owner)) return true;
        if (target instanceof Enemy) return false;
        if (target instanceof Mob mob && mob.m_5448_() != null) return false;
        if (target instanceof WanderingCultivatorEntity npc && npc.isPersonallyHostileTo(owner)) return false;
        if (owner instanceof WanderingCultivatorEntity npc && npc.isPersonallyHostileTo(target)) return false;
        return target.m_21188_() != owner && owner.m_21188_() != target
                && target.m_21214_() != owner && owner.m_21214_() != target;
    }

    public static void onControllerTick(ZhenYueJinZhangEntity domain, LivingEntity owner) {
        // Re-registering every tick restores the entry after the map was cleared or overwritten.
        ACTIVE.put(owner.m_20148_(), domain);
        if (domain.f_19797_ % 20 != 0) return;
        // A failed payment ends the domain before any buff is applied that second.
        if (!Spell1546Lifecycle.pay(owner, UPKEEP_PER_SECOND)) {
            finish(domain);
            return;
        }
        double radius = domain.fieldRadius(0.0F);
        if (!(domain.m_9236_() instanceof ServerLevel level) || radius <= 0.0) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, domain.m_20191_().m_82400_(radius),
                candidate -> canBuff(owner, candidate))) {
            // The query box is only inflated by radius. This keeps targets whose box centre lies
            // within radius of a point one block above the domain, comparing squares: with radius
            // 4, a squared distance of 17 is skipped.
            if (target.m_20191_().m_82399_().m_82557_(domain.m_20182_().m_82520_(0.0, 1.0, 0.0)) > radius * radius) continue;
            // 21-tick durations outlast the 20-tick pulse, so effects stay on between pulses;
            // amplifiers 3 and 5 mean levels 4 and 6.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 21, 3, true, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 21, 5, true, false, true));
            // Heals 1% of max health per pulse.
            target.m_5634_(target.m_21233_() * 0.01F);
            if (target instanceof ServerPlayer player) {
                CultivationCapability.get(player).ifPresent(data -> {
                    // Restores 1% of max qi, at least 1: max 250 gives 2, max 50 gives 1.
                    data.setCurrentQi(data.getCurrentQi() + Math.max(1L, data.getMaxQi() / 100L));
                    CapabilityEvents.syncToClient(player);
                });
            } else if (target instanceof WanderingCultivatorEntity npc) {
                npc.addQi(Math.max(1L, npc.getMaxQi() / 100L));
                npc.syncCombatQiNow();
            } else if (target instanceof BeastCombatant beast) {
                // Beasts use int qi, so max 99 restores 1.
                beast.restoreQi(Math.max(1, beast.getMaxQi() / 100));
            } else {
                MaidCultivationState maid = MaidCultivationAccess.find(target);
                if (maid != null) {
                    maid.data().setCurrentQi(maid.data().getCurrentQi()
                            + Math.max(1L, maid.data().getMaxQi() / 100L));
                    MaidCultivationAccess.sync(target);
                }
            }
        }
    }

    public static void unregister(ZhenYueJinZhangEntity entity) {
        // Uses the same conditional remove as finish, so a newer domain's entry survives.
        ACTIVE.remove(entity.ownerUuid(), entity);
        if (entity.resolveOwner() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, false);
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A player logging in without a live domain has the ward flag cleared, so a flag left
        // enabled does not show a ward that no longer exists.
        if (event.getEntity() instanceof ServerPlayer player && active(player) == null) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, false);
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops every entry at server stop, so no entity references carry into a later server
        // start.
        ACTIVE.clear();
    }
}
