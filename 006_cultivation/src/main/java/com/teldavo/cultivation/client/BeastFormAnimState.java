/*
 * Keeps the client-side animation choice for one beast-form entity, mixing clips pushed by the
 * server with locomotion loops chosen locally. acceptServerAnimation records the latest server
 * track, sequence and start time. tickClient, usually reached through tickClientOncePerTick,
 * decides whether that server clip is still playing or a locomotion track should show. It restarts
 * the matching AnimationState only when the track or server sequence changes. States are created
 * lazily per track id and are discarded when the lineage changes; the BeastAnimationSource getters
 * expose the chosen track, its start and a speed factor.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class BeastFormAnimState implements BeastAnimationSource {
    private final Entity owner;
    /**
     * One AnimationState per track id, filled lazily; on every restart each entry gets m_216973_
     * before m_216977_ is called on the new track's state.
     */
    private final Map<Integer, AnimationState> states = new HashMap<>();
    private @Nullable BeastLineage lineage;
    private boolean male = true;
    private int foxTails = 9;
    public void setFoxTails(int tails) {
        // Clamped to 1..9, so 0 becomes 1 and 12 becomes 9; only the Qingqiu fox branch of
        // clipDuration reads it.
        this.foxTails = Math.max(1, Math.min(9, tails));
    }
    private int clipDuration(int track) {
        // Fox clip length depends on the tail count, while every other lineage, null included,
        // goes through the race rules with the gender flag.
        return lineage == BeastLineage.QINGQIU_FOX
                ? QingqiuFoxAnimations.duration(foxTails, track)
                : BeastFormAnimationRules.durationTicks(lineage, track, male);
    }

    /**
     * -1 means nothing has started yet, so the first tick that picks any real track counts as a
     * restart.
     */
    private int activeTrack = -1;
    private long activeStartGameTime;
    private int serverTrack;
    private int serverSequence;
    private long serverStartGameTime;
    /**
     * Set from the last server id; it switches the one-shot length to BASIC_LEAP_TICKS and changes
     * animationSpeed.
     */
    private boolean basicLeap;
    /**
     * Lets a new server sequence replay the same track even when the track id is unchanged.
     */
    private int lastStartedSequence = -1;
    /**
     * Holds the owner's f_19797_ from the last driven tick, so several callers in one tick drive
     * the state at most once.
     */
    private int lastDrivenTick = -1;

    public BeastFormAnimState(Entity owner, @Nullable BeastLineage lineage) {
        this.owner = owner;
        this.lineage = lineage;
    }

    public @Nullable BeastLineage lineage() {
        return lineage;
    }

    public boolean male() { return male; }

    public void setMale(boolean male) { this.male = male; }

    public void setLineage(@Nullable BeastLineage next) {
        // animationFor calls this on every frame, so an unchanged lineage must return early to
        // keep the running clip.
        if (next == lineage) return;
        lineage = next;
        states.values().forEach(AnimationState::m_216973_);
        states.clear();
        activeTrack = -1;
        lastStartedSequence = -1;
    }

    public void acceptServerAnimation(int networkId, int sequence, long startGameTime) {
        // Ids 100..126 carry a base track played as a basic leap.
        basicLeap = networkId >= BeastFormAnimationRules.BASIC_LEAP_OFFSET
                && networkId < 127;
        // With the offset at 100, as the comment above states, id 105 becomes track 5 with
        // basicLeap true, while id 5 stays track 5 with basicLeap false.
        serverTrack = basicLeap ? networkId - BeastFormAnimationRules.BASIC_LEAP_OFFSET : networkId;
        serverSequence = sequence;
        serverStartGameTime = startGameTime;
    }

    public boolean tickClientOncePerTick(long gameTime) {
        if (this.lastDrivenTick == this.owner.f_19797_) return false;
        this.lastDrivenTick = this.owner.f_19797_;
        tickClient(gameTime);
        return true;
    }

    public void tickClient(long gameTime) {
        if (lineage == null) return;
        // Looping tracks get length 0 and never count as one-shots, basic leaps use a fixed
        // length, and other clips use at least 1 tick.
        int oneShotDuration = BeastFormAnimationRules.looping(lineage, serverTrack) ? 0
                : basicLeap ? BeastFormAnimationRules.BASIC_LEAP_TICKS : Math.max(1, clipDuration(serverTrack));
        long oneShotElapsed = gameTime - serverStartGameTime;
        // Example: a 30-tick clip started at 1000 plays for game times 1000..1029; a future start
        // (negative elapsed time) does not count.
        boolean playingOneShot = oneShotDuration > 0
                && oneShotElapsed >= 0L
                && oneShotElapsed < oneShotDuration;
        // A Jiangshi-family entity carrying the JiangshiDraining173 tag keeps server track 4 or 5
        // on screen regardless of clip length.
        boolean channel = JiangshiRules.family(lineage)
                && owner.getPersistentData().m_128441_("JiangshiDraining173")
                && (serverTrack == 4
                || serverTrack == 5);
        // For the Qingqiu fox, server tracks 10 and 13 stay on without an end once their start
        // time has passed.
        boolean playingServer = channel || playingOneShot
                || lineage == BeastLineage.QINGQIU_FOX
                    && oneShotElapsed >= 0L
                    && (serverTrack == 10
                        || serverTrack == 13);
        int desiredTrack;
        long desiredStart;
        if (playingServer) {
            desiredTrack = serverTrack;
            desiredStart = serverStartGameTime;
        } else {
            desiredTrack = BeastFormAnimationRules.trackId(lineage,
                    BeastFormAnimationRules.locomotion(animationMoving(),
                            animationSprinting(), animationSwimming()));
            // Keeping the old start for an unchanged locomotion track keeps a loop from jumping
            // back to frame zero.
            desiredStart = desiredTrack == activeTrack ? activeStartGameTime : gameTime;
        }
        // A new server sequence on the same track still forces a restart, which is how the server
        // replays a clip.
        boolean restart = desiredTrack != activeTrack
                || (playingServer && serverSequence != lastStartedSequence);
        if (!restart) return;

        states.values().forEach(AnimationState::m_216973_);
        activeTrack = desiredTrack;
        activeStartGameTime = desiredStart;
        // Only server-driven restarts record the sequence, so switching locomotion does not make
        // the current server clip count as new.
        lastStartedSequence = playingServer ? serverSequence : lastStartedSequence;
        // Must follow the assignment of activeStartGameTime, which elapsedTicks reads; shifting
        // f_19797_ back lets a clip whose start lies in the past resume part-way.
        animationStateForNetworkId(desiredTrack)
                .m_216977_(owner.f_19797_ - elapsedTicks(gameTime));
    }

    private int elapsedTicks(long gameTime) {
        // Example: duration 40 and elapsed 95 give 15 when looping and 40 otherwise; a
        // non-positive duration gives 0.
        long elapsed = Math.max(0L, gameTime - activeStartGameTime);
        int duration = clipDuration(activeTrack);
        if (duration <= 0) return 0;
        if (BeastFormAnimationRules.looping(lineage, activeTrack)) {
            return (int) (elapsed % duration);
        }
        return (int) Math.min(elapsed, (long) duration);
    }

    public int activeTrack() {
        return activeTrack;
    }

    @Override
    public float animationSpeed() {
        // Only a basic leap that is currently shown is rescaled, for example a 48-tick clip gives
        // speed 2.
        return basicLeap && activeTrack == serverTrack
                ? clipDuration(serverTrack) / 24.0F
                : 1.0F;
    }

    @Override
    public int animationTrackNetworkId() {
        // Before any track has started, the server track is reported.
        return activeTrack < 0 ? serverTrack : activeTrack;
    }

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return states.computeIfAbsent(networkId, key -> new AnimationState());
    }

    @Override
    public int animationSequence() { return serverSequence; }

    @Override
    public long animationStartGameTime() { return activeStartGameTime; }

    @Override
    public Entity animationOwner() { return owner; }

    @Override
    public boolean animationBaby() { return false; }
}
