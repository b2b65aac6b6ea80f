package com.selmetix.uno;

import com.sun.star.lang.XSingleComponentFactory;

/**
 * Named by RegistrationClassName in the jar manifest. LibreOffice's Java loader asks it for each
 * implementation listed in the .components file, and it hands the name to the class that owns it.
 */
public final class ChemDoodleRegistration {
	public static XSingleComponentFactory __getComponentFactory(String sImplementationName) {
		XSingleComponentFactory xFactory = ChemDoodleEmbeddedObjectFactory.__getComponentFactory(sImplementationName);
		return (xFactory != null) ? xFactory : ChemDoodleProtocolHandler.__getComponentFactory(sImplementationName);
	}
}
