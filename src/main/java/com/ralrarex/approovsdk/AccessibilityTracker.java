package com.ralrarex.approovsdk;

/**
 * AccessibilityTracker is the type returned by {@link Approov#getAccessibilityTracker()}.
 */
public interface AccessibilityTracker {
}
