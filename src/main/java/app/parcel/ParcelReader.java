/*
 * Rebuilds a parcelable object from raw bytes: it loads them into a pooled Parcel, rewinds to
 * offset zero so the creator reads from the start, builds the object, then recycles the Parcel.
 */
package app.parcel;

import android.os.Parcelable;

public final class ParcelReader {

    public static <T extends com.google.android.gms.common.internal.safeparcel.SafeParcelable> T decodeParcelable(byte[] data, Parcelable.Creator<T> creator) {
        app.util.Preconditions.checkNotNull(creator);

        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        T createdParcelable= creator.createFromParcel(parcel);
        parcel.recycle();
        return createdParcelable;
    }
}
