package standin;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Stands in for the operator's platform sign-in (the client's SignIn-Host setting):
 * /bizcontrol/LoginOnlineGame, GET or POST, answered in plain text (GB2312) as
 * NetworkClient.login parses it: hRet=0, status, userId, key, each line ending in CR LF.
 */
final class SignIn implements Http.Service {
    private int nextUser = 1;

    public synchronized Http.Reply answer(String method, String path, Map<String, String> q) {
        if (!path.startsWith("/bizcontrol/LoginOnlineGame")) {
            return Http.Reply.notFound(path);
        }
        int user = nextUser++;
        String text = "hRet=0\r\nstatus=1\r\nuserId=" + (100000 + user) + "\r\nkey=K" + Integer.toHexString(0x5a5a00 + user) + "\r\n";
        return new Http.Reply(200, "text/plain; charset=GB2312", text.getBytes(Charset.forName("GB2312")));
    }
}
