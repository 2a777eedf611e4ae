/*
 * Shows users as rows with name, gender and age range, plus buttons to make a user current, edit
 * the user, open the medical history or delete the user. Button listeners are attached once per
 * created holder, and each click looks up the user by the holder's current adapter position, so
 * recycled rows act on the right user. Binding the last row asks an OnLoadMoreListener for more
 * data, and isLoading blocks further requests until finishLoading is called. Making a user current
 * updates the flag on every listed user, stores the choice in CurrentUserPrefs and redraws all
 * rows.
 */
package com.evremex.health.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.Gender;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.MedicalHistoryActivity;
import com.evremex.health.main.activity.UserAddActivity;
import com.evremex.health.main.activity.UserListActivity;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    /**
     * Set from the parent in each onCreateViewHolder. The delete button reads it to reach the
     * hosting screen; rows take their context from their own item view.
     */
    private Context context;

    /**
     * Held by reference, not copied, so users appended to this same list show up after
     * finishLoading.
     */
    private List<User> users;

    private OnLoadMoreListener listener;

    /**
     * True from the moment onLoadMore is requested until finishLoading; it blocks repeat requests
     * while the last row is bound again.
     */
    private boolean isLoading = false;

    /**
     * Switched by setLoadMoreEnabled; when false, reaching the last row never calls onLoadMore.
     */
    private boolean loadMoreEnabled = true;

    public UserAdapter(List<User> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Must be called after each onLoadMore, even when nothing new arrived, or isLoading stays true
     * and no further load is ever requested.
     */
    public void finishLoading() {
        notifyDataSetChanged();
        isLoading = false;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reaching the last item asks the listener for more data once
        if (position >= getItemCount() - 1 && loadMoreEnabled && !isLoading && listener != null) {
            Log.d("UserAdapter", "onBindViewHolder: isLoading = true");
            // With the test position >= getItemCount() - 1, a list of 10 triggers the request when
            // position 9 is bound; an empty list binds no rows, so it never asks for more.
            isLoading = true;
            listener.onLoadMore();
        }
        holder.bind(users.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(2131492985, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.btnSetCurrent.setOnClickListener(v -> {
            Log.d("UserAdapter", "onClick: btnSetCurrent");
            // getAdapterPosition returns NO_POSITION while the row is being removed or right after
            // the data is reset; returning here avoids calling users.get(-1).
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            User user = users.get(position);
            // Clears and saves the flag on every other user in the list, so at most one listed
            // user stays marked current; users not in this list are not touched.
            for (User u : users) {
                if (u.getUserId() != user.getUserId()) {
                    u.setCurrentUser(false);
                    u.save();
                }
            }
            user.setCurrentUser(true);
            user.save();
            // The prefs keep the chosen user's id, name and gender for code outside this list.
            CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
            CurrentUserPrefs.getInstance().setCurrentUserName(user.getUserName());
            CurrentUserPrefs.getInstance().setCurrentUserGender(user.getGender());
            // Redraws all rows because the previously current row also changes its label and icon.
            notifyDataSetChanged();
            BleConstants.enabled = true;
        });

        holder.btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent();
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            User user = users.get(position);
            intent.putExtra("user_id", user.getUserId());
            intent.setClass(v.getContext(), UserAddActivity.class);
            v.getContext().startActivity(intent);
        });

        holder.btnMedicalHistory.setOnClickListener(v -> {
            Intent intent = new Intent();
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            User user = users.get(position);
            intent.putExtra("user_id", user.getUserId());
            intent.putExtra("user_data_folder", user.getDataFolder());
            intent.setClass(v.getContext(), MedicalHistoryActivity.class);
            v.getContext().startActivity(intent);
        });

        holder.btnDelete.setOnClickListener(v -> {
            // Deletion is handed to the hosting UserListActivity; with any other context the click
            // does nothing.
            if (context instanceof UserListActivity) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                User user = users.get(position);
                ((UserListActivity) context).onDeleteClick(user);
            }
        });

        return holder;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_user_name)
        TextView tvUserName;

        @BindView(R.id.tv_user_gender)
        TextView tvUserGender;

        @BindView(R.id.tv_user_age)
        TextView tvUserAge;

        @BindView(R.id.btn_set_current)
        Button btnSetCurrent;

        @BindView(R.id.btn_edit)
        Button btnEdit;

        @BindView(R.id.btn_medical_history)
        Button btnMedicalHistory;

        @BindView(R.id.btn_delete)
        Button btnDelete;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * Maps the age to one of nine labels from a string array, then appends a fixed suffix
         * string. The bands are 1–5, 6–14 and 15–29, then ten-year steps up to 80 and over; for
         * example, age 35 gives index 3. An age of 0 or less matches no band and yields only the
         * suffix. The array needs at least nine entries.
         */
        private String formatAgeRange(int age) {
            Context context = itemView.getContext();
            String[] ageRanges = context.getResources().getStringArray(2130903040);
            String ageRange = "";
            if (age > 0 && age < 6) {
                ageRange = ageRanges[0];
            } else if (age >= 6 && age < 15) {
                ageRange = ageRanges[1];
            } else if (age >= 15 && age < 30) {
                ageRange = ageRanges[2];
            } else if (age >= 30 && age < 40) {
                ageRange = ageRanges[3];
            } else if (age >= 40 && age < 50) {
                ageRange = ageRanges[4];
            } else if (age >= 50 && age < 60) {
                ageRange = ageRanges[5];
            } else if (age >= 60 && age < 70) {
                ageRange = ageRanges[6];
            } else if (age >= 70 && age < 80) {
                ageRange = ageRanges[7];
            } else if (age >= 80) {
                ageRange = ageRanges[8];
            }
            ageRange += context.getString(2131820585);
            return ageRange;
        }

        void bind(User user) {
            Context context = itemView.getContext();
            String userName = user.getUserName();
            // Names longer than eight characters are cut, so "abcdefghij" shows as "abcdefgh...";
            // getUserName must not return null.
            if (userName.length() > 8) {
                userName = userName.substring(0, 8) + "...";
            }
            tvUserName.setText(userName);
            // Only the FEMALE code picks the first string; any other gender code shows the second
            // one.
            tvUserGender.setText(user.getGender() == Gender.FEMALE.getCode()
                    ? context.getString(2131820816)
                    : context.getString(2131820866));
            tvUserAge.setText(formatAgeRange(user.getAge()));
            // Both the label and the left icon follow isCurrentUser and are set on every bind, so
            // a recycled row never keeps the previous user's state.
            btnSetCurrent.setText(user.isCurrentUser()
                    ? context.getString(2131820741)
                    : context.getString(2131821046));
            btnSetCurrent.setCompoundDrawablesWithIntrinsicBounds(
                    user.isCurrentUser()
                            ? ContextCompat.getDrawable(context, 2131230971)
                            : ContextCompat.getDrawable(context, 2131230977),
                    null, null, null);
        }
    }

    /**
     * Called from onBindViewHolder when the last row is bound; the adapter does not call it again
     * until finishLoading has been called.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
