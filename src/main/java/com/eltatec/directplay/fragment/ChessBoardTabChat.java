/*
 * Runs the chat tab of the direct-play chess board. It shows the message list from
 * DirectChatManager, a spinner for picking who to talk to, and an input box whose send button
 * takes the spinner's place while text is typed. onCreateView builds the views, restores the
 * recipient stored in DirectChatManager and registers four local broadcast receivers. Those
 * receivers refresh the messages, the recipients and the availability panel, and onDestroyView
 * unregisters them and drops the view references. Spinner choices are written back to
 * DirectChatManager, and sending builds a kibitz or tell command for NetworkFactory and records
 * the sent message through DirectChatManager.
 */
package com.eltatec.directplay.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ChatLocutor;
import com.eltatec.data.ChatMessage;
import com.eltatec.data.ServerPlayer;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.adapter.ChatLocutorAdapter;
import com.eltatec.directplay.adapter.ChatRecyclerviewAdapter;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.DirectChatManager;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.CreateAccountActivity;
import com.eltatec.shared.activity.PurchaseActivity;

import java.util.ArrayList;

public class ChessBoardTabChat extends Fragment
{
	// Adapter for chat messages List
	private ChatRecyclerviewAdapter chatAdapter = null;

	// Adapter for locutors Dialog
	private ChatLocutorAdapter locutorsAdapter = null;

	// Chat Message List
	private ArrayList<ChatMessage> messagesList = null;

	private EditText inputMessage;
	private Spinner spLocutors;
	private ImageButton btnSend;
	private ChatLocutor locutorSelected = null;

	private RecyclerView recyclerView;
	/**
	 * Set only by updateViewStatus; while false, LocalLocutorsAppMessageReceiver ignores every
	 * broadcast, so messages and recipients stop refreshing when the chat panel is hidden.
	 */
	private boolean bChatFunctionEnabled = false;
	/**
	 * Keeps the add-locutor dialog text between openings: it is saved on each OK press and cleared
	 * only after a successful add, so a rejected name reappears the next time the dialog opens.
	 */
	private String mAddLocutorText = "";
	private AlertDialog mAlertDialogCreate = null;

	/**
	 * A null receiver means not registered: onCreateView registers only when null and
	 * onDestroyView resets to null, so each created view registers each receiver once.
	 */
	private LocalUserInfoAppMessageReceiver mUserInfoAppMsgReceiver = null;
	private LocalSubscriptionAppMessageReceiver mSubscriptionAppMsgReceiver = null;
	private LocalSettingsAppMessageReceiver mSettingsAppMsgReceiver = null;
	private LocalLocutorsAppMessageReceiver mLocutorsAppMsgReceiver = null;
	/**
	 * Obtained in onCreate and released in onDestroy, so it outlives every view created in
	 * between.
	 */
	LocalBroadcastManager 		 localBroadcastManager = null;


	public ChessBoardTabChat()
	{

	}

	// --------------------------------------------------------------------------------------------------------------------------
	// newInstance constructor for creating fragment with arguments
	// --------------------------------------------------------------------------------------------------------------------------
	public static ChessBoardTabChat newInstance()
	{
		Bundle args = new Bundle();

		ChessBoardTabChat fragment = new ChessBoardTabChat();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With setRetainInstance(true) the instance survives configuration changes, so onCreate
		// (and this lookup) can run fewer times than onCreateView.
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		// Help don't destroy Fragment when it is in backstack
		setRetainInstance(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.directplay_chessboard_fragment_chat, container, false);

		spLocutors = (Spinner)fragmentView.findViewById(R.id.chat_to);
		inputMessage = (EditText)fragmentView.findViewById(R.id.message);
		btnSend = (ImageButton)fragmentView.findViewById(R.id.btn_send);
		recyclerView = (RecyclerView)fragmentView.findViewById(R.id.recycler_view);

		// The send button starts hidden and disabled; setEnterMessageMode shows it only while the
		// input box holds text.
		btnSend.setEnabled(false);
		btnSend.setVisibility(View.GONE);

		// Get Messages list
		messagesList = DirectChatManager.getMessagesList();

		// Init RecyclerViewAdapter
		chatAdapter = new ChatRecyclerviewAdapter((ChessBoardActivity)getActivity(), messagesList, UserInfoManager.getPseudo());
		// Items are laid out in a vertical list, the order DirectChatManager returns them in, with
		// the newest reached by scrollMessagesToEnd.
		LinearLayoutManager mLayoutManager = new LinearLayoutManager((ChessBoardActivity) getActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Set RecyclerView Adapter and Scroll to end
		recyclerView.setAdapter(chatAdapter);
		// scrollMessagesToEnd does nothing for zero or one message, so a fresh empty chat stays at
		// the top.
		scrollMessagesToEnd();

		// Add Scroll Listener
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		// Init Adapter for locutors Dialog
		locutorsAdapter = new ChatLocutorAdapter((ChessBoardActivity)getActivity(), R.layout.simple_spinner_item, DirectChatManager.getLocutorsList());
		locutorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Set Adapter
		spLocutors.setAdapter(locutorsAdapter);

		// Select Player
		String sLocutor = DirectChatManager.getSelectedLocutor();

		// Matches the stored recipient with Globals.isSameUsername rather than equals; if nothing
		// matches, the spinner stays on its default first position.
		for (int i=0; i<spLocutors.getCount(); i++)
		{
			ChatLocutor spItem = (ChatLocutor) spLocutors.getItemAtPosition(i);

			if (Globals.isSameUsername(spItem.pseudo, sLocutor))
			{
				spLocutors.setSelection(i);
				break;
			}
		}

		spLocutors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// getItem can yield null, which the next check treats as nothing to do.
				locutorSelected = locutorsAdapter.getItem(position);

				if (locutorSelected == null)
				{
					// Locutor is null, quit
					return;
				}

				// "[ADD]" is a sentinel entry, not a player: the spinner is put back on position 0
				// so it never rests on it, then the add dialog opens.
				if (locutorSelected.pseudo.equals("[ADD]"))
				{
					// Reselect first item
					spLocutors.setSelection(0);

					// Display popup
					displayAlertAddMember();
				}
				else if (locutorSelected.pseudo.equals("[EMPTY]"))
				{
					// "[EMPTY]" means no recipient, stored as an empty string; sendMessage refuses
					// to send while locutorSelected is null.
					locutorSelected = null;
					DirectChatManager.setSelectedLocutor("");
				}
				else
				{
					DirectChatManager.setSelectedLocutor(locutorSelected.pseudo);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				locutorSelected = null;
				DirectChatManager.setSelectedLocutor("");
			}
		});


		// Edit Text Input Message listener
		inputMessage.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// An empty box turns enter mode off (spinner back, send hidden); any character
				// turns it on, so the recipient cannot be changed while a message is being typed.
				if (editable == null || editable.length() == 0)
				{
					// Disable Enter Message mode
					setEnterMessageMode(false);
				}
				else
				{
					// Enable Enter Message mode
					setEnterMessageMode(true);
				}
			}
		});

		// Send message on the keyboard Send action
		inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// Only the keyboard's Send action is consumed; other actions return false and keep
				// their default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					sendMessage();
					handled = true;
				}

				return handled;
			}
		});

		// Button Send Message listener
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMessage();
			}
		});

		// Check / Update display status
		updateViewStatus(fragmentView);

		// Start outside Enter Message mode
		setEnterMessageMode(false);

		// Create and Register LocutorsAppMessageReceiver Receiver
		if (mLocutorsAppMsgReceiver == null)
		{
			// Each receiver listens on its own action string; the AppMessage id inside the intent
			// picks the work done.
			IntentFilter filter = new IntentFilter("APPMSG_CHAT");
			mLocutorsAppMsgReceiver = new LocalLocutorsAppMessageReceiver();

			// Bind it to localBroadcastManager
			localBroadcastManager.registerReceiver(mLocutorsAppMsgReceiver, filter);
		}

		// Create and Register UserInfoAppMessageReceiver Receiver
		if (mUserInfoAppMsgReceiver == null)
		{
			// Player-info broadcasts can change guest status, so the panel is re-evaluated on
			// them.
			IntentFilter filter = new IntentFilter("APPMSG_PLAYERINFO");
			mUserInfoAppMsgReceiver = new LocalUserInfoAppMessageReceiver();

			// Bind it to localBroadcastManager
			localBroadcastManager.registerReceiver(mUserInfoAppMsgReceiver, filter);
		}


		// Create and Register SubscriptionAppMessageReceiver Receiver
		if (mSubscriptionAppMsgReceiver == null)
		{
			// Subscription broadcasts can change membership, which decides whether chat is shown.
			IntentFilter filter = new IntentFilter("APPMSG_SUBSCRIPTION");
			mSubscriptionAppMsgReceiver = new LocalSubscriptionAppMessageReceiver();

			// Bind it to localBroadcastManager
			localBroadcastManager.registerReceiver(mSubscriptionAppMsgReceiver, filter);
		}


		// Create and Register SettingsAppMessageReceiver Receiver
		if (mSettingsAppMsgReceiver == null)
		{
			// Settings broadcasts are filtered further by variable name inside the receiver.
			IntentFilter filter = new IntentFilter("APPMSG_SETTINGS");
			mSettingsAppMsgReceiver = new LocalSettingsAppMessageReceiver();

			// Bind it to localBroadcastManager
			localBroadcastManager.registerReceiver(mSettingsAppMsgReceiver, filter);
		}

		return fragmentView;
	}


	/**
	 * The null check matters because setMenuVisibility can call this before onCreateView or after
	 * onDestroyView, when the views are null.
	 */
	private void setEnterMessageMode(boolean enterMode)
	{
		if (spLocutors != null && btnSend != null)
		{
			if (!enterMode)
			{
				spLocutors.setEnabled(true);
				spLocutors.setVisibility(View.VISIBLE);
				btnSend.setEnabled(false);
				btnSend.setVisibility(View.GONE);
			}
			else
			{
				spLocutors.setEnabled(false);
				spLocutors.setVisibility(View.GONE);
				btnSend.setEnabled(true);
				btnSend.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Unregister receivers and release views
	 */
	@Override
	public void onDestroyView()
	{
		// Receivers are unregistered before the view fields are cleared so no broadcast reaches a
		// handler whose views are already null.
		super.onDestroyView();

		// Unregister LocutorsAppMessageReceiver
		if (mLocutorsAppMsgReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mLocutorsAppMsgReceiver);
			mLocutorsAppMsgReceiver = null;
		}

		// Unregister UserInfoAppMessageReceiver
		if (mUserInfoAppMsgReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mUserInfoAppMsgReceiver);
			mUserInfoAppMsgReceiver = null;
		}

		// Unregister SubscriptionAppMessageReceiver
		if (mSubscriptionAppMsgReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mSubscriptionAppMsgReceiver);
			mSubscriptionAppMsgReceiver = null;
		}

		// Unregister SettingsAppMessageReceiver
		if (mSettingsAppMsgReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mSettingsAppMsgReceiver);
			mSettingsAppMsgReceiver = null;
		}

		spLocutors = null;
		inputMessage = null;
		btnSend = null;

		// Detaching the adapter lets the RecyclerView release it before both references are
		// dropped.
		recyclerView.setAdapter(null);
		recyclerView = null;
		chatAdapter = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	/**
	 * Called when Fragment is not visible anymore
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Called when Fragment is visible or not
	 */
	@Override
	public void setMenuVisibility(boolean isVisible)
	{
		super.setMenuVisibility(isVisible);

		// Menu visibility is used as the page-visible signal and is forwarded to DirectChatManager
		// as the on-chat-page flag.
		DirectChatManager.setIsOnChatPage(isVisible);

		// Check we need to disable Enter Message Mode
		if (!isVisible)
		{
			// Leaving the page resets the input area so the spinner is showing when the user
			// returns.
			setEnterMessageMode(false);
		}
	}


	/**
	 * Called when Fragment is shown
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}


	/**
	 * Called when Fragment is paused
	 */
	@Override
	public void onPause()
	{
		// Pausing always clears the on-chat-page flag, even if setMenuVisibility was not called
		// with false.
		super.onPause();

		// Chat is not selected anymore
		DirectChatManager.setIsOnChatPage(false);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Dropped only here, after onDestroyView has already unregistered every receiver through
		// it.
		localBroadcastManager = null;
	}


	/**
	 * Send a message
	 */
	private void sendMessage()
	{
		// Get Message from Edit box
		String message = inputMessage.getText().toString().trim();

		// Empty message ?
		if (message.equals(""))
		{
			// The text is trimmed first, so a message of only spaces is reported as empty.
			ToastManager.showErrorToast(getString(R.string.CHAT_ERROR_MESSAGE_EMPTY), Toast.LENGTH_LONG);
			return;
		}

		// Do we have to send the message ?
		if (message.equals(""))
		{
			return;
		}

		// Null and sentinel entries cannot receive messages; the text stays in the box, but enter
		// mode is turned off so the spinner reappears for choosing a recipient.
		if (locutorSelected == null || locutorSelected.pseudo.equals("[EMPTY]") || locutorSelected.pseudo.equals("[ADD]"))
		{
			// Select Player
			ToastManager.showErrorToast(getString(R.string.CHAT_ERROR_SELECT_PLAYER), Toast.LENGTH_LONG);
			setEnterMessageMode(false);
			return;
		}

		// Empty message edit box
		inputMessage.setText("");

		// Hide Virtual Keyboard
		InputMethodManager imm = (InputMethodManager)((ChessBoardActivity)getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token must be read from inputMessage while its view is still attached.
		imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);

		// A recipient containing "#" is a kibitz target: the command carries only the text, e.g. a
		// message "hi" becomes "kibitz hi", and the stored message is tagged LOCUTOR_TYPE_KIBITZ.
		if (locutorSelected.pseudo.indexOf("#") >= 0)
		{
			//  Send Kibitz command
			NetworkFactory.sendCommand("kibitz " + message);

			// Add my message to shown messages List
			DirectChatManager.addMessage(new ChatMessage(message, ChatMessage.TYPE_SENT, ChatMessage.LOCUTOR_TYPE_KIBITZ, locutorSelected.pseudo));
		}
		else
		{
			//  Send Tell command
			NetworkFactory.sendCommand("tell " + locutorSelected + " " + message);

			// Add my message to shown messages List
			DirectChatManager.addMessage(new ChatMessage(message, ChatMessage.TYPE_SENT, ChatMessage.LOCUTOR_TYPE_NORMAL, locutorSelected.pseudo));
		}
	}


	// --------------------------------------------------------------------------------------------------------------------------
	// Scroll Recycler View to end of list
	// --------------------------------------------------------------------------------------------------------------------------
	private void scrollMessagesToEnd()
	{
		// Requires more than one item, so with 0 or 1 messages no scroll is attempted and the last
		// index is never negative.
		if (chatAdapter != null && chatAdapter.getItemCount() > 1)
		{
			// Scrolls smoothly to the last index, e.g. position 4 for five messages.
			recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, chatAdapter.getItemCount() - 1);
		}
	}


	/**
	 * Moves the spinner to the player matching pseudo by Globals.isSameUsername; if none matches,
	 * it falls back to the first entry when the list is not empty.
	 */
	private void selectLocutor(String pseudo)
	{
		if (spLocutors == null)
		{
			return;
		}

		boolean bIsFound = false;

		for (int i=0; i<spLocutors.getCount(); i++)
		{
			ChatLocutor chatLocutor = (ChatLocutor) spLocutors.getItemAtPosition(i);

			if (chatLocutor != null && Globals.isSameUsername(chatLocutor.pseudo, pseudo))
			{
				spLocutors.setSelection(i);
				bIsFound = true;
				break;
			}
		}

		// The fallback makes a removed or unknown recipient reset to position 0 instead of keeping
		// a stale selection.
		if (!bIsFound)
		{
			if (spLocutors.getCount() > 0)
			{
				spLocutors.setSelection(0);
			}
		}
	}


	/**
	 * Update view
	 *
	 * @param fragmentView : View to update
	 */
	private void updateViewStatus(View fragmentView)
	{
		// Three conditions decide the panel: chat enabled in DirectChatManager, not a guest, and
		// an active membership.
		boolean bChatEnabled = DirectChatManager.isChatEnabled();

		boolean isGuest = UserInfoManager.isPlayerGuest();
		boolean isExpired = !UserInfoManager.isMembershipActive();

		ViewGroup containerNotAvailable	= (ViewGroup)fragmentView.findViewById(R.id.container_notavailable);
		ViewGroup containerChat = (ViewGroup)fragmentView.findViewById(R.id.container_chat);

		// If either container is missing, the method returns without changing
		// bChatFunctionEnabled.
		if (containerNotAvailable == null || containerChat == null)
		{
			return;
		}

		// All three must hold; for example a non-guest with an expired membership and chat enabled
		// still gets the not-available panel.
		if (bChatEnabled && !isGuest && !isExpired)
		{
			// Enable Chat
			containerNotAvailable.setVisibility(View.GONE);
			containerChat.setVisibility(View.VISIBLE);
			bChatFunctionEnabled = true;
		}
		else
		{
			// Disable Chat
			containerNotAvailable.setVisibility(View.VISIBLE);
			containerChat.setVisibility(View.GONE);
			bChatFunctionEnabled = false;

			// Default View TextViews
			TextView title = (TextView)fragmentView.findViewById(R.id.notavailable_title);
			title.setText(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS);

			TextView text = (TextView)fragmentView.findViewById(R.id.notavailable_text);
			Button actionbutton = (Button)fragmentView.findViewById(R.id.create_account_btn);

			// Guest is tested before expiry, so a guest always sees the create-account offer even
			// if also not a member.
			if (isGuest)
			{
				// Invite Guest to create an account
				text.setText(R.string.INVITATION_CREATE);
				actionbutton.setText(R.string.ACCOUNT_CREATE_FREE);
				actionbutton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Globals.startActivity(CreateAccountActivity.class);
					}
				});

			}
			else if (isExpired)
			{
				text.setText(R.string.INVITATION_SUBSCRIBE);
				actionbutton.setText(R.string.RENEW_TITLE);
				actionbutton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Globals.startActivity(PurchaseActivity.class);
					}
				});

			}
			else
			{
				// The remaining case is a member with chat switched off, so the premium title and
				// action button are hidden.
				title.setVisibility(View.GONE);
				text.setText(R.string.CHAT_YOU_DISABLED);
				actionbutton.setVisibility(View.GONE);
			}

			containerNotAvailable.setVisibility(View.VISIBLE);
			containerChat.setVisibility(View.GONE);
			bChatFunctionEnabled = false;
		}
	}


	public void displayAlertAddMember()
	{
		// Prepare AlertDialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		alertDialogBuilder.setTitle(R.string.add_locutor_title);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.directplay_chat_add_locutor_dialog, null);
		// The name field auto-completes from the list in
		// DirectPlayersListManager.getPlayersList().
		ArrayAdapter<ServerPlayer> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, DirectPlayersListManager.getPlayersList());

		final AutoCompleteTextView input = (AutoCompleteTextView)dialogView.findViewById(R.id.username);
		input.setAdapter(adapter);

		final ProgressBar progress = (ProgressBar)dialogView.findViewById(R.id.wheel);
		// Restores the text kept from a previous rejected attempt.
		input.setText(mAddLocutorText);

		// Auto-bring up virtual keyboard
		InputMethodManager keyboard = (InputMethodManager) ((ChessBoardActivity)getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up so the name can be typed at once.
		if (keyboard != null) keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// Fill alertDialog
		alertDialogBuilder.setView(dialogView);

		// Add OK button
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		// Add Cancel button
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		// Create and Display AlertDialog
		mAlertDialogCreate = alertDialogBuilder.create();
		// The dialog must be shown before getButton, which returns the button only after the
		// dialog is created and shown.
		mAlertDialogCreate.show();

		// Handle Close event
		final Button btnPositive = mAlertDialogCreate.getButton(AlertDialog.BUTTON_POSITIVE);
		// Replacing the positive button's click listener keeps the dialog open on validation
		// errors instead of dismissing it automatically.
		btnPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Save member name
				mAddLocutorText = input.getText().toString().trim();

				// An empty trimmed name is shown as an error on the field and the dialog stays
				// open.
				if (mAddLocutorText.length() == 0)
				{
					input.setError(getString(R.string.chat_addlocutor_empty));
					return;
				}

				// Only players reported online by DirectPlayersListManager can be added.
				if (!DirectPlayersListManager.isPlayerOnline(mAddLocutorText))
				{
					input.setError(getString(R.string.chat_addlocutor_notonline));
					return;
				}

				progress.setVisibility(View.VISIBLE);

				// Disabling OK keeps a second tap from adding the same locutor again before the
				// dialog closes.
				btnPositive.setEnabled(false);

				// Add Locutor
				DirectChatManager.addLocutor(mAddLocutorText);

				// Select new Locutor
				DirectChatManager.setSelectedLocutor(mAddLocutorText);

				// Cleared only on success so the next dialog opens blank.
				mAddLocutorText = "";
				mAlertDialogCreate.dismiss();
				mAlertDialogCreate = null;
			}
		});
	}


	/**
	 * APP Message Receiver for Chat Locutors Changed
	 */
	public class LocalLocutorsAppMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// While the chat panel is hidden, list updates are skipped; they are picked up from
			// DirectChatManager when a later broadcast arrives after the panel is enabled.
			if (!bChatFunctionEnabled)
			{
				return;
			}

			AppMessage msg = intent.getParcelableExtra("msg");

			// The AppMessage id selects the update; unknown ids fall through to default and are
			// ignored.
			switch (msg.id)
			{
				case "MESSAGES_UPDATED":
					// Fetches the list again and hands it to the adapter, so the view always shows
					// DirectChatManager's current list.
					messagesList = DirectChatManager.getMessagesList();
					if (chatAdapter != null)
					{
						chatAdapter.setList(messagesList);
						chatAdapter.notifyDataSetChanged();
						scrollMessagesToEnd();
					}
					break;

				case "LOCUTORS_UPDATED":
					if (locutorsAdapter != null)
					{
						// After the recipient list is replaced, the stored selection is applied
						// again, since positions may have shifted.
						locutorsAdapter.setList(DirectChatManager.getLocutorsList());
						locutorsAdapter.notifyDataSetChanged();

						// Force selection
						selectLocutor(DirectChatManager.getSelectedLocutor());
					}
					break;

				case "LOCUTOR_SELECTED_CHANGED":
					// Reselect if locutor has changed
					if (spLocutors != null)
					{
						// Keeps the spinner in step when the stored recipient is changed
						// elsewhere, such as by the add dialog.
						selectLocutor(DirectChatManager.getSelectedLocutor());
					}
					break;

				default:
					// Nothing to do
					break;
			}
		}
	}


	/**
	 * APP Message Receiver for User Info Changed
	 */
	public class LocalUserInfoAppMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppMessage msg = intent.getParcelableExtra("msg");

			switch (msg.id)
			{
				case "PSEUDO_UPDATED":
				case "VIP_STATUS_UPDATED":
					// getView() gives the current fragment view, which updateViewStatus searches
					// for the panel containers.
					updateViewStatus(getView());
					break;
			}
		}
	}


	/**
	 * APP Message Receiver for Subscription status changed
	 */
	public class LocalSubscriptionAppMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppMessage msg = intent.getParcelableExtra("msg");

			switch (msg.id)
			{
				case "SUBSCRIPTION_UPDATED":
					updateViewStatus(getView());
					break;
			}
		}
	}


	/**
	 * App Message Receiver for Settings Changes
	 */
	public class LocalSettingsAppMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppMessage msg = intent.getParcelableExtra("msg");

			switch (msg.id)
			{
				case "SETTINGS_VARIABLE_CHANGED":
					// Only a change to the chat_enabled setting re-evaluates the panel; other
					// variables are ignored.
					switch (msg.hmap.getString("variable"))
					{
						case "chat_enabled":
							updateViewStatus(getView());
							break;
					}
					break;
			}

		}
	}
}
