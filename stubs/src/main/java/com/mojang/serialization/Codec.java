// Stand-in for Mojang DataFixerUpper's Codec: describes how a value is (de)serialized; only its identity is used here.
package com.mojang.serialization;

import java.util.List;
import java.util.ArrayList;

public interface Codec<A> {
    /** A codec for a value with no data of its own: always gives that value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value);
            }

            @Override
            public String toString() {
                return "UnitCodec[" + value + "]";
            }
        };
    }

    /** A codec for a value with no data of its own, made when asked. */
    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }

            @Override
            public String toString() {
                return "UnitCodec[" + value.get() + "]";
            }
        };
    }

    /** Decodes a value; a codec that cannot read says so. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return DataResult.error("No decoder for " + this);
    }

    /** fieldOf: this codec read from the named field of a map value */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                java.util.Optional<T> field = ops.get(input, name);
                return field.isPresent() ? self.parse(ops, field.get()) : DataResult.error("No key " + name + " in " + input);
            }
        };
    }

    /** optionalFieldOf: the named field when present (and readable), else empty */
    default MapCodec<java.util.Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<java.util.Optional<A>> decode(DynamicOps<T> ops, T input) {
                java.util.Optional<T> field = ops.get(input, name);
                if (field.isEmpty()) {
                    return DataResult.success(java.util.Optional.empty());
                }
                DataResult<A> value = self.parse(ops, field.get());
                return value.result().isPresent() ? DataResult.success(value.result()) : DataResult.error(value.message());
            }
        };
    }

    /** optionalFieldOf: the named field, or the default when it is absent */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                java.util.Optional<T> field = ops.get(input, name);
                return field.isEmpty() ? DataResult.success(defaultValue) : self.parse(ops, field.get());
            }
        };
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

    /** INT: a whole number */
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(n -> DataResult.success(n.intValue()))
                    .orElseGet(() -> DataResult.error("Not a number: " + input));
        }
    };

    /** LONG: a long number */
    Codec<Long> LONG = new Codec<>() {
        @Override
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(n -> DataResult.success(n.longValue()))
                    .orElseGet(() -> DataResult.error("Not a number: " + input));
        }
    };

    /** BOOL: true or false */
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(DataResult::success)
                    .orElseGet(() -> DataResult.error("Not a boolean: " + input));
        }
    };

    /** STRING: a text value */
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getString(input).map(DataResult::success)
                    .orElseGet(() -> DataResult.error("Not a string: " + input));
        }
    };

    /** intRange: a whole number from min to max (both included); others fail to decode */
    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return INT.parse(ops, input).flatMap(v -> v >= min && v <= max ? DataResult.success(v)
                        : DataResult.error("Value " + v + " outside of range [" + min + ":" + max + "]"));
            }
        };
    }

    /** encodeStart: writes the value in the ops' format (a codec that cannot write says so) */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.error("No encoder for " + this);
    }
}
