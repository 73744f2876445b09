package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/// Canonicalizes spawn-frame plans. A plan is kept only if it decodes successfully, is in
/// attach mode and compiles; anything else becomes an empty tag.
final class TalismanAttachmentPlanSync {
    private TalismanAttachmentPlanSync() {}

    /**
     * Decoding and then re-encoding means equivalent inputs yield the same tag. Any failure,
     * including a null candidate, yields an empty tag.
     */
    static CompoundTag canonicalSpawnPlan(@Nullable CompoundTag candidate) {
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.decode(candidate);
        if (!decoded.isSuccess()) {
            return new CompoundTag();
        }
        // A successful decode is taken to carry a plan.
        TalismanPlan plan = decoded.plan().orElseThrow();
        if (plan.useMode() != TalismanUseMode.ATTACH
                || !TalismanCompiler.compile(plan).isSuccess()) {
            return new CompoundTag();
        }
        return TalismanPlanCodec.encode(plan);
    }
}
