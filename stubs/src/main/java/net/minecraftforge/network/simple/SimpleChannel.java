// Stand-in for Forge's SimpleChannel: a table of message types by id. Sending encodes a message to
// bytes, decodes it again by its id and hands it to the handler of the receiving side, the way one
// process hosting both client and server would.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Integer, Message<?>> byId = new LinkedHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    /** The player whose client sends to the server: the host's one player. */
    public static ServerPlayer localPlayer;
    /**
     * Where a joined client's incoming messages wait: the game hands a client-bound message to the client on its next
     * tick, not inside the send. Null while no client is joined, when a client-bound message is handled at once.
     */
    public static java.util.function.Consumer<Runnable> clientQueue;

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
                         Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byId.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException("Message " + type.getName() + " or id " + index + " already registered on " + name);
        }
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byId.put(index, message);
        byType.put(type, message);
    }

    /** Whether a peer that reports this version is accepted (by the client's and the server's test). */
    public boolean accepts(String peerVersion) {
        return clientAccepts.test(peerVersion) && serverAccepts.test(peerVersion);
    }

    public String version() {
        return version.get();
    }

    public List<Class<?>> messageTypes() {
        List<Class<?>> out = new ArrayList<>();
        byId.values().forEach(m -> out.add(m.type()));
        return out;
    }

    public ResourceLocation name() {
        return name;
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (FMLEnvironment.dist == Dist.CLIENT && clientQueue != null) {
            // The message is written as it is sent and read on the client's next tick.
            M decoded = roundTrip(message);
            clientQueue.accept(() -> handle(message.getClass(), decoded, NetworkDirection.PLAY_TO_CLIENT, null));
        } else if (FMLEnvironment.dist == Dist.CLIENT) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        } else {
            roundTrip(message);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> M roundTrip(M message) {
        Message<M> entry = (Message<M>) byType.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(entry.id());
        entry.encoder().accept(message, buf);
        Message<M> read = (Message<M>) byId.get(buf.m_130242_());
        M decoded = read.decoder().apply(buf);
        buf.release();
        return decoded;
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        handle(message.getClass(), roundTrip(message), direction, sender);
    }

    /** Hands a read message to its handler on the receiving side (a message registered for the other way is dropped). */
    @SuppressWarnings("unchecked")
    private <M> void handle(Class<?> type, M decoded, NetworkDirection direction, ServerPlayer sender) {
        Message<M> entry = (Message<M>) byType.get(type);
        if (entry.direction().isPresent() && entry.direction().get() != direction) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        entry.handler().accept(decoded, () -> context);
    }

    /**
     * toVanillaPacket: the message framed as the game sends it (its id as a var-int, then its
     * encoded fields) in a custom payload packet under the channel's name. The stand-in frames
     * client-bound messages only.
     */
    @SuppressWarnings("unchecked")
    public <M> net.minecraft.network.protocol.Packet<?> toVanillaPacket(M message, NetworkDirection direction) {
        Message<M> entry = (Message<M>) byType.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        if (direction != NetworkDirection.PLAY_TO_CLIENT && direction != NetworkDirection.LOGIN_TO_CLIENT) {
            throw new IllegalArgumentException("Only client-bound messages are framed by the stand-in channel: " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(entry.id());
        entry.encoder().accept(message, buf);
        return new net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket(name, buf);
    }
}
