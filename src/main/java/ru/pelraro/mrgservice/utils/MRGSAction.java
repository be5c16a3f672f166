/*
 * A callback that receives a result which may be absent.
 */
package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.utils.optional.Optional;

public interface MRGSAction<T> {
    void execute(Optional<T> value);
}
