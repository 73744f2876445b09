/*
 * Computes a fading alpha for the overhead panel shown above wandering cultivator entities on the
 * client. panelAlpha runs per render call: it creates a FadeState per entity UUID on first sight,
 * then returns the tick-interpolated alpha, smoothstepped and scaled by the distance factor.
 * onClientTick, at the end of each client tick, steps every stored alpha up or down. It also drops
 * states whose entity is fully faded, or has stayed unresolvable past a grace period. All states
 * live in one static map tied to activeLevel, which is emptied when the level changes or the
 * active level unloads, and when the level or local player is absent.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.sect.SectOverheadPanelRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 宗门浮空面板使用带淡入淡出的本地可见性状态。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SectOverheadPanelVisibilityClient {
    /**
     * Consecutive failed lookups a state survives; removal happens on the 41st miss, since the
     * check is strictly greater than 40.
     */
    private static final int MISSING_ENTITY_GRACE_TICKS = 40;
    /**
     * Keyed by UUID, while each state also records the numeric id it was created for.
     */
    private static final Map<UUID, FadeState> STATES = new HashMap<>();

    /**
     * Level whose entities the map describes; ensureLevel wipes the map when a different level
     * shows up.
     */
    private static ClientLevel activeLevel;

    private SectOverheadPanelVisibilityClient() {}

    public static void onCombatVisibilitySync(int entityId, UUID entityUuid, boolean combatVisible) {
        // 淡入淡出拥有独立的本地状态，此处无需处理。
    }

    /**
     * Returns 0 with no entity, no local player, a non-client level, or beyond detailed-panel
     * range. A new state starts at alpha 0, so the panel only appears once ticks raise it.
     */
    public static float panelAlpha(WanderingCultivatorEntity entity, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (entity == null || minecraft.f_91074_ == null || !(entity.m_9236_() instanceof ClientLevel level)) {
            return 0.0F;
        }
        ensureLevel(level);
        double distanceSq = minecraft.f_91074_.m_20280_(entity);
        if (!SectOverheadPanelRules.shouldShowDetailedPanel(distanceSq)) {
            // 超出详细面板距离时直接隐藏。
            return 0.0F;
        }

        FadeState state = STATES.get(entity.m_20148_());
        // A UUID now carried under a different numeric id gets a fresh state, restarting its fade
        // from 0.
        if (state == null || state.entityId != entity.m_19879_()) {
            state = new FadeState(entity.m_19879_());
            STATES.put(entity.m_20148_(), state);
        }
        // Example: partialTick 0.5 between previous 0.2 and current 0.4 gives 0.3; smoothStep
        // turns that into 0.216 before the distance factor scales it.
        float interpolated = Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                state.previousAlpha,
                state.currentAlpha);
        return smoothStep(interpolated) * SectOverheadPanelRules.distanceAlpha(distanceSq);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase steps the fade, so each state moves once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            clear();
            return;
        }
        ensureLevel(level);

        // An explicit iterator lets stale entries be removed mid-walk.
        Iterator<Map.Entry<UUID, FadeState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, FadeState> entry = iterator.next();
            FadeState state = entry.getValue();
            Entity candidate = level.m_6815_(state.entityId);
            // A miss is counted when the stored id resolves to nothing, to a non-cultivator, or to
            // an entity with another UUID.
            if (!(candidate instanceof WanderingCultivatorEntity entity)
                    || !candidate.m_20148_().equals(entry.getKey())) {
                state.missingTicks++;
                if (state.missingTicks > MISSING_ENTITY_GRACE_TICKS) {
                    iterator.remove();
                }
                continue;
            }

            state.missingTicks = 0;
            boolean visible = SectOverheadPanelRules.shouldShowDetailedPanel(minecraft.f_91074_.m_20280_(entity));

            state.previousAlpha = state.currentAlpha;
            // Fade-in takes 5 ticks from 0 to 1 at 0.2 per tick; fade-out takes 8 ticks at 0.125.
            float frameDelta = visible ? 0.2F : 0.125F;
            state.currentAlpha = Mth.m_14036_(
                    state.currentAlpha + (visible ? frameDelta : -frameDelta),
                    0.0F,
                    1.0F);
            // Fully faded hidden entries are dropped; panelAlpha recreates them at 0 when the
            // entity is back in range.
            if (!visible && state.currentAlpha <= 0.0F) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_()
                || !(event.getEntity() instanceof WanderingCultivatorEntity entity)) {
            return;
        }

        // Removes the entry at once rather than waiting out the grace period.
        STATES.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unloading any other level leaves the states untouched.
        if (event.getLevel() == activeLevel) {
            clear();
        }
    }

    /**
     * Computes 3x² − 2x³ on the clamped input, easing both ends: 0.5 stays 0.5, 0.25 becomes
     * 0.15625.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Called from both panelAlpha and onClientTick, so whichever runs first after a level switch
     * discards the previous level's states.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }

        STATES.clear();
        activeLevel = level;
    }

    private static void clear() {
        STATES.clear();
        activeLevel = null;
    }

    /**
     * Holds one entity's fade: previous and current alpha for in-tick interpolation, plus its
     * count of consecutive failed lookups.
     */
    private static final class FadeState {
        private final int entityId;
        private float previousAlpha;
        private float currentAlpha;
        private int missingTicks;

        private FadeState(int entityId) {
            this.entityId = entityId;
        }
    }
}
