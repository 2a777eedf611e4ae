/*
 * Lists user reports with a read or unread icon, a message built from the user's name, and a
 * received time shown relative to today. Tapping a row marks an unread report as read, saves it,
 * sends a read acknowledgement through ServerPushHandler and opens the report URL in
 * WebViewActivity. setReports swaps in a new list and redraws every row.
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
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.main.activity.WebViewActivity;
import com.evremex.health.server.handler.ServerPushHandler;
import com.evremex.health.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class UserReportAdapter extends RecyclerView.Adapter<UserReportAdapter.ViewHolder> {

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder; RecyclerView always creates a holder
     * before binding it, so the field is set by the first bind.
     */
    private Context context;

    private List<UserReport> reports;

    public UserReportAdapter(List<UserReport> reports) {
        this.reports = reports;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(2131492986, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.layoutUserReport.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            UserReport report = reports.get(position);
            if (report == null) {
                return;
            }
            // The save and the acknowledgement happen only on the first tap; later taps just open
            // the page.
            if (!report.hasBeenRead()) {
                report.setHasBeenRead(true);
                report.save();
                ServerPushHandler.ackToServer("",
                        report.getUserId(),
                        ReportType.USER_REPORT.getValue(),
                        NotificationStatus.NOTIFICATION_READ.getCode());
            }
            Intent intent = new Intent();
            intent.setClass(v.getContext(), WebViewActivity.class);
            intent.putExtra("category", "user_report");
            intent.putExtra("report_url", report.getReportUrl());
            v.getContext().startActivity(intent);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Drawable drawable;
        UserReport report = reports.get(position);
        if (report.hasBeenRead()) {
            drawable = ContextCompat.getDrawable(context, 2131231117);
        } else {
            drawable = ContextCompat.getDrawable(context, 2131231118);
        }
        holder.imgReport.setImageDrawable(drawable);
        SimpleDateFormat sdf;
        String receivedDateTime;
        // Times after today's start show as HH:mm, for example 09:05; yesterday and the day before
        // show fixed strings; anything else shows yy/MM/dd HH:mm. The bounds are strict, so a time
        // exactly at a day's start or end falls through to the full date.
        if (report.getReceivedTime() > DateFormatter.getTodayStart()) {
            sdf = new SimpleDateFormat("HH:mm", Locale.US);
            receivedDateTime = sdf.format(report.getReceivedTime());
        } else if (report.getReceivedTime() > DateFormatter.getYesterdayStart()
                && report.getReceivedTime() < DateFormatter.getYesterdayEnd()) {
            receivedDateTime = context.getString(2131821153);
        } else if (report.getReceivedTime() > DateFormatter.getDayBeforeYesterdayStart()
                && report.getReceivedTime() < DateFormatter.getDayBeforeYesterdayEnd()) {
            receivedDateTime = context.getString(2131821081);
        } else {
            sdf = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);
            receivedDateTime = sdf.format(report.getReceivedTime());
        }
        holder.tvContent.setText(String.format(context.getResources().getString(2131821120), report.getUserName()));
        holder.tvReceivedTime.setText(receivedDateTime);
        // Only the last row hides its divider; the else branch shows it again because holders are
        // recycled between positions.
        if (position == getItemCount() - 1) {
            holder.bottomDivider.setVisibility(View.GONE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    public void setReports(List<UserReport> reportList) {
        // With a non-empty current list, the new items are copied into it, so the adapter keeps
        // its own list object and later changes to reportList are not seen. With an empty current
        // list, or the same object, reportList itself is adopted. reportList must not be null.
        if (reports != null && reports.size() > 0 && reports != reportList) {
            reports.clear();
            reports.addAll(reportList);
        } else {
            reports = reportList;
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.layout_user_report)
        LinearLayout layoutUserReport;

        @BindView(R.id.img_report)
        ImageView imgReport;

        @BindView(R.id.tv_content)
        TextView tvContent;

        @BindView(R.id.tv_received_time)
        TextView tvReceivedTime;

        @BindView(R.id.bottom_divider)
        View bottomDivider;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
