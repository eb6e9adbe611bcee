/*
 * Part of the replacement server (see StubServer): nearby people, paid messages and gifts in messages.
 */
package stubserver;

public class PeopleApi {
    static void register(StubServer s) {
    }
}
