// Part of the server stand-in (see StandInServer): the endpoints of salons and drafts.
package server;

final class SalonsApi {

    private SalonsApi() {
    }

    static void register(StandInServer server) {
    }
}
