/*
 * Shows one player's panel on a chessboard screen. It inflates a layout, keeps references to its
 * child views and fills them from a TribuneData snapshot. setTribuneData compares each new
 * snapshot with the last stored one and refreshes only the widgets whose fields changed, unless
 * asked to process all of them. The constructors force a full pass using default data. After each
 * update, the pseudo width is refitted once the next layout pass has measured the views, and
 * setClock updates only the clock text between full updates.
 */
package com.eltatec.directplay.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eltatec.R;
import com.eltatec.data.TribuneData;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.Utils;

public class TribuneView extends RelativeLayout {

	private View mView;
	private SurfaceView svColor;
	private TextView tvPseudo;
	private TextView tvElo;
	private TextView tvPoints;
	private TextView tvScore;
	private TextView tvClock;
	private LagBarView cvLag;
	private TextView tvRecredit;

	/**
	 * Last snapshot shown. It starts as a default TribuneData so the first full pass in init has
	 * values to draw and later updates have a baseline to compare against.
	 */
	private TribuneData mData = new TribuneData();
	
    public TribuneView(Context iContext) {
		super(iContext);
		init();
	}

    public TribuneView(Context iContext, AttributeSet iAttrs) {
		super(iContext, iAttrs);
		init();
	}

    /**
     * The child views must be looked up before the full refresh, because setTribuneData writes to
     * every one of them.
     */
    public void init() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and then added as this layout's child, so every findViewById
        // below searches only this subtree.
        mView = inflater.inflate(R.layout.directplay_chessboard_tribune, null);
        addView(mView);

		svColor = (SurfaceView)mView.findViewById(R.id.color);
		tvPseudo = (TextView)mView.findViewById(R.id.pseudo);
		tvElo = (TextView)mView.findViewById(R.id.elo);
		tvPoints = (TextView)mView.findViewById(R.id.points);
		tvScore = (TextView)mView.findViewById(R.id.score);
		tvClock = (TextView)mView.findViewById(R.id.clock);
		cvLag = (LagBarView)mView.findViewById(R.id.lag_ic);
		tvRecredit = (TextView)mView.findViewById(R.id.recredit);

		// initialize the text view
		updateTribuneData();

	}

	public void setTribuneData(TribuneData iData) {
		setTribuneData(iData, false);
	}
	
	public void setTribuneData(TribuneData iData, boolean iProcessAll) {
		
		TribuneData data = new TribuneData(iData); // Make a copy so that the caller's object is not kept by this view

		// Picks one of three colors: running with no-more-time active, running, or stopped.
		// Despite the variable name, it is applied as the clock's text color.
		int clockBgColor = data.clockRunning ? (data.isNoMoreTimeActive ? R.color.cb_tribune_clock_active_nomoretime : R.color.cb_tribune_clock_active) : R.color.cb_tribune_clock_inactive;
		
		// Update only if it changed, except if iProcessAll = true
		
		if(iProcessAll || mData.clockRunning!=data.clockRunning || mData.isNoMoreTimeActive!=data.isNoMoreTimeActive) {
			tvClock.setTextColor(ContextCompat.getColor(getContext(), clockBgColor));
		}
		if(iProcessAll || !mData.pseudo.equals(data.pseudo) || mData.isComputer!=data.isComputer || mData.elo != data.elo) {
			tvPseudo.setText(data.pseudo + (data.isComputer ? "(C)" : ""));
			if (data.elo <= 0) {
				tvElo.setText("(----)");
			} else {
				String eloStr = "(" + Utils.displayElo(String.valueOf(data.elo), data.eloType, false) + ")";
				
				// Load Font Awesome <I> icons to show the statistic icon.
				Typeface smTypeface = Typeface.createFromAsset(getContext().getAssets(), "fa-solid-900.ttf");
				Typeface roTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

				// Character 0, the opening parenthesis, and everything from index 2 onward use
				// Roboto. Only index 1, the first character returned by displayElo, uses the Font
				// Awesome face.
				SpannableStringBuilder SS = new SpannableStringBuilder(eloStr);
				SS.setSpan(new CustomTypefaceSpan("", roTypeface), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				SS.setSpan(new CustomTypefaceSpan("", smTypeface), 1, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				SS.setSpan(new CustomTypefaceSpan("", roTypeface), 2, eloStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				tvElo.setText(SS);
			}
		}
		if(iProcessAll || mData.points!=data.points) {
			tvPoints.setText(data.sGetPointsAff());
			// Zero points hides the view with GONE, so it also gives up its space in the layout.
			tvPoints.setVisibility(data.points==0?View.GONE:View.VISIBLE);
		}
		if(iProcessAll || !mData.score.equals(data.score)) {
			tvScore.setText(data.score);
			// An empty score likewise collapses its view.
			tvScore.setVisibility(data.score.isEmpty()?View.GONE:View.VISIBLE);
		}
		if(iProcessAll || mData.clock!=data.clock) {
			tvClock.setText(TribuneData.sGetClockAff(data.clock, data.isNoMoreTimeActive));
		}
		if(iProcessAll || mData.lag!=data.lag) {
			cvLag.setLagValue(data.getLagBarValue());
		}
		if(iProcessAll || mData.recredit!=data.recredit) {
			tvRecredit.setText(data.sGetRecreditAff()+"s");
		}
		if(iProcessAll || data.color==data.color) {
			svColor.setBackgroundColor(ContextCompat.getColor(getContext(), data.color=='W' ? R.color.cb_tribune_white: R.color.cb_tribune_black));
		}

		// Stored only after all the comparisons above, since each of them reads the previous
		// snapshot.
		mData = data;
		setPseudoWidth();
	}

	/**
	 * Resets the pseudo to wrap its content, then after the next layout shrinks it just enough to
	 * leave room for the Elo in the shared block.
	 */
	void setPseudoWidth() {
		// We must now give a size to the pseudo : it will be as big as possible
		// First, let the pseudo wrap its content
		final LinearLayout pseudoEloBlock = (LinearLayout)mView.findViewById(R.id.pseudo_elo_block);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tvPseudo.getLayoutParams();
		params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		tvPseudo.setLayoutParams(params);
		// Then, we wait there is a view layout re-draw
		ViewTreeObserver vto = mView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the fit runs once per call rather than on every later layout
				// pass.
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int pseudoEloBlockWidth = pseudoEloBlock.getWidth();
				int pseudoWidth = tvPseudo.getWidth();
				int eloWidth = tvElo.getWidth();
				// Example: block 200 px, pseudo 150 px, Elo 80 px gives 230 > 200, so the pseudo
				// is limited to 200 - 80 = 120 px.
				if(pseudoWidth+eloWidth>pseudoEloBlockWidth) {
					// The pseudo does not fit : we must limit its width
					params.width  = pseudoEloBlockWidth-eloWidth;
					tvPseudo.setLayoutParams(params);
				}
			}
		});
	}

    private void updateTribuneData() {
		setTribuneData(mData, true);
	}

	// Call the update : only the clock must be changed in live. The rest is updated by the use of setTribuneData
	public void setClock(int iClock) {
		// The new value is not written into mData. The next setTribuneData therefore compares its
		// clock with the last full snapshot, not with this value.
		tvClock.setText(TribuneData.sGetClockAff(iClock, mData.isNoMoreTimeActive));
	}
  
}
