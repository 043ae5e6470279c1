package com.caltanex.muzammilhasballah;

import android.view.animation.Animation;

/**
 * The animation listener of a SlidingPanel. The panel keeps no state that follows its animation,
 * so there is nothing to do at its start, repeat or end.
 */
public class PanelAnimationListener implements Animation.AnimationListener {

	/**
	 * The panel is not kept.
	 */
	public PanelAnimationListener(SlidingPanel panel) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
