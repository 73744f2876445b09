/*
 * Tracks at most one ZhenYueJinZhangEntity ward per owner UUID in the static ACTIVE map and runs
 * its upkeep. cast spawns and registers a domain, and for players also enables the WARD_DOMAIN
 * flag. The domain's controller tick re-registers it, and every 20 ticks it charges
 * UPKEEP_PER_SECOND through Spell1546Lifecycle.pay, ending the ward if payment fails, then buffs,
 * heals and restores qi for allowed entities in range. finish and dismiss end a ward; unregister
 * drops the map entry and turns the flag off; login clears a flag left without a ward; stop
 * empties the map.
 */
package com.teldavo.cultivation.event;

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
    public static final long UPKEEP_PER_SECOND = 20L;
    /**
     * Entries can outlive their domain, so every lookup goes through active(), which filters out
     * domains that report m_213877_().
     */
    private static final Map<UUID, ZhenYueJinZhangEntity> ACTIVE = new HashMap<>();
    private ZhenYueJinZhangHandler() {}

    public static ZhenYueJinZhangEntity active(UUID owner) {
        ZhenYueJinZhangEntity domain = ACTIVE.get(owner);
        return domain == null || domain.m_213877_() ? null : domain;
    }

    /**
     * Also returns null when the domain is in a different level from the owner.
     */
    public static ZhenYueJinZhangEntity active(Entity owner) {
        ZhenYueJinZhangEntity domain = owner == null ? null : active(owner.m_20148_());
        return domain == null || domain.m_9236_() != owner.m_9236_() ? null : domain;
    }

    public static boolean cast(LivingEntity owner, int duration) {
        // A second ward is refused while the owner still has an active one in the same level.
        if (owner == null || owner.m_9236_().f_46443_ || active(owner) != null) return false;
        ZhenYueJinZhangEntity domain = new ZhenYueJinZhangEntity(owner.m_9236_(), owner);
        domain.configureLease(duration);
        // The map entry and the player's flag are set only after the level accepts the spawn, so a
        // failed spawn leaves no state behind.
        if (!owner.m_9236_().m_7967_(domain)) return false;
        ACTIVE.put(owner.m_20148_(), domain);
        SustainedDomainCoordinator.onWardAdmitted(domain);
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
        ZhenYueJinZhangEntity domain = active(owner);
        if (domain == null) return false;
        finish(domain);
        return true;
    }

    public static void finish(ZhenYueJinZhangEntity domain) {
        if (domain == null || domain.m_213877_()) return;
        LivingEntity owner = domain.resolveOwner();
        // remove(key, value) deletes the entry only if it still maps to this domain, so a newer
        // ward for the same owner keeps its entry.
        ACTIVE.remove(domain.ownerUuid(), domain);
        domain.m_146870_();
        if (owner != null) Spell1546Lifecycle.notice(owner, "ward_ended");
    }

    /**
     * The owner always qualifies. Dead targets, targets with m_5833_() set, Enemy instances, mobs
     * with a current target, and NPCs hostile in either direction never qualify. Any other entity
     * qualifies only if neither side is named by the other's m_21188_() or m_21214_().
     */
    public static boolean canBuff(LivingEntity owner, LivingEntity target) {
        if (!target.m_6084_() || target.m_5833_()) return false;
        if (target == owner) return true;
        if (target instanceof Enemy
            || target instanceof Mob mob && mob.m_5448_() != null) return false;
        if (target instanceof WanderingCultivatorEntity npc && npc.isPersonallyHostileTo(owner)) return false;
        if (owner instanceof WanderingCultivatorEntity ownerNpc && ownerNpc.isPersonallyHostileTo(target)) return false;
        return target.m_21188_() != owner && owner.m_21188_() != target
            && target.m_21214_() != owner && owner.m_21214_() != target;
    }

    public static void onControllerTick(ZhenYueJinZhangEntity domain, LivingEntity owner) {
        // Re-putting on every tick restores the entry if the map lost it.
        ACTIVE.put(owner.m_20148_(), domain);
        // Upkeep and buffs run once every 20 domain ticks, matching the per-second cost.
        if (domain.f_19797_ % 20 != 0) return;
        if (!Spell1546Lifecycle.pay(owner, UPKEEP_PER_SECOND)) {
            finish(domain);
            return;
        }
        double radius = domain.fieldRadius(0.0f);
        if (!(domain.m_9236_() instanceof ServerLevel level) || radius <= 0.0D) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                domain.m_20191_().m_82400_(radius), candidate -> canBuff(owner, candidate))) {
            if (target.m_20191_().m_82399_().m_82557_(domain.m_20182_().m_82520_(0.0D, 1.0D, 0.0D))
                <= radius * radius) {
                // The 21-tick duration outlasts the 20-tick pulse, so the effects stay on without
                // gaps while a target stays in range.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 21, 3, true, false, true));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 21, 5, true, false, true));
                // Heals one percent of the target's m_21233_() value each pulse.
                target.m_5634_(target.m_21233_() * 0.01f);
                if (target instanceof ServerPlayer player) {
                    CultivationCapability.get(player).ifPresent(data -> {
                        // Integer division rounds down, so the minimum of 1 matters; for example,
                        // a max qi of 50 gives 50 / 100 = 0, raised to 1.
                        data.setCurrentQi(data.getCurrentQi() + Math.max(1L, data.getMaxQi() / 100L));
                        CapabilityEvents.syncToClient(player);
                    });
                } else if (target instanceof WanderingCultivatorEntity npc) {
                    npc.addQi(Math.max(1L, npc.getMaxQi() / 100L));
                    npc.syncCombatQiNow();
                } else if (target instanceof BeastCombatant beast) {
                    beast.restoreQi(Math.max(1, beast.getMaxQi() / 100));
                }
            }
        }
    }

    /**
     * Unlike finish, this neither removes the entity nor sends a notice; it only drops the map
     * entry and turns off a player owner's WARD_DOMAIN flag.
     */
    public static void unregister(ZhenYueJinZhangEntity domain) {
        ACTIVE.remove(domain.ownerUuid(), domain);
        if (domain.resolveOwner() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, false);
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in without a live ward has the WARD_DOMAIN flag turned off and synced.
        if (event.getEntity() instanceof ServerPlayer player && active(player) == null) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, false);
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Empties the ward map when the server stops.
        ACTIVE.clear();
    }
}
