/*
 * Part of the replacement server (see StubServer): the random chat's HTTP calls and its TCP matchmaker.
 */
package stubserver;

public class RchatServer {
    static void register(StubServer s) {
    }
}
