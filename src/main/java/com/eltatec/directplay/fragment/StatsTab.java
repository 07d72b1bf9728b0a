/*
 * Shows one player's game statistics in a retained fragment, chosen by a single type character
 * from its arguments. Non-members get an upsell screen. Members get either a battle layout or a
 * full layout with an Elo line chart and a win/draw/loss donut. Each time the fragment's menu
 * becomes visible for a member, it registers a local receiver for "APPMSG_STATS" and asks
 * DirectStatsManager for general stats. A matching "PLSTATS_GEN" reply flows through
 * reloadStatsGen into the text views and the two chart builders. The receiver is unregistered
 * again in onPause and onDestroyView.
 */
package com.eltatec.directplay.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.StatsMoreActivity;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectStatsManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.CreateAccountActivity;
import com.eltatec.shared.activity.PurchaseActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Every view field is bound in onCreateView and filled only by reloadStatsGen, which runs from the
 * broadcast receiver. The chart and layout fields stay null when the battle layout ('p') is
 * inflated.
 */
public class StatsTab extends Fragment {

    private View rootView;

    /**
     * Non-null only while registered, so the teardown methods use it as the flag for whether an
     * unregister is still owed.
     */
    private LocalAppMessageStatsReceiver mAppMsgStatsReceiver = null;
    /**
     * Set in setMenuVisibility before the first registration, so it is non-null whenever
     * mAppMsgStatsReceiver is.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Refreshed on every setMenuVisibility call; registration and the stats request only happen
     * while it is true.
     */
    boolean bMemberMode = false;

    /**
     * Replaced in onCreate by the "type" argument; 'p' selects the battle layout, and 'f' hides
     * the more-stats button.
     */
    private Character cType = 'l';

    /**
     * Parallel to mEloPeriods: index i holds the rating reported for period i, and both arrays are
     * rebuilt together from "eloProgression".
     */
    private int[] mEloValues = null;
    private String[] mEloPeriods = null;

    /**
     * Last counts received; generateGamesData reads them after reloadStatsGen has stored them.
     */
    private int mGamesPlayed = 0;
    private int mGamesWon   = 0;
    private int mGamesLost  = 0;
    private int mGamesDraw  = 0;

    TextView mCurrentEloTextView = null;
    TextView mMaxEloTextView  = null;

    TextView mGamesPlayedTextView = null;
    TextView mGamesDetailsTextView = null;

    TextView mGamesDetailsWinTextView = null;
    TextView mGamesDetailsDrawTextView = null;
    TextView mGamesDetailsLossTextView = null;
    LinearLayout mGamesDetailsBlock = null;

    /**
     * Integer formatting in the device locale, applied to BigDecimal values. In an English locale,
     * 1234 prints as "1,234" and "1500.7" rounds to "1,501".
     */
    NumberFormat mNumberFormat = NumberFormat.getIntegerInstance(Locale.getDefault());

    TextView mMovesPerGameTextView = null;
    TextView mTotalGameTimeTextView = null;
    TextView mOppEloAvgTextView = null;
    TextView mOppNbTextView = null;

    TextView mEloChartNotEnoughDataTextView = null;
    TextView mGamesChartNotEnoughDataTextView = null;

    /**
     * Outer and inner containers. Their height difference is used after layout to stretch a chart
     * or its "not enough data" message into the leftover space.
     */
    LinearLayout mGeneralLayout = null;
    LinearLayout mSecondaryLayout = null;
    LinearLayout mEloLayout = null;
    LinearLayout mPieLayout = null;

    private PieChart mGamesChart = null;
    private XYPlot mEloChart = null;

    /**
     * Stores the type under "type" so that onCreate and setMenuVisibility can re-read it.
     * Retaining the instance keeps the fragment object across activity recreation.
     */
    public static StatsTab newInstance(Character cType) {
        Bundle args = new Bundle();

        StatsTab f = new StatsTab();
        f.setRetainInstance(true);
        args.putChar("type", cType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is expected to be non-null because instances come from newInstance.
        cType = getArguments().getChar("type");

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Swaps the hosting activity's bottom-bar stats button for its text label, so these ids
        // must exist in the activity's layout.
        ImageButton imgButton = getActivity().findViewById(R.id.bottom_direct_stats_btn);
        imgButton.setVisibility(View.GONE);

        TextView txtView = getActivity().findViewById(R.id.bottom_direct_stats);
        txtView.setVisibility(View.VISIBLE);

        // The membership check decides which layout is inflated, so a fragment whose view was
        // created while not a member keeps the upsell screen until the view is recreated.
        if (!UserInfoManager.isMembershipActive()) {
            rootView = inflater.inflate(R.layout.guest_alternative_function_not_available, null);
            TextView textView = rootView.findViewById(R.id.notavailable_title);
            textView.setText(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS);
            TextView text = rootView.findViewById(R.id.notavailable_text);
            Button btn = rootView.findViewById(R.id.create_account_btn);
            // Guests are sent to account creation, while other non-members are sent to purchase.
            if (UserInfoManager.isPlayerGuest()) {
                text.setText(R.string.INVITATION_CREATE);
                btn.setText(R.string.ACCOUNT_CREATE_FREE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Globals.startActivity(CreateAccountActivity.class);
                    }
                });
            } else {
                text.setText(R.string.INVITATION_SUBSCRIBE);
                btn.setText(R.string.RENEW_TITLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Globals.startActivity(PurchaseActivity.class);
                    }
                });
            }
        } else {
            // The battle layout binds only the four views shared below, which is why
            // reloadStatsGen stops early for 'p'.
            if (cType == 'p') {
                rootView = inflater.inflate(R.layout.directplay_stats_battle, null);
            } else {
                rootView = inflater.inflate(R.layout.directplay_stats, null);

                mGamesDetailsWinTextView = rootView.findViewById(R.id.dashboard_chart_games_win);
                mGamesDetailsDrawTextView = rootView.findViewById(R.id.dashboard_chart_games_draw);
                mGamesDetailsLossTextView = rootView.findViewById(R.id.dashboard_chart_games_loss);
                mGamesDetailsBlock = rootView.findViewById(R.id.dashboard_chart_games_data);

                mEloChart = rootView.findViewById(R.id.dashboard_chart_elo);
                mGamesChart = rootView.findViewById(R.id.dashboard_chart_games);

                Button btnMoreStats = rootView.findViewById(R.id.btn_more_stats);
                // Opens StatsMoreActivity, which reads the static mStatsType set in
                // setMenuVisibility to know which type to show.
                btnMoreStats.setVisibility(cType != 'f' ? View.VISIBLE : View.GONE);
                btnMoreStats.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), StatsMoreActivity.class);
                        startActivity(intent);
                    }
                });

                mMovesPerGameTextView = rootView.findViewById(R.id.stats_moves_per_game);
                mTotalGameTimeTextView = rootView.findViewById(R.id.stats_total_game_time);
                mOppEloAvgTextView = rootView.findViewById(R.id.stats_opponentelo_avg);
                mOppNbTextView = rootView.findViewById(R.id.stats_opponent_nb);

                mEloChartNotEnoughDataTextView = rootView.findViewById(R.id.dashboard_chart_elo_notenoughdata);
                mGamesChartNotEnoughDataTextView = rootView.findViewById(R.id.dashboard_chart_games_notenoughdata);

                mGeneralLayout = rootView.findViewById(R.id.stats_general_layout);
                mSecondaryLayout = rootView.findViewById(R.id.stats_secondary_layout);
                mEloLayout = rootView.findViewById(R.id.stats_elo_layout);
                mPieLayout = rootView.findViewById(R.id.stats_pie_layout);
            }

            // Both layouts must contain these ids, because reloadStatsGen writes to them for every
            // type.
            mCurrentEloTextView = rootView.findViewById(R.id.dashboard_current_elo);
            mMaxEloTextView  = rootView.findViewById(R.id.dashboard_max_elo);

            mGamesPlayedTextView = rootView.findViewById(R.id.dashboard_games_played);
            mGamesDetailsTextView = rootView.findViewById(R.id.dashboard_games_played_details);
        }

        return rootView;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // Unregisters here as well as in onPause, so a receiver registered after onPause is not
        // left attached to a destroyed view.
        if (mAppMsgStatsReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMsgStatsReceiver);
            mAppMsgStatsReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Used as the tab-visibility hook. Becoming visible as a member re-registers the receiver and
     * triggers a fresh stats request; becoming invisible does nothing here.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);


        // Re-read here because this hook can run on an instance whose field was not yet refreshed
        // from its arguments.
        cType = getArguments().getChar("type");

        bMemberMode = UserInfoManager.isMembershipActive();
        if (visible && bMemberMode) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter i = null;

            i = new IntentFilter("APPMSG_STATS");
            // Unregistering the previous receiver first keeps repeated visibility calls from
            // stacking receivers that would each reload the views.
            if (mAppMsgStatsReceiver != null) {
                localBroadcastManager.unregisterReceiver(mAppMsgStatsReceiver);
            }
            mAppMsgStatsReceiver = new LocalAppMessageStatsReceiver();
            localBroadcastManager.registerReceiver(mAppMsgStatsReceiver, i);

            // The request is sent after registration, so the reply broadcast cannot arrive before
            // a receiver is listening.
            DirectStatsManager.requestUpdateStatsGeneral(cType);
            // Static hand-off read by StatsMoreActivity when the more-stats button is pressed.
            StatsMoreActivity.mStatsType = cType;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAppMsgStatsReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMsgStatsReceiver);
            mAppMsgStatsReceiver = null;
        }
    }

    /**
     * Only drops the reference; any unregistering has already happened in onPause or
     * onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager = null;
    }

    /**
     * Receives every "APPMSG_STATS" broadcast, but acts only on "PLSTATS_GEN" messages.
     */
    private class LocalAppMessageStatsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage appMsg = intent.getParcelableExtra("msg");

            // Any other message id falls through the switch untouched.
            switch (appMsg.id) {
                case "PLSTATS_GEN":
                    try {
                        // A failed reply, an empty "data" map, or any exception thrown while
                        // reloading all end in the same error toast, which includes the raw "data"
                        // string.
                        boolean success = appMsg.hmap.getBoolean("success");
                        if (!success) {
                            throw new Exception();
                        }

                        AppHashMap statsMap = appMsg.hmap.getHashmapFromJson("data");
                        if (statsMap.isEmpty()) {
                            throw new Exception();
                        }

                        // Replies for a different type are skipped silently, so a tab only redraws
                        // with its own stats.
                        if (appMsg.hmap.getChar("type") == cType) {
                            reloadStatsGen(statsMap);
                        }
                    } catch (Exception e) {
                        ToastManager.showErrorToast(getString(R.string.PLSTATS_ERROR, appMsg.hmap.getString("data")), Toast.LENGTH_LONG);
                    }

                    break;
            }
        }
    }

    /**
     * Builds the Elo line chart from mEloPeriods and mEloValues, which must already hold parallel
     * data from reloadStatsGen.
     */
    private void generateEloData() {
        int size = mEloPeriods.length;
        mEloChart.clear();

        // With fewer than two periods there is no line to draw, so the chart is replaced by the
        // message view.
        if (size < 2) {
            mEloChart.setVisibility(View.GONE);
            mEloChartNotEnoughDataTextView.setVisibility(View.VISIBLE);
            if (mGeneralLayout != null && mEloLayout != null) {
                // Heights are only known after the next layout pass. The listener removes itself
                // so the resize happens once. Example: a general layout of 800, an Elo layout of
                // 500 and a message of 100 give a new message height of 400.
                mEloChartNotEnoughDataTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mEloChartNotEnoughDataTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                int newHeight = mGeneralLayout.getHeight() - mEloLayout.getHeight();

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mEloChartNotEnoughDataTextView.getLayoutParams();
                                params.height = newHeight + mEloChartNotEnoughDataTextView.getHeight();
                                mEloChartNotEnoughDataTextView.setLayoutParams(params);
                            }
                        });
            }

            return;
        }

        // Undoes a previous "not enough data" state when newer data has enough points.
        mEloChartNotEnoughDataTextView.setVisibility(View.GONE);
        mEloChart.setVisibility(View.VISIBLE);

        final String[] axisValues = new String[size];

        Number[] series1Number = new Number[size];
        Number[] series2Number = new Number[size];

        // Periods arrive as yyyyMMdd strings and are relabelled as "MMM dd". A period that does
        // not parse leaves its label and both points unset.
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");

        // X is simply the index, and labels are mapped back from it by the bottom-edge formatter
        // below. Example: values [1500, 0, 1520] plot as [1500, 1500, 1520]; a 0 at index 0 stays
        // 0 because it has no predecessor.
        for (int i = 0; i < size; i++) {
            try {
                Date date = dt.parse(mEloPeriods[i]);
                axisValues[i] = DateFormat.format("MMM dd", date).toString();

                series1Number[i] = i;
                // a period without a rating keeps the previous value
                if (mEloValues[i] > 0 || i == 0) {
                    series2Number[i] = mEloValues[i];
                } else {
                    series2Number[i] = series2Number[i - 1];
                }
            } catch (ParseException e) {
            }
        }

        // Left-edge labels show whole numbers. The range is split into 4 steps and the domain into
        // 5.
        mEloChart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0"));
        mEloChart.setRangeStep(StepMode.SUBDIVIDE, 4);
        mEloChart.setDomainStep(StepMode.SUBDIVIDE, 5);

        SimpleXYSeries eloSerie = new SimpleXYSeries(
                Arrays.asList(series1Number),
                Arrays.asList(series2Number),
                "Elo");

        // Blue line with gray vertices and no fill. The vertex stroke width is set to 0 below.
        LineAndPointFormatter series2LineFormat = new LineAndPointFormatter(Color.BLUE, Color.GRAY, null, null);
        series2LineFormat.setLegendIconEnabled(false);
        series2LineFormat.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(3));

        series2LineFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));

        mEloChart.addSeries(eloSerie, series2LineFormat);
        mEloChart.redraw();
        // After layout, the graph is given the leftover height of the general layout plus a fixed
        // 250, with FILL sizing, then redrawn.
        if (mEloLayout != null && mGeneralLayout != null) {
            mEloLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mEloLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int newHeight = mGeneralLayout.getHeight() - mEloLayout.getHeight();
                            mEloChart.getGraph().setHeight(newHeight + 250, SizeMode.FILL);
                            mEloChart.redraw();

                        }
                    });
        }

        // Domain values are turned back into date labels by index.
        mEloChart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                Number num = (Number) object;
                // Rounding maps a tick such as 2.4 to index 2; ticks outside the label array get
                // an empty label. parseObject is never needed for drawing, so it returns null.
                int index = Math.round(num.floatValue());
                if (index >= 0 && index < axisValues.length) {
                    buffer.append(axisValues[index]);
                }
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return null;
            }
        });
    }

    /**
     * Populate the pie chart
     */
    private void generateGamesData() {
        // Clearing first keeps segments from a previous reload from piling up.
        mGamesChart.clear();

        // The games title is updated before the data check, so it shows the count even when there
        // is too little data to chart.
        TextView textView = rootView.findViewById(R.id.nb_games);
        textView.setText(getString(R.string.direct_stats_games_played) + " ("
                + mNumberFormat.format(new BigDecimal(mGamesPlayed)) + ")");

        // Below two games the donut and its detail rows are hidden. The message is stretched after
        // layout in the same way as the Elo case.
        if (mGamesPlayed < 2) {
            mGamesDetailsBlock.setVisibility(View.GONE);
            mGamesChartNotEnoughDataTextView.setVisibility(View.VISIBLE);
            if (mSecondaryLayout != null && mPieLayout != null) {
                mGamesChartNotEnoughDataTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mGamesChartNotEnoughDataTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                int newHeight = mSecondaryLayout.getHeight() - mPieLayout.getHeight();
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mGamesChartNotEnoughDataTextView.getLayoutParams();
                                params.height = newHeight + mGamesChartNotEnoughDataTextView.getHeight();
                                mGamesChartNotEnoughDataTextView.setLayoutParams(params);
                            }
                        });
            }

            return;
        }

        mGamesChartNotEnoughDataTextView.setVisibility(View.GONE);
        mGamesDetailsBlock.setVisibility(View.VISIBLE);

        float padding = PixelUtils.dpToPix(30);
        mGamesChart.getPie().setPadding(padding, padding, padding, padding);

        // Segments are added in win, draw, loss order. Each uses its colors from an XML formatter,
        // and their sizes are the raw counts, not the rounded percentages.
        Segment segmentWin = new Segment("", mGamesWon);
        Segment segmentDraw = new Segment("", mGamesDraw);
        Segment segmentLost = new Segment("", mGamesLost);

        SegmentFormatter segFmt1 = new SegmentFormatter(getContext(), R.xml.pie_segement_formatter_win);
        segFmt1.getLabelPaint().setShadowLayer(1f, 0, 0, Color.BLACK);

        SegmentFormatter segFmt2 = new SegmentFormatter(getContext(), R.xml.pie_segment_formatter_draw);
        segFmt2.getLabelPaint().setShadowLayer(1f, 0, 0, Color.BLACK);

        SegmentFormatter segFmt3 = new SegmentFormatter(getContext(), R.xml.pie_segment_formatter_lost);
        segFmt3.getLabelPaint().setShadowLayer(1f, 0, 0, Color.BLACK);

        mGamesChart.addSegment(segmentWin, segFmt1);
        mGamesChart.addSegment(segmentDraw, segFmt2);
        mGamesChart.addSegment(segmentLost, segFmt3);

        mGamesChart.getBorderPaint().setColor(Color.TRANSPARENT);
        mGamesChart.getBackgroundPaint().setColor(Color.TRANSPARENT);

        // Draws a donut whose hole is half the pie, with segments starting at 90 degrees.
        PieRenderer renderer = mGamesChart.getRenderer(PieRenderer.class);
        renderer.setDonutSize(.5f, PieRenderer.DonutMode.PERCENT);
        renderer.setStartDegs(90f);
        mGamesChart.redraw();

        // After layout, the pie's height grows by the leftover space of the secondary layout.
        if (mPieLayout != null && mSecondaryLayout != null) {
            mPieLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mPieLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int newHeight = mSecondaryLayout.getHeight() - mPieLayout.getHeight();
                            mGamesChart.getPie().setHeight(mGamesChart.getHeight() + newHeight, SizeMode.FILL);
                            mGamesChart.redraw();
                        }
                    });
        }

    }

    /**
     * Makes three rounded percentages add up to 100 by adjusting only the largest one.
     */
    private class ArrayStats {
        // sorts ascending and gives the largest value what is left of 100
        public void rearrangeArray(WrapInt[] numbers) {
            Arrays.sort(numbers, new Comparator<WrapInt>() {
                @Override
                public int compare(WrapInt n1, WrapInt n2) {
                    if (n1.value > n2.value) {
                        return 1;
                    } else if (n1.value < n2.value) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // Example: 1 win, 1 draw and 6 losses in 8 games round to 13, 13 and 75 (sum 101);
            // after sorting, 100 - 13 - 13 leaves 74 for the loss. Arrays.sort on objects is
            // stable, so among equal values the last in win, draw, loss order is adjusted. When
            // the largest value is 0, nothing changes.
            int remaining = 100;
            for (int i = 0; i < numbers.length; i++) {
                int n = numbers[i].value;
                if (i == numbers.length - 1 && n > 0 && remaining > 0) {
                    n = remaining;
                    numbers[i].value = n;
                }
                remaining -= n;
            }
        }
    }

    /**
     * Mutable holder. Sorting reorders the array, but the caller's own references see the adjusted
     * value.
     */
    private class WrapInt {
        int value;

        public WrapInt(int value) {
            this.value = value;
        }
    }

    /**
     * Expects a "data" map holding string ratings, integer counts and totals, and an
     * "eloProgression" list. Non-numeric rating strings make BigDecimal throw, and the receiver
     * turns that into the error toast.
     */
    private void reloadStatsGen(AppHashMap statsMap) {

        String elo = statsMap.getString("elo");
        String eloBest = statsMap.getString("eloBest");

        mGamesPlayed = statsMap.getInt("gamesTotal");
        mGamesWon   = statsMap.getInt("gamesWin");
        mGamesDraw  = statsMap.getInt("gamesDraw");
        mGamesLost  = statsMap.getInt("gamesLoss");

        mCurrentEloTextView.setText(mNumberFormat.format(new BigDecimal(elo)));
        mMaxEloTextView.setText(getString(R.string.direct_stats_max_rating) + " : " + mNumberFormat.format(new BigDecimal(eloBest)));

        mGamesPlayedTextView.setText(mNumberFormat.format(new BigDecimal(mGamesPlayed)));
        mGamesDetailsTextView.setText(mNumberFormat.format(new BigDecimal(mGamesWon)) + "+, "
                + mNumberFormat.format(new BigDecimal(mGamesLost)) + "-, "
                + mNumberFormat.format(new BigDecimal(mGamesDraw)) + "=");

        // Battle layouts have no percentage rows, charts or secondary stats, so only the shared
        // views above are filled.
        if (cType == 'p') {
            return;
        }

        // With 0 games played, each division is 0/0, which gives NaN, and Math.round(NaN) returns
        // 0, so every percentage shows 0.
        int gamesWinPercent = (int)Math.round(((double)mGamesWon / (double)mGamesPlayed * (double)100));
        WrapInt gamesWinPercentA = new WrapInt(gamesWinPercent);
        int gamesDrawPercent = (int)Math.round(((double)mGamesDraw / (double)mGamesPlayed * (double)100));
        WrapInt gamesDrawPercentA = new WrapInt(gamesDrawPercent);
        int gamesLossPercent = (int)Math.round(((double)mGamesLost / (double)mGamesPlayed * (double)100));
        WrapInt gamesLossPercentA = new WrapInt(gamesLossPercent);

        WrapInt[] numbers = {gamesWinPercentA, gamesDrawPercentA, gamesLossPercentA};

        // Must run before the texts below, which read the possibly adjusted values through the
        // same WrapInt objects.
        ArrayStats as = new ArrayStats();
        as.rearrangeArray(numbers);

        mGamesDetailsWinTextView.setText(getString(R.string.GAME_RESULT_WIN) + " : "
                + mNumberFormat.format(new BigDecimal(mGamesWon)) + " (" + gamesWinPercentA.value + "%)");

        mGamesDetailsDrawTextView.setText(getString(R.string.GAME_RESULT_DRAW) + " : "
                + mNumberFormat.format(new BigDecimal(mGamesDraw)) + " (" + gamesDrawPercentA.value + "%)");

        mGamesDetailsLossTextView.setText(getString(R.string.GAME_RESULT_LOSS) + " : "
                + mNumberFormat.format(new BigDecimal(mGamesLost)) + " (" + gamesLossPercentA.value + "%)");

        int avgMoves = statsMap.getInt("avgMoves");
        int eloAvgOpp = statsMap.getInt("eloAvgOpp");
        int nbOppDiff = statsMap.getInt("nbOppDiff");
        int playedTime = statsMap.getInt("playedTime");

        // Each record is a list of strings: index 0 is the rating and index 1 is the yyyyMMdd
        // period.
        ArrayList<Object> arrOutEloProgression = statsMap.getArrayListObject("eloProgression");

        mEloValues = new int[arrOutEloProgression.size()];
        mEloPeriods = new String[arrOutEloProgression.size()];

        int idx = 0;
        for (Object eloProgressionRec : arrOutEloProgression) {
            ArrayList<String> eloProgressionRecA = (ArrayList<String>) eloProgressionRec;
            mEloValues[idx] = Integer.parseInt(eloProgressionRecA.get(0));
            mEloPeriods[idx] = eloProgressionRecA.get(1);


            idx++;
        }

        // Both builders read the fields set above, so they must come after the parsing. Play time
        // is formatted by Globals.sRetTimeElapsedAff with the fragment's context.
        generateEloData();
        generateGamesData();

        mMovesPerGameTextView.setText(mNumberFormat.format(new BigDecimal(avgMoves)));
        mTotalGameTimeTextView.setText(Globals.sRetTimeElapsedAff(getContext(), playedTime, true));

        mOppEloAvgTextView.setText(mNumberFormat.format(new BigDecimal(eloAvgOpp)));
        mOppNbTextView.setText(mNumberFormat.format(new BigDecimal(nbOppDiff)));
    }

}
