/*
 * Holds the game's shared tables and a pool of battle units behind one lazily made instance. Each
 * read method takes a block from a DataInputStream: a short count, then that many records. The
 * read methods must run, in the order the data stores them, before the matching find method is
 * used. loadPlayerImages then attachWorldSprites give the world its sheet, and loadBattleImages
 * fills the unit sheet tables that applyUnitType, placeUnit and startUnits take from. Units live
 * in a Vector that resetUnitPool refills with eight new units; obtainUnit reuses hidden ones and
 * grows the Vector when none is hidden.
 */
package game;

import app.sprite.GameUtils;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.Sprite;
import app.sprite.SpriteLoader;
import game.actor.Actor;
import game.actor.BattleScene;
import game.actor.BattleScreen;
import game.data.AnimationData;
import game.data.EventData;
import game.data.ItemData;
import game.data.ListRecord;
import game.data.MapData;
import game.data.Placement;
import game.data.SceneScript;
import game.data.SlotMatcher;
import game.data.SpriteFrameData;
import game.data.TextRecord;
import game.data.UnitData;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData {

    /**
     * Made by getInstance on its first call; the private constructor keeps it the only GameData.
     */
    private static GameData instance;

    public Image[] images;

    public SpriteLoader[] sprites;

    /**
     * Set from the stream's leading flag in readWorld. The world object exists even when this is
     * false, but its state was not read.
     */
    public boolean worldLoaded;

    public BattleScene world;

    public SpriteFrameData[] playerTypes;

    private SceneScript[] enemyTypes;

    private UnitData[] enemies;

    private ListRecord[] enemyGroups;

    private AnimationData[] enemyWaves;

    /**
     * Static copy of the count last read by readEnemyGroups.
     */
    private static int enemyGroupCount;

    /**
     * Indexed by a unit type's image id minus one, so ids 1..11 are usable; loadBattleImages fills
     * it and reset(true) empties it.
     */
    private Image[] effectImages = new Image[11];

    /**
     * Indexed the same way as effectImages, by a unit type's sprite set id minus one.
     */
    private SpriteLoader[] effectSprites = new SpriteLoader[11];

    /**
     * One image id per entry of enemies, in the same order; buildEnemyIds sorts a copy of it into
     * sortedEnemyIds.
     */
    private short[] enemyIds;

    private short[] enemyKinds;

    /**
     * Holds shown and hidden BattleScreen units. Hidden units stay in the Vector so that
     * obtainUnit can reuse them instead of making new ones.
     */
    public Vector units;

    private int[] sortedEnemyIds;

    public MapData[] shotTypes;

    public ItemData[] weaponTypes;

    public EventData[] spawns;

    private SlotMatcher[] formulas;

    /**
     * Keyed by the Integer of each record's id. readTexts adds to it without clearing it, so a
     * later read adds entries or replaces earlier ones.
     */
    private Hashtable texts;

    /**
     * Keyed by the Integer of a signed byte that readBuffs reads.
     */
    private Hashtable buffs;

    private GameData() {
        images = new Image[1];
        sprites = new SpriteLoader[1];
        texts = new Hashtable();
        buffs = new Hashtable();
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }

        return instance;
    }

    /**
     * Kind 1 gives the world, 2 a pool unit by id, 6 a level object by slot and id, and 7 a
     * manager entry by id; any other kind gives null. slot is used only for kind 6.
     */
    public Actor getActor(int kind, int slot, int id) {
        Actor actor = null;
        if (kind == 1) {
            actor = getInstance().world;
        } else if (kind == 2) {
            actor = getInstance().findUnitById(id);
        } else if (kind == 6) {
            actor = LevelData.getInstance().findObject(slot, id);
        } else if (kind == 7) {
            actor = GameDataManager.getInstance().findEntry(id);
        }

        return actor;
    }

    public void readWorldHeader(DataInputStream stream) throws IOException {
        // The leading short is read only to move past it.
        stream.readShort();
        // These four bytes set static Actor fields, so they apply to every actor at once.
        Actor.gravity = stream.readByte();
        Actor.rateB = stream.readByte();
        Actor.maxFallStep = stream.readByte();
        Actor.knockbackBrake = stream.readByte();
    }

    public void readPlayerTypes(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        this.playerTypes = new SpriteFrameData[count];

        for (int i = 0; i < count; ++i) {
            this.playerTypes[i] = new SpriteFrameData();
            this.playerTypes[i].read(stream);
        }

    }

    public void readWorld(DataInputStream stream) throws IOException {
        this.worldLoaded = stream.readBoolean();
        // A new BattleScene replaces the old one even when the flag is false, and it then keeps
        // its default state.
        this.world = new BattleScene();
        if (this.worldLoaded) {
            this.world.readState(stream);
        }

    }

    public void loadPlayerImages(int playerId) {
        // Both files come from the /r6 resource, with names built from playerId; for example
        // playerId 2 gives player2.png and player2.sprite. Each result goes into slot 0 of the
        // one-entry images and sprites arrays and replaces what was there.
        ResourceLoader loader = new ResourceLoader("/r6", false);
        int loaded = 1;

        String[] filenames = new String[loaded];
        for (int i = 0; i < loaded; ++i) {
            filenames[i] = new StringBuffer().append("player").append(playerId).append(".png").toString();
        }

        MediaResource[] resources = loader.loadAll(filenames);

        for (int i = 0; i < loaded; ++i) {
            this.images[0] = resources[i].createImage();
        }

        loaded = 1;
        String[] sprFilenames = new String[loaded];
        for (int i = 0; i < loaded; ++i) {
            sprFilenames[i] = new StringBuffer().append("player").append(playerId).append(".sprite").toString();
        }

        resources = loader.loadAll(sprFilenames);

        for (int i = 0; i < loaded; ++i) {
            this.sprites[0] = new SpriteLoader(resources[i]);
        }

    }

    public void attachWorldSprites() {
        // Needs readWorld and loadPlayerImages to have run first, since it reads world and slot 0
        // of both arrays.
        this.world.sprite = new Sprite(this.images[0], this.sprites[0]);
    }

    public void release(boolean all, boolean worldOnly) {
        // The two flags act separately. all empties the player sheets and the world's sprite,
        // worldOnly drops the world itself, and both true does both.
        if (all) {
            GameUtils.fillObjects(this.images, null);
            GameUtils.fillObjects(this.sprites, null);
            if (this.world != null) {
                this.world.clearSprite();
            }
        }

        if (worldOnly) {
            this.world = null;
        }

    }

    public void readEnemyTypes(DataInputStream stream) throws IOException {
        // Each enemy table is read the same way: a short count, then that many records, each
        // reading its own fields from the stream.
        short count = stream.readShort();
        this.enemyTypes = new SceneScript[count];

        for (int i = 0; i < count; ++i) {
            this.enemyTypes[i] = new SceneScript();
            this.enemyTypes[i].read(stream);
        }

    }

    public void readEnemies(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        this.enemies = new UnitData[count];

        for (int i = 0; i < count; ++i) {
            this.enemies[i] = new UnitData();
            this.enemies[i].read(stream);
        }

    }

    public void readEnemyGroups(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        enemyGroupCount = count;
        this.enemyGroups = new ListRecord[count];

        for (int i = 0; i < count; ++i) {
            this.enemyGroups[i] = new ListRecord();
            this.enemyGroups[i].read(stream);
        }

    }

    public void readEnemyWaves(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        this.enemyWaves = new AnimationData[count];

        for (int i = 0; i < count; ++i) {
            this.enemyWaves[i] = new AnimationData();
            this.enemyWaves[i].read(stream);
        }

    }

    /**
     * Matches on id. The first match wins and null means no match. Every find method needs
     * its read method to have run first.
     */
    public SceneScript findEnemyType(int id) {
        SceneScript result = null;

        for (int i = 0; i < this.enemyTypes.length; ++i) {
            if (this.enemyTypes[i].id == id) {
                result = this.enemyTypes[i];
                break;
            }
        }

        return result;
    }

    /**
     * Matches on the level field rather than an id. applyUnitType passes a unit's unitType here,
     * so every unit type in use needs an enemy whose level equals it.
     */
    public UnitData findEnemy(int level) {
        UnitData result = null;

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].level == level) {
                result = this.enemies[i];
                break;
            }
        }

        return result;
    }

    public ListRecord findEnemyGroup(int id) {
        ListRecord result = null;

        for (int i = 0; i < this.enemyGroups.length; ++i) {
            if (this.enemyGroups[i].id == id) {
                result = this.enemyGroups[i];
                break;
            }
        }

        return result;
    }

    public AnimationData findEnemyWave(int id) {
        AnimationData result = null;

        for (int i = 0; i < this.enemyWaves.length; ++i) {
            // Waves are matched on their version field.
            if (this.enemyWaves[i].version == id) {
                result = this.enemyWaves[i];
                break;
            }
        }

        return result;
    }

    public void resetUnitPool() {
        // Any units held before are dropped with the old Vector, and the pool starts again with
        // eight new units.
        int initialSize = 8;
        this.units = new Vector(initialSize);
        int count = 8;
        while (--count >= 0) {
            BattleScreen battleUnit = new BattleScreen();
            this.units.addElement(battleUnit);
        }
    }

    public BattleScreen obtainUnit() {
        int count = this.units.size();

        BattleScreen unit;
        // Scans from the end, so the hidden unit nearest the end is reused first. When no unit is
        // hidden, a new one is appended, so the pool grows with demand and never shrinks here.
        while (--count >= 0) {
            unit = (BattleScreen) this.units.elementAt(count);
            if (unit.isHidden()) {
                return unit;
            }
        }

        unit = new BattleScreen();
        this.units.addElement(unit);
        return unit;
    }

    public void readUnits(DataInputStream stream) throws IOException {
        // Reading a stage replaces the whole pool before the stored units are taken from it.
        this.resetUnitPool();
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            BattleScreen unit = this.obtainUnit();
            // The unit is shown before the next obtainUnit call, so that call does not hand back
            // the same unit. Typing and starting the unit are left to startUnits.
            unit.setHidden(false);
            unit.readState(stream);
        }

    }

    public BattleScreen placeUnit(int ctype, int x, int y, byte direction) {
        BattleScreen unit = this.obtainUnit();
        // A reused unit that already has this type keeps its stats and sheets, so applyUnitType
        // runs only when the type changes.
        if (unit.unitType != ctype) {
            unit.unitType = (short)ctype;
            this.applyUnitType(unit);
        }

        // setUp runs before position and facing are set, and begin runs last, once the unit is
        // placed.
        unit.setUp();
        unit.setGridPos(x, y);
        unit.setFaceDir(direction);
        unit.begin();
        return unit;
    }

    /**
     * Gives the unit the skill and the effect sheets of its type, unitType.
     */
    private void applyUnitType(BattleScreen unit) {
        // Needs loadBattleImages to have run first; until then the effect tables hold null.
        unit.stats = this.findEnemy(unit.unitType);
        short imageId = unit.stats.template.imageId;
        short spriteId = unit.stats.template.spriteSetId;
        // template values are 1-based; 0 leaves the effect unset
        int imageIndex = imageId - 1;
        int spriteIndex = spriteId - 1;
        // Both arrays hold 11 entries, so template values 1..11 are usable. For example, imageId
        // 3 selects effectImages[2].
        if (imageIndex >= 0 && spriteIndex >= 0) {
            unit.setSprite(this.effectImages[imageIndex], this.effectSprites[spriteIndex]);
        }
    }

    public void reset(boolean resetAll) {
        // Only a full reset drops the unit sheets and enemyIds, and both cases rebuild the unit
        // pool.
        if (resetAll) {
            GameUtils.fillObjects(this.effectImages, null);
            GameUtils.fillObjects(this.effectSprites, null);
            this.enemyIds = null;
            this.enemyKinds = null;
        }

        this.resetUnitPool();
    }

    /**
     * Hidden units are scanned too, and the first unit with that id is returned.
     */
    public BattleScreen findUnitById(int id) {
        int count = this.units.size();

        for (int i = 0; i < count; ++i) {
            BattleScreen unit = (BattleScreen) this.units.elementAt(i);
            if (unit.getId() == id) {
                return unit;
            }
        }

        return null;
    }

    public void buildEnemyIds(boolean ascending) {
        // Needs enemyIds from loadBattleImages; reset(true) sets it to null.
        int len = this.enemyIds.length;
        // Copies into a new int array, so sorting leaves enemyIds in enemy order.
        this.sortedEnemyIds = new int[len];
        for (int i = 0; i < len; i++) {
            this.sortedEnemyIds[i] = this.enemyIds[i];
        }
        GameUtils.sortInts(this.sortedEnemyIds, ascending);
    }

    public void drawEnemyIds(Graphics g, int x, int y) {
        int cols = 8;
        for (int i = 0; i < this.sortedEnemyIds.length; i++) {
            // Labels are laid out eight to a row in cells 40 pixels wide and 20 high. For example,
            // i = 10 lands in row 1, column 2, at x + 80, y + 20.
            int row = i / cols;
            int col = i % cols;
            int px = col * 40 + x;
            int py = row * 20 + y;
            int val = this.sortedEnemyIds[i];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so each label's top-left corner
            // sits at px, py.
            g.drawString(new StringBuffer().append("emy").append(val).toString(), px, py, 20);
        }
    }

    public void readShotTypes(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        this.shotTypes = new MapData[count];
        for (int i = 0; i < count; i++) {
            this.shotTypes[i] = new MapData();
            this.shotTypes[i].read(stream);
        }
    }

    public MapData findShotType(int id) {
        MapData result = null;
        for (int i = 0; i < this.shotTypes.length; i++) {
            if (this.shotTypes[i].id == id) {
                result = this.shotTypes[i];
                break;
            }
        }
        return result;
    }

    public void readWeaponTypes(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        this.weaponTypes = new ItemData[count];
        for (int i = 0; i < count; i++) {
            this.weaponTypes[i] = new ItemData();
            this.weaponTypes[i].read(stream);
        }
    }

    public ItemData findWeaponType(int id) {
        ItemData result = null;
        for (int i = 0; i < this.weaponTypes.length; i++) {
            if (this.weaponTypes[i].id == id) {
                result = this.weaponTypes[i];
                break;
            }
        }
        return result;
    }

    public Vector findUnitsMatching(Rect filter) {
        Vector result = new Vector();
        // Hidden units are tested too. A unit is added when its cell intersects filter.
        int size = getInstance().units.size();
        for (int i = 0; i < size; i++) {
            Actor unit = (BattleScreen) getInstance().units.elementAt(i);
            if (unit.getCell().intersects(filter)) {
                result.addElement(unit);
            }
        }
        return result;
    }

    public void readSpawns(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        this.spawns = new EventData[count];
        for (int i = 0; i < count; i++) {
            this.spawns[i] = new EventData();
            this.spawns[i].read(stream);
        }
    }

    public EventData findSpawn(int id) {
        // Returns the first spawn whose eventId matches, or null once every spawn has been
        // checked.
        for (int i = 0; i < this.spawns.length; i++) {
            if (this.spawns[i].eventId == id) {
                return this.spawns[i];
            }
        }
        return null;
    }

    public void readFormulas(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        this.formulas = new SlotMatcher[count];
        for (int i = 0; i < count; i++) {
            this.formulas[i] = new SlotMatcher();
            this.formulas[i].read(stream);
        }
    }

    /**
     * Returns the stored array itself, so changes the caller makes show here.
     */
    public SlotMatcher[] getFormulas() {
        return this.formulas;
    }

    public void readTexts(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            TextRecord record = new TextRecord();
            record.read(stream);
            // A record whose id is already present replaces the earlier one.
            this.texts.put(new Integer(record.id), record);
        }
    }

    public TextRecord findText(int id) {
        Integer key = new Integer(id);
        return (TextRecord) this.texts.get(key);
    }

    public void readBuffs(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            // Keys come from a signed byte, so only buff ids -128..127 can ever be found.
            byte val = stream.readByte();
            Integer key = new Integer(val);
            Placement placement = new Placement();
            placement.read(stream);
            // A repeated key replaces the earlier placement.
            this.buffs.put(key, placement);
        }
    }

    public Placement findBuff(int id) {
        Integer key = new Integer(id);
        return (Placement) this.buffs.get(key);
    }

    /**
     * Loads the unit sheets that the unit types name (/r7 emy<N>.png and emy<N>.sprite, N = a
     * type's 1-based image or sprite id, 1..11) into the tables placeUnit and startUnits take them
     * from, keeping sheets already loaded, and the shot sheets that the shot types name (/r8,
     * ImageCache group 15), which Attack.emit takes. enemyIds keeps each type's image id.
     */
    public void loadBattleImages() {
        // Parallel arrays of each shot type's image id and frame set id, in shotTypes order.
        short[] shotImages = new short[this.shotTypes.length];
        short[] shotFrames = new short[this.shotTypes.length];
        for (int i = 0; i < this.shotTypes.length; ++i) {
            shotImages[i] = this.shotTypes[i].imageId;
            shotFrames[i] = this.shotTypes[i].frameSetId;
        }
        ImageCache.loadPrimary("/r8", (byte) 15, shotImages, (byte) 1);
        ImageCache.loadPrimary("/r8", (byte) 15, shotFrames, (byte) 2);
        ResourceLoader loader = new ResourceLoader("/r7", false);
        this.enemyIds = new short[this.enemies.length];
        for (int i = 0; i < this.enemies.length; ++i) {
            SceneScript type = this.enemies[i].template;
            this.enemyIds[i] = type.imageId;
            // The null test loads each sheet once even when several types share it: two types with
            // imageId 3 load emy3.png once, into effectImages[2]. An id of 0 loads nothing.
            if (type.imageId > 0 && this.effectImages[type.imageId - 1] == null) {
                this.effectImages[type.imageId - 1] = loader.load("emy" + type.imageId + ".png").createImage();
            }
            if (type.spriteSetId > 0 && this.effectSprites[type.spriteSetId - 1] == null) {
                this.effectSprites[type.spriteSetId - 1] = new SpriteLoader(loader.load("emy" + type.spriteSetId + ".sprite"));
            }
        }
    }

    /**
     * Starts the units read from the stage file, which readUnits left shown and untyped: each
     * takes the stats and sheet of its type and stands at its place.
     */
    public void startUnits() {
        for (int i = 0; i < this.units.size(); ++i) {
            BattleScreen unit = (BattleScreen) this.units.elementAt(i);
            // A null stats marks a unit that readUnits left untyped. Units already started or
            // placed are skipped, so calling this twice does not set them up again.
            if (!unit.isHidden() && unit.stats == null) {
                this.applyUnitType(unit);
                unit.setUp();
                unit.begin();
            }
        }
    }

    /**
     * Draws the units on show; the pool keeps its hidden units for reuse.
     */
    public void paintUnits(Graphics g) {
        for (int i = 0; i < this.units.size(); ++i) {
            Actor unit = (Actor) this.units.elementAt(i);
            if (!unit.isHidden()) {
                unit.paint(g);
            }
        }
    }
}
