/*
 * Keeps a string-keyed store of byte payloads in a named MIDP RecordStore. Each record holds a UTF
 * key, a type byte, an int length and the payload. The constructor opens or creates the store and
 * caches every record in a Hashtable. Reads come only from that cache, while saves write the
 * record and update the cache. If loading throws, the store counts as not open and every save
 * returns false without writing. putInt and putString tag their records with type 4 and type 7.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore
{
    private RecordStore store;
    private String storeName;
    /**
     * Maps each key to an Entry holding the payload without its header, plus the record id that
     * later saves overwrite.
     */
    private Hashtable entries;
    private boolean open = false;
    
    /**
     * recordId lets a save of an existing key call setRecord instead of adding a second record.
     */
    private final static class Entry
    {
        public byte[] data;
        public int recordId;
        Entry(int recordId, byte[] data)
        {
            this.recordId = recordId;
            this.data = data;
        }
    }

    public RmsStore(String storeName)
    {
        this.storeName = storeName;
        entries = new Hashtable();
        // Any failure while loading leaves open false, although entries may already hold records
        // read before it.
        try {
            loadRecords();
            open = true;
        } catch (Exception ex) { 
            open = false;
        }
    }

    private synchronized void loadRecords()
    throws RecordStoreException, IOException
    {
        // if rms doesn't exist - create it
        store = RecordStore.openRecordStore(storeName, true);
        // No filter or comparator is given, so the order is unspecified. If two records share a
        // key, the one read last wins in the map.
        RecordEnumeration re = store.enumerateRecords(null, null, false);
        if (re != null)
        {
            // The enumeration is destroyed also when reading a record fails.
            try
            {
                int numRecs = re.numRecords();
                for (int i = 0; i < numRecs; i++)
                {
                    int id = re.nextRecordId();
                    byte[] data = store.getRecord(id);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    String key = dis.readUTF();
                    // The type byte is read to move past it and is not kept.
                    byte type = dis.readByte();
                    
                    int length = dis.readInt();
                    data = new byte[length];
                    dis.readFully(data);
                    dis.close();
                    bais.close();
                    Entry e = new Entry(id, data);
                    System.out.println("key:-"+key);
                    entries.put(key, e);
                }
            }
            finally
            {
                re.destroy();
            }
        }
    }

    /**
     * Reads the first four payload bytes as a big-endian int, the layout putInt writes.
     */
    public int getInt(String key) throws IOException
    {
        byte[] data = getBytes(key);
        int ret = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        ret = dis.readInt();
        dis.close();
        bais.close();
        return ret;
    }

    /**
     * Reads a length-prefixed modified-UTF-8 string, the layout putString writes.
     */
    public String getString(String key) throws IOException
    {
        byte[] data = getBytes(key);
        String ret = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        ret = dis.readUTF();
        dis.close();
        bais.close();
        return ret;
    }

    /**
     * Returns the cache's own array, or null for an unknown key.
     */
    public byte[] getBytes(String key)
    {
        byte[] ret = null;
        Entry e = (Entry)entries.get(key);
        if (e != null)
            ret = e.data;
        return ret;
    }


    /**
     * The payload is exactly the four bytes of writeInt.
     */
    public boolean putInt(String key, int i)
    throws RecordStoreNotOpenException, RecordStoreException,
    RecordStoreFullException, IOException
    {
        byte[] data = null;
        // write into byte buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(i);
        data = baos.toByteArray();
        dos.close();
        baos.close();
        // put record
        return putRecord(key, (byte) 4, data);
    }

    /**
     * writeUTF puts a two-byte length before the string bytes.
     */
    public boolean putString(String key, String s)
    throws RecordStoreNotOpenException, RecordStoreException,
    RecordStoreFullException, IOException
    {
        byte[] data = null;
        // write into byte buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(s);
        data = baos.toByteArray();
        dos.close();
        baos.close();
        // put record
        return putRecord(key, (byte) 7, data);
    }

    public boolean putRecord(String key, byte type, byte[] data)
    throws RecordStoreNotOpenException, RecordStoreException,
    RecordStoreFullException, IOException
    {
        return saveRecord(key, type, data, 0, data.length);
    }

    public boolean saveRecord(String key, byte type, byte[] data, int offset, int length)
    throws RecordStoreNotOpenException, RecordStoreException,
    RecordStoreFullException, IOException
    {
        // This is the only check of open, so getters still serve whatever was cached.
        if (!open) {
            return false;
        }
        
        byte[] saveData = null;
        // write into byte buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Key "a" with type 4 and a 4-byte payload makes a record of 2 + 1 + 1 + 4 + 4 = 12 bytes.
        dos.writeUTF(key); // key
        dos.writeByte(type); // type
        dos.writeInt(length); // data length
        dos.write(data, offset, length); // data
        saveData = baos.toByteArray();
        dos.close();
        baos.close();
        // The cache keeps the saved slice, as loadRecords would read it back.
        byte[] saved = new byte[length];
        System.arraycopy(data, offset, saved, 0, length);
        
        // A known key reuses its record id, and a new key adds a record and remembers the id the
        // store assigns.
        Entry e = (Entry)entries.get(key);
        if (e == null) { // add new
            int id = store.addRecord(saveData, 0, saveData.length);
            e = new Entry(id, saved);
            entries.put(key, e);
        } else { // set exist
            int id = e.recordId;
            // The cache takes the new data before setRecord, so if setRecord throws, the cache and
            // the stored record differ.
            e.data = saved;
            store.setRecord(id, saveData, 0, saveData.length);
        }
        return true;
    }
}
