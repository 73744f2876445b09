/*
 * Turns killed beasts and villagers into corpse entities when they leave a server level, and
 * advances a persistent body-age counter on every living tick. onRemoved spawns one corpse per
 * body and fills it with blood essence, bone loot and, for beasts, commerce loot; a
 * persistent-data flag on the body stops a second corpse from being committed for it. age sends
 * wandering cultivators through sect bone-age handling first. When that does not take the units,
 * and for all beasts and villagers, it falls back to advanceBodyAge, which runs native essence
 * aging and then adds the clock's units to a capped long tag.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.NpcLongevityRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.loot.CorpseBoneLoot;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Corpses for killed beasts and villagers, and body age clocks. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastCorpseHandler {
    private BeastCorpseHandler() {}

    @SubscribeEvent
    public static void onRemoved(EntityLeaveLevelEvent event) {
        // A corpse is made only for a server-side removal of a beast or villager whose removal
        // reason is KILLED and for which m_6084_ is false; any other removal returns here.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity body)
                || !(body instanceof BeastCombatant || body instanceof Villager)
                || body.m_6084_()
                || body.m_146911_() != Entity.RemovalReason.KILLED) {
            return;
        }
        if (body.getPersistentData().m_128471_("EssenceCorpseCommitted")) {
            // A corpse was already committed for this body.
            return;
        }
        // m_20615_ can yield null, and then nothing spawns and the body is left unflagged.
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            return;
        }
        // The corpse takes the body's position and yaw, with pitch fixed at zero.
        corpse.m_7678_(body.m_20185_(), body.m_20186_(), body.m_20189_(), body.m_146908_(), 0F);
        if (body instanceof BeastCombatant beast) {
            corpse.setupBeastCorpse(beast);
        } else {
            corpse.setupVillagerCorpse((Villager) body);
        }

        // The essence goes into the corpse loot before the corpse is added to the level, and an
        // empty stack is skipped.
        ItemStack essence = BloodEssenceRules.forBody(body);
        if (!essence.m_41619_()) {
            corpse.moveItemIntoLoot(essence);
        }
        // The committed flag, bone loot and beast commerce loot are applied only after m_7967_
        // accepts the corpse, so a rejected corpse leaves the body unflagged.
        if (level.m_7967_(corpse)) {
            body.getPersistentData().m_128379_("EssenceCorpseCommitted", true);
            CorpseBoneLoot.populate(corpse);
            if (body instanceof BeastCombatant beast) {
                NativeBeastCommerce.moveLoot(beast, corpse::moveItemIntoLoot);
            }
        }
    }

    @SubscribeEvent
    public static void age(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        // Returns on client-side ticks, when m_6084_ is false, and for entity types other than
        // beasts, villagers and wandering cultivators.
        if (body.m_9236_().f_46443_ || !body.m_6084_()
                || !(body instanceof BeastCombatant || body instanceof Villager
                || body instanceof WanderingCultivatorEntity)) {
            return;
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            if (npc.isNpcSoulState() || npc.isDifuReaper() || npc.isHeartDemonTrial()) {
                // Souls, reapers and heart-demon trials do not age.
                return;
            }
            // The clock advances once per tick, and its units go to the sect bone age first. They
            // reach the body age only if the sect call returns false, so a cultivator's units are
            // never counted by both.
            int units = NpcLongevityRules.advanceAgeClock(npc);
            if (SectSavedData.advanceNpcBoneAge(npc, units)) {
                return;
            }
            advanceBodyAge(npc, units);
            return;
        }

        // Beasts and villagers skip the sect path and age their body directly.
        advanceBodyAge(body, NpcLongevityRules.advanceAgeClock(body));
    }

    private static void advanceBodyAge(LivingEntity body, int units) {
        // Native essence aging runs before the bone-age ticks advance.
        BloodEssenceRules.nativeAge(body);

        CompoundTag tag = body.getPersistentData();
        String key = "teldavo_cultivation:essence_bone_age_ticks";
        long ticks = tag.m_128454_(key);
        // A count already at Long.MAX_VALUE is written back unchanged; otherwise units are added,
        // so a stored 100 with 3 units becomes 103.
        tag.m_128356_(key,
                ticks < Long.MAX_VALUE ? ticks + units : ticks);
    }
}
