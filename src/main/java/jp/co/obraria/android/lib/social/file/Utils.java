/*
 * Static file helpers that turn I/O failures into return values (null, false or "") instead of
 * throwing; several of them record the exception through Consts.saveException. copy is the shared
 * buffered loop used by copyAssetsFile, unzip, getFileContents and VideoPlayerActivity. sha1
 * hashes an already-open stream for both getSha1Hash and getSha1HashFromAssets. The only state is
 * the buffer-size constant.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.social.Consts;

/**
 * File helpers: assets, SHA-1 hashes and zip extraction.
 */
public class Utils {

    /**
     * Chunk size for each read in copy and sha1.
     */
    private static final int BUFFER_SIZE = 8192;

    /** The names of the files in an assets directory, or null when it cannot be listed. */
    public static String[] getAssetsFiles(Context context, String directory) {
        try {
            return context.getResources().getAssets().list(directory);
        } catch (IOException e) {
            Consts.saveException(e);
            return null;
        }
    }

    /** The SHA-1 of a file as lower-case hex, or null when it cannot be read. */
    public static String getSha1Hash(String filePath) {
        // Try-with-resources closes the stream. A missing file throws FileNotFoundException, an
        // IOException, so it also yields null.
        try (InputStream in = new FileInputStream(filePath)) {
            return sha1(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same as getSha1Hash, but reads through the given AssetManager; returns null if the asset
     * cannot be opened or read.
     */
    public static String getSha1HashFromAssets(AssetManager assetManager, String assetPath) {
        try (InputStream in = assetManager.open(assetPath)) {
            return sha1(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Feeds the stream to SHA-1 in BUFFER_SIZE chunks and renders the 20-byte digest as 40 hex
     * characters. A byte of -1 prints as "ff", because %02x formats a negative Byte as its
     * unsigned value. The checked NoSuchAlgorithmException is wrapped so callers handle a single
     * exception type.
     */
    private static String sha1(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Copies assets/directory/fileName to storagePath + fileName. */
    public static boolean copyAssetsFile(Context context, AssetManager assetManager, String directory,
                                         String fileName, String storagePath) {
        // Plain concatenation, so storagePath must end with a separator: "/data/x/" + "a.png"
        // gives "/data/x/a.png", but "/data/x" would give "/data/xa.png".
        File target = new File(storagePath + fileName);
        // The mkdirs result is ignored; a directory that cannot be created shows up as an
        // IOException when the output file is opened.
        target.getParentFile().mkdirs();
        try (InputStream in = assetManager.open(directory + File.separator + fileName);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Consts.saveException(e);
            return false;
        }
    }

    /**
     * Extracts directory + fileName into directory (which ends with a separator). A file that
     * is not a zip, or an entry that would leave the directory, fails the extraction.
     */
    public static boolean unzip(String fileName, String directory) {
        // The archive itself sits inside the directory it is extracted into.
        File dir = new File(directory);
        File zip = new File(dir, fileName);
        boolean anyEntry = false;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            // The trailing separator stops a sibling such as "/data/outx/f" from passing
            // startsWith against the root "/data/out/".
            String root = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                anyEntry = true;
                File out = new File(dir, entry.getName());
                // An entry such as "../x" resolves outside the root and aborts the whole
                // extraction with false; files already written stay on disk.
                if (!out.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates parents for file entries whose directories have no entry of their own in
                // the archive.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // ZipInputStream returns -1 at the end of the current entry, so copy writes
                    // just this entry. The inner try closes only the output, leaving the zip
                    // stream open for the next entry.
                    copy(in, os);
                }
            }
        } catch (IOException e) {
            Consts.saveException(e);
            return false;
        }
        // A file that is not a zip makes getNextEntry return null at once, so it yields false
        // here, the same as an empty archive.
        return anyEntry;
    }

    /** The contents of a text file (UTF-8), or "" when it cannot be read. */
    public static String getFileContents(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole file is buffered in memory and then decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Consts.saveException(e);
            return "";
        }
    }

    /**
     * Copies until end of stream and neither flushes nor closes either stream; callers own both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
