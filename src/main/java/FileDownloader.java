/*
 * Copies an HTTP response into a local file on a worker thread. start records the path, sets
 * AppState.downloading and launches a thread whose run resets the flags and calls download,
 * turning any exception into an alert on the owner's settings form. download gets the connection
 * from the owner, opens or recreates the file, and pauses twice for owner prompts by spinning
 * until owner.alertPending is cleared. It then copies the body in chunks while reporting progress.
 * closeStreams runs from download's finally block and clears AppState.downloading.
 */
import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class FileDownloader implements DownloadControl, Runnable {

    /**
     * stop lowers this thread's priority and drops the reference without interrupting it, so
     * calling stop before start throws NullPointerException.
     */
    private Thread thread = null;
    /**
     * After each prompt, download cancels and returns if this has been cleared through setActive.
     */
    public boolean active = false;
    /**
     * Volatile so flag changes made on one thread are seen by the other; cancelled is polled after
     * every chunk.
     */
    private volatile boolean cancelled, finished;
    private DownloadScreen owner = null;
    public String path = "";

    /**
     * These four resources are released and set to null by closeStreams.
     */
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private FileConnection fileConnection = null;
    private OutputStream outputStream = null;

    public FileDownloader(DownloadScreen ds) {
        owner = ds;
    }

    public final void start(String filename) {
        AppState.downloading = true;
        path = filename;
        thread = new Thread(this);
        thread.start();
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    /**
     * SecurityException gets its own message because the platform raises it when connection or
     * file access is refused.
     */
    public final void run() {
        try {
            reset();
            download();
        } catch (SecurityException se) {
            AppState.showAlert(ImageScaler.text(187), ImageScaler.text(226), owner.settingsForm);
        } catch (Exception e) {
            AppState.showAlert(ImageScaler.text(187),  ImageScaler.text(227) + e.getMessage(), owner.settingsForm);
        }
    }

    public final void reset() {
        cancelled = false;
        finished = false;
        active = true;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void cancel() {
        cancelled = true;
    }

    public final void stop() {
        thread.setPriority(Thread.MIN_PRIORITY);
        thread = null;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * errCode records the last step reached and is appended to any rethrown failure. For example,
     * if openOutputStream throws, the message ends with " errcode=9", because errCode=6 is set
     * before availableSize and errCode=9 before opening the stream.
     */
    public final void download() throws Exception {
        if (!AppState.backgroundMode || owner.busy) {
            owner.showProgress(true, false, 0, 0, 0, 0);
        }
        boolean exists;
        int availableSizeActual, errCode = 1;
        try {
            connection = owner.openConnection();
            // A null connection after cancel means the user aborted while connecting, so download
            // returns quietly; the finally block still runs.
            if (connection == null) {
                if (cancelled) {
                    return;
                }
                throw new IOException(ImageScaler.text(219));
            }
            errCode=2;
            fileConnection = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
            if (fileConnection == null) {
                throw new Exception(ImageScaler.text(220));
            }
            errCode=3;
            exists = fileConnection.exists();
            errCode=4;
            // With resuming off, an existing file triggers a prompt and is then deleted, so the
            // copy always starts from an empty file.
            if (!AppState.resumeDownloads && exists) {
                owner.alertPending = true;
                owner.showRetryAlert(-1, -1, false);

                // wait until the user has answered the prompt
                do {
                    // This loop spins with yield instead of blocking, so it ends only when another
                    // thread clears owner.alertPending.
                    Thread.yield();
                } while (owner.alertPending);
                if (!active) {
                    cancel();
                    return;
                }
                try {
                    fileConnection.delete();
                    exists = false;
                } catch (Exception e) {
                    throw new Exception(ImageScaler.text(221) + e.toString());
                }
            }
            errCode=5;
            // Creates the file when it was missing or was just deleted; an existing file kept for
            // resuming is reused.
            if (!exists) {
                try {
                    fileConnection.create();
                } catch (Exception e) {
                    throw new Exception(ImageScaler.text(222) + e.toString() + e.toString());
                }
            }
            errCode=6;
            // availableSize returns a long, which is clamped to fit an int. For example,
            // 5,000,000,000 free bytes becomes 2147483647, and subtracting 1024 gives a maxSize of
            // 2147482623.
            availableSizeActual = (int)Math.min(fileConnection.availableSize(), Integer.MAX_VALUE);
            int maxSize;
            maxSize = availableSizeActual - 1024;
            errCode=9;
            outputStream = fileConnection.openOutputStream();
            errCode=10;
            // HttpConnection returns -1 when the length is unknown, and that value is passed
            // unchanged to the prompt and to progress.
            long totalSize = connection.getLength();
            errCode=11;
            // The second prompt gets the space limit, the expected size and owner.rangeSupported
            // before any body bytes are read.
            owner.alertPending = true;
            owner.showRetryAlert(maxSize, totalSize, owner.rangeSupported);
            do {
                Thread.yield();
            } while (owner.alertPending);
            if (!active) {
                cancel();
                return;
            }
            long startTime = System.currentTimeMillis();
            long progress=0;
            if (!AppState.backgroundMode || owner.busy) {
                owner.showProgress(false, true, 0, totalSize, 0, 0);
            }
            inputStream = connection.openInputStream();
            errCode=12;
            owner.responseCode = connection.getResponseCode();
            // Only 200 and 206 continue; 206 is the partial-content reply to a range request.
            if (owner.responseCode != HttpConnection.HTTP_OK && owner.responseCode != HttpConnection.HTTP_PARTIAL) {
                throw new Exception("HTTP " + owner.responseCode + ": " + connection.getResponseMessage());
            }
            else {
                int bufSize = 3072;
                errCode=13;
                byte[] buffer = null;
                // Tries a 3072-byte buffer, and on OutOfMemoryError runs a collection and retries
                // with 1024 bytes.
                try {
                   buffer = new byte[bufSize];
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    buffer = new byte[bufSize = 1024];
                }
                int bytesRead;
                errCode=14;
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    progress += bytesRead;
                    // The owner's counter adds a fixed 40 per chunk on top of the payload, so a
                    // full 3072-byte read adds 3112.
                    owner.receivedBytes += bytesRead+40;
                    outputStream.write(buffer, 0, bytesRead);
                    // Flushing each chunk keeps the bytes already received on disk if a later read
                    // fails.
                    outputStream.flush();
                    if ((!AppState.backgroundMode || owner.busy)) {
                        owner.showProgress(false, false, startTime, totalSize, progress, 0);
                    }
                    // Cancellation is checked only after a chunk is written, so one more chunk can
                    // still land after cancel is called.
                    Thread.yield();
                    if (cancelled) {
                        break;
                    }
                }
                errCode=15;
                // Adds fixed amounts to the owner's traffic counters once the loop ends.
                owner.sentBytes += 160;
                owner.receivedBytes += 400;
            }
            // A completion alert is shown only in non-interactive mode; interactive foreground
            // runs instead return to settings through the back command.
            if (!cancelled) {
                if (!AppState.interactive) {
                    AppState.showAlert(ImageScaler.text(207), ImageScaler.text(224), owner.settingsForm);
                }
            }
            if (!AppState.backgroundMode && !cancelled && AppState.interactive) {
                owner.commandAction(owner.backCommand, owner.settingsForm);
            }
        }
        catch (Exception e) {
            // Failures after a cancel are swallowed; other failures are rethrown as a plain
            // Exception carrying the original text and errCode.
            if (!cancelled) {
                throw new Exception(e.toString() + " errcode=" + errCode);
            }
            cancelled = true;
        } finally {
            // Runs on every exit, including the early returns, so resources are released and
            // finished is set before the owner's commands are restored.
            closeStreams();
            finished = true;
            owner.restoreProgressCommands();
        }
    }

    /**
     * Each resource is closed in its own try block, so one failing close still lets the rest
     * close. A field is set to null only after its close succeeds.
     */
    public final void closeStreams() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ose) {
            AppState.showAlert(ImageScaler.text(187), ImageScaler.text(225) + ose.toString(), owner.settingsForm);
        }
        try {
            if (fileConnection != null) {
                fileConnection.close();
                fileConnection = null;
            }
        } catch (Exception fce) {
            AppState.showAlert(ImageScaler.text(187), ImageScaler.text(228) + fce.toString() + ImageScaler.text(229), owner.settingsForm);
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception ise) {
            AppState.showAlert(ImageScaler.text(187), ImageScaler.text(230) + ise.toString(), owner.settingsForm);
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch(Exception uce) {
            AppState.showAlert(ImageScaler.text(187), ImageScaler.text(231) + uce.toString(), owner.settingsForm);
        }
        // The flag is cleared even if some closes failed.
        AppState.downloading = false;
        System.gc();
    }
}
