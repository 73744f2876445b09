/*
 * Stores where a wandering cultivator NPC was last seen, together with its realm, the overworld
 * game time of the capture and its fast flag, so it can be listed and located while unloaded.
 * capture builds one from a live NPC, and save and load convert it to and from NBT with the same
 * keys. load returns null instead of a partial record when the tag cannot be trusted.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record MentorAnchor(UUID id, ResourceKey<Level> dimension, Vec3 position, Realm realm,
                           long updated, boolean fast) {
    public static MentorAnchor capture(WanderingCultivatorEntity n) {
        // The timestamp always comes from the overworld clock, whichever dimension the NPC is in.
        return new MentorAnchor(n.getUUID(), n.level().dimension(), n.position(), n.getRealm(),
                n.getServer().overworld().getGameTime(), MentorRescueRules.fast(n));
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Dim", dimension.location().toString());
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putString("Realm", realm.name());
        tag.putLong("Updated", updated);
        tag.putBoolean("Fast", fast);
        return tag;
    }

    /**
     * Returns null when Id is missing, Dim does not parse, Realm matches no enum name, or a
     * coordinate is not finite or X or Z lies beyond 2.9999984E7 in magnitude; Y has only the
     * finiteness check. Missing Updated and Fast read as 0 and false.
     */
    public static MentorAnchor load(CompoundTag tag) {
        var dim = ResourceLocation.tryParse(tag.getString("Dim"));
        if (!tag.hasUUID("Id") || dim == null) return null;
        Realm realm = null;
        // Matches by name in a loop instead of valueOf, so an unknown realm name yields null
        // rather than an exception.
        for (Realm r : Realm.values())
            if (r.name().equals(tag.getString("Realm"))) realm = r;
        var p = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        if (realm == null || !Double.isFinite(p.x) || !Double.isFinite(p.y) ||
                !Double.isFinite(p.z) || Math.abs(p.x) > 2.9999984E7 || Math.abs(p.z) > 2.9999984E7) return null;
        return new MentorAnchor(tag.getUUID("Id"), ResourceKey.create(Registries.DIMENSION, dim),
                p, realm, tag.getLong("Updated"), tag.getBoolean("Fast"));
    }
}
