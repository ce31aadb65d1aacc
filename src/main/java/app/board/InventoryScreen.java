/*
 * Runs a grid inventory screen whose cells come from a GameBoard model and are drawn inside a
 * TableGrid panel. A byte state picks which handler reads input and which overlay is drawn:
 * browsing, an action list, use and drop confirmations with an amount picker, multi-cell crafting
 * against formula matchers, moving or stacking cells, shop hand-ins and a full item info page. The
 * model must exist before most methods run, so setupGrid comes before init (load keeps this
 * order), and one of the open methods sets the panel position and starting state. Input is handled
 * only while MainScreen reports the panel active; scene objects and the panel advance every frame.
 * Cell screen positions are written while painting and read later for popups, cursors and effects.
 */
package app.board;

import app.input.KeyMap;
import app.sprite.DisplayMode;
import app.sprite.GameCanvas;
import app.sprite.GameUtils;
import app.sprite.GraphicsUtil;
import app.sprite.Point2;
import app.sprite.Rect;
import app.sprite.Sprite;
import app.sprite.TileSet;
import game.GameData;
import game.GameDataManager;
import game.GameFlow;
import game.ImageCache;
import game.LevelData;
import game.MainScreen;
import game.ResultScreen;
import game.SaveData;
import game.SaveManager;
import game.Scene;
import game.Ui;
import game.actor.Actor;
import game.actor.Mover;
import game.actor.Pickup;
import game.data.ActionData;
import game.data.SlotMatcher;
import game.level.SlotTable;
import game.widget.CircularIndex;
import game.widget.ListView;
import game.widget.PathTracker;
import game.widget.RangeValue;
import game.widget.TableGrid;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InventoryScreen {

    /**
     * Created on the first getInstance call; the constructor only builds the amount digit view, so
     * sprites stay null until init runs.
     */
    private static InventoryScreen instance;

    /**
     * Its position is the grid origin in paintContents. The open methods place it at menuTop and
     * call stepUp(-100), the exit prompts call stepDown(-100), and isInputPressed asks MainScreen
     * whether it is active.
     */
    private PathTracker panel = new PathTracker();

    private Sprite headerSprite;
    private Sprite infoSprite;
    private Sprite cursorSprite;
    private Sprite itemSprite;
    /**
     * activeIcons points to the same TileSet as iconSet; drawCell draws counts with iconSet and
     * drawDropAmount draws the amount with activeIcons, and reset nulls only iconSet.
     */
    private TileSet iconSet, activeIcons;
    private Sprite scrollSprite;
    private Sprite menuSprite, descriptionSprite, okSprite, cancelSprite;

    private Image iconImage;
    private Image arrowImage;

    private boolean initialized;
    /**
     * Built in init with the current gridRows and gridCols, and read by the open methods, so init
     * must have run before any of them.
     */
    public static TableGrid craftBox;

    // Screen state; selects the input handler in update() and the overlay in paintContents().
    private byte state;

    /**
     * Action codes for the current cell, built in buildActionList; handleActionSelect reads 0 as
     * info, 1 as use, 2 as craft, 3 as move and 4 as drop, and drawActionList uses each code as
     * the itemSprite tile index.
     */
    private byte[] actions;
    private CircularIndex actionList;

    /**
     * Top-left corner of the action list, computed in buildActionList and read by drawActionList.
     */
    private Point2 cursorPoint;

    /**
     * Nothing in this class assigns it, so showItemDetail spawns the second scene object on every
     * use.
     */
    private boolean showDescription = true;

    /**
     * Ranges from 1 up to the current cell count set in dropSelectedItem; the amount is removed in
     * handleDropConfirm.
     */
    private RangeValue dropAmount;
    /**
     * Item to show once the panel becomes active in state 18.
     */
    private int infoItemId;

    private String itemName, itemDescription;
    private Sprite itemPreview;
    /**
     * Sized in showItemInfo and positioned on each frame in drawItemInfo.
     */
    private Rect nameBox = new Rect(),
            descriptionBox = new Rect();

    /**
     * Template for the hover popup; layoutBox places the text in its lower part, and
     * loadSelectedItem uses its width to clamp the popup at the right screen edge.
     */
    private static final Rect titleBox = new Rect(0, 0, 100, 120);
    private Rect popupBox = new Rect();
    private Rect detailBox = new Rect();
    /**
     * Popup top-left, taken from the cell position in loadSelectedItem and copied into popupBox
     * when drawing.
     */
    private Point2 popupPoint = new Point2();

    private String message;

    /**
     * BoardCell objects chosen for crafting, in the order they were picked; clearSelection seeds
     * it with the cursor cell, and that order lines up with quantities.
     */
    private Vector selectedItems = new Vector();
    private SlotMatcher recipe;
    /**
     * Per-cell amounts returned by the matching recipe, indexed like selectedItems.
     */
    private int[] quantities;

    // The current message.
    private String messageText;

    /**
     * Two-element position from model.getOffsets(), read as getCell(selectedSlots[0],
     * selectedSlots[1]), which marks the source cell of a move.
     */
    private int[] selectedSlots;

    /**
     * Shop table given to openShop; chosenItem holds what shop.consume returned and is passed on
     * in closeScreen.
     */
    private SlotTable shop;
    private int chosenItem;

    /**
     * Digit view for the drop amount, built in initLayout and notified by dropAmount.
     */
    private ListView amountDigits;

    private static int menuTop = 39;
    /**
     * Defaults for a 4 by 7 grid. They are static, so a size chosen in setupGrid stays for later
     * setups and for the craftBox built in init.
     */
    private static int gridRows = 4, gridCols = 7;

    public GameBoard model;

    public static InventoryScreen getInstance() {
        if (instance == null)
            instance = new InventoryScreen();
        return instance;
    }

    private InventoryScreen() {
        initLayout();
    }

    /**
     * Guarded by initialized, so repeat calls reuse the sprites until reset clears the flag. Group
     * 31 is loaded with two index lists, and sprites and images 1 to 9 are then taken from it.
     */
    public void init() {
        if (initialized) return;
        ImageCache.loadPrimary("/r16", (byte) 31,
                new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, (byte) 1);
        ImageCache.loadPrimary("/r16", (byte) 31,
                new short[]{1, 2, 3, 4, 5, 6}, (byte) 2);
        headerSprite = ImageCache.getSprite((byte) 31, 2);
        infoSprite = ImageCache.getSprite((byte) 31, 3);
        itemSprite = ImageCache.getSprite((byte) 31, 4);
        cursorSprite = ImageCache.getSprite((byte) 31, 5);
        scrollSprite = ImageCache.getSprite((byte) 31, 6);
        scrollSprite.setCurrentIndex(0);
        // Tile set used to draw digit strings for cell counts and the drop amount.
        iconSet = TileSet.createByCellSize(ImageCache.getImage(
                (byte) 31, 7), 1, 10);
        iconImage = ImageCache.getImage((byte) 31, 8);
        arrowImage = ImageCache.getImage((byte) 31, 9);
        activeIcons = iconSet;
        // The grid is built from sprite 1 with gridRows and gridCols as they stand now, so
        // setupGrid must have chosen the size first.
        craftBox = TableGrid.create(ImageCache.getSprite((byte) 31, 1),
                gridRows, gridCols, 1, 1, 0, 0, 0, 0, false);
        initialized = true;
    }

    /**
     * The message is cleared before the switch, so only state 9 leaves a prompt. State 2 reloads
     * the hover popup, state 15 builds the action list, and state 17 records the move source
     * position.
     */
    public void setState(byte newState) {
        state = newState;
        setMessage(null);
        switch (newState) {
            case 2:
                loadSelectedItem();
                break;
            case 9:
                setMessage("\u8bf7\u9009\u62e9\u8981\u5408\u6210\u7684\u9053\u5177\u3002");
                clearSelection();
                break;
            case 15:
                buildActionList();
                break;
            case 17:
                selectedSlots = model.getOffsets();
                break;
        }
    }

    /**
     * Reads the position drawCell stored during the last paint, so it reflects the grid as last
     * drawn.
     */
    private Point2 getCursorPoint() {
        BoardCell cell = model.getCurrentCell();
        return new Point2(cell.getPosX(), cell.getPosY());
    }

    /**
     * Action 0 is always first; the others follow in order 0 to 4 as the record allows, and
     * addUnique keeps each code once.
     */
    private void buildActionList() {
        BoardCell cell = model.getCurrentCell();
        ActionData data = GameDataManager.getInstance().findTextRecord(cell.getOccupantId());
        Vector vector = new Vector();
        GameUtils.addUnique(vector, 0);
        if (data.canUse())
            GameUtils.addUnique(vector, 1);
        if (data.canCraft())
            GameUtils.addUnique(vector, 2);
        if (data.canMove())
            GameUtils.addUnique(vector, 3);
        if (data.canDrop())
            GameUtils.addUnique(vector, 4);
        actions = new byte[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            Integer integer = (Integer) vector.elementAt(i);
            actions[i] = integer.byteValue();
        }
        // Placement starts half a cell right of the cell and one cell height above it. The list
        // height is n item heights plus 3 px gaps: with 20 px items and 3 actions, 20*3 + 3*2 =
        // 66. If the list would pass the right edge it moves to 1.5 cells left of the cell, and if
        // it would pass the bottom it moves up by its height.
        actionList = new CircularIndex(actions.length);
        Point2 origin = getCursorPoint();
        int x = origin.x + craftBox.getCellWidth() / 2;
        int y = origin.y - craftBox.getCellHeight();
        int height = itemSprite.getBounds(0).height * actions.length + 3 * (actions.length - 1);
        if (x + itemSprite.getBounds(0).width > DisplayMode.screenWidth)
            x = origin.x - craftBox.getCellWidth() * 3 / 2;
        if (y + height > DisplayMode.screenHeight)
            y -= height;
        cursorPoint = new Point2(x, y);
    }

    /**
     * Up and down move the circular cursor by one; the back key confirms the highlighted action
     * and the select key returns to browsing.
     */
    private void handleInput() {
        if (GameCanvas.keys.isPressed(KeyMap.upKeys))
            actionList.moveBackward(1);
        else if (GameCanvas.keys.isPressed(KeyMap.downKeys))
            actionList.moveForward(1);
        else if (MainScreen.isBackPressed())
            handleActionSelect();
        else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * Info is shown only for a non-empty cell and move only for a movable item; use and drop run
     * their own checks.
     */
    private void handleActionSelect() {
        switch (getCurrentAction()) {
            case 0:
                if (!model.isCurrentEmpty())
                    showItemInfo(model.getCurrentCell().getOccupantId());
                break;
            case 1:
                tryUseItem();
                break;
            case 2:
                setState((byte) 9);
                break;
            case 3:
                if (hasMovableItem())
                    setState((byte) 17);
                break;
            case 4:
                tryDropItem();
        }
    }

    public int getCurrentAction() {
        return actions[actionList.getCurrent()];
    }

    /**
     * Only the rows from getWindowStart to getWindowEnd are drawn, each 3 px below the last, which
     * matches the height used in buildActionList; the cursor is drawn on the current row and
     * animated once per frame.
     */
    private void drawActionList(Graphics graphics) {
        int start = actionList.getWindowStart();
        int current = actionList.getCurrent();
        int end = actionList.getWindowEnd();
        int x = cursorPoint.x;
        int y = cursorPoint.y;
        int height = itemSprite.getBounds(0).height;
        for (int i = start; i <= end; i++) {
            byte action = actions[i];
            itemSprite.paintTiles(graphics, action, 0, x, y);
            if (i == current)
                cursorSprite.paintAt(graphics, x + 1, y + 2);
            y += height + 3;
        }
        cursorSprite.nextFrame();
    }

    /**
     * The else-if chain handles at most one direction per frame, and each move reloads the hover
     * popup for the new cell. Up calls advanceRow, down retreatRow, left advanceCol and right
     * retreatCol.
     */
    private void handleChoice() {
        if (GameCanvas.keys.isPressed(KeyMap.upKeys)) {
            model.advanceRow();
            loadSelectedItem();
        } else if (GameCanvas.keys.isPressed(KeyMap.downKeys)) {
            model.retreatRow();
            loadSelectedItem();
        } else if (GameCanvas.keys.isPressed(KeyMap.leftKeys)) {
            model.advanceCol();
            loadSelectedItem();
        } else if (GameCanvas.keys.isPressed(KeyMap.rightKeys)) {
            model.retreatCol();
            loadSelectedItem();
        }
    }

    /**
     * Loop records with a count above zero go through canUseItem: a pass opens confirm state 3,
     * and a refusal opens notice state 5 with the title canUseItem set. Other items are used at
     * once.
     */
    private void tryUseItem() {
        BoardCell cell = model.getCurrentCell();
        if (GameDataManager.getInstance().findTextRecord(cell.getOccupantId()).loop && cell.getCount() > 0) {
            if (canUseItem()) {
                Ui.getInstance().setTitle("是否要使用这个物品？");
                setState((byte) 3);
            } else
                setState((byte) 5);
        } else
            useItem(1);
    }

    /**
     * Back in confirm state 3 uses one item and returns to browsing; select cancels.
     */
    private void handleBack() {
        if (MainScreen.isBackPressed())
            useAndClose();
        else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * Type 13 is never usable. Type 3 is refused while the world mover's health is full.
     */
    private boolean canUseItem() {
        boolean usable = true;
        int occupantId = model.getCurrentCell().getOccupantId();
        ActionData data = GameDataManager.getInstance().findTextRecord(occupantId);
        Mover mover = GameData.getInstance().world;
        if (data.type == 13) {
            Ui.getInstance().setTitle("无法使用。");
            usable = false;
        } else if (data.type == 3 && mover.health.isAtMax()) {
            Ui.getInstance().setTitle("您不需要使用这个道具！");
            usable = false;
        }
        return usable;
    }

    /**
     * Nothing happens when the cell count is zero; otherwise the amount picker opens in state 7.
     */
    private void tryDropItem() {
        if (model.getCurrentCell().getCount() > 0)
            if (dropSelectedItem())
                setState((byte) 7);
            else {
                Ui.getInstance().setTitle("这个物品不能丢弃。");
                setState((byte) 5);
            }
    }

    /**
     * Up raises the amount, bounded by the max set from the cell count, and down lowers it but
     * never below 1. Back asks for confirmation in state 8.
     */
    private void handleDrop() {
        if (MainScreen.isBackPressed()) {
            Ui.getInstance().setTitle("您确定要丢弃这些物品吗？");
            setState((byte) 8);
        } else if (GameCanvas.keys.isPressed(KeyMap.upKeys))
            dropAmount.increment(1);
        else if (GameCanvas.keys.isPressed(KeyMap.downKeys)) {
            if (dropAmount.getValue() > 1)
                dropAmount.decrement(1);
        } else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * The panel sits 40 px below the cell position, with an 80 by 30 fill starting 30 px left and
     * 10 px above. The arrow images sit on either side of the digits, and the right one moves with
     * the digits' total length.
     */
    private void drawDropAmount(Graphics graphics) {
        Point2 pt = getCursorPoint();
        int x = pt.x;
        int y = pt.y + 40;
        Ui.drawFilled(graphics, x - 30, y - 10, 80, 30, 0, 80, true);
        amountDigits.step();
        amountDigits.draw(graphics, activeIcons, x, y);
        y -= 3;
        int totalLength = amountDigits.getTotalLength();
        int arrowY = y + (amountDigits.getCellHeight() >> 1);
        scrollSprite.paintTiles(graphics, 0, 0, x + 23, arrowY - 1);
        scrollSprite.paintTiles(graphics, 0, 1, x + 23, arrowY + 1);
        graphics.drawImage(iconImage, x - 2, arrowY, Graphics.VCENTER | Graphics.RIGHT);
        graphics.drawImage(arrowImage, x + totalLength + 12, arrowY, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Back removes the chosen amount and returns to browsing; select cancels without changing
     * counts.
     */
    private void handleDropConfirm() {
        if (MainScreen.isBackPressed()) {
            reduceCurrent(dropAmount.getValue());
            setState((byte) 2);
        } else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * The max is set before the value so that 1 stays in range, and the digits are told directly
     * that the value is 1.
     */
    private boolean dropSelectedItem() {
        int count = model.getCurrentCell().getCount();
        dropAmount.setMax(count);
        dropAmount.setValue(1);
        amountDigits.onValueChanged(1, 1);
        return true;
    }

    /**
     * Also clears the model's selection after the count drops.
     */
    private void reduceCurrent(int amount) {
        model.getCurrentCell().reduceCount(amount);
        model.clearSelection();
    }

    /**
     * Only loop records lose count when used. The pickup acts either way, and the result is
     * always true.
     */
    private boolean useItem(int amount) {
        BoardCell cell = model.getCurrentCell();
        Pickup pickup = GameDataManager.getInstance().createEntry(cell.getOccupantId());
        if (GameDataManager.getInstance().findTextRecord(cell.getOccupantId()).loop)
            cell.reduceCount(amount);
        pickup.act();
        showItemDetail(pickup);
        return true;
    }

    /**
     * Spawns one scene object 13 px above the cell and, while showDescription is set, another
     * bound to the world actor and its facing direction.
     */
    private void showItemDetail(Pickup pickup) {
        Point2 pt = getCursorPoint();
        Scene.getInstance().createObject((byte) 1, (byte) 4, pt.x, pt.y - 13);
        if (showDescription) {
            Actor actor = GameData.getInstance().world;
            Scene.getInstance().createObject((byte) 1, actor.getFaceDir(), actor);
        }
    }

    /**
     * Used from confirm state 3 and consumes exactly one item.
     */
    private void useAndClose() {
        useItem(1);
        setState((byte) 2);
    }

    public void showMainMenu() {
        setState((byte) 2);
    }

    /**
     * Draws the cursor on the current cell and advances its animation.
     */
    private void drawHeader(Graphics graphics) {
        Point2 pt = getCursorPoint();
        headerSprite.paintAt(graphics, pt.x, pt.y + 1);
        headerSprite.nextFrame();
    }

    /**
     * Only the visible window of rows and columns is drawn, and offsets are read relative to the
     * window start, so row minRow uses rowOffsets[0]. x is the cell centre and y the cell bottom
     * edge.
     */
    private void drawGrid(Graphics graphics, GameBoard board, TableGrid grid) {
        int minRow = board.getScrollRangeRow(), maxRow = board.getScrollLimitRow();
        int minCol = board.getScrollRangeCol(), maxCol = board.getScrollLimitCol();
        int[] colOffsets = grid.getColumnOffsets();
        int[] rowOffsets = grid.getRowOffsets();
        Rect origin = grid.getContentBounds();
        int halfWidth = grid.getCellWidth() >> 1;
        int cellHeight = grid.getCellHeight();
        for (int row = minRow; row <= maxRow; row++) {
            int y = rowOffsets[row - minRow] + origin.y + cellHeight;
            for (int col = minCol; col <= maxCol; col++) {
                int x = colOffsets[col - minCol] + origin.x + halfWidth;
                drawCell(graphics, board.getCell(row, col), x, y);
            }
        }
    }

    private void drawCell(Graphics graphics, BoardCell cell, int x, int y) {
        // The position is stored before the empty check, so empty cells still carry
        // coordinates. getCursorPoint and the popup placement read those coordinates.
        cell.setPosition(x, y);
        if (cell.isEmpty()) return;
        cell.draw(graphics, true);
        // Cells with a count of zero show no number; the digits sit 4 px above the stored y.
        if (iconSet != null && cell.getCount() > 0)
            iconSet.drawIndexed(graphics,
                    GameUtils.digitsOf(cell.getCount()),
                    x, y - 4, 1, 36);
    }

    /**
     * The grid is moved to the panel position on every frame, so sliding the panel moves the grid,
     * and its inner area gets a translucent fill first.
     */
    private void drawCraftBox(Graphics graphics, TableGrid grid, int x, int y) {
        grid.setPosition(x, y);
        Rect bounds = grid.getInnerBounds();
        Ui.drawFilled(graphics, bounds.x, bounds.y, bounds.width, bounds.height, 0, 60, true);
        grid.draw(graphics);
    }

    /**
     * The open sequence matches openFresh and openShop: clear texts and the model, enter game
     * state 16, reset the cursor and slide the panel in.
     */
    public void openWithItem(int itemId) {
        clearMessages();
        GameFlow.getInstance().setState((byte) 16);
        model.resize();
        model.resetCurrent();
        MainScreen.placePanel(panel, DisplayMode.halfScreenWidth - craftBox.getBounds().width / 2, menuTop);
        panel.stepUp(-100);
        setState((byte) 18);
        // infoItemId is set after setState(18), which does not read it. The info screen opens
        // on the next update that sees input.
        infoItemId = itemId;
    }

    /**
     * The name depends on model.getTeam. When it is null the method returns before setState(16),
     * so from state 18 the info screen is tried again on each active frame.
     */
    private void showItemInfo(int itemId) {
        itemName = null;
        ActionData data = GameDataManager.getInstance().findTextRecord(itemId);
        itemName = GameDataManager.getInstance().getText(itemId, model.getTeam());
        itemPreview = ImageCache.getSprite((byte) 32, data.level);
        itemDescription = data.names[1];
        nameBox.set(0, 0, DisplayMode.screenWidth - 80, 80);
        if (itemName == null) return;
        descriptionBox.set(0, 0, DisplayMode.screenWidth - 80, 100);
        Ui.getInstance().setTextColors(0x13d858, 0x393939, (byte) 0);
        setState((byte) 16);
    }

    /**
     * Select asks MainScreen's prevButton to show item '1'; no state change happens here.
     */
    private void handleMessageDone() {
        if (MainScreen.isSelectPressed())
            MainScreen.getInstance().prevButton.showItem('1');
    }

    /**
     * Puts the target in the lower half of the source, minus 20 px. With a source at y 0 and
     * height 120: y = 0 + 60 + 20 = 80 and height = 60 - 20 = 40.
     */
    private void layoutBox(Rect source, Rect target) {
        target.x = source.x;
        target.y = source.y + source.height / 2 + 20;
        target.width = source.width;
        target.height = source.height / 2 - 20;
    }

    /**
     * Resolution index 12 gets a fixed layout with the preview at x 60; others centre the name 10
     * px below the preview. The description always goes 10 px below the name.
     */
    private void drawItemInfo(Graphics graphics) {
        Ui.drawBackground(graphics, 0, 60);
        int itemX = DisplayMode.halfScreenWidth;
        int itemY = 110;
        if (DisplayMode.resolutionIndex == 12) {
            itemX = 60;
            nameBox.set(100, 50, 180, 60);
        } else {
            nameBox.x = DisplayMode.halfScreenWidth - nameBox.width / 2;
            nameBox.y = itemY + 10;
        }
        descriptionBox.x = DisplayMode.halfScreenWidth - descriptionBox.width / 2;
        descriptionBox.y = nameBox.y + nameBox.height + 10;
        itemPreview.paintAt(graphics, itemX, itemY);
        itemPreview.nextFrame();
        Ui.getInstance().setTextLayout(itemName, nameBox);
        Ui.getInstance().textPanel.revealAll();
        Ui.getInstance().paintList(graphics, nameBox);
        Ui.getInstance().setTextLayout(itemDescription, descriptionBox);
        Ui.getInstance().textPanel.revealAll();
        Ui.getInstance().paintList(graphics, descriptionBox);
    }

    /**
     * message is cleared first, so an empty cell leaves drawMessageBox with nothing to draw. The
     * popup starts 4 px below the cell and is clamped on the right: on a 240 px screen a cell at x
     * 180 gives 180 + 100 > 240, so x becomes 140.
     */
    private void loadSelectedItem() {
        BoardCell cell = model.getCurrentCell();
        message = null;
        if (cell.isEmpty()) return;
        int id = cell.getOccupantId();
        ActionData data = GameDataManager.getInstance().findTextRecord(id);
        message = GameDataManager.getInstance().getTextName(id);
        itemPreview = ImageCache.getSprite((byte) 32, data.level);
        layoutBox(titleBox, detailBox);
        if (message == null) return;
        Ui.getInstance().setTextLayout(message, detailBox);
        Ui.getInstance().setTextColors(0x13d858, 0x393939, (byte) 0);
        Ui.getInstance().textPanel.revealAll();
        popupPoint.y = cell.getPosY() + 4;
        popupPoint.x = cell.getPosX();
        if (popupPoint.x + titleBox.width > DisplayMode.screenWidth)
            popupPoint.x = DisplayMode.screenWidth - titleBox.width;
    }

    /**
     * detailBox is laid out again from popupBox here because loadSelectedItem laid it out from
     * titleBox at the origin.
     */
    private void drawMessageBox(Graphics graphics) {
        if (message == null) return;
        popupBox.copyFrom(titleBox);
        popupBox.x = popupPoint.x;
        popupBox.y = popupPoint.y;
        layoutBox(popupBox, detailBox);
        Ui.drawFilled(graphics, popupBox.x - 4, popupBox.y - 3, popupBox.width + 6, popupBox.height + 6, 0, 60, true);
        itemPreview.paintAt(graphics, popupBox.getCenterX(), detailBox.getY() - 10);
        itemPreview.nextFrame();
        Ui.getInstance().paintList(graphics, detailBox);
    }

    /**
     * The first matcher whose match() returns non-null wins, so the order of getFormulas decides
     * between overlapping recipes. quantities is overwritten on every try and stays null when
     * nothing matches.
     */
    private SlotMatcher findRecipe() {
        SlotMatcher[] matchers = GameData.getInstance().getFormulas();
        for (int i = 0; i < matchers.length; i++) {
            quantities = matchers[i].match(selectedItems);
            if (quantities != null)
                return matchers[i];
        }
        return null;
    }

    /**
     * The back key adds or removes the cursor cell, and after each change the whole selection is
     * matched again. A match asks for confirmation in state 10; four or more cells with no match
     * end in notice state 5.
     */
    private void handleCraftSelect() {
        handleChoice();
        if (MainScreen.isBackPressed()) {
            if (!model.isCurrentEmpty()) {
                BoardCell cell = model.getCurrentCell();
                if (!selectedItems.contains(cell))
                    selectedItems.addElement(cell);
                else
                    selectedItems.removeElement(cell);
                recipe = findRecipe();
                if (recipe != null) {
                    Ui.getInstance().setTitle("是否要合成？");
                    setState((byte) 10);
                } else if (selectedItems.size() >= 4) {
                    Ui.getInstance().setTitle("无法合成！");
                    setState((byte) 5);
                }
            }
        } else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * Select cancels, resets the selection to the cursor cell and returns to browsing.
     */
    private void handleCraftConfirm() {
        if (MainScreen.isBackPressed())
            performCraft();
        else if (MainScreen.isSelectPressed()) {
            clearSelection();
            setState((byte) 2);
        }
    }

    /**
     * quantities[i] belongs to selectedItems.elementAt(i), because both come from the same match()
     * call in findRecipe. Reordering the selection between matching and crafting would take counts
     * from the wrong cells. Only loop records lose count.
     */
    private void performCraft() {
        for (int i = 0; i < selectedItems.size(); i++) {
            BoardCell cell = (BoardCell) selectedItems.elementAt(i);
            if (GameDataManager.getInstance().findTextRecord(cell.getOccupantId()).loop)
                cell.reduceCount(quantities[i]);
        }
        // pickup ends as the last created result; only that one is checked for a first-time badge.
        Pickup pickup = null;
        for (int i = 0; i < recipe.optionalIds.length; i++) {
            pickup = GameDataManager.getInstance().createEntry(recipe.optionalIds[i]);
            // A result placed in a slot gets an effect at that cell's centre, converted from
            // screen to world coordinates.
            int slot = model.addPiece(pickup, recipe.optionalLevels[i], false);
            if (slot >= 0) {
                Point2 pos = craftBox.getCell(slot);
                Rect last = craftBox.getContentBounds();
                int x = pos.x + craftBox.getCellWidth() / 2 + last.x;
                int y = pos.y + craftBox.getCellHeight() / 2 + last.y;
                int charX = Actor.map.getViewport().toWorldX(x);
                int charY = Actor.map.getViewport().toWorldY(y);
                Scene.getInstance().createObject((byte) 2, (byte) 3, charX, charY);
            }
        }
        clearSelection();
        // setState(2) comes before showItemInfo, so a first-time result switches to the info
        // screen in state 16.
        setState((byte) 2);
        if (pickup != null && !SaveData.getInstance().badges[pickup.data.code]) {
            SaveData.getInstance().badges[pickup.data.code] = true;
            showItemInfo(pickup.data.code);
        }
        GameFlow.playEffect("12.wav", 1);
    }

    /**
     * Each selected cell is marked with infoSprite, which animates once per frame.
     */
    private void drawCraftScreen(Graphics graphics) {
        drawHeader(graphics);
        MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
        MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
        for (int i = 0; i < selectedItems.size(); i++) {
            BoardCell cell = (BoardCell) selectedItems.elementAt(i);
            infoSprite.paintAt(graphics, cell.getPosX(), cell.getPosY() + 1);
        }
        infoSprite.nextFrame();
    }

    public void setMessage(String text) {
        messageText = text;
    }

    /**
     * The message is drawn centred 3 px below the grid.
     */
    private void drawMessage(Graphics graphics) {
        if (messageText == null) return;
        Rect bounds = craftBox.getBounds();
        GraphicsUtil.drawOutlinedString(graphics, messageText,
                bounds.getCenterX(), bounds.y + bounds.height + 3,
                0xffff00, 0x000000, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Empty cells cannot be moved.
     */
    private boolean hasMovableItem() {
        if (model.isCurrentEmpty()) return false;
        BoardCell cell = model.getCurrentCell();
        return GameDataManager.getInstance().findTextRecord(cell.getOccupantId()).canMove();
    }

    /**
     * The back key moves or stacks from the recorded source into the cursor cell and then returns
     * to browsing.
     */
    private void handleMoveSelect() {
        handleChoice();
        if (MainScreen.isBackPressed()) {
            swapOrStackItems();
            showMainMenu();
        } else if (MainScreen.isSelectPressed())
            showMainMenu();
    }

    /**
     * Two cells holding the same occupant are merged, with the current cell filled up to
     * data.maxStack and any overflow left in the target. Example: target 7, current 5, maxStack 10
     * gives sum 12, so current becomes 10 and target 2. With sum 8, current becomes 8 and target
     * 0. Different occupants are swapped instead.
     */
    private void swapOrStackItems() {
        // target is the cell recorded when state 17 began; current is the cell under the cursor
        // now. When both are the same cell, nothing changes.
        BoardCell target = model.getCell(selectedSlots[0], selectedSlots[1]);
        BoardCell current = model.getCurrentCell();
        ActionData data = GameDataManager.getInstance().findTextRecord(current.getOccupantId());
        // Only occupants whose record reports canMove may be moved or stacked. Anything else
        // leaves both cells untouched.
        if (data != null && !data.canMove()) return;
        if (target.getOccupantId() != current.getOccupantId())
            model.swapCells(selectedSlots, model.getOffsets());
        else if (target != current) {
            int sum = target.getCount() + current.getCount();
            if (sum > data.maxStack) {
                current.setCount(data.maxStack);
                target.setCount(sum - data.maxStack);
            } else {
                target.setCount(0);
                current.setCount(sum);
            }
        }
    }

    /**
     * Opens in shop state 12 with a prompt message; shop must stay set while states 12 to 14 run.
     */
    public void openShop(SlotTable table) {
        clearMessages();
        GameFlow.getInstance().setState((byte) 16);
        model.resize();
        model.resetCurrent();
        MainScreen.placePanel(panel, DisplayMode.halfScreenWidth - craftBox.getBounds().width / 2, menuTop);
        panel.stepUp(-100);
        shop = table;
        setState((byte) 12);
        setMessage("请选择合适的道具。");
    }

    /**
     * The back key looks up the cursor cell in the shop table. A cell whose count meets the slot's
     * required count opens confirm state 13; too few, or a cell not in the table, opens notice
     * state 14.
     */
    private void handleShopSelect() {
        ResultScreen.getInstance().updateHud();
        handleChoice();
        if (MainScreen.isSelectPressed())
            showMainMenuHelp();
        else if (MainScreen.isBackPressed()) {
            int slotIndex = shop.findSlot(model.getCurrentCell());
            if (slotIndex >= 0) {
                if (model.getCurrentCell().getCount() >= shop.slotCounts[slotIndex]) {
                    Ui.getInstance().setTitle("是否要使用这个物品？");
                    setState((byte) 13);
                } else {
                    Ui.getInstance().setTitle("物品数量不够！");
                    setState((byte) 14);
                }
            } else {
                Ui.getInstance().setTitle("物品不符！");
                setState((byte) 14);
            }
        }
    }

    /**
     * Back consumes through the shop, keeps the returned id for closeScreen, slides the panel out
     * and enters state 4, where update handles no input. Select returns to the shop selection.
     */
    private void handleShopConfirm() {
        if (MainScreen.isBackPressed()) {
            chosenItem = shop.consume(model.getCurrentCell());
            MainScreen.putState(panel, (byte) 48);
            panel.stepDown(-100);
            setState((byte) 4);
        } else if (MainScreen.isSelectPressed())
            setState((byte) 12);
    }

    /**
     * Resumes play and passes chosenItem to LevelData.hasFlag.
     */
    public void closeScreen() {
        GameFlow.getInstance().resumePlay();
        LevelData.getInstance().hasFlag(chosenItem);
    }

    /**
     * Digit and comma widths come from the default font, and the baseline sits 2 px below the
     * font's own.
     */
    private void initLayout() {
        Font font = GraphicsUtil.getDefaultFont();
        int digitCount = 2;
        // Digit and separator widths come from the default font, so amountDigits's spacing follows the
        // device font.
        int digitWidth = font.stringWidth("5");
        int commaWidth = font.stringWidth("\uff0c");
        int baseline = font.getBaselinePosition() + 2;
        amountDigits = new ListView(digitCount, digitWidth, commaWidth, baseline, 2, 0, 1, 2, true, false);
        // amountDigits listens to dropAmount, so changing the drop amount updates the drawn
        // digits.
        dropAmount = new RangeValue();
        dropAmount.addListener(amountDigits);
    }

    /**
     * Only some sprites are cleared, but init reassigns them all once initialized is false. model
     * becomes null, so setupGrid must run before the screen is used again.
     */
    public void reset() {
        headerSprite = null;
        iconSet = null;
        scrollSprite = null;
        menuSprite = null;
        descriptionSprite = null;
        cancelSprite = null;
        okSprite = null;
        initialized = false;
        model = null;
    }

    /**
     * Refuses the whole count when the model says it does not fit, so nothing is added partly.
     */
    public boolean tryAddItem(Pickup pickup, int count) {
        if (model.exceedsRoom(pickup, count)) return false;
        model.addPiece(pickup, count, false);
        return true;
    }

    /**
     * Resolution 13 widens the grid to 11 columns, and 12 uses 3 rows by 10 columns; other
     * resolutions keep the current static sizes. Both the grid and its scroll window get the same
     * size.
     */
    public void setupGrid() {
        if (DisplayMode.resolutionIndex == 13)
            gridCols = 11;
        else if (DisplayMode.resolutionIndex == 12) {
            gridRows = 3;
            gridCols = 10;
        }
        model = new GameBoard((byte) 1);
        model.setup(gridRows, gridCols, gridRows, gridCols);
    }

    /**
     * Fills the cells first, then inserts four cells with a count of 1 each, in the order entry
     * 20, 19, 7 and 1.
     */
    public void fillStartingItems() {
        model.fillCells();
        BoardCell firstCell = new BoardCell();
        firstCell.setCount(1);
        firstCell.setOccupant(GameDataManager.getInstance().createEntry(20));
        model.insertCell(firstCell);
        BoardCell secondCell = new BoardCell();
        secondCell.setCount(1);
        secondCell.setOccupant(GameDataManager.getInstance().createEntry(19));
        model.insertCell(secondCell);
        BoardCell thirdCell = new BoardCell();
        thirdCell.setCount(1);
        thirdCell.setOccupant(GameDataManager.getInstance().createEntry(7));
        model.insertCell(thirdCell);
        BoardCell fourthCell = new BoardCell();
        fourthCell.setCount(1);
        fourthCell.setOccupant(GameDataManager.getInstance().createEntry(1));
        model.insertCell(fourthCell);
    }

    /**
     * Enters state 4, which has no input handler in update, and slides the panel out.
     */
    public void showCancelPrompt() {
        setState((byte) 4);
        MainScreen.putState(panel, (byte) 50);
        panel.stepDown(-100);
    }

    /**
     * The HUD, scene and panel are updated on every frame, but input is read only while the panel
     * is active. State 1 moves to browsing on the first active frame, and state 18 opens the info
     * screen.
     */
    public void update() {
        ResultScreen.getInstance().updateHud();
        if (isInputPressed()) {
            switch (state) {
                case 1:
                    setState((byte) 2);
                    break;
                case 2:
                    handleChoice();
                    if (MainScreen.isSelectPressed())
                        showMainMenuHelp();
                    else if (MainScreen.isBackPressed() && !model.isCurrentEmpty())
                        setState((byte) 15);
                    break;
                case 3:
                    handleBack();
                    break;
                case 5:
                    if (MainScreen.isBackPressed())
                        showMainMenu();
                    break;
                case 7:
                    handleDrop();
                    break;
                case 8:
                    handleDropConfirm();
                    break;
                case 9:
                    handleCraftSelect();
                    break;
                case 10:
                    handleCraftConfirm();
                    break;
                case 12:
                    handleShopSelect();
                    break;
                case 13:
                    handleShopConfirm();
                    break;
                case 14:
                    if (MainScreen.isBackPressed())
                        setState((byte) 12);
                    break;
                case 15:
                    handleInput();
                    break;
                case 16:
                    handleMessageDone();
                    break;
                case 17:
                    handleMoveSelect();
                    break;
                case 18:
                    showItemInfo(infoItemId);
                    break;
            }
        }
        Scene.getInstance().updateAll();
        MainScreen.updateState(panel);
    }

    /**
     * Enters state 4 and slides the panel out.
     */
    public void showMainMenuHelp() {
        setState((byte) 4);
        MainScreen.putState(panel, (byte) 29);
        panel.stepDown(-100);
    }

    public boolean isInputPressed() {
        return MainScreen.isActive(panel);
    }

    /**
     * Starts in state 1, so the first active frame switches to browsing.
     */
    public void openFresh() {
        clearMessages();
        GameFlow.getInstance().setState((byte) 16);
        model.resize();
        model.resetCurrent();
        MainScreen.placePanel(panel, DisplayMode.halfScreenWidth - craftBox.getBounds().width / 2, menuTop);
        panel.stepUp(-100);
        setState((byte) 1);
        setMessage(null);
    }

    /**
     * The world layer is drawn first, so the inventory appears over it.
     */
    public void draw(Graphics graphics) {
        GameFlow.getInstance().drawWorldLayer(graphics);
        paintContents(graphics);
    }

    /**
     * The grid and message come first, then the state overlay, the HUD panel and scene objects,
     * and the hover popup last so it stays on top. States 1, 4 and 18 draw only the grid.
     */
    public void paintContents(Graphics graphics) {
        int panelX = panel.getPosX();
        int panelY = panel.getPosY();
        drawCraftBox(graphics, craftBox, panelX, panelY);
        drawGrid(graphics, model, craftBox);
        drawMessage(graphics);
        switch (state) {
            case 2:
                drawHeader(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 9:
                drawCraftScreen(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 2);
                break;
            case 10:
            case 11:
            case 3:
            case 13:
            case 14:
            case 8:
                Ui.getInstance().drawAll(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 5:
                Ui.getInstance().drawAll(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                break;
            case 7:
                drawDropAmount(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 12:
                drawHeader(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 15:
                drawActionList(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 16:
                drawItemInfo(graphics);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
                break;
            case 17:
                drawHeader(graphics);
                BoardCell cell = model.getCell(selectedSlots[0], selectedSlots[1]);
                infoSprite.paintAt(graphics, cell.getPosX(), cell.getPosY());
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                MainScreen.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 4);
        }
        ResultScreen.getInstance().paintPanel(graphics, 0, 0);
        Scene.getInstance().drawOthers(graphics);
        Scene.getInstance().drawActive(graphics);
        if (hasPopup())
            drawMessageBox(graphics);
    }

    /**
     * Also resets the model, so model must not be null here.
     */
    public void clearMessages() {
        itemDescription = null;
        message = null;
        itemName = null;
        model.reset();
        setMessage(null);
    }

    /**
     * The hover popup shows only while browsing, picking craft ingredients or picking a shop item.
     */
    private boolean hasPopup() {
        if (state != 2 && state != 9 && state != 12)
            return false;
        return true;
    }

    /**
     * The selection is reseeded with the cursor cell, so crafting starts with that cell already
     * chosen.
     */
    private void clearSelection() {
        recipe = null;
        quantities = null;
        selectedItems.removeAllElements();
        selectedItems.addElement(model.getCurrentCell());
    }

    /**
     * Builds the board and its images, then fills the board from the saved bag, or with the
     * starting items when none is saved.
     */
    public void load() {
        // setupGrid runs first so that init builds craftBox with the chosen grid size, and the
        // model exists before the bag is loaded.
        setupGrid();
        init();
        SaveManager.loadBag();
    }
}
