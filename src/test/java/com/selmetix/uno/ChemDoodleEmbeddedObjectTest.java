/*
 * Checks what happens to a pasted object after saving and reloading, and which verbs the object
 * reports. The round trip stores a pasted Writer document to a file, reloads it, unloads the
 * object, stores it into a separate storage, and then stores the document over the same file,
 * checking the object's entries at each stage. Both tests build their document with
 * ChemDoodleProtocolHandlerTest.pasted, so they rely on the protocol handler's paste.
 */
package com.selmetix.uno;

import static com.selmetix.uno.Office.q;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.embed.ElementModes;
import com.sun.star.embed.EmbedStates;
import com.sun.star.embed.VerbDescriptor;
import com.sun.star.embed.XEmbedPersist;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.embed.XStorage;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XSingleServiceFactory;
import com.sun.star.util.XModifiable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChemDoodleEmbeddedObjectTest {
	@Test
	void savedObjectReopensThroughTheFactoryAndStoresAgain() throws Exception {
		Office office = Office.get();
		XModel doc = ChemDoodleProtocolHandlerTest.pasted(office, "swriter");
		File file = Files.createTempFile("saved", ".odt").toFile();
		List<String> names = Office.store(doc, file);
		Office.close(doc);
		// The saved object holds its ICL content, a PNG visual representation and a properties
		// entry.
		assertTrue(names.containsAll(List.of("Object 1/content.icl", "Object 1/visrep.png", "Object 1/properties.txt")), names.toString());
		// The properties text is width|height, matching the 400 x 300 PNG that pasted put on the
		// clipboard.
		assertEquals("400|300", Office.entry(file, "Object 1/properties.txt"));

		doc = office.load(file);
		List<Object> objects = Office.objects(doc);
		assertEquals(1, objects.size());
		XEmbeddedObject embedded = Office.embedded(objects.get(0));
		assertArrayEquals(Office.CLASS_ID, embedded.getClassID());
		// Unloaded, as LibreOffice unloads objects, it still stores as a new entry.
		embedded.changeState(EmbedStates.LOADED);
		// A new empty storage from the StorageFactory, apart from the document's own, receives the
		// stored copy.
		XStorage target = q(XStorage.class, q(XSingleServiceFactory.class, office.create("com.sun.star.embed.StorageFactory")).createInstance());
		XEmbedPersist persist = q(XEmbedPersist.class, embedded);
		persist.storeAsEntry(target, "Copy", new PropertyValue[0], new PropertyValue[0]);
		// With false, saveCompleted keeps the object on its old storage rather than moving it to
		// Copy, so the document's later store still finds it in place.
		persist.saveCompleted(false);
		assertTrue(target.openStorageElement("Copy", ElementModes.READ).hasByName("content.icl"));
		// Marking the document modified makes store write the file again, this time through the
		// reloaded and unloaded object.
		q(XModifiable.class, doc).setModified(true);
		q(XStorable.class, doc).store();
		Office.close(doc);
		assertEquals(new String(Office.ICL), Office.entry(file, "Object 1/content.icl"));
		assertEquals("400|300", Office.entry(file, "Object 1/properties.txt"));
		assertTrue(Office.entries(file).contains("Object 1/visrep.png"));
	}

	@Test
	void supportedVerbsAreTheConfiguredOnes() throws Exception {
		XModel doc = ChemDoodleProtocolHandlerTest.pasted(Office.get(), "swriter");
		VerbDescriptor[] verbs = Office.embedded(Office.objects(doc).get(0)).getSupportedVerbs();
		int[] ids = new int[verbs.length];
		for (int i = 0; i < verbs.length; i++)
			ids[i] = verbs[i].VerbID;
		// These are the EmbedVerbs values MS_OLEVERB_PRIMARY, SHOW, OPEN and HIDE, in that order.
		assertArrayEquals(new int[] { 0, -1, -2, -3 }, ids);
		Office.close(doc);
	}
}
