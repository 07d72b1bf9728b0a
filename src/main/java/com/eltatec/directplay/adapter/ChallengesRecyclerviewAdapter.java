/*
 * Splits challenges into two sections on a sectioned RecyclerView adapter: those flagged as
 * matching the user's criteria, then all others. Each section has a header with its count and uses
 * the challenge row layout. setList sorts a full list into fresh lists for both sections; the
 * constructor also uses it for the first data. Each row shows the game mode, challenger name and
 * rating, time control and offer label, and strikes through removed challenges. A shared accept
 * listener reads the challenge from the button tag, shows one toast at a time and sends a network
 * command chosen by offer type.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ServerChallenge;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.network.NetworkFactory;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;

public class ChallengesRecyclerviewAdapter extends SectionedRecyclerViewAdapter {

    /**
     * Both sections are created once in the constructor and kept; setList only replaces their
     * lists.
     */
    ChallengeSection mSectionMatchingCriteria = null;
    ChallengeSection mSectionOthers = null;
    Context mContext;

    View.OnClickListener mAcceptClickListener = null;
    /**
     * The last toast shown, kept so that showOneToast can cancel it before showing the next one.
     */
    Toast mToast = null;

    public ChallengesRecyclerviewAdapter(Context context, ArrayList<ServerChallenge> challengeList) {
        super();
        mContext = context;

        // The matching section is added first, so it appears above the others section. Only the
        // others header shows its divider.
        mSectionMatchingCriteria = new ChallengeSection(mContext.getString(R.string.challenge_section_matching_my_criteria), new ArrayList<ServerChallenge>(), false);
        mSectionOthers = new ChallengeSection(mContext.getString(R.string.challenge_section_others), new ArrayList<ServerChallenge>(), true);

        addSection(mSectionMatchingCriteria);
        addSection(mSectionOthers);

        setList(challengeList);
    }

    /**
     * Each challenge goes to exactly one section by bMatchingMyCriteria and keeps its input order.
     * Nothing here notifies the adapter, so a refresh after display needs a notify call from the
     * caller.
     */
    public void setList(ArrayList<ServerChallenge> challengeList) {
        ArrayList<ServerChallenge> matchingMyCriteria = new ArrayList<ServerChallenge>();
        ArrayList<ServerChallenge> others = new ArrayList<ServerChallenge>();

        for (ServerChallenge challenge: challengeList) {
            if (challenge.bMatchingMyCriteria) {
                matchingMyCriteria.add(challenge);
            } else {
                others.add(challenge);
            }
        }
        mSectionMatchingCriteria.setList(matchingMyCriteria);
        mSectionOthers.setList(others);
    }

    private class ChallengeSection extends StatelessSection {

        String mTitle = "";
        ArrayList<ServerChallenge> mList = null;
        boolean mDivider = false;

        /**
         * One listener serves every row of the section: it takes the challenge from the tag that
         * onBindItemViewHolder sets on the button.
         */
        private View.OnClickListener mAcceptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerChallenge cd = (ServerChallenge) view.getTag();
                // A button with no tag is ignored.
                if (cd != null) {
                    // The toast text is formatted with the challenger's name and time control. It
                    // is shown before the command is sent, whatever the offer type.
                    showOneToast(Toast.makeText(mContext,
                            mContext.getString(R.string.challenge_accepted, cd.sChallengerPseudo, cd.sGetTimeControlAff()),
                            Toast.LENGTH_SHORT));

                    // The offer type picks the command, followed by the challenge number: 'A'
                    // sends resume, 'C' accept, 'S' play. For example, type 'C' with number 12
                    // sends "accept 12". Any other type sends nothing.
                    switch (cd.cOfferType) {
                        case 'A':
                            NetworkFactory.sendCommand("resume " + cd.iNum);
                            break;
                        case 'C':
                            NetworkFactory.sendCommand("accept " + cd.iNum);
                            break;
                        case 'S':
                            NetworkFactory.sendCommand("play " + cd.iNum);
                            break;
                    }
                }
            }
        };

        /**
         * Rows use single_challenge_row and the header uses the section-title layout. The list
         * passed in becomes the section's list by reference.
         */
        public ChallengeSection(String _sTitle, ArrayList<ServerChallenge> challengeList, boolean bDivider) {
            super(new SectionParameters.Builder(R.layout.single_challenge_row)
                    .headerResourceId(R.layout.directplay_play_challenge_section_title)
                    .build());

            mTitle = _sTitle;
            mList = challengeList;
            mDivider = bDivider;
        }

        @Override
        public int getContentItemsTotal() {
            return mList.size();
        }

        public void setList(ArrayList<ServerChallenge> challengeList) {
            mList = challengeList;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ChallengeSectionViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ChallengeSectionViewHolder headerHolder = (ChallengeSectionViewHolder) holder;
            // The title is used as a format string with the list size as its only argument. A
            // title holding %d therefore shows the current count, for example 5 when the section
            // holds five challenges.
            String header = String.format(mTitle, mList.size());
            headerHolder.mSectionTitle.setText(header);
            // Visibility is set in both branches because header holders can be reused.
            if (mDivider)
                headerHolder.mSectionDivider.setVisibility(View.VISIBLE);
            else
                headerHolder.mSectionDivider.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ChallengeItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ChallengeItemViewHolder itemHolder = (ChallengeItemViewHolder) holder;
            ServerChallenge challenge = mList.get(position);

            Resources r = mContext.getResources();
            String tag = "";
            // Density converts dp to pixels for the row height set below.
            float density = r.getDisplayMetrics().density;

            Typeface fa = Typeface.createFromAsset(mContext.getAssets(), "fa-solid-900.ttf");
            Typeface fn = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");

            int h = 0;

            // Chess960 ('f') and Battle ('p') games show a mode line, with an icon in fa and the
            // label in Roboto-Light, and get the taller row. Any other game type hides the mode
            // line.
            switch (challenge.cGameType) {
                case 'f':
                    tag = (char)Integer.parseInt("f074", 16) + " Chess960";
                    SpannableStringBuilder SS = new SpannableStringBuilder(tag);
                    SS.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    SS.setSpan (new CustomTypefaceSpan("", fn), 1, tag.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // Rounds 82dp to whole pixels. At density 2.75, 82 × 2.75 + 0.5 = 226, so the
                    // row is 226 px tall.
                    h = (int)(82.0f * density + 0.5f);
                    itemHolder.mMode.setVisibility(View.VISIBLE);
                    itemHolder.mMode.setText(SS);
                    itemHolder.mMode.setTextColor(Color.rgb(255, 165, 0));
                    break;
                case 'p':
                    tag = (char)Integer.parseInt("f12e", 16) + " Battle";
                    SS = new SpannableStringBuilder(tag);
                    SS.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    SS.setSpan (new CustomTypefaceSpan("", fn), 1, tag.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    h = (int)(82.0f * density + 0.5f);
                    itemHolder.mMode.setVisibility(View.VISIBLE);
                    itemHolder.mMode.setText(SS);
                    itemHolder.mMode.setTextColor(Color.rgb(40, 167, 69));
                    break;
                default:
                    // Without a mode line the row is 72dp. At density 2.0 that is 144 px: 72 × 2 +
                    // 0.5 = 144.5, truncated.
                    h = (int) (72.0f * density + 0.5f);
                    itemHolder.mMode.setVisibility(View.GONE);
                    // The text is cleared as well, because the holder may come from a row that
                    // showed a mode.
                    itemHolder.mMode.setText("");
                    break;
            }

            // Changes the row's existing layout params in place, giving the height chosen above.
            itemHolder.ChallengeItem.getLayoutParams().height = h;

            // A computer challenger gets "(C)" after the name.
            itemHolder.mPseudo.setText(challenge.sChallengerPseudo + (challenge.bChallengerComputer ? "(C)" : ""));
            itemHolder.mElo.setText("(" + challenge.sGetChallengerEloAff() + ")");
            // Minutes followed by an apostrophe, plus the increment only when it is positive. For
            // example, 5 and 3 give "5' + 3", and 5 and 0 give "5'".
            tag = challenge.iTimeControl + "'";
            if (challenge.iIncrement > 0)
                tag += " + " + challenge.iIncrement;
            itemHolder.mRateOfPlay.setText(tag);
            itemHolder.mBtnAccept.setOnClickListener(mAcceptClickListener);
            // The tag carries this row's challenge to the shared accept listener.
            itemHolder.mBtnAccept.setTag(challenge);

            itemHolder.mTag.setText(getTagTextFromType(challenge.cOfferType));

            // A challenge flagged as removed stays listed but cannot be accepted.
            setItemEnabled(itemHolder, !challenge.bRemoved);
        }
    }

    /**
     * Only personal offers ('C') get a label. Every other type yields an empty string, which also
     * clears the label on a reused holder.
     */
    private String getTagTextFromType(char cType) {
        String tag = "";
        switch (cType) {
            case 'C':
                tag = mContext.getString(R.string.challenge_type_personal);
                break;
        }
        return tag;
    }

    /**
     * Bit operations toggle only the strike-through flag and keep the other paint flags. When
     * disabled, the name, rating, label and time control are struck through, and the accept button
     * is half transparent and ignores clicks.
     */
    private void setItemEnabled(ChallengeItemViewHolder holder, boolean bEnabled) {
        if (bEnabled) {
            holder.mMode.setPaintFlags(holder.mMode.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mPseudo.setPaintFlags(holder.mPseudo.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mElo.setPaintFlags(holder.mElo.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mTag.setPaintFlags(holder.mTag.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mRateOfPlay.setPaintFlags(holder.mRateOfPlay.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mBtnAccept.setAlpha(1.0f);
            holder.mBtnAccept.setEnabled(true);
        } else {
            holder.mMode.setPaintFlags(holder.mMode.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            holder.mPseudo.setPaintFlags(holder.mPseudo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mElo.setPaintFlags(holder.mElo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mTag.setPaintFlags(holder.mTag.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mRateOfPlay.setPaintFlags(holder.mRateOfPlay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mBtnAccept.setAlpha(0.5f);
            holder.mBtnAccept.setEnabled(false);
        }
    }

    class ChallengeItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ChallengeItem;
        private TextView mMode;
        private TextView mPseudo;
        private TextView mElo;
        private TextView mTag;
        private TextView mRateOfPlay;
        private ImageButton mBtnAccept;

        public ChallengeItemViewHolder(View view) {
            super(view);
            ChallengeItem = (LinearLayout) view.findViewById(R.id.challenge_item);
            mMode = (TextView) view.findViewById(R.id.challenge_mode);
            mPseudo = (TextView) view.findViewById(R.id.challenge_pseudo);
            mElo = (TextView) view.findViewById(R.id.challenge_elo);
            mTag = (TextView) view.findViewById(R.id.challenge_tag);
            mRateOfPlay = (TextView) view.findViewById(R.id.challenge_rate_of_play);
            mBtnAccept = (ImageButton) view.findViewById(R.id.challenge_accept);
        }
    }

    /**
     * Cancels the previous toast first, so quick taps replace the message instead of queuing
     * toasts.
     */
    private void showOneToast(Toast toast) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = toast;
        mToast.show();
    }

    /**
     * Holds the header's title and divider views.
     */
    class ChallengeSectionViewHolder extends RecyclerView.ViewHolder {

        private final TextView mSectionTitle;
        private final View mSectionDivider;
        public ChallengeSectionViewHolder(View view) {
            super(view);
            mSectionTitle = (TextView) view.findViewById(R.id.section_title);
            mSectionDivider = (View) view.findViewById(R.id.divider);
        }
    }
}
