/*
 * Shows a player's statistics for a period chosen in a spinner: an Elo progression line chart,
 * win/draw/loss donut charts for all games and for each colour, and stacked bar charts of results
 * per opening for all games and for each colour. Each period change, and each onResume, shows the
 * progress bar and asks DirectStatsManager for stats for the static mStatsType and the selected
 * period code. A LocalAppMessageReceiver registered in onCreate gets the "PLSTATS_PERIOD" reply
 * and hands its data map to reloadStatsGen. reloadStatsGen rebuilds mStatData and then drives the
 * Elo, pie and opening chart builders in turn, while mPeriodSelected is also read back when Elo
 * axis labels are formatted.
 */
package com.eltatec.directplay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectStatsManager;
import com.eltatec.managers.ToastManager;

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
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own spinner listener, so period selection goes straight to onItemSelected.
 */
public class StatsMoreActivity extends ExtendedActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Stats type sent with every period request; it is static, so its value must be set before
     * this activity asks for data, and it is shared by all instances.
     */
    public static Character mStatsType = ' ';

    private View mActivityView;
    private LocalAppMessageReceiver mAppMsgReceiver = null;
    private Spinner mSpinner = null;
    private TextView mCurrentEloTextView = null;
    /**
     * Elo drop, in points, that must be exceeded before the trend counts as down; gains of any
     * size count as up.
     */
    private static int mEcartTendance = 10;
    private TextView mTrendEloTextView = null;
    private TextView mGamesPlayedTextView = null;
    private TextView mGamesDetailsTextView = null;
    private ScrollView mScrollView = null;
    private ProgressBar mProgressBar = null;
    /**
     * Code of the current period ("7d", "1m", "3m", "6m", "12m" or "all"), set before each request
     * and read when Elo axis labels are built.
     */
    private String mPeriodSelected = "";
    /**
     * Replaced by a fresh StatData on every reply, so charts always read the latest response only.
     */
    private StatData mStatData =  new StatData();
    private XYPlot mEloChart = null;
    private PieChart mGamesAllChart = null;
    private PieChart mGamesWhiteChart = null;
    private PieChart mGamesBlackChart = null;
    private XYPlot mGamesOpenings = null;
    private XYPlot mGamesOpeningsWhite = null;
    private XYPlot mGamesOpeningsBlack = null;
    private TextView mNotEnoughDataTextView = null;
    private CardView mCardElo = null;
    private CardView mCardGames = null;
    private CardView mCardOpenings = null;
    private TextView mGamesAllWin = null;
    private TextView mGamesAllDraw = null;
    private TextView mGamesAllLoss = null;
    private TextView mGamesWhiteWin = null;
    private TextView mGamesWhiteDraw = null;
    private TextView mGamesWhiteLoss = null;
    private TextView mGamesBlackWin = null;
    private TextView mGamesBlackDraw = null;
    private TextView mGamesBlackLoss = null;

    /**
     * Backs the spinner adapter; spinner positions index straight into this list.
     */
    private ArrayList<StatPeriod> mArrPeriods = new ArrayList<>();
    /**
     * A line chart needs at least two Elo points; with fewer the chart is hidden and a notice is
     * shown.
     */
    private int NB_ELO_POINT_MIN = 2;
    /**
     * Threshold for the game pies; applied to the overall total and to each colour total.
     */
    private int NB_GAMES_MIN = 1;
    private int NB_OPENINGS_COL_MIN = 1;

    /**
     * Integer formatter in the device locale, used for Elo and game counts so thousands separators
     * match the user's settings.
     */
    private static NumberFormat mNumberFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
    /**
     * Fill colours for the opening bar series; pie colours come from XML formatter resources
     * instead.
     */
    private static final int COLOR_WIN = Color.rgb(55, 173, 114);
    private static final int COLOR_DRAW = Color.rgb(198, 219, 227);
    private static final int COLOR_LOST = Color.rgb(208, 81, 83);

    /**
     * Kept so onDestroy can unregister the same receiver through the same manager.
     */
    LocalBroadcastManager localBroadcastManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get the main activity layout
        mActivityView = getLayoutInflater().inflate(R.layout.directplay_stats_more_activity, null, false);
        // The activity layout is added into a container provided by ExtendedActivity, and that
        // base class's tab strip is hidden for this screen.
        frameLayout.addView(mActivityView);
        mTabs.setVisibility(View.GONE);

        mSpinner = (Spinner) findViewById(R.id.more_stats_spinner);

        // fill in the time periods spinner
        mArrPeriods.clear();
        // Each StatPeriod pairs the code sent to the stats request with the localized text shown
        // in the spinner.
        mArrPeriods.add(new StatPeriod("7d", "7 " + getString(R.string.GLOBAL_TIME_DAYS)));
        mArrPeriods.add(new StatPeriod("1m", "30 " + getString(R.string.GLOBAL_TIME_DAYS)));
        mArrPeriods.add(new StatPeriod("3m", "3 " + getString(R.string.GLOBAL_TIME_MONTHS)));
        mArrPeriods.add(new StatPeriod("6m", "6 " + getString(R.string.GLOBAL_TIME_MONTHS)));
        mArrPeriods.add(new StatPeriod("12m", "1 " + getString(R.string.GLOBAL_TIME_YEAR)));
        mArrPeriods.add(new StatPeriod("all", getString(R.string.STATS_ALL)));

        // spinner adapter
        ArrayAdapter<StatPeriod> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, mArrPeriods);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerArrayAdapter);
        // Setting the adapter and listener here means the spinner's own initial selection callback
        // can also issue a stats request, in addition to the one from onResume.
        mSpinner.setOnItemSelectedListener(this);

        mScrollView = findViewById(R.id.scrollView);
        mProgressBar = findViewById(R.id.progressbar);

        mCurrentEloTextView = findViewById(R.id.more_stats_elo);
        mTrendEloTextView = findViewById(R.id.more_stats_elo_trend_pts);

        mEloChart = findViewById(R.id.elo_ranking);
        mGamesAllChart = findViewById(R.id.chart_games_all);
        mGamesWhiteChart = findViewById(R.id.chart_games_white);
        mGamesBlackChart = findViewById(R.id.chart_games_black);

        mGamesOpenings = findViewById(R.id.games_openings);
        mGamesOpeningsWhite = findViewById(R.id.games_openings_white);
        mGamesOpeningsBlack = findViewById(R.id.games_openings_black);

        int chartWidth, chartHeight;

        // if we are on a phone : we have to adjust the opening chart width
        if (!isTablet()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGamesOpenings.getLayoutParams();
            // Phone width is 30dp per column times 20 columns, which matches the 20-column cap in
            // generateOpeningData, so bars keep their width inside the horizontal room the layout
            // gives.
            chartWidth = (isTablet()) ? LinearLayout.LayoutParams.MATCH_PARENT : (Globals.convertDpToPixel(30) * 20);
            chartHeight = Globals.convertDpToPixel(380);
            params.width = chartWidth;
            params.height = chartHeight;
            mGamesOpenings.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) mGamesOpeningsWhite.getLayoutParams();
            params.width = chartWidth;
            params.height = chartHeight;
            mGamesOpeningsWhite.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) mGamesOpeningsBlack.getLayoutParams();
            chartWidth = (isTablet()) ? LinearLayout.LayoutParams.MATCH_PARENT : (Globals.convertDpToPixel(30) * 20);
            chartHeight = Globals.convertDpToPixel(380);
            params.width = chartWidth;
            params.height = chartHeight;
            mGamesOpeningsBlack.setLayoutParams(params);
        }

        mGamesAllWin = findViewById(R.id.chart_games_all_win);
        mGamesAllDraw = findViewById(R.id.chart_games_all_draw);
        mGamesAllLoss = findViewById(R.id.chart_games_all_loss);
        mGamesWhiteWin = findViewById(R.id.chart_games_white_win);
        mGamesWhiteDraw = findViewById(R.id.chart_games_white_draw);
        mGamesWhiteLoss = findViewById(R.id.chart_games_white_loss);
        mGamesBlackWin = findViewById(R.id.chart_games_black_win);
        mGamesBlackDraw = findViewById(R.id.chart_games_black_draw);
        mGamesBlackLoss = findViewById(R.id.chart_games_black_loss);

        mNotEnoughDataTextView = findViewById(R.id.notenoughdata);

        mCardElo = (CardView) findViewById(R.id.card_elo);
        mCardGames = (CardView) findViewById(R.id.card_games);
        mCardOpenings = (CardView) findViewById(R.id.card_openings);

        mGamesPlayedTextView = findViewById(R.id.more_stats_games_total);
        mGamesDetailsTextView = findViewById(R.id.more_stats_games_details);

        // Local broadcast manager to receive stats messages
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registers only when no receiver exists yet, so one receiver listens for "APPMSG_STATS"
        // broadcasts for the activity's lifetime.
        if (mAppMsgReceiver == null) {
            IntentFilter filter = new IntentFilter("APPMSG_STATS");
            mAppMsgReceiver = new LocalAppMessageReceiver();
            localBroadcastManager.registerReceiver(mAppMsgReceiver, filter);
        }

        // ------------------------------
        // SHOW GAMES PIE CHART
        // ------------------------------

        LinearLayout pieWhiteLayout = findViewById(R.id.chart_games_white_container);
        LinearLayout pieBlackLayout = findViewById(R.id.chart_games_black_container);
        final LinearLayout.LayoutParams pieWhiteParams = (LinearLayout.LayoutParams) mGamesWhiteChart.getLayoutParams();
        final LinearLayout.LayoutParams pieBlackParams = (LinearLayout.LayoutParams) mGamesBlackChart.getLayoutParams();
        // add layout listener to adapt this layout after the parent has been redrawn
        mActivityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the sizing runs a single time; otherwise each setLayoutParams
                // would trigger another layout pass and call this again.
                mActivityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int maxWidth = Globals.convertDpToPixel(200);
                // Height equals the container width, capped at 200dp, keeping each colour pie
                // square on narrow screens; e.g. a 150dp container gives 150dp and a 300dp
                // container gives 200dp.
                pieWhiteParams.height = (pieWhiteLayout.getWidth() > maxWidth) ? maxWidth : pieWhiteLayout.getWidth();
                pieBlackParams.height = (pieBlackLayout.getWidth() > maxWidth) ? maxWidth : pieBlackLayout.getWidth();
                mGamesWhiteChart.setLayoutParams(pieWhiteParams);
                mGamesBlackChart.setLayoutParams(pieBlackParams);
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters the receiver so broadcasts arriving after destruction do not touch the
        // destroyed views.
        if (mAppMsgReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMsgReceiver);
            mAppMsgReceiver = null;
        }
        localBroadcastManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initially period is set to value of spinner
        int posSel = mSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, in which case the first
        // period ("7d") is used.
        mPeriodSelected = mArrPeriods.get((posSel < 0) ? 0 : posSel).code;

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // The reply arrives asynchronously through LocalAppMessageReceiver, which hides the
        // progress bar again.
        DirectStatsManager.requestUpdateStatsByPeriod(mStatsType, mPeriodSelected);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes the activity; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                // Do nothing
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Position maps directly to mArrPeriods because the spinner adapter was built from that
        // list.
        mPeriodSelected = mArrPeriods.get(position).code;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        DirectStatsManager.requestUpdateStatsByPeriod(mStatsType, mPeriodSelected);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /* Methods to initialize charts */
    private void generateEloData(StatData statD) {

        // Cleared first so series from a previous period are not drawn on top of the new one.
        mEloChart.clear();

        int nb_vals = statD.chartDataEloPeriods.length;

        TextView notEnoughDataEloTextView = (TextView) findViewById(R.id.more_stats_chart_elo_notenoughdata);
        // Fewer than two points hides the chart and shows its notice, returning before any series
        // is built.
        if (nb_vals < NB_ELO_POINT_MIN) {
            notEnoughDataEloTextView.setVisibility(View.VISIBLE);
           mEloChart.setVisibility(View.GONE);
           return;
        } else {
            notEnoughDataEloTextView.setVisibility(View.GONE);
            mEloChart.setVisibility(View.VISIBLE);
        }

        final String[] axisValues = new String[nb_vals];
        Number[] x_values = new Number[nb_vals];
        Number[] y_values = new Number[nb_vals];

        // Periods arrive as compact yyyyMMdd strings, e.g. "20240115", and are parsed into dates
        // for labelling.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date d;

        for (int i = 0 ; i < nb_vals ; i++) {
            try {
                // Points are plotted against their index, not their date, so spacing is even
                // whatever the gaps between periods.
                d = simpleDateFormat.parse (statD.chartDataEloPeriods[i]);
                // The "all" period spans long ranges, so labels show month and year; shorter
                // periods show month and day, e.g. "Jan 15".
                axisValues[i] = DateFormat.format((mPeriodSelected.equals("all")) ? "MMM yyyy" : "MMM dd", d).toString();
                x_values[i] = i;
                // A value of zero or below is treated as missing and repeats the previous point's
                // y, e.g. 1500, 0, 1520 plots as 1500, 1500, 1520; if the first value is missing
                // its y stays null.
                if (statD.chartDataEloValues[i] > 0) {
                    y_values[i] = statD.chartDataEloValues[i];
                } else if (i > 0) {
                    // security for elo values missing --> not registered data
                    y_values[i] = y_values[i-1];
                }
            } catch (ParseException eDate) {

            }
        }

        // Left axis labels show whole Elo numbers with no decimals.
        mEloChart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));

        mEloChart.setRangeStep(StepMode.SUBDIVIDE, 4);
        mEloChart.setDomainStep(StepMode.SUBDIVIDE, 5);

        // Built from parallel x and y lists, so null entries left by parse failures or a missing
        // first value remain in the series.
        SimpleXYSeries series = new SimpleXYSeries(Arrays.asList(x_values), Arrays.asList(y_values), "Elo");
        // create formatters to use for drawing a series using LineAndPointRenderer:
        LineAndPointFormatter seriesFormat = new LineAndPointFormatter(Color.BLUE, Color.GRAY, null, null);
        seriesFormat.setLegendIconEnabled(false);
        seriesFormat.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(3));
        seriesFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
        mEloChart.addSeries(series, seriesFormat);
        mEloChart.redraw();

        // Bottom labels turn a domain value back into the period label stored in axisValues by its
        // index.
        mEloChart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                Number n = (Number) object;
                // Rounding maps subdivided tick values onto the nearest index; values outside the
                // label array print nothing.
                int val = Math.round(n.floatValue());
                if (val >= 0 && val < axisValues.length) {
                    buffer.append(axisValues[val]);
                }
                return buffer;
            }
            @Override
            public Object parseObject(String string, ParsePosition position) {
                return null;
            }
        });
    }

    private void generatePieGame(PieChart mGamesChart, int[] chartDataGames) {


        // The 30dp padding on each side leaves room around the donut within the chart view.
        float padding = PixelUtils.dpToPix(30);
        mGamesChart.getPie().setPadding(padding, padding, padding, padding);
        mGamesChart.clear();
        // Index 0 is wins, 1 draws, 2 losses, matching the arrays built in generateGamesData.
        Segment segWin = new Segment("", chartDataGames[0]);
        Segment segDraw = new Segment("", chartDataGames[1]);
        Segment segLost = new Segment("", chartDataGames[2]);

        SegmentFormatter sfGreen = new SegmentFormatter(this, R.xml.pie_segement_formatter_win);
        sfGreen.getLabelPaint().setShadowLayer(3, 0, 0, Color.BLACK);
        SegmentFormatter sfGray = new SegmentFormatter(this, R.xml.pie_segment_formatter_draw);
        sfGray.getLabelPaint().setShadowLayer(3, 0, 0, Color.BLACK);
        SegmentFormatter sfRed = new SegmentFormatter(this, R.xml.pie_segment_formatter_lost);
        sfRed.getLabelPaint().setShadowLayer(3, 0, 0, Color.BLACK);

        // Only counts above zero get a segment, so a pie with no draws shows just win and loss
        // slices.
        if (chartDataGames[0] > 0) {
            mGamesChart.addSegment(segWin, sfGreen);
        }
        if (chartDataGames[1] > 0) {
            mGamesChart.addSegment(segDraw, sfGray);
        }
        if (chartDataGames[2] > 0) {
            mGamesChart.addSegment(segLost, sfRed);
        }

        mGamesChart.getBorderPaint().setColor(Color.TRANSPARENT);
        mGamesChart.getBackgroundPaint().setColor(Color.TRANSPARENT);
        PieRenderer pieRenderer = mGamesChart.getRenderer(PieRenderer.class);
        // Half the radius is cut out to draw a donut, and drawing starts at 90 degrees.
        pieRenderer.setDonutSize(0.5f, PieRenderer.DonutMode.PERCENT);
        pieRenderer.setStartDegs(90f);
        mGamesChart.redraw();
    }

    private void generateGamesData(StatData statD) {

        TextView notEnoughDataGamePieTextView = (TextView) findViewById(R.id.more_stats_chart_games_notenoughdata);

        LinearLayout piesLayout = (LinearLayout) findViewById(R.id.more_stats_games_pies);
        // Below the minimum, all three pies are hidden together and the method returns before any
        // pie or legend is filled.
        if (statD.gamesTotal < NB_GAMES_MIN) {
            notEnoughDataGamePieTextView.setVisibility(View.VISIBLE);
            piesLayout.setVisibility(View.GONE);
            return;
        } else {
            notEnoughDataGamePieTextView.setVisibility(View.GONE);
            piesLayout.setVisibility(View.VISIBLE);
        }

        // write not enough data for white/black games if total games for color is < NB_GAMES_MIN
        TextView notEnoughDataGamePieWhiteTextView = (TextView) findViewById(R.id.more_stats_chart_white_notenoughdata);
        LinearLayout piesWhiteLayout = (LinearLayout) findViewById(R.id.more_stats_games_white_container);
        TextView notEnoughDataGamePieBlackTextView = (TextView) findViewById(R.id.more_stats_chart_black_notenoughdata);
        LinearLayout piesBlackLayout = (LinearLayout) findViewById(R.id.more_stats_games_black_container);

        // A colour with too few games hides only its own pie container; the overall pie is still
        // drawn.
        final int[] chartDataGamesAll = new int[3];
        chartDataGamesAll[0] = statD.gamesWon;
        chartDataGamesAll[1] = statD.gamesDraw;
        chartDataGamesAll[2] = statD.gamesLost;
        generatePieGame(mGamesAllChart, chartDataGamesAll);

        // With NB_GAMES_MIN of 1 this hides the white pie only when no game was played as white.
        if (statD.gamesWhiteTotal < NB_GAMES_MIN) {
            notEnoughDataGamePieWhiteTextView.setVisibility(View.VISIBLE);
            piesWhiteLayout.setVisibility(View.GONE);
        } else {
            notEnoughDataGamePieWhiteTextView.setVisibility(View.GONE);
            piesWhiteLayout.setVisibility(View.VISIBLE);
            final int[] chartDataGamesWhite = new int[3];
            chartDataGamesWhite[0] = statD.gamesWhiteWon;
            chartDataGamesWhite[1] = statD.gamesWhiteDraw;
            chartDataGamesWhite[2] = statD.gamesWhiteLost;
            generatePieGame(mGamesWhiteChart, chartDataGamesWhite);
        }

        if (statD.gamesBlackTotal < NB_GAMES_MIN) {
            notEnoughDataGamePieBlackTextView.setVisibility(View.VISIBLE);
            piesBlackLayout.setVisibility(View.GONE);
        } else {
            notEnoughDataGamePieBlackTextView.setVisibility(View.GONE);
            piesBlackLayout.setVisibility(View.VISIBLE);
            final int[] chartDataGamesBlack = new int[3];
            chartDataGamesBlack[0] = statD.gamesBlackWon;
            chartDataGamesBlack[1] = statD.gamesBlackDraw;
            chartDataGamesBlack[2] = statD.gamesBlackLost;
            generatePieGame(mGamesBlackChart, chartDataGamesBlack);
        }

        // rearrange if needed % (ie: sum > 100) for each pie
        WrapInt allWin = new WrapInt((int) Math.round((Double.valueOf(statD.gamesWon) / Double.valueOf(statD.gamesTotal)) * 100.0));
        WrapInt allDraw = new WrapInt((int) Math.round((Double.valueOf(statD.gamesDraw) / Double.valueOf(statD.gamesTotal)) * 100.0));
        WrapInt allLoss = new WrapInt((int) Math.round((Double.valueOf(statD.gamesLost) / Double.valueOf(statD.gamesTotal)) * 100.0));
        WrapInt[] aChartAll = new WrapInt[3];
        aChartAll[0] = allWin;
        aChartAll[1] = allDraw;
        aChartAll[2] = allLoss;
        // rearrangeArray changes the WrapInt objects in place, so allWin, allDraw and allLoss read
        // the corrected values below even though the array order changes.
        new ArrayStats().rearrangeArray(aChartAll);

        WrapInt whiteWin = new WrapInt((int) Math.round((Double.valueOf(statD.gamesWhiteWon) / Double.valueOf(statD.gamesWhiteTotal)) * 100.0));
        WrapInt whiteDraw = new WrapInt((int) Math.round((Double.valueOf(statD.gamesWhiteDraw) / Double.valueOf(statD.gamesWhiteTotal)) * 100.0));
        WrapInt whiteLoss = new WrapInt((int) Math.round((Double.valueOf(statD.gamesWhiteLost) / Double.valueOf(statD.gamesWhiteTotal)) * 100.0));
        WrapInt[] aChartWhite = new WrapInt[3];
        aChartWhite[0] = whiteWin;
        aChartWhite[1] = whiteDraw;
        aChartWhite[2] = whiteLoss;
        new ArrayStats().rearrangeArray(aChartWhite);

        WrapInt blackWin = new WrapInt((int) Math.round((Double.valueOf(statD.gamesBlackWon) / Double.valueOf(statD.gamesBlackTotal)) * 100.0));
        WrapInt blackDraw = new WrapInt((int) Math.round((Double.valueOf(statD.gamesBlackDraw) / Double.valueOf(statD.gamesBlackTotal)) * 100.0));
        WrapInt blackLoss = new WrapInt((int) Math.round((Double.valueOf(statD.gamesBlackLost) / Double.valueOf(statD.gamesBlackTotal)) * 100.0));
        WrapInt[] aChartBlack = new WrapInt[3];
        aChartBlack[0] = blackWin;
        aChartBlack[1] = blackDraw;
        aChartBlack[2] = blackLoss;
        new ArrayStats().rearrangeArray(aChartBlack);

        // global games result legend
        mGamesAllWin.setText(getString(R.string.GAME_RESULT_WIN) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesWon)) + " (" + allWin.value + "%)");
        mGamesAllDraw.setText(getString(R.string.GAME_RESULT_DRAW) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesDraw)) + " (" + allDraw.value + "%)");
        mGamesAllLoss.setText(getString(R.string.GAME_RESULT_LOSS) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesLost)) + " (" + allLoss.value + "%)");
        mGamesWhiteWin.setText(getString(R.string.GAME_RESULT_WIN) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesWhiteWon)) + " (" + whiteWin.value + "%)");
        mGamesWhiteDraw.setText(getString(R.string.GAME_RESULT_DRAW) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesWhiteDraw)) + " (" + whiteDraw.value + "%)");
        mGamesWhiteLoss.setText(getString(R.string.GAME_RESULT_LOSS) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesWhiteLost)) + " (" + whiteLoss.value + "%)");
        mGamesBlackWin.setText(getString(R.string.GAME_RESULT_WIN) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesBlackWon)) + " (" + blackWin.value + "%)");
        mGamesBlackDraw.setText(getString(R.string.GAME_RESULT_DRAW) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesBlackDraw)) + " (" + blackDraw.value + "%)");
        mGamesBlackLoss.setText(getString(R.string.GAME_RESULT_LOSS) + " : " + mNumberFormat.format(new BigDecimal(statD.gamesBlackLost)) + " (" + blackLoss.value + "%)");
    }

    private void generateOpeningData(StatData statD, char cColor) {

        String[] chartDataOpeningsLabels;
        int[] chartDataOpeningsGamesWon;
        int[] chartDataOpeningsGamesDraw;
        int[] chartDataOpeningsGamesLost;
        int resId = -1;
        boolean isAllOpenings = false;

        XYPlot xyplot = null;
        // ' ' and any character other than 'W' or 'B' fall to the default branch, which selects
        // the all-games opening data and is the only case that controls the shared notice.
        switch (cColor) {
            default:
                chartDataOpeningsLabels = statD.chartDataOpeningsLabels;
                chartDataOpeningsGamesWon = statD.chartDataOpeningsGamesWon;
                chartDataOpeningsGamesDraw = statD.chartDataOpeningsGamesDraw;
                chartDataOpeningsGamesLost = statD.chartDataOpeningsGamesLost;

                xyplot = mGamesOpenings;
                resId = R.id.games_openings_container;
                isAllOpenings = true;
                break;
            case 'W':
                chartDataOpeningsLabels = statD.chartDataOpeningsWhiteLabels;
                chartDataOpeningsGamesWon = statD.chartDataOpeningsGamesWhiteWon;
                chartDataOpeningsGamesDraw = statD.chartDataOpeningsGamesWhiteDraw;
                chartDataOpeningsGamesLost = statD.chartDataOpeningsGamesWhiteLost;

                xyplot = mGamesOpeningsWhite;
                resId = R.id.games_openings_white_container;
                break;
            case 'B':
                chartDataOpeningsLabels = statD.chartDataOpeningsBlackLabels;
                chartDataOpeningsGamesWon = statD.chartDataOpeningsGamesBlackWon;
                chartDataOpeningsGamesDraw = statD.chartDataOpeningsGamesBlackDraw;
                chartDataOpeningsGamesLost = statD.chartDataOpeningsGamesBlackLost;

                xyplot = mGamesOpeningsBlack;
                resId = R.id.games_openings_black_container;
                break;
        }

        // show maximum 20 opening columns
        int nb_values = (chartDataOpeningsLabels.length > 20) ? 20 : chartDataOpeningsLabels.length;

        TextView mOpenignsNotEnoughTextView = (TextView) findViewById(R.id.more_stats_openings_notenoughdata);

        // The shared "not enough data" notice belongs to the all-openings chart; colour charts
        // only hide their own container when empty.
        if (resId >= 0) {

            LinearLayout mGamesOpeningsContainer = (LinearLayout) findViewById(resId);

            // With NB_OPENINGS_COL_MIN of 1, this hides a chart only when its label array is
            // empty.
            if (nb_values < NB_OPENINGS_COL_MIN) {
                if (isAllOpenings) {
                    mOpenignsNotEnoughTextView.setVisibility(View.VISIBLE);
                }
                mGamesOpeningsContainer.setVisibility(View.GONE);
                return;
            }

            if (isAllOpenings) {
                mOpenignsNotEnoughTextView.setVisibility(View.GONE);
            }
            mGamesOpeningsContainer.setVisibility(View.VISIBLE);
        }

        final List<String> axisValues = new ArrayList<String>();
        Number[] series_values = new Number[nb_values];
        Number[] series2_values = new Number[nb_values];
        Number[] series3_values = new Number[nb_values];

        int num_max = 0;
        int num;

        // Cleared before new series are added so old columns are not kept from the previous
        // period.
        xyplot.clear();

        for(int i = 0 ; i < nb_values ; i++){

            axisValues.add(chartDataOpeningsLabels[i]);
            series_values[i] = (1f * chartDataOpeningsGamesWon[i]);
            series2_values[i] = (1f * chartDataOpeningsGamesDraw[i]);
            series3_values[i] = (1f * chartDataOpeningsGamesLost[i]);

            // find max value for y plot range
            num = chartDataOpeningsGamesWon[i] + chartDataOpeningsGamesDraw[i] + chartDataOpeningsGamesLost[i];
            if (num > num_max) { num_max = num; }
        }

        XYSeries seriesWin = new SimpleXYSeries(Arrays.asList(series_values), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wins");
        SimpleXYSeries seriesDraw = new SimpleXYSeries(Arrays.asList(series2_values), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Draws");
        SimpleXYSeries seriesLost = new SimpleXYSeries(Arrays.asList(series3_values),SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Losses");

        // Fixed bounds from -1 to the column count leave half a slot of margin so the first and
        // last bars are not cut at the edges.
        xyplot.setDomainBoundaries(-1, seriesWin.size(), BoundaryMode.FIXED);
        // 10% headroom above the tallest column, truncated to int, e.g. a maximum of 20 gives 22
        // and a maximum of 3 gives 3.
        xyplot.setRangeBoundaries(0, Integer.valueOf((int) (num_max * 1.1)), BoundaryMode.FIXED);

        MyBarFormatter fLoss = new MyBarFormatter(COLOR_LOST, Color.BLACK);
        MyBarFormatter fDraw = new MyBarFormatter(COLOR_DRAW, Color.BLACK);
        MyBarFormatter fWin = new MyBarFormatter(COLOR_WIN, Color.BLACK);

        fLoss.setMarginLeft(PixelUtils.dpToPix(1));
        fLoss.setMarginRight(PixelUtils.dpToPix(1));
        fDraw.setMarginLeft(PixelUtils.dpToPix(1));
        fDraw.setMarginRight(PixelUtils.dpToPix(1));
        fWin.setMarginLeft(PixelUtils.dpToPix(1));
        fWin.setMarginRight(PixelUtils.dpToPix(1));

        // allow for only 1 domain label for domain step with 1
        xyplot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
        xyplot.setRangeStep(StepMode.SUBDIVIDE, 5);

        xyplot.setLinesPerRangeLabel(5);

        xyplot.setLinesPerDomainLabel(1);

        // All three series share the same index positions, and the stacked renderer piles them
        // into one column per opening.
        xyplot.addSeries(seriesLost, fLoss);
        xyplot.addSeries(seriesDraw, fDraw);
        xyplot.addSeries(seriesWin, fWin);

        // setting the bar width:
        MyBarRenderer renderer = xyplot.getRenderer(MyBarRenderer.class);
        renderer.setBarOrientation(BarRenderer.BarOrientation.STACKED);
        renderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(20));

        xyplot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));

        // Bottom labels use the opening names kept in axisValues, indexed by the floor of each
        // domain tick.
        xyplot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // Floor turns a tick such as 3.0 into index 3; ticks at -1 or at the column count
                // fall outside the list and print nothing.
                int i = (int) Math.floor(v);
                if (i >= 0 && i < axisValues.size()) {
                    stringBuffer.append(axisValues.get(i));
                }
                return stringBuffer;
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // Only the double overload is provided for label formatting; the long overload and
                // parsing throw.
                throw new UnsupportedOperationException("Not yet implemented.");
            }

            @Override
            public Number parse(String text, ParsePosition parse) {
                throw new UnsupportedOperationException("Not yet implemented.");
            }
        });
        xyplot.redraw();
    }

    private void reloadStatsGen(AppHashMap data) {

        // A fresh object means fields not filled by this reply keep their defaults, such as null
        // chart arrays when the method returns early.
        mStatData = new StatData();

        mStatData.period = data.getString("period");
        mStatData.gamesTotal = data.getInt("gamesTotal");
        mStatData.gamesWon = data.getInt("gamesWin");
        mStatData.gamesDraw = data.getInt("gamesDraw");
        mStatData.gamesLost = data.getInt("gamesLoss");
        mStatData.gamesWhiteTotal = data.getInt("gamesWhiteTotal");
        mStatData.gamesWhiteWon = data.getInt("gamesWhiteWin");
        mStatData.gamesWhiteDraw = data.getInt("gamesWhiteDraw");
        mStatData.gamesWhiteLost = data.getInt("gamesWhiteLoss");
        mStatData.gamesBlackTotal = data.getInt("gamesBlackTotal");
        mStatData.gamesBlackWon = data.getInt("gamesBlackWin");
        mStatData.gamesBlackDraw = data.getInt("gamesBlackDraw");
        mStatData.gamesBlackLost = data.getInt("gamesBlackLoss");

        // With fewer than two games in total, all three cards are hidden and only the general
        // notice is shown, and the method stops before reading any chart data.
        mCardElo.setVisibility(mStatData.gamesTotal < 2 ? View.GONE : View.VISIBLE);
        mCardGames.setVisibility(mStatData.gamesTotal < 2 ? View.GONE : View.VISIBLE);
        mCardOpenings.setVisibility(mStatData.gamesTotal < 2 ? View.GONE : View.VISIBLE);
        mNotEnoughDataTextView.setVisibility(mStatData.gamesTotal < 2 ? View.VISIBLE : View.GONE);

        // if total games < 2 then nothing to display
        if (mStatData.gamesTotal < 2) return;

        // elo progression chart datas alimentation
        ArrayList<Object> eloProgressionDatas = data.getArrayListObject("eloProgression");
        mStatData.chartDataEloValues = new int[eloProgressionDatas.size()];
        mStatData.chartDataEloPeriods = new String[eloProgressionDatas.size()];
        int i = 0;

        // Each Elo entry is a list of strings: the value at index 0 and its yyyyMMdd period at
        // index 1; a non-numeric value throws and is reported by the receiver's error toast.
        for (ArrayList<String> obj : (ArrayList<ArrayList<String>>) (ArrayList<?>) eloProgressionDatas) {
            mStatData.chartDataEloValues[i] = Integer.parseInt(obj.get(0));
            mStatData.chartDataEloPeriods[i] = obj.get(1);
            i++;
        }

        // The trend compares the first and last Elo points; with no points both stay 0, giving a
        // difference of 0 and a stable trend.
        int firstVal = 0;
        int lastVal = 0;
        if (mStatData.chartDataEloValues.length > 0) {
            firstVal = mStatData.chartDataEloValues[0];
            lastVal = mStatData.chartDataEloValues[mStatData.chartDataEloValues.length - 1];
        }
        mStatData.elo = data.getInt("elo");

        // Any gain counts as up, but a loss must exceed mEcartTendance to count as down, e.g. 1500
        // to 1492 gives -8 and stays stable, while 1500 to 1485 gives -15 and is down.
        int diffVal = lastVal - firstVal;
        int trend = StatData.EloTrend.TREND_STABLE;
        if (diffVal > 0) {
            trend = StatData.EloTrend.TREND_UP;
        } else if (diffVal < mEcartTendance*(-1)) {
            trend = StatData.EloTrend.TREND_DOWN;
        }

        mStatData.eloTrend.eloDiff = diffVal;
        mStatData.eloTrend.eloTrend = trend;

        mCurrentEloTextView.setText(mNumberFormat.format(new BigDecimal(Integer.valueOf(mStatData.elo))));

        int tDrawable = -1;
        // A plus sign is added only to gains; negative values already carry their own minus sign,
        // and zero shows as "0".
        String tText = (mStatData.eloTrend.eloDiff > 0) ? "+" : "";
        tText += Integer.valueOf(mStatData.eloTrend.eloDiff).toString();
        mTrendEloTextView.setText(tText);
        switch (mStatData.eloTrend.eloTrend) {
            case StatData.EloTrend.TREND_UP:
                tDrawable = R.drawable.ic_trending_up_w;
                break;
            case StatData.EloTrend.TREND_DOWN:
                tDrawable = R.drawable.ic_trending_down_w;
                break;
            case StatData.EloTrend.TREND_STABLE:
            default:
                tDrawable = R.drawable.ic_trending_flat_w;
        }
        mTrendEloTextView.setCompoundDrawablesWithIntrinsicBounds(tDrawable, 0, 0, 0);

        mGamesPlayedTextView.setText(mNumberFormat.format(new BigDecimal(mStatData.gamesTotal)));
        // Summary order is wins, then losses, then draws, e.g. "12+, 5-, 3=".
        mGamesDetailsTextView.setText(mNumberFormat.format(new BigDecimal(mStatData.gamesWon)) + "+, " + mNumberFormat.format(new BigDecimal(mStatData.gamesLost)) + "-, " + mNumberFormat.format(new BigDecimal(mStatData.gamesDraw)) + "=");

        // games by openings
        ArrayList<Object> gamesByOpeningsDatas = data.getArrayListObject("gamesByOpenings");
        mStatData.chartDataOpeningsLabels = new String[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesWon = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesDraw = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesLost = new int[gamesByOpeningsDatas.size()];
        i = 0;
        // Each opening entry is a list of strings: label, then won, draw and lost counts at
        // indices 1 to 3.
        for (ArrayList<String> obj : (ArrayList<ArrayList<String>>) (ArrayList<?>) gamesByOpeningsDatas) {
            mStatData.chartDataOpeningsLabels[i] = obj.get(0);
            mStatData.chartDataOpeningsGamesWon[i] = Integer.parseInt(obj.get(1));
            mStatData.chartDataOpeningsGamesDraw[i] = Integer.parseInt(obj.get(2));
            mStatData.chartDataOpeningsGamesLost[i] = Integer.parseInt(obj.get(3));
            i++;
        }

        // games by openings (white)
        gamesByOpeningsDatas = data.getArrayListObject("gamesByOpeningsWhite");
        mStatData.chartDataOpeningsWhiteLabels = new String[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesWhiteWon = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesWhiteDraw = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesWhiteLost = new int[gamesByOpeningsDatas.size()];
        i = 0;
        for (ArrayList<String> obj : (ArrayList<ArrayList<String>>) (ArrayList<?>) gamesByOpeningsDatas) {
            mStatData.chartDataOpeningsWhiteLabels[i] = obj.get(0);
            mStatData.chartDataOpeningsGamesWhiteWon[i] = Integer.parseInt(obj.get(1));
            mStatData.chartDataOpeningsGamesWhiteDraw[i] = Integer.parseInt(obj.get(2));
            mStatData.chartDataOpeningsGamesWhiteLost[i] = Integer.parseInt(obj.get(3));
            i++;
        }

        // games by openings (black)
        gamesByOpeningsDatas = data.getArrayListObject("gamesByOpeningsBlack");
        mStatData.chartDataOpeningsBlackLabels = new String[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesBlackWon = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesBlackDraw = new int[gamesByOpeningsDatas.size()];
        mStatData.chartDataOpeningsGamesBlackLost = new int[gamesByOpeningsDatas.size()];
        i = 0;
        for (ArrayList<String> obj : (ArrayList<ArrayList<String>>) (ArrayList<?>) gamesByOpeningsDatas) {
            mStatData.chartDataOpeningsBlackLabels[i] = obj.get(0);
            mStatData.chartDataOpeningsGamesBlackWon[i] = Integer.parseInt(obj.get(1));
            mStatData.chartDataOpeningsGamesBlackDraw[i] = Integer.parseInt(obj.get(2));
            mStatData.chartDataOpeningsGamesBlackLost[i] = Integer.parseInt(obj.get(3));
            i++;
        }

        // Initialized before the chart builders because they all convert dp sizes through
        // PixelUtils.
        PixelUtils.init(this);

        // Elo stats data generation
        generateEloData(mStatData);

        // games stats data generation
        generateGamesData(mStatData);

        // openings stats data generation
        generateOpeningData(mStatData, ' ');
        // The ' ' call fills the all-games opening chart; the 'W' and 'B' calls fill the
        // per-colour charts from their own arrays.
        generateOpeningData(mStatData, 'W');
        generateOpeningData(mStatData, 'B');
    }

    //######################
    // Local class definition
    //######################

    /**
     * Local broadcast receiver class for application messages
     */
    private class LocalAppMessageReceiver extends BroadcastReceiver {

        /**
         * Expects an AppMessage under the "msg" extra and acts only on the "PLSTATS_PERIOD" id;
         * other ids are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage amsg = intent.getParcelableExtra("msg");

            switch (amsg.id) {

                case "PLSTATS_PERIOD":
                    try {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        // The progress bar is hidden before the result is checked, so it
                        // disappears on failure as well as success.
                        if (amsg.hmap.getBoolean("success") == true) {
                            AppHashMap data = amsg.hmap.getHashmapFromJson("data");

                            // An unsuccessful reply or an empty data map is routed into the catch
                            // block so all failures share one error toast.
                            if (data.isEmpty()) {
                                throw new Exception();
                            }

                            reloadStatsGen(data);
                        } else {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // Any exception, including one raised while parsing or drawing inside
                        // reloadStatsGen, shows this toast with the reply's "data" text placed in
                        // the error string.
                        ToastManager.showErrorToast(getString(R.string.PLSTATS_ERROR, amsg.hmap.getString("data")), Toast.LENGTH_LONG);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds one reply's totals and chart arrays; the chart arrays are parallel per chart, and the
     * same index refers to the same opening or period.
     */
    private class StatData {

        /**
         * eloTrend stores one of the three TREND constants, and eloDiff is the last Elo value
         * minus the first.
         */
        private class EloTrend {
            public static final int TREND_UP = 1;
            public static final int TREND_STABLE = 0;
            public static final int TREND_DOWN = -1;

            public int eloDiff = 0;
            public int eloTrend = TREND_STABLE;
        }

        public String period = "";
        public int elo = 0;
        public EloTrend eloTrend = new EloTrend();
        public int gamesTotal = 0;
        public int gamesWon = 0;
        public int gamesLost = 0;
        public int gamesDraw = 0;
        public int gamesBlackTotal = 0;
        public int gamesBlackWon = 0;
        public int gamesBlackLost = 0;
        public int gamesBlackDraw = 0;
        public int gamesWhiteTotal = 0;
        public int gamesWhiteWon = 0;
        public int gamesWhiteLost = 0;
        public int gamesWhiteDraw = 0;

        /**
         * Arrays stay null until reloadStatsGen fills them, which happens only when the total is
         * at least two games.
         */
        public int[] chartDataEloValues = null;
        public String[] chartDataEloPeriods = null;
        public String[] chartDataOpeningsLabels = null;
        public int[] chartDataOpeningsGamesWon = null;
        public int[] chartDataOpeningsGamesDraw = null;
        public int[] chartDataOpeningsGamesLost = null;
        public String[] chartDataOpeningsWhiteLabels = null;
        public int[] chartDataOpeningsGamesWhiteWon = null;
        public int[] chartDataOpeningsGamesWhiteDraw = null;
        public int[] chartDataOpeningsGamesWhiteLost = null;
        public String[] chartDataOpeningsBlackLabels = null;
        public int[] chartDataOpeningsGamesBlackWon = null;
        public int[] chartDataOpeningsGamesBlackDraw = null;
        public int[] chartDataOpeningsGamesBlackLost = null;
    }

    /**
     * Pairs a request code with its display text for the spinner.
     */
    private class StatPeriod {
        String code;
        String text;
        public StatPeriod(String cd, String tx) {
            code = cd;
            text = tx;
        }

        /**
         * ArrayAdapter shows each item's toString, so the spinner lists the localized text rather
         * than the code.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    // custom class to allow color line/fill in chart
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {
        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }
        /**
         * Returns the formatter registered for the series, cast to MyBarFormatter; the index
         * argument is not used.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            return (MyBarFormatter) getFormatter(series);
        }
    }
    /**
     * Declares MyBarRenderer as its renderer, which is what lets generateOpeningData look up that
     * renderer by class after adding series.
     */
    class MyBarFormatter extends BarFormatter {
        public MyBarFormatter(int fillColor, int lineColor) {
            super(fillColor, lineColor);
        }
        /**
         * The plot uses this class to decide which renderer draws series with this formatter.
         */
        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }
        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    /**
     * Mutable int holder so that changes made inside rearrangeArray reach the variables the legend
     * reads afterwards.
     */
    private class WrapInt {
        int value;
        public WrapInt(int val) {
            value = val;
        }
    }

    /**
     * Makes a set of rounded percentages add up to exactly 100 by adjusting only the largest one.
     */
    private class ArrayStats {
        public void rearrangeArray(StatsMoreActivity.WrapInt[] item) {
            // sort array
            Arrays.sort(item, new Comparator<StatsMoreActivity.WrapInt>() {
                // Ascending order puts the largest value last, so any correction lands on the
                // biggest share, where it distorts the least.
                @Override
                public int compare(StatsMoreActivity.WrapInt fItem, StatsMoreActivity.WrapInt fComparaison) {
                    if (fItem.value > fComparaison.value) {
                        return 1;
                    } else if (fItem.value < fComparaison.value) {
                        return -1;
                    }
                    return 0;
                }
            });

            // rearrange percents if necesssary
            int sup = 100;
            // sup holds 100 minus every percentage seen so far, i.e. what is left for the last
            // one.
            int porcent;
            for (int i = 0; i < item.length; i++) {
                porcent = item[i].value;
                // The last, largest value becomes the remainder, e.g. 17, 17, 67 (sum 101) turns
                // 67 into 66, and 33, 33, 33 turns the last 33 into 34; an all-zero set is left
                // unchanged.
                if (i == item.length-1 && porcent > 0 && sup > 0) {
                    item[i].value = sup;
                    porcent = sup;
                }
                sup -= porcent;
            }
        }
    }
}
