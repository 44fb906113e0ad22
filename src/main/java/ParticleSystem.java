/**
 * Weather particles. The packet handler sets weatherType (1 snow, 2 rain, 3 flakes blown across
 * the screen, 0 none), level (0 to 2, how heavy), flakeSize, the cell size width x height,
 * count and speed, then calls start. ActorTracker moves and draws the particles every frame.
 *
 * The screen is cut into cells of width x height; particles[cell][i] is the i-th of the
 * particles that stay spread over that cell, count in all (at least one per cell). Each particle
 * is five ints: [0] x, [1] y, then per weatherType
 * 1: [2] sway period, [3] size (0 or 1), [4] frames left to live;
 * 2: [2] 1 when the drop is to splash, [3] frame counter (respawn when it reaches a multiple of 6);
 * 3: [2] frames left to live.
 * Snow and rain keep world positions (ActorTracker subtracts the camera), flakes keep screen
 * positions.
 */
public final class ParticleSystem {

    public GameCanvas canvas;

    public int weatherType;

    public int level;

    public int flakeSize;

    public int width;

    public int height;

    public int count;

    /**
     * Snow: sway period range (speed / 2 to speed). Rain: fall per frame. Flakes: fall per frame,
     * and twice that to the left.
     */
    public int speed;

    /**
     * Base fall of a snow particle per frame.
     */
    public int gravity;

    public int[][][] particles;

    /**
     * Pixels of one flake (flakeSize x flakeSize, ARGB); rebuilt when null.
     */
    public int[] flakePixels;

    /**
     * Cells across the screen, set by init.
     */
    private int columns = 1;

    public ParticleSystem(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the motion for the weather chosen by the caller and lays out new particles. Rain gets
     * a speed that carries a drop across one cell height in its six frames.
     */
    public final void start() {
        switch (weatherType) {
            case 1:
                gravity = 1 + level / 2;
                break;
            case 2:
                speed = height / 6;
                break;
        }
        init();
    }

    /**
     * Builds the particle table for the current cell size and count and places every particle.
     * A width or height of 0 or less takes the whole screen.
     */
    public final void init() {
        if (width <= 0) {
            width = GameCanvas.screenWidth;
        }
        if (height <= 0) {
            height = GameCanvas.screenHeight;
        }
        columns = (GameCanvas.screenWidth + width - 1) / width;
        int rows = (GameCanvas.screenHeight + height - 1) / height;
        int cells = columns * rows;
        particles = new int[cells][(count + cells - 1) / cells][5];
        for (int row = 0; row < particles.length; row++) {
            for (int col = 0; col < particles[row].length; col++) {
                respawn(row, col, true);
            }
        }
    }

    /**
     * Puts particle col of cell row at a random point of its cell. renew also gives it new
     * per-particle values (size, period, life; for rain a random counter and no splash); without
     * it rain keeps its splash flag and its counter starts a new six frames.
     */
    public final void respawn(int row, int col, boolean renew) {
        int[] particle = particles[row][col];
        int x = (row % columns) * width + GameCanvas.random(0, width - 1);
        int y = (row / columns) * height + GameCanvas.random(0, height - 1);
        switch (weatherType) {
            case 1:
                particle[0] = x + canvas.player.cameraX;
                particle[1] = y + canvas.player.cameraY;
                if (renew) {
                    particle[2] = GameCanvas.random(speed / 2, speed);
                    particle[3] = GameCanvas.random(0, 1);
                    particle[4] = GameCanvas.random(20, 60);
                }
                break;
            case 2:
                particle[0] = x + canvas.player.cameraX;
                particle[1] = y + canvas.player.cameraY;
                // The counter starts a new six-frame life; a new drop gets a random start so the
                // drops do not all respawn on the same frame.
                if (renew) {
                    particle[2] = 0;
                    particle[3] = GameCanvas.random(1, 6);
                } else {
                    particle[3] = 6;
                }
                break;
            case 3:
                particle[0] = x;
                particle[1] = GameCanvas.random(-20, height - 1);
                if (renew) {
                    particle[2] = GameCanvas.random(30, 90);
                }
                break;
        }
    }

    /**
     * A rain streak ending at (x, y) and trailing up to the right, against its motion. kind's
     * units digit (the level) lengthens it; a tens digit of 1 (a drop that will splash) draws it
     * lighter.
     */
    public final void drawDrop(int x, int y, byte kind) {
        int length = 4 + (kind % 10) * 2;
        canvas.graphics.setColor(kind / 10 == 1 ? 13163760 : 10336464);
        canvas.graphics.drawLine(x, y, x + length / 3, y - length);
    }

    /**
     * A splash ring centred on (x, y): size / 2 wide and size / 5 high, with two droplets thrown
     * up at its sides.
     */
    public final void drawSplash(int x, int y, int size) {
        canvas.graphics.setColor(10336464);
        canvas.graphics.drawArc(x - size / 4, y - size / 10, size / 2, size / 5, 0, 360);
        canvas.graphics.fillRect(x - size / 4, y - size / 5, 1, 1);
        canvas.graphics.fillRect(x + size / 4, y - size / 5, 1, 1);
    }

    /**
     * A flake centred on (x, y), drawn from the pixel buffer flakePixels: a flakeSize x flakeSize
     * cross of opaque centre and half-transparent arms.
     */
    public final void drawFlake(int x, int y) {
        int size = flakeSize < 1 ? 1 : flakeSize;
        if (flakePixels == null) {
            flakePixels = new int[size * size];
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    if (i == size / 2 && j == size / 2) {
                        flakePixels[i * size + j] = 0xFFEEF2F0;
                    } else if (i == size / 2 || j == size / 2) {
                        flakePixels[i * size + j] = 0x80DDE5E2;
                    }
                }
            }
        }
        // The host's drawRGB does not clip (pixels off the screen throw), so the flake is cut to
        // the screen first.
        int left = Math.max(0, x - size / 2);
        int top = Math.max(0, y - size / 2);
        int w = Math.min(x - size / 2 + size, GameCanvas.screenWidth) - left;
        int h = Math.min(y - size / 2 + size, GameCanvas.screenHeight) - top;
        if (w > 0 && h > 0) {
            canvas.graphics.drawRGB(flakePixels, (top - (y - size / 2)) * size + left - (x - size / 2), size, left, top, w, h, true);
        }
    }
}
