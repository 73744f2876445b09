/*
 * Describes each talisman trigger by a glyph id plus the settings needed to run it: the runtime
 * primitive that detects it, its target policy, where it may be anchored, a proximity radius and a
 * maintenanceWhenIdle flag. The anchor scope is kept private and is exposed only through three
 * boolean queries. fromGlyph maps a stored glyph id back to its constant.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public enum TalismanTriggerType {
    /**
     * Arguments are the glyph path, primitive, target policy, anchor scope, proximity radius and
     * maintenanceWhenIdle. Every PASSIVE_EVENT entry uses TargetPolicy.NONE, AnchorScope.NONE,
     * radius 0 and false, so none of them supports attachment.
     */
    ON_HURT("on_hurt", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    LOW_HEALTH("low_health", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    NEARBY_LIVING("nearby_living", RuntimePrimitive.PROXIMITY, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 6, false),
    CONTACT("contact", RuntimePrimitive.PROXIMITY, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 1, false),
    DIVINE_SENSE("divine_sense", RuntimePrimitive.EXTERNAL_SIGNAL, TargetPolicy.NONE,
            AnchorScope.BLOCK_AND_LIVING, 0, true),
    /**
     * ANTI_AIR, MECHANISM, TAMPER, LEFT_CLICK_SUPPORT and REDSTONE_FALLING_EDGE are the only
     * BLOCK_ONLY entries. They may anchor to a block, but supportsLivingAnchor is false for them.
     */
    ANTI_AIR("anti_air", RuntimePrimitive.ANTI_AIR, TargetPolicy.REQUIRED_HOSTILE, AnchorScope.BLOCK_ONLY, 0, false),
    MECHANISM("mechanism", RuntimePrimitive.REDSTONE_RISING_EDGE, TargetPolicy.NONE, AnchorScope.BLOCK_ONLY, 0, true),
    TAMPER("tamper", RuntimePrimitive.BLOCK_INTERACTION_INTENT, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_ONLY, 0, false),

    MELEE_STRIKE("melee_strike", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    RANGED_STRIKE("ranged_strike", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    SUCCESSFUL_GUARD("successful_guard", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    SPELLCAST("spellcast", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    VANQUISH("vanquish", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    LOW_QI("low_qi", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    AFFLICTED("afflicted", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    IGNITED("ignited", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    HARD_LANDING("hard_landing", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    SHIELD_BROKEN("shield_broken", RuntimePrimitive.PASSIVE_EVENT, TargetPolicy.NONE, AnchorScope.NONE, 0, false),
    /**
     * The radius is a double, so fractional values such as 0.75 are kept as given and returned
     * unchanged by proximityRadius.
     */
    LEFT_CLICK_SUPPORT("left_click_support", RuntimePrimitive.ATTACHMENT_EVENT, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_ONLY, 0.75D, true),
    NEARBY_BLOCK_BREAK("nearby_block_break", RuntimePrimitive.ATTACHMENT_EVENT, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 3, true),
    HOSTILE_PROJECTILE("hostile_projectile", RuntimePrimitive.HOSTILE_PROJECTILE, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 8, false),
    BOUNDARY_CROSSING("boundary_crossing", RuntimePrimitive.BOUNDARY_CROSSING, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 6, false),
    HOSTILE_GAZE("hostile_gaze", RuntimePrimitive.HOSTILE_GAZE, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 12, false),
    HOSTILE_SPELLCAST("hostile_spellcast", RuntimePrimitive.ATTACHMENT_EVENT, TargetPolicy.REQUIRED_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 12, true),
    /**
     * NEARBY_EXPLOSION is the only OPTIONAL_HOSTILE entry, so it supports attachment while
     * requiresLivingTarget is false for it.
     */
    NEARBY_EXPLOSION("nearby_explosion", RuntimePrimitive.ATTACHMENT_EVENT, TargetPolicy.OPTIONAL_HOSTILE,
            AnchorScope.BLOCK_AND_LIVING, 10, true),
    REDSTONE_FALLING_EDGE("redstone_falling_edge", RuntimePrimitive.REDSTONE_FALLING_EDGE, TargetPolicy.NONE,
            AnchorScope.BLOCK_ONLY, 0, true),
    DAWN("dawn", RuntimePrimitive.DAWN, TargetPolicy.NONE, AnchorScope.BLOCK_AND_LIVING, 0, false),
    NEARBY_NATURAL_LIGHTNING("nearby_natural_lightning", RuntimePrimitive.ATTACHMENT_EVENT, TargetPolicy.NONE,
            AnchorScope.BLOCK_AND_LIVING, 16, true);

    private final ResourceLocation glyphId;
    private final RuntimePrimitive runtimePrimitive;
    private final TargetPolicy targetPolicy;
    private final AnchorScope anchorScope;
    private final double proximityRadius;
    private final boolean maintenanceWhenIdle;

    TalismanTriggerType(String glyphPath, RuntimePrimitive runtimePrimitive, TargetPolicy targetPolicy,
                        AnchorScope anchorScope, double proximityRadius, boolean maintenanceWhenIdle) {
        // Example: ON_HURT gets teldavo_cultivation:talisman/glyph/on_hurt. Glyph paths must
        // stay distinct, because fromGlyph returns the first match.
        this.glyphId = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "talisman/glyph/" + glyphPath);
        this.runtimePrimitive = runtimePrimitive;
        this.targetPolicy = targetPolicy;
        this.anchorScope = anchorScope;
        this.proximityRadius = proximityRadius;
        this.maintenanceWhenIdle = maintenanceWhenIdle;
    }

    public ResourceLocation glyphId() {
        return glyphId;
    }

    public RuntimePrimitive runtimePrimitive() {
        return runtimePrimitive;
    }

    public TargetPolicy targetPolicy() {
        return targetPolicy;
    }

    /**
     * True for BLOCK_ONLY and BLOCK_AND_LIVING, meaning every scope except NONE.
     */
    public boolean supportsAttachment() {
        return anchorScope != AnchorScope.NONE;
    }

    /**
     * With the three scopes that exist, this gives the same answer as supportsAttachment.
     */
    public boolean supportsBlockAnchor() {
        return anchorScope == AnchorScope.BLOCK_ONLY || anchorScope == AnchorScope.BLOCK_AND_LIVING;
    }

    /**
     * BLOCK_AND_LIVING is the only scope that allows a living anchor. For example, DAWN returns
     * true and ANTI_AIR returns false.
     */
    public boolean supportsLivingAnchor() {
        return anchorScope == AnchorScope.BLOCK_AND_LIVING;
    }

    /**
     * OPTIONAL_HOSTILE counts as not required, so only REQUIRED_HOSTILE entries return true.
     */
    public boolean requiresLivingTarget() {
        return targetPolicy == TargetPolicy.REQUIRED_HOSTILE;
    }

    public double proximityRadius() {
        return proximityRadius;
    }

    public boolean maintenanceWhenIdle() {
        return maintenanceWhenIdle;
    }

    /**
     * Scans values(), which copies the constant array on each call. A null or unknown id gives an
     * empty Optional instead of throwing.
     */
    public static Optional<TalismanTriggerType> fromGlyph(ResourceLocation glyphId) {
        if (glyphId == null) return Optional.empty();
        for (TalismanTriggerType type : values()) {
            if (type.glyphId.equals(glyphId)) return Optional.of(type);
        }
        return Optional.empty();
    }

    /**
     * One primitive can back several triggers. For example, ATTACHMENT_EVENT serves
     * LEFT_CLICK_SUPPORT, NEARBY_BLOCK_BREAK, HOSTILE_SPELLCAST, NEARBY_EXPLOSION and
     * NEARBY_NATURAL_LIGHTNING.
     */
    public enum RuntimePrimitive {
        PASSIVE_EVENT, PROXIMITY, EXTERNAL_SIGNAL, ANTI_AIR, REDSTONE_RISING_EDGE, REDSTONE_FALLING_EDGE,
        BLOCK_INTERACTION_INTENT, ATTACHMENT_EVENT, HOSTILE_PROJECTILE, BOUNDARY_CROSSING, HOSTILE_GAZE,
        DAWN
    }

    public enum TargetPolicy {
        NONE, REQUIRED_HOSTILE, OPTIONAL_HOSTILE
    }

    /**
     * Drives the three anchor queries: NONE allows no attachment, BLOCK_ONLY allows a block
     * anchor, and BLOCK_AND_LIVING allows both a block and a living anchor.
     */
    public enum AnchorScope {
        NONE, BLOCK_ONLY, BLOCK_AND_LIVING
    }
}
