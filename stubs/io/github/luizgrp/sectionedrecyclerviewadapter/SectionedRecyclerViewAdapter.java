/*
 * Stands in for the SectionedRecyclerViewAdapter class of the sectioned RecyclerView adapter
 * library: a small replacement of the library, written from this project's callers only
 * (ChallengesRecyclerviewAdapter, PlayTabChallenges).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView adapter that lays its sections one after the other, in the order they were added.
 * Each section takes a header row (when it has a header layout) followed by its item rows. Section
 * sizes are read again on every call, so after a section's data changes a notifyDataSetChanged()
 * is enough.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // A view type holds the section index and the row kind: sectionIndex * 2 + kind.
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final ArrayList<Section> mSections = new ArrayList<Section>();

    public SectionedRecyclerViewAdapter() {
        super();
    }

    /**
     * Appends a section after the ones already added.
     */
    public void addSection(Section section) {
        mSections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : mSections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionIndex = getSectionIndex(position);
        Section section = mSections.get(sectionIndex);
        int kind = (section.hasHeader() && getPositionInSection(position) == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        return sectionIndex * VIEW_TYPES_PER_SECTION + kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = mSections.get(viewType / VIEW_TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        } else {
            View view = inflater.inflate(section.getItemResourceId(), parent, false);
            return section.getItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = mSections.get(getSectionIndex(position));
        int positionInSection = getPositionInSection(position);

        if (section.hasHeader()) {
            if (positionInSection == 0) {
                section.onBindHeaderViewHolder(holder);
                return;
            }
            // Item positions start after the header row.
            positionInSection--;
        }
        section.onBindItemViewHolder(holder, positionInSection);
    }

    /**
     * Index of the section holding the given adapter position.
     */
    private int getSectionIndex(int position) {
        int start = 0;
        for (int i = 0; i < mSections.size(); i++) {
            int end = start + mSections.get(i).getSectionItemsTotal();
            if (position < end) {
                return i;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * Row index inside its section, the header row (if any) being 0.
     */
    private int getPositionInSection(int position) {
        int start = 0;
        for (Section section : mSections) {
            int end = start + section.getSectionItemsTotal();
            if (position < end) {
                return position - start;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
