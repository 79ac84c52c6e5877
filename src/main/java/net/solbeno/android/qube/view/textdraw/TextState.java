/*
 * Holds one text's content, color, position, bounds, size, rotation and visibility as mutable
 * public fields, in both source-image and view coordinates. It travels through a Parcel:
 * writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that same
 * order.
 */
package net.solbeno.android.qube.view.textdraw;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What TextDrawView keeps of one text, saved and restored with the view's state. Raw values are
 * in source image coordinates, view values in view coordinates.
 */
public class TextState implements Parcelable {

    public static final long UNDEFINED_ID = -1;

    public long id;
    public String text;
    public int color;
    public PointF positionRaw;
    /**
     * Null until the image is ready.
     */
    public PointF positionView;
    public RectF boundsView;
    public RectF boundsRaw;
    public float textSizeRaw;
    public float textSizeView;
    public float rotation;
    public boolean isVisible;

    public TextState(long id, String text, int color, PointF positionRaw, PointF positionView, RectF boundsView,
                     RectF boundsRaw, float textSizeRaw, float textSizeView, float rotation, boolean isVisible) {
        // The given PointF and RectF objects are stored, not copied, so later changes made through
        // the caller's references show here too.
        this.id = id;
        this.text = text;
        this.color = color;
        this.positionRaw = positionRaw;
        this.positionView = positionView;
        this.boundsView = boundsView;
        this.boundsRaw = boundsRaw;
        this.textSizeRaw = textSizeRaw;
        this.textSizeView = textSizeView;
        this.rotation = rotation;
        this.isVisible = isVisible;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(text);
        dest.writeInt(color);
        // writeParcelable records null objects as well, and readParcelable gives them back as
        // null.
        dest.writeParcelable(positionRaw, flags);
        dest.writeParcelable(positionView, flags);
        dest.writeParcelable(boundsView, flags);
        dest.writeParcelable(boundsRaw, flags);
        dest.writeFloat(textSizeRaw);
        dest.writeFloat(textSizeView);
        dest.writeFloat(rotation);
        // Stored as 1 or 0; the reader maps only 1 to true.
        dest.writeInt(isVisible ? 1 : 0);
    }

    public static final Creator<TextState> CREATOR = new Creator<TextState>() {
        @Override
        public TextState createFromParcel(Parcel in) {
            ClassLoader classLoader = TextState.class.getClassLoader();
            // Arguments must follow the write order exactly. A new field has to go in at the same
            // place in both methods, or every later value is read as the wrong type.
            return new TextState(
                    in.readLong(),
                    in.readString(),
                    in.readInt(),
                    (PointF) in.readParcelable(classLoader),
                    (PointF) in.readParcelable(classLoader),
                    (RectF) in.readParcelable(classLoader),
                    (RectF) in.readParcelable(classLoader),
                    in.readFloat(),
                    in.readFloat(),
                    in.readFloat(),
                    in.readInt() == 1);
        }

        @Override
        public TextState[] newArray(int size) {
            return new TextState[size];
        }
    };
}
