package com.garsavex.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Language;
import com.garsavex.network.api.ImageFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Class to simplify mundane tasks with the storage.
 *
 */

public class StorageHelper {

    public static final int BUFFERED_STREAM_DEFAULT_SIZE = 32768;

    public static final String CHAPTER_MEDIA_PATH_PART = ".chaptermedia";
    public static final String EXT_PHOTO_PATH_FORMAT = "%1$s/%2$s/%3$s/%4$s-%5$s";
    public static final String MAPS_PATH_PREFIX = ".maps/guide-";
    public static final String MAPS_OFFLINE_STORAGE = ".offline";
    public static final String MEDIA_PATH_PART = ".media";
    public static final String PHOTO_PATH_FORMAT = "%1$s/%2$02d/%3$d-%4$s";
    public static final String IMAGE_PATH_PART = ".img";
    public static final String USER_POI_PATH_PART_INTERNAL = ".garsavex_user_photos";
    public static final String USER_PHOTOS_PUBLIC_GALLERY = "Garsavex Photos";
    public static final String OSMDROID_MAPS_DIRECTORY = ".maps";
    public static final long SPACE_UPPER_BOUND_CRITICAL = 50000000L;
    public static final long SPACE_UPPER_BOUND_LOW = 100000000L;
    public static final String PHRASEBOOK_FILES = ".phrasebook_files";



    /**
     * Creates storage directories and prepares full file path to write (or read) .. and prepares the parent directories,
     * so the file path is ready to use directly.
     */

    @NonNull
    public static File preparePhotoPath(Context context, int photoId, ImageFormat fmt) {

        Formatter fm = new Formatter();
        // Photos are bucketed by photoId % 100, zero-padded to two digits, so id 1234 in format
        // "thumb" maps to ".img/34/1234-thumb". A null format gives the "full" suffix.
        String relPath = fm.format(PHOTO_PATH_FORMAT, IMAGE_PATH_PART, photoId % 100, photoId, (fmt != null) ? fmt.toString() : "full").toString();
        File pathStorage = new File(PhotoManager.getImageStoragePath(), relPath);

        String photoFilePathStr = pathStorage.getAbsolutePath();

        File f = new File(photoFilePathStr);
        createParentDir(f);

        fm.close();

        return f;
    }

    /**
     * Creates storage directories and prepares full file path to write (or read) .. and prepares the parent directories,
     * so the file path is ready to use directly.
     */

    @NonNull
    public static File preparePhotoPath(Context context, String photoId, ImageFormat fmt) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // The string id is hashed to a fixed 32-character hex name, so any input, including URLs
        // with slashes, yields one flat file name.
        String backendId = generateIdentifier(photoId);

        Formatter fm = new Formatter();
        // The first two hex characters of the hash become the bucket directory, so for a hash
        // starting "A3" the path is ".img/<photos folder>/A3/A3...-full".
        String relPath = fm.format(
                EXT_PHOTO_PATH_FORMAT, IMAGE_PATH_PART, context.getString(R.string.misc_photos_folder), backendId.substring(0, 2), backendId,
                (fmt != null) ? fmt.toString() : "full").toString();
        File pathStorage = new File(PhotoManager.getImageStoragePath(), relPath);
        String photoFilePathStr = pathStorage.getAbsolutePath();
        File f = new File(photoFilePathStr);
        createParentDir(f);

        fm.close();

        return f;
    }

    /**
     * Creates storage directories and prepares full file path to write (or read) .. and prepares the parent directories,
     * so the file path is ready to use directly.
     */
    @NonNull
    public static File prepareMediaPath(Context context, int mediaId, ImageFormat fmt) {

        File f = getMediaPath(context, mediaId, fmt);
        createParentDir(f);

        return f;
    }

    /**
     *  Creates storage directories and prepares full file path to write (or read) .. and prepares the parent directories,
     *  so the file path is ready to use directly.
     */
    @NonNull
    public static File prepareChapterMediaPath(Context context, Language language, int chapterId, int mediaId, ImageFormat fmt) {

        File f = getChapterMediaPath(context, language, chapterId, mediaId, fmt);
        createParentDir(f);

        return f;
    }

    @NonNull
    public static File getMediaPath(Context context, int mediaId, ImageFormat fmt) {

        Formatter fm = new Formatter();
        // Media files use the same bucket layout as photos under ".media", so id 507 becomes
        // ".media/07/507-full" when no format is given.
        String relPath = fm.format(PHOTO_PATH_FORMAT, MEDIA_PATH_PART, mediaId % 100, mediaId, (fmt != null) ? fmt.toString() : "full").toString();

        File pathStorage = new File(PhotoManager.getImageStoragePath(), relPath);

        String mediaFilePathStr = pathStorage.getAbsolutePath();

        fm.close();

        return new File(mediaFilePathStr);
    }

    @NonNull
    private static File getChapterMediaPath(Context context, Language language, int chapterId, int mediaId, ImageFormat fmt) {

        Formatter fm = new Formatter();
        // The chapter base part replaces the first path segment, so media for chapter 12 in a
        // language sits under ".chaptermedia/12/<language>/" before the usual bucket and file
        // name.
        String relPath = (fm.format(PHOTO_PATH_FORMAT, getChapterMediaBasePathPart(language, chapterId), mediaId % 100, mediaId, (fmt != null) ? fmt.toString() : "full").toString());
        File pathStorage = new File(PhotoManager.getImageStoragePath(), relPath);
        String mediaFilePathStr = pathStorage.getAbsolutePath();
        fm.close();

        return new File(mediaFilePathStr);
    }

    /**
     * this method returns the part of the path which stores media for a certain chapter and language
     */
    private static String getChapterMediaBasePathPart(Language language, int chapterId) {

        // Locale.US keeps the chapter number in ASCII digits whatever the device locale, so the
        // path stays the same across locales.
        return String.format(Locale.US, "%s/%d/%s", CHAPTER_MEDIA_PATH_PART, chapterId, language);
    }

    public static void copyAsset(@NonNull Context context, @NonNull File targetFile, @NonNull String assetPath) throws IOException {

        InputStream isAsset = context.getAssets().open(assetPath);
        writeStream(isAsset, targetFile);
    }

    public static void writeStream(@NonNull InputStream inStream, @NonNull File targetFile)
            throws IOException {

        long startTimeNs = System.nanoTime();

        // Any existing file is removed first so that createNewFile below can succeed; if the
        // delete fails, nothing is written and the old file is left in place.
        if (targetFile.exists()) {

            if (!targetFile.delete()) {

                throw new IOException(
                        "Could not delete old file at: " + targetFile.getAbsolutePath());
            }
        }

        createParentDir(targetFile);

        if (!targetFile.createNewFile()) {

            throw new IOException(
                    "Could not create new file at: " + targetFile.getAbsolutePath());
        }

        OutputStream outStream = new FileOutputStream(targetFile);
        ReadableByteChannel inChannel = Channels.newChannel(inStream);
        WritableByteChannel outChannel = Channels.newChannel(outStream);

        // The channels wrap the given streams, so closing them below also closes the input stream
        // passed in and the file output stream.
        fastChannelCopy(inChannel, outChannel);

        inChannel.close();
        outChannel.close();

        TwLog.i(StorageHelper.class, "Wrote stream to " +
                targetFile + " in " + (System.nanoTime() - startTimeNs) + " ns.");
    }

    public static void copyFile(@NonNull File fromFile, @NonNull File toFile) throws IOException {

        writeStream(new FileInputStream(fromFile), toFile);
    }


    /**
     * Copies data from input to output channel using a direct buffer.
     */
    private static void fastChannelCopy(ReadableByteChannel src, WritableByteChannel dest)
            throws IOException {

        // A 16 KiB direct buffer is reused for every read; compact after each write keeps any
        // bytes that were not written and places them ahead of the next read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16384);

        while (src.read(buffer) != -1) {

            // Prepare the buffer to be drained.
            ((Buffer) buffer).flip();

            // Write to the channel, may block.
            dest.write(buffer);

            // In case the buffer was not drained, move remaining elements to the beginning
            // to be available for the next read.
            buffer.compact();
        }

        // EOF will leave buffer in fill state
        ((Buffer) buffer).flip();

        // Make sure the buffer is drained.
        while (buffer.hasRemaining()) {

            dest.write(buffer);
        }
    }

    public static void createParentDir(File fileOrDir) {

        // A null argument is ignored, and a failed mkdirs only logs a warning, so callers find out
        // about a missing directory only when they open the file.
        if (fileOrDir == null) return;

        File parentDir = fileOrDir.getParentFile();

        if (parentDir == null) {

            String fullPath = fileOrDir.getAbsolutePath();

            TwLog.i(StorageHelper.class, "File " + fullPath +
                    " does not have a parent");

            return;
        }

        if ((!parentDir.exists()) && (!parentDir.mkdirs())) {

            String fullPath = parentDir.getAbsolutePath();

            TwLog.w(StorageHelper.class, "Cannot create parent directory: " + fullPath);
        }
    }

    public static boolean deleteDirectory(File path, boolean sendMessage, Handler sendMessageHandler, int sendMessageWhat, Object sendMessageObj) {

        // A null or missing path counts as already deleted and returns true. The return value
        // reflects only deleting the top directory itself; failures inside it are ignored.
        if (path == null) return true;

        if (!(path.exists())) {

            // Path that should be deleted does not even exist. Ignore and return.
            return true;
        }

        // listFiles returns null if the path is not a readable directory, and the loop below does
        // not guard against that.
        File[] files = path.listFiles();

        for (int i = 0; i < files.length; i++) {

            File f = files[i];

            if (f.isDirectory()) {

                deleteDirectory(f, false, null, 0, null);

            } else {

                f.delete();
            }

            // Progress is reported per top-level entry only; nested directories are deleted
            // without messages.
            if (sendMessage) {
                sendProgressMessage(sendMessageHandler, sendMessageWhat, i, files.length,
                        sendMessageObj);
            }
        }

        return path.delete();
    }

    public static void deleteFileOrDirAsync(File fileOrDir) {

        (new DeleteFileOrDirectoryThread(fileOrDir)).start();
    }

    /**
     * Tries to give a rough estimation about how much total space in bytes is available in the path
     * in which the file is located. Note: this does not reflect the total size of the file (which
     * is most likely much smaller than the total available space ..
     */
    public static long freeBytesInPath(File file) {

        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            // Both factors are cast to long before multiplying so that large volumes do not
            // overflow int. Any failure reports 0 free bytes, which callers will read as full
            // storage.
            return ((long) statFs.getBlockSize()) * ((long) statFs.getFreeBlocks());

        } catch (Exception e) {

            TwLog.e(StorageHelper.class, "could not determine free space with " + file, e);
            return 0L;
        }
    }

    /**
     * Calculates the size of all files recursively.
     */
    public static long getSizeBytesRecursive(File fileOrDir) {

        if (!fileOrDir.isDirectory()) {

            return fileOrDir.length();

        } else {

            long totalSizeBytes = 0L;
            File[] files = fileOrDir.listFiles();

            for (File f : files) {

                // The sum covers only regular file lengths; directory entries themselves add
                // nothing.
                totalSizeBytes = totalSizeBytes + getSizeBytesRecursive(f);
            }

            return totalSizeBytes;
        }
    }

    public static void writeByteArrayToFile(byte[] data, File file) throws IOException {

        if (file.exists()) {

            if (!file.delete()) {

                throw new IOException("Could not delete existing file: " + file.getPath());
            }
        }

        StorageHelper.createParentDir(file);

        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(data);
        outputStream.close();
    }

    public static void writeInputStreamToFile(InputStream inputStream, File out, long sizeHint,
                                              Handler sendMessageHandler, int sendMessageWhat, Object sendMessageObj, TaskKillSwitch killSwitch) throws IOException {

        sendProgressMessage(sendMessageHandler, sendMessageWhat, 0, sizeHint,
                sendMessageObj);

        if (out.exists()) {

            if (!out.delete()) {

                throw new IOException("Could not delete existing file: " + out.getPath());
            }
        }

        StorageHelper.createParentDir(out);

        FileOutputStream fos = new FileOutputStream(out);
        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFERED_STREAM_DEFAULT_SIZE);
        BufferedInputStream bis = new BufferedInputStream(inputStream, BUFFERED_STREAM_DEFAULT_SIZE);
        // Reads go through a 2 KiB array on top of 32 KiB buffered streams on both sides.
        byte buf[] = new byte[2 * 1024];
        int len;

        long totalWrittenBytes = 0;
        final long writtenBytesPerProgressIncrement = 4 * 1024;
        boolean canceledByUser = false;

        while ((len = bis.read(buf)) > 0) {

            // Can user cancel this task?

            if (killSwitch != null && killSwitch.shouldKill()) {

                canceledByUser = true;

                break;
            }

            // Continue to write content to file

            bos.write(buf, 0, len);

            // Update progress

            totalWrittenBytes = totalWrittenBytes + len;

            // Progress is sent when the count of 4 KiB units is a multiple of 10, about every 40
            // KiB. Because reads are not aligned to 4 KiB, several reads in a row can match, and
            // some 40 KiB steps can be skipped.
            if ((((int) (totalWrittenBytes / writtenBytesPerProgressIncrement)) % 10) == 0) {

                // (increase UI progress everytime we recorded 10 x writtenBytesPerProgressIncrement)
                sendProgressMessage(sendMessageHandler, sendMessageWhat, totalWrittenBytes,
                        sizeHint, sendMessageObj);
            }
        }

        // After a cancel, the partly written file stays on disk, and the caller receives an
        // IllegalStateException carrying the kill switch message.
        if (canceledByUser) {

            bos.close();
            bis.close();

            throw new IllegalStateException(killSwitch.getExceptionMessage());
        }

        bos.flush();
        bos.close();
        bis.close();

        // The final message reports sizeHint against sizeHint, so it shows 100% whether or not the
        // real size matched.
        sendProgressMessage(sendMessageHandler, sendMessageWhat, sizeHint,
                sizeHint, sendMessageObj);
    }

    /**
     * file renamer is used inside tarExtract method
     *
     */
    public interface FileRenamer {

        /**
         * does the renaming
         *
         * @param fileName the unchanged file name
         * @return the new file name with correct StorageHelper path
         */
         String doRename(String fileName) throws Exception;
    }

    public static void tarExtract(InputStream inputStream, File doutDir, long size,
                                  Handler sendMessageHandler, int sendMessageWhat, Object sendMessageObj, FileRenamer renamer) throws Exception {

        final int progressIntervalProgress = 50;
        // Progress is sent every size/50 bytes, about 2% steps. For sizes under 50 the interval is
        // 0 and per-byte messages are skipped.
        final long progressInterval = size / progressIntervalProgress;

        long currentWrittenBytes = 0;
        TarInputStream tis = new TarInputStream(new BufferedInputStream(inputStream, 10 * BUFFERED_STREAM_DEFAULT_SIZE));
        TarEntry entry;
        byte data[] = new byte[BUFFERED_STREAM_DEFAULT_SIZE];

        doutDir.mkdirs();
        entry = tis.getNextEntry();

        while (entry != null) {

            int count;
            final String currentFileName;
            final File currentFile;

            if (renamer == null) {

                currentFileName = entry.getName();
                currentFile = new File(doutDir, currentFileName);

            } else {

                currentFileName = renamer.doRename(entry.getName());
                currentFile = new File(doutDir, currentFileName);
            }

            // Every entry, renamed or not, is checked against the canonical target directory, so
            // names such as "../x" or absolute paths abort the whole extraction.
            if (!isInsideDirectory(doutDir, currentFile)) {

                throw new IOException("Tar entry is outside of the target directory: " + entry.getName());
            }

            if (!entry.isDirectory()) {

                // Parent directories of file entries are not created here, so the archive must
                // list each directory entry before the files inside it.
                OutputStream dosx = new FileOutputStream(currentFile, false);

                while ((count = tis.read(data, 0, data.length)) != -1) {

                    // The loop counts one byte at a time so that an exact multiple of the interval
                    // inside a chunk is never missed.
                    for (int i = 0; i < count; i++) {

                        currentWrittenBytes = currentWrittenBytes + 1L;

                        if (progressInterval != 0L) {

                            if (sendMessageHandler != null) {

                                if (currentWrittenBytes % progressInterval == 0L) {

                                    sendProgressMessage(sendMessageHandler, sendMessageWhat,
                                            currentWrittenBytes, size, sendMessageObj);
                                }
                            }
                        }
                    }

                    dosx.write(data, 0, count);
                }

                dosx.close();

                sendProgressMessage(sendMessageHandler, sendMessageWhat, currentWrittenBytes,
                        size, sendMessageObj);

            } else {

                currentFile.mkdir();
            }

            entry = tis.getNextEntry();
        }

        tis.close();
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {

        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A separator is appended before the prefix test, so a sibling such as "/data/out2" does
        // not match "/data/out".
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;

        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }

    public static void sendProgressMessage(Handler handler, int progr, long currentSize, long totalSize, Object obj) {

        if (handler == null) return;

        Message msg = handler.obtainMessage();
        msg.what = progr;

        if (totalSize > 0) {
            // Percent is computed in long before the int cast, so large byte counts do not
            // overflow. With a non-positive total, arg1 and arg2 keep their defaults.
            msg.arg1 = (int) (currentSize * 100 / totalSize);
            msg.arg2 = 100;
        }

        msg.obj = obj;
        handler.sendMessage(msg);
    }

    //----------------------------------------------------------------------
    // The photo id is the upper-case hex MD5 digest of the UTF-8 source string
    //----------------------------------------------------------------------
    private static String generateIdentifier(String url) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        byte[] sourceBytes = url.getBytes("UTF-8");

        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] digestBytes = digest.digest(sourceBytes);

        return toHex(digestBytes);
    }

    private static String toHex(byte[] bytes) {

        BigInteger bi = new BigInteger(1, bytes);
        // The width is two digits per byte with zero padding, so leading zero bytes still give 32
        // characters for MD5.
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Deletes a given File or Directory
     *
     * @return for a directory, the result of deleting it; for a plain file always false
     */
    public static boolean deleteFileOrDir(File fileOrDir) {

        try {

            if (fileOrDir.isDirectory()) {

                return deleteDirectory(fileOrDir, false, null, 0, null);

            } else {

                if (!fileOrDir.delete()) {

                    TwLog.w(StorageHelper.class, "Could not delete file: " + fileOrDir);
                }
            }

        } catch (Exception e) {

            TwLog.w(StorageHelper.class, "Error while deleting files!");
            e.printStackTrace();
        }

        // Plain files fall through to false even when the delete works, and exceptions are logged
        // and also return false.
        return false;
    }

    public static void purgeDirectory(File dir) {

        if (dir == null) return;

        File[] list = dir.listFiles();

        // Only the contents are removed; the directory itself is kept.
        if (list == null) return;

        for (File file : list) {

            if (file.isDirectory()) {

                purgeDirectory(file);
            }

            file.delete();
        }
    }

    /**
     * Reads and returns string content of same named asset - can be huge!
     */
    public static String readStringAsset(@NonNull AssetManager assets, @NonNull String assetPath) {

        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = assets.open(assetPath);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));

            String str;

            // readLine drops line terminators, so the lines are joined with no newlines between
            // them.
            while ((str=in.readLine()) != null) {

                buf.append(str);
            }

            in.close();

            return buf.toString();

        } catch (IOException e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * Reads and returns a giant String
     */
    public static String inputStreamToString(InputStream is) {

        Scanner sc = new Scanner(is, "UTF-8");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // stream. An empty stream gives "".
        sc.useDelimiter("\\A");

        String s = sc.hasNext() ? sc.next() : "";

        try {
            is.close();

        } catch (IOException e) {

            TwLog.w(StorageHelper.class, "Could not close input stream!", e);
        }

        return s;
    }

    private static class DeleteFileOrDirectoryThread extends Thread {

        private File mFileOrDirToDelete;

        public DeleteFileOrDirectoryThread(File fileOrDir) {

            super();
            mFileOrDirToDelete = fileOrDir;
        }

        @Override
        public void run() {

            // Runs on its own unsynchronized thread, and its result is discarded.
            deleteFileOrDir(mFileOrDirToDelete);
        }
    }

    /** To be implemented by receivers of process termination info */
    public interface TaskKillSwitch {

        /**
         * @return true if we should kill, false if we should continue
         */
        boolean shouldKill();

        /**
         * Throw illegal state exception. The subject code *MUST* handle this
         * using a finally if any necessary housekeeping must be performed
         * before killing the internal object runner
         */
        void killIfRequired() throws IllegalStateException;

        /**
         * @return exception text when thrown
         */
        String getExceptionMessage();
    }
}
