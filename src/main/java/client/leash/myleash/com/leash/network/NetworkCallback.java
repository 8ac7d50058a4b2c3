package client.leash.myleash.com.leash.network;

import org.json.JSONObject;

/**
 * Answers of the server to a request made through NetworkManager, each with the request's tag and
 * the MAC address of the tag it was about (null for the account requests).
 */
public interface NetworkCallback {
    void serverSuccessResponse(JSONObject response, String requestTag, String macAddress);
    void serverFailureResponse(JSONObject response, String requestTag, String macAddress);
    void networkFailure(String requestTag);
}
