/*
 * Writes the assets the three-word-address engine of com.elnevia reads, from the fixed tables
 * AREAS and PLACES. main encrypts four files through writeEncrypted: the grid from master, the
 * German block order, and an English and a German word list. writeEncrypted takes its AES key and
 * IV by reflection from com.elnevia.CipherKeys, so the app classes must be built first. kdTree
 * then builds the place tree and, as a side effect, fills a shared list with the places in leaf
 * order. main writes the three text files in that same order. Every Random has a fixed seed, so
 * each run writes the same bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the three-word-address engine's data (src/main/assets: att, wordlists, reversegeocode) in
 * the formats com.elnevia reads, for the squares around the places of the sample guides, with
 * made-up words and places. The encrypted files use the key and IV of com.elnevia.CipherKeys.
 * <p>
 * Run from the project root after a build: {@code java -cp target/classes tools/ElneViaData.java src/main/assets}
 */
public class ElneViaData {
    /** Blocks of the grid; every language's block order lists this many. */
    private static final int BLOCKS = 627;
    /** Words per language: the word indices of the squares of the first position block stay below 2500. */
    private static final int WORDS = 2500;

    /**
     * Covered areas, one grid block each: latitude, longitude of the centre and the number of
     * 1/24-degree bands and cells around it.
     */
    private static final double[][] AREAS = {
        {47.0700, 15.4400, 2},  // Sampleton
        {50.1000, 8.6800, 2},   // Exampleburg
    };

    /** Places for the nearest-place names: latitude, longitude, country, English and German name. */
    private static final String[][] PLACES = {
        {"47.0700", "15.4400", "AT", "Sampleton", "Beispielstadt"},
        {"50.1000", "8.6800", "DE", "Exampleburg", "Exampleburg"},
    };
    private static final String REGION = "Testregion";

    public static void main(String[] args) throws Exception {
        // The default path is relative to the working directory, which is why the tool is run from
        // the project root.
        Path assets = Path.of(args.length > 0 ? args[0] : "src/main/assets");
        writeEncrypted(assets.resolve("att/master.w3w"), master());
        // Only the German block order is written here; the fixed seed makes the shuffle repeat on
        // every run.
        writeEncrypted(assets.resolve("att/de.blocks"), blockOrder(new Random(2)));
        writeEncrypted(assets.resolve("wordlists/en.wordlist_java"), wordList(words(new Random(11), "bdfgklmnprstvz", "aeiou")));
        // The German letter set adds umlauts, so its alphabet and its UTF-8 word table differ from
        // the English ones.
        writeEncrypted(assets.resolve("wordlists/de.wordlist_java"), wordList(words(new Random(12), "bdfghklmnprstwz", "aeiouäöü")));
        // kdTree fills this list in leaf order. The fourth int of each point is its PLACES index,
        // which the loop below reads, so kdTree must run before that loop.
        List<int[]> ordered = new ArrayList<>();
        // The tree and the three text files are written unencrypted, unlike the att and wordlists
        // files.
        Files.write(assets.resolve("reversegeocode/kd_tree_low_memory.data"), kdTree(ordered));
        // A place's line is its record's index in the tree.
        StringBuilder countries = new StringBuilder();
        StringBuilder en = new StringBuilder();
        StringBuilder de = new StringBuilder();
        for (int[] point : ordered) {
            String[] place = PLACES[point[3]];
            countries.append(place[2]).append('\n');
            // Each line holds the place name, a tab and the shared REGION.
            en.append(place[3]).append('\t').append(REGION).append('\n');
            de.append(place[4]).append('\t').append(REGION).append('\n');
        }
        // Files.writeString encodes in UTF-8 by default.
        Files.writeString(assets.resolve("reversegeocode/cities10000.countries.txt"), countries);
        Files.writeString(assets.resolve("reversegeocode/en.cities.txt"), en);
        Files.writeString(assets.resolve("reversegeocode/de.cities.txt"), de);
    }

    /**
     * The grid: per block a run of cells (its first longitude index, its latitude band, its length)
     * for each band of the block's area; the other blocks are empty.
     */
    private static byte[] master() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a two-byte length before the header text.
        out.writeUTF("elnevia grid " + BLOCKS);
        out.writeShort(BLOCKS);
        for (int block = 0; block < BLOCKS; block++) {
            // Only the first AREAS.length blocks get cells, so block i of the grid is AREAS[i].
            // Every later block gets a zero int and a zero short.
            if (block >= AREAS.length) {
                out.writeInt(0);
                out.writeShort(0);
                continue;
            }
            int reach = (int) AREAS[block][2];
            // Latitude is shifted to 0..180 and longitude to 0..360, then multiplied by 24. For
            // Sampleton, (47.07+90)*24 = 3289.68 gives band 3289, and (15.44+180)*24 = 4690.56
            // gives column 4690. All indices stay below 8640, so they fit in a short.
            int band = (int) Math.floor((AREAS[block][0] + 90) * 24);
            int column = (int) Math.floor((AREAS[block][1] + 180) * 24);
            // With reach 2, count is 5. Both the int and the short written next carry 5, so the
            // block gets 5 runs of 5 cells.
            int count = 2 * reach + 1;
            out.writeInt(count);
            out.writeShort(count);
            // The arrays are written one after another rather than interleaved: all start columns
            // first, then all bands, then all lengths.
            for (int i = 0; i < count; i++) {
                // Every run starts at column-reach. For Sampleton, each band covers columns 4688
                // to 4692, which gives a 5 by 5 square.
                out.writeShort(column - reach);
            }
            for (int i = 0; i < count; i++) {
                // The bands rise from band-reach to band+reach, one per run.
                out.writeShort(band - reach + i);
            }
            for (int i = 0; i < count; i++) {
                out.writeShort(count);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] blockOrder(Random random) throws IOException {
        List<Short> order = new ArrayList<>();
        // A short counter is enough because BLOCKS is far below 32767. The output is a permutation
        // of 0..626 as 627 shorts.
        for (short i = 0; i < BLOCKS; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (short block : order) {
            out.writeShort(block);
        }
        return bytes.toByteArray();
    }

    /**
     * Distinct words of two or three syllables, at least four letters each.
     */
    private static List<String> words(Random random, String consonants, String vowels) {
        Set<String> words = new LinkedHashSet<>();
        // The loop runs until WORDS distinct words exist. The LinkedHashSet drops repeats and
        // keeps the order of first generation, and that order becomes the word ids. Words have 4
        // to 7 letters.
        while (words.size() < WORDS) {
            StringBuilder word = new StringBuilder();
            int syllables = 2 + random.nextInt(2);
            for (int i = 0; i < syllables; i++) {
                word.append(consonants.charAt(random.nextInt(consonants.length())));
                word.append(vowels.charAt(random.nextInt(vowels.length())));
            }
            if (random.nextBoolean()) {
                word.append(consonants.charAt(random.nextInt(consonants.length())));
            }
            words.add(word.toString());
        }
        return new ArrayList<>(words);
    }

    /**
     * The words; the alphabet; the words as alphabet indices in sorted order with, per entry, its
     * word id and position; no extra values and no character pairs.
     */
    private static byte[] wordList(List<String> words) throws IOException {
        // The TreeSet orders letters by char value, so the umlauts come after every ASCII letter
        // in the alphabet.
        Set<Character> letters = new java.util.TreeSet<>();
        for (String word : words) {
            for (char c : word.toCharArray()) {
                letters.add(c);
            }
        }
        List<Character> alphabet = new ArrayList<>(letters);
        List<byte[]> keys = new ArrayList<>();
        Integer[] sorted = new Integer[words.size()];
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            byte[] key = new byte[word.length()];
            for (int j = 0; j < key.length; j++) {
                // Each letter becomes its index in the alphabet. With under 30 letters, the index
                // fits in a byte.
                key[j] = (byte) alphabet.indexOf(word.charAt(j));
            }
            keys.add(key);
            sorted[i] = i;
        }
        // Word ids are sorted by their key bytes compared unsigned, which is the order of their
        // alphabet indices. A key that is a prefix of another sorts first: {1,2} comes before
        // {1,2,0}.
        Arrays.sort(sorted, (x, y) -> Arrays.compareUnsigned(keys.get(x), keys.get(y)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<byte[]> utf8 = new ArrayList<>();
        for (String word : words) {
            utf8.add(word.getBytes(StandardCharsets.UTF_8));
        }
        // The first table holds the words as UTF-8 in id order. Umlauts take two bytes, so German
        // byte offsets can run ahead of letter counts.
        writeTable(out, utf8);
        out.writeInt(alphabet.size());
        for (char c : alphabet) {
            // writeChar writes each letter as a two-byte UTF-16 unit.
            out.writeChar(c);
        }
        List<byte[]> sortedKeys = new ArrayList<>();
        for (int id : sorted) {
            sortedKeys.add(keys.get(id));
        }
        writeTable(out, sortedKeys);
        // For each sorted entry, this is the word id that maps it back to the first table.
        for (int id : sorted) {
            out.writeInt(id);
        }
        // The position column is simply 0..n-1, because the entries are already in sorted order.
        for (int i = 0; i < sorted.length; i++) {
            out.writeInt(i);
        }
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Layout: entry count, total byte length, then count+1 end offsets starting at 0, then the
     * concatenated bytes. For entries of 4 and 6 bytes this writes 2, 10, 0, 4, 10 and then 10
     * bytes. Entry i spans offsets i to i+1.
     */
    private static void writeTable(DataOutputStream out, List<byte[]> entries) throws IOException {
        int length = 0;
        for (byte[] entry : entries) {
            length += entry.length;
        }
        out.writeInt(entries.size());
        out.writeInt(length);
        int offset = 0;
        out.writeInt(0);
        for (byte[] entry : entries) {
            offset += entry.length;
            out.writeInt(offset);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
    }

    /**
     * The places as points on a sphere of radius 2^28 in a k-d tree over a power of two of leaves:
     * the leaf count, the split count, the number of record ints, the splits in pre-order, then the
     * records (x, y, z) in leaf order.
     */
    private static byte[] kdTree(List<int[]> ordered) throws IOException {
        List<int[]> points = new ArrayList<>();
        for (int i = 0; i < PLACES.length; i++) {
            double lat = Math.toRadians(Double.parseDouble(PLACES[i][0]));
            double lng = Math.toRadians(Double.parseDouble(PLACES[i][1]));
            double sphereRadius = 2.68435455875E8d;
            double axisDistance = Math.cos(lat) * sphereRadius;
            // Each coordinate is truncated to an int. Their size is at most the radius, so they
            // fit.
            points.add(new int[]{(int) (axisDistance * Math.cos(lng)), (int) (axisDistance * Math.sin(lng)),
                    (int) (sphereRadius * Math.sin(lat)), i});
        }
        // leaves is the smallest power of two that is at least the number of places. Two places
        // give 2 leaves and one split. A single place gives 1 leaf and no splits.
        int leaves = 1;
        while (leaves < points.size()) {
            leaves *= 2;
        }
        // A complete tree over leaves has leaves-1 inner nodes. build stores them in pre-order.
        int[] splits = new int[leaves - 1];
        build(points, 0, leaves, 0, splits, ordered);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(leaves);
        out.writeInt(splits.length);
        // Records come only from places, so when the number of places is not a power of two some
        // leaves stay empty and there are fewer records than leaves.
        out.writeInt(ordered.size() * 3);
        for (int split : splits) {
            out.writeInt(split);
        }
        for (int[] point : ordered) {
            out.writeInt(point[0]);
            out.writeInt(point[1]);
            out.writeInt(point[2]);
        }
        return bytes.toByteArray();
    }

    private static void build(List<int[]> points, int depth, int range, int shift, int[] splits, List<int[]> ordered) {
        // Each node passes at most half of its points to each side, and a node never holds more
        // points than it has leaves. A leaf therefore adds zero points or one.
        if (range == 1) {
            ordered.addAll(points);
            return;
        }
        // The split axis cycles through x, y and z with depth.
        int axis = depth % 3;
        List<int[]> sorted = new ArrayList<>(points);
        sorted.sort((x, y) -> Integer.compare(x[axis], y[axis]));
        int half = range / 2;
        List<int[]> left = sorted.subList(0, Math.min(half, sorted.size()));
        List<int[]> right = sorted.subList(left.size(), sorted.size());
        int leftMax = left.isEmpty() ? 0 : left.get(left.size() - 1)[axis];
        // The split is the midpoint between the largest left value and the smallest right value.
        // The sum is taken as a long so it cannot overflow. With the two PLACES, the root splits
        // on x, and Exampleburg, whose x is smaller, becomes record 0.
        splits[shift] = right.isEmpty() ? leftMax : (int) (((long) leftMax + right.get(0)[axis]) / 2);
        // In pre-order, the left subtree starts right after its node at shift+1. It holds half-1
        // inner nodes, so the right subtree starts at shift+half. With 4 leaves, that puts the
        // root at 0 and its children at 1 and 2.
        build(left, depth + 1, half, shift + 1, splits, ordered);
        build(right, depth + 1, half, shift + half, splits, ordered);
    }

    private static void writeEncrypted(Path file, byte[] data) throws Exception {
        // Class.forName throws ClassNotFoundException unless the built classes are on the
        // classpath.
        Class<?> keys = Class.forName("com.elnevia.CipherKeys");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // Because of the PKCS5 padding, the output is the input length rounded up to the next
        // multiple of 16. An exact multiple gains a full extra 16-byte block.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(field(keys, "aesKey"), "AES"), new IvParameterSpec(field(keys, "aesIv")));
        // newOutputStream creates or truncates the file. It fails if the folder does not exist.
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(cipher.doFinal(data));
        }
    }

    private static byte[] field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works only on a static field. The cast fails if the field is not a byte array.
        return (byte[]) field.get(null);
    }
}
