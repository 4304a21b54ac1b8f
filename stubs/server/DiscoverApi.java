// Part of the server stand-in (see StandInServer): the endpoints of discover, topics, search and people.
package server;

final class DiscoverApi {

    private DiscoverApi() {
    }

    static void register(StandInServer server) {
    }
}
