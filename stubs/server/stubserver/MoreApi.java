/*
 * Part of the replacement server (see StubServer): profile, check-in, ask, point log, items, pay orders, share page.
 */
package stubserver;

public class MoreApi {
    static void register(StubServer s) {
    }
}
