/**
 * Where the camera is to look while the player's own effect runs: BattleEffect aims it (mode 6)
 * at the camera position of that moment and marks it active.
 */
public final class CameraCursor {
    int mode;
    boolean active;
    int targetX;
    int targetY;
}
