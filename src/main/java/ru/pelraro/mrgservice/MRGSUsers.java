package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** The game's current user, set by the game once its player is known. */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private volatile String currentUserId;

    public static MRGSUsers instance() {
        return instance;
    }

    public void setUserId(String userId) {
        currentUserId = userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return MRGSStringUtils.isEmpty(currentUserId) ? Optional.<String>empty() : Optional.of(currentUserId);
    }
}
