package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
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
 * Protects the spawn area (and every dongtian dimension) from spell terrain
 * destruction. The rules live in one place:
 * <ul>
 *   <li>{@link #isProtected(ServerLevel, BlockPos)} — is this position inside the
 *       configured x/z radius of the bubble centre, or anywhere in a dongtian?</li>
 *   <li>Block-explosion stripping inside the bubble for flagged spell
 *       explosions only: affected positions are removed ONLY while
 *       {@link SpellExplosionMarker#hasActiveSpellExplosion()} reports an active
 *       marker, so unflagged explosions keep their normal block damage.</li>
 *   <li>{@link #notifyRefused(ServerLevel, Entity)} — caster action-bar message with
 *       a per-player cooldown ({@link #NOTIFY_INTERVAL_TICKS}) so a player
 *       repeating a refused spell is not flooded.</li>
 * </ul>
 *
 * <p>Two independent systems apply:</p>
 * <ul>
 *   <li><b>Spawn protection</b> — a radius around the bubble centre in the
 *       configured dimension. The centre is the world's spawn when
 *       {@code spawnSpellTerrainProtectionUseWorldSpawn} is set, otherwise the
 *       configured x/z.</li>
 *   <li><b>Dongtian blast-cage</b> — every position of a level for which
 *       {@link DongtianRules#isDongtian DongtianRules.isDongtian(level)} holds,
 *       independent of the spawn-protection config.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpawnTerrainProtectionHandler {

    /** Logger for the startup banner and invalid-dimension warnings. */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(SpawnTerrainProtectionHandler.class);

    /** 5-second notify cooldown, in server gametime ticks. */
    public static final long NOTIFY_INTERVAL_TICKS = 5L * 20L;

    /** Translation key of the spawn-protection notice and its fallback text. */
    static final String NOTIFY_KEY = "message.teldavo_cultivation.spell_terrain.spawn_protected";
    /**
     * Used by the translatable component when NOTIFY_KEY has no lang entry; its single %s
     * placeholder receives the configured radius.
     */
    static final String NOTIFY_FALLBACK = "\u6B64\u8655\u5728\u51FA\u751F\u9EDE\u4FDD\u8B77\u7BC4\u570D\u5167\uFF08\u534A\u5F91 %s \u683C\uff09\uff0C\u6CD5\u8853\u4E0D\u6703\u7834\u58DE\u5730\u5F62\u3002";

    /** Per-player game time of the last notice. Cleared on server stop. */
    private static final Map<UUID, Long> LAST_NOTIFIED = new HashMap<>();

    /** Last invalid dimension-id value warned about. The {@code dimension}
     *  config is parsed inside every {@link #protectedDimension()} call, so
     *  an unparsable value would otherwise re-warn on every lookup. A warning
     *  happens once per distinct value. */
    private static String warnedDimensionValue;

    /**
     * Static-only holder; never instantiated.
     */
    private SpawnTerrainProtectionHandler() {}

    // ----- Gate ---------------------------------------------------------

    /**
     * @return {@code true} when the protection can influence the given
     *     server-side level right now:
     *     <ul>
     *       <li><b>Dongtian blast-cage</b> — an explicit
     *           {@link DongtianRules#isDongtian(Level)} check, active
     *           independently of the dimension/radius config below.</li>
     *       <li><b>Spawn protection</b> — only when enabled, with a positive
     *           radius, inside the configured dimension.</li>
     *     </ul>
     */
    public static boolean appliesTo(@Nullable ServerLevel level) {
        // A null level, or one with f_46443_ set, is never protected, so no dongtian or config
        // lookup happens for it.
        if (level == null || level.f_46443_) return false;
        // A dongtian is protected with no dependency on the spawn-protection config.
        if (DongtianRules.isDongtian(level)) return true;
        // Checked only after the dongtian test, so disabling spawn protection or setting radius <=
        // 0 never turns off the dongtian blast-cage.
        if (!ModCommonConfig.spawnSpellTerrainProtectionEnabled()) return false;
        if (ModCommonConfig.spawnSpellTerrainProtectionRadius() <= 0) return false;
        // protectedDimension() parses the config on every call, so a config change takes effect on
        // the next lookup.
        return level.m_46472_().equals(protectedDimension());
    }

    /**
     * @return {@code true} when this block position is inside the protected
     *     x/z radius for the given level. Returns {@code false} when the rules
     *     do not {@link #appliesTo(ServerLevel)}.
     */
    public static boolean isProtected(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null || !appliesTo(level)) return false;
        return insideRadius(level, pos.m_123341_(), pos.m_123343_());
    }

    /** Vector overload for spell entities (cast position, projectile spawn). */
    public static boolean isProtected(@Nullable ServerLevel level, @Nullable Vec3 pos) {
        if (pos == null || !appliesTo(level)) return false;
        // Floor before casting so negative coordinates map to their containing block: x = -0.5
        // floors to -1, while a bare cast would give 0.
        return insideRadius(level, (int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82481_));
    }

    /** Resolve the bubble centre: the world spawn when
     *  {@code spawnSpellTerrainProtectionUseWorldSpawn=true}, otherwise the
     *  configured x/z with Y pinned to 0 — only x/z matter for the radius. */
    public static BlockPos center(ServerLevel level) {
        if (ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn()) {
            // Y comes from the spawn position but is ignored; only x and z feed the radius test.
            return level.m_220360_();
        }
        return new BlockPos(
                ModCommonConfig.spawnSpellTerrainProtectionCenterX(),
                0,
                ModCommonConfig.spawnSpellTerrainProtectionCenterZ());
    }

    /**
     * Filled disc in x/z with an inclusive edge, ignoring Y. With radius 16 and centre (0,0):
     * (16,0) gives 256 <= 256 and is inside; (12,12) gives 288 and is outside.
     */
    private static boolean insideRadius(ServerLevel level, int x, int z) {
        // A dongtian is protected as a whole dimension, with no radius applied.
        if (DongtianRules.isDongtian(level)) return true;
        BlockPos c = center(level);
        // Subtract in long so a coordinate far from the centre cannot wrap around at the int
        // range.
        long dx = (long) x - c.m_123341_();
        long dz = (long) z - c.m_123343_();
        // Always positive here: appliesTo rejected radius <= 0 outside a dongtian, and a dongtian
        // already returned above.
        long r = ModCommonConfig.spawnSpellTerrainProtectionRadius();
        return dx * dx + dz * dz <= r * r;
    }

    // ----- Configurability surface --------------------------------------

    /** Resolve the configured protected-dimension id to a {@link ResourceKey}.
     *  Falls back to overworld when the string is not a valid resource id so
     *  a hand-edited typo never disables the whole gate. */
    public static ResourceKey<Level> protectedDimension() {
        String raw = ModCommonConfig.spawnSpellTerrainProtectionDimension();
        // A null config value skips parsing and falls through to the fallback branch.
        ResourceLocation id = raw == null ? null : ResourceLocation.m_135820_(raw.trim());
        if (id == null) {
            // Warn at most once per distinct bad value: the config is parsed
            // on every call, so an unguarded warn would flood the log.
            if (!Objects.equals(warnedDimensionValue, raw)) {
                warnedDimensionValue = raw;
                LOGGER.warn(
                        "[teldavo] spawnSpellTerrainProtectionDimension '{}' is not a"
                                + " valid dimension id; protecting minecraft:overworld instead",
                        raw);
            }
            return Level.f_46428_;
        }
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    // ----- Refusal notification ----------------------------------------

    /**
     * Notifies the caster that the spell was refused by the protection.
     * The cooldown keeps the action bar usable when a player repeats the cast.
     *
     * <p>The {@code caster} parameter is loosely typed; only
     * {@link ServerPlayer} casters are notified, others silently skip.</p>
     */
    public static void notifyRefused(@Nullable ServerLevel level, @Nullable Entity caster) {
        // Non-player casters and a null level return silently.
        if (level == null || !(caster instanceof ServerPlayer player)) return;
        if (!ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster()) return;
        // The config check comes first, so disabled notices never touch the cooldown map. The
        // dongtian and spawn messages share one cooldown per player.
        if (!shouldNotify(player.m_20148_(), level.m_46467_())) return;
        // In a dongtian the spawn radius is meaningless, so show the
        // dongtian-specific message instead.
        if (DongtianRules.isDongtian(level)) {
            // The dongtian notice has no fallback text and no radius argument.
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.spell_terrain.dongtian_protected")
                            .m_130940_(ChatFormatting.GOLD),
                    true);
            return;
        }
        // Translatable with a fallback for a missing lang entry.
        player.m_5661_(
                Component.m_264642_(
                        NOTIFY_KEY,
                        NOTIFY_FALLBACK,
                        ModCommonConfig.spawnSpellTerrainProtectionRadius()
                ).m_130940_(ChatFormatting.GOLD),
                /* overlay */ true);
    }

    /** Per-player cooldown gate. Returns {@code false} while the player is
     *  inside the cooldown window since the last notice, otherwise records
     *  the game time and returns {@code true}. The {@link #LAST_NOTIFIED}
     *  map is not thread-safe. */
    public static boolean shouldNotify(UUID playerId, long gameTime) {
        Long last = LAST_NOTIFIED.get(playerId);
        // Window of NOTIFY_INTERVAL_TICKS = 100: after a notice at 1000, time 1099 is refused and
        // 1100 is allowed. Refused calls do not update the timestamp. A time earlier than the
        // stored one gives a negative difference and stays suppressed.
        if (last != null && gameTime - last < NOTIFY_INTERVAL_TICKS) return false;
        LAST_NOTIFIED.put(playerId, gameTime);
        return true;
    }

    // ----- Explosion guard ---------------------------------------------

    /**
     * Drops affected block positions inside the spawn radius (all of them in a
     * dongtian) before they are destroyed, but only while
     * {@link SpellExplosionMarker#hasActiveSpellExplosion()} reports a flagged
     * spell explosion; other explosions keep their normal block damage. When
     * any position was stripped, the responsible caster is notified via
     * {@link #notifyRefused}.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Cheapest check first: unflagged explosions leave here and keep their full block damage.
        if (!SpellExplosionMarker.hasActiveSpellExplosion()) return;
        if (!appliesTo(level)) return;
        List<BlockPos> affected = event.getAffectedBlocks();
        if (affected.isEmpty()) return;
        // Centre and squared radius are computed once, not per affected block.
        BlockPos center = center(level);
        long r = ModCommonConfig.spawnSpellTerrainProtectionRadius();
        long rSquared = r * r;
        // A dongtian is protected as a whole dimension, with no radius applied.
        boolean dongtian = DongtianRules.isDongtian(level);
        int before = affected.size();
        // Removes entries from the event's own list, so the dropped positions are not destroyed by
        // this explosion.
        affected.removeIf(pos -> {
            if (dongtian) return true;
            long dx = (long) pos.m_123341_() - center.m_123341_();
            long dz = (long) pos.m_123343_() - center.m_123343_();
            return dx * dx + dz * dz <= rSquared;
        });
        // A size change is the only signal that something was stripped. An explosion that touched
        // nothing protected sends no notice.
        if (affected.size() != before) {
            // Prefer the responsible player of the explosion; otherwise fall
            // back to its direct source entity.
            net.minecraft.world.entity.Entity source = event.getExplosion().m_253049_();
            // The first candidate is used only when it is a ServerPlayer. Otherwise the second is
            // passed, and notifyRefused ignores it unless it is a ServerPlayer too.
            notifyRefused(level, source instanceof ServerPlayer ? source : event.getExplosion().m_252906_());
        }
    }

    // ----- Ejecta tagging + projectile break guard ---------------------

    /** NBT marker for falling-block ejecta spawned by spell handlers (set by
     *  {@link #markSpellEjecta(FallingBlockEntity)}, checked by
     *  {@link #refusesEjectaPlacement(Entity, BlockPos)}). */
    private static final String EJECTA_TAG = "teldavo:spell_terrain_ejecta";

    /** NBT marker for spell-rain small fireballs (set by
     *  {@link #markSpellRain}, checked by
     *  {@link #refusesRainIgnition(SmallFireball, BlockPos)}). */
    private static final String RAIN_PROJECTILE_TAG = "teldavo:spell_terrain_rain";

    /**
     * Tag a {@link FallingBlockEntity} ejecta as spell-spawned so its
     * block placement can be refused inside the protection. The caller still
     * adds the entity to the level — this only sets the marker.
     */
    public static FallingBlockEntity markSpellEjecta(FallingBlockEntity ejecta) {
        ejecta.getPersistentData().m_128379_(EJECTA_TAG, true);
        return ejecta;
    }

    /** Returns {@code true} when the entity is marked as spell ejecta AND
     *  the landing position is inside the protection. */
    public static boolean refusesEjectaPlacement(Entity ejecta, BlockPos pos) {
        // Only entities carrying the marker can be refused; other falling blocks place normally.
        if (!ejecta.getPersistentData().m_128471_(EJECTA_TAG)) return false;
        return ejecta.m_9236_() instanceof ServerLevel level && isProtected(level, pos);
    }

    /**
     * Tag a spell-rain small fireball so its ignition can be refused inside
     * the protection. Generic so callers keep their concrete type.
     */
    public static <T extends SmallFireball> T markSpellRain(T child) {
        child.getPersistentData().m_128379_(RAIN_PROJECTILE_TAG, true);
        return child;
    }

    /** Returns {@code true} when the fireball is marked as spell rain AND
     *  the spawn-protection check refuses the ignition position for its owner. */
    public static boolean refusesRainIgnition(SmallFireball child, BlockPos ignition) {
        // The final decision is delegated, with the fireball's m_19749_ passed along as owner.
        if (!child.getPersistentData().m_128471_(RAIN_PROJECTILE_TAG)) return false;
        return child.m_9236_() instanceof ServerLevel level
                && SpellTerrainDestructionHelper.refusedBySpawnProtection(level, ignition, child.m_19749_());
    }

    // ----- Server lifecycle cleanup ------------------------------------

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Startup banner: whether the protection is enabled, and if so the
        // dimension, centre and flag state.
        if (!ModCommonConfig.spawnSpellTerrainProtectionEnabled()) {
            // Returns before any dongtian detail, although dongtian protection stays active when
            // this flag is off.
            LOGGER.info("[teldavo] Spawn spell-terrain protection: disabled");
            return;
        }
        ResourceKey<Level> dim = protectedDimension();
        // May be null when the configured dimension is not loaded; the banner then says so instead
        // of a centre.
        ServerLevel level = event.getServer().m_129880_(dim);
        String centreStr = level == null
                ? "(dimension not loaded)"
                : center(level).m_123341_() + "," + center(level).m_123343_()
                        + (ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn()
                                ? " (world spawn)" : " (custom)");
        // protectedDimension() above may already have logged the invalid-id warning before this
        // line.
        LOGGER.info("[teldavo] Spawn spell-terrain protection: enabled, radius={} blocks,"
                        + " dimension={}, center={}, notifyCaster={}, globalForceDisabled={}",
                ModCommonConfig.spawnSpellTerrainProtectionRadius(),
                dim.m_135782_(),
                centreStr,
                ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster(),
                ModCommonConfig.spellTerrainDestructionForceDisabled());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A following server start in the same process begins with no cooldowns and can warn again
        // about a bad dimension.
        clearForGameTest();
    }

    /** Clears the per-player notify cooldowns and the remembered invalid
     *  dimension value. */
    public static void clearForGameTest() {
        LAST_NOTIFIED.clear();
        warnedDimensionValue = null;
    }
}
