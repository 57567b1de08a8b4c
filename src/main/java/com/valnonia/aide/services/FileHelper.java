/*
 * Splits an outgoing file into Base64 chunks of at most 64 KiB, each sent as its own JSON packet,
 * and reassembles incoming packets into files under DIRECTORY. Every packet repeats the file name,
 * total size, total part count and byte offset, so the receiver can write each chunk at its own
 * offset. Per-name counters in filesParts track how many parts are still expected. The listener
 * carries each outgoing packet string and is told when a send finishes and when a download starts
 * and ends.
 */
package com.valnonia.aide.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import net.iharder.Base64;

import org.json.JSONObject;

public class FileHelper {

    private static final String JSON_PARTS = "parts";

    private static final String JSON_BUFFER = "buffer";

    private static final String JSON_SIZE = "size";

    private static final String JSON_POS = "pos";

    private static final String JSON_NAME = "name";

    public static final String DIRECTORY = "sdcard/meetport/";

    private static final int BUF_SIZE = 64 * 1024;

    /**
     * Remaining-part count per file name. An entry exists only while a download is in progress,
     * and its presence is what marks later packets as not being the first.
     */
    private final Map<String, Integer> filesParts;

    private final FileHelperListener listener;

    public FileHelper(FileHelperListener listener) {
        filesParts = new HashMap<String, Integer>();
        this.listener = listener;
    }

    public synchronized void receiveFilePart(JSONObject json) {
        try {
            String filename = json.getString(JSON_NAME);
            File fileObj = new File(DIRECTORY + filename);
            String basePath = new File(DIRECTORY).getCanonicalPath();
            // Rejects any name whose canonical path does not lie inside the directory, such as
            // "../x". The thrown exception goes to the catch below, so nothing is written.
            if (!fileObj.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Invalid file name: " + filename);
            }
            boolean firstPart = false;

            // The first packet seen for a name, whatever its pos, deletes any old file, creates
            // the directory and an empty file, and stores the announced part count.
            if (!filesParts.containsKey(filename)) {
                firstPart = true;
                filesParts.put(filename, json.getInt(JSON_PARTS));
                if (fileObj.exists()) {
                    fileObj.delete();
                }
                File directoryFile = new File(DIRECTORY);
                directoryFile.mkdirs();

                fileObj.createNewFile();

                listener.fileStartedDownloading(filename);
            }

            RandomAccessFile out = new RandomAccessFile(fileObj, "rw");
            try {
                if (firstPart) {
                    // Setting the full length on the first packet lets later chunks be written at
                    // any offset in any order.
                    out.setLength(json.getInt(JSON_SIZE));
                }

                // A freshly opened RandomAccessFile has its pointer at 0, so this seeks to the
                // absolute pos.
                out.seek((json.getLong(JSON_POS) - out.getFilePointer()));

                byte[] buffer = stringToBuffer(json.getString(JSON_BUFFER));

                out.write(buffer);
            } finally {
                out.close();
            }

            // Example: with parts 3 the counter goes 3, then 2, then 1. The third packet finds 1,
            // removes the entry and reports the download complete. Counting is per packet, so a
            // duplicate packet also counts.
            if (filesParts.get(filename) == 1) {
                filesParts.remove(filename);
                listener.fileDownloaded(filename);

            } else {
                filesParts.put(filename, filesParts.get(filename) - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFile(FileData fileData) {
        try {
            FileInputStream in = new FileInputStream(fileData.getFile());
            try {
                byte[] buf = new byte[BUF_SIZE];
                long pos = 0;
                int read;
                long size = fileData.getFile().length();
                // Example: a 150000-byte file gives ceil(150000 / 65536) = 3 parts of 65536, 65536
                // and 18928 bytes, at pos 0, 65536 and 131072. An empty file gives 0 parts and
                // sends no packet.
                int parts = (int) Math.ceil((double) size / (double) BUF_SIZE);

                // Size and parts are computed before reading, so every packet repeats the same
                // totals that the receiver uses for setLength and for its counter.
                while ((read = in.read(buf)) > 0) {
                    JSONObject jsonPacket = new JSONObject();

                    jsonPacket.put(CommunicationService.JSON_KEY_ACTION, CommunicationService.JSON_ACTION_SEND_FILE);
                    jsonPacket.put(JSON_BUFFER, Base64.encodeBytes(buf, 0, read));
                    jsonPacket.put(JSON_PARTS, parts);
                    jsonPacket.put(JSON_POS, pos);
                    jsonPacket.put(JSON_NAME, fileData.getName());
                    jsonPacket.put(JSON_SIZE, size);

                    listener.sendFilePart(jsonPacket.toString());

                    pos += read;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called after the try block, even when opening or reading the file threw.
        listener.fileSent(fileData.getName());
    }

    private static byte[] stringToBuffer(String string) {
        try {
            return Base64.decode(string);
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException();
    }

    public interface FileHelperListener {

        public void sendFilePart(String dataString);

        public void fileSent(String filename);

        public void fileStartedDownloading(String filename);

        public void fileDownloaded(String filename);

    }

}
