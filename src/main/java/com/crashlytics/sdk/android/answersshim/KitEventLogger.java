/*
 * Single-method contract through which callers hand a KitEvent to an implementation; it returns
 * nothing, so callers get no result back.
 */
package com.crashlytics.sdk.android.answersshim;

public interface KitEventLogger
{
  void logKitEvent(KitEvent kitEvent);
}
