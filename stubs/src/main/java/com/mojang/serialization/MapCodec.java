// Stand-in for Mojang DataFixerUpper's MapCodec: reads a value from the fields of a map value (a named field, or a whole record).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads the value from the map. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** forGetter: this field as one part of a record codec, read back from the record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** codec: a codec reading the whole value from a map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.decode(ops, input);
            }
        };
    }
}
