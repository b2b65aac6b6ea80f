/*
 * Starts out as clipboard owner; lostOwnership clears the flag, nothing sets it again, and
 * isClipboardOwner reports it.
 */
package com.selmetix.uno;

import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.datatransfer.clipboard.XClipboardOwner;

class ClipboardOwner implements XClipboardOwner {
	private boolean isowner = true;
	
	public void lostOwnership(XClipboard xClipboard, XTransferable xTransferable) {
		isowner = false;
	}
	
	public boolean isClipboardOwner() {
		return isowner;
	}
}
