/*
 * Checks that an object created by class ID in a Writer document takes its content from whatever
 * is on the clipboard at that moment, becoming a PDF object or a Windows OLE object. Each test
 * fills the shared Office's clipboard first, then inserts through insertByClassID, reads the
 * visual area size in 1/100 mm and stores the document to list the entries written for the object.
 */
package com.selmetix.uno;

import static com.selmetix.uno.Office.q;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.awt.Size;
import com.sun.star.beans.XPropertySet;
import com.sun.star.embed.Aspects;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.frame.XModel;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextDocument;
import com.sun.star.lang.XMultiServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Objects created by class ID, as Insert > Object > OLE Object does, read the clipboard themselves. */
class ChemDoodleEmbeddedObjectFactoryTest {
	/**
	 * The frame gets the CLSID before it is inserted at the end of the text, and the embedded
	 * object is then fetched from the frame's EmbeddedObject property.
	 */
	static XEmbeddedObject insertByClassID(XModel doc) throws Exception {
		Object frame = q(XMultiServiceFactory.class, doc).createInstance("com.sun.star.text.TextEmbeddedObject");
		q(XPropertySet.class, frame).setPropertyValue("CLSID", Office.CLSID);
		XTextDocument text = q(XTextDocument.class, doc);
		text.getText().insertTextContent(text.getText().getEnd(), q(XTextContent.class, frame), false);
		return Office.embedded(frame);
	}

	@Test
	void pdfDataGivesAPdfObject() throws Exception {
		Office office = Office.get();
		XModel doc = office.newDocument("swriter");
		office.putOnClipboard("application/pdf", "%PDF-1.4\n1 0 obj << /MediaBox [0 0 612 792] >> endobj\n%%EOF\n".getBytes());
		XEmbeddedObject embedded = insertByClassID(doc);
		assertArrayEquals(Office.CLASS_ID, embedded.getClassID());
		Size size = embedded.getVisualAreaSize(Aspects.MSOLE_CONTENT);
		// The MediaBox is 612 x 792 points; at 2540 hundredths of a millimetre per 72 points that
		// is 612 / 72 * 2540 = 21590 by 792 / 72 * 2540 = 27940.
		assertEquals(21590, size.Width);
		assertEquals(27940, size.Height);
		List<String> names = Office.store(doc, Files.createTempFile("pdf", ".odt").toFile());
		assertTrue(names.contains("Object 1/content.pdf"), names.toString());
		Office.close(doc);
	}

	@Test
	void windowsOleDataGivesAnOleObjectSizedFromTheEmf() throws Exception {
		Office office = Office.get();
		XModel doc = office.newDocument("swriter");
		// Both flavors are offered: the embed source carries the object data, and the EMF header
		// carries the frame that sets the size.
		office.putOnClipboard("application/x-openoffice-embed-source-ole;windows_formatname=\"Embed Source\"", new byte[] { 1, 2, 3 },
				"application/x-openoffice-emf;windows_formatname=\"Image EMF\"", Office.emf(100, 200, 2640, 1470));
		XEmbeddedObject embedded = insertByClassID(doc);
		Size size = embedded.getVisualAreaSize(Aspects.MSOLE_CONTENT);
		// The EMF frame runs from (100, 200) to (2640, 1470), so the size is 2640 - 100 = 2540 by
		// 1470 - 200 = 1270.
		assertEquals(2540, size.Width);
		assertEquals(1270, size.Height);
		File file = Files.createTempFile("ole", ".odt").toFile();
		List<String> names = Office.store(doc, file);
		assertTrue(names.containsAll(List.of("Object 1/content.ole", "Object 1/visrep.emf")), names.toString());
		Office.close(doc);
	}
}
