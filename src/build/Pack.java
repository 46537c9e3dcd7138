/*
 * Turns each text file in a source directory into a binary resource with the same base name,
 * writing big-endian values through a DataOutputStream over an in-memory buffer. main calls pack
 * for each file. pack splits each line with split, turns value words into ints with values, and
 * hands image records to image. Finished resources are cached in packed, and the start offset of
 * each utf record is kept in utfStarts. That lets an offsets directive pack another resource
 * first, in any directory order, and refer into it. A runtime error on a line is rethrown as an
 * IOException naming the file and line.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step: packs the game's resources from their text sources (src/main/data/NAME.txt) into the binary
 * files NAME the MIDlet reads from its jar. Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 *
 * One directive a line, '#' starts a comment:
 *   byte|short|int V ...        big-endian values; V is decimal, 0x hex, N*V (N times V) or "text" (its chars)
 *   utf "text"                  DataOutputStream.writeUTF, Java escapes (\n, \\u0014, \")
 *   offsets NAME I ...          ints: byte offset in resource NAME of its I-th utf record
 *   image W H PALETTE SHAPE ... [codes C ...]
 *                               an image record: u16 W, u16 H, u8 palette, W*H pixels, s8 code count, codes;
 *                               SHAPE: flat C | box B EDGE FILL | tri_down C | tri_right C
 */
public class Pack {
    /**
     * Set once in main before any pack call; pack resolves NAME.txt against it.
     */
    static File sources;
    static Map<String, byte[]> packed = new HashMap<>();
    /**
     * Holds one list of utf record offsets per resource, in file order, stored together with its
     * packed bytes when that resource finishes.
     */
    static Map<String, List<Integer>> utfStarts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        sources = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : sources.listFiles()) {
            // Only a trailing .txt is stripped, and a resource already packed through an offsets
            // directive comes back from the cache instead of being read again.
            String name = f.getName().replaceFirst("\\.txt$", "");
            Files.write(new File(out, name).toPath(), pack(name));
        }
    }

    static byte[] pack(String name) throws IOException {
        // Each resource is packed at most once per run, so a resource referenced by several
        // offsets directives is read only once.
        if (packed.containsKey(name)) {
            return packed.get(name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Integer> starts = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(new File(sources, name + ".txt").toPath())) {
            lineNumber++;
            List<String> words = split(line);
            if (words.isEmpty()) {
                continue;
            }
            String op = words.get(0);
            try {
                if (op.equals("utf")) {
                    // Taken before writeUTF, this is the offset of the record's 2-byte length
                    // prefix; after 6 bytes of output the record starts at 6.
                    starts.add(out.size());
                    out.writeUTF(words.get(1));
                } else if (op.equals("offsets")) {
                    // Only the side effect is needed here: it fills utfStarts for the named
                    // resource.
                    pack(words.get(1));
                    for (String id : words.subList(2, words.size())) {
                        // Each id indexes that resource's utf records, so "offsets names 0 2"
                        // writes the starts of its first and third records.
                        out.writeInt(utfStarts.get(words.get(1)).get(Integer.parseInt(id)));
                    }
                } else if (op.equals("image")) {
                    image(out, words);
                } else {
                    for (int value : values(words.subList(1, words.size()))) {
                        if (op.equals("byte")) {
                            out.writeByte(value);
                        } else if (op.equals("short")) {
                            out.writeShort(value);
                        } else if (op.equals("int")) {
                            out.writeInt(value);
                        } else {
                            throw new IllegalArgumentException("unknown directive " + op);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A nested pack fails with an IOException, not a RuntimeException, so that error
                // passes through carrying the nested file's name and line.
                throw new IOException(name + ".txt:" + lineNumber + ": " + e, e);
            }
        }
        byte[] result = bytes.toByteArray();
        packed.put(name, result);
        utfStarts.put(name, starts);
        return result;
    }

    static void image(DataOutputStream out, List<String> words) throws IOException {
        int w = Integer.parseInt(words.get(1));
        int h = Integer.parseInt(words.get(2));
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(Integer.parseInt(words.get(3)));
        String shape = words.get(4);
        // The shape arguments are the words from SHAPE up to the codes keyword, or to the end of
        // the line if there is none.
        int[] a = values(words.subList(5, words.indexOf("codes") < 0 ? words.size() : words.indexOf("codes")));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel;
                if (shape.equals("flat")) {
                    pixel = a[0];
                } else if (shape.equals("box")) {
                    // A border B pixels thick gets EDGE; with W=4, H=3 and B=1, only (1,1) and
                    // (2,1) are interior and get FILL.
                    boolean edge = x < a[0] || y < a[0] || x >= w - a[0] || y >= h - a[0];
                    pixel = edge ? a[1] : a[2];
                } else if (shape.equals("tri_down")) {
                    // Row y is filled from 3y/4 to w-1-3y/4, using integer division, so the shape
                    // narrows downward; with w=8, row 0 covers 0..7 and row 4 covers 3..4.
                    pixel = 3 * y / 4 <= x && x <= w - 1 - 3 * y / 4 ? a[0] : 0;
                } else if (shape.equals("tri_right")) {
                    // Column x is filled from row x/2 to h-1-x/2; with h=5, column 0 covers 0..4
                    // and column 4 covers only row 2.
                    pixel = x / 2 <= y && y <= h - 1 - x / 2 ? a[0] : 0;
                } else {
                    throw new IllegalArgumentException("unknown shape " + shape);
                }
                out.writeByte(pixel);
            }
        }
        // The count is written as a single byte ahead of the codes themselves.
        int[] codes = words.contains("codes") ? values(words.subList(words.indexOf("codes") + 1, words.size())) : new int[0];
        out.writeByte(codes.length);
        for (int code : codes) {
            out.writeByte(code);
        }
    }

    static int[] values(List<String> words) {
        List<Integer> list = new ArrayList<>();
        for (String word : words) {
            // A quoted word from split keeps its leading quote, and each following char becomes
            // one value, so "AB" gives 65 and 66.
            if (word.startsWith("\"")) {
                for (char c : word.substring(1).toCharArray()) {
                    list.add((int) c);
                }
                continue;
            }
            // "3*0x10" splits into a count of 3 and the value 16; "-0x10" is parsed as hex with
            // its sign applied, giving -16.
            String[] repeat = word.split("\\*");
            int times = repeat.length == 2 ? Integer.parseInt(repeat[0]) : 1;
            String v = repeat[repeat.length - 1];
            int value = v.matches("-?0x.*") ? (v.startsWith("-") ? -1 : 1) * Integer.parseInt(v.replaceFirst("-?0x", ""), 16)
                    : Integer.parseInt(v);
            for (int i = 0; i < times; i++) {
                list.add(value);
            }
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** Splits a line into words; a "quoted" word keeps a leading quote and has its escapes decoded. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder("\"");
                for (i++; line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\') {
                        d = line.charAt(++i);
                        if (d == 'n') {
                            d = '\n';
                        } else if (d == 'u') {
                            d = (char) Integer.parseInt(line.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    text.append(d);
                }
                i++;
                words.add(text.toString());
            } else {
                int start = i;
                // A bare word ends at whitespace or '#', so "5#x" yields the word 5 and the rest
                // is a comment.
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '#') {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        // For utf, the leading quote marker is removed so that writeUTF receives only the text.
        if (!words.isEmpty() && words.get(0).equals("utf")) {
            words.set(1, words.get(1).substring(1));
        }
        return words;
    }
}
