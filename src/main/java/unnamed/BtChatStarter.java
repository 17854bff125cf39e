/*
 * Creates and starts the Bluetooth chat session on its own thread, launched by
 * ChatModel.setMode(2). It builds an ActionSender named after the owner's avatar, with a
 * BluetoothExchange over the owner's connection state and the peer, and stores it as the shared
 * session. It then gives the session the owner's jar background and starts discovery. Any
 * exception is only logged, so a session stored before a later step fails stays in place.
 */
package unnamed;

/**
 * Starts peer to peer signaling for Bluetooth chats
 */
public final class BtChatStarter extends Thread {

    private final ChatModel model, owner, peer;

    public BtChatStarter(ChatModel owner, ChatModel model, ChatModel peer) {
        this.owner = owner;
        this.model = model;
        this.peer = peer;
    }

    public final void run() {
        try {
            ChatModel.setChatSession(ActionSender.create(ChatModel
                    .getAvatar(owner).getUserName(), ChatModel
                    .getAvatar(owner), model, new BluetoothExchange(
                    ChatModel.getConnectionState(owner), peer)));
            ChatModel.getChatSession().background = ChatModel
                    .getBackgroundId(owner);
            // setBackgroundType writes 0 to the owner and returns it, so the model and the session
            // both record a jar background.
            ChatModel.getChatSession().backgroundType = ChatModel
                    .setBackgroundType(owner, 0);
            ChatModel.getChatSession().startDiscovery();

        } catch (Exception e) {
            Log.error("Error starting BT chat", e);
        }
    }
}
