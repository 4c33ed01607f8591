package com.bosch.android.ap.mobilebosch;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets AbsSpinner.setSelection run as on a phone: the selection is reported after layout, with
 * the selected view, instead of at once with a null view as Robolectric's own shadow does.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAdapterView {
}
