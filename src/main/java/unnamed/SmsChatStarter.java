/*
 * Runs on its own thread, started by ChatModel.setMode(1). It builds the SMS address from the
 * model's peerNumber and SmsTransport.PORT and creates an ActionSender over a BroadcastHandler.
 * The sender is stored as the shared session with the owner's jar background, and an invite
 * carrying the owner's status text is sent. Failures are only logged, and the answer arrives later
 * through ChatModel's peer callbacks.
 */
package unnamed;

/**
 * Starts a SMS chat.
 */
public final class SmsChatStarter extends Thread {

    private final ChatModel owner, model;

    public SmsChatStarter(ChatModel owner, ChatModel model) {
        this.owner = owner;
        this.model = model;
    }

    public final void run() {
        try {
            String invitee = "sms://" + ChatModel.getPeerNumber(owner) + ":"
                    + SmsTransport.PORT;
            Avatar avatar = Avatar.getInstance();
            ChatModel.setChatSession(ActionSender.create(avatar
                    .getUserName(), avatar, model, new BroadcastHandler()));
            ChatModel.getChatSession().background = ChatModel
                    .getBackgroundId(owner);
            ChatModel.getChatSession().backgroundType = ChatModel
                    .setBackgroundType(owner, 0);
            ChatModel.getChatSession().invite(invitee, ChatModel
                    .getStatusText(owner));

        } catch (Exception e) {
            Log.error("Error starting SMS chat", e);
        }
    }
}
