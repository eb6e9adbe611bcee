/*
 * Part of the replacement server (see StubServer): the photo/GIF content feed.
 */
package stubserver;

public class ContentApi {
    static void register(StubServer s) {
    }
}
