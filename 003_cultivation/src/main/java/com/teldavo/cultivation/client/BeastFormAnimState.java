/*
 * Drives the client animation states of one entity in beast form. acceptServerAnimation stores the
 * latest server track, sequence and start time. tickClient then chooses between that server track
 * and a locomotion track derived from the entity's movement. The server track wins while a
 * one-shot is inside its duration or a qingqiu channel track is set. A clip is restarted only when
 * the chosen track or the server sequence changes, and it is backdated so its phase matches the
 * timeline's start.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * One shared beast-form animation state. Server-selected animations play while active; otherwise
 * the client picks a locomotion track, and an unchanged track keeps its start time.
 */
public final class BeastFormAnimState implements BeastAnimationSource {
    private final Entity owner;
    /**
     * States are created lazily per network track id, and every entry has m_216973_ called before
     * a new clip starts.
     */
    private final Map<Integer, AnimationState> states = new HashMap<>();
    @Nullable
    private BeastLineage lineage;
    private boolean male = true;
    /**
     * Defaults to nine. setFoxTails clamps the value to 1..9, so 12 becomes 9 and 0 becomes 1.
     */
    private int foxTails = 9;
    private boolean basicLeap;

    public void setFoxTails(int tails) { foxTails = Math.max(1, Math.min(9, tails)); }

    /**
     * Qingqiu fox clip lengths depend on the tail count, while other lineages depend on the track
     * and the male flag.
     */
    private int clipDuration(int track) {
        return lineage == BeastLineage.QINGQIU_FOX ? QingqiuFoxAnimations.duration(foxTails, track)
            : BeastFormAnimationRules.durationTicks(lineage, track, male);
    }

    private int serverTrack;
    private int serverSequence;
    private long serverStartGameTime;
    /**
     * A value of -1 means no clip has started yet.
     */
    private int activeTrack = -1;
    private long activeStartGameTime;
    private int lastStartedSequence = -1;
    /**
     * Holds the entity tick count at the last drive, so tickClientOncePerTick drives the state at
     * most once per entity tick.
     */
    private int lastDrivenTick = -1;

    public BeastFormAnimState(Entity owner, @Nullable BeastLineage lineage) {
        this.owner = owner;
        this.lineage = lineage;
    }

    @Nullable
    public BeastLineage lineage() {
        return lineage;
    }

    public boolean male() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public void setLineage(@Nullable BeastLineage next) {
        if (next == lineage) {
            return;
        }
        lineage = next;
        // Track ids may differ under another lineage, so every state is dropped. Resetting
        // activeTrack and lastStartedSequence forces a restart on the next tick.
        states.values().forEach(AnimationState::m_216973_);
        states.clear();
        activeTrack = -1;
        lastStartedSequence = -1;
    }

    public void acceptServerAnimation(int track, int sequence, long startGameTime) {
        // Tracks 100..126 are basic leaps encoded on top of the plain track id.
        basicLeap = track >= 100 && track < 127;
        serverTrack = basicLeap ? track - 100 : track;
        serverSequence = sequence;
        serverStartGameTime = startGameTime;
    }

    public boolean tickClientOncePerTick(long gameTime) {
        if (lastDrivenTick == owner.f_19797_) {
            return false;
        }
        lastDrivenTick = owner.f_19797_;
        tickClient(gameTime);
        return true;
    }

    public void tickClient(long gameTime) {
        if (lineage == null) {
            return;
        }
        // One-shot server animations cannot be replaced by local locomotion while their duration
        // is active.
        int oneShotDuration = BeastFormAnimationRules.looping(lineage, serverTrack)
                ? 0
                : basicLeap ? 24 : Math.max(1, clipDuration(serverTrack));
        long oneShotElapsed = gameTime - serverStartGameTime;
        // A start time in the future does not count as playing. With duration 20 and start 100,
        // game time 115 still plays the one-shot, but at 120 locomotion takes over.
        boolean playingOneShot = oneShotDuration > 0 && oneShotElapsed >= 0 && oneShotElapsed < oneShotDuration;
        // A qingqiu channel track stays on screen between its server notifications.
        boolean channeling = lineage == BeastLineage.QINGQIU_FOX && oneShotElapsed >= 0
                && (serverTrack == 10 || serverTrack == 13);
        boolean playingServer = playingOneShot || channeling;
        int desiredTrack;
        long desiredStart;
        if (playingServer) {
            desiredTrack = serverTrack;
            desiredStart = serverStartGameTime;
        } else {
            desiredTrack = BeastFormAnimationRules.trackId(lineage,
                    BeastFormAnimationRules.locomotion(animationMoving(), animationSprinting(), animationSwimming()));
            // A ground-movement timeline begins when entered; server notifications never rebase it.
            desiredStart = desiredTrack == activeTrack ? activeStartGameTime : gameTime;
        }
        // A new server sequence restarts even the same track, so a repeated cast plays from its
        // start. Locomotion restarts only when the track changes.
        boolean restart = desiredTrack != activeTrack
                || (playingServer && serverSequence != lastStartedSequence);
        if (!restart) {
            return;
        }
        // Change the active clip exactly once. Its elapsed timeline starts at the server's
        // start game time, so every client observes the same phase.
        states.values().forEach(AnimationState::m_216973_);
        activeTrack = desiredTrack;
        activeStartGameTime = desiredStart;
        // A locomotion restart leaves the remembered sequence as it is.
        lastStartedSequence = playingServer ? serverSequence : lastStartedSequence;
        // The value passed is the entity tick minus the elapsed ticks. With timeline start 100,
        // game time 107 and entity tick 500, it passes 493.
        animationStateForNetworkId(desiredTrack).m_216977_(owner.f_19797_ - elapsedTicks(gameTime));
    }

    private int elapsedTicks(long gameTime) {
        // Elapsed time is clamped at 0 for future starts. Looping clips wrap, so duration 20 and
        // elapsed 45 give 5, while one-shots stop at their duration.
        long elapsed = Math.max(0L, gameTime - activeStartGameTime);
        int duration = clipDuration(activeTrack);
        if (duration <= 0) {
            return 0;
        }
        if (BeastFormAnimationRules.looping(lineage, activeTrack)) {
            return (int) (elapsed % duration);
        }
        return (int) Math.min(elapsed, duration);
    }

    public int activeTrack() {
        return activeTrack;
    }

    /** Basic leaps play their clip compressed into 24 ticks. */
    @Override
    public float animationSpeed() {
        // Speed applies only while the active track is the leap's track. A 12-tick clip gives 0.5
        // and a 48-tick clip gives 2.0.
        return basicLeap && activeTrack == serverTrack
            ? clipDuration(serverTrack) / 24.0F : 1.0F;
    }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return states.computeIfAbsent(networkId, key -> new AnimationState());
    }

    @Override
    public int animationTrackNetworkId() {
        // Until a track has been started, report the server's track.
        return activeTrack < 0 ? serverTrack : activeTrack;
    }

    @Override
    public int animationSequence() {
        return serverSequence;
    }

    @Override
    public long animationStartGameTime() {
        // For locomotion this is the time the track was entered, not the server's start time.
        return activeStartGameTime;
    }

    @Override
    public Entity animationOwner() {
        return owner;
    }

    @Override
    public boolean animationBaby() {
        return false;
    }
}
