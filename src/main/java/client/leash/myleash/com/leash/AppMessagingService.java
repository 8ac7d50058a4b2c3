package client.leash.myleash.com.leash;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the server's push messages and hands each one to AppContext.handleNotification.
 */
public class AppMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ((AppContext) getApplication()).handleNotification(remoteMessage);
    }
}
