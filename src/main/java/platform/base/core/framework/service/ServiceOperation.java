package platform.base.core.framework.service;

import android.os.RemoteException;

/**
 * One call on a bound service interface, run by {@link ServiceClient} once the service is connected.
 *
 * @param <S> the service interface
 */
public interface ServiceOperation<S> {

    void execute(S service) throws RemoteException;
}
