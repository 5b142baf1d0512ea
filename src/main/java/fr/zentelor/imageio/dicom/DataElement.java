/*
 * Pairs a DICOM tag with its decoded value and caches the dictionary Attribute that supplies its
 * VR and name. The stream constructor reads one element. Delimiters give a null value, an item tag
 * gives a nested DataSet bounded by its length, and other tags take their VR from the stream when
 * it is explicit, or from the dictionary when it is implicit. write, getAttribute and getVR look
 * the attribute up lazily when reading did not set it; toString renders arrays, collections of
 * datasets and plain values with indentation.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/** Data element. TagName, TagVR, Value. */
public final class DataElement implements Serializable {
    /** DataElement's tag. */
    public final int tag;

    /** Attribute object describing this tag. */
    private transient Attribute attribute;
    
    /** Object current value.
    @see Attribute */
    public final Object value;

    public DataElement(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
        
    DataElement(int tag, int value) {
        // The int is boxed into an Integer, so lookups such as findInt see a Number.
        this(tag, new Integer(value));
    }

    /** Create a data element from a stream. (for Reader) */
    DataElement(InputStreamContext isc) throws IOException, DicomException {
        // The tag comes first; what follows is either a length, for delimiters and items, or a VR.
        this.tag = Tag.read(isc);
        // (FFFE,E00D) item delimitation, (FFFE,E0DD) sequence delimitation
        if(tag == 0xFFFEE00D || tag == 0xFFFEE0DD) {
            // The delimiter's 4-byte length field is skipped, leaving the stream at the next
            // element.
            isc.skip(4L);
            value = null;
        } else if(tag == 0xFFFEE000) { // (FFFE,E000) item
            // The tag just read takes 4 bytes, so this is the stream position where the item
            // starts.
            long offset = isc.getPos() - 4L;
            // The mask reads the item length as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
            // than -1; the dataset then reads until it meets an item delimitation.
            DataSet dataSet = new DataSet(isc, Attribute.readInt(isc)&0xFFFFFFFFL);
            dataSet.offset = offset;
            value = dataSet;
        } else {
            String VR;
            if(isc.TS.explicitVR) {
                VR = isc.readVR();
                Attribute attribute = Dictionary.getAttribute(tag);
                // The dictionary attribute is reused only when its VR matches the stream.
                // Otherwise a private Attribute records the VR actually found and keeps the
                // dictionary name if there is one, so a later write uses the stream's VR.
                if(attribute != null && attribute.VR.equals(VR))
                    this.attribute = attribute;
                else {
                    this.attribute = new Attribute();
                    this.attribute.tag = tag;
                    this.attribute.VR = VR;
                    this.attribute.name = attribute == null ? null : attribute.name;
                }
            } else {
                // With implicit VR only the dictionary can give the VR; an unknown tag is warned
                // about and decoded with a null VR, and its attribute stays null.
                attribute = Dictionary.getAttribute(tag);
                if(attribute == null) {
                    isc.warning("Unsupported", "Unknown Tag " + Tag.toString(tag));
                    VR = null;
                } else
                    VR = attribute.VR;
            }
            value = Attribute.getValue(isc, tag, VR);
        }
    }

    /** Write this element in the stream. */
    void write(OutputStreamContext osc) throws DicomException, IOException {
        Tag.write(osc.os, tag);
        // Elements built in code have no attribute until first use; the lookup is cached in the
        // field.
        if(attribute == null)
            attribute = Dictionary.getAttribute(tag);
        // Without an attribute there is no VR to encode with, so an unknown tag cannot be written.
        if(attribute == null)
            throw new DicomException("Unsupported", "Unknown tag " + Tag.toString(tag));
        Attribute.write(osc, tag, attribute.VR, value);
    }

    final Attribute getAttribute() {
        if(attribute == null)
            attribute = Dictionary.getAttribute(tag);

        return attribute;
    }
    
    /**
     * p is the indent prefix: datasets inside a collection get one more space, and they are
     * separated by " ---" lines.
     */
    String toString(String p) {
        String s;
        if(value == null)
            s = "<null> ";
        else
            if(value.getClass().isArray()) {
                StringBuffer b = new StringBuffer();
                // Array entries are joined with ", ", and a null entry is shown as <null>.
                for(int i=0; i != Array.getLength(value); i++) {
                    if(i>0)
                        b.append(", ");
                    Object o = Array.get(value, i);
                    b.append(o==null?"<null>":o.toString());
                }
                s = new String(b);
            } else
                if(value instanceof Collection) {
                    StringBuffer b = new StringBuffer("[\n");
                    Iterator it = ((Collection)value).iterator();
                    while(it.hasNext()) {
                        Object v = it.next();
                        if(v instanceof DataSet) {
                            b.append(((DataSet)v).toString(p+" "));
                            if(it.hasNext()) {
                                b.append(p);
                                b.append(" ---\n");
                            }
                        } else {
                            b.append(p);
                            b.append(v==null?"<null>":v.toString());
                            b.append("\n");
                        }
		   
                    }
                    b.append(p);
                    b.append(']');
                    s = new String(b);
                } else
                    s = value.toString();
	  
        Attribute attribute = getAttribute();
        // The dictionary name is preferred, and the hexadecimal tag is used only when no name is
        // known.
        if(attribute != null && attribute.name != null)
            return attribute.name + " = " + s;
        return Tag.toString(tag) + " = " + s;
    }

    /** Get the tag VR.
        @return something between OB and UT or null if this tag is unknown.
    */
    public String getVR(){
        if(attribute == null)
            attribute = Dictionary.getAttribute(tag);
        return attribute == null ? null : attribute.VR;
    }

    /** Get this element as a String. */
    public String toString() {
        return toString("");
    }

    public boolean equals(Object o) {
        // Two elements are equal when their tags match and their values are both null or equal
        // under value.equals.
        if(o == null || !(o instanceof DataElement))
            return false;
        DataElement de = (DataElement) o;
        if(de.tag != tag)
            return false;
        if(value == null)
            return de.value == null;
        else
            return value.equals(de.value);
    }
}
