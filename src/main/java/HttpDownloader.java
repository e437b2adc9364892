/*
 * Streams an HTTP response into a local file on a background thread and reports progress and
 * errors through the owning DownloadScreen. start raises the global downloading flag and spawns
 * the thread; run clears the flags and calls download, and any exception is shown as an alert.
 * download opens the connection through the owner and opens or creates the file. It asks the user
 * before overwriting and again before transferring, and copies the data in chunks. After each
 * prompt the thread waits on the shared DownloadScreen.alertPending flag and then reads proceed,
 * which setActive changes. closeStreams releases everything and always runs at the end of
 * download.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class HttpDownloader implements DownloadControl, Runnable {
  private Thread thread;
  /**
   * Set true by reset and changed by setActive; checked after each prompt, where false makes
   * download cancel and return without transferring.
   */
  private boolean proceed;
  private final DownloadScreen owner;
  public String path;
  /**
   * Volatile because cancel can be called from another thread while the copy loop reads it after
   * every chunk.
   */
  private volatile boolean cancelled;
  /**
   * Set only in download's finally block, so it turns true after success, failure and cancellation
   * alike.
   */
  private boolean finished;
  private HttpConnection connection;
  private InputStream input;
  private FileConnection file;
  private OutputStream output;

  public HttpDownloader(DownloadScreen owner) {
    this.thread = null;
    this.proceed = false;
    this.path = "";
    this.owner = owner;
  }

  /**
   * Each call starts a new thread on this same object; the downloading flag raised here is lowered
   * again by closeStreams.
   */
  public final void start(String path) {
    AppState.downloading = true;
    this.path = path;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void setPath(String path) {
    this.path = path;
  }

  public final String getPath() {
    return this.path;
  }

  public final void run() {
    try {
      // Clearing the flags first lets a reused instance start without a stale cancel or refusal
      // left over from an earlier run.
      this.reset();
      this.download();
    } catch (SecurityException e) {
      // A SecurityException gets its own message text; every other exception gets a different text
      // with its message appended.
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(226),
              this.owner.settingsForm
      );
    } catch (Exception e) {
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(227) + e.getMessage(),
              this.owner.settingsForm
      );
    }
  }

  public final void reset() {
    this.cancelled = false;
    this.finished = false;
    this.proceed = true;
  }

  public final void setActive(boolean proceed) {
    this.proceed = proceed;
  }

  public final void cancel() {
    this.cancelled = true;
  }

  /**
   * Only lowers the priority and drops the reference; the running thread is not interrupted and
   * carries on until download ends.
   */
  public final void stop() {
    this.thread.setPriority(Thread.MIN_PRIORITY);
    this.thread = null;
  }

  public final boolean isCancelled() {
    return this.cancelled;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void download() throws Exception {
    if (!AppState.backgroundMode || DownloadScreen.busy) {
      this.owner.showProgress(true, false, 0L, 0L, 0L, 0L);
    }

    // step number reported in the error message
    int stage = 1;

    try {
      if ((this.connection = this.owner.openConnection()) != null) {
        ++stage;
        if ((this.file = (FileConnection) Connector.open("file:///" + this.path, Connector.READ_WRITE)) != null) {
          ++stage;
          boolean exists = this.file.exists();
          ++stage;
          int limit;
          // Only a fresh download onto an existing file asks whether to overwrite; when resuming,
          // the existing bytes are kept.
          if (!AppState.resumeDownloads && exists) {
            DownloadScreen.alertPending = true;
            this.owner.showRetryAlert(-1, -1L, false);

            // wait until the user answers the prompt
            do {
              // Busy-waits with no timeout until the prompt handler clears alertPending.
              Thread.yield();
            } while (DownloadScreen.alertPending);

            if (!this.proceed) {
              this.cancel();
              return;
            }

            try {
              this.file.delete();
              exists = false;
            } catch (Exception e) {
              throw new Exception(ImageScaler.text(221) + e.toString());
            }
          }

          ++stage;
          if (!exists) {
            try {
              this.file.create();
            } catch (Exception e) {
              throw new Exception(ImageScaler.text(222) + e.toString());
            }
          }

          ++stage;
          // Keeps 1 KB of free space in reserve; more than 2 GB counts as 2 GB.
          limit = (int) Math.min(this.file.availableSize(), Integer.MAX_VALUE) - 1024;
          ++stage;
          long offset = 0;
          if (AppState.resumeDownloads) {
            offset = this.file.fileSize();
          }

          ++stage;
          // The Range header must be set before getHeaderField, because reading a header sends the
          // request and afterwards request properties can no longer be set.
          this.connection.setRequestProperty("Range", "bytes=" + offset + "-");
          this.owner.acceptRangesHeader = this.connection.getHeaderField("Accept-Ranges");
          // A missing Accept-Ranges header or the value none is treated as no range support, which
          // is fatal only when resuming.
          if (this.owner.acceptRangesHeader == null || this.owner.acceptRangesHeader.toUpperCase().equals("NONE")) {
            this.owner.rangeSupported = false;
            if (AppState.resumeDownloads && !this.owner.rangeSupported) {
              throw new IOException("Сервер не поддерживает докачивания");
            }
          } else {
            this.owner.rangeSupported = true;
          }

          ++stage;
          // Opening at offset appends after the bytes already on disk; offset is 0 for a new or
          // emptied file.
          this.output = this.file.openOutputStream(offset);
          ++stage;
          long conlen = this.connection.getLength();
          ++stage;
          DownloadScreen.alertPending = true;
          // The second prompt shows the free-space limit, the reported length (-1 when unknown)
          // and range support.
          this.owner.showRetryAlert(limit, conlen, this.owner.rangeSupported);

          // wait until the user answers the prompt
          do {
            Thread.yield();
          } while (DownloadScreen.alertPending);

          if (!this.proceed) {
            this.cancel();
            return;
          }

          // When resuming, the reported length covers only the remaining part. Adding offset gives
          // the total, so 1000 bytes on disk plus 4000 remaining gives conlen 5000.
          if (AppState.resumeDownloads && conlen >= 0L) {
            conlen += offset;
          }

          transfer: {
            // When resuming, nothing is transferred if the local file already covers the total size.
            if (offset != 0L && conlen >= 0L && offset >= conlen)
              break transfer;

            long startTime = System.currentTimeMillis();

            long received = offset;
            if (!AppState.backgroundMode || DownloadScreen.busy) {
              this.owner.showProgress(false, true, 0L, conlen, received, 0L);
            }

            this.input = this.connection.openInputStream();
            ++stage;

            // Only 200 and 206 are accepted; any other status aborts with its code and message.
            if ((this.owner.responseCode = this.connection.getResponseCode()) != HttpConnection.HTTP_OK && this.owner.responseCode != HttpConnection.HTTP_PARTIAL)
              throw new Exception("HTTP " + this.owner.responseCode + ": " + this.connection.getResponseMessage());
            // A 200 to a resume resends the whole file, which must not go after the part on disk.
            if (offset != 0L && this.owner.responseCode == HttpConnection.HTTP_OK)
              throw new IOException("Сервер не поддерживает докачивания");

            ++stage;
            byte[] bytes;
            try {
              // Tries a 3 KB buffer first and, if memory runs out, collects garbage and falls back
              // to 1 KB.
              bytes = new byte[3 * 1024];
            } catch (OutOfMemoryError e) {
              System.gc();
              bytes = new byte[1024];
            }

            ++stage;
            int read;
            do {
              // The cancel flag is checked only after a chunk is written, so at least one read
              // always happens. Flushing each chunk keeps the file on disk current if the transfer
              // stops partway.
              if ((read = this.input.read(bytes, 0, bytes.length)) == -1) {
                break;
              }

              received += read;
              // The counter gets a fixed 40 per chunk on top of the payload size.
              DownloadScreen.receivedBytes += read + 40;
              this.output.write(bytes, 0, read);
              this.output.flush();
              if (!AppState.backgroundMode || DownloadScreen.busy) {
                this.owner.showProgress(false, false, startTime, conlen, received, offset);
              }

              Thread.yield();
            } while (!this.cancelled);

            ++stage;
            DownloadScreen.sentBytes += 160;
            DownloadScreen.receivedBytes += 400;
          }

          // A completion alert is shown only when not interactive; the back command to the
          // settings form is issued only in the foreground and when interactive.
          if (!this.cancelled && !AppState.interactive) {
            AppState.showAlert(
                    ImageScaler.text(207),
                    ImageScaler.text(224),
                    this.owner.settingsForm
            );
          }

          if (!AppState.backgroundMode && !this.cancelled && AppState.interactive) {
            this.owner.commandAction(this.owner.backCommand, this.owner.settingsForm);
          }
        } else {
          throw new Exception(ImageScaler.text(220));
        }
      } else if (!this.cancelled) {
        throw new IOException(ImageScaler.text(219));
      }
    } catch (Exception e) {
      // Once cancelled, any exception is swallowed; otherwise it is rethrown with the stage number
      // for run to display.
      if (!this.cancelled) {
        throw new Exception(e.toString() + " errcode=" + stage);
      }

      this.cancelled = true;
    } finally {
      // This also runs after an early return on a refused prompt, so the resources are always
      // closed and finished is set.
      this.closeStreams();
      this.finished = true;
      this.owner.restoreProgressCommands();
    }

  }

  public final void closeStreams() {
    try {
      // Each resource is closed in its own try block, so one failed close does not skip the rest.
      // Nulling each field makes a repeated call do nothing for that resource.
      if (this.output != null) {
        this.output.close();
        this.output = null;
      }
    } catch (Exception e) {
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(225) + e.toString(),
              this.owner.settingsForm
      );
    }

    try {
      if (this.file != null) {
        this.file.close();
        this.file = null;
      }
    } catch (Exception e) {
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(228) + e.toString() + ImageScaler.text(229),
              this.owner.settingsForm
      );
    }

    try {
      if (this.input != null) {
        this.input.close();
        this.input = null;
      }
    } catch (Exception e) {
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(230) + e.toString(),
              this.owner.settingsForm
      );
    }

    try {
      if (this.connection != null) {
        this.connection.close();
        this.connection = null;
      }
    } catch (Exception e) {
      AppState.showAlert(
              ImageScaler.text(187),
              ImageScaler.text(231) + e.toString(),
              this.owner.settingsForm
      );
    }

    AppState.downloading = false;
    System.gc();
  }
}
