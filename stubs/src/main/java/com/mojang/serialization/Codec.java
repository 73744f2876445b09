// Stand-in for Mojang DataFixerUpper's Codec: describes how a value is (de)serialized; only its identity is used here.
package com.mojang.serialization;

import java.util.List;
import java.util.ArrayList;

public interface Codec<A> {
    /** A codec for a value with no data of its own: always gives that value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public String toString() {
                return "UnitCodec[" + value + "]";
            }
        };
    }

    /** Decodes a value; a codec that cannot read says so. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return DataResult.error("No decoder for " + this);
    }

    /** A codec for lists of this codec's values. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                List<T> items = ops.getList(input).orElse(null);
                if (items == null) {
                    return DataResult.error("Not a list: " + input);
                }
                List<A> out = new ArrayList<>();
                for (T item : items) {
                    DataResult<A> one = element.parse(ops, item);
                    if (one.result().isEmpty()) {
                        return DataResult.error("Bad list element: " + item);
                    }
                    out.add(one.result().get());
                }
                return DataResult.success(out);
            }
        };
    }
}
