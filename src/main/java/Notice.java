/**
 * The banner over the trade page (view kind 71): text is shown while state is 1.
 */
public final class Notice {
    int state;
    String text;
}
