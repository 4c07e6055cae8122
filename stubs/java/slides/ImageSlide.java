// Stand-in for the image slider library's image slide: an ImageView loading the URL through Glide.
package slides;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageSlide extends Slide {

    private ImageView imageView;

    public ImageSlide(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(v -> onClick());
            Glide.with(context).load(url).apply(options).into(imageView);
        }
        return imageView;
    }
}
