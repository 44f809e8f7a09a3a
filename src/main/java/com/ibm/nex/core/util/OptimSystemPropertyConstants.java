package com.ibm.nex.core.util;

/**
 * Evaluated once, when the interface is initialized; later changes to java.io.tmpdir are not seen.
 */
public interface OptimSystemPropertyConstants {

	/**
	 * The RSI work directory root used when none is set: the system temp directory
	 */
	String OPTIM_RSI_WORKDIR_ROOT_DEFAULT = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
}
