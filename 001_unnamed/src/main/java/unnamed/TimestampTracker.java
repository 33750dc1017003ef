/*
 * Records, per ARType, the epoch milliseconds of its latest recordTime call, each call overwriting
 * the last; timeoutMillis is held alongside.
 */
package unnamed;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class TimestampTracker {
    public Map<ARType, Long> timestamps = new HashMap<>();
    int timeoutMillis;

    public TimestampTracker(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public final void recordTime(ARType type) {
        timestamps.put(type, Instant.now().toEpochMilli());
    }
}
