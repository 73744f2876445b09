/*
 * Decides, per entity, whether a wandering cultivator's overhead panel may be drawn in full, while
 * every other living entity always passes. The allow check rebuilds two cached id sets at most
 * once per level and game-time value, and every later call in that same tick reads them. The first
 * set holds the 32 closest visible cultivators within 64 blocks. The second holds targets that the
 * player has locked on with natal swords or casts, plus the charging preview target. Both sets are
 * dropped when the cached level unloads, or when the player or level is absent.
 */
package com.teldavo.cultivation.client.renderer;

import com.teldavo.cultivation.client.ChargingPreviewHandler;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Limits only expensive NPC overhead-panel work to nearby/selected cultivators.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class OverheadPanelBudget {
    /**
     * Caps how many ids enter nearest on each refresh.
     */
    public static final int FULL_PANEL_LIMIT = 32;
    /**
     * Used squared (64 × 64 = 4096) so it can be compared to squared distances without a square
     * root.
     */
    public static final int FULL_PANEL_DISTANCE = 64;
    private static final Set<Integer> nearest = new HashSet<>();
    private static final Set<Integer> locked = new HashSet<>();
    private static ClientLevel world;
    /**
     * Long.MIN_VALUE acts as a "no snapshot" marker, so the first call after a clear always
     * refreshes.
     */
    private static long tick = Long.MIN_VALUE;

    private OverheadPanelBudget() {
    }

    /**
     * Returns true when the entity's panel may be drawn; only cultivators can be refused.
     */
    public static boolean allows(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Clearing here keeps ids from an old level from being matched against a new one.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            clear();
            return false;
        }
        if (!(entity instanceof WanderingCultivatorEntity)) {
            return true;
        }
        // The player, camera entity and crosshair target are never culled.
        if (entity == mc.f_91074_ || entity == mc.f_91076_
                || mc.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() == entity) {
            return true;
        }
        // Refreshes only when the level or the game time differs from the snapshot, so all panels
        // in one tick share a single entity scan.
        if (world != mc.f_91073_ || tick != mc.f_91073_.m_46467_()) {
            refresh(mc);
        }
        // Locked targets pass regardless of distance or the 32 cap; other cultivators must be both
        // in range and among the nearest.
        return locked.contains(entity.m_19879_())
                || (mc.f_91074_.m_20280_(entity) <= (double) FULL_PANEL_DISTANCE * FULL_PANEL_DISTANCE
                && nearest.contains(entity.m_19879_()));
    }

    private static void refresh(Minecraft mc) {
        world = mc.f_91073_;
        tick = world.m_46467_();
        nearest.clear();
        locked.clear();
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        // Reuse the already captured client entity list.
        for (Entity e : world.m_104735_()) {
            if (e instanceof WanderingCultivatorEntity living
                    && CultivatorOverheadRenderer.visible(living)
                    && mc.f_91074_.m_20280_(e) <= (double) FULL_PANEL_DISTANCE * FULL_PANEL_DISTANCE) {
                candidates.add(living);
            }
            // Counts only swords owned by the player; a negative target id means no target.
            if (e instanceof NatalSwordEntity sword && sword.ownerEntityId() == mc.f_91074_.m_19879_()
                    && sword.targetEntityId() >= 0) {
                locked.add(sword.targetEntityId());
            }
            if (e instanceof MoyuanCastEntity cast && cast.owner() == mc.f_91074_
                    && cast.lockedTargetId() >= 0) {
                locked.add(cast.lockedTargetId());
            }
        }
        // Ties in distance are broken by entity id. For two cultivators at the same distance with
        // ids 7 and 3, id 3 comes first, so the chosen set does not flicker between frames.
        candidates.sort(Comparator.comparingDouble(mc.f_91074_::m_20280_).thenComparingInt(Entity::m_19879_));
        // The min handles fewer than 32 candidates, including none.
        for (int i = 0; i < Math.min(FULL_PANEL_LIMIT, candidates.size()); i++) {
            nearest.add(candidates.get(i).m_19879_());
        }
        // A negative id means no charging target.
        int charging = ChargingPreviewHandler.currentBuddhaFireLotusTargetId();
        if (charging >= 0) {
            locked.add(charging);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the level that was cached triggers a clear; unloading any other level leaves the
        // snapshot as it is.
        if (event.getLevel() == world) {
            clear();
        }
    }

    private static void clear() {
        world = null;
        tick = Long.MIN_VALUE;
        nearest.clear();
        locked.clear();
    }
}
