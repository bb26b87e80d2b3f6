/*
 * Wraps a MIDP record store so that each record written through it is XOR-scrambled with a
 * device-derived key and followed by five check bytes. Each record read back is checked and
 * unscrambled. Opening, closing, listing, listeners and metadata calls pass straight to the
 * wrapped store; only the add, set, get, size and enumeration calls change the data. The key is
 * built once from system properties and kept in a static cache that all instances share, so every
 * store in the running application uses the same key.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class EncryptedRecordStore {
	private RecordStore rs = null;

	public EncryptedRecordStore(RecordStore rs) {
		this.rs = rs;
	}

	public static EncryptedRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary);
		return new EncryptedRecordStore(rs);
	}

	public static EncryptedRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary, authmode, writable);
		return new EncryptedRecordStore(rs);
	}

	public static EncryptedRecordStore openRecordStore(String recordStoreName, String vendorName, String suiteName) throws RecordStoreException, RecordStoreNotFoundException {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, vendorName, suiteName);
		return new EncryptedRecordStore(rs);
	}

	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		rs.closeRecordStore();
	}

	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException, RecordStoreNotFoundException {
		RecordStore.deleteRecordStore(recordStoreName);
	}

	public void setMode(int authmode, boolean writable) throws RecordStoreException {
		rs.setMode(authmode, writable);
	}

	public static String[] listRecordStores() {
		return RecordStore.listRecordStores();
	}

	public String getName() throws RecordStoreNotOpenException {
		return rs.getName();
	}

	/**
	 * Shared by all instances and filled on the first getKey call; later calls return it without
	 * reading the properties again.
	 */
	static byte[] cachedKey = null;

	/**
	 * Computes an encryption key derived from device-specific information (IMEI, platform, etc.).
	 * Used by encodeRecord/getRecord to obfuscate stored data.
	 *
	 * @return Computed encryption key.
	 */
	static byte[] getKey() {
		if (cachedKey != null) return cachedKey;
		String[] props = new String[] { "Platform", "microedition.platform", "phone.imei", "com.nokia.imei", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei" };
		String deviceInfo = "";

		// Concatenates whichever of these system properties are set, in array order, and skips the
		// unset ones.
		for (int i = 0; i < props.length; i++) {
			String value = System.getProperty(props[i]);
			if (value != null) deviceInfo += value;
		}

		// Base key bytes, mixed with the device properties below
		byte[] temp = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] key = temp;
		byte[] infoBytes = deviceInfo.getBytes();

		// Each device-info byte is XORed into every key byte. Because XOR is order-independent,
		// the order of the properties does not change the result.
		for (int i = 0; i < infoBytes.length; i++) {
			for (int j = 0; j < key.length; j++) key[j] ^= infoBytes[i];
		}

		cachedKey = key;
		return key;
	}

	public int getVersion() throws RecordStoreNotOpenException {
		return rs.getVersion();
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		return rs.getNumRecords();
	}

	public int getSize() throws RecordStoreNotOpenException {
		return rs.getSize();
	}

	public int getSizeAvailable() throws RecordStoreNotOpenException {
		return rs.getSizeAvailable();
	}

	public long getLastModified() throws RecordStoreNotOpenException {
		return rs.getLastModified();
	}

	public void addRecordListener(RecordListener listener) {
		rs.addRecordListener(listener);
	}

	public void removeRecordListener(RecordListener listener) {
		rs.removeRecordListener(listener);
	}

	public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
		return rs.getNextRecordID();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		byte[] temp = encodeRecord(data, offset, numBytes);
		return rs.addRecord(temp, 0, temp.length);
	}

	/**
	 * Returns a new array of numBytes + 5 bytes: the scrambled copy of
	 * data[offset..offset+numBytes) followed by five check bytes. The caller's array is left
	 * unchanged.
	 */
	static byte[] encodeRecord(byte[] data, int offset, int numBytes) {
		byte[] temp = new byte[numBytes + 5];
		System.arraycopy(data, offset, temp, 0, numBytes);
		byte[] key = getKey();

		byte[] crc = new byte[] { 0x05, 0x02, 0x03, 0x04, 0x01 };
		int lastKey;
		int keyLength = key.length;
		int crcIndex;

		for (int i = 0; i < numBytes; i++) {

			// Byte i is XORed with key bytes 0 through i % keyLength, a growing prefix of the key;
			// with the six-byte key, byte 8 uses key bytes 0, 1 and 2.
			lastKey = i % keyLength;

			for (int j = 0; j <= lastKey; j++) {
				temp[i] ^= key[j];
			}

			// The check bytes start from a fixed pattern and take the scrambled bytes in turn.
			// With 7 bytes, bytes 0 and 5 fold into check byte 0, bytes 1 and 6 into check byte 1,
			// and bytes 2 to 4 into one check byte each.
			crcIndex = i % 5;
			crc[crcIndex] ^= temp[i];
		}

		System.arraycopy(crc, 0, temp, numBytes, 5);

		return temp;
	}

	public void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		rs.deleteRecord(recordId);
	}

	public int getRecordSize(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		int size = rs.getRecordSize(recordId);
		// Reports the unscrambled length by dropping the trailer; a stored record shorter than
		// five bytes is reported at its raw size.
		if (size >= 5) size -= 5;
		return size;
	}

	public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] temp = getRecord(recordId);
		int bytesUsed = temp.length;
		// Copies only as much as fits after offset and returns that count, so a short buffer
		// receives a truncated record.
		if ((offset + bytesUsed) > buffer.length) bytesUsed = buffer.length - offset;
		System.arraycopy(temp, 0, buffer, offset, bytesUsed);
		return bytesUsed;
	}

	public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = rs.getRecord(recordId);
		if (data == null) return null;

		byte[] key = getKey();

		byte[] crc = new byte[] { 0x05, 0x02, 0x03, 0x04, 0x01 };

		// The check is recomputed over the stored, still-scrambled bytes, which matches how
		// encodeRecord built it after scrambling.
		for (int i = 0, crcIndex, dataLength = data.length - 5; i < dataLength; i++) {
			crcIndex = i % 5;
			crc[crcIndex] ^= data[i];
		}

		for (int i = 0, dataLength = data.length - 5; i < 5; i++) {
			// Any mismatched check byte makes the read return null instead of data.
			if (data[i + dataLength] != crc[i]) return null;
		}

		int keyLength = key.length;
		// Repeating the same prefix XOR as encodeRecord restores the original bytes, since XORing
		// a value twice cancels out.
		for (int i = 0, dataLength = data.length - 5, lastKey, m; i < dataLength; i++) {
			lastKey = i % keyLength;

			for (m = 0; m <= lastKey; m++) {
				data[i] ^= key[m];
			}
		}

		byte[] temp = new byte[data.length - 5];
		System.arraycopy(data, 0, temp, 0, temp.length);

		return temp;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
		byte[] temp = encodeRecord(newData, offset, numBytes);
		rs.setRecord(recordId, temp, 0, temp.length);
	}

	/**
	 * Unscrambles by running encodeRecord over the bytes before the trailer, since the XOR pattern
	 * cancels itself, and keeps only those bytes. Unlike getRecord, it does not compare the check
	 * bytes.
	 */
	static byte[] decodeRecord(byte[] data) {
		byte[] temp = new byte[data.length - 5];
		System.arraycopy(encodeRecord(data, 0, temp.length), 0, temp, 0, temp.length);
		return temp;
	}

	/** Filters, comparators and the records read from the enumeration see decoded data. */
	public RecordEnumeration enumerateRecords(final RecordFilter filter, final RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
		// The filter and comparator are wrapped only when given, so null still means no filtering
		// or ordering on the underlying store.
		final RecordEnumeration records = rs.enumerateRecords(filter == null ? null : new RecordFilter() {
			public boolean matches(byte[] candidate) {
				return filter.matches(decodeRecord(candidate));
			}
		}, comparator == null ? null : new RecordComparator() {
			public int compare(byte[] rec1, byte[] rec2) {
				return comparator.compare(decodeRecord(rec1), decodeRecord(rec2));
			}
		}, keepUpdated);
		// Id-based navigation passes straight through. nextRecord and previousRecord read through
		// getRecord, so they return unscrambled bytes, or null when the check fails.
		return new RecordEnumeration() {
			public int numRecords() { return records.numRecords(); }
			public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException { return getRecord(records.nextRecordId()); }
			public int nextRecordId() throws InvalidRecordIDException { return records.nextRecordId(); }
			public byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException { return getRecord(records.previousRecordId()); }
			public int previousRecordId() throws InvalidRecordIDException { return records.previousRecordId(); }
			public boolean hasNextElement() { return records.hasNextElement(); }
			public boolean hasPreviousElement() { return records.hasPreviousElement(); }
			public void reset() { records.reset(); }
			public void rebuild() { records.rebuild(); }
			public void keepUpdated(boolean keepUpdated) { records.keepUpdated(keepUpdated); }
			public boolean isKeptUpdated() { return records.isKeptUpdated(); }
			public void destroy() { records.destroy(); }
		};
	}
}
