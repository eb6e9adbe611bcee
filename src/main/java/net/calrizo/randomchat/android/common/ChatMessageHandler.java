/*
 * Connects the chat TCP connection to the chat screen. As the connection's listener, it sends a
 * Connect packet when the channel becomes active. Each incoming packet is turned into a Message
 * and dispatched on its type, and a disconnected notice is posted when the channel closes. One
 * shared instance holds the first activity passed in, and the handlers cast it to ChatActivity.
 * Incoming packets update stored ids and partner info, the status label and the message list; text
 * or image messages may also open a dialog over a photo activity held by AppState.
 */
package net.calrizo.randomchat.android.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.tcp.Packet;
import net.calrizo.randomchat.android.tcp.TcpListener;
import net.calrizo.randomchat.android.tcp.message.Connect;
import net.calrizo.randomchat.android.tcp.message.Connected;
import net.calrizo.randomchat.android.tcp.message.Disconnected;
import net.calrizo.randomchat.android.tcp.message.Image;
import net.calrizo.randomchat.android.tcp.message.Message;
import net.calrizo.randomchat.android.tcp.message.Print;
import net.calrizo.randomchat.android.tcp.message.Status;
import net.calrizo.randomchat.android.tcp.message.Userinfo;
import net.calrizo.randomchat.android.ui.activity.ChatActivity;
import net.calrizo.randomchat.android.ui.dialog.MessageDialog;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.BitmapUtil;

import org.jboss.netty.channel.ChannelHandlerContext;

public class ChatMessageHandler implements TcpListener 
{
	/**
	 * Shared instance, created on the first getInstance call and dropped by clearInstance.
	 */
	private static ChatMessageHandler instance = null;
	/**
	 * Captured at construction; the handlers cast it to ChatActivity, so the first caller of
	 * getInstance decides which screen receives every packet.
	 */
	private Activity activity = null;
	private AppState appState;
	
	private ChatMessageHandler (Activity activity)
	{
		this.activity = activity;
		this.appState = AppState.getInstance();
	}
	
	/**
	 * Maps the chat activity's type code to a photo activity kept in AppState: 6 gives the view
	 * activity, 7 the edit activity, and any other code null, which makes onMessage skip the
	 * dialog.
	 */
	private Activity getActivityByType (int type) 
	{
		if (6 == type)
			return appState.getPhotoViewActivity();
		else if (7 == type)
			return appState.getPhotoEditActivity();
		else
			return null;
	}
	
	/**
	 * Returns the existing instance if there is one and ignores the argument; a different activity
	 * takes effect only after clearInstance.
	 */
	public static ChatMessageHandler getInstance (Activity activity)
	{
		if (null == instance) {
			instance = new ChatMessageHandler (activity);
		}
		
		return instance;
	}
	
	/**
	 * Looks up the label and Xconf on the calling thread, then posts the change to the UI thread;
	 * a status not listed below leaves the label and the searching state untouched.
	 */
	private void updateStatusText (int status)
	{
		final ChatActivity chatActivity = (ChatActivity) getActivity();
		final TextView statusView = (TextView) chatActivity.findViewById (AppResources.IdRes.txt_stat);
		final Xconf xconf = Xconf.getInstance (chatActivity);
		
		chatActivity.runOnUiThread (new Runnable() {
			@Override
			public void run() {
				if (Status.PREPARATION_FOR_TEXT == status) {
					statusView.setText (xconf.getLanguage ("lbl_preparing_for_text"));
					
					chatActivity.setSearching (false);
					chatActivity.refreshAdapter();

				} else if (Status.PREPARATION_FOR_IMAGE == status) {
					statusView.setText (xconf.getLanguage ("lbl_preparing_for_image"));
					
					chatActivity.setSearching (false);
					chatActivity.refreshAdapter();
					
				} else if (Status.PREPARATION_FOR_IMAGE_SENDING == status) {
					statusView.setText (xconf.getLanguage ("lbl_sending_image"));
					// Answers the sending status by telling the peer that this side is now
					// receiving.
					chatActivity.sendPacket (new Status (chatActivity, Status.PREPARATION_FOR_IMAGE_RECEIVING).toTCPPacket());
					
					chatActivity.setSearching (false);
					chatActivity.refreshAdapter();
					
				} else if (Status.PREPARATION_FOR_IMAGE_RECEIVING == status) {
					// Only the label changes here; the searching state and the list stay as they
					// are while the image arrives.
					statusView.setText (xconf.getLanguage ("lbl_receving_image"));
					
				} else if (Status.NOTHING == status 
						|| Status.PREPARATION_FOR_IMAGE_RECEIVED == status) {
					statusView.setText ("");
					
					chatActivity.setSearching (false);
					chatActivity.refreshAdapter();
				}
			}
		});
	}

	private void notifyDisconnected ()
	{
		((ChatActivity) activity).addMessage (new Message ("disconnected"));
	}

	/**
	 * The next getInstance call then builds a new handler bound to the activity it is given.
	 */
	public void clearInstance()
	{
		instance = null;
	}
	
	/**
	 * Accepts a bare file name. "photo.jpg" passes, while "a/b.jpg" (getName gives "b.jpg"),
	 * "a\b.jpg", "." and ".." fail. A null name returns true, so a missing name is not rejected
	 * here.
	 */
	private static boolean isPlainFileName (String name)
	{
		if (null == name)
			return true;
		
		return name.equals (new File (name).getName())
				&& name.indexOf ('/') < 0
				&& name.indexOf ('\\') < 0
				&& !".".equals (name)
				&& !"..".equals (name);
	}
	
	/**
	 * Resets the screen's per-connection state and clears the stored user and target ids, so stale
	 * ones are not reused. It then writes a Connect packet carrying the first-connect and
	 * force-connect flags. Both flags stay false if the held activity is not a ChatActivity.
	 */
	@Override
	public void onActive(ChannelHandlerContext connectedSocket) 
	{
		boolean isFirstConnect = false;
		boolean isForceConnect = false;
		
		if (getActivity() instanceof ChatActivity) {
			ChatActivity chatActivity = (ChatActivity) getActivity();
			chatActivity.clearMessages();
			chatActivity.setLastAdCheckTime (System.currentTimeMillis());
			chatActivity.setConnectCount (chatActivity.getConnectCount() + 1);
			chatActivity.setReportAlpha (true);
			chatActivity.updateConnectingState (false);

			isFirstConnect = chatActivity.isFirstConnect();
			isForceConnect = chatActivity.isForceConnect();
		}

		AppPrefs.setUserId (getActivity(), "");
		AppPrefs.setTargetId (getActivity(), "");
		
		Connect connect = new Connect (getActivity(), isFirstConnect, isForceConnect);
		connectedSocket.getChannel().write (connect.toTCPPacket());
	}

	/**
	 * The head bytes are decoded with the platform charset and parsed as a Message, with the body
	 * attached as its data. Handling then runs in three passes: a status reset for content types,
	 * a chain keyed on type, and a dialog step for text and image.
	 */
	@Override
	public void onMessage(ChannelHandlerContext connectedSocket, Object packet) 
	{
		Packet packetObject = (Packet) packet;
		final String json = new String (packetObject.getHead());
		final Message message = new Gson().fromJson (json, Message.class);
		message.setData (packetObject.getBody());
		
		String type = message.getType();
		final ChatActivity chatActivity = (ChatActivity) getActivity();

		if ("text".equals (type) 
				|| "image".equals (type) 
				|| "wait".equals (type)
				|| "disconnected".equals (type))
		{
			if ("image".equals (type)) {
				// Acknowledges the image to the peer before the status label is cleared.
				chatActivity.sendPacket (new Status (chatActivity, Status.PREPARATION_FOR_IMAGE_RECEIVED).toTCPPacket());
			}
			
			updateStatusText (Status.NOTHING);
		}
		
		if ("disconnected".equals (type)) {
			// A disconnected packet also falls into the final else below, so it adds both this
			// notice and the raw message.
			chatActivity.addMessage (new Disconnected (chatActivity, message));
		}
		
		if ("connected".equals (type)) {
			chatActivity.setReportAlpha (false);
			Connected connected = new Connected (chatActivity, message);

			// A connected packet without a body is reported as a server disconnect and ends
			// handling without storing partner data.
			if (connected.getBody() == null) {
				final Xconf xconf = Xconf.getInstance (chatActivity);
				
				chatActivity.runOnUiThread (new Runnable() {
					@Override
					public void run() {					
						Toast.makeText (getActivity(), xconf.getLanguage ("lbl_server_disconnected"), Toast.LENGTH_SHORT).show();
					}
				});
				
				return;
			}
			
			String targetId = connected.getBody().getUid();
			int unreadMessageCount = connected.getBody().getUip();
			int userId = connected.getBody().getUser_id();
			int gender = connected.getBody().getGender();
			float distance = connected.getBody().getDistance();
			String distanceString = "";

			// Only distances strictly between 0 and 50000 are formatted; any other distance leaves
			// the stored value empty.
			if (distance < 50000 && distance > 0) {
				 distanceString = String.format ("", distance);
			}
			
			AppPrefs.setTargetId (chatActivity, targetId);
			AppPrefs.setUip (chatActivity, unreadMessageCount);
			AppPrefs.setTargetGender (chatActivity, gender);
			AppPrefs.setTargetDistance (chatActivity, distanceString);
			AppPrefs.setTargetUserId (chatActivity, userId);
		}
		
		if ("userinfo".equals (type)) {
			Userinfo userinfo = new Userinfo (chatActivity, message);

			// A userinfo packet without a body triggers a reconnect and stores no user id.
			if (userinfo.getBody() == null) {
				chatActivity.reconnect();

			} else {
				String userId = userinfo.getBody().getUid();

				// This marker id marks a blocked device; force-connect is set, so the next Connect
				// built in onActive carries it.
				if (userId.equals ("BLOKED_DEVICE")) {
					chatActivity.onUserBlocked();
					chatActivity.setForceConnect (true);

				} else {
					chatActivity.clearFirstConnect();
					chatActivity.setForceConnect (false);
				}

				// The id is stored in both branches, marker included.
				AppPrefs.setUserId (getActivity(), userId);
			}
		
		} else if ("print".equals (type)) {
			// Parses the same head JSON again as Print, so that type's own fields are filled.
			Print printCommand = new Print (new Gson().fromJson (json, Print.class));
			chatActivity.addMessage (printCommand);
			
		} else if ("image".equals (type)) {
			Image imageMessage = new Image (new Gson().fromJson (json, Image.class));
			
			// An image whose file name carries a path is dropped before anything is written.
			if (false == isPlainFileName (imageMessage.getFilename())) {
				return;
			}
			
			// An empty body skips saving but still adds the message; a body whose saved file does
			// not exist afterwards drops the message.
			if (message.getData().length != 0) {
				Bitmap bitmap = BitmapUtil.decodeBitmap (message.getData());
				File imageFile = BitmapUtil.saveImage (chatActivity, bitmap, imageMessage.getFilename(), true);
				
				if (imageFile.exists() == false) {
					return;
				}
			}
			
			chatActivity.addMessage (imageMessage);
			
		} else if ("status".equals (type)) {
			Status statusMessage = new Status (chatActivity, message);
			
			if (statusMessage.getBody() != null) {
				updateStatusText (statusMessage.getBody().getStatus());
			}
			
		} else {
			// The type is a protocol message if it matches one of Message's public String fields
			boolean isProtocolMessage = false;
	        // Every type not matched above lands here, including text, wait, connected and
	        // disconnected. The argument to get is ignored for static fields. Any exception while
	        // reading a field ends the scan with the flag as it stands.
	        for (Field inField : Message.class.getFields()) {
	            if (inField.getType().isAssignableFrom (String.class)) {
	                try {
	                	Object value = inField.get (inField.getName());

	                	if (value.equals (message.getType())) {
	                		isProtocolMessage = true;
	                		break;
	                	}

	                } catch (Exception ex) {
	                    break;
	                }
	            }
	        }
	        
        	message.setHasProtocol (isProtocolMessage);
	        chatActivity.addMessage (message);
		}
		
		if ("text".equals (type) 
				|| "image".equals (type)) 
		{
			// A chat activity of type 5 never shows the dialog.
			if (5 == chatActivity.getActivityType()) {
				return;
			}
			
			final Activity targetActivity = getActivityByType (chatActivity.getActivityType());

			if (null == targetActivity)
				return;

			// Posted on the held activity's UI thread, while the dialog itself is attached to the
			// photo activity.
			this.activity.runOnUiThread (new Runnable() {
				@Override
				public void run() {
					Message theMessage = message;

					// Image messages are parsed again as Image, so the dialog receives the image
					// fields.
					if (message.getType().equals ("image")) {
						Gson g = new Gson();
						theMessage = g.fromJson (json, Image.class);
					}

					new MessageDialog (targetActivity, theMessage).show();
				}
			});
		}
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Records when the connection dropped, then adds a local "disconnected" message to the chat
	 * list.
	 */
	@Override
	public void onInactive(ChannelHandlerContext connectedSocket) 
	{
		((ChatActivity) getActivity()).setLastConnectTime (System.currentTimeMillis());
		notifyDisconnected();
	}
}
