/*
 * Starts one headless LibreOffice with the built extension installed, connects to it over a UNO
 * socket, and gives the tests helpers for documents, dispatching, selection, stored files and the
 * clipboard. get creates the instance once per JVM, and every test class shares it and its
 * clipboard. Loading and selecting wait for LibreOffice's main loop to go idle, so the dispatch
 * that follows sees the new frame and selection. It also builds test data: a PNG with a chosen
 * resolution, an EMF header with a chosen frame and an ICL document.
 */
package com.selmetix.uno;

import com.sun.star.awt.XToolkitExperimental;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.UnsupportedFlavorException;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.text.XTextEmbeddedObjectsSupplier;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

/**
 * A headless LibreOffice with target/chemdoodle-uno.oxt installed, started once for all tests and
 * driven over a UNO socket, with helpers for its documents and clipboard.
 */
final class Office {
	/**
	 * CLSID is the string form set on Writer frames; CLASS_ID is the byte form the tests compare
	 * getClassID results with.
	 */
	static final String CLSID = "803511E0-AC23-11E1-AFA6-0800200C9A66";
	static final byte[] CLASS_ID = { -128, 53, 17, -32, -84, 35, 17, -31, -81, -90, 8, 0, 32, 12, -102, 102 };
	/**
	 * The second line carries both markers the transferable needs to count ICL as valid.
	 */
	static final byte[] ICL = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<icxml f=\"s:icxml\" p=\"s:ChemDoodle\" v=\"1\">\n</icxml>\n").getBytes(StandardCharsets.UTF_8);

	private static Office office;
	final XComponentContext ctx;
	final XDesktop desktop;
	final XClipboard clipboard;

	static <T> T q(Class<T> c, Object o) {
		return UnoRuntime.queryInterface(c, o);
	}

	/**
	 * Synchronized, so concurrent first calls still start only one LibreOffice.
	 */
	static synchronized Office get() throws Exception {
		if (office == null)
			office = new Office();
		return office;
	}

	private Office() throws Exception {
		// Each run gets a fresh temporary profile, so nothing from an earlier run's user
		// installation is picked up.
		File profile = Files.createTempDirectory("lo-profile").toFile();
		String env = "-env:UserInstallation=" + profile.toURI();
		boolean root = "root".equals(System.getProperty("user.name"));
		// unopkg refuses root without --shared
		run(new ProcessBuilder("unopkg", "add", "--force", root ? "--shared" : env, "target/chemdoodle-uno.oxt"));
		int port;
		// Binding port 0 picks a free port, which is closed again so soffice can accept on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process soffice = new ProcessBuilder("soffice", "--headless", "--invisible", "--norestore", "--nologo",
				env, "--accept=socket,host=localhost,port=" + port + ";urp;").inheritIO().start();
		XComponentContext local = Bootstrap.createInitialComponentContext(null);
		XUnoUrlResolver resolver = q(XUnoUrlResolver.class, local.getServiceManager()
				.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", local));
		Object remote = null;
		// Tries to connect until soffice accepts: after 121 failed attempts with 500 ms between
		// them, about 60 seconds, the NoConnectException is thrown.
		for (int i = 0; remote == null; i++) {
			try {
				remote = resolver.resolve("uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ComponentContext");
			} catch (com.sun.star.connection.NoConnectException e) {
				if (i == 120)
					throw e;
				Thread.sleep(500);
			}
		}
		ctx = q(XComponentContext.class, remote);
		desktop = q(XDesktop.class, create("com.sun.star.frame.Desktop"));
		clipboard = q(XClipboard.class, create("com.sun.star.datatransfer.clipboard.SystemClipboard"));
		// At JVM exit, the desktop is asked to terminate, with any error ignored since the
		// connection may already be gone, then soffice and its child processes are killed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				desktop.terminate();
			} catch (Throwable ignore) {
			}
			soffice.descendants().forEach(ProcessHandle::destroyForcibly);
			soffice.destroyForcibly();
		}));
	}

	private static void run(ProcessBuilder pb) throws Exception {
		// Output goes to the test's console, and a nonzero exit code fails startup with the
		// command in the message.
		int rc = pb.inheritIO().start().waitFor();
		if (rc != 0)
			throw new IllegalStateException(pb.command() + " exited with " + rc);
	}

	Object create(String service) throws com.sun.star.uno.Exception {
		// Services come from the remote context, so they are created inside the LibreOffice
		// process.
		return ctx.getServiceManager().createInstanceWithContext(service, ctx);
	}

	/** kind is swriter, scalc, sdraw or simpress. */
	XModel newDocument(String kind) throws Exception {
		// A private:factory URL opens a new empty document of that kind.
		return load("private:factory/" + kind);
	}

	XModel load(File file) throws Exception {
		return load(file.toURI().toString());
	}

	/** The handler pastes into the Desktop's current frame, which LibreOffice sets from its main loop. */
	private XModel load(String url) throws Exception {
		XModel doc = q(XModel.class, q(XComponentLoader.class, desktop)
				.loadComponentFromURL(url, "_blank", 0, new PropertyValue[0]));
		idle();
		return doc;
	}

	/** Lets LibreOffice's main loop finish what is pending, such as focus and selection updates. */
	private void idle() throws Exception {
		q(XToolkitExperimental.class, create("com.sun.star.awt.Toolkit")).processEventsToIdle();
	}

	static void close(XModel doc) throws Exception {
		q(XCloseable.class, doc).close(true);
	}

	void dispatch(XModel doc, String url) throws Exception {
		// The URL is dispatched against the document's current frame, so chemdoodle: URLs reach
		// the protocol handler through LibreOffice's normal dispatch lookup.
		q(XDispatchHelper.class, create("com.sun.star.frame.DispatchHelper")).executeDispatch(
				q(XDispatchProvider.class, doc.getCurrentController().getFrame()), url, "", 0, new PropertyValue[0]);
	}

	void select(XModel doc, Object what) throws Exception {
		// null clears the selection, and idle lets the change take effect before the next
		// dispatch.
		q(XSelectionSupplier.class, doc.getCurrentController()).select(what);
		idle();
	}

	/** Writer's embedded objects, or the shapes of a drawing's or sheet's first page that hold one. */
	static List<Object> objects(XModel doc) throws Exception {
		List<Object> list = new ArrayList<>();
		// Only text documents support this interface, so its absence selects the draw page path;
		// in Calc that means the first sheet only.
		XTextEmbeddedObjectsSupplier text = q(XTextEmbeddedObjectsSupplier.class, doc);
		if (text != null) {
			XNameAccess embedded = text.getEmbeddedObjects();
			for (String name : embedded.getElementNames())
				list.add(embedded.getByName(name));
			return list;
		}
		XIndexAccess page = q(XIndexAccess.class, q(XDrawPagesSupplier.class, doc).getDrawPages().getByIndex(0));
		for (int i = 0; i < page.getCount(); i++) {
			Object shape = page.getByIndex(i);
			// Shapes without an EmbeddedObject property, such as plain drawings, are skipped.
			if (q(XPropertySet.class, shape).getPropertySetInfo().hasPropertyByName("EmbeddedObject"))
				list.add(shape);
		}
		return list;
	}

	static XEmbeddedObject embedded(Object shapeOrFrame) throws Exception {
		return q(XEmbeddedObject.class, q(XPropertySet.class, shapeOrFrame).getPropertyValue("EmbeddedObject"));
	}

	/** The names of the entries of the file the document is stored to. */
	static List<String> store(XModel doc, File file) throws Exception {
		// storeToURL writes a copy and leaves the document's own location unchanged; a document
		// later loaded from that file stores back into it.
		q(XStorable.class, doc).storeToURL(file.toURI().toString(), new PropertyValue[0]);
		return entries(file);
	}

	static List<String> entries(File file) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(file)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	static String entry(File file, String name) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			// Decodes the entry as UTF-8 text.
			return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Puts the MIME type and data pairs on LibreOffice's clipboard, in that order. */
	void putOnClipboard(Object... mimeAndData) {
		// No clipboard owner is passed.
		clipboard.setContents(new Data(mimeAndData), null);
	}

	List<String> clipboardTypes() {
		List<String> types = new ArrayList<>();
		for (DataFlavor f : clipboard.getContents().getTransferDataFlavors())
			types.add(f.MimeType);
		return types;
	}

	/**
	 * An in-memory transferable that offers its flavors in the order given and matches them by the
	 * exact MIME string, parameters included.
	 */
	static final class Data implements XTransferable {
		/**
		 * Insertion order is kept, and a repeated MIME type keeps its first position with the last
		 * data.
		 */
		private final LinkedHashMap<String, byte[]> data = new LinkedHashMap<>();

		Data(Object... mimeAndData) {
			for (int i = 0; i < mimeAndData.length; i += 2)
				data.put((String) mimeAndData[i], (byte[]) mimeAndData[i + 1]);
		}

		public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
			if (!data.containsKey(f.MimeType))
				throw new UnsupportedFlavorException();
			return data.get(f.MimeType);
		}

		public DataFlavor[] getTransferDataFlavors() {
			// Flavors are built anew on each call, typed as byte arrays, with the MIME type as
			// their name.
			return data.keySet().stream().map(m -> new DataFlavor(m, m, new Type(byte[].class))).toArray(DataFlavor[]::new);
		}

		public boolean isDataFlavorSupported(DataFlavor f) {
			return data.containsKey(f.MimeType);
		}
	}

	/** A blank PNG of w x h pixels, with a pHYs chunk of ppm pixels per metre after IHDR if ppm > 0. */
	static byte[] png(int w, int h, int ppm) throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", plain);
		byte[] b = plain.toByteArray();
		if (ppm <= 0)
			return b;
		// 21 bytes: length 9, the type, x and y pixels per unit, unit 1 for metres, and 4 bytes
		// left for the CRC.
		ByteBuffer phys = ByteBuffer.allocate(21).putInt(9).put("pHYs".getBytes(StandardCharsets.US_ASCII))
				.putInt(ppm).putInt(ppm).put((byte) 1);
		CRC32 crc = new CRC32();
		// The CRC covers the type and data, 13 bytes from offset 4, and the cast keeps its low 32
		// bits.
		crc.update(phys.array(), 4, 13);
		phys.putInt((int) crc.getValue());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b, 0, 33);
		out.write(phys.array());
		out.write(b, 33, b.length - 33);
		return out.toByteArray();
	}

	/** An EMF header record whose rclFrame is left, top, right, bottom in 1/100 mm. */
	static byte[] emf(int left, int top, int right, int bottom) {
		// Little-endian, with record type 1 and size 88 in the first two fields. rclBounds stays
		// zero, and rclFrame starts at offset 24, after type, size and the 16-byte rclBounds.
		return ByteBuffer.allocate(88).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(88)
				.position(24).putInt(left).putInt(top).putInt(right).putInt(bottom).array();
	}
}
