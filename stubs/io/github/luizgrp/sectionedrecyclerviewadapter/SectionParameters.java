/*
 * Stands in for the SectionParameters class of the sectioned RecyclerView adapter library: a small
 * replacement of the library, written from this project's callers only (ChallengesRecyclerviewAdapter).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * Layout resources of a section: the layout of its item rows and, optionally, of its header row.
 * Built with {@link Builder}.
 */
public class SectionParameters {

    /** Value of headerResourceId when the section has no header. */
    static final int NO_RESOURCE = 0;

    final int itemResourceId;
    final int headerResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
    }

    public static class Builder {
        private final int itemResourceId;
        private int headerResourceId = NO_RESOURCE;

        /**
         * @param itemResourceId layout inflated for every item row of the section
         */
        public Builder(int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        /**
         * @param headerResourceId layout inflated for the header row shown above the items
         */
        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
