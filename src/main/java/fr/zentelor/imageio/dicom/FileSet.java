package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.stream.FileImageInputStream;

/**
 * Represents the content of a DICOMDIR file.
 * The file set is made of directories, each of them being a chain of records.
 * A record gives access to its type with getType, its lower level directory with
 * getLowerLevelDirectory, the associated file with getFile, and the attribute list with getAttributes.
 **/

public class FileSet {

    private final DataSet ds;
    /**
     * Maps each record's offset, as a Long, to its Record, so that offset fields can be resolved.
     */
    private final HashMap recordsByOffset;
    private final Directory root;

    /**
     * Construct a FileSet by reading the DICOMDIR file.
     **/
    public FileSet(File f, DicomReader l) throws IOException {
        recordsByOffset = new HashMap();
        // Without a reader, parsing reports no warnings.
        DicomObject obj = new DicomObject(new FileImageInputStream(f), l==null?null:l.wl, false);
        // The object must have the Media Storage Directory SOP class. Any other DICOM file is
        // rejected.
        if ( !obj.sopClass.equals("1.2.840.10008.1.3.10") ) {
            throw new DicomException("ProtocoleViolation", 
                                     "Object in file "+f+" is not a directory");
        }
        ds = obj.ds;
        // Directory Record Sequence (0004,1220)
        Collection c = (Collection)ds.findValue(0x00041220, Collection.class);
        // A directory without a record sequence has a null root directory and no records.
        if ( c == null ) {
            root = null;
            return;
        }
        // Records are keyed by the offset stored in their data set, which the offset fields of
        // other records refer to.
        for (Iterator it = c.iterator(); it.hasNext();) {
            DataSet ds = (DataSet)it.next();
            recordsByOffset.put(new Long(ds.offset), new Record(ds));
        }
        // offset of the first record of the root directory (0004,1200)
        root = new Directory(this.ds.findLong(0x00041200));
    }

    /**
     * A String array is joined with the platform separator, so {"DIR","IMG1"} gives DIR/IMG1 on
     * Unix. An empty array or any other type gives null.
     */
    private static File objectToFile(Object o) {
        if ( o instanceof String ) {
            return new File((String)o);
        } else if ( o instanceof String[] ) {
            String[] sa = (String[])o;
            if ( sa.length < 1 ) {
                return null;
            }
            StringBuffer sb = new StringBuffer(sa[0]);
            for (int i=1; i<sa.length; i++) {
                sb.append(File.separator);
                sb.append(sa[i]);
            }
            return new File(sb.toString());
        }
        return null;
    }

    public String getID() {
        // File-set ID (0004,1130)
        return ds.findString(0x00041130);
    }
    /**
     * Returns the file containing the descriptor.
     **/
    public File getDescriptorFile() {
        // File-set Descriptor File ID (0004,1141)
        return objectToFile(ds.findValue(0x00041141));
    }

    public Directory getRootDirectory() {
        return root;
    }

    private Record getRecordByOff(long offset) throws DicomException {
        // An offset that matches no record is treated as a malformed directory.
        Record r = (Record)recordsByOffset.get(new Long(offset));
        if ( r == null ) {
            throw new DicomException("ProtocoleViolation", "Invalid offset in dicom directory");
        }
        return r;
    }

    public String toString() {
        return "Dicom File Set\n"+
            "Id:"+getID()+
            "\nDescriptor file:"+getDescriptorFile()+
            "\nRoot directory:\n"+root;
    }

    /**
     * A directory record.
     **/
    public class Record {
        final DataSet ds;
        final long lowerlevel;

        Record(DataSet ds) {
            this.ds = ds;
            // offset of the referenced lower level directory entity (0004,1420)
            lowerlevel = ds.findLong(0x00041420);
        }

        /**
         * Returns the type of this record.
         **/
        public String getType() {
            // Directory Record Type (0004,1430)
            return ds.findString(0x00041430);
        }

        /**
         * The lower level directory record (may be null).
         **/
        public Directory getLowerLevelDirectory() throws DicomException {
            // An offset of 0 means there is no lower-level directory.
            if ( lowerlevel == 0 ) {
                return null;
            }
            return new Directory(lowerlevel);
        }

        /**
         * Return the file associated, or null if no file.
         * If the record has no file ID but references another record,
         * the file of that record is returned.
         **/
        public File getFile() throws DicomException {
            // Referenced File ID (0004,1500)
            Object f = ds.findValue(0x00041500);
            if ( f != null ) {
                return objectToFile(f);
            }
            // offset of the referenced record (0004,1504)
            long offset = ds.findLong(0x00041504);
            // The record's own offset is seeded into the set, so a chain of references that loops
            // back throws instead of spinning.
            HashSet seen = new HashSet();
            seen.add(new Long(ds.offset));
            while ( offset != 0 ) {
                if ( !seen.add(new Long(offset)) ) {
                    throw new DicomException("ProtocoleViolation", "Invalid offset in dicom directory");
                }
                Record r = getRecordByOff(offset);
                f = r.ds.findValue(0x00041500);
                if ( f != null ) {
                    return objectToFile(f);
                }
                offset = r.ds.findLong(0x00041504);
            }
            return null;
        }

        /**
         * The SOP Instance, if exists.
         **/
        public String getSOPInstance() {
            // Referenced SOP Instance UID in File (0004,1511)
            return ds.findString(0x00041511);
        }

        /**
         * The SOP Class, if exists.
         **/
        public String getSOPClass() {
            // Referenced SOP Class UID in File (0004,1510)
            return ds.findString(0x00041510);
        }

        /**
         * Returns the attribute given by the tag, or null if not found.
         **/
        public Object getAttribute(int i) {
            return ds.findValue(i);
        }

        /**
         * Returns all the attributes.
         **/
        public DataSet getAttributes() {
            return ds;
        }
        public String toString() {
            return toString("");
        }
        private String toString(String prefix) {
            StringBuffer sb = new StringBuffer("Record type:");
            sb.append(getType());
            try {
                File f = getFile();
                if ( f != null ) {
                    sb.append(", file:");
                    sb.append(f);
                }
            } catch ( DicomException e ) {
                sb.append(", file: error");
            }
            try {
                Directory d = getLowerLevelDirectory();
                // Empty lower directories are not printed. Each nesting level adds one space to
                // the prefix.
                if ( d != null && d.getNumRecords() > 0 ) {
                    sb.append("\n");
                    sb.append(d.toString(prefix+' '));
                }
            } catch ( DicomException e ) {
                sb.append("\nLower level: error");
            }
            return sb.toString();
        }
    }

    /**
     * A directory: the chain of records linked by their next record offsets.
     **/
    public class Directory {
        private final ArrayList records;

        Directory(long offset) throws DicomException {
            records = new ArrayList();
            HashSet seen = new HashSet();
            // An offset of 0 ends the chain, so a root offset of 0 gives an empty directory. An
            // offset met twice throws, because the chain would loop.
            while (offset > 0) {
                if ( !seen.add(new Long(offset)) ) {
                    throw new DicomException("ProtocoleViolation", "Invalid offset in dicom directory");
                }
                Record r = getRecordByOff(offset);
                records.add(r);
                // offset of the next directory record (0004,1400)
                offset = r.ds.findLong(0x00041400);
            }
        }

        /**
         * Returns a single record.
         **/
        public Record getRecord(int i) {
            return (Record)records.get(i);
        }
        public int getNumRecords() {
            return records.size();
        }
        public String toString() {
            return toString("");
        }
        private String toString(String prefix) {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<records.size(); i++) {
                sb.append(prefix);
                sb.append(((Record)records.get(i)).toString(prefix));
                sb.append("\n");
            }
            return new String(sb);
        }
    }
}
