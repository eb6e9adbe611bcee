/*
 * Part of the replacement server (see StubServer): login, signup, logout, location, device token, notices, user info; creates each user's XMPP account.
 */
package stubserver;

public class SigninApi {
    static void register(StubServer s) {
    }
}
