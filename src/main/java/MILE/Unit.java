/*
 * Holds one pooled game object: a position in fixed point with 14 fractional bits, its movement,
 * hit count and many timers. spawn resets an object for reuse, and update records hits and removes
 * the object by setting state to 0. setPosition, setHeading, accelerate and decelerate prepare the
 * values that move consumes. move builds a forward vector from speed, turns it by the matrix
 * Transform.lookup returns for velocity and adds it to the position, undoing the step if X or Z
 * leaves the field.
 */
package MILE;

public final class Unit
{
    /**
     * state takes the pool argument, and update later sets it to 0 on removal; typeId 0, 3, 6 or
     * any other multiple of 3 sets special.
     */
    final void spawn(int pool, int typeId, int maxHits, int startTick, int kind)
    {
        state = pool;
        frameIndex = typeId;
        this.maxHits = maxHits;
        hitCount = 0;
        this.startTick = startTick;
        currentTick = startTick;
        lastTick = startTick;
        this.kind = kind;
        // Kinds 3, 4 and 5 scale their random ranges by frameRate, so a draw of 30 at 15 frames
        // per second gives 450; other kinds keep their previous ranges.
        if (kind == 3)
        {
            rangeX = Engine.randomRange(20, 40) * GameCanvas.frameRate;
            rangeY = Engine.randomRange(30, 50) * GameCanvas.frameRate;
        }
        if (kind == 4 || kind == 5)
        {
            rangeX = Engine.randomRange(10, 20) * GameCanvas.frameRate;
            rangeY = Engine.randomRange(20, 30) * GameCanvas.frameRate;
        }
        jitter = 0;
        if (frameIndex % 3 == 0)
        {
            special = true;
            return;
        }
        special = false;
    }

    final void setPosition(int x, int y, int z)
    {
        posX = x;
        posY = y;
        posZ = z;
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
    }

    /**
     * The heading argument goes into velocity and the mode argument into heading; move reads
     * velocity as its turn index.
     */
    final void setHeading(int heading, int speed, int mode)
    {
        velocity = heading;
        this.speed = speed;
        this.heading = mode;
    }

    final void move()
    {
        // The forward step lies along the third axis, with speed shifted into 14-bit fixed point,
        // so speed 2 gives 32768.
        int[] speedVector = { 0, 0, speed << 14 };
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        // Masking keeps both values in 0 to 511, so a velocity of 515 after accelerate wraps to 3.
        velocity = velocity & 511;
        heading = heading & 511;
        rotation = Transform.lookup(Transform.rotationTable, velocity);
        int[] rotMatrix = Engine.toMatrix(rotation);
        int[] moveVec = Transform.apply(rotMatrix, speedVector);
        posX += moveVec[0];
        posY += moveVec[1];
        posZ += moveVec[2];
        // stepping outside the playfield undoes the move
        if ((posZ >> 14 < 0 || posZ >> 14 > Engine.maxZ) || (posX >> 14 < 0 || posX >> 14 > Engine.maxX))
        {
            // Only X and Z are bounds-checked, against 0 and Engine.maxX or Engine.maxZ in whole
            // units; Y is not checked, and all three axes are restored together.
            posZ = prevZ;
            posX = prevX;
            posY = prevY;
        }
        // modeTicks counts moves, including undone ones, for accelerate and decelerate.
        modeTicks++;
    }

    /**
     * The state parameter shadows the field: a value of 1 counts a hit, and the field is changed
     * through this.state only on removal.
     */
    final void update(int state)
    {
        if (state == 1)
        {
            hitCount++;
        }
        // Kind 0 gets a cooldown of 5; kinds 2 and above get frameRate * 2 (30 at 15 fps), and so
        // does kind 1 unless levelPhase is 3 or 7.
        if (kind == 0)
        {
            cooldown = 5;
        }
        if (kind == 2)
        {
            cooldown = GameCanvas.frameRate << 1;
        }
        if (kind > 2)
        {
            Engine.activeCount++;
            cooldown = GameCanvas.frameRate << 1;
        }
        if (kind == 1)
        {
            if (Engine.levelPhase == 3 || Engine.levelPhase == 7)
            {
                Engine.activeCount++;
            }
            else
            {
                cooldown = GameCanvas.frameRate << 1;
            }
        }
        // && binds tighter than ||, so this is hits reaching maxHits, or game over for any kind
        // but 0. hitCount only grows until the next spawn, so maxHits 0 removes the unit on its
        // first update.
        if (hitCount >= maxHits || Engine.gameOver && kind != 0)
        {
            this.state = 0;
            if (kind > 2)
            {
                Engine.escapeCount++;
            }
            if (kind == 3)
            {
                Engine.destroyedCount++;
            }
        }
    }

    /**
     * While mode is 1, each call clears phase and modeTicks; otherwise, once modeTicks exceeds 5,
     * phase and mode become 2, so in mode 0 six move calls followed by decelerate switch it.
     */
    final void decelerate(int accel)
    {
        velocity -= accel;
        if (mode == 1)
        {
            phase = 0;
            modeTicks = 0;
        }
        if (modeTicks > 5)
        {
            phase = 2;
            mode = 2;
            modeTicks = 0;
        }
    }

    /**
     * The mirror of decelerate: mode 2 clears phase and modeTicks, and otherwise modeTicks above 5
     * sets phase and mode to 1.
     */
    final void accelerate(int accel)
    {
        velocity += accel;
        if (mode == 2)
        {
            phase = 0;
            modeTicks = 0;
        }
        if (modeTicks > 5)
        {
            phase = 1;
            mode = 1;
            modeTicks = 0;
        }
    }

    int posX;
    int posY;
    int posZ;
    int prevX;
    int prevY;
    int prevZ;
    int frameIndex;
    int lockIndex;
    int state;
    int hitCount;
    int maxHits;
    int timerL;
    int timerM;
    int phase;
    int waitTicks;
    int shotTimer;
    int speed;
    int heading;
    int velocity;
    int startTick;
    int currentTick;
    int lastTick;
    int[] rotation;
    int cooldown;
    int rangeX;
    int rangeY;
    int jitter;
    boolean special;
    int anim;
    int animFrame;
    int kind;
    int kills;
    int mode;
    int modeTicks;
    int extra;
    int maxTime;
    int timerI;
    int timerJ;
    int timerK;
    int timerL2;
    int timerM2;
    byte flags;
    int timerN;

    public Unit()
    {
        // lockIndex starts at -1 and maxTime at 5000, and spawn resets neither.
        this.lockIndex = -1;
        this.state = 0;
        this.hitCount = 0;
        this.maxHits = 0;
        this.timerL = 0;
        this.timerM = 0;
        this.phase = 0;
        this.waitTicks = 0;
        this.shotTimer = 0;
        this.speed = 0;
        this.heading = 0;
        this.velocity = 0;
        // identity matrix in 2.14 fixed point
        this.rotation = new int[]{16384, 0, 0, 0, 16384, 0, 0, 0, 16384};
        this.cooldown = 0;
        this.rangeX = 0;
        this.rangeY = 0;
        this.jitter = 0;
        this.special = false;
        this.anim = 0;
        this.animFrame = 0;
        this.kills = 0;
        this.mode = 0;
        this.modeTicks = 0;
        this.extra = 0;
        this.maxTime = 5000;
        this.timerI = 0;
        this.timerJ = 0;
        this.timerK = 0;
        this.timerL2 = 0;
        this.timerM2 = 0;
        this.flags = 0;
        this.timerN = 0;
    }
}
