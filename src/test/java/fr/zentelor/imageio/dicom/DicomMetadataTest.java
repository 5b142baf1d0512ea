/*
 * Checks DicomMetadata built from sample files and from hand-made bytes: the attribute getters and
 * toString dump, the javax_imageio_1.0 tree with its Chroma, Data, Dimension, Document and
 * Compression nodes, the native tree and the IIOMetadataFormat it shares with both service
 * providers, values of odd lengths and partial date-times, a standard tree merged back into
 * attributes, a deflated file, and the Dictionary and DataSet calls. The child and value helpers
 * walk IIOMetadataNode trees by node name, so each assertion can give a path such as
 * Chroma/NumChannels instead of chains of DOM calls.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;
import org.w3c.dom.Node;

/** Job 4: the attributes of a file, through DicomMetadata, its trees and the Dictionary. */
public class DicomMetadataTest {

    /**
     * Searches one level only and returns the first direct child with that node name, or null when
     * none matches.
     */
    private static IIOMetadataNode child(Node n, String name) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeName().equals(name))
                return (IIOMetadataNode) c;
        return null;
    }

    /**
     * Descends one child per slash-separated name and reads that node's value attribute; a
     * misspelled step leaves n null, so the next child call or the final getAttribute throws a
     * NullPointerException and the test errors instead of comparing null.
     */
    private static String value(Node n, String path) {
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++)
            n = child(n, names[i]);
        return ((IIOMetadataNode) n).getAttribute("value");
    }

    @Test
    public void readsTheAttributesAndTheirTrees() throws Exception {
        // The cast holds because the reader's stream metadata is a DicomMetadata, so the same
        // attributes can be read through getAttribute, getAttributeString, getAttributeInt and
        // getAttributeLong.
        DicomMetadata md = (DicomMetadata) Samples.reader("gray12.dcm").getStreamMetadata();
        assertEquals("Doe^John", md.getAttribute(0x00100010).toString());
        assertEquals("PID1", md.getAttributeString(0x00100020));
        assertEquals(24, md.getAttributeInt(Tag.Rows));
        assertEquals(12, md.getAttributeLong(Tag.BitsStored));
        // getAttributeString gives the date in year-month-day form with dashes.
        assertEquals("2024-01-31", md.getAttributeString(0x00080020));
        // toString dumps one "Name = value" entry per element, with the dictionary name in place
        // of the tag.
        String dump = md.toString();
        assertTrue(dump, dump.indexOf("PatientName = Doe^John") >= 0);
        assertTrue(dump, dump.indexOf("PhotometricInterpretation = MONOCHROME2") >= 0);

        Node std = md.getAsTree("javax_imageio_1.0");
        assertEquals("GRAY", child(child(std, "Chroma"), "ColorSpaceType").getAttribute("name"));
        assertEquals("1", value(std, "Chroma/NumChannels"));
        // BitsPerSample reports the 16 allocated bits while SignificantBitsPerSample carries the
        // 12 stored ones.
        assertEquals("16", value(std, "Data/BitsPerSample"));
        assertEquals("12", value(std, "Data/SignificantBitsPerSample"));
        assertEquals("UnsignedIntegral", value(std, "Data/SampleFormat"));
        // The spacings come from a second file whose horizontal and vertical values differ, so a
        // swapped pair fails.
        Node ct = Samples.reader("ct.dcm").getStreamMetadata().getAsTree("javax_imageio_1.0");
        assertEquals("0.25", value(ct, "Dimension/HorizontalPhysicalPixelSpacing"));
        assertEquals("0.5", value(ct, "Dimension/VerticalPhysicalPixelSpacing"));
        assertEquals("2024", child(child(std, "Document"), "ImageCreationTime").getAttribute("year"));
        // An uncompressed file gets no Compression node at all.
        assertNull(child(std, "Compression"));

        Node rle = Samples.reader("gray12-rle.dcm").getStreamMetadata().getAsTree("javax_imageio_1.0");
        assertEquals("RLE", value(rle, "Compression/CompressionTypeName"));
        assertEquals("TRUE", value(rle, "Compression/Lossless"));
        Node jpeg = Samples.reader("jpeg.dcm").getStreamMetadata().getAsTree("javax_imageio_1.0");
        assertEquals("JPEG", value(jpeg, "Compression/CompressionTypeName"));
        assertEquals("PixelInterleaved", value(jpeg, "Data/PlanarConfiguration"));

        // In the native tree each element is a node named after its attribute, with its
        // DataElement as the user object.
        Node nat = md.getAsTree("fr_zentelor_imageio_dicom_1.0");
        DataElement de = (DataElement) child(nat, "PatientID").getUserObject();
        assertEquals("PID1", de.value);
        assertEquals("LO", de.getVR());

        // The very same format object must come from the metadata and from both reader and writer
        // providers, and every child node must be empty and hold a user object of the class the
        // format declares.
        IIOMetadataFormat format = md.getMetadataFormat(nat.getNodeName());
        assertSame(format, new DicomReaderSpi().getStreamMetadataFormat(nat.getNodeName()));
        assertSame(format, new DicomWriterSpi().getStreamMetadataFormat(nat.getNodeName()));
        assertEquals(nat.getNodeName(), format.getRootName());
        assertTrue(Arrays.asList(format.getChildNames(nat.getNodeName())).contains("PatientID"));
        for (Node c = nat.getFirstChild(); c != null; c = c.getNextSibling()) {
            assertTrue(format.canNodeAppear(c.getNodeName(), null));
            assertEquals(IIOMetadataFormat.CHILD_POLICY_EMPTY, format.getChildPolicy(c.getNodeName()));
            assertTrue(format.getObjectClass(c.getNodeName()).isInstance(((IIOMetadataNode) c).getUserObject()));
        }
    }

    @Test
    public void readsStandardAttributesInExplicitAndImplicitVR() throws Exception {
        // The same attributes are stored once in explicit and once in implicit VR; both must give
        // identical values.
        String[] files = { "attributes.dcm", "attributes-implicit.dcm" };
        for (int i = 0; i < files.length; i++) {
            DicomMetadata md = Samples.reader(files[i]).getDicomMetadata();
            assertEquals("Smith^^^Dr", md.getAttribute(0x00100010).toString());
            // A multi-valued person name comes back as a PersonName array; the second value keeps
            // its leading '=' in toString.
            assertEquals("=Yamada^Tarou", ((PersonName[]) md.getAttribute(0x00101001))[1].toString());
            assertEquals("Head routine", md.getAttributeString(0x00181030));
            assertEquals("Some unlimited text", md.getAttributeString(0x0040A160));
            // findDataSet returns the item of a sequence, in which findString then looks up the
            // nested text.
            assertEquals("Nested text", md.getAttributes().findDataSet(0x0040A730).findString(0x0040A160));
            // A binary value comes back as the raw byte array.
            assertArrayEquals(new byte[] { 0x25, 0x50, 0x44, 0x46 }, (byte[]) md.getAttribute(0x00420011));
            Node nat = md.getAsTree("fr_zentelor_imageio_dicom_1.0");
            // No node name may start with '(', so each element of both files must come out under a
            // name.
            for (Node c = nat.getFirstChild(); c != null; c = c.getNextSibling())
                assertFalse(c.getNodeName(), c.getNodeName().startsWith("("));
        }
    }

    @Test
    public void valuesOfOddLengthsAndPartialDateTimes() throws Exception {
        // implicit VR, no file meta: AcquisitionDateTime 2004\200403, AcquisitionMatrix (US) of 3
        // bytes, StudyID, FrameIncrementPointer (AT) of 6 bytes, Rows
        byte[] b = { 0x08, 0, 0x2A, 0, 12, 0, 0, 0,
                     '2', '0', '0', '4', '\\', '2', '0', '0', '4', '0', '3', ' ',
                     0x18, 0, 0x10, 0x13, 3, 0, 0, 0, 1, 2, 3,
                     0x20, 0, 0x10, 0, 4, 0, 0, 0, '1', '2', '3', '4',
                     0x28, 0, 0x09, 0, 6, 0, 0, 0, 0x28, 0, 0x10, 0, 0, 0,
                     0x28, 0, 0x10, 0, 2, 0, 0, 0, 24, 0 };
        // The reader is set straight on the bytes, with no preamble and no file meta group before
        // the first element.
        DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        r.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(b)));
        DicomMetadata md = r.getDicomMetadata();
        // 2004-01-01 and 2004-03-01, UTC
        assertArrayEquals(new Date[] { new Date(1072915200000L), new Date(1078099200000L) },
                          (Date[]) md.getAttribute(0x0008002A));
        // Each element is 8 bytes of tag and length, then 12, 3, 4, 6 and 2 bytes of value;
        // StudyID and Rows after the 3- and 6-byte values only read right if each value is skipped
        // by its stated length.
        assertEquals("1234", md.getAttributeString(0x00200010));
        assertEquals(24, md.getAttributeInt(Tag.Rows));
    }

    @Test
    public void timesOfAStandardTreeHaveNoMilliseconds() throws Exception {
        // Year through second are set but no milliseconds; the resulting time prints with .000,
        // the missing fraction taken as zero.
        IIOMetadataNode time = new IIOMetadataNode("ImageModificationTime");
        String[] fields = { "year", "2024", "month", "1", "day", "31", "hour", "14", "minute", "25",
                            "second", "36" };
        for (int i = 0; i < fields.length; i += 2)
            time.setAttribute(fields[i], fields[i + 1]);
        IIOMetadataNode std = new IIOMetadataNode("javax_imageio_1.0");
        std.appendChild(new IIOMetadataNode("Document")).appendChild(time);
        DicomMetadata md = new DicomMetadata();
        // Merging into an empty DicomMetadata is enough to turn the standard tree's
        // ImageModificationTime into the attribute read below.
        md.mergeTree("javax_imageio_1.0", std);
        assertEquals("14:25:36.000", md.getAttribute(0x00181014).toString());
    }

    @Test
    public void readsADeflatedFile() throws Exception {
        DicomMetadata deflated = Samples.reader("gray12-deflated.dcm").getDicomMetadata();
        DicomMetadata plain = Samples.reader("gray12.dcm").getDicomMetadata();
        // The transfer syntax is read from obj, and the deflated file must yield exactly the same
        // set of tags and values as the plain one.
        assertEquals(TransferSyntax.DEFLATED_EXPLICIT_LITTLEENDIAN, deflated.obj.transferSyntax);
        assertEquals(plain.getAttributes().keySet(), deflated.getAttributes().keySet());
        assertEquals(plain.getAttributeString(0x00100010), deflated.getAttributeString(0x00100010));
        assertEquals(plain.getAttributeInt(Tag.BitsStored), deflated.getAttributeInt(Tag.BitsStored));
    }

    @Test
    public void dictionaryAndDataSetCalls() throws Exception {
        // The tag is unknown until learn registers its VR and name; after that contains is true
        // and a DataElement's toString uses the learned name.
        int tag = 0x00291010;
        assertFalse(Dictionary.contains(tag));
        Dictionary.learn(tag, "LO", "MyPrivateName");
        assertTrue(Dictionary.contains(tag));
        assertTrue(Dictionary.contains(0x00100010));
        // contains also accepts an Integer key.
        assertTrue(Dictionary.contains(new Integer(0x7FE00010)));
        assertEquals("MyPrivateName = x", new DataElement(tag, "x").toString());
        // The even overlay group 6002 maps to OverlayData while the odd group 6001 gives null.
        assertEquals("OverlayData", Dictionary.getAttribute(0x60023000).name);
        assertNull(Dictionary.getAttribute(0x60013000));
        // Element 0000 of a group resolves to GroupLength even in a group the dictionary has no
        // other entry for.
        assertEquals("GroupLength", Dictionary.getAttribute(0x00090000).name);

        // A sequence value is an ArrayList of DataSet items, added like any other value.
        DataSet item = new DataSet();
        item.add(0x00081150, "1.2.3");
        ArrayList seq = new ArrayList();
        seq.add(item);
        DataSet ds = new DataSet();
        ds.add(0x00081140, seq);
        ds.add(Tag.Rows, 12);
        ds.add(0x00281053, 2.5f);
        assertEquals("1.2.3", ds.findDataSet(0x00081140).findString(0x00081150));
        assertEquals(12, ds.findInt(Tag.Rows));
        assertEquals(2.5, ds.findDouble(0x00281053), 0);
        // findInt gives 0 for a missing tag rather than throwing.
        assertEquals(0, ds.findInt(Tag.Columns));
        assertTrue(ds.has(Tag.Rows));
        ds.remove(Tag.Rows);
        assertFalse(ds.has(Tag.Rows));
        // With the same item added twice the sequence holds two items, and findDataSet then
        // returns null instead of either one.
        seq.add(item);
        assertNull(ds.findDataSet(0x00081140));
    }
}
