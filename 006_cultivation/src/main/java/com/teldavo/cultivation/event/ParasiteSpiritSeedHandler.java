/*
 * Turns qualifying melee or projectile hits into parasite seed plantings on the damaged entity. A
 * hit from a living attacker is checked, a Qi payment is prepared, and then an existing seed
 * entity for the target is reused (via `plant`) or a new one is spawned. Qi is only deducted once
 * the seed exists. Each planting deals scaled trigger damage, and reaching `MAX_LAYERS` starts a
 * damage bloom. The public lookups keep at most one active seed per target UUID.
 * `finishWithoutBloom` is the shared way seeds end with optional wither effects.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ParasiteSpiritSeedHandler {
    /**
     * Layer count at which a planting stops being a plain stack and triggers the damage bloom in
     * `onLivingDamage`.
     */
    public static final int MAX_LAYERS = 5;
    public static final int DURATION_TICKS = 240;
    public static final long QI_COST_PER_TRIGGER = 2L;
    public static final float TRIGGER_DAMAGE_BASE = 4.0F;
    public static final float DAMAGE_BLOOM_BASE = 25.0F;
    public static final float DAMAGE_BLOOM_SPAN_BLOCKS = 4.5F;
    /**
     * Key used both to build the seed's own damage source and to recognise that damage in
     * `onLivingDamage`.
     */
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_,
        new ResourceLocation("teldavo_cultivation", "parasite_spirit_seed"));
    // Used when the mixed visual seed happens to be zero.
    private static final int NON_ZERO_SEED_FALLBACK = 0x50535344;
    /**
     * Jade dust marks plantings and blooms, and gold dust is added only on a takeover.
     */
    private static final DustParticleOptions JADE_DUST = new DustParticleOptions(new org.joml.Vector3f(0.13F, 0.86F, 0.30F), 1.05F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new org.joml.Vector3f(0.96F, 0.76F, 0.20F), 0.90F);

    private ParasiteSpiritSeedHandler() {}

    /**
     * Runs at LOWEST priority so every other damage listener has already had its chance to cancel
     * the event, which is checked first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level) || target.m_213877_() || !target.m_6084_()) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null || source.m_276093_(DAMAGE_TYPE)) {
            return;
        }

        // The credited attacker must be a different living entity on the same level, and the hit
        // must pass `isMeleeOrProjectileHit`.
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == target || attacker.m_9236_() != level
            || !isMeleeOrProjectileHit(source, attacker)) {
            return;
        }

        if (!canTriggerAgainst(attacker, target)) {
            return;
        }

        // The payment is only prepared here, not spent, so every early return between here and
        // `commit` leaves the payer's Qi untouched.
        TriggerPayment payment = TriggerPayment.prepare(attacker);
        if (payment == null) {
            return;
        }
        int visualSeed = nextVisualSeed(attacker);

        // `activePool` also discards any duplicate seeds for this target, so at most one pool is
        // stacked on.
        ParasiteSpiritSeedEntity pool = activePool(level, target);
        // A takeover means an existing seed has a recorded owner other than this attacker; a pool
        // with a null owner is stacked without counting as a takeover.
        boolean takeover = pool != null && pool.ownerUuid() != null
            && !pool.ownerUuid().equals(attacker.m_20148_());
        int layers;
        if (pool == null) {
            pool = ModEntities.PARASITE_SPIRIT_SEED.get().m_20615_(level);
            if (pool == null) return;
            pool.configure(attacker, target, visualSeed);
            // If the level refuses the new entity, it is discarded and the method returns before
            // `commit`, so a failed spawn costs no Qi.
            if (!level.m_7967_(pool)) {
                pool.m_146870_();
                return;
            }
            layers = 1;
        } else {
            // `plant` returns the pool's layer count after this hit, which drives the effects, the
            // message and the bloom check below.
            layers = pool.plant(attacker, visualSeed);
        }

        payment.commit();
        playPlantImpact(level, target, layers, takeover);
        message(attacker, takeover
            ? "message.teldavo_cultivation.parasite_spirit_seed.taken_over" : "message.teldavo_cultivation.parasite_spirit_seed.planted",
            layers, MAX_LAYERS);
        // Damage dealt with the seed's own damage type is skipped above, so it never re-triggers a seed.
        target.m_6469_(damageSource(level, attacker),
            SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, TRIGGER_DAMAGE_BASE));

        // With `MAX_LAYERS` at 5, the first four stacking hits stop here, and the fifth reaches
        // the bloom.
        if (layers < MAX_LAYERS) {
            return;
        }

        // The bloom's effects and damage happen only when `beginRelease` returns true for
        // `DAMAGE_BLOOM`.
        if (!pool.beginRelease(ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM, 0)) {
            return;
        }
        playDamageBloom(level, pool.m_20182_());
        target.m_6469_(damageSource(level, attacker),
            SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, DAMAGE_BLOOM_BASE));
        message(attacker, "message.teldavo_cultivation.parasite_spirit_seed.damage_bloom");
    }

    /**
     * Either of the two listed damage types counts immediately. Otherwise the source must carry
     * the checked tag, or arrive through a direct entity other than the attacker while still being
     * credited to the attacker.
     */
    private static boolean isMeleeOrProjectileHit(DamageSource source, LivingEntity attacker) {
        if (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)) return true;
        Entity direct = source.m_7640_();
        return source.m_269533_(DamageTypeTags.f_268524_)
            || (direct != null && direct != attacker && source.m_7639_() == attacker);
    }

    /**
     * A same-sect pair is rejected before any other test. After that, the attacker must pass its
     * own state checks and the spirit lock, `m_7307_` is checked in both directions, and both the
     * soul-state and sect-combat rules must allow the effect.
     */
    private static boolean canTriggerAgainst(LivingEntity attacker, LivingEntity target) {
        if (!(attacker.m_9236_() instanceof ServerLevel level) || SectSavedData.get(level).sameSect(attacker, target)) {
            return false;
        }
        return attacker.m_6084_() && !attacker.m_213877_() && !SpiritLockHandler.isEntityLocked(attacker)
            && !attacker.m_7307_(target) && !target.m_7307_(attacker)
            && SoulStateHandler.canOrdinaryAffect(attacker, target)
            && SectCombatHandler.canApplyOffensiveEffect(attacker, target);
    }

    /**
     * The source names the attacker as both causing and direct entity, and it is tagged with the
     * seed spell as its origin and with the `WOOD` element.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity attacker) {
        Holder<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_TYPE);
        return SpellDamageSourceHelper.markElement(
            SpellDamageSourceHelper.markOrigin(new DamageSource(type, attacker, attacker), Spell.PARASITE_SPIRIT_SEED),
            SpellElement.WOOD);
    }

    /**
     * Nothing happens unless `beginRelease` accepts the reason. `TEST_CLEANUP` ends silently,
     * `NATURAL_WITHER` plays the wither effects and tells the owner, and any other reason ends
     * with no effects here.
     */
    public static void finishWithoutBloom(ParasiteSpiritSeedEntity pool, ParasiteSpiritSeedEntity.ReleaseReason reason) {
        if (pool == null || !pool.beginRelease(reason, 0)) return;
        if (!(pool.m_9236_() instanceof ServerLevel level) || reason == ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP) {
            return;
        }
        if (reason == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER) {
            playWither(level, pool.m_20182_(), pool.getTerminalLayers());
            message(pool.owner(level), "message.teldavo_cultivation.parasite_spirit_seed.withered");
        }
    }

    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, @Nullable LivingEntity target) {
        return target == null ? null : activePool(level, target.m_20148_());
    }

    /**
     * The pool with the lowest entity id wins. Each later duplicate is released as `TEST_CLEANUP`,
     * so it ends silently, and then has `m_146870_` called on it.
     */
    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, @Nullable UUID targetId) {
        List<ParasiteSpiritSeedEntity> pools = activePools(level, targetId);
        if (pools.isEmpty()) return null;
        ParasiteSpiritSeedEntity winner = pools.get(0);
        for (int i = 1; i < pools.size(); i++) {
            ParasiteSpiritSeedEntity duplicate = pools.get(i);
            finishWithoutBloom(duplicate, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
            duplicate.m_146870_();
        }
        return winner;
    }

    /**
     * Scans every entity in the level, keeping seeds in their active phase whose target UUID
     * matches. The result is sorted ascending by `m_19879_` and returned as an unmodifiable copy,
     * and a null level or id yields an empty list.
     */
    public static List<ParasiteSpiritSeedEntity> activePools(ServerLevel level, @Nullable UUID targetId) {
        if (level == null || targetId == null) return List.of();
        List<ParasiteSpiritSeedEntity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ParasiteSpiritSeedEntity pool
                && pool.isActivePhase() && targetId.equals(pool.targetUuid())) {
                found.add(pool);
            }
        }
        found.sort(Comparator.comparingInt(Entity::m_19879_));
        return List.copyOf(found);
    }

    public static void clearForGameTest(@Nullable ServerLevel level) {
        if (level == null) return;
        // Seeds are gathered into a separate list first, so they are released and discarded only
        // after the scan of the level's entities has finished.
        List<ParasiteSpiritSeedEntity> pools = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ParasiteSpiritSeedEntity pool) pools.add(pool);
        }
        for (ParasiteSpiritSeedEntity pool : pools) {
            finishWithoutBloom(pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
            pool.m_146870_();
        }
    }

    /**
     * A non-finite or negative multiplier falls back to 1.0. A finite value above the float range
     * is capped at `Float.MAX_VALUE` so the cast cannot become infinity.
     */
    public static float damageMultiplierSnapshot(LivingEntity owner) {
        double multiplier = SpellScalingHelper.damageMultiplier(owner, Spell.PARASITE_SPIRIT_SEED);
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) return 1.0F;
        return (float) Math.min(Float.MAX_VALUE, multiplier);
    }

    public static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * The attacker's random int, its `m_19879_` times one constant and its `f_19797_` times
     * another are XORed together. A zero result is replaced, so callers always get a non-zero
     * seed.
     */
    private static int nextVisualSeed(LivingEntity attacker) {
        int mixed = attacker.m_217043_().m_188502_()
            ^ (attacker.m_19879_() * 0x45D9F3B)
            ^ (attacker.f_19797_ * 0x119DE1F3);
        return mixed == 0 ? NON_ZERO_SEED_FALLBACK : mixed;
    }

    private static void playPlantImpact(ServerLevel level, LivingEntity target, int layers, boolean takeover) {
        Vec3 center = centerOf(target);
        // Particle count grows with layers, from 11 at one layer to 23 at five. Pitch rises from
        // 0.96 to 1.28 over the same range.
        int count = 8 + layers * 3;
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_, center.f_82481_, count,
            0.28D, 0.36D, 0.28D, 0.035D);
        if (takeover) {
            level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, 10,
                0.32D, 0.30D, 0.32D, 0.04D);
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
            SoundEvents.f_11765_, SoundSource.PLAYERS, 0.55F, 0.88F + layers * 0.08F);
    }

    private static void playDamageBloom(ServerLevel level, Vec3 center) {
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 72,
            1.55D, 0.85D, 1.55D, 0.12D);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_,
            34, 1.25D, 0.75D, 1.25D, 0.08D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
            SoundEvents.f_11756_, SoundSource.PLAYERS, 1.20F, 0.72F);
    }

    private static void playWither(ServerLevel level, Vec3 center, int layers) {
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
            5 + Math.max(0, layers) * 3, 0.32D, 0.42D, 0.32D, 0.018D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
            SoundEvents.f_11988_, SoundSource.PLAYERS, 0.45F, 0.66F);
    }

    /**
     * Only server players receive the action-bar text, so NPC and maid attackers are silently
     * skipped.
     */
    private static void message(@Nullable LivingEntity entity, String key, Object... args) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /**
     * One record covers three payer kinds. For a maid, `playerData` holds the maid's own data and
     * `maid` holds the attacking entity, while `player` and `npc` stay null.
     */
    private record TriggerPayment(@Nullable ServerPlayer player, @Nullable CultivationData playerData,
                                  @Nullable WanderingCultivatorEntity npc, long cost,
                                  @Nullable LivingEntity maid) {
        @Nullable
        static TriggerPayment prepare(LivingEntity attacker) {
            MaidCultivationState maid = MaidCultivationAccess.find(attacker);
            if (maid != null) {
                if (!maid.data().isSpellEnabled(Spell.PARASITE_SPIRIT_SEED)
                    || !Spell.canCastAtRealm(Spell.PARASITE_SPIRIT_SEED, maid.data().getRealm())) {
                    return null;
                }
                long cost = MaidCultivationStats.spellCost(attacker, maid,
                    Spell.PARASITE_SPIRIT_SEED, QI_COST_PER_TRIGGER);
                return maid.data().getCurrentQi() < cost ? null : new TriggerPayment(null, maid.data(), null, cost, attacker);
            }
            if (attacker instanceof ServerPlayer player) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data == null || !data.isSpellEnabled(Spell.PARASITE_SPIRIT_SEED)) return null;
                long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(player,
                    Spell.PARASITE_SPIRIT_SEED, QI_COST_PER_TRIGGER);
                return data.getCurrentQi() < cost ? null : new TriggerPayment(player, data, null, cost, null);
            }
            if (attacker instanceof WanderingCultivatorEntity npc) {
                if (npc.isNpcSoulState() || !NpcSpellCaster.knows(npc, Spell.PARASITE_SPIRIT_SEED)) return null;
                long cost = NpcSpellCaster.spellCost(npc, Spell.PARASITE_SPIRIT_SEED);
                return npc.getCurrentQi() < cost ? null : new TriggerPayment(null, null, npc, cost, null);
            }
            return null;
        }

        /**
         * Deducts the prepared cost and then syncs the changed data: maid data through
         * `MaidCultivationAccess`, player data to the client, or the NPC's own Qi through
         * `deductQi`.
         */
        void commit() {
            if (maid != null && playerData != null) {
                playerData.setCurrentQi(playerData.getCurrentQi() - cost);
                MaidCultivationAccess.sync(maid);
            } else if (player != null && playerData != null) {
                playerData.setCurrentQi(playerData.getCurrentQi() - cost);
                CapabilityEvents.syncToClient(player);
            } else if (npc != null) {
                npc.deductQi(cost);
            }
        }
    }
}
