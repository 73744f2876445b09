/*
 * Plants a parasite seed on a living target when a qualifying attacker lands a melee or projectile
 * hit, charging qi and dealing a small scaled hit each time. onLivingDamage validates the hit and
 * the pair, prices the trigger through TriggerPayment, then either spawns a new
 * ParasiteSpiritSeedEntity pool or adds a layer to the one already on the target. When the layer
 * count reaches MAX_LAYERS the pool is released as a damage bloom with a larger hit. activePool
 * keeps one pool per target by removing duplicates. finishWithoutBloom is the shared exit for
 * pools that end for other reasons.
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
     * Layer count at which a plant triggers the damage bloom; with 5, the fifth successful plant
     * on one target blooms.
     */
    public static final int MAX_LAYERS = 5;
    public static final int DURATION_TICKS = 240;
    /**
     * Base qi charged per plant, before the maid, player or NPC cost helper in TriggerPayment
     * adjusts it.
     */
    public static final long QI_COST_PER_TRIGGER = 3L;
    public static final float TRIGGER_DAMAGE_BASE = 4.0F;
    public static final float DAMAGE_BLOOM_BASE = 25.0F;
    public static final float DAMAGE_BLOOM_SPAN_BLOCKS = 4.5F;
    public static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("teldavo_cultivation", "parasite_spirit_seed"));

    /**
     * Fixed non-zero constant returned by nextVisualSeed when the mixed value comes out as zero,
     * so a visual seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x50535344;
    private static final DustParticleOptions JADE_DUST =
            new DustParticleOptions(new Vector3f(0.13F, 0.86F, 0.30F), 1.05F);
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(0.96F, 0.76F, 0.20F), 0.90F);

    private ParasiteSpiritSeedHandler() {}

    /**
     * LOWEST priority with the cancel check lets every other damage handler act first, so seeds
     * are planted only on hits that still stand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)
                || target.m_213877_() || !target.m_6084_()) return;
        DamageSource source = event.getSource();
        // The seed's own damage type never re-triggers planting.
        if (source == null || source.m_276093_(DAMAGE_TYPE)) return;
        if (!(source.m_7639_() instanceof LivingEntity attacker)
                || attacker == target || attacker.m_9236_() != level
                || !isMeleeOrProjectileHit(source, attacker)
                || !canTriggerAgainst(attacker, target)) {
            return;
        }

        // Payment is priced before any entity is created, so an attacker who cannot afford the
        // trigger spawns nothing.
        TriggerPayment payment = TriggerPayment.prepare(attacker);
        if (payment == null) return;

        int visualSeed = nextVisualSeed(attacker);
        ParasiteSpiritSeedEntity pool = activePool(level, target);
        // The pool counts as taken over only when its recorded owner is a different UUID; a pool
        // with no owner counts as the attacker's own.
        boolean inheritedFromAnotherCaster = pool != null
                && pool.ownerUuid() != null
                && !pool.ownerUuid().equals(attacker.m_20148_());
        int layersAfterPlanting;
        if (pool == null) {
            pool = ModEntities.PARASITE_SPIRIT_SEED.get().m_20615_(level);
            if (pool == null) return;
            pool.configure(attacker, target, visualSeed);
            // If the level refuses the new pool it is discarded and the method returns before
            // commit, so no qi is spent on a failed plant.
            if (!level.m_7967_(pool)) {
                pool.m_146870_();
                return;
            }
            layersAfterPlanting = 1;
        } else {
            layersAfterPlanting = pool.plant(attacker, visualSeed);
        }

        // Qi is deducted only after the pool exists or has accepted a layer.
        payment.commit();
        playPlantImpact(level, target, layersAfterPlanting, inheritedFromAnotherCaster);
        message(attacker, inheritedFromAnotherCaster
                        ? "message.teldavo_cultivation.parasite_spirit_seed.taken_over"
                        : "message.teldavo_cultivation.parasite_spirit_seed.planted",
                layersAfterPlanting, MAX_LAYERS);
        // The trigger hit uses the seed's own damage type, so the check at the top of this method
        // stops it from planting again. The amount is TRIGGER_DAMAGE_BASE scaled for the attacker.
        target.m_6469_(damageSource(level, attacker), SpellScalingHelper.scaledDamageFloat(attacker,
                Spell.PARASITE_SPIRIT_SEED, TRIGGER_DAMAGE_BASE));

        // The bloom needs both the full layer count and beginRelease accepting the release; if the
        // pool refuses, no bloom effects, damage or message happen.
        if (layersAfterPlanting < MAX_LAYERS
                || !pool.beginRelease(ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM, 0)) {
            return;
        }
        playDamageBloom(level, pool.m_20182_());
        target.m_6469_(damageSource(level, attacker), SpellScalingHelper.scaledDamageFloat(attacker,
                Spell.PARASITE_SPIRIT_SEED, DAMAGE_BLOOM_BASE));
        message(attacker, "message.teldavo_cultivation.parasite_spirit_seed.damage_bloom");
    }

    /**
     * Accepts two specific damage types outright, anything in the damage-type tag, or a hit
     * delivered through another entity, such as a projectile, whose causing entity is the
     * attacker.
     */
    private static boolean isMeleeOrProjectileHit(DamageSource source, LivingEntity attacker) {
        if (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)) return true;
        Entity direct = source.m_7640_();
        return source.m_269533_(DamageTypeTags.f_268524_)
                || (direct != null && direct != attacker && source.m_7639_() == attacker);
    }

    /**
     * Attackers in the same sect as the target never trigger. The attacker must also pass its own
     * state checks, not be spirit-locked, fail the m_7307_ check in both directions, and pass the
     * soul-state and sect-combat rules.
     */
    private static boolean canTriggerAgainst(LivingEntity attacker, LivingEntity target) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)
                || SectSavedData.get(level).sameSect(attacker, target)) {
            return false;
        }
        return attacker.m_6084_() && !attacker.m_213877_()
                && !SpiritLockHandler.isEntityLocked(attacker)
                && !attacker.m_7307_(target) && !target.m_7307_(attacker)
                && SoulStateHandler.canOrdinaryAffect(attacker, target)
                && SectCombatHandler.canApplyOffensiveEffect(attacker, target);
    }

    /**
     * Builds the seed damage source from the level's damage-type registry, with the attacker as
     * both direct and causing entity and the damage marked as the wood element.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity attacker) {
        Holder<DamageType> type = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE_TYPE);
        return SpellDamageSourceHelper.markElement(new DamageSource(type, attacker, attacker), SpellElement.WOOD);
    }

    /**
     * Ends a pool without a bloom. A null pool or one whose release is refused is ignored. A
     * TEST_CLEANUP release is silent, and only NATURAL_WITHER plays effects and messages the
     * owner, which happens only if the owner is a server player.
     */
    public static void finishWithoutBloom(ParasiteSpiritSeedEntity pool,
                                          ParasiteSpiritSeedEntity.ReleaseReason reason) {
        if (pool == null || !pool.beginRelease(reason, 0)) return;
        if (!(pool.m_9236_() instanceof ServerLevel level)
                || reason == ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP) return;
        if (reason == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER) {
            playWither(level, pool.m_20182_(), pool.getTerminalLayers());
            message(pool.owner(level),
                    "message.teldavo_cultivation.parasite_spirit_seed.withered");
        }
    }

    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, LivingEntity target) {
        return target == null ? null : activePool(level, target.m_20148_());
    }

    /**
     * Pools come sorted by entity id, so the lowest id wins; for example, with ids 12 and 40 on
     * one target, 40 is silently released and discarded and 12 is returned. This keeps at most one
     * active pool per target.
     */
    @Nullable
    public static ParasiteSpiritSeedEntity activePool(ServerLevel level, UUID targetId) {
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
     * Scans every entity in the level, keeping pools in their active phase that record this
     * target's UUID. A null level or UUID gives an empty list, and the result is an unmodifiable
     * copy.
     */
    public static List<ParasiteSpiritSeedEntity> activePools(ServerLevel level, UUID targetId) {
        if (level == null || targetId == null) return List.of();
        List<ParasiteSpiritSeedEntity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ParasiteSpiritSeedEntity pool
                    && pool.isActivePhase()
                    && targetId.equals(pool.targetUuid())) {
                found.add(pool);
            }
        }
        found.sort(Comparator.comparingInt(Entity::m_19879_));
        return List.copyOf(found);
    }

    /**
     * All pools, active or not, are gathered into a list before any is released, so the level's
     * entity collection is not changed while it is being walked.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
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
     * Guards the spell multiplier: NaN, infinity or a negative value gives 1.0, and a finite value
     * above the float range is capped at Float.MAX_VALUE.
     */
    public static float damageMultiplierSnapshot(LivingEntity owner) {
        double multiplier = SpellScalingHelper.damageMultiplier(owner, Spell.PARASITE_SPIRIT_SEED);
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) return 1.0F;
        return (float) Math.min(Float.MAX_VALUE, multiplier);
    }

    /**
     * Entity position raised on the y axis by half of m_20206_.
     */
    public static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * XORs a random int from the attacker, its entity id times one constant, and its tick counter
     * times another, keeping the low 32 bits of the long product.
     */
    private static int nextVisualSeed(LivingEntity attacker) {
        int mixed = attacker.m_217043_().m_188502_()
                ^ (attacker.m_19879_() * 0x45D9F3B)
                ^ ((int) ((long) attacker.f_19797_ * 0x119DE1F3L));
        return mixed == 0 ? NON_ZERO_SEED_FALLBACK : mixed;
    }

    private static void playPlantImpact(ServerLevel level, LivingEntity target,
                                        int layers, boolean inherited) {
        Vec3 center = centerOf(target);
        // Particle count and pitch grow with layers: one layer gives 11 particles at pitch 0.96,
        // five layers give 23 at pitch 1.28.
        int count = 8 + layers * 3;
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                count, 0.28D, 0.36D, 0.28D, 0.035D);
        // Gold dust is added only when the pool was taken over from another caster.
        if (inherited) {
            level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_,
                    10, 0.32D, 0.30D, 0.32D, 0.04D);
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11765_,
                SoundSource.PLAYERS, 0.55F, 0.88F + layers * 0.08F);
    }

    private static void playDamageBloom(ServerLevel level, Vec3 center) {
        level.m_8767_(JADE_DUST, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
                72, 1.55D, 0.85D, 1.55D, 0.12D);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_,
                34, 1.25D, 0.75D, 1.25D, 0.08D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11756_,
                SoundSource.PLAYERS, 1.2F, 0.72F);
    }

    /**
     * Negative layer counts are clamped to zero, so the burst has at least 5 particles; three
     * layers give 14.
     */
    private static void playWither(ServerLevel level, Vec3 center, int layers) {
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
                5 + Math.max(0, layers) * 3, 0.32D, 0.42D, 0.32D, 0.018D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11988_,
                SoundSource.PLAYERS, 0.45F, 0.66F);
    }

    /**
     * Only server players receive text; any other entity, or null, is ignored, so callers can pass
     * owners that may be missing.
     */
    private static void message(@Nullable LivingEntity entity, String key, Object... args) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /**
     * Holds a priced but unpaid qi charge for exactly one payer kind. A maid payment stores the
     * maid's data in playerData with a null player.
     */
    private record TriggerPayment(@Nullable ServerPlayer player,
                                  @Nullable CultivationData playerData,
                                  @Nullable WanderingCultivatorEntity npc,
                                  long cost,
                                  @Nullable LivingEntity maid) {
        /**
         * Checks run maid first, then player, then wandering cultivator; any other attacker, or
         * one short of qi, gives null. For example, 2 qi against a cost of 3 returns null and
         * nothing is planted. Maids must also be able to cast at their realm; players are checked
         * only for the spell being enabled; NPCs must not be in soul state and must know the
         * spell.
         */
        @Nullable
        static TriggerPayment prepare(LivingEntity attacker) {
            MaidCultivationState maid = MaidCultivationAccess.find(attacker);
            if (maid != null) {
                if (!maid.data().isSpellEnabled(Spell.PARASITE_SPIRIT_SEED)
                        || !Spell.canCastAtRealm(Spell.PARASITE_SPIRIT_SEED,
                        maid.data().getRealm())) {
                    return null;
                }
                long cost = MaidCultivationStats.spellCost(
                        attacker, maid, Spell.PARASITE_SPIRIT_SEED, QI_COST_PER_TRIGGER);
                return maid.data().getCurrentQi() < cost ? null
                        : new TriggerPayment(null, maid.data(), null, cost, attacker);
            }
            if (attacker instanceof ServerPlayer player) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data == null || !data.isSpellEnabled(Spell.PARASITE_SPIRIT_SEED)) return null;
                long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                        player, Spell.PARASITE_SPIRIT_SEED, QI_COST_PER_TRIGGER);
                return data.getCurrentQi() < cost ? null
                        : new TriggerPayment(player, data, null, cost, null);
            }
            if (attacker instanceof WanderingCultivatorEntity npc) {
                if (npc.isNpcSoulState() || !npc.getSpellIds()
                        .contains(Spell.PARASITE_SPIRIT_SEED.id())) return null;
                long cost = NpcSpellCaster.spellCost(npc, Spell.PARASITE_SPIRIT_SEED);
                return npc.getCurrentQi() < cost ? null
                        : new TriggerPayment(null, null, npc, cost, null);
            }
            return null;
        }

        /**
         * Deducts the stored cost from whichever payer prepare recorded, then syncs maid or player
         * data; the NPC path deducts through the entity itself.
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
