/*
 * Unit tests of ChemDoodleTransferable with no LibreOffice running, using the PNG, EMF and ICL
 * bytes that Office builds. They cover how sizes are read from PNG resolution, EMF frames and PDF
 * boxes, when each kind of data counts as valid, and which flavors each mode offers and answers.
 * The types helper drops MIME parameters, so the flavor lists can be compared as bare types.
 */
package com.selmetix.uno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.UnsupportedFlavorException;
import com.sun.star.uno.Type;

import java.awt.Dimension;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ChemDoodleTransferableTest {
	/**
	 * A byte-array flavor whose human-readable name is the MIME type itself.
	 */
	static DataFlavor flavor(String mime) {
		return new DataFlavor(mime, mime, new Type(byte[].class));
	}

	static String[] types(ChemDoodleTransferable cdt) {
		// Drops everything from the first semicolon on, so parameters such as windows_formatname
		// do not matter in comparisons.
		return Arrays.stream(cdt.getTransferDataFlavors()).map(f -> f.MimeType.replaceAll(";.*", "")).toArray(String[]::new);
	}

	static ChemDoodleTransferable pdf(byte[] png, String text) {
		// The text's bytes are the PDF data, and png may be null.
		return ChemDoodleTransferable.fromPdf(png, text.getBytes());
	}

	@Test
	void pngResolutionGivesScaleFactorAndLowDpi() throws Exception {
		ChemDoodleTransferable fine = new ChemDoodleTransferable(Office.png(400, 300, 28346), Office.ICL);
		assertEquals(new Dimension(400, 300), fine.getDimension());
		// Both asserted factors equal 72 divided by the dots per inch: 28346 ppm times 0.0254 m
		// per inch is about 720 dpi, giving 0.1, and 2835 ppm is about 72 dpi, giving close to 1.0
		// and counting as low DPI.
		assertEquals(0.1, fine.getScaleFactor(), 1e-4);
		assertFalse(fine.getLowDPI());
		ChemDoodleTransferable coarse = new ChemDoodleTransferable(Office.png(400, 300, 2835), Office.ICL);
		assertEquals(1.0, coarse.getScaleFactor(), 1e-3);
		assertTrue(coarse.getLowDPI());
		// IHDR alone: nothing where pHYs would stand
		ChemDoodleTransferable none = new ChemDoodleTransferable(Arrays.copyOf(Office.png(400, 300, 0), 33), Office.ICL);
		// The first 33 bytes are the 8-byte PNG signature plus the 25-byte IHDR chunk (length,
		// type, 13 data bytes, CRC), so width and height are still read, while the scale stays 1.0
		// and low DPI false.
		assertEquals(new Dimension(400, 300), none.getDimension());
		assertEquals(1.0, none.getScaleFactor());
		assertFalse(none.getLowDPI());
	}

	@Test
	void iclIsValidOnlyWithBothMarkersOnItsSecondLine() throws Exception {
		byte[] png = Office.png(4, 3, 28346);
		assertTrue(new ChemDoodleTransferable(png, Office.ICL).getValid());
		assertFalse(new ChemDoodleTransferable(png, "x\n<icxml f=\"s:icxml\">\n".getBytes()).getValid());
		assertFalse(new ChemDoodleTransferable(png, "x\n<icxml p=\"s:ChemDoodle\">\n".getBytes()).getValid());
		assertFalse(new ChemDoodleTransferable(png, "<icxml f=\"s:icxml\" p=\"s:ChemDoodle\">\nx\n".getBytes()).getValid());
		assertFalse(new ChemDoodleTransferable(png, new byte[0]).getValid());
	}

	@Test
	void eachModeOffersAndAnswersItsOwnFlavors() throws Exception {
		byte[] png = Office.png(4, 3, 28346);
		ChemDoodleTransferable icl = new ChemDoodleTransferable(png, Office.ICL);
		assertArrayEquals(new String[] { "chemical/x-selmetix-icl", "image/png" }, types(icl));
		assertSame(Office.ICL, icl.getTransferData(flavor("application/x-selmetix-icl")));
		assertSame(png, icl.getTransferData(flavor("Image/X-PNG; q=1")));
		assertTrue(icl.isDataFlavorSupported(flavor("image/png")));
		assertFalse(icl.isDataFlavorSupported(flavor("application/pdf")));
		assertThrows(UnsupportedFlavorException.class, () -> icl.getTransferData(flavor("application/pdf")));
		assertThrows(UnsupportedFlavorException.class, () -> icl.getTransferData(null));

		ChemDoodleTransferable pdf = pdf(null, "%PDF-1.4");
		assertArrayEquals(new String[] { "application/pdf" }, types(pdf));
		assertTrue(pdf.isDataFlavorSupported(flavor("application/x-pdf")));
		assertFalse(pdf.isDataFlavorSupported(flavor("image/png")));
		assertThrows(UnsupportedFlavorException.class, () -> pdf.getTransferData(flavor("chemical/x-selmetix-icl")));
		assertArrayEquals(new String[] { "application/pdf", "image/png" }, types(pdf(png, "%PDF-1.4")));

		byte[] source = { 1 }, descriptor = { 2 }, wmf = { 3 };
		// Only the arguments given here, in the 2nd, 4th and 7th places, are offered, as embed
		// source, object descriptor and WMF, in that order.
		ChemDoodleTransferable ole = new ChemDoodleTransferable(null, source, null, descriptor, null, null, wmf);
		assertArrayEquals(new String[] { "application/x-openoffice-embed-source-ole",
				"application/x-openoffice-objectdescriptor-ole", "application/x-openoffice-wmf" }, types(ole));
		assertSame(descriptor, ole.getTransferData(flavor("application/x-openoffice-objectdescriptor-ole")));
		assertFalse(ole.isDataFlavorSupported(flavor("application/x-openoffice-embedded-obj-ole")));
		assertFalse(ole.isDataFlavorSupported(flavor("image/png")));
		assertThrows(UnsupportedFlavorException.class, () -> ole.getTransferData(flavor("application/pdf")));
	}

	@Test
	void oleIsValidWithEmbedSourceAndSizedFromTheEmfFrame() {
		byte[] source = { 1 };
		ChemDoodleTransferable ole = new ChemDoodleTransferable(null, source, null, null, null, Office.emf(100, 200, 2640, 1470), null);
		assertTrue(ole.getValid());
		assertEquals(new Dimension(2540, 1270), ole.getOleSize100thMm());
		assertEquals(new Dimension(640, 480), ole.getDimension());
		assertEquals(new Dimension(2540, 1270),
				new ChemDoodleTransferable(null, source, null, null, null, Office.emf(2640, 1470, 100, 200), null).getOleSize100thMm());
		byte[] notHeader = Office.emf(0, 0, 2540, 1270);
		notHeader[0] = 2;
		assertNull(new ChemDoodleTransferable(null, source, null, null, null, notHeader, null).getOleSize100thMm());
		assertFalse(new ChemDoodleTransferable(null, source, null, null, null, Office.emf(0, 0, 0, 1270), null).hasOleSize100thMm());
		assertFalse(new ChemDoodleTransferable(null, new byte[0], null, null, null, null, null).getValid());
	}

	@Test
	void pdfIsValidWithItsMarkerAndSizedFromItsLargestBox() throws Exception {
		ChemDoodleTransferable media = pdf(null, "%PDF-1.4 /MediaBox [0 0 612 792]");
		assertTrue(media.getValid());
		assertEquals(new Dimension(21590, 27940), media.getPdfSize100thMm());
		assertEquals(new Dimension(612, 792), media.getDimension());
		ChemDoodleTransferable bbox = pdf(null, "%PDF /MediaBox [0 0 612 792] /BBox [10 10 110 60] /BBox [0 0 72 36.0] /BBox[0 0 0 5]");
		assertEquals(new Dimension(3528, 1764), bbox.getPdfSize100thMm());
		assertEquals(new Dimension(640, 480), pdf(null, "%PDF no box").getDimension());
		assertNull(pdf(Office.png(400, 300, 0), "%PDF /MediaBox [0 0 612 792]").getPdfSize100thMm());
		// Leading newlines and spaces before %PDF are allowed, but a marker that starts only after
		// 1024 spaces is not found.
		assertTrue(pdf(null, "\n\n  %PDF-1.7").getValid());
		assertFalse(pdf(null, " ".repeat(1024) + "%PDF-1.7").getValid());
	}
}
