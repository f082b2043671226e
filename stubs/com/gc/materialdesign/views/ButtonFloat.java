/* Stand-in for MaterialDesign's ButtonFloat (no registry reached here serves it): a round button on the platform's ImageButton, with its content description written on the icon, which dims while pressed. */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton
{
	private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ButtonFloat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		wordPaint.setColor(Color.WHITE);
		wordPaint.setTextAlign(Paint.Align.CENTER);
		wordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setDrawableIcon(Drawable drawableIcon)
	{
		setImageDrawable(drawableIcon);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		setImageAlpha(isPressed() ? 128 : 255);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (getContentDescription() != null)
		{
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f, wordPaint);
		}
	}
}
