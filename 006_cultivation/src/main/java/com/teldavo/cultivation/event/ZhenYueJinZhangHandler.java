/*
 * Keeps a static map from owner UUID to the owner's ward domain entity, and cast refuses a second
 * ward while active reports one. cast spawns and registers a domain, notifies
 * SustainedDomainCoordinator and sets a player's WARD_DOMAIN flag. onControllerTick re-registers
 * the domain, charges UPKEEP_PER_SECOND through Spell1546Lifecycle.pay every 20 ticks, ends the
 * ward through finish when payment fails, and otherwise buffs targets that pass canBuff inside the
 * field. unregister removes the entry and clears the player flag, login clears stale flags, and
 * server stop empties the map.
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

/**
 * Server registry and ticks for the ward domain.
 *
 * <p>Keeps one domain per owner, charges the owner's upkeep once per second
 * and buffs friendly entities inside the field.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ZhenYueJinZhangHandler {
    /// Qi charged by the open ward per second.
    public static final long UPKEEP_PER_SECOND = 8L;
    /**
     * Static and keyed by owner UUID, so it spans all levels. Entries can point at removed
     * entities until finish, unregister or stop drops them.
     */
    private static final Map<UUID, ZhenYueJinZhangEntity> ACTIVE = new HashMap<>();

    private ZhenYueJinZhangHandler() {
    }

    /// Returns the owner's live 镇岳金璋 or null.
    public static ZhenYueJinZhangEntity active(UUID owner) {
        ZhenYueJinZhangEntity domain = ACTIVE.get(owner);
        // An entry whose entity reports m_213877_ is treated as absent, without being removed from
        // the map.
        return domain != null && !domain.m_213877_() ? domain : null;
    }

    /// Returns the same-dimension domain owned by an entity.
    public static ZhenYueJinZhangEntity active(Entity owner) {
        ZhenYueJinZhangEntity domain = owner == null ? null : active(owner.m_20148_());
        // Level identity is compared, so an owner standing in another level gets null even when
        // its domain is live.
        return domain != null && domain.m_9236_() == owner.m_9236_() ? domain : null;
    }

    /// Casts the ward with the given lease duration; fails if the owner already has one.
    public static boolean cast(LivingEntity owner, int duration) {
        // Only an existing ward in the owner's current level blocks the cast, because
        // active(Entity) filters by level.
        if (owner == null || owner.m_9236_().f_46443_ || active(owner) != null) {
            return false;
        }
        ZhenYueJinZhangEntity domain = new ZhenYueJinZhangEntity(owner.m_9236_(), owner);
        domain.configureLease(duration);
        // If adding the entity fails, nothing is registered and no flag or notice is sent.
        if (!owner.m_9236_().m_7967_(domain)) {
            return false;
        }
        // The domain is registered only after it has spawned, so the map never holds a domain that
        // failed to enter the world.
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

    /// Dismisses the owner's current ward.
    public static boolean dismiss(LivingEntity owner) {
        ZhenYueJinZhangEntity domain = active(owner);
        if (domain == null) {
            return false;
        }
        finish(domain);
        return true;
    }

    /// Finishes a domain and clears its registry entry.
    public static void finish(ZhenYueJinZhangEntity domain) {
        if (domain == null || domain.m_213877_()) {
            return;
        }
        LivingEntity owner = domain.resolveOwner();
        // Two-argument remove deletes the entry only while it maps to this domain, so a newer ward
        // for the same owner survives. The owner is resolved beforehand, while the entity is still
        // present.
        ACTIVE.remove(domain.ownerUuid(), domain);
        domain.m_146870_();
        if (owner != null) {
            Spell1546Lifecycle.notice(owner, "ward_ended");
        }
    }

    /// Whether a domain may buff a target.
    public static boolean canBuff(LivingEntity owner, LivingEntity target) {
        // Dead or m_5833_ targets are rejected first, and this includes the owner.
        if (!target.m_6084_() || target.m_5833_()) {
            return false;
        }
        if (target == owner) {
            return true;
        }
        // Maid friendliness is checked in both directions, before the hostility rules, so a
        // friendly maid is buffed even if it is a Mob with a target.
        if (MaidCultivationAccess.find(owner) != null && MaidCultivationAccess.friendly(owner, target)
                || MaidCultivationAccess.find(target) != null && MaidCultivationAccess.friendly(target, owner)) {
            return true;
        }
        if (target instanceof Enemy || target instanceof Mob mob && mob.m_5448_() != null) {
            return false;
        }
        if (target instanceof WanderingCultivatorEntity npc && npc.isPersonallyHostileTo(owner)) {
            return false;
        }
        if (owner instanceof WanderingCultivatorEntity ownerNpc && ownerNpc.isPersonallyHostileTo(target)) {
            return false;
        }
        // Any combat reference between owner and target through m_21188_ or m_21214_, in either
        // direction, blocks the buff.
        return target.m_21188_() != owner && owner.m_21188_() != target
                && target.m_21214_() != owner && owner.m_21214_() != target;
    }

    /// Applies upkeep and friendly-field effects every 20 ticks.
    public static void onControllerTick(ZhenYueJinZhangEntity domain, LivingEntity owner) {
        // The map is re-pointed at this domain on every tick, whatever removed or replaced the
        // entry.
        ACTIVE.put(owner.m_20148_(), domain);
        // Entity tick counts 0, 20, 40 and so on pass, so upkeep and buffs run once per second.
        if (domain.f_19797_ % 20 != 0) {
            return;
        }
        // Failing to pay ends the ward at once, before any buff is applied.
        if (!Spell1546Lifecycle.pay(owner, UPKEEP_PER_SECOND)) {
            finish(domain);
            return;
        }
        // Upkeep has already been paid when a non-positive radius skips the buffs.
        double radius = domain.fieldRadius(0.0F);
        if (!(domain.m_9236_() instanceof ServerLevel level) || radius <= 0.0D) {
            return;
        }
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                domain.m_20191_().m_82400_(radius), candidate -> canBuff(owner, candidate))) {
            // The candidates are first gathered from a box grown by the radius, then narrowed to a
            // sphere centred one block above the domain. The distance from each target's box
            // center is compared with radius squared, so radius 6 allows up to 36.
            if (target.m_20191_().m_82399_()
                    .m_82557_(domain.m_20182_().m_82520_(0.0D, 1.0D, 0.0D))
                    > radius * radius) {
                continue;
            }
            // The 21-tick durations outlast the 20-tick interval, so the effects do not lapse
            // between pulses.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 21, 3, true, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 21, 5, true, false, true));
            // Heals 1% of m_21233_, so 40 gives 0.4.
            target.m_5634_(target.m_21233_() * 0.01F);
            if (target instanceof ServerPlayer player) {
                CultivationCapability.get(player).ifPresent(data -> {
                    long beforeQi = data.getCurrentQi();
                    // Restores 1% of max Qi with a floor of 1: a max of 250 gives 2, and a max of
                    // 50 gives 0, which is raised to 1. The client is synced only when the stored
                    // value actually changed.
                    data.setCurrentQi(beforeQi + Math.max(1L, data.getMaxQi() / 100L));
                    if (data.getCurrentQi() != beforeQi) {
                        CapabilityEvents.syncToClient(player);
                    }
                });
            } else if (target instanceof WanderingCultivatorEntity npc) {
                npc.addQi(Math.max(1L, npc.getMaxQi() / 100L));
                npc.syncCombatQiNow();
            } else if (target instanceof BeastCombatant beast) {
                // This uses int division with the same floor of 1.
                beast.restoreQi(Math.max(1, beast.getMaxQi() / 100));
            } else {
                // Entities that are not players, NPCs or beasts receive Qi only when they resolve
                // to a maid state.
                MaidCultivationState maid = MaidCultivationAccess.find(target);
                if (maid != null) {
                    long before = maid.data().getCurrentQi();
                    maid.data().setCurrentQi(before + Math.max(1L, maid.data().getMaxQi() / 100L));
                    if (maid.data().getCurrentQi() != before) {
                        MaidCultivationAccess.sync(target);
                    }
                }
            }
        }
    }

    /// Removes one entity from the active registry and clears its player owner's ward flag.
    public static void unregister(ZhenYueJinZhangEntity domain) {
        // The same conditional remove as finish, which also resets a player owner's WARD_DOMAIN
        // flag.
        ACTIVE.remove(domain.ownerUuid(), domain);
        if (domain.resolveOwner() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSpellEnabled(Spell.WARD_DOMAIN, false);
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    /// Clears the ward flag of a player who logs in without a live ward.
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A saved WARD_DOMAIN flag can outlive its domain, so it is reset unless a live ward
        // exists in the player's level.
        if (!(event.getEntity() instanceof ServerPlayer player) || active(player) != null) {
            return;
        }
        CultivationCapability.get(player).ifPresent(data -> {
            data.setSpellEnabled(Spell.WARD_DOMAIN, false);
            CapabilityEvents.syncToClient(player);
        });
    }

    /// Clears the registry when the server stops.
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears the static map, so no domain references remain from the stopped server.
        ACTIVE.clear();
    }
}
