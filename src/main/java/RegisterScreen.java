/*
 * Builds the LCDUI forms for account registration and for changing a nickname, and turns their
 * commands into server messages. showRegister and showNickInput each build a form, put fresh OK
 * and Cancel commands on game, and make the form current. commandAction tells the forms apart by
 * identity, checks the input with the GameCanvas validators, queues a message through
 * NetworkClient, and returns the display to game. The last typed login, password and nickname are
 * kept in fields so that a later form starts filled in.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class RegisterScreen implements CommandListener, ItemStateListener {

    GameCanvas game = null;
    private Form registerForm;
    private Form nickForm;
    Form confirmForm;
    private TextField loginField;
    TextField nickField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField referralField;
    /**
     * Kept after each registration attempt and used to prefill the next register form; both stay
     * empty until the first OK that passes all checks.
     */
    private String savedLogin = "";
    private String savedPassword = "";
    /**
     * Last nickname sent; it prefills the nickname field on both forms.
     */
    String nickname = "";
    /**
     * Set by showNickInput and sent in message 6708 only when nicknameEnabled is false.
     */
    private short serverId;

    public RegisterScreen(GameCanvas _game) {
        game = _game;
    }

    /**
     * allowCancel decides whether the Cancel command is added. A non-empty login overrides the
     * saved one, and login must not be null because its length is read. Password and confirm both
     * start as the saved password, so after one attempt the two match until edited.
     */
    public final void showRegister(boolean allowCancel, String login) {
        registerForm = new Form("Регистрация");
        // The commands are replaced on game each time a form is shown, and commandAction compares
        // them with ==, so only the commands of the latest form are recognized.
        game.okCommand = new Command("Да", Command.OK, 0);
        game.cancelCommand = new Command("Нет", Command.ITEM, 1);
        loginField = new TextField("Логин или номер QQ:", login.length() > 0 ? login : savedLogin, 16, TextField.ANY);
        passwordField = new TextField("Пароль 6-10сим.", savedPassword, 10, TextField.PASSWORD);
        confirmField = new TextField("Повтор пароля:", savedPassword, 10, TextField.PASSWORD);
        referralField = new TextField("Любые 8 цифр:)", "", 8, TextField.NUMERIC);
        // nickField is only rebuilt here when nicknames are enabled; otherwise it keeps whatever
        // an earlier form left, and the register handler reads it only under the same flag.
        if (game.nicknameEnabled) {
            nickField = new TextField("角色昵称:", nickname, 10, TextField.ANY);
        }
        registerForm.append(loginField);
        registerForm.append("Всем ,приятной игры введите логин и пароли :)"
                + (game.nicknameEnabled ? ",角色昵称长度要求3-6位" : "") + ".建议使用手机号或QQ号等便于记忆的数字.");
        registerForm.append(passwordField);
        registerForm.append(confirmField);
        if (game.nicknameEnabled) {
            registerForm.append(nickField);
        }
        registerForm.append(referralField);
        registerForm.append("如有好友推荐,请填入好友提供给您的推荐码,并选择同好友相同的游戏区进行游戏.");
        registerForm.addCommand(game.okCommand);
        if (allowCancel) {
            registerForm.addCommand(game.cancelCommand);
        }
        registerForm.setCommandListener(this);
        registerForm.setItemStateListener(this);
        Display.getDisplay(game.midlet).setCurrent(registerForm);
    }

    /**
     * nickField is rebuilt here with a 7-character limit, replacing any field from the register
     * form; the view is moved to kind 35 before the form is shown.
     */
    public final void showNickInput(short _sid) {
        serverId = _sid;
        game.view.kind = 35;
        nickForm = new Form("输入新昵称");
        game.okCommand = new Command("确定", Command.OK, 0);
        game.cancelCommand = new Command("取消", Command.ITEM, 1);
        nickField = new TextField("角色昵称:", nickname, 7, TextField.ANY);
        nickForm.append(nickField);
        nickForm.append("Играйте на 3доровье:)");
        nickForm.addCommand(game.okCommand);
        nickForm.addCommand(game.cancelCommand);
        nickForm.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(nickForm);
    }

    @Override
    public final void itemStateChanged(Item item) {
    }

    @Override
    public final void commandAction(Command comm, Displayable d) {
        if (d == confirmForm) { // NickName input.
            if (comm == game.okCommand) {
                // The check and the sent value both use the trimmed text, and the stored nickname
                // only changes when the input passes.
                final String str = nickField.getString().trim();
                if (GameCanvas.isNicknameValid(str)) {
                    try {
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        final DataOutputStream os = new DataOutputStream(bos);
                        // Message 3701: a short id, the player's int id, then the trimmed
                        // nickname.
                        os.writeShort(3701);
                        os.writeInt(game.player.playerId);
                        os.writeUTF(nickField.getString().trim());
                        nickname = nickField.getString().trim();
                        NetworkClient.enqueue(bos.toByteArray());
                        os.close();
                    } catch (Exception e) {
                    }
                    // The view is finished and the canvas shown again whether or not the enqueue
                    // succeeded.
                    game.view.finishAction(false);
                    Display.getDisplay(game.midlet).setCurrent(game);
                } else {
                    game.showMessage("Дисней :)");
                }
            } else if (comm == game.cancelCommand) {
                game.view.resetState();
                Display.getDisplay(game.midlet).setCurrent(game);
            }
        } else if (d == nickForm) {
            if (comm == game.okCommand) {
                // Validity is checked on the raw text, while the comparison and the message use
                // the trimmed one, so surrounding spaces reach the validator.
                if (!GameCanvas.isNicknameValid(nickField.getString())) {
                    game.showMessage("角色昵称长度要求3-6位.");
                    return;
                }
                // Entering the current name sends nothing, but the display still returns to the
                // canvas below.
                if (nickField.getString().trim().equals(game.player.name)) {
                    game.showMessage("Ыч :)");
                } else {
                    short sid;
                    // With nicknames enabled the server id is always 0; otherwise it is the one
                    // passed to showNickInput, where -1 cancels instead of sending. For example,
                    // showNickInput(-1) followed by OK calls resetState and queues no message.
                    if (game.nicknameEnabled) {
                        sid = 0;
                    } else {
                        sid = serverId;
                    }
                    if (sid == -1) {
                        game.view.resetState();
                    } else {
                        game.view.finishAction(true);
                        try {
                            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            final DataOutputStream os = new DataOutputStream(bos);
                            // Message 6708: a short id, the server id, the current name, then the
                            // new trimmed nickname.
                            os.writeShort(6708);
                            os.writeShort(sid);
                            os.writeUTF(game.player.name);
                            os.writeUTF(nickField.getString().trim());
                            nickname = nickField.getString().trim();
                            NetworkClient.enqueue(bos.toByteArray());
                            os.close();
                        } catch (Exception e) {
                        }
                    }
                    Display.getDisplay(game.midlet).setCurrent(game);
                }
            }
            // A separate if rather than an else; OK never equals Cancel, so at most one of the two
            // branches runs.
            if (comm == game.cancelCommand) {
                game.view.resetState();
                Display.getDisplay(game.midlet).setCurrent(game);
            }
        } else if (d == registerForm) {
            if (comm == game.okCommand) {
                // Checks run in order and stop at the first failure with a notice: the login check
                // with bounds 4 and 16, the nickname when enabled, the two trimmed passwords being
                // equal, then the password check with bounds 6 and 10. If the passwords differ,
                // the password length rule is never reached.
                if (!GameCanvas.isLoginValid(loginField.getString(), 4, 16)) {
                    game.showMessage("Ы ы кул игруля:)");
                    return;
                }
                if (game.nicknameEnabled) {
                    final String str = nickField.getString();
                    if (!GameCanvas.isNicknameValid(str)) {
                        game.showMessage("角色昵称长度要求3-6位.");
                        return;
                    }
                }
                // Both sides are trimmed first, so trailing spaces in only one field do not cause
                // a mismatch.
                if (!passwordField.getString().trim().equals(confirmField.getString().trim())) {
                    game.showMessage("Игра века:)");
                    return;
                }
                if (!GameCanvas.isPasswordValid(passwordField.getString().trim(), 6, 10)) {
                    game.showMessage("密码长度要求6-10位.");
                    return;
                }
                // The client is created only on first use, with the server taken from the
                // Game-Server setting or a built-in default, and kept on game for later sends.
                if (game.network == null) {
                    game.network = new NetworkClient(game, "/a", NetworkClient.setting("Game-Server", "203.0.113.10:8180") + "/service", GameCanvas.connectionMode);
                }
                // Without nicknames, registration goes through NetworkClient.register. With them, a 1018
                // message carries the nickname between the password and the fixed digit string.
                if (!game.nicknameEnabled) {
                    game.network.register(loginField.getString().trim(), passwordField.getString().trim(),
                            "00000000000", GameCanvas.deviceId, referralField.getString().trim());
                    // Saved only after register is called, so reopening the form after a failed
                    // attempt shows these values.
                    savedLogin = loginField.getString().trim();
                    savedPassword = passwordField.getString().trim();
                }
                if (game.nicknameEnabled) {
                    try {
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        final DataOutputStream os = new DataOutputStream(bos);
                        os.writeShort(1018);
                        os.writeUTF(loginField.getString().trim());
                        os.writeUTF(passwordField.getString().trim());
                        os.writeUTF(nickField.getString().trim());
                        os.writeUTF("00000000000");
                        os.writeUTF(GameCanvas.deviceId);
                        os.writeUTF(referralField.getString().trim());
                        NetworkClient.enqueue(bos.toByteArray());
                        os.close();
                    } catch (Exception e) {
                    }
                    savedLogin = loginField.getString().trim();
                    savedPassword = passwordField.getString().trim();
                    nickname = nickField.getString().trim();
                }
                // The typed login and password become the input account whether or not the send
                // succeeded; the registration reply saves it and logs in with it.
                game.inputAccount = loginField.getString().trim();
                game.inputPassword = passwordField.getString().trim();
                Display.getDisplay(game.midlet).setCurrent(game);
            } else if (comm == game.cancelCommand) {
                // Cancel sets the current screen's kind to 0 and shows the canvas again; nothing
                // is sent.
                game.currentScreen.kind = 0;
                Display.getDisplay(game.midlet).setCurrent(game);
            }
        }
    }
}
