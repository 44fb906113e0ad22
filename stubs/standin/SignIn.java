package standin;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Stands in for the operator's platform sign-in (the client's SignIn-Host setting):
 * /bizcontrol/LoginOnlineGame, GET or POST, answered in plain text (GB2312) as
 * NetworkClient.login parses it: hRet, status, userId, key, each line ending in CR LF. It grants
 * nothing: every sign-in is refused as unpaid (hRet=1, no user id, no key), so no billing key
 * ever reaches the client and the gold exchange stops at its refusal page.
 */
final class SignIn implements Http.Service {
    public synchronized Http.Reply answer(String method, String path, Map<String, String> q) {
        if (!path.startsWith("/bizcontrol/LoginOnlineGame")) {
            return Http.Reply.notFound(path);
        }
        String text = "hRet=1\r\nstatus=0\r\nuserId=\r\nkey=\r\n";
        return new Http.Reply(200, "text/plain; charset=GB2312", text.getBytes(Charset.forName("GB2312")));
    }
}
