/*
 * Stand-in for Google Play services (not on this device): the Parcelable kind that SafeParcel
 * writes and reads.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
