package com.eltatec.managers;

import android.widget.Toast;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ChatLocutor;
import com.eltatec.data.ChatMessage;
import com.eltatec.directplay.activity.ChatActivity;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manager for DirectChat module
 */
public class DirectChatManager {
	/**
	 * Every read and write of the lists, the selection and the chat-page flag goes through this
	 * lock, because timer tasks touch them from background threads.
	 */
	private static Object dataSync = new Object();

	private static ArrayList<ChatLocutor> mLocutors = new ArrayList<ChatLocutor>(); // list of locutor
	private static ArrayList<ChatMessage> mMessages = new ArrayList<ChatMessage>(); // list of messages
	/**
	 * An empty string means no locutor is selected; addLocutor and removeLocutor both test for it.
	 */
	private static String mSelectedLocutor = "";								// current selected locutor (pseudo)
	/**
	 * Cap on mMessages. Each add drops at most one entry, so the list never grows past this.
	 */
	private static int mKeepNbMessages = 50;									// messages limit in memory
	private static boolean isOnChatPage = false;								// is a chat activity currently active

	/**
	 * The locutor is added before being selected. addLocutor may auto-select it, and
	 * setSelectedLocutor then confirms it, so the activity opens on this player.
	 */
	public static void talkToPlayer(String pseudo){
		// Add player to current list of chat
		DirectChatManager.addLocutor(pseudo);
		// Show this player in chat window
		DirectChatManager.setSelectedLocutor(pseudo);

		Globals.startActivity(ChatActivity.class);
	}

	public static boolean isOnChatPage() {
		synchronized (dataSync) {
			return isOnChatPage;
		}
	}
	public static void setIsOnChatPage(boolean b) {
		synchronized (dataSync) {
			isOnChatPage = b;
		}
	}

	public static boolean isChatEnabled(){
		// When the preference was never saved, chat counts as enabled.
		return Globals.m_preferences.getBoolean("chat_enabled", true);
	}

	/**
	 * Add a messages to list
	 * @param message
	 */
	public static void addMessage(ChatMessage message){
		// With 50 messages held, the 51st add makes the size 51 and removes index 0, the oldest,
		// leaving 50.
		synchronized (dataSync) {
			mMessages.add(message);
			// keep only last  messages
			if (mMessages.size() > mKeepNbMessages)
				mMessages.remove(0);
		}

		// message of type 1 comes from another player
		if (message.type == ChatMessage.TYPE_RECEIVED)
			addLocutor(message.from);

		// Send refresh messages to chat activity
		AppFactory.sendAppMessage(new AppMessage("MESSAGES_UPDATED"), "CHAT");
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock. The ChatLocutor objects
	 * themselves are shared.
	 */
	public static ArrayList<ChatLocutor> getLocutorsList(){
		synchronized (dataSync) {
			return new ArrayList<ChatLocutor>(mLocutors);
		}
	}

	public static String getSelectedLocutor(){
		synchronized (dataSync) {
			return mSelectedLocutor;
		}
	}

	public static void setSelectedLocutor(String locutor){
		synchronized (dataSync) {
			mSelectedLocutor = locutor;
		}
		// Send refresh messages to chat activity
		AppFactory.sendAppMessage(new AppMessage("LOCUTOR_SELECTED_CHANGED"), "CHAT");
	}

	public static ArrayList<ChatMessage> getMessagesList(){
		synchronized (dataSync) {
			return new ArrayList<ChatMessage>(mMessages);
		}
	}

	/**
	 * Add a locutor to list
	 * @param pseudo of locutor
	 */
	public static void addLocutor(String pseudo){
		// The check and the add below are done under the same lock.
		synchronized (dataSync) {
			if (isLocutorInList(pseudo)) // avoid duplicate
				return;
			mLocutors.add(new ChatLocutor(pseudo));
		}
		// Send refresh messages to chat activity
		AppFactory.sendAppMessage(new AppMessage("LOCUTORS_UPDATED"), "CHAT");

		// If no current selected locutor, set it to this locutor
		synchronized (dataSync) {
			// setSelectedLocutor locks dataSync again. Java monitors are reentrant, so this nested
			// lock does not block.
			if (mSelectedLocutor.isEmpty())
				setSelectedLocutor(pseudo);
		}
	}

	private static boolean isLocutorInList(String pseudo){
		boolean bRet = false;
		synchronized (dataSync) {
			for (ChatLocutor c : mLocutors){
				if (Globals.isSameUsername(pseudo,c.pseudo)){
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * Remove a locutor from list
	 * @param pseudo of locutor
	 */
	public static void removeLocutor(String pseudo){
		boolean bUpdated = false;
		boolean bPreviousDeleted = false;

		synchronized (dataSync) {
			// The loop breaks right after the remove. Continuing to iterate after a structural
			// change would throw ConcurrentModificationException.
			for (ChatLocutor c : mLocutors) {
				if (Globals.isSameUsername(pseudo, c.pseudo)) {
					mLocutors.remove(c);
					// if deleting the current locutor, clear the selection
					if (Globals.isSameUsername(pseudo,mSelectedLocutor)) {
						mSelectedLocutor = "";
						bPreviousDeleted = true;
					}
					bUpdated = true;
					break;
				}
			}
		}
		// Notifications are sent outside the lock.
		if (bUpdated){
			// Send refresh messages to chat activity
			AppFactory.sendAppMessage(new AppMessage("LOCUTORS_UPDATED"), "CHAT");
			// The selection is already empty at this point. The call re-sets it only so that
			// LOCUTOR_SELECTED_CHANGED reaches the chat activity.
			if (bPreviousDeleted){
				// notify that no locutor is selected
				setSelectedLocutor("");
			}
		}
	}

	/**
	 * Remove a locutor from list after a delay if no message was sent to him
	 */
	public static void removeLocutorIfNotInteracted(final String sPseudo,int delay){
		// Each call creates its own Timer. The delay is in milliseconds, and the task runs on the
		// timer's thread, not the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				removeLocutorIfNotInteracted(sPseudo);
			}
		}, delay);
	}

	private static void removeLocutorIfNotInteracted(String pseudo){
		boolean bHasTaked = false;
		synchronized (dataSync) {
			// Only messages still among the last mKeepNbMessages are checked. Messages sent to the
			// player earlier have already been dropped.
			for (ChatMessage c : mMessages) {
				if (c.type != ChatMessage.TYPE_SENT) // only messages sent by us count as interaction
					continue;
				if (Globals.isSameUsername(pseudo, c.to)){
					bHasTaked = true;
					break;
				}
			}
		}
		if (!bHasTaked)
			removeLocutor(pseudo);
	}

	/**
	 * Messages received from server
	 * @param msg
	 */
	public static void messageReceived(EicsMessage msg){
		String sPseudo;
		// Switching on a String throws NullPointerException if msg.id is null. Cases that only
		// break are known ids that are deliberately ignored.
		switch (msg.id){
		case "CHAT_NOTPLAYING":
			break;
		case "CHAT_YOUAREMUZZLED":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_YOU_ARE_MUZZLED),Toast.LENGTH_LONG);
			break;
		case "CHAT_PARTNER_NOTFOUND":
			break;
		case "CHAT_NOSUCHUSERCONNECTED":
			sPseudo = msg.hmap.getString("pseudo");
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_NO_SUCH_USER_CONNECTED,sPseudo),Toast.LENGTH_LONG);
			break;
		case "CHAT_CANTTALKTOYOURSELF":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_CANT_TALK_TO_YOURSELF),Toast.LENGTH_LONG);
			break;
		case "CHAT_PLAYERSILENCEPLAY":
			break;
		case "CHAT_PLAYERSILENCETOTAL":
			sPseudo = msg.hmap.getString("pseudo");
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_PLAYER_SILENCE_TOTAL,sPseudo),Toast.LENGTH_LONG);
			break;
		case "CHAT_PLAYERSILENCEGUEST":
			sPseudo = msg.hmap.getString("pseudo");
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_PLAYER_SILENCE_GUEST,sPseudo),Toast.LENGTH_LONG);
			break;
		case "CHAT_YOUSILENCEPLAY":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_YOU_SILENCE_PLAY),Toast.LENGTH_LONG);
			break;
		case "CHAT_YOUSILENCETOTAL":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_YOU_SILENCE_TOTAL),Toast.LENGTH_LONG);
			break;
		case "CHAT_YOUSILENCEGUEST":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_YOU_SILENCE_GUEST),Toast.LENGTH_LONG);
			break;
		case "CHAT_UNPRINTABLEMESSAGE":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_UNPRINTABLE_CHARS),Toast.LENGTH_LONG);
			break;
		case "CHAT_PLAYERISCENSORINGYOU":
			sPseudo = msg.hmap.getString("pseudo");
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_PLAYER_IS_CENSORING_YOU,sPseudo),Toast.LENGTH_LONG);
			break;
		case "CHAT_YOUARECENSORINGPLAYER":
			sPseudo = msg.hmap.getString("pseudo");
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_YOU_ARE_CENSORING_PLAYER,sPseudo),Toast.LENGTH_LONG);
			break;
		case "CHAT_TOLDTODELAIED":
			ToastManager.showInfoToast(Globals.getResources().getString(R.string.CHAT_INFO_MESSAGE_DELIVERED_AFTER_GAME),Toast.LENGTH_LONG);
			break;
		case "CHAT_NOPREVIOUSTELL":
			break;
		case "CHAT_TELL_DTELLINSTEAD":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_RESERVED_TO_MEMBERS),Toast.LENGTH_LONG);
			break;
		case "CHAT_KIBITZ_DKIBITZINSTEAD":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_RESERVED_TO_MEMBERS),Toast.LENGTH_LONG);
			break;
		case "CHAT_KIBITZ_NOTOBSERVINGORPLAYING":
			ToastManager.showErrorToast(Globals.getResources().getString(R.string.CHAT_ERROR_NOT_OBSERVING_OR_PLAYING),Toast.LENGTH_LONG);
			break;
		case "CHAT_DTELLSENTENCES":
			break;
		case "CHAT_DKIBITZSENTENCES":
			break;
		// Both sentence-not-found ids fall through to the same error log.
		case "CHAT_DTELL_SENTENCENOTFOUND":
		case "CHAT_DKIBITZ_SENTENCENOTFOUND":
			NetworkFactory.sendLogError("dtell sentence not found: "+msg.hmap.getString("num")+"/"+msg.hmap.getString("lang"));
			break;

		}
	}

}
