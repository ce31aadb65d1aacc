/*
 * Holds a character's numbers, copies them from another instance, and saves them in two binary
 * blocks. write and read handle the main values and the items; writeExtra and readExtra handle the
 * attributes. Each reader must consume fields in the same order its writer emits them.
 */
package game.actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Stats {
    public int level;
    public int exp;
    public int hp;
    public int atk;
    public int def;
    public int spd;
    public int mp;
    public int maxMp;
    public int maxHp;
    public int[] items;
    public int gold;
    public int steps;
    public int str;
    public int dex;
    public int spe;
    public int inte;
    public int moral;
    public int con;
    public int tier;
    public short bonus;
    public short penalty;

    public Stats() {
    }

    public Stats(Stats other) {
        this.copyFrom(other);
    }

    public void copyFrom(Stats other) {
        this.level = other.level;
        this.exp = other.exp;
        this.hp = other.hp;
        this.atk = other.atk;
        this.def = other.def;
        this.spd = other.spd;
        this.mp = other.mp;
        // The items array is duplicated rather than shared, so later changes to one instance's
        // items leave the other's alone.
        int length = other.items.length;
        this.items = new int[length];
        System.arraycopy(other.items, 0, this.items, 0, length);
        this.gold = other.gold;
        this.steps = other.steps;
        this.str = other.str;
        this.dex = other.dex;
        this.spe = other.spe;
        this.inte = other.inte;
        this.moral = other.moral;
        this.con = other.con;
        this.tier = other.tier;
        this.bonus = other.bonus;
        this.penalty = other.penalty;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(this.level);
        stream.writeInt(this.exp);
        stream.writeInt(this.hp);
        stream.writeInt(this.atk);
        stream.writeInt(this.def);
        stream.writeInt(this.spd);
        stream.writeInt(this.mp);
        stream.writeInt(this.maxMp);
        stream.writeInt(this.maxHp);
        // Items are written as a count followed by each entry, so read can size its array before
        // filling it.
        int length = this.items.length;
        stream.writeInt(length);

        for (int i = 0; i < length; ++i) {
            stream.writeInt(this.items[i]);
        }

        stream.writeInt(this.gold);
        stream.writeInt(this.steps);
    }

    public void read(DataInputStream stream) throws IOException {
        this.level = stream.readInt();
        this.exp = stream.readInt();
        this.hp = stream.readInt();
        this.atk = stream.readInt();
        this.def = stream.readInt();
        this.spd = stream.readInt();
        this.mp = stream.readInt();
        this.maxMp = stream.readInt();
        this.maxHp = stream.readInt();
        int length = stream.readInt();
        // A fresh array of the stored count replaces the old one; a count of 0 gives an empty
        // array.
        this.items = new int[length];

        for (int i = 0; i < length; ++i) {
            this.items[i] = stream.readInt();
        }

        this.gold = stream.readInt();
        this.steps = stream.readInt();
    }

    public static Stats create() {
        return new Stats();
    }

    /**
     * The seven attribute fields go in a fixed order that differs from their declaration order,
     * and spd and mp also appear in the main block. con, tier, bonus and penalty are in neither
     * block.
     */
    public void writeExtra(DataOutputStream stream) throws IOException {
        stream.writeInt(this.str);
        stream.writeInt(this.inte);
        stream.writeInt(this.spd);
        stream.writeInt(this.mp);
        stream.writeInt(this.dex);
        stream.writeInt(this.moral);
        stream.writeInt(this.spe);
    }

    /**
     * Must mirror writeExtra: str, inte, spd, mp, dex, moral, then spe.
     */
    public void readExtra(DataInputStream stream) throws IOException {
        this.str = stream.readInt();
        this.inte = stream.readInt();
        this.spd = stream.readInt();
        this.mp = stream.readInt();
        this.dex = stream.readInt();
        this.moral = stream.readInt();
        this.spe = stream.readInt();
    }
}
