/*
 * Stands in for the StatelessSection class of the sectioned RecyclerView adapter library: a small
 * replacement of the library, written from this project's callers only (ChallengesRecyclerviewAdapter).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * A {@link Section} that always shows its header and items; subclasses provide the rows.
 */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
