/*
 * Decrypts packed block tables from an AssetStore and turns them into an AddressIndex. loadIndex
 * drives the work: readMasterData decodes the master stream into one BlockData per block, and
 * buildIndex packs those into per-block cell entries, block weight totals and a sorted lookup key
 * array. Each language returned by DataUtils.languages then gets a block order, either the
 * identity order for "en" or a decrypted short table. The latitude weight table built by the
 * constructor must exist before buildIndex runs, and readMasterData ensures this by creating the
 * loader itself.
 */
package com.elnevia;

import com.elnevia.apiinstance.AssetStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class AddressDataLoader {
    /**
     * Blocks in master-file order; a block's position in this list is the block offset that
     * buildIndex packs into the keys.
     */
    private List<BlockData> blocks;
    /**
     * One weight per latitude band, 4320 in all, each max(1, floor(cos(band centre) × 1546)). Band
     * 0 centres at -90 + 0.5/24 degrees, whose cosine times 1546 is about 0.56, so the max lifts
     * it to 1; band 2160 centres just above the equator and gets 1545.
     */
    private long[] latitudeWeights;

    public AddressDataLoader() {
        this.blocks = new ArrayList<>(627);

        initLatitudeWeights();
    }

    public static AddressIndex loadIndex(AssetStore data) throws IOException {
        InputStream masterData = data.open("att/master.w3w");
        AddressDataLoader loader = AddressDataLoader.readMasterData(masterData);

        masterData.close();
        final AddressIndex index = loader.buildIndex(loader.getBlocks());

        // Every language gets its own order of block offsets, and AddressIndex sums block spans in
        // that order, so the same cell has a different position in each language.
        for (String lang : DataUtils.languages(data)) {
            short[] blockOffsets;
            // English uses the master order directly, offsets 0, 1, 2 … n-1, and reads no table.
            if (lang.equals("en")) {
                blockOffsets = new short[loader.getBlocks().size()];
                for (short i = 0; i < blockOffsets.length; i++) {
                    blockOffsets[i] = i;
                }
            } else {
                InputStream langData = data.open("att/" + lang + ".blocks");
                blockOffsets = AddressDataLoader.readShortTable(langData);
                langData.close();
            }

            index.putBlocks(lang, blockOffsets);
        }

        return index;
    }


    /**
     * Decrypts the stream and returns exactly 627 big-endian shorts (1254 bytes), then closes the
     * streams.
     */
    public static short[] readShortTable(InputStream stream) throws IOException {
        Cipher cipher;
        try {
            cipher = ThreeWordAddress.createCipher();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IOException("AES decrypting Cipher Exception", e);
        }

        CipherInputStream cipherIn = new CipherInputStream(stream, cipher);
        DataInputStream in = new DataInputStream(cipherIn);

        ByteBuffer vertices = ByteBuffer.allocateDirect(1254);
        ReadableByteChannel channel = Channels.newChannel(in);
        // A channel read may fill only part of the buffer, so reading repeats until all 1254 bytes
        // are present.
        while (vertices.remaining() > 0) {
            channel.read(vertices);
        }

        ((Buffer) vertices).rewind();
        in.close();
        cipherIn.close();

        // The view keeps ByteBuffer's default big-endian order, so each pair of bytes forms one
        // short with the high byte first.
        ShortBuffer vertexBuffer = vertices.asShortBuffer();
        short[] data = new short[627];

        vertexBuffer.get(data);

        return data;
    }

    /**
     * Decrypted layout: a UTF string that is read and discarded, a short block count, and then for
     * each block an int cell count, a short, and three arrays of that many shorts holding rows,
     * columns and weights in that order.
     */
    public static AddressDataLoader readMasterData(InputStream source) throws IOException {
        Cipher cipher;
        try {
            cipher = ThreeWordAddress.createCipher();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IOException("AES decrypting Cipher Exception", e);
        }

        CipherInputStream cipherIn = new CipherInputStream(source, cipher);
        DataInputStream in = new DataInputStream(cipherIn);

        // The header string must still be consumed so that the fields after it line up.
        in.readUTF();

        short numBlocks = in.readShort();

        AddressDataLoader loader = new AddressDataLoader();
        // A negative block count read here makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<BlockData> blocks = new ArrayList<>(numBlocks);
        for (int i = 0; i < numBlocks; i++) {
            int count = in.readInt();
            short mostNWBlockCellCount = in.readShort();

            short[] rows = new short[count];
            short[] cols = new short[count];
            short[] weights = new short[count];

            // For example, a count of 300 needs 600 bytes for each array.
            int readCount = (count << 1); // two bytes per short
            // One scratch array serves all three reads; sBuf.get copies each array out before the
            // next readFully overwrites it.
            byte[] b = new byte[readCount];

            // readFully throws EOFException if the stream ends before the whole array has arrived.
            in.readFully(b, 0, readCount);
            ByteBuffer buf = ByteBuffer.wrap(b);
            ShortBuffer sBuf = buf.asShortBuffer().asReadOnlyBuffer();

            sBuf.get(rows);


            in.readFully(b, 0, readCount);
            buf = ByteBuffer.wrap(b);
            sBuf = buf.asShortBuffer().asReadOnlyBuffer();

            sBuf.get(cols);


            in.readFully(b, 0, readCount);
            buf = ByteBuffer.wrap(b);
            sBuf = buf.asShortBuffer().asReadOnlyBuffer();

            sBuf.get(weights);


            blocks.add(new BlockData(
                mostNWBlockCellCount,
                rows,
                cols,
                weights
            ));
        }

        in.close();
        cipherIn.close();

        loader.setBlocks(blocks);

        return loader;
    }

    /**
     * (i + 0.5) / 24 - 90 is the latitude of the band centre in degrees, which is converted to
     * radians before the cosine.
     */
    private void initLatitudeWeights() {
        latitudeWeights = new long[4320];
        for (int i = 0; i < latitudeWeights.length; i++) {
            latitudeWeights[i] = (long) Math.max(1,
                Math.floor(Math.cos((-90 + (i + 0.5) / 24.0) / 180 * Math.PI) * 1546));
        }
    }

    public List<BlockData> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<BlockData> blocks) {
        this.blocks = blocks;
    }

    /**
     * Each cell entry packs, from high bits to low, the running block weight before this cell
     * (from bit 27), the row (bits 13-26) and the column (bits 0-12). The running weight adds
     * latitudeWeights[column] × weight for each cell, and the block's final total goes into
     * weight[].
     */
    public AddressIndex buildIndex(List<BlockData> blockDataList) {
        int totalCellCount = 0;
        for (BlockData blockData : blockDataList) {
            totalCellCount += blockData.rows.length;
        }

        long[] weight = new long[blockDataList.size()];
        long[][] cellIndex = new long[blockDataList.size()][];
        long[] lookupEntries = new long[totalCellCount];

        // lookupStart advances by each block's cell count, so every block writes its keys into its
        // own slice of lookupEntries.
        for (int blockOffset = 0, lookupStart = 0; blockOffset < blockDataList.size(); lookupStart += cellIndex[blockOffset].length, blockOffset++) {
            BlockData blockData = blockDataList.get(blockOffset);

            long blockWeight = 0;

            int cellCount = blockData.rows.length;
            cellIndex[blockOffset] = new long[cellCount];

            for (int i = 0; i < cellCount; ++i) {
                // Uses the weight before this cell is added, so the first cell of every block
                // stores 0 in its upper field. The binary search in AddressIndex.resolvePosition
                // needs these entries to rise along the block, which holds while weights are
                // non-negative.
                cellIndex[blockOffset][i] = (blockWeight << 27) + (blockData.rows[i] << 13) + blockData.columns[i];

                blockWeight += latitudeWeights[blockData.columns[i]] * blockData.weights[i];

                // Key fields: column from bit 42, row in bits 28-41, block offset in bits 18-27
                // and the cell's index in bits 0-17. This allows up to 262144 cells per block and
                // up to 1024 blocks.
                lookupEntries[lookupStart + i] = (((long) blockData.columns[i]) << 42) + (((long) blockData.rows[i]) << 28) + (((long) blockOffset) << 18) + i;
            }

            weight[blockOffset] = blockWeight;
        }

        // Sorting orders the keys by column, then by row, which the binary search in
        // AddressIndex.positionOf depends on.
        Arrays.sort(lookupEntries);

        AddressIndex index = new AddressIndex();
        index.setCellIndex(cellIndex);
        index.setWeights(weight);
        index.setSortedKeys(lookupEntries);

        return index;
    }
}
