/*
 * Gives living entities the half-form size and eye height while their half form is active. On the
 * client the size handler reads a flag from persistent data, and on the server it asks
 * BaisheForms. Every 20 ticks the server-side refresh checks whether the half box has room, turns
 * the form off when it does not, and requests a size recalculation when the remembered state
 * changes.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies the reduced half-form body size and eye height to entities in Baishe half form. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BaisheBodies {
    /**
     * Persistent-data key read only on the client side of the size handler.
     */
    public static final String CLIENT_HALF = "teldavo_cultivation:baishe_client_half";
    public static final EntityDimensions HALF = EntityDimensions.m_20395_(0.75F, 2.9F);
    public static final float HALF_EYE = 2.66F;
    /**
     * Last recorded half state per entity; weak keys let entities that are no longer referenced
     * drop out without explicit removal.
     */
    private static final Map<LivingEntity, Boolean> LAST = new WeakHashMap<>();

    private BaisheBodies() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void size(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !living.isAddedToWorld()
                || event.getPose() == Pose.SLEEPING) return;
        boolean half = living.m_9236_().f_46443_
                ? living.getPersistentData().m_128471_(CLIENT_HALF)
                : BaisheForms.half(living);
        if (half) {
            event.setNewSize(HALF);
            event.setNewEyeHeight(HALF_EYE);
        }
    }

    /** Whether the half-form box at the entity's position is free, inside the border and allowed. */
    private static boolean fits(LivingEntity entity) {
        AABB box = HALF.m_20393_(entity.m_20182_());
        return entity.m_9236_() instanceof ServerLevel level
                && BeastRiding.resident(level, box)
                && level.m_6857_().m_61935_(box)
                && level.m_45756_(entity, box);
    }

    /**
     * The room check runs only when switching into half form, when the last state was not TRUE, so
     * an entity already in half form is not checked again. Players lose the spell and get a
     * message, other entities get a persistent flag, and either way this pass records false.
     */
    public static void refresh(LivingEntity entity) {
        if (entity.m_9236_().f_46443_ || !entity.isAddedToWorld()) return;
        if (!BaisheForms.applies(entity) && !LAST.containsKey(entity)) return;
        boolean half = BaisheForms.half(entity);
        if (half && !Boolean.TRUE.equals(LAST.get(entity)) && !fits(entity)) {
            if (entity instanceof Player player) {
                CultivationCapability.get(player).ifPresent(data ->
                        data.setSpellEnabled(Spell.BAISHE_HALF_FORM, false));
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.baishe.no_room"), true);
            } else {
                entity.getPersistentData().m_128379_(
                        "teldavo_cultivation:baishe_half_disabled", true);
            }
            half = false;
        }
        Boolean previous = LAST.put(entity, half);
        // Size is recomputed when the state changes or when true is first recorded; a first record
        // of false needs no recalculation.
        if (previous != null && previous != half || half && previous == null) entity.m_6210_();
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Server only, on every twentieth value of the entity's tick count, so a change can take
        // up to 20 ticks to apply.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity().f_19797_ % 20 == 0)
            refresh(event.getEntity());
    }
}
