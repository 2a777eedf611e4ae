package com.evremex.health.app;

import com.orm.f.a;
import com.orm.f.b;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.data.bean.User;

import java.util.List;

public class CurrentUserLookup {

    /**
     * Returns the first user the query yields, or null when it yields null or nothing.
     */
    public static User findCurrentUser() {
        AccountPrefs accountPrefs = AccountPrefs.getInstance();
        String accountId = accountPrefs.getAccountId();
        CurrentUserPrefs currentUserPrefs = CurrentUserPrefs.getInstance();
        // With nothing stored, both ids come back as empty strings.
        String currentUserId = currentUserPrefs.getCurrentUserId();
        b<User> query = b.b(User.class);
        a accountIdCond = a.l("account_id");
        accountIdCond.a(accountId);
        a userIdCond = a.l("user_id");
        userIdCond.a(currentUserId);
        query.g(accountIdCond, userIdCond);
        List<User> users = query.d();
        if (users != null && users.size() > 0) {
            return users.get(0);
        }
        return null;
    }

}
