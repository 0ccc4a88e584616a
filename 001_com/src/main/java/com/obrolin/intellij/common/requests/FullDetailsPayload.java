/*
 * Payload that captures user, system and first-run details once, at construction: token validity,
 * account email, OS name and version, country, processor count, beta state, and the time elapsed
 * since the recorded first run. A payload sent later still reports the values from when it was
 * created.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.util.ThreeState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FullDetailsPayload extends Payload {
  /**
   * SimpleDateFormat keeps mutable state and this instance is static, hence the synchronized block
   * around format.
   */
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
  ThreeState isInJSBeta;

  protected FullDetailsPayload() {
    this.pluginVersion = ObrolinUtils.getPluginVersion();
    this.hasValidToken = AuthTokenHandler.instance().hasValidToken();
    // Stays null when no user info is available.
    this.email = AuthTokenHandler.instance().getUserInfo().map(UserInfo::getEmail).orElse(null);
    this.osVersion = System.getProperty("os.version");
    this.osName = System.getProperty("os.name");
    this.country = System.getProperty("user.country");
    this.generation = ObrolinUtils.getGeneration();
    this.availableProcessors = Runtime.getRuntime().availableProcessors();
    this.isInJSBeta = ObrolinPersistentState.getInstance().getState().getIsInJSBeta();
    final Date firstRunDate = ObrolinPersistentState.getInstance().getState().getFirstRun();
    if (firstRunDate != null) {
      synchronized (dateFormater) {
        this.firstRun = dateFormater.format(firstRunDate);
      }
      // Both conversions truncate. For a first run 36 hours ago, diff is 129,600,000 ms, giving 1
      // day and 36 hours.
      long diff = new Date().getTime() - firstRunDate.getTime();
      this.daysSinceFirstRun = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
      this.hoursSinceFirstRun = (int) TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);

    } else {
      // -1 marks a missing first-run date; in that case firstRun stays null and hoursSinceFirstRun
      // stays 0.
      this.daysSinceFirstRun = -1;
    }
  }
}
