/*
 * Shows the signed-in account's users from the local database in a paged list, filters them by
 * name, and deletes a user on the server first and then locally. loadMore reads pages of 20 at
 * start, on resume, when the adapter asks for more, and after a search is cleared. searchUsers
 * instead replaces the list with every name match. The searching flag is shared by these paths:
 * while it is set, loadMore and onResume do nothing, so search results stay on screen. List work
 * is posted to the RecyclerView's queue so it runs after pending work on the main thread.
 */
package com.evremex.health.main.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.JsonObject;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.adapter.UserAdapter;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.ToastHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BaseActivity {

    private static final String TAG = "UserListActivity";

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    //用户列表
    private List<User> userList;
    //适配器
    private UserAdapter adapter;
    //搜索框
    private SearchView searchView;
    //搜索中 ！ 默认不是
    private boolean searching = false;
    @BindView(R.id.img_no_user)
    ImageView imgNone;

    private UserService userService = RetrofitClient.getInstance().create(UserService.class);

    /**
     * Holds the subscription of the latest delete request, each new delete overwriting it, so
     * onDestroy can dispose it and no callback touches the views after the activity is gone.
     */
    private Disposable deleteDisposable;


    //to show delete dialog
    private void showDeleteDialog(final User user) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        // Back and outside touches do not close the dialog; only the Yes button starts the server
        // delete.
        dialog.setCancelable(false);
        dialog.setTopColorRes(R.color.redDarkest);
        dialog.setButtonsColorRes(R.color.redDarkest);
        dialog.setIcon(R.drawable.ic_delete_white_24dp);
        dialog.setTitle(R.string.user_delete_title);
        dialog.setMessage(R.string.user_delete_content);
        dialog.setPositiveButton(R.string.yes, v -> deleteUserFromServer(user));
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    /**
     * Runs after the server has accepted the delete. If the deleted user was the current one, the
     * first other user in the loaded list becomes current, both in its saved row and in
     * CurrentUserPrefs; if no other user is in the list, the prefs are cleared. Only users already
     * paged into userList are considered.
     */
    private void deleteUserInLocal(User user){
        Log.d(TAG, "deleteUserInLocal: user = " + user.toString());
        if(user.isCurrentUser()){
            boolean hasUser = false;
            for (int i = 0 ; i < userList.size();i++){

                if (userList.get(i).getUserId() != user.getUserId()){
                    userList.get(i).setCurrentUser(true);
                    userList.get(i).save();
                    CurrentUserPrefs.getInstance().setCurrentUserId(userList.get(i).getUserId());
                    CurrentUserPrefs.getInstance().setCurrentUserName(userList.get(i).getUserName());
                    CurrentUserPrefs.getInstance().setCurrentUserGender(userList.get(i).getGender());
                    hasUser = true;
                    break;

                }

            }
            if (!hasUser) {
                CurrentUserPrefs.clear();
            }
        }
        BleConstants.enabled=true;
        userList.indexOf(user);
        // Removes the user from the list and its row from the database, then refreshes the
        // adapter; once the last user is gone, paging stops and the placeholder image replaces the
        // list.
        userList.remove(user);
        user.delete();
        Log.d(TAG, "deleteUserInLocal: userList = " + userList);
        adapter.finishLoading();
        if (userList.size() == 0) {
            adapter.setLoadMoreEnabled(false);
            recyclerView.setVisibility(View.GONE);
            imgNone.setVisibility(View.VISIBLE);
        }
        dismissProgressDialog();
    }

    private void deleteUserFromServer(final User user) {
        Log.d(TAG, "deleteUserToServer() called with: user_id = [" + user.getUserId() + "]");
        // On success this dialog is closed by deleteUserInLocal, and on any other result code by
        // the else branch below, and on an error by onError.
        showProgressDialog(getString(R.string.loading));
        // The request runs on the IO scheduler and its result arrives on the main thread, where
        // the views may be changed.
        userService.deleteUser(user.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<JsonObject>>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        deleteDisposable = d;
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext() called with: response = [" + response + "]");
                        // A does-not-exist answer counts as success: the user is gone from the
                        // server either way, so the local copy is removed too.
                        if (response.getResultCode() == ErrorCode.ERROR_SUCCESS || response.getResultCode() == ErrorCode.ERROR_USER_DOES_NOT_EXIST) {
                            Log.d(TAG, "onNext: will delete user " + user.getUserName());
                            deleteUserInLocal(user);
                        } else {
                            // Any other result code keeps the user locally and only reports a
                            // general network error.
                            ToastHelper.showLong(R.string.error_network_general);
                            AppLogger.errorTag(TAG, "cannot delete user from server :" + user.toString() + ", response = " + response.toString());
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error in the stream ends up here and leaves both the list and the
                        // database unchanged.
                        AppLogger.errorTag(TAG, "cannot delete user from server :" + user.toString() + ", error = " + e);
                        ToastHelper.showLong(R.string.error_network_general);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
    //setup view 设置视窗
    private void setupRecyclerView() {
        adapter = new UserAdapter(userList);
        // Each load-more request uses the number of loaded users as the offset; with 40 loaded,
        // the next page starts at row 41.
        adapter.setOnLoadMoreListener(()->{recyclerView.post(()->{loadMore(userList.size());});});
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // searchView stays null until onCreateOptionsMenu runs; when it exists, its query is
        // emptied without submitting.
        if(searchView != null){
            searchView.setQuery("",false);
        }
        showProgressDialog(getString(R.string.user_list_loading));
        // The progress dialog opened above is closed at the end of loadMore.
        recyclerView.post(()-> loadMore(0)  );

    }

    /**
     * Appends one page of at most 20 of this account's users, highest id first, skipping the first
     * offset rows.
     */
    private void loadMore(int offset) {
        Log.d(TAG, "loadMore() called with: offset = [" + offset + "]");
        Log.d(TAG, "loadMore: inSearchingMode = " + searching);

        if (searching)
            return;

        Select select = Select.from(User.class);
        select.where(Condition.prop("account_id").eq(AccountPrefs.getInstance().getAccountId()));
        select.orderBy("id Desc");
        if (offset > 0){
            // SQL "offset, count" form: offset 20 gives "20, 20", which is rows 21 to 40; offset 0
            // uses the plain count form and takes the first 20.
            select.limit(String.valueOf(offset) + ", " + String.valueOf(20));
        } else{
            select.limit(String.valueOf(20));
        }


        List<User> newQueriedUsers = select.list();
        String currentUserId = CurrentUserPrefs.getInstance().getCurrentUserId();
        // Rewrites each row's current-user flag and saves it, so the stored flag agrees with the
        // id held in CurrentUserPrefs.
        for(User user : newQueriedUsers){
            if(user.getUserId().equals(currentUserId)){
                user.setCurrentUser(true);
            }else{
                user.setCurrentUser(false);
            }
            user.save();
        }

        Log.d(TAG, "loadMore: newQueriedUsers = " + newQueriedUsers);
        if(newQueriedUsers != null && newQueriedUsers.size() > 0){
            userList.addAll(newQueriedUsers);
            adapter.setLoadMoreEnabled(true);
            imgNone.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            // An empty page means everything is loaded, so paging is turned off and a toast says
            // so.
            adapter.setLoadMoreEnabled(false);
            ToastHelper.showLong(getString(R.string.search_all_load));
        }
        adapter.finishLoading();

        // An empty first page leaves nothing loaded at all, so the placeholder image is shown
        // instead of the list.
        if (userList.size() == 0) {
            imgNone.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        dismissProgressDialog();
    }

    /**
     * Finds all of this account's users whose name contains the query, with no page limit; % and _
     * typed in the query act as LIKE wildcards. With no match, the current list stays as it was
     * and only a toast is shown; otherwise the list is replaced by the matches.
     */
    private void searchUsers(String query) {
        Select select = Select.from(User.class);
        select.where(Condition.prop("account_id").eq(AccountPrefs.getInstance().getAccountId()),
                Condition.prop("user_name").like("%" + query + "%")
        );
        select.orderBy("id Desc");
        List<User> searchResultUsers = select.list();
        if (searchResultUsers == null || searchResultUsers.size() == 0) {
            ToastHelper.showLong(getString(R.string.user_search_none));
        } else {
            userList.clear();
            imgNone.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            userList.addAll(searchResultUsers);
            adapter.finishLoading();
        }
    }

    public void onDeleteClick(User user) {
        // The confirmation dialog is offered only when the device has a network connection;
        // offline, this calls showLoadingDialog and returns.
        if (!NetworkUtils.isConnected()) {
            showLoadingDialog();
            return;
        }
        showDeleteDialog(user);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Log.d(TAG, "initView: ");
        setTitleText(getString(R.string.user_list));
        // Both views start hidden; loadMore decides which one to show.
        imgNone.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // The list must exist before setupRecyclerView passes it to the adapter.
        userList = new ArrayList<>();

        setupRecyclerView();
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_search, menu);

        // The search box is the action view of the searchBox menu item.
        searchView = (SearchView) menu.findItem(R.id.searchBox).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "onQueryTextChange: newText = " + newText);
                // Any non-empty text enters search mode; emptying the box leaves it and reloads
                // the first page.
                searching = !StringUtils.isEmpty(newText);
                if (searching) {
                    recyclerView.post(() -> {
                        searchUsers(newText);
                    });
                } else {
                    // Cleared inside the posted block so the reloaded first page does not pile onto
                    // the search results.
                    recyclerView.post(() -> {
                        userList.clear();
                        loadMore(0);
                    });

                }
                // Returning false leaves the default handling to SearchView.
                return false;
            }
        });

        // Closing always leaves search mode and reloads from the first page, even if the text was
        // already empty.
        searchView.setOnCloseListener(() -> {
                    searching = false;
                    recyclerView.post(() -> {
                        userList.clear();
                        loadMore(0);
                    });
                    return false;
                }
        );
        //from strings xml
        searchView.setQueryHint(getString(R.string.user_list_search_hint));
        // There is no submit button, because filtering happens on every text change and submit is
        // ignored.
        searchView.setSubmitButtonEnabled(false);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens UserAddActivity; every item still falls through to super.
        if(item.getItemId() == R.id.action_add)
            ActivityUtils.startActivity(UserAddActivity.class);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps search results on screen when the activity comes back to the foreground during a
        // search.
        if (searching)
            return;
        showProgressDialog(getString(R.string.user_list_loading));
        // Reloads from the first page each time the activity comes to the foreground, for example
        // after returning from UserAddActivity, so added or changed users appear.
        recyclerView.post(() -> {
            userList.clear();
            loadMore(0);
        });
    }

    @Override
    public void onDestroy() {
        if (deleteDisposable != null) {
            deleteDisposable.dispose();
        }
        super.onDestroy();
    }
}
