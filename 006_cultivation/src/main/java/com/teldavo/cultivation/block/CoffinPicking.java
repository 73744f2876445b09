/*
 * Works out which loaded jiangshi coffin the player is looking at by casting the view ray, up to
 * block reach, against three targets. These are the lid's animated box, the collision shapes of
 * the coffin's blocks, and an inner box once the coffin is open. The candidate with the smallest
 * squared distance wins, unless another block blocks the line to it. The lid's pose comes from an
 * animation track that is read from a bundled JSON resource once, when the class loads.
 */
package com.teldavo.cultivation.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CoffinPicking {
    /**
     * The distance is squared distance from the eye, which is what near compares.
     */
    public record Hit(JiangshiCoffinBlockEntity coffin, boolean lid, Vec3 position, double distance) {}
    /**
     * This is loaded during class initialisation, so a missing or unreadable resource makes the
     * class fail to initialise.
     */
    private static final JsonObject TRACK = load();

    private static JsonObject load() {
        try (InputStream in = CoffinPicking.class.getResourceAsStream(
                "/assets/teldavo_cultivation/native_animations/jiangshi/jiangshi_coffin.json")) {
            return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("open").getAsJsonObject("bones").getAsJsonObject("lid");
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    /**
     * Interpolates linearly between keyframes whose keys are times in seconds, walked in the
     * JSON's order. Before the first key it returns the first value, and after the last key it
     * returns the last. For example, keys 0 and 1 holding 0 and 10 give 2.5 at 0.25 seconds.
     */
    private static float[] sample(String key, float seconds) {
        Set<Map.Entry<String, JsonElement>> entries = TRACK.getAsJsonObject(key).entrySet();
        float last = 0;
        float[] previous = null;
        for (Map.Entry<String, JsonElement> entry : entries) {
            float at = Float.parseFloat(entry.getKey());
            JsonArray values = entry.getValue().getAsJsonArray();
            float[] current = {values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat()};
            if (seconds <= at) {
                if (previous == null) return current;
                float mix = (seconds - last) / (at - last);
                for (int i = 0; i < 3; i++) current[i] = previous[i] + mix * (current[i] - previous[i]);
                return current;
            }
            last = at; previous = current;
        }
        return previous;
    }

    /**
     * Lid ticks are converted to seconds at 20 ticks per second. The matrix places the block
     * centre, turns by the facing, applies the model's flips about height 1.5, then applies the
     * sampled offset (in sixteenths of a block) and the X tilt.
     */
    public static Matrix4f lidMatrix(JiangshiCoffinBlockEntity coffin, float partial) {
        float seconds = coffin.lidTicks(partial) / 20f;
        float yaw = 180 - coffin.m_58900_().m_61143_(JiangshiCoffinBlock.FACING).m_122435_();
        float[] position = sample("position", seconds), rotation = sample("rotation", seconds);
        return new Matrix4f().translate(.5f, 0, .5f).rotateY((float) Math.toRadians(yaw))
                .scale(-1, -1, 1).translate(0, -1.5f, 0).rotateY((float) Math.PI).translate(0, 1.5f, 0)
                .translate(position[0] / 16f, (-17 - position[1]) / 16f, position[2] / 16f)
                .rotateX((float) Math.toRadians(rotation[0]));
    }

    private static Vec3 transform(Matrix4f matrix, Vec3 point) {
        Vector3f value = matrix.transformPosition(new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_));
        return new Vec3(value.x, value.y, value.z);
    }

    public static Optional<Hit> pick(Player player, float partial) {
        Vec3 eye = player.m_20299_(partial);
        double reach = player.m_21133_(ForgeMod.BLOCK_REACH.get());
        Vec3 end = eye.m_82549_(player.m_20252_(partial).m_82490_(reach));
        Hit best = null;
        for (JiangshiCoffinBlockEntity coffin : JiangshiCoffinBlockEntity.loaded(player.m_9236_())) {
            // Squared distance 144 means coffins more than 12 blocks away are skipped.
            if (coffin.m_58901_() || coffin.position().m_82557_(eye) > 144) continue;
            Vec3 base = Vec3.m_82528_(coffin.m_58899_());
            // The ray is moved into lid space by the inverse matrix, so a fixed axis-aligned box
            // can stand in for the rotated lid. The hit is then mapped back to world space.
            Matrix4f matrix = lidMatrix(coffin, partial), inverse = new Matrix4f(matrix).invert();
            Optional<Vec3> lid = new AABB(-0.75, -0.239, -1.532, 0.75, 0.007, 1.532)
                    .m_82371_(transform(inverse, eye.m_82546_(base)), transform(inverse, end.m_82546_(base)));
            if (lid.isPresent()) best = near(player, coffin, true, eye, transform(matrix, lid.get()).m_82549_(base), best);
            // Indices 0 to 14 cover lateral offsets -1 to 1 and depth offsets -2 to 2, a 3 by 5
            // footprint. Only blocks whose master is this coffin count.
            for (int i = 0; i < 15; i++) {
                BlockPos position = JiangshiCoffinBlock.offset(coffin.m_58899_(),
                        coffin.m_58900_().m_61143_(JiangshiCoffinBlock.FACING), i % 3 - 1, i / 3 - 2);
                if (!player.m_9236_().m_46805_(position)) continue;
                BlockState state = player.m_9236_().m_8055_(position);
                if (!(state.m_60734_() instanceof JiangshiCoffinBlock)
                        || !JiangshiCoffinBlock.master(position, state).equals(coffin.m_58899_())) continue;
                BlockHitResult hit = state.m_60808_(player.m_9236_(), position).m_83220_(eye, end, position);
                if (hit != null) best = near(player, coffin, false, eye, hit.m_82450_(), best);
            }
            // The inner box becomes pickable only once the lid has run for at least 40 ticks and a
            // token is set.
            if (coffin.open && coffin.lidTicks(partial) >= 40 && coffin.token != null) {
                float yaw = (float) Math.toRadians(180 - coffin.m_58900_().m_61143_(JiangshiCoffinBlock.FACING).m_122435_());
                Matrix4f body = new Matrix4f().translate(.5f, 0, .5f).rotateY(yaw), bodyInverse = new Matrix4f(body).invert();
                Optional<Vec3> hit = new AABB(-.55, .25, -1.25, .55, .98, 1.25)
                        .m_82371_(transform(bodyInverse, eye.m_82546_(base)), transform(bodyInverse, end.m_82546_(base)));
                if (hit.isPresent()) best = near(player, coffin, false, eye, transform(body, hit.get()).m_82549_(base), best);
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Ties keep the earlier hit. A new candidate is dropped if a world ray hits some block, other
     * than one belonging to this same coffin, more than 0.015 (in squared distance) closer than
     * the point.
     */
    private static Hit near(Player player, JiangshiCoffinBlockEntity coffin, boolean lid, Vec3 eye, Vec3 point, Hit previous) {
        double distance = eye.m_82557_(point);
        if (previous != null && previous.distance <= distance) return previous;
        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.m_6662_() != HitResult.Type.MISS && wall.m_82450_().m_82557_(eye) + .015 < distance
                && JiangshiCoffinBlock.entity(player.m_9236_(), wall.m_82425_()) != coffin) return previous;
        return new Hit(coffin, lid, point, distance);
    }
}
