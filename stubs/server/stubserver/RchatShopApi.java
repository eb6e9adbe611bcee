/*
 * Part of the replacement server (see StubServer): the random chat's items, pay orders and reports.
 */
package stubserver;

public class RchatShopApi {
    static void register(StubServer s) {
    }
}
