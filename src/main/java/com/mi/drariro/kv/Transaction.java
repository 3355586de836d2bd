/*
 * Transaction holds one batch of key changes (an update or delete per key), a cleared flag and a
 * commit time, and is identified by a UUID. commitTransactionToOutputStream turns it into a
 * self-contained binary record ending in an Adler32 checksum, and
 * generateTransactionsFromInputStream reads back consecutive records into a set ordered by commit
 * time then UUID. Reading stops at the first damaged record and keeps the ones before it.
 * commitTransactionToMap replays a transaction onto an in-memory map, clearing it first when the
 * flag is set.
 */
package com.mi.drariro.kv;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

/**
 * TRANSACTION FILE V1:[<br> version
 * :1byte<br> uuid1 :1long<br> uuid2 :1long<br> isCleared :1boolean<br> memoryCommitTime :1long<br>
 *
 * store transaction block: [<br> isThereMoreDataBlock :1boolean <br> key:1string<br> type :byte<br>
 * value:Object<br> operation type:1byte<br> ]<br> isThereMoreDataBlock:boolean<br> checkSum:long<br> ]<br>
 *
 * ------------------------------------------------------------------------------- <br> value
 * object:<br> if type is int,store int directly<br> if type is long,store long directly<br> if type
 * is float,store float directly<br> if type is boolean,store boolean directly<br> if type is string,stored
 * as string directly(stringLength is int value and stored as int)<br> if type is byte[],store as
 * string(Base64 encoded)<br> if type is set,store the set size as int followed by each string<br>
 * if type is null,treated as deletion<br> ------------------------------------------------------------------------------- <br> key
 * string:<br> stored like String in type.<br> ------------------------------------------------------------------------------- <br> checkSum is Adler32
 * checksum, transaction data is continuous stored in file.
 */
public final class Transaction implements Comparable<Transaction> {

    private static final String TAG = "Transaction";

    /**
     * These tag bytes are written before every value and matched on read, so changing any of them
     * makes existing files unreadable.
     */
    public static final byte TYPE_INT = 0;
    public static final byte TYPE_LONG = 1;
    public static final byte TYPE_FLOAT = 2;
    public static final byte TYPE_BOOLEAN = 3;
    public static final byte TYPE_STRING = 4;

    public static final byte TYPE_SET = 5;
    public static final byte TYPE_BYTES = 6;
    public static final byte TYPE_NULL = 7;


    /**
     * Written with writeByte and read back through read() as an unsigned int. It is checked only
     * where a key, string or set element is read, so a record with no entries passes whatever its
     * first byte is.
     */
    public static final int CURRENT_TRANSACTION_FILE_VERSION = 127;
    public static final byte TRANSACTION_FILE_VERSION_1 = 127;

    /**
     * Keyed by key, so a later update or delete of the same key replaces the earlier one. A
     * HashMap keeps no order, so entries are written in its iteration order, and a null key is
     * allowed.
     */
    private final HashMap<String, Operation> operationMap = new HashMap<>();
    /**
     * The UUID alone decides equals and hashCode, and breaks ties in compareTo.
     */
    private final UUID uuid;

    /**
     * When set, applying the transaction empties the target map before any operation runs.
     */
    private boolean cleared = false;

    /**
     * The primary sort key in compareTo; it defaults to 0 until setMemoryCommitTime is called.
     */
    private long memoryCommitTime = 0;

    public Transaction() {
        this.uuid = UUID.randomUUID();
    }

    public Transaction(UUID uuid) {
        this.uuid = uuid;
    }


    /**
     * Reads records until the stream ends at a record boundary, which gives a false flag, or until
     * any exception, which returns the records completed so far with a true flag. For example,
     * three records whose third is cut short give a set of the first two and true.
     */
    public static Pair<Set<Transaction>, Boolean> generateTransactionsFromInputStream(InputStream inputStream, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger) throws IOException {
        TreeSet<Transaction> result = new TreeSet<>();
        Adler32 adler32 = new Adler32();
        CheckedInputStream cis = new CheckedInputStream(inputStream, adler32);
        DataInputStream dis = new DataInputStream(cis);
        // Goes through cis, so the version byte is part of this record's checksum. A -1 here means
        // an empty stream, which returns an empty set and false.
        int version = dis.read();

        Transaction lastTransaction = null;

        while (version != -1) {
            Transaction currentTransaction = null;
            Operation operation = null;
            String key = null;
            Object value = null;
            boolean hasEntry = false;
            boolean expectedWasSet = false;
            long expected = 0L;
            try {
                long uuidMostSigBits = dis.readLong();
                long uuidLeastSigBits = dis.readLong();
                UUID uuid = new UUID(uuidMostSigBits, uuidLeastSigBits);
                Transaction transaction = new Transaction(uuid);
                transaction.cleared = dis.readBoolean();
                transaction.memoryCommitTime = dis.readLong();
                currentTransaction = transaction;

                // Each entry is preceded by a true boolean, and a false one ends the entry list.
                while (dis.readBoolean()) {
                    hasEntry = true;
                    key = readKeyFromInputStream(version, dis, encoder);
                    // The type byte is read as an argument, after the key and before the value it
                    // describes.
                    value = readValueFromInputStream(version, dis, encoder, dis.readByte());
                    // 0 means update and 1 means delete. A 0 whose value decoded to null is also
                    // treated as a delete.
                    byte isDelete = dis.readByte();
                    if (isDelete == 0) {
                        if (value == null) {
                            operation = Operation.createDeleteOperation();
                        } else {
                            operation = Operation.createUpdateOperation(value);
                        }
                    } else if (isDelete == 1) {
                        operation = Operation.createDeleteOperation();
                    }
                    if (operation == null) {
                        // The current transaction is not added, but records already in result are
                        // returned with the error flag.
                        return new Pair<>(result, true);
                    }

                    currentTransaction.operationMap.put(key, operation);
                }
                // Taken before the stored checksum is read, because reading that long also feeds
                // adler32.
                long ourChecksum = adler32.getValue();
                expected = dis.readLong();
                expectedWasSet = true;
                if (ourChecksum != expected) {
                    throw new IOException("Transaction checksum failed");
                }

                // successfully read one transaction.
                result.add(currentTransaction);
                // Resets so the next record's checksum starts from its own version byte, which is
                // read below through the same checked stream.
                adler32.reset();
            } catch (Exception e) {
                // a broken header reports the last complete transaction instead
                Transaction failedTransaction = currentTransaction != null ? currentTransaction : lastTransaction;
                if (failedTransaction != null) {
                    if (hasEntry && logger != null) {
                        logger.e(TAG, "partial transaction={key=" + key + ",hasData?=" + (value != null)
                                + ", operation=" + (operation == null ? "null" : operation.getType())
                                + ",checkSum=" + adler32.getValue() + ",expectedWasSet=" + expectedWasSet
                                + (expectedWasSet ? " expected=" + expected : ""));
                    }
                    if (logger != null) {
                        logger.e(TAG, "currentTransaction=" + failedTransaction.uuid
                                + ", transactionMap=" + failedTransaction.operationMap
                                + ",isCleared=" + failedTransaction.cleared
                                + ", commitTime=" + failedTransaction.memoryCommitTime);
                    }
                }
                // Truncated input lands here too: a readLong or readFully that hits the end throws
                // EOFException.
                return new Pair<>(result, true);
            }
            lastTransaction = currentTransaction;
            version = dis.read();
        }
        // A false flag means the data ended exactly after a complete record.
        return new Pair<>(result, false);
    }

    private static String readDecodeData(DrariRoKVStore.Encoder encoder, DataInputStream dis) throws IOException {
        // Called only on the encoder branches, so encoder is non-null here. A null from decode
        // becomes "" and then fails number parsing.
        String decodedData = encoder.decode(readStringFromInputStream(dis));
        return decodedData == null ? "" : decodedData;
    }

    private static String readKeyFromInputStream(int version, DataInputStream dis, DrariRoKVStore.Encoder encoder) throws IOException {
        if (version != CURRENT_TRANSACTION_FILE_VERSION) {
            throw new IOException("read key error:version " + version + " not supported.");
        }
        String key = readStringFromInputStream(dis);
        // An empty string, whether written for a null key or for a key the encoder turned into
        // null, reads back as a null key.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (encoder == null) {
            return key;
        }
        String decodedKey = encoder.decode(key);
        return decodedKey == null ? "" : decodedKey;
    }

    private static String readStringFromInputStream(DataInputStream dis) throws IOException {
        int dataSize = dis.readInt();
        // A zero length consumes no further bytes and yields "".
        if (dataSize == 0) {
            return "";
        }
        byte[] data;
        try {
            // The length comes straight from the data, so a huge damaged length is turned into an
            // IOException rather than an allocation error.
            data = new byte[dataSize];
        } catch (OutOfMemoryError e) {
            throw new IOException("readDecodeData error:OOM");
        }
        dis.readFully(data);
        // The prefix counts UTF-8 bytes, not characters, matching writeStringValueToOutputStream.
        return new String(data, StandardCharsets.UTF_8);
    }

    private static Object readValueFromInputStream(int version, DataInputStream dis, DrariRoKVStore.Encoder encoder, byte type) throws IOException {
        if (type == TYPE_INT) {
            // Without an encoder, numbers and booleans are stored as raw DataOutput values. With
            // one, they are stored as encoded decimal text and parsed back, and a parse error
            // becomes an IOException.
            if (encoder == null) {
                return dis.readInt();
            } else {
                try {
                    return Integer.parseInt(readDecodeData(encoder, dis));
                } catch (NumberFormatException e) {
                    throw new IOException("readValue error:format number exception.");
                }
            }
        } else if (type == TYPE_LONG) {
            if (encoder == null) {
                return dis.readLong();
            } else {
                try {
                    return Long.parseLong(readDecodeData(encoder, dis));
                } catch (NumberFormatException e) {
                    throw new IOException("readValue error:format number exception.");
                }
            }
        } else if (type == TYPE_FLOAT) {
            if (encoder == null) {
                return dis.readFloat();
            } else {
                try {
                    return Float.parseFloat(readDecodeData(encoder, dis));
                } catch (NumberFormatException e) {
                    throw new IOException("readValue error:format number exception.");
                }
            }
        } else if (type == TYPE_BOOLEAN) {
            if (encoder == null) {
                return dis.readBoolean();
            } else {
                // parseBoolean does not throw: any text other than "true", ignoring case, yields
                // false.
                return Boolean.parseBoolean(readDecodeData(encoder, dis));
            }
        } else if (type == TYPE_STRING) {
            if (version != CURRENT_TRANSACTION_FILE_VERSION) {
                throw new IOException("readValue error: version " + version + " is not supported.");
            }
            String data = readStringFromInputStream(dis);
            if (encoder == null) {
                return data;
            }
            String decodedData = encoder.decode(data);
            return decodedData == null ? "" : decodedData;
        } else if (type == TYPE_SET) {
            // The set size precedes its elements, and each element is read like a string value.
            int stringSetSize = dis.readInt();
            HashSet<String> set = new HashSet<>();
            for (int i = 0; i < stringSetSize; ++i) {
                // Checked inside the loop, so an empty set is accepted under any version.
                if (version != CURRENT_TRANSACTION_FILE_VERSION) {
                    throw new IOException("readValue error: version " + version + " is not supported.");
                }
                String data = readStringFromInputStream(dis);
                // Empty elements come back as null, mirroring the zero length written for a null
                // element.
                if (TextUtils.isEmpty(data)) {
                    set.add(null);
                } else {
                    if (encoder == null) {
                        set.add(data);
                    } else {
                        data = encoder.decode(data);
                        if (data == null) {
                            data = "";
                        }
                        set.add(data);
                    }
                }
            }
            return set;
        } else if (type == TYPE_BYTES) {
            String data = readStringFromInputStream(dis);
            if (encoder != null) {
                data = encoder.decode(data);
                if (data == null) {
                    data = "";
                }
            }
            // The payload is Base64 text without line breaks. Malformed text makes Base64.decode
            // throw IllegalArgumentException, which the reader's catch of Exception handles.
            return Base64.decode(data, Base64.NO_WRAP);
        } else if (type == TYPE_NULL) {
            return null;
        }

        throw new IOException("readValue error: type " + type + " is not supported.");
    }

    /**
     * A null value, or a null from the encoder, is written as a zero length, which reads back as
     * null for keys and set elements.
     */
    private static void writeStringValueToOutputStream(DataOutputStream dos, DrariRoKVStore.Encoder encoder, String value) throws IOException {
        if (value == null) {
            dos.writeInt(0);
            return;
        }
        if (encoder != null) {
            value = encoder.encode(value);
        }
        byte[] byteData;
        if (value == null) {
            byteData = new byte[0];
        } else {
            byteData = value.getBytes(StandardCharsets.UTF_8);
        }
        // The length is the UTF-8 byte count, for example 2 for "é", because the reader sizes its
        // buffer from it.
        dos.writeInt(byteData.length);
        dos.write(byteData);
    }

    /**
     * The type byte always comes before the payload. Example: Integer 42 without an encoder writes
     * tag 0 followed by the four bytes of int 42. With an encoder it writes tag 0 followed by the
     * length-prefixed encoding of "42".
     */
    private void writeValueToOutputStream(DataOutputStream dos, Object o, DrariRoKVStore.Encoder encoder) throws IOException {
        if (o == null) {
            dos.writeByte(TYPE_NULL);
        } else if (o instanceof Integer) {
            if (encoder == null) {
                dos.writeByte(TYPE_INT);
                dos.writeInt((Integer) o);
            } else {
                dos.writeByte(TYPE_INT);
                writeStringValueToOutputStream(dos, encoder, String.valueOf(o));
            }
        } else if (o instanceof Long) {
            if (encoder == null) {
                dos.writeByte(TYPE_LONG);
                dos.writeLong((Long) o);
            } else {
                dos.writeByte(TYPE_LONG);
                writeStringValueToOutputStream(dos, encoder, String.valueOf(o));
            }
        } else if (o instanceof Float) {
            if (encoder == null) {
                dos.writeByte(TYPE_FLOAT);
                dos.writeFloat((Float) o);
            } else {
                dos.writeByte(TYPE_FLOAT);
                writeStringValueToOutputStream(dos, encoder, String.valueOf(o));
            }
        } else if (o instanceof Boolean) {
            if (encoder == null) {
                dos.writeByte(TYPE_BOOLEAN);
                dos.writeBoolean((Boolean) o);
            } else {
                dos.writeByte(TYPE_BOOLEAN);
                writeStringValueToOutputStream(dos, encoder, String.valueOf(o));
            }
        } else if (o instanceof String) {
            dos.writeByte(TYPE_STRING);
            writeStringValueToOutputStream(dos, encoder, (String) o);
        } else if (o instanceof Set<?>) {
            // Elements are cast to String as they are iterated, and the element count is written
            // first.
            @SuppressWarnings("unchecked") Set<String> value = (Set<String>) o;
            dos.writeByte(TYPE_SET);
            dos.writeInt(value.size());
            for (String str : value) {
                writeStringValueToOutputStream(dos, encoder, str);
            }
        } else if (o instanceof byte[]) {
            byte[] value = (byte[]) o;
            // Bytes are stored as Base64 text, so they pass through the encoder like any string.
            String base64EncodedString = Base64.encodeToString(value, Base64.NO_WRAP);
            dos.writeByte(TYPE_BYTES);
            writeStringValueToOutputStream(dos, encoder, base64EncodedString);
        }
    }

    public void clear() {
        this.cleared = true;
    }

    public void commitTransactionToMap(HashMap<String, Object> contentsMap) {
        commitTransactionToMap(contentsMap, null);
    }

    public void commitTransactionToOutputStream(OutputStream outputStream, DrariRoKVStore.Encoder encoder) throws IOException {
        Adler32 adler32 = new Adler32();
        // Every byte written through cos feeds adler32, so the checksum covers this record from
        // its version byte through the end marker.
        CheckedOutputStream cos = new CheckedOutputStream(outputStream, adler32);
        DataOutputStream dos = new DataOutputStream(cos);
        // Narrowed to one byte; the reader picks it up with read() before the UUID.
        dos.writeByte(CURRENT_TRANSACTION_FILE_VERSION);

        dos.writeLong(uuid.getMostSignificantBits());
        dos.writeLong(uuid.getLeastSignificantBits());
        dos.writeBoolean(cleared);
        dos.writeLong(memoryCommitTime);

        for (String key : operationMap.keySet()) {
            Operation operation = operationMap.get(key);
            // A null operation is skipped on write, so it never appears in the file.
            if (operation == null) {
                continue;
            }
            dos.writeBoolean(true);

            // Entry layout: true marker, key, type byte, value, then the operation type byte,
            // which is read in the same order.
            writeStringValueToOutputStream(dos, encoder, key);
            writeValueToOutputStream(dos, operation.getData(), encoder);
            dos.writeByte((byte) operation.getType());
        }
        // The end marker is written before the checksum, so it is included in the checksum value
        // written next.
        dos.writeBoolean(false);
        // DataOutputStream adds no buffering, so the caller flushes and syncs the underlying
        // stream.
        dos.writeLong(adler32.getValue());
    }

    public void delete(String key) {
        operationMap.put(key, Operation.createDeleteOperation());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Only exact Transaction instances can be equal, and only by UUID.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Transaction other = (Transaction) obj;
        return Objects.equals(uuid, other.uuid);
    }

    public long getMemoryCommitTime() {
        return memoryCommitTime;
    }

    /**
     * Returns the live map, so changes made through it alter this transaction and what it later
     * writes.
     */
    public HashMap<String, Operation> getOperationMap() {
        return operationMap;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setMemoryCommitTime(long memoryCommitTime) {
        this.memoryCommitTime = memoryCommitTime;
    }

    public void update(String key, Object data) {
        // A null value is stored as a delete, matching how a null update reads back from a file.
        operationMap.put(key, data == null ? Operation.createDeleteOperation() : Operation.createUpdateOperation(data));
    }

    public void commitTransactionToMap(HashMap<String, Object> contentsMap, List<String> keysModified) {
        // The clear happens before this transaction's own operations are applied, so its updates
        // survive it. Keys removed by the clear are not added to keysModified.
        if (cleared) {
            if (!contentsMap.isEmpty()) {
                contentsMap.clear();
            }
        }

        for (String key : operationMap.keySet()) {
            Operation operation = operationMap.get(key);
            if (operation == null) {
                continue;
            }
            // operation type 1 is a deletion
            if (operation.getType() == 1) {
                // Deleting a key that is absent changes nothing and is not reported in
                // keysModified.
                if (!contentsMap.containsKey(key)) {
                    continue;
                }
                contentsMap.remove(key);
            } else {
                if (contentsMap.containsKey(key)) {
                    Object oldValue = contentsMap.get(key);
                    // An equal non-null value is left alone and not reported. Example: the map
                    // holds "a"→5, and an update to 5 is skipped, while an update to 6 is applied
                    // and reported. A stored null is always overwritten.
                    if (oldValue != null && Objects.equals(oldValue, operation.getData())) {
                        continue;
                    }
                }
                contentsMap.put(key, operation.getData());
            }
            if (keysModified != null) {
                keysModified.add(key);
            }
        }
    }

    @Override
    public int compareTo(Transaction o) {
        // Ordering is by memoryCommitTime, then by UUID, so that only equal transactions compare
        // as 0 and a TreeSet keeps every distinct one.
        if (o == null) return 1;
        int byTime = Long.compare(memoryCommitTime, o.memoryCommitTime);
        // With equal times the UUID order decides, so two transactions committed in the same
        // millisecond are both kept.
        return byTime != 0 ? byTime : uuid.compareTo(o.uuid);
    }
}
