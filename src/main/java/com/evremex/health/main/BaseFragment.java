/*
 * Gives fragments a shared setup. onCreate fetches the prefs and API proxy and runs initData once,
 * while onCreateView reuses one inflated root view across view recreations, rebinding it and
 * running initView each time. EventBus registration follows onResume and onPause, and the progress
 * dialog is built against the host activity and dropped in onDestroyView.
 */
package com.evremex.health.main;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.event.CloseAllEvent;
import com.evremex.health.main.dialog.TextConfirmDialog;
import com.evremex.health.main.dialog.WifiSettingsDialog;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply the layout, initData (run once from onCreate) and initView (run every time
 * onCreateView returns the view).
 */
public abstract class BaseFragment extends Fragment {

    protected DevicePrefs dataManager;
    protected ApiService apiService;
    protected ProgressDialog progressDialog;
    /**
     * Kept after onDestroyView, so a recreated view hands back the same view tree with its state.
     */
    protected View rootView;

    protected void showLoadingDialog() {
        WifiSettingsDialog dlg = new WifiSettingsDialog(getActivity());
        dlg.show();
    }

    protected void showProgressDialog(String msg) {
        Log.d("BaseFragment", "showProgressDialog() called with: msg = [" + msg + "]");
        // Returns without showing anything when getActivity() is null or finishing. The dialog is
        // built once and then reused.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void showWarningDialog(String warningMessage) {
        Log.d("BaseFragment", "showWarningDialog() called with: message = [" + warningMessage + "]");
        TextConfirmDialog dlg = new TextConfirmDialog(getActivity(), warningMessage);
        dlg.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BaseFragment", "onCreate: " + this.getClass().getSimpleName() + " In.");
        super.onCreate(savedInstanceState);

        dataManager = DevicePrefs.getInstance();
        apiService = RetrofitClient.getInstance().create(ApiService.class);

        initData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BaseFragment", "onCreateView: "+ this.getClass().getSimpleName() + " In.");

        // Inflate the root view once and reuse it afterwards
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            ButterKnife.bind(this, rootView);
        }

        // A reused root may still be attached to its old container, and Android throws
        // IllegalStateException when a view that already has a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Binds on every call, so on first inflation the view is bound twice.
        ButterKnife.bind(this, rootView);

        // Runs on each onCreateView, so anything initView adds, such as listeners, is applied
        // again to the reused views.
        initView(savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        // Dropped so that the next showProgressDialog builds a dialog against the current
        // activity.
        progressDialog = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseAll(CloseAllEvent event) {
        // Only logs; unlike BaseActivity, nothing is closed here.
        Log.d("BaseFragment", "CloseAllEvent: " + this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so events reach the fragment only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    protected abstract void initData();

    protected abstract void initView(Bundle savedInstanceState);
}
