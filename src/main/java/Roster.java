/**
 * The arena roster: up to ten entries in parallel arrays (filled by the arena packet) and the
 * sign-up mode, joinMode after signing up, leaveMode after leaving.
 */
public final class Roster {
    static final byte joinMode = 1;
    static final byte leaveMode = 2;
    byte mode;
    int count;
    int[] types = new int[10];
    int[] ids = new int[10];
    String[] names = new String[10];
    String[] titles = new String[10];
    int[] levels = new int[10];
    int[] jobs = new int[10];
    int[] ranks = new int[10];
    int[] states = new int[10];
    int[] scores = new int[10];
    int[] values = new int[10];
}
