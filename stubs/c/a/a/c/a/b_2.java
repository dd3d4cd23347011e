package c.a.a.c.a;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (the obfuscated {@code b_2});
 * {@code a} is getView(id).
 */
public class b_2 extends RecyclerView.ViewHolder {
    public b_2(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V a(int viewId) {
        return (V) itemView.findViewById(viewId);
    }
}
