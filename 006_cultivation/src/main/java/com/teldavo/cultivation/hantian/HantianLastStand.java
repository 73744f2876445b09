/*
 * Provides a once-per-cooldown save from lethal damage for players, maids and wandering cultivator
 * NPCs. trySave checks ready, stamps the cooldown end into persistent NBT, and records the end of
 * the active window as an NPC field or the UNTIL credit. It then strips controls, spell states and
 * debuffs before resetting health. While active reports true, the event handlers cut health damage
 * to 20%, deny harmful effects, cancel knockback and scrub debuffs every tick.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.compat.maid.MaidOrdinarySpellCaster;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.EarthOriginRevivalHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.event.TechniqueEffectHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.tianku.BannerProjections;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianLastStand {
    /**
     * 60 seconds and 30 minutes at 20 ticks per second.
     */
    public static final int DURATION_TICKS = 60 * 20;
    public static final int COOLDOWN_TICKS = 30 * 60 * 20;
    /**
     * UNTIL holds the tick at which the active window ends; READY holds the tick from which the
     * next save is allowed.
     */
    public static final String UNTIL = "HantianBodyUntil314";
    private static final String READY = "HantianRevivalReady314";

    private HantianLastStand() {
    }

    /**
     * On a server the value comes from m_46467_ of the server's m_129783_ level; otherwise it
     * comes from the entity's own level. Every tick comparison in this class uses it.
     */
    private static long now(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel level ? level.m_7654_().m_129783_().m_46467_()
                : entity.m_9236_().m_46467_();
    }

    /**
     * Players read their capability and other entities the maid state; the result is null when
     * neither exists.
     */
    private static CultivationData data(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        return state == null ? null : state.data();
    }

    /**
     * Requires no soul state, a positive end tick still ahead of the owner's now, and no beast
     * form. With UNTIL 1200, tick 1199 is active and tick 1200 is not.
     */
    public static boolean active(CultivationData data) {
        if (data == null || data.isSoulState()) {
            return false;
        }
        long until = data.progression().credit(UNTIL);
        LivingEntity body = data.worldCultivation().owner();
        return until > 0L && body != null && until > now(body)
                && !BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), data.getBloodline());
    }

    /**
     * NPCs keep their own end tick and form flags; null is inactive.
     */
    public static boolean active(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) {
            return !npc.isNpcSoulState() && npc.hantianLastStandUntil() > now(npc) && npc.humanForm();
        }
        return entity != null && active(data(entity));
    }

    /**
     * Players keep the value under Player.PERSISTED_NBT_TAG, other entities at the top level.
     * READY 36000 at tick 30000 leaves 6000, and a past tick clamps to 0.
     */
    public static long cooldownRemaining(LivingEntity entity) {
        if (entity == null) {
            return 0L;
        }
        CompoundTag tag = entity.getPersistentData();
        if (entity instanceof Player) {
            tag = tag.m_128469_(Player.PERSISTED_NBT_TAG);
        }
        return Math.max(0L, tag.m_128454_(READY) - now(entity));
    }

    /**
     * Requires the server side, damage accepted by LethalSaveDamageRules.canPrevent, a
     * non-projection and no cooldown. NPCs also need human form, no soul state, the technique and
     * the known spell. Other entities need the technique, the enabled spell, no beast form, and a
     * lifespan that allows revival.
     */
    public static boolean ready(LivingEntity entity, DamageSource source) {
        if (!(entity.m_9236_() instanceof ServerLevel)
                || !LethalSaveDamageRules.canPrevent(source)
                || BannerProjections.isProjection(entity)
                || cooldownRemaining(entity) > 0L) {
            return false;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.humanForm() && !npc.isNpcSoulState()
                    && npc.isTechniqueEquipped(Technique.HANTIAN_MARTIAL_CANON)
                    && NpcSpellCaster.knows(npc, Spell.HANTIAN_LAST_STAND);
        }
        CultivationData data = data(entity);
        return HantianTechnique.equipped(data)
                && data.isSpellEnabled(Spell.HANTIAN_LAST_STAND)
                && !BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), data.getBloodline())
                && !EarthOriginRevivalHandler.lifespanBlocksRevival(entity, data);
    }

    public static boolean trySave(LivingEntity entity, DamageSource source) {
        // Not ready means false with no side effects. Otherwise the cooldown is stored before any
        // other step runs.
        if (!ready(entity, source)) {
            return false;
        }
        long nowTick = now(entity);
        CompoundTag cooldownTag = entity.getPersistentData();
        if (entity instanceof Player) {
            CompoundTag persisted = cooldownTag.m_128469_(Player.PERSISTED_NBT_TAG);
            // Putting the sub-compound back keeps READY attached when the persisted tag did not
            // exist yet.
            cooldownTag.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
            cooldownTag = persisted;
        }
        cooldownTag.m_128356_(READY, nowTick + HantianLastStand.COOLDOWN_TICKS);
        if (entity instanceof WanderingCultivatorEntity npc) {
            npc.setHantianLastStandUntil(nowTick + DURATION_TICKS);
        } else {
            CultivationData data = data(entity);
            // The end tick is written before the max health refresh and the sync, so those steps
            // run with the new credit in place.
            data.progression().setCredit(UNTIL, nowTick + DURATION_TICKS);
            if (data.isCharging()) {
                data.clearCharging();
            }
            if (entity instanceof ServerPlayer player) {
                DharmaBodyManifestationHandler.deactivate(player, false);
                NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.PAUSED);
                TechniqueEffectHandler.refreshRaceFormMaxHealth(player);
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237115_("hantian.teldavo_cultivation.last_stand_started"), true);
            } else {
                MaidSpellService.cancel(entity);
                MaidOrdinarySpellCaster.cancel(entity);
                MaidCultivationStats.update(entity, MaidCultivationAccess.find(entity));
                MaidCultivationAccess.sync(entity);
            }
        }
        if (entity instanceof Mob mob) {
            // Mobs get HantianHands.update with true at once, rather than waiting for maintain.
            HantianHands.update(mob, true);
        }
        JiangshiArts.release(entity);
        DharmaTargetLock.clearTarget(entity);
        InkSealHandler.clearTarget(entity);
        if (MengPoForceHandler.isControlled(entity)) {
            MengPoForceHandler.clear(entity);
        }
        DharmaBodyControlImmunityHandler.cleanseForActivation(entity);
        TimeStasisHandler.clearStoppedTarget(entity);
        cleanseDebuffs(entity);
        // Health becomes half of m_21233_ but never below 1: 30 gives 15, and 1.5 gives 1.
        entity.m_21153_(Math.max(1.0F, entity.m_21233_() * 0.5F));
        ((ServerLevel) entity.m_9236_()).m_8767_(ParticleTypes.f_123797_,
                entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_(), 25, 0.4, 0.5, 0.4, 0.14);
        return true;
    }

    /**
     * At HIGHEST priority this runs before other listeners, so they see the cut amount: 10 becomes
     * 2.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reduceHealthDamage(LivingDamageEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getAmount() > 0.0F
                && active(event.getEntity())) {
            event.setAmount(event.getAmount() * 0.20F);
        }
    }

    /**
     * Counts effects in the harmful category, plus DAO_HEART_WOUND.
     */
    private static boolean negative(MobEffect effect) {
        return effect.m_19483_() == MobEffectCategory.HARMFUL || effect == ModEffects.DAO_HEART_WOUND.get();
    }

    private static void cleanseDebuffs(LivingEntity entity) {
        // Only build a snapshot of the effects when at least one negative effect is present.
        if (entity.m_21220_().stream().noneMatch(instance -> negative(instance.m_19544_()))) {
            return;
        }
        // toList copies the matching effects before m_21195_ removes any, so no removal runs over
        // the live collection.
        entity.m_21220_().stream()
                .map(MobEffectInstance::m_19544_)
                .filter(HantianLastStand::negative)
                .toList()
                .forEach(entity::m_21195_);
    }

    /**
     * At LOWEST priority this runs after other listeners, so its DENY replaces any result they
     * set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preventDebuff(MobEffectEvent.Applicable event) {
        if (!event.getEntity().m_9236_().f_46443_
                && negative(event.getEffectInstance().m_19544_())
                && active(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Runs on the server each tick. NPCs use active(entity), and other entities without
     * cultivation data are skipped. Mobs that still have stowed HantianHands state get update with
     * false once the window ends.
     */
    @SubscribeEvent
    public static void maintain(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        boolean activeBody;
        if (entity instanceof WanderingCultivatorEntity) {
            activeBody = active(entity);
        } else {
            CultivationData data = data(entity);
            if (data == null) {
                return;
            }
            activeBody = active(data);
        }
        if (entity instanceof Mob mob && (activeBody || HantianHands.hasStowed(mob))) {
            HantianHands.update(mob, activeBody);
        }
        if (activeBody) {
            // While active, a positive m_146888_ is reset to 0 and any debuffs are removed.
            if (entity.m_146888_() > 0) {
                entity.m_146917_(0);
            }
            if (!entity.m_21220_().isEmpty()) {
                cleanseDebuffs(entity);
            }
        }
    }

    /**
     * Knockback is cancelled on the server for the whole window.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && active(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
