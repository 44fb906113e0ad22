import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat: five logs of chat lines (0 all but system, 1 private, 2 team, 3 guild, 4 system; the
 * chat popup files each line), the log page (open) and the input box (compose). publicChannel
 * is the channel a public message goes to: 2 (team) or 1 (guild) when said from that log, else 0.
 */
public final class ChatBox implements CommandListener {

    private static final String[] logNames = {
        "\u7efc\u5408", "\u79c1\u804a", "\u961f\u4f0d", "\u516c\u4f1a", "\u7cfb\u7edf"
    };
    /**
     * Lines kept per log.
     */
    private static final int logSize = 30;
    /**
     * The channel of a private message.
     */
    private static final byte privateChannel = 4;
    int publicChannel;
    private GameCanvas game;
    private Vector[] logs = new Vector[logNames.length];
    private int shownLog;
    private Form logForm;
    private TextBox input;
    private String target;
    private byte returnKind;
    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    private Command nextCommand = new Command("\u5207\u6362", Command.SCREEN, 2);
    private Command sayCommand = new Command("\u53d1\u8a00", Command.SCREEN, 3);
    private Command sendCommand = new Command("\u53d1\u9001", Command.OK, 0);
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);

    public ChatBox(GameCanvas _game) {
        game = _game;
        for (int i = 0; i < logs.length; i++) {
            logs[i] = new Vector();
        }
    }

    /**
     * Adds a line to log; a line with an icon key (icon 0 to 24, else -1) keeps that icon of
     * images[13] to show after its text. channel and badgeX (where the sender's badge sits in the
     * popup) only matter to the popup.
     */
    final void addMessage(int log, String text, byte channel, byte icon, short badgeX) {
        synchronized (logs[log]) {
            logs[log].addElement(new Object[]{text, new Integer(icon)});
            if (logs[log].size() > logSize) {
                logs[log].removeElementAt(0);
            }
        }
    }

    /**
     * Shows the log page, oldest line first.
     */
    final void open() {
        logForm = new Form("\u804a\u5929-" + logNames[shownLog]);
        synchronized (logs[shownLog]) {
            for (int i = 0; i < logs[shownLog].size(); i++) {
                Object[] line = (Object[]) logs[shownLog].elementAt(i);
                logForm.append((String) line[0] + "\n");
                int icon = ((Integer) line[1]).intValue();
                if (icon >= 0 && !GameCanvas.lowGraphics && game.images[13] != null) {
                    Image picture = Image.createImage(game.images[13], icon % 5 * 12, icon / 5 * 12, 12, 12, 0);
                    logForm.append(new ImageItem(null, picture, ImageItem.LAYOUT_DEFAULT, ""));
                }
            }
        }
        logForm.addCommand(backCommand);
        logForm.addCommand(nextCommand);
        logForm.addCommand(sayCommand);
        logForm.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(logForm);
    }

    /**
     * The input box for a message to target (null: to publicChannel); the world screen goes to
     * returnKind afterwards.
     */
    final void compose(String _target, byte _returnKind) {
        target = _target;
        returnKind = _returnKind;
        input = new TextBox(_target == null ? "\u53d1\u8a00" : "\u79c1\u804a:" + _target, "", 50, TextField.ANY);
        input.addCommand(sendCommand);
        input.addCommand(cancelCommand);
        input.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(input);
    }

    /**
     * Message 3002: i8 channel, UTF target ("" for a public message), UTF text.
     */
    private void send(String text) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(3002);
            out.writeByte(target != null ? privateChannel : publicChannel);
            out.writeUTF(target != null ? target : "");
            out.writeUTF(text);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == logForm) {
            if (command == nextCommand) {
                shownLog = (shownLog + 1) % logs.length;
                open();
                return;
            }
            if (command == sayCommand) {
                publicChannel = shownLog == 2 ? 2 : shownLog == 3 ? 1 : 0;   // the team's and the guild's log speak on their channel
                compose(null, (byte) 0);
                return;
            }
            logForm = null;
            Display.getDisplay(game.midlet).setCurrent(game);
            game.view.resetState();
            return;
        }
        if (displayable == input) {
            String text = input.getString().trim();
            if (command == sendCommand && text.length() > 0) {
                send(text);
            }
            input = null;
            Display.getDisplay(game.midlet).setCurrent(game);
            game.view.kind = returnKind;
        }
    }
}
