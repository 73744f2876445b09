// Stand-in for Mojang DataFixerUpper's Codec: describes how a value is (de)serialized; only its identity is used here.
package com.mojang.serialization;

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
}
