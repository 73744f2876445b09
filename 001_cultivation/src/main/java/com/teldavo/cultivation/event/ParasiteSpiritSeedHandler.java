/*
 * Plants a shared parasite seed pool on a living target when a qualifying melee or projectile hit
 * lands, charges the attacker qi, deals trigger damage, and blooms for heavier damage once the
 * pool reaches MAX_LAYERS. onLivingDamage filters the hit, prepares a TriggerPayment, then either
 * spawns a new pool entity or plants another layer on the existing one, and only then commits the
 * payment. activePool keeps one active pool per target and retires extras through
 * finishWithoutBloom. finishWithoutBloom ends a pool outside a bloom and shows effects only for
 * natural withering.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** 寄生灵种：攻击者命中时在目标身上共享一个种子池，叠满层数后爆发。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ParasiteSpiritSeedHandler {
    /**
     * Layer count that triggers the bloom: a plant that brings the pool to 5 layers blooms, while
     * layers 1 to 4 only deal trigger damage.
     */
    public static final int MAX_LAYERS = 5;
    public static final int DURATION_TICKS = 240;
    /**
     * Base qi per trigger for players, scaled by TechniqueBonusHelper before the affordability
     * check; NPCs pay NpcSpellCaster.spellCost instead.
     */
    public static final long QI_COST_PER_TRIGGER = 3L;
    /**
     * Base for the damage dealt on every successful plant, scaled per attacker by
     * SpellScalingHelper.
     */
    public static final float TRIGGER_DAMAGE_BASE = 4.0F;
    /**
     * Base for the one-off bloom damage dealt when a plant reaches MAX_LAYERS.
     */
    public static final float DAMAGE_BLOOM_BASE = 25.0F;
    public static final float DAMAGE_BLOOM_SPAN_BLOCKS = 4.5F;
    /**
     * Damage type for every hit this handler deals; onLivingDamage ignores sources of this type,
     * so its own trigger and bloom damage never plant further seeds.
     */
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("teldavo_cultivation", "parasite_spirit_seed"));

    /**
     * Substituted when the mixed visual seed comes out as zero, so configure and plant always
     * receive a non-zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x50535344;
    private static final DustParticleOptions JADE_DUST = new DustParticleOptions(new Vector3f(0.13F, 0.86F, 0.30F), 1.05F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.76F, 0.20F), 0.90F);

    private ParasiteSpiritSeedHandler() {
    }

    /**
     * LOWEST priority lets other handlers cancel first, and the cancel check below then skips the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level) || target.m_213877_() || !target.m_6084_()) {
            return;
        }
        DamageSource source = event.getSource();
        // Rejects missing sources, the handler's own damage type, non-living or self attackers,
        // attackers in a different level, hits that are not melee or projectile, and pairs that
        // canTriggerAgainst refuses.
        if (source == null || source.m_276093_(DAMAGE_TYPE) || !(source.m_7639_() instanceof LivingEntity attacker) || attacker == target
                || attacker.m_9236_() != level || !isMeleeOrProjectileHit(source, attacker) || !canTriggerAgainst(attacker, target)) {
            return;
        }
        // Affordability is checked here but qi is only deducted at commit, so a failed spawn below
        // costs the attacker nothing.
        TriggerPayment payment = TriggerPayment.prepare(attacker);
        if (payment == null) {
            return;
        }

        int visualSeed = nextVisualSeed(attacker);
        ParasiteSpiritSeedEntity pool = activePool(level, target);
        // A takeover is a hit on an existing pool owned by someone else; it still counts as a
        // plant but adds gold particles and a different message.
        boolean takeover = pool != null && pool.ownerUuid() != null && !pool.ownerUuid().equals(attacker.m_20148_());
        int layers;
        if (pool == null) {
            // The entity factory may return null; in that case the hit passes without cost or
            // damage.
            pool = ModEntities.PARASITE_SPIRIT_SEED.get().m_20615_(level);
            if (pool == null) {
                return;
            }
            pool.configure(attacker, target, visualSeed);
            // If the level rejects the new pool, m_146870_ is called on it and the handler returns
            // before charging.
            if (!level.m_7967_(pool)) {
                pool.m_146870_();
                return;
            }
            layers = 1;
        } else {
            // plant returns the pool's layer count after this hit, which drives particles, message
            // and the bloom check.
            layers = pool.plant(attacker, visualSeed);
        }
        payment.commit();
        playPlantImpact(level, target, layers, takeover);
        message(attacker, takeover ? "message.teldavo_cultivation.parasite_spirit_seed.taken_over"
                : "message.teldavo_cultivation.parasite_spirit_seed.planted", layers, MAX_LAYERS);
        target.m_6469_(damageSource(level, attacker),
                SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, TRIGGER_DAMAGE_BASE));
        // Example: a pool holding 4 layers gets planted to 5, which is not below MAX_LAYERS, so
        // the bloom runs.
        if (layers < MAX_LAYERS) {
            return;
        }

        // If beginRelease refuses, the bloom is skipped entirely: no particles, bloom damage or
        // message.
        if (!pool.beginRelease(ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM, 0)) {
            return;
        }
        Vec3 bloomCenter = pool.m_20182_();
        playDamageBloom(level, bloomCenter);
        target.m_6469_(damageSource(level, attacker),
                SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, DAMAGE_BLOOM_BASE));
        message(attacker, "message.teldavo_cultivation.parasite_spirit_seed.damage_bloom");
    }

    /**
     * Accepts the two listed damage types outright, otherwise any source carrying the tag, or an
     * indirect hit whose direct entity is something other than the attacker while the attacker is
     * still the cause.
     */
    private static boolean isMeleeOrProjectileHit(DamageSource source, LivingEntity attacker) {
        if (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)) {
            return true;
        }
        Entity direct = source.m_7640_();
        return source.m_269533_(DamageTypeTags.f_268524_)
                || (direct != null && direct != attacker && source.m_7639_() == attacker);
    }

    /**
     * Same-sect pairs are refused first; the rest requires the attacker's own state checks, no
     * spirit lock, neither side's m_7307_ check against the other, and both soul-state and
     * sect-combat permission.
     */
    private static boolean canTriggerAgainst(LivingEntity attacker, LivingEntity target) {
        if (!(attacker.m_9236_() instanceof ServerLevel level) || SectSavedData.get(level).sameSect(attacker, target)) {
            return false;
        }
        return attacker.m_6084_()
                && !attacker.m_213877_()
                && !SpiritLockHandler.isEntityLocked(attacker)
                && !attacker.m_7307_(target)
                && !target.m_7307_(attacker)
                && SoulStateHandler.canOrdinaryAffect(attacker, target)
                && SectCombatHandler.canApplyOffensiveEffect(attacker, target);
    }

    /**
     * Looks the seed damage type up in the level's registry and names the attacker as both direct
     * and causing entity.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity attacker) {
        Holder<DamageType> holder = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE_TYPE);
        return new DamageSource(holder, attacker, attacker);
    }

    public static void finishWithoutBloom(ParasiteSpiritSeedEntity pool, ParasiteSpiritSeedEntity.ReleaseReason reason) {
        // beginRelease runs before the other checks, so a TEST_CLEANUP pool is still released but
        // gets no effects or message.
        if (pool == null || !pool.beginRelease(reason, 0) || !(pool.m_9236_() instanceof ServerLevel level)
                || reason == ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP) {
            return;
        }
        // Only natural withering shows particles and tells the owner; any other reason ends
        // silently.
        if (reason == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER) {
            playWither(level, pool.m_20182_(), pool.getTerminalLayers());
            message(pool.owner(level), "message.teldavo_cultivation.parasite_spirit_seed.withered");
        }
    }

    /** 同一目标只保留一个激活池；多余的池会被移除。 */
    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, LivingEntity target) {
        return target == null ? null : activePool(level, target.m_20148_());
    }

    /**
     * Pools are ordered by m_19879_, so the lowest one wins and every later duplicate is released
     * and removed; for example pools 12 and 40 leave 12 active.
     */
    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, UUID targetId) {
        List<ParasiteSpiritSeedEntity> pools = activePools(level, targetId);
        if (pools.isEmpty()) {
            return null;
        }
        ParasiteSpiritSeedEntity winner = pools.get(0);
        for (int i = 1; i < pools.size(); i++) {
            ParasiteSpiritSeedEntity duplicate = pools.get(i);
            // TEST_CLEANUP keeps duplicate removal free of wither particles and owner messages.
            finishWithoutBloom(duplicate, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
            duplicate.m_146870_();
        }
        return winner;
    }

    /**
     * Scans every entity in the level and keeps active-phase pools whose target matches; null
     * level or id yields an empty list, and the result is an unmodifiable copy.
     */
    public static List<ParasiteSpiritSeedEntity> activePools(ServerLevel level, UUID targetId) {
        if (level == null || targetId == null) {
            return List.of();
        }
        List<ParasiteSpiritSeedEntity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ParasiteSpiritSeedEntity pool && pool.isActivePhase()
                    && targetId.equals(pool.targetUuid())) {
                found.add(pool);
            }
        }
        // Sorting gives activePool a stable winner regardless of entity iteration order.
        found.sort(Comparator.comparingInt(Entity::m_19879_));
        return List.copyOf(found);
    }

    /**
     * Releases and removes every seed pool in the level, in any phase, with no visible effects.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Pools are collected first so removals do not happen while the level's entities are being
        // iterated.
        List<ParasiteSpiritSeedEntity> pools = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ParasiteSpiritSeedEntity pool) {
                pools.add(pool);
            }
        }
        for (ParasiteSpiritSeedEntity pool : pools) {
            finishWithoutBloom(pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
            pool.m_146870_();
        }
    }

    /**
     * Falls back to 1.0 for NaN, infinite or negative multipliers; for example 1.5 stays 1.5, -0.2
     * becomes 1.0, positive infinity becomes 1.0.
     */
    public static float damageMultiplierSnapshot(LivingEntity owner) {
        double multiplier = SpellScalingHelper.damageMultiplier(owner, Spell.PARASITE_SPIRIT_SEED);
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
            return 1.0F;
        }
        // Finite values above the float range are clamped before the cast, so a multiplier of 1e40
        // becomes Float.MAX_VALUE instead of infinity.
        return (float) Math.min(Float.MAX_VALUE, multiplier);
    }

    /**
     * Offsets the entity position upward by half of m_20206_, used as the target point for plant
     * particles and sound.
     */
    public static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    private static int nextVisualSeed(LivingEntity attacker) {
        // Multiplication binds tighter than XOR, so the random int is XORed with the two scaled
        // values.
        int mixed = attacker.m_217043_().m_188502_() ^ attacker.m_19879_() * 0x45D9F3B ^ attacker.f_19797_ * 0x119DE1F3;
        return mixed == 0 ? NON_ZERO_SEED_FALLBACK : mixed;
    }

    private static void playPlantImpact(ServerLevel level, LivingEntity target, int layers, boolean takeover) {
        Vec3 center = centerOf(target);
        // Particle count grows with layers: 1 layer gives 11 particles, 5 layers give 23.
        int count = 8 + layers * 3;
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_, center.f_82481_, count, 0.28, 0.36, 0.28, 0.035);
        if (takeover) {
            level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, 10, 0.32, 0.30, 0.32, 0.04);
        }
        // Pitch rises per layer, from 0.96 at 1 layer to 1.28 at 5.
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11765_,
                SoundSource.PLAYERS, 0.55F, 0.88F + layers * 0.08F);
    }

    private static void playDamageBloom(ServerLevel level, Vec3 center) {
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 72, 1.55, 0.85, 1.55, 0.12);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_, 34, 1.25, 0.75, 1.25, 0.08);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11756_,
                SoundSource.PLAYERS, 1.2F, 0.72F);
    }

    private static void playWither(ServerLevel level, Vec3 center, int layers) {
        // Negative layer counts are clamped, so the count is at least 5; 3 terminal layers give 14
        // particles.
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
                5 + Math.max(0, layers) * 3, 0.32, 0.42, 0.32, 0.018);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11988_,
                SoundSource.PLAYERS, 0.45F, 0.66F);
    }

    /**
     * Only server players get messages; NPC attackers and a null owner are ignored.
     */
    private static void message(@Nullable LivingEntity entity, String key, Object... args) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /**
     * Holds either a player with their cultivation data or an NPC, plus the resolved cost, so the
     * check and the later deduction use the same amount.
     */
    private record TriggerPayment(@Nullable ServerPlayer player, @Nullable CultivationData playerData,
                                  @Nullable WanderingCultivatorEntity npc, long cost) {
        @Nullable
        static TriggerPayment prepare(LivingEntity attacker) {
            if (attacker instanceof ServerPlayer player) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                // Players need cultivation data and the spell enabled before any cost is computed.
                if (data == null || !data.isSpellEnabled(Spell.PARASITE_SPIRIT_SEED)) {
                    return null;
                }
                long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                        player, Spell.PARASITE_SPIRIT_SEED, QI_COST_PER_TRIGGER);
                // The check uses "less than", so qi equal to the cost is enough: 3 qi against a
                // cost of 3 pays and leaves 0.
                return data.getCurrentQi() < cost ? null : new TriggerPayment(player, data, null, cost);
            }
            if (attacker instanceof WanderingCultivatorEntity npc) {
                // NPCs in soul state, or NPCs without this spell in their list, cannot trigger it.
                if (npc.isNpcSoulState() || !npc.getSpellIds().contains(Spell.PARASITE_SPIRIT_SEED.id())) {
                    return null;
                }
                long cost = NpcSpellCaster.spellCost(npc, Spell.PARASITE_SPIRIT_SEED);
                return npc.getCurrentQi() < cost ? null : new TriggerPayment(null, null, npc, cost);
            }
            return null;
        }

        /**
         * Deducts the prepared cost; for players the new qi is then pushed to their client so the
         * display matches.
         */
        void commit() {
            if (player != null && playerData != null) {
                playerData.setCurrentQi(playerData.getCurrentQi() - cost);
                CapabilityEvents.syncToClient(player);
            } else if (npc != null) {
                npc.deductQi(cost);
            }
        }
    }
}
