/*
 * Holds the player's progress in memory and mirrors it to the record store as a single record with
 * a fixed byte layout. The constructor loads record 1 into the fields, and openSave falls back to
 * new-game defaults when no store exists. save writes every field back in the order load reads
 * them: booleans and byte fields take one byte, ints four little-endian bytes. It then replaces
 * the whole store with that one record. playerName, mapId, clearedFlags and unlockedFlags are not
 * part of the record.
 */
package app.nurture;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
    /**
     * Open only inside openSave and writeStore, and set back to null after each.
     */
    private RecordStore recordStore;
    /**
     * save uses the first 89 bytes, but writeStore stores the whole array. A save made without a
     * loaded record therefore stores 4096 bytes, and one made after a load keeps the loaded
     * record's length.
     */
    private byte[] buffer;
    /**
     * Shared read and write cursor. openSave and save reset it to 0.
     */
    private int bufferPos;
    boolean soundOn;
    boolean loaded;
    boolean hasSave;
    int stage;
    int playerCount;
    String playerName;
    int turnCount;
    int maxMovePoints;
    int maxMp;
    int money;
    int soul;
    int week;
    int season;
    int gold;
    int[] recruits;
    int[] soldiers;
    int level;
    int chapterRow;
    byte[] buildingStates;
    boolean[] clearedFlags;
    boolean[] unlockedFlags;
    byte lastSlot;
    int battleCount;
    /**
     * Not in the saved record. resetDefaults sets it to 0 before reading sizeTable.
     */
    byte mapId;
    int movePoints;
    byte heroX;
    byte heroY;

    public SaveManager(GameScreen gameScreen) {
        this.soundOn = true;
        this.loaded = false;
        this.playerName = "霍元甲";
        this.turnCount = 0;
        this.recruits = new int[]{30, 30, 30};
        this.soldiers = new int[]{10, 10, 10};
        this.buildingStates = new byte[3];
        this.clearedFlags = new boolean[6];
        this.unlockedFlags = new boolean[6];
        new MidiPlayer(gameScreen);
        // Scratch array for save when nothing is loaded. A successful openSave replaces it with
        // the record's own array.
        this.buffer = new byte[4096];

        try {
            // A record too short for the layout throws here, and the store is deleted. This run
            // keeps whatever fields were read before the failure, and saves into a new buffer.
            this.load();
        } catch (Exception e) {
            this.buffer = new byte[4096];
            deleteSave();
        }

    }

    /**
     * Failures, such as no store by that name, are printed and ignored.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any byte other than 1 reads as false.
     */
    private boolean readBoolean() {
        return this.readByte() == 1;
    }

    private byte readByte() {
        return this.buffer[this.bufferPos++];
    }

    /**
     * The layout is 3 flag bytes, 12 ints, 2 position bytes, 8 ints and 4 trailing bytes, 89 bytes
     * in all.
     */
    public final void load() {
        // When no store exists, openSave has already applied resetDefaults. soundOn and loaded
        // keep the constructor's true and false.
        if (this.openSave()) {
            this.soundOn = this.readBoolean();
            this.loaded = this.readBoolean();
            this.hasSave = this.readBoolean();
            this.stage = this.readInt();
            this.playerCount = this.readInt();
            this.turnCount = this.readInt();
            this.maxMovePoints = this.readInt();
            this.maxMp = this.readInt();
            this.money = this.readInt();
            this.soul = this.readInt();
            this.week = this.readInt();
            this.season = this.readInt();
            this.gold = this.readInt();
            this.level = this.readInt();
            this.chapterRow = this.readInt();
            // heroX and heroY are single bytes, unlike their int neighbours, and save
            // must write them at the same width.
            this.heroX = this.readByte();
            this.heroY = this.readByte();
            this.battleCount = this.readInt();
            this.movePoints = this.readInt();
            this.recruits[0] = this.readInt();
            this.recruits[1] = this.readInt();
            this.recruits[2] = this.readInt();
            this.soldiers[0] = this.readInt();
            this.soldiers[1] = this.readInt();
            this.soldiers[2] = this.readInt();
            this.buildingStates[0] = this.readByte();
            this.buildingStates[1] = this.readByte();
            this.buildingStates[2] = this.readByte();
            this.lastSlot = this.readByte();
        }
    }

    // little-endian 32-bit int
    private int readInt() {
        // Masking each shifted byte undoes sign extension. For example, bytes 0x2C, 0x01, 0, 0
        // give 0x12C = 300.
        return (this.readByte() & 255 | this.readByte() << 8 & '\uff00' | this.readByte() << 16 & 16711680 | this.readByte() << 24 & -16777216) & -1;
    }

    /**
     * Copies record 1 into buffer and closes the store at once, so load parses from memory.
     * openRecordStore is called without create, so a missing store fails here like any other
     * error. A failure prints, closes whatever was opened and applies the defaults, and false
     * tells load to skip parsing.
     */
    private boolean openSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("MET_NURT_RMS", false);
            this.buffer = this.recordStore.getRecord(1);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            this.bufferPos = 0;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.closeStore();
            this.resetDefaults();
            this.bufferPos = 0;
            return false;
        }
    }

    /**
     * After mapId is reset, maxMovePoints and maxMp come from sizeTable row 0, giving 5 and 3.
     * soundOn, loaded and both flag arrays are left as they are.
     */
    public final void resetDefaults() {
        this.hasSave = false;
        this.stage = 1;
        this.playerName = "霍元甲";
        this.mapId = 0;
        this.playerCount = 1;
        this.turnCount = 0;
        this.maxMovePoints = GameData.sizeTable[this.mapId][0];
        this.maxMp = GameData.sizeTable[this.mapId][1];
        this.money = 1000;
        this.soul = 100;
        this.recruits[0] = 30;
        this.recruits[1] = 30;
        this.recruits[2] = 30;
        this.soldiers[0] = 10;
        this.soldiers[1] = 10;
        this.soldiers[2] = 10;
        this.week = 0;
        this.season = 0;
        this.gold = 0;
        this.level = 1;
        this.chapterRow = 1;
        this.movePoints = 5;
        this.heroX = 3;
        this.heroY = 3;
        this.battleCount = 0;
        this.buildingStates[0] = 2;
        this.buildingStates[1] = 2;
        this.buildingStates[2] = 2;
        this.lastSlot = 0;
    }

    private void writeBoolean(boolean value) {
        this.writeByte((byte)(value ? 1 : 0));
    }

    /**
     * No bounds check, so the buffer must hold at least the 89 bytes of the layout.
     */
    private void writeByte(byte value) {
        this.buffer[this.bufferPos] = value;
        ++this.bufferPos;
    }

    /**
     * Rewrites the layout from position 0 in load's order, then replaces the store. Bytes past
     * position 89 keep whatever the buffer already held.
     */
    public final void save() {
        this.bufferPos = 0;
        this.writeBoolean(this.soundOn);
        this.writeBoolean(this.loaded);
        this.writeBoolean(this.hasSave);
        this.writeInt(this.stage);
        this.writeInt(this.playerCount);
        this.writeInt(this.turnCount);
        this.writeInt(this.maxMovePoints);
        this.writeInt(this.maxMp);
        this.writeInt(this.money);
        this.writeInt(this.soul);
        this.writeInt(this.week);
        this.writeInt(this.season);
        this.writeInt(this.gold);
        this.writeInt(this.level);
        this.writeInt(this.chapterRow);
        this.writeByte(this.heroX);
        this.writeByte(this.heroY);
        this.writeInt(this.battleCount);
        this.writeInt(this.movePoints);
        this.writeInt(this.recruits[0]);
        this.writeInt(this.recruits[1]);
        this.writeInt(this.recruits[2]);
        this.writeInt(this.soldiers[0]);
        this.writeInt(this.soldiers[1]);
        this.writeInt(this.soldiers[2]);
        this.writeByte(this.buildingStates[0]);
        this.writeByte(this.buildingStates[1]);
        this.writeByte(this.buildingStates[2]);
        this.writeByte(this.lastSlot);
        this.writeStore();
    }

    /**
     * Lowest byte first, matching readInt. For example, 1000 (0x3E8) is written as 0xE8, 0x03, 0,
     * 0.
     */
    private void writeInt(int value) {
        this.writeByte((byte)(value & 255));
        this.writeByte((byte)((value & '\uff00') >> 8));
        this.writeByte((byte)((value & 16711680) >> 16));
        this.writeByte((byte)((value & -16777216) >> 24));
    }

    /**
     * Deletes the store first, so the record is added as record 1 of a fresh store, which is where
     * openSave reads it. A failed delete, as when no store exists yet, is ignored. A failed write
     * only closes the store.
     */
    private void writeStore() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception e) {
            ;
        }

        try {
            this.recordStore = RecordStore.openRecordStore("MET_NURT_RMS", true);
            this.recordStore.addRecord(this.buffer, 0, this.buffer.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            this.closeStore();
        }

    }

    // An open store can't be deleted, so one left open by a failure would keep the old record 1.
    private void closeStore() {
        try {
            // With recordStore null this call throws, and the empty catch absorbs it, so
            // closeStore works after any failure.
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        this.recordStore = null;
    }
}
