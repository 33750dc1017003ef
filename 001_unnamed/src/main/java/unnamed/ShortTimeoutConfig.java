package unnamed;

/**
 * The shorter wait for one try: three minutes.
 */
public final class ShortTimeoutConfig extends TimeoutConfig {

    @Override
    public int getTimeout() {
        // That is 180,000 ms, one minute less than TimeoutConfig's value.
        return 3 * 60 * 1000;
    }
}
