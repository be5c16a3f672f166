/*
 * Abstraction for reading and writing a whole value of type T, so the history manager can take a
 * different storage.
 */
package ru.pelraro.mrgservice.advertising.history;

public interface HistoryStorage<T> {
    T read();
    void write(T data);
}
