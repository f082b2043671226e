/* Stand-in for MaterialDesign's ButtonFloat (no registry reached here serves it): a round button on the platform's ImageButton. */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton
{
	public ButtonFloat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDrawableIcon(Drawable drawableIcon)
	{
		setImageDrawable(drawableIcon);
	}
}
