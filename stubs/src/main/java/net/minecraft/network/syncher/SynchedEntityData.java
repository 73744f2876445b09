// Stand-in for Minecraft's SynchedEntityData: an entity's synced fields by id. No data serializers are registered here, so reading a synced value off the wire fails.
package net.minecraft.network.syncher;

import io.netty.handler.codec.DecoderException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;

public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new HashMap<>();

    /** assignValues: takes values received from the server */
    public void m_135356_(List<DataValue<?>> incoming) {
        for (DataValue<?> value : incoming) {
            values.put(value.id(), value);
        }
    }

    /** One synced field: its id and value. */
    public static final class DataValue<T> {
        private final int id;
        private final T value;

        private DataValue(int id, T value) {
            this.id = id;
            this.value = value;
        }

        int id() {
            return id;
        }

        /** read(buffer, id): the serializer id, then the value in that serializer's format */
        public static DataValue<?> m_252860_(FriendlyByteBuf buffer, int id) {
            int serializer = buffer.m_130242_();
            throw new DecoderException("Unknown serializer type " + serializer);
        }
    }
}
