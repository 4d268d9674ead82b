/*
 * Answers whether BleBrowser drops scanned devices whose service data prefix mismatches.
 */
package com.lantavel.hype.drivers.ble;

public interface ConnectionFilter {
	boolean accepts();
}
