/*
 * Holds one moving object whose coordinates use 14-bit fixed point, where 16384 stands for 1.0, as
 * the identity rotation shows. init sets type, lifetime and kind, plus random ranges for kinds 3
 * to 5. setOrigin and setOffset place the object and aim it. advance moves it along its heading
 * and undoes any step that leaves the map. tick ages it and updates shared Game counters, setting
 * type to 0 once it expires.
 */
package MILE;

public final class Sprite {
    int originX;
    int originY;
    int originZ;
    int type = 0;
    int ticks = 0;
    int lifetime = 0;
    boolean flipped = false;
    int counterL = 0;
    int counterM = 0;
    int mode = 0;
    int counterO = 0;
    int counterP = 0;
    int hits = 0;
    int kind = 0;
    int counterD = 0;
    int phaseTwo = 0;
    int frames = 0;
    int counterG = 0;
    int score = 0;
    int limitValue = 5000;
    int counterI = 0;
    int counterJ = 0;
    int counterK = 0;
    int counterL2 = 0;
    int counterM2 = 0;
    int lastX;
    int lastY;
    int lastZ;
    int speed = 0;
    int shift = 0;
    int offset = 0;

    int startValue;
    int currentValue;
    int targetValue;
    int delay = 0;
    int rangeX = 0;
    int rangeY = 0;
    int timer = 0;
    int angle;
    int phase = -1;
    int elapsed = 0;
    byte direction = 0;
    /**
     * Identity matrix in the same fixed point.
     */
    int[] rotation = new int[]{16384, 0, 0, 0, 16384, 0, 0, 0, 16384};

    final void init(int type, int angle, int lifetime, int startValue, int kind) {
        this.type = type;
        this.angle = angle;
        this.lifetime = lifetime;
        this.startValue = startValue;
        this.currentValue = startValue;
        this.targetValue = this.startValue;
        this.kind = kind;
        if (this.kind == 3) {
            // Kind 3 draws wider ranges than kinds 4 and 5, and both are scaled by Assets.unit.
            this.rangeX = Game.randomInt(20, 40) * Assets.unit;
            this.rangeY = Game.randomInt(30, 50) * Assets.unit;
        }
        if (this.kind == 4 || this.kind == 5) {
            this.rangeX = Game.randomInt(10, 20) * Assets.unit;
            this.rangeY = Game.randomInt(20, 30) * Assets.unit;
        }
        this.timer = 0;
        // Any multiple of 3 sets flipped. For example, 0 and 6 give true, while 4 gives false.
        if (this.angle % 3 == 0) {
            this.flipped = true;
        } else {
            this.flipped = false;
        }
    }

    final void setOrigin(int x, int y, int z) {
        // The last position equals the origin, so an advance that is undone before any other move
        // returns here.
        this.lastX = this.originX = x;
        this.lastY = this.originY = y;
        this.lastZ = this.originZ = z;
    }

    final void setOffset(int offset, int speed, int shift) {
        this.offset = offset;
        this.speed = speed;
        this.shift = shift;
    }

    final void advance() {
        // Steps speed units along the local z axis in the same fixed point; speed 2 gives 32768.
        int[] forward = new int[]{0, 0, this.speed << 14};
        // Keep the pre-move position so the bounds check below can restore it.
        this.lastX = this.originX;
        this.lastY = this.originY;
        this.lastZ = this.originZ;
        // Masking wraps both values into 0..511. For example, -1 becomes 511 and 512 becomes 0.
        this.offset &= 511;
        this.shift &= 511;
        this.rotation = MathUtil.rotation(MathUtil.trigTable, this.offset);
        int[] transposed = Game.transposeMatrix(this.rotation);
        int[] delta = MathUtil.transform(transposed, forward);
        this.originX += delta[0];
        this.originY += delta[1];
        this.originZ += delta[2];
        // step back if the move left the map bounds
        if (this.originZ >> 14 < 0 || this.originZ >> 14 > Game.mapDepth || this.originX >> 14 < 0 || this.originX >> 14 > Game.mapWidth) {
            this.originZ = this.lastZ;
            this.originX = this.lastX;
            this.originY = this.lastY;
        }
        // Counts every move, including ones undone above. shiftLeft and shiftRight read this
        // count.
        ++this.frames;
    }

    /**
     * Only n == 1 ages the object. Any call still refreshes delay and can bump Game.activeCount,
     * for kinds above 2 always and for kind 1 only in states 3 or 7.
     */
    final void tick(int n) {
        if (n == 1) {
            ++this.ticks;
        }
        if (this.kind == 0) {
            this.delay = 5;
        }
        if (this.kind == 2) {
            this.delay = Assets.unit << 1;
        }
        if (this.kind > 2) {
            ++Game.activeCount;
            this.delay = Assets.unit << 1;
        }
        if (this.kind == 1) {
            if (Game.state == 3 || Game.state == 7) {
                ++Game.activeCount;
            } else {
                this.delay = Assets.unit << 1;
            }
        }
        // The && binds first, so expiry happens when ticks reach lifetime, or when the stage has
        // ended for any kind other than 0.
        if (this.ticks >= this.lifetime || Game.stageEnded && this.kind != 0) {
            this.type = 0;
            if (this.kind > 2) {
                ++Game.expiredCount;
            }
            if (this.kind == 3) {
                ++Game.expiredType3Count;
            }
        }
    }

    final void shiftLeft(int n) {
        this.offset -= n;
        // Reversing from a right turn (phaseTwo 1) resets mode and restarts the frame count.
        if (this.phaseTwo == 1) {
            this.mode = 0;
            this.frames = 0;
        }
        // After more than five moves the mode switches. For example, frames 6 gives mode 2 and
        // phaseTwo 2, then frames restarts at 0.
        if (this.frames > 5) {
            this.mode = 2;
            this.phaseTwo = 2;
            this.frames = 0;
        }
    }

    final void shiftRight(int n) {
        this.offset += n;
        // This mirrors shiftLeft: after more than five moves, mode 1 and phaseTwo 1 mark a right
        // turn.
        if (this.phaseTwo == 2) {
            this.mode = 0;
            this.frames = 0;
        }
        if (this.frames > 5) {
            this.mode = 1;
            this.phaseTwo = 1;
            this.frames = 0;
        }
    }
}
