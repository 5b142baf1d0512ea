/*
 * Deep-copies values held in DICOM data elements so that a copy shares no mutable state with its
 * source. Arrays, exact Vector and ArrayList instances, and exact DataSet maps are rebuilt entry
 * by entry. Numbers, booleans, strings, files and classes are immutable and are returned as-is,
 * and a BitSet is cloned. cloneCollection and cloneElement call each other, so sequences of
 * datasets nested at any depth are copied level by level.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** Virtual class to clone Dicom Objects. */
abstract class Cloner {
    /** Clone a collection and put the result in the other. */
    static void cloneCollection(Collection o, Collection n) {
        // The target is cleared first, so it ends up holding only copies of o's elements, added in
        // o's iteration order.
        n.clear();
        for(Iterator it = o.iterator(); it.hasNext(); ) {
            Object element = it.next();
            n.add(cloneElement(element));
        }
    }

    static Object cloneElement(Object o) {
        if(o == null)
            return null;

        if(o.getClass().isArray()) {
            int length = Array.getLength(o);
            // Array.newInstance keeps the runtime component type, so an int[] stays an int[];
            // Array.get boxes each primitive and Array.set unboxes it again.
            Object n = Array.newInstance(o.getClass().getComponentType(), length);
            for(int i = 0; i < length; i++)
                Array.set(n, i, cloneElement(Array.get(o, i)));
            return n;
        }

        // The class must match exactly: a subclass of Vector or ArrayList is not matched here and
        // falls through to being returned shared.
        if(o.getClass() == Vector.class) {
            Vector n = new Vector(((Collection)o).size());
            cloneCollection((Collection)o, n);
            return n;            
        }

        if(o.getClass() == ArrayList.class) {
            ArrayList n = new ArrayList(((Collection)o).size());
            cloneCollection((Collection)o, n);
            return n;            
        }

        if(o.getClass() == DataSet.class) {
            // The no-argument DataSet uses the same unsigned tag comparator, so the copy keeps the
            // key order; Integer keys are reused and values are deep-copied.
            DataSet n = new DataSet();
            for(Iterator it = ((DataSet)o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                n.put(entry.getKey(), cloneElement(entry.getValue()));
            }
            return n;
        }

        if(o instanceof Number ||
           o instanceof Boolean||
           o instanceof String ||
           o instanceof File ||
           o instanceof Class) {// Immutable
            return o;
        }

        if(o instanceof BitSet)
            return ((BitSet)o).clone();

        // Unknown type: shared, not copied
        return o;
    }
}
