package image.transform

import android.graphics.Color
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Transformation

/**
 * The rounding (corners or oval) and border that the image loader applies to a picture.
 */
class ImageTransform {
    var borderWidth: Int = 0
    var borderAlpha: Float = 1.0f
    var cornerRadius: Float = 0f
    var isOval: Boolean = false

    /**
     * borderAlpha runs 0 to 1; 0.5 gives alpha 127 on a white border, since toInt truncates 127.5.
     */
    fun build(): Transformation = RoundedTransformationBuilder()
        .borderWidth(borderWidth.toFloat())
        .borderColor(Color.argb((borderAlpha * 255).toInt(), 255, 255, 255))
        .cornerRadius(cornerRadius)
        .oval(isOval)
        .build()
}
