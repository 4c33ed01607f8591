/*
 * Adds no members, so the device form comes entirely from DeviceEdit.
 */
package com.bosch.android.ap.mobilebosch;

public class DVREdit extends DeviceEdit {
}
