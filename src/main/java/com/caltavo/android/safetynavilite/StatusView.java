/*
 * Draws a mostly opaque black status panel at the top of the view, with the selected move-mode
 * profile's icon at its left and message lines beside it, and reports taps on that icon to a
 * listener. The constructor reads the profiles and the selected index from the profile manager.
 * Each size change works out the panel, margin, font size and icon position from the view height,
 * then decodes and rescales every profile icon, so a size change must come before the first draw
 * or touch. Touches go through a GestureDetector: a press inside the icon sets a flag that grays
 * its background, a single tap while the flag is set calls the listener, and lifting the finger
 * clears the flag.
 */
package com.caltavo.android.safetynavilite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;

public class StatusView extends View implements GestureDetector.OnGestureListener {
		/**
		 * Alpha 224 of 255, so the black panel lets a little of what is behind it show through.
		 */
		private static final int bg_color_ = Color.argb(224,0,0,0);

		/**
		 * Each ratio is multiplied by the view height in portrait layout, so the whole panel
		 * scales with the view.
		 */
		private static float status_msg_view__short_width__and__view_height__ratio_;
		private static float status_msg_view_margine__short_width__and__view_height__ratio_;
		private static float status_msg_view_base_font_size__short_width__and__view_height__ratio_;
		
		static {
			// With a 530-pixel-tall view these give a 400-pixel panel, a 36-pixel margin and a
			// 48-pixel font.
			status_msg_view__short_width__and__view_height__ratio_ = 320.0f/424.0f;
			status_msg_view_margine__short_width__and__view_height__ratio_ = 36.0f/530.0f;
			status_msg_view_base_font_size__short_width__and__view_height__ratio_ = 48.0f/530.0f;
		}

		/**
		 * Static but overwritten with the manager's profile count in each initStatusView; it sizes
		 * the icon array, which the loop fills by profile index.
		 */
		private static int num_profiles_ = 5;
		private MoveModeProfile[] move_mode_profiles_;

		private MoveModeProfileManager move_mode_profile_mgr_;

		private String[] msgs_;
		Paint paint_;
		
		/**
		 * May be null; onSingleTapUp checks before calling it.
		 */
		StatusViewEventListener event_listener_;
		
		/**
		 * Its parity decides which of the two icons profile 5 shows.
		 */
		private int draw_counter_ = 0;

		float status_msg_area__top_;
		float status_msg_area__left_;
		float status_msg_area__width_;
		float status_msg_area__height_;
		float status_msg_area__margin_px_;
		float base_font_size_;
		
		/**
		 * Used directly as an index into the icon array, so it must lie within the profile count
		 * whenever the view draws or is touched.
		 */
		private int selected_move_mode_profile_index_;

		Bitmap[] mode_large_icons_;
		Bitmap mode_dummy_icon;

		float move_mode_icon__top_;
		float move_mode_icon__left_;

		GestureDetector gesture_detector_;
		boolean is_landscape_mode_;
		
		public interface StatusViewEventListener {
			void onClickedMoveModeButton();
		}
		
		public StatusView(Context context, MoveModeProfileManager move_mode_profile_mgr, StatusViewEventListener event_listener){
			super(context);
			
			event_listener_ = event_listener;
			
			move_mode_profile_mgr_ = move_mode_profile_mgr;
			
			initStatusView(context);
		}
		
		private void initStatusView(Context context){
			paint_ = new Paint();
			paint_.setAntiAlias(true);

			gesture_detector_ = new GestureDetector(context, this);
			is_landscape_mode_ = false;

			// The context must be an Activity, or this cast throws ClassCastException.
			num_profiles_ = move_mode_profile_mgr_.getDefaultMoveProfile((Activity)context).length;
			move_mode_profiles_ = move_mode_profile_mgr_.getDefaultMoveProfile((Activity)context);
			
			selected_move_mode_profile_index_ = move_mode_profile_mgr_.getSelectedProfileIndex();

			// While null, onDraw draws only the panel and the icon.
			msgs_ = null;
		}

		/**
		 * Only the reference is kept and no redraw is requested, so the text changes on the next
		 * draw.
		 */
		public void setMsgs(String[] msgs) {
			msgs_ = msgs;
		}

		/**
		 * No redraw is requested here either; the new icon appears on the next draw.
		 */
		public void setMoveMode(int move_mode_profile_index){
			selected_move_mode_profile_index_ = move_mode_profile_index;
		}
		
		@Override
		protected void onSizeChanged(int width, int height, int oldw, int oldh) {
			
			Log.d("STYLE","WIDTH:"+width+" HEIGHT:"+height);

			// the layout is always portrait
			is_landscape_mode_ = false;
			onSizeChangedPortrait(width, height);

		}

		private void onSizeChangedPortrait(int width, int height) {
			// Example: at 1080 by 530 the panel is 1080 by 400 at the origin, and the icon area is
			// 400 - 2*36 = 328 pixels square at (36, 36).
			status_msg_area__height_ = height * status_msg_view__short_width__and__view_height__ratio_ ;
			status_msg_area__top_ = 0;
			status_msg_area__width_ = width;
			status_msg_area__left_ = 0 ;
			
			status_msg_area__margin_px_ = height * status_msg_view_margine__short_width__and__view_height__ratio_;
			float move_mode_icon_width_and_height = status_msg_area__height_ - status_msg_area__margin_px_*2.0f;

			Log.d("STYLE","icon width & height:"+Float.toString(move_mode_icon_width_and_height));
			
			
			move_mode_icon__left_ = status_msg_area__left_ + status_msg_area__margin_px_;
			move_mode_icon__top_  = status_msg_area__top_ + status_msg_area__margin_px_;
			base_font_size_ = height * status_msg_view_base_font_size__short_width__and__view_height__ratio_;

			mode_large_icons_ = new Bitmap[num_profiles_];

			// scale the icons to the icon area size
			Matrix matrix = new Matrix();
			mode_dummy_icon = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_512_dummy_red);
			// The scale comes from the width alone and is used for both axes, so the aspect ratio
			// is kept; a 656-pixel-wide source scales by 0.5.
			float wScale = move_mode_icon_width_and_height/mode_dummy_icon.getWidth();	
			matrix.setScale(wScale,wScale);
			mode_dummy_icon = Bitmap.createBitmap(mode_dummy_icon, 0, 0, mode_dummy_icon.getWidth(), mode_dummy_icon.getHeight(), matrix, false);
			
			int i = 0;
			// Icons are stored in profile order, so icon i belongs to profile i and matches the
			// selected index.
			for(MoveModeProfile one_profile : move_mode_profiles_){
				mode_large_icons_[i] = BitmapFactory.decodeResource(getContext().getResources(), one_profile.view_icon_rsid_);
				wScale = move_mode_icon_width_and_height/mode_large_icons_[i].getWidth();	
				matrix.setScale(wScale,wScale);
				mode_large_icons_[i] = Bitmap.createBitmap(mode_large_icons_[i], 0, 0,mode_large_icons_[i].getWidth(), mode_large_icons_[i].getHeight(), matrix, false);
				i++;
			}
			
		}
		
		private void onSizeChangedLandscape(int width, int height) {
			// This layout puts the panel in a strip on the right, as wide as the short-side ratio
			// of the width and as tall as the view, with double margins around the icon and a font
			// 0.8 times the portrait size.
			status_msg_area__width_ = width * status_msg_view__short_width__and__view_height__ratio_;
			status_msg_area__top_ = 0;
			status_msg_area__height_ = height ;
			status_msg_area__left_ = width - status_msg_area__width_ ;
			status_msg_area__margin_px_ = width * status_msg_view_margine__short_width__and__view_height__ratio_;
			float move_mode_icon_width_and_height = status_msg_area__width_ - status_msg_area__margin_px_*4.0f;

			
			move_mode_icon__left_ = status_msg_area__left_ + status_msg_area__margin_px_*2.0f;
			move_mode_icon__top_  = status_msg_area__top_ + status_msg_area__margin_px_*2.0f;
			base_font_size_ = width * status_msg_view_base_font_size__short_width__and__view_height__ratio_*0.8f;

			mode_large_icons_ = new Bitmap[num_profiles_];

			// scale the icons to the icon area size
			Matrix matrix = new Matrix();
			mode_dummy_icon = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_512_dummy_red);
			float wScale = move_mode_icon_width_and_height/mode_dummy_icon.getWidth();	
			matrix.setScale(wScale,wScale);
			mode_dummy_icon = Bitmap.createBitmap(mode_dummy_icon, 0, 0, mode_dummy_icon.getWidth(), mode_dummy_icon.getHeight(), matrix, false);
			
			int i = 0;
			for(MoveModeProfile one_profile : move_mode_profiles_){
				mode_large_icons_[i] = BitmapFactory.decodeResource(getContext().getResources(), one_profile.view_icon_rsid_);
				wScale = move_mode_icon_width_and_height/mode_large_icons_[i].getWidth();	
				matrix.setScale(wScale,wScale);
				mode_large_icons_[i] = Bitmap.createBitmap(mode_large_icons_[i], 0, 0,mode_large_icons_[i].getWidth(), mode_large_icons_[i].getHeight(), matrix, false);
				i++;
			}
			
		}

		@Override
		protected void onDraw(Canvas canvas) {

			Log.d("Drawer","onDraw StatusView");
			
			draw_counter_ ++;

			paint_.setStyle(Paint.Style.FILL);
			paint_.setColor(bg_color_);
			// The background reaches 150 pixels below the panel's computed bottom.
			canvas.drawRect(status_msg_area__left_,status_msg_area__top_,status_msg_area__left_+status_msg_area__width_,status_msg_area__top_+status_msg_area__height_ + 150.0f, paint_);

			// While the icon is pressed, a gray square the size of the icon is drawn behind it.
			if (on_down_button_flag_){
				paint_.setColor(Color.GRAY);
				canvas.drawRect(move_mode_icon__left_,move_mode_icon__top_, move_mode_icon__left_ + mode_large_icons_[selected_move_mode_profile_index_].getWidth(), move_mode_icon__top_ + mode_large_icons_[selected_move_mode_profile_index_].getHeight(), paint_);
			}
			
			// profile 5 blinks: every other draw shows the dummy icon
			if((draw_counter_ % 2 == 0) && (selected_move_mode_profile_index_ == 5)){
				canvas.drawBitmap(mode_dummy_icon,move_mode_icon__left_, move_mode_icon__top_, null);				
			}else{
			canvas.drawBitmap(mode_large_icons_[selected_move_mode_profile_index_],move_mode_icon__left_, move_mode_icon__top_, null);
			}

			

			paint_.setColor(Color.WHITE);
			paint_.setTextSize(base_font_size_);

			if(msgs_ != null) {
				float msg_lines_height = base_font_size_ + msgs_.length;

				if(is_landscape_mode_ == false){
					// portrait mode

					// draw text
					float msg_left = move_mode_icon__left_ + mode_large_icons_[selected_move_mode_profile_index_].getWidth() + status_msg_area__margin_px_*2.0f;
					// Example: with a 328-pixel icon, a 36-pixel margin and a 48-pixel font, the
					// text starts at x = 436; three lines give a height of 48 + 3 = 51, so the
					// first baseline is 200 - 25.5 - 48 - 50 = 76.5, and each later line is 48
					// lower.
					float msg_top = status_msg_area__top_ + status_msg_area__height_ * 0.5f - msg_lines_height*0.5f - base_font_size_-50.0f;
					int msg_line =0;
					
					for(String msg : msgs_) {
						// lines from the ninth on start below the icon instead of beside it
						if(msg_line>=8){
							// Subtracting the icon's right edge (364 in the example) leaves x =
							// 72, twice the margin from the panel's left.
							canvas.drawText(msg, msg_left - (move_mode_icon__left_ + mode_large_icons_[selected_move_mode_profile_index_].getWidth()) , msg_top,paint_);
						}else{
							canvas.drawText(msg, msg_left , msg_top,paint_);
						}
						msg_line++;
						msg_top += base_font_size_;
					}

				} else {

					float msg_left = status_msg_area__left_ + status_msg_area__margin_px_;
					
					float msg_area_height = status_msg_area__height_ - (move_mode_icon__top_ + mode_large_icons_[selected_move_mode_profile_index_].getHeight());
					// This centers the text block in the space below the icon instead of beside
					// it.
					float msg_top = msg_area_height * 0.5f - msg_lines_height*0.5f + move_mode_icon__top_ + mode_large_icons_[selected_move_mode_profile_index_].getHeight() - base_font_size_;

					for(String msg : msgs_) {
						canvas.drawText(msg,msg_left, msg_top,paint_);
						msg_top += base_font_size_;
					}
				}
			}
		}

		/**
		 * Set by onDown and cleared when the finger lifts; onDraw and onSingleTapUp read it.
		 */
		private boolean on_down_button_flag_;
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// The detector runs first, so on ACTION_UP onSingleTapUp still sees the flag set
			// before the switch below clears it.
			boolean ret_flag = gesture_detector_.onTouchEvent(event);

			switch(event.getAction()){			
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if(on_down_button_flag_ == true){
					on_down_button_flag_ = false;
					invalidate();
				}
				break;
			}
			// Returning false for a press outside the icon means the rest of that gesture is not
			// delivered to this view.
			return ret_flag;
		}

		@Override
		public boolean onDown(MotionEvent event){
			float x = event.getX(); 
			float y = event.getY();
			// Cleared first, so a press outside the icon never leaves an old highlight set.
			on_down_button_flag_ = false;
			
			boolean ret_flag = false;
			// The bounds are inclusive, so a press exactly on the icon's edge counts as inside.
			if (x < move_mode_icon__left_ || x > move_mode_icon__left_ + mode_large_icons_[selected_move_mode_profile_index_].getWidth() || y < move_mode_icon__top_ || y > move_mode_icon__top_ + mode_large_icons_[selected_move_mode_profile_index_].getHeight()) {
				
			} else {
				on_down_button_flag_ = true;
				invalidate();
				ret_flag = true;
			}
			
			return ret_flag;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocity_x,
				float velocity_y) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent start_event, MotionEvent cur_event, float distance_x,
				float distance_y) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {


			// The flag is set only when the press that started this tap landed inside the icon.
			if(on_down_button_flag_ == true){
				if(event_listener_ != null ){
					event_listener_.onClickedMoveModeButton();
				}
			}
			
			return false;
		}

}
