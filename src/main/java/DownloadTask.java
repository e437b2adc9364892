import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one download on its own thread: reset, open HTTP and file connections, optionally resume
 * from the current file length, confirm with the user, then copy until end of stream or cancel.
 * Connections and streams are released in closeStreams, which also clears AppState.downloading.
 */
public final class DownloadTask implements DownloadControl, Runnable {
	/**
	 * Флаг "остановка".
	 */
	private volatile boolean cancelled;

	/**
	 * Флаг "готово".
	 */
	private boolean finished;

	/**
	 * Владелец.
	 */
	private final DownloadScreen owner;

	/**
	 * HTTP-соединение.
	 */
	private HttpConnection httpConnection;
	
	/**
	 * Файловое соединение.
	 */
	private FileConnection fileConnection;
	
	/**
	 * Поток ввода с HTTP-соединения для чтения данных.
	 */
	private InputStream httpInput;

	/**
	 * Поток вывода в файл.
	 */
	private OutputStream fileOutput;
	
	/**
	 * Путь к файлу.
	 */
	public String path = "";

	/**
	 * Тред.
	 */
	private Thread worker = null;
	
	/**
	 * Активное состояние.
	 */
	private boolean active = false;

	/**
	 * Создает задачу для экрана загрузки.
	 */
	public DownloadTask(final DownloadScreen owner) {
		this.owner = owner;
	}

	/**
	 * Запускает загрузку в отдельном потоке.
	 */
	public final void start(final String path) {
		// Set before the thread starts so a second start request sees a download in progress;
		// closeStreams clears it again.
		AppState.downloading = true;

		this.path = path;

		// A new thread per call; the field only tracks the latest one, so two calls without stop()
		// run two downloads on shared fields.
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Задает путь к файлу.
	 */
	public final void setPath(final String path) {
		this.path = path;
	}

	/**
	 * Получает путь к файлу.
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * Выполняет загрузку.
	 */
	public final void run() {
		try {
			// Готовится к выполнению.
			reset();

			// Закачивает файл.
			download();
		} catch (final SecurityException se) {
			// Permission refusals are reported apart from other failures; every failure ends with
			// an alert over the owner's settings form.
			AppState.showAlert(ImageScaler.text(187), ImageScaler.text(226),
					this.owner.settingsForm);
		} catch (final Exception e) {
			AppState.showAlert(ImageScaler.text(187), ImageScaler
					.text(227)
					+ e.getMessage(), this.owner.settingsForm);
		}
		return;
	}

	/**
	 * Готовит к выполнению.
	 */
	public final void reset() {
		cancelled = false;
		finished = false;
		active = true;
	}

	/**
	 * Активная загрузка.
	 */
	public final void setActive(final boolean active) {
		this.active = active;
	}

	/**
	 * Отменяет загрузку.
	 */
	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Понижает приоритет потока и отпускает его.
	 */
	public final void stop() {
		// This does not interrupt the thread. It lowers its priority and drops the reference; the
		// loop ends only through the cancel flag or end of stream.
		worker.setPriority(Thread.MIN_PRIORITY);
		worker = null;
	}

	/**
	 * Проверяет отмену.
	 */
	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Проверяет завершение загрузки.
	 */
	public final boolean isFinished() {
		return finished;
	}

	/**
	 * Read from the connection and write to the file.
	 * 
	 * @throws Exception
	 */
	public final void download() throws Exception {
		long bytesRead, resumeOffset;
		// Starts at 1 and is bumped after each completed step, so the number appended to a
		// rethrown error shows how far setup got.
		int space, errcode = 1;
		long startTime;
		long bytesExpected;
		boolean exists;
		byte[] buffBytes;
		int bytesChunk;

		// Check if we are in background mode.
		if (!AppState.backgroundMode || DownloadScreen.busy) {
			// Show the progress form.
			this.owner.showProgress(true, false, 0, 0, 0, 0);
		}

		try {
			// Open a connection to the server.
			if ((this.httpConnection = this.owner.openConnection()) == null) {
				// A null connection after a user cancel is a quiet return; otherwise it is an
				// error.
				if (!cancelled) {
					throw new IOException(ImageScaler.text(219));
				} else {
					return;
				}
			}
			errcode++;

			// Open a connection to the file.
			this.fileConnection = (FileConnection) Connector.open("file:///"
					+ path, Connector.READ_WRITE);
			if (this.fileConnection == null) {
				throw new Exception(ImageScaler.text(220));
			}
			errcode++;
			
			// Check if the file exists.
			exists = this.fileConnection.exists();
			errcode++;

			// Check if it's okay to remove.
			if (!AppState.resumeDownloads && exists) {
				// Show an alert with a yes/no choice.
				DownloadScreen.alertPending = true;
				// The -1 arguments ask the owner for the overwrite question rather than the size
				// confirmation.
				this.owner.showRetryAlert(-1, -1,false);

				// Wait for it.
				while (true) {
					// Busy-waits until the alert handler clears alertPending; the handler reports
					// the answer through setActive.
					Thread.yield();
					if (!DownloadScreen.alertPending) {
						break;
					}
				}

				// Check if user wants to overwrite.
				if (!active) {
					cancel();
					return;
				}

				// Delete the file.
				try {
					this.fileConnection.delete();
					exists = false;
				} catch (final Exception e) {
					throw new Exception(ImageScaler.text(221)
							+ e.toString());
				}
			}
			errcode++;

			// Check if it needs created.
			if (!exists) {
				try {
					// Create the file.
					this.fileConnection.create();
				} catch (final Exception e) {
					throw new Exception(ImageScaler.text(222)
							+ e.toString());
				}
			}
			errcode++;

			// Free space, minus a reserve of 1024 bytes.
			space = (int) Math.min(this.fileConnection.availableSize(), Integer.MAX_VALUE) - 1024;
			errcode++;

			// Get file size.
			resumeOffset = 0;
			if (AppState.resumeDownloads) {
				// With resuming on, the existing length becomes the offset: a 4000-byte partial
				// file requests "bytes=4000-".
				resumeOffset = this.fileConnection.fileSize();
			}
			errcode++;

			// Check if range downloads are supported.
			try {
				// Check if this will request only the desired bytes.
				this.httpConnection.setRequestProperty("Range",
						"bytes=" + resumeOffset + "-");

				// Try to get them.
				this.owner.acceptRangesHeader = this.httpConnection
						.getHeaderField("Accept-Ranges");
			} catch (final Exception e) {
				// Ignored.
			}
			// No Accept-Ranges header counts as no range support, which is fatal only when
			// resuming.
			if (this.owner.acceptRangesHeader != null
					&& !this.owner.acceptRangesHeader.toUpperCase().equals(
							"NONE")) {
				this.owner.rangeSupported = true;
			} else {
				this.owner.rangeSupported = false;
				if (AppState.resumeDownloads) {
					// Always true here, since rangeSupported was just set to false.
					if (!this.owner.rangeSupported) {
						throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0434\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f");
					}
				}
			}
			errcode++;

			// Open the output stream to the file at the resume offset.
			this.fileOutput = this.fileConnection.openOutputStream(resumeOffset);
			errcode++;

			// Get content length.
			bytesExpected = this.httpConnection.getLength();
			errcode++;

			// Confirm download.
			DownloadScreen.alertPending = true;
			this.owner.showRetryAlert(space, bytesExpected,
					this.owner.rangeSupported);

			// Wait for it.
			while (true) {
				Thread.yield();
				if (!DownloadScreen.alertPending) {
					break;
				}
			}
			if (!active) {
				cancel();
				return;
			}

			// Check if we're concerned about resuming partial downloads.
			if (AppState.resumeDownloads && bytesExpected >= 0) {
				// Adjust to preserve remaining amount.
				bytesExpected += resumeOffset;
			}

			// Check for early exit conditions (an unknown length is read to the end).
			if (resumeOffset == 0
					|| (bytesExpected < 0 || resumeOffset < bytesExpected)) {
				// Start time to get data.
				startTime = System.currentTimeMillis();
				bytesRead = resumeOffset;

				// Check if we are in background mode.
				if (!AppState.backgroundMode || DownloadScreen.busy) {
					// Show the progress form.
					this.owner.showProgress(false, true, 0, bytesExpected, bytesRead, 0);
				}

				this.httpInput = this.httpConnection.openInputStream();
				errcode++;

				this.owner.responseCode = this.httpConnection.getResponseCode();
				// 206 is the answer to a range request; any other non-200 code is an error
				// carrying the server message.
				if (this.owner.responseCode != HttpConnection.HTTP_OK
						&& this.owner.responseCode != HttpConnection.HTTP_PARTIAL) {
					throw new Exception("HTTP "
							+ this.owner.responseCode
							+ ": " + this.httpConnection.getResponseMessage());
				} else if (resumeOffset != 0
						&& this.owner.responseCode == HttpConnection.HTTP_OK) {
					// A 200 to a resume resends the whole file, which must not go after the part on disk.
					throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0434\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f");
				} else {
					errcode++;

					// Allocate the read buffer.
					try {
						// 3 KB buffer, falling back to 1 KB after a collection if memory is short.
						buffBytes = new byte[3 * 1024];
					} catch (final OutOfMemoryError e) {
						System.gc();
						buffBytes = new byte[1024];
					}
					errcode++;

					while ((bytesChunk = this.httpInput.read(buffBytes, 0,
							buffBytes.length)) != -1) {
						// Update the number of bytes written.
						bytesRead += bytesChunk;
						// The extra 40 per chunk and the fixed 160/400 after the loop are added to
						// the traffic counters as assumed overhead beyond payload bytes.
						DownloadScreen.receivedBytes += (bytesChunk + 40);

						// Write the buffer to the file.
						this.fileOutput.write(buffBytes, 0, bytesChunk);
						// Flushing each chunk keeps the file length matching what was received,
						// which a later resume relies on.
						this.fileOutput.flush();

						// Check if we're in background mode.
						if (!AppState.backgroundMode || DownloadScreen.busy) {
							// Display updated form.
							this.owner.showProgress(false, false, startTime,
										bytesExpected, bytesRead, resumeOffset);
						}

						// Give way to other threads.
						Thread.yield();

						// Check if the user cancelled.
						if (cancelled) {
							// A cancel is seen only between chunks, so a blocked read delays it.
							break;
						}
					}

					errcode++;

					DownloadScreen.sentBytes += 160;
					DownloadScreen.receivedBytes += 400;
				}
			}

			// Check if it was cancelled or terminated.
			if (!cancelled && !AppState.interactive) {
				AppState.showAlert(ImageScaler.text(207),
								ImageScaler.text(224), this.owner.settingsForm);
			}
			if (!AppState.backgroundMode && !cancelled && AppState.interactive) {
				this.owner.commandAction(this.owner.backCommand, this.owner.settingsForm);
			}
		} catch (final Exception e) {
			// Check if the user cancelled.
			if (!cancelled) {
				// Errors after a cancel are swallowed, since closing connections from the cancel
				// path can make the current call fail.
				throw new Exception(e.toString() + " errcode=" + errcode);
			} else {
				cancelled = true;
				return;
			}
		} finally {
			// Close streams.
			closeStreams();

			// Done.
			finished = true;
			this.owner.restoreProgressCommands();
		}
	}

	/**
	 * Close streams and connections.
	 */
	public final void closeStreams() {
		// Close the output stream.
		try {
			if (this.fileOutput != null) {
				this.fileOutput.close();
				this.fileOutput = null;
			}
		} catch (final Exception e) {
			AppState.showAlert(ImageScaler.text(187),
							ImageScaler.text(225)+ e.toString(),
							this.owner.settingsForm);
		}

		try {
			// Close the file connection.
			if (this.fileConnection != null) {
				this.fileConnection.close();
				this.fileConnection = null;
			}
		} catch (final Exception e) {
			AppState.showAlert(ImageScaler.text(187),
							ImageScaler.text(228)+ e.toString()+ ImageScaler.text(229),
							this.owner.settingsForm);
		}

		// Close the stream to the web.
		try {
			if (this.httpInput != null) {
				this.httpInput.close();
				this.httpInput = null;
			}
		} catch (final Exception e) {
			AppState.showAlert(ImageScaler.text(187),
							ImageScaler.text(230)+ e.toString(),
							this.owner.settingsForm);
		}

		try {
			// Close the web connection.
			if (this.httpConnection != null) {
				this.httpConnection.close();
				this.httpConnection = null;
			}
		} catch (final Exception e) {
			AppState.showAlert(ImageScaler.text(187),
							ImageScaler.text(231)+ e.toString(), this.owner.settingsForm);
		}

		// Cleared here rather than in run, so every exit from download releases the flag.
		AppState.downloading = false;
		System.gc();
	}
}
