/*
 * Serializes fields into a Parcel in a tagged layout. Each field begins with an int whose low 16
 * bits hold the field id and whose high 16 bits hold the payload size in bytes, or 0xffff when the
 * size is stored in the next int instead. Fixed-size values get their header from writeSizedHeader
 * and then the value. Variable-size values go through beginObjectHeader, which leaves a 0 size
 * slot, and finishObjectHeader, which patches that slot once the payload is written. A whole
 * object is framed the same way: beginObjectHeaderDefault first, then every field, then
 * endObjectHeader with the position it returned.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    // opens the header of the whole object, which always uses id 20293
    public static int beginObjectHeaderDefault(Parcel parcel) { return beginObjectHeader(parcel, 20293); }

    /**
     * Bytes, like shorts below, are widened to a full int, so the header declares four bytes.
     */
    public static void writeByteField(Parcel parcel, int fieldId, byte value) {
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeDoubleField(Parcel parcel, int fieldId, double value) {
        writeSizedHeader(parcel, fieldId, 8);
        parcel.writeDouble(value);
    }

    public static void writeFloatField(Parcel parcel, int fieldId, float value) {
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeFloat(value);
    }

    public static void writeLongField(Parcel parcel, int fieldId, long value){
        writeSizedHeader(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    /**
     * This null handling is shared by every nullable writer here. With nullable set, a header with
     * size 0 marks the field as present but empty. Otherwise the field is skipped entirely and
     * nothing at all is written.
     */
    public static void writeBooleanObjectField(Parcel parcel, int fieldId, Boolean value, boolean nullable) {
        if(value == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value.booleanValue() ? 1 : 0);
    }

    public static void writeIntegerField(Parcel parcel, int fieldId, Integer value, boolean nullable){
        if(value == null){
            if(nullable){
                writeSizedHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value.intValue());
    }

    public static void writeLongObjectField(Parcel parcel, int fieldId, Long value, boolean nullable){
        if(value == null){
            if(nullable){
                writeSizedHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeSizedHeader(parcel, fieldId, 8);
        parcel.writeLong(value.longValue());
    }

    /**
     * Stored as an int 1 or 0 rather than a byte, to match the four-byte header.
     */
    public static void writeBooleanField(Parcel parcel, int fieldId, boolean value) {
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeByteArrayField(Parcel parcel, int fieldId, byte[] bytes, boolean nullable) {
        if(bytes == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        // The encoded length is only known after writing, so the header is opened with a size
        // placeholder and patched afterwards.
        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeByteArray(bytes);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeFloatArrayField(Parcel parcel, int fieldId, float[] floats, boolean nullable) {
        if(floats == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeFloatArray(floats);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeIntArrayField(Parcel parcel, int fieldId, int[] ints, boolean nullable) {
        if(ints == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeIntArray(ints);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeIntegerListField(Parcel parcel, int fieldId, List<Integer> list, boolean nullable) {
        if(list == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        // Writes the element count, then each value as a plain int. Every element must be
        // non-null, because intValue() on a null element throws NullPointerException.
        int objIndex = beginObjectHeader(parcel, fieldId);
        int size = list.size();
        parcel.writeInt(size);

        for(int i = 0; i < size; ++i) {
            Integer value = list.get(i);
            parcel.writeInt(value.intValue());
        }

        finishObjectHeader(parcel, objIndex);
    }

    public static void writeListField(Parcel parcel, int fieldId, List list, boolean nullable) {
        if(list == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        // The list goes through Parcel.writeList, so its elements must be types that Parcel can
        // write. The patched size covers whatever bytes that call produced.
        parcel.writeList(list);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeStringField(Parcel parcel, int fieldId, String value, boolean nullable) {
        if(value == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeStringArrayField(Parcel parcel, int fieldId, String[] strings, boolean nullable) {
        if(strings == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeStringArray(strings);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeBundleField(Parcel parcel, int fieldId, Bundle bundle, boolean nullable) {
        if(bundle == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeBinderField(Parcel parcel, int fieldId, IBinder binder, boolean nullable) {
        if(binder == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeStrongBinder(binder);
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeParcelField(Parcel parcel, int fieldId, Parcel value, boolean nullable) {
        if(value == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        // Copies the other parcel's bytes verbatim from offset 0 up to its data size, so the
        // field's size equals value.dataSize().
        parcel.appendFrom(value, 0, value.dataSize());
        finishObjectHeader(parcel, objIndex);
    }

    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable parcelable, int args, boolean nullable) {
        if(parcelable == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcelable.writeToParcel(parcel, args);
        finishObjectHeader(parcel, objIndex);
    }

    public static <T extends Parcelable> void writeParcelableArrayField(Parcel parcel, int fieldId, T[] array, int args, boolean nullable) {
        if(array == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        // Writes the element count, then for each slot either a single int 0 for a null element or
        // the element framed by writeParcelableElement.
        int objIndex = beginObjectHeader(parcel, fieldId);
        int arrayLen = array.length;
        parcel.writeInt(arrayLen);

        for(int i = 0; i < arrayLen; ++i) {
            T parcelable = array[i];
            if(parcelable == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableElement(parcel, parcelable, args);
            }
        }

        finishObjectHeader(parcel, objIndex);
    }

    /**
     * Reserves one int before the element. After writeToParcel returns, it overwrites that int
     * with the number of bytes the element took, then moves back to the end so later writes follow
     * the element. Example: with the reserved int at 200 and the element written from 204 to 236,
     * 32 is stored at 200.
     */
    private static <T extends Parcelable> void writeParcelableElement(Parcel parcel, T parcelable, int parcelableFlags) {
        int sizeIndex = parcel.dataPosition();
        parcel.writeInt(1);

        int startPos = parcel.dataPosition();
        parcelable.writeToParcel(parcel, parcelableFlags);

        int currentPos = parcel.dataPosition();
        parcel.setDataPosition(sizeIndex);
        parcel.writeInt(currentPos - startPos);
        parcel.setDataPosition(currentPos);
    }

    public static <T extends Parcelable> void writeParcelableListField(Parcel parcel, int fieldId, List<T> list, boolean nullable) {
        if(list == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        int arrayLen = list.size();
        parcel.writeInt(arrayLen);

        for(int i = 0; i < arrayLen; ++i) {
            Parcelable parcelable = list.get(i);
            if(parcelable == null)
                parcel.writeInt(0);
            else {
                // Elements here are written with flags 0, whereas the array writer passes its args
                // on.
                writeParcelableElement(parcel, parcelable, 0);
            }
        }

        finishObjectHeader(parcel, objIndex);
    }

    public static void writeShortField(Parcel parcel, int fieldId, short value){
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntField(Parcel parcel, int fieldId, int value){
        writeSizedHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeStringListField(Parcel parcel, int fieldId, List<String> strings, boolean nullable) {
        if(strings == null) {
            if(nullable) {
                writeSizedHeader(parcel, fieldId, 0);
            }

            return;
        }

        int objIndex = beginObjectHeader(parcel, fieldId);
        parcel.writeStringList(strings);
        finishObjectHeader(parcel, objIndex);
    }

    /**
     * Writes the id with 0xffff in the upper half, which marks that the real size follows in the
     * next int, then a 0 placeholder for that size. The returned position is where the payload
     * starts, and it must be handed to finishObjectHeader.
     */
    private static int beginObjectHeader(Parcel parcel, int fieldId) {
        parcel.writeInt(fieldId | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Public wrapper for closing the header opened by beginObjectHeaderDefault. Call it after the
     * object's last field so the stored size spans all of them.
     */
    public static void endObjectHeader(Parcel parcel, int objIndex){
        finishObjectHeader(parcel, objIndex);
    }

    /**
     * Sizes below 65535 are packed into the upper 16 bits. Larger sizes would collide with the
     * 0xffff marker, so they use the two-int form. Example: field 3 with size 4 gives 3 | 4 << 16
     * = 262147. Field ids must fit in the low 16 bits or they overlap the size.
     */
    private static void writeSizedHeader(Parcel parcel, int fieldId, int size) {
        if(size >= 65535) {
            parcel.writeInt(fieldId | 0xffff0000);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(fieldId | size << 16);
        }
    }

    /**
     * The size slot sits just before objIndex, so it is rewritten at objIndex - 4 with the payload
     * length, and the position is then restored to the end. Example: header at 100, size slot at
     * 104, payload from 108 to 140, so 32 is written at 104.
     */
    private static void finishObjectHeader(Parcel parcel, int objIndex) {
        int currentPos = parcel.dataPosition();
        parcel.setDataPosition(objIndex - 4);
        parcel.writeInt(currentPos - objIndex);
        parcel.setDataPosition(currentPos);
    }
}
