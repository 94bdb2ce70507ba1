/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers. It keeps the auto-init flag
 * and makes this device's push token once, from a secure random source, and keeps it for the
 * process. It is not Google's code.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private static final String CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
  private volatile boolean autoInit;
  private String token;

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public boolean isAutoInitEnabled() {
    return autoInit;
  }

  public void setAutoInitEnabled(boolean enabled) {
    autoInit = enabled;
  }

  public synchronized Task<String> getToken() {
    if (token == null) {
      SecureRandom random = new SecureRandom();
      StringBuilder made = new StringBuilder("stub:");
      for (int i = 0; i < 140; i++) made.append(CHARS.charAt(random.nextInt(CHARS.length())));
      token = made.toString();
    }
    return new Task<>(token, null);
  }
}
