package c.a.a.c.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (the obfuscated {@code a}): a
 * RecyclerView adapter that inflates one row layout per item and hands each row to {@code i}
 * (convert). {@code K} (setNewData) replaces the list. Rows use the holder {@link b_2}.
 */
public abstract class a<T, K extends b_2> extends RecyclerView.Adapter<K> {
    private final int layoutResId;
    private List<T> data;

    public a(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
    }

    protected abstract void i(K holder, T item);

    public void K(List<T> data) {
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return (K) new b_2(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        i(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
