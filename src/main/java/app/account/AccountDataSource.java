/*
 * Exposes one account entry from a content provider as a live string value, kept current only
 * while listeners are attached. Adding the first listener runs subscribe, which registers a
 * provider observer and seeds the value with a fresh read. Removing the last listener runs
 * unsubscribe. The observer re-reads the entry only when a change URI matches the one built in the
 * constructor. If the account app is absent, the value is set to null and no observer is
 * registered.
 */
package app.account;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.Observer;
import app.util.KeyPrefix;
import lib.shared.base.core.util.Logger;
import com.torsazo.wear.info.DeviceInfo;

/**
 * Live value of the account entry named by accountName. The provider observer is registered only
 * while at least one listener is attached.
 */
public class AccountDataSource extends MutableLiveData<String> {
    private static final String ACCOUNT_TAG = KeyPrefix.PREFIX + "account";

    private final Context context;
    private final DeviceInfo accountInfo;
    private final String accountName;
    private final String source;
    private final Uri accountUri;

    public AccountDataSource(Context context, String accountName, String source) {
        this.context = context;
        accountInfo = DeviceInfo.getInstance(context);
        this.accountName = accountName;
        this.source = source;
        // Built once so onChange can drop notifications for other entries under the same authority
        // by URI equality.
        accountUri = accountInfo.buildUri(accountInfo.getAccountAuthority(), accountName);
    }

    private boolean isAccountAppInstalled() {
        return DeviceInfo.isAccountAppInstalled(context);
    }

    private void subscribe() {
        if (!isAccountAppInstalled()) {
            Logger.warn(ACCOUNT_TAG, "[%s]: Account App not exits, init %s with null", source, accountName);
            setValue(null);
            return;
        }
        // The observer is registered before the initial read, so a change arriving after
        // registration still triggers a re-read.
        accountInfo.registerObserver(accountInfo.getAccountAuthority(), accountName, observer);
        String account = accountInfo.getAccount(accountName);
        Logger.i(ACCOUNT_TAG, "[%s]: Account %s init with %s", source, accountName, account);
        setValue(account);
    }

    private void unsubscribe() {
        // Guarded like subscribe, which only registers the observer when the app is installed.
        if (isAccountAppInstalled()) {
            accountInfo.unregisterObserver(observer);
        }
    }

    /**
     * The no-argument Handler binds to the constructing thread's looper, so onChange and its
     * setValue run on that thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (accountUri.equals(uri)) {
                String account = accountInfo.getAccount(accountName);
                Logger.debug(ACCOUNT_TAG, "[%s]: Account %s changed to %s", source, accountName, account);
                setValue(account);
            }
        }
    };

    @Override
    public synchronized void addListener(Observer<String> observer) {
        // The count must be read before super.addListener adds this listener. Example: with no
        // listeners the count is 0 and the first add subscribes, while a second add sees 1 and
        // does not.
        boolean shouldSubscribe = getObserverCount() == 0;
        super.addListener(observer);
        if (shouldSubscribe) {
            subscribe();
        }
    }

    @Override
    public synchronized void removeListener(Observer<String> observer) {
        super.removeListener(observer);
        // Read after removal, so only the removal that brings the count to 0 unsubscribes. The
        // method is synchronized with addListener so the count check and the subscription change
        // stay together.
        boolean shouldUnsubscribe = getObserverCount() == 0;
        if (shouldUnsubscribe) {
            unsubscribe();
        }
    }
}
