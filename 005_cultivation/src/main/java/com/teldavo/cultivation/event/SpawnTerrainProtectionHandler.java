/*
 * Blocks spell damage to terrain inside a horizontal circle around a configured centre, in one
 * configured dimension, and shows the caster a rate-limited notice. appliesTo checks the config
 * gates and the dimension, and isProtected and the explosion listener then compare squared
 * horizontal distance against the squared radius using longs. Falling blocks and small fireballs
 * get a boolean tag in their persistent data through markSpellEjecta and markSpellRain, so the two
 * refuse checks can recognise them later. Notices are rate-limited per player through the static
 * LAST_NOTIFIED map, which the server-stopped listener clears along with the dimension warning
 * state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新手圈法術地形破壞保護。
 *
 * 在設定的維度、距設定中心（世界重生點或自訂座標）水平半徑以內，法術造成的方塊破壞全部取消；
 * 半徑以外不受影響。{@link #isProtected(ServerLevel, BlockPos)} 為共用判定。
 * 另外封鎖「法術製造的可落沙」落點，以及炎術雨滴對新手圈的點燃；
 * 法術爆炸則在引爆時移除圈內受影響的方塊。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpawnTerrainProtectionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpawnTerrainProtectionHandler.class);

    /** 同一玩家兩次提示的最小間隔（連施不洗頻）。 */
    public static final long NOTIFY_INTERVAL_TICKS = 100L;

    /**
     * Translation key for the refusal notice; the fallback text below is used when the key has no
     * translation, and its %s is filled with the configured radius.
     */
    static final String NOTIFY_KEY = "message.teldavo_cultivation.spell_terrain.spawn_protected";
    static final String NOTIFY_FALLBACK = "此處在出生點保護範圍內（半徑 %s 格），法術不會破壞地形。";

    /** 玩家 UUID → 上次提示的遊戲刻。 */
    private static final Map<UUID, Long> LAST_NOTIFIED = new HashMap<>();
    /** 非法 dimension id 只警告一次。 */
    private static String warnedDimensionValue;

    /**
     * Both tags are stored as boolean keys in entity persistent data: the mark methods write true,
     * and an entity without the tag reads false, so the refuse checks ignore it.
     */
    private static final String EJECTA_TAG = "teldavo:spell_terrain_ejecta";
    private static final String RAIN_PROJECTILE_TAG = "teldavo:spell_terrain_rain";

    private SpawnTerrainProtectionHandler() {
    }

    // ---- 共用判定 ----

    /** 目前伺服器設定是否會保護 {@code level}（未啟用／半徑 ≤ 0／維度不符 → false）。 */
    public static boolean appliesTo(@Nullable ServerLevel level) {
        // The cheap config checks run before the dimension string is parsed; a radius of zero or
        // below turns protection off rather than protecting only the centre block.
        if (level == null || level.isClientSide()) {
            return false;
        }
        if (!ModCommonConfig.spawnSpellTerrainProtectionEnabled()) {
            return false;
        }
        if (ModCommonConfig.spawnSpellTerrainProtectionRadius() <= 0) {
            return false;
        }
        // The dimension string is re-read and parsed on every call, and an unparsable value falls
        // back to the overworld.
        return level.dimension().equals(protectedDimension());
    }

    /** {@code pos} 是否落在保護圈內（只看水平座標）。 */
    public static boolean isProtected(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null || !appliesTo(level)) {
            return false;
        }
        return insideRadius(level, pos.getX(), pos.getZ());
    }

    /** 世界座標版（取水平座標並向下取整）。 */
    public static boolean isProtected(@Nullable ServerLevel level, @Nullable Vec3 pos) {
        if (pos == null || !appliesTo(level)) {
            return false;
        }
        // Flooring matters for negative coordinates: x = -0.5 floors to block -1, while a plain
        // int cast would give 0.
        return insideRadius(level, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
    }

    /** 保護中心：config 勾選 {@code spawnSpellTerrainProtectionUseWorldSpawn} 時為世界重生點，否則用自訂 X/Z（Y 對平面圈無意義）。 */
    public static BlockPos center(ServerLevel level) {
        if (ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn()) {
            // Only X and Z of the spawn position are used, so its Y never affects the check.
            return level.getSharedSpawnPos();
        }
        return new BlockPos(ModCommonConfig.spawnSpellTerrainProtectionCenterX(),
                0,
                ModCommonConfig.spawnSpellTerrainProtectionCenterZ());
    }

    private static boolean insideRadius(ServerLevel level, int x, int z) {
        BlockPos center = center(level);
        // Differences and squares use long because an int square overflows: a 50,000-block offset
        // squared is 2.5e9, which is above Integer.MAX_VALUE. The edge counts as inside: with
        // radius 16, offset (16,0) gives 256 <= 256 and is protected, while (12,12) gives 288 and
        // is not.
        long dx = (long) x - center.getX();
        long dz = (long) z - center.getZ();
        long r = ModCommonConfig.spawnSpellTerrainProtectionRadius();
        return dx * dx + dz * dz <= r * r;
    }

    /** config 字串解析成維度 key；非法值預設 minecraft:overworld 並警告一次。 */
    public static ResourceKey<Level> protectedDimension() {
        String raw = ModCommonConfig.spawnSpellTerrainProtectionDimension();
        ResourceLocation location = raw == null ? null : ResourceLocation.tryParse(raw.trim());
        if (location == null) {
            // A warning is logged only when the bad value differs from the last one warned about,
            // so a repeated bad value logs once but a changed bad value logs again.
            if (!Objects.equals(warnedDimensionValue, raw)) {
                warnedDimensionValue = raw;
                LOGGER.warn("[teldavo] spawnSpellTerrainProtectionDimension '{}' is not a valid dimension id; "
                        + "protecting minecraft:overworld instead", raw);
            }
            return Level.OVERWORLD;
        }
        return ResourceKey.create(Registries.DIMENSION, location);
    }

    // ---- 拒絕提示（5s 去重）----

    /**
     * 給施術者一句提示（可翻譯、金色、顯示於動作列），{@link #NOTIFY_INTERVAL_TICKS} 內同一玩家不重複。
     */
    public static void notifyRefused(@Nullable ServerLevel level, @Nullable Entity caster) {
        // Only server players can receive the action-bar message; mobs and null casters are
        // skipped silently.
        if (level == null || !(caster instanceof ServerPlayer player)) {
            return;
        }
        if (!ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster()) {
            return;
        }
        if (!shouldNotify(player.getUUID(), level.getGameTime())) {
            return;
        }
        player.displayClientMessage(
                Component.translatableWithFallback(NOTIFY_KEY, NOTIFY_FALLBACK,
                                ModCommonConfig.spawnSpellTerrainProtectionRadius())
                        .withStyle(ChatFormatting.GOLD),
                true);
    }

    /** 去重核心：距上次提示 ≥ {@link #NOTIFY_INTERVAL_TICKS} 才放行並記錄。 */
    public static boolean shouldNotify(UUID playerId, long gameTime) {
        // The timestamp is recorded only when a notice is allowed, so refused calls don't extend
        // the window. Example: last notice at tick 1000; a call at 1099 is refused (99 < 100), and
        // one at 1100 is allowed and stored.
        Long last = LAST_NOTIFIED.get(playerId);
        if (last != null && gameTime - last < NOTIFY_INTERVAL_TICKS) {
            return false;
        }
        LAST_NOTIFIED.put(playerId, gameTime);
        return true;
    }

    // ---- 法術爆炸：移除圈內受影響方塊 ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only explosions flagged by SpellExplosionMarker are filtered; ordinary explosions in the
        // circle still break blocks.
        if (!SpellExplosionMarker.hasActiveSpellExplosion() || !appliesTo(level)) {
            return;
        }
        List<BlockPos> affected = event.getAffectedBlocks();
        if (affected.isEmpty()) {
            return;
        }
        // Uses the same distance rule as insideRadius, but computes the centre and squared radius
        // once for the whole list. Removing entries from the event's affected list keeps those
        // blocks from being destroyed.
        BlockPos center = center(level);
        long r = ModCommonConfig.spawnSpellTerrainProtectionRadius();
        long r2 = r * r;
        int before = affected.size();
        affected.removeIf(pos -> {
            long dx = (long) pos.getX() - center.getX();
            long dz = (long) pos.getZ() - center.getZ();
            return dx * dx + dz * dz <= r2;
        });
        // The caster is notified only if at least one block was actually spared. The direct source
        // is preferred when it is a player; otherwise the indirect source is passed, and
        // notifyRefused ignores it unless it is a player.
        if (affected.size() != before) {
            Entity source = event.getExplosion().getDirectSourceEntity();
            notifyRefused(level, source instanceof ServerPlayer ? source : event.getExplosion().getIndirectSourceEntity());
        }
    }

    // ---- 法術噴發方塊／雨滴 ----

    /** 標記法術噴發的落沙方塊實體；新手圈內拒絕其落地放置。 */
    public static FallingBlockEntity markSpellEjecta(FallingBlockEntity entity) {
        // Returns the same entity so it can be marked inline while it is being spawned.
        entity.getPersistentData().putBoolean(EJECTA_TAG, true);
        return entity;
    }

    /**
     * 法術落沙落地判定：被標記、且落點在新手圈內時回 {@code true}。
     */
    public static boolean refusesEjectaPlacement(net.minecraft.world.entity.Entity fallingBlock, BlockPos landingPos) {
        // Short-circuit order means untagged blocks never reach the distance check.
        return fallingBlock.getPersistentData().getBoolean(EJECTA_TAG)
                && fallingBlock.level() instanceof ServerLevel level
                && isProtected(level, landingPos);
    }

    /** 標記炎術雨滴小火球；新手圈內拒絕點燃。 */
    public static <T extends net.minecraft.world.entity.projectile.SmallFireball> T markSpellRain(T projectile) {
        projectile.getPersistentData().putBoolean(RAIN_PROJECTILE_TAG, true);
        return projectile;
    }

    /** 雨滴引燃判定：被標記、且命中方塊受保護時回 {@code true}。 */
    public static boolean refusesRainIgnition(net.minecraft.world.entity.projectile.SmallFireball rainProjectile, BlockPos ignitePos) {
        // For tagged fireballs the final decision, including the owner, is made by
        // SpellTerrainDestructionHelper.
        return rainProjectile.getPersistentData().getBoolean(RAIN_PROJECTILE_TAG)
                && rainProjectile.level() instanceof ServerLevel level
                && SpellTerrainDestructionHelper.refusedBySpawnProtection(level, ignitePos, rainProjectile.getOwner());
    }

    // ---- 伺服器生命週期（日誌 + 狀態清理）----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Startup only logs the effective settings; nothing here enables or disables protection.
        if (!ModCommonConfig.spawnSpellTerrainProtectionEnabled()) {
            LOGGER.info("[teldavo] Spawn spell-terrain protection: disabled");
            return;
        }
        ResourceKey<Level> dimension = protectedDimension();
        // getLevel returns null when the configured dimension is not loaded, so the centre can't
        // be computed and is logged as such.
        ServerLevel level = event.getServer().getLevel(dimension);
        String centre;
        if (level == null) {
            centre = "(dimension not loaded)";
        } else {
            BlockPos center = center(level);
            centre = center.getX() + "," + center.getZ()
                    + (ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn() ? " (world spawn)" : " (custom)");
        }
        LOGGER.info("[teldavo] Spawn spell-terrain protection: enabled, radius={} blocks, dimension={}, "
                + "center={}, notifyCaster={}, globalForceDisabled={}",
                ModCommonConfig.spawnSpellTerrainProtectionRadius(),
                dimension.location(),
                centre,
                ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster(),
                ModCommonConfig.spellTerrainDestructionForceDisabled());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on stop keeps player timestamps and the warned value from carrying into the
        // next server started in the same process.
        clearForGameTest();
    }

    /** 清理去重狀態與維度警告狀態。 */
    public static void clearForGameTest() {
        LAST_NOTIFIED.clear();
        warnedDimensionValue = null;
    }
}
