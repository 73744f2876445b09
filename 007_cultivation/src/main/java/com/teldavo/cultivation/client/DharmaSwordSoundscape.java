/*
 * Plays the client-side sounds for a sword cast described by DharmaSoundPacket. Each cast UUID
 * gets a looping gather sound whose volume swells with age, and impact and companion one-shots are
 * checked against a per-cast receipt so each plays at most once. accept handles packets, and tick
 * advances a private clock on each unpaused client tick and prunes loops, receipts and shots. All
 * state is static and is wiped when the client level changes, which is why both entry points call
 * boundary first. Counts go into a volatile Stats snapshot that stats() returns.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.DharmaSoundPacket;
import com.teldavo.cultivation.registry.ModSounds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaSwordSoundscape {
    private DharmaSwordSoundscape() {
    }

    /**
     * Active loops, loops started, and loops ended through CloudSound.end.
     */
    public record Stats(int active, long starts, long stops) {
    }

    private static final int MAX_LOOPS = 4;
    private static final int LEASE_TICKS = 40;
    private static final int MAX_RECEIPTS = 128;
    /**
     * touched drives expiry after 600 idle ticks, sequence is the highest companion sequence seen,
     * companions counts those played (at most 8), and impact marks that the impact already played.
     */
    private static final class Receipt {
        long touched;
        int sequence = -1;
        int companions;
        boolean impact;
    }
    private static ClientLevel world;
    private static long clock;
    private static long starts;
    private static long stops;
    /**
     * Long.MIN_VALUE means no companion has played yet, so the spacing check does not apply.
     */
    private static long lastSmallSound = Long.MIN_VALUE;
    private static final Map<UUID, CloudSound> LOOPS = new LinkedHashMap<>();
    private static final Map<UUID, Receipt> RECEIPTS = new LinkedHashMap<>();
    private static final Map<SoundInstance, Long> SHOTS = new LinkedHashMap<>();
    /**
     * Replaced whole by publish, never mutated, so a reader always gets one consistent triple.
     */
    private static volatile Stats snapshot = new Stats(0, 0, 0);

    public static Stats stats() {
        return snapshot;
    }

    private static void boundary(Minecraft mc) {
        // Compared by identity, so any new level object, including a change to or from null,
        // counts as a boundary.
        if (world == mc.f_91073_) return;

        for (CloudSound sound : LOOPS.values()) sound.end();
        for (SoundInstance sound : SHOTS.keySet()) mc.m_91106_().m_120399_(sound);
        LOOPS.clear();
        RECEIPTS.clear();
        SHOTS.clear();
        world = mc.f_91073_;
        lastSmallSound = Long.MIN_VALUE;
        publish();
    }

    public static void accept(DharmaSoundPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        boundary(mc);
        // Packets with no level or player, an invalid packet or another dimension are dropped;
        // these early returns skip publish.
        if (world == null || mc.f_91074_ == null || !packet.valid()
                || !world.m_46472_().m_135782_().equals(packet.dimension())) return;

        CloudSound loop = LOOPS.get(packet.cast());
        // Cue 2 ends and forgets the loop, cue 1 fades it, cue 0 starts or renews it; any other
        // cue is a one-shot, 3 being the impact and the rest companions.
        if (packet.cue() == 2) {
            if (loop != null) {
                loop.end();
                LOOPS.remove(packet.cast());
            }
        } else if (packet.cue() == 1) {
            if (loop != null) loop.fade(packet.age());
        } else if (packet.cue() == 0) {
            if (!mc.f_91074_.m_6084_()) return;
            if (loop == null || loop.m_7801_()) {
                // At most four loops play at once; a fifth cast stays silent and is not counted in
                // starts.
                if (LOOPS.size() >= MAX_LOOPS) return;
                loop = new CloudSound(world, packet.age());
                LOOPS.put(packet.cast(), loop);
                ++starts;
                mc.m_91106_().m_120367_(loop);
            } else {
                loop.refresh(packet.age());
            }
        } else {
            if (!mc.f_91074_.m_6084_()) return;
            Receipt receipt = RECEIPTS.get(packet.cast());
            if (receipt == null) {
                // With 128 casts holding receipts, one-shots for new casts are dropped until tick
                // expires old receipts.
                if (RECEIPTS.size() >= MAX_RECEIPTS) return;
                receipt = new Receipt();
                RECEIPTS.put(packet.cast(), receipt);
            }
            receipt.touched = clock;
            boolean main = packet.cue() == 3;
            if (main) {
                if (receipt.impact) return;
                receipt.impact = true;
            } else {
                // Sequences must rise, so repeated or out-of-order companions are dropped; the
                // sequence is stored before the rate checks, so a companion they reject is never
                // played later.
                if (packet.sequence() <= receipt.sequence) return;
                receipt.sequence = packet.sequence();
                if (receipt.companions >= 8
                        || (lastSmallSound != Long.MIN_VALUE && clock - lastSmallSound < 4L)) return;
                ++receipt.companions;
                lastSmallSound = clock;
            }
            // Companions play at volume 0.45 with pitch 0.96 + 0.025 × (seed & 3), giving 0.96,
            // 0.985, 1.01 or 1.035; the impact plays at full volume and pitch.
            SimpleSoundInstance sound = new SimpleSoundInstance(
                    (main ? ModSounds.DHARMA_SWORD_IMPACT : ModSounds.DHARMA_SWORD_COMPANION).get().m_11660_(),
                    SoundSource.PLAYERS, main ? 1.0F : 0.45F,
                    main ? 1.0F : 0.96F + (packet.seed() & 3) * 0.025F,
                    RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            // With 128 shots tracked the sound is not played, though the receipt already counts
            // it.
            if (SHOTS.size() < 128) {
                SHOTS.put(sound, clock);
                mc.m_91106_().m_120367_(sound);
            }
        }
        publish();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The clock stands still while m_91104_ is true, which also freezes loop leases and
        // receipt expiry.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boundary(mc);
        if (world == null || mc.m_91104_()) return;
        ++clock;
        LOOPS.values().removeIf(sound -> {
            if (!sound.valid()) sound.end();
            return sound.m_7801_();
        });
        RECEIPTS.values().removeIf(receipt -> clock - receipt.touched > 600L);
        // A shot stays tracked for at least 20 ticks, then until m_120403_ returns false for it.
        SHOTS.entrySet().removeIf(entry -> clock - entry.getValue() > 20L
                && !mc.m_91106_().m_120403_(entry.getKey()));
        publish();
    }

    private static void publish() {
        snapshot = new Stats(LOOPS.size(), starts, stops);
    }

    /**
     * Clamped smoothstep: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5, 1 gives 1.
     */
    private static float smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    /**
     * Stays alive only while refreshes arrive within LEASE_TICKS and the same level and a player
     * passing m_6084_ remain.
     */
    private static final class CloudSound extends AbstractTickableSoundInstance {
        private final ClientLevel level;
        private long refreshed;
        private int age;
        private int fadeAge = -1;
        private float launchVolume;

        CloudSound(ClientLevel level, int age) {
            super(ModSounds.DHARMA_SWORD_GATHER.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.level = level;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119575_ = this.f_119576_ = this.f_119577_ = 0.0;
            this.f_119574_ = 1.0F;
            refresh(age);
        }

        @Override public boolean m_7784_() { return true; }

        void refresh(int age) {
            this.age = age;
            refreshed = clock;
            // Volume is 0.12 + 0.66 · smooth(age / 56): age 0 gives 0.12, age 28 gives 0.45, and
            // age 56 or more gives 0.78. Once fading, a refresh leaves the volume alone.
            if (fadeAge < 0) f_119573_ = 0.12F + 0.66F * smooth(age / 56.0);
        }

        void fade(int age) {
            // Only the first fade captures the start volume, so a later fade cue does not restart
            // from a lowered level.
            if (fadeAge < 0) launchVolume = f_119573_;
            fadeAge = age;
            refreshed = clock;
        }

        boolean valid() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != level || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return false;
            return clock - refreshed <= LEASE_TICKS;
        }

        @Override
        public void m_7788_() {
            if (!valid()) {
                end();
                return;
            }
            if (fadeAge >= 0) {
                // After fade(0) the next four ticks give 84%, 50%, 16% and then 0% of
                // launchVolume, and the loop ends; a packet fadeAge of 4 or more ends it on the
                // next tick.
                f_119573_ = launchVolume * (1.0F - smooth(++fadeAge / 4.0));
                if (fadeAge >= 4) end();
            } else {
                f_119573_ = 0.12F + 0.66F * smooth(++age / 56.0);
            }
        }

        void end() {
            // The guard makes each loop count once in stops, although end is called from several
            // paths.
            if (!m_7801_()) {
                f_119573_ = 0.0F;
                m_119609_();
                ++stops;
            }
        }
    }
}
