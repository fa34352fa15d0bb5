/*
 * Holds DirType, a node of the faces' listing that moves between components as a Parcelable:
 * writeToParcel writes url and then the child list, and CREATOR's constructor reads them back in
 * that order, recursing into each child.
 */
package midetia.underwaterwatchface.livefishwatchfaces.models

import android.os.Parcel
import android.os.Parcelable

class FishAnimatedWatchFacesModel {

    /**
     * A folder of the faces' listing: a file has its url, a folder its entries in dir.
     */
    class DirType(val url: String, val dir: ArrayList<DirType>?) : Parcelable {

        /**
         * A null url comes back as an empty string; a dir written as null comes back as null.
         */
        constructor(parcel: Parcel) : this(parcel.readString().orEmpty(), parcel.createTypedArrayList(CREATOR))

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeTypedList(dir)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<DirType> {
                override fun createFromParcel(parcel: Parcel) = DirType(parcel)

                override fun newArray(size: Int) = arrayOfNulls<DirType>(size)
            }
        }
    }
}
