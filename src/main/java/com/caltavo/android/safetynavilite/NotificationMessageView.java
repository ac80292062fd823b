/*
 * Draws a translucent red panel filling the view and a stack of message lines, starting with two
 * built-in strings until setMsgs replaces them. onSizeChanged picks portrait when the width does
 * not exceed the height, and landscape otherwise. It derives the panel bounds, margin, an anchor
 * point and the font size from the height in portrait or the width in landscape. onDraw reads
 * these fields and centers the lines vertically, with offsets that differ per orientation. setMsgs
 * does not redraw, so callers must invalidate.
 */
package com.caltavo.android.safetynavilite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;


public class NotificationMessageView extends View {

	private static final int bg_color_ = Color.argb(224, 255, 0, 0);

	private String msgs_[];

	/**
	 * Fractions of the reference side, which is the height in portrait and the width in landscape;
	 * with 330 px they give a 330 px panel, about a 7.2 px margin and a 20 px font.
	 */
	private static float status_msg_view__short_width__and__view_height__ratio_ = 1.f;
	private static float status_msg_view_margine__short_width__and__view_height__ratio_ = 0.021818181f;
	private static float status_msg_view_base_font_size__short_width__and__view_height__ratio_ = 0.060606062f;

	float status_msg_area__height_;

	float status_msg_area__top_;
	float status_msg_area__left_;
	float status_msg_area__width_;

	float status_msg_area__margin_px_;
	float base_font_size_;

	float move_mode_icon__left_;
	float move_mode_icon__top_;

	Paint paint_;

	boolean is_landscape_mode_;

	public NotificationMessageView(Context context) {
		super(context);
		initNotificationMessageView(context);
	}

	private void initNotificationMessageView(Context context) {

		paint_ = new Paint();
		paint_.setAntiAlias(true);

		is_landscape_mode_ = false;

		msgs_ = new String[] { "初期", "テスト" };
	}

	public void setMsgs(String[] msgs) {
		msgs_ = msgs;
	}

	protected void onSizeChanged(int w, int h, int old_w, int old_h) {

		// A square view counts as portrait.
		if (w <= h) {
			is_landscape_mode_ = false;
			onSizeChangedPortrait(w, h);
		} else {
			is_landscape_mode_ = true;
			onSizeChangedLandscape(w, h);
		}
	}

	private void onSizeChangedPortrait(int w, int h) {
		status_msg_area__height_ = h
				* status_msg_view__short_width__and__view_height__ratio_;

		status_msg_area__top_ = 0.f;

		status_msg_area__width_ = w;
		status_msg_area__left_ = 0.f;

		status_msg_area__margin_px_ = h
				* status_msg_view_margine__short_width__and__view_height__ratio_;

		float status_msg_area_internal_heihgt_ = status_msg_area__height_ - 2.f
				* status_msg_area__margin_px_;

		// The anchor sits one margin in from the panel's top-left corner. onDraw uses its left
		// edge as the text's horizontal base in portrait, and its top in landscape.
		move_mode_icon__left_ = status_msg_area__left_
				+ status_msg_area__margin_px_;
		move_mode_icon__top_ = status_msg_area__top_
				+ status_msg_area__margin_px_;

		base_font_size_ = h
				* status_msg_view_base_font_size__short_width__and__view_height__ratio_;
	}

	private void onSizeChangedLandscape(int w, int h) {
		status_msg_area__width_ = w
				* status_msg_view__short_width__and__view_height__ratio_;

		status_msg_area__top_ = 0.f;

		status_msg_area__height_ = h;
		// With the ratio at 1 the panel width equals w, so left is 0. The font is 80% of the
		// portrait formula applied to w, for example 16 px when w = 330.
		status_msg_area__left_ = w - status_msg_area__width_;

		status_msg_area__margin_px_ = w
				* status_msg_view_margine__short_width__and__view_height__ratio_;

		float status_msg_area_internal_width_ = status_msg_area__width_ - 4.f
				* status_msg_area__margin_px_;

		move_mode_icon__left_ = status_msg_area__left_ + 2.f
				* status_msg_area__margin_px_;
		move_mode_icon__top_ = status_msg_area__top_ + 2.f
				* status_msg_area__margin_px_;

		base_font_size_ = w
				* status_msg_view_base_font_size__short_width__and__view_height__ratio_
				* 0.8f;
	}

	protected void onDraw(Canvas canvas) {
		paint_.setStyle(Paint.Style.FILL);

		paint_.setColor(bg_color_);
		canvas.drawRect(status_msg_area__left_, status_msg_area__top_,
				status_msg_area__left_ + status_msg_area__width_,
				status_msg_area__top_ + status_msg_area__height_, paint_);

		paint_.setColor(Color.WHITE);
		paint_.setTextSize(base_font_size_);

		if (msgs_ != null) {
			float move_info_msg_lines_height = msgs_.length
					* base_font_size_;

			if (is_landscape_mode_ == false) {
				float cur_x = move_mode_icon__left_ + 2
						* status_msg_area__margin_px_;
				// Portrait trace with h = 330, two lines and a 20 px font: 165 - 20 + 0 - 20 - 50
				// = 75, so the lines sit at 75 and 95. x is three margins in, about 21.6 px.
				float cur_y = status_msg_area__height_ * 0.5f
						- move_info_msg_lines_height * 0.5f
						+ status_msg_area__top_ - base_font_size_ - 50.0f;
				for (String msg : msgs_) {
					canvas.drawText(msg, cur_x, cur_y, paint_);
					cur_y += base_font_size_;
				}
			} else {
				float cur_x = status_msg_area__left_
						+ status_msg_area__margin_px_;
				// Landscape centers the lines in the space below the anchor's top and starts them
				// one margin from the panel's left edge. Each line then moves down by one font
				// size.
				float cur_y = (status_msg_area__height_ - move_mode_icon__top_)
						* 0.5f - move_info_msg_lines_height * 0.5f
						+ move_mode_icon__top_ - base_font_size_;
				for (String msg : msgs_) {
					canvas.drawText(msg, cur_x, cur_y, paint_);
					cur_y += base_font_size_;
				}

			}
		}

	}
}
