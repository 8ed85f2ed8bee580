/*
 * Base adapter that keeps a set of selected adapter positions and redraws each row whose selection
 * changes; subclasses read isSelected while binding. Selection is stored by position, not by item,
 * so it stays on the same positions if the list changes.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Only selected positions are stored, because toggling off deletes the key, so size() is the
     * selected count.
     */
    private final SparseBooleanArray selectedPositions;

    SelectableAdapter() {
        this.selectedPositions = new SparseBooleanArray();
    }

    public void clearSelection() {
        // The snapshot is taken before clearing, so each formerly selected position can still be
        // passed to notifyItemChanged() afterwards.
        List<Integer> selection = this.getSelectedItems();
        this.selectedPositions.clear();
        for (Integer i : selection) {
            this.notifyItemChanged(i);
        }
    }

    /**
     * Builds the whole list on each call, so the cost grows with the number of selected rows.
     */
    boolean isSelected(int position) {
        return this.getSelectedItems().contains(position);
    }

    public int getSelectedCount() {
        return this.selectedPositions.size();
    }

    public void toggleSelection(int position) {
        if (this.selectedPositions.get(position, false)) {
            this.selectedPositions.delete(position);
        } else {
            this.selectedPositions.put(position, true);
        }
        this.notifyItemChanged(position);
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the list comes out in ascending position order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(this.selectedPositions.size());
        for (int i = 0; i < this.selectedPositions.size(); ++i) {
            items.add(this.selectedPositions.keyAt(i));
        }
        return items;
    }

    /**
     * Marks every position from 0 to getItemCount() - 1 as selected.
     */
    public void selectAll() {
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (!this.selectedPositions.get(i, false)) {
                this.selectedPositions.put(i, true);
            }
            this.notifyItemChanged(i);
        }
        // notifyItemChanged() is still called for each position even though the whole data set is notified
        // afterwards.
        this.notifyDataSetChanged();
    }
}
