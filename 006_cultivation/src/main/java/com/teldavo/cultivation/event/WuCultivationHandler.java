/*
 * Applies the Wu race's combat rules on the server, through Forge event hooks and public helpers
 * that other handlers call. Incoming damage passes through a fixed chain of scaling steps, and
 * spell damage gets extra Wu reductions; a weak map keyed by event makes sure each hurt event is
 * reduced only once. A lethal hit can be turned back by tryPreventDeath, which tries bloodline
 * revival, then the Eight-Nine art, then the earth origin. Cooldowns and an invulnerability
 * deadline are kept as server-tick timestamps in the entity's Wu state tag. Hits taken feed a
 * battle bonus that resets after 6000 ticks without damage, while a per-tick hook keeps the
 * max-health modifier current and heals Wu entities every 20 ticks.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianku.BannerNatal;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WuCultivationHandler {
    /**
     * The UUID is built from a fixed name, so every run gives the same modifier id and
     * refreshHealthModifier can find and replace the modifier it added earlier.
     */
    private static final UUID HEALTH_MODIFIER = UUID.nameUUIDFromBytes(
            "teldavo.wu.ancestry.max_health".getBytes(StandardCharsets.UTF_8));
    /**
     * A second put for the same event returns non-null, so the reduction chain runs once per event
     * however many callers reach applyIncomingReduction. Weak keys let finished events be
     * collected, and the synchronized wrapper guards concurrent puts.
     */
    private static final Map<LivingHurtEvent, Boolean> REDUCED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the server time at which earth-origin revival feedback was last shown for each entity,
     * so that feedback plays at most once per 40 ticks.
     */
    private static final Map<LivingEntity, Long> EARTH_FEEDBACK = new WeakHashMap<>();
    /**
     * The keys below store server ticks: when each revival becomes ready again, and until when
     * Eight-Nine invulnerability lasts.
     */
    private static final String REVIVE_READY = "AncestryReviveReady";
    private static final String ART_READY = "EightNineReviveReady";
    private static final String INVULNERABLE_UNTIL = "EightNineInvulnerableUntil";

    private WuCultivationHandler() {
    }

    /**
     * Takes the bounding box shrunk by 0.02 horizontally and builds a slab from 0.08 below the
     * feet to 0.01 above them. Returns true when any non-empty collision shape meets that slab.
     * Returns false on the client and when the nearby chunk columns are not resident, so unloaded
     * terrain never counts as ground.
     */
    public static boolean isGrounded(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        AABB feet = entity.m_20191_().m_82377_(-0.02D, 0.0D, -0.02D);
        AABB support = new AABB(feet.f_82288_, feet.f_82289_ - 0.08D, feet.f_82290_,
                feet.f_82291_, feet.f_82289_ + 0.01D, feet.f_82293_);
        // The reach is half the larger horizontal extent plus one block: a 0.56-wide slab gives
        // 0.28 + 1 = 1.28.
        double reach = Math.max(support.m_82362_(), support.m_82385_()) * 0.5D + 1.0D;
        if (!ChunkResidency.areaColumnsResident(level, support.m_82399_(), reach)) {
            return false;
        }
        for (VoxelShape shape : level.m_186434_(entity, support)) {
            if (!shape.m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing tag reads as 0, so no entity is invulnerable before the art has first triggered.
     * Sources that the lethal-save rules cannot block always get through.
     */
    public static boolean isInvulnerable(LivingEntity entity, DamageSource source) {
        if (entity.m_9236_().f_46443_ || !WuCultivationRules.hasEightNine(entity)
                || !LethalSaveDamageRules.canPrevent(source)) {
            return false;
        }
        return WuCultivationRules.state(entity).m_128454_(INVULNERABLE_UNTIL)
                > WuCultivationRules.serverTime(entity);
    }

    /**
     * Highest priority cancels the attack before other listeners act on it; events that are
     * already cancelled are left as they are.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!event.isCanceled() && isInvulnerable(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * The amount comes back unchanged when it is not positive, on the client, or when the source
     * is null. Jiangshi drain sources skip every later step and are only capped. Example: 10 spell
     * damage on a grounded earth-origin Wu whose bloodline multiplier is 0.8 gives 10 × 0.8 × 0.7
     * = 5.6.
     */
    public static float incomingDamage(LivingEntity entity, DamageSource source, float amount) {
        if (amount <= 0.0F || !(entity.m_9236_() instanceof ServerLevel level) || source == null) {
            return amount;
        }
        LivingEntity actor = CombatAttackerResolver.resolve(level, source);
        amount = RealmOpposition.damage(entity, source, actor, amount);
        amount = FactionCombat.quote(level, entity, source, amount, actor);
        if (JiangshiDrainDamage.bypasses(source)) {
            return JiangshiDrainDamage.cap(entity, source, amount);
        }
        amount = InnateOriginRules.incomingDamage(entity, source, amount);
        amount = RelicAccessoryRules.incomingDamage(entity, source, amount);
        amount = BannerNatal.incoming(entity, source, amount);
        amount = (float) Math.max(0.0D, amount * ImmortalBodyEffects.incomingSpellMultiplier(entity, source));
        amount = (float) Math.min(Float.MAX_VALUE,
                Math.max(0.0D, amount * LooseSpiritEffects.incomingMultiplier(entity, source)));
        // Only mod spells and these two vanilla damage types count as spells and reach the
        // Wu-specific multipliers below.
        boolean spell = SpellDamageSourceHelper.isModSpell(source)
                || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_);
        if (!spell) {
            return amount;
        }
        double multiplier = 1.0D;
        if (WuCultivationRules.isWu(entity)) {
            multiplier *= WuCultivationRules.bloodline(entity).incomingSpellMultiplier();
        }
        if (WuCultivationRules.hasEarthOrigin(entity) && isGrounded(entity)) {
            multiplier *= 0.7D;
        }
        // The factors multiply together, so an Eight-Nine holder hit by a five-element spell takes
        // a tenth of what remains after the bloodline and earth factors.
        if (WuCultivationRules.hasEightNine(entity) && SpellDamageSourceHelper.isFiveElementSpell(source)) {
            multiplier *= 0.1D;
        }
        return (float) Math.max(0.0D, amount * multiplier);
    }

    /**
     * The attack-bonus handlers run first, so any change they make to the amount happens before
     * the Wu reduction chain scales it.
     */
    public static void applyIncomingReduction(LivingHurtEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_ || REDUCED.put(event, true) != null) {
            return;
        }
        AttackBonusHandler.onLivingHurt(event);
        AttackBonusHandler.onNpcLivingHurt(event);
        event.setAmount(incomingDamage(event.getEntity(), event.getSource(), event.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        applyIncomingReduction(event);
    }

    /**
     * Returns true once health has been set to a survivable value, so the caller can stop the
     * death. The gates are a server level, a preventable source, no soul state for an NPC or a
     * player, lifespan not exhausted, and being Wu or holding Eight-Nine. After that, the first
     * available mechanism in priority order is used.
     */
    public static boolean tryPreventDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !LethalSaveDamageRules.canPrevent(source)) {
            return false;
        }
        // 魂魄状态下自带复活不触发。
        if (entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()) {
            return false;
        }
        CultivationData data = WuCultivationRules.data(entity);
        if (data != null && data.isSoulState()) {
            return false;
        }
        // 寿元耗尽：不给任何复活/免死机制（含地之本源）。
        if (EarthOriginRevivalHandler.lifespanBlocksRevival(entity, data)) {
            return false;
        }
        if (!WuCultivationRules.isWu(entity) && !WuCultivationRules.hasEightNine(entity)) {
            return false;
        }
        CompoundTag state = WuCultivationRules.state(entity);
        long now = WuCultivationRules.serverTime(entity);
        if (WuCultivationRules.isWu(entity)) {
            WuBloodline bloodline = WuCultivationRules.bloodline(entity);
            // A bloodline with zero cooldown never revives. Example: cooldown 12000 and fraction
            // 0.5 on 40 max health restore 20 health and half of max qi, and the revival is ready
            // again 12000 ticks later.
            if (bloodline.reviveCooldownTicks() > 0 && now >= state.m_128454_(REVIVE_READY)) {
                state.m_128356_(REVIVE_READY, now + bloodline.reviveCooldownTicks());
                // The floor of 1 keeps a tiny fraction from leaving the entity at 0 health.
                entity.m_21153_((float) Math.max(1.0D, entity.m_21233_() * bloodline.reviveFraction()));
                refillQi(entity, bloodline.reviveFraction());
                revivalFeedback(entity, "ancestry");
                return true;
            }
        }
        if (WuCultivationRules.hasEightNine(entity) && now >= state.m_128454_(ART_READY)) {
            // The art is ready again after 6000 ticks and grants 200 ticks of invulnerability,
            // which isInvulnerable checks; health is set to exactly 1.
            state.m_128356_(ART_READY, now + 6_000L);
            state.m_128356_(INVULNERABLE_UNTIL, now + 200L);
            entity.m_21153_(1.0F);
            revivalFeedback(entity, "eight_nine");
            return true;
        }
        // 地之本源：着地时免死。
        if (WuCultivationRules.hasEarthOrigin(entity) && isGrounded(entity)) {
            // Earth origin has no cooldown: it saves the entity whenever it is grounded, and only
            // its feedback is throttled.
            entity.m_21153_(1.0F);
            revivalFeedback(entity, "earth");
            return true;
        }
        return false;
    }

    /**
     * Player data is set to the target fraction of max qi (at least 1) even when current qi is
     * higher. An NPC only gains qi up to that target and never loses any.
     */
    private static void refillQi(LivingEntity entity, double fraction) {
        CultivationData data = WuCultivationRules.data(entity);
        if (data != null) {
            data.setCurrentQi(Math.max(1L, Math.round(data.getMaxQi() * fraction)));
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            long target = Math.max(1L, Math.round(npc.getMaxQi() * fraction));
            if (target > npc.getCurrentQi()) {
                npc.addQi(target - npc.getCurrentQi());
            }
        }
    }

    /**
     * Broadcasts entity event 35 and a sound; players also get the revival message as an overlay
     * and a capability resync. The now >= previous test lets earth feedback play again if server
     * time moves backwards.
     */
    private static void revivalFeedback(LivingEntity entity, String kind) {
        if ("earth".equals(kind)) {
            long now = WuCultivationRules.serverTime(entity);
            Long previous = EARTH_FEEDBACK.get(entity);
            if (previous != null && now >= previous && now - previous < 40L) {
                return;
            }
            EARTH_FEEDBACK.put(entity, now);
        }
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_7605_(entity, (byte) 35);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_,
                    SoundSource.NEUTRAL, 0.8F, 0.8F);
        }
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.wu.revive." + kind), true);
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Counts positive, finite final damage taken by a Wu; every hitsPerPoint hits adds one
     * BattleBonus point. Example: threshold 3 with remainder 2 makes the next hit count 3, stores
     * 0 and raises the bonus by one.
     */
    public static void recordIncomingFinalDamage(LivingEntity entity, float amount) {
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || !Float.isFinite(amount) || amount <= 0.0F || !WuCultivationRules.isWu(entity)) {
            return;
        }
        int threshold = WuCultivationRules.bloodline(entity).hitsPerPoint();
        if (threshold <= 0) {
            return;
        }
        CompoundTag state = WuCultivationRules.state(entity);
        long now = WuCultivationRules.serverTime(entity);
        // A gap of 6000 ticks since the last hit clears the remainder and the bonus before this
        // hit is counted.
        if (now - state.m_128454_("LastDamageAt") >= 6_000L) {
            state.m_128405_("HitRemainder", 0);
            setBattleBonus(entity, state, 0);
        }
        state.m_128356_("LastDamageAt", now);
        int hits = state.m_128451_("HitRemainder") + 1;
        state.m_128405_("HitRemainder", hits % threshold);
        if (hits >= threshold) {
            // Adding in long and clamping to Integer.MAX_VALUE keeps the counter from overflowing;
            // a negative stored bonus is treated as 0.
            setBattleBonus(entity, state, (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0, state.m_128451_("BattleBonus")) + 1L));
        }
    }

    /**
     * Returning early when the value is unchanged means repeated resets to 0 cause no NPC updates
     * or client syncs.
     */
    private static void setBattleBonus(LivingEntity entity, CompoundTag state, int points) {
        if (state.m_128451_("BattleBonus") == points) {
            return;
        }
        state.m_128405_("BattleBonus", points);
        if (entity instanceof WanderingCultivatorEntity npc) {
            npc.setWuBattleBonus(points);
        }
        if (entity instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Keeps a single MULTIPLY_BASE modifier equal to the bloodline multiplier minus 1, so 1.5 adds
     * 0.5 × base. A modifier whose amount or operation differs is replaced; non-Wu entities end up
     * with none, because their amount is 0.
     */
    public static void refreshHealthModifier(LivingEntity entity) {
        boolean wu = WuCultivationRules.isWu(entity);
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health == null) {
            return;
        }
        double amount = wu ? WuCultivationRules.bloodline(entity).maxHealthMultiplier() - 1.0D : 0.0D;
        AttributeModifier existing = health.m_22111_(HEALTH_MODIFIER);
        if (existing != null && (existing.m_22218_() != amount
                || existing.m_22217_() != AttributeModifier.Operation.MULTIPLY_BASE)) {
            health.m_22120_(HEALTH_MODIFIER);
        }
        if (amount != 0.0D && health.m_22111_(HEALTH_MODIFIER) == null) {
            health.m_22118_(new AttributeModifier(HEALTH_MODIFIER, "teldavo_wu_health",
                    amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // Current health above the new maximum is clamped down.
        if (entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // The health modifier is refreshed every tick for every living entity, so an entity that
        // loses Wu status also loses the modifier.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()) {
            return;
        }
        boolean wu = WuCultivationRules.isWu(entity);
        refreshHealthModifier(entity);
        long now = WuCultivationRules.serverTime(entity);
        if (!wu || now % 20L != 0L) {
            return;
        }
        CultivationData data = WuCultivationRules.data(entity);
        if (data != null && data.isSoulState()
                || entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()) {
            return;
        }
        CompoundTag state = WuCultivationRules.state(entity);
        // Repeats the idle reset from recordIncomingFinalDamage, so the bonus expires even when no
        // further hits arrive.
        if (now - state.m_128454_("LastDamageAt") >= 6_000L) {
            state.m_128405_("HitRemainder", 0);
            setBattleBonus(entity, state, 0);
        }
        // Example: a recovery fraction of 0.01 plus the grounded earth 0.02 on 40 max health heals
        // 1.2 every 20 ticks.
        double heal = WuCultivationRules.bloodline(entity).healthRecoveryFraction();
        boolean earth = WuCultivationRules.hasEarthOrigin(entity) && isGrounded(entity);
        if (earth) {
            heal += 0.02D;
        }
        if (entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_((float) (entity.m_21233_() * heal));
        }
        if (earth) {
            // Players are resynced only when their qi really changed; NPC qi is added directly
            // without a sync.
            long beforeQi = data == null ? 0L : data.getCurrentQi();
            if (data != null) {
                data.setCurrentQi(data.getCurrentQi() + Math.max(1L, Math.round(data.getMaxQi() * 0.02D)));
            } else if (entity instanceof WanderingCultivatorEntity npc) {
                npc.addQi(Math.max(1L, Math.round(npc.getMaxQi() * 0.02D)));
            }
            if (entity instanceof ServerPlayer player && data != null
                    && data.getCurrentQi() != beforeQi) {
                CapabilityEvents.syncToClient(player);
            }
        }
    }
}
