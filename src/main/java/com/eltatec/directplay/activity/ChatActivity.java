/*
 * Runs the direct chat screen: a scrolling message history, a spinner for choosing who to talk to,
 * and a text box whose send button appears only while it holds text. onCreate binds both adapters
 * to the lists held by DirectChatManager and restores the recipient kept there. It then registers
 * four local broadcast receivers that refresh the lists, the recipient or the availability panel
 * when the app reports changes, and onDestroy unregisters them. Sending turns the trimmed text
 * into a "kibitz" or "tell" command for NetworkFactory and records it in DirectChatManager's
 * history. updateViewStatus decides whether the chat or a "not available" panel is shown and sets
 * the flag that lets chat broadcasts through.
 */
package com.eltatec.directplay.activity;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.data.ChatLocutor;
import com.eltatec.data.ChatMessage;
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

public class ChatActivity extends ExtendedActivity {

	/**
	 * Each receiver field is null while its receiver is unregistered; onCreate registers only when
	 * the field is null, and onDestroy unregisters it and sets it back to null.
	 */
	private LocalUserInfoAppMessageReceiver        mUserInfoAppMsgReceiver = null;
	private LocalSubscriptionAppMessageReceiver    mSubscriptionAppMsgReceiver = null;
	private LocalSettingsAppMessageReceiver        mSettingsAppMsgReceiver = null;
    private LocalLocutorsAppMessageReceiver        mLocutorsAppMsgReceiver = null;
   
    /**
     * Kept so onDestroy can unregister the receivers through the same manager that registered
     * them.
     */
    LocalBroadcastManager localBroadcastManager = null;
    
    private EditText inputMessage;
    private ImageButton btnSend;
    private Spinner spLocutors;
    private ChatRecyclerviewAdapter chatAdapter = null;
    private ChatLocutorAdapter locutorsAdapter = null;
    private ArrayList<ChatMessage> messagesList = null;
    private RecyclerView recyclerView;
    /**
     * Recipient chosen in the spinner. It is null when nothing is selected or the "[EMPTY]" entry
     * is chosen, and sendMessage refuses to send in that case.
     */
    private ChatLocutor locutorSelected = null;
    /**
     * Set only by updateViewStatus; while false, the chat receiver drops locutor and message
     * updates.
     */
    private boolean bChatFunctionEnabled = false;

    /**
     * Text typed in the add-locutor dialog. It survives a cancel and is shown again when the
     * dialog reopens, and it is cleared after a successful add.
     */
    private String mAddLocutorText = "";
	private AlertDialog mAlertDialogCreate = null;

    
    private boolean bMessagesScrolledToBottom = true;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // The chat layout goes inside the base activity's frameLayout, so the findViewById calls
        // below can only find its views after this addView.
        View contentView = getLayoutInflater().inflate(R.layout.directplay_chat_activity, null, false);
        frameLayout.addView(contentView);
        
        mTabs.setVisibility(View.GONE);   
        
        spLocutors = findViewById(R.id.chat_to);
        inputMessage = findViewById(R.id.message);
        btnSend = findViewById(R.id.btn_send);
        recyclerView = findViewById(R.id.recycler_view);

        // Starts hidden; afterTextChanged shows it once the input holds at least one character.
        btnSend.setEnabled(false);
        btnSend.setVisibility(View.GONE);
        
        // Gets the chat messages list from Chat Manager
        messagesList = DirectChatManager.getMessagesList();
        
        // Create the mAdapter that will display the chat messages
        chatAdapter = new ChatRecyclerviewAdapter(this, messagesList, UserInfoManager.getPseudo());
        
        // Defines the vertical scroll laoyout
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(chatAdapter);

        // Scrolls to the last message once the first layout is done
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               scrollMessagesToEnd();
            }

        });
        
        // Gets the chat locutors list from Chat Manager
        ArrayList<ChatLocutor> locutorsList = DirectChatManager.getLocutorsList();

        locutorsAdapter = new ChatLocutorAdapter(this, R.layout.simple_spinner_item, locutorsList);
        locutorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLocutors.setAdapter(locutorsAdapter);
        // Restores the recipient remembered by DirectChatManager, falling back to the first entry;
        // the resulting spinner selection is then handled by the listener below.
        selectLocutor(DirectChatManager.getSelectedLocutor());
        

        spLocutors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                locutorSelected = locutorsAdapter.getItem(position);

                if (locutorSelected == null)
                {
                    return;
                }

                // "[ADD]" is a command entry, not a player. The spinner goes back to the first
                // entry so "[ADD]" does not stay selected, and the add dialog opens.
                if (locutorSelected.pseudo.equals("[ADD]"))
                {
                    spLocutors.setSelection(0);
                    displayAlertAddMember();
                }
                else if (locutorSelected.pseudo.equals("[EMPTY]"))
                {
                    // "[EMPTY]" is a placeholder, so the selection is cleared here and in the
                    // manager, which stores it as an empty string.
                    locutorSelected = null;
                    DirectChatManager.setSelectedLocutor("");
                }
                else
                {
                    DirectChatManager.setSelectedLocutor(locutorSelected.pseudo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                locutorSelected = null;
                DirectChatManager.setSelectedLocutor("");
            }
        });

        /*
         Message input listeners and send button click event
        */
        inputMessage.addTextChangedListener(mInputMessageTextChanged);
        
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean consumed = false;

		        // Only the IME send action is consumed; returning false for other actions leaves
		        // their default handling in place.
		        if (actionId == EditorInfo.IME_ACTION_SEND)
		        {
		        	sendMessage();
		        	consumed = true;
		        }

		        return consumed;
			}
        });
        
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendMessage();
            }
        });
        
        // Manages view layout change
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	private int mPreviousHeight = 0;
        	
            @Override
            public void onGlobalLayout() {
                int newHeight = recyclerView.getHeight();
                
                if ((mPreviousHeight != 0) && (mPreviousHeight != newHeight))
                {
                	scrollMessagesToEnd();
                }
                
                mPreviousHeight = newHeight;
            }
        });

        // Runs before the receivers are registered, so bChatFunctionEnabled is already set when
        // the first broadcast arrives.
        updateViewStatus();
        
        // Creates Application Message Receiver and register listener for chat locutors and messages
		if (mLocutorsAppMsgReceiver == null) {
			// Receives locutor-list, message-list and selected-locutor changes; see
			// LocalLocutorsAppMessageReceiver.
			IntentFilter filter = new IntentFilter("APPMSG_CHAT");  
			mLocutorsAppMsgReceiver = new LocalLocutorsAppMessageReceiver();
			localBroadcastManager.registerReceiver(mLocutorsAppMsgReceiver, filter);
		}
		
		// Creates Application Message Receiver and register listener for PSeudo/VIP status change
		if (mUserInfoAppMsgReceiver == null) {
			IntentFilter filter = new IntentFilter("APPMSG_PLAYERINFO");
			mUserInfoAppMsgReceiver = new LocalUserInfoAppMessageReceiver();
			localBroadcastManager.registerReceiver(mUserInfoAppMsgReceiver, filter);
		}
		
		// Creates Application Message Receiver and register listener for Subscription Update
		if (mSubscriptionAppMsgReceiver == null) {
			IntentFilter filter = new IntentFilter("APPMSG_SUBSCRIPTION");
			mSubscriptionAppMsgReceiver = new LocalSubscriptionAppMessageReceiver();
			localBroadcastManager.registerReceiver(mSubscriptionAppMsgReceiver, filter);
		}
		
		// Creates Application Message Receiver and register listener for Settings
		if (mSettingsAppMsgReceiver == null) {
			IntentFilter filter = new IntentFilter("APPMSG_SETTINGS");
			mSettingsAppMsgReceiver = new LocalSettingsAppMessageReceiver();
			localBroadcastManager.registerReceiver(mSettingsAppMsgReceiver, filter);
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each receiver is unregistered only if it was registered and is nulled afterwards, so a
		// second pass does nothing.
		if (mLocutorsAppMsgReceiver != null) {
			localBroadcastManager.unregisterReceiver(mLocutorsAppMsgReceiver);
			mLocutorsAppMsgReceiver = null;
		}

		if (mUserInfoAppMsgReceiver != null) {
			localBroadcastManager.unregisterReceiver(mUserInfoAppMsgReceiver);
			mUserInfoAppMsgReceiver = null;
		}

		if (mSubscriptionAppMsgReceiver != null) {
			localBroadcastManager.unregisterReceiver(mSubscriptionAppMsgReceiver);
			mSubscriptionAppMsgReceiver = null;
		}

		if (mSettingsAppMsgReceiver != null) {
			localBroadcastManager.unregisterReceiver(mSettingsAppMsgReceiver);
			mSettingsAppMsgReceiver = null;
		}
		
		// The watcher is removed before the views are dropped, so it can no longer call
		// setEnterMessageMode on this screen.
		inputMessage.removeTextChangedListener(mInputMessageTextChanged);
		chatAdapter = null;
		localBroadcastManager = null;
		recyclerView = null;
	}

	/**
	 * onResume 
	 */
	@Override 
	public void onResume() {
		super.onResume();
		
		// Sets the current page value in Chat/Kibitz
		DirectChatManager.setIsOnChatPage(true);
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		
		// Removes the current page value in Chat/Kibitz
		DirectChatManager.setIsOnChatPage(false);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Home button closes the chat screen
        switch (item.getItemId()) 
        {
            // The action bar home button only closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * @param enterMessageMode true to enter into send mode, false otherwise
	 */
	private void setEnterMessageMode(boolean enterMessageMode) 
	{
		// Without text the recipient spinner is usable and the send button is hidden. With text
		// the spinner is hidden and disabled, so the recipient cannot change while a message is
		// being typed.
		if (enterMessageMode == false)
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

	/**
	 * Sending new message
	 * */
    private void sendMessage() 
    {
        // Trimmed first, so a whitespace-only entry such as "   " becomes "" and gets the
        // empty-message toast.
        final String message = inputMessage.getText().toString().trim();
      
        if (message.equals(""))
        {
        	ToastManager.showErrorToast(getString(R.string.CHAT_ERROR_MESSAGE_EMPTY), 1);
        	return;
        }
        
        // Destination locutor is mandatory
        if (!message.equals("") && (locutorSelected != null) && !locutorSelected.pseudo.equals("[EMPTY]") && !locutorSelected.pseudo.equals("[ADD]"))
        {
        	// Removes the text from edit box 
            inputMessage.setText("");
    		
    		// Hides the software keyboard
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    // Hides the keyboard, which changes the list height; the height listener in onCreate
    	    // then scrolls to the end.
    	    imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
	        
	        // Sends the message command
	        if (locutorSelected.pseudo.indexOf("#") >= 0)
	        {
		        NetworkFactory.sendCommand("kibitz " + message);
		        
		        // Adds the message into History list
		        DirectChatManager.addMessage(new ChatMessage(message, ChatMessage.TYPE_SENT, ChatMessage.LOCUTOR_TYPE_KIBITZ, 
		        								locutorSelected.pseudo));
	        }
	        else
	        {
		        NetworkFactory.sendCommand("tell " + locutorSelected + " " + message);
                        
		        // Adds the message into History list
		        DirectChatManager.addMessage(new ChatMessage(message, ChatMessage.TYPE_SENT, ChatMessage.LOCUTOR_TYPE_NORMAL, 
		        								locutorSelected.pseudo));
	        }
        }
        else
        {
        	// No usable recipient: the typed text is kept, and the spinner is shown again so one
        	// can be picked.
        	ToastManager.showErrorToast(getString(R.string.CHAT_ERROR_SELECT_PLAYER), 1);
        	setEnterMessageMode(false);
        }
    }

    /**
     * Only afterTextChanged acts: it chooses between spinner mode and send mode from whether the
     * box is empty.
     */
    private TextWatcher mInputMessageTextChanged = new TextWatcher() 
    {
        public void beforeTextChanged (CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged (CharSequence s, int start, int before, int count)
        {
        }

        public void afterTextChanged (Editable s)
        {	
	        if ((s == null) || (s.length() == 0))
	        {
	        	setEnterMessageMode(false);
	        }
	        else
	        {
	        	setEnterMessageMode(true);
	        }
        }
    };
    
    /**
     * Updates recycler view to be scrolled to the bottom
     */
    private void scrollMessagesToEnd() 
    {
    	// Needs at least two items, so an empty or single-message list is never scrolled. With 10
    	// messages the target is position 9.
    	if (chatAdapter != null && chatAdapter.getItemCount() > 1) 
        {
    		recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, chatAdapter.getItemCount() - 1);
    	}
    }
    
    /**
     * Selects the given locutor in the spinner, or the first entry when not found
     * @param locutorSelected
     */
    private void selectLocutor(String locutorSelected)
    {
    	// Called from broadcasts, so it returns quietly if the spinner does not exist.
    	if (spLocutors == null)
    	{
    		return;
    	}
    	
    	boolean bSet = false;
    	
    	// Linear scan matching names through Globals.isSameUsername; the first match wins and ends
    	// the loop.
    	for(int i = 0; i < spLocutors.getCount(); i++)
    	{
    		ChatLocutor chatLocutor = (ChatLocutor)spLocutors.getItemAtPosition(i); 
    		
    		if ((chatLocutor != null) && Globals.isSameUsername(chatLocutor.pseudo, locutorSelected))
    		{
    			spLocutors.setSelection(i);
    			bSet = true;
    			break;
    		}
    	}
    	
    	// The locutorSelected was not in list, we select the first
    	if ((bSet == false) && (spLocutors.getCount() > 0))
    	{
    		spLocutors.setSelection(0);
    	}
    }
    
    /**
	 * Update the current view and data based on current Settings
	 */
	private void updateViewStatus()
	{
		// Chat is shown only when it is enabled, the player is not a guest and the membership is
		// active; any failed condition shows the "not available" panel.
		boolean bEnableFunction = DirectChatManager.isChatEnabled();
		boolean bMustSubscribe = UserInfoManager.isMembershipActive() == false;
		boolean bIsGuest = UserInfoManager.isPlayerGuest();
		
		ViewGroup notAvailableContainer = findViewById(R.id.container_notavailable);
		ViewGroup chatContainer = findViewById(R.id.container_chat);
		
		// If either container is missing, it returns without touching bChatFunctionEnabled.
		if((notAvailableContainer == null) || (chatContainer == null))
		{
			// Layout not available
			return;
		}
		
		if (bEnableFunction && !bIsGuest && !bMustSubscribe)
		{
			// Chat enabled and current player is an active member
			notAvailableContainer.setVisibility(View.GONE);
			chatContainer.setVisibility(View.VISIBLE);
			bChatFunctionEnabled = true;
		}
		else
		{
			// Chat not enabled, or current player is guest or without active membership

			notAvailableContainer.setVisibility(View.VISIBLE);
			chatContainer.setVisibility(View.GONE);
			bChatFunctionEnabled = false;

			// The "not available" title is reset on each call; the member branch below may hide
			// it.
			TextView textTitle = findViewById(R.id.notavailable_title);
			textTitle.setText(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS);

			TextView textHelp = findViewById(R.id.notavailable_text);

			Button btnCreateAccount = findViewById(R.id.create_account_btn);

			// Gets the current player and checks if it is guest or standard
			
			if (bIsGuest)
			{
				// The current player is Guest
				textHelp.setText(R.string.INVITATION_CREATE);
				btnCreateAccount.setText(R.string.ACCOUNT_CREATE_FREE);
				btnCreateAccount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Globals.startActivity(CreateAccountActivity.class);
					}
				});
			}
			else if (bMustSubscribe)
			{
				// The current not VIP
				textHelp.setText(R.string.INVITATION_SUBSCRIBE);
				btnCreateAccount.setText(R.string.RENEW_TITLE);
				btnCreateAccount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Globals.startActivity(PurchaseActivity.class);
					}
				});
			}
			else
			{
				// The current player is a member but chat is disabled, removes the button and the title
				textTitle.setVisibility(View.GONE);

				textHelp.setText(R.string.CHAT_YOU_DISABLED);
				btnCreateAccount.setVisibility(View.GONE);
			}
		}
	}
	
    
    /******************************************************************************/
	/*                           LOCAL RECEIVERS LISTENERS                        */
	/******************************************************************************/
    
    /**
     * Application Message Receiver for chat locutors and messages
     */
    public class LocalLocutorsAppMessageReceiver extends BroadcastReceiver {

    	@Override
		public void onReceive(Context context, Intent intent) {
    	
    		// Public chat not available
    		if (!bChatFunctionEnabled)
    		{
    			return;
    		}
    		
			// Every broadcast on this filter is expected to carry an AppMessage under "msg", with
			// its id selecting the case.
			AppMessage appMessage = intent.getParcelableExtra("msg");
       	 	String messageid = appMessage.id;
        
            switch (messageid) 
            {
            	case "LOCUTORS_UPDATED":
            	
            		// Updates the local locutors adapter
    		        if (locutorsAdapter != null)
            		{
    		        	// The adapter gets the manager's current list. The recipient is then
    		        	// selected again by name, since its position in the new list may differ.
    		        	locutorsAdapter.setList(DirectChatManager.getLocutorsList());
    		        	locutorsAdapter.notifyDataSetChanged();
    		        	selectLocutor(DirectChatManager.getSelectedLocutor());
            		}
            	break;
            	
            	case "MESSAGES_UPDATED":
                                
                	// Updates the local text adapter and refresh
    		        // Gets the chat messages list from Chat Manager
    		        messagesList = DirectChatManager.getMessagesList();
    		        
                	if (chatAdapter != null)
            		{
                        chatAdapter.setList(messagesList);
                        chatAdapter.notifyDataSetChanged();
                        scrollMessagesToEnd();
            		}
            	break;
            	
            	case "LOCUTOR_SELECTED_CHANGED":
                	
            		if (spLocutors != null)
            		{
            			// Another part of the app changed the recipient; the spinner follows it by
            			// name.
            			selectLocutor(DirectChatManager.getSelectedLocutor());
            		}
    			break;
    		}
    	}
    }

    /**
     * Application Message Receiver for My Player information 
     */
    public class LocalUserInfoAppMessageReceiver extends BroadcastReceiver {

    	@Override
		public void onReceive(Context context, Intent intent) {
    	
			AppMessage appMessage = intent.getParcelableExtra("msg");
     	 	String messageid = appMessage.id;
      
          switch (messageid) {
          	// Both ids fall through to the same refresh, because either one can change guest or
          	// membership state.
          	case "PSEUDO_UPDATED":
          	case "VIP_STATUS_UPDATED":
          		updateViewStatus();
          	break;
          }
    	}
    }
    
    /**
     * Application Message Receiver for Subscription
     */
    public class LocalSubscriptionAppMessageReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		AppMessage appMessage = intent.getParcelableExtra("msg");
       	 	String messageid = appMessage.id;

        	switch (messageid) {
	        	case "SUBSCRIPTION_UPDATED":
	        		
	        		updateViewStatus();
        		break;
        	}
    	}
    }

    /**
     * Application Message Receiver for Settings
     */
    public class LocalSettingsAppMessageReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		AppMessage appMessage = intent.getParcelableExtra("msg");
       	 	String messageid = appMessage.id;

        	switch (messageid) {
        	
	        	case "SETTINGS_VARIABLE_CHANGED":
	        		
	        		// The changed setting's name is read from the message's hmap under "variable";
	        		// only "chat_enabled" triggers a refresh.
	        		String variableName = appMessage.hmap.getString("variable");
	        		
	        		switch (variableName)
	        		{
		        		case "chat_enabled":
		        			// Chat setting changed, refreshes the view
		                	updateViewStatus();
		        		break;
	        		}
        		break;
        	}
    	}
    }
    
    /**
	 * Dialog used to add a new locutor
	 */
	public void displayAlertAddMember() {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_locutor_title);

        // Inflates the view from layouts
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.directplay_chat_add_locutor_dialog, null);

        // Autocomplete suggestions come from the members-only player list; the input still accepts
        // any name.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DirectPlayersListManager.getPlayersListMembersOnly());
        
        final AutoCompleteTextView input = view.findViewById(R.id.username);
        input.setAdapter(adapter);
        final ProgressBar progress = view.findViewById(R.id.wheel);
               
        // Puts back the text left from a previous, cancelled opening.
        input.setText(mAddLocutorText);

        // Show the soft keyboard for user response
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for the name field.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Sets the view
        builder.setView(view);
        // No listener yet: the positive button gets its own click listener after show(), which
        // replaces the default one that closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Creates and display the AlertDialog
        mAlertDialogCreate = builder.create();
        mAlertDialogCreate.show();

        // Getting the button reference
        final Button btnPositive = mAlertDialogCreate.getButton(AlertDialog.BUTTON_POSITIVE);

      	// Overrides the button click and event to avoid automatic dismiss
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) 
            {
            	// Gets the player entered
            	mAddLocutorText = input.getText().toString().trim();

            	// An empty name shows an inline error and leaves the dialog open.
            	if (mAddLocutorText.length() == 0) 
            	{
            		input.setError(getString(R.string.chat_addlocutor_empty));
	                return;
	            }

            	// Checks if the locutor is really online
            	if (!DirectPlayersListManager.isPlayerOnline(mAddLocutorText)) {
            		input.setError(getString(R.string.chat_addlocutor_notonline));
	                return;
	            }

	            // Shows the wheel
	            progress.setVisibility(View.VISIBLE);
	            // Disables OK button
	            btnPositive.setEnabled(false);

            	// Adds the locutor and selects it
	            DirectChatManager.addLocutor(mAddLocutorText);
	            DirectChatManager.setSelectedLocutor(mAddLocutorText);
	            // Cleared so the next opening of the dialog starts empty.
	            mAddLocutorText = "";

	            // Dismisses the dialog
            	mAlertDialogCreate.dismiss();
	            mAlertDialogCreate = null;
            }
        });
	}
}
