/*
 * Shows an integer and a "step count" label in red on a light gray background. The font is 20% of
 * the shorter side, so 1080 by 1920 gives a 216 px number and a label of about 69 px. Both start
 * 700 px left of the right edge, with baselines 300 px and 400 px above the bottom.
 */
package com.caltavo.android.safetynavilite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public class SafetyNaviAnnounceView extends View {
	private Paint paint_;
	private int val_;
	private float base_font_size_;

	public SafetyNaviAnnounceView(Context context) {
		super(context);

		setFocusable(true);

		paint_ = new Paint();
		paint_.setAntiAlias(true);
		paint_.setTypeface(Typeface.DEFAULT_BOLD);

		val_ = 0;

		base_font_size_ = 1.0f;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (w <= h)
		{
			// The shorter side sets the font, so rotating the screen keeps the same size.
			base_font_size_ = (w * 200.0f / 1000.0f);
			paint_.setTextSize(base_font_size_);
		} else
		{
			base_font_size_ = (h * 200.0f / 1000.0f);
			paint_.setTextSize(base_font_size_);
		}
	}

	/**
	 * Unlike setMsgs in the sibling views, this setter requests its own redraw.
	 */
	public void setVal(int val) {
		val_ = val;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.rgb(220, 220, 220));

		paint_.setStyle(Paint.Style.FILL);
		paint_.setTextSize(base_font_size_);
		paint_.setColor(Color.rgb(255, 75, 65));

		String text = Integer.toString(val_);
		float text_width = paint_.measureText(text);

		canvas.drawText(text, this.getWidth() - 700, this.getHeight() - 300,
				paint_);

		paint_.setTextSize(base_font_size_ * 0.32f);
		paint_.setColor(Color.rgb(255, 75, 65));

		text = "step count";
		text_width = paint_.measureText(text);
		canvas.drawText(text, this.getWidth() - 700, this.getHeight() - 400,
				paint_);

	}
}
