import javax.microedition.lcdui.Image;

public final class Squad {
    public static final int     targetX[]                 = {
        420, 420, 200, 200, 505
    };
    public static final int     targetY[]                 = {
        100, 200, 50, 250, 150
    };
    public BattleCanvas         game;
    public Image                rawFrames[]               = null;
    public Image                frames[]                  = null;
    public Actor                units[]                   = null;
    public byte                 header[]                  = null;
    public byte                 frameData[][]             = (byte[][]) null;
    public byte                 frameOffsets[][]          = (byte[][]) null;
    public byte                 columns;
    public byte                 rows;
    public byte                 stepX;
    public byte                 stepY;
    public int                  tick                      = 0;
    public int                  counter                   = 0;
    public boolean              leftSide                  = true;
    public int                  imageIdA;
    public int                  imageIdB;
    public boolean              specialUsed               = false;
    public byte                 cooldowns[]               = new byte[5];
    public boolean              mustEngage;
    public boolean              inRange;
    public boolean              opponentEngaging;
    public boolean              opponentAdvancing;
    public int                  rallyX;
    public int                  rallyY;
    public boolean              assigned[]                = new boolean[5];
    public int                  target                    = 0;
    public boolean              hasTarget                 = false;
    public boolean              charging                  = false;
    public int                  wait                      = 0;
    public int                  difficulty;

    public Squad(short offset, byte data[], BattleCanvas game) {
        this.game = game;
        int i = offset;
        header = new byte[data[i++]];
        for (int j = 0; j < header.length; j++) {
            header[j] = data[i++];
        }
        columns = data[i++];
        rows = data[i++];
        stepX = data[i++];
        stepY = data[i++];
        byte len = data[i++];
        frameData = new byte[len][];
        frameOffsets = new byte[len][5];
        for (int k = 0; k < len; k++) {
            byte m = data[i++];
            frameData[k] = new byte[m];
            for (int n = 0; n < m; n++) {
                frameData[k][n] = data[i++];
            }

            frameOffsets[k][0] = data[i++];
            frameOffsets[k][1] = data[i++];
            frameOffsets[k][2] = data[i++];
            frameOffsets[k][3] = data[i++];
            frameOffsets[k][4] = data[i++];
        }

    }

    public final void loadFrames(int idA, int idB, boolean updateIds) {
        if (updateIds) {
            imageIdA = idA;
            imageIdB = idB;
        }
        rawFrames = new Image[8];
        PngImageReader firstReader = new PngImageReader((new StringBuffer()).append("/d").append(String.valueOf(imageIdA)).toString());
        for (int i = 0; i < 4; i++) {
            rawFrames[i] = firstReader.readImage();
        }

        firstReader.close();
        PngImageReader secondReader = new PngImageReader((new StringBuffer()).append("/d").append(String.valueOf(imageIdB)).toString());
        for (int i = 0; i < 4; i++) {
            secondReader.readImage();
        }

        for (int i = 4; i < 8; i++) {
            rawFrames[i] = secondReader.readImage();
        }

        secondReader.close();
        frames = new Image[8];
        for (int i = 0; i < 8; i++) {
            frames[i] = Image.createImage(rawFrames[i], 0, 0, rawFrames[i].getWidth(), rawFrames[i].getHeight(), 2);
        }

    }

    public final void releaseFrames() {
        rawFrames = null;
        units = null;
        frames = null;
    }

    public final void createUnits(boolean leftSide, int unitTypes[]) {
        this.leftSide = leftSide;
        units = new Actor[5];
        for (int i = 0; i < 5; i++) {
            int x = targetX[i];
            if (!leftSide) {
                x = 1100 - targetX[i];
            }
            int y = 200 + 20 * i;
            if (!leftSide) {
                y = 900 - 20 * i;
            }
            units[i] = new Actor(unitTypes[i], i, leftSide, y, 299, this);
            units[i].moveTo(x, targetY[i], leftSide ? 1 : -1);
        }

    }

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
                if (Math.abs(other.units[j].x - units[i].x) < 200 && Math.abs(other.units[j].y - units[i].y) < 70) {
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
            int dx = units[bestIndex].x - x;
            int dy = units[bestIndex].y - y;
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

    public final int nearestUnit(int x, int y, int skip1, int skip2, int skip3) {
        int minDist = 99999;
        int bestIndex = -1;
        for (int i = 0; i < 5; i++) {
            if (i == skip1 || i == skip2 || i == skip3) {
                continue;
            }
            int dist = Math.abs(units[i].x - x) + Math.abs(units[i].y - y) / 2;
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    private int moveToward(int index, int tx, int ty, boolean aligning) {
        int removed = -1;
        if (index < 0 || units[index].state > 1) {
            return removed;
        }
        if (Math.abs(tx - units[index].x) < 7 && Math.abs(ty - units[index].y) < 6) {
            removed = index;
        } else {
            units[index].moved = true;
            if (tx < units[index].x) {
                units[index].x -= 4 + difficulty;
                units[index].facing = -1;
            }
            if (tx > units[index].x) {
                units[index].x += 4 + difficulty;
                units[index].facing = 1;
            }
            if (cooldowns[index] > 0) {
                cooldowns[index]--;
            }
            if (!aligning || aligning && cooldowns[index] == 0) {
                if (ty < units[index].y) {
                    units[index].y -= 4;
                }
                if (ty > units[index].y) {
                    units[index].y += 4;
                }
                if (Math.abs(ty - units[index].y) < 5) {
                    cooldowns[index] = (byte) ((2 - difficulty) * 5);
                }
            }
            if (units[index].x < 30) {
                units[index].x = 30;
            }
            if (units[index].x > 1070) {
                units[index].x = 1070;
            }
            if (units[index].y < 5) {
                units[index].y = 5;
            }
            if (units[index].y > 294) {
                units[index].y = 294;
            }
        }
        return removed;
    }

    private void setFacing(int index, int facing) {
        if (index >= 0) {
            units[index].resetFrame = true;
            units[index].facing = facing;
        }
    }

    private void advance(int index, int x, int y) {
        int y1 = 0;
        if (index == 0) {
            y1 = 50 + Math.abs(game.random.nextInt() % 80);
        }
        if (index == 1) {
            y1 = -50 - Math.abs(game.random.nextInt() % 80);
        }
        if (index == 4) {
            y1 = game.random.nextInt() % 80;
        }
        int tx = leftSide ? game.cursorX + 150 : game.cursorX - 150;
        if (leftSide && tx > x - 50) {
            tx = x - 50;
        }
        if (!leftSide && tx < x + 50) {
            tx = x + 50;
        }
        moveToward(index, tx, y - y1, false);
    }

    private void evaluate(Squad other) {
        mustEngage = false;
        opponentEngaging = false;
        opponentAdvancing = false;
        inRange = leftSide ? game.cursorX <= 550 : game.cursorX > 550;
        for (int i = 0; i < 5; i++) {
            if (game.fleetMoving) {
                if (units[i].state == 1) {
                    mustEngage = true;
                }
                if (other.units[i].state == 1) {
                    opponentEngaging = true;
                }
            }
            if (other.units[i].x <= 550 && leftSide || other.units[i].x >= 550 && !leftSide) {
                opponentAdvancing = true;
            }
            assigned[i] = false;
        }

        rallyX = leftSide ? 990 : 105;
        rallyY = 150;
        if (opponentEngaging || mustEngage) {
            hasTarget = false;
            charging = false;
        }
        if (hasTarget) {
            mustEngage = true;
        }
    }

    private void followPlayer(int index) {
        moveToward(index, game.cursorX, game.cursorRow, false);
    }

    private void engageNearest(int index, Squad other) {
        int tx = leftSide ? 1100 : 0;
        int si = -1;
        for (int j = 0; j < 5; j++) {
            if ((other.units[j].x <= 550 && leftSide || other.units[j].x >= 550 && !leftSide) && !assigned[j] && (other.units[j].x < tx && leftSide || other.units[j].x > tx && !leftSide)) {
                tx = other.units[j].x;
                si = j;
            }
        }

        if (si != -1) {
            moveToward(index, other.units[si].x, other.units[si].y, true);
            assigned[si] = true;
        }
    }

    private void tryAttack(int index) {
        target = nearestUnit(units[index].x, units[index].y, 2, 3, 4);
        if (target >= 0) {
            hasTarget = true;
            units[index].grab(units[target]);
        }
    }

    private void interceptFront(int index, Squad other) {
        int si = -1;
        boolean claimed = false;
        for (int j = 0; j < 5; j++) {
            if (!assigned[j] && other.units[j].state == 1) {
                si = j;
            }
        }

        if (si >= 0 && index == nearestUnit(other.units[si].x, other.units[si].y, 0, 1, -1)) {
            assigned[si] = true;
            claimed = true;
            moveToward(index, other.units[si].x, other.units[si].y, true);
        }
        if (!claimed) {
            engageBack(index, other);
        }
    }

    private void engageBack(int index, Squad other) {
        int si = -1;
        int tx = 550;
        for (int j = 0; j < 5; j++) {
            if (!assigned[j] && other.units[j].state != 1) {
                if (leftSide && tx > other.units[j].x) {
                    tx = other.units[j].x;
                    si = j;
                }
                if (!leftSide && tx < other.units[j].x) {
                    tx = other.units[j].x;
                    si = j;
                }
            }
        }

        if (si >= 0) {
            moveToward(index, other.units[si].x, other.units[si].y, true);
            assigned[si] = true;
        } else if (index == 4) {
            setFacing(moveToward(index, leftSide ? 300 : 800, 150, false), leftSide ? 1 : -1);
        }
    }

    private void decide(int index, Squad other) {
        if (units[index].state == 0 || units[index].state == 1) {
            boolean onDefense = leftSide ? units[index].x > 550 : units[index].x < 550;
            if ((index == 2 || index == 3) && onDefense) {
                setFacing(moveToward(index, leftSide ? 300 : 800, units[index].y, false), leftSide ? 1 : -1);
            }
            if (units[index].state == 1) {
                tryAttack(index);
            } else if (!opponentEngaging && !mustEngage && index == nearestUnit(game.cursorX, game.cursorRow, -1, -1, -1)) {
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
            if (mustEngage && !inRange && index == 4) {
                setFacing(moveToward(index, leftSide ? 800 : 300, 150, false), leftSide ? 1 : -1);
            }
        }
    }

    private void defend(int index) {
        if (index == 4) {
            return;
        }
        if (index == nearestUnit(game.cursorX, game.cursorRow, -1, -1, -1)) {
            moveToward(index, game.cursorX, game.cursorRow, false);
        } else {
            advance(index, rallyX, rallyY);
        }
    }

    private void reactAttack(int index, Squad other) {
        if (units[index].state == 1) {
            boolean blocked = false;
            for (int j = 0; j < 5; j++) {
                if (Math.abs(other.units[j].x - units[index].x) < 50 && Math.abs(other.units[j].y - units[index].y) < 20) {
                    blocked = true;
                }
            }

            int aimX = leftSide ? 950 : 150;
            aimX += leftSide ? -Math.abs(game.random.nextInt() % 100) : Math.abs(game.random.nextInt() % 100);
            boolean advancing = leftSide ? aimX < units[index].x : aimX > units[index].x;
            if (units[index].delay > 0) {
                blocked = false;
            }
            if (advancing) {
                for (int j = 0; j < 5; j++) {
                    units[j].hasPendingHit = false;
                    other.units[j].hasPendingHit = false;
                }

                charging = true;
                units[index].queueHit(rallyX, rallyY, 165);
            } else if (blocked) {
                int si = pickSafest(other, units[index].x, units[index].y, index, 2, 3);
                if (si >= 0) {
                    hasTarget = true;
                    units[index].grab(units[si]);
                }
            }
            if (!advancing && !blocked || !advancing && blocked && !hasTarget) {
                advance(index, rallyX, rallyY);
            }
        } else if (index == 0 || index == 1) {
            advance(index, rallyX, rallyY);
        } else {
            advance(index, rallyX, rallyY);
        }
    }

    private void interceptRear(int index, Squad other) {
        int target = -1;
        boolean defended = false;
        for (int i = 0; i < 5; i++) {
            if (!assigned[i] && other.units[i].state == 1) {
                target = i;
            }
        }

        if (target >= 0 && index == nearestUnit(other.units[target].x, other.units[target].y, 2, 3, 4)) {
            assigned[target] = true;
            defended = true;
            moveToward(index, other.units[target].x, other.units[target].y, true);
        }
        if (!defended) {
            engageRear(index, other);
        }
    }

    private void engageRear(int index, Squad other) {
        int target = -1;
        int bestX = leftSide ? 1100 : 0;
        for (int i = 0; i < 5; i++) {
            if (assigned[i] || other.units[i].state == 1) {
                continue;
            }
            if (leftSide && bestX > other.units[i].x) {
                bestX = other.units[i].x;
                target = i;
            }
            if (!leftSide && bestX < other.units[i].x) {
                bestX = other.units[i].x;
                target = i;
            }
        }

        if (target >= 0) {
            moveToward(index, other.units[target].x, other.units[target].y, true);
            assigned[target] = true;
        }
    }

    private void retreatUnit(int index) {
        setFacing(moveToward(index, leftSide ? 900 : 200, units[index].y, false), leftSide ? 1 : -1);
    }

    private void updateUnit(int index, Squad other) {
        if (units[index].state == 0 || units[index].state == 1) {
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

    public final void update(Squad other, int exclude, int difficulty) {
        this.difficulty = difficulty;
        if (game.battlePhase == 2 && !specialUsed) {
            units[4].recover();
            specialUsed = true;
        }
        if (game.battlePhase == 3) {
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
        if (game.battlePhase == 5) {
            if (wait > 0) {
                wait--;
            } else {
                for (int i = 0; i < 5; i++) {
                    if (units[i].state != 1 || i == exclude) {
                        continue;
                    }
                    target = nearestUnit(units[i].x, units[i].y, i, -1, -1);
                    if (target >= 0) {
                        hasTarget = true;
                        units[i].grab(units[target]);
                        game.battlePhase = 3;
                        game.leftWarnings = 0;
                        game.rightWarnings = 0;
                    }
                }

            }
        }
        if (game.battlePhase == 6) {
            if (wait > 0) {
                wait--;
            } else {
                for (int i = 0; i < 5; i++) {
                    if (units[i].state != 1 || i == exclude) {
                        continue;
                    }
                    units[i].queueHit(leftSide ? 990 : 105, 150, 165);
                    game.leftWarnings = 0;
                    game.rightWarnings = 0;
                }

            }
        }
    }
}
