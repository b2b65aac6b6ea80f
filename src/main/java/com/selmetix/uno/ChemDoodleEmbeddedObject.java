/*
 * Implements a UNO embedded object and its storage persistence for content held in a
 * ChemDoodleTransferable, which can carry ICL, PDF or OLE data plus PNG, EMF and WMF pictures.
 * setPersistentEntry must come first: it moves objectState off -1 by opening the object's own
 * sub-storage and either rebuilding the transferable from its streams or adopting the one given to
 * the constructor. changeState then moves between LOADED, RUNNING and ACTIVE, and the size and
 * picture methods switch a LOADED object to RUNNING before answering. Saving writes one main
 * stream, the pictures, a width|height size text and the MediaType; storeAsEntry parks the new
 * storage until saveCompleted adopts or drops it. One listener list serves state-change,
 * document-event and close listeners, and each broadcast picks the entries that support its
 * interface.
 */
package com.selmetix.uno;

import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.document.EventObject;
import com.sun.star.document.XEventListener;
import com.sun.star.embed.Aspects;
import com.sun.star.embed.ElementModes;
import com.sun.star.embed.EmbedMapUnits;
import com.sun.star.embed.EmbedStates;
import com.sun.star.embed.EmbedVerbs;
import com.sun.star.embed.EntryInitModes;
import com.sun.star.embed.NeedsRunningStateException;
import com.sun.star.embed.UnreachableStateException;
import com.sun.star.embed.VerbAttributes;
import com.sun.star.embed.VerbDescriptor;
import com.sun.star.embed.VisualRepresentation;
import com.sun.star.embed.WrongStateException;
import com.sun.star.embed.XEmbedPersist;
import com.sun.star.embed.XEmbeddedClient;
import com.sun.star.embed.XEmbeddedObject;
import com.sun.star.embed.XStateChangeListener;
import com.sun.star.embed.XStorage;
import com.sun.star.embed.XTransactedObject;
import com.sun.star.graphic.XGraphicProvider;
import com.sun.star.io.IOException;
import com.sun.star.io.XInputStream;
import com.sun.star.io.XOutputStream;
import com.sun.star.io.XStream;
import com.sun.star.io.XTruncate;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.NoSupportException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseListener;
import com.sun.star.util.XCloseable;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Many public methods throw DisposedException after close and WrongStateException while
 * objectState is still -1.
 */
class ChemDoodleEmbeddedObject extends WeakBase implements XEmbedPersist, XEmbeddedObject
{
	protected final XComponentContext xContext;
	protected final byte[] classID;

	/**
	 * Set by close; afterwards the methods that check it throw DisposedException, while the
	 * listener add and remove methods return quietly.
	 */
	protected boolean disposed = false;

	/**
	 * -1 means no persistent entry is attached yet; setPersistentEntry sets LOADED or RUNNING, and
	 * changeState then moves among LOADED, RUNNING and ACTIVE.
	 */
	protected int objectState = -1;
	/**
	 * Current persistence: the parent storage, the object's own sub-storage opened from it, and
	 * the element name; the own storage is disposed when replaced and on close.
	 */
	protected XStorage parentStorage;
	protected XStorage ownStorage;
	protected String entryName;

	/**
	 * Target of the last storeAsEntry, held until saveCompleted either adopts it as the current
	 * persistence or disposes it.
	 */
	protected XStorage newParentStorage;
	protected XStorage newOwnStorage;
	protected String newEntryName;

	/**
	 * True between storeAsEntry and saveCompleted; while set, storeOwn, storeAsEntry,
	 * storeToEntry, getEntryName and hasEntry throw WrongStateException, and setPersistentEntry
	 * only accepts NO_INIT to finish the save.
	 */
	protected boolean waitSaveCompleted = false;

	/**
	 * Content source for saving, pictures and sizes; supplied by the three-argument constructor or
	 * rebuilt from storage in DEFAULT_INIT mode.
	 */
	protected ChemDoodleTransferable aCdt;

	/**
	 * Single list shared by state-change, event and close listeners; created lazily by
	 * GetListeners, so it stays null until the first registration and every broadcaster checks for
	 * null.
	 */
	protected Vector<Object> listeners;

	/**
	 * Verb table read from configuration on the first successful getSupportedVerbs call and reused
	 * afterwards.
	 */
	VerbDescriptor[] ownVerbs;
	XEmbeddedClient xClient;
	/**
	 * Size in pixels; refreshed from the transferable while ACTIVE, parsed from the size stream
	 * when leaving LOADED, and set by setVisualAreaSize by dividing by the scale factor.
	 */
	Dimension objSize;

	/**
	 * Main streams inside the own storage; SaveDataToStorage writes one of these three per save,
	 * chosen by the transferable's mode.
	 */
	private static final String STREAM_ICL = "content.icl";
	private static final String STREAM_OLE = "content.ole";
	private static final String STREAM_PDF = "content.pdf";

	/**
	 * Optional OLE companion streams, written only when the transferable has that part and read
	 * back only when present.
	 */
	private static final String STREAM_OLE_DESC = "objectdescriptor.ole";
	private static final String STREAM_OLE_OBJ = "embeddedobj.ole";
	private static final String STREAM_OLE_LINK = "linkdescriptor.ole";

	/**
	 * Picture streams; each is written only when non-null and read back on DEFAULT_INIT if
	 * present.
	 */
	private static final String STREAM_PNG = "visrep.png";
	private static final String STREAM_EMF = "visrep.emf";
	private static final String STREAM_WMF = "visrep.wmf";
	
	/**
	 * Holds the pixel size as text such as 400|300, written by SaveDataToStorage and parsed by
	 * ReadSizeFromOwnStorage.
	 */
	private static final String STREAM_PROPS = "properties.txt";

	/**
	 * Filled on first demand by getPdfSize100thMmCached and otherwise replaced only by
	 * setVisualAreaSize in PDF mode; nothing else shown clears it.
	 */
	private Size cachedPdfSize100thMm = null; // cached PDF size in 1/100 mm

	/**
	 * Leaves objectState at -1; TRUNCATE_INIT in setPersistentEntry relies on the transferable
	 * given here, since that mode reads nothing from storage.
	 */
	public ChemDoodleEmbeddedObject(XComponentContext context, byte[] id, ChemDoodleTransferable cdt)
	{
		this.xContext = context;
		this.classID = id;
		this.aCdt = cdt;
	}

	/**
	 * Without a transferable, aCdt stays null until setPersistentEntry with DEFAULT_INIT builds
	 * one from the stored streams.
	 */
	public ChemDoodleEmbeddedObject(XComponentContext context, byte[] id)
	{
		this.xContext = context;
		this.classID = id;
	}
	
	/**
	 * Returns the object's ChemDoodleTransferable, if it has one.
	 */
	public ChemDoodleTransferable getChemDoodleTransferable()
	{
	    return aCdt;
	}

	/**
	 * Opens the named element read-write only when the parent or name differs from the current
	 * ones, so re-attaching the same entry keeps the existing own storage; UNO runtime and IO
	 * exceptions pass through, any other UNO exception becomes an IOException.
	 */
	protected void SwitchOwnPersistence(XStorage xParentStorage, String aEntryName) throws IOException
	{
		if (xParentStorage != parentStorage || !aEntryName.equals(entryName))
		{
			try
			{
				XStorage xOwnStorage = xParentStorage.openStorageElement(aEntryName, ElementModes.READWRITE);
				SwitchOwnPersistence(xParentStorage, xOwnStorage, aEntryName);
			}
			catch (com.sun.star.uno.RuntimeException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (com.sun.star.uno.Exception e)
			{
				throw new IOException("Error while switching object storage!");
			}
		}
	}

	/**
	 * Adopts a new own storage only when it is a different object; the previous one is disposed
	 * first so two open handles are not kept, and parent and name are updated only in that case.
	 */
	protected void SwitchOwnPersistence(XStorage xParentStorage, XStorage xOwnStorage, String aEntryName)
	{
		if (xOwnStorage != ownStorage)
		{
			if (ownStorage != null)
				ownStorage.dispose();

			parentStorage = xParentStorage;
			ownStorage = xOwnStorage;
			entryName = aEntryName;
		}
	}

	/**
	 * Sends a named document event, such as OnSave or OnVisAreaChanged, to each entry that
	 * supports XEventListener; state-change and close listeners in the same list fail the query
	 * and are skipped.
	 */
	protected void PostEvent(String aEvEntryName)
	{
		if (listeners != null)
		{
			EventObject aEventObject = new EventObject(this, aEvEntryName);
			for (int i = 0; i < listeners.size(); i++)
			{
				XEventListener xListener = UnoRuntime.queryInterface(XEventListener.class,
						listeners.get(i));
				if (xListener != null)
					xListener.notifyEvent(aEventObject);
			}
		}
	}

	/**
	 * Creates the list with capacity 10, growing by 10, on first use.
	 */
	protected Vector<Object> GetListeners()
	{
		if (listeners == null)
			listeners = new Vector<Object>(10, 10);

		return listeners;
	}

	/**
	 * Only in ACTIVE is the size re-read from the transferable; otherwise the last known objSize
	 * is returned, and if none is known an empty 0 by 0 Dimension is returned without being
	 * stored, so objSize may still be null afterwards.
	 */
	protected Dimension UpdateSizeAndGetFromActive()
	{
		if (objectState == EmbedStates.ACTIVE)
		{
			objSize = aCdt.getDimension(); // uses the size as updated by the component
		}
		if (objSize != null)
			return objSize;
		else
			return new Dimension();
	}

	/**
	 * Returns the PDF's size in 1/100 mm, trying three sources in order and caching the first
	 * usable answer; null comes back only when not in PDF mode, or when the first source fails and
	 * the PDF bytes are null or empty.
	 */
	private Size getPdfSize100thMmCached()
	{
		if (cachedPdfSize100thMm != null)
			return cachedPdfSize100thMm;

		if (aCdt == null || !aCdt.isPdfMode())
			return null;

		// 1. Try the ChemDoodle transferable
		try
		{
			// Any exception from the transferable is swallowed so the next source is tried; zero
			// or negative sizes count as unknown.
			Dimension mm = aCdt.getPdfSize100thMm();
			if (mm != null && mm.width > 0 && mm.height > 0)
			{
				cachedPdfSize100thMm = new Size(mm.width, mm.height);
				return cachedPdfSize100thMm;
			}
		}
		catch (Throwable ignore)
		{
		}

		// 2. Fallback UNO graphic provider
		byte[] pdf = aCdt.getPDF();
		if (pdf == null || pdf.length == 0)
			return null;

		try
		{
			// Falls back to the office graphic provider, feeding it the PDF bytes through a
			// SequenceInputStream and reading Size100thMM from the returned descriptor.
			XMultiComponentFactory smgr = xContext.getServiceManager();
			Object oProvider = smgr.createInstanceWithContext("com.sun.star.graphic.GraphicProvider", xContext);
			XGraphicProvider xProvider = UnoRuntime.queryInterface(XGraphicProvider.class,
					oProvider);

			Object oSeq = smgr.createInstanceWithArgumentsAndContext("com.sun.star.io.SequenceInputStream",
					new Object[]
					{ pdf }, xContext);
			XInputStream xIn = UnoRuntime.queryInterface(XInputStream.class, oSeq);

			PropertyValue[] mp = new PropertyValue[2];
			mp[0] = new PropertyValue();
			mp[0].Name = "InputStream";
			mp[0].Value = xIn;
			mp[1] = new PropertyValue();
			mp[1].Name = "MimeType";
			mp[1].Value = "application/pdf";

			XPropertySet xDesc = xProvider.queryGraphicDescriptor(mp);
			Object v = xDesc.getPropertyValue("Size100thMM");
			Size sz;
			try
			{
				// The property may arrive as a plain Size or wrapped in a UNO Any, hence the cast
				// and then the AnyConverter path.
				sz = (Size) v; // direct cast first
			}
			catch (ClassCastException cce)
			{
				sz = (Size) AnyConverter.toObject(new Type(Size.class), v); // fallback
			}
			if (sz != null && sz.Width > 0 && sz.Height > 0)
			{
				cachedPdfSize100thMm = sz;
				return cachedPdfSize100thMm;
			}
		}
		catch (Throwable ignore)
		{
		}

		// 3. Last, a heuristic fallback
		int w = 8000; // 80 mm
		// Default 8000 by 6000 keeps a 4:3 shape; with a known pixel size only the height changes
		// and the width stays 8000.
		int h = 6000;
		try
		{
			Dimension px = aCdt.getDimension();
			if (px != null && px.getWidth() > 0 && px.getHeight() > 0)
			{
				// Example: 400 by 300 pixels gives round(8000 * 300 / 400) = 6000, and 600 by 200
				// gives 2667; the max keeps the height at least 1 for very wide images.
				h = Math.max(1, (int) Math.round(w * px.getHeight() / px.getWidth()));
			}
		}
		catch (Throwable ignore)
		{
		}
		cachedPdfSize100thMm = new Size(w, h);
		return cachedPdfSize100thMm;
	}

	/**
	 * Replaces a stream's content: opens it read-write, truncates it so no bytes of longer earlier
	 * content remain, then writes; null or empty input leaves an empty stream, and the stream is
	 * disposed in every case with runtime errors from dispose ignored.
	 */
	private static void writeStream(XStorage xStorage, String name, byte[] bytes) throws IOException
	{
		XStream xStream;
		try
		{
			xStream = xStorage.openStreamElement(name, ElementModes.READWRITE);
		}
		catch (com.sun.star.uno.Exception e)
		{
			throw new IOException("Error while writing object streams!" + e.getMessage());
		}
		XComponent xStreamComp = UnoRuntime.queryInterface(XComponent.class, xStream);
		if (xStreamComp == null)
			throw new com.sun.star.uno.RuntimeException();
		try
		{
			final XOutputStream xOutStream = xStream.getOutputStream();
			XTruncate xTruncate = UnoRuntime.queryInterface(XTruncate.class, xOutStream);
			// Without XTruncate the old content cannot be cleared, so the write is refused with an
			// IOException.
			if (xTruncate == null)
				throw new IOException();
			xTruncate.truncate();
			if (bytes != null && bytes.length > 0)
			{
				xOutStream.writeBytes(bytes);
			}
		}
		finally
		{
			try
			{
				xStreamComp.dispose();
			}
			catch (com.sun.star.uno.RuntimeException ignore)
			{
			}
		}
	}

	protected static void SaveDataToStorage(XStorage xStorage, ChemDoodleTransferable cdt) throws IOException
	{
		try
		{
			// A null transferable raises IOException before anything is written.
			if (cdt == null)
				throw new IOException();

			// 1) Main representation (PDF/OLE/ICL)
			if (cdt.isOleMode())
			{
				// This branch wins over PDF and ICL when several modes report true; on reading,
				// setPersistentEntry checks ICL first, then OLE, then PDF.
				writeStream(xStorage, STREAM_OLE, cdt.getOleEmbedSource()); // OLE embed-source

				// optional
				if (cdt.getOleObjectDescriptor() != null)
					writeStream(xStorage, STREAM_OLE_DESC, cdt.getOleObjectDescriptor());
				if (cdt.getOleEmbeddedObj() != null)
					writeStream(xStorage, STREAM_OLE_OBJ, cdt.getOleEmbeddedObj());
				if (cdt.getOleLinkDescriptor() != null)
					writeStream(xStorage, STREAM_OLE_LINK, cdt.getOleLinkDescriptor());
			}
			else if (cdt.isPdfMode())
			{
				writeStream(xStorage, STREAM_PDF, cdt.getPDF());
			}
			else
			{
				writeStream(xStorage, STREAM_ICL, cdt.getICL());
			}

			// 2) Visual reps “auxiliary”
			if (cdt.getPNG() != null)
				writeStream(xStorage, STREAM_PNG, cdt.getPNG());
			if (cdt.getEMF() != null)
				writeStream(xStorage, STREAM_EMF, cdt.getEMF());
			if (cdt.getWMF() != null)
				writeStream(xStorage, STREAM_WMF, cdt.getWMF());

			// 3) Size
			Dimension aDimension = cdt.getDimension();
			// Stored in whole pixels, so a 400.0 by 300.0 dimension becomes 400|300, encoded in
			// UTF-8 for ReadSizeFromOwnStorage.
			String aProps = Integer.toString((int) aDimension.getWidth()) + "|"
					+ Integer.toString((int) aDimension.getHeight());
			writeStream(xStorage, STREAM_PROPS, aProps.getBytes(StandardCharsets.UTF_8));

			// 4) Our own MediaType (with the object's class ID)
			XPropertySet xPropSet = UnoRuntime.queryInterface(XPropertySet.class, xStorage);
			if (xPropSet == null)
				throw new com.sun.star.uno.RuntimeException();
			// setPersistentEntry rejects an existing entry whose MediaType differs from this exact
			// string.
			xPropSet.setPropertyValue("MediaType",
					"application/x-openoffice-embedded-803511E0-AC23-11E1-AFA6-0800200C9A66");

			// 5) Commit
			XTransactedObject xTransact = UnoRuntime.queryInterface(XTransactedObject.class,
					xStorage);
			// Commit happens only when the storage supports XTransactedObject.
			if (xTransact != null)
				xTransact.commit();
		}
		catch (com.sun.star.uno.RuntimeException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (com.sun.star.uno.Exception e)
		{
			// Any other UNO exception, for example from setting MediaType, is reported as
			// IOException.
			throw new IOException("Error while switching object storage!");
		}
	}


	/**
	 * Always reports the object as writable.
	 */
	@Override
	public boolean isReadonly() throws WrongStateException
	{
		return false;
	}

	/**
	 * Reload requests are accepted and ignored; neither storage nor state changes.
	 */
	@Override
	public void reload(PropertyValue[] aMediaArgs, PropertyValue[] aObjectArgs)
			throws com.sun.star.lang.IllegalArgumentException, WrongStateException, IOException,
			com.sun.star.uno.Exception
	{
	}

	/**
	 * Saves into the current own storage between OnSave and OnSaveDone events; a LOADED object
	 * returns without writing because its storage still holds the data it was loaded from, and an
	 * uninitialised object or one waiting for saveCompleted is refused.
	 */
	@Override
	public void storeOwn() throws WrongStateException, IOException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1 || waitSaveCompleted)
			throw new WrongStateException();

		if (objectState == EmbedStates.LOADED)
			return;

		// RUNNING or ACTIVE without an own storage is treated as a runtime error.
		if (ownStorage == null)
			throw new com.sun.star.uno.RuntimeException();

		PostEvent("OnSave");
		SaveDataToStorage(ownStorage, aCdt);
		PostEvent("OnSaveDone");
	}

	/**
	 * OLE and PDF content report 1/100 mm; everything else, including a null transferable, reports
	 * pixels.
	 */
	@Override
	public int getMapUnit(long nAspect) throws com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		if (nAspect == Aspects.MSOLE_ICON) // the icon aspect is not supported
			throw new WrongStateException();
		
	     // for embedded OLE or PDF the size is in 1/100 mm
        if (aCdt != null && (aCdt.isOleMode() || aCdt.isPdfMode()))
            return EmbedMapUnits.ONE_100TH_MM;

		// Fallback: size in scaled pixels
		return EmbedMapUnits.PIXEL;
	}

	/**
	 * Picks the picture handed to the container: the PDF bytes in PDF mode, otherwise the first
	 * non-empty of PNG, EMF and WMF in that order, and an empty PNG-flavoured array when none
	 * exists; a LOADED object is switched to RUNNING first, which also reads the stored size.
	 */
	@Override
	public VisualRepresentation getPreferredVisualRepresentation(long nAspect)
			throws com.sun.star.lang.IllegalArgumentException, WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		if (nAspect == Aspects.MSOLE_ICON)
			throw new WrongStateException();

		if (objectState == EmbedStates.LOADED)
			changeState(EmbedStates.RUNNING);

		if (aCdt != null && aCdt.isPdfMode())
		{
			byte[] pdf = aCdt.getPDF();
			if (pdf != null && pdf.length > 0)
			{
				VisualRepresentation vr = new VisualRepresentation();
				vr.Data = pdf; // <App, Data> → application/pdf
				vr.Flavor = new DataFlavor( // Subtype = "pdf"
						"application/pdf", "pdf", new Type(byte[].class));
				return vr;
			}
			// without PDF data, falls through to the image branch below
		}

		VisualRepresentation aVisRep = new VisualRepresentation();
		aVisRep.Data = new byte[0];
		aVisRep.Flavor = new DataFlavor("image/png", "png", new Type(byte[].class));

		if (aCdt != null)
		{
			if (aCdt.getPNG() != null && aCdt.getPNG().length > 0)
			{
				aVisRep.Data = aCdt.getPNG();
				aVisRep.Flavor = new DataFlavor("image/png", "png", new Type(byte[].class));
				return aVisRep;
			}
			if (aCdt.getEMF() != null && aCdt.getEMF().length > 0)
			{
				aVisRep.Data = aCdt.getEMF();
				aVisRep.Flavor = new DataFlavor("application/x-openoffice-emf", "emf", new Type(byte[].class));
				return aVisRep;
			}
			if (aCdt.getWMF() != null && aCdt.getWMF().length > 0)
			{
				aVisRep.Data = aCdt.getWMF();
				aVisRep.Flavor = new DataFlavor("application/x-openoffice-wmf", "wmf", new Type(byte[].class));
				return aVisRep;
			}
		}
		return aVisRep; // empty fallback
	}

	/**
	 * Sources in order: the cached PDF size, then the OLE size in 1/100 mm or objSize, then the
	 * pixel size times the scale factor; a LOADED object is first switched to RUNNING.
	 */
	@Override
	public Size getVisualAreaSize(long nAspect) throws com.sun.star.lang.IllegalArgumentException,
			WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();
		if (objectState == -1)
			throw new WrongStateException();
		if (nAspect == Aspects.MSOLE_ICON)
			throw new WrongStateException();

		// If not loaded yet, move to RUNNING
		if (objectState == EmbedStates.LOADED)
			changeState(EmbedStates.RUNNING);

		if (aCdt != null && aCdt.isPdfMode())
		{
			Size s100 = getPdfSize100thMmCached();
			if (s100 != null)
				return s100;
		}

		// OLE/embedded
		if (aCdt != null && aCdt.isOleMode())
		{
			// For OLE content the transferable's own 1/100 mm size wins; objSize is returned
			// unscaled only when that is null.
			Dimension mm = aCdt.getOleSize100thMm();
			if (mm != null)
				return new Size(mm.width, mm.height);

			// If absent, use the known size
			if (objSize != null)
				return new Size((int) objSize.getWidth(), (int) objSize.getHeight());
		}

		// Fallback: size (px) multiplied by the component's scale factor
		UpdateSizeAndGetFromActive(); // fills objSize if ACTIVE
		// Example: objSize 400 by 300 with scale factor 2.5 gives 1000 by 750, each product
		// truncated to int; this path dereferences aCdt and objSize directly, so both must be set
		// by now.
		double s = aCdt.getScaleFactor();
		return new Size((int) (objSize.getWidth() * s), (int) (objSize.getHeight() * s));
	}

	/**
	 * Inverse of the fallback in getVisualAreaSize: the requested size is divided by the scale
	 * factor and kept in objSize.
	 */
	@Override
	public void setVisualAreaSize(long nAspect, Size aSize) throws com.sun.star.lang.IllegalArgumentException,
			WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();
		if (objectState == -1)
			throw new WrongStateException();
		if (nAspect == Aspects.MSOLE_ICON)
			throw new WrongStateException();

		if (objectState == EmbedStates.LOADED)
			changeState(EmbedStates.RUNNING);

		// PDF: store the requested size directly as the "native" one
		if (aCdt != null && aCdt.isPdfMode())
		{
			// stored as is
			cachedPdfSize100thMm = new Size(aSize.Width, aSize.Height);
		}

		// Update the internal size (px)
		if (objSize == null)
			objSize = new Dimension(1, 1);
		double s = aCdt.getScaleFactor();
		// Dimension.setSize(double,double) rounds up, so 1000 by 750 at scale 2.5 gives 400 by
		// 300, while a width of 1001 gives 401.
		objSize.setSize(aSize.Width / s, aSize.Height / s); // updates objSize in px
	}

	/**
	 * Returns the id given to the constructor without checking objectState.
	 */
	@Override
	public byte[] getClassID()
	{
		if (disposed)
			throw new DisposedException();
		return classID;
	}

	/**
	 * Always an empty class name.
	 */
	@Override
	public String getClassName()
	{
		if (disposed)
			throw new DisposedException();
		return new String();
	}

	/**
	 * Class info is fixed at construction, so changing it is never supported.
	 */
	@Override
	public void setClassInfo(byte[] aClassID, String aClassName) throws NoSupportException
	{
		throw new NoSupportException();
	}

	/**
	 * No separate component model is exposed; callers receive null.
	 */
	@Override
	public XCloseable getComponent()
	{
		if (disposed)
			throw new DisposedException();
		return null;
	}

	/**
	 * All listener kinds share one list, so an object registered here and through addEventListener
	 * appears twice; a remove call drops only the first matching entry.
	 */
	@Override
	public void addStateChangeListener(XStateChangeListener xListener)
	{
		if (disposed)
			return;
		GetListeners().add(xListener);
	}

	@Override
	public void removeStateChangeListener(XStateChangeListener xListener)
	{
		if (disposed)
			return;
		if (listeners != null)
			listeners.remove(xListener);
	}

	/**
	 * Registration after close is ignored silently rather than refused.
	 */
	@Override
	public void addEventListener(XEventListener xListener)
	{
		if (disposed)
			return;
		GetListeners().add(xListener);
	}

	@Override
	public void removeEventListener(XEventListener xListener)
	{
		if (disposed)
			return;
		if (listeners != null)
			listeners.remove(xListener);
	}

	/**
	 * Asks each close listener through queryClosing first, passing bDeliverOwnership on; a
	 * CloseVetoException stops the close there with nothing disposed, and only after all agree is
	 * the object marked disposed, listeners told notifyClosing, the list emptied and the own
	 * storage disposed.
	 */
	@Override
	public void close(boolean bDeliverOwnership) throws CloseVetoException
	{
		if (disposed)
			throw new DisposedException();

		com.sun.star.lang.EventObject aEventObject = new com.sun.star.lang.EventObject(this);

		if (listeners != null)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				try
				{
					XCloseListener xListener = UnoRuntime.queryInterface(XCloseListener.class,
							listeners.get(i));
					if (xListener != null)
						xListener.queryClosing(aEventObject, bDeliverOwnership);
				}
				catch (CloseVetoException e)
				{
					throw e;
				}
			}

			// Marked disposed before notifyClosing, so calls that listeners make back into this
			// object already see it closed.
			disposed = true;

			for (int i = 0; i < listeners.size(); i++)
			{
				XCloseListener xListener = UnoRuntime.queryInterface(XCloseListener.class,
						listeners.get(i));
				if (xListener != null)
					xListener.notifyClosing(aEventObject);
			}

			// don't keep any listener, this is the end!!
			listeners.clear();
		}

		// Sets the flag also for the case with no listener list, where the loops above were
		// skipped.
		disposed = true; // ok close

		if (ownStorage != null)
		{
			try
			{
				// Runtime errors from disposing the storage are ignored so closing still
				// completes.
				ownStorage.dispose();
			}
			catch (com.sun.star.uno.RuntimeException e)
			{
			}
			ownStorage = null;
		}
	}

	@Override
	public void addCloseListener(XCloseListener xListener)
	{
		if (disposed)
			return;
		GetListeners().add(xListener);
	}

	@Override
	public void removeCloseListener(XCloseListener xListener)
	{
		if (disposed)
			return;
		if (listeners != null)
			listeners.remove(xListener);
	}

	/**
	 * Listeners hear changingState before any work and stateChanged afterwards, also when an
	 * exception escapes after the state moved; a target other than LOADED, RUNNING or ACTIVE
	 * raises UnreachableStateException, but only after the equal-state check.
	 */
	@Override
	public void changeState(int nNewState)
			throws UnreachableStateException, WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		int nOldState = objectState;
		if (nOldState == nNewState)
		{
			// Requesting ACTIVE while ACTIVE, which the recursive calls below also do, reports
			// ACTIVE to ACTIVE and then asks the client to close its frame, leaving the object
			// RUNNING.
			if (nOldState == EmbedStates.ACTIVE)
			{
				/*
				 * The client is requested to close the window even if the object has already
				 * been deactivated
				 */
				StateChangeNotification(false, EmbedStates.ACTIVE, EmbedStates.ACTIVE);
				CloseFrameRequest();
			}

			return;
		}
		if (nNewState != EmbedStates.LOADED && nNewState != EmbedStates.RUNNING && nNewState != EmbedStates.ACTIVE)
			throw new UnreachableStateException();

		// BEFORE CHANGE notification

		StateChangeNotification(true, nOldState, nNewState);

		try
		{
			if (nOldState == EmbedStates.LOADED)
			{
				// Leaving LOADED parses the stored width|height text into objSize before the
				// object counts as RUNNING.
				ReadSizeFromOwnStorage();
				objectState = EmbedStates.RUNNING;

				if (nNewState == EmbedStates.ACTIVE)
				{
					// Activation needs a client site; without one the object stays RUNNING and the
					// catch below reports LOADED to RUNNING before rethrowing.
					if (xClient == null)
						throw new WrongStateException();

					xClient.visibilityChanged(true);
					objectState = nNewState;

					// Trace for LOADED to ACTIVE: state becomes ACTIVE, the recursive call takes
					// the equal-state branch, CloseFrameRequest sets RUNNING, so the final
					// notification below reports LOADED to RUNNING.
					changeState(EmbedStates.ACTIVE);
				}
			}
			else if (nOldState == EmbedStates.RUNNING)
			{
				// RUNNING to LOADED only changes the state value; nothing is written or released.
				if (nNewState == EmbedStates.LOADED)
				{
					objectState = nNewState;
				}
				else
				{ // must change again to ACTIVE state

					if (xClient == null)
						throw new WrongStateException();

					xClient.visibilityChanged(true);
					objectState = nNewState;

					changeState(EmbedStates.ACTIVE);
				}
			}
			else
			{
				// Leaving ACTIVE first captures the size the component last reported, since
				// UpdateSizeAndGetFromActive reads it only while objectState is still ACTIVE.
				UpdateSizeAndGetFromActive();

				if (nNewState == EmbedStates.RUNNING)
					objectState = nNewState;
				else
				{
					objectState = nNewState;
				}
			}
		}
		catch (com.sun.star.uno.Exception e)
		{
			// Reports only a move that actually happened, so listeners see the state the object
			// really ended in.
			if (nOldState != objectState)
				StateChangeNotification(false, nOldState, objectState);

			throw e;
		}

		// AFTER CHANGE notification. On the way to ACTIVE the object is back in RUNNING here, and
		// CloseFrameRequest has already notified that move.
		if (nOldState != objectState)
			StateChangeNotification(false, nOldState, objectState);
	}

	/**
	 * The separator must lie strictly inside the text: 400|300 splits at index 3 into 400 and 300,
	 * while an empty stream, |300 or 400| leave objSize unchanged; non-numeric parts throw
	 * NumberFormatException, which is not converted.
	 */
	protected void ReadSizeFromOwnStorage() throws IOException
	{
		String aSize = ReadStringFromStream(ownStorage, STREAM_PROPS);
		int nSeparator = aSize.indexOf('|');

		if (nSeparator > 0 && nSeparator < aSize.length() - 1)
		{
			int nWidth = Integer.parseInt(aSize.substring(0, nSeparator));
			int nHeight = Integer.parseInt(aSize.substring(nSeparator + 1, aSize.length()));
			objSize = new Dimension(nWidth, nHeight);
		}
	}

	/**
	 * Sends changingState or stateChanged to each entry that supports XStateChangeListener; a
	 * listener throwing a UNO exception, such as a veto from changingState, is removed without
	 * stopping the change, and the index steps back so the entry moving into its slot is not
	 * skipped.
	 */
	protected void StateChangeNotification(boolean bBeforeChange, int nOldState, int nNewState)
	{
		if (listeners != null)
		{
			com.sun.star.lang.EventObject aEventObject = new com.sun.star.lang.EventObject(this);

			for (int i = 0; i < listeners.size(); i++)
			{
				try
				{
					XStateChangeListener xListener = UnoRuntime
							.queryInterface(XStateChangeListener.class, listeners.get(i));

					if (xListener != null)
					{
						if (bBeforeChange)
							xListener.changingState(aEventObject, nOldState, nNewState);
						else
							xListener.stateChanged(aEventObject, nOldState, nNewState);
					}
				}
				catch (com.sun.star.uno.Exception e)
				{
					// at any problem the broadcaster must deregister the listener
					// and report if it is possible!
					listeners.remove(i--);
				}
			}
		}
	}


	/**
	 * Reads a whole stream into memory in chunks of up to 8192 bytes; readBytes fills aData[0] as
	 * an out parameter and returns the count, the loop ends at the first call returning 0, and the
	 * stream is disposed even when reading fails.
	 */
	protected byte[] ReadBytesFromStream(final XStorage xStorage, final String aStreamName) throws IOException
	{
	    if (xStorage == null)
	        throw new com.sun.star.uno.RuntimeException();

	    try
	    {
	        final XStream xStream =
	                xStorage.openStreamElement(aStreamName, ElementModes.READWRITE);
	        final XComponent xStreamComp =
	                UnoRuntime.queryInterface(XComponent.class, xStream);
	        if (xStreamComp == null)
	            throw new com.sun.star.uno.RuntimeException();

	        final XInputStream xInStream = xStream.getInputStream();

	        // Read everything using readBytes()
	        final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(8192);
	        final byte[][] aData = new byte[1][];
	        int n;
	        try
	        {
	            do
	            {
	                n = xInStream.readBytes(aData, 8192);
	                if (n > 0 && aData[0] != null)
	                    baos.write(aData[0], 0, n);
	            }
	            while (n > 0);
	        }
	        finally
	        {
	            xStreamComp.dispose();
	        }
	        return baos.toByteArray();
	    }
	    catch (com.sun.star.uno.RuntimeException e) { throw e; }
	    catch (IOException e) { throw e; }
	    catch (com.sun.star.uno.Exception e)
	    {
	        throw new IOException("Error while reading object streams!");
	    }
	}

	/**
	 * Same loop as ReadBytesFromStream with 256-byte chunks; decoding happens once at the end, so
	 * a multibyte UTF-8 character split across two chunks still decodes correctly.
	 */
	protected String ReadStringFromStream(XStorage xStorage, String aStreamName) throws IOException
	{
		if (xStorage == null)
			throw new com.sun.star.uno.RuntimeException();

		try
		{
			XStream xStream = xStorage.openStreamElement(aStreamName, ElementModes.READWRITE);
			XComponent xStreamComp = UnoRuntime.queryInterface(XComponent.class, xStream);
			if (xStreamComp == null)
				throw new com.sun.star.uno.RuntimeException();

			XInputStream xInStream = xStream.getInputStream();

			// UTF-8 decoding through a buffer
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(256);
			byte[][] aData = new byte[1][];
			int nLen;
			try
			{
				do
				{
					nLen = xInStream.readBytes(aData, 256);
					if (nLen > 0 && aData[0] != null)
						baos.write(aData[0], 0, nLen);
				}
				while (nLen > 0);
			}
			finally
			{
				xStreamComp.dispose();
			}
			return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (com.sun.star.uno.RuntimeException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (com.sun.star.uno.Exception e)
		{
			throw new IOException("Error while reading object streams!");
		}
	}

	/**
	 * PRIMARY, SHOW and OPEN request ACTIVE and HIDE requests RUNNING; any other verb id is
	 * ignored without error.
	 */
	@Override
	public void doVerb(int nVerbID) throws com.sun.star.lang.IllegalArgumentException, WrongStateException,
			UnreachableStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		switch (nVerbID)
		{
		// primary, show, open
		case EmbedVerbs.MS_OLEVERB_PRIMARY:
		case EmbedVerbs.MS_OLEVERB_SHOW:
		case EmbedVerbs.MS_OLEVERB_OPEN:
			changeState(EmbedStates.ACTIVE);
			break;
		// hide
		case EmbedVerbs.MS_OLEVERB_HIDE:
			changeState(EmbedStates.RUNNING);
			break;
		}
	}

	@Override
	public XEmbeddedClient getClientSite() throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		return xClient;
	}

	@Override
	public int getCurrentState() throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		return objectState;
	}

	/**
	 * The same three states are returned whatever the current one is.
	 */
	@Override
	public int[] getReachableStates() throws NeedsRunningStateException, WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		int[] pStates = new int[3];

		pStates[0] = EmbedStates.LOADED;
		pStates[1] = EmbedStates.RUNNING;
		pStates[2] = EmbedStates.ACTIVE;

		return pStates;
	}

	/**
	 * No status flags are reported for any aspect.
	 */
	@Override
	public long getStatus(long nAspect) throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		return 0;
	}

	/**
	 * Builds the verb list once from configuration: the object's entry under Embedding/Objects
	 * names its verbs in ObjectVerbs, and each name is looked up under Embedding/Verbs for id, UI
	 * name, flags and attributes; a failure before ownVerbs is assigned leaves it null, so the
	 * next call tries again and an empty array is returned meanwhile.
	 */
	@Override
	public VerbDescriptor[] getSupportedVerbs() throws NeedsRunningStateException, WrongStateException
	{

		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		if (ownVerbs == null)
		{
			try
			{
				XMultiComponentFactory xFactory = xContext.getServiceManager();
				Object obj = xFactory.createInstanceWithContext("com.sun.star.configuration.ConfigurationProvider",
						xContext);
				XMultiServiceFactory xConfProvider = UnoRuntime
						.queryInterface(XMultiServiceFactory.class, obj);
				if (xConfProvider == null)
					throw new com.sun.star.uno.RuntimeException();

				Object[] aArgs = new Object[1];

				aArgs[0] = "/org.openoffice.Office.Embedding/Objects";

				Object oSettings = xConfProvider.createInstanceWithArguments(
						"com.sun.star.configuration.ConfigurationAccess", aArgs);

				XNameAccess xObjConfNA = UnoRuntime.queryInterface(XNameAccess.class, oSettings);
				if (xObjConfNA == null)
					throw new com.sun.star.uno.RuntimeException();

				// The key is the same id string that appears in the MediaType written by
				// SaveDataToStorage.
				Object oEmbObj = xObjConfNA.getByName("803511E0-AC23-11E1-AFA6-0800200C9A66");

				XNameAccess xEmbObjNA = UnoRuntime.queryInterface(XNameAccess.class, oEmbObj);
				if (xEmbObjNA == null)
					throw new com.sun.star.uno.RuntimeException();

				String[] pVerbShortcuts = (String[]) AnyConverter.toArray(xEmbObjNA.getByName("ObjectVerbs"));

				if (pVerbShortcuts != null && pVerbShortcuts.length != 0)
				{
					VerbDescriptor[] pVerbs = new VerbDescriptor[pVerbShortcuts.length];

					aArgs[0] = "/org.openoffice.Office.Embedding/Verbs";

					Object oVerbs = xConfProvider.createInstanceWithArguments(
							"com.sun.star.configuration.ConfigurationAccess", aArgs);

					XNameAccess xVerbsConfNA = UnoRuntime.queryInterface(XNameAccess.class, oVerbs);
					if (xVerbsConfNA == null)
						throw new com.sun.star.uno.RuntimeException();

					for (int i = 0; i < pVerbShortcuts.length; i++)
					{
						try
						{
							XNameAccess xVerbNA = UnoRuntime.queryInterface(XNameAccess.class,
									xVerbsConfNA.getByName(pVerbShortcuts[i]));

							if (xVerbNA != null)
							{
								VerbDescriptor aVerb = new VerbDescriptor();

								aVerb.VerbID = AnyConverter.toInt(xVerbNA.getByName("VerbID"));
								aVerb.VerbName = AnyConverter.toString(xVerbNA.getByName("VerbUIName"));
								aVerb.VerbFlags = AnyConverter.toInt(xVerbNA.getByName("VerbFlags"));
								aVerb.VerbAttributes = AnyConverter.toInt(xVerbNA.getByName("VerbAttributes"));

								pVerbs[i] = aVerb;
							}
						}
						catch (com.sun.star.uno.Exception e)
						{
						}

						// A verb whose configuration is missing or unreadable still gets a slot,
						// with id 0, the name ERROR! and the container-menu attribute, so the
						// array keeps one entry per configured name.
						if (pVerbs[i] == null)
						{
							pVerbs[i] = new VerbDescriptor();
							pVerbs[i].VerbID = 0;
							pVerbs[i].VerbName = "ERROR!";
							pVerbs[i].VerbFlags = 0;
							pVerbs[i].VerbAttributes = VerbAttributes.MS_VERBATTR_ONCONTAINERMENU;
						}
					}

					ownVerbs = pVerbs;
				}
			}
			catch (com.sun.star.uno.Exception e)
			{
			}
		}

		if (ownVerbs != null)
			return ownVerbs;
		else
			return new VerbDescriptor[0];
	}

	/**
	 * Any client, including null, is accepted; with null, activation throws WrongStateException
	 * and CloseFrameRequest does nothing.
	 */
	@Override
	public void setClientSite(XEmbeddedClient xClient) throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		this.xClient = xClient;
	}

	/**
	 * The name is not kept.
	 */
	@Override
	public void setContainerName(String aName)
	{
		if (disposed)
			throw new DisposedException();
	}

	/**
	 * Only the state checks run; the mode is not stored.
	 */
	@Override
	public void setUpdateMode(int nMode) throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();
	}

	/**
	 * Nothing is refreshed beyond the state checks.
	 */
	@Override
	public void update() throws WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

	}

	/**
	 * Refused while a storeAsEntry result is pending, since saveCompleted may still change the
	 * name.
	 */
	@Override
	public String getEntryName() throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1 || waitSaveCompleted)
			throw new WrongStateException();

		return entryName;
	}

	/**
	 * Answers from ownStorage alone and does not check objectState.
	 */
	@Override
	public boolean hasEntry() throws WrongStateException
	{
		if (disposed)
			throw new DisposedException();

		if (waitSaveCompleted)
			throw new WrongStateException();

		if (ownStorage != null)
			return true;

		return false;
	}

	/**
	 * Finishes a storeAsEntry: true adopts the pending storage, disposing the old own storage, and
	 * posts OnSaveAsDone; false disposes the pending storage; either way the pending fields are
	 * cleared and the wait flag dropped.
	 */
	@Override
	public void saveCompleted(boolean bUseNew) throws WrongStateException, com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1)
			throw new WrongStateException();

		// Nothing pending with false is a no-op; nothing pending with true is an IOException.
		if (!waitSaveCompleted && !bUseNew)
			return;

		if (!waitSaveCompleted)
			throw new IOException();

		if (bUseNew)
		{
			SwitchOwnPersistence(newParentStorage, newOwnStorage, newEntryName);

			PostEvent("OnSaveAsDone");
		}
		else
		{
			try
			{
				newOwnStorage.dispose();
			}
			catch (com.sun.star.uno.RuntimeException e)
			{
			}
		}

		newOwnStorage = null;
		newParentStorage = null;
		newEntryName = null;
		waitSaveCompleted = false;
	}

	/**
	 * A fresh object accepts DEFAULT_INIT or TRUNCATE_INIT; an initialised one accepts only
	 * NO_INIT, which finishes a pending storeAsEntry and otherwise ends in
	 * IllegalArgumentException.
	 */
	@Override
	public void setPersistentEntry(XStorage xStorage, String aEntryName, int nEntryConnectionMode,
			PropertyValue[] aMediaArgs, PropertyValue[] aObjectArgs)
			throws com.sun.star.lang.IllegalArgumentException, WrongStateException, IOException,
			com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		// A null storage or empty name is rejected before any state check.
		if (xStorage == null || aEntryName.length() == 0)
			throw new com.sun.star.lang.IllegalArgumentException();

		// Example: objectState -1 with DEFAULT_INIT passes; RUNNING with DEFAULT_INIT fails, and
		// so does -1 with NO_INIT.
		if (!(objectState == -1 && nEntryConnectionMode != EntryInitModes.NO_INIT
				|| (objectState != -1 && nEntryConnectionMode == EntryInitModes.NO_INIT)))
			throw new WrongStateException();

		if (waitSaveCompleted)
		{
			if (nEntryConnectionMode == EntryInitModes.NO_INIT)
			{
				// NO_INIT naming the current entry rejects the pending save, naming the pending
				// entry accepts it; any other target is a state error.
				if (parentStorage == xStorage && entryName.equals(aEntryName))
					saveCompleted(false);
				else if (newParentStorage == xStorage && newEntryName.equals(aEntryName))
					saveCompleted(true);
				else
					throw new WrongStateException();

				return;
			}
			throw new WrongStateException();
		}

		// Checked before SwitchOwnPersistence opens the element, so it records whether the entry
		// existed beforehand.
		boolean bElExists = xStorage.hasByName(aEntryName);

		if (nEntryConnectionMode == EntryInitModes.DEFAULT_INIT /* default init */)
		{
			SwitchOwnPersistence(xStorage, aEntryName);

			// visual representations: read them right away
			byte[] png = ownStorage.hasByName(STREAM_PNG) ? ReadBytesFromStream(ownStorage, STREAM_PNG) : null;
			// Pictures are read before the main stream so each branch can hand them on; the ICL
			// and PDF branches pass only the PNG, the OLE branch also EMF and WMF.
			byte[] emf = ownStorage.hasByName(STREAM_EMF) ? ReadBytesFromStream(ownStorage, STREAM_EMF) : null;
			byte[] wmf = ownStorage.hasByName(STREAM_WMF) ? ReadBytesFromStream(ownStorage, STREAM_WMF) : null;

			// if the main representation exists, build a transferable from it
			if (ownStorage.hasByName(STREAM_ICL))
			{
				// ICL with an optional visual representation
				byte[] icl = ReadBytesFromStream(ownStorage, STREAM_ICL);
				aCdt = new ChemDoodleTransferable(png, icl);
			}
			else if (ownStorage.hasByName(STREAM_OLE))
			{
				// OLE embed source + optional parts
				byte[] oleSrc = ReadBytesFromStream(ownStorage, STREAM_OLE);
				byte[] oleDesc = ownStorage.hasByName(STREAM_OLE_DESC)
						? ReadBytesFromStream(ownStorage, STREAM_OLE_DESC)
						: null;
				byte[] oleObj = ownStorage.hasByName(STREAM_OLE_OBJ)
						? ReadBytesFromStream(ownStorage, STREAM_OLE_OBJ)
						: null;
				byte[] oleLink = ownStorage.hasByName(STREAM_OLE_LINK)
						? ReadBytesFromStream(ownStorage, STREAM_OLE_LINK)
						: null;
				aCdt = new ChemDoodleTransferable(png, oleSrc, oleObj, oleDesc, oleLink, emf, wmf);
			}
			else if (ownStorage.hasByName(STREAM_PDF))
			{
				// main PDF + visual representation as PNG
				byte[] pdf = ReadBytesFromStream(ownStorage, STREAM_PDF);
				aCdt = ChemDoodleTransferable.fromPdf(png, pdf);
			}
			else
			{
				// An entry with none of the three main streams cannot be opened.
				throw new com.sun.star.lang.IllegalArgumentException();
			}

			// size from the transferable
			objSize = aCdt.getDimension();
			// Provisionally RUNNING; the branch below settles the final state.
			objectState = EmbedStates.RUNNING;

			if (bElExists)
			{
				XPropertySet xPropSet = UnoRuntime.queryInterface(XPropertySet.class, ownStorage);
				if (xPropSet == null)
					throw new com.sun.star.uno.RuntimeException();

				String aMediaType = AnyConverter
						.toString(xPropSet.getPropertyValue("MediaType"));
				// An existing entry must carry exactly the MediaType that SaveDataToStorage
				// writes.
				if (!aMediaType.equals("application/x-openoffice-embedded-803511E0-AC23-11E1-AFA6-0800200C9A66"))
					throw new com.sun.star.lang.IllegalArgumentException();

				// A pre-existing entry starts LOADED, so its stored size is re-read from the size
				// stream when it next moves to RUNNING.
				objectState = EmbedStates.LOADED;
			}
			else
			{
				objectState = EmbedStates.RUNNING;
				objSize = aCdt.getDimension();
			}

		}
		else if (nEntryConnectionMode == EntryInitModes.TRUNCATE_INIT)
		{

			// Reads nothing from storage and uses the constructor's transferable, so aCdt must
			// already be set; the object starts RUNNING with that size.
			SwitchOwnPersistence(xStorage, aEntryName);

			objectState = EmbedStates.RUNNING;
			objSize = aCdt.getDimension();
		}
		else if (nEntryConnectionMode == EntryInitModes.NO_INIT)
		{
			// NO_INIT without a pending save has nothing to finish.
			throw new com.sun.star.lang.IllegalArgumentException();
		}
		else
			throw new com.sun.star.lang.IllegalArgumentException();

	}

	/**
	 * Writes a copy under a new parent and name and keeps it pending; the object keeps its current
	 * storage until saveCompleted(true) switches to the copy.
	 */
	@Override
	public void storeAsEntry(XStorage xStorage, String aEntryName, PropertyValue[] aMediaArgs, PropertyValue[] aObjectArgs)
			throws com.sun.star.lang.IllegalArgumentException, WrongStateException, IOException,
			com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1 || waitSaveCompleted)
			throw new WrongStateException();

		// A LOADED object still has unchanged data in its own storage, so that storage is copied
		// as is into the target element, which is created if missing. Otherwise the data is
		// written fresh into a truncated element.
		XStorage xSubStorage = null;
		if (objectState == EmbedStates.LOADED)
		{ // copy to substorage
			xSubStorage = xStorage.openStorageElement(aEntryName, ElementModes.READWRITE);
			ownStorage.copyToStorage(xSubStorage);
		}
		else
		{ // direct save
			xSubStorage = xStorage.openStorageElement(aEntryName,
					(ElementModes.READWRITE | ElementModes.TRUNCATE));
			SaveDataToStorage(xSubStorage, aCdt);
		}

		// From here until saveCompleted the object refuses other store calls.
		waitSaveCompleted = true;

		newOwnStorage = xSubStorage;
		newParentStorage = xStorage;
		newEntryName = aEntryName;
	}

	/**
	 * Writes a copy without changing the object's persistence; nothing is pending afterwards.
	 */
	@Override
	public void storeToEntry(XStorage xStorage, String aEntryName, PropertyValue[] aMediaArgs, PropertyValue[] aObjectArgs)
			throws com.sun.star.lang.IllegalArgumentException, WrongStateException, IOException,
			com.sun.star.uno.Exception
	{
		if (disposed)
			throw new DisposedException();

		if (objectState == -1 || waitSaveCompleted)
			throw new WrongStateException();

		if (objectState == EmbedStates.LOADED)
		{ // copy to substorage
			// A LOADED object copies its element straight from the parent storage under the
			// current entry name.
			parentStorage.copyElementTo(entryName, xStorage, aEntryName);
		}
		else
		{ // direct save
			XStorage xSubStorage = xStorage.openStorageElement(aEntryName,
					(ElementModes.READWRITE | ElementModes.TRUNCATE));
			SaveDataToStorage(xSubStorage, aCdt);
			// Disposed here because, unlike in storeAsEntry, nothing keeps the sub-storage for
			// later adoption.
			xSubStorage.dispose();
		}
	}

	/**
	 * Ends activation from the object side: captures the size while still ACTIVE, sends the ACTIVE
	 * to RUNNING changingState, hides the client window and asks the client to save, then sets
	 * RUNNING, sends stateChanged and posts OnVisAreaChanged; with no client site nothing happens
	 * and the state is untouched.
	 */
	public void CloseFrameRequest()
	{
		/*
		 * Problems here are not reported to the client as exceptions
		 */

		XEmbeddedClient xLocClient = xClient;
		if (xLocClient == null)
			return;

		// Must run while objectState is still ACTIVE, otherwise the component's latest size is not
		// picked up.
		UpdateSizeAndGetFromActive();

		StateChangeNotification(true, EmbedStates.ACTIVE, EmbedStates.RUNNING);

		try
		{
			// Client errors from hiding or saving are swallowed so the state change still
			// completes.
			xLocClient.visibilityChanged(false);
		}
		catch (com.sun.star.uno.Exception e)
		{
		}

		try
		{
			xLocClient.saveObject();
		}
		catch (com.sun.star.uno.Exception e)
		{
		}

		objectState = EmbedStates.RUNNING;

		StateChangeNotification(false, EmbedStates.ACTIVE, objectState);

		// Event listeners get OnVisAreaChanged only after the RUNNING state has been reported.
		PostEvent("OnVisAreaChanged");
	}
}
