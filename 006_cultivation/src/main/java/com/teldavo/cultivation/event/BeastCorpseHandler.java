/*
 * Turns the death of a beast combatant or villager on the server into a corpse entity that holds
 * its loot. While such a beast dies, its drops are kept as a pending item list in its persistent
 * data, and callers may take chosen items out of that list first. When a killed body leaves the
 * level, a corpse is spawned and receives essence, the pending drops, bone loot and beast commerce
 * loot. Bodies that leave no corpse drop the pending items on the ground. A tick handler also
 * advances a stored bone age counter on beasts, villagers and wandering cultivators.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.NpcLongevityRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.loot.CorpseBoneLoot;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.tianku.BannerProjections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastCorpseHandler {
    /**
     * Persistent data key of the pending drop list.
     */
    private static final String PENDING = "BeastCorpseDeathLoot";
    /**
     * Set once a corpse has been added, so leavesCorpse rejects the same body afterwards and no
     * second corpse is made.
     */
    private static final String COMMITTED = "EssenceCorpseCommitted";

    private BeastCorpseHandler() {}

    /**
     * Mowu bodies need the sealed beast mark, and jiangshi must lack the relic UUID; projections
     * and tower enemies never leave a corpse.
     */
    private static boolean leavesCorpse(LivingEntity body) {
        return !body.getPersistentData().getBoolean(COMMITTED) && !BannerProjections.isProjection(body)
            && !TowerEnemyRules.marked(body) && (!(body instanceof MowuEntity) || SealedBeastFactory.marked(body))
            && (!(body instanceof JiangshiEntity) || !body.getPersistentData().hasUUID("JiangshiRelics173"));
    }

    public static Consumer<ItemEntity> deathDropDestination(LivingEntity body, Consumer<ItemEntity> ground) {
        // Any other body keeps the caller's ground destination unchanged.
        if (!(body instanceof BeastCombatant) || !(body.level() instanceof ServerLevel) || !leavesCorpse(body)) return ground;
        // Death drops are stashed on the body and later moved into its corpse
        return item -> {
            ItemStack stack = item.getItem();
            if (stack.isEmpty()) return;
            CompoundTag data = body.getPersistentData();
            // getList returns the stored list instance, so the adds below land in the body's data.
            if (!data.contains(PENDING, Tag.TAG_LIST)) data.put(PENDING, new ListTag());
            ListTag pending = data.getList(PENDING, Tag.TAG_COMPOUND);
            // The chunk size is capped at 64 and at the stack limit, and never falls below 1, so
            // the loop ends. For example, 100 items with a limit of 64 give 64 and 36, and 40
            // items with a limit of 16 give 16, 16 and 8.
            int max = Math.max(1, Math.min(64, stack.getMaxStackSize()));
            for (int left = stack.getCount(); left > 0; left -= max) pending.add(stack.copyWithCount(Math.min(left, max)).save(new CompoundTag()));
        };
    }

    /**
     * Walks the list backwards so that remove(i) never shifts an entry not yet visited. With
     * pending [6 bones, 8 bones] and 10 requested, the 8 are taken and removed, then 2 of the 6
     * are taken and 4 are written back.
     */
    public static List<ItemStack> claimHuntDrops(LivingEntity body, Item requested, int remaining) {
        if (!(body instanceof BeastCombatant) || remaining <= 0 || !body.getPersistentData().contains(PENDING)) return List.of();
        List<ItemStack> claimed = new ArrayList<>();
        ListTag pending = body.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND);
        for (int i = pending.size() - 1; i >= 0 && remaining > 0; i--) {
            ItemStack stack = ItemStack.of(pending.getCompound(i));
            if (!stack.is(requested)) continue;
            ItemStack take = stack.split(remaining);
            claimed.add(take);
            remaining -= take.getCount();
            if (stack.isEmpty()) pending.remove(i); else pending.set(i, stack.save(new CompoundTag()));
        }
        // Removing the emptied key makes later contains checks fail, so finishDrops delivers
        // nothing.
        if (pending.isEmpty()) body.getPersistentData().remove(PENDING);
        return claimed;
    }

    private static void finishDrops(LivingEntity body, Consumer<ItemStack> destination) {
        CompoundTag data = body.getPersistentData();
        if (!data.contains(PENDING)) return;
        ListTag pending = data.getList(PENDING, Tag.TAG_COMPOUND);
        // The key is removed before any item is handed out, so each pending list is delivered only
        // once.
        data.remove(PENDING);
        for (Tag entry : pending) {
            ItemStack stack = ItemStack.of((CompoundTag) entry);
            if (!stack.isEmpty()) destination.accept(stack);
        }
    }

    @SubscribeEvent
    public static void onRemoved(EntityLeaveLevelEvent event) {
        // Only destroying removals get here; unloaded bodies keep their pending list in persistent
        // data.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof LivingEntity body)
            || !(body instanceof BeastCombatant || body instanceof Villager) || body.isAlive() || body.getRemovalReason() == null
            || !body.getRemovalReason().shouldDestroy()) return;
        // Discarded bodies and bodies that leave no corpse drop their pending items where they
        // stand.
        if (body.getRemovalReason() != Entity.RemovalReason.KILLED || !leavesCorpse(body)) {
            finishDrops(body, body::spawnAtLocation);
            return;
        }
        CorpseEntity corpse = (CorpseEntity) ((EntityType<?>) ModEntities.CORPSE.get()).create(level);
        // Entity creation can return null; the drops then fall to the ground instead.
        if (corpse == null) {
            finishDrops(body, body::spawnAtLocation);
            return;
        }
        corpse.moveTo(body.getX(), body.getY(), body.getZ(), body.getYRot(), 0);
        if (body instanceof BeastCombatant beast) corpse.setupBeastCorpse(beast);
        else corpse.setupVillagerCorpse((Villager) body);
        ItemStack essence = BloodEssenceRules.forBody(body);
        if (!essence.isEmpty() && WorldNaturalLoot.allowsDeathDrop(body, essence)) corpse.moveItemIntoLoot(essence);
        // Only after the corpse is really in the world is the body marked committed, and its
        // pending drops, bone loot and commerce loot then move in that order. If the corpse cannot
        // be added, the pending drops go to the ground.
        if (level.addFreshEntity(corpse)) {
            body.getPersistentData().putBoolean(COMMITTED, true);
            finishDrops(body, corpse::moveItemIntoLoot);
            CorpseBoneLoot.populate(corpse);
            if (body instanceof BeastCombatant beast) NativeBeastCommerce.moveLoot(beast, corpse::moveItemIntoLoot);
        } else finishDrops(body, body::spawnAtLocation);
    }

    @SubscribeEvent
    public static void age(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.level().isClientSide || !body.isAlive()
            || !(body instanceof BeastCombatant || body instanceof Villager || body instanceof WanderingCultivatorEntity)) return;
        if (body instanceof WanderingCultivatorEntity npc) {
            // Cultivators in soul state, acting as reaper or in a heart demon trial do not age at
            // all.
            if (npc.isNpcSoulState() || npc.isDifuReaper() || npc.isHeartDemonTrial()) return;
            int units = NpcLongevityRules.advanceAgeClock(npc);
            // When the sect record takes the units, the body counter is left unchanged.
            if (SectSavedData.advanceNpcBoneAge(npc, units)) return;
            advanceBodyAge(npc, units);
            return;
        }
        advanceBodyAge(body, NpcLongevityRules.advanceAgeClock(body));
    }

    private static void advanceBodyAge(LivingEntity body, int units) {
        BloodEssenceRules.nativeAge(body);
        CompoundTag data = body.getPersistentData();
        String key = "teldavo_cultivation:essence_bone_age_ticks";
        long ticks = data.getLong(key);
        // A counter already at Long.MAX_VALUE is left as it is.
        data.putLong(key, ticks < Long.MAX_VALUE ? ticks + units : ticks);
    }
}
