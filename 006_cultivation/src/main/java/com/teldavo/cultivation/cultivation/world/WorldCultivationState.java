/*
 * Holds one body's cultivation bookkeeping: a weak link to its owner, a carried remainder of
 * fractional gain, and the lifespan years spent. Instance methods need bind first, since gain and
 * mayAdvance look up the owner's dimension; save and load persist only the remainder and the spent
 * lifespan. The static npc methods keep the same two values in an entity's persistent data under
 * KEY, so NPCs need no state object. Both paths hand gains to WorldRealmRules.gain, keeping the
 * remainder it returns.
 */
package com.teldavo.cultivation.cultivation.world;

import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.lang.ref.WeakReference;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Non-persistent ownership plus serialized fractional gain and spent lifespan for one cultivating body. */
public final class WorldCultivationState
{
    public static final String KEY = "WorldCultivation277";

    /**
     * Weak so the state never keeps an entity alive; until bind, world() is null and serverBound()
     * is false, so gain passes requests through unchanged.
     */
    private WeakReference<LivingEntity> owner = new WeakReference<>(null);
    private int remainder;
    private double lifespanSpent;

    public void bind(LivingEntity entity)
    {
        if (this.owner.get() != entity)
            this.owner = new WeakReference<>(entity);
    }

    public LivingEntity owner()
    {
        return this.owner.get();
    }

    public ResourceKey<Level> world()
    {
        LivingEntity entity = this.owner.get();
        return entity == null ? null : entity.m_9236_().m_46472_();
    }

    public boolean serverBound()
    {
        LivingEntity entity = this.owner.get();
        return entity != null && !entity.m_9236_().f_46443_;
    }

    public long gain(Realm realm, long previous, long requested)
    {
        // Requests that do not increase, or any request while unbound or on the client, pass
        // through untouched; otherwise only the increase is scaled, e.g. previous 100 and
        // requested 130 hand over 30, and the result is 100 plus the whole part returned.
        if (requested <= previous || !serverBound())
            return requested;
        WorldRealmRules.Gain result = WorldRealmRules.gain(world(), realm, requested - previous, this.remainder);
        this.remainder = result.remainder();
        return previous + result.whole();
    }

    public boolean mayAdvance(Realm realm, SubStage stage)
    {
        CultivationProgressionRules.BreakthroughStep step = CultivationProgressionRules.nextAfterSuccess(realm, stage);
        return WorldRealmRules.mayAdvance(world(), realm, stage, step.realm(), step.subStage());
    }

    public int remainder()
    {
        return this.remainder;
    }

    public double lifespanSpent()
    {
        return this.lifespanSpent;
    }

    public int remainingCap(long base)
    {
        return remainingCap(base, this.lifespanSpent);
    }

    public static int remainingCap(long base, double spent)
    {
        // Base is floored at 1 and spent lifespan counts in whole years: base 100 with 30.7 spent
        // gives 70, base 0 with nothing spent gives 1, and spending past the base clamps to 0.
        long remaining = Math.max(1L, base) - (long) Math.floor(sanitizeSpent(spent));
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    public static double sanitizeSpent(double value)
    {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(Integer.MAX_VALUE, value)) : 0.0D;
    }

    public static double npcSpent(LivingEntity actor)
    {
        // A body that was never charged has no KEY compound, so this reads an empty one and yields
        // 0 years.
        return sanitizeSpent(actor.getPersistentData().m_128469_(KEY).m_128459_("LifespanSpent"));
    }

    public static void npcSpend(LivingEntity actor, double years)
    {
        if (!Double.isFinite(years) || years <= 0.0D)
            return;
        CompoundTag tag = actor.getPersistentData().m_128469_(KEY);
        tag.m_128347_("LifespanSpent", sanitizeSpent(npcSpent(actor) + years));
        // Needed because the compound read above is a fresh, detached tag when KEY was absent.
        actor.getPersistentData().m_128365_(KEY, tag);
    }

    public void spendLifespan(double years)
    {
        if (Double.isFinite(years) && years > 0.0D)
            this.lifespanSpent = Math.min(Integer.MAX_VALUE, this.lifespanSpent + years);
    }

    /**
     * The owner link is not copied, so the target keeps its own binding.
     */
    public void copyFrom(WorldCultivationState other)
    {
        this.remainder = other.remainder;
        this.lifespanSpent = other.lifespanSpent;
    }

    public CompoundTag save()
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Remainder", this.remainder);
        tag.m_128347_("LifespanSpent", this.lifespanSpent);
        return tag;
    }

    public void load(CompoundTag tag)
    {
        // floorMod keeps the loaded remainder in 0..99: 250 loads as 50 and -5 loads as 95; spent
        // lifespan gets the same clamping as sanitizeSpent.
        this.remainder = Math.floorMod(tag.m_128451_("Remainder"), 100);
        double spent = tag.m_128459_("LifespanSpent");
        this.lifespanSpent = Double.isFinite(spent) ? Math.max(0.0D, Math.min(Integer.MAX_VALUE, spent)) : 0.0D;
    }

    public static long npcGain(LivingEntity actor, Realm realm, long previous, long requested)
    {
        if (actor.m_9236_().f_46443_ || requested <= previous)
            return requested;
        CompoundTag state = actor.getPersistentData().m_128469_(KEY);
        WorldRealmRules.Gain result = WorldRealmRules.gain(actor.m_9236_().m_46472_(), realm,
                requested - previous, state.m_128451_("Remainder"));
        // Persistent data is written only when the remainder actually changed.
        if (result.remainder() != state.m_128451_("Remainder"))
        {
            state.m_128405_("Remainder", result.remainder());
            actor.getPersistentData().m_128365_(KEY, state);
        }
        return previous + result.whole();
    }

    public static boolean npcMayAdvance(LivingEntity actor, Realm realm, SubStage stage)
    {
        CultivationProgressionRules.BreakthroughStep step = CultivationProgressionRules.nextAfterSuccess(realm, stage);
        return WorldRealmRules.mayAdvance(actor.m_9236_().m_46472_(), realm, stage, step.realm(), step.subStage());
    }
}
