// Stand-in for Forge's PacketDistributor: who a server-sent message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("player");
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("all");
    /** Every player within a radius of a point in one dimension. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("near");
    /** Every player in one dimension. */
    public static final PacketDistributor<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> DIMENSION =
            new PacketDistributor<>("dimension");
    /** Every player tracking an entity. */
    public static final PacketDistributor<net.minecraft.world.entity.Entity> TRACKING_ENTITY = new PacketDistributor<>("tracking_entity");
    /** Every player tracking an entity, and the entity itself when it is a player. */
    public static final PacketDistributor<net.minecraft.world.entity.Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>("tracking_entity_and_self");

    /** A point, a radius around it and a dimension: the target of {@link #NEAR}. */
    public static final class TargetPoint {
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;

        public TargetPoint(double x, double y, double z, double r2,
                           net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }
    }

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    public String name() {
        return name;
    }

    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;

        PacketTarget(PacketDistributor<?> distributor, Object argument) {
            this.distributor = distributor;
            this.argument = argument;
        }

        public PacketDistributor<?> distributor() {
            return distributor;
        }

        public Object argument() {
            return argument;
        }
    }
}
