/*
 * Handles three commands of a custom dispatch protocol that paste, edit and refresh embedded OLE
 * objects with one fixed class ID in Writer, Draw, Impress and Calc. queryDispatch returns this
 * instance for the three command names, and dispatch routes to doPaste, doEdit or
 * doRefreshRendering, turning any Throwable into an error box. Paste reads a PNG plus ChemDoodle
 * document pair from the system clipboard, puts it back as ChemDoodleTransferable and inserts a
 * new object sized from it, or else falls back to the office's own paste. Edit and refresh find
 * the selected embedded object and run OLE verbs on it. The component context is the only instance
 * state.
 */
package com.selmetix.uno;

import com.sun.star.awt.InvalidateStyle;
import com.sun.star.awt.MessageBoxType;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XMessageBoxFactory;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.UnsupportedFlavorException;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.document.XEmbeddedObjectSupplier;
import com.sun.star.document.XEmbeddedObjectSupplier2;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XDrawView;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapes;
import com.sun.star.embed.EmbedVerbs;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.FeatureStateEvent;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.io.IOException;
import com.sun.star.io.XInputStream;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheetView;
import com.sun.star.text.TextContentAnchorType;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextEmbeddedObjectsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;
import com.sun.star.view.XSelectionSupplier;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ChemDoodle Protocol Handler
 *
 * UNO protocol handler for the "chemdoodle:" protocol, used in LibreOffice
 * Writer, Draw, Impress and Calc.
 *
 * SUPPORTED COMMANDS:
 *
 * chemdoodle:PasteObject
 *   Inserts the ChemDoodle data (PNG + ChemDoodle document) from the system
 *   clipboard into the active document as an embedded OLE object. If only
 *   LibreOffice OLE data is on the clipboard, the LibreOffice paste is used.
 *
 * chemdoodle:EditObject
 *   Activates the selected embedded ChemDoodle object and copies it to the
 *   clipboard, so it can be pasted into ChemDoodle for editing. The edited data
 *   is brought back with the "Paste ChemDoodle Object" command.
 *
 * chemdoodle:RefreshObject
 *   Refreshes the rendering of the selected embedded object.
 */
public final class ChemDoodleProtocolHandler extends WeakBase
        implements XServiceInfo, XDispatchProvider, XDispatch, XInitialization {
    /**
     * The fully qualified class name, so moving or renaming the class changes the implementation
     * name that __getComponentFactory matches and that the registry records.
     */
    private static final String IMPLEMENTATION_NAME = ChemDoodleProtocolHandler.class.getName();
    /**
     * One service name, used by supportsService, getSupportedServiceNames and both static
     * registration helpers.
     */
    private static final String[] SERVICE_NAMES = {
            "com.sun.star.frame.ProtocolHandler"
    };

    /**
     * isChemdoodleProtocol compares this ignoring case, after trimming the URL protocol and
     * dropping one trailing colon, so "chemdoodle:" and "ChemDoodle" both match.
     */
    private static final String PROTOCOL = "chemdoodle";

    /**
     * The three command names are tested ignoring case in queryDispatch, isCommandEnabled and
     * dispatch; a new command must be added in all three places or it will be offered but never
     * run, or run but never offered.
     */
    private static final String CMD_PASTE = "PasteObject";
    private static final String CMD_EDIT = "EditObject";
    private static final String CMD_REFRESH = "RefreshObject";

    /**
     * String form of the class ID, written into the CLSID property of every object this handler
     * inserts; matchesClsidProperty strips braces and upper-cases both sides before comparing.
     */
    private static final String CLSID = "803511E0-AC23-11E1-AFA6-0800200C9A66";
    /**
     * While false, dbg returns at once, so none of the diagnostic boxes in the paste methods are
     * shown.
     */
    private static final boolean DEBUG = false;

    /**
     * Must hold the same hex digits as CLSID in the same order, because isOurClassID compares
     * getClassID results against it with Arrays.equals, which also requires exactly 16 bytes.
     */
    private static final byte[] CLSID_BYTES = new byte[] {
            (byte) 0x80, (byte) 0x35, (byte) 0x11, (byte) 0xE0, // Data1
            (byte) 0xAC, (byte) 0x23, // Data2
            (byte) 0x11, (byte) 0xE1, // Data3
            (byte) 0xAF, (byte) 0xA6, // Data4[0..1]
            (byte) 0x08, (byte) 0x00, (byte) 0x20, (byte) 0x0C, (byte) 0x9A, (byte) 0x66
            // Data4[2..7]
    };

    /**
     * probeClipboard counts any flavor whose base MIME type starts with this prefix as office
     * clipboard data.
     */
    private static final String OOO_BASE = "application/x-openoffice";
    private static final String OOO_GDI = OOO_BASE + "-gdimetafile";
    private static final String OOO_STAROBJ = "star object";
    private static final String OOO_WINDOWS_FORMATNAME = "windows_formatname=";
    /**
     * Searched inside the full MIME string, including parameters, so isPngFlavor can accept a PNG
     * offered under the office base type.
     */
    private static final String OOO_WINDOWS_PNG = "windows_formatname=\"png\"";
    /**
     * These four base types are the only ones pastePreferOleFromClipboard copies; it needs data
     * for at least one of the first two.
     */
    private static final String OLE_EMBED_SOURCE_OLE = OOO_BASE + "-embed-source-ole";
    private static final String OLE_EMBEDDED_OBJ_OLE = OOO_BASE + "-embedded-obj-ole";
    private static final String OLE_OBJECTDESCRIPTOR_OLE = OOO_BASE + "-objectdescriptor-ole";
    private static final String OLE_LINKDESCRIPTOR_OLE = OOO_BASE + "-linkdescriptor-ole";
    /**
     * The three classname patterns stop before the closing quote and are matched ignoring case, so
     * a MIME string only has to contain this prefix.
     */
    private static final String CLS_WRITER = "classname=\"8BC6B165-B1B2-4EDD-aa47-dae2ee689dd6";
    private static final String CLS_CALC = "classname=\"47BBB4CB-CE4C-4E80-a591-42d9ae74950f";
    private static final String CLS_OWN_OBJECT = "classname=\"803511E0-AC23-11E1-afa6-0800200c9a66";
    /**
     * Evaluates to windows_formatname="GDIMetaFile"; probeClipboard tests it together with the
     * bare attribute prefix.
     */
    private static final String OOO_GDI_NAME =
            OOO_WINDOWS_FORMATNAME + "\"GDIMetaFile" + "\"";

    /**
     * Every service this class uses is created through this context's service manager at the
     * moment it is needed; none is cached between calls.
     */
    private final XComponentContext xContext;

    /**
     * Called by the factory made in __getComponentFactory, which passes in the component context.
     */
    public ChemDoodleProtocolHandler(final XComponentContext context) {
        this.xContext = context;
    }

    /**
     * Returns a factory only for an exact, case-sensitive match of the implementation name; null
     * for any other name lets the loader look elsewhere.
     */
    public static XSingleComponentFactory __getComponentFactory(final String sImplName) {
        if (sImplName.equals(IMPLEMENTATION_NAME)) {
            return Factory.createComponentFactory(ChemDoodleProtocolHandler.class, SERVICE_NAMES);
        }
        return null;
    }

    /**
     * Records the implementation and service names under the given key and returns Factory's
     * result unchanged.
     */
    public static boolean __writeRegistryServiceInfo(final XRegistryKey xRegKey) {
        return Factory.writeRegistryServiceInfo(IMPLEMENTATION_NAME, SERVICE_NAMES, xRegKey);
    }

    @Override
    public String getImplementationName() {
        return IMPLEMENTATION_NAME;
    }

    /**
     * Exact, case-sensitive comparison against the single entry of SERVICE_NAMES.
     */
    @Override
    public boolean supportsService(String sService) {
        for (String s : SERVICE_NAMES) {
            if (s.equals(sService)) return true;
        }
        return false;
    }

    @Override
    public String[] getSupportedServiceNames() {
        return SERVICE_NAMES;
    }

    /**
     * Arguments are ignored; the handler keeps no frame of its own, so every command looks up the
     * desktop's current frame when it runs.
     */
    @Override
	public void initialize(final Object[] objects) throws com.sun.star.uno.Exception {
	}

    /**
     * Returns this for any of the three known commands and null otherwise, so the framework keeps
     * searching other handlers; target frame name and search flags are not used. Example: protocol
     * "chemdoodle:" with path "/EditObject" gives this, path "Other" gives null.
     */
    @Override
	public XDispatch queryDispatch(final URL aURL, final String sTargetFrameName,
					final int nSearchFlags) {
        if (aURL == null || aURL.Protocol == null) {
                return null;
        }

        if (isChemdoodleProtocol(aURL)) {
            final String cmd = normalizeCommand(aURL.Path);
                if (CMD_PASTE.equalsIgnoreCase(cmd) || CMD_EDIT.equalsIgnoreCase(cmd) ||
                        CMD_REFRESH.equalsIgnoreCase(cmd)) {
                    return this;
                }
        }
        return null;
    }

    @Override
    public XDispatch[] queryDispatches(final DispatchDescriptor[] seqDescriptors) {
        if (seqDescriptors == null) return new XDispatch[0];
        XDispatch[] result = new XDispatch[seqDescriptors.length];
        for (int i = 0; i < seqDescriptors.length; i++) {
            result[i] = queryDispatch(seqDescriptors[i].FeatureURL, seqDescriptors[i].FrameName,
                                        seqDescriptors[i].SearchFlags);
        }
        return result;
    }

    /**
     * An unknown command does nothing. Any Throwable from a command, checked or not, ends up in
     * one error box; a null exception message shows as "Error: null".
     */
    @Override
    public void dispatch(final URL aURL, final PropertyValue[] args) {
        try {
                        if (!isChemdoodleProtocol(aURL)) return;
                        final String cmd = normalizeCommand(aURL.Path);

            if (CMD_PASTE.equalsIgnoreCase(cmd)) {
                doPaste();
            } else if (CMD_EDIT.equalsIgnoreCase(cmd)) {
				doEdit();
			} else if (CMD_REFRESH.equalsIgnoreCase(cmd)) {
                doRefreshRendering();
            }
        } catch (Throwable t) {
            showMessage("ChemDoodle", "Error: " + t.getMessage(), MessageBoxType.ERRORBOX);
        }
    }

    /**
     * Sends exactly one event at once and keeps no reference to the listener, so the enabled state
     * is never updated later and removeStatusListener has nothing to undo.
     */
    @Override
    public void addStatusListener(XStatusListener xListener, URL aURL) {
        if (xListener == null || aURL == null) return;
        FeatureStateEvent ev = new FeatureStateEvent();
        ev.Source = this;
        ev.FeatureURL = aURL;
        ev.Requery = false;
        ev.IsEnabled = isCommandEnabled(aURL);
        // No checked or toggle state is reported, only the enabled flag.
        ev.State = null;
        try {
            // A failing listener must not break registration, so its errors are dropped.
            xListener.statusChanged(ev);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void removeStatusListener(XStatusListener xListener, URL aURL) {
    }

    /**
     * Depends only on the URL, not on clipboard contents or selection, so each known command is
     * reported enabled whenever asked.
     */
    private boolean isCommandEnabled(final URL aURL) {
        if (aURL == null || aURL.Protocol == null) return false;
        if (!isChemdoodleProtocol(aURL)) return false;
        final String cmd = normalizeCommand(aURL.Path);
        return CMD_PASTE.equalsIgnoreCase(cmd) || CMD_EDIT.equalsIgnoreCase(cmd) ||
				CMD_REFRESH.equalsIgnoreCase(cmd);
    }

	/**
	 * Class ID lookup that tries Supplier2 and then Supplier, without the direct-object or
	 * property fallbacks of getEmbeddedXObject. Errors from Supplier2 fall through to Supplier,
	 * but an error from getEmbeddedObject reaches the caller; with neither interface present the
	 * result is null.
	 */
	private XEmbeddedObject getEmbeddedXO(Object wrapped) {
		XEmbeddedObjectSupplier2 s2 =
				UnoRuntime.queryInterface(XEmbeddedObjectSupplier2.class, wrapped);
		if (s2 != null) {
			try {
				XEmbeddedObject xo = s2.getExtendedControlOverEmbeddedObject();
				if (xo != null)
					return xo;
			} catch (Throwable ignore) {
			}
		}
		XEmbeddedObjectSupplier s1 =
				UnoRuntime.queryInterface(XEmbeddedObjectSupplier.class, wrapped);
		return s1 != null ?
				UnoRuntime.queryInterface(XEmbeddedObject.class, s1.getEmbeddedObject()) : null;
	}

	/**
	 * This lookup is used by refresh and by edit's activation, where an OLE2Shape in Draw, Impress
	 * or Calc offers only the EmbeddedObject property. It tries four routes, stops at the first one
	 * that returns an object, and returns null when all of them fail.
	 */
	private XEmbeddedObject getEmbeddedXObject(Object wrapped) {
		if (wrapped == null)
			return null;
		// Fast-path: selection object is already an embedded object.
		XEmbeddedObject directObj =
				UnoRuntime.queryInterface(XEmbeddedObject.class, wrapped);
		if (directObj != null)
			return directObj;
		// Try Supplier2 first (exposes "extended control"), then Supplier.
		XEmbeddedObjectSupplier2 s2 =
				UnoRuntime.queryInterface(XEmbeddedObjectSupplier2.class, wrapped);
		if (s2 != null) {
			try {
				XEmbeddedObject xo = s2.getExtendedControlOverEmbeddedObject();
				if (xo != null)
					return xo;
			} catch (Throwable ignore) {
			}
		}
		XEmbeddedObjectSupplier s1 =
				UnoRuntime.queryInterface(XEmbeddedObjectSupplier.class, wrapped);
		// Once Supplier is present its answer is returned even when null, so the property route
		// below is only tried for objects with neither supplier interface.
		if (s1 != null)
			return UnoRuntime.queryInterface(XEmbeddedObject.class, s1.getEmbeddedObject());
		// Last-resort: "EmbeddedObject" property
		XPropertySet xProps = UnoRuntime.queryInterface(XPropertySet.class, wrapped);
		if (xProps != null) {
			try {
				Object val = xProps.getPropertyValue("EmbeddedObject");
				if (val == null)
					return null;
				return UnoRuntime.queryInterface(XEmbeddedObject.class, val);
			} catch (UnknownPropertyException e) {
				// the object has no such property
				return null;
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Trims, removes one pair of enclosing braces when both are present and something lies between
	 * them, and upper-cases with the root locale so the result does not depend on the default
	 * locale. Example: " {803511e0-ac23-11e1-afa6-0800200c9a66} " becomes
	 * "803511E0-AC23-11E1-AFA6-0800200C9A66"; null becomes ""; "{}" stays "{}".
	 */
	private static String normalizeClsidString(String s) {
		if (s == null)
			return "";
		String t = s.trim();
		if (t.startsWith("{") && t.endsWith("}") && t.length() > 2)
			t = t.substring(1, t.length() - 1);
		return t.toUpperCase(Locale.ROOT);
    }

	/**
	 * Byte order and length both matter; a 15- or 17-byte array never matches.
	 */
	private static boolean isOurClassID(byte[] id) {
		if (id == null)
			return false;
		return Arrays.equals(id, CLSID_BYTES);
    }

	/**
	 * A String is compared in normalized form and a byte array byte by byte; only other types go
	 * through toString, so a mismatched byte array never gets a second chance as text.
	 */
	private static boolean matchesClsidProperty(Object val) {
		if (val == null)
			return false;
		if (val instanceof String) {
			return normalizeClsidString((String) val).equals(normalizeClsidString(CLSID));
		}
		if (val instanceof byte[]) {
			return isOurClassID((byte[]) val);
		}
		// Fallback: compare any other type via string form
		String s = val.toString();
		return normalizeClsidString(s).equals(normalizeClsidString(CLSID));
	}

    /**
     * Example: protocol " chemdoodle: " trims to "chemdoodle:", loses the colon and matches.
     */
    private boolean isChemdoodleProtocol(final URL url) {
        if (url == null || url.Protocol == null) return false;
        String p = url.Protocol.trim();
    if (p.endsWith(":")) p = p.substring(0, p.length() - 1);
    return PROTOCOL.equalsIgnoreCase(p);
    }

    /**
     * Only one leading slash is removed and case is kept, since callers compare ignoring case.
     * Example: "/PasteObject" gives "PasteObject", while "//PasteObject" gives "/PasteObject",
     * which matches no command.
     */
    private String normalizeCommand(final String path) {
        if (path == null) return "";
        String cmd = path.trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        return cmd;
    }

	/**
	 * Resolves frame, controller, selection and model, then takes a Writer path or a Draw, Impress
	 * and Calc path. Each path first tries the selection as a whole and then each element of an
	 * indexed selection, returning on the first object that activates. When nothing activates, or
	 * a match fails inside activation, control reaches the closing hint.
	 */
	private void doEdit() throws com.sun.star.uno.Exception {
		XFrame frame = getCurrentFrame();
		if (frame == null) {
			showMessage("ChemDoodle", "No active frame.", MessageBoxType.ERRORBOX);
			return;
		}

		// Controller -> Model
		XController controller = frame.getController();
		// Falls back to the frame itself when it has no controller, in case the frame object also
		// provides XController.
		if (controller == null) {
			controller = UnoRuntime.queryInterface(XController.class, frame);
		}
		if (controller == null) {
			showMessage("ChemDoodle", "No active controller.", MessageBoxType.ERRORBOX);
			return;
		}

		XSelectionSupplier selSup =
				UnoRuntime.queryInterface(XSelectionSupplier.class, controller);
		// The selection may be null; the Writer search can still match an object at the view
		// cursor, while tryActivateEmbedded simply returns false.
		Object selection = (selSup != null) ? selSup.getSelection() : null;

		XModel model = controller.getModel();
		if (model == null) {
			showMessage("ChemDoodle", "No active document.", MessageBoxType.ERRORBOX);
			return;
		}

        XServiceInfo siDoc = UnoRuntime.queryInterface(XServiceInfo.class, model);
		// Writer is checked first; every other model, including ones that are not drawing or
		// spreadsheet documents, goes to the else branch.
		if (siDoc != null && siDoc.supportsService("com.sun.star.text.TextDocument")) {
            if (tryActivateWriterEmbedded(model, selection)) return;
			XIndexAccess xIndex = UnoRuntime.queryInterface(XIndexAccess.class, selection);
			if (xIndex != null) {
				int n = xIndex.getCount();
				for (int i = 0; i < n; i++) {
					Object elem = xIndex.getByIndex(i);
					if (tryActivateWriterEmbedded(model, elem))
						return;
				}
			}
		} else {
            if (tryActivateEmbedded(selection, model)) return;
			XIndexAccess xIndex = UnoRuntime.queryInterface(XIndexAccess.class, selection);
			if (xIndex != null) {
				int n = xIndex.getCount();
				for (int i = 0; i < n; i++) {
					Object elem = xIndex.getByIndex(i);
                    if (tryActivateEmbedded(elem, model)) return;
				}
			}
			// Reached only in Draw, Impress and Calc documents, when no selected object matched
			// the class above. The dispatch names whatever object is selected, without checking
			// its class, so the message that follows only says it may be ChemDoodle data.
			if (siDoc != null && (siDoc.supportsService("com.sun.star.presentation.PresentationDocument")
					|| siDoc.supportsService(
							"com.sun.star.drawing.DrawingDocument") ||
							siDoc.supportsService("com.sun.star.sheet.SpreadsheetDocument")) &&
					executeActivateObject(frame)) {
                // Shown whenever executeActivateObject returns true, which only means the activate
                // dispatch did not throw.
                showMessage("ChemDoodle", "The selected embedded object has been activated. If it is a ChemDoodle " +
                        "object, its data is now on the clipboard.\nOpen ChemDoodle and Paste to edit.\nAfter editing, " +
                        "copy in ChemDoodle and use 'Paste ChemDoodle Object' to update it.",
                    MessageBoxType.INFOBOX);
				return;
			}
		}
		// Also reached after a Writer scan error, so the user may see the error box followed by
		// this hint.
		showMessage("ChemDoodle",
			"Select a ChemDoodle embedded object to edit.",
			MessageBoxType.INFOBOX);
	}

	/**
	 * Runs the office Copy command on the desktop's current frame, not on the given model. All
	 * errors are dropped, so callers cannot tell whether anything was copied.
	 */
	private void dispatchCopy(XModel model) {
		try {
			XFrame frame = getCurrentFrame();
			if (frame == null)
				return;
			Object o = xContext.getServiceManager()
					.createInstanceWithContext("com.sun.star.frame.DispatchHelper", xContext);
			XDispatchHelper helper =
					UnoRuntime.queryInterface(XDispatchHelper.class, o);
			XDispatchProvider prov =
					UnoRuntime.queryInterface(XDispatchProvider.class, frame);
			if (helper != null && prov != null) {
				helper.executeDispatch(prov, ".uno:Copy", "", 0, new PropertyValue[0]);
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Returns true only after the primary verb succeeded and the message was shown. Any error from the
	 * verb returns false without a message.
	 */
	private boolean activateAndPrepareClipboard(Object anySelected, XModel model) {
		XEmbeddedObject xObj = getEmbeddedXObject(anySelected);
		if (xObj != null) {
			try {
				// The copy is dispatched only after the verb returns; if doVerb throws, neither
				// the copy nor the message happens. dispatchCopy hides its own failures, so the
				// message appears even when the copy failed.
				xObj.doVerb(EmbedVerbs.MS_OLEVERB_PRIMARY);
				dispatchCopy(model); // Copy the selected object
				showMessage("ChemDoodle",
						"ChemDoodle data is now on the clipboard.\n" +
								"Open ChemDoodle and Paste to edit.\n" +
								"After editing, copy in ChemDoodle and use 'Paste ChemDoodle Object' to update.",
						MessageBoxType.INFOBOX);
				return true;
			} catch (Throwable ignore) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Invalidates the frame's container window, children included, with UPDATE so the repaint is
	 * not deferred; any error is ignored.
	 */
	private void forceViewRepaint(XFrame frame) {
		if (frame == null)
			return;
		try {
			XWindowPeer peer =
					UnoRuntime.queryInterface(XWindowPeer.class, frame.getContainerWindow());
			if (peer != null) {
				short flags = InvalidateStyle.CHILDREN | InvalidateStyle.UPDATE;
				peer.invalidate(flags);
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Reports true as soon as an embedded object is found, whatever the later steps do. Each step
	 * has its own catch so a failing verb still lets update, the Calc nudge and the repaint run;
	 * order is in-place activation, UI activation, update, nudge, repaint.
	 */
	private boolean refreshEmbeddedObject(Object candidate, XFrame frame) {
		if (candidate == null)
			return false;
		XEmbeddedObject xObj = getEmbeddedXObject(candidate);
		if (xObj == null)
			return false;

		// Activate the object so it redraws its representation
		try {
			xObj.doVerb(EmbedVerbs.MS_OLEVERB_IPACTIVATE);
		} catch (Throwable ignore) {
		}
		try {
			xObj.doVerb(EmbedVerbs.MS_OLEVERB_UIACTIVATE);
		} catch (Throwable ignore) {
		}
		// Explicit update request
		try {
			xObj.update();
		} catch (Throwable ignore) {
		}

		// Calc: nudge the draw shape to trigger repaint
		try {
			// The Calc check is based on the frame's current model; a null frame or controller
			// just ends this step through the catch.
			XController xc = frame.getController();
			XModel xm = (xc != null) ? xc.getModel() : null;
			XServiceInfo xsi = UnoRuntime.queryInterface(XServiceInfo.class, xm);
			if (xsi != null && xsi.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
				XShape xShape = UnoRuntime.queryInterface(XShape.class, candidate);
				if (xShape != null) {
					// Moves the shape one hundredth of a millimetre right and back, reusing the
					// same Point. Example: X 1000 becomes 1001, then 1000 again, so the position
					// ends unchanged while two position changes are made.
					Point p = xShape.getPosition();
					p.X += 1;
					xShape.setPosition(p);
					p.X -= 1;
					xShape.setPosition(p);
				}
			}
		} catch (Throwable ignore) {
		}

		// Finally, force a view repaint
		forceViewRepaint(frame);
		return true;
	}

	/**
	 * A whole selection that refreshes returns silently, while a match found among the elements of
	 * an indexed selection shows a confirmation; unlike doEdit there is no fallback when the frame
	 * has no controller.
	 */
	private void doRefreshRendering() throws com.sun.star.uno.Exception {
		XFrame frame = getCurrentFrame();
		if (frame == null) {
			showMessage("ChemDoodle", "No active frame.", MessageBoxType.ERRORBOX);
			return;
		}
		XController controller = frame.getController();
		if (controller == null) {
			showMessage("ChemDoodle", "No active controller.", MessageBoxType.ERRORBOX);
			return;
		}

		XSelectionSupplier selSup =
				UnoRuntime.queryInterface(XSelectionSupplier.class, controller);
		Object selection = (selSup != null) ? selSup.getSelection() : null;

		// Refresh needs an explicit selection; there is no view cursor fallback as in the Writer
		// edit path.
		if (selection == null) {
			showMessage("ChemDoodle",
					"Select a ChemDoodle embedded object to refresh.",
					MessageBoxType.INFOBOX);
			return;
		}

		if (refreshEmbeddedObject(selection, frame)) {
			return;
		}

		// Try an IndexAccess case (multiple selected)
		XIndexAccess xIndex = UnoRuntime.queryInterface(XIndexAccess.class, selection);
		if (xIndex != null) {
			int n = xIndex.getCount();
			for (int i = 0; i < n; i++) {
				Object elem = xIndex.getByIndex(i);
				if (refreshEmbeddedObject(elem, frame)) {
					showMessage("ChemDoodle", "Object rendering refreshed", MessageBoxType.INFOBOX);
					return;
				}
			}
		}

		showMessage("ChemDoodle", "No embedded object found in the selection.", MessageBoxType.INFOBOX);
	}

	/**
	 * Tries, in order: the selection's embedded class ID, its CLSID property, the same two checks
	 * on the selection as text content, then every embedded object in the document matched by
	 * equality with the selection or by anchor position next to the selection or view cursor. The
	 * first match decides the result through activateAndPrepareClipboard, so a match that fails to
	 * activate returns false without trying later objects. UNO exceptions during the scan become
	 * an error box with the stack trace, then false.
	 */
	private boolean tryActivateWriterEmbedded(XModel model, Object selection) {
		try {
			XTextDocument xTextDoc = UnoRuntime.queryInterface(XTextDocument.class, model);
			if (xTextDoc == null)
				return false;

			if (selection != null) {
				XEmbeddedObject xSel = getEmbeddedXO(selection);
				if (xSel != null) {
					try {
						if (isOurClassID(xSel.getClassID())) {
							return activateAndPrepareClipboard(selection, model);
						}
					} catch (Throwable ignore) {
					}
				}

				XPropertySet selProps =
						UnoRuntime.queryInterface(XPropertySet.class, selection);
				if (selProps != null) {
					try {
						Object v = selProps.getPropertyValue("CLSID");
						if (matchesClsidProperty(v)) {
							return activateAndPrepareClipboard(selection, model);
						}
					} catch (Throwable ignore) {
					}
				}
			}

			XTextContent textContent =
					UnoRuntime.queryInterface(XTextContent.class, selection);
			if (textContent != null) {
				XEmbeddedObject xTc = getEmbeddedXO(textContent);
				if (xTc != null) {
					try {
						if (isOurClassID(xTc.getClassID())) {
							return activateAndPrepareClipboard(textContent, model);
						}
					} catch (Throwable ignore) {
					}
				}
				XPropertySet propsTc =
						UnoRuntime.queryInterface(XPropertySet.class, textContent);
				if (propsTc != null) {
					try {
						Object v = propsTc.getPropertyValue("CLSID");
						if (matchesClsidProperty(v)) {
							return activateAndPrepareClipboard(textContent, model);
						}
					} catch (Throwable ignore) {
					}
				}
			}

			XTextEmbeddedObjectsSupplier allEmbSupplier =
					UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, xTextDoc);
			if (allEmbSupplier == null)
				return false;

			// getByName below can throw for a name that disappeared meanwhile; that ends the scan
			// in the outer catch.
			XNameAccess embObjects = allEmbSupplier.getEmbeddedObjects();
			String[] names = embObjects.getElementNames();

			// Optional cursor check for inline objects (Writer)
			XTextRange selRange = UnoRuntime.queryInterface(XTextRange.class, selection);
			// When the selection is not a text range, for example a selected object frame, the
			// view cursor stands in for it so an at-character object beside the cursor can still
			// be found.
			if (selRange == null) {
				XController controller = model.getCurrentController();
				if (controller != null) {
					XTextViewCursorSupplier cursorSupplier =
							UnoRuntime.queryInterface(XTextViewCursorSupplier.class, controller);
					if (cursorSupplier != null && cursorSupplier.getViewCursor() != null) {
						selRange = cursorSupplier.getViewCursor();
					}
				}
			}

			for (String name : names) {
				Object obj = embObjects.getByName(name);

				// Filter by CLSID early (Supplier2 -> Supplier)
				XEmbeddedObject xObj = getEmbeddedXO(obj);
				// An object exposing an embedded object must match by byte ID and one exposing
				// only properties must match by CLSID property; an object with neither interface
				// is not filtered out and goes on to the position checks.
				if (xObj != null) {
					try {
						if (!isOurClassID(xObj.getClassID()))
							continue;
					} catch (Throwable e) {
						continue;
					}
				} else {
					XPropertySet props =
							UnoRuntime.queryInterface(XPropertySet.class, obj);
					if (props != null) {
						try {
							Object v = props.getPropertyValue("CLSID");
							if (!matchesClsidProperty(v))
								continue;
						} catch (Throwable ignore) {
							continue;
						}
					}
				}
				// Direct equality with the selection
				if (obj.equals(selection)) {
					return activateAndPrepareClipboard(obj, model);
				}

				// Inline (at-character) check when we have an inline selection
				XTextContent tc = UnoRuntime.queryInterface(XTextContent.class, obj);
				// Matches when the anchor lies in the same XText as the selection and either their
				// starts or their ends coincide. Example: a cursor placed directly before an
				// as-character object has the same start as its anchor, so compareRegionStarts
				// returns 0. Ranges that cannot be compared are skipped for that object only.
				if (tc != null && selRange != null) {
					XTextRange anchor = tc.getAnchor();
					if (anchor != null) {
						XText text = anchor.getText();
						XText selText = selRange.getText();
						if (text != null && text.equals(selText)) {
							XTextRangeCompare compare =
									UnoRuntime.queryInterface(XTextRangeCompare.class, text);
							if (compare != null) {
								try {
									int cmp = compare.compareRegionStarts(selRange, anchor);
									if (cmp == 0 || compare.compareRegionEnds(selRange,
											anchor) == 0) {
										return activateAndPrepareClipboard(obj, model);
									}
								} catch (com.sun.star.lang.IllegalArgumentException ignore) {
								}
							}
						}
					}
				}
			}
		} catch (com.sun.star.uno.Exception e) {
			// The stack trace is rendered into text so it can be shown in the message box.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();

			StringBuilder msg = new StringBuilder();
			msg.append("An error occurred while accessing embedded ChemDoodle objects:\n")
					.append(e.toString())
					.append("\n\n")
					.append("Details:\n")
					.append(sw.toString());

			showMessage("ChemDoodle - Error", msg.toString(), MessageBoxType.ERRORBOX);
		}
		return false;
	}

    /**
     * The CLSID property check comes first; a mismatch or read error there falls through to the
     * byte class ID, and a mismatch on the byte class ID returns false. A null model is rejected
     * even though only activation uses it.
     */
    private boolean tryActivateEmbedded(final Object candidate, final XModel model) {
        if (candidate == null || model == null) return false;

        // Quick filter by CLSID if the object exposes it
        XPropertySet props = UnoRuntime.queryInterface(XPropertySet.class, candidate);
            if (props != null) {
            try {
                        Object v = props.getPropertyValue("CLSID");
                                if (matchesClsidProperty(v)) {
                        return activateAndPrepareClipboard(candidate, model);
                    }
            } catch (Throwable ignore) {
                            }
        }

        // Check via XEmbeddedObject classID
        final XEmbeddedObject xObj = getEmbeddedXO(candidate);
            if (xObj != null) {
            try {
                        if (!isOurClassID(xObj.getClassID())) return false;
                                return activateAndPrepareClipboard(candidate, model);
                    } catch (Throwable ignore) {
                            return false;
                        }
        }
        return false;
    }

    /**
     * Puts the payload on the system clipboard, creates a text embedded object with the class ID,
     * anchors it as a character at the view cursor start or at the end of the body text, inserts
     * it and finally sets its size. A model that is not a text document raises an
     * IllegalArgumentException, which dispatch shows as an error box.
     */
    private void pasteIntoWriter(final ChemDoodleTransferable cdt, final XModel model)
            throws com.sun.star.uno.Exception {
        final XTextDocument xTextDoc =
            UnoRuntime.queryInterface(XTextDocument.class, model);
        if (xTextDoc == null) {
                        throw new com.sun.star.lang.IllegalArgumentException("Not a Writer document.");
        }

        final Object oClipboard = xContext.getServiceManager()
                .createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard",
                                            xContext);
        final XClipboard xClipboard =
            UnoRuntime.queryInterface(XClipboard.class, oClipboard);

        // The clipboard is set before the object is created, and this method does not restore the
        // earlier contents.
        xClipboard.setContents(cdt, new ClipboardOwner());

        final XTextViewCursorSupplier viewSup =
            UnoRuntime.queryInterface(XTextViewCursorSupplier.class,
            model.getCurrentController());
        final XTextViewCursor viewCursor = (viewSup != null) ? viewSup.getViewCursor() : null;

        final XText xText = xTextDoc.getText();
        // Without a view cursor the object goes to the end of the body text. insertTextContent is
        // called with absorb false, so selected text is kept.
        final XTextRange anchor = (viewCursor != null)
                ? UnoRuntime.queryInterface(XTextRange.class, viewCursor.getStart())
                : xText.getEnd();

                    final XMultiServiceFactory xMSFDoc =
                UnoRuntime.queryInterface(XMultiServiceFactory.class, xTextDoc);
        final Object o = xMSFDoc.createInstance("com.sun.star.text.TextEmbeddedObject");
        final XPropertySet xProps = UnoRuntime.queryInterface(XPropertySet.class, o);
        xProps.setPropertyValue("CLSID", CLSID);
        // Character anchoring makes the object move with the surrounding text.
        xProps.setPropertyValue("AnchorType", TextContentAnchorType.AS_CHARACTER);

        final XTextContent xContent = UnoRuntime.queryInterface(XTextContent.class, o);
        xText.insertTextContent(anchor, xContent, false);
        // Only produces debug output; failures here never stop the paste.
        try {
			XEmbeddedObject xObj = getEmbeddedXO(o);
			if (xObj != null) {
                final byte[] cid = xObj.getClassID();
                                if (!isOurClassID(cid)) {
                    dbg("Writer: inserted object but classID is " + fmtGuid(cid) +
                            " (expected " + fmtGuid(CLSID_BYTES) + ")");
				} else {
                    dbg("Writer: ChemDoodle object created (TRUNCATE_INIT) with classID " +
                                    fmtGuid(cid));
                }
			} else {
                dbg("Writer: getEmbeddedObject() still null immediately post-insert " +
                                "(will be available shortly)");
			}
        } catch (Throwable t) {
			dbg("Writer: getEmbeddedObject() threw " + t.toString());
        }
        // Size is applied after insertion, and a failure to set it is ignored, leaving the object
        // at its default size.
        final Size sz = sizeFromChemDoodle(cdt);
        try {
            xProps.setPropertyValue("Width", sz.Width);
            xProps.setPropertyValue("Height", sz.Height);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Puts the payload on the system clipboard, then creates an OLE2Shape with the class ID on the
     * page shown in the view, or on the first page without a draw view. Size and position are set
     * before the shape is added; the position 1000, 1000 is in hundredths of a millimetre.
     */
    private void pasteIntoDrawImpress(final ChemDoodleTransferable cdt, final XModel model)
            throws com.sun.star.uno.Exception {
        final XDrawPagesSupplier xDPS =
            UnoRuntime.queryInterface(XDrawPagesSupplier.class, model);
        if (xDPS == null) {
                        throw new com.sun.star.lang.IllegalArgumentException("Not a Draw/Impress document.");
        }

        final Object oClipboard = xContext.getServiceManager()
                .createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard",
                                            xContext);
        final XClipboard xClipboard =
            UnoRuntime.queryInterface(XClipboard.class, oClipboard);

        xClipboard.setContents(cdt, new ClipboardOwner());

        final XDrawPages pages = xDPS.getDrawPages();
        final XController ctrl = model.getCurrentController();
        final XDrawView xDrawView = UnoRuntime.queryInterface(XDrawView.class, ctrl);
        // Without a draw view this takes page 0; getByIndex throws when there are no pages, ending
        // the paste in dispatch's error box.
        final XDrawPage page = (xDrawView != null)
                ? xDrawView.getCurrentPage()
                : UnoRuntime.queryInterface(XDrawPage.class, pages.getByIndex(0));

                    final XMultiServiceFactory xMSF =
                UnoRuntime.queryInterface(XMultiServiceFactory.class, model);
        final Object shape = xMSF.createInstance("com.sun.star.drawing.OLE2Shape");
        final XShape xShape = UnoRuntime.queryInterface(XShape.class, shape);

        final XPropertySet xProps = UnoRuntime.queryInterface(XPropertySet.class, shape);
        xProps.setPropertyValue("CLSID", CLSID);

        final Size sz = sizeFromChemDoodle(cdt);
        xShape.setSize(sz);
        xShape.setPosition(new Point(1000, 1000)); // 10mm

                    final XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, page);
        xShapes.add(xShape);
        try {
			XEmbeddedObject xObj = getEmbeddedXO(shape);
			if (xObj != null) {
                final byte[] cid = xObj.getClassID();
                                if (!isOurClassID(cid)) {
                    dbg("Draw/Impress: inserted object classID " + fmtGuid(cid) +
                            " (expected " + fmtGuid(CLSID_BYTES) + ")");
				} else {
                    dbg("Draw/Impress: ChemDoodle object created with classID " + fmtGuid(cid));
                }
			}
        } catch (Throwable t) {
			dbg("Draw/Impress: getEmbeddedObject() threw " + t.toString());
        }
    }

    /**
     * Same sequence as the Draw path, except that at least one draw page must exist and the target
     * is the draw page of the sheet shown in the view.
     */
    private void pasteIntoCalc(final ChemDoodleTransferable cdt, final XModel model)
                    throws com.sun.star.uno.Exception {
        final XSpreadsheetDocument xSD =
            UnoRuntime.queryInterface(XSpreadsheetDocument.class, model);
        if (xSD == null) {
                        throw new com.sun.star.lang.IllegalArgumentException("Not a Calc document.");
        }

        // Put payload on system clipboard
        final Object oClipboard = xContext.getServiceManager()
                .createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard",
                        xContext);
        final XClipboard xClipboard =
                UnoRuntime.queryInterface(XClipboard.class, oClipboard);

        xClipboard.setContents(cdt, new ClipboardOwner());

                    XDrawPagesSupplier xDPS =
                UnoRuntime.queryInterface(XDrawPagesSupplier.class, model);
        XDrawPages pages = (xDPS != null) ? xDPS.getDrawPages() : null;
        if (pages == null || pages.getCount() == 0) {
                        throw new com.sun.star.lang.IllegalArgumentException(
                                        "Calc drawing pages not available.");
        }
        final XSpreadsheetView xView = UnoRuntime.queryInterface(
                XSpreadsheetView.class, model.getCurrentController());
        // The page of the sheet being viewed is used when there is a view, and otherwise the first
        // page.
        final XDrawPage page = (xView != null)
                ? UnoRuntime.queryInterface(XDrawPageSupplier.class,
                        xView.getActiveSheet()).getDrawPage()
                : UnoRuntime.queryInterface(XDrawPage.class, pages.getByIndex(0));

                    XMultiServiceFactory xMSF =
                UnoRuntime.queryInterface(XMultiServiceFactory.class,
                model);
        final Object shape = xMSF.createInstance("com.sun.star.drawing.OLE2Shape");
        XShape xShape = UnoRuntime.queryInterface(XShape.class, shape);
        final XPropertySet xProps = UnoRuntime.queryInterface(XPropertySet.class,
                shape);
        xProps.setPropertyValue("CLSID", CLSID);

        final Size sz = sizeFromChemDoodle(cdt);
        xShape.setSize(sz);
        xShape.setPosition(new Point(1000, 1000)); // 10mm

                    XShapes xShapes =
                UnoRuntime.queryInterface(XShapes.class, page);
        xShapes.add(xShape);
        try {
			XEmbeddedObject xObj = getEmbeddedXO(shape);
			if (xObj != null) {
                byte[] cid = xObj.getClassID();
                if (!isOurClassID(cid)) {
                    dbg("Calc: inserted object classID " + fmtGuid(cid) + " (expected " +
                            fmtGuid(CLSID_BYTES) + ")");
                } else {
                                    dbg("Calc: ChemDoodle object created with classID " + fmtGuid(cid));
                }
			}
        } catch (Throwable t) {
                dbg("Calc: getEmbeddedObject() threw " + t.toString());
        }
    }

	/**
	 * Uses the stored OLE size in hundredths of a millimetre when the payload is in OLE mode and
	 * has one; otherwise it converts the image size from points with the scale factor applied.
	 * Both paths clamp each side to at least 1, so a zero size never reaches the shape.
	 */
	private Size sizeFromChemDoodle(final ChemDoodleTransferable cdt) {
		// The OLE size metadata (1/100th mm) gives the proper size
		// of the OLE shape. Without it, the image size is converted
		// from points to 1/100th mm.

		// Metadata has size in 1/100th mm, use it:
		if (cdt != null && cdt.isOleMode() && cdt.hasOleSize100thMm()) {
			Dimension d = cdt.getOleSize100thMm();
			Size sz = new Size();
			sz.Width = Math.max(1, d.width);
			sz.Height = Math.max(1, d.height);
			return sz;
		}

		// Default, as OLE size metadata was not found:
		double factor = cdt.getScaleFactor() * 35.27777777777777777778;
		Dimension d = cdt.getDimension();
		int w = Math.max(1, (int) Math.round(d.getWidth() * factor));
		int h = Math.max(1, (int) Math.round(d.getHeight() * factor));
		Size sz = new Size();
		sz.Width = w;
		sz.Height = h;
		return sz;
	}

    /**
     * Creates the Desktop service on every call and returns its current frame, which can be null;
     * an invalid context raises the UNO exception instead.
     */
    private XFrame getCurrentFrame() throws com.sun.star.uno.Exception {
        final Object desktop = xContext.getServiceManager()
                .createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
                final XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class,
                desktop);
        return (xDesktop != null) ? xDesktop.getCurrentFrame() : null;
    }

	/**
	 * Fixed snapshot of one clipboard scan; a flavor is null when its flag is false, and xfer
	 * keeps the exact transferable that was inspected so later reads and the restore in
	 * pastePreferOleFromClipboard use the same contents.
	 */
	private static final class ClipProbe {
		final boolean hasPNG;
		final boolean hasICL;
		final boolean hasLOOle;
		final DataFlavor pngFlv;
		final DataFlavor iclFlv;
		final XTransferable xfer;

		ClipProbe(boolean p, boolean i, boolean o, DataFlavor pf, DataFlavor ifl,
				XTransferable x) {
			hasPNG = p;
			hasICL = i;
			hasLOOle = o;
			pngFlv = pf;
			iclFlv = ifl;
			xfer = x;
		}
	}

	/**
	 * Scans every offered flavor once; if several PNG or ICL flavors exist the last one listed
	 * wins, and a flavor accepted as PNG is not also tested as ICL. A missing clipboard service, a
	 * failing getContents or empty contents give an all-false probe with a null transferable.
	 */
	private ClipProbe probeClipboard() throws com.sun.star.uno.Exception {
		Object oClipboard = xContext
				.getServiceManager()
				.createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard",
						xContext);
		XClipboard xClipboard = UnoRuntime.queryInterface(
				XClipboard.class, oClipboard);
		if (xClipboard == null) {
			return new ClipProbe(false, false, false, null, null, null);
		}

		XTransferable xTransferable = null;
		try {
			xTransferable = xClipboard.getContents();
		} catch (Throwable ignore) {
		}
		if (xTransferable == null) {
			return new ClipProbe(false, false, false, null, null, null);
		}

		DataFlavor[] dflvArr = xTransferable.getTransferDataFlavors();
		DataFlavor iclFlv = null;
		DataFlavor pngFlv = null;
		boolean hasOOo = false, rightApp = false, rightStuff = false;

		for (int i = 0; i < dflvArr.length; i++) {
			String mime = dflvArr[i].MimeType != null ? dflvArr[i].MimeType : "";
			String base = baseMime(mime);
			if (isPngFlavor(dflvArr[i])) {
				pngFlv = dflvArr[i];
			} else if (isIclFlavor(dflvArr[i])) {
				iclFlv = dflvArr[i];
			}
			// Example: "application/x-openoffice-embed-source-ole;..." has a base starting with
			// the prefix, so it counts as office data.
			if (base.startsWith(OOO_BASE)
					|| base.equals(OOO_GDI)
					|| containsIgnoreCase(mime, OOO_STAROBJ)) {
				hasOOo = true;
			}
			if (containsIgnoreCase(mime, CLS_WRITER)
					|| containsIgnoreCase(mime, CLS_CALC)
					|| containsIgnoreCase(mime, CLS_OWN_OBJECT)) {
				rightApp = true;
			}
			if (containsIgnoreCase(mime, OOO_GDI_NAME)
					|| containsIgnoreCase(mime, OOO_WINDOWS_FORMATNAME)) {
				rightStuff = true;
			}
		}
		// Heuristic for LibreOffice OLE object data
		boolean hasLOOle = (hasOOo || (rightApp && rightStuff));
		return new ClipProbe(pngFlv != null, iclFlv != null, hasLOOle, pngFlv, iclFlv,
				xTransferable);
	}

	/**
	 * Writes 16 bytes as 32 upper-case hex digits with dashes after bytes 3, 5, 7 and 9, giving
	 * groups of 8-4-4-4-12 characters; null or any other length prints "<null>".
	 */
	private static String fmtGuid(byte[] id) {
		if (id == null || id.length != 16)
			return "<null>";
		StringBuilder sb = new StringBuilder(36);
		for (int i = 0; i < id.length; i++) {
			sb.append(String.format("%02X", id[i]));
			if (i == 3 || i == 5 || i == 7 || i == 9)
				sb.append("-");
		}
		return sb.toString();
	}

	/**
	 * Builds its box the same way as showMessage but does not dispose it afterwards; all errors
	 * are dropped.
	 */
	private void dbg(String msg) {
		if (!DEBUG)
			return;
		try {
			Object toolkit = xContext.getServiceManager()
					.createInstanceWithContext("com.sun.star.awt.Toolkit", xContext);
			XMessageBoxFactory mbf =
					UnoRuntime.queryInterface(XMessageBoxFactory.class, toolkit);

			XFrame frm = getCurrentFrame();
			XWindowPeer peer = null;
			if (frm != null) {
				peer =
						UnoRuntime.queryInterface(XWindowPeer.class, frm.getContainerWindow());
			}
			if (peer == null) {
				Object o = xContext.getServiceManager()
						.createInstanceWithContext("com.sun.star.awt.WindowPeer", xContext);
				peer = UnoRuntime.queryInterface(XWindowPeer.class, o);
			}
			XMessageBox box = mbf.createMessageBox(peer, MessageBoxType.INFOBOX,
					com.sun.star.awt.MessageBoxButtons.BUTTONS_OK, "ChemDoodle Debug", msg);
			if (box != null)
				box.execute();
        } catch (Throwable ignore) {
		}
    }

    /**
     * Exact comparison, so the argument must already be a lower-cased base type from baseMime.
     */
    private static boolean isOleOnlyPasteFlavorBase(String base) {
		return OLE_EMBED_SOURCE_OLE.equals(base) ||
		OLE_EMBEDDED_OBJ_OLE.equals(base) ||
		OLE_OBJECTDESCRIPTOR_OLE.equals(base) || OLE_LINKDESCRIPTOR_OLE.equals(base);
	}

	/**
	 * Serves bytes captured earlier, keyed by base MIME type, so parameters after ';' in a
	 * requested flavor are ignored; flavors come back in capture order, one per base type.
	 */
	private static final class OleOnlyTransferable implements XTransferable {
		private final DataFlavor[] flavors;
		private final Map<String, byte[]> bytesByBase;

		OleOnlyTransferable(ArrayList<DataFlavor> flvs, Map<String, byte[]> data) {
			this.flavors = flvs.toArray(new DataFlavor[flvs.size()]);
			this.bytesByBase = data;
        }
        @Override
        public Object getTransferData(DataFlavor aFlavor)
                throws UnsupportedFlavorException, IOException {
			String base = baseMime(aFlavor != null ? aFlavor.MimeType : "");
			byte[] b = bytesByBase.get(base);
			// A base type with no captured data is reported as unsupported rather than answered
			// with null.
			if (b == null)
				throw new UnsupportedFlavorException();
			return b;
        }
        @Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
        }
		/**
		 * Uses the same base-type lookup as getTransferData, so the two always agree on what is
		 * supported.
		 */
		public boolean isDataFlavorSupported(DataFlavor aFlavor) {
			String base = baseMime(aFlavor != null ? aFlavor.MimeType : "");
			return bytesByBase.containsKey(base);
		}
	}

	/**
	 * Copies the first non-empty data for each of the four OLE base types, requires embed-source
	 * or embedded-object data, puts only those flavors on the clipboard, runs the office Paste,
	 * then puts the original transferable back. Returns the paste result, or false when data is
	 * missing or anything fails; a failed restore is ignored.
	 */
	private boolean pastePreferOleFromClipboard(final XFrame frame, final ClipProbe probe) {
		try {
			if (frame == null || probe == null || probe.xfer == null) {
				return false;
			}
			final DataFlavor[] all = probe.xfer.getTransferDataFlavors();
			// OLE flavors and their data, keyed by base MIME type
			final ArrayList<DataFlavor> oleFlvs = new ArrayList<>(8);
			final Map<String, byte[]> data = new LinkedHashMap<>();
			for (int i = 0; i < all.length; i++) {
				DataFlavor f = all[i];
				String base = baseMime(f.MimeType != null ? f.MimeType : "");
				if (isOleOnlyPasteFlavorBase(base) &&
						!data.containsKey(base)) {
					try {
						byte[] b = toBytes(probe.xfer.getTransferData(f));
						if (b != null && b.length > 0) {
							data.put(base, b);
							oleFlvs.add(f);
						}
					} catch (Throwable ignore) {
					}
				}
			}

			if (!data.containsKey(OLE_EMBED_SOURCE_OLE) &&
					!data.containsKey(OLE_EMBEDDED_OBJ_OLE)) {
				return false;
			}

			// Put only the OLE flavors on the system clipboard.
			final Object oClipboard = xContext.getServiceManager()
					.createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard",
							xContext);
			final XClipboard xClipboard =
					UnoRuntime.queryInterface(XClipboard.class, oClipboard);
			if (xClipboard == null)
				return false;
			xClipboard.setContents(new OleOnlyTransferable(oleFlvs, data), new ClipboardOwner());

			// After executing Paste, put back the original data.
			boolean ok = executeSystemPaste(frame);
			try {
				xClipboard.setContents(probe.xfer, new ClipboardOwner());
			} catch (Throwable ignore) {
			}
			return ok;
		} catch (Throwable t) {
			return false;
		}
	}

    /**
     * Tries ChemDoodle's own data first, then the office OLE-only paste, then a plain office
     * paste, and shows a hint if none ran. Invalid ChemDoodle data stops with a warning and skips
     * the fallbacks, while a low-resolution PNG only triggers a notice before inserting. Errors
     * from insertion itself propagate to dispatch.
     */
    private void doPaste() throws com.sun.star.uno.Exception {
        XFrame frame = getCurrentFrame();
                if (frame == null) {
            showMessage("ChemDoodle", "No active frame.", MessageBoxType.ERRORBOX);
                        return;
                    }

                // Detect formats
                ClipProbe probe = probeClipboard();
                // Both flavors are needed; a PNG alone goes straight to the fallbacks.
                if (probe.hasPNG && probe.hasICL) {
            try {
                            final byte[] png = toBytes(probe.xfer.getTransferData(probe.pngFlv));
                            final byte[] icl = toBytes(probe.xfer.getTransferData(probe.iclFlv));
                final ChemDoodleTransferable cdt = new ChemDoodleTransferable(png, icl);

                if (!cdt.getValid()) {
                                    showMessage("ChemDoodle", "The ChemDoodle data on the system clipboard is not valid.",
                                            MessageBoxType.WARNINGBOX);
                                    return;
                }

                if (cdt.getLowDPI()) {
                            showMessage("ChemDoodle",
                                        "Low-resolution PNG detected. For best results, enable " +
                                                "'PNG (720dpi)' in ChemDoodle Clipboard settings " +
                                                "('Settings -> Clipboard').",
                                        MessageBoxType.INFOBOX);
                }
                        insertIntoDocument(cdt, frame);
                        return;
                    } catch (UnsupportedFlavorException | IOException e) {
                        // Falls through to the LibreOffice paste fallback below.
                    }
        }

        // Fallback: use LibreOffice internal Paste if its OLE metadata exists
        if (probe.hasLOOle) {
                    if (pastePreferOleFromClipboard(frame, probe)) {
                        return;
                    }
		    // Pastes the unfiltered original clipboard when the OLE-only route declined or failed.
		    if (executeSystemPaste(frame)) {
		                return;
		    }
		}

        // Nothing could be pasted
        showMessage("ChemDoodle",
                "While pasting, no ChemDoodle data found on the clipboard (expecting PNG + ChemDoodle Document). "
                        + "If you copied from LibreOffice, try again using Ctrl+V or copy the object again.",
                MessageBoxType.INFOBOX);
    }

    /**
     * First asks whether the controller itself is a model, then uses the controller's model, and
     * picks the insert method by service; Writer is tested first, then Draw and Impress, then
     * Calc, and any other document type gets a warning.
     */
    private void insertIntoDocument(final ChemDoodleTransferable cdt, final XFrame frame)
            throws com.sun.star.uno.Exception {
        XModel model =
                UnoRuntime.queryInterface(XModel.class, frame.getController());
                if (model == null) {
                    model =
                        UnoRuntime.queryInterface(XModel.class, frame.getController().getModel());
        }
                if (model == null) {
            showMessage("ChemDoodle", "No active document.", MessageBoxType.ERRORBOX);
                        return;
                    }

                XServiceInfo siDoc =
                UnoRuntime.queryInterface(XServiceInfo.class, model);

                if (siDoc != null && siDoc.supportsService("com.sun.star.text.TextDocument")) {
            pasteIntoWriter(cdt, model);
                } else if (siDoc != null && (siDoc.supportsService(
                        "com.sun.star.presentation.PresentationDocument") ||
                        siDoc.supportsService("com.sun.star.drawing.DrawingDocument"))) {
                pasteIntoDrawImpress(cdt, model);
                } else if (siDoc != null && siDoc.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
                pasteIntoCalc(cdt, model);
                } else {
            showMessage("ChemDoodle", "Unsupported document type for paste.", MessageBoxType.WARNINGBOX);
        }
    }

    /**
     * Uses the frame's dispatch provider, or its controller's when the frame has none. Returns
     * true as soon as executeDispatch returns, which does not prove anything was pasted; a null
     * frame, missing helper or provider, or any error gives false.
     */
    private boolean executeSystemPaste(final XFrame frame) {
			try {
			Object o = xContext.getServiceManager()
                                .createInstanceWithContext("com.sun.star.frame.DispatchHelper", xContext);
			XDispatchHelper helper =
					UnoRuntime.queryInterface(XDispatchHelper.class, o);
			if (helper == null)
				return false;

			XDispatchProvider prov =
					UnoRuntime.queryInterface(XDispatchProvider.class, frame);
			if (prov == null && frame != null) {
				try {
					prov =
							UnoRuntime.queryInterface(XDispatchProvider.class, frame.getController());
				} catch (Throwable ignore) {
				}
			}
			if (prov == null)
				return false;

			helper.executeDispatch(prov, ".uno:Paste", "", 0, new PropertyValue[0]);
                return true;
		} catch (Throwable ignore) {
			return false;
        }
    }

	/**
	 * Same pattern as executeSystemPaste for the activate-object command, but without the
	 * controller fallback; true means only that the dispatch call returned.
	 */
	private boolean executeActivateObject(final XFrame frame) {
		try {
			if (frame == null)
				return false;
			Object o = xContext.getServiceManager()
					.createInstanceWithContext("com.sun.star.frame.DispatchHelper", xContext);
			XDispatchHelper helper =
					UnoRuntime.queryInterface(XDispatchHelper.class, o);
			XDispatchProvider prov =
					UnoRuntime.queryInterface(XDispatchProvider.class, frame);
			if (helper == null || prov == null)
				return false;
			helper.executeDispatch(prov, ".uno:ActivateObject", "", 0, new PropertyValue[0]);
			return true;
		} catch (Throwable ignore) {
			return false;
		}
		    }

    /**
     * Lower-cases with the root locale, trims and drops parameters. Example: " Image/PNG; x=1"
     * becomes "image/png"; null gives "".
     */
    private static String baseMime(final String mime) {
        if (mime == null) return "";
        String s = mime.toLowerCase(Locale.ROOT).trim();
        int semi = s.indexOf(';');
        return semi >= 0 ? s.substring(0, semi).trim() : s;
            }

    /**
     * Both sides are lower-cased with the root locale; a null argument gives false instead of
     * throwing.
     */
    private static boolean containsIgnoreCase(final String hay, final String needle) {
        if (hay == null || needle == null) return false;
                return hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * The office variant needs a base type of exactly application/x-openoffice, so office subtypes
     * such as the gdimetafile type do not count even with a png format name.
     */
    private static boolean isPngFlavor(final DataFlavor f) {
        String mime = (f.MimeType != null) ? f.MimeType : "";
        String base = baseMime(mime);
        if ("image/png".equals(base) || "image/x-png".equals(base)) return true;
        if ("application/x-openoffice".equals(base)
                && containsIgnoreCase(mime, OOO_WINDOWS_PNG)) {
                        return true;
                    }
        return false;
    }

    /**
     * Accepts either of the two ICL base types, with any parameters.
     */
    private static boolean isIclFlavor(final DataFlavor f) {
        String mime = (f.MimeType != null) ? f.MimeType : "";
        String base = baseMime(mime);
        if ("chemical/x-selmetix-icl".equals(base)) return true;
        if ("application/x-selmetix-icl".equals(base)) return true;
                    return false;
                }

    /**
     * Returns a byte array as is, drains an XInputStream or a Java InputStream in 8192-byte
     * chunks, and returns null for null; any other type raises the UNO IOException that doPaste
     * treats as a reason to fall back.
     */
    private static byte[] toBytes(final Object data) throws IOException {
        if (data == null) return null;
                    if (data instanceof byte[]) return (byte[]) data;
                    if (data instanceof XInputStream) {
            XInputStream xin = (XInputStream) data;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                        byte[][] buf = new byte[1][];
            int n;
            do {
                            // readBytes fills buf[0] and returns the count read; a return of 0
                            // ends the loop and then the stream is closed.
                            n = xin.readBytes(buf, 8192);
                if (n > 0 && buf[0] != null) baos.write(buf[0], 0, n);
                        } while (n > 0);
                        xin.closeInput();
                        return baos.toByteArray();
                    }
                    if (data instanceof InputStream) {
					// Reading stops on 0 as well as -1, and the stream is closed by
					// try-with-resources.
					try (InputStream is = (InputStream) data;
							ByteArrayOutputStream baos = new ByteArrayOutputStream(8192)) {
                        byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) baos.write(b, 0, n);
                        return baos.toByteArray();
                    } catch (java.io.IOException e) {
					// The Java I/O error is rewrapped as the UNO IOException this method declares,
					// keeping the original as cause.
					IOException ioe = new IOException();
					ioe.initCause(e);
					throw ioe;
                }
                }
        throw new IOException();
    }

    /**
     * Shows a modal box parented on the current frame's container window, or on a new WindowPeer
     * when there is no frame, and disposes it afterwards. All errors are dropped, so a failed
     * message never propagates to dispatch's catch.
     */
    private void showMessage(final String title, final String message, MessageBoxType type) {
            XComponent xComponent = null;
            try {
            Object oToolkit = xContext.getServiceManager().createInstanceWithContext("com.sun.star.awt.Toolkit", xContext);
            XMessageBoxFactory xMessageBoxFactory =
                        UnoRuntime.queryInterface(XMessageBoxFactory.class, oToolkit);

            XFrame frame = getCurrentFrame();
            XWindowPeer xWindowPeer = null;
                    if (frame != null) {
                xWindowPeer =
                                    UnoRuntime.queryInterface(XWindowPeer.class, frame.getContainerWindow());
                    }
                    if (xWindowPeer == null) {
                Object oWindowPeer = xContext.getServiceManager().createInstanceWithContext("com.sun.star.awt.WindowPeer", xContext);
                xWindowPeer =
                                        UnoRuntime.queryInterface(XWindowPeer.class, oWindowPeer);
                        }

            XMessageBox xMessageBox = xMessageBoxFactory.createMessageBox(
                    xWindowPeer,
                    type,
                    com.sun.star.awt.MessageBoxButtons.BUTTONS_OK,
                    title,
                    message
                            );
            xComponent = UnoRuntime.queryInterface(XComponent.class, xMessageBox);
                    if (xMessageBox != null) {
                xMessageBox.execute();
                    }
                } catch (Throwable e) {
					} finally {
            if (xComponent != null) {
                xComponent.dispose();
			}
		}
	}

}
