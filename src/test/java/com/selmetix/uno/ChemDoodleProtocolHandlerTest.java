/*
 * Drives the chemdoodle: commands through a running LibreOffice and checks their effect on
 * documents and the clipboard, plus which URLs the handler claims. Paste tests put a PNG and ICL
 * on the clipboard and dispatch PasteObject; edit tests select an object and expect its ICL and
 * PNG back on the clipboard; refresh checks the object stays where it was. Each test opens its own
 * document from the shared Office and closes it at the end. The last test builds a handler
 * directly with no context and calls queryDispatch without LibreOffice.
 */
package com.selmetix.uno;

import static com.selmetix.uno.Office.q;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.embed.EmbedStates;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.embed.XStateChangeListener;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheetView;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.util.URL;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ChemDoodleProtocolHandlerTest {
	/**
	 * Writer frames report Width and Height properties, while draw, sheet and presentation shapes
	 * expose their size through XShape.
	 */
	static Size size(Object object) throws Exception {
		XPropertySet props = q(XPropertySet.class, object);
		if (props.getPropertySetInfo().hasPropertyByName("Width"))
			return new Size((Integer) props.getPropertyValue("Width"), (Integer) props.getPropertyValue("Height"));
		return q(XShape.class, object).getSize();
	}

	/** A new document of that kind holding one pasted object. */
	static XModel pasted(Office office, String kind) throws Exception {
		XModel doc = office.newDocument(kind);
		// At 28346 pixels per metre, 400 x 300 pixels is 400 / 28346 m = 14.11 mm by 300 / 28346 m
		// = 10.58 mm, the 1411 x 1058 checked below.
		office.putOnClipboard("image/png", Office.png(400, 300, 28346), "chemical/x-selmetix-icl", Office.ICL);
		office.dispatch(doc, "chemdoodle:PasteObject");
		return doc;
	}

	@ParameterizedTest
	@ValueSource(strings = { "swriter", "scalc", "sdraw", "simpress" })
	void pasteInsertsOneObjectSizedFromThePng(String kind) throws Exception {
		XModel doc = pasted(Office.get(), kind);
		List<Object> objects = Office.objects(doc);
		assertEquals(1, objects.size());
		assertArrayEquals(Office.CLASS_ID, Office.embedded(objects.get(0)).getClassID());
		// The size is in 1/100 mm whichever path size takes.
		Size size = size(objects.get(0));
		assertEquals(1411, size.Width);
		assertEquals(1058, size.Height);
		Office.close(doc);
	}

	@Test
	void pasteInCalcGoesToTheSheetBeingViewed() throws Exception {
		Office office = Office.get();
		XModel doc = office.newDocument("scalc");
		XSpreadsheets sheets = q(XSpreadsheetDocument.class, doc).getSheets();
		sheets.insertNewByName("Two", (short) 1);
		XSpreadsheet two = q(XSpreadsheet.class, sheets.getByName("Two"));
		// The second sheet is made the one being viewed before pasting, through the current
		// controller.
		q(XSpreadsheetView.class, doc.getCurrentController()).setActiveSheet(two);
		office.putOnClipboard("image/png", Office.png(400, 300, 28346), "chemical/x-selmetix-icl", Office.ICL);
		office.dispatch(doc, "chemdoodle:PasteObject");
		assertEquals(0, Office.objects(doc).size());
		assertEquals(1, q(XIndexAccess.class, q(XDrawPageSupplier.class, two).getDrawPage()).getCount());
		Office.close(doc);
	}

	@Test
	void pasteInsertsNothingWithoutValidChemDoodleData() throws Exception {
		Office office = Office.get();
		XModel doc = office.newDocument("swriter");
		// The second line has the f marker but lacks p="s:ChemDoodle", so this ICL is not valid.
		byte[] noMarkers = "<?xml version=\"1.0\"?>\n<icxml f=\"s:icxml\">\n</icxml>\n".getBytes();
		office.putOnClipboard("image/png", Office.png(400, 300, 28346), "chemical/x-selmetix-icl", noMarkers);
		office.dispatch(doc, "chemdoodle:PasteObject");
		// The second paste offers only a PNG, with no ICL at all.
		office.putOnClipboard("image/png", Office.png(400, 300, 28346));
		office.dispatch(doc, "chemdoodle:PasteObject");
		assertEquals(0, Office.objects(doc).size());
		Office.close(doc);
	}

	@Test
	void pasteFallsBackToLibreOfficePasteForItsOwnCopy() throws Exception {
		Office office = Office.get();
		XModel doc = pasted(office, "sdraw");
		office.select(doc, Office.objects(doc).get(0));
		office.dispatch(doc, ".uno:Copy");
		List<String> types = office.clipboardTypes();
		assertTrue(types.stream().anyMatch(t -> t.startsWith("application/x-openoffice-embed-source")), types.toString());
		assertTrue(types.stream().noneMatch(t -> t.contains("selmetix")), types.toString());
		office.select(doc, null);
		office.dispatch(doc, "chemdoodle:PasteObject");
		List<Object> objects = Office.objects(doc);
		assertEquals(2, objects.size());
		assertArrayEquals(Office.CLASS_ID, Office.embedded(objects.get(1)).getClassID());
		Office.close(doc);
	}

	@ParameterizedTest
	@ValueSource(strings = { "swriter", "sdraw" })
	void editPutsTheSelectedObjectOnTheClipboard(String kind) throws Exception {
		Office office = Office.get();
		XModel doc = pasted(office, kind);
		Object object = Office.objects(doc).get(0);
		office.putOnClipboard("text/plain;charset=utf-16", new byte[] { 'x', 0 });
		office.select(doc, object);
		office.dispatch(doc, "chemdoodle:EditObject");
		assertEquals(List.of("chemical/x-selmetix-icl", "image/png"), office.clipboardTypes());
		XTransferable contents = office.clipboard.getContents();
		assertArrayEquals(Office.ICL, (byte[]) contents.getTransferData(contents.getTransferDataFlavors()[0]));
		// After editing, the object is left RUNNING.
		assertEquals(EmbedStates.RUNNING, Office.embedded(object).getCurrentState());
		Office.close(doc);
	}

	@Test
	void editLoadsAnUnloadedObjectAndTellsItsListeners() throws Exception {
		Office office = Office.get();
		XModel doc = pasted(office, "sdraw");
		Object object = Office.objects(doc).get(0);
		XEmbeddedObject embedded = Office.embedded(object);
		List<String> changes = new ArrayList<>();
		embedded.addStateChangeListener(new XStateChangeListener() {
			public void changingState(EventObject e, int from, int to) {
			}

			public void stateChanged(EventObject e, int from, int to) {
				changes.add(from + ">" + to);
			}

			public void disposing(EventObject e) {
			}
		});
		office.putOnClipboard("text/plain;charset=utf-16", new byte[] { 'x', 0 });
		office.select(doc, object);
		embedded.changeState(EmbedStates.LOADED);
		office.dispatch(doc, "chemdoodle:EditObject");
		assertEquals(List.of("chemical/x-selmetix-icl", "image/png"), office.clipboardTypes());
		assertEquals(EmbedStates.RUNNING, embedded.getCurrentState());
		assertEquals(List.of("1>0", "2>2", "2>1", "0>1"), changes);
		Office.close(doc);
	}

	@Test
	void refreshLeavesTheObjectInPlaceAndWorking() throws Exception {
		Office office = Office.get();
		XModel doc = pasted(office, "scalc");
		Object object = Office.objects(doc).get(0);
		Point before = q(XShape.class, object).getPosition();
		office.select(doc, object);
		office.dispatch(doc, "chemdoodle:RefreshObject");
		Point after = q(XShape.class, object).getPosition();
		assertEquals(before.X, after.X);
		assertEquals(before.Y, after.Y);
		assertEquals(1, Office.objects(doc).size());
		XEmbeddedObject embedded = Office.embedded(object);
		assertEquals(EmbedStates.RUNNING, embedded.getCurrentState());
		assertArrayEquals(Office.CLASS_ID, embedded.getClassID());
		Office.close(doc);
	}

	/**
	 * Builds a URL by hand, with Complete just the two parts joined, so queryDispatch sees the
	 * Protocol and Path exactly as given.
	 */
	static URL url(String protocol, String path) {
		URL url = new URL();
		url.Protocol = protocol;
		url.Path = path;
		url.Complete = protocol + path;
		return url;
	}

	@Test
	void claimsOnlyItsThreeCommands() {
		ChemDoodleProtocolHandler handler = new ChemDoodleProtocolHandler(null);
		assertSame(handler, handler.queryDispatch(url("chemdoodle:", "PasteObject"), "", 0));
		assertSame(handler, handler.queryDispatch(url("ChemDoodle", "/editobject"), "", 0));
		assertSame(handler, handler.queryDispatch(url("chemdoodle:", " RefreshObject "), "", 0));
		assertNull(handler.queryDispatch(url("chemdoodle:", "DeleteObject"), "", 0));
		assertNull(handler.queryDispatch(url(".uno:", "PasteObject"), "", 0));
		assertNull(handler.queryDispatch(url(null, "PasteObject"), "", 0));
		DispatchDescriptor[] descriptors = new DispatchDescriptor[2];
		descriptors[0] = new DispatchDescriptor(url(".uno:", "Paste"), "", 0);
		descriptors[1] = new DispatchDescriptor(url("chemdoodle:", "PasteObject"), "", 0);
		assertArrayEquals(new XDispatch[] { null, handler }, handler.queryDispatches(descriptors));
	}
}
