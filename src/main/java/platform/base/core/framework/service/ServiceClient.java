package platform.base.core.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import lib.shared.base.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a service named by the action of {@link #createBindIntent()} and runs operations on it.
 * Operations given before the service is connected wait in order and run on connect. Call from the
 * main thread; the connection callbacks arrive there too.
 *
 * @param <S> the service interface made from the bound binder
 */
public abstract class ServiceClient<S> {

    private final Context context;
    private final String name;
    private final List<ServiceOperation<S>> pending = new ArrayList<>();
    private S service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Logger.info(name, "connected to %s", componentName);
            service = toServiceInterface(binder);
            List<ServiceOperation<S>> operations = new ArrayList<>(pending);
            pending.clear();
            for (ServiceOperation<S> operation : operations) {
                run(operation);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays; the system connects again when the service comes back.
            Logger.warn(name, "disconnected from %s", componentName);
            service = null;
        }
    };

    protected ServiceClient(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    protected abstract Intent createBindIntent();

    protected abstract S toServiceInterface(IBinder binder);

    /**
     * Runs the operation now when connected, else queues it and binds.
     */
    public void execute(ServiceOperation<S> operation) {
        if (service != null) {
            run(operation);
            return;
        }
        pending.add(operation);
        bind();
    }

    private void bind() {
        if (bound) {
            return;
        }
        // Services can't be bound by an implicit intent, so the action is resolved to a component.
        Intent intent = createBindIntent();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            Logger.warn(name, "no service for %s, dropping %d operations", intent.getAction(), pending.size());
            pending.clear();
            return;
        }
        ServiceInfo info = services.get(0).serviceInfo;
        intent.setComponent(new ComponentName(info.packageName, info.name));
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Logger.warn(name, "can't bind %s", intent.getComponent());
            pending.clear();
        }
    }

    private void run(ServiceOperation<S> operation) {
        try {
            operation.execute(service);
        } catch (RemoteException e) {
            Logger.warn(name, "%s failed: %s", operation, e);
        }
    }
}
