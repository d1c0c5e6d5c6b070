/*
 * Checks that a KitEventLogger written by the caller receives the KitEvent passed to logKitEvent,
 * with the name the event was built with unchanged.
 */
package com.crashlytics.sdk.android.answersshim;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KitEventLoggerTest {
    @Test
    public void callersLoggerReceivesTheEventWithItsName() {
        final List<String> names = new ArrayList<String>();
        KitEventLogger logger = new KitEventLogger() {
            @Override
            public void logKitEvent(KitEvent kitEvent) {
                names.add(kitEvent.getEventName());
            }
        };

        logger.logKitEvent(new KitEvent("purchase"));

        assertEquals("purchase", names.get(0));
    }
}
