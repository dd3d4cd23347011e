package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data binding library's DataBinderMapper. No layout here uses data binding, so
 * nothing beyond collectDependencies is needed.
 */
public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
