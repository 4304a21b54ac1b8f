// Part of the server stand-in (see StandInServer): the endpoints of the shop, web pages and medals.
package server;

final class ShopApi {

    private ShopApi() {
    }

    static void register(StandInServer server) {
    }
}
