/*
 * Runs an in-game debug overlay as one shared instance: a left-hand list of eleven options and,
 * once one is chosen, a right-hand list of three sub choices that apply or revert it. init builds
 * both lists and must run before handleAction or drawMenu, which read the cursors it creates.
 * handleAction sends each input pass to the main or the sub list according to pendingState.
 * Confirming a sub choice calls dispatchDebugAction, which keys on the main cursor and then drops
 * back to the main list. The flags it sets are read every frame by paint, which layers the grid,
 * collision, coordinate, icon and player-data overlays over the game.
 */
package game;

import app.input.KeyMap;
import app.input.KeyState;
import app.sprite.DisplayMode;
import app.sprite.GameCanvas;
import app.sprite.GraphicsUtil;
import app.sprite.Rect;
import game.actor.Actor;
import game.actor.BattleScene;
import game.actor.Mover;
import game.level.PathWalker2;
import game.widget.ListLayout;
import game.widget.CircularIndex;

import javax.microedition.lcdui.Graphics;

public class DebugMenu
{
    /**
     * Created lazily by getInstance, and the constructor is private, so every caller shares one
     * menu and its flags.
     */
    private static DebugMenu instance;
    private boolean showCollision = false;
    private boolean showGrid = false;
    /**
     * Public so code outside this class can switch the object overlay; paint draws it through
     * drawObject.
     */
    public boolean showObject = false;
    private boolean showMapIcons = false;
    private boolean showCoordinates;
    private boolean showPlayerData;
    private boolean visible;
    private int menuIndex = 1;

    private ListLayout mainMenu;
    private CircularIndex menuCursor;
    /**
     * Row ids for the main list, used both as the index into MAIN_ITEM_LABELS and as the value
     * compared with the cursor in drawMenu, so the two arrays must keep the same length of eleven.
     */
    private static final byte[] MAIN_ITEM_IDS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
    };

    private static final String[] MAIN_ITEM_LABELS = {
        "\u663e\u793a\u7f51\u683c",
        "\u663e\u793a\u78b0\u649e\u6846",
        "\u52a0\u51cf\u751f\u547d",
        "\u52a0\u51cf\u6012\u6c14",
        "\u52a0\u51cf\u94b1",
        "\u663e\u793a\u673a\u5173\u8f7d\u5165",
        "\u8c03\u8bd5\u4eba\u5458\u9009\u9879\u4e94",
        "\u663e\u793a\u5750\u6807\u5173\u5361",
        "\u5b58\u50a8\u73a9\u5bb6\u6570\u636e",
        "\u663e\u793a\u73a9\u5bb6\u6570\u636e",
        "\u5403\u590d\u6d3b\u9053\u5177"
    };

    private ListLayout subMenu;
    private CircularIndex submenuCursor;
    /**
     * The handlers below treat sub row 0 as on or add, row 1 as off or subtract, and row 2 as
     * leaving without change.
     */
    private static final byte[] SUB_ITEM_IDS = {
        0, 1, 2
    };

    private static final String[] SUB_ITEM_LABELS = {
        "\u5f00\u6216\u8005\u52a0",
        "\u5173\u6216\u8005\u51cf",
        "\u9000\u51fa"
    };
    
    private static final int STATE_MAIN_LIST = 1;
    private static final int STATE_SUB_LIST = 2;
    /**
     * Decides which list receives input and whether drawMenu shows the sub list; every sub-list
     * handler sets it back to STATE_MAIN_LIST once it runs.
     */
    private byte pendingState = STATE_MAIN_LIST;

    private DebugMenu()
    {
        super();
        this.visible = true;
    }

    // 获取单例
    public static DebugMenu getInstance()
    {
        if (DebugMenu.instance == null)
        {
            DebugMenu.instance = new DebugMenu();
        }
        return DebugMenu.instance;
    }

    /*得到世界坐标并绘画*/
    private void drawCoordinates(final Graphics g) {
        // The same world field is used here as an Actor and elsewhere in this class as a
        // BattleScene and a Mover.
        final Actor actor = GameData.getInstance().world;
        final int x = actor.getScreenX();
        final int y = actor.getScreenY();
        final app.sprite.Point2 point = new app.sprite.Point2(x, y);
        g.setColor(16776960);
        app.sprite.GameUtils.drawCoordinates(g, point, DisplayMode.screenWidth - 10, 10, 24);
    }
    /*显示关卡id*/
    private void drawLevelId(final Graphics g, final int chapter, final int stage) {
        // For chapter 3, stage 2 this builds the text "3_2".
        final String text = new StringBuffer().append("").append(chapter).append("_").append(stage).toString();
        g.setColor(16711935);
        app.sprite.GraphicsUtil.drawOutlinedString(g, text, DisplayMode.screenWidth - 10, 30, 16776960, 0, 24);
    }
    /*画实体*/
    public void drawObject(Graphics g){
    	final Actor actor = GameData.getInstance().world;
        final PathWalker2 entity;
        // Looks up an object by the fixed value 32 and the world's speed field; nothing is drawn
        // when no match is found.
        entity = LevelData.getInstance().findObject(32, actor.speed);
        if (entity != null) {
            entity.paint(g);
        }
    }
    /*显示/隐藏 地图图标*/
    private void showMapIcon(){
    	// Toggles rather than sets, so the result depends on the previous flag; showMapIconsOption
    	// relies on this by forcing the opposite value first.
    	showMapIcons=!showMapIcons;
        if(showMapIcons){
        	// Tile codes and enemy ids are prepared only when the view turns on, and paint then
        	// reads them through drawTileLabels and drawEnemyIds.
        	LevelData.getInstance().applyCodes(true);
        	GameData.getInstance().buildEnemyIds(true);
        }
    }
    /*绘画*/
    public void paint(final Graphics g) {
    	// Overlays are drawn in a fixed order, so later ones cover earlier ones. The map-icon view
    	// clears the screen and hides the coordinate, grid, collision and object layers drawn
    	// before it, while player data is drawn after it and stays visible.
    	final GameData data = GameData.getInstance();
        final GameFlow flow = GameFlow.getInstance();
    	if (this.showCoordinates) {
            this.drawCoordinates(g);
            this.drawLevelId(g, flow.chapter, flow.stage);
        }
        if (this.showGrid) {
            g.setColor(16753920);
            LevelData.getInstance().drawAll(g);
            LevelData.getInstance().drawExtras(g);
        }
        if (this.showCollision) {
            LevelData.getInstance().drawPlainAll(g);
            // Collision shapes are drawn for the units, then the world's own overlay, then the
            // effects held in Scene.otherObjects.
            Actor.paintDebugAll(g, data.units);
            data.world.paintOverlay(g);
            Actor.paintDebugAll(g, game.Scene.getInstance().otherObjects);
        }
        if (this.showObject) {
            this.drawObject(g);
        }
        if (this.showMapIcons) {
            app.sprite.GraphicsUtil.clearScreen(g);
            g.setColor(16777215);
            LevelData.getInstance().drawTileLabels(g, 5, 5);
            GameData.getInstance().drawEnemyIds(g, 5, 70);
            g.setColor(16776960);
            g.drawString("\u5730\u56fe\u56fe\u7247" + flow.tileImageName, 5, 130, 20);
            g.drawString("\u5730\u56fe\u6587\u4ef6" + flow.tileFileName, 5, 150, 20);
        }
        final BattleScene battle = data.world;
        if (battle != null && this.showPlayerData) {
            final String[] lines = battle.getStatusLines();
            g.setColor(16711680);
            app.sprite.GameUtils.drawLinesDefault(g, lines, DisplayMode.screenWidth - 5, 5, 24);
        }
    }

    
    /**
     * 初始化
     */
    public void init() {

        // The main list fills the left half of the screen at full height, with each row one text
        // line plus 2 pixels.
        Rect bounds = new Rect(0, 0, DisplayMode.halfScreenWidth, DisplayMode.screenHeight);
        this.mainMenu = new ListLayout(bounds, MAIN_ITEM_IDS.length, GraphicsUtil.lineHeight + 2, 5);
        // dispatchDebugAction later reads the chosen option from this cursor.
        this.menuCursor = this.mainMenu.getIndex();

        // The sub list starts 20 pixels right of the middle and is 20 pixels narrower than half
        // the screen, so the two lists never overlap.
        bounds = new Rect(DisplayMode.halfScreenWidth + 20, 0, DisplayMode.halfScreenWidth - 20, DisplayMode.screenHeight);   
        this.subMenu = new ListLayout(bounds, SUB_ITEM_IDS.length, GraphicsUtil.lineHeight + 2, 5);
        this.submenuCursor = this.subMenu.getIndex();
    }
    /**
     * 更新
     */
    public void handleAction() {
        // pendingState starts at STATE_MAIN_LIST, the main list.
        switch (this.pendingState) {
            case STATE_MAIN_LIST:
                this.handleMainMenuSelect();
                break;
            case STATE_SUB_LIST:
                this.handleSubMenu();
                break;
        }
    }
    /**
     * 主界面按键
     */
    public void handleMainMenuSelect() {
    	// Only one key is acted on per call, checked in the order down, up, confirm (fire or
    	// right), select. Select leaves the debug menu through GameFlow.resumePlay.
    	KeyState screen = GameCanvas.keys;
        if (screen.isPressed(KeyMap.downKeys)) {
            this.menuCursor.moveNextEnabled();
        }
        else if (screen.isPressed(KeyMap.upKeys)) {
            this.menuCursor.movePrevEnabled();
        }
        else if (screen.isPressed(KeyMap.fireKeys) || screen.isPressed(KeyMap.rightKeys)) {
            this.setPendingSubMenu();
        }
        else if (MainScreen.isSelectPressed()) {
            GameFlow.getInstance().resumePlay();
        }
        // The key state is reset after every pass, whether or not a key matched.
        screen.reset();
    }
    
    /**
     * 菜单二的状态
     */
    private void setPendingSubMenu() {
        // Only switches which list gets input; the main cursor keeps its row, so
        // dispatchDebugAction later knows which option to apply.
        this.pendingState = STATE_SUB_LIST;
    }
    /**
     * 进行选择和退出
     */
    public void handleSubMenu() {
        // Unlike the main list, right is not a confirm key here. Select returns to the main list
        // without applying anything.
        KeyState screen = GameCanvas.keys;
        if (screen.isPressed(KeyMap.downKeys)) {
            this.submenuCursor.moveNextEnabled();
        }
        else if (screen.isPressed(KeyMap.upKeys)) {
            this.submenuCursor.movePrevEnabled();
        }
        else if (screen.isPressed(KeyMap.fireKeys)) {
            // Applies the option under the main cursor, using the sub cursor's row as the choice.
            this.dispatchDebugAction();
        }
        else if (MainScreen.isSelectPressed()) {
            this.pendingState = STATE_MAIN_LIST;
        }
        screen.reset();
    }

    /**
     * 执行选中的调试项
     */
    public void dispatchDebugAction() {

        // For example, main row 2 with sub row 0 calls adjustLife and adds 2 health. With sub row
        // 2, each handler skips its change and only returns to the main list.
        switch (this.menuCursor.getCurrent()) {
            case 0:
                showGridOption();
                break;
            case 1:
                this.showCollisionOption();
                break;
            case 2:
                this.adjustLife();
                break;
            case 3:
                this.adjustRage();
                break;
            case 4:
                this.adjustMoney();
                break;
            case 5:
                this.showMapIconsOption();
                break;
            case 6:
                this.setDebugSetting();
                break;
            case 7:
                this.displayLevelInfo();
                break;
            case 8:
                this.savePlayerData();
                break;
            case 9:
                displayPlayerData();
                break;
            case 10:
                this.eatItem();
                break;
        }
    }

    /*显示网格*/
    public void showGridOption(){
    	switch(this.submenuCursor.getCurrent()) {
    	case 0:
    		this.showGrid = true;
    		break;
    	case 1:
    		this.showGrid = false;
    	}
    	 // Reached for every sub row, so row 2 only closes the sub list.
    	 this.pendingState = STATE_MAIN_LIST;
    }
    /*显示碰撞框*/
    public void showCollisionOption() {
        switch (this.submenuCursor.getCurrent()) {
            case 0:
                this.showCollision = true;
                break;
            case 1:
                this.showCollision = false;
                break;
        }
        this.pendingState = STATE_MAIN_LIST;
    }

    
    /**
     * 加生命
     */
    private void adjustLife(){
    	final Mover mover = GameData.getInstance().world;
    	switch(this.submenuCursor.getCurrent()){
    	case 0:
    		// The step is a fixed 2 per confirm in either direction.
    		mover.health.increment(2);
    		break;
    	case 1:
    		mover.health.decrement(2);
    		break;
    	}
    	this.pendingState = STATE_MAIN_LIST;
    }
    /**
     * 加怒气
     */
    private void adjustRage(){
    	final BattleScene battle = GameData.getInstance().world;
    	switch(this.submenuCursor.getCurrent()){
    	case 0:
    		battle.energyBar.increment(2);
    		break;
    	case 1:
    		battle.energyBar.decrement(2);
    		break;
    	}
    	this.pendingState = STATE_MAIN_LIST;
    }
    /**
     * 加钱
     */
    private void adjustMoney(){
    	final BattleScene battle = GameData.getInstance().world;
    	switch(this.submenuCursor.getCurrent()){
    	case 0:
    		// Money moves in steps of 200.
    		battle.scoreBoard.increment(200);
    		break;
    	case 1:
    		battle.scoreBoard.decrement(200);
    		break;
    	}
    	this.pendingState = STATE_MAIN_LIST;
    }
    /**
     * 显示图标
     */
    private void showMapIconsOption(){
    	switch(this.submenuCursor.getCurrent()) {
    	case 0:
    		// Sets the opposite of the wanted state because showMapIcon toggles it. Row 0 sets
    		// false, and the toggle turns it true and loads codes and ids; row 1 sets true, and
    		// the toggle turns it off.
    		this.showMapIcons=false;
    		break;
    	case 1:
    		this.showMapIcons=true;
    		break;
    	}
    	// Item 2, exit, only returns to the main list.
    	if (this.submenuCursor.getCurrent() < 2)
    		this.showMapIcon();
    	this.pendingState = STATE_MAIN_LIST;
    }
    /**
     * 调试人员选项五
     */
    private void setDebugSetting() {
    	switch (this.submenuCursor.getCurrent()) {
            case 0:
                // Row 0 calls resetSlots on the world and row 1 calls clearWeapons; neither has a
                // paired undo here.
                GameData.getInstance().world.resetSlots();
                break;
            case 1:
                GameData.getInstance().world.clearWeapons();
                break;
        }
        this.pendingState = STATE_MAIN_LIST;
    }
    /**
     * 显示坐标关卡
     */
    private void displayLevelInfo(){
    	switch (this.submenuCursor.getCurrent()) {
    	case 0:
    		this.showCoordinates = true;
    		break;
    	case 1:
    		this.showCoordinates = false;
    	}
    	this.pendingState = STATE_MAIN_LIST;
    }

    
    /**
     * 存储玩家数据
     */
    private void savePlayerData(){
    	switch (this.submenuCursor.getCurrent()) {
        	case 0:
        		// Only row 0 acts, so row 1 behaves like exit.
        		GameFlow.getInstance().saveProgress();
    
        }
    	this.pendingState = STATE_MAIN_LIST;
    }
    
    /**
     * 显示玩家数据
     */
    private void displayPlayerData(){
    	switch (this.submenuCursor.getCurrent()) {
    	case 0:
    		this.showPlayerData = true;
    		break;
    	case 1:
    		this.showPlayerData = false;
    	}
    	this.pendingState = STATE_MAIN_LIST;
    }

    /*吃复活道具*/
    private void eatItem(){
    	switch(this.submenuCursor.getCurrent()) {
	    	// Every sub row, including 0 and 1, just returns to the main list.
	    	default:
	        	this.pendingState = STATE_MAIN_LIST;
	        	return;
    	}
    }

    /**
     * Draws only the rows inside the cursor's window, from getWindowStart to getWindowEnd
     * inclusive, each one row height below the last. The current row gets the highlight color and
     * the others the plain one.
     */
    public void drawMenu(final Graphics g) {
        GraphicsUtil.clearScreen(g);
        CircularIndex range = this.mainMenu.getIndex();
        int first = range.getWindowStart();
        int last = range.getWindowEnd();
        int x = this.mainMenu.getX();
        int y = this.mainMenu.getY();
        // 17 is Graphics.TOP | Graphics.HCENTER, so each label is centred horizontally on the
        // list's x.
        int anchor = 17;
        int step = this.mainMenu.getRowHeight();

        for (int i = first; i <= last; i++) {
            byte position = MAIN_ITEM_IDS[i];
            if (position == range.getCurrent()) {
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            g.drawString(MAIN_ITEM_LABELS[position], x, y, anchor);
            y += step;
        }
        // The sub list appears only while it has input focus, and its rows map to SUB_ITEM_LABELS
        // the same way.
        if (this.pendingState == STATE_SUB_LIST) {
            range = this.subMenu.getIndex();
            first = range.getWindowStart();
            last = range.getWindowEnd();
            x = this.subMenu.getX();
            y = this.subMenu.getY();
            step = this.subMenu.getRowHeight();
            for (int i = first; i <= last; ++i) {
                byte position = SUB_ITEM_IDS[i];
                if (position == range.getCurrent()) {
                    g.setColor(16776960);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(SUB_ITEM_LABELS[position], x, y, anchor);
                y += step;
            }
        }
    }

}
