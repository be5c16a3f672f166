/*
 * Absence is a null value inside, so one shared EMPTY serves every type and ofNullable returns it
 * for null; get throws when absent, orElse substitutes a fallback.
 */
package ru.pelraro.mrgservice.utils.optional;

/**
 * A value that may be absent (java.util.Optional needs API 24).
 */
public final class Optional<T> {
    /**
     * Shared by all type parameters because it holds no value; empty() casts it.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        // of rejects null at once; ofNullable is the form for values that may be absent.
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
