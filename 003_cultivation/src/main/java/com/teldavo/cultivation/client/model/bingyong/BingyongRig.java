package com.teldavo.cultivation.client.model.bingyong;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/**
 * A {@link QingqiuRig} for the 冰翁 shells; its clips are looked up under {@code bingyong/<id>}.
 */
public final class BingyongRig extends QingqiuRig {
    /**
     * Misses are cached too, as empty Optionals, so an unknown bone name is resolved only once per
     * rig.
     */
    private final Map<String, Optional<ModelPart>> bones = new HashMap<>();
    private final List<ModelPart> parts;
    private final Vector3f scratch = new Vector3f();

    public BingyongRig(ModelPart baked, String id) {
        super(baked, "bingyong/" + id, "bingyong/" + id);
        // The part list is taken once here, so only parts present at construction are reset by
        // pose().
        this.parts = m_142109_().m_171331_().toList();
    }

    /**
     * Caches bone lookups by name.
     */
    @Override
    public Optional<ModelPart> m_233393_(String name) {
        // The lookup can run from the super constructor, before `bones` is assigned;
        // fall through to the uncached lookup there.
        if (bones == null) {
            return super.m_233393_(name);
        }
        return bones.computeIfAbsent(name, super::m_233393_);
    }

    @Override
    public void pose(String clipName, float age, int vanillaIndex, float motionAge) {
        // Reset every part to its rest pose and make it visible before applying the clip.
        for (ModelPart part : parts) {
            part.m_233569_();
            part.f_104207_ = true;
        }
        // Negative ages are clamped to 0, then scaled by 50: age 2.5 becomes 125. The shared
        // scratch vector makes a rig unfit for posing from two threads at once.
        KeyframeAnimations.m_232319_(this, clip(clipName), (long) (Math.max(0, age) * 50f),
                1f, scratch);
    }
}
