/*
 * Supplies the current time for the advert history, which treats it as seconds: the server time
 * when MRGService reports a positive value, or otherwise the local MRGS.timeUnix().
 */
package ru.pelraro.mrgservice.advertising.history;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.optional.Supplier;

@RestrictTo(LIBRARY)
class CurrentTimeProvider implements Supplier<Integer> {

    @Override
    public Integer get() {
        MRGService instance = MRGService.instance();
        return instance.getServerTime() > 0 ? instance.getServerTime() : MRGS.timeUnix();
    }

}
