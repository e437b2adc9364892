import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Методы для управления файлами.
 */
public final class FileStore implements FileAccess {
	/**
	 * Файловое соединение.
	 */
	private FileConnection connection;
	
	/**
	 * Путь к файлу.
	 */
	private String path;
	
	/**
	 * Флаг для удержания подключения открытым.
	 */
	private boolean keepOpen = false;

	/**
	 * Назначает пустую строку пути для файлового ресурса.
	 */
	public FileStore() {
		this.path = "";
	}

	/**
	 * @see FileAccess#setPath(String)
	 */
	public final void setPath(final String path) {
		this.path = path;
	}

	/**
	 * @see FileAccess#getPath()
	 */
	public final String getPath() {
		return this.path;
	}

	/**
	 * @see FileAccess#close()
	 */
	public final void close() {
		// Safe to call repeatedly; close errors are dropped and the field is nulled only after a
		// successful close.
		try {
			if (this.connection == null) {
				return;
			}
			this.connection.close();
			this.connection = null;
		} catch (final Exception e) {
			// Ignored.
		}
	}

	/**
	 * Открывает файл в режиме "mode", предварительно закрывая ранее открытое соединение.
	 *  
	 * @param mode - режим доступа Connector (READ, WRITE или READ_WRITE).
	 *
	 * @see javax.microedition.io.Connector#READ_WRITE
	 */
	public final void open(final int mode) {
		// Any open failure leaves connection null, which callers test instead of catching
		// exceptions.
		try {
			// Close existing stream.
			close();

			// Start a connection to the specified path.
			this.connection = (FileConnection) Connector.open("file://"
					+ this.path, mode);
		} catch (final Exception e) {
			// A failed open sets connection to null, so the caller sees null instead of an
			// exception.
			this.connection = null;
		}
	}

	/**
	 * @see FileAccess#openRead()
	 */
	public final void openRead() {
		open(Connector.READ);
	}

	/**
	 * @see FileAccess#availableSize()
	 */
	public final long availableSize() {
		// -1 means the path could not be opened.
		long size = -1;

		// Open the connection.
		openRead();

		// Get the free space.
		if (this.connection != null) {
			size = this.connection.availableSize();

			// Close the file.
			close();
		}

		return size;
	}

	/**
	 * @see FileAccess#canWrite()
	 */
	public final boolean canWrite() {
		// Defaults to true when the path cannot be opened; only an IOException from the query
		// gives false.
		boolean returnValue = true;

		// Open the connection.
		openRead();

		try {
			if (this.connection != null) {
				returnValue = this.connection.canWrite();
			}
		} catch (final IOException ioe) {
			returnValue = false;
		} finally {
			// Close the file.
			close();
		}

		return returnValue;
	}

	/**
	 * @see FileAccess#delete()
	 */
	public final boolean delete() {
		// Returns true once delete returns; the unchecked exception of a failed delete gives
		// false.
		boolean returnValue = false;

		// Open the connection.
		open(Connector.WRITE);

		// Check if the file could be found.
		if (this.connection != null) {
			try {
				// Remove the file.
				this.connection.delete();
				returnValue = true;
			} catch (final RuntimeException e) {
				returnValue = false;
			} finally {
				// Close the file.
				close();
			}
		}

		return returnValue;
	}

	/**
	 * @see FileAccess#directorySize(boolean)
	 */
	public final long directorySize(final boolean includeHidden) {
		// -1 means the path could not be opened or the size query failed.
		long size = -1;

		// Open the connection.
		openRead();

		try {
			// Get the size of the specified directory.
			if (this.connection != null) {
				size = this.connection.directorySize(includeHidden);
			}
		} catch (final IOException ioe) {
			size = -1;
		} finally {
			// Close file.
			close();
		}

		return size;
	}

	/**
	 * @see FileAccess#exists()
	 */
	public final boolean exists() {
		boolean exists = false;

		// Open the connection.
		openRead();

		// Return if the file exists.
		if (this.connection != null) {
			exists = this.connection.exists();

			// Close the file.
			close();
		}

		return exists;
	}

	/**
	 * @see FileAccess#fileSize()
	 */
	public final long fileSize() {
		// -1 means the path could not be opened or the size query failed.
		long size = -1;

		// Open the connection.
		openRead();

		try {
			// Get the size of the file.
			if (this.connection != null) {
				size = this.connection.fileSize();
			}
		} catch (final IOException ioe) {
			size = -1;
		} finally {
			// Close file.
			close();
		}

		return size;
	}

	/**
	 * @see FileAccess#isHidden()
	 */
	public final boolean isHidden() {
		boolean returnValue = false;

		// Open the connection.
		openRead();

		try {
			if (this.connection != null) {
				returnValue = this.connection.isHidden();
			}
		} catch (final IOException ioe) {
			returnValue = false;
		} finally {
			// Close the file.
			close();
		}

		return returnValue;
	}

	/**
	 * @see FileAccess#lastModified()
	 */
	public final long lastModified() {
		long result = -1;

		// Open the connection.
		openRead();

		// Get the modification time.
		if (this.connection != null) {
			result = this.connection.lastModified();

			// Close the file.
			close();
		}

		return result;
	}

	/**
	 * @see FileAccess#list()
	 */
	public final String[] list() {
		// null when the path cannot be opened; an empty array when it opens but lists nothing.
		String[] list = null;

		// Open the connection.
		openRead();

		if (this.connection != null) {
			// Get the directory contents.
			list = this.connection.list();

			// Close the file.
			close();

			// Remove the path prefix.
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					// Entries are reduced to their last name, keeping the trailing slash on
					// directories.
					list[i] = baseName(list[i]);
				}
			} else {
				list = new String[0];
			}
		}

		return list;
	}

	/**
	 * @see FileAccess#listRoots()
	 */
	public final String[] listRoots() {
		// Roots come from the registry directly; no connection is opened.
		return FileSystemRegistry.listRoots();
	}

	/**
	 * @see FileAccess#mkdir()
	 */
	public final boolean mkdir() {
		boolean added = false;

		// Open the connection.
		open(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.mkdir();
				added = true;
			}
		} catch (final IOException ioe) {
			added = false;
		} finally {
			// Close the file.
			close();
		}

		return added;
	}

	/**
	 * @see FileAccess#rename(String)
	 */
	public final boolean rename(final String newName) {
		boolean renamed = false;

		// Open the connection.
		open(Connector.WRITE);

		// Return if the file has been renamed.
		if (this.connection != null) {
			renamed = this.connection.rename("file://" + newName);

			// Close the file.
			close();
		}

		return renamed;
	}

	/**
	 * @see FileAccess#uncompressedSize()
	 */
	public final long uncompressedSize() {
		// Reads a little-endian value from the final four bytes but uses only the first three:
		// bytes 0x10,0x27,0x00 give 10000. A file under 4 bytes or any failure gives -1.
		long returnValue;
		InputStream is = null;

		returnValue = 0;
		try {
			// Open the connection.
			openRead();

			// Get the input stream.
			final long fileSize = this.connection.fileSize();
			is = this.connection.openInputStream();

			// Skip to the last four bytes (a skip may skip fewer bytes than asked).
			long left = fileSize - 4;
			for (long n; left > 0 && (n = is.skip(left)) > 0; left -= n) {
			}

			// Get the data; a short file, a short skip or an early end of the stream gives -1.
			final int b0 = is.read(), b1 = is.read(), b2 = is.read();
			returnValue = left != 0 || (b0 | b1 | b2) < 0 ? -1 : b0 + (b1 << 8) + (b2 << 16);
		} catch (final Exception ioe) {
			returnValue = -1;
		} catch (final OutOfMemoryError oome) {
			returnValue = -1;
		} finally {
			// Close the stream and the connection.
			try {
				is.close();
			} catch (final Exception e) {
				// Ignored.
			}
			close();
		}

		return returnValue;
	}

	/**
	 * @see FileAccess#readAll()
	 */
	public final byte[] readAll() {
		byte[] returnValue;
		InputStream is = null;

		returnValue = null;
		try {
			// Open the connection.
			openRead();

			// Get the size of the file.
			final long fileSize = this.connection.fileSize();

			// Get the input stream.
			is = this.connection.openInputStream();

			// Get the data.
			returnValue = new byte[(int) fileSize];
			int done = 0, n;
			while (done < fileSize
					&& (n = is.read(returnValue, done, (int) fileSize - done)) > 0) {
				done += n;
			}
			if (fileSize != done) {
				// Incomplete read.
				returnValue = null;
			}
		} catch (final Exception ioe) {
			returnValue = null;
		} finally {
			// Close the stream and the connection.
			try {
				is.close();
			} catch (final Exception e) {
				// Ignored.
			}
			close();
		}

		return returnValue;
	}

	/**
	 * @see FileAccess#write(byte[])
	 */
	public final boolean write(final byte[] bytes) {
		// Null bytes throw here, before writeRange's catch.
		return write(bytes, 0, bytes.length);
	}

	/**
	 * @see FileAccess#write(byte[], int, int)
	 */
	public final boolean write(final byte[] buffer, final int off,
			final int len) {
		boolean isOK = false;
		OutputStream os = null;

		try {
			// Open a connection to the path.
			open(Connector.READ_WRITE);

			// Recreate the file.
			if (this.connection.exists()) {
				this.connection.delete();
			}
			this.connection.create();

			// Write the buffer to the file.
			os = this.connection.openOutputStream();
			os.write(buffer, off, len);
			os.flush();

			// Close the stream.
			os.close();

			// true only when write, flush and close all succeed.
			isOK = true;
		} catch (final Exception ioe) {
			// Ignored.
		} finally {
			// Close the stream and the connection.
			try {
				os.close();
			} catch (final Exception e) {
				// Ignored.
			}
			close();
		}

		return isOK;
	}

	/**
	 * @see FileAccess#setHidden(boolean)
	 */
	public final void setHidden(final boolean hidden) {
		// Open the connection.
		open(Connector.READ_WRITE);

		try {
			// Set the attribute.
			if (this.connection != null) {
				this.connection.setHidden(hidden);
			}
		} catch (final IOException ioe) {
			// Ignored.
		} finally {
			// Close the connection.
			close();
		}
	}

	/**
	 * @see FileAccess#setWritable(boolean)
	 */
	public final void setWritable(final boolean writeable) {
		// Open the connection.
		open(Connector.READ_WRITE);

		try {
			// Set the attribute.
			if (this.connection != null) {
				this.connection.setWriteable(writeable);
			}
		} catch (final IOException ioe) {
			// Ignored.
		} finally {
			// Close the connection.
			close();
		}
	}

	/**
	 * Возвращает общий размер файловой системы, или -1.
	 */
	public final long totalSize() {
		long size;

		// open the connection
		openRead();

		// get the total size
		size = -1;
		if (this.connection != null) {
			size = this.connection.totalSize();

			// close file
			close();
		}

		return size;
	}

	/**
	 * Копирует файл source в файл destination.
	 * 
	 * @param source - путь к исходному файлу;
	 * @param destination - путь к целевому файлу.
	 * 
	 * @return boolean - признак результата копирования, 
	 *    <br>"true" - файл скопирован, иначе ошибка.
	 */
	public final boolean copy(final String source, final String destination) {
		// Streams and connections opened before a failure are left open on every false return.
		FileConnection sourceFile, destinationFile;
		InputStream in;
		OutputStream out;
		int dataSize, numReads;
		byte buffer[];

		try {
			// Открыть исходный файл.
			sourceFile = (FileConnection) Connector.open("file://" + source);

			// Получить целевой файл.
			destinationFile = (FileConnection) Connector.open("file://"
					+ destination);

			// Удалить существующий целевой файл, чтобы копия заменила его целиком.
			if (destinationFile.exists()) {
				destinationFile.delete();
			}

			// Проверить существование целевого файла.
			if (!destinationFile.exists()) {
				// Создать файл в устройстве.
				destinationFile.create();
				destinationFile.setReadable(true);
				destinationFile.setWriteable(true);
				destinationFile.setHidden(false);
			}

			// Получить потоки.
			in = sourceFile.openInputStream();
			out = destinationFile.openOutputStream();
		} catch (final Exception e) {
			return false;
		}

		// Выделить буфер.
		try {
			// 1 KB buffer, halved after a collection if memory is short.
			buffer = new byte[1024];
		} catch (final OutOfMemoryError oome) {
			System.gc();

			// Попробовать буфер поменьше.
			buffer = new byte[512];
		}

		// Исходные данные.
		dataSize = buffer.length;
		numReads = 0;

		// Копировать частями до конца потока.
		try {
			// Читать часть и записать ее.
			while ((numReads = in.read(buffer, 0, dataSize)) != -1) {
				out.write(buffer, 0, numReads);
			}
		} catch (final Exception e) {
			return false;
		}

		// Закрыть.
		try {
			in.close();
			out.flush();
			out.close();
			sourceFile.close();
			destinationFile.close();
		} catch (final Exception e) {
			return false;
		}

		return true;

	}
	
	/**
	 * Перемещает файл source в файл destination, последовательно выполняет метод 
	 * {@link FileStore#copy(String,  String)} 
	 * и {@link com.motorola.io.FileConnection#delete()}.
	 * 
	 * @param source - путь к исходному файлу;
	 * @param destination - путь к целевому файлу.
	 * 
	 * @return boolean - признак результата перемещения, 
	 *    <br>"true" - файл перемещен, иначе ошибка.
	 */
	public final boolean move(final String source, final String destination) {
		FileConnection file = null;

		// Копировать и удалить.
		if (copy(source, destination)) {
			try {
				// Удалить источник.
				file = (FileConnection) Connector.open("file://" + source,
						Connector.WRITE);
				file.delete();
				return true;
			} catch (final Exception e) {
				return false;
			} finally {
				try {
					file.close();
				} catch (final Exception e) {
					// Ignored.
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Создает поток ввода из файла через файловое соединение.
	 *  
	 * @return InputStream - входной поток.
	 */
	public final InputStream openInputStream() {
		try {
			openRead();
			// The connection stays open for the returned stream; the caller must later call close.
			return this.connection.openInputStream();
		} catch (final Exception ioe) {
			return null;
		}
	}

	/**
	 * Создает поток ввода для файла с размером, прочитанным из его конца.
	 *  
	 * @return InputStream - входной поток.
	 */
	public final InputStream openGzipStream() {
		try {
			// Get the expected size.
			final int size = (int) uncompressedSize();

			// Open the connection.
			openRead();
			return new LengthTrackedInputStream(this.connection
					.openInputStream(), size);
		} catch (final Exception ioe) {
			return null;
		} catch (final OutOfMemoryError oome) {
			return null;
		}
	}

	/**
	 * Получает имя файла.
	 *  
	 * @param aPath - путь к файлу.
	 * 
	 * @return String - имя файла или каталога без пути.
	 */
	private String baseName(final String aPath) {
		int index, slash;

		// Определить позицию.
		index = -1;
		// For "a/b/" the final slash is at the end, so the search steps back to the one before
		// "b"; substring then gives "b/". With no slash, index -1 gives the whole string.
		if ((index = aPath.lastIndexOf('/')) == aPath.length() - 1) {
			// Путь каталога оканчивается косой чертой.
			index = aPath.lastIndexOf('/', index - 1);
			slash = index;
		} else {
			slash = index;
		}

		// Вернуть имя.
		return aPath.substring(slash + 1);
	}

	/**
	 * Задает флаг удержания соединения открытым.
	 * 
	 * @param keepOpen - значение флага.
	 */
	public final void setIncludeHidden(final boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	/**
	 * Возвращает флаг удержания соединения открытым.
	 */
	public final boolean isIncludeHidden() {
		return this.keepOpen;
	}

	public final int typeStringId() {
		return StringUtil.endsWithChar(path, '/') ? 244 : 223;
	}
}
