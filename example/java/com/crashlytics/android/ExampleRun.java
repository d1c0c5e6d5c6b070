package com.crashlytics.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.example.crashapp.ExampleApplication;

/**
 * Boots the example app against the stand-in settings server and prints what the library loaded.
 * Run it as the README says; a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        Crashlytics.getInstance().loader.join();
        CrashlyticsSettings settings = Crashlytics.getInstance().settings;
        if (settings == null) {
            System.out.println("No settings loaded: is the stand-in server running?");
            return;
        }
        System.out.println("Prompt title: " + settings.getPromptTitle());
        System.out.println("Crash submission URL: " + settings.getCrashSubmissionUrl());
        System.out.println("Show the prompt: " + settings.shouldShowPrompt(Crashlytics.getContext()));
        System.out.println("Max custom exception events: " + settings.getMaxCustomExceptionEvents());
    }
}
