/*
 * Chooses for each entity which lamia clip to play and how far into it, inserting coil_enter when
 * moving into idle and coil_exit when leaving it, and reports the outgoing clip and blend time for
 * crossfading. State is a weakly keyed Track per entity, dropped by interrupt or clear.
 */
package com.teldavo.cultivation.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class BaisheLamiaMotion {
    public record Frame(String from, float fromSeconds, String to, float seconds, float blendSeconds) {}
    private static final Map<LivingEntity,Track> TRACKS = new WeakHashMap<>();
    private static final class Track { String requested, clip, from; double changed; float fromSeconds;
        /**
         * changed starts one second back, so a new track's first frame already reports one second
         * elapsed.
         */
        Track(String clip, double now){from=clip;this.clip=clip;requested=clip;changed=now-1;} }
    private BaisheLamiaMotion(){} public static void clear(){TRACKS.clear();} public static void interrupt(LivingEntity actor){TRACKS.remove(actor);} private static boolean coil(String c){return c.equals("coil_enter")||c.equals("coil_exit");}
    /**
     * Coil clips run on their own clock since the switch, clamped to 0 to 2 seconds; other clips
     * use the caller's age.
     */
    private static float clock(Track state,double now,float age){return coil(state.clip)?(float)Math.min(2,Math.max(0,now-state.changed)):age;}
    public static Frame sample(LivingEntity actor,String requested,float age,float partial){
      // Game time plus partial tick, divided by 20 ticks, gives seconds.
      double now=(actor.m_9236_().m_46467_()+partial)/20;
      Track state=TRACKS.computeIfAbsent(actor,key->new Track(requested,now));
      // Example: walk to idle plays coil_enter; two seconds later the coil ends and, since the
      // request is still idle, idle plays. Changes into or out of swim skip the coil.
      if(!requested.equals(state.requested)||coil(state.clip)&&now-state.changed>=2){var next=requested;
        if(!requested.equals(state.requested)&&!requested.equals("swim")&&!state.requested.equals("swim")){
          if(requested.equals("idle"))next="coil_enter"; else if(state.requested.equals("idle"))next="coil_exit";}
        state.from=state.clip;state.fromSeconds=clock(state,now,age);state.clip=next;state.requested=requested;state.changed=now;}
      var elapsed=(float)Math.max(0,now-state.changed);
      return new Frame(state.from,state.fromSeconds+elapsed,state.clip,clock(state,now,age),elapsed);
    }
}
