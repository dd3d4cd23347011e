package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data binding library's DataBinderMapper (the obfuscated {@code d}); {@code a}
 * is collectDependencies. No layout here uses data binding, so nothing else is needed.
 */
public abstract class d {
    public List<d> a() {
        return Collections.emptyList();
    }
}
