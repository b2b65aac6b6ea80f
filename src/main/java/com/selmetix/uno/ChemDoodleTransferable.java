/*
 * Wraps chemistry drawing data as a UNO clipboard transferable in one of three modes. The mode is
 * fixed by the constructor or by fromPdf: ICL text with PNG, Windows OLE streams with PNG, EMF and
 * WMF, or PDF with an optional PNG. Each constructor also derives reimport properties from the
 * bytes: pixel size from the PNG header, a points-per-pixel scale, a size in 1/100 mm from EMF or
 * PDF, and a validity flag. The three XTransferable methods branch on the mode and compare only
 * the lowercase base MIME type from baseMime, so flavor parameters and aliases such as image/x-png
 * also match.
 */
package com.selmetix.uno;

import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.UnsupportedFlavorException;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.uno.Type;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class ChemDoodleTransferable implements XTransferable {
	/** Kind of data held */
	enum Mode {
		/** ICL + PNG (size/dpi) */
		ICL_PNG,
		/** OLE/EMF/WMF */
		WINDOWS_OLE,
		/** PDF + PNG (if any) */
		PDF
	}
	private final Mode mode;

	// ===== Common properties (used for reimport) =====
	private byte[] icl, pdf;
	private Dimension pdfSize100thMm;
	private byte[] png;
	private byte[] emf, wmf;
	private byte[] oleEmbedSource, oleEmbeddedObj, oleObjectDescriptor, oleLinkDescriptor;
	private Dimension oleSize100thMm;
	/**
	 * Pixel size from the PNG header, or 640x480 when a non-ICL mode has no usable PNG, or the PDF
	 * box size in points in PDF mode without PNG; every path clamps to at least 1x1 or uses a
	 * fixed size.
	 */
	private Dimension dim = new Dimension(1, 1); // pixel
	private double scaleFactor = 1.0;
	/**
	 * ICL mode sets this when the second text line names the ChemDoodle ICXML format, OLE mode
	 * when Embed Source is non-empty, and PDF mode when %PDF appears in the first 1024 bytes.
	 */
	private boolean valid = false;
	private boolean lowDPI = false;

	// ==== OO.o/LO MIME & DataFlavor ====
	private static final double MM100_PER_PT = 35.27777777777777;
	/**
	 * Every flavor carries byte[] data; the Windows ones include a windows_formatname parameter
	 * that the lookup methods strip before comparing.
	 */
	private static final DataFlavor ICL_FLV       = new DataFlavor("chemical/x-selmetix-icl", "selmeTix ChemDoodle Document", new Type(byte[].class));
	private static final DataFlavor PNG_FLV       = new DataFlavor("image/png", "Portable Network Graphics", new Type(byte[].class));
	private static final DataFlavor PDF_FLV       = new DataFlavor("application/pdf", "PDF", new Type(byte[].class));
	private static final DataFlavor OLE_EMBED_SOURCE_FLV   = new DataFlavor("application/x-openoffice-embed-source-ole;windows_formatname=\"Embed Source\"", "Embed Source", new Type(byte[].class));
	private static final DataFlavor OLE_EMBEDDED_OBJ_FLV   = new DataFlavor("application/x-openoffice-embedded-obj-ole;windows_formatname=\"Embedded Object\"", "Embedded Object", new Type(byte[].class));
	private static final DataFlavor OLE_OBJECTDESC_FLV     = new DataFlavor("application/x-openoffice-objectdescriptor-ole;windows_formatname=\"Object Descriptor\"", "Object Descriptor", new Type(byte[].class));
	private static final DataFlavor OLE_LINKDESC_FLV       = new DataFlavor("application/x-openoffice-linkdescriptor-ole;windows_formatname=\"Link Source Descriptor\"", "Link Source Descriptor", new Type(byte[].class));
	private static final DataFlavor EMF_FLV       = new DataFlavor("application/x-openoffice-emf;windows_formatname=\"Image EMF\"", "Image EMF", new Type(byte[].class));
	private static final DataFlavor WMF_FLV       = new DataFlavor("application/x-openoffice-wmf;windows_formatname=\"Image WMF\"", "Image WMF", new Type(byte[].class));

	/** Constructor: ICL + PNG */
	public ChemDoodleTransferable(byte[] pngdata, byte[] icldata) {
		this.mode = Mode.ICL_PNG;
		icl = icldata;
		png = pngdata;
		// Size from IHDR (PNG)
		int w = readUint32BE(png, 16);
		int h = readUint32BE(png, 20);
		dim = new Dimension(Math.max(1, w), Math.max(1, h));
		int hPixSize = 0;
		// Byte 41 is the first data word of the chunk right after IHDR, since IHDR ends at byte 33
		// and 8 bytes of length and type follow. When that chunk is pHYs, this word is the
		// horizontal density in pixels per metre.
		try { hPixSize = readUint32BE(png, 41); } catch (Throwable t) { hPixSize = 0; }
		// Pixels per metre times 0.0254 gives dpi, and 72 over that gives points per pixel. For
		// example, 11811 px/m is about 300 dpi, a scale of about 0.24, and not low DPI, while 2835
		// px/m is about 72 dpi, a scale of about 1.0, and low DPI.
		if (hPixSize > 0) {
			// LowDPI < 300 dpi (pHYs, pixel/m)
			lowDPI = (hPixSize < 11811);
			// pt per pixel
			scaleFactor = (72.0 / (hPixSize * 0.0254));
		} else {
			lowDPI = false;
			scaleFactor = 1.0;
		}
		// Validate ICL
		ByteArrayInputStream bais = new ByteArrayInputStream(icl);
		InputStreamReader isr = new InputStreamReader(bais, StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(isr);
		// The first line is read and discarded. The second line must contain both attribute
		// strings, so a missing second line, or one lacking either string, leaves valid false; an
		// IOException is printed and also leaves it false.
		try {
			reader.readLine();
			String line2 = reader.readLine();
			if (line2 != null && line2.contains("f=\"s:icxml\"") && line2.contains("p=\"s:ChemDoodle\"")) {
				valid = true; // ChemDoodle ICXML
			}
			reader.close();
			isr.close();
			bais.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}

	/** OLE constructor: PNG (if any) + OLE/EMF/WMF */
	public ChemDoodleTransferable(
		byte[] pngdata,
		byte[] oleEmbedSource, byte[] oleEmbeddedObj, byte[] oleObjectDescriptor, byte[] oleLinkDescriptor,
		byte[] emfdata, byte[] wmfdata)
	{
		// The arrays are stored as given and any may be null; a null stream is then neither listed
		// by getTransferDataFlavors nor reported as supported.
		this.mode = Mode.WINDOWS_OLE;
		this.png = pngdata;
		this.emf = emfdata;
		this.wmf = wmfdata;
		this.oleEmbedSource = oleEmbedSource;
		this.oleEmbeddedObj = oleEmbeddedObj;
		this.oleObjectDescriptor = oleObjectDescriptor;
		this.oleLinkDescriptor = oleLinkDescriptor;
		this.oleSize100thMm = trySize100thMmFromEmf(this.emf);
		// Consider valid if there's a non-empty Embed Source
		this.valid = oleEmbedSource != null && oleEmbedSource.length > 0;
		this.lowDPI = false;
		// try to take the pixel size from the PNG, for reimport
		if (png != null && png.length >= 24) {
			int w = readUint32BE(png, 16);
			int h = readUint32BE(png, 20);
			dim = new Dimension(Math.max(1, w), Math.max(1, h));
			scaleFactor = 1.0;
		} else {
			// no PNG -> use the default size
			dim = new Dimension(640, 480);
			scaleFactor = 1.0;
		}
	}

	/**
	 * Lowercases with the root locale, trims, and drops everything from the first ';'. For
	 * example, "Application/X-OpenOffice-EMF;windows_formatname=x" gives
	 * "application/x-openoffice-emf". Null gives "", which no branch matches.
	 */
	private static String baseMime(String mime) {
		if (mime == null) return "";
		String s = mime.toLowerCase(java.util.Locale.ROOT).trim();
		int semi = s.indexOf(';');
		return (semi >= 0) ? s.substring(0, semi).trim() : s;
	}

	/**
	 * Reads four bytes, most significant first. It returns 0 when data is null or fewer than four
	 * bytes remain at pos, so a short buffer looks the same as a stored zero.
	 */
	private static int readUint32BE(byte[] data, int pos) {
		if (data == null || pos + 3 >= data.length) return 0;
		int uint32 = 0;
		uint32 |= ((data[pos + 0] & 0xFF) << 24);
		uint32 |= ((data[pos + 1] & 0xFF) << 16);
		uint32 |= ((data[pos + 2] & 0xFF) << 8);
		uint32 |= ((data[pos + 3] & 0xFF) << 0);
		return uint32;
	}

	// ===== Helpers: EMF header (little-endian) =====
	private static int readInt32LE(byte[] data, int pos) {
		// Uses the same bounds rule as readUint32BE but reads the least significant byte first,
		// which is the EMF header byte order.
		if (data == null || pos + 3 >= data.length) return 0;
		int b0 = data[pos] & 0xFF;
		int b1 = data[pos + 1] & 0xFF;
		int b2 = data[pos + 2] & 0xFF;
		int b3 = data[pos + 3] & 0xFF;
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/**
	 * Reads the EMF header's rclFrame rectangle at bytes 24 to 39, which EMF stores in 1/100 mm,
	 * so no conversion is needed. A frame of 0,0,5000,3000 yields 5000x3000, that is, 50 by 30 mm.
	 * The result is null for a short or non-header record or a zero-sized frame.
	 */
	private static Dimension trySize100thMmFromEmf(byte[] emfBytes) {
		if (emfBytes == null || emfBytes.length < 40) return null;
		try {
			int iType = readInt32LE(emfBytes, 0); // EMR_HEADER = 1
			if (iType != 1) return null;
			int left   = readInt32LE(emfBytes, 24);
			int top    = readInt32LE(emfBytes, 28);
			int right  = readInt32LE(emfBytes, 32);
			int bottom = readInt32LE(emfBytes, 36);
			int w = right - left, h = bottom - top;
			if (w < 0) w = -w;
			if (h < 0) h = -h;
			if (w <= 0 || h <= 0) return null;
			return new Dimension(w, h);
		} catch (Throwable t) {
			return null;
		}
	}

	// Parse PDF BBox/CropBox/MediaBox to compute content size in 1/100 mm
	private static Dimension trySize100thMmFromPdf(byte[] pdfBytes) {
		if (pdfBytes == null || pdfBytes.length == 0) return null;
		// Scan only the first ~512KB to avoid parsing a whole large document
		int len = Math.min(pdfBytes.length, 512 * 1024);
		// ISO-8859-1 maps each byte to exactly one char, so binary stream data always decodes and
		// ASCII keys and numbers keep their offsets.
		String s = new String(pdfBytes, 0, len, StandardCharsets.ISO_8859_1);
		// 1) BBox first
		Dimension d = findLargestPdfBox100thMm(s, "/BBox");
		// A later key is tried only when the earlier one found no box of positive size, so any
		// usable /BBox means /CropBox and /MediaBox are never consulted.
		if (d != null) return d;
		// 2) Then CropBox
		d = findLargestPdfBox100thMm(s, "/CropBox");
		if (d != null) return d;
		// 3) Finally MediaBox
		return findLargestPdfBox100thMm(s, "/MediaBox");
	}

	/**
	 * Matches every occurrence of key followed by a bracketed array of four numbers, as in
	 * "/MediaBox [0 0 612 792]". It keeps the box with the largest area in points, the first one
	 * on ties, and returns null when no box has positive width and height.
	 */
	private static Dimension findLargestPdfBox100thMm(String s, String key) {
		// The number class also admits strings such as "1.2.3" or "-"; Double.parseDouble rejects
		// these, and the caught exception skips that match.
		String pattern = java.util.regex.Pattern.quote(key) + "\\s*\\[\\s*([-+0-9\\.Ee]+)\\s+([-+0-9\\.Ee]+)\\s+([-+0-9\\.Ee]+)\\s+([-+0-9\\.Ee]+)\\s*\\]";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
		java.util.regex.Matcher m = p.matcher(s);
		double bestArea = -1.0; int bestW = 0, bestH = 0;
		while (m.find()) {
			try {
				double x1 = Double.parseDouble(m.group(1));
				double y1 = Double.parseDouble(m.group(2));
				double x2 = Double.parseDouble(m.group(3));
				double y2 = Double.parseDouble(m.group(4));
				double wPt = Math.abs(x2 - x1);
				double hPt = Math.abs(y2 - y1);
				if (wPt <= 0 || hPt <= 0) continue;
				double area = wPt * hPt;
				// MM100_PER_PT is 2540/72, because a point is 1/72 inch and an inch is 25.4 mm. So
				// 612 by 792 pt becomes 21590 by 27940.
				int w100 = (int) Math.round(wPt * MM100_PER_PT);
				int h100 = (int) Math.round(hPt * MM100_PER_PT);
				if (w100 <= 0 || h100 <= 0) continue;
				if (area > bestArea) {
					bestArea = area; bestW = w100; bestH = h100;
				}
			} catch (Throwable ignore) {}
		}
		return (bestArea > 0) ? new Dimension(bestW, bestH) : null;
	}

	/**
	 * Takes the pixel size from IHDR with scale 1.0 and no low-DPI flag, ignoring any pHYs
	 * density; under 24 bytes the size falls back to 640x480.
	 */
	private void initFromPng(byte[] pngBytes) {
		if (pngBytes == null || pngBytes.length < 24) { dim = new Dimension(640,480); scaleFactor = 1.0; lowDPI = false; return; }
		int w = readUint32BE(pngBytes, 16);
		int h = readUint32BE(pngBytes, 20);
		dim = new Dimension(Math.max(1, w), Math.max(1, h));
		scaleFactor = 1.0;
		lowDPI = false;
	}

	/** Constructor for PDF: PDF + PNG (if any) */
	static public ChemDoodleTransferable fromPdf(byte[] pngdata, byte[] pdfdata) {
		// use private ctor with pdf mode
		return new ChemDoodleTransferable(pngdata, pdfdata, /*pdfMode*/ true);
	}

	/** internal ctor for PDF mode */
	private ChemDoodleTransferable(byte[] pngdata, byte[] pdfdata, boolean pdfMode) {
		// The boolean parameter only gives this constructor a signature distinct from the public
		// (pngdata, icldata) one.
		this.mode = Mode.PDF;
		this.png = pngdata;
		this.pdf = pdfdata;
		// With a PNG of at least 24 bytes the PDF is not parsed for size, so pdfSize100thMm stays
		// null. Otherwise the box is converted back to whole points for dim, for example
		// 21590x27940 becomes 612x792.
		if (this.png != null && this.png.length >= 24) {
			initFromPng(this.png);
		}else {
			// No PNG: read the size from the PDF bbox/crop/media
			this.pdfSize100thMm = trySize100thMmFromPdf(this.pdf);
			if (this.pdfSize100thMm != null && this.pdfSize100thMm.width > 0 && this.pdfSize100thMm.height > 0) {
				int wPt = Math.max(1, (int)Math.round(this.pdfSize100thMm.width / MM100_PER_PT));
				int hPt = Math.max(1, (int)Math.round(this.pdfSize100thMm.height / MM100_PER_PT));
				this.dim = new Dimension(wPt, hPt);
			} else {
				this.dim = new Dimension(640,480);
			}
			this.scaleFactor = 1.0;
			this.lowDPI = false;
		}
		this.valid = looksLikePdf(this.pdf);
		this.lowDPI = false;
	}

	/** Returns the PDF content size (in 1/100 mm) */
	public Dimension getPdfSize100thMm() { return pdfSize100thMm; }

	/**
	 * Looks for the ASCII marker %PDF at any offset within the first 1024 bytes; the loop bound
	 * keeps i+3 inside the array.
	 */
	private static boolean looksLikePdf(byte[] b) {
		if (b == null || b.length < 4) return false;
		int limit = Math.min(b.length, 1024);
		for (int i = 0; i + 3 < limit; i++) {
			if (b[i] == '%' && b[i+1] == 'P' && b[i+2] == 'D' && b[i+3] == 'F') return true;
		}
		return false;
	}

	// Accessor for PDF mode
	public boolean isPdfMode() { return mode == Mode.PDF; }
	public byte[] getPDF() { return pdf; }

	// === Transferable data ===
	@Override
	public java.lang.Object getTransferData(DataFlavor aFlavor) throws UnsupportedFlavorException, com.sun.star.io.IOException {
		String base = baseMime(aFlavor != null ? aFlavor.MimeType : "");
		// In ICL and PDF modes a matching type is served even when its field is null, so the call
		// returns null instead of throwing.
		if (mode == Mode.ICL_PNG) {
			if (base.equals("chemical/x-selmetix-icl") || base.equals("application/x-selmetix-icl"))
				return icl;
			if (base.equals("image/png") || base.equals("image/x-png"))
				return png;
			throw new UnsupportedFlavorException();
		} else if (mode == Mode.PDF) {
			if (base.equals("application/pdf") || base.equals("application/x-pdf"))
				return pdf;
			if (base.equals("image/png") || base.equals("image/x-png"))
				return png;
			throw new UnsupportedFlavorException();
		} else {
			// The remaining mode is WINDOWS_OLE. Because baseMime drops the windows_formatname
			// parameter, OLE flavors match with or without it.
			if (base.equals("application/x-openoffice-embed-source-ole")) return oleEmbedSource;
			if (base.equals("application/x-openoffice-objectdescriptor-ole")) return oleObjectDescriptor;
			if (base.equals("application/x-openoffice-embedded-obj-ole")) return oleEmbeddedObj;
			if (base.equals("application/x-openoffice-linkdescriptor-ole")) return oleLinkDescriptor;
			if (base.equals("application/x-openoffice-emf")) return emf;
			if (base.equals("application/x-openoffice-wmf")) return wmf;
			if (base.equals("image/png") || base.equals("image/x-png")) return png;
			throw new UnsupportedFlavorException();
		}
	}

	/**
	 * ICL mode always lists both flavors, and PDF mode always lists PDF and adds PNG only when
	 * present. OLE mode lists each non-null stream in a fixed order, so a transferable without OLE
	 * data returns an empty array.
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		if (mode == Mode.ICL_PNG) {
			return new DataFlavor[] { ICL_FLV, PNG_FLV };
		} else if (mode == Mode.PDF) {
			ArrayList<DataFlavor> list = new ArrayList<DataFlavor>(2);
			list.add(PDF_FLV);
			if (png != null) list.add(PNG_FLV);
			return list.toArray(new DataFlavor[list.size()]);
		} else {
			ArrayList<DataFlavor> list = new ArrayList<DataFlavor>(8);
			if (oleEmbedSource != null) list.add(OLE_EMBED_SOURCE_FLV);
			if (oleObjectDescriptor != null) list.add(OLE_OBJECTDESC_FLV);
			if (oleEmbeddedObj != null) list.add(OLE_EMBEDDED_OBJ_FLV);
			if (oleLinkDescriptor != null) list.add(OLE_LINKDESC_FLV);
			if (png != null) list.add(PNG_FLV);
			if (emf != null) list.add(EMF_FLV);
			if (wmf != null) list.add(WMF_FLV);
			return list.toArray(new DataFlavor[list.size()]);
		}
	}

	/**
	 * Uses the same base-type rules as getTransferData. ICL mode answers true for its types even
	 * when a field is null, while the other modes also require the field to be non-null.
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor aFlavor) {
		String base = baseMime(aFlavor != null ? aFlavor.MimeType : "");
		if (mode == Mode.ICL_PNG) {
			return base.equals("chemical/x-selmetix-icl") || base.equals("application/x-selmetix-icl")
				|| base.equals("image/png") || base.equals("image/x-png");
		} else if (mode == Mode.PDF) {
			if (base.equals("application/pdf") || base.equals("application/x-pdf")) return pdf != null;
			if (base.equals("image/png") || base.equals("image/x-png")) return png != null;
			return false;
		} else {
			if (base.equals("application/x-openoffice-embed-source-ole")) return oleEmbedSource != null;
			if (base.equals("application/x-openoffice-objectdescriptor-ole")) return oleObjectDescriptor != null;
			if (base.equals("application/x-openoffice-embedded-obj-ole")) return oleEmbeddedObj != null;
			if (base.equals("application/x-openoffice-linkdescriptor-ole")) return oleLinkDescriptor != null;
			if (base.equals("application/x-openoffice-emf")) return emf != null;
			if (base.equals("application/x-openoffice-wmf")) return wmf != null;
			if (base.equals("image/png") || base.equals("image/x-png")) return png != null;
			return false;
		}
	}

	// === Accessors ===
	public byte[] getICL() { return icl; }
	public byte[] getPNG() { return png; }
	public byte[] getEMF() { return emf; }
	public byte[] getWMF() { return wmf; }

	public boolean isOleMode() { return mode == Mode.WINDOWS_OLE; }
	public Dimension getOleSize100thMm() { return oleSize100thMm; }
	public boolean hasOleSize100thMm() { return oleSize100thMm != null && oleSize100thMm.width > 0 && oleSize100thMm.height > 0; }

	public byte[] getOleEmbedSource() { return oleEmbedSource; }
	public byte[] getOleEmbeddedObj() { return oleEmbeddedObj; }
	public byte[] getOleObjectDescriptor() { return oleObjectDescriptor; }
	public byte[] getOleLinkDescriptor() { return oleLinkDescriptor; }

	// Secondary properties
	public Dimension getDimension() { return dim; }
	public double getScaleFactor() { return scaleFactor; }
	public boolean getValid() { return valid; }
	public boolean getLowDPI() { return lowDPI; }
}
