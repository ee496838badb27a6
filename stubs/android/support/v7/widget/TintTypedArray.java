package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's appcompat TintTypedArray (not served): a TypedArray that
 * reads colour state lists through AppCompatResources. Only the members this app calls.
 */
public class TintTypedArray {

    private final Context context;
    private final TypedArray wrapped;

    private TintTypedArray(Context context, TypedArray array) {
        this.context = context;
        this.wrapped = array;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
                                                        int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context,
                context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public int getResourceId(int index, int defValue) {
        return wrapped.getResourceId(index, defValue);
    }

    /**
     * A referenced colour resource is loaded through AppCompatResources; an inline colour is read
     * as it is. Null when the attribute is not set.
     */
    public ColorStateList getColorStateList(int index) {
        if (wrapped.hasValue(index)) {
            int resourceId = wrapped.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return wrapped.getColorStateList(index);
    }

    public void recycle() {
        wrapped.recycle();
    }
}
