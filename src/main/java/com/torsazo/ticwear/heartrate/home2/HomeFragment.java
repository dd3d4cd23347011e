/*
 * Hosts the heart-rate monitor and history views in a scroll view, each with its own view model.
 * The view models are created in onCreate, started in onViewCreated, stopped in onDestroyView, and
 * released and nulled in onDestroy. The views are bound to their view models on resume or unhide
 * and unbound on pause or hide. A first-start flow is driven by the HeartHomeCallback method
 * refresh. It waits three seconds, then scrolls, may show a background-tracking dialog and saves a
 * flag so the flow does not run again.
 */
package com.torsazo.ticwear.heartrate.home2;

import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.torsazo.ticwear.heartrate.UiStoreProvider;
import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.home.HeartHomeCallback;
import com.torsazo.ticwear.heartrate.home.HeartRateHomeView;
import com.torsazo.ticwear.heartrate.home.HeartRateMonitorView;
import com.torsazo.ticwear.heartrate.notification.HeartRateSettings;
import com.torsazo.ticwear.heartrate.viewmodel.HistoryViewModel;
import com.torsazo.ticwear.heartrate.viewmodel.MonitorViewModel;
import com.torsazo.wear.heartrate.aw.R;
import app.dialog.ConfirmDialog;
import app.util.Prefs;
import lib.shared.wear.settings.TrackingPrefs;

public class HomeFragment extends Fragment implements HeartHomeCallback {

    private static String TAG = HomeFragment.class.getSimpleName();

    View monitorView;
    
    View historyView;
    
    NestedScrollView scrollView;
    
    HeartRateMonitorView monitorPresenter;
    
    MonitorViewModel heartRateViewModel;
    
    HeartRateHomeView historyPresenter;
    
    HistoryViewModel historyViewModel;

    AnimatorSet animatorSet;

    /**
     * Used only for the delayed first-start completion, and cleared in onDestroy.
     */
    Handler handler = new Handler();

    private boolean firstStart = false;
    
    private Prefs preferences;
    
    /**
     * True between onStart and onStop; completeFirstStart checks it.
     */
    private boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        heartRateViewModel = new MonitorViewModel(getContext());
        historyViewModel = new HistoryViewModel(getActivity());
        Analytics.getInstance().getTracker().onPageCreated(getPageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        preferences = UiStoreProvider.getUiStore(getContext());
        // The flag is written as false only by completeFirstStart, and only when the fragment is
        // started.
        firstStart = preferences.get("is_heart_rate_first_start", Boolean.TRUE);
        monitorView = view.findViewById(R.id.monitor);
        historyView = view.findViewById(R.id.history);
        scrollView = view.findViewById(R.id.nested_scrollview);
        monitorPresenter = new HeartRateMonitorView(monitorView, getContext(), this, this);
        historyPresenter = new HeartRateHomeView(historyView, getContext());
        // On first start the monitor view begins with monitoring off.
        monitorPresenter.setMonitoring(!firstStart);
        // Started here and stopped in onDestroyView, so the view models work only while the views
        // exist.
        heartRateViewModel.start();
        historyViewModel.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Hiding unbinds both views, the same as onPause does.
            monitorPresenter.setViewModel(null);
            historyPresenter.bindViewModel(null);
        } else {
            monitorPresenter.setViewModel(heartRateViewModel);
            historyPresenter.bindViewModel(historyViewModel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        monitorPresenter.setViewModel(heartRateViewModel);
        historyPresenter.bindViewModel(historyViewModel);
        Analytics.getInstance().getTracker().logEvent(getPageName(), getTrackingEventName());
        Analytics.getInstance().getTracker().onPageShown(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        monitorPresenter.setViewModel(null);
        historyPresenter.bindViewModel(null);
        Analytics.getInstance().getTracker().onPageHidden(getPageName());
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        
        handler.removeCallbacksAndMessages(null);
        
        // Released only in onDestroy, after onDestroyView has already stopped them.
        heartRateViewModel.release();
        
        heartRateViewModel = null;
        
        historyViewModel.release();
        
        historyViewModel = null;
        
        Analytics.getInstance().getTracker().onPageDestroyed(getPageName());
    }
    
    public void setMonitorEnabled(boolean enabled) {
        // The presenter exists only after onViewCreated, so earlier calls are ignored.
        if (monitorPresenter != null) {
            monitorPresenter.setAutoMonitorAllowed(enabled);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        heartRateViewModel.stop();
        
        historyViewModel.stop();
        
    }

    private void completeFirstStart() {
        // If the fragment is not started after the delay, monitoring is turned off and the flag is
        // left unset. The first-start flow then repeats on the next start.
        if (started) {
            // Posted so the scroll runs after any pending layout.
            postScrollToMonitor();
            showBackgroundTrackingDialog();
            firstStart = false;
            preferences.put("is_heart_rate_first_start", Boolean.FALSE);
        } else {
            monitorPresenter.setMonitoring(false);
        }
    }

    @Override
    public void refresh() {
        if (firstStart) {
            // A later call replaces the pending completion, so only one runs.
            handler.removeCallbacksAndMessages(null);
            // Completion runs 3000 ms after the latest refresh.
            handler.postDelayed(() -> completeFirstStart(), 3000);
        }
    }

    // 滑动到心率历史View
    private void scrollToHistory() {
        int[] locations = new int[2];
        historyPresenter.getHealthDetailView().getLocationOnScreen(locations);
        // For example, with the detail view's top at 900 px, a scroll view 400 px tall and a 1000
        // px screen, the view scrolls down 300 px. A negative result becomes 0, so this never
        // scrolls up.
        int deltaY = locations[1] + scrollView.getMeasuredHeight() - getResources().getDisplayMetrics().heightPixels;
        if (deltaY < 0) {
            deltaY = 0;
        }
        scrollView.smoothScrollBy(0, deltaY);
    }

    // 滑动到心率监测View
    private void scrollToMonitor() {
        int[] locations = new int[2];
        historyView.getLocationOnScreen(locations);
        // Scrolls down by the history view's screen top, so a top at 450 px scrolls 450 px; a
        // negative top becomes 0, so this never scrolls up.
        int deltaY = locations[1];
        if (deltaY < 0) {
            deltaY = 0;
        }
        scrollView.smoothScrollBy(0, deltaY);
    }

    public void postScrollToHistoryAction() {
        // Posted so the positions are read after pending layout.
        scrollView.post(this::scrollToHistory);
    }

    private void postScrollToMonitor() {
        scrollView.post(this::scrollToMonitor);
    }

    private void showBackgroundTrackingDialog() {
        boolean backgroundTrackingEnabled = TrackingPrefs.getInstance(getContext()).isBackgroundTrackingEnabled();
        // The dialog appears only when background tracking is enabled.
        if (backgroundTrackingEnabled) {
            ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setMessage(getString(R.string.heart_background_tracking_influence));
            dialog.setPositiveButtonListener((dialogInterface,which) -> {

            });
            dialog.show();
        }
    }

    public void refreshHistory() {
        // Binding the same view model again refreshes the history view.
        historyPresenter.bindViewModel(historyViewModel);
    }

    private String getPageName() {
        return "home";
    }

    private String getTrackingEventName() {
        // The event name depends on whether the heart-rate setting is enabled.
        return HeartRateSettings.isHeartRateEnabled(getContext()) ? "homeopen24h" : "homeclose24h";
    }
}
