/*
 * Pixel helpers that walk band 0 of a ComponentSampleModel raster sample by sample. rescale writes
 * slope*value+intercept into a second raster, clamped to the destination type's range. minmax
 * scans for the extreme values. lookup maps each value, offset by a minimum, through a byte[] or
 * short[] table into a new packed raster. propagateSign sign-extends signed values stored on fewer
 * bits, in place. Each loop finds sample (col,row) at bandOffset + row*scanlineStride +
 * col*pixelStride in the bank's array, and the scanning methods accept byte, unsigned short and
 * signed short data.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Point;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Holds only static methods; being abstract, it cannot be instantiated.
 */
abstract class Operations {
	/**
	 * Applies Rescale Slope and Rescale Intercept over source raster
	 * 
	 * @param srcRast
	 * @param dstRast
	 * @param slope
	 * @param intercept
	 */
	static void rescale(Raster srcRast, WritableRaster dstRast, float slope, float intercept) {
		// Both rasters must use a ComponentSampleModel, otherwise the cast throws
		// ClassCastException.
		ComponentSampleModel src_sm = (ComponentSampleModel) srcRast.getSampleModel();
		ComponentSampleModel dst_sm = (ComponentSampleModel) dstRast.getSampleModel();

		// XXX assuming one band
		int srcRowOffset = src_sm.getBandOffsets()[0];
		int dstRowOffset = dst_sm.getBandOffsets()[0];

		// The bank index picks which array of a multi-bank DataBuffer holds band 0.
		int srcBank = src_sm.getBankIndices()[0];
		int dstBank = dst_sm.getBankIndices()[0];

		int srcColOffset = src_sm.getPixelStride();
		int dstColOffset = dst_sm.getPixelStride();
		int srcRowStride = src_sm.getScanlineStride();
		int dstRowStride = dst_sm.getScanlineStride();
		// Width and height come from the source model only, so the destination must be at least as
		// large under its own strides.
		int width = src_sm.getWidth();
		int height = src_sm.getHeight();

		int val;

		// The outer switch selects the source array type and the inner one the destination type.
		// The nine byte/ushort/short pairs share one loop shape, and any other type leaves the
		// destination untouched.
		switch (src_sm.getDataType()) {
			case DataBuffer.TYPE_BYTE: {
				byte[] srcData = ((DataBufferByte) srcRast.getDataBuffer()).getData(srcBank);
				switch (dst_sm.getDataType()) {
					case DataBuffer.TYPE_BYTE: {
						byte[] dstData = ((DataBufferByte) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								// Byte samples are masked to 0..255 first. Example: 200 with slope
								// 2 and intercept -10 gives 390, which is clamped to 255. The
								// float-to-int cast truncates toward zero, so 12.9 becomes 12.
								val = (int)((srcData[srcColIdx]&0xff) * slope + intercept);
								dstData[dstColIdx] = (byte)((val<0) ? 0: ( (val>255)?255:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							// The row offsets double as running row starts and move by a whole
							// scanline each row.
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_USHORT: {
						short[] dstData = ((DataBufferUShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)((srcData[srcColIdx]&0xff) * slope + intercept);
								// The result is clamped to 0..65535 and stored as its 16-bit
								// pattern: for example, 40000 is kept as -25536 and reads back as
								// 40000 through the unsigned buffer.
								dstData[dstColIdx] = (short)((val<0) ? 0: ( (val>65535)?65535:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_SHORT: {
						short[] dstData = ((DataBufferShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)((srcData[srcColIdx]&0xff) * slope + intercept);
								// A signed destination clamps to -32768..32767, so a result of
								// -40000 is written as -32768.
								dstData[dstColIdx] = (short)((val<-32768) ? -32768: ( (val>32767)?32767:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					// Other destination types: nothing is written.
					default:
				}
				break;
			}
			case DataBuffer.TYPE_USHORT: {
				// Unsigned short data are masked with 0xffff so values above 32767 are not read as
				// negative.
				short[] srcData = ((DataBufferUShort) srcRast.getDataBuffer()).getData(srcBank);
				switch (dst_sm.getDataType()) {
					case DataBuffer.TYPE_BYTE: {
						byte[] dstData = ((DataBufferByte) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)((srcData[srcColIdx]&0xffff) * slope + intercept);
								dstData[dstColIdx] = (byte)((val<0) ? 0: ( (val>255)?255:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_USHORT: {
						short[] dstData = ((DataBufferUShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)((srcData[srcColIdx]&0xffff) * slope + intercept);
								dstData[dstColIdx] = (short)((val<0) ? 0: ( (val>65535)?65535:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_SHORT: {
						short[] dstData = ((DataBufferShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)((srcData[srcColIdx]&0xffff) * slope + intercept);
								dstData[dstColIdx] = (short)((val<-32768) ? -32768: ( (val>32767)?32767:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					default:
				}
				break;
			}
			case DataBuffer.TYPE_SHORT: {
				// Signed short source: samples are used as stored, without masking.
				short[] srcData = ((DataBufferShort) srcRast.getDataBuffer()).getData(srcBank);
				switch (dst_sm.getDataType()) {
					case DataBuffer.TYPE_BYTE: {
						byte[] dstData = ((DataBufferByte) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)(srcData[srcColIdx] * slope + intercept);
								// Example: -1000 with slope 1 and intercept 0 clamps to 0 in a
								// byte destination.
								dstData[dstColIdx] = (byte)((val<0) ? 0: ( (val>255)?255:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_USHORT: {
						short[] dstData = ((DataBufferUShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)(srcData[srcColIdx] * slope + intercept);
								// A negative sample times a positive slope gives a negative
								// result, which is clamped to 0 here.
								dstData[dstColIdx] = (short)((val<0) ? 0: ( (val>65535)?65535:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					case DataBuffer.TYPE_SHORT: {
						short[] dstData = ((DataBufferShort) dstRast.getDataBuffer()).getData(dstBank);
						for (int row = 0; row < height; row++) {
							int srcColIdx = srcRowOffset;
							int dstColIdx = dstRowOffset;
							for (int col = 0; col < width; col++) {
								val = (int)(srcData[srcColIdx] * slope + intercept);
								dstData[dstColIdx] = (short)((val<-32768) ? -32768: ( (val>32767)?32767:val ));//XXX utiliser DatatypeMin ?
								srcColIdx += srcColOffset;
								dstColIdx += dstColOffset;
							}
							srcRowOffset += srcRowStride;
							dstRowOffset += dstRowStride;
						}
						break;
					}
					default:
				}
				break;
			}
			// Source types other than byte, ushort and short write nothing.
			default: {
				//shouldn't happen
			}

		}
	}

	/**
	 * Returns {min, max} over band 0 of the raster, scanning every sample with the same stride
	 * arithmetic as rescale.
	 */
	static int[] minmax(Raster srcRast) {
		ComponentSampleModel src_sm = (ComponentSampleModel) srcRast.getSampleModel();

		int srcRowOffset = src_sm.getBandOffsets()[0];
		int srcBank = src_sm.getBankIndices()[0];

		int srcColOffset = src_sm.getPixelStride();
		int srcRowStride = src_sm.getScanlineStride();
		int width = src_sm.getWidth();
		int height = src_sm.getHeight();

		int val;
		// These start values let the first sample set both extremes; for an empty raster the
		// result stays {Integer.MAX_VALUE, Integer.MIN_VALUE}.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		switch (src_sm.getDataType()) {
			case DataBuffer.TYPE_BYTE: {
				//XXX What about SIGNED ?
				byte[] srcData = ((DataBufferByte) srcRast.getDataBuffer()).getData(srcBank);
				for (int row = 0; row < height; row++) {
					int srcColIdx = srcRowOffset;
					for (int col = 0; col < width; col++) {
						// Byte samples are compared as 0..255.
						val = (srcData[srcColIdx]&0xff);
						if (val < min) min=val;
						if (val > max) max=val;
						srcColIdx += srcColOffset;
					}
					srcRowOffset += srcRowStride;
				}
				break;
			}
			case DataBuffer.TYPE_USHORT: {
				//XXX What about SIGNED ?
				short[] srcData = ((DataBufferUShort) srcRast.getDataBuffer()).getData(srcBank);
				for (int row = 0; row < height; row++) {
					int srcColIdx = srcRowOffset;
					for (int col = 0; col < width; col++) {
						// Unsigned short samples are compared as 0..65535.
						val = (srcData[srcColIdx]&0xffff);
						if (val < min) min=val;
						if (val > max) max=val;
						srcColIdx += srcColOffset;
					}
					srcRowOffset += srcRowStride;
				}
				break;
			}
			case DataBuffer.TYPE_SHORT: {
				//XXX What about UNSIGNED ?
				short[] srcData = ((DataBufferShort) srcRast.getDataBuffer()).getData(srcBank);
				for (int row = 0; row < height; row++) {
					int srcColIdx = srcRowOffset;
					for (int col = 0; col < width; col++) {
						// Short samples keep their sign, so the minimum can be negative.
						val = (srcData[srcColIdx]);
						if (val < min) min=val;
						if (val > max) max=val;
						srcColIdx += srcColOffset;
					}
					srcRowOffset += srcRowStride;
				}
				break;
			}
			// TYPE_INT falls through to default and both do nothing, leaving the start values as
			// the result.
			case DataBuffer.TYPE_INT: {
				//TODO
			}
			default: {
				//TODO Shouldn't happen ?
			}
		}

		return new int[] { min, max };
	}

	/**
	 * @param srcRast
	 * @param min
	 *            [in] : value corresponding to index 0
	 * @param lut
	 *            [in] : byte[] or short[]
	 * @return a new packed raster holding the looked-up values, or the
	 *         source raster if the lut has another type
	 */
	static WritableRaster lookup(Raster srcRast, int min, Object lut) {
		//XXX optimize : don't use intermediate vals?
		ComponentSampleModel src_sm = (ComponentSampleModel) srcRast.getSampleModel();

		// The destination is packed: band offset 0, pixel stride 1 and scanline stride equal to
		// the width.
		int srcRowOffset = src_sm.getBandOffsets()[0];
		int dstRowOffset = 0; // packed
		int srcBank = src_sm.getBankIndices()[0];

		int srcColOffset = src_sm.getPixelStride();
		int dstColOffset = 1;
		int srcRowStride = src_sm.getScanlineStride();
		// Since dstColOffset is 1, this equals width, so destination row r starts at index
		// r*width.
		int dstRowStride = dstColOffset*src_sm.getWidth();
		int srcDataType = src_sm.getDataType();
		int width = src_sm.getWidth();
		int height = src_sm.getHeight();
		int val;

		// The table's element type decides the output: byte[] yields a TYPE_BYTE raster, short[] a
		// TYPE_USHORT one.
		if (lut instanceof byte[]) { // >8bpp->8bpp
			byte[] byteLut = (byte[]) lut;
			// size is the last valid table index; source values are shifted by min and clamped
			// into 0..size.
			int size = byteLut.length - 1;

			PixelInterleavedSampleModel dst_sm = new PixelInterleavedSampleModel(
											DataBuffer.TYPE_BYTE, 
											width, 
											height, 
											1, 
											width, 
											new int[]{0});
			DataBufferByte dbb = (DataBufferByte) dst_sm.createDataBuffer();
			byte[] dstBuf = dbb.getData(0);
			// The new raster keeps the source's minimum X and Y so coordinates line up.
			WritableRaster dstRast = Raster.createWritableRaster(dst_sm, 
												dbb,
												new Point(srcRast.getMinX(),srcRast.getMinY()));

			switch (srcDataType) {
				case DataBuffer.TYPE_BYTE: {
					byte[] srcBuf = ((DataBufferByte) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							// Example: with min 10 and a 200-entry table, sample 5 gives -5 and is
							// clamped to entry 0, sample 250 gives 240 and is clamped to entry
							// 199, and sample 60 picks entry 50.
							val = (srcBuf[srcColIdx]&0xff) - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = byteLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				case DataBuffer.TYPE_USHORT: {
					short[] srcBuf = ((DataBufferUShort) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							// The same clamping, applied to unsigned 16-bit samples.
							val = (srcBuf[srcColIdx]&0xffff) - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = byteLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				case DataBuffer.TYPE_SHORT: {
					short[] srcBuf = ((DataBufferShort) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							// Signed samples: with min -1024, a value of -1024 picks entry 0 and
							// 1000 picks entry 2024, or the last entry if the table is shorter.
							val = srcBuf[srcColIdx] - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = byteLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				// A TYPE_INT source falls through to default; the new raster is returned with its
				// freshly created, zero-filled buffer.
				case DataBuffer.TYPE_INT: {
					//TODO
				}
				default:
			}

			return dstRast;
		} else if (lut instanceof short[]) { // >8bpp->16bpp
			short[] shortLut = (short[]) lut;
			// 16-bit tables use the same index rule; entries are stored as their bit patterns in
			// an unsigned buffer.
			int size = shortLut.length - 1;

			// The destination is a one-band TYPE_USHORT raster, packed like the byte case.
			PixelInterleavedSampleModel dst_sm = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_USHORT,
					width,
					height,
					1,
					width,
					new int[] { 0 });
			DataBufferUShort dbus = (DataBufferUShort) dst_sm.createDataBuffer();
			short[] dstBuf = dbus.getData(0);
			WritableRaster dstRast = Raster.createWritableRaster(dst_sm,
				dbus,
				new Point(srcRast.getMinX(), srcRast.getMinY()));

			switch (srcDataType) {
				case DataBuffer.TYPE_BYTE: {
					byte[] srcBuf = ((DataBufferByte) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							val = (srcBuf[srcColIdx]&0xff) - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = shortLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				case DataBuffer.TYPE_USHORT: {
					short[] srcBuf = ((DataBufferUShort) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							val = (srcBuf[srcColIdx]&0xffff) - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = shortLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				case DataBuffer.TYPE_SHORT: {
					short[] srcBuf = ((DataBufferShort) srcRast.getDataBuffer()).getData(srcBank);
					for (int row = 0; row < height; row++) {
						int srcColIdx = srcRowOffset;
						int dstColIdx = dstRowOffset;
						for (int col = 0; col < width; col++) {
							// Example: min -32768 turns the full signed range into indices
							// 0..65535.
							val = srcBuf[srcColIdx] - min;
							if (val < 0) val = 0;
							if (val > size) val = size;
							dstBuf[dstColIdx] = shortLut[val];
							srcColIdx += srcColOffset;
							dstColIdx += dstColOffset;
						}
						srcRowOffset += srcRowStride;
						dstRowOffset += dstRowStride;
					}
					break;
				}
				case DataBuffer.TYPE_INT: {
					//TODO
				}
				default:
			}

			return dstRast;
		}
		
		// Other table types return the source itself, which must then be a WritableRaster, or the
		// cast throws ClassCastException.
		return (WritableRaster)srcRast; // unknown lut type: raster left untouched
	}
	
	/** Sign-extends values stored on the given number of low bits. */
	static void propagateSign(WritableRaster rast, int stored) {
		// Uses the same stride arithmetic as the other helpers, on band 0.
		ComponentSampleModel sm = (ComponentSampleModel) rast.getSampleModel();
		int rowOffset = sm.getBandOffsets()[0];
		int bank = sm.getBankIndices()[0];
		int colStride = sm.getPixelStride();
		int rowStride = sm.getScanlineStride();
		int width = sm.getWidth();
		int height = sm.getHeight();
		
		int coloffset;
		// Only signed-short buffers are accepted; any other buffer type fails this cast.
		short[] buf = ((DataBufferShort)rast.getDataBuffer()).getData(bank);
		
		// Example with stored 12: sign is 0x0800 and mask holds the high bits, 0xF000 after the
		// short cast. So 0x0FFF becomes 0xFFFF, that is -1, while 0x07FF is left as 2047.
		final short sign = (short)(1 << (stored-1));
		final short mask = (short)(0xffffffff ^ ((1 << stored)-1));
		for (int row=0;row<height;row++) {
			coloffset = rowOffset;
			for (int col=0;col<width;col++) {
				// Only samples whose top stored bit is set are changed; the OR fills every bit
				// above it with ones.
				if((buf[coloffset]&sign)!=0) buf[coloffset] |= mask;
				coloffset+=colStride;
			}
			rowOffset+=rowStride;
		}
	}
}
