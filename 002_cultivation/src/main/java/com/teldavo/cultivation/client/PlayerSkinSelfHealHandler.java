/*
 * Client-side recovery for the local player's skin, driven by Forge events. Login arms a session,
 * and each END-phase client tick advances a counter. At fixed checkpoints the tick code checks
 * whether the local PlayerInfo still matches the default skin for its UUID. If it does, a
 * background task asks the session service for the profile again, and a main-thread task swaps in
 * the new textures, clears pendingTextures through reflection and calls m_105337_ again. Logout,
 * or f_91073_ being null, resets the session, and any throwable sets disabled for the rest of the
 * run.
 */
package com.teldavo.cultivation.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.diagnostics.Diagnostics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家皮膚自癒：登入後若本地玩家仍停在預設皮膚，於固定的遊戲 tick 檢查點向 session service
 * 重新索取 textures 屬性，填回 PlayerInfo 的 GameProfile 並重新觸發皮膚載入。
 * 任一階段發生例外即永久停用。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PlayerSkinSelfHealHandler {
    /** 登入後累計遊戲 tick 的檢查點。 */
    private static final int[] CHECKPOINT_TICKS = {600, 1800, 4800};

    /**
     * Equal to the checkpoint count, so each checkpoint can send at most one request; verifyWiring
     * reports a mismatch.
     */
    private static final int MAX_ATTEMPTS = 3;

    /** PlayerInfo 的 pendingTextures 欄位 SRG 名。 */
    private static final String PENDING_TEXTURES_SRG = "f_105302_";

    /** 發生任何例外後即永久停用，不再重試。 */
    private static volatile boolean disabled;

    /** 非同步修復進行中；由主執行緒在檢查點設定，背景工作結束時清除。 */
    private static volatile boolean repairInFlight;

    /**
     * Session state, read and written only by the event handlers and tickSelfHeal. armed is true
     * only after a login. nextCheckpointIndex indexes CHECKPOINT_TICKS, and attempts counts
     * requests actually sent, not checkpoints passed.
     */
    private static boolean armed;
    private static int elapsedTicks;
    private static int nextCheckpointIndex;
    private static int attempts;

    /** {@link #PENDING_TEXTURES_SRG} 指向的欄位；解析失敗時為 null。 */
    private static final Field PENDING_TEXTURES = resolvePendingTexturesField();

    private PlayerSkinSelfHealHandler() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Counters restart at zero, so checkpoints are measured from this login.
        resetSession(true);
    }

    /** 連線離開後重置並解除本次 session 的排程。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetSession(false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is counted, so each client tick advances elapsedTicks at most once.
        if (disabled || event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            tickSelfHeal();
        } catch (Throwable error) {
            // A throwable disables the handler instead of failing again on every tick.
            disable("client tick", error);
        }
    }

    private static void tickSelfHeal() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Disarms as well as clearing counters, so nothing is counted again until the next
            // login.
            resetSession(false);
            return;
        }
        LocalPlayer localPlayer = minecraft.f_91074_;
        if (!armed || localPlayer == null) {
            return;
        }
        // Counting continues after the checkpoints are used up; the early return below stops
        // further work.
        elapsedTicks++;
        if (nextCheckpointIndex >= CHECKPOINT_TICKS.length || attempts >= MAX_ATTEMPTS) {
            return;
        }
        if (elapsedTicks < CHECKPOINT_TICKS[nextCheckpointIndex]) {
            return;
        }
        // Checked before nextCheckpointIndex++, so a checkpoint reached while a request is pending
        // is retried on the next tick, not skipped.
        if (repairInFlight) {
            return;
        }

        // The index moves on before the lookup, so a checkpoint where the player is not stuck is
        // used up without an attempt. Example: at tick 600 the index goes 0 to 1 and terminal is
        // false; at 4800 it reaches 3, the array length, so terminal is true.
        nextCheckpointIndex++;
        boolean terminal = nextCheckpointIndex >= CHECKPOINT_TICKS.length;
        PlayerInfo stuck = findStuckPlayerInfo(minecraft, localPlayer.m_20148_(), terminal);
        if (stuck == null) {
            return;
        }
        GameProfile profile = stuck.m_105312_();
        if (profile.getId() == null || profile.getName() == null) {
            return;
        }
        attempts++;
        requestFreshProfile(minecraft, profile.getId(), profile.getName(), terminal);
    }

    /**
     * 回傳仍顯示預設皮膚的本地玩家 PlayerInfo；非最後一道檢查點時，還要求 textures 屬性為空。
     */
    @Nullable
    private static PlayerInfo findStuckPlayerInfo(Minecraft minecraft, UUID uuid, boolean terminal) {
        ClientPacketListener connection = minecraft.m_91403_();
        if (connection == null) {
            return null;
        }
        PlayerInfo info = connection.m_104949_(uuid);
        if (info == null) {
            return null;
        }
        // 只處理仍停在預設皮膚的玩家。
        if (!DefaultPlayerSkin.m_118627_(uuid).equals(info.m_105337_())) {
            return null;
        }
        if (terminal) {
            return info;
        }
        // Before the last checkpoint, a profile that already has textures is left alone; the
        // terminal check retries even then.
        return info.m_105312_().getProperties().get("textures").isEmpty() ? info : null;
    }

    /** 在背景執行緒以原 UUID 與名稱重新索取 profile，取得 textures 後回主執行緒套用。 */
    private static void requestFreshProfile(Minecraft minecraft, UUID uuid, String name, boolean terminal) {
        // Set on the main thread before the task is submitted, so the next tick cannot start a
        // second request. The finally below clears it on every path: success, empty result or
        // error.
        repairInFlight = true;
        // The network call runs on the executor from Util.m_183992_, off the tick thread.
        Util.m_183992_().execute(() -> {
            try {
                GameProfile fresh = minecraft.m_91108_()
                        .fillProfileProperties(new GameProfile(uuid, name), true);
                // Copied into a new list so the queued task does not hold the fetched profile's
                // collection. An empty result ends here and spends the checkpoint.
                List<Property> textures = new ArrayList<>(fresh.getProperties().get("textures"));
                if (textures.isEmpty()) {
                    return;
                }
                minecraft.execute(() -> applyFreshTextures(minecraft, uuid, textures, terminal));
            } catch (Throwable error) {
                disable("session service", error);
            } finally {
                repairInFlight = false;
            }
        });
    }

    /** 以新的 textures 取代屬性、清除 pendingTextures 旗標，並重新觸發皮膚載入。 */
    private static void applyFreshTextures(Minecraft minecraft, UUID uuid, List<Property> textures, boolean terminal) {
        try {
            if (PENDING_TEXTURES == null) {
                return;
            }
            // The stuck check is repeated on the main thread with the same terminal flag, because
            // the player may have left or received a skin while the request ran.
            PlayerInfo info = findStuckPlayerInfo(minecraft, uuid, terminal);
            if (info == null) {
                return; // 期間已離開或已取得皮膚；結果丟棄。
            }
            PropertyMap properties = info.m_105312_().getProperties();
            // removeAll before putAll replaces the entries, so old textures values do not remain
            // beside the new ones.
            properties.removeAll("textures");
            properties.putAll("textures", textures);
            synchronized (info) {
                PENDING_TEXTURES.setBoolean(info, false);
            }
            // Called only after the properties are replaced and the flag is cleared, so this call
            // sees the new textures.
            info.m_105337_();
            if (terminal) {
                // Only a terminal refill clears these caches.
                HeartDemonVisualResolver.clearCaches();
            }
        } catch (Throwable error) {
            disable("texture refill", error);
        }
    }

    /**
     * 啟動期自檢：全數通過只記 debug，任一不滿足記 error 並寫入 Diagnostics；永不向外拋出。
     */
    public static void verifyWiring() {
        // Problems are collected rather than thrown, so one report lists every failed check.
        List<String> problems = new ArrayList<>();
        try {
            if (PENDING_TEXTURES == null) {
                problems.add("pendingTextures 反射欄位解析失敗（SRG " + PENDING_TEXTURES_SRG + " 可能已漂移）");
            }
            if (disabled) {
                problems.add("handler 在自檢前就已被停用");
            }
            // Compared against a literal copy, so edits to the constant show up in the log.
            if (!Arrays.equals(CHECKPOINT_TICKS, new int[]{600, 1800, 4800})) {
                problems.add("檢查點常數被改動：" + Arrays.toString(CHECKPOINT_TICKS));
            }
            if (MAX_ATTEMPTS != CHECKPOINT_TICKS.length) {
                problems.add("MAX_ATTEMPTS(" + MAX_ATTEMPTS + ") 與檢查點數量不一致");
            }
            if (!"f_105302_".equals(PENDING_TEXTURES_SRG)) {
                problems.add("PlayerInfo.pendingTextures 的 SRG 名被改成 " + PENDING_TEXTURES_SRG);
            }
            Mod.EventBusSubscriber subscriber = PlayerSkinSelfHealHandler.class
                    .getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null) {
                problems.add("類別上的 @Mod.EventBusSubscriber 不見了，handler 根本不會被註冊");
            } else {
                if (subscriber.bus() != Mod.EventBusSubscriber.Bus.FORGE) {
                    problems.add("@Mod.EventBusSubscriber 被改到 " + subscriber.bus() + " bus");
                }
                if (!Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    problems.add("@Mod.EventBusSubscriber 不再涵蓋 Dist.CLIENT");
                }
            }
            for (String name : new String[]{"onLoggingIn", "onLoggingOut", "onClientTick"}) {
                // getMethods returns only public methods, so a listener made non-public is
                // reported as missing.
                Method method = Arrays.stream(PlayerSkinSelfHealHandler.class.getMethods())
                        .filter(candidate -> candidate.getName().equals(name))
                        .findFirst()
                        .orElse(null);
                if (method == null) {
                    problems.add("監聽方法 " + name + " 不存在或不再是 public");
                    continue;
                }
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation == null) {
                    problems.add(name + " 少了 @SubscribeEvent");
                } else {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        problems.add(name + " 不是 static，Forge 的 class 註冊只收 static 監聽器");
                    }
                    annotation.priority(); // 讀取註解屬性，解析失敗時由外層 catch 回報。
                }
            }
        } catch (Throwable error) {
            problems.add("自檢本身丟出 " + error);
        }
        // Logging has its own try, so a failure while reporting cannot escape verifyWiring.
        try {
            if (problems.isEmpty()) {
                TeldavoCultivationMod.LOGGER.debug("[PlayerSkinSelfHeal] 啟動期自檢通過");
            } else {
                String report = String.join("；", problems);
                TeldavoCultivationMod.LOGGER.error(
                        "[PlayerSkinSelfHeal] 啟動期自檢失敗，玩家皮膚自癒可能不會生效：{}", report);
                Diagnostics.noteError("PlayerSkinSelfHeal wiring: " + report, null);
            }
        } catch (Throwable ignored) {
            // 自檢紀錄失敗不向外傳播。
        }
    }

    private static void resetSession(boolean arm) {
        // true only from onLoggingIn; logout and the null f_91073_ case pass false.
        armed = arm;
        elapsedTicks = 0;
        nextCheckpointIndex = 0;
        attempts = 0;
    }

    @Nullable
    private static Field resolvePendingTexturesField() {
        try {
            // The field is looked up by its SRG name through Forge's helper; failure yields null,
            // and applyFreshTextures then returns without changing anything.
            return ObfuscationReflectionHelper.findField(PlayerInfo.class, PENDING_TEXTURES_SRG);
        } catch (Throwable error) {
            disable("reflect pendingTextures", error);
            return null;
        }
    }

    private static void disable(String stage, Throwable error) {
        // The tick thread, the background task and class initialisation can all call this. Only
        // the first failure is logged, at debug level, and later ones return silently.
        if (disabled) {
            return;
        }
        disabled = true;
        TeldavoCultivationMod.LOGGER.debug(
                "[PlayerSkinSelfHeal] {} 階段發生例外，已永久停用玩家皮膚自癒", stage, error);
    }
}
