/*
 * Stand-in for the native engine libcodz on HubReporter's side: a Robolectric shadow of its static
 * native methods. identity() returns what a caller set (null by default), poll hands out the
 * requests a caller queued while the link is active, and every poll and reply is kept.
 */
package standin;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.obnevio.codz.nativearm32.HubReporter")
public class HubEngineShadow {
    /** "epoch:name" as native reports it, or null for no account. */
    public static volatile String identity;
    /** Queued requests, each "route\nJSON". */
    public static final Queue<String> requests = new ConcurrentLinkedQueue<>();
    /** Each poll as {epoch, active, guests, solo, achievements, token}. */
    public static final List<Object[]> polls = new CopyOnWriteArrayList<>();
    /** Each reply as {epoch, status, body}. */
    public static final List<Object[]> replies = new CopyOnWriteArrayList<>();

    public static void clear() {
        identity = null;
        requests.clear();
        polls.clear();
        replies.clear();
    }

    @Implementation protected static String identity() {
        return identity;
    }

    @Implementation protected static String poll(int epoch, boolean active, boolean guests,
            boolean solo, boolean achievements, String token) {
        polls.add(new Object[]{epoch, active, guests, solo, achievements, token});
        return active ? requests.poll() : null;
    }

    @Implementation protected static void reply(int epoch, int status, String body) {
        replies.add(new Object[]{epoch, status, body});
    }
}
