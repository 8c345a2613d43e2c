/*
 * Models one animated unit of a Squad. A per-tick state machine moves it, raises and lowers its
 * height, and drives the shared aim cursor and shot fields on squad.game, while render projects it
 * onto a scrolling, row-scaled screen and picks its sprite layers. Callers steer it through
 * moveTo, queueHit, grab and recover, then call tick once per update and render once per frame.
 * Positions that move along a computed path are kept in fixed point, scaled by 10000, by setState
 * and the execute state. The hit fields first hold a queued absolute target, then per-tick
 * fixed-point steps once a close strike starts.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor 
{

    // poses
    private static final int arms = 0;
    private static final int torso = 1;
    private static final int ready = 2;
    private static final int defaultPose = 3;

    // states
    private static final int idle = 0;
    private static final int attack = 1;
    private static final int fly = 2;
    private static final int casual = 3;
    private static final int recover = 4;
    private static final int step = 5;
    private static final int advance = 6;
    private static final int execute = 7;


    /**
     * Draw offsets for each layer, measured from the ground point. Entries 0 to 3 are used for the
     * unmirrored images and entries 4 to 7 for the mirrored ones; the four-entry Dy tables serve
     * both directions. Frame and arm tables are indexed by frame (0 to 3), body and leg tables by
     * pose.
     */
    public static final int[] frameDx = { -6, -4, -5, -4, -6, -6, -7, -6 };
    public static final int[] frameDy = {  5,  5,  5,  5 };
    public static final int[] bodyDx = { -7, -8, -6, -13,  -3, -4, -5, -2};
    public static final int[] bodyDy = { -10,-10, -10, -10 };
    public static final int[] armDx  = {   -3,  -3,  -3,  -3 ,  -4,  -4,  -4,  -4};
    public static final int[] armDy  = {   0,   0,   0,   0 };
    public static final int[] legDx  = {   -3,  -3,  -3,  -3,  -3,  -3,  -3,  -4};
    public static final int[] legDy  = {   -6,  -6,  -6,  -6 };

    private static final int[] spriteHalf = { 8, 10, 10, 19 };
    private static final int[] spriteHeight = { 0, -5, 0, -13};


    public Squad squad;
    public int index;
    public int frame = 0;
    public int pose = 0;
    public int cooldown = 0;
    public int facing = -1; // 1 right -1 left
    public int x;
    public int y;
    public int height;
    public int targetX, targetY, targetFacing;
    public boolean flipped;

    public int state = 0;
    public int stateTimer = 0;
    public boolean hasPendingHit = false;
    public boolean farJump = false;
    /**
     * Before performHit these hold the queued target position; after launchHit they hold the
     * per-tick step, in x/10000 units, that execute applies.
     */
    public int hitX, hitY, hitHeight;
    public int markerX, markerY;
    public int baseA = 0, baseB = 0, baseC = 0;

    /**
     * moved is set by each casual update and cleared by setState and by every second render, and
     * it gates the walk animation. resetFrame makes the next render snap frame to 0.
     */
    public boolean moved = false;
    public boolean resetFrame = false;
    public boolean stuck = false;


    /**
     * Ticks left before grab is accepted again; setState(attack) sets it to 10 and each update
     * lowers it by one.
     */
    public int delay = 0; // locked
    /**
     * Position scaled by 10000, snapshotted by setState so execute can add fractional steps
     * without losing the remainder to integer division.
     */
    public int fixedX, fixedY, fixedHeight;
    public Actor partner = null;
    /**
     * Render counter; the walk animation advances on every second render call.
     */
    public int tick = 0;
    /**
     * False only in fly, recover, step and execute, so true in idle, attack, casual and advance.
     */
    public boolean isReady()
    {
        if ( state == fly || state == recover || state == step || state == execute ) return false;
        return true;
    }
    /**
     * Same test as isReady.
     */
    public boolean isFree()
    {
        if ( state == fly || state == recover || state == step || state == execute ) return false;
        return true;
    }
    /**
     * True whenever the striking pose shows outside fly and execute, such as in step, advance,
     * recover's middle phase, or any state left holding that pose.
     */
    public boolean isStriking()
    {
        if ( state != fly && pose == defaultPose && state != execute ) return true;
        else return false;
    }
    private boolean isAttacking()
    {
        if ( state == attack && state != execute ) return true;
        else return false;
    }
    /**
     * Turns toward the target and computes per-tick steps that carry the strike point (45 ahead,
     * 70 above the actor) to the target over the 10 moving ticks of execute, after pulling the
     * target 5 back toward the actor and raising it by 10. Each step is the distance times 1000,
     * one tenth of it in the ×10000 scale. Example: x=100 and target 200 give facing 1, strike
     * point 145, adjusted target 195 and hitX 50000, so x moves 5 per tick and ends at 150 with
     * the cursor at 195.
     */
    private void launchHit(int targetHitX, int targetHitY, int targetHitHeight)
    {

        if ( targetHitX > x ) facing = 1;
        else facing = -1;
        int possibleX = x + ( facing * 45 );
        int possibleHeight = ( height + 70 );
        targetHitHeight += 10;
        targetHitX -= ( facing * 5 );
        hitX = ( ( targetHitX - possibleX ) * 10000 ) / 10;
        hitY = ( ( targetHitY - y ) * 10000 ) / 10;
        hitHeight = ( ( targetHitHeight - possibleHeight ) * 10000 ) / 10;
        // setState runs after the steps are computed and snapshots the current position as the
        // fixed-point start; it leaves the hit fields alone.
        setState (execute);
    }
    public final void setState (int newState)
    {


        fixedX = x * 10000; // save x postion needed to aviod rounding errors
        fixedY = y * 10000;
        fixedHeight = height * 10000;
        state = newState;
        stateTimer = 0;
        moved = false;
        resetFrame = false;
        // Blocks grab for 10 ticks after an attack begins.
        if ( state == attack ) delay = 10;
    }

    /**
     * Sets the state directly, so stateTimer, the fixed-point snapshot and delay keep their old
     * values while casual walks toward the target.
     */
    public final void moveTo(int toX, int toY, int toFacing)
    {
        targetX = toX;
        targetY = toY;
        targetFacing = toFacing;
        state = casual;
    }
    /**
     * Ignored unless the actor is in attack; the stored target is used when the attack cycle next
     * wraps to timer 0.
     */
    public final void queueHit(int toX, int toY, int toHeight)
    {
        if ( isAttacking() == true )
        {
            hitX = toX;
            hitY = toY;
            hitHeight = toHeight;
            hasPendingHit = true;
        }
    }
    /**
     * Does nothing while delay runs. Otherwise it faces the mob, enters step with the mob as
     * partner, and clears the game's grid display, candidates and cursor movement; step passes the
     * partner to setTarget on its first tick.
     */
    public final void grab(Actor mob)
    {
        if ( delay == 0 ) // if has just thrown mob make sure not renter state right away and attack too 
        {
            if ( mob.x > x ) facing = 1;
            else facing = -1;

            setState (step);
            partner = mob;
            squad.game.showGrid = false;
            squad.game.candidateCount = 0;
            squad.game.cursorMove = 0;
        }
    }
    private void performHit(boolean missile)
    {
        hasPendingHit = false;
        if ( missile == false )
        {
            int offset = x - hitX;
            boolean close = false;
            // A close target lies 10 to 130 to the actor's right when hitX is above 550, or 10 to
            // 130 to its left when hitX is below 550; hitX of exactly 550 is never close. Example:
            // x=400 and hitX=480 give offset -80, which counts as close on the right.
            if ( hitX > 550 && offset > -130 && offset < -10 ) close = true;
            else if ( hitX < 550 && offset < 130 && offset > 10 ) close = true;
            else close = false;

            // Rows more than 50 apart override closeness.
            if ( Math.abs( y - hitY ) > 50 ) close = false;

            if ( close == true )
            {
                launchHit( hitX, hitY, hitHeight );
            }
            else
            {
                if ( hitX > x ) facing = 1;
                else facing = -1;
                // Targets more than 250 away use the long jump in fly. Example: x=400 and hitX=700
                // give offset -300, which is not close, and the target is far, so farJump is set.
                if ( Math.abs( hitX - x ) > 250 ) farJump = true;
                else farJump = false;
                setState (fly);
            }
        }
        else//missile 
        {
            // Missile branch, called from fly, passes the queued target and the actor's own
            // position to fireShot instead of moving.
            squad.game.fleetMoving = false;
            squad.game.fireShot(hitX, hitY, hitHeight, x, y, this);
        }

    }


    public final void recover()
    {
        setState (recover);
    }
    private void updateState()
    {

        // delay runs down in every state, idle included.
        if ( delay > 0 ) delay--;
        switch ( state )
        {
            case attack:
                // The timer cycles through 1..9 and then 0, so a queued hit fires once every 10
                // ticks, on the wrap.
                stateTimer++;
                if ( stateTimer == 10 ) stateTimer = 0;

                squad.game.cursorX = x + ( facing * 20 );
                squad.game.cursorRow = y;
                squad.game.ticks++;
                // Cursor height follows a triangle wave: timer 0..4 gives 40, 30, 20, 10, 0 and
                // timer 5..9 gives 0, 10, 20, 30, 40.
                if ( stateTimer < 5 ) squad.game.shotHeight = ( 40 * ( 4 - stateTimer ) ) / 4;
                else squad.game.shotHeight = ( 40 * ( stateTimer - 5 ) ) / 4;


                if ( stateTimer == 1 ) pose = ready;
                if ( stateTimer == 7 )
                {
                    pose = torso;
                }
                if ( hasPendingHit )
                {
                    if ( stateTimer == 0 )
                    {
                        performHit(false);
                    }
                }
                break;
            case fly:
                // Long jump: rises 3 per tick for ticks 0 to 8 (+27), fires the missile at tick 8,
                // drops 3 at ticks 9 and 10, then keeps dropping 3 per tick until height is no
                // longer positive, which makes the actor idle.
                if ( farJump == true )
                {
                    if ( stateTimer < 8 ) //up
                    {
                        pose = ready;
                        frame = 3;
                        height += 3;
                        squad.game.cursorX = x + ( facing * 20 );
                        squad.game.cursorRow = y;
                        squad.game.shotHeight = 40 + height;
                    }
                    else if ( stateTimer == 8 ) //attack
                    {
                        pose = defaultPose;
                        frame = 3;
                        height += 3;
                        squad.game.cursorX = x + ( facing * 45 );
                        squad.game.cursorRow = y;
                        squad.game.shotHeight = 70 + height;

                        performHit(true);
                    }
                    else if ( stateTimer < 11 ) //down
                    {
                        pose = defaultPose;
                        frame = 3;
                        height -= 3;
                    }
                    else
                    {
                        pose = ready;
                        frame = 3;
                        if ( height > 0 ) height -= 3;
                        else
                        {
                            pose = arms;
                            frame = 0;
                            // State is set directly, not through setState, so the timer is not
                            // reset here.
                            state = idle;
                        }
                    }
                    stateTimer++;
                }
                else
                {
                    // Short hop: fires on tick 0 and returns to idle on tick 6 without changing
                    // height.
                    if ( stateTimer == 0 )
                    {
                        pose = defaultPose;
                        squad.game.cursorX = x + ( facing * 45 );
                        squad.game.cursorRow = y;
                        squad.game.shotHeight = 70;
                        performHit(true);
                    }
                    if ( stateTimer == 6 )
                    {
                        pose = arms;
                        state = idle;
                    }
                    stateTimer++;
                }
                break;

            case execute:
                pose = defaultPose;
                frame = 3;
                // Ticks 0 to 9 add the launchHit steps to the fixed-point position and derive
                // whole coordinates from it, keeping the cursor on the strike point.
                if ( stateTimer < 10 )
                {
                    fixedX += hitX;
                    fixedY += hitY;
                    fixedHeight += hitHeight;
                    x = fixedX / 10000;
                    y = fixedY / 10000;
                    height = fixedHeight / 10000;
                    squad.game.cursorX = x + ( facing * 45 );
                    squad.game.shotHeight = height + 70;
                    squad.game.cursorRow = y;
                }
                else
                {
                    // After the move, height falls 5 per tick and is clamped to 0 on landing,
                    // which ends the state.
                    if ( height > 0 ) height -= 5;
                    if ( height <= 0 )
                    {
                        height = 0;
                        state = idle;
                    }
                    pose = arms;
                    // Reached only if the actor is still in execute at tick 11, which needs height
                    // above 5 when tick 10 ran. It starts the shot at the cursor, in the same
                    // ×10000 scale, moving along x in the facing direction with no row speed.
                    if ( stateTimer == 11 )
                    {
                        // hand the cursor position over to the shot
                        squad.game.shotX = squad.game.cursorX;
                        squad.game.shotRow = squad.game.cursorRow;
                        squad.game.shotFixedX = squad.game.cursorX * 10000;
                        squad.game.shotFixedRow = squad.game.cursorRow * 10000;
                        squad.game.shotSpeedX = facing * 100;
                        squad.game.shotSpeedRow = 0;
                        squad.game.fleetMoving = false;
                        squad.game.shotActive = true;
                        squad.game.shotVisible = true;
                        squad.game.shotHit = false;
                        squad.game.shotMissed = false;
                    }
                }
                stateTimer++;
                break;


            case casual:
                // Each casual tick marks the actor as moved so that render advances the walk
                // cycle.
                moved = true;
                if ( x < targetX )
                {
                    x += 5;
                    facing = 1;
                }
                if ( x > targetX )
                {
                    x -= 5;
                    facing = -1;
                }
                if ( y < targetY )
                {
                    y += 4;
                }
                if ( y > targetY )
                {
                    y -= 4;
                }
                // Snapping finishes the last partial step, and both x tests can fire in one tick.
                // Example: x=98 with target 100 goes to 103, back to 98, then snaps to 100.
                if ( Math.abs( x - targetX ) < 5 ) x = targetX;
                if ( Math.abs( y - targetY ) < 4 ) y = targetY;

                if ( x == targetX && y == targetY )
                {
                    // On arrival, targetFacing replaces whatever facing the walk left behind.
                    facing = targetFacing;
                    state = idle;
                }
                break;
            case recover:
                // Ticks 0 to 7 rise 3 in the ready pose, ticks 8 to 11 rise 3 in the striking
                // pose, and ticks 12 to 15 drop 3 in the striking pose. After that it drops 3 per
                // tick in the ready pose until height is no longer positive, then sets height to 0
                // and goes idle.
                if ( stateTimer < 8 )
                {
                    pose = ready;
                    frame = 3;
                    height += 3;
                }
                else if ( stateTimer < 12 )
                {
                    pose = defaultPose;
                    frame = 3;
                    height += 3;
                }
                else if ( stateTimer < 16 )
                {
                    pose = defaultPose;
                    frame = 3;
                    height -= 3;
                }
                else
                {
                    pose = ready;
                    frame = 3;
                    if ( height > 0 ) height -= 3;
                    else
                    {
                        pose = arms;
                        frame = 0;
                        state = idle;
                        height = 0;
                    }
                }
                stateTimer++;
                break;

            case step:
                // Tick 0 aims the cursor 45 ahead at height 70 and passes the grabbed partner to
                // the game; tick 6 returns to idle.
                if ( stateTimer == 0 )
                {
                    pose = defaultPose;
                    squad.game.cursorX = x + ( facing * 45 );
                    squad.game.cursorRow = y;
                    squad.game.shotHeight = 70;
                    squad.game.fleetMoving = false;
                    squad.game.setTarget(partner);
                }
                if ( stateTimer == 6 )
                {
                    pose = arms;
                    state = idle;
                }
                stateTimer++;
                break;
            case advance:
                // The timer increments first, so attack starts on the third tick through setState,
                // which also starts delay.
                stateTimer++;
                pose = defaultPose;
                squad.game.cursorX = x + ( facing * 45 );
                squad.game.cursorRow = y;
                squad.game.shotHeight = 70;
                if ( stateTimer == 3 )
                {
                    setState (attack);
                }
                break;

            default:

        }
    }
    public final void tick()
    {
        // cooldown drops by one per tick, stopping at 0, before the state update runs.
        if ( cooldown > 0 ) cooldown--;
        updateState();
    }
    public Actor(int index, int lane, boolean facesRight, int x, int y, Squad squad)
    {
        this.squad = squad;
        this.index = index;
        if ( facesRight ) facing = 1;
        else facing = -1;

        this.x = x;
        this.y = y;
        height = 0;

        // Reads base values and the flipped flag from the squad's frameOffsets row for index, so
        // that row needs at least five entries.
        baseA = squad.frameOffsets[index][2];
        baseB = squad.frameOffsets[index][3];
        baseC = squad.frameOffsets[index][4];

        if ( squad.frameOffsets[index][0] == 0 ) flipped = false;
        else flipped = true;
    }
    public int lastHeight;
    public int lastY;
    public int lastX;
    public int stuckCount;
    public final void render(Graphics graphics, boolean selected, boolean passTarget, boolean mirror)
    {
        // stuckCount counts renders with no change in position or height, and any change zeroes it
        // and sets stuck. On exactly the fourth still render the pose resets to arms with frame 0
        // and stuck is cleared, once per still period.
        if ( lastX == x && lastY == y && lastHeight == height ) stuckCount++;
        if ( lastX != x || lastY != y || lastHeight != height )
        {
            stuckCount = 0;
            stuck = true;
        }

        if ( stuckCount == 4 )
        {
            pose = arms;
            frame = 0;
            stuck = false;
        }

        lastX = x;
        lastY = y;
        lastHeight = height;

        tick++;
        // Every second render, and only if updates moved the actor since the last one, the walk
        // animation steps.
        if ( tick == 2 )
        {
            if ( moved )
            {
                if ( state == idle || state == casual )
                {
                    // Any other pose becomes arms and then at once ready, so torso turns into
                    // ready, while arms and ready swap with each other.
                    if ( pose != arms && pose != ready ) pose = arms;
                    if ( pose == arms ) pose = ready;
                    else if ( pose == ready ) pose = arms;
                }
                if ( state == idle || state == attack || state == casual )
                {
                    frame++;
                    if ( frame == 4 ) frame = 0;
                }
            }

        tick = 0;
        moved = false;
        }

        // A frame reset requested by the state code is applied once and then cleared.
        if ( resetFrame == true )
        {
            frame = 0;
            moved = false;

        }

        resetFrame = false;

        int realX = x;
        if ( mirror == false ) realX = x;
        else realX = 1100 - x;
        // Each row y has its own scale (in 1/10000 units) and offset, and the view scroll is then
        // subtracted, so y must be a valid index into the game's row tables.
        int screenX = ( ( ( squad.game.rowScaleX[y] * realX ) / 10000 ) + squad.game.rowOffsetX[y] ) - squad.game.scrollX;
        int screenY = 62 + squad.game.rowWaveY[y];

        // The marker follows the strike point only while the striking pose shows; otherwise it is
        // parked at x -100.
        if ( pose == defaultPose )
        {
            markerX = x + ( facing * 45 );
            markerY = height + 70;
        }
        else
        {
            markerX = -100;
            markerY = 0;
        }



        // Sprites are drawn only when screenX is strictly between -20 and 154; otherwise a
        // selected actor gets an edge arrow instead.
        if ( screenX > -20 && screenX < 154 )
            {
        //green bar
        if ( selected || passTarget || !squad.game.showHints )
        {
            // Ground bar colour is bright green when selected, dark green for a pass target with
            // hints shown, black when not selected and not a pass target with hints shown, and no
            // bar at all when hints are off and the actor is not selected. It is drawn before
            // height is applied, so it stays on the ground.
            if ( selected )
            {
                graphics.setColor( 0, 255, 0 );
                graphics.drawLine( screenX - 7, screenY + 14, screenX + 6, screenY + 14 );
                graphics.drawLine( screenX - 8, screenY + 15, screenX + 7, screenY + 15 );
                graphics.drawLine( screenX - 7, screenY + 16, screenX + 6, screenY + 16 );
            }
            else if ( squad.game.showHints )
            {
                graphics.setColor( 0, 100, 0 );
                graphics.drawLine( screenX - 7, screenY + 14, screenX + 6, screenY + 14 );
                graphics.drawLine( screenX - 8, screenY + 15, screenX + 7, screenY + 15 );
                graphics.drawLine( screenX - 7, screenY + 16, screenX + 6, screenY + 16 );
            }
        }
        else
        {
            graphics.setColor( 0, 0, 0 );
            graphics.drawLine( screenX - 7, screenY + 14, screenX + 6, screenY + 14 );
            graphics.drawLine( screenX - 8, screenY + 15, screenX + 7, screenY + 15 );
            graphics.drawLine( screenX - 7, screenY + 16, screenX + 6, screenY + 16 );
        }

        // Height lifts the sprite by a quarter of its value, and this happens only after the bar
        // is drawn.
        screenY -= ( height * 1 ) / 4;


        // Facing left in the normal view, or right in the mirrored one, uses the unmirrored images
        // and the first half of each offset table; the other direction uses the mirrored images
        // and offsets 4 to 7. Anchor 20 is TOP|LEFT.
        if ( facing == ( !mirror ? -1 : 1 ) )
        {
            // Image entries 0 to 7 hold frames and 8 to 15 hold poses, with the upper four of each
            // group used for flipped actors.
            graphics.drawImage( squad.game.shipImages[frame + ( flipped == true ? 4 : 0 )], screenX + frameDx[frame], screenY + frameDy[frame],
            20 );

            graphics.drawImage( squad.rawFrames[frame], screenX + armDx[frame], screenY + armDy[frame], 20 );

            graphics.drawImage( squad.game.shipImages[8 + pose + ( flipped == true ? 4 : 0 )], screenX + bodyDx[pose], screenY + bodyDy[pose], 20 );
            graphics.drawImage( squad.rawFrames[4 + pose], screenX + legDx[pose], screenY + legDy[pose], 20 );
        }

        else
        {
            graphics.drawImage( squad.game.shipImagesMirrored[frame + ( flipped == true ? 4 : 0 )],
            screenX + frameDx[4 + frame], screenY + frameDy[frame], 20 );

            graphics.drawImage( squad.frames[frame], screenX + armDx[4 + frame], screenY + armDy[frame], 20 );

            graphics.drawImage( squad.game.shipImagesMirrored[8 + pose + ( flipped == true ? 4 : 0 )], screenX + bodyDx[4 + pose], screenY + bodyDy[pose], 20 );

            graphics.drawImage( squad.frames[4 + pose], screenX + legDx[4 + pose], screenY + legDy[pose], 20 );
        }
        }//in bounds

        else
        {
            // Off-screen selected actors get a three-pixel-thick green chevron at the edge they
            // are past, drawn at ground level because screenY was not lifted on this path.
            if ( selected )
            {
                if ( screenX <= -20 )
                {
                    graphics.setColor( 0, 255, 0 );

                    graphics.drawLine( 0, screenY, 5, screenY - 5 );
                    graphics.drawLine( 0, screenY, 5, screenY + 5 );

                    graphics.drawLine( 1, screenY, 6, screenY - 5 );
                    graphics.drawLine( 1, screenY, 6, screenY + 5 );

                    graphics.drawLine( 2, screenY, 7, screenY - 5 );
                    graphics.drawLine( 2, screenY, 7, screenY + 5 );
                }
                else
                {
                    graphics.setColor( 0, 255, 0 );
                    graphics.drawLine( 134, screenY, 129, screenY - 5 );
                    graphics.drawLine( 134, screenY, 129, screenY + 5 );
                    graphics.drawLine( 133, screenY, 128, screenY - 5 );
                    graphics.drawLine( 133, screenY, 128, screenY + 5 );
                    graphics.drawLine( 132, screenY, 127, screenY - 5 );
                    graphics.drawLine( 132, screenY, 127, screenY + 5 );
                }
            }
        }

    }



}
