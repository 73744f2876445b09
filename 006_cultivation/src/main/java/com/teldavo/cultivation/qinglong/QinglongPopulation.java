/*
 * Places a rare floating Qinglong near players and checks every condition that a single placement
 * attempt must meet. On the server level tick, a heavily gated roll picks one player and a random
 * point around them, then hands off to tryPass. tryPass checks chunk residency, witness distance,
 * volcanic areas, sky access and secret-world event rules. It then derives a flight height from
 * floor and ceiling, rejects crowded or colliding spots, and builds a birth tag from the site's
 * grade or from the Lingjie roll. Finally it finalizes, launches and adds the entity.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.manifestation.ManifestationData;
import com.teldavo.cultivation.manifestation.ManifestationEvents;
import com.teldavo.cultivation.manifestation.SecretGeometry;
import com.teldavo.cultivation.manifestation.SecretGrade;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjiePopulation;
import com.teldavo.cultivation.worldgen.lingjie.LingjieVolcanicRules;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Occasionally places a rare Qinglong near a player in already-resident chunks. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QinglongPopulation {
    private QinglongPopulation() {}

    /**
     * The overworld key is compared by identity; the Lingjie and secret-world keys are compared
     * with equals.
     */
    public static boolean allowed(ResourceKey<Level> dim) {
        return dim == Level.OVERWORLD || dim.equals(ModDimensions.LINGJIE) || dim.equals(ManifestationContent.WORLD);
    }

    /** Spawn data carrying the rolled realm, stage and tribulation count. */
    private static CompoundTag birth(Realm realm, SubStage stage, int tribulations) {
        // Enum ordinals are stored, so reordering the Realm or SubStage constants changes what
        // existing tags decode to.
        CompoundTag birth = new CompoundTag();
        birth.putInt("QinglongBirthRealm", realm.ordinal());
        birth.putInt("QinglongBirthStage", stage.ordinal());
        birth.putInt("QinglongBirthTribulations", tribulations);
        return birth;
    }

    /**
     * Returns the first Y above the cavern floor in the secret world, and Integer.MIN_VALUE as a
     * sentinel for a column that is not a cavern; tryPass rejects that sentinel before doing any
     * arithmetic with it. Elsewhere it uses the heightmap, which ignores leaves.
     */
    static int floor(ServerLevel level, BlockPos at) {
        if (level.dimension().equals(ManifestationContent.WORLD)) {
            SecretGeometry.Column column = SecretGeometry.column(level.getSeed(), at.getX(), at.getZ());
            // Only a cavern column has a usable floor in the secret world.
            return column.cavern() ? column.floor() + 1 : Integer.MIN_VALUE;
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
    }

    /**
     * In the secret world this is the column's cavern ceiling; everywhere else it is the build
     * limit.
     */
    static int ceiling(ServerLevel level, BlockPos at) {
        return level.dimension().equals(ManifestationContent.WORLD)
                ? SecretGeometry.column(level.getSeed(), at.getX(), at.getZ()).ceiling() : level.getMaxBuildHeight();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Attempts happen only at multiples of 400 game ticks, and then pass a 1-in-75 roll, so on
        // average one attempt runs per 30,000 ticks per allowed dimension while mob spawning is
        // on.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !allowed(level.dimension())
                || level.getGameTime() % 400L != 0L || level.players().isEmpty()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)
                || level.getRandom().nextInt(75) != 0) return;
        // The player index rotates with the pass count: at game time 8000 the pass count is 20, so
        // with 3 players player index 2 is chosen.
        ServerPlayer player = level.players().get(Math.floorMod(level.getGameTime() / 400L, level.players().size()));
        if (player.isSpectator()) return;
        // A random point on an annulus around the player.
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        // The distance is 66 to 108 blocks. The casts truncate the offsets toward zero, and the Y
        // offset is 0 because tryPass recomputes the height from the column.
        double distance = 66 + level.random.nextInt(43);
        BlockPos pos = player.blockPosition().offset((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance));
        // The yaw is the angle in degrees plus 12 to 55.
        tryPass(level, player, pos, (float) (Math.toDegrees(angle) + 12.0 + level.random.nextInt(44)));
    }

    /** Creates one floating dragon passing the witness, or returns null when any condition fails. */
    public static QinglongEntity tryPass(ServerLevel level, ServerPlayer nearby, BlockPos column, float yaw) {
        // The 5 is passed through as the residency halo size. Direct callers bypass the tick
        // gating, so every condition is checked again here.
        if (!allowed(level.dimension()) || nearby.level() != level || !ChunkResidency.isHaloResident(level, column, 5)) return null;

        double witness = nearby.position().subtract(Vec3.atCenterOf(column)).horizontalDistance();
        // Only the horizontal distance counts, and it must lie within 48 to 128 blocks; the 66 to
        // 108 annulus from tick falls inside this window.
        if (witness < 48 || witness > 128 || LingjieVolcanicRules.contains(level, column)) return null;
        // Outside the secret world the witness must stand under open sky.
        if (!level.dimension().equals(ManifestationContent.WORLD)
                && !level.canSeeSky(nearby.blockPosition().above())) return null;
        // This stays null outside the secret world. It later selects the STRUCTURE rather than the
        // NATURAL spawn type, and the grade-based birth roll.
        SecretGrade secret = null;
        if (level.dimension().equals(ManifestationContent.WORLD)) {
            SecretGeometry.Cell cell = SecretGeometry.at(level.getSeed(), column.getX(), column.getZ());
            ManifestationData map = ManifestationData.get(level.getServer());
            ManifestationData.Event event = map.at(cell.slot());
            // The cell's event must exist, be open at the current time and not be corrupted. The
            // witness must also stand in the same cell slot, so a dragon never appears across a
            // cell boundary.
            if (event == null || !event.open(ManifestationEvents.now(level.getServer()))
                    || cell.grade() == SecretGrade.CORRUPTED) return null;
            SecretGeometry.Cell host = SecretGeometry.at(level.getSeed(), nearby.getBlockX(), nearby.getBlockZ());
            if (host.slot() != cell.slot()) return null;
            secret = cell.grade();
        }
        int floor = floor(level, column);
        int caveCeiling = ceiling(level, column);
        // At least 31 blocks of headroom are required between floor and ceiling.
        if (floor == Integer.MIN_VALUE || caveCeiling - floor < 31) return null;
        // Example: with floor 64 and the witness at Y 70, max(101, 89) is 101, plus 0 to 23, gives
        // 101 to 124. In a cavern with floor 20 and ceiling 60 the value is at least 57, so the
        // cap below clamps it to 52.
        int standardFlight = Math.max(floor + 37, nearby.getBlockY() + 19) + level.random.nextInt(24);
        int y = Math.min(caveCeiling - 8, standardFlight);
        BlockPos at = new BlockPos(column.getX(), y, column.getZ());
        Vec3 feet = Vec3.atCenterOf(at);
        if (!level.getWorldBorder().isWithinBounds(at) || level.getNearestPlayer(feet.x, feet.y, feet.z, 40.0, false) != null) return null;
        // Any live Qinglong within 165 blocks blocks this spawn.
        if (!level.getEntitiesOfClass(QinglongEntity.class, new AABB(at).inflate(165.0), d -> d.isAlive()).isEmpty()) return null;
        QinglongEntity dragon = ModEntities.QINGLONG.get().create(level);
        if (dragon == null) return null;
        dragon.moveTo(feet.x, feet.y, feet.z, yaw, 0.0F);
        // The entity was created but not yet added, so it is discarded before returning.
        if (!level.noCollision(dragon, dragon.getBoundingBox().inflate(0.8))) {
            dragon.discard();
            return null;
        }
        // A secret site rolls from its grade; Lingjie uses its own distribution.
        CompoundTag birth = null;
        // In the overworld the tag stays null, so finalizeSpawn receives no rolled realm.
        if (secret != null) {
            SecretGrade.Population population = secret.population(level.random);
            birth = birth(population.realm(), population.stage(), population.tribulations());
        } else if (level.dimension().equals(ModDimensions.LINGJIE)) {
            LingjiePopulation.Population population = LingjiePopulation.roll(level.random);
            birth = birth(population.realm(), population.stage(), population.tribulations());
        }
        dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(at), secret == null ? MobSpawnType.NATURAL : MobSpawnType.STRUCTURE, null, birth);
        // Body and head yaw are set before the push, because getLookAngle follows the head yaw and
        // the 0.3 launch must match the facing.
        dragon.setNoGravity(true);
        dragon.yBodyRot = yaw;
        dragon.setYHeadRot(yaw);
        dragon.setDeltaMovement(dragon.getLookAngle().scale(0.3));
        // Returns null if the level refuses the entity.
        return level.addFreshEntity(dragon) ? dragon : null;
    }
}
