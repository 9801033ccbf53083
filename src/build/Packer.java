/*
 * Turns the text sources under the input folder into binary files. packResources reads res.txt
 * line by line and gathers the lines under each header until the next header or sound line. It
 * encodes each finished group with resource, which calls writeMenu for menus, and writes the
 * payloads to res.bin in ascending id order. packTexts reads one id-to-string table a language and
 * writes them all into a single indexed file. All output goes through DataOutputStream, so
 * multi-byte numbers are big-endian and strings are modified UTF-8 after a two-byte length.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step (not shipped in the jar): packs the game's readable data in src/main/data into the
 * files ResourceManager reads: res.bin (from res.txt), text.lng (from text.en, text.fr, in
 * ResourceManager.languageCodes order) and the placeholder sounds N.mid that Panel plays.
 *
 * res.txt: "@ID kind ..." starts a resource, the lines below it (up to the next "@") hold its
 * values; '#' starts a comment, "0x" and "$RRGGBB" are hex numbers.
 *   @ID image W H $RRGGBB   flag 1, a one-colour PNG      @ID tiles W H $RRGGBB...  flag 8, one
 *                           colour a tile, side by side
 *   @ID bytes W             flag 2, signed bytes, W a row (W 0: one row of all the values)
 *   @ID ubytes W            flag 9    @ID shorts W   flag 3    @ID ints W   flag 4
 *   @ID menu                flag 7, with the lines: softkey TEXT CMD / items ID... /
 *                           type INDEX FRAME / screen ID TITLE GROUP ICON LEFT RIGHT /
 *                           row LABEL ICON FOOTER CMD PARAM COND (rows of the screen above)
 *   sound ID...             a silent placeholder MIDI "ID.mid" for each id
 * Ids not listed are empty (flag 0).
 */
public class Packer {

    /**
     * A language's position here is the index written for it in text.lng's table, and the language
     * bodies follow in the same order.
     */
    static final String[] LANGUAGES = { "en", "fr" };

    public static void main(String[] args) throws Exception {
        // args[0] is the folder holding res.txt and the text.* files, and args[1] is where the
        // packed files go; the output folder is created if it is missing.
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        packResources(new File(in, "res.txt"), out);
        packTexts(in, new File(out, "text.lng"));
    }

    static void packResources(File source, File out) throws Exception {
        // A TreeMap gives lastKey for the table size, and an id defined twice keeps only its last
        // definition.
        TreeMap<Integer, byte[]> resources = new TreeMap<>();
        // header holds the words of the resource being gathered; it is null before the first '@'
        // line and again right after a sound line.
        String[] header = null;
        List<String[]> lines = new ArrayList<>();
        for (String raw : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            // Everything from the first '#' is cut, so no value can contain '#'.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            // A sound line also closes the open resource. Value lines after it and before the next
            // '@' are dropped, because header is null and the next header clears lines.
            if (words[0].startsWith("@") || words[0].equals("sound")) {
                if (header != null) {
                    // The id is parsed as decimal without number(), so a hex id such as "@0x10"
                    // throws NumberFormatException.
                    resources.put(Integer.parseInt(header[0].substring(1)), resource(header, lines));
                }
                header = null;
                lines.clear();
                if (words[0].equals("sound")) {
                    for (int i = 1; i < words.length; i++) {
                        Files.write(new File(out, words[i] + ".mid").toPath(), SILENT_MIDI);
                    }
                    continue;
                }
                header = words;
            } else {
                lines.add(words);
            }
        }
        // The last resource has no header after it, so it is flushed here.
        if (header != null) {
            resources.put(Integer.parseInt(header[0].substring(1)), resource(header, lines));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Ids run densely from 0 to the largest. With ids 0, 3 and 5, count is 6 and ids 1, 2 and
        // 4 each get one zero byte, the flag 0 of an empty entry. A res.txt with no resources
        // makes lastKey throw NoSuchElementException.
        int count = resources.lastKey() + 1;
        data.writeShort(count);
        for (int id = 0; id < count; id++) {
            byte[] payload = resources.get(id);
            data.write(payload == null ? new byte[1] : payload);
        }
        Files.write(new File(out, "res.bin").toPath(), bytes.toByteArray());
    }

    static byte[] resource(String[] header, List<String[]> lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        String kind = header[1];
        if (kind.equals("image") || kind.equals("tiles")) {
            // A width or height of 0 makes BufferedImage throw, and TYPE_INT_RGB has no alpha, so
            // every colour is opaque.
            BufferedImage image = new BufferedImage(number(header[2]), number(header[3]), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            // Each colour word is one stripe. With W 30 and three colours, the stripes are 10 wide
            // at x 0, 10 and 20. Division rounds down, so with W 10 and three colours they are 3
            // wide at x 0, 3 and 6, and column 9 keeps the new image's black. With no colour words
            // the image stays all black.
            int parts = header.length - 4;
            for (int i = 0; i < parts; i++) {
                // Color(int) reads the low 24 bits as RGB, so a $RRGGBB word maps straight to the
                // fill.
                g.setColor(new Color(number(header[4 + i])));
                g.fillRect(i * image.getWidth() / parts, 0, image.getWidth() / parts, image.getHeight());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            data.writeByte(kind.equals("image") ? 1 : 8);
            // writeShort keeps only the low 16 bits, so the length field holds the PNG size only
            // while it is below 65536 bytes.
            data.writeShort(png.size());
            png.writeTo(data);
        } else if (kind.equals("menu")) {
            data.writeByte(7);
            writeMenu(data, lines);
        } else {
            // Every word of every value line must be a number; values are read row after row in
            // file order.
            List<Integer> values = new ArrayList<>();
            for (String[] line : lines) {
                for (String word : line) {
                    values.add(number(word));
                }
            }
            // A width of 0 makes one row of all the values, so 12 values give width 12 and height
            // 1. With no values and width 0, the modulo below throws ArithmeticException.
            int width = number(header[2]) == 0 ? values.size() : number(header[2]);
            // Any other kind, including "ints" and any misspelling, gets flag 4.
            int flag = kind.equals("bytes") ? 2 : kind.equals("ubytes") ? 9 : kind.equals("shorts") ? 3 : 4;
            // Rows must be full: 12 values in rows of 4 give height 3, but 10 values fail here.
            if (values.size() % width != 0) {
                throw new IllegalArgumentException(header[0] + ": " + values.size() + " values, rows of " + width);
            }
            data.writeByte(flag);
            data.writeShort(width);
            data.writeShort(values.size() / width);
            for (int value : values) {
                if (flag == 3) {
                    data.writeShort(value);
                } else if (flag == 4) {
                    data.writeInt(value);
                } else {
                    // Flags 2 and 9 both write the low eight bits, so 200 and -56 give the same
                    // byte; only the flag tells bytes and ubytes apart.
                    data.writeByte(value);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Sorts the menu lines by their first word, then writes five sections in a fixed order: soft
     * keys, items, types, screen info, then the rows of each screen. The count before each section
     * is one byte, so each list must stay below 256.
     */
    static void writeMenu(DataOutputStream data, List<String[]> lines) throws Exception {
        List<int[]> softKeys = new ArrayList<>(), types = new ArrayList<>();
        List<Integer> items = new ArrayList<>();
        TreeMap<Integer, int[]> screens = new TreeMap<>();
        TreeMap<Integer, List<int[]>> rows = new TreeMap<>();
        // screen is the screen that the following row lines belong to. A row line before any
        // screen line calls rows.get(-1), which returns null and throws NullPointerException.
        int screen = -1;
        for (String[] line : lines) {
            int[] v = new int[line.length - 1];
            for (int i = 0; i < v.length; i++) {
                // Every field after the keyword goes through number, so every menu field is
                // numeric.
                v[i] = number(line[i + 1]);
            }
            switch (line[0]) {
            case "softkey": softKeys.add(v); break;
            case "items": for (int id : v) items.add(id); break;
            case "type": types.add(v); break;
            case "screen":
                screen = v[0];
                // A repeated screen id replaces its info and starts a new row list, dropping its
                // earlier rows.
                screens.put(screen, v);
                rows.put(screen, new ArrayList<>());
                break;
            case "row": rows.get(screen).add(v); break;
            default: throw new IllegalArgumentException("menu: " + line[0]);
            }
        }
        data.writeByte(softKeys.size());
        for (int[] key : softKeys) {
            // Each soft key is written as TEXT as a short, a constant -1 byte, then CMD as one
            // byte. Words after the second are ignored.
            data.writeShort(key[0]);
            data.writeByte(-1);
            data.writeByte(key[1]);
        }
        data.writeByte(items.size());
        for (int id : items) {
            data.writeByte(id);
        }
        data.writeByte(types.size());
        for (int[] type : types) {
            data.writeByte(type[0]);
            data.writeByte(type[1]);
        }
        // Screens run densely up to the largest id. Ids not given get title -1, group 0, and icon,
        // left and right -1. A menu without a screen line makes lastKey throw.
        int count = screens.lastKey() + 1;
        data.writeByte(count);
        for (int id = 0; id < count; id++) {
            int[] info = screens.containsKey(id) ? screens.get(id) : new int[] { id, -1, 0, -1, -1, -1 };
            // info[0] is the screen's own id, which its position already gives, so only TITLE
            // GROUP ICON LEFT RIGHT are written.
            for (int i = 1; i < 6; i++) {
                data.writeByte(info[i]);
            }
        }
        for (int id = 0; id < count; id++) {
            List<int[]> list = rows.containsKey(id) ? rows.get(id) : new ArrayList<int[]>();
            data.writeByte(list.size());
            for (int[] row : list) {
                // Each row takes seven bytes: LABEL ICON FOOTER CMD PARAM, a zero byte, then COND.
                // A row line with fewer than six numbers throws ArrayIndexOutOfBoundsException.
                data.write(new byte[] { (byte) row[0], (byte) row[1], (byte) row[2], (byte) row[3],
                    (byte) row[4], 0, (byte) row[5] });
            }
        }
    }

    static void packTexts(File dir, File out) throws Exception {
        List<String[]> languages = new ArrayList<>();
        int count = 0;
        for (String language : LANGUAGES) {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(new File(dir, "text." + language).toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    int space = line.indexOf(' ');
                    // The id ends at the first space, and a literal backslash-n in the text
                    // becomes a newline. A non-blank, non-comment line with no space makes
                    // substring throw.
                    texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1).replace("\\n", "\n"));
                }
            }
            // All languages share count, the largest id of any file plus one. A shorter table is
            // padded with empty strings below, so every body has the same number of entries. A
            // file with no entries makes lastKey throw.
            count = Math.max(count, texts.lastKey() + 1);
            String[] table = new String[texts.lastKey() + 1];
            for (int id : texts.keySet()) {
                table[id] = texts.get(id);
            }
            languages.add(table);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyData = new DataOutputStream(body);
        int[] offsets = new int[languages.size()];
        for (int l = 0; l < languages.size(); l++) {
            // Offsets are counted from the start of the body, not from the start of the file.
            offsets[l] = body.size();
            String[] table = languages.get(l);
            for (int id = 0; id < count; id++) {
                // writeUTF throws UTFDataFormatException for a text that encodes to more than
                // 65535 bytes.
                bodyData.writeUTF(id < table.length && table[id] != null ? table[id] : "");
            }
        }
        DataOutputStream data = new DataOutputStream(new FileOutputStream(out));
        // The header is a zero short and a zero byte, the language count, and the shared string
        // count, followed by four bytes a language: its index, a zero byte and its body offset as
        // a short. The body follows directly after it.
        data.writeShort(0);
        data.writeByte(0);
        data.writeByte(languages.size());
        data.writeShort(count);
        for (int l = 0; l < languages.size(); l++) {
            data.writeByte(l);
            data.writeByte(0);
            data.writeShort(offsets[l]);
        }
        body.writeTo(data);
        data.close();
    }

    /**
     * "$" is read as hex through parseInt, so "$FFFFFFFF" throws. "0x" is read through a long and
     * cast, so "0xFFFFFFFF" wraps to -1. Anything else is decimal.
     */
    static int number(String word) {
        if (word.startsWith("$")) {
            return Integer.parseInt(word.substring(1), 16);
        }
        if (word.startsWith("0x")) {
            return (int) Long.parseLong(word.substring(2), 16);
        }
        return Integer.parseInt(word);
    }

    /** A format-0 MIDI file of one track holding nothing but its end, a quarter note after the start. */
    static final byte[] SILENT_MIDI = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };
}
