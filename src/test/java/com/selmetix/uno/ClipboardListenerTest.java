/*
 * Checks when ClipboardListener puts its pending ChemDoodleTransferable back onto the clipboard.
 * Each step replaces the clipboard and then calls changedContents directly, as a clipboard
 * notification would. Plain text and PNG leave the clipboard alone, while LibreOffice object
 * flavors are overwritten with ICL and PNG. Once the data has been put back, later changes leave
 * the clipboard alone until setCdt is called again.
 */
package com.selmetix.uno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClipboardListenerTest {
	/**
	 * A flavor string with a classname parameter, used below both after the pending data was spent
	 * and with fresh pending data.
	 */
	static final String OWN_COPY = "application/x-openoffice-objectdescriptor-xml;windows_formatname=\"Star Object Descriptor (XML)\";"
			+ "classname=\"8BC6B165-B1B2-4EDD-aa47-dae2ee689dd6\"";

	@Test
	void putsThePendingDataBackOnceOverLibreOfficeObjectData() throws Exception {
		Office office = Office.get();
		ClipboardListener listener = new ClipboardListener(office.ctx);
		listener.setCdt(new ChemDoodleTransferable(Office.png(4, 3, 28346), Office.ICL));

		office.putOnClipboard("text/plain;charset=utf-16", new byte[] { 'x', 0 }, "image/png", new byte[] { 1 });
		listener.changedContents(null);
		// Text and PNG are left alone, and the pending data is kept, because the next step still
		// puts it back.
		assertEquals(List.of("text/plain;charset=utf-16", "image/png"), office.clipboardTypes());

		office.putOnClipboard("application/x-openoffice;windows_formatname=\"Star Object Descriptor\"", new byte[] { 1 });
		listener.changedContents(null);
		assertEquals(List.of("chemical/x-selmetix-icl", "image/png"), office.clipboardTypes());

		office.putOnClipboard(OWN_COPY, new byte[] { 1 });
		listener.changedContents(null);
		// The pending data was already put back once, so this change leaves the clipboard alone.
		assertEquals(List.of(OWN_COPY), office.clipboardTypes());

		// With fresh pending data, each of these LibreOffice flavors is overwritten, the classname
		// one included.
		for (String type : List.of(OWN_COPY, "application/x-openoffice-gdimetafile;windows_formatname=\"GDIMetaFile\"",
				"application/x-openoffice-embed-source-ole;windows_formatname=\"Embed Source\"")) {
			listener.setCdt(new ChemDoodleTransferable(Office.png(4, 3, 28346), Office.ICL));
			office.putOnClipboard(type, new byte[] { 1 });
			listener.changedContents(null);
			assertEquals(List.of("chemical/x-selmetix-icl", "image/png"), office.clipboardTypes(), type);
		}
	}
}
