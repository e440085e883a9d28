/*
 * Reads records from a resource laid out as a big-endian 16-bit record count, then one 16-bit size
 * per record, then the record bytes back to back. The constructor reads this header and works out
 * each record's byte offset. readRecord reads the record at the current index and moves to the
 * next one. seekRecord moves forward by skipping bytes, and moves backward by reopening the stream
 * and skipping from the start. The field position follows the stream's byte offset, so a forward
 * seek knows how far it must skip.
 */
package com.bradetro.j2me.io;

import java.io.IOException;
import java.io.InputStream;

public class IndexedResourceReader
{
	public byte buffer[];
	private InputStream stream;
	private int recordCount;
	private int offsets[];
	private int sizes[];
	private int index;
	private String resourceName;
	private int position;
	private int dataStart;

	public IndexedResourceReader(String resource)
	{
		this.resourceName = resource;

		try {
			stream = this.getClass().getResourceAsStream(resourceName);
			recordCount = (stream.read() << 8) + stream.read();
			offsets = new int[recordCount];
			sizes = new int[recordCount];

			// The header takes two bytes for the count and two bytes per size, so with 3 records
			// the data starts at (3+1)<<1 = 8.
			int offset = (recordCount + 1) << 1;
			dataStart = offset;

			for (int i = 0; i < recordCount; i++) {
				offsets[i] = offset;
				// Sizes are unsigned 16-bit values, up to 65535 bytes.
				sizes[i] = (stream.read() << 8) + stream.read();
				offset += sizes[i];
			}
			position = dataStart;
		} catch (Exception exception) { }
	}

	public byte[] readRecord()
	{
		try {
			int size = sizes[index];
			int offset = 0;
			int read = 0;

			buffer = new byte[size];
			// A single read can return fewer bytes than asked for, so reading repeats until the
			// record is full or the stream ends. At end of stream the rest of the buffer stays
			// zero.
			while (offset < size && (read = stream.read(buffer, offset, size - offset)) >= 0) {
				offset += read;
			}
			position += size;
			++index;
			return buffer;
		} catch (IOException exception) {
			return null;
		}
	}

	public final byte[] readRecordAt(int id)
	{
		seekRecord(id);
		return readRecord();
	}

	public void close()
	{
		try {
			stream.close();
		} catch (IOException exception) { }
	}

	public void seekRecord(int id)
	{
		try {
			if (id > index) {
				skipBytes(offsets[id] - position);
				index = id;
				return;
			}
			if (id < index) {
				stream.close();
				stream = this.getClass().getResourceAsStream(resourceName);
				int offset = offsets[id];
				// The reopened stream starts at byte 0, and skipBytes then adds the offset back
				// into position.
				position = 0;
				skipBytes(offset);
				index = id;
			}
		} catch (IOException exception) { }
	}

	public boolean skipRecord()
	{
		try {
			// Returns false once the index is past the last record, without touching the stream.
			if (index >= recordCount)
				return false;
			skipBytes(sizes[index]);
			++index;
			return true;
		} catch (IOException exception) {
			return false;
		}
	}

	private final void skipBytes(int n) throws IOException
	{
		// InputStream.skip may skip fewer bytes than asked, so the remainder is retried until the
		// stream skips nothing more.
		int skip = (int)stream.skip(n);
		int count;

		while (skip < n && (count = (int)stream.skip(n - skip)) > 0)
			skip += count;
		// position moves by the requested count, not by the count the stream reports skipping.
		position += n;
	}
}
