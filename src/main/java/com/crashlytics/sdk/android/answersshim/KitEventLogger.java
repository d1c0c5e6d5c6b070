package com.crashlytics.sdk.android.answersshim;

/**
 * Its only abstract method is logKitEvent, so implementing that satisfies it.
 */
public interface KitEventLogger
{
  public abstract void logKitEvent(KitEvent kitEvent);
}
