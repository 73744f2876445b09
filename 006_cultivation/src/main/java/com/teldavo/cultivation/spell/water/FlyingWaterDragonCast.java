/*
 * Runs one Water Dragon spell on the server and pushes its state out through the send callback.
 * The constructor builds the world adapter and the spell, then publishes a first snapshot. tick
 * advances the spell and publishes on even spell ticks and on the tick the spell ends. cancel, or
 * loss of the caster, ends the spell with one final snapshot.
 */
package com.teldavo.cultivation.spell.water;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server owner for one flying Water Dragon instance. */
public final class FlyingWaterDragonCast {
    public final FlyingWaterDragonSpell spell;
    private final FlyingWaterDragonServerAdapter world;
    private final LivingEntity caster;
    private final ServerLevel level;
    private final Vec3 anchor;
    private final Consumer<FlyingWaterDragonSnapshot> send;

    public FlyingWaterDragonCast(ServerLevel level, LivingEntity caster, Vec3 anchor, Vec3 forward,
                                 FlyingWaterDragonSpell.V[] origins, long sequence, double damage,
                                 Predicate<LivingEntity> eligible,
                                 FlyingWaterDragonServerAdapter.ContactDamage combat,
                                 Consumer<FlyingWaterDragonSnapshot> send) {
        this.level = level; this.caster = caster; this.anchor = anchor; this.send = send;
        this.world = new FlyingWaterDragonServerAdapter(level, caster, anchor, forward, eligible, combat);
        this.spell = new FlyingWaterDragonSpell(sequence, origins, damage);
        publish();
    }

    public void tick() {
        if (spell.ended) return;
        // A caster that dies, is removed or changes level cancels the spell, and the cancel still
        // publishes the ended state.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != level) { cancel(); return; }
        spell.step(world);
        if ((spell.tick & 1) == 0 || spell.ended) publish();
    }

    public FlyingWaterDragonSnapshot snapshot() {
        return new FlyingWaterDragonSnapshot(spell.sequence, level.getGameTime(), spell.tick, anchor, world.orient(spell.controls()), spell.ended);
    }
    /**
     * Resends the current state without stepping; an ended spell sends nothing more.
     */
    public void refresh() { if (!spell.ended) publish(); }
    private void publish() { send.accept(snapshot()); }
    public void cancel() {
        if (spell.ended) return;
        spell.cancel(); publish();
    }
}
