package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.imageio.stream.ImageOutputStream;

/** A set of DataElement. */
public class DataSet extends TreeMap {
   /**
    * Tags are ordered as unsigned values, so group 0xFFFE sorts after group 0x0008, which matches
    * the order of elements in the stream.
    */
   static Comparator comparator = new Comp();
   /** Internal class to compare 2 integer as unsigned. */
   static class Comp implements Serializable, Comparator {      
      public final int compare(Object a, Object b) {
         // Masking to long treats the int as unsigned. For example, 0x80000000 sorts after
         // 0x7FFFFFFF.
         return (((Integer)a).intValue()&0xFFFFFFFFL) < (((Integer)b).intValue()&0xFFFFFFFFL) ? -1 : a.equals(b) ? 0 : 1;
      }
   }

    final void add(DataElement de){ put(new Integer(de.tag), de); }

   /**
    * Reads elements until len bytes have been consumed or an item delimitation element is found;
    * the delimiter itself is not stored. The dataset is pushed on the context stack while it is
    * being read.
    */
   DataSet(InputStreamContext isc, long len) throws IOException, DicomException {
      super(comparator);
      isc.ds.push(this);
      try {
         isc.initByteOrder();
         long pos = isc.getPos();
         while(isc.getPos()-pos < len) {
            DataElement de = new DataElement(isc);
            if(de.tag == 0xFFFEE00D) // (FFFE,E00D) item delimitation
               break;
            add(de);
         }
      } finally {
         isc.ds.pop();
      }
   }

   /**
    * Reads until end of stream. The EOFException that stops the loop is swallowed, so a truncated
    * last element is dropped without any error.
    */
   DataSet(InputStreamContext isc, boolean eof) throws IOException, DicomException {
      super(comparator);
      isc.ds.push(this);
      try {
         isc.initByteOrder();
         try {
            while(true)
               add(new DataElement(isc));
         } catch (EOFException e) {
         }
      } finally {
         isc.ds.pop();
      }
   }

   /**
    * Reads a group-length-bounded set. Before any group length is seen the limit is
    * Long.MAX_VALUE; a group length element, with element number 0, sets the limit to its position
    * plus its value.
    */
   DataSet(InputStreamContext isc) throws IOException, DicomException {
      super(comparator);
      isc.ds.push(this);
      try {
         isc.initByteOrder();
         long size = Long.MAX_VALUE;
         while(isc.getPos() < size) {
            DataElement de = new DataElement(isc);
            if(Tag.getElementNumber(de.tag) == 0) {
               // A group length must have been decoded as UL, which is held as a Long.
               if(!(de.value instanceof Long))
                  throw new DicomException("ProtocoleViolation", "Group length VR is not UL");
               size = isc.getPos() + ((Long)de.value).longValue();      
            }
            add(de);
         }
      } finally {
         isc.ds.pop();
      }
   }
    
   public DataSet() {
      super(comparator);
   }
    
    /** Offset of this Dataset in the stream. */
    transient long offset;
    
    /** Write a dataset to a stream */
    final void write(ImageOutputStream os, TransferSyntax ts, boolean fmi) throws DicomException, IOException{
        new OutputStreamContext(os, ts, this, fmi).write();
    }
    
    /** Get the length of the dataset in its writable form. */
    final int getLength() {
       // Measures the encoded size with implicit little endian, including the file meta
       // information. The count is an int, so sizes over 2 GB overflow.
       CounterImageOutputStream cios = new CounterImageOutputStream();
       try {
			new OutputStreamContext(cios, TransferSyntax.IMPLICIT_LITTLEENDIAN, this, true).write();
       } catch(IOException e) {
          // The counting stream never throws on write, so an IOException here is treated as
          // impossible.
          throw new Error(e);
       }
       return cios.getCounter();
    }
    
    /** Add a new value to the tree. */
   public final void add(int num, Object value) {
      add(new DataElement(num, value));
   }
    
    /** Add a new value to the tree. */
    public final void add(int num, int i){
        add(new DataElement(num, new Integer(i)));
    }
    
    /** Add a new value to the tree. */
    public final void add(int num, long i){
        add(new DataElement(num, new Long(i)));
    }

    /** Add a new value to the tree. */
    public final void add(int num, float i){
        add(new DataElement(num, new Float(i)));
    }

    /** Add a new value to the tree. */
    public final void add(int num, double i){
        add(new DataElement(num, new Double(i)));
    }
    
    /** Removes the element with a given tag. */
    public final void remove(int tag){ remove(new Integer(tag)); }

    /** Get this dataset as a String. */
    final String toString(String p) {
        StringBuffer b = new StringBuffer();
        for(Iterator it = values().iterator(); it.hasNext(); ) {
            b.append(p);
            b.append(((DataElement)it.next()).toString(p));
            b.append('\n');
        }
        return b.toString();
    }
    
    /** Get this dataset as a String. */
    public String toString() {
        return toString("");
    }
    
    /** Get an element of this dataset. */
    final DataElement find(int tag) {
        return (DataElement)get(new Integer(tag));
    }
    
    /** Check the presence of an element of a given tag in this dataset. */
    public final boolean has(int tag){
        return containsKey(new Integer(tag));
    }
    
    /** Find the value of an element.
        @return An Object, null if the value was not found.
    */
   public final Object findValue(int tag){
      return findValue(tag, Object.class);
   }
    
    /** Find the value of an element, given its class.
        @return null if the value was not found or if it is not an instance of the given Class.
    */
    final Object findValue(int tag, Class objectClass){
        DataElement de = find(tag);
        // Returns null both when the tag is missing and when the type does not match; callers
        // cannot tell the two cases apart.
        return de == null || !objectClass.isInstance(de.value) ? null : de.value;
    }

    /** Find the String value of an element.
        @return null if the value was not found.
    */
    public String findString(int tag){
        DataElement de = find(tag);
        return de == null || de.value == null ? null : de.value.toString();
    }
    
    /** Find the int value of an elment.
        @return 0 if the value was not found or if the value is not a number.
    */
    public int findInt(int tag){
        DataElement de = find(tag);
        // A missing tag and a stored value of 0 both give 0. Longer values are truncated by
        // intValue.
        return de == null || !(de.value instanceof Number) ? 0 : ((Number)de.value).intValue();
    }
    
    /** Find the float value of an elment.
        @return 0 if the value was not found or if there was a problem.
    */
    public float findFloat(int tag){
        DataElement de = find(tag);
        return de == null || !(de.value instanceof Number) ? 0 : ((Number)de.value).floatValue();
    }
    
    /** Find the double value of an elment.
        @return 0 if the value was not found or if there was a problem.
    */
    public double findDouble(int tag){
        DataElement de = find(tag);
        return de == null || !(de.value instanceof Number) ? 0 : ((Number)de.value).doubleValue();
    }

    /** Find the dataset value of an elment.
        @return null if the value was not found or if there was a problem.
    */
    public DataSet findDataSet(int tag){
        DataElement de = find(tag);
        if(de == null)
            return null;
        Object o = de.value;
        // A sequence holding exactly one item is unwrapped. A sequence with zero items or with
        // several gives null.
        if(o instanceof Collection && ((Collection)o).size() == 1)
            o = ((Collection)o).iterator().next();// single-item sequence: use its item

        return  (o instanceof DataSet) ? (DataSet)o : null;
    }

    /** Find the long value of an elment.
        @return 0 if the value was not found or if there was a problem.
    */
    public long findLong(int tag){
        DataElement de = find(tag);
        return de == null || !(de.value instanceof Number) ? 0 : ((Number)de.value).longValue();
    }
    
    /** Do a full sequence check, remove all non-writable elements. */
    public void removeUnwritableElements(){
        // Removes elements whose tag is unknown to the dictionary, because write would throw on
        // them. It also descends into sequence items.
        for(Iterator it = values().iterator(); it.hasNext(); ) {
            DataElement de = (DataElement)it.next();
            String vr = de.getVR();
            // Removing through the iterator keeps the TreeMap iteration valid.
            if(vr == null)
                it.remove();
            else if(vr.equals("SQ")) {
                if(de.value instanceof DataSet)
                    ((DataSet)de.value).removeUnwritableElements();
                else if(de.value instanceof Collection)
                    for(Iterator p = ((Collection)de.value).iterator(); p.hasNext(); ) {
                        Object o = p.next();
                        if(o instanceof DataSet)
                            ((DataSet)o).removeUnwritableElements();
                    }
            }
        }
    }
}
