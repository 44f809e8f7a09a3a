package com.ibm.nex.rsi.application;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class RSIApplicationPlugin extends Plugin {

	/**
	 * The shared instance
	 */
	private static RSIApplicationPlugin plugin;

	public RSIApplicationPlugin() {
		// Each construction replaces the shared instance.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static RSIApplicationPlugin getDefault() {
		// Null until the activator has been constructed.
		return plugin;
	}
}
