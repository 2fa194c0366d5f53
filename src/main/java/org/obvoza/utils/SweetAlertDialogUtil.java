/*
 * A Dialog that animates its content view in when shown and out when closed, putting off the real
 * cancel or dismiss until the exit animation ends. The constructor loads the entry and exit
 * animation sets and builds an overlay fade. onCreate sets the layout and captures the content
 * view that the animations run on, so it must run before onStart, cancel or dismissWithAnimation.
 * Both close paths record which kind of close was asked for, and the exit animation's end listener
 * reads that flag to call the matching superclass method. The title text is only stored.
 */
package org.obvoza.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import cn.pedant.SweetAlert.OptAnimationLoader;

import com.obvoza.zen.R;

public class SweetAlertDialogUtil extends Dialog {
	/**
	 * Alert display animation
	 */
	private AnimationSet mModalInAnim;
	
	/**
	 * Alert exit animation
	 */
	private AnimationSet mModalOutAnim;
	
	/**
	 * Overlay fade-out animation
	 */
	private Animation mOverlayOutAnim;
	
	/**
	 * Animation main view
	 */
	private View mDialogView;

	/**
	 * Whether the close was triggered by cancel() rather than dismiss.
	 */
	private boolean mCloseFromCancel;

	/**
	 * The title string
	 */
	private String mTitleText;

	public Context context;
	public SweetAlertDialogUtil(Context context) {
		super(context, R.style.alert_dialog);
		this.context = context;
		setCancelable(true);
		// The back key still cancels, through the animated cancel below, but touching outside the
		// dialog does not.
		setCanceledOnTouchOutside(false);

		mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.amin_modal_in);
		mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.amin_modal_out);
		mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// triggered when animation complete
				mDialogView.setVisibility(View.INVISIBLE);
				// The real close runs on a later pass of the view's message queue, not inside the
				// animation callback itself.
				mDialogView.post(new Runnable() {
					@Override
					public void run() {
						if (mCloseFromCancel) {
							// The qualified super call bypasses the overridden cancel(), which
							// would otherwise start the exit animation again instead of closing.
							SweetAlertDialogUtil.super.cancel();
						} else {
							SweetAlertDialogUtil.super.dismiss();
						}
					}
				});
			}
		});

		mOverlayOutAnim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Window alpha falls linearly from 1 to 0 over the 120 ms duration; for example,
				// an interpolatedTime of 0.25 gives an alpha of 0.75.
				lp.alpha = 1 - interpolatedTime;
				getWindow().setAttributes(lp);
			}
		};
		mOverlayOutAnim.setDuration(120);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_alert_dialog_loading);

		// This content view is the target of both the entry and exit animations.
		mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Applies any title that was set before the dialog was created.
		setTitleText(mTitleText);
	}

	@Override
	protected void onStart() {
		mDialogView.startAnimation(mModalInAnim);
	}

	/**
	 * The real Dialog.cancel() will be invoked async-ly after the animation finishes.
	 */
	@Override
	public void cancel() {
		dismissWithAnimation(true);
	}

	/**
	 * The real Dialog.dismiss() will be invoked async-ly after the animation finishes.
	 */
	public void dismissWithAnimation() {
		dismissWithAnimation(false);
	}

	private void dismissWithAnimation(boolean fromCancel) {
		// The flag must be set before the animation starts, because the end listener reads it to
		// choose between cancel and dismiss.
		mCloseFromCancel = fromCancel;
		mDialogView.startAnimation(mModalOutAnim);
	}


	public String getTitleText() {
		return mTitleText;
	}

	public SweetAlertDialogUtil setTitleText(String text) {
		mTitleText = text;
		return this;
	}

}
