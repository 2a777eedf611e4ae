// Stand-in for MaterialDialog of material-dialogs (com.afollestad.material-dialogs:core), whose served
// build needs the old support library beside AndroidX. Only the single-choice list the app uses,
// built on the framework's AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog with a title and a single-choice list. Picking an item hands it to the callback; the
 * callback's result says whether the pick is kept as the checked item.
 */
public class MaterialDialog {

    /**
     * Wraps a framework AlertDialog and exposes only dismiss(), whereas the library's
     * MaterialDialog is itself a Dialog subclass with its own show, list and button methods.
     */
    private final AlertDialog dialog;

    private MaterialDialog(Builder builder) {
        final Context context = builder.context;
        final CharSequence[] items = context.getResources().getTextArray(builder.itemsRes);
        final int itemsColor = builder.itemsColorRes != 0 ? context.getColor(builder.itemsColorRes) : 0;

        TextView titleView = new TextView(context);
        titleView.setId(android.R.id.title);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTextSize(18);
        titleView.setText(builder.title);
        if (builder.titleGravity != null) {
            titleView.setGravity(builder.titleGravity.gravity);
        }
        if (builder.titleColorRes != 0) {
            titleView.setTextColor(context.getColor(builder.titleColorRes));
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (itemsColor != 0) {
                    ((TextView) view.findViewById(android.R.id.text1)).setTextColor(itemsColor);
                }
                return view;
            }
        };

        final int[] checked = {builder.selectedIndex};
        dialog = new AlertDialog.Builder(context)
                .setCustomTitle(titleView)
                .setSingleChoiceItems(adapter, builder.selectedIndex, (d, which) -> {
                    ListView list = ((AlertDialog) d).getListView();
                    View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                    if (builder.singleChoiceCallback.onSelection(this, itemView, which, items[which])) {
                        checked[0] = which;
                    } else {
                        list.setItemChecked(checked[0], true);
                    }
                })
                .create();
        dialog.setTitle(builder.title);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private GravityEnum titleGravity;
        private int titleColorRes;
        private int itemsRes;
        private int itemsColorRes;
        private int selectedIndex = -1;
        private ListCallbackSingleChoice singleChoiceCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            this.titleColorRes = colorRes;
            return this;
        }

        /** The items come from an array resource. */
        public Builder items(int itemsRes) {
            this.itemsRes = itemsRes;
            return this;
        }

        public Builder itemsColorRes(int colorRes) {
            this.itemsColorRes = colorRes;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.dialog.show();
            return materialDialog;
        }
    }
}
