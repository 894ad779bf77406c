/*
 * Loads binary animation tables and glyph sprite sheets from application resources into static
 * hashtables, then evaluates keyframe channels of each element against a clock to draw sprite
 * frames, nested sequences and bitmap text through MIDP Graphics. loadSheet fills sheetCache with
 * frame rectangles, and loadTable and loadFrames parse entry records into tablesByName and
 * currentTable. drawSequence walks an entry's elements and calls updateFrame per channel, which
 * reports through the shared interpResult, visible and textResult fields and the lowerBound and
 * upperBound scratch arrays, so each result must be read before the next call. Text helpers
 * measure, wrap and draw strings from glyphSheet using lineHeights, which initLineHeight must fill
 * first. All state is static and shared by every caller.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Maps a sheet name to a Hashtable from variant name to SpriteSheet; loadSheet fills it,
     * getSheet reads it, and removeCache drops a whole name.
     */
    private static Hashtable sheetCache;
    /**
     * Sheet that every text routine takes glyph rectangles and its image from; it must hold a
     * loaded sheet before glyphWidth, initLineHeight or drawTextClipped run, or they throw
     * NullPointerException.
     */
    static SpriteSheet glyphSheet;
    /**
     * Linear congruential state for randomInt, advanced and mixed with the current time on each
     * call.
     */
    private static long randomSeed;
    /**
     * Strings decoded by loadStrings and indexed by getString; null until loadStrings has run.
     */
    private static String[] strings;
    /**
     * Scratch result of findBound for the nearest key at or after the searched time: [0] is the
     * key time, or -1 when none was found, and [1] its value.
     */
    private static int[] upperBound;
    /**
     * Like upperBound, but for the nearest key at or before the searched time.
     */
    private static int[] lowerBound;
    /**
     * Numeric result left by updateFrame for a kind-0 channel, or 0 for an unknown kind;
     * drawSequence reads it right after each call because the next call overwrites it.
     */
    static int interpResult;
    /**
     * Set by updateFrame for a kind-1 channel; drawSequence evaluates channel 2 first and draws
     * the element only while this is true. Kind-0 and kind-2 channels leave it unchanged.
     */
    private static boolean visible;
    /**
     * String chosen by updateFrame for a kind-2 channel; empty when no key matches.
     */
    private static String textResult;
    /**
     * Length of one frame step in the same units as entry timestamps, which readEntries takes from
     * System.currentTimeMillis. It is global: each loadTable of a version other than 1 overwrites
     * it with a byte from the file, so the last such table loaded sets it for all.
     */
    static int unit;
    /**
     * Paths of the tables the current frame file uses, each built as "/" + name + "2"; the 16-bit
     * id of a type-3 element indexes this array.
     */
    private static String[] resourceNames;
    /**
     * Maps a table path to a Hashtable from entry name to Record.
     */
    private static Hashtable tablesByName;
    /**
     * Maps a table path to its Record array in file order, so type-5 elements can refer to a
     * record by its position.
     */
    private static Hashtable arraysByName;
    /**
     * Entries of the frame file read by loadFrames, keyed by name; drawFrame and setTimeline work
     * on this table.
     */
    private static Hashtable currentTable;
    /**
     * Key to image path map read by loadFrames and consulted by loadImage.
     */
    private static Hashtable imageNames;
    /**
     * Image that drawSequence paints behind currentTable entries, shifted by the entry's origin.
     */
    private static Image background;
    /**
     * True when loadFrames loaded the base sheet's image itself, so reset clears that image again.
     */
    private static boolean cacheLoaded;
    /**
     * True when loadFrames also had to read the base sheet's frames, so reset drops the whole
     * sheetCache entry instead of just the image.
     */
    private static boolean fromResource;
    private static String baseName;
    private static String baseVariant;
    /**
     * Version word of the last table read by loadTable; drawSequence passes it as the mode for
     * tablesByName entries.
     */
    static int fileVersion;
    /**
     * Version word of the file read by loadFrames, used as the mode for currentTable entries.
     */
    private static int formatVersion;
    /**
     * Holds two kinds of entries per table path: the path itself maps to the variant string, and
     * path + "GP" maps to the SpriteSheet that table draws from.
     */
    private static Hashtable metaCache;
    /**
     * Sheet used for currentTable entries, resolved by loadFrames from baseName and baseVariant.
     */
    private static SpriteSheet baseSheet;
    /**
     * Extra pixels added after each glyph, indexed by font number.
     */
    private static byte[] spacing;
    /**
     * Fallback character per font: its glyph gives the width of unmapped characters and the line
     * height.
     */
    private static char[] defaultChars;
    /**
     * Optional second clip rectangle, intersected with the area clip in drawImageClipped while
     * clipEnabled is true.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    static boolean clipEnabled;
    /**
     * Per-font line height, set by initLineHeight from the default character's frame height minus
     * 2.
     */
    static byte[] lineHeights;
    /**
     * Lookup for cos: entry i serves angle i, and the other quadrants are folded onto indexes 0 to
     * 90.
     */
    private static int[] cosTable;

    static
    {
        BitmapFont.sheetCache = new Hashtable(10);
        BitmapFont.glyphSheet = null;
        BitmapFont.upperBound = new int[2];
        BitmapFont.lowerBound = new int[2];
        BitmapFont.interpResult = 0;
        BitmapFont.visible = false;
        BitmapFont.textResult = "";
        BitmapFont.unit = 50;
        // Empty rather than null, so reset can loop over it before any frame file is loaded.
        BitmapFont.resourceNames = new String[0];
        BitmapFont.metaCache = new Hashtable(0);
        BitmapFont.spacing = new byte[] { 1, 0, 0, 0 };
        BitmapFont.defaultChars = new char[] { '4', '4', '4', '4' };
        BitmapFont.clipEnabled = false;
        BitmapFont.cosTable = new int[] { 0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644, 658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024 };
    }

    /**
     * Draws the named currentTable entry anchored at the fixed point 64,87, without looping, with
     * formatVersion as mode and the frame remainder kept; returns false once the sequence has
     * reached its last frame.
     */
    static final boolean drawFrame(final Graphics graphics, final String name, final int x, final int y, final long now, final long startTime, final boolean loop) {
        return drawSequence(graphics, BitmapFont.currentTable, null, name, 64, 87, now, startTime, false, BitmapFont.formatVersion, true);
    }

    /**
     * Replaces background with the image mapped to key, but only when that path ends in lower-case
     * ".png"; an unknown key leaves the current background. imageNames must be set by loadFrames
     * first, and a path shorter than four characters makes substring throw.
     */
    static final void loadImage(final String key) {
        String path;
        if ((path = (String)BitmapFont.imageNames.get(key)) != null) {
            final String extension = path.substring(path.length() - 4, path.length());
            if (extension.equals(".png")) {
                // Drops the old image reference before loading, so the old and new image need not
                // both be held during the load.
                BitmapFont.background = null;
                BitmapFont.background = loadImageFile(path);
            }
        }
    }

    /**
     * Searches the elements of a tablesByName entry for the one whose primary name equals
     * frameName and returns that element's byte offset within the record data, not its position in
     * indexes; -1 when the table, entry or name is missing.
     */
    public static final int findFrameIndex(final String tableName, final String entryName, final String frameName, final boolean flag) {
        short index = -1;
        final Record entry;
        if ((entry = getEntry(tableName, entryName, false)) != null) {
            for (int i = 0; i < entry.indexes.length; ++i) {
                if (frameName.equals(readString(entry.data, entry.indexes[i], true))) {
                    return entry.indexes[i];
                }
            }
        }
        return index;
    }

    /**
     * Reads a length-prefixed name from an element. Relative to offset + 1, byte 5 holds the
     * primary name's offset and byte 6 the secondary one's; at that position one byte gives the
     * length, followed by the bytes, decoded with the platform default charset. Example:
     * data[offset + 6] = 12 puts the primary length byte at offset + 13.
     */
    private static String readString(final byte[] data, final int offset, final boolean primary) {
        final int start = offset + 1 + data[offset + 1 + (primary ? 5 : 6)];
        final byte[] bytes = new byte[data[start]];
        System.arraycopy(data, start + 1, bytes, 0, bytes.length);
        return new String(bytes);
    }

    /**
     * Draws entry entryName of the table loaded from path tableName, with that table's sheet and
     * fileVersion as mode; returns false once a non-looping sequence has reached its end.
     */
    static final boolean drawTimed(final Graphics graphics, final String entryName, final String tableName, final int x, final int y, final long now, final long startTime, final boolean loop) {
        return drawSequence(graphics, BitmapFont.tablesByName, tableName, entryName, x, y, now, startTime, loop, BitmapFont.fileVersion, false);
    }

    /**
     * Looks up a record either in currentTable, when current is true and tableName is ignored, or
     * in the named table of tablesByName; null when the table or entry does not exist.
     */
    static final Record getEntry(final String tableName, final String entryName, final boolean current) {
        Record record = null;
        Hashtable table;
        if (current) {
            table = BitmapFont.currentTable;
        }
        else {
            table = (Hashtable)BitmapFont.tablesByName.get(tableName);
        }
        if (table != null) {
            record = (Record)table.get(entryName);
        }
        return record;
    }

    /**
     * Returns the start of channel slot's key block, relative to offset + 1. Byte 4 after offset +
     * 1 locates a table of big-endian 16-bit offsets, one per channel, and the byte at offset
     * itself is added to the entry read. Example: slot 2 reads the third entry, at base +
     * data[base + 4] + 4.
     */
    private static int readValue(final byte[] data, final int offset, final int slot) {
        final int base = offset + 1;
        return readInt16(data, base + data[base + 4] + (slot << 1)) + data[offset];
    }

    /**
     * Draws one entry at time now and returns false only when a non-looping entry has run past its
     * length. mode is a file version: 1 means 32-bit keys holding times with entry.kind as step,
     * 31 means 32-bit keys with unit as step, and any other value means one-byte keys holding
     * frame numbers with unit as step. The cursor element supplies the origin, every other element
     * is placed relative to it, and type-3 elements recurse into another table.
     */
    private static final boolean drawSequence(final Graphics graphics, Hashtable hashtable, final String tableName, final String entryName, final int x, final int y, final long now, final long startTime, final boolean loop, final int mode, final boolean useRemainder) {
        boolean stillRunning = true;
        final boolean named = hashtable == BitmapFont.tablesByName;
        Record[] linked = null;
        SpriteSheet sheet;
        // For a table loaded by loadTable, the entry map, its Record array for type-5 links and
        // its sheet are all looked up by the path.
        if (named) {
            hashtable = (Hashtable)hashtable.get(tableName);
            linked = (Record[])BitmapFont.arraysByName.get(tableName);
            sheet = (SpriteSheet)BitmapFont.metaCache.get(new StringBuffer().append(tableName).append("GP").toString());
        }
        else {
            sheet = BitmapFont.baseSheet;
        }
        // A missing entry name makes the next line throw NullPointerException.
        final Record entry = (Record)hashtable.get(entryName);
        long start = entry.timestamp;
        // A positive startTime overrides the entry's own timestamp, which setElapsed and
        // readEntries set.
        if (startTime > 0L) {
            start = startTime;
        }
        final int elapsed = (int)(now - start);
        int length = entry.count;
        int step;
        int remainder;
        int frame;
        switch (mode) {
            case 1: {
                // Mode 1 keeps time units: frame is elapsed rounded down to a multiple of
                // entry.kind. Example: kind 100 and elapsed 1234 give remainder 34 and frame 1200.
                // A kind of 0 would throw ArithmeticException here.
                step = entry.kind;
                remainder = elapsed % step;
                frame = elapsed - remainder;
                break;
            }
            default: {
                // Other modes count whole steps of unit. Example: unit 50 and elapsed 1234 give
                // frame 24 and remainder 34.
                step = BitmapFont.unit;
                remainder = elapsed % step;
                frame = elapsed / step;
                break;
            }
        }
        if (!useRemainder) {
            remainder = 0;
        }
        boolean wrapped = false;
        switch (mode) {
            case 31: {
                // Mode 31 compares frame against the count divided by step. Example: count 1000
                // and unit 50 give a length of 20.
                length /= step;
                break;
            }
            default: {
                break;
            }
        }
        // Past the end, a looping entry wraps and a non-looping one holds its last frame. Example
        // in byte mode: length 20 and frame 24 wrap to 24 % 21 = 3, or clamp to 20 and make the
        // method return false. In mode 1, length 1000, step 100 and frame 1200 wrap to 1200 % 1100
        // = 100.
        if (frame > length) {
            if (loop) {
                switch (mode) {
                    case 1:
                    case 31: {
                        frame %= length + step;
                        break;
                    }
                    default: {
                        frame %= length + 1;
                        break;
                    }
                }
                // wrapped makes every element's key cursors reset below, so key searches start
                // again from the first key.
                wrapped = true;
            }
            else {
                frame = length;
                stillRunning = false;
            }
        }
        int originX = 0;
        int originY = 0;
        // A negative cursor means no origin element, so the origin stays 0,0 and elements are
        // placed relative to x,y directly.
        if (entry.cursor >= 0) {
            final short cursorOffset = entry.indexes[entry.cursor];
            if (wrapped) {
                // Clears the cursor element's key cursors for channels 0 and 1 after a wrap.
                entry.data[cursorOffset + 1 + 7] = 0;
                entry.data[cursorOffset + 1 + 7 + 1] = 0;
            }
            // Channels 0 and 1 of the cursor element give the origin, each read from interpResult
            // right after its call because the next call overwrites it.
            updateFrame(entry.data, entry.data, cursorOffset, cursorOffset, 0, frame, remainder, mode);
            originX = BitmapFont.interpResult;
            updateFrame(entry.data, entry.data, cursorOffset, cursorOffset, 1, frame, remainder, mode);
            originY = BitmapFont.interpResult;
        }
        // For named draws hashtable was replaced by the sub-table, so the background is only
        // painted for currentTable entries.
        if (hashtable == BitmapFont.currentTable && BitmapFont.background != null) {
            graphics.drawImage(BitmapFont.background, x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < entry.indexes.length; ++i) {
            final byte[] data = entry.data;
            byte[] source = data;
            final short offset = entry.indexes[i];
            short sourceOffset = offset;
            final byte type = data[offset + 1];
            switch (type) {
                // Types 2 and 4 are neither evaluated nor drawn here.
                case 2:
                case 4: {
                    break;
                }
                // The byte at reference is read unsigned as the record's position in the Record
                // array, so -56 stands for 200, and the next byte picks the element within that
                // record. There is no break: the default branch evaluates the linked element's
                // keys while keeping cursors in this element's own bytes.
                case 5: {
                    // the element refers to a record of the linked table
                    final int reference = offset + 1 + data[offset];
                    int linkedIndex;
                    if ((linkedIndex = data[reference]) < 0) {
                        linkedIndex += 256;
                    }
                    source = linked[linkedIndex].data;
                    final byte linkedSlot = data[reference + 1];
                    sourceOffset = linked[linkedIndex].indexes[linkedSlot];
                }
                default: {
                    // Byte 3 after offset + 1 holds how many cursor bytes the element has; they
                    // start at offset + 8.
                    final byte stateCount = data[offset + 1 + 3];
                    if (wrapped) {
                        for (int j = 0; j < stateCount; ++j) {
                            data[offset + 1 + 7 + j] = 0;
                        }
                    }
                    // Channel 2 runs first; when its key block is kind 1 it sets visible, which
                    // decides whether channels 0 and 1 are evaluated and the element drawn.
                    updateFrame(source, data, sourceOffset, offset, 2, frame, remainder, mode);
                    if (BitmapFont.visible) {
                        updateFrame(source, data, sourceOffset, offset, 0, frame, remainder, mode);
                        final int partX = BitmapFont.interpResult;
                        updateFrame(source, data, sourceOffset, offset, 1, frame, remainder, mode);
                        final int partY = BitmapFont.interpResult;
                        // The element's position is its own channel values added to the anchor
                        // shifted back by the origin.
                        final int drawX = partX + (x - originX);
                        final int drawY = partY + (y - originY);
                        // The 16-bit id is a glyph frame index for types 1 and 5 and an index into
                        // resourceNames for type 3.
                        final short id = readInt16(data, offset + 1 + 1);
                        switch (type) {
                            case 1:
                            case 5: {
                                // Draws from the table's sheet clipped to the fixed 128 by 160
                                // area; the frame index must exist in sheet.frames.
                                drawGlyph(graphics, sheet, id, drawX, drawY);
                                break;
                            }
                            case 3: {
                                final String subTable = BitmapFont.resourceNames[id];
                                // time is the element's local time in time units: in mode 1 frame
                                // already is a time, elsewhere it counts steps.
                                int time = frame;
                                if (mode != 1) {
                                    time = frame * step;
                                }
                                // When the source element's channel-2 key block has keys, the
                                // first key's time is taken as a start delay and subtracted.
                                // Example in byte mode with unit 50: frame 10 and a first key time
                                // of 4 give time 500 - 200 = 300.
                                final int delayPos = sourceOffset + 1 + readValue(source, sourceOffset, 2);
                                if (source[delayPos + 2] > 0) {
                                    final boolean byteKeys = mode != 1 && mode != 31;
                                    final int valuePos = delayPos + 3;
                                    int delay = byteKeys ? source[valuePos] : readInt32(source, valuePos);
                                    if (mode != 1) {
                                        delay *= step;
                                    }
                                    time -= delay;
                                }
                                // Recurses into the entry named by the secondary name in that
                                // table, always looping, with fileVersion as mode and remainder
                                // dropped; its return value is ignored. It gets start + time as
                                // now, so unless startTime overrides it, its elapsed time counts
                                // from its own timestamp, which setTimeline aligns with this
                                // entry's.
                                drawSequence(graphics, BitmapFont.tablesByName, subTable, readString(data, offset, false), drawX, drawY, start + time, startTime, true, BitmapFont.fileVersion, false);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return stillRunning;
    }

    /**
     * Evaluates one channel of an element at frame: keys come from data at sourceOffset, while the
     * cached key position lives in state at stateOffset + 8 + channel, so a type-5 element reuses
     * another record's keys with its own cursor. The key block holds a kind byte, a byte not read
     * here, a key count, then time and value pairs of one byte each in byte mode or four
     * big-endian bytes each in modes 1 and 31. Results go to interpResult, visible or textResult
     * according to the kind.
     */
    static final void updateFrame(final byte[] data, final byte[] state, final int sourceOffset, final int stateOffset, final int channel, final int frame, final int remainder, final int mode) {
        final int keyStart = sourceOffset + 1 + readValue(data, sourceOffset, channel);
        final int stateIndex = stateOffset + 1 + 7 + channel;
        int key;
        // The cursor byte is read unsigned, so it can point at keys up to 255.
        if ((key = state[stateIndex]) < 0) {
            key += 256;
        }
        final boolean byteKeys = mode != 1 && mode != 31;
        int first;
        int end;
        if (byteKeys) {
            first = keyStart + 3;
            end = first + (data[keyStart + 2] << 1);
            final int pos = first + (key << 1);
            // pos is computed once, so when the cached key's time is already past frame the cursor
            // falls all the way back to key 0 rather than one key at a time.
            for (; pos != data.length && data[pos] > frame && key > 0; --key) {}
            // Then the cursor moves forward over each key whose time is at most frame and is
            // stored back, ending on the last key at or before frame so later calls start there.
            // Example: key times 0, 4 and 9 with frame 6 leave the cursor on key 1.
            for (int next = first + (key + 1 << 1); next < end && data[next] <= frame; next += 2) {
                key = (next - first) / 2;
                state[stateIndex] = (byte)key;
            }
        }
        else {
            first = keyStart + 3;
            // Eight bytes per key: a 32-bit time followed by a 32-bit value.
            end = first + (data[keyStart + 2] << 1 << 2);
            final int pos = first + (key << 1 << 2);
            for (; pos != data.length && readInt32(data, pos) > frame && key > 0; --key) {}
            for (int next = first + (key + 1 << 1 << 2); next < end && readInt32(data, next) <= frame; next += 8) {
                key = (next - first) / 8;
                state[stateIndex] = (byte)key;
            }
        }
        switch (data[keyStart]) {
            case 0: {
                // Kind 0 is numeric: a key exactly at frame gives its value directly.
                if ((byteKeys && data[first + (key << 1)] == frame) || (!byteKeys && readInt32(data, first + (key << 1 << 2)) == frame)) {
                    if (byteKeys) {
                        BitmapFont.interpResult = data[first + (key << 1) + 1];
                    }
                    else {
                        BitmapFont.interpResult = readInt32(data, first + (key << 1 << 2) + 4);
                    }
                    break;
                }
                // Otherwise the nearest keys on both sides are searched, starting from the cursor.
                findBound(data, first, end, frame, key, true, mode);
                findBound(data, first, end, frame, key, false, mode);
                if (BitmapFont.lowerBound[0] >= 0 && BitmapFont.upperBound[0] >= 0) {
                    // Both bounds fall on the same key time, so no interpolation is needed.
                    if (BitmapFont.lowerBound[0] == BitmapFont.upperBound[0]) {
                        BitmapFont.interpResult = BitmapFont.upperBound[1];
                    }
                    else {
                        // linear interpolation between the two keys, in thousandths
                        final int lowerTime = BitmapFont.lowerBound[0] * 50;
                        final int upperTime = BitmapFont.upperBound[0] * 50;
                        // Example: lower key (2, 10), upper key (6, 30) and frame 3 give lowerTime
                        // 100, upperTime 300, factor 250, delta 5000 and a result of (10000 + 5000
                        // + 500) / 1000 = 15; the +500 rounds to nearest. The factor 50 cancels
                        // out in the ratio.
                        final long factor = ((frame * 50 - lowerTime) * 1000) / (upperTime - lowerTime);
                        final long delta = (BitmapFont.upperBound[1] - BitmapFont.lowerBound[1]) * factor;
                        BitmapFont.interpResult = (int)((BitmapFont.lowerBound[1] * 1000 + delta + 500L) / 1000L);
                    }
                    break;
                }
                // Before the first key the first key's value holds, after the last key the last
                // key's value holds, and with no keys at all the result is 0.
                if (BitmapFont.lowerBound[0] < 0 && BitmapFont.upperBound[0] >= 0) {
                    BitmapFont.interpResult = BitmapFont.upperBound[1];
                    break;
                }
                if (BitmapFont.lowerBound[0] >= 0 && BitmapFont.upperBound[0] < 0) {
                    BitmapFont.interpResult = BitmapFont.lowerBound[1];
                    break;
                }
                BitmapFont.interpResult = 0;
                break;
            }
            case 1: {
                // Kind 1 is a switch: visible follows the value of the last key at or before frame
                // and is false before the first key.
                findBound(data, first, end, frame, key, false, mode);
                if (BitmapFont.lowerBound[0] >= 0) {
                    BitmapFont.visible = BitmapFont.lowerBound[1] != 0;
                    break;
                }
                BitmapFont.visible = false;
                break;
            }
            case 2: {
                // Kind 2 is textual: a string whose id matches the frame is used directly;
                // otherwise the string of the last key at or before the one before the cursor is
                // used, and if there is none, the empty string. A cursor of 0 passes -1, which
                // finds nothing.
                if ((BitmapFont.textResult = findString(data, keyStart, frame, byteKeys, mode)) != null) {
                    break;
                }
                findBound(data, first, end, frame, key - 1, false, mode);
                // findString divides by unit in mode 1, so the key time is multiplied back first;
                // a -1 from findBound becomes -unit and still fails the test below.
                if (mode == 1) {
                    BitmapFont.lowerBound[0] *= BitmapFont.unit;
                }
                if (BitmapFont.lowerBound[0] >= 0) {
                    BitmapFont.textResult = findString(data, keyStart, BitmapFont.lowerBound[0], byteKeys, mode);
                    break;
                }
                BitmapFont.textResult = "";
                break;
            }
            default: {
                BitmapFont.interpResult = 0;
                break;
            }
        }
    }

    /**
     * Returns percent percent of value rounded half up. Example: 37 and 50 give (185000 + 5000) /
     * 10000 = 19; for negative values the long division truncates toward zero, so -37 and 50 give
     * -18. The product value * percent * 100 is formed in int before being widened, so it must fit
     * in int.
     */
    static final int scaleRound(final int value, final int percent) {
        return (int)((value * percent * 100 + 5000L) / 10000L);
    }

    /**
     * Returns value as a rounded percentage of total, working in thousandths of a percent first.
     * Example: 3 of 8 gives 300000 / 8 = 37500, then (37500 + 500) / 1000 = 38. A total of 0
     * throws ArithmeticException, and value * 100000 must fit in int.
     */
    public static final int scaleDown(final int value, final int total) {
        return (int)((value * 100 * 1000 / total + 500L) / 1000L);
    }

    /**
     * Scans the keys between first and end from key number start: forward for the first key whose
     * time is at least time when upper is true, backward for the last key whose time is at most
     * time otherwise. Byte-mode times are read unsigned, 32-bit ones signed. The result goes to
     * upperBound or lowerBound, whose [0] stays -1 when nothing matches.
     */
    private static void findBound(final byte[] data, final int first, final int end, final int time, final int start, final boolean upper, final int mode) {
        int found = -1;
        if (upper) {
            BitmapFont.upperBound[0] = -1;
            switch (mode) {
                case 1:
                case 31: {
                    for (int i = first + (start << 1 << 2); i < end; i += 8) {
                        if (readInt32(data, i) >= time) {
                            found = i;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    for (int i = first + (start << 1); i < end; i += 2) {
                        int keyTime;
                        if ((keyTime = data[i]) < 0) {
                            keyTime += 256;
                        }
                        if (keyTime >= time) {
                            found = i;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            BitmapFont.lowerBound[0] = -1;
            switch (mode) {
                case 1:
                case 31: {
                    // The range check stops the backward scan at the first key and also makes a
                    // negative start, or one at or past end, find nothing.
                    for (int i = first + (start << 1 << 2); i >= first && i < end; i -= 8) {
                        if (readInt32(data, i) <= time) {
                            found = i;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    for (int i = first + (start << 1); i >= first && i < end; i -= 2) {
                        int keyTime;
                        if ((keyTime = data[i]) < 0) {
                            keyTime += 256;
                        }
                        if (keyTime <= time) {
                            found = i;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        if (found == -1) {
            return;
        }
        switch (mode) {
            case 1:
            case 31: {
                if (upper) {
                    BitmapFont.upperBound[0] = readInt32(data, found);
                    BitmapFont.upperBound[1] = readInt32(data, found + 4);
                    break;
                }
                BitmapFont.lowerBound[0] = readInt32(data, found);
                BitmapFont.lowerBound[1] = readInt32(data, found + 4);
                break;
            }
            default: {
                int keyTime;
                if ((keyTime = data[found]) < 0) {
                    keyTime += 256;
                }
                if (upper) {
                    BitmapFont.upperBound[0] = keyTime;
                    BitmapFont.upperBound[1] = data[found + 1];
                    break;
                }
                BitmapFont.lowerBound[0] = keyTime;
                BitmapFont.lowerBound[1] = data[found + 1];
                break;
            }
        }
    }

    /**
     * Restarts entry entryName of the table loaded from tableName at timestamp.
     */
    static final void setElapsed(final String entryName, final String tableName, final long timestamp) {
        setElapsedIn(entryName, tableName, timestamp, BitmapFont.tablesByName);
    }

    /**
     * Sets the entry's timestamp and zeroes every cursor byte of every element, so the next
     * updateFrame searches each channel from key 0. Only the tablesByName map itself is resolved
     * through tableName; any other map, such as a sub-table being filled by readEntries, is used
     * as given. A missing table or entry throws NullPointerException.
     */
    private static final void setElapsedIn(final String entryName, final String tableName, final long timestamp, final Hashtable hashtable) {
        Hashtable table;
        if (hashtable == BitmapFont.tablesByName) {
            table = (Hashtable)BitmapFont.tablesByName.get(tableName);
        }
        else {
            table = hashtable;
        }
        final Record record;
        (record = (Record)table.get(entryName)).timestamp = timestamp;
        for (int i = 0; i < record.indexes.length; ++i) {
            final int base = record.indexes[i] + 1;
            final byte stateCount = record.data[base + 3];
            final int stateStart = base + 7;
            for (int j = 0; j < stateCount; ++j) {
                record.data[stateStart + j] = 0;
            }
        }
    }

    /**
     * Looks up the string whose 32-bit id equals time, or time / unit in mode 1, in the list that
     * follows a channel's keys: an unsigned count byte, then per string a 32-bit id, a length byte
     * and the bytes. Returns null when no id matches.
     */
    private static final String findString(final byte[] data, final int keyStart, final int time, final boolean byteKeys, final int mode) {
        int key = time;
        if (mode == 1) {
            key /= BitmapFont.unit;
        }
        String result = null;
        // The list starts after the keys, two bytes per key in byte mode and eight otherwise.
        // Example: three byte-mode keys put the count byte at keyStart + 3 + 6.
        int keysSize = data[keyStart + 2] << 1;
        if (!byteKeys) {
            keysSize <<= 2;
        }
        int pos = keyStart + 3 + keysSize;
        int count;
        if ((count = data[pos++]) < 0) {
            count += 256;
        }
        for (int i = 0; i < count; ++i) {
            final int id = readInt32(data, pos);
            pos += 4;
            final byte length = data[pos++];
            if (id == key) {
                final byte[] bytes = new byte[length];
                System.arraycopy(data, pos, bytes, 0, length);
                result = new String(bytes);
                break;
            }
            pos += length;
        }
        return result;
    }

    /**
     * Restarts a currentTable entry and, for each of its type-3 elements, the entry it draws from
     * its resourceNames table, all at the same timestamp, so nested sequences drawn by
     * drawSequence share this entry's clock. Only entries referenced directly are restarted.
     */
    static final void setTimeline(final String entryName, final long timestamp) {
        setElapsedIn(entryName, null, timestamp, BitmapFont.currentTable);
        final Record record = (Record)BitmapFont.currentTable.get(entryName);
        for (int i = 0; i < record.indexes.length; ++i) {
            final short offset = record.indexes[i];
            final int typeIndex = offset + 1;
            switch (record.data[typeIndex]) {
                case 3: {
                    final String tableName = BitmapFont.resourceNames[readInt16(record.data, typeIndex + 1)];
                    setElapsed(readString(record.data, offset, false), tableName, timestamp);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Forgets a loaded table and the sheet stored for it under its path + "GP" key.
     */
    static final void removeEntry(final String name) {
        BitmapFont.tablesByName.remove(name);
        BitmapFont.metaCache.remove(new StringBuffer().append(name).append("GP").toString());
    }

    /**
     * Drops the frame file state: current entries, image map, background, every table it
     * referenced, and its hold on the base sheet.
     */
    static final void reset() {
        BitmapFont.currentTable = null;
        BitmapFont.imageNames = null;
        BitmapFont.background = null;
        for (int i = 0; i < BitmapFont.resourceNames.length; ++i) {
            removeEntry(BitmapFont.resourceNames[i]);
        }
        BitmapFont.resourceNames = new String[0];
        BitmapFont.baseSheet = null;
        // If loadFrames read the sheet's frames itself, the whole sheet name is removed from
        // sheetCache; if it only loaded the image for an already cached sheet, just that image is
        // cleared and the frames stay cached.
        if (BitmapFont.baseName != null) {
            if (BitmapFont.fromResource) {
                removeCache(BitmapFont.baseName);
            }
            else {
                if (BitmapFont.cacheLoaded) {
                    clearSheetImage(BitmapFont.baseName, BitmapFont.baseVariant);
                }
            }
        }
        BitmapFont.baseVariant = null;
        BitmapFont.baseName = null;
    }

    /**
     * Reads a table file into tablesByName under path: a version word, for versions other than 1
     * an unsigned byte that replaces unit, the sheet name and variant, then the entries. The sheet
     * is fetched from sheetCache, so loadSheet must have run for it already, or null is stored. A
     * missing resource does nothing; an IOException becomes IllegalStateException.
     */
    static final void loadTable(final String path) {
        try {
            final DataInputStream in;
            if ((in = openResource(path)) != null) {
                if ((BitmapFont.fileVersion = readVersion(in)) != 1) {
                    if ((BitmapFont.unit = in.readByte()) < 0) {
                        BitmapFont.unit += 256;
                    }
                }
                final String sheetName = readUtf(in);
                final String variant = readUtf(in);
                if (BitmapFont.metaCache == null) {
                    BitmapFont.metaCache = new Hashtable();
                }
                if (BitmapFont.tablesByName == null) {
                    BitmapFont.tablesByName = new Hashtable(10);
                    BitmapFont.arraysByName = new Hashtable(10);
                }
                readEntries(in, BitmapFont.tablesByName, path);
                // The variant goes under the bare path and the sheet under path + "GP", which
                // drawSequence and removeEntry look up.
                BitmapFont.metaCache.put(path, variant);
                final SpriteSheet sheet = getSheet(sheetName, variant);
                BitmapFont.metaCache.put(new StringBuffer().append(path).append("GP").toString(), sheet);
                in.close();
            }
        }
        catch (IOException ex) {
            throw new IllegalStateException();
        }
    }

    /**
     * Opens a class-path resource as a DataInputStream, adding a leading '/' so the name resolves
     * from the root. Returns null when the resource is absent or on any exception, including the
     * StringIndexOutOfBoundsException of an empty path.
     */
    private static DataInputStream openResource(String path) {
        try {
            if (path.charAt(0) != '/') {
                path = new StringBuffer().append('/').append(path).toString();
            }
            final InputStream resourceAsStream;
            if ((resourceAsStream = new Object().getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            return new DataInputStream(resourceAsStream);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads a frame file after reset clears the previous one. Version 1 files carry an image map
     * and one table name; other versions name a base sheet and variant, an image map, and a byte
     * count of table names. Each table name becomes "/" + name + "2" and is loaded, then the
     * file's own entries fill a new currentTable. An IOException is swallowed and leaves whatever
     * was read so far.
     */
    static final void loadFrames(final String path) {
        BitmapFont.reset();
        try {
            final DataInputStream in;
            if ((in = openResource(path)) != null) {
                if ((BitmapFont.formatVersion = readVersion(in)) == 1) {
                    BitmapFont.imageNames = readMap(in, new String());
                    BitmapFont.resourceNames = new String[1];
                    BitmapFont.resourceNames[0] = new StringBuffer().append("/").append(readUtf(in)).append("2").toString();
                    loadTable(BitmapFont.resourceNames[0]);
                }
                else {
                    BitmapFont.baseName = readUtf(in);
                    BitmapFont.baseVariant = readUtf(in);
                    BitmapFont.imageNames = readMap(in, new String());
                    // When the base sheet is not cached, its frames come from the resource named
                    // baseName and its image from the file named baseVariant; fromResource and
                    // cacheLoaded then tell reset to drop the whole cache entry.
                    if ((BitmapFont.baseSheet = getSheet(BitmapFont.baseName, BitmapFont.baseVariant)) == null) {
                        BitmapFont.fromResource = true;
                        loadSheet(BitmapFont.baseName);
                        BitmapFont.cacheLoaded = true;
                        setSheetImage(BitmapFont.baseName, BitmapFont.baseVariant, loadImageFile(BitmapFont.baseVariant));
                        BitmapFont.baseSheet = getSheet(BitmapFont.baseName, BitmapFont.baseVariant);
                    }
                    else {
                        BitmapFont.fromResource = false;
                        // A cached sheet without an image gets it loaded again, and cacheLoaded
                        // records that reset must clear it; a sheet that already has an image is
                        // left as it is.
                        if (BitmapFont.baseSheet.image == null) {
                            BitmapFont.cacheLoaded = true;
                            setSheetImage(BitmapFont.baseName, BitmapFont.baseVariant, loadImageFile(BitmapFont.baseVariant));
                        }
                        else {
                            BitmapFont.cacheLoaded = false;
                        }
                    }
                    final byte count = in.readByte();
                    BitmapFont.resourceNames = new String[count];
                    for (byte i = 0; i < count; ++i) {
                        BitmapFont.resourceNames[i] = new StringBuffer().append("/").append(readUtf(in)).append("2").toString();
                        // Skips tables already present in tablesByName, so shared tables keep
                        // their entries and timestamps.
                        if (BitmapFont.tablesByName == null || BitmapFont.tablesByName.get(BitmapFont.resourceNames[i]) == null) {
                            loadTable(BitmapFont.resourceNames[i]);
                        }
                    }
                }
                BitmapFont.currentTable = new Hashtable(5);
                readEntries(in, BitmapFont.currentTable, null);
                in.close();
            }
        }
        catch (IOException ex) {}
    }

    /**
     * Reads a list of records into hashtable, replacing its previous contents. The framing is
     * little-endian: a 32-bit record count, then per record a name, a kind byte, a 16-bit count, a
     * 32-bit element count with that many 16-bit offsets, a 32-bit data length with the raw data,
     * and a 16-bit cursor index; values inside the data are big-endian. For tablesByName the
     * records go into that path's sub-table, created if needed, and their array is kept in
     * arraysByName.
     */
    private static final void readEntries(final DataInputStream in, Hashtable hashtable, final String tableName) throws IOException {
        final boolean named = hashtable == BitmapFont.tablesByName;
        if (named) {
            if ((hashtable = (Hashtable)BitmapFont.tablesByName.get(tableName)) == null) {
                hashtable = new Hashtable(10);
                BitmapFont.tablesByName.put(tableName, hashtable);
            }
            // The old array is removed here and the new one stored only after every record was
            // read, so a failed read leaves no array for this path.
            BitmapFont.arraysByName.remove(tableName);
        }
        hashtable.clear();
        final Record[] array = new Record[readIntLE(in)];
        for (int i = 0; i < array.length; ++i) {
            final Record record;
            array[i] = (record = new Record());
            final String name = readUtf(in);
            record.kind = in.readByte();
            record.count = readShortLE(in);
            record.indexes = new short[readIntLE(in)];
            int j = 0;
            while (j < record.indexes.length) {
                record.indexes[j] = readShortLE(in);
                ++j;
            }
            record.data = new byte[readIntLE(in)];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the data array is full.
            while (read != record.data.length) {
                read += in.read(record.data, read, record.data.length - read);
            }
            record.cursor = readShortLE(in);
            hashtable.put(name, record);
            // hashtable here is the sub-table, not tablesByName itself, so setElapsedIn uses it
            // directly; this stamps the record with the load time and zeroes its cursors.
            setElapsedIn(name, tableName, System.currentTimeMillis(), hashtable);
        }
        if (named) {
            BitmapFont.arraysByName.put(tableName, array);
        }
    }

    /**
     * Reads a little-endian count, then that many key and string value pairs; the runtime type of
     * keyType picks whether keys are read as little-endian ints or as strings. Any other type
     * leaves the key null, which Hashtable.put rejects with NullPointerException.
     */
    private static final Hashtable readMap(final DataInputStream in, final Object keyType) throws IOException {
        final int count = readIntLE(in);
        final Hashtable hashtable = new Hashtable(count);
        for (int i = 0; i < count; ++i) {
            Object key = null;
            if (keyType instanceof Integer) {
                key = new Integer(readIntLE(in));
            }
            else if (keyType instanceof String) {
                key = readUtf(in);
            }
            hashtable.put(key, readUtf(in));
        }
        return hashtable;
    }

    /**
     * Sets a global clip rectangle that drawImageClipped intersects with every glyph's area until
     * clearClip.
     */
    public static final void setClip(final int clipX, final int clipY, final int clipW, final int clipH) {
        BitmapFont.clipX = clipX;
        BitmapFont.clipY = clipY;
        BitmapFont.clipW = clipW;
        BitmapFont.clipH = clipH;
        BitmapFont.clipEnabled = true;
    }

    /**
     * Returns a new Bounds copy of the global clip; throws IllegalStateException when no clip is
     * set, so callers test clipEnabled first.
     */
    public static final Bounds getClip() {
        if (BitmapFont.clipEnabled) {
            return new Bounds(BitmapFont.clipX, BitmapFont.clipY, BitmapFont.clipW, BitmapFont.clipH);
        }
        throw new IllegalStateException();
    }

    public static final void clearClip() {
        BitmapFont.clipEnabled = false;
    }

    /**
     * Reads a little-endian char count, then one byte per char. Example: byte 192 becomes 192 +
     * 848 = 1040. Bytes 168, 184 and 185 are remapped one by one, every other byte keeps its value
     * as the char, and the -1 of end of stream is stored as char 65535.
     */
    private static String readUtf(final DataInputStream in) throws IOException {
        final char[] array = new char[readIntLE(in)];
        for (int i = 0; i != array.length; ++i) {
            int read;
            // single-byte Cyrillic code page mapped to Unicode
            if ((read = in.read()) >= 192 && read <= 255) {
                read += 848;
            }
            else {
                switch (read) {
                    case 168: {
                        read = 1045;
                        break;
                    }
                    case 184: {
                        read = 1077;
                        break;
                    }
                    case 185: {
                        read = 8470;
                        break;
                    }
                }
            }
            array[i] = (char)read;
        }
        return new String(array);
    }

    /**
     * DataInputStream reads big-endian, so the four bytes are reversed. Example: bytes 05 00 00 00
     * read as 0x05000000 and become 5.
     */
    private static int readIntLE(final DataInputStream in) throws IOException {
        final int value = in.readInt();
        return (value & 0xFF) << 24 | (value >> 8 & 0xFF) << 16 | (value >> 16 & 0xFF) << 8 | value >>> 24;
    }

    /**
     * Swaps the bytes of a big-endian read, keeping the sign: bytes 34 12 give 0x1234, and bytes
     * FF FF give -1.
     */
    private static short readShortLE(final DataInputStream in) throws IOException {
        final short value = in.readShort();
        return (short)((value & 0xFF) << 8 | value >> 8 & 0xFF);
    }

    /**
     * Returns a value from 0 to bound - 1, or 0 when bound is not positive. The seed takes a
     * linear congruential step after the current time is added, and bits from 16 up are used; the
     * remainder lies strictly between -bound and bound, so Math.abs brings it into range.
     */
    static final int randomInt(final int bound) {
        if (bound <= 0) {
            return 0;
        }
        BitmapFont.randomSeed = (BitmapFont.randomSeed + System.currentTimeMillis()) * 214013L + 2531011L;
        return Math.abs((int)((BitmapFont.randomSeed >> 16) % bound));
    }

    /**
     * Decodes a string table: a big-endian 16-bit count, then per string a 16-bit byte length and
     * that many bytes. A byte with its top bit set is joined with the next byte, keeping six bits
     * of each. Example: 0xD0 0x90 give 0x400 | 0x10 = 1040. A missing or unreadable resource
     * yields an empty array, and readUShort then throws ArrayIndexOutOfBoundsException.
     */
    static final void loadStrings(final String path) {
        final byte[] bytes = readBytes(path);
        int pos = 0;
        final int count = readUShort(bytes, 0);
        pos += 2;
        BitmapFont.strings = new String[count];
        for (int i = 0; i < count; ++i) {
            final int length = readUShort(bytes, pos);
            pos += 2;
            final StringBuffer sb = new StringBuffer();
            for (int j = 0; j < length; ++j) {
                int ch;
                // j also advances over the second byte, so pos + length still lands on the next
                // string.
                if (((ch = bytes[pos + j]) & 0x80) != 0x0 && ++j < length) {
                    ch = ((ch << 6 & 0xFC0) | (bytes[pos + j] & 0x3F));
                }
                sb.append((char)ch);
            }
            BitmapFont.strings[i] = sb.toString();
            pos += length;
        }
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 01 02 give 258.
     */
    private static int readUShort(final byte[] array, final int offset) {
        return (array[offset + 1] & 0xFF) + ((array[offset] & 0xFF) << 8);
    }

    /**
     * Requires loadStrings first and an index below the decoded count.
     */
    static final String getString(final int index) {
        return BitmapFont.strings[index];
    }

    /**
     * Reads a whole resource into memory in 512-byte chunks. Returns an empty array when the
     * resource is missing or a read fails, and the finally block closes any stream it opened.
     */
    static byte[] readBytes(final String path) {
        final InputStream resource = openResource(path);
        byte[] array = new byte[0];
        if (resource != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[512];
            try {
                int read;
                do {
                    if ((read = resource.read(buffer)) > -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                } while (read > -1);
                array = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {}
            finally {
                try {
                    resource.close();
                }
                catch (Exception ex) {}
            }
        }
        return array;
    }

    /**
     * Reads a little-endian version word. Values of 1 or at least 30 are returned as they are;
     * anything else counts as version 1 and the stream is reset, so later reads start from the
     * stream's reset position instead of after those four bytes.
     */
    private static int readVersion(final DataInputStream in) throws IOException {
        int version;
        if ((version = readIntLE(in)) != 1 && version < 30) {
            version = 1;
            in.reset();
        }
        return version;
    }

    /**
     * Clears the image of each variant of a sheet name, then drops the name from sheetCache.
     */
    static final void removeCache(final String name) {
        final Hashtable hashtable;
        if ((hashtable = (Hashtable)BitmapFont.sheetCache.get(name)) != null) {
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                clearSheetImage(name, (String)keys.nextElement());
            }
            BitmapFont.sheetCache.remove(name);
        }
    }

    /**
     * Reads sheet definitions from the resource named name: a header string that is skipped, a
     * little-endian sheet count, and per sheet a variant name, a frame count and frames of five
     * little-endian ints (index, x, y, width, height). An existing SpriteSheet for the variant
     * gets the new frames and loses its image, so setSheetImage must follow; an IOException
     * becomes IllegalArgumentException.
     */
    static final void loadSheet(final String name) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            final DataInputStream in = new DataInputStream(resourceAsStream);
            readUtf(in);
            final int sheetCount = readIntLE(in);
            final Vector frameList = new Vector(500);
            final Vector indexList = new Vector(500);
            int maxIndex = -1;
            for (int i = 0; i != sheetCount; ++i) {
                final String variant = readUtf(in);
                final int frameCount = readIntLE(in);
                for (int j = 0; j != frameCount; ++j) {
                    final int index = readIntLE(in);
                    final int x = readIntLE(in);
                    final int y = readIntLE(in);
                    final int width = readIntLE(in);
                    final int height = readIntLE(in);
                    if (index > maxIndex) {
                        maxIndex = index;
                    }
                    frameList.addElement(new Bounds(x, y, width, height));
                    indexList.addElement(new Integer(index));
                }
                // Frames land at their index in an array sized by the largest index, gaps staying
                // null; maxIndex restarts and the lists are emptied per sheet, so each variant
                // gets only its own frames. Example: indexes 0, 3 and 1 give an array of length 4
                // with slot 2 null.
                final Bounds[] frames = new Bounds[maxIndex + 1];
                maxIndex = -1;
                for (int k = 0; k < frameList.size(); ++k) {
                    frames[((Integer)indexList.elementAt(k)).intValue()] = (Bounds)frameList.elementAt(k);
                }
                frameList.removeAllElements();
                frameList.ensureCapacity(500);
                indexList.removeAllElements();
                indexList.ensureCapacity(500);
                Hashtable hashtable;
                if ((hashtable = (Hashtable)BitmapFont.sheetCache.get(name)) == null) {
                    hashtable = new Hashtable(20);
                    BitmapFont.sheetCache.put(name, hashtable);
                }
                final SpriteSheet sheet;
                if ((sheet = getSheet(name, variant)) != null) {
                    sheet.frames = frames;
                    sheet.image = null;
                }
                else {
                    hashtable.put(variant, new SpriteSheet(null, frames));
                }
            }
            in.close();
        }
        catch (IOException ex) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Draws one frame of a sheet with its top-left at x,y, clipped to the fixed area 0,0,128,160.
     */
    static final void drawGlyph(final Graphics graphics, final SpriteSheet spriteSheet, final int frame, final int x, final int y) {
        final Bounds bounds = spriteSheet.frames[frame];
        drawImageClipped(graphics, spriteSheet.image, x, y, bounds.x, bounds.y, bounds.width, bounds.height, 0, 0, 128, 160);
    }

    /**
     * Same as drawGlyph, but clipped to the given area.
     */
    static final void drawGlyphClipped(final Graphics graphics, final SpriteSheet spriteSheet, final int frame, final int x, final int y, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        final Bounds bounds = spriteSheet.frames[frame];
        drawImageClipped(graphics, spriteSheet.image, x, y, bounds.x, bounds.y, bounds.width, bounds.height, areaX, areaY, areaWidth, areaHeight);
    }

    /**
     * Shows only the srcX,srcY,width,height part of image at x,y: the target rectangle is trimmed
     * to the area and then to the global clip when enabled, Graphics.setClip is set to what
     * remains, and the whole image is drawn shifted so the frame's corner lands on the original
     * x,y. Anything fully outside draws nothing. Afterwards the Graphics clip is set to the area,
     * not to what it was before the call.
     */
    private static final void drawImageClipped(final Graphics graphics, final Image image, int x, int y, final int srcX, final int srcY, final int width, final int height, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        final int originY = y;
        final int originX = x;
        int w = width;
        int h = height;
        // Example: a frame 8 wide at x -3 with areaX 0 has its right edge at 5, so 5 columns
        // remain starting at x 0, while the image itself is still placed at -3 - srcX.
        if (x < areaX) {
            final int right;
            if ((right = width + x) <= areaX) {
                return;
            }
            w = right - areaX;
            x = areaX;
        }
        if (y < areaY) {
            final int bottom;
            if ((bottom = height + y) <= areaY) {
                return;
            }
            h = bottom - areaY;
            y = areaY;
        }
        if (h + y >= areaHeight + areaY) {
            h = areaHeight + areaY - y;
        }
        if (w + x >= areaWidth + areaX) {
            w = areaWidth + areaX - x;
        }
        if (x >= areaWidth + areaX) {
            return;
        }
        if (y >= areaHeight + areaY) {
            return;
        }
        if (x < areaX) {
            w -= areaX - x;
            x = areaX;
        }
        if (x + w > areaX + areaWidth) {
            w -= x + w - (areaX + areaWidth);
        }
        if (w <= 0) {
            return;
        }
        if (y < areaY) {
            h -= areaY - y;
            y = areaY;
        }
        if (y + h > areaY + areaHeight) {
            h -= y + h - (areaY + areaHeight);
        }
        if (h <= 0) {
            return;
        }
        // The global clip from setClip narrows the rectangle further; one that ends up empty draws
        // nothing.
        if (BitmapFont.clipEnabled) {
            if (x < BitmapFont.clipX) {
                w -= BitmapFont.clipX - x;
                x = BitmapFont.clipX;
            }
            if (y < BitmapFont.clipY) {
                h -= BitmapFont.clipY - y;
                y = BitmapFont.clipY;
            }
            if (x + w > BitmapFont.clipX + BitmapFont.clipW) {
                w = BitmapFont.clipX + BitmapFont.clipW - x;
            }
            if (y + h > BitmapFont.clipY + BitmapFont.clipH) {
                h = BitmapFont.clipY + BitmapFont.clipH - y;
            }
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, originX - srcX, originY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
    }

    /**
     * Splits text into lines whose glyph widths, each plus 1, stay within maxWidth. A line ends at
     * the last space or at a newline, both dropped; failing those, after the last '.', '-', '\' or
     * '/', which stays on the line; failing that, before the glyph that overflowed. Null text
     * gives null and empty text one empty line. Example: maxWidth 20 and glyphs 4 wide split "ab
     * cd" into "ab" and "cd".
     */
    static final String[] wrapText(final String text, final int font, final int maxWidth) {
        if (text == null) {
            return null;
        }
        String[] array = new String[1];
        array[0] = text;
        final Vector vector = new Vector();
        final char[] chars = text.toCharArray();
        int lineCount = 0;
        int pos = 0;
        int widest = 0;
        while (pos < chars.length) {
            final int lineStart = pos;
            int width = 0;
            int lineWidth = 0;
            int breakAt = -1;
            int splitAt = -1;
            while (width <= maxWidth) {
                lineWidth = width;
                width += glyphWidth(font, chars[pos]) + 1;
                if (chars[pos] == ' ') {
                    breakAt = pos;
                }
                else if (".-\\/".indexOf(chars[pos]) >= 0) {
                    splitAt = pos;
                }
                else if (chars[pos] == '\n') {
                    breakAt = pos;
                    break;
                }
                ++pos;
                // Reaching the end of the text within maxWidth ends the line there.
                if (pos >= chars.length && width <= maxWidth) {
                    breakAt = pos;
                    lineWidth = width;
                    break;
                }
            }
            // After an overflow pos is already past the overflowing glyph, so pos - 1 excludes it;
            // the max keeps a hard-broken line from being empty, which would stop pos from
            // advancing.
            final int length = ((breakAt >= 0) ? breakAt : ((splitAt >= 0) ? (splitAt + 1) : Math.max(pos - 1, lineStart + 1))) - lineStart;
            vector.addElement((length != 0) ? String.valueOf(chars, lineStart, length) : "");
            widest = Math.max(widest, lineWidth);
            pos = lineStart + length;
            ++lineCount;
            // Skips the space or newline the line broke at.
            if (breakAt >= 0) {
                ++pos;
            }
        }
        if (lineCount > 0) {
            array = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                array[i] = (String)vector.elementAt(i);
            }
        }
        return array;
    }

    /**
     * Uses the font's default character when ch has no glyph index or its frame slot is empty.
     */
    private static final int glyphWidth(final int font, final char ch) {
        int glyph;
        if ((glyph = charIndex(ch, font)) < 0 || BitmapFont.glyphSheet.frames[glyph] == null) {
            glyph = charIndex(BitmapFont.defaultChars[font], font);
        }
        return BitmapFont.glyphSheet.frames[glyph].width;
    }

    /**
     * Fills one line height, for font 0, from the default character's frame height minus 2;
     * glyphSheet must be loaded first, and the text drawing methods read lineHeights.
     */
    static final void initLineHeight() {
        BitmapFont.lineHeights = new byte[1];
        for (int i = 0; i < BitmapFont.lineHeights.length; ++i) {
            BitmapFont.lineHeights[i] = (byte)(BitmapFont.glyphSheet.frames[charIndex(BitmapFont.defaultChars[i], i)].height - 2);
        }
    }

    /**
     * Maps a character to a frame index of glyphSheet; only font 0 has a mapping, so other fonts
     * always get -1. Lower- and upper-case a to z share indexes 1 to 26, digits 0 to 9 take 81 to
     * 90, listed symbols and accented letters get fixed indexes with lower-case accented letters
     * sharing their upper-case index, and anything else returns -1.
     */
    private static final int charIndex(final char ch, final int font) {
        int index = -1;
        switch (font) {
            case 0:
                if (ch >= 'a' && ch <= 'z') {
                    index = ch + 1 - 97;
                }
                else if (ch >= 'A' && ch <= 'Z') {
                    index = ch + 1 - 65;
                }
                else if (ch >= '0' && ch <= '9') {
                    index = ch + 81 - 48;
                }
                // This chain is separate from the one above, so letters and digits pass through it
                // without matching and keep their index.
                if (ch == '\u00c0') {
                    index = 103;
                }
                else if (ch == '\u00c2') {
                    index = 104;
                }
                else if (ch == '\u00c6') {
                    index = 105;
                }
                else if (ch == '\u00c4') {
                    index = 106;
                }
                else if (ch == '\u0104') {
                    index = 107;
                }
                else if (ch == '\u00c1') {
                    index = 108;
                }
                else if (ch == '\u00c7') {
                    index = 109;
                }
                else if (ch == '\u0106') {
                    index = 110;
                }
                else if (ch == '\u010c') {
                    index = 111;
                }
                else if (ch == '\u010e') {
                    index = 112;
                }
                else if (ch == '\u0152') {
                    index = 113;
                }
                else if (ch == '\u0112') {
                    index = 114;
                }
                else if (ch == '\u00c8') {
                    index = 115;
                }
                else if (ch == '\u00ca') {
                    index = 116;
                }
                else if (ch == '\u0118') {
                    index = 117;
                }
                else if (ch == '\u00c9') {
                    index = 118;
                }
                else if (ch == '\u011a') {
                    index = 119;
                }
                else if (ch == '\u00ce') {
                    index = 120;
                }
                else if (ch == '\u00cf') {
                    index = 121;
                }
                else if (ch == '\u00cc') {
                    index = 122;
                }
                else if (ch == '\u00cd') {
                    index = 123;
                }
                else if (ch == '\u0141') {
                    index = 124;
                }
                else if (ch == '\u0143') {
                    index = 125;
                }
                else if (ch == '\u0147') {
                    index = 126;
                }
                else if (ch == '\u00d1') {
                    index = 127;
                }
                else if (ch == '\u00d2') {
                    index = 128;
                }
                else if (ch == '\u00d4') {
                    index = 129;
                }
                else if (ch == '\u00d6') {
                    index = 130;
                }
                else if (ch == '\u00d3') {
                    index = 131;
                }
                else if (ch == '\u0158') {
                    index = 132;
                }
                else if (ch == '\u015a') {
                    index = 133;
                }
                else if (ch == '\u0160') {
                    index = 134;
                }
                else if (ch == '\u0164') {
                    index = 136;
                }
                else if (ch == '\u00d9') {
                    index = 137;
                }
                else if (ch == '\u00db') {
                    index = 138;
                }
                else if (ch == '\u016a') {
                    index = 139;
                }
                else if (ch == '\u00da') {
                    index = 140;
                }
                else if (ch == '\u00dc') {
                    index = 141;
                }
                else if (ch == '\u016e') {
                    index = 142;
                }
                else if (ch == '\u00dd') {
                    index = 143;
                }
                else if (ch == '\u017b') {
                    index = 144;
                }
                else if (ch == '\u017d') {
                    index = 145;
                }
                else if (ch == '\u0179') {
                    index = 194;
                }
                else if (ch == '\u00a1') {
                    index = 146;
                }
                else if (ch == '\u00bf') {
                    index = 147;
                }
                else if (ch == '~') {
                    index = 148;
                }
                else if (ch == '\u00a2') {
                    index = 60;
                }
                else if (ch == '\u00a3') {
                    index = 150;
                }
                else if (ch == ':') {
                    index = 65;
                }
                else if (ch == ';') {
                    index = 66;
                }
                else if (ch == ',') {
                    index = 67;
                }
                else if (ch == '.') {
                    index = 68;
                }
                else if (ch == '+') {
                    index = 69;
                }
                else if (ch == '-' || ch == '\u0880') {
                    index = 70;
                }
                else if (ch == '!') {
                    index = 71;
                }
                else if (ch == '?') {
                    index = 72;
                }
                else if (ch == '*') {
                    index = 73;
                }
                else if (ch == '#') {
                    index = 54;
                }
                else if (ch == '%') {
                    index = 74;
                }
                else if (ch == '\u2116') {
                    index = 53;
                }
                else if (ch == '$') {
                    index = 55;
                }
                else if (ch == '<') {
                    index = 56;
                }
                else if (ch == '>') {
                    index = 57;
                }
                else if (ch == '^') {
                    index = 76;
                }
                else if (ch == '&') {
                    index = 77;
                }
                else if (ch == '(') {
                    index = 78;
                }
                else if (ch == ')') {
                    index = 79;
                }
                else if (ch == '/') {
                    index = 75;
                }
                else if (ch == '@') {
                    index = 62;
                }
                else if (ch == '_') {
                    index = 59;
                }
                else if (ch == '|') {
                    index = 58;
                }
                else if (ch == '\u00a4') {
                    index = 63;
                }
                else if (ch == '\u00a9') {
                    index = 64;
                }
                else if (ch == '\"' || ch == '\u00bb' || ch == '\u00ab') {
                    index = 80;
                }
                else if (ch == '=') {
                    index = 195;
                }
                else if (ch == '\'') {
                    index = 196;
                }
                else if (ch == '\u00e0') {
                    index = 103;
                }
                else if (ch == '\u00e1') {
                    index = 108;
                }
                else if (ch == '\u00e2') {
                    index = 104;
                }
                else if (ch == '\u00e4') {
                    index = 106;
                }
                else if (ch == '\u00e6') {
                    index = 105;
                }
                else if (ch == '\u00e7') {
                    index = 109;
                }
                else if (ch == '\u00e8') {
                    index = 115;
                }
                else if (ch == '\u00e9') {
                    index = 118;
                }
                else if (ch == '\u00ea') {
                    index = 116;
                }
                else if (ch == '\u00ec') {
                    index = 122;
                }
                else if (ch == '\u00ed') {
                    index = 123;
                }
                else if (ch == '\u00ee') {
                    index = 120;
                }
                else if (ch == '\u00ef') {
                    index = 121;
                }
                else if (ch == '\u00f1') {
                    index = 127;
                }
                else if (ch == '\u00f2') {
                    index = 128;
                }
                else if (ch == '\u00f3') {
                    index = 131;
                }
                else if (ch == '\u00f4') {
                    index = 129;
                }
                else if (ch == '\u00f6') {
                    index = 130;
                }
                else if (ch == '\u00f9') {
                    index = 137;
                }
                else if (ch == '\u00fa') {
                    index = 140;
                }
                else if (ch == '\u00fb') {
                    index = 138;
                }
                else if (ch == '\u00fc') {
                    index = 141;
                }
                else if (ch == '\u00fd') {
                    index = 143;
                }
                else if (ch == '\u0105') {
                    index = 107;
                }
                else if (ch == '\u0107') {
                    index = 110;
                }
                else if (ch == '\u010d') {
                    index = 111;
                }
                else if (ch == '\u010f') {
                    index = 112;
                }
                else if (ch == '\u0113') {
                    index = 114;
                }
                else if (ch == '\u0119') {
                    index = 117;
                }
                else if (ch == '\u011b') {
                    index = 119;
                }
                else if (ch == '\u0142') {
                    index = 124;
                }
                else if (ch == '\u0144') {
                    index = 125;
                }
                else if (ch == '\u0148') {
                    index = 126;
                }
                else if (ch == '\u0153') {
                    index = 113;
                }
                else if (ch == '\u0159') {
                    index = 132;
                }
                else if (ch == '\u015b') {
                    index = 133;
                }
                else if (ch == '\u0161') {
                    index = 134;
                }
                else if (ch == '\u0165') {
                    index = 136;
                }
                else if (ch == '\u016b') {
                    index = 139;
                }
                else if (ch == '\u016f') {
                    index = 142;
                }
                else if (ch == '\u017a') {
                    index = 194;
                }
                else if (ch == '\u017c') {
                    index = 144;
                }
                else if (ch == '\u017e') {
                    index = 145;
                }
                break;
        }
        return index;
    }

    /**
     * Adds each glyph width plus the font's spacing, then removes the spacing after the last
     * glyph. Example: widths 5, 6 and 5 with spacing 1 give 18; an empty string gives 0.
     */
    static final int textWidth(final String text, final int font) {
        int width = 0;
        for (int length = text.length(), i = 0; i < length; ++i) {
            width += glyphWidth(font, text.charAt(i)) + BitmapFont.spacing[font];
        }
        if (width != 0) {
            width -= BitmapFont.spacing[font];
        }
        return width;
    }

    /**
     * Number of whole lines that fit in height; lineHeights must be set.
     */
    static final int unitsPerLine(final int height, final int font) {
        return height / BitmapFont.lineHeights[font];
    }

    /**
     * Draws lines from index first downward while a whole line still fits between top and top +
     * height, each centred on centerX using widths when given or measuring otherwise, and returns
     * the index of the first line not drawn, for paging. Example: line height 10, top 0 and height
     * 35 draw three lines and return first + 3.
     */
    static final int drawLines(final Graphics graphics, final String[] lines, final int centerX, final int top, final int height, final int font, final int first, final boolean flag, final int[] widths) {
        final byte lineHeight = BitmapFont.lineHeights[font];
        int lineY = top;
        int i = first;
        for (; i < lines.length && lineY + lineHeight <= top + height; ++i, lineY += lineHeight) {
            int lineX;
            if (widths != null) {
                lineX = centerX - widths[i] / 2;
            }
            else {
                lineX = centerX - textWidth(lines[i], font) / 2;
            }
            drawText(graphics, lineX, lineY, lines[i], font);
        }
        return i;
    }

    /**
     * Draws text with its left edge at x, clipped to the fixed area 0,0,128,160.
     */
    static final void drawText(final Graphics graphics, final int x, final int y, final String text, final int font) {
        drawTextClipped(graphics, x, y, text, font, 0, 0, 128, 160);
    }

    /**
     * Glyphs are centred vertically in the line height and advance by width plus spacing;
     * characters without a glyph leave a gap of the default character's width, without spacing.
     * Null text draws nothing.
     */
    private static void drawTextClipped(final Graphics graphics, int x, final int y, final String text, final int font, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        if (text == null) {
            return;
        }
        final Bounds[] frames = BitmapFont.glyphSheet.frames;
        final byte lineHeight = BitmapFont.lineHeights[font];
        final int defaultWidth = frames[charIndex(BitmapFont.defaultChars[font], font)].width;
        for (int length = text.length(), i = 0; i != length; ++i) {
            final int glyph;
            if ((glyph = charIndex(text.charAt(i), font)) >= 0 && frames[glyph] != null) {
                final Bounds bounds = frames[glyph];
                // Example: line height 12 and a glyph 8 high give an offset of 2.
                final int offsetY = (lineHeight - bounds.height) / 2;
                drawGlyphClipped(graphics, BitmapFont.glyphSheet, glyph, x, y + offsetY, 0, 0, areaWidth, areaHeight);
                x = x + BitmapFont.spacing[font] + bounds.width;
            }
            else {
                x += defaultWidth;
            }
        }
    }

    /**
     * Big-endian 32-bit read: bytes 00 00 01 02 give 258.
     */
    private static int readInt32(final byte[] array, final int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value += ((array[i + offset] & 0xFF) << (3 - i << 3));
        }
        return value;
    }

    /**
     * Big-endian 16-bit read; the short sum wraps, so bytes FF FE give -2.
     */
    private static short readInt16(final byte[] array, final int offset) {
        short value = 0;
        for (int i = 0; i < 2; ++i) {
            value += (short)((array[i + offset] & 0xFF) << (1 - i << 3));
        }
        return value;
    }

    /**
     * Returns the cached sheet for a name and variant, or null when either is unknown.
     */
    static final SpriteSheet getSheet(final String name, final String variant) {
        SpriteSheet sheet = null;
        final Hashtable hashtable;
        if ((hashtable = (Hashtable)BitmapFont.sheetCache.get(name)) != null) {
            sheet = (SpriteSheet)hashtable.get(variant);
        }
        return sheet;
    }

    /**
     * Drops a cached sheet's image but keeps its frames.
     */
    static final void clearSheetImage(final String name, final String variant) {
        Hashtable hashtable;
        if ((hashtable = (Hashtable)BitmapFont.sheetCache.get(name)) != null) {
            final SpriteSheet sheet;
            if ((sheet = (SpriteSheet)hashtable.get(variant)) != null) {
                sheet.image = null;
            }
        }
    }

    /**
     * Attaches image to an already cached sheet and does nothing if the sheet is not cached.
     */
    static final void setSheetImage(final String name, final String variant, final Image image) {
        final SpriteSheet sheet;
        if ((sheet = getSheet(name, variant)) != null) {
            clearSheetImage(name, variant);
            sheet.image = image;
        }
    }

    /**
     * Shifts value by a random 0 to 9 percent of itself, rounded by scaleRound: down when
     * randomInt(1000) is at most 500, up otherwise, whatever the sign of value. Example: 40 at 5
     * percent gives an offset of 2, so 38 or 42; -40 gives an offset of -1, so -41 or -39.
     */
    static final int jitter(final int value, final int low, final int high) {
        final int offset = scaleRound(value, randomInt(10));
        if (randomInt(1000) <= 500) {
            if (value >= 0) {
                return value - offset;
            }
        }
        else if (value < 0) {
            return value - offset;
        }
        return value + offset;
    }

    /**
     * Folds angle into the table range by quadrant and negates from 180 up. Example: 200 reads
     * -cosTable[20], 100 reads cosTable[80], and -30 becomes 330 and reads -cosTable[30]. The
     * input must lie between -360 and 360, or the index leaves the table.
     */
    static final int cos(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return BitmapFont.cosTable[angle];
        }
        if (angle < 180) {
            return BitmapFont.cosTable[180 - angle];
        }
        if (angle < 270) {
            return -BitmapFont.cosTable[angle - 180];
        }
        return -BitmapFont.cosTable[360 - angle];
    }

    /**
     * Creates a mutable image, retrying without limit: when the result is null or has a zero
     * dimension it runs the garbage collector and waits 200 ms before the next try.
     */
    public static final Image createImageSafe(final int width, final int height) {
        Image image = null;
        while (image == null) {
            image = Image.createImage(width, height);
            if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                image = null;
                System.gc();
                try {
                    Thread.sleep(200L);
                }
                catch (Exception ex) {
                    System.out.println("Failed to create img.");
                }
            }
        }
        return image;
    }

    /**
     * Loads an image resource, retrying every 200 ms without limit until one with non-zero size
     * loads. The extension after the last '.' is lower-cased while the rest keeps its case, and if
     * loading throws, a .png request falls back to .jpg and a .jpg request to .png. Example:
     * "img/Bg.PNG" first tries "/img/Bg.png".
     */
    static final Image loadImageFile(String path) {
        if (path.charAt(0) != '/') {
            path = new StringBuffer().append('/').append(path).toString();
        }
        Image image = null;
        final StringBuffer sb = new StringBuffer();
        for (int i = path.length() - 1; i >= 0; --i) {
            final char ch = path.charAt(i);
            sb.append(ch);
            if (ch == '.') {
                path = path.substring(0, i);
                break;
            }
        }
        final String extension = sb.reverse().toString().toLowerCase();
        while (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append(path).append(extension).toString());
            }
            catch (Throwable t) {
                image = null;
                try {
                    if (extension.equals(".png")) {
                        image = Image.createImage(new StringBuffer().append(path).append(".jpg").toString());
                    }
                    if ((image == null || image.getWidth() == 0 || image.getHeight() == 0) && extension.equals(".jpg")) {
                        image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
                    }
                }
                catch (Throwable t2) {}
            }
            if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                image = null;
                try {
                    Thread.sleep(200L);
                }
                catch (Exception ex) {}
            }
        }
        return image;
    }

    /**
     * Builds an image as wide as the text and one line high, fills it with color, then draws the
     * glyphs over it; lineHeights must be set.
     */
    static final Image createTextImage(final String text, final int color, final int font) {
        final Image image;
        final Graphics graphics = (image = createImageSafe(textWidth(text, font), BitmapFont.lineHeights[font])).getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        drawTextClipped(graphics, 0, 0, text, font, 0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    /**
     * Draws text in font 0 inside bounds, centred vertically: text that fits is centred
     * horizontally, while wider text scrolls across and back, driven by time. During the draw the
     * global clip is set to bounds, and afterwards it is restored, or disabled if none was set.
     */
    static final void drawCentered(final Graphics graphics, final String text, final int x, final int textPixels, final Bounds bounds, final int time, final int y, final boolean scrollLoop, final boolean selected) {
        final int offsetY = (bounds.height - BitmapFont.lineHeights[0]) >> 1;
        final int drawY = offsetY + bounds.y;
        final int left = bounds.x;
        final int padding = textWidth(String.valueOf(BitmapFont.defaultChars[0]), 0);
        final int slack = bounds.width - textPixels;
        int drawX;
        if (slack < 0) {
            // text wider than the box: scroll it back and forth
            final int travel = slack - (padding << 1);
            final int start = left + padding;
            int scaled = travel * 1000;
            scaled += 500;
            // Example: width 100, textPixels 130 and padding 5 give slack -30, travel -40, scaled
            // -39500, period 3950 and distance -39. At time 1000 the scroll runs forward with
            // progress 25, so drawX = left + 5 + scaleRound(-39, 25) = left - 4; odd periods run
            // the same path back. period is at least 50, so it is never zero.
            final int period = -scaled / 10;
            final boolean backwards = ((time / period) & 1) == 1;
            final int progress = scaleDown(time % period, period);
            final int distance = scaled / 1000;
            if (backwards) {
                drawX = start + distance - scaleRound(distance, progress);
            }
            else {
                drawX = start + scaleRound(distance, progress);
            }
        }
        else {
            // Example: bounds 100 wide and text 60 wide give slack 40, so the text starts 20
            // pixels in.
            drawX = left + (slack >> 1);
        }
        Bounds clip = null;
        // getClip throws when no clip is set, hence the check.
        if (BitmapFont.clipEnabled) {
            clip = getClip();
        }
        setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        drawText(graphics, drawX, drawY, text, 0);
        if (clip != null) {
            setClip(clip.x, clip.y, clip.width, clip.height);
        }
        else {
            BitmapFont.clipEnabled = false;
        }
    }

    /**
     * Replaces the first '$' in text with value; later ones are kept, and text without '$' comes
     * back unchanged.
     */
    static final String replaceDollar(String text, final char marker, final String value) {
        final int indexOf;
        if ((indexOf = text.indexOf('$')) >= 0) {
            text = new StringBuffer().append(text.substring(0, indexOf)).append(value).append(text.substring(indexOf + 1, text.length())).toString();
        }
        return text;
    }

    /**
     * Moves linearly from from toward to, covering the whole distance after 350 time units and
     * then staying at to; a negative elapsed time returns from. Example: 0 to 100 gives 50 after
     * 175 and 100 after 400. The int product of distance and elapsed must not overflow.
     */
    public static final int interpolate(final long now, final long start, final int from, final int to, final int mode) {
        int value = from;
        final int elapsed;
        if ((elapsed = (int)(now - start)) < 0) {
            return from;
        }
        final int moved;
        if ((moved = (Math.abs(to - from) * elapsed / 350)) > 0) {
            if (Math.abs(to - from) <= moved) {
                value = to;
            }
            else {
                value = from + ((to > from) ? 1 : -1) * moved;
            }
        }
        return value;
    }
}
