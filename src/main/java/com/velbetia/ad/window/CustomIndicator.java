/*
 * Draws a row of dot ImageViews, with one shown in the selected drawable and the rest in the
 * normal one. Builder collects the count, size, margin and both drawables, and create() passes it
 * to a constructor that builds the dots at once and selects index 0. ContentWindow moves the
 * selection by calling setCurrentPosition from its page-change listener.
 */
package com.velbetia.ad.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CustomIndicator extends LinearLayout {
	private Builder mBuilder;
	/**
	 * Starting at -1, meaning nothing selected, lets the initial setCurrentPosition(0) pass the
	 * change check.
	 */
	private int currentPosition = -1;
	private List<ImageView> views = new ArrayList<ImageView>();

	public CustomIndicator(Context context , AttributeSet attrs) {
		super(context, attrs);
		// The XML constructor keeps a default Builder with count 0 and builds no dot views.
		mBuilder = new Builder(context);
	}

	public CustomIndicator(Builder builder){
		super(builder.mContext);
		mBuilder = builder;
		initViews();
	}
	
	public void setCurrentPosition(int pos){
		// The raw pos is compared before clamping. For example, with count 3, position 2 and pos
		// 7, the check passes, the value clamps back to 2 and the same drawables are applied
		// again.
		if(currentPosition != pos){
			currentPosition = pos;
			if(currentPosition < 0){
				currentPosition = 0;
			}
			if(currentPosition > mBuilder.count - 1){
				currentPosition = mBuilder.count - 1;
			}
			// Every dot is reset to normal first, so only one dot ends up selected.
			for(int i=0;i<mBuilder.count;i++){
				if(Unit.THIS_SDK<Build.VERSION_CODES.JELLY_BEAN){
					views.get(i).setBackgroundDrawable(mBuilder.normalDrawable);
				}else{
					views.get(i).setBackground(mBuilder.normalDrawable);
				}
			}
			if(Unit.THIS_SDK<Build.VERSION_CODES.JELLY_BEAN){
				views.get(currentPosition).setBackgroundDrawable(mBuilder.selectedDrawable);
			}else{
				views.get(currentPosition).setBackground(mBuilder.selectedDrawable);
			}
		}
	}
	
	private void initViews() {
		views.clear();
		for (int i = 0; i < mBuilder.count; i++) {
			ImageView view = new ImageView(mBuilder.mContext);
			views.add(view);
			// A width or height of 0, the Builder default, falls back to WRAP_CONTENT.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mBuilder.width == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : mBuilder.width , mBuilder.height == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : mBuilder.height);
			// The margin goes only between dots, so the last dot gets none and the row stays
			// centred.
			if(i != mBuilder.count - 1){
				params.rightMargin = mBuilder.margin;
			}
			view.setLayoutParams(params);
			if(Unit.THIS_SDK<Build.VERSION_CODES.JELLY_BEAN){
				view.setBackgroundDrawable(mBuilder.normalDrawable);
			}else{
				view.setBackground(mBuilder.normalDrawable);
			}
			addView(view);
		}
		// This starts with the first dot selected. Because currentPosition begins at -1, the call
		// always takes effect.
		setCurrentPosition(0);
	}

	/**
	 * CustomIndicator reads these fields directly; count defaults to 0, and with no count set no
	 * dots are built.
	 */
	public static class Builder{
		protected Context mContext;
		protected int count = 0;
		protected int width;
		protected int height;
		protected int margin;
		protected Drawable normalDrawable;
		protected Drawable selectedDrawable;
		
		public Builder(Context context){
			mContext = context;
		}
		
		public Builder setImageWidth(int width, int height){
			this.width = width;
			this.height = height;
			return this;
		}
		
		public Builder setImageSrc(Drawable normal, Drawable selected){
			normalDrawable = normal;
			selectedDrawable = selected;
			return this;
		}
	
		public Builder setCount(int num){
			count = num;
			return this;
		}
		
		public Builder setMargin(int mMargin){
			this.margin = mMargin;
			return this;
		}
		
		public CustomIndicator create(){
			return new CustomIndicator(this);
		}
	}
}
