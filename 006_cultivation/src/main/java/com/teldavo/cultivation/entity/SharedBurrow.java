/*
 * Moves a mob through the ground along a three-leg route: straight down, across at depth, and up
 * at an exit point. begin checks the whole route in half-block steps before anything changes. It
 * then saves the mob's dimension, start point and AI, gravity and physics flags under KEY in
 * persistent data, and turns those three off. The server tick moves each active mob at most 0.28
 * blocks toward its next point. When the route ends or a step is refused, recover puts the mob in
 * a safe spot and restore puts its flags back. Because the tag is saved with the mob, loaded finds
 * tagged mobs that have no live route and recovers them.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.ShiyuanBurrowHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SharedBurrow {
    /**
     * The tag under this key marks a mob as mid-burrow; it holds what restore needs and also
     * blocks a new begin.
     */
    private static final String KEY = "SharedBurrow277";
    /**
     * index is the route point being approached. returning stops all movement, leaving only
     * recovery attempts.
     */
    private static final class Route {
        final List<Vec3> points;
        int index;
        boolean returning;
        Route(List<Vec3> points) { this.points = points; }
    }
    private static final Map<Mob, Route> ACTIVE = new WeakHashMap<>();

    private SharedBurrow() {}

    public static boolean busy(LivingEntity living) { return living instanceof Mob m && ACTIVE.containsKey(m); }

    public static boolean begin(Mob m) {
        // Fails early if the mob is already active or still tagged, has not learned
        // SHIYUAN_BURROW, or is dead. It also fails if it is riding or ridden, is blocked, or is
        // not on a safe spot near earth. Once 64 burrows are active, new ones are refused.
        if (!(m.m_9236_() instanceof ServerLevel) || ACTIVE.size() >= 64 || busy(m)
                || m.getPersistentData().m_128441_(KEY) || !BeastDivineAccess.learned(m, Spell.SHIYUAN_BURROW) || !m.m_6084_()
                || m.m_20159_() || m.m_20160_() || ShiyuanBurrowHandler.blocked(m)
                || !ShiyuanBurrowHandler.safe(m, m.m_20182_())
                || !ShiyuanBurrowHandler.nearEarth(m, m.m_20182_())) return false;
        Vec3 start = m.m_20182_();
        // The mob heads toward its target if it has one, otherwise along its look direction,
        // flattened to the horizontal.
        Vec3 direction = m.m_5448_() != null ? m.m_5448_().m_20182_().m_82546_(start) : m.m_20154_();
        direction = direction.m_82542_(1, 0, 1).m_82541_();
        // A normalised vector has length 1 or 0, so this only rejects a direction with no
        // horizontal part, such as a target straight above.
        if (direction.m_82556_() < 0.1D) return false;
        // With no target the exit is 6 blocks away. With a target it is distance minus 2, at least
        // 2 and at most 8: a target 5 away gives 3, one 12 away gives 8.
        Vec3 exit = start.m_82549_(direction.m_82490_(Math.min(8, m.m_5448_() == null ? 6 : Math.max(2, m.m_20270_(m.m_5448_()) - 2))));
        if (!ShiyuanBurrowHandler.safe(m, exit)) return false;
        // Depth is the mob's height plus 0.5, clamped to 2–6: a 1.8-tall mob goes 2.3 deep and a
        // 0.9-tall one goes 2 deep.
        double depth = Math.min(6, Math.max(2, m.m_20206_() + .5D));
        List<Vec3> points = List.of(start.m_82520_(0, -depth, 0), exit.m_82520_(0, -depth, 0), exit);
        Vec3 last = start;
        for (Vec3 end : points) {
            // Each leg is checked in steps of at most 0.5 blocks: a 2.3-block drop takes ceil(4.6)
            // = 5 steps. last carries over, so each leg starts where the previous one ended.
            int steps = Math.max(1, (int) Math.ceil(last.m_82554_(end) / .5D));
            Vec3 origin = last;
            for (int i = 1; i <= steps; i++) {
                Vec3 next = origin.m_165921_(end, (double) i / steps);
                if (!ShiyuanBurrowHandler.permits(m, last, next)) return false;
                last = next;
            }
        }
        // The original flags are saved before being overwritten, so restore can put back exactly
        // what the mob had.
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("dimension", m.m_9236_().m_46472_().m_135782_().toString());
        saved.m_128347_("x", start.f_82479_);
        saved.m_128347_("y", start.f_82480_);
        saved.m_128347_("z", start.f_82481_);
        saved.m_128379_("noAI", m.m_21525_());
        saved.m_128379_("noGravity", m.m_20068_());
        saved.m_128379_("noPhysics", m.f_19794_);
        m.getPersistentData().m_128365_(KEY, saved);
        m.m_21530_();
        ACTIVE.put(m, new Route(points));
        m.m_21573_().m_26573_();
        m.m_21557_(true);
        m.m_20242_(true);
        m.f_19794_ = true;
        return true;
    }

    private static boolean recover(Mob m) {
        CompoundTag saved = m.getPersistentData().m_128469_(KEY);
        // If the mob is now in a different dimension it is not moved; only its flags are restored
        // and the tag removed.
        if (!saved.m_128461_("dimension").equals(m.m_9236_().m_46472_().m_135782_().toString())) {
            restore(m, saved);
            return true;
        }
        // The current spot is tried first, then the saved start point, then each block from 1 to
        // 16 above the start.
        Vec3 out = ShiyuanBurrowHandler.safe(m, m.m_20182_()) ? m.m_20182_() : null;
        if (out == null) {
            Vec3 origin = new Vec3(saved.m_128459_("x"), saved.m_128459_("y"), saved.m_128459_("z"));
            if (ShiyuanBurrowHandler.safe(m, origin)) out = origin;
            else for (int y = 1; y <= 16; y++) {
                Vec3 candidate = origin.m_82520_(0, y, 0);
                if (ShiyuanBurrowHandler.safe(m, candidate)) { out = candidate; break; }
            }
        }
        // Returning false leaves the tag and the frozen flags in place, so a later loaded or tick
        // call tries again.
        if (out == null) return false;
        m.m_146884_(out);
        // Safety is checked again at the new position; if it is still unsafe the mob stays tagged.
        if (!ShiyuanBurrowHandler.safe(m, m.m_20182_())) return false;
        m.m_20256_(Vec3.f_82478_);
        m.f_19789_ = 0;
        restore(m, saved);
        return true;
    }

    /**
     * Clears both the tag and the active entry, so the mob counts as finished for busy, begin and
     * loaded.
     */
    private static void restore(Mob m, CompoundTag saved) {
        m.m_21557_(saved.m_128471_("noAI"));
        m.m_20242_(saved.m_128471_("noGravity"));
        m.f_19794_ = saved.m_128471_("noPhysics");
        m.getPersistentData().m_128473_(KEY);
        ACTIVE.remove(m);
        m.f_19864_ = true;
    }

    @SubscribeEvent public static void loaded(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob m) || m.m_9236_().f_46443_
                || !m.getPersistentData().m_128441_(KEY)) return;
        // Only a tagged mob with no live route, such as one reloaded from disk, is recovered here.
        if (!ACTIVE.containsKey(m)) recover(m);
        // If recovery failed, the flags are forced on again each tick, holding the mob in place
        // until it succeeds.
        if (m.getPersistentData().m_128441_(KEY)) {
            m.f_19794_ = true;
            m.m_21557_(true);
            m.m_20242_(true);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // A copy is iterated because recover and restore remove entries from ACTIVE during the
        // loop.
        for (Map.Entry<Mob, Route> entry : List.copyOf(ACTIVE.entrySet())) {
            Mob m = entry.getKey();
            Route route = entry.getValue();
            if (!m.m_6084_() || m.m_213877_()) { ACTIVE.remove(m); continue; }
            // 时间静止时暂停移动，解除后从当前路线继续
            if (TimeStasisHandler.isEntityStopped(m)) continue;
            if (route.returning || ShiyuanBurrowHandler.blocked(m)
                    || !BeastDivineAccess.learned(m, Spell.SHIYUAN_BURROW)) {
                route.returning = true;
                // While returning, recovery is tried only on ticks where the mob's tick count is a
                // multiple of 20.
                if (m.f_19797_ % 20 == 0) recover(m);
                continue;
            }
            // 沿路线点逐步前进，每一步都检查是否可通行
            Vec3 target = route.points.get(route.index);
            Vec3 delta = target.m_82546_(m.m_20182_());
            // The step is the smaller of 0.28 and the distance left: with 0.1 left the mob lands
            // exactly on the point.
            Vec3 next = m.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(.28D, delta.m_82553_())));
            // A refused step does not move the mob; it switches to returning, and recovery follows
            // on later ticks.
            if (!ShiyuanBurrowHandler.permits(m, m.m_20182_(), next)) { route.returning = true; continue; }
            m.m_21573_().m_26573_();
            // Physics, gravity and velocity are reset every tick so nothing else can pull the mob
            // off the route.
            m.f_19794_ = true;
            m.m_20242_(true);
            m.m_20256_(Vec3.f_82478_);
            m.m_146884_(next);
            m.f_19789_ = 0;
            if (m.f_19797_ % 5 == 0) ((ServerLevel) m.m_9236_()).m_8767_(
                    ParticleTypes.f_123783_, m.m_20185_(), m.m_20186_() + .2D,
                    m.m_20189_(), 3, .2D, .1D, .2D, 0);
            // A point counts as reached when the squared distance is under 0.001. Passing the
            // third point ends the route and recovers at once.
            if (next.m_82557_(target) < 1.0E-3D && ++route.index >= route.points.size()) {
                route.returning = true;
                recover(m);
            }
        }
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Mobs that cannot be recovered keep their tag and are handled by loaded once they tick
        // again.
        for (Mob m : List.copyOf(ACTIVE.keySet())) recover(m);
        ACTIVE.clear();
    }
}
