/*
 * Shows chat messages in two row layouts, one for messages the user sent and one for all others.
 * It reads directly from a list the caller owns. Each row shows the other party's name and the
 * message text. Tapping a row makes that name the selected locutor in DirectChatManager. setList
 * replaces the list reference without notifying the adapter.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ChatMessage;
import com.eltatec.managers.DirectChatManager;

import java.util.ArrayList;

public class ChatRecyclerviewAdapter extends RecyclerView.Adapter<ChatRecyclerviewAdapter.ViewHolder> {

    private Context mContext;

    private String user;
    private ArrayList<ChatMessage> messageArrayList = null;
    /**
     * View type for sent messages. It is negative, so it never equals the non-negative positions
     * that other messages use as their type.
     */
    private int SENT = -100;

    public ChatRecyclerviewAdapter(Context context, ArrayList<ChatMessage> arraylist, String login) {
        mContext = context;
        this.messageArrayList = arraylist;
        this.user = login;
    }

    public void setList(ArrayList<ChatMessage> _list) {
        messageArrayList = _list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type is to identify where to render the chat message
        // left or right
        View itemView = null;
        // Any other type, which means any position value, gets the received layout.
        if (viewType == SENT) {
            // self message
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_sent, parent, false);
        } else {
            // others message
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_received, parent, false);
        }

        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messageArrayList.get(position);
        if (message.type == ChatMessage.TYPE_SENT) { // sent message
            return SENT;
        }

        // Other messages return their own position as type. A holder for one such row is therefore
        // only reused for a row at the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = messageArrayList.get(position);
        String from = "";

        // A sent message shows the recipient and a received one the sender. Any other type leaves
        // both the name and the tag empty.
        if (message.type == ChatMessage.TYPE_SENT) { // sent message
            from = message.to;
        } else if (message.type == ChatMessage.TYPE_RECEIVED) { // received message
            from = message.from;
        }

        // A message sent to X reads "@X". A received kibitz from X reads "X@game".
        holder.username.setText((message.type == ChatMessage.TYPE_SENT? "@": "") + from + ((message.type == ChatMessage.TYPE_RECEIVED && message.locutorType == ChatMessage.LOCUTOR_TYPE_KIBITZ)? "@game": ""));
        holder.message.setText(message.message);

        // The tag holds the same name that is shown, so a click selects the recipient of a sent
        // message or the sender of a received one. Any other type tags an empty string.
        holder.itemView.setTag(from);
        holder.itemView.setClickable(true);
        // Every row shares this one listener instance, which is set again on each bind.
        holder.itemView.setOnClickListener(onViewClickListener);
    }

    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView username, message;

        public ViewHolder(View view) {
            super(view);
            username = (TextView) itemView.findViewById(R.id.username);
            message = (TextView) itemView.findViewById(R.id.message);
        }
    }

    /**
     * Passes the row's tag, a name string, to DirectChatManager as the selected locutor.
     */
    private View.OnClickListener onViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DirectChatManager.setSelectedLocutor((String)view.getTag());
        }
    };

}
