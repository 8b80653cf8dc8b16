/*
 * Holds static helpers: a shared Random that is created lazily, and per-call open, use and close
 * access to a record store. Failures come back as false, null or -1 instead of exceptions.
 * openRecordStream wraps readRecord in a DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class StorageUtil {

    private static Random gen = null;

    /**
     * Seeds from the clock if seedRandom was never called. The result is taken modulo maxVal, and
     * a maxVal of zero throws ArithmeticException.
     */
    public static final int nextRandom(int maxVal) {
        if (gen == null) {
            gen = new Random(System.currentTimeMillis());
        }
        return Math.abs(gen.nextInt()) % maxVal;
    }

    /**
     * Creates the generator or reseeds the existing one, so the same seed replays the same
     * sequence after this call.
     */
    public static final void seedRandom(long seed) {
        if (gen == null) {
            gen = new Random(seed);
        } else {
            gen.setSeed(seed);
        }
    }

    public static final boolean writeRecord(String storeName, int recordId, byte[] data) {
        boolean ok = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // pad the store with dummy records until the target id exists
            byte[] placeholder = new byte[]{0};
            // Store record ids start at 1, so an empty store and a recordId of 3 get records 1, 2
            // and 3 added before record 3 is overwritten.
            while (rs.getNumRecords() < recordId) {
                rs.addRecord(placeholder, 0, placeholder.length);
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            ok = false;
        } finally {
            // A failed write closes the store too, as readRecord does.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                // A failure to close makes the result false even when the write itself succeeded.
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opening with create set to true makes an empty store when none exists. A missing record id
     * or any other error leaves the result null.
     */
    public static final byte[] readRecord(String storeName, int recordId) {
        byte[] result = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            result = new byte[rs.getRecordSize(recordId)];
            byte[] rec = rs.getRecord(recordId);
            System.arraycopy(rec, 0, result, 0, result.length);
        } catch (InvalidRecordIDException ie) {
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Failures, such as a store that does not exist, are ignored.
     */
    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null whenever readRecord returns null.
     */
    public static final DataInputStream openRecordStream(String storeName, int recordId) {
        DataInputStream dis = null;
        byte[] data = readRecord(storeName, recordId);
        if (data != null) {
            dis = new DataInputStream(new ByteArrayInputStream(data));
        }
        return dis;
    }

    /**
     * Opens without creating, so a store that does not exist gives -1.
     */
    public static final int getFreeSize(String storeName) {
        int result = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            result = rs.getSizeAvailable();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }
}
