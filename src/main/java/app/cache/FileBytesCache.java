/*
 * Keeps each file's full contents in memory by path and reads it at most once unless that read
 * fails. The map lock covers only lookup and creation, while each FileEntry's own lock serializes
 * its read, so concurrent callers for one path wait for a single read.
 */
package app.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class FileBytesCache {

	public HashMap<String, FileEntry> entries = new HashMap<String, FileEntry>();

	public synchronized void clear() {

		entries.clear();
	}

	public byte[] getFileBytes(String imgPath) {
		FileEntry entry = null;
		synchronized (this) {
			entry = entries.get(imgPath);
			if (entry == null) {
				entry = new FileEntry(imgPath);
				entries.put(imgPath, entry);
			}
		}
		return entry.load();
	}

	public class FileEntry {

		public String path;

		public byte[] data;

		public FileEntry(String path) {

			this.path = path;
		}

		/**
		 * The buffer is sized from File.length at call time and filled until full or end of
		 * stream; if the file shrank, trailing bytes stay zero. Any exception resets data to null,
		 * so the next call retries.
		 */
		public synchronized byte[] load() {

			if (data != null) {
				return data;
			}
			FileInputStream fis = null;
			try {
				File imgFile = new File(path);
				fis = new FileInputStream(imgFile);

				int leftSize = (int) imgFile.length();
				int index = 0;
				data = new byte[leftSize];
				while (index < leftSize) {
					int readed = fis.read(data, index, leftSize - index);
					if (readed == -1) {
						break;
					}
					index += readed;
				}
			}
			catch (Exception e) {
				data = null;
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e) {
					}
				}
			}
			return data;
		}
	}
}
