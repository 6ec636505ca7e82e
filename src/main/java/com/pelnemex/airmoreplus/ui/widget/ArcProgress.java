/*
 * Draws a ring or arc progress indicator. A full-length background arc is drawn first, and a
 * second arc over it sweeps the share progress/max of the arc angle, with optional centered
 * percent text. The constructor reads colors, sizes, angle, max and progress from the ArcProgress
 * styleable, falling back to defaults, then builds the paints. Every setter ends in invalidate,
 * which is overridden to rebuild the paints before redrawing, so changed colors and widths take
 * effect. onMeasure fixes the arc bounds from the measure specs, and onDraw reads them along with
 * progress and max.
 */
package com.pelnemex.airmoreplus.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.airmore.plus.R;

public class ArcProgress extends View {

	private final float defaultStrokeWidth;
	private final int defaultColor;
	private final int defaultUnfinishedColor;
	private final int defaultTextColor;
	private float defaultTextSize;
	private final int defaultMax;
	private final int minSize;

	/**
	 * The default arc angle of 360 degrees gives a closed ring.
	 */
	private final float fullAngle;

	/**
	 * Bounds of the arc, inset by half the stroke in onMeasure so the stroke stays inside the
	 * view.
	 */
	private RectF arcRect = new RectF();
	private float strokeWidth;
	private float radius;
	private float centerX,centerY;

	private Paint finishedPaint;
	private Paint unfinishedPaint;
	protected Paint textPaint;

	private int finishedStrokeColor;
	private int unfinishedStrokeColor;

	private int textColor;
	private float textSize;
	private float arcAngle;
	private int max;
	private int progress = 0;
	private boolean showProgressText = false;

	public ArcProgress(Context context) {
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel; 4dp at density 2.625 gives 10.5 +
	 * 0.5 = 11 px.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float spToPx(Context context, float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public ArcProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		defaultColor = Color.WHITE;
		defaultUnfinishedColor = Color.rgb(72, 106, 176);
		defaultTextColor = Color.rgb(66, 145, 241);
		defaultMax = 100;
		fullAngle = 360;
		defaultTextSize = spToPx(context,18);
		minSize = dpToPx(context,100);
		defaultTextSize = spToPx(context,40);
		defaultStrokeWidth = dpToPx(context,4);

		// The defaults above are set before this point so initAttributes can fall back to them;
		// the array is recycled right after use.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ArcProgress, defStyle, 0);
		initAttributes(a);
		a.recycle();

		initPaints();

	}

	/**
	 * Attributes are read by raw index in the ArcProgress styleable, so these indices must match
	 * the declared attribute order. setMax runs before setProgress so the initial progress is
	 * clamped against the new max.
	 */
	protected void initAttributes(TypedArray attributes) {
		finishedStrokeColor = attributes.getColor(1, defaultColor);
		unfinishedStrokeColor = attributes.getColor(7, defaultUnfinishedColor);
		textColor = attributes.getColor(5, defaultTextColor);
		textSize = attributes.getDimension(6, defaultTextSize);
		arcAngle = attributes.getDimension(0, fullAngle);
		setMax(attributes.getInt(2, defaultMax));
		setProgress(attributes.getInt(3, 0));
		strokeWidth = attributes.getDimension(4, defaultStrokeWidth);
	}

	/**
	 * Builds fresh paints from the current fields and runs on every invalidate, so this is where
	 * color and width changes reach drawing. In onDraw the unfinished paint draws both arcs, with
	 * its color switched between them.
	 */
	protected void initPaints() {
		textPaint = new TextPaint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		unfinishedPaint = new Paint();
		unfinishedPaint.setColor(defaultUnfinishedColor);
		unfinishedPaint.setAntiAlias(true);
		unfinishedPaint.setStrokeWidth(strokeWidth);
		unfinishedPaint.setStyle(Paint.Style.STROKE);
		unfinishedPaint.setStrokeCap(Paint.Cap.ROUND);

		finishedPaint = new Paint();
		finishedPaint.setColor(finishedStrokeColor);
		finishedPaint.setAntiAlias(true);
		finishedPaint.setStrokeWidth((float) (strokeWidth * 0.2));
		finishedPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void invalidate() {
		initPaints();
		super.invalidate();
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Values above max are clamped to max; values below zero are stored as given.
		this.progress = progress > getMax() ? getMax() : progress;
		invalidate();
	}

	/**
	 * Animates from the current progress to the target over 500 ms, calling setProgress on every
	 * frame, and the end listener sets the exact target once more. On API 14 and below, or when
	 * animated is false, progress jumps to the target at once.
	 */
	public void setProgressAnimated(final int progress, boolean animated) {
		if (Build.VERSION.SDK_INT > 14 && animated) {
			ValueAnimator animator = ValueAnimator.ofInt(getProgress(), progress).setDuration(500);
			animator.start();
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setProgress(progress);
				}
			});
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int i = (Integer) valueAnimator.getAnimatedValue();
					setProgress(i);
				}
			});
		} else {
			setProgress(progress);
		}
	}

	public int getMax() {
		return max;
	}

	/**
	 * Zero or negative values are ignored and leave the previous max in place.
	 */
	public void setMax(int max) {
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public int getFinishedStrokeColor() {
		return finishedStrokeColor;
	}

	public void setFinishedStrokeColor(int finishedStrokeColor) {
		this.finishedStrokeColor = finishedStrokeColor;
		invalidate();
	}

	public int getUnfinishedStrokeColor() {
		return unfinishedStrokeColor;
	}

	public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
		this.unfinishedStrokeColor = unfinishedStrokeColor;
		invalidate();
	}

	public float getArcAngle() {
		return arcAngle;
	}

	public void setArcAngle(float arcAngle) {
		this.arcAngle = arcAngle;
		invalidate();
	}

	public void setShowProgressText(boolean show){
		this.showProgressText = show;
		invalidate();
	}

	/**
	 * Both suggested minimums use the same 100dp, so the default shape is square.
	 */
	@Override
	protected int getSuggestedMinimumHeight() {
		return minSize;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return minSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bounds come from the spec sizes rather than getWidth, so they reflect the size being
		// measured; a 200 px spec with a 10 px stroke gives a rectangle from 5 to 195.
		arcRect.set(strokeWidth/2, strokeWidth/2, MeasureSpec.getSize(widthMeasureSpec)-strokeWidth/2,
				MeasureSpec.getSize(heightMeasureSpec)-strokeWidth/2);

		radius = (float) ((getWidth()/2.0f)*0.8);
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centers the arc on 270 degrees, the top, since Android angles run clockwise from three
		// o'clock. With arcAngle 360, progress 30 and max 100, the start is 90 (the bottom) and
		// the sweep is 0.3 * 360 = 108 degrees.
		float startAngle = 270 - arcAngle / 2;
		float finishedSweepAngle = progress / (float)getMax() * arcAngle;
		float finishedStartAngle = startAngle;
		if (progress > getMax())
			finishedSweepAngle = arcAngle;
		unfinishedPaint.setColor(unfinishedStrokeColor);
		// The background arc is drawn first, then the progress arc over it in the finished color
		// using the same paint.
		canvas.drawArc(arcRect, startAngle, arcAngle, false, unfinishedPaint);
		unfinishedPaint.setColor(finishedStrokeColor);
		canvas.drawArc(arcRect, finishedStartAngle, finishedSweepAngle, false, unfinishedPaint);

		if(showProgressText) {
			// Integer math truncates: progress 2 of max 3 gives 200 / 3 = 66%.
			String text = getProgress() * 100 / getMax() + "%";
			textPaint.setColor(textColor);
			textPaint.setTextSize(textSize);
			// ascent is negative, so this sum is the offset that centers the glyph box; with
			// height 200, ascent -30 and descent 8, the baseline is (200 + 22) / 2 = 111.
			float textHeigt = (textPaint.descent() + textPaint.ascent());

			float baseline = ((getHeight()-textHeigt)/2);
			canvas.drawText(text, ((getWidth()-textPaint.measureText(text))/2), baseline, textPaint);
		}
	}
}
