/*
 * Shows collection results as cards, one per CollectResult. The diagnose result supplies the
 * card's left background and diagnosis text, and the category supplies the icon and title. UNKNOWN
 * results in the four listed categories get a different text color. Tapping the diagnosis text
 * opens TutorialActivity with the category as its title.
 */
package com.evremex.health.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evremex.health.R;
import com.evremex.health.core.CollectResult;
import com.evremex.health.core.DiagnoseCategory;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.main.activity.TutorialActivity;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

    private List<CollectResult> results;

    /**
     * Assigned in onCreateViewHolder and used by onBindViewHolder for colors; each holder is
     * created before it is bound.
     */
    private Context context;

    public ResultAdapter(List<CollectResult> data) {
        this.results = data;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CollectResult result = results.get(position);

        // The diagnose result's icon resource is applied as the left card's background, not as an
        // image.
        viewHolder.viewLeftCard.setBackgroundResource(result.getDiagnose().getIconResId());
        viewHolder.imgResultIcon.setImageResource(result.getCategory().getIconResId());
        // setText with an int is the string-resource overload, so getTitleResId and getResultResId
        // must return string ids; an unknown id throws Resources.NotFoundException.
        viewHolder.tvResultTitle.setText(result.getCategory().getTitleResId());

        viewHolder.tvResultDesc.setText(result.getResult());

        viewHolder.tvResultDiagnose.setText(result.getDiagnose().getResultResId());

        // Only DiagnoseResult.UNKNOWN combined with one of these four categories recolors the
        // three texts. No branch sets them back, and the per-position view types keep a recolored
        // holder from being bound at another position.
        if (result.getDiagnose() == DiagnoseResult.UNKNOWN
                && (result.getCategory() == DiagnoseCategory.BLOOD_PRESSURE
                || result.getCategory() == DiagnoseCategory.BLOOD_SUGAR_PRE
                || result.getCategory() == DiagnoseCategory.BLOOD_SUGAR_POST
                || result.getCategory() == DiagnoseCategory.GLYCOSYLATED_HEMOGLOBIN)) {
            viewHolder.tvResultTitle.setTextColor(ContextCompat.getColor(context, 2131099671));
            viewHolder.tvResultDesc.setTextColor(ContextCompat.getColor(context, 2131099671));
            viewHolder.tvResultDiagnose.setTextColor(ContextCompat.getColor(context, 2131099671));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(2131492977, viewGroup, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.tvResultDiagnose.setOnClickListener(v -> {
            // Taken at click time; NO_POSITION means the item is gone or not laid out, so nothing
            // opens.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            CollectResult collectResult = results.get(adapterPosition);
            // The category's toString() is sent as the title extra.
            String title = collectResult.getCategory().toString();
            Intent intent = new Intent();
            intent.setClass(v.getContext(), TutorialActivity.class);
            intent.putExtra("title", title);
            v.getContext().startActivity(intent);
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    // One view type per position, so a holder is never reused for another item
    @Override
    public int getItemViewType(int position) {
        // RecyclerView passes this value to onCreateViewHolder as its second argument, here named
        // position, so position 3 gets view type 3 and its own freshly inflated holder.
        return position;
    }

    /**
     * The fields are filled by ButterKnife.bind in the constructor, so they are usable as soon as
     * the holder exists.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.result_left_card)
        View viewLeftCard;

        @BindView(R.id.img_result_icon)
        ImageView imgResultIcon;

        @BindView(R.id.tv_result_title)
        TextView tvResultTitle;

        @BindView(R.id.tv_result_desc)
        TextView tvResultDesc;

        @BindView(R.id.tv_result_diagnose)
        TextView tvResultDiagnose;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
