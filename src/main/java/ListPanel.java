import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Menu code 50 (game.listPanel): a Form that asks for a player's name and sends it as 2006
 * through GameView.sendName, which shows the wait screen; the answer 2006 is that player's
 * portrait (GameView.readPortrait: shown in kind 110, or "查看个性头像失败." when there is
 * none). An empty name sends nothing. Cancel goes back to the canvas unchanged.
 */
public final class ListPanel implements CommandListener {

    private GameCanvas game;
    private Form form;
    private TextField nameField;
    private Command okCommand;
    private Command cancelCommand;

    public ListPanel(GameCanvas game) {
        this.game = game;
    }

    public final void open() {
        this.form = new Form("\u67e5\u770b\u4e2a\u6027\u5934\u50cf");
        this.nameField = new TextField("\u540d\u5b57:", "", 12, TextField.ANY);
        this.okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
        this.cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
        this.form.append(this.nameField);
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(this.form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(game.midlet).setCurrent(game);
        if (command == this.okCommand) {
            String name = this.nameField.getString().trim();
            if (name.length() > 0) {
                game.view.requestPortrait(name);
            }
        }
        this.form = null;
        this.nameField = null;
    }
}
