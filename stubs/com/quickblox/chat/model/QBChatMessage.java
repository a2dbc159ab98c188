// Stand-in for QuickBlox's Android chat SDK (not served by Maven Central): the app only passes this message type along.
package com.quickblox.chat.model;

public class QBChatMessage {
}
