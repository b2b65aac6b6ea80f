/*
 * Keeps the system clipboard in step with ChemDoodle embedded objects as they change state. On
 * entering ACTIVE, the object's transferable is placed on the clipboard and handed to a clipboard
 * listener. Just before the object goes back to LOADED, that listener is cleared. Because the
 * factory attaches one instance to all its objects, the ClipboardListener holds whichever
 * transferable was set last.
 */
package com.selmetix.uno;

import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.datatransfer.clipboard.XClipboardNotifier;
import com.sun.star.embed.EmbedStates;
import com.sun.star.embed.WrongStateException;
import com.sun.star.embed.XStateChangeListener;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Shares the embedded object's transferable with the clipboard while the object is ACTIVE. The
 * clipboard listener is dropped again when the object returns to LOADED.
 */
class ChemDoodleStateChangeListener implements XStateChangeListener {
    private XClipboardNotifier clipNotifier;
    private ClipboardListener clipListener;
    private XClipboard xClipboard;

    /**
     * Constructor.
     */
    public ChemDoodleStateChangeListener(XComponentContext context) throws com.sun.star.uno.Exception {
        Object oClipboard = context.getServiceManager().createInstanceWithContext("com.sun.star.datatransfer.clipboard.SystemClipboard", context);
        clipNotifier = UnoRuntime.queryInterface(XClipboardNotifier.class, oClipboard);
        xClipboard = UnoRuntime.queryInterface(XClipboard.class, oClipboard);
        clipListener = new ClipboardListener(context);
    }

    @Override
    public void disposing(EventObject ev) {}

    @Override
    public void changingState(EventObject ev, int oldState, int newState) throws WrongStateException {
        // Runs before the transition takes effect, so the listener is detached while the object is
        // still in its old state; both ACTIVE and RUNNING are accepted as the old state.
        if (newState == EmbedStates.LOADED && (oldState == EmbedStates.ACTIVE || oldState == EmbedStates.RUNNING)) {
            clipListener.setCdt(null);
            clipNotifier.removeClipboardListener(clipListener);
        }
    }

    @Override
    public void stateChanged(EventObject ev, int oldState, int newState) {
        // An ACTIVE to ACTIVE change also re-shares the data. ev.Source is cast directly, so this
        // listener must only be attached to ChemDoodleEmbeddedObject instances. Any failure from
        // setContents is swallowed, and the clipboard listener stays registered.
        if ((newState == EmbedStates.ACTIVE && oldState == EmbedStates.ACTIVE) || (newState == EmbedStates.ACTIVE && oldState == EmbedStates.RUNNING)) {
            ChemDoodleTransferable cdt = ((ChemDoodleEmbeddedObject)ev.Source).getChemDoodleTransferable();
            clipListener.setCdt(cdt);
            clipNotifier.addClipboardListener(clipListener);
            try {
                if (xClipboard != null && cdt != null)
                    xClipboard.setContents(cdt, new ClipboardOwner());
            } catch (Throwable t) {}
        }
    }
}
