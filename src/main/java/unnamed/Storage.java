/*
 * Wraps MIDP RecordStore calls, opening a store and closing it again within each operation, so no
 * handle stays open between calls.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Each store holds one record: save replaces it, and load reads record 1.
 */
public final class Storage {
    /**
     * Opening without create throws for a missing store, which is caught and reported as false; a
     * store with no records also counts as absent.
     */
    public static boolean exists(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs == null) {
                return false;
            }
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the store if it is missing; returns null on failure.
     */
    private static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return null;
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 is replaced in place, so a failed write keeps the old save; any failure is thrown
     * to the caller.
     */
    public static void save(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                // In a store that has never held records, RMS gives this first record ID 1, the ID
                // that setRecord and load use.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Returns null when the store cannot be opened or record 1 cannot be read, for example in an
     * empty store.
     */
    public static byte[] load(String name) {
        byte[] data = null;
        RecordStore rs = openStore(name);
        if (rs != null) {
            try {
                data = rs.getRecord(1);
            } catch (Exception e) {
                closeStore(rs);
            } finally {
                closeStore(rs);
            }
        }
        return data;
    }
}
