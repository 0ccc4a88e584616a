/*
 * Collects a snapshot of the user's environment when constructed: plugin version, whether a valid
 * auth token exists, the signed-in email if any, OS name and version, country, generation and
 * processor count from persistent state and the runtime, and the first-run time.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.lean.assistant.auth.UserInfo;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FullDetailsPayload extends Payload {
    private static final SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    boolean hasValidToken;
    String email;
    String osVersion;
    String osName;
    String country;
    int generation;
    int availableProcessors;
    String firstRun;
    int daysSinceFirstRun;
    int hoursSinceFirstRun;

    protected FullDetailsPayload() {
        pluginVersion = ObrolinUtils.getPluginVersion();

        hasValidToken = AuthTokenHandler.instance().hasValidToken();
        email = AuthTokenHandler.instance().getUserInfo().map(UserInfo::getEmail).orElse(null);
        osVersion = System.getProperty("os.version");
        osName = System.getProperty("os.name");
        country = System.getProperty("user.country");
        generation = ObrolinPersistentState.getInstance().getState().getGeneration();
        availableProcessors = Runtime.getRuntime().availableProcessors();

        // Elapsed time is truncated to whole units: a first run 50 hours ago gives
        // hoursSinceFirstRun 50 and daysSinceFirstRun 2. Without a recorded first run, days is set
        // to -1 as a marker, while firstRun stays null and hours stays 0.
        Date firstRunDate = ObrolinPersistentState.getInstance().getState().getFirstRun();
        if (firstRunDate != null) {
            firstRun = dateFormater.format(firstRunDate);
            long diffInMillies = new Date().getTime() - firstRunDate.getTime();
            daysSinceFirstRun = (int) TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
            hoursSinceFirstRun = (int) TimeUnit.HOURS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        } else {
            daysSinceFirstRun = -1;
        }
    }


}
