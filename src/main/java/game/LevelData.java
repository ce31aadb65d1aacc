/*
 * Holds one level's parsed data as a lazily created singleton and drives its loading, setup,
 * drawing, updating and lookup. loadLevel reads a binary resource section by section into
 * definition lists, two short code arrays and 48 object sections. finishLoad then gives each
 * object its cached images and resets it, and init loads tile sets plus shared assets for the
 * lists that are not empty. drawAll, drawExtras and drawOverlayList paint the lists in fixed
 * orders, updateStatics resets or refreshes them, and findObject routes a mode number to the list
 * to search. Only reload empties the lists, so it must run before another level is loaded.
 */
package game;

import app.sprite.DisplayMode;
import app.sprite.GameUtils;
import app.sprite.MediaResource;
import app.sprite.Rect;
import app.sprite.ResourceLoader;
import app.sprite.SpriteLoader;
import game.actor.Actor;
import game.level.ArrowGroup;
import game.level.ArrowSprites;
import game.level.BattleScene;
import game.level.Button;
import game.level.ControlAction;
import game.level.Chain;
import game.level.Choice;
import game.level.AimLine;
import game.level.Cannon;
import game.level.CombatUnit;
import game.level.Cutscene;
import game.level.Cycler;
import game.level.DualBarActor;
import game.level.FrameAnimator;
import game.level.Gate;
import game.level.GroupDef;
import game.level.HudPanel;
import game.level.Instruction;
import game.level.LaneSpawner;
import game.level.LayerData;
import game.level.LoopingClip;
import game.level.Lever;
import game.level.MapView;
import game.level.Mover;
import game.level.Pause;
import game.level.PathMover;
import game.level.PathWalker;
import game.level.PathWalker2;
import game.level.Patrol;
import game.level.PickupTrigger;
import game.level.Portal;
import game.level.Pusher;
import game.level.QuadShape;
import game.level.SceneExit;
import game.level.Scroller;
import game.level.Sensor;
import game.level.Sequence;
import game.level.ShootTrack;
import game.level.SlotTable;
import game.level.Spacing;
import game.level.SweepPath;
import game.level.SwitchStep;
import game.level.Teleport;
import game.level.TileFiller;
import game.level.TileTrigger;
import game.level.TimedAction;
import game.level.Timer;
import game.level.Toggle;
import game.level.ToggleAction;
import game.level.Trigger;
import game.level.Trigger2;
import game.level.TriggerZone;
import game.level.TriggerZone2;
import game.level.Wait;
import game.level.Wait2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelData {
    /**
     * Created on the first getInstance call; the constructor is private, so every caller shares
     * this one object and all of its lists.
     */
    private static LevelData instance;
    /**
     * Trigger records from the first stream section; findItemDef matches them on their owner
     * field, and hasFlag and addProgress go through that lookup.
     */
    public Vector itemDefs = new Vector();
    /**
     * TriggerZone records; findEntityDef returns the first one whose groupId matches.
     */
    public Vector entityDefs = new Vector();
    public Vector groupDefs = new Vector();
    public Vector zoneDefs = new Vector();
    /**
     * Set only when the stream's overlay flag is true, and reset right after it is read; clear
     * sets it back to null.
     */
    public Timer overlay;
    public boolean hasOverlay;
    /**
     * Each object list from here on is filled from its own stream section by readObjects and keeps
     * only the objects that pass that method's filter. findObject, the draw methods and
     * updateStatics each name the lists directly, so moving an object type to another list changes
     * how it is found, drawn and updated.
     */
    public Vector groundObjects = new Vector();
    public Vector triggerObjects = new Vector();
    public Vector roofObjects = new Vector();
    public Vector waterObjects = new Vector();
    public Vector miscObjects = new Vector(); //not used
    public Vector wallObjects = new Vector();    
    public Vector floorObjects = new Vector();
    public Vector edgeObjects = new Vector();
    public Vector characterObjects = new Vector();
    public Vector enemyObjects = new Vector();
    public Vector enemyExtraObjects = new Vector();
    public Vector enemyAltObjects = new Vector();	
    public Vector itemObjects = new Vector();
    public Vector itemAltObjects = new Vector();
    public Vector npcObjects = new Vector();
    public Vector mirrorObjects = new Vector();
    public Vector markerObjects = new Vector();
    public Vector specialObjects = new Vector();
    public Vector actorObjects = new Vector();
    public Vector actorAltObjects = new Vector();
    /**
     * Holds objects read from the stream and, on touch screens, the QuadShape trapezoids that
     * finishLoad appends after its sprite pass.
     */
    public Vector markerShapes = new Vector();
    public Vector chestObjects = new Vector();
    public Vector portalObjects = new Vector();
    public Vector lightObjects = new Vector();
    public Vector signObjects = new Vector();
    public Vector scriptObjects = new Vector();
    public Vector switchObjects = new Vector();
    public Vector gateObjects = new Vector();
    public Vector fenceObjects = new Vector();	
    public Vector ladderObjects = new Vector();
    public Vector keyObjects = new Vector();
    public Vector bridgeObjects = new Vector();	
    public Vector trapObjects = new Vector();
    public Vector trapAltObjects = new Vector();
    public Vector effectObjects = new Vector();
    public Vector cloudObjects = new Vector();
    public Vector decorObjects = new Vector();
    public Vector uiObjects = new Vector();
    public Vector uiAltObjects = new Vector();
    public Vector labelObjects = new Vector();	
    public Vector bannerObjects = new Vector();
    public Vector markerRefs = new Vector();
    public Vector overlayObjects = new Vector();
    public Vector spriteObjects = new Vector();
    public Vector hudObjects = new Vector();
    /**
     * SlotTable records; findZoneRef matches them on their delay field, scanning from the end.
     */
    public Vector zoneRefs = new Vector();
    public Vector tileDefs = new Vector();
    /**
     * Painted by renderAll from last to first; addRenderer keeps each entry in here only once.
     */
    public Vector renderers = new Vector();
    /**
     * Instruction records keyed by their param value; filled only by the public readMarkerDefs,
     * not by loadLevel, and emptied by clear.
     */
    public Hashtable markerDefsById = new Hashtable();
    /**
     * Sequence records keyed by getWidth(); clear does not empty this table, so its entries stay
     * in place across reload.
     */
    public Hashtable spriteDefsById = new Hashtable();
    /**
     * Tile codes read by readTileIds; applyTileSets hands them to ImageCache and applyCodes copies
     * them into tileIds. reload(true) sets this to null.
     */
    private short[] primaryCodes;
    /**
     * Second code array, read right after primaryCodes and loaded into ImageCache the same way;
     * reload(true) also sets it to null.
     */
    private short[] secondaryCodes;
    private Teleport parent;
    /**
     * Sorted int copy of primaryCodes built by applyCodes; stays null until then, so
     * drawTileLabels needs applyCodes to run first.
     */
    private int[] tileIds;
    /**
     * Counter that loadLevel sets to 0 and addProgress raises.
     */
    private short progress;
    /**
     * Both arrays are passed to every CombatUnit in initSprites; clearCaches sets them to null on
     * each reload.
     */
    private Image[] images;
    private SpriteLoader[] sprites;
    
    private LevelData() {
    }
    
    public static LevelData getInstance() {
        if (instance == null) {
       	 instance = new LevelData();
        }
        return instance;
    }

    public void addRenderer(Object renderer) {
        // contains compares with equals, so adding the same renderer twice leaves a single entry.
        if (renderers.contains(renderer))
       	 return;
        renderers.addElement(renderer);
    }

    public void renderAll(Graphics g) {
        // Walks from the last entry down to the first, so earlier-added renderers are painted
        // later and end up on top. Any entry that is not a HudPanel is cast to Actor, and an
        // object of another type throws ClassCastException.
        int i = renderers.size();
        while (--i >= 0) {
       	 Object r = renderers.elementAt(i);
       	 if (r instanceof HudPanel)
           ((HudPanel) r).paint(g);
       	 else
           ((Actor) r).paint(g);
        }
    }

    public void loadLevel(String path) {
        try {
       DataInputStream dis;
       // The level bytes come from the "/r3" resource loader, and the whole resource is wrapped in
       // memory before parsing starts.
       ResourceLoader loader = new ResourceLoader("/r3", false);
       MediaResource resource = loader.load(path);
       dis = new DataInputStream(new ByteArrayInputStream(resource.getData()));
       // The read order below must match the layout of the file exactly, because each section
       // starts right where the previous one ended and carries no marker of its own.
       readItemDefs(dis);
       readEntityDefs(dis);
       readZoneRefs(dis);
       readTileDefs(dis);
       readGroupDefs(dis);
       readZoneDefs(dis);
       readOverlay(dis);
       readTileIds(dis);
       readObjectLists(dis);
       // The lists are appended to, not replaced, so calling this again without reload adds a
       // second copy of every section.
       this.progress = 0;
       dis.close();
       dis = null;
        } catch (Exception e) {
       // Any failure is logged and swallowed, so a bad or short file leaves the lists holding
       // whatever was read before the error.
       GameUtils.logException(e);
        }
    }

    /**
     * Not called by loadLevel. A later record with the same getWidth() value replaces the earlier
     * one in the table.
     */
    public void readSpriteDefs(DataInputStream dis) throws Exception {
        // Every count in this format is a signed 16-bit value, so a section holds at most 32767
        // records, and a count of zero or less reads nothing further.
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 Sequence  sequence = new Sequence ();
       	 sequence.load(dis);
       	 spriteDefsById.put(new Integer(sequence.getWidth()), sequence);
       	 i++;
        }
    }

    /**
     * Not called by loadLevel. Records that share a param value overwrite each other, and the last
     * one read wins.
     */
    public void readMarkerDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 Instruction instruction = new Instruction();
       	 instruction.readFrom(dis);
       	 markerDefsById.put(new Integer(instruction.param), instruction);
       	 i++;
        }
    }

    /**
     * Every reader of this form reads a count, then builds and loads that many records, and
     * appends them in stream order; the lookups that scan from the end rely on this order.
     */
    private void readItemDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 Trigger item = new Trigger();
       	 item.readFrom(dis);
       	 itemDefs.addElement(item);
       	 i++;
        }
    }

    private void readEntityDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 TriggerZone it = new TriggerZone();
       	 it.read(dis);
       	 entityDefs.addElement(it);
       	 i++;
        }
    }

    private void readZoneRefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 SlotTable ref = new SlotTable();
       	 ref.read(dis);
       	 zoneRefs.addElement(ref);
       	 i++;
        }
    }

    private void readTileDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 TriggerZone2 t = new TriggerZone2();
       	 t.load(dis);
       	 tileDefs.addElement(t);
       	 i++;
        }
    }

    private void readGroupDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 GroupDef gr = new GroupDef();
       	 gr.load(dis);
       	 groupDefs.addElement(gr);
       	 i++;
        }
    }

    private void readZoneDefs(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 LayerData p = new LayerData();
       	 p.load(dis);
       	 zoneDefs.addElement(p);
       	 i++;
        }
    }

    private void readOverlay(DataInputStream dis) throws Exception {
        // When the flag is false no record follows, and overlay keeps its current value, which is
        // null after reload.
        boolean hasFlag = dis.readBoolean();
        this.hasOverlay = hasFlag;
        if (hasFlag) {
       	 this.overlay = new Timer();
       	 this.overlay.readFrom(dis);
       	 this.overlay.reset();
        }
    }

    private void readTileIds(DataInputStream dis) throws Exception {
        // Two arrays are stored one after the other, each with its own count; for example, counts
        // 3 and 2 consume 2+6+2+4 = 14 bytes.
        int count = dis.readShort();
        this.primaryCodes = new short[count];
        int i = 0;
        while (i < count) {
       	 this.primaryCodes[i] = dis.readShort();
       	 i++;
        }
        count = dis.readShort();
        this.secondaryCodes = new short[count];
        i = 0;
        while (i < count) {
       	 this.secondaryCodes[i] = dis.readShort();
       	 i++;
        }
    }

    private void readObjects(DataInputStream dis, Vector target) throws Exception {
        int count = dis.readShort();
        int i = 0;
        while (i < count) {
       	 // Each record starts with a type number that createObject turns into a concrete class,
       	 // and the object's own load then reads the rest of the record.
       	 int mode = dis.readShort();
       	 PathWalker2 w = createObject((short) mode);
       	 // load runs even for objects that are then dropped, so that the stream stays lined up on
       	 // the next record.
       	 w.load(dis);
       	 // An object is kept only if it is reversed or the display is in small-screen mode;
       	 // otherwise it is read and discarded.
       	 if (w.reversed || DisplayMode.smallScreen)
           target.addElement(w);
       	 i++;
        }
    }

    private void clear(boolean fully) {
        // With fully set, the tile code arrays are also dropped, so applyTileSets and applyCodes
        // cannot run again until a new level is loaded.
        if (fully) {
       	 this.primaryCodes = null;
       	 this.secondaryCodes = null;
        }
        // spriteDefsById, miscObjects and tileIds are not touched here.
        this.renderers.removeAllElements();
        this.tileDefs.removeAllElements();
        this.zoneRefs.removeAllElements();
        this.hudObjects.removeAllElements();
        this.itemDefs.removeAllElements();
        this.entityDefs.removeAllElements();
        this.groupDefs.removeAllElements();
        this.zoneDefs.removeAllElements();
        this.overlay = null;
        this.hasOverlay = false;
        this.groundObjects.removeAllElements();
        this.triggerObjects.removeAllElements();
        this.roofObjects.removeAllElements();
        this.waterObjects.removeAllElements();
        this.wallObjects.removeAllElements();
        this.floorObjects.removeAllElements();
        this.edgeObjects.removeAllElements();
        this.characterObjects.removeAllElements();
        this.enemyObjects.removeAllElements();
        this.enemyExtraObjects.removeAllElements();
        this.enemyAltObjects.removeAllElements();
        this.itemObjects.removeAllElements();
        this.itemAltObjects.removeAllElements();
        this.npcObjects.removeAllElements();
        this.mirrorObjects.removeAllElements();
        this.markerObjects.removeAllElements();
        this.specialObjects.removeAllElements();
        this.actorObjects.removeAllElements();
        this.actorAltObjects.removeAllElements();
        this.markerShapes.removeAllElements();
        this.chestObjects.removeAllElements();
        this.portalObjects.removeAllElements();
        this.lightObjects.removeAllElements();
        this.signObjects.removeAllElements();
        this.scriptObjects.removeAllElements();
        this.switchObjects.removeAllElements();
        this.gateObjects.removeAllElements();
        this.fenceObjects.removeAllElements();
        this.ladderObjects.removeAllElements();
        this.keyObjects.removeAllElements();
        this.bridgeObjects.removeAllElements();
        this.trapObjects.removeAllElements();
        this.trapAltObjects.removeAllElements();
        this.effectObjects.removeAllElements();
        this.cloudObjects.removeAllElements();
        this.decorObjects.removeAllElements();
        this.uiObjects.removeAllElements();
        this.uiAltObjects.removeAllElements();
        this.labelObjects.removeAllElements();
        this.bannerObjects.removeAllElements();
        this.markerRefs.removeAllElements();
        this.overlayObjects.removeAllElements();
        this.spriteObjects.removeAllElements();
        this.hudObjects.removeAllElements();
        this.markerDefsById.clear();
    }

    private void resetStatics(boolean release) {
        // Only a full reset releases the shared HudPanel and ArrowSprites assets that
        // refreshSubsystems loads; a partial reset leaves them in memory.
        if (release) {
       	 HudPanel.releaseAssets();
       	 ArrowSprites.releaseSprites();
        }
    }

    // Builds the level object for the type id read from the stream
    private static PathWalker2 createObject(short mode) {
        PathWalker2 w = null;

        // Type numbers without a case, such as 7, 10 or 21, fall back to the base PathWalker2, so
        // their records are still read in full by its load. For example, 53 builds a PathWalker
        // and 50 builds a CombatUnit. findObject routes the same numbers to lists.
        switch (mode) {
            case 1:
                w = new Wait2();
                break;
            case 2:
                w = new Pause();
                break;
            case 3:
                w = new Cycler();
                break;
            case 4:
                w = new Scroller();
                break;
            case 5:
                w = new Mover();
                break;
            case 6:
                w = new ShootTrack();
                break;
            case 8:
                w = new Cutscene();
                break;
            case 9:
                w = new Trigger2();
                break;
            case 12:
                w = new PickupTrigger();
                break;
            case 13:
                w = new Choice();
                break;
            case 14:
                w = new Portal();
                break;
            case 16:
                w = new Sensor();
                break;
            case 17:
                w = new TileTrigger();
                break;
            case 18:
                w = new Wait();
                break;
            case 19:
                w = new Spacing();
                break;
            case 20:
                w = new ToggleAction();
                break;
            case 22:
                w = new ControlAction();
                break;
            case 23:
                w = new SceneExit();
                break;
            case 24:
                w = new LaneSpawner();
                break;
            case 27:
                w = new TimedAction();
                break;
            case 28:
                w = new ArrowGroup();
                break;
            case 29:
                w = new Toggle();
                break;
            case 31:
                w = new PathMover();
                break;
            case 32:
                w = new AimLine();
                break;
            case 33:
                w = new Cannon();
                break;
            case 34:
                w = new TileFiller();
                break;
            case 35:
                w = new Pusher();
                break;
            case 36:
                w = new Lever();
                break;
            case 37:
                w = new DualBarActor();
                break;
            case 38:
                w = new FrameAnimator();
                break;
            case 39:
                w = new Patrol();
                break;
            case 40:
                w = new LoopingClip();
                break;
            case 41:
                w = new BattleScene();
                break;
            case 42:
                w = new QuadShape();
                break;	
            case 43:
                w = new Gate();
                break;
            case 44:
                w = new Button();
                break;
            case 45:
                w = new MapView();
                break;
            case 46:
                w = new Chain();
                break;
            case 47:
                w = new SwitchStep();
                break;
            case 48:
                w = new SweepPath();
                break;
            case 49:
                w = new Teleport();
                break;
            case 50:
                w = new CombatUnit();
                break;
            case 53:
                w = new PathWalker();
                break;
            default:
                w = new PathWalker2();
                break;
        }
        return w;
    }

    private void applyTileSets() {
        // Each code array is loaded twice, with the last argument set to 1 and then to 2. Cache id
        // 13 is the same id that updateObjects later reads images, tiles and frames from, so this
        // must run before those lookups. The arrays come from loadLevel.
        ImageCache.loadPrimary ("/r9", (byte) 13, this.primaryCodes, (byte) 1);
        ImageCache.loadPrimary ("/r9", (byte) 13, this.primaryCodes, (byte) 2);
        ImageCache.loadPrimary ("/r9", (byte) 13, this.secondaryCodes, (byte) 1);
        ImageCache.loadPrimary ("/r9", (byte) 13, this.secondaryCodes, (byte) 2);
    }

    private void refreshSubsystems() {
        // Shared assets load only when a list that uses them is not empty, so this has to run
        // after the object lists are read.
        if (this.scriptObjects.size() > 0)
       	 ArrowSprites.loadSprites();
        if (this.ladderObjects.size() > 0 || this.effectObjects.size() > 0 || this.specialObjects.size() > 0)
       	 HudPanel.loadAssets();
    }

    public void readObjectLists(DataInputStream dis) throws Exception {
        // This holds 48 sections in fixed order; the groups read three sections each.
        readObjects(dis, this.groundObjects);
        readObjects(dis, this.triggerObjects);
        readObjects(dis, this.roofObjects);
        readObjects(dis, this.waterObjects);
        readObjects(dis, this.wallObjects);
        readObjects(dis, this.floorObjects);
        readObjects(dis, this.edgeObjects);
        readObjects(dis, this.characterObjects);
        readObjectGroup(dis, this.enemyObjects, this.enemyAltObjects, this.enemyExtraObjects);
        // For items, actors, traps and UI the third section is read into a throwaway Vector, which
        // keeps the stream aligned while dropping those objects; only enemies keep all three.
        readObjectGroup(dis, this.itemObjects, this.itemAltObjects, new Vector());
        readObjects(dis, this.npcObjects);
        readObjects(dis, this.mirrorObjects);
        readObjects(dis, this.markerObjects);
        readObjects(dis, this.specialObjects);
        readObjectGroup(dis, this.actorObjects, this.actorAltObjects, new Vector());
        readObjects(dis, this.markerShapes);
        readObjects(dis, this.chestObjects);
        readObjects(dis, this.portalObjects);
        readObjects(dis, this.lightObjects);
        readObjects(dis, this.signObjects);
        readObjects(dis, this.scriptObjects);
        readObjects(dis, this.switchObjects);
        readObjects(dis, this.gateObjects);
        readObjects(dis, this.fenceObjects);
        readObjects(dis, this.ladderObjects);
        readObjects(dis, this.keyObjects);
        readObjects(dis, this.bridgeObjects);
        readObjectGroup(dis, this.trapObjects, this.trapAltObjects, new Vector());
        readObjects(dis, this.effectObjects);
        readObjects(dis, this.cloudObjects);
        readObjects(dis, this.decorObjects);
        readObjectGroup(dis, this.uiObjects, this.uiAltObjects, new Vector());
        readObjects(dis, this.labelObjects);
        readObjects(dis, this.bannerObjects);
        readObjects(dis, this.markerRefs);
        readObjects(dis, this.overlayObjects);
        readObjects(dis, this.spriteObjects);
        readObjects(dis, this.hudObjects);
    }

    private void readObjectGroup(DataInputStream dis, Vector group1, Vector group2, Vector group3) throws Exception {
        readObjects(dis, group1);
        readObjects(dis, group2);
        readObjects(dis, group3);
    }

    public void finishLoad() {
        // Every object list except miscObjects gets its images and its onReset call here, and the
        // lists are handled in this order.
        updateObjects(this.groundObjects);
        updateObjects(this.triggerObjects);
        updateObjects(this.roofObjects);
        updateObjects(this.waterObjects);
        updateObjects(this.wallObjects);
        updateObjects(this.floorObjects);
        updateObjects(this.edgeObjects);
        updateObjects(this.characterObjects);
        updateObjects(this.enemyObjects);
        updateObjects(this.enemyExtraObjects);
        updateObjects(this.enemyAltObjects);
        updateObjects(this.itemObjects);
        updateObjects(this.itemAltObjects);
        updateObjects(this.npcObjects);
        updateObjects(this.mirrorObjects);
        updateObjects(this.markerObjects);
        updateObjects(this.specialObjects);
        updateObjects(this.actorObjects);
        updateObjects(this.actorAltObjects);
        updateObjects(this.markerShapes);
        updateObjects(this.chestObjects);
        updateObjects(this.portalObjects);
        updateObjects(this.lightObjects);
        updateObjects(this.signObjects);
        updateObjects(this.scriptObjects);
        updateObjects(this.switchObjects);
        updateObjects(this.gateObjects);
        updateObjects(this.fenceObjects);
        updateObjects(this.ladderObjects);
        updateObjects(this.keyObjects);
        updateObjects(this.bridgeObjects);
        updateObjects(this.trapObjects);
        updateObjects(this.trapAltObjects);
        updateObjects(this.effectObjects);
        updateObjects(this.cloudObjects);
        updateObjects(this.decorObjects);
        updateObjects(this.uiObjects);
        updateObjects(this.uiAltObjects);
        updateObjects(this.labelObjects);
        updateObjects(this.bannerObjects);
        updateObjects(this.markerRefs);
        updateObjects(this.overlayObjects);
        updateObjects(this.spriteObjects);
        updateObjects(this.hudObjects);
        // The marker shapes are added after the updateObjects pass, so they never get setSprite
        // or onReset here.
        if (DisplayMode.touchEnabled) {
       	 // Each call appends a new set of shapes, so calling finishLoad twice without reload adds
       	 // duplicate markers.
       	 addSpecialMarkers(this.enemyObjects);
        }
    }

    private void addSpecialMarkers(Vector source) {
        int i = 0;
        int n = source.size();
        while (i < n) {
       	 PathWalker2 w = (PathWalker2) source.elementAt(i);
       	 if (isSpanMarker(w)) {
           addMarkerShape(w);
       	 }
       	 i++;
        }
    }

    private void updateObjects(Vector items) {
        int i = 0;
        int n = items.size();
        while (i < n) {
       	 PathWalker2 w = (PathWalker2) items.elementAt(i);
       	 // Only sprite ids of 1 or above get images; an id of 0 or less skips the image step, but
       	 // onReset still runs.
       	 if (w.getSpriteId() - 1 >= 0) {
           // Reversed objects take getImage. All others take getTile and also get their path speed
           // set from alpha.
           if (w.reversed) {
          	 w.setSprite(ImageCache.getImage((byte) 13, w.getSpriteId() ), ImageCache.getFrame((byte) 13, w.getSpriteId() ));
           } else {
          	 w.setSprite(ImageCache.getTile((byte) 13, w.getSpriteId()), ImageCache.getFrame((byte) 13, w.getSpriteId() ));
          	 w.sprite.applyRenderState(w.alpha);
           }
       	 }
       	 w.onReset();
       	 i++;
        }
    }

    /**
     * Every entry in spriteObjects must be a CombatUnit, or the cast throws ClassCastException.
     * Each one is marked spritesReady whether or not images are set.
     */
    public void initSprites() {
        int i = 0;
        int n = this.spriteObjects.size();
        while (i < n) {
       	 // images and sprites are whatever the fields hold at this point; after reload both are
       	 // null.
       	 CombatUnit unit = (CombatUnit) this.spriteObjects.elementAt(i);
       	 unit.loadImages(this.images, this.sprites);
       	 unit.spritesReady = true;
       	 i++;
        }
    }

    public void drawOverlayList(Graphics g) {
        // Every entry in uiAltObjects must be a MapView, because drawActors casts each one.
        drawActors(g, this.uiAltObjects);
    }

    private void drawActors(Graphics g, Vector entries) {
        int i = 0;
        int n = entries.size();
        while (i < n) {
       	 // getObjectAt casts to PathWalker2 and this line casts to MapView, so a non-MapView entry
       	 // throws ClassCastException.
       	 MapView view = (MapView) getObjectAt(entries, i);
       	 // A fixed-camera view is painted even when isVisible is false.
       	 if (view.isFixedCamera() || view.isVisible())
           view.paint(g);
       	 i++;
        }
    }

    public void drawAll(Graphics g) {
        // Graphics draws in call order, so uiObjects lie at the bottom and markerObjects end up on
        // top. hudObjects, chestObjects and specialObjects go through paintAll, and the other
        // lists go through drawVisible.
        drawActors(g, this.uiObjects);
        Actor.drawVisible(g, this.actorObjects);
        Actor.paintAll(g, this.hudObjects);
        Actor.drawVisible(g, this.effectObjects);
        Actor.drawVisible(g, this.enemyObjects);
        Actor.drawVisible(g, this.npcObjects);
        Actor.paintAll(g, this.chestObjects);
        Actor.drawVisible(g, this.portalObjects);
        Actor.drawVisible(g, this.groundObjects);
        Actor.drawVisible(g, this.roofObjects);
        Actor.drawVisible(g, this.labelObjects);
        Actor.drawVisible(g, this.waterObjects);
        Actor.drawVisible(g, this.ladderObjects);
        Actor.drawVisible(g, this.keyObjects);
        Actor.drawVisible(g, this.floorObjects);
        Actor.drawVisible(g, this.trapObjects);
        Actor.drawVisible(g, this.overlayObjects);
        Actor.drawVisible(g, this.spriteObjects);
        Actor.drawVisible(g, this.characterObjects);
        Actor.drawVisible(g, this.triggerObjects);
        Actor.paintAll(g, this.specialObjects);
        Actor.drawVisible(g, this.markerObjects);
    }

    public void drawExtras(Graphics g) {
        // decorObjects, trapAltObjects and enemyAltObjects are left out of drawAll and are painted
        // only here.
        Actor.drawVisible(g, this.decorObjects);
        Actor.drawVisible(g, this.trapAltObjects);
        Actor.drawVisible(g, this.enemyAltObjects);
    }

    private boolean isSpanMarker(PathWalker2 w) {
        // All three conditions must hold: mode 17, sprite id 0x10, and a span greater than zero.
        return w.getMode() == 17 && w.getSpriteId() == 0x10 && w.getSpan() > 0;
    }

    private void addMarkerShape(PathWalker2 source) {
        Rect rect = source.getBounds();
        // The shape is centred 8 pixels right of the source's grid x and hangs from the bottom
        // edge of its bounds: 16 wide at the top, 80 wide at the bottom and 80 tall.
        QuadShape qs = createShape(source.getGridX() + 8, rect.y + rect.height, 16, 80, 80);
        this.markerShapes.addElement(qs);
    }

    private QuadShape createShape(int cx, int y, int width, int lowerWidth, int height) {
        // Halves use integer division, so an odd width loses a pixel; width 15 gives a half of 7
        // and a top edge 14 pixels wide.
        int halfWidth = width / 2;
        int halfLower = lowerWidth / 2;
        int ax = cx - halfWidth;
        int bx = cx + halfWidth;
        int cx2 = cx - halfLower;
        int dx = cx + halfLower;
        int ay = y;
        int by = y;
        int cy = y + height;
        int dy = y + height;
        QuadShape qs = new QuadShape();
        // Vertices go top-left, top-right, bottom-left, bottom-right. For example, cx 100 and y 50
        // with the marker sizes give a top edge from 92 to 108 at y 50 and a bottom edge from 60
        // to 140 at y 130.
        qs.setVertices(ax, ay, bx, by, cx2, cy, dx, dy);
        qs.setTint(0xfff7b0, 40);
        return qs;
    }

    public GroupDef findGroupDef(int id) {
        // Scans from the front and returns the first match, or null if no entry has that id.
        int i = 0;
        int n = this.groupDefs.size();
        while (i < n) {
       	 GroupDef def = (GroupDef) this.groupDefs.elementAt(i);
       	 if (def.groupId == id) {
           return def;
       	 }
       	 i++;
        }
        return null;
    }

    public TriggerZone findEntityDef(int id) {
        int i = 0;
        int n = this.entityDefs.size();
        while (i < n) {
       	 TriggerZone def = (TriggerZone) this.entityDefs.elementAt(i);
       	 if (def.groupId == id) {
           return def;
       	 }
       	 i++;
        }
        return null;
    }

    public SlotTable findZoneRef(int id) {
        // Scans from the end, so when two records share a delay value the one read last is
        // returned.
        int i = this.zoneRefs.size();
        while (--i >= 0) {
       	 SlotTable ref = (SlotTable) this.zoneRefs.elementAt(i);
       	 if (ref.delay == id)
           return ref;
        }
        return null;
    }

    public TriggerZone2 findTileDef(int type) {
        // Scans from the end as well, so of two tile defs with the same id the later one wins.
        TriggerZone2 def = null;
        int n = this.tileDefs.size();
        while (--n >= 0) {
       	 def = (TriggerZone2) this.tileDefs.elementAt(n);
       	 if (def.getId() == type)
           return def;
        }
        return null;
    }

    public TriggerZone getOrCreateEntityDef(int id) {
        TriggerZone def = null;
        // An id of 0 gets a fresh TriggerZone that is not added to entityDefs; any other id can
        // return null when no def matches.
        if (id == 0) {
       	 def = new TriggerZone();
        } else {
       	 def = findEntityDef(id);
        }
        return def;
    }

    public Trigger findItemDef(int id) {
        // Matches on owner, not on an id field, and returns the first match in stream order.
        int i = 0;
        int n = this.itemDefs.size();
        while (i < n) {
       	 Trigger item = (Trigger) this.itemDefs.elementAt(i);
       	 if (item.owner == id) {
           return item;
       	 }
       	 i++;
        }
        return null;
    }

    public Sequence  findSpriteDef(int id) {
        // Returns null when no Sequence was stored under that key.
        return (Sequence ) this.spriteDefsById.get(new Integer(id));
    }

    public Instruction findMarkerDef(int id) {
        return (Instruction) this.markerDefsById.get(new Integer(id));
    }

    public PathWalker2 findObject(int mode, int id) {
        PathWalker2 match = null;
        // Each mode maps to fixed lists; modes 17, 27 and 45 search a second list only when the
        // first has no match. A mode without a case, such as 7 or 40, returns null without
        // searching anything. For example, findObject(17, 5) checks enemyObjects, then
        // enemyAltObjects.
        switch (mode) {
            case 1:
            case 2:
            case 3:
       	 match = findObjectIn(this.groundObjects, mode, id);
       	 break;
            case 4:
            case 5:
            case 18:
       	 match = findObjectIn(this.triggerObjects, mode, id);
       	 break;
            case 6:
            case 8:
       	 match = findObjectIn(this.roofObjects, mode, id);
       	 break;
            case 9:
       	 match = findObjectIn(this.waterObjects, mode, id);
       	 break;
            case 12:
       	 match = findObjectIn(this.wallObjects, mode, id);
       	 break;
            case 13:
       	 match = findObjectIn(this.floorObjects, mode, id);
       	 break;
            case 14:
       	 match = findObjectIn(this.edgeObjects, mode, id);
       	 break;
            case 16:
       	 match = findObjectIn(this.characterObjects, mode, id);
       	 break;
            case 17:
       	 match = findObjectIn(this.enemyObjects, mode, id);
       	 if (match == null)
           match = findObjectIn(this.enemyAltObjects, mode, id);
       	 break;
            case 22:
       	 match = findObjectIn(this.mirrorObjects, mode, id);
       	 break;
            case 23:
       	 match = findObjectIn(this.markerObjects, mode, id);
       	 break;
            case 24:
       	 match = findObjectIn(this.specialObjects, mode, id);
       	 break;
            case 27:
       	 match = findObjectIn(this.actorObjects, mode, id);
       	 if (match == null)
           match = findObjectIn(this.actorAltObjects, mode, id);
       	 break;
            case 28:
       	 match = findObjectIn(this.chestObjects, mode, id);
       	 break;
            case 29:
       	 match = findObjectIn(this.portalObjects, mode, id);
       	 break;
            case 31:
       	 match = findObjectIn(this.lightObjects, mode, id);
       	 break;
            case 32:
       	 match = findObjectIn(this.scriptObjects, mode, id);
       	 break;
            case 33:
       	 match = findObjectIn(this.signObjects, mode, id);
       	 break;
            case 34:
       	 match = findObjectIn(this.bridgeObjects, mode, id);
       	 break;
            case 35:
       	 match = findObjectIn(this.switchObjects, mode, id);
       	 break;
            case 36:
       	 match = findObjectIn(this.keyObjects, mode, id);
       	 break;
            case 37:
       	 match = findObjectIn(this.gateObjects, mode, id);
       	 break;
            case 38:
       	 match = findObjectIn(this.fenceObjects, mode, id);
       	 break;
            case 39:
       	 match = findObjectIn(this.ladderObjects, mode, id);
       	 break;
            case 41:
       	 match = findObjectIn(this.effectObjects, mode, id);
       	 break;
            case 42:
       	 match = findObjectIn(this.markerShapes, mode, id);
       	 break;
            case 43:
       	 match = findObjectIn(this.cloudObjects, mode, id);
       	 break;
            case 44:
       	 match = findObjectIn(this.decorObjects, mode, id);
       	 break;
            case 45:
       	 match = findObjectIn(this.uiObjects, mode, id);
       	 if (match == null)
           match = findObjectIn(this.uiAltObjects, mode, id);
       	 break;
            case 46:
       	 match = findObjectIn(this.labelObjects, mode, id);
       	 break;
            case 47:
       	 match = findObjectIn(this.bannerObjects, mode, id);
       	 break;
            case 48:
       	 match = findObjectIn(this.markerRefs, mode, id);
       	 break;
            case 49:
       	 match = findObjectIn(this.overlayObjects, mode, id);
       	 break;
            case 50:
       	 match = findObjectIn(this.spriteObjects, mode, id);
       	 break;
            case 53:
       	 match = findObjectIn(this.hudObjects, mode, id);
       	 break;
        }
        return match;
    }

    private PathWalker2 findObjectIn(Vector source, int mode, int id) {
        // Both mode and id must match, and the first such object in list order is returned.
        int i = 0;
        int n = source.size();
        while (i < n) {
       	 PathWalker2 w = (PathWalker2) source.elementAt(i);
       	 if (w.getMode() == mode && w.getId() == id)
           return w;
       	 i++;
        }
        return null;
    }

    public void setParent(Teleport parent) {
        this.parent = parent;
    }

    public void updateStatics() {
        // The lists up to the busy check are reset or refreshed on every call.
        Actor.resetList(this.enemyObjects);
        Actor.resetList(this.enemyAltObjects);
        Actor.resetList(this.enemyExtraObjects);

        Actor.refreshList(this.groundObjects);
        Actor.resetList(this.triggerObjects);
        Actor.resetList(this.roofObjects);
        Actor.resetList(this.decorObjects);
        Actor.resetList(this.labelObjects);

        Actor.resetList(this.waterObjects);
        Actor.refreshList(this.wallObjects);
        Actor.resetList(this.floorObjects);
        Actor.refreshList(this.edgeObjects);

        Actor.refreshList(this.effectObjects);
        Actor.refreshList(this.chestObjects);
        Actor.resetList(this.portalObjects);
        Actor.resetList(this.overlayObjects);

        // While GameFlow reports busy, the method returns early, which skips the character, NPC,
        // trap, UI, sprite and HUD lists and the world refresh.
        if (GameFlow.getInstance().isBusy())
       	 return;

        Actor.resetList(this.characterObjects);
        Actor.resetList(this.npcObjects);
        Actor.refreshList(this.specialObjects);
        Actor.resetList(this.ladderObjects);
        Actor.refreshList(this.keyObjects);
        Actor.resetList(this.trapObjects);
        Actor.resetList(this.trapAltObjects);

        Actor.refreshList(this.uiObjects);
        Actor.refreshList(this.uiAltObjects);

        Actor.refreshList(this.spriteObjects);
        Actor.refreshList(this.hudObjects);

        GameData.getInstance().world.refresh();
    }

    public boolean hasFlag(int flag) {
        Trigger item = null;
        // A flag of zero or less is always false, and so is a flag that no item def owns;
        // otherwise the answer is the item's applyAll result.
        if (flag > 0) {
       	 item  = findItemDef(flag);
       	 if (item != null)
           return item.applyAll();
        } else {
            return false;
        }
        return false;
    }

    public void drawPlainAll(Graphics g) {
        // This covers more lists than drawAll, such as the wall, edge, item and marker-shape
        // lists, but it leaves out enemyExtraObjects, mirrorObjects and markerObjects.
        Actor.paintDebugAll(g, this.groundObjects);
        Actor.paintDebugAll(g, this.triggerObjects);
        Actor.paintDebugAll(g, this.roofObjects);
        Actor.paintDebugAll(g, this.waterObjects);
        Actor.paintDebugAll(g, this.wallObjects);
        Actor.paintDebugAll(g, this.floorObjects);
        Actor.paintDebugAll(g, this.edgeObjects);
        Actor.paintDebugAll(g, this.characterObjects);
        Actor.paintDebugAll(g, this.enemyObjects);
        Actor.paintDebugAll(g, this.enemyAltObjects);
        Actor.paintDebugAll(g, this.itemObjects);
        Actor.paintDebugAll(g, this.itemAltObjects);
        Actor.paintDebugAll(g, this.npcObjects);
        Actor.paintDebugAll(g, this.specialObjects);
        Actor.paintDebugAll(g, this.actorObjects);
        Actor.paintDebugAll(g, this.actorAltObjects);
        Actor.paintDebugAll(g, this.markerShapes);
        Actor.paintDebugAll(g, this.chestObjects);
        Actor.paintDebugAll(g, this.portalObjects);
        Actor.paintDebugAll(g, this.lightObjects);
        Actor.paintDebugAll(g, this.signObjects);
        Actor.paintDebugAll(g, this.scriptObjects);
        Actor.paintDebugAll(g, this.switchObjects);
        Actor.paintDebugAll(g, this.gateObjects);
        Actor.paintDebugAll(g, this.fenceObjects);
        Actor.paintDebugAll(g, this.ladderObjects);
        Actor.paintDebugAll(g, this.keyObjects);
        Actor.paintDebugAll(g, this.bridgeObjects);
        Actor.paintDebugAll(g, this.trapObjects);
        Actor.paintDebugAll(g, this.trapAltObjects);
        Actor.paintDebugAll(g, this.effectObjects);
        Actor.paintDebugAll(g, this.cloudObjects);
        Actor.paintDebugAll(g, this.decorObjects);
        Actor.paintDebugAll(g, this.uiObjects);
        Actor.paintDebugAll(g, this.uiAltObjects);
        Actor.paintDebugAll(g, this.labelObjects);
        Actor.paintDebugAll(g, this.bannerObjects);
        Actor.paintDebugAll(g, this.markerRefs);
        Actor.paintDebugAll(g, this.overlayObjects);
        Actor.paintDebugAll(g, this.spriteObjects);
        Actor.paintDebugAll(g, this.hudObjects);
    }

    public void init() {
        // Needs the code arrays and object lists from loadLevel, so it must come after loading.
        applyTileSets();
        refreshSubsystems();
    }

    public void reload(boolean resetAll) {
        // A partial reload empties the lists but keeps the code arrays and the shared static
        // assets; the image caches are always cleared.
        clear(resetAll);
        resetStatics(resetAll);
        clearCaches();
    }

    private static PathWalker2 getObjectAt(Vector items, int index) {
        return (PathWalker2) items.elementAt(index);
    }

    public void onObjectReady(PathWalker2 w) {
    }

    public void applyTrigger(PathWalker2 w, byte value) {
        switch (w.getMode()) {
            case 8:
       	 switch (value) {
           default:
          	 return;
       	 }
            default:
       	 break;
        }
    }

    public void applyCodes(boolean ascending) {
        // Throws NullPointerException if primaryCodes is null, which is the case after
        // reload(true). Only the primary codes are copied; each short widens to an int before the
        // sort.
        int length = this.primaryCodes.length;
        this.tileIds = new int[length];
        int i = 0;
        while (i < length) {
       	 this.tileIds[i] = this.primaryCodes[i];
       	 i++;
        }
        GameUtils.sortInts(this.tileIds, ascending);
    }

    public void drawTileLabels(Graphics g, int startX, int startY) {
        int i = 0;
        // Labels fill rows of 8, with cells 0x18 (24) pixels wide and 20 high; entry 10 lands in
        // row 1, column 2, at (startX+48, startY+20). Anchor 20 is Graphics.TOP | LEFT.
        int cols = 8;
        while (i < this.tileIds.length) {
       	 int y = i / cols;
       	 int x = i % cols;
       	 int px = startX + (x * 0x18);
       	 int py = startY + (y * 20);
       	 g.drawString("t" + this.tileIds[i], px, py, 20);
       	 i++;
        }
    }

    public void addProgress(int amount) {
        // The compound assignment narrows back to short, so a total past 32767 wraps around to a
        // negative value.
        this.progress += amount;
        // From 0, three calls adding 1 reach 3 on the third call, and from then on every call runs
        // hasFlag(3) and discards its result.
        if (this.progress >= 3)
       	 hasFlag(3);
    }

    private void clearCaches() {
        // After this, initSprites passes null arrays until new ones are assigned.
        this.images = null;
        this.sprites = null;
    }
}
