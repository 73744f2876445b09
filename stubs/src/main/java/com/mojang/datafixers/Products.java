// Stand-in for Mojang DataFixerUpper's Products: the grouped fields of a record codec, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Products {

    /** 1 grouped field. */
    final class P1<O, T1> {
        private final RecordCodecBuilder<O, T1> t1;

        public P1(RecordCodecBuilder<O, T1> t1) {
            this.t1 = t1;
        }

        /**
         * The instance argument is ignored here, since the result is built straight from the
         * stored field. DataFixerUpper's apply combines the fields through the instance and
         * returns an App.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // The read stops at the first failing field and keeps only its message.
                    // DataFixerUpper's record codecs decode every field and join all of their
                    // error messages with "; ".
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get()));
                }
            });
        }
    }

    /** 2 grouped fields. */
    final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;

        public P2(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * As in P1.apply, instance is not used.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // A failure in t1 means t2 is never read here. DataFixerUpper still decodes t2
                    // and adds its error to the message.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get()));
                }
            });
        }
    }

    /** 3 grouped fields. */
    final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;

        public P3(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }

        /**
         * instance goes unused, unlike in DataFixerUpper.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // Fields after the first failure are skipped, so the error names only one
                    // field. DataFixerUpper reports the errors of all failing fields.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get()));
                }
            });
        }
    }

    /** 4 grouped fields. */
    final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;

        public P4(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
        }

        /**
         * instance is ignored here too.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // Only the first failing field's message survives here. DataFixerUpper merges
                    // the messages of every failing field.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    var v4 = t4.read(ops, input);
                    if (v4.result().isEmpty()) return com.mojang.serialization.DataResult.error(v4.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get(), v4.result().get()));
                }
            });
        }
    }

    /** 5 grouped fields. */
    final class P5<O, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;

        public P5(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
        }

        /** and: these five fields followed by three more. */
        public <T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<O, T6, T7, T8> more) {
            return new P8<>(t1, t2, t3, t4, t5, more.t1, more.t2, more.t3);
        }

        /**
         * instance is not used, unlike DataFixerUpper's apply, which goes through it.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // The same first-error stop as P1 applies to all five fields here.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    var v4 = t4.read(ops, input);
                    if (v4.result().isEmpty()) return com.mojang.serialization.DataResult.error(v4.message());
                    var v5 = t5.read(ops, input);
                    if (v5.result().isEmpty()) return com.mojang.serialization.DataResult.error(v5.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get(), v4.result().get(), v5.result().get()));
                }
            });
        }
    }

    /** 6 grouped fields. */
    final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;

        public P6(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
        }

        /**
         * instance is ignored, as in the smaller products.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // The first failure ends the read. DataFixerUpper would still decode t2 to t6
                    // and join their errors.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    var v4 = t4.read(ops, input);
                    if (v4.result().isEmpty()) return com.mojang.serialization.DataResult.error(v4.message());
                    var v5 = t5.read(ops, input);
                    if (v5.result().isEmpty()) return com.mojang.serialization.DataResult.error(v5.message());
                    var v6 = t6.read(ops, input);
                    if (v6.result().isEmpty()) return com.mojang.serialization.DataResult.error(v6.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get(), v4.result().get(), v5.result().get(), v6.result().get()));
                }
            });
        }
    }

    /** 7 grouped fields. */
    final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;

        public P7(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
        }

        /**
         * instance plays no part here, unlike in DataFixerUpper.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // A failure stops the read, and the later fields are skipped, as in the other
                    // products.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    var v4 = t4.read(ops, input);
                    if (v4.result().isEmpty()) return com.mojang.serialization.DataResult.error(v4.message());
                    var v5 = t5.read(ops, input);
                    if (v5.result().isEmpty()) return com.mojang.serialization.DataResult.error(v5.message());
                    var v6 = t6.read(ops, input);
                    if (v6.result().isEmpty()) return com.mojang.serialization.DataResult.error(v6.message());
                    var v7 = t7.read(ops, input);
                    if (v7.result().isEmpty()) return com.mojang.serialization.DataResult.error(v7.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get(), v4.result().get(), v5.result().get(), v6.result().get(), v7.result().get()));
                }
            });
        }
    }

    /** 8 grouped fields. */
    final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;
        private final RecordCodecBuilder<O, T8> t8;

        public P8(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
        }

        /**
         * instance is unused here too.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return RecordCodecBuilder.reading(new RecordCodecBuilder.Reader<R>() {
                @Override
                public <T> com.mojang.serialization.DataResult<R> read(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var v1 = t1.read(ops, input);
                    // Only the first failing field's message is returned. DataFixerUpper collects
                    // the errors of all eight fields.
                    if (v1.result().isEmpty()) return com.mojang.serialization.DataResult.error(v1.message());
                    var v2 = t2.read(ops, input);
                    if (v2.result().isEmpty()) return com.mojang.serialization.DataResult.error(v2.message());
                    var v3 = t3.read(ops, input);
                    if (v3.result().isEmpty()) return com.mojang.serialization.DataResult.error(v3.message());
                    var v4 = t4.read(ops, input);
                    if (v4.result().isEmpty()) return com.mojang.serialization.DataResult.error(v4.message());
                    var v5 = t5.read(ops, input);
                    if (v5.result().isEmpty()) return com.mojang.serialization.DataResult.error(v5.message());
                    var v6 = t6.read(ops, input);
                    if (v6.result().isEmpty()) return com.mojang.serialization.DataResult.error(v6.message());
                    var v7 = t7.read(ops, input);
                    if (v7.result().isEmpty()) return com.mojang.serialization.DataResult.error(v7.message());
                    var v8 = t8.read(ops, input);
                    if (v8.result().isEmpty()) return com.mojang.serialization.DataResult.error(v8.message());
                    return com.mojang.serialization.DataResult.success(function.apply(v1.result().get(), v2.result().get(), v3.result().get(), v4.result().get(), v5.result().get(), v6.result().get(), v7.result().get(), v8.result().get()));
                }
            });
        }
    }
}
