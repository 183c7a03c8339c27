/*
 * Displays an arbitrary list of already-built views in RecyclerView rows. Each bind empties a
 * generic container row, pulls the view for that position out of whatever parent holds it, and
 * adds it. The views themselves, not recycled holders, carry their contents and state.
 */
package app.form.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.main.form.R;

import java.util.List;

public class ViewListAdapter extends RecyclerView.Adapter<ViewListAdapter.ContainerViewHolder> implements View.OnClickListener {

    /**
     * The list order is the row order, and getItemCount returns its size.
     */
    private final List<View> views;

    public ViewListAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onBindViewHolder(ContainerViewHolder holder, int position) {
        // Emptying the recycled container drops the view it held before, so the child-count check
        // below always passes.
        holder.container.removeAllViews();
        if (holder.container.getChildCount() < 1) {
            // addView throws IllegalStateException for a child that still has a parent, so the
            // view is first detached from any earlier container.
            ViewGroup parent = (ViewGroup) views.get(position).getParent();
            if (parent != null) {
                parent.removeView(views.get(position));
            }
            holder.container.addView(views.get(position));
        }
    }


    @Override
    public ContainerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_container_layout, parent, false);
        return new ContainerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return views.size();
    }

    public static class ContainerViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;

        ContainerViewHolder(View itemView) {
            super(itemView);
            // The container layout's root must be a LinearLayout for this cast.
            container = (LinearLayout) itemView;
        }
    }
}
