// Stand-in for Forge's LazyOptional: a capability value made on first use, that can be invalidated.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean valid = true;
    /**
     * A listener added twice is kept and called twice here, whereas Forge keeps its listeners in a
     * set.
     */
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T value() {
        if (!valid || supplier == null) {
            return null;
        }
        // The first call resolves and caches the supplied value without any lock, whereas Forge
        // resolves it under a lock so that concurrent callers share one supplied value.
        if (resolved == null) {
            resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        }
        return resolved;
    }

    public boolean isPresent() {
        return supplier != null && valid;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T v = value();
        if (v != null) {
            consumer.accept(v);
        }
    }

    /** Runs the consumer with the value, or the fallback when there is none. */
    public void ifPresentOrElse(Consumer<? super T> consumer, Runnable orElse) {
        T v = value();
        if (v != null) {
            consumer.accept(v);
        } else {
            orElse.run();
        }
    }

    public <U> LazyOptional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        T v = value();
        if (v == null) {
            return empty();
        }
        U u = mapper.apply(v);
        return u == null ? empty() : LazyOptional.of(() -> u);
    }

    public Optional<T> filter(NonNullPredicate<? super T> predicate) {
        T v = value();
        return v != null && predicate.test(v) ? Optional.of(v) : Optional.empty();
    }

    /** The value mapped to an Optional (empty when there is no value). */
    public <U> Optional<U> flatMap(NonNullFunction<? super T, Optional<U>> mapper) {
        T v = value();
        return v == null ? Optional.empty() : Objects.requireNonNull(mapper.apply(v));
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public T orElse(T other) {
        T v = value();
        return v != null ? v : other;
    }

    public T orElseGet(NonNullSupplier<? extends T> other) {
        T v = value();
        return v != null ? v : other.get();
    }

    public T orElseThrow() {
        T v = value();
        if (v == null) {
            throw new NoSuchElementException("No value present");
        }
        return v;
    }

    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exception) throws X {
        T v = value();
        if (v == null) {
            throw exception.get();
        }
        return v;
    }

    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (isPresent()) {
            listeners.add(listener);
        } else {
            listener.accept(this);
        }
    }

    /** Marks the value gone (the owner was removed); listeners are told once. */
    public void invalidate() {
        if (valid && supplier != null) {
            valid = false;
            for (NonNullConsumer<LazyOptional<T>> l : new ArrayList<>(listeners)) {
                l.accept(this);
            }
            listeners.clear();
        }
    }
}
