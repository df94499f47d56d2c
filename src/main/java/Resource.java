import java.io.IOException;
import java.io.InputStream;

// A byte stream over either a record of the record store (mode 0 read, 1/2 write: data holds the whole
// record, position is the cursor, length the bytes written, [0..3] a CRC-32 of the rest), or the paged
// data files name+"0", name+"1", ... (mode 1, from Resource(name, 1)): position is the total size,
// length the page size, page/pageRead/pageSize the open page, data a 4-byte scratch for reads.
public class Resource {
    // room for a record written with size 0 (the save record needs 108 bytes)
    private static final int RECORD_CAPACITY = 256;

    public byte mode;
    public Text name;
    public InputStream stream;
    public byte[] data;
    public int position;
    public int length;
    // record: bytes available to read (the record length), end: capacity of data
    public int limit;
    public int end;
    public byte[] scratch;
    // record read: the stored CRC matched (always true when writing)
    public boolean eof;
    // != 0: finishWrite stores the record
    public byte writable;

    public int page;
    public int pageRead;
    public int pageSize;

    // A record of the record store called name: mode 0 loads it and checks its CRC (eof), 1/2 start an
    // empty record of size bytes (RECORD_CAPACITY when 0) after the 4-byte CRC.
    public Resource(Text name, byte mode, int size) {
        this.scratch = new byte[4];
        // Modes 1 and 2 write, so only they store the record on finishWrite.
        this.writable = (byte) (mode != 0 ? 1 : 0);
        // A size of 0 or below falls back to RECORD_CAPACITY.
        Rider.openStore(name, mode, size > 0 ? size : RECORD_CAPACITY, mode != 0, this);
    }

    // The paged data files name+page: the first 8 bytes of page 0 hold the total size and the page size
    // (big-endian ints); pages are opened on the first read (page -1 = none open yet).
    public Resource(Text name, int mode) {
        this.name = name;
        this.mode = (byte) mode;
        this.data = new byte[4];
        // Here scratch and data are the same 4-byte array.
        this.scratch = this.data;
        this.length = 0;
        // Sets stream to page 0, or leaves it null when that page cannot be opened.
        Rider.openPage(0, this);
        byte[] head = new byte[8];
        int got = 0;
        if (this.stream != null) {
            try {
                // read may return fewer bytes than asked, so it loops until all 8 are in or the
                // stream ends.
                while (got < head.length) {
                    int n = this.stream.read(head, got, head.length - got);
                    // A short header leaves position and length at 0.
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
            } catch (IOException e) {
            }
            try {
                this.stream.close();
            } catch (IOException e) {
            }
        }
        // The header stream is closed; page -1 makes the first read open a page again.
        this.stream = null;
        if (got == head.length) {
            // The sizes are big-endian; for example, bytes 00 00 10 00 give 4096.
            this.position = (head[0] & 0xff) << 24 | (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff);
            this.length = (head[4] & 0xff) << 24 | (head[5] & 0xff) << 16 | (head[6] & 0xff) << 8 | (head[7] & 0xff);
        }
        this.page = -1;
        this.pageRead = 0;
        this.pageSize = 0;
    }
}
