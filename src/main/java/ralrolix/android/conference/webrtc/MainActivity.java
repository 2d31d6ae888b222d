/*
 * Runs the lobby screen of the video-call app. It connects a WebSync client on a background thread
 * and binds this user's name and ID. It subscribes to a private channel named after the user ID
 * for call signalling, and to "/global" for the list of online peers. Peer joins and leaves arrive
 * on client callback threads, update the shared buddyList and post to m_handler, which rebuilds
 * the ListView on the UI thread. Tapping a peer starts local media, opens VideoActivity and
 * publishes an INVITE, while incoming INVITE, REJECT, INVITE_CANCELLED and USER_BUSY messages go
 * to the receive methods. When the activity comes back, onResume reads App's flags to report a
 * failed call or show feedback, then stops media and resets App state.
 */
package ralrolix.android.conference.webrtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;
import com.socialnetworkinginc.yobsnmobilevidconfv1.model.MyRestClientTask;
import com.socialnetworkinginc.yobsnmobilevidconfv1.model.MyUtils;
import com.socialnetworkinginc.yobsnmobilevidconfv1.model.TaskDoneInterface;
import com.socialnetworkinginc.yobsnmobilevidconfv1.view.DummyActivity;
import com.socialnetworkinginc.yobsnmobilevidconfv1.view.FeedbackActivity;

import fm.Guid;
import fm.Log;
import fm.Serializer;
import fm.SingleAction;
import fm.icelink.webrtc.DefaultProviders;
import fm.websync.BackoffArgs;
import fm.websync.BindArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.ConnectFailureArgs;
import fm.websync.ConnectSuccessArgs;
import fm.websync.PublishArgs;
import fm.websync.Record;
import fm.websync.RetryBackoffCallback;
import fm.websync.StreamFailureArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.subscribers.ClientSubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity implements TaskDoneInterface
{
    /**
     * Message codes posted to m_handler; each one only picks a log line, and every code ends in
     * the same full list rebuild.
     */
    private static final int PEERS_CLEARED = 2;
    private static final int PEER_ADD = 0;
    private static final int PEER_REMOVE = 1;

    private App app;
    
    private User thisUser;
    private User remoteUser;
    /**
     * Peers shown in the list, written from WebSync callback threads and read on the UI thread;
     * the copy-on-write list lets updateUserListView iterate while callbacks add or remove. Its
     * order matches userList, so a tapped row position indexes straight into it.
     */
    private CopyOnWriteArrayList<User> buddyList;
    
    private Client client;
    /**
     * Single worker thread for every publish, which keeps network calls off the UI thread and
     * sends signalling messages in the order they were queued.
     */
    private ExecutorService background = Executors.newSingleThreadExecutor();

	private TextView userNameLabel;
	private Button qualityButton;
    private ListView userListView;
    /**
     * Row texts for the adapter, rebuilt from buddyList on every update; being static it is shared
     * by all instances and is replaced in onCreate.
     */
    private static ArrayList<String> userList;

    /**
     * Call ID of the invite currently ringing; receiveInviteCancelled acts only on a cancel that
     * carries this ID.
     */
    private String incomingCallID;  
    private CallMessage incomingCallMessage;
    /**
     * Last INVITE this user sent; REJECT and USER_BUSY replies are matched against its call ID,
     * and onResume reuses it to publish INVITE_CANCELLED.
     */
    private CallMessage outgoingCallMessage;

    private MediaPlayer mPlayer;

	/**
	 * Set by asyncPrompt so that onResume can reopen the invite dialog with inviteMessage when the
	 * activity returns.
	 */
	public boolean isShowingInvite;
	private String inviteMessage;
	
    @Override
    protected void onResume() {
    	super.onResume();
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	// The name is read from App again on each resume, so the greeting and thisUser follow any
    	// change made while another screen was up.
    	thisUser.setUserName(app.userName);
    	char[] helloMessage = ("Hello, " + app.userName + "!").toCharArray();
    	userNameLabel.setText(helloMessage, 0, helloMessage.length);

    	updateUserListView();
    	
    	// app.leaving marks a return from a call attempt; outgoingCallFailed then chooses between
    	// a failure alert and the feedback screen.
    	if (app.leaving) {
			if (app.outgoingCallFailed) {
				app.outgoingCallFailed = false;
				if (app.failureReason == OutgoingCallFailureReason.REJECTED) {
					alert("Your video conference request was declined.");
				} else if (app.failureReason == OutgoingCallFailureReason.USER_BUSY) {
					alert("The other party is busy.");
				} else {
			        // For the remaining reasons the call is withdrawn: the same call ID is
			        // republished as INVITE_CANCELLED on the callee's channel, so a peer running
			        // this activity dismisses its prompt in receiveInviteCancelled.
			        outgoingCallMessage.setMessageType(CallMessageType.INVITE_CANCELLED);
			        background.execute(new Runnable() {
			            @Override public void run() {
			                try {
			                    String outgoingMessageJson = outgoingCallMessage.getJsonRepresentation();
			                    client.publish(new PublishArgs("/" + remoteUser.getUserID(), outgoingMessageJson));
			                } catch (Exception ex) {
			                	ex.printStackTrace();
			                }
			            };
			        });
					
					if (app.failureReason == OutgoingCallFailureReason.TIMEDOUT) {
						alert("The person that you called is not answering");
					}
				}
			} else {
				showFeedback();
			}

			// Cleared before teardown so a later resume does not report the same call again.
			app.leaving = false;

			// Local media was started before VideoActivity opened, so it is stopped here; any
			// error text from the stop callback is shown as an alert.
			try {
				stopLocalMedia(new SingleAction<String>() {
					public void invoke(String error) {
						if (error != null) {
							alert(error);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// The App state reset and the ringtone release run even when stopping media
				// throws.
				app.resetState();

				if (mPlayer != null) {
					mPlayer.reset();
					mPlayer.release();
					mPlayer = null;
				}
			}
		}
		
		if (app.annouceLeaving) {
			app.videoCallComplete = false;
		}
		
		if (isShowingInvite)
		{
			/* Show the pending invite dialog again. */
			asyncPrompt(inviteMessage, true);
		}
	}

    /**
     * Builds the lobby: views and listeners are set up first, then the WebSync connect, bind and
     * subscribe calls run on a new thread so these network calls do not block the UI thread.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeComponent();
        
		try {
			app = App.getInstance();
		} 
		catch (Exception ex) {		
			ex.printStackTrace();
		}
		
		/* Initialize user. */
						
        thisUser = new User(app.userName);
        userList = new ArrayList<String>();
        buddyList = new CopyOnWriteArrayList<User>();        
        
        userListView = (ListView)findViewById(R.id.userListView);
        userNameLabel = (TextView) findViewById(R.id.userNameLabel);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                		        		        		        				 
        		// The row position maps into buddyList because updateUserListView builds userList
        		// in the same order.
        		remoteUser = buddyList.get(position); 
        	    try {
					// Media must be running before the invite goes out. Only on success does the
					// activity block further invites, open VideoActivity with a fresh GUID as the
					// call ID and publish the INVITE.
					startLocalMedia(new SingleAction<String>() {
						public void invoke(String error) {
							if (error == null) {
								// Invites that arrive while this call is being set up get an
								// automatic USER_BUSY reply in receiveInvite.
								app.rejectIncomingCalls = true;
								String callID = Guid.newGuid().toString();							
								switchToVideoChat(callID, VideoActivityInstantiationReason.LOCAL_INVITE);															
								sendInviteMessage(remoteUser.getUserID(), callID);
							}
							else {
								alert(error);
							}
						}
					});					
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
        
        qualityButton = (Button) findViewById(R.id.qualityButton);
        qualityButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		// Example: index 2 (high) becomes 3, wraps to 0 and shows the low icon. The new
        		// index is stored in App, and startLocalMedia reads it for the next call.
        		int profileIndex = app.getProfileIndex();
        		
        		// Cycle through the three quality profiles.
        		profileIndex = profileIndex + 1;
				if ( profileIndex == 3) 
					profileIndex = 0;
				
				switch(profileIndex) {
				case 0:
					qualityButton.setBackgroundResource(R.drawable.low);
					break;
				case 1:
					qualityButton.setBackgroundResource(R.drawable.med);
					break;
				case 2:
					qualityButton.setBackgroundResource(R.drawable.high);
					break;
					default:
						qualityButton.setBackgroundResource(R.drawable.low);
						break;
				}
				
				app.setProfileIndex(profileIndex);
			}
		});
        
        new Thread() {
            @Override public void run() {              
                try {
                    // Both lists are emptied before connecting, so the peer list holds only
                    // results from this connection.
                    userList.clear(); 
                    buddyList.clear();
                     
                    client = new Client(App.websyncServerUrl);
                    app.setWebsyncClient(client);
                                      
                    client.connect(new ConnectArgs() {
                        {                       
                            setOnSuccess(new SingleAction<ConnectSuccessArgs>() {
                                @Override public void invoke(ConnectSuccessArgs e) {
                                    writeLine("-- Connected to WebSync.");
                                }
                            });                      
                            setOnFailure(new SingleAction<ConnectFailureArgs>() {
                                @Override public void invoke(ConnectFailureArgs e) {
                                    writeLine("-- Could not connect to WebSync. %s", e.getException().getMessage());
                                }
                            });
                            // Each reconnect attempt waits a fixed 2000 ms, with no growth between
                            // tries.
                            setRetryBackoff(new RetryBackoffCallback() {
                                @Override public int invoke(BackoffArgs e) {
                                    return 2000;
                                }
                            });
                            // After a stream failure the peers are no longer known, so the list is
                            // emptied and m_handler rebuilds the view on the UI thread.
                            setOnStreamFailure(new SingleAction<StreamFailureArgs>() {
                                @Override public void invoke(StreamFailureArgs e) {
                                	buddyList.clear();
                                	m_handler.sendEmptyMessage(PEERS_CLEARED);
                                }
                            });
                        }
                    });
                    
                    // Peers read these two bound records in getPeer; a client lacking either one
                    // yields null there and is left out of the list.
                    client.bind(new BindArgs("userName", Serializer.serializeString(thisUser.getUserName())));
                    client.bind(new BindArgs("userID", Serializer.serializeString(thisUser.getUserID())));
                    // The private channel "/" + userID receives signalling addressed to this user;
                    // senders build the same path in sendInviteMessage and, via the reply channel,
                    // in sendResponseMessage.
                    client.subscribe(new SubscribeArgs("/" + thisUser.getUserID()) {
                    	{                       
                            setOnSuccess(new SingleAction<SubscribeSuccessArgs>() {
                                @Override public void invoke(SubscribeSuccessArgs e) {
                                    writeLine("-- Connected to WebSync.");                                    
                                }
                            });                      
                            setOnFailure(new SingleAction<SubscribeFailureArgs>() {
                                @Override public void invoke(SubscribeFailureArgs e) {
                                    writeLine("-- Could not connect to WebSync. %s", e.getException().getMessage());
                                }
                            });
                            setOnReceive(new SingleAction<SubscribeReceiveArgs>() {
                                @Override public void invoke(SubscribeReceiveArgs e) {
                                	
                                	// The payload is parsed into a CallMessage and dispatched by
                                	// its type; types not listed here are dropped without effect.
                                	CallMessage callMessage = new CallMessage(e.getDataJson());
                                    String messageType = callMessage.getMessageType();
                                    if (messageType.equals(CallMessageType.INVITE)) {
                                        receiveInvite(callMessage);
                                    }
                                    else if (messageType.equals(CallMessageType.REJECT)) {
                                    	receiveReject(callMessage);                                                                        	
                                    }
                                    else if (messageType.equals(CallMessageType.INVITE_CANCELLED)) {
                                    	receiveInviteCancelled(callMessage); 
                                    }
                                    else if (messageType.equals(CallMessageType.USER_BUSY)) {
                                    	receiveUserBusy(callMessage); 
                                    }
                                }
                            });
                        }
                    });
                                                           
                    // The /global subscription supplies the peer list: the success callback loads
                    // everyone already subscribed, and the client subscribe and unsubscribe
                    // extensions keep it current afterwards.
                    SubscribeArgs args = new SubscribeArgs("/global") {
                        {                       
                            setOnSuccess(new SingleAction<SubscribeSuccessArgs>() {
                                @Override public void invoke(SubscribeSuccessArgs e) {
                                    HashMap<String, SubscribedClient[]> subscribedClients;
									try {	
										subscribedClients = SubscribeSuccessArgsExtensions.getSubscribedClients(e);
										SubscribedClient[] subscribedClientArray = subscribedClients.get("/global");
										// If the map has no "/global" entry, the array is null and
										// the exception is caught, so the list stays as it was.
										int len = subscribedClientArray.length;
	                                    for (int i = 0; i < len; i++) {                                        	
	                                        User peer = getPeer(subscribedClientArray[i]);
	                                        addToBuddyList(peer);
	                                    }
									} catch (Exception e1) {	
										e1.printStackTrace();
									}                           
									writeLine("-- Obtained user list.");
                                }
                            });

                            setOnFailure(new SingleAction<SubscribeFailureArgs>() {
                                @Override public void invoke(SubscribeFailureArgs e) {
                                    writeLine("--Failed to obtain the user list. %s", e.getException().getMessage());
                                }
                            });
                            
                            setOnReceive(new SingleAction<SubscribeReceiveArgs>() {
                                @Override
                                public void invoke(SubscribeReceiveArgs e) {
                                }
                            });
                        }
                    };
                                                                               
                    // The join and leave handlers are attached to args before client.subscribe, so
                    // they are in place from the first event.
                    SubscribeArgsExtensions.setOnClientSubscribe(args, new SingleAction<ClientSubscribeArgs>() {
                        @Override public void invoke(ClientSubscribeArgs e) {
                            if (e.getChannel().equals("/global")) {
                                SubscribedClient client = e.getSubscribedClient();
                                User peer = getPeer(client);
                                addToBuddyList(peer);                                                          
                            }
                        }
                    });
                                        
                    SubscribeArgsExtensions.setOnClientUnsubscribe(args, new SingleAction<ClientUnsubscribeArgs>() {
                        @Override public void invoke(ClientUnsubscribeArgs e) {
                            if (e.getChannel().equals("/global")) {
                                SubscribedClient client = e.getUnsubscribedClient();
                                User peer = getPeer(client);
                                removeFromBuddyList(peer);
                            }
                        }
                    });
                    
                    client.subscribe(args);
                }
                catch (Exception ex)
                {                	             
                	ex.printStackTrace();
                }
            }                
        }.start();
        // Device info is posted right after the thread starts, without waiting for WebSync; the
        // reply comes back in onTaskDone with requestCode 1.
        sendDeviceInfo();
        
        // Reset last, so a fresh start has no dialog flagged as pending.
        isShowingInvite = false;        
    }  
    
    /**
     * Sends key/value pairs: the action, the session ID, the Settings.Secure ANDROID_ID as uid,
     * the capitalised manufacturer, the model and an empty JSON array. Setting delegate to this
     * routes the result to onTaskDone, where requestCode 1 identifies this request.
     */
    public void sendDeviceInfo()
	{
		MyRestClientTask clientTask = new MyRestClientTask();

		String deviceId = Settings.Secure.getString(getContentResolver(),
		                          Settings.Secure.ANDROID_ID); 
		
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
				
		clientTask.requestCode = 1;		 
		clientTask.delegate = this;
		clientTask.execute("act", "videocall-debug-device-info", 
				"sid", app.getSessionId(), 
				"uid", deviceId, 
				"devicename", MyUtils.capitalize(manufacturer),				
				"modelnum", model,
				"otherdeviceinfo", "[]");
		
	}
            
    /**
     * Clears outgoingCallFailed before launching, so onResume sees only failures from this call.
     * The call ID and a reason constant (LOCAL_INVITE or REMOTE_INVITE) reach VideoActivity as
     * extras.
     */
    private void switchToVideoChat(String callID, String reason) {
    	app.outgoingCallFailed = false;

		app.senderName = thisUser.getUserName();
    	Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
    	Bundle b = new Bundle();    	
    	b.putString("callID", callID);    	
    	b.putString("reason", reason);
    	intent.putExtras(b);    	
    	startActivityForResult(intent, 101);  
    }
    
    /**
     * When no peer was chosen remoteUser is null, and recvName keeps its earlier value.
     */
    private void showFeedback()
    {
    	if (remoteUser != null)
    		app.recvName = remoteUser.getUserName();
    	Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
    	Bundle b = new Bundle();
    	intent.putExtras(b); 
    	startActivity(intent); 
    }
    
    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {                         
                
    }
    
    private final Activity activity = this;     
    /**
     * Formats the text on the caller's thread, then builds the dialog on the UI thread, so it can
     * be called from WebSync and media callbacks. The text goes through String.format, so a
     * literal percent sign in it must be escaped.
     */
    public void alert(String format, final Object ... args) {    	
    	final String text = String.format(format, args);
    	activity.runOnUiThread(new Runnable() {
            @Override public void run() {  
            	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    		    alert.setMessage(text);
    		    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        @Override
    		        public void onClick(DialogInterface dialog, int which) {
    		        	
    		        }
    		    });
    		    alert.show();
            }
        });
    	
    }
        
    /**
     * Disconnects before stopping the executor. After shutdown, publishes already queued still
     * run, but any later execute call is rejected.
     */
    @Override protected void onDestroy() {
        try {         
        	if (client != null)
        		client.disconnect();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        background.shutdown();
        super.onDestroy();
    }
        
    /**
     * Replies on the sender's reply channel with the invite's call ID, so the other side can match
     * the reply against its outgoingCallMessage.
     */
    void sendResponseMessage(final CallMessage incomingMessage, String messageType)
    {
        // Kept apart from outgoingCallMessage, which stays the own call's while it rings.
        final CallMessage responseMessage = new CallMessage(messageType, incomingMessage.getCallID(), thisUser.getUserID(), thisUser.getUserName());
        
        background.execute(new Runnable() {
            @Override public void run() {
                try {
                    client.publish(new PublishArgs("/" + incomingMessage.getReplyChannel(), responseMessage.getJsonRepresentation()));
                }
                catch (Exception ex)
                {                	
                	ex.printStackTrace();
                }
            };
        });
        
		runOnUiThread(new Runnable() {
            @Override public void run() {                
            }
        });
    }      
    
    /**
     * Must run before switchToVideoChat. It sets the Android context for the media providers,
     * creates LocalMedia with the current quality index and stores it in App, where stopLocalMedia
     * later finds it; the callback gets null on success or an error text.
     */
    private void startLocalMedia(SingleAction<String> callback) throws Exception{    	    	    	
		DefaultProviders.setAndroidContext(this);
		LocalMedia media = new LocalMedia();
		media.setProfileIndex(app.getProfileIndex());
		app.setLocalMedia(media);
		
	    media.start(callback);
	}
    
	/**
	 * Expects media started by startLocalMedia; App's reference is cleared as soon as stop is
	 * requested, not when the callback runs.
	 */
	private void stopLocalMedia(SingleAction<String> callback) throws Exception
	{
		app.getLocalMedia().stop(callback);
	    app.setLocalMedia(null);
	}      
    
    void sendInviteMessage(final String selectedUser, final String callID)
    {
    	// Replaced before the publish is queued, so REJECT or USER_BUSY replies and a later
    	// INVITE_CANCELLED all refer to this newest call ID.
    	outgoingCallMessage = new CallMessage(CallMessageType.INVITE, callID, thisUser.getUserID(), thisUser.getUserName());
    	background.execute(new Runnable() {
            @Override public void run() {
                try {
                    String outgoingMessageJson = outgoingCallMessage.getJsonRepresentation();
                    client.publish(new PublishArgs("/" + selectedUser, outgoingMessageJson));
                }
                catch (Exception ex)
                {                	
                	ex.printStackTrace();
                } 
            };
        });
   	 
    	runOnUiThread(new Runnable() {
            @Override public void run() {                
            }
        });
    }
        
    /**
     * Reads the userName and userID records the peer bound. A missing record throws inside the try
     * and the method returns null, which addToBuddyList ignores.
     */
    private User getPeer(SubscribedClient e) {
    	User user = null;
    	HashMap<String, Record> peerBindings = e.getBoundRecords();
    	String userName;
		try {
			userName = Serializer.deserializeString(peerBindings.get("userName").getValueJson());
			String userID= Serializer.deserializeString(peerBindings.get("userID").getValueJson());
			user = new User(userName, userID);
		} catch (Exception ex) {			
			ex.printStackTrace();
		}
    	return user;
    }
        
    private void writeLine(String format, final Object ... args) {
        runOnUiThread(new Runnable() {
            @Override public void run() {               
            }
        });
    }
    
    /**
     * Records the text so onResume can show it again, and dismisses any dialog under the same tag
     * first so at most one invite prompt is open.
     */
    private void asyncPrompt(String text, boolean accept)
    {
    	isShowingInvite = true;
    	inviteMessage = text;
    	
    	Fragment prev = getFragmentManager().findFragmentByTag("inviteDialogue");
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }

        DialogFragment inviteDialogueFragment = AcceptRejectDialogFragment.newInstance(text);        
        inviteDialogueFragment.show(getFragmentManager(), "inviteDialogue");
    }
    
    /**
     * Called from the dialog: stops the ring, takes the caller's reply channel as remoteUser's ID,
     * and opens VideoActivity with the invite's call ID once media starts. rejectIncomingCalls
     * stays true from receiveInvite, so further invites get USER_BUSY.
     */
    public void doAcceptClickOnDialog()
    {
		stopMPlayer();
		remoteUser = new User(incomingCallMessage.getUserName(), incomingCallMessage.getReplyChannel());
		try {
			startLocalMedia(new SingleAction<String>() {
				public void invoke(String error) {
					if (error == null) {							
						switchToVideoChat(incomingCallMessage.getCallID(), VideoActivityInstantiationReason.REMOTE_INVITE);
					}
					else {
						alert(error);
					}
				}
			});					
		} catch (Exception e) {
			e.printStackTrace();
		}                               
    }
    
    /**
     * Lets new invites in again and tells the caller with a REJECT that carries the invite's call
     * ID.
     */
    public void doRejectClickOnDialog()
    {
    	stopMPlayer();
    	app.rejectIncomingCalls = false;
    	sendResponseMessage(incomingCallMessage, CallMessageType.REJECT);    	
    }
        
    /**
     * Built during construction on the main thread, so it handles messages there; callback threads
     * post to it in order to touch the ListView.
     */
    private Handler m_handler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case PEER_ADD:
				Log.info("user is added!");
				break;
			
			case PEER_REMOVE:
				Log.info("user is removed!");
				break;
				
			case PEERS_CLEARED:
				Log.info("user list cleared!");
				break;
			}
			updateUserListView();
		}
    };
        
    private void initializeComponent() {           
        setContentView(R.layout.main);        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Rebuilds userList from buddyList and installs a new adapter each time instead of notifying
     * the old one; it touches views, so callers off the UI thread go through m_handler.
     */
    private void updateUserListView(){
    	userList.clear();
    	for(User aUser : buddyList){    		
		    		String userName = aUser.getUserName();										
					userList.add(userName);	
    	}
    	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, userList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.WHITE); // Use white text.
				return view;
			}
		};

		userListView.setAdapter(adapter);
		userListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);     	
    }   

    /**
     * Only a reject for this user's latest invite counts. It is passed to whatever callback App
     * holds, and nothing happens when none is set.
     */
    private void receiveReject(CallMessage message)
    {
    	if (message.getCallID().equals(outgoingCallMessage.getCallID()))
    	{
			if (app.receivedReject != null){
				app.receivedReject.invoke();
			}
    	}

    }
    
    private void receiveUserBusy(final CallMessage message) {
		if (message.getCallID().equals(outgoingCallMessage.getCallID())) {
			if (app.receivedUserBusy != null) {
				app.receivedUserBusy.invoke();
			}
		}
	}

	/**
	 * Closes any open feedback screen, then either rings and prompts or, while a call is in
	 * progress or ringing, answers USER_BUSY. rejectIncomingCalls is set at once, so a second
	 * invite that arrives while the first rings is turned away.
	 */
	private void receiveInvite(CallMessage message) {
    	if(FeedbackActivity.oneActivity != null){
    		FeedbackActivity.oneActivity.finish();
    	}
		if (!app.rejectIncomingCalls) {
    		boolean acceptCall = true;
			app.rejectIncomingCalls = true;

    		incomingCallID = message.getCallID();   		
    		String alertMsg = "You have been invited by " + message.getUserName();
    		incomingCallMessage = message;
    		createMPlayer();            
    		if(mPlayer != null){
    			if(!mPlayer.isPlaying()){
    				mPlayer.start();
    			}
    		}
			String title = "Video Call";

			asyncPrompt(alertMsg, acceptCall);
			
			// inviteMessage was just set to alertMsg by asyncPrompt.
			showNotification(title, inviteMessage);
		} else {
			sendResponseMessage(message, CallMessageType.USER_BUSY);
		}
    }
    
    /**
     * Tapping the notification opens DummyActivity. The fixed notification ID 100, request code 0
     * and FLAG_UPDATE_CURRENT mean a new invite replaces the earlier notification rather than
     * adding another.
     */
    public void showNotification(String title, String message)
    {
    	Notification.Builder mBuilder =
    	        new Notification.Builder(this)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContentTitle(title)
    	        .setContentText(message);
    	
    	Intent intent = new Intent(getApplicationContext(), DummyActivity.class);
    	intent.setAction(Intent.ACTION_MAIN);

    	PendingIntent resultPendingIntent =
    	    PendingIntent.getActivity(
    	    getApplicationContext(),
    	    0,
    	    intent,
    	    PendingIntent.FLAG_UPDATE_CURRENT
    	);
    	mBuilder.setContentIntent(resultPendingIntent);    	
    	// Gets an instance of the NotificationManager service
    	NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Builds the notification and issues it.
    	mNotificationManager.notify(100, mBuilder.build());
    }
        
    /**
     * isShowingInvite is cleared for any cancel, but the rest runs only for the invite now
     * ringing: the ring stops, the prompt closes, App's cancel callback fires, media stops if it
     * had started, and App state is reset.
     */
    private void receiveInviteCancelled(CallMessage message)
    {
    	isShowingInvite = false;
    	if (message.getCallID().equals(incomingCallID))
    	{    		
    		stopMPlayer();
    		Fragment prev = getFragmentManager().findFragmentByTag("inviteDialogue");
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
            }
            
            if (app.receivedCancelDuringVideoInit != null)
				app.receivedCancelDuringVideoInit.invoke();	
            
			if (app.getLocalMedia() != null)
			{
				try {
					stopLocalMedia(new SingleAction<String>() {
						public void invoke(String error) {
							if (error != null) {
								alert(error);
							}																
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}			
			}
			
			app.resetState();
    	}
    }
    
    /**
     * Synchronized with removeFromBuddyList so the index lookup and the add happen together. It
     * skips this user's own ID and duplicate IDs, yet still notifies the handler for a duplicate.
     */
    private synchronized void addToBuddyList(User user) {
        // getPeer gives null for a client that has not bound its name and ID.
        if (user != null && user.getUserName() != null && !user.getUserID().equals(thisUser.getUserID())) {
            int index = getIndexInBuddyList(user);
            if (index < 0) {
                buddyList.add(user);
            }  
            m_handler.sendEmptyMessage(PEER_ADD);
        }
    }

    private synchronized void removeFromBuddyList(User user) {
        // A null or unknown user changes nothing but still triggers a rebuild.
        int index = (user == null) ? -1 : getIndexInBuddyList(user);
        if (index > -1) {
            buddyList.remove(index);
        }  
        m_handler.sendEmptyMessage(PEER_REMOVE);
    }

    /**
     * Linear search on user ID only, ignoring names; returns -1 when the user is absent.
     */
    private int getIndexInBuddyList(User user) {
        int size = buddyList.size();
        for (int index = 0; index < size; index++) {
            if (buddyList.get(index).getUserID().equals(user.getUserID())) {
                return index;
            }
        }
        return -1;
    }   

	/**
	 * The ringtone loops until stopMPlayer is called.
	 */
	private void createMPlayer() {
        mPlayer = MediaPlayer.create(this, R.raw.ringtone1);
        mPlayer.setLooping(true);
        return;
    }

    /**
     * Stops, resets and releases the player, then drops the reference so a second call does
     * nothing.
     */
    private void stopMPlayer()
    {
        try {
            if (mPlayer != null) {
                mPlayer.stop();
    	        mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }	

	@Override
	public void onTaskDone(boolean success, int requestCode, String response) 
	{
		
		// Only the device-info request (code 1) is handled. When the server reports result true,
		// its devid is kept in App; parse errors are ignored.
		if (success && requestCode == 1)
		{
			try {
				JSONObject jsonObj = new JSONObject(response);
				boolean result = jsonObj.getBoolean("result");				
				if (result)
				{
					int devid = jsonObj.getInt("devid");
					app.devid = devid;
				}
			}catch(Exception e)
			{
				
			}
		}
	}
	
}
