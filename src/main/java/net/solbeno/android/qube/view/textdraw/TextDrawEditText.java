/*
 * An EditText that tells a registered listener when the back key is released, before the input
 * method gets the key. After the listener runs, the key still goes on to the normal handling.
 */
package net.solbeno.android.qube.view.textdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TextDrawEditText extends EditText {

	public interface OnBackPressListener {
		void onBackPress();
	}

	public TextDrawEditText(Context context) {
		super(context);
	}

	public TextDrawEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextDrawEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP fires the listener, so one back press calls it once and not also on key
		// down. With no listener set, this step does nothing.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnBackPressListener != null) {
			mOnBackPressListener.onBackPress();
		}
		// The event is still passed to super, so the default pre-IME handling still happens after
		// the callback.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
		mOnBackPressListener = onBackPressListener;
	}

	private OnBackPressListener mOnBackPressListener;
}
