/*
 * Loads, when the class is first used, a table from exact tag to Attribute (VR and name) and a
 * list of RepeatingGroup ranges, reading the serialized resource first and parsing the text
 * resource with Tokenizer only when that fails. getAttribute looks up the exact table and then the
 * ranges in list order, while getNames merges both into one tag-ordered list. Building a
 * RepeatingGroup adds it to the static list, so groups must exist before Tokenizer runs.
 */
package fr.zentelor.imageio.dicom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The Dicom dictionary.
 * It resides in memory in a static Hashtable. Keys are instances of Integer with the dicom tag,
 * and value is a Attribute object with name and vr. Repeating groups are kept in a separate list.
 *
 * The static initializer loads the dictionary from the serialized resource dicom.dic.ser.
 * If it cannot be read, the text resource dicom.dic is parsed and a serialized file named
 * dicom.dic.ser is written in the same directory as dicom.dic.
**/
public class Dictionary {

    /**
     * Keys are Integer tags as built by Tag.create; a later entry for the same tag replaces the
     * earlier one.
     */
    private static Hashtable dico;
    /**
     * Holds RepeatingGroup objects in creation order; getAttribute returns the first one that
     * matches, so this order settles overlapping ranges.
     */
    private static Vector groups;
    static {
        dico = null;
        // Set before any reading because each RepeatingGroup built during parsing adds itself to
        // this list.
        groups = new Vector();
        ObjectInputStream is;
        // The resources are looked up through this class's loader, which may not be the system one.
        InputStream stream = Dictionary.class.getResourceAsStream("dicom.dic.ser");
        if ( stream != null ) {
            try {
                is = new ObjectInputStream(stream);
                // Read in the order they are written below: the table first, then the group list.
                dico = (Hashtable)is.readObject();
                groups = (Vector)is.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        // Still null when the resource is absent or its reading failed before the table was read.
        if ( dico == null ) {
            System.err.println("Cannot read serialized dicom dictionary");
            URL url = Dictionary.class.getResource("dicom.dic");
            dico = new Hashtable();
            try {
                stream = url.openStream();
                new Tokenizer(stream).parse();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Without a readable text dictionary the whole JVM stops, so the class never loads
                // with an empty table.
                System.exit(1);
            }
            try {
                // The serialized copy is written next to the text file, using the URL's path. Where
                // it can't be (in a jar, say), the dictionary parsed above serves all the same.
                ObjectOutputStream os =
                    new ObjectOutputStream(new FileOutputStream(url.getPath()+".ser"));
                os.writeObject(dico);
                os.writeObject(groups);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }                

    /**
     * Does nothing but load this class, which writes dicom.dic.ser when it is missing: the build
     * runs it so that the jar carries the serialized dictionary.
     */
    public static void main(String[] args) {
    }

    /**
     * Boxes the tag so that it matches the Integer keys that contains and getAttribute use.
     */
    private static void put(int i, Attribute e) {
        dico.put(new Integer(i), e);
    }

    /**
     * Adds an entry for the given tag, with its VR and name, to the dictionary.
     **/
    public static void learn(int tag, String vr, String name) {
        // Only exact tags can be added here, never ranges.
        Attribute d = new Attribute();
        d.tag = tag;
        d.VR = vr;
        d.name = name;
        put(tag, d); 
    }

    public static boolean contains(int tag) {
        // Checks the exact table only: a tag covered just by a repeating group gives false, even
        // though getAttribute finds it.
        return contains(new Integer(tag));
    }

    public static boolean contains(Integer i) {
        return dico.containsKey(i);
    }

    static Attribute getAttribute(int tag) {
        // An exact entry wins over any range that also covers the tag.
        Attribute a = (Attribute)dico.get(new Integer(tag));
        if ( a != null ) {
            return a;
        }
        int g = Tag.getGroupNumber(tag);
        int e = Tag.getElementNumber(tag);
        for (Iterator it = groups.iterator(); it.hasNext();) {
            RepeatingGroup group = (RepeatingGroup)it.next();
            // A group is skipped when either number has the wrong parity or falls outside its
            // inclusive bounds; ALL passes both parity tests. Example: group1 0x1000, group2
            // 0x1006, gtype EVEN, element1 = element2 = 0x0010, etype ALL; tag 1002,0010 matches,
            // while 1003,0010 fails the parity test.
            if ( group.gtype == RepeatingGroup.ODD && (g % 2 == 0) ||
                 group.gtype == RepeatingGroup.EVEN && (g % 2 == 1) ||
                 group.etype == RepeatingGroup.ODD && (e % 2 == 0) ||
                 group.etype == RepeatingGroup.EVEN && (e % 2 == 1) ||
                 (g < group.group1) ||
                 (g > group.group2) ||
                 (e < group.element1) ||
                 (e > group.element2) ) {
                continue;
            }
            return group.attribute;
        }
        // Neither an exact entry nor any range covers the tag.
        return null;
    }

    /**
     * The names of the entries in tag order, a range at its first tag; DicomMetadataFormat gives
     * them as the children of its root.
     */
    static String[] getNames() {
        // A range is keyed at its first tag; the exact table is merged afterwards, so an exact
        // entry with that same key replaces the range's name.
        TreeMap names = new TreeMap(DataSet.comparator);
        for (Iterator it = groups.iterator(); it.hasNext();) {
            RepeatingGroup group = (RepeatingGroup)it.next();
            names.put(new Integer(Tag.create(group.group1, group.element1)), group.attribute.name);
        }
        for (Iterator it = dico.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            names.put(e.getKey(), ((Attribute)e.getValue()).name);
        }
        return (String[])names.values().toArray(new String[names.size()]);
    }

    /**
     * A range of tags sharing one Attribute; bounds are inclusive and gtype and etype hold the
     * required parity.
     */
    static final class RepeatingGroup implements Serializable {
        static final int ODD = 1;
        static final int EVEN = 2;
        static final int ALL = 0;
        int group1, group2, element1, element2;
        /**
         * The EVEN default is kept when the text gives an upper bound straight after '-', so
         * "1000-1006" means the even groups only.
         */
        int gtype = EVEN;
        int etype = EVEN;
        Attribute attribute;
        RepeatingGroup() {
            // Registers itself at once, before the parser fills its fields.
            groups.add(this);
        }
    }

    static class Tokenizer extends StreamTokenizer {

        Tokenizer(InputStream in) {
            super(new InputStreamReader(in));
            // After resetSyntax every character is ordinary; letters and digits then form words,
            // so hex numbers such as 7FE0 arrive as one word token, while '(', ',', '-' and ')'
            // come as single characters and '\r' as its own token.
            resetSyntax();
            eolIsSignificant(true);
            wordChars('a', 'z');
            wordChars('A', 'Z');
            wordChars('\240', '\377');
            whitespaceChars(' ', ' ');
            whitespaceChars('\t', '\t');
            wordChars('0', '9');
            commentChar('#');
        }

        void error(String s) {
            System.err.println(lineno()+": "+s);
            // Prints the line number and exits the JVM, so parse never goes on past a malformed
            // entry.
            System.exit(1);
        }

        void parse() throws IOException {
            while ( (nextToken()) != TT_EOF ) {
                RepeatingGroup g = null;
                // Blank lines and the carriage return of a CRLF ending are skipped.
                if ( ttype == TT_EOL || ttype == '\r' ) {
                    continue;
                }
                if ( ttype != '(' ) {
                    error("Expected (");
                }
                nextToken();
                if ( ttype != TT_WORD ) {
                    error("Group number expected");
                }
                // Group and element numbers are read as hexadecimal words.
                int group1 = Integer.parseInt(sval, 16);
                nextToken();
                if ( ttype == '-' ) {
                    g = new RepeatingGroup();
                    g.group1 = group1;
                    nextToken();
                    if ( ttype != TT_WORD ) {
                        error("u, o or group number expected");
                    }
                    // A one-letter word is a parity qualifier, 'u' for any and 'o' for odd,
                    // followed by '-' and the upper bound, as in "1001-o-10FF".
                    if ( sval.length() == 1 ) {
                        if ( sval.equals("u") ) {
                            g.gtype = RepeatingGroup.ALL;
                        } else if ( sval.equals("o") ) {
                            g.gtype = RepeatingGroup.ODD;
                        } else {
                            error("u or o expected");
                        }
                        nextToken();
                        if ( ttype != '-' ) {
                            error("- expected");
                        }
                        nextToken();
                        if ( ttype != TT_WORD ) {
                            error("Group number expected");
                        }
                    }
                    g.group2 = Integer.parseInt(sval, 16);
                    nextToken();
                }
                if ( ttype != ',' ) {
                    error(", expected");
                }
                nextToken();
                if ( ttype != TT_WORD ) {
                    error("Element number expected");
                }
                int element1 = Integer.parseInt(sval, 16);
                nextToken();
                // An element range on a single group creates a group whose lower and upper bound
                // are that group, with any parity. Example: "(1000,0010-u-00FF)" gives group
                // 0x1000 only, elements 0x0010 to 0x00FF of any parity.
                if ( ttype == '-' ) {
                    if ( g == null ) {
                        g = new RepeatingGroup();
                        g.group1 = g.group2 = group1;
                        g.gtype = RepeatingGroup.ALL;
                    }
                    g.element1 = element1;
                    nextToken();
                    if ( ttype != TT_WORD ) {
                        error("u, o or element number expected");
                    }
                    if ( sval.length() == 1 ) {
                        if ( sval.equals("u") ) {
                            g.etype = RepeatingGroup.ALL;
                        } else if ( sval.equals("o") ) {
                            g.etype = RepeatingGroup.ODD;
                        } else {
                            error("u or o expected");
                        }
                        nextToken();
                        if ( ttype != '-' ) {
                            error("- expected");
                        }
                        nextToken();
                        if ( ttype != TT_WORD ) {
                            error("Element number expected");
                        }
                    }
                    g.element2 = Integer.parseInt(sval, 16);
                    nextToken();
                } else if ( g != null ) {
                    g.element1 = g.element2 = element1;
                    g.etype = RepeatingGroup.ALL;
                }
                if ( ttype != ')' ) {
                    error(") expected");
                }
                Attribute a = new Attribute();
                nextToken();
                if ( ttype != TT_WORD ) {
                    error("VR expected");
                }
                // The VR must be exactly two characters, such as US.
                if ( sval.length() != 2 ) {
                    error("VR is not 2 character long");
                }
                a.VR = sval;
                nextToken();
                if ( ttype != TT_WORD ) {
                    error("Name expected");
                }
                // The name is one word; anything after it on the line is ignored.
                a.name = sval;
                // skip the rest of the line
                while ( nextToken() != TT_EOL && ttype != '\r' && ttype != TT_EOF ) {
                }
                // A range's group is already in the list, so only its attribute is set; an exact
                // tag goes into the table.
                if ( g != null ) {
                    g.attribute = a;
                } else {
                    put(Tag.create(group1, element1), a);
                }
            }
        }
    }
}
