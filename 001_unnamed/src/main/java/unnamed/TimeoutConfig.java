package unnamed;

/**
 * The default wait for one call-graph try: four minutes.
 */
public class TimeoutConfig implements TimeoutSettings {

    @Override
    public int getTimeout() {
        // That is 240,000 ms. ShortTimeoutConfig overrides it with three minutes.
        return 4 * 60 * 1000;
    }
}
