// Stand-in for Minecraft's ExtraCodecs: codec helpers that check each decoded value.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /** validate(MapCodec): every decoded value goes through the check, whose error fails the decode */
    public static <A> MapCodec<A> m_285994_(MapCodec<A> codec, Function<A, DataResult<A>> check) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).flatMap(check);
            }
        };
    }

    /** validate(Codec): every decoded value goes through the check, whose error fails the decode */
    public static <A> Codec<A> m_264370_(Codec<A> codec, Function<A, DataResult<A>> check) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(check);
            }
        };
    }
}
