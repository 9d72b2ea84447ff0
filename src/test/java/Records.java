import javax.microedition.rms.RecordStoreException;

import org.microemu.RecordStoreManager;

/**
 * Empties the phone's record store, so a test begins as a first start.
 */
final class Records {
    private Records() {
    }

    static void clear() throws RecordStoreException {
        RecordStoreManager records = Phone.PHONE.getRecordStoreManager();
        String[] names = records.listRecordStores();
        // A null list is treated as no stores to delete.
        for (int i = 0; names != null && i < names.length; i++) {
            records.deleteRecordStore(names[i]);
        }
    }
}
