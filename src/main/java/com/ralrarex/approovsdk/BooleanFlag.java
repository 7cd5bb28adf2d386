/*
 * Holds one mutable boolean, read and written through package-private accessors; it stays false
 * until setEnabled is called.
 */
package com.ralrarex.approovsdk;

//---------------------------------------------------------------------------------------------------------------------
// Holder for a boolean flag
//---------------------------------------------------------------------------------------------------------------------
//
class BooleanFlag {
	private boolean enabled = false;
	void setEnabled(boolean enable) { enabled = enable; }
	boolean getEnabled() { return enabled; }
}
