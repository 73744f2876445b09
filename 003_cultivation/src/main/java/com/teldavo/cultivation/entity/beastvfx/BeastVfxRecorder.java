/*
 * A BeastSpellVfx.Sink that records each call it receives and then forwards the call unchanged to
 * a delegate, which defaults to BeastSpellVfx.levelSink(). Every call adds one entry to steps,
 * programs and origins, but only broadcast also adds to directions. The first three lists
 * therefore line up by index while directions does not. clear() empties all four lists between
 * runs.
 */
package com.teldavo.cultivation.entity.beastvfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BeastVfxRecorder implements BeastSpellVfx.Sink {
    private final BeastSpellVfx.Sink delegate;
    private final List<String> steps = new ArrayList<>();
    private final List<Vec3> origins = new ArrayList<>();
    private final List<Vec3> directions = new ArrayList<>();
    private final List<BeastSpellVfx.Program> programs = new ArrayList<>();

    public BeastVfxRecorder() {
        this(BeastSpellVfx.levelSink());
    }

    public BeastVfxRecorder(@Nullable BeastSpellVfx.Sink delegate) {
        // A null delegate falls back to the same level sink that the no-argument constructor uses.
        this.delegate = delegate == null ? BeastSpellVfx.levelSink() : delegate;
    }

    public List<String> steps() {
        // List.copyOf returns an unmodifiable snapshot, so later calls don't change a list already
        // handed out.
        return List.copyOf(steps);
    }

    public List<Vec3> origins() {
        return List.copyOf(origins);
    }

    public List<Vec3> directions() {
        return List.copyOf(directions);
    }

    public List<BeastSpellVfx.Program> programs() {
        return List.copyOf(programs);
    }

    public void clear() {
        steps.clear();
        origins.clear();
        directions.clear();
        programs.clear();
    }

    @Override
    public void puff(BeastSpellVfx.Program program, BeastSpellVfx.Puff step, ServerLevel level,
            LivingEntity caster, LivingEntity body, Vec3 origin) {
        // puff and ring record variant 0. Each call is recorded before it is forwarded, so it
        // stays logged even if the delegate throws.
        record(program, step, origin, 0);
        delegate.puff(program, step, level, caster, body, origin);
    }

    @Override
    public void ring(BeastSpellVfx.Program program, BeastSpellVfx.Ring step, ServerLevel level,
            LivingEntity caster, LivingEntity body, Vec3 origin, double phase) {
        record(program, step, origin, 0);
        delegate.ring(program, step, level, caster, body, origin, phase);
    }

    @Override
    public void note(BeastSpellVfx.Program program, BeastSpellVfx.Note step, ServerLevel level,
            LivingEntity caster, Vec3 origin, int variant) {
        record(program, step, origin, variant);
        delegate.note(program, step, level, caster, origin, variant);
    }

    @Override
    public void broadcast(BeastSpellVfx.Program program, ServerLevel level, LivingEntity caster,
            Vec3 origin, Vec3 direction, float scalar, int variant) {
        // Broadcast entries use the fixed form "name|broadcast" instead of BeastSpellVfx.describe.
        steps.add(program.name() + "|broadcast");
        programs.add(program);
        origins.add(origin);
        directions.add(direction);
        delegate.broadcast(program, level, caster, origin, direction, scalar, variant);
    }

    private void record(BeastSpellVfx.Program program, BeastSpellVfx.Step step, Vec3 origin,
            int variant) {
        steps.add(BeastSpellVfx.describe(program, step, variant));
        programs.add(program);
        origins.add(origin);
    }
}
