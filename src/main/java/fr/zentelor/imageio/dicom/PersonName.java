package fr.zentelor.imageio.dicom;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A PN value: one to three groups (alphabetic, ideographic, phonetic), each of five components
 * (family name, given name, middle name, prefix, suffix), missing ones null.
 */
public class PersonName implements Serializable {
    /**
     * Holds the caller's arrays themselves, so changing one after add changes the encoded name.
     */
    private final ArrayList groups = new ArrayList();

    public PersonName() {
    }

    public void add(String[] components) {
        groups.add(components);
    }

    /** Appends the DICOM form: ^ between components, = between groups. */
    void encode(StringBuffer sb) {
        // Groups are separated by '=' even when one has no components, so the positions of later
        // groups are kept.
        for (int g = 0; g < groups.size(); g++) {
            if (g > 0)
                sb.append('=');
            String[] components = (String[])groups.get(g);
            // Trailing null components are dropped, inner ones stay as empty fields: {"Doe", null,
            // "Q", null, null} gives "Doe^^Q".
            int last = components.length - 1;
            while (last >= 0 && components[last] == null)
                last--;
            for (int i = 0; i <= last; i++) {
                if (i > 0)
                    sb.append('^');
                if (components[i] != null)
                    sb.append(components[i]);
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        encode(sb);
        return sb.toString();
    }
}
