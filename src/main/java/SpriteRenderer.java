import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of one sprite set. The set's frame tables come from a text resource; the
 * image holding the frames' pixels is passed to every draw, so one set can draw from different
 * sheets of the same layout.
 *
 * Resource format: ASCII decimal integers separated by white space; '#' starts a comment that
 * runs to the end of the line.
 * <pre>
 * frameCount
 *   frameCount times: anchorX anchorY pieceCount, then pieceCount times:
 *                     srcX srcY width height offsetX offsetY transform
 * animationCount
 *   animationCount times: loop stepCount, then stepCount times: frame ticks
 * </pre>
 * A piece is an image region drawn at (offsetX, offsetY) from the frame origin; transform is 0
 * (none), 1 (vertical flip, Sprite.TRANS_MIRROR_ROT180), 2 (horizontal flip, Sprite.TRANS_MIRROR)
 * or 3 (both, Sprite.TRANS_ROT180). The anchor is a point of the frame (for example the hand of
 * a character) that other sprites attach to; 0 or less means none. An animation with loop 1
 * starts again after its last step, one with loop 0 ends on its last step. A step shows its
 * frame for the given number of ticks (advance calls).
 *
 * Animation state, an int[5] owned by the caller:
 * [0] step, [1] animation id (-1 forces setAnimation to restart), [2] ticks shown of the step,
 * [3] frame index into frames, [4] greater than 0 while running, 0 once a one-shot animation has
 * shown its last step.
 */
public final class SpriteRenderer {

    /**
     * One {firstPiece, pieceCount, anchorX, anchorY} per frame.
     */
    public short[][] frames;

    /**
     * One {srcX, srcY, width, height, offsetX, offsetY, transform} per piece.
     */
    private short[][] pieces;

    /**
     * One {loop, frame, ticks, frame, ticks, ...} per animation id.
     */
    private short[][] animations;

    private GameCanvas game;

    private byte[] text;

    private int position;

    /**
     * Loads the set from resource (for example "/anim/set0.txt"). Draws go to game.graphics.
     */
    public SpriteRenderer(GameCanvas game, String resource) throws IOException {
        this.game = game;
        text = game.readResource(resource);
        if (text == null) {
            throw new IOException(resource + " not found");
        }
        position = 0;
        int frameCount = nextInt();
        frames = new short[frameCount][];
        // Pieces are read into a growing table, as their count is only known at the end.
        short[][] readPieces = new short[frameCount * 2 + 1][];
        int pieceCount = 0;
        for (int f = 0; f < frameCount; f++) {
            int anchorX = nextInt();
            int anchorY = nextInt();
            int count = nextInt();
            frames[f] = new short[] { (short) pieceCount, (short) count, (short) anchorX, (short) anchorY };
            for (int i = 0; i < count; i++) {
                short[] piece = new short[7];
                for (int k = 0; k < 7; k++) {
                    piece[k] = (short) nextInt();
                }
                if (piece[2] <= 0 || piece[3] <= 0 || piece[6] < 0 || piece[6] > 3) {
                    throw new IOException(resource + ": bad piece in frame " + f);
                }
                if (pieceCount == readPieces.length) {
                    short[][] grown = new short[pieceCount * 2][];
                    System.arraycopy(readPieces, 0, grown, 0, pieceCount);
                    readPieces = grown;
                }
                readPieces[pieceCount++] = piece;
            }
        }
        pieces = new short[pieceCount][];
        System.arraycopy(readPieces, 0, pieces, 0, pieceCount);
        int animationCount = nextInt();
        animations = new short[animationCount][];
        for (int a = 0; a < animationCount; a++) {
            int loop = nextInt();
            int steps = nextInt();
            if (steps < 1) {
                throw new IOException(resource + ": animation " + a + " has no step");
            }
            short[] animation = new short[1 + steps * 2];
            animation[0] = (short) loop;
            for (int s = 0; s < steps; s++) {
                int frame = nextInt();
                int ticks = nextInt();
                if (frame < 0 || frame >= frameCount || ticks < 1) {
                    throw new IOException(resource + ": bad step " + s + " in animation " + a);
                }
                animation[1 + s * 2] = (short) frame;
                animation[2 + s * 2] = (short) ticks;
            }
            animations[a] = animation;
        }
        text = null;
    }

    /**
     * Reads the next integer of the resource text, skipping white space and comments.
     */
    private int nextInt() throws IOException {
        while (position < text.length) {
            if (text[position] == '#') {
                while (position < text.length && text[position] != '\n') {
                    position++;
                }
            } else if (text[position] <= ' ') {
                position++;
            } else {
                break;
            }
        }
        boolean negative = position < text.length && text[position] == '-';
        if (negative) {
            position++;
        }
        int start = position;
        int value = 0;
        while (position < text.length && text[position] >= '0' && text[position] <= '9') {
            value = value * 10 + (text[position] - '0');
            position++;
        }
        if (position == start || (position < text.length && text[position] > ' ' && text[position] != '#')) {
            throw new IOException("number expected at byte " + start);
        }
        return negative ? -value : value;
    }

    /**
     * Starts animation anim at step startStep (the last step if it has fewer). Nothing happens
     * while the same animation is still running, so callers may call this every frame; set
     * state[1] to -1 (or state[4] to -1) first to restart it. An id the set does not have leaves
     * the state ended on frame 0.
     */
    public final void setAnimation(int anim, int startStep, int[] state) {
        if (state[1] == anim && state[4] > 0) {
            return;
        }
        state[1] = anim;
        state[2] = 0;
        if (anim < 0 || anim >= animations.length) {
            state[0] = 0;
            state[3] = 0;
            state[4] = 0;
            return;
        }
        short[] animation = animations[anim];
        int steps = (animation.length - 1) >> 1;
        int step = startStep < steps ? startStep : steps - 1;
        state[0] = step;
        state[3] = animation[1 + step * 2];
        state[4] = 1;
    }

    /**
     * Moves the state on by one tick. A looping animation wraps to step 0 (and counts as running
     * even from a zeroed state); a one-shot animation stays on its last step and sets state[4]
     * to 0 once that step has had its ticks.
     */
    public final void advance(int[] state) {
        int anim = state[1];
        if (anim < 0 || anim >= animations.length) {
            return;
        }
        short[] animation = animations[anim];
        boolean loop = animation[0] != 0;
        if (state[4] <= 0 && !loop) {
            return;
        }
        state[4] = 1;
        int steps = (animation.length - 1) >> 1;
        int step = state[0] < steps ? state[0] : steps - 1;
        if (++state[2] >= animation[2 + step * 2]) {
            state[2] = 0;
            if (++step >= steps) {
                if (!loop) {
                    state[4] = 0;
                    return;
                }
                step = 0;
            }
        }
        state[0] = step;
        state[3] = animation[1 + step * 2];
    }

    /**
     * Steps a state that many sprites share (one call per game frame): like advance, but a
     * one-shot animation starts over once it has ended, and a state that was never started
     * starts the animation in state[1].
     */
    public final void stepShared(int[] state) {
        advance(state);
        if (state[4] == 0) {
            setAnimation(state[1], 0, state);
        }
    }

    /**
     * True once a one-shot animation has ended (state[4] is 0 or less).
     */
    public final boolean isFinished(int[] state) {
        return state[4] <= 0;
    }

    /**
     * Draws the state's current frame from img with the frame origin at (x, y). flip is a
     * Sprite transform of 0 to 3 applied to the whole frame, e.g. 2 mirrors it about x.
     */
    public final void draw(int x, int y, Image img, int[] state, int flip) {
        drawFrame(state[3], x, y, img, flip & 3);
    }

    /**
     * Draws the state's current frame like the 5-argument draw, placed by anchor: 0 keeps the
     * frame origin at (x, y); otherwise Graphics.LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM bits
     * put that edge or centre of the frame's bounds at x or y. When layer and layerState are
     * given, frame layerState[3] of this set is drawn from layer at the frame's anchor point
     * (mirrored with flip) moved by (layerX, layerY), with transform layerFlip, in front of the
     * frame when layerOnTop, else behind it.
     */
    public final void draw(int x, int y, Image img, int[] state, int flip, Image layer, int layerX, int layerY, int anchor, int[] layerState, int layerFlip, boolean layerOnTop) {
        flip &= 3;
        short[] frame = frames[state[3]];
        if (anchor != 0) {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = frame[0]; i < frame[0] + frame[1]; i++) {
                short[] piece = pieces[i];
                int px = (flip & 2) != 0 ? -piece[4] - piece[2] : piece[4];
                int py = (flip & 1) != 0 ? -piece[5] - piece[3] : piece[5];
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px + piece[2]);
                bottom = Math.max(bottom, py + piece[3]);
            }
            if (frame[1] > 0) {
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= (left + right) / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= right;
                } else if ((anchor & Graphics.LEFT) != 0) {
                    x -= left;
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    y -= (top + bottom) / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= bottom;
                } else if ((anchor & Graphics.TOP) != 0) {
                    y -= top;
                }
            }
        }
        boolean withLayer = layer != null && layerState != null;
        int layerAtX = x + ((flip & 2) != 0 ? -frame[2] : frame[2]) + layerX;
        int layerAtY = y + ((flip & 1) != 0 ? -frame[3] : frame[3]) + layerY;
        if (withLayer && !layerOnTop) {
            drawFrame(layerState[3], layerAtX, layerAtY, layer, layerFlip & 3);
        }
        drawFrame(state[3], x, y, img, flip);
        if (withLayer && layerOnTop) {
            drawFrame(layerState[3], layerAtX, layerAtY, layer, layerFlip & 3);
        }
    }

    /**
     * Draws every piece of frame index from img, the whole frame flipped by flip (0 to 3).
     */
    private void drawFrame(int index, int x, int y, Image img, int flip) {
        Graphics g = game.graphics;
        short[] frame = frames[index];
        for (int i = frame[0]; i < frame[0] + frame[1]; i++) {
            short[] piece = pieces[i];
            int px = (flip & 2) != 0 ? -piece[4] - piece[2] : piece[4];
            int py = (flip & 1) != 0 ? -piece[5] - piece[3] : piece[5];
            // Flips compose by xor: bit 1 mirrors x, bit 0 mirrors y.
            g.drawRegion(img, piece[0], piece[1], piece[2], piece[3], piece[6] ^ flip, x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
    }
}
