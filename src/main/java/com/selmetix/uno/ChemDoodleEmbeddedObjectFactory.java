/*
 * Creates ChemDoodle embedded objects for the office suite's UNO embedding framework, and turns
 * system clipboard contents into a ChemDoodleTransferable when a new object is inserted.
 * createInstanceUserInit validates the storage entry and class ID, then takes one of two paths: it
 * loads an existing entry (DEFAULT_INIT), or it calls readClipboard (TRUNCATE_INIT). readClipboard
 * sorts the offered flavors by MIME type and tries PNG with ICL, PDF and OLE data in a fixed
 * priority order. Each rejection is reported through showWarningMessageBox and yields null. One
 * state change listener, built in the constructor, is attached to every object this factory
 * creates, and the static __getComponentFactory and __writeRegistryServiceInfo methods let the UNO
 * Java loader register and instantiate the class.
 */
package com.selmetix.uno;

import com.sun.star.awt.MessageBoxButtons;
import com.sun.star.awt.MessageBoxType;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XMessageBoxFactory;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.beans.PropertyValue;
import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.UnsupportedFlavorException;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.embed.EntryInitModes;
import com.sun.star.embed.XEmbedObjectFactory;
import com.sun.star.embed.XStorage;
import com.sun.star.io.IOException;
import com.sun.star.io.XInputStream;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class ChemDoodleEmbeddedObjectFactory extends WeakBase implements XServiceInfo, XEmbedObjectFactory {
    private final XComponentContext xContext;
    /**
     * System clipboard obtained once in the constructor; createInstanceUserInit passes it to
     * readClipboard only in TRUNCATE_INIT mode.
     */
    private XClipboard xClipboard;
    /**
     * A single listener instance, created in the constructor and attached to every object this
     * factory returns, so all of them share its clipboard state.
     */
    private ChemDoodleStateChangeListener stateChangeListener;
    /**
     * Class ID of the embedded object type; createInstanceUserInit compares a caller-supplied ID
     * against it byte for byte and passes it to each new ChemDoodleEmbeddedObject.
     */
    private static final byte[] classID = { -128, 53, 17, -32, -84, 35, 17, -31, -81, -90, 8, 0, 32, 12, -102, 102 };
    private static final String implementationName = ChemDoodleEmbeddedObjectFactory.class.getName();
    /**
     * Sole service name, used both for registration and by supportsService.
     */
    private static final String[] serviceNames = new String[] { "com.selmetix.uno.ChemDoodleUNO" };
    private static final boolean DEBUG = false;

    /**
     * Case-insensitive substring test on the os.name property, so "Mac OS X" gives true and an
     * absent property gives false. readClipboard uses it to give PDF priority over OLE data on
     * macOS.
     */
    private static boolean isMacOS() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Constructor.
     */
    public ChemDoodleEmbeddedObjectFactory(XComponentContext context) throws com.sun.star.uno.Exception {
        // The listener and the clipboard both come from the same context; if either service lookup
        // fails, the com.sun.star.uno.Exception propagates and no factory instance is created.
        xContext = context;
        stateChangeListener = new ChemDoodleStateChangeListener(xContext);
        Object oClipboard = xContext.getServiceManager().createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard", xContext);
        xClipboard = UnoRuntime.queryInterface(XClipboard.class, oClipboard);
    }

    /**
     * Entry point for the UNO Java loader: it returns a factory only when the requested name
     * equals this class's fully qualified name, and null for any other name.
     */
    public static XSingleComponentFactory __getComponentFactory(String sImplementationName) {
        XSingleComponentFactory xFactory = null;
        if (sImplementationName.equals(implementationName)) {
            xFactory = Factory.createComponentFactory(ChemDoodleEmbeddedObjectFactory.class, serviceNames);
        }
        return xFactory;
    }

    /**
     * Records the implementation name with its service names under the given registry key and
     * passes the helper's boolean result through.
     */
    public static boolean __writeRegistryServiceInfo(XRegistryKey xRegistryKey) {
        return Factory.writeRegistryServiceInfo(implementationName, serviceNames, xRegistryKey);
    }

    @Override
    public String getImplementationName() {
        return implementationName;
    }

    /**
     * Linear scan over serviceNames with exact, case-sensitive matching.
     */
    @Override
    public boolean supportsService(String sService) {
        int len = serviceNames.length;
        for (int i = 0; i < len; i++) {
            if (sService.equals(serviceNames[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getSupportedServiceNames() {
        // Returns the static array itself rather than a copy.
        return serviceNames;
    }

    /**
     * Each offered flavor is filed by MIME type, and the last match of each kind wins. The sources
     * are then tried in priority order: PNG with ICL, PDF on macOS, the OLE set, then PDF
     * elsewhere. The first valid result is returned, and every other outcome shows one warning box
     * and returns null. A read failure in the PNG/ICL or OLE branch falls through to the next
     * source, while every PDF branch ends the method.
     */
    public ChemDoodleTransferable readClipboard(XClipboard xClipboard) {
        XTransferable xTransferable = null;
        try {
            // A runtime failure while fetching the contents is treated the same as an empty
            // clipboard.
            xTransferable = xClipboard.getContents();
        } catch (RuntimeException ignore) {}
        if (xTransferable == null) {
            showWarningMessageBox("ChemDoodle Embedded Object Warning", "No clipboard content is available.");
            return null;
        }
        DataFlavor[] dflvArr = xTransferable.getTransferDataFlavors();
        DataFlavor iclFlv = null;
        DataFlavor pngFlv = null;
        DataFlavor pdfFlv = null;
        DataFlavor oleSrcFlv = null;
        DataFlavor oleObjFlv = null;
        DataFlavor oleDescFlv = null;
        DataFlavor oleLinkFlv = null;
        DataFlavor emfFlv = null;
        DataFlavor wmfFlv = null;
        // The else-if order matters: a flavor that matches an earlier test is never also tested as
        // PDF, which is relevant because isPdfFlavor accepts any MIME string containing "pdf".
        for (int i = 0; i < dflvArr.length; i++) {
            if (isPngFlavor(dflvArr[i])) {
                pngFlv = dflvArr[i];
            } else if (isIclFlavor(dflvArr[i])) {
                iclFlv = dflvArr[i];
            } else if (isPdfFlavor(dflvArr[i])) {
                pdfFlv = dflvArr[i];
            } else if (isOleEmbedSourceFlavor(dflvArr[i])) {
                oleSrcFlv = dflvArr[i];
            } else if (isOleEmbeddedObjFlavor(dflvArr[i])) {
                oleObjFlv = dflvArr[i];
            } else if (isOleObjectDescriptorFlavor(dflvArr[i])) {
                oleDescFlv = dflvArr[i];
            } else if (isOleLinkDescriptorFlavor(dflvArr[i])) {
                oleLinkFlv = dflvArr[i];
            } else if (isEmfFlavor(dflvArr[i])) {
                emfFlv = dflvArr[i];
            } else if (isWmfFlavor(dflvArr[i])) {
                wmfFlv = dflvArr[i];
            }
        }
        // 1) PNG + ICL
        if (pngFlv != null && iclFlv != null) {
            try {
                byte[] png = toBytes(xTransferable.getTransferData(pngFlv));
                byte[] icl = toBytes(xTransferable.getTransferData(iclFlv));
                ChemDoodleTransferable cdt = new ChemDoodleTransferable(png, icl);
                if (!cdt.getValid()) {
                    showWarningMessageBox("ChemDoodle Embedded Object Warning", "The ChemDoodle data on the system clipboard is not valid.");
                    return null;
                }
                // The low-resolution warning is advisory only, and the transferable is still
                // returned; it is skipped when the transferable reports OLE or PDF mode.
                if (!cdt.isOleMode() && !cdt.isPdfMode() && cdt.getLowDPI())
                    showWarningMessageBox("ChemDoodle Embedded Object Warning", "Low-resolution PNG detected. For best results, open ChemDoodle and choose 'Settings -> Clipboard'. Under 'Images -> Raster Image Types', enable 'PNG (720dpi)'.");
                return cdt;
            } catch (UnsupportedFlavorException ignore) {
            } catch (IOException ignore) {}
        }
        // 2) macOS PDF
        if (pdfFlv != null && isMacOS()) {
            // On macOS this branch returns in every case, including any Throwable, so a PDF
            // offered there is never followed by the OLE or later checks. The PNG is optional and
            // passed as null when not offered.
            try {
                byte[] png = (pngFlv != null) ? toBytes(xTransferable.getTransferData(pngFlv)) : null;
                byte[] pdf = toBytes(xTransferable.getTransferData(pdfFlv));
                ChemDoodleTransferable cdt = ChemDoodleTransferable.fromPdf(png, pdf);
                if (cdt.getValid())
                    return cdt;
                showWarningMessageBox("ChemDoodle Embedded Object Warning", "PDF data is present on the clipboard but does not look like a valid PDF.");
                return null;
            } catch (UnsupportedFlavorException ufe) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard (UnsupportedFlavorException): " + ufe.getMessage());
                return null;
            } catch (IOException ioe) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard (IOException): " + ioe.getMessage());
                return null;
            } catch (Throwable t) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard: " + t.toString());
                return null;
            }
        }
        // 3) OLE: pass the whole OLE set (with optional PNG preview) to the transferable
        if (oleSrcFlv != null) {
            // Only the embed-source flavor is required; the PNG, the other OLE parts and the
            // EMF/WMF images each become null when not offered. A failed read drops through to the
            // non-macOS PDF branch and then to the guidance messages.
            try {
                byte[] png = (pngFlv != null) ? toBytes(xTransferable.getTransferData(pngFlv)) : null;
                byte[] oleSrc = toBytes(xTransferable.getTransferData(oleSrcFlv));
                byte[] oleObj = (oleObjFlv != null) ? toBytes(xTransferable.getTransferData(oleObjFlv)) : null;
                byte[] oleDesc = (oleDescFlv != null) ? toBytes(xTransferable.getTransferData(oleDescFlv)) : null;
                byte[] oleLink = (oleLinkFlv != null) ? toBytes(xTransferable.getTransferData(oleLinkFlv)) : null;
                byte[] emf = (emfFlv != null) ? toBytes(xTransferable.getTransferData(emfFlv)) : null;
                byte[] wmf = (wmfFlv != null) ? toBytes(xTransferable.getTransferData(wmfFlv)) : null;
                ChemDoodleTransferable cdt = new ChemDoodleTransferable(png, oleSrc, oleObj, oleDesc, oleLink, emf, wmf);
                if (cdt.getValid())
                    return cdt;
                showWarningMessageBox("ChemDoodle Embedded Object Warning", "The ChemDoodle OLE data on the clipboard is not valid.");
                return null;
            } catch (UnsupportedFlavorException ignore) {
            } catch (IOException ignore) {}
        }
        // 4) PDF on other platforms, with optional PNG preview
        if (pdfFlv != null) {
            // Reached only when not on macOS, since the macOS PDF branch always returns; otherwise
            // it handles the data exactly as that branch does.
            try {
                byte[] png = (pngFlv != null) ? toBytes(xTransferable.getTransferData(pngFlv)) : null;
                byte[] pdf = toBytes(xTransferable.getTransferData(pdfFlv));
                ChemDoodleTransferable cdt = ChemDoodleTransferable.fromPdf(png, pdf);
                if (cdt.getValid())
                    return cdt;
                showWarningMessageBox("ChemDoodle Embedded Object Warning", "PDF data is present on the clipboard but does not look like a valid PDF.");
                return null;
            } catch (UnsupportedFlavorException ufe) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard (UnsupportedFlavorException): " + ufe.getMessage());
                return null;
            } catch (IOException ioe) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard (IOException): " + ioe.getMessage());
                return null;
            } catch (Throwable t) {
                showWarningMessageBox("ChemDoodle Embedded Object Error", "Failed to read PDF from clipboard: " + t.toString());
                return null;
            }
        }
        // 5) Guidance: Missing PNG but ICL present
        if (pngFlv == null && iclFlv != null) {
            showWarningMessageBox("ChemDoodle Embedded Object Warning", "ChemDoodle data is present but no PNG image. In ChemDoodle, open 'Settings -> Clipboard' and under 'Images -> Raster Image Types' enable 'PNG (720dpi)' so a bitmap preview is placed on the clipboard.");
            return null;
        }
        // 6) PNG only but no ICL
        if (pngFlv != null && iclFlv == null) {
            showWarningMessageBox("ChemDoodle Embedded Object Warning", "PNG image is present but no ChemDoodle data.\nWindows: Enable \"OLE Object\"\nmacOS: Enable \"Adobe PDF\"\nLinux: Enable \"ChemDoodle Document\" and \"PNG (720dpi)\"");
            return null;
        }
        // 7) Nothing found
        showWarningMessageBox("ChemDoodle Embedded Object Warning", "No ChemDoodle data found on the clipboard. Please check the Clipboard Settings in ChemDoodle.\n\nWindows: Enable \"OLE Object\"\nmacOS: Enable \"Adobe PDF\"\nLinux: Enable \"ChemDoodle Document\" and \"PNG (720dpi)\"");
        // Also reached when PNG and ICL were both offered but reading them threw, since neither
        // guidance test above matches that pair, so the generic message is the one shown.
        return null;
    }

    /**
     * Lower-cases and trims, then drops everything after the first semicolon, so " Image/PNG ;
     * name=x" becomes "image/png". A null MIME type yields a result that equals none of the base
     * types tested below, so such a flavor is never classified.
     */
    private static String baseMime(String mime) {
        if (mime == null)
            return "";
        String s = mime.toLowerCase(Locale.ROOT).trim();
        int semi = s.indexOf(';');
        return (semi >= 0) ? s.substring(0, semi).trim() : s;
    }

    private static boolean containsIgnoreCase(String hay, String needle) {
        if (hay == null || needle == null)
            return false;
        return hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Accepts the standard and x- PNG types, and also the generic application/x-openoffice type
     * when its full MIME string, parameters included, names the Windows clipboard format "png" in
     * any letter case.
     */
    private static boolean isPngFlavor(DataFlavor f) {
        String mime = (f.MimeType != null) ? f.MimeType : "";
        String base = baseMime(mime);
        if ("image/png".equals(base) || "image/x-png".equals(base))
            return true;
        if ("application/x-openoffice".equals(base))
            if (containsIgnoreCase(mime, "windows_formatname=\"png\""))
                return true;
        return false;
    }

    /**
     * This and the following OLE, EMF and WMF tests compare only the base type, so any parameters
     * after a semicolon are ignored.
     */
    private static boolean isOleEmbedSourceFlavor(DataFlavor f) {
        return "application/x-openoffice-embed-source-ole".equals(baseMime(f.MimeType));
    }

    private static boolean isOleEmbeddedObjFlavor(DataFlavor f) {
        return "application/x-openoffice-embedded-obj-ole".equals(baseMime(f.MimeType));
    }

    private static boolean isOleObjectDescriptorFlavor(DataFlavor f) {
        return "application/x-openoffice-objectdescriptor-ole".equals(baseMime(f.MimeType));
    }

    private static boolean isOleLinkDescriptorFlavor(DataFlavor f) {
        return "application/x-openoffice-linkdescriptor-ole".equals(baseMime(f.MimeType));
    }

    private static boolean isEmfFlavor(DataFlavor f) {
        return "application/x-openoffice-emf".equals(baseMime(f.MimeType));
    }

    private static boolean isWmfFlavor(DataFlavor f) {
        return "application/x-openoffice-wmf".equals(baseMime(f.MimeType));
    }

    /**
     * Besides the two PDF base types, any MIME string containing "pdf" in any case, parameters
     * included, is accepted. Unlike the other tests, this one also tolerates a null flavor.
     */
    private static boolean isPdfFlavor(DataFlavor f) {
        String mime = (f != null && f.MimeType != null) ? f.MimeType : "";
        String base = baseMime(mime);
        if ("application/pdf".equals(base) || "application/x-pdf".equals(base))
            return true;
        if (containsIgnoreCase(mime, "pdf"))
            return true;
        return false;
    }

    /**
     * Only the lower-cased base type is compared, so parameters and letter case do not affect the
     * match.
     */
    private static boolean isIclFlavor(DataFlavor f) {
        // ChemDoodle clipboard marker
        String mime = (f.MimeType != null) ? f.MimeType : "";
        String base = baseMime(mime);
        if ("chemical/x-selmetix-icl".equals(base))
            return true;
        // Alternative base type for the same data
        if ("application/x-selmetix-icl".equals(base))
            return true;
        return false;
    }

    /**
     * Read the full contents from data as a byte[].
     * - byte[]          -> returned as-is
     * - XInputStream    -> readBytes() until no more data, then closed
     * - InputStream     -> read fully, then closed
     */
    @SuppressWarnings("resource")
    private static byte[] toBytes(Object data) throws IOException {
        // Null transfer data passes through as null, so callers may hand a null array on to
        // ChemDoodleTransferable.
        if (data == null)
            return null;
        if (data instanceof byte[])
            return (byte[])data;
        if (data instanceof XInputStream) {
            XInputStream xin = (XInputStream)data;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            // readBytes returns its data through a one-element array, the UNO Java mapping of an
            // out parameter.
            byte[][] buf = new byte[1][];
            int n;
            // Reading stops at the first call that returns 0 or less. The XInputStream is then
            // closed.
            do {
                n = xin.readBytes(buf, 8192);
                if (n > 0 && buf[0] != null)
                    baos.write(buf[0], 0, n);
            } while (n > 0);
            xin.closeInput();
            return baos.toByteArray();
        }
        // read returns -1 at end of stream, and the loop also stops on 0, which only a zero-length
        // buffer would produce. try-with-resources closes the stream on both success and failure.
        if (data instanceof InputStream)
            try (InputStream is = (InputStream)data;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(8192)) {
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0)
                    baos.write(b, 0, n);
                return baos.toByteArray();
            } catch (java.io.IOException e) {
                // A java.io.IOException is rewrapped as the UNO IOException this method declares,
                // keeping the original as its cause.
                IOException ioe = new IOException();
                ioe.initCause(e);
                throw ioe;
            }
        // Any type other than byte[], XInputStream or InputStream is rejected with a message-less
        // IOException.
        throw new IOException();
    }

    /**
     * Shows a warning message box.
     */
    public void showWarningMessageBox(String title, String message) {
        // A fresh toolkit and a WindowPeer service instance are created as the box's parent on
        // every call. execute blocks until the user closes the box, and the box is disposed in
        // finally whether or not it ran. Only checked UNO exceptions are caught and printed to
        // standard output; runtime exceptions reach the caller.
        XComponent xComponent = null;
        try {
            Object oToolkit = xContext.getServiceManager().createInstanceWithContext("com.sun.star.awt.Toolkit", xContext);
            XMessageBoxFactory xMessageBoxFactory = UnoRuntime.queryInterface(XMessageBoxFactory.class, oToolkit);
            Object oWindowPeer = xContext.getServiceManager().createInstanceWithContext("com.sun.star.awt.WindowPeer", xContext);
            XWindowPeer xWindowPeer = UnoRuntime.queryInterface(XWindowPeer.class, oWindowPeer);
            XMessageBox xMessageBox = xMessageBoxFactory.createMessageBox(xWindowPeer, MessageBoxType.WARNINGBOX, MessageBoxButtons.BUTTONS_OK, title, message);
            xComponent = UnoRuntime.queryInterface(XComponent.class, xMessageBox);
            if (xMessageBox != null)
                xMessageBox.execute();
        } catch (com.sun.star.uno.Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            if (xComponent != null)
                xComponent.dispose();
        }
    }

    /**
     * Creates an embedded object bound to the given storage entry.
     * 
     * @param aClassID
     *            - optional; if given, it must match this factory's class ID.
     * @param sClassName
     *            - not used.
     * @param xStorage
     *            - storage holding the object entry; must not be null.
     * @param sEntName
     *            - name of the entry in the storage; must not be null or empty.
     * @param nEntryConnectionMode
     *            - DEFAULT_INIT loads an existing entry, TRUNCATE_INIT creates a new object from the clipboard contents.
     * @param aArgs
     *            - media descriptor properties passed on to the object.
     * @param aObjectArgs
     *            - object properties passed on to the object.
     * @return - the created object, or null if no usable clipboard data was found.
     * @throws com.sun.star.lang.IllegalArgumentException
     *             - if one of the arguments has an illegal value.
     */
    public Object createInstanceUserInit(byte[] aClassID, String sClassName, XStorage xStorage, String sEntName, int nEntryConnectionMode, PropertyValue[] aArgs, PropertyValue[] aObjectArgs) throws com.sun.star.lang.IllegalArgumentException, IOException, com.sun.star.uno.Exception {
        // DEFAULT_INIT never reads the clipboard. TRUNCATE_INIT reads it once.
        ChemDoodleTransferable cdt = null;
        ChemDoodleEmbeddedObject aObject = null;
        // The argument check runs before any mode test, so even an unrecognised mode with a
        // missing storage or entry name throws instead of returning null.
        if (xStorage == null || sEntName == null || sEntName.length() == 0)
            throw new com.sun.star.lang.IllegalArgumentException();
        // In DEFAULT_INIT without a class ID, the entry must already exist in the storage. With a
        // class ID, only the ID is checked.
        if (nEntryConnectionMode == EntryInitModes.DEFAULT_INIT) {
            if (aClassID == null || aClassID.length == 0) {
                if (!xStorage.hasByName(sEntName))
                    throw new com.sun.star.lang.IllegalArgumentException();
            } else {
                // A supplied ID of the wrong length is rejected before the byte loop, so the loop
                // can index both arrays safely with either length.
                if (aClassID.length != classID.length)
                    throw new com.sun.star.lang.IllegalArgumentException();
                for (int i = 0; i < aClassID.length; i++) {
                    if (aClassID[i] != classID[i])
                        throw new com.sun.star.lang.IllegalArgumentException();
                }
            }
        } else if (nEntryConnectionMode == EntryInitModes.TRUNCATE_INIT) {
            // In TRUNCATE_INIT an absent or empty class ID is accepted without checks.
            if (aClassID == null || aClassID.length == 0) {} else {
                if (aClassID.length != classID.length)
                    throw new com.sun.star.lang.IllegalArgumentException();
                for (int i = 0; i < classID.length; i++) {
                    if (aClassID[i] != classID[i])
                        throw new com.sun.star.lang.IllegalArgumentException();
                }
            }
            cdt = readClipboard(xClipboard);
        }
        // Any mode other than these two leaves cdt null and reaches the null return. So does
        // TRUNCATE_INIT with no usable clipboard data.
        if (cdt != null) {
            // Only TRUNCATE_INIT can reach this branch, since DEFAULT_INIT never sets cdt.
            aObject = new ChemDoodleEmbeddedObject(xContext, classID, cdt);
        } else if (cdt == null && nEntryConnectionMode == EntryInitModes.DEFAULT_INIT) {
            aObject = new ChemDoodleEmbeddedObject(xContext, classID);
        } else {
            return null;
        }
        // The shared listener is attached before setPersistentEntry, so any state change raised
        // during that call already reaches it.
        aObject.addStateChangeListener(stateChangeListener);
        // Mode, media descriptor and object arguments are forwarded unchanged; an exception from
        // this call propagates with the listener already attached.
        aObject.setPersistentEntry(xStorage, sEntName, nEntryConnectionMode, aArgs, aObjectArgs);
        return aObject;
    }
}
