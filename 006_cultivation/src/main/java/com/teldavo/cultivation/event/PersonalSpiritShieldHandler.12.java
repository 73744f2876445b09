/*
 * Tracks one personal spirit shield state per entity and dimension in SHIELDS, and decides whether
 * incoming damage may strike and drain that shield. Repeated contacts from one attack are settled
 * through receipts in NATIVE_CHARGES: each contact charges only the amount above what was already
 * quoted within a four-tick window, and nativeCredit later reads back what was absorbed.
 * Eligibility, qi checks and qi spending branch the same way over maids, players, wandering
 * cultivators and beasts, and these feed the shield maximum and the recharge top-up. A depleted
 * shield releases its barrier blocks inside one navigation batch and publishes a committed update
 * result. Attack filtering, contest rules between attacker and owner, and hit-direction selection
 * complete the path from a damage event to a shield hit.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

   /**
    * Damage already quoted and absorbed for one attack against one shield.
    */
   private static final class NativeCharge {
      /**
       * Level tick of the latest charge for this attack; receipts more than 4 ticks older than the
       * current tick are ignored by nativeShieldContact and nativeCredit.
       */
      long tick;
      /**
       * Largest attack amount already charged for this shield and attack, so later contacts pay
       * only the amount above it.
       */
      float quoted;
      /**
       * Running total of shield value credited to this attack, each contact adding at most the
       * value that was available at that moment.
       */
      float absorbed;
      BlockPos cell;
      ShieldLookup lookup;
   }

   /**
    * The attack component is either a projectile's UUID or the DamageSource object itself, as
    * chosen by nativeAttackKey, so every hit from one projectile shares a single receipt.
    */
   private record NativeHitKey(ShieldKey shield, Object attack) {
   }

   /**
    * Receipts keyed by shield and attack; nativeShieldContact bounds the map at 8192 entries by
    * evicting one entry before it adds a new receipt.
    */
   private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
   /**
    * One state per entity per dimension, so the same entity id in two dimensions holds two
    * independent shields.
    */
   private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

   public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
                                     Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
                                     Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks,
                                     Set<BlockPos> releasedBlocks) {
      /**
       * Every block set passes through immutableBlockSet before the fields are assigned, so a
       * result keeps no link to the caller's mutable sets.
       */
      public BarrierUpdateResult {
         previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
         desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
         activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
         claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
         releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
      }
   }

   public enum BarrierUpdateOutcome {
      STABLE,
      COMMITTED,
      DEFERRED,
      REMOVED
   }

   /**
    * The dimension is part of the key, so lookups must use the level the entity is currently in.
    */
   private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
   }

   /**
    * Carries the key together with the state it resolved to, so callers need not query SHIELDS
    * again.
    */
   private record ShieldLookup(ShieldKey key, ShieldState state) {
   }

   /**
    * Returns true when the contact is absorbed or already paid for. Example: a first contact of 6
    * charges 6 and sets quoted to 6; the same attack at 8 within 4 ticks charges only 2; a repeat
    * at 5 charges nothing and returns true.
    */
   private static boolean nativeShieldContact(ServerLevel level, ShieldLookup lookup, BlockPos cell,
                                             Vec3 point, float amount, Entity source, Object attack) {
      // NaN, infinite, zero or negative amounts never reach the shield.
      if (lookup == null || !Float.isFinite(amount) || amount <= 0.0f) return false;
      NativeHitKey key = new NativeHitKey(lookup.key(), attack);
      NativeCharge previous = NATIVE_CHARGES.get(key);
      // A stale receipt is treated as absent, so a fresh receipt replaces it and the attack counts
      // as a new first contact.
      if (previous != null && level.m_46467_() - previous.tick > 4L) previous = null;
      float quoted = previous == null ? 0.0f : previous.quoted;
      float extra = Math.max(0.0f, amount - quoted);
      if (extra <= 0.0f) return true;
      // The receipt's tick, cell and lookup are stored before the hit is consumed, so a failed
      // consume still leaves a receipt whose quoted and absorbed values are unchanged.
      NativeCharge receipt = previous == null ? new NativeCharge() : previous;
      receipt.tick = level.m_46467_();
      receipt.cell = cell.m_7949_();
      receipt.lookup = lookup;
      // Eviction happens only when no usable previous receipt exists; the entry removed is
      // whichever key the HashMap iterator returns first, not necessarily the oldest.
      if (NATIVE_CHARGES.size() >= 8192 && previous == null) {
         NATIVE_CHARGES.remove(NATIVE_CHARGES.keySet().iterator().next());
      }
      NATIVE_CHARGES.put(key, receipt);
      LivingEntity owner = resolvedShieldOwner(level.m_8791_(lookup.key().entityId()), lookup.state());
      if (owner == null) return false;
      // Mirrors the recharge top-up so absorbed is not understated. Example: shield 5, maximum
      // 100, qi at least 10 and no active dharma state give available 25, so an extra of 30
      // records 25 absorbed.
      double available = lookup.state().shieldValue;
      if (previous == null
            && !DharmaBodyManifestationHandler.hasActiveState(owner)
            && canSpendQi(owner, 10L)) {
         available = Math.min(maximumShieldValue(owner), available + 20.0D);
      }
      // The final argument is true only for the first contact of this attack within the window.
      boolean consumed = consumePersonalBarrierHit(level, lookup, owner, cell, point, extra,
            true, source, null, previous == null);
      // Quoted keeps the largest amount consumed, so smaller repeats within the window never charge
      // again.
      if (consumed) receipt.quoted = Math.max(quoted, amount);
      if (consumed) receipt.absorbed += (float) Math.min(extra, available);
      return consumed;
   }

   private static Object nativeAttackKey(DamageSource source) {
      // Projectiles are keyed by UUID so separate damage sources from one projectile map to a
      // single receipt; any other attack matches only through its source object.
      return source.m_7640_() instanceof Projectile projectile ? projectile.m_20148_() : source;
   }

   /**
    * Returns the receipt only when it is at most 4 ticks old and has absorbed something; otherwise
    * null, meaning there is no credit to apply.
    */
   private static NativeCharge nativeCredit(LivingEntity owner, DamageSource source) {
      Object attack = nativeAttackKey(source);
      NativeCharge charge = NATIVE_CHARGES.get(new NativeHitKey(key(owner), attack));
      return charge != null
            && owner.m_9236_().m_46467_() - charge.tick <= 4L
            && charge.absorbed > 0.0f ? charge : null;
   }

   /**
    * Whether the current shield value, plus one recharge top-up when qi allows,
    * covers the incoming damage.
    */
   private static boolean canCoverAfterTrigger(LivingEntity target, float incoming) {
      if (incoming <= 0.0f || !hasPersonalShieldEnabled(target)) return false;
      double maximum = maximumShieldValue(target);
      if (maximum <= 0.0D) return false;
      ShieldState state = SHIELDS.get(key(target));
      // A missing state counts as an empty shield, and a stored value above the current maximum is
      // capped before comparison.
      double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
      // Unlike nativeShieldContact, this top-up estimate does not depend on whether the attack was
      // seen before.
      if (!DharmaBodyManifestationHandler.hasActiveState(target)
            && canSpendQi(target, 10L)) {
         available = Math.min(maximum, available + 20.0D);
      }
      // The 1.0E-4 tolerance lets rounding error pass. Example: available 19.99995 against
      // incoming 20 still counts as covered.
      return available + 1.0E-4D >= incoming;
   }

   private static boolean hasPersonalShieldEnabled(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      // Maids are checked first, so an entity with maid state never reaches the player, NPC or
      // beast branches and has no dharma bypass.
      if (maid != null) {
         return maid.data().isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
               && Spell.canCastFor(Spell.PERSONAL_SPIRIT_SHIELD, maid.data())
               && !SpiritLockHandler.isEntityLocked(entity);
      }
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(player);
         // For players and wandering cultivators, an active dharma state enables the shield even
         // when the spell is disabled, unknown or locked.
         return data != null
               && (dharmaActive || (data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
                     && !SpiritLockHandler.isEntityLocked(player)));
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(npc);
         // A wandering cultivator in soul state never has a shield, whatever its dharma state.
         return !npc.isNpcSoulState()
               && (dharmaActive || (NpcSpellCaster.knows(npc, Spell.PERSONAL_SPIRIT_SHIELD)
                     && !SpiritLockHandler.isEntityLocked(npc)));
      }
      if (entity instanceof BeastCombatant beast) {
         return beast.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD)
               && !SpiritLockHandler.isEntityLocked(beast.asEntity());
      }
      return false;
   }

   /** Empties a depleted shield and releases all of its barrier blocks in one navigation batch. */
   private static void parkDepletedDharmaShield(ServerLevel level, ShieldKey shieldKey,
                                                LivingEntity owner, ShieldState state) {
      // The batch is closed when the block exits, including on an exception, so all block releases
      // are grouped into one navigation batch.
      try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
         parkDepletedDharmaShieldInBatch(level, shieldKey, owner, state);
      }
   }

   private static void parkDepletedDharmaShieldInBatch(ServerLevel level, ShieldKey shieldKey,
                                                       LivingEntity owner, ShieldState state) {
      // Any null argument makes this a no-op, leaving the shield value untouched.
      if (level == null || shieldKey == null || owner == null || state == null) return;
      state.shieldValue = 0.0D;
      // Snapshot of the placed blocks, used both by the release loop and as the previous and
      // released sets of the published result.
      Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
      // Coverage is measured before anything is cleared; it decides whether an update is published
      // and is passed on to the status sync.
      boolean hadCoverage = state.dharmaBarrierGeometry != null
            || !previous.isEmpty()
            || !state.dharmaTerrainContactBlocks.isEmpty()
            || !state.dharmaDesiredBarrierBlocks.isEmpty();
      for (BlockPos pos : previous) releasePersonalBarrierBlock(level, shieldKey, state, pos);
      clearDharmaBarrierGeometry(state);
      state.personalBarrierSignature = null;
      // Signature, audit order and cursor are reset so the next barrier update rebuilds from
      // nothing rather than resuming stale progress.
      state.personalBarrierDirty = true;
      state.personalBarrierAuditOrder.clear();
      state.personalBarrierAuditCursor = 0;
      state.lastBarrierContact = null;
      if (hadCoverage) {
         // The revision is incremented before use, so every published result carries a newer
         // revision; desired, active and claimed sets are empty and every previous block is
         // reported released.
         BarrierUpdateResult result = new BarrierUpdateResult(
               shieldKey.entityId(), ++state.barrierRevision,
               BarrierUpdateOutcome.COMMITTED, centerOf(owner),
               previous, Set.of(), Set.of(), Set.of(), previous);
         publishBarrierUpdate(state, result);
      }
      clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
      syncShieldStatus(level, owner, state, hadCoverage);
   }

   /**
    * Returns whether the shield can intercept; only owners with an active dharma state get their
    * barrier blocks and living collisions refreshed before the answer.
    */
   private static boolean refreshDharmaBarrierForQuery(ServerLevel level, ShieldKey shieldKey,
                                                       Entity indexedOwner, ShieldState state) {
      LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
      if (!shieldStateCanIntercept(owner, state)) return false;
      if (DharmaBodyManifestationHandler.hasActiveState(owner)) {
         updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, owner, state);
      }
      return true;
   }

   private static LivingEntity resolvedShieldOwner(Entity indexedOwner, ShieldState state) {
      // When the indexed entity is not living, a game-test lease can supply the owner reference;
      // without the lease the owner is null.
      return indexedOwner instanceof LivingEntity living
            ? living
            : state.gameTestOwnerLease ? state.gameTestOwnerReference : null;
   }

   private static boolean shieldStateCanIntercept(Entity indexedOwner, ShieldState state) {
      LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
      if (owner == null || !owner.m_6084_()) return false;
      // An armed game-test lease bypasses both the enable check and the positive shield-value
      // requirement.
      if (state.gameTestBarrierArmedLease) return true;
      if (!hasPersonalShieldEnabled(owner)) return false;
      return state.shieldValue > 0.0D;
   }

   /**
    * Read-only check whether the barrier block at the given position belongs to
    * a shield that can still intercept.
    */
   public static boolean isPersonalBarrierArmed(Level level, BlockPos pos) {
      if (!(level instanceof ServerLevel serverLevel) || pos == null) return false;
      ResourceKey<Level> dimension = serverLevel.m_46472_();
      // Scans every shield in the map and returns on the first one in this dimension that holds
      // the block and can still intercept.
      for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
         if (entry.getKey().dimension().equals(dimension)
               && entry.getValue().placedBarrierBlocks.contains(pos)) {
            Entity indexedOwner = serverLevel.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(indexedOwner, entry.getValue())) return true;
         }
      }
      return false;
   }

   private static boolean canSpendQi(LivingEntity entity, long cost) {
      // A cost of zero or less is always affordable, and entity types outside the four handled
      // branches can never pay.
      if (cost <= 0L) return true;
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return maid.data().getCurrentQi() >= cost;
      if (entity instanceof ServerPlayer player) {
         return CultivationCapability.get(player)
               .map(data -> data.getCurrentQi() >= cost)
               .orElse(false);
      }
      if (entity instanceof WanderingCultivatorEntity npc) return npc.getCurrentQi() >= cost;
      if (entity instanceof BeastCombatant beast) return beast.getCurrentQi() >= cost;
      return false;
   }

   /**
    * Checks the balance before deducting; maid and player changes are synced afterwards, and a
    * beast's cost is clamped to the int range before its own consume call.
    */
   private static boolean spendQi(LivingEntity entity, long cost) {
      if (cost <= 0L) return true;
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) {
         if (maid.data().getCurrentQi() < cost) return false;
         maid.data().setCurrentQi(maid.data().getCurrentQi() - cost);
         MaidCultivationAccess.sync(entity);
         return true;
      }
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         if (data == null || data.getCurrentQi() < cost) return false;
         data.setCurrentQi(data.getCurrentQi() - cost);
         CapabilityEvents.syncToClient(player);
         return true;
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         if (npc.getCurrentQi() < cost) return false;
         npc.deductQi(cost);
         return true;
      }
      if (entity instanceof BeastCombatant beast) {
         return beast.tryConsumeQi((int) Math.min(Integer.MAX_VALUE, cost));
      }
      return false;
   }

   /**
    * Negative balances are reported as zero, and unknown entity types have no qi.
    */
   private static long currentQiOf(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return Math.max(0L, maid.data().getCurrentQi());
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         return data == null ? 0L : Math.max(0L, data.getCurrentQi());
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         return Math.max(0L, npc.getCurrentQi());
      }
      if (entity instanceof BeastCombatant beast) {
         return Math.max(0L, beast.getCurrentQi());
      }
      return 0L;
   }

   /**
    * Drains qi for overflow without touching reserved dharma upkeep. Example: overflow 2.3 costs
    * 3; with qi 50 and 48 reserved only 2 is spent.
    */
   private static void drainQiForDharmaShellOverflow(LivingEntity target, float overflow) {
      if (target == null || !Float.isFinite(overflow) || overflow <= 0.0F) return;
      long cost = (long) Math.ceil(overflow);
      long reserved = Math.max(0L, DharmaBodyManifestationHandler.reservedUpkeepQi(target));
      long available = Math.max(0L, currentQiOf(target) - reserved);
      long spend = Math.min(cost, available);
      if (spend > 0L) spendQi(target, spend);
   }

   private static boolean canPayShieldRecharge(LivingEntity entity, long rechargeCost) {
      long reservedDharmaUpkeep = DharmaBodyManifestationHandler.reservedUpkeepQi(entity);
      // Negative inputs, or a sum that would overflow a long, refuse the recharge outright instead
      // of wrapping.
      if (rechargeCost < 0L || reservedDharmaUpkeep < 0L
            || rechargeCost > Long.MAX_VALUE - reservedDharmaUpkeep) {
         return false;
      }
      // The recharge must leave reserved upkeep untouched. Example: cost 10 with 40 reserved needs
      // 50 qi.
      return canSpendQi(entity, rechargeCost + reservedDharmaUpkeep);
   }

   private static long maximumQi(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return Math.max(0L, maid.data().getMaxQi());
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         return data == null ? 0L : Math.max(0L, data.getMaxQi());
      }
      if (entity instanceof WanderingCultivatorEntity npc) return Math.max(0L, npc.getMaxQi());
      if (entity instanceof BeastCombatant beast) return Math.max(0L, beast.getMaxQi());
      return 0L;
   }

   /**
    * The shield cap equals maximum qi, doubled while a dharma state is active; zero or negative
    * maximum qi gives a cap of 0.
    */
   private static double maximumShieldValue(LivingEntity entity) {
      long maximumQi = maximumQi(entity);
      if (maximumQi <= 0L) return 0.0D;
      double maximum = (double) maximumQi;
      // Keep the double bound from rounding above the long qi maximum.
      if (maximumQi == Long.MAX_VALUE || (long) maximum > maximumQi) {
         // Example: Long.MAX_VALUE converts to 2^63, one above it, so the next smaller double is
         // used.
         maximum = Math.nextDown(maximum);
      }
      if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
         // Doubling saturates at Double.MAX_VALUE instead of overflowing to infinity.
         maximum = maximum >= 0.5D * Double.MAX_VALUE ? Double.MAX_VALUE : maximum * 2.0D;
      }
      return Math.max(0.0D, maximum);
   }

   /**
    * Returns whether clamping changed the value. Example: 150 with a cap of 100 becomes 100 and
    * returns true.
    */
   private static boolean clampShieldValue(LivingEntity entity, ShieldState state) {
      double before = state.shieldValue;
      state.shieldValue = Math.min(maximumShieldValue(entity), Math.max(0.0D, before));
      return Double.compare(before, state.shieldValue) != 0;
   }

   /**
    * Negative amounts drain the shield, and the result always stays within zero and the current
    * maximum.
    */
   private static void addShieldValue(LivingEntity entity, ShieldState state, double amount) {
      double maximum = maximumShieldValue(entity);
      state.shieldValue = Math.min(maximum, Math.max(0.0D, state.shieldValue + amount));
   }

   private static boolean isBlockableAttack(LivingEntity target, DamageSource source) {
      if (source == null || target == null || target.m_9236_().f_46443_ || target.m_21224_()) return false;
      if (!LethalSaveDamageRules.canPrevent(source)) return false;
      if (isEnvironmentalDamage(source)) return false;
      if (target.m_6673_(source)) return false;

      Entity direct = source.m_7640_();
      Entity attacker = source.m_7639_();
      // Damage the target deals to itself, directly or as the cause, is never blocked.
      if (direct == target || attacker == target) return false;

      // Melee is blockable only when the attacker is living; the later branches never see melee
      // sources.
      if (isMeleeAttack(source)) return attacker instanceof LivingEntity;
      if (direct instanceof Projectile) return true;
      if (direct != null && direct != target) return true;
      // Reached only when there is no direct entity; spell sources pass, as does other damage that
      // is preventable and not environmental.
      return SpellDamageSourceHelper.isModSpell(source)
            || (!isEnvironmentalDamage(source) && LethalSaveDamageRules.canPrevent(source));
   }

   /**
    * Whether the attacker behind the damage source may contest the target's shield.
    */
   private static boolean canContestPersonalShield(ServerLevel level, LivingEntity target, DamageSource source) {
      if (level == null || target == null || source == null) return false;
      // The attacker is the living cause when there is one; otherwise the combat owner of the
      // direct entity is used.
      LivingEntity attacker = source.m_7639_() instanceof LivingEntity living
            ? living
            : combatOwnerOf(level, source.m_7640_());
      // An unresolved attacker may always contest the shield.
      if (attacker == null) return true;
      return canContestPersonalShield(level, target, attacker);
   }

   private static boolean canContestPersonalShield(ServerLevel level, LivingEntity target, LivingEntity attacker) {
      if (level == null || target == null || attacker == null) return false;
      // Compare the ruling actors, so summons and mounts count as their owners.
      LivingEntity actor = SummonOwnerRules.rulingActor(attacker, level);
      LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
      if (actor == null || victim == null) return false;
      // Same ruling actor, own creatures or mounts, and pairs the soul-state rules forbid cannot
      // contest; past these checks the sect offensive-targeting rule decides.
      if (actor.m_20148_().equals(victim.m_20148_())
            || SummonOwnerRules.isOwnCreatureOrMount(actor, victim)
            || !SoulStateHandler.canOrdinaryAffect(actor, victim)) {
         return false;
      }
      return SectCombatHandler.canTargetOffensiveEffect(actor, victim);
   }

   private static boolean sourceMayContestPersonalShield(ServerLevel level, Entity source, LivingEntity shieldOwner) {
      if (level == null || shieldOwner == null) return false;
      // A contact without a source entity may always contest the shield.
      if (source == null) return true;
      LivingEntity attacker = combatOwnerOf(level, source);
      // An unresolved attacker may always contest the shield.
      return attacker == null || canContestPersonalShield(level, shieldOwner, attacker);
   }

   private static boolean isMeleeAttack(DamageSource source) {
      // Melee means either of two fixed damage types.
      return source != null && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_));
   }

   private static boolean isEnvironmentalDamage(DamageSource source) {
      // Mod spell damage is never treated as environmental.
      if (SpellDamageSourceHelper.isModSpell(source)) return false;
      // Fourteen fixed damage types count as environmental and are never blocked by
      // isBlockableAttack.
      return source.m_276093_(DamageTypes.f_268671_)
            || source.m_276093_(DamageTypes.f_268722_)
            || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268441_)
            || source.m_276093_(DamageTypes.f_268724_)
            || source.m_276093_(DamageTypes.f_286979_)
            || source.m_276093_(DamageTypes.f_268468_)
            || source.m_276093_(DamageTypes.f_268631_)
            || source.m_276093_(DamageTypes.f_268546_)
            || source.m_276093_(DamageTypes.f_268434_)
            || source.m_276093_(DamageTypes.f_268444_)
            || source.m_276093_(DamageTypes.f_268585_)
            || source.m_276093_(DamageTypes.f_268469_)
            || source.m_276093_(DamageTypes.f_268669_);
   }

   /**
    * Picks an outward hit direction in priority order: an authoritative shell block, then a hit
    * point off the body center, then the attack source, then a fallback.
    */
   private static Vec3 personalHitDirection(ShieldState state, LivingEntity target,
                                            BlockPos authoritativeShellBlock, Vec3 hitPos,
                                            Entity attackSource) {
      // Dharma geometry supplies its envelope center when present, so directions are measured from
      // the barrier rather than from the body.
      Vec3 shieldCenter = state.dharmaBarrierGeometry == null
            ? centerOf(target)
            : state.dharmaBarrierGeometry.envelopeCenter();
      if (authoritativeShellBlock != null) {
         return safeNormal(Vec3.m_82512_(authoritativeShellBlock).m_82546_(shieldCenter), target.m_20154_());
      }
      Vec3 bodyCenter = target.m_20191_().m_82399_();
      // The 1.0E-5 threshold rejects hit positions that sit on the body center and carry no
      // direction.
      if (hitPos != null && hitPos.m_82546_(bodyCenter).m_82556_() > 1.0E-5D) {
         return safeNormal(hitPos.m_82546_(shieldCenter), target.m_20154_());
      }
      if (attackSource != null) {
         Vec3 sourceCenter = attackSource.m_20191_().m_82399_();
         Vec3 fromSource = sourceCenter.m_82546_(shieldCenter);
         if (fromSource.m_82556_() > 1.0E-5D) {
            return safeNormal(fromSource, target.m_20154_());
         }
      }
      // Last resort; a null hit position passes a null vector, and the default becomes the reverse
      // of the one used by the other branches.
      return safeNormal(hitPos == null ? null : hitPos.m_82546_(shieldCenter),
            target.m_20154_().m_82490_(-1.0D));
   }

}
