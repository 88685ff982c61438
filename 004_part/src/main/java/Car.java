/*
 * One car of the race: index 0 is the player's and 1 the rival's, and carType picks the handling,
 * 0 to 2 for the player's cars and 3 for the rival. drive and driveAuto run once a frame with the
 * frame time and set where the car heads and how fast; the car itself moves only in the fixed
 * steps that Screen.advance counts and stepAll runs. Speeds, posY and position are in pixels
 * shifted left by 10, so a speed of 6144 moves 6 pixels a step.
 *
 * state is 1 while racing, 10 during a boost, 13 past the end of the track (the car slides on and
 * drops out of the picture), 14 when the other car reached the end first (it rolls on slowly), 15
 * from a crash or a fall until the car has dropped out of the screen, then 16; -1 is a car no
 * longer in a race.
 */
public final class Car {
    private static final int START_Y = 40;
    private static final int BOOST_SPEED = 8192;
    private static final int PATCH_SPEED = 2048;
    private static final int BOOST_TIME = 1000;
    private static final int BOOST_WAIT = 2000;
    private static final int CRASH_SEQUENCE = 3;

    // per carType: top speed, and speed gained per time unit
    private static final int TOP_SPEEDS[] = { 7168, 7424, 7680, 7168 };
    private static final int ACCELERATIONS[] = { 5, 4, 6, 5 };

    /**
     * Pixels a step a lane change moves per unit of steering, by weather kind.
     */
    private static final int GRIP[] = { 4, 3, 2 };

    private static int weather;

    public AnimationPlayer animation;

    public int state;

    public int speed;

    public int posY;

    /**
     * Distance along the track; unlike posY it stops where the car's run ended.
     */
    public int position;

    /**
     * The lane the car is in, or nearest to while changing lanes.
     */
    public int lane;

    /**
     * The lane a lane change heads for, -1 when none is under way.
     */
    public int selected = -1;

    public boolean collided;

    public int fallDistance;

    public int score;

    /**
     * The score the run ended with, fixed when the run is stopped.
     */
    public int finishTime;

    /**
     * Set when the player picks up the track's collectible.
     */
    public boolean wonRun;

    /**
     * Quarters of the track passed, 0 to 3, and 4 once over the finish line, where laps[0] counts
     * the lap done.
     */
    public int progress;

    public int laps[] = new int[1];

    /**
     * The index in Screen.tiles of the boost pad or slow patch under the car, or -1.
     */
    public int tileIndex = -1;

    int x;

    private int index;
    private int carType;
    private int turn;
    private int fallSpeed;
    private int boostTime;
    private int boostWait;
    private int effectCount;
    private int effectLife;
    private int effectSpread;
    private int sight;
    private int sightRow = -1;

    public Car(int index, int carType) {
        this.index = index;
        this.carType = carType;
    }

    /**
     * Weather kind 0 is dry, 1 rain and 2 snow; each kind up takes another 512 off the top speeds
     * and makes lane changes slower (GRIP).
     */
    public static void setWeather(int kind) {
        weather = kind;
    }

    /**
     * Limits for the debris the car throws: at most count sprites, each living life frames and
     * flying off at up to spread 256ths of a pixel a frame.
     */
    public void setLimits(int count, int life, int spread) {
        effectCount = count;
        effectLife = life;
        effectSpread = spread;
    }

    /**
     * Takes new limits and throws a full burst of debris at once.
     */
    public void startEffect(int count, int life, int spread) {
        setLimits(count, life, spread);
        throwDebris(count);
    }

    /**
     * drawSprites raises a sprite by half its x, so that much is added to start the pieces on the
     * car.
     */
    private void throwDebris(int count) {
        int y = (posY >> 10) + fallDistance;
        for (int i = 0; i < count; i++) {
            GameScreen.spawnSprite(x, y + (x >> 1), Screen.game.nextRandom(effectSpread << 1) - effectSpread,
                    -Screen.game.nextRandom(effectSpread), 0, 1, effectLife, 8, 8, effectCount, 2);
        }
    }

    /**
     * Sets the car on a lane of the start row; Screen.buildMap calls it once the lanes are known.
     */
    void place(int startLane) {
        lane = startLane;
        x = Screen.laneOffsets[startLane];
        posY = START_Y << 10;
        position = posY;
    }

    /**
     * The player's driving: steer is the horizontal input doubled, so -2, 0 or 2. A held direction
     * starts a change to the next lane whenever the last one is done, and the lane change moves
     * as fast as the steering was strong. dt is the frame time; the speed heads for its target at
     * the car's acceleration and drops twice that fast, and boosts run out with it.
     */
    public void drive(int steer, long dt) {
        int t = (int) dt;
        boostWait -= t;
        if (state == 10) {
            boostTime -= t;
            if (boostTime <= 0) {
                state = 1;
                boostWait = BOOST_WAIT;
            }
        }
        if (state != 1 && state != 10) {
            return;
        }
        if (steer != 0 && selected == -1) {
            int next = lane + (steer < 0 ? -1 : 1);
            if (next >= 0 && next < Screen.lanes) {
                selected = next;
                turn = Math.abs(steer);
            }
        }
        int target = targetSpeed();
        if (speed < target) {
            speed += t * ACCELERATIONS[carType];
            if (speed > target) {
                speed = target;
            }
        } else if (speed > target) {
            speed -= t * ACCELERATIONS[carType] * 2;
            if (speed < target) {
                speed = target;
            }
        }
    }

    /**
     * A boost holds 8192, a boost pad too and a slow patch 2048. The rival's speed rises with the
     * track's difficultyBoost and with the player's lead, and drops when it is far ahead.
     */
    private int targetSpeed() {
        if (state == 10) {
            return BOOST_SPEED;
        }
        if (tileIndex != -1) {
            return Screen.tiles[tileIndex].kind == Screen.PAD ? BOOST_SPEED : PATCH_SPEED;
        }
        int top = TOP_SPEEDS[carType] - weather * 512;
        if (index == 1) {
            top += Screen.game.difficultyBoost << 8;
            int lead = (GameScreen.playerCar.posY - posY) >> 10;
            if (lead > 48) {
                top += 512;
            } else if (lead < -48) {
                top -= 512;
            }
        }
        return top;
    }

    /**
     * The rival's driving. It looks two rows ahead in its lane, three on the tracks with a
     * difficultyBoost, and turns to a clear neighbouring lane, trying a random side first, when
     * something is in the way. Now and then it boosts while the player is ahead and its lane is clear.
     */
    public void driveAuto(long dt) {
        if (state == 1 || state == 10) {
            int row = (posY >> 10) >> 4;
            if (row != sightRow) {
                // On one row in four it sees a row less far, which can be too late to get out of
                // the way.
                sightRow = row;
                sight = 2 + (Screen.game.difficultyBoost >> 1) - (Screen.game.nextRandom(4) == 0 ? 1 : 0);
            }
            if (selected == -1 && !Screen.clear(lane, row + 1, sight)) {
                int side = Screen.game.nextRandom(2) == 0 ? -1 : 1;
                if (lane + side >= 0 && lane + side < Screen.lanes && Screen.clear(lane + side, row, sight + 1)) {
                    selected = lane + side;
                } else if (lane - side >= 0 && lane - side < Screen.lanes && Screen.clear(lane - side, row, sight + 1)) {
                    selected = lane - side;
                }
                turn = 2;
            }
            if (GameScreen.playerCar.posY > posY && Screen.game.nextRandom(64) == 0 && Screen.clear(lane, row, sight << 1)) {
                boost();
            }
        }
        drive(0, dt);
    }

    /**
     * Only a racing car that has waited out its last boost can boost; it throws a little dust.
     */
    public void boost() {
        if (state == 1 && boostWait <= 0) {
            state = 10;
            boostTime = BOOST_TIME;
            speed = BOOST_SPEED;
            throwDebris(3);
        }
    }

    /**
     * Puts the car into a new state at a new speed and x, with the given fall distance, and
     * starts the state's animation, looping or not. A state from 13 on ends the car's run, and the
     * score it has when it first gets there becomes finishTime.
     */
    public void setMotion(int newState, int newSpeed, int newX, int newFall, boolean loop) {
        if (newState >= 13 && state < 13) {
            finishTime = score;
        }
        state = newState;
        speed = newSpeed;
        x = newX;
        fallDistance = newFall;
        fallSpeed = 0;
        selected = -1;
        tileIndex = -1;
        if (animation != null) {
            animation.start(newState == 15 ? CRASH_SEQUENCE : 0, loop);
        }
    }

    /**
     * Runs the steps Screen.advance counted, the player's car first.
     */
    public static void stepAll() {
        for (int i = 0; i < Screen.steps; i++) {
            GameScreen.playerCar.step();
            Screen.game.rival.step();
        }
    }

    private void step() {
        if (state == -1 || state == 16) {
            return;
        }
        int oldY = posY >> 10;
        posY += speed;
        int y = posY >> 10;
        if (state == 13 || state == 15) {
            // falls a pixel a step faster each step
            fallSpeed++;
            fallDistance += fallSpeed;
            if (state == 15 && y + fallDistance - Screen.scrollY > GameScreen.screenHeight + 16) {
                state = 16;
            }
        } else if (state != 14 && !collided) {
            changeLane();
            position = posY;
            checkTrack(oldY, y);
        }
        if (animation != null) {
            animation.advance();
        }
    }

    /**
     * Moves x toward the selected lane, or back to the middle of the nearest lane when none is
     * selected, and plays sequence 1 while moving left, 2 while moving right and 0 otherwise.
     */
    private void changeLane() {
        int target = Screen.laneOffsets[selected == -1 ? lane : selected];
        int d = (selected == -1 ? 2 : turn) * GRIP[weather];
        int sequence = 0;
        if (x < target) {
            x = x + d < target ? x + d : target;
            sequence = 2;
        } else if (x > target) {
            x = x - d > target ? x - d : target;
            sequence = 1;
        }
        if (x == target && selected != -1) {
            lane = selected;
            selected = -1;
        } else {
            lane = (x - Screen.left) / Screen.laneWidth;
            if (lane < 0) {
                lane = 0;
            } else if (lane >= Screen.lanes) {
                lane = Screen.lanes - 1;
            }
        }
        if (animation != null && animation.sequence != sequence) {
            animation.start(sequence, true);
        }
    }

    /**
     * Checks what the car met moving down from oldY to y. A cell without ground under its middle
     * is a fall and an object in the crash kinds a crash; both end the car's run in state 15. The
     * end of the track sets collided, and GameScreen then ends the race. The player also scores 5
     * points a row, picks up coins, bonuses and the collectible, and records a split time at each
     * gate. Tiles are in map order, so the search ends at the first one below the car.
     */
    private void checkTrack(int oldY, int y) {
        int column = x - Screen.left;
        column = column < 0 ? -1 : column / Screen.laneWidth;
        int row = y >> 4;
        if (row >= 0 && row < Screen.rows && (column < 0 || column >= Screen.lanes || Screen.current[row][column] == 0)) {
            setMotion(15, speed, x, 0, true);
        }
        if (index == 0) {
            score += ((y >> 4) - (oldY >> 4)) * 5;
        }
        tileIndex = -1;
        int gateY = -1;
        Screen tiles[] = Screen.tiles;
        for (int i = 0; i < tiles.length && tiles[i].y <= y + 12; i++) {
            Screen t = tiles[i];
            if (t.y + 16 < oldY - 12 || t.kind == 0) {
                continue;
            }
            // a gate spans its row, so only the first of the row's cells counts
            if (t.kind == Screen.GATE) {
                if (index == 0 && t.y != gateY && oldY < t.y + 8 && y >= t.y + 8) {
                    gateY = t.y;
                    Screen.game.addSplit(x + 12, y - Screen.scrollY - 8);
                }
                continue;
            }
            // A pad or patch counts while the middle of the car is on it.
            if (t.kind >= Screen.PAD) {
                if (x >= t.x && x < t.x + Screen.laneWidth && y >= t.y && y < t.y + 16) {
                    tileIndex = i;
                }
                continue;
            }
            // the car is 20 by 24 pixels, an object the inner part of its cell
            if (x + 10 <= t.x + 4 || x - 10 >= t.x + Screen.laneWidth - 4 || y + 12 <= t.y + 2 || y - 12 >= t.y + 14) {
                continue;
            }
            switch (t.kind) {
                case 2:
                case 3:
                case 4:
                    setMotion(15, speed, x, 0, true);
                    break;
                case Screen.COIN:
                case Screen.BONUS:
                    if (index == 0) {
                        int points = t.kind == Screen.COIN ? 10 : 50;
                        score += points;
                        Screen.game.addPopup(x, y - Screen.scrollY - 12, points);
                        t.kind = 0;
                    }
                    break;
                case Screen.COLLECTIBLE:
                    if (index == 0) {
                        wonRun = true;
                        t.kind = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (y >= Screen.finishY && state != 15) {
            collided = true;
            laps[0]++;
            progress = 4;
        } else {
            progress = (y << 2) / Screen.finishY;
        }
    }

    /**
     * Draws the rival, then the player's car over it.
     */
    public static void drawAll() {
        draw(Screen.game.rival);
        draw(GameScreen.playerCar);
    }

    /**
     * AnimationPlayer leaves the last piece's clip set, so the full screen is restored after.
     */
    private static void draw(Car car) {
        if (car.state == -1 || car.state == 16 || car.animation == null) {
            return;
        }
        car.animation.offsetX = car.x;
        car.animation.offsetY = (car.posY >> 10) + car.fallDistance - Screen.scrollY;
        car.animation.paint(Screen.game.graphics);
        Screen.game.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
