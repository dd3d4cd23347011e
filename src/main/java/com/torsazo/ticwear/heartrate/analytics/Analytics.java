/*
 * Keeps one lazily created Analytics, whose single Tracker is returned by every getter. Each page
 * lifecycle method on the Tracker passes a word such as "shown" or "end" to one private method
 * that logs the page name and that word. The Tracker's event factories each return a new Event
 * that starts with a kind word. Calls on that Event append name=value pairs, and send logs the
 * whole text. None of the classes keeps anything beyond that text.
 */
package com.torsazo.ticwear.heartrate.analytics;

import android.content.Context;

import lib.shared.base.core.util.Logger;

/**
 * Page and event tracking of the app. No server is reachable, so every page call and every sent
 * event is only logged. One {@link Tracker} and one fluent {@link Event} carry every call.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Created under the class lock in getInstance and never reset, so it lives as long as the
     * process.
     */
    private static Analytics instance;

    /**
     * Tracker has no fields, so handing this one object to every caller gives each of them the
     * same behaviour.
     */
    private final Tracker tracker = new Tracker();

    private Analytics() {
    }

    /**
     * The context is ignored; init only forces the instance to exist.
     */
    public static void init(Context context) {
        getInstance();
    }

    /** Creates the instance if init has not run, as tiles and services may come first. */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * getEventTracker, getPageTracker and builder return the same Tracker as getTracker.
     */
    public Tracker getEventTracker() {
        return tracker;
    }

    public Tracker getPageTracker() {
        return tracker;
    }

    public Tracker builder() {
        return tracker;
    }

    public void logMeasureResult(String result) {
        Logger.i(TAG, "measure result %s", result);
    }

    public void trackHomeClick() {
        Logger.i(TAG, "home click");
    }

    public void setTracking(boolean tracking) {
        Logger.i(TAG, "tracking %s", tracking);
    }

    public static final class Tracker {

        private Tracker() {
        }

        /**
         * Every factory returns a fresh Event, so fields from one chain never reach another. event
         * and newEvent both start with "event", and click and getClick both start with "click".
         */
        public Event event() {
            return new Event("event");
        }

        public Event click() {
            return new Event("click");
        }

        public Event toggle() {
            return new Event("toggle");
        }

        public Event newEvent() {
            return new Event("event");
        }

        public Event getClick() {
            return new Event("click");
        }

        public Event getMeasure() {
            return new Event("measure");
        }

        public void logEvent(String page, String event) {
            Logger.i(TAG, "page %s event %s", page, event);
        }

        /**
         * The lifecycle methods differ only in the word they pass; onPageStart, pageStart and
         * startPage all log "start".
         */
        public void onPageCreated(String page) {
            page("created", page);
        }

        public void onPageShown(String page) {
            page("shown", page);
        }

        public void onPageHidden(String page) {
            page("hidden", page);
        }

        public void onPageDestroyed(String page) {
            page("destroyed", page);
        }

        public void onPageStart(String page) {
            page("start", page);
        }

        public void onPageEnd(String page) {
            page("end", page);
        }

        public void onPagePause(String page) {
            page("pause", page);
        }

        public void onPageResume(String page) {
            page("resume", page);
        }

        public void pageStart(String page) {
            page("start", page);
        }

        public void pageEnd(String page) {
            page("end", page);
        }

        /**
         * Unlike the page methods, these log the event name alone, with no page.
         */
        public void eventStart(String event) {
            Logger.i(TAG, "event %s start", event);
        }

        public void eventEnd(String event) {
            Logger.i(TAG, "event %s end", event);
        }

        public void startPage(String page) {
            page("start", page);
        }

        public void endPage(String page) {
            page("end", page);
        }

        public void pausePage(String page) {
            page("pause", page);
        }

        public void resumePage(String page) {
            page("resume", page);
        }

        /**
         * The page name is logged before the word: onPageShown("home") logs "page home shown".
         */
        private void page(String what, String page) {
            Logger.i(TAG, "page %s %s", page, what);
        }
    }

    /** Collects the fields of one event; {@link #send()} logs them. */
    public static final class Event {

        /**
         * Starts with the kind, then gains " name=value" per call. For example,
         * click().page("home").element("ok") holds "click page=home element=ok". page and setPage
         * both add "page=", so calling both logs two page entries.
         */
        private final StringBuilder fields;

        private Event(String kind) {
            fields = new StringBuilder(kind);
        }

        public Event page(String page) {
            return field("page", page);
        }

        public Event setPage(String page) {
            return field("page", page);
        }

        public Event element(String element) {
            return field("element", element);
        }

        public Event action(String action) {
            return field("action", action);
        }

        public Event result(String result) {
            return field("result", result);
        }

        public Event item(String item) {
            return field("item", item);
        }

        public Event setArea(String area) {
            return field("area", area);
        }

        /**
         * The text is not cleared, so a second send logs it again, including any fields added in
         * between.
         */
        public void send() {
            Logger.i(TAG, "send %s", fields);
        }

        private Event field(String name, String value) {
            // StringBuilder appends a null value as the text "null".
            fields.append(' ').append(name).append('=').append(value);
            return this;
        }
    }
}
