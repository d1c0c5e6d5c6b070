package com.crashlytics.sdk.android.answersshim;

/**
 * An event that a kit logs, with its name.
 */
public class KitEvent
{
  private final String eventName;

  public KitEvent(String eventName)
  {
    this.eventName = eventName;
  }

  public String getEventName()
  {
    return eventName;
  }
}
