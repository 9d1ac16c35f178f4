// Stand-in for the app's backend (for runs and tests): speed test, sign-up, sign-in and password reset.
package stubserver;

import java.util.Map;

/**
 * Error replies are plain text because the app shows a non-2xx body as-is in its error dialog.
 * Mails the real server would send are recorded in Store.shared(OUTBOX) as {To, Kind}.
 */
final class Accounts {
    private Accounts() {}

    static final String OUTBOX = "Outbox";

    static void register() {
        StubServer.route("/apiv2/speed.txt", Accounts::speed);
        StubServer.route("/apiv2/Register.php", Accounts::signUp);
        StubServer.route("/apiv2/Login.php", Accounts::signIn);
        StubServer.route("/apiv2/ForgotPassword.php", Accounts::forgotPassword);
    }

    static Reply speed(Exchange ex) {
        if (!ex.method().equals("GET") && !ex.method().equals("HEAD")) return Reply.methodNotAllowed("GET, HEAD");
        return Reply.text(200, "speed test\n");
    }

    /** JSON {"Email","Password","ConfirmPassword","Updates":"YES"|"NO"}, optional "acctype". */
    static Reply signUp(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Map<String, Object> in;
        try { in = ex.jsonObject(); }
        catch (IllegalArgumentException e) { return Reply.text(400, "The request is invalid."); }
        String email = str(in.get("Email")).trim();
        String password = str(in.get("Password"));
        if (email.isEmpty()) return Reply.text(400, "The Email field is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.text(400, "The Email field is not a valid e-mail address.");
        if (password.isEmpty()) return Reply.text(400, "The Password field is required.");
        if (!password.equals(str(in.get("ConfirmPassword")))) return Reply.text(400, "The password and confirmation password do not match.");
        String acctype = in.get("acctype") == null ? null : str(in.get("acctype"));
        Store.User u = Store.addUser(email, password, acctype);
        if (u == null) return Reply.text(409, "Email '" + email + "' is already taken.");
        u.profile.put("Email", u.email);
        u.profile.put("ContactForMarketing", "YES".equals(str(in.get("Updates"))));
        Store.shared(OUTBOX).add(Store.record("To", u.email, "Kind", "ConfirmEmail"));
        return Reply.empty(200);
    }

    /** Form grant_type=password, username, password; replies {"access_token","token_type","acctype"}. */
    static Reply signIn(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        Map<String, String> f = ex.form();
        if (!"password".equals(f.get("grant_type"))) return Reply.text(400, "The grant type is not supported.");
        Store.User u = Store.userByEmail(f.get("username"));
        if (u == null || !u.password.equals(f.get("password"))) return Reply.text(400, "The user name or password is incorrect.");
        return Reply.ok(Store.record("access_token", Store.tokenFor(u), "token_type", "bearer", "acctype", u.acctype));
    }

    /** Form emailAddress. */
    static Reply forgotPassword(Exchange ex) {
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        String email = str(ex.form().get("emailAddress")).trim();
        if (email.isEmpty()) return Reply.text(400, "The email address is required.");
        Store.User u = Store.userByEmail(email);
        if (u == null) return Reply.text(404, "No account is registered with this email address.");
        Store.shared(OUTBOX).add(Store.record("To", u.email, "Kind", "PasswordReset"));
        return Reply.empty(200);
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
