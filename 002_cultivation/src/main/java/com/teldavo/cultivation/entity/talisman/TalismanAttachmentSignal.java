/*
 * Records one signal offered by a trigger glyph (trigger type, optional target entity id, event
 * position, execution lineage and depth, and offer time) and converts it to and from an NBT
 * compound. The compact constructor throws IllegalArgumentException on invalid values. load
 * instead returns an empty Optional for tags that fail its checks, and it re-checks the same
 * ranges before building the record so those cases never reach the constructor. save and load read
 * and write the same key constants, so the two must change together.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Signal offered by a trigger glyph, with its event origin and execution context. Saved to and
 * loaded from NBT; loading rejects any tag that does not match the expected trigger.
 */
record TalismanAttachmentSignal(
        TalismanTriggerType trigger,
        @Nullable UUID targetUuid,
        Vec3 eventOrigin,
        TalismanExecutionGuard.Context context,
        long offeredAt
) {
    /**
     * Key names used by both save and load; renaming one makes tags saved earlier unreadable for
     * that field.
     */
    private static final String TRIGGER = "Trigger";
    private static final String TARGET = "Target";
    private static final String LINEAGE = "Lineage";
    private static final String DEPTH = "Depth";
    private static final String OFFERED_AT = "OfferedAt";
    private static final String ORIGIN_X = "OriginX";
    private static final String ORIGIN_Y = "OriginY";
    private static final String ORIGIN_Z = "OriginZ";

    /**
     * A null targetUuid is allowed, but depth must lie in 0..3 inclusive and offeredAt must not be
     * negative; for example a context of depth 4 throws here.
     */
    TalismanAttachmentSignal {
        if (trigger == null) throw new IllegalArgumentException("trigger");
        if (!validOrigin(eventOrigin)) throw new IllegalArgumentException("eventOrigin");
        if (context == null) throw new IllegalArgumentException("context");
        if (context.depth() < 0 || context.depth() > 3) throw new IllegalArgumentException("context.depth");
        if (offeredAt < 0L) throw new IllegalArgumentException("offeredAt");
    }

    /**
     * The trigger is stored as its glyph id string and the target key is written only when a
     * target exists, so load can tell an absent target from a present one.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TRIGGER, trigger.glyphId().toString());
        if (targetUuid != null) tag.m_128362_(TARGET, targetUuid);
        tag.m_128347_(ORIGIN_X, eventOrigin.f_82479_);
        tag.m_128347_(ORIGIN_Y, eventOrigin.f_82480_);
        tag.m_128347_(ORIGIN_Z, eventOrigin.f_82481_);
        tag.m_128362_(LINEAGE, context.lineageId());
        tag.m_128405_(DEPTH, context.depth());
        tag.m_128356_(OFFERED_AT, offeredAt);
        return tag;
    }

    /**
     * Returns empty unless the tag's trigger resolves to exactly the expected type. Any trigger
     * that needs a living target must also carry a readable target UUID.
     */
    static Optional<TalismanAttachmentSignal> load(@Nullable CompoundTag tag, @Nullable TalismanTriggerType expected) {
        // NBT type ids: 8 = string, 3 = int, 4 = long, 6 = double
        if (tag == null || expected == null || !tag.m_128425_(TRIGGER, 8)
                || !tag.m_128403_(LINEAGE) || !tag.m_128425_(DEPTH, 3)
                || !tag.m_128425_(OFFERED_AT, 4)) {
            return Optional.empty();
        }
        // Rejects two cases: a trigger that needs a living target but has no readable Target UUID,
        // and a Target key that is present but cannot be read as a UUID.
        if (expected.requiresLivingTarget() && !tag.m_128403_(TARGET)
                || tag.m_128441_(TARGET) && !tag.m_128403_(TARGET)) {
            return Optional.empty();
        }
        ResourceLocation triggerId = ResourceLocation.m_135820_(tag.m_128461_(TRIGGER));
        TalismanTriggerType trigger = TalismanTriggerType.fromGlyph(triggerId).orElse(null);
        // An unknown glyph id becomes null here, which never equals the non-null expected type, so
        // it is rejected along with any trigger mismatch.
        if (trigger != expected) return Optional.empty();
        int depth = tag.m_128451_(DEPTH);
        long offeredAt = tag.m_128454_(OFFERED_AT);
        // Repeats the constructor's range rules so that bad stored data yields empty instead of an
        // exception; a stored Depth of 5 is dropped here.
        if (depth < 0 || depth > 3 || offeredAt < 0L) return Optional.empty();
        TalismanExecutionGuard.Context context = new TalismanExecutionGuard.Context(tag.m_128342_(LINEAGE), depth);
        boolean partialOrigin = tag.m_128441_(ORIGIN_X) || tag.m_128441_(ORIGIN_Y) || tag.m_128441_(ORIGIN_Z);
        boolean validOrigin = tag.m_128425_(ORIGIN_X, 6)
                && tag.m_128425_(ORIGIN_Y, 6)
                && tag.m_128425_(ORIGIN_Z, 6);
        // A tag holding only OriginX, or holding OriginY as a non-double, counts as partial and is
        // rejected rather than being filled in.
        if (partialOrigin && !validOrigin) return Optional.empty();
        // A tag with no origin keys at all is accepted only for TAMPER, which then gets the Vec3
        // constant below as its origin.
        if (!partialOrigin && expected != TalismanTriggerType.TAMPER) return Optional.empty();
        Vec3 origin = validOrigin
                ? new Vec3(tag.m_128459_(ORIGIN_X), tag.m_128459_(ORIGIN_Y), tag.m_128459_(ORIGIN_Z))
                : Vec3.f_82478_;
        // Catches stored coordinates out of bounds, for example OriginY 5000, before the
        // constructor would throw on them.
        if (!validOrigin(origin)) return Optional.empty();
        UUID target = tag.m_128403_(TARGET) ? tag.m_128342_(TARGET) : null;
        return Optional.of(new TalismanAttachmentSignal(trigger, target, origin, context, offeredAt));
    }

    private static boolean validOrigin(@Nullable Vec3 origin) {
        // Coordinates must be finite and within the level's horizontal and vertical bounds.
        return origin != null
                && Double.isFinite(origin.f_82479_)
                && Double.isFinite(origin.f_82480_)
                && Double.isFinite(origin.f_82481_)
                && Math.abs(origin.f_82479_) <= 6.0e7
                && Math.abs(origin.f_82481_) <= 6.0e7
                && Math.abs(origin.f_82480_) <= 4096.0;
    }

    /**
     * Returns null when the signal has no target; save then leaves out the Target key.
     */
    @Nullable
    public UUID targetUuid() { return targetUuid; }
}
