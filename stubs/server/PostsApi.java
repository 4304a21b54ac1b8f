// Part of the server stand-in (see StandInServer): the endpoints of posts, comments and events.
package server;

final class PostsApi {

    private PostsApi() {
    }

    static void register(StandInServer server) {
    }
}
