/*
 * Carries chat text over one TCP socket, either accepted by the server or opened to the peer's
 * SERVER_PORT. Each constructor starts a reader thread at once; the thread cuts the stream at
 * frame markers, rebuilds messages across reads and hands each to the listener with the peer
 * address. write frames a message and sends it on the caller's thread. Losses are reported to the
 * listener unless setFinished(true) came first.
 */
package com.valnonia.aide.services.wifi;

import com.valnonia.aide.Config;
import com.valnonia.aide.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WifiCommunicator {

    /**
     * Called from the reader thread and, when a write fails, from the thread calling write.
     */
    private final WifiCommunicatorListener listener;

    private final InetAddress address;
    private final Socket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    private boolean finished;

    /**
     * For a socket the server accepted. The reader starts before the constructor returns, so the
     * listener may be called before the caller has stored this object.
     */
    public WifiCommunicator(WifiCommunicatorListener listener, Socket socket)
            throws IOException {
        this.listener = listener;
        this.socket = socket;
        this.address = socket.getInetAddress();
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.finished = false;
        startThread();
    }

    /**
     * Connects from the configured local address, or from any address when it is null, on an
     * ephemeral port; a failed connect throws before any thread starts.
     */
    public WifiCommunicator(WifiCommunicatorListener listener, InetAddress address)
            throws IOException {
        this.listener = listener;
        this.address = address;
        this.socket = new Socket(address, Config.SERVER_PORT, WifiHelper.getLocalAddress(), 0);
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.finished = false;
        startThread();
    }

    private void startThread() {
        new Thread(new Runnable() {

            // At end of stream, read returns -1 at once on every call, so ten such results in a
            // row count as a lost connection; any data read resets the count.
            private static final int MAX_FAILED_READS = 10;

            @Override
            public void run() {
                // the stream is decoded as write encodes it, so a letter cut by a read stays whole
                InputStreamReader reader = new InputStreamReader(inputStream);
                char[] data = new char[1024];
                int len;

                // The message being assembled, kept across reads. It is null between frames, so
                // text outside a frame is skipped.
                StringBuilder sb = null;
                int failedReads = 0;

                while (!isFinished()) {
                    try {
                        len = reader.read(data);
                        if (len == -1) {
                            if (++failedReads == MAX_FAILED_READS) {
                                throw new IOException();
                            }
                            continue;
                        } else {
                            failedReads = 0;
                        }
                        String receivedText = new String(data, 0, len);

                        // messages are framed as "$!" + message + "!$" and may span several reads
                        List<String> receivedStringParts = createPartsList(receivedText);
                        for (String part : receivedStringParts) {
                            // A part that opens a frame starts a new message and drops any
                            // unfinished one.
                            if (part.startsWith(Config.CHAT_MSG_PREFIX)) {
                                sb = new StringBuilder(part);
                            } else if (sb != null) {
                                sb.append(part);
                            } else {
                                continue;
                            }

                            if (part.endsWith(Config.CHAT_MSG_SUFFIX)) {
                                String full = sb.toString();
                                sb = null;
                                // Strips the two-character markers: "$!hi!$" gives "hi" and "$!!$"
                                // gives an empty message.
                                if (full.length() >= 4) {
                                    full = full.substring(2, full.length() - 2);
                                    listener.communicatorRead(full, address);
                                }
                            }
                        }

                    } catch (IOException e) {
                        // The thread reports the loss once, unless it was finished, and exits. A
                        // read blocked when close() runs also throws and ends here.
                        if (!isFinished()) {
                            listener.communicatorLostConnection();
                        }
                        break;
                    }
                }
            }
        }, "WifiCommunicatorThread").start();
    }

    /**
     * Encodes with the default charset, as the reader decodes. An IOException is reported as a
     * lost connection on the caller's thread.
     */
    public void write(final String string) {
        Utils.log("write: " + string);
        try {
            outputStream.write((Config.CHAT_MSG_PREFIX + string + Config.CHAT_MSG_SUFFIX).getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            listener.communicatorLostConnection();
        }
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Each close runs even if an earlier one fails, and all errors are ignored; closing makes a
     * blocked read throw, which ends the reader thread.
     */
    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
        }
        try {
            outputStream.close();
        } catch (IOException e) {
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Cuts the text right after each marker, using the prefix length for both markers: "$!hi!$"
     * becomes "$!", "hi!$" and "", and text with no marker stays one chunk.
     */
    private List<String> createPartsList(String receivedString) {
        List<String> chunks = new ArrayList<String>();
        while (receivedString.contains(Config.CHAT_MSG_PREFIX) || receivedString.contains(Config.CHAT_MSG_SUFFIX)) {
            int prefIdx = receivedString.indexOf(Config.CHAT_MSG_PREFIX);
            int sufIdx = receivedString.indexOf(Config.CHAT_MSG_SUFFIX);
            if (prefIdx == -1) {
                prefIdx = Integer.MAX_VALUE;
            }
            if (sufIdx == -1) {
                sufIdx = Integer.MAX_VALUE;
            }
            int index = Math.min(prefIdx, sufIdx);
            chunks.add(receivedString.substring(0, index + Config.CHAT_MSG_PREFIX.length()));
            receivedString = receivedString.substring(index + Config.CHAT_MSG_PREFIX.length());
        }
        chunks.add(receivedString);
        return chunks;
    }

    public interface WifiCommunicatorListener {

        void communicatorLostConnection();

        void communicatorRead(String message, InetAddress address);
    }
}
