/*
 * Part of the replacement server (see StubServer): what the ad stand-ins fetch.
 */
package stubserver;

public class AdApi {
    static void register(StubServer s) {
    }
}
