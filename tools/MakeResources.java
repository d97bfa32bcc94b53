import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources in the formats GameLogic reads:
 * placeholder images ("/p"), sprite and animation tables ("/NFO", "/DAT"), blank sounds ("/s"),
 * string tables ("/ct") and the 18 levels ("/lf" objects, "/lm" maps, "/lt" texts). Run from the
 * project's root: java tools/MakeResources.java
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("p", archive(images()));
        writeTables();
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            sounds.add(new byte[32]);
        }
        write("s", archive(sounds));
        write("ct", archive(strings()));
        writeLevels();
    }

    // ---- Archives: a count byte, count + 1 big-endian offsets from the end of that table, data.

    static byte[] archive(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(entries.size());
        int offset = 0;
        out.writeInt(offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            out.writeInt(offset);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    // ---- Images: one flat colour each, entry n of "/p".

    static final int[][] IMAGE_SIZES = {
        {16, 64}, {16, 64}, {16, 64}, {16, 64}, // 0-3 tile sheets, tile n at y = 16 n
        {16, 24}, // 4 player
        {24, 16}, // 5 swimming player
        {40, 12}, // 6 misc
        {16, 12}, // 7 HUD soft-key icon
        {120, 60}, // 8 menu, the last splash
        {16, 24}, // 9 grin
        {32, 16}, // 10 rocks
        {16, 16}, // 11 robot
        {16, 24}, // 12 sayle
        {16, 16}, // 13 scenery
        {16, 24}, // 14 sayle2
        {16, 24}, // 15 guards
        {16, 16}, // 16 squid
        {16, 24}, // 17 vole
        {120, 60}, // 18 splash
        {16, 24}, // 19 vole2
        {16, 24}, // 20 yassen
        {120, 60}, // 21 splash
        {120, 60}, // 22 splash
    };

    static List<byte[]> images() throws IOException {
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < IMAGE_SIZES.length; i++) {
            BufferedImage image = new BufferedImage(IMAGE_SIZES[i][0], IMAGE_SIZES[i][1], BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(i * 0.37f, 0.6f, 0.5f + (i % 3) * 0.2f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.add(png.toByteArray());
        }
        return images;
    }

    // ---- Sprite tables (rows of 8 shorts: source x, y, width, height, anchor x, y, hand x, y)
    // ---- and animation tables (frame count, entries per frame, offset flag, entries).

    static short[] rows(int count, int w, int h, int anchorX, int anchorY, int handX, int handY) {
        short[] rows = new short[count * 8];
        for (int i = 0; i < count; i++) {
            setRow(rows, i, w, h, anchorX, anchorY);
            rows[i * 8 + 6] = (short) handX;
            rows[i * 8 + 7] = (short) handY;
        }
        return rows;
    }

    static void setRow(short[] rows, int row, int w, int h, int anchorX, int anchorY) {
        rows[row * 8 + 2] = (short) w;
        rows[row * 8 + 3] = (short) h;
        rows[row * 8 + 4] = (short) anchorX;
        rows[row * 8 + 5] = (short) anchorY;
    }

    /** A figure standing on its anchor, feet at the bottom centre. */
    static short[] figures(int count, int w, int h) {
        return rows(count, w, h, w / 2, h, w, 8);
    }

    static short[] anim(int... rows) {
        short[] table = new short[3 + rows.length];
        table[0] = (short) rows.length;
        table[1] = 1;
        for (int i = 0; i < rows.length; i++) {
            table[3 + i] = (short) rows[i];
        }
        return table;
    }

    static void writeTables() throws IOException {
        List<String> names = new ArrayList<>();
        List<short[]> tables = new ArrayList<>();
        // The hand point of avatar row 26 is where the rope starts.
        names.add("/Avatar.d"); tables.add(rows(38, 16, 24, 8, 24, 28, 8));
        names.add("/Swim.d"); tables.add(rows(7, 24, 16, 12, 16, 24, 8));
        short[] misc = rows(92, 8, 8, 4, 8, 8, 4);
        setRow(misc, 19, 40, 10, 0, 0);
        for (int icon : new int[] {15, 16, 17, 50, 91}) {
            setRow(misc, icon, 12, 12, 0, 0);
        }
        for (int mark = 33; mark <= 40; mark++) {
            setRow(misc, mark, 8, 8, 0, 0);
        }
        names.add("/Misc.d"); tables.add(misc);
        names.add("/Scenery.d"); tables.add(rows(58, 16, 16, 0, 16, 16, 8));
        names.add("/Smoke.d"); tables.add(rows(4, 8, 8, 4, 8, 8, 4));
        names.add("/Rocks.d"); tables.add(rows(4, 32, 16, 0, 16, 32, 8));
        names.add("/Robot.d"); tables.add(figures(7, 16, 16));
        names.add("/Enemy.d"); tables.add(figures(15, 16, 24));
        names.add("/Squid.d"); tables.add(figures(5, 16, 16));
        names.add("/Sayle.d"); tables.add(figures(1, 16, 24));
        names.add("/Sayle2.d"); tables.add(figures(15, 16, 24));
        names.add("/Grin.d"); tables.add(figures(11, 16, 24));
        names.add("/Vole.d"); tables.add(figures(1, 16, 24));
        names.add("/Vole2.d"); tables.add(figures(1, 16, 24));
        names.add("/Yassen.d"); tables.add(figures(2, 16, 24));
        names.add("/AMA"); tables.add(anim(24, 25, 26, 26)); // avatar: grapple in the air
        names.add("/AAD"); tables.add(anim(7, 37, 37, 26)); // avatar: aim to the side
        names.add("/AAU"); tables.add(anim(7, 25, 25, 26)); // avatar: aim up
        names.add("/S"); tables.add(anim(26, 27, 28, 29)); // avatar: swing
        names.add("/sA"); tables.add(anim(0, 1, 2, 3)); // smoke
        names.add("/R"); tables.add(anim(0, 1, 2, 3)); // rocks
        names.add("/YH"); tables.add(anim(1)); // yassen
        names.add("/YS"); tables.add(anim(0));
        names.add("/SF"); tables.add(anim(0));
        names.add("/SF2"); tables.add(anim(0));
        names.add("/L"); tables.add(anim(1, 2, 3, 4)); // squid legs
        names.add("/H"); tables.add(anim(0)); // squid head
        names.add("/W"); tables.add(anim(52, 53)); // scenery: drips

        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream datOut = new DataOutputStream(dat);
        ByteArrayOutputStream nfo = new ByteArrayOutputStream();
        littleEndian(nfo, names.size());
        for (int i = 0; i < names.size(); i++) {
            littleEndian(nfo, dat.size());
            littleEndian(nfo, tables.get(i).length * 2);
            byte[] name = new byte[48];
            byte[] ascii = names.get(i).getBytes("US-ASCII");
            System.arraycopy(ascii, 0, name, 0, ascii.length);
            nfo.write(name);
            for (short value : tables.get(i)) {
                datOut.writeShort(value);
            }
        }
        if (dat.size() > 10240 || nfo.size() > 10240) {
            throw new IllegalStateException("GameLogic reads only the first 10240 bytes");
        }
        write("NFO", nfo.toByteArray());
        write("DAT", dat.toByteArray());
    }

    static void littleEndian(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }

    // ---- String tables: an unsigned short count, repeat flags, then a short kind and UTF text each.

    /** Kind of the items that follow a list's first item; no screen looks it up. */
    static final int NEXT = 999;

    static byte[] stringTable(Object... kindsAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = kindsAndTexts.length / 2;
        out.writeShort(count);
        out.write(new byte[(count + 7) / 8]);
        for (int i = 0; i < count; i++) {
            out.writeShort((Integer) kindsAndTexts[2 * i]);
            out.writeUTF((String) kindsAndTexts[2 * i + 1]);
        }
        return bytes.toByteArray();
    }

    static List<byte[]> strings() throws IOException {
        List<byte[]> tables = new ArrayList<>();
        // 0: the main menu's own screens.
        tables.add(stringTable(
            1, "Sound?", 2, "On", NEXT, "Off",
            5, "Main menu",
            13, "New game", NEXT, "Options", NEXT, "About", NEXT, "Help", NEXT, "Exit",
            6, "New game", NEXT, "Continue", NEXT, "Options", NEXT, "About", NEXT, "Help", NEXT, "Exit",
            14, "Options", 34, "Sound: on", NEXT, "Back", 35, "Sound: off", NEXT, "Back",
            23, "About",
            25, "Rope Game, version $.",
            79, "A MIDP 2.0 phone game with placeholder art.",
            40, "New game?",
            41, "The saved game will be lost."));
        // 1: the resume screen, for the menu and game over.
        tables.add(stringTable(9, "Paused", 10, "Continue"));
        // 2: play: pause menu, loading, chapter intros, rating and the final text.
        tables.add(stringTable(
            7, "Paused",
            8, "Resume", NEXT, "Sound: off", NEXT, "Help", NEXT, "Quit",
            36, "Resume", NEXT, "Sound: on", NEXT, "Help", NEXT, "Quit",
            28, "Press fire",
            29, "Chapter 1. Get inside.",
            30, "Chapter 2. The base.",
            31, "Chapter 3. Under water.",
            32, "Chapter 4. The deep station.",
            33, "Chapter 5. The last stand.",
            42, "Loading",
            50, "Time: ", 51, "slow", 52, "fair", 53, "good", 54, "excellent",
            59, "It is over. Well done."));
        // 3: help, in the menu and in play.
        tables.add(stringTable(
            11, "Help", 12, "Next", NEXT, "Back",
            55, "Walk with 4 and 6 or left and right. Jump with 2 or up, to the left with 1 and to the right with 3. Duck with 8 or down.",
            56, "Fire (5 or the middle key) reaches out, punches and flips switches. 7 and 9 slide. Up on an open door goes through it.",
            57, "Fire below an anchor throws the rope. On the rope up and down pull in and let out, fire lets go, 0 pulls you up and off.",
            58, "0 uses the gadget and * switches gadgets. In water swim with the arrows and come up for air. The left soft key pauses."));
        // 4: quit and new-game confirmation answers.
        tables.add(stringTable(3, "Quit?", 4, "No", NEXT, "Yes"));
        return tables;
    }

    // ---- Levels: entry n of "/lf", "/lm" and "/lt" is the level of GameData.levels row n.

    // Object types, the FLAG_ names in GameLogic's static block.
    static final int FLOOR = 1, START = 2, DOOR = 3, SWITCH = 4, TIMED_SWITCH = 5, CAMERA = 6, ALARM = 7,
        LASER = 8, ROBOT_BAY = 10, ANCHOR = 11, CUTSCENE = 12, MESSAGE = 13, TRIGGER = 14, PERSISTENT_CUT = 15,
        SPAWNER = 16, TRACEMAKER = 17, HATCH = 18, PICKUP = 19, ROCKS = 20, DRIPS = 21, AIR_VENT = 22;
    /** Id of the exit door. */
    static final int EXIT = 127;
    /** Message box kinds: top of the screen, at the message object, above the player. */
    static final int TOP = 0, AT_OBJECT = 1, ABOVE_PLAYER = 2;

    static final class Level {
        final int w, h;
        final byte[] tiles, collision;
        final ByteArrayOutputStream objects = new ByteArrayOutputStream();
        final List<Object> texts = new ArrayList<>();

        /** A closed room of 32-unit cells: walls round the edge and solid ground from row floor down. */
        Level(int w, int h, int floor) {
            this.w = w;
            this.h = h;
            tiles = new byte[w * h];
            collision = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    set(x, y, y == 0 || y >= floor || x == 0 || x == w - 1 ? 1 : 0);
                }
            }
        }

        /** Tiles are 1 for free cells, 2 for solid ones and 3 for water. */
        Level set(int x, int y, int value) {
            collision[y * w + x] = (byte) value;
            tiles[y * w + x] = (byte) (value == 0 ? 1 : value == 1 ? 2 : 3);
            return this;
        }

        /** Water in columns x0 to x1, its surface at row surface, down to the solid row bottom. */
        Level pool(int x0, int x1, int surface, int bottom) {
            for (int x = x0; x <= x1; x++) {
                for (int y = surface; y < bottom; y++) {
                    set(x, y, y == surface ? 2 : 3);
                }
            }
            return this;
        }

        /** One object record: type, id, state, x, y (cells), target, param, param2, param3. */
        Level add(int... record) {
            if (record.length != 9) {
                throw new IllegalArgumentException("an object record has 9 fields");
            }
            for (int value : record) {
                objects.write(value);
            }
            return this;
        }

        Level text(int kind, String text) {
            texts.add(kind);
            texts.add(text);
            return this;
        }
    }

    static Level[] levels() {
        return new Level[] {
            // 1-1: a message, a pickup, a guard, an anchor, a switch that opens the exit door.
            new Level(24, 14, 12)
                .add(START, 0, 0, 2, 12, 0, 0, 0, 0)
                .add(MESSAGE, 1, 0, 4, 12, 0, 0, 0, 0)
                .add(PICKUP, 0, 0, 6, 12, 0, 1, 0, 0)
                .add(SPAWNER, 3, 0, 9, 11, 0, 0, 0, 0)
                .add(ANCHOR, 0, 0, 13, 8, 0, 0, 0, 0)
                .add(SWITCH, 2, 0, 16, 12, EXIT, 0, 0, 0)
                .add(DOOR, EXIT, 0, 21, 12, 0, 0, 0, 0)
                .text(TOP, "Step on the switch to open the exit door, then press up on the door."),
            // 2-1: falling rocks, drips, a timed switch that opens the exit for a while, guards.
            new Level(24, 14, 12)
                .add(START, 0, 0, 2, 12, 0, 0, 0, 0)
                .add(DRIPS, 0, 0, 4, 4, 0, 0, 0, 0)
                .add(ROCKS, 0, 0, 6, 12, 0, 0, 0, 0)
                .add(TIMED_SWITCH, 2, 0, 10, 12, EXIT, 0, 0, 0)
                .add(SPAWNER, 3, 0, 14, 11, 0, 0, 7, 0)
                .add(SPAWNER, 4, 0, 17, 11, 0, 0, 2, 0)
                .add(DOOR, EXIT, 0, 21, 12, 0, 0, 0, 0),
            // 2-2: a camera that sounds an alarm, lights a laser and opens a robot bay.
            new Level(24, 14, 12)
                .add(START, 0, 0, 2, 12, 0, 0, 0, 0)
                .add(CAMERA, 2, 0, 7, 12, 5, 0, 0, 0)
                .add(ALARM, 5, 0, 8, 6, 0, 0, 0, 0)
                .add(LASER, 5, 0, 11, 12, 0, 0, 0, 0)
                .add(ROBOT_BAY, 5, 0, 15, 12, 0, 0, 0, 0)
                .add(SPAWNER, 6, 0, 18, 11, 0, 0, 8, 0)
                .add(DOOR, EXIT, 1, 21, 12, 0, 0, 0, 0),
            // 2-3: ground at row 8 (y 256) for the jumping kind 3; a trigger starts a cutscene, and
            // a switch closes the dip with two retractable floors.
            new Level(24, 14, 8)
                .add(START, 0, 0, 2, 8, 0, 0, 0, 0)
                .add(TRIGGER, 2, 0, 5, 8, 3, 0, 0, 0)
                .add(SWITCH, 4, 0, 7, 8, 5, 0, 0, 0)
                .add(FLOOR, 5, 0, 9, 8, 0, 0, 0, 0)
                .add(FLOOR, 5, 0, 10, 8, 0, 0, 0, 0)
                .add(CUTSCENE, 3, 0, 14, 8, 0, 0, 0, 0)
                .add(SPAWNER, 6, 0, 16, 7, 0, 0, 3, 0)
                .add(SPAWNER, 7, 0, 19, 7, 0, 0, 12, 0)
                .add(DOOR, EXIT, 1, 22, 8, 0, 0, 0, 0),
            // 2-6: a tracemaker that the second gadget turns off, and a trigger that holds the
            // camera on a spot until its message is read.
            new Level(24, 14, 12)
                .add(START, 0, 0, 2, 12, 0, 0, 0, 0)
                .add(PICKUP, 0, 0, 4, 12, 0, 1, 0, 0)
                .add(TRACEMAKER, 2, 0, 6, 12, 3, 0, 0, 0)
                .add(MESSAGE, 3, 0, 6, 2, 0, 0, 0, 0)
                .add(TRIGGER, 4, 0, 10, 12, 5, 0, 0, 0)
                .add(PERSISTENT_CUT, 5, 0, 14, 12, 6, 0, 0, 0)
                .add(MESSAGE, 6, 0, 14, 2, 5, 1, 14, 10)
                .add(SPAWNER, 7, 0, 17, 11, 0, 0, 4, 0)
                .add(SPAWNER, 8, 0, 19, 11, 0, 0, 9, 0)
                .add(DOOR, EXIT, 1, 22, 12, 0, 0, 0, 0)
                .text(ABOVE_PLAYER, "Tracemaker off.")
                .text(AT_OBJECT, "The way out is ahead."),
            // 3-1: a squid in the pool.
            new Level(24, 14, 10).pool(8, 12, 10, 12)
                .add(START, 0, 0, 2, 10, 0, 0, 0, 0)
                .add(SPAWNER, 2, 0, 10, 9, 0, 0, 6, 1)
                .add(SPAWNER, 3, 0, 16, 9, 0, 0, 11, 0)
                .add(DOOR, EXIT, 1, 21, 10, 0, 0, 0, 0),
            // 3-4, facing left: two air vents that lead to each other, and a hatch.
            new Level(24, 14, 10).pool(14, 18, 10, 12)
                .add(START, 0, 0, 21, 10, 0, 0, 0, 0)
                .add(PICKUP, 0, 0, 20, 10, 0, 1, 0, 0)
                .add(AIR_VENT, 2, 1, 11, 10, 0, 3, 0, 0)
                .add(AIR_VENT, 3, 1, 7, 10, 0, 2, 0, 0)
                .add(HATCH, 4, 0, 9, 10, 0, 0, 0, 0)
                .add(SPAWNER, 5, 0, 5, 9, 0, 0, 10, 1)
                .add(DOOR, EXIT, 1, 2, 10, 0, 0, 0, 0),
            // 4-1: a current at the bottom of the pool.
            pool(6, 10, 20).set(8, 11, 7).add(SPAWNER, 2, 0, 8, 9, 0, 0, 6, 1),
            pool(10, 14, 21).add(SPAWNER, 2, 0, 17, 9, 0, 0, 8, 0),
            pool(5, 9, 20).add(SPAWNER, 2, 0, 7, 9, 0, 0, 6, 0),
            // 4-6, facing left.
            new Level(24, 14, 10).pool(8, 12, 10, 12)
                .add(START, 0, 0, 21, 10, 0, 0, 0, 0)
                .add(SPAWNER, 2, 0, 10, 9, 0, 0, 6, 0)
                .add(DOOR, EXIT, 1, 2, 10, 0, 0, 0, 0),
            pool(7, 11, 20).add(SPAWNER, 2, 0, 9, 9, 0, 0, 6, 1),
            pool(12, 16, 20).add(SPAWNER, 2, 0, 5, 9, 0, 0, 12, 1),
            // 4-9: ends by holding the third gadget's key on the hatch the player starts on.
            new Level(16, 14, 10).pool(8, 12, 10, 12)
                .add(START, 0, 0, 3, 10, 0, 0, 0, 0)
                .add(PICKUP, 0, 0, 3, 10, 0, 1, 0, 0)
                .add(HATCH, 2, 0, 3, 10, 0, 0, 0, 0)
                .add(MESSAGE, 1, 0, 4, 10, 0, 0, 0, 0)
                .text(TOP, "Switch to the third gadget with * and hold 0 on the hatch to blow it open."),
            pool(9, 13, 20).add(SPAWNER, 2, 0, 11, 9, 0, 0, 6, 0),
            // 5-1
            new Level(24, 14, 12)
                .add(START, 0, 0, 2, 12, 0, 0, 0, 0)
                .add(SPAWNER, 2, 0, 12, 11, 0, 0, 0, 0)
                .add(DOOR, EXIT, 1, 21, 12, 0, 0, 0, 0),
            // 5-2: the arena, ground at row 6 (y 192); kind 5, in enemy slot 0, must be pushed
            // past x 376.
            new Level(14, 14, 6)
                .add(SPAWNER, 2, 0, 11, 5, 0, 0, 5, 0)
                .add(START, 0, 0, 8, 6, 0, 0, 0, 0)
                .add(MESSAGE, 1, 0, 9, 6, 0, 0, 0, 0)
                .text(TOP, "Punch him off the edge."),
            // 5-3: two messages in a chain ending in target 125.
            new Level(14, 14, 12)
                .add(START, 0, 0, 4, 12, 0, 0, 0, 0)
                .add(MESSAGE, 1, 0, 4, 12, 2, 0, 0, 0)
                .add(MESSAGE, 2, 0, 4, 2, 125, 1, 0, 0)
                .text(TOP, "You made it to the end.")
                .text(TOP, "Press fire to finish."),
        };
    }

    /** A chapter 4 level: a pool to cross on the way from the start to the exit door. */
    static Level pool(int x0, int x1, int exitX) {
        return new Level(24, 14, 10).pool(x0, x1, 10, 12)
            .add(START, 0, 0, 2, 10, 0, 0, 0, 0)
            .add(DOOR, EXIT, 1, exitX, 10, 0, 0, 0, 0);
    }

    static void writeLevels() throws IOException {
        Level[] levels = levels();
        List<byte[]> objects = new ArrayList<>();
        List<byte[]> maps = new ArrayList<>();
        List<byte[]> texts = new ArrayList<>();
        for (Level level : levels) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            records.write(level.objects.size() / 9);
            records.write(level.objects.toByteArray());
            objects.add(records.toByteArray());
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            map.write(new byte[] {0, 0, (byte) level.w, (byte) level.h});
            map.write(level.tiles);
            map.write(level.collision);
            if (level.w * level.h > 1022) {
                throw new IllegalStateException("a level map holds at most 1022 cells");
            }
            maps.add(map.toByteArray());
            texts.add(stringTable(level.texts.toArray()));
        }
        write("lf", archive(objects));
        write("lm", archive(maps));
        write("lt", archive(texts));
    }
}
