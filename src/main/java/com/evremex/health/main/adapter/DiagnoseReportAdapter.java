/*
 * Lists diagnose reports in a RecyclerView, one row per report, with a read or unread icon, a
 * summary of user name and collection time, and a relative received time. onCreateViewHolder
 * inflates the row, captures the Context that onBindViewHolder later uses for drawables and
 * strings, and adds a click listener. The listener marks an unread report read, saves it,
 * acknowledges it to the server and opens its URL in WebViewActivity. updateReports replaces or
 * refills the backing list and redraws every row.
 */
package com.evremex.health.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evremex.health.R;
import com.evremex.health.core.NotificationStatus;
import com.evremex.health.core.ReportType;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.main.activity.WebViewActivity;
import com.evremex.health.server.handler.ServerPushHandler;
import com.evremex.health.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DiagnoseReportAdapter extends RecyclerView.Adapter<DiagnoseReportAdapter.ViewHolder> {

  private List<DiagnoseReport> reports;

  /**
   * Assigned in onCreateViewHolder and read in onBindViewHolder; this works because RecyclerView
   * creates a holder before it binds it.
   */
  private Context context;

  public DiagnoseReportAdapter(List<DiagnoseReport> data) {
    this.reports = data;
  }

  @Override public void onBindViewHolder(ViewHolder viewHolder, int position) {
    DiagnoseReport report = reports.get(position);
    Drawable icon = null;
    if (report.hasBeenRead()) {
      icon = ContextCompat.getDrawable(context, 2131231019);
    } else {
      icon = ContextCompat.getDrawable(context, 2131231020);
    }
    viewHolder.imgReport.setImageDrawable(icon);

    // The collection time is formatted in full on every bind; only the received time gets the
    // relative treatment below.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    String collectTimeStr = sdf.format(report.getCollectTime());
    String receivedTimeStr = "";
    // Today: time only; yesterday or the day before: a label; older: the full date.
    if (report.getReceivedTime() > DateFormatter.getTodayStart()) {
      sdf = new SimpleDateFormat("HH:mm", Locale.US);
      receivedTimeStr = sdf.format(report.getReceivedTime());
    } else if (report.getReceivedTime() > DateFormatter.getYesterdayStart()
        && report.getReceivedTime() < DateFormatter.getYesterdayEnd()) {
      // All comparisons are strict, so a received time exactly equal to a boundary value skips
      // that branch and lands in a later one, at worst the full-date branch.
      receivedTimeStr = context.getString(2131821153);
    } else if (report.getReceivedTime() > DateFormatter.getDayBeforeYesterdayStart()
        && report.getReceivedTime() < DateFormatter.getDayBeforeYesterdayEnd()) {
      receivedTimeStr = context.getString(2131821081);
    } else {
      // The pattern yy/MM/dd HH:mm gives 14 characters: two digits each for year, month, day, hour
      // and minute plus four separators.
      sdf = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);
      receivedTimeStr = sdf.format(report.getReceivedTime());
    }

    String summaryTips = context.getResources()
        .getString(2131820810);
    // The summary template is filled with two arguments in order: the user name, then the
    // formatted collection time.
    String sumaryStr = String.format(summaryTips, report.getUserName(), collectTimeStr);
    viewHolder.tvContent.setText(sumaryStr);
    viewHolder.tvReceivedTime.setText(receivedTimeStr);

    // Both visibility states are set on every bind because a recycled holder may still carry the
    // other one from its previous position.
    if (position == getItemCount() - 1) {
      viewHolder.bottomDivider.setVisibility(View.GONE);
    } else {
      viewHolder.bottomDivider.setVisibility(View.VISIBLE);
    }
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
    context = viewGroup.getContext();
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(2131492978, viewGroup, false);
    final ViewHolder holder = new ViewHolder(view);
    holder.layoutDiagnoseReport.setOnClickListener(v -> {
      // The position is read at click time rather than captured at creation, since the holder is
      // rebound to other reports; NO_POSITION means the item is gone or not yet laid out, so the
      // click is ignored.
      int adapterPosition = holder.getAdapterPosition();
      if (adapterPosition == RecyclerView.NO_POSITION) {
        return;
      }
      DiagnoseReport diagnoseReport = reports.get(adapterPosition);
      if (diagnoseReport == null) {
        return;
      }

      // Only the first click on an unread report saves it and sends the read acknowledgement;
      // later clicks just open the report.
      if (!diagnoseReport.hasBeenRead()) {
        diagnoseReport.setHasBeenRead(true);
        diagnoseReport.save();

        ServerPushHandler.ackToServer(diagnoseReport.getRecordID(), "",
            ReportType.RECORD_REPORT.getValue(), NotificationStatus.NOTIFICATION_READ.getCode());
      }
      Intent intent = new Intent();
      intent.setClass(v.getContext(), WebViewActivity.class);

      intent.putExtra("category", "diagnose_report");
      intent.putExtra("report_url", diagnoseReport.getReportUrl());

      v.getContext().startActivity(intent);
    });
    return holder;
  }

  public void updateReports(List updatedReports) {
    // A null or empty held list is replaced by the passed one; otherwise the items are copied in.
    // The identity check skips the copy when the held list itself is passed, because clearing it
    // first would leave nothing to add.
    if (reports == null || reports.size() <= 0) {
      reports = updatedReports;
    } else if (reports != updatedReports) {
      reports.clear();
      reports.addAll(updatedReports);
    }
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    return reports.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.layout_diagnose_report) LinearLayout layoutDiagnoseReport;
    @BindView(R.id.img_report) ImageView imgReport;
    @BindView(R.id.tv_content) TextView tvContent;
    @BindView(R.id.tv_received_time) TextView tvReceivedTime;
    @BindView(R.id.bottom_divider) View bottomDivider;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }
}
