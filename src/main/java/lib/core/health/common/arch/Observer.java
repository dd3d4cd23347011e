package lib.core.health.common.arch;

/**
 * Receives the values of a {@link LiveData}.
 */
public interface Observer<T> {
    void onChanged(T value);
}
