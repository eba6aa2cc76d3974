/*
 * Dial view that lets the user set a time by dragging around the top-center point, and draws the
 * dial rotated to match. A touch-down records a start angle, each move adds ten units of time per
 * degree turned, and release rounds the time to a whole multiple of 60. Every change clamps at
 * zero, redraws and passes the time as an int to every TimerListener. The height is half the
 * width, and the bitmaps are drawn centered on the top edge, so only their lower half is visible.
 */
package pl.quanenex.uwielbiam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import pl.quanenex.uwielbiam.R;

public class TimerView extends ImageView {

    /**
     * Never negative, because setTime clamps it.
     */
    private double time;
    private boolean setupEnabled = true;

    Matrix m;

    /**
     * True until the first onDraw scales the bitmaps to the view's width.
     */
    private boolean firstRun;

    Bitmap shadow;
    Bitmap top;
    Bitmap bottom;

    public void addObserver(TimerListener tl) {
        observers.add(tl);
    }

    public void notifyObservers() {
        for (TimerListener tl : observers) {
            tl.onTimeChanged(this.getTime());
        }
    }

    private List<TimerListener> observers = new ArrayList<TimerListener>();


    public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TimerView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
        time = 0;
        firstRun = true;
        m = new Matrix();

        shadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.timer_shadow);
        top = BitmapFactory.decodeResource(context.getResources(), R.drawable.timer_top);
        bottom = BitmapFactory.decodeResource(context.getResources(), R.drawable.timer_bottom);
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height follows the width only, e.g. width 600 gives height 300, whatever the height spec
		// says.
		int height = width / 2;

        setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        if (firstRun) {
            // Scaled once, with the width at the first draw; a later width change keeps the old
            // sizes.
            shadow = Bitmap.createScaledBitmap(shadow, getWidth(), getWidth(), true);
            top = Bitmap.createScaledBitmap(top, (int)(getWidth() * 0.8), (int)(getWidth() * 0.8), true);
            bottom = Bitmap.createScaledBitmap(bottom, getWidth(), getWidth(), true);
            firstRun = false;
        }

        // Turns counterclockwise by one degree per ten units of time about the bitmap's center;
        // the int cast and integer division drop fractions, e.g. time 905 gives -90 degrees.
        m.setRotate(-(int)time / 10, bottom.getWidth() / 2, bottom.getHeight() / 2);
        // Lifts the rotated dial by half its height, so its center sits on the top edge.
        m.postTranslate(0, -bottom.getHeight() / 2);
        canvas.drawBitmap(bottom, m, null);

        // The top piece is 80% of the width, centered horizontally, with its middle on the top
        // edge.
        canvas.drawBitmap(top, getWidth() / 2 - top.getWidth() / 2, 0 - top.getHeight() / 2, null);
        canvas.drawBitmap(shadow, 0, 0 - shadow.getHeight() / 2, null);
    }

    public int getTime() {
        return (int)time;
    }

    public void setTime(double time) {
        // Negative values clamp to zero, so dragging past zero stops there.
        this.time = Math.max(time, 0.0);
        invalidate();
        notifyObservers();
    }

    public void setSetupEnabled(boolean enabled) {
        setupEnabled = enabled;
    }

    public boolean isSetupEnabled() {
        return setupEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (setupEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setStartAngle(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    rotate(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    equalizeTime();
                    break;
            }
        }

        // Returns true even while setup is disabled, so this view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void equalizeTime() {
        // e.g. 125 becomes round(2.08) * 60 = 120, and 150 becomes 180 because Math.round rounds
        // halves up.
        setTime(Math.round(time / 60.0) * 60);
    }

    double startAngle;
    private void rotate(float x, float y) {
        float dx = x - getWidth() / 2;
        float dy = y;
        // Angle from the top-center point, measured from straight down toward the right; moving
        // from straight below to 45 degrees right gives a delta of 45, which adds 450.
        double delta = Math.toDegrees(Math.atan2(dx, dy)) - startAngle;
        // every degree of dragging changes the time by ten
        setTime(time + (delta * 10f));
        // Resets the reference, so the next move adds only its own change.
        setStartAngle(x, y);
    }

    private void setStartAngle(float x, float y) {
        float dx = x - getWidth() / 2;
        float dy = y;
        this.startAngle = Math.toDegrees(Math.atan2(dx, dy));
    }

    public interface TimerListener {
        public void onTimeChanged(int time);
    }
}
