package pt.beware.mysight.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * A thumbnail cell of the gallery grid: the grid gives it its height, and the photo fills the cell
 * cropped to it.
 */
public class GridImageView extends ImageView {

    public GridImageView(Context context) {
        super(context);
        // The photo fills the cell without being stretched; its edges are cut off instead.
        setScaleType(ScaleType.CENTER_CROP);
    }
}
