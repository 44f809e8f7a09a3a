package com.ibm.nex.rsi.common;

import java.util.Properties;

/**
 * The RSI properties file, loaded on top of the system properties
 */
public class RSISecondaryProperties extends Properties {
}
