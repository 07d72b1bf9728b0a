/*
 * Shows incoming challenge and chat notifications as snackbars, one at a time, and removes each
 * after it has been on screen long enough. messageReceived moves every message onto the main
 * thread and passes it to a per-category handler. That handler builds a Notification or merges the
 * message into one already in the list. New entries enter mNotificationsDisplayed through
 * queueNotification, and processQueuedNotifications puts the oldest waiting entry on screen only
 * when none is showing. A repeating timer removes entries that have been shown for the delay and
 * then shows the next; it stops when the list empties.
 */
package com.eltatec.managers;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.AppNotificationMsg;
import com.eltatec.data.ChatMessage;
import com.eltatec.data.ServerChallenge;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.UITimer;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class NotificationsManager {

    /**
     * Holds both the shown entry (queued false) and waiting entries (queued true), in arrival
     * order. Because processQueuedNotifications shows one only when none is shown, at most one
     * entry here has queued false at a time.
     */
    private static ArrayList<Notification> mNotificationsDisplayed = new ArrayList<Notification>();
    /**
     * Non-null exactly while the expiry timer runs; isNotificationsDisplayedTimerStarted relies on
     * this.
     */
    private static UITimer mNotificationsDisplayedTimer = null;
    /**
     * Milliseconds an entry stays shown, compared against Date.getTime differences: an entry shown
     * at 10000 expires on the first tick at or after 15000.
     */
    private static int mNotificationsDisplayedDelay = 5000;

    /**
     * onDismiss is wired to the snackbar's dismissal callback and onButtonClick to its action view
     * in addSnackbar.
     */
    public interface SnackbarCallback {
        void onDismiss();
        void onButtonClick();
    }
    /**
     * Text, button label and duration used to build the snackbar, plus the live snackbar and
     * popup; both of those stay null while the entry waits and are reset to null when removed.
     */
    public static class SnackbarData {
        public String text;
        public String buttonText;
        public int length;
        public SnackbarCallback callback;
        public Snackbar snackbar = null;
        /**
         * Non-null only while a popup opened from the snackbar button is showing; the expiry timer
         * will not remove an entry while this is set.
         */
        public PopupMenu popupMenu = null;

        public SnackbarData(String text, String buttonText_, int length_, SnackbarCallback callback_) {
            this.text = text;
            buttonText = buttonText_;
            callback = callback_;
            length = length_;
        }
    }

    // Notif
    public static class Notification {
        public static final int DISPLAYTYPE_NONE = 0;
        public static final int DISPLAYTYPE_SNACKBAR = 1;
        public int category = AppNotificationMsg.CATEGORY_NONE;
        public String type = "";
        public AppHashMap data = null;
        public long displayTime = 0;
        /**
         * Set true by queueNotification and false once processQueuedNotifications shows the entry;
         * the expiry timer ignores entries still queued.
         */
        public boolean queued = false; // waiting to be displayed
        public int displayType = DISPLAYTYPE_NONE;
        public SnackbarData snackbarData = null;

        public Notification() {
        }
        /**
         * Shares the message's data map rather than copying it, so the "challenges" list stored in
         * it by messageReceived_Challenge is the same list the entry later reads and edits.
         */
        public Notification(AppNotificationMsg notifMsg) {
            category = notifMsg.category;
            type = notifMsg.type;
            data = notifMsg.data;
        }
    }


    /**
     * Can be called from any thread. The work is posted to the main looper queue in arrival order,
     * so the list and the views are only touched on the UI thread.
     */
    public static void messageReceived(AppNotificationMsg notifMsg) {
        // Every message is posted to the main looper, so list changes and view work run on the UI
        // thread and in the order the messages arrived.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Other categories add nothing but can still start the timer.
                switch (notifMsg.category) {
                    case AppNotificationMsg.CATEGORY_CHALLENGES:
                        messageReceived_Challenge(notifMsg);
                        break;
                    case AppNotificationMsg.CATEGORY_CHAT:
                        messageReceived_Chat(notifMsg);
                        break;
                }

                // Start timer if it wasn't already
                if (!mNotificationsDisplayed.isEmpty() && !isNotificationsDisplayedTimerStarted()) {
                    // Started only when the list ended up non-empty; removeNotification stops it
                    // again once the list becomes empty.
                    startNotificationsDisplayedTimer();
                }
            }
        });
    }
    /**
     * Challenge entries are grouped per challenger and offer type: one notification per group,
     * whose "challenges" list holds that challenger's separate game type and time control
     * combinations.
     */
    private static void messageReceived_Challenge(AppNotificationMsg notifMsg) {
        ServerChallenge newChallenge = (ServerChallenge) notifMsg.data.get("challenge");

        // init challenge array if first one
        ArrayList<ServerChallenge> challengeArray = (ArrayList<ServerChallenge>) notifMsg.data.get("challenges");
        // A fresh message starts its own list with its single challenge; this list is kept only if
        // the message becomes a new notification.
        if (challengeArray == null) {
            challengeArray = new ArrayList<ServerChallenge>();
            challengeArray.add(newChallenge);
            notifMsg.data.put("challenges", challengeArray);
        }

        // Types other than the two handled here change nothing.
        switch (notifMsg.type) {
            case "PERSONAL_CHALLENGE_REMOVED": {
                ServerChallenge removedChallenge = (ServerChallenge)notifMsg.data.get("challenge");

                // Find the challenger notif in list and remove specific challenge
                for (Notification notif : mNotificationsDisplayed) {
                    // Entries whose data has no "challenge", for example chat entries, are skipped
                    // by the null check below.
                    ServerChallenge currentChallenge = (ServerChallenge)notif.data.get("challenge");

                    // non null
                    if (removedChallenge != null && currentChallenge != null) {
                        // Same offer type and same username
                        if (removedChallenge.cOfferType == currentChallenge.cOfferType &&
                                Globals.isSameUsername(removedChallenge.sChallengerPseudo, currentChallenge.sChallengerPseudo)) {

                            ArrayList<ServerChallenge> challenges = (ArrayList<ServerChallenge>)notif.data.get("challenges");
                            // Every challenge with the same time control, increment and game type
                            // is removed. The i-- compensates for the shift after remove: with two
                            // matches at 0 and 1, removing index 0 moves the second to 0, and i
                            // goes back to -1, so the next pass checks it.
                            for (int i=0; i<challenges.size(); i++) {
                                ServerChallenge chl = challenges.get(i);
                                if (chl.iTimeControl == removedChallenge.iTimeControl &&
                                        chl.iIncrement == removedChallenge.iIncrement &&
                                        chl.cGameType == removedChallenge.cGameType) {
                                    challenges.remove(i);
                                    i--;
                                }
                            }

                            // An emptied entry is taken off the screen, which lets the next
                            // waiting one show; otherwise the text is rebuilt from the remaining
                            // challenges.
                            if (challenges.size() == 0) {
                                // No more challenge, remove notif
                                removeNotification(notif);
                            } else {
                                // 1 or more challenges, change notif
                                addOrUpdateNotificationChallenge(notif, Boolean.TRUE);
                            }

                            // Only the first matching entry is handled, and returning right after
                            // any removal keeps the for-each loop from advancing over the changed
                            // list.
                            return;
                        }
                    }
                }
            } break;
            case "PERSONAL_CHALLENGE_RECEIVED": {
                boolean alreadyListed = false;
                // Used only when no existing entry matches the challenger; it carries the
                // one-challenge list made above.
                Notification newNotif = new Notification(notifMsg);

                // Find the challenger notif in list and add specific challenge
                for (Notification notif : mNotificationsDisplayed) {
                    ServerChallenge currentChallenge = (ServerChallenge)notif.data.get("challenge");

                    // non null
                    if (newChallenge != null && currentChallenge != null) {
                        // Same offer type and same username
                        if (newChallenge.cOfferType == currentChallenge.cOfferType &&
                                Globals.isSameUsername(newChallenge.sChallengerPseudo, currentChallenge.sChallengerPseudo)) {

                            // This is the matched entry's own list, so adding to it changes what
                            // that notification shows and what its accept button offers.
                            ArrayList<ServerChallenge> challenges = (ArrayList<ServerChallenge>)notif.data.get("challenges");

                            // look for duplicated entries in the stored list
                            HashMap<String, Integer> challengesMap = new HashMap<String, Integer>();

                            // key => gametype + tc + inc
                            for (ServerChallenge chl : challenges) {
                                // The key joins game type, time control and increment with spaces,
                                // so a challenge of type 'f' with 3 and 2 gives "f 3 2". Only the
                                // presence of a key matters; the stored 0 is never read.
                                String key = chl.cGameType+" "+chl.iTimeControl+" "+chl.iIncrement;
                                challengesMap.put(key, 0);
                            }
                            // A repeat of an already listed combination leaves the entry and its
                            // display time untouched.
                            if (challengesMap.get(newChallenge.cGameType+" "+newChallenge.iTimeControl+" "+newChallenge.iIncrement) != null) {
                                alreadyListed = true; // found, no need to update
                            }

                            // not found
                            if (!alreadyListed) {
                                // add to list
                                challenges.add(newChallenge);
                                // update notif
                                addOrUpdateNotificationChallenge(notif, Boolean.TRUE);
                            }

                            // A match ends the search whether or not anything was added, so a
                            // second entry is never created for the same challenger and offer
                            // type.
                            return;
                        }
                    }
                }

                // no notification from this challenger yet, add new notif
                addOrUpdateNotificationChallenge(newNotif, Boolean.FALSE);
            } break;
        }
    }
    /**
     * Chat messages are dropped while the chat page is open or chat is disabled, so they are never
     * queued.
     */
    private static void messageReceived_Chat(AppNotificationMsg notifMsg) {
        if (DirectChatManager.isOnChatPage()) {
            return;
        }
        if (!DirectChatManager.isChatEnabled()) {
            return;
        }
        switch (notifMsg.type) {
            case "MESSAGE_RECEIVED": {
                addNotificationChatMessageReceived(new Notification(notifMsg));
            } break;
        }
    }

    // Add/update displayed notification
    private static void addOrUpdateNotificationChallenge(final Notification notif, Boolean update)
    {
        // With update false, this builds the snackbar data for a new entry and queues it. With
        // update true, it only rewrites the text of a snackbar already on screen. In both cases
        // the display time is reset.
        Resources resources = Globals.getResources();
        switch (notif.type) {
            case "PERSONAL_CHALLENGE_RECEIVED": {
                ServerChallenge challenge = (ServerChallenge)notif.data.get("challenge");
                ArrayList<ServerChallenge> challengeArray = (ArrayList<ServerChallenge>)notif.data.get("challenges");

                // build text
                String sTimeControlsList = "";
                ArrayList<String> listChess = new ArrayList<String>();
                ArrayList<String> listChess960 = new ArrayList<String>();
                ArrayList<String> listBattle = new ArrayList<String>();
                // Time controls are grouped by game type: 'f' and 'p' have their own lines, and
                // every other type goes in the first, unlabelled line. For example, two entries of
                // another type and one 'f' entry give a line joining the two time controls with "
                // - ", then a line starting " - Chess960 : ".
                for (int i=0; i<challengeArray.size(); i++) {
                    ServerChallenge chl = challengeArray.get(i);
                    switch (chl.cGameType) {
                        default: {
                            listChess.add(chl.sGetTimeControlAff());
                        } break;
                        case 'f': {
                            listChess960.add(chl.sGetTimeControlAff());
                        } break;
                        case 'p': {
                            listBattle.add(chl.sGetTimeControlAff());
                        } break;
                    }
                }
                if (listChess.size() > 0) {
                    sTimeControlsList += "\n - "+TextUtils.join(" - ", listChess);
                }
                if (listChess960.size() > 0) {
                    sTimeControlsList += "\n - Chess960 : "+TextUtils.join(" - ", listChess960);
                }
                if (listBattle.size() > 0) {
                    sTimeControlsList += "\n - Battle : "+TextUtils.join(" - ", listBattle);
                }
                // The challenger shown is the one in the entry's "challenge" key, which is the
                // same for every challenge in the group since they are grouped by username.
                String sNotifText = resources.getString(R.string.CHALLENGE_RECEIVED,
                        challenge.sChallengerPseudo+"("+challenge.sGetChallengerEloAff()+")", sTimeControlsList);
                String sNotifButtonAccept = resources.getString(R.string.BUTTON_ACCEPT);

                // add to layout
                if (!update) {
                    // The snackbar stays until removed (LENGTH_INDEFINITE), so removal happens
                    // through the expiry timer, a challenge removal or an accept.
                    notif.displayType = Notification.DISPLAYTYPE_SNACKBAR;
                    notif.snackbarData = new SnackbarData(sNotifText, sNotifButtonAccept, Snackbar.LENGTH_INDEFINITE,
                            new SnackbarCallback() {
                                @Override
                                public void onDismiss() {
                                    // Also fires when removeNotification dismisses the snackbar
                                    // itself. By then the entry has already left the list and its
                                    // snackbar field is null, so this second call only re-runs the
                                    // queue check.
                                    removeNotification(notif);
                                }

                                @Override
                                public void onButtonClick() {
                                    final ServerChallenge chl = (ServerChallenge)notif.data.get("challenge");
                                    ArrayList<ServerChallenge> challengeArray = (ArrayList<ServerChallenge>)notif.data.get("challenges");

                                    // order
                                    Collections.sort(challengeArray, ServerChallenge.comparatorByGameTypeAndTc);

                                    // The sort just above reorders the shared list in place, so
                                    // the popup items below follow game type and time control
                                    // order. With a single challenge, the accept is sent directly
                                    // without a popup.
                                    if (challengeArray.size() == 1) {
                                        // 1 challenge only: the one shown
                                        NetworkFactory.sendCommand("accept "+challengeArray.get(0).iNum);
                                        // remove
                                        removeNotification(notif);
                                    } else {
                                        // No popup opens without a current activity or while the
                                        // snackbar is not on screen; the tap then does nothing.
                                        Activity activity = Globals.getCurrentActivity();
                                        if (activity != null && notif.snackbarData.snackbar != null) {
                                            // Popup challenges
                                            View snackbarView = notif.snackbarData.snackbar.getView();
                                            View v = activity.findViewById(android.R.id.content);
                                            notif.snackbarData.popupMenu = new PopupMenu(activity, snackbarView);
                                            Menu menu = notif.snackbarData.popupMenu.getMenu();
                                            // Item 0 is a disabled header with the challenger's
                                            // name, so challenge items start at id 1. Item id k
                                            // maps to index k - 1 of the sorted list.
                                            menu.add(Menu.FIRST, 0, 0,
                                                    chl.sChallengerPseudo+"("+chl.sGetChallengerEloAff()+")").setEnabled(false);
                                            int i = 1;
                                            for (ServerChallenge chlItem : challengeArray) {
                                                String sGametype = "";
                                                switch (chlItem.cGameType) {
                                                    case 'f': {
                                                        sGametype = "Chess960 - ";
                                                    } break;
                                                    case 'p': {
                                                        sGametype = "Battle - ";
                                                    } break;
                                                }
                                                menu.add(Menu.FIRST, i, i, sGametype+chlItem.sGetTimeControlAff());
                                                i++;
                                            }
                                            // A snapshot of the list as it was when the menu was
                                            // built, so item ids still map to the right challenges
                                            // if the live list is changed while the popup is open.
                                            final ArrayList<ServerChallenge> menuChallenges = new ArrayList<ServerChallenge>(challengeArray);
                                            notif.snackbarData.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    ArrayList<ServerChallenge> challengeArray = (ArrayList<ServerChallenge>)notif.data.get("challenges");
                                                    ServerChallenge matchChallenge = menuChallenges.get(item.getItemId() - 1);
                                                    // The live list is checked too, so a challenge
                                                    // removed after the popup opened is not accepted;
                                                    // the click then does nothing and the popup just
                                                    // closes.
                                                    if (matchChallenge != null && challengeArray.contains(matchChallenge)) {
                                                        NetworkFactory.sendCommand("accept "+matchChallenge.iNum);
                                                        // remove
                                                        removeNotification(notif);
                                                    }
                                                    return false;
                                                }
                                            });
                                            notif.snackbarData.popupMenu.show();
                                            // Clearing popupMenu on close makes the entry eligible
                                            // for timed removal again.
                                            notif.snackbarData.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                                @Override
                                                public void onDismiss(PopupMenu popupMenu) {
                                                    notif.snackbarData.popupMenu = null;
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                    queueNotification(notif);
                } else {
                    // update
                    if (notif.snackbarData.snackbar != null) {
                        // An entry still waiting in the queue has no snackbar, so only an entry on
                        // screen gets new text here.
                        updateSnackbarText(notif.snackbarData.snackbar, sNotifText);
                    }
                }

                // Resetting the display time on an update gives a shown entry a full delay again:
                // merging a new challenge at 14000 into one shown at 10000 moves its expiry from
                // 15000 to 19000.
                notif.displayTime = new Date().getTime();
            } break;
        }
    }
    /**
     * Each chat message gets its own entry; unlike challenges, chat entries are never merged.
     */
    private static void addNotificationChatMessageReceived(final Notification notif) {
        Resources resources = Globals.getResources();
        final ChatMessage chatMessage = (ChatMessage)notif.data.get("message");
        String sNotifText = resources.getString(R.string.MESSAGE_RECEIVED, chatMessage.from, chatMessage.message);
        String sNotifButton = resources.getString(R.string.GLOBAL_BUTTON_ACTIONS).toUpperCase();

        // add to layout
        notif.displayType = Notification.DISPLAYTYPE_SNACKBAR;
        notif.snackbarData = new SnackbarData(sNotifText, sNotifButton, Snackbar.LENGTH_INDEFINITE,
                new SnackbarCallback() {
                    @Override
                    public void onDismiss() {
                        removeNotification(notif);
                    }

                    @Override
                    public void onButtonClick() {
                        // The button does nothing once the snackbar is gone, since the popup is
                        // anchored to the snackbar's view.
                        if (notif.snackbarData.snackbar == null) {
                            return;
                        }
                        Activity activity = Globals.getCurrentActivity();
                        View v = activity.findViewById(android.R.id.content);
                        notif.snackbarData.popupMenu = new PopupMenu(activity, notif.snackbarData.snackbar.getView());
                        Menu menu = notif.snackbarData.popupMenu.getMenu();
                        MenuInflater inflater = notif.snackbarData.popupMenu.getMenuInflater();
                        inflater.inflate(R.menu.context_menu_notification_chat_message_received, menu);
                        // The first item of the inflated menu is used as a title showing the
                        // sender's name.
                        MenuItem menuTitle = menu.getItem(0);
                        menuTitle.setTitle(chatMessage.from);

                        // Access menu items
                        MenuItem menuAnswer = menu.findItem(R.id.menu_answer);
                        MenuItem menuAddFriend = menu.findItem(R.id.menu_addtofriendlist);
                        MenuItem menuAddBlacklist = menu.findItem(R.id.menu_addtoblacklist);

                        // Set menu
                        if (!UserInfoManager.isMembershipActive() || DirectServerListsManager.isInFriendsList(chatMessage.from)) {
                            // The friend and blacklist actions are hidden without an active
                            // membership, or when the sender is already in that list.
                            menuAddFriend.setVisible(false);
                        }
                        if (!UserInfoManager.isMembershipActive() || DirectServerListsManager.isInBlacklist(chatMessage.from)) {
                            menuAddBlacklist.setVisible(false);
                        }

                        // on menu click
                        notif.snackbarData.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_answer: {
                                        DirectChatManager.talkToPlayer(chatMessage.from);
                                    } break;
                                    case R.id.menu_addtofriendlist: {
                                        DirectServerListsManager.requestFriendAdd(chatMessage.from);
                                    } break;
                                    case R.id.menu_addtoblacklist: {
                                        DirectServerListsManager.requestBlacklistAdd(chatMessage.from);
                                    } break;
                                }
                                // Returning false leaves the item click unconsumed, so the menu's
                                // default handling still runs.
                                return false;
                            }
                        });

                        notif.snackbarData.popupMenu.show();
                        // Clearing the field on close lets the expiry timer remove this entry
                        // again.
                        notif.snackbarData.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                notif.snackbarData.popupMenu = null;
                            }
                        });
                    }
                });
        queueNotification(notif);
    }

    // Already displayed notification
    private static void removeNotification(final Notification notif, boolean execQueueProcess) {
        // Views are dismissed and their fields cleared before the list removal, so a repeated call
        // for the same entry skips the dismiss calls and its list removal is a no-op.
        if (notif.displayType == Notification.DISPLAYTYPE_SNACKBAR) {
            if (notif.snackbarData.snackbar != null) {
                notif.snackbarData.snackbar.dismiss();
                notif.snackbarData.snackbar = null;
            }
            if (notif.snackbarData.popupMenu != null) {
                notif.snackbarData.popupMenu.dismiss();
                notif.snackbarData.popupMenu = null;
            }
        }
        // Removal stops the timer when nothing is left; the next message starts it again in
        // messageReceived.
        mNotificationsDisplayed.remove(notif);
        if (mNotificationsDisplayed.isEmpty()) {
            stopNotificationsDisplayedTimer();
        }
        // The expiry timer passes false so that removing several entries in one tick shows only
        // one next entry, through its own single call afterwards.
        if (execQueueProcess) {
            processQueuedNotifications();
        }
    }
    private static void removeNotification(final Notification notif) {
        removeNotification(notif, true);
    }

    // Up in queue layout
    private static void queueNotification(final Notification notif) {
        // The entry always joins the end of the list as waiting; it shows at once only if nothing
        // else is on screen.
        notif.queued = true;
        mNotificationsDisplayed.add(notif);
        processQueuedNotifications();
    }

    // Display notification (always display 1 at top of queue)
    private static Snackbar addSnackbar(final SnackbarData snackbarData)
    {
        // When there is no current activity the result is null, yet the caller still marks the
        // entry as shown. It then holds the single display slot until the timer removes it after
        // the delay.
        Activity activity = Globals.getCurrentActivity();
        if (activity == null) {
            return null;
        }

        // Create the snackbar
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)activity.findViewById(R.id.activity_frame_coordinator);
        View baseView = activity.findViewById(android.R.id.content);
        // The snackbar attaches to the app's coordinator layout when the activity has one, and to
        // the content root otherwise.
        Snackbar snackbar = Snackbar.make((coordinatorLayout != null) ? coordinatorLayout : baseView, snackbarData.text, snackbarData.length);

        // Action
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Every dismissal, including one caused by removeNotification, is reported to the
                // entry's onDismiss.
                snackbarData.callback.onDismiss();
            }
        });
        // The empty action listener makes the action button appear with its text; the real click
        // handling is set on the action view just below.
        snackbar.setAction(snackbarData.buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_bg));
        TextView actionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
        actionView.setTextColor(ContextCompat.getColor(activity, R.color.snackbar_btn));
        // Replacing the action view's own listener means a tap runs onButtonClick without the
        // snackbar dismissing itself, as a normal action tap would.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbarData.callback.onButtonClick();
            }
        });

        // Full width(bypass the min width xml snackbar layout)
        snackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Show the Snackbar
        snackbar.show();
        return snackbar;
    }
    private static void updateSnackbarText(final Snackbar snackbar, String sText) {
        snackbar.setText(sText);
    }

    // -> SubscriptionManager
    private static void fireSubscriptionUpdated() {
        // Sends a SUBSCRIPTION_UPDATED app message to the "SUBSCRIPTION" target.
        AppMessage appMsg = new AppMessage("SUBSCRIPTION_UPDATED");
        AppFactory.sendAppMessage(appMsg, "SUBSCRIPTION");
    }

    // Process the queued layout
    private static void processQueuedNotifications() {
        // Already displaying a notif
        if (hasDisplayedNotifications()) {
            // Only one entry is on screen at a time; the rest wait until removeNotification or the
            // timer frees the slot.
            return;
        }

        // Display the oldest notification
        for (Notification notif : mNotificationsDisplayed) {
            // The first queued entry in list order is the oldest waiting one, because
            // queueNotification always appends.
            if (notif.queued) {
                notif.displayTime = new Date().getTime();
                notif.queued = false;
                if (notif.displayType == Notification.DISPLAYTYPE_SNACKBAR) {
                    // The display time is set before the snackbar is built, so the delay counts
                    // from this moment even if no snackbar could be made.
                    notif.snackbarData.snackbar = addSnackbar(notif.snackbarData);
                }

                // exit now (just one to display)
                break;
            }
        }
    }

    // Test if has already displayed notifications
    private static boolean hasDisplayedNotifications() {
        // True as soon as any entry is marked not queued, whether or not it actually has a
        // snackbar.
        for (Notification notif: mNotificationsDisplayed) {
            if (!notif.queued) {
                return true;
            }
        }
        return false;
    }

    // Removes notifications displayed for longer than the delay
    private static Runnable clockNotificationsDisplayedRunner = new Runnable() {
        // Runs on each UITimer tick. It removes shown entries whose display time is at least the
        // delay old, skips any with an open popup, then shows the next waiting entry once.
        public void run() {
            // Loop in all displayed notifications
            boolean hasRemoved = false;
            long now = new Date().getTime();
            for (int i=0; i<mNotificationsDisplayed.size(); i++) {
                Notification notif = mNotificationsDisplayed.get(i);

                // not queued (already displayed)
                if (!notif.queued) {
                    // displayed for X seconds
                    if ((now - notif.displayTime) >= mNotificationsDisplayedDelay) {
                        // An entry with an open popup is kept past its delay and is checked again
                        // on every tick until the popup closes.
                        boolean isDropdownOpened = (notif.displayType == Notification.DISPLAYTYPE_SNACKBAR &&
                                notif.snackbarData.popupMenu != null);
                        if (isDropdownOpened) {
                            // ...dropdown opened, don't remove
                            continue;
                        }
                        // Remove it
                        removeNotification(notif, false);
                        // The queue is processed once after the loop, not at each removal, because
                        // false was passed to removeNotification.
                        hasRemoved = true;
                        // Stepping back compensates for the removal shifting later entries down
                        // one index; the continue above removes nothing, so it does not step back.
                        i--;
                    }
                }
            }
            if (hasRemoved) {
                processQueuedNotifications();
            }
        }
    };
    private static void startNotificationsDisplayedTimer() {
        stopNotificationsDisplayedTimer();
        // A Handler with no looper argument binds to the calling thread's looper. The only caller
        // runs inside messageReceived's post to the main looper, so ticks run on the UI thread.
        final Handler timerHandler = new Handler();
        // Any previous timer was stopped just above, so only one UITimer drives this runner at a
        // time.
        mNotificationsDisplayedTimer = new UITimer(timerHandler, clockNotificationsDisplayedRunner, 1000);
        mNotificationsDisplayedTimer.start();
    }
    private static void stopNotificationsDisplayedTimer() {
        if (mNotificationsDisplayedTimer != null) {
            mNotificationsDisplayedTimer.stop();
            mNotificationsDisplayedTimer = null;
        }
    }
    private static boolean isNotificationsDisplayedTimerStarted() {
        return mNotificationsDisplayedTimer != null;
    }
}
