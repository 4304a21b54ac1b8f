// Part of the server stand-in (see StandInServer): the endpoints of messages, chat and push.
package server;

final class MessagesApi {

    private MessagesApi() {
    }

    static void register(StandInServer server) {
    }
}
