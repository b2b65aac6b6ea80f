/*
 * Watches system clipboard changes and puts a held ChemDoodleTransferable back on the clipboard
 * when the new contents look like an office embedded object. setCdt arms the listener with a
 * payload. changedContents then scans every flavor MIME type case-insensitively for known
 * classname prefixes and for GDI metafile, embedded-object, Star descriptor or OLE stream types.
 * On a match it calls setContents with the payload and the shared ClipboardOwner. The constructor
 * obtains the clipboard from the component context's service manager.
 */
package com.selmetix.uno;

import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.ClipboardEvent;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.datatransfer.clipboard.XClipboardListener;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

class ClipboardListener implements XClipboardListener {
	protected ChemDoodleTransferable cdt = null;
	protected ClipboardOwner clipOwner = new ClipboardOwner();
	protected XClipboard xClipboard;

	// ===== Class ID prefixes =====
	protected final static String writer = "classname=\"8BC6B165-B1B2-4EDD-aa47-dae2ee689dd6";
	protected final static String calc = "classname=\"47BBB4CB-CE4C-4E80-a591-42d9ae74950f";
	protected final static String ownObject = "classname=\"803511E0-AC23-11E1-afa6-0800200c9a66";

	// ===== GDI metafile & Star descriptor heuristics =====
	protected final static String gdi_sub = "application/x-openoffice-gdimetafile";
	protected final static String star_desc = "Star Object Descriptor";
	protected final static String star_embed = "Star Embed Source";

	// ===== OLE MIME families =====
	protected final static String ooo_base = "application/x-openoffice"; // common
	protected final static String embedded_sub = "application/x-openoffice-embedded";
	protected final static String ole_src  = "application/x-openoffice-embed-source-ole";
	protected final static String ole_obj   = "application/x-openoffice-embedded-obj-ole";
	protected final static String ole_desc  = "application/x-openoffice-objectdescriptor-ole";
	protected final static String ole_link  = "application/x-openoffice-linkdescriptor-ole";

	private static boolean containsIgnoreCase(String hay, String needle) {
		if (hay == null || needle == null) return false;
		return hay.toLowerCase(java.util.Locale.ROOT).contains(needle.toLowerCase(java.util.Locale.ROOT));
	}

	public void disposing(EventObject event) {

	}

	public ClipboardListener(XComponentContext context) throws com.sun.star.uno.Exception {
		java.lang.Object oClipboard = context.getServiceManager().createInstanceWithContext(
			"com.sun.star.datatransfer.clipboard.SystemClipboard", context);

		xClipboard = UnoRuntime.queryInterface(XClipboard.class, oClipboard);
	}
	
	public void changedContents(ClipboardEvent event) {
		XTransferable xTransferable = null;
		try {
			xTransferable = xClipboard.getContents();
		} catch(Throwable e) { /*ignore*/ }
		
		if (xTransferable == null) return;

		DataFlavor[] aDflvArr = xTransferable.getTransferDataFlavors();

		boolean indicatesOle = false;
		boolean anyClassname = false;

		for(int i = 0; i < aDflvArr.length; ++i) {
			// 1) classname=..., GDI metafile, Star ObjectDescriptor/Embed Source
			String mt = (aDflvArr[i].MimeType != null) ? aDflvArr[i].MimeType : "";
			
			if( containsIgnoreCase(mt, writer) || containsIgnoreCase(mt, calc) || containsIgnoreCase(mt, ownObject) ) {
				anyClassname = true;
			}
			
			// The Star descriptor names count only inside an application/x-openoffice type; the
			// embedded prefix also covers the embedded-obj-ole type.
			if( containsIgnoreCase(mt, gdi_sub) ||
				containsIgnoreCase(mt, embedded_sub) ||
				(containsIgnoreCase(mt, ooo_base) && (containsIgnoreCase(mt, star_desc) || containsIgnoreCase(mt, star_embed))) ) {
				indicatesOle = true;
			}

			// 2) explicit OLE families
			if( containsIgnoreCase(mt, ole_src) ||
				containsIgnoreCase(mt, ole_obj) ||
				containsIgnoreCase(mt, ole_desc) ||
				containsIgnoreCase(mt, ole_link) ) {
				indicatesOle = true;
			}
		}

		// If it indicates OLE/metafile/ObjectDescriptor content OR has one of the known classnames,
		// re-set our payload on the clipboard
		if( (anyClassname || indicatesOle) && cdt != null ) {
			try {
				xClipboard.setContents(cdt, clipOwner);
			} catch(Throwable e) { /*ignore*/ }
			cdt = null;
		}
	}
	
	public void setCdt(ChemDoodleTransferable xferable) {
		cdt = xferable;
	}
}
