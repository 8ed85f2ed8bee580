/*
 * Keeps a set of selected adapter positions for a subclass adapter and redraws a row whenever its
 * selection changes. It follows the same selection rules as SelectableAdapter but has no
 * selectAll, and its getSelectedItems is visible only within the package.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SparseBooleanArray selectedPositions;

    SelectableListAdapter() {
        this.selectedPositions = new SparseBooleanArray();
    }

    public void clearSelection() {
        // The positions are copied before clear(), so the loop can still report each one to notifyItemChanged().
        List<Integer> selection = this.getSelectedItems();
        this.selectedPositions.clear();
        for (Integer i : selection) {
            this.notifyItemChanged(i);
        }
    }

    boolean isSelected(int position) {
        return this.getSelectedItems().contains(position);
    }

    public int getSelectedCount() {
        return this.selectedPositions.size();
    }

    /**
     * Selecting stores the key and deselecting deletes it, so getSelectedCount counts only
     * selected rows.
     */
    public void toggleSelection(int position) {
        if (this.selectedPositions.get(position, false)) {
            this.selectedPositions.delete(position);
        } else {
            this.selectedPositions.put(position, true);
        }
        this.notifyItemChanged(position);
    }

    /**
     * Positions come back in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(this.selectedPositions.size());
        for (int i = 0; i < this.selectedPositions.size(); ++i) {
            items.add(this.selectedPositions.keyAt(i));
        }
        return items;
    }
}
