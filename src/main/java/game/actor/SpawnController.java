/*
 * Releases enemies for one host combat unit in batches taken from group data, picking spawn points
 * and enemy ids round robin. setGroup must come before setOrigin, which sizes its point arrays
 * from the group's point count. Both must come before start, which runs the first batch. tickTimer
 * drives spaced spawning, while onUnitGone counts deaths, tops up one-at-a-time batches and moves
 * to the next group once every unit of a batch has died. These paths share the counters, timer and
 * indices, which resetState clears together.
 */
package game.actor;

import game.level.CombatUnit;

import javax.microedition.lcdui.Graphics;

/**
 * 怪兽生成控制器
 */
public class SpawnController {

    public game.data.AnimationData groupData;
    /**
     * Index of the group being run; -1 means none, so the first advance under flags 2 or 3 lands
     * on group 0.
     */
    private short currentGroup;
    private short groupX;
    private short groupY;
    private short[] spawnXs;
    private short[] spawnYs;
    private boolean running;
    public boolean firstRun = true;

    public game.data.ListRecord currentSpawn;

    /**
     * Units still to create in the current batch; in mode 1 each death adds one, capped at the
     * batch's count.
     */
    public short pendingCount;
    private short createdCount;
    private short deadCount;

    private boolean isTimed;
    private short spawnTimer;

    private short spawnPointIndex;
    private short enemyIndex;

    private CombatUnit host;

    public SpawnController(CombatUnit host) {
        this.host = host;
    }

    /**
     * Call setOrigin afterwards, since it reads the new group's spawn points.
     */
    public void setGroup(game.data.AnimationData data) {
        groupData = data;
        currentGroup = -1;
        resetState();
    }

    /**
     * Tile coordinates become pixels once here; the origin is used instead when the group has no
     * spawn points.
     */
    public void setOrigin(int x, int y) {
        groupX = (short) x;
        groupY = (short) y;
        spawnXs = new short[groupData.pointCount];
        spawnYs = new short[groupData.pointCount];
        for (int i = 0; i < groupData.pointCount; i++) {
            spawnXs[i] = (short) Actor.gridToPixelX(groupData.pointTileXs[i]);
            spawnYs[i] = (short) Actor.gridToPixelY(groupData.pointTileYs[i]);
        }
    }

    public int getGroupX() {
        return groupX;
    }

    public int getGroupY() {
        return groupY;
    }

    /**
     * A second call while running does nothing. The first ever run advances from group -1 and lets
     * its first unit appear on the next tick; later runs resume the current batch or, if it is
     * done, move on.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        if (firstRun) {
            currentGroup = -1;
            firstRun = false;
            prepareSpawn(true);
        } else {
            trySpawn();
        }
    }

    /**
     * Only clears the flag: counters and pending units stay, and tickTimer releases nothing until
     * start runs again.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
    }

    public void tickTimer() {
        if (!running) {
            return;
        }
        tickTimedSpawn();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Deaths are counted even while stopped, so a later start sees the right total.
     */
    public void onUnitGone() {
        deadCount++;
        host.setMoveDir((byte) 1);

        // The check follows the increment, so the last death of a batch adds nothing. Mode 1 with
        // count 3: one unit at start, then one more after each of the first two deaths, three in
        // all.
        if (!isBatchDone() && groupData.mode == 1) {
            pendingCount++;
            if (pendingCount > currentSpawn.count) {
                pendingCount = currentSpawn.count;
            }
        }

        if (!running) {
            return;
        }
        trySpawn();
    }

    /**
     * Out-of-range indices, -1 included, give null, which callers treat as no batch.
     */
    private game.data.ListRecord findBatch(int index) {
        if (index < 0 || index >= groupData.count) {
            return null;
        }
        short unitIndex = groupData.indices[index];
        return game.GameData.getInstance().findEnemyGroup(unitIndex);
    }

    /**
     * flags 1 jumps to fixedGroup-1. flags 2 cycles, e.g. count 3 gives 0,1,2,0. flags 3 runs once
     * and stops after the last group. Other flags keep the current group.
     */
    private void advanceGroup() {
        // Counters go to zero before the group changes, so the new batch starts with no deaths or
        // created units.
        resetState();
        if (groupData.flags == 1) {
            currentGroup = (short) (groupData.fixedGroup - 1);
        } else if (groupData.flags == 2) {
            currentGroup++;
            currentGroup %= groupData.count;
        } else if (groupData.flags == 3) {
            currentGroup++;
            if (currentGroup >= groupData.count) {
                currentGroup = -1;
                stop();
            }
        }
        // With flags outside 1 to 3, the group stays at -1 after start. With flags 1 and
        // fixedGroup 0, it becomes -1. Either way this yields null and nothing spawns.
        currentSpawn = findBatch(currentGroup);
    }

    /**
     * Mode 1 releases one unit now and the rest through deaths in onUnitGone. Mode 2 releases the
     * whole group at once.
     */
    private void resetBatch() {
        // Any other mode leaves pendingCount at the zero set by resetState, so no unit is created.
        if (groupData.mode == 1) {
            pendingCount = 1;
        } else if (groupData.mode == 2) {
            pendingCount = currentSpawn.count;
        }
        createdCount = 0;
    }

    private void prepareSpawn(boolean immediate) {
        advanceGroup();
        if (currentSpawn == null) {
            return;
        }
        resetBatch();
        spawnUnits(immediate);
    }

    private void resetState() {
        pendingCount = 0;
        createdCount = 0;
        deadCount = 0;
        isTimed = false;
        spawnTimer = 0;
        spawnPointIndex = -1;
        enemyIndex = -1;
    }

    /**
     * interval is in ticks. With interval 30, units appear on ticks 30, 60 and so on until
     * pendingCount reaches 0.
     */
    private void tickTimedSpawn() {
        if (!isTimed) {
            return;
        }
        if (pendingCount > 0) {
            spawnTimer++;
            if (spawnTimer >= currentSpawn.interval) {
                spawnTimer = 0;
                spawnOne();
                pendingCount--;
                createdCount++;
            }
        }
        if (pendingCount <= 0) {
            isTimed = false;
        }
    }

    /**
     * Spawn points and the group's enemy list are walked round robin, each on its own: with two
     * points and three enemies, units go to points 0,1,0 and use enemies 0,1,2.
     */
    private void spawnOne() {
        short spawnX;
        short spawnY;
        if (groupData.pointCount <= 0) {
            spawnX = groupX;
            spawnY = groupY;
        } else {
            spawnPointIndex++;
            spawnPointIndex %= groupData.pointCount;
            spawnX = spawnXs[spawnPointIndex];
            spawnY = spawnYs[spawnPointIndex];
        }

        enemyIndex++;
        enemyIndex %= currentSpawn.count;
        int unitId = currentSpawn.getValue(enemyIndex);

        BattleScreen enemy = game.GameData.getInstance().placeUnit(unitId, spawnX, spawnY, (byte) 3);
        enemy.setListener(this);
    }

    /**
     * A batch ends only when as many units have died as the group holds, not when they have all
     * been created. With no current group, as after the last flags-3 group, it counts as done, so
     * the next start begins again at the first group.
     */
    private boolean isBatchDone() {
        if (currentSpawn == null || deadCount >= currentSpawn.count) {
            return true;
        }
        return false;
    }

    /**
     * A finished batch moves on without immediate, so its first timed unit waits a full interval.
     */
    private void trySpawn() {
        if (isBatchDone()) {
            prepareSpawn(false);
        } else {
            spawnUnits(false);
        }
    }

    private void spawnUnits(boolean immediate) {
        if (pendingCount <= 0) {
            return;
        }
        // An interval of zero or less means none, so every pending unit appears in this call.
        if (currentSpawn.interval <= 0) {
            spawnAllNow();
            return;
        }
        startTimedSpawn(immediate);
    }

    private void spawnAllNow() {
        while (pendingCount > 0) {
            spawnOne();
            pendingCount--;
            createdCount++;
        }
        isTimed = false;
    }

    /**
     * A timer already running keeps its progress. immediate sets it to the interval, so with
     * interval 30 the next tick raises it to 31 and spawns at once.
     */
    private void startTimedSpawn(boolean immediate) {
        if (!isTimed) {
            spawnTimer = 0;
            isTimed = true;
        }
        if (immediate) {
            spawnTimer = currentSpawn.interval;
        }
    }

    public short getSpawnTimer() {
        return spawnTimer;
    }

    /**
     * Debug readout, one line every 20 pixels; indices are shown one-based, so -1 reads as 0.
     */
    public void drawInfo(Graphics g, int x, int y, int anchor) {
        int lineHeight = 20;
        g.drawString("组：" + (currentGroup + 1), x, y, anchor);
        y += lineHeight;
        g.drawString("组敌人：" + (enemyIndex + 1), x, y, anchor);
        y += lineHeight;
        g.drawString("已创建个数：" + createdCount, x, y, anchor);
        y += lineHeight;
        g.drawString("已死个数：" + deadCount, x, y, anchor);
        y += lineHeight;
        g.drawString("本次需创建：" + pendingCount, x, y, anchor);
        y += lineHeight;
        g.drawString("出敌倒计时：" + spawnTimer, x, y, anchor);
        y += lineHeight;
        g.drawString("出生点：" + (spawnPointIndex + 1), x, y, anchor);
        y += lineHeight;
        g.drawString("分时创建：" + isTimed, x, y, anchor);
    }

    /**
     * Marks each spawn point with a tile-sized box at its screen position and its one-based number
     * centered in it.
     */
    public void drawSpawnPoints(Graphics g, game.ScrollPanel panel) {
        app.graphics.Viewport camera = panel.getViewport();
        int cellWidth = panel.getTileWidth();
        int cellHeight = panel.getTileHeight();
        for (int i = 0; i < groupData.pointCount; i++) {
            int x = camera.toScreenX(spawnXs[i]);
            int y = camera.toScreenY(spawnYs[i]);
            g.drawRect(x, y, cellWidth, cellHeight);
            int number = i + 1;
            x += cellWidth / 2;
            y += cellHeight / 2;
            g.drawString(number + "", x, y, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}
