package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class representing the metadata of a dicom file.
 */
public class DicomMetadata extends IIOMetadata 
  implements Serializable {

  /**
   * The DICOM object.
   */
  final DicomObject obj;

  DicomMetadata(DataSet ds, String sopClass, String sopInstance,
  TransferSyntax t) {
    this(new DicomObject(ds, sopClass, sopInstance, t));
  }

  /**
   * Constructs an <code>javax.imageio.metadata.IIOMetadata</code> object.
   * It has no DICOM attribute.
   */
  public DicomMetadata() { this(new DataSet(), null, null, null); }

  DicomMetadata(DicomObject obj) {
    this.obj = obj;
    nativeMetadataFormatClassName = "fr.zentelor.imageio.dicom.DicomMetadataFormat";
    nativeMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";

    standardFormatSupported = true;
  }

  /**
   * Returns true as a <code>DicomMetadata</code> object is read-only.
   * @return always true
   */
  public boolean isReadOnly() { return true; }

  /**
   * Any format name other than the standard one yields the native tree. Each child carries its
   * DataElement as the user object, which the native branch of mergeTree reads back.
   */
  public Node getAsTree(String formatName) {
    if (formatName.equals("javax_imageio_1.0")) {
      return getStandardTree();
    }
    IIOMetadataNode root = new IIOMetadataNode(nativeMetadataFormatName);

    for (DataElement de: (Collection<DataElement>) obj.ds.values()) {
      Attribute a = de.getAttribute();
      IIOMetadataNode n = new IIOMetadataNode(a == null ?
        Tag.toString(de.tag) : a.name);
      n.setUserObject(de);
      root.appendChild(n);
    }

    return root;
  }

  /**
   * Returns the first child whose name matches, ignoring case. Returns null if none does.
   */
  private Node getChild(Node n, String name) {
    NodeList l = n.getChildNodes();
    for (int i=0; i<l.getLength(); i++) {
      if (name.equalsIgnoreCase(l.item(i).getNodeName()))
        return l.item(i);
    }
    return null;
  }

  private String getAttr(Node n, String name) {
    // Throws NullPointerException when the attribute or the node is missing. Callers rely on
    // catching this.
    return n.getAttributes().getNamedItem(name).getNodeValue();
  }

  /**
   * Alter the internal state of this metadata object by merging in a
   * tree of <code>IIOMetadataNode</code>s whose syntax is defined by
   * the named format.
   *
   * @param formatName the desired metadata format.
   * @param root an XML DOM <code>Node</code> object forming the root
   * of a tree.
   *
   * @exception IllegalArgumentException if <code>formatName</code> is
   * not a supported format.
   *
   * @exception IIOInvalidTreeException if <code>root</code>
   * is not a valid metadata node.
   */
  public void mergeTree(String formatName, Node root)
  throws IIOInvalidTreeException {
    DataSet ds;

    if (formatName.equals("javax_imageio_1.0")) {
      Node n, a;

      if ((n = getChild(root, "Chroma")) != null) {
        if ((a = getChild(n, "BlackIsZero")) != null &&
        "false".equalsIgnoreCase(((IIOMetadataNode)a).getAttribute("value")))
          obj.ds.add(Tag.PhotometricInterpretation, "MONOCHROME1");

        if ((a = getChild(n, "Palette")) != null) {
          NodeList l = a.getChildNodes();
          int nbEntries = l.getLength();

          if (nbEntries > 0) {
            short r[] = new short[nbEntries];
            short g[] = new short[nbEntries];
            short b[] = new short[nbEntries];
            int first = Integer.MAX_VALUE;
            boolean eightBits = true;

            try {
              // Compute the first index
              for (int i=0; i<nbEntries; i++) {
                // This first pass finds the smallest index so that the second pass can store every
                // entry at index-first. A missing or non-numeric index attribute is reported as an
                // invalid tree, as in the second pass.
                int index = Integer.parseInt(((IIOMetadataNode)l.item(i)).
                  getAttribute("index"));
                if (index < first) first = index;
              }

              // Parse the palette nodes to get the LUT content
              for (int i=0; i<nbEntries; i++) {
                IIOMetadataNode entry = (IIOMetadataNode)l.item(i);
                int index = Integer.parseInt(entry.getAttribute("index"));

                // Entries are placed relative to the smallest index found in the first pass, so
                // index `first` lands at slot 0. Indices need not be contiguous or in order, but
                // any gap leaves zeros, and an index at or beyond first+nbEntries throws and is
                // reported as an invalid tree.
                r[index-first] = (short)
                  Integer.parseInt(entry.getAttribute("red"));
                g[index-first] = (short)
                  Integer.parseInt(entry.getAttribute("green"));
                b[index-first] = (short)
                  Integer.parseInt(entry.getAttribute("blue"));
  
                if (eightBits) {
                  if (r[index-first] > 255 || g[index-first] > 255 ||
                  b[index-first] > 255) eightBits = false;
                }
              }
            } catch (Exception e) {
              throw new IIOInvalidTreeException("Invalid specification", a);
            }

            // Save the parameters in the DataSet
            short pdesc[] = { (short) nbEntries, (short) first, eightBits ? (short) 8 : (short)16 };
            obj.ds.add(Tag.RedPaletteColorLookupTableDescriptor, pdesc);
            obj.ds.add(Tag.GreenPaletteColorLookupTableDescriptor, pdesc);
            obj.ds.add(Tag.BluePaletteColorLookupTableDescriptor, pdesc);
            obj.ds.add(Tag.RedPaletteColorLookupTableData, r);
            obj.ds.add(Tag.GreenPaletteColorLookupTableData, g);
            obj.ds.add(Tag.BluePaletteColorLookupTableData, b);
          }
        }
      }

      if ((n = getChild(root, "Dimension")) != null) {
        try {
          Float hp = Float.valueOf(getAttr(getChild(n, "HorizontalPhysicalPixelSpacing"), "value"));
          Float vp = Float.valueOf(getAttr(getChild(n, "VerticalPhysicalPixelSpacing"), "value"));

          // The order is vertical first, then horizontal, matching how getStandardDimensionNode
          // reads index 0 and index 1. Any missing node or unparseable value is caught below, and
          // Pixel Spacing is then left unchanged.
          obj.ds.add(Tag.PixelSpacing, new Float[] {vp, hp});
        } catch (Exception e) {
        }
      }

      if ((n = getChild(root, "Document")) != null) {
        if ((a = getChild(n, "ImageCreationTime")) != null) {
          // standardToDate throws if year or month is missing, so an incomplete time aborts the
          // merge. Both the date and the time tags are written from the same Date.
          Date d = standardToDate(a);
          obj.ds.add(0x00080023, new Day(d));  // Content Date
          obj.ds.add(0x00080033, new Time(d));  // Content Time
        }

        if ((a = getChild(n, "ImageModificationTime")) != null) {
          Date d = standardToDate(a);
          obj.ds.add(0x00181012, new Day(d));  // Date of Secondary Capture
          obj.ds.add(0x00181014, new Time(d));  // Time of Secondary Capture
        }
      }
    } else if (formatName.equals(nativeMetadataFormatName)) {
      NodeList l = root.getChildNodes();
 
      ds = obj.ds;
      for (int i=0; i<l.getLength(); i++) {
        // Each child must carry a DataElement as its user object, as produced by getAsTree. Any
        // other user object fails the cast.
        DataElement de = (DataElement)((IIOMetadataNode)l.item(i)).
          getUserObject();
        ds.add(de);
      }
    } else throw new IllegalArgumentException("Unsupported format name: " +
      formatName);
  }

  /**
   * Resets all the data stored in this object to default values.
   */
  public void reset() { obj.reset(); }

  /**
   * Returns a serialized form of the <code>DicomMetadata</code>
   *
   * @return a <code>String</code> containing the <code>DicomMetadata</code>
   * in a serial form.
   */
  public String toString() { return obj.toString(); }

  private void addNode(IIOMetadataNode parent, String name, String attrName,
  String attrValue) {
    IIOMetadataNode n = new IIOMetadataNode(name);
    n.setAttribute(attrName, attrValue);
    parent.appendChild(n);
  }

  /**
   * Returns an <code>IIOMetadataNode</code>
   * representing the chroma information for this object (the
   * <code>Chroma</code> element).
   *
   * @return an <code>IIOMetadataNode</code> for the <code>Chroma</code>
   * element, or <code>null</code>.
   */
  protected IIOMetadataNode getStandardChromaNode() {
    DataSet ds = obj.ds;
    String photo = ds.findString(Tag.PhotometricInterpretation);
    // Photometric Interpretation is mandatory, so without it no Chroma node is produced.
    if (photo == null) return null;  // mandatory
    IIOMetadataNode n = new IIOMetadataNode("Chroma");

    String t = DicomColorSpace.tagToIIOStandard(photo);
    if (t != null) addNode(n, "ColorSpaceType", "name", t);

    t = ds.findString(Tag.SamplesPerPixel);
    if (t != null) addNode(n, "NumChannels", "value", t);

    addNode(n, "BlackIsZero", "value", photo.equals("MONOCHROME1") ?
        "FALSE" : "TRUE");

    if ("PALETTE COLOR".equals(photo)) {
      IIOMetadataNode pal = new IIOMetadataNode("Palette");
      n.appendChild(pal);

      short r[], g[], b[];
      Number rdesc[] = (Number[]) ds.findValue(Tag.RedPaletteColorLookupTableDescriptor, Number[].class);
      Number gdesc[] = (Number[]) ds.findValue(Tag.GreenPaletteColorLookupTableDescriptor, Number[].class);
      Number bdesc[] = (Number[]) ds.findValue(Tag.BluePaletteColorLookupTableDescriptor, Number[].class);
      r = (short[]) ds.findValue(Tag.RedPaletteColorLookupTableData, short[].class);
      g = (short[]) ds.findValue(Tag.GreenPaletteColorLookupTableData, short[].class);
      b = (short[]) ds.findValue(Tag.BluePaletteColorLookupTableData, short[].class);

      // If the palette tables are incomplete, an empty Palette node is returned rather than
      // failing.
      if (rdesc == null || gdesc == null || bdesc == null ||
      rdesc.length < 2 || gdesc.length < 2 || bdesc.length < 2 ||
      r == null || g == null || b == null ||
      r.length == 0 || g.length == 0 || b.length == 0) return n;

      int smin = Integer.MAX_VALUE, smax = Integer.MIN_VALUE;
      int rfirst = rdesc[1].intValue();
      // A stored count of 0 is read as 65536 entries, since the descriptor count cannot hold 65536
      // itself.
      int rnbEntries = rdesc[0].intValue();  // 0 stands for 65536 entries
      if (rnbEntries == 0) rnbEntries = 65536;
      int gfirst = gdesc[1].intValue();
      int gnbEntries = gdesc[0].intValue();
      if (gnbEntries == 0) gnbEntries = 65536;
      int bfirst = bdesc[1].intValue();
      int bnbEntries = bdesc[0].intValue();
      if (bnbEntries == 0) bnbEntries = 65536;

      if (rfirst < smin) smin = rfirst;
      if (gfirst < smin) smin = gfirst;
      if (bfirst < smin) smin = bfirst;
      if (rfirst+rnbEntries > smax) smax = rfirst + rnbEntries;
      if (gfirst+gnbEntries > smax) smax = gfirst + gnbEntries;
      if (bfirst+bnbEntries > smax) smax = bfirst + bnbEntries;

      // The three tables may start at different first indices and have different lengths, so the
      // palette covers the union of their ranges. For example, red starting at 0 with 256 entries
      // and green starting at 16 with 256 entries gives indices 0 to 271.
      for (int j=smin; j<smax; j++) {
        IIOMetadataNode e = new IIOMetadataNode("PaletteEntry");
        pal.appendChild(e);

        e.setAttribute("index", Integer.toString(j));

        int k = lutIndex(j - rfirst, rnbEntries, r.length);
        int l = lutIndex(j - gfirst, gnbEntries, g.length);
        int m = lutIndex(j - bfirst, bnbEntries, b.length);

        // Convert the stored signed shorts into unsigned shorts
        e.setAttribute("red", Integer.toString(r[k]&0xffff));
        e.setAttribute("green", Integer.toString(g[l]&0xffff));
        e.setAttribute("blue", Integer.toString(b[m]&0xffff));
      }
    }

    return n;
  }

  /**
   * Clamps a table-relative index into the valid part of a table, limited by both the declared
   * count and the real array length. Indices before the first entry map to entry 0, and indices
   * past the end map to the last entry. For example, i=-5 gives 0, and i=300 with 256 entries and
   * length 256 gives 255. The caller ensures that length is at least 1, so the result is never
   * negative.
   */
  private static int lutIndex(int i, int nbEntries, int length) {
    int last = Math.min(nbEntries, length) - 1;
    if (i > last) i = last;
    if (i < 0) i = 0;
    return i;
  }

  /**
   * Returns an <code>IIOMetadataNode</code> representing the
   * compression information for this object, or null if compression
   * features are not supported (the <code>Compression</code>
   * element).
   *
   * @return an <code>IIOMetadataNode</code> for the
   * <code>Compression</code> element, or <code>null</code>.
   */
  protected IIOMetadataNode getStandardCompressionNode() {
    Object o = obj.ds.findValue(Tag.PixelData, PixelData.class);
    if (o == null) return null;
    IIOMetadataNode n = null;

    TransferSyntax ts = ((PixelData)o).TS;
    if (ts == TransferSyntax.RLE_COMPRESSION) {
      n = new IIOMetadataNode("Compression");
      addNode(n, "CompressionTypeName", "value", "RLE");
      addNode(n, "Lossless", "value", "TRUE");
    } else if (ts.uid.startsWith("1.2.840.10008.1.2.4.")) {
      n = new IIOMetadataNode("Compression");
      addNode(n, "CompressionTypeName", "value", "JPEG");
      addNode(n, "Lossless", "value", "FALSE");
    }

    return n;
  }

  /**
   * Returns an <code>IIOMetadataNode</code> representing the data
   * format for this object (the <code>Data</code> element).
   *
   * @return an <code>IIOMetadataNode</code> for the <code>Data</code>
   * element, or <code>null</code>.
   */
  protected IIOMetadataNode getStandardDataNode() {
    DataSet ds = obj.ds;
    int samples = ds.findInt(Tag.SamplesPerPixel);
    // A missing or non-positive Samples per Pixel yields no Data node at all.
    if (samples <= 0) return null;
    IIOMetadataNode n = new IIOMetadataNode("Data");

    if (samples > 1) {
      Object o = ds.findValue(Tag.PixelData, PixelData.class);
      if (o == null) {
        return null;
      }

      TransferSyntax ts = ((PixelData)o).TS;
      int config = ds.findInt(Tag.PlanarConfiguration);
      // Compressed pixel data (RLE, or a transfer syntax in the 1.2.840.10008.1.2.4. family) and
      // Planar Configuration 0 are all reported as pixel interleaved. Only uncompressed data with
      // a nonzero configuration is reported as plane interleaved.
      boolean planeInterleaved = !(
        ts == TransferSyntax.RLE_COMPRESSION ||
        ts.uid.startsWith("1.2.840.10008.1.2.4.") ||
        config == 0);

      addNode(n, "PlanarConfiguration", "value", planeInterleaved ?
        "PlaneInterleaved" : "PixelInterleaved");
   }

    int signed = ds.findInt(Tag.PixelRepresentation);
    addNode(n, "SampleFormat", "value", "PALETTE COLOR".equals(
      ds.findString(Tag.PhotometricInterpretation)) ? "Index" :
      signed == 0 ? "UnsignedIntegral" : "SignedIntegral");
    addNode(n, "BitsPerSample", "value", ds.findString(Tag.BitsAllocated));
    addNode(n, "SignificantBitsPerSample", "value",
      ds.findString(Tag.BitsStored));
    addNode(n, "SampleMSB", "value", ds.findString(Tag.HighBit));

    return n;
  }

  /**
   * Returns an <code>IIOMetadataNode</code> representing the
   * aspect ratio and other geometric information about this image (the 
   * <code>Dimension</code> element).
   *
   * @return an <code>IIOMetadataNode</code> for the <code>Dimension</code>
   * element, or <code>null</code>.
   */
  protected IIOMetadataNode getStandardDimensionNode() {
    DataSet ds = obj.ds;
    Object o = ds.findString(Tag.Rows);
    if (o == null) return null;  // mandatory attribute

    IIOMetadataNode n = new IIOMetadataNode("Dimension");

    // Spacing attributes are tried in a fixed order, and the first one present wins. Elements are
    // stored as {vertical, horizontal}, the same order mergeTree writes them.
    Float pixelSpacing[] = (Float[]) ds.findValue(Tag.PixelSpacing, Float[].class);
    if (pixelSpacing == null) {
      pixelSpacing = (Float[]) ds.findValue(Tag.ImagerPixelSpacing, Float[].class);
      if (pixelSpacing == null) {
        pixelSpacing = (Float[]) ds.findValue(Tag.NominalScannedPixelSpacing, Float[].class);
        if (pixelSpacing == null) {
          // (3002,0011) Image Plane Pixel Spacing
          pixelSpacing = (Float[]) ds.findValue(0x30020011, Float[].class);
        }
      }
    }

    Integer pixelAspectRatio[] = (Integer[]) ds.findValue(Tag.PixelAspectRatio, Integer[].class);
    if (pixelAspectRatio != null) {
      // The aspect ratio is the second value divided by the first, matching the spacing fallback
      // below, where the second value is the horizontal spacing. A zero first value gives Infinity
      // or NaN rather than an exception, because this is floating-point division.
      double ratio = pixelAspectRatio[1].doubleValue() /
                     pixelAspectRatio[0].intValue();
      addNode(n, "PixelAspectRatio", "value", Double.toString(ratio));
    } else if (pixelSpacing != null) {
      double ratio = pixelSpacing[1].doubleValue() /
                     pixelSpacing[0].floatValue();
      addNode(n, "PixelAspectRatio", "value", Double.toString(ratio));
    }

    if (pixelSpacing != null) {
      addNode(n, "HorizontalPhysicalPixelSpacing", "value",
              pixelSpacing[1].toString());
      addNode(n, "VerticalPhysicalPixelSpacing", "value",
              pixelSpacing[0].toString());
    }

    return n;
  }

  /**
   * Returns an <code>IIOMetadataNode</code> representing information
   * about the document containedin this stream (the
   * <code>Document</code> element).
   *
   * @return an <code>IIOMetadataNode</code> for the <code>Document</code>
   * element.
   */
  protected IIOMetadataNode getStandardDocumentNode() {
    DataSet ds = obj.ds;
    IIOMetadataNode n = new IIOMetadataNode("Document");

    // (0028,0009) Frame Increment Pointer
    Integer subimageInterpretation = (Integer) ds.findValue(
      0x00280009, Integer.class);
    if (subimageInterpretation != null) {
      // The Frame Increment Pointer holds a tag, and each known tag is mapped to a standard
      // subimage interpretation. Unknown tags add no node.
      switch (subimageInterpretation.intValue()) {
        case 0x00181063: // fallthrough
        case 0x00181065: // fallthrough
        case 0x00540070: // fallthrough
        case 0x00540100:
          addNode(n, "SubimageInterpretation", "value", "AnimationFrame");
          break;
        case 0x00540010:
          addNode(n, "SubimageInterpretation", "value", "SpectralSlice");
          break;
        case 0x00540020: // fallthrough
        case 0x00540050: // fallthrough
        case 0x00540090:
          addNode(n, "SubimageInterpretation", "value", "ObjectView");
          break;
        case 0x00540080:
          addNode(n, "SubimageInterpretation", "value", "VolumeSlice");
          break;
      }
    }

    // Content, then Acquisition, Series and Study date/time
    Date imageCreationDate = null, imageCreationTime = null;
    Object o = ds.findValue(0x00080023, Date.class);
    if (o != null) {
      imageCreationDate = (Date) o;
      imageCreationTime = (Date) ds.findValue(0x00080033, Date.class);
    } else if ((o = ds.findValue(0x00080022, Date.class)) != null) {
      imageCreationDate = (Date) o;
      imageCreationTime = (Date) ds.findValue(0x00080032, Date.class);
    } else if ((o = ds.findValue(0x00080021, Date.class)) != null) {
      imageCreationDate = (Date) o;
      imageCreationTime = (Date) ds.findValue(0x00080031, Date.class);
    } else if ((o = ds.findValue(0x00080020, Date.class)) != null) {
      imageCreationDate = (Date) o;
      imageCreationTime = (Date) ds.findValue(0x00080030, Date.class);
    }

    if (imageCreationDate != null) {
      IIOMetadataNode dt = new IIOMetadataNode("ImageCreationTime");
      dateToStandard(dt, imageCreationDate, imageCreationTime);
      n.appendChild(dt);
    }

    // Date and Time of Secondary Capture
    o = ds.findValue(0x00181012, Date.class);
    if (o != null) {
      Date imageModificationDate = (Date) o;
      Date imageModificationTime = (Date) ds.findValue(0x00181014, Date.class);
      IIOMetadataNode mt = new IIOMetadataNode("ImageModificationTime");
      dateToStandard(mt, imageModificationDate, imageModificationTime);
      n.appendChild(mt);
    }

    return n;
  }

  private void dateToStandard(IIOMetadataNode n, Date date, Date time) {
    Calendar c = Calendar.getInstance();

    c.setTime(date);
    n.setAttribute("year", Integer.toString(c.get(Calendar.YEAR)));
    // Calendar months start at 0, so 1 is added to give 1 to 12. standardToDate subtracts it
    // again.
    n.setAttribute("month", Integer.toString(c.get(Calendar.MONTH) + 1));
    n.setAttribute("day", Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
    if (time != null) {
      c.setTime(time);
      n.setAttribute("hour", Integer.toString(c.get(Calendar.HOUR_OF_DAY)));
      n.setAttribute("minute", Integer.toString(c.get(Calendar.MINUTE)));
      n.setAttribute("second", Integer.toString(c.get(Calendar.SECOND)));
    }
  }

  /**
   * Year and month are required. Day defaults to 1, and hour, minute and second default to 0 when
   * missing or unparseable. Milliseconds are 0.
   */
  private Date standardToDate(Node n) throws IIOInvalidTreeException {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.MILLISECOND, 0);

    try {
      c.set(Calendar.YEAR, Integer.parseInt(getAttr(n, "year")));
      c.set(Calendar.MONTH, Integer.parseInt(getAttr(n, "month")) - 1);
    } catch (Exception e) {
      throw new IIOInvalidTreeException("Bad format", n);
    }

    try {
      c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(getAttr(n, "day")));
    } catch (Exception ex) {
      c.set(Calendar.DAY_OF_MONTH, 1);
    }
    try {
      c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getAttr(n, "hour")));
    } catch (Exception ex) {
      c.set(Calendar.HOUR_OF_DAY, 0);
    }
    try {
      c.set(Calendar.MINUTE, Integer.parseInt(getAttr(n, "minute")));
    } catch (Exception ex) {
      c.set(Calendar.MINUTE, 0);
    }
    try {
      c.set(Calendar.SECOND, Integer.parseInt(getAttr(n, "second")));
    } catch (Exception ex) {
      c.set(Calendar.SECOND, 0);
    }

    return c.getTime();
  }

  void updateFromImage(int width, int height, SampleModel s, ColorModel cm)
  throws DicomException {
    DataSet ds = obj.ds;
    ds.add(Tag.Rows, height);
    ds.add(Tag.Columns, width);

    // The sample size is taken from band 0 only, so all bands are assumed to have the same size.
    int bps = s.getSampleSize(0);
    /* The color model is more accurate when computing the bit size,
     * as UByte are stored in a Int; a VOI color model gives its output size instead
     */
    if (cm != null && !(cm instanceof VOIColorModel) && cm.getComponentSize(0) < bps)
      bps = cm.getComponentSize(0);
    switch (s.getDataType()) {
      case DataBuffer.TYPE_BYTE: {
        ds.add(Tag.BitsAllocated, 8);
        ds.add(Tag.BitsStored, bps);
        ds.add(Tag.HighBit, bps-1);
        ds.add(Tag.PixelRepresentation, 0);
        break;
      }
      case DataBuffer.TYPE_USHORT: {
        ds.add(Tag.BitsAllocated, 16);
        ds.add(Tag.BitsStored, bps);
        ds.add(Tag.HighBit, bps-1);
        ds.add(Tag.PixelRepresentation, 0);
        break;
      }
      case DataBuffer.TYPE_SHORT: {
        ds.add(Tag.BitsAllocated, 16);
        ds.add(Tag.BitsStored, bps);
        ds.add(Tag.HighBit, bps-1);
        ds.add(Tag.PixelRepresentation, 1);
        break;
      }
      default:
        throw new DicomException("Unsupported", "DataType");
    }

    String photo = ds.findString(Tag.PhotometricInterpretation);

    int channels = s.getNumBands();
    // Band counts other than 1, 3 or 4 leave Samples per Pixel and Photometric Interpretation
    // unchanged.
    switch (channels) {
      case 1: {
        ds.add(Tag.SamplesPerPixel, 1);
        // An existing grayscale or palette interpretation is kept only when no color model is
        // supplied. A supplied model always overrides it.
        if (photo != null && (photo.equals("MONOCHROME1") || photo.equals("MONOCHROME2")
        || photo.equals("PALETTE COLOR")) && cm == null) {  // Don't change it
        } else {
          String type;
          if (cm == null) type = "MONOCHROME2";
          else if (cm instanceof IndexColorModel) {
            obj.updateFromICM((IndexColorModel) cm);
            type = "PALETTE COLOR";
          } else {
            ColorSpace cs = cm.getColorSpace();
            // Polarity is decided by comparing the RGB brightness of the component value 0 with
            // that of 1. If black maps to the darker value, the result is MONOCHROME2; otherwise
            // it is MONOCHROME1. Equal brightness counts as MONOCHROME2.
            float v[] = cs.toRGB(new float[] { 0 });
            float p0 = v[0] + v[1] + v[2];
            v = cs.toRGB(new float[] { 1 });
            float p1 = v[0] + v[1] + v[2];
            type = p0 <= p1 ? "MONOCHROME2" : "MONOCHROME1";

            if (cm instanceof VOIWindowColorModel) {
              ds.add(Tag.WindowCenter, ((VOIWindowColorModel) cm).getCenter());
              ds.add(Tag.WindowWidth, ((VOIWindowColorModel) cm).getWidth());
            } else if (cm instanceof VOILUTColorModel) {
                DataSet module = new DataSet();
                Object lut = ((VOILUTColorModel) cm).getLUT();
                int first = ((VOILUTColorModel) cm).getFirst();
                int nbEntries = Array.getLength(lut);
                // Each short entry is assumed to carry 16 bits. Any other array type is recorded
                // as 8 bits.
                int bitsPerEntry = (lut instanceof short[]) ? 16: 8;
                module.add(Tag.LUTDescriptor,
                  new int[] {nbEntries, first, bitsPerEntry});

                module.add(Tag.LUTData, lut);

                ds.add(Tag.VOILUTSequence, module);
            }
          }

          ds.add(Tag.PhotometricInterpretation, type);
        }
        break;
      }
      case 3:
        ds.add(Tag.SamplesPerPixel, 3);
        // A value of 1 is written for 3 and 4 bands regardless of how the SampleModel lays out the
        // samples.
        ds.add(Tag.PlanarConfiguration, 1);
        if (photo != null && cm == null && (
          photo.equals("YBR_FULL") || photo.equals("YBR_FULL_422") ||
          photo.equals("YBR_PARTIAL_422") || photo.equals("YBR_ICT") ||
          photo.equals("YBR_RCT") || photo.equals("RGB") ||
          photo.equals("HSV"))) {
            // Do nothing
        } else ds.add(Tag.PhotometricInterpretation,
          cm == null ? "RGB" : DicomColorSpace.getDicomType(cm.getColorSpace()));
        break;
      case 4:
        ds.add(Tag.SamplesPerPixel, 4);
        ds.add(Tag.PlanarConfiguration, 1);
        if (photo != null && cm == null &&
        (photo.equals("CMYK") || photo.equals("ARGB"))) {
          // Do nothing
        } else ds.add(Tag.PhotometricInterpretation,
          cm == null ? "CMYK" : DicomColorSpace.getDicomType(cm.getColorSpace()));
        break;
    }
  }

  /**
   * Normalizes the underlying DICOM object.
   */
  void normalize(DicomWarningListener l) throws DicomException {
    obj.normalize(l);
  }

  /** Convenience method to set an attribute */
  public void setAttribute(int tag, Object value) {
    obj.ds.add(tag, value);
  }

  /** Convenience method to set an attribute */
  public void setAttribute(int tag, int value) {
    obj.ds.add(tag, value);
  }

  /** Convenience method to set an attribute */
  public void setAttribute(int tag, long value) {
    obj.ds.add(tag, value);
  }

  /** Convenience method to set the Modality */
  public void setModality(String modality) throws DicomException {
    // "OT" is accepted even though it has no SOP class mapping.
    if (!Modality.mod2sop.containsKey(modality) &&
    (!"OT".equals(modality))) {
      throw new DicomException("Unsupported", "Unknown modality " + modality);
    }

    obj.ds.add(Tag.Modality, modality);
  }

  /**
   * Convenience method to get an attribute, boxed types only (Object, Integer,
   * Long, String, etc.).
   */
  public Object getAttribute(int tag) {
    return obj.ds.findValue(tag, Object.class);
  }

  /** Convenience method to get an attribute */
  public String getAttributeString(int tag) {
    return obj.ds.findString(tag);
  }

  /** Convenience method to get an attribute */
  public int getAttributeInt(int tag) {
    return obj.ds.findInt(tag);
  }

  /** Convenience method to get an attribute */
  public long getAttributeLong(int tag) {
    return obj.ds.findLong(tag);
  }

  /** Return the DataSet itself */
  public DataSet getAttributes() { return obj.ds; }

  /** Does this object have that attribute */
  public boolean hasAttribute(int tag) { return obj.ds.has(tag); }

  /** Remove an attribute */
  public void removeAttribute(int tag) { obj.ds.remove(tag); }

  /** Remove all unwritable elements */
  public void removeUnwritableElements() { obj.ds.removeUnwritableElements(); }

  /** Convenience method to change the SOP class of this object */
  public void setSOPClass(String sopClass) {
    obj.sopClass = sopClass;
  }

  /** Convenience method to change the SOP instance of this object */
  public void setSOPInstance(String sopInstance) {
    obj.sopInstance = sopInstance;
  }

  /**
   * Applies grayscale transformations to a BufferedImage.
   *
   * @param frame that frame of the BufferedImage to which the grayscale
   * transformations will be applied.
   * @return the BufferedImage with corrected data contents
   */
  public BufferedImage applyGrayscaleTransformations(BufferedImage bi,
  int frame) {
    // The LUT is applied in place through the target, and the image it holds is returned.
    DicomObject.ApplyLUTTarget t = new DicomObject.ApplyLUTTarget(bi);
    obj.applyLUT(t, frame, null);
    return t.bi;
  }
}
