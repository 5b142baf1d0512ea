/*
 * A one-component ColorModel for grey-level images whose sample values go through a
 * value-of-interest mapping supplied by subclasses. Subclasses implement getComp, get255, getNorm
 * and getDataElement(float). This class unpacks byte, signed short or unsigned short pixels into
 * ints and inverts the grey for MONOCHROME1 color spaces. It also converts between normalized
 * floats, unnormalized components of outbits bits, and stored samples. sample_min, sample_max and
 * unnorm_max give subclasses the input and output ranges.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

abstract class VOIColorModel extends ColorModel
{
    private final int outbits;
    /**
     * Range of stored samples. For unsigned types it is 0 to 2^bits-1, so 12 bits give 0..4095.
     */
    final int sample_min, sample_max;
    /**
     * Largest unnormalized component, 2^outbits-1: for example 255 for 8 output bits.
     */
    final int unnorm_max;
    private final boolean isMono1;

    VOIColorModel(int dataType, int bits, int outbits, ColorSpace cs)
    {
	// One component of outbits bits, no alpha.
	super(bits, new int[] {outbits}, cs, false, false, Transparency.OPAQUE,
	      dataType);
	this.outbits = outbits;
	switch (dataType) {
	case DataBuffer.TYPE_BYTE:
	case DataBuffer.TYPE_USHORT:
	    sample_min = 0;
	    sample_max = (1 << bits) - 1;
	    break;
	default:
	    // For signed data ~sample_max equals -sample_max-1, so 12 bits give -2048..2047 and 16
	    // bits give -32768..32767.
	    sample_max = (1 << (bits-1)) - 1;
	    sample_min = ~sample_max;
	}
	unnorm_max = (1 << outbits) - 1;
	// Only the Monochrome1 space flips the grey, as 0xff minus the mapped value.
	isMono1 = (cs instanceof DicomColorSpace.Monochrome1);
    }

    public final int getAlpha(int pixel)
    {
	// Opaque, so alpha is full for every pixel.
	return 0xff;
    }

    public final int getAlpha(Object inData)
    {
	return 0xff;
    }

    public final int getBlue(int pixel)
    {
	// For example, a pixel mapped to 40 gives 215 for MONOCHROME1 and 40 otherwise.
	return isMono1 ? (0xff - get255(pixel)) : get255(pixel);
    }

    public final int getGreen(int pixel)
    {
	return isMono1 ? (0xff - get255(pixel)) : get255(pixel);
    }

    public final int getRed(int pixel)
    {
	return isMono1 ? (0xff - get255(pixel)) : get255(pixel);
    }

    public final int getBlue(Object inData)
    {
	int pixel;
	// Byte samples are masked to 0..255 and signed shorts keep their sign. Any other type is read
	// as an unsigned short, masked with 0xffff.
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    pixel = get255(((byte[]) inData)[0] & 0xff);
	    break;
	case DataBuffer.TYPE_SHORT:
	    pixel = get255(((short[]) inData)[0]);
	    break;
	default:
	    pixel = get255(((short[]) inData)[0] & 0xffff);
	    break;
	}
	return isMono1 ? (0xff - pixel) : pixel;
    }

    public final int getGreen(Object inData)
    {
	int pixel;
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    pixel = get255(((byte[]) inData)[0] & 0xff);
	    break;
	case DataBuffer.TYPE_SHORT:
	    pixel = get255(((short[]) inData)[0]);
	    break;
	default:
	    pixel = get255(((short[]) inData)[0] & 0xffff);
	    break;
	}
	return isMono1 ? (0xff - pixel) : pixel;
    }

    public final int getRed(Object inData)
    {
	int pixel;
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    pixel = get255(((byte[]) inData)[0] & 0xff);
	    break;
	case DataBuffer.TYPE_SHORT:
	    pixel = get255(((short[]) inData)[0]);
	    break;
	default:
	    pixel = get255(((short[]) inData)[0] & 0xffff);
	    break;
	}
	return isMono1 ? (0xff - pixel) : pixel;
    }

    abstract int getComp(int pixel);

    abstract int get255(int pixel);

    abstract float getNorm(int pixel);

    /**
     * Fills one slot only. With a null array a new one of length offset+1 is made so that the slot
     * exists.
     */
    public final int[] getComponents(int pixel, int[] components, int offset)
    {
	if (components == null)
	    components = new int[offset + 1];
	components[offset] = getComp(pixel);
	return components;
    }

    public final int[] getComponents(Object pixel, int[] components,
				     int offset)
    {
	if (components == null)
	    components = new int[offset + 1];
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    components[offset] = getComp(((byte[]) pixel)[0] & 0xff);
	    break;
	case DataBuffer.TYPE_USHORT:
	    components[offset] = getComp(((short[]) pixel)[0] & 0xffff);
	    break;
	case DataBuffer.TYPE_SHORT:
	    components[offset] = getComp(((short[]) pixel)[0]);
	    break;
	}
	return components;
    }

    public final float[] getNormalizedComponents(int[] components,
						 int offset, float[] normComp,
						 int normOffset)
    {
	if (normComp == null)
	    normComp = new float[normOffset + 1];
	// Only components[offset] is read, and it is passed to getNorm as it is.
	normComp[normOffset] = getNorm(components[offset]);
	return normComp;
    }

    public final float[] getNormalizedComponents(Object pixel,
						 float[] normComp,
						 int normOffset)
    {
	if (normComp == null)
	    normComp = new float[normOffset + 1];
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    normComp[normOffset] = getNorm(((byte[]) pixel)[0] & 0xff);
	    break;
	case DataBuffer.TYPE_USHORT:
	    normComp[normOffset] = getNorm(((short[]) pixel)[0] & 0xffff);
	    break;
	case DataBuffer.TYPE_SHORT:
	    normComp[normOffset] = getNorm(((short[]) pixel)[0]);
	    break;
	}
	return normComp;
    }

    public boolean isCompatibleRaster(Raster raster)
    {
	return isCompatibleSampleModel(raster.getSampleModel());
    }

    public boolean isCompatibleSampleModel(SampleModel sm)
    {
	// Any one-band ComponentSampleModel of the same data type is accepted, whatever its bit depth
	// or layout.
	return sm instanceof ComponentSampleModel &&
	    sm.getNumBands() == 1 && sm.getDataType() == transferType;
    }

    public int[] getUnnormalizedComponents(float[] normComp, int normOffset,
					   int[] components, int offset)
    {
	if (components == null)
	    components = new int[offset + 1];
	// Scaling by unnorm_max+0.5 lets values just under 1 reach the top: with 255, 0.999 gives
	// (int) 255.24 = 255 rather than 254. A value of 1.0 gives 255, and the clamp caps inputs
	// above about 1.002.
	int comp = (int) (normComp[normOffset] * (unnorm_max + 0.5));
	components[offset] = (comp > unnorm_max) ? unnorm_max : comp;
	return components;
    }

    abstract int getDataElement(float v);

    public int getDataElement(float[] normComp, int offset)
    {
	return getDataElement(normComp[offset]);
    }

    public int getDataElement(int[] components, int offset)
    {
	// Integer components are normalized by unnorm_max first, so 128 of 255 becomes about 0.502
	// before the subclass maps it.
	return getDataElement((float) components[offset] / (float) unnorm_max);
    }

    public Object getDataElements(float[] normComp, int offset, Object obj)
    {
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    if (obj == null)
		obj = new byte[1];
	    ((byte[]) obj)[0] = (byte) getDataElement(normComp[offset]);
	    break;
	case DataBuffer.TYPE_SHORT:
	case DataBuffer.TYPE_USHORT:
	    if (obj == null)
		obj = new short[1];
	    ((short[]) obj)[0] = (short) getDataElement(normComp[offset]);
	    break;
	}
	return obj;
    }

    public Object getDataElements(int[] components, int offset, Object obj)
    {
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    if (obj == null)
		obj = new byte[1];
	    ((byte[]) obj)[0] = (byte) getDataElement
		((float) components[offset] / (float) unnorm_max);
	    break;
	case DataBuffer.TYPE_SHORT:
	case DataBuffer.TYPE_USHORT:
	    if (obj == null)
		obj = new short[1];
	    ((short[]) obj)[0] = (short) getDataElement
		((float) components[offset] / (float) unnorm_max);
	    break;
	}
	return obj;
    }

    /**
     * For example, rgb 0x336699 gives (153 + 102 + 51) / 765 = 0.4, which MONOCHROME1 turns into
     * 0.6 before getDataElement maps it.
     */
    public Object getDataElements(int rgb, Object pixel)
    {
	// grey level is the mean of the three RGB channels, inverted for MONOCHROME1 as in getRed
	float f = (((rgb & 0xff) + ((rgb >> 8) & 0xff) + ((rgb >> 16) & 0xff))
		   / (3 * 255f));
	if (isMono1)
	    f = 1 - f;
	switch (transferType) {
	case DataBuffer.TYPE_BYTE:
	    if (pixel == null)
		pixel = new byte[1];
	    ((byte[]) pixel)[0] =  (byte) getDataElement(f);
	    break;
	case DataBuffer.TYPE_SHORT:
	case DataBuffer.TYPE_USHORT:
	    if (pixel == null)
		pixel = new short[1];
	    ((short[]) pixel)[0] = (short) getDataElement(f);
	    break;
	}
	return pixel;
    }
}
