/*
 * Builds one tower-floor beast from a SealedBeastProfile and turns a prepared beast into two NBT
 * snapshots. create first checks residency around the target position, then instantiates the
 * registered type. It pins the beast's UUID, random state and position to the profile and stores
 * the saved profile under MARKER so that marked can recognize it later. It then sets up realm
 * data, commerce stock, health and qi, and returns null on any failure. refresh resolves a
 * per-class mirror method by reflection and caches it in the shared MIRRORS map, while display and
 * stats only read a finished body.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class SealedBeastFactory {
    /**
     * Persistent-data key that create writes the saved profile under and that marked tests for.
     */
    public static final String MARKER = "SealedTower274";
    /**
     * Lazily filled cache from a concrete entity class to its resolved mirror method, shared by
     * every refresh call.
     */
    private static final Map<Class<?>, Method> MIRRORS = new HashMap<>();
    private SealedBeastFactory() {}
    /**
     * True only for BeastCombatant bodies whose persistent data holds an entry under MARKER of the
     * tag type create writes.
     */
    public static boolean marked(Entity body) { return body instanceof BeastCombatant && body.getPersistentData().m_128425_(MARKER, 10); }
    /**
     * Returns null rather than throwing when the residency check fails, the type cannot serve as a
     * beast, or any preparation step throws, so callers must handle null.
     */
    public static Mob create(ServerLevel level, BlockPos resident, SealedBeastProfile profile) {
        if (!ChunkResidency.isHaloResident(level, resident, 17)) return null;
        // An unregistered profile type, a type that does not produce a Mob, or a Mob that is not a
        // BeastCombatant all end here with null, before any preparation starts.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(profile.type()); if (type == null || !(type.m_20615_(level) instanceof Mob mob) || !(mob instanceof BeastCombatant catalog)) return null;
        try {
            // UUID and random state are derived from the profile seed so the same floor always yields the same body
            mob.m_20084_(new UUID(profile.seed(), profile.seed() ^ 0x2745ea1edL)); mob.m_217043_().m_188584_(profile.seed());
            // Centers the body on the resident block (+0.5 on x and z) at the block's y, with zero
            // yaw and pitch.
            mob.m_7678_(resident.m_123341_() + 0.5D, resident.m_123342_(), resident.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The profile is stored before finalization and initialization, so it is already on
            // the entity during every later step.
            mob.getPersistentData().m_128365_(MARKER, profile.save());
            // A beast without the capability throws into the catch below and yields null; realm
            // and stage are sealed before spawn finalization runs.
            BeastCultivationData cultivation = BeastCapability.get(mob).orElseThrow(() -> new IllegalStateException("Missing beast capability")); cultivation.sealTowerProfile(profile.realm(), profile.stage());
            // Finalizes as a command spawn using the local difficulty at the resident position;
            // any ageable body is then set to age 0.
            mob.m_6518_(level, level.m_6436_(resident), MobSpawnType.COMMAND, null, null); if (mob instanceof AgeableMob ageable) ageable.m_146762_(0);
            // MowuEntity and JiangshiEntity get their typed initialize calls with realm, stage and
            // 1. Every other beast goes through refresh, which invokes its own mirror method
            // reflectively.
            if (mob instanceof MowuEntity mowu) mowu.initialize(profile.realm(), profile.stage(), 1); else if (mob instanceof JiangshiEntity jiang) jiang.initialize(profile.realm(), profile.stage(), 1); else refresh(mob);
            // After realm attributes are applied, the body must report exactly the profile's realm
            // and stage. For example, a GOLDEN_CORE profile whose body reports another realm or
            // sub-stage throws, and the body is discarded.
            BeastCultivationHandler.applyRealmAttributes(mob, profile.realm()); if (catalog.getRealm() != profile.realm() || catalog.getSubStage() != profile.stage()) throw new IllegalStateException("Native profile mismatch: " + catalog.getRealm() + "/" + catalog.getSubStage() + " != " + profile.realm() + "/" + profile.stage());
            // Stock is generated inside SealedStockScope, persisted and then detached from the
            // live trader. The size check against the pool limits runs only after this, and if it
            // throws, the catch detaches again.
            SealedStockScope.generate(() -> NativeBeastCommerce.trader(catalog)); NativeBeastCommerce.persist(catalog); NativeBeastCommerce.detach(catalog); if (mob.m_20205_() > SealedBeastPool.MAX_WIDTH || mob.m_20206_() > SealedBeastPool.MAX_HEIGHT) throw new IllegalStateException("Body exceeds authored arena clearance");
            // Health and qi are refilled after applyRealmAttributes, so they use the maximums that
            // realm just set.
            mob.m_21153_(mob.m_21233_()); catalog.restoreQi(catalog.getMaxQi()); mob.m_21530_(); return mob;
        } catch (Exception ex) { NativeBeastCommerce.detach(catalog); TeldavoCultivationMod.LOGGER.warn("Cannot prepare sealed beast {}: {}", profile.type(), ex.toString()); return null; }
    }
    // Looks up the entity's own syncCultivationMirror method (with or without a boolean flag) through the class hierarchy and caches it
    private static void refresh(Mob mob) throws ReflectiveOperationException {
        // The cache is keyed by the exact runtime class, so each subclass does its own hierarchy
        // walk once.
        Method method = MIRRORS.get(mob.getClass());
        if (method == null) {
            // Walks from the runtime class toward Object, trying the boolean overload before the
            // no-argument one at each level, and stops at the first class that declares either.
            for (Class<?> current = mob.getClass(); current != null && method == null; current = current.getSuperclass()) {
                try { method = current.getDeclaredMethod("syncCultivationMirror", boolean.class); }
                catch (NoSuchMethodException ignored) { try { method = current.getDeclaredMethod("syncCultivationMirror"); } catch (NoSuchMethodException ignoredAgain) { } }
            }
            // A class declaring neither form throws NoSuchMethodException, which create turns into
            // a null result; a found method is made accessible and cached.
            if (method == null) throw new NoSuchMethodException("Native cultivation mirror for " + mob.getClass().getName()); method.setAccessible(true); MIRRORS.put(mob.getClass(), method);
        }
        // The boolean overload is always called with false.
        if (method.getParameterCount() == 0) method.invoke(mob); else method.invoke(mob, false);
    }
    /**
     * Copies the full saved entity tag, then strips the commerce entry from ForgeData and the
     * UUID, and sets id to the type's registry key.
     */
    public static CompoundTag display(Mob mob) {
        CompoundTag tag = new CompoundTag(); mob.m_20223_(tag); CompoundTag forge = tag.m_128469_("ForgeData"); forge.m_128473_("teldavo_cultivation:commerce"); tag.m_128473_("UUID"); tag.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString());
        // The synced values are written in the byte layout of an entity-data packet, whose entity
        // id of 0 is discarded because only the payload bytes are kept under Mirror274. Anything
        // over 131072 bytes throws, the buffer is released either way, and a null value list
        // leaves the entry out.
        List<SynchedEntityData.DataValue<?>> values = mob.m_20088_().m_252804_(); if (values != null) { FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer()); try { new ClientboundSetEntityDataPacket(0, values).m_5779_(raw); byte[] bytes = new byte[raw.readableBytes()]; raw.readBytes(bytes); if (bytes.length > 131072) throw new IllegalStateException("Display mirror exceeds 128 KiB"); tag.m_128382_("Mirror274", bytes); } finally { raw.release(); } }
        return tag;
    }
    public static CompoundTag stats(Mob mob) {
        // The cast is unchecked, so only BeastCombatant mobs such as those from create may be
        // passed. The name is stored as its serialized JSON and the stage as its ordinal.
        BeastCombatant catalog = (BeastCombatant) mob; CompoundTag tag = new CompoundTag(); tag.m_128359_("Name", Component.Serializer.m_130703_(mob.m_7755_())); tag.m_128359_("Realm", catalog.getRealm().id()); tag.m_128405_("Stage", catalog.getSubStage().ordinal());
        // Attack is the mob's attribute value plus beastAttackBonus; Health and Qi are maximums,
        // not current values.
        tag.m_128350_("Health", mob.m_21233_()); tag.m_128356_("Qi", catalog.getMaxQi()); tag.m_128347_("Attack", mob.m_21133_(Attributes.f_22281_) + catalog.beastAttackBonus()); tag.m_128405_("Defense", catalog.getBodyDefense()); tag.m_128385_("Zhenyuan", catalog.getEffectiveZhenyuanAttrs());
        // Lists every registered attribute the body has, sorted by description id and written as
        // Name and Value, so the order does not depend on registry iteration.
        ListTag list = new ListTag(); ForgeRegistries.ATTRIBUTES.getValues().stream().filter(a -> mob.m_21204_().m_22171_(a)).sorted(Comparator.comparing(a -> a.m_22087_())).forEach(a -> { CompoundTag entry = new CompoundTag(); entry.m_128359_("Name", a.m_22087_()); entry.m_128347_("Value", mob.m_21133_(a)); list.add(entry); }); tag.m_128365_("Attributes", list); return tag;
    }
}
