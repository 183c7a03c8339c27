/*
 * Shows a list of pre-built ModuleSectionView objects as RecyclerView rows. Each row is a generic
 * container. Binding empties it, detaches the section from any earlier parent, and adds the
 * section. It then records the row index on the section for header-tap scrolling and numbers the
 * section's title by that index. The sections themselves are the list data, so their state
 * outlives view recycling.
 */
package app.form.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.main.form.R;
import app.form.view.ModuleSectionView;

import java.util.List;

public class ModuleListAdapter extends RecyclerView.Adapter<ModuleListAdapter.ModuleHolder> implements View.OnClickListener {

    private final List<ModuleSectionView> modules;

    public ModuleListAdapter(List<ModuleSectionView> modules) {
        this.modules = modules;
    }

    @Override
    public void onBindViewHolder(ModuleHolder holder, int position) {

        // After removeAllViews the child count is zero, so the block below runs on every bind.
        holder.container.removeAllViews();
        if (holder.container.getChildCount() < 1) {
            // A view can have only one parent. Removing it from its old container first avoids the
            // IllegalStateException that addView throws for a child that already has one.
            ViewGroup parent = (ViewGroup) modules.get(position).getParent();
            if (parent != null) {
                parent.removeView(modules.get(position));
            }

            holder.container.addView(modules.get(position));
            // The section's header click uses this position when it scrolls the list to it.
            modules.get(position).listPosition = position;
            // Numbering starts at the second row. Position 0 shows just the upper-cased name, and
            // position 2 shows the name followed by 3.
            modules.get(position).updateTitle(position);
        }

    }

    @Override
    public ModuleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_container_layout, parent, false);
        return new ModuleHolder(view);
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    @Override
    public void onClick(View v) {

    }

    public static class ModuleHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;

        ModuleHolder(View itemView) {
            super(itemView);
            // The inflated container layout's root must be a LinearLayout, or this cast throws.
            container = (LinearLayout) itemView;
        }
    }
}
