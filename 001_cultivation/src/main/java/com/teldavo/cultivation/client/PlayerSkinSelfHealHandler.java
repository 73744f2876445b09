/*
 * After the local player logs in, checks at fixed tick checkpoints whether that player's
 * PlayerInfo still shows the default skin with no "textures" property. If so, it asks the session
 * service for a fresh signed profile on a background executor. Any texture properties returned are
 * applied back on the client thread, where a reflectively resolved PlayerInfo flag is cleared so
 * the skin resolves again. Login and logout reset the per-session counters. Each stage catches its
 * own exceptions and sets a global disabled flag, which stops all further work for the rest of the
 * run.
 */
package com.teldavo.cultivation.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.teldavo.cultivation.TeldavoCultivationMod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * 本地玩家登入後若仍停在預設皮膚且 profile 沒有材質屬性，
 * 便於幾個檢查點向 session service 重新取得材質並填回 PlayerInfo。
 * 任一階段發生例外即永久停用。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PlayerSkinSelfHealHandler {

    // 登入後的檢查點（client tick，約 20/s）：30 秒、90 秒、240 秒。
    private static final int[] CHECKPOINT_TICKS = {600, 1800, 4800};
    /**
     * Every checkpoint is consumed whether or not a request is made, so with three checkpoints
     * attempts can never exceed this bound either.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * This is the field name passed to Forge's reflection helper and resolved against PlayerInfo
     * when the class loads.
     */
    private static final String PENDING_TEXTURES_SRG = "f_105302_";

    /**
     * These are volatile because the background fetch writes them while the client tick reads
     * them.
     */
    private static volatile boolean disabled;
    private static volatile boolean repairInFlight;

    /**
     * Per-session counters reset by resetSession. armed is true only from login until logout or
     * until the world is gone.
     */
    private static boolean armed;
    private static int elapsedTicks;
    private static int nextCheckpointIndex;
    private static int attempts;

    /**
     * This is null if the lookup failed, which also disables the handler, and applyFreshTextures
     * then returns without changing anything.
     */
    private static final Field PENDING_TEXTURES = resolvePendingTexturesField();

    private PlayerSkinSelfHealHandler() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        resetSession(true);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetSession(false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (disabled || event.phase != TickEvent.Phase.END) return;
        try {
            tickSelfHeal();
        } catch (Throwable error) {
            disable("client tick", error);
        }
    }

    private static void tickSelfHeal() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no world the session is over, so disarm and zero the counters so an old timer
            // cannot carry into the next login.
            resetSession(false);
            return;
        }
        if (!armed || mc.f_91074_ == null) return;

        // Ticks are counted only while armed with a player present. For example, once elapsedTicks
        // reaches 600, checkpoint index 0 is due.
        elapsedTicks++;
        if (nextCheckpointIndex >= CHECKPOINT_TICKS.length || attempts >= MAX_ATTEMPTS) return;
        if (elapsedTicks < CHECKPOINT_TICKS[nextCheckpointIndex]) return;
        // While a fetch is running the checkpoint is not consumed, so it is tried again on a later
        // tick after the fetch ends.
        if (repairInFlight) return;
        // The checkpoint is consumed before the skin test, so if the skin is fine at 600 ticks,
        // the next check waits until 1800.
        nextCheckpointIndex++;

        UUID localUuid = mc.f_91074_.m_20148_();
        PlayerInfo stuck = findStuckPlayerInfo(mc, localUuid);
        if (stuck == null) return;

        GameProfile profile = stuck.m_105312_();
        if (profile.getId() == null || profile.getName() == null) return;

        // attempts counts only real requests, not checkpoints where nothing was stuck.
        attempts++;
        requestFreshProfile(mc, profile.getId(), profile.getName());
    }

    @Nullable
    private static PlayerInfo findStuckPlayerInfo(Minecraft mc, UUID uuid) {
        ClientPacketListener connection = mc.m_91403_();
        if (connection == null) return null;
        PlayerInfo info = connection.m_104949_(uuid);
        if (info == null) return null;
        // 皮膚已非預設就不管
        if (!DefaultPlayerSkin.m_118627_(uuid).equals(info.m_105337_())) return null;
        // Stuck means both conditions hold: the default skin for this UUID and an empty textures
        // list.
        return info.m_105312_().getProperties().get("textures").isEmpty() ? info : null;
    }

    private static void requestFreshProfile(Minecraft mc, UUID uuid, String name) {
        // This is set on the client thread before submitting, so the next tick cannot start a
        // second fetch before the worker runs.
        repairInFlight = true;
        Util.m_183992_().execute(() -> {
            try {
                // requireSecure=true：要求帶簽章的材質屬性
                GameProfile fresh = mc.m_91108_()
                        .fillProfileProperties(new GameProfile(uuid, name), true);
                // The list is copied before the hand-off, so the client thread gets its own list
                // rather than the fetched profile's map.
                List<Property> textures = new ArrayList<>(fresh.getProperties().get("textures"));
                // If no textures come back, nothing is applied and this checkpoint stays spent.
                if (textures.isEmpty()) return;
                mc.execute(() -> applyFreshTextures(mc, uuid, textures));
            } catch (Throwable error) {
                disable("session service", error);
            } finally {
                // This is cleared on every path, including the early return and failures, so later
                // checkpoints are not blocked.
                repairInFlight = false;
            }
        });
    }

    private static void applyFreshTextures(Minecraft mc, UUID uuid, List<Property> textures) {
        try {
            if (PENDING_TEXTURES == null) return;
            // Re-checked on the client thread, because the player may have logged out or the skin
            // may have loaded during the fetch.
            PlayerInfo info = findStuckPlayerInfo(mc, uuid);
            if (info == null) return;

            PropertyMap properties = info.m_105312_().getProperties();
            // The old entries are replaced, not added to, so only the freshly fetched entries
            // remain.
            properties.removeAll("textures");
            properties.putAll("textures", textures);

            // 清掉 pendingTextures 旗標，讓下一次讀取皮膚時重新載入材質
            synchronized (info) {
                PENDING_TEXTURES.setBoolean(info, false);
            }
            // Reading the skin right away starts the reload that the cleared flag allows.
            info.m_105337_();
        } catch (Throwable error) {
            disable("texture refill", error);
        }
    }

    private static void resetSession(boolean arm) {
        armed = arm;
        elapsedTicks = 0;
        nextCheckpointIndex = 0;
        attempts = 0;
    }

    @Nullable
    private static Field resolvePendingTexturesField() {
        try {
            return ObfuscationReflectionHelper.findField(PlayerInfo.class, PENDING_TEXTURES_SRG);
        } catch (Throwable error) {
            disable("reflect pendingTextures", error);
            return null;
        }
    }

    private static void disable(String stage, Throwable error) {
        // Only the first failure is logged, and later ones return here.
        if (disabled) return;
        disabled = true;
        TeldavoCultivationMod.LOGGER.debug(
                "[PlayerSkinSelfHeal] {} 階段發生例外，已永久停用玩家皮膚自癒", stage, error);
    }
}
