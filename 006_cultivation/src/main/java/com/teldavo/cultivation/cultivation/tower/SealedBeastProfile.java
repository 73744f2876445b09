/*
 * Holds one tower floor's beast choice and converts it to and from NBT under fixed keys.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record SealedBeastProfile(ResourceLocation type, int variant, Realm realm, SubStage stage, long seed, int floor) {
    public CompoundTag save() { CompoundTag tag = new CompoundTag(); tag.m_128359_("Type", type.toString()); tag.m_128405_("Variant", variant); tag.m_128359_("Realm", realm.id()); tag.m_128405_("Stage", stage.ordinal()); tag.m_128356_("Seed", seed); tag.m_128405_("Floor", floor); return tag; }
    /**
     * Returns null for an unparsable type or a floor outside 1 to 9. Variant is clamped to -1 to 9
     * and the stage ordinal to 0 to 3, so out-of-range values load as the nearest bound.
     */
    public static SealedBeastProfile load(CompoundTag tag) { ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("Type")); if (type == null || tag.m_128451_("Floor") < 1 || tag.m_128451_("Floor") > 9) return null; return new SealedBeastProfile(type, Math.max(-1, Math.min(9, tag.m_128451_("Variant"))), Realm.byId(tag.m_128461_("Realm")), SubStage.values()[Math.max(0, Math.min(3, tag.m_128451_("Stage")))], tag.m_128454_("Seed"), tag.m_128451_("Floor")); }
}
