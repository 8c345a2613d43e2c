/*
 * Holds one team: the constructor parses its record from a byte array, setKit loads eight mirrored
 * sprite frames, and assignSlots creates the five Fighters that the AI then moves. Each game tick,
 * collide drives the computer-controlled units according to canvas.playState, reading ball
 * position and random numbers from the shared canvas. In open play, evaluate first refreshes the
 * squad-wide flags and clears the assigned marks; then units 2, 3 and 4 act through decide, and
 * units 0 and 1 through updateUnit. The marking helpers share the assigned array, so an opponent
 * claimed earlier in that order is skipped by later units. assignSlots must run before collide or
 * any helper that reads fighters.
 */
import javax.microedition.lcdui.Image;

public final class Squad {
    /**
     * Home x for each of the five slots on the left side; for the right side assignSlots mirrors
     * them as 1100 - x, so slot 4 at 505 becomes 595.
     */
    public static final int     targetX[]                 = {
        420, 420, 200, 200, 505
    };
    public static final int     targetY[]                 = {
        100, 200, 50, 250, 150
    };
    /**
     * Shared game state: ball position, ball-held flag, random generator, playState and the stall
     * counters that collide resets.
     */
    public GameCanvas           canvas;
    public Image                rawFrames[]               = null;
    public Image                frames[]                  = null;
    public Fighter              fighters[]                = null;
    public byte                 header[]                  = null;
    public byte                 names[][]                 = null;
    public byte                 playerStats[][]           = null;
    public byte                 kitShirt;
    public byte                 kitSocks;
    public byte                 kitAltShirt;
    public byte                 kitAltSocks;
    public int                  score                     = 0;
    public int                  kickCounter               = 0;
    public boolean              leftSide                  = true;
    public int                  imageIdA;
    public int                  imageIdB;
    public boolean              specialUsed               = false;
    /**
     * Per-unit tick countdown that blocks vertical steps while moveToward is aligning with a
     * marked opponent.
     */
    public byte                 cooldowns[]               = new byte[5];
    public boolean              mustEngage;
    public boolean              inRange;
    public boolean              opponentEngaging;
    public boolean              opponentAdvancing;
    public int                  rallyX;
    public int                  rallyY;
    /**
     * Per-opponent flag meaning one of this squad's units has already marked that opponent this
     * tick; evaluate clears it every tick.
     */
    public boolean              assigned[]                = new boolean[5];
    /**
     * Index of the teammate last chosen by nearestUnit in tryAttack or in playState 5.
     */
    public int                  target                    = 0;
    public boolean              hasBall                   = false;
    public boolean              charging                  = false;
    /**
     * Ticks collide waits in playState 5 or 6 before acting; it counts down by one per call.
     */
    public int                  wait                      = 0;
    /**
     * Copied from collide's argument each tick; adds to the horizontal step and shortens the
     * aligning cooldown in moveToward.
     */
    public int                  difficulty;

    /**
     * Record layout from offset: a length byte and that many header bytes, four kit bytes, a
     * player count, then for each player a name-length byte, the name bytes and five stat bytes.
     * Lengths are signed bytes, so a negative one makes the array allocation throw
     * NegativeArraySizeException.
     */
    public Squad(short offset, byte data[], GameCanvas canvas) {
        this.canvas = canvas;
        int i = offset;
        header = new byte[data[i++]];
        for (int j = 0; j < header.length; j++) {
            header[j] = data[i++];
        }
        kitShirt = data[i++];
        kitSocks = data[i++];
        kitAltShirt = data[i++];
        kitAltSocks = data[i++];
        byte len = data[i++];
        names = new byte[len][];
        playerStats = new byte[len][5];
        for (int k = 0; k < len; k++) {
            byte m = data[i++];
            names[k] = new byte[m];
            for (int n = 0; n < m; n++) {
                names[k][n] = data[i++];
            }

            playerStats[k][0] = data[i++];
            playerStats[k][1] = data[i++];
            playerStats[k][2] = data[i++];
            playerStats[k][3] = data[i++];
            playerStats[k][4] = data[i++];
        }

    }

    /**
     * With updateIds false, the ids stored by an earlier call are reused.
     */
    public final void setKit(int idA, int idB, boolean updateIds) {
        if (updateIds) {
            imageIdA = idA;
            imageIdB = idB;
        }
        rawFrames = new Image[8];
        PngImageReader firstReader = new PngImageReader("/d" + imageIdA);
        for (int i = 0; i < 4; i++) {
            rawFrames[i] = firstReader.readImage();
        }

        firstReader.close();
        // The second resource's first four images are read and discarded, so frames 4 to 7 come
        // from its images 4 to 7.
        PngImageReader secondReader = new PngImageReader("/d" + imageIdB);
        for (int i = 0; i < 4; i++) {
            secondReader.readImage();
        }

        for (int i = 4; i < 8; i++) {
            rawFrames[i] = secondReader.readImage();
        }

        secondReader.close();
        frames = new Image[8];
        // Transform 2 is Sprite.TRANS_MIRROR, so each frame is a horizontally flipped copy of the
        // matching raw frame.
        for (int i = 0; i < 8; i++) {
            frames[i] = Image.createImage(rawFrames[i], 0, 0, rawFrames[i].getWidth(), rawFrames[i].getHeight(), 2);
        }

    }

    /**
     * Drops the image and fighter references; assignSlots must run again before collide, which
     * dereferences fighters.
     */
    public final void release() {
        rawFrames = null;
        fighters = null;
        frames = null;
    }

    public final void assignSlots(boolean leftSide, int unitTypes[]) {
        this.leftSide = leftSide;
        fighters = new Fighter[5];
        for (int i = 0; i < 5; i++) {
            int x = targetX[i];
            if (!leftSide) {
                // Right-side slots are mirrored about x 550, and the start value below counts down
                // from 900 instead of up from 200.
                x = 1100 - targetX[i];
            }
            int y = 200 + 20 * i;
            if (!leftSide) {
                y = 900 - 20 * i;
            }
            fighters[i] = new Fighter(unitTypes[i], i, leftSide, y, 299, this);
            fighters[i].setTarget(x, targetY[i], leftSide ? 1 : -1);
        }

    }

    /**
     * Scores each unit not skipped at 100 per opponent within 200 horizontally and 70 vertically,
     * and takes the lowest score, so ties go to the lowest index. Only three indices can be
     * skipped, so at least two candidates remain and one is always chosen before the distance
     * check.
     */
    private int pickSafest(Squad other, int x, int y, int skip1, int skip2, int skip3) {
        boolean found = false;
        int bestIndex = -1;
        int minLoad = 10000;
        for (int i = 0; i < 5; i++) {
            if (i == skip1 || i == skip2 || i == skip3) {
                continue;
            }
            int load = 0;
            for (int j = 0; j < 5; j++) {
                if (Math.abs(other.fighters[j].x - fighters[i].x) < 200 && Math.abs(other.fighters[j].y - fighters[i].y) < 70) {
                    load += 100;
                }
            }

            if (load < minLoad) {
                minLoad = load;
                bestIndex = i;
            }
        }

        // gives up when the chosen unit is about 200 or more away
        for (int step = 0; !found;) {
            int dx = fighters[bestIndex].x - x;
            int dy = fighters[bestIndex].y - y;
            // Step grows until its square passes the squared distance to (x, y); at distance 150
            // the loop ends at step 151 with the unit kept.
            if (step * step > dx * dx + dy * dy) {
                found = true;
            }
            if (++step > 200) {
                bestIndex = -1;
                found = true;
            }
        }

        return bestIndex;
    }

    /**
     * Distance weighs vertical offset at half, so a unit 100 away horizontally ranks level with
     * one 200 away vertically; -1 in a skip slot skips nothing, and ties go to the lowest index.
     */
    public final int nearestUnit(int x, int y, int skip1, int skip2, int skip3) {
        int minDist = 99999;
        int bestIndex = -1;
        for (int i = 0; i < 5; i++) {
            if (i == skip1 || i == skip2 || i == skip3) {
                continue;
            }
            int dist = Math.abs(fighters[i].x - x) + Math.abs(fighters[i].y - y) / 2;
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    /**
     * Moves one step toward (tx, ty) and returns index only once the unit is within 7 horizontally
     * and 6 vertically; otherwise, or for a negative index or a state above 1, it returns -1.
     * Callers feed this into setFacing, so facing is set only on arrival.
     */
    private int moveToward(int index, int tx, int ty, boolean aligning) {
        int removed = -1;
        if (index < 0 || fighters[index].state > 1) {
            return removed;
        }
        if (Math.abs(tx - fighters[index].x) < 7 && Math.abs(ty - fighters[index].y) < 6) {
            removed = index;
        } else {
            fighters[index].moved = true;
            if (tx < fighters[index].x) {
                // The horizontal step is 4 + difficulty, e.g. 6 at difficulty 2; the vertical step
                // stays 4.
                fighters[index].x -= 4 + difficulty;
                fighters[index].facing = -1;
            }
            if (tx > fighters[index].x) {
                fighters[index].x += 4 + difficulty;
                fighters[index].facing = 1;
            }
            // While aligning, vertical movement waits for this countdown to reach zero;
            // non-aligning moves still tick it down.
            if (cooldowns[index] > 0) {
                cooldowns[index]--;
            }
            if (!aligning || aligning && cooldowns[index] == 0) {
                if (ty < fighters[index].y) {
                    fighters[index].y -= 4;
                }
                if (ty > fighters[index].y) {
                    fighters[index].y += 4;
                }
                if (Math.abs(ty - fighters[index].y) < 5) {
                    // Once vertically lined up, the next vertical step is held back (2 -
                    // difficulty) * 5 ticks: 10 at difficulty 0, none at difficulty 2.
                    cooldowns[index] = (byte) ((2 - difficulty) * 5);
                }
            }
            // Keeps units within x 30 to 1070 and y 5 to 294.
            if (fighters[index].x < 30) {
                fighters[index].x = 30;
            }
            if (fighters[index].x > 1070) {
                fighters[index].x = 1070;
            }
            if (fighters[index].y < 5) {
                fighters[index].y = 5;
            }
            if (fighters[index].y > 294) {
                fighters[index].y = 294;
            }
        }
        return removed;
    }

    /**
     * A negative index, which moveToward returns before arrival, leaves the unit untouched.
     */
    private void setFacing(int index, int facing) {
        if (index >= 0) {
            fighters[index].resetAnim = true;
            fighters[index].facing = facing;
        }
    }

    /**
     * Aims at a point 150 past the ball on the rally side, capped 50 short of x. The vertical
     * offset is redrawn each call: unit 0 is 50 to 129 above y, unit 1 is 50 to 129 below, unit 4
     * is within 79 either way, and the others stay level. Example: a left side with ball at 900
     * and rally x 1020 gives 1050, capped to 970.
     */
    private void advance(int index, int x, int y) {
        int y1 = 0;
        if (index == 0) {
            y1 = 50 + Math.abs(canvas.rnd.nextInt() % 80);
        }
        if (index == 1) {
            y1 = -50 - Math.abs(canvas.rnd.nextInt() % 80);
        }
        if (index == 4) {
            y1 = canvas.rnd.nextInt() % 80;
        }
        int tx = leftSide ? canvas.ballX + 150 : canvas.ballX - 150;
        if (leftSide && tx > x - 50) {
            tx = x - 50;
        }
        if (!leftSide && tx < x + 50) {
            tx = x + 50;
        }
        moveToward(index, tx, y - y1, false);
    }

    /**
     * Recomputes the squad flags each tick. mustEngage or opponentEngaging is set when the ball is
     * held and a unit of that side is in state 1. inRange means the ball is on this squad's own
     * half (x at most 550 for the left side). opponentAdvancing means any opponent is on that
     * half.
     */
    private void evaluate(Squad other) {
        mustEngage = false;
        opponentEngaging = false;
        opponentAdvancing = false;
        inRange = leftSide ? canvas.ballX <= 550 : canvas.ballX > 550;
        for (int i = 0; i < 5; i++) {
            if (canvas.ballHeld) {
                if (fighters[i].state == 1) {
                    mustEngage = true;
                }
                if (other.fighters[i].state == 1) {
                    opponentEngaging = true;
                }
            }
            if (other.fighters[i].x <= 550 && leftSide || other.fighters[i].x >= 550 && !leftSide) {
                opponentAdvancing = true;
            }
            assigned[i] = false;
        }

        rallyX = leftSide ? 1020 : 80;
        rallyY = 150;
        // When either side holds the ball, last tick's hasBall and charging are dropped; otherwise
        // a surviving hasBall forces mustEngage.
        if (opponentEngaging || mustEngage) {
            hasBall = false;
            charging = false;
        }
        if (hasBall) {
            mustEngage = true;
        }
    }

    private void followPlayer(int index) {
        moveToward(index, canvas.ballX, canvas.ballY, false);
    }

    /**
     * Marks the unassigned opponent on this squad's half that sits nearest this squad's goal line,
     * i.e. the smallest x for the left side or the largest for the right, and closes on it with
     * aligning on.
     */
    private void engageNearest(int index, Squad other) {
        int tx = leftSide ? 1100 : 0;
        int markIndex = -1;
        for (int j = 0; j < 5; j++) {
            if ((other.fighters[j].x <= 550 && leftSide || other.fighters[j].x >= 550 && !leftSide) && !assigned[j] && (other.fighters[j].x < tx && leftSide || other.fighters[j].x > tx && !leftSide)) {
                tx = other.fighters[j].x;
                markIndex = j;
            }
        }

        if (markIndex != -1) {
            moveToward(index, other.fighters[markIndex].x, other.fighters[markIndex].y, true);
            assigned[markIndex] = true;
        }
    }

    /**
     * Only units 0 and 1 are candidates because 2, 3 and 4 are skipped; decide calls this only for
     * units 2 to 4, so the chosen unit is never the caller.
     */
    private void tryAttack(int index) {
        target = nearestUnit(fighters[index].x, fighters[index].y, 2, 3, 4);
        if (target >= 0) {
            hasBall = true;
            fighters[index].grabOpponent(fighters[target]);
        }
    }

    /**
     * The last unassigned opponent in state 1 wins the scan. Only the unit among 2, 3 and 4
     * nearest that opponent claims it; any other caller falls back to engageBack.
     */
    private void interceptFront(int index, Squad other) {
        int markIndex = -1;
        boolean claimed = false;
        for (int j = 0; j < 5; j++) {
            if (!assigned[j] && other.fighters[j].state == 1) {
                markIndex = j;
            }
        }

        if (markIndex >= 0 && index == nearestUnit(other.fighters[markIndex].x, other.fighters[markIndex].y, 0, 1, -1)) {
            assigned[markIndex] = true;
            claimed = true;
            moveToward(index, other.fighters[markIndex].x, other.fighters[markIndex].y, true);
        }
        if (!claimed) {
            engageBack(index, other);
        }
    }

    /**
     * tx starts at 550, so only opponents strictly inside this squad's half qualify, and the one
     * deepest toward its edge is marked. With no candidate, unit 4 returns to x 300 (or 800) at y
     * 150 and faces forward once there.
     */
    private void engageBack(int index, Squad other) {
        int markIndex = -1;
        int tx = 550;
        for (int j = 0; j < 5; j++) {
            if (!assigned[j] && other.fighters[j].state != 1) {
                if (leftSide && tx > other.fighters[j].x) {
                    tx = other.fighters[j].x;
                    markIndex = j;
                }
                if (!leftSide && tx < other.fighters[j].x) {
                    tx = other.fighters[j].x;
                    markIndex = j;
                }
            }
        }

        if (markIndex >= 0) {
            moveToward(index, other.fighters[markIndex].x, other.fighters[markIndex].y, true);
            assigned[markIndex] = true;
        } else if (index == 4) {
            setFacing(moveToward(index, leftSide ? 300 : 800, 150, false), leftSide ? 1 : -1);
        }
    }

    /**
     * Acts only for units in state 0 or 1. Several branches can each call moveToward in one tick,
     * so a unit may take more than one step per tick.
     */
    private void decide(int index, Squad other) {
        if (fighters[index].state == 0 || fighters[index].state == 1) {
            boolean onDefense = leftSide ? fighters[index].x > 550 : fighters[index].x < 550;
            // Units 2 and 3 found past midfield on the rally side are pulled back to x 300 (or
            // 800), keeping their current y.
            if ((index == 2 || index == 3) && onDefense) {
                setFacing(moveToward(index, leftSide ? 300 : 800, fighters[index].y, false), leftSide ? 1 : -1);
            }
            if (fighters[index].state == 1) {
                tryAttack(index);
            } else if (!opponentEngaging && !mustEngage && index == nearestUnit(canvas.ballX, canvas.ballY, -1, -1, -1)) {
                followPlayer(index);
            } else if (!opponentEngaging && opponentAdvancing) {
                engageNearest(index, other);
            }
            if (opponentEngaging && inRange) {
                interceptFront(index, other);
            }
            if (opponentEngaging && !inRange) {
                engageBack(index, other);
            }
            // While this squad holds the ball outside its own half, unit 4 moves up to x 800 (or
            // 300) at y 150.
            if (mustEngage && !inRange && index == 4) {
                setFacing(moveToward(index, leftSide ? 800 : 300, 150, false), leftSide ? 1 : -1);
            }
        }
    }

    /**
     * Units 0 to 3 qualify; whichever of them is nearest the ball among all five chases it, and
     * the rest advance toward the rally point.
     */
    private void defend(int index) {
        if (index == 4) {
            return;
        }
        if (index == nearestUnit(canvas.ballX, canvas.ballY, -1, -1, -1)) {
            moveToward(index, canvas.ballX, canvas.ballY, false);
        } else {
            advance(index, rallyX, rallyY);
        }
    }

    private void reactAttack(int index, Squad other) {
        if (fighters[index].state == 1) {
            boolean blocked = false;
            for (int j = 0; j < 5; j++) {
                // Blocked means some opponent is within 50 horizontally and 20 vertically.
                if (Math.abs(other.fighters[j].x - fighters[index].x) < 50 && Math.abs(other.fighters[j].y - fighters[index].y) < 20) {
                    blocked = true;
                }
            }

            // aimX is drawn each call from 851 to 950 for the left side or 150 to 249 for the
            // right; advancing is true once the holder has passed it. Example: a left holder at x
            // 1000 with aimX 900 advances.
            int aimX = leftSide ? 950 : 150;
            aimX += leftSide ? -Math.abs(canvas.rnd.nextInt() % 100) : Math.abs(canvas.rnd.nextInt() % 100);
            boolean advancing = leftSide ? aimX < fighters[index].x : aimX > fighters[index].x;
            if (fighters[index].stunTimer > 0) {
                blocked = false;
            }
            // On advancing, pending moves of all ten fighters are cancelled, charging is set, and
            // the holder is launched toward the rally point with 120.
            if (advancing) {
                for (int j = 0; j < 5; j++) {
                    fighters[j].hasPendingMove = false;
                    other.fighters[j].hasPendingMove = false;
                }

                charging = true;
                fighters[index].setLaunchVector(rallyX, rallyY, 120);
            } else if (blocked) {
                // Skips the holder and units 2 and 3, so the candidate comes from 0, 1 and 4; a -1
                // result (candidate about 200 or more away) leaves hasBall unchanged.
                int safest = pickSafest(other, fighters[index].x, fighters[index].y, index, 2, 3);
                if (safest >= 0) {
                    hasBall = true;
                    fighters[index].grabOpponent(fighters[safest]);
                }
            }
            // Without an advance or a successful hand-off, the holder keeps moving toward the
            // rally point.
            if (!advancing && !blocked || !advancing && blocked && !hasBall) {
                advance(index, rallyX, rallyY);
            }
        } else if (index == 0 || index == 1) {
            advance(index, rallyX, rallyY);
        } else {
            advance(index, rallyX, rallyY);
        }
    }

    /**
     * Same claiming rule as interceptFront, but only units 0 and 1 compete for the opponent in
     * state 1; a caller that does not claim it falls back to engageRear.
     */
    private void interceptRear(int index, Squad other) {
        int target = -1;
        boolean defended = false;
        for (int i = 0; i < 5; i++) {
            if (!assigned[i] && other.fighters[i].state == 1) {
                target = i;
            }
        }

        if (target >= 0 && index == nearestUnit(other.fighters[target].x, other.fighters[target].y, 2, 3, 4)) {
            assigned[target] = true;
            defended = true;
            moveToward(index, other.fighters[target].x, other.fighters[target].y, true);
        }
        if (!defended) {
            engageRear(index, other);
        }
    }

    /**
     * Unlike engageBack, the start value lets any unassigned opponent not in state 1 qualify, and
     * there is no fallback move when none does.
     */
    private void engageRear(int index, Squad other) {
        int target = -1;
        int bestX = leftSide ? 1100 : 0;
        for (int i = 0; i < 5; i++) {
            if (assigned[i] || other.fighters[i].state == 1) {
                continue;
            }
            if (leftSide && bestX > other.fighters[i].x) {
                bestX = other.fighters[i].x;
                target = i;
            }
            if (!leftSide && bestX < other.fighters[i].x) {
                bestX = other.fighters[i].x;
                target = i;
            }
        }

        if (target >= 0) {
            moveToward(index, other.fighters[target].x, other.fighters[target].y, true);
            assigned[target] = true;
        }
    }

    /**
     * Falls back to x 900 (or 200) on its current row, facing forward on arrival.
     */
    private void retreatUnit(int index) {
        setFacing(moveToward(index, leftSide ? 900 : 200, fighters[index].y, false), leftSide ? 1 : -1);
    }

    /**
     * The branches are not exclusive: when both mustEngage and opponentEngaging hold, reactAttack
     * and interceptRear both run for the same unit in one tick.
     */
    private void updateUnit(int index, Squad other) {
        if (fighters[index].state == 0 || fighters[index].state == 1) {
            if (!opponentEngaging && !mustEngage && !charging) {
                defend(index);
            }
            if (!opponentEngaging && !mustEngage && charging) {
                retreatUnit(index);
            }
            if (mustEngage) {
                reactAttack(index, other);
            }
            if (opponentEngaging) {
                interceptRear(index, other);
            }
        }
    }

    /**
     * exclude names one unit index the AI leaves alone; passing a value outside 0 to 4 lets it
     * drive all five.
     */
    public final void collide(Squad other, int exclude, int difficulty) {
        this.difficulty = difficulty;
        // Unit 4 is knocked down only once while specialUsed stays true.
        if (canvas.playState == 2 && !specialUsed) {
            fighters[4].knockDown();
            specialUsed = true;
        }
        if (canvas.playState == 3) {
            // evaluate must run first to clear assigned and set the flags; units 2 to 4 then claim
            // opponents before units 0 and 1.
            evaluate(other);
            if (exclude != 2) {
                decide(2, other);
            }
            if (exclude != 3) {
                decide(3, other);
            }
            if (exclude != 4) {
                decide(4, other);
            }
            if (exclude != 0) {
                updateUnit(0, other);
            }
            if (exclude != 1) {
                updateUnit(1, other);
            }
        }
        if (canvas.playState == 5) {
            if (wait > 0) {
                wait--;
            } else {
                // Each non-excluded unit in state 1 hands to its nearest teammate and switches
                // play to state 3, resetting both stall counters; the state 3 branch has already
                // been checked, so it takes effect on the next call.
                for (int i = 0; i < 5; i++) {
                    if (fighters[i].state != 1 || i == exclude) {
                        continue;
                    }
                    target = nearestUnit(fighters[i].x, fighters[i].y, i, -1, -1);
                    if (target >= 0) {
                        hasBall = true;
                        fighters[i].grabOpponent(fighters[target]);
                        canvas.playState = 3;
                        canvas.pressureTicks = 0;
                        canvas.stallTicks = 0;
                    }
                }

            }
        }
        if (canvas.playState == 6) {
            if (wait > 0) {
                wait--;
            } else {
                // Each non-excluded unit in state 1 is launched toward the rally point (1020 or
                // 80, at y 150) with 120.
                for (int i = 0; i < 5; i++) {
                    if (fighters[i].state != 1 || i == exclude) {
                        continue;
                    }
                    fighters[i].setLaunchVector(leftSide ? 1020 : 80, 150, 120);
                    canvas.pressureTicks = 0;
                    canvas.stallTicks = 0;
                }

            }
        }
    }
}
