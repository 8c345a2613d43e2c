import javax.microedition.lcdui.Graphics;

public final class Fighter {

    // persistent visual state
    public int     animFrame    = 0;   // current animation frame (0-3)
    public int     pose = 0;   // pose  0-3

    // misc shared counters
    public int     cooldown     = 0;   // counts down once per tick
    public int     facing = -1;  // +1 facing right, -1 facing left

    // position
    public int x;     // logical x
    public int y;
    public int height;
       // jump height in world pixels

    // pending move command (consumed by updateState in state 3)
    public int     targetX;
    public int     targetY;
    public int     targetFacing;

    public boolean useAltSprites; // true → use the second sprite variant (+4 offset)

//   state machine
//    0  IDLE            - default idle, can receive move commands
//    1  KICK            - target placed, waiting to fire
//    2  JUMP / ANIM     - jumping, dashing, or tackling
//    3  MOVE            - walking to target
//    4  FALLING         - being knocked over
//    5  BALL_CARRY      - handing the ball to target
//    6  TARGETED        - brief pause before entering state 1
//    7  EJECTED         - in flight toward the tackle point

    public int     state        = 0;
    public int stateTimer = 0;

    // KICK state

    public boolean hasPendingMove = false; // true after setLaunchVector() is called for state==1
    public boolean longJump = false;   // true when jump distance > 250 (triggers extended arc)

    // pending launch destination (stored by setLaunchVector, used by strike())
    public int moveDx;
    public int moveDy;
    public int moveDz;

    // animation state
    public int     frameCounter = 0;  // counts render calls to show sprites at fixed speed
    public boolean moved        = false;
    public boolean resetAnim    = false;
    public boolean stuck     = false;
    public int stunTimer = 0;

    // team stats (set from squad.playerStats at construction)
    public int speed = 0;
    public int power = 0;
    public int     weight = 0;

    // 10000x fixed-point position, set by setState()
    public int     fixedX;
    public int     fixedY;
    public int fixedHeight;

    public Fighter target = null;

    // ref to owner
    public Squad squad;

    public int type;

    // animFrame = offset into frameSet/altSprites; pose selects arm variant
    public static final int[] bodyOffsetX = {-9,-5,-8,-4,-8,-7,-8,-8}; // x-offset for main body sprite

    public static final int[] bodyOffsetY = {7,6,7,7};

    public static final int[] armOffsetX  = {-10,-11,-10,-19,-3,-5,-6,0};

    public static final int[] armOffsetY  = {-16,-16,-16,-16};

    public static final int[] legOffsetX  = {-4,-3,-4,-3,-4,-4,-4,-4};

    public static final int[] legOffsetY  = {0,0,0,0};

    public static final int[] footOffsetX = {-4,-3,-4,-3,-3,-3,-3,-4};

    public static final int[] footOffsetY = {-10,-11,-10,-11};

    // lastX, lastY, lastHeight — previous-frame values (used to detect movement)
    public int lastX;
    public int lastY;
    public int lastHeight;

    // sameFrames — consecutive frames where position has not changed; snaps anim to pose 0 at 4
    public int sameFrames;

    // hitX, hitY — world coords of the hit/ball-drop point computed each render
    public int hitX;
    public int hitY;

    public final boolean canAct() {
        return (state != 2 && state != 4 && state != 5 && state != 7); // not jumping/falling/carrying/ejected
    }

    public final boolean canMove() {
        return (state != 2 && state != 4 && state != 5 && state != 7); // cannot move while jumping/falling/carrying ball/ejected
    }

    public final boolean isAttacking() {
        return (state != 2 && pose == 3 && state != 7); // not mid-jump, kick frame, not ejected
    }

    private boolean isRunning() {
        return (state == 1 && state != 7); // only state 1 accepts a launch vector
    }

    // sets up a 10-frame flight toward the target point
    private void computeLaunch(int targetX, int targetY, int targetZ) {
        if (targetX > x) facing = 1; else facing = -1;
        int startX  = x + facing * 45;
        int startZ = height + 70;
        int endX    = targetX - facing * 5;
        int endZ = targetZ + 10;

        // 10000x fixed-point velocity over 10 frames
        moveDx = 10000 * (endX - startX) / 10;
        moveDy = 10000 * (targetY - y) / 10;
        moveDz = 10000 * (endZ - startZ) / 10;

        // setState rebases fixedX/Y/Height on the current position, so the flight starts from x,
        // not from startX, and moves by endX-startX in total.
        setState(7); // EJECTED — in flight toward the target
    }

    // state constants:
    // 0=IDLE  1=KICK  2=JUMP_ANIM  3=MOVE  4=FALLING  5=BALL_CARRY  6=TARGETED  7=EJECTED

    public final void setState(int state) {
        // Every state change rebases the fixed-point position on the integer one and drops any
        // fraction. Example: x=123 gives fixedX=1230000.
        fixedX  = 10000 * x;
        fixedY  = 10000 * y;
        fixedHeight = 10000 * height;
        this.state = state;
        stateTimer = 0;
        moved    = false;
        resetAnim   = false;
        if (state == 1) {
            stunTimer = 10; // 10-frame stun after a kick attempt
        }
    }

    public final void setTarget(int targetX, int targetY, int targetFacing) {
        this.targetX    = targetX;
        this.targetY    = targetY;
        this.targetFacing = targetFacing;
        // Assigns state directly rather than through setState, so stateTimer, the fixed-point
        // position and the moved flag are left as they were; state 3 uses none of them.
        state           = 3; // MOVE
    }

    public final void setLaunchVector(int destX, int destY, int destZ) {
        if (!isRunning()) return;
        moveDx        = destX;
        moveDy        = destY;
        moveDz  = destZ;
        hasPendingMove = true; // strike() will fire when stateTimer reaches 0
    }

    public final void grabOpponent(Fighter target) {
        // Entering state 1 sets stunTimer to 10, and updateState lowers it by one per tick, so no
        // grab happens within 10 ticks of that.
        if (stunTimer != 0) {
            return;
        }
        if (target.x > x) {
            facing = 1;
        } else {
            facing = -1;
        }
        this.target   = target; // who receives the ball
        // Ball is released from whoever held it before state 5 hands it to target on its first
        // tick.
        squad.canvas.lockPlayer = false;
        squad.canvas.targetCount  = 0;
        squad.canvas.moveDir  = 0;
        setState(5); // BALL_CARRY
    }

    private void strike(boolean isBallCarry) {
        // Cleared before branching so the same launch cannot fire again on the next wrap.
        hasPendingMove = false;
        if (!isBallCarry) {
            boolean rangeOk = false;
            int dx = x - moveDx;
            // Here moveDx/moveDy hold the destination from setLaunchVector, not a velocity. A
            // destination beyond x=550 (half the 1100 used to mirror x in render) needs the
            // fighter 10 to 130 px to its left; one below 550 needs it 10 to 130 px to its right.
            // 550 itself never passes. Example: x=600, moveDx=700 gives dx=-100, in range.
            if (moveDx > 550 && (dx > -130 && dx < -10)) rangeOk = true;
            if (moveDx < 550 && (dx < 130 && dx > 10)) rangeOk = true;
            // Any lane gap over 50 cancels the tackle and falls through to a jump instead.
            if (Math.abs(y -moveDy) > 50) rangeOk = false;
            if (rangeOk) {
                computeLaunch(moveDx, moveDy, moveDz); // close enough: execute close tackle -> move into the opponent
            } else {
                if (moveDx > x) facing = 1; else facing = -1;
                // Horizontal distance over 250 selects the slow arc in state 2; anything else
                // gives the short tackle.
                if (Math.abs(moveDx-x)>250) longJump = true; else longJump = false;
                setState(2); // JUMP_ANIM -> jump forward
            }
            return;
        }
        squad.canvas.ballHeld = false;
        squad.canvas.kickBall(moveDx, moveDy, moveDz, x, y, this);
    }

    public final void knockDown() {
        setState(4); // FALLING
    }

    private void updateState() {
        if (stunTimer > 0) stunTimer--;
        switch (state) {
            case 1: // THROW
                stateTimer++;
                // stateTimer cycles 0..9. The first tick after setState makes it 1, so a pending
                // strike fires on the 10th tick and every 10 after.
                if (stateTimer == 10) stateTimer = 0;
                
                squad.canvas.ballX = x + facing * 20;
                squad.canvas.ballY = y;
                squad.canvas.rallyTicks++;
                
                // Indicator pulses 40,30,20,10,0 for timer 0..4, then 0,10,20,30,40 for 5..9.
                if (stateTimer < 5) {
                    squad.canvas.ballZ = 40 * (4 - stateTimer) / 4;
                } else {
                    squad.canvas.ballZ = 40 * (stateTimer - 5) / 4;
                }

                if (stateTimer == 1) {
                   pose = 2;

                }
                if (stateTimer == 7) {
                    pose = 1;
                }

                // A launch queued mid-cycle waits for the wrap to 0 before it fires.
                if (hasPendingMove && stateTimer == 0) {
                    strike(false);
                }

                break;

            case 2: // TACKLE
                // Short tackle: kicks the ball on the first tick, then returns to idle at timer 6
                // without calling setState.
                if (!longJump) {
                    if (stateTimer == 0) {
                        pose = 3;
                        squad.canvas.ballX = x + facing * 45;
                        squad.canvas.ballY = y;
                        squad.canvas.ballZ = 70;
                        strike(true);
                    }
                    if (stateTimer == 6) {
                        pose = 0;
                        state = 0;
                    }
                    stateTimer++;
                    break;
                }

                // Dynamic jump (if dest is far)
                if (stateTimer < 8) {
                    pose = 2;
                    animFrame = 3;
                    height += 3;
                    squad.canvas.ballX = x + facing * 20;
                    squad.canvas.ballY = y;
                    squad.canvas.ballZ = 40 + height;
                } else if (stateTimer == 8) {
                    pose = 3;
                    animFrame = 3;
                    height += 3;
                    squad.canvas.ballX = x + facing * 45;
                    squad.canvas.ballY = y;
                    squad.canvas.ballZ = 70 + height;
                    strike(true);
                } else if (stateTimer < 11) {
                    pose = 3;
                    animFrame = 3;
                    height -= 3;
                } else {
                    pose = 2;
                    animFrame = 3;
                    if (height > 0) {
                        height -= 3;
                    } else {
                        pose = 0;
                        animFrame = 0;
                        state = 0;
                    }
                }

                // continue jumping
                stateTimer++;
                break;

            case 3: // MOVING
                moved    = true;
                // Steps are 5 px in x and 4 px in y. The snaps below stop an overshoot from
                // swinging back and forth. Example: x=100, targetX=112 goes 105, 110, then snaps
                // to 112.
                if (x < targetX) {
                    x += 5;
                    facing = 1;
                }

                if (x > targetX) {
                    x -= 5;
                    facing = -1;
                }

                if (y < targetY) y += 4;
                if (y > targetY) y -= 4;

                if (Math.abs(x - targetX) <5) {
                    x = targetX;
                }

                if (Math.abs(y - targetY) <4) {
                    y = targetY;
                }

                // On arrival the stored facing is restored and the fighter goes idle.
                if (x == targetX && y == targetY)
                {
                    facing = targetFacing;
                    state  = 0;
                }
                break;

            case 4: // FALLING KNOCKED DOWN
                // Rises 3 per tick for 12 ticks (+36), falls 12 over the next 4, then 3 per tick.
                // Height is forced to 0 on landing.
                if (stateTimer < 8) {
                    pose = 2;
                    animFrame = 3;
                    height += 3;
                } else if (stateTimer < 12) {
                    pose = 3;
                    animFrame = 3;
                    height += 3;
                } else if (stateTimer < 16) {
                    pose = 3;
                    animFrame = 3;
                    height -= 3;
                } else {
                    pose = 2;
                    animFrame = 3;

                    if (height > 0) {
                        height -= 3;
                    } else {
                        pose = 0;
                        animFrame = 0;
                        state = 0;
                        height = 0;
                    }
                }
                // continue jumping
                stateTimer++;
                break;

            case 5: // BALL CARRY
                if (stateTimer == 0) {
                    pose = 3;
                    squad.canvas.ballX = x + facing * 45;
                    squad.canvas.ballY = y;
                    squad.canvas.ballZ = 70;
                    squad.canvas.ballHeld = false;
                    squad.canvas.setBallOwner(target);
                }
                if (stateTimer == 6) {
                    pose = 0;
                    state = 0;
                }
                stateTimer++;
                break;

            case 6: // TARGETED - switches to KICK after 3 ticks
                stateTimer++;
                pose = 3;
                squad.canvas.ballX = x + facing * 45;
                squad.canvas.ballY = y;
                squad.canvas.ballZ = 70;

                // The third tick calls setState(1), which resets stateTimer and starts the 10-tick
                // stun.
                if (stateTimer == 3) {
                    setState(1);
                }

                break;

            case 7: // EJECTED - TIME TO LANDING
                pose = 3;
                animFrame = 3;
                // 10 ticks of fixed-point flight. Integer division truncates toward zero when
                // converting back to pixels.
                if (stateTimer < 10) {
                    fixedX += moveDx;
                    fixedY += moveDy;
                    fixedHeight += moveDz;

                    x = fixedX / 10000;
                    y = fixedY / 10000;
                    height = fixedHeight / 10000;
                    squad.canvas.ballX = x + facing * 45;
                    squad.canvas.ballZ = height + 70;
                    squad.canvas.ballY = y;

                } else {
                    // After the flight the fighter drops 5 per tick and clamps at 0. He stays in this
                    // state until the timer-11 release below has run.
                    if (height > 0) {
                        height -= 5;
                    }
                    if (height <= 0) {
                        height = 0;
                        if (stateTimer >= 11) state = 0;
                    }
                    pose = 0;
                    // Timer 11 is the second tick after the flight. The ball is released from the
                    // last indicator point, in the same 10000x fixed-point units.
                    if (stateTimer == 11) {
                        squad.canvas.kickX = squad.canvas.ballX;
                        squad.canvas.kickLane = squad.canvas.ballY;
                        squad.canvas.posX      = squad.canvas.ballX * 10000;
                        squad.canvas.posY      = squad.canvas.ballY * 10000;
                        squad.canvas.velX     = facing * 100;
                        squad.canvas.velY     = 0;
                        squad.canvas.ballHeld     = false;
                        squad.canvas.ballAirborne = true;
                        squad.canvas.ballInPlay    = true;
                        squad.canvas.ballFalling    = false;
                        squad.canvas.carrying    = false;
                    }
                }
                stateTimer++;
                break;

        }
    }

    public final void tick() {
        // cooldown drops before the state update of the same tick.
        if (cooldown > 0) cooldown--;
        updateState();
    }

    public Fighter(int playerType, int lane, boolean assignedToLeftTeam, int x, int y, Squad squad) {
        this.squad     = squad;
        this.type      = playerType;
        if (assignedToLeftTeam) {
            this.facing      = 1;  // facing right
        } else {
            this.facing      = -1; // facing left
        }
        this.x         = x;
        this.y         = y;
        this.height    = 0;
        // playerStats columns: 2 speed, 3 power, 4 weight. A nonzero column 0 selects the second
        // sprite variant.
        this.speed     = squad.playerStats[playerType][2];
        this.power     = squad.playerStats[playerType][3];
        this.weight    = squad.playerStats[playerType][4];

        if (squad.playerStats[type][0] == 0) {
            useAltSprites = false;
        } else {
            useAltSprites = true;
        }
    }

    public final void render(Graphics graphics, boolean selected, boolean passTarget, boolean onRightHalf) {
        // sameFrames counts renders with no position change. It keeps climbing past 4, so the pose
        // reset below happens only once per stop.
        if (lastX == x && lastY == y && lastHeight == height) {
            sameFrames++;
        }

        if (lastX != x || lastY != y || lastHeight != height) {
            sameFrames = 0;
            stuck   = true;
        }

        if (sameFrames == 4) {
            pose   = 0;
            animFrame = 0;
            stuck  = false;
        }

        lastX      = x;
        lastY      = y;
        lastHeight = height;
        frameCounter++;

        // frameCounter cycles 0..1, so the walk animation advances every second render and moved
        // is cleared each cycle.
        if (frameCounter == 2) // '2' is where sprites are changed, increase for slower animation, decrease for faster changes
        {
            if (moved) {
                if (state == 0 || state == 3) {
                        // Any pose other than 0 or 2 is forced to 0 and then toggled, so it lands
                        // on 2.
                        if (pose != 0 && pose != 2) {
                             pose = 0;
                        }
                        if (pose == 0) {
                            pose = 2;
                        }
                        else if (pose == 2) {
                            pose = 0;
                        }
                    }
                
                if (state == 0 || state == 1 || state == 3) {
                    animFrame++;
                    // animFrame stays within 0..3, the range of the per-facing offset entries.
                    if (animFrame == 4) {
                         animFrame = 0;
                    }
                }
            }
            moved        = false;
            frameCounter = 0;
        }

        if (resetAnim) {
            animFrame  = 0;
            moved      = false;
        }

        resetAnim = false;

        // map world x to screen x
        int dx;
        // The right half mirrors x about 1100. Example: x=300 draws at dx=800.
        if (!onRightHalf) {
            dx = x;
        } else {
            dx = 1100 - x;
        }

        // scaleTable and offsetTable are indexed by y, so y must stay inside their bounds. The
        // scale is 10000x fixed-point.
        int screenX = squad.canvas.xScale[y] * dx / 10000 + squad.canvas.xOffset[y] - squad.canvas.cameraX;
        int screenY = 28 + squad.canvas.yDepth[y];

        // probable ball drop position when kicking
        if (pose == 3) {
            hitX = x + facing * 45; // kick tip x (world)
            // Same height+70 that computeLaunch uses as its start height.
            hitY = height + 70; // drop point z
        } else {
            hitX  = -100; // off-screen, no hit marker
            hitY  = 0;
        }

        // Only screenX in (-20,196) is drawn. Off-screen, only the selected fighter gets an edge
        // arrow.
        if (screenX > -20 && screenX < 196) {

            // selection/hint shadow on ground
            if (selected || passTarget || !squad.canvas.showTimer) {
                if (selected || squad.canvas.showTimer) {
                    if (selected) {
                        graphics.setColor(0, 255, 0); // selected player: bright green
                    } else {
                        graphics.setColor(0, 100, 0); // otherwise: dark green
                    }
                    graphics.drawLine(screenX - 9,  screenY + 22, screenX + 10, screenY + 22);
                    graphics.drawLine(screenX - 10, screenY + 23, screenX + 11, screenY + 23);
                    graphics.drawLine(screenX - 10, screenY + 24, screenX + 11, screenY + 24);
                    graphics.drawLine(screenX - 9,  screenY + 25, screenX + 10, screenY + 25);
                }
            } else {
                graphics.setColor(0, 0, 0);
                graphics.drawLine(screenX - 9,  screenY + 22, screenX + 10, screenY + 22);
                graphics.drawLine(screenX - 10, screenY + 23, screenX + 11, screenY + 23);
                graphics.drawLine(screenX - 10, screenY + 24, screenX + 11, screenY + 24);
                graphics.drawLine(screenX - 9,  screenY + 25, screenX + 10, screenY + 25);
            }

            // jump height offset (subtract so sprite moves upward on screen)
            screenY = screenY - height * 1 / 2;

            // the other facing direction uses the alternate sprite set
            if (facing == (!onRightHalf ? -1 : 1)) {
                // The +4 picks the second variant and arm sprites start at 8, so the sprite arrays
                // need 16 entries. frameSet and altFrameSet need 8: legs 0..3, feet 4..7. Anchor
                // 20 is Graphics.TOP|LEFT.
                graphics.drawImage(squad.canvas.cardBase[animFrame + (useAltSprites ? 4 : 0)], screenX + bodyOffsetX[animFrame], screenY + bodyOffsetY[animFrame], 20);
                graphics.drawImage(squad.rawFrames[animFrame], screenX + legOffsetX[animFrame], screenY + legOffsetY[animFrame], 20);
                graphics.drawImage(squad.canvas.cardBase[8 + pose + (useAltSprites ? 4 : 0)], screenX + armOffsetX[pose], screenY + armOffsetY[pose], 20);
                graphics.drawImage(squad.rawFrames[4 + pose], screenX + footOffsetX[pose], screenY + footOffsetY[pose], 20);
            } else {
                // The mirrored set uses X offsets 4..7. The Y offset tables have only 4 entries,
                // shared by both sets.
                graphics.drawImage(squad.canvas.cardFlipped[animFrame + (useAltSprites ? 4 : 0)], screenX + bodyOffsetX[4 + animFrame], screenY + bodyOffsetY[animFrame], 20);
                graphics.drawImage(squad.frames[animFrame], screenX + legOffsetX[4 + animFrame], screenY + legOffsetY[animFrame], 20);
                graphics.drawImage(squad.canvas.cardFlipped[8 + pose + (useAltSprites ? 4 : 0)], screenX + armOffsetX[4 + pose], screenY + armOffsetY[pose], 20);
                graphics.drawImage(squad.frames[4 + pose], screenX + footOffsetX[4 + pose], screenY + footOffsetY[pose], 20);
            }
        } else if (selected) {
            if (screenX <= -20) {
                // off-screen left: arrow at left edge
                graphics.setColor(0, 255, 0);
                graphics.drawLine(0, screenY, 5, screenY - 5);
                graphics.drawLine(0, screenY, 5, screenY + 5);
                graphics.drawLine(1, screenY, 6, screenY - 5);
                graphics.drawLine(1, screenY, 6, screenY + 5);
                graphics.drawLine(2, screenY, 7, screenY - 5);
                graphics.drawLine(2, screenY, 7, screenY + 5);
            } else {
                // off-screen right: arrow at right edge
                graphics.setColor(0, 255, 0);
                graphics.drawLine(176, screenY, 171, screenY - 5);
                graphics.drawLine(176, screenY, 171, screenY + 5);
                graphics.drawLine(175, screenY, 170, screenY - 5);
                graphics.drawLine(175, screenY, 170, screenY + 5);
                graphics.drawLine(174, screenY, 169, screenY - 5);
                graphics.drawLine(174, screenY, 169, screenY + 5);
            }
        }
    }
}
