// Stand-in for Forge's LazyOptional: a lazily made capability value that can be invalidated.
package net.minecraftforge.common.util;
import java.util.Optional;
import java.util.function.*;
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private Supplier<? extends T> supplier;
    private T resolved;
    private boolean valid = true;
    private LazyOptional(Supplier<? extends T> supplier) { this.supplier = supplier; }
    public static <T> LazyOptional<T> of(NonNullSupplier<T> instanceSupplier) { return instanceSupplier == null ? empty() : new LazyOptional<>(instanceSupplier::get); }
    @SuppressWarnings("unchecked") public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }
    @SuppressWarnings("unchecked") public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }
    private T getValue() {
        if (!valid || supplier == null) return null;
        // Forge throws IllegalStateException when the supplier gives null; this stub keeps null
        // and calls the supplier again on every later read.
        if (resolved == null) resolved = supplier.get();
        return resolved;
    }
    public boolean isPresent() { return supplier != null && valid; }
    public void ifPresent(NonNullConsumer<? super T> consumer) { T v = getValue(); if (v != null) consumer.accept(v); }
    public <U> LazyOptional<U> lazyMap(NonNullFunction<? super T, ? extends U> mapper) { return isPresent() ? of(() -> mapper.apply(getValue())) : empty(); }
    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) { return isPresent() ? Optional.ofNullable(mapper.apply(getValue())) : Optional.empty(); }
    public Optional<T> resolve() { return isPresent() ? Optional.ofNullable(getValue()) : Optional.empty(); }
    public T orElse(T other) { T v = getValue(); return v != null ? v : other; }
    public T orElseGet(NonNullSupplier<? extends T> other) { T v = getValue(); return v != null ? v : other.get(); }
    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exceptionSupplier) throws X { T v = getValue(); if (v != null) return v; throw exceptionSupplier.get(); }
    /**
     * Forge's invalidate also notifies the listeners added through addListener; this stub has no
     * listeners and only clears the flag.
     */
    public void invalidate() { if (valid) valid = false; }
}
