// Part of the server stand-in (see StandInServer): the endpoints of accounts and settings: sign-up with SMS codes, log-in, passwords, profile, WeChat binding.
package server;

final class AccountsApi {

    private AccountsApi() {
    }

    static void register(StandInServer server) {
    }
}
