/*
 * Part of the replacement server (see StubServer): the talk board.
 */
package stubserver;

public class TalkApi {
    static void register(StubServer s) {
    }
}
