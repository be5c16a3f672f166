/*
 * A single-method interface: get returns a value of type T.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Supplier<T> {
    T get();
}
