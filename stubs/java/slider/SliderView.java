// Stand-in for the image slider library's view: shows its slides one at a time; a horizontal fling
// shows the next/previous one, a tap goes to the shown slide's click listener.
package slider;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import slides.Slide;

public class SliderView extends FrameLayout {

    private final List<Slide> slides = new ArrayList<>();
    private int current;
    private final GestureDetector gestureDetector;

    public SliderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (slides.size() < 2 || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                showSlide(velocityX < 0 ? current + 1 : current - 1);
                return true;
            }
        });
    }

    public void addSlide(Slide slide) {
        slides.add(slide);
        View view = slide.getView();
        view.setVisibility(slides.size() - 1 == current ? View.VISIBLE : View.GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void showSlide(int position) {
        slides.get(current).getView().setVisibility(View.GONE);
        current = (position + slides.size()) % slides.size();
        slides.get(current).getView().setVisibility(View.VISIBLE);
    }

    // A fling takes the gesture from the slide (which then sees a cancel, not a tap).
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return true;
    }
}
