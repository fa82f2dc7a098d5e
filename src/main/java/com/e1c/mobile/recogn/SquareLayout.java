/*
 * Always measures as a square: one side length is chosen from the incoming specs and passed as the
 * same exact spec for both width and height to the normal LinearLayout measure, so children are
 * laid out inside that square.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class SquareLayout extends LinearLayout {
	public SquareLayout(@NonNull Context context) {
		super(context);
	}
	
	public SquareLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public SquareLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int sizeSpec;

		// An exact, positive width wins, then an exact, positive height, and otherwise the smaller
		// of the two sizes. For example, width EXACTLY 300 with height AT_MOST 500 gives 300 by
		// 300.
		SIZE: {
			if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
				sizeSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				break SIZE;
			}
			if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
				sizeSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				break SIZE;
			}

			// With width AT_MOST 400 and height AT_MOST 250 this gives 250 by 250; an UNSPECIFIED
			// side may report size 0, and then the square is 0.
			sizeSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, heightSize), MeasureSpec.EXACTLY);
		}
		super.onMeasure(sizeSpec, sizeSpec);
	}
}
