/*
 * Reports three one-shot cue bits as a playback time in seconds passes 0.16, 0.47 and 0.53
 * seconds, returning each bit once until restart.
 */
package com.teldavo.cultivation.client.animation.shockwave;

public final class ShockwaveTimeline {
    public static final int WHOOSH=1,RELEASE=2,IMPACT_AND_RING=4;private int fired;private boolean canceled;
    /**
     * At 3 seconds or later, all cues are marked fired but none is returned.
     */
    public int advance(float seconds){if(canceled||!Float.isFinite(seconds)||seconds<0)return 0;if(seconds>=3f){fired=7;return 0;}int due=(seconds>=.16f?WHOOSH:0)|(seconds>=.47f?RELEASE:0)|(seconds>=.53f?IMPACT_AND_RING:0),result=due&~fired;fired|=due;return result;}
    public void cancel(){canceled=true;}
    public void restart(){fired=0;canceled=false;}
}
