/*
 * Draws a full-width panel listing two groups of BLE status strings: a fixed list near the top and
 * a moved list starting at the vertical middle. The hosting activity passes arrays through setMsgs
 * and then invalidates the view. onSizeChanged derives the panel height, margin and font size from
 * the view height, and onDraw reads those fields. The now_draw flag works as a freeze switch:
 * while it is false, setMsgs drops incoming arrays and the background turns black instead of blue.
 */
package com.caltavo.android.safetynavilite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class BLEStatusView extends View {

	/**
	 * Translucent blue while now_draw is true; bg_color_on_stop, translucent black, replaces it
	 * while updates are frozen.
	 */
	private static final int bg_color_ = Color.argb(224, 0, 64, 137);
	private static final int bg_color_on_stop = Color.argb(224, 0, 0, 0);

	private String fix_ble_strings[] = null;
	private String moved_ble_strings[] = null;

	/**
	 * Fractions of the view height for the panel height, margin and base font size; with h = 550
	 * they give a 550 px panel, a margin of about 12 px and a font of about 16 px.
	 */
	private static float status_msg_view__short_width__and__view_height__ratio_ = 1.f;
	private static float status_msg_view_margine__short_width__and__view_height__ratio_ = 0.021818181f;
	private static float status_msg_view_base_font_size__short_width__and__view_height__ratio_ = 0.02909091f;

	float status_msg_area__height_;

	float status_msg_area__top_;
	float status_msg_area__left_;
	float status_msg_area__width_;

	float status_msg_area__margin_px_;
	float base_font_size_;

	Paint paint_;

	boolean is_landscape_mode_;

	private boolean now_draw = true;

	public boolean getNowDraw() {
		return now_draw;
	}

	public void setNowDraw(boolean set) {
		now_draw = set;
	}

	public BLEStatusView(Context context) {
		super(context);
		initStatusView(context);
	}

	private void initStatusView(Context context) {

		paint_ = new Paint();
		paint_.setAntiAlias(true);

		is_landscape_mode_ = false;

		fix_ble_strings = null;
		moved_ble_strings = null;
	}

	/**
	 * Both arrays are replaced by reference only while now_draw is true. No redraw happens here,
	 * so callers invalidate afterward.
	 */
	public void setMsgs(String[] fix_ble_info, String[] moved_ble_info) {
		if (now_draw) {
			fix_ble_strings = fix_ble_info;
			moved_ble_strings = moved_ble_info;
		}
	}

	protected void onSizeChanged(int w, int h, int old_w, int old_h) {

		Log.d("STYLE", "WIDTH:" + w + " HEIGHT:" + h);
		// Every size change takes the portrait layout, whatever the width and height.
		is_landscape_mode_ = false;
		onSizeChangedPortrait(w, h);
	}

	private void onSizeChangedPortrait(int w, int h) {

		status_msg_area__height_ = h * status_msg_view__short_width__and__view_height__ratio_;

		status_msg_area__top_ = 0.f;

		status_msg_area__width_ = w;
		status_msg_area__left_ = 0.f;

		status_msg_area__margin_px_ = h * status_msg_view_margine__short_width__and__view_height__ratio_;

		base_font_size_ = h * status_msg_view_base_font_size__short_width__and__view_height__ratio_;
	}

	protected void onDraw(Canvas canvas) {

		paint_.setStyle(Paint.Style.FILL);

		if (now_draw) {
			paint_.setColor(bg_color_);
		} else {
			paint_.setColor(bg_color_on_stop);
		}
		canvas.drawRect(status_msg_area__left_, status_msg_area__top_,
				status_msg_area__left_ + status_msg_area__width_,
				status_msg_area__top_ + status_msg_area__height_, paint_);

		paint_.setColor(Color.WHITE);
		paint_.setTextSize(base_font_size_);

		if (fix_ble_strings != null) {

			float move_info_msg_lines_height = fix_ble_strings.length + base_font_size_;

			if (is_landscape_mode_ == false) {

				// The fixed list puts its header at y = 50, then one string per base_font_size_
				// step; with a 16 px font, two strings land at 66 and 82.
				float cur_y = 50;

				float cur_x = 2.0f * status_msg_area__margin_px_;
				try {
					canvas.drawText("固定BLE", cur_x, cur_y, paint_);
					for (String msg : fix_ble_strings) {
						cur_y += base_font_size_;
						canvas.drawText(msg, cur_x, cur_y, paint_);
					}

					// The moved list restarts at the panel's vertical middle plus the same 50 px
					// offset, for example 325 for a 550 px panel, so a long fixed list can run
					// into it.
					cur_y = 50 + status_msg_area__height_ / 2;
					canvas.drawText("移動BLE", cur_x, cur_y, paint_);
					for (String msg : moved_ble_strings) {
						cur_y += base_font_size_;
						canvas.drawText(msg, cur_x, cur_y, paint_);
					}
				} catch (Exception e) {

				}

			} else {

				float cur_x = status_msg_area__left_
						+ status_msg_area__margin_px_;
				float cur_y = status_msg_area__height_ * 0.5f
						- move_info_msg_lines_height * 0.5f - base_font_size_;

				try {
					for (String msg : fix_ble_strings) {
						canvas.drawText(msg, cur_x, cur_y, paint_);

						cur_y += base_font_size_;
						Log.d("SN", "onDraw BLE ??");
					}
				} catch (Exception e) {

				}
			}
		}
	}
}
