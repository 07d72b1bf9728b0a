/*
 * Stands in for the Section class of the sectioned RecyclerView adapter library: a small
 * replacement of the library, written from this project's callers only (ChallengesRecyclerviewAdapter).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}: an optional header row followed by
 * getContentItemsTotal() item rows. The adapter inflates the layouts given in the
 * {@link SectionParameters} and asks the section for the view holders and their binding.
 */
public abstract class Section {

    private final int itemResourceId;
    private final int headerResourceId;

    public Section(SectionParameters sectionParameters) {
        itemResourceId = sectionParameters.itemResourceId;
        headerResourceId = sectionParameters.headerResourceId;
    }

    /**
     * Number of item rows, the header not included.
     */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position position of the item inside the section, 0 for its first item
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Only called when the section has a header layout. Sections with a header override it.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Only called when the section has a header layout. Does nothing unless overridden.
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    final boolean hasHeader() {
        return headerResourceId != SectionParameters.NO_RESOURCE;
    }

    final int getItemResourceId() {
        return itemResourceId;
    }

    final int getHeaderResourceId() {
        return headerResourceId;
    }

    /**
     * Number of rows the section takes in the list, its header included.
     */
    final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }
}
