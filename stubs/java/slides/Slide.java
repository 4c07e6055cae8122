// Stand-in for the image slider library's slide: an image URL with Glide options, a bundle and a
// click listener; subclasses make the slide's view.
package slides;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.request.RequestOptions;

public abstract class Slide {

    public interface OnSlideClickListener {
        void onSlideClick(Slide slide);
    }

    protected final Context context;
    protected String url;
    protected RequestOptions options = new RequestOptions();
    private boolean enabled = true;
    private OnSlideClickListener onSlideClickListener;
    private Bundle bundle;

    protected Slide(Context context) {
        this.context = context;
    }

    public Slide image(String url) {
        this.url = url;
        return this;
    }

    public Slide setOptions(RequestOptions options) {
        this.options = options;
        return this;
    }

    public Slide setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Slide setOnSlideClickListener(OnSlideClickListener listener) {
        onSlideClickListener = listener;
        return this;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /** The slide's view; a tap on it must call {@link #onClick()}. */
    public abstract View getView();

    protected void onClick() {
        if (enabled && onSlideClickListener != null) onSlideClickListener.onSlideClick(this);
    }
}
