package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiLayerCombatEquivalence;
import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.EternalQiTechnique;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Realm suppression: damage and control effects dealt to a target of higher realm
 *  position than the attacker are scaled down by the realm gap; an attacker at or
 *  above the target's position, or either side without a position, is a no-op. */
public final class RealmOpposition {

    static final String ETERNAL_QI_DAMAGE_EXEMPT = "EternalQiDamageExempt352";

    private RealmOpposition() {
    }

    /** Realm-ladder coordinate: major rank plus a quarter per sub-stage; Qi Refining
     *  layers add 1/16 each (clamped to layers 1..13); Loose Immortals use the
     *  tribulation-based curve. */
    public static double position(Realm realm, SubStage stage, long layer, int tribulations) {
        // Loose Immortals are checked first, so the tribulation curve overrides every later rule.
        if (realm == Realm.LOOSE_IMMORTAL) {
            return RealmVitalityCurve.looseImmortalPosition(tribulations, 0.75D);
        }
        // When it applies, the layer-equivalence rule takes precedence over the plain Qi Refining
        // formula below.
        if (QiLayerCombatEquivalence.applies(realm, layer)) {
            return QiLayerCombatEquivalence.position(layer);
        }
        if (realm == Realm.QI_REFINING) {
            // Layer 5 gives 1 + 4/16 = 1.25. Layer 0 is clamped to 1 and gives 1.0, and layer 20
            // is clamped to 13 and gives 1.75.
            return 1.0D + (Math.max(1L, Math.min(13L, layer)) - 1L) / 16.0D;
        }
        // Sub-stage ordinal 2 adds 0.5. Realms without sub-stages sit exactly on their major rank.
        return realm.majorRank() + (realm.hasSubStages() ? stage.ordinal() * 0.25D : 0.0D);
    }

    private static double position(CultivationData data) {
        return position(data.getRealm(), data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations());
    }

    /** The entity's realm-opposition position, or -1 when it has none. */
    public static double position(@Nullable LivingEntity entity) {
        // The checks run in this order, so an entity matching several types takes the first branch
        // it matches.
        if (entity instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? -1.0D : position(data);
        }
        if (entity instanceof MaidCultivatorView) {
            // A maid view with no state found has no position.
            MaidCultivationState maid = MaidCultivationAccess.find(entity);
            return maid == null ? -1.0D : position(maid.data());
        }
        if (entity instanceof CultivatorLike c) {
            return position(c.getRealm(), c.getSubStage(), c.combatQiLayer(), c.getLooseImmortalTribulations());
        }
        return -1.0D;
    }

    /** The attacking-side position: a tamed animal without a position of its own
     *  reads its owner's. */
    static double attackingPosition(@Nullable LivingEntity actor) {
        double rank = position(actor);
        // A tamed pet whose owner is null still gets -1, since position(null) matches no branch.
        if (rank < 0.0D && actor instanceof TamableAnimal pet && pet.m_21824_()) {
            return position(pet.m_269323_());
        }
        return rank;
    }

    /** Suppression factor for an attacker facing a higher target; undefined or
     *  non-higher pairs give 1. Falls to 0.6 over the first rank of gap, to 0.25
     *  over the second, then 0.5 / gap, floored at 0.05. */
    public static double multiplier(double attacker, double target) {
        if (attacker < 0.0D || target < 0.0D || target <= attacker) {
            return 1.0D;
        }
        // Gap 0.5 gives 0.8, gap 1 gives 0.6, gap 1.5 gives 0.425, gap 2 gives 0.25 and gap 4
        // gives 0.125. From gap 10 on, the 0.05 floor holds. Each piece meets the next at its
        // boundary, so the curve has no jumps.
        double gap = target - attacker;
        if (gap <= 1.0D) {
            return 1.0D - 0.4D * gap;
        }
        if (gap <= 2.0D) {
            return 0.6D - 0.35D * (gap - 1.0D);
        }
        return Math.max(0.05D, 0.25D / gap * 2.0D);
    }

    /** Scales damage by the realm gap. Self-inflicted, tribulation and non-positive
     *  damage pass through, as do exempt attackers; residual sources fall back to the
     *  caster position they captured. */
    public static float damage(LivingEntity target, DamageSource source,
                               @Nullable LivingEntity actor, float amount) {
        if (actor == target || TribulationHandler.isTribulationDamage(source) || amount <= 0.0F) {
            return amount;
        }
        double rank = attackingPosition(actor);
        if (ignoresDamagePenalty(actor)) {
            return amount;
        }
        // The captured position and the exempt flag are read only when the live attacker has no
        // position. A positioned actor always uses its current position, even with a residual
        // source.
        if (rank < 0.0D && source instanceof ResidualSource residual) {
            if (residual.eternalQiDamageExempt) {
                return amount;
            }
            rank = residual.casterPosition;
        }
        // With rank 2.0 against a target at 3.5, 10 damage becomes 10 × 0.425 = 4.25.
        return rank < 0.0D ? amount : (float) (amount * multiplier(rank, position(target)));
    }

    /** True when the attacker, or the owner of a position-less tamed pet, is
     *  immune to suppression. */
    static boolean ignoresDamagePenalty(@Nullable LivingEntity actor) {
        if (actor == null) {
            return false;
        }
        if (EternalQiTechnique.isSuppressionImmune(actor)) {
            return true;
        }
        // The owner is consulted only for a pet with no position of its own, matching
        // attackingPosition.
        return position(actor) < 0.0D
                && actor instanceof TamableAnimal pet
                && pet.m_21824_()
                && pet.m_269323_() != null
                && EternalQiTechnique.isSuppressionImmune(pet.m_269323_());
    }

    /** Damage source carrying its caster's position, snapshotted at creation. */
    static final class ResidualSource extends DamageSource {

        /**
         * Fixed at construction, so the source keeps the caster's position at creation even if the
         * caster later changes realm or is gone.
         */
        final double casterPosition;
        final boolean eternalQiDamageExempt;

        ResidualSource(Holder<DamageType> type, @Nullable Entity actor, double casterPosition) {
            this(type, actor, casterPosition, false);
        }

        ResidualSource(Holder<DamageType> type, @Nullable Entity actor,
                       double casterPosition, boolean eternalQiDamageExempt) {
            // The actor is passed as both the direct and the causing entity.
            super(type, actor, actor);
            this.casterPosition = casterPosition;
            this.eternalQiDamageExempt = eternalQiDamageExempt;
        }
    }

    /** Scales a control effect's duration by the same suppression factor, keeping
     *  at least one tick. */
    public static int controlTicks(LivingEntity caster, LivingEntity target, int ticks) {
        // 40 ticks at factor 0.125 gives 5. 3 ticks at 0.05 gives 0.15, which rounds to 0 and is
        // raised to 1. Zero or negative input also yields 1.
        return Math.max(
                1, (int) Math.round(ticks * multiplier(attackingPosition(caster), position(target))));
    }
}
