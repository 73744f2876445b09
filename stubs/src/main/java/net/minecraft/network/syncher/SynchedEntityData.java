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

        /**
         * write: the field id (a byte), then the value. The stand-in has no serializer registry, so
         * the value goes as serializer 0 and its text; read (m_252860_) refuses it.
         */
        public void m_252897_(FriendlyByteBuf buffer) {
            buffer.writeByte(id);
            buffer.m_130130_(0);
            buffer.m_130070_(String.valueOf(value));
        }

        /** read(buffer, id): the serializer id, then the value in that serializer's format */
        public static DataValue<?> m_252860_(FriendlyByteBuf buffer, int id) {
            int serializer = buffer.m_130242_();
            throw new DecoderException("Unknown serializer type " + serializer);
        }
    }

    // Ids handed out by defineId; unique over all entity classes, so subclasses never collide.
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    // Defined fields of this entity by id, with their current value.
    private final Map<Integer, Object> items = new HashMap<>();
    private final java.util.Set<Integer> dirty = new java.util.HashSet<>();

    /** defineId: a new synced field for the entity class */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends net.minecraft.world.entity.Entity> owner,
                                                      EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** define: the field's starting value; a field is defined once */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        }
        items.put(key.m_135015_(), value);
    }

    /** get: the field's value; an undefined field is an error */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!items.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Unknown synced entity data id " + key.m_135015_());
        }
        return (T) items.get(key.m_135015_());
    }

    /** set: stores the value and marks the field changed when it differs */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!items.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Unknown synced entity data id " + key.m_135015_());
        }
        if (!java.util.Objects.equals(items.get(key.m_135015_()), value)) {
            items.put(key.m_135015_(), value);
            dirty.add(key.m_135015_());
        }
    }

    /** isDirty: a field changed since the last packDirty */
    public boolean m_135352_() {
        return !dirty.isEmpty();
    }

    /** defineId (readable name) */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends net.minecraft.world.entity.Entity> owner,
                                                     EntityDataSerializer<T> serializer) {
        return m_135353_(owner, serializer);
    }

    /** define (readable name) */
    public <T> void define(EntityDataAccessor<T> key, T value) {
        m_135372_(key, value);
    }

    /** get (readable name) */
    public <T> T get(EntityDataAccessor<T> key) {
        return m_135370_(key);
    }

    /** set (readable name) */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        m_135381_(key, value);
    }

    /** isDirty (readable name) */
    public boolean isDirty() {
        return m_135352_();
    }

    /** getNonDefaultValues: every defined field with its value (null when none is defined) */
    public List<DataValue<?>> m_252804_() {
        if (items.isEmpty()) {
            return null;
        }
        List<DataValue<?>> out = new java.util.ArrayList<>();
        for (Map.Entry<Integer, Object> entry : items.entrySet()) {
            out.add(new DataValue<>(entry.getKey(), entry.getValue()));
        }
        return out;
    }

    /** packDirty: the changed fields with their values since the last call (null when none changed) */
    public List<DataValue<?>> m_135378_() {
        if (dirty.isEmpty()) {
            return null;
        }
        List<DataValue<?>> out = new java.util.ArrayList<>();
        for (Integer id : dirty) {
            out.add(new DataValue<>(id, items.get(id)));
        }
        dirty.clear();
        return out;
    }
}
