/*
 * Holds chat partners for an ArrayAdapter between two fixed entries: "[EMPTY]" first and "[ADD]"
 * last.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.eltatec.data.ChatLocutor;

import java.util.List;

public class ChatLocutorAdapter extends ArrayAdapter<ChatLocutor> {

    public ChatLocutorAdapter(Context _context, int _resource, List<ChatLocutor> _locutors) {
        super(_context, _resource);
        setList(_locutors);
    }

    /**
     * Rebuilds from scratch, so three partners give five items: [EMPTY], the three in their order,
     * then [ADD].
     */
    public void setList(List<ChatLocutor> _locutors) {
        clear();
        add(new ChatLocutor("[EMPTY]"));
        addAll(_locutors);
        add(new ChatLocutor("[ADD]"));
    }
}
