import java.io.IOException;
import java.io.InputStream;

/**
 * Поток ввода с буферизацией.
 * Можно эффективно обрабатывать байты по одному.
 */
public final class BufferedTrackingStream extends InputStream {
	/**
	 * Байтовый буфер.
	 */
	private byte[] buffer;

	/**
	 * Исходный поток, из которого читаются данные.
	 */
	private InputStream source;

	/**
	 * По какому байту считывать буфер.
	 */
	private int position;

	/**
	 * Количество байтов данных (возвращаемое источником) в буфере.
	 */
	private int available;

	/**
	 * Количество прочитанных из источника байтов.
	 */
	public int bytesRead;

	/**
	 * Признак записи прочитанных данных в журнал трассировки.
	 */
	private boolean trackProgress;

	/**
	 * Выделяет буфер, устанавливает начальные значения и,
	 * в зависимости от уровня трассировки
	 * <code>platform</code> и <code>trackProgress</code>,
	 * начинает журнал.
	 * 
	 * @param source - источник.
	 * @param trackProgress - записывать ли прочитанные данные в журнал.
	 * @throws IOException
	 * @see java.io.IOException
	 */
	public BufferedTrackingStream(final InputStream source,
			final boolean trackProgress) throws IOException {
		try {
			this.buffer = new byte[512];
		} catch (final OutOfMemoryError oome) {
			// Retries the same size after a collection; a second failure propagates.
			System.gc();
			this.buffer = new byte[512];
		}

		this.source = source;
		this.bytesRead = 0;
		this.trackProgress = trackProgress;

		// Проверяет на уровень трассировки.
		if (AppState.platform != 0) {
			if (AppState.traceEnabled) {
				if (this.trackProgress) {
					StringUtil.createBuffer(512);
				}
			}
		}
	}

	/**
	 * Заполнение байтового буфера очередными байтами из потока.
	 * 
	 * @throws IOException
	 * @see java.io.IOException
	 */
	private void fill() throws IOException {
		// Выполняет чтение.
		this.position = 0;
		// available is -1 at end of stream, 0 if nothing came; only a positive count updates
		// bytesRead and the log.
		this.available = this.source.read(this.buffer, 0, this.buffer.length);

		// Проверить, прочитаны ли данные.
		if (this.available > 0) {
			this.bytesRead += this.available;

			// Проверяет на уровень трассировки.
			if (AppState.platform != 0) {
				if (AppState.traceEnabled) {
					if (this.trackProgress) {
						for (int i = 0; i < this.available; i++) {
							StringUtil.writeByte(this.buffer[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * Считывает байт с буфера.
	 * 
	 * @return int - байт, или -1 в конце потока.
	 * @throws IOException
	 * @see java.io.IOException
	 */
	public final int read() throws IOException {
		// Refills only when empty; an empty refill of 0 bytes reads past valid data, since only -1
		// returns end of stream.
		if (this.available < 1) {
			fill();

			// Проверить на завершение.
			if (this.available < 0) {
				return -1;
			}
		}

		// Обновляет счетчики, и возвращает байт.
		this.available--;
		// Masked to 0..255 so a byte with the top bit set is not confused with -1.
		return (this.buffer[this.position++] & 0xFF);
	}

	/**
	 * Считывает до len байт из входного потока в массив b.
	 * 
	 * @param b - массив, в который записываются данные.
	 * @param off - начальная позиция для записи в b.
	 * @param len - максимальное количество байтов для чтения.
	 * @return int - фактически прочитанное количество байтов, или
	 *     <br>-1 в конце потока.
	 * @exception IOException
	 * @see java.io.IOException
	 */
	public final int read(final byte[] b, final int off, final int len)
			throws IOException {
		int bytesRead, tot, bi, boff;

		// Initialize.
		tot = 0;

		// Buffered bytes go first; the rest is read straight from the source into b, not through
		// the buffer.
		if (this.available > 0) {
			// Установить, сколько будет передано.
			bytesRead = Math.min(this.available, len);

			// Скопировать буфер в предоставленный байтовый массив.
			System.arraycopy(this.buffer, this.position, b, off, bytesRead);

			// Обновить счетчики.
			this.available -= bytesRead;
			this.position += bytesRead;
			boff = off + bytesRead;

			// Учесть скопированное.
			tot = bytesRead;
		} else {
			boff = off;
		}

		// Читать остаток напрямую из источника.
		bi = len - tot;
		// Loops until len bytes or end of stream, so unlike the usual contract it blocks for the
		// full length; a source returning 0 forever never ends the loop.
		while (bi > 0) {
			bytesRead = this.source.read(b, boff, bi);

			// Проверить на завершение.
			if (bytesRead < 0) {
				// -1 only when nothing at all was delivered; a partial result returns its count.
				if (tot == 0) {
					return (-1);
				} else {
					return (tot);
				}
			}

			// Обновить счетчики.
			this.bytesRead += bytesRead;

			// Проверяет на уровень трассировки.
			if (AppState.platform != 0) {
				if (AppState.traceEnabled) {
					if (this.trackProgress) {
						for (int i = boff; i < boff + bytesRead; i++) {
							StringUtil.writeByte(b[i]);
						}
					}
				}
			}

			// Обновить счетчики.
			bi -= bytesRead;
			tot += bytesRead;
			boff += bytesRead;
		}

		return (tot);
	}

	/**
	 * Проверяет, поддерживает ли этот поток отметку или нет.
	 * 
	 * @return boolean - всегда false.
	 */
	public final boolean markSupported() {
		return false;
	}

	/**
	 * Закрывает исходный поток.
	 * 
	 * @throws IOException
	 * @see java.io.IOException
	 */
	public final void close() throws IOException {
		this.source.close();
	}
}
