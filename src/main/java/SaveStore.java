/*
 * Serializes values into one tagged record of the "Store" record store and reads them back, with
 * the same calls doing both jobs. Mode 0 appends each value to a growing buffer and save writes it
 * out, while mode 1 loads the record whose first byte matches the tag so that each transfer call
 * returns the next stored value. Values must be transferred in the same order and types on both
 * sides. When loading found nothing, the transfer calls return the value passed in, which acts as
 * a default.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore 
{
    private byte[] data = null;
    private int position = 0;
    private int tag = 0;
    private int mode = 0;
    private int size = 0;
    public boolean loaded = false;  

    public SaveStore(int tag, int mode) 
    {
        this.tag = tag;
        this.mode = mode;

        position = 0;
        size = 0;
        loaded = false;

        if (mode == 1)// load mode 
        {
            try 
            {
                RecordStore recordStore = RecordStore.openRecordStore("Store", true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

                // Every record whose first byte equals tag is copied without that byte, and if
                // several match, the last one enumerated wins. Any exception is swallowed, leaving
                // loaded false unless a match had already been copied.
                for (int i = 0; i < recordEnumeration.numRecords(); i++) 
                {
                    int recId = recordEnumeration.nextRecordId();
                    if (recordStore.getRecord(recId)[0] == tag) 
                    {
                        data = new byte[recordStore.getRecordSize(recId) - 1];
                        System.arraycopy(recordStore.getRecord(recId), 1, data, 0, recordStore.getRecordSize(recId) - 1);
                        size = recordStore.getRecordSize(recId) - 1;
                        loaded = true;
                    }
                }
                recordEnumeration.destroy();
                recordStore.closeRecordStore();
            }
            catch (Exception exception) 
            {
            }
        } 
        else {
            // Any other mode counts as ready without touching storage.
            loaded = true;
        }
    }

    /**
     * Grows the buffer by exactly extra bytes while keeping its contents, so in write mode size
     * always equals the buffer length.
     */
    private void ensureCapacity(int extra) 
    {
        if (size > 0) {
            byte[] newData = new byte[size + extra];
            System.arraycopy(data, 0, newData, 0, size);
            size += extra;
            data = new byte[size];
            System.arraycopy(newData, 0, data, 0, size);
        } 
        else 
        {
            data = new byte[extra];
            size += extra;
        }
    }

    private int readUnsignedByte() 
    {
        // Turns a signed byte into the range 0..255; for example, -1 becomes 255.
        if (data[position] >= 0) {
            return data[position++];
        }
        return 256 + data[position++];
    }

    public final byte transferByte(byte value)
    {
        byte result = value;
        // Write mode appends; load mode with data returns the next stored byte; otherwise the
        // argument comes back unchanged.
        if (mode == 0) {
            ensureCapacity(1);
            data[position++] = value;
        } 
        else if (loaded) {
            result = data[position++];
        }

        return result;
    }

    public final int transferInt(int value) 
    {
        int result = value;

        if (mode == 0) {
            ensureCapacity(4);
            // Stored little-endian, so 258 becomes the bytes 2, 1, 0, 0.
            data[position++] = (byte)(value & 0xff);
            data[position++] = (byte)(value >> 8 & 0xff); 
            data[position++] = (byte)(value >> 16 & 0xff);
            data[position++] = (byte)(value >> 24 & 0xff);
        }
        else if (loaded) {
            int byte0 = readUnsignedByte();
            int byte1 = readUnsignedByte();
            int byte2 = readUnsignedByte();
            int byte3 = readUnsignedByte();

            // The sum wraps in int arithmetic, so negative values survive: four 255 bytes give -1.
            result = byte0 + 256 * byte1 + 65536 * byte2 + 16777216 * byte3;
        }

        return result;
    }



    public final boolean transferBoolean(boolean flag) 
    {
        // Any stored byte other than 1 reads as false.
        if (transferByte((byte)(flag ? 1 : 0)) == 1) return true;
        return false;
    }

    public final void save() 
    {
        // Only write mode saves, and any exception is swallowed, so the caller gets no sign of
        // failure.
        if (mode == 0) 
        {
            try 
            {
                RecordStore recordStore = RecordStore.openRecordStore("Store", true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

                // The new record is added first, so a failed save keeps the old one. The
                // enumeration was taken before it, so the loop below leaves it alone.
                byte[] saveData = new byte[size + 1];
                // Only the low 8 bits of tag are kept.
                saveData[0] = (byte)tag;
                System.arraycopy(data, 0, saveData, 1, size);
                recordStore.addRecord(saveData, 0, saveData.length);                

                for (int i = 0; i < recordEnumeration.numRecords(); i++) 
                {
                    int recId = recordEnumeration.nextRecordId();
                    if (recordStore.getRecord(recId)[0] == tag) {
                        recordStore.deleteRecord(recId);
                    }
                }

                recordEnumeration.destroy();              
                recordStore.closeRecordStore();
            }
            catch (Exception exception) 
            {
            }
        }
    }

}
