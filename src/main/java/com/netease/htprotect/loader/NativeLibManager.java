/*
 * Loads a native library by name from the system library path, or else from a copy extracted out
 * of the app's own APK into a private lib directory. loadLibrary falls back to getLibFile and
 * extractLibrary. extractLibrary picks the APK entry under lib/<abi>/ that matches the device,
 * copies it with copyStream and closes everything through closeQuietly. Later calls reuse an
 * extracted file that already exists.
 */
package com.netease.htprotect.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibManager {
    private static final int bufferSize = 4096;
    private static final String libDirName = "lib";
    /**
     * Retry limit shared by opening the APK as a zip and by the extraction attempts.
     */
    private static final int maxRetries = 5;

    private NativeLibManager() {
    }

    private static File getLibDir(Context context) {
        // getDir creates the directory if it is missing.
        return context.getDir(libDirName, Context.MODE_PRIVATE);
    }

    public static void loadLibrary(Context context, String libName) {
        // A null context or an empty name returns silently without loading anything.
        if (context == null || TextUtils.isEmpty(libName)) {
            return;
        }
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError unused) {
            // The file name comes from System.mapLibraryName, so on Android a name like foo maps
            // to libfoo.so.
            File libFile = getLibFile(context, libName);
            // Extraction runs only when no copy exists yet; an existing file is loaded without
            // re-reading the APK.
            if (!libFile.exists()) {
                extractLibrary(context, libName);
            }
            // If extraction gave up, this throws UnsatisfiedLinkError to the caller; a missing APK
            // entry surfaces earlier as LibraryEntryMissingException.
            System.load(libFile.getAbsolutePath());
        }
    }

    /**
     * Close errors are ignored so that cleanup in finally blocks does not replace the outcome of
     * the main work.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[bufferSize];
        while (true) {
            // Reading stops only when read returns -1 at end of stream.
            int read = inputStream.read(buffer);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    private static File getLibFile(Context context, String libName) {
        return new File(getLibDir(context), System.mapLibraryName(libName));
    }

    // Copies the library for the device ABI out of the APK into the private lib directory, retrying on I/O failures.
    private static void extractLibrary(Context context, String libName) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        ZipFile zipFile = null;
        for (int i = 0; i < maxRetries; i++) {
            try {
                // After 5 failed opens the method returns without extracting.
                zipFile = new ZipFile(new File(applicationInfo.sourceDir), ZipFile.OPEN_READ);
                break;
            } catch (IOException unused) {
            }
        }
        if (zipFile == null) {
            return;
        }
        try {
            // Each attempt resolves the entry and recreates the file. A failure to create or copy
            // moves on to the next attempt, and after five failures the method returns without a
            // complete copy.
            for (int attempt = 0; attempt < maxRetries; attempt++) {
                String entryName;
                ZipEntry entry;
                // On API 21 and later, ABIs are tried in the device's preference order and the
                // first one packaged wins. For example, with arm64-v8a and armeabi-v7a supported
                // but only armeabi-v7a in the APK, the 32-bit library is extracted. Older devices
                // check only Build.CPU_ABI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
                    entry = null;
                    entryName = null;
                    for (String abi : Build.SUPPORTED_ABIS) {
                        entryName = "lib/" + abi + "/" + System.mapLibraryName(libName);
                        entry = zipFile.getEntry(entryName);
                        if (entry != null) {
                            break;
                        }
                    }
                } else {
                    entryName = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(libName);
                    entry = zipFile.getEntry(entryName);
                }
                // A missing entry is not retried: the exception leaves the loop, and the outer
                // finally still closes the zip.
                if (entry == null) {
                    if (entryName != null) {
                        throw new LibraryEntryMissingException(entryName);
                    }
                    throw new LibraryEntryMissingException(libName);
                }
                File libFile = getLibFile(context, libName);
                // The delete is needed because createNewFile returns false when the file still
                // exists, which would send control to the next attempt.
                libFile.delete();
                try {
                    if (!libFile.createNewFile()) {
                        continue;
                    }
                } catch (IOException unused) {
                    continue;
                }
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = zipFile.getInputStream(entry);
                    outputStream = new FileOutputStream(libFile);
                    copyStream(inputStream, outputStream);
                } catch (IOException unused) {
                    continue;
                } finally {
                    // The finally runs before the continue takes effect, so both streams are
                    // closed on success and on failure.
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                }
                // Read and execute are granted to all users, but write only to the owner, because
                // setWritable(true) defaults to owner-only.
                libFile.setReadable(true, false);
                libFile.setExecutable(true, false);
                libFile.setWritable(true);
                break;
            }
        } finally {
            closeQuietly(zipFile);
        }
    }

    /**
     * Unchecked, so it passes through loadLibrary to its caller carrying the entry path that was
     * not found.
     */
    private static class LibraryEntryMissingException extends RuntimeException {
        public LibraryEntryMissingException(String message) {
            super(message);
        }
    }
}
