package io.github.evmefen.snappyleafdecay;

import io.github.evmefen.snappyleafdecay.platform.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnappyLeafDecay {

    public static final String ID = "snappy_leaf_decay";
    public static final Logger LOG = LoggerFactory.getLogger("Popping Leaves");

    private static boolean started;

    private SnappyLeafDecay() {
    }

    /**
     * Binds the {@link Platform} and, on the first call only, loads the
     * on-disk config.
     */
    public static synchronized void init(Platform platform) {
        // The platform is rebound on every call. Only the config load is guarded by started.
        Platform.set(platform);
        if (started) return;
        started = true;

        Config.load();
        LOG.info("Popping Leaves loaded on {}", platform.loader());
    }
}
