// Part of the server stand-in (see StandInServer): the endpoints of the start: advert, user info, message and push settings, uploads (issue: the start).
package server;

final class CoreApi {

    private CoreApi() {
    }

    static void register(StandInServer server) {
    }
}
