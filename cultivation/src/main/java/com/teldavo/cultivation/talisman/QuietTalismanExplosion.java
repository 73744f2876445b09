package com.teldavo.cultivation.talisman;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

/**
 * A talisman blast without the vanilla explosion's side effects: it breaks no blocks (terrain is
 * carved by the talisman's own terrain runtime) and makes no sound of its own. The callers play
 * the blast sound themselves, at most once per sound group and tick, so a volley of split
 * projectiles sounds like one blast.
 */
public final class QuietTalismanExplosion {
    /** The blast sound: the generic explosion, at the quiet 0.8 volume the talisman cue is authored with. */
    private static final SoundEvent BLAST = net.minecraft.sounds.SoundEvents.f_11913_;
    private static final float VOLUME = 0.8F;
    private static final float PITCH = 1.0F;
    /** Sound group (or key) -> the game time its blast last sounded. */
    private static final Map<UUID, Long> LAST_PLAYED = new HashMap<>();

    private QuietTalismanExplosion() {
    }

    /**
     * Detonates a blast of the given power at the center, caused by the source. Owners in
     * shieldResolvedOwners were already settled against their personal shields by the caller.
     * Returns false when nothing goes off (no power).
     */
    public static boolean detonate(ServerLevel level, Entity source, Vec3 center, float power, Set<UUID> shieldResolvedOwners) {
        if (level == null || center == null || !(power > 0.0F)) return false;
        Explosion explosion = new Explosion(level, source, center.f_82479_, center.f_82480_, center.f_82481_, power, false, Explosion.BlockInteraction.KEEP);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(level, explosion))) return true;
        explosion.m_46061_();
        explosion.m_46075_(false);
        return true;
    }

    /** Plays the blast sound at the center. */
    public static void playSound(ServerLevel level, Vec3 center) {
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, BLAST, SoundSource.BLOCKS, VOLUME, PITCH);
    }

    /** Plays the blast sound unless the same sound group already played it this tick. */
    public static void playSoundOnce(ServerLevel level, Vec3 center, UUID soundGroupId) {
        playSoundOnce(level, center, soundGroupId, 0L);
    }

    /**
     * Plays the blast sound unless the same key played it within the last {@code windowTicks}
     * ticks (0: the same tick). A null key always plays.
     */
    public static void playSoundOnce(ServerLevel level, Vec3 center, UUID key, long windowTicks) {
        long now = level.m_46467_();
        if (key != null) {
            Long last = LAST_PLAYED.get(key);
            if (last != null && now - last <= windowTicks && now >= last) return;
            LAST_PLAYED.put(key, now);
            // Forget keys that can no longer suppress anything.
            LAST_PLAYED.values().removeIf(t -> now - t > Math.max(windowTicks, 20L));
        }
        playSound(level, center);
    }
}
