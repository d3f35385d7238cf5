package io.elbetix.arazzo.wasi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Walks a throwable's cause chain.
 */
final class CauseChain {

    private CauseChain() {
    }

    /**
     * Whether {@code error} or any cause in its chain is an instance of one of {@code types}.
     * A chain that loops back on itself ends the walk.
     */
    static boolean contains(Throwable error, Class<?>... types) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            for (Class<?> type : types) {
                if (type.isInstance(t)) {
                    return true;
                }
            }
        }
        return false;
    }
}
