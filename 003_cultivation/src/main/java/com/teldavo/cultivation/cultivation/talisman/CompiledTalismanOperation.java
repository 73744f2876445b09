/*
 * Models one compiled talisman slot as one of six immutable record kinds, each validated in its
 * compact constructor, so callers can switch over a sealed type. Every kind reports its slot, its
 * modifier bundle, the manifestation it produces, and two costs. The immediate cost is charged
 * when the manifestation is created. The estimated cost also counts split branches and terminal
 * contacts. The records compute costs with the static helpers at the bottom, passing in their
 * modifier counts. Echo wraps one other non-echo operation and forwards everything to it except
 * the delay.
 */
package com.teldavo.cultivation.cultivation.talisman;

public sealed interface CompiledTalismanOperation
        permits CompiledTalismanOperation.Fireball, CompiledTalismanOperation.Explosion,
        CompiledTalismanOperation.Projectile, CompiledTalismanOperation.StatusEffect,
        CompiledTalismanOperation.Advanced, CompiledTalismanOperation.Echo {
    /**
     * All six records pass this through requireSlot, so any instance reports a value from 0 to 3.
     */
    int slotIndex();

    TalismanEvolutionBundle modifiers();

    TalismanManifestationType manifestationType();

    /** Estimated total operation cost, including split branches and contacts. */
    int estimatedOperationCost();

    /** Cost of creating the operation's immediate manifestation. */
    int immediateOperationCost();

    /**
     * Echo overrides this with its own delay, so reading modifiers().delayTicks() directly would
     * give the delegate's delay instead of the echo's.
     */
    default int delayTicks() {
        return modifiers().delayTicks();
    }

    record Fireball(int slotIndex, TalismanEvolutionBundle modifiers) implements CompiledTalismanOperation {
        /**
         * Modifiers must be non-null because every convenience accessor below reads through the
         * bundle.
         */
        public Fireball {
            requireSlot(slotIndex);
            if (modifiers == null) throw new IllegalArgumentException("Fireball modifiers");
        }

        /**
         * Builds a bundle from the three given counts; the other bundle arguments are fixed at the
         * literal values shown.
         */
        public Fireball(int slotIndex, int damageMultiplier, int destructionMultiplier, int splitApplications) {
            this(slotIndex, new TalismanEvolutionBundle(
                    damageMultiplier, destructionMultiplier, splitApplications, 0, false, 0, 0, 1, 0));
        }

        public int damageMultiplier() { return modifiers.damageMultiplier(); }
        public int destructionMultiplier() { return modifiers.destructionMultiplier(); }
        public int splitApplications() { return modifiers.splitApplications(); }
        public boolean homing() { return modifiers.homing(); }
        public int pierceCount() { return modifiers.pierceCount(); }
        public int pullApplications() { return modifiers.pullApplications(); }

        @Override
        public TalismanManifestationType manifestationType() {
            return TalismanManifestationType.FIREBALL;
        }

        @Override
        public int estimatedOperationCost() {
            // Example: split=1 and pierce=0 give 1+3 tree entities plus 3 terminal contacts at
            // cost 1 each, so 7.
            return projectileCost(modifiers, 1);
        }

        @Override
        public int immediateOperationCost() {
            // Only one unit is charged up front; branches and contacts appear only in the
            // estimate.
            return 1;
        }
    }

    /**
     * Terminal explosions branch multiplicatively. For example, split=2
     * creates 9 terminal explosions from one operation.
     */
    record Explosion(int slotIndex, float radius, TalismanEvolutionBundle modifiers)
            implements CompiledTalismanOperation {
        public Explosion {
            requireSlot(slotIndex);
            // The radius must lie in (0, 7]; NaN and infinities fail the isFinite check before the
            // range test.
            if (!Float.isFinite(radius) || radius <= 0.0F || radius > 7.0F) {
                throw new IllegalArgumentException("Explosion radius is outside the compiler limit");
            }
            if (modifiers == null) throw new IllegalArgumentException("Explosion modifiers");
        }

        public Explosion(int slotIndex, float radius, int damageMultiplier, int destructionMultiplier,
                int splitApplications) {
            this(slotIndex, radius, new TalismanEvolutionBundle(
                    damageMultiplier, destructionMultiplier, splitApplications, 0, false, 0, 0, 1, 0));
        }

        public int damageMultiplier() { return modifiers.damageMultiplier(); }
        public int destructionMultiplier() { return modifiers.destructionMultiplier(); }
        public int splitApplications() { return modifiers.splitApplications(); }
        public int pullApplications() { return modifiers.pullApplications(); }

        @Override
        public TalismanManifestationType manifestationType() {
            return TalismanManifestationType.EXPLOSION;
        }

        @Override
        public int estimatedOperationCost() {
            // Unlike projectiles, only terminal explosions are counted, with no intermediate tree
            // entities, and the immediate cost is the same figure, so the whole branching is
            // charged at once.
            return terminalBranchCount(modifiers.splitApplications());
        }

        @Override
        public int immediateOperationCost() {
            return terminalBranchCount(modifiers.splitApplications());
        }
    }

    /** Lightning arc, lightning strike and ice sword projectile manifestations. */
    record Projectile(int slotIndex, TalismanManifestationType type,
            TalismanEvolutionBundle modifiers) implements CompiledTalismanOperation {
        public Projectile {
            requireSlot(slotIndex);
            // Only these three types are accepted; all other manifestations belong to another
            // record kind.
            if (type != TalismanManifestationType.LIGHTNING_ARC
                    && type != TalismanManifestationType.LIGHTNING_STRIKE
                    && type != TalismanManifestationType.ICE_SWORD) {
                throw new IllegalArgumentException("Manifestation is not a projectile primitive");
            }
            if (modifiers == null) throw new IllegalArgumentException("Projectile modifiers");
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return type;
        }

        @Override
        public int estimatedOperationCost() {
            // Example: LIGHTNING_ARC with BLAST, split=0 and pierce=1 has a contact cost of 3+1=4
            // over 2 contacts, plus 1 entity, so 9.
            return projectileCost(modifiers, projectileContactOperationCost(type, modifiers));
        }

        @Override
        public int immediateOperationCost() {
            return 1;
        }
    }

    /** Regeneration, swiftness and poison status effects; each costs one operation. */
    record StatusEffect(int slotIndex, TalismanManifestationType type,
            TalismanEvolutionBundle modifiers) implements CompiledTalismanOperation {
        public StatusEffect {
            requireSlot(slotIndex);
            if (type != TalismanManifestationType.REGENERATION
                    && type != TalismanManifestationType.SWIFTNESS
                    && type != TalismanManifestationType.POISON) {
                throw new IllegalArgumentException("Manifestation is not a status primitive");
            }
            if (modifiers == null) throw new IllegalArgumentException("Status modifiers");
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

    record Advanced(int slotIndex, TalismanManifestationType type,
            TalismanEvolutionBundle modifiers) implements CompiledTalismanOperation {
        public Advanced {
            requireSlot(slotIndex);
            // Null is checked first because switching on a null enum throws. The eight primitive
            // types handled by the other records are rejected, so each manifestation type maps to
            // exactly one record kind.
            if (type == null || isLegacyPrimitive(type)) {
                throw new IllegalArgumentException("Manifestation is not an advanced primitive");
            }
            if (modifiers == null) throw new IllegalArgumentException("Advanced modifiers");
        }

        @Override
        public TalismanManifestationType manifestationType() {
            return type;
        }

        @Override
        public int estimatedOperationCost() {
            // Fixed costs per type; any type not listed, including ones added to the enum later,
            // falls to 2.
            return switch (type) {
                case WOODEN_DAO_SOLDIER, REJUVENATION_ALTAR -> 6;
                case FIVE_PEAKS_SEAL -> 80;
                case CRIMSON_LOTUS_DOMAIN -> 64;
                case FROST_WALL -> 12;
                case STARFALL, WATER_PRISON, POLARITY_FIELD, SPELLRETURN_MIRROR,
                        MIRRORWATER_CLONE, FROSTMIRROR_AEGIS -> 4;
                default -> 2;
            };
        }

        @Override
        public int immediateOperationCost() {
            // Advanced manifestations are charged in full up front, with no split or contact
            // component.
            return estimatedOperationCost();
        }
    }

    /** Replays the delegate manifestation once after its own delay. */
    record Echo(int slotIndex, CompiledTalismanOperation delegate, int echoDelayTicks)
            implements CompiledTalismanOperation {
        public Echo {
            requireSlot(slotIndex);
            // Rejecting a nested echo keeps replays one level deep, so an echo never triggers
            // another echo.
            if (delegate == null || delegate instanceof Echo) {
                throw new IllegalArgumentException("Echo requires one non-echo operation");
            }
            // Requires a strictly later slot, so an echo can only replay an operation from an
            // earlier slot.
            if (slotIndex <= delegate.slotIndex()) {
                throw new IllegalArgumentException("Echo slot must follow the replayed manifestation slot");
            }
            // The delay must be between 1 and 120 ticks inclusive; a zero delay is rejected.
            if (echoDelayTicks < 1 || echoDelayTicks > 120) {
                throw new IllegalArgumentException("Echo delay is outside compiler limits");
            }
        }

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
     * Counts every entity in a ternary split tree: 1 + 3 + 9 + … over splitApplications
     * generations. Example: split=2 gives 1+3+9=13. Zero or negative counts give 1.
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
     * Returns 3 to the power splitApplications, the number of leaves. Example: split=2 gives 9.
     * Zero or negative counts give 1.
     */
    static int terminalBranchCount(int splitApplications) {
        int total = 1;
        for (int index = 0; index < splitApplications; index++) {
            total *= 3;
        }
        return total;
    }

    static int projectileContactOperationCost(TalismanManifestationType type) {
        return type == TalismanManifestationType.LIGHTNING_ARC ? 3 : 1;
    }

    /**
     * BLAST adds one operation per contact on top of the base cost; null modifiers are allowed
     * here and add nothing.
     */
    static int projectileContactOperationCost(TalismanManifestationType type,
            TalismanEvolutionBundle modifiers) {
        return projectileContactOperationCost(type)
                + (modifiers != null && modifiers.has(TalismanEvolutionType.BLAST) ? 1 : 0);
    }

    private static int projectileCost(TalismanEvolutionBundle modifiers, int contactCost) {
        // Each leaf branch makes pierceCount+1 contacts. The contact cost is floored at 1 so that
        // every contact is charged.
        int terminalContacts = terminalBranchCount(modifiers.splitApplications()) * (modifiers.pierceCount() + 1);
        return splitTreeEntityCount(modifiers.splitApplications())
                + terminalContacts * Math.max(1, contactCost);
    }

    private static boolean isLegacyPrimitive(TalismanManifestationType type) {
        return switch (type) {
            case FIREBALL, EXPLOSION, LIGHTNING_ARC, LIGHTNING_STRIKE,
                    ICE_SWORD, REGENERATION, SWIFTNESS, POISON -> true;
            default -> false;
        };
    }

    private static void requireSlot(int slotIndex) {
        // The upper bound matches the four slots of a talisman plan.
        if (slotIndex < 0 || slotIndex >= 4) {
            throw new IllegalArgumentException("Compiled operation slot is outside the talisman plan");
        }
    }
}
