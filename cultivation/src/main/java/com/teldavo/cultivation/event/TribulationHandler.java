package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.PlayerTribulationBalance;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.network.AscensionEffectPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenLooseImmortalChoicePacket;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * The heavenly tribulation that guards a breakthrough: the tribulation runs in waves, each wave
 * calls down its bolts one after another, and the cultivator who survives every wave completes
 * the breakthrough. Dying ends the tribulation as a failure. Damage of a tribulation bolt is
 * marked so other rules can tell it apart from ordinary lightning.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class TribulationHandler {
    private TribulationHandler() {}

    /** Ticks between two bolts of one wave. */
    static final int BOLT_INTERVAL = 10;
    /** Ticks of calm between two waves. */
    static final int WAVE_INTERVAL = 60;
    /** Calm before the first wave. */
    static final int OPENING_DELAY = 60;
    /** Short charge re-armed when a suspension ends, so no bolt falls the moment it lifts. */
    static final int RESUME_CHARGE = 20;
    /** Paused ticks (300 seconds) after which a paused tribulation fails instead of waiting forever. */
    static final int SUSPENSION_CEILING = 6000;

    /** Why a tribulation is paused for a player, or NONE. */
    public enum SuspendReason { NONE, UNAUTHENTICATED, SPAWN_INVULNERABLE, CHANGING_DIMENSION, INVULNERABLE_ABILITIES, INVULNERABLE_FLAG }

    private static final Map<DamageSource, Boolean> TRIBULATION_SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** A lightning damage source marked as a tribulation bolt. */
    public static DamageSource createTribulationSource(ServerLevel level) {
        DamageSource source = new DamageSource(level.m_269111_().m_269548_().m_269150_());
        TRIBULATION_SOURCES.put(source, Boolean.TRUE);
        return source;
    }

    public static boolean isTribulationDamage(@Nullable DamageSource source) {
        return source != null && TRIBULATION_SOURCES.containsKey(source);
    }

    /** A demon at the Golden Core peak breaks through into human form: the metamorphosis tribulation. */
    public static boolean isMetamorphosis(@Nullable CultivationData data) {
        return data != null && data.getRace() == Race.DEMON && data.getRealm() == Realm.GOLDEN_CORE
                && data.getSubStage() == SubStage.PEAK;
    }

    /** Starts the tribulation: waves of bolts of the given damage follow after a short calm. */
    public static void beginTribulation(ServerPlayer player, CultivationData data, int waves, int boltsPerWave,
                                        int damage) {
        data.startTribulation(waves, damage, boltsPerWave);
        data.ensureTribulationCooldownAtLeast(OPENING_DELAY);
        CapabilityEvents.syncToClient(player);
    }

    /**
     * Strikes a living target with one tribulation bolt. Low morality draws a heavier bolt: every
     * point below zero adds 0.1 %, up to ten times the damage (MoralityHelper.applyTribulationDamageMultiplier).
     */
    public static boolean strikeLiving(ServerLevel level, LivingEntity target, int morality, float damage) {
        return strikeLiving(level, target, morality, damage, null);
    }

    public static boolean strikeLiving(ServerLevel level, LivingEntity target, int morality, float damage,
                                       @Nullable TribulationSkyProfile sky) {
        if (level == null || target == null || !target.m_6084_() || !(damage > 0.0F)) return false;
        float scaled = com.teldavo.cultivation.cultivation.MoralityHelper.applyTribulationDamageMultiplier(morality, damage);
        if (sky != null) TribulationSkyHandler.strike(target, sky);
        // The bolt itself shows where it falls; the damage is dealt below, once.
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_6027_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        level.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), 24, 0.3D, target.m_20206_() * 0.5D, 0.3D, 0.1D);
        return target.m_6469_(createTribulationSource(level), scaled);
    }

    /** Runs the tribulation of every player in one. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.isInTribulation() || data.isLooseImmortalTribulationActive()) return;
            tick(player, data);
        });
    }

    /**
     * Heaven does not strike one who cannot yet act: a player still waiting to authenticate, or
     * one under the spawn shield after joining or respawning.
     */
    public static SuspendReason suspensionReason(ServerPlayer player) {
        if (OfflineAuthHandler.isWaitingForAuthentication(player)) return SuspendReason.UNAUTHENTICATED;
        if (spawnInvulnerableTicks(player) > 0) return SuspendReason.SPAWN_INVULNERABLE;
        // Nor one between dimensions, nor one heaven cannot hurt (creative/spectator abilities or
        // the Invulnerable flag).
        if (player.m_8958_()) return SuspendReason.CHANGING_DIMENSION;
        if (player.m_150110_().f_35934_) return SuspendReason.INVULNERABLE_ABILITIES;
        if (player.m_20147_()) return SuspendReason.INVULNERABLE_FLAG;
        return SuspendReason.NONE;
    }

    /** Ticks of spawn shield the player has left (the server player's private counter). */
    public static int spawnInvulnerableTicks(ServerPlayer player) {
        try {
            java.lang.reflect.Field field = ServerPlayer.class.getDeclaredField("f_8921_");
            field.setAccessible(true);
            return field.getInt(player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    private static void tick(ServerPlayer player, CultivationData data) {
        // A paused tribulation neither strikes nor counts down; when the pause ends a short
        // charge is re-armed first.
        // A soul can never be struck: waiting would never end, so the tribulation fails at once.
        if (data.isSoulState()) {
            failTribulation(player, data);
            return;
        }
        if (suspensionReason(player) != SuspendReason.NONE) {
            data.tickTribulationSuspended();
            // A pause has a ceiling: at SUSPENSION_CEILING paused ticks the tribulation fails.
            if (data.getTribulationSuspendedTicks() >= SUSPENSION_CEILING) failTribulation(player, data);
            return;
        }
        if (data.getTribulationSuspendedTicks() > 0) {
            data.resetTribulationSuspension();
            data.ensureTribulationCooldownAtLeast(RESUME_CHARGE);
        }
        if (data.hasPendingTribulationBolts()) {
            if (data.getTribulationBoltCooldown() > 0) {
                data.decrementTribulationBoltCooldown();
                return;
            }
            data.consumePendingTribulationBolt(BOLT_INTERVAL);
            float damage = data.getCurrentTribulationStrikeDamage() > 0
                    ? data.getCurrentTribulationStrikeDamage()
                    : PlayerTribulationBalance.strikeDamage(data, player.m_21233_());
            strikeLiving(player.m_284548_(), player, data.getMorality(), damage, sky(data));
            if (!data.hasPendingTribulationBolts()) {
                data.decrementTribulationStrikes();
                data.ensureTribulationCooldownAtLeast(WAVE_INTERVAL);
            }
            CapabilityEvents.syncToClient(player);
            return;
        }
        if (data.getTribulationCooldown() > 0) {
            data.decrementTribulationCooldown();
            return;
        }
        if (data.getTribulationStrikesRemaining() > 0) {
            data.beginTribulationWave();
            CapabilityEvents.syncToClient(player);
            return;
        }
        // Every wave is survived.
        data.clearTribulation();
        TribulationSkyHandler.clear(player);
        completeBreakthroughWithoutTribulation(player, data);
    }

    private static TribulationSkyProfile sky(CultivationData data) {
        return TribulationSkyProfile.of(data.getRealm(), isMetamorphosis(data),
                data.isLooseImmortalTribulationActive(), data.getSubStage() == SubStage.PEAK);
    }

    /**
     * A bolt that would kill a cultivator in the ascension tribulation at Tribulation
     * Transcendence offers the loose-immortal choice instead: the death is cancelled, the
     * tribulation ends, the choice is pending and the player's client opens the choice screen
     * (LooseImmortalChoicePacket takes the answer). Runs before the failure below.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void offerLooseImmortalChoice(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (!LooseImmortalBonusHelper.canOfferDeathChoice(data, isTribulationDamage(event.getSource()))) return;
        event.setCanceled(true);
        player.m_21153_(Math.max(1.0F, player.m_21233_()));
        data.setLooseImmortalChoicePending(true);
        data.clearTribulation();
        TribulationSkyHandler.clear(player);
        CapabilityEvents.syncToClient(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenLooseImmortalChoicePacket());
    }

    /** A player who dies in the tribulation fails it. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.isInTribulation() || data.isLooseImmortalTribulationActive()) return;
            failTribulation(player, data);
        });
    }

    /**
     * The tribulation fails (death, a soul, a pause past its ceiling): it ends, the cultivator
     * drops one stage (CultivationData.demoteOnFailure) and is told.
     */
    public static void failTribulation(ServerPlayer player, CultivationData data) {
        if (!data.isInTribulation()) return;
        data.clearTribulation();
        data.demoteOnFailure();
        TribulationSkyHandler.clear(player);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.tribulation.failed"), false);
        CapabilityEvents.syncToClient(player);
    }

    /** Advances the stage and shows the celebration. */
    public static void completeBreakthroughWithoutTribulation(ServerPlayer player, CultivationData data) {
        if (completeBreakthroughSilently(player, data)) {
            sendBreakthroughCelebration(player, data.getRealm(), data.getSubStage(), true);
        }
    }

    /**
     * Advances the stage with no message. The success is settled first (BreakthroughAdmission.settleSuccess):
     * a peak's admission material or the nascent ticket's credit is spent now; without it, or past the
     * world's ceiling, nothing advances. Returns whether the stage advanced.
     */
    public static boolean completeBreakthroughSilently(ServerPlayer player, CultivationData data) {
        data.clearTribulation();
        boolean settled = com.teldavo.cultivation.cultivation.BreakthroughAdmission.settleSuccess(player, data);
        if (settled) data.advanceOnSuccess();
        CapabilityEvents.syncToClient(player);
        return settled;
    }

    /**
     * Ends an animated breakthrough: one that still owes its tribulation starts it with the
     * realm's standard strength; otherwise the breakthrough completes.
     */
    public static void commitAnimatedBreakthrough(ServerPlayer player, CultivationData data, boolean tribulation) {
        if (tribulation) {
            int waves = isMetamorphosis(data) ? 18 : 3 + data.getRealm().ordinal();
            int bolts = isMetamorphosis(data) ? 6 : 3;
            int damage = Math.max(1, (int) PlayerTribulationBalance.strikeDamage(data, player.m_21233_()));
            beginTribulation(player, data, waves, bolts, damage);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.tribulation.start",
                    Realm.formatTribulationCount(waves, bolts), damage), false);
            return;
        }
        completeBreakthroughWithoutTribulation(player, data);
    }

    /** The new realm and stage are announced; a loud celebration also plays the burst and the ascension bloom. */
    public static void sendBreakthroughCelebration(ServerPlayer player, Realm realm, SubStage stage, boolean loud) {
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.breakthrough.success",
                realm.displayName(), stage.name()), false);
        if (loud) {
            sendBreakthroughParticles(player);
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new AscensionEffectPacket(player.m_20185_(), player.m_20186_(), player.m_20189_(), realm.ordinal()));
        }
    }

    public static void sendBreakthroughParticles(ServerPlayer player) {
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 40, 0.6D, 0.9D, 0.6D, 0.05D);
    }

    /** A tribulation strike's damage source, as the strikes themselves use. */
    public static DamageSource damageSourceForGameTest(ServerLevel level) {
        return createTribulationSource(level);
    }
}
