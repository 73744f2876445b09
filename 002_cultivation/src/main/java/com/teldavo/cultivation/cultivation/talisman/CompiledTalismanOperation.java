/*
 * Holds the compiled form of talisman operations. Each variant records a plan slot from 0 to 3, a
 * manifestation type and a modifier bundle. Each reports an estimated cost for its full effect,
 * including split branches and pierced contacts, and an immediate cost. Constructors reject an
 * out-of-range slot, missing modifiers, and any type that belongs to another variant. Echo replays
 * one earlier non-echo operation and reports that operation's type, modifiers and costs, but uses
 * its own delay. The static helpers size split trees in which each split triples the branch count.
 */
package com.teldavo.cultivation.cultivation.talisman;

public sealed interface CompiledTalismanOperation {
    int slotIndex();
    TalismanEvolutionBundle modifiers();

    TalismanManifestationType manifestationType();

    int estimatedOperationCost();

    int immediateOperationCost();

    /**
     * Every variant except Echo takes its delay from the modifier bundle.
     */
    default int delayTicks() {
        return modifiers().delayTicks();
    }

    record Fireball(
            int slotIndex,
            TalismanEvolutionBundle modifiers
    ) implements CompiledTalismanOperation {
        public Fireball {
            requireSlot(slotIndex);
            if (modifiers == null) {
                throw new IllegalArgumentException("Fireball modifiers");
            }
        }

        /**
         * Shorthand that builds a bundle from the three given values. The other bundle arguments
         * are fixed to the literals passed here.
         */
        public Fireball(
                int slotIndex,
                int damageMultiplier,
                int destructionMultiplier,
                int splitApplications
        ) {
            this(slotIndex, new TalismanEvolutionBundle(
                    damageMultiplier, destructionMultiplier,
                    splitApplications, 0, false, 0, 0, 1, 0));
        }

        public int damageMultiplier() {
            return modifiers.damageMultiplier();
        }

        public int destructionMultiplier() {
            return modifiers.destructionMultiplier();
        }

        public int splitApplications() {
            return modifiers.splitApplications();
        }

        public boolean homing() {
            return modifiers.homing();
        }

        public int pierceCount() {
            return modifiers.pierceCount();
        }

        public int pullApplications() {
            return modifiers.pullApplications();
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return TalismanManifestationType.FIREBALL;
        }

        @Override
        public int estimatedOperationCost() {
            // Example: split 1 and pierce 0 give a split tree of 1 + 3 = 4 entities and 3 terminal
            // contacts, so 4 + 3 × 1 = 7.
            return projectileCost(modifiers, 1);
        }

        @Override
        public int immediateOperationCost() {
            // Only the single launch counts now, while the split and pierce work is included in
            // the estimate.
            return 1;
        }
    }

    record Explosion(
            int slotIndex,
            float radius,
            TalismanEvolutionBundle modifiers
    ) implements CompiledTalismanOperation {
        public Explosion {
            requireSlot(slotIndex);
            // NaN and infinities fail isFinite, so the radius must be a real value greater than 0
            // and at most 7.
            if (!Float.isFinite(radius) || radius <= 0.0f || radius > 7.0f) {
                throw new IllegalArgumentException(
                        "Explosion radius is outside the compiler limit");
            }
            if (modifiers == null) {
                throw new IllegalArgumentException("Explosion modifiers");
            }
        }

        public Explosion(
                int slotIndex,
                float radius,
                int damageMultiplier,
                int destructionMultiplier,
                int splitApplications
        ) {
            this(slotIndex, radius, new TalismanEvolutionBundle(
                    damageMultiplier, destructionMultiplier,
                    splitApplications, 0, false, 0, 0, 1, 0));
        }

        public int damageMultiplier() {
            return modifiers.damageMultiplier();
        }

        public int destructionMultiplier() {
            return modifiers.destructionMultiplier();
        }

        public int splitApplications() {
            return modifiers.splitApplications();
        }

        public int pullApplications() {
            return modifiers.pullApplications();
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return TalismanManifestationType.EXPLOSION;
        }

        @Override
        public int estimatedOperationCost() {
            // Costs one per terminal blast, 3 to the power of splits. Split 2 gives 9, and the
            // immediate cost is the same.
            return terminalBranchCount(modifiers.splitApplications());
        }

        @Override
        public int immediateOperationCost() {
            return terminalBranchCount(modifiers.splitApplications());
        }
    }

    record Projectile(
            int slotIndex,
            TalismanManifestationType type,
            TalismanEvolutionBundle modifiers
    ) implements CompiledTalismanOperation {
        /**
         * Accepts only the three projectile types. A null type also fails these comparisons.
         */
        public Projectile {
            requireSlot(slotIndex);
            if (type != TalismanManifestationType.LIGHTNING_ARC
                    && type != TalismanManifestationType.LIGHTNING_STRIKE
                    && type != TalismanManifestationType.ICE_SWORD) {
                throw new IllegalArgumentException(
                        "Manifestation is not a projectile primitive");
            }
            if (modifiers == null) {
                throw new IllegalArgumentException("Projectile modifiers");
            }
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return type;
        }

        @Override
        public int estimatedOperationCost() {
            // Example: LIGHTNING_ARC with split 0 and pierce 1 gives 1 entity and 1 × 2 = 2
            // contacts at cost 3 each, so 1 + 6 = 7.
            return projectileCost(modifiers,
                    projectileContactOperationCost(type));
        }

        @Override
        public int immediateOperationCost() {
            return 1;
        }
    }

    record StatusEffect(
            int slotIndex,
            TalismanManifestationType type,
            TalismanEvolutionBundle modifiers
    ) implements CompiledTalismanOperation {
        /**
         * Accepts only the three status types. Both of its costs are a flat 1.
         */
        public StatusEffect {
            requireSlot(slotIndex);
            if (type != TalismanManifestationType.REGENERATION
                    && type != TalismanManifestationType.SWIFTNESS
                    && type != TalismanManifestationType.POISON) {
                throw new IllegalArgumentException(
                        "Manifestation is not a status primitive");
            }
            if (modifiers == null) {
                throw new IllegalArgumentException("Status modifiers");
            }
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return type;
        }

        @Override
        public int estimatedOperationCost() {
            return 1;
        }

        @Override
        public int immediateOperationCost() {
            return 1;
        }
    }

    record Advanced(
            int slotIndex,
            TalismanManifestationType type,
            TalismanEvolutionBundle modifiers
    ) implements CompiledTalismanOperation {
        /**
         * Accepts any non-null type other than the eight that have their own variant.
         */
        public Advanced {
            requireSlot(slotIndex);
            if (type == null || isLegacyPrimitive(type)) {
                throw new IllegalArgumentException(
                        "Manifestation is not an advanced primitive");
            }
            if (modifiers == null) {
                throw new IllegalArgumentException("Advanced modifiers");
            }
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return type;
        }

        @Override
        public int estimatedOperationCost() {
            // Uses a fixed cost per type, and any type not listed here costs 2.
            return switch (type) {
                case REJUVENATION_ALTAR, WOODEN_DAO_SOLDIER -> 6;
                case FROST_WALL -> 12;
                case CRIMSON_LOTUS_DOMAIN -> 64;
                case FIVE_PEAKS_SEAL -> 80;
                case POLARITY_FIELD, SPELLRETURN_MIRROR,
                        MIRRORWATER_CLONE, FROSTMIRROR_AEGIS,
                        STARFALL, WATER_PRISON -> 4;
                default -> 2;
            };
        }

        @Override
        public int immediateOperationCost() {
            return estimatedOperationCost();
        }
    }

    record Echo(
            int slotIndex,
            CompiledTalismanOperation delegate,
            int echoDelayTicks
    ) implements CompiledTalismanOperation {
        /**
         * Nesting is limited to one level because the delegate cannot be an Echo. The echo must
         * sit in a strictly later slot than the operation it replays, and it waits 1 to 120 ticks.
         */
        public Echo {
            requireSlot(slotIndex);
            if (delegate == null || delegate instanceof Echo) {
                throw new IllegalArgumentException(
                        "Echo requires one non-echo operation");
            }
            if (slotIndex <= delegate.slotIndex()) {
                throw new IllegalArgumentException(
                        "Echo slot must follow the replayed manifestation slot");
            }
            if (echoDelayTicks < 1 || echoDelayTicks > 120) {
                throw new IllegalArgumentException(
                        "Echo delay is outside compiler limits");
            }
        }

        /**
         * Type, modifiers and both costs are forwarded to the delegate, so the plan charges for
         * the replay as a second copy of that operation.
         */
        @Override
        public TalismanEvolutionBundle modifiers() {
            return delegate.modifiers();
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return delegate.manifestationType();
        }

        @Override
        public int estimatedOperationCost() {
            return delegate.estimatedOperationCost();
        }

        @Override
        public int immediateOperationCost() {
            return delegate.immediateOperationCost();
        }

        @Override
        public int delayTicks() {
            return echoDelayTicks;
        }
    }

    /**
     * Counts every entity in the split tree as 1 + 3 + 9 + … up to 3^n. For n = 2 that is 1 + 3 +
     * 9 = 13, and a value of n that is zero or less gives 1.
     */
    static int splitTreeEntityCount(int splitApplications) {
        int total = 1;
        int generation = 1;
        for (int index = 0; index < splitApplications; index++) {
            generation *= 3;
            total += generation;
        }
        return total;
    }

    /**
     * Computes 3^n, the leaf count of the split tree. n = 0 gives 1 and n = 3 gives 27.
     */
    static int terminalBranchCount(int splitApplications) {
        int total = 1;
        for (int index = 0; index < splitApplications; index++) {
            total *= 3;
        }
        return total;
    }

    static int projectileContactOperationCost(
            TalismanManifestationType type
    ) {
        return type == TalismanManifestationType.LIGHTNING_ARC ? 3 : 1;
    }

    /**
     * Each tree entity costs 1. Each leaf makes pierceCount + 1 contacts, and each contact costs
     * at least 1.
     */
    private static int projectileCost(
            TalismanEvolutionBundle modifiers,
            int contactCost
    ) {
        int terminalContacts = terminalBranchCount(
                modifiers.splitApplications())
                * (modifiers.pierceCount() + 1);
        return splitTreeEntityCount(modifiers.splitApplications())
                + terminalContacts * Math.max(1, contactCost);
    }

    /**
     * Lists the eight types handled by Fireball, Explosion, Projectile and StatusEffect, which
     * Advanced must not accept.
     */
    private static boolean isLegacyPrimitive(
            TalismanManifestationType type
    ) {
        return switch (type) {
            case FIREBALL, EXPLOSION, LIGHTNING_ARC,
                    LIGHTNING_STRIKE, ICE_SWORD,
                    REGENERATION, SWIFTNESS, POISON -> true;
            default -> false;
        };
    }

    private static void requireSlot(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= 4) {
            throw new IllegalArgumentException(
                    "Compiled operation slot is outside the talisman plan");
        }
    }
}
