/*
 * Shows three line charts built from the current user's stored records, averaged per calendar day:
 * mean heart rate, blood pressure high and low, and glucose before and after meals. initView first
 * styles the charts. It then runs LoadDataRunnable on a worker thread and waits for it; the
 * runnable queries the records, fills the three per-day maps and the axis bounds, and posts a
 * message to updateHandler. After the wait the y-axis ranges are rescaled from those bounds, and
 * when the message is handled the chart data is built from the maps. The data setters and the
 * x-axis formatters both walk each map in its iteration order, so an x index names the same date
 * for a point and for its label.
 */
package com.evremex.health.main.activity;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import butterknife.BindView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.data.bean.Record;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.DashboardMarkerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DashboardSummaryActivity extends BaseActivity {

    /**
     * Each chart is bound from the layout by its id. Its look is set in an init method, its
     * y-range in a refresh method and its points in a set method.
     */
    @BindView(R.id.chart_heart_rate)
    LineChart chartHeartRate;

    @BindView(R.id.chart_blood_press)
    LineChart chartBloodPress;

    @BindView(R.id.chart_blood_sugar)
    LineChart chartBloodSugar;

    /**
     * Daily mean heart rate keyed by an "MM/dd" date. Its iteration order fixes each point's x
     * index and the label the formatter gives that index.
     */
    private Map<String, Integer> heartRates = new ArrayMap<>();
    /**
     * Per-day average high and low pressure, keyed and ordered in the same way as heartRates.
     */
    private Map<String, BloodPressureValues> bloodPressureByDate = new ArrayMap<>();
    /**
     * Per-day average glucose before and after meals. A side with no valid value holds -1.
     */
    private Map<String, BloodSugarValues> bloodSugarByDate = new ArrayMap<>();
    /**
     * Largest daily mean heart rate. The default 300 stays when no valid day is found.
     */
    private int heartRateMax = 300;
    /**
     * Largest daily average of either the high or the low pressure. The default 200 stays when
     * there is no valid day.
     */
    private int bloodPressureMax = 200;
    /**
     * Largest daily glucose average, cut to an int. It is 20 when nothing valid is found.
     */
    private int bloodSugarMax = 20;
    /**
     * Smallest daily glucose average, cut to an int. It is reset to 1 when nothing valid is found.
     */
    private int bloodSugarMin = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dashboard_summary;
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    /**
     * The no-argument constructor ties this handler to the looper of the thread that builds the
     * activity, which lets the worker thread hand the chart update back to that thread. If
     * initView runs on that same thread, the message waits in its queue until initView returns.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the key that notifyDataReady puts in the bundle triggers the refresh. Any other
            // message is ignored.
            String tag = msg.getData().getString("Key");
            if (tag.equals("Update_Dashboard_Data")) {
                refreshLineChart();

                // The progress dialog opened in loadData is closed here, after the points are on
                // the charts.
                dismissProgressDialog();
            }
        }
    };

    /**
     * Order matters. Styles come first. loadData then blocks until the maps and maxima are
     * computed. refreshChartStyle reads those maxima to size the y-axes. The chart data itself is
     * set later, when the queued message reaches updateHandler.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        initChartStyles();

        loadData();

        refreshChartStyle();
    }

    /**
     * Sets the look and the starting axis ranges only. No data is attached yet, and the formatters
     * read the maps only when an axis is drawn.
     */
    private void initChartStyles() {
        Log.d("DashSummaryActivity", "initChartStyle() called");

        initHeartRateChartStyle();
        initBloodPressChartStyle();
        initBloodSugarChartStyle();
    }

    private void refreshChartStyle() {
        Log.d("DashSummaryActivity", "refreshChartStyle() called");

        refreshHeartRateChartStyle();
        refreshBloodPressChartStyle();
        refreshBloodSugarChartStyle();
    }

    /**
     * Blocks the calling thread until the worker has finished the query and the parsing. Because
     * of that, the maxima are final by the time refreshChartStyle runs.
     */
    private void loadData() {
        Log.d("DashSummaryActivity", "initData() called");

        // Stays open until updateHandler handles the data-ready message.
        showProgressDialog(getString(R.string.dialog_loading_data));

        Thread thread = new Thread(new LoadDataRunnable());
        thread.start();

        try {
            // If the wait is interrupted, the method returns anyway, and refreshChartStyle may
            // then read maxima that still hold their defaults.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the heart-rate, pressure and sugar maps one after another from a single query. Only
     * then does it post the message, so the handler never sees half-filled maps.
     */
    private class LoadDataRunnable implements Runnable {
        @Override
        public void run() {
            Log.d("DashSummaryActivity", "LoadDataRunnable run() called");
            List<Record> recordList = queryAllRecords();
            accumulateHeartRates(recordList);
            accumulateBloodPress(recordList);
            accumulateBloodSugar(recordList);

            notifyDataReady();
        }
    }

    /**
     * This is the only chart that gets a marker view, with the heart-rate postfix, and touch
     * turned on explicitly.
     */
    private void initHeartRateChartStyle() {
        Log.d("DashSummaryActivity", "initHeartRateChartStyle() called");

        chartHeartRate.setScaleEnabled(false);
        chartHeartRate.setDrawMarkers(true);
        DashboardMarkerView markerView = new DashboardMarkerView(this, R.layout.custom_marker_view);

        markerView.setDescriptionPostfix(getString(R.string.marker_postfix_hr));

        chartHeartRate.setMarker(markerView);
        chartHeartRate.setTouchEnabled(true);
        Legend legend = chartHeartRate.getLegend();
        legend.setForm(Legend.LegendForm.NONE);
        chartHeartRate.getLegend().setEnabled(false);
        Description description = new Description();
        description.setText("");
        chartHeartRate.setDescription(description);

        XAxis xAxis = chartHeartRate.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Turns an x value into a date label. The value is cut to an int and used as an index into
        // the map's keys, which come in the same order setHeartRateData used for x. With keys
        // [03/01, 03/02], a value of 1.0 gives "03/02", while 2.0 or -1.0 gives an empty label.
        IAxisValueFormatter formatter = (value, axis) -> {
            Set<String> quarterSet = heartRates.keySet();
            String[] quarters = quarterSet.toArray(new String[quarterSet.size()]);

            Log.d("DashSummaryActivity", "initHeartRateChartStyle: quarters = " + Arrays.toString(quarters));

            int month = (int) value;
            Log.d("DashSummaryActivity", "getFormattedValue HeartRate: value=" + month);
            if (month >= quarters.length || month < 0) return "";
            return quarters[month];
        };

        Log.d("DashSummaryActivity", "initHeartRateChartStyle: aaa");

        // A step of 1 puts labels only on whole indexes, so each date appears at most once.
        xAxis.setGranularity(1);
        xAxis.setValueFormatter(formatter);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Keeps the first and last date labels inside the chart's edges.
        xAxis.setAvoidFirstLastClipping(true);

        Log.d("DashSummaryActivity", "initHeartRateChartStyle: bbb");

        YAxis leftAxis = chartHeartRate.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#C5C5C5"));

        Log.d("DashSummaryActivity", "initHeartRateChartStyle: ccc");

        // Starting range only. refreshHeartRateChartStyle replaces the maximum and the
        // granularity from the data.
        leftAxis.setAxisMaximum(300);
        leftAxis.setAxisMinimum(0);
        // Grid lines are drawn as 10-pixel dashes with 10-pixel gaps.
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);

        Log.d("DashSummaryActivity", "initHeartRateChartStyle: ddd");

        leftAxis.setDrawLimitLinesBehindData(true);
        // On the starting 0 to 300 range this gives ticks at 0, 75, 150, 225 and 300.
        leftAxis.setGranularity(75f);

        Log.d("DashSummaryActivity", "initHeartRateChartStyle: setDrawLimitLinesBehindData");
        chartHeartRate.getAxisLeft().setDrawLimitLinesBehindData(true);
        chartHeartRate.getAxisRight().setEnabled(false);
        Log.d("DashSummaryActivity", "initHeartRateChartStyle: eee");
    }

    /**
     * Same axis layout as the heart-rate chart but with no marker. The x labels come from the keys
     * of bloodPressureByDate.
     */
    private void initBloodPressChartStyle() {
        Log.d("DashSummaryActivity", "refreshChartHR() called");

        chartBloodPress.setScaleEnabled(false);
        Legend legend = chartBloodPress.getLegend();
        legend.setEnabled(false);
        Description description = new Description();
        description.setText("");
        chartBloodPress.setDescription(description);

        XAxis xAxis = chartBloodPress.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        IAxisValueFormatter formatter = (value, axis) -> {
            Set<String> quarterSet = bloodPressureByDate.keySet();
            String[] quarters = quarterSet.toArray(new String[quarterSet.size()]);
            int month = (int) value;
            if (month >= quarters.length || month < 0) return "";
            return quarters[month];
        };

        xAxis.setGranularity(1);
        xAxis.setValueFormatter(formatter);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis leftAxis = chartBloodPress.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#C5C5C5"));
        // Starting range only. refreshBloodPressChartStyle replaces the maximum and the
        // granularity, while the minimum stays 0.
        leftAxis.setAxisMaximum(300);
        leftAxis.setAxisMinimum(0);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setGranularity(75f);
        chartBloodPress.getAxisRight().setEnabled(false);
    }

    /**
     * Same layout again, with x labels taken from the keys of bloodSugarByDate.
     */
    private void initBloodSugarChartStyle() {
        Legend legend = chartBloodSugar.getLegend();
        legend.setEnabled(false);
        chartBloodSugar.setScaleEnabled(false);
        Description description = new Description();
        description.setText("");
        chartBloodSugar.setDescription(description);

        XAxis xAxis = chartBloodSugar.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        IAxisValueFormatter formatter = (value, axis) -> {
            Set<String> quarterSet = bloodSugarByDate.keySet();
            String[] quarters = quarterSet.toArray(new String[quarterSet.size()]);
            int month = (int) value;
            if (month >= quarters.length || month < 0) return "";
            return quarters[month];
        };

        xAxis.setGranularity(1);
        xAxis.setValueFormatter(formatter);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis leftAxis = chartBloodSugar.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#C5C5C5"));
        // Starting range only. refreshBloodSugarChartStyle replaces the maximum, the minimum and
        // the granularity.
        leftAxis.setAxisMaximum(20);
        leftAxis.setAxisMinimum(0);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);
        // On the starting 0 to 20 range this gives ticks at 0, 10 and 20.
        leftAxis.setGranularity(10f);
        chartBloodSugar.getAxisRight().setEnabled(false);
    }

    /**
     * Pads the largest daily mean by 20 and splits the axis into four steps, with the minimum left
     * at 0. A heartRateMax of 72 gives a maximum of 92 and a granularity of 23. With no valid
     * data, 300 gives 320 and 80.
     */
    private void refreshHeartRateChartStyle() {
        Log.d("DashSummaryActivity", "refreshHeartRateChartStyle() called");

        int maxScale = heartRateMax + 20;
        YAxis leftAxis = chartHeartRate.getAxisLeft();
        leftAxis.setAxisMaximum(maxScale);
        leftAxis.setGranularity(maxScale / 4f);
        // Redraws the chart with the new range.
        chartHeartRate.invalidate();
    }

    /**
     * Same padding as for heart rate. A largest daily average of 135 gives a maximum of 155 and a
     * granularity of 38.75. With no data, 200 gives 220 and 55.
     */
    private void refreshBloodPressChartStyle() {
        Log.d("DashSummaryActivity", "refreshBloodPressChartStyle() called");

        int maxScale = bloodPressureMax + 20;
        YAxis leftAxis = chartBloodPress.getAxisLeft();
        leftAxis.setAxisMaximum(maxScale);
        leftAxis.setGranularity(maxScale / 4f);
        chartBloodPress.invalidate();
    }

    /**
     * Pads the largest average up by one unit and the smallest down by one, but never below 1. A
     * max of 8 (from 8.6) and a min of 4 (from 4.2) give a range of 3 to 9 with granularity 9 / 4
     * = 2.25. With no data, the defaults 20 and 1 give 1 to 21.
     */
    private void refreshBloodSugarChartStyle() {
        Log.d("DashSummaryActivity", "refreshBloodSugarChartStyle() called");

        int maxScale = bloodSugarMax + 1;
        int minScale = bloodSugarMin;
        // A minimum of 1 would pad down to 0, so anything below 2 is clamped to 1.
        if (bloodSugarMin >= 2) {
            minScale = bloodSugarMin - 1;
        } else {
            minScale = 1;
        }
        YAxis leftAxis = chartBloodSugar.getAxisLeft();
        leftAxis.setAxisMaximum(maxScale);
        leftAxis.setAxisMinimum(minScale);
        // The step comes from the maximum alone, not from the span between minimum and maximum.
        leftAxis.setGranularity(maxScale / 4f);
        chartBloodSugar.invalidate();
    }

    /**
     * Runs on the handler's thread once all three maps are filled.
     */
    private void refreshLineChart() {
        Log.d("DashSummaryActivity", "refreshLineChart() called");

        refreshChartHeartRate();
        refreshChartBloodPress();
        refreshChartBloodSugar();
    }

    private void refreshChartHeartRate() {
        Log.d("DashSummaryActivity", "refreshChartHR() called");

        setHeartRateData();
        chartHeartRate.getLegend().setForm(Legend.LegendForm.LINE);
    }

    private void refreshChartBloodPress() {
        Log.d("DashSummaryActivity", "refreshChartBloodPress() called");

        setBloodPressData();
        chartBloodPress.getLegend().setForm(Legend.LegendForm.LINE);
    }

    private void refreshChartBloodSugar() {
        Log.d("DashSummaryActivity", "refreshChartBloodSugar() called");

        setBloodSugarData();
        chartBloodSugar.getLegend().setForm(Legend.LegendForm.LINE);
    }

    /**
     * Makes one point per date, with x equal to the date's position in the iteration of
     * heartRates. {03/01=72, 03/02=80} gives the points (0,72) and (1,80).
     */
    private void setHeartRateData() {
        Log.d("DashSummaryActivity", "setHeartRateData() called");

        ArrayList<Entry> heartRateEntries= new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Integer> HR : heartRates.entrySet()) {
            heartRateEntries.add(new Entry(i, HR.getValue()));
            i++;
        }

        // If the chart already holds a data set, only its values are swapped and the chart is told
        // to recompute. Otherwise a styled set is created. initView sets no data beforehand, so
        // the first call takes the else branch.
        if (chartHeartRate.getData() != null && chartHeartRate.getData().getDataSetCount() > 0) {
            LineDataSet set0 = (LineDataSet) chartHeartRate.getData().getDataSetByIndex(0);
            set0.setValues(heartRateEntries);
            chartHeartRate.getData().notifyDataChanged();
            chartHeartRate.notifyDataSetChanged();
        } else {
            LineDataSet set0 = new LineDataSet(heartRateEntries, "DataSet 1");
            set0.setColor(Color.parseColor("#4CC0B8"));
            set0.setCircleColor(Color.parseColor("#4CC0B8"));

            set0.setLineWidth(1.5f);
            set0.setDrawCircleHole(true);
            set0.setFormLineWidth(1f);
            // The legend form is a dashed line, 10 on and 5 off.
            set0.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set0.setFormSize(15.f);

            set0.setDrawValues(false);

            set0.setHighlightEnabled(false);
            set0.setHighLightColor(Color.parseColor("#ffffff"));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set0);

            LineData data = new LineData(dataSets);
            chartHeartRate.setData(data);
        }
    }

    /**
     * Each date gives two points at the same x, a low value in set 0 and a high value in set 1.
     */
    private void setBloodPressData() {
        Log.d("DashSummaryActivity", "setBloodPressData() called");

        ArrayList<Entry> lowPressEntries = new ArrayList<>();
        ArrayList<Entry> highPressEntries = new ArrayList<>();
        ArrayList<Entry> meanPressEntries = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, BloodPressureValues> BP : bloodPressureByDate.entrySet()) {
            lowPressEntries.add(new Entry(i, BP.getValue().lowPressure));
            highPressEntries.add(new Entry(i, BP.getValue().highPressure));
            i++;
        }

        // The update branch reads sets 0 and 1 by index, so it depends on the else branch adding
        // exactly two sets in low-then-high order.
        if (chartBloodPress.getData() != null && chartBloodPress.getData().getDataSetCount() > 0) {
            LineDataSet set0 = (LineDataSet) chartBloodPress.getData().getDataSetByIndex(0);
            LineDataSet set1 = (LineDataSet) chartBloodPress.getData().getDataSetByIndex(1);
            set0.setValues(lowPressEntries);
            set1.setValues(highPressEntries);
            chartBloodPress.getData().notifyDataChanged();
            chartBloodPress.notifyDataSetChanged();
        } else {
            LineDataSet set0 = new LineDataSet(lowPressEntries, "BloodLowPress");
            set0.setColor(Color.parseColor("#879bd5"));
            set0.setCircleColor(Color.parseColor("#879bd5"));

            set0.setLineWidth(1.5f);

            set0.setDrawCircleHole(true);
            set0.setFormLineWidth(1f);
            set0.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set0.setFormSize(15.f);

            set0.setDrawValues(false);
            set0.setHighlightEnabled(false);

            LineDataSet set1 = new LineDataSet(highPressEntries, "BloodHighPress");
            set1.setColor(Color.parseColor("#8957A1"));
            set1.setCircleColor(Color.parseColor("#8957A1"));

            set1.setLineWidth(1.5f);

            set1.setDrawCircleHole(true);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set0);
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            chartBloodPress.setData(data);
        }
    }

    /**
     * Each date keeps its index even when one side is skipped. A missing value therefore leaves a
     * gap in that line rather than shifting the later points. {03/01=(5.2,-1), 03/02=(5.0,7.1)}
     * gives before-meal points (0,5.2) and (1,5.0) and a single after-meal point (1,7.1).
     */
    private void setBloodSugarData() {
        Log.d("DashSummaryActivity", "setBloodSugarData() called");
        ArrayList<Entry> lowSugarEntries = new ArrayList<>();
        ArrayList<Entry> highSugarEntries = new ArrayList<>();
        ArrayList<Entry> meanSugarEntries = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, BloodSugarValues> BS : bloodSugarByDate.entrySet()) {
            // The -1 placeholder for a missing side fails isValidGlucose, so no point is added for
            // it.
            if (isValidGlucose(BS.getValue().beforeMeal)) {
                lowSugarEntries.add(new Entry(i, BS.getValue().beforeMeal));
            }
            if (isValidGlucose(BS.getValue().afterMeal)) {
                highSugarEntries.add(new Entry(i, BS.getValue().afterMeal));
            }
            i++;
        }

        // As in the pressure chart, set 0 holds the before-meal values and set 1 the after-meal
        // values, and this branch relies on that order.
        if (chartBloodSugar.getData() != null && chartBloodSugar.getData().getDataSetCount() > 0) {
            LineDataSet set0 = (LineDataSet) chartBloodSugar.getData().getDataSetByIndex(0);
            LineDataSet set1 = (LineDataSet) chartBloodSugar.getData().getDataSetByIndex(1);
            set0.setValues(lowSugarEntries);
            set1.setValues(highSugarEntries);
            chartBloodSugar.getData().notifyDataChanged();
            chartBloodSugar.notifyDataSetChanged();
        } else {
            LineDataSet set0 = new LineDataSet(lowSugarEntries, "BloodLowSugar");
            set0.setColor(Color.parseColor("#4CC0B8"));
            set0.setCircleColor(Color.parseColor("#4CC0B8"));

            set0.setLineWidth(1.5f);

            set0.setDrawCircleHole(true);
            set0.setFormLineWidth(1f);
            set0.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set0.setFormSize(15.f);

            set0.setDrawValues(false);

            LineDataSet set1 = new LineDataSet(highSugarEntries, "BloodHighSugar");
            set1.setColor(Color.parseColor("#82E698"));
            set1.setCircleColor(Color.parseColor("#82E698"));

            set1.setLineWidth(1.5f);

            set1.setDrawCircleHole(true);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            set1.setDrawValues(false);

            set0.setHighlightEnabled(false);
            set1.setHighlightEnabled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set0);
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            chartBloodSugar.setData(data);
        }
    }

    /**
     * Groups each record's rounded mean heart rate by its collect date, then replaces the
     * heartRates field with the per-day averages. The local map has the field's name; the field
     * itself is reached through this and is cleared only after grouping.
     */
    private void accumulateHeartRates(List<Record> recordList) {
        Log.d("DashSummaryActivity", "accumulateHeartRates: recordlist size=" + recordList.size());

        Map<String, ArrayList<Integer>> heartRates = new HashMap<>();
        for (Record r : recordList) {
            long timestamp = r.getCollectTime();

            // The key holds month and day only and is formatted in the default time zone. Records
            // from the same day in different years therefore share one group.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
            String recordDate = sdf.format(timestamp);
            Log.d("DashSummaryActivity", "queryDataInOneDay: record collect time: " + recordDate);

            String analysisResultJson = r.getAnalysisResult();
            Gson gsonParser = new GsonBuilder().create();
            // Gson gives null for a null or empty string, and such records are skipped on the next
            // line.
            LocalAnalysisResult result = gsonParser.fromJson(analysisResultJson, LocalAnalysisResult.class);
            if (result == null) continue;
            // A mean of 72.5 rounds to 73. Results below 30 or above 300 are dropped.
            int hr = Math.round(result.getMeanHeartRate());
            if (!isValidHeartRate(hr)) continue;

            if (heartRates.containsKey(recordDate)) {
                heartRates.get(recordDate).add(hr);
            } else {
                ArrayList<Integer> dumpHeartRate = new ArrayList<Integer>();
                dumpHeartRate.add(hr);
                heartRates.put(recordDate, dumpHeartRate);
            }
        }

        this.heartRates.clear();
        int globalMax = 0;
        for (Map.Entry<String, ArrayList<Integer>> HR : heartRates.entrySet()) {
            String date = HR.getKey();
            // intValue truncates, so readings of 72 and 75 average 73.5 and store 73.
            Integer avg = averageHeartRate(HR.getValue()).intValue();

            // The largest daily average becomes heartRateMax, which refreshHeartRateChartStyle
            // uses to size the axis.
            if (avg > globalMax) globalMax = avg;
            if (avg == 0) continue;
            this.heartRates.put(date, avg);
            Log.d("DashSummaryActivity", "accumulateHeartRates: date=" + date + ", hr=" + avg);
        }

        // update heart rate max scale
        if (globalMax > 0) heartRateMax = globalMax;
    }

    /**
     * Accepts 30 to 300 inclusive.
     */
    private Boolean isValidHeartRate(int hr) {
        if (hr < 30 || hr > 300) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sums in an Integer and divides as a double. An empty list returns 0.0. The accumulate
     * methods pass lists that hold at least one value.
     */
    private Double averageHeartRate(ArrayList<Integer> heartRateValues) {
        Integer sum = 0;
        if (!heartRateValues.isEmpty()) {
            for (Integer value : heartRateValues) {
                sum += value;
            }
            return sum.doubleValue() / heartRateValues.size();
        }
        return sum.doubleValue();
    }

    /**
     * Mean of the high values in one day's readings, so 120 and 131 give 125.5. An empty list
     * gives 0.0.
     */
    private Double averageHighPressure(ArrayList<BloodPressureValues> bloodPressureValues) {
        Integer sum = 0;
        if (!bloodPressureValues.isEmpty()) {
            for (BloodPressureValues value : bloodPressureValues) {
                sum += value.highPressure;
            }
            return sum.doubleValue() / bloodPressureValues.size();
        }
        return sum.doubleValue();
    }

    /**
     * Mean of the low values, computed the same way as averageHighPressure.
     */
    private Double averageLowPressure(ArrayList<BloodPressureValues> bloodPressureValues) {
        Integer sum = 0;
        if (!bloodPressureValues.isEmpty()) {
            for (BloodPressureValues value : bloodPressureValues) {
                sum += value.lowPressure;
            }
            return sum.doubleValue() / bloodPressureValues.size();
        }
        return sum.doubleValue();
    }

    /**
     * Float mean of one day's glucose values, so 5.0 and 6.1 give about 5.55. An empty list gives
     * 0.
     */
    private Float averageGlucose(ArrayList<Float> glucoseValues) {
        Float sum = 0.0f;
        if (!glucoseValues.isEmpty()) {
            for (Float value : glucoseValues) {
                sum += value;
            }
            return sum.floatValue() / glucoseValues.size();
        }
        return sum.floatValue();
    }

    /**
     * Parses each record's body-status JSON into a CollectStatus and keeps readings with both
     * sides valid. It groups them by "MM/dd" and stores each day's average high and low in
     * bloodPressureByDate. The largest of any day's two averages becomes bloodPressureMax.
     */
    private void accumulateBloodPress(List<Record> recordList) {
        Log.d("DashSummaryActivity", "accumulateBloodPress: recordlist size=" + recordList.size());

        Map<String, ArrayList<BloodPressureValues>> bloodPress = new HashMap<>();
        for (Record r : recordList) {
            long timestamp = r.getCollectTime();

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
            String recordDate = sdf.format(timestamp);
            Log.d("DashSummaryActivity", "queryDataInOneDay: record collect time: " + recordDate);

            CollectStatus collectStatus = null;
            // Starts at zero and is filled only after a successful parse. A record whose JSON is
            // malformed or parses to null is skipped.
            BloodPressureValues bpValues = new BloodPressureValues(0, 0);
            try {
                Gson collectStatusGson = new Gson();
                collectStatus = collectStatusGson.fromJson(r.getBodyStatus(), CollectStatus.class);
                if (collectStatus == null) continue;

                bpValues.highPressure = collectStatus.getBpHigh();
                bpValues.lowPressure = collectStatus.getBpLow();
            } catch (JsonSyntaxException ex) {
                Log.e("DashSummaryActivity", "onBindViewHolder: JsonSyntaxException, collectStatus = " + collectStatus);
                ex.printStackTrace();
                continue;
            }

            // Both sides must pass, so a reading never adds a high value without its low, or a low
            // without its high.
            if (!isValidHighPressure(bpValues.highPressure) ||
                    !isValidLowPressure(bpValues.lowPressure)) {
                continue;
            }
            Log.d("DashSummaryActivity", "accumulateBloodPress: date=" + recordDate +
                    ", highvalue=" + bpValues.highPressure +
                    ", lowvalue=" + bpValues.lowPressure);

            if (bloodPress.containsKey(recordDate)) {
                bloodPress.get(recordDate).add(bpValues);
            } else {
                ArrayList<BloodPressureValues> dumpBPValue = new ArrayList<BloodPressureValues>();
                dumpBPValue.add(bpValues);
                bloodPress.put(recordDate, dumpBPValue);
            }
        }

        // Average high/low value
        bloodPressureByDate.clear();
        int globalMax = 0;
        for (Map.Entry<String, ArrayList<BloodPressureValues>> BP : bloodPress.entrySet()) {
            String date = BP.getKey();
            Integer highValue = averageHighPressure(BP.getValue()).intValue();
            Integer lowValue = averageLowPressure(BP.getValue()).intValue();

            if (highValue == 0 || lowValue == 0) continue;

            // Takes whichever of the day's averages is larger. High 135 and low 85 give 135.
            int pick = Math.max(highValue, lowValue);
            globalMax = Math.max(globalMax, pick);
            // A fresh object for each day keeps the stored averages apart from the grouped raw
            // readings.
            BloodPressureValues bpValues = new BloodPressureValues(0, 0);
            bpValues.highPressure = highValue;
            bpValues.lowPressure = lowValue;

            bloodPressureByDate.put(date, bpValues);
            Log.d("DashSummaryActivity", "accumulateBloodPress, result date=" + date +
                    ", highValue=" + highValue + ", lowValue=" + lowValue);

        }

        // update blood pressure max scale
        if (globalMax > 0) bloodPressureMax = globalMax;
    }

    /**
     * Groups valid before-meal and after-meal glucose values separately by "MM/dd". It then merges
     * the two per-day averages into one BloodSugarValues per date, with -1 on a side that had no
     * valid value. bsMax and bsMin track the extremes across both sides and become the axis
     * bounds.
     */
    private void accumulateBloodSugar(List<Record> recordList) {
        Log.d("DashSummaryActivity", "accumulateBloodSugar: recordlist size=" + recordList.size());

        Float bsMax = 0f;
        // 99 means no value has been seen yet. It lies above any valid glucose (at most 20), so
        // the first average always replaces it.
        Float bsMin = 99f;
        Map<String, ArrayList<Float>> bsBefore = new HashMap<>();
        Map<String, ArrayList<Float>> bsAfter = new HashMap<>();
        for (Record r : recordList) {
            long collectTime = r.getCollectTime();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
            String recordDate = sdf.format(collectTime);

            CollectStatus collectStatus = null;
            float bsBeforeCurrent;
            float bsAfterCurrent;
            try {
                Gson collectStatusGson = new Gson();
                collectStatus = collectStatusGson.fromJson(r.getBodyStatus(), CollectStatus.class);
                if (collectStatus == null) continue;
                bsBeforeCurrent = collectStatus.getGlucosePreMeal();
                bsAfterCurrent = collectStatus.getGlucosePostMeal();

                Log.d("DashSummaryActivity", "accumulateBloodSugar: date=" + recordDate +
                        ", bsbefore=" + bsBeforeCurrent + ", bsafter=" + bsAfterCurrent);
            } catch (JsonSyntaxException ex) {
                Log.e("DashSummaryActivity", "onBindViewHolder: JsonSyntaxException, collectStatus = " + collectStatus);
                ex.printStackTrace();
                continue;
            }

            // delete invalid data
            if (isValidGlucose(bsBeforeCurrent)) {
                if (bsBefore.containsKey(recordDate)) {
                    bsBefore.get(recordDate).add(bsBeforeCurrent);
                } else {
                    ArrayList<Float> dumpBsBefore = new ArrayList<Float>();
                    dumpBsBefore.add(bsBeforeCurrent);
                    bsBefore.put(recordDate, dumpBsBefore);
                }
            }

            if (isValidGlucose(bsAfterCurrent)) {
                if (bsAfter.containsKey(recordDate)) {
                    bsAfter.get(recordDate).add(bsAfterCurrent);
                } else {
                    ArrayList<Float> dumpBsAfter = new ArrayList<Float>();
                    dumpBsAfter.add(bsAfterCurrent);
                    bsAfter.put(recordDate, dumpBsAfter);
                }
            }
        }

        // Average high/low value
        bloodSugarByDate.clear();
        for (Map.Entry<String, ArrayList<Float>> BS : bsBefore.entrySet()) {
            String date = BS.getKey();
            Float averageBefore = averageGlucose(BS.getValue());
            if (averageBefore == 0.0f) continue;

            // Keeps the running maximum and minimum over the before-meal averages. The after-meal
            // loop continues them.
            bsMax = bsMax > averageBefore ? bsMax : averageBefore;
            bsMin = bsMin < averageBefore ? bsMin : averageBefore;
            if (bloodSugarByDate.containsKey(date)) {
                bloodSugarByDate.get(date).beforeMeal = averageBefore;
            } else {
                BloodSugarValues dumpBsValue = new BloodSugarValues(averageBefore, -1f);
                bloodSugarByDate.put(date, dumpBsValue);
            }

            Log.d("DashSummaryActivity", "accumulateBloodSugar: average date=" + date + ", before=" + averageBefore);

        }

        // Runs after the before-meal loop, so a date that has both sides already has an entry to
        // complete.
        for (Map.Entry<String, ArrayList<Float>> BS : bsAfter.entrySet()) {

            String date = BS.getKey();
            Float averageAfter = averageGlucose(BS.getValue());
            if (averageAfter == 0.0f) continue;

            bsMax = bsMax > averageAfter ? bsMax : averageAfter;
            bsMin = bsMin < averageAfter ? bsMin : averageAfter;
            // A date seen in the first loop gets its afterMeal filled in. Otherwise a new entry is
            // made with -1 for beforeMeal.
            if (bloodSugarByDate.containsKey(date)) {
                bloodSugarByDate.get(date).afterMeal = averageAfter;
            } else {
                BloodSugarValues dumpBsValue = new BloodSugarValues(-1f, averageAfter);
                bloodSugarByDate.put(date, dumpBsValue);
            }
            Log.d("DashSummaryActivity", "accumulateBloodSugar: average date=" + date + ", after=" + averageAfter);

        }

        // update blood sugar max scale
        if (bsMax > 0.0f) bloodSugarMax = (int) (float) bsMax;

        // update blood sugar min scale
        if (bsMin >= 99.0f) bloodSugarMin = 1;
        else bloodSugarMin = (int) (float) bsMin;
    }

    /**
     * Accepts 1 to 300 inclusive and rejects zero and negatives.
     */
    private Boolean isValidHighPressure(int hp) {
        if (hp <= 0 || hp > 300) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts 1 to 200 inclusive.
     */
    private Boolean isValidLowPressure(int lp) {
        if (lp <= 0 || lp > 200) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts 1.0 to 20.0 inclusive. The -1 placeholder in BloodSugarValues always fails this
     * check.
     */
    private Boolean isValidGlucose(float sugar) {
        if (sugar < 1.0f || sugar > 20.0f) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called from the worker thread. The handler runs the chart update on its own looper thread.
     */
    private void notifyDataReady() {
        Log.d("DashSummaryActivity", "notifyDataReady() called");

        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", "Update_Dashboard_Data");
        message.setData(bundle);

        updateHandler.sendMessage(message);
    }

    /**
     * Builds a com.orm query on Record with two conditions on the user_id column, not null and
     * equal to the stored current user id. Results are sorted by collect_time in ascending order.
     */
    private List<Record> queryAllRecords() {
        // records of the current user, ordered by collect time
        Log.d("DashSummaryActivity", "queryAllRecords: ");
        String currUserId = CurrentUserPrefs.getInstance().getCurrentUserId();
        List<Record> recordList;

        com.orm.query.Select where = com.orm.query.Select.from(Record.class);
        com.orm.query.Condition[] conditions = new com.orm.query.Condition[2];
        com.orm.query.Condition userIdCondition = com.orm.query.Condition.prop("user_id");
        userIdCondition.isNotNull();
        conditions[0] = userIdCondition;
        com.orm.query.Condition currentUserCondition = com.orm.query.Condition.prop("user_id");
        currentUserCondition.eq(currUserId);
        conditions[1] = currentUserCondition;
        where.where(conditions);
        where.orderBy("collect_time");
        recordList = where.list();

        // Only logs each record's full timestamp. The list is returned unchanged.
        for (Record r : recordList) {
            long timestamp = r.getCollectTime();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String recordDate = sdf.format(timestamp);
            Log.d("DashSummaryActivity", "queryDataInOneDay: record collect time: " + recordDate);

        }

        return recordList;
    }

    /**
     * Holds either one parsed reading or one day's averages, in whole units.
     */
    private class BloodPressureValues {
        int highPressure = 0;
        int lowPressure = 0;

        public BloodPressureValues(int highPressure, int lowPressure) {
            this.highPressure = highPressure;
            this.lowPressure = lowPressure;
        }
    }

    /**
     * A side set to -1 has no valid average for that date, and setBloodSugarData draws no point
     * for it.
     */
    private class BloodSugarValues {
        float beforeMeal = -1.0f;
        float afterMeal = -1.0f;

        public BloodSugarValues(float beforeMeal, float afterMeal) {
            this.beforeMeal = beforeMeal;
            this.afterMeal = afterMeal;
        }
    }
}
