/*
 * Lists feedback entries in a RecyclerView with a read-state icon, a summary of user name and
 * collection time, and a relative received time. A row click marks unread feedback read, saves it
 * and acknowledges it to the server, then looks up the matching Record in the local database. It
 * opens ReplayActivity for that record, or shows a toast when none is stored. The Context captured
 * in onCreateViewHolder serves the binds and the toast.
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

import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.core.NotificationStatus;
import com.evremex.health.core.ReportType;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.Record;
import com.evremex.health.main.activity.ReplayActivity;
import com.evremex.health.server.handler.ServerPushHandler;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> {

  private List<Feedback> feedbacks;

  /**
   * Assigned in onCreateViewHolder and read by onBindViewHolder and the click listener; binds can
   * use it because each holder is created before it is bound.
   */
  private Context context;

  public FeedbackAdapter(List<Feedback> feedbacks) {
    this.feedbacks = feedbacks;
  }

  @Override public void onBindViewHolder(ViewHolder viewHolder, int position) {
    Feedback feedback = feedbacks.get(position);
    Drawable icon = null;
    if (feedback.hasBeenRead()) {
      icon = ContextCompat.getDrawable(context, 2131231017);
    } else {
      icon = ContextCompat.getDrawable(context, 2131231018);
    }
    viewHolder.imgFeedback.setImageDrawable(icon);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    String collectTimeStr = sdf.format(feedback.getCollectTime());
    String receivedTimeStr = "";

    // Read once into a local so the comparisons below all test the same value.
    long receivedTime = feedback.getReceivedTime();
    // Today: time only; yesterday or the day before: a label; older: the full date.
    if (receivedTime > DateFormatter.getTodayStart()) {
      sdf = new SimpleDateFormat("HH:mm", Locale.US);
      receivedTimeStr = sdf.format(receivedTime);
    } else if (receivedTime > DateFormatter.getYesterdayStart()
        && receivedTime < DateFormatter.getYesterdayEnd()) {
      // The comparisons are strict, so a time equal to a boundary value falls to a later branch,
      // at worst the full-date one.
      receivedTimeStr = context.getString(2131821153);
    } else if (receivedTime > DateFormatter.getDayBeforeYesterdayStart()
        && receivedTime < DateFormatter.getDayBeforeYesterdayEnd()) {
      receivedTimeStr = context.getString(2131821081);
    } else {
      sdf = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);
      // yy/MM/dd HH:mm produces 14 characters, with two digits each for year, month, day, hour and
      // minute.
      receivedTimeStr = sdf.format(feedback.getReceivedTime());
    }

    String summaryTips = context.getResources().getString(2131820810);
    // The template takes the user name first and the full collection time second.
    String sumaryStr = String.format(summaryTips, feedback.getUserName(), collectTimeStr);
    viewHolder.tvContent.setText(sumaryStr);
    viewHolder.tvReceivedTime.setText(receivedTimeStr);

    // Set in both cases because a recycled holder may keep the divider state of the row it showed
    // before.
    if (position == getItemCount() - 1) {
      viewHolder.bottomDivider.setVisibility(View.GONE);
    } else {
      viewHolder.bottomDivider.setVisibility(View.VISIBLE);
    }
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
    context = viewGroup.getContext();
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(2131492979, viewGroup, false);
    final ViewHolder holder = new ViewHolder(view);
    holder.layoutFeedbackItem.setOnClickListener(v -> {
      // The position is taken when the click happens, so a rebound holder opens its current
      // feedback; NO_POSITION means the item is gone or not laid out.
      int adapterPosition = holder.getAdapterPosition();
      if (adapterPosition == RecyclerView.NO_POSITION) {
        return;
      }
      Feedback feedback = feedbacks.get(adapterPosition);
      if (feedback == null) {
        return;
      }

      // Saving and the server acknowledgement happen only on the first click of unread feedback.
      if (!feedback.hasBeenRead()) {
        feedback.setHasBeenRead(true);
        feedback.save();

        ServerPushHandler.ackToServer(feedback.getRecordID(), "", ReportType.FEEDBACK.getValue(),
            NotificationStatus.NOTIFICATION_READ.getCode());
      }

      // The replay opens only when the record is stored locally
      List<Record> records = Select.from(Record.class)
          .where(com.orm.query.Condition.prop("record_id").eq(feedback.getRecordID()))
          .list();
      // The read flag is saved before this check, so it stays set even when the toast appears and
      // no replay opens.
      if (records == null || records.size() == 0) {
        ToastHelper.showLong(context.getString(2131820593));
        return;
      }

      Intent intent = new Intent();
      intent.putExtra("record_id", feedback.getRecordID());
      intent.setClass(v.getContext(), ReplayActivity.class);
      v.getContext().startActivity(intent);
    });
    return holder;
  }

  public void updateFeedbacks(List updatedFeedbaks) {
    // A null or empty held list is swapped for the passed one; otherwise the items are copied in,
    // and the identity check stops a list from being cleared into itself. Every row is redrawn
    // afterwards.
    if (feedbacks == null || feedbacks.size() <= 0) {
      feedbacks = updatedFeedbaks;
    } else if (feedbacks != updatedFeedbaks) {
      feedbacks.clear();
      feedbacks.addAll(updatedFeedbaks);
    }
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    return feedbacks.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.layout_feedback_item) LinearLayout layoutFeedbackItem;
    @BindView(R.id.img_feedback) ImageView imgFeedback;
    @BindView(R.id.feedback_content) TextView tvContent;
    @BindView(R.id.feedback_received_time) TextView tvReceivedTime;
    @BindView(R.id.feedback_bottom_divider) View bottomDivider;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }
}
