package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for the data binding library's generated base adapters mapper; it maps no layouts.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
