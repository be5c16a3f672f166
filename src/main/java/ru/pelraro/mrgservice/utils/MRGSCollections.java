/*
 * Search helper for collections: find walks items in iteration order and passes each, with a
 * caller-chosen argument, to a Predicate, so one predicate can serve different search keys.
 */
package ru.pelraro.mrgservice.utils;

import java.util.Collection;

import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSCollections {
    public interface Predicate<T, A> {
        boolean match(T item, A arg);
    }

    private MRGSCollections() {}

    /** The first item that matches, or empty; a null collection holds nothing. */
    public static <T, A> Optional<T> find(Collection<T> list, A arg, Predicate<T, A> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.match(item, arg)) {
                    // A matching null item yields empty, the same as no match.
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }
}
