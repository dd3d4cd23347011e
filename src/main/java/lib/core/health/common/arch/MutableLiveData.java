package lib.core.health.common.arch;

/**
 * A {@link LiveData} created by its owner, which sets its values.
 */
public class MutableLiveData<T> extends LiveData<T> {
}
