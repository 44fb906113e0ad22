/*
 * Drives the front end of a networked MIDP game: the loading screen, main menu, login,
 * registration and rename forms, server list, role selection and creation, settings and key
 * remapping, up to the request that enters the game. The inherited kind field holds the current
 * screen id, and keyPressed and paint both switch on it, while changeState runs a screen's entry
 * work before storing its id. Requests go out either as login URLs or as enqueued packets through
 * NetworkClient, and handlePacket decodes each reply by command number, fills the role, server and
 * player data and picks the next screen. Many replies go through message plus nextState, so text
 * is shown first and the next screen opens only when the player confirms. Account details and
 * options are kept in record stores and in the game canvas, which attach must supply before any
 * screen is used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Screen ids live in super.kind and a per-screen frame counter in super.ticks; paint raises ticks
 * on every call, and key handlers reset it to restart the highlight flash or a waiting timeout.
 */
public final class GameMenu extends PacketHandler implements Runnable, CommandListener {

    /**
     * Canvas that owns graphics, the network client, the saved and typed account fields and the
     * stores; assigned by attach, and every method other than the constructor and loadImages
     * dereferences it.
     */
    private GameCanvas game;
    /**
     * Row cursor of the options screen 5; state 10 also resets it to 0 on the way to the creation
     * confirmation.
     */
    byte optionIndex = 0;
    /**
     * Read from the MIDlet-Version property the first time the weapon pages open; being static,
     * the version is appended to the last weaponInfo entry once per class load rather than once
     * per menu.
     */
    private static String appVersion;
    /**
     * Static selections for the three option rows: entry 0 becomes the connection mode and entry 2
     * the account type when the options are saved; entry 1 is shown and cycled but copied nowhere.
     */
    private static final byte[] optionValues = new byte[3];
    /**
     * True when the last role list held no roles; after reply 1020 it sends the player to role
     * creation instead of role selection.
     */
    private boolean noRoles;
    /**
     * Set after a successful registration reply, so the next confirm on message screen 11 sends a
     * login with the current input account instead of applying nextState; cleared right after that
     * send.
     */
    private boolean pendingRelogin;
    /**
     * Eight appearance values for the creation preview, refilled by updatePreviewEquip whenever
     * the class changes.
     */
    private int[] previewEquip = new int[8];
    /**
     * Caption drawn by the waiting screens 9 and 27.
     */
    private String waitText = null;
    /**
     * Text of the message screens 1, 3, 11, 12, 29 and 30; most server replies write it just
     * before switching screens.
     */
    private String message = null;
    /**
     * Target opened with platformRequest when the player confirms screen 29.
     */
    private String linkUrl = null;
    /**
     * Recreated every time a form is built, and commandAction compares commands by identity, so
     * the form on display must carry the instances stored here.
     */
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Holds either the login form or the connection form, depending on the mode last passed to
     * buildForms.
     */
    private Form loginForm;
    /**
     * Built on screen 30 with the current account, its password and a field for the new account
     * name.
     */
    private Form renameForm;
    private Form nicknameForm;
    private TextField accountField;
    private TextField nicknameField;
    private TextField passwordField;
    /**
     * New account name from the rename form; when reply 1003 reports code 102 this value becomes
     * the saved account.
     */
    private TextField newAccountField;
    private ChoiceGroup connectionChoice;
    private ChoiceGroup rememberChoice;
    private ChoiceGroup accountTypeChoice;
    /**
     * True while screen 25 still has keys to capture; paint clears it once no entry of keyCodes is
     * 99999.
     */
    private boolean capturingKeys;
    /**
     * Seven captured codes in the same order as keyNames and as the GameCanvas key fields they are
     * saved into; 99999 marks an entry not captured yet.
     */
    private int[] keyCodes;
    /**
     * Paint calls left before captured keys are saved; primed to 179, lowered once per paint after
     * capture ends, and once it drops below zero paint forces the save.
     */
    private int saveCountdown;
    private String[] keyNames = new String[]{
        "方向上", "方向下", "方向左", "方向右", "确认/攻击", "左软键", "右软键"
    };
    /**
     * Percentage shown on loading screen 21; run adds 2 after each loading step.
     */
    byte loadProgress;
    /**
     * Number of entries in the server arrays, taken from reply 9950.
     */
    private byte serverCount = 0;
    /**
     * Resource names loaded from the jar root with a .png suffix; index 0 is drawn as the splash
     * logo and index 1 as the menu cover.
     */
    private static String[] imageNames = new String[]{
        "logo", "cover1",};
    Image[] images;
    private byte logoImage = 0;
    private byte coverImage = 1;
    /**
     * Text of update screen 14; set null again when the server version passes the check.
     */
    private String updateMessage = null;
    /**
     * Read in pairs: page p shows entry 2p as its heading and entry 2p+1 as wrapped body text, so
     * ten entries give five pages.
     */
    private static String[] weaponInfo = new String[]{
        "Оружие мага",
        "Маг:5лв(4-7)10лв(6-7)15 лв(6-9)20лвл(7-12)25лв(11-22)30лв(13-25)35лв(21-32)",
        "Оружие воина",
        "Воин:5лв(4-6)10лв(6-8)15лв(7-9)20лв(8-11)25лв(12-21)30лв(15-25)35лв(22-31)",
        "Оружие лучника",
        "Лучник:5лв(4-7)10лв(5-9)15лв(7-9)20лв(7-11)25лв(12-22)30лв(15-25)35лв(22-32)",
        "О переводчике", "Contact : contact@mail.example",
        "РУСКАЯ ВЕРСИЯ:)",
        "Перевел ~ABC~© 2009 Руская версия :"
    };
    /**
     * Lines paged by drawCredits; indices 2, 4, 8, 12 and 16 are drawn in the heading color.
     */
    private static String[] credits = new String[]{
        "Со3датели", "СоздателИ", "制作人:", "pp", "策划:", "Mark", "Sky", "K77", "程序:", "QX2040", "Ab",
        "lolo", "美术:", "Pixel", "red queen", "Brush", "测试:", "nana"
    };
    /**
     * Indexed by the status byte of each server in reply 9950, so a status byte must lie between 0
     * and 5; the literals enterServer compares against equal entries 5 and 4.
     */
    private static String[] statusNames = new String[]{
        "正常", "空闲", "繁忙", "拥挤", "满员", "维护",
    };
    /**
     * Current page of the weapon screen, wrapping between 0 and infoPageCount minus one.
     */
    private byte infoPage;
    private byte infoPageCount;
    /**
     * Index of the first visible server row; the selected server is serverTop plus serverCursor.
     */
    private byte serverTop;
    /**
     * Highlighted row inside the visible window, kept between 0 and serverRows minus one.
     */
    private byte serverCursor;
    /**
     * Visible server rows, fixed at construction from the screen height: a 320-pixel screen gives
     * 320 / 30 = 10 rows.
     */
    private byte serverRows = (byte) (GameCanvas.screenHeight / 30);
    /**
     * Parallel arrays filled by reply 9950; a non-null serverStates lets state 15 reuse the list
     * without asking the server again.
     */
    private String[] serverNames;
    private String[] serverAddresses;
    private String[] serverStates;
    private byte[] serverTypes;
    /**
     * Wrapped loading caption built when state 21 opens; its last line gets the percentage
     * appended while drawing.
     */
    private String[] loadingLines = null;
    /**
     * Mode last passed to buildForms: 0 builds the login form, 4 the connection form. A successful
     * reply 1003 continues to the server list only when it is 0, and screen 12 sends the login
     * with this mode.
     */
    private byte screenMode;
    /**
     * Text after the first ampersand of a registration error reply, handed to the register screen
     * when the player confirms; empty when the text had no ampersand.
     */
    static String registerLogin = "";
    /**
     * Screen entered when the player confirms message screen 11; -1 reopens the login form, -2
     * opens the register screen and -3 starts a quick login with the saved account.
     */
    private byte nextState;
    /**
     * Account type sent as parameter e of the login URL, copied from game.inputAccountType just
     * before the request is built.
     */
    private byte loginType;
    /**
     * False while the connection probe of state 23 runs; the first setConnectionMode call
     * afterwards sets it, which finishes that screen and lets back leave it.
     */
    private boolean initDone = false;
    /**
     * Row labels of the options screen, in the same order as optionValues.
     */
    private static final String[] optionNames = new String[]{
        "Связь", "Скор.режим", "Тип акаунта"
    };
    /**
     * Choices per option row; the length of row i bounds optionValues[i] when it is cycled left
     * and right.
     */
    private static final String[][] optionChoices = new String[][]{
        {"Вкл.", "Выкл."},
        {"Вкл.", "Выкл."},
        {"Обычный", "Средний", "VIP"}
    };
    /**
     * When true, the server-list and role-list steps pick the saved server and role without asking
     * the player.
     */
    private boolean quickLogin;
    /**
     * Two-slot role arrays indexed by game.roleSlot; a null name marks an empty slot, and the
     * other arrays at that index are then ignored.
     */
    private String[] roleNames = null;
    private byte[] roleGenders = null;
    private byte[] roleClasses = null;
    private byte[] roleLevels = null;
    private int[][] roleEquip = null;
    private byte[] roleStyles = null;
    private int[][] roleAnims = null;
    private int[][] roleEffects = null;
    private byte[][] roleItems = null;
    /**
     * Days until a role is deleted: -1 means no deletion is pending, 0 or more means deletion is
     * pending and the slot's button turns into cancel.
     */
    private byte[] roleDeleteDays = null;
    /**
     * Focus on the role screen: 0 is the role box itself, 1 is the button below it.
     */
    private byte roleFocus;
    /**
     * Main menu entries; the state 0 key handler dispatches on their index and paint stacks them
     * from the bottom of the screen.
     */
    private static final String[] mainMenu = new String[]{
        "Вход", "Настройки", "таблица оружия", "Со3датели", "Выход"
    };
    /**
     * Entry 0 is rewritten to the quick-login or register label each time state 19 opens; entry 2
     * becomes the register label whenever quick login is offered.
     */
    private String[] loginMenu = new String[]{
        "", "Ввод пароля", "Рег.акк", "Фан сайт"
    };
    private String[] siteMenu = new String[]{
        "Фан сайт", "Фан сайт", "Фан сайт"
    };
    private String[] settingsMenu = new String[]{
        "Соединение", "Настройки", "Оружие мага"
    };
    private String[] linksMenu = new String[]{
        "Online.fansite.example", "Форум", "Выход"
    };
    /**
     * Main menu cursor; enterServer also reads it to decide whether servers in maintenance are
     * refused.
     */
    private byte mainIndex = 0;
    /**
     * Cursor shared by submenus 19, 20, 24 and 28, reset to 0 when one of them opens.
     */
    private byte subIndex = 0;
    /**
     * Animation ids the selected preview cycles through on the creation screen for classes 0 and
     * 1; gender 1 adds 31 to each id.
     */
    private static final byte[] animFrames = new byte[]{
        4, 4, 7, 7, 19, 19, 10, 13, 16
    };
    /**
     * Same cycle for class 2; it must stay as long as animFrames, whose length sets where animStep
     * wraps.
     */
    private static final byte[] mageAnimFrames = new byte[]{
        4, 4, 7, 7, 19, 19, 22, 25, 22
    };
    /**
     * Position in animFrames or mageAnimFrames; reset to 0 whenever the class or gender changes.
     */
    private byte animStep = 0;
    /**
     * Gender chosen on the creation screen, 0 or 1; opening state 10 starts it at 1.
     */
    private byte gender = 0;
    /**
     * Class chosen on the creation screen, cycled from 0 to 2 with wrap.
     */
    private byte roleClass = 0;
    /**
     * Animation state arrays of five ints per class and gender for the creation preview, rebuilt
     * each time state 10 opens.
     */
    private int[][][] previewAnims = null;
    /**
     * Frame geometry of the highlighted role or gender column, recomputed by paint every frame.
     */
    private short boxX;
    private short boxY;
    private short boxHeight;
    private short boxWidth;
    /**
     * Left edge of column 0, used for slot 0 and gender 0.
     */
    private short leftX = 10;
    /**
     * Left edge of column 1, taken from the screen size at construction: 10 pixels past the
     * middle, or 5 pixels when screenClass is 0.
     */
    private short rightX = (short) (GameCanvas.screenWidth / 2 + (GameCanvas.screenClass != 0 ? 10 : 5));

    /**
     * Only loads the two menu images; game stays null until attach.
     */
    public GameMenu() {
        images = new Image[2];
        loadImages();
    }

    /**
     * Body of the loader thread started by state 21: loads the game data step by step, raising
     * loadProgress by 2 after each step, then switches to splash screen 2 from this background
     * thread.
     */
    public final void run() {
        game.loadBaseData();
        loadProgress += 2;
        game.loadImages();
        loadProgress += 2;
        game.loadSprites();
        game.loadAnimations();
        loadProgress += 2;
        game.loadTables();
        loadProgress += 2;
        // The player object must exist before finishLoading runs and before reply 1011 fills it
        // in.
        game.player = new EffectTable(game);
        loadProgress += 2;
        game.finishLoading();
        changeState((byte) 2);
    }

    /**
     * Fills images from imageNames; an IOException stops the loop, leaves later entries null and
     * is not reported.
     */
    public final void loadImages() {
        try {
            for (int index = 0; index < images.length; index++) {
                images[index] = Image.createImage("/" + imageNames[index] + ".png");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Tests for a record store by opening it without the create flag, so any failure counts as
     * absent. The finally block closes a store that did open and runs before either return.
     */
    private static boolean recordStoreExists(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Stores the canvas and enters state 26, which loads or creates the options; the next paint
     * then starts loading.
     */
    public final void attach(GameCanvas canvas) {
        this.game = canvas;
        changeState((byte) 26);
    }

    /**
     * Creates the commands and the account field for any mode, then the items of mode 0 (login) or
     * mode 4 (connection); other modes return without touching loginForm. Several callers use it
     * only to make sure rememberChoice and passwordField exist and to set screenMode to 0.
     */
    private void buildForms(byte mode) {
        screenMode = mode;
        okCommand = new Command(mode < 4 ? "Да" : "Да", Command.OK, 0);
        cancelCommand = new Command("Нет", Command.CANCEL, 1);
        // Prefilled from game.inputAccount and limited to 16 characters.
        accountField = new TextField("Логин:", game.inputAccount, 16, TextField.ANY);
        switch (mode) {
            case 0:
                loginForm = new Form("Введите пароль логин");
                passwordField = new TextField("Пароль:", game.inputPassword, 20, TextField.PASSWORD);
                rememberChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                rememberChoice.append("Запомнить", null);
                rememberChoice.setSelectedIndex(0, game.rememberPassword);
                String[] types = new String[]{
                    "Обычный", "Средний", "VIP"
                };
                accountTypeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, types, null);
                // Marks GameCanvas.accountType as the selected type, so that value must be 0, 1 or
                // 2 for the index to be in range.
                boolean[] flags;
                (flags = new boolean[]{
                    false, false, false
                })[GameCanvas.accountType] = true;
                accountTypeChoice.setSelectedFlags(flags);
                break;
            case 4:
                loginForm = new Form("");
                String[] modes = new String[]{
                    "1)автомат", "2)NET Соединение", "3)wap соединение"
                };
                connectionChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, modes, null);
                break;
            // Any other mode leaves loginForm as it was.
            default:
                return;
        }

    }

    /**
     * Builds the form for the mode and puts it on the display. Mode 4 gets no account field and no
     * cancel command, so the connection form can only be left with OK.
     */
    private void showForm(byte mode) {
        buildForms(mode);
        if (mode != 4) {
            loginForm.append(accountField);
        }
        switch (mode) {
            case 0:
                loginForm.append(passwordField);
                loginForm.append(rememberChoice);
                loginForm.append("Тип акаунта:");
                loginForm.append(accountTypeChoice);
                loginForm.append("注意:设置为低流量时,通讯速度将适当减慢,可能影响部分游戏体验.");
                break;
            case 4:
                loginForm.append("Выберите соединение:");
                loginForm.append(connectionChoice);
                break;
            default:
                break;
        }

        loginForm.addCommand(okCommand);
        if (mode != 4) {
            loginForm.addCommand(cancelCommand);
        }

        loginForm.setCommandListener(this);
        // The form replaces the canvas until commandAction puts the canvas back.
        Display.getDisplay(game.midlet).setCurrent(loginForm);
    }

    /**
     * Shows message on screen 11 from its first scroll line and records where to go when the
     * player confirms; see nextState for the negative values.
     */
    private void setNextState(byte state) {
        GameView.subState = 0;
        super.kind = 11;
        nextState = state;
    }

    /**
     * Decodes one server reply. Status 1 replies begin with a code byte and a text, both read
     * before the switch; status 0 replies carry the command's own body. Every read must follow the
     * server's field order, since a misaligned read shifts all later fields. Exceptions are
     * printed and swallowed, and the stream is closed in every case.
     */
    public final void handlePacket(int command, int status, DataInputStream stream) {
        String text = null;
        byte code = 0;

        try {
            if (status == 1) {
                code = stream.readByte();
                text = stream.readUTF();
            }

            switch (command) {
                case 1002: {
                    if (status == 1) {
                        // Registration error: the text before the first ampersand is shown and the
                        // rest is kept for the register screen; for "X&abc" it shows "X" and keeps
                        // "abc".
                        int separator = text.indexOf("&");
                        String head = text;
                        registerLogin = "";
                        if (separator != -1) {
                            head = text.substring(0, separator);
                            registerLogin = text.substring(separator + 1);
                        }
                        message = head;
                        setNextState((byte) -2);
                        break;
                    }

                    // Rebuilding the forms creates rememberChoice if the login form was never
                    // shown and sets screenMode to 0, so the login that follows takes the
                    // server-list path of reply 1003.
                    buildForms((byte) 0);
                    game.rememberPassword = rememberChoice.isSelected(0);
                    game.saveOptions();
                    game.savedAccount = game.inputAccount;
                    game.savedPassword = game.inputPassword;
                    game.inputAccountType = 1;
                    game.savedAccountType = game.inputAccountType;
                    game.saveAccount();
                    // A new account has no roles; the empty two-slot arrays keep the role screens
                    // from reading null arrays.
                    noRoles = true;
                    // Makes the confirm on screen 11 send the login instead of applying nextState
                    // 0.
                    pendingRelogin = true;
                    roleNames = new String[2];
                    roleLevels = new byte[2];
                    roleGenders = new byte[2];
                    roleClasses = new byte[2];
                    roleEquip = new int[2][8];
                    roleAnims = new int[2][5];
                    roleEffects = new int[2][5];
                    roleStyles = new byte[2];
                    roleDeleteDays = new byte[2];
                    roleItems = new byte[2][8];
                    message = stream.readUTF();
                    setNextState((byte) 0);
                    break;
                }
                case 1003:
                    // Login refused or needing action; the code byte selects the follow-up screen.
                    if (status == 1) {
                        // Codes 100 and 101 show the text on screen 30, where confirming opens the
                        // rename form.
                        if (code != 100 && code != 101) {
                            // Code 102 reports a finished rename: the new account and the password
                            // from the rename form become the saved login, and confirming starts a
                            // quick login with them.
                            if (code == 102) {
                                message = text;
                                game.savedAccount = newAccountField.getString().trim();
                                game.savedPassword = passwordField.getString().trim();
                                setNextState((byte) -3);
                                break;
                            }
                            GameView.subState = 0;
                            // Codes other than 0, 1, 100, 101 and 102 show the text and reopen the
                            // login form on confirm.
                            if (code != 0 && code != 1) {
                                message = text;
                                setNextState((byte) -1);
                                break;
                            }
                            // Codes 0 and 1 treat the text as a link: it is shown on screen 29 and
                            // opened when the player confirms.
                            message = "Ыы" + text + (code == 0 ? "Фан сайт." : "Фан сайт.");
                            linkUrl = text;
                            super.kind = 29;
                            break;
                        }
                        message = text;
                        GameView.subState = 0;
                        super.kind = 30;
                        break;
                    }
                    // Successful login from the login form: the credentials are saved, the session
                    // token stored and the cached server list dropped, so state 15 asks for a
                    // fresh one.
                    if (screenMode == 0) {
                        game.rememberPassword = rememberChoice.isSelected(0);
                        game.saveOptions();
                        game.savedAccount = game.inputAccount;
                        game.savedPassword = game.inputPassword;
                        game.savedAccountType = game.inputAccountType;
                        game.saveAccount();
                        NetworkClient.sessionToken = stream.readUTF();
                        serverStates = null;
                        changeState((byte) 15);
                        break;
                    }
                    // Success in any other mode only shows the returned text and returns to the
                    // main menu on confirm.
                    message = stream.readUTF();
                    setNextState((byte) 0);
                    break;
                case 1004:
                    if (status == 1) {
                        message = text;
                        setNextState((byte) 0);
                        break;
                    }
                    // Password reply: a fixed prefix followed by the returned string.
                    message = "密码为" + stream.readUTF();
                    setNextState((byte) 0);
                    break;
                case 1008:
                    // Status 0 saves the account with an empty password and role, which keeps
                    // quick login from being offered for it until those are saved again.
                    if (status == 0) {
                        message = stream.readUTF();
                        game.savedAccount = game.inputAccount;
                        game.savedAccountType = game.inputAccountType;
                        game.savedPassword = "";
                        game.savedRole = "";
                        game.saveAccount();
                    } else {
                        message = text;
                    }

                    GameView.subState = 0;
                    // Both outcomes go to screen 1, which can only scroll or return to the main
                    // menu.
                    super.kind = 1;
                    break;
                // Enter-game reply: fills the player and world state in a fixed field order, then
                // hands control to the game.
                case 1011: {
                    if (status == 1) {
                        message = text;
                        setNextState((byte) 0);
                        break;
                    }
                    game.loggedIn = true;
                    // Guest sessions are not written to the account store.
                    if (!game.guestMode) {
                        game.saveAccount();
                    }

                    game.player.name = stream.readUTF();
                    game.player.playerId = stream.readInt();
                    NetworkClient.setPlayerId(game.player.playerId);
                    // A long field that is read only to keep the stream aligned.
                    stream.readLong();
                    game.accountLevel = stream.readByte();
                    game.player.title = stream.readUTF();
                    game.player.setGender(stream.readByte());
                    game.player.setProfession(stream.readByte());
                    game.player.level = stream.readByte();
                    // Fifty attribute bytes are read here but passed to loadStats only after
                    // statPoints.
                    byte[] attributes = new byte[50];
                    stream.readFully(attributes);
                    game.player.statPoints = stream.readShort();
                    game.player.loadStats(attributes);
                    game.player.experience = stream.readInt();
                    game.player.equipIds = new int[8];
                    game.player.equipGrades = new byte[8];
                    game.player.equipLevels = new byte[8];
                    game.player.equipColors = new byte[8];
                    game.player.equipHoles = new byte[8];
                    game.player.equipStars = new byte[8];

                    // Each of the eight equipment slots sends id, level, grade, color, holes and
                    // stars; level comes before grade on the wire.
                    for (byte slot = 0; slot < 8; slot++) {
                        game.player.equipIds[slot] = stream.readInt();
                        game.player.equipLevels[slot] = stream.readByte();
                        game.player.equipGrades[slot] = stream.readByte();
                        game.player.equipColors[slot] = stream.readByte();
                        game.player.equipHoles[slot] = stream.readByte();
                        game.player.equipStars[slot] = stream.readByte();
                    }

                    int[] looks = new int[8];
                    for (byte slot = 0; slot < looks.length; slot++) {
                        looks[slot] = stream.readByte();
                    }
                    game.player.setEquipment(looks);

                    byte[] states = new byte[8];
                    for (byte slot = 0; slot < states.length; slot++) {
                        states[slot] = stream.readByte();
                    }
                    game.player.setEquipStates(states);
                    game.player.readBag(stream);
                    game.player.shortcuts = new short[8][4];

                    // Eight shortcut slots: type 0 carries a level, type 1 an item type, count and
                    // level, any other type nothing more.
                    for (byte slot = 0; slot < 8; slot++) {
                        short skillId = stream.readShort();
                        byte skillType = stream.readByte();
                        byte itemType = 0;
                        byte itemCount = 0;
                        byte level = 0;
                        if (skillType == 0) {
                            level = stream.readByte();
                        } else if (skillType == 1) {
                            itemType = stream.readByte();
                            itemCount = stream.readByte();
                            level = stream.readByte();
                        }

                        game.player.setSkillSlot(slot, skillId, skillType, level, itemType, itemCount, false);
                    }

                    game.money = stream.readInt();
                    game.currentMap = GameView.echoShort(stream.readShort(), false);
                    game.previousMap = GameView.echoShort(stream.readShort(), false);
                    int teamId = stream.readInt();
                    byte teamRole = stream.readByte();
                    // A team id of -1 means no party; team role 2 marks the party leader.
                    if (teamId != -1) {
                        game.player.partyId = teamId;
                        game.player.inTeam = true;
                        if (teamRole == 2) {
                            game.player.partyLeader = true;
                        }
                    }

                    int guildId = stream.readInt();
                    game.player.guildId = guildId;
                    // Guild details follow only for a non-negative guild id; the two trailing ints
                    // are read and dropped.
                    if (guildId >= 0) {
                        game.player.guildName = stream.readUTF();
                        game.player.guildLeader = stream.readByte() == 1;
                        stream.readInt();
                        stream.readInt();
                    }

                    if (game.player != null) {
                        game.player.active = false;
                    }

                    // Clears the message queue while holding its lock.
                    synchronized (game.messageQueue) {
                        game.messageQueue.removeAllElements();
                    }

                    short iconLength;
                    // A positive length is followed by that many bytes of encoded image; zero or
                    // less means the player has no icon.
                    if ((iconLength = stream.readShort()) > 0) {
                        byte[] iconData = new byte[iconLength];
                        stream.readFully(iconData, 0, iconData.length);
                        game.playerIcon = Image.createImage(iconData, 0, iconData.length);
                        game.player.hasIcon = true;
                    } else {
                        game.playerIcon = null;
                        game.player.hasIcon = false;
                    }

                    game.player.honor = stream.readInt();
                    EffectTable.readSkills(stream);
                    short linkCount = stream.readShort();
                    // The link table is sized from linkCount, then linkCount bytes are skipped
                    // before the world type and the linkCount rows of three shorts; with 2 links,
                    // 2 bytes are skipped and 6 shorts read.
                    game.mapLinks = new short[linkCount][3];
                    stream.skipBytes(linkCount);
                    GameCanvas.worldType = stream.readByte();

                    for (short link = 0; link < linkCount; link++) {
                        for (byte column = 0; column < 3; column++) {
                            short value = stream.readShort();
                            game.mapLinks[link][column] = value;
                        }
                    }

                    GameCanvas.serverFlag = stream.readByte();
                    // The point count is a single byte, each point two shorts.
                    game.mapPoints = new short[stream.readByte()][2];

                    for (int index = 0; index < game.mapPoints.length; index++) {
                        game.mapPoints[index][0] = stream.readShort();
                        game.mapPoints[index][1] = stream.readShort();
                    }

                    game.offlineShown = false;
                    game.offlineGain = stream.readInt();
                    game.offlineHours = stream.readInt();
                    game.offlineCoins = stream.readInt();
                    game.offlineExp = stream.readInt();
                    NetworkClient.sessionToken = stream.readUTF();
                    // Skips one byte when the stream still holds data at this point; the position
                    // shorts follow.
                    if (stream.available() > 0) {
                        stream.readByte();
                    }

                    game.player.posX = stream.readShort();
                    game.player.posY = stream.readShort();
                    GameCanvas.accountName = game.savedAccount;
                    // Hands the menu and tracker to the game, which takes over screen handling
                    // from here.
                    game.startGame(this, game.tracker);
                    break;
                }
                case 1012:
                    if (status == 1) {
                        message = text;
                        GameView.subState = 0;
                        super.kind = 3;
                        break;
                    }
                    // Put the new role into the first free slot.
                    for (byte slot = 0; slot < roleNames.length; slot++) {
                        // Fills the first empty slot, so roles gather on the left; if both slots
                        // are taken nothing is stored and only the message shows.
                        if (roleNames[slot] == null) {
                            roleNames[slot] = nicknameField.getString().trim();
                            roleLevels[slot] = 1;
                            roleGenders[slot] = gender;
                            roleClasses[slot] = roleClass;
                            // The first equipment value mirrors the class, as updatePreviewEquip
                            // does for the preview.
                            roleEquip[slot][0] = roleClass;
                            roleStyles[slot] = 0;
                            // -1 marks the new role as not pending deletion.
                            roleDeleteDays[slot] = -1;
                            break;
                        }
                    }

                    message = "Друмерр";
                    GameView.subState = 0;
                    super.kind = 3;
                    roleFocus = 0;
                    break;
                case 1013:
                    if (status == 1) {
                        message = text;
                        GameView.subState = 0;
                        super.kind = 3;
                        break;
                    }
                    // Deletion accepted: the slot shows a three-day countdown and focus moves to
                    // its button, which now offers cancel.
                    roleDeleteDays[game.roleSlot] = 3;
                    message = stream.readUTF();
                    GameView.subState = 0;
                    super.kind = 3;
                    roleFocus = 1;
                    break;
                case 1017:
                    if (status == 1) {
                        message = text;
                        setNextState((byte) 0);
                        break;
                    }
                    // Transfer reply: role, token, server address, message, server name and
                    // credentials arrive in this order, then the client restarts on the new
                    // address and the enter-game request is sent.
                    game.savedRole = stream.readUTF();
                    NetworkClient.sessionToken = stream.readUTF();
                    game.network.setAddress(stream.readUTF());
                    message = stream.readUTF();
                    game.savedServer = stream.readUTF();
                    game.savedAccount = stream.readUTF();
                    game.savedPassword = stream.readUTF();
                    game.savedAccountType = 0;
                    game.network.serverType = stream.readByte();
                    game.network.start();
                    enterGame();
                    break;
                case 1020: {
                    if (status == 1) {
                        message = text;
                        setNextState((byte) 0);
                        break;
                    }
                    byte count;
                    // The count is clamped to two slots; zero sends the player to role creation
                    // after the arrays are rebuilt.
                    if ((count = (byte) Math.min(2, stream.readByte())) == 0) {
                        noRoles = true;
                    } else {
                        noRoles = false;
                    }

                    roleNames = new String[2];
                    roleLevels = new byte[2];
                    roleGenders = new byte[2];
                    roleClasses = new byte[2];
                    roleEquip = new int[2][8];
                    roleAnims = new int[2][5];
                    roleEffects = new int[2][5];
                    roleDeleteDays = new byte[2];
                    roleStyles = new byte[2];
                    roleItems = new byte[2][8];

                    for (byte slot = 0; slot < count; slot++) {
                        roleNames[slot] = stream.readUTF();
                        roleLevels[slot] = stream.readByte();
                        roleGenders[slot] = stream.readByte();
                        // Byte between gender and class that is read and dropped.
                        stream.readByte();
                        roleClasses[slot] = stream.readByte();
                        roleStyles[slot] = stream.readByte();

                        // Eight equipment bytes then eight item bytes per role; roleAnims and
                        // roleEffects stay zero until state 7 sets the idle animation.
                        for (byte part = 0; part < roleEquip[slot].length; part++) {
                            roleEquip[slot][part] = stream.readByte();
                        }

                        for (byte part = 0; part < roleItems[slot].length; part++) {
                            roleItems[slot][part] = stream.readByte();
                        }

                        roleDeleteDays[slot] = stream.readByte();
                    }

                    game.saveAccount();
                    if (noRoles) {
                        changeState((byte) 10);
                        break;
                    }
                    changeState((byte) 7);
                    break;
                }
                case 1024:
                    if (status == 1) {
                        message = text;
                        GameView.subState = 0;
                        super.kind = 3;
                        break;
                    }
                    // Deletion cancelled: -1 clears the countdown and the button goes back to
                    // delete.
                    roleDeleteDays[game.roleSlot] = -1;
                    message = stream.readUTF();
                    GameView.subState = 0;
                    super.kind = 3;
                    roleFocus = 1;
                    break;
                case 6705:
                    // Two server time ints, stored as received.
                    game.serverTime = stream.readInt();
                    game.serverTimeBase = stream.readInt();
                    break;
                case 9550:
                    GameCanvas.readConfig(stream);
                    break;
                case 9950: {
                    // Version check against 20: a higher version keeps updateMessage and opens
                    // update screen 14 without reading the server list.
                    String version = stream.readUTF();
                    updateMessage = stream.readUTF();
                    if (!isVersionSupported(version, "20")) {
                        super.kind = 14;
                        break;
                    }
                    updateMessage = null;
                    serverCount = stream.readByte();
                    serverNames = new String[serverCount];
                    serverAddresses = new String[serverCount];
                    serverStates = new String[serverCount];
                    serverTypes = new byte[serverCount];

                    for (int index = 0; index < serverCount; index++) {
                        serverNames[index] = stream.readUTF();
                        serverAddresses[index] = stream.readUTF();
                        // The status byte indexes statusNames, so it must be between 0 and 5.
                        serverStates[index] = statusNames[stream.readByte()];
                        serverTypes[index] = stream.readByte();
                        // During quick login the first server whose name matches the saved one is
                        // entered at once, and the rest of the list is left unread.
                        if (quickLogin && serverNames[index].equals(game.savedServer)) {
                            enterServer(index);
                            return;
                        }
                    }

                    serverCursor = 0;
                    serverTop = 0;
                    // Without quick login the list opens at its top; with quick login reaching
                    // here, no saved server matched.
                    if (!quickLogin) {
                        super.kind = 16;
                        break;
                    }
                    message = "快速进入失败!";
                    setNextState((byte) 0);
                    break;
                }
                case 9970:
                    message = stream.readUTF();
                    setNextState((byte) 0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds the HTTP login request and waits on screen 27. In mode 0 the credentials come from
     * the saved account when useSaved is set, from the form when no relogin is pending, or stay as
     * they are after registration; other modes read only the account and use type 1. The URL
     * carries the trimmed, encoded account as a, the mode as b, the type as e, mode-specific c and
     * d, the channel and a zero mobile id.
     */
    private void sendLogin(byte mode, boolean useSaved, boolean flag) {
        if (mode == 0) {
            if (useSaved) {
                // Rebuilding the forms sets screenMode to 0, so a successful reply continues to
                // the server list.
                buildForms((byte) 0);
                game.inputAccount = game.savedAccount;
                game.inputPassword = game.savedPassword;
                game.inputAccountType = game.savedAccountType;
            } else if (!pendingRelogin) {
                game.inputAccount = accountField.getString();
                game.inputPassword = passwordField.getString();
                game.inputAccountType = 1;
            } else {
                // After registration the inputs already hold the new account; the forms are
                // rebuilt only so screenMode and rememberChoice are ready for the reply.
                buildForms((byte) 0);
            }
        } else {
            game.inputAccount = accountField.getString();
            game.inputAccountType = 1;
        }

        loginType = game.inputAccountType;
        try {
            // The menu client is created on first use from the Menu-Server setting with its
            // built-in default.
            if (game.network == null) {
                game.network = new NetworkClient(game, "/a", NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC", GameCanvas.connectionMode);
            }

            String url = NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC/login?" + "a=" + NetworkClient.encodeUrl(game.inputAccount.trim());
            url = url + "&b=" + mode;
            url = url + "&e=" + loginType;
            switch (mode) {
                case 0:
                    url = url + "&c=" + NetworkClient.encodeUrl(game.inputPassword.trim());
                    break;
                case 4:
                    url = url + "&c=" + NetworkClient.encodeUrl(passwordField.getString().trim());
                    url = url + "&d=" + NetworkClient.encodeUrl(newAccountField.getString().trim());
                    break;
                default:
                    break;
            }

            url = url + "&channel=" + GameCanvas.channel;
            url = url + "&mobileid=0";
            game.network.sendRequest(url);
            // Screen 27 waits for reply 1003; resetting ticks restarts the 3000-paint timeout.
            super.kind = 27;
            super.ticks = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the commands of the rename, login or connection, and nickname forms, putting the
     * canvas back on the display whenever a form is left; a failed validation shows a message and
     * keeps the form up.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == renameForm) {
            if (command == okCommand) {
                try {
                    if (game.network == null) {
                        game.network = new NetworkClient(game, "/a", NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC", GameCanvas.connectionMode);
                    }

                    // Rename request: mode 4, type 1, the old password as c and the new account as
                    // d; the answer arrives as reply 1003.
                    String url = NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC/login?" + "a=" + NetworkClient.encodeUrl(accountField.getString().trim());
                    url = url + "&b=4";
                    url = url + "&e=1";
                    url = url + "&c=" + NetworkClient.encodeUrl(passwordField.getString().trim());
                    url = url + "&d=" + NetworkClient.encodeUrl(newAccountField.getString().trim());
                    url = url + "&channel=" + GameCanvas.channel;
                    game.network.sendRequest(url);
                    waitText = "Ждите...";
                    super.kind = 9;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Display.getDisplay(game.midlet).setCurrent(game);
                return;
            }
            changeState((byte) 0);
            Display.getDisplay(game.midlet).setCurrent(game);
            return;
        }

        if (displayable == loginForm) {
            if (command == okCommand) {
                // Connection form: records that a connection was chosen and starts the route probe
                // of state 23.
                if (screenMode == 4) {
                    game.connectionSet = true;
                    game.saveOptions();
                    changeState((byte) 23);
                    Display.getDisplay(game.midlet).setCurrent(game);
                    return;
                }

                // The account must pass isLoginValid with bounds 4 and 16 before anything is sent.
                if (!GameCanvas.isLoginValid(accountField.getString(), 4, 16)) {
                    game.showMessage("QQ 4=16");
                    return;
                }

                switch (screenMode) {
                    case 0:
                        if (!GameCanvas.isPasswordValid(passwordField.getString(), 4, 20)) {
                            game.showMessage("Введите л сим..");
                            return;
                        }
                        // The selected index, 0 to 2, becomes the account type sent with the
                        // login.
                        GameCanvas.accountType = (byte) accountTypeChoice.getSelectedIndex();
                        break;
                    default:
                        break;
                }

                waitText = "Ждите...";
                super.ticks = 0;
                Display.getDisplay(game.midlet).setCurrent(game);
                // State 12 then sends the login from paint when the form was reached from login
                // item 1 or quick login is offered.
                changeState((byte) 12);
                return;
            }

            if (command == cancelCommand) {
                changeState((byte) 0);
                Display.getDisplay(game.midlet).setCurrent(game);
                return;
            }
        } else if (displayable == nicknameForm) {
            if (command == okCommand) {
                // The nickname is checked before the creation request goes out.
                if (!GameCanvas.isNicknameValid(nicknameField.getString())) {
                    game.showMessage("Пароль 3=6 симв.");
                    return;
                }

                waitText = "Ждите...";
                super.ticks = 0;
                super.kind = 9;
                Display.getDisplay(game.midlet).setCurrent(game);
                // Waiting screen 9 is set before sending, so reply 1012 can replace it.
                sendNickname();
            }

            if (command == cancelCommand) {
                changeState((byte) 7);
                Display.getDisplay(game.midlet).setCurrent(game);
                return;
            }
        }

    }

    /**
     * Sends the role creation request: guests go through guestLogin with channel, gender and
     * class, others enqueue packet 1012 with the trimmed nickname, class, gender and a zero byte.
     * A write failure is ignored, leaving the waiting screen to its timeout.
     */
    private void sendNickname() {
        if (game.guestMode) {
            game.network.guestLogin(GameCanvas.channel, gender, roleClass);
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(1012);
            out.writeUTF(nicknameField.getString().trim());
            out.writeByte(roleClass);
            out.writeByte(gender);
            out.writeByte(0);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Drops the menu images and the login and nickname forms; images is null afterwards, so the
     * menu screens must not be painted again.
     */
    public final void detach() {
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                if (images[index] != null) {
                    images[index] = null;
                }
            }

            images = null;
        }

        loginForm = null;
        nicknameForm = null;
    }

    /**
     * Applies a key to the current screen. In most screens key 1 and 2 move up and down, 3 and 4
     * left and right, 5 and 6 confirm and 7 goes back; screen 25 instead records the code it
     * receives.
     */
    public final void keyPressed(int key) {
        switch (super.kind) {
            case 0:
                switch (key) {
                    case 1:
                        // Wraps from the first entry to the last.
                        mainIndex--;
                        if (mainIndex < 0) {
                            mainIndex = (byte) (mainMenu.length - 1);
                        }
                        // Restarts the highlight flash drawn by paint.
                        super.ticks = 0;
                        break;
                    case 2:
                        mainIndex++;
                        if (mainIndex >= mainMenu.length) {
                            mainIndex = 0;
                        }
                        super.ticks = 0;
                        break;
                    case 5:
                        switch (mainIndex) {
                            case 0:
                                changeState((byte) 19);
                                return;
                            case 1:
                                subIndex = 0;
                                super.kind = 24;
                                return;
                            case 2:
                                infoPage = 0;
                                // Ten weaponInfo entries give five pages.
                                infoPageCount = (byte) (weaponInfo.length / 2);
                                // The static null check makes the version append happen once.
                                if (appVersion == null) {
                                    appVersion = game.midlet.getAppProperty("MIDlet-Version");
                                    int last = weaponInfo.length - 1;
                                    weaponInfo[last] = weaponInfo[last] + appVersion;
                                }
                                super.kind = 6;
                                return;
                            case 3:
                                super.kind = 22;
                                return;
                            case 4:
                                subIndex = 0;
                                // Item 4 opens submenu 28.
                                super.kind = 28;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case 1:
                        // Message scrolling: subState is the first visible line and is kept from
                        // going below 0; no upper bound is applied here.
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 11:
            case 29:
            case 30:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 6:
                        if (super.kind == 30) {
                            // Rename form prefilled with the account and password just used; its
                            // OK sends the mode 4 login.
                            okCommand = new Command("Да", Command.OK, 0);
                            cancelCommand = new Command("Нет", Command.CANCEL, 1);
                            renameForm = new Form("帐号名更换");
                            accountField = new TextField("Логин:", "" + game.inputAccount, 20, TextField.ANY);
                            passwordField = new TextField("Пароль:", "" + game.inputPassword, 20, TextField.ANY);
                            newAccountField = new TextField("Логин:", "", 20, TextField.ANY);
                            renameForm.append(accountField);
                            renameForm.append(passwordField);
                            renameForm.append(newAccountField);
                            renameForm.append("注意:账号变更仅可执行一次!变更成功后,请牢记新账号并使用新帐号登陆游戏!");
                            renameForm.addCommand(okCommand);
                            renameForm.addCommand(cancelCommand);
                            renameForm.setCommandListener(this);
                            Display.getDisplay(game.midlet).setCurrent(renameForm);
                            break;
                        }

                        if (super.kind == 29) {
                            try {
                                // Opens the link and then asks to quit whether or not the request
                                // succeeded.
                                game.midlet.platformRequest(linkUrl);
                            } catch (Exception ignored) {
                            } finally {
                                game.quitRequested = true;
                            }
                            break;
                        }

                        if (super.kind == 11) {
                            // After registration the confirm sends the login once and clears the
                            // flag.
                            if (pendingRelogin) {
                                sendLogin((byte) 0, false, false);
                                pendingRelogin = false;
                                break;
                            }
                            if (nextState == -1) {
                                showForm((byte) 0);
                                break;
                            }
                            if (nextState == -2) {
                                super.kind = 9;
                                if (game.registerScreen == null) {
                                    game.registerScreen = new RegisterScreen(game);
                                }
                                game.registerScreen.showRegister(true, registerLogin);
                                break;
                            }
                            if (nextState == -3) {
                                quickLogin = true;
                                sendLogin((byte) 0, true, false);
                                break;
                            }
                            // A non-negative nextState is entered through changeState.
                            changeState(nextState);
                            break;
                        }
                        // Screen 3, shown after role replies, returns to role selection.
                        changeState((byte) 7);
                        break;
                    case 7:
                        // Back only works on the link and rename screens; screens 3 and 11 are
                        // left with confirm.
                        if (super.kind != 29 && super.kind != 30) {
                            break;
                        }
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
            case 17:
                // The timeout and full-server screens return to the main menu on back.
                if (key == 7) {
                    changeState((byte) 0);
                    return;
                }
                break;
            case 5:
                switch (key) {
                    case 1:
                        if (--optionIndex < 0) {
                            optionIndex = (byte) (optionValues.length - 1);
                        }
                        break;
                    case 2:
                        if (++optionIndex > optionValues.length - 1) {
                            optionIndex = 0;
                        }
                        break;
                    case 3:
                        // Values cycle inside optionChoices of the current row; a two-choice row
                        // goes 0, 1, 0 and a three-choice row 0, 1, 2, 0.
                        optionValues[optionIndex]--;
                        if (optionValues[optionIndex] < 0) {
                            optionValues[optionIndex] = (byte) (optionChoices[optionIndex].length - 1);
                        }
                        break;
                    case 4:
                        optionValues[optionIndex]++;
                        if (optionValues[optionIndex] > optionChoices[optionIndex].length - 1) {
                            optionValues[optionIndex] = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        // Saving applies the connection mode to a running client as well as to the
                        // stored setting.
                        GameCanvas.connectionMode = optionValues[0];
                        if (game.network != null) {
                            game.network.setConnectionMode(GameCanvas.connectionMode);
                        }
                        GameCanvas.accountType = optionValues[2];
                        game.saveOptions();
                        changeState((byte) 0);
                        break;
                    case 7:
                        // Back leaves without copying the values.
                        game.vibrate(0L);
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (key) {
                    case 1:
                        infoPage--;
                        if (infoPage < 0) {
                            infoPage = (byte) (infoPageCount - 1);
                        }
                        break;
                    case 2:
                    case 5:
                        if (++infoPage > infoPageCount - 1) {
                            infoPage = 0;
                        }
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (key) {
                    case 1:
                        // Up focuses the role box only when the slot holds a role.
                        if (roleNames[game.roleSlot] != null) {
                            roleFocus = 0;
                        }
                        break;
                    case 2:
                        roleFocus = 1;
                        break;
                    case 3:
                        // Left and right choose slot 0 or 1; an empty slot puts focus on its
                        // create button.
                        game.roleSlot = 0;
                        if (roleNames[game.roleSlot] != null) {
                            roleFocus = 0;
                            break;
                        }
                        roleFocus = 1;
                        break;
                    case 4:
                        game.roleSlot = 1;
                        if (roleNames[game.roleSlot] != null) {
                            roleFocus = 0;
                            break;
                        }
                        roleFocus = 1;
                        break;
                    case 5:
                    case 6:
                        if (roleNames[game.roleSlot] != null) {
                            // A role pending deletion cannot be entered: focus 0 shows a notice
                            // and comes back here, focus 1 asks on screen 31 whether to cancel the
                            // deletion.
                            if (roleDeleteDays[game.roleSlot] >= 0) {
                                if (roleFocus == 0) {
                                    message = "3аебатая игра:)";
                                    setNextState((byte) 7);
                                } else if (roleFocus == 1) {
                                    GameView.subState = 0;
                                    super.kind = 31;
                                }
                                break;
                            }
                            // Focus 0 enters the game with the role, focus 1 asks on screen 8 to
                            // confirm deletion.
                            if (roleFocus == 0) {
                                enterGame();
                            } else if (roleFocus == 1) {
                                GameView.subState = 0;
                                super.kind = 8;
                            }
                            break;
                        }
                        // Empty slot: creation starts, moving to slot 0 first when that one is
                        // also empty, so roles fill from the left.
                        if (roleFocus == 1) {
                            if (roleNames[0] == null) {
                                game.roleSlot = 0;
                            }
                            changeState((byte) 10);
                        }
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 6:
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream out;
                            (out = new DataOutputStream(buffer)).writeShort(1013);
                            out.writeUTF("");
                            out.writeUTF(roleNames[game.roleSlot]);
                            NetworkClient.enqueue(buffer.toByteArray());
                            out.close();
                        } catch (Exception ignored) {
                        }
                        waitText = "Ждите...";
                        super.ticks = 0;
                        super.kind = 9;
                        Display.getDisplay(game.midlet).setCurrent(game);
                        break;
                    case 7:
                        changeState((byte) 7);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (key) {
                    case 1:
                        // The class cycles 0 to 2 with wrap and refreshes the preview equipment.
                        roleClass--;
                        if (roleClass < 0) {
                            roleClass = 2;
                        }
                        updatePreviewEquip();
                        animStep = 0;
                        break;
                    case 2:
                        roleClass++;
                        if (roleClass > 2) {
                            roleClass = 0;
                        }
                        updatePreviewEquip();
                        animStep = 0;
                        break;
                    case 3:
                        gender = 0;
                        animStep = 0;
                        break;
                    case 4:
                        gender = 1;
                        animStep = 0;
                        break;
                    case 5:
                    case 6:
                        // Confirming resets optionIndex and asks for final confirmation on screen
                        // 18.
                        optionIndex = 0;
                        super.kind = 18;
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 6:
                        // Non-guest players send the login with the form's mode; guests skip login
                        // and go straight to role creation with a client ready for guestLogin.
                        if (!game.guestMode) {
                            sendLogin(screenMode, false, false);
                            break;
                        }
                        if (game.network == null) {
                            game.network = new NetworkClient(game, "/a", NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC", GameCanvas.connectionMode);
                        }
                        changeState((byte) 10);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 6:
                        try {
                            // Opens the update link and asks to quit even if the request fails.
                            game.midlet.platformRequest(GameCanvas.updateUrl);
                        } catch (Exception ignored) {
                        } finally {
                            game.quitRequested = true;
                        }
                        break;
                    case 7:
                        game.quitRequested = true;
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (key) {
                    case 1:
                        // Up moves the cursor; on the top row it scrolls the window instead,
                        // stopping at the first server.
                        serverCursor--;
                        if (serverCursor < 0) {
                            serverCursor = 0;
                            serverTop--;
                            if (serverTop < 0) {
                                serverTop = 0;
                            }
                        }
                        break;
                    case 2:
                        // Down does nothing at the last server; otherwise the cursor moves and,
                        // once it would pass the last row, the window scrolls. With 12 servers and
                        // 10 rows, cursor 9 at top 0 becomes top 1, cursor 9, server 10.
                        if (serverTop + serverCursor + 1 >= serverNames.length) {
                            return;
                        }
                        serverCursor++;
                        if (serverCursor >= serverRows) {
                            serverCursor = (byte) (serverRows - 1);
                            if (serverTop < serverNames.length - serverRows) {
                                serverTop++;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        // The chosen server is the window start plus the cursor row.
                        enterServer(serverTop + serverCursor);
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (key) {
                    case 6:
                        // Account holders name the role in the nickname form; guests send the
                        // creation request at once.
                        if (!game.guestMode) {
                            okCommand = new Command("Да", Command.OK, 0);
                            cancelCommand = new Command("Нет", Command.CANCEL, 1);
                            nicknameForm = new Form("Ксардас");
                            nicknameField = new TextField("Введите ник:", "", 10, TextField.ANY);
                            nicknameForm.append(nicknameField);
                            nicknameForm.addCommand(okCommand);
                            nicknameForm.addCommand(cancelCommand);
                            nicknameForm.setCommandListener(this);
                            Display.getDisplay(game.midlet).setCurrent(nicknameForm);
                            break;
                        }
                        sendNickname();
                        super.kind = 9;
                        break;
                    case 7:
                        super.kind = 10;
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                switch (key) {
                    case 1:
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = (byte) (loginMenu.length - 1);
                        }
                        super.ticks = 0;
                        break;
                    case 2:
                        subIndex++;
                        if (subIndex >= loginMenu.length) {
                            subIndex = 0;
                        }
                        super.ticks = 0;
                        break;
                    case 5:
                        // Each confirm starts from a plain login, neither quick nor guest.
                        quickLogin = false;
                        game.guestMode = false;
                        switch (subIndex) {
                            case 0:
                                // Item 0 is quick login when changeState offered it on opening,
                                // otherwise registration.
                                if (loginMenu[0] == "Быс.вход") {
                                    quickLogin = true;
                                    sendLogin((byte) 0, true, false);
                                    break;
                                }
                                super.kind = 9;
                                if (game.registerScreen == null) {
                                    game.registerScreen = new RegisterScreen(game);
                                }
                                game.registerScreen.showRegister(true, "");
                                break;
                            case 1:
                                // Loads the saved account so the form opens prefilled.
                                loadAccount();
                                showForm((byte) 0);
                                break;
                            case 2:
                                // With quick login offered item 2 is registration; otherwise it is
                                // the guest entry.
                                if (loginMenu[0] == "Быс.вход") {
                                    super.kind = 9;
                                    if (game.registerScreen == null) {
                                        game.registerScreen = new RegisterScreen(game);
                                    }
                                    game.registerScreen.showRegister(true, "");
                                    break;
                                }
                                game.guestMode = true;
                                changeState((byte) 12);
                                break;
                            case 3:
                                subIndex = 0;
                                super.kind = 20;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                // Any key on this menu restarts the highlight flash.
                super.ticks = 0;
                switch (key) {
                    case 1:
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = (byte) (siteMenu.length - 1);
                        }
                        break;
                    case 2:
                        subIndex++;
                        if (subIndex >= siteMenu.length) {
                            subIndex = 0;
                        }
                        break;
                    case 5: {
                        quickLogin = false;
                        game.guestMode = false;
                        String text = null;
                        String url = "http://online.fansite.example";
                        switch (subIndex) {
                            case 0:
                                text = "Фан сайт online.fansite.example";
                                break;
                            case 1:
                                text = "Фан сайт: online.fansite.example";
                                break;
                            case 2:
                                text = "Фан сайт: online.fansite.example";
                                break;
                            default:
                                break;
                        }
                        // Every entry opens the same link on screen 29; only the caption differs.
                        message = text;
                        linkUrl = url;
                        super.kind = 29;
                        return;
                    }
                    case 7:
                        // Back returns to the login menu with the cursor on its last item;
                        // changeState resets subIndex, so it is set afterwards.
                        changeState((byte) 19);
                        subIndex = (byte) (loginMenu.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                switch (key) {
                    case 7:
                        // Back is ignored until the probe has reported a connection mode.
                        if (initDone) {
                            changeState((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                switch (key) {
                    case 1:
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = (byte) (settingsMenu.length - 1);
                        }
                        super.ticks = 0;
                        break;
                    case 2:
                        subIndex++;
                        if (subIndex >= settingsMenu.length) {
                            subIndex = 0;
                        }
                        super.ticks = 0;
                        break;
                    case 5:
                        switch (subIndex) {
                            case 0:
                                showForm((byte) 4);
                                return;
                            case 1:
                                // The option panel is created once, and the rows start from the
                                // current settings.
                                if (game.optionPanel == null) {
                                    game.optionPanel = new OptionPanel(game);
                                }
                                optionIndex = 0;
                                optionValues[0] = GameCanvas.connectionMode;
                                optionValues[1] = 0;
                                optionValues[2] = GameCanvas.accountType;
                                super.kind = 5;
                                return;
                            case 2:
                                // Key capture starts with all seven codes set to 99999 and the
                                // countdown primed.
                                keyCodes = new int[]{99999, 99999, 99999, 99999, 99999, 99999, 99999};
                                saveCountdown = 179;
                                capturingKeys = true;
                                super.kind = 25;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 25:
                if (capturingKeys) {
                    // The first slot still marked 99999 takes the pressed key code.
                    for (int index = 0; index < keyCodes.length; index++) {
                        if (keyCodes[index] == 99999) {
                            // Negative device codes are stored as their absolute value.
                            keyCodes[index] = Math.abs(key);
                            return;
                        }
                    }
                    // All seven codes captured: further keys are ignored until paint ends capture.
                    return;
                }
                // Reached from paint with key 0 once the countdown has run out: the captured codes
                // become the game keys and are saved.
                if (saveCountdown < 0) {
                    GameCanvas.keyUp = keyCodes[0];
                    GameCanvas.keyDown = keyCodes[1];
                    GameCanvas.keyLeft = keyCodes[2];
                    GameCanvas.keyRight = keyCodes[3];
                    GameCanvas.keyFire = keyCodes[4];
                    GameCanvas.keySoftLeft = keyCodes[5];
                    GameCanvas.keySoftRight = keyCodes[6];
                    GameCanvas.saveKeys();
                    changeState((byte) 0);
                    return;
                }
                // A key pressed during the countdown restarts capture from the first key.
                keyCodes = new int[]{99999, 99999, 99999, 99999, 99999, 99999, 99999};
                saveCountdown = 179;
                capturingKeys = true;
                return;
            case 28:
                switch (key) {
                    case 1:
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = (byte) (linksMenu.length - 1);
                        }
                        super.ticks = 0;
                        break;
                    case 2:
                        subIndex++;
                        if (subIndex >= linksMenu.length) {
                            subIndex = 0;
                        }
                        super.ticks = 0;
                        break;
                    case 5:
                        switch (subIndex) {
                            case 0:
                                // Entries 0 and 1 open a page; every entry, the last one included,
                                // then asks to quit.
                                game.openUrl("http://online.fansite.example");
                                break;
                            case 1:
                                game.openUrl("http://online.fansite.example/forum/");
                                break;
                            default:
                                break;
                        }
                        game.quitRequested = true;
                        break;
                    case 7:
                        changeState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break;
                    case 6:
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream out;
                            (out = new DataOutputStream(buffer)).writeShort(1024);
                            out.writeUTF(roleNames[game.roleSlot]);
                            NetworkClient.enqueue(buffer.toByteArray());
                            out.close();
                        } catch (Exception ignored) {
                        }
                        waitText = "Ждите...";
                        super.ticks = 0;
                        super.kind = 9;
                        Display.getDisplay(game.midlet).setCurrent(game);
                        break;
                    case 7:
                        changeState((byte) 7);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }

    }

    /**
     * Connects to the chosen server and asks for its role list. Servers in maintenance are refused
     * when mainIndex is below 2 and full servers lead to screen 17; both cases drop the cached
     * list so the next visit fetches it again.
     */
    private void enterServer(int index) {
        if (mainIndex < 2 && serverStates[index].equals("维护")) {
            message = "[" + serverNames[index] + "]正在维护中,暂停使用.";
            setNextState((byte) 0);
            serverStates = null;
            return;
        }

        if (serverStates[index].equals("满员")) {
            super.ticks = 0;
            super.kind = 17;
            serverStates = null;
            return;
        }

        game.network.setAddress(serverAddresses[index]);
        game.savedServer = serverNames[index];
        game.network.serverType = serverTypes[index];
        game.network.start();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(1020);
            // DataOutputStream.write(int) sends only the low byte of platformId.
            out.write(GameCanvas.platformId);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception ignored) {
        }

        // Reply 1020 replaces this waiting screen with role creation or selection.
        waitText = "Ждите...";
        super.ticks = 0;
        super.kind = 9;
    }

    /**
     * Sends enter-game packet 1011 for the selected slot and waits on screen 9; guests keep
     * whatever savedRole they already had. Fields in order: account, role, client type, platform
     * id, screen width and height, account type.
     */
    private void enterGame() {
        if (!game.guestMode) {
            game.savedRole = roleNames[game.roleSlot];
            game.saveOptions();
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(1011);
            out.writeUTF(game.savedAccount);
            out.writeUTF(game.savedRole);
            out.writeByte(game.clientType);
            out.writeByte(GameCanvas.platformId);
            out.writeShort(GameCanvas.screenWidth);
            out.writeShort(GameCanvas.screenHeight);
            out.writeByte(GameCanvas.accountType);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception ignored) {
        }

        waitText = "Ждите...";
        super.ticks = 0;
        super.kind = 9;
    }

    /**
     * Key releases have no effect in the menu.
     */
    public final void keyReleased(int key) {
    }

    /**
     * For roleClass 2 the result is {2, 3, 3, 3, 3, 3, 3, 3}.
     */
    private void updatePreviewEquip() {
        for (byte index = 0; index < previewEquip.length; index++) {
            if (index == 0) {
                previewEquip[0] = roleClass;
            } else {
                previewEquip[index] = 1 + roleClass;
            }
        }

    }

    /**
     * Reads the saved account from record 1 of VPLAYER, creating the store and a blank record when
     * it is empty. Fields in order: account, password, role and server as UTF strings, then the
     * account type byte, so any writer must keep this layout. The inputs are copied from the saved
     * values only when no account has been typed; the returned flag, a password longer than one
     * character, is ignored by the callers here.
     */
    private boolean loadAccount() {
        boolean hasPassword = false;

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("VPLAYER", true)).getNumRecords() == 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(buffer)).writeUTF("");
                out.writeUTF("");
                out.writeUTF("");
                out.writeUTF("");
                out.writeByte(0);
                byte[] data = buffer.toByteArray();
                store.addRecord(data, 0, data.length);
                out.close();
                buffer.close();
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(input);
            game.savedAccount = in.readUTF().trim();
            game.savedPassword = in.readUTF().trim();
            game.savedRole = in.readUTF().trim();
            if (game.savedPassword.length() > 1) {
                hasPassword = true;
            }

            game.savedServer = in.readUTF().trim();
            game.savedAccountType = in.readByte();
            in.close();
            input.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (game.inputAccount.equals("")) {
            game.inputAccount = game.savedAccount;
            game.inputPassword = game.savedPassword;
            game.inputAccountType = game.savedAccountType;
        }

        return hasPassword;
    }

    /**
     * Draws one page of credits with 20-pixel rows. Rows per page are (screenHeight - 10) / 20: a
     * 208-pixel screen gives 9, so 18 lines fill pages 0 and 1, and subState wraps to 0 once it
     * passes 18 / 9 = 2.
     */
    private void drawCredits() {
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        int perPage = (GameCanvas.screenHeight - 10) / 20;
        if (GameView.subState > credits.length / perPage) {
            GameView.subState = 0;
        }

        for (int index = 0; index < credits.length; index++) {
            if (index >= GameView.subState * perPage && index < (GameView.subState + 1) * perPage) {
                game.graphics.setColor(16777215);
                // Section headings are drawn in a different color.
                if (index == 2 || index == 4 || index == 8 || index == 12 || index == 16) {
                    game.graphics.setColor(16432133);
                }
                // For visible indices the subscript reduces to index itself; the y offset restarts
                // at 5 on each page through index % perPage.
                game.graphics.drawString(credits[GameView.subState * perPage + (index - GameView.subState * perPage) % perPage], GameCanvas.screenWidth / 2, 5 + 20 * (index % perPage), Graphics.HCENTER | Graphics.TOP);
            }
        }

        game.setSoftKeys("Нет", "");
    }

    /**
     * Accepts only the first mode reported after state 23 cleared initDone, and is synchronized so
     * two reports cannot both apply; the mode goes to the global setting, the client and the
     * stored options.
     */
    final synchronized void setConnectionMode(byte mode) {
        if (!initDone) {
            initDone = true;
            GameCanvas.connectionMode = mode;
            game.network.setConnectionMode(mode);
            game.saveOptions();
        }
    }

    /**
     * Draws the current screen and runs the timed transitions: splash after 30 ticks, waiting
     * screens after 3000 ticks, and the key save once its countdown ends. ticks is raised before
     * anything is drawn.
     */
    public final void paint() {
        super.ticks++;
        switch (super.kind) {
            case 0:
            case 19:
            case 20:
            case 24:
            case 28:
                game.graphics.setColor(16777215);
                game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The cover's bottom edge sits one font height per menu entry, plus screenClass,
                // above the screen bottom.
                game.graphics.drawImage(images[coverImage], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - (mainMenu.length + GameCanvas.screenClass) * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.BOTTOM);

                for (byte index = 0; index < mainMenu.length; index++) {
                    // Entries are stacked up from the bottom, one font height plus one pixel
                    // apart.
                    int y = GameCanvas.screenHeight - (mainMenu.length - index) * (GameCanvas.fontHeight + 1);
                    game.graphics.setColor(0);
                    if (index == mainIndex && super.kind == 0) {
                        // The highlight flashes for the first four ticks after a move: ticks 2
                        // gives 10057489 + 2 × 2232593 = 14522675, later ticks keep the base
                        // color.
                        game.graphics.setColor(10057489 + (super.ticks < 4 ? super.ticks * 2232593 : 0));
                        game.graphics.drawLine(0, y + GameCanvas.fontHeight / 2, GameCanvas.screenWidth, y + GameCanvas.fontHeight / 2);
                        game.graphics.setColor(2236962);
                    }

                    game.graphics.drawString(mainMenu[index], GameCanvas.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                }

                if (super.kind != 0) {
                    // Submenus overlay the lower part of the main menu in their own frame, their
                    // rows lined up with the main rows.
                    String[] items = super.kind == 19 ? loginMenu : siteMenu;
                    if (super.kind == 24) {
                        items = settingsMenu;
                    } else if (super.kind == 28) {
                        items = linksMenu;
                    }

                    game.drawFrame((byte) 15, 10, GameCanvas.screenHeight - mainMenu.length * (GameCanvas.fontHeight + 1) - 5, GameCanvas.screenWidth - 20, items.length * (GameCanvas.fontHeight + 1) + 10, true);

                    for (byte index = 0; index < items.length; index++) {
                        int y = GameCanvas.screenHeight - (mainMenu.length - index) * (GameCanvas.fontHeight + 1);
                        game.graphics.setColor(0);
                        if (index == subIndex) {
                            game.graphics.setColor(10057489 + (super.ticks < 4 ? super.ticks * 2232593 : 0));
                            game.graphics.drawLine(13, y + GameCanvas.fontHeight / 2, GameCanvas.screenWidth - 15, y + GameCanvas.fontHeight / 2);
                            game.graphics.setColor(16711422);
                        }

                        game.graphics.drawString(items[index], GameCanvas.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    return;
                }
                break;
            case 1:
                clearScreen();
                game.drawTextBox(message, GameView.subState, true);
                game.setSoftKeys("Нет", "");
                return;
            case 2:
                game.graphics.setColor(16777215);
                game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.graphics.drawImage(images[0], (GameCanvas.screenWidth - images[0].getWidth()) / 2, GameCanvas.screenHeight / 10, 0);
                game.graphics.setColor(0);
                game.graphics.drawString("~CHAOS~", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                game.graphics.drawString("Gamestudio.example", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + GameCanvas.fontHeight + 2, Graphics.HCENTER | Graphics.TOP);
                game.graphics.drawString("© 2009 Перевел~ABC~", 2, GameCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                // After 30 ticks the splash leads to the main menu, or to the connection form when
                // no connection has been chosen yet.
                if (super.ticks > 30) {
                    if (game.connectionSet) {
                        changeState((byte) 0);
                        return;
                    }
                    showForm((byte) 4);
                    return;
                }
                break;
            case 3:
            case 11:
                clearScreen();
                game.drawTextBox(message, GameView.subState, true);
                game.setSoftKeys("", "Да");
                return;
            case 4:
                clearScreen();
                game.drawTextBox("Отлично", -1, true);
                game.setSoftKeys("Нет", "");
                return;
            case 5:
                clearScreen();
                game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                game.graphics.setColor(GameCanvas.palette[2][1]);
                // The highlight bar follows optionIndex in 34-pixel steps.
                game.graphics.fillRect(3, optionIndex * 34 + 16, GameCanvas.screenWidth - 6, 17);
                game.optionPanel.draw((byte) 3, optionNames, optionChoices, optionValues, game.optionStyle);
                game.setSoftKeys("Нет", "保存");
                return;
            case 6: {
                String[] pages = weaponInfo;
                byte page = infoPage;
                clearScreen();
                drawDivider(0);
                game.graphics.setColor(GameCanvas.palette[2][0]);
                // The heading is entry 2p and the body entry 2p+1 of weaponInfo.
                game.graphics.drawString(pages[page * 2], 14, 4, Graphics.TOP | Graphics.LEFT);
                game.drawWrapped(pages[page * 2 + 1], 4, 25, GameCanvas.screenWidth - 8, 0, 6, Graphics.TOP | Graphics.LEFT);
                game.setSoftKeys("Нет", "");
                return;
            }
            case 7: {
                clearScreen();
                drawDivider(0);
                String title = "Выбор..";
                game.graphics.setColor(15724527);
                game.graphics.drawString(title, 14, 4, 0);
                // The frame sits on the selected slot's column; focus 1 frames the smaller button
                // below it instead.
                boxX = game.roleSlot == 0 ? leftX : rightX;
                boxY = (short) (GameCanvas.screenHeight / 2 - 35);
                boxHeight = (short) (GameCanvas.screenClass == 0 ? 74 : 78);
                boxWidth = (short) (GameCanvas.screenWidth / 2 - (GameCanvas.screenClass == 0 ? 0 : 10));
                if (roleFocus == 0) {
                    game.drawFrame((byte) 15, boxX - 5, boxY, boxWidth, boxHeight, true);
                } else {
                    game.drawFrame((byte) 15, boxX + boxWidth / 2 - 31, boxY + boxHeight, 46, 24, true);
                }

                for (byte slot = 0; slot < roleNames.length; slot++) {
                    if (roleNames[slot] != null) {
                        game.drawActor((slot == 0 ? leftX : rightX) + GameCanvas.screenWidth / 4 - 25, GameCanvas.screenHeight / 2 - 15, roleClasses[slot], roleStyles[slot], (byte) 2, roleAnims[slot], super.ticks, roleGenders[slot], roleClasses[slot], roleEquip[slot], roleItems[slot], true, roleEffects[slot], false);
                        int levelOffsetX = 44;
                        int levelOffsetY = 27;
                        if (GameCanvas.lowGraphics) {
                            game.graphics.setColor(GameCanvas.palette[0][0]);
                            // Low graphics draws a text label, otherwise an image region, and the
                            // level number is placed to match.
                            game.graphics.drawString("等级", (slot == 0 ? leftX : rightX) + GameCanvas.screenWidth / 4 - 25, GameCanvas.screenHeight / 2 - (GameCanvas.screenClass == 0 ? 20 : 0) + 24, 0);
                            levelOffsetX = 38;
                            levelOffsetY = 30;
                        } else {
                            game.drawRegion((slot == 0 ? leftX : rightX) + GameCanvas.screenWidth / 4 - 25 + 20, GameCanvas.screenHeight / 2 - (GameCanvas.screenClass == 0 ? 20 : 0) + 24, 22, 11, 66, 0, game.images[18], 0);
                        }

                        game.drawNumber((slot == 0 ? leftX : rightX) + GameCanvas.screenWidth / 4 - 25 + levelOffsetX, GameCanvas.screenHeight / 2 - (GameCanvas.screenClass == 0 ? 17 : 0) + levelOffsetY, roleLevels[slot], Graphics.TOP | Graphics.LEFT);
                        game.graphics.setColor(game.roleSlot == slot ? 16777164 : 11513775);
                        game.graphics.drawString(roleNames[slot], (slot == 0 ? leftX : rightX) + boxWidth / 2, GameCanvas.screenHeight / 2 - 15 - 2, Graphics.HCENTER | Graphics.BOTTOM);
                        if (roleDeleteDays[slot] >= 0) {
                            game.graphics.setColor(16711680);
                            // Shows at least 1 day even when the count is 0.
                            game.graphics.drawString(Math.max(1, roleDeleteDays[slot]) + "天后删除", (slot == 0 ? leftX : rightX) + boxWidth / 2, GameCanvas.screenHeight / 2 - 15 - 2 + GameCanvas.fontHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }

                    if (roleFocus == 1 && game.roleSlot == slot) {
                        game.graphics.setColor(16777164);
                    } else {
                        game.graphics.setColor(11513775);
                    }

                    // Button label: cancel for a role pending deletion, select for a role, create
                    // for an empty slot.
                    if (roleNames[slot] != null && roleDeleteDays[slot] >= 0) {
                        game.graphics.drawString("取消", (slot == 0 ? leftX : rightX) + boxWidth / 2 - 20, boxY + boxHeight + 5, 0);
                    } else {
                        game.graphics.drawString(roleNames[slot] != null ? "Выбор" : "Создать", (slot == 0 ? leftX : rightX) + boxWidth / 2 - 20, boxY + boxHeight + 5, 0);
                    }
                }

                game.setSoftKeys("Нет", "Да");
                return;
            }
            case 8:
                clearScreen();
                game.drawTextBox("Создание нового =)", GameView.subState, true);
                game.setSoftKeys("Нет", "Да");
                return;
            case 9:
            case 27:
                game.drawWaiting(waitText);
                // Waiting longer than 3000 paints gives up and shows screen 4.
                if (super.ticks > 3000) {
                    super.ticks = 0;
                    super.kind = 4;
                }
                break;
            case 10:
            case 18: {
                clearScreen();
                drawDivider(0);
                String title = "Выберите персонажа";
                game.graphics.setColor(15724527);
                game.graphics.drawString(title, 14, 4, 0);
                boxX = gender == 0 ? leftX : rightX;
                int centerX = GameCanvas.screenWidth / 2;
                // screenClass 0 or 1 puts the selector at 10, 2 or 3 at 40, through integer
                // division.
                int top = 10 + GameCanvas.screenClass / 2 * 30;
                // Arrows bob by a pixel depending on whether ticks is a multiple of 6; the third
                // value picks the arrow direction.
                int[][] arrows = new int[][]{
                    {centerX - 8, top - 10 + (super.ticks % 6 == 0 ? -1 : 1), 0},
                    {centerX - 8, top + 3 * GameCanvas.fontHeight + (super.ticks % 6 == 0 ? 1 : -1), 2},
                    {centerX - 2 * GameCanvas.fontHeight - 14 + (super.ticks % 6 == 0 ? -1 : 1), top + GameCanvas.fontHeight + 3, 3},
                    {centerX + 2 * GameCanvas.fontHeight + 6 + (super.ticks % 6 == 0 ? 1 : -1), top + GameCanvas.fontHeight + 3, 1}
                };

                for (int index = 0; index < 4; index++) {
                    game.drawArrow(arrows[index][0], arrows[index][1], arrows[index][2]);
                }

                // Previous, current and next class names, current one highlighted.
                for (byte row = 0; row < 3; row++) {
                    game.graphics.setColor(row == 1 ? 15724527 : 8947848);
                    // (3 + roleClass - 1 + row) % 3 keeps the index non-negative: roleClass 0
                    // gives classes 2, 0, 1.
                    game.graphics.drawString(EffectTable.classNames[(3 + roleClass - 1 + row) % 3], centerX, top + row * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
                }

                game.graphics.setColor(gender == 0 ? 15724527 : 8947848);
                game.graphics.drawString("Муж.", centerX - 2 * GameCanvas.fontHeight, top + GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
                game.graphics.setColor(gender == 1 ? 15724527 : 8947848);
                game.graphics.drawString("Жен", centerX + 2 * GameCanvas.fontHeight, top + GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
                if (GameCanvas.screenClass == 0) {
                    game.graphics.setColor(13619151);
                    game.graphics.drawRoundRect(boxX + gender * 10, GameCanvas.screenHeight / 2 - 15, 40, 50, 20, 20);
                } else {
                    game.drawFrame((byte) 15, boxX, GameCanvas.screenHeight / 2 - 30, centerX - 20, 75, true);
                }

                for (int sex = 0; sex < 2; sex++) {
                    // Both genders are drawn side by side with the shared preview equipment.
                    game.drawActor((sex == 0 ? leftX : rightX) + GameCanvas.screenWidth / 4 - 25 + 5 + (sex == 1 && GameCanvas.screenClass == 0 ? 10 : 0), GameCanvas.screenHeight / 2 - 15, roleClass, (byte) 0, (byte) 2, previewAnims[roleClass][sex], super.ticks, sex, roleClass, previewEquip, null, true, null, false);
                }

                // The chosen gender plays the cycle; setAnimation is called only when element 1 of
                // its state differs from the step's id, e.g. class 2, gender 1, step 6 gives 22 +
                // 31 = 53.
                if (previewAnims[roleClass][gender][1] != (roleClass == 2 ? mageAnimFrames[animStep] : animFrames[animStep]) + (gender == 1 ? 31 : 0)) {
                    game.animators[roleClass].setAnimation((roleClass == 2 ? mageAnimFrames[animStep] : animFrames[animStep]) + (gender == 1 ? 31 : 0), 0, previewAnims[roleClass][gender]);
                }

                // When element 4 reaches 0 the step advances, wrapping after nine entries.
                if (previewAnims[roleClass][gender][4] == 0) {
                    animStep = (byte) ((animStep + 1) % animFrames.length);
                    game.animators[roleClass].setAnimation((roleClass == 2 ? mageAnimFrames[animStep] : animFrames[animStep]) + (gender == 1 ? 31 : 0), 0, previewAnims[roleClass][gender]);
                }

                // The other gender is held on animation 4 plus its own gender offset.
                game.animators[roleClass].setAnimation(4 + (gender == 0 ? 31 : 0), 0, previewAnims[roleClass][(gender + 1) % 2]);
                if (super.kind == 18) {
                    game.drawTextBox("Выбрано:  " + (gender == 1 ? "Жен" : "Муж.") + EffectTable.classNames[roleClass], -1, true);
                    game.setSoftKeys("修改", "Да");
                    return;
                }
                game.setSoftKeys("Нет", "Да");
                return;
            }
            case 12:
                // Non-guest logins are sent straight from paint when arriving from login item 1 or
                // while quick login is offered; guests see the message and confirm instead.
                if (!game.guestMode && (subIndex == 1 || loginMenu[0] == "Быс.вход")) {
                    sendLogin(screenMode, false, false);
                    return;
                }
                clearScreen();
                game.drawTextBox(message, GameView.subState, true);
                game.setSoftKeys("", "Да");
                return;
            case 13:
                clearScreen();
                game.drawTextBox("封测中不开放此功能", GameView.subState, true);
                game.setSoftKeys("Нет", "");
                return;
            case 14:
                clearScreen();
                game.drawTextBox(updateMessage, GameView.subState, true);
                game.setSoftKeys("Фак", "更新");
                return;
            case 15:
                game.drawWaiting("Ждите...");
                if (super.ticks > 3000) {
                    super.ticks = 0;
                    super.kind = 4;
                    return;
                }
                break;
            case 16:
                clearScreen();
                game.drawFrame((byte) 15, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.fontHeight - 26, true);
                game.graphics.setColor(GameCanvas.palette[2][1]);
                // Highlight bar at 23 + 22 × cursor; rows are 22 pixels apart starting at 24.
                game.graphics.fillRect(3, 23 + serverCursor * 22, GameCanvas.screenWidth - 6, 21);

                for (int row = 0; row < serverRows && serverTop + row < serverNames.length; row++) {
                    game.graphics.setColor(GameCanvas.palette[2][0]);
                    game.graphics.drawString(serverNames[serverTop + row], 5, 24 + row * 22, 0);
                    String state = serverStates[serverTop + row];
                    game.graphics.drawString(state, GameCanvas.screenWidth / 2 + 22, 24 + row * 22, 0);
                }

                // Arrows appear when servers exist above or below the window.
                if (serverTop > 0) {
                    game.drawArrow(GameCanvas.screenWidth - 18, 25 + (super.ticks % 6 == 0 ? -1 : 1), 0);
                }

                if (serverTop < serverNames.length - serverRows) {
                    game.drawArrow(GameCanvas.screenWidth - 18, 100 + (super.ticks % 6 == 0 ? 1 : -1), 2);
                }

                game.setSoftKeys("Нет", "Да");
                return;
            case 17:
                game.drawTextBox("(=", -1, true);
                game.setSoftKeys("Нет", "");
                return;
            case 21: {
                clearScreen();
                game.graphics.setColor(15724527);
                for (byte line = 0; line < loadingLines.length; line++) {
                    // Lines are stacked upward from the middle, the last one ending with
                    // loadProgress and a percent sign.
                    game.graphics.drawString(loadingLines[line] + (line == loadingLines.length - 1 ? loadProgress + "%" : ""), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - GameCanvas.fontHeight * (loadingLines.length - 1 - line), Graphics.HCENTER | Graphics.BOTTOM);
                }

                // The bar is two thirds of the screen wide and fills (barWidth - 4) × loadProgress
                // / 100 pixels: 160 wide at 10 gives 15.
                int barWidth = (GameCanvas.screenWidth << 1) / 3;
                game.graphics.setColor(0);
                game.graphics.fillRect((GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14);
                game.drawFrame((byte) 15, (GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14, true);
                game.graphics.setColor(11141120);
                game.graphics.fillRect((GameCanvas.screenWidth - barWidth) / 2 + 2, GameCanvas.screenHeight / 2 + 3 + 2, (barWidth - 4) * loadProgress / 100, 10);
                game.drawFrame((byte) 15, (GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14, false);
                return;
            }
            case 22:
                drawCredits();
                return;
            case 23:
                clearScreen();
                if (initDone) {
                    game.drawTextBox("Выполнено.", -1, true);
                    game.setSoftKeys("Да", "");
                    return;
                }
                game.drawWaiting("Идет инициали3ация обождите немного. . .");
                return;
            case 25: {
                clearScreen();
                int current = 0;
                int pending = 0;
                // Finds the first uncaptured key; when none is left, capture ends.
                for (int index = 0; index < keyCodes.length; index++) {
                    if (keyCodes[index] == 99999) {
                        pending = 1;
                        current = index;
                        break;
                    }
                }

                if (pending == 0) {
                    capturingKeys = false;
                }

                if (capturingKeys) {
                    game.drawTextBox("РегА" + keyNames[current] + "}", -1, true);
                    return;
                }

                // The countdown drops once per paint and the seconds shown are saveCountdown / 20
                // + 1, so 178 shows 9.
                game.drawTextBox("完成!{" + (--saveCountdown / 20 + 1) + "}秒后自动保存设置.按任意键重新设置", -1, true);
                if (saveCountdown < 0) {
                    // Calling keyPressed with 0 while capture is off takes the save branch.
                    keyPressed(0);
                    return;
                }
                break;
            }
            case 26:
                // Loading starts on the first paint after attach.
                changeState((byte) 21);
                return;
            case 29:
                clearScreen();
                game.drawTextBox(message, GameView.subState, true);
                game.setSoftKeys("Нет", "Хз");
                return;
            case 30:
                clearScreen();
                game.drawTextBox(message, GameView.subState, true);
                game.setSoftKeys("Нет", "Да");
                return;
            case 31:
                clearScreen();
                game.drawTextBox("Подтверждаете?", GameView.subState, true);
                game.setSoftKeys("Нет", "Да");
                return;
            default:
                break;
        }

    }

    /**
     * Runs the entry work of a screen, then stores it in kind. States 7 and 15 may hand off to
     * enterGame, enterServer or setNextState and return early, leaving the screen those chose.
     */
    public final void changeState(byte state) {
        switch (state) {
            case 0:
                // The main menu opens with the canvas menu reset and the option panel dropped.
                game.resetMenu();
                game.optionPanel = null;
                break;
            case 2:
                super.ticks = 0;
                break;
            case 7:
                // With fewer than two roles the selection starts on slot 0.
                if (roleNames[0] == null || roleNames[1] == null) {
                    game.roleSlot = 0;
                }

                roleFocus = (byte) (roleNames[game.roleSlot] == null ? 1 : 0);

                for (byte slot = 0; slot < roleNames.length; slot++) {
                    if (roleNames[slot] != null) {
                        // Each existing role starts on animation 4, plus 31 for gender 1; its
                        // class must index one of the animators.
                        game.animators[roleClasses[slot]].setAnimation(4 + (roleGenders[slot] == 1 ? 31 : 0), 0, roleAnims[slot]);
                    }
                }

                // Quick login enters the game with the role in the current slot at once.
                if (quickLogin && roleNames[game.roleSlot] != null) {
                    enterGame();
                    return;
                }
                break;
            case 10:
                gender = 1;
                roleClass = 0;
                animStep = 0;
                // Fresh preview state for 3 classes × 2 genders, each started on its idle
                // animation.
                previewAnims = new int[3][2][5];

                for (byte cls = 0; cls < 3; cls++) {
                    for (byte sex = 0; sex < 2; sex++) {
                        game.animators[cls].setAnimation(4 + (sex == 1 ? 31 : 0), 0, previewAnims[cls][sex]);
                    }
                }

                boxX = gender == 0 ? leftX : rightX;
                boxY = 35;
                updatePreviewEquip();
                break;
            case 12:
                GameView.subState = 0;
                message = "Кулл игруля  =)";
                break;
            case 15:
                if (game.network == null) {
                    game.network = new NetworkClient(game, "/a", NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC", GameCanvas.connectionMode);
                }

                // A cached list is reused: quick login enters the saved server or reports failure,
                // otherwise the list opens at its top as state 16.
                if (serverStates != null) {
                    if (quickLogin) {
                        for (int index = 0; index < serverCount; index++) {
                            if (serverNames[index].equals(game.savedServer)) {
                                enterServer(index);
                                return;
                            }
                        }

                        message = "快速进入失败!";
                        setNextState((byte) 0);
                        return;
                    }

                    serverCursor = 0;
                    serverTop = 0;
                    state = 16;
                    break;
                }

                // No list yet: the request's reply 9950 fills it while the screen stays at 15.
                game.network.requestServerList();
                break;
            case 19:
                super.ticks = 0;
                subIndex = 0;

                // Loads the account only if its store exists, so opening the menu never creates
                // it.
                if (recordStoreExists("VPLAYER")) {
                    loadAccount();
                }

                // Quick login is offered only with a saved account, a password over 3 characters
                // and a server name over 1.
                loginMenu[0] = game.savedAccount.length() > 0 && game.savedPassword.length() > 3 && game.savedServer.length() > 1 ? "Быс.вход" : "Регистрация";
                if (loginMenu[0].equals("Быс.вход")) {
                    loginMenu[2] = "Регистрация";
                }
                break;
            case 21:
                loadProgress = 0;
                // The caption is wrapped to the bar width; the loader thread started below moves
                // to screen 2 when done.
                loadingLines = game.wrapText("~ЗАГРУЗКА~", (GameCanvas.screenWidth << 1) / 3, false);
                // Frame, background and other images are preloaded unless low graphics is set; a
                // failure leaves them unset.
                if (!GameCanvas.lowGraphics) {
                    try {
                        game.images[15] = Image.createImage("/img/frame.png");
                        game.images[16] = Image.createImage("/img/db.png");
                        game.images[14] = Image.createImage("/img/bg.png");
                    } catch (Exception ignored) {
                    }
                }

                (new Thread(this)).start();
                break;
            case 23:
                // Cleared so the probe's first setConnectionMode call is accepted.
                initDone = false;
                if (game.network == null) {
                    game.network = new NetworkClient(game, "/a", NetworkClient.setting("Menu-Server", "203.0.113.61:8180") + "/ChaosUC", GameCanvas.connectionMode);
                }

                game.network.probeRoutes();
                break;
            case 26:
                // Existing options are loaded; otherwise defaults are written so the store exists
                // next time.
                if (recordStoreExists("VOPTION")) {
                    game.loadOptions();
                    break;
                }
                game.defaultOptions();
                game.saveOptions();
                break;
            default:
                break;
        }

        // Reached by every state except the early returns above.
        super.kind = state;
    }

    private void clearScreen() {
        game.clearBackground((byte) -1);
    }

    /**
     * Draws the rule under the title line, across the screen at y 12.
     */
    private void drawDivider(int offset) {
        game.graphics.setColor(15636787);
        game.graphics.drawLine(0, 12, GameCanvas.screenWidth, 12);
    }

    /**
     * Compares both versions as integers: "19" or "20" against "20" pass, "21" fails. A value that
     * does not parse counts as supported.
     */
    private static boolean isVersionSupported(String version, String maxVersion) {
        try {
            return Integer.parseInt(version) <= Integer.parseInt(maxVersion);
        } catch (Exception e) {
            return true;
        }
    }
}
