// Stand-in for Forge's PacketDistributor: who a server-sent message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("player");
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("all");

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
