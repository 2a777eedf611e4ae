/*
 * Resolves the current user's database row from IDs kept in preferences.
 */
package com.evremex.health.app;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.data.bean.User;

import java.util.List;

public class CurrentUserLookup {

    /**
     * Returns the first User whose account_id and user_id both equal the stored account ID and
     * current-user ID, or null when none match. After both prefs are cleared, the IDs read as
     * empty strings, so only rows with empty IDs could match.
     */
    public static User findCurrentUser() {
        AccountPrefs accountPrefs = AccountPrefs.getInstance();
        String accountId = accountPrefs.getAccountId();
        CurrentUserPrefs currentUserPrefs = CurrentUserPrefs.getInstance();
        String currentUserId = currentUserPrefs.getCurrentUserId();
        Select<User> query = Select.from(User.class);
        Condition accountIdCond = Condition.prop("account_id");
        accountIdCond.eq(accountId);
        Condition userIdCond = Condition.prop("user_id");
        userIdCond.eq(currentUserId);
        query.where(accountIdCond, userIdCond);
        List<User> users = query.list();
        if (users != null && users.size() > 0) {
            return users.get(0);
        }
        return null;
    }

}
