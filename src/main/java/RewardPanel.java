import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The gold exchange ("兑换金币", menu code 40 or a type-2 message of packet 1023), view kinds -36 to
 * -39, painted by paint and keyed through handleKey:
 * -36 start page; key 6 logs in to the billing platform (NetworkClient.login, run on its own
 * thread), -37 while that runs; -38 while the form with the amount (amountChoice) and the message
 * (messageField) is up; -39 when the login failed. The form's OK leads to the confirmation of view
 * kind -86, where ActorTracker.handleKey sends packet 8103 with both fields and drops this panel.
 * The form's commands reach onCommand through GameView.commandAction.
 */
public final class RewardPanel implements Runnable {

    /** Amounts offered; each must read as a short (ActorTracker parses the chosen one). */
    private static final String[] amounts = {"1", "2", "5", "10", "20", "50"};
    GameCanvas game;
    ChoiceGroup amountChoice;
    TextField messageField;
    Form form;
    private Command okCommand;
    private Command backCommand;
    private String failText;

    public RewardPanel(GameCanvas _game) {
        game = _game;
    }

    final void paint() {
        // GameView draws nothing under these pages, so they clear the screen as the timeout page does.
        game.graphics.setColor(GameCanvas.palette[3][1]);
        game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (((PacketHandler) game.view).kind) {
            case -36:
                game.drawTextBox("\u5151\u6362\u91d1\u5e01:\u767b\u5f55\u8ba1\u8d39\u5e73\u53f0\u540e,\u9009\u62e9\u5151\u6362\u6570\u91cf\u5e76\u53ef\u9644\u8a00\u7559\u8a00.", GameView.subState, true);
                game.setSoftKeys("\u8fd4\u56de", "\u786e\u5b9a");
                break;
            case -37:
                game.drawTextBox("\u6b63\u5728\u8fde\u63a5\u8ba1\u8d39\u5e73\u53f0,\u8bf7\u7a0d\u5019...", -1, true);
                game.setSoftKeys("\u53d6\u6d88", "");
                break;
            case -38:
                game.drawTextBox("\u8bf7\u8f93\u5165\u5151\u6362\u6570\u91cf\u548c\u7559\u8a00.", -1, true);
                game.setSoftKeys("\u8fd4\u56de", "\u8f93\u5165");
                break;
            case -39:
                game.drawTextBox(failText, GameView.subState, true);
                game.setSoftKeys("\u8fd4\u56de", "\u91cd\u8bd5");
                break;
            default:
                break;
        }
    }

    final void handleKey(int key) {
        PacketHandler view = (PacketHandler) game.view;
        switch (view.kind) {
            case -36:
            case -39:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                        GameView.subState++;
                        break;
                    case 6:
                        view.kind = -37;
                        new Thread(this).start();
                        break;
                    case 7:
                        if (view.kind == -39) {
                            GameView.subState = 0;
                            view.kind = -36;
                        } else {
                            game.view.resetState();
                            game.rewardPanel = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -37:
                // The login thread finds the view moved on and drops its result.
                if (key == 7) {
                    GameView.subState = 0;
                    view.kind = -36;
                }
                break;
            case -38:
                if (key == 6) {
                    showForm();
                } else if (key == 7) {
                    GameView.subState = 0;
                    view.kind = -36;
                }
                break;
            default:
                break;
        }
    }

    /** The billing login blocks, so it runs here on its own thread. */
    public final void run() {
        int result = NetworkClient.login(GameCanvas.connectionMode);
        PacketHandler view = (PacketHandler) game.view;
        if (view.kind != -37) {
            return;
        }
        if (result == 0) {
            showForm();
            return;
        }
        failText = result == 1 ? "\u8ba1\u8d39\u5e73\u53f0\u62d2\u7edd\u4e86\u8bf7\u6c42,\u8bf7\u7a0d\u540e\u518d\u8bd5."
                : "\u65e0\u6cd5\u8fde\u63a5\u8ba1\u8d39\u5e73\u53f0,\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5.";
        GameView.subState = 0;
        view.kind = -39;
    }

    private void showForm() {
        if (form == null) {
            form = new Form("\u5151\u6362\u91d1\u5e01");
            amountChoice = new ChoiceGroup("\u5151\u6362\u6570\u91cf:", Choice.EXCLUSIVE, amounts, null);
            messageField = new TextField("\u7559\u8a00:", "", 30, TextField.ANY);
            okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
            form.append(amountChoice);
            form.append(messageField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(game.view);
        }
        ((PacketHandler) game.view).kind = -38;
        Display.getDisplay(game.midlet).setCurrent(form);
    }

    /** OK asks for confirmation (kind -86); back returns to the start page. */
    final void onCommand(Command command, Displayable displayable) {
        Display.getDisplay(game.midlet).setCurrent(game);
        GameView.subState = 0;
        if (command == okCommand) {
            game.view.pendingContent = "\u786e\u5b9a\u5151\u6362" + amountChoice.getString(amountChoice.getSelectedIndex()) + "?";
            ((PacketHandler) game.view).kind = -86;
        } else {
            ((PacketHandler) game.view).kind = -36;
        }
    }
}
